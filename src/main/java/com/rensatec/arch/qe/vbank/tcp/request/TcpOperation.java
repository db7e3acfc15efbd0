package com.rensatec.arch.qe.vbank.tcp.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A tcp stub's operation. A null length or text is not compared, so a stub with neither matches
 * every connect and every read (its "match" then picks the reads); a stub with either matches
 * only reads that have it, as a recorded read does.
 */
public class TcpOperation extends Operation<OperationRequest> {

    private final Integer length;
    private final String text;

    public TcpOperation(Integer length, String text) {
        super(OperationRequest.class);
        this.length = length;
        this.text = text;
    }

    @Override
    protected ServiceRequest<?> match0(Supplier<Map<String, Object>> sharedState, OperationRequest operation, ServiceRequest<?> request) {
        if (operation instanceof ReceiveOperationRequest) {
            ReceiveOperationRequest receive = (ReceiveOperationRequest) operation;
            if ((length == null || length == receive.length()) && (text == null || text.equals(receive.text()))) {
                return request;
            }
            return null;
        }
        return length == null && text == null ? request : null;
    }
}
