/*
 * Registers two HTTP routes backed by a SessionIdentifierService: a POST that stores the request
 * body as a key for the session id in the path, and a GET that returns every stored entry as a
 * map.
 */
package com.rensatec.arch.qe.vbank.api.sessions;

import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;

import java.util.Map;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class SessionsManagerApi implements ApiProvider {

  private final SessionIdentifierService sessionIdentifierService;

  @Override
  public void build(ApiBuilder builder) {
    builder.when().post("/api/{namespace}/sessions/{id}/keys").withRequestBodyType(String.class)
        .withResponseBodyType(String.class).then(ctx -> {
          // The body string is passed on unchanged, and the reply is the fixed text OK.
          sessionIdentifierService.addSessionIdentifier(ctx.pathParam("id"), ctx.body());
          ctx.send("OK");
        });
    builder.when().get("/api/{namespace}/sessions").withResponseBodyType(Map.class)
        .then(ctx -> ctx.send(sessionIdentifierService.getAll()));
  }

}
