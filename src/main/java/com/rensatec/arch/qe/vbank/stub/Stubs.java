/*
 * Contract of the stub registry: finding the stub that answers a request within a namespace,
 * backend and session, pointing a namespace at a stub folder, and starting or ending sessions.
 * Folder and session changes are asynchronous and report completion through Netty futures, and the
 * session-start variants complete with a string.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.TestMetadata;
import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

public interface Stubs extends NamespacedResource, BackendScopedResource {

    StubMatch findStub(ChannelHandlerContext ctx,String namespace,String backend,String session,ServiceRequest<?> input);

    Future<Void> changeFolder(String namespace,String folderName, EventExecutor executor);
    Future<Void> changeFolderOnCucumberMetadata(String namespace, TestMetadata metadata, EventExecutor executor);
    
    Future<String> startSession(String namespace,String subdirectory, EventExecutor executor);
    Future<String> startSessionOnCucumberMetadata(String namespace, TestMetadata metadata, EventExecutor executor);
    
    Future<Void> endSession(String namespace,String session, EventExecutor executor);
}
