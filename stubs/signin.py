"""Stand-in for the sign-in servers: OpenAI's and xAI's OAuth servers and OpenRouter's PKCE key exchange.

Not the real services, just enough for Tiramisu's sign-in code to run (plugged into standin.py):

  /openai-auth/oauth/device/code, /xai-auth/oauth2/device/code   device codes (RFC 8628)
  /openai-auth/device, /xai-auth/device   the verification page: a GET with user_code approves it
  /openai-auth/oauth/authorize            approves at once and redirects to redirect_uri with code and state
  /openai-auth/oauth/token, /xai-auth/oauth2/token   device, authorization_code and refresh_token grants
  /openrouter/auth                        redirects to callback_url with a code
  /openrouter/api/v1/auth/keys            checks the PKCE verifier and answers {key: first --key}

Access tokens live --token-lifetime seconds; the ChatGPT one is JWT-shaped with the account id in
its payload. account(token) gives the account id of a live token, for the model stand-in.
"""
import base64
import hashlib
import json
import secrets
import threading
import time
import urllib.parse

LOCK = threading.RLock()
DEVICES = {}   # device_code -> {provider, client, user_code, approved, last}
CODES = {}     # authorization code -> {provider, client, challenge, redirect}
TOKENS = {}    # access token -> (account, expires_at)
REFRESH = {}   # refresh token -> (provider, client, account)
PREFIXES = {"/openai-auth/oauth": "openai", "/xai-auth/oauth2": "xai"}
INTERVAL = 1


def account(token):
    """The account id of an access token issued here that has not expired, else None."""
    with LOCK:
        entry = TOKENS.get(token)
    return entry[0] if entry and entry[1] > time.time() else None


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def issue(request, provider, client, account_id):
    """A token response for provider; the ChatGPT access token carries the account id."""
    lifetime = request.options.token_lifetime
    if provider == "openai":
        payload = {"https://api.openai.com/auth": {"chatgpt_account_id": account_id}, "exp": int(time.time()) + lifetime}
        access = "%s.%s.%s" % (b64(b'{"alg":"none","typ":"JWT"}'), b64(json.dumps(payload).encode()), secrets.token_urlsafe(16))
    else:
        access = "xai-" + secrets.token_urlsafe(24)
    refresh = secrets.token_urlsafe(24)
    with LOCK:
        TOKENS[access] = (account_id, time.time() + lifetime)
        REFRESH[refresh] = (provider, client, account_id)
    return {"access_token": access, "refresh_token": refresh, "token_type": "Bearer", "expires_in": lifetime}


def token(request, provider):
    form = request.form()
    grant, client = form.get("grant_type", ""), form.get("client_id", "")
    with LOCK:
        if grant == "urn:ietf:params:oauth:grant-type:device_code":
            device = DEVICES.get(form.get("device_code"))
            if not device or device["provider"] != provider or device["client"] != client:
                return request.reply(400, {"error": "invalid_grant"})
            now, last = time.time(), device["last"]
            device["last"] = now
            if not device["approved"]:
                return request.reply(400, {"error": "slow_down" if now - last < INTERVAL else "authorization_pending"})
            del DEVICES[form["device_code"]]
        elif grant == "authorization_code":
            code = CODES.pop(form.get("code"), None)
            verifier = form.get("code_verifier", "").encode()
            if not code or code["provider"] != provider or code["client"] != client \
                    or code["redirect"] != form.get("redirect_uri") or b64(hashlib.sha256(verifier).digest()) != code["challenge"]:
                return request.reply(400, {"error": "invalid_grant"})
        elif grant == "refresh_token":
            entry = REFRESH.pop(form.get("refresh_token"), None)
            if not entry or entry[:2] != (provider, client):
                return request.reply(400, {"error": "invalid_grant"})
            return request.reply(200, issue(request, provider, client, entry[2]))
        else:
            return request.reply(400, {"error": "unsupported_grant_type"})
    request.reply(200, issue(request, provider, client, "acct-" + secrets.token_hex(6)))


def redirect(request, target, params):
    url = target + ("&" if "?" in target else "?") + urllib.parse.urlencode(params)
    request.handler.send_response(302)
    request.handler.send_header("Location", url)
    body = ("Signed in. If the browser does not go on, paste this URL into Tiramisu:\n%s\n" % url).encode()
    request.handler.send_header("Content-Type", "text/plain")
    request.handler.send_header("Content-Length", str(len(body)))
    request.handler.end_headers()
    request.handler.wfile.write(body)


def handle(request):
    path, query = request.path, request.query
    for prefix, provider in PREFIXES.items():
        root = prefix.rsplit("/", 1)[0]
        if path == prefix + "/device/code" and request.method == "POST":
            form = request.form()
            device_code, user_code = secrets.token_urlsafe(24), secrets.token_hex(4).upper()
            with LOCK:
                DEVICES[device_code] = {"provider": provider, "client": form.get("client_id", ""),
                                        "user_code": user_code, "approved": False, "last": 0}
            page = request.base + root + "/device"
            request.reply(200, {"device_code": device_code, "user_code": user_code, "verification_uri": page,
                                "verification_uri_complete": page + "?user_code=" + user_code,
                                "expires_in": 900, "interval": INTERVAL})
            return True
        if path == root + "/device":
            with LOCK:
                found = [d for d in DEVICES.values() if d["provider"] == provider and d["user_code"] == query.get("user_code")]
                for device in found:
                    device["approved"] = True
            request.reply(200 if found else 404, "Device approved; return to Tiramisu.\n" if found else "Unknown code.\n", "text/plain")
            return True
        if path == prefix + "/authorize" and provider == "openai":
            if query.get("code_challenge_method") != "S256" or not query.get("redirect_uri"):
                request.reply(400, "code_challenge_method S256 and redirect_uri are needed\n", "text/plain")
                return True
            code = secrets.token_urlsafe(16)
            with LOCK:
                CODES[code] = {"provider": provider, "client": query.get("client_id", ""),
                               "challenge": query.get("code_challenge"), "redirect": query["redirect_uri"]}
            redirect(request, query["redirect_uri"], {"code": code, "state": query.get("state", "")})
            return True
        if path == prefix + "/token" and request.method == "POST":
            token(request, provider)
            return True
    if path == "/openrouter/auth" and query.get("callback_url"):
        code = secrets.token_urlsafe(16)
        with LOCK:
            CODES[code] = {"provider": "openrouter", "challenge": query.get("code_challenge")}
        redirect(request, query["callback_url"], {"code": code})
        return True
    if path == "/openrouter/api/v1/auth/keys" and request.method == "POST":
        body = request.json() or {}
        with LOCK:
            code = CODES.pop(body.get("code"), None)
        verifier = str(body.get("code_verifier", "")).encode()
        if not code or code["provider"] != "openrouter" or b64(hashlib.sha256(verifier).digest()) != code["challenge"]:
            request.reply(403, {"error": {"message": "invalid code or code_verifier"}})
        else:
            request.reply(200, {"key": request.options.key[0]})
        return True
    return False
