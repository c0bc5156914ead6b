/*
 * The agent's own jobs run as a user runs them, in their own JVM against the model stand-in:
 * model catalogs, the context limit and compaction, skills, goals and search; then the rules they
 * rest on (goal verdicts and objectives, context partitions and catalogs, skill front matter).
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentJobsTest {
    /**
     * JUnit supplies a fresh temporary directory for each test method.
     */
    @TempDir Path project;

    static Map<String, String> env(String... pairs) throws IOException {
        var env = StandIn.shared().env(pairs);
        // putIfAbsent fills in each of the three provider keys only if the given pairs did not set
        // it, so a test can still override a key.
        for (var name : List.of("OPENROUTER_API_KEY", "OPENAI_API_KEY", "ANTHROPIC_API_KEY")) env.putIfAbsent(name, StandIn.KEY);
        return env;
    }

    /** A home whose config selects a custom provider at the stand-in's endpoint with this model. */
    static Map<String, String> custom(String model) throws IOException {
        var env = env();
        Files.writeString(Path.of(env.get("TIRAMISU_HOME"), "config"), "provider=custom-local\ncustom.local.url="
                + StandIn.shared().base + "/custom/v1/chat/completions\ncustom.local.model=" + model + "\n");
        return env;
    }

    static Session session(Map<String, String> env) throws IOException {
        // Reads the newest session of that home in-process; the Config's message callback discards
        // messages.
        return Session.latest(new Config(Path.of(env.get("TIRAMISU_HOME")), env, message -> {}));
    }

    @Test
    void modelsListsEachCatalogAndModelAsksForAnId() throws Exception {
        // Each provider's /models output must contain one of these exact lines.
        var lines = Map.of("openrouter", "anthropic/claude-sonnet-5 - Claude Sonnet 5", "openai-api", "gpt-5.6-mini",
                "anthropic", "claude-opus-5 - Claude Opus 5");
        for (var entry : lines.entrySet())
            assertTrue(StandIn.run(env(), project, "", "--provider", entry.getKey(), "-p", "/models").out().lines()
                    .anyMatch(entry.getValue()::equals), entry.getKey());
        assertTrue(StandIn.run(custom("m"), project, "", "-p", "/models").out().contains("Use /model with a model ID"));
        var env = env();
        // Stdin supplies the answer to the model-ID question. The answer is not echoed, so "Model:
        // openai/gpt-5.6" follows the question on the same output line.
        var chosen = StandIn.run(env, project, "openai/gpt-5.6\n", "-p", "/model").out();
        assertTrue(chosen.contains("Current model: openrouter/auto") && chosen.contains("New openrouter model ID: Model: openai/gpt-5.6"), chosen);
        // A later run with the same env reports the chosen model, so the choice is saved in the
        // home.
        assertTrue(StandIn.run(env, project, "", "-p", "/status").out().contains("Model: openai/gpt-5.6"));
    }

    @Test
    void statusNamesTheContextLimitAndItsSource() throws Exception {
        // One case for each source named in the label: the environment variable, the provider, a
        // catalog lookup of the custom model name, and 32768 when no source knows the model.
        var cases = Map.of("4096 (config)", env("TIRAMISU_CONTEXT_WINDOW", "4096"), "2000000 (provider)", env(),
                "200000 (openrouter)", custom("claude-sonnet-5"), "32768 (fallback)", custom("custom-model"));
        for (var entry : cases.entrySet())
            assertTrue(StandIn.run(entry.getValue(), project, "hi\n/status\n").out().contains("Context: " + entry.getKey() + ", estimated input "), entry.getKey());
    }

    @Test
    void longConversationCompactsKeepingTheTranscript() throws Exception {
        // A window of 1024 is small enough that this conversation must be compacted.
        var env = env("TIRAMISU_CONTEXT_WINDOW", "1024");
        var input = "first request about the parser\ncall write {\"path\":\"notes.txt\",\"content\":\"alpha\"}\n"
                + "second request\nthird request\nfourth request\nfifth request\nsixth request\n/compact\n";
        var result = StandIn.run(env, project, input);
        assertTrue(result.err().contains("Conversation compacted; original transcript retained."), result.err());
        assertTrue(result.out().contains("You said: sixth request"), result.out());
        var records = session(env).records();
        // The seven user records are the six requests plus the call line. All of them survive
        // compaction, so the transcript is kept alongside the checkpoints.
        assertEquals(7, records.stream().filter(record -> "user".equals(record.get("type"))).count());
        var checkpoints = records.stream().filter(record -> "checkpoint".equals(record.get("type"))).toList();
        assertTrue(checkpoints.size() >= 2, records.toString());
        // The first summary quotes the first request and lists tool use as "Tools: write
        // notes.txt".
        assertTrue(Json.str(checkpoints.getFirst().get("summary")).contains("\"first request about the parser\""));
        assertTrue(Json.str(checkpoints.getFirst().get("summary")).contains("Tools: write notes.txt"));
        // The next request starts from the newest summary and the records it retained.
        var context = session(env).contextRecords();
        assertTrue(Json.str(context.getFirst().get("text")).startsWith("Summary of the earlier conversation:\nRequests: \"first request"));
        assertEquals("You said: sixth request", context.getLast().get("text"));
        // A first message past the threshold has nowhere to cut, so it is sent while it fits.
        var first = StandIn.run(env("TIRAMISU_CONTEXT_WINDOW", "1024", "TIRAMISU_COMPACT_THRESHOLD", "50"), project, "", "-p", "hello");
        assertEquals("You said: hello", first.out().strip(), first.err());
    }

    @Test
    void skillsAreFoundListedAndSentWholeAndInstructionFilesReachThePrompt() throws Exception {
        // The same skill name is placed under both roots to test duplicate handling.
        for (var root : List.of(".tiramisu", ".agents")) {
            Files.createDirectories(project.resolve(root + "/skills/review"));
            Files.writeString(project.resolve(root + "/skills/review/SKILL.md"), "---\nname: review\ndescription: Review from " + root + "\n---\nCheck each named file.\n");
        }
        Files.createDirectories(project.resolve(".agents/skills/deploy"));
        // The folded description spans two lines; the output expects them joined by one space.
        Files.writeString(project.resolve(".agents/skills/deploy/SKILL.md"), "---\nname: deploy\ndescription: >\n  Deploy the build\n  to staging\n---\nRun it.\n");
        Files.writeString(project.resolve("SUPER.md"), "Super rule one.");
        Files.writeString(project.resolve("AGENTS.md"), "Agents rule two.");
        var result = StandIn.run(env(), project, "/skills\n/skill review check main.c\n");
        assertTrue(result.err().contains("Multiple skills named \"review\" were found."), result.err());
        assertTrue(result.out().contains("review — Review from .tiramisu\n") && result.out().contains("deploy — Deploy the build to staging\n"), result.out());
        // The duplicate path is reported in its real form, hence toRealPath.
        assertTrue(result.out().contains("Ignored duplicate: " + project.toRealPath().resolve(".agents/skills/review/SKILL.md")), result.out());
        assertTrue(result.out().contains("You said: Use the skill review for the following request: check main.c"), result.out());
        // /skill sends the whole SKILL.md, front matter included.
        assertTrue(result.out().contains("description: Review from .tiramisu\n---\nCheck each named file."), result.out());
        // An empty environment map leaves only the home directory as the source of settings.
        var config = new Config(Path.of(env().get("TIRAMISU_HOME")), Map.of(), message -> {});
        var prompt = new Context(config, project, message -> {}).prompt(Profile.of(config, "openrouter", null));
        for (var part : List.of("Super rule one.", "Agents rule two.", "\"name\":\"deploy\""))
            assertTrue(prompt.contains(part), part);
    }

    static Path goal(Map<String, String> env) throws IOException {
        try (var paths = Files.list(Path.of(env.get("TIRAMISU_HOME"), "sessions"))) {
            // Throws while no .goal directory exists yet, which the polling loop in
            // goalPausedFromASecondTiramisuResumes catches and retries.
            return paths.filter(path -> path.toString().endsWith(".goal")).findFirst().orElseThrow();
        }
    }

    @Test
    void goalPlansWorksIsVerifiedAndKeepsItsBudget() throws Exception {
        var env = env();
        // A budget of 100000 lets the goal finish; the run at the end uses 1000 and stops as
        // budget_limited.
        var done = StandIn.run(env, project, "", "-p", "/goal write \"hello goal\" to notes.txt --budget 100000");
        assertTrue(done.out().contains("Goal complete: independent verification passed."), done.out() + done.err());
        assertEquals("hello goal", Files.readString(project.resolve("notes.txt")));
        assertTrue(Files.readString(goal(env).resolve("plan.md")).contains("- [ ] Read notes.txt back"));
        assertEquals("complete", Json.atString(Json.parse(Files.readString(goal(env).resolve("state.json"))), "status"));
        // Round 1 must leave four files whose names match round-1-evaluator- or
        // round-1-verifier-<digit>-.
        try (var roles = Files.list(goal(env))) { assertEquals(4, roles.filter(path -> path.getFileName().toString().matches("round-1-(evaluator|verifier-\\d)-.*")).count()); }
        // -c continues the latest session, so status, clear and the new goal all act on the same
        // home.
        assertTrue(StandIn.run(env, project, "", "-c", "-p", "/goal status").out().contains("Goal: complete (idle)"));
        assertTrue(StandIn.run(env, project, "", "-c", "-p", "/goal clear").out().contains("Goal cleared."));
        var tight = StandIn.run(env, project, "", "-c", "-p", "/goal write \"x\" to tight.txt --budget 1000");
        assertTrue(tight.out().contains("Goal: budget_limited"), tight.out());
    }

    @Test
    void goalPausedFromASecondTiramisuResumes() throws Exception {
        var env = env();
        // Started without waiting, so a second process can pause it while its sleep runs.
        var first = StandIn.builder(env, project, "-p", "/goal call bash {\"command\":\"sleep 3\"} then write \"slow\" to slow.txt")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        var text = new StringBuilder();
        // Stdout is read on a virtual thread, so the child never stalls on a full pipe and its
        // whole output can be checked afterwards.
        var output = Thread.ofVirtual().start(() -> { try { text.append(new String(first.getInputStream().readAllBytes())); } catch (IOException ignored) {} });
        // The pause is asked for while the worker's slow call runs.
        for (int tries = 0; tries < 400; tries++) {
            try { if (Files.readString(goal(env).resolve("state.json")).contains("\"executing\"")) break; } catch (Exception notYet) {}
            Thread.sleep(50);
        }
        assertTrue(StandIn.run(env, project, "", "-c", "-p", "/goal pause").out().contains("Pause requested."));
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        output.join();
        assertTrue(text.toString().contains("Goal: user_paused"), text.toString());
        // A third process resumes the paused goal, which then writes slow.txt.
        assertTrue(StandIn.run(env, project, "", "-c", "-p", "/goal resume").out().contains("Goal complete"));
        assertEquals("slow", Files.readString(project.resolve("slow.txt")));
    }

    @Test
    void braveSearchAnswersFromTheStandInAndHostedSearchIsShown() throws Exception {
        Files.writeString(project.resolve("recipe.txt"), "Tiramisu recipe\nLayer mascarpone and coffee soaked ladyfingers.\n");
        try (var standIn = StandIn.start("--search-dir", project.toString())) {
            var env = standIn.env("OPENROUTER_API_KEY", StandIn.KEY);
            // The login reads the search key from stdin.
            var login = StandIn.run(env, project, StandIn.KEY + "\n", "-p", "/login brave");
            assertTrue(login.out().contains("Signed in to brave-search"), login.out() + login.err());
            var found = StandIn.run(env, project, "", "-p", "call brave_search {\"query\":\"coffee dessert\"}");
            assertTrue(found.err().contains("→ brave_search") && found.out().contains("\"description\":\"Layer mascarpone and coffee soaked ladyfingers.\""), found.out());
        }
        // For these two providers, only the web_search arrow on stderr is checked.
        for (var provider : List.of("openai-api", "anthropic"))
            assertTrue(StandIn.run(env(), project, "", "--provider", provider, "-p", "search tiramisu history").err().contains("→ web_search"), provider);
    }

    @Test
    void goalObjectivesAndVerdictsFollowTheirRules() throws Exception {
        // A trailing "--budget N" is split off. "--budget" with no number stays part of the
        // objective, and the budget is 0.
        assertEquals(Map.of("objective", "fix tests", "budget", 5000L), Goals.parseObjective("fix tests --budget 5000"));
        assertEquals(Map.of("objective", "fix --budget", "budget", 0L), Goals.parseObjective("fix --budget"));
        // Rejected: a blank objective, a budget with no objective, a zero budget, an eleven-digit
        // budget, and exponent notation.
        for (var bad : List.of(" ", "--budget 5", "x --budget 0", "x --budget 12345678901", "x --budget 1e3"))
            assertThrows(IOException.class, () -> Goals.parseObjective(bad), bad);
        assertEquals(new Goals.Verdict("blocked", "e", "n", "missing_key"),
                Goals.parseVerdict("{\"decision\":\"blocked\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"missing_key\"}", false));
        // The same achieved verdict is accepted when the second argument is true and rejected when
        // it is false, as the first bad case shows.
        assertEquals("achieved", Goals.parseVerdict("{\"decision\":\"achieved\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"\"}", true).decision());
        // Other rejections: blank evidence, a blocker_key on continue, a blocker_key with capitals
        // and a hyphen, an extra field, non-string evidence, and text that is not JSON.
        for (var bad : List.of("{\"decision\":\"achieved\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"\"}",
                "{\"decision\":\"continue\",\"evidence\":\" \",\"next_step\":\"n\",\"blocker_key\":\"\"}",
                "{\"decision\":\"continue\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"k\"}",
                "{\"decision\":\"blocked\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"Missing-Key\"}",
                "{\"decision\":\"continue\",\"evidence\":\"e\",\"next_step\":\"n\",\"blocker_key\":\"\",\"x\":\"\"}",
                "{\"decision\":\"continue\",\"evidence\":1,\"next_step\":\"n\",\"blocker_key\":\"\"}", "continue"))
            assertThrows(IOException.class, () -> Goals.parseVerdict(bad, false), bad);
    }

    @Test
    void contextPartitionsAtCompleteExchangesAndReadsCatalogs() throws Exception {
        var call = Json.obj("type", "assistant", "text", "", "calls", List.of(Json.obj("id", "c1", "name", "bash")));
        var tool = Json.obj("type", "tool", "id", "c1", "text", "x");
        // The records form two exchanges: a, a call and its result; then b and a 4000-character
        // reply.
        var records = List.of(Json.obj("type", "user", "text", "a"), call, tool, Json.obj("type", "user", "text", "b"),
                Json.obj("type", "assistant", "text", "c".repeat(4000)));
        // The result is an exchange boundary: 3 (before b) with a 32768 window, and 5 (after the
        // last record) with 1024. A lone user record gives 0.
        assertEquals(3, ContextWindow.partition(records, 32768));
        assertEquals(5, ContextWindow.partition(records, 1024));
        assertEquals(0, ContextWindow.partition(List.of(Json.obj("type", "user", "text", "a")), 1024));
        // A call without its tool result, whether at the end or followed by a user record, throws
        // instead of producing a boundary.
        assertThrows(IOException.class, () -> ContextWindow.partition(records.subList(0, 2), 1024));
        assertThrows(IOException.class, () -> ContextWindow.partition(List.of(call, Json.obj("type", "user", "text", "b")), 1024));
        var config = new Config(project, Map.of(), message -> {});
        var catalog = Json.obj("data", List.of(Json.obj("id", "x-ai/grok", "context_length", 131072L),
                Json.obj("id", "other/grok", "context_length", 9000L), Json.obj("id", "small", "context_length", 1000L),
                Json.obj("id", "big", "context_window", 200000L, "effective_context_window_percent", 95L)));
        assertEquals(131072, ContextWindow.catalog(catalog, Profile.of(config, "xai-api", "grok"), true));
        assertEquals(0, ContextWindow.catalog(catalog, Profile.of(config, "xai-api", "grok"), false));
        assertEquals(9000, ContextWindow.catalog(catalog, Profile.of(config, "ollama", "grok"), true));
        // An entry with context_length 1000 yields 0.
        assertEquals(0, ContextWindow.catalog(catalog, Profile.of(config, "ollama", "small"), true));
        assertEquals(190000, ContextWindow.catalog(catalog, Profile.of(config, "ollama", "big"), true));
    }

    @Test
    void skillFrontMatterAcceptsPlainQuotedAndFoldedValuesOnly() throws Exception {
        var file = project.resolve("SKILL.md");
        // Accepted: a double-quoted value with escapes and a trailing comment, a folded block
        // closed by "...", and a single-quoted value where '' becomes an apostrophe.
        var accepted = Map.of("---\nname: a-b\ndescription: \"Say \\\"hi\\\"\" # note\n---\n", "Say \"hi\"",
                "---\nname: a-b\ndescription: >-\n  Folded\n  text\n...\n", "Folded text",
                "---\nname: a-b\ndescription: 'it''s'\n---\n", "it's");
        for (var entry : accepted.entrySet()) {
            Files.writeString(file, entry.getKey());
            assertEquals(new Context.Skill("a-b", entry.getValue(), file), Context.metadata(file));
        }
        // Rejected: no opening fence, no closing fence, an uppercase name, a double hyphen, a
        // repeated key, a bracketed value, and text after a quoted value.
        for (var bad : List.of("name: a\ndescription: d\n", "---\nname: a\ndescription: d\n", "---\nname: A\ndescription: d\n---\n",
                "---\nname: a--b\ndescription: d\n---\n", "---\nname: a\nname: b\ndescription: d\n---\n",
                "---\nname: a\ndescription: [d]\n---\n", "---\nname: a\ndescription: \"d\" x\n---\n")) {
            Files.writeString(file, bad);
            assertThrows(Exception.class, () -> Context.metadata(file), bad);
        }
    }
}
