/*
 * A unit in a tree of units that one Browser shows, holding a title, a main panel, an icon panel,
 * a menu bar and a connection state. The state goes from DISCONNECTED to CONNECTING to CONNECTED,
 * and back through DISCONNECTING. Children must be added before the first show, because that show
 * builds the Browser for the whole tree. By default the protected connecting and disconnecting
 * hooks only pass the call on to the children. Every state change is reported to the browser
 * through refresh.
 */
package pelrivo;

import pelrivo.layout.Layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public abstract class Hovlet {

		final boolean upward;
		final boolean downward;
		
		/**
		 * The code works on parent_ and hovlets_, and add keeps the public parent and hovlets
		 * equal to them.
		 */
		Hovlet parent_ = null;
		Hovlet[] hovlets_ = new Hovlet[ 0];
		Browser browser = null;
		Point location = null;
		static final int DISCONNECTED = 0;
		static final int CONNECTING = 1;
		static final int CONNECTED = 2;
		static final int DISCONNECTING = 3;
		int state = DISCONNECTED;
		String servertext = "";
		String status = null;
		
		static ThreadGroup group = Thread.currentThread().getThreadGroup();
		
		public static Color background = null;
		public static Color foreground = null;
		public static final int BANNER = 40;
		public Hovlet parent = parent_;
		public Hovlet[] hovlets = hovlets_;
		public final String title;
		public final JMenuBar menubar;
		public final JPanel icon;
		public final JPanel main;
		
		private boolean closed = false;
	   
		public Hovlet( String title) {
	   	this( title, true, true);
	   }
	   
		public Hovlet( String title, boolean upward, boolean downward) {
	   	
	   	this.title = title;
	   	this.upward = upward;
	   	this.downward = downward;
	   	
	   	main = new DefaultPanel( this);
 			icon = new JPanel( new BorderLayout());
	   	
	   	menubar = new JMenuBar();
	   	menubar.add( new JMenu( "Hovlet"));
		}
		
		/**
		 * Closes the children before disconnecting this unit; the flag makes repeated calls do
		 * nothing.
		 */
		public void close() {
			
			if ( closed)
				return;
			closed = true;
			
			for ( int i = 0; i < hovlets_.length; i++)
				hovlets_[ i].close();
			disconnect();
		}
		
		/**
		 * Builds the path from the root: root "A" with child "B" and sep " > " gives "A > B". A
		 * null sep returns only this unit's title.
		 */
		public String title( String sep) {
			
			if ( parent_ == null || sep == null)
				return title;
			else
				return parent_.title( sep) + sep + title;
		}
		
		public boolean add( Hovlet hovlet) {
			
			// A child is accepted only if this unit has no browser and allows children, and the
			// child has no browser, no parent and allows a parent. Otherwise the method returns
			// false and changes nothing.
			if ( browser == null && downward && hovlet.browser == null && hovlet.upward && hovlet.parent_ == null) {
				
				Hovlet[] old = hovlets_;
	   		hovlets_ = new Hovlet[ old.length + 1];
	   		System.arraycopy( old, 0, hovlets_, 0, old.length);
	   		hovlets_[ old.length] = hovlet;
				hovlet.parent_ = this;
				hovlet.parent = hovlet.parent_;
				hovlets = hovlets_;
				return true;
			}
			else
				return false;
		}
		
		/**
		 * The first call creates a Browser, whose constructor sets browser on every unit of the
		 * tree, so the next line then has one to use.
		 */
		public synchronized void show() {
			
			if ( browser == null)
				new Browser( this);
			
			browser.show( this);
		}

		public void status( String txt) {
			
			status = txt;
			if ( browser != null)
	    		browser.status( this, null);
		}
		
		public void locate( int x, int y) {
		
			locate( new Point( x, y));
		}
		
		public void locate( Point location) {
		
			if ( location == null)
				this.location = null;
			else
				this.location = new Point( location.x, location.y);
		}
		
		public void browse( JInternalFrame browser) {
		}
		
		/**
		 * Returns false and does nothing while a connect or disconnect is under way, and a
		 * connected unit is disconnected first. A server starting with ":" gets "localhost" in
		 * front, so ":1234" becomes "localhost:1234".
		 */
		public synchronized boolean connect( String server) {
		   
		   if ( state == CONNECTED)
		      disconnect();
		   
		   if ( state != DISCONNECTED)
		      return false;
		   
		   servertext = server == null ? "" : "" + server;
		   
		   if (servertext.startsWith(":")) servertext = "localhost" + servertext;
		   
		 	state = CONNECTING;
	   	if ( browser != null)
	    		browser.refresh( this);

			// When set, Application.servertext_with_hash replaces the text both before and after
			// connecting, so the name passed down and the name kept can differ from what was
			// typed.
			if ( Application.servertext_with_hash != null) servertext = Application.servertext_with_hash;
			
     	boolean connected = connecting( servertext);
     	
			if ( Application.servertext_with_hash != null) servertext = Application.servertext_with_hash;
     	
     	if ( connected)
					state = CONNECTED;
     	else
     		state = DISCONNECTED;
	    	
	    	if ( browser != null)
	    		browser.refresh( this);
			
			return connected;
		}
		
		public synchronized void disconnect() {
	    
	    if ( state != CONNECTED)
	    	return;
	    
			state = DISCONNECTING;
			if ( browser != null)
	    	browser.refresh( this);
	    
	    disconnecting();
			state = DISCONNECTED;
			if ( browser != null)
	    	browser.refresh( this);
		}
				
		/**
		 * Passes the same server to every child, even after one has succeeded, and returns true if
		 * any child connected.
		 */
		protected boolean connecting( String server) {
		   
		   boolean t = false;
		   for ( int i = 0; i < hovlets_.length; i++)
		   		t |= hovlets_[ i].connect( server);
		
			return t;
		}
		
		protected void disconnecting() {

		   for ( int i = 0; i < hovlets_.length; i++)
		      hovlets_[ i].disconnect();
		}
		
		private static class DefaultPanel extends JPanel {
	   	
	   	private final String TITLE;
	   	private final String CLASS;
	   	
	   	DefaultPanel( Hovlet hovlet) {
	   		
	   		super( new BorderLayout());
	   		
	 			// With no colors set, the panel uses a darker shade of its default background and
	 			// black text.
	 			setBackground( Hovlet.background != null ? Hovlet.background : getBackground().darker());
	 			setForeground( Hovlet.foreground != null ? Hovlet.foreground : Color.black);
				
		   	TITLE = hovlet.title;
		   	// The "." prefix makes lastIndexOf find a dot even for a class without a package.
		   	// "pelrivo.Foo" gives "class Foo".
		   	String clname = "." + hovlet.getClass().getName();
		   	CLASS = "class " + clname.substring( clname.lastIndexOf( '.') + 1);
	   	}
	   	
	   	public void paintComponent( Graphics g) {
	   		
	   		super.paintComponent( g);
	   		
	   		Layout.drawBanner( g, getSize(), TITLE, CLASS, true);
	   	}
	   }
}
