/*
 * Decoded stub rule pairing an operation with its set of input matches and a sequence number, read
 * through fluent accessors. RequestMatchDecoder builds it from JSON.
 */
package com.rensatec.arch.qe.vbank.stub.match;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.stub.InputMatch;

import java.util.Collection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
@Accessors(fluent = true)
public class RequestMatch<T extends OperationRequest> {
	
	private final Operation<T> operation;
	
	private final Collection<InputMatch> match;
	
	/**
	 * Copied from the JSON "sequence" number; it is -1 when that value is anything other than a
	 * JSON number.
	 */
	private final long sequence;

}
