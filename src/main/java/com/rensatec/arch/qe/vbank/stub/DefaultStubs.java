/*
 * Holds stub sets per namespace and per session, resolving a namespace name and session id to the
 * SessionStubs that answers a request. A shared set built at init answers the default session of
 * any namespace with none stored, and takes every create, parse, remove and backend call whatever
 * namespace they name. Folder changes and new sessions are built asynchronously by the factory and
 * stored from its future's listener, after which an event carries the resolved folder. A namespace
 * must be announced through namespaceCreated before sessions or folder changes are kept for it.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.DirectorySeparationNormalizer;
import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.TestMetadata;
import com.rensatec.arch.qe.vbank.VbankWorkspace;
import com.rensatec.arch.qe.vbank.api.events.EventNotifier;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.sessionpath.SessionPathController;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jsoniter.any.Any;
import com.simplyti.service.exception.NotFoundException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

public class DefaultStubs implements FileResourceStubListener, Stubs {

    /**
     * Session id for a namespace's default stubs; a null id resolves the same way.
     */
    public static final String DEFAULT_SESSION = "default";

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    /**
     * Record flag passed to SessionPathController when deriving a folder from test metadata.
     */
    private static final boolean ON_RECORD = false;

    private final EventNotifier eventNotifier;

    /**
     * Namespace name to session id to stubs; both levels are concurrent maps, as entries are
     * written from future listeners as well as from direct calls.
     */
    private final Map<String, Map<String, SessionStubs>> sessions = Maps.newConcurrentMap();

    /**
     * Built by init; the fallback for the default session of every namespace that has no default
     * set stored.
     */
    private SessionStubs defaultSessionStubs;

    @Inject private SessionIdentifierService sessionIdentifierService;
    @Inject private SessionStubsFactory sessionStubsFactory;

    @Inject
    public DefaultStubs(final EventNotifier eventNotifier) {
        this.eventNotifier = eventNotifier;
    }

    /**
     * Runs after field injection, which JSR-330 performs before injected methods, so
     * sessionStubsFactory is set; until it runs the shared set is null.
     */
    @Inject
    public void init() {
        this.defaultSessionStubs = this.sessionStubsFactory.newSession();
    }

    /**
     * Unknown namespace gives null; a null or default id gives the namespace's own default set if
     * one was stored, else the shared set; any other id gives its entry or null. For example,
     * right after namespaceCreated("a"), getSession("a", null) returns the shared set.
     */
    private SessionStubs getSession(final String namespaceName, final String sessionId) {
        final Map<String, SessionStubs> namespace = this.sessions.get(namespaceName);
        if (namespace == null) {
            return null;
        }
        if (sessionId == null || DEFAULT_SESSION.equals(sessionId)) {
            return namespace.containsKey(DEFAULT_SESSION)
                    ? namespace.get(DEFAULT_SESSION) : this.defaultSessionStubs;
        }
        return namespace.get(sessionId);
    }

    private interface SessionLambda<T> {
        T run(SessionStubs session);
    }
    /**
     * Null from here means no session resolved, so findStub, for one, returns null for an unknown
     * namespace or session.
     */
    private <T> T doForSession(final String namespace, final String sessionId, final SessionLambda<T> lambda) {
        final SessionStubs session = this.getSession(namespace, sessionId);
        if (session != null) {
            return lambda.run(session);
        }
        return null;
    }

    @Override
    public StubMatch findStub(final ChannelHandlerContext ctx, final String namespaceName, final String backendName,
            final String sessionName, final ServiceRequest<?> request) {
        return this.doForSession(namespaceName, sessionName, s -> s.findStub(ctx, namespaceName, backendName, request));
    }

    @Override
    public Future<Void> changeFolder(final String namespace, final String subdirectory, final EventExecutor executor) {
        return this.changeFolder(namespace, subdirectory, executor, Any.wrapNull());
    }

    @Override
    public Future<Void> changeFolderOnCucumberMetadata(final String namespace, final TestMetadata metadata,
            final EventExecutor executor) {
        return this.changeFolder(namespace, this.getNewSessionPath(metadata), executor, Any.wrap(metadata));
    }

    /**
     * On success the namespace's previous default set is disposed and replaced by the new one,
     * then CHANGE_STUB_FOLDER is sent with the folder resolved against the workspace, only when a
     * workspace and a subdirectory exist. On failure the cause goes to the returned promise and
     * the old set stays.
     */
    private Future<Void> changeFolder(final String namespace, final String subdirectory, final EventExecutor executor, final Any metadata) {
        final Promise<Void> result = executor.newPromise();
        this.log.info("Changing stub folder to {} for namespace {}", subdirectory, namespace);
        this.sessionStubsFactory.newSession(namespace, subdirectory, DEFAULT_SESSION, executor).addListener(s -> {
            if (s.isSuccess()) {
                this.doForSession(namespace, DEFAULT_SESSION, session -> {
                    // The shared set is kept alive because other namespaces still resolve to it.
                    if (session != defaultSessionStubs) {
                        session.dispose();
                    }
                    return null;
                });
                // A namespace removed or never created gets nothing stored, so it stays
                // unresolved.
                if (sessions.get(namespace) != null) {
                    sessions.get(namespace).put(DEFAULT_SESSION, (SessionStubs) s.getNow());
                }
                this.sessionStubsFactory.getWorkspace()
                        .flatMap(ws -> Optional.ofNullable(subdirectory)
                            .map(DirectorySeparationNormalizer::normalizeDirectoryPath)
                            .map(dir -> ws.path().resolve(subdirectory)))
                        .ifPresent(absolute -> this.eventNotifier.notify(namespace, "default",
                                "CHANGE_STUB_FOLDER",
                                Any.wrap(ImmutableMap.of("dest", absolute.toString(), "metadata", metadata))));
                result.setSuccess(null);
            } else {
                result.setFailure(s.cause());
            }
        });
        return result;
    }

    @Override
    public IdResource<Stub<?>> create(final String namespaceName, final String backendName, final Stub<?> stub) {
        // Stub creation, parsing and removal always act on the shared set; the namespace name is
        // only passed through to it.
        return this.defaultSessionStubs.create(namespaceName, backendName, stub);
    }

    @Override
    public Stub<?> parse(final String namespaceName, final String backendName, final byte[] value) {
        return this.defaultSessionStubs.parse(namespaceName, backendName, value);
    }

    @Override
    public Stub<?> remove(final String namespaceName, final String backendName, final UUID identifier) {
        return this.defaultSessionStubs.remove(namespaceName, backendName, identifier);
    }

    @Override
    public void namespaceCreated(final String name) {
        // A repeated call with the same name starts again from an empty session map.
        this.sessions.put(name, Maps.newConcurrentMap());
    }

    @Override
    public Future<Void> namespaceRemoved(final String name, final EventExecutor eventLoop) {
        // Disposes every session stored for the namespace, its own default set included; the
        // returned future is already succeeded.
        if (this.sessions.get(name) != null) {
            this.sessions.get(name).forEach((key, value) -> value.dispose());
            this.sessions.remove(name);
        }
        return eventLoop.newSucceededFuture(null);
    }

    @Override
    public void backendCreated(final String namespaceName, final String name) {
        // Backend changes reach only the shared set, whatever the namespace.
        this.defaultSessionStubs.backendCreated(name);
    }

    @Override
    public void backendRemoved(final String namespaceName, final String name) {
        this.defaultSessionStubs.backendRemoved(name);
    }

    @Override
    public Future<String> startSession(final String namespace, final String subdirectory, final EventExecutor executor) {
        return this.startSession(namespace, subdirectory, executor, Any.wrapNull());
    }

    @Override
    public Future<String> startSessionOnCucumberMetadata(final String namespace, final TestMetadata metadata,
            final EventExecutor executor) {
        final String subdirectory = this.getNewSessionPath(metadata);
        return this.startSession(namespace, subdirectory, executor, Any.wrap(metadata));
    }

    /**
     * The id is a random UUID, returned through the future once the factory's session is built and
     * stored, with CHANGE_REC_FOLDER sent when a workspace and subdirectory exist.
     */
    private Future<String> startSession(final String namespace, final String subdirectory, final EventExecutor executor, final Any metadata) {
        final String session = UUID.randomUUID().toString();
        // An unknown namespace has no session map to store the session in.
        if (!this.sessions.containsKey(namespace)) {
            return executor.newFailedFuture(new NotFoundException());
        }
        final Promise<String> result = executor.newPromise();
        this.sessionStubsFactory.newSession(namespace, subdirectory, session, executor).addListener(s -> {
            if (s.isSuccess()) {
                // Registers the new id under itself with the identifier service; endSession
                // removes it again.
                this.sessionIdentifierService.addSessionIdentifier(session, session);
                this.sessions.get(namespace).put(session, (SessionStubs) s.getNow());
                this.sessionStubsFactory.getWorkspace()
                    .flatMap(ws -> Optional.ofNullable(subdirectory)
                        .map(DirectorySeparationNormalizer::normalizeDirectoryPath)
                        .map(dir -> ws.path().resolve(dir)))
                    .ifPresent(absolute -> this.eventNotifier.notify(namespace, session, "CHANGE_REC_FOLDER",
                            Any.wrap(ImmutableMap.of("dest", absolute.toString(), "metadata", metadata))));
                this.log.info("Stub session started with identifier: {}", session);
                result.setSuccess(session);
            } else {
                result.setFailure(s.cause());
            }
        });
        return result;
    }

    @Override
    public Future<Void> endSession(final String namespaceName, final String session, final EventExecutor executor) {
        // Resolves the id as getSession does; an unknown namespace or session changes nothing, and
        // the returned future is succeeded either way.
        this.doForSession(namespaceName, session, s -> {
            this.sessions.get(namespaceName).remove(session);
            this.sessionIdentifierService.removeSessionIdentifiers(session);
            this.log.info("Stub session removed with identifier: {}", session);
            s.dispose();
            return null;
        });
        return executor.newSucceededFuture(null);
    }

    /**
     * The workspace path is null when the factory has no workspace, and is passed on as such.
     */
    private String getNewSessionPath(final TestMetadata metadata) {
        final Optional<VbankWorkspace> workspace = this.sessionStubsFactory.getWorkspace();
        final Path workspacePath = workspace.map(VbankWorkspace::path).orElse(null);
        return SessionPathController.getNewSessionPath(metadata, workspacePath, ON_RECORD);
    }
}
