/*
 * Client for the stdio MCP servers of one session or window. validate checks one server entry as
 * the settings show it, {"name", "command": "/absolute/executable", "args": [...], "env": [{"name",
 * "value"}]}. start runs each server in the working folder, does the initialize handshake and
 * lists its tools over newline-delimited JSON-RPC 2.0 on the child's stdin and stdout; schemas
 * offers those tools in the neutral {name, description, parameters} form, and call runs one with
 * tools/call. Every wait is bounded by a timeout and by the Control passed in: the pending reply
 * is registered as the Control's request, so a cancel ends the wait and the server is told with
 * notifications/cancelled. close ends every server process.
 */
package tiramisu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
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

final class Mcp {
    private final Config config;
    private final List<Server> servers = new ArrayList<>();
    /** Tool name to its server; the first server offering a name keeps it. */
    private final Map<String, Server> owners = new LinkedHashMap<>();
    private final List<Object> schemas = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    /** One running server: its process, its stdin and the replies it still owes, keyed by Wire.key of the id. */
    private final class Server {
        final String name;
        final Process process;
        final OutputStream input;
        final Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();

        Server(String name, Process process) {
            this.name = name;
            this.process = process;
            input = process.getOutputStream();
            Thread.ofVirtual().name("tiramisu-mcp-" + name).start(this::read);
        }

        /** Completes pending requests from the replies on stdout; at the end of output the rest fail. */
        private void read() {
            var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = Wire.line(reader)) != null) {
                    Map<String, Object> message;
                    try {
                        message = Json.object(Json.parse(line));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    Object id = message.get("id");
                    if (message.containsKey("method")) {
                        // The client offers no capabilities, so a request from the server is
                        // answered as unknown and a notification is dropped.
                        if (Wire.validId(id))
                            send(Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", -32601, "message", "Method not found")));
                        continue;
                    }
                    var future = Wire.validId(id) ? pending.remove(Wire.key(id)) : null;
                    if (future == null) continue;
                    if (message.containsKey("error"))
                        future.completeExceptionally(new IOException(Json.atString(message, "error", "message")));
                    else future.complete(message.get("result"));
                }
            } catch (IOException ignored) {
            }
            pending.values().forEach(future -> future.completeExceptionally(new IOException("server exited")));
        }

        synchronized void send(Object message) throws IOException {
            input.write((Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }

        /**
         * Sends one request and waits up to seconds for its result. A cancel through control
         * throws InterruptedException; a cancel or timeout also sends notifications/cancelled.
         */
        Object request(String method, Object params, long seconds, Control control) throws Exception {
            control.check();
            long id = ids.incrementAndGet();
            var future = new CompletableFuture<Object>();
            pending.put(Wire.key(id), future);
            boolean answered = false;
            try {
                if (!process.isAlive()) throw new IOException("server exited");
                send(Json.obj("jsonrpc", "2.0", "id", id, "method", method, "params", params));
                control.request(future);
                Object result = future.get(seconds, TimeUnit.SECONDS);
                answered = true;
                return result;
            } catch (CancellationException e) {
                throw new InterruptedException("Interrupted by the user");
            } catch (ExecutionException e) {
                answered = true;
                throw new IOException(e.getCause().getMessage(), e.getCause());
            } catch (TimeoutException e) {
                throw new IOException(method + " timed out after " + seconds + " seconds");
            } finally {
                control.request(null);
                pending.remove(Wire.key(id));
                if (!answered && process.isAlive()) {
                    try {
                        send(Json.obj("jsonrpc", "2.0", "method", "notifications/cancelled", "params", Json.obj("requestId", id)));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    Mcp(Config config) {
        this.config = config;
    }

    /** Checks one server entry and adds its name to names; the message suits the settings dialog. */
    static void validate(Object server, Set<String> names) throws IOException {
        if (!(server instanceof Map<?, ?>)) throw new IOException("Each MCP server must be an object");
        if (!(Json.at(server, "name") instanceof String name) || name.isBlank())
            throw new IOException("Each MCP server needs a non-empty name");
        if (!names.add(name)) throw new IOException("MCP server name is used twice: " + name);
        if (!(Json.at(server, "command") instanceof String command) || !Path.of(command).isAbsolute())
            throw new IOException("MCP server " + name + ": command must be an absolute path");
        Object args = Json.at(server, "args"), env = Json.at(server, "env");
        if (args != null && (!(args instanceof List<?> list) || !list.stream().allMatch(String.class::isInstance)))
            throw new IOException("MCP server " + name + ": args must be an array of strings");
        if (env != null && (!(env instanceof List<?> list) || !list.stream().allMatch(entry ->
                Json.at(entry, "name") instanceof String key && !key.isEmpty() && Json.at(entry, "value") instanceof String)))
            throw new IOException("MCP server " + name + ": env must be an array of {\"name\", \"value\"} strings");
    }

    /** Validates the list, then starts and initializes every server; any failure closes them all. */
    void start(Object list, Path cwd, Control control) throws Exception {
        if (!(list instanceof List<?>)) throw new IOException("MCP servers must be an array");
        Set<String> names = new HashSet<>();
        for (Object server : Json.array(list)) validate(server, names);
        long seconds = config.integer("api_timeout");
        try {
            for (Object entry : Json.array(list)) {
                String name = Json.atString(entry, "name");
                try {
                    var command = new ArrayList<>(List.of(Json.atString(entry, "command")));
                    for (Object arg : Json.array(Json.at(entry, "args"))) command.add((String) arg);
                    var builder = new ProcessBuilder(command).directory(cwd.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
                    for (Object variable : Json.array(Json.at(entry, "env")))
                        builder.environment().put(Json.atString(variable, "name"), Json.atString(variable, "value"));
                    var server = new Server(name, builder.start());
                    servers.add(server);
                    server.request("initialize", Json.obj("protocolVersion", "2025-06-18", "capabilities", Json.obj(),
                            "clientInfo", Json.obj("name", "tiramisu", "version", Main.VERSION)), seconds, control);
                    server.send(Json.obj("jsonrpc", "2.0", "method", "notifications/initialized"));
                    String cursor = null;
                    do {
                        Object page = server.request("tools/list", cursor == null ? Json.obj() : Json.obj("cursor", cursor), seconds, control);
                        for (Object tool : Json.array(Json.at(page, "tools"))) {
                            String toolName = Json.atString(tool, "name");
                            if (toolName.isEmpty() || owners.putIfAbsent(toolName, server) != null) continue;
                            Object parameters = Json.at(tool, "inputSchema");
                            schemas.add(Json.obj("name", toolName, "description", Json.atString(tool, "description"),
                                    "parameters", parameters == null ? Json.obj("type", "object") : parameters));
                        }
                        cursor = Json.at(page, "nextCursor") instanceof String next && !next.isEmpty() ? next : null;
                    } while (cursor != null);
                } catch (IOException e) {
                    throw new IOException("MCP server " + name + " failed: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    List<Object> schemas() {
        return schemas;
    }

    boolean has(String name) {
        return owners.containsKey(name);
    }

    /** Runs tools/call; the text parts of the content are joined by newlines and isError is kept. */
    Tools.Result call(String name, Map<String, Object> arguments, Control control) throws Exception {
        Server server = owners.get(name);
        if (server == null) throw new IOException("Unknown MCP tool: " + name);
        Object result = server.request("tools/call", Json.obj("name", name, "arguments", arguments), config.integer("tool_timeout"), control);
        var text = new StringBuilder();
        for (Object part : Json.array(Json.at(result, "content"))) {
            if (!"text".equals(Json.at(part, "type"))) continue;
            if (!text.isEmpty()) text.append('\n');
            text.append(Json.atString(part, "text"));
        }
        return new Tools.Result(text.toString(), Json.bool(Json.at(result, "isError")));
    }

    /** Closes each server's stdin and ends its process with any children. */
    void close() {
        for (Server server : servers) {
            try {
                server.input.close();
            } catch (IOException ignored) {
            }
            Control.kill(server.process);
        }
        servers.clear();
        owners.clear();
        schemas.clear();
    }
}
