/*
 * Checks whether strings hold well-formed JSON or XML. JSON is read by one shared Jackson mapper.
 * XML is parsed by a per-thread JDOM builder from XMLParserProvider, and any parse failure becomes
 * false.
 */
package com.rensatec.arch.qe.vbank.http.utils;

import com.rensatec.arch.qe.vbank.http.xml.XMLParserProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.util.concurrent.FastThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class StringUtils {
    /**
     * With trailing tokens rejected, input such as "{} 1" fails instead of stopping after the
     * first value.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    
    /**
     * Netty's FastThreadLocal gives each thread its own builder, created on that thread's first
     * XML check.
     */
    private static final FastThreadLocal<SAXBuilder> JDOM_BUILDER=new FastThreadLocal<SAXBuilder>() {
        @Override
        protected SAXBuilder initialValue() {
            return new XMLParserProvider().get();
        }
    };

    private StringUtils() {
    }

    public static boolean isValidJson(String content) {
        try {
            // Empty or blank content reads as a missing node, not as an error.
            return !MAPPER.readTree(content).isMissingNode();
        } catch (IOException ex) {
            // Jackson's parse errors are IOException subclasses, so malformed JSON ends here.
            return false;
        }
    }

    public static boolean isValidXml(String content) {
        try {
            // The string is turned into bytes with the platform default charset before parsing.
            JDOM_BUILDER.get().build(new ByteArrayInputStream(content.getBytes()));
            return true;
        } catch (JDOMException | IOException e) {
            return false;
        }
    }
}
