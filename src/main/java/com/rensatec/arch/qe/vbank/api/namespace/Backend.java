/*
 * Holds one backend's description (name, type, port, SSL flag, options, hostname and namespace),
 * with Lombok generating fluent getters such as name() and port(). Every constructor chains into
 * the builder constructor, so each instance goes through its null handling. The Netty channel and
 * client channel group are kept alongside the data but marked ignored for Jackson, and both
 * session locator lists are never null.
 */
package com.rensatec.arch.qe.vbank.api.namespace;

import com.rensatec.arch.qe.vbank.sessions.InjectBackendSession;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class Backend {
  public static final String DEFAULT_NAME_SPACE = "default";

  private final String name;
  private final String type;
  private final Integer port;
  private final boolean ssl;
  private final List<BackendOptions> options;
  private String hostname;
  private String namespace;

  @JsonIgnore
  private final Channel channel;
  @JsonIgnore
  private final ChannelGroup clientChannels;

  protected final List<String> backendSessionLocators;

  protected final List<InjectBackendSession> injectedBackendSessionLocators;

  /**
   * Entry point for JSON. Hostname and namespace stay null;
   * options, channels and session locators are not read from JSON.
   */
  @JsonCreator
  public Backend(@JsonProperty("name") String name, @JsonProperty("type") String type,
      @JsonProperty("port") Integer port, @JsonProperty("ssl") Boolean ssl) {
    this(name, type, port, ssl, null, null);
  }

  public Backend(final String name, final String type, final Integer port, final Boolean ssl, final String hostname,
                 final String namespace) {
    // Options, channel, client group and both locator lists are passed as null; the builder
    // constructor turns the locator lists into empty lists, while options stays null.
    this(name, type, port, ssl, null, null, null, null, null, hostname, namespace);
  }

  @Builder
  public Backend(String name, String type, Integer port, Boolean ssl, List<BackendOptions> options, Channel channel,
      ChannelGroup clientChannels, List<String> backendSessionLocators,
      List<InjectBackendSession> injectedBackendSessionLocators, String hostname, String namespace) {
    this.name = name;
    this.type = type;
    this.port = port;
    // A null Boolean counts as false; assigning it straight to the primitive field would throw
    // NullPointerException on unboxing.
    this.ssl = ssl == null ? false : ssl;
    this.options = options;
    this.channel = channel;
    this.clientChannels = clientChannels;
    // A supplied list is stored by reference, not copied, so later changes by the caller show up
    // here.
    this.backendSessionLocators = backendSessionLocators != null ? backendSessionLocators : new ArrayList<>();
    this.injectedBackendSessionLocators = injectedBackendSessionLocators != null ? injectedBackendSessionLocators
        : new ArrayList<>();
    this.hostname = hostname;
    // A null namespace leaves the backend in the namespace it is created in.
    this.namespace = namespace;
  }

  @Override
  public String toString() {
    // Channel, client channels and the session locator lists are left out of this text.
    return "Backend [name=" + name + ", type=" + type + ", port=" + port + ", ssl=" + ssl + ", options=" + options
        + ", hostname=" + hostname + ", namespace=" + namespace + "]";
  }

}
