/*
 * Builds the SPQO structure, a fixed table of ten SPI verbs with four integer limits each, and
 * writes it to a Netty buffer. The constructor fills the verb list and sets the length once from
 * its size. encode writes the struct name, version, length and verb count, then passes the buffer
 * to each verb in list order.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiStructType;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQSpiSPQO extends MQSpiObject implements IMQMessageEncoder {
    @Getter
    private List<MQSpiSPQOVerb> verbs = new LinkedList<>();
    public MQSpiSPQO() {
        super(MQSpiStructType.SPQO, 1, 0);
        verbs.add(new MQSpiSPQOVerb(MQSpiType.QUERY,2,2,2,2));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.PUT,1,3,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.GET,2,2,3,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.ACTIVATE,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.SYNCHPOINT,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.RESERVE,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.SUBSCRIBE,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.UNKNOWN,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.NOTIFY,1,1,1,1));
        verbs.add(new MQSpiSPQOVerb(MQSpiType.OPEN,1,2,2,1));
        // The header is 16 bytes: the four-letter name plus three ints. Each verb adds 20 bytes,
        // so 16+10*20 = 216. The length is not recomputed if the list from verbs() is changed
        // later.
        this.length(16+verbs().size()*20);
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeCharSequence(this.structType().name(), CharsetUtil.UTF_8);
        buffer.writeInt(this.version());
        buffer.writeInt(this.length());
        buffer.writeInt(verbs.size());
        verbs.forEach(verb-> verb.encode(buffer));
    }
}
