package pelrivo;

import pelrivo.serial.DiskAbsolute;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.ScreenFixture.*;

class StoredViewTest {

	/**
	 * The largest displacement of any disc of a. position throws if b lacks one of a's discs.
	 */
	private static double moved(DiskAbsolute[] a, DiskAbsolute[] b) {
		double d = 0;
		for(int i = 0; i < a.length; i++)
			d = Math.max(d, distance(position(a, a[i].what, a[i].t, a[i].n), position(b, a[i].what, a[i].t, a[i].n)));
		return d;
	}

	/** Runs until the driver has moved away from the stored discs. */
	private static void runAway(ScreenFixture f, DiskAbsolute[] stored) {
		f.state(2);
		// Both conditions must hold, so the game has run and the driver has moved more than 0.02
		// away from the stored place.
		await(() -> f.controller.time() > 0.5 && moved(stored, f.disks()) > 0.02);
	}

	/** The stored view is back: paused, time 0, the discs where they were. */
	private static void restored(ScreenFixture f, DiskAbsolute[] stored) {
		// Exactly 0: a restore resets the clock rather than only pausing it.
		await(() -> f.controller.state() == 1 && f.controller.time() == 0);
		assertEquals(1, f.simulator.state());
		DiskAbsolute[] now = f.disks();
		assertEquals(stored.length, now.length);
		// Positions pass through text and back, so they are compared within 1e-6.
		assertTrue(moved(stored, now) < 1e-6);
	}

	@Test
	void storedViewPausesAndResets() throws Exception {
		Driver unit = new Driver("Driver", 0xff0000);
		unit.left = unit.right = 10;
		try(ScreenFixture f = new ScreenFixture(unit)) {
			f.state(1);
			DiskAbsolute[] stored = f.disks();
			String text = get(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			// The copied text of the paused start becomes view 1.
			f.controller.view(1, text);
			runAway(f, stored);
			f.controller.view(1);
			restored(f, stored);
			// text that is no view leaves the stored one; a digit key applies it
			f.controller.view(1, "junk");
			runAway(f, stored);
			f.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_1, '1');
			restored(f, stored);
			// null removes the view.
			f.controller.view(1, null);
			assertNull(f.screen.views.get("1"));
		}
	}
}
