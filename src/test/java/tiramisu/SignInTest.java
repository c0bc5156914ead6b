/*
 * Sign-in as a user runs it against the stand-ins: API keys checked before they are saved, ollama
 * and custom endpoints, device codes approved by opening the printed URL while the program polls,
 * browser redirects pasted back, chat and subscription usage on the tokens, refresh and sign-out.
 */
package tiramisu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs the compiled program in its own JVM through StandIn, typing lines on stdin and
 * checking the captured stdout and stderr. The JUnit folder is the working directory, while each
 * env() call gives a new TIRAMISU_HOME, so saved credentials are not carried from one run's home
 * into another.
 */
class SignInTest {
    @TempDir Path folder;

    /**
     * Like StandIn.run, but the first "Open URL" line is opened as a browser would while the
     * program waits: a device page is fetched, an authorize page's redirect is pasted back. Then
     * rest is typed and stdin closes.
     */
    static StandIn.Result browse(Map<String, String> env, Path folder, String input, String rest, String... arguments)
            throws Exception {
        var child = StandIn.builder(env, folder, arguments).start();
        // The read loop below ends only when the child closes stdout, so a forcible kill after 90
        // seconds keeps a program that never exits from hanging the test.
        CompletableFuture.delayedExecutor(90, TimeUnit.SECONDS).execute(child::destroyForcibly);
        // Stderr is drained on another thread so that a full error pipe cannot block the child
        // while this thread reads stdout line by line.
        var err = CompletableFuture.supplyAsync(() -> {
            try { return new String(child.getErrorStream().readAllBytes(), UTF_8); } catch (IOException e) { return ""; }
        });
        var stdin = child.getOutputStream();
        stdin.write(input.getBytes(UTF_8));
        // The input is flushed but stdin stays open, so the program keeps waiting for more input
        // while its sign-in URL is being read.
        stdin.flush();
        var out = new StringBuilder();
        var reader = new BufferedReader(new InputStreamReader(child.getInputStream(), UTF_8));
        for (String line; (line = reader.readLine()) != null; out.append(line).append('\n')) {
            var open = Pattern.compile("Open (http\\S+)").matcher(line);
            // Setting stdin to null after the first match means only the first "Open URL" line is
            // acted on, and every later line is just collected.
            if (stdin == null || !open.find()) continue;
            // The default HttpClient does not follow redirects, so an authorize page's 3xx reply
            // keeps its Location header. A device page only needs to be fetched.
            var page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(open.group(1))).build(),
                    HttpResponse.BodyHandlers.discarding());
            // When there is a Location, it is typed as its own line before rest. Otherwise only
            // rest is typed, as in the xai device flow, where just "hello\n/usage\n" follows.
            stdin.write((page.headers().firstValue("Location").map(url -> url + "\n").orElse("") + rest).getBytes(UTF_8));
            // Closing stdin gives the program end of input after rest, so it exits and the read
            // loop ends.
            stdin.close();
            stdin = null;
        }
        return new StandIn.Result(child.waitFor(), out.toString(), err.get());
    }

    @Test
    void keySignInChecksTheKeyAsksAgainAndEnterKeepsTheSavedOne() throws Exception {
        // Each provider gets its own env() and so a new home, which means the first /status of
        // every pass starts signed out.
        for (var provider : new String[] {"openrouter", "openai-api", "anthropic"}) {
            var env = StandIn.shared().env();
            // Openrouter first asks how to sign in. Answering 2 makes the next lines be read as
            // keys, while the other two providers ask for a key directly.
            var choose = provider.equals("openrouter") ? "2\n" : "";
            // First login: "wrong" is rejected and KEY is accepted, then a chat and a status.
            // Second login: "wrong" is rejected and an empty line cancels, keeping the saved key,
            // before the status, logout, status sequence.
            var result = StandIn.run(env, folder, "/login " + provider + "\n" + choose + "wrong\n" + StandIn.KEY + "\nhello\n/status\n"
                    + "/login " + provider + "\n" + choose + "wrong\n\n/status\n/logout\n/status\n");
            assertTrue(result.err().contains("HTTP 401; try another API key, or press Enter to cancel."), result.err());
            assertTrue(result.out().contains("Signed in to " + provider), result.out());
            assertTrue(result.out().contains("You said: hello"), provider + result.out() + result.err());
            assertTrue(result.err().contains("Sign-in cancelled; saved credential was not changed"), result.err());
            // The (?s) flag lets .* span lines, so the order is checked: two "yes" lines, then the
            // sign-out, then "no".
            assertTrue(result.out().matches("(?s).*Signed in: yes.*Signed in: yes.*Signed out of " + provider + ".*Signed in: no.*"), result.out());
        }
    }

    @Test
    void braveKeyIsChosenByNumberAndLeavesTheChatProvider() throws Exception {
        // A bare /login lists numbered choices, and 8 selects brave.
        var result = StandIn.run(StandIn.shared().env(), folder, "/login\n8\nwrong\n" + StandIn.KEY + "\n/status\n");
        assertTrue(result.out().contains("8) brave\nSelect a number: API key: "), result.out());
        assertTrue(result.err().contains("HTTP 403; try another API key"), result.err());
        assertTrue(result.out().contains("Signed in to brave-search"), result.out());
        // A search key does not change the chat provider: status still names openrouter and now
        // lists brave_search.
        assertTrue(result.out().contains("Provider: openrouter") && result.out().contains("Search tools: brave_search"), result.out());
        // With --provider brave on the command line, the menu is skipped and only the key is
        // typed.
        var flag = StandIn.run(StandIn.shared().env(), folder, StandIn.KEY + "\n", "--login", "--provider", "brave");
        assertTrue(flag.out().contains("Signed in to brave-search"), flag.out() + flag.err());
    }

    @Test
    void ollamaAndCustomEndpointsTakeUrlOptionalKeyAndFirstModel() throws Exception {
        var stand = StandIn.shared();
        var env = stand.env();
        // The URL is typed with /v1/ and a trailing slash, and the empty line after it skips the
        // optional key.
        var ollama = StandIn.run(env, folder, stand.base + "/ollama/v1/\n\n", "--login", "--provider", "ollama");
        assertTrue(ollama.out().contains("Signed in to ollama"), ollama.out() + ollama.err());
        var config = Files.readString(Path.of(env.get("TIRAMISU_HOME"), "config"));
        // The saved base has the /v1/ suffix trimmed, and the model recorded is the endpoint's
        // first one.
        assertTrue(config.contains("ollama_base=" + stand.base + "/ollama\n") && config.contains("model.ollama=llama3.2\n"), config);
        // For custom-lab the full chat/completions URL, the name Lab and an empty key are typed.
        // Then /provider with an empty answer precedes /logout custom-lab.
        var custom = StandIn.run(env, folder, "/login custom-lab\n" + stand.base + "/custom/v1/chat/completions\nLab\n\nhello\n"
                + "/provider\n\n/logout custom-lab\n/status\n");
        assertTrue(custom.out().contains("Signed in to custom-lab\nYou said: hello"), custom.out() + custom.err());
        assertTrue(custom.out().contains("8) custom-lab (Lab)\nSelect a number: Removed provider custom-lab"), custom.out());
        // Once the custom provider is removed, status falls back to openrouter.
        assertTrue(custom.out().contains("Provider: openrouter"), custom.out());
        assertFalse(Files.readString(Path.of(env.get("TIRAMISU_HOME"), "config")).contains("custom.lab"));
    }

    @Test
    void deviceCodeSignInThenChatUsageAndStatusOnTheTokens() throws Exception {
        // Here 1 picks the device-code method for openai, while xai asks no method question.
        // browse fetches the device URL while the program polls, then types the rest.
        var openai = browse(StandIn.shared().env(), folder, "/login openai\n1\n", "hello\n/usage\n/status\n");
        assertTrue(openai.out().contains("Signed in to openai\nYou said: hello"), openai.out() + openai.err());
        assertTrue(openai.out().contains("OpenAI ChatGPT\nplan: plus\n5 hours: "), openai.out());
        assertTrue(openai.out().contains("Signed in: yes"), openai.out());
        var xai = browse(StandIn.shared().env(), folder, "/login xai\n", "hello\n/usage\n");
        assertTrue(xai.out().contains("Signed in to xai\nYou said: hello"), xai.out() + xai.err());
        assertTrue(xai.out().contains("xAI Grok\nplan: SuperGrok\nused: "), xai.out());
    }

    @Test
    void browserSignInsTakeThePastedRedirect() throws Exception {
        var env = StandIn.shared().env();
        // With the flags, answering 2 takes the browser route: browse pastes the authorize page's
        // Location as the redirect URL, and nothing follows it.
        var openai = browse(env, folder, "2\n", "", "--login", "--provider", "openai");
        assertTrue(openai.out().contains("Paste the redirect URL or code: Signed in to openai"), openai.out() + openai.err());
        // A later -p run in the same home uses the saved tokens without another sign-in.
        assertTrue(StandIn.run(env, folder, "", "-p", "hello").out().contains("You said: hello"));
        // Here 1 takes openrouter's browser route, where the key test answered 2.
        var openrouter = browse(StandIn.shared().env(), folder, "/login openrouter\n1\n", "hello\n");
        assertTrue(openrouter.out().contains("Signed in to openrouter\nYou said: hello"), openrouter.out() + openrouter.err());
    }

    @Test
    void expiredTokensRefreshBeforeTheRequestAndARejectedOneOnce() throws Exception {
        // This test uses its own StandIn whose tokens last 2 seconds, and try-with-resources stops
        // it afterwards.
        try (var stand = StandIn.start("--token-lifetime", "2")) {
            var env = stand.env();
            assertEquals(0, browse(env, folder, "1\n", "", "--login", "--provider", "openai").code());
            // Waiting 2100 ms passes the 2-second lifetime, so the saved token is expired by its
            // own expires_at.
            Thread.sleep(2100);
            // /models sends one request without a retry, so only the refresh before it lets it pass.
            assertTrue(StandIn.run(env, folder, "", "-p", "/models").out().contains("gpt-5.6-sol"));
            var file = Path.of(env.get("TIRAMISU_HOME"), "auth.json");
            // Moving expires_at an hour ahead makes the program treat the token as fresh after the
            // server has expired it. The request is then rejected and must be refreshed and
            // retried once.
            Files.writeString(file, Files.readString(file).replaceFirst("\"expires_at\":\\d+", "\"expires_at\":" + (Instant.now().getEpochSecond() + 3600)));
            Thread.sleep(2100);
            var chat = StandIn.run(env, folder, "", "-p", "hello");
            // The output is stripped and compared exactly, so nothing but the reply may appear on
            // stdout.
            assertEquals("You said: hello", chat.out().strip(), chat.err());
        }
    }

    @Test
    void deviceFallbackStateCheckAndPollLimit() throws Exception {
        var stand = StandIn.shared();
        // With the auth base at /none, openai falls back from device codes to the authorize page
        // under that base. A poll interval of 0 and 2 polls make the xai timeout immediate.
        var env = stand.env("TIRAMISU_OPENAI_AUTH_BASE", stand.base + "/none", "TIRAMISU_DEVICE_POLL_INTERVAL", "0",
                "TIRAMISU_DEVICE_MAX_POLLS", "2");
        // The pasted callback carries state=forged instead of the state the program generated, so
        // the code must be refused.
        var fallback = StandIn.run(env, folder, "1\nhttp://localhost:1455/auth/callback?code=c&state=forged\n", "--login", "--provider", "openai");
        assertTrue(fallback.out().contains("Open " + stand.base + "/none/oauth/authorize?"), fallback.out());
        // Taking getLast checks that the refusal is the final stderr line.
        assertEquals("Tiramisu: Sign-in state did not match; start again", fallback.err().lines().toList().getLast());
        // With empty stdin nobody approves the device code, so xai stops after the two allowed
        // polls.
        var timedOut = StandIn.run(env, folder, "", "--login", "--provider", "xai");
        assertEquals("Tiramisu: Sign-in timed out; run /login xai again", timedOut.err().lines().toList().getLast());
        // Neither failed sign-in may write auth.json in this home.
        assertFalse(Files.exists(Path.of(env.get("TIRAMISU_HOME"), "auth.json")));
    }
}
