/*
 * Starts a Session whose last argument is a bare port, adds a LazyLosers team and starts the game.
 * It then polls on the event thread until the game runs and the simulator holds three channels and
 * one control. It also checks that the simulator, controller and viewer frames all show inside the
 * single Application desktop. The finally block closes the session, controller and simulator and
 * exits the Application, even when a check fails.
 */
package pelrivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelrivo.WindowKit.freePort;
import static pelrivo.WindowKit.poll;

import pelrivo.team.LazyLosers;

import org.junit.jupiter.api.Test;

/** A session: simulator, controller, viewer and a team in one window, started on ":port". */
class SessionTest {

	@Test
	void sessionStartsTheGameInOneWindow() throws Exception {
		int port = freePort();
		// The last argument is the address; a bare port starts a local simulator on it.
		Session s = new Session("Test", new String[] {"ignored", ":" + port});
		LazyLosers team = new LazyLosers();
		try {
			assertEquals("localhost:" + port, s.simulator.address);
			assertTrue(s.add(team));
			s.show();
			s.start();

			// State 2 is the running game, and a time above 0 shows the controller's clock has
			// started advancing.
			poll("running", () -> s.simulator.state() == 2 && s.controller.state() == 2 && s.controller.time() > 0);
			poll("units and controller joined", () -> s.simulator.getNumberOfChannels() == 3
				&& s.simulator.getNumberOfControls() == 1 && team.hovlets[2].state == Hovlet.CONNECTED);
			assertEquals("localhost:" + port, s.controller.servertext);
			poll("one window", () -> Application.frame.isShowing() && s.browser.isShowing()
				&& s.simulator.frame.isShowing() && s.controller.frame.isShowing() && s.controller.viewer.isShowing());
			assertSame(Application.desktop, s.controller.viewer.getDesktopPane());
			assertSame(Application.desktop, s.controller.frame.getDesktopPane());
			assertSame(Application.desktop, s.simulator.frame.getDesktopPane());
		} finally {
			s.close();
			s.controller.close();
			s.simulator.close();
			Application.exit();
		}
	}
}
