/*
 * Keeps one JarClassLoader per namespace and backend so that service contract classes can be
 * resolved for each backend on its own. The namespace and backend lifecycle callbacks fill and
 * empty a two-level map, and getClass and getClassloader read from it. namespaceCreated must run
 * before backendCreated or any lookup for that namespace, because those calls look up the
 * namespace map directly. A backend's loader reads from the workspace directory
 * contracts/<backend> when that directory exists.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.classpaths;

import com.rensatec.arch.qe.vbank.VbankWorkspace;
import com.google.common.collect.Maps;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.xeustechnologies.jcl.JarClassLoader;

public class DefaultHttpInvokerClasspath implements HttpInvokerClasspath {

    /**
     * When no workspace is present, backendCreated adds no loader, so lookups for that backend
     * find nothing.
     */
    private final Optional<VbankWorkspace> workspace;

    /**
     * Maps namespace to backend to class loader. Both levels are concurrent maps, so callbacks and
     * channel lookups can run on different threads.
     */
    private final Map<String, Map<String, JarClassLoader>> values = Maps.newConcurrentMap();

    @Inject
    public DefaultHttpInvokerClasspath(Optional<VbankWorkspace> workspace) {
        this.workspace = workspace;
    }

    @SneakyThrows
    @Override
    public Class<?> getClass(String namespace, String backend, String className) {
        // If the backend has no loader, a ClassNotFoundException is thrown. It passes through
        // unchecked because of @SneakyThrows.
        final JarClassLoader classLoader = values.get(namespace).get(backend);
        if (classLoader == null) {
            throw new ClassNotFoundException(className);
        }
        return classLoader.loadClass(className);
    }

    @Override
    public JarClassLoader getClassloader(String namespace, String backend) {
        // Returns null when the backend has no loader.
        return values.get(namespace).get(backend);
    }

    @Override
    public void namespaceCreated(String name) {
        // Any existing map for this name is replaced, which drops its loaders.
        values.put(name, Maps.newConcurrentMap());
    }

    @Override
    public Future<Void> namespaceRemoved(String name, EventExecutor executor) {
        // The classes of each backend are unloaded first. Returning null from computeIfPresent
        // then removes the whole namespace entry.
        values.computeIfPresent(name, (namespace, classLoaders) -> {
            classLoaders.keySet().forEach(backend -> backendRemoved(name, backend));
            return null;
        });
        // Completes immediately, since all work is done synchronously above.
        return executor.newSucceededFuture(null);
    }

    @Override
    public void backendCreated(String namespace, String backend) {
        if (workspace.isPresent()) {
            // For example, with a workspace at /ws and backend b1, this resolves to
            // /ws/contracts/b1.
            final Path directory = workspace.get().path().resolve(Paths.get("contracts", backend));
            if (directory.toFile().exists()) {
                values.get(namespace).put(backend, new JarClassLoader(
                        Collections.singletonList(directory.toString())));
            } else {
                // The backend still gets a loader, just one with no added sources, so
                // getClassloader returns non-null for it.
                values.get(namespace).put(backend, new JarClassLoader());
            }

        }
    }

    @Override
    public void backendRemoved(String namespace, String backend) {
        values.computeIfPresent(namespace, (namespaceName, classLoaders) -> {
            classLoaders.computeIfPresent(backend, (backendName, jarClassLoader) -> {
                // The keys are copied into a list first, so unloading does not change the map
                // while it is being iterated.
                final List<String> loadedClasses = jarClassLoader.getLoadedClasses().keySet().stream().collect(Collectors.toList());
                loadedClasses.forEach(jarClassLoader::unloadClass);
                // Returning null removes the backend's entry.
                return null;
            });
            // The namespace map itself is kept, even if it is now empty.
            return classLoaders;
        });
    }

    @SneakyThrows
    private URL toUrl(Path path) {
        return path.toUri().toURL();
    }

}
