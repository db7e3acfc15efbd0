package com.rensatec.arch.qe.vbank.proxyserver.handlers;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.BackendProxy;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerUtils;
import com.simplyti.service.clients.channel.ClientChannelFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;

public abstract class ProxyServerHandler <T> extends SimpleChannelInboundHandler<T> {
	
	private final Bootstrap bootstrap;
	private final Backends backends;
	private final Proxies proxies;
	
	public ProxyServerHandler(EventLoopGroup eventLoopGroup,Backends backends,Proxies proxies) {
		// Each handler instance owns one client bootstrap with a 10 second connect timeout; its
		// handler is replaced on every read just before connecting.
		this.bootstrap = new Bootstrap()
				.group(eventLoopGroup)
				.channelFactory(new ClientChannelFactory(eventLoopGroup))
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
				.option(ChannelOption.SO_KEEPALIVE, true);
		this.backends=backends;
		this.proxies=proxies;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, T msg) throws Exception {
		String namespace=ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
		SocketAddress address=retrieveAddress(msg);
		if(address!=null) {
			// The handler removes itself first, so later client bytes are not read as another
			// proxy request.
			ctx.pipeline().remove(this);
			Optional<Backend> backend = findBackend(namespace, address);
			// Set before connect, because the bootstrap applies its handler to the new channel
			// when connect is called.
			bootstrap.handler(handler(ctx,msg));
			ChannelFuture connect;
			if(backend.isPresent()) {
				connect = bootstrap.connect(new InetSocketAddress("127.0.0.1",backend.get().port()));
			}else {
				connect = bootstrap.connect(address);
			}
			// A destination that cannot be reached closes the client connection.
			connect.addListener(f -> {
				if (!f.isSuccess()) {
					ProxyServerUtils.closeOnFlush(ctx.channel());
				}
			});
		}else {
			// A null address means the request named no usable destination, so the client channel
			// is closed at once.
			ctx.close();
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Any pipeline error closes the client after its pending writes are flushed.
		ProxyServerUtils.closeOnFlush(ctx.channel());
	}

	protected abstract SocketAddress retrieveAddress(T msg);
	protected abstract ChannelHandler handler(ChannelHandlerContext ctx,T msg);
	
	/**
	 * Returns the first backend in the namespace whose proxy endpoint matches the address on both
	 * host (as the client named it, with no reverse DNS lookup) and port. The address must be an
	 * InetSocketAddress.
	 */
	private Optional<Backend> findBackend(String namespace,SocketAddress address){
		return backends.all(namespace).stream().filter(b->{
			// Backends without a registered proxy are skipped.
			BackendProxy p = proxies.get(b.namespace(), b.name());
			return p!=null && p.endpoint().address().host().equals(((InetSocketAddress)address).getHostString()) && p.endpoint().address().port()==((InetSocketAddress)address).getPort();
		}).findFirst();	
	}
	
}
