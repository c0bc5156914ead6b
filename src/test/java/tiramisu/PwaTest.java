/*
 * The web app's jobs: `--pwa` started as its own process against the model stand-in and driven
 * through the HTTP API its page uses, plus one headless Chromium run of the page itself.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Most tests share the one app process from startApp and read only their own events by advancing
 * its cursor; tests that need a restart or a fixed port start their own.
 */
class PwaTest {
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Every child process, chromedriver included, so stop can destroy them all after the tests.
     */
    static final List<Process> PROCESSES = new ArrayList<>();
    static Server app;
    /**
     * Working directory of the app processes; it holds notes.txt and receives files the tools
     * write.
     */
    static Path folder;

    /** One running `--pwa` process: its address, token cookie, the next event to read and the process. */
    record Server(String base, String cookie, int[] next, Process process) {
        /**
         * A null body sends none, and the cookie is attached only when withCookie is set, so the
         * tests can also see requests refused without it.
         */
        HttpResponse<String> call(String method, String path, String body, boolean withCookie) throws Exception {
            var request = HttpRequest.newBuilder(URI.create(base + path)).method(method, body == null
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (withCookie) request.header("Cookie", cookie);
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * The reply is ignored; what the app does with the text arrives later as events.
         */
        void send(String text) throws Exception { call("POST", "send", Json.write(Json.obj("text", text)), true); }

        /** Reads events until one of the kind holds the text; returns it. */
        Map<String, Object> await(String kind, String text) throws Exception {
            // Gives up after 30 seconds, so a missing event fails the test instead of hanging it.
            var end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                // next is a one-element array so the record, whose fields are final, can still
                // move its cursor between calls.
                var reply = Json.object(Json.parse(call("GET", "events?after=" + next[0], null, true).body()));
                var events = Json.array(reply.get("events"));
                for (int index = 0; index < events.size(); index++) {
                    var event = Json.object(events.get(index));
                    // contains("") always holds, so await("idle", "") takes the first idle event.
                    if (Json.atString(event, "kind").equals(kind) && Json.atString(event, "text").contains(text)) {
                        // Moves the cursor just past the match, so events after it in this batch
                        // are read again next time; next[0] = 5 and a match at index 2 give 8.
                        next[0] += index + 1;
                        return event;
                    }
                }
                // No match in this batch: jump to the next cursor the reply reports and poll
                // again.
                next[0] = (int) Json.number(reply.get("next"), 0);
            }
            throw new AssertionError("No " + kind + " event with " + text);
        }

        /**
         * Answers a prompt, secret or approve event by its id; the tests send "allow", "deny", a
         * menu number or a key.
         */
        void answer(Map<String, Object> event, String value) throws Exception {
            call("POST", "answer", Json.write(Json.obj("id", event.get("id"), "value", value)), true);
        }
    }

    static Server start(Map<String, String> env, Path directory, String... arguments) throws Exception {
        // Uses the running JVM's java executable, or "java" if unknown, with target/classes and
        // the location holding JLine's Terminal as the classpath; the token has a semicolon, so it
        // shows up percent-encoded as t0k%3Ben.
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
                Path.of("target/classes").toAbsolutePath() + java.io.File.pathSeparator
                        + Path.of(org.jline.terminal.Terminal.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "tiramisu.Main", "--pwa", "--pwa-port", "0", "--pwa-token", "t0k;en"));
        // Extra arguments go after the defaults; the Chromium test passes its own --pwa-port this
        // way.
        command.addAll(List.of(arguments));
        var builder = new ProcessBuilder(command).directory(directory.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Drops inherited TIRAMISU_ settings and API keys, so only env configures the child.
        builder.environment().keySet().removeIf(name -> name.startsWith("TIRAMISU_") || name.endsWith("_API_KEY"));
        builder.environment().putAll(env);
        var process = builder.start();
        PROCESSES.add(process);
        // Blocks until the child prints its first stdout line, which must end with the token URL.
        var line = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream())).readLine();
        assertTrue(line.endsWith("/?token=t0k%3Ben"), line);
        return new Server(line.replaceFirst(".*(http://\\S+/)\\?token=.*", "$1"), "tiramisu_token=t0k%3Ben", new int[1], process);
    }

    @BeforeAll
    static void startApp() throws Exception {
        folder = Files.createTempDirectory("tiramisu-pwa-");
        Files.writeString(folder.resolve("notes.txt"), "tiramisu notes");
        // Approval is left to the page, and the 7-day session is what the Max-Age check expects.
        app = start(StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY, "TIRAMISU_PWA_ALWAYS_APPROVE", "0",
                "TIRAMISU_PWA_SESSION_DAYS", "7"), folder);
    }

    @AfterAll
    static void stop() { PROCESSES.forEach(Process::destroy); }

    @Test
    void tokenIsRequiredAndKeptInACookie() throws Exception {
        // Without the cookie, the page, the API and a wrong token are all answered with 401.
        assertEquals(401, app.call("GET", "", null, false).statusCode());
        assertEquals(401, app.call("POST", "send", "{\"text\":\"/status\"}", false).statusCode());
        assertEquals(401, app.call("GET", "?token=wrong", null, false).statusCode());
        var opened = app.call("GET", "?token=t0k%3Ben", null, false);
        // The right token redirects and sets the cookie; Max-Age 604800 is 7 days × 86400 seconds.
        assertEquals(303, opened.statusCode());
        assertTrue(opened.headers().firstValue("Set-Cookie").orElseThrow().startsWith(app.cookie() + "; Max-Age=604800;"));
        // With the cookie the page itself comes back, recognized by its manifest link.
        assertTrue(app.call("GET", "", null, true).body().contains("manifest.webmanifest"));
        // A blank token counts as none.
        for (var token : List.of(new String[0], new String[] {"--pwa-token", "  "})) {
            // Listening on all interfaces with no token, or only spaces, must end with exit code 1
            // and an error naming --pwa-token.
            var arguments = new ArrayList<>(List.of("--pwa-host", "0.0.0.0"));
            arguments.addAll(List.of(token));
            var refused = StandIn.run(StandIn.shared().env(), folder, "", arguments.toArray(String[]::new));
            assertEquals(1, refused.code());
            assertTrue(refused.err().contains("--pwa-token"), refused.err());
        }
    }

    @Test
    void localCommandsRunHereAndBangLinesGoToTheModel() throws Exception {
        app.send("/status");
        app.await("out", "Working directory: " + folder);
        // Waiting for idle ends the turn, so the next send starts a fresh one.
        app.await("idle", "");
        app.send("/help");
        // The help shown in the page lists /cancel but not /exit.
        assertFalse(app.await("out", "/cancel").get("text").toString().contains("/exit"));
        app.await("idle", "");
        // A line starting with ! is not run as a shell command; it reaches the model, which echoes
        // it.
        app.send("!echo hi");
        app.await("out", "You said: !echo hi");
        app.await("idle", "");
    }

    @Test
    void toolsWaitForAllowOrDenyInThePage() throws Exception {
        app.send("call write {\"path\":\"allowed.txt\",\"content\":\"yes\"}");
        // The approve event carries the call's text, and the answer goes back under that event's
        // id.
        app.answer(app.await("approve", "write {\"path\":\"allowed.txt\""), "allow");
        app.await("out", "Tool write returned");
        app.await("idle", "");
        app.send("call bash {\"command\":\"touch denied.txt\"}");
        app.answer(app.await("approve", "touch denied.txt"), "deny");
        app.await("out", "rejected by the user");
        app.await("idle", "");
        // Checked after idle: the allowed write happened and the denied command never ran.
        assertTrue(Files.exists(folder.resolve("allowed.txt")));
        assertFalse(Files.exists(folder.resolve("denied.txt")));
    }

    @Test
    void textSteersARunningTurnAndStopEndsIt() throws Exception {
        app.send("call bash {\"command\":\"sleep 2\"}");
        app.answer(app.await("approve", "sleep 2"), "allow");
        // Sent while sleep 2 runs; the text joins the running turn and is echoed before it goes
        // idle.
        app.send("mention the cake");
        app.await("out", "You said: mention the cake");
        app.await("idle", "");
        app.send("call bash {\"command\":\"sleep 30\"}");
        app.answer(app.await("approve", "sleep 30"), "allow");
        // Stop must end the 30-second sleep well within 10 seconds, reported as an interruption.
        var started = System.currentTimeMillis();
        app.call("POST", "stop", "", true);
        app.await("err", "Interrupted by the user");
        app.await("idle", "");
        assertTrue(System.currentTimeMillis() - started < 10_000);
    }

    @Test
    void loginTakesTheKeyTypedInThePage() throws Exception {
        app.send("/login openrouter");
        // Picks entry 2 of the menu; a rejected key brings HTTP 401 and the key prompt again.
        app.answer(app.await("prompt", "Select a number"), "2");
        app.answer(app.await("secret", "API key"), "wrong-key");
        app.await("err", "HTTP 401");
        app.answer(app.await("secret", "API key"), StandIn.KEY);
        app.await("out", "Signed in to openrouter");
        app.await("idle", "");
    }

    @Test
    void continueOpensTheNewestConversation() throws Exception {
        var env = StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY);
        // A print-mode run saves the conversation under TIRAMISU_HOME/sessions; -c must reopen it,
        // replay its reply and name the same file in /session.
        assertEquals(0, StandIn.run(env, folder, "", "-p", "remember the cake").code());
        var session = Files.list(Path.of(env.get("TIRAMISU_HOME"), "sessions")).findFirst().orElseThrow();
        var resumed = start(env, folder, "-c");
        resumed.await("out", "You said: remember the cake");
        resumed.send("/session");
        resumed.await("out", session.toString());
    }

    /**
     * Lets the OS pick a free port and closes the socket at once, so the port is only likely to
     * stay free.
     */
    static int freePort() throws Exception {
        try (var socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @Test
    void pageInChromiumShowsAnswersAndReadsARestartedServerFromTheStart() throws Exception {
        var env = StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY);
        // A fixed port lets the restarted server answer at the address the page already has open.
        var appPort = String.valueOf(freePort());
        var first = start(env, folder, "--pwa-port", appPort);
        int port = freePort();
        var driver = new ProcessBuilder("chromedriver", "--port=" + port).start();
        PROCESSES.add(driver);
        var base = "http://127.0.0.1:" + port + "/session";
        Object session = null;
        // Retries up to 50 times, 200 ms apart, while chromedriver is not yet listening and the
        // call throws IOException.
        for (int tries = 0; session == null && tries < 50; tries++)
            try { session = webDriver(base, Json.obj("capabilities", Json.obj("alwaysMatch", Json.obj("goog:chromeOptions", Json.obj(
                    "binary", "/usr/bin/chromium", "args", List.of("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                            "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                            "--user-data-dir=" + Files.createTempDirectory("chromium-")))))));
            } catch (java.io.IOException notYet) { Thread.sleep(200); }
        var page = base + "/" + Json.atString(session, "sessionId");
        // Opening the token URL in the browser sets its cookie.
        webDriver(page + "/url", Json.obj("url", first.base() + "?token=t0k%3Ben"));
        webDriver(page + "/execute/sync", Json.obj("args", List.of(), "script",
                "document.getElementById('message').value = 'call read {\"path\":\"notes.txt\"}'; document.getElementById('send').click();"));
        var text = transcript(page, "tiramisu notes");
        assertTrue(text.contains("→ read\nTool read returned:\n1: tiramisu notes"), text);
        // Destroy and waitFor before restarting, so the port is free for the second server.
        first.await("idle", "");
        first.process().destroy();
        first.process().waitFor();
        var second = start(env, folder, "--pwa-port", appPort);
        second.send("after the restart");
        text = transcript(page, "You said: after the restart");
        // The page, still open, must read the new server's events from the start, showing only the
        // new exchange and not the earlier read.
        assertEquals("> after the restart\nYou said: after the restart", text.strip());
        // Deletes the WebDriver session, which closes the browser.
        CLIENT.send(HttpRequest.newBuilder(URI.create(page)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The page's transcript once it shows the text, or as it is after 20 seconds. */
    static String transcript(String page, String text) throws Exception {
        var shown = "";
        // Up to 100 reads, sleeping 200 ms after each, about 20 seconds in all.
        for (int tries = 0; !shown.contains(text) && tries < 100; tries++, Thread.sleep(200))
            shown = Json.str(webDriver(page + "/execute/sync", Json.obj("args", List.of(), "script",
                    "return document.getElementById('transcript').innerText")));
        return shown;
    }

    static Object webDriver(String url, Object body) throws Exception {
        var reply = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build(),
                HttpResponse.BodyHandlers.ofString());
        // WebDriver wraps each result in "value"; session creation's sessionId and the script
        // results are read from it.
        return Json.at(Json.parse(reply.body()), "value");
    }
}
