/*
 * Checks UTF-8 validity by fully decoding the input with a fresh decoder, which reports malformed
 * bytes as an exception.
 */
package com.rensatec.arch.qe.vbank;

import io.netty.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

public class Contents {

	private Contents() {}
	
	public static boolean isValidUtf8(byte[] data) {
		return isValidUtf8(ByteBuffer.wrap(data));
	}
	
	/**
	 * Decoding advances the given buffer's position to its limit. Empty input counts as valid.
	 */
	public static boolean isValidUtf8(ByteBuffer buffer) {
		try {
			CharsetUtil.UTF_8.newDecoder().decode(buffer);
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

}
