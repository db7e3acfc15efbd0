/*
 * Single-method contract giving a flag's bit mask, so FlagsUtils can combine flags.
 */
package com.rensatec.arch.qe.vbank.ims.flags;

@FunctionalInterface
public interface ByteFlag {
	
	byte getFlag();
	
}
