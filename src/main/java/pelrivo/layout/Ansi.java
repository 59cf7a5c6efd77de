package pelrivo.layout;

// **************************************************************
//  
//  Class Ansi
//
// **************************************************************


public class
Ansi
{



// **************************************************************
//  Class variables
// **************************************************************


/**
 * True when standard output is an interactive terminal that takes ANSI escape codes, that is a
 * console with a TERM other than "dumb". Windows consoles set no TERM and count as none.
 */
public static final boolean terminal = System.console() != null
                                       && System.getenv("TERM") != null
                                       && !System.getenv("TERM").equals("dumb");



// **************************************************************
//  Escape codes
// **************************************************************



public static String
clear()
{
    // Erases the whole screen; the cursor stays where it was.
    return "\u001b[2J";
}



/**
 * Sent after clear() to redraw from the top left, since clear() leaves the cursor where it was.
 */
public static String
home()
{
    // Moves the cursor to the top left corner.
    return "\u001b[H";
}



};
