/*
 * Maps each message segment type to its one-byte code through ByteEnum.getValue. Each reply code
 * is its request code plus 0x10, for example MQCONN 0x81 and MQCONN_REPLY 0x91. Codes of 0x80 and
 * above are negative as Java bytes, so 0x81 is held as -127.
 */
package com.rensatec.arch.qe.vbank.mq.domain.type;

import com.rensatec.arch.qe.vbank.mq.domain.base.ByteEnum;

public enum SegmentType implements ByteEnum {
    INITIAL_DATA((byte) 0x01),
    USERID_DATA((byte) 0x08),
    
    MQCONN ((byte) 0x81),
    MQCONN_REPLY ((byte) 0x91),
    
    MQOPEN ((byte) 0x83),
    MQOPEN_REPLY ((byte) 0x93),
    
    MQINQ ((byte) 0x89),
    MQINQ_REPLY ((byte) 0x99),
    
    MQCLOSE ((byte) 0x84),
    MQCLOSE_REPLY ((byte) 0x94),
    
    SPI ((byte) 0x8C),
    SPI_REPLY ((byte) 0x9C),
    
    MQPUT ((byte) 0x86),
    MQPUT_REPLY ((byte) 0x96),

    REQUEST_MSGS ((byte) 0x0E),
    ASYNC_MESSAGE ((byte) 0x0D),
    
    MQCMIT ((byte) 0x8A),
    MQCMIT_REPLY ((byte) 0x9A),

    MQBACK ((byte) 0x8B),
    MQBACK_REPLY ((byte) 0x9B),
    
    HEARTBEAT ((byte) 0x09),
    SOCKET_ACTION ((byte) 0x0C),


    MQDISC ((byte) 0x82),
    MQDISC_REPLY ((byte) 0x92),

    STATUS_DATA((byte) 0x05);

    private final byte value;

    SegmentType(final byte newValue) {
        value = newValue;
    }

    @Override
    public byte getValue() {
        return this.value;
    }
}
