/*
 * Acts as the server side of an MQ client conversation. Each decoded request frame is answered at
 * once with a reply built from its own fields, except user id data and REQUEST_MSGS. A PUT also
 * becomes an MQServiceRequest, which is passed down the pipeline after its start and span events.
 * When the resulting ServiceResponse is written back, write turns it into an async message
 * carrying the IMS-encoded output, paired with the client's REQUEST_MSGS by the PUT's generated
 * message id; whichever side arrives second sends it. Channel name, product id and queue names
 * captured from INITIAL_DATA and SPI OPEN frames are stamped onto every later PUT, so those frames
 * must come first or the PUT carries nulls.
 */
package com.rensatec.arch.qe.vbank.mq.coder;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.domain.HostOperationRequest;
import com.rensatec.arch.qe.vbank.common.host.domain.IMSDataParser;
import com.rensatec.arch.qe.vbank.contract.Contract;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.TSHMStruct;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessageOptions;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQBackReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQCloseReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQCmitReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQConnReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQInqReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQOpenReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQPutReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQSpiReply;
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
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiObject;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiSPQO;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQUserIdData;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiStructType;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;
import com.rensatec.arch.qe.vbank.mq.request.MQServiceRequest;
import com.rensatec.arch.qe.vbank.mq.utils.RandomUtils;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.base.Strings;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class MQHandler extends ChannelDuplexHandler {

    /**
     * Async replies already built by write whose REQUEST_MSGS has not yet arrived, keyed by the
     * Base64 text of the PUT's message id; channelRead removes and sends them.
     */
    private Map<String, MQAsyncMessage> responses = new HashMap<>();

    /**
     * The write promises of those responses, completed once they are sent.
     */
    private Map<String, ChannelPromise> responsePromises = new HashMap<>();

    /**
     * REQUEST_MSGS frames that arrived before the response for their id, under the same Base64
     * key; write only checks that a key is present and discards the stored frame.
     */
    private Map<String, MQRequestMessages> requestMessages = new HashMap<>();

    /**
     * Set on a service request only when handleOperation finds a HostContract; write reads it back
     * to encode the response's output fields.
     */
    public static final AttributeKey<Contract<?, ?, ?>> CONTRACT_ATT = AttributeKey.valueOf("mq.contract");


    /**
     * Lookup used by handleOperation to match a PUT's transaction to its input and output field
     * layout.
     */
    private final Contracts contracts;

    /**
     * Taken from INITIAL_DATA and copied onto each later PUT's IMS message; stays null until that
     * frame is seen.
     */
    private String channelName;

    /**
     * Queue names recorded from SPI OPEN frames: lpiVersion 2 sets qrTo, any other version sets
     * qrFrom, and a later OPEN overwrites the earlier value.
     */
    private String qrFrom;
    private String qrTo;

    /**
     * Taken from INITIAL_DATA alongside channelName and stamped onto each later PUT.
     */
    private String prodId;


    public MQHandler(Contracts contracts) {
        this.contracts = contracts;
    }

    /**
     * Dispatches on the concrete request type; the first cast means anything that is not an
     * MQMessage fails with a ClassCastException, and a type matching no branch is neither answered
     * nor passed on. FIRE_EXCEPTION_ON_FAILURE on every write routes send failures to
     * exceptionCaught.
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        MQMessage mqMessage = (MQMessage) msg;
        // Every reply below, and a PUT's service request, use this new header built from the
        // incoming header's fields, with its second constructor argument left null.
        MQMessageHeader header =
                new MQMessageHeader(mqMessage.header().struct(), null, mqMessage.header().ctlFlag1(), mqMessage.header().ctlFlag2(),
                        mqMessage.header().luwIdent(), mqMessage.header().encoding(), mqMessage.header().ccsid(),
                        mqMessage.header().reserved());
        if (msg instanceof MQInitialData) {
            MQInitialData initialData = (MQInitialData) msg;
            this.channelName = initialData.channelName();
            this.prodId = initialData.prodId();
            // The INITIAL_DATA frame is sent back unchanged after its channel name and product id
            // are saved.
            ctx.writeAndFlush(initialData).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);

        } else if (msg instanceof MQUserIdData) {
            // user id data needs no reply
        } else if (msg instanceof MQConn) {
            MQConn mqCon = (MQConn) msg;
            ctx.writeAndFlush(new MQConnReply(header, mqCon)).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQOpen) {
            MQOpen mqOpen = (MQOpen) msg;
            ctx.writeAndFlush(new MQOpenReply(header,
                    mqOpen.apiHeader(),
                    mqOpen.descriptor(),
                    mqOpen.options(),
                    mqOpen.fopa())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQInq) {
            MQInq mqInq = (MQInq) msg;
            ctx.writeAndFlush(new MQInqReply(header,
                    mqInq.apiHeader(),
                    mqInq.selectorCount(),
                    mqInq.integerCount(),
                    mqInq.characterLength(),
                    mqInq.selectors())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQClose) {
            MQClose mqClose = (MQClose) msg;
            ctx.writeAndFlush(new MQCloseReply(header, mqClose.apiHeader())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQCmit) {
            MQCmit mqCmit = (MQCmit) msg;
            ctx.writeAndFlush(new MQCmitReply(header, mqCmit.apiHeader())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQBack) {
            MQBack mqBack = (MQBack) msg;
            ctx.writeAndFlush(new MQBackReply(header, mqBack.apiHeader())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else if (msg instanceof MQSpi) {
            MQSpi mqSpi = (MQSpi) msg;
            // The object handle and the lpoo defaults are overwritten in the request itself,
            // because those same objects are echoed in the reply below.
            mqSpi.apiHeader().objHdl(4);

            if (mqSpi.lpoo() != null) {
                mqSpi.lpoo().defPersistence(0);
                mqSpi.lpoo().defPutRespType(1);
                mqSpi.lpoo().defReadAHead(0);
                mqSpi.lpoo().propertyCtl(0);
            }

            // lpoo is used here without the null check above, so an OPEN must carry it.
            if (MQSpiType.OPEN == mqSpi.spiHeader().type()) {
                if (mqSpi.lpoo().lpiVersion() == 2) {
                    this.qrTo = mqSpi.lpoo().qprotect().qrName();
                } else {
                    this.qrFrom = mqSpi.lpoo().qprotect().qrName();
                }
            }

            // Apart from a new SPOO object and an empty SPQO, the reply echoes the request's own
            // parts.
            ctx.writeAndFlush(new MQSpiReply(header,
                    mqSpi.apiHeader(),
                    mqSpi.spiHeader(),
                    mqSpi.spqu(),
                    mqSpi.spou(),
                    new MQSpiObject(MQSpiStructType.SPOO, 1, 444),
                    new MQSpiSPQO(),
                    mqSpi.lpoo())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);

        } else if (msg instanceof MQPut) {
            MQPut mqPut = (MQPut) msg;
            // These bytes become both the PUT's msgId and the request's matchCorrelId, so write
            // later sets them as the response's correlId and uses them as the pairing key.
            byte[] msgId = RandomUtils.randomString(24);
            mqPut.messageDescriptor().msgId(msgId);

            // The descriptor is changed before the reply is built, so the reply carries these put
            // application values and the new msgId.
            mqPut.messageDescriptor().putAppTyp(28);
            mqPut.messageDescriptor().putAppNme("WebSphere MQ Client for Java");
            // Session values saved earlier; any frame not yet seen leaves its field null here.
            mqPut.mqimsMessage().channelName(this.channelName);
            mqPut.mqimsMessage().prodId(this.prodId);
            mqPut.mqimsMessage().qrFrom(this.qrFrom);
            mqPut.mqimsMessage().qrTo(this.qrTo);

            // The PUT is acknowledged before the service request is processed, so the client's
            // reply never waits for the backend.
            ctx.writeAndFlush(new MQPutReply(header,
                    mqPut.apiHeader(),
                    mqPut.messageDescriptor(),
                    mqPut.options())).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);

            // The "mq" operation with the IMS transaction code drives both the contract lookup and
            // the start event.
            HostOperationRequest operation =
                    new HostOperationRequest("mq", mqPut.mqimsMessage().transaction());

            // The service request keeps the PUT's user id, msgId, header copy and descriptor, all
            // of which write needs to build the response.
            MQServiceRequest request = this.handleOperation(ctx, mqPut.mqimsMessage(), operation);
            request.clientId(mqPut.messageDescriptor().userId());
            request.matchCorrelId(msgId);
            request.mqMessageHeader(header);
            request.descriptor(mqPut.messageDescriptor());

            // The start and span events go down the pipeline before the request itself, so later
            // handlers see them first.
            ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
            ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
            ctx.fireChannelRead(request);

        } else if (msg instanceof MQRequestMessages) {
            MQRequestMessages mqRequestMessages = (MQRequestMessages) msg;
            // Byte arrays hash by identity, so the id is turned into Base64 text to give a key
            // that matches the one write builds from the same bytes.
            String matchCorrelId = Base64.getEncoder().encodeToString(mqRequestMessages.matchCorrelId());
            // A parked response is sent with the promise saved by write, which completes that
            // original write; otherwise this frame waits for the response.
            if (this.responses.get(matchCorrelId) != null) {
                MQAsyncMessage mqAsyncMessage = this.responses.remove(matchCorrelId);
                ctx.writeAndFlush(mqAsyncMessage, this.responsePromises.remove(matchCorrelId)).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            } else {
                this.requestMessages.put(matchCorrelId, mqRequestMessages);
            }

        }

    }

    /**
     * A ServiceResponse is turned into an async message and sent or parked; an MQAsyncMessage is
     * flushed on as is; any other message is not passed on.
     */
    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise)
            throws Exception {
        if (msg instanceof ServiceResponse) {

            // The casts assume the response answers a request created by handleOperation and is a
            // DataServiceResponse.
            MQServiceRequest mqServiceRequest = (MQServiceRequest) ((ServiceResponse) msg).request();
            HostOperationRequest mqOperation = (HostOperationRequest) mqServiceRequest.operationRequest();

            // The header copy from the PUT gets a TSHM struct that keeps the incoming byte order.
            TSHMStruct tshmStruct =
                    new TSHMStruct(1, 1, mqServiceRequest.mqMessageHeader().struct().byteOrder());

            mqServiceRequest.mqMessageHeader().struct(tshmStruct);
            // The response's correlId is the msgId generated for the PUT, which lets the client
            // match it to its request.
            mqServiceRequest.descriptor().correlId(mqServiceRequest.matchCorrelId());

            // The reply-to queue from the PUT's descriptor, trimmed of leading and trailing
            // whitespace, becomes the async message's options.
            MQAsyncMessageOptions mqAsyncMessageOptions = new MQAsyncMessageOptions(mqServiceRequest.descriptor().replyToQ().trim());
            MQAsyncMessage mqAsyncMessage = new MQAsyncMessage(mqServiceRequest.mqMessageHeader(),
                    mqAsyncMessageOptions,
                    mqServiceRequest.descriptor(),
                    mqServiceRequest.request());

            HostContract contract =
                    (HostContract) ((DataServiceResponse) msg).request().attr(CONTRACT_ATT).get();
            ByteBuf buffer = ctx.alloc().buffer();
            // The transaction is padded with spaces to eight characters, so "TX01" becomes "TX01
            // "; the last flag is true only when the contract has output fields.
            IMSDataParser.writeHeader(
                    buffer,
                    Strings.padEnd(mqOperation.transaction(), 8, ' '),
                    ((DataServiceResponse) msg).request().data(),
                    ((DataServiceResponse) msg).protocolData(),
                    contract.outputFields().size() > 0
            );

            IMSDataParser.write(buffer, ((DataServiceResponse) msg).output(), contract.outputFields().values(), -1);

            // buffer.slice() shares the buffer's memory, so the buffer must stay allocated until
            // the write finishes.
            MQIMSMessage mqimsMessageRespond = new MQIMSMessage(
                    mqServiceRequest.request().mqimsHeader(),
                    mqServiceRequest.request().mqMessageDescriptor(),
                    mqOperation.transaction(),
                    mqServiceRequest.clientId(),
                    buffer.slice());
            mqAsyncMessage.mqimsMessage(mqimsMessageRespond);
            // The reply's buffer is released once its write is done.
            promise.addListener(f -> buffer.release());

            String matchCorrelId = Base64.getEncoder().encodeToString(mqServiceRequest.matchCorrelId());
            // Removing the waiting REQUEST_MSGS consumes it, so each id is paired with one
            // response.
            if (this.requestMessages.remove(matchCorrelId) != null) {
                ctx.writeAndFlush(mqAsyncMessage, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            } else {
                // Parked with its promise until the matching REQUEST_MSGS arrives in channelRead.
                this.responses.put(matchCorrelId, mqAsyncMessage);
                this.responsePromises.put(matchCorrelId, promise);
            }
        } else if (msg instanceof MQAsyncMessage) {
            // The message goes on to the next outbound handler with the caller's promise.
            ctx.writeAndFlush(msg, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        }
    }

    /**
     * Finds the contract for the channel's namespace and backend attributes and the operation.
     * With a contract, the contract's input fields are parsed from a slice of the IMS data, which
     * leaves the content's reader index untouched, into a map seeded with clientId. Without one,
     * the request data is only the clientId map and CONTRACT_ATT stays unset.
     */
    private MQServiceRequest handleOperation(ChannelHandlerContext ctx, MQIMSMessage imsRequest, HostOperationRequest operation) {
        String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
        Optional<HostContract> contract = contracts.findContract(namespace, backend, operation);
        Map<String, Object> imsData = Collections.singletonMap("clientId", imsRequest.clientId());
        if (contract.isPresent()) {
            Map<String, Object> data = IMSDataParser.parse(contract.get().inputFields(), imsRequest.data().content().slice(), imsData);
            MQServiceRequest request = new MQServiceRequest(Instant.now(), operation, Any.wrap(data), imsRequest);
            request.attr(CONTRACT_ATT).set(contract.get());
            return request;
        } else {
            return new MQServiceRequest(Instant.now(), operation, Any.wrap(imsData), imsRequest);
        }
    }


}
