/*
 * Starts the program by loading Application, dropping its stored bounds, wiring the main window so
 * that hiding it ends the program, and showing an About window centered on the screen with no
 * close control.
 */
import pelrivo.Application;
import pelrivo.layout.About;
import pelrivo.layout.Layout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

public final class Pelrivo {
    public static final String VERSION = "1.4 (2021.01.28)";

    public static void main(String[] argv) {
        new Pelrivo();
    }

    private Pelrivo() {
        // Null bounds make Application.show size the window from its first visible internal frame.
        Application.setBounds();

        JFrame frame = (JFrame)Application.desktop.getTopLevelAncestor();
        final About about = new About(frame);

        // Replaces the dispose-on-close set in Application, so a close or Application.hide both
        // reach componentHidden and then exit.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent evt) {
                Application.exit();
            }
        });

        Dimension screensize
        = Toolkit.getDefaultToolkit().getScreenSize();
        about.frame.setBounds(
        pelrivo.layout.Layout.center(
        new Rectangle(screensize), about.frame.getSize()));

        about.frame.setClosable(false);
        about.frame.show();
    }
}
