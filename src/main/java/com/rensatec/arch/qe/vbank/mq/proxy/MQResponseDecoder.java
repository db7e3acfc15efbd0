/*
 * Turns each framed reply from the queue manager into the next request of a fixed conversation and
 * passes it to the next inbound handler. Initial data leads to user-id data, and MQCONN_REPLY
 * starts an open, inquire and close round. The first close reply starts a second open; later close
 * replies lead to an SPI query, SPI opens, MQPUT and a message request. Commit and back replies
 * chain to back and disconnect, async messages are passed on, and some types only end the frame.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.mq.coder.MQMessageHeaderDecoder;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHMStruct;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHStruct;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQPutReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQSpiReply;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQBack;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQClose;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQDisc;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInitialData;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInq;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQOpen;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQPut;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQRequestMessages;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpi;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQUserIdData;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * Keeps the conversation's isFirstMQOpen flag, so each channel needs its own instance.
 */
public class MQResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * True until the first MQCLOSE_REPLY and never reset; it chooses the branch for MQOPEN_REPLY
     * and MQCLOSE_REPLY.
     */
    private boolean isFirstMQOpen = true;
    
    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf msg, final List<Object> out) throws Exception {
        // Parses a copy, so reads do not move msg's reader index. msg is drained at the end, and
        // the copy released, unless an async message keeps a slice of it.
        final ByteBuf in = msg.copy();

        // An empty frame skips parsing and draining; only the copy is released.
        if (in.isReadable()) {
            final MQMessageHeader header = MQMessageHeaderDecoder.decodeMQMessageHeader(in);

            // A null header emits nothing, but msg is still drained.
            if (header != null) {
                switch (header.segmentType()) {              
                case INITIAL_DATA:
                    // A TSH-struct reply is answered with initial data in TSHM form. Any other
                    // struct gets user-id data built on the reply's own header, which MQUserIdData
                    // retags as USERID_DATA.
                    if (header.struct() instanceof TSHStruct) {
                        TSHMStruct tshmStruct = new TSHMStruct(1,0,(byte)0x01);
                        MQMessageHeader mqMessageHeader = new MQMessageHeader(tshmStruct,(byte)0x31,SegmentType.INITIAL_DATA);
                        MQInitialData mqInitialData = new MQInitialData(mqMessageHeader);
                        out.add(mqInitialData);                        
                    } else {
                        MQUserIdData mqUserIdData = new MQUserIdData(header);
                        out.add(mqUserIdData);                        
                    }
                    break;
                case MQCONN_REPLY:              
                    // The same MQOpen(header, 32) is built again at the first MQCLOSE_REPLY.
                    out.add(new MQOpen(header,32));
                    break;
                case MQOPEN_REPLY:
                    // The API header follows the segment header in the copy and supplies the
                    // object handle.
                    final MQAPIHeader mqapiHeader = new MQAPIHeader(in);
                    if (isFirstMQOpen) {
                        out.add(new MQInq(header, mqapiHeader.objHdl()));
                    }else {
                        // After the first round, handle 2 gets another open with options
                        // 0x20|0x2000 = 0x2020 and handle 4 gets an inquiry; any other handle
                        // emits nothing.
                        if (mqapiHeader.objHdl() == 2) {
                            out.add(new MQOpen(header, 0x20 | 0x2000));
                        } else if (mqapiHeader.objHdl() == 4) {
                            out.add(new MQInq(header, mqapiHeader.objHdl()));
                        }
                    }
                
                    break;
                case MQINQ_REPLY:
                    final MQAPIHeader apiHeader = new MQAPIHeader(in);
                    // Closes the handle that was just inquired.
                    out.add(new MQClose(header, apiHeader.objHdl()));
                    break;                    
                case MQCLOSE_REPLY:
                    if (isFirstMQOpen) {                        
                        out.add(new MQOpen(header,32));
                        // Cleared here, so every later open and close reply takes the else
                        // branches.
                        isFirstMQOpen = false;
                    }else {
                        out.add(new MQSpi(header, MQSpiType.QUERY,null));   
                    }         
                    break;
                case SPI_REPLY:
                    final MQSpiReply spiReply = new MQSpiReply(header, in);
                    // An SPI query reply leads to the first SPI open. An open reply with handle 4
                    // leads to a second open with LPOO version 2, which MQClientHandler fills with
                    // qrTo; other handles lead to MQPUT. Other SPI types emit nothing.
                    if (MQSpiType.QUERY == spiReply.spiHeader().type()) {
                        out.add(new MQSpi(header, MQSpiType.OPEN,null));                        
                    } else if (MQSpiType.OPEN == spiReply.spiHeader().type()) {
                        if (spiReply.apiHeader().objHdl() == 4) {
                            MQSpi mqSpi = new MQSpi(header, MQSpiType.OPEN,null);
                            mqSpi.lpoo().lpiVersion(2);
                            out.add(mqSpi);
                        } else {
                            out.add(new MQPut(header));
                        }
                        
                    }

                    break;
                case MQPUT_REPLY:         
                    final MQPutReply mqPutReply = new MQPutReply(header, in);                    
                    // Requests messages using the msgId carried in the put reply's descriptor.
                    out.add(new MQRequestMessages(header, mqPutReply.messageDescriptor().msgId()));
                    break;
                case MQCMIT_REPLY:
                    out.add(new MQBack(header));
                    break;
                case MQBACK_REPLY:
                    out.add(new MQDisc(header));
                    break;
                // These types consume the frame and emit nothing.
                case MQDISC:
                    break;
                case ASYNC_MESSAGE:
                    final MQAsyncMessage asyncMessage = new MQAsyncMessage(header, in);
                    // Its data slice holds this reference; MQServiceResponseDecoder releases it.
                    in.retain();
                    out.add(asyncMessage);
                    break;
                case HEARTBEAT:
                    break;
                case SOCKET_ACTION:
                    break;
                case STATUS_DATA:
                    break;
                default:
                    // Any type without a case, such as the MQCONN request code, throws with its
                    // name; MessageToMessageDecoder passes the error on wrapped in a
                    // DecoderException.
                    throw new UnsupportedOperationException(header.segmentType().name());
                }
            }
            msg.skipBytes(msg.readableBytes());
        }
        // For an async message, the retain above leaves one reference after this release.
        in.release();
    }
}
