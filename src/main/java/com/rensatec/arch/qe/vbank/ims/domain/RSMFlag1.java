/*
 * One-byte bit flags, each constant owning its own bit, so several can be packed with OR and read
 * back with AND through FlagsUtils.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access=AccessLevel.PRIVATE)
public enum RSMFlag1 implements ByteFlag{
	
	QUEUED((byte)0x80),
	COVERSATIONAL_OUTPUT((byte)0x40),
	ACK_REQUIRED((byte)0x20);
	
	private final byte flag;

}
