/*
 * Shared static toolkit for the Swing user interface: fonts and colors taken from one Metal theme,
 * fixed sizes, class-path images, rectangle placement helpers, small drawing routines,
 * number-to-text formatters, and the mapping from math vectors and matrices to screen coordinates.
 * Font and color constants are built once when the class initializes, in declaration order, from
 * the theme field declared above them. The two image fields stay null until loadResources is
 * called, and stay null if their resources are absent. No drawing routine leaves the caller's
 * Graphics with a changed color or font.
 */
package pelrivo.layout;

import pelrivo.math.Matrix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalTheme;

// **************************************************************
//  
//  Class Layout
//
// **************************************************************


public class
Layout
{



// **************************************************************
//  Class variables
// **************************************************************


public static boolean auto_show = true;


/**
 * One shared theme instance; every font and color constant below reads from it during class
 * initialization, which runs in textual order, so it has to stay declared above them.
 */
public static final MetalTheme theme = new DefaultMetalTheme();


/**
 * Maps a color name, case-insensitively, to a packed RGB int; the eleven named colors come from
 * java.awt.Color and include the opaque alpha byte, while any other string falls through to a
 * hash. A null name throws NullPointerException at toLowerCase.
 */
public static int
hashColor(String color)
{
    color = color.toLowerCase();
    
    if (color.equals("white"))
        return Color.white.getRGB();
    if (color.equals("gray"))
        return Color.gray.getRGB();
    if (color.equals("black"))
        return Color.black.getRGB();
    if (color.equals("red"))
        return Color.red.getRGB();
    if (color.equals("blue"))
        return Color.blue.getRGB();
    if (color.equals("green"))
        return Color.green.getRGB();
    if (color.equals("yellow"))
        return Color.yellow.getRGB();
    if (color.equals("magenta"))
        return Color.magenta.getRGB();
    if (color.equals("cyan"))
        return Color.cyan.getRGB();
    if (color.equals("orange"))
        return Color.orange.getRGB();
    if (color.equals("pink"))
        return Color.pink.getRGB();

    // Negating the hash and masking with 0xffffff keeps the low 24 bits, so the same unknown name
    // always gives the same value between 0 and 0xFFFFFF, with the alpha byte left zero.
    return ((- color.hashCode()) & 0xffffff);
}



/**
 * Uppercases only the first character; an empty string returns empty, and "pelrivo" becomes
 * "Pelrivo".
 */
public static String
firstUpperCase(String text)
{
    if (text.length() == 0)
        return "";
    else
        return text.substring(0, 1).toUpperCase() + text.substring(1);
}



/**
 * Loads an image from the system class path and blocks until it has arrived, returning null when
 * the resource is not found.
 */
private static Image
load(String location, Component watcher)
{
    URL url = ClassLoader.getSystemResource(location);
    
    if (url == null)
    {
        return null;
    }
    else
    {
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        
        if (image == null)
        {
            return null;
        }
        else
        {
            // The tracker is tied to the caller's component; waiting on ID 0 holds this thread
            // until loading ends, and if the wait is interrupted the image is returned in whatever
            // state it has reached.
            MediaTracker tracker = new MediaTracker(watcher);
        
            tracker.addImage(image, 0);
    
            try
            {
                tracker.waitForID(0);
            }
            catch (InterruptedException exception)
            {
            }
    
            return image;
        }
    }
}


public static Image icon_png = null;
public static Image logo_png = null;


/**
 * Fills the two static image fields; it has to run before they are read, and a missing resource
 * leaves its field null.
 */
public static void
loadResources(Component watcher)
{
    icon_png = load("resources/icon.png", watcher);
    logo_png = load("resources/logo.png", watcher);
}



// **************************************************************
//  Constants and layout methods
// **************************************************************


public static final boolean TOOLTIPS = true;


/**
 * Java logical font names, which the runtime resolves to a proportional and a fixed-width face.
 */
public static final String SANSSERIF = "Dialog";
public static final String MONOSPACED = "DialogInput";


// ************************************************************** fonts


public static final Font fontControl = theme.getControlTextFont();
public static final Font fontUser = theme.getUserTextFont();

/**
 * Symbol and fixed fonts are monospaced but keep the user text size so they line up with
 * surrounding text.
 */
public static final Font fontSymbol = new Font(MONOSPACED, Font.ITALIC, fontUser.getSize());
public static final Font fontFixed = new Font(MONOSPACED, Font.PLAIN, fontUser.getSize());
public static final Font fontPlain = fontUser.deriveFont(Font.PLAIN);
public static final Font fontBold = fontUser.deriveFont(Font.BOLD);
public static final Font fontItalic = fontUser.deriveFont(Font.ITALIC);
/**
 * One point smaller than the user text font; several aliases below reuse it.
 */
public static final Font fontSmall = fontUser.deriveFont(Font.PLAIN, fontUser.getSize2D() - 1);

public static final Font fontMenu = fontSmall;
public static final Font fontButton = fontControl;
public static final Font fontCombo = fontPlain;
public static final Font fontViewer = new Font(fontControl.getName(), fontControl.getStyle(), 18);

public static final Font fontDebug = fontSmall;

/**
 * Twice the small font size; the title font below uses three times.
 */
public static final Font fontBanner = new Font(SANSSERIF, Font.BOLD | Font.ITALIC, 2*fontSmall.getSize());
public static final Font fontMain = fontSmall;
public static final Font fontMainBold = fontSmall.deriveFont(Font.BOLD);
public static final Font fontPelrivo = new Font(SANSSERIF, Font.BOLD | Font.ITALIC, 3*fontSmall.getSize());
public static final Font fontVersion = fontSmall;
public static final Font fontAbout = fontSmall;


// ************************************************************** colors


public static final Color colorBackground = theme.getControl();
public static final Color colorForeground = theme.getControlTextColor();

public static final Color colorBackgroundActive = theme.getPrimaryControlDarkShadow();
public static final Color colorForegroundActive = theme.getPrimaryControlHighlight();

public static final Color colorDesktop = theme.getWindowTitleBackground();
public static final Color colorAboutBanner = theme.getWindowBackground();

public static final Color colorSpace = new Color(0x18183c);
public static final Color colorGlobe = new Color(0x2e365a);


// ************************************************************** sizes


public static final int BROWSER_WIDTH = 400;
public static final int BROWSER_HEIGHT = 342;
public static final int SIMULATOR_HEIGHT = 180;
public static final int CONTROLLER_HEIGHT = 120;

public static final int SPACING_X = 24;
public static final int SPACING_Y = 16;

/**
 * Only top and bottom are read by getApplicationBounds, reserving 50 and 70 pixels of screen
 * height.
 */
private static final Insets APPLICATION_INSETS = new Insets(50, SPACING_X + 16, 70, SPACING_X + 16);


// ************************************************************** more sizes


public static final int BANNER = 40;

public static final int padx = 12;
public static final int tabx = 30;
public static final int pady = 12;

public static final int RESOLUTION = 60;

/**
 * Blend weights within this distance of 0 or 1 are snapped to the end color exactly.
 */
private static final double FADE_EPSILON = 0.02;
/**
 * Used by color() to map shading into two weight bands, 0.10 to 0.45 and 0.65 to 1.0.
 */
private static final double SPHERE_COLOR_DARKEST = 0.10;
private static final double SPHERE_COLOR_RANGE = 0.35;


// ************************************************************** drawing routines


public static Rectangle
getApplicationBounds()
{
    // Sizes the main window as a square of the available height plus the browser column and two
    // spacings. A 1920x1080 screen gives height 1080-50-70 = 960, width 960+400+48 = 1408 and x =
    // (1920-1408)/2 = 256, so (256, 50, 1408, 960); a screen narrower than that width makes x
    // negative.
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int height = screen.height - APPLICATION_INSETS.top - APPLICATION_INSETS.bottom;
    int width = height + BROWSER_WIDTH + 2*SPACING_X;
    return new Rectangle((screen.width - width)/2, APPLICATION_INSETS.top, width, height);
}



/**
 * Places the Dimension as a rectangle at the origin and delegates to the Rectangle version.
 */
public static Rectangle
center(Dimension bounds, Dimension frame)
{
    return center(new Rectangle(bounds), frame);
}



public static Rectangle
center(Rectangle bounds, Dimension frame)
{
    // Offsets are half the size difference, truncated: centering 200x100 in (0,0,800,600) gives
    // (300,250,200,100). A frame larger than bounds gets negative offsets and overhangs evenly.
    Point location = new Point(bounds.x + (bounds.width - frame.width)/2, bounds.y + (bounds.height - frame.height)/2);
    return new Rectangle(location, frame);    
}



/**
 * Clamps bounds into frame, changing the passed rectangle in place and returning that same object.
 */
public static Rectangle
fit(Rectangle frame, Rectangle bounds)
{
    // Shrinking comes first so the later shifts always have room; with frame (0,0,800,600) and
    // bounds (700,-20,300,100), y becomes 0, then the right edge 1000 exceeds 800 so x becomes
    // 500.
    if (bounds.width > frame.width)
        bounds.width = frame.width;
    if (bounds.height > frame.height)
        bounds.height = frame.height;
    
    if (bounds.x < frame.x)
        bounds.x = frame.x;
    if (bounds.y < frame.y)
        bounds.y = frame.y;
        
    if (bounds.x + bounds.width > frame.x + frame.width)
        bounds.x = frame.x + frame.width - bounds.width;
    if (bounds.y + bounds.height > frame.y + frame.height)
        bounds.y = frame.y + frame.height - bounds.height;
    
    return bounds;
}



/**
 * Colors a list cell: theme selection colors when selected, otherwise the list's own colors, and
 * copies the list's enabled state.
 */
public static JComponent
finishListCell(JComponent content, JList list, boolean selected)
{
    if (selected)
    {
        content.setBackground(theme.getPrimaryControl());
        content.setForeground(theme.getUserTextColor());
    }
    else
    {
        content.setBackground(list.getBackground());
        content.setForeground(list.getForeground());
    }
    content.setEnabled(list.isEnabled());
    
    return content;
}



public static void
drawBanner(Graphics g, Dimension bounds, String left, String right, boolean underline)
{
    Rectangle frame = new Rectangle(0, 0, bounds.width, bounds.height);
    
    // Works on a copy so the font and hint changes stay out of the caller's Graphics; the copy is
    // disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // left text
        g2.setFont(fontBanner);
        // Both texts share a baseline 8 pixels above the banner bottom, at y 32; the right text is
        // right-aligned by measuring it in the italic font it is drawn with, and the optional
        // underline runs at y 39 from padx to width minus padx.
        g2.drawString(left, frame.x + padx, frame.y + BANNER - 8);

        // right text
        g2.setFont(fontItalic);
        FontMetrics metrics = g2.getFontMetrics(g2.getFont());

        int width = metrics.stringWidth(right);
        g2.drawString(right, frame.x + frame.width - padx - width, frame.y + BANNER - 8);

        // underline
        if (underline)
            g2.drawLine(frame.y + padx, frame.y + BANNER - 1, frame.x + frame.width - padx, frame.y + BANNER - 1);
        g2.dispose();
}



public static void
drawIcon(Graphics g, Point location, Dimension size, Color color)
{
    // A null location or size defaults to the origin or a zero size before delegating.
    if (location == null)
    {
        location = new Point();
    }
    if (size == null)
    {
        size = new Dimension();
    }
    drawIcon(g, location.x, location.y, size.width, size.height, color);
}



public static void
drawIcon(Graphics g, int x, int y, int width, int height, Color color)
{
    // A null color draws nothing, not even the outline.
    if (color == null)
    {
        return; // blank
    }
    Color original = g.getColor();
    
    g.setColor(color);
    g.fillRect(x, y, width, height);

    g.setColor(Color.black);
    // Subtracting 1 keeps the outline inside the filled area, since drawRect covers width+1 by
    // height+1 pixels.
    g.drawRect(x, y, width - 1, height - 1);
    
    g.setColor(original);
}



/**
 * Draws only the black outline, with the same inset as the filled version.
 */
public static void
drawIcon(Graphics g, int x, int y, int width, int height)
{
    Color original = g.getColor();
    
    g.setColor(Color.black);
    g.drawRect(x, y, width - 1, height - 1);
    
    g.setColor(original);
}



public static void
drawText(Graphics g, String text, int x, int y)
{
    // Null or empty text draws nothing; y is the baseline of the first line and each following
    // line sits one font height lower.
    if (text == null || text.equals(""))
        return;
    
    FontMetrics metrics = g.getFontMetrics(g.getFont());
    
    String[] lines = lines(text);
    for (int i = 0; i < lines.length; i++)
    {
        g.drawString(lines[i], x, y + i*metrics.getHeight());
    }
}



/**
 * Splits on newlines, keeping empty lines; the appended newline lets the last segment end like the
 * others. "a\nb" gives ["a","b"], "a\n" gives ["a",""], and "" gives one empty line.
 */
public static String[]
lines(String text)
{
    Vector lines = new Vector();
    
    String buffer = text + "\n";
    while (! buffer.equals(""))
    {
        int index = buffer.indexOf("\n");
        String line = buffer.substring(0, index);
        buffer = buffer.substring(index+1);
        
        lines.addElement(line);
    }
    
    String[] data = new String[lines.size()];
    for (int i = 0; i < data.length; i++)
    {
        data[i] = (String) lines.elementAt(i);
    }
    
    return data;
}



public static String
getNumbered(int index, String text)
{
    // Adds "s" for every count except 1, so 1 gives "1 frame" while 0 and 2 give "0 frames" and "2
    // frames".
    return "" + index + " " + text + ((index == 1) ? "" : "s");
}



public static String
getTitle(String name)
{
    return name;
}



public static String
getTimeString(double time)
{
    // Rounds to tenths of a second, then formats m:ss.t with unbounded minutes; 75.46 rounds to
    // 755 tenths, 75500 ms, giving "1:15.5".
    int millis = ((int) Math.round(time*10))*100;        
    int t1 = millis/60000;
    int t2 = (millis/10000)%6;
    int t3 = (millis/1000)%10;
    int t4 = (millis/100)%10;
    return "" + t1 + ":" + t2 + t3 + "." + t4;
}



public static String
getTimeStringInteger(double time)
{
    // Rounds to tenths before dropping them, so 59.97 becomes 600 tenths, 60000 ms, and prints
    // "1:00" rather than "0:59".
    int millis = ((int) Math.round(time*10))*100;        
    int t1 = millis/60000;
    int t2 = (millis/10000)%6;
    int t3 = (millis/1000)%10;
    return "" + t1 + ":" + t2 + t3;
}



public static String
getHertzString(double hertz)
{
    // Rounds to whole hertz: 49.6 gives "@ 50 Hz".
    return "@ " + ((int) Math.round(hertz)) + " Hz";
}



public static String
getZoomString(double z)
{
    // Rounds to hundredths and always prints two decimals: 1.5 becomes 150 and "@ 1.50".
    int hundredths = (int) Math.round(z*100);
    
    int z1 = hundredths/100;
    int z2 = (hundredths/10)%10;
    int z3 = hundredths%10;
    
    return "@ " + z1 + "." + z2 + z3;
}



public static Point
scale(double z, pelrivo.math.Vector u)
{
	// Screen x takes the negated y component and screen y the negated x, both scaled by z and
	// truncated toward zero; z=2 and u=(3,1) give (-2,-6).
	return new Point((int) (-z*u.y), (int) (-z*u.x));
}



public static Point2D
scale2(double z, pelrivo.math.Vector u)
{
	// Same axis swap and negation as scale, kept in double precision.
	return new Point2D.Double(-z*u.y, -z*u.x);
}



public static AffineTransform
transform(Matrix m)
{
	// AffineTransform takes m00, m10, m01, m11, m02, m12, so columns a and b and translation c
	// each get the same swap and negation that scale applies to a vector.
	return new AffineTransform(- m.a.y, - m.a.x, - m.b.y, - m.b.x, - m.c.y, - m.c.x);
}



public static Color
fade(Color color1, Color color2, double m)
{
    // Snapping both ends also clamps weights outside 0..1, so m=-3 yields color1's channels and
    // m=2 yields color2's.
    if (m < FADE_EPSILON)
        m = 0.0;
    if (m > 1 - FADE_EPSILON)
        m = 1.0;
            
    // A null side returns the other color as is; both null returns null.
    if (color1 == null)
        return color2;
    if (color2 == null)
        return color1;

    // Channels blend linearly and truncate, and alpha is dropped; black to white at 0.5 gives 127
    // per channel.
    return new Color
    (
            (int) (m*color2.getRed() + (1-m)*color1.getRed()),
            (int) (m*color2.getGreen() + (1-m)*color1.getGreen()),
            (int) (m*color2.getBlue() + (1-m)*color1.getBlue())
                    
    );
}



/**
 * Shades between two colors with argument order reversed from fade: m is clamped to [-1,1],
 * positive values map into 0.65..1 and the rest into 0.10..0.45, and the result weights color2 by
 * that amount. A null color2 returns color1.
 */
public static Color
color(Color color2, Color color1, double m)
{
    if (color2 == null)
        return color1;
    
    if (m > 1)
        m = 1;
    if (-1 > m)
        m = -1;
        
    // m=1 gives 1.0, pure color2; m=0.5 gives 0.825; m=0 gives 0.45 and m=-1 gives 0.10, so there
    // is a jump at zero.
    if (m > 0)
        m = 1 - SPHERE_COLOR_RANGE*(1-m);
    else
        m = SPHERE_COLOR_DARKEST + SPHERE_COLOR_RANGE*(1+m);
    
    return fade(color1, color2, m);
}



};
