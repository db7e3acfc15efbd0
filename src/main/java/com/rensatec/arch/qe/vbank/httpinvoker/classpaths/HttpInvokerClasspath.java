/*
 * Defines how classes and class loaders are resolved for a namespace and backend pair. The
 * interface extends both lifecycle interfaces, so implementations are told when namespaces and
 * backends are created and removed.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.classpaths;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;

import org.xeustechnologies.jcl.JarClassLoader;

public interface HttpInvokerClasspath extends NamespacedResource, BackendScopedResource {

    Class<?> getClass(String namespace, String backend, String className);

    JarClassLoader getClassloader(String namespace, String backend);
}
