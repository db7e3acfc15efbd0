/*
 * Netty inbound handler on a proxy's backend channel that turns MQ replies from the backend into
 * proxy service responses. An INIT user event records the frontend and backend channels and
 * appends an MQ client handler, and FINISH undoes this, so reads rely on INIT having come first.
 * Span messages go straight back out the backend channel. An asynchronous reply is forwarded to
 * the frontend client. Once that write completes, the reply is parsed against the namespace's
 * contract into a response, which is fired up this pipeline before the backend channel is closed.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.domain.IMSDataParser;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessage;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.request.MQServiceRequest;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class MQServiceResponseDecoder extends SimpleChannelInboundHandler<MQMessage> {

  /**
   * Looked up for each reply by namespace, backend and operation, to get the output fields used
   * for parsing.
   */
  private final Contracts contracts;

  /**
   * Set on INIT and cleared on FINISH, so it is null outside that window.
   */
  private Channel frontendChannel;
  private Channel backendChannel;

  public MQServiceResponseDecoder(Contracts contracts) {
    this.contracts = contracts;
  }


  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // Events are compared with equals, and any other event is passed on to the next handler.
    if (evt.equals(ProxyChannelEvent.INIT)) {
      this.frontendChannel =
          ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).get();
      this.backendChannel = ctx.channel();
      // The handler is added at the tail under a fixed name so FINISH can remove exactly this
      // handler; adding the same name twice makes Netty throw.
      this.backendChannel.pipeline().addLast("mq-proxy-handler",
          new MQClientHandler(this.backendChannel));
    } else if (evt.equals(ProxyChannelEvent.FINISH)) {
      this.backendChannel.pipeline().remove("mq-proxy-handler");
      this.backendChannel = null;
      this.frontendChannel = null;
    } else {
      ctx.fireUserEventTriggered(evt);
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, MQMessage msg) throws Exception {
    // Span messages pass through unchanged to the backend, and messages that are neither span nor
    // asynchronous replies are not handled here.
    if (msg.isSpanMessage()) {
      this.backendChannel.writeAndFlush(msg)
          .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    } else if (msg instanceof MQAsyncMessage) {
      MQAsyncMessage mqAsyncMessage = (MQAsyncMessage) msg;
      // Captured in a local because the write listener runs later, possibly after FINISH has
      // nulled the field.
      Channel currentFrontendChannel = this.frontendChannel;
      // Copied before the write because the listener releases the reply's data; this copy is later
      // released by data() or raw().
      ByteBuf copy = mqAsyncMessage.mqimsMessage().data().content().copy();
      // The client matches the reply by the msgId of vBank's PUT_REPLY, as for a stubbed reply.
      mqAsyncMessage.descriptor().correlId(((MQServiceRequest) ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get()).matchCorrelId());
      // All response building waits for the write to complete, and the listener runs whether the
      // write succeeded or failed because it does not check the future.
      this.frontendChannel.writeAndFlush(mqAsyncMessage).addListener(f -> {
        // The reply's data, a slice of MQResponseDecoder's copy, is no longer read.
        mqAsyncMessage.mqimsMessage().data().release();
        currentFrontendChannel.pipeline()
            .fireUserEventTriggered(new ServiceSpanResponseEvent(mqAsyncMessage));
        ServiceRequest<?> request =
            ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
        String namespace = currentFrontendChannel.attr(VBankCloud.NAMESPACE_ATT).get();
        String backend = currentFrontendChannel.attr(VBankCloud.BACKEND_ATT).get();
        // The lookup keys come from the frontend channel's attributes and from the request stored
        // on this backend channel.
        Optional<HostContract> contract =
            this.contracts.findContract(namespace, backend, request.operationRequest());
        ProxyServiceResponse<MQAsyncMessage> response;
        // With no contract, or when parsing returns null, the response carries the raw bytes
        // instead of a parsed body.
        if (contract.isPresent()) {
          Any data = data(contract.get(), copy);
          if (data != null) {
            // Only the parsed map's body entry becomes the response payload.
            response = new AnyMQServiceResponse(request, protocolData(mqAsyncMessage),
                data.get("body"), mqAsyncMessage);
          } else {
            response = new MQServiceResponse(request, protocolData(mqAsyncMessage), raw(copy),
                mqAsyncMessage);
          }
        } else {
          response = new MQServiceResponse(request, protocolData(mqAsyncMessage), raw(copy),
              mqAsyncMessage);
        }
        // The response goes to the handlers after this one in the backend pipeline, then the
        // backend channel is flushed and closed, so the connection ends after this reply.
        ctx.fireChannelRead(response);
        ctx.flush();
        ctx.close();
      });
    }

  }

  /**
   * Parses a slice so the copy's indices stay put. The copy is released only on success, because
   * raw() still reads it, and then releases it, when parsing returns null.
   */
  private Any data(HostContract contract, ByteBuf mqimsMessage) {
    Map<String, Object> data = IMSDataParser.parse(contract.outputFields(), mqimsMessage.slice(),
        Collections.emptyMap());
    if (data == null) {
      return null;
    } else {
      mqimsMessage.release();
      return Any.wrap(data);
    }

  }


  /**
   * Exposes the descriptor's user id as clientId; Guava's builder throws NullPointerException if
   * that id is null.
   */
  private Any protocolData(MQAsyncMessage msg) {
    return Any
        .wrap(ImmutableMap.<String, String>builder().put("clientId", msg.descriptor().userId())
            .build());
  }


  /**
   * Reads a second copy so the caller's reader index is not moved, then releases the caller's
   * buffer. Example: 10 readable bytes give a 10-byte array.
   */
  private byte[] raw(ByteBuf data) {
    ByteBuf content = data.copy();
    byte[] dataBytes = new byte[content.readableBytes()];
    content.readBytes(dataBytes);
    content.release();
    data.release();
    return dataBytes;
  }

}
