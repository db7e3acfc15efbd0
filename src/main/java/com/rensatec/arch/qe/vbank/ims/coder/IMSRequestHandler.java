/*
 * Sits after the request decoder, turning decoded messages into service work and holding the
 * outbound response until the client acknowledges it. A NONE message is answered at once as a ping
 * or converted, with its contract, into an IMSServiceRequest passed up the pipeline. The first
 * FullIMSResponse written keeps the caller's promise; the client's ACK then yields a request
 * status message with that response's codes, and only once it is flushed does the caller's promise
 * succeed. The two mutable fields are per-channel state, and an ACK must follow a written
 * FullIMSResponse.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.domain.HostOperationRequest;
import com.rensatec.arch.qe.vbank.common.host.domain.IMSDataParser;
import com.rensatec.arch.qe.vbank.contract.Contract;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.ims.domain.CSMFlag1;
import com.rensatec.arch.qe.vbank.ims.domain.DefaultRequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenRequest;
import com.rensatec.arch.qe.vbank.ims.domain.RequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.request.IMSServiceRequest;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

public class IMSRequestHandler extends ChannelDuplexHandler {
  /**
   * Key for the contract matched to a request; IMSServiceResponseEncoder builds its key from this
   * name to read the same attribute.
   */
  public static final AttributeKey<Contract<?, ?, ?>> CONTRACT_ATT = AttributeKey.valueOf("ims.contract");

  /**
   * Shared by all channels: PING is only compared, and PONG is sent as a retained duplicate so its
   * indices and reference count stay intact.
   */
  private static final ByteBuf PING = Unpooled.copiedBuffer("PING IMS_CONNECT", CharsetUtil.UTF_8);
  private static final ByteBuf PONG = Unpooled.copiedBuffer("HWSC0030I *PING RESPONSE*", CharsetUtil.UTF_8);

  private final Contracts contracts;

  private ChannelPromise responsePromise;
  private FullIMSResponse fullIMSResponse;

  public IMSRequestHandler(final Contracts contracts) {
    this.contracts = contracts;
  }

  @Override
  public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
    final IMSUserWrittenRequest req = (IMSUserWrittenRequest) msg;

    switch (req.imsUserWrittenMessage().messageType()) {
      // NONE carries either a ping, recognised only when the content's readable bytes exactly
      // equal the ping text, or a transaction request.
      case NONE:
        // Pings are answered here directly, fire no service events and are not passed on, so they
        // are released here.
        if (req.content().equals(PING)) {
          req.release();
          ctx.writeAndFlush(
            new FullIMSResponse(EnumSet.of(CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), (short) 0, 0, 0, PONG.retainedDuplicate()));
        } else {

          final HostOperationRequest operation = new HostOperationRequest("ims", req.imsUserWrittenMessage().transactionCode());
          final IMSServiceRequest request = handleOperation(ctx, req, operation);

          // Start and span events fire before the request goes up, and the decoded message travels
          // inside the request instead of being released.
          ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
          ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));

          ctx.fireChannelRead(request);
        }
        break;
      // An ACK answers the stored FullIMSResponse: its return and reason codes go into a request
      // status message, and the stored response is cleared for the next one.
      case ACK:

        req.release();
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(ctx.channel().attr(ServiceRequestHandler.REQUEST_ID).get(), msg));

        final RequestStatusMessageResponse rsm = new DefaultRequestStatusMessageResponse(Collections.emptySet(), (short) 0,
          fullIMSResponse.returnCode(), fullIMSResponse.reasonCode());
        fullIMSResponse = null;

        // The listener runs when the write completes, whatever its outcome, then completes and
        // clears the promise held since the response was written.
        ctx.writeAndFlush(rsm).addListener(f -> {
          ctx.fireUserEventTriggered(new ServiceSpanResponseEvent(rsm));
          responsePromise.setSuccess();
          responsePromise = null;
        });
        break;
      default:
        throw new IllegalStateException("Unknow how to handle message of type " + req.imsUserWrittenMessage().messageType());
    }
  }

  /**
   * Looks up the contract by the channel's namespace and backend attributes and the operation;
   * with one, the content is parsed by its input fields and the contract is attached under
   * CONTRACT_ATT, without one the data holds only the clientId.
   */
  private IMSServiceRequest handleOperation(final ChannelHandlerContext ctx, final IMSUserWrittenRequest imsRequest,
    final HostOperationRequest operation) {
    final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
    final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
    final Optional<HostContract> contract = contracts.findContract(namespace, backend, operation);
    final Map<String, Object> imsData = Collections.singletonMap("clientId", imsRequest.irm().clientId());

    if (contract.isPresent()) {
      final Map<String, Object> data = IMSDataParser.parse(contract.get().inputFields(), imsRequest.content().slice(), imsData);
      final IMSServiceRequest request = new IMSServiceRequest(Instant.now(), operation, Any.wrap(data), imsRequest);
      request.attr(CONTRACT_ATT).set(contract.get());
      return request;
    } else {
      return new IMSServiceRequest(Instant.now(), operation, Any.wrap(imsData), imsRequest);
    }
  }

  @Override
  public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
    // Every FullIMSResponse replaces the stored codes, but only one with no response pending takes
    // the caller's promise and is written on a fresh one, so that promise completes on ACK or
    // fails with this write's cause.
    if (msg instanceof FullIMSResponse) {
      fullIMSResponse = (FullIMSResponse) msg;
      if (responsePromise == null) {
        responsePromise = promise;
        ctx.write(msg, ctx.newPromise()).addListener(f -> {
          if (f.isSuccess()) {
            ctx.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
          } else {
            responsePromise.setFailure(f.cause());
          }
        });
      } else {
        ctx.write(msg);
      }
    } else {
      ctx.write(msg, promise);
    }
  }
}
