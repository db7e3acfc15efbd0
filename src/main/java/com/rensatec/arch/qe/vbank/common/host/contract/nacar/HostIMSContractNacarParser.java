/*
 * Turns an XML contract description held in a Netty buffer into a HostContract: the service name
 * plus input and output field maps keyed by field number. parse unmarshals the buffer with JAXB
 * through a SAX reader, then sends every top-level field through buildField, which recurses into
 * nested groups. Output fields come from the type/subtype wrapper when it is present, else from
 * the plain output format, else nothing.
 */
package com.rensatec.arch.qe.vbank.common.host.contract.nacar;

import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.contract.IndexFieldDescription;
import com.rensatec.arch.qe.vbank.contract.ContractParser;
import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.vavr.control.Try;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HostIMSContractNacarParser implements ContractParser<HostContract> {

    @Override
    public HostContract parse(final ByteBuf content) {
        // A new JAXBContext and Unmarshaller are built on every call, and each Try.get turns a
        // failure into an exception thrown out of parse.
        final Unmarshaller unmarshaller = Try.of(
                Try.of(() -> JAXBContext.newInstance(NacarTransactionDescription.class))
                        .get()
                        ::createUnmarshaller)
                .get();
        // The cast assumes the document's root element maps to NacarTransactionDescription. The
        // buffer is read through a stream, which moves its reader index.
        final NacarTransactionDescription data = Try.of(() -> (NacarTransactionDescription) unmarshaller
                .unmarshal(secureSource(content)))
                .get();

        // The input section must be present, or this chain fails with a null dereference.
        // Collectors.toMap throws IllegalStateException when two fields share an index.
        final Map<Integer, IndexFieldDescription> inputFields = data.inputFormat()
                .fields()
                .fields()
                .stream()
                .map(field -> buildField(field, false))
                .collect(Collectors.toMap(IndexFieldDescription::index, desc -> desc));

        final List<TransactionMessageField> outFields;
        // The type/subtype wrapper wins when both output forms are present.
        if (data.outPutFormatbyType() != null) {
            outFields = data.outPutFormatbyType().outPutFormat().fields().fields();
        } else if (data.outPutFormat() != null) {
            outFields = data.outPutFormat().fields().fields();
        } else {
            // With no output section at all, the contract gets an empty output map.
            outFields = Collections.emptyList();
        }

        final Map<Integer, IndexFieldDescription> outputfields = outFields
                .stream()
                .map(field -> buildField(field, false))
                .collect(Collectors.toMap(IndexFieldDescription::index, desc -> desc));

        return new HostContract(data.transactionCode(), inputFields, outputfields);
    }

    // Reads the XML without resolving external entities or external DTDs.
    private static SAXSource secureSource(final ByteBuf content) throws ParserConfigurationException, SAXException {
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // These two features stop general and parameter entities from pulling in outside content.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This is a Xerces-specific feature that skips loading an external DTD. The reader still
        // parses the document without validating it.
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final XMLReader reader = parserFactory.newSAXParser().getXMLReader();
        return new SAXSource(reader, new InputSource(new ByteBufInputStream(content)));
    }

    /**
     * Leaf fields are keyed by index at top level and by subIndex inside a group. A group takes
     * the index its children share. For example, children with NumeroCampo 5 and NumeroSubCampo 1
     * and 2 give a description at index 5 with children keyed 1 and 2.
     */
    private IndexFieldDescription buildField(final TransactionMessageField field, final boolean isNested) {
        if (field.nested() != null) {
            final Optional<TransactionMessageField> nestedField = field.nested().fields().stream().findAny();
            if (nestedField.isPresent()) {
                final int index = nestedField.get().index();
                // A group whose children carry different NumeroCampo values fails here with
                // IllegalArgumentException.
                Preconditions.checkArgument(field.nested().fields().stream().allMatch(nested -> nested.index() == index),
                        "All nested fields should contain same index");
                final Map<Integer, IndexFieldDescription> nestedFields = field.nested().fields()
                        .stream()
                        .map(nested -> buildField(nested, true))
                        .collect(Collectors.toMap(IndexFieldDescription::index, desc -> desc));
                return new IndexFieldDescription(field.name(), nestedFields, index);
            } else {
                // A Campos element with no entries yields null rather than a description.
                return null;
            }
        } else {
            return new IndexFieldDescription(field.name(), null, isNested ? field.subIndex() : field.index());
        }
    }
}
