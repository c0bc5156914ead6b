/*
 * Runs one user turn against the model: a few slash commands are answered directly, and everything
 * else goes to runLocked, which asks the provider, records the answer in the session, runs the
 * requested tools and sends their results back until a reply has no tool calls. The Events
 * callbacks let the caller show text, tool calls, results, usage and hosted search progress, and
 * veto individual calls. The session is committed after every round and once more in a finally
 * block. When a round fails partway, skip writes an error result for every unanswered call so each
 * stored call still has a result.
 */
package tiramisu;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Agent {
    /**
     * Callbacks from runLocked to the caller; only text must be implemented, the others default to
     * no-ops, readOnly to false and allow to approving every call.
     */
    interface Events {
        void text(String text);

        default void tool(String id, String name, Object arguments) {
        }

        default void result(String id, Tools.Result result) {
        }

        default void usage(Session session) {
        }

        default void hosted(String id, String status, Object raw) {
        }

        default void response(Provider.Answer answer) {
        }

        /**
         * When true, tool schemas are requested in read-only mode, the web search hint is left out
         * of the system prompt, and every call other than "read" gets an error result without
         * running.
         */
        default boolean readOnly() {
            return false;
        }

        default boolean allow(String id, String name, Object arguments) throws Exception {
            return true;
        }
    }

    /**
     * Thrown by runLocked when every one of roundLimit rounds ended with tool calls.
     */
    static final class RoundLimit extends IOException {
        private static final long serialVersionUID = 1L;

        RoundLimit(int rounds) {
            super("Stopped after " + rounds + " tool rounds");
        }
    }

    final Config config;
    final Provider provider;
    final Tools tools;
    final Context context;
    final ContextWindow window;

    Agent(Config config, Provider provider, Tools tools, Context context) {
        this.config = config;
        this.provider = provider;
        this.tools = tools;
        this.context = context;
        this.window = new ContextWindow(config, provider, context.warning);
    }

    /**
     * "/goal" and "/goal ..." go to Goals before Goals.recover runs and before the lease is taken;
     * substring(5) removes "/goal", so "/goal   fix tests" passes "fix tests".
     */
    String turn(Profile profile, Session session, String input, Control control, Events ui) throws Exception {
        String trimmed = input.strip();
        if (trimmed.equals("/goal") || trimmed.matches("(?s)^/goal\\s+.*"))
            return new Goals(this, session).command(profile, trimmed.substring(5).strip(), control, ui);
        // Every other input first calls Goals.recover, then does its work while holding the
        // session lease.
        Goals.recover(session);
        try (Session.Lease lease = session.acquire()) {
            if (!lease.lock.isValid()) throw new IOException("Session lock is invalid");
            if (trimmed.equals("/skills")) {
                // Skills are rediscovered on each listing, so skill folders added since the last
                // scan appear without a restart.
                context.discover();
                StringBuilder output = new StringBuilder();
                for (Context.Skill skill : context.skills.values())
                    output.append(skill.name()).append(" — ").append(skill.description()).append("\n  ")
                            .append(skill.file()).append('\n');
                if (output.isEmpty())
                    output.append(
                            "No skills found. Add <name>/SKILL.md under ~/.tiramisu/skills or .agents/skills, then /reload.\n");
                if (!context.duplicates.isEmpty()) {
                    output.append("\nDuplicate skills\n");
                    for (Context.Duplicate duplicate : context.duplicates)
                        output.append(duplicate.name()).append("\n  Tiramisu uses: ").append(duplicate.selected())
                                .append("\n  Ignored duplicate: ").append(duplicate.ignored()).append('\n');
                }
                String text = output.toString();
                ui.text(text);
                return text;
            }
            if (trimmed.equals("/compact")) {
                window.compact(profile, session, control);
                ui.text("Conversation compacted; original transcript retained.");
                return "Conversation compacted";
            }
            // "/skill" and "/skill ..." don't return here: substring(6) removes "/skill", and the
            // expanded skill prompt replaces the input for a normal run. "/skills" was already
            // handled above.
            if (trimmed.equals("/skill") || trimmed.matches("(?s)^/skill\\s+.*"))
                input = context.skillPrompt(trimmed.substring(6).strip());
            // A null system prompt makes runLocked build one from the context; the round limit
            // comes from the max_tool_rounds setting.
            return runLocked(profile, session, input, control, ui, null, config.integer("max_tool_rounds"), false);
        }
    }

    /**
     * Synthetic input is stored as a raw user entry flagged synthetic instead of through
     * session.user. Each round checks control, applies steering, asks the provider, accounts
     * usage, reports hosted searches and text, then runs each tool call in order.
     */
    String runLocked(Profile profile, Session session, String input, Control control, Events ui, String system,
                     int roundLimit, boolean synthetic) throws Exception {
        // Holds the exception in flight so that a failing commit in the finally block is attached
        // to it as suppressed instead of replacing it.
        Exception failure = null;
        try {
            if (synthetic) session.append(Json.obj("type", "user", "text", input, "synthetic", true));
            else session.user(input);
            // The system prompt is built once per run; its second argument is true only when the
            // role may use tools and a brave-search key is stored.
            if (system == null) system = context.prompt(profile,
                    !ui.readOnly() && !tools.auth.key("brave-search").isEmpty());
            StringBuilder finalText = new StringBuilder();
            for (int round = 0; round < roundLimit; round += 1) {
                control.boundary();
                control.check();
                // A steering message queued during the previous round becomes a new user message
                // before the next request, after window.dropPrefix.
                String steering = control.nextSteering();
                if (steering != null) {
                    window.dropPrefix();
                    session.user(steering);
                }
                // Schemas and the prepared request are rebuilt every round, because steering and
                // tool results change the session each round.
                List<Object> schemas = tools.schemas(profile, ui.readOnly());
                Provider.Prepared prepared = window.before(profile, session, system, schemas, control);
                Provider.Answer answer = provider.ask(prepared, control);
                window.recordUsage(answer.occupied());
                // The answer, with its tool calls, is stored before usage accounting; if
                // accounting throws, skip gives each of those calls, from index 0, an error result
                // before rethrowing.
                session.assistant(profile.id(), answer.text(), answer.calls(), answer.raw());
                try {
                    control.account(session, session.usage(answer.input(), answer.output(), answer.cached(),
                            answer.reasoning(), answer.total(), answer.usageKnown()));
                    ui.usage(session);
                } catch (Exception e) {
                    skip(session, answer.calls(), 0, false, "Skipped: usage accounting failed", ui, e);
                    throw e;
                }
                ui.response(answer);
                // Counts unnamed web_search_call items in this round to invent stable IDs: the
                // second one in round 3 becomes "hosted-search-3-2".
                int hosted = 0;
                for (Object item : answer.raw()) {
                    String type = Json.atString(item, "type");
                    if (type.equals("web_search_call")) {
                        String id = Json.atString(item, "id");
                        if (id.isEmpty()) id = "hosted-search-" + round + "-" + (++hosted);
                        ui.hosted(id, "completed", item);
                    } else if (type.equals("server_tool_use") && Json.atString(item, "name").equals("web_search"))
                        ui.hosted(Json.atString(item, "id"), "in_progress", item);
                    else if (type.equals("web_search_tool_result"))
                        ui.hosted(Json.atString(item, "tool_use_id"), "completed", item);
                }
                // Text is collected across all rounds, so the returned string joins the text from
                // every round.
                if (!answer.text().isEmpty()) {
                    ui.text(answer.text());
                    finalText.append(answer.text());
                }
                // With no tool calls the turn ends, unless steering is queued; then the session is
                // committed and the loop runs again to send the steering message.
                if (answer.calls().isEmpty()) {
                    if (!control.hasSteering()) return finalText.toString();
                    session.commit();
                    continue;
                }
                // Each call needs a non-empty ID seen once in this answer; a failure here goes to
                // the generic catch, which skips this and all later calls.
                Set<String> callIds = new HashSet<>();
                for (int i = 0; i < answer.calls().size(); i += 1) {
                    Object call = answer.calls().get(i);
                    String id = Json.atString(call, "id");
                    String name = Json.atString(call, "name");
                    // persisted and displayed decide where skip starts and whether the current
                    // call was already shown through ui.tool.
                    boolean persisted = false;
                    boolean displayed = false;
                    try {
                        control.boundary();
                        if (id.isEmpty() || !callIds.add(id))
                            throw new IOException("Provider returned missing or duplicate tool call IDs");
                        Object arguments;
                        try {
                            // Malformed or non-object arguments become an error result for the
                            // model rather than ending the turn; ui.tool is never called for such
                            // a call.
                            arguments = Json.parse(Json.atString(call, "arguments"));
                            if (!(arguments instanceof Map<?, ?>))
                                throw new IllegalArgumentException("Arguments must be an object");
                        } catch (IllegalArgumentException e) {
                            Tools.Result invalid = new Tools.Result("Invalid tool arguments: " + e.getMessage(), true);
                            session.tool(id, name, invalid.text(), true);
                            persisted = true;
                            ui.result(id, invalid);
                            continue;
                        }
                        ui.tool(id, name, arguments);
                        displayed = true;
                        Tools.Result result;
                        // Read-only refusal comes before asking the user, so a read-only role is
                        // never asked about calls it cannot run.
                        if (ui.readOnly() && !name.equals("read"))
                            result = new Tools.Result("Tool is unavailable to this read-only role", true);
                        else if (!ui.allow(id, name, arguments))
                            result = new Tools.Result("Tool call rejected by the user", true);
                        else {
                            control.boundary();
                            result = tools.execute(name, arguments, control);
                        }
                        session.tool(id, name, result.text(), result.error());
                        persisted = true;
                        ui.result(id, result);
                    } catch (InterruptedException e) {
                        // If call 2 fails after being shown but before its result is stored, skip
                        // starts at 2 and shows only its result; once stored, skip starts at 3.
                        skip(session, answer.calls(), i + (persisted ? 1 : 0), !persisted && displayed,
                                e instanceof Goals.Stop ? "Skipped: " + e.getMessage() : "Skipped: interrupted by the user",
                                ui, e);
                        throw e;
                    } catch (Exception e) {
                        skip(session, answer.calls(), i + (persisted ? 1 : 0), !persisted && displayed,
                                "Skipped: tool execution was interrupted by an error", ui, e);
                        throw e;
                    }
                }
                // Commits once per round, after every tool result is stored, so the next request
                // sees all of them.
                session.commit();
            }
            throw new RoundLimit(roundLimit);
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            try {
                session.commit();
            } catch (IOException e) {
                if (failure == null) throw e;
                failure.addSuppressed(e);
            }
        }
    }

    /**
     * Stores reason as an error result for each call from start onward and reports it to the UI;
     * active means the call at start was already shown, so only its result is sent. Each write or
     * callback failure is attached to the original exception so the remaining calls are still
     * handled. The interrupt status is cleared while this runs and set again at the end, so the
     * caller still sees the interruption.
     */
    private static void skip(Session session, List<Object> calls, int start, boolean active, String reason, Events ui,
                             Exception failure) {
        boolean interrupted = Thread.interrupted();
        try {
            for (int index = start; index < calls.size(); index += 1) {
                Object call = calls.get(index);
                String id = Json.atString(call, "id");
                try {
                    session.tool(id, Json.atString(call, "name"), reason, true);
                } catch (IOException e) {
                    failure.addSuppressed(e);
                }
                if (index != start || !active) {
                    Object arguments;
                    try {
                        // Arguments that cannot be parsed are shown as an empty object.
                        arguments = Json.parse(Json.atString(call, "arguments"));
                    } catch (IllegalArgumentException e) {
                        arguments = Json.obj();
                    }
                    try {
                        ui.tool(id, Json.atString(call, "name"), arguments);
                    } catch (RuntimeException e) {
                        failure.addSuppressed(e);
                    }
                }
                try {
                    ui.result(id, new Tools.Result(reason, true));
                } catch (RuntimeException e) {
                    failure.addSuppressed(e);
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
