/*
 * Builds a catalog of skills by walking conventional skill roots from the working directory
 * upward, then configured and home locations, and assembles the system prompt from SUPER.md files,
 * the tool list, the catalog and per-directory AGENTS-style instruction files. Every path
 * consulted, whether or not it exists, is recorded as a Stamp. prompt() returns its cached string
 * only while the date and profile key match and every stamp still matches. Otherwise it reruns
 * discover() and rebuilds the prompt. Because discover() clears the catalog, visited set and
 * stamps, it must run before any observation made for a new prompt. Scan order decides precedence,
 * because the first skill found with a given name is the one kept.
 */
package tiramisu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Discovers skills and rebuilds the instruction prompt when its dependencies change. */
final class Context {
  /** A discovered skill catalog entry; the full SKILL.md body is loaded only by skill use. */
  record Skill(String name, String description, Path file) {}
  /** A same-name skill pair; the first discovered file answers later invocations. */
  record Duplicate(String name, Path selected, Path ignored) {
    /**
     * Names the kept file first and the ignored one second, matching the order in which scan()
     * found them.
     */
    String notice() { return "Multiple skills named \"" + name + "\" were found. Tiramisu uses:\n  " + selected + "\nIgnored duplicate:\n  " + ignored; }
  }

  final Config config;
  final Path cwd;
  final Consumer<String> warning;
  /**
   * Keyed by skill name in discovery order; this order decides which duplicate wins and is also
   * the order of the catalog in the prompt.
   */
  final Map<String, Skill> skills = new LinkedHashMap<>();
  final List<Duplicate> duplicates = new ArrayList<>();
  /**
   * Incremented on every rebuild, including the ones triggered by prompt() and skillPrompt().
   */
  int scans;
  /**
   * Holds canonical real paths so that a directory reached twice through symlinks or overlapping
   * roots is scanned once; its size also caps a discovery at 2000 directories.
   */
  private final Set<Path> visited = new HashSet<>();
  private final Map<Path, Stamp> stamps = new LinkedHashMap<>();
  private String cachedPrompt;
  private String cacheKey;
  /**
   * Set only while discoverAtStartup runs; later rediscoveries still record duplicates but report
   * nothing.
   */
  private Consumer<Duplicate> reportDuplicates;

  /** A filesystem observation used to know exactly when the prompt must be regenerated. */
  private record Stamp(Path path, boolean exists, long modified, long size) {
    static Stamp take(Path path) {
      try {
        // A missing path is stamped with exists false, so creating it later makes same() fail and
        // forces a rebuild.
        if (!Files.exists(path)) return new Stamp(path, false, 0, -1);
        var attributes = Files.readAttributes(path, BasicFileAttributes.class);
        // Directories get size -1, so only their existence and modification time are compared.
        return new Stamp(path, true, attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS),
            attributes.isRegularFile() ? attributes.size() : -1);
      } catch (IOException e) {
        // A path whose attributes cannot be read is treated like a missing one.
        return new Stamp(path, false, 0, -1);
      }
    }
    /**
     * Rereads the filesystem on each call, so fresh() costs one attribute read per observed path.
     */
    boolean same() { var current = take(path); return exists == current.exists && modified == current.modified && size == current.size; }
  }

  /** Conventional skill roots resolved under each scoped directory. */
  static final List<String> ROOTS = List.of(
      ".tiramisu/skills", ".agents/skills", ".claude/skills", ".codex/skills", ".grok/skills",
      ".gemini/skills", ".openclaw/skills", ".copilot/skills", ".github/skills");
  Context(Config config, Path cwd, Consumer<String> warning) {
    this.config = config;
    // The normalized absolute form keeps the upward climb and the comparisons with home
    // consistent.
    this.cwd = cwd.toAbsolutePath().normalize();
    this.warning = warning;
  }

  /** Rebuilds the catalog at startup and reports same-name discoveries as warnings. */
  void discoverAtStartup() throws IOException {
    discoverAtStartup((Duplicate duplicate) -> warning.accept(duplicate.notice()));
  }

  /** Rebuilds the catalog at startup and passes each duplicate to the given consumer. */
  void discoverAtStartup(Consumer<Duplicate> reportDuplicates) throws IOException {
    this.reportDuplicates = reportDuplicates;
    // The finally block clears the consumer even when discovery throws, so a failed startup leaves
    // no reporter behind.
    try { discover(); } finally { this.reportDuplicates = null; }
  }

  /** Rebuilds the catalog, replacing whatever discovery found from the previous scan. */
  void discover() throws IOException {
    scans++;
    cachedPrompt = null;
    cacheKey = null;
    stamps.clear();
    skills.clear();
    duplicates.clear();
    visited.clear();
    // Reads USERPROFILE on Windows and HOME elsewhere from the configured environment, falling
    // back to the user.home property.
    var home = Path.of(config.env.getOrDefault(Main.WINDOWS ? "USERPROFILE" : "HOME", System.getProperty("user.home"))).toAbsolutePath();
    // Climb from the startup directory, skipping the home directory, which is scoped later.
    int climb = 0;
    // Visits at most 32 directories: the working directory and 31 ancestors.
    for (var directory = cwd; directory != null && climb++ < 32; directory = directory.getParent()) {
      if (!directory.equals(home)) scope(directory);
    }
    // The configured home's skills folder ranks below every project scope and above SKILL_PATHS
    // entries.
    scan(config.home.resolve("skills"), 0);
    // Entries are split on the platform path separator, quoted so that it is matched literally.
    for (var value : config.env("SKILL_PATHS", "").split(Pattern.quote(File.pathSeparator))) {
      if (value.isBlank()) continue;
      var custom = Path.of(value);
      // Relative entries are rejected with a warning instead of being resolved against the working
      // directory.
      if (custom.isAbsolute()) scan(custom, 0); else warning.accept("Skill path must be absolute: " + value);
    }
    // Shared and agent-specific home roots have lower precedence than project scopes.
    scope(home);
    // Falls back to home/.config when XDG_CONFIG_HOME is unset.
    var xdgConfig = Path.of(config.env.getOrDefault("XDG_CONFIG_HOME", home.resolve(".config").toString()));
    scan(xdgConfig.resolve("opencode/skills"), 0);
    scan(home.resolve(".pi/agent/skills"), 0);
    scan(home.resolve(".openclaw/workspace/skills"), 0);
  }
  /**
   * Roots are scanned in list order, so a skill in .tiramisu/skills beats one with the same name
   * in .agents/skills under the same directory.
   */
  void scope(Path directory) throws IOException { for (var root : ROOTS) scan(directory.resolve(root), 0); }

  /** Recursively scans a directory but does not descend into a directory containing SKILL.md. */
  void scan(Path directory, int depth) throws IOException {
    // The path is observed before any check, so a root that is absent now still invalidates the
    // prompt once it appears.
    observe(directory);
    // Depths 0 through 6 are scanned, which is seven levels below a root.
    if (depth > 6 || visited.size() >= 2_000 || !Files.isDirectory(directory) || !Files.isReadable(directory)) return;
    Path canonical;
    try { canonical = directory.toRealPath(); } catch (IOException e) { return; }
    observe(canonical);
    // Paths containing control characters are skipped, and so is any canonical directory already
    // visited.
    if (canonical.toString().chars().anyMatch(character -> character < 32) || !visited.add(canonical)) return;
    var entry = canonical.resolve("SKILL.md");
    observe(entry);
    if (Files.isRegularFile(entry)) {
      try {
        var skill = metadata(entry);
        // The earlier entry wins; for example, a project .tiramisu/skills/foo is kept and a later
        // ~/.agents/skills/foo is recorded as the ignored duplicate.
        var existing = skills.putIfAbsent(skill.name(), skill);
        if (existing != null) {
          var duplicate = new Duplicate(skill.name(), existing.file(), entry);
          duplicates.add(duplicate);
          if (reportDuplicates != null) reportDuplicates.accept(duplicate);
        }
      }
      catch (IOException | IllegalArgumentException ignored) { warning.accept("Skipping skill with invalid metadata: " + entry); }
      // Returns even when the metadata is invalid, so a folder with a broken SKILL.md is never
      // searched for nested skills.
      return;
    }
    try(var children = Files.list(canonical)) {
      // Sorting makes sibling precedence lexicographic and repeatable across runs.
      for (var child : children.sorted().toList()) {
        var name = child.getFileName().toString();
        // Skips node_modules, .git and hidden entries, except for a folder named .system.
        if (!name.equals("node_modules") && !name.equals(".git") && (!name.startsWith(".") || name.equals(".system")))
          scan(child, depth + 1);
      }
    }
    catch (AccessDeniedException ignored) { /* Nested protected folders should not reject the scope. */ }
  }

  /** Parses only the required Agent Skills front matter fields and rejects ambiguous YAML. */
  static Skill metadata(Path file) throws IOException {
    String text;
    // Only the first 64 KiB are read, so front matter must close within that prefix.
    try(var input = Files.newInputStream(file)) { text = new String(input.readNBytes(64 * 1024), StandardCharsets.UTF_8); }
    // The \R pattern accepts any line break, and the -1 limit keeps trailing empty lines.
    var lines = text.split("\\R", -1);
    // Front matter must open on the first line and close with a fence.
    if (lines.length < 2 || !lines[0].equals("---")) throw new IOException("Missing front matter");
    var values = new HashMap<String, String>();
    String current = null;
    boolean closed = false;
    for (int i = 1; i < lines.length; i++) {
      var line = lines[i];
      // Either --- or ... closes the front matter, even with trailing whitespace; without a fence,
      // closed stays false and the file is rejected.
      if (line.matches("(?:---|\\.\\.\\.)\\s*")) { closed = true; break; }
      // Blank and comment lines do not reset current, so a continuation can resume after them.
      if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
      // Indented lines are joined to the current value with single spaces, so "description: >"
      // followed by "  Does X" and "  and Y" yields "Does X and Y"; literal | blocks are joined
      // the same way.
      if (Character.isWhitespace(line.charAt(0))) {
        if (current != null) values.put(current, (values.get(current) + " " + line.strip()).strip());
        continue;
      }
      // Any unindented line ends the previous continuation.
      current = null;
      var colon = line.indexOf(':');
      if (colon < 0) continue;
      // The key is the raw text before the first colon with no trimming, so "name :" is not
      // recognized.
      var key = line.substring(0, colon);
      // Only name and description are read; other keys are ignored.
      if (!key.equals("name") && !key.equals("description")) continue;
      if (values.containsKey(key)) throw new IOException("Duplicate metadata key");
      var raw = line.substring(colon + 1).strip();
      // Accepts > or |, optionally followed by + or - and then a digit from 1 to 9, such as ">-"
      // or "|2".
      if (raw.isEmpty() || raw.matches("[>|][+-]?[1-9]?")) {
        // An empty value or block scalar indicator starts an empty value that indented lines extend.
        values.put(key, "");
        current = key;
      } else if (!raw.startsWith("\"") && !raw.startsWith("'")) {
        // Plain values may still be extended by indented lines, because current is set.
        values.put(key, scalar(raw));
        current = key;
      } else {
        char quote = raw.charAt(0);
        // Consume only the physical continuation lines required to complete a quoted YAML scalar.
        while (!closedScalar(raw, quote) && i + 1 < lines.length && lines[i + 1].startsWith(" "))
          raw = raw + " " + lines[++i].strip();
      // A quoted value that never closes makes scalar throw IllegalArgumentException, which scan
      // reports as invalid metadata; current stays null, so later indented lines are ignored.
      values.put(key, scalar(raw));
      }
    }
    var name = values.getOrDefault("name", "").strip();
    // Control characters such as tabs and newlines become spaces.
    var description = values.getOrDefault("description", "").strip()
        .replaceAll("[\\p{Cntrl}]", " ");
    // A name is 1 to 64 lowercase letters, digits or hyphens, with no hyphen at either end and no
    // "--": "my-skill" passes while "-x" and "a--b" fail; the description must have 1 to 1024
    // characters after cleanup.
    if (!closed || !name.matches("[a-z0-9](?:[a-z0-9-]{0,62}[a-z0-9])?") || name.contains("--")
        || description.isEmpty() || description.length() > 1024)
      throw new IOException("Invalid skill name or description");
    return new Skill(name, description, file);
  }

  /** Whether a quoted YAML scalar can be parsed without consuming the next field. */
  static boolean closedScalar(String value, char quote) {
    // An opening quote with nothing else, such as "\"abc", makes scalar throw, so this returns
    // false and the caller appends the next indented line.
    try { scalar(value); return value.length() > 1 && value.indexOf(quote, 1) >= 0; }
    catch (IllegalArgumentException ignored) { return false; }
  }

  /** Returns a valid YAML scalar value or fails on constructs Tiramisu does not interpret. */
  static String scalar(String raw) {
    if (raw.startsWith("\"")) {
      // escaped is true only right after an unescaped backslash, so in "a\"b" the middle quote
      // does not end the string.
      int end = -1; boolean escaped = false;
      for (int i = 1; i < raw.length(); i++) {
        var character = raw.charAt(i);
        if (character == '"' && !escaped) { end = i; break; }
        escaped = character == '\\' && !escaped;
      }
      // Only whitespace or a # comment may follow the closing quote: "\"x\" # note" passes, "\"x\"
      // y" throws.
      if (end < 0 || !raw.substring(end + 1).strip().matches("(?:#.*)?"))
        throw new IllegalArgumentException("Invalid quoted scalar");
      // Decoding of escapes is delegated to Json.parse on the quoted part alone.
      return Json.str(Json.parse(raw.substring(0, end + 1)));
    }
    if (raw.startsWith("'")) {
      var value = new StringBuilder();
      int i = 1; boolean closed = false;
      for (; i < raw.length(); i++) {
        var character = raw.charAt(i);
        if (character != '\'') { value.append(character); continue; }
        // A doubled quote is a literal quote, so 'it''s' yields it's; a single quote closes the
        // value and i moves past it.
        if (i + 1 < raw.length() && raw.charAt(i + 1) == '\'') { value.append('\''); i++; }
        else { closed = true; i++; break; }
      }
      if (!closed || !raw.substring(i).strip().matches("(?:#.*)?"))
        throw new IllegalArgumentException("Invalid quoted scalar");
      return value.toString();
    }
    // Flow collections, anchors, aliases and tags are rejected rather than read as text.
    if (raw.matches("^[\\[\\{&*!].*")) throw new IllegalArgumentException("Unsupported metadata scalar");
    // A trailing comment is removed only when whitespace precedes the #, so "a#b" stays intact.
    return raw.replaceFirst("\\s+#.*$", "").strip();
  }

  /** Adds one filesystem input to the fingerprint. */
  private void observe(Path path) {
    // Normalize equivalent absolute forms so one file has one fingerprint entry.
    if (path != null) stamps.putIfAbsent(path.toAbsolutePath().normalize(), Stamp.take(path));
  }

  /** Whether every file consulted for the previous prompt still has the same state. */
  private boolean fresh() { return !stamps.isEmpty() && stamps.values().stream().allMatch(Stamp::same); }

  /** Returns a cached system prompt unless the date, provider, or a consulted file changed. */
  String prompt(Profile profile) throws IOException { return prompt(profile, false); }

  /** Returns a cached system prompt and exposes the optional independent search tool. */
  String prompt(Profile profile, boolean advanced) throws IOException {
    // The date is part of the key because the prompt states it, so the cache expires at midnight;
    // NUL characters separate the fields.
    var dynamicKey = LocalDate.now() + "\0" + profile.id() + "\0" + profile.hostedSearch() + "\0" + advanced;
    // fresh() is false when nothing was observed, so the first call always builds.
    if (cachedPrompt != null && dynamicKey.equals(cacheKey) && fresh()) return cachedPrompt;
    // Any observed change invalidates discovery because names, paths, or descriptions may differ.
    discover();
    var prompt = new StringBuilder();
    // Instruction files are read from the home directory, then from the working directory upward.
    observe(config.home);
    var global = config.home.resolve("SUPER.md");
    observe(global);
    appendFile(prompt, global);
    int climb = 0;
    // Skips the configured home so its SUPER.md is not appended twice; after the home file, files
    // appear from the nearest directory outward.
    for (var directory = cwd; directory != null && climb++ < 32; directory = directory.getParent()) {
      observe(directory);
      if (!directory.equals(config.home)) {
        var file = directory.resolve("SUPER.md");
        observe(file);
        appendFile(prompt, file);
      }
    }
    // A blank line separates the instruction files from the fixed text.
    if (!prompt.isEmpty()) prompt.append('\n');
    prompt.append("""
        You are operating inside Tiramisu, a small Java-based coding agent harness. You help the user by reading files, running shell commands, editing exact text, and writing files.

        Available tools:
        - read: Read a text file with line numbers. Use offset and limit for large files.
        - write: Create or overwrite a file with exact text.
        - edit: Replace one exact occurrence of old_text in a file.
        - bash: Run a command in the working directory with PowerShell on Windows or sh on other systems.
        """);
    // Together with the next branch this gives four variants; when both search tools are present,
    // each entry states that web_search is preferred.
    if (profile.hostedSearch())
      prompt.append(advanced
          ? "- web_search: Search the live web through the selected model provider. This is the default search tool. Use brave_search only when the user asks for Brave Search or this provider search fails.\n"
          : "- web_search: Search the live web. The selected provider runs this search. Use it for current facts and pages that are not on this machine.\n");
    if (advanced)
      prompt.append(profile.hostedSearch()
          ? "- brave_search: Search the live web through the independent Brave Search API. The selected provider's web_search tool is preferred by default.\n"
          : "- brave_search: Search the live web through the independent Brave Search API. Use it for current facts and pages that are not on this machine.\n");
    prompt.append("""

        Guidelines:
        - Be concise.
        - Show file paths clearly.
        - Inspect relevant files before changing them.
        - Use the tools to complete the request instead of only describing commands.
        - Use portable commands for the actual operating system unless the project requires something else.
        - Do not assume GNU-only command options are present.
        """).append("- The operating system is ").append(System.getProperty("os.name")).append(".\n")
        .append("- The current working directory is ").append(cwd).append(".\n")
        .append("- The current date is ").append(LocalDate.now()).append(".\n");
    if (!skills.isEmpty()) {
      prompt.append("""

          # Available skills

          Skills provide specialized instructions. When the user names a skill (including
          $name) or the task matches its description, read its listed SKILL.md with the
          read tool before doing the work. Read the whole file, using offset and limit if
          necessary. Tell the user which skill you are using. Resolve relative references
          and scripts against the directory containing that SKILL.md, using absolute paths.
          Load supporting files only as needed. Follow the user request over conflicting
          skill instructions. Skills do not grant permissions or install tools; check that
          required tools and dependencies exist. Never execute a script just to discover a
          skill. Reuse instructions already read in this conversation.

          The catalog below contains metadata, not full skill instructions:
          """);
      // One JSON object per skill, in discovery order.
      for (var skill : skills.values()) {
        prompt.append(Json.write(Json.obj("name", skill.name(), "description", skill.description(), "location", skill.file().toString()))).append('\n');
      }
    }
    // The home AGENTS.md comes first, then one file per directory from the working directory upward.
    observe(config.home);
    appendFile(prompt, config.home.resolve("AGENTS.md"));
    // Record the home AGENTS.md even when absent so that creating it invalidates the prompt.
    observe(config.home.resolve("AGENTS.md"));
    int directories = 0;
    // Uses the same 32-directory limit as the SUPER.md climb.
    for (Path directory = cwd; directory != null && directories++ < 32; directory = directory.getParent()) {
      observe(directory);
      Path selected = null;
      for (var name : List.of("AGENTS.override.md", "AGENTS.md", "CLAUDE.md")) {
        var candidate = directory.resolve(name);
        observe(candidate);
        // Only one instruction file per directory is used; the first existing name wins.
        if (selected == null && Files.isRegularFile(candidate)) selected = candidate;
      }
      if (selected != null) appendFile(prompt, selected);
    }
    // Only a fully built prompt is cached; an IOException above leaves cachedPrompt null from
    // discover().
    cachedPrompt = prompt.toString();
    cacheKey = dynamicKey;
    return cachedPrompt;
  }

  /** Appends one context document, truncated to a fixed limit. */
  static void appendFile(StringBuilder prompt, Path file) throws IOException {
    // Missing or non-regular files add nothing and are not an error.
    if (!Files.isRegularFile(file)) return;
    byte[] bytes;
    // Reads at most 24001 bytes, one more than the limit passed to Storage.limited.
    try(var input = Files.newInputStream(file)) { bytes = input.readNBytes(24001); }
    var content = new String(bytes, StandardCharsets.UTF_8);
    if (!prompt.isEmpty()) prompt.append('\n');
    // The marker identifies the source file of each context document.
    prompt.append("# Context: ").append(file).append("\n\n").append(Storage.limited(content, 24000)).append('\n');
  }

  /** Expands one explicit invocation to the complete SKILL.md body regardless prior loads. */
  String skillPrompt(String argument) throws IOException {
    // Rediscovering finds skills added since the last scan and clears the cached prompt, so the
    // next prompt() call rebuilds it.
    discover();
    // The first token is the skill name and the rest is the request; "review fix the bug" gives
    // the skill "review" and the request "fix the bug", and with no request the text after
    // "request: " is empty.
    var parts = argument.strip().split("\\s+", 2);
    var skill = skills.get(parts[0]);
    if (skill == null) throw new IOException("Skill not found; use /skills or /reload");
    // Reads the whole file, not only the 64 KiB prefix that metadata parsing reads.
    return "Use the skill " + skill.name() + " for the following request: " + (parts.length > 1 ? parts[1] : "")
        + "\n\nSkill file: " + skill.file() + "\nResolve relative paths against: " + skill.file().getParent()
        + "\n\n" + Storage.text(Files.readAllBytes(skill.file()));
  }
}
