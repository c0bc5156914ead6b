/*
 * Runs the rich terminal chat in a real terminal that tmux provides: keys are typed with
 * send-keys and the screen is read with capture-pane, against the model stand-in.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tmux server of its own, named after this JVM's pid, hosts a 100x40 session "t". The
 * environment field must be set before tmux() is first called.
 */
class TerminalTest {
    @TempDir Path project;
    final String socket = "tiramisu-test-" + ProcessHandle.current().pid();
    /**
     * This is copied from the program's ProcessBuilder, so tmux and the command it runs see the
     * same TIRAMISU_* settings, home and key.
     */
    Map<String, String> environment;

    String tmux(String... arguments) throws Exception {
        var command = new ArrayList<>(List.of("tmux", "-L", socket));
        command.addAll(List.of(arguments));
        var builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The environment is cleared first so that only the program's variables reach the tmux
        // server.
        builder.environment().clear();
        builder.environment().putAll(environment);
        var process = builder.start();
        // Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall tmux.
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * With -l the text is sent literally, so words inside it are not taken as key names, and Enter
     * follows as a separate key.
     */
    void type(String text) throws Exception { tmux("send-keys", "-t", "t", "-l", text); tmux("send-keys", "-t", "t", "Enter"); }

    /** Waits until the screen shows text at least count times, and returns the screen. */
    String until(String text, int count) throws Exception {
        // 300 tries at 100 ms allow about 30 seconds.
        for (int tries = 0; tries < 300; tries++) {
            // -J joins wrapped lines so text split at the pane width still matches, and -S -300
            // includes 300 lines of scrollback.
            var screen = tmux("capture-pane", "-p", "-J", "-t", "t", "-S", "-300");
            // With limit -1, trailing empty pieces are kept, so the piece count is the number of
            // occurrences plus one. For example, two occurrences give 3 pieces, which passes a
            // count of 2.
            if (screen.split(java.util.regex.Pattern.quote(text), -1).length > count) return screen;
            Thread.sleep(100);
        }
        fail("Screen never showed " + text + ":\n" + tmux("capture-pane", "-p", "-J", "-t", "t", "-S", "-300"));
        // fail throws, so this return only satisfies the declared return type.
        return null;
    }

    @Test
    void richTerminalRunsTurnsOnTheWorkerAndKeepsInputLive() throws Exception {
        // The same skill in both roots makes the program report a duplicate.
        for (var root : List.of(".tiramisu", ".agents")) {
            Files.createDirectories(project.resolve(root + "/skills/review"));
            Files.writeString(project.resolve(root + "/skills/review/SKILL.md"), "---\nname: review\ndescription: Review code\n---\nBody\n");
        }
        var builder = StandIn.builder(StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY), project);
        environment = builder.environment();
        var command = builder.command().stream().map(part -> "'" + part + "'").collect(Collectors.joining(" "));
        // "echo EXIT=$?" prints the program's exit status, and the sleep keeps the pane open so it
        // can still be captured.
        tmux("new-session", "-d", "-s", "t", "-x", "100", "-y", "40", "-c", project.toString(), command + "; echo EXIT=$?; sleep 60");
        try {
            var screen = until("tiramisu>", 1);
            assertTrue(screen.contains("openrouter / openrouter/auto") && screen.contains("Working directory: "), screen);
            assertTrue(screen.contains("Duplicate skill: review\n  Using: ") && screen.contains("  Ignored: "), screen);
            // Text typed during a slow turn reaches the model in that turn, as a new user message.
            type("call bash {\"command\":\"sleep 3\"}");
            until("→ bash", 1);
            type("steer words");
            // The reply to the steer text must appear before any tool result, which shows it
            // joined the running turn.
            assertFalse(until("You said: steer words", 1).contains("Tool bash returned"));
            for (var stop : List.of("Escape", "/cancel")) {
                type("call bash {\"command\":\"sleep 30\"}");
                // Each call adds one "→ bash" line. After the first call, Escape waits for the
                // second line and /cancel for the third, and each interrupt likewise adds one
                // line.
                until("→ bash", stop.equals("/cancel") ? 3 : 2);
                if (stop.equals("/cancel")) type(stop); else tmux("send-keys", "-t", "t", stop);
                until("Tiramisu: Interrupted by the user", stop.equals("/cancel") ? 2 : 1);
            }
            // The shell expands $((6*7)) to 42, which shows the line ran through a shell.
            type("!echo shell-$((6*7))");
            until("shell-42\n[exit status: 0]", 1);
            type("/login anthropic");
            until("API key:", 1);
            tmux("send-keys", "-t", "t", "-l", "hidden-secret");
            tmux("send-keys", "-t", "t", "Enter");
            // The key is typed at the API key prompt, and the screen after the rejection must not
            // show it.
            assertFalse(until("HTTP 401", 1).contains("hidden-secret"));
            // An empty Enter at the next key prompt cancels the sign-in.
            tmux("send-keys", "-t", "t", "Enter");
            until("Sign-in cancelled", 1);
            // The eighth prompt is drawn after the reader asks for bracketed paste.
            until("tiramisu>", 7);
            tmux("set-buffer", "-b", "block", "pasted one\npasted two");
            // With -p the buffer is sent with bracketed paste markers when the program asked for
            // them, so the newline inside arrives as part of one message.
            tmux("paste-buffer", "-p", "-b", "block", "-t", "t");
            tmux("send-keys", "-t", "t", "Enter");
            until("You said: pasted one\npasted two", 1);
            // Ctrl-C ends the program, and the echo then shows status 130.
            tmux("send-keys", "-t", "t", "C-c");
            until("EXIT=130", 1);
        } finally {
            // kill-server runs even when an assertion fails, so no session outlives the test.
            tmux("kill-server");
        }
    }
}
