/*
 * Publishes a named event with JSON data to a namespace, either with or without the backend,
 * channel and request id it belongs to.
 */
package com.rensatec.arch.qe.vbank.api.events;

import com.rensatec.arch.qe.vbank.request.RequestId;
import com.jsoniter.any.Any;

import io.netty.channel.Channel;

public interface EventNotifier {
	
	void notify(String namespace, String session, String backend, Channel channel, RequestId id, String event, Any data);
	
	void notify(String namespace, String session, String event, Any data);

}
