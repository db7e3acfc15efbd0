/*
 * Reads a whole file through an AsynchronousFileChannel, appending each chunk to a ByteBuf and
 * completing a Promise with it. The attachment is the position of the read that just finished, and
 * while chunks come back full the next read starts where this one ended. A short read or end of
 * file completes the promise and closes the channel.
 */
package com.rensatec.arch.qe.vbank.fs.watch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.concurrent.Promise;
import io.vavr.control.Try;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;

public class PromiseContentHandler implements CompletionHandler<Integer, Integer> {
    
    private final ByteBuf content;
    private final Promise<ByteBuf> promise;
    private final ByteBuffer buffer;
    private final AsynchronousFileChannel channel;

    public PromiseContentHandler(AsynchronousFileChannel channel, Promise<ByteBuf> promise, ByteBuffer buffer) {
        super();
        this.channel = channel;
        this.promise = promise;
        this.buffer = buffer;
        this.content = ByteBufAllocator.DEFAULT.buffer();
    }

    @Override
    public void completed(Integer result, Integer position) {
        if (result != -1) {
            buffer.flip();
            content.writeBytes(buffer);
            buffer.clear();			
        }
        // A full chunk means there may be more data left to read
        if (result != -1 && result >= 1024) {
            channel.read(buffer, position + result, position + result, this);
        } else {
            promise.setSuccess(content);
            Try.run(channel::close);
        }
    }

    @Override
    public void failed(Throwable cause, Integer attachment) {
        // The partial content is released here because the promise will never hand it out.
        content.release();
        promise.setFailure(cause);
    }
}
