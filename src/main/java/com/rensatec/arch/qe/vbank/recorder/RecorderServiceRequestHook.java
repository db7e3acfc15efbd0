/*
 * Records proxied backend exchanges as YAML stubs. For each request id, startRequest opens a
 * Recording in buildingEvents, request adds the request data and sequence, and response or
 * recResponse add the escaped response. stopRequest then turns the Recording into a
 * when/request/then event, removes it and sends a REC_STUB event; when the session has a folder,
 * it also writes the event to <folder>/<id>.yml and streams it through RecordingStubNotifier.
 * Session folders live in recordDirectory: setFolder sets the "default" entry and startSession
 * adds one per generated session identifier. The request hooks do nothing while RecordingConfig is
 * disabled.
 */
package com.rensatec.arch.qe.vbank.recorder;

import com.rensatec.arch.qe.vbank.Contents;
import com.rensatec.arch.qe.vbank.DirectorySeparationNormalizer;
import com.rensatec.arch.qe.vbank.TestMetadata;
import com.rensatec.arch.qe.vbank.VbankWorkspace;
import com.rensatec.arch.qe.vbank.api.events.EventNotifier;
import com.rensatec.arch.qe.vbank.hook.ServiceRequestHook;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.recorder.config.RecordingConfig;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.sessionpath.SessionPathController;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.rensatec.arch.qe.vbank.stub.binding.numbers.NumberAnyTransformer;
import com.rensatec.arch.qe.vbank.stub.yml.YamlMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.JsoniterSpi;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Try;

import java.io.OutputStreamWriter;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.inject.Inject;

@Priority(1)
public class RecorderServiceRequestHook implements ServiceRequestHook, RecorderService {

	/**
	 * The write takes ownership of the buffer and the file channel, so the buffer is released
	 * and the channel closed whether the write succeeds or fails.
	 */
	private static final CompletionHandler<Integer, Tuple2<ByteBuf, AsynchronousFileChannel>> RELEASE_HANDLER = new CompletionHandler<Integer, Tuple2<ByteBuf, AsynchronousFileChannel>>() {

		@Override
		public void completed(Integer result, Tuple2<ByteBuf, AsynchronousFileChannel> attachment) {
			attachment._1.release();
			// Try.run swallows any exception from close, so a close failure cannot escape the
			// completion callback.
			Try.run(attachment._2::close);
		}

		@Override
		public void failed(Throwable exc, Tuple2<ByteBuf, AsynchronousFileChannel> attachment) {
			attachment._1.release();
			Try.run(attachment._2::close);
		}

	};

	private static final String DEFAULT_RECORDS_DIR = "record";
	private static final String REC_STUB_EVENT = "REC_STUB";
	/**
	 * Key of the folder in recordDirectory that setFolder changes; it is also sent as namespace
	 * and session in setFolder's CHANGE_REC_FOLDER event.
	 */
	private static final String DEFAULT = "default";

	/**
	 * Request fields left out of the recorded stub's request section.
	 */
	private static final List<String> SKIPPED_REQ_FIELDS = Lists.newArrayList("metadata");

	/**
	 * In-progress recordings by request id; an entry lives from startRequest until stopRequest, or
	 * until a response step returns null for it. Every access goes through computeIfPresent, which
	 * the concurrent map runs atomically per key, so one Recording is not changed by two hooks at
	 * once.
	 */
	private final Map<RequestId, Recording> buildingEvents = Maps.newConcurrentMap();

	private final Optional<VbankWorkspace> workspace;
	private final YamlMapper yaml;
	private final RecordingConfig config;
	private final Operations operations;

	private final EventNotifier eventNotifier;

	/**
	 * Matches values that start with "$.", which get a backslash prefix when recorded.
	 */
	private static final String REGEX_SPECIAL_CHARACTERS = "^\\$\\..*$";
	/**
	 * Matches a split piece that starts with a quote followed by a colon, that is, a JSON key
	 * whose name begins with ':'.
	 */
	private static final String REGEX_SRV_PROP_SPECIAL_CHARACTERS = "^\":.*$";
	/**
	 * Two backslash characters: they are inserted into JSON text, where they parse back to a
	 * single backslash.
	 */
	private static final String DOUBLE_INVERTED_SLASH = "\\\\";
	private static final String INVERTED_SLASH = "\\";

	private static final boolean ON_RECORD = true;

	/**
	 * Folder per session name; the "default" entry comes from setFolder and the others from
	 * startSession, and neither is stored without a workspace.
	 */
	private Map<String, Path> recordDirectory;

	/**
	 * Field-injected, so it is still null while the constructor runs; only startSession and
	 * endSession use it.
	 */
	@Inject
	private SessionIdentifierService sessionIdentifierService;

	@Inject
	private RecordingStubNotifier stubNotifier;

	private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

	@Inject
	public RecorderServiceRequestHook(YamlMapper yaml, Optional<VbankWorkspace> workspace, RecordingConfig config, EventNotifier eventNotifier, Operations operations) {
		this.yaml = yaml;
		this.config = config;
		this.eventNotifier = eventNotifier;
		this.operations = operations;
		this.workspace = workspace;
		this.recordDirectory = Maps.newConcurrentMap();
		// Points the default folder at "record" under the workspace and emits a CHANGE_REC_FOLDER
		// event; without a workspace nothing is stored.
		this.setFolder(DEFAULT_RECORDS_DIR);
		// Makes jsoniter write an HttpMethod as its name string, for example "GET", when an
		// OperationRequest or event is serialized; the registration is global to jsoniter.
		JsoniterSpi.registerTypeEncoder(HttpMethod.class, (obj,stream) -> stream.writeVal(HttpMethod.class.cast(obj).name()));
	}

	@Override
	public void startRequest(String namespace, String backend, String sessionName, Channel channel, RequestId id, OperationRequest operationRequest) {
		ifEnabled(() -> {
			// Replaces any earlier recording for the same id.
			buildingEvents.put(id, new Recording(operationRequest));
		});
	}

	@Override
	public void request(String namespace, String backend, String sessionName, Channel channel, RequestId id, OperationRequest msg, Any data) {
		ifEnabled(() -> {
			// Nothing happens if no recording was opened for this id; the sequence is the counter
			// of the operation matched by namespace, backend, session and message.
			buildingEvents
					.computeIfPresent(id, (k,rec) -> rec.request(data).sequence(this.operations.get(namespace, backend, sessionName, msg).counter()));
		});
	}

	@Override
	public void response(String namespace, String backend, String sessionName, Channel channel, RequestId id, OperationRequest msg, ServiceResponse response, Any protocolData) {
		ifEnabled(() -> {
			buildingEvents
					.computeIfPresent(id, (k,rec) -> {
							// Only the first response is kept: a second one makes computeIfPresent
							// return null, which deletes the entry, so stopRequest then writes
							// nothing for this id.
							if(rec.response() != null) {
								return null;
							}
							return writeResponse(response, rec);
					});
		});
	}

	@Override
	public void recResponse(String namespace, String backend, String sessionName, Channel channel, RequestId id, OperationRequest msg, ServiceResponse response, Any protocolData) {
		// Unlike response, this overwrites a response already stored.
		ifEnabled(() -> {
			buildingEvents
					.computeIfPresent(id, (k,rec) -> writeResponse(response, rec));
		});
	}

	private Recording writeResponse(ServiceResponse response,Recording rec) {
		// A non-proxy response removes the recording, because null from computeIfPresent deletes
		// the entry, so only proxied traffic becomes a stub.
		if(!response.source().equals("proxy")) {
			return null;
		}
		rec.responseProtocolData(response.protocolData());
		// A response of any other type keeps the recording with only its protocol data set.
		if(response instanceof DataServiceResponse) {
			final Any rawResponseEscaped = transformDataServiceResponseEscapeCharacters((DataServiceResponse)response);
			rec.response(rawResponseEscaped);
		} else if(response instanceof RawServiceResponse) {
			byte[] raw = ((RawServiceResponse) response).raw();
			if(Contents.isValidUtf8(raw)) {
				String value = new String(raw,CharsetUtil.UTF_8);
				rec.response(Any.wrap(escapeRawCharacter.apply(value)));
			} else {
				// Non UTF-8 payloads are stored base64 encoded
				rec.response(Any.wrap("$base64("+Base64.getEncoder().encodeToString(raw)+")"));
			}
		}
		return rec;
	}

	/**
	 * Applied to pieces of JSON text between quotes, for example the value in {"ref":"$.a"}
	 * becomes \\$.a in the text, which the parser reads back as \$.a.
	 */
	private UnaryOperator<String> escapeServiceCharacter = value -> {
		return value.matches(REGEX_SPECIAL_CHARACTERS) ? DOUBLE_INVERTED_SLASH+value:value;
	};

	/**
	 * Used for plain-text raw bodies, which are stored as a string and not parsed, so one
	 * backslash is enough: "$.total" becomes "\$.total".
	 */
	private UnaryOperator<String> escapeRawCharacter = value -> {
		return value.matches(REGEX_SPECIAL_CHARACTERS) ? INVERTED_SLASH+value:value;
	};

	/**
	 * Splits on the literal delimiter, transforms each piece and joins with the same delimiter.
	 * String.split drops trailing empty pieces, so a trailing delimiter would be lost; the object
	 * text passed here ends with '}', which none of the delimiters used is.
	 */
	private String replace(String body, String delimiter, UnaryOperator<String> transformer) {
		return Stream.of(body.split(Pattern.quote(delimiter)))
				.map(transformer)
				.collect(Collectors.joining(delimiter));
	}

	private Any transformDataServiceResponseEscapeCharacters(DataServiceResponse dataServiceResponse) {
		Any rawResponse = dataServiceResponse.output();
		String json = null;
		// Only object outputs are rewritten; arrays, strings, numbers and null pass through as
		// they are.
		if(ValueType.OBJECT == rawResponse.valueType()) {
			// Splitting on quotes isolates every key and string value, so each one starting with
			// "$." is escaped.
			json = replace(rawResponse.toString(), "\"", escapeServiceCharacter);
			// Keys starting with ':' get a second colon, for example {"a":1,":status":200} becomes
			// {"a":1,"::status":200}. The comma split catches keys after the first and the brace
			// split catches the first key of each object. Output keys thus differ from the
			// ':'-prefixed protocol keys that returnData adds.
			json = replace(json,",",v -> v.matches(REGEX_SRV_PROP_SPECIAL_CHARACTERS) ? v.replaceFirst("\":", "\"::") : v);
			json = replace(json,"{",v -> v.matches(REGEX_SRV_PROP_SPECIAL_CHARACTERS) ? v.replaceFirst("\":", "\"::") : v);
			return Optional.ofNullable(json)
					.map(JsonIterator::deserialize)
					.map(Any::wrap)
					.orElse(rawResponse);
		} else {
			return rawResponse;
		}
	}

	@Override
	public void stopRequest(String namespace, String backend, String session, Channel channel, RequestId id, long duration, OperationRequest operationRequest, String source) {
		// This lookup runs even when recording is disabled; a session without a folder still gets
		// its REC_STUB event but no file.
		Path sessionFolder = this.recordDirectory.get(session);
		Path file = sessionFolder != null ? sessionFolder.resolve(id.asLongText() + ".yml") : null;
		ifEnabled(() -> {
			buildingEvents
					.computeIfPresent(id, (k,r) -> {
						// Every path through this lambda returns null, so the recording is removed
						// here whether or not a stub is produced.
						if(!source.equals("proxy")) {
							return null;
						}
						// Precondition: request() has stored data for this id, since r.request()
						// is read directly.
						Map<String,Object> mapRequest = filterRequestFields(map(r.request()));
						Map<String, Object> event;
						// An empty filtered request leaves out the "request" key. When a request
						// is present, the operation passed to this hook wins over the one captured
						// at startRequest; Guava's firstNonNull throws if both are null.
						if(mapRequest.size() > 0) {
							event = ImmutableMap.of("when", operation(backend,MoreObjects.firstNonNull(operationRequest,r.operation()),r.sequence()), "request", mapRequest, "then", Collections.singletonList(action(r)));
						} else {
							event = ImmutableMap.of("when", operation(backend,r.operation(),r.sequence()), "then", Collections.singletonList(action(r)));
						}
						// The event is round-tripped through JSON so the notifier receives it as
						// an Any.
						eventNotifier.notify(namespace, session, backend, channel, id, REC_STUB_EVENT, JsonIterator.deserialize(JsonStream.serialize(event)));
						if (file!= null) {
							// RELEASE_HANDLER releases this buffer after the write completes or
							// fails.
							ByteBuf buffer = ByteBufAllocator.DEFAULT.buffer();
							yaml.dump(event, new OutputStreamWriter(new ByteBufOutputStream(buffer), StandardCharsets.UTF_8));
							// Failures to create the directory or file are swallowed by Try; only
							// a failure to open the channel throws, from Try.get.
							if (!file.getParent().toFile().exists()) {
								Try.run(() -> Files.createDirectories(file.getParent()));
							}
							Try.run(() -> Files.createFile(file));
							AsynchronousFileChannel fileChannel = Try.of(() -> AsynchronousFileChannel.open(file, StandardOpenOption.WRITE)).get();
							// This must run before the write starts, because the handler releases
							// the buffer when the write ends; toString and nioBuffer leave the
							// reader index alone, so both see the whole YAML.
							stubNotifier.notify(file.toAbsolutePath().toString(), buffer.toString(Charset.defaultCharset()));
							fileChannel.write(buffer.nioBuffer(), 0, Tuple.of(buffer, fileChannel), RELEASE_HANDLER);
						}
						return null;
					});
		});
	}

	/**
	 * Gives {"return": ...} when a proxy response was stored, otherwise the string "close";
	 * responseProtocolData is only set by writeResponse.
	 */
	private Object action(Recording rec) {
		if(rec.responseProtocolData() != null) {
			return ImmutableMap.of("return", returnData(rec.responseProtocolData(),rec.response()));
		} else {
			return "close";
		}
	}

	private Object operation(String backend, OperationRequest operation, long sequence) {
		// Example: backend "b", sequence 2 and an operation serializing to {"x":1} give
		// {backend=b, sequence=2, x=1}; putAll runs last, so an operation field named backend or
		// sequence would replace those two.
		Map<String,Object> map = map(JsonIterator.deserialize(JsonStream.serialize(operation)));
		Map<String,Object> operationMap = new HashMap<>();
		operationMap.put("backend", backend);
		operationMap.put("sequence", sequence);
		operationMap.putAll(map);
		return Collections.unmodifiableMap(operationMap);
	}

	/**
	 * Protocol entries get a ':' prefix, an object output is merged in as plain fields, and any
	 * other non-null output goes under ":body". For example, protocol {status:200} with output
	 * "ok" gives {":status":200, ":body":"ok"}.
	 */
	private Map<String,Object> returnData(Any protocolData, Any output) {
		Map<String,Object> map = new HashMap<>();
		Any.EntryIterator entries = protocolData.entries();
		while(entries.next()) {
			map.put(":"+entries.key(), value(entries.value()));
		}
		if(output.valueType() == ValueType.OBJECT) {
			map.putAll(map(output));
		} else if(output.valueType() != ValueType.NULL){
			map.put(":body", value(output));
		}
		return Collections.unmodifiableMap(map);
	}

	private Map<String,Object> filterRequestFields(Map<String,Object> requestMap) {
		// The isEmpty filter also removes null values, which Collectors.toMap rejects with a
		// NullPointerException.
		return requestMap.entrySet().stream().filter(e->!SKIPPED_REQ_FIELDS.contains(e.getKey())).filter(e->!isEmpty(e.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Only null, empty collections and empty maps count as empty; an empty string is kept.
	 */
	private boolean isEmpty(Object obj) {
		if(obj instanceof Collection) {
			return ((Collection<?>)obj).isEmpty();
		} else if(obj instanceof Map) {
			return ((Map<?,?>)obj).isEmpty();
		}
		return obj == null;
	}

	/**
	 * Nested objects and arrays are converted recursively through value into plain Java maps and
	 * lists; the returned map is unmodifiable.
	 */
	private Map<String, Object> map(Any any) {
		Map<String,Object> map = new HashMap<>();
		Any.EntryIterator entries = any.entries();
		while(entries.next()) {
			Object value = value(entries.value());
			map.put(entries.key(), value);
		}
		return Collections.unmodifiableMap(map);
	}

	private Object value(Any value) {
		if(value.valueType()==ValueType.OBJECT) {
			return map(value);
		} else if(value.valueType()==ValueType.ARRAY) {
			return list(value.asList());
		} else if(value.valueType()==ValueType.NUMBER) {
			return NumberAnyTransformer.getNumberType(value);
		} else {
			// Every other value type falls through to Any.object().
			return value.object();
		}
	}

	private Object list(List<Any> list) {
		return list.stream().map(this::value).collect(Collectors.toList());
	}

	private void ifEnabled(Runnable task) {
		// The flag is read on each call, not cached.
		if (config.enabled()) {
			task.run();
		}
	}

	/**
	 * Raw byte spans are not recorded.
	 */
	@Override
	public void spanRequest(String namespace, String backend, String sessionName, Channel channel, RequestId id, ByteBuf data) {
	}

	@Override
	public void spanResponse(String namespace, String backend, String sessionName, Channel channel, RequestId id, ByteBuf data) {
	}


	@Override
	public void setFolder(String directory) {
		this.setFolder(directory, Any.wrapNull());
	}

	@Override
	public void setFolderOnCucumberMetadata(TestMetadata metadata, String baseDir) {
		// With no workspace, null is passed as the workspace path.
		final Path workspacePath = this.workspace.map(VbankWorkspace::path).orElse(null);
		this.setFolder(SessionPathController.getNewSessionPath(metadata, workspacePath, baseDir, ON_RECORD), Any.wrap(metadata));
	}

	private void setFolder(String directory, Any metadata) {
		log.info("Changing record folder to {} for namespace {}", directory, DEFAULT);
		// Without a workspace only the log line runs: no folder is stored and no event is sent. A
		// folder outside the workspace throws IllegalArgumentException from resolveInWorkspace.
		this.workspace.map(ws -> resolveInWorkspace(ws.path(), directory))
			.ifPresent(absolute -> {
				this.recordDirectory.put(DEFAULT, absolute);
				this.eventNotifier.notify(DEFAULT, DEFAULT, "CHANGE_REC_FOLDER", Any.wrap(ImmutableMap.of("dest", absolute.toString(), "metadata", metadata)));
			});
	}

	@Override
	public String startSession(String folder) {
		return startSession(folder, Any.wrapNull());
	}

	@Override
	public String startSessionOnCucumberMetadata(TestMetadata metadata, String baseDir) {
		final Path workspacePath = this.workspace.map(VbankWorkspace::path).orElse(null);
		final String recordFolder = SessionPathController.getNewSessionPath(metadata, workspacePath, baseDir, ON_RECORD);
		return this.startSession(recordFolder, Any.wrap(metadata));
	}

	private String startSession(String folder, Any metadata) {
		// With no workspace, this returns null and registers nothing.
		if (this.workspace.isPresent()) {
			String session = UUID.randomUUID().toString();
			Path absolute = resolveInWorkspace(this.workspace.get().path(), folder);
			this.recordDirectory.put(session, absolute);
			this.sessionIdentifierService.addSessionIdentifier(session, session);
			this.log.info("Record session started with identifier: {}", session);
			this.eventNotifier.notify(DEFAULT, session, "CHANGE_REC_FOLDER", Any.wrap(ImmutableMap.of("dest", absolute.toString(), "metadata", metadata)));
			return session;
		}
		return null;
	}

	/**
	 * The check uses the normalized absolute form, so "../x" or an absolute path outside the
	 * workspace is rejected. The path returned is the resolved path, not normalized. No directory
	 * means the default one, "record".
	 */
	private Path resolveInWorkspace(Path workspacePath, String directory) {
		Path resolved = workspacePath.resolve(DirectorySeparationNormalizer.normalizeDirectoryPath(MoreObjects.firstNonNull(directory, DEFAULT_RECORDS_DIR)));
		Path base = workspacePath.toAbsolutePath().normalize();
		if (!resolved.toAbsolutePath().normalize().startsWith(base)) {
			throw new IllegalArgumentException("Record folder must be inside the workspace: " + directory);
		}
		return resolved;
	}

	@Override
	public void endSession(String session) {
		// After this, stopRequest for the session finds no folder, so its stubs are still sent as
		// events but no longer written to disk.
		this.recordDirectory.remove(session);
		this.sessionIdentifierService.removeSessionIdentifiers(session);
		this.log.info("Record session removed with identifier: {}", session);
	}

}
