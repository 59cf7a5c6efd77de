package pelrivo.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

// **************************************************************
//  
//  Class Constraints
//
// **************************************************************


public class
Constraints extends GridBagConstraints
{



// **************************************************************
//  Constructors
// **************************************************************



public
Constraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, Insets insets)
{
    // Fills the cell both ways, so components with a zero preferred width or height still get
    // the room of their row and column.
    this(gridx, gridy, gridwidth, gridheight, weightx, weighty, insets, CENTER, BOTH);
}



/**
 * The last two zeros are ipadx and ipady: nothing is added to the component's own size.
 */
public
Constraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, Insets insets, int anchor, int fill)
{
    // Null insets stand for none. GridBagLayout clones the insets, so they must not be null.
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
          (insets == null) ? new Insets(0, 0, 0, 0) : insets, 0, 0);
}



};
