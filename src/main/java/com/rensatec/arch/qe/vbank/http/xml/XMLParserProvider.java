package com.rensatec.arch.qe.vbank.http.xml;

import javax.inject.Provider;

import org.jdom2.input.SAXBuilder;

/**
 * A JDOM parser for request and stub bodies that refuses DOCTYPE declarations and external
 * entities.
 */
public class XMLParserProvider implements Provider<SAXBuilder> {

	@Override
	public SAXBuilder get() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setExpandEntities(false);
		return builder;
	}

}
