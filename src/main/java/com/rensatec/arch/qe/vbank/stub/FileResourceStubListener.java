/*
 * Callbacks that file-based stub loading uses to parse raw stub bytes, register a stub under a
 * backend and remove one by id.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.IdResource;

import java.util.UUID;

public interface FileResourceStubListener {

    Stub<?> parse(String namespaceName, String backend, byte[] value);

    Stub<?> remove(String namespaceName, String backend, UUID id);

    IdResource<Stub<?>> create(String namespaceName, String backend, Stub<?> stub);

}
