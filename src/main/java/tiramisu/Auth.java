/*
 * Keeps per-provider credentials in auth.json under the config home and resolves API keys and
 * OAuth tokens from it. Environment variables win over stored API keys. Every write and every
 * token refresh runs inside withLock, which holds an OS file lock on auth.lock so that separate
 * processes don't interleave their read-modify-write of auth.json. credentials returns the stored
 * OAuth record while it has more than a minute left, and otherwise exchanges the refresh token and
 * saves the record built by tokenRecord.
 */
package tiramisu;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Auth {
    static final String OPENAI_CLIENT = "OPENAI_CLIENT_ID_PLACEHOLDER";
    static final String XAI_CLIENT = "XAI_CLIENT_ID_PLACEHOLDER";
    final Config config;
    final Path file;
    final Path lockFile;

    Auth(Config config) {
        this.config = config;
        file = config.home.resolve("auth.json");
        lockFile = config.home.resolve("auth.lock");
    }

    /**
     * A missing file counts as no credentials, but an unreadable one throws, so that a later save
     * does not write a nearly empty map over it.
     */
    private Map<String, Object> load() throws IOException {
        if (!Files.exists(file)) return new LinkedHashMap<>();
        try {
            Object value = Json.parse(Files.readString(file));
            if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException();
            return new LinkedHashMap<>(Json.object(value));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid auth.json; refusing to overwrite credentials", e);
        }
    }

    Map<String, Object> record(String provider) throws IOException {
        return Json.object(load().get(provider));
    }

    /**
     * TIRAMISU_API_KEY_OVERRIDE replaces the key of every provider except brave-search. Unknown
     * providers map to a derived variable, for example "my-llm" to TIRAMISU_MY_LLM_API_KEY. A
     * variable that is set always wins over the stored key, even when it is empty. Only printable
     * ASCII from space to tilde is accepted.
     */
    String key(String provider) throws IOException {
        String global = config.env.get("TIRAMISU_API_KEY_OVERRIDE");
        if (!provider.equals("brave-search") && global != null && !global.isEmpty()) return global;
        String envName = switch (provider) {
            case "openrouter" -> "OPENROUTER_API_KEY";
            case "openai-api" -> "OPENAI_API_KEY";
            case "anthropic" -> "ANTHROPIC_API_KEY";
            case "xai-api" -> "XAI_API_KEY";
            case "ollama" -> "OLLAMA_API_KEY";
            case "brave-search" -> "BRAVE_SEARCH_API_KEY";
            default -> "TIRAMISU_" + provider.toUpperCase(Locale.ROOT).replace('-', '_') + "_API_KEY";
        };
        String key = config.env.getOrDefault(envName, Json.str(record(provider).get("key")));
        if (key.chars().anyMatch(ch -> ch < 32 || ch > 126)) throw new IOException("Invalid credential characters");
        return key;
    }

    /**
     * synchronized serializes threads of this process, and the file lock serializes processes; a
     * null record deletes the provider's entry.
     */
    synchronized void save(String provider, Map<String, Object> record) throws Exception {
        withLock(() -> {
            Map<String, Object> credentials = load();
            if (record == null) credentials.remove(provider);
            else credentials.put(provider, record);
            Storage.atomic(file, Json.write(credentials) + "\n");
            return null;
        });
    }

    /**
     * Rejects control characters and DEL before anything is written; the key is stored as an
     * api_key record.
     */
    void saveKey(String provider, String key) throws Exception {
        if (key.chars().anyMatch(ch -> ch < 32 || ch == 127))
            throw new IllegalArgumentException("Invalid credential characters");
        save(provider, Json.obj("type", "api_key", "key", key));
    }

    /**
     * Polls tryLock every 100 ms for up to 20 seconds. OverlappingFileLockException means this JVM
     * already holds the lock through another channel, so it is treated as busy and retried. The
     * lock is released before the channel closes.
     */
    private <T> T withLock(Locked<T> operation) throws Exception {
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            Storage.privateFile(lockFile);
            long deadline = System.nanoTime() + 20_000_000_000L;
            while (true) {
                FileLock lock = null;
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException ignored) {
                }
                if (lock != null)
                    try {
                        return operation.call();
                    } finally {
                        lock.release();
                    }
                if (System.nanoTime() > deadline)
                    throw new IOException("Timed out waiting for credential lock");
                Thread.sleep(100);
            }
        }
    }

    /**
     * A stored token is reused when it is non-empty and expires more than 60 seconds from now.
     * With refreshRejected, a refresh is forced only if the stored token equals the rejected one;
     * if another process has already refreshed, its newer token is returned instead. A record with
     * expires_at of now plus 30 is refreshed.
     */
    Map<String, Object> credentials(
            String provider, Http http, Control control, boolean refreshRejected, String rejected) throws Exception {
        return withLock(() -> {
            Map<String, Object> all = load();
            Map<String, Object> current = Json.object(all.get(provider));
            String access = Json.str(current.get("access_token"));
            boolean usable = !access.isEmpty()
                    && Json.number(current.get("expires_at"), 0) > Instant.now().getEpochSecond() + 60;
            if (usable && (!refreshRejected || !access.equals(rejected))) return current;
            String refresh = Json.str(current.get("refresh_token"));
            if (refresh.isEmpty()) throw new IOException("Run /login " + provider + " first");
            // Each token endpoint base can be overridden through an environment variable; the path
            // differs per provider.
            String base = provider.equals("openai")
                    ? config.env("OPENAI_AUTH_BASE", "https://auth.openai.com")
                    : config.env("XAI_AUTH_BASE", "https://auth.x.ai");
            String path = provider.equals("openai") ? "/oauth/token" : "/oauth2/token";
            String form = form(Map.of(
                    "grant_type", "refresh_token",
                    "refresh_token", refresh,
                    "client_id", provider.equals("openai") ? OPENAI_CLIENT : XAI_CLIENT));
            var reply = http.request(
                    "POST",
                    base + path,
                    Map.of("Content-Type", "application/x-www-form-urlencoded"),
                    form,
                    control,
                    false);
            // A non-200 reply throws before anything is written, so the old record, with its
            // refresh token, stays in the file.
            if (reply.status() != 200) throw new Http.Failure(reply.status());
            Map<String, Object> refreshed = tokenRecord(provider, reply.json(), refresh);
            all.put(provider, refreshed);
            Storage.atomic(file, Json.write(all) + "\n");
            return refreshed;
        });
    }

    /**
     * Keeps the previous refresh token when the response leaves it out. For the "openai" provider
     * without account_id, the ID is read from the second dot-separated, base64url-encoded segment
     * of the access token, and a bad token or missing ID is an error. expires_at is now plus
     * expires_in, which defaults to 3600 when absent and is raised to 0 when negative, so
     * expires_in 7200 gives now plus 7200.
     */
    static Map<String, Object> tokenRecord(String provider, Object token, String previousRefresh)
            throws IOException {
        String access = Json.atString(token, "access_token");
        String refresh = Json.atString(token, "refresh_token");
        if (refresh.isEmpty()) refresh = previousRefresh;
        if (access.isEmpty() || refresh.isEmpty()) throw new IOException("Incomplete OAuth token response");
        String account = Json.atString(token, "account_id");
        if (provider.equals("openai") && account.isEmpty()) {
            try {
                String payload = access.split("\\.")[1];
                Object decoded = Json.parse(new String(
                    Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
                account = Json.atString(decoded, "https://api.openai.com/auth", "chatgpt_account_id");
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("Token has no ChatGPT account ID");
            }
            if (account.isEmpty()) throw new IOException("Token has no ChatGPT account ID");
        }
        return Json.obj(
                "type", "oauth",
                "access_token", access,
                "refresh_token", refresh,
                "expires_at", Instant.now().getEpochSecond()
                        + Math.max(0, Json.number(Json.at(token, "expires_in"), 3600)),
                "account_id", account);
    }

    /**
     * URL-encodes each name and value as UTF-8, so a space becomes "+", and joins the pairs with
     * "&" in the map's iteration order.
     */
    static String form(Map<String, String> values) {
        ArrayList<String> parts = new ArrayList<>();
        values.forEach((name, value) -> parts.add(encode(name) + "=" + encode(value)));
        return String.join("&", parts);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @FunctionalInterface
    private interface Locked<T> {
        T call() throws Exception;
    }
}
