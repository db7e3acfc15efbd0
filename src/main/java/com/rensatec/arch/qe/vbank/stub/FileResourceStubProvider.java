/*
 * Watches yml files in the stubs folder and turns each YAML document in a file into a stub
 * registered through the listener under the backend named in its when section. For each file it
 * keeps the ids and backends of the stubs it created, so a modified file has its stubs replaced
 * and a deleted file has them removed. The injected constructor also installs jsoniter decoders
 * for the stub model types.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.AbstractFileResourceProvider;
import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.fs.watch.WatchRegister;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.actions.StubActionDecoder;
import com.rensatec.arch.qe.vbank.stub.actions.delay.DelayActionDecoder;
import com.rensatec.arch.qe.vbank.stub.actions.delay.DelayStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.find.CollectionSource;
import com.rensatec.arch.qe.vbank.stub.actions.ret.ReturnStubAction;
import com.rensatec.arch.qe.vbank.stub.actions.ret.ReturnStubActionDecoder;
import com.rensatec.arch.qe.vbank.stub.actions.update.UpdateAction;
import com.rensatec.arch.qe.vbank.stub.actions.update.UpdateActionDecoder;
import com.rensatec.arch.qe.vbank.stub.actions.variable.StubVariables;
import com.rensatec.arch.qe.vbank.stub.actions.variable.StubVariablesDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.criteria.CollectionSourceDecoder;
import com.rensatec.arch.qe.vbank.stub.criteria.Criteria;
import com.rensatec.arch.qe.vbank.stub.criteria.CriteriaDecoder;
import com.rensatec.arch.qe.vbank.stub.exception.NoBackendFoundException;
import com.rensatec.arch.qe.vbank.stub.match.ProtocolMatchKeyAdapter;
import com.rensatec.arch.qe.vbank.stub.match.RequestMatch;
import com.rensatec.arch.qe.vbank.stub.match.RequestMatchDecoder;
import com.rensatec.arch.qe.vbank.stub.paging.Pagination;
import com.rensatec.arch.qe.vbank.stub.paging.PaginationDecoder;
import com.rensatec.arch.qe.vbank.stub.yml.YamlMapper;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.JsoniterSpi;
import com.jsoniter.spi.TypeLiteral;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

public class FileResourceStubProvider extends AbstractFileResourceProvider {

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    private final YamlMapper yaml;
    private final FileResourceStubListener stubs;
    /**
     * File path to the ids of stubs created from it, each with its backend, which remove needs.
     */
    private final Map<Path, Map<UUID, String>> fileStubs = new ConcurrentHashMap<>();


    /**
     * Decoders registered here are JVM-wide jsoniter state, so they apply to every later decode of
     * these types, not just to this provider's.
     */
    @Inject
    public FileResourceStubProvider(final YamlMapper yaml, final FileResourceStubListener stubs,
            final Map<Class<? extends OperationRequest>, ProtocolMatchKeyAdapter> protocolMatchKeyAdapters,
            final BindingDecoder bindingDecoder) {
        // Watches the stubs folder for yml files.
        this(yaml, stubs, "stubs");
        JsoniterSpi.registerTypeDecoder(new TypeLiteral<RequestMatch<?>>() { }, new RequestMatchDecoder(protocolMatchKeyAdapters, bindingDecoder));
        JsoniterSpi.registerTypeDecoder(Criteria.class, new CriteriaDecoder(bindingDecoder));
        JsoniterSpi.registerTypeDecoder(Binding.class, bindingDecoder);
        JsoniterSpi.registerTypeDecoder(StubVariables.class, new StubVariablesDecoder(bindingDecoder));
        JsoniterSpi.registerTypeDecoder(Pagination.class, new PaginationDecoder(bindingDecoder));
        JsoniterSpi.registerTypeDecoder(CollectionSource.class, new CollectionSourceDecoder(bindingDecoder));
        JsoniterSpi.registerTypeDecoder(UpdateAction.class, new UpdateActionDecoder(bindingDecoder));
        JsoniterSpi.registerTypeDecoder(StubAction.class, new StubActionDecoder());
        JsoniterSpi.registerTypeDecoder(DelayStubAction.class, new DelayActionDecoder());
        JsoniterSpi.registerTypeDecoder(ReturnStubAction.class, new ReturnStubActionDecoder(bindingDecoder));
    }

    /**
     * Unlike the injected constructor, this one registers no decoders.
     */
    public FileResourceStubProvider(final YamlMapper yaml, final FileResourceStubListener stubs, final String folder) {
        super(folder, "yml");
        this.yaml = yaml;
        this.stubs = stubs;
    }

    @Override
    protected void handleNew(final String namespace, final WatchRegister.FileWatch fw, final Path relative, final ByteBuf content) {
        this.log.info("New stub file {}", fw.path().toString());
        // Callbacks are registered before the first load, so a later edit still reloads the file
        // even if this first load throws.
        fw.onModify(newContent -> updateStubs(namespace, fw.path(), newContent));
        fw.onDelete(() -> deleteStubs(namespace, fw.path()));
        // Records only stubs actually created, keyed by the watched file's path. A file replaced by
        // rename is reported as new, so its earlier stubs go as in an update.
        updateStubs(namespace, fw.path(), content);
    }

    private void deleteStubs(final String namespace, final Path path) {
        this.log.info("Delete file {}", path.toString());
        // Returning null drops the file's entry; a path with no entry changes nothing.
        this.fileStubs.computeIfPresent(path, (key, existing) -> {
            existing.forEach((id, backend) -> this.stubs.remove(namespace, backend, id));
            return null;
        });
    }

    /**
     * The new stubs are created before the old ones go, so a file that fails to load leaves its
     * earlier stubs and entry in place; for a moment both sets are registered.
     */
    private void updateStubs(final String namespace, final Path path, final ByteBuf content) {
        this.log.info("Update file {}", path.toString());
        final Map<UUID, String> newStubs = addStub(path, namespace, content);
        this.fileStubs.computeIfPresent(path, (key, existing) -> {
            existing.forEach((id, backend) -> this.stubs.remove(namespace, backend, id));
            return null;
        });
        // Replaces the entry even when no stub was created.
        this.fileStubs.put(path, newStubs);
    }

    private Map<UUID, String> addStub(final Path path, final String namespace, final ByteBuf content) {
        final Map<UUID, String> createdStubs = Maps.newHashMap();
        try {
            // Each non-null YAML document becomes one stub: it is turned into a JSON string, its
            // when.backend read, then the same JSON bytes parsed and created. A file with two
            // documents split by --- yields two stubs.
            StreamSupport.stream(this.yaml.loadAll(new ByteBufInputStream(content)).spliterator(), false)
                .filter(Objects::nonNull).map(JsonStream::serialize).forEach(value -> {
                    final Any any = JsonIterator.deserialize(value);
                    final String backend = any.get("when").get("backend").toString();
                    try {
                        final Stub<?> stub = this.stubs.parse(namespace, backend, value.getBytes(CharsetUtil.UTF_8));
                        final IdResource<Stub<?>> resource = this.stubs.create(namespace, backend, stub);
                        // Resource ids must be UUID strings; any other id throws and is handled as
                        // a failed load below.
                        createdStubs.put(UUID.fromString(resource.id()), backend);
                    } catch (final NoBackendFoundException e) {
                        this.log.warn("No backend {} for stub file {}", backend, path);
                    }
                });
        } catch (final RuntimeException e) {
            // Stubs of the file's earlier documents go too, as nothing tracks them.
            createdStubs.forEach((id, backend) -> this.stubs.remove(namespace, backend, id));
            // The failure reaches whoever triggered the load, the file watch or handleNew.
            throw e;
        } finally {
            // The buffer is released on success and failure alike, so callers must not touch
            // content after this call.
            content.release();
        }
        return createdStubs;
    }
}
