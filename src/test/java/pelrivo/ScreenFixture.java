/*
 * Sets up a simulator on a free loopback port and a Controller whose viewer is shown inside a
 * JDesktopPane window, then connects the controller and the given units to that simulator. Tests
 * drive it from their own thread. Swing work goes to the event thread through run and get, and
 * waiting goes through await. paint renders the Screen off screen, and count counts the pixels
 * that match the RED or GREEN predicates. Menu paths are found by item and pressed by click, and
 * disks reads the current view back through the clipboard.
 */
package pelrivo;

import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.serial.CS;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.View;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A simulator on a free loopback port, a connected Controller whose viewer is shown in a window, and units.
 */
class ScreenFixture implements AutoCloseable {
	/**
	 * Loose tests on 0xRRGGBB values, so shaded and antialiased pixels still count; for example
	 * 0xc83232 has r 200, g 50 and b 50, which counts as RED.
	 */
	static final IntPredicate RED = c -> r(c) > 120 && g(c) < 70 && b(c) < 90;
	static final IntPredicate GREEN = c -> g(c) > 150 && r(c) < 100 && b(c) < 120;

	final pelrivo.simulator.Simulator simulator;
	final String address;
	final Controller controller;
	final Screen screen;
	final Unit[] units;
	private JFrame window;

	/** A unit that drives with the engine values set here. */
	static class Driver extends Unit {
		volatile double left, right;
		Driver(String name, int color) { super(name, name, color); }
		protected void loop() { while(look()) action(0, left, right); }
	}

	ScreenFixture(Unit... units) throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// simulator can bind that number.
		try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		simulator = new pelrivo.simulator.Simulator(false, port);
		address = "localhost:" + port;
		this.units = units;
		// The Controller builds Swing components, so it is made on the event thread; its viewer's
		// content pane is the Screen that paint renders.
		controller = get(() -> new Controller());
		screen = (Screen)controller.viewer.getContentPane();
		run(() -> {
			window = new JFrame("Viewer test");
			JDesktopPane desktop = new JDesktopPane();
			window.setContentPane(desktop);
			window.setSize(700, 700);
			desktop.add(controller.viewer);
			controller.viewer.setVisible(true);
			window.setVisible(true);
		});
		// Waits for the screen to be shown, so it has a real size before anything is connected or
		// painted.
		await(screen::isShowing);
		// a stale address of an earlier fixture would replace this one
		Application.servertext_with_hash = null;
		assertTrue(controller.connect(address));
		for(Unit unit : units) assertTrue(unit.connect(address));
		// Every unit takes one channel on the simulator, and the connected controller does not add
		// to this count, so reaching units.length means all units are in.
		await(() -> simulator.getNumberOfChannels() == units.length);
	}

	/** Sets the game state and waits until the controller has it. */
	void state(int state) {
		// Waits until the controller itself reports the new state, so later steps see it in
		// effect.
		controller.state(state);
		await(() -> controller.state() == state);
	}

	BufferedImage paint() {
		return get(() -> {
			// Paints into a fresh RGB image of the screen's current size, on the event thread, so
			// pixels match what the window would show at that moment.
			BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			screen.paint(g);
			g.dispose();
			return image;
		});
	}

	/**
	 * Masks off the alpha byte before testing each pixel, so a fully red 0xffff0000 is tested as
	 * 0xff0000.
	 */
	static int count(BufferedImage image, IntPredicate color) {
		int n = 0;
		for(int x = 0; x < image.getWidth(); x++)
			for(int y = 0; y < image.getHeight(); y++)
				if(color.test(image.getRGB(x, y) & 0xffffff)) n++;
		return n;
	}

	/**
	 * Bytes of a 0xRRGGBB value; for 0x12ab34, r gives 0x12, g 0xab and b 0x34.
	 */
	static int r(int c) { return c >> 16 & 255; }
	static int g(int c) { return c >> 8 & 255; }
	static int b(int c) { return c & 255; }

	/** The menu item at the end of a path of menu texts. */
	JMenuItem item(String... path) {
		// The first path element must equal a top-level menu text. Later elements are compared
		// with trimmed item texts, and null entries, such as separators, are skipped. If several
		// entries match, the last one wins. Any miss throws with the whole path joined by " > ".
		JMenuItem item = null;
		for(int i = 0; i < controller.menubar.getMenuCount(); i++)
			if(controller.menubar.getMenu(i).getText().equals(path[0])) item = controller.menubar.getMenu(i);
		for(int p = 1; p < path.length && item != null; p++) {
			JMenu menu = (JMenu)item;
			item = null;
			for(int k = 0; k < menu.getItemCount(); k++)
				if(menu.getItem(k) != null && menu.getItem(k).getText().trim().equals(path[p])) item = menu.getItem(k);
		}
		if(item == null) throw new AssertionError(String.join(" > ", path));
		return item;
	}

	/** Clicks a menu item once it is enabled. */
	void click(String... path) {
		JMenuItem item = item(path);
		// doClick does nothing on a disabled item, so the click waits until the item is enabled.
		await(item::isEnabled);
		run(item::doClick);
	}

	boolean selected(String... path) {
		JCheckBoxMenuItem item = (JCheckBoxMenuItem)item(path);
		return get(item::isSelected);
	}

	/** The discs of the controller's current view, through Copy to Clipboard. */
	DiskAbsolute[] disks() {
		click("View", "Copy to Clipboard");
		// The text Copy to Clipboard leaves is wrapped as (view 0 ...) so that CS can read it as a
		// View and return its discs.
		String text = get(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		return ((View)CS.deserialize("(view 0 " + text + ")")).disks;
	}

	/** Position on the sphere of the disc (what, t, n). */
	static Vector position(DiskAbsolute[] disks, int what, int t, int n) {
		// Turns the matching disc's angles x into a frame; the c row of that frame is the disc's
		// position on the sphere.
		for(DiskAbsolute d : disks) if(d.what == what && d.t == t && d.n == n) return Sphere.euler(d.x).c;
		throw new AssertionError("no disc " + what + " " + t + " " + n);
	}

	static Vector position(DiskAbsolute[] disks, Unit unit) {
		// Unit discs are those with what 3, keyed by the unit's channel t and n.
		return position(disks, 3, unit.channel_t, unit.channel_n);
	}

	static double distance(Vector a, Vector b) {
		return Math.sqrt((a.x-b.x)*(a.x-b.x) + (a.y-b.y)*(a.y-b.y) + (a.z-b.z)*(a.z-b.z));
	}

	/** Hands a key event to the screen's own key listeners. */
	void key(int id, int code, char c) {
		run(() -> {
			// Calls the listeners directly instead of posting the event, so keyboard focus is not
			// needed; any id other than KEY_PRESSED is delivered as a release.
			KeyEvent e = new KeyEvent(screen, id, System.currentTimeMillis(), 0, code, c);
			for(KeyListener l : screen.getKeyListeners())
				if(id == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
		});
	}

	void mouse(int id, int x, int y, int clicks) {
		// dispatchEvent sends the event through the screen's normal mouse handling, with button 1
		// and no modifiers.
		run(() -> screen.dispatchEvent(new MouseEvent(screen, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1)));
	}

	static void await(BooleanSupplier condition) {
		// Polls on the calling thread every 20 ms and fails after 20 seconds; an interrupt also
		// fails the test.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch(InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static void run(Runnable r) {
		// Blocks until the event thread has run r; any failure, including r's own exception
		// wrapped by invokeAndWait, becomes an AssertionError.
		try { SwingUtilities.invokeAndWait(r); }
		catch(Exception e) { throw new AssertionError(e); }
	}

	static <T> T get(Callable<T> c) {
		// FutureTask catches the callable's exception itself, and once run returns the task is
		// done, so f.get() returns at once or rethrows that failure.
		FutureTask<T> f = new FutureTask<T>(c);
		run(f);
		try { return f.get(); }
		catch(Exception e) { throw new AssertionError(e); }
	}

	public void close() {
		// Units and controller close before the simulator they are connected to, and the window is
		// disposed last, on the event thread.
		for(Unit unit : units) unit.close();
		controller.close();
		simulator.close();
		run(() -> window.dispose());
	}
}
