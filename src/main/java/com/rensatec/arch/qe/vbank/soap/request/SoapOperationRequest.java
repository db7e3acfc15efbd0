package com.rensatec.arch.qe.vbank.soap.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import io.netty.handler.codec.http.HttpMethod;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Input SOAP operation request: the path, the name of the first element of the SOAP Body (null
 * when the request has no body) and the HTTP method.
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class SoapOperationRequest extends OperationRequest {

    private final String path;

    private final String operation;

    private final HttpMethod method;

    public SoapOperationRequest(final String path, final String operation, final HttpMethod method) {
        super("soap");
        this.path = path;
        this.operation = operation;
        this.method = method;
    }

}
