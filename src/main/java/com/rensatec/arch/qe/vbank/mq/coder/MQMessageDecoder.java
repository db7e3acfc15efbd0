package com.rensatec.arch.qe.vbank.mq.coder;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQBack;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQClose;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQCmit;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQConn;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInitialData;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInq;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQOpen;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQPut;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQRequestMessages;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpi;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQUserIdData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Decodes incoming MQ frames into request messages according to the segment type of their header.
 */

public class MQMessageDecoder extends ByteToMessageDecoder {


    /**
     * Expects the buffer to hold exactly one complete frame. Anything left unread, a frame with a
     * blank id, or one that fails to decode, is dropped.
     */
    @Override
    protected void decode(
            final ChannelHandlerContext ctx, final ByteBuf in,
            final List<Object> out) throws Exception {

        try {
            MQMessageHeader header = MQMessageHeaderDecoder.decodeMQMessageHeader(in);
            if (header != null) {
                handleDecoderBySegmentType(header, in, out);
            }
        } finally {
            /*
             * Discard whatever is left of the frame, also when decoding threw, so the whole frame
             * counts as consumed and the next one is decoded from its start.
             */
            in.skipBytes(in.readableBytes());
        }

    }


    /**
     * Heartbeat, socket action and disconnect produce no message. An unknown segment type throws,
     * and ByteToMessageDecoder rethrows it as a DecoderException once decode dropped the frame.
     */
    private void handleDecoderBySegmentType(MQMessageHeader header, ByteBuf in, List<Object> out) {
        switch (header.segmentType()) {
            case INITIAL_DATA:
                out.add(new MQInitialData(header, in));
                break;
            // The body is skipped entirely; MQHandler sends no reply for it.
            case USERID_DATA:
                in.skipBytes(in.readableBytes());
                out.add(new MQUserIdData(header));
                break;
            case MQCONN:
                out.add(new MQConn(header, in));
                break;
            case MQOPEN:
                out.add(new MQOpen(header, in));
                break;
            case MQINQ:
                out.add(new MQInq(header, in));
                break;
            case MQCLOSE:
                out.add(new MQClose(header, in));
                break;
            case MQCMIT:
                out.add(new MQCmit(header, in));
                break;
            case MQBACK:
                out.add(new MQBack(header, in));
                break;
            case SPI:
                out.add(new MQSpi(header, in));
                break;
            case MQPUT:
                out.add(new MQPut(header, in));
                break;
            case REQUEST_MSGS:
                out.add(new MQRequestMessages(header, in));
                break;
            case ASYNC_MESSAGE:
                // MQHandler has no branch for this type, so it gets no reply.
                out.add(new MQAsyncMessage(header, in));
                break;
            case HEARTBEAT:
            case SOCKET_ACTION:
            case MQDISC:
                break;
            default:
                throw new UnsupportedOperationException(header.segmentType().name());
        }
    }
}
