package com.rensatec.arch.qe.vbank.tcp.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A new connection, before any bytes: it has no fields, so all connects are one operation.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ConnectOperationRequest extends OperationRequest {

    public ConnectOperationRequest() {
        super("tcp");
    }

}
