/*
 * Builds a SoapOperation from a decoded stub object, reading its path, operation and method
 * fields.
 */
package com.rensatec.arch.qe.vbank.soap.stub;

import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.soap.request.SoapOperation;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.HttpMethod;

public class SoapOperationStubDecoder implements OperationDecoder<SoapOperation> {

    @Override
    public SoapOperation decode(final Any any) {
        return new SoapOperation(any.get("path").toString(), 
                                 any.get("operation").toString(), 
                                 this.method(any.get("method")));
    }
    
    /**
     * Yields null whenever the method field is not a JSON string, such as when it is absent; a
     * string like POST maps to Netty's method of that name.
     */
    private HttpMethod method(final Any method) {
        if(method.valueType() == ValueType.STRING) {
            return HttpMethod.valueOf(method.toString());
        }
        return null;
    }
    
}
