/*
 * Builds a host operation for MQ stubs from the transaction field of its JSON definition.
 */
package com.rensatec.arch.qe.vbank.mq.stub;

import com.rensatec.arch.qe.vbank.common.host.contract.HostOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

public class MQOperationStubDecoder implements OperationDecoder<HostOperation> {

  @Override
  public HostOperation decode(Any any) {
    String transaction = any.get("transaction").toString();
    return new HostOperation(transaction);
  }

}
