/*
 * Builds HTTP request bodies for three protocol families ("chat", "responses", "messages") from a
 * local history of typed maps, sends them, and turns the replies into an Answer with text, tool
 * calls, raw output items and token counts. assemble and encode keep an encoded body in a Cache,
 * split at the closing bracket of the history array, so a later turn that only appends history is
 * spliced in without re-encoding the prefix. ask sends a Prepared body, retries once after a 401
 * on OAuth profiles, and takes its result from a stream parsed while it arrived, from buffered
 * event-stream text, or from plain JSON. Replies are read by chatStream for chat chunks and by
 * Assembler for messages and responses events; peekType lets responses events skip a full JSON
 * parse, and the static counter records the parses that do happen.
 */
package tiramisu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Instances hold only the config, auth and HTTP client needed to send; all encoding and parsing is
 * static and uses no instance state.
 */
final class Provider {
    final Config config;
    final Auth auth;
    final Http http;
    /**
     * Counts full JSON parses of responses stream events; only Assembler.responses increments it,
     * it is shared by every instance, and nothing shown resets it.
     */
    static int responseEventParses;

    /**
     * calls holds maps with id, name and arguments as a JSON string; raw holds output items
     * (responses) or content blocks (messages) and stays empty for chat; total is the provider's
     * total_tokens or input plus output; occupied is context_details.input_tokens when positive,
     * else input.
     */
    record Answer(String text, List<Object> calls, List<Object> raw,
                  long input, long output, long cached, long reasoning, long total, boolean usageKnown, long occupied) {}

    /**
     * body and wire hold the same JSON as a string and as UTF-8 bytes, and utf8Bytes is the length
     * of wire, not of body.
     */
    record Prepared(Profile profile, String body, int utf8Bytes, byte[] wire) {}

    /// Encoded request split just before the closing bracket of the history array, so appended history
    /// can be spliced in without re-encoding the covered prefix.
    static final class Cache {
        /**
         * Profile id, model, endpoint, system prompt, tools JSON and the no-tools flag; null means
         * no append path can match, so the next assemble encodes fully.
         */
        String fingerprint;
        /**
         * Snapshot of the history maps already encoded in head; suffix compares them to the new
         * history by object identity.
         */
        List<Map<String, Object>> covered = List.of();
        /**
         * head ends just before the closing ']' of the history array and tail starts with it, so
         * new items always go between them.
         */
        byte[] head = new byte[0], tail = new byte[0];
        /**
         * Set only by a full encode; the append path does not extend it and clear does not reset
         * it, so it holds the head of the last full encode.
         */
        byte[] stableHead = new byte[0];
        /**
         * Must always be the exact string forms of head and tail, because assemble builds body
         * from the texts and wire from the bytes.
         */
        String headText = "", tailText = "";
        /// Number of full encodes of the request.
        int encodings;

        /**
         * Resets everything except stableHead and encodings; with fingerprint null and covered
         * empty the next assemble always takes the full-encode path.
         */
        void clear() { fingerprint = null; covered = List.of(); head = new byte[0]; tail = new byte[0]; headText = ""; tailText = ""; }
    }

    /**
     * Full encode with no cache; utf8Bytes is the encoded byte count, which differs from
     * body.length() when the text holds non-ASCII characters.
     */
    static Prepared prepare(Profile profile, String system, List<Map<String, Object>> history,
                            List<Object> tools, boolean forceNoTools) {
        var body = Json.write(request(profile, system, history, tools, forceNoTools));
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        return new Prepared(profile, body, bytes.length, bytes);
    }

    /// Serializes only newly appended history while preserving the exact bytes of the previous prefix.
    static Prepared assemble(Profile profile, String system, List<Map<String, Object>> history,
                             List<Object> tools, boolean forceNoTools, Cache cache) {
        // Reuse needs the same fingerprint, a history that begins with the very map objects
        // already covered, and, for messages, no same-role merge across the boundary; e.g. covered
        // holds 3 maps and history 5 with the first 3 identical, so only items 3 and 4 are
        // converted.
        var fingerprint = fingerprint(profile, system, tools, forceNoTools);
        if (cache != null && fingerprint.equals(cache.fingerprint)
                && suffix(cache.covered, history) && !merges(profile, cache.covered, history)) {
            // Nothing was appended, so the cached bytes are returned unchanged.
            if (history.size() == cache.covered.size()) {
                var bytes = concat(cache.head, cache.tail);
                return new Prepared(profile, cache.headText + cache.tailText, bytes.length, bytes);
            }
            // Converting only the suffix gives the same wire items as a full conversion because
            // chat and responses map each item on its own, and merges has already ruled out
            // cross-item merging for messages.
            var added = joined(profile, history.subList(cache.covered.size(), history.size()));
            // The new items produced no wire entries (unknown types, or an assistant item with no
            // text, calls or matching raw); covered still advances so they are not converted
            // again.
            if (added.isEmpty()) {
                cache.covered = List.copyOf(history);
                var bytes = concat(cache.head, cache.tail);
                return new Prepared(profile, cache.headText + cache.tailText, bytes.length, bytes);
            }
            // A head ending in '[' means the array is still empty, so no comma; e.g. head
            // "...\"input\":[" plus "{...}" plus tail "]...".
            var appended = cache.headText.endsWith("[") ? added : "," + added;
            var addedBytes = appended.getBytes(StandardCharsets.UTF_8);
            var bytes = concat(cache.head, addedBytes, cache.tail);
            var body = cache.headText + appended + cache.tailText;
            // head and headText grow to include the added items while tail stays the same, so the
            // next append is spliced after them.
            cache.covered = List.copyOf(history);
            cache.headText = cache.headText + appended;
            cache.head = concat(cache.head, addedBytes);
            return new Prepared(profile, body, bytes.length, bytes);
        }
        // Any mismatch, including a null cache or an empty covered list, falls back to a full
        // encode that refreshes the cache.
        return encode(profile, system, history, tools, forceNoTools, cache, fingerprint);
    }

    private static Prepared encode(Profile profile, String system, List<Map<String, Object>> history,
                                   List<Object> tools, boolean forceNoTools, Cache cache, String fingerprint) {
        // The wire history is converted once and used both in the document and to build the search
        // marker, so both hold the same serialized array.
        var wire = history(profile, history);
        var document = document(profile, system, wire, tools, forceNoTools);
        // For chat the messages array also holds the leading system message, so the marker text
        // must be built from chatMessages, not from the bare history.
        var historyJson = profile.family().equals("chat") ? Json.write(chatMessages(system, wire))
                : Json.write(wire);
        var body = Json.write(document);
        // The marker is the key plus the fully serialized array; finding it relies on Json.write
        // giving the same text for the array on its own and inside the document.
        var marker = (profile.family().equals("responses") ? "\"input\":" : "\"messages\":")
                + historyJson;
        // Only an occurrence directly after ',' or '{' can be the key itself, and the last such
        // one is taken.
        var markerStart = markerAt(body, marker);
        if (markerStart < 0) throw new IllegalStateException("Request history array was not found");
        // The last marker character is the array's closing bracket; e.g. marker "\"input\":[]" (10
        // chars) found at 20 gives arrayEnd 29.
        var arrayEnd = markerStart + marker.length() - 1;
        if (body.charAt(arrayEnd) != ']')
            throw new IllegalStateException("Request history array boundary moved");
        // Splitting just before ']' leaves head open for appended items and keeps tail (the
        // bracket and the remaining keys) byte-identical.
        var head = body.substring(0, arrayEnd);
        var tail = body.substring(arrayEnd);
        var headBytes = head.getBytes(StandardCharsets.UTF_8);
        var tailBytes = tail.getBytes(StandardCharsets.UTF_8);
        var bytes = concat(headBytes, tailBytes);
        // Without a cache the split result is still returned but nothing is stored.
        if (cache != null) {
            cache.fingerprint = fingerprint;
            cache.covered = List.copyOf(history);
            cache.head = headBytes;
            cache.tail = tailBytes;
            cache.headText = head;
            cache.tailText = tail;
            cache.stableHead = headBytes;
            cache.encodings++;
        }
        return new Prepared(profile, body, bytes.length, bytes);
    }

    /**
     * The "\0" separators keep adjacent fields from running together, and tools are compared by
     * their JSON text; history is left out because suffix checks it.
     */
    private static String fingerprint(Profile profile, String system, List<Object> tools, boolean forceNoTools) {
        return profile.id() + "\0" + profile.model() + "\0" + profile.endpoint()
                + "\0" + system + "\0" + Json.write(tools) + "\0" + forceNoTools;
    }

    /**
     * An empty covered list never matches, so a fresh or cleared cache always re-encodes; the
     * comparison is by reference, so equal but copied maps also force a full encode.
     */
    private static boolean suffix(List<Map<String, Object>> covered, List<Map<String, Object>> history) {
        if (covered.isEmpty() || history.size() < covered.size()) return false;
        for (int i = 0; i < covered.size(); i++) if (history.get(i) != covered.get(i)) return false;
        return true;
    }

    /// Anthropic Messages coalesces adjacent same-role messages, so appending into a prefix that ended with that
    /// role must re-encode the merged block rather than extend the text.
    private static boolean merges(Profile profile, List<Map<String, Object>> covered,
                                  List<Map<String, Object>> history) {
        // Only the messages family merges, and with no new items nothing can merge.
        if (!profile.family().equals("messages") || covered.size() == history.size()) return false;
        var last = covered.getLast();
        // When the last covered item emitted nothing, the last wire message comes from an earlier
        // item whose role is not checked here, so a merge is assumed.
        if (!emits(profile, last)) return true;
        // A matching role means the first new item that emits would be folded into a message
        // already in head; e.g. covered ends with a tool result and the next item is user, both
        // "user", so this returns true and a full encode follows. New items that emit nothing are
        // passed over, since the following one lands next to head.
        var next = history.subList(covered.size(), history.size()).stream()
                .filter(item -> emits(profile, item)).findFirst();
        return next.isPresent() && wireRole(last).equals(wireRole(next.get()));
    }

    /**
     * Tool results travel as user-role messages in the messages family; unknown types map to "",
     * which only equals another unknown type.
     */
    private static String wireRole(Map<String, Object> item) {
        return switch (Json.str(item.get("type"))) {
            case "user", "tool" -> "user";
            case "assistant" -> "assistant";
            default -> "";
        };
    }

    /// Whether the item produces any wire entry for this profile.
    private static boolean emits(Profile profile, Map<String, Object> item) {
        // The checks mirror history(): user and tool always emit, chat always adds an assistant
        // message, and elsewhere an assistant emits through matching raw, non-empty text or at
        // least one call.
        var type = Json.str(item.get("type"));
        if (type.equals("user") || type.equals("tool")) return true;
        if (!type.equals("assistant")) return false;
        if (profile.family().equals("chat")) return true;
        if (profile.id().equals(item.get("provider")) && !Json.array(item.get("raw")).isEmpty()) return true;
        if (!Json.str(item.get("text")).isEmpty()) return true;
        return !Json.array(item.get("calls")).isEmpty();
    }

    /**
     * Each wire item is written on its own and joined with commas; an empty string means nothing
     * to splice, which assemble checks before adding a separator.
     */
    private static String joined(Profile profile, List<Map<String, Object>> history) {
        var items = history(profile, history);
        if (items.isEmpty()) return "";
        var builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) builder.append(',');
            builder.append(Json.write(items.get(i)));
        }
        return builder.toString();
    }

    /// Finds the last occurrence of the marker that starts an object key, i.e. follows ',' or '{'.
    private static int markerAt(String body, String marker) {
        int found = -1;
        for (int i = 0; i < body.length(); ) {
            var at = body.indexOf(marker, i);
            if (at < 0) break;
            if (at > 0 && (body.charAt(at - 1) == ',' || body.charAt(at - 1) == '{')) found = at;
            i = at + 1;
        }
        return found;
    }

    /**
     * The total length is summed first so the result is allocated once and each part copied in
     * order.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (var part : parts) length += part.length;
        var result = new byte[length];
        int at = 0;
        for (var part : parts) {
            System.arraycopy(part, 0, result, at, part.length);
            at += part.length;
        }
        return result;
    }

    Provider(Config config, Auth auth, Http http) { this.config = config; this.auth = auth; this.http = http; }

    /**
     * Always a full prepare without a cache, so this path never reuses encoded bytes.
     */
    Answer ask(Profile profile, String system, List<Map<String, Object>> history, List<Object> tools,
               Control control, boolean forceNoTools) throws Exception {
        return ask(prepare(profile, system, history, tools, forceNoTools), control);
    }

    Answer ask(Prepared request, Control control) throws Exception {
        var profile = request.profile();
        // A blank model fails before any headers are built or any request is sent.
        if (profile.model().isBlank()) throw new IOException("No model selected; use /models and /model");
        // Only chat needs its body rewritten to stream, because document already writes
        // "stream":true for responses and messages; chat streams only when a delta consumer is
        // set.
        boolean incremental = profile.family().equals("chat") && control.onDelta != null;
        var body = incremental ? chatStream(request.wire()) : request.wire();
        var headers = profile.headers(config, auth, http, control, false, "");
        // Plain JSON is expected only for non-streaming chat; every other request asks for an
        // event stream.
        headers.put("Accept", !incremental && profile.family().equals("chat")
                ? "application/json" : "text/event-stream");
        var exchange = exchange(profile, headers, body, control, incremental);
        // On 401 the headers are rebuilt with the refresh flag and the old token stripped of its
        // "Bearer " prefix; Accept must be set again because the map is new, and there is only one
        // retry.
        if (exchange.reply().status() == 401 && profile.oauth()) {
            var old = headers.getOrDefault("Authorization", "").replaceFirst("^Bearer ", "");
            headers = profile.headers(config, auth, http, control, true, old);
            headers.put("Accept", !incremental && profile.family().equals("chat")
                    ? "application/json" : "text/event-stream");
            exchange = exchange(profile, headers, body, control, incremental);
        }
        // Any status outside 200 to 299 after the retry becomes Http.Failure carrying that status.
        if (exchange.reply().status() < 200 || exchange.reply().status() >= 300)
            throw new Http.Failure(exchange.reply().status());
        // A stream already parsed during the exchange wins; otherwise a buffered event-stream body
        // is parsed without a first-text callback, and anything else is read as JSON.
        var root = exchange.parsed() != null ? exchange.parsed()
                : sseBody(exchange.reply())
                ? stream(profile.family(), exchange.reply().body(), null, control.onDelta)
                : exchange.reply().json();
        return answer(profile.family(), root);
    }

    /**
     * Relies on the compact "stream":false that document writes for chat and replaces its first
     * occurrence; e.g. {"model":"m","stream":false,...} becomes
     * {"model":"m","stream":true,"stream_options":{"include_usage":true},...}.
     */
    static byte[] chatStream(byte[] body) {
        var text = new String(body, StandardCharsets.UTF_8);
        var flag = "\"stream\":false";
        var at = text.indexOf(flag);
        if (at < 0) throw new IllegalStateException("Chat request has no stream flag");
        var streaming = text.substring(0, at) + "\"stream\":true,\"stream_options\":{\"include_usage\":true}"
                + text.substring(at + flag.length());
        return streaming.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * parsed is non-null only when the streaming callback consumed and parsed the body itself.
     */
    private record Exchange(Http.Reply reply, Object parsed) {}

    private Exchange exchange(Profile profile, Map<String, String> headers, byte[] body, Control control,
                              boolean incremental) throws Exception {
        // Non-streaming chat is sent as a plain buffered request with no callback.
        if (profile.family().equals("chat") && !incremental)
            return new Exchange(http.request("POST", profile.endpoint(), headers, body, control, true), null);
        var parsed = new AtomicReference<Object>();
        var reply = http.request("POST", profile.endpoint(), headers, body, control, true, (status, text, stream) -> {
            // Error statuses are buffered so the failure body stays readable.
            if (status < 200 || status >= 300) return Http.buffer(status, text, stream);
            // A one-byte pushback lets the first byte be examined and put back, so the parser or
            // buffer sees the full body.
            var pushed = new PushbackInputStream(stream, 1);
            int first = pushed.read();
            if (first >= 0) pushed.unread(first);
            // A body starting with '{' is plain JSON even though streaming was requested, so it is
            // buffered for reply.json() instead of being parsed as events.
            if (first == '{') return Http.buffer(status, text, pushed);
            // The stream is parsed as it arrives, so callbacks fire during the download; the reply
            // then carries an empty body because it has been consumed.
            parsed.set(profile.family().equals("chat") ? chatStream(pushed, control.onDelta)
                    : stream(profile.family(), pushed, control.onText, control.onDelta));
            return new Http.Reply(status, text, "");
        });
        return new Exchange(reply, parsed.get());
    }

    /**
     * Folds streamed chat chunks into the same shape as a non-streamed reply, a single choice with
     * message and finish_reason plus usage, so answer() handles both paths alike.
     */
    static Object chatStream(InputStream stream, Consumer<String> emit) throws IOException {
        var text = new StringBuilder();
        var calls = new TreeMap<Integer, Map<String, Object>>();
        var reported = new LinkedHashMap<String, Map<String, Object>>();
        Object usage = null;
        var finish = "";
        boolean finished = false;
        try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Each data line is one complete JSON chunk; event:, comment and blank lines are
                // skipped, and unlike stream() nothing is joined across lines.
                if (line.isEmpty() || !line.startsWith("data:")) continue;
                var data = line.substring(5);
                if (data.startsWith(" ")) data = data.substring(1);
                // [DONE] ends reading at once, even if more lines follow.
                if (data.equals("[DONE]")) { finished = true; break; }
                Object event;
                try { event = Json.parse(data); } catch (IllegalArgumentException exception) {
                    throw new IOException("Invalid provider stream JSON", exception);
                }
                // An error object in a chunk aborts the stream with the error's message.
                if (event instanceof Map<?, ?> && Json.at(event, "error") != null)
                    throw new IOException("Provider stream failed: " + Json.atString(event, "error", "message"));
                // The last usage map seen replaces any earlier one.
                if (Json.at(event, "usage") instanceof Map<?, ?> counts) usage = counts;
                for (var choice : Json.array(Json.at(event, "choices"))) {
                    var reason = Json.atString(choice, "finish_reason");
                    // The last non-empty finish_reason wins.
                    if (!reason.isEmpty()) finish = reason;
                    var delta = Json.at(choice, "delta");
                    if (!(delta instanceof Map<?, ?>)) continue;
                    var content = Json.atString(delta, "content");
                    if (!content.isEmpty() && emit != null) emit.accept(content);
                    text.append(content);
                    for (var item : Json.array(Json.at(delta, "tool_calls"))) {
                        var object = Json.object(item);
                        // Fragments are grouped by their index; a fragment with no index gets
                        // calls.size(), so it starts a new call, e.g. slot 2 when slots 0 and 1
                        // exist.
                        var index = (int) Json.number(object.get("index"), calls.size());
                        var call = calls.computeIfAbsent(index,
                                ignored -> new LinkedHashMap<>(Json.obj("id", "", "name", "", "arguments", "")));
                        var id = Json.atString(object, "id");
                        if (!id.isEmpty()) { call.put("id", id); reported.put(id, call); }
                        var name = Json.atString(object, "function", "name");
                        if (!name.isEmpty()) call.put("name", name);
                        var fragment = Json.atString(object, "function", "arguments");
                        // Argument fragments are concatenated in arrival order, e.g. "{\"a\":"
                        // then "1}" give "{\"a\":1}", while id and name are simply overwritten.
                        if (!fragment.isEmpty()) call.put("arguments", Json.str(call.get("arguments")) + fragment);
                        if (!id.isEmpty()) reported.putIfAbsent(id, call);
                    }
                }
            }
        }
        // A stream without [DONE] is still accepted when it produced text or a tool call; only an
        // unfinished, empty stream fails.
        if (!finished && text.isEmpty() && calls.isEmpty())
            throw new IOException("Incomplete provider stream");
        var message = new LinkedHashMap<String, Object>();
        message.put("role", "assistant");
        message.put("content", text.toString());
        if (!calls.isEmpty()) {
            var encoded = new ArrayList<Object>();
            // The TreeMap keeps calls in ascending index order whatever order their fragments
            // arrived in.
            for (var call : calls.entrySet())
                encoded.add(Json.obj("id", call.getValue().get("id"), "type", "function", "function",
                        Json.obj("name", call.getValue().get("name"), "arguments", call.getValue().get("arguments"))));
            message.put("tool_calls", encoded);
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("choices", List.of(Json.obj("message", message,
                "finish_reason", finish.isEmpty() ? "stop" : finish)));
        if (usage != null) result.put("usage", usage);
        return result;
    }

    /**
     * A body counts as an event stream by its content type or by starting, after leading
     * whitespace, with an event: or data: field.
     */
    private static boolean sseBody(Http.Reply reply) {
        return reply.contentType().contains("text/event-stream")
                || reply.body().stripLeading().startsWith("event:")
                || reply.body().stripLeading().startsWith("data:");
    }

    /**
     * Builds the complete request map from local history, with no splitting or caching.
     */
    static Map<String, Object> request(Profile profile, String system, List<Map<String, Object>> history,
                                       List<Object> tools, boolean forceNoTools) {
        return document(profile, system, history(profile, history), tools, forceNoTools);
    }

    /**
     * The system prompt goes first as its own message, in a new list so the wire history passed in
     * is not changed.
     */
    private static List<Object> chatMessages(String system, List<Object> history) {
        var messages = new ArrayList<Object>();
        messages.add(Json.obj("role", "system", "content", system));
        messages.addAll(history);
        return messages;
    }

    /**
     * tools is always sent; for chat and responses forceNoTools only sets tool_choice to "none",
     * while for messages tool_choice is left out.
     */
    private static Map<String, Object> document(Profile profile, String system, List<Object> history,
                                               List<Object> tools, boolean forceNoTools) {
        // "stream" is false only for chat; a streaming chat request is made later by chatStream
        // rewriting the encoded bytes.
        var base = Json.obj("model", profile.model(), "stream", !profile.family().equals("chat"), "tools", tools);
        switch (profile.family()) {
            case "chat" -> {
                base.put("messages", chatMessages(system, history));
                base.put("parallel_tool_calls", false);
                base.put("tool_choice", forceNoTools ? "none" : "auto");
                // The top-level cache_control is added only for the "openrouter" profile with a
                // model under the given prefixes.
                if (profile.id().equals("openrouter")
                        && (profile.model().startsWith("anthropic/claude-")
                        || profile.model().startsWith("~anthropic/claude-")))
                    base.put("cache_control", Json.obj("type", "ephemeral"));
                // Without tools the output is capped at 2,048 tokens.
                if (forceNoTools) base.put("max_tokens", 2_048);
            }
            case "responses" -> {
                // store is false and encrypted reasoning is requested, so the output items kept in
                // raw can be sent back verbatim by history() on the next turn.
                base.putAll(Json.obj("instructions", system, "input", history, "store", false,
                        "include", List.of("reasoning.encrypted_content"),
                        "text", Json.obj("verbosity", "low"), "tool_choice", forceNoTools ? "none" : "auto",
                        "parallel_tool_calls", false));
                // The "openai" profile is the one responses profile that gets no output cap
                // without tools.
                if (forceNoTools && !profile.id().equals("openai")) base.put("max_output_tokens", 2_048);
            }
            case "messages" -> {
                // The messages family always carries max_tokens: 2,048 without tools, 32,768
                // otherwise.
                base.putAll(Json.obj("system", system, "messages", history,
                        "max_tokens", forceNoTools ? 2_048 : 32_768,
                        "cache_control", Json.obj("type", "ephemeral")));
                // The tool-choice block, which also turns off parallel tool use, is sent only when
                // tools are allowed.
                if (!forceNoTools) base.put("tool_choice",
                        Json.obj("type", "auto", "disable_parallel_tool_use", true));
            }
            default -> throw new IllegalArgumentException("Unknown protocol family");
        }
        return base;
    }

    /// Converts local history into the wire items of the profile's protocol family;
    /// Messages merges adjacent same-role entries, while Chat and Responses keep each item separate.
    static List<Object> history(Profile profile, List<Map<String, Object>> local) {
        var wire = new ArrayList<Object>();
        switch (profile.family()) {
            case "chat" -> {
                // Chat always adds an assistant message even with empty text and never replays
                // raw; items with unknown types are dropped.
                for (var item : local) switch (Json.str(item.get("type"))) {
                    case "user" -> wire.add(Json.obj("role", "user", "content", item.get("text")));
                    case "assistant" -> {
                        var message = Json.obj("role", "assistant", "content", item.get("text"));
                        var calls = new ArrayList<Object>();
                        for (var call : Json.array(item.get("calls"))) {
                            var value = Json.object(call);
                            calls.add(Json.obj("id", value.get("id"), "type", "function",
                                    "function", Json.obj("name", value.get("name"),
                                    "arguments", value.get("arguments"))));
                        }
                        if (!calls.isEmpty()) message.put("tool_calls", calls);
                        wire.add(message);
                    }
                    case "tool" -> wire.add(Json.obj("role", "tool", "tool_call_id", item.get("id"),
                            "content", item.get("text")));
                    default -> {}
                }
            }
            case "responses" -> {
                for (var item : local) switch (Json.str(item.get("type"))) {
                    case "user" -> wire.add(Json.obj("role", "user", "content", item.get("text")));
                    case "assistant" -> {
                        // Raw output items are replayed only when the item came from this same
                        // profile id; otherwise text and function calls are rebuilt from the
                        // stored fields.
                        if (profile.id().equals(item.get("provider")) && !Json.array(item.get("raw")).isEmpty())
                            wire.addAll(Json.array(item.get("raw")));
                        else {
                            if (!Json.str(item.get("text")).isEmpty())
                                wire.add(Json.obj("role", "assistant", "content", item.get("text")));
                            for (var call : Json.array(item.get("calls"))) {
                                var value = Json.object(call);
                                wire.add(Json.obj("type", "function_call", "call_id", value.get("id"),
                                        "name", value.get("name"), "arguments", value.get("arguments")));
                            }
                        }
                    }
                    case "tool" -> wire.add(Json.obj("type", "function_call_output",
                            "call_id", item.get("id"), "output", item.get("text")));
                    default -> {}
                }
            }
            case "messages" -> {
                for (var item : local) switch (Json.str(item.get("type"))) {
                    // User text and tool results both go through mergeMessage as user role, so a
                    // user item followed by two tool results becomes one user message with three
                    // blocks.
                    case "user" -> mergeMessage(wire, "user", List.of(Json.obj("type", "text", "text", item.get("text"))));
                    case "tool" -> mergeMessage(wire, "user", List.of(Json.obj("type", "tool_result",
                            "tool_use_id", item.get("id"), "content", item.get("text"), "is_error", item.get("error"))));
                    case "assistant" -> {
                        var blocks = new ArrayList<Object>();
                        if (profile.id().equals(item.get("provider")) && !Json.array(item.get("raw")).isEmpty())
                            blocks.addAll(Json.array(item.get("raw")));
                        else {
                            if (!Json.str(item.get("text")).isEmpty())
                                blocks.add(Json.obj("type", "text", "text", item.get("text")));
                            for (var call : Json.array(item.get("calls"))) {
                                var value = Json.object(call);
                                blocks.add(Json.obj("type", "tool_use", "id", value.get("id"), "name", value.get("name"),
                                        "input", Json.parse(Json.str(value.get("arguments")))));
                            }
                        }
                        // An assistant item with no blocks adds no message, which is the case
                        // emits reports as producing nothing.
                        if (!blocks.isEmpty()) mergeMessage(wire, "assistant", blocks);
                    }
                    default -> {}
                }
            }
            default -> throw new IllegalArgumentException("Unknown protocol family");
        }
        return wire;
    }

    /// Appends the blocks to the last message when it has the same role, otherwise starts a new message;
    /// Anthropic Messages rejects two same-role messages in a row.
    static void mergeMessage(List<Object> wire, String role, List<Object> blocks) {
        // Starts a new message when the list is empty or the last role differs, copying the blocks
        // into a new list.
        if (wire.isEmpty() || !role.equals(Json.atString(wire.getLast(), "role")))
            wire.add(Json.obj("role", role, "content", new ArrayList<>(blocks)));
        else {
            var content = new ArrayList<Object>(Json.array(Json.at(wire.getLast(), "content")));
            content.addAll(blocks);
            Json.object(wire.getLast()).put("content", content);
        }
    }

    /**
     * Extracts text and calls per family, then checks call ids, then maps the family's usage
     * fields onto one set of counters.
     */
    static Answer answer(String family, Object response) throws IOException {
        var calls = new ArrayList<Object>();
        var text = new StringBuilder();
        var raw = new ArrayList<Object>();
        var usage = Json.at(response, "usage");
        switch (family) {
            case "chat" -> {
                // Only the first choice is read, and an empty choices list is an error.
                var choices = Json.array(Json.at(response, "choices"));
                if (choices.isEmpty()) throw new IOException("Provider returned no choices");
                var message = Json.at(choices.getFirst(), "message");
                text.append(Json.atString(message, "content"));
                // A "length" finish is rejected as hitting the output limit rather than returned
                // as a partial answer.
                if ("length".equals(Json.atString(choices.getFirst(), "finish_reason")))
                    throw new IOException("Provider stopped at its output limit");
                for (var call : Json.array(Json.at(message, "tool_calls")))
                    calls.add(Json.obj("id", Json.atString(call, "id"), "name", Json.atString(call, "function", "name"),
                            "arguments", Json.atString(call, "function", "arguments")));
            }
            case "responses" -> {
                // A missing status passes; any other value than "completed" fails.
                var status = Json.atString(response, "status");
                if (!status.isEmpty() && !status.equals("completed"))
                    throw new IOException("Provider response status: " + status);
                raw.addAll(Json.array(Json.at(response, "output")));
                for (var item : raw) {
                    var type = Json.atString(item, "type");
                    if (type.equals("message")) for (var part : Json.array(Json.at(item, "content")))
                        if ("output_text".equals(Json.atString(part, "type"))) text.append(Json.atString(part, "text"));
                    if (type.equals("function_call")) calls.add(Json.obj("id", Json.atString(item, "call_id"),
                            "name", Json.atString(item, "name"), "arguments", Json.atString(item, "arguments")));
                }
            }
            case "messages" -> {
                // Stopping at max_tokens is treated as a failure, like chat's "length".
                if ("max_tokens".equals(Json.atString(response, "stop_reason")))
                    throw new IOException("Provider stopped at its output limit");
                raw.addAll(Json.array(Json.at(response, "content")));
                for (var item : raw) {
                    var type = Json.atString(item, "type");
                    if (type.equals("text")) text.append(Json.atString(item, "text"));
                    // The tool input object is written back to a JSON string so calls look the
                    // same in every family.
                    if (type.equals("tool_use")) calls.add(Json.obj("id", Json.atString(item, "id"), "name",
                            Json.atString(item, "name"), "arguments", Json.write(Json.at(item, "input"))));
                }
            }
            default -> throw new IOException("Unknown provider protocol");
        }
        // Every call needs a non-empty id that appears once; a reply with no calls passes.
        var ids = new HashSet<String>();
        for (var call : calls)
            if (Json.atString(call, "id").isEmpty() || !ids.add(Json.atString(call, "id")))
                throw new IOException("Provider returned missing or duplicate tool call IDs");
        // Chat reports prompt_tokens and completion_tokens; the other families report input_tokens
        // and output_tokens.
        var rawInput = count(Json.at(usage, family.equals("chat") ? "prompt_tokens" : "input_tokens"));
        var rawOutput = count(Json.at(usage, family.equals("chat") ? "completion_tokens" : "output_tokens"));
        var rawTotal = count(Json.at(usage, "total_tokens"));
        long input = rawInput == null ? 0 : rawInput, output = rawOutput == null ? 0 : rawOutput;
        // Cached tokens are looked up in three places in order, and the first present value wins.
        var rawCached = count(Json.at(usage, "input_tokens_details", "cached_tokens"));
        if (rawCached == null) rawCached = count(Json.at(usage, "prompt_tokens_details", "cached_tokens"));
        if (rawCached == null) rawCached = count(Json.at(usage, "cache_read_input_tokens"));
        var rawReasoning = count(Json.at(usage, "output_tokens_details", "reasoning_tokens"));
        if (rawReasoning == null) rawReasoning = count(Json.at(usage, "completion_tokens_details", "reasoning_tokens"));
        long cached = rawCached == null ? 0 : rawCached, reasoning = rawReasoning == null ? 0 : rawReasoning;
        // For the messages family input becomes input + cached + cache creation, combined with
        // Session.add; e.g. 10 + 900 + 50 gives 960.
        if (family.equals("messages")) {
            var creation = count(Json.at(usage, "cache_creation_input_tokens"));
            input = Session.add(Session.add(input, cached), creation == null ? 0 : creation);
        }
        // occupied prefers a positive context_details.input_tokens, else the input computed above.
        var rawOccupied = count(Json.at(usage, "context_details", "input_tokens"));
        long occupied = rawOccupied != null && rawOccupied > 0 ? rawOccupied : input;
        // Zero can be a real reading, so it counts as known; only absent counts leave usage unknown.
        boolean known = rawTotal != null || (rawInput != null && rawOutput != null);
        // Without total_tokens the total is input plus output via Session.add; e.g. messages input
        // 960 and output 40 give 1,000.
        return new Answer(text.toString(), calls, raw, input, output, cached, reasoning,
                rawTotal == null ? Session.add(input, output) : rawTotal, known, occupied);
    }

    /// Reads a non-negative whole token count; anything else yields null.
    static Long count(Object value) {
        if (value instanceof Number number) {
            if (number instanceof BigDecimal decimal) try {
                if (decimal.signum() < 0) return null;
                return decimal.longValueExact();
            } catch (ArithmeticException ignored) { return null; }
            if (number instanceof Double || number instanceof Float) {
                double amount = number.doubleValue();
                return Double.isFinite(amount) && amount >= 0 && amount == Math.rint(amount)
                        ? number.longValue() : null;
            }
            return number.longValue() < 0 ? null : number.longValue();
        }
        var text = Json.str(value);
        if (text.isEmpty()) return null;
        for (int index = 0; index < text.length(); index++)
            if (text.charAt(index) < '0' || text.charAt(index) > '9') return null;
        try { return Long.parseLong(text); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Wraps the string in a reader and parses with no callbacks.
     */
    static Object stream(String family, String body) throws IOException {
        try (var reader = new BufferedReader(new StringReader(body))) { return stream(family, reader, null, null); }
    }

    /**
     * Streams the input with a first-text callback only; the reader, and so the stream, is closed
     * when parsing ends.
     */
    static Object stream(String family, InputStream body, Consumer<String> emit) throws IOException {
        try (var reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
            return stream(family, reader, emit, null);
        }
    }

    static Object stream(String family, String body, Consumer<String> emit, Consumer<String> delta) throws IOException {
        try (var reader = new BufferedReader(new StringReader(body))) { return stream(family, reader, emit, delta); }
    }

    static Object stream(String family, InputStream body, Consumer<String> emit, Consumer<String> delta) throws IOException {
        try (var reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
            return stream(family, reader, emit, delta);
        }
    }

    /**
     * Assembles server-sent events: data lines are joined with '\n', a blank line sends the event,
     * other fields are ignored, and the final call flushes a last event that had no trailing blank
     * line.
     */
    private static Object stream(String family, BufferedReader reader, Consumer<String> emit,
                                 Consumer<String> delta) throws IOException {
        var assembler = new Assembler(family, emit, delta);
        var builder = new StringBuilder(); String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) assembler.event(builder);
            else if (line.startsWith("data:")) {
                if (!builder.isEmpty()) builder.append('\n');
                var data = line.substring(5);
                // Only one space after "data:" is stripped, as the event-stream format defines.
                builder.append(data.startsWith(" ") ? data.substring(1) : data);
            }
        }
        assembler.event(builder);
        return assembler.finish();
    }

    /**
     * For messages it rebuilds the whole message object from start, block and delta events; for
     * responses it keeps only the response object of response.completed.
     */
    private static final class Assembler {
        /**
         * announced makes onText fire once with the first non-empty text piece; stopped records
         * message_stop, which finish requires.
         */
        final String family; final Consumer<String> onText; final Consumer<String> onDelta; boolean announced, stopped;
        Object completed;
        final Map<String, Object> message = new LinkedHashMap<>();
        final TreeMap<Integer, Map<String, Object>> blocks = new TreeMap<>();
        /**
         * Per-block builders keyed by content index; materialize copies them into the matching
         * block.
         */
        final Map<Integer, StringBuilder> text = new HashMap<>(), thinking = new HashMap<>(),
                signature = new HashMap<>(), arguments = new HashMap<>();

        Assembler(String family, Consumer<String> onText, Consumer<String> onDelta) {
            this.family = family; this.onText = onText; this.onDelta = onDelta;
        }

        void event(StringBuilder builder) throws IOException {
            // Repeated blank lines send empty events, which are ignored; the builder is cleared so
            // the next event starts empty.
            if (builder.isEmpty()) return;
            var data = builder.toString(); builder.setLength(0);
            if (data.equals("[DONE]")) return;
            if (family.equals("responses")) { responses(data); return; }
            Object event;
            try { event = Json.parse(data); } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid provider stream JSON", exception);
            }
            var type = Json.atString(event, "type");
            if (type.equals("error") || type.equals("response.failed") || type.equals("response.incomplete"))
                throw new IOException("Provider stream failed: " + type);
            // After the error check, events of any family other than messages carry nothing
            // further to collect here.
            if (!family.equals("messages")) return;
            int index = (int) Json.number(Json.at(event, "index"), 0);
            switch (type) {
                case "message_start" -> message.putAll(Json.object(Json.at(event, "message")));
                case "content_block_start" -> {
                    var block = new LinkedHashMap<String, Object>(Json.object(Json.at(event, "content_block")));
                    // Any starting text, thinking or signature seeds the builders so deltas append
                    // after it, e.g. "Hi" plus a " there" delta gives "Hi there".
                    blocks.put(index, block); seed(text, index, block.get("text"));
                    seed(thinking, index, block.get("thinking")); seed(signature, index, block.get("signature"));
                }
                case "content_block_delta" -> {
                    // A delta for a block that never started is treated as a broken stream.
                    if (!blocks.containsKey(index)) throw new IOException("Incomplete Messages stream");
                    var delta = Json.at(event, "delta");
                    switch (Json.atString(delta, "type")) {
                        case "text_delta" -> {
                            var piece = Json.atString(delta, "text");
                            text.computeIfAbsent(index, ignored -> new StringBuilder()).append(piece);
                            // onDelta gets every non-empty piece, while announce passes only the
                            // first one to onText.
                            if (!piece.isEmpty() && onDelta != null) onDelta.accept(piece); announce(piece);
                        }
                        case "thinking_delta" -> thinking.computeIfAbsent(index, ignored -> new StringBuilder())
                                .append(Json.atString(delta, "thinking"));
                        case "signature_delta" -> signature.computeIfAbsent(index, ignored -> new StringBuilder())
                                .append(Json.atString(delta, "signature"));
                        // Tool input arrives as partial JSON text and is parsed only when the
                        // block is materialized; empty pieces add nothing, so a call without
                        // arguments keeps its starting input.
                        case "input_json_delta" -> seed(arguments, index, Json.at(delta, "partial_json"));
                        default -> {}
                    }
                }
                case "content_block_stop" -> materialize(index);
                case "message_delta" -> {
                    // Delta fields such as the stop reason are merged into the message, and usage
                    // is merged key by key, so start usage {input_tokens:10, output_tokens:1} with
                    // delta {output_tokens:40} gives {input_tokens:10, output_tokens:40}.
                    message.putAll(Json.object(Json.at(event, "delta")));
                    var usage = new LinkedHashMap<String, Object>(Json.object(message.get("usage")));
                    usage.putAll(Json.object(Json.at(event, "usage"))); message.put("usage", usage);
                }
                case "message_stop" -> stopped = true;
                default -> {}
            }
        }

        void responses(String data) throws IOException {
            // Most events are classified by peekType without a full parse; only when it returns
            // null is the event parsed (and counted), with the response kept if it completes.
            var type = peekType(data);
            if (type == null) {
                responseEventParses++;
                var event = Provider.parse(data);
                type = Json.atString(event, "type");
                if (type.equals("response.completed")) completed = Json.at(event, "response");
            }
            // Failure events are parsed first, so invalid JSON reports as invalid stream JSON
            // rather than as a failed response.
            if (type.equals("error") || type.equals("response.failed") || type.equals("response.incomplete")) {
                responseEventParses++;
                Provider.parse(data); throw new IOException("Provider stream failed: " + type);
            }
            // A completed event is parsed only if the response was not already taken by the
            // fallback parse above.
            if (type.equals("response.completed")) {
                if (completed == null) {
                    responseEventParses++;
                    completed = Json.at(Provider.parse(data), "response");
                }
                return;
            }
            if (type.equals("response.output_text.delta")) {
                // Text deltas are parsed only when a delta consumer is set or the first text is
                // still to be announced; otherwise they cost nothing.
                if (onDelta == null && (announced || onText == null)) return;
                try {
                    var piece = Json.atString(Provider.parse(data), "delta");
                    if (!piece.isEmpty() && onDelta != null) onDelta.accept(piece); announce(piece);
                } catch (IllegalArgumentException ignored) {}
                return;
            }
            // Other "response." events are skipped unparsed; remaining event types are fully
            // parsed, so invalid JSON there fails the stream.
            if (type.startsWith("response.")) return;
            responseEventParses++;
            Provider.parse(data);
        }

        Object finish() throws IOException {
            // A responses stream is complete only if response.completed arrived.
            if (family.equals("responses")) {
                if (completed == null) throw new IOException("Incomplete Responses stream");
                return completed;
            }
            if (!stopped) throw new IOException("Incomplete Messages stream");
            // All blocks are materialized again so those without a content_block_stop still get
            // their text and input; the TreeMap keeps content in index order.
            for (var index : new ArrayList<>(blocks.keySet())) materialize(index);
            message.put("content", new ArrayList<>(blocks.values()));
            return message;
        }

        void materialize(int index) {
            // An index with no started block is ignored, and collected text replaces the block's
            // starting values.
            var block = blocks.get(index); if (block == null) return;
            if (text.containsKey(index)) block.put("text", text.get(index).toString());
            if (thinking.containsKey(index)) block.put("thinking", thinking.get(index).toString());
            if (signature.containsKey(index)) block.put("signature", signature.get(index).toString());
            if (arguments.containsKey(index)) block.put("input", Json.parse(arguments.get(index).toString()));
        }

        void announce(String piece) { if (!announced && !piece.isEmpty() && onText != null) { announced = true; onText.accept(piece); } }
        /**
         * Only non-empty values create a builder, so a block without starting text gets none
         * unless deltas arrive.
         */
        static void seed(Map<Integer, StringBuilder> map, int index, Object value) {
            var text = Json.str(value); if (!text.isEmpty()) map.computeIfAbsent(index, ignored -> new StringBuilder()).append(text);
        }
    }

    /**
     * Turns the JSON library's IllegalArgumentException into the same IOException that the other
     * stream parsers throw.
     */
    private static Object parse(String data) throws IOException {
        try { return Json.parse(data); }
        catch (IllegalArgumentException exception) { throw new IOException("Invalid provider stream JSON", exception); }
    }

    /// Reads a top-level string "type" field without parsing the whole event; null when it cannot.
    static String peekType(String data) {
        // Walks top-level keys in order and returns the first "type" whose value is a string, as
        // raw characters with escapes left in; e.g. {"seq":1,"type":"x"} skips 1 and returns "x",
        // while {"type":5} returns null.
        int at = skip(data, 0);
        if (at >= data.length() || data.charAt(at) != '{') return null;
        at++;
        while (true) {
            at = skip(data, at);
            if (at >= data.length() || data.charAt(at) == '}') return null;
            if (data.charAt(at) != '"') return null;
            int end = endString(data, at); if (end < 0) return null;
            var key = data.substring(at + 1, end - 1);
            at = skip(data, end);
            if (at >= data.length() || data.charAt(at) != ':') return null;
            at = skip(data, at + 1);
            if (key.equals("type") && at < data.length() && data.charAt(at) == '"') {
                int finish = endString(data, at); return finish < 0 ? null : data.substring(at + 1, finish - 1);
            }
            at = skipValue(data, at); if (at < 0) return null;
            at = skip(data, at);
            if (at >= data.length() || data.charAt(at) != ',') return null;
            at++;
        }
    }

    /**
     * Every character at or below a space counts as whitespace, which covers JSON's four
     * whitespace characters.
     */
    private static int skip(String text, int at) {
        while (at < text.length() && text.charAt(at) <= ' ') at++;
        return at;
    }

    /**
     * Returns the index just past the closing quote, or -1; a backslash skips the next character,
     * so "a\"b" starting at 0 ends at 6.
     */
    private static int endString(String text, int at) {
        if (at >= text.length() || text.charAt(at) != '"') return -1;
        for (int index = at + 1; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\\') index++;
            else if (character == '"') return index + 1;
        }
        return -1;
    }

    /**
     * Strings go through endString; containers count depth of their own bracket kind with strings
     * skipped, so [1,"]",2] ends after the last ']'; literals match by prefix, and numbers are a
     * loose run of digit, sign, dot and exponent characters, -1 when none are found.
     */
    private static int skipValue(String text, int at) {
        if (at >= text.length()) return -1;
        char character = text.charAt(at);
        if (character == '"') return endString(text, at);
        if (character == '{' || character == '[') {
            char close = character == '{' ? '}' : ']';
            int depth = 1;
            for (int index = at + 1; index < text.length(); index++) {
                char value = text.charAt(index);
                if (value == '"') {
                    int end = endString(text, index); if (end < 0) return -1; index = end - 1;
                } else if (value == character) depth++;
                else if (value == close && --depth == 0) return index + 1;
            }
            return -1;
        }
        if (text.startsWith("true", at)) return at + 4;
        if (text.startsWith("false", at)) return at + 5;
        if (text.startsWith("null", at)) return at + 4;
        int end = at; if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+')) end++;
        int start = end;
        while (end < text.length() && "0123456789.eE+-".indexOf(text.charAt(end)) >= 0) end++;
        return end > start ? end : -1;
    }
}
