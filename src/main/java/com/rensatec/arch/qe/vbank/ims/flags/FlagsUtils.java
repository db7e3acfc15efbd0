/*
 * Converts between a set of byte flags and the single byte that packs them.
 */
package com.rensatec.arch.qe.vbank.ims.flags;

import java.util.EnumSet;
import java.util.Set;

public interface FlagsUtils {
	
	static int calculateFlag(final Set<? extends ByteFlag> flags) {
        long value = 0;
        for (ByteFlag flag : flags) {
            value |= flag.getFlag();
        }
        // The byte cast sign-extends into the int result, so {QUEUED} (0x80) returns -128, not
        // 128.
        return (byte) value;
    }
	
	static <T extends Enum<T> & ByteFlag> EnumSet<T> getFlags(byte value, Class<T> enumFlagClass){
		EnumSet<T> flags=EnumSet.noneOf(enumFlagClass);
		for(T flag:enumFlagClass.getEnumConstants()) {
			// A constant is added only when every one of its bits is set in value.
			if( (flag.getFlag()&value)==flag.getFlag()) {
				flags.add(flag);
			}
		}
		return flags;
	}
	
}
