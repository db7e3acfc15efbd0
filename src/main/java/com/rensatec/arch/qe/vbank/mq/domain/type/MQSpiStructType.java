/*
 * SPI structure names; MQSpiSPQO writes its constant's name as the struct id.
 */
package com.rensatec.arch.qe.vbank.mq.domain.type;

public enum  MQSpiStructType {

    SPQU,SPQI,SPOU,SPOI,SPOO,SPQO,LPOO

}
