/*
 * Checks, on a live simulator and windowed controller from ScreenFixture, that a unit's debug
 * drawings reach the painted screen only while its Debug menu item is ticked. It also checks that
 * a Break stops the running game only when a unit registered with the controller sends it. Painter
 * sends a green circle each time through its loop, and one Break whenever the test sets its flag.
 */
package pelrivo;

import pelrivo.debug.Break;
import pelrivo.debug.Circle;
import pelrivo.math.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.ScreenFixture.*;

class ScreenDebugTest {

	/** Draws a green circle around itself each step, and a Break when asked. */
	static class Painter extends Unit {
		/**
		 * Set by the test thread and cleared by the unit's loop, so each set yields one Break.
		 */
		volatile boolean pause = false;
		Painter(String name) { super(name, name, 0xff0000); }
		protected void loop() {
			while(look()) {
				debug(new Circle(new Vector(0, 0, 1), 0.3), 0x00ff00);
				if(pause) { pause = false; debug(new Break()); }
			}
		}
	}

	@Test
	void debugItemsShowOnlyWhenTicked() throws Exception {
		Painter unit = new Painter("Painter");
		try(ScreenFixture f = new ScreenFixture(unit)) {
			// Registers the unit unticked, so no green may be painted until its Debug item is
			// clicked.
			f.controller.debug(unit, false);
			f.controller.follow(unit);
			f.state(1);
			f.click("View", "Follow Mode");
			f.state(2);
			await(() -> f.controller.time() > 0.5);
			assertEquals(0, count(f.paint(), GREEN));
			f.click("Debug", "Painter");
			await(() -> count(f.paint(), GREEN) > 100);
			f.click("Debug", "Debug None");
			await(() -> count(f.paint(), GREEN) == 0);
			f.click("Debug", "Debug All");
			await(() -> count(f.paint(), GREEN) > 100);
		}
	}

	@Test
	void breakPausesRunningGame() throws Exception {
		Painter unit = new Painter("Breaker"), stranger = new Painter("Stranger");
		try(ScreenFixture f = new ScreenFixture(unit, stranger)) {
			f.controller.debug(unit, false);
			f.state(1);
			f.state(2);
			await(() -> f.controller.time() > 0.3);
			// only units registered with the controller reach it
			stranger.pause = true;
			await(() -> !stranger.pause);
			double time = f.controller.time();
			await(() -> f.controller.time() > time + 0.3);
			assertEquals(2, f.simulator.state());
			unit.pause = true;
			await(() -> f.controller.state() == 1);
			assertEquals(1, f.simulator.state());
		}
	}
}
