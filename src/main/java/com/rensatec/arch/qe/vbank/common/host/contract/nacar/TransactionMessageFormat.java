/*
 * Wraps the V element that holds the field list of one message format.
 */
package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class TransactionMessageFormat {

    @XmlElement(name = "V")
    private TransactionMessageFields fields;

}
