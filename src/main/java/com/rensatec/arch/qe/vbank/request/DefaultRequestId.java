package com.rensatec.arch.qe.vbank.request;

import java.util.UUID;

/**
 * A new random id; its text is a UUID, safe as a file name.
 */
public class DefaultRequestId extends LiteralRequestId {

	public DefaultRequestId() {
		super(UUID.randomUUID().toString());
	}

}
