/*
 * Static channel helpers shared by the proxy handlers.
 */
package com.rensatec.arch.qe.vbank.proxyserver;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.util.internal.logging.InternalLogger;

public final class ProxyServerUtils {
	
	/**
	 * Writing an empty buffer flushes pending writes before the close listener runs; an inactive
	 * channel is left untouched.
	 */
	public static void closeOnFlush(Channel ch) {
		if (ch.isActive()) {
			ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	/**
	 * Removes the handler of that class from the pipeline, or only logs a warning when none is
	 * present instead of throwing.
	 */
	public static <T extends ChannelHandler> void removeIfExists(Channel ch, Class<T> handler, InternalLogger log) {
		if (ch.pipeline().get(handler) != null) {
            ch.pipeline().remove(handler);
		} else {
            log.warn("Cannot delete handler {}",handler);
		}
	}

}
