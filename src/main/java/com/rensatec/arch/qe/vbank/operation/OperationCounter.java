/*
 * Mutable count of requests for one operation, raised by one per count() call.
 */
package com.rensatec.arch.qe.vbank.operation;

import lombok.Getter;
import lombok.experimental.Accessors;

public class OperationCounter {

	@Getter @Accessors(fluent=true) private long counter;

	public void count() {
		this.counter++;
	}

}
