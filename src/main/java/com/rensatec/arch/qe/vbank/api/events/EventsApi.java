/*
 * Streams request lifecycle events to clients as server-sent events, grouped by namespace. Clients
 * subscribe with GET /api/{namespace}/events, and their streams are kept in a map from namespace
 * to a set of streams. Additions to and removals from that map run on one chosen event loop. The
 * start, span, request, response and stop hook callbacks and both notify methods all pass through
 * send. send builds a JSON envelope with the session and, when present, the remote address,
 * request id and data, then writes it to each stream in that namespace. Event data is built by
 * suppliers, so nothing is encoded when a namespace has no listeners.
 */
package com.rensatec.arch.qe.vbank.api.events;

import com.rensatec.arch.qe.vbank.hook.ServiceRequestHook;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.server.http.api.context.ApiContext;
import com.simplyti.service.sse.SSEStream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.inject.Inject;

public class EventsApi implements ApiProvider, ServiceRequestHook, EventNotifier {
	
	/**
	 * Keys used in the payload of RESPONSE events.
	 */
	private static final String PROTOCOL_DATA_KEY = "protocolData";
	private static final String BODY_KEY = "body";
	private static final String SOURCE = "source";

	/**
	 * The constant names are sent as the SSE event type of each lifecycle event.
	 */
	private enum EventType {
		START_REQUEST, REQUEST_SPAN, REQUEST, RESPONSE_SPAN, RESPONSE, END_REQUEST
	}
	
	private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());
	
	/**
	 * A namespace key exists only while it has at least one stream, because detachStream removes
	 * the key when its set becomes empty.
	 */
	private final Map<String,Set<SSEStream>> streams;
	
	/**
	 * Every attach and detach is run on this loop, so the check-then-put in attachStream and the
	 * remove-if-empty in detachStream are serialized.
	 */
	private final EventLoop executor;

	@Inject
	public EventsApi(EventLoopGroup eventLoopgroup) {
		this.streams = Maps.newConcurrentMap();
		// next() picks one loop from the group once, and that loop is reused for the life of this
		// object.
		this.executor = eventLoopgroup.next();
	}
	
	@Override
	public void build(ApiBuilder builder) {
		builder.when().get("/api/{namespace}/events").then(ctx -> ctx.serverSentEvent(sse -> {
			SSEStream stream = new SSEStream(ctx.channel());
			String namespace = ctx.pathParam("namespace");
			// Registration runs directly when the handler is already on the shared loop; otherwise
			// it is submitted to that loop.
			if(executor.inEventLoop()) {
				attachStream(ctx,namespace,stream);
			}else {
				executor.submit(()->attachStream(ctx,namespace,stream));
			}
		}));
	}

	private void attachStream(ApiContext ctx, String namespace, SSEStream stream) {
		Set<SSEStream> list;
		// The first subscriber to a namespace creates its set.
		if(streams.containsKey(namespace)) {
			list = streams.get(namespace);
		}else {
			list = ConcurrentHashMap.newKeySet();
			streams.put(namespace, list);
		}
		list.add(stream);
		// When the client's channel closes, the stream is removed on the same loop, which keeps
		// all map changes on one thread.
		ctx.channel().closeFuture().addListener(f->{
			if(executor.inEventLoop()) {
				detachStream(namespace,stream);
			}else {
				executor.submit(()-> {detachStream(namespace,stream);});
			}			
		});
	}
	
	private void detachStream(String namespace, SSEStream stream) {
		Set<SSEStream> list = streams.get(namespace);
		list.remove(stream);
		// Removing the empty set makes send skip the namespace entirely.
		if(list.isEmpty()) {
			streams.remove(namespace);
		}
	}

	@Override
	public void startRequest(String namespace, String backend, String session, Channel channel, RequestId id, OperationRequest operationRequest) {
		send(namespace, session, channel, id, EventType.START_REQUEST.name(), ()-> {
			// The operation request is serialized to JSON and read back to get its fields as a
			// map, and a type entry is put first. The serialized fields must not include a key
			// named type, because ImmutableMap's build rejects duplicate keys.
			Map<String, Any> operation = JsonIterator.deserialize(JsonStream.serialize(operationRequest)).asMap();
			return Any.wrap(ImmutableMap.builder()
					.put("type", Any.wrap(operationRequest.type()))
					.putAll(operation)
					.build());
		});
		log.debug("[{}] [{}] - Start request {}", namespace, channel.id().asLongText(), operationRequest);
	}

	@Override
	public void spanRequest(String namespace, String backend, String session, Channel channel, RequestId id, ByteBuf raw) {
		send(namespace, session, channel, id, EventType.REQUEST_SPAN.name(), ()-> {
			// getBytes leaves the buffer's reader index where it is. The supplier only runs when
			// the namespace has listeners.
			byte[] data = new byte[raw.readableBytes()];
			raw.getBytes(raw.readerIndex(), data);
			return Any.wrap(Base64.getEncoder().encodeToString(data));
		});
		log.debug("[{}] [{}] - Received span request\n{}", namespace, channel, raw.toString(CharsetUtil.UTF_8));
	}

	@Override
	public void request(String namespace, String backend, String session, Channel channel, RequestId id, OperationRequest msg, Any data) {
		send(namespace, session, channel, id,EventType.REQUEST.name(), ()-> data);
		log.debug("[{}] [{}] - Received request {}", namespace, channel.id().asLongText(), msg);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void response(String namespace, String backend, String session, Channel channel, RequestId id, OperationRequest msg, ServiceResponse response, Any protocolData) {
		// There are three payload shapes. A DataServiceResponse puts its JSON output under body, a
		// RawServiceResponse puts its bytes under body, and any other response carries only
		// protocolData and source.
		if(response instanceof DataServiceResponse) {
			send(namespace, session, channel, id, EventType.RESPONSE.name(), ()-> {
				Any body = ((DataServiceResponse)response).output();
				Map<String, Any> data = ImmutableMap.<String,Any>builder()
					.put(PROTOCOL_DATA_KEY, protocolData)
					.put(BODY_KEY, body)
					.put(SOURCE,Any.wrap(response.source()))
					.build();
				return Any.wrap(data);
			});
		}else if(response instanceof RawServiceResponse) {
			send(namespace, session, channel, id, EventType.RESPONSE.name(), ()-> {
				byte[] raw = ((RawServiceResponse)response).raw();
				Any body;
				// Bytes that decode as UTF-8 are sent as a string. Other bytes are wrapped as a
				// $base64 object so the JSON stays text; for example, bytes 0xFF 0x00 become
				// {"$base64":"/wA="}.
				if(isValidUTF8(raw)) {
					body = Any.wrap(new String(raw,CharsetUtil.UTF_8));
				}else {
					body = Any.wrap(Collections.singletonMap("$base64", Base64.getEncoder().encodeToString(raw)));
				}
				Map<String, Any> data = ImmutableMap.<String,Any>builder()
					.put(PROTOCOL_DATA_KEY, protocolData)
					.put(BODY_KEY, body)
					.put(SOURCE,Any.wrap(response.source()))
					.build();
				return Any.wrap(data);				
			});			
		}else {
			send(namespace, session, channel, id, EventType.RESPONSE.name(), ()-> {
				Map<String, Any> data = ImmutableMap.<String,Any>builder()
					.put(PROTOCOL_DATA_KEY, protocolData)
					.put(SOURCE,Any.wrap(response.source()))
					.build();
				return Any.wrap(data);
			});
		}

		log.debug("[{}] [{}] - Writed response {}", namespace, channel.id().asLongText(), msg);
	}

	@Override
	public void spanResponse(String namespace, String backend, String session, Channel channel, RequestId id, ByteBuf raw) {
		// Encoded the same way as spanRequest, and the reader index is left unchanged.
		send(namespace, session, channel, id, EventType.RESPONSE_SPAN.name(), ()-> {
			byte[] data = new byte[raw.readableBytes()];
			raw.getBytes(raw.readerIndex(), data);
			return Any.wrap(Base64.getEncoder().encodeToString(data));
		});
		log.debug("[{}] [{}] - Writed span response\n{}", namespace, channel.id().asLongText(), raw.toString(CharsetUtil.UTF_8));
	}

	@Override
	public void stopRequest(String namespace, String backend, String session, Channel channel, RequestId id, long duration, OperationRequest operationRequest, String source) {
		send(namespace, session, channel, id, EventType.END_REQUEST.name(), ()-> {
			// The payload is the duration as a bare number.
			return Any.wrap(duration);
		});
		log.debug("[{}] [{}] - Stop request", namespace, channel.id().asLongText());
	}
	
	/**
	 * Recorded responses produce no event.
	 */
	@Override
	public void recResponse(String namespace, String backend, String sessionName, Channel channel, RequestId id, OperationRequest msg, ServiceResponse response, Any protocolData) {
		//noop
	}
	
	/**
	 * A new decoder is created on each call because CharsetDecoder keeps state. Its default action
	 * on malformed or unmappable input is REPORT, so decode throws instead of substituting
	 * characters. An empty array returns true.
	 */
	public static boolean isValidUTF8(byte[] bytes) {
		try {
			CharsetUtil.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
	        return true;
	    } catch (CharacterCodingException e) {
	        return false;
	    }
	}
	
	private void send(String namespace, String session, Channel channel, RequestId id, String eventType, Supplier<Any> data) {
		// With no listeners the supplier never runs, so neither the payload nor the envelope is
		// built.
		Set<SSEStream> listeners = streams.get(namespace);
		if(listeners!=null) {
			ImmutableMap.Builder<String, Any> eventBuilder = ImmutableMap.<String,Any>builder()
					.put("session", Any.wrap(session));
			// The short notify form passes a null channel and id, so remote and id are left out of
			// its envelope.
			if(channel != null) {
				eventBuilder.put("remote", Any.wrap(channel.remoteAddress().toString()));
			}
			if(id != null) {
				eventBuilder.put("id", Any.wrap(id.asLongText()));
			}
			if(data != null) {
				eventBuilder.put("data", data.get());
			}
			Map<String, Any> event = eventBuilder.build();
			// Each listener in the namespace receives the same event type and JSON text.
			listeners.forEach(listener->{
				listener.send(eventType, JsonStream.serialize(event));					
			});
		}
	}

	@Override
	public void notify(String namespace, String session, String backend, Channel channel, RequestId id, String event, Any data) {
		// The caller's event name is used directly as the SSE event type, and it is not checked
		// against EventType.
		send(namespace, session, channel, id, event, ()-> data);
	}

	@Override
	public void notify(String namespace, String session, String event, Any data) {
		send(namespace, session, null, null, event, ()-> data);		
	}

	
}
