package com.rensatec.arch.qe.vbank.http.proxy.template.wrappers;

import com.rensatec.arch.qe.vbank.http.utils.StringUtils;

/**
 * Picks the wrapper by format, checking JSON before XML and falling back to plain text; each call
 * returns a new instance.
 */
public class TemplateWrapperFactory {

    public TemplateWrapper get(String content) {

        boolean isJson = StringUtils.isValidJson(content);
        boolean isXml = StringUtils.isValidXml(content);

        if (isJson) {
            return new JsonTemplateWrapper();
        } else if (isXml) {
            return new XmlTemplateWrapper();
        } else {
            return new StringTemplateWrapper();
        }
    }
}
