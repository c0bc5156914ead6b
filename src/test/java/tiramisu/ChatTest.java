/*
 * The start and the chat core, run as a user runs them: print mode through each provider family,
 * tools changing real files, local commands, and the plain line loop with its session options.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test drives the program through StandIn.run with an environment map, this test's folder as
 * working directory, the text to feed as input and the arguments, then checks the returned code,
 * out and err.
 */
class ChatTest {
    /**
     * JUnit gives each test a fresh empty directory, so files the tools write start from nothing
     * and are removed afterwards.
     */
    @TempDir Path folder;

    @Test
    void versionHelpAndArgumentErrors() throws Exception {
        // The shared environment with no extra variables is enough here, since every case below is
        // expected to end during argument handling.
        var env = StandIn.shared().env();
        assertEquals("0.1.0", StandIn.run(env, folder, "", "--version").out().strip());
        assertTrue(StandIn.run(env, folder, "", "-h").out().contains("/goal OBJECTIVE"));
        // Each key is split on spaces into arguments, and each must exit with code 1 and print
        // "Tiramisu: " followed by the value on standard error; Map.of has no fixed order, so no
        // case may depend on another.
        var errors = Map.of("--bogus", "Unknown argument: --bogus", "--model", "--model requires a value",
                "gui -p x", "GUI cannot be combined with ACP, login-only, print or yolo flags",
                "--yolo", "--always-approve and --yolo require acp", "--provider nope", "Unknown provider: nope");
        for (var entry : errors.entrySet()) {
            var result = StandIn.run(env, folder, "", entry.getKey().split(" "));
            // The key is passed as the message so that a failure names the arguments that broke.
            assertEquals(1, result.code(), entry.getKey());
            assertEquals("Tiramisu: " + entry.getValue(), result.err().strip());
        }
    }

    @Test
    void printModeAnswersThroughEveryFamilyAndItsToolsChangeFiles() throws Exception {
        var stand = StandIn.shared();
        // The four calls only give the expected result when they run in order: write creates the
        // file, read shows it, edit turns "one" into "two", and cat prints "two".
        var prompt = """
                call write {"path":"notes.txt","content":"one"}
                call read {"path":"notes.txt"}
                call edit {"path":"notes.txt","old_text":"one","new_text":"two"}
                call bash {"command":"cat notes.txt"}""";
        for (var provider : new String[] {"openrouter", "openai-api", "anthropic"}) {
            // Each provider family reads its key from its own variable; the switch maps the
            // provider id to the variable name handed to env.
            var key = switch (provider) { case "openrouter" -> "OPENROUTER_API_KEY"; case "openai-api" -> "OPENAI_API_KEY"; default -> "ANTHROPIC_API_KEY"; };
            var env = stand.env(key, StandIn.KEY);
            var hello = StandIn.run(env, folder, "", "--provider", provider, "-p", "hello there");
            assertEquals("You said: hello there", hello.out().strip(), provider + hello.err());
            // Deleting first makes the later "two" check prove that this provider's run wrote and
            // edited the file, not that an earlier loop pass did.
            Files.deleteIfExists(folder.resolve("notes.txt"));
            var tools = StandIn.run(env, folder, "", "--provider", provider, "-p", prompt);
            assertEquals(0, tools.code(), tools.err());
            assertEquals("two", Files.readString(folder.resolve("notes.txt")));
            // Tool progress lines go to standard error, marked with an arrow and the tool name,
            // while the tool output reaches standard output.
            assertTrue(tools.err().contains("→ write") && tools.err().contains("→ bash"), tools.err());
            // The cat output is followed on the next line by the bash tool's status line.
            assertTrue(tools.out().contains("two\n[exit status: 0]"), tools.out());
        }
        // A Messages call without arguments streams an empty partial_json piece.
        var bare = StandIn.run(stand.env("ANTHROPIC_API_KEY", StandIn.KEY), folder, "", "--provider", "anthropic", "-p", "call bash {}");
        // The argument-less call still reaches the bash tool, which reports the missing argument
        // as its result rather than ending the run.
        assertTrue(bare.out().contains("Missing string argument: command"), bare.out() + bare.err());
        // A key the server rejects ends the run with code 1, and the HTTP status is the whole
        // error text.
        var refused = StandIn.run(stand.env("OPENROUTER_API_KEY", "wrong"), folder, "", "-p", "hi");
        assertEquals(1, refused.code());
        assertEquals("Tiramisu: HTTP 401", refused.err().strip());
        // Port 1 on loopback normally refuses connections, so the request fails before any status
        // arrives, and the message names the host, the port and the exception class.
        var unreachable = StandIn.run(stand.env("OPENROUTER_API_KEY", StandIn.KEY, "TIRAMISU_OPENROUTER_ENDPOINT", "http://127.0.0.1:1/v1"), folder, "", "-p", "hi");
        assertEquals("Tiramisu: Request to 127.0.0.1:1 failed (ConnectException)", unreachable.err().strip());
    }

    @Test
    void printModeRunsLocalCommands() throws Exception {
        var env = StandIn.shared().env();
        // A leading "!" runs the rest of the line as a local shell command, and the output ends
        // with the same status line the bash tool uses.
        assertEquals("hi\n[exit status: 0]", StandIn.run(env, folder, "", "-p", "!echo hi").out().strip());
        // /status is answered without a request and reports the default provider, model and family
        // and that nothing is signed in.
        var status = StandIn.run(env, folder, "", "-p", "/status").out();
        assertTrue(status.contains("Provider: openrouter\nModel: openrouter/auto\nFamily: chat"), status);
        assertTrue(status.contains("Signed in: no"), status);
    }

    @Test
    void plainLoopRunsCommandsAndKeepsSessions() throws Exception {
        var env = StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY);
        // TIRAMISU_HOME is where the config file and the sessions folder live; both are read back
        // below.
        var home = Path.of(env.get("TIRAMISU_HOME"));
        // The script runs in one pass of the line loop; /exit stops reading, so the line "never"
        // after it must not appear in the output.
        var first = StandIn.run(env, folder, "first words\n/session\n/provider anthropic\n/model claude-x\n/config\n"
                + "/provider 1\n/usage\n/reload\n/new\nsecond words\n/clear\n/exit\nnever\n");
        assertTrue(first.out().contains("You said: first words"), first.out() + first.err());
        assertTrue(first.out().contains("Provider: anthropic") && first.out().contains("Model: claude-x"), first.out());
        assertTrue(first.out().contains("model.anthropic=claude-x") && first.out().contains("Session tokens: input "), first.out());
        assertTrue(first.out().contains("New session: ") && first.out().contains("Session cleared."), first.out());
        assertFalse(first.out().contains("never"));
        // /model is kept per provider as model.<provider>=value in the config file, so it lasts
        // beyond this run.
        assertTrue(Files.readString(home.resolve("config")).contains("model.anthropic=claude-x"));
        // A later start that says nothing leaves an empty transcript, which -c passes over.
        var conversation = first.out().lines().filter(line -> line.endsWith(".jsonl")).findFirst().orElseThrow();
        StandIn.run(env, folder, "", "-p", "/status");
        // -c must pass over the later empty transcripts and reopen the conversation whose path
        // /session printed first.
        assertTrue(StandIn.run(env, folder, "/session\n", "-c").out().contains(conversation));
        // Counting the files before and after shows --no-session adds none to the sessions folder,
        // and /session then prints no path inside the home.
        var before = Files.list(home.resolve("sessions")).count();
        var temporary = StandIn.run(env, folder, "hello\n/session\n", "--no-session");
        assertTrue(temporary.out().contains("You said: hello"), temporary.out());
        assertFalse(temporary.out().contains(home.toString()), temporary.out());
        assertEquals(before, Files.list(home.resolve("sessions")).count());
    }

    @Test
    void continueWaitsForTheProcessWhoseTurnHoldsTheSession() throws Exception {
        var env = StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY);
        // builder starts the program without waiting; its bash call creates "started" and then
        // holds the turn for three seconds.
        var first = StandIn.builder(env, folder, "-p", "call bash {\"command\":\"touch started; sleep 3\"}").start();
        // Polls up to 400 times at 50 ms, about 20 s, until the first run is inside its tool call.
        for (int tries = 0; !Files.exists(folder.resolve("started")) && tries < 400; tries++) Thread.sleep(50);
        // The continuing run starts while the first turn still holds the session and must still
        // succeed.
        assertEquals(0, StandIn.run(env, folder, "", "-c", "-p", "meanwhile").code());
        assertEquals(0, first.waitFor());
        try (var sessions = Files.list(Path.of(env.get("TIRAMISU_HOME"), "sessions"))) {
            // Each transcript line is one JSON record, and only its type field is kept; findFirst
            // relies on this home holding a single session file.
            var types = Files.readAllLines(sessions.findFirst().orElseThrow()).stream().map(line -> Json.atString(Json.parse(line), "type"));
            // All of the first turn's records, including its tool round and second reply, come
            // before the second run's user, assistant and usage, so the second run waited instead
            // of interleaving.
            assertEquals(List.of("user", "assistant", "usage", "tool", "assistant", "usage", "user", "assistant", "usage"), types.toList());
        }
    }
}
