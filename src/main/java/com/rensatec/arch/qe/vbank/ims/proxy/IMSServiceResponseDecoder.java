/*
 * Relays IMS responses from a backend connection to a frontend client and, once the exchange ends,
 * turns them into a service response for the backend pipeline. A data message is held and
 * forwarded. A status message closes the exchange. Any other response type is only forwarded while
 * a frontend channel is set. The fields frontendChannel and imsResponseData last for one exchange:
 * INIT sets the channel, a data message sets the data, and FINISH clears both, so a handler
 * instance serves one exchange at a time.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.domain.HostHeaders;
import com.rensatec.arch.qe.vbank.common.host.domain.IMSDataParser;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.ims.domain.CSMFlag1;
import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.ims.domain.IMSResponse;
import com.rensatec.arch.qe.vbank.ims.domain.IMSResponseData;
import com.rensatec.arch.qe.vbank.ims.domain.RequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

public class IMSServiceResponseDecoder extends SimpleChannelInboundHandler<IMSResponse>{
	
	
	/**
	 * Used once per status message to find the host contract that tells how to parse the held
	 * data.
	 */
	private final Contracts contracts; 
	/**
	 * The data message of the current exchange, kept with one extra reference until the status
	 * message parses or copies it.
	 */
	private IMSResponseData imsResponseData;
	
	/**
	 * Frontend channel of the current exchange, read from the backend channel's FRONTEND_CHANNEL
	 * attribute at INIT.
	 */
	private Channel frontendChannel;
	
	public IMSServiceResponseDecoder(Contracts contracts) {
		this.contracts=contracts;
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// INIT takes the frontend channel from the backend channel attribute and inserts an
		// IMSProxyHandler after "ims-request-decoder"; the request status message takes it out
		// again. FINISH must come later, because it clears the per-exchange state.
		if(evt.equals(ProxyChannelEvent.INIT)) {
			this.frontendChannel=ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).get();
			this.frontendChannel.pipeline().addAfter("ims-request-decoder", "ims-proxy-handler",new IMSProxyHandler(ctx.channel()));
		}else if(evt.equals(ProxyChannelEvent.FINISH)) {
			this.frontendChannel=null;
			this.imsResponseData=null;
		}else {
			ctx.fireUserEventTriggered(evt);
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, IMSResponse msg) throws Exception {
		if(msg instanceof IMSResponseData) {
			this.imsResponseData=(IMSResponseData) msg;
			// SimpleChannelInboundHandler releases msg once this method returns. This retain keeps
			// the data alive for the status message, and the retain passed to the write below
			// covers the frontend write.
			this.imsResponseData.retain();
			// The mark and the reset in the write listener put the content's reader index back
			// where it stood before the write, so data() or raw() later read the same bytes.
			this.imsResponseData.content().markReaderIndex();
			
			this.frontendChannel.writeAndFlush(ReferenceCountUtil.retain(msg))
				.addListener(f->((IMSResponseData) msg).content().resetReaderIndex());
		}else if(msg instanceof RequestStatusMessageResponse){
			RequestStatusMessageResponse rsm = (RequestStatusMessageResponse) msg;
			
			// Captured because FINISH may clear the fields and the request before the write listener runs.
			final Channel currentFrontendChannel=this.frontendChannel; 
			final IMSResponseData currentResponseData=this.imsResponseData;
			final ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
			
			// Out of the front pipeline before the client has the status message and can send again;
			// a client that has closed has taken its handlers with it.
			if(this.frontendChannel.pipeline().get("ims-proxy-handler")!=null) {
				this.frontendChannel.pipeline().remove("ims-proxy-handler");
			}
			// After the write completes, the span event is fired on the frontend and the contract
			// is looked up from the frontend's namespace and backend attributes and the request's
			// operation. The built response is then passed on in this backend pipeline.
			this.frontendChannel.writeAndFlush(rsm).addListener(f->{
				currentFrontendChannel.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(rsm));
				
				String namespace=currentFrontendChannel.attr(VBankCloud.NAMESPACE_ATT).get();
				String backend=currentFrontendChannel.attr(VBankCloud.BACKEND_ATT).get();
				
				Optional<HostContract> contract = contracts.findContract(namespace, backend, request.operationRequest()); 
				
				ProxyServiceResponse<FullIMSResponse> response;
				
				// With no data message before the status message, the body is null and the
				// reserved value is 0.
				if(currentResponseData!=null) {
					response=responseWithData(contract, request, rsm, currentResponseData);
				}else {
					response = new AnyIMSServiceResponse(
							request,
							protocolData(rsm,Any.wrapNull()),
							Any.wrapNull(),
							new FullIMSResponse(EnumSet.of(CSMFlag1.ACK_REQUIRED, CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), (short) 0, rsm.returnCode(), rsm.reasonCode(), Unpooled.EMPTY_BUFFER)
						);
				}
									
					
				// The response goes to the next handler of this backend pipeline, not to the
				// frontend.
				ctx.fireChannelRead(response);					
			});
		}else if(this.frontendChannel!=null) {
			final Channel currentFrontendChannel=this.frontendChannel; 
			this.frontendChannel.writeAndFlush(msg).addListener(f->{
				currentFrontendChannel.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
			});
		}
	}

	/**
	 * Chooses the body form. A contract whose output fields parse the content gives header and
	 * body as JSON; with no contract or a failed parse, the raw bytes are sent. The reference
	 * retained in channelRead0 is released once on each path: by data() after a good parse, or
	 * else by raw().
	 */
	private ProxyServiceResponse<FullIMSResponse> responseWithData(Optional<HostContract> contract, ServiceRequest<?> request, RequestStatusMessageResponse rsm, IMSResponseData imsResponseData) {
		if(contract.isPresent()) {
			Any data = data(contract.get(), imsResponseData);
			if(data!=null) {
				return new AnyIMSServiceResponse(
						request,
						protocolData(rsm,data.get("header")),
						data.get("body"),
						new FullIMSResponse(EnumSet.of(CSMFlag1.ACK_REQUIRED, CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), imsResponseData.reserved(), rsm.returnCode(), rsm.reasonCode(), Unpooled.EMPTY_BUFFER)
					);
			}else {
				return new IMSServiceResponse(
						request,
						protocolData(rsm,Any.wrapNull()),
						raw(imsResponseData),
						new FullIMSResponse(EnumSet.of(CSMFlag1.ACK_REQUIRED, CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), imsResponseData.reserved(), rsm.returnCode(), rsm.reasonCode(), Unpooled.EMPTY_BUFFER)
					);
			}
		}else{
			return new IMSServiceResponse(
					request,
					protocolData(rsm,Any.wrapNull()),
					raw(imsResponseData),
					new FullIMSResponse(EnumSet.of(CSMFlag1.ACK_REQUIRED, CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), imsResponseData.reserved(), rsm.returnCode(), rsm.reasonCode(), Unpooled.EMPTY_BUFFER)
				);
		}
	}
	
	/**
	 * The map always holds returnCode and reasonCode, plus a "headers" entry when headers()
	 * returns one.
	 */
	private Any protocolData(RequestStatusMessageResponse msg, Any any) {
		return Any.wrap(ImmutableMap.builder()
				.put("returnCode", msg.returnCode())
				.put("reasonCode", msg.reasonCode())
				.putAll(headers(any)).build());
	}
	
	/**
	 * Copies only the PROTOCOL_DATA_HEADERS names that are present, under a single "headers" key.
	 * A null or invalid header adds nothing. A header holding none of those names still adds an
	 * empty "headers" map.
	 */
	private Map<String,Object> headers(Any any) {
		if (any.valueType() == ValueType.INVALID || any.valueType() == ValueType.NULL) {
			return Collections.emptyMap();
		}
		ImmutableMap.Builder<String, Any> builder=ImmutableMap.builder();
		HostHeaders.PROTOCOL_DATA_HEADERS.forEach(name->{
			if(any.get(name).valueType()!=ValueType.INVALID) {
				builder.put(name, any.get(name));
			}
		});
		return ImmutableMap.<String,Object>builder().put("headers", builder.build()).build();
	}
	
	
	/**
	 * When the parser gives no map this returns null and leaves the buffer unreleased, so raw()
	 * can still copy it. On success responseWithData reads the "header" and "body" members of the
	 * map.
	 */
	private Any data(HostContract contract, IMSResponseData imsResponseData) {
		Map<String,Object> data = IMSDataParser.parse(contract.outputFields(), imsResponseData.content(), Collections.emptyMap());
		if(data==null) {
			return null;
		}
		imsResponseData.release();
		return Any.wrap(data);
	}
	
	/**
	 * Copies every readable byte, which moves the reader index to the end, and then drops the
	 * retained reference.
	 */
	private byte[] raw(IMSResponseData imsResponseData) {
		byte[] data = new byte[imsResponseData.content().readableBytes()];
		imsResponseData.content().readBytes(data);
		imsResponseData.release();
		
		return data;
	}
	
}
