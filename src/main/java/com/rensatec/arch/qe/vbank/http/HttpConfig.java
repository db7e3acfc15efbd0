/*
 * Looks up HTTP settings by namespace and backend, and takes namespace and backend lifecycle
 * events through the two interfaces it extends.
 */
package com.rensatec.arch.qe.vbank.http;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;

public interface HttpConfig extends NamespacedResource,BackendScopedResource {

	HttpProtocolConfig getConfig(String namespace, String backend);

}
