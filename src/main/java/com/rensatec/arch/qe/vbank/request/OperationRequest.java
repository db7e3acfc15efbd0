package com.rensatec.arch.qe.vbank.request;

import com.jsoniter.annotation.JsonIgnore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The operation a request asks for, as each protocol decodes it. The type names the protocol; it
 * is left out of the serialised fields, where the subclass fields alone describe the operation.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public abstract class OperationRequest {

	@JsonIgnore
	private final String type;

	protected OperationRequest(String type) {
		this.type = type;
	}

}
