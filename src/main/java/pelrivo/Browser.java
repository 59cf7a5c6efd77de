/*
 * Shows a whole tree of Hovlet units in one internal frame, one unit at a time. The frame has a
 * server field with a connect button, a unit chooser with an up button, and a status line. The
 * constructor walks up to the root and registers every unit depth-first, so a unit's index in
 * hovlets is also the card name of its panels and its combo position. Switching units swaps those
 * cards and moves the unit's extra menus into the frame's menu bar. Connection changes arrive
 * through refresh and status from any thread, and those methods do all UI work later on the event
 * thread.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyButton;
import pelrivo.layout.MyComboBox;
import pelrivo.layout.MyInternalFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class Browser extends MyInternalFrame {

	private static final String HOVLET_SEPARATOR_1 = " > ";
	private static final String HOVLET_SEPARATOR_2 = "  >  ";
	private static final String BUTTON_CONNECT = "-> <-";
	private static final String BUTTON_DISCONNECT = "--|--";
	private static final String TOOLTIP_CONNECT = "Connect";
	private static final String TOOLTIP_DISCONNECT = "Disconnect";
	private static final String STATUS_CONNECTION_FAILED = "Connection failed";
	private static final String STATUS_DISCONNECTING = "Disconnecting";
	private static final String STATUS_DISCONNECTED = "Disconnected";
	private static final String STATUS_CONNECTING = "Connecting";
	private static final String STATUS_CONNECTED = "Connected";
	
	/**
	 * Number of recently connected servers kept at the top of the Connect menu, above the
	 * separator and the fixed first entry.
	 */
	private static final int REMEMBER_HOSTS = 5;
	
	private final JMenuBar menubar;
	private final JMenu menuConnect;
	private final JMenuItem menuDisconnect;
	private final JMenu menuShow;
	private final JTextField textfield;
	private final JButton button;
	private final JComboBox combo;
	private final JButton up;
	private final JLabel statusline;
	private final JPanel icon;
	private final CardLayout icon_manager;
	private final JPanel main;
	private final CardLayout main_manager;
	
	/**
	 * The unit currently on view. It stays null until the first show has run on the event thread,
	 * and several handlers return early while it is null.
	 */
	private Hovlet hovlet = null;
	/**
	 * All units of the tree in depth-first order from the root. An element's index is its card
	 * name, its combo index and its Show menu listener index.
	 */
	private Vector hovlets = new Vector(10,5);
	
	/**
	 * Makes close pass on to the root unit only once, however often dispose or close is called.
	 */
	private boolean closed = false;
	/**
	 * Units that refresh saw in CONNECTING and has not yet seen in another state. This lets a
	 * following DISCONNECTED be reported as a failed connection rather than a plain disconnect.
	 */
	private Vector connecting = new Vector();
	
	Browser( final Hovlet hovlet) {
		
		super( "", true, true, false, false);
		
		// Closing the frame from its title bar ends the whole application, while the Close menu
		// item only disposes this frame.
		addInternalFrameListener( new InternalFrameAdapter() {
			public void internalFrameClosing( InternalFrameEvent e) {
				Application.exit();
			}
		});
		setSize( Layout.BROWSER_WIDTH, Layout.BROWSER_HEIGHT);
		
		final Container contentPane = getContentPane();
		contentPane.setLayout( new GridBagLayout());

		final int gap = 8;
		final int vgap = 6;
		
		JPanel panel;
		
		panel = new JPanel( new GridBagLayout());
		panel.setOpaque(false);
		
		JPanel subpanel;
		
		subpanel = new JPanel( new GridBagLayout());
		subpanel.setOpaque(true);
		
		subpanel.add( textfield = new JTextField(), new Constraints( 0, 0, 1, 1, 1, 0, new Insets( 0, 0, 0, 0)));
		
		panel.add( new JLabel("Server:"), new Constraints( 0, 1, 1, 1, 0, 0, new Insets( 0, 0, 0, gap)));
		panel.add( subpanel, new Constraints( 1, 1, 1, 1, 1, 0, new Insets( 0, 0, 0, 0)));
		panel.add( button = new MyButton("", true, 50), new Constraints( 2, 1, 1, 1, 0, 0, new Insets( 0, gap, 0, 0)));
		
		textfield.setToolTipText("<server>:<port>");
		
		subpanel = new JPanel( new GridBagLayout());
		subpanel.setOpaque(false);
		
		subpanel.add( combo = new MyComboBox(), new Constraints( 0, 0, 1, 1, 1, 0, new Insets( 0, 0, 0, 0)));
		subpanel.add( up = new MyButton("^", true, 21), new Constraints( 1, 0, 1, 1, 0, 0, new Insets( 0, 4, 0, 0)));
		
		combo.setRenderer( new ComboRenderer());
		combo.setMaximumRowCount(10);
			
		JPanel iconpanel = new JPanel( new GridBagLayout());
		iconpanel.setOpaque(false);
		
		iconpanel.add( icon = new JPanel( icon_manager = new CardLayout()), new Constraints( 0, 0, 1, 1, 1, 1, new Insets( 2, 1, 2, 1)));
		
		up.setToolTipText("Up");
		up.setFont( up.getFont().deriveFont( Font.PLAIN));
		
		panel.add( new JLabel("Hovlet:"), new Constraints( 0, 3, 1, 1, 0, 0, new Insets( 1, 0, 0, gap)));
		panel.add( subpanel, new Constraints( 1, 3, 1, 1, 1, 0, new Insets( 1, 0, 0, 0)), 1);
		panel.add( iconpanel, new Constraints( 2, 3, 1, 1, 0, 0, new Insets( 1, gap, 0, 0)));
		
		contentPane.add( panel, new Constraints( 0, 1, 1, 1, 1, 0, new Insets( vgap, gap, vgap, gap)));

		subpanel = new JPanel( new GridBagLayout());
		subpanel.setOpaque(false);
		
		subpanel.add( statusline = new JLabel(), new Constraints( 0, 1, 1, 1, 1, 0, new Insets( 2, gap, 2, gap)));
			
		contentPane.add( subpanel, new Constraints( 0, 3, 1, 1, 1, 0, new Insets( 0, 0, 0, 0)));

		ConnectionActionListener listener = new ConnectionActionListener();
		// The field and the button share one listener, so Enter in the field acts like pressing
		// the button.
		textfield.addActionListener( listener);
		button.addActionListener( listener);
		up.addActionListener( new HovletUpListener());
		
		// main is a card panel with one card for each unit's main panel, named by that unit's
		// index in hovlets.
		contentPane.add(
		
			main = new JPanel( main_manager = new CardLayout()), 
			new Constraints( 0, 2, 1, 1, 1, 1, new Insets( 0, 0, 0, 0))
		);

		JMenu hovletMenu = new JMenu("Hovlet");
		menuConnect = new JMenu("Connect");
		JMenuItem menuConnectItem1 = new JMenuItem( "localhost:1234");
		menuDisconnect = new JMenuItem( "Disconnect");
		JMenuItem menuClose = new JMenuItem( "Close");
		menuShow = new JMenu( "Show");
		
		menuConnect.add( menuConnectItem1);
		hovletMenu.add( menuConnect);
		hovletMenu.add( menuDisconnect);
		menuDisconnect.setEnabled( false);
		hovletMenu.addSeparator();
		hovletMenu.add( menuShow);
		hovletMenu.addSeparator();
		hovletMenu.add( menuClose);
		
		// Fixed server entry; refresh inserts recently used servers above it. The Disconnect
		// item's listener has a null host, which means disconnect.
		menuConnectItem1.addActionListener( new ConnectListener( menuConnectItem1.getText()));
		menuDisconnect.addActionListener( new ConnectListener( null));
		menuClose.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				dispose();
			}
		});
		
		menubar = new JMenuBar();
		menubar.add( hovletMenu);
		
		adaptFontInMenu();
		
		this.setJMenuBar( menubar);

		// add root panel
		
		Hovlet h;
		// Climbs parent_ from the unit passed in, so a browser always holds the whole tree even
		// when it is first shown from a child.
		for ( h = hovlet; h.parent_ != null; h = h.parent_);
		
		this.add( h);
		Hovlet root = h;
		
		// The location is applied later on the event thread, and only the root's location is used.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				if ( root.location != null)
					Browser.this.setLocation( root.location);
			}
		});
		
		root.browse( this);

		// Attached after the tree is added, so the item events from filling the combo do not reach
		// it.
		combo.addItemListener( new HovletComboListener());
	}
	
	/**
	 * Reapplies Layout.fontMenu to every menu and item. It is called again after each change to
	 * the menus, because newly added items would otherwise keep their default font.
	 */
	void adaptFontInMenu() {
		
		setFontInMenuBar( menubar, Layout.fontMenu);
	}
	
	private static void setFontInMenuBar( final JMenuBar bar, final Font font) {
		
		for ( int i = 0; i < bar.getMenuCount(); i++)
			setFontInMenu( bar.getMenu( i), font);
	}
	
	/**
	 * Recurses into submenus and skips components that are not menu items, such as separators.
	 */
	private static void setFontInMenu( final JMenuItem item, final Font font) {
		
		item.setFont( font);
		
		if ( item instanceof JMenu) {
			final Component[] items = ((JMenu) item).getMenuComponents();
			for ( int i = 0; i < items.length; i++)
				if ( items[ i] instanceof JMenuItem)
					setFontInMenu( (JMenuItem) items[ i], font);
				
		}
	}
	
	/**
	 * Registers one unit and then, recursively, its children in order, which gives depth-first
	 * indices. For a root with children A and B, where A has child C, the indices are root 0, A 1,
	 * C 2, B 3. Setting the unit's browser field also makes Hovlet.add refuse further children for
	 * it.
	 */
	private void add( final Hovlet hovlet) {

		main.add( hovlet.main, BorderLayout.CENTER);
		// The card name has to match the index that show later finds with indexOf.
		main_manager.addLayoutComponent( hovlet.main, "" + hovlets.size());
		
		icon.add( hovlet.icon, BorderLayout.CENTER);
		icon_manager.addLayoutComponent( hovlet.icon, "" + hovlets.size());
		
		JMenuItem item = new JMenuItem( hovlet.title( HOVLET_SEPARATOR_2));
		item.addActionListener( new HovletMenuListener( hovlets.size()));
		menuShow.add( item);
		adaptFontInMenu();
		
		// Appended only after the card names and the Show listener index were taken from the old
		// size, so all three equal this unit's index.
		hovlets.addElement( hovlet);
		hovlet.browser = this;
		
		// add title to combo box
		
		String ctitle = hovlet.title( HOVLET_SEPARATOR_2);
		// A title equal to an existing entry gets a trailing space and is compared again from the
		// first entry, so the combo never holds two equal strings.
		int i;
		for ( i = 0; i < combo.getItemCount(); i++)
			if ( combo.getItemAt( i).equals( ctitle)) {
				ctitle = ctitle + " ";
				i = -1;
			}
		
		combo.addItem( ctitle);
		
		// add children
		
		for ( i = 0; i < hovlet.hovlets_.length; i++)
			add( hovlet.hovlets_[ i]);
	}

	/**
	 * Closes the whole unit tree before the frame goes away.
	 */
	public void dispose() {
	
		close();
		
		super.dispose();
	}
	
	/**
	 * Closes the root, which closes every unit below it before disconnecting. The flag is tested
	 * and set under the lock, so two concurrent callers cannot both get past it.
	 */
	void close() {
		
		synchronized ( this) {
		
			if ( closed)
				return;
			closed = true;
		}
		
		((Hovlet) hovlets.firstElement()).close();
	}
	
	/**
	 * Puts a unit on view. All the work runs on the event thread, and the lock only covers
	 * scheduling it. Showing the current unit again skips the switch but still updates the status
	 * line and makes the frame visible and selected.
	 */
	synchronized void show( final Hovlet hovlet) {
		
		SwingUtilities.invokeLater( new Runnable() { 
			public void run() {
				
				if ( Browser.this.hovlet != hovlet) {
				
					int index = hovlets.indexOf( hovlet);
					
					main_manager.show( main, "" + index);
					icon_manager.show( icon, "" + index);
					// If the index changes, this fires an item event, and HovletComboListener
					// calls show again for the same unit. That later run finds the unit already
					// current and only does the status and selection steps.
					combo.setSelectedIndex( index);
					up.setEnabled( hovlet.parent != null);
					setTitle( Layout.getTitle( hovlet.title));
					textfield.setText( hovlet.servertext);
					setConnectionState( hovlet.state);

					// Menus after the first go back from the frame's bar to the unit being left,
					// then the new unit's menus come over. Each unit thus keeps its own menus
					// between visits.
					if ( Browser.this.hovlet != null)
						move( menubar, Browser.this.hovlet.menubar);
					move( hovlet.menubar, menubar);
					adaptFontInMenu();
					
					Browser.this.hovlet = hovlet;
				}
				status( hovlet, null);
				show();
				Application.desktop.setSelectedFrame( Browser.this);
			}
		});
	}
	
	/**
	 * Reports one unit's connection change. Hovlet.connect and disconnect call it, usually on a
	 * worker thread. The status text and the menus follow any unit, but the field and button
	 * follow only the current unit.
	 */
	synchronized void refresh( final Hovlet hovlet) {
	
		// Taken now: a connect refused at once is DISCONNECTED again before the run below.
		final int state = hovlet.state;
		SwingUtilities.invokeLater( new Runnable() { 
			public void run() {
				if ( state == Hovlet.CONNECTING)
					status( null, "Connecting " + hovlet.title(HOVLET_SEPARATOR_1) + "...");
				else if ( state == Hovlet.DISCONNECTING)
					status( null, "Disconnecting " + hovlet.title(HOVLET_SEPARATOR_1) + "...");
				else if ( state == Hovlet.DISCONNECTED && connecting.contains( hovlet))
					status( null, "Connection failed.");
				else
					status( null, null);
				
				if ( state == Hovlet.CONNECTING)
					connecting.addElement( hovlet);
				else
					connecting.removeElement( hovlet);
				
				if ( state == Hovlet.DISCONNECTED)
					menuDisconnect.setEnabled( false);
				else if ( state == Hovlet.CONNECTED) {
					menuDisconnect.setEnabled( true);
					String server = hovlet.servertext;
					boolean found = false;
					// getItem returns null for separators, hence the null test.
					for ( int i = 0; i < menuConnect.getItemCount(); i++) {
						JMenuItem menuItem = menuConnect.getItem( i);
						if ( menuItem != null && menuItem.getText() != null
							&& menuItem.getText().equals( "" + server)) {
							found = true;
							break;
						}
					}
					if ( !found) {
						JMenuItem menuItem = new JMenuItem( "" + server);
						menuItem.addActionListener( new ConnectListener( "" + server));
						// The menu starts as [localhost:1234], and the first new server adds a
						// separator, giving [new, separator, localhost:1234]. With five remembered
						// servers the count is 7, so the oldest one, at index 4, is removed before
						// the new one goes on top, and five are kept.
						if ( menuConnect.getItemCount() == 1)
							menuConnect.insertSeparator( 0);
						if ( menuConnect.getItemCount() == 2 + REMEMBER_HOSTS)
							menuConnect.remove( REMEMBER_HOSTS - 1);
						menuConnect.insert( menuItem, 0);
						adaptFontInMenu();
					}
				}

				if ( Browser.this.hovlet != hovlet)
					return;
				
				textfield.setText( hovlet.servertext);
				setConnectionState( state);
				repaint();
			}
		});
	}

	/**
	 * Moves every menu of a except the first to the end of b, keeping their order. The last menu
	 * is taken off, the rest are moved by the recursive call, and then the last is appended. For a
	 * holding [Hovlet, X, Y], b gains X and then Y.
	 */
	private void move( final JMenuBar a, final JMenuBar b) {
	
		if ( a.getMenuCount() < 2)
			return;
		
		JMenu menu = a.getMenu( a.getMenuCount() - 1);
		
		a.remove( menu);
		
		move( a, b);
		
		b.add( menu);
	}
	
	/**
	 * DISCONNECTED enables the field and the connect button. CONNECTING and DISCONNECTING disable
	 * the button, the field and Disconnect. CONNECTED offers the button for disconnecting. Any
	 * other value only triggers the repaint.
	 */
	private synchronized void setConnectionState( final int state) {
	
		SwingUtilities.invokeLater( new Runnable() { 
			public void run() {
				if ( state == Hovlet.DISCONNECTED) {
					button.setText( BUTTON_CONNECT);
					button.setToolTipText( TOOLTIP_CONNECT);
					button.setEnabled( true);
					textfield.setEnabled( true);
					menuDisconnect.setEnabled( false);
				}
				else if ( state == Hovlet.CONNECTING || state == Hovlet.DISCONNECTING) {
					button.setText( BUTTON_DISCONNECT);
					button.setToolTipText( TOOLTIP_DISCONNECT);
					button.setEnabled( false);
					textfield.setEnabled( false);
					menuDisconnect.setEnabled( false);
				}
				else if ( state == Hovlet.CONNECTED) {
					button.setText( BUTTON_DISCONNECT);
					button.setToolTipText( TOOLTIP_DISCONNECT);
					button.setEnabled( true);
					textfield.setEnabled( false);
					menuDisconnect.setEnabled( true);
				}
				repaint();
			}
		});
	}
	
	/**
	 * Updates the status line. A non-null hovlet that is not current is ignored, and a null hovlet
	 * applies to whichever unit is current. A null text falls back to the current unit's status.
	 * If that is null too, the line sums up the units: with 3 units and 1 connected it reads
	 * "Connected 1 of 3.".
	 */
	synchronized void status( final Hovlet hovlet, final String status_) {
	
		SwingUtilities.invokeLater( new Runnable() { 
		
			// Held in a field because run may replace it with the fallback, and the captured
			// parameter is final.
			String status = status_;
		
			public void run() {
		
				if ( Browser.this.hovlet == null) return;
				if ( Browser.this.hovlet != hovlet && hovlet != null) return;
		
				if ( status == null)
					status = Browser.this.hovlet.status;
				
				if ( status != null) {
					statusline.setText( status);
					return;
				}
			
				int countconnected = 0;
				for ( int i = 0; i < hovlets.size(); i++)
					if ( ((Hovlet) hovlets.elementAt( i)).state == Hovlet.CONNECTED)
						countconnected++;
		
				if ( countconnected == 0)
					statusline.setText( STATUS_DISCONNECTED + ".");
				else if ( countconnected == hovlets.size())
					statusline.setText( STATUS_CONNECTED + ".");
				else
					statusline.setText( STATUS_CONNECTED + " " + countconnected + " of " + hovlets.size() + ".");
			}
		});
	}
	
	/**
	 * One label is reused for every cell, so the font set here applies to all of them.
	 */
	private class ComboRenderer implements ListCellRenderer {

		JLabel label;

		ComboRenderer() { 
			label = new JLabel(); 
			
			label.setFont( Layout.fontCombo);
			label.setOpaque(true);
		}

		public Component getListCellRendererComponent( JList list, Object value, int index, 
			boolean isSelected, boolean cellHasFocus
		) {
			label.setText( "" + value);
			return Layout.finishListCell( label, list, isSelected);
		}
	}
	
	private class HovletMenuListener implements ActionListener {
	
		/**
		 * Fixed when the Show item is created; the shown code only ever appends to hovlets, so the
		 * index keeps pointing at the same unit.
		 */
		private final int index;
	
		HovletMenuListener( int index) {
			this.index = index;
		}
	
		public void actionPerformed( ActionEvent e) {
			show( (Hovlet) hovlets.elementAt( index));
		}
	}
	
	private class HovletComboListener implements ItemListener {
	
		public void itemStateChanged( ItemEvent e) {
			// A change of selection also fires DESELECTED for the old item, and only the SELECTED
			// event acts.
			if ( e.getStateChange() == e.DESELECTED)
				return;
			Browser.this.show( (Hovlet) hovlets.elementAt( combo.getSelectedIndex()));
		}
	}
	
	private class HovletUpListener implements ActionListener {
	
		public void actionPerformed( ActionEvent e) {
			if ( Browser.this.hovlet.parent == null)
				return;
			Browser.this.show( Browser.this.hovlet.parent);
		}
	}
	
	/**
	 * Menu action for one server, or a disconnect when host is null. It acts on the unit currently
	 * on view, not on the root. It runs on its own thread so that a slow connect does not hold up
	 * the event thread.
	 */
	private class ConnectListener implements ActionListener, Runnable {
	
		private String host;
		
		ConnectListener( String host) {
			this.host = host;
		}
		
		public void run() {
			if ( host == null)
				hovlet.disconnect();
			else {
				// The chosen server, not the one the last unit connected to.
				Application.servertext_with_hash = null;
				hovlet.connect( host);
			}
		}
		
		public void actionPerformed( ActionEvent e) {
			new Thread( this, "Pelrivo Connect/Disconnect[Menu]").start();
		}
	}
	
	/**
	 * Handles Enter in the field and the button. run picks the action from the current unit's
	 * state and goes through Application. connect and disconnect act on the root of the tree. The
	 * constructor registers each instance in Application.listeners.
	 */
	class ConnectionActionListener implements ActionListener, Runnable {
	
		public ConnectionActionListener() {
			Application.listeners.add( this);
		}
	
		public void connect( String servertext) {
			if ( Browser.this.hovlet == null) return;
			Hovlet hovlet;
			// Climbs the parent links to the root, so the call covers the whole tree.
			for ( hovlet = Browser.this.hovlet; hovlet.parent != null; hovlet = hovlet.parent);
			hovlet.connect( servertext);
		}
		
		public void disconnect() {
			if ( Browser.this.hovlet == null) return;
			Hovlet hovlet;
			for ( hovlet = Browser.this.hovlet; hovlet.parent != null; hovlet = hovlet.parent);
			hovlet.disconnect();
		}
		
		public void run() {
			if ( Browser.this.hovlet == null) return;
			// CONNECTING and DISCONNECTING fall through, so a press during a change does nothing.
			if ( Browser.this.hovlet.state == Hovlet.DISCONNECTED)
				Application.connect( textfield.getText());
			else if ( Browser.this.hovlet.state == Hovlet.CONNECTED)
				Application.disconnect();
		}
		
		public void actionPerformed( ActionEvent e) {
			new Thread( this, "Pelrivo Connect/Disconnect[Button]").start();
		}
	}
}
