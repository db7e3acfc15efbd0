package com.rensatec.arch.qe.vbank.soap;

import com.rensatec.arch.qe.vbank.http.xml.XMLParserProvider;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandler;
import io.netty.util.concurrent.FastThreadLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * SOAP message coder.
 */
@ChannelHandler.Sharable
@AllArgsConstructor(onConstructor = @__({@Inject}))
public class SoapMessageCoder {

    /**
     * Provides jdom XML parsers.
     */
    private final XMLParserProvider xml;

    private final FastThreadLocal<SAXBuilder> jdomBuilder = new FastThreadLocal<>();

    /**
     * Decodes a SOAP message from a sequence of bytes.
     *
     * @param byteBufInputStream the payload buffer stream.
     * @return an object with decoded values
     * @throws JDOMException if parsing the SOAP body fails.
     * @throws IOException   if parsing the SOAP body fails.
     */
    public Any decode(ByteBufInputStream byteBufInputStream) throws JDOMException, IOException {
        Optional<Element> bodyElement = getBodyElement(byteBufInputStream);
        return data(bodyElement.orElse(null));
    }

    private SAXBuilder getSafeSaxBuilder() {
        if (jdomBuilder.get() == null) {
            jdomBuilder.set(xml.get());
        }
        return jdomBuilder.get();
    }

    /**
     * Gets the first child of the SOAP body as a JDOM element.
     *
     * @param byteBufInputStream the mutable wrapper for the in-bound payload bytes.
     * @return the {@link Optional} body content. If there is no body, or it is empty, an {@link Optional#empty()} will be returned.
     * @throws JDOMException if parsing fails.
     * @throws IOException   if parsing fails.
     */
    public Optional<Element> getBodyElement(ByteBufInputStream byteBufInputStream) throws JDOMException, IOException {
        Document jdomDocument = getSafeSaxBuilder().build(byteBufInputStream);
        Optional<Element> body = jdomDocument.getRootElement().getChildren().stream()
                .filter(node -> "Body".equalsIgnoreCase(node.getName()))
                .findFirst();
        return body.flatMap(bodyEl -> bodyEl.getChildren().stream().findFirst());
    }

    /**
     * Returns data as a JSON object.
     *
     * @param body the JDOM body element.
     * @return data as {@link Any} object.
     */
    public Any data(Element body) {
        ImmutableMap.Builder<String, Any> params = ImmutableMap.builder();
        if (body != null) {
            params.put("body", any(body));
        }
        return Any.wrap(params.build());
    }

    /**
     * Maps an {@link Element} into {@link Any}.
     *
     * @param body the {@link Element} to transform
     * @return the transformed {@link Any}
     */
    private Any any(Element body) {
        Map<String, Any> map = null;
        List<Element> childrens = body.getChildren();
        if (!childrens.isEmpty()) {
            for (Element element : childrens) {
                String name = element.getName();
                Any inner = any(element);
                map = add(map, name, inner);
            }
        }
        List<Attribute> attributes = body.getAttributes();
        if (!attributes.isEmpty()) {
            for (Attribute attribute : attributes) {
                map = add(map, attribute.getName(), Any.wrap(attribute.getValue()));
            }
        }
        if (map == null) {
            return Any.wrap(body.getValue());
        } else {
            return Any.wrap(map);
        }
    }

    /**
     * Adds a key value entry into the map. If the key is already present,
     * its values are gathered in an array wrapper {@link Any}.
     *
     * @param map   the map to add the entry to, created if null
     * @param name  map key
     * @param inner map value
     * @return the resulting map
     */
    private Map<String, Any> add(Map<String, Any> map, String name, Any inner) {
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.containsKey(name)) {
            Any current = map.get(name);
            if (current.valueType() != ValueType.ARRAY) {
                List<Any> list = new ArrayList<>();
                list.add(map.get(name));
                list.add(inner);
                map.put(name, Any.wrap(list));
            } else {
                List<Any> list = current.asList();
                list.add(inner);
            }
        } else {
            map.put(name, inner);
        }
        return map;
    }
}
