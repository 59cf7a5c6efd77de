package pelrivo;

import pelrivo.layout.Layout;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.ScreenFixture.*;

class ViewerTest {

	/**
	 * Exact match with the layout's globe colour, with alpha masked off.
	 */
	private static boolean globe(int c) { return c == (Layout.colorGlobe.getRGB() & 0xffffff); }

	private static int near(BufferedImage image, int radius) {
		// Red pixels in a 2·radius square around the centre; radius 40 gives an 80×80 square.
		// getSubimage throws if the square leaves the image.
		return count(image.getSubimage(image.getWidth()/2 - radius, image.getHeight()/2 - radius, 2*radius, 2*radius), RED);
	}

	private static int colours(BufferedImage image) {
		HashSet<Integer> set = new HashSet<Integer>();
		for(int x = 0; x < image.getWidth(); x++)
			for(int y = 0; y < image.getHeight(); y++) set.add(image.getRGB(x, y));
		return set.size();
	}

	@Test
	void drawsDiscsAndZoomsFollowsAntialiases() throws Exception {
		Driver red = new Driver("Red", 0xff0000);
		try(ScreenFixture f = new ScreenFixture(red, new Driver("Blue", 0x0000ff))) {
			// no session: no globe, no discs
			assertEquals(0, count(f.paint(), ViewerTest::globe));
			f.state(1);
			await(() -> count(f.paint(), ViewerTest::globe) > 1000 && count(f.paint(), RED) > 0);
			// follow the red unit: its disc comes to the centre
			f.controller.follow(red);
			f.click("View", "Follow Mode");
			await(() -> near(f.paint(), 12) > 20);
			int zoom1 = near(f.paint(), 40);
			f.click("View", "Zoom", "... to 2.00");
			// Twice the zoom gives four times the disc area. Requiring more than 3 times leaves
			// room for edge pixels.
			assertTrue(near(f.paint(), 40) > 3 * zoom1);
			// following the game ball moves the red unit away from the centre
			f.controller.follow(null, 1);
			assertEquals(0, near(f.paint(), 12));
			int smooth = colours(f.paint());
			f.click("View", "Antialiasing");
			assertFalse(f.selected("View", "Antialiasing"));
			// Without antialiasing, the blended edge shades go, so fewer distinct colours remain.
			assertTrue(colours(f.paint()) < smooth);
			// a hidden viewer drops the session and gets it back from its cache when shown
			run(() -> f.controller.viewer.setVisible(false));
			await(() -> count(f.paint(), ViewerTest::globe) == 0);
			run(() -> f.controller.viewer.setVisible(true));
			await(() -> count(f.paint(), ViewerTest::globe) > 1000 && count(f.paint(), RED) > 0);
		}
	}

	@Test
	void fullScreenAndBack() throws Exception {
		try(ScreenFixture f = new ScreenFixture()) {
			Dimension size = f.controller.viewer.getSize();
			f.controller.fullscreen(true);
			await(f.controller::fullscreen);
			// In full screen, the screen's window is wider than the viewer frame was.
			await(() -> get(() -> SwingUtilities.getWindowAncestor(f.screen).getSize().width > size.width));
			// resizing the viewer in full screen is kept for later
			f.controller.viewer_setSize(400, 300);
			assertEquals(size, f.controller.viewer.getSize());
			// Escape leaves full screen into the viewer frame at the stored size
			f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
			// The key is handled inside invokeAndWait, so the result can be checked with no wait.
			assertFalse(f.controller.fullscreen());
			assertSame(f.screen, f.controller.viewer.getContentPane());
			assertEquals(new Dimension(400, 300), f.controller.viewer.getSize());
			// and without a resize the frame gets its size back
			f.controller.fullscreen(true);
			await(f.controller::fullscreen);
			f.controller.fullscreen(false);
			await(() -> !f.controller.fullscreen());
			// Flushes the event queue so that queued resizing is done before the size is read.
			run(() -> {});
			assertEquals(new Dimension(400, 300), f.controller.viewer.getSize());
			assertTrue(f.screen.isShowing());
		}
	}

	/** Double-click picks a registered unit's disc, else enters follow mode; a drag leaves it. */
	@Test
	void screenMessages() throws Exception {
		Driver a = new Driver("Alpha", 0xff0000), b = new Driver("Beta", 0x00ff00);
		try(ScreenFixture f = new ScreenFixture(a, b)) {
			// Only Alpha is registered; Beta is not.
			f.controller.debug(a, false);
			f.state(1);
			await(() -> count(f.paint(), RED) > 0);
			// The centre of the screen, where the followed disc is drawn.
			int x = f.screen.getWidth() / 2, y = f.screen.getHeight() / 2;
			// bring Beta to the centre, then leave follow mode there
			f.controller.follow(b);
			f.click("View", "Follow Mode");
			f.paint();
			f.click("View", "Follow Mode");
			assertFalse(f.selected("View", "Follow Mode"));
			// Beta is not registered for debugging: the double-click enters follow mode
			f.mouse(MouseEvent.MOUSE_CLICKED, x, y, 2);
			await(() -> f.selected("View", "Follow Mode"));
			assertFalse(f.selected("Debug", "Alpha"));
			// a drag turns the globe and leaves follow mode
			f.mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
			f.mouse(MouseEvent.MOUSE_DRAGGED, x + 40, y, 0);
			await(() -> !f.selected("View", "Follow Mode"));
			// a double-click on the registered Alpha toggles its debug item
			f.controller.follow(a);
			f.click("View", "Follow Mode");
			f.paint();
			f.mouse(MouseEvent.MOUSE_CLICKED, x, y, 2);
			await(() -> f.selected("Debug", "Alpha"));
			// getDebugState returns a Boolean, compared with TRUE.
			assertEquals(Boolean.TRUE, f.controller.getDebugState(a));
			assertTrue(f.selected("View", "Follow Mode"));
		}
	}
}
