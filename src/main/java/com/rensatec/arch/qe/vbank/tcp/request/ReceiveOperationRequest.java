/*
 * Operation of one tcp read, made of the byte count and the UTF-8 text. TcpOperation compares each
 * field only when a stub sets it, and the type is always "tcp".
 */
package com.rensatec.arch.qe.vbank.tcp.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Bytes read from the connection: their count and their UTF-8 text.
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class ReceiveOperationRequest extends OperationRequest {

    private final int length;

    private final String text;

    public ReceiveOperationRequest(int length, String text) {
        super("tcp");
        this.length = length;
        this.text = text;
    }

}
