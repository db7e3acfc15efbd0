/*
 * Operation request for the "cics" protocol that carries a transaction code; Lombok generates
 * fluent accessors and equality that includes superclass fields.
 */
package com.rensatec.arch.qe.vbank.cics.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Input CICS operation request.
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class CICSOperationRequest extends OperationRequest {

	/**
	 * Transaction to be executed.
	 */
	private final String transaction;

	public CICSOperationRequest(String transactionCode) {
		super("cics");
		this.transaction = transactionCode;
	}

}
