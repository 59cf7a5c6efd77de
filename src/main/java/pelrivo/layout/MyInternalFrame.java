/*
 * Internal frame that adds itself to the application desktop as it is built, carries a frame icon
 * loaded once from the class path, and, while Layout.auto_show is true, calls Application.show
 * each time it is shown.
 */
package pelrivo.layout;

import pelrivo.Application;

import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

// **************************************************************
//  
//  Class MyInternalFrame
//
// **************************************************************


public class
MyInternalFrame extends JInternalFrame
{
	
	
// **************************************************************
//  Class variables
// **************************************************************
	

private static Icon icon = null; 



static
{
    // Looked up once when the class loads; a missing resource leaves icon null.
    URL url = ClassLoader.getSystemResource("resources/icon.gif");
    if (url != null)
        icon = new ImageIcon(url);
}



// **************************************************************
//  Constructors
// **************************************************************



public
MyInternalFrame(String title)
{
	this(title, false, false, false, false);
}



public
MyInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable)
{
	super(title, resizable, closable, maximizable, iconifiable);
	
	// Without the resource the frame icon is set to null explicitly.
	if (icon != null)
		setFrameIcon(icon);
	else
		setFrameIcon(null);
    ((JComponent) getContentPane()).setCursor(Cursor.getDefaultCursor());
    
	// Construction registers the frame, so Application.desktop must already exist before any frame
	// is created.
	Application.desktop.add(this);
    
    addComponentListener(new ComponentAdapter()
    {
        public void
        componentShown(ComponentEvent event)
        {
            // Checked on every show event, so turning the flag off suppresses the call for all
            // frames at once.
            if (Layout.auto_show)
                Application.show();
        }
    });
}



};
