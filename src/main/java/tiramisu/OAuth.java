/*
 * Browser and device sign-in for the subscription providers. xaiDevice and openaiDevice run the
 * device authorization grant (RFC 8628): they show the verification URL and user code, then poll
 * the token endpoint until the user approves. openaiBrowser and openrouter run the authorization
 * code grant with PKCE (RFC 7636, S256): they show the authorize URL and ask for the redirect URL
 * or code the browser ends on. ChatGPT and Grok tokens are saved as Auth.tokenRecord records;
 * OpenRouter's key exchange gives an API key. Lines the user must act on start with "Open ".
 */
package tiramisu;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class OAuth {
    @FunctionalInterface
    interface Reader { String read(String prompt) throws IOException; }

    /** Where the browser is sent after approval; nothing listens there, the user pastes the URL. */
    static final String REDIRECT = "http://localhost:1455/auth/callback";
    private static final String SCOPE = "openid profile email offline_access";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Config config;
    private final Auth auth;
    private final Http http;
    private final Consumer<String> out;

    OAuth(Config config, Auth auth, Http http, Consumer<String> out) {
        this.config = config;
        this.auth = auth;
        this.http = http;
        this.out = out;
    }

    void xaiDevice(Control control) throws Exception {
        if (!device("xai", config.env("XAI_AUTH_BASE", "https://auth.x.ai") + "/oauth2", Auth.XAI_CLIENT, control))
            throw new IOException("xAI does not offer device sign-in");
    }

    /** False when the server has no device endpoint (404), so the caller can use the browser. */
    boolean openaiDevice(Control control) throws Exception {
        return device("openai", config.env("OPENAI_AUTH_BASE", "https://auth.openai.com") + "/oauth", Auth.OPENAI_CLIENT, control);
    }

    void openaiBrowser(Reader read, Control control) throws Exception {
        var base = config.env("OPENAI_AUTH_BASE", "https://auth.openai.com") + "/oauth";
        var verifier = random(32);
        var state = random(16);
        var query = new LinkedHashMap<String, String>();
        query.put("response_type", "code");
        query.put("client_id", Auth.OPENAI_CLIENT);
        query.put("redirect_uri", REDIRECT);
        query.put("scope", SCOPE);
        query.put("code_challenge", challenge(verifier));
        query.put("code_challenge_method", "S256");
        query.put("state", state);
        out.accept("Open " + base + "/authorize?" + Auth.form(query) + " and sign in.");
        var form = new LinkedHashMap<String, String>();
        form.put("grant_type", "authorization_code");
        form.put("code", code(read, state));
        form.put("redirect_uri", REDIRECT);
        form.put("client_id", Auth.OPENAI_CLIENT);
        form.put("code_verifier", verifier);
        var reply = post(base + "/token", form, control);
        if (reply.status() != 200) throw new Http.Failure(reply.status());
        auth.save("openai", Auth.tokenRecord("openai", reply.json(), ""));
    }

    /** The state rides in the callback URL, since OpenRouter only appends the code to it. */
    void openrouter(Reader read, Control control) throws Exception {
        var base = config.env("OPENROUTER_AUTH_BASE", "https://openrouter.ai");
        var verifier = random(32);
        var state = random(16);
        out.accept("Open " + base + "/auth?callback_url=" + Auth.encode(REDIRECT + "?state=" + state)
                + "&code_challenge=" + challenge(verifier) + "&code_challenge_method=S256 and sign in.");
        var code = code(read, state);
        var reply = http.json("POST", base + "/api/v1/auth/keys", Map.of(),
                Json.obj("code", code, "code_verifier", verifier, "code_challenge_method", "S256"), control, false);
        var key = Json.atString(reply, "key");
        if (key.isEmpty()) throw new IOException("OpenRouter sent no key");
        auth.saveKey("openrouter", key);
    }

    /**
     * Requests a device code at base/device/code and polls base/token. The server's interval is
     * replaced by DEVICE_POLL_INTERVAL when set and grows by five seconds on slow_down.
     */
    private boolean device(String provider, String base, String client, Control control) throws Exception {
        var start = post(base + "/device/code", Map.of("client_id", client, "scope", SCOPE), control);
        if (start.status() == 404) return false;
        if (start.status() != 200) throw new Http.Failure(start.status());
        var grant = start.json();
        var page = Json.atString(grant, "verification_uri_complete");
        if (page.isEmpty()) page = Json.atString(grant, "verification_uri");
        out.accept("Open " + page + " and enter the code " + Json.atString(grant, "user_code"));
        long interval = Long.parseLong(config.env("DEVICE_POLL_INTERVAL", String.valueOf(Json.number(Json.at(grant, "interval"), 5))));
        int polls = Integer.parseInt(config.env("DEVICE_MAX_POLLS", "180"));
        var form = Map.of("grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                "device_code", Json.atString(grant, "device_code"), "client_id", client);
        for (int poll = 0; poll < polls; poll++) {
            for (long end = System.nanoTime() + interval * 1_000_000_000L; System.nanoTime() < end; Thread.sleep(50))
                control.check();
            var reply = post(base + "/token", form, control);
            if (reply.status() == 200) {
                auth.save(provider, Auth.tokenRecord(provider, reply.json(), ""));
                return true;
            }
            var error = reply.status() == 400 ? Json.atString(reply.json(), "error") : "";
            if (error.equals("slow_down")) interval += 5;
            else if (!error.equals("authorization_pending"))
                throw new IOException("Sign-in failed: " + (error.isEmpty() ? "HTTP " + reply.status() : error));
        }
        throw new IOException("Sign-in timed out; run /login " + provider + " again");
    }

    private Http.Reply post(String url, Map<String, String> form, Control control) throws Exception {
        return http.request("POST", url, Map.of("Content-Type", "application/x-www-form-urlencoded",
                "Accept", "application/json"), Auth.form(form), control, false);
    }

    /** The code from a pasted redirect URL, whose state must match, or a pasted bare code. */
    private static String code(Reader read, String state) throws IOException {
        var pasted = read.read("Paste the redirect URL or code: ").strip();
        if (pasted.isEmpty()) throw new IOException("Sign-in cancelled");
        if (!pasted.contains("code=")) return pasted;
        var values = new HashMap<String, String>();
        for (var pair : pasted.replaceFirst("^[^?]*\\?", "").replaceFirst("#.*", "").split("&")) {
            var parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        if (!state.equals(values.get("state"))) throw new IOException("Sign-in state did not match; start again");
        return values.getOrDefault("code", "");
    }

    private static String random(int bytes) {
        var value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String challenge(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }
}
