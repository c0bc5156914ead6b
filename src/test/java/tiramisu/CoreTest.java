/*
 * Rules the chat jobs rest on: JSON text, the spliced request cache, storage limits, the session
 * transcript and its context view, and the HTTP client's retries and cancellation.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests call the classes directly, each with a Config rooted at the JUnit temporary home.
 */
class CoreTest {
    @TempDir Path home;

    /**
     * Builds a Config on the temporary home from alternating name and value pairs; the loop bound
     * drops a trailing name that has no value, and the message consumer discards every message.
     */
    Config config(String... pairs) throws IOException {
        var env = new java.util.HashMap<String, String>();
        for (int index = 0; index + 1 < pairs.length; index += 2) env.put(pairs[index], pairs[index + 1]);
        return new Config(home, env, message -> {});
    }

    @Test
    void jsonParsesTypesAndRefusesMalformedText() {
        // Surrounding spaces are accepted; integers come back as Long, fractions as BigDecimal,
        // and escapes are decoded.
        var value = Json.object(Json.parse(" {\"a\":[1,2.5,\"\\u00e9\\n\",true,null],\"b\":{}} "));
        // subList(0, 4) stops before the fifth element, the null.
        assertEquals(List.of(1L, new BigDecimal("2.5"), "é\n", true), Json.array(value.get("a")).subList(0, 4));
        // Writing re-escapes the newline but leaves é unescaped and keeps the keys in the order a,
        // b, with no spaces.
        assertEquals("{\"a\":[1,2.5,\"é\\n\",true,null],\"b\":{}}", Json.write(value));
        // Each text is malformed in its own way: empty, unclosed, trailing comma, missing colon,
        // leading zero, two values, unknown escape, cut-off literal, single quotes, and a raw
        // newline inside a string.
        for (var bad : List.of("", "{", "[1,]", "{\"a\" 1}", "01", "1 2", "\"\\x\"", "tru", "{'a':1}", "\"a\nb\""))
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        // A path through keys that do not exist yields an empty string instead of an exception.
        assertEquals("", Json.atString(value, "missing", "deeper"));
    }

    @Test
    void appendedHistoryIsSplicedIntoTheSameBytesAFullEncodeGives() throws IOException {
        for (var provider : List.of("openrouter", "openai-api", "anthropic")) {
            var profile = Profile.of(config(), provider, "m");
            // The cache keeps what earlier assemble calls encoded, so a later call with the same
            // history prefix has only the new items left to encode.
            var cache = new Provider.Cache();
            var history = new ArrayList<Map<String, Object>>();
            history.add(Json.obj("type", "user", "text", "first \"quoted\" é"));
            // The first assemble encodes the one-item history and fills the cache.
            Provider.assemble(profile, "system", history, List.of(), false, cache);
            history.add(Json.obj("type", "assistant", "provider", provider, "text", "reply", "calls",
                    List.of(Json.obj("id", "c1", "name", "read", "arguments", "{\"path\":\"a\"}")), "raw", List.of()));
            history.add(Json.obj("type", "tool", "id", "c1", "name", "read", "text", "1: x", "error", false));
            // The second assemble sees the same first item plus an assistant call and its tool
            // result, and its bytes must equal prepare's full encode.
            var spliced = Provider.assemble(profile, "system", history, List.of(), false, cache);
            assertEquals(Provider.prepare(profile, "system", history, List.of(), false).body(), spliced.body(), provider);
            // encodings stays at 1 after two assemble calls, so the second call reused the cached
            // prefix rather than encoding everything again.
            assertEquals(1, cache.encodings, provider);
            // An assistant item that emits nothing is passed over when looking for a merge.
            history.add(Json.obj("type", "assistant", "provider", provider, "text", "", "calls", List.of(), "raw", List.of()));
            history.add(Json.obj("type", "user", "text", "next"));
            // Even with an empty assistant item in front of the new user item, the spliced body
            // must still match the full encode byte for byte.
            assertEquals(Provider.prepare(profile, "system", history, List.of(), false).body(),
                    Provider.assemble(profile, "system", history, List.of(), false, cache).body(), provider);
        }
    }

    @Test
    void settingsReadWhileAnotherThreadWritesShowTheFileNotADefault() throws Exception {
        var config = config();
        // The value is set before the writer starts, so any other value read later could only come
        // from reading the file in the middle of a rewrite.
        config.set("provider", "anthropic");
        // A platform thread rewrites a different key 200 times, switching verbose between 0 and 1.
        var writer = Thread.ofPlatform().start(() -> {
            try { for (int round = 0; round < 200; round++) config.set("verbose", String.valueOf(round % 2)); }
            catch (IOException error) { throw new UncheckedIOException(error); }
        });
        var seen = new HashSet<String>();
        while (writer.isAlive()) seen.add(config.get("provider"));
        writer.join();
        // Only the stored value was ever seen, never a default.
        assertEquals(Set.of("anthropic"), seen);
    }

    @Test
    void storageLimitsTextAndRefusesBinary() throws IOException {
        // The limit counts UTF-8 bytes: "abc" is exactly 3 bytes and comes back whole.
        assertEquals("abc", Storage.limited("abc", 3));
        // "abé" is 4 bytes because é takes 2, so the cut falls before é, keeping "ab" and
        // appending CUT.
        assertEquals("ab" + Storage.CUT, Storage.limited("abé", 3));
        // A NUL byte marks the content as binary.
        assertThrows(IOException.class, () -> Storage.text(new byte[] {'a', 0, 'b'}));
        // A lone 0xff byte is not valid UTF-8 and is refused as well.
        assertThrows(IOException.class, () -> Storage.text(new byte[] {(byte) 0xff}));
        var file = home.resolve("state.json");
        // Each atomic call replaces the whole file, so the second write wins.
        Storage.atomic(file, "one");
        Storage.atomic(file, "two");
        assertEquals("two", Files.readString(file));
        // The listing holds only the target, so no temporary file is left beside it.
        try (var listing = Files.list(home)) { assertEquals(List.of(file), listing.toList()); }
    }

    @Test
    void sessionKeepsTranscriptTotalsAndCompactedContext() throws IOException {
        var config = config();
        // Session.create starts a new transcript file under the config home.
        var session = Session.create(config);
        session.user("hello");
        session.assistant("openrouter", "hi", List.of(), List.of());
        session.usage(10, 5, 2, 1, 15, true);
        // Adding Long.MAX_VALUE to the earlier 10 would overflow a long; the checks below expect
        // the first total and tokens() capped at Long.MAX_VALUE, while the other totals keep 5, 2
        // and 1.
        session.usage(Long.MAX_VALUE, 0, 0, 0, Long.MAX_VALUE, true);
        var kept = Json.obj("type", "user", "text", "latest");
        // A checkpoint record carries the summary of earlier talk and the records kept after
        // compaction.
        session.append(Json.obj("type", "checkpoint", "summary", "earlier talk", "retained", List.of(kept)));
        session.tool("c2", "bash", "ok", false);
        assertEquals(Long.MAX_VALUE, session.tokens());
        assertArrayEquals(new long[] {Long.MAX_VALUE, 5, 2, 1}, session.totals());
        // The context view starts at the last checkpoint: a user item carrying the summary, the
        // retained user record, and then what came after it, here the tool result.
        var context = session.contextRecords();
        assertEquals(List.of("user", "user", "tool"), context.stream().map(record -> record.get("type")).toList());
        assertTrue(context.getFirst().get("text").toString().contains("earlier talk"));
        // A second call returns the very same map objects, so the view is reused between calls
        // rather than rebuilt.
        for (int index = 0; index < context.size(); index++) assertSame(context.get(index), session.contextRecords().get(index));
        // latest reopens the newest transcript from disk and must read back the same records.
        var reopened = Session.latest(config);
        assertEquals(session.id, reopened.id);
        assertEquals(session.records(), reopened.records());
        // clearLocked takes a held lease; try-with-resources releases it after the clear, which
        // leaves the file empty.
        try (var lease = reopened.acquire()) { reopened.clearLocked(lease); }
        assertEquals(0, Files.size(session.file));
        // The id contains only letters, digits, dots, underscores and hyphens.
        assertTrue(session.id.matches("[A-Za-z0-9._-]+"));
    }

    @Test
    void httpRetriesTransientStatusesOnlyWhenAskedAndCancelAbortsAWait() throws Exception {
        var calls = new AtomicInteger();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /flaky alternates: odd-numbered calls get 503 with "busy", even-numbered calls get 200
        // with a JSON body.
        server.createContext("/flaky", exchange -> {
            var body = (calls.incrementAndGet() % 2 == 1 ? "busy" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(calls.get() % 2 == 1 ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try { Thread.sleep(10_000); } catch (InterruptedException ignored) {}
            exchange.close();
        });
        server.start();
        var url = "http://127.0.0.1:" + server.getAddress().getPort();
        // TIRAMISU_API_RETRIES allows one retry; try-with-resources closes the client when the
        // block ends.
        try (var http = new Http(config("TIRAMISU_API_RETRIES", "1"))) {
            // Call 1 gets 503, and since the last argument is true the single retry reaches call
            // 2's 200, whose body is parsed.
            assertEquals(Map.of("ok", true), http.json("GET", url + "/flaky", Map.of(), null, new Control(), true));
            // With false, call 3's 503 is not retried and is thrown as a Failure that carries the
            // status.
            var failure = assertThrows(Http.Failure.class, () -> http.json("GET", url + "/flaky", Map.of(), null, new Control(), false));
            assertEquals(503, failure.status);
            var control = new Control();
            var started = System.nanoTime();
            // After 300 ms a virtual thread cancels the control while the request waits on /slow,
            // which holds the exchange for 10 s.
            Thread.ofVirtual().start(() -> {
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                control.cancel();
            });
            // Cancelling ends the wait with an InterruptedException.
            assertThrows(InterruptedException.class, () -> http.request("GET", url + "/slow", Map.of(), (String) null, control, true));
            // Returning well within 5 s shows the wait was cut short instead of lasting the
            // server's 10 s.
            assertTrue(System.nanoTime() - started < 5_000_000_000L);
            // uri rejects a file: address with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> Http.uri("file:///etc/passwd"));
        } finally {
            server.stop(0);
        }
    }
}
