/*
 * A stub definition decoded from JSON: "when" gives the request match, "then" the actions, and
 * "request" an optional sample request used for exact comparison. used counts how often
 * SessionStubs selected it and breaks ties between exact matches.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.match.RequestMatch;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class Stub<T extends OperationRequest> {

  private final RequestMatch<T> requestMatch;
  private final List<StubAction> actions;
  private final Any request;
  /**
   * Incremented each time findStub returns this stub.
   */
  private int used = 0;

  @JsonCreator
  public Stub(@JsonProperty("when") RequestMatch<T> requestMatch, @JsonProperty("then") List<StubAction> actions, @JsonProperty("request") Any request) {
    this.requestMatch = requestMatch;
    this.actions = actions;
    this.request = request;
  }

  public int incrementUsed() {
    return ++used;
  }

}
