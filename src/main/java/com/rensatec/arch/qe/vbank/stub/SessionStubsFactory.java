/*
 * Builds SessionStubs instances wired with the shared operations, backends and stub decoders. The
 * folder-based overload also attaches a FileResourceStubProvider, registers every backend of the
 * namespace and, when a workspace is bound, hands the session out only after the provider's handle
 * future completes.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.VbankWorkspace;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.stub.yml.YamlMapper;
import com.google.inject.Inject;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class SessionStubsFactory {

  private final Operations operations;
  private final Map<String, OperationDecoder<?>> stubOperationDecoders;
  @Inject
  private Backends backends;
  @Inject
  private YamlMapper yamlMapper;
  @Inject
  private Optional<VbankWorkspace> workspace;


  @Inject
  public SessionStubsFactory(Operations operations, Map<String, OperationDecoder<?>> stubOperationDecoders) {
    this.operations = operations;
    this.stubOperationDecoders = stubOperationDecoders;
  }

  public Optional<VbankWorkspace> getWorkspace() {
    return workspace;
  }

  public SessionStubs newSession(){
    // Session id "default", no file provider and no backends registered.
    return new SessionStubs(operations, backends, stubOperationDecoders,"default");
  }
  public Promise<SessionStubs> newSession(String namespace, String folder, String sessionId, EventExecutor executor) {
    Promise<SessionStubs> promise = executor.newPromise();
    SessionStubs session = new SessionStubs(operations, backends, stubOperationDecoders, sessionId);
    if (folder != null) {
      FileResourceStubProvider fileResourceStubProvider = new FileResourceStubProvider(yamlMapper, session, folder);
      session.setFileResourceStubProvider(fileResourceStubProvider);
      Collection<Backend> backs = backends.all(namespace);
      // Backends are registered before files are handled, because create returns null for an
      // unknown backend and file-loaded stubs would otherwise be lost.
      if(backs != null) {
        backs.forEach(b -> session.backendCreated(b.name()));
      }
      if(workspace.isPresent()) {
        // The promise succeeds with the session whenever the load future completes, whether it
        // succeeded or failed.
        fileResourceStubProvider.handle(workspace.get().watchService(), namespace, workspace.get().path(), executor).addListener(f -> promise.setSuccess(session));
      } else {
        promise.setSuccess(session);
      }
    } else {
      promise.setSuccess(session);
    }
    return promise;
  }
}
