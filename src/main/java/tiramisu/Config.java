/*
 * Loads a key=value settings file under a home directory into an ordered map, starting from
 * built-in defaults, then applying file lines, then TIRAMISU_-prefixed environment variables, each
 * checked by the static valid rules. On first run the constructor's reload writes the file with
 * every default and a describing comment. The writers set, setAll and removeCustom rewrite the
 * file line by line, keeping unrelated lines and comments, hand the text to Storage.atomic and
 * then reload, so the map matches file plus environment. Reloads, writes and the readers get, env,
 * all and providers are synchronized on the instance, so a reader never sees a reload half done.
 */
package tiramisu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Text config file with environment overrides. */
final class Config {
    /**
     * Built-in provider ids, in the order providers() lists them before any custom ones;
     * validProvider also accepts any custom-<name> id.
     */
    static final List<String> PROVIDERS =
            List.of("openrouter", "openai", "openai-api", "anthropic", "xai", "xai-api", "ollama");
    /**
     * Fallback values for the advanced settings read through env(); defaults() also copies each
     * one in as an advanced.<NAME> key. Static fields initialise in textual order, so this map
     * must stay above DEFAULTS, whose builder reads it.
     */
    static final Map<String, String> ADVANCED = Map.ofEntries(
            Map.entry("OPENROUTER_ENDPOINT", "https://openrouter.ai/api/v1/chat/completions"),
            Map.entry("OPENROUTER_MODELS_ENDPOINT", "https://openrouter.ai/api/v1/models"),
            Map.entry("OPENROUTER_KEY_ENDPOINT", "https://openrouter.ai/api/v1/key"),
            Map.entry("OPENROUTER_AUTH_BASE", "https://openrouter.ai"),
            Map.entry("OPENAI_CODEX_BASE", "https://chatgpt.com/backend-api/codex"),
            Map.entry("OPENAI_CODEX_CLIENT_VERSION", "0.145.0"),
            Map.entry("OPENAI_API_BASE", "https://api.openai.com/v1"),
            Map.entry("OPENAI_AUTH_BASE", "https://auth.openai.com"),
            Map.entry("XAI_API_BASE", "https://api.x.ai/v1"),
            Map.entry("XAI_AUTH_BASE", "https://auth.x.ai"),
            Map.entry("XAI_USAGE_BASE", "https://cli-chat-proxy.grok.com/v1"),
            Map.entry("ANTHROPIC_API_BASE", "https://api.anthropic.com/v1"),
            Map.entry("ANTHROPIC_VERSION", "2023-06-01"),
            Map.entry("BRAVE_SEARCH_API_BASE", "https://api.search.brave.com/res/v1"),
            Map.entry("SKILL_PATHS", ""),
            Map.entry("DEVICE_POLL_INTERVAL", ""),
            Map.entry("DEVICE_MAX_POLLS", "180"));
    /**
     * Every known key with its default, in the order the first-run file is written; reload copies
     * this map into values before anything else.
     */
    static final Map<String, String> DEFAULTS = defaults();

    /**
     * Absolute, normalized directory holding the config file.
     */
    final Path home;
    final Path file;
    /**
     * Immutable copy of the environment given at construction; Map.copyOf rejects null keys or
     * values.
     */
    final Map<String, String> env;
    /**
     * Receives a message for each file line or environment value that reload skips.
     */
    final Consumer<String> warning;
    /**
     * Effective settings; insertion order keeps defaults first, then keys found only in the file,
     * such as custom provider entries.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    Config(Path home, Map<String, String> env, Consumer<String> warning) throws IOException {
        this.home = home.toAbsolutePath().normalize();
        this.env = Map.copyOf(env);
        this.warning = warning;
        this.file = this.home.resolve("config");
        // Storage.directory is called on the home directory before reload first reads or writes
        // the file inside it.
        Storage.directory(this.home);
        reload();
    }

    private static Map<String, String> defaults() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("gui_always_approve", "1");
        map.put("pwa_always_approve", "1");
        map.put("verbose", "0");
        map.put("provider", "openrouter");
        map.put("release_channel", "stable");
        map.put("pwa_session_days", "30");
        map.put("model.openrouter", "openrouter/auto");
        map.put("model.openai", "gpt-5.6-sol");
        map.put("model.openai-api", "gpt-5.6");
        map.put("model.anthropic", "claude-sonnet-5");
        map.put("model.xai", "grok-4.7");
        map.put("model.xai-api", "grok-4.7");
        map.put("model.ollama", "");
        map.put("ollama_base", "http://localhost:11434");
        map.put("max_tool_rounds", "200");
        map.put("max_tool_output", "50000");
        map.put("tool_timeout", "120");
        map.put("api_timeout", "300");
        map.put("api_retries", "2");
        map.put("context_window", "0");
        map.put("auto_compact", "1");
        map.put("compact_threshold", "80");
        // Advanced entries are stored under the prefix advanced., so for example
        // OPENROUTER_ENDPOINT becomes advanced.OPENROUTER_ENDPOINT.
        ADVANCED.forEach((name, value) -> map.put("advanced." + name, value));
        return Collections.unmodifiableMap(map);
    }

    /**
     * Rebuilds values from scratch, so a key deleted from the file falls back to its default
     * instead of keeping a stale value.
     */
    synchronized void reload() throws IOException {
        values.clear();
        values.putAll(DEFAULTS);
        if (!Files.exists(file)) {
            // Every default becomes a comment line plus an entry; entries whose default is empty
            // are written commented out, so model.ollama is written as #model.ollama=.
            StringBuilder text = new StringBuilder();
            DEFAULTS.forEach((key, value) -> text
                    .append("# ").append(comment(key)).append('\n')
                    .append(value.isEmpty() ? "#" : "").append(key).append('=').append(value)
                    .append("\n\n"));
            Storage.atomic(file, text.toString());
        }
        // Only the first '=' splits a line, so a=b=c yields key a and value b=c; a later line for
        // the same key overrides an earlier one.
        for (String line : Files.readAllLines(file)) {
            String body = line.strip();
            if (body.isEmpty() || body.startsWith("#")) continue;
            int equal = body.indexOf('=');
            // A line with no '=' or one that starts with '=' has no key.
            if (equal < 1) {
                warning.accept("Ignoring invalid config line");
                continue;
            }
            String key = body.substring(0, equal).strip();
            String value = body.substring(equal + 1).strip();
            if (valid(key, value)) values.put(key, value);
            else warning.accept("Ignoring invalid config value: " + key);
        }
        // The 9-character TIRAMISU_ prefix is dropped and the rest lowercased, so
        // TIRAMISU_API_TIMEOUT=60 sets api_timeout. Advanced keys keep uppercase names after
        // advanced., so a lowercased variable never matches them here; env() reads those variables
        // instead.
        for (var entry : env.entrySet()) {
            if (entry.getKey().startsWith("TIRAMISU_")) {
                String key = entry.getKey().substring(9).toLowerCase(Locale.ROOT);
                if (DEFAULTS.containsKey(key)) {
                    if (valid(key, entry.getValue()))
                        values.put(key, entry.getValue());
                    else warning.accept("Ignoring invalid environment value: " + entry.getKey());
                }
            }
        }
    }

    /**
     * Text for the comment line above a key in the generated or appended file; the default branch
     * cuts the 9-character advanced. or 6-character model. prefix, so advanced.XAI_API_BASE
     * becomes an override note for TIRAMISU_XAI_API_BASE.
     */
    static String comment(String key) {
        return switch (key) {
            case "gui_always_approve" -> "Desktop tool approval: 1 runs tools directly; 0 "
                    + "asks before changes, shell and MCP calls.";
            case "pwa_always_approve" -> "Web app tool approval: 1 runs tools directly; 0 "
                    + "asks in the browser before changes, shell and MCP calls.";
            case "pwa_session_days" -> "Web app sign-in lifetime in days (1-365). The "
                    + "browser keeps the access token in a cookie for this long.";
            case "verbose" -> "Show tool-call arguments: 0 (names only) or 1.";
            case "provider" -> "Selected model provider.";
            case "release_channel" -> "Release channel: stable or dev.";
            case "max_tool_rounds" -> "Maximum model/tool cycles per turn.";
            case "max_tool_output" -> "Maximum tool output in UTF-8 bytes.";
            case "tool_timeout" -> "Shell command timeout in seconds.";
            case "api_timeout" -> "Provider request timeout in seconds.";
            case "api_retries" -> "Number of retries after transient HTTP failures.";
            case "context_window" -> "Context limit; 0 discovers it on the first request.";
            case "auto_compact" -> "Automatically summarize context when full: 0 or 1.";
            case "compact_threshold" -> "Context percentage that triggers compaction, 50 through 90.";
            case "ollama_base" -> "Ollama server URL.";
            default -> key.startsWith("advanced.")
                    ? "Advanced override for TIRAMISU_" + key.substring(9) + "."
                    : key.startsWith("model.")
                    ? "Last selected model for " + key.substring(6) + "."
                    : "Custom provider setting.";
        };
    }

    /**
     * Maps alias spellings, in any case, to a canonical id; unknown input comes back unchanged
     * with its case intact. brave-search is not in PROVIDERS, so validProvider rejects it.
     */
    static String canonicalProvider(String provider) {
        return switch (provider.toLowerCase(Locale.ROOT)) {
            case "openrouter" -> "openrouter";
            case "openai" -> "openai";
            case "openai-api", "openaiapi" -> "openai-api";
            case "anthropic", "claude" -> "anthropic";
            case "xai", "grok" -> "xai";
            case "xai-api", "xaiapi" -> "xai-api";
            case "ollama" -> "ollama";
            case "brave", "brave-search" -> "brave-search";
            default -> provider;
        };
    }

    static boolean validProvider(String provider) {
        return PROVIDERS.contains(provider) || provider.matches("custom-[A-Za-z0-9_-]+");
    }

    /**
     * An optional leading tilde, then one or more letters, digits or . _ : / @ + -;
     * openrouter/auto passes, while an empty string or one with spaces fails.
     */
    static boolean validModel(String model) {
        return model.matches("~?[A-Za-z0-9._:/@+\\-]+");
    }

    /**
     * Rule set for one key/value pair, used for file lines, environment values and every writer; a
     * line break or NUL is refused first so a value cannot add lines to the file.
     */
    static boolean valid(String key, String value) {
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0)
            return false;
        // Only names present in ADVANCED count here; another advanced. key falls through and ends
        // up rejected by the DEFAULTS check below.
        if (key.startsWith("advanced.") && ADVANCED.containsKey(key.substring(9))) {
            // An empty poll interval is allowed and makes env() use its caller's fallback.
            if (key.endsWith("DEVICE_POLL_INTERVAL") && value.isEmpty()) return true;
            if (key.endsWith("DEVICE_POLL_INTERVAL") || key.endsWith("DEVICE_MAX_POLLS")) {
                try {
                    int numeric = Integer.parseInt(value);
                    return key.endsWith("DEVICE_MAX_POLLS")
                            ? numeric >= 1 && numeric <= 1000
                            : numeric >= 0 && numeric <= 3600;
                } catch (NumberFormatException error) {
                    return false;
                }
            }
            // URL-like advanced values must get through Http.uri without any exception; the
            // remaining advanced names take any single-line text.
            if (key.endsWith("_BASE") || key.endsWith("_ENDPOINT")) {
                try {
                    Http.uri(value);
                } catch (Exception error) {
                    return false;
                }
            }
            return true;
        }
        if (key.equals("provider")) return validProvider(value);
        if (key.equals("release_channel")) return value.equals("stable") || value.equals("dev");
        if (key.equals("auto_compact") || key.equals("verbose")
                || key.equals("gui_always_approve") || key.equals("pwa_always_approve"))
            return value.equals("0") || value.equals("1");
        if (key.equals("pwa_session_days")) {
            try {
                int days = Integer.parseInt(value);
                return days >= 1 && days <= 365;
            } catch (NumberFormatException error) {
                return false;
            }
        }
        // The provider part must be valid, so model.custom-local passes and model.foo fails; an
        // empty model is allowed.
        if (key.startsWith("model.")) {
            return validProvider(key.substring(6))
                    && (value.isEmpty() || validModel(value));
        }
        if (key.matches("custom\\.[A-Za-z0-9_-]+\\.model")) {
            return value.isEmpty() || validModel(value);
        }
        if (key.matches("custom\\.[A-Za-z0-9_-]+\\.(url|label)")) return true;
        if (key.equals("ollama_base")) return !value.isBlank();
        // The keys left are numeric: max_tool_rounds, max_tool_output, tool_timeout and
        // api_timeout need a positive number, while context_window takes 0 or at least 1024, so
        // 512 is rejected.
        if (!DEFAULTS.containsKey(key)) return false;
        try {
            int numeric = Integer.parseInt(value);
            return switch (key) {
                case "context_window" -> numeric == 0 || numeric >= 1024;
                case "compact_threshold" -> numeric >= 50 && numeric <= 90;
                case "api_retries" -> numeric >= 0 && numeric <= 20;
                default -> numeric > 0;
            };
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * For custom-local with label "My model" this gives custom-local (My model); control
     * characters are removed and the label is cut to 120 code points. Built-in ids come back as
     * they are.
     */
    String providerLabel(String provider) {
        if (!provider.startsWith("custom-")) return provider;
        String label = get("custom." + provider.substring(7) + ".label")
                .replaceAll("[\\p{Cntrl}]", "").strip();
        if (label.isEmpty()) return provider;
        StringBuilder safe = new StringBuilder();
        label.codePoints().limit(120).forEach(safe::appendCodePoint);
        return provider + " (" + safe + ")";
    }

    /**
     * Missing keys read as an empty string, never null.
     */
    synchronized String get(String key) {
        return values.getOrDefault(key, "");
    }

    /**
     * Precedence is the environment variable TIRAMISU_<name>, then advanced.<name> from values,
     * then fallback; an empty stored poll interval also yields fallback.
     */
    synchronized String env(String name, String fallback) {
        String configured = values.getOrDefault("advanced." + name, fallback);
        if (name.equals("DEVICE_POLL_INTERVAL") && configured.isEmpty()) configured = fallback;
        return env.getOrDefault("TIRAMISU_" + name, configured);
    }

    /**
     * Throws NumberFormatException for a missing key or one whose value is not an integer.
     */
    int integer(String key) {
        return Integer.parseInt(get(key));
    }

    /**
     * Read-only copy of the map as it stands, taken under the lock.
     */
    synchronized Map<String, String> all() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Custom ids come from custom.<name>.url keys, sorted and added after the built-ins;
     * custom.local.url yields custom-local.
     */
    synchronized List<String> providers() {
        ArrayList<String> result = new ArrayList<>(PROVIDERS);
        values.keySet().stream()
                .filter(key -> key.startsWith("custom.") && key.endsWith(".url"))
                .map(key -> "custom-" + key.substring(7, key.length() - 4))
                .sorted().forEach(result::add);
        return result;
    }

    /**
     * Commented-out lines count as matches, so #model.ollama= becomes a live model.ollama line;
     * the first match is replaced, later duplicates dropped, and an unmatched key is appended with
     * its comment. An environment override for the key still wins after the reload.
     */
    synchronized void set(String key, String value) throws IOException {
        if (!valid(key, value)) throw new IllegalArgumentException("Invalid config value: " + key);
        // Reads the file without creating it; the constructor's reload has already written it on
        // first run.
        List<String> lines = Files.readAllLines(file);
        ArrayList<String> result = new ArrayList<>();
        boolean replaced = false;
        for (String line : lines) {
            String body = line.strip();
            if (body.startsWith("#")) body = body.substring(1).strip();
            int equal = body.indexOf('=');
            if (equal > 0 && body.substring(0, equal).strip().equals(key)) {
                if (!replaced)
                    result.add(key + '=' + value);
                replaced = true;
            } else {
                result.add(line);
            }
        }
        if (!replaced) {
            result.add("");
            result.add("# " + comment(key));
            result.add(key + '=' + value);
            result.add("");
        }
        Storage.atomic(file, String.join("\n", result) + '\n');
        reload();
    }

    /**
     * All pairs are validated before the file is touched, so one bad value leaves the file
     * unchanged.
     */
    synchronized void setAll(Map<String, String> changed) throws IOException {
        for (var entry : changed.entrySet()) {
            if (!valid(entry.getKey(), entry.getValue()))
                throw new IllegalArgumentException("Invalid config value: " + entry.getKey());
        }
        LinkedHashMap<String, String> pending = new LinkedHashMap<>(changed);
        ArrayList<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String body = line.strip();
            if (body.startsWith("#")) body = body.substring(1).strip();
            int equal = body.indexOf('=');
            // Lines without a usable key get an empty key, which never appears in changed because
            // valid rejects an empty key.
            String key = equal > 0 ? body.substring(0, equal).strip() : "";
            // Each changed key is written at its first occurrence, commented or not, and
            // pending.remove makes later occurrences disappear.
            if (changed.containsKey(key)) {
                if (pending.containsKey(key))
                    result.add(key + '=' + pending.remove(key));
            } else {
                result.add(line);
            }
        }
        // Keys never found are appended without a comment line, in the map's iteration order.
        pending.forEach((key, value) -> result.add(key + '=' + value));
        Storage.atomic(file, String.join("\n", result) + '\n');
        reload();
    }

    /**
     * Deletes the url, label and model entries of one custom provider plus its model.<id> entry;
     * with select set, the provider line is reset to openrouter whatever it held.
     */
    synchronized void removeCustom(String providerName, boolean select) throws IOException {
        if (!validProvider(providerName) || !providerName.startsWith("custom-"))
            throw new IllegalArgumentException("Expected a custom provider");
        String prefix = "custom." + providerName.substring(7) + '.';
        ArrayList<String> result = new ArrayList<>();
        boolean providerWritten = false;
        for (String line : Files.readAllLines(file)) {
            String body = line.strip();
            int equal = body.indexOf('=');
            // Commented and keyless lines are kept as they are, so a commented copy of a removed
            // entry stays in the file.
            if (body.startsWith("#") || equal < 1) {
                result.add(line);
                continue;
            }
            String key = body.substring(0, equal).strip();
            if (key.equals(prefix + "url") || key.equals(prefix + "label")
                    || key.equals(prefix + "model") || key.equals("model." + providerName))
                continue;
            // The first provider line becomes provider=openrouter and any later ones are dropped.
            if (select && key.equals("provider")) {
                if (!providerWritten) result.add("provider=openrouter");
                providerWritten = true;
            } else {
                result.add(line);
            }
        }
        // With no provider line in the file, one is appended so the reset still takes effect.
        if (select && !providerWritten) result.add("provider=openrouter");
        Storage.atomic(file, String.join("\n", result) + '\n');
        reload();
    }
}
