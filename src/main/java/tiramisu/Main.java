/*
 * Starts the program, parses the command line and sends control to the updater, the PWA server,
 * the ACP stdio server, the desktop GUI, a one-shot print run, a sign-in flow or the terminal chat
 * loop. For the print, sign-in and terminal paths, a Main instance owns the config, auth, HTTP
 * client, context and agent, and it holds the current session, provider and model override that
 * every slash command reads and changes. Output and prompts go to whichever front end is attached:
 * GUI, then PWA, then the rich terminal UI, then plain stdout and stderr. In the rich terminal,
 * turns run on a worker thread while the main thread keeps reading input, so the user can steer or
 * cancel a running turn.
 */
package tiramisu;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class Main {
	/**
	 * Computed once at class load by comparing the lower-cased os.name prefix with Locale.ROOT, so
	 * the result does not depend on the user's locale.
	 */
	static final boolean WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
	/**
	 * Read from the "version" resource next to this class; when that resource is missing the fixed
	 * fallback "0.1.0" is used instead.
	 */
	static final String VERSION = version();
	final Config config;
	private final Auth auth;
	private final Http http;
	final Context context;
	final Agent agent;
	/**
	 * Non-null only when --no-session was given; it holds a fresh temporary directory that
	 * newSession writes into and that cleanupTemporarySessions deletes.
	 */
	private final Path temporarySessions;
	private final Platform.Input input = new Platform.Input();
	/**
	 * Replaced by /new, so code that stores it must read it again rather than keep an old
	 * reference.
	 */
	Session session;
	String providerId;
	/**
	 * An explicit model that takes priority for this run; it is set to null whenever the provider
	 * or model is changed through a command or sign-in, so the configured model applies again.
	 */
	String modelOverride;
	/**
	 * When gui or pwa is set, out, err, read and secret send their traffic to that front end
	 * instead of the terminal.
	 */
	Gui gui;
	Pwa pwa;
	private TerminalUi ui;

	private static String version() {
		try (InputStream stream = Main.class.getResourceAsStream("version")) {
			// The resource text is stripped, so a trailing newline in the file does not end up in
			// the printed version.
			return stream == null ? "0.1.0" : new String(stream.readAllBytes(), StandardCharsets.UTF_8).strip();
		} catch (IOException error) {
			// Thrown as an initializer error because this runs while the VERSION static field is
			// being set up.
			throw new ExceptionInInitializerError(error);
		}
	}

	Main(Config config, Path directory, boolean continueSession, String provider, String model, boolean noSession)
			throws IOException {
		// Used by the terminal path, which has no ready-made session and passes null.
		this(config, directory, continueSession, provider, model, noSession, null);
	}

	Main(Config config, Path directory, boolean continueSession, String provider, String model, boolean noSession,
			Session startupSession) throws IOException {
		this.config = config;
		auth = new Auth(config);
		http = new Http(config);
		context = new Context(config, directory, this::warning);
		agent = new Agent(config, new Provider(config, auth, http), new Tools(directory, config, auth, http), context);
		// The temporary directory is created before the session is chosen, because newSession
		// checks it.
		temporarySessions = noSession ? Files.createTempDirectory("tiramisu-session-") : null;
		if (temporarySessions != null)
			Storage.directory(temporarySessions);
		providerId = provider == null ? config.get("provider") : provider;
		modelOverride = model;
		// Session choice order is: a given startup session, else a fresh temporary session when
		// --no-session is set (which means --continue is ignored), else the latest stored session
		// for --continue, else a new stored session.
		session = startupSession != null ? startupSession
				: temporarySessions != null ? newSession() : continueSession ? Session.latest(config) : newSession();
	}

	public static void main(String[] arguments) {
		int code = 0;
		// Exit code 130 is the usual shell code for an interrupted process; any other failure
		// prints only its message and exits with 1.
		try { run(arguments); }
		catch (InterruptedException error) { Thread.currentThread().interrupt(); System.err.println("Tiramisu: interrupted"); code = 130; }
		catch (TerminalUi.Interrupted error) { System.err.println("Tiramisu: interrupted"); code = 130; }
		catch (Exception error) { System.err.println("Tiramisu: " + error.getMessage()); code = 1; }
		// System.exit runs only on failure, so a successful run ends when the remaining non-daemon
		// threads finish.
		if (code != 0) System.exit(code);
	}

	static void run(String[] arguments) throws Exception {
		// Install, update and rollback are recognised only as the first argument, and the rest of
		// the arguments go to Updater unparsed.
		if (arguments.length > 0 && Set.of("install", "update", "rollback").contains(arguments[0])) {
			Updater.run(arguments);
			return;
		}
		String provider = null, model = null, print = null, extraKey = null;
		boolean gui = false, continueSession = false, acp = false, login = false, alwaysApprove = false, noSession = false, verbose = false, pwa = false;
		String pwaHost = null, pwaToken = null;
		Integer pwaPort = null;
		// Options that take a value advance index past that value; when no value follows, parsing
		// stops with an error naming the option.
		for (int index = 0; index < arguments.length; index++)
			switch (arguments[index]) {
				case "gui", "--gui" -> gui = true;
				case "acp" -> { if (acp) throw new IllegalArgumentException("acp was specified more than once"); acp = true; }
				case "--api-key" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--api-key requires a value"); extraKey = arguments[index]; }
				case "--no-session" -> noSession = true;
				case "--verbose" -> verbose = true;
				// --version and --help print and return at once, skipping validation of any
				// arguments that come after them.
				case "--version", "-V", "-v" -> { System.out.println(VERSION); return; }
				case "--help", "-h" -> { help(); return; }
				case "--provider" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--provider requires a value"); provider = arguments[index]; }
				case "--model" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--model requires a value"); model = arguments[index]; }
				case "--continue", "-c" -> continueSession = true;
				case "--login" -> login = true;
				case "--always-approve", "--yolo" -> alwaysApprove = true;
				case "--print", "-p" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--print requires a prompt"); print = arguments[index]; }
				case "--pwa" -> pwa = true;
				// Giving a port, host or token turns on PWA mode on its own, so --pwa itself is
				// optional.
				case "--pwa-port" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--pwa-port requires a port number"); pwaPort = port(arguments[index], "pwa"); pwa = true; }
				case "--pwa-host" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--pwa-host requires an address"); pwaHost = host(arguments[index]); pwa = true; }
				case "--pwa-token" -> { if (++index >= arguments.length) throw new IllegalArgumentException("--pwa-token requires a value"); pwaToken = token(arguments[index]); pwa = true; }
				default -> throw new IllegalArgumentException("Unknown argument: " + arguments[index]);
			}
		// Works on a mutable copy of the process environment, so the verbose and key overrides
		// reach Config without changing the real environment.
		var environment = new HashMap<>(System.getenv());
		if (verbose) environment.put("TIRAMISU_VERBOSE", "1");
		if (extraKey != null) {
			// The one-run key must be printable ASCII from space (32) to tilde (126); a tab or
			// non-ASCII character is rejected before it reaches any header.
			if (extraKey.chars().anyMatch(value -> value < 32 || value > 126)) throw new IllegalArgumentException("Invalid credential characters");
			environment.put("TIRAMISU_API_KEY_OVERRIDE", extraKey);
		}
		// Mode conflicts are checked only after every argument has been read, so the order of
		// flags does not matter.
		if (gui && (acp || login || print != null || alwaysApprove)) throw new IllegalArgumentException("GUI cannot be combined with ACP, login-only, print or yolo flags");
		if (pwa && (acp || gui || login || print != null || alwaysApprove))
			throw new IllegalArgumentException("--pwa runs its own server; combine it only with -c, --provider, --model and --no-session");
		if (pwaToken != null && pwaToken.chars().anyMatch(value -> value < 33 || value > 126))
			throw new IllegalArgumentException("--pwa-token must be printable characters without spaces");
		if (acp && noSession) throw new IllegalArgumentException("ACP does not accept --no-session");
		// The auto-approve flags are accepted only for ACP, and ACP with --login goes to the
		// sign-in path below instead.
		if (alwaysApprove && !acp) throw new IllegalArgumentException("--always-approve and --yolo require acp");
		// The provider is changed to its canonical id before validation, so an alias is accepted
		// and stored under the canonical name; sign-in also takes brave for the search key.
		if (provider != null) { provider = Config.canonicalProvider(provider); if (!Config.validProvider(provider) && !(login && provider.equals("brave-search"))) throw new IllegalArgumentException("Unknown provider: " + provider); }
		// TIRAMISU_HOME is read from the copied environment, and when it is unset the home
		// defaults to .tiramisu under user.home.
		var home = Path.of(environment.getOrDefault("TIRAMISU_HOME", Path.of(System.getProperty("user.home"), ".tiramisu").toString()));
		var config = new Config(home, environment, message -> System.err.println("Tiramisu: " + message));
		// PWA mode returns before any Main is built here, so the terminal cleanup in the finally
		// block below does not apply to it.
		if (pwa) { Pwa.launch(config, continueSession, provider, model, noSession, pwaHost, pwaPort, pwaToken); return; }
		if (acp && !login) {
			// This check sits after the PWA branch and inside the ACP branch, so acp --login with
			// --print or --continue is not rejected here.
			if (print != null || continueSession) throw new IllegalArgumentException("ACP does not accept --print or --continue");
			try (var server = new Acp(config, provider, model, alwaysApprove, System.in, System.out)) { server.run(); }
			return;
		}
		if (gui) { Gui.launch(config, continueSession, provider, model, noSession); return; }
		// The working directory is the process's current directory, turned into an absolute path.
		var application = new Main(config, Path.of("").toAbsolutePath(), continueSession, provider, model, noSession);
		try {
			// A TerminalUi is created for sign-in and interactive use but not for --print, so
			// print mode writes plain lines to stdout and stderr; Ctrl-C in the UI interrupts the
			// main thread.
			if (login || print == null) { application.ui = new TerminalUi(); application.ui.onInterrupt(Thread.currentThread()::interrupt); }
			// Context discovery is skipped for login-only runs, so duplicate notices appear only
			// when a prompt or the chat loop will run.
			if (!login) application.context.discoverAtStartup(application::duplicateNotice);
			if (login) application.login(provider == null ? config.get("provider") : provider);
			else if (print != null) { if (!application.command(print)) application.turn(print, new Control()); }
			else application.interactive();
		} finally {
			// The nested finally blocks make sure the HTTP client is closed and temporary sessions
			// are deleted even when closing the UI throws.
			try { if (application.ui != null) application.ui.close(); } finally {
				try { application.http.close(); } finally { application.cleanupTemporarySessions(); }
			}
		}
	}

	/**
	 * Exposed so the GUI can run the same startup discovery after it has attached itself, letting
	 * duplicate notices reach it.
	 */
	void discoverGui() throws IOException { context.discoverAtStartup(this::duplicateNotice); }
	boolean temporary() { return temporarySessions != null; }
	/**
	 * Runs the same shutdown steps as the terminal path's finally block, minus the UI close.
	 */
	void closeGui() throws IOException { try { http.close(); } finally { cleanupTemporarySessions(); } }

	Session newSession() throws IOException {
		// Temporary sessions are named with a random UUID plus .jsonl inside the temporary
		// directory, so two new sessions never share a file.
		return temporarySessions == null ? Session.create(config) : new Session(temporarySessions.resolve(UUID.randomUUID() + ".jsonl"));
	}

	void cleanupTemporarySessions() throws IOException {
		if (temporarySessions == null) return;
		try (Stream<Path> paths = Files.walk(temporarySessions)) {
			// Files.walk lists a directory before its contents, so sorting in reverse order
			// deletes files before their folders, and the root folder last.
			for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
		}
	}

	/**
	 * Built fresh on each call from the config, current provider id and model override, so a
	 * change made by a command takes effect on the next turn.
	 */
	Profile profile() { return Profile.of(config, providerId, modelOverride); }

	void turn(String prompt, Control control) throws Exception {
		agent.turn(profile(), session, prompt, control, events());
	}

	Agent.Events events() {
		return new Agent.Events() {
			public void text(String value) { out(value); if (ui != null && ui.rich) ui.gap(); }
			// With verbose set to 1 the tool name and its JSON arguments are shown, passed through
			// Storage.limited with a limit of 2000; otherwise only an arrow and the name.
			public void tool(String id, String name, Object arguments) { toolLine(config.integer("verbose") == 1 ? "[" + name + "] " + Storage.limited(Json.write(arguments), 2000) : "→ " + name); }
			// Successful tool results are not printed; only error text is shown.
			public void result(String id, Tools.Result result) { if (result.error()) err(result.text()); }
			public void hosted(String id, String type, Object arguments) {
				// Hosted tool events are reported only when their type is "completed", and they
				// are always shown under the web_search name.
				if (type.equals("completed"))
					toolLine(config.integer("verbose") == 1 ? "[web_search] completed" : "→ web_search");
			}
		};
	}

	void duplicateNotice(Context.Duplicate duplicate) {
		// The rich UI gets a structured duplicate display only when verbose is 0; otherwise the
		// plain notice text is printed through err.
		if (ui != null && ui.rich && config.integer("verbose") == 0) ui.duplicate(duplicate);
		else err(duplicate.notice());
	}

	void toolLine(String line) { err(line); }

	void warning(String value) {
		// Unlike out and err, warnings check for the PWA before the GUI, so a GUI session gets
		// warnings through err.
		if (pwa != null) { pwa.output(value, false); return; }
		err(value);
	}

	void out(String value) {
		// Front ends are tried in a fixed order: GUI, PWA, rich terminal, then stdout; in the rich
		// terminal, normal output and errors share ui.print.
		if (gui != null) gui.append(value);
		else if (pwa != null) pwa.output(value, false);
		else if (ui != null && ui.rich) ui.print(value);
		else System.out.println(value);
	}

	void err(String value) {
		if (gui != null) gui.append(value);
		else if (pwa != null) pwa.output(value, true);
		else if (ui != null && ui.rich) ui.print(value);
		else System.err.println(value);
	}

	void interactive() throws Exception {
		if (ui.rich) {
			// The banner model is the override, else the provider's configured model, and for
			// custom providers the custom.<name>.model setting; an empty result shows a /model
			// hint. The substring(7) skips the "custom-" prefix.
			var value = modelOverride != null && !modelOverride.isBlank() ? modelOverride : config.get("model." + providerId);
			if (value.isEmpty() && providerId.startsWith("custom-")) value = config.get("custom." + providerId.substring(7) + ".model");
			ui.welcome(VERSION, config.providerLabel(providerId), value.isEmpty() ? "choose with /model" : value, agent.tools.cwd.toString());
		} else out("Tiramisu " + VERSION + " — /help for commands");
		// Without a rich terminal, lines are read and handled one at a time, and the loop stops at
		// end of input, /exit or /quit.
		if (!ui.rich) {
			for (String line; (line = input.readLine()) != null && !line.equals("/exit") && !line.equals("/quit");) {
				if (line.isBlank()) continue;
				// Any line that is not a local command becomes a turn, and an empty line is always
				// printed after the turn, even when it fails.
				try { if (!command(line)) try { turn(line, new Control()); } finally { out(""); } }
				catch (InterruptedException error) { throw error; }
				catch (Exception error) { err("Tiramisu: " + error.getMessage()); }
			}
			// Interrupts stop the loop; any other failure is printed and the loop goes on to the
			// next line.
			return;
		}
		new Interactive().run();
	}

	/**
	 * Runs the rich terminal loop on the calling thread while a single worker thread runs at most
	 * one agent turn at a time. Prompts typed while idle go into pending; while a turn is active,
	 * input either cancels it, runs goal management or is added to its steering queue.
	 */
	private final class Interactive {
		/**
		 * A single-threaded virtual-thread executor, so turns never overlap.
		 */
		final ExecutorService worker = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
		/**
		 * Prompts waiting to run, including steering text the finished turn did not consume.
		 */
		final Deque<String> pending = new ArrayDeque<>();
		CompletableFuture<Void> active;
		CompletableFuture<TerminalUi.Input> reading;
		/**
		 * Volatile because the escape callback reads it outside the loop thread; it is null
		 * whenever no turn is running.
		 */
		volatile Control control;
		/**
		 * Keeps text from a suspended read so the next prompt starts with it instead of losing it.
		 */
		TerminalUi.Draft draft = TerminalUi.Draft.empty();
		boolean exiting;

		void run() throws Exception {
			// Escape cancels the running turn and reports the key as handled; with no turn it
			// returns false so the UI handles the key itself.
			ui.onEscape(() -> { var current = control; if (current == null) return false; current.cancel(); return true; });
			try {
				while (!exiting) {
					if (active != null && active.isDone()) {
						ui.responding(false);
						// get rethrows a turn failure wrapped in ExecutionException; an
						// interrupted turn is reported with its message alone, other causes with a
						// "Failed — " prefix.
						try { active.get(); } catch (ExecutionException error) {
							var cause = error.getCause();
							err("Tiramisu: " + (cause instanceof InterruptedException ? "" : "Failed — ") + cause.getMessage());
						}
						ui.gap();
						// Steering messages the finished turn never consumed are moved to pending,
						// so they run as ordinary prompts next.
						String steering;
						while ((steering = control.steering.poll()) != null) pending.addLast(steering);
						active = null; control = null;
					}
					if (active == null && !pending.isEmpty()) {
						// Before a queued prompt runs, a read still in progress is suspended and
						// its result accepted, which saves any partial draft and lets an exit
						// request win.
						if (reading != null) { ui.suspend(); accept(TerminalUi.await(reading)); reading = null; if (exiting) break; }
						var prompt = pending.removeFirst();
						// An /exit or /quit queued as steering text ends the loop here too.
						if (prompt.equals("/exit") || prompt.equals("/quit")) return;
						if (prompt.isBlank()) continue;
						try {
							// Local commands run at once on this thread; only real prompts start a
							// turn.
							if (!command(prompt)) {
								var current = new Control(); control = current; ui.responding(true);
								active = CompletableFuture.runAsync(() -> {
									// The checked exception is wrapped because a Runnable cannot
									// throw it; get later unwraps it at the completion check
									// above.
									try { turn(prompt, current); } catch (Exception error) { throw new CompletionException(error); }
								}, worker);
							}
						} catch (TerminalUi.Interrupted error) { throw error; }
						catch (InterruptedException error) { throw error; }
						catch (Exception error) { err("Tiramisu: " + error.getMessage()); }
						// Goes back to the top so the next pending prompt, or a read, is handled
						// in order.
						continue;
					}
					// A read is started only when none is outstanding, and it starts with any
					// saved draft, which is then cleared.
					if (reading == null) { reading = ui.begin(ui.prompt(), draft); draft = TerminalUi.Draft.empty(); }
					// While idle this blocks on input; while a turn runs it wakes on whichever
					// ends first, and handle maps a failed turn to null so anyOf does not throw.
					if (active == null) reading.get();
					else CompletableFuture.anyOf(reading, active.handle((value, failure) -> null)).get();
					// When the turn ended first, the loop handles that first; a finished read
					// stays in reading and is accepted on a later pass.
					if (active != null && active.isDone() || !reading.isDone()) continue;
					accept(TerminalUi.await(reading)); reading = null;
				}
			} finally {
				// The interrupt flag is cleared first so awaitTermination below does not fail at
				// once, and it is set again at the end.
				boolean interrupted = Thread.interrupted();
				ui.responding(false);
				if (control != null) control.cancel();
				worker.shutdown();
				ui.suspend();
				// The worker gets 5 seconds to finish after the cancel, then it is interrupted and
				// given 2 more seconds.
				try { if (!worker.awaitTermination(5, TimeUnit.SECONDS)) { worker.shutdownNow(); worker.awaitTermination(2, TimeUnit.SECONDS); } }
				catch (InterruptedException error) { interrupted = true; worker.shutdownNow(); }
				if (interrupted) Thread.currentThread().interrupt();
			}
		}

		void accept(TerminalUi.Input submitted) throws Exception {
			switch (submitted.kind()) {
				// An interrupt key throws out of run; its finally block still cancels the turn and
				// stops the worker.
				case INTERRUPT -> throw new TerminalUi.Interrupted();
				case EOF -> exiting = true;
				// A suspended read's text is kept so the next prompt begins with it.
				case SUSPEND -> draft = submitted.draft();
				case LINE -> {
					var value = submitted.draft().text();
					if (value.isBlank()) return;
					if (value.equals("/exit") || value.equals("/quit")) { exiting = true; return; }
					// Input that arrives while a turn is running never goes into pending.
					if (active != null && !active.isDone()) {
						// While a turn runs: /cancel stops it, goal management runs at once, other text steers it.
						if (value.equals("/cancel")) control.cancel();
						else if (value.equals("/goal") || value.matches("/goal\\s+(status|pause|clear|resume)")) {
							// substring(5) removes "/goal", so "/goal pause" passes "pause" and a
							// bare "/goal" passes an empty string; the goal command runs on this
							// thread with its own Control while the turn keeps going.
							try { new Goals(agent, session).command(profile(), value.substring(5).strip(), new Control(), events()); }
							catch (Exception error) { err("Tiramisu: " + error.getMessage()); }
						} else control.steering.add(value);
					}
					else pending.addLast(value);
				}
			}
		}
	}

	/**
	 * Returns true when the line was handled locally and false when the caller should send it to
	 * the agent as a prompt; invalid commands throw IOException.
	 */
	boolean command(String line) throws Exception {
		if (line.startsWith("!") && gui != null) { gui.shell(line.substring(1)); return true; }
		// In the PWA a "!" line is not run here and is returned as unhandled.
		if (pwa != null && line.startsWith("!")) return false;
		// Print mode has no UI, so the command runs through Platform.localShell; otherwise the UI
		// runs it, and the exit status is shown either way.
		if (line.startsWith("!")) { out("[exit status: " + (ui == null ? Platform.localShell(line.substring(1), agent.tools.cwd) : ui.externalShell(line.substring(1), agent.tools.cwd)) + "]"); return true; }
		if (!line.startsWith("/")) return false;
		// Splits into the command word and the rest of the line, so "/model  gpt x" gives "/model"
		// and "gpt x".
		var parts = line.split("\\s+", 2);
		var value = parts.length > 1 ? parts[1].strip() : "";
		switch (parts[0]) {
			case "/help" -> out(pwa != null ? helpText(false) : helpText());
			// agent.window is reset whenever the conversation, provider or model changes here.
			case "/new" -> { session = newSession(); agent.window.reset(); out("New session: " + session.id); }
			case "/clear" -> { new Goals(agent, session).clearConversation(); agent.window.reset(); out("Session cleared."); }
			case "/session" -> out(session.file.toString());
			case "/provider" -> {
				var selected = value;
				if (selected.isEmpty()) { selected = choice(config.providers(), true); if (selected.isEmpty()) return true; }
				else if (selected.matches("[0-9]+")) selected = choiceId(config.providers(), selected);
				var id = Config.canonicalProvider(selected);
				// The id must be valid and also in the configured provider list, so a valid but
				// unlisted provider is rejected.
				if (!Config.validProvider(id) || !config.providers().contains(id)) throw new IOException("Unknown provider");
				providerId = id; modelOverride = null; config.set("provider", id); agent.window.reset(); out("Provider: " + config.providerLabel(id));
			}
			case "/model" -> {
				// With no argument the current model is shown and a new id is asked for; an empty
				// answer leaves the setting unchanged.
				if (value.isEmpty()) { out("Current model: " + profile().model()); value = read("New " + providerId + " model ID: ").strip(); }
				// The model is saved for the current provider only; control characters are
				// rejected before anything is saved.
				if (!value.isEmpty()) { if (value.chars().anyMatch(Character::isISOControl)) throw new IOException("Invalid model ID"); config.set("model." + providerId, value); modelOverride = null; agent.window.reset(); out("Model: " + value); }
			}
			case "/models" -> models();
			case "/config" -> { out(config.file.toString()); config.all().forEach((key, setting) -> out(key + "=" + setting)); }
			// After reloading, the provider comes from the config again and the override is
			// dropped, so a --provider or --model given at startup stops applying.
			case "/reload" -> { config.reload(); providerId = config.get("provider"); modelOverride = null; context.discover(); agent.window.reset(); out("Configuration and skills reloaded"); }
			case "/usage" -> usage();
			case "/cancel" -> out("No active turn");
			case "/status" -> status();
			// These slash commands are handled by the agent turn, so false sends the whole line on
			// as a prompt.
			case "/compact", "/skills", "/skill", "/goal" -> { return false; }
			case "/logout" -> {
				var target = Config.canonicalProvider(value.isEmpty() ? providerId : value);
				// brave-search is allowed here even though it is not a chat provider.
				if (!Config.validProvider(target) && !target.equals("brave-search")) throw new IOException("Unknown provider");
				auth.save(target, null);
				// Logging out of a custom provider also removes its config; if it was active, the
				// current provider becomes openrouter.
				if (target.startsWith("custom-")) { var active = providerId.equals(target); config.removeCustom(target, active); if (active) { providerId = "openrouter"; modelOverride = null; agent.window.reset(); } out("Removed provider " + target); }
				else out("Signed out of " + target);
			}
			case "/login" -> login(value);
			default -> throw new IOException("Unknown command: " + parts[0] + ". Use /help for commands.");
		}
		// Every case that does not throw or return early counts as handled.
		return true;
	}

	void sessionUsage() {
		var totals = session.totals();
		// The totals array is read by position: input, output, cached and reasoning; the overall
		// total comes from session.tokens.
		out("Session tokens: input " + totals[0] + ", output " + totals[1] + ", cached " + totals[2] + ", reasoning " + totals[3] + ", total " + session.tokens());
	}

	void usage() throws InterruptedException {
		sessionUsage();
		var text = new Usage(config, auth, http).subscription(providerId, new Control());
		// A subscription summary is printed only when Usage returns text.
		if (!text.isEmpty()) out("\n" + text);
	}

	void status() throws Exception {
		var profile = profile();
		var localSearch = !auth.key("brave-search").isEmpty();
		// With hosted search and a Brave key this reads "provider web_search (default),
		// brave_search"; with only the key, "brave_search"; with neither, "none".
		var mode = profile.hostedSearch() ? "provider web_search" + (localSearch ? " (default), brave_search" : "") : localSearch ? "brave_search" : "none";
		// The endpoint line is shown only for ollama and custom providers.
		out("Tiramisu " + VERSION + "\nProvider: " + config.providerLabel(providerId) + "\nModel: " + profile.model() + "\nFamily: " + profile.family() + "\nContext: " + agent.window.limit + " (" + agent.window.source + "), estimated input " + agent.window.lastEstimate + (providerId.equals("ollama") || providerId.startsWith("custom-") ? "\nEndpoint: " + profile.endpoint() : "") + "\nHosted tools: " + (profile.hostedSearch() ? "web_search" : "none") + "\nSearch tools: " + mode + "\nWorking directory: " + agent.tools.cwd + "\nSession: " + session.file + "\nSigned in: " + (new Usage(config, auth, http).signedIn(providerId) ? "yes" : "no"));
		for (var key : List.of("max_tool_rounds", "max_tool_output", "tool_timeout", "api_timeout", "api_retries")) out(key + "=" + config.get(key));
		sessionUsage();
		// Goal status is printed only when the session's goal directory has a state.json file.
		if (Files.isRegularFile(Goals.directory(session).resolve("state.json"))) new Goals(agent, session).command(profile, "status", new Control(), events());
	}

	void models() throws Exception {
		var profile = profile();
		// Providers without a catalog URL cannot list models, so the user is told to enter an id
		// with /model.
		if (profile.catalog().isEmpty()) {
			out("No model catalog is configured for this endpoint. Use /model with a model ID from the endpoint documentation.");
			return;
		}
		var headers = profile.headers(config, auth, http, new Control(), false, "");
		// Content-Type is removed because this GET request has no body.
		headers.remove("Content-Type");
		var reply = http.json("GET", profile.catalog(), headers, null, new Control(), true);
		int count = 0;
		// Each entry's id comes from the profile's catalog field, else "id"; its label comes from
		// "name", else "display_name". For example id "m1" with name "M One" prints "m1 - M One",
		// and a label equal to the id is left out.
		for (var value : Json.array(Json.at(reply, profile.catalogArray()))) {
			var id = Json.atString(value, profile.catalogId());
			if (id.isEmpty()) id = Json.atString(value, "id");
			var label = Json.atString(value, "name");
			if (label.isEmpty()) label = Json.atString(value, "display_name");
			if (!id.isEmpty()) { out(id + (label.isEmpty() || label.equals(id) ? "" : " - " + label)); count++; }
		}
		// Entries without an id are skipped, so a catalog with only such entries counts as empty.
		if (count == 0) err("Model catalog was empty");
	}

	/**
	 * Unlike models, this returns ids silently and finds a catalog URL for custom providers that
	 * have none configured.
	 */
	List<String> modelIds() throws Exception {
		var profile = profile();
		var url = profile.catalog();
		if (url.isEmpty() && profile.id().startsWith("custom-"))
			url = profile.endpoint().replaceFirst("/chat/completions/?$", "") + "/models";
		if (url.isEmpty()) return List.of();
		var headers = profile.headers(config, auth, http, new Control(), false, "");
		headers.remove("Content-Type");
		var reply = http.json("GET", url, headers, null, new Control(), true);
		var models = new ArrayList<String>();
		for (var value : Json.array(Json.at(reply, profile.catalogArray()))) {
			var id = Json.atString(value, profile.catalogId());
			if (id.isEmpty()) id = Json.atString(value, "id");
			if (!id.isEmpty()) models.add(id);
		}
		return models;
	}

	record KeyValidation(String key, Object reply) {}

	void login(String selectedProvider) throws Exception {
		// Sign-in can be reached from print mode, which has no UI yet, so a terminal UI is created
		// here; the desktop window and the web app ask through their own prompts.
		if (gui == null && pwa == null && ui == null) { ui = new TerminalUi(); ui.onInterrupt(Thread.currentThread()::interrupt); }
		var choices = new ArrayList<>(config.providers());
		// "brave" is offered as an extra choice so a Brave Search key can be saved through the
		// same menu.
		choices.add("brave");
		var selection = selectedProvider.isEmpty() ? choice(choices) : selectedProvider;
		// A number typed as the provider argument is treated as a position in this list.
		if (selection.matches("[0-9]+")) selection = choiceId(choices, selection);
		var provider = Config.canonicalProvider(selection);
		// OpenAI and xAI use OAuth flows instead of an API key prompt, and they return early.
		if (provider.equals("openai") || provider.equals("xai")) {
			var oauth = new OAuth(config, auth, http, this::out);
			var control = new Control();
			if (provider.equals("xai")) oauth.xaiDevice(control);
			else {
				var method = choice(List.of("device code", "browser redirect"), true);
				// An empty choice means device code; when the device flow returns false, the
				// browser flow runs instead.
				if (method.equals("browser redirect") || !oauth.openaiDevice(control)) oauth.openaiBrowser(this::read, control);
			}
			providerId = provider; modelOverride = null; config.set("provider", provider); out("Signed in to " + provider); return;
		}
		// brave becomes brave-search before validation, so validProvider is skipped for it.
		if (provider.equals("brave")) provider = "brave-search";
		if (!Config.validProvider(provider) && !provider.equals("brave-search")) throw new IOException("Unknown provider");
		if (provider.equals("openrouter")) {
			// A typed API key is saved only after validateKey accepts it.
			if (choice(List.of("browser sign-in", "API key"), true).equals("API key")) { var validated = keyLogin(provider, null, false); auth.saveKey(provider, validated.key()); }
			else new OAuth(config, auth, http, this::out).openrouter(this::read, new Control());
		} else if (provider.startsWith("custom-")) {
			var name = "custom." + provider.substring(7);
			var endpoint = read("Chat Completions URL [" + config.get(name + ".url") + "]: ").strip();
			if (endpoint.isEmpty()) endpoint = config.get(name + ".url");
			// Http.uri is called on the endpoint before the key prompt and before anything is
			// saved.
			Http.uri(endpoint);
			var label = read("Display name (optional): ");
			if (label.isBlank()) label = config.get(name + ".label");
			var validated = keyLogin(provider, endpoint, true);
			auth.saveKey(provider, validated.key());
			// URL and label are saved only after the key step succeeds.
			config.set(name + ".url", endpoint); config.set(name + ".label", label);
			var firstModel = "";
			var data = Json.array(Json.at(validated.reply(), "data"));
			if (!data.isEmpty()) firstModel = Json.atString(data.getFirst(), "id");
			// The first model id from the validation reply becomes the default only when neither
			// model setting exists, so an existing choice is kept.
			if (config.get("model." + provider).isEmpty() && config.get(name + ".model").isEmpty() && !firstModel.isEmpty()) config.set("model." + provider, firstModel);
		} else if (provider.equals("ollama")) {
			var configured = read("Ollama server URL [http://localhost:11434]: ");
			if (configured.isBlank()) configured = "http://localhost:11434";
			// The Ollama URL is normalised by Profile.normalizeBase before it is used to validate
			// and before it is saved.
			var endpoint = Profile.normalizeBase(configured);
			var validated = keyLogin(provider, endpoint, true);
			var reply = validated.reply(); auth.saveKey(provider, validated.key()); config.set("ollama_base", endpoint);
			var data = Json.array(Json.at(reply, "data"));
			if (config.get("model.ollama").isEmpty() && !data.isEmpty()) config.set("model.ollama", Json.atString(data.getFirst(), "id"));
		} else { var validated = keyLogin(provider, null, false); auth.saveKey(provider, validated.key()); }
		// Saving a Brave Search key does not change the active chat provider.
		if (!provider.equals("brave-search")) { providerId = provider; modelOverride = null; config.set("provider", provider); }
		out("Signed in to " + provider);
	}

	/**
	 * Asks for a key until validation succeeds. When optional is true a blank key is tried without
	 * credentials; when false a blank key cancels.
	 */
	KeyValidation keyLogin(String provider, String endpoint, boolean optional) throws Exception {
		while (true) {
			var key = secret(optional ? "API key (optional): " : "API key: ");
			if (!optional && key.isBlank()) throw new IOException("Sign-in cancelled; saved credential was not changed");
			// Keys outside printable ASCII 32 to 126 are refused and asked for again, before any
			// request is sent.
			if (key.chars().anyMatch(value -> value < 32 || value > 126)) { err("API key has invalid characters; try another key."); continue; }
			try { return new KeyValidation(key, validateKey(provider, key, endpoint)); }
			catch (Http.Failure error) {
				// Only 401 and 403 mean a wrong key and lead to another prompt; other failures,
				// such as network errors, stop the sign-in.
				if (error.status != 401 && error.status != 403) throw error;
				err(error.getMessage() + "; try another API key, or press Enter to " + (optional ? "skip the key." : "cancel."));
			}
		}
	}

	/**
	 * Sends a cheap request with the key to check it, and the reply is returned so callers can
	 * read model data from it.
	 */
	Object validateKey(String provider, String key, String endpoint) throws Exception {
		String url;
		var headers = new LinkedHashMap<String, String>();
		var method = "GET";
		Map<String, Object> body = null;
		switch (provider) {
			case "openrouter" -> { url = config.env("OPENROUTER_KEY_ENDPOINT", "https://openrouter.ai/api/v1/key"); headers.put("Authorization", "Bearer " + key); }
			// Brave Search is checked with a one-result POST query for "test", using its
			// subscription header.
			case "brave-search" -> { url = config.env("BRAVE_SEARCH_API_BASE", "https://api.search.brave.com/res/v1") + "/web/search"; headers.put("X-Subscription-Token", key); method = "POST"; body = Json.obj("q", "test", "count", 1); }
			// Ollama and custom endpoints get an Authorization header only when a key was given.
			case "ollama" -> { url = endpoint + "/v1/models"; if (!key.isEmpty()) headers.put("Authorization", "Bearer " + key); }
			// Anthropic takes the key in x-api-key plus an anthropic-version header, which the
			// ANTHROPIC_VERSION environment variable can override.
			case "anthropic" -> { url = config.env("ANTHROPIC_API_BASE", "https://api.anthropic.com/v1") + "/models"; headers.put("x-api-key", key); headers.put("anthropic-version", config.env("ANTHROPIC_VERSION", "2023-06-01")); }
			// Custom providers use the endpoint's /models path; others use their profile's catalog
			// URL.
			default -> { url = provider.startsWith("custom-") ? endpoint.replaceFirst("/chat/completions/?$", "") + "/models" : Profile.of(config, provider, null).catalog(); if (!key.isEmpty()) headers.put("Authorization", "Bearer " + key); }
		}
		// A custom endpoint without a models route (404) counts as valid and returns an empty
		// object, so no default model is set from it.
		try { return http.json(method, url, headers, body, new Control(), false); }
		catch (Http.Failure error) { if (provider.startsWith("custom-") && error.status == 404) return Json.obj(); throw error; }
	}

	String read(String prompt) throws IOException {
		// Prompts use the same front-end order as output, except that PWA is tried before GUI.
		if (pwa != null) return pwa.requestInput(prompt, false);
		if (gui != null) return gui.input(prompt, false);
		if (ui != null && ui.rich) return ui.read(prompt, false);
		System.out.print(prompt); System.out.flush();
		// End of input during a prompt is treated as cancelling the sign-in.
		var value = input.readLine(); if (value == null) throw new EOFException("Sign-in cancelled"); return value;
	}
	String secret(String prompt) throws IOException {
		if (pwa != null) return pwa.requestInput(prompt, true);
		if (gui != null) return gui.input(prompt, true);
		if (ui != null && ui.rich) return ui.read(prompt, true);
		// With no rich UI the secret falls back to read, so the plain terminal echoes it.
		return read(prompt);
	}
	String choice(List<String> values) throws IOException { return choice(values, false); }
	String choice(List<String> values, boolean allowDefault) throws IOException {
		// Each value is shown as a 1-based number with its config.providerLabel label.
		for (int i = 0; i < values.size(); i++) out((i + 1) + ") " + config.providerLabel(values.get(i)));
		var value = read("Select a number: ").strip();
		if (allowDefault && value.isEmpty()) return "";
		// Accepts the value itself, a provider alias, the api_key and oauth shorthands, or a
		// number; for example "brave-search" picks "brave" when that is listed.
		if (values.contains(value)) return value;
		var canonical = Config.canonicalProvider(value);
		if (canonical.equals("brave-search") && values.contains("brave")) return "brave";
		if (values.contains(canonical)) return canonical;
		if (value.equals("api_key") && values.contains("API key")) return "API key";
		if (value.equals("oauth") && values.contains("browser sign-in")) return "browser sign-in";
		// Anything else must be a listed number, otherwise IOException is thrown.
		return choiceId(values, value);
	}

	static String choiceId(List<String> values, String value) throws IOException {
		// Positions are 1-based: with three values "3" picks the last one, while "0", "4" and
		// non-numbers all give "Choose a listed number".
		try { int index = Integer.parseInt(value); if (index < 1 || index > values.size()) throw new NumberFormatException(); return values.get(index - 1); }
		catch (NumberFormatException error) { throw new IOException("Choose a listed number"); }
	}

	static int port(String value, String option) {
		// Port 0 is accepted; the help text says it picks a free port.
		try { var number = Integer.parseInt(value); if (number < 0 || number > 65535) throw new NumberFormatException(); return number; }
		catch (NumberFormatException error) { throw new IllegalArgumentException("--" + option + "-port must be a number from 0 to 65535"); }
	}

	static String host(String value) {
		var address = value.strip();
		if (address.isEmpty()) throw new IllegalArgumentException("--pwa-host requires an address");
		// InetAddress.getByName accepts literal addresses and host names, and for a name it may
		// perform a DNS lookup during argument parsing.
		try { InetAddress.getByName(address); return address; }
		catch (Exception error) { throw new IllegalArgumentException("--pwa-host is not a usable address: " + address); }
	}

	static String token(String value) {
		// Surrounding whitespace is stripped first; then any space, control or non-ASCII character
		// inside the token is rejected. A blank token counts as none.
		var cleaned = value.strip();
		if (cleaned.chars().anyMatch(character -> character < 33 || character > 126))
			throw new IllegalArgumentException("--pwa-token must be printable characters without spaces");
		return cleaned.isEmpty() ? null : cleaned;
	}

	static void help() { System.out.println(helpText()); }

	static String helpText() { return helpText(true); }

	/**
	 * The PWA help omits /exit, which is why includeExit exists.
	 */
	static String helpText(boolean includeExit) {
		return """
			Tiramisu — terminal coding agent
			Usage: tiramisu [--provider ID] [--model ID] [-c] [-p PROMPT]
			  install|update [--stable|--dev] [--prefix PATH] Install latest release
			  rollback [--prefix PATH]   Restore previous release
			  gui, --gui                Open the cross-platform desktop interface
			  --api-key KEY             Use a credential for this run without saving it
			  --no-session              Keep conversations only in temporary storage
			  --verbose                 Show tool-call arguments
			  --version                 Print version
			  acp [--yolo]              Start ACP v1 stdio server
			  --pwa                     Serve the installable web app and wait
			  --pwa-port PORT           Web app port (default 8420; 0 picks a free port)
			  --pwa-host ADDR           Web app bind address (default 127.0.0.1)
			  --pwa-token TOKEN         Access token; required when not binding loopback
			  --login                   Run provider sign-in in a terminal
			  -c, --continue            Continue newest session
			  -p, --print PROMPT        Run one prompt or local command

			Sign in and choose a model
			  /login [provider]         Sign in
			  /logout [provider]        Remove that credential
			  /provider [id]            Choose provider
			  /models, /model [id]      List or select models

			Conversation
			  /new, /clear, /session    Manage conversation
			  /usage, /status           Inspect session
			  /compact                  Summarize earlier conversation

			Tasks and tools
			  /goal OBJECTIVE [--budget N] Work with independent completion checks
			  /goal status|pause|resume|clear Manage an autonomous goal
			  /skills, /skill NAME TASK Discover or use skills
			  !COMMAND                  Run a local shell command

			Settings and controls
			  /config, /reload          Inspect or reload settings
			  /cancel                   Interrupt an active turn
			"""
			+ (includeExit ? "  /exit                     Exit\n" : "");
	}

}
