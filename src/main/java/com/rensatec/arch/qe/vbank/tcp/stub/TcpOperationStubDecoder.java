package com.rensatec.arch.qe.vbank.tcp.stub;

import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.tcp.request.TcpOperation;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

public class TcpOperationStubDecoder implements OperationDecoder<TcpOperation> {

    /**
     * "length" and "text" are the JSON names of ReceiveOperationRequest, so a recorded read loads
     * again; both may be left out (a recorded connect has neither).
     */
    @Override
    public TcpOperation decode(Any any) {
        Any length = any.get("length");
        Any text = any.get("text");
        return new TcpOperation(length.valueType() == ValueType.INVALID ? null : length.toInt(),
                text.valueType() == ValueType.INVALID ? null : text.toString(),
                any.get("match").valueType() != ValueType.INVALID);
    }
}
