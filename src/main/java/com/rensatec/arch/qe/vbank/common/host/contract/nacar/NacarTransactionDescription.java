/*
 * JAXB root mapping for element N. It holds the service name, the input format and two alternative
 * output forms, one plain and one wrapped by type/subtype. Lombok generates fluent getters with no
 * get prefix.
 */
package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@XmlRootElement(name = "N")
public class NacarTransactionDescription {

    @XmlElement(name = "NombreServicio")
    private String transactionCode;

    @XmlElement(name = "FormatosEntrada")
    private TransactionMessageFormat inputFormat;

    @XmlElement(name = "FormatosSalida")
    private TransactionMessageFormat outPutFormat;

    @XmlElement(name = "FormatosSalidaPorTipoSubtipo")
    private TransactionMessageFormatWrap outPutFormatbyType;

}
