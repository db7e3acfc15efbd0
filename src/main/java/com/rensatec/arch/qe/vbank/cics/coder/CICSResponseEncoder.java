/*
 * Serializes each outbound CICS response into one ISO-8859-1 byte buffer. The buffer holds an
 * "<OH>" tag, then a fixed-width PS9 or PS10 header ending in a five-byte length slot, then
 * "</OH>", then the message content. The slot stays blank until everything else is written, then
 * receives the total byte count. A successful write fires a span response event. A stop event
 * closes the channel unless keep-alive is configured.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.cics.CICSConfig;
import com.rensatec.arch.qe.vbank.cics.domain.CICSOutputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.CICSResponse;
import com.rensatec.arch.qe.vbank.cics.domain.PS10OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9OutputHeader;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.CharsetUtil;

import lombok.AllArgsConstructor;

@ChannelHandler.Sharable
@AllArgsConstructor(onConstructor_ = @Inject)
public class CICSResponseEncoder extends ChannelDuplexHandler {

    private static final CharSequence OH = "OH";

    /**
     * Only its keep-alive flag is read, when a stop event arrives.
     */
    public CICSConfig config;

    @Override
    public void write(final ChannelHandlerContext ctx, final Object obj, final ChannelPromise promise) throws Exception {
        // Every message written through this handler must be a CICS response, or this cast throws.
        final CICSResponse msg = (CICSResponse) obj;
        final ByteBuf buffer = ctx.alloc().buffer();
        writeStart(OH, buffer);
        // The header writer returns where its length slot begins, so the slot can be filled once
        // the content is appended.
        final int lengthBufferIndex = writeHeader(msg.header(), buffer);
        writeEnd(OH, buffer);
        buffer.writeBytes(msg.content());
        // The length is written last because it counts every byte in the buffer, tags and content
        // included.
        writeLength(lengthBufferIndex, buffer);
        // The span event fires only after a successful write. The content has already been copied
        // into buffer, so the message's own buffer is released once the event has carried it.
        ctx.write(buffer, promise).addListener(f -> {
            if (f.isSuccess()) {
                ctx.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
            }
            msg.release();
        });
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    	// The event is forwarded first, so later handlers see the stop before the channel closes.
    	ctx.fireUserEventTriggered(evt);
    	if (!config.connectionKeepAlive() && evt instanceof ServiceStopRequestEvent)
    		ctx.channel().close();
    }

    private void writeLength(final int lengthBufferIndex, final ByteBuf buffer) {
        // This writes at a fixed index without moving the writer index, left-padding with zeros to
        // five characters. For a PS9 header with 100 content bytes, the total is 4 + 17 + 5 + 100
        // = 126, written as "00126".
        buffer.setCharSequence(lengthBufferIndex, Strings.padStart(Integer.toString(buffer.readableBytes()), 5, '0'),
                CharsetUtil.ISO_8859_1);
    }

    private int writeHeader(final CICSOutputSHeader header, final ByteBuf buffer) {
        // Any header that is not PS9 is treated as PS10.
        if (header instanceof PS9OutputHeader) {
            return writeHeader((PS9OutputHeader) header, buffer);
        }
        return writeHeader((PS10OutputHeader) header, buffer);
    }

    private int writeHeader(final PS10OutputHeader ps10, final ByteBuf buffer) {
        // Each field is left-padded with spaces to a fixed width, so values come out
        // right-aligned. A value longer than its width is written whole, and later fields shift
        // accordingly.
        buffer.writeCharSequence("10", CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(ps10.responseType().getValue(), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.clientId(), 8, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.userLogon(), 35, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.accessCode(), 35, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.uuid(), 11, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.userAgent(), 200, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.authFlag(), 2, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.authNumber(), 9, ' '), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps10.executionTime(), 6, ' '), CharsetUtil.ISO_8859_1);
        // Advancing the writer index reserves five bytes without writing them. The write method
        // fills them once the total is known.
        final int lengthBufferIndex = buffer.writerIndex();
        buffer.writerIndex(lengthBufferIndex + 5);
        return lengthBufferIndex;
    }

    private int writeHeader(final PS9OutputHeader ps9, final ByteBuf buffer) {
        buffer.writeCharSequence("26", CharsetUtil.ISO_8859_1);
        // In PS9, the response type and process control are single characters rather than padded
        // strings, making this header 17 bytes in total.
        buffer.writeCharSequence(Character.toString(ps9.responseType().getValue()), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Character.toString(ps9.processControl().getValue()), CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(Strings.padStart(ps9.sequenceNumber(), 8, ' '), CharsetUtil.ISO_8859_1);
        final int lengthBufferIndex = buffer.writerIndex();
        buffer.writerIndex(lengthBufferIndex + 5);
        return lengthBufferIndex;
    }

    /**
     * Produces "<tag>", which is four bytes for OH. The end tag "</OH>" is five bytes.
     */
    private void writeStart(final CharSequence tag, final ByteBuf buffer) {
        buffer.writeCharSequence("<", CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(tag, CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(">", CharsetUtil.ISO_8859_1);
    }

    private void writeEnd(final CharSequence tag, final ByteBuf buffer) {
        buffer.writeCharSequence("</", CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(tag, CharsetUtil.ISO_8859_1);
        buffer.writeCharSequence(">", CharsetUtil.ISO_8859_1);
    }

}
