/*
 * Builds a Swing chat transcript: a null-layout panel inside its own JScrollPane that stacks
 * message cards by hand. message() builds each card with a header, copy buttons and a MessageBody,
 * which splits the text at ``` fences into code blocks and prose. Prose containing markdown-like
 * markers is turned into HTML by markdown() and inline(); other prose goes into a plain text area.
 * Layout runs through arrange(commit), both to measure the preferred height and to place cards,
 * and MessagePanel caches each card's height per width. The following flag, driven by the scroll
 * bar and mouse wheel, decides whether a new message scrolls to the bottom or the Latest button
 * appears.
 */
package tiramisu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultCaret;

/** Main transcript viewport; owns layout and scrolling of the message cards. */
final class ChatView extends JPanel implements Scrollable {
	static final Color BACKGROUND = new Color(0xFAF9F7);

	/** Body text color. */
	static final Color INK = new Color(0x252936);

	/** Secondary/subdued text color. */
	static final Color MUTED = new Color(0x687083);

	/** Accent color, used for the user-message heading. */
	static final Color ACCENT = new Color(0x6250AD);
	/**
	 * Picks the first listed family that is installed, falling back to the logical "SansSerif";
	 * the installed-font list is fetched again for each candidate until one matches.
	 */
	static final String FONT = Arrays.stream(new String[] { "Inter", "Segoe UI", "SF Pro Text", "Noto Sans", "DejaVu Sans" }).filter(
			name -> Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(name))
			.findFirst().orElse("SansSerif");

	static Font font(int style, int size) {
		return new Font(FONT, style, size);
	}

	/**
	 * Mirrors the panel's children in display order; arrange walks this list, not getComponents,
	 * so every add must also append here.
	 */
	final transient List<JPanel> messages = new ArrayList<>();
	private static final long serialVersionUID = 1L;
	final JScrollPane scroll;
	final JButton latest = new JButton("↓ Latest message");
	/**
	 * True while the view should stick to the newest message; message() and bottom() scroll down
	 * only while it holds.
	 */
	boolean following = true;
	/**
	 * Incremented in arrange each time a cached card measures itself again.
	 */
	int contentLayouts;
	/**
	 * Counts JEditorPanes created for formatted prose, across all views.
	 */
	static int htmlDocuments;

	ChatView() {
		setBackground(BACKGROUND);
		// No layout manager; doLayout places children through arrange.
		setLayout(null);
		scroll = new JScrollPane(this);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(24);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().addAdjustmentListener(event -> {
			// Only user drags update the flag, so bottom()'s own setValue cannot turn following
			// off; e.g. maximum 1000, visible 300, value 670 gives 970 >= 960, still following.
			if (!event.getValueIsAdjusting()) return;
			JScrollBar bar = scroll.getVerticalScrollBar();
			following = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 40;
			latest.setVisible(!following);
		});
		scroll.addMouseWheelListener(event -> {
			// Wheeling up stops following, but wheeling down never resumes it; only a drag near
			// the end or the button does.
			if (event.getWheelRotation() < 0) { following = false; latest.setVisible(true); }
		});
		latest.setVisible(false);
		latest.addActionListener(e -> { following = true; bottom(); });
		empty();
	}

	/**
	 * Resets to a placeholder whose panel has no name, which is how message() recognises and drops
	 * it.
	 */
	void empty() {
		removeAll(); messages.clear(); following = true; latest.setVisible(false);
		JPanel hero = new JPanel(new BorderLayout(0,14)); hero.setOpaque(false); hero.setBorder(new EmptyBorder(60,12,35,12));
		JLabel heading = new JLabel("What would you like to do?", JLabel.CENTER); heading.setFont(font(Font.BOLD,24)); heading.setForeground(INK);
		JLabel subtitle = new JLabel("Ask a question, explore an idea, or work on your project.", JLabel.CENTER); subtitle.setForeground(MUTED);
		hero.add(heading, BorderLayout.NORTH); hero.add(subtitle); messages.add(hero); add(hero); revalidate(); repaint();
	}

	void message(String kind, String body, boolean secondary) {
		if (body.isBlank()) return;
		// Taken before the card is added so a reader scrolled up can be put back after relayout
		// shifts the view.
		Point keepVisibleView = scroll.getViewport().getViewPosition();
		// Cards always carry their kind as name, so a single unnamed entry can only be the
		// placeholder.
		if (messages.size()==1 && messages.getFirst().getName()==null){removeAll();messages.clear();}
		MessagePanel card = new MessagePanel(); card.setName(kind); card.putClientProperty("body", body);
		card.setBackground(kind.equals("You")?new Color(0xEEEBFA):Color.WHITE); card.setBorder(new EmptyBorder(16,20,16,20));
		JPanel head=new JPanel(new BorderLayout(12,0)); head.setOpaque(false);
		JLabel who=new JLabel(kind); who.setForeground(kind.equals("You")?ACCENT:MUTED); who.setFont(font(Font.BOLD,12)); head.add(who,BorderLayout.WEST);
		JButton copy=new JButton("Copy"); copy.setToolTipText("Copy message"); copy.setFont(font(Font.PLAIN,11));
		copy.addActionListener(e->Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(body),null)); head.add(copy,BorderLayout.EAST);
		// Secondary bodies and kinds starting with "Tool" skip fence parsing and show the whole
		// text as one code block.
		MessageBody content=new MessageBody(body,secondary||kind.startsWith("Tool"));
		// Toggling visibility changes the card's height, so invalidateLayout clears the cached
		// width and forces prepare to measure again.
		if(secondary){JButton details=new JButton("Show details");details.setHorizontalAlignment(SwingConstants.LEFT);content.setVisible(false);
			details.addActionListener(e->{content.setVisible(!content.isVisible());details.setText(content.isVisible()?"Hide details":"Show details");card.invalidateLayout();revalidate();repaint();});head.add(details,BorderLayout.CENTER);}
		card.add(head,BorderLayout.NORTH);card.add(content);messages.add(card);add(card);revalidate();repaint();
		// The saved position is restored later, after the queued revalidation, and only if the
		// user still isn't following.
		if(following)bottom(); else SwingUtilities.invokeLater(()->{if(!following)scroll.getViewport().setViewPosition(keepVisibleView);});
	}

	static final class MessageBody extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * A fence line flushes pending prose or closes the code block; text after an unclosed
		 * fence still becomes code. For "hi\n```java\nx\n```" this yields prose "hi" then code "x"
		 * labelled "java".
		 */
		MessageBody(String text, boolean code) {
			setOpaque(false); setLayout(null); if(code){add(code(text,"Output"));return;}
			StringBuilder prose=new StringBuilder(); boolean fenced=false; String language=""; for(String line:text.split("\\R",-1)){if(line.stripLeading().startsWith("```")){
				if(fenced){add(code(prose.toString().stripTrailing(),language));}else if(!prose.isEmpty())add(prose(prose.toString()));prose.setLength(0);fenced=!fenced;if(fenced)language=line.strip().substring(3).strip();
			}else prose.append(line).append('\n');}if(!prose.isEmpty())add(fenced?code(prose.toString().stripTrailing(),language):prose(prose.toString()));
		}
		/**
		 * Any '#', "**", '`' or "](" anywhere, or a line starting with a bullet or "1. " style
		 * number, sends prose to the HTML path.
		 */
		static boolean formatted(String s){if(s.contains("#")||s.contains("**")||s.contains("`")||s.contains("]("))return true;for(String line:s.split("\\R",-1)){String t=line.stripLeading();if(t.startsWith("- ")||t.startsWith("* ")||t.matches("\\d+\\.\\s.*"))return true;}return false;}
		/**
		 * NEVER_UPDATE keeps the caret from scrolling the transcript when the text is set.
		 */
		static Component prose(String text){if(!formatted(text)){JTextArea area=new JTextArea(text);area.setEditable(false);area.setLineWrap(true);area.setWrapStyleWord(true);area.setOpaque(false);((DefaultCaret)area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);area.setFont(font(Font.PLAIN,15));area.setForeground(INK);area.setBorder(null);return area;}
			htmlDocuments++;JEditorPane pane=new JEditorPane("text/html",markdown(text));pane.setEditable(false);((DefaultCaret)pane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);pane.setOpaque(false);pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,true);pane.setFont(font(Font.PLAIN,15));pane.setForeground(INK);pane.setBorder(null);
			// Only http and https links are opened; bad URIs and browse failures are swallowed.
			pane.addHyperlinkListener(link->{if(link.getEventType()==HyperlinkEvent.EventType.ACTIVATED)try{URI uri=URI.create(link.getDescription());if(Set.of("https","http").contains(uri.getScheme())&&Desktop.isDesktopSupported())Desktop.getDesktop().browse(uri);}catch(Exception ignored){}});
			return pane;}
		/**
		 * html.disable keeps a language label starting with <html> from being rendered as HTML.
		 */
		static JPanel code(String text,String language){JPanel wrap=new JPanel(new BorderLayout(0,8));wrap.setBackground(new Color(0xF0F1F6));wrap.setBorder(new EmptyBorder(10,12,10,12));JPanel bar=new JPanel(new BorderLayout());bar.setOpaque(false);JLabel title=new JLabel(language.isBlank()?"Code":language);title.putClientProperty("html.disable",true);title.setForeground(MUTED);title.setFont(font(Font.PLAIN,11));bar.add(title);JButton copy=new JButton("Copy code");copy.setFont(font(Font.PLAIN,11));copy.addActionListener(e->Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text),null));bar.add(copy,BorderLayout.EAST);wrap.add(bar,BorderLayout.NORTH);
			// Rows are clamped to 1..14 and the height is set from them plus 18, so longer code
			// scrolls inside its own pane.
			JTextArea area=new JTextArea(text);area.setEditable(false);((DefaultCaret)area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);area.setFont(new Font(Font.MONOSPACED,Font.PLAIN,13));area.setBackground(wrap.getBackground());area.setForeground(INK);area.setRows(Math.min(14,Math.max(1,text.split("\\R",-1).length)));area.setColumns(0);area.setTabSize(4);JScrollPane pane=new JScrollPane(area);pane.setBorder(null);pane.setPreferredSize(new Dimension(100,area.getFontMetrics(area.getFont()).getHeight()*area.getRows()+18));wrap.add(pane);return wrap;}
		/**
		 * Text components get the width and a huge height first so their preferred height reflects
		 * wrapping at that width; children 30 and 50 high give 30+10+50+10 = 100, returned as 90
		 * without the trailing gap.
		 */
		int arrange(boolean commit){int width=Math.max(40,getWidth());int y=0;for(Component child:getComponents()){if(child instanceof JEditorPane||child instanceof JTextArea)child.setSize(width,Short.MAX_VALUE);int h=child.getPreferredSize().height;if(commit)child.setBounds(0,y,width,h);y+=h+10;}return Math.max(0,y-10);}
		@Override public void doLayout(){arrange(true);}@Override public Dimension getPreferredSize(){return new Dimension(100,arrange(false));}
	}

	/** A transcript card caches its laid-out height and lays out again only when its width changes or it is invalidated. */
	static final class MessagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * laidWidth of -1 means not yet measured; laidHeight is valid only for laidWidth.
		 */
		private int laidWidth=-1, laidHeight;
		MessagePanel(){super(new BorderLayout(0,10));setOpaque(false);}
		/**
		 * Returns true when it measured again; a visible body is sized to the card width minus 42,
		 * at least 40, e.g. 800 gives 758.
		 */
		boolean prepare(int width){if(width==laidWidth)return false;setSize(width,100);if(((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER) instanceof MessageBody content&&content.isVisible())content.setSize(Math.max(40,width-42),Short.MAX_VALUE);
			doLayout();
			// Cards are never shorter than 65.
			laidHeight=Math.max(65,getPreferredSize().height);laidWidth=width;return true;}
		void invalidateLayout(){laidWidth=-1;}
		/**
		 * The card is not opaque, so it paints its own rounded fill and outline in its background
		 * color.
		 */
		@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setColor(getBackground());g.fillRoundRect(0,0,getWidth()-1,getHeight()-1,16,16);g.setColor(new Color(0xE3E5EC));g.drawRoundRect(0,0,getWidth()-1,getHeight()-1,16,16);g.dispose();}
	}

	/**
	 * Joins the message bodies with blank lines; the placeholder has no "body" property and is
	 * skipped.
	 */
	String shown(){StringBuilder value=new StringBuilder();for(JPanel item:messages)if(item.getClientProperty("body") instanceof String text){if(!value.isEmpty())value.append("\n\n");value.append(text);}return value.toString();}
	/**
	 * Deferred so the scroll bar maximum reflects the pending layout; following is checked again
	 * because the user may have scrolled meanwhile.
	 */
	void bottom(){SwingUtilities.invokeLater(()->{if(following){scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());latest.setVisible(false);}});}

	/**
	 * Cards share a centered column at most 800 wide. At width 1000 the column is 800 from x=100,
	 * and a "You" card is 735 wide at x=165, flush right. At width 300 the column is 236, yet a
	 * "You" card stays 240 and starts at x=28.
	 */
	int arrange(boolean commit){int width=Math.max(260,getWidth()),maxWidth=Math.min(800,width-64),y=28;
		// Panels that are not MessagePanels, such as the placeholder, are measured on every pass.
		for(JPanel item:messages){int w=item.getName()!=null&&item.getName().equals("You")?Math.max(240,maxWidth-65):maxWidth,x=(width-maxWidth)/2+(maxWidth-w);boolean changed=true;int h;if(item instanceof MessagePanel cached){changed=cached.prepare(w);if(changed)contentLayouts++;h=cached.laidHeight;}else{item.setSize(w,100);item.doLayout();h=Math.max(65,item.getPreferredSize().height);}
			// A cached card lays out its children again only if prepare measured it this pass;
			// cards are 18 apart, with 28 above and 20 below.
			if(commit){item.setBounds(x,y,w,h);if(changed)item.doLayout();}y+=h+18;}return y+20;}
	/**
	 * The width hint matters little because the panel tracks the viewport width; only the height
	 * drives scrolling.
	 */
	@Override public void doLayout(){arrange(true);}@Override public Dimension getPreferredSize(){return new Dimension(600,arrange(false));}
	@Override public Dimension getPreferredScrollableViewportSize(){return new Dimension(700,500);}
	/**
	 * A page scroll keeps 48 pixels of overlap, but always moves at least 24.
	 */
	@Override public int getScrollableUnitIncrement(Rectangle r,int o,int d){return 24;}@Override public int getScrollableBlockIncrement(Rectangle r,int o,int d){return Math.max(24,r.height-48);}
	@Override public boolean getScrollableTracksViewportWidth(){return true;}@Override public boolean getScrollableTracksViewportHeight(){return false;}

	static String escape(String text) {return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
	/**
	 * Backticks split the text so odd pieces become code. Bold and link patterns run after
	 * escaping, which leaves '*', '[', ']' and '(' untouched, so they still match. An unpaired
	 * backtick makes the rest code.
	 */
	static String inline(String text){String[] parts=text.split("`",-1);StringBuilder html=new StringBuilder();for(int i=0;i<parts.length;i++){String value=escape(parts[i]);if(i%2==1)html.append("<code>").append(value).append("</code>");else html.append(value.replaceAll("\\*\\*([^*]+)\\*\\*","<b>$1</b>").replaceAll("\\[([^\\]]+)\\]\\((https?://[^\\s)]+)\\)","<a href=\"$2\">$1</a>"));}return html.toString();}
	/**
	 * A fence closes any open list and toggles a pre block; lines inside are only escaped.
	 */
	static String markdown(String md){StringBuilder html=new StringBuilder("<html><head><style>body{font-family:sans-serif;font-size:12pt;color:#252936;margin:0}p{margin:0 0 10px 0}pre{background:#f0f1f6;padding:12px;font-family:monospace;font-size:11pt}code{font-family:monospace;color:#59499e}a{color:#6554c0}h1,h2,h3{margin:10px 0}li{margin-bottom:5px}</style></head><body>");boolean code=false,list=false;for(String line:md.split("\\R",-1)){if(line.stripLeading().startsWith("```")){if(list){html.append("</ul>");list=false;}html.append(code?"</pre>":"<pre>");code=!code;continue;}
		// Bullets may be indented but headings must start the line; blank lines become empty
		// paragraphs and other lines end with a break.
		if(code){html.append(escape(line)).append('\n');continue;}boolean bullet=line.matches("\\s*[-*] .*");if(list&&!bullet){html.append("</ul>");list=false;}if(bullet){if(!list){html.append("<ul>");list=true;}html.append("<li>").append(inline(line.stripLeading().substring(2))).append("</li>");}else if(line.startsWith("### "))html.append("<h3>").append(inline(line.substring(4))).append("</h3>");else if(line.startsWith("## "))html.append("<h2>").append(inline(line.substring(3))).append("</h2>");else if(line.startsWith("# "))html.append("<h1>").append(inline(line.substring(2))).append("</h1>");else html.append(line.isBlank()?"<p></p>":inline(line)+"<br>");}
		// Closes a pre block or list left open at the end.
		if(code)html.append("</pre>");if(list)html.append("</ul>");return html.append("</body></html>").toString();}
}
