/*
 * Button with the shared layout fonts, no margin and no focus ring, whose width can be pinned: a
 * non-negative width replaces the width Swing computes for preferred, minimum and maximum size,
 * while heights stay Swing's; a negative width leaves all three sizes untouched.
 */
package pelrivo.layout;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

// **************************************************************
//  
//  Class MyButton
//
// **************************************************************


public class
MyButton extends JButton
{
	
	
// **************************************************************
//  Constructors
// **************************************************************
	
	
private final int width;


public
MyButton(String text, boolean symbol, int width)
{
    this.width = width;
    
    // Symbol buttons use the italic monospaced font.
    if (symbol)
        setFont(Layout.fontSymbol);
    else
        setFont(Layout.fontButton);
	setMargin(new Insets(0, 0, 0, 0));
    setFocusPainted(false);
		
	setText(text);
}



// **************************************************************
//  Other methods
// **************************************************************



public Dimension
getPreferredSize()
{
    Dimension d = super.getPreferredSize();
    // Each size getter keeps the superclass height, so layouts still size the button vertically
    // from its font.
    if (width < 0)
        return d;
    else
        return new Dimension(width, d.height);
}



public Dimension
getMinimumSize()
{
    Dimension d = super.getMinimumSize();
    if (width < 0)
        return d;
    else
        return new Dimension(width, d.height);
}



public Dimension
getMaximumSize()
{
    Dimension d = super.getMaximumSize();
    if (width < 0)
        return d;
    else
        return new Dimension(width, d.height);
}



};
