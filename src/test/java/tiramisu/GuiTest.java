/*
 * The desktop window built as `tiramisu gui` builds it (Gui.launch's steps, in this JVM on the
 * display .ci/run starts), driven through its composer, keys, menu items, dialogs and settings
 * against the stand-ins; each dialog is answered as a user would answer it.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.*;
import java.util.regex.Pattern;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's fields are read directly, while clicks, edits and most reads go through edt, get or
 * invokeLater so that they run on the Swing event thread.
 */
class GuiTest {
    @TempDir Path folder;
    /**
     * Set on the event thread by open; it stays null when no window was opened, and close checks
     * for that.
     */
    Gui gui;

    /** Gui.launch's steps with the stand-in's settings and this test's folder as working directory. */
    void open(Map<String, String> env) throws Exception {
        // The look and feel is applied before any component exists, because Swing gives a
        // component its UI delegate when it is created.
        Gui.lookAndFeel();
        // The Config's home comes from TIRAMISU_HOME in the same map, and its message consumer
        // discards everything.
        var main = new Main(new Config(Path.of(env.get("TIRAMISU_HOME")), env, message -> {}), folder, false, null, null, false, null);
        // Creating and showing the window both happen on the event thread, and invokeAndWait
        // returns only after both have finished.
        edt(() -> { gui = new Gui(main, folder); gui.show(); });
    }

    /**
     * Keys are set for openrouter and for the custom-lan provider that the settings test adds
     * later.
     */
    void open() throws Exception { open(StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY, "TIRAMISU_CUSTOM_LAN_API_KEY", StandIn.KEY)); }

    /** Stops what a failed test left running or open, then closes the window. */
    @AfterEach
    void close() throws Exception {
        if (gui == null) return;
        // Every 100 ms for up to 30 s, queues a cancel of any running turn and disposes the newest
        // dialog, until no turn runs and no dialog shows.
        for (var end = System.currentTimeMillis() + 30_000; (gui.control != null || top() != null) && System.currentTimeMillis() < end; Thread.sleep(100))
            SwingUtilities.invokeLater(() -> { gui.cancel(); if (top() != null) top().dispose(); });
        // close is run on the event thread, then the wait lasts until the frame has been disposed.
        edt(gui::close);
        await(() -> !gui.frame.isDisplayable());
    }

    static void edt(Gui.Work work) throws Exception {
        // Runs the work on the event thread and waits; a checked exception becomes an
        // AssertionError, so the test fails at that point.
        SwingUtilities.invokeAndWait(() -> { try { work.run(); } catch (Exception e) { throw new AssertionError(e); } });
    }

    /** A value read on the event thread. */
    static <T> T get(Supplier<T> value) {
        // The list carries the value out of the lambda, which cannot assign a local variable.
        var result = new ArrayList<T>();
        try { SwingUtilities.invokeAndWait(() -> result.add(value.get())); } catch (Exception e) { throw new AssertionError(e); }
        return result.getFirst();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "Timed out" after 30 s instead of hanging the run.
        for (var end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
    }

    void openSettings() {
        // invokeLater returns at once, so the caller can go on to find and answer the dialog the
        // click opens.
        SwingUtilities.invokeLater(() -> all(gui.sidebar, JButton.class).stream().filter(b -> b.getText().equals("Settings")).findFirst().orElseThrow().doClick());
    }

    /** Presses a menu item the way the window offers it: its button on the settings' Tools & actions tab. */
    void click(String name) throws Exception {
        openSettings();
        answer(name, dialog -> {});
    }

    void idle() throws Exception {
        // Runs events already queued, waits until no turn is running (control is null), then runs
        // what the turn's end queued.
        edt(() -> {});
        await(() -> gui.control == null);
        edt(() -> {});
    }

    String say(String text) throws Exception {
        edt(() -> gui.submit(text));
        idle();
        return shown();
    }

    String shown() { return get(gui::shown); }

    void ends(String tail) {
        var text = shown();
        assertTrue(text.endsWith(tail), text);
    }

    /** Types the text into the newest dialog's first field and presses OK. */
    static String type(String text) throws Exception { return answer("OK", dialog -> first(dialog, JTextField.class).setText(text)); }

    /**
     * The names of the chat cards in order, such as "You", "Tiramisu" or "Tool · bash".
     */
    List<String> cards() { return get(() -> gui.chat.messages.stream().map(Component::getName).toList()); }

    static void key(Component target, int code, int modifiers) {
        // Only a KEY_PRESSED event is sent, with no typed character; the Enter, Escape and
        // shortcut checks here act on the press.
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Walks the tree depth first, root before children, so first returns the earliest match in
     * that order.
     */
    static <T> List<T> all(Component root, Class<T> type) {
        var found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) for (var child : container.getComponents()) found.addAll(all(child, type));
        return found;
    }

    static <T extends Component> T first(Component root, Class<T> type) { return all(root, type).getFirst(); }

    static JDialog top() {
        // The last showing JDialog in Window.getWindows order is taken as the newest.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).map(JDialog.class::cast).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Waits for the newest dialog, returns its title, labels, texts and buttons, lets fill change
     * it and presses the named button (none for null), then waits until it closes or another opens.
     */
    static String answer(String button, Consumer<JDialog> fill) throws Exception {
        await(() -> top() != null);
        var dialog = top();
        // Collects the title and every non-empty label, text and button caption, one per line, so
        // callers can check a prompt with contains.
        var text = get(() -> dialog.getTitle() + "\n" + String.join("\n", all(dialog, Component.class).stream().map(c -> c instanceof JLabel l ? l.getText()
                : c instanceof JTextComponent t ? t.getText() : c instanceof AbstractButton b ? b.getText() : "").filter(s -> s != null && !s.isEmpty()).toList()));
        // The fill and the click are queued rather than waited for, because the click may open
        // another dialog or close this one.
        SwingUtilities.invokeLater(() -> {
            fill.accept(dialog);
            if (button != null) all(dialog, AbstractButton.class).stream().filter(b -> button.equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // The wait ends once the dialog has hidden or a newer one is on top.
        await(() -> !dialog.isShowing() || top() != dialog);
        edt(() -> {});
        edt(() -> {}); // after what the pressed button queued
        return text;
    }

    static void choose(JDialog dialog, Path file) {
        var chooser = first(dialog, JFileChooser.class);
        // approveSelection acts like pressing the chooser's approve button with that file set.
        chooser.setSelectedFile(file.toFile());
        chooser.approveSelection();
    }

    /** Where the first URL in the text redirects, as a browser would follow it. */
    static String redirect(String text) {
        // Only the first http or https URL in the text is used.
        var url = Pattern.compile("https?://\\S+").matcher(text).results().findFirst().orElseThrow().group();
        // A client from newHttpClient does not follow redirects, so the first response's Location
        // header is returned.
        try { return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    void windowChatsWithToolsSteeringAndCancel() throws Exception {
        open();
        assertTrue(get(() -> gui.frame.isShowing() && gui.sidebar.isShowing() && gui.chat.scroll.isShowing() && gui.draft.isShowing()));
        // Shift+Enter inserts a newline instead of sending, so the appended text lands on a second
        // line.
        edt(() -> { gui.draft.setText("first line"); key(gui.draft, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK); gui.draft.append("second line"); });
        assertEquals("first line\nsecond line", get(gui.draft::getText));
        // Plain Enter sends the whole draft.
        edt(() -> key(gui.draft, KeyEvent.VK_ENTER, 0));
        idle();
        // Shown text is the user message, a blank line, then the reply echoing it.
        ends("first line\nsecond line\n\nYou said: first line\nsecond line");
        assertTrue(say("call bash {\"command\":\"echo from-the-tool\"}").contains("from-the-tool"));
        // The plain message makes two cards; the tool turn makes four: the user card, the call,
        // its result and the final reply.
        assertEquals(List.of("You", "Tiramisu", "You", "Tool · bash", "Tool result", "Tiramisu"), cards());
        // Text sent during a turn steers it: the next round answers the steering line.
        edt(() -> gui.submit("call bash {\"command\":\"sleep 2\"}"));
        // Eight cards means this turn's user card and bash call card are up, so the sleep is
        // running when the steering text arrives.
        await(() -> cards().size() == 8);
        edt(() -> gui.submit("steer this way"));
        idle();
        ends("\n\nYou said: steer this way");
        // Escape and Stop each cancel a slow turn.
        for (var stop : List.<Runnable>of(() -> key(gui.draft, KeyEvent.VK_ESCAPE, 0), gui.stop::doClick)) {
            var size = cards().size();
            var start = System.currentTimeMillis();
            edt(() -> gui.submit("call bash {\"command\":\"sleep 8\"}"));
            // Two new cards, the user card and the call card, show the sleep has started before
            // the stop.
            await(() -> cards().size() == size + 2);
            edt(stop::run);
            idle();
            // Finishing in under 6 s against an 8 s sleep shows the stop ended the command.
            assertTrue(System.currentTimeMillis() - start < 6000);
            ends("Interrupted by the user");
        }
        // A bullet line with nothing after its marker still makes formatted cards.
        assertTrue(say("notes\n- \n- kept").endsWith("notes\n- \n- kept\n\nYou said: notes\n- \n- kept"), shown());
    }

    @Test
    void approvalDialogRunsOrRefusesAndTheSettingIsSaved() throws Exception {
        open();
        // Pressing the item turns running tools without asking off, so the config file now holds 0
        // and every tool call asks first.
        click("Run tools without asking");
        assertTrue(Files.readString(gui.main.config.file).contains("\ngui_always_approve=0\n"));
        edt(() -> gui.submit("call write {\"path\":\"yes.txt\",\"content\":\"approved\"}"));
        // The dialog lists the tool name and its JSON arguments; Yes lets the write run.
        var asked = answer("Yes", dialog -> {});
        assertTrue(asked.startsWith("Allow tool?\n") && asked.contains("write\n{\"path\":\"yes.txt\""), asked);
        idle();
        assertEquals("approved", Files.readString(folder.resolve("yes.txt")));
        edt(() -> gui.submit("call write {\"path\":\"no.txt\",\"content\":\"refused\"}"));
        // No refuses the call, so the file is never created and the turn reports the rejection.
        answer("No", dialog -> {});
        idle();
        assertFalse(Files.exists(folder.resolve("no.txt")));
        ends("Tool call rejected by the user");
    }

    @Test
    void historySearchOpenNewClearExportAndFolder() throws Exception {
        open();
        say("first topic alpha");
        var alpha = gui.main.session.file;
        // The platform's menu shortcut with N starts a new conversation; the draft stays with the
        // old one, as its reopening below shows, and the field empties.
        edt(() -> { gui.draft.setText("draft for alpha"); key(gui.draft, KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()); });
        idle();
        assertNotEquals(alpha, gui.main.session.file);
        assertEquals("", get(gui.draft::getText));
        say("second topic beta");
        var other = Files.createDirectory(folder.resolve("other"));
        click("Working folder");
        // No button is named, because approving the file in the chooser closes the dialog.
        answer(null, dialog -> choose(dialog, other));
        idle();
        assertEquals(other, gui.cwd);
        say("third topic gamma");
        var gamma = gui.main.session.file;
        // All three conversations have to be listed before the search, or the filter could run on
        // a list still being filled.
        await(() -> get(gui.conversations::size) == 3);
        // The search ignores case: "ALPHA" matches only the first conversation.
        edt(() -> gui.search.setText("ALPHA"));
        assertEquals(List.of(new Gui.Conversation(alpha, "first topic alpha", "first topic alpha")), get(() -> List.of(gui.conversations.toArray())));
        // Choosing it opens it in its own folder with its draft.
        edt(() -> gui.history.setSelectedIndex(0));
        idle();
        // Reopening restores the transcript, the folder the conversation was started in and the
        // draft saved with it.
        assertEquals(List.of(alpha, folder, "draft for alpha"), List.of(gui.main.session.file, gui.cwd, get(gui.draft::getText)));
        assertEquals("first topic alpha\n\nYou said: first topic alpha", shown());
        click("Open session");
        // The combo box is given gamma's transcript path, and the dialog text must ask to choose a
        // conversation.
        assertTrue(answer("OK", dialog -> first(dialog, JComboBox.class).setSelectedItem(gamma)).contains("Choose a conversation"));
        idle();
        // Gamma reopens in "other", the folder it was started in.
        assertEquals(List.of(gamma, other), List.of(gui.main.session.file, gui.cwd));
        var transcript = folder.resolve("transcript.txt");
        click("Export transcript");
        answer(null, dialog -> choose(dialog, transcript));
        // The export holds the shown text of the open conversation.
        assertEquals("third topic gamma\n\nYou said: third topic gamma", Files.readString(transcript));
        // A goal with a budget of 1 is started so that Clear has a goal to archive.
        say("/goal tidy the notes --budget 1");
        click("Clear");
        assertTrue(answer("OK", dialog -> {}).contains("Clear this conversation and archive its goal?"));
        idle();
        assertEquals(List.of(), gui.main.session.records());
        // The goal is kept beside the transcript in a file named after it, followed by
        // ".goal-cleared-" and a suffix.
        try (var files = Files.list(gamma.getParent())) { assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith(gamma.getFileName() + ".goal-cleared-"))); }
    }

    @Test
    void providerMenuSignsInAppliesAndBrowsesModels() throws Exception {
        open();
        // OpenRouter's browser sign-in: the paste prompt shows the URL to open, a browser button
        // and a field for the redirect URL the browser ends on.
        click("Sign in");
        // "1" is typed into the first prompt, which leads to the browser sign-in described above.
        type("1");
        // Waits until the paste prompt's field has been laid out with a real height before
        // answering it.
        await(() -> top() != null && get(() -> first(top(), JTextField.class).getHeight()) > 10);
        // The URL in the dialog's text area is followed once, and where it redirects is pasted
        // into the field.
        var paste = answer("OK", dialog -> first(dialog, JTextField.class).setText(redirect(first(dialog, JTextArea.class).getText())));
        assertTrue(paste.contains("and sign in.\n\nPaste the redirect URL or code: ") && paste.contains("Open browser"), paste);
        idle();
        ends("Signed in to openrouter");
        edt(() -> gui.providers.setSelectedItem("openai-api"));
        click("Sign in");
        // For openai-api the prompt asks for an API key instead of a browser sign-in.
        assertTrue(type(StandIn.KEY).contains("API key:"));
        idle();
        ends("Signed in to openai-api");
        click("Browse models");
        assertTrue(answer("OK", dialog -> first(dialog, JComboBox.class).setSelectedItem("gpt-5.6-mini")).contains("Choose a model"));
        idle();
        assertEquals("gpt-5.6-mini", gui.currentModel());
        // With this model the reply reports a web search, and a web_search card shows the call
        // completed.
        assertTrue(say("search tiramisu recipe").endsWith("Searched the web for: tiramisu recipe"));
        assertTrue(cards().contains("Tool · web_search: completed"), cards().toString());
        edt(() -> { gui.providers.setSelectedItem("anthropic"); gui.model.setText("claude-opus-5"); });
        click("Apply");
        idle();
        // Apply switches both the provider and the model typed in the field.
        assertEquals(List.of("anthropic", "claude-opus-5"), List.of(gui.main.providerId, gui.currentModel()));
        edt(() -> gui.providers.setSelectedItem("openai-api"));
        click("Sign out");
        idle();
        ends("Signed out of openai-api");
        // Signing out removes the provider's entry from auth.json in the home.
        assertFalse(Files.readString(gui.main.config.home.resolve("auth.json")).contains("openai-api"));
        click("Search key");
        // The search key is stored and removed like a provider sign-in, under brave-search.
        type(StandIn.KEY);
        idle();
        ends("Signed in to brave-search");
        click("Remove search key");
        idle();
        ends("Signed out of brave-search");
    }

    @Test
    void toolsAndGoalsMenus() throws Exception {
        open();
        // The skill file's front matter gives the name and description that the Skills item lists.
        var skill = Files.createDirectories(folder.resolve(".agents/skills/greet")).resolve("SKILL.md");
        Files.writeString(skill, "---\nname: greet\ndescription: Greets warmly\n---\nSay hello.\n");
        say("hello");
        // Each item's output must contain the text paired with it; Compact works on the "hello"
        // turn above.
        for (var item : Map.of("Status", "Provider: openrouter", "Usage", "Session tokens: input", "Skills", "greet — Greets warmly",
                "Compact", "Conversation compacted; original transcript retained.").entrySet()) {
            click(item.getKey());
            idle();
            assertTrue(shown().contains(item.getValue()), item.getKey() + ": " + shown());
        }
        click("Shell");
        // The shell prompt runs the line, and exit 3 shows the status is reported as the command
        // returned it.
        type("echo from-the-shell; exit 3");
        idle();
        ends("from-the-shell\n\n[exit status: 3]");
        // A goal with its budget; its status and a pause are taken while it runs, then it resumes to completion.
        var objective = "call bash {\"command\":\"sleep 3\"} then write \"done\" to goal.txt";
        click("Start goal");
        // The text area takes the objective and the text field takes the token budget.
        answer("OK", dialog -> { first(dialog, JTextArea.class).setText(objective); first(dialog, JTextField.class).setText("90000"); });
        // Waiting for the bash card puts the status request and the pause inside the three-second
        // sleep.
        await(() -> cards().getLast().equals("Tool · bash"));
        click("Goal status");
        await(() -> shown().contains("Goal: active (executing)\nObjective: " + objective + "\nTokens: "));
        click("Pause goal");
        idle();
        // The budget shows as " / 90000;" in the goal's token report.
        assertTrue(shown().contains("Goal started: " + objective) && shown().contains(" / 90000;"), shown());
        assertTrue(shown().contains("Pause requested.") && shown().contains("Paused by user. Use /goal resume to continue."), shown());
        // goal.txt is still missing, so the pause stopped the goal before its write step.
        assertFalse(Files.exists(folder.resolve("goal.txt")));
        click("Resume goal");
        idle();
        // Resume runs the goal to its end, and the write step then creates goal.txt with "done".
        assertTrue(shown().contains("Goal complete: independent verification passed."), shown());
        assertEquals("done", Files.readString(folder.resolve("goal.txt")));
        click("Clear goal");
        // Clearing a goal asks for confirmation first.
        answer("OK", dialog -> {});
        idle();
        ends("Goal cleared. Saved evidence is retained.");
    }

    /** Opens the settings, selects the tab named, lets change edit it and presses the button. */
    void settings(String tab, Consumer<Component> change, String button) throws Exception {
        openSettings();
        answer(button, dialog -> {
            var tabs = first(dialog, JTabbedPane.class);
            tabs.setSelectedIndex(tabs.indexOfTab(tab));
            change.accept(tabs.getSelectedComponent());
        });
    }

    @Test
    void settingsSaveRestoreCustomProviderMcpAndStorage() throws Exception {
        var env = StandIn.shared().env("OPENROUTER_API_KEY", StandIn.KEY, "TIRAMISU_CUSTOM_LAN_API_KEY", StandIn.KEY);
        open(env);
        // Each of these tabs is opened and must be showing, then the dialog is cancelled.
        for (var tab : List.of("AI & accounts", "Tools & actions", "Preferences", "Custom providers", "MCP servers", "Storage"))
            settings(tab, page -> assertTrue(page.isShowing()), "Cancel");
        // The Advanced tab's timeout field is found by its component name, not by position.
        settings("Advanced", tab -> all(tab, JTextField.class).stream().filter(f -> "tool_timeout".equals(f.getName())).findFirst().orElseThrow().setText("77"), "Save");
        idle();
        // The terminal program reads the same settings.
        assertTrue(StandIn.run(env, folder, "", "-p", "/config").out().contains("\ntool_timeout=77\n"));
        // Restore defaults sits in the dialog outside the tab, so it is searched from the tab's
        // window.
        settings("Advanced", tab -> all(SwingUtilities.getWindowAncestor(tab), JButton.class).stream()
                .filter(b -> b.getText().equals("Restore defaults")).findFirst().orElseThrow().doClick(), "Save");
        idle();
        // After the restore and Save, tool_timeout reads back as 120.
        assertEquals("120", gui.main.config.get("tool_timeout"));
        var url = StandIn.shared().base + "/custom/v1/chat/completions";
        settings("Custom providers", tab -> {
            var fields = all(tab, JTextField.class);
            // The first four text fields receive, in order, the id, the URL, a label and a model;
            // the id "custom-lan" becomes the custom.lan.* keys checked below.
            for (int index = 0; index < 4; index++) fields.get(index).setText(List.of("custom-lan", url, "LAN", "custom-model").get(index));
        }, "Save");
        idle();
        assertEquals(url, gui.main.config.get("custom.lan.url"));
        edt(() -> gui.providers.setSelectedItem("custom-lan"));
        assertTrue(say("hello lan").endsWith("You said: hello lan"));
        // Record 1, the reply after the user message, carries the provider that answered.
        assertEquals("custom-lan", gui.main.session.records().get(1).get("provider"));
        // MCP servers: refused until valid, then saved and offered to the model on the next turn.
        settings("MCP servers", tab -> first(tab, JTextArea.class).setText("[{\"name\":\"files\"}]"), "Save");
        // An entry without a command is refused with an error dialog; OK closes it and leaves the
        // settings dialog open for a second Save.
        assertTrue(answer("OK", dialog -> {}).contains("MCP server files: command must be an absolute path"));
        // The filesystem server script under node_modules is run with node and given this test's
        // folder as its directory.
        var servers = Json.write(List.of(Json.obj("name", "files", "command", "/usr/bin/node", "args",
                List.of(Path.of("node_modules/@modelcontextprotocol/server-filesystem/dist/index.js").toAbsolutePath().toString(), folder.toString()), "env", List.of())));
        // Only the editable text area is filled; the dialog's other text areas are left alone.
        answer("Save", dialog -> all(dialog, JTextArea.class).stream().filter(JTextComponent::isEditable).findFirst().orElseThrow().setText(servers));
        idle();
        // The server list is saved verbatim to gui-mcp.json in the home.
        assertEquals(servers, Files.readString(gui.main.config.home.resolve("gui-mcp.json")));
        // The folder is compared in its toRealPath form, and the listing must contain it.
        assertTrue(say("call list_allowed_directories {}").contains(folder.toRealPath().toString()));
        assertTrue(cards().contains("Tool · list_allowed_directories"));
        // Storage: a one-run key, then a new home, folder and temporary storage, each start a new conversation.
        var before = gui.main.session.file;
        // The key applies to this run only; a new conversation starts and the next request fails
        // with 401.
        settings("Storage", tab -> first(tab, JTextField.class).setText("wrong-key"), "Save");
        idle();
        assertNotEquals(before, gui.main.session.file);
        assertTrue(say("hi").endsWith("HTTP 401"), shown());
        var home = folder.resolve("home2");
        var other = Files.createDirectory(folder.resolve("other"));
        settings("Storage", tab -> {
            var fields = all(tab, JTextField.class);
            // Field 1 takes the new home and field 2 the working folder, and toggling every
            // checkbox turns temporary storage on.
            fields.get(1).setText(home.toString());
            fields.get(2).setText(other.toString());
            all(tab, JCheckBox.class).forEach(AbstractButton::doClick);
        }, "Save");
        idle();
        assertEquals(List.of(home, other, true), List.of(gui.main.config.home, gui.cwd, gui.main.temporary()));
        assertTrue(say("hello again").endsWith("You said: hello again"));
    }

    @Test
    void appMenuUpdatesHelpsAndAsksBeforeClosing() throws Exception {
        var jar = folder.resolve("tiramisu.jar").toString();
        // The JDK's jar tool runs in this JVM and packs target/classes into a jar whose entry
        // point is tiramisu.Main.
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "--create", "--file", jar, "--main-class", "tiramisu.Main", "-C", "target/classes", "."));
        var releases = folder.resolve("releases");
        // stubs/release.py turns the jar into the releases directory that the release server
        // started next serves.
        assertEquals(0, new ProcessBuilder("python3", "stubs/release.py", jar, releases.toString()).inheritIO().start().waitFor());
        // try-with-resources stops the release server when the test ends.
        try (var releaseServer = StandIn.start("--releases", releases.toString())) {
            open(releaseServer.env("OPENROUTER_API_KEY", StandIn.KEY));
            var prefix = folder.resolve("prefix");
            click("Update / rollback");
            answer("OK", dialog -> {
                first(dialog, JTextField.class).setText(prefix.toString());
                // The first text field takes the install prefix, and the second combo box is set
                // to "dev".
                all(dialog, JComboBox.class).get(1).setSelectedItem("dev");
            });
            idle();
            ends("Installation updated. Restart Tiramisu to use the active release.");
            // The launcher installed under the prefix must start and print the dev release's
            // version.
            var launched = new ProcessBuilder(prefix.resolve("bin/tiramisu").toString(), "--version").start();
            assertEquals("0.2.0-dev", new String(launched.getInputStream().readAllBytes()).strip());
            click("Help");
            idle();
            assertTrue(shown().contains("/goal OBJECTIVE"));
            // A slow turn keeps an operation running, so closing the window asks first.
            edt(() -> gui.submit("call bash {\"command\":\"sleep 8\"}"));
            // The first close attempt is cancelled and the window stays open; the second is
            // confirmed, which stops the turn and closes the window.
            for (var choice : List.of("Cancel", "OK")) {
                SwingUtilities.invokeLater(() -> gui.frame.dispatchEvent(new WindowEvent(gui.frame, WindowEvent.WINDOW_CLOSING)));
                assertTrue(answer(choice, dialog -> {}).contains("Stop the current operation and close Tiramisu?"));
            }
            await(() -> !gui.frame.isDisplayable());
        }
    }
}
