"""Stand-in for the Brave Search web search API (POST {BRAVE_SEARCH_API_BASE}/web/search), as
Tools.search and the /login brave key check call it.

It is not a search engine: the results come from the text files of the folder given with
--search-dir. A file matches when it holds any word of the query; files holding more of the words
come first, at most `count` of them. The subscription key in X-Subscription-Token must be one of
the --key values.
"""
import os
import re

WORD = re.compile(r"\w+")


def results(folder, query, count):
    """[{title, url, description}] for the files of the folder that hold the query's words."""
    words = set(word.lower() for word in WORD.findall(query))
    found = []
    for name in sorted(os.listdir(folder)) if folder and os.path.isdir(folder) else []:
        path = os.path.abspath(os.path.join(folder, name))
        if not os.path.isfile(path):
            continue
        with open(path, encoding="utf-8", errors="replace") as file:
            lines = [line.strip() for line in file.read().splitlines() if line.strip()]
        matched = words & set(word.lower() for line in lines for word in WORD.findall(line))
        if not matched:
            continue
        best = max(lines[1:] or lines, key=lambda line: len(words & set(word.lower() for word in WORD.findall(line))))
        found.append((-len(matched), name, {"title": lines[0][:100], "url": "file://" + path,
                                            "description": best[:300]}))
    return [result for _, _, result in sorted(found, key=lambda entry: entry[:2])][:count]


def handle(request):
    if request.path != "/brave/res/v1/web/search":
        return False
    key = request.headers.get("X-Subscription-Token")
    if key not in request.options.key:
        request.reply(401 if not key else 403, {"type": "ErrorResponse", "error": {
            "status": 401 if not key else 403, "code": "SUBSCRIPTION_TOKEN_INVALID",
            "detail": "The provided subscription token is invalid."}})
        return True
    if request.method != "POST":
        request.reply(405, {"error": "method not allowed"})
        return True
    body = request.json() or {}
    query = str(body.get("q") or "")
    try:
        count = max(1, min(20, int(body.get("count") or 20)))
    except (TypeError, ValueError):
        count = 20
    request.reply(200, {"type": "search", "query": {"original": query},
                        "web": {"type": "search", "results": results(request.options.search_dir, query, count)}})
    return True
