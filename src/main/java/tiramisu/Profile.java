/*
 * Describes how to talk to one provider with one model: its protocol family (chat, responses or
 * messages), the endpoint that takes requests, the model catalog and the keys that list it, and
 * how it signs in. of builds a profile from the settings each time it is asked, so a changed
 * setting applies to the next request. headers gives the request headers with the credential:
 * an API key from Auth.key, or for the subscription profiles openai and xai an access token from
 * Auth.credentials, refreshed when it expires or was rejected.
 */
package tiramisu;

import java.util.LinkedHashMap;
import java.util.Map;

record Profile(String id, String model, String family, String endpoint, String catalog, String catalogArray,
               String catalogId, boolean hostedSearch, boolean oauth, boolean optionalKey) {

    /** The model is the override, else model.ID, else custom.NAME.model for a custom provider. */
    static Profile of(Config config, String id, String modelOverride) {
        var model = modelOverride != null && !modelOverride.isBlank() ? modelOverride : config.get("model." + id);
        if (model.isEmpty() && id.startsWith("custom-")) model = config.get("custom." + id.substring(7) + ".model");
        switch (id) {
            case "openrouter":
                return new Profile(id, model, "chat",
                        config.env("OPENROUTER_ENDPOINT", "https://openrouter.ai/api/v1/chat/completions"),
                        config.env("OPENROUTER_MODELS_ENDPOINT", "https://openrouter.ai/api/v1/models"),
                        "data", "id", false, false, false);
            case "openai": {
                var base = config.env("OPENAI_CODEX_BASE", "https://chatgpt.com/backend-api/codex");
                return new Profile(id, model, "responses", base + "/responses",
                        base + "/models?client_version=" + Auth.encode(config.env("OPENAI_CODEX_CLIENT_VERSION", "0.145.0")),
                        "models", "slug", true, true, false);
            }
            case "openai-api": {
                var base = config.env("OPENAI_API_BASE", "https://api.openai.com/v1");
                return new Profile(id, model, "responses", base + "/responses", base + "/models", "data", "id", true, false, false);
            }
            case "xai", "xai-api": {
                var base = config.env("XAI_API_BASE", "https://api.x.ai/v1");
                return new Profile(id, model, "responses", base + "/responses", base + "/models", "data", "id", true,
                        id.equals("xai"), false);
            }
            case "anthropic": {
                var base = config.env("ANTHROPIC_API_BASE", "https://api.anthropic.com/v1");
                return new Profile(id, model, "messages", base + "/messages", base + "/models", "data", "id", true, false, false);
            }
            case "ollama": {
                var base = normalizeBase(config.get("ollama_base"));
                return new Profile(id, model, "chat", base + "/v1/chat/completions", base + "/v1/models", "data", "id",
                        false, false, true);
            }
            default:
                if (!id.startsWith("custom-") || !Config.validProvider(id)) throw new IllegalArgumentException("Unknown provider: " + id);
                return new Profile(id, model, "chat", config.get("custom." + id.substring(7) + ".url"), "", "data", "id",
                        false, false, true);
        }
    }

    /** A server URL without trailing slashes or a trailing /v1, as the ollama settings keep it. */
    static String normalizeBase(String value) {
        var base = value.strip().replaceAll("/+$", "");
        if (base.endsWith("/v1")) base = base.substring(0, base.length() - 3).replaceAll("/+$", "");
        Http.uri(base);
        return base;
    }

    /**
     * A mutable map with Content-Type and the credential; refresh and rejected pass a token the
     * server refused on to Auth.credentials.
     */
    Map<String, String> headers(Config config, Auth auth, Http http, Control control, boolean refresh, String rejected)
            throws Exception {
        var headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (oauth) {
            var record = auth.credentials(id, http, control, refresh, rejected);
            headers.put("Authorization", "Bearer " + Json.str(record.get("access_token")));
            if (id.equals("openai")) headers.put("ChatGPT-Account-Id", Json.str(record.get("account_id")));
        } else if (id.equals("anthropic")) {
            headers.put("x-api-key", auth.key(id));
            headers.put("anthropic-version", config.env("ANTHROPIC_VERSION", "2023-06-01"));
        } else {
            var key = auth.key(id);
            if (!key.isEmpty()) headers.put("Authorization", "Bearer " + key);
        }
        return headers;
    }
}
