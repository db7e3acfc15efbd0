/*
 * Builds a CICSOperation from a registry JSON entry, using only its transaction field converted to
 * text.
 */
package com.rensatec.arch.qe.vbank.cics.stub;

import com.rensatec.arch.qe.vbank.cics.contract.CICSOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

/**
 * Decode CICS operation for a registry.
 */
public class CICSOperationStubDecoder implements OperationDecoder<CICSOperation> {

    @Override
    public CICSOperation decode(Any any) {
        return new CICSOperation(
            any.get("transaction").toString());
    }
}
