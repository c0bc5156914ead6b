/*
 * The installable web app behind --pwa: an HTTP server (com.sun.net.httpserver) that serves the page,
 * manifest, service worker and icon from the tiramisu/pwa resources and a small JSON API the page
 * uses. Everything the page shows is one numbered event list that the page long-polls: Main's output
 * and errors, echoed lines, prompts and approval requests. A line from the page runs on one worker as
 * in the desktop GUI: a local command through Main.command, otherwise an agent turn; while it runs,
 * /cancel and Stop cancel it, /goal status and /goal pause run beside it and other text steers it.
 * With a token, a request must carry it as ?token= once (then kept in a cookie) or as that cookie.
 */
package tiramisu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Pwa {
    /** Files served without the token, so the browser can fetch them while installing. */
    static final Map<String, String> ASSETS = Map.of("/manifest.webmanifest", "application/manifest+json",
            "/sw.js", "text/javascript", "/icon.svg", "image/svg+xml");
    private final Main main;
    private final String token;
    private final List<Map<String, Object>> events = new ArrayList<>();
    /** Open prompts and approval requests by event number, completed by /answer. */
    private final Map<String, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
    /** The running line's Control and thread; both null while idle. */
    private volatile Control control;
    private volatile Thread task;

    Pwa(Main main, String token) {
        this.main = main;
        this.token = token;
    }

    /**
     * Refuses a non-loopback host without a token, builds Main for the current folder, attaches
     * itself, replays the conversation and serves until the process ends.
     */
    static void launch(Config config, boolean continueSession, String provider, String model, boolean noSession,
                       String host, Integer port, String token) throws Exception {
        var address = InetAddress.getByName(host == null ? "127.0.0.1" : host);
        if (!address.isLoopbackAddress() && token == null)
            throw new IllegalArgumentException("--pwa-host " + host + " is not loopback; give --pwa-token");
        var main = new Main(config, Path.of("").toAbsolutePath(), continueSession, provider, model, noSession);
        var pwa = new Pwa(main, token);
        main.pwa = pwa;
        main.discoverGui();
        for (var record : main.session.records()) {
            var type = Json.atString(record, "type");
            if (type.equals("user") || type.equals("assistant"))
                pwa.add(type.equals("user") ? "you" : "out", Json.atString(record, "text"), null);
        }
        var server = HttpServer.create(new InetSocketAddress(address, port == null ? 8420 : port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", exchange -> { try (exchange) { pwa.handle(exchange); } catch (Exception error) { /* a failed request only closes its connection */ } });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { main.closeGui(); } catch (IOException ignored) {} }));
        server.start();
        var name = address.getHostAddress().contains(":") ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        System.out.println("Tiramisu web app: http://" + name + ":" + server.getAddress().getPort() + "/"
                + (token == null ? "" : "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
    }

    void output(String text, boolean error) { add(error ? "err" : "out", text, null); }

    /** Shows the prompt in the page (a password field when secret) and waits for its answer. */
    String requestInput(String prompt, boolean secret) throws IOException { return ask(secret ? "secret" : "prompt", prompt); }

    /** Appends one event and wakes the waiting polls; id is set for prompts and approval requests. */
    private synchronized void add(String kind, String text, String id) {
        var event = Json.obj("kind", kind, "text", text);
        if (id != null) event.put("id", id);
        events.add(event);
        notifyAll();
    }

    private String ask(String kind, String text) throws IOException {
        var answer = new CompletableFuture<String>();
        String id;
        synchronized (this) { id = Integer.toString(events.size()); waiting.put(id, answer); add(kind, text, id); }
        try { return answer.get(); }
        catch (Exception error) { throw new IOException("Input cancelled"); }
        finally { waiting.remove(id); add("answered", "", id); }
    }

    /** Main's events, plus approval in the page for every tool but read and brave_search when pwa_always_approve is 0. */
    Agent.Events events() {
        var base = main.events();
        return new Agent.Events() {
            public void text(String value) { base.text(value); }
            public void tool(String id, String name, Object arguments) { base.tool(id, name, arguments); }
            public void result(String id, Tools.Result result) { base.result(id, result); }
            public void hosted(String id, String type, Object raw) { base.hosted(id, type, raw); }
            public boolean allow(String id, String name, Object arguments) throws Exception {
                if (main.config.integer("pwa_always_approve") == 1 || name.equals("read") || name.equals("brave_search")) return true;
                return ask("approve", name + " " + Json.write(arguments)).equals("allow");
            }
        };
    }

    /** Handles one line from the page as Gui.submit does. */
    synchronized void submit(String line) {
        if (line.isBlank()) return;
        var active = control;
        if (active != null) {
            if (line.equals("/cancel")) stop();
            else if (line.equals("/goal status") || line.equals("/goal pause")) Thread.startVirtualThread(() -> {
                try { new Goals(main.agent, main.session).command(main.profile(), line.substring(6), new Control(), events()); }
                catch (Exception error) { output("Tiramisu: " + error.getMessage(), true); }
            });
            else if (line.startsWith("/") || line.startsWith("!")) output("Wait for the current operation before running a local command.", true);
            else { active.steering.add(line); add("you", "(steering) " + line, null); }
            return;
        }
        var current = control = new Control();
        add("you", line, null);
        add("busy", "", null);
        worker.submit(() -> {
            task = Thread.currentThread();
            try { if (!main.command(line)) main.agent.turn(main.profile(), main.session, line, current, events()); }
            catch (Exception error) { output("Tiramisu: " + (current.cancelled.get() ? "Interrupted by the user" : error.getMessage()), true); }
            finally {
                Thread.interrupted();
                synchronized (this) { task = null; control = null; add("idle", "", null); }
            }
        });
    }

    /** Cancels the running line and interrupts its worker, so a waiting prompt ends too. */
    void stop() {
        var active = control;
        if (active != null) active.cancel();
        var thread = task;
        if (thread != null) thread.interrupt();
    }

    private void handle(HttpExchange exchange) throws Exception {
        var path = exchange.getRequestURI().getPath();
        var given = parameter(exchange, "token");
        if (token != null && !ASSETS.containsKey(path)) {
            if (given != null && same(given)) {
                exchange.getResponseHeaders().add("Set-Cookie", "tiramisu_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                        + "; Max-Age=" + main.config.integer("pwa_session_days") * 86400L + "; Path=/; HttpOnly; SameSite=Strict");
                exchange.getResponseHeaders().add("Location", path);
                exchange.sendResponseHeaders(303, -1);
                return;
            }
            var cookie = "";
            for (var header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (var part : header.split(";\\s*")) if (part.startsWith("tiramisu_token=")) cookie = URLDecoder.decode(part.substring(15), StandardCharsets.UTF_8);
            if (!same(cookie)) { reply(exchange, 401, "text/plain", "Open the address with ?token= printed at start"); return; }
        }
        var body = Storage.text(exchange.getRequestBody().readAllBytes());
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /" -> reply(exchange, 200, "text/html; charset=utf-8", resource("index.html"));
            case "GET /events" -> reply(exchange, 200, "application/json", Json.write(poll(Integer.parseInt(parameter(exchange, "after")))));
            case "POST /send" -> { submit(Json.atString(Json.parse(body), "text")); reply(exchange, 200, "application/json", "{}"); }
            case "POST /stop" -> { stop(); reply(exchange, 200, "application/json", "{}"); }
            case "POST /answer" -> {
                var request = Json.parse(body);
                var answer = waiting.get(Json.atString(request, "id"));
                if (answer != null) answer.complete(Json.atString(request, "value"));
                reply(exchange, answer == null ? 404 : 200, "application/json", "{}");
            }
            default -> {
                if (exchange.getRequestMethod().equals("GET") && ASSETS.containsKey(path))
                    reply(exchange, 200, ASSETS.get(path), resource(path.substring(1)));
                else reply(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    private boolean same(String value) { return MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8)); }

    private static String parameter(HttpExchange exchange, String name) {
        var query = exchange.getRequestURI().getRawQuery();
        for (var pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /**
     * Events from the given number on, waiting up to 25 seconds for one to arrive; a number past
     * the list, from a page that outlived an earlier server, gets the shorter count at once.
     */
    private synchronized Map<String, Object> poll(int after) throws InterruptedException {
        long end = System.currentTimeMillis() + 25_000;
        while (events.size() == after && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return Json.obj("events", new ArrayList<>(events.subList(Math.min(after, events.size()), events.size())), "next", events.size());
    }

    private static String resource(String name) throws IOException {
        try (var stream = Pwa.class.getResourceAsStream("pwa/" + name)) { return new String(stream.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
