/*
 * Keeps one main window and its desktop pane as static state, built once by the static
 * initializer, along with the shared bounds, title and open and exit flags. connect and disconnect
 * pass requests to every registered listener, and show sizes the window either from stored bounds
 * or from the first visible internal frame. exit runs its cleanup at most once, however many close
 * events lead to it.
 */
package pelrivo;

import pelrivo.layout.Layout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

public abstract class Application {
    private static final String TITLE = "Pelrivo";

    /**
     * Reset to null by every connect call, including one with a null or empty address.
     */
    static String servertext_with_hash = null;

    /**
     * Listeners are called in registration order, by connect on a worker thread and by disconnect
     * on the event thread.
     */
    static Vector<Browser.ConnectionActionListener> listeners =
        new Vector<Browser.ConnectionActionListener>();

    // minimum application frame size
    private static final int MINIMUM_WIDTH = 640;
    private static final int MINIMUM_HEIGHT = 480;

    private static String title = "";
    private static Rectangle bounds = new Rectangle();
    private static Dimension screensize
    = Toolkit.getDefaultToolkit().getScreenSize();

    public static final JDesktopPane desktop = new JDesktopPane();
    public static final JFrame frame = new JFrame(TITLE);

    /**
     * Margins added around an internal frame's bounds in show: a 400x300 frame at (100,100) gives
     * a window of 408x336 at (96,68).
     */
    private static int FRAME_SUPPLEMENT_L = 4;
    private static int FRAME_SUPPLEMENT_R = 4;
    private static int FRAME_SUPPLEMENT_T = 32;
    private static int FRAME_SUPPLEMENT_B = 4;

    /**
     * opened stops show and hide from repeating work; exited makes exit run its cleanup once.
     */
    private static boolean opened = false;
    private static boolean exited = false;

    static {
        setBounds(Layout.getApplicationBounds());
        Layout.loadResources(frame);
        try {
            // Class.forName throws rather than returning null when the class is absent, so the
            // catch below leaves the default theme in place.
            Class c = Class.forName("javax.swing.plaf.metal.OceanTheme");
            if (c != null) {
                MetalLookAndFeel.setCurrentTheme((MetalTheme)c.newInstance());
            }
        } catch (Exception e) {
        }
        desktop.setBackground(Layout.colorDesktop);
        if (Layout.icon_png != null) {
            frame.setIconImage((new ImageIcon(Layout.icon_png)).getImage());
        }
        // Disposing on close fires windowClosed, which routes every close through exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(desktop);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                exit();
            }
        });
        exited = false;
    }

    /**
     * The event thread only starts a worker thread, which waits 200 ms, then clears the hash text
     * and calls each listener's connect off the event thread, or stops there for a null or empty
     * address.
     */
    public static void connect(final String address) {
        SwingUtilities.invokeLater(new Runnable() {
           public void run() {
               new Thread(new Runnable() {
                   public void run() {
                       try {
                           Thread.sleep(200);
                       } catch (InterruptedException e) {
                       }
                       servertext_with_hash = null;
                       if ((address == null) ||  address.equals(""))
                       {
                          return;
                       }

                       for (Browser.ConnectionActionListener listener:listeners) {
                           listener.connect(address);
                       }
                   }
               }).start();
           }
       });
    }

    /**
     * Listener disconnects run on the event thread.
     */
    public static void disconnect() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Browser.ConnectionActionListener listener:listeners) {
                    listener.disconnect();
                }
            }
        });
    }

    /**
     * A copy is returned so callers cannot change the stored bounds; null after setBounds().
     */
    public static Rectangle getBounds() {
        return bounds == null? null: new Rectangle(bounds);
    }

    public static void setBounds() {
        bounds = null;
    }

    /**
     * Scales the screen size, so 1920x1080 at 0.5 asks for 960x540 centered on the screen.
     */
    public static void setBounds(double scale) {
        setBounds(new Dimension((int)(screensize.width*scale),
                                (int)(screensize.height*scale)));
    }

    public static void setBounds(Dimension size) {
        setBounds(Layout.center(new Rectangle(screensize), size));
    }

    /**
     * The argument must not be null. The union with a 640x480 rectangle placed by Layout.center
     * makes the result at least 640x480, before Layout.fit sets it against the screen. The
     * parameter shadows the field, so the field is named through the class.
     */
    public static void setBounds(Rectangle bounds) {
        bounds = bounds.union(Layout.center(bounds, new Dimension(
                               MINIMUM_WIDTH, MINIMUM_HEIGHT)));
        Application.bounds = new Rectangle(Layout.fit(new Rectangle(screensize),
                                                      bounds));
    }

    public static String getTitle() { return title + ""; }

    public static void setTitle(String title) {
        // A null or empty title is stored as "" while the window shows the fixed name.
        if (title == null || title.length() == 0) {
            Application.title = "";
            frame.setTitle(TITLE);
        } else {
            Application.title = title;
            frame.setTitle(title);
        }
    }

    public static void exit() {
        // The test-and-set under the desktop lock lets only the first caller continue, so the
        // nested exit calls from frame.dispose and from the internal-frame listener return at
        // once.
        synchronized (desktop) {
            if (exited) {
                return;
            } else {
                exited = true;
            }
        }
        JInternalFrame[] frames = desktop.getAllFrames();
        for (int i = 0; i < frames.length; i ++) {
            frames[i].dispose();
        }
        frame.dispose();
        // A headless simulator, when present, is closed too.
        if (Simulator.headless_simulator != null) {
            Simulator.headless_simulator.close();
        }
    }

    /**
     * The opened flag is cleared by hide, or here when no internal frame is visible yet, so
     * repeated calls do nothing until then.
     */
    public static void show() {
        if (opened) {
            return;
        } else {
            opened = true;
        }
        // Without stored bounds, the window is sized from the first visible internal frame plus
        // the margins, and that frame is made to fill the desktop.
        if (Application.bounds == null) {
            JInternalFrame[] frames = desktop.getAllFrames();
            JInternalFrame mainframe = null;
            for (int i = 0; i < frames.length; i ++) {
                if (frames[i].isVisible()) {
                    mainframe = frames[i];
                    break;
                }
            }
            if (mainframe == null) {
                opened = false;
                return;
            }
            Rectangle bounds = mainframe.getBounds();
            bounds.x -= FRAME_SUPPLEMENT_L;
            bounds.y -= FRAME_SUPPLEMENT_T;
            bounds.width += FRAME_SUPPLEMENT_L + FRAME_SUPPLEMENT_R;
            bounds.height += FRAME_SUPPLEMENT_T + FRAME_SUPPLEMENT_B;
            frame.setBounds(Layout.fit(new Rectangle(screensize), bounds));
            frame.setResizable(mainframe.isResizable());
            frame.setVisible(true);
            mainframe.setFrameIcon(null);
            mainframe.setBounds(desktop.getBounds());
            mainframe.setMaximizable(true);
            // A vetoed maximize is ignored, which leaves the frame at the desktop bounds set
            // above.
            try {
                mainframe.setMaximum(true);
            } catch (PropertyVetoException e) {
            }
            // Closing this main internal frame ends the program.
            mainframe.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameClosed(InternalFrameEvent evt) {
                    exit();
                }
            });
            desktop.setSelectedFrame(mainframe);
        } else {
            // Stored bounds, already fitted to the screen by setBounds, are used as they are.
            frame.setBounds(bounds);
            frame.setVisible(true);
        }
    }

    public static void hide() {
        // Automatic showing is turned off even when the window is not open.
        Layout.auto_show = false;
        if (!opened) {
            return;
        } else {
            opened = false;
        }
        // With the listener added in Pelrivo, hiding the window also ends the program.
        frame.setVisible(false);
    }
}
