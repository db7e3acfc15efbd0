/*
 * Rewrites outbound writes into the next step of the MQ client conversation. The first write must
 * be an MQIMSMessage: it is stored and replaced by an INITIAL_DATA segment, and later branches
 * read the stored message for names, ids and payload. Later writes, the requests MQResponseDecoder
 * builds from replies, are completed with these values and sent on. A message of a type not listed
 * is neither written nor passed along.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHMStruct;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHStruct;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQMessageDescriptor;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQBack;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQClose;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQCmit;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQConn;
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

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class MQClientHandler extends ChannelDuplexHandler {

    private final Channel backendchannel;
    /**
     * Shared by every branch of write; it stays null until an MQIMSMessage is written, so the
     * other branches depend on that order.
     */
    private MQIMSMessage msg;

    public MQClientHandler(final Channel backendchannel) {
        this.backendchannel = backendchannel;
    }

        
    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        if (msg instanceof MQIMSMessage) {
            this.msg = (MQIMSMessage)msg; 
            // Holds a reference to the payload, since the message is not written here but is later
            // attached to MQPut. The mark saves the reader position to reset to.
            this.msg.data().retain();
            this.msg.data().content().markReaderIndex();
            TSHStruct tshStruct = new TSHStruct((byte)0x01);
            // The caller's promise goes with the INITIAL_DATA write, so the original write
            // completes or fails with it; on failure FIRE_EXCEPTION_ON_FAILURE also fires
            // exceptionCaught in the pipeline.
            MQMessageHeader mqMessageHeader = new MQMessageHeader(tshStruct,(byte)0x31,SegmentType.INITIAL_DATA);
            MQInitialData mqInitialData = new MQInitialData(mqMessageHeader);
            mqInitialData.prodId(this.msg.prodId());
            mqInitialData.channelName(this.msg.channelName());
            mqInitialData.qMgrName(this.msg.mqMessageDescriptor().replyToQMgr());            
            ctx.writeAndFlush(mqInitialData, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        }  else if (msg instanceof MQInitialData) {
            // Initial data built by MQResponseDecoder gets the same product id, channel name and
            // queue manager as the first one.
            MQInitialData mqInitialData = (MQInitialData) msg;
            mqInitialData.prodId(this.msg.prodId());
            mqInitialData.channelName(this.msg.channelName());
            mqInitialData.qMgrName(this.msg.mqMessageDescriptor().replyToQMgr());
            ctx.writeAndFlush(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            
        } else if (msg instanceof MQUserIdData) {
            MQUserIdData mqUserIdData = (MQUserIdData) msg;            
            // User-id data is flushed on a new promise of its own, and the caller's promise is
            // kept for the MQCONN that follows, so the two go out in this order.
            ctx.writeAndFlush(mqUserIdData);
            
            MQMessageHeader mqMessageHeader = new MQMessageHeader(new TSHMStruct(1,0,(byte)0x01),(byte)0x30,SegmentType.MQCONN);
            mqMessageHeader.ctlFlag1((byte)0x30);
            DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyy-MM-dd_HH.mm.ss");
            // The connection id is the trimmed reply-to queue manager name, an underscore and the
            // local time; "yyy" prints a four-digit year in full.
            String mqmid = this.msg.mqMessageDescriptor().replyToQMgr().trim()+"_"+LocalDateTime.now().format(pattern);
            MQConn mqConn = new MQConn(mqMessageHeader,this.msg.mqMessageDescriptor().replyToQMgr(),this.msg.prodId(),mqmid,this.msg.mqMessageDescriptor().userId());
            ctx.writeAndFlush(mqConn, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQOpen) {
            // Written without a flush, so it goes out at the next flush on this channel.
            ctx.write(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQInq) {
            ctx.write(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQClose) {
            // These four are flushed with no failure listener, so a failure shows only on the
            // promise.
            ctx.writeAndFlush(msg, promise);
        } else if (msg instanceof MQBack) {
            ctx.writeAndFlush(msg, promise);
        } else if (msg instanceof MQCmit) {
            ctx.writeAndFlush(msg, promise);
        } else if (msg instanceof MQDisc) {
            ctx.writeAndFlush(msg, promise);
        } else if (msg instanceof MQSpi) {
            MQSpi mqSpi = (MQSpi)msg;
            // For an SPI OPEN the queue name depends on the LPOO version. Version 2, which
            // MQResponseDecoder sets on the open after a handle-4 reply, takes qrTo; any other
            // version takes qrFrom.
            if (MQSpiType.OPEN == mqSpi.spiHeader().type()) {
                if (mqSpi.lpoo().lpiVersion()==2) {
                    mqSpi.lpoo().qprotect().qrName(this.msg.qrTo());
                }else {
                    mqSpi.lpoo().qprotect().qrName(this.msg.qrFrom());
                }
                
            }
            ctx.writeAndFlush(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQPut) {      
            MQPut mqPut = (MQPut)msg;
            // The stored message becomes the put payload, and its header encoding and CCSID are
            // set to 0 in place. A fresh descriptor gets qrTo as the reply queue, with user id and
            // queue manager copied from the original.
            mqPut.mqimsMessage(this.msg);
            mqPut.mqimsMessage().mqimsHeader().encoding(0);
            mqPut.mqimsMessage().mqimsHeader().ccsid(0);
            MQMessageDescriptor mqMessageDescriptor= new MQMessageDescriptor();
            mqMessageDescriptor.replyToQ(this.msg.qrTo());
            mqMessageDescriptor.userId(this.msg.mqMessageDescriptor().userId());
            mqMessageDescriptor.replyToQMgr(this.msg.mqMessageDescriptor().replyToQMgr());
            mqPut.messageDescriptor(mqMessageDescriptor);
            ctx.writeAndFlush(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQRequestMessages) {
            ctx.writeAndFlush(msg);
        } else if (msg instanceof MQAsyncMessage) {
            MQAsyncMessage mqAsyncMessage = (MQAsyncMessage)msg;
            // Not reached: the queue manager's reply goes to the client from MQServiceResponseDecoder,
            // which sets its correlId to the client's put msgId.
            mqAsyncMessage.descriptor().msgId(this.msg.mqMessageDescriptor().msgId());
           
            ctx.writeAndFlush(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        }
    }
}
