/*
 * Turns a JSON stub definition's "method" and "path" fields into an HttpOperation with a compiled
 * path pattern.
 */
package com.rensatec.arch.qe.vbank.http.stub;

import com.rensatec.arch.qe.vbank.http.request.HttpOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;
import com.simplyti.service.api.builder.PathPattern;

import io.netty.handler.codec.http.HttpMethod;

public class HttpOperationStubDecoder implements OperationDecoder<HttpOperation>{

    @Override
    public HttpOperation decode(Any any) {
        // HttpMethod.valueOf returns the standard constant for known names and creates a new
        // method for any other name.
        return new HttpOperation(HttpMethod.valueOf(any.get("method").toString()),buildPathPattern(any));
    }


    PathPattern buildPathPattern(Any any) {
        // Only a leading "//" is changed: the second slash gets a backslash, so "//a" becomes
        // "/\/a" before it is compiled.
        return PathPattern.build(any.get("path").toString().replaceFirst("^//", "/\\\\/"));
    }
    
}
