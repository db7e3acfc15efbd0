/*
 * Maps a protocol name to a client Schema. DefaultProxies keeps one resolver per backend type and
 * treats a null result as an unknown scheme.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.simplyti.service.clients.Schema;

public interface ProtocolSchemalResolver {

	Schema get(String protocol);

}
