/*
 * Combo box preset to black text on a white background with the shared combo font from Layout, so
 * every instance starts with the same look.
 */
package pelrivo.layout;

import java.awt.Color;

import javax.swing.JComboBox;

// **************************************************************
//  
//  Class MyComboBox
//
// **************************************************************


public class
MyComboBox extends JComboBox
{
    
    
// **************************************************************
//  Constructor
// **************************************************************



public
MyComboBox()
{
    super();
    setBackground(Color.white);
    setForeground(Color.black);
    setFont(Layout.fontCombo);
}



};
