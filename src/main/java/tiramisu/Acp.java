/*
 * Serves the Agent Client Protocol as line-delimited JSON-RPC 2.0 over a pair of streams. run
 * reads one message per line and validates it. Replies without a method complete pending outbound
 * requests, and method calls go to handlers that answer through result or error. Each open session
 * is an Entry in the sessions map that owns its Agent, its MCP servers and a metadata sidecar
 * stored beside the session transcript. At most one prompt runs at a time, on a virtual thread
 * tracked by the volatile active field, so the reader thread stays free for cancels and permission
 * replies; all output from both threads passes through the synchronized send.
 */
package tiramisu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/** ACP stdio JSON-RPC server. */
final class Acp implements AutoCloseable {
    private final Config config;
    private final Auth auth;
    private final Http http;
    private final BufferedReader input;
    private final Writer output;
    /**
     * Provider name from the constructor argument, or the config's provider setting when none was
     * given; used by authenticate and stored as every new Entry's provider.
     */
    private final String provider;
    private final String model;
    private final boolean alwaysApprove;
    /**
     * Open sessions keyed by session id; create closes any Entry it replaces under the same key.
     */
    private final Map<String, Entry> sessions = new ConcurrentHashMap<>();
    /**
     * Pending server-to-client permission requests keyed by Wire.key of their id; run completes
     * one when a reply with a matching id and no method arrives.
     */
    private final Map<String, CompletableFuture<Object>> requests = new ConcurrentHashMap<>();
    /**
     * Counter that gives each permission request a distinct id suffix.
     */
    private final AtomicLong requestIds = new AtomicLong();
    /**
     * The single in-flight prompt, or null. Both the reader and the prompt thread write it, and
     * clearing is always guarded by an identity check against the turn being cleared.
     */
    private volatile Active active;
    /**
     * Set by a successful initialize; read and written only from run and initialize on the reader
     * thread.
     */
    private boolean initialized;
    /**
     * Guarded by this object's monitor: close sets it, and send checks it before every write.
     */
    private boolean closed;

    /** JSON-RPC error sent unchanged to the client. */
    private static final class RpcError extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * JSON-RPC error code; run copies it and the message into the error response, but only
         * when the request carried an id.
         */
        final int code;
        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Turn-lifetime cancellation state for one prompt. */
    private static final class Active {
        final Entry entry;
        final Object id;
        /**
         * Cancellation handle passed to Agent.turn and used by permission waits; cancel trips it.
         */
        final Control control = new Control();
        /**
         * Completed in the prompt thread's finally block whatever the outcome, so close,
         * closeSession and the end of run can wait on it.
         */
        final CompletableFuture<Void> done = new CompletableFuture<>();
        /**
         * Set when a $/cancel_request targeted this turn, making finish answer with error -32800
         * instead of a stopReason result; the reader thread writes it and the prompt thread reads
         * it.
         */
        volatile boolean requestCancelled;

        Active(Entry entry, Object id) {
            this.entry = entry;
            this.id = id;
        }
    }

    /** In-memory ACP session plus its private metadata sidecar. */
    static final class Entry implements AutoCloseable {
        final Session session;
        final Path cwd;
        final Agent agent;
        final Mcp mcp;
        /**
         * When true, allow grants every tool without consulting stored decisions or the client.
         */
        final boolean yolo;
        /**
         * Per-tool-name decisions recorded from allow_always and reject_always answers; they last
         * only as long as this Entry and close drops them.
         */
        final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        /**
         * Sidecar contents such as cwd, sessionId, updatedAt and title; saveMeta writes the whole
         * map, and the prompt thread also mutates it.
         */
        final Map<String, Object> metadata;
        String provider;
        String model;

        Entry(Session session, Path cwd, Agent agent, Mcp mcp, boolean yolo, Map<String, Object> metadata, String provider, String model) {
            this.session = session;
            this.cwd = cwd;
            this.agent = agent;
            this.mcp = mcp;
            this.yolo = yolo;
            this.metadata = metadata;
            this.provider = provider;
            this.model = model;
        }

        @Override
        public void close() {
            // Stops this session's MCP servers and forgets stored tool decisions; the transcript
            // and sidecar on disk are left in place.
            mcp.close();
            permissions.clear();
        }
    }

    /** Creates a server over transport streams without touching the terminal UI. */
    Acp(Config config, String provider, String model, boolean alwaysApprove, InputStream inStream, OutputStream outStream) {
        this.config = config;
        auth = new Auth(config);
        http = new Http(config);
        this.provider = provider == null ? config.get("provider") : provider;
        this.model = model;
        this.alwaysApprove = alwaysApprove;
        // Requests are decoded as UTF-8; the output writer is buffered, and send flushes it after
        // every message.
        input = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
        output = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
    }

    /** Runs the request loop until EOF, then waits for any in-flight prompt, cancelling it on timeout. */
    void run() throws Exception {
        String line;
        // Wire.line returns null at end of input, which ends the loop; blank lines are skipped
        // with no response.
        while ((line = Wire.line(input)) != null) {
            if (line.isBlank()) {
                continue;
            }
            Object message;
            try {
                // A line that is not JSON gets a -32700 reply with a null id, because no id can be
                // read from it.
                message = Json.parse(line);
            } catch (IllegalArgumentException e) {
                error(null, -32700, "Parse error");
                continue;
            }
            if (!(message instanceof Map)) {
                error(null, -32600, "Invalid Request");
                continue;
            }
            Map<String, Object> map = Json.object(message);
            Object id = map.get("id");
            boolean hasId = map.containsKey("id");
            // Rejected if jsonrpc is not exactly "2.0", or if a non-null id fails Wire.validId; an
            // id that is present but null passes this check.
            if (!"2.0".equals(map.get("jsonrpc")) || (hasId && id != null && !Wire.validId(id))) {
                error(null, -32600, "Invalid Request");
                continue;
            }
            // A message without a method is a reply to one of this server's own requests. Any
            // error member becomes a failure, a result member is the answer, and anything else is
            // malformed. Replies whose id is no longer pending are dropped without a response.
            if (!map.containsKey("method")) {
                CompletableFuture<Object> future = requests.remove(Wire.key(id));
                if (future != null) {
                    if (map.containsKey("error")) {
                        future.completeExceptionally(new IOException("Client rejected permission request"));
                    } else if (map.containsKey("result")) {
                        future.complete(map.get("result"));
                    } else {
                        future.completeExceptionally(new IOException("Malformed client response"));
                    }
                }
                continue;
            }
            if (!(map.get("method") instanceof String)) {
                // A non-string method is answered with the id only when one was present.
                error(hasId ? id : null, -32600, "Invalid method");
                continue;
            }
            String method = (String) map.get("method");
            // Missing params default to an empty object; non-object params get a -32602 reply when
            // there is an id, and notifications with them are dropped.
            Object params = map.getOrDefault("params", Json.obj());
            if (!(params instanceof Map)) {
                if (hasId) {
                    error(id, -32602, "params must be an object");
                }
                continue;
            }
            try {
                // Before initialize succeeds, every other message throws -32001, but the error is
                // only sent when the message has an id, so early notifications vanish.
                if (!initialized && !method.equals("initialize")) {
                    throw new RpcError(-32001, "Server not initialized");
                }
                // Only these notifications act without an id; other id-less messages are ignored.
                if (!hasId && !method.equals("initialized") && !method.equals("session/cancel")
                        && !method.equals("$/cancel_request")) {
                    continue;
                }
                switch (method) {
                    case "initialize":
                        initialize(id, params);
                        break;
                    case "authenticate":
                        authenticate(id, params);
                        break;
                    case "session/new":
                        // session/new passes no requested id. load and resume first validate the
                        // id with sessionId and differ only in whether the transcript is replayed.
                        create(id, params, null, false);
                        break;
                    case "session/load":
                        create(id, params, sessionId(params), true);
                        break;
                    case "session/resume":
                        create(id, params, sessionId(params), false);
                        break;
                    case "session/list":
                        list(id, params);
                        break;
                    case "session/close":
                        closeSession(id, sessionId(params));
                        break;
                    case "session/prompt":
                        prompt(id, params);
                        break;
                    case "session/cancel":
                        // Honoured only when it names the session of the running turn; it cancels
                        // without marking the request, so the prompt still ends with a result
                        // whose stopReason is cancelled.
                        Active turn = active;
                        if (turn != null && turn.entry.session.id.equals(Json.atString(params, "sessionId"))) {
                            cancel(turn, false);
                        }
                        break;
                    case "$/cancel_request":
                        Active current = active;
                        // Matches the running prompt by the requestId it names through Wire.key and
                        // marks requestCancelled, so the prompt answers with error -32800 instead
                        // of a result.
                        if (current != null && Wire.key(current.id).equals(Wire.key(Json.at(params, "requestId")))) {
                            cancel(current, true);
                        }
                        break;
                    case "initialized":
                        break;
                    default:
                        throw new RpcError(-32601, "Method not found");
                }
            } catch (RpcError e) {
                if (hasId) {
                    error(id, e.code, e.getMessage());
                }
            } catch (IllegalArgumentException | IOException e) {
                if (hasId) {
                    error(id, -32602, e.getMessage());
                }
            } catch (Exception e) {
                System.err.println("Tiramisu ACP: " + e.getMessage());
                if (hasId) {
                    error(id, -32603, "Agent operation failed");
                }
            }
        }
        // At end of input no more replies can arrive, so every pending permission request is
        // completed with a cancelled outcome, which permission reads as a denial.
        requests.values().forEach(request -> request.complete(Json.obj("outcome", Json.obj("outcome", "cancelled"))));
        Active turn = active;
        if (turn != null) {
            try {
                // The wait allows one API timeout plus one tool timeout plus five seconds; for
                // example, 60 and 120 give 185 seconds. On timeout the turn is cancelled but not
                // awaited again.
                turn.done.get(config.integer("api_timeout") + config.integer("tool_timeout") + 5L, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                cancel(turn, false);
            }
        }
    }

    /** Negotiates protocol version one and advertised capabilities. */
    private void initialize(Object id, Object params) throws Exception {
        // A second initialize is refused with -32600 while the first stays in effect.
        if (initialized) {
            throw new RpcError(-32600, "Already initialized");
        }
        // A missing protocolVersion falls back to 0 and is rejected, so only a version of exactly
        // 1 gets past this point.
        if (Json.number(Json.at(params, "protocolVersion"), 0L) != 1L) {
            throw new RpcError(-32602, "Tiramisu supports ACP protocol version 1");
        }
        ArrayList<Object> methods = new ArrayList<>();
        // Advertise terminal auth only for clients that support it.
        if (Json.bool(Json.at(params, "clientCapabilities", "auth", "terminal"))) {
            // The advertised method carries --login and --provider args naming the selected
            // provider, and its id is the only methodId that authenticate accepts.
            methods.add(Json.obj("type", "terminal", "id", "tiramisu-login", "name", "Sign in to " + provider,
                    "description", "Open the provider sign-in in a terminal.", "args", List.of("--login", "--provider", provider)));
        }
        // Image, audio, embedded context and HTTP/SSE MCP transports are all declared unsupported,
        // which matches promptText admitting only text and resource_link blocks.
        result(id, Json.obj("protocolVersion", 1, "agentInfo", Json.obj("name", "tiramisu", "version", Main.VERSION), "authMethods", methods,
                "agentCapabilities", Json.obj("loadSession", true,
                        "promptCapabilities", Json.obj("image", false, "audio", false, "embeddedContext", false),
                        "mcpCapabilities", Json.obj("http", false, "sse", false),
                        "sessionCapabilities", Json.obj("list", Json.obj(), "resume", Json.obj(), "close", Json.obj()),
                        "auth", Json.obj())));
        // Set only after the result has been written, so a failed send leaves the server
        // uninitialized and initialize can be tried again.
        initialized = true;
    }

    /** Acknowledges login once existing credentials are present. */
    private void authenticate(Object id, Object params) throws Exception {
        if (!Json.atString(params, "methodId").equals("tiramisu-login")) {
            throw new RpcError(-32602, "Unknown authentication method");
        }
        Profile profile = Profile.of(config, provider, model);
        // An optional key is enough by itself. Otherwise OAuth profiles need a non-blank stored
        // access_token and other profiles a non-blank stored key, and nothing is signed in here.
        boolean authenticated = profile.optionalKey()
                || (profile.oauth() ? !Json.str(auth.record(provider).get("access_token")).isBlank() : !auth.key(provider).isBlank());
        if (!authenticated) {
            throw new RpcError(-32000, "Run the terminal sign-in first");
        }
        result(id, Json.obj());
    }

    /** Rejects any session ID that escapes the fixed sessions directory shape. */
    private static String sessionId(Object params) throws RpcError {
        Object id = Json.at(params, "sessionId");
        // Accepts 1 to 160 letters, digits, dots, underscores or hyphens, but not "." or "..".
        // Since no slash can appear, the id can only name a file directly inside the sessions
        // directory: "abc-1.2" passes, while "../x" fails on the slash.
        if (!(id instanceof String) || !((String) id).matches("[A-Za-z0-9._-]{1,160}") || ((String) id).equals(".") || ((String) id).equals("..")) {
            throw new RpcError(-32602, "Invalid session ID");
        }
        return (String) id;
    }

    private Path metaPath(String id) {
        // Sidecar path is home/sessions/<id>.acp.json, next to the <id>.jsonl transcript that
        // create also requires.
        return config.home.resolve("sessions").resolve(id + ".acp.json");
    }

    /** Creates, resumes, or loads a session after MCP server startup succeeds. */
    private void create(Object id, Object params, String requestedId, boolean replays) throws Exception {
        Path cwd = Path.of(Json.atString(params, "cwd"));
        // cwd must be absolute and must already be a directory. The normalized string is what the
        // sidecar stores and what a later resume or load compares against.
        if (!cwd.isAbsolute() || !Files.isDirectory(cwd)) {
            throw new RpcError(-32602, "cwd must be an existing absolute directory");
        }
        cwd = cwd.normalize();
        Map<String, Object> metadata;
        Session existing = null;
        if (requestedId != null) {
            Active turn = active;
            // A session whose prompt is running cannot be loaded or resumed, because replacing its
            // Entry below would close the MCP servers that prompt is using.
            if (turn != null && turn.entry.session.id.equals(requestedId)) {
                throw new RpcError(-32001, "Session is busy");
            }
            // Resume/load must target Tiramisu's private schema and must keep the recorded cwd.
            Path sidecar = metaPath(requestedId);
            Path transcript = config.home.resolve("sessions").resolve(requestedId + ".jsonl");
            // Both the ACP sidecar and the transcript must exist; a plain transcript without a
            // sidecar counts as not found.
            if (!Files.isRegularFile(sidecar) || !Files.isRegularFile(transcript)) {
                throw new RpcError(-32002, "Session not found");
            }
            metadata = new LinkedHashMap<>(Json.object(Json.parse(Files.readString(sidecar))));
            // Exact string equality after normalization, so a different path to the same
            // directory, such as one through a symlink, is a mismatch.
            if (!cwd.toString().equals(metadata.get("cwd"))) {
                throw new RpcError(-32602, "Working directory mismatch");
            }
            existing = new Session(transcript);
            Goals.recover(existing);
        } else {
            metadata = Json.obj("cwd", cwd.toString());
        }
        Object servers = Json.at(params, "mcpServers");
        // The client must send mcpServers even when it has none; a missing key is rejected before
        // any server starts.
        if (servers == null) {
            throw new RpcError(-32602, "mcpServers array is required");
        }
        Mcp mcp = new Mcp(config);
        Entry entry = null;
        try {
            // MCP servers start first, with a fresh Control not tied to any turn; if this or any
            // later step throws, the catch closes them and rethrows.
            mcp.start(servers, cwd, new Control());
            Session session = existing == null ? Session.create(config) : existing;
            Context context = new Context(config, cwd, message -> System.err.println("Tiramisu: " + message));
            context.discoverAtStartup();
            Tools tools = new Tools(cwd, config, auth, http);
            tools.mcp = mcp;
            Agent agent = new Agent(config, new Provider(config, auth, http), tools, context);
            // The id and timestamp are recorded and the sidecar saved before the Entry is
            // published, so list already shows the session once it is open.
            metadata.put("sessionId", session.id);
            metadata.put("updatedAt", Instant.now().toString());
            // Yolo comes from the server-wide flag or the client's _meta.yoloMode, and is fixed
            // for the Entry's lifetime.
            boolean yolo = alwaysApprove || Json.bool(Json.at(params, "_meta", "yoloMode"));
            entry = new Entry(session, cwd, agent, mcp, yolo, metadata, provider, model);
            saveMeta(entry);
            // Loading or resuming a session that is already open replaces its Entry and closes the
            // old Entry's MCP servers and stored decisions.
            Entry old = sessions.put(session.id, entry);
            if (old != null) {
                old.close();
            }
            if (replays) {
                replay(entry);
            }
            // Only session/new returns the id; load and resume answer with an empty object.
            result(id, requestedId == null ? Json.obj("sessionId", session.id) : Json.obj());
        } catch (Exception e) {
            if (entry != null) {
                // Removes the Entry only while it is still the mapped value, so a different Entry
                // under the same id is left alone; the sidecar already written stays on disk.
                sessions.remove(entry.session.id, entry);
            }
            mcp.close();
            throw e;
        }
    }

    private void saveMeta(Entry entry) throws IOException {
        // Rewrites the whole metadata map as a single JSON line through Storage.atomic.
        Storage.atomic(metaPath(entry.session.id), Json.write(entry.metadata) + "\n");
    }

    /** Lists Tiramisu ACP metadata whose recorded cwd matches the request, or all when no cwd is given. */
    private void list(Object id, Object params) throws Exception {
        // An empty cwd lists every sidecar; otherwise only sidecars whose stored cwd string equals
        // it exactly, and the requested value is not normalized first.
        String cwd = Json.atString(params, "cwd");
        ArrayList<Object> sessions = new ArrayList<>();
        Path directory = config.home.resolve("sessions");
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                // Only .acp.json sidecars are read, in sorted path order, so transcripts with no
                // ACP metadata never appear.
                for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".acp.json")).sorted().toList()) {
                    try {
                        // Each sidecar map is returned as stored, so an entry carries cwd,
                        // sessionId, updatedAt and, after the first prompt, title.
                        Map<String, Object> info = Json.object(Json.parse(Files.readString(file)));
                        if (cwd.isEmpty() || cwd.equals(info.get("cwd"))) {
                            sessions.add(info);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // An unreadable or unparsable sidecar is skipped with a stderr note
                        // instead of failing the whole list.
                        System.err.println("Tiramisu: skipping invalid ACP session metadata");
                    }
                }
            }
        }
        result(id, Json.obj("sessions", sessions));
    }

    /** Closes a session after cancelling and waiting for its active turn. */
    private void closeSession(Object id, String sessionId) throws Exception {
        Active turn = active;
        // If this session's prompt is running, it is cancelled and given 5 seconds. A
        // TimeoutException propagates and run reports it as -32603, leaving the session open.
        if (turn != null && turn.entry.session.id.equals(sessionId)) {
            cancel(turn, false);
            turn.done.get(5, TimeUnit.SECONDS);
        }
        // Closing an unknown or already closed id still succeeds with an empty result.
        Entry entry = sessions.remove(sessionId);
        if (entry != null) {
            entry.close();
        }
        result(id, Json.obj());
    }

    /** Starts one prompt on a virtual thread so the stdio reader can handle cancellation. */
    private void prompt(Object id, Object params) throws Exception {
        // Only one prompt may run across all sessions, not just one per session.
        if (active != null) {
            throw new RpcError(-32001, "Agent is busy; finish or cancel the active prompt");
        }
        // Validation runs on the reader thread, so bad ids, closed sessions and invalid prompt
        // content are answered before any turn is recorded.
        String sessionId = sessionId(params);
        Entry entry = sessions.get(sessionId);
        if (entry == null) {
            throw new RpcError(-32002, "Session is not open; load or resume it first");
        }
        String text = promptText(Json.at(params, "prompt"));
        Active turn = new Active(entry, id);
        // active is set before the thread starts, so a cancel read right after this call already
        // finds the turn.
        active = turn;
        Thread.ofVirtual().name("tiramisu-acp-prompt").start(() -> {
            try {
                // The user's own text is echoed back as a user_message_chunk before the agent
                // runs.
                chunk(entry, "user_message_chunk", text);
                entry.metadata.put("updatedAt", Instant.now().toString());
                // The first prompt sets the session title.
                if (!entry.metadata.containsKey("title")) {
                    // Runs of whitespace collapse to one space before the cut to 80 characters;
                    // for example, "fix\n\n  the bug" becomes "fix the bug".
                    String title = text.replaceAll("\\s+", " ");
                    entry.metadata.put("title", title.substring(0, Math.min(80, title.length())));
                    update(entry, Json.obj("sessionUpdate", "session_info_update", "title", entry.metadata.get("title"),
                            "updatedAt", entry.metadata.get("updatedAt")));
                }
                // The sidecar is rewritten on every prompt so updatedAt, and the title on the
                // first prompt, reach disk before the agent runs.
                saveMeta(entry);
                // Agent.turn blocks this virtual thread, and streamed output and tool gating reach
                // the client through the events callbacks.
                entry.agent.turn(Profile.of(config, entry.provider, entry.model), entry.session, text, turn.control, events(turn));
                finish(turn, false);
            } catch (InterruptedException e) {
                finish(turn, true);
            } catch (Exception e) {
                // A failure after a cancel is reported as a cancelled turn. Otherwise active is
                // cleared before -32603 is sent, so a client reacting to the error is not refused
                // as busy, and a failure to send that error is ignored.
                if (turn.control.cancelled.get()) {
                    finish(turn, true);
                } else {
                    System.err.println("Tiramisu ACP: " + e.getMessage());
                    if (active == turn) {
                        active = null;
                    }
                    try {
                        error(turn.id, -32603, "Agent request failed");
                    } catch (IOException ignored) {
                    }
                }
            } finally {
                // Clearing only while active is still this turn, then completing done, releases
                // the waiters in close, closeSession and run in every outcome.
                if (active == turn) {
                    active = null;
                }
                turn.done.complete(null);
            }
        });
    }

    private void finish(Active turn, boolean cancelled) {
        // active is cleared before the response goes out, so the client can start the next prompt
        // as soon as it reads the response.
        if (active == turn) {
            active = null;
        }
        try {
            // A $/cancel_request yields error -32800. Otherwise stopReason is cancelled if the
            // thread was interrupted or the control was cancelled, for example by a session/cancel
            // that arrived while the agent was finishing, and end_turn if neither happened.
            if (turn.requestCancelled) {
                error(turn.id, -32800, "Request cancelled");
            } else {
                result(turn.id, Json.obj("stopReason", cancelled || turn.control.cancelled.get() ? "cancelled" : "end_turn"));
            }
        } catch (IOException e) {
            // A write failure is not rethrown; the only effect is cancelling the turn's control.
            turn.control.cancel();
        }
    }

    private void cancel(Active turn, boolean request) {
        // The |= keeps requestCancelled true once any cancel for this turn was a request cancel,
        // even if a later session/cancel arrives.
        turn.requestCancelled |= request;
        turn.control.cancel();
    }

    /** Admits the ACP baseline text and resource-link content, failing safely on other blocks. */
    static String promptText(Object prompt) throws IOException {
        // These IOExceptions reach run, which answers -32602 with the message.
        if (!(prompt instanceof List)) {
            throw new IOException("prompt must be an array of text or resource_link content");
        }
        StringBuilder result = new StringBuilder();
        for (Object block : Json.array(prompt)) {
            String type = Json.atString(block, "type");
            String text;
            if (type.equals("text")) {
                Object value = Json.at(block, "text");
                // A text block whose text is missing or not a string fails the whole prompt
                // instead of being skipped.
                if (!(value instanceof String)) {
                    throw new IOException("Text content must be a string");
                }
                text = (String) value;
            } else if (type.equals("resource_link")) {
                String uri = Json.atString(block, "uri");
                if (uri.isBlank()) {
                    throw new IOException("Resource link must contain a URI");
                }
                text = "Resource: " + Json.atString(block, "name") + "\nURI: " + uri;
            } else {
                throw new IOException("Unsupported prompt content: " + type);
            }
            // Blocks are joined with a single newline between them and none before the first.
            if (!result.isEmpty()) {
                result.append('\n');
            }
            result.append(text);
        }
        // An empty array, or one whose joined text is only whitespace, is rejected after joining.
        if (result.toString().isBlank()) {
            throw new IOException("Prompt is empty");
        }
        return result.toString();
    }

    /** Streams agent events as session updates and gates tools through the allowlist, stored decisions and client permission. */
    private Agent.Events events(Active turn) {
        Entry entry = turn.entry;
        return new Agent.Events() {
            // Ids of hosted tool calls already announced: the first event for an id sends a
            // tool_call, and later events can only send the completion update.
            final Set<String> hosted = new HashSet<>();

            @Override
            public void text(String text) {
                try {
                    // Write failures are wrapped in UncheckedIOException and propagate out of the
                    // agent callback.
                    chunk(entry, "agent_message_chunk", text);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void tool(String id, String name, Object arguments) {
                try {
                    // Each tool call is first announced as pending; allow later moves it to
                    // in_progress only when it is permitted.
                    update(entry, Json.obj("sessionUpdate", "tool_call", "toolCallId", id, "title", name,
                            "kind", kind(name), "status", "pending", "rawInput", arguments));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void result(String id, Tools.Result value) {
                try {
                    toolResult(entry, id, value);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void usage(Session session) {
                // totals are read as input, output, cached and reasoning token counts in that
                // order, and size is always sent as 0.
                long[] totals = session.totals();
                try {
                    update(entry, Json.obj("sessionUpdate", "usage_update", "used", session.tokens(), "size", 0,
                            "_meta", Json.obj("inputTokens", totals[0], "outputTokens", totals[1],
                                    "cachedTokens", totals[2], "reasoningTokens", totals[3])));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void hosted(String id, String status, Object raw) {
                try {
                    if (hosted.add(id)) {
                        update(entry, Json.obj("sessionUpdate", "tool_call", "toolCallId", id,
                                "title", "web_search", "kind", "search", "status", "in_progress", "rawInput", raw));
                    }
                    // Only a completed status sends an update; any other status after the first
                    // event sends nothing.
                    if (status.equals("completed")) {
                        update(entry, Json.obj("sessionUpdate", "tool_call_update", "toolCallId", id,
                                "status", "completed", "rawOutput", raw));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean allow(String id, String name, Object arguments) throws Exception {
                // Yolo sessions and the read and brave_search tools skip asking. Otherwise a
                // stored always-decision wins, and the client is asked only when there is none.
                boolean decided = entry.yolo || Set.of("read", "brave_search").contains(name);
                if (!decided) {
                    Boolean persistent = entry.permissions.get(name);
                    decided = persistent != null ? persistent : permission(turn, id, name, arguments);
                }
                // Only allowed calls are moved to in_progress; a denial sends no update from here.
                if (decided) {
                    update(entry, Json.obj("sessionUpdate", "tool_call_update", "toolCallId", id, "status", "in_progress"));
                }
                return decided;
            }
        };
    }

    private boolean permission(Active turn, String toolCallId, String name, Object arguments) throws Exception {
        // The turn's control is checked before any request goes out and again once the reply
        // arrives.
        turn.control.check();
        // Ids are strings such as tiramisu-permission-1, then -2. The future is registered before
        // sending, so a reply read immediately by the reader thread finds it.
        String id = "tiramisu-permission-" + requestIds.incrementAndGet();
        CompletableFuture<Object> response = new CompletableFuture<>();
        requests.put(Wire.key(id), response);
        List<Object> options = List.of(
                Json.obj("optionId", "allow_once", "name", "Allow once", "kind", "allow_once"),
                Json.obj("optionId", "allow_always", "name", "Always allow this tool", "kind", "allow_always"),
                Json.obj("optionId", "reject_once", "name", "Reject once", "kind", "reject_once"),
                Json.obj("optionId", "reject_always", "name", "Always reject this tool", "kind", "reject_always"));
        try {
            send(Json.obj("jsonrpc", "2.0", "id", id, "method", "session/request_permission", "params", Json.obj(
                    "sessionId", turn.entry.session.id,
                    "toolCall", Json.obj("toolCallId", toolCallId, "title", name, "kind", kind(name),
                            "status", "pending", "rawInput", arguments),
                    "options", options)));
            // The pending future is handed to the turn's control while waiting, and the finally
            // block clears it again.
            turn.control.request(response);
            // The wait is bounded by api_timeout seconds; a timeout becomes an IOException that
            // fails the turn with -32603 unless the turn was cancelled.
            Object value = response.get(config.integer("api_timeout"), TimeUnit.SECONDS);
            turn.control.check();
            // Only a selected outcome can allow, so the cancelled outcome sent at end of input, or
            // any other shape, denies the tool.
            boolean selected = "selected".equals(Json.atString(value, "outcome", "outcome"));
            if (!selected) {
                return false;
            }
            String option = Json.atString(value, "outcome", "optionId");
            // Always-options are stored per tool name for the life of this Entry; for example,
            // allow_always for bash lets later bash calls in this session pass without asking.
            if (option.equals("allow_always")) {
                turn.entry.permissions.put(name, true);
            } else if (option.equals("reject_always")) {
                turn.entry.permissions.put(name, false);
            }
            return option.equals("allow_once") || option.equals("allow_always");
        } catch (CancellationException e) {
            throw new InterruptedException("Permission request cancelled");
        } catch (ExecutionException e) {
            throw new IOException("Permission request failed", e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("Permission request timed out", e);
        } finally {
            // The future is removed whatever the outcome, so a late reply for this id is dropped
            // by run.
            requests.remove(Wire.key(id));
            turn.control.request(null);
        }
    }

    /** Streams an existing JSONL transcript to the client during load, never part of resume. */
    private void replay(Entry entry) throws IOException {
        // Records are replayed in transcript order: user text, then assistant text with its tool
        // calls marked pending, then tool results as completed or failed; other record types are
        // skipped.
        for (Map<String, Object> record : entry.session.records()) {
            switch (Json.str(record.get("type"))) {
                case "user":
                    chunk(entry, "user_message_chunk", Json.str(record.get("text")));
                    break;
                case "assistant":
                    String text = Json.str(record.get("text"));
                    // Empty assistant text, as for a message that only made tool calls, sends no
                    // chunk.
                    if (!text.isEmpty()) {
                        chunk(entry, "agent_message_chunk", text);
                    }
                    for (Object call : Json.array(record.get("calls"))) {
                        Object arguments;
                        try {
                            // Stored arguments are a JSON string; if it does not parse, an empty
                            // object is sent as rawInput.
                            arguments = Json.parse(Json.atString(call, "arguments"));
                        } catch (IllegalArgumentException e) {
                            arguments = Json.obj();
                        }
                        String name = Json.atString(call, "name");
                        update(entry, Json.obj("sessionUpdate", "tool_call", "toolCallId", Json.atString(call, "id"),
                                "title", name, "kind", kind(name), "status", "pending", "rawInput", arguments));
                    }
                    break;
                case "tool":
                    toolResult(entry, Json.str(record.get("id")),
                            new Tools.Result(Json.str(record.get("text")), Json.bool(record.get("error"))));
                    break;
                default:
                    break;
            }
        }
    }

    /** Mirrors a completed agent tool result as ACP content. */
    private void toolResult(Entry entry, String toolCallId, Tools.Result result) throws IOException {
        // The same text fills both the displayed content block and rawOutput, and the error flag
        // picks failed over completed.
        update(entry, Json.obj("sessionUpdate", "tool_call_update", "toolCallId", toolCallId,
                "status", result.error() ? "failed" : "completed",
                "content", List.of(Json.obj("type", "content", "content", Json.obj("type", "text", "text", result.text()))),
                "rawOutput", result.text()));
    }

    private static String kind(String name) {
        // Maps tool names onto ACP tool kinds; any name not listed falls back to other.
        return switch (name) {
            case "read" -> "read";
            case "write", "edit" -> "edit";
            case "bash" -> "execute";
            case "brave_search", "web_search" -> "search";
            default -> "other";
        };
    }

    private void chunk(Entry entry, String type, String text) throws IOException {
        update(entry, Json.obj("sessionUpdate", type, "content", Json.obj("type", "text", "text", text)));
    }

    private void update(Entry entry, Object update) throws IOException {
        // Updates are notifications with no id, addressed by the Entry's session id.
        send(Json.obj("jsonrpc", "2.0", "method", "session/update", "params",
                Json.obj("sessionId", entry.session.id, "update", update)));
    }

    private void result(Object id, Object value) throws IOException {
        send(Json.obj("jsonrpc", "2.0", "id", id, "result", value));
    }

    private void error(Object id, int code, String message) throws IOException {
        send(Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", code, "message", message)));
    }

    /** Writes exactly one compact JSON object per line under a serialized stdout lock. */
    private synchronized void send(Object message) throws IOException {
        // Once close has set closed, every send fails with EOFException instead of writing.
        if (closed) {
            throw new EOFException("ACP connection is closed");
        }
        // Write, newline and flush all happen under this object's monitor, so messages from the
        // reader and prompt threads never interleave within a line.
        output.write(Json.write(message));
        output.write('\n');
        output.flush();
    }

    @Override
    public void close() {
        // The running prompt is cancelled and given 5 seconds; a timeout or execution failure is
        // ignored and shutdown continues.
        Active turn = active;
        if (turn != null) {
            cancel(turn, false);
            try {
                turn.done.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException ignored) {
            }
        }
        // Every open Entry stops its MCP servers before the map is emptied.
        sessions.values().forEach(Entry::close);
        sessions.clear();
        // Pending permission futures are cancelled, which permission turns into
        // InterruptedException for a turn still waiting on one.
        requests.values().forEach(request -> request.cancel(true));
        requests.clear();
        http.close();
        // closed is set last, under the same monitor as send, so updates sent while waiting above
        // still go out.
        synchronized (this) {
            closed = true;
        }
    }
}
