/*
 * Shows one editable text field per simulator constant and sends edits as CS.Set requests to a
 * Listener. Each field's text is compared with the value held in Constants; fields that differ are
 * marked bold and counted. The Get, Set and Defaults buttons and the status label follow those
 * counts. Fields stay disabled and empty until connected(true) loads them, and set() refreshes one
 * field when a constant changes.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyButton;
import pelrivo.serial.CS;
import pelrivo.simulator.Constants;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A GUI representation of program options to
 * be imputed into <code>Constants</code> through <code>CS</code>.
 *
 * @see        Constants
 * @see        CS
 */
class Options {
    /** To respond connect and disconnect events. */
    private boolean     connected   = false ;
    /**
     * False when the button states and status label may be stale. update() recomputes them only
     * then, and change() and connected() clear it.
     */
    private boolean     updated     = false ;

    public final JPanel panel       ;

    private Listener    listener    ;
    private Constants   constants   ;

    private final JScrollPane scroll    ;
    private final JButton     defaults  ;
    private final JLabel      label     ;
    private final JButton     reset     ;
    private final JButton     apply     ;

    /**
     * Both arrays are indexed by constant index, as returned by Constants.indexOf; changed[i] is
     * true while field i differs from read(i).
     */
    private JTextField[] textfield = new JTextField[Constants.CONSTANTS];
    private boolean[]    changed   = new boolean   [Constants.CONSTANTS];

    /**
     * =const.
     */
    public Options(Constants constants, Listener listener) {
        /* data */
        this.constants = constants;
        this.listener  = listener ;

        /* structure */
        panel = new JPanel();

        /* options grid */
        GridBagLayout g = new GridBagLayout();
        JPanel c = new JPanel(g);

            /* progressive constants group name */
            String last = null;

            /* grid fill */
            for (int i = 0; i < Constants.CONSTANTS; i++) {
                // An explanation with a colon is split at the first colon. The text after it
                // becomes the italic label beside the field, and the text before it the tooltip,
                // so "Engine power: percent" shows "percent" with the tooltip "Engine power".
                String explanation = Constants.getExplanation(i)      ;
                String labelText   = ""                               ;
                int    index       = explanation.indexOf(':')         ;
                if (index >= 0) {
                    labelText   = explanation.substring(index+1).trim();
                    explanation = explanation.substring(0, index).trim();
                }

                JLabel label = new JLabel(labelText);
                label.setFont(Layout.fontItalic);

                // Each field gets its own listener holding index i, and stays disabled until
                // connected(true).
                textfield[i] = new JTextField(6);
                TextfieldListener tfl = new TextfieldListener(i);
                textfield[i].getDocument().addDocumentListener(tfl);
                textfield[i].addActionListener(tfl);
                textfield[i].setEnabled (false);
                textfield[i].setFont(Layout.fontPlain);

                JLabel name = new JLabel(Constants.getKey(i));
                name.setFont(Layout.fontFixed);

                // Keys are grouped by the part before the first dot, so each key needs a dot here.
                // A separator goes in the even row before each new group, but not before the
                // first.
                String head = name.getText().substring(0, name.getText().indexOf('.'));
                if (!head.equals(last)) {
                    if (last != null) {
                        c.add(new JSeparator(JSeparator.HORIZONTAL), new Constraints( 0, 2*i  ,  4,  1,  1,  0, new Insets( 2,  0,  2,  0) ));
                    }
                    last = head;
                }

                // Row 2*i+1 holds the key name, its field and its label, leaving row 2*i free for
                // a separator.
                c.add(name , new Constraints( 0, 2*i+1,  1,  1,  0,  0, new Insets( 1, 16,  1, 64) ));
                c.add(textfield[i], new Constraints( 1, 2*i+1,  1,  1,  0,  0, new Insets( 1,  0,  1,  8) ));
                c.add(label, new Constraints( 2, 2*i+1,  1,  1,  0,  0, new Insets( 1,  0,  1, 16) ));
                name .setToolTipText(explanation);
            }

        /* scroll filter */
        JPanel r = new JPanel(new GridBagLayout());
        // Wrapping the grid in a second GridBagLayout panel keeps it at its preferred size inside
        // the scroll pane.
        r.add(c, new Constraints(0, 0, 1, 1, 0, 0, new Insets(5, 0, 5, 0)));

        /* add options and scroll content */
        scroll    = new JScrollPane(r,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            );

        /* buttons */
        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(defaults = new MyButton("Defaults", false, 70),
            new Constraints(0, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 8))
            );
        // The status label has horizontal weight 1, so it takes the spare width and pushes Get and
        // Set to the right.
        buttons.add(label    = new JLabel()                      ,
            new Constraints(1, 0, 1, 1, 1, 0, new Insets(0, 0, 0, 8))
            );
        label.setFont(Layout.fontPlain);
        buttons.add(reset    = new MyButton("Get"     , false, 60),
            new Constraints(3, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 4))
            );
        buttons.add(apply    = new MyButton("Set"     , false, 60),
            new Constraints(4, 0, 1, 1, 0, 0, null)
            );

        defaults.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               defaults();
            }
        });
        reset   .addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               read();
            }
        });
        apply   .addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               apply();
            }
        });
        // All buttons start disabled; update() enables them once connected.
        defaults.setEnabled(false);
        reset   .setEnabled(false);
        apply   .setEnabled(false);

        /* position */
        panel.setLayout(new GridBagLayout());
        panel.add(scroll , new Constraints( 0, 0, 1, 1, 1, 1, new Insets( 0,  0,  0,  0) ));
        panel.add(buttons, new Constraints( 0, 1, 1, 1, 1, 0, new Insets( 4,  8,  2,  8) ));
    }

    /**
     * Refresh the text field of an option from <code>Constants</code>.
     *
     * This one is thread safe.
     */
    public void set(final String key, final String value) {
        // The work runs later on the Swing event thread, so other threads can call this. The field
        // is refilled from Constants through read(index), and unknown keys are ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int index = Constants.indexOf(key);
                if(index < 0) {
                    return;
                }
                textfield[index].setText(read(index));
                change(index);
                update();
            }
        });
    }

    /**
     * Keep tracking of connect and disconnect events
     * and enable or clear the text fields accordingly.
     */
    public void connected(boolean flag) {
        // Repeated calls with the same state do nothing.
        if (connected == flag) {
            return;
        }
        connected = flag;

        for (int i = 0; i < textfield.length; i++) {
            textfield[i].setEnabled(flag);
        }

        // Clearing updated makes the next update() recompute the buttons and label even if no flag
        // changed.
        updated = false;
        // connected is already set, so read() loads real values rather than empty strings.
        if (flag       ) {
            read();
        } else {
            // Clearing the fields fires document events. Since read(i) now returns "", every field
            // then compares as unchanged.
            for (int i = 0; i < textfield.length; i++) {
                textfield[i].setText("");
            }
            update();
        }
    }

    /** Tracks edits of a text field and applies it on enter. */
    private class TextfieldListener
            implements ActionListener, DocumentListener {
        private final int index;

        public TextfieldListener(int index) {
            this.index = index;
        }

        /** From <code>ActionListener</code> */
        public void actionPerformed(ActionEvent event) {
            // Enter sends only this field, and only if it is marked changed.
            apply(index);
        }

        /**
         * Every edit, including the setText calls made by this class, recomputes the changed flag.
         */
        public void insertUpdate(DocumentEvent e) {
            change(index);
        }

        public void removeUpdate(DocumentEvent e) {
            change(index);
        }

        public void changedUpdate(DocumentEvent e) {
            change(index);
        }
    }

    /* **************************************************************** *
     * Core
     * **************************************************************** */

    private void change(int i) {
        // A field counts as changed when its text differs from the current value in Constants, or
        // from "" while disconnected.
        boolean changed = !read(i).equals(textfield[i].getText());
        // The font is set only when the flag flips, so a changed field shows in bold.
        if (changed != this.changed[i]) {
            textfield[i].setFont(changed ? Layout.fontBold
                                         : Layout.fontPlain);
        }
        this.changed[i] = changed;
        updated = false;
        update();
    }

    /**
     * Access read value from <code>Constants</code>.
     *
     * <p>Empty if <code>connected == false</code>.
     * Default if no value otherwise is found.</p>
     */
    private String read(int i) {
        if (!connected) {
            return "";
        }
        // Falls back to the constant's default when Constants holds no value for the key.
        String value = constants.get(Constants.getKey(i));
        if (value != null) {
            return value;
        } else {
            return Constants.getDefault(i);
        }
    }

    /** <code>reset.actionPerformed</code> */
    private void read() {
        // Each change(i) call leaves updated true, so the closing update() normally returns at
        // once.
        for (int i = 0; i < Constants.CONSTANTS; i++) {
            textfield[i].setText(read(i));
            change(i);
        }
        update();
    }

    /** <code>defaults.actionPerformed</code> */
    private void defaults() {
        // Fills in the defaults without sending them. They are marked changed where they differ
        // from Constants, and go out only through Set or Enter.
        for (int i = 0; i < textfield.length; i++) {
            textfield[i].setText(Constants.getDefault(i));
            change(i);
        }

        update();
    }

    /** <code>apply.actionPerformed</code> */
    private void apply() {
        for (int i = 0; i < changed.length; i++) {
            apply(i);
        }
    }

    private void apply(int i) {
        // Unchanged fields are skipped. The flag is not cleared here; it only drops when change(i)
        // later finds the field equal to read(i).
        if (changed[i] == false) {
            return;
        }
        String value = textfield[i].getText().trim();
        // A blank field is sent as a null value.
        if (value.equals("")) {
            value = null;
        }
        // Nothing is sent while disconnected.
        if (connected) {
            listener.listen(new CS.Set(Constants.getKey(i), value));
        }
    }

    private void update() {
        if (updated) {
            return;
        }

        // Counts changed fields to enable Set and Get and to fill the status label; for example,
        // two changed fields give "Options changed:  2".
        int changed = 0;
        for (int i = 0; i < this.changed.length; i++) {
            if (this.changed[i]) {
                changed++;
            }
        }
        apply.setEnabled(connected && changed != 0);
        reset.setEnabled(connected && changed != 0);

        // Counts fields whose non-blank text differs from the default; Defaults is enabled only
        // when there is at least one.
        int alters = 0;
        for (int i = 0; i < textfield.length; i++) {
            String value = textfield[i].getText().trim();
            if (value.equals("") == false &&
                value.equals(Constants.getDefault(i)) == false) {
                alters++;
            }
        }
        defaults.setEnabled(connected && alters != 0);

        // The label is blank while disconnected.
        label.setText(
            !connected ? "" :
            changed == 0 ? "Options up to date." :
                           "Options changed:  "+changed
         );
        updated = true;
    }

    /* **************************************************************** *
     * Interfaces
     * **************************************************************** */

    /**
     * To send queries to <code>CS</code>:-
     * <pre><code>
     *   listen(new CS.Set(key, value));
     * </code></pre>
     */
    interface Listener {
        /**
         * Receives the CS.Set requests built in apply(i).
         */
        void listen(Object object);
    }
}
