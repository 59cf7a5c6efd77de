package pelrivo.team.FantasticThree_;

import pelrivo.Application;
import pelrivo.Team;

/**
 * Our team: "Fantastic Three".
 */
public class FantasticThree extends Team {

    /**
     * Starts the team on its own.
     * 
     * @param args
     *        array of strings, that are the start arguments
     */
    public static void main(String[] args) {
        Application.setBounds();
        new FantasticThree("Fantastic Three").show();
    }

    /**
     * Constructs a new FantasticThree instance
     */
    public FantasticThree() {
        this(null);
    }

    /**
     * Constructs a team with a specific name
     * 
     * @param name
     *        controller's name
     */
    public FantasticThree(String name) {
        this(name, 0x8822aa);
    }

    /**
     * Constructor that creates a new instance with the given <code>color</code>.<br>
     * This constructor calls <br>
     * <code>FantasticThree(null, color)</code> <br>
     * and so uses the default name "Fantastic Three".
     */
    public FantasticThree(int color) {
        this(null, color);
    }

    /**
     * Constructor that creates a new instance of this controller.
     * 
     * @param name
     *        controller's name
     */

    public FantasticThree(String name, int color) {
        // Null or empty names fall back to the default team name.
        super((name == null || name.isEmpty()) ? "Fantastic Three" : name, "1.0 (October 2007)", "Alex Example", "..."); //contact

        // add 3 players
        add(new FPlayer(null, "One", color, 0));
        add(new FPlayer(null, "Two", color, 1));
        add(new FPlayer(null, "Three", color, 2));
    }
}
