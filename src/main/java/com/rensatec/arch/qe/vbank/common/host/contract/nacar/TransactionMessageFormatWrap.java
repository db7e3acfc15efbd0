/*
 * Adds one more V level around an output format for type/subtype outputs.
 */
package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class TransactionMessageFormatWrap {

    @XmlElement(name = "V")
    private TransactionMessageFormat outPutFormat;

}
