/*
 * Builds and runs the Swing desktop front end over a Main backend: a sidebar of saved
 * conversations, a chat pane, a composer and a settings dialog. User input goes through submit,
 * which either adds to a running turn through the shared Control or hands a Work to run. run
 * executes that Work on a single virtual-thread worker while busy(true) locks the idle controls.
 * The worker's finally block clears control on the event thread, then restores the controls and
 * calls refresh. History scans run on a second worker, and a generation counter makes sure only
 * the newest scan is shown. Replacing the backend (folder, session, settings) always disconnects
 * MCP and closes the old Main before the new one is adopted.
 */
package tiramisu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

final class Gui {
	final JFrame frame = new JFrame("Tiramisu " + Main.VERSION);
	final JTextArea draft = area(true);
	final JLabel status = new JLabel("Ready");
	final JComboBox<String> providers = new JComboBox<>();
	final JTextField model = new JTextField(24);
	final JButton send = new JButton("Send");
	final JButton stop = new JButton("Stop");
	/**
	 * A single thread means at most one Work executes at a time; run also rejects new work while
	 * control is set, so nothing queues behind a turn except the shutdown task from close.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
	/**
	 * Buttons and menu items that busy disables during a Work; filled by popup, item, button and
	 * menus, and also read by refresh to resync the auto-approve menu checkbox.
	 */
	final List<AbstractButton> idleButtons = new ArrayList<>();
	Main main;
	/**
	 * Non-null exactly while a Work is in flight: run sets it on the event thread before
	 * submitting, and the worker clears it through invokeLater. Handlers test it to choose between
	 * steering and starting work; volatile because the worker thread reads it too.
	 */
	volatile Control control;
	/**
	 * The worker thread running the current Work, kept so cancel can interrupt blocking I/O;
	 * cleared in run's finally block.
	 */
	volatile Thread task;
	/**
	 * Last appended line that starts with "Open ", recorded so a later sign-in prompt from input
	 * can show it and offer a browser button for its URL.
	 */
	volatile String authorization = "";
	/**
	 * Set once by close; afterwards submit and run do nothing, and pending history results are
	 * dropped.
	 */
	boolean closing;
	/**
	 * True while code itself changes the history selection or the provider combo box, so their
	 * listeners do not react as if the user had acted.
	 */
	boolean refreshing;
	Path cwd;
	Mcp mcp;
	/**
	 * Parsed MCP server configuration; starts as an empty list and is replaced from gui-mcp.json
	 * by the constructor and by settings.
	 */
	Object servers = List.of();
	/**
	 * MCP is started lazily by ensureMcp on the first model turn and reset by disconnectMcp
	 * whenever the backend or server list changes.
	 */
	boolean mcpStarted;
	final JCheckBox approve = new JCheckBox("Run tools without asking", true);
	final ChatView chat = new ChatView();
	final JLabel heading = new JLabel("New conversation");
	final JLabel folderLabel = new JLabel();
	JMenuBar actionMenus;
	final JButton connection = new JButton("Set up AI");
	final JLabel composerHint = new JLabel("Enter to send · Shift+Enter for a new line");
	final JPanel sidebar = new JPanel(new BorderLayout(0, 16));
	final DefaultListModel<Conversation> conversations = new DefaultListModel<>();
	final JList<Conversation> history = new JList<>(conversations);
	final JTextField search = new HintField("Search chats…");
	final List<Conversation> catalog = new ArrayList<>();
	/**
	 * Unsent composer text keyed by session file, saved when switching away and restored by
	 * loadSession.
	 */
	final Map<Path, String> drafts = new HashMap<>();
	final ExecutorService historyWorker = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
	/**
	 * Incremented by each refreshHistory; a scan whose captured number no longer matches is
	 * discarded, so an older, slower scan cannot overwrite a newer one.
	 */
	int historyGeneration;
	int activityFrame;
	/**
	 * Ticks every 450 ms while busy; activityFrame % 4 gives 0 to 3 dots, so frames 0, 1, 2, 3, 4
	 * show "", ".", "..", "...", "" again.
	 */
	final Timer activity = new Timer(450, event -> {
		if (control != null) status.setText("Thinking" + ".".repeat(activityFrame++ % 4) + " · You can add another message");
	});

	/**
	 * Sidebar entry; file identifies the session and is compared with main.session.file to keep
	 * the open conversation selected, and toString gives the title to default list rendering.
	 */
	record Conversation(Path file, String title, String preview) {
		@Override public String toString() { return title; }
	}

	/**
	 * Refuses to start without a display. Resuming loads the latest session unless ephemeral, and
	 * that session's saved folder replaces the current directory. Main is built on the calling
	 * thread and the window on the event thread; if window setup throws, the message is shown and
	 * the backend is closed.
	 */
	static void launch(Config config, boolean resume, String provider, String model, boolean ephemeral) throws Exception {
		if (GraphicsEnvironment.isHeadless()) throw new IOException("GUI requires a graphical desktop; CLI remains available without gui");
		lookAndFeel();
		Path directory = Path.of("").toAbsolutePath();
		Session session = resume && !ephemeral ? Session.latest(config) : null;
		if (session != null) directory = sessionDirectory(session, directory);
		Main main = new Main(config, directory, false, provider, model, ephemeral, session);
		Path startup = directory;
		SwingUtilities.invokeLater(() -> {
			try {
				new Gui(main, startup).show();
			} catch (Exception failure) {
				JOptionPane.showMessageDialog(null, failure.getMessage(), "Tiramisu", JOptionPane.ERROR_MESSAGE);
				try { main.closeGui(); } catch (IOException ignored) {}
			}
		});
	}

	/**
	 * Must run before any component exists, because UIManager defaults are read when components
	 * are created. Every key ending in ".font" is pointed at one 13-point font, so all component
	 * types share the same face.
	 */
	static void lookAndFeel() throws Exception {
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		Font font = ChatView.font(Font.PLAIN, 13);
		for (Object key : Collections.list(UIManager.getDefaults().keys()))
			if (key.toString().endsWith(".font")) UIManager.put(key, font);
		UIManager.put("Panel.background", ChatView.BACKGROUND);
		UIManager.put("TextArea.background", Color.WHITE);
		UIManager.put("ButtonUI", "javax.swing.plaf.basic.BasicButtonUI");
		UIManager.put("Button.border", new CompoundBorder(new LineBorder(new Color(0xDDE0E9), 1, true),
				new EmptyBorder(7, 12, 7, 12)));
		UIManager.put("Button.background", Color.WHITE);
		UIManager.put("Button.foreground", ChatView.INK);
		UIManager.put("TextField.background", Color.WHITE);
		UIManager.put("ComboBox.background", Color.WHITE);
		UIManager.put("ScrollBar.width", 10);
	}

	/**
	 * Registers itself on main before discoverGui so the backend can call back into this window. A
	 * present gui-mcp.json is parsed and validated here; invalid content throws, which launch
	 * turns into an error dialog.
	 */
	Gui(Main main, Path cwd) throws IOException {
		this.main = main;
		this.cwd = cwd;
		main.gui = this;
		main.discoverGui();
		Path path = main.config.home.resolve("gui-mcp.json");
		if (Files.exists(path)) servers = Json.parse(Files.readString(path));
		validateServers(servers);
	}

	/**
	 * Editable areas are DraftArea instances, so they paint a placeholder when empty; read-only
	 * areas are plain text areas.
	 */
	static JTextArea area(boolean editable) {
		JTextArea result = editable ? new DraftArea() : new JTextArea();
		result.setEditable(editable);
		result.setLineWrap(true);
		result.setWrapStyleWord(true);
		result.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		result.setMargin(new Insets(12, 12, 12, 12));
		return result;
	}

	/**
	 * Builds the whole window once on the event thread. refresh and replay run only after every
	 * component exists, because they fill the combo box, labels, history and transcript.
	 */
	void show() {
		approve.setSelected(main.config.integer("gui_always_approve") == 1);
		// Persists the checkbox as "1" or "0" on every click; a failed save is reported in the
		// chat instead of being thrown.
		approve.addActionListener(event -> { try { main.config.set("gui_always_approve", approve.isSelected() ? "1" : "0"); } catch (IOException saveFailure) { error(saveFailure); } });
		// The default close is disabled so close() can ask for confirmation while a turn runs and
		// shut the backend down on the worker.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent event) { close(); }
		});
		// Kept rather than installed on the frame; settings rebuilds these menus as buttons on its
		// Tools & actions tab.
		actionMenus = menus();
		JPanel layout = new JPanel(new BorderLayout());
		frame.setContentPane(layout);
		sidebar.setBackground(new Color(0xF0EFED));
		sidebar.setBorder(new EmptyBorder(24, 16, 20, 16));
		sidebar.setPreferredSize(new Dimension(250, 0));
		JPanel header = new JPanel();
		header.setOpaque(false);
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		JLabel title = new JLabel("Tiramisu");
		title.setFont(ChatView.font(Font.BOLD, 24));
		title.setForeground(ChatView.INK);
		title.setBorder(new EmptyBorder(0, 4, 20, 0));
		header.add(title);
		// Built through button() so it joins idleButtons and is disabled during a turn; the name
		// stays "New" while the visible text changes.
		JButton create = button("New", () -> submit("/new"));
		create.setText("New chat");
		create.setName("New");
		create.setAlignmentX(Component.LEFT_ALIGNMENT);
		create.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
		create.setBackground(ChatView.ACCENT);
		create.setForeground(Color.WHITE);
		header.add(create);
		header.add(Box.createVerticalStrut(18));
		search.setToolTipText("Search conversation titles and previews");
		search.getAccessibleContext().setAccessibleName("Search conversations");
		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
		header.add(search);
		header.add(Box.createVerticalStrut(16));
		JLabel sectionTitle = new JLabel("CONVERSATIONS");
		sectionTitle.setForeground(ChatView.MUTED);
		sectionTitle.setFont(ChatView.font(Font.BOLD, 10));
		header.add(sectionTitle);
		sidebar.add(header, BorderLayout.NORTH);
		history.setBackground(sidebar.getBackground());
		history.setForeground(ChatView.INK);
		history.setSelectionBackground(new Color(0xE2DFEB));
		history.setSelectionForeground(ChatView.INK);
		history.setFixedCellHeight(66);
		history.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		history.setCellRenderer((list, value, row, selected, ignored) -> {
			JPanel item = new JPanel(new BorderLayout(0, 6));
			item.setBorder(new EmptyBorder(10, 10, 10, 10));
			item.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
			JLabel name = new JLabel(value.title());
			// HTML rendering is disabled so a title that begins with an HTML tag is shown
			// literally.
			name.putClientProperty("html.disable", true);
			name.setForeground(list.getForeground());
			name.setFont(ChatView.font(Font.BOLD, 12));
			JLabel meta = new JLabel(value.preview());
			meta.putClientProperty("html.disable", true);
			meta.setForeground(ChatView.MUTED);
			meta.setFont(ChatView.font(Font.PLAIN, 11));
			item.add(name, BorderLayout.NORTH);
			item.add(meta, BorderLayout.CENTER);
			item.setToolTipText(value.title());
			return item;
		});
		// Loads a session only for a settled user selection, outside programmatic refreshes, while
		// idle, and when the pick differs from the open session; reselecting the current row does
		// nothing.
		history.addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting() && !refreshing && control == null && history.getSelectedValue() != null
					&& !history.getSelectedValue().file().equals(main.session.file))
				loadSession(history.getSelectedValue().file());
		});
		JScrollPane historyScroll = new JScrollPane(history);
		historyScroll.setBorder(null);
		sidebar.add(historyScroll);
		JPanel footer = new JPanel(new GridLayout(0, 1, 0, 6));
		footer.setOpaque(false);
		JButton footerSettings = new JButton("Settings");
		footerSettings.addActionListener(event -> settings());
		footer.add(footerSettings);
		sidebar.add(footer, BorderLayout.SOUTH);
		layout.add(sidebar, BorderLayout.WEST);
		// Every edit to the search text rebuilds the visible list from catalog.
		DocumentListener refilter = new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent event) { filterHistory(); }
			@Override public void removeUpdate(DocumentEvent event) { filterHistory(); }
			@Override public void changedUpdate(DocumentEvent event) { filterHistory(); }
		};
		search.getDocument().addDocumentListener(refilter);
		JPanel chatPanel = new JPanel(new BorderLayout());
		layout.add(chatPanel);
		JPanel topBar = new JPanel(new BorderLayout(18, 0));
		topBar.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(0xE3E5EC)),
				new EmptyBorder(17, 24, 17, 24)));
		JPanel topText = new JPanel(new BorderLayout(0, 4));
		heading.setFont(ChatView.font(Font.BOLD, 16));
		heading.setForeground(ChatView.INK);
		heading.putClientProperty("html.disable", true);
		topText.add(heading, BorderLayout.NORTH);
		folderLabel.putClientProperty("html.disable", true);
		folderLabel.setForeground(ChatView.MUTED);
		folderLabel.setFont(ChatView.font(Font.PLAIN, 11));
		topText.add(folderLabel);
		topBar.add(topText);
		JButton options = new JButton("Chat options");
		JPopupMenu optionsMenu = new JPopupMenu();
		popup(optionsMenu, "Export chat", this::export);
		popup(optionsMenu, "Choose project folder", this::folder);
		popup(optionsMenu, "Clear chat", () -> { if (confirm("Clear this conversation and archive its goal?")) submit("/clear"); });
		options.addActionListener(event -> optionsMenu.show(options, 0, options.getHeight()));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		connection.addActionListener(event -> settings());
		connection.setToolTipText("Change AI service, model, or sign-in in Settings");
		buttons.add(connection);
		buttons.add(options);
		topBar.add(buttons, BorderLayout.EAST);
		chatPanel.add(topBar, BorderLayout.NORTH);
		JPanel conversationPane = new JPanel(new BorderLayout());
		conversationPane.add(chat.scroll);
		JPanel jumpRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		jumpRow.add(chat.latest);
		conversationPane.add(jumpRow, BorderLayout.SOUTH);
		chatPanel.add(conversationPane);
		JPanel composerPanel = new JPanel(new BorderLayout(0, 10));
		composerPanel.setBorder(new EmptyBorder(12, 28, 16, 28));
		model.setColumns(15);
		providers.getAccessibleContext().setAccessibleName("AI service");
		model.getAccessibleContext().setAccessibleName("Model");
		model.setToolTipText("Choose a model from the catalog or enter its ID");
		composerHint.setFont(ChatView.font(Font.PLAIN, 11));
		composerHint.setForeground(ChatView.MUTED);
		composerPanel.add(composerHint, BorderLayout.NORTH);
		draft.setRows(3);
		draft.setFont(ChatView.font(Font.PLAIN, 15));
		draft.setToolTipText("Message Tiramisu · Enter to send · Shift+Enter for a new line");
		draft.getAccessibleContext().setAccessibleName("Message Tiramisu");
		JScrollPane composerScroll = new JScrollPane(draft);
		composerScroll.setBorder(new LineBorder(new Color(0xD4D6E1), 1, true));
		composerPanel.add(composerScroll);
		JPanel sendRow = new JPanel(new BorderLayout(8, 0));
		status.setForeground(ChatView.MUTED);
		status.setFont(ChatView.font(Font.PLAIN, 11));
		sendRow.add(status);
		JPanel sendButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		stop.setText("Stop");
		sendButtons.add(stop);
		send.setBackground(ChatView.ACCENT);
		send.setForeground(Color.WHITE);
		sendButtons.add(send);
		sendRow.add(sendButtons, BorderLayout.EAST);
		composerPanel.add(sendRow, BorderLayout.SOUTH);
		chatPanel.add(composerPanel, BorderLayout.SOUTH);
		send.setToolTipText("Send message (Enter)");
		stop.setToolTipText("Stop the current response (Escape)");
		send.addActionListener(event -> sendDraft());
		stop.addActionListener(event -> cancel());
		stop.setEnabled(false);
		stop.setVisible(false);
		// Plain, Ctrl and Meta Enter send the draft, while Shift+Enter is routed to the standard
		// insert-break action so it inserts a newline.
		draft.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "send");
		draft.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "send");
		draft.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK), "send");
		draft.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
		draft.getActionMap().put("send", new AbstractAction() { private static final long serialVersionUID = 1L; @Override public void actionPerformed(ActionEvent event) { sendDraft(); } });
		// Registered on the root pane for the focused window, so Escape cancels no matter which
		// component has focus.
		shortcut(KeyEvent.VK_ESCAPE, 0, this::cancel);
		// The platform menu modifier, so the shortcuts use Ctrl or Command as the desktop expects.
		int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		// New chat through the shortcut is ignored while busy; submit would otherwise reject it
		// with a wait notice.
		shortcut(KeyEvent.VK_N, modifier, () -> { if (control == null) submit("/new"); });
		shortcut(KeyEvent.VK_K, modifier, () -> search.requestFocusInWindow());
		shortcut(KeyEvent.VK_B, modifier, () -> { sidebar.setVisible(!sidebar.isVisible()); frame.validate(); });
		// Picking a provider fills the model field with that provider's saved model; skipped
		// during refresh and during a turn so programmatic changes and in-flight work keep the
		// typed model.
		providers.addActionListener(event -> { if (!refreshing && control == null) model.setText(main.config.get("model." + providers.getSelectedItem())); });
		refresh();
		replay();
		frame.setMinimumSize(new Dimension(780, 600));
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The window is clamped between the minimum and 1200 by 850; for example, a 1366 by 768
		// work area gives width min(1200, max(780, 1306)) = 1200 and height min(850, max(600,
		// 708)) = 708.
		frame.setSize(Math.min(1200, Math.max(780, screen.width - 60)), Math.min(850, Math.max(600, screen.height - 60)));
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
		draft.requestFocusInWindow();
	}

	/**
	 * Text field that paints a grey hint while empty and unfocused; the baseline (height + ascent
	 * − descent) / 2 centres the hint text vertically.
	 */
	static final class HintField extends JTextField {
		private static final long serialVersionUID = 1L;
		final String hint;

		HintField(String hint) {
			this.hint = hint;
			setMargin(new Insets(7, 8, 7, 8));
		}

		@Override protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			if (getText().isEmpty() && !hasFocus()) {
				graphics.setColor(ChatView.MUTED);
				graphics.setFont(getFont());
				graphics.drawString(hint, 8, (getHeight() + graphics.getFontMetrics().getAscent()
						- graphics.getFontMetrics().getDescent()) / 2);
			}
		}
	}

	/**
	 * Composer area that paints its placeholder whenever the text is empty, even with focus, at
	 * the top-left inset where typed text would start.
	 */
	static final class DraftArea extends JTextArea {
		private static final long serialVersionUID = 1L;

		@Override protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			if (getText().isEmpty()) {
				graphics.setColor(ChatView.MUTED);
				graphics.setFont(getFont());
				graphics.drawString("Message Tiramisu…", getInsets().left,
						getInsets().top + graphics.getFontMetrics().getAscent());
			}
		}
	}

	/**
	 * Lets run accept actions that throw checked exceptions; run catches and reports them.
	 */
	@FunctionalInterface interface Work { void run() throws Exception; }

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the binding fire regardless of which child component holds
	 * focus.
	 */
	void shortcut(int key, int modifiers, Runnable action) {
		frame.getRootPane().registerKeyboardAction(event -> action.run(),
				KeyStroke.getKeyStroke(key, modifiers), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Popup items run their action directly; unlike item, an exception is not caught here.
	 */
	void popup(JPopupMenu menu, String name, Runnable run) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(event -> run.run());
		menu.add(item);
		idleButtons.add(item);
	}

	/**
	 * Menu items catch any exception from their action and show it as a chat message; both kinds
	 * are added to idleButtons so they are disabled during a turn.
	 */
	void item(JMenu menu, String name, Runnable run) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(event -> { try { run.run(); } catch (Exception actionFailure) { error(actionFailure); } });
		menu.add(item);
		idleButtons.add(item);
	}

	/**
	 * Entries created through item are disabled while busy. Goal status and Pause goal are added
	 * directly and stay enabled, because goalControl can run them alongside an active turn.
	 */
	JMenuBar menus() {
		JMenuBar result = new JMenuBar();
		JMenu conversation = new JMenu("Conversation");
		JMenu provider = new JMenu("Provider");
		JMenu tools = new JMenu("Tools");
		JMenu goals = new JMenu("Goals");
		JMenu application = new JMenu("App");
		item(conversation, "New", () -> submit("/new"));
		item(conversation, "Open session", this::openSession);
		item(conversation, "Export transcript", this::export);
		conversation.addSeparator();
		item(conversation, "Clear", () -> { if (confirm("Clear this conversation and archive its goal?")) submit("/clear"); });
		item(conversation, "Working folder", this::folder);
		item(provider, "Apply", this::selectModel);
		item(provider, "Browse models", this::browseModels);
		provider.addSeparator();
		item(provider, "Sign in", () -> submit("/login " + providers.getSelectedItem()));
		item(provider, "Sign out", () -> submit("/logout " + providers.getSelectedItem()));
		item(provider, "Search key", () -> submit("/login brave"));
		item(provider, "Remove search key", () -> submit("/logout brave-search"));
		item(tools, "Status", () -> submit("/status"));
		item(tools, "Usage", () -> submit("/usage"));
		item(tools, "Skills", () -> submit("/skills"));
		item(tools, "Compact", () -> submit("/compact"));
		item(tools, "Shell", this::shellDialog);
		tools.addSeparator();
		// Mirrors the approve checkbox and forwards the event to approve's listeners so the choice
		// is persisted the same way; placing it in idleButtons lets refresh resync its checked
		// state.
		JCheckBoxMenuItem autoApprove = new JCheckBoxMenuItem("Run tools without asking", approve.isSelected());
		autoApprove.addActionListener(event -> { approve.setSelected(autoApprove.isSelected());
			for (ActionListener listener : approve.getActionListeners()) listener.actionPerformed(event); });
		tools.add(autoApprove);
		idleButtons.add(autoApprove);
		item(goals, "Start goal", this::startGoal);
		JMenuItem status = new JMenuItem("Goal status");
		JMenuItem pause = new JMenuItem("Pause goal");
		status.addActionListener(event -> goalControl("status"));
		pause.addActionListener(event -> goalControl("pause"));
		goals.add(status); goals.add(pause);
		item(goals, "Resume goal", () -> submit("/goal resume"));
		item(goals, "Clear goal", () -> { if (confirm("Archive this goal and clear its state?")) submit("/goal clear"); });
		item(application, "Settings", this::settings);
		item(application, "Update / rollback", this::update);
		item(application, "Help", () -> append(Main.helpText()));
		result.add(conversation); result.add(provider); result.add(tools); result.add(goals); result.add(application);
		return result;
	}

	/**
	 * Titles a conversation by the first non-synthetic user record whose shortened text is not
	 * blank, for example "Fix the build" in a log whose first user record is synthetic; with no
	 * such record it uses "New conversation".
	 */
	static String conversationTitle(List<Map<String, Object>> records) {
		return records.stream().filter(record -> "user".equals(record.get("type"))
				&& !Boolean.TRUE.equals(record.get("synthetic")))
				.map(record -> shortText(Json.atString(record, "text"), 48)).filter(text -> !text.isBlank())
				.findFirst().orElse("New conversation");
	}

	/**
	 * Collapses each run of control or whitespace characters into one space, then truncates to max
	 * − 1 characters plus an ellipsis, so the result never exceeds max; a 60-character message
	 * with max 48 becomes 47 characters and "…".
	 */
	static String shortText(String value, int max) {
		String normal = value.replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
		return normal.length() > max ? normal.substring(0, max - 1) + "…" : normal;
	}

	/**
	 * Captures home, the current file and the ephemeral flag on the event thread, because main can
	 * be replaced while the scan runs. It lists .jsonl files in reverse path order, keeps 200, and
	 * reads at most 100 lines of each looking for the first non-synthetic user record.
	 */
	void refreshHistory() {
		int generation = ++historyGeneration;
		Path home = main.config.home;
		Path current = main.session.file;
		boolean ephemeral = main.temporary();
		historyWorker.submit(() -> {
			List<Conversation> items = new ArrayList<>();
			Path directory = home.resolve("sessions");
			if (!ephemeral && Files.isDirectory(directory)) {
				try (var paths = Files.list(directory)) {
					for (Path path : paths.filter(file -> file.getFileName().toString().endsWith(".jsonl"))
							.sorted(Comparator.reverseOrder()).limit(200).toList()) {
						try (BufferedReader reader = Files.newBufferedReader(path)) {
							String title = "New conversation";
							String preview = "No messages yet";
							String line;
							int count = 0;
							// count++ < 100 stops after the hundredth line even when no user
							// record was found, leaving the defaults as title and preview.
							while ((line = reader.readLine()) != null && count++ < 100)
								if (line.length() <= 1_000_000) {
									Map<String, Object> record = Json.object(Json.parse(line));
									if ("user".equals(record.get("type")) && !Boolean.TRUE.equals(record.get("synthetic"))) {
										title = shortText(Json.atString(record, "text"), 48);
										preview = shortText(Json.atString(record, "text"), 70);
										break;
									}
								}
							items.add(new Conversation(path, title, preview));
						} catch (Exception unreadable) {
							items.add(new Conversation(path, "Unreadable conversation", path.getFileName().toString()));
						}
					}
				} catch (IOException ignored) {}
			}
			// Applied on the event thread; dropped when closing or when a newer scan has started
			// since this one was submitted.
			SwingUtilities.invokeLater(() -> {
				if (closing || generation != historyGeneration) return;
				catalog.clear();
				catalog.addAll(items);
				filterHistory();
				// Reselecting the open conversation is wrapped in refreshing so the selection
				// listener does not reload it.
				refreshing = true;
				for (int row = 0; row < conversations.size(); row++)
					if (conversations.get(row).file().equals(current)) history.setSelectedIndex(row);
				refreshing = false;
			});
		});
	}

	/**
	 * Rebuilds the visible list from catalog with a case-insensitive substring match on title plus
	 * preview; an empty term matches every item. The previous refreshing value is restored rather
	 * than cleared, so a caller's suppression stays in force.
	 */
	void filterHistory() {
		boolean previous = refreshing;
		refreshing = true;
		Path current = main.session.file;
		String term = search.getText().strip().toLowerCase(Locale.ROOT);
		conversations.clear();
		for (Conversation item : catalog)
			if ((item.title() + " " + item.preview()).toLowerCase(Locale.ROOT).contains(term)) {
				conversations.addElement(item);
				if (item.file().equals(current)) history.setSelectedIndex(conversations.size() - 1);
			}
		refreshing = previous;
	}

	/**
	 * Ignored while busy or in temporary mode. The current draft is saved first, then on the
	 * worker a new Main opens the session with the same config and provider, no model override,
	 * and the session's saved folder or the current one. The old MCP and backend are closed before
	 * the swap, and the transcript and saved draft are restored on the event thread.
	 */
	void loadSession(Path file) {
		if (control != null || main.temporary()) return;
		drafts.put(main.session.file, draft.getText());
		run(() -> {
			Session opened = new Session(file);
			Path directory = sessionDirectory(opened, cwd);
			Main next = new Main(main.config, directory, false, main.providerId, null, false, opened);
			next.gui = this;
			disconnectMcp();
			main.closeGui();
			main = next;
			cwd = directory;
			main.discoverGui();
			SwingUtilities.invokeLater(() -> {
				replay();
				draft.setText(drafts.getOrDefault(file, ""));
				draft.requestFocusInWindow();
			});
		});
	}

	/**
	 * Creates a button that reports action failures in the chat and is disabled during a turn.
	 */
	JButton button(String label, Runnable run) {
		JButton result = new JButton(label);
		result.addActionListener(event -> { try { run.run(); } catch (Exception actionFailure) { error(actionFailure); } });
		idleButtons.add(result);
		return result;
	}

	/** Returns the current rendered log. */
	String shown() { return chat.shown(); }

	/**
	 * May be called from any thread; the prefix decides the role on the event thread. For example,
	 * "Tool result: ok" becomes role Tool result, body "ok", muted, while "→ read" plus arguments
	 * becomes role "Tool · read" with the full text as body. Unmatched text is shown as Activity.
	 */
	void append(String value) {
		// Recorded before invokeLater so a sign-in prompt that follows immediately already sees
		// the instructions.
		if (value.startsWith("Open ")) authorization = value;
		SwingUtilities.invokeLater(() -> {
			String role = "Activity";
			String body = value;
			boolean muted = false;
			if (value.startsWith("You: ")) { role = "You"; body = value.substring(5); }
			else if (value.startsWith("You (steering): ")) { role = "You"; body = value.substring(16); }
			else if (value.startsWith("Tiramisu: ")) { role = "Tiramisu"; body = value.substring(10); }
			else if (value.startsWith("→ ")) {
				role = "Tool · " + value.substring(2).lines().findFirst().orElse("tool");
				muted = true;
			} else if (value.startsWith("Tool result: ")) { role = "Tool result"; body = value.substring(13); muted = true; }
			else if (value.startsWith("Multiple skills named")) { role = "Skill notice"; muted = true; }
			else if (value.startsWith("Tool error: ")) { role = "Tool error"; body = value.substring(12); }
			chat.message(role, body, muted);
		});
	}

	/**
	 * Shows the exception message, or the simple class name when the message is null, as a
	 * Tiramisu chat message.
	 */
	void error(Throwable failure) {
		append("Tiramisu: " + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
	}

	/**
	 * Resyncs every control from the current backend after each Work and after saving settings.
	 * The provider combo is repopulated under refreshing so its listener does not overwrite the
	 * model field, and a new history scan starts at the end.
	 */
	void refresh() {
		approve.setSelected(main.config.integer("gui_always_approve") == 1);
		for (AbstractButton item : idleButtons) if (item instanceof JCheckBoxMenuItem)
			item.setSelected(approve.isSelected());
		refreshing = true;
		providers.removeAllItems();
		for (String name : main.config.providers()) providers.addItem(name);
		providers.setSelectedItem(main.providerId);
		model.setText(currentModel());
		refreshing = false;
		frame.setTitle("Tiramisu — " + cwd.getFileName());
		status.setText("Ready");
		connection.setText(providerName(main.providerId));
		connection.getAccessibleContext().setAccessibleName("AI settings: " + providerName(main.providerId));
		folderLabel.setText("Project: " + (cwd.getFileName() == null ? cwd.toString() : cwd.getFileName().toString()));
		folderLabel.setToolTipText("Working folder: " + cwd);
		heading.setText(conversationTitle(main.session.records()));
		refreshHistory();
	}

	/**
	 * An explicit model override wins over the config key "model." plus provider. A custom-
	 * provider with an empty value falls back to its own key, so "custom-lan" reads
	 * "custom.lan.model".
	 */
	String currentModel() {
		String value = main.modelOverride == null ? main.config.get("model." + main.providerId) : main.modelOverride;
		if (value.isEmpty() && main.providerId.startsWith("custom-"))
			value = main.config.get("custom." + main.providerId.substring(7) + ".model");
		return value;
	}

	/**
	 * Switches the window between idle and working: locks idle controls and history, shows Stop,
	 * relabels Send as Add message, and starts or stops the animated status text.
	 */
	void busy(boolean active) {
		idleButtons.forEach(item -> item.setEnabled(!active));
		providers.setEnabled(!active);
		model.setEnabled(!active);
		approve.setEnabled(!active);
		if (active) { activityFrame = 0; activity.start(); } else activity.stop();
		history.setEnabled(!active);
		stop.setEnabled(active);
		stop.setVisible(active);
		send.setText(active ? "Add message" : "Send");
		composerHint.setText(active ? "Add a message to guide the next response · Escape to stop"
				: "Enter to send · Shift+Enter for a new line");
		status.setText(active ? "Thinking…" : "Ready");
	}

	/**
	 * Blank drafts are ignored; the text is cleared before submit, and submit may put it back when
	 * it is rejected.
	 */
	void sendDraft() {
		String value = draft.getText();
		if (value.isBlank()) return;
		draft.setText("");
		submit(value);
	}

	/**
	 * While busy, /cancel stops the turn, goal status and pause run alongside, other slash or bang
	 * commands are refused and returned to the draft, and plain text is queued on
	 * control.steering. When idle, exit closes the window, /new saves the draft, and the provider
	 * and model are read on the event thread before run.
	 */
	void submit(String value) {
		if (closing) return;
		if (control != null) {
			if (value.equals("/cancel")) { cancel(); return; }
			if (value.equals("/goal status") || value.equals("/goal pause")) { goalControl(value.substring(6)); return; }
			if (value.startsWith("/") || value.startsWith("!")) { append("Wait for the current operation before running a local command."); draft.setText(value); return; }
			control.steering.add(value);
			append("You (steering): " + value);
			return;
		}
		if (value.equals("/exit") || value.equals("/quit")) { close(); return; }
		if (value.equals("/new")) {
			drafts.put(main.session.file, draft.getText());
			draft.setText("");
		}
		String providerId = (String) providers.getSelectedItem();
		String modelId = model.getText().strip();
		run(() -> {
			// Login, provider and reload commands are not preceded by applySelection, so they act
			// only on their own arguments.
			if (!value.startsWith("/login") && !value.startsWith("/provider") && !value.startsWith("/reload"))
				applySelection(providerId, modelId);
			// When main.command does not handle the value it is treated as a prompt: MCP is
			// started if needed, the message is echoed, and a model turn runs with the shared
			// control so steering and cancel reach it.
			if (!main.command(value)) {
				ensureMcp();
				append("You: " + value);
				main.agent.turn(main.profile(), main.session, value, control, events());
			} else if (value.equals("/new") || value.equals("/clear")) SwingUtilities.invokeLater(this::replay);
		});
	}

	/**
	 * Runs one Work at a time. control is set on the event thread before submitting, so a second
	 * call is rejected at once. A failure after cancel is reported as an interruption, and any
	 * other failure as an error.
	 */
	void run(Work action) {
		if (control != null || closing) return;
		control = new Control();
		busy(true);
		worker.submit(() -> {
			task = Thread.currentThread();
			try { action.run(); }
			catch (Exception failure) {
				if (control.cancelled.get()) append("Tiramisu: Interrupted by the user");
				else error(failure);
			} finally {
				// Clears any leftover interrupt flag so it cannot affect the next task on this
				// pooled thread; control is cleared later on the event thread, and busy and
				// refresh are skipped once closing.
				Thread.interrupted();
				task = null;
				SwingUtilities.invokeLater(() -> {
					control = null;
					if (!closing) {
						busy(false);
						try { refresh(); } catch (Exception refreshFailure) { error(refreshFailure); }
					}
				});
			}
		});
	}

	/**
	 * Adapts agent callbacks into chat lines whose prefixes append recognises, and answers tool
	 * approval requests.
	 */
	Agent.Events events() {
		return new Agent.Events() {
			@Override public void text(String value) { append("Tiramisu: " + value); }
			@Override public void tool(String kind, String name, Object arguments) {
				// With verbose set to 1 the tool arguments follow on a new line as JSON.
				append("→ " + name + (main.config.integer("verbose") == 1 ? "\n" + Json.write(arguments) : ""));
			}
			@Override public void result(String kind, Tools.Result value) {
				append((value.error() ? "Tool error: " : "Tool result: ") + value.text());
			}
			@Override public void usage(Session current) {
				SwingUtilities.invokeLater(() -> status.setText("Thinking…"));
			}
			@Override public void hosted(String kind, String name, Object arguments) {
				append("→ web_search: " + name);
			}
			@Override public boolean allow(String kind, String name, Object arguments) throws Exception {
				// The read and brave_search tools, or any tool once auto-approve is on, are
				// allowed without asking; otherwise the worker blocks until the dialog on the
				// event thread is answered, and index 0 is the Yes choice.
				if (approve.isSelected() || name.equals("read") || name.equals("brave_search")) return true;
				return onEdt(() -> JOptionPane.showConfirmDialog(frame, new JScrollPane(new JTextArea(name + "\n"
						+ Json.write(arguments), 12, 60)), "Allow tool?", JOptionPane.YES_NO_OPTION) == 0);
			}
		};
	}

	/**
	 * Signals cancellation to the Control and interrupts the worker; each volatile field is read
	 * once into a local because the worker may clear it meanwhile.
	 */
	void cancel() {
		Control value = control;
		if (value != null) value.cancel();
		Thread thread = task;
		if (thread != null) thread.interrupt();
	}

	<T> T onEdt(Callable<T> action) throws IOException {
		// Runs the action directly when already on the event thread; otherwise invokeAndWait
		// blocks the caller until it finishes. Every failure comes back as an IOException, and off
		// the event thread it is labelled "Dialog cancelled" even when the action itself threw.
		if (SwingUtilities.isEventDispatchThread()) {
			try { return action.call(); } catch (Exception failure) { throw new IOException(failure); }
		}
		FutureTask<T> future = new FutureTask<>(action);
		try {
			SwingUtilities.invokeAndWait(future);
			return future.get();
		} catch (Exception failure) {
			throw new IOException("Dialog cancelled", failure);
		}
	}

	/**
	 * Sign-in prompt. Secret input uses a password field whose char array is zeroed after copying.
	 * Prompts starting with "Paste" also show the remembered authorization text and, when it
	 * contains an http or https URL, an Open browser button for the first one. Cancelling throws.
	 */
	String input(String prompt, boolean secret) throws IOException {
		return onEdt(() -> {
			JTextField field = secret ? new JPasswordField(40) : new JTextField(40);
			JPanel panel = new JPanel(new BorderLayout(0, 8));
			JTextArea message = new JTextArea((prompt.startsWith("Paste") && !authorization.isEmpty() ? authorization + "\n\n" : "") + prompt);
			message.setEditable(false);
			message.setLineWrap(true);
			message.setWrapStyleWord(true);
			message.setColumns(55);
			// Sized to its column width first, so its preferred height counts the wrapped lines of
			// a long sign-in URL and the dialog leaves room for the field below it.
			message.setSize(message.getPreferredScrollableViewportSize().width, Short.MAX_VALUE);
			panel.add(new JScrollPane(message), BorderLayout.NORTH);
			panel.add(field);
			if (prompt.startsWith("Paste") && !authorization.isEmpty()) {
				Matcher matcher = Pattern.compile("https?://[^\\s]+").matcher(authorization);
				if (matcher.find()) {
					String url = matcher.group();
					JButton open = new JButton("Open browser");
					open.addActionListener(event -> { try { Desktop.getDesktop().browse(URI.create(url)); }
							catch (Exception ignored) { JOptionPane.showMessageDialog(frame, "Copy the URL above into your browser."); } });
					panel.add(open, BorderLayout.SOUTH);
				}
			}
			if (JOptionPane.showConfirmDialog(frame, panel, "Tiramisu sign-in", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) throw new IOException("Sign-in cancelled");
			if (field instanceof JPasswordField password) {
				char[] copy = password.getPassword();
				String secretValue = new String(copy);
				Arrays.fill(copy, '\0');
				password.setText("");
				return secretValue;
			}
			return field.getText();
		});
	}

	/**
	 * True only for OK; closing the dialog counts as cancel.
	 */
	boolean confirm(String prompt) {
		return JOptionPane.showConfirmDialog(frame, prompt, "Tiramisu", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * Issues /provider only when it differs, then /model only when the field is non-empty and
	 * differs from currentModel, which is checked after the provider switch and so reads the new
	 * provider's model.
	 */
	void applySelection(String providerId, String modelId) throws Exception {
		if (!Objects.equals(providerId, main.providerId)) main.command("/provider " + providerId);
		if (!modelId.isEmpty() && !modelId.equals(currentModel())) main.command("/model " + modelId);
	}

	/**
	 * Applies the combo box and model field on the worker; the values are read on the event thread
	 * first.
	 */
	void selectModel() {
		String providerId = (String) providers.getSelectedItem();
		String modelId = model.getText().strip();
		run(() -> applySelection(providerId, modelId));
	}

	/**
	 * Applies the selection first so the catalog belongs to the chosen provider, then shows a
	 * blocking picker on the event thread with the first model preselected; a cancelled picker
	 * returns null and changes nothing.
	 */
	void browseModels() {
		String providerId = (String) providers.getSelectedItem();
		String modelId = model.getText().strip();
		run(() -> {
			applySelection(providerId, modelId);
			List<String> models = main.modelIds();
			if (models.isEmpty()) { append("No model catalog available. Enter a model ID in the Model field."); return; }
			String selected = onEdt(() -> (String) JOptionPane.showInputDialog(frame, "Choose a model", "Models",
					JOptionPane.PLAIN_MESSAGE, null, models.toArray(), models.getFirst()));
			if (selected != null) main.command("/model " + selected);
		});
	}

	/**
	 * When idle this is an ordinary submit. During a turn it runs on its own virtual thread with a
	 * fresh Control, so it is not stopped by cancelling the turn, while sharing the agent and
	 * session with it.
	 */
	void goalControl(String action) {
		if (control == null) { submit("/goal " + action); return; }
		Thread.startVirtualThread(() -> {
			try { new Goals(main.agent, main.session).command(main.profile(), action, new Control(), events()); }
			catch (Exception failure) { error(failure); }
		});
	}

	/**
	 * Cancelling or leaving the objective blank does nothing. A budget is appended only when
	 * given, so objective "fix tests" with budget 5000 submits "/goal fix tests --budget 5000".
	 */
	void startGoal() {
		JTextArea objective = area(true);
		objective.setRows(6);
		objective.setColumns(55);
		JTextField budget = new JTextField();
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JScrollPane(objective));
		JPanel budgetRow = new JPanel(new BorderLayout());
		budgetRow.add(new JLabel("Token budget (blank = unlimited)"), BorderLayout.WEST);
		budgetRow.add(budget);
		panel.add(budgetRow, BorderLayout.SOUTH);
		if (JOptionPane.showConfirmDialog(frame, panel, "Start autonomous goal", JOptionPane.OK_CANCEL_OPTION)
				!= JOptionPane.OK_OPTION || objective.getText().isBlank()) return;
		submit("/goal " + objective.getText().strip() + (budget.getText().isBlank() ? "" : " --budget " + budget.getText().strip()));
	}

	/**
	 * First records the working folder in the session's sidecar file so a later open restores it,
	 * then clears the chat and re-appends user, assistant and tool records with the prefixes
	 * append parses; other record types are skipped.
	 */
	void replay() {
		try { Storage.atomic(sessionMetadata(main.session), Json.write(Json.obj("cwd", cwd.toString()))); } catch (IOException failure) { error(failure); }
		chat.empty();
		for (Map<String, Object> record : main.session.records()) {
			String type = Json.atString(record, "type");
			if (Set.of("user", "assistant", "tool").contains(type))
				append((type.equals("user") ? "You: " : type.equals("assistant") ? "Tiramisu: " : "Tool result: ")
						+ Json.atString(record, "text"));
		}
	}

	/**
	 * The sidecar sits next to the session file and is named after the session id with a .gui.json
	 * suffix.
	 */
	static Path sessionMetadata(Session session) { return session.file.resolveSibling(session.id + ".gui.json"); }

	/**
	 * Without a sidecar the fallback is used. A saved folder that is relative or no longer exists
	 * throws instead of falling back, so the session is not opened in a different folder.
	 */
	static Path sessionDirectory(Session session, Path fallback) throws IOException {
		Path metadata = sessionMetadata(session);
		if (!Files.exists(metadata)) return fallback;
		Path directory = Path.of(Json.atString(Json.parse(Files.readString(metadata)), "cwd"));
		if (directory.isAbsolute() && Files.isDirectory(directory)) return directory;
		throw new IOException("Saved working directory is unavailable: " + directory);
	}

	/**
	 * Lists every .jsonl session in reverse path order, without the sidebar's 200 limit; the
	 * picker shows raw paths, and cancelling returns null, which fails the Path pattern and does
	 * nothing.
	 */
	void openSession() {
		if (main.temporary()) { append("Disable temporary storage in Settings before opening a persistent conversation."); return; }
		try {
			Path directory = main.config.home.resolve("sessions");
			if (!Files.isDirectory(directory)) { append("No saved sessions."); return; }
			List<Path> sessions;
			try (var paths = Files.list(directory)) {
				sessions = paths.filter(path -> path.getFileName().toString().endsWith(".jsonl"))
						.sorted(Comparator.reverseOrder()).toList();
			}
			if (JOptionPane.showInputDialog(frame, "Choose a conversation (GUI sessions restore their working folder)",
					"Open session", JOptionPane.PLAIN_MESSAGE, null, sessions.toArray(),
					sessions.isEmpty() ? null : sessions.getFirst()) instanceof Path file) loadSession(file);
		} catch (Exception failure) { error(failure); }
	}

	/**
	 * Directory-only chooser starting at the current folder; a confirmed choice starts a fresh
	 * backend there and keeps the current temporary mode.
	 */
	void folder() {
		JFileChooser chooser = new JFileChooser(cwd.toFile());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			replaceBackend(main.config, chooser.getSelectedFile().toPath(), main.temporary());
	}

	/**
	 * Creates a Main without a session argument, so a new conversation starts. The swap order
	 * matches loadSession: disconnect MCP, close the old backend, then adopt the new one and
	 * redraw.
	 */
	void replaceBackend(Config config, Path directory, boolean ephemeral) {
		run(() -> {
			Main next = new Main(config, directory, false, main.providerId, null, ephemeral);
			next.gui = this;
			disconnectMcp();
			main.closeGui();
			main = next;
			cwd = directory;
			main.discoverGui();
			SwingUtilities.invokeLater(this::replay);
			append("New conversation in " + directory);
		});
	}

	/**
	 * Writes the rendered transcript through Storage.atomic; an existing file is replaced only
	 * after confirmation.
	 */
	void export() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
		try {
			Path file = chooser.getSelectedFile().toPath();
			if (!Files.exists(file) || confirm("Replace " + file + "?")) Storage.atomic(file, shown());
		} catch (IOException failure) { error(failure); }
	}

	/**
	 * Submits the command with a "!" prefix so it goes through main.command like a typed shell
	 * command; cancel or blank input does nothing.
	 */
	void shellDialog() {
		String command = JOptionPane.showInputDialog(frame, "Shell command (output stays outside the model conversation)");
		if (command != null && !command.isBlank()) submit("!" + command);
	}

	/**
	 * Runs in the current folder with stderr merged into stdout, appending each output line and
	 * then the exit status. The process is registered with control so cancel can reach it, which
	 * means this must be called inside run. The finally block unregisters it and kills it if it is
	 * still running.
	 */
	void shell(String command) throws Exception {
		Process process = new ProcessBuilder(Platform.shell(command, false)).directory(cwd.toFile()).redirectErrorStream(true).start();
		control.process(process);
		try (BufferedReader reader = process.inputReader(StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) append(line);
			append("[exit status: " + process.waitFor() + "]");
		} finally {
			control.process(null);
			if (process.isAlive()) Control.kill(process);
		}
	}

	/**
	 * The top level must be a JSON array; one names set is passed to every Mcp.validate call.
	 */
	static void validateServers(Object value) throws IOException {
		if (!(value instanceof List<?>)) throw new IOException("MCP configuration must be an array");
		Set<String> names = new HashSet<>();
		for (Object server : Json.array(value)) Mcp.validate(server, names);
	}

	/**
	 * Starts MCP once per backend with the current turn's control, then attaches it to the agent's
	 * tools; later turns reuse it until disconnectMcp.
	 */
	void ensureMcp() throws Exception {
		if (mcpStarted) return;
		mcp = new Mcp(main.config);
		mcp.start(servers, cwd, control);
		main.agent.tools.mcp = mcp;
		mcpStarted = true;
	}

	/**
	 * Closes any running servers and detaches them from the agent's tools, so the next turn starts
	 * them again.
	 */
	void disconnectMcp() {
		if (mcp != null) mcp.close();
		mcp = null;
		mcpStarted = false;
		main.agent.tools.mcp = null;
	}

	/**
	 * Runs only once, and asks for confirmation while a turn is active. The turn is cancelled and
	 * the frame disabled, then the backend shutdown is queued on the worker behind the cancelled
	 * turn. worker.shutdown lets that task finish, while history scans are abandoned.
	 */
	void close() {
		if (closing) return;
		if (control != null && !confirm("Stop the current operation and close Tiramisu?")) return;
		closing = true;
		activity.stop();
		cancel();
		frame.setEnabled(false);
		worker.submit(() -> {
			try {
				disconnectMcp();
				main.closeGui();
			} catch (Exception failure) {
				error(failure);
				// The return only skips further work; the finally block still disposes the frame.
				return;
			} finally {
				SwingUtilities.invokeLater(frame::dispose);
			}
		});
		worker.shutdown();
		historyWorker.shutdownNow();
	}

	/**
	 * Modal dialog that reuses the window's shared provider combo and model field, so their
	 * original values are captured first and restored on Cancel, Escape or window close.
	 */
	void settings() {
		String originalProvider = Objects.toString(providers.getSelectedItem(), main.providerId);
		String originalModel = model.getText();
		Runnable revert = () -> {
			refreshing = true;
			providers.setSelectedItem(originalProvider);
			model.setText(originalModel);
			refreshing = false;
		};
		JDialog dialog = new JDialog(frame, "Tiramisu settings", true);
		dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { revert.run(); } });
		JTabbedPane tabs = settingsTabs();
		tabs.setBorder(new EmptyBorder(16, 12, 12, 16));
		JPanel account = form();
		section(account, "Your AI assistant", "Choose a service, sign in, and pick a model. Your choice is saved when you save settings.");
		// Installed on the shared combo box, so friendly provider names remain after the dialog
		// closes.
		providers.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean ignored) {
				return super.getListCellRendererComponent(list, value == null ? "" : providerName(value.toString()), index, selected, ignored);
			}
		});
		row(account, "AI service", providers, "Use a subscription, an API account, or a local service.");
		row(account, "Model", model, "Browse available models, or enter a model ID.");
		JPanel providerActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		providerActions.setAlignmentX(Component.LEFT_ALIGNMENT);
		providerActions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
		providerActions.add(settingsAction(dialog, "Browse models", this::browseModels));
		providerActions.add(settingsAction(dialog, "Sign in", () -> submit("/login " + providers.getSelectedItem())));
		providerActions.add(settingsAction(dialog, "Sign out", () -> submit("/logout " + providers.getSelectedItem())));
		account.add(providerActions);
		JTextArea accountStatus = new JTextArea();
		accountStatus.setEditable(false);
		accountStatus.setOpaque(false);
		accountStatus.setLineWrap(true);
		accountStatus.setWrapStyleWord(true);
		accountStatus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 65));
		accountStatus.setForeground(ChatView.MUTED);
		accountStatus.setBorder(new EmptyBorder(10, 0, 10, 0));
		accountStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Counts as connected when either a saved key or a stored access_token exists for the
		// active provider.
		try {
			Auth auth = new Auth(main.config);
			boolean connected = !auth.key(main.providerId).isEmpty()
					|| !Json.atString(auth.record(main.providerId), "access_token").isEmpty();
			accountStatus.setText(connected ? "Credentials saved for " + providerName(main.providerId)
					: "No saved sign-in for " + providerName(main.providerId) + ". Local services may work without one.");
		} catch (IOException failure) { accountStatus.setText("Sign-in details unavailable. Sign in to reconnect."); }
		account.add(accountStatus);
		tabs.addTab("AI & accounts", new JScrollPane(account));

		JPanel actions = form();
		section(actions, "Tools & actions", "More ways to work with your conversation. Actions run after this window closes.");
		// Mirrors the menus as buttons that close the dialog and click the menu item afterwards;
		// the Settings item is left out so it does not reopen this dialog.
		for (int menuIndex = 0; menuIndex < actionMenus.getMenuCount(); menuIndex++) {
			JMenu menu = actionMenus.getMenu(menuIndex);
			section(actions, menu.getText(), "");
			for (Component itemComponent : menu.getMenuComponents())
				if (itemComponent instanceof JMenuItem menuItem && !menuItem.getText().equals("Settings")) {
					JButton actionButton = settingsAction(dialog, menuItem.getText(), menuItem::doClick);
					// Enabled state is copied once when the dialog opens.
					actionButton.setEnabled(menuItem.isEnabled());
					actions.add(actionButton);
				}
		}
		tabs.addTab("Tools & actions", new JScrollPane(actions));

		Map<String, JTextField> editors = new LinkedHashMap<>();
		JPanel preferences = form();
		JPanel advancedSettings = form();
		// A sorted copy of all settings gives a stable alphabetical order; four keys go to
		// Preferences and every other key to Advanced.
		TreeMap<String, String> values = new TreeMap<>(main.config.all());
		for (Map.Entry<String, String> setting : values.entrySet()) {
			JTextField field = new JTextField(setting.getValue(), 35);
			editors.put(setting.getKey(), field);
			// An advanced.foo key maps to TIRAMISU_foo with the suffix unchanged, while other keys
			// are upper-cased, so verbose maps to TIRAMISU_VERBOSE; an override found there is
			// noted under the row.
			String envName = setting.getKey().startsWith("advanced.") ? "TIRAMISU_" + setting.getKey().substring(9)
					: "TIRAMISU_" + setting.getKey().toUpperCase(Locale.ROOT);
			String envOverride = main.config.env.get(envName);
			field.setToolTipText(Config.comment(setting.getKey()));
			field.setName(setting.getKey());
			JPanel parent = Set.of("gui_always_approve", "verbose", "auto_compact", "release_channel").contains(setting.getKey())
					? preferences : advancedSettings;
			row(parent, settingLabel(setting.getKey()), settingControl(setting.getKey(), field),
					Config.comment(setting.getKey()) + (envOverride == null ? "" : " Environment override active: " + envName));
		}
		tabs.addTab("Preferences", new JScrollPane(preferences));
		tabs.addTab("Advanced", new JScrollPane(advancedSettings));
		JPanel custom = form();
		JTextField customProvider = new JTextField(30);
		JTextField customUrl = new JTextField(30);
		JTextField customLabel = new JTextField(30);
		JTextField customModel = new JTextField(30);
		row(custom, "Provider ID", customProvider, "Use custom-NAME, for example custom-lan");
		row(custom, "Chat Completions URL", customUrl, "Full endpoint ending in /chat/completions");
		row(custom, "Display name", customLabel, "");
		row(custom, "Default model", customModel, "");
		JTextArea customHelp = new JTextArea("Add an endpoint here. Existing custom settings appear in Advanced.\n"
				+ "Use Sign in to validate and save an optional API key. Sign out removes a custom provider.");
		customHelp.setEditable(false);
		custom.add(customHelp);
		tabs.addTab("Custom providers", new JScrollPane(custom));
		JTextArea mcpEditor = area(true);
		mcpEditor.setText(Json.write(servers));
		JPanel mcp = new JPanel(new BorderLayout());
		mcp.add(new JLabel("Stdio servers: [{\"name\":\"example\",\"command\":\"/absolute/executable\",\"args\":[],\"env\":[]}]"), BorderLayout.NORTH);
		mcp.add(new JScrollPane(mcpEditor));
		tabs.addTab("MCP servers", mcp);
		JPanel storage = form();
		JTextField homeField = new JTextField(main.config.home.toString(), 35);
		JTextField cwdField = new JTextField(cwd.toString(), 35);
		JPasswordField oneShotKey = new JPasswordField(35);
		JCheckBox clearOneShotKey = new JCheckBox("Clear the API key override for this run");
		row(storage, "API key for this run", oneShotKey, "Optional; never saved. Changing it starts a new conversation.");
		storage.add(clearOneShotKey);
		JCheckBox ephemeral = new JCheckBox("Keep this conversation in temporary storage", main.temporary());
		row(storage, "Tiramisu home", homeField, "Configuration, credentials, skills and saved sessions");
		row(storage, "Working directory", cwdField, "Changing home, directory or temporary mode starts a new conversation");
		storage.add(ephemeral);
		JTextArea boundaries = new JTextArea("Provider and model controls are in AI & accounts.\n"
				+ "Tool approval is managed in Preferences. Stop cancels an active turn.\n"
				+ "API keys and browser/device sign-in are managed with Sign in / Sign out.\n"
				+ "Environment variables keep precedence; launch without them to edit an overridden setting.\n"
				+ "CLI, print mode, ACP, and terminal presentation remain available through tiramisu.");
		boundaries.setEditable(false);
		storage.add(boundaries);
		tabs.addTab("Storage", new JScrollPane(storage));
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton defaults = new JButton("Restore defaults");
		JButton save = new JButton("Save");
		JButton cancel = new JButton("Cancel");
		// Resets only fields that have a default, then selects the default provider and that
		// provider's default model, or an empty field when there is none.
		defaults.addActionListener(event -> {
			editors.forEach((key, field) -> { if (Config.DEFAULTS.containsKey(key)) field.setText(Config.DEFAULTS.get(key)); });
			providers.setSelectedItem(Config.DEFAULTS.get("provider"));
			model.setText(Config.DEFAULTS.getOrDefault("model." + providers.getSelectedItem(), ""));
		});
		cancel.addActionListener(event -> { revert.run(); dialog.dispose(); });
		// Every field is saved. The shared combo and model field win for provider and model unless
		// the user edited their Advanced text fields; for example, an untouched provider field
		// saves the combo box selection.
		save.addActionListener(event -> {
			try {
				Map<String, String> changes = new LinkedHashMap<>();
				editors.forEach((key, field) -> changes.put(key, field.getText().strip()));
				String selectedProvider = Objects.toString(providers.getSelectedItem(), main.providerId);
				if (editors.get("provider").getText().equals(values.get("provider"))) changes.put("provider", selectedProvider);
				String modelKey = "model." + selectedProvider;
				JTextField modelField = editors.get(modelKey);
				if (modelField == null || modelField.getText().equals(values.get(modelKey))) changes.put(modelKey, model.getText().strip());
				// A custom provider needs a custom- prefix that Config.validProvider accepts and a
				// URL that Http.uri parses; it is stored as custom.NAME.url, custom.NAME.label and
				// model.ID.
				if (!customProvider.getText().isBlank()) {
					String id = customProvider.getText().strip();
					if (!id.startsWith("custom-") || !Config.validProvider(id)) throw new IOException("Use a valid custom-NAME provider ID");
					Http.uri(customUrl.getText().strip());
					String prefix = "custom." + id.substring(7) + ".";
					changes.put(prefix + "url", customUrl.getText().strip());
					changes.put(prefix + "label", customLabel.getText().strip());
					changes.put("model." + id, customModel.getText().strip());
				}
				// MCP JSON, the working folder and the one-shot key are all checked before setAll
				// writes anything; any exception keeps the dialog open and shows its message.
				Object parsedServers = Json.parse(mcpEditor.getText());
				validateServers(parsedServers);
				Path newHome = Path.of(homeField.getText()).toAbsolutePath().normalize();
				Path newCwd = Path.of(cwdField.getText()).toAbsolutePath().normalize();
				if (!Files.isDirectory(newCwd)) throw new IOException("Working directory does not exist");
				char[] keyCharacters = oneShotKey.getPassword();
				String oneShotValue = new String(keyCharacters);
				Arrays.fill(keyCharacters, '\0');
				oneShotKey.setText("");
				// Only printable ASCII from 32 to 126 is accepted as a key.
				if (oneShotValue.chars().anyMatch(character -> character < 32 || character > 126))
					throw new IOException("Invalid credential characters");
				// Works on a copy of the environment: clearing removes the override, and a
				// non-empty new key then sets it, so a typed key wins when both are chosen.
				Map<String, String> newEnvironment = new HashMap<>(main.config.env);
				if (clearOneShotKey.isSelected()) newEnvironment.remove("TIRAMISU_API_KEY_OVERRIDE");
				if (!oneShotValue.isEmpty()) newEnvironment.put("TIRAMISU_API_KEY_OVERRIDE", oneShotValue);
				// Computed before setAll; a changed home, folder, temporary mode or environment
				// means a new backend instead of a refresh.
				boolean locationChanged = !newHome.equals(main.config.home) || !newCwd.equals(cwd)
						|| ephemeral.isSelected() != main.temporary() || !newEnvironment.equals(main.config.env);
				boolean temporaryStorage = ephemeral.isSelected();
				main.config.setAll(changes);
				approve.setSelected(main.config.integer("gui_always_approve") == 1);
				Storage.atomic(main.config.home.resolve("gui-mcp.json"), Json.write(parsedServers));
				servers = parsedServers;
				disconnectMcp();
				// The saved provider becomes active with no model override, and the agent's
				// context window is reset.
				main.providerId = main.config.get("provider");
				main.modelOverride = null;
				main.agent.window.reset();
				dialog.dispose();
				// The new backend gets its own Config, and its MCP list is reloaded from the new
				// home's gui-mcp.json, or an empty list when that file is absent.
				if (locationChanged) {
					Config nextConfig = new Config(newHome, newEnvironment, this::append);
					Path nextServersFile = newHome.resolve("gui-mcp.json");
					servers = Files.exists(nextServersFile) ? Json.parse(Files.readString(nextServersFile)) : List.of();
					validateServers(servers);
					replaceBackend(nextConfig, newCwd, temporaryStorage);
				} else {
					refresh();
					append("Settings saved. Configuration is shared with the CLI.");
				}
			} catch (Exception failure) {
				JOptionPane.showMessageDialog(dialog, failure.getMessage(), "Settings were not applied", JOptionPane.ERROR_MESSAGE);
			}
		});
		// Saving and restoring defaults are blocked during a turn; Cancel still works.
		save.setEnabled(control == null);
		defaults.setEnabled(control == null);
		save.setBackground(ChatView.ACCENT);
		save.setForeground(Color.WHITE);
		dialog.getRootPane().setDefaultButton(save);
		dialog.getRootPane().registerKeyboardAction(event -> { revert.run(); dialog.dispose(); },
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		bottom.add(defaults); bottom.add(cancel); bottom.add(save);
		dialog.add(tabs);
		dialog.add(bottom, BorderLayout.SOUTH);
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The dialog fits up to 980 by 740 and shrinks to the work area minus 30 pixels.
		dialog.setSize(Math.min(980, screen.width - 30), Math.min(740, screen.height - 30));
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	/**
	 * Tabs on the left with borders suppressed; the selected tab gets a rounded fill, and a
	 * rounded focus ring is drawn only while the tab pane itself has focus.
	 */
	static JTabbedPane settingsTabs() {
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
		tabs.setFont(ChatView.font(Font.PLAIN, 13));
		tabs.setUI(new BasicTabbedPaneUI() {
			@Override protected void installDefaults() {
				super.installDefaults();
				tabInsets = new Insets(12, 16, 12, 16);
				contentBorderInsets = new Insets(0, 12, 0, 0);
			}
			@Override protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h,
					boolean selected) {}
			@Override protected void paintContentBorder(Graphics g, int placement, int index) {}
			@Override protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int index,
					Rectangle icon, Rectangle text, boolean selected) {
				if (tabs.hasFocus() && selected) {
					g.setColor(ChatView.ACCENT);
					Rectangle rect = rects[index];
					g.drawRoundRect(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 5, 8, 8);
				}
			}
			@Override protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h,
					boolean selected) {
				if (selected) {
					g.setColor(new Color(0xE9E5F3));
					g.fillRoundRect(x, y, w, h, 10, 10);
				}
			}
		});
		return tabs;
	}

	/**
	 * Buttons are disabled during a turn except Goal status and Pause goal, matching the menus.
	 * The dialog is disposed first and the action deferred with invokeLater, so it runs after the
	 * modal dialog has returned.
	 */
	JButton settingsAction(JDialog dialog, String label, Runnable action) {
		JButton button = new JButton(label);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setEnabled(control == null || label.equals("Goal status") || label.equals("Pause goal"));
		button.addActionListener(event -> { dialog.dispose(); SwingUtilities.invokeLater(action); });
		return button;
	}

	/**
	 * Maps known provider IDs to display labels; "custom-lan" becomes "Custom: lan", and any other
	 * ID is shown unchanged.
	 */
	static String providerName(String id) {
		return switch (id) {
			case "openai" -> "ChatGPT subscription";
			case "openai-api" -> "OpenAI API";
			case "xai" -> "Grok subscription";
			case "xai-api" -> "xAI API";
			case "anthropic" -> "Anthropic API";
			case "openrouter" -> "OpenRouter";
			case "ollama" -> "Ollama (local AI)";
			default -> id.startsWith("custom-") ? "Custom: " + id.substring(7) : id;
		};
	}

	/**
	 * The three boolean keys get a checkbox backed by the hidden text field, which save still
	 * reads. Each side updates the other, and the box is checked only for the exact text "1".
	 */
	static JComponent settingControl(String key, JTextField field) {
		if (!Set.of("gui_always_approve", "verbose", "auto_compact").contains(key)) return field;
		JPanel control = new JPanel(new BorderLayout());
		JCheckBox checkbox = new JCheckBox("Enabled", field.getText().equals("1"));
		checkbox.addActionListener(event -> field.setText(checkbox.isSelected() ? "1" : "0"));
		field.getDocument().addDocumentListener(new DocumentListener() {
			void sync() { checkbox.setSelected(field.getText().equals("1")); }
			@Override public void insertUpdate(DocumentEvent event) { sync(); }
			@Override public void removeUpdate(DocumentEvent event) { sync(); }
			@Override public void changedUpdate(DocumentEvent event) { sync(); }
		});
		field.setVisible(false);
		control.add(checkbox);
		control.add(field, BorderLayout.SOUTH);
		return control;
	}

	/**
	 * Unknown keys are shown as their raw key.
	 */
	static String settingLabel(String key) {
		return switch (key) {
			case "max_tool_rounds" -> "Maximum tool rounds";
			case "max_tool_output" -> "Maximum tool output";
			case "tool_timeout" -> "Tool timeout (seconds)";
			case "api_timeout" -> "Response timeout (seconds)";
			case "api_retries" -> "Request retries";
			case "auto_compact" -> "Automatically summarize long chats";
			case "compact_threshold" -> "Summarize at context usage (%)";
			case "context_window" -> "Context size (0 = automatic)";
			case "verbose" -> "Detailed tool activity";
			case "gui_always_approve" -> "Allow tools without asking";
			case "release_channel" -> "Update channel";
			case "pwa_session_days" -> "Web app sign-in days";
			case "provider" -> "Default AI service (ID)";
			default -> key;
		};
	}

	/**
	 * Adds a bold heading and, when the description is non-empty, a wrapped muted paragraph capped
	 * at 36 pixels high.
	 */
	static void section(JPanel panel, String title, String description) {
		JLabel heading = new JLabel(title);
		heading.setFont(ChatView.font(Font.BOLD, 16));
		heading.setForeground(ChatView.INK);
		heading.setBorder(new EmptyBorder(8, 0, 10, 0));
		heading.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(heading);
		if (!description.isEmpty()) {
			JTextArea text = new JTextArea(description);
			text.setFont(ChatView.font(Font.PLAIN, 12));
			text.setForeground(ChatView.MUTED);
			text.setOpaque(false);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setAlignmentX(Component.LEFT_ALIGNMENT);
			text.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
			panel.add(text);
		}
	}

	/**
	 * Vertical box panel; children are added left-aligned by section and row.
	 */
	static JPanel form() {
		JPanel form = new JPanel();
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		form.setBorder(new EmptyBorder(12, 12, 12, 12));
		return form;
	}

	/**
	 * Help text gets ceil(length / 70) rows clamped to 1–3: 50 characters give 1, 150 give 3, and
	 * 300 are clamped to 3. Fixing the maximum height at the preferred height stops BoxLayout from
	 * stretching rows.
	 */
	static void row(JPanel parent, String label, JComponent input, String hint) {
		if (input instanceof JTextField field) field.setMargin(new Insets(8, 10, 8, 10));
		JPanel row = new JPanel(new BorderLayout(8, 4));
		row.setBorder(new EmptyBorder(4, 0, 8, 0));
		JLabel labelComponent = new JLabel(label);
		labelComponent.setLabelFor(input);
		row.add(labelComponent, BorderLayout.NORTH);
		row.add(input);
		if (!hint.isEmpty()) {
			JTextArea help = new JTextArea(hint);
			help.setEditable(false);
			help.setOpaque(false);
			help.setFont(ChatView.font(Font.PLAIN, 11));
			help.setForeground(ChatView.MUTED);
			help.setLineWrap(true);
			help.setWrapStyleWord(true);
			help.setRows(Math.max(1, Math.min(3, (hint.length() + 69) / 70)));
			row.add(help, BorderLayout.SOUTH);
		}
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		parent.add(row);
	}

	/**
	 * Collects action, channel, install prefix and release source on the event thread, with
	 * defaults from the config and environment, then installs or rolls back on the worker through
	 * run, so the controls stay locked meanwhile.
	 */
	void update() {
		try {
			JPanel panel = form();
			JComboBox<String> mode = new JComboBox<>(new String[] { "Update", "Rollback" });
			JComboBox<String> channel = new JComboBox<>(new String[] { "stable", "dev" });
			channel.setSelectedItem(main.config.get("release_channel"));
			JTextField prefix = new JTextField(Updater.defaultPrefix(main.config.env).toString(), 35);
			JTextField url = new JTextField(main.config.env.getOrDefault("TIRAMISU_RELEASE_URL", "https://releases.example"), 35);
			row(panel, "Action", mode, "");
			row(panel, "Channel", channel, "");
			row(panel, "Install prefix", prefix, "");
			row(panel, "Release source", url, "HTTPS release server");
			if (JOptionPane.showConfirmDialog(frame, panel, "Update Tiramisu", JOptionPane.OK_CANCEL_OPTION)
					!= JOptionPane.OK_OPTION) return;
			Path destination = Path.of(prefix.getText());
			String source = url.getText();
			String selectedChannel = (String) channel.getSelectedItem();
			// Index 1 is "Rollback" in the mode list.
			boolean rollback = mode.getSelectedIndex() == 1;
			run(() -> {
				Updater updater = new Updater(main.config, destination);
				if (rollback) updater.rollback(); else updater.install(selectedChannel, source);
				append("Installation updated. Restart Tiramisu to use the active release.");
			});
		} catch (Exception failure) { error(failure); }
	}
}
