/*
 * Stores the stubs of one session per backend and picks the stub that answers an incoming request.
 * findStub keeps stubs whose operation accepts the request and whose input conditions all hold,
 * ranked by number of conditions. It then narrows them in order: a lone candidate, an exact
 * comparison with the stub's sample request, the sequence taken from the operation counter, and
 * finally any unsequenced or random candidate. Stubs arrive through parse and create; their
 * operations are decoded back through decode, which reads the namespace and backend that parse
 * stored in thread locals.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.stub.exception.NoBackendFoundException;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;
import com.jsoniter.spi.JsoniterSpi;
import com.jsoniter.spi.TypeLiteral;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.FastThreadLocal;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionStubs implements FileResourceStubListener, Decoder {
  private static final Logger log = LogManager.getLogger(SessionStubs.class);
  /**
   * Set by parse and read then cleared by decode on the same thread, so Jsoniter's decoder
   * callback learns which backend the stub belongs to.
   */
  private static final FastThreadLocal<String> currentThreadNamespace = new FastThreadLocal<>();
  private static final FastThreadLocal<String> currentThreadBackend = new FastThreadLocal<>();
  /**
   * Per-channel stub state keyed by stub id; it survives across requests on a channel until some
   * stub matches.
   */
  private static final AttributeKey<Map<UUID, Map<String, Object>>> STUB_STATE = AttributeKey.valueOf("stub.state");

  private final Random random = new Random();

  /**
   * Backend name to stub id to stub. create and findStub return null for a backend that
   * backendCreated never registered.
   */
  private final Map<String, Map<UUID, Stub<?>>> values;
  private final Operations operations;
  private final Map<String, OperationDecoder<?>> stubOperationDecoders;
  private final Backends backends;
  private final String session;
  @Setter
  private FileResourceStubProvider fileResourceStubProvider;


  public  SessionStubs(Operations operations, Backends backends, Map<String, OperationDecoder<?>> stubOperationDecoders, String session) {
    // Jsoniter keeps one decoder per type, so constructing a session replaces whatever decoder was
    // registered earlier for Operation values.
    JsoniterSpi.registerTypeDecoder(new TypeLiteral<Operation<?>>() {
    }, this);
    this.session = session;
    this.operations = operations;
    this.backends = backends;
    this.stubOperationDecoders = stubOperationDecoders;
    this.values = Maps.newConcurrentMap();
  }

  public StubMatch findStub(ChannelHandlerContext ctx, String namespaceName, String backendName, ServiceRequest<?> request) {
    Map<UUID, Stub<?>> backend = values.get(backendName);
    if (backend == null) {
      return null;
    }

    // The state map is created lazily and stored on the channel, so the suppliers below can add
    // per-stub entries that stay visible on later requests.
    Attribute<Map<UUID, Map<String, Object>>> stateAtt = ctx.channel().attr(STUB_STATE);
    Map<UUID, Map<String, Object>> currentState = stateAtt.get();
    Map<UUID, Map<String, Object>> state;
    if (currentState != null) {
      state = currentState;
    } else {
      state = Maps.newHashMap();
      stateAtt.set(state);
    }

    List<StubMatch> candidates = backend.entrySet().stream()
        .map(stubEntry -> {
          // The supplier creates a stub's state entry only when its operation asks for it. A null
          // result means the operation rejected the request; otherwise the returned request is
          // kept for the input checks.
          ServiceRequest<?> result = stubEntry.getValue().requestMatch().operation().match(
              () -> state.computeIfAbsent(stubEntry.getKey(), v -> Maps.newHashMap()),
              request);
          if (result == null) {
            return null;
          }
          return new StubMatch(stubEntry.getValue(), result);
        })
        .filter(Predicates.notNull())
        .filter(entry -> {
          return match(entry.request().data(), entry.stub().requestMatch().match(), ctx);
        })
        .sorted(Comparator.comparing(StubMatch::countMatches).reversed())
        .collect(Collectors.toList());

    if (candidates.isEmpty()) {
      log.warn("No matches found for request.");
      log.warn(request.toString());
      return null;
    }

    // Clear the stub state stored in the channel
    stateAtt.set(null);

    // With several candidates the fallbacks run in order and each runs only if the previous one
    // returned null; getAny always returns a match because the list is non-empty here.
    StubMatch match = candidates.size() == 1 ? candidates.get(0) : null;

    match = match == null ? getExact(namespaceName, backendName, candidates, request) : match;
    match = match == null ? findSequenced(namespaceName, backendName, candidates, request.operationRequest()) : match;
    match = match == null ? getAny(candidates) : match;


    // The usage count feeds the tie-break in getExact.
    match.stub().incrementUsed();
    return match;
  }


  /**
   * Keeps candidates whose sample request deep-equals the incoming data on the backend type's key
   * fields. Returns null when none match or when all do, because then the comparison has not
   * narrowed anything.
   */
  private StubMatch getExact(String namespaceName, String backendName, List<StubMatch> candidates, ServiceRequest<?> request) {
    List<StubMatch> newCandidates = candidates
        .stream()
        .filter(candidate -> candidate.stub().request() != null)
        .filter(candidate -> RequestComparisionUtils.compareDeepRequests(request.operationRequest().type(), request.data(), candidate.stub().request()))
        .collect(Collectors.toList());
    if (newCandidates.isEmpty() || candidates.size() <= newCandidates.size()) {
      return null;
    }

    // The counter is incremented even if there is only one candidate
    long expectedSequence = getIncrementCountAndGetExpectedSequence(namespaceName, backendName, candidates, request.operationRequest());
    if (newCandidates.size() > 1) {
      log.warn("Multiple exact matches found for request. Trying closest sequence.");
      log.warn(request.data());

      // List.sort is stable, so the last sort decides and earlier ones break ties: closest
      // sequence to the expected one first, then least used, then lowest sequence.
      newCandidates.sort(Comparator.comparingLong(c -> c.stub().requestMatch().sequence()));
      newCandidates.sort(Comparator.comparingInt(c -> c.stub().used()));
      newCandidates.sort(Comparator.comparingLong(c -> Math.abs(c.stub().requestMatch().sequence()  - expectedSequence)));

    }

    return newCandidates.get(0);
  }

  /**
   * Sequence -1 marks an unsequenced stub; the first one wins, which is the one with the most
   * conditions after the earlier sort. Otherwise a candidate is chosen at random.
   */
  private StubMatch getAny(List<StubMatch> candidates) {
    List<StubMatch> noSequenced = candidates.stream().filter(candidate -> candidate.stub().requestMatch().sequence() == -1).collect(Collectors.toList());
    if (noSequenced.isEmpty()) {
      return candidates.get(random.nextInt(candidates.size()));
    }
    return noSequenced.get(0);
  }

  /**
   * All conditions must hold; an empty collection accepts any request.
   */
  private boolean match(Any data, Collection<InputMatch> matches, ChannelHandlerContext ctx) {
    for (InputMatch match : matches) {
      Any value = match.path().get(new InputBindingContext(data, ctx));
      if (! match.isExpectedValue(value)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the actual count of the operation request. Increments one, and gets the expectedSequence as the (count - 1) % candidates.size() + 1
   */
  private long getIncrementCountAndGetExpectedSequence(String namespaceName, String backendName, List<StubMatch> candidates, OperationRequest operationRequest) {
    // The operation request of the first candidate is used
    OperationRequest newOperationRequest = Iterables.getFirst(candidates, null).request().operationRequest();
    if(!operationRequest.equals(newOperationRequest)){
      // Registers the first candidate's operation request when it differs from the incoming one,
      // so the counter below is read for the request the candidates actually produced.
      operations.operationRequest(namespaceName, backendName, session, newOperationRequest);
    }
    long sequence = operations.get(namespaceName, backendName,session, newOperationRequest).counter();
    // Maps the counter onto 1..n cyclically; for example, counter 5 with 3 candidates gives (4 %
    // 3) + 1 = 2, and counter 3 gives 3.
    return ((sequence - 1) % candidates.size()) + 1;

  }

  private StubMatch findSequenced(String namespaceName, String backendName, List<StubMatch> candidates, OperationRequest operationRequest) {
    // Returns the first candidate whose sequence equals the expected value, or null if none does.
    long expected = getIncrementCountAndGetExpectedSequence(namespaceName, backendName, candidates, operationRequest);
    return candidates
        .stream()
        .filter(stub -> stub.stub().requestMatch().sequence() == expected)
        .findFirst()
        .orElse(null);
  }

  @Override
  public IdResource<Stub<?>> create(String namespaceName, String backendName, Stub<?> stub) {
    Map<UUID, Stub<?>> backend = values.get(backendName);
    if (backend == null) {
      return null;
    }
    // Stores the stub under a new random id, which is returned as a string in the resource.
    UUID uuid = UUID.randomUUID();
    IdResource<Stub<?>> resource = new IdResource<>(uuid.toString(), stub);
    backend.put(uuid, stub);
    return resource;
  }

  @Override
  public Stub<?> parse(String namespace, String backend, byte[] data) {
    currentThreadNamespace.set(namespace);
    currentThreadBackend.set(backend);
    return JsonIterator.deserialize(data, Stub.class);
  }

  @Override
  public Stub<?> remove(String namespace, String backendName, UUID id) {

    Map<UUID, Stub<?>> backend = values.get(backendName);
    if (backend == null) {
      return null;
    }
    return backend.remove(id);
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Object decode(JsonIterator iter) throws IOException {
    // The thread locals are cleared immediately after being read, so a later decode on this thread
    // without a preceding parse finds no namespace and throws NoBackendFoundException.
    String namespace = currentThreadNamespace.get();
    currentThreadNamespace.remove();
    String backendName = currentThreadBackend.get();
    currentThreadBackend.remove();
    Backend backend = backends.get(namespace, backendName);
    if (backend != null) {
      OperationDecoder<?> decoder = stubOperationDecoders.get(backend.type());
      return decoder.decode(iter.readAny());
    }
    throw new NoBackendFoundException();
  }

  public void backendCreated(String backend) {
    // put replaces any existing map, so calling this again for a registered backend discards its
    // stubs.
    values.put(backend, Maps.newConcurrentMap());
  }

  public void backendRemoved(String backend) {
    values.remove(backend);
  }

  public void dispose() {
    if (fileResourceStubProvider != null) {
      fileResourceStubProvider.dispose();
    }
  }
}
