package com.rensatec.arch.qe.vbank.request;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * An id given as text, such as one that arrives with the request.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
public class LiteralRequestId implements RequestId {

	private final String id;

	@Override
	public String asLongText() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

}
