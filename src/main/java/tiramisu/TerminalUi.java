/*
 * Wraps a JLine terminal so that line editing and transcript output share one screen. In rich
 * mode, callers queue read requests through begin or read. A single virtual input thread runs each
 * request through the reader and completes its future once, with an Input of kind LINE, EOF,
 * INTERRUPT or SUSPEND. The field pending is shared with the custom widgets, which use it to set
 * the prompt, the caret, paste handling and the activity line. Output is wrapped to the terminal
 * width and printed above the prompt. externalShell lends the terminal to a child command and then
 * restores it. When the terminal is a DumbTerminal, there is no reader and no input thread, and
 * interactive requests throw.
 */
package tiramisu;

import java.io.EOFException;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.Reference;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.terminal.Attributes;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.spi.TerminalProvider;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStyle;

// The terminal's only presentation owner.
final class TerminalUi implements AutoCloseable {
    /**
     * LINE is an accepted line, EOF is end of input, and INTERRUPT is an interrupted read. SUSPEND
     * is a request ended by suspend or close, which still carries the unfinished draft.
     */
    enum Kind { LINE, EOF, INTERRUPT, SUSPEND }

    // A durable composition and caret location.
    record Draft(String text, int cursor) {
        /**
         * Used as the draft for read requests and as the text of every EOF result.
         */
        static Draft empty() {
            return new Draft("", 0);
        }
    }

    /**
     * For LINE, the draft cursor sits at the end of the text. For SUSPEND and INTERRUPT, the draft
     * holds the partial text, so a caller can pass it back to begin to resume editing.
     */
    record Input(Kind kind, Draft draft) {}

    /**
     * Thrown by read when the read ends as INTERRUPT, and by await when the waiting thread is
     * interrupted. Because it is an IOException, callers of read handle it together with input
     * failures.
     */
    static final class Interrupted extends IOException {
        private static final long serialVersionUID = 1L;

        Interrupted() {
            super("Interrupted by the user");
        }
    }

    // One active read request. Commit paths complete the future exactly once.
    private static final class Request {
        final String prompt;
        final boolean secret;
        final boolean history;
        final Draft draft;
        final java.util.concurrent.CompletableFuture<Input> result = new java.util.concurrent.CompletableFuture<>();
        /**
         * Set by suspend from any thread. The input thread checks it before reading, and
         * callback-init checks it once readLine has begun.
         */
        volatile boolean suspend;
        /**
         * Becomes true just before readLine. Until then, suspend leaves the work to the input
         * thread instead of calling the suspend widget.
         */
        volatile boolean started;
        /**
         * Filled by capture on the reader side. When present, it takes priority over the partial
         * line for a SUSPEND result.
         */
        volatile Draft suspendedDraft;

        Request(String prompt, boolean secret, boolean history, Draft draft) {
            this.prompt = prompt;
            this.secret = secret;
            this.history = history;
            this.draft = draft;
        }
    }

    private final Terminal terminal;
    /**
     * Saved before the reader changes any modes, so that externalShell can put these exact
     * attributes back after a child process.
     */
    private final Attributes originalAttributes;
    // Null when JLine returns its dumb fallback for redirected stdio.
    private final LineReader reader;
    /**
     * Hands requests from callers to the input thread in order. Because request rejects a second
     * live request, at most one unfinished entry is ever outstanding.
     */
    private final java.util.concurrent.BlockingQueue<Request> requests =
        new java.util.concurrent.LinkedBlockingQueue<>();
    private final Thread inputThread;
    /**
     * Holds the most recent request. It is not cleared after completion, so request checks whether
     * its future is done rather than whether it is null.
     */
    private volatile Request pending;
    private volatile boolean closed;
    /**
     * When this returns false, the Esc widget clears the edit buffer. When it returns true, the
     * buffer is left alone.
     */
    private volatile java.util.function.BooleanSupplier escape = () -> false;
    private volatile Runnable interrupt = () -> {
    };
    /**
     * A System.nanoTime deadline. While it has not passed, Enter counts as part of a paste. Zero
     * means there is no paste window.
     */
    private long pasteUntil;
    private final java.util.concurrent.ScheduledExecutorService animation =
        Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("tiramisu-activity").factory());
    private volatile boolean responding;
    private volatile long responseStarted;
    final boolean rich;
    private final boolean styling;
    /**
     * True when the last printed output ended with an empty line. gap reads it to avoid doubling
     * blank lines.
     */
    private boolean blank;

    // Rich mode keeps editable input decoupled from transcript output.
    TerminalUi() throws IOException {
        // BSD-family stty names the device with -f, so JLine's option is switched on those
        // systems.
        var system = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        if (system.contains("bsd") || system.contains("dragonfly"))
            org.jline.utils.OSUtils.STTY_F_OPTION = "-f";
        terminal = openTerminal();
        originalAttributes = terminal.getAttributes();
        // A DumbTerminal, which JLine returns when no native terminal is available, disables the
        // reader, the input thread and the animation.
        rich = !(terminal instanceof org.jline.terminal.impl.DumbTerminal);
        // Styling also requires a non-dumb terminal type and no NO_COLOR variable. For example, a
        // real system terminal opened with type "dumb" is rich but unstyled.
        styling = rich && !"dumb".equals(terminal.getType()) && !System.getenv().containsKey("NO_COLOR");
        if (!rich) {
            reader = null;
            inputThread = null;
            return;
        }
        reader = LineReaderBuilder.builder()
            .terminal(terminal)
            // Slash commands are literal text, not shell words.
            .parser(new DefaultParser().quoteChars(new char[0]).escapeChars(new char[0]))
            // A request may carry user-owned leading or internal bang text.
            .option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
            .option(LineReader.Option.DISABLE_HIGHLIGHTER, true)
            .build();
        // Replacing the main keymap with the emacs map makes every binding added below take effect
        // during reading.
        reader.getKeyMaps().put("main", reader.getKeyMaps().get("emacs"));
        reader.setVariable(LineReader.SECONDARY_PROMPT_PATTERN, "... ");
        reader.setVariable(LineReader.HISTORY_SIZE, 1000);
        // Always returns true, so the read continues whether the handler consumed Esc or the
        // buffer was cleared.
        reader.getWidgets().put("tiramisu-escape", () -> {
            if (!escape.getAsBoolean()) reader.getBuffer().clear();
            return true;
        });
        // Binds both the bare Esc byte and its CSI-u form. The 50 ms ambiguous timeout set below
        // separates a lone Esc from the start of an arrow sequence.
        reader.getKeyMaps().get("emacs").bind(new Reference("tiramisu-escape"), "\033");
        reader.getKeyMaps().get("emacs").bind(new Reference("tiramisu-escape"), "\033[27u");
        // Preserve ordinary Emacs bindings for legacy and xterm-format control arrows.
        bind("backward-char", "\033[D", "\033OD");
        bind("forward-char", "\033[C", "\033OC");
        bind("up-line-or-history", "\033[A", "\033OA");
        bind("down-line-or-history", "\033[B", "\033OB");
        // Covers the Home variants that different terminals send.
        bind("beginning-of-line", "\033[H", "\033OH", "\033[1~", "\033[7~");
        bind("end-of-line", "\033[F", "\033OF", "\033[4~", "\033[8~");
        bind("delete-char", "\033[3~");
        // Only history requests, meaning those from begin, detect pastes. A read request submits
        // on the first Enter. For example, pasting "a\nb" finds "b" still queued after the first
        // Enter, so a newline is inserted and a 100 ms window opens. Each later Enter inside that
        // window extends it.
        reader.getWidgets().put("tiramisu-accept", () -> {
            var active = pending;
            if (active != null && active.history) try {
                var now = System.nanoTime();
                // Enter arriving with more queued input or during a paste inserts a newline instead of submitting.
                if (queuedInput() || now < pasteUntil) {
                    reader.getBuffer().write('\n');
                    pasteUntil = now + TimeUnit.MILLISECONDS.toNanos(100);
                    return true;
                }
            } catch (IOException exception) {
                // Preserve the editable text across thread interruption.
                if (exception instanceof InterruptedIOException || Thread.currentThread().isInterrupted())
                    throw new UserInterruptException(reader.getBuffer().toString());
                throw new UncheckedIOException(exception);
            }
            // Drop the activity line before the prompt is committed.
            if (active != null) ((LineReaderImpl) reader).setPrompt(active.prompt);
            // Resets the window so the next prompt does not start out in paste mode.
            pasteUntil = 0;
            reader.callWidget(".accept-line");
            return true;
        });
        // Binds both CR and LF, because terminals differ in which one Enter sends.
        bind("tiramisu-accept", "\r", "\n");
        reader.getKeyMaps().get("emacs").setAmbiguousTimeout(50);
        // Runs as readLine starts. The prompt is set without a repaint because readLine draws it
        // next. A suspend that landed between the started flag and this point is honoured here.
        reader.getWidgets().put("callback-init", () -> {
            updateActivity(false);
            pasteUntil = 0;
            var active = pending;
            if (active != null) {
                // The cursor uses the buffer's code point positions, which match the code point
                // count stored for accepted lines.
                reader.getBuffer().cursor(active.draft.cursor());
                if (active.suspend) {
                    capture(active);
                    // Leave immediately so raw mode exits before any queued command runs.
                    Thread.currentThread().interrupt();
                }
            }
            return true;
        });
        // refreshActivity goes through this widget, so that the prompt change and the redisplay
        // run inside the reader.
        reader.getWidgets().put("tiramisu-activity", () -> {
            updateActivity(true);
            return true;
        });
        // The thread is created unstarted so the suspend widget can refer to it. It starts only
        // after the SIGINT handler is installed.
        inputThread = Thread.ofVirtual()
            .name("tiramisu-terminal-input")
            .unstarted(this::inputLoop);
        // Interrupting the input thread makes readLine throw UserInterruptException. inputLoop
        // then turns that into a SUSPEND result using the captured draft.
        reader.getWidgets().put("tiramisu-suspend", () -> {
            var active = pending;
            if (active != null) capture(active);
            inputThread.interrupt();
            return true;
        });
        // Calls whatever handler is current at signal time, so a later onInterrupt call takes
        // effect without rebinding.
        terminal.handle(Terminal.Signal.INT, signal -> interrupt.run());
        inputThread.start();
        if (!"dumb".equals(terminal.getType()))
            animation.scheduleAtFixedRate(this::refreshActivity, 150, 150, TimeUnit.MILLISECONDS);
    }

    /**
     * The system property is global, so the previous value is restored, or the property is cleared
     * if it was unset, whether or not creation succeeds.
     */
    private static Terminal openTerminal() throws IOException {
        if (Main.WINDOWS) return createTerminal();
        var key = "org.jline.terminal.softwareSignals";
        var previous = System.getProperty(key);
        // Keep JLine from handling signals in software while the terminal opens.
        System.setProperty(key, "false");
        try {
            return createTerminal();
        } finally {
            if (previous == null) System.clearProperty(key);
            else System.setProperty(key, previous);
        }
    }

    /**
     * When TERM is dumb but stdin and stdout are both system streams, a real system terminal of
     * type "dumb" is opened, so editing still works without styling or animation. Otherwise, the
     * builder falls back to a DumbTerminal when no native terminal is available.
     */
    private static Terminal createTerminal() throws IOException {
        var provider = Main.WINDOWS ? "jni" : "exec";
        if ("dumb".equals(System.getenv("TERM"))) {
            var loaded = TerminalProvider.load(provider);
            if (loaded.isSystemStream(org.jline.terminal.spi.SystemStream.Input)
                    && loaded.isSystemStream(org.jline.terminal.spi.SystemStream.Output))
                return loaded.sysTerminal("Tiramisu", "dumb", false,
                    StandardCharsets.UTF_8, StandardCharsets.UTF_8,
                    StandardCharsets.UTF_8, true,
                    Terminal.SignalHandler.SIG_DFL, false,
                    org.jline.terminal.spi.SystemStream.Output);
        }
        return TerminalBuilder.builder()
            .name("Tiramisu")
            .system(true)
            .provider(provider)
            // Decode and encode process streams as UTF-8, not as the locale default.
            .encoding(StandardCharsets.UTF_8)
            // Keep JLine's dumb output path if the native terminal is unavailable.
            .dumb(true)
            .build();
    }

    private void bind(String command, String... sequences) {
        reader.getKeyMaps().get("emacs").bind(new Reference(command), sequences);
    }

    /**
     * Reports whether more input arrives within about 35 ms. On Main.WINDOWS, it peeks with that
     * timeout. Elsewhere, it polls every 2 ms until the deadline. An interrupt during the sleep
     * becomes InterruptedIOException, which the accept widget turns into a user interrupt.
     */
    private boolean queuedInput() throws IOException {
        if (Main.WINDOWS) return terminal.reader().peek(35) >= 0;
        var deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(35);
        do {
            if (Platform.Input.available() > 0) return true;
            try {
                Thread.sleep(2);
            } catch (InterruptedException exception) {
                throw new InterruptedIOException("Terminal input interrupted");
            }
        } while (System.nanoTime() < deadline);
        return false;
    }

    /**
     * Snapshots the buffer text and cursor so a suspended read can resume exactly where it
     * stopped.
     */
    private void capture(Request request) {
        request.suspendedDraft = new Draft(reader.getBuffer().toString(), reader.getBuffer().cursor());
    }

    void onEscape(java.util.function.BooleanSupplier handler) {
        escape = handler;
    }

    // Registers the process-wide cancellation target for prompts and model work.
    void onInterrupt(Runnable handler) {
        interrupt = handler;
    }

    // Starts an interruptible line editor owned by the shared input thread.
    synchronized java.util.concurrent.CompletableFuture<Input> begin(String prompt, Draft draft) {
        // A non-secret request with history enabled. The caller awaits the returned future and may
        // pass a SUSPEND or INTERRUPT draft back to resume.
        return request(prompt, false, true, draft);
    }

    private synchronized java.util.concurrent.CompletableFuture<Input> request(
            String prompt, boolean secret, boolean history, Draft draft) {
        // Fails when the terminal is dumb or closed, or while the previous future is still
        // incomplete. pending is replaced before the request is queued, so the widgets find it as
        // soon as reading starts.
        if (!rich || closed) throw new IllegalStateException("Interactive terminal is unavailable");
        if (pending != null && !pending.result.isDone())
            throw new IllegalStateException("Terminal input is already active");
        var request = new Request(prompt, secret, history, draft);
        pending = request;
        requests.add(request);
        return request.result;
    }

    // Captures without blocking and ends the shared reader only after it starts.
    void suspend() {
        // Never blocks. If the input thread has not taken the request yet, it completes it as
        // SUSPEND with the original draft. If the reader is already active, the widget captures
        // the buffer and interrupts the read.
        var active = pending;
        if (active == null || active.result.isDone()) return;
        active.suspend = true;
        // A request that has not started yet is suspended by the input thread itself.
        if (active.started) try {
            reader.callWidget("tiramisu-suspend");
        } catch (IllegalStateException ignored) {
            // The reader is not reading; the suspend flag handles the rest.
        }
    }

    // Reads one line without history, optionally hidden.
    String read(String prompt, boolean secret) throws IOException {
        // Both EOF and SUSPEND surface as EOFException. The text is returned only for LINE.
        var input = await(request(prompt, secret, false, Draft.empty()));
        if (input.kind() == Kind.INTERRUPT) throw new Interrupted();
        if (input.kind() != Kind.LINE) throw new EOFException("Sign-in cancelled");
        return input.draft().text();
    }

    /**
     * Interrupting the waiting thread re-sets its flag and throws Interrupted, but the request
     * keeps running on the input thread. A failure on the input thread arrives here wrapped, with
     * its cause kept.
     */
    static Input await(java.util.concurrent.CompletableFuture<Input> result) throws IOException {
        try {
            return result.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new Interrupted();
        } catch (java.util.concurrent.ExecutionException exception) {
            throw new IOException("Terminal input failed", exception.getCause());
        }
    }

    /**
     * Serves one request at a time until close. Every path completes the request's future, either
     * normally or exceptionally, before taking the next one.
     */
    private void inputLoop() {
        while (!closed) {
            Request active;
            try {
                active = requests.take();
            } catch (InterruptedException exception) {
                // An interrupt while idle, for example one sent after a read has already finished,
                // is ignored unless the UI is closing.
                if (closed) return;
                continue;
            }
            // Consume any signal that raced with a just-finished previous command.
            Thread.interrupted();
            Input result;
            try {
                if (active.suspend) {
                    active.result.complete(new Input(Kind.SUSPEND, active.draft));
                    continue;
                }
                // Set for each request, so lines read through read are never added to history.
                reader.setVariable(LineReader.DISABLE_HISTORY, !active.history);
                active.started = true;
                // A mask character of zero makes JLine echo nothing for secret input.
                var line = reader.readLine(active.prompt,
                    active.secret ? Character.valueOf('\0') : null, active.draft.text());
                // A non-blank accepted line stays on screen, so the transcript no longer ends in a
                // blank line.
                if (active.history && !line.isBlank()) synchronized (this) {
                    blank = false;
                }
                // The cursor is placed at the end in code points. For example, "héllo" gives 5.
                result = new Input(Kind.LINE,
                    new Draft(line, line.codePointCount(0, line.length())));
            } catch (UserInterruptException exception) {
                // Prefers the text JLine reports, and falls back to the original draft when it
                // reports none. A suspend uses the captured draft, whose cursor was taken before
                // the interrupt.
                var text = exception.getPartialLine() != null
                    ? exception.getPartialLine() : active.draft.text();
                result = new Input(active.suspend ? Kind.SUSPEND : Kind.INTERRUPT,
                    active.suspend && active.suspendedDraft != null
                        ? active.suspendedDraft
                        : new Draft(text, reader.getBuffer().cursor()));
            } catch (EndOfFileException exception) {
                result = new Input(Kind.EOF, Draft.empty());
            } catch (Throwable throwable) {
                // Any other failure, including runtime errors, completes the future exceptionally.
                // await then reports it as an IOException.
                active.result.completeExceptionally(throwable);
                continue;
            } finally {
                // Secret input is cleared from the reader's buffers. Clearing the interrupt flag
                // means a late interrupt aimed at this read cannot end the next one.
                if (active.secret && reader instanceof LineReaderImpl line) line.zeroOut();
                Thread.interrupted();
            }
            active.result.complete(result);
        }
    }

    /**
     * Wraps and prints the text above any active prompt. Empty text, or text ending in "\n\n",
     * leaves the transcript ending in a blank line.
     */
    synchronized void print(String text) {
        reader.printAbove(wrap(text));
        blank = text.isEmpty() || text.endsWith("\n\n");
    }

    // Prints a blank line unless the last output already ended with one.
    synchronized void gap() {
        if (!blank) print("");
    }

    private String styled(String text, AttributedStyle style) {
        return styling ? new AttributedString(text, style).toAnsi(terminal) : text;
    }

    String prompt() {
        return styled("tiramisu> ", AttributedStyle.DEFAULT.bold());
    }

    // The welcome is durable transcript content, not footer state.
    void welcome(String version, String provider, String model, String workingDirectory) {
        print(styled("Tiramisu", AttributedStyle.DEFAULT.bold()) + "  " + version);
        var identity = "  " + clean(provider) + " / " + clean(model);
        if (new AttributedString(identity).columnLength() <= columns()) print(identity);
        else {
            print("  Provider: " + clean(provider));
            print("  Model: " + clean(model));
        }
        var directory = Path.of(workingDirectory);
        var prefix = "  Working directory: ";
        var shortened = shortPath(directory, columns() - 2);
        if (new AttributedString(prefix + shortened).columnLength() <= columns())
            print(prefix + shortened);
        else {
            print(prefix.stripTrailing());
            print("    " + shortPath(directory, columns() - 4));
        }
        gap();
        hints("/help commands", "/model switch model", "/login sign in");
        hints("Esc interrupt", "Ctrl-C exit");
        gap();
    }

    private int columns() {
        // Leaves the last column unused so wrapped lines do not touch the edge. For example, a
        // width of 100 gives 99, 1 gives 1, and an unknown width of 0 gives 79.
        var width = terminal.getSize().getColumns();
        return width > 0 ? Math.max(1, width - 1) : 79;
    }

    /**
     * Packs items on a line, separated by dots. A new line starts when adding the next item would
     * exceed the width. An item too wide even on its own line is still printed whole.
     */
    private void hints(String... items) {
        var line = "  ";
        for (var item : items) {
            var candidate = line.equals("  ") ? line + item : line + "  ·  " + item;
            if (new AttributedString(candidate).columnLength() > columns() && !line.equals("  ")) {
                print(line);
                line = "  " + item;
            } else line = candidate;
        }
        print(line);
    }

    // Reports a skill name found in two places, with width-aware paths.
    void duplicate(Context.Duplicate duplicate) {
        print("Duplicate skill: " + duplicate.name());
        // The budgets subtract the label widths: "  Using: " is 9 columns and "  Ignored: " is 11.
        print("  Using: " + shortPath(duplicate.selected().getParent(), columns() - 9, true));
        print("  Ignored: " + shortPath(duplicate.ignored().getParent(), columns() - 11, true));
        print("  /skills shows full paths.");
        gap();
    }

    private String shortPath(Path value, int budget) { return shortPath(value, budget, false); }

    /**
     * Replaces the home directory with "~", then tries ever shorter forms until one fits. The
     * forms are the full path, then the first two segments plus the last two, then the first two
     * plus the last one. Compact mode then cuts the prefix. Otherwise, the tail is kept behind a
     * leading ellipsis. For example, "/usr/local/share/java/lib" with budget 20 becomes
     * "/usr/…/java/lib" at 15 columns.
     */
    private String shortPath(Path value, int budget, boolean compact) {
        var full = clean(value.toString());
        // Prefer the platform's home variable over the user.home property.
        var home = System.getenv(Main.WINDOWS ? "USERPROFILE" : "HOME");
        if (home == null || home.isEmpty()) home = System.getProperty("user.home");
        var homePath = Path.of(home).toAbsolutePath().normalize();
        if (value.isAbsolute() && value.normalize().startsWith(homePath))
            full = "~" + File.separator + homePath.relativize(value.normalize());
        var width = Math.max(1, budget);
        if (new AttributedString(full).columnLength() <= width) return full;
        var separator = File.separator;
        var parts = full.split(Pattern.quote(separator));
        var prefix = parts.length > 2 ? parts[0] + separator + parts[1] : "";
        var standard = prefix + separator + "…" + separator
            + (parts.length > 1 ? parts[parts.length - 2] + separator + parts[parts.length - 1] : full);
        if (new AttributedString(standard).columnLength() <= width) return standard;
        var minimal = prefix + separator + "…" + separator + parts[parts.length - 1];
        if (new AttributedString(minimal).columnLength() <= width) return minimal;
        if (compact) return new AttributedString(prefix + separator + "…")
            .columnSubSequence(0, width).toString();
        var attributed = new AttributedString(full);
        var length = attributed.columnLength();
        // Retain the tail of the path when no complete middle segment fits.
        return "…" + attributed.columnSubSequence(Math.max(0, length - width + 1), length);
    }

    /**
     * Splits on newlines, keeping empty segments, and wraps each segment at the last whitespace
     * past the indent. If there is none, it cuts hard at the width. For example, with width 10, "
     * hello world foo" has an indent of 2 and becomes "  hello", "  world" and "  foo".
     */
    private String wrap(String text) {
        var width = columns();
        var output = new StringBuilder();
        var first = true;
        for (var source : text.split("\n", -1)) {
            if (!first) output.append('\n');
            first = false;
            var line = AttributedString.fromAnsi(source, terminal);
            // Keep bounded initial and continuation indentation for wrapped output.
            var leading = 0;
            while (leading < line.length() && line.charAt(leading) == ' ') leading++;
            // The indent is capped at a quarter of the width, so continuation lines always keep
            // room for text.
            var indent = Math.min(leading, Math.max(0, width / 4));
            var indentation = " ".repeat(indent);
            var wrapped = false;
            while (line.columnLength() > (wrapped ? width - indent : width)) {
                var candidate = line.columnSubSequence(
                    0, wrapped ? width - indent : width);
                var cut = candidate.length();
                for (var index = candidate.length() - 1; index > 0; index--)
                    if (Character.isWhitespace(candidate.charAt(index))
                            && index > indent) {
                        cut = index;
                        break;
                    }
                // An empty candidate, when the indent leaves no room, would stall the loop. Taking
                // one code point guarantees progress.
                if (cut == 0) cut = Character.charCount(line.codePointAt(0));
                if (wrapped) output.append(indentation);
                output.append(line.subSequence(0, cut).toAnsi(terminal)).append('\n');
                var next = cut;
                // Spaces at a break are layout, not content.
                while (next < line.length() && line.charAt(next) == ' ') next++;
                line = line.subSequence(next, line.length());
                wrapped = true;
            }
            if (wrapped) output.append(indentation);
            output.append(line.toAnsi(terminal));
        }
        return output.toString();
    }

    private static String clean(String value) {
        // Strip control and format code points, including escape characters.
        return value.replaceAll("[\\p{Cc}\\p{Cf}]", "");
    }

    /**
     * Records the start time for the dot count and repaints at once instead of waiting for the
     * next tick.
     */
    void responding(boolean value) {
        if (value) responseStarted = System.nanoTime();
        responding = value;
        refreshActivity();
    }

    private void refreshActivity() {
        if (closed || !rich) return;
        try {
            reader.callWidget("tiramisu-activity");
        } catch (IllegalStateException ignored) {
            // Completion or close may race with a scheduled tick.
        }
    }

    /**
     * Puts the indicator on its own line above the prompt, and only for history requests on a
     * non-dumb terminal. The dots cycle from one to four. For example, 450 ms gives 450 / 150 = 3,
     * and 3 mod 4 plus 1 gives four dots.
     */
    private void updateActivity(boolean repaint) {
        var active = pending;
        if (active == null) return;
        var indicator = "";
        if (responding && active.history && !"dumb".equals(terminal.getType()))
            indicator = "Tiramisu: Responding" + ".".repeat(1 + (int) ((System.nanoTime() - responseStarted)
                / TimeUnit.MILLISECONDS.toNanos(150) % 4)) + "\n";
        ((LineReaderImpl) reader).setPrompt(indicator + active.prompt);
        if (repaint) reader.callWidget(LineReader.REDISPLAY);
    }

    // Hands the terminal to a local shell command and restores it afterwards.
    int externalShell(String command, Path workingDirectory) throws Exception {
        // Refuses while the reader is active, because the child and the editor would both read the
        // same input.
        if (rich && reader.isReading()) throw new IOException(
            "Cannot hand off a terminal while input is active");
        // Pause JLine's input handling while the child owns the terminal.
        var paused = rich && terminal.canPauseResume();
        if (paused) terminal.pause(true);
        try {
            // If a cancellation is recorded in the finally block, the InterruptedException thrown
            // there replaces this return value.
            return Platform.localShell(command, workingDirectory);
        } finally {
            // Record Ctrl-C during restoration instead of forwarding it.
            var cancelled = new java.util.concurrent.atomic.AtomicBoolean();
            var before = terminal.handle(Terminal.Signal.INT, signal -> cancelled.set(true));
            if (Thread.interrupted()) cancelled.set(true);
            try {
                // A failed child itself must not suppress restoration.
                if (rich) {
                    var retries = 0;
                    while (true) try {
                        terminal.setAttributes(originalAttributes);
                        break;
                    } catch (IOError error) {
                        // Allows two retries after an interruption. A third failure, or any other
                        // cause, is reported as an IOException.
                        if (error.getCause() instanceof InterruptedIOException && retries++ < 2) {
                            cancelled.set(true);
                            // Retry the requested restoration after that interruption response.
                            Thread.interrupted();
                        } else throw new IOException(
                            "Could not restore terminal attributes", error);
                    }
                }
            } finally {
                try {
                    if (paused) terminal.resume();
                } finally {
                    // Reinstall the previous interrupt handler.
                    terminal.handle(Terminal.Signal.INT, before);
                }
                // Re-sets the interrupt flag before throwing, so callers that check the flag also
                // see the cancellation.
                if (cancelled.get()) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedException("Interrupted by the user");
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Clears the caller's interrupt flag so that a pending interrupt cannot cut the join
        // short. The flag is restored at the end, along with any interrupt received while joining.
        var interrupted = Thread.interrupted();
        closed = true;
        animation.shutdownNow();
        if (inputThread != null) {
            // Ends an active or queued request as SUSPEND, so its waiter is not left blocked
            // before the thread is stopped.
            suspend();
            inputThread.interrupt();
        }
        try {
            if (inputThread != null) try {
                // Waits at most two seconds, then closes the terminal whether or not the input
                // thread has finished.
                inputThread.join(2000);
            } catch (InterruptedException exception) {
                interrupted = true;
            }
            terminal.close();
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
