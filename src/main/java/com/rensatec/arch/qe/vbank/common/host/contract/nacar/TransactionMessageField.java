package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class TransactionMessageField {

    @XmlElement(name = "Nombre")
    private String name;

    @XmlElement(name = "NumeroCampo")
    private int index;

    /**
     * Both numbers are primitive ints, so an element missing from the XML reads as 0.
     */
    @XmlElement(name = "NumeroSubCampo")
    private int subIndex;

    @XmlElement(name = "Campos")
    private TransactionMessageFields nested;

}
