/*
 * Turns keyboard events into engine and charge commands for every unit registered with a Controls
 * set. Pressed keycodes are kept in one list shared by all units. Each press or release that a
 * unit's Controls recognise makes action rebuild that unit's command from the whole list, so held
 * keys combine. Clearing the list or unassigning a unit sends it zero engine and charge.
 */
package pelrivo;

import pelrivo.simulator.Constants;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Moves with keys.
 */
class KeyboardListener extends KeyAdapter {
    /** <code>true</code> to show controls as active. */
    public boolean screen_active = false;

    /** Remember key assigments to units. */
    private Hashtable assign  = new Hashtable();
    /** Prevent auto-repeat and handle multiple keys. */
    private Vector    pressed = new Vector();

    /** Engine factor for turning. */
    private static final double TURN = 0.5;

    /**
     * Let other panels change display of units' controls.
     */
    public void screen_active(boolean flag) {
        // Repaints every assigned unit's panel so the highlight follows the flag; each assigned
        // unit is cast to Human here.
        screen_active = flag;
        Enumeration keys = assign.keys();
        while (keys.hasMoreElements()) {
            Unit unit = (Unit)keys.nextElement();
            ((Human)unit).main.repaint();
        }
    }

    public void assign(Unit unit, Human.Controls controls) {
        if (controls != null) {
            assign.put(unit, controls);
        } else if (assign.containsKey(unit)) {
            assign.remove(unit);
            // Removing a unit also sends it a zero command, so it does not keep the last key
            // state. Unassigning a unit that was never assigned does nothing.
            action(unit, null);
        }
    }

    public void untype() {
        // The key list is emptied before the loop, so each action call below sends zero engine and
        // charge.
        pressed.removeAllElements();
        Enumeration keys = assign.keys();
        while (keys.hasMoreElements()) {
            Unit unit = (Unit)keys.nextElement();
            action(unit, null);
        }
    }

    /** @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent) */
    public void keyPressed(KeyEvent event) {
        // A held key sends repeated press events; the key list, keyed by the keycode as a string,
        // lets only the first one count.
        if (pressed.contains(""+event.getKeyCode())) { /* prevent auto-repeat */
            return;
        }
        pressed.addElement(""+event.getKeyCode());
        Enumeration keys = assign.keys();
        while (keys.hasMoreElements()) {
            Unit           unit     = (Unit          )keys.nextElement();
            Human.Controls controls = (Human.Controls)assign.get(unit);
            // Units whose Controls don't recognise the key are left alone. check may also bind a
            // fallback letter to this keycode here.
            if (controls.check(event) == Human.Controls.NONE) {
                continue;
            }
            action(unit, controls);
        }
    }

    /** @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent) */
    public void keyReleased(KeyEvent event) {
        // Releases without a matching press, such as those that follow untype(), are dropped.
        if (!pressed.contains(""+event.getKeyCode())) { /* ignore keys not registered as pressed */
            return;
        }
        // The key is removed before recomputing, so the command sent below no longer includes it.
        pressed.removeElement(""+event.getKeyCode());
        Enumeration keys = assign.keys();
        while (keys.hasMoreElements()) {
            Unit           unit     = (Unit          )keys.nextElement();
            Human.Controls controls = (Human.Controls)assign.get(unit);
            if (controls.check(event) == Human.Controls.NONE) {
                continue;
            }
            action(unit, controls);
        }
    }

    /** Compute charge and engine values from the pressed keys and pass them to the unit. */
    private void action(Unit unit, Human.Controls controls) {
        /* retrieve values */
        double  u = 0.0;
        // Engine limits and charge bounds come from the unit's options; the lower charge bound is
        // scaled to 2.5 percent.
        double lt = 1.0 * unit.option(Constants.getKey(Constants.UNIT_ENGINE_MIN));
        double rt = 1.0 * unit.option(Constants.getKey(Constants.UNIT_ENGINE_MAX));
        double ul = 0.025 * unit.option(Constants.getKey(Constants.UNIT_CHARGE_MIN));
        double ur = 1.0 * unit.option(Constants.getKey(Constants.UNIT_CHARGE_MAX));
        double L = 0.0;
        double R = 0.0;

        /* linear sum if pressed */
        if (controls != null) {
            // Directions add up. With an engine minimum of -1 and maximum of 1, forward gives L =
            // R = 1, and forward plus left gives L = 1 - 0.5 = 0.5 and R = 1 + 0.5 = 1.5. Forward
            // plus back cancels to 0.
            if (pressed.contains(""+controls.forward )) {
                L += rt;
                R += rt;
            }
            if (pressed.contains(""+controls.back    )) {
                L += lt;
                R += lt;
            }
            if (pressed.contains(""+controls.left    )) {
                L += lt * TURN;
                R += rt * TURN;
            }
            if (pressed.contains(""+controls.right   )) {
                L += rt * TURN;
                R += lt * TURN;
            }
            if (pressed.contains(""+controls.negative)) {
                u = ul;
            }
            // Checked after the negative key, so when both are held the positive charge wins.
            if (pressed.contains(""+controls.positive)) {
                u = ur;
            }
        }
        unit.action(u, L, R);
    }
}
