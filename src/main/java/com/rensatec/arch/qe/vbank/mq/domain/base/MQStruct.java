/*
 * The base for the leading structure of a segment header. It holds a structure id and a byte-order
 * byte, and each subclass chooses which bytes its encode writes.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import com.rensatec.arch.qe.vbank.mq.domain.type.MQStructId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@NoArgsConstructor
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class MQStruct implements IMQMessageEncoder {
    /**
     * Set by each subclass constructor; neither subclass writes it in encode.
     */
    @Getter
    @Setter
    private MQStructId type;
    @Getter
    @Setter
    private byte byteOrder;
}
