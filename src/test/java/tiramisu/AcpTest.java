/*
 * Runs `tiramisu acp` in its own JVM against the model stand-in and speaks ACP to it as a client
 * would, one test per job. MCP runs use the real filesystem server from node_modules.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Each test starts one or more acp child processes and talks JSON-RPC to them over stdin and
 * stdout. A background reader fills a queue that only until drains, so replies are taken in
 * arrival order.
 */
class AcpTest {
    /** One acp process: send writes a line, until reads replies and answers permission requests with answer. */
    static final class Client implements AutoCloseable {
        final Process process;
        final OutputStream input;
        /**
         * Filled by the reader thread that the constructor starts, with one map for each stdout
         * line; until is its only consumer.
         */
        final BlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
        /**
         * Holds every message until has taken off the queue, in order, including those that did
         * not end the wait; updates reads it, and tests clear it so they look only at what a later
         * request produced.
         */
        final List<Map<String, Object>> seen = new ArrayList<>();
        /**
         * The optionId sent back for each session/request_permission; it is read when the request
         * arrives, so changing it between prompts affects only later requests.
         */
        String answer = "allow_once";
        /**
         * Counts the permission requests answered across every session of this process.
         */
        int asked;

        Client(String... arguments) throws Exception {
            // The child runs as `acp` followed by any extra flags, such as --yolo.
            var args = new ArrayList<>(List.of("acp"));
            args.addAll(List.of(arguments));
            process = StandIn.builder(StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY), Path.of("."), args.toArray(String[]::new))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            input = process.getOutputStream();
            // Reading on a virtual thread lets the test thread block on the queue with a timeout
            // instead of blocking on the pipe.
            Thread.ofVirtual().start(() -> process.inputReader(StandardCharsets.UTF_8).lines()
                    .forEach(line -> replies.add(Json.object(Json.parse(line)))));
        }

        void send(Object message) throws Exception {
            // A String goes out verbatim, which lets a test send malformed JSON; anything else is
            // serialized. The newline ends the message for a line-delimited reader, and the flush
            // makes it reach the child at once.
            input.write(((message instanceof String text ? text : Json.write(message)) + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }

        /**
         * A notification has no id, so the server sends no reply to match.
         */
        void notify(String method, Object params) throws Exception {
            send(Json.obj("jsonrpc", "2.0", "method", method, "params", params));
        }

        /**
         * The 60-second limit applies to each message, not to the whole wait. A permission request
         * is answered before the predicate is tested, so a prompt that needs permission can still
         * finish while the caller waits for its reply.
         */
        Map<String, Object> until(Predicate<Map<String, Object>> done) throws Exception {
            while (true) {
                var message = replies.poll(60, TimeUnit.SECONDS);
                assertNotNull(message, "no reply from acp");
                seen.add(message);
                if ("session/request_permission".equals(message.get("method"))) {
                    asked++;
                    // The reply repeats the request's id so the server can pair the answer with
                    // its question.
                    send(Json.obj("jsonrpc", "2.0", "id", message.get("id"), "result",
                            Json.obj("outcome", Json.obj("outcome", "selected", "optionId", answer))));
                }
                if (done.test(message)) return message;
            }
        }

        Map<String, Object> request(Object id, String method, Object params) throws Exception {
            send(Json.obj("jsonrpc", "2.0", "id", id, "method", method, "params", params));
            // A message that carries a method is a request or notification from the server, even
            // if its id is equal. Ids are compared with equals, which checks type as well as
            // value, so callers pass long ids such as 2L.
            return until(message -> id.equals(message.get("id")) && !message.containsKey("method"));
        }

        /**
         * Uses ids 0 and 1, so later calls on this client start at 2. Extra arguments are
         * key/value pairs added to the session/new params; passing "mcpServers" with a list
         * replaces the empty default. A trailing odd element is skipped by the index + 1 bound.
         */
        String session(Path cwd, Object... extra) throws Exception {
            request(0L, "initialize", Json.obj("protocolVersion", 1));
            var params = Json.obj("cwd", cwd.toString(), "mcpServers", List.of());
            for (int index = 0; index + 1 < extra.length; index += 2) params.put((String) extra[index], extra[index + 1]);
            return Json.atString(request(1L, "session/new", params), "result", "sessionId");
        }

        Map<String, Object> prompt(long id, String session, String text) throws Exception {
            // Wraps the text in one text content block. It returns only the final response, after
            // until has consumed every update and permission request that came before it.
            return request(id, "session/prompt", Json.obj("sessionId", session, "prompt", List.of(Json.obj("type", "text", "text", text))));
        }

        /** The session/update payloads seen so far, as JSON text. */
        String updates() {
            // Serializing the list lets tests search it with contains; an empty list yields "[]".
            return Json.write(seen.stream().filter(message -> "session/update".equals(message.get("method")))
                    .map(message -> Json.at(message, "params", "update")).toList());
        }

        @Override
        public void close() throws Exception {
            // Closing stdin ends the child's input; the child gets 20 seconds to exit before it is
            // killed.
            input.close();
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }

    static String error(Map<String, Object> reply) {
        // Formats a reply such as "-32602 Invalid session ID" for a single assertEquals.
        return Json.atString(reply, "error", "code") + " " + Json.atString(reply, "error", "message");
    }

    @Test
    void initializeAuthenticateAndProtocolErrors() throws Exception {
        try (var client = new Client()) {
            assertEquals("-32001 Server not initialized", error(client.request(1L, "session/list", Json.obj())));
            // An unparsable line has no id to match, so the wait is for any message that carries
            // an error.
            client.send("{not json");
            assertEquals("-32700 Parse error", error(client.until(message -> message.containsKey("error"))));
            // The decimal 1.9 checks that a fractional version is refused, not read as 1.
            for (var version : List.<Object>of(2, new java.math.BigDecimal("1.9")))
                assertEquals("-32602 Tiramisu supports ACP protocol version 1", error(client.request(2L, "initialize", Json.obj("protocolVersion", version))));
            // Only a client that declares terminal auth capability is offered the tiramisu-login
            // method; the second client below, without it, gets an empty list.
            var reply = client.request(3L, "initialize", Json.obj("protocolVersion", 1, "clientCapabilities", Json.obj("auth", Json.obj("terminal", true))));
            assertEquals(1L, Json.at(reply, "result", "protocolVersion"));
            assertEquals("tiramisu-login", Json.atString(Json.array(Json.at(reply, "result", "authMethods")).get(0), "id"));
            assertEquals(Json.obj(), Json.at(client.request(4L, "authenticate", Json.obj("methodId", "tiramisu-login")), "result"));
        }
        try (var client = new Client()) {
            assertEquals(List.of(), Json.at(client.request(1L, "initialize", Json.obj("protocolVersion", 1)), "result", "authMethods"));
        }
    }

    @Test
    void promptStreamsUpdatesThroughMcpAndBash() throws Exception {
        // The real path is used so that the same directory string appears in cwd, in the server
        // arguments and in the list_directory call.
        var cwd = Files.createTempDirectory("acp-cwd").toRealPath();
        Files.writeString(cwd.resolve("notes.txt"), "hello");
        // Picks the first executable named node on PATH; orElseThrow fails the test if there is
        // none.
        var node = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(directory -> Path.of(directory, "node"))
                .filter(Files::isExecutable).findFirst().orElseThrow().toString();
        // The filesystem server takes its script and the one directory it may serve as arguments.
        var server = Json.obj("name", "files", "command", node, "args", List.of(
                Path.of("node_modules/@modelcontextprotocol/server-filesystem/dist/index.js").toAbsolutePath().toString(), cwd.toString()), "env", List.of());
        try (var client = new Client()) {
            // yoloMode in _meta lets the bash call run without a permission request, which the
            // asked count of 0 confirms.
            var session = client.session(cwd, "mcpServers", List.of(server), "_meta", Json.obj("yoloMode", true));
            var reply = client.prompt(2L, session, "list it\ncall list_directory {\"path\":\"" + cwd + "\"}\ncall bash {\"command\":\"echo made > made.txt; ls\"}");
            assertEquals("end_turn", Json.at(reply, "result", "stopReason"));
            var updates = client.updates();
            // The expected title prefix shows that the prompt's newlines become spaces in the
            // session title.
            for (var part : List.of("\"user_message_chunk\"", "\"session_info_update\",\"title\":\"list it call list_directory",
                    "\"title\":\"list_directory\"", "\"rawOutput\":\"[FILE] notes.txt\"", "\"title\":\"bash\"",
                    "\"rawOutput\":\"made.txt\\nnotes.txt\\n", "\"usage_update\"", "\"agent_message_chunk\""))
                assertTrue(updates.contains(part), part + " in " + updates);
            assertEquals(0, client.asked);
        }
    }

    @Test
    void permissionAnswersAndYolo() throws Exception {
        var cwd = Files.createTempDirectory("acp-cwd").toRealPath();
        try (var client = new Client()) {
            var session = client.session(cwd);
            // Each answer covers one prompt. reject_once, allow_once and allow_always are each
            // asked, and allow_always makes the fourth prompt run unasked, so asked reaches 3.
            client.answer = "reject_once";
            client.prompt(2L, session, "call bash {\"command\":\"echo one\"}");
            client.answer = "allow_once";
            client.prompt(3L, session, "call bash {\"command\":\"echo two\"}");
            client.answer = "allow_always";
            client.prompt(4L, session, "call bash {\"command\":\"echo three\"}");
            client.prompt(5L, session, "call bash {\"command\":\"echo four\"}");
            assertEquals(3, client.asked);
            // A new session in the same process does not inherit allow_always: "five" is asked,
            // and reject_always then refuses "six" without asking, so asked reaches 4.
            var other = Json.atString(client.request(6L, "session/new", Json.obj("cwd", cwd.toString(), "mcpServers", List.of())), "result", "sessionId");
            client.answer = "reject_always";
            client.prompt(7L, other, "call bash {\"command\":\"echo five\"}");
            client.prompt(8L, other, "call bash {\"command\":\"echo six\"}");
            assertEquals(4, client.asked);
            var updates = client.updates();
            // The updates are JSON text, so an output line ending in a newline appears as
            // backslash-n, which is what "one\\n" matches.
            assertFalse(updates.contains("one\\n"));
            assertTrue(updates.contains("\"rawOutput\":\"two\\n") && updates.contains("\"rawOutput\":\"four\\n"), updates);
            assertFalse(updates.contains("five\\n") || updates.contains("six\\n"));
        }
        // The --yolo flag grants every session of this process permission without a request.
        try (var client = new Client("--yolo")) {
            client.prompt(2L, client.session(cwd), "call bash {\"command\":\"echo seven\"}");
            assertEquals(0, client.asked);
            assertTrue(client.updates().contains("\"rawOutput\":\"seven\\n"));
        }
    }

    @Test
    void cancelBusyAndCancelRequest() throws Exception {
        var cwd = Files.createTempDirectory("acp-cwd").toRealPath();
        try (var client = new Client("--yolo")) {
            var session = client.session(cwd);
            var slow = Json.obj("sessionId", session, "prompt", List.of(Json.obj("type", "text", "text", "call bash {\"command\":\"sleep 5\"}")));
            // Matches a tool-call update whose status is in_progress, meaning the sleep has
            // started.
            Predicate<Map<String, Object>> running = message -> "in_progress".equals(Json.at(message, "params", "update", "status"));
            // Sent without waiting, because request would block until the prompt finishes.
            client.send(Json.obj("jsonrpc", "2.0", "id", 2L, "method", "session/prompt", "params", slow));
            client.until(running);
            assertEquals("-32001 Agent is busy; finish or cancel the active prompt", error(client.request(3L, "session/prompt", slow)));
            // Both prompts run a 5-second sleep. An elapsed time under 5 seconds shows that
            // neither cancel waited for its sleep to end.
            long start = System.nanoTime();
            client.notify("session/cancel", Json.obj("sessionId", session));
            // session/cancel ends the prompt with a normal result whose stopReason is cancelled;
            // $/cancel_request below ends it with error -32800 instead.
            assertEquals("cancelled", Json.at(client.until(message -> Long.valueOf(2).equals(message.get("id"))), "result", "stopReason"));
            client.send(Json.obj("jsonrpc", "2.0", "id", 4L, "method", "session/prompt", "params", slow));
            client.until(running);
            // requestId names the JSON-RPC id of the prompt being cancelled.
            client.notify("$/cancel_request", Json.obj("requestId", 4L));
            assertEquals("-32800 Request cancelled", error(client.until(message -> Long.valueOf(4).equals(message.get("id")))));
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }

    @Test
    void listLoadResumeCloseAndRefusals() throws Exception {
        var cwd = Files.createTempDirectory("acp-cwd").toRealPath();
        var other = Files.createTempDirectory("acp-other").toRealPath();
        try (var client = new Client("--yolo")) {
            var session = client.session(cwd);
            client.prompt(2L, session, "call bash {\"command\":\"echo kept\"}");
            client.request(3L, "session/new", Json.obj("cwd", other.toString(), "mcpServers", List.of()));
            // The unfiltered list holds both sessions; filtering by cwd leaves only the first one.
            assertEquals(2, Json.array(Json.at(client.request(4L, "session/list", Json.obj()), "result", "sessions")).size());
            var listed = Json.array(Json.at(client.request(5L, "session/list", Json.obj("cwd", cwd.toString())), "result", "sessions"));
            assertEquals(List.of(session), listed.stream().map(item -> Json.atString(item, "sessionId")).toList());
            // The listed title is the text of the session's first prompt.
            assertEquals("call bash {\"command\":\"echo kept\"}", Json.atString(listed.get(0), "title"));
            var open = Json.obj("sessionId", session, "cwd", cwd.toString(), "mcpServers", List.of());
            // Clearing seen leaves only what session/load replays: the user message, the tool
            // output and the agent reply.
            client.seen.clear();
            assertEquals(Json.obj(), Json.at(client.request(6L, "session/load", open), "result"));
            var replayed = client.updates();
            assertTrue(replayed.contains("user_message_chunk") && replayed.contains("\"rawOutput\":\"kept\\n") && replayed.contains("agent_message_chunk"), replayed);
            client.seen.clear();
            assertEquals(Json.obj(), Json.at(client.request(7L, "session/resume", open), "result"));
            // session/resume reopens the session without replaying history, so no updates arrive.
            assertEquals("[]", client.updates());
            assertEquals(Json.obj(), Json.at(client.request(8L, "session/close", Json.obj("sessionId", session)), "result"));
            // After session/close, the session refuses prompts until it is loaded or resumed
            // again.
            assertEquals("-32002 Session is not open; load or resume it first", error(client.prompt(9L, session, "hello")));
            assertEquals("-32602 Invalid session ID", error(client.request(10L, "session/load", Json.obj("sessionId", "../x", "cwd", cwd.toString(), "mcpServers", List.of()))));
            assertEquals("-32002 Session not found", error(client.request(11L, "session/resume", Json.obj("sessionId", "nothing", "cwd", cwd.toString(), "mcpServers", List.of()))));
            assertEquals("-32602 Working directory mismatch", error(client.request(12L, "session/resume", Json.obj("sessionId", session, "cwd", other.toString(), "mcpServers", List.of()))));
            assertEquals("-32602 mcpServers array is required", error(client.request(13L, "session/resume", Json.obj("sessionId", session, "cwd", cwd.toString()))));
            // /bin/false exits at once, so session/new fails with an error that names the server.
            var broken = Json.obj("name", "broken", "command", "/bin/false", "args", List.of(), "env", List.of());
            assertTrue(error(client.request(14L, "session/new", Json.obj("cwd", cwd.toString(), "mcpServers", List.of(broken)))).startsWith("-32602 MCP server broken failed"));
        }
    }
}
