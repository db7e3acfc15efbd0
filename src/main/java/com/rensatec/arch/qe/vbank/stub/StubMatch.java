/*
 * Pairs a selected stub with the request its operation returned; countMatches ranks candidates so
 * stubs with more input conditions come first.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
public class StubMatch {

  private final Stub<?> stub;
  private final ServiceRequest<?> request;

  public int countMatches() {
    if (stub.requestMatch().match() != null) {
      return stub.requestMatch().match().size();
    }
    return 0;
  }

}
