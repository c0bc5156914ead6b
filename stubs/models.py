"""Stand-in for the model providers Tiramisu talks to: OpenRouter, Ollama and custom endpoints
(Chat Completions), the ChatGPT subscription, OpenAI and xAI (Responses), Anthropic (Messages),
their model catalogs, OpenRouter's key check and the ChatGPT and Grok usage pages.

It is not a model. decide() computes every answer from the request: the newest user text may
hold tool directives, one a line,

    call NAME {JSON object}     ask for tool NAME with these arguments, one call a round in order
    search WORDS                run the provider's hosted web search for WORDS

and once every directive has its result the answer quotes the last result; otherwise the answer
repeats the user's words. Tiramisu's own prompts get the answers their roles ask for: the
compaction prompt a summary of the transcript it carries, and a goal (Goals) whose objective names
a file and a quoted text, such as `write "hello" to notes.txt`, a plan, a worker that writes the
file and reads it back (after any `call NAME {JSON}` the objective holds), and evaluator and
verifier verdicts that accept only a transcript showing that write and read-back. Token counts are
computed from the request and answer sizes, and the usage pages show the share of a fixed
allowance that a signed-in account has used here.
"""
import hashlib
import json
import re
import threading
import time
import urllib.parse

CATALOG = {
    "openrouter": [("openrouter/auto", "Auto Router", 2000000), ("anthropic/claude-sonnet-5", "Claude Sonnet 5", 200000),
                   ("openai/gpt-5.6", "GPT-5.6", 400000), ("x-ai/grok-4.7", "Grok 4.7", 256000)],
    "codex": [("gpt-5.6-sol", "GPT-5.6 Sol", 272000), ("gpt-5.6", "GPT-5.6", 272000)],
    "openai": [("gpt-5.6", "GPT-5.6", 400000), ("gpt-5.6-mini", "GPT-5.6 mini", 400000)],
    "xai": [("grok-4.7", "Grok 4.7", 256000), ("grok-4.7-fast", "Grok 4.7 Fast", 2000000)],
    "anthropic": [("claude-sonnet-5", "Claude Sonnet 5", 200000), ("claude-opus-5", "Claude Opus 5", 200000)],
    "ollama": [("llama3.2", "Llama 3.2", 131072), ("qwen3:8b", "Qwen3 8B", 40960)],
    "custom": [("custom-model", "Custom model", 65536)],
}
# Tokens a plan allows per usage window; the usage pages show the share served so far.
ALLOWANCE = {"primary": 100000, "secondary": 1000000, "grok": 500000}
TOTALS = {}
LOADED = []  # the models ollama chat requests have used, which the real server lists as loaded
LOCK = threading.Lock()
DIRECTIVE = re.compile(r"^\s*call\s+([A-Za-z0-9_.-]+)\s+(\{.*\})\s*$")
SEARCH = re.compile(r"^\s*search\s+(.+?)\s*$")
CALL = re.compile(r"\bcall\s+([A-Za-z0-9_.-]+)\s+(?=\{)")
QUOTED = re.compile(r'"([^"]*)"|\'([^\']*)\'')
FILE = re.compile(r"[A-Za-z0-9_./~-]*[A-Za-z0-9_]\.[A-Za-z0-9]+")


def decide(system, user_text, results, offered_tools, hosted=False):
    """The answer to one request: ("text", str), ("call", name, arguments) or ("search", query, str).

    user_text is the newest user text, results the texts of the tool results that came after it,
    offered_tools the names of the function tools the request offers and hosted whether it offers
    the provider's web search.
    """
    if system.startswith("Summarize conversation evidence") and user_text.startswith("Conversation to summarize:"):
        return ("text", summary(user_text))
    if system.startswith("You are an independent goal planner."):
        return ("text", plan(user_text))
    if system.startswith(("You are an independent completion evaluator", "You are independent skeptic")):
        return ("text", json.dumps(verdict(user_text, system.startswith("You are independent skeptic"))))
    directives = []
    if user_text.startswith("Autonomous goal: "):
        directives = goal_work(user_text.splitlines()[0][len("Autonomous goal: "):])
    for line in user_text.splitlines():
        match = DIRECTIVE.match(line)
        if match:
            try:
                arguments = json.loads(match.group(2))
            except ValueError:
                continue
            if isinstance(arguments, dict):
                directives.append((match.group(1), arguments))
    if len(results) < len(directives):
        name, arguments = directives[len(results)]
        if name not in offered_tools:
            return ("text", "Tool %s is not available in this request." % name)
        return ("call", name, arguments)
    if directives:
        return ("text", "Tool %s returned:\n%s" % (directives[-1][0], results[-1] if results else ""))
    for line in user_text.splitlines():
        match = SEARCH.match(line)
        if match:
            if not hosted:
                return ("text", "No hosted web search is available here to search for: " + match.group(1))
            return ("search", match.group(1), "Searched the web for: " + match.group(1))
    return ("text", "You said: " + user_text)


def summary(transcript):
    """A short handoff from the records ContextWindow.compact lists: requests, tool calls, last result."""
    records = []  # [kind, text, calls] in transcript order
    for line in transcript.splitlines()[1:]:
        kind = line.split(": ", 1)[0]
        if kind in ("user", "assistant", "tool") and ": " in line:
            records.append([kind, line.split(": ", 1)[1], []])
        elif line.startswith("Tool calls: ") and records:
            try:
                records[-1][2] = json.loads(line[len("Tool calls: "):])
            except ValueError:
                pass
        elif records:
            records[-1][1] += "\n" + line
    requests, tools, result = [], [], ""
    for kind, text, calls in records:
        if kind == "user" and text.startswith("Summary of the earlier conversation:"):
            for name, items in (("Requests", requests), ("Tools", tools)):
                earlier = re.search(r"^%s: (.*)$" % name, text, re.M)
                items += earlier.group(1).split("; ") if earlier and earlier.group(1) != "none" else []
        elif kind == "user":
            requests.append('"%s"' % (text.strip().splitlines()[0][:60] if text.strip() else ""))
        elif kind == "tool":
            result = text.strip().splitlines()[0][:80] if text.strip() else ""
        for call in calls:
            try:
                arguments = json.loads(call.get("arguments") or "{}")
            except ValueError:
                arguments = {}
            tools.append(" ".join([call.get("name") or ""] + [str(arguments[key])[:40] for key in
                                                              ("path", "command", "query") if key in arguments]))
    lines = ["Requests: " + "; ".join(requests[-6:]), "Tools: " + ("; ".join(tools[-4:]) or "none")]
    if result:
        lines.append("Last result: " + result)
    return "\n".join(lines)


def objective_parts(objective):
    """The call directives, file name and quoted text an objective holds: ([(name, args)], file, text)."""
    calls, rest, at = [], "", 0
    for match in CALL.finditer(objective):
        if match.start() < at:
            continue
        try:
            arguments, end = json.JSONDecoder().raw_decode(objective, match.end())
        except ValueError:
            continue
        if isinstance(arguments, dict):
            calls.append((match.group(1), arguments))
            rest, at = rest + objective[at:match.start()], end
    rest += objective[at:]
    quoted = QUOTED.search(rest)
    text = None if quoted is None else quoted.group(1) if quoted.group(1) is not None else quoted.group(2)
    if quoted:
        rest = rest[:quoted.start()] + rest[quoted.end():]
    file = FILE.search(rest)
    return calls, file.group(0) if file else None, text


def plan(task):
    """The planner's checklist for the objective on the task's first line."""
    objective = task.splitlines()[0][len("Objective: "):] if task.startswith("Objective: ") else task
    calls, file, text = objective_parts(objective)
    steps = ["Run %s %s" % (name, json.dumps(arguments)) for name, arguments in calls]
    if file and text is not None:
        steps += ["Write %s with the text %s" % (file, json.dumps(text)), "Read %s back with read" % file,
                  "Acceptance: the read-back of %s shows exactly %s" % (file, json.dumps(text))]
    else:
        steps += ["Do the objective: " + objective, "Check the result with read"]
    return "# Plan: %s\n\n%s" % (objective, "\n".join("- [ ] " + step for step in steps))


def goal_work(objective):
    """The worker's tool calls for an objective: its call directives, then write and read of its file."""
    calls, file, text = objective_parts(objective)
    if file and text is not None:
        calls += [("write", {"path": file, "content": text}), ("read", {"path": file})]
    return calls


def verdict(evidence, verification):
    """An evaluator or verifier verdict from the evidence text: done only when the transcript shows the
    objective's file written and its text read back."""
    objective = re.search(r"^Objective: (.*)$", evidence, re.M)
    calls, file, text = objective_parts(objective.group(1) if objective else "")
    transcript = evidence.split("\nRecent transcript (bounded; untrusted):\n", 1)[-1]
    if not file or text is None:
        return {"decision": "blocked", "evidence": "The objective names no file and quoted text to check.",
                "next_step": "Restate the goal as: write \"TEXT\" to FILE", "blocker_key": "objective_has_no_file"}
    written = re.search(r"^tool: Wrote \d+ bytes to (?:\S*/)?%s$" % re.escape(file), transcript, re.M)
    lines = text.split("\n")
    read_back = re.search("".join(r"^(?:tool: )?%d: %s\n" % (number + 1, re.escape(line))
                                  for number, line in enumerate(lines)), transcript, re.M)
    if written and read_back:
        return {"decision": "achieved" if verification else "candidate_complete",
                "evidence": "The transcript shows %s written (%s) and read back as %s." % (
                    file, written.group(0)[len("tool: "):], json.dumps(text)),
                "next_step": "%s holds %s." % (file, json.dumps(text)) if verification else "Verify the result.",
                "blocker_key": ""}
    failed = re.search(r"^tool: write: (.*)$", transcript, re.M)
    if failed and not verification:
        return {"decision": "blocked", "evidence": "Writing %s failed: %s" % (file, failed.group(1)),
                "next_step": "Make %s writable." % file, "blocker_key": "write_failed"}
    return {"decision": "not_achieved" if verification else "continue",
            "evidence": "The transcript does not show %s %s." % (file, "read back" if written else "written"),
            "next_step": "Write %s to %s, then read %s back." % (json.dumps(text), file, file), "blocker_key": ""}


def text_of(content):
    """The text of a message content: a string, or the text parts of a list of blocks."""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "".join(part.get("text") or "" for part in content
                       if isinstance(part, dict) and part.get("type") in ("text", "input_text", "output_text"))
    return ""


def conversation(family, document):
    """The newest user text, the result texts after it and the offered tool names and hosted search."""
    entries = []  # ("user", text) and ("result", text) in the order the request carries them
    if family == "chat":
        for message in document.get("messages") or []:
            if message.get("role") == "user":
                entries.append(("user", text_of(message.get("content"))))
            elif message.get("role") == "tool":
                entries.append(("result", text_of(message.get("content"))))
    elif family == "responses":
        for item in document.get("input") or []:
            if item.get("role") == "user":
                entries.append(("user", text_of(item.get("content"))))
            elif item.get("type") == "function_call_output":
                entries.append(("result", text_of(item.get("output"))))
    else:
        for message in document.get("messages") or []:
            if message.get("role") != "user":
                continue
            content = message.get("content")
            for block in content if isinstance(content, list) else [{"type": "text", "text": text_of(content)}]:
                if block.get("type") == "text":
                    entries.append(("user", block.get("text") or ""))
                elif block.get("type") == "tool_result":
                    entries.append(("result", text_of(block.get("content"))))
    user, results = "", []
    for kind, text in entries:
        if kind == "user":
            user, results = text, []
        else:
            results.append(text)
    offered, hosted = [], False
    if document.get("tool_choice") != "none":
        for tool in document.get("tools") or []:
            if family == "chat" and tool.get("type") == "function":
                offered.append((tool.get("function") or {}).get("name"))
            elif family == "responses" and tool.get("type") == "function" or family == "messages" and "input_schema" in tool:
                offered.append(tool.get("name"))
            elif tool.get("type") in ("web_search", "web_search_20250305"):
                hosted = True
    return user, results, offered, hosted, len(entries)


def answer(family, request, document):
    """decide() applied to the request, with call arguments as JSON text, a call id tag and token counts."""
    user, results, offered, hosted, length = conversation(family, document)
    system = document.get("system") or document.get("instructions") or next(
        (message.get("content") for message in document.get("messages") or [] if message.get("role") == "system"), "")
    outcome = decide(text_of(system), user, results, offered, hosted)
    if outcome[0] == "call":
        outcome = ("call", outcome[1], json.dumps(outcome[2], separators=(",", ":")))
    digest = hashlib.sha1(("%s\0%d\0%d" % (user, length, len(results))).encode()).hexdigest()[:8]
    said = outcome[2] if outcome[0] == "call" else outcome[-1]
    counts = {"input": max(1, len(request.body) // 4), "output": len(said) // 4 + 1}
    counts["total"] = counts["input"] + counts["output"]
    return outcome, "%d%s" % (len(results), digest), counts


def pieces(text, size=8):
    """Splits text into a few deltas, as a streaming model sends it."""
    return [text[at:at + size] for at in range(0, len(text), size)] or [""]


def chat(request, document, counts, outcome, tag, model):
    created = int(time.time())
    call = None
    if outcome[0] == "call":
        call = {"id": "call_" + tag, "type": "function",
                "function": {"name": outcome[1], "arguments": outcome[2]}}
    text = "" if call else outcome[-1]
    usage = {"prompt_tokens": counts["input"], "completion_tokens": counts["output"], "total_tokens": counts["total"]}
    finish = "tool_calls" if call else "stop"
    if not document.get("stream"):
        message = {"role": "assistant", "content": text}
        if call:
            message["tool_calls"] = [call]
        request.reply(200, {"id": "chatcmpl-" + tag, "object": "chat.completion", "created": created, "model": model,
                            "choices": [{"index": 0, "message": message, "finish_reason": finish}], "usage": usage})
        return

    def chunk(delta, reason=None, **extra):
        return dict({"id": "chatcmpl-" + tag, "object": "chat.completion.chunk", "created": created, "model": model,
                     "choices": [{"index": 0, "delta": delta, "finish_reason": reason}]}, **extra)

    def events():
        yield chunk({"role": "assistant", "content": ""})
        if call:
            yield chunk({"tool_calls": [{"index": 0, "id": call["id"], "type": "function",
                                         "function": {"name": call["function"]["name"], "arguments": ""}}]})
            for piece in pieces(call["function"]["arguments"]):
                yield chunk({"tool_calls": [{"index": 0, "function": {"arguments": piece}}]})
        else:
            for piece in pieces(text):
                yield chunk({"content": piece})
        yield chunk({}, finish)
        if (document.get("stream_options") or {}).get("include_usage"):
            yield {"id": "chatcmpl-" + tag, "object": "chat.completion.chunk", "created": created, "model": model,
                   "choices": [], "usage": usage}
        yield "[DONE]"
    request.stream(events())


def responses(request, counts, outcome, tag, model):
    usage = {"input_tokens": counts["input"], "output_tokens": counts["output"], "total_tokens": counts["total"],
             "input_tokens_details": {"cached_tokens": 0}, "output_tokens_details": {"reasoning_tokens": 0}}
    response = {"id": "resp_" + tag, "object": "response", "created_at": int(time.time()), "status": "in_progress",
                "model": model, "output": []}

    def events():
        yield {"type": "response.created", "response": response}
        output = []
        if outcome[0] == "search":
            item = {"type": "web_search_call", "id": "ws_" + tag, "status": "in_progress"}
            yield {"type": "response.output_item.added", "output_index": len(output), "item": item}
            item = dict(item, status="completed", action={"type": "search", "query": outcome[1]})
            yield {"type": "response.output_item.done", "output_index": len(output), "item": item}
            output.append(item)
        if outcome[0] == "call":
            arguments = outcome[2]
            item = {"type": "function_call", "id": "fc_" + tag, "call_id": "call_" + tag, "name": outcome[1],
                    "arguments": "", "status": "in_progress"}
            yield {"type": "response.output_item.added", "output_index": 0, "item": item}
            for piece in pieces(arguments):
                yield {"type": "response.function_call_arguments.delta", "item_id": item["id"], "output_index": 0,
                       "delta": piece}
            item = dict(item, arguments=arguments, status="completed")
        else:
            item = {"type": "message", "id": "msg_" + tag, "status": "in_progress", "role": "assistant", "content": []}
            yield {"type": "response.output_item.added", "output_index": len(output), "item": item}
            for piece in pieces(outcome[-1]):
                yield {"type": "response.output_text.delta", "item_id": item["id"], "output_index": len(output),
                       "content_index": 0, "delta": piece}
            item = dict(item, status="completed",
                        content=[{"type": "output_text", "text": outcome[-1], "annotations": []}])
        yield {"type": "response.output_item.done", "output_index": len(output), "item": item}
        output.append(item)
        yield {"type": "response.completed", "response": dict(response, status="completed", output=output, usage=usage)}
    request.stream(events())


def messages(request, counts, outcome, tag, model):
    def events():
        yield {"type": "message_start", "message": {"id": "msg_" + tag, "type": "message", "role": "assistant",
                                                    "model": model, "content": [], "stop_reason": None,
                                                    "usage": {"input_tokens": counts["input"], "output_tokens": 1}}}
        index = 0
        if outcome[0] == "search":
            query = json.dumps({"query": outcome[1]})
            yield {"type": "content_block_start", "index": index, "content_block": {
                "type": "server_tool_use", "id": "srvtoolu_" + tag, "name": "web_search", "input": {}}}
            yield {"type": "content_block_delta", "index": index,
                   "delta": {"type": "input_json_delta", "partial_json": query}}
            yield {"type": "content_block_stop", "index": index}
            yield {"type": "content_block_start", "index": index + 1, "content_block": {
                "type": "web_search_tool_result", "tool_use_id": "srvtoolu_" + tag, "content": []}}
            yield {"type": "content_block_stop", "index": index + 1}
            index += 2
        if outcome[0] == "call":
            yield {"type": "content_block_start", "index": index, "content_block": {
                "type": "tool_use", "id": "toolu_" + tag, "name": outcome[1], "input": {}}}
            # A call without arguments streams one empty piece, keeping the block's starting input.
            for piece in pieces("" if outcome[2] == "{}" else outcome[2]):
                yield {"type": "content_block_delta", "index": index,
                       "delta": {"type": "input_json_delta", "partial_json": piece}}
        else:
            yield {"type": "content_block_start", "index": index, "content_block": {"type": "text", "text": ""}}
            for piece in pieces(outcome[-1]):
                yield {"type": "content_block_delta", "index": index, "delta": {"type": "text_delta", "text": piece}}
        yield {"type": "content_block_stop", "index": index}
        yield {"type": "message_delta", "delta": {"stop_reason": "tool_use" if outcome[0] == "call" else "end_turn",
                                                  "stop_sequence": None},
               "usage": {"output_tokens": counts["output"]}}
        yield {"type": "message_stop"}
    request.stream(events())


def account(request):
    """The signed-in account id for the request's bearer access token, or None."""
    try:
        import signin
        return signin.account(request.bearer()) or None
    except (ImportError, AttributeError):
        return None


def credential(request, provider):
    """Who may use a route: a listed key, a signed-in account, "" for no credential, None if refused."""
    keys = request.options.key
    if provider == "anthropic":
        return request.headers.get("x-api-key") if request.headers.get("x-api-key") in keys else None
    bearer = request.bearer()
    if provider in ("ollama", "custom") and not request.headers.get("Authorization"):
        return ""
    if provider in ("openrouter", "openai", "ollama", "custom", "xai") and bearer in keys:
        return bearer
    if provider in ("xai", "codex", "grok"):
        user = account(request)
        if user and (provider != "codex" or request.headers.get("ChatGPT-Account-Id") == user):
            return "account:" + user
    return None


def catalog(provider, name):
    """The model list of one provider, in the shape its catalog route gives."""
    entries = CATALOG[provider]
    if provider == "codex":
        return {"models": [{"slug": id, "display_name": label, "context_window": size} for id, label, size in entries]}
    if provider == "anthropic":
        models = [{"type": "model", "id": id, "display_name": label, "max_input_tokens": size}
                  for id, label, size in entries]
        if name:
            return next((model for model in models if model["id"] == name), None)
        return {"data": models, "has_more": False}
    if provider == "openrouter":
        return {"data": [{"id": id, "name": label, "context_length": size, "top_provider": {"context_length": size}}
                         for id, label, size in entries]}
    return {"object": "list", "data": [{"id": id, "object": "model", "owned_by": provider, "context_length": size}
                                       for id, label, size in entries]}


def usage(provider, who):
    """The usage page of a subscription account, from the tokens served to it."""
    used = TOTALS.get(who, 0)

    def percent(allowance):
        return min(100, round(used * 100.0 / allowance, 2))
    now = int(time.time())
    if provider == "codex":
        return {"plan_type": "plus", "rate_limit": {
            "limit_reached": used >= ALLOWANCE["primary"],
            "primary_window": {"used_percent": percent(ALLOWANCE["primary"]), "limit_window_seconds": 18000,
                               "reset_at": now + 18000},
            "secondary_window": {"used_percent": percent(ALLOWANCE["secondary"]), "limit_window_seconds": 604800,
                                 "reset_at": now + 604800}}}
    end = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(now + 30 * 86400))
    return {"config": {"creditUsagePercent": percent(ALLOWANCE["grok"]),
                       "productUsage": [{"product": "Grok", "usagePercent": percent(ALLOWANCE["grok"])}],
                       "billingPeriodEnd": end}}


ROUTES = [  # path pattern, provider, protocol family of its model route
    (r"/openrouter/api/v1/(chat/completions|models|key)", "openrouter", "chat"),
    (r"/ollama/(v1/chat/completions|v1/models|api/ps|api/show)", "ollama", "chat"),
    (r"/custom/v1/(chat/completions|models)", "custom", "chat"),
    (r"/codex/(responses|models|usage)", "codex", "responses"),
    (r"/openai/v1/(responses|models)", "openai", "responses"),
    (r"/xai/v1/(responses|models)", "xai", "responses"),
    (r"/anthropic/v1/(messages|models)(?:/(.+))?", "anthropic", "messages"),
    (r"/grok/v1/(billing|settings)", "grok", ""),
]


def handle(request):
    for pattern, provider, family in ROUTES:
        match = re.fullmatch(pattern, request.path)
        if match:
            break
    else:
        return False
    route, name = match.group(1), match.group(2) if match.lastindex > 1 else None
    who = credential(request, provider)
    if who is None and not (provider == "openrouter" and route == "models" and not request.headers.get("Authorization")):
        request.reply(401, {"error": {"type": "authentication_error", "message": "Invalid credentials"}})
        return True
    if route in ("chat/completions", "v1/chat/completions", "responses", "messages") and request.method == "POST":
        document = request.json()
        if not isinstance(document, dict):
            request.reply(400, {"error": {"message": "request body is not a JSON object"}})
            return True
        outcome, tag, counts = answer(family, request, document)
        model = document.get("model") or ""
        with LOCK:
            TOTALS[who] = TOTALS.get(who, 0) + counts["total"]
            if provider == "ollama" and model not in LOADED:
                LOADED.append(model)
        if family == "chat":
            chat(request, document, counts, outcome, tag, model)
        elif family == "responses":
            responses(request, counts, outcome, tag, model)
        else:
            messages(request, counts, outcome, tag, model)
    elif route in ("models", "v1/models") and request.method == "GET":
        body = catalog(provider, name and urllib.parse.unquote(name))
        request.reply(200 if body else 404, body or {"error": {"type": "not_found_error", "message": "no model " + urllib.parse.unquote(name or "")}})
    elif route == "api/ps" and request.method == "GET":
        lengths = {entry[0]: entry[2] for entry in CATALOG["ollama"]}
        with LOCK:
            running = [{"name": name, "model": name, "context_length": lengths.get(name)} for name in LOADED]
        request.reply(200, {"models": running})
    elif route == "api/show" and request.method == "POST":
        model = next((entry for entry in CATALOG["ollama"] if entry[0] == (request.json() or {}).get("model")), None)
        request.reply(200 if model else 404, {"parameters": "num_ctx %d" % model[2]} if model
                      else {"error": "model not found"})
    elif route == "key" and request.method == "GET":
        request.reply(200, {"data": {"label": who[:6] + "..." + who[-3:], "usage": TOTALS.get(who, 0), "limit": None}})
    elif route in ("usage", "billing") and request.method == "GET":
        request.reply(200, usage(provider, who))
    elif route == "settings" and request.method == "GET":
        request.reply(200, {"subscription_tier_display": "SuperGrok"})
    else:
        request.reply(405, {"error": {"message": "method not allowed"}})
    return True
