import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelrivo.WindowKit.edt;
import static pelrivo.WindowKit.find;
import static pelrivo.WindowKit.poll;

import pelrivo.Application;
import pelrivo.layout.About;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;

/** The About window of the main entry point. */
class PelrivoTest {

	@Test
	void aboutWindowIsSizedShownAndClosesTheApplication() throws Exception {
		// arg gives null for no arguments and "b" for {"a", "b"}.
		assertNull(About.arg(new String[0]));
		assertEquals("b", About.arg(new String[] {"a", "b"}));

		// A show with no internal frame visible yet shows nothing and leaves the next show to work.
		Application.setBounds();
		edt(() -> Application.show());
		assertFalse(edt(() -> Application.frame.isShowing()));
		edt(() -> Pelrivo.main(new String[0]));
		JInternalFrame about = edt(() -> Arrays.stream(Application.desktop.getAllFrames())
			.filter(f -> "About".equals(f.getTitle())).findFirst().get());
		// The application frame takes its size from the About frame, 400x342, plus its borders.
		poll("shown", () -> Application.frame.isShowing() && about.isShowing() && about.isMaximum());
		// 408x378 is the About frame's 400x342 plus 8 by 36 of frame borders.
		assertEquals(new Dimension(408, 378), edt(() -> Application.frame.getSize()));
		assertFalse(about.isClosable());

		// Close hides the application frame, which ends the application.
		edt(() -> find(about.getContentPane(), JButton.class, b -> "Close".equals(b.getText())).doClick());
		// The frame stops being displayable once disposed, which is what ending the application
		// looks like here.
		poll("exited", () -> !Application.frame.isDisplayable());
		assertTrue(edt(() -> !about.isDisplayable()));
	}
}
