/*
 * Defines the tools offered to a model and runs the calls it makes. schemas builds the tool
 * descriptions in the shape one protocol family expects and caches them while no Mcp is attached.
 * execute sends each call to an Mcp tool or to a built-in handler: reading, writing or editing
 * files under cwd, running a shell command, or a web search. Every outcome, including a failure,
 * comes back as a Result whose text is cut to max_tool_output. Only an interruption escapes
 * execute.
 */
package tiramisu;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Tools {

    /**
     * text is what the model sees; error is true when the handler threw, or when an Mcp tool
     * reported failure.
     */
    record Result(String text, boolean error) {
    }

    final Path cwd;
    final Config config;
    final Auth auth;
    final Http http;
    /**
     * While non-null, schema caching is off, and execute checks mcp.has before the built-in names,
     * so an Mcp tool called "read" would win over the local one.
     */
    Mcp mcp;
    /**
     * Incremented once per file that read opens; schemaBuilds counts each schemas call that missed
     * the cache.
     */
    int opens;
    int schemaBuilds;
    /**
     * Reused only when schemaKey equals the key of the current request.
     */
    private List<Object> cachedSchemas;
    private String schemaKey;

    Tools(Path cwd, Config config, Auth auth, Http http) {
        this.cwd = cwd;
        this.config = config;
        this.auth = auth;
        this.http = http;
    }

    static Map<String, Object> string(String description) {
        return Json.obj("type", "string", "description", description);
    }

    static Map<String, Object> schema(String name, String description, Map<String, Object> properties, String... required) {
        return Json.obj(
            "name", name,
            "description", description,
            "parameters", Json.obj("type", "object", "properties", properties, "required", List.of(required)));
    }

    List<Object> schemas(Profile profile, boolean compact) throws IOException {
        // Joins every input that changes the output, with NUL separators. For example, family
        // "chat", id "m", no hosted search, compact true and no search key give
        // "chat\0m\0false\0true\0true". Saving a search key changes the last field, so the cache
        // is rebuilt.
        String key = profile.family() + "\0" + profile.id() + "\0" + profile.hostedSearch()
            + "\0" + compact + "\0" + auth.key("brave-search").isEmpty();
        // An Mcp tool list is not part of the key, so with an Mcp attached the list is rebuilt on
        // every call.
        if (mcp == null && cachedSchemas != null && key.equals(schemaKey)) {
            return cachedSchemas;
        }
        schemaBuilds++;

        List<Object> raw = new ArrayList<>();
        raw.add(schema("read", "Read a UTF-8 text file with line numbers. Binary files cannot be viewed.",
            Json.obj("path", string("File path"), "offset", Json.obj("type", "integer"), "limit", Json.obj("type", "integer")), "path"));
        // Compact mode offers only read, with no search and no Mcp tools.
        if (!compact) {
            raw.add(schema("write", "Create or overwrite a file with exact text.",
                Json.obj("path", string("File path"), "content", string("Complete content")), "path", "content"));
            raw.add(schema("edit", "Replace exactly one occurrence of old_text.",
                Json.obj("path", string("File path"), "old_text", string("Unique original text"), "new_text", string("Replacement")),
                "path", "old_text", "new_text"));
            raw.add(schema("bash", "Run a command in the working directory. Uses PowerShell on Windows and sh on Unix.",
                Json.obj("command", string("Shell command")), "command"));
        }
        if (!compact && !auth.key("brave-search").isEmpty()) {
            raw.add(schema("brave_search", "Search the web. Prefer provider-hosted search when it is available.",
                Json.obj("query", string("Search query, maximum 400 bytes and 50 words")), "query"));
        }
        if (!compact && mcp != null) {
            raw.addAll(mcp.schemas());
        }

        List<Object> result = new ArrayList<>();
        for (Object item : raw) {
            Map<String, Object> schema = Json.object(item);
            // chat wraps the schema as {type: function, function: schema}. responses copies its
            // fields and adds type and strict. messages renames parameters to input_schema.
            switch (profile.family()) {
                case "chat" -> result.add(Json.obj("type", "function", "function", schema));
                case "responses" -> {
                    Map<String, Object> responses = new LinkedHashMap<>(schema);
                    responses.put("type", "function");
                    responses.put("strict", false);
                    result.add(responses);
                }
                case "messages" -> result.add(Json.obj(
                    "name", schema.get("name"),
                    "description", schema.get("description"),
                    "input_schema", schema.get("parameters")));
                // An unknown family throws before anything is cached.
                default -> throw new IllegalArgumentException("Unknown protocol");
            }
        }

        // The hosted search entry is added after the conversion loop, so it never gets the
        // function wrapper.
        if (profile.hostedSearch() && !compact) {
            result.add(profile.family().equals("messages")
                ? Json.obj("type", "web_search_20250305", "name", "web_search")
                : Json.obj("type", "web_search"));
        }
        if (mcp != null) {
            return result;
        }
        // Stored as an unmodifiable copy, so callers cannot change the cached list.
        cachedSchemas = List.copyOf(result);
        schemaKey = key;
        return cachedSchemas;
    }

    Result execute(String name, Object rawArguments, Control control) throws InterruptedException {
        try {
            // Lets a cancellation end the call before any work starts.
            control.check();
            Map<String, Object> args = Json.object(rawArguments);
            if (mcp != null && mcp.has(name)) {
                Result remote = mcp.call(name, args, control);
                return new Result(Storage.limited(remote.text(), config.integer("max_tool_output")), remote.error());
            }
            String output = switch (name) {
                case "read" -> read(args);
                case "write" -> write(args);
                case "edit" -> edit(args);
                case "bash" -> shell(required(args, "command"), control);
                case "brave_search" -> search(required(args, "query"), control);
                default -> throw new IOException("Unknown tool: " + name);
            };
            return new Result(Storage.limited(output, config.integer("max_tool_output")), false);
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception error) {
            return new Result(Storage.limited(name + ": " + error.getMessage(), config.integer("max_tool_output")), true);
        }
    }

    /**
     * A value that is present but not a String, such as a number, is treated as missing.
     */
    static String required(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value instanceof String string) {
            return string;
        }
        throw new IllegalArgumentException("Missing string argument: " + name);
    }

    Path path(Map<String, Object> args) {
        String text = required(args, "path");
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Path must not be empty");
        }
        // Relative paths resolve against cwd. An absolute argument replaces cwd, as Path.resolve
        // does, and normalize folds "." and ".." segments.
        return cwd.resolve(text).normalize();
    }

    /**
     * Counts the UTF-8 bytes without encoding the string. A surrogate pair is read as one code
     * point and counts 4, "é" counts 2 and "a" counts 1.
     */
    static int utf8Length(String value) {
        int count = 0;
        for (int index = 0; index < value.length();) {
            int code = value.codePointAt(index);
            index += Character.charCount(code);
            count += code <= 0x7f ? 1 : code <= 0x7ff ? 2 : code <= 0xffff ? 3 : 4;
        }
        return count;
    }

    String read(Map<String, Object> args) throws IOException {
        Path path = path(args);
        if (!Files.isRegularFile(path)) {
            throw new IOException("File not found: " + path);
        }
        long offset = Math.max(1L, Json.number(args.get("offset"), 1L));
        long limit = Math.max(1L, Json.number(args.get("limit"), 400L));
        opens++;
        try (InputStream input = Files.newInputStream(path)) {
            byte[] probe = input.readNBytes(65536);
            // Check the first 64 KiB as UTF-8 text before reading lines.
            CharsetDecoder probeDecoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            // n bytes decode to at most n chars. Passing endOfInput as false leaves a multi-byte
            // sequence cut at the 64 KiB boundary undecoded instead of reporting it as malformed.
            CharBuffer probeText = CharBuffer.allocate(probe.length + 1);
            CoderResult probeResult = probeDecoder.decode(ByteBuffer.wrap(probe), probeText, false);
            if (probeResult.isError()) {
                probeResult.throwException();
            }
            probeText.flip();
            // Any exception from Storage.text on the decoded prefix ends the read before a single
            // line is produced.
            Storage.text(probeText.toString().getBytes(StandardCharsets.UTF_8));

            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            // The probe bytes are put back in front of the rest of the stream, so lines are
            // numbered from the start of the file. The REPORT decoder makes bad bytes later in the
            // file throw during readLine.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new SequenceInputStream(new ByteArrayInputStream(probe), input), decoder))) {
                StringBuilder output = new StringBuilder();
                String line;
                long number = 0;
                int bytes = 0;
                while ((line = reader.readLine()) != null) {
                    number++;
                    if (number < offset) {
                        continue;
                    }
                    if (number - offset >= limit) {
                        break;
                    }
                    String entry = number + ": " + line + "\n";
                    output.append(entry);
                    bytes += utf8Length(entry);
                    // The line that crosses the limit is still kept, and the hint is added after
                    // it.
                    if (bytes > config.integer("max_tool_output")) {
                        output.append("Read the rest with offset and limit.\n");
                        break;
                    }
                }
                // Also reached when offset is beyond the last line.
                return output.isEmpty() ? "(file is empty or offset is past the end)\n" : output.toString();
            }
        }
    }

    String write(Map<String, Object> args) throws IOException {
        Path path = path(args);
        String content = required(args, "content");
        // toAbsolutePath makes sure there is a parent to create even for a bare relative name;
        // missing directories are created first.
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8);
        return "Wrote " + content.getBytes(StandardCharsets.UTF_8).length + " bytes to " + path + "\n";
    }

    String edit(Map<String, Object> args) throws IOException {
        Path path = path(args);
        String old = required(args, "old_text");
        String replacement = required(args, "new_text");
        if (old.isEmpty()) {
            throw new IOException("old_text must not be empty");
        }
        // The whole file is read into memory.
        String content = Storage.text(Files.readAllBytes(path));
        int first = content.indexOf(old);
        if (first < 0) {
            throw new IOException("old_text was not found");
        }
        // Searching again from first + 1 catches overlapping matches: "aa" in "aaa" is found at 0
        // and 1, so the edit is rejected.
        if (content.indexOf(old, first + 1) >= 0) {
            throw new IOException("old_text occurs more than once");
        }
        Files.writeString(path, content.substring(0, first) + replacement + content.substring(first + old.length()), StandardCharsets.UTF_8);
        return "Edited " + path + "\n";
    }

    String shell(String command, Control control) throws Exception {
        List<String> arguments = Platform.shell(command, false);
        Process child = new ProcessBuilder(arguments)
            .directory(cwd.toFile())
            .redirectErrorStream(true)
            .start();
        // Registers the child so a cancellation can reach it; the finally block clears it.
        control.process(child);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Keep draining the output after the limit so the child never blocks on a full pipe.
        Thread reader = Thread.ofVirtual().start(() -> {
            try (InputStream input = child.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Keeps at most max_tool_output + 4 bytes. With a limit of 100, 98 bytes
                    // already held and 8192 bytes read, min writes just 6 more.
                    if (captured.size() < config.integer("max_tool_output") + 4) {
                        captured.write(buffer, 0, Math.min(count, config.integer("max_tool_output") + 4 - captured.size()));
                    }
                }
            } catch (IOException ignored) {
            }
        });
        boolean timedOut = false;
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.integer("tool_timeout"));
            // Waits in 100 ms steps, so control.check can throw for a cancellation and the
            // deadline is tested about ten times a second.
            while (!child.waitFor(100, TimeUnit.MILLISECONDS)) {
                control.check();
                if (System.nanoTime() > deadline) {
                    timedOut = true;
                    Control.kill(child);
                    break;
                }
            }
            // Waits until the killed child has exited, so exitValue below does not throw.
            child.waitFor();
            reader.join(2000);
            // If output is still flowing after two seconds, for example from a process that still
            // holds the pipe, closing the stream unblocks the read loop.
            if (reader.isAlive()) {
                child.getInputStream().close();
                reader.join(2000);
            }
            // A cancellation that arrived while the command ran surfaces here as an exception
            // instead of as output.
            control.check();
            return captured.toString(StandardCharsets.UTF_8)
                + (timedOut ? "\n[command timed out]" : "")
                + "\n[exit status: " + (timedOut ? 124 : child.exitValue()) + "]\n";
        } finally {
            // Reached on every exit, including when control.check threw, so the child is never
            // left running.
            if (child.isAlive()) {
                Control.kill(child);
            }
            control.process(null);
        }
    }

    String search(String query, Control control) throws Exception {
        // Words are counted by splitting the stripped query on runs of whitespace: "  a  b " gives
        // 2.
        if (query.isBlank() || query.getBytes(StandardCharsets.UTF_8).length > 400 || query.strip().split("\\s+").length > 50) {
            throw new IOException("Query must be nonempty and at most 400 bytes and 50 words");
        }
        String apiKey = auth.key("brave-search");
        if (apiKey.isBlank()) {
            throw new IOException("Run /login brave first");
        }
        // The base URL can be changed with an environment variable. The subscription token is sent
        // in a header and the body asks for 10 web results.
        Object response = http.json("POST", config.env("BRAVE_SEARCH_API_BASE", "https://api.search.brave.com/res/v1") + "/web/search",
            Map.of("X-Subscription-Token", apiKey),
            Json.obj("q", query, "count", 10, "safesearch", "moderate", "result_filter", "web", "text_decorations", false),
            control, true);
        // The raw JSON response is returned as text, and execute cuts it to max_tool_output.
        return Json.write(response);
    }
}
