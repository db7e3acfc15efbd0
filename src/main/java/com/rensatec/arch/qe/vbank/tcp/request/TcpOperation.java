package com.rensatec.arch.qe.vbank.tcp.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A tcp stub's operation. A null length or text is not compared, so a stub with neither matches
 * every connect; it matches reads only when it has a "match" (which then picks the reads). A stub
 * with either matches only reads that have it, as a recorded read does.
 */
public class TcpOperation extends Operation<OperationRequest> {

    private final Integer length;
    private final String text;
    private final boolean hasMatch;

    public TcpOperation(Integer length, String text, boolean hasMatch) {
        super(OperationRequest.class);
        this.length = length;
        this.text = text;
        this.hasMatch = hasMatch;
    }

    @Override
    protected ServiceRequest<?> match0(Supplier<Map<String, Object>> sharedState, OperationRequest operation, ServiceRequest<?> request) {
        if (operation instanceof ReceiveOperationRequest) {
            ReceiveOperationRequest receive = (ReceiveOperationRequest) operation;
            if ((length != null || text != null || hasMatch) && (length == null || length == receive.length())
                    && (text == null || text.equals(receive.text()))) {
                return request;
            }
            return null;
        }
        return length == null && text == null ? request : null;
    }
}
