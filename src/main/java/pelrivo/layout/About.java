package pelrivo.layout;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

// **************************************************************
//  
//  Class About
//
// **************************************************************


public class
About
{



// **************************************************************
//  Class variables
// **************************************************************


/**
 * The same version as Pelrivo.VERSION, which sits in the default package and cannot be imported.
 */
private static final String VERSION = "1.4 (2021.01.28)";

/**
 * Lines are split at each \n by Layout.drawText.
 */
private static final String TEXT =
    "Discs slide over the surface of a sphere. Each team\n" +
    "tries to push the neutral ball into its own goal ball,\n" +
    "and its units must not touch any goal themselves.\n" +
    "\n" +
    "Teams are programs or players at the keyboard that join\n" +
    "a simulator over the network. The controller starts and\n" +
    "pauses the game, sets its options and shows the world.";


/**
 * The last argument, or null when there is none. The team programs take their server address
 * from the last argument in the same way.
 */
public static String
arg(String[] args)
{
    // An empty array gives null; otherwise the last argument whatever precedes it.
    return (args.length == 0) ? null : args[args.length - 1];
}



// **************************************************************
//  Instance variables and constructor
// **************************************************************


public final JInternalFrame frame = new MyInternalFrame(Layout.getTitle("About"), false, true, false, false);



public
About(final JFrame owner)
{
    // Closing only hides the frame, so it can be shown again from the controller's menu.
    frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    frame.setSize(Layout.BROWSER_WIDTH, Layout.BROWSER_HEIGHT);

    JPanel panel = new JPanel(new GridBagLayout())
    {
        public void
        paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The banner is drawn first so the logo and texts lie over it.
            Layout.drawBanner(g, getSize(), "About", "Pelrivo 1.4", true);

            // The logo, if any, stands left of the name and the version.
            int x = Layout.tabx;
            int y = Layout.BANNER + Layout.pady;
            int bottom = y;
            // Without a logo the name starts at tabx and only the text lines decide the height.
            if (Layout.logo_png != null)
            {
                g.drawImage(Layout.logo_png, x, y, this);
                // The name and version move right of the logo by its width plus padx.
                x += Layout.logo_png.getWidth(this) + Layout.padx;
                bottom += Layout.logo_png.getHeight(this);
            }

            FontMetrics metrics = g.getFontMetrics(Layout.fontPelrivo);
            g.setFont(Layout.fontPelrivo);
            g.drawString("Pelrivo", x, y + metrics.getAscent());
            y += metrics.getHeight();

            metrics = g.getFontMetrics(Layout.fontVersion);
            g.setFont(Layout.fontVersion);
            g.drawString("Version " + VERSION, x, y + metrics.getAscent());
            y += metrics.getHeight();

            metrics = g.getFontMetrics(Layout.fontAbout);
            g.setFont(Layout.fontAbout);
            // Starts below both the version line and the logo, whichever ends lower.
            Layout.drawText(g, TEXT, Layout.tabx, Math.max(y, bottom) + Layout.pady + metrics.getAscent());
        }
    };
    panel.setBackground(Layout.colorAboutBanner);

    // Without an owner the button hides this frame; the owner's hiding ends the application.
    JButton close = new MyButton("Close", false, 70);
    close.addActionListener(new ActionListener()
    {
        public void
        actionPerformed(ActionEvent event)
        {
            if (owner != null)
                owner.setVisible(false);
            else
                frame.setVisible(false);
        }
    });
    // Weights of 1 make the single cell fill the panel, so the button keeps to the bottom right
    // corner, pady and padx in from the edges.
    panel.add(close, new Constraints(0, 0, 1, 1, 1, 1, new Insets(0, 0, Layout.pady, Layout.padx),
                                     GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE));

    frame.setContentPane(panel);
}



};
