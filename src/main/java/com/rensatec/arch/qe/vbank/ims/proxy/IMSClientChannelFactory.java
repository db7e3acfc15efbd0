/*
 * Creates Netty socket channels that match the event loop transport and stamps each one with a
 * client id under the IMS_CLIENT_ID attribute. An id is the configured prefix followed by a
 * counter written in the VALID_CHARS alphabet and padded with its first character to eight
 * characters in total. When a channel closes, its listener returns the id to a pool. getClientId
 * hands out pooled ids before minting new ones, so an id is reused only after its previous channel
 * is closed.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.ims.IMSConfig;
import com.google.common.base.Strings;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.util.ArrayDeque;
import java.util.Queue;

public class IMSClientChannelFactory implements ChannelFactory<Channel>{
	
	/**
	 * Digit alphabet for the counter part. The base used in toAvailableChars is this string's
	 * length, and '0' is the padding character.
	 */
	private static final String VALID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvxyz";
	
	public static final AttributeKey<String> IMS_CLIENT_ID = AttributeKey.valueOf("ims.clientid");
	
	private final EventLoopGroup eventLoopGroup;
	private final String clientPrefix;
	/**
	 * Number of counter characters left after the prefix. For example, prefix "AB" leaves 6.
	 */
	private final int clientIdDynamicLength;
	/**
	 * Ids freed by closed channels, waiting to be reused in FIFO order.
	 */
	private final Queue<String> clientIdPool;
	
	/**
	 * Next fresh id. It advances only when the pool is empty.
	 */
	private long currentId=0;

	public IMSClientChannelFactory(IMSConfig imsConfig,EventLoopGroup eventLoopGroup) {
		
		this.eventLoopGroup=eventLoopGroup;
		this.clientPrefix=imsConfig.clientIdPrefix();
		this.clientIdDynamicLength=8-this.clientPrefix.length();
		this.clientIdPool=new ArrayDeque<>();
		
	}
	
	@Override
	public Channel newChannel() {
		Channel channel=newChannel0();

		// Client ids are reused once the channel that held them is closed
		String clientId=getClientId();
		channel.attr(IMS_CLIENT_ID).set(clientId);
		// The listener fires once the channel closes, whether or not it ever connected, so every
		// id handed out here eventually returns to the pool.
		channel.closeFuture().addListener(closeFuture->releaseClientId(clientId));
		
		return channel;
	}
	
	private Channel newChannel0() {
		// Netty registers a channel only on an event loop of its own transport, so the channel
		// class follows the group type. NIO is the fallback for any other group.
		if(eventLoopGroup instanceof EpollEventLoopGroup) {
			return new EpollSocketChannel();
		}else if(eventLoopGroup instanceof KQueueEventLoopGroup) {
			return new KQueueSocketChannel();
		}else {
			return new NioSocketChannel();
		}
	}
	
	/**
	 * Synchronized together with getClientId, because channels are created by callers while close
	 * listeners run on event loop threads, and both touch the pool and counter.
	 */
	private synchronized void releaseClientId(String clientId) {
		clientIdPool.offer(clientId);
	}

	private synchronized String getClientId() {
		String clientId=clientIdPool.poll();
		if(clientId==null) {
			return toAvailableChars(currentId++);
		}else {
			return clientId;
		}
	}
	
	private String toAvailableChars(long id) {
		int len=VALID_CHARS.length();
		StringBuilder ret=new StringBuilder();
		
		long retId=id;
		// Digits are appended least significant first, then reversed. Id 0 appends nothing and
		// becomes all padding, e.g. "AB000000". Id 10 with prefix "AB" gives "AB00000A".
		while(retId>0) {
			ret.append(VALID_CHARS.charAt((int)(retId%len)));
			retId/=len;
		}
		
		// padStart only pads and never truncates. A counter needing more digits than
		// clientIdDynamicLength, for example 61^6 with a two-character prefix, yields an id longer
		// than eight characters.
		return clientPrefix+Strings.padStart(ret.reverse().toString(), clientIdDynamicLength,VALID_CHARS.charAt(0));
	}
	
}
