package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class TransactionMessageFields {

    @XmlElement(name = "I")
    private List<TransactionMessageField> fields;

}
