/*
 * Builds a short plain-text usage summary for a provider's subscription. signedIn checks stored
 * credentials, and subscription picks the provider's endpoints and calls fetch, which does an
 * authenticated GET with one retry on 401. openai and xai then turn the JSON into newline-prefixed
 * "label: value" lines. Values written through field pass through clean, and percent, unixTime and
 * isoTime turn malformed or out-of-range input into empty strings so that field skips them.
 */
package tiramisu;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Usage {
    private final Config config;
    private final Auth auth;
    private final Http http;
    Usage(Config config, Auth auth, Http http) {
        this.config = config;
        this.auth = auth;
        this.http = http;
    }
    /**
     * For providers other than openai and xai, any non-empty stored key counts as signed in. Those
     * two need an access token, and openai also needs an account id.
     */
    boolean signedIn(String provider) throws IOException {
        if (!provider.equals("openai") && !provider.equals("xai"))
            return !auth.key(provider).isEmpty();
        var record = auth.record(provider);
        return !Json.str(record.get("access_token")).isEmpty()
                && (!provider.equals("openai") || !Json.str(record.get("account_id")).isEmpty());
    }
    /**
     * Providers without a subscription view get an empty string. Interruption is rethrown so
     * cancellation still propagates. Any other failure becomes "could not read usage", with the
     * HTTP status appended when fetch threw Http.Failure.
     */
    String subscription(String provider, Control control) throws InterruptedException {
        if (!provider.equals("openai") && !provider.equals("xai")) return "";
        String label = provider.equals("openai") ? "OpenAI ChatGPT" : "xAI Grok";
        try {
            var record = auth.record(provider);
            // A refresh token alone is enough to attempt the request, since fetch retries with
            // refreshed credentials after a 401.
            if (Json.str(record.get("access_token")).isEmpty()
                    && Json.str(record.get("refresh_token")).isEmpty())
                return label + "\nnot signed in";
            if (provider.equals("openai")) {
                var usage = fetch(provider,
                        config.env("OPENAI_CODEX_BASE",
                                "https://chatgpt.com/backend-api/codex") + "/usage", control);
                return label + openai(usage);
            }
            // Trailing slashes are stripped so that a base ending in "v1/" or "v1//" still yields
            // a single slash before "billing".
            String base = config.env("XAI_USAGE_BASE", "https://cli-chat-proxy.grok.com/v1")
                    .replaceAll("/+$", "");
            var billing = fetch(provider, base + "/billing?format=credits", control);
            // Settings only supply the plan name. If that request fails, the empty map makes xai
            // skip the plan line, and only interruption escapes.
            Object settings = Map.of();
            try { settings = fetch(provider, base + "/settings", control); }
            catch (InterruptedException interrupted) { throw interrupted; }
            catch (Exception ignored) {}
            return label + xai(billing, settings);
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception error) {
            return label + "\ncould not read usage" + (error instanceof Http.Failure failure
                    ? " (HTTP " + failure.status + ")" : "");
        }
    }
    /**
     * Content-Type is removed because these GETs carry no body. Any status other than 200 after
     * the retry throws Http.Failure with that status. A body that is not a JSON object throws
     * IOException.
     */
    private Object fetch(String provider, String url, Control control) throws Exception {
        var profile = Profile.of(config, provider, null);
        var headers = profile.headers(config, auth, http, control, false, "");
        headers.remove("Content-Type");
        var reply = http.request("GET", url, headers, (String) null, control, true);
        if (reply.status() == 401) {
            // Retry once with refreshed credentials, passing the rejected token.
            String old = headers.getOrDefault("Authorization", "").replaceFirst("^Bearer ", "");
            headers = profile.headers(config, auth, http, control, true, old);
            headers.remove("Content-Type");
            reply = http.request("GET", url, headers, (String) null, control, true);
        }
        if (reply.status() != 200) throw new Http.Failure(reply.status());
        Object value = reply.json();
        if (!(value instanceof Map<?, ?>)) throw new IOException("Invalid usage response");
        return value;
    }
    /**
     * A window that is missing or not an object is skipped. When nothing at all is written, a
     * fixed "unavailable" line is returned, so the caller always gets at least one line after the
     * label.
     */
    static String openai(Object usage) {
        var text = new StringBuilder();
        field(text, "plan", Json.at(usage, "plan_type"));
        if (Json.bool(Json.at(usage, "rate_limit", "limit_reached"))) text.append("\nlimit reached");
        for (String name : List.of("primary_window", "secondary_window")) {
            var window = Json.at(usage, "rate_limit", name);
            if (!(window instanceof Map)) continue;
            // A missing window length defaults to 0, which windowLabel shows as "window".
            String label = windowLabel(Json.number(Json.at(window, "limit_window_seconds"), 0L));
            String used = percent(Json.at(window, "used_percent"));
            if (!used.isEmpty()) text.append('\n').append(label).append(": ").append(used).append(" used");
            var reset = Json.at(window, "reset_at");
            if (reset != null) field(text, label + " resets", unixTime(reset));
        }
        return text.isEmpty() ? "\nusage details unavailable" : text.toString();
    }
    static String xai(Object billing, Object settings) {
        var text = new StringBuilder();
        field(text, "plan", Json.at(settings, "subscription_tier_display"));
        field(text, "used", percent(Json.at(billing, "config", "creditUsagePercent")));
        // A product line appears only when its name survives clean and its percent is valid,
        // because field drops empty values.
        for (var value : Json.array(Json.at(billing, "config", "productUsage"))) {
            String product = clean(Json.at(value, "product"));
            String used = percent(Json.at(value, "usagePercent"));
            if (!product.isEmpty()) field(text, product, used);
        }
        var period = Json.at(billing, "config", "billingPeriodEnd");
        // If billingPeriodEnd is absent or cleans to empty, the code falls back to
        // currentPeriod.end.
        if (clean(period).isEmpty()) period = Json.at(billing, "config", "currentPeriod", "end");
        if (period != null) field(text, "resets", isoTime(period));
        return text.isEmpty() ? "\nusage details unavailable" : text.toString();
    }
    /**
     * Uses the largest unit that divides exactly. For example, 604800 gives "7 days", 18000 gives
     * "5 hours", 60 gives "1 minute" and 90 gives "90 seconds".
     */
    private static String windowLabel(long seconds) {
        if (seconds <= 0) return "window";
        if (seconds % 86_400 == 0)
            return seconds / 86_400 + " day" + (seconds == 86_400 ? "" : "s");
        if (seconds % 3_600 == 0)
            return seconds / 3_600 + " hour" + (seconds == 3_600 ? "" : "s");
        if (seconds % 60 == 0)
            return seconds / 60 + " minute" + (seconds == 60 ? "" : "s");
        return seconds + " seconds";
    }
    /**
     * Accepts values from 0 to 100 with at most six decimal places and strips trailing zeros, so
     * "42.50" becomes "42.5%" and "100" stays "100%". The 64-character cap bounds the parse.
     * Negative, larger or unparseable values give an empty string.
     */
    private static String percent(Object value) {
        if (value == null) return "";
        try {
            String text = Json.str(value);
            if (text.length() > 64) return "";
            BigDecimal number = new BigDecimal(text);
            if (number.scale() < -6 || number.scale() > 6 || number.signum() < 0
                    || number.compareTo(BigDecimal.valueOf(100)) > 0) return "";
            return number.stripTrailingZeros().toPlainString() + "%";
        } catch (NumberFormatException ignored) { return ""; }
    }
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.ROOT);
    /**
     * Treats the value as epoch seconds and formats it in the system time zone. Non-numeric or
     * out-of-range input gives an empty string, so field omits the line.
     */
    private static String unixTime(Object value) {
        try {
            return TIME.format(Instant.ofEpochSecond(Long.parseLong(Json.str(value)))
                    .atZone(ZoneId.systemDefault()));
        } catch (DateTimeException | NumberFormatException ignored) { return ""; }
    }
    /**
     * A string that is not an ISO instant is shown as its cleaned raw text rather than dropped.
     */
    private static String isoTime(Object value) {
        try {
            return TIME.format(Instant.parse(Json.str(value)).atZone(ZoneId.systemDefault()));
        } catch (DateTimeException ignored) { return clean(value); }
    }
    private static void field(StringBuilder output, String label, Object raw) {
        String value = clean(raw);
        if (!value.isEmpty()) output.append('\n').append(label).append(": ").append(value);
    }
    // Keeps at most 256 code points and drops control and format characters.
    private static String clean(Object raw) {
        // Maps, lists, booleans and null all yield an empty string, which field treats as absent.
        if (!(raw instanceof String) && !(raw instanceof Number)) return "";
        String text = Json.str(raw);
        var output = new StringBuilder();
        // The limit applies before filtering, so dropped characters still count toward the 256.
        text.codePoints().limit(256).filter(codePoint -> !Character.isISOControl(codePoint)
                && Character.getType(codePoint) != Character.FORMAT)
                .forEach(output::appendCodePoint);
        return output.toString();
    }
}
