/*
 * Tests the keyboard-driven Human unit. Keys records every engine action it sends, so the tests
 * can check what each key event produced. One test runs a real game through ScreenFixture and
 * checks that holding Up moves the unit. Another covers how held keys add up, what is ignored,
 * what losing focus does and what happens when a unit is assigned no controls. The last checks how
 * letter controls bind to keycodes.
 */
package pelrivo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.ScreenFixture.*;

class HumanTest {

	/** A keyboard unit that records the engine actions the keys send. */
	static class Keys extends Human {
		/**
		 * java.util.Vector's methods are synchronized, so the test thread can safely read actions
		 * added from other threads.
		 */
		final java.util.Vector<String> actions = new java.util.Vector<String>();
		Keys(String name, Controls controls) { super(name, name, 0xff0000, controls); }
		/**
		 * Records the action, then still sends it, so the unit really moves.
		 */
		protected void action(double u, double left, double right) {
			actions.add(u + " " + left + " " + right);
			super.action(u, left, right);
		}
		String last() { return actions.isEmpty() ? null : actions.lastElement(); }
	}

	@Test
	void keysDriveUnit() throws Exception {
		Keys human = new Keys("Keyboard", Human.Controls.CRSR);
		try(ScreenFixture f = new ScreenFixture(human)) {
			// State 1 and then 2, so the game is running before any key is pressed.
			f.state(1);
			f.state(2);
			await(() -> f.controller.time() > 0.3);
			pelrivo.math.Vector start = position(f.disks(), human);
			f.key(KEY_PRESSED, VK_UP, CHAR_UNDEFINED);
			// Up alone drives both engines at the engine maximum, 10.
			assertEquals("0.0 10.0 10.0", human.last());
			await(() -> distance(start, position(f.disks(), human)) > 0.05);
			f.key(KEY_RELEASED, VK_UP, CHAR_UNDEFINED);
			assertEquals("0.0 0.0 0.0", human.last());
		}
	}

	/** Held keys add up; repeats and unknown releases send nothing; losing the focus stops all. */
	@Test
	void keyboardListenerRules() throws Exception {
		Keys human = new Keys("Keyboard", Human.Controls.CRSR);
		try(ScreenFixture f = new ScreenFixture(human)) {
			f.state(1);
			// Waits until the engine maximum is known, because the expected numbers below scale
			// with it.
			await(() -> human.option("unit.engine.max") == 10);
			f.key(KEY_PRESSED, VK_UP, CHAR_UNDEFINED);
			f.key(KEY_PRESSED, VK_LEFT, CHAR_UNDEFINED);
			// Up gives 10 on each engine; Left takes 5 off the left engine and adds 5 to the
			// right, giving 5 and 15.
			assertEquals("0.0 5.0 15.0", human.last());
			int sent = human.actions.size();
			// A repeated press, a release of a key never pressed and an unbound letter each leave
			// the action count unchanged.
			f.key(KEY_PRESSED, VK_UP, CHAR_UNDEFINED);
			f.key(KEY_RELEASED, VK_DOWN, CHAR_UNDEFINED);
			f.key(KEY_PRESSED, VK_A, 'a');
			assertEquals(sent, human.actions.size());
			f.key(KEY_RELEASED, VK_UP, CHAR_UNDEFINED);
			// Without Up, only the turn is left: -5 and 5.
			assertEquals("0.0 -5.0 5.0", human.last());
			f.key(KEY_PRESSED, VK_CONTROL, CHAR_UNDEFINED);
			assertEquals("-0.025 -5.0 5.0", human.last());
			f.key(KEY_PRESSED, VK_SHIFT, CHAR_UNDEFINED);
			// Shift's charge of 1.0 replaces Control's -0.025 instead of adding to it.
			assertEquals("1.0 -5.0 5.0", human.last());
			// the screen's focus shows the controls active; losing it releases every key
			KeyboardListener listener = (KeyboardListener)Human.listener;
			focus(f, FocusEvent.FOCUS_GAINED);
			assertTrue(listener.screen_active);
			focus(f, FocusEvent.FOCUS_LOST);
			assertFalse(listener.screen_active);
			// Losing focus releases every key, so all three values drop to zero.
			assertEquals("0.0 0.0 0.0", human.last());
			sent = human.actions.size();
			f.key(KEY_RELEASED, VK_SHIFT, CHAR_UNDEFINED);
			// Shift is already released, so releasing it again sends nothing.
			assertEquals(sent, human.actions.size());
			// a unit assigned no controls stops and no longer listens
			f.key(KEY_PRESSED, VK_UP, CHAR_UNDEFINED);
			// Up is held here, and assigning no controls still sends a full stop.
			Human.assign(human, null);
			assertEquals("0.0 0.0 0.0", human.last());
			f.key(KEY_RELEASED, VK_UP, CHAR_UNDEFINED);
			sent = human.actions.size();
			f.key(KEY_PRESSED, VK_UP, CHAR_UNDEFINED);
			assertEquals(sent, human.actions.size());
		}
	}

	/**
	 * Calls each focus listener directly, with no real focus change needed.
	 */
	private static void focus(ScreenFixture f, int id) {
		run(() -> {
			FocusEvent e = new FocusEvent(f.screen, id);
			for(FocusListener l : f.screen.getFocusListeners())
				if(id == FocusEvent.FOCUS_GAINED) l.focusGained(e); else l.focusLost(e);
		});
	}

	/**
	 * Returns the slot that a key press of this code and character maps to.
	 */
	private static int check(Human.Controls controls, int code, char c) {
		return controls.check(new KeyEvent(new JPanel(), KEY_PRESSED, 0, 0, code, c));
	}

	/** Letter controls bind a slot to the first keycode typing its letter, for good. */
	@Test
	void controlsBindLetters() {
		Human.Controls wasd = new Human.Controls("wsad+");
		// A slot that has not been bound yet reports its key text as "\0".
		assertEquals("\0", wasd.getKeyText(5));
		assertEquals(Human.Controls.FORWARD, check(wasd, VK_W, 'w'));
		// Once W has been pressed, the slot takes that keycode's text.
		assertEquals("W", wasd.getKeyText(0));
		assertEquals(Human.Controls.RIGHT, check(wasd, VK_D, 'd'));
		assertEquals(Human.Controls.NONE, check(wasd, VK_Q, 'q'));
		// a key whose text is a word compares by its typed character
		assertEquals(Human.Controls.POSITIVE, check(wasd, VK_ADD, '+'));
		assertEquals(KeyEvent.getKeyText(VK_ADD), wasd.getKeyText(4));
		assertEquals(Human.Controls.NONE, check(new Human.Controls((String)null), VK_W, 'w'));
		assertNull(wasd.getKeyText(6));
		Human.Controls numbers = new Human.Controls("8");
		assertEquals(Human.Controls.FORWARD, check(numbers, VK_NUMPAD8, '8'));
		// The first keycode that typed '8' keeps the slot, so VK_8 no longer matches it, even
		// though it types the same character.
		assertEquals(Human.Controls.NONE, check(numbers, VK_8, '8'));
	}
}
