/*
 * Reads the start of an MQ frame: a four-character struct id, four skipped bytes, a TSH-family or
 * TSHM struct, a segment type read as a byte enum, and then the rest of the header. A blank id
 * yields null, which the frame decoder treats as nothing to decode.
 */
package com.rensatec.arch.qe.vbank.mq.coder;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQStruct;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHMStruct;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHStruct;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQStructId;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;
import com.rensatec.arch.qe.vbank.mq.utils.EnumUtils;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import org.apache.commons.lang3.StringUtils;

public class MQMessageHeaderDecoder {

    private MQMessageHeaderDecoder() {
        throw new IllegalStateException("Utility class");
    }

    public static MQMessageHeader decodeMQMessageHeader(ByteBuf in) {
        String data = in.readCharSequence(4, CharsetUtil.UTF_8).toString().trim();

        // isNoneEmpty with a single argument is true only for a non-empty string, so an id that is
        // empty after trimming returns null.
        if (!StringUtils.isNoneEmpty(data)) {
            return null;
        }

        // An unrecognised id makes valueOf throw IllegalArgumentException.
        MQStructId structId = MQStructId.valueOf(data);

        // These are the four bytes after the id, where MQMessageEncoder writes the frame length;
        // they are not used here.
        in.skipBytes(4);

        MQStruct struct = null;
        switch (structId) {
            case TSH:
            case TSHC:
                struct = new TSHStruct(in);
                break;
            case TSHM:
                struct = new TSHMStruct(in);
                break;
            default:
                throw new UnsupportedOperationException(structId.name());
        }

        SegmentType segmType = EnumUtils.readByteEnum(in, SegmentType.class);

        return new MQMessageHeader(struct, segmType, in);

    }
}
