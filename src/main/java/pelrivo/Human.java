/*
 * Runs a unit driven from the keyboard. Each Human adds a Display panel that lists its keys, and
 * registers its Controls with one KeyboardListener shared by all instances, which turns pressed
 * keys into engine and charge commands. The panel hands its key events to that listener, and when
 * it loses focus all keys are released so no unit keeps moving. On every look the loop places
 * debug labels over the visible units, and main builds a session holding a single Human team.
 */
package pelrivo;

import pelrivo.debug.Text;
import pelrivo.layout.Layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Units operated by humans interacting with graphical user interface.
 */
public class Human extends Unit {

    /** An entity to listen for keys and perform actions. */
    public static final KeyListener listener = new KeyboardListener();

    private static final int       padx     = 12;
    private static final int       tabx     = 30;
    /**
     * Size of the colour icon each Display draws; its height also sets how far the legend text
     * sits below the icon's top.
     */
    private static final Dimension iconsize = new Dimension(20, 11);

    /**
     * Assign a list of keys to move and turn a unit.
     *
     * @param  unit
     * @param  controls  <code>null</code> to discard unit.
     * @see    Unit
     * @see    Controls
     */
    public static final void assign(Unit unit, Controls controls) {
        ((KeyboardListener)listener).assign(unit, controls);
    }

    /**
     * Release all keys and stop all controlled units.
     */
    public static final void untype() {
        ((KeyboardListener)listener).untype();
    }

    /**
     * =const.
     */
    public Human() {
        // Chains down to the four-argument constructor, so the unit is named and titled "Human",
        // gets a colour hashed from that title and is bound to the cursor keys.
        this( "Human" );
    }

    /**
     * =const.
     */
    public Human(String name) {
        this( name, name );
    }

    /**
     * =const.
     */
    public Human(String name, String title) {
        // The colour is derived from the title, so callers that pass no colour still get one.
        this( name, title, hashColor(title) );
    }

    /**
     * =const.
     */
    public Human(String name, int color) {
        this( name, name, color );
    }

    /**
     * =const.
     */
    public Human(String name, String title, int color) {
        // Supplies the cursor-key controls, so every constructor except the four-argument one
        // called with null registers the unit with the shared listener.
        this(name, title, color, Controls.CRSR);
    }

    /**
     * =const.
     *
     * @param name
     * @param title
     * @param color
     * @param controls  <code>null</code> to not assign the unit.
     */
    public Human(String name, String title, int color, Controls controls) {
        super(name, title, color);
        // With null controls the unit is never put in the listener's map, so no key reaches it,
        // and its legend prints "null" instead of key rows.
        if (controls != null) {
            assign(this, controls);
        }
        // The panel gets the same Controls object that was assigned, so its legend reads the key
        // bindings the listener checks.
        main.add(new Display(controls), "Center");
    }

    /**
     * Repeats while look() returns true. Each pass writes floating debug labels at the position of
     * the visible units and then passes this unit's padded title to action.
     */
    protected void loop() {
        while (look()) {
            /* statistics */
            for (int i = 0; i < pucks.length; i++) {
                // Only units with a known position get a label, since the text is anchored at
                // puck.X.c.
                if (pucks[i].what == Puck.UNIT) {
                    if (pucks[i].X != null) {
                        Puck puck = pucks[i];
                        if (puck == self) {
                            // Over its own unit the label shows the energy value with two
                            // decimals, for example 3.14159 as "3.14".
                            debug(new Text(puck.X.c, format_(energy), 2.2), -1);
                        } else {
                            // Other units are labelled only if their message has two spaces at
                            // both ends. That is the same form this loop passes to action below,
                            // so messages in any other form stay hidden.
                            if ((puck.message.startsWith("  "))
                            && (puck.message.endsWith  ("  "))) {
                                debug(new Text(puck.X.c, puck.message, 2.2), -1);
                            }
                        }
                    }
                }
            }
            /* display self */
            action("  "+title+"  ");
        }
    }

    /**
     * Truncates rather than rounds to two decimals. It scales by 100 and splits the integer into a
     * whole part and two digits: for 2.999 it gets i = 299, I = 2, d1 = 9, d2 = 9 and returns
     * "2.99".
     */
    private static String format_(double d) {
        int i = (int)(d*100);
        int I = i/100;
        int d1 =  i/10%10;
        int d2 =  i   %10;
        return ""+I+"."+d1+""+d2;
    }

    /**
     * Team built from a name only; the three other team arguments are passed as null.
     */
    private static class Humans extends Team {
        public Humans(String name) {
            super(name, null, null, null);
        }
    }

    /** Keys for movement and energy management. */
    public static class Controls {
        /** Usual cursor keys. */
        public static final Controls CRSR = new Controls(
                KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
                KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL
            );

        /** Code for no action. */
        static final int NONE = 0;
        /** Code for forward. */
        static final int FORWARD = 1;
        /** Code for backward. */
        static final int BACK = 2;
        /** Code for turn left. */
        static final int LEFT = 3;
        /** Code for turn right. */
        static final int RIGHT = 4;
        /** Code for charging. */
        static final int POSITIVE = 8;
        /** Code for discharging. */
        static final int NEGATIVE = 9;

        /** Keycode. */
        int forward  = KeyEvent.VK_UNDEFINED;
        /** Keycode. */
        int back     = KeyEvent.VK_UNDEFINED;
        /** Keycode. */
        int left     = KeyEvent.VK_UNDEFINED;
        /** Keycode. */
        int right    = KeyEvent.VK_UNDEFINED;
        /** Keycode. */
        int positive = KeyEvent.VK_UNDEFINED;
        /** Keycode. */
        int negative = KeyEvent.VK_UNDEFINED;

        /** Usual letter keys. */
        private String controls = "\0\0\0\0\0\0";

        /**
         * Assign standard keys.
         *
         * @param keys  an empty <code>String</code> to not assign any keys.
         */
        public Controls(String keys) {
            // A null key string leaves the six fallback letters as NUL characters and every
            // keycode undefined.
            if (keys == null) {
                return;
            }
            // Uppercases the letters and pads them with NULs before cutting to six. So "wsad"
            // gives "WSAD" plus two NULs, and letters past the sixth are dropped. The index order
            // is forward, back, left, right, positive, negative.
            controls = (keys.toUpperCase()+controls).substring(0, 6);
        }

        /**
         * Assign keycodes.
         *
         * @param forward   {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         * @param back      {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         * @param left      {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         * @param right     {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         * @param positive  {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         * @param negative  {@link java.awt.event.KeyEvent#VK_UNDEFINED} for none.
         */
        public Controls(
            int forward, int back, int left, int right,
            int positive, int negative
         ) {
            // Keycodes given here take precedence, and the fallback letters stay NUL, so undefined
            // slots have no letter to learn from.
            this.forward = forward;
            this.back    = back;
            this.left    = left;
            this.right   = right;
            this.positive = positive;
            this.negative = negative;
        }

        /**
         * This string describes a key together with standard keys.<p>
         *
         * &nbsp; Range is 0 .. 5
         */
        public String getKeyText(int i) {
            // Slots 0 to 5 follow the order forward, back, left, right, positive, negative. A slot
            // shows its keycode's name once a keycode is set, and otherwise its fallback letter.
            if       (i == 0) {
                if (forward != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(forward);
                } else {
                    return ""+controls.charAt(0);
                }
            } else if (i == 1) {
                if (back != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(back);
                } else {
                    return ""+controls.charAt(1);
                }
            } else if (i == 2) {
                if (left != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(left);
                } else {
                    return ""+controls.charAt(2);
                }
            } else if (i == 3) {
                if (right != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(right);
                } else {
                    return ""+controls.charAt(3);
                }
            } else if (i == 4) {
                if (positive != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(positive);
                } else {
                    return ""+controls.charAt(4);
                }
            } else if (i == 5) {
                if (negative != KeyEvent.VK_UNDEFINED) {
                    return KeyEvent.getKeyText(negative);
                } else {
                    return ""+controls.charAt(5);
                }
            } else {
                // Any index outside 0 to 5 yields null.
                return null;
            }
        }

        /**
         * Check if passed key is activated.
         */
        int check(KeyEvent event) {
            // Key names of one character are used as they are. Longer names fall back to the typed
            // character, so c becomes an uppercase candidate to compare with the fallback letters.
            String text = KeyEvent.getKeyText(event.getKeyCode()).toUpperCase();
            char c = (text.length() == 1 ? text : (""+event.getKeyChar()).toUpperCase()).charAt(0);

            /* get default */
            if (forward  == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(0)) forward  = event.getKeyCode();
            // Each slot that is still undefined and whose fallback letter equals c is bound to
            // this event's keycode; forward is handled just above. The binding stays in this
            // Controls object, so later checks match by keycode and getKeyText shows the key name
            // from then on.
            if (back     == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(1)) back     = event.getKeyCode();
            if (left     == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(2)) left     = event.getKeyCode();
            if (right    == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(3)) right    = event.getKeyCode();
            if (positive == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(4)) positive = event.getKeyCode();
            if (negative == KeyEvent.VK_UNDEFINED && c ==
                    controls.charAt(5)) negative = event.getKeyCode();

            // The first slot whose keycode equals the event's wins, in the order forward, back,
            // left, right, positive, negative. The listener only tests the result against NONE to
            // decide whether to send a new command.
            if       (event.getKeyCode() == forward ) {
                return FORWARD;
            } else if (event.getKeyCode() == back    ) {
                return BACK;
            } else if (event.getKeyCode() == left    ) {
                return LEFT;
            } else if (event.getKeyCode() == right   ) {
                return RIGHT;
            } else if (event.getKeyCode() == positive) {
                return POSITIVE;
            } else if (event.getKeyCode() == negative) {
                return NEGATIVE;
            } else {
                return NONE;
            }
        }
    }

    /**
     * Legend panel for the unit's keys. It takes keyboard focus when clicked, and is drawn
     * highlighted while it has focus or while the listener's screen_active flag is set.
     */
    private class Display extends JPanel {
        final String CONTROLS  = "Controls:";
        final String SEPARATOR = "  -  ";
        final String[] MOVE    = {
            "Move forward",
            "Move back"   ,
            "Turn left"   ,
            "Turn right"  ,
            "Shoot ball"  ,
            "Attract ball"
         };

        final Controls  controls;
        /**
         * True while this panel has keyboard focus; paintComponent combines it with the listener's
         * screen_active flag.
         */
        boolean         active = false;

        final Dimension icon      = iconsize  ;
        final int       padx      = 12        ;
        final int       tabx      = 30        ;
               /**
                * Offset from the "Controls:" label to the key-name column, measured in the
                * constructor.
                */
               int      tab2      = 0         ;
               /**
                * Width of the widest key name in bold, which lines up the description column; it
                * stays 0 when there are no controls.
                */
               int      tab3      = 0         ;

        /**
         * pady*3 is the top of the highlighted band, taby the distance between legend rows, and
         * insy the gap from the band's top to the icon.
         */
        final int       pady      = 16        ;
        final int       taby      = 18        ;
        final int       insy      = 8         ;

        public Display(Controls controls) {
            this.controls = controls;

            /* structure */
            setOpaque(false);

            /* keyboard */
            addKeyListener(listener);

            /* colors */
            addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    active = true;
                    repaint();
                }
                // Losing focus releases every pressed key through untype(), because later release
                // events no longer reach this panel's listener and units would keep their last
                // engine values.
                public void focusLost(FocusEvent e) {
                    active = false;
                    repaint();
                    untype();
                }
            });
            // A mouse press requests focus, which is how the panel starts passing keys to the
            // shared listener.
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    requestFocus();
                }
            });

            /* measure */
            FontMetrics plain = Human.this.main.getFontMetrics(Layout.fontMain );
            FontMetrics bold  = Human.this.main.getFontMetrics(Layout.fontMainBold);
            // The key column starts 14 pixels past the width of "Controls:" in the plain font.
            tab2 = plain.stringWidth(CONTROLS) + 14;
            if (controls == null) {
                tab3 = 0;
            } else {
                for (int i = 0; i < MOVE.length; i++) {
                    // Measured with the bold font because paintComponent draws key names in bold.
                    tab3 = Math.max(tab3, bold.stringWidth(controls.getKeyText(i)));
                }
            }
        }

        /**
         * Lets the panel take focus, so that it receives key events.
         */
        public boolean isFocusTraversable() {
            return true;
        }

        /** Reimplemented to allow rendering. */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Dimension d = getSize();
            // This local active hides the field and also counts the listener's screen_active flag,
            // which screen_active(boolean) sets for all units at once.
            boolean active = this.active || ((KeyboardListener)listener).screen_active;

            Color background = (active && controls != null)
                             ? Layout.colorBackgroundActive
                             : getBackground();
            Color foreground = (active && controls != null)
                             ? Layout.colorForegroundActive
                             : getForeground();

            /* active */
            if (active && controls != null) {
                g.setColor(background);
                // The band starts at y = 48 and is 18*5 + 11 + 16 = 117 pixels high. It ends at
                // 165, just below the sixth legend row, whose baseline is at 66 + 5*18 = 156.
                g.fillRect(0, pady*3, d.width, taby*5+icon.height+pady);
            }

            /* colors */
            g.setColor(foreground);

            /* layout */
            int x = padx                ;
            // The icon's top-left corner is at x = 12, y = 56.
            int y = pady*3+insy         ;

            Layout.drawIcon(g, x, y, icon.width, icon.height,
                new Color(connect.color)
             );

            /* fonts */
            Font bold  = Layout.fontMainBold;
            Font plain = Layout.fontMain;

            /* paint */
            x +=  tabx              ;
            // The text baseline sits one pixel above the icon's bottom edge, at y = 66, and starts
            // 30 pixels right of the icon at x = 42.
            y +=  icon.height - 1   ;
            g.setFont(plain);
            g.drawString(CONTROLS, x, y);
            if (controls == null) {
                g.setFont(bold );
                g.drawString("null", x + tab2, y);
            } else {
                // Each of the six rows is 18 pixels lower than the last. The key name is drawn
                // bold at x + tab2, and the separator with its description at x + tab2 + tab3.
                for (int i = 0; i < MOVE.length; i++) {
                    g.setFont(bold );
                    g.drawString(controls.getKeyText(i), x + tab2     , y + taby*i);
                    g.setFont(plain);
                    g.drawString(SEPARATOR + MOVE[i]   , x + tab2+tab3, y + taby*i);
                }
            }
        }
    }

    /**
     * Starts a session with a single human unit.
     */
    public static void main(String[] arg) {
        String foldername   = "Pelrivo";
        // The first argument names the team and defaults to "Human". The second names the unit and
        // defaults to the team name. The colour is hashed from the team name.
        String teamname     = Layout.firstUpperCase(arg.length > 0 ? arg[0] : "Human");
        String unitname     = Layout.firstUpperCase(arg.length > 1 ? arg[1] : teamname);
        int    color        = Layout.hashColor(teamname);

        /* optional color in hex */
        if (arg.length > 2) try {
           // A third argument that parses as hex replaces the colour and is then nulled, so it is
           // not taken for a file name below.
           color = Integer.parseInt(arg[2], 16);
           arg[2] = null;
        } catch (NumberFormatException e) {
        }

        // The last argument names a file whenever there are more than two. With "Red Rover ff0000"
        // that is the nulled colour, so no file is used. With "Red Rover game" the hex parse fails
        // and "game" is the file. With "Red Rover ff0000 game" the file is "game".
        String filename = (arg.length > 2)
                        ?  arg[arg.length-1]
                        :  null;

        /* session */
        Session session = (filename == null)
                             ? new Session(foldername)
                             : new Session(foldername, filename)
                             ;
        Team  team = new Humans(teamname);
        // The unit gets a null name and the unit name as its title; the three-argument constructor
        // binds it to the cursor keys.
        Human unit = new Human(null, unitname, color);
        team.add(unit);
        session.add(team, true);
        // The controller follows the new unit before any window is shown.
        session.controller.follow(unit);

        /* gui */
        unit.show();
        session.controller.show();
        session.controller.viewer.show();
    }
}
