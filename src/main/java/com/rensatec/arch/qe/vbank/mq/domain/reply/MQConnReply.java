/*
 * Builds the reply to a connection request by taking the request's API header, names, application
 * type, accounting token, option values and connect option, then writing them back out in that
 * same order.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQConn;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQConnFConnectOption;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

/**
 * The type Mqconn reply.
 */
public class MQConnReply extends MQMessageReply {
    
    private MQAPIHeader mqapiHeader;
    private String qMGr;
    private String applName;
    private int applType;
    private byte[] accntTok;
    private int options;
    private int xOptions;
    private MQConnFConnectOption connectOption;
    
    /**
     * Instantiates a new message reply.
     *
     * @param header the header
     * @param mqConn the mq conn
     */
    public MQConnReply(final MQMessageHeader header, final MQConn mqConn) {
        // The segment type is set on the header object passed in, so the caller's header is
        // changed to mark this reply type.
        super(header);
        header.segmentType(SegmentType.MQCONN_REPLY);
        
        this.mqapiHeader = mqConn.apiHeader();
        this.qMGr = mqConn.qMGr();
        this.applName = mqConn.applName();
        this.applType = mqConn.applType();
        this.accntTok = mqConn.accntTok();
        this.options = mqConn.options();
        this.xOptions = mqConn.xOptions();
        this.connectOption = mqConn.connectOption();
    }
    
    @Override
    public void encode(final ByteBuf in) {
        mqapiHeader.encode(in);
        // Both names are written as held, with no padding, so their widths in the reply are the
        // UTF-8 byte lengths of the strings the request carried.
        in.writeCharSequence(qMGr, CharsetUtil.UTF_8);
        in.writeCharSequence(applName, CharsetUtil.UTF_8);
        in.writeInt(applType);
        in.writeBytes(accntTok);
        in.writeInt(options);
        in.writeInt(xOptions);
        connectOption.encode(in);
    }
}
