/*
 * Hands out ports from min to max inclusive in turn, then wraps back to min. With 8000 and 8002 it
 * yields 8000, 8001, 8002, 8000.
 */
package com.rensatec.arch.qe.vbank;

public class PortRange {

	private final int min;
	private final int max;
	private int current;
	
	public PortRange(int min,int max) {
		this.min=min;
		this.max=max;
		this.current=min;
	}

	public int next() {
		if(current>max) {
			current=min;
		}
		return current++;
	}
	
}
