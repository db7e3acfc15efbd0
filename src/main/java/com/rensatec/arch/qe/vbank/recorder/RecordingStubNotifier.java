/*
 * Streams each written stub to subscribed clients, each over a chunked HTTP response that stays
 * open. register adds the context and sends a 200 head with chunked encoding. Each notify then
 * sends one chunk holding a "!!file:" line with the workspace-relative path followed by the YAML
 * text. executePreStop ends every stream with the empty last chunk and forgets all clients, and a
 * client whose send fails is removed.
 */
package com.rensatec.arch.qe.vbank.recorder;

import com.rensatec.arch.qe.vbank.VbankWorkspace;
import com.google.common.collect.Lists;
import com.simplyti.server.http.api.context.AnyApiContext;
import com.simplyti.service.hook.ServerPreStopHook;
import com.simplyti.util.concurrent.DefaultFuture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordingStubNotifier implements ServerPreStopHook {

	private static final Logger log = LogManager.getLogger(RecordingStubNotifier.class);

	// Thread-safe: changed on the API's loops while notify and pre-stop iterate it on others.
	private final Collection<AnyApiContext> targets = Lists.newCopyOnWriteArrayList();

	private final EventLoopGroup eventLoopGroup;
	private final Optional<VbankWorkspace> workspace;

	@Inject
	public RecordingStubNotifier(EventLoopGroup eventLoopGroup, Optional<VbankWorkspace> workspace) {
		this.eventLoopGroup = eventLoopGroup;
		this.workspace = workspace;
	}

	public void notify(String file, String content) {
		// Nothing is allocated when there are no subscribers.
		if(targets.isEmpty()) {
			log.warn("No targets to notify");
			return;
		}
		ByteBuf buffer = format(file, content);
		EventLoop loop = eventLoopGroup.next();
		// ImmediateEventExecutor lets add and finish run on the calling thread, which need not be
		// an event loop.
		PromiseCombiner combiner = new PromiseCombiner(ImmediateEventExecutor.INSTANCE);
		Promise<Void> combined = loop.newPromise();
		// Each target gets its own copy, so one send consuming its buffer cannot affect the
		// others; the original is released once all sends finish, whether they succeed or fail.
		targets.stream().map(ctx -> notify0(ctx, buffer.copy(), loop)).forEach(combiner::add);
		combiner.finish(combined);
		// TODO: when is needed notify the exception?
		combined.addListener(f -> buffer.release());
	}

	private ByteBuf format(String file, String content) {
		ByteBuf buffer = ByteBufAllocator.DEFAULT.buffer();
		// Closing the writer at the end of the try flushes the text into the buffer before it is
		// returned.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new ByteBufOutputStream(buffer),StandardCharsets.UTF_8))) {
			// Example: workspace /ws and file /ws/record/abc.yml give the line "!!file:
			// record/abc.yml". Without a workspace the path is written as given. relativize needs
			// the file path to be absolute like the workspace path.
			Path filePath = Paths.get(file);
			Path pathRelativeToWorkspace = this.workspace
					.map(VbankWorkspace::path)
					.map(Path::toAbsolutePath)
					.map(p -> p.relativize(filePath))
					.orElse(filePath);
			out.println(String.format("!!file: %s", pathRelativeToWorkspace));
			out.print(content);
		}
		return buffer;
	}

	private com.simplyti.util.concurrent.Future<Void> notify0(AnyApiContext ctx, ByteBuf content, EventLoop loop) {
		return new DefaultFuture<>(ctx.send(new DefaultHttpContent(content)),loop)
				.onError(err -> {
					log.warn("Error writing record to client",err);
					unregister(ctx);
				});
	}

	public void register(AnyApiContext ctx) {
		this.targets.add(ctx);
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		// Chunked encoding leaves the response open with no length, so each notify can append
		// another chunk until pre-stop.
		response.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
		new DefaultFuture<>(ctx.send(response),eventLoopGroup.next())
			.onError(err -> {
				log.warn("Error writing record to client", err);
				this.unregister(ctx);
			});
	}

	public void unregister(AnyApiContext ctx) {
		this.targets.remove(ctx);
	}

	@Override
	public com.simplyti.util.concurrent.Future<Void> executePreStop(EventLoop loop) {
		Promise<Void> combined = loop.newPromise();
		PromiseCombiner combiner = new PromiseCombiner(ImmediateEventExecutor.INSTANCE);
		// The empty last chunk ends each chunked response. Targets are cleared right after the
		// sends are issued, and the returned future completes when all sends have finished.
		this.targets.stream().map(ctx->ctx.send(LastHttpContent.EMPTY_LAST_CONTENT)).forEach(combiner::add);
		combiner.finish(combined);
		this.targets.clear();
		return new DefaultFuture<>(combined,loop);
	}

}
