package fenvalio.dropsession;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;

/**
 * Plays the applet host: a Frame that holds the applet, and the stub and context that javaws
 * would hand it, serving the folder that the build lays out.
 */
class TestHost extends Frame implements AppletStub, AppletContext {
	final Dropsession applet = new Dropsession();
	final Map<String, String> parameters = new HashMap<>();
	final List<URL> shownDocuments = new ArrayList<>();
	final URL codeBase;
	/** The nice images are handed out once this opens. */
	private final CountDownLatch niceGate;

	TestHost(String... nameValues) throws Exception {
		// The built applet folder, nice images released at once, shown before start.
		this("target/applet/", new CountDownLatch(0), true, nameValues);
	}

	/**
	 * @param folder the served folder, for the code base and the document base
	 * @param shown whether the applet is shown before it is started, or only after
	 */
	TestHost(String folder, CountDownLatch gate, boolean shown, String... nameValues) throws Exception {
		codeBase = new File(folder).toURI().toURL();
		niceGate = gate;
		// Names and values come in pairs, and an odd count throws on the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			parameters.put(nameValues[i], nameValues[i + 1]);
		// Set before init, so the applet can reach its parameters and bases from the start.
		applet.setStub(this);
		Run(() -> {
			add(applet);
			setSize(520, 460);
			// With shown false the frame appears only after init and start.
			setVisible(shown);
			applet.init();
			applet.start();
			setVisible(true);
		});
	}

	/** Runs on the event thread, as the host runs the applet. */
	static void Run(Runnable r) throws Exception {
		// Waits until r has run. It cannot be called from the event thread itself.
		EventQueue.invokeAndWait(r);
	}

	void Close() throws Exception {
		Run(this::dispose);
	}

	/** Presses a key on the puzzle, where the applet's key listeners are. */
	void Key(int keyCode, int modifiers) throws Exception {
		// Calls the listeners directly, so keys arrive without the window having focus.
		Run(() -> {
			PuzzleControl pc = applet.puzzleControl;
			KeyEvent e = new KeyEvent(pc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : pc.getKeyListeners())
				l.keyPressed(e);
		});
	}

	/** Presses keys named by letters, with ' ' for Space. */
	void Keys(String keys) throws Exception {
		// Letters work as key codes because VK_A to VK_Z equal 'A' to 'Z'.
		for (char c : keys.toCharArray())
			Key(c == ' ' ? KeyEvent.VK_SPACE : Character.toUpperCase(c), 0);
	}

	void Click(Component c, int x, int y, boolean right) throws Exception {
		// as AWT reports a right click here: button 3, no meta key
		int mods = right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		int button = right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		Run(() -> {
			long t = System.currentTimeMillis();
			// Pressed, released, then clicked, in the order AWT sends them.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mods, x, y, 1, false, button));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, mods, x, y, 1, false, button));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, mods, x, y, 1, false, button));
		});
	}

	void Press(Button b) throws Exception {
		// A player cannot press a disabled button, so pressing one fails the test.
		assertTrue(b.getLabel() + " is enabled", b.isEnabled());
		Run(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
	}

	/** Starts a puzzle by typing its code into the "Go to" field. */
	void GoTo(String code) throws Exception {
		Run(() -> {
			// The text is set first because the applet reads the field, not the command.
			applet.commandBar.GotoCtrl().setText(code);
			applet.commandBar.GotoCtrl().dispatchEvent(new ActionEvent(
				applet.commandBar.GotoCtrl(), ActionEvent.ACTION_PERFORMED, code));
		});
	}

	/** The texts on the text board. */
	String Text() {
		StringBuilder s = new StringBuilder();
		for (Object item : applet.textBoard.items)
			if (item instanceof TextBoardString)
				s.append(((TextBoardString) item).text).append('\n');
		return s.toString();
	}

	int PileSize(int pile) {
		return applet.puzzleControl.pieceCol.pieceStack[pile].size();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public Image getImage(URL url) {
		try {
			// Blocks the caller until the gate opens. An interrupt gives no image.
			if (url.getPath().contains("nice"))
				niceGate.await();
		} catch (InterruptedException e) {
			return null;
		}
		return Toolkit.getDefaultToolkit().createImage(url);
	}
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet)); }
	/**
	 * Records pages instead of opening them, for the tests to check.
	 */
	public void showDocument(URL url) { shownDocuments.add(url); }
	public void showDocument(URL url, String target) { shownDocuments.add(url); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
