/*
 * Loads JSON files from the data subfolder into the DataProvider, one collection per file named
 * after the file without its extension, tied to the file's namespace and to an event loop taken
 * from the group.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.AbstractFileResourceProvider;
import com.rensatec.arch.qe.vbank.fs.watch.WatchRegister;
import com.rensatec.arch.qe.vbank.stub.data.DataProvider;
import com.jsoniter.JsonIterator;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;

import java.nio.file.Path;

import javax.inject.Inject;

public class FileResourceDataProvider extends AbstractFileResourceProvider {

    private static final String DATA_SUB_FOLDER = "data";
    private static final String[] DATA_EXTENSIONS = new String[] {"json"};

    private final EventLoopGroup eventLoopGroup;
    private final DataProvider dataProvider;

    @Inject
    public FileResourceDataProvider(final EventLoopGroup eventLoopGroup, final DataProvider dataProvider) {
        super(DATA_SUB_FOLDER, DATA_EXTENSIONS);
        this.eventLoopGroup = eventLoopGroup;
        this.dataProvider = dataProvider;
    }

    @Override
    protected void handleNew(final String namespace, final WatchRegister.FileWatch fw, final Path relative, final ByteBuf content) {
        // Every .json match is removed, so accounts.json becomes accounts and a.json.json becomes
        // a.
        final String collection = fw.path().getFileName().getFileName().toString().replaceAll("\\.json", "");
        // The bytes are copied out and the buffer released here, so callers must not use content
        // afterwards.
        final byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        content.release();
        this.dataProvider.add(namespace, this.eventLoopGroup.next(), collection, JsonIterator.deserialize(data));
    }

}
