package pelrivo;

import pelrivo.debug.Break;
import pelrivo.debug.Debug;
import pelrivo.layout.About;
import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.CS;
import pelrivo.serial.Channel;
import pelrivo.serial.SC;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.serial.View;
import pelrivo.simulator.Constants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/* ********************************************
 * Class Controller
 * The full Java GUI Pelrivo client.
 * It has the following components:
 *   - toolbar with buttons and status labels
 *   - channel and option lists
 *   - a toplevel menubar
 *   - a "Pelrivo Viewer" instance
 ******************/
public final class Controller extends Hovlet {

/* ********************************************
 * Static Code
 ******************/
	// browser frame of the session started by main
	private static JInternalFrame session_frame = null;

	// toplevel application method
    public static void main(String argv[]) {
		// start a Pelrivo session
        final Session session =
            new Session("Pelrivo", argv.length == 0 ? null : argv) {
				public void browse(JInternalFrame frame) {
					// get own elements
					super.browse(frame);
					// position browser
					frame.setLocation(Application.getBounds().width, 0);
					// save frame to move it later
					session_frame = frame;
				}
			};
		// finish browsing
		session.show();
		// show viewer and controller (browser already added by Session)
		SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					// move browser out of sight
					session_frame.setLocation(Toolkit.getDefaultToolkit()
											  .getScreenSize().width, 0);
					// set controller closable
					if(session.controller.frame != null){
						// Closing the controller frame exits the application. This is only set up
						// when browse gave the controller a frame.
						session.controller.frame.setClosable(true);
						session.controller.frame.addInternalFrameListener
							(new InternalFrameAdapter(){
									public void internalFrameClosed
										(InternalFrameEvent event){
										Application.exit();
									}});
					}
					// show viewer
					session.controller.viewer.show();
				}});
    }

	// name announced to the simulator
    private static final String NAME = "Pelrivo Controller";

	// toolbar button icons
	private static final Icon ICON_INIT =
		new TextIcon("<<|",30,SwingConstants.CENTER);
	private static final Icon ICON_CHECKIN =
		new TextIcon(">>|",30,SwingConstants.CENTER);
	private static final Icon ICON_START =
		new TextIcon(">",30,SwingConstants.CENTER);
	private static final Icon ICON_SUSPEND=
	    new TextIcon("||",30,SwingConstants.CENTER);
	// toolbar button tooltips
	private static final String
		TOOLTIP_INIT = "Initialize",
		TOOLTIP_CHECKIN = "Check in",
		TOOLTIP_START = "Run",
		TOOLTIP_SUSPEND="Pause";
	// padding of the status labels
	private static final String
		PAD =
		         "                ", // 16
	    SPACE =
		"                                                ", // 48
	    ICON_EMPTY = SPACE,
	    ICON_INITIALIZED = "Initialized." + SPACE,
	    ICON_COMPLETE = "Complete." + SPACE,
	    ICON_PAUSED = "Paused." + SPACE,
	    ICON_RUNNING = "Running..." + SPACE;

    // connection to the simulator
	private NetAgent client = null;
	private final Viewer viewer_;
	private final Options options_;
	private final About about;
	private Address host = null;
	// default non-null entry to prevent null pointer exceptions
	private Constants constants = new Constants();
	private Vector/*<Channel>*/ channels = new Vector/*<Channel>*/(20,10);
	private View view = null;
	// set by browse
	private JInternalFrame frame_ = null;
	public JInternalFrame frame;
	// frame of the viewer
	public final JInternalFrame viewer;
	// custom toolbar for pelrivo
    private final JToolBar toolbar;
	private final JButton button1,button2,button3,label;
	private final DefaultListModel model = new DefaultListModel(); // channels
	private final JList list = new JList(model); // views the model
	private final JScrollPane list_;
	private final JPanel options; // controller options
	private final JPanel card;
	private final CardLayout card_manager;
	// sizes for collapsing and expanding the card
	private Dimension size = null;
	/**
	 * Height added when the card expands; 0 until browse sets 180.
	 */
	private int card_height = 0;
	private Component statusline = null;

	// representation of the session state as broadcasted by the simulator
	private int state = 0;
	private boolean complete = false; // whether the game time has run out

	private final JMenuItem
		menuReset, menuCheckin, menuRunPause;
	private final JMenu menuView;
	private final JMenu              menuZoom;
	private final JCheckBoxMenuItem
		menuFollowMode, menuAntialiasing;
	private final JMenuItem menuCopyToClipboard,menuCollapse;
	private final JMenu              menuDebug;
	private final JMenuItem            menuDebugAll, menuDebugNone;

	// debug states of the registered units
	private Hashtable debugging = new Hashtable(); // <Unit,Boolean>

	// keeps the connection alive
	Timer pinger = null;

	/**
	 * Creates an antialiased controller.
	 */
	public Controller() { this(true); }

	/**
	 * Creates a new controller.
	 * @param antialiased whether the screen is antialiased
	 */
	public Controller(boolean antialiased){
		super("Controller",true,false);

		// toolbar
		toolbar = new JToolBar("Pelrivo Controls");
		button1 = toolbar.add(new ButtonListener(1));
		button1.setIcon(ICON_INIT);
		button1.setToolTipText(TOOLTIP_INIT);
		button1.setEnabled(false);
		button1.setFont(Layout.fontSymbol);
		button1.setFocusPainted(false);
		toolbar.addSeparator(new Dimension(4,4));
		button2 = toolbar.add(new ButtonListener(2));
		button2.setIcon(ICON_CHECKIN);
		button2.setToolTipText(TOOLTIP_CHECKIN);
		button2.setEnabled(false);
		button2.setFont(Layout.fontSymbol);
		button2.setFocusPainted(false);
		toolbar.addSeparator(new Dimension(4,4));
		button3 = toolbar.add(new ButtonListener(3));
		button3.setIcon(ICON_START);
		button3.setToolTipText(TOOLTIP_START);
		button3.setEnabled(false);
		button3.setFont(Layout.fontSymbol);
		button3.setFocusPainted(false);
		toolbar.addSeparator(new Dimension(12,4));
		label = toolbar.add(new AbstractAction(){
				public void actionPerformed(ActionEvent e) { }
			});
		label.setText(ICON_EMPTY);
		label.setEnabled(true);
		label.setFont(Layout.fontControl);
		label.setFocusPainted(false);
		label.setBorderPainted(false);
		label.setToolTipText("Switch Channels and Options");

		button1.setContentAreaFilled(false);
		button2.setContentAreaFilled(false);
		button3.setContentAreaFilled(false);
		label.setContentAreaFilled(false);

		JPanel toolbar_pane = new JPanel(new BorderLayout());
		toolbar_pane.add(toolbar,BorderLayout.CENTER);
		toolbar_pane.setBorder(new EmptyBorder(0,0,2,0));

		// panes
		// double click in channel list
		list.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent event) {
					// locationToIndex gives -1 on an empty list; such clicks, and clicks past the
					// data, reject nothing.
					if(event.getClickCount() != 2) return;
					int i = list.locationToIndex(event.getPoint());
					if(i < 0 || i >= channels.size()) return;
					// reject channel
					bye((Channel)channels.elementAt(i));
				}
			});
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addFocusListener(new FocusAdapter(){
				public void focusLost(FocusEvent event) {
					list.clearSelection();
				}
			});
		list.setCellRenderer(new ChannelRenderer());
		list_ = new JScrollPane(list,
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// list options (pane) to be inserted in the 'card' components
		options_ = new Options(constants,new Options.Listener() {
				public void listen(Object message) {
					if(client != null) client.send(message);
				}});
		options = options_.panel;
		card = new JPanel(card_manager = new CardLayout());
		card.add(list_,BorderLayout.CENTER);
		card_manager.addLayoutComponent(list_,"channels");
		card.add(options,BorderLayout.CENTER);
		card_manager.addLayoutComponent(options,"options");
		card_manager.show(card,"channels");

		JPanel main_pane = new JPanel(new BorderLayout());

		main_pane.add(toolbar_pane,BorderLayout.NORTH);
		main_pane.add(card,BorderLayout.CENTER);
		main.add(main_pane);

		// the viewer window
		viewer_ = new Viewer(new Screen(antialiased,debugging,new Screen.Listener() {
				// this listener guarantees an asynchronous contact between
				// the worker Screen and the Main/AWT thread
				public void listen(final Object message) {
					// don't wait for Screen worker
					SwingUtilities.invokeLater(new Runnable() {
							// Screen worker messages are dispatched by type on the event thread. A
							// Unit toggles its debug item, a Boolean mirrors follow mode, and an
							// Integer selects a predefined view. Anything else goes to the
							// simulator while connected.
							public void run() {
								// Double clicked Hovlet
								if(message instanceof Unit){
									final DebugMenuItem debug_item =
										getDebugMenuItem((Unit)message);
									debug_item.select(!debug_item.
														   isSelected());
									return;
								}
								// new follow mode
								if(message instanceof Boolean){
									menuFollowMode.setSelected(
									    ((Boolean)message).booleanValue());
									return;
								}
								// new view index for this controller
								if(message instanceof Integer){
									view(((Integer)message).intValue());
									return;
								}
								// other messages go to the simulator
								if(client != null) client.send(message);
							}});
				}}));
		viewer = viewer_.frame;

		// just a reset
		follow(null,1);

		// additional components
		about = new About(null);

		// menubar
		JMenu menuController = new JMenu("Control");
		menuReset = new JMenuItem("Initialize",
								  KeyEvent.VK_DELETE);
		menuCheckin = new JMenuItem("Check in",
									KeyEvent.VK_INSERT);
		menuRunPause = new JMenuItem("Run / Pause",
									 ' ');

		menuView = new JMenu("View");
		JMenuItem menuScreen = new JMenuItem("Screen");
		menuFollowMode = new JCheckBoxMenuItem("Follow Mode",false);
		menuAntialiasing =
			new JCheckBoxMenuItem("Antialiasing",true);
		JMenuItem menuFullScreen = new JMenuItem("Full Screen");
		menuZoom = new JMenu("Zoom");
		JMenuItem menuZoomTo100 = new JMenuItem("... to 1.00"),
		    menuZoomTo200 = new JMenuItem("... to 2.00"),
		    menuZoomTo400 = new JMenuItem("... to 4.00");

		menuCopyToClipboard = new JMenuItem("Copy to Clipboard");
		JMenuItem menuChannels = new JMenuItem("Channels"),
				  menuOptions = new JMenuItem("Options");
		menuCollapse = new JMenuItem("None");
		menuDebug = new JMenu("Debug");
		menuDebugAll = new JMenuItem("Debug All");
		menuDebugNone = new JMenuItem("Debug None");

		JMenu menuHelp = new JMenu("?");
		JMenuItem menuAbout = new JMenuItem("About...");

		//menuController:
		menuController.add(menuReset);
		menuController.add(menuCheckin);
		menuController.add(menuRunPause);

		//menuZoom:
		menuZoom.add(menuZoomTo100);
		menuZoomTo100.addActionListener(new ZoomListener(1));
		menuZoom.add(menuZoomTo200);
		menuZoomTo200.addActionListener(new ZoomListener(2));
		menuZoom.add(menuZoomTo400);
		menuZoomTo400.addActionListener(new ZoomListener(4));

		//menuView:
		menuView.add(menuScreen);
		menuView.add(menuFollowMode);
		menuFollowMode.setEnabled(false);
		menuView.add(menuAntialiasing);
		menuAntialiasing.setEnabled(true);
		menuView.add(menuFullScreen);
		menuFullScreen.setEnabled
			(GraphicsEnvironment.getLocalGraphicsEnvironment()
			 .getDefaultScreenDevice().isFullScreenSupported());
		menuView.add(menuZoom);
		menuZoom.setEnabled(false);
		menuView.addSeparator();
		menuView.add(menuCopyToClipboard);
		menuCopyToClipboard.setEnabled(false);
		menuView.addSeparator();
		menuView.add(menuChannels);
		menuView.add(menuOptions);
		menuView.add(menuCollapse);
		menuCollapse.setVisible(false);

		//menuDebug:
		menuDebug.setEnabled(false);
		menuDebug.add(menuDebugAll);
		menuDebug.add(menuDebugNone);
		menuDebug.addSeparator();

		//menuHelp:
		menuHelp.add(menuAbout);

		// listeners
		menuReset.addActionListener(new ButtonListener(1));
		menuCheckin.addActionListener(new ButtonListener(2));
		menuRunPause.addActionListener(new ButtonListener(3));
		menuReset.setEnabled(false);
		menuCheckin.setEnabled(false);
		menuRunPause.setEnabled(false);
		menuScreen.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					viewer_.frame.show();
				}});
		menuCopyToClipboard.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					view_export();
				}});
		menuFollowMode.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					if(menuFollowMode.isSelected()) viewer_.screen.follow_enter();
					else viewer_.screen.follow_leave();
				}});
		menuAntialiasing.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					final boolean antialiasing = menuAntialiasing.isSelected();
					viewer_.screen.setAntialiasing(antialiasing);
				}});
		menuFullScreen.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					viewer_.screen.setFullScreen(true);
				}});
		viewer_.frame.addComponentListener(new ComponentAdapter(){
				public void componentShown(ComponentEvent event) {
					if(state != 0 && client != null){
						menuFollowMode.setEnabled(true);
						menuZoom.setEnabled(true);
					}
				}
				public void componentHidden(ComponentEvent event) {
					menuFollowMode.setEnabled(false);
					menuZoom.setEnabled(false);
				}
			});
		menuChannels.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					card_manager.show(card,"channels");
					showCard(true);
				}});
		menuOptions.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					card_manager.show(card,"options");
					showCard(true);
				}});
		menuCollapse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					showCard(false);
				}
			});
		menuDebugAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					int count = menuDebug.getItemCount();
					for(int i = 3; i < count; i++){
						DebugMenuItem item = (DebugMenuItem)menuDebug.getItem(i);
						item.unit.setDebugState(true);
					}
				}});
		menuDebugNone.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					int count = menuDebug.getItemCount();
					for(int i = 3; i < count; i++){
						DebugMenuItem item = (DebugMenuItem)menuDebug.getItem(i);
						item.unit.setDebugState(false);
					}
				}});
		// Without a browsed frame, size and statusline are unset, so the label only switches
		// between the two cards and never collapses.
		MouseAdapter labelMouse = new MouseAdapter(){
				public void mousePressed(MouseEvent event) {
					// cycles channels -> options -> collapsed
					if(frame_ != null){
						if(!card.isVisible()){
							// show channels
							card_manager.show(card,"channels");
							showCard(true);
						} else if(list_.isVisible()){
							// show options
							card_manager.show(card,"options");
						} else showCard(false);
					} else if(list_.isVisible()) {
						// show options
						card_manager.show(card,"options");
					} else {
						// show channels
						card_manager.show(card,"channels");
					}
				}};
		label.addMouseListener(labelMouse);
		menuAbout.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					if(!about.frame.isVisible()) center(about.frame);
					about.frame.show();
				}});

		// finish MenuBar:
		menubar.add(menuController);
		menubar.add(menuView);
		menubar.add(menuDebug);
		menubar.add(menuHelp);
	}

	/**
	 * In full screen the size is stored in VIEWER_SIZE instead of resizing the frame.
	 */
	synchronized void viewer_setSize(int width, int height) {
		if (viewer_.screen.getFullScreen())
			viewer_.screen.VIEWER_SIZE = new Dimension(width, height);
		else
			viewer.setSize(width, height);
	}

	/**
	 * Centers a frame on the desktop, if it is shown there.
	 * @param frame internal frame to center
	 */
	private static void center(JInternalFrame frame){
		JInternalFrame [] frames = Application.desktop.getAllFrames();
		// Frames not on the desktop keep their bounds.
		for(int f = 0; f < frames.length; ++f)
		if(frames[f] == frame) frame.setBounds(Layout.center
				   (Application.desktop.getBounds(), frame.getSize()));
	}

	/**
	 * Closes the viewer and the component.
	 */
    public void close(){
		viewer_.close();
		super.close();
	}

	/**
	 * Sets up the frame of this controller.
	 * @param frame_ frame to set up
	 */
    public void browse(JInternalFrame frame_){
        this.frame = this.frame_ = frame_;

		toolbar.setFloatable(false);
		toolbar.setBorder(new EmptyBorder(0,8,0,0));

        // hide all but toolbar and statusline
        JPanel contentPane = (JPanel)this.frame_.getContentPane().getComponent(0);
        // Only grid rows 0 and 1 of the frame's first content component stay visible. Content pane
        // component 1 is the status line, which is hidden whenever the card is collapsed.
        GridBagLayout contentLayout = (GridBagLayout)contentPane.getLayout();
        Component [] components = contentPane.getComponents();
        for(int i = 0; i < components.length; ++i)
			if(contentLayout.getConstraints
			   (components[i]).gridy > 1)
				components[i].setVisible(false);
		statusline = this.frame_.getContentPane().getComponent(1);

        frame_.setResizable(false);
        // start collapsed
        SwingUtilities.invokeLater(new Runnable(){
        // The collapsed 400x120 size becomes the base that showCard grows and shrinks by 180.
        public void run(){
            Controller.this.frame_.setSize(Layout.BROWSER_WIDTH,Layout.CONTROLLER_HEIGHT);
            size = Controller.this.frame_.getSize();
            card.setVisible(false);
            statusline.setVisible(false);
            card_height = 180;
        }});
    }

    /**
     * Expanding adds card_height (180 after browse) to the stored height and collapsing subtracts
     * it, so the 400x120 frame becomes 400x300 and back. Needs size and statusline from browse.
     */
    private void showCard(final boolean visible){
        SwingUtilities.invokeLater(new Runnable(){public void run(){
    		// it may happen that we want to show/hide the Card twice.
    		// this would result in a invalid height change
    		if(card.isVisible() == visible) return;
    		if(!visible){
    			card.setVisible(false);
    			menuCollapse.setVisible(false);
    			statusline.setVisible(false);
    			size.height -= card_height;
    		} else if(visible){
    			card.setVisible(true);
    			menuCollapse.setVisible(true);
    			statusline.setVisible(true);
    			size.height += card_height;
    		}
			// An unchanged height skips the resize, revalidate and repaint.
			if(frame_.getSize().height == size.height) return;
			frame_.setSize(size);
			frame_.revalidate();
			frame_.repaint();
    	}});
    }

    // public interface
    // sets whether screen is antialiased
    public void style(boolean antialiasing){
		viewer_.screen.setAntialiasing(antialiasing);
	}
	// sets this viewer into or out of the fullscreen mode
    public void fullscreen(final boolean fullscreen){
        SwingUtilities.invokeLater(new Thread(){public void run(){
            viewer_.screen.setFullScreen(fullscreen);
        }});
    }
    // returns whether this Viewer is in the fullscreen mode
    public boolean fullscreen(){
		return viewer_.screen.getFullScreen();
	}

	// copies the disks of the current view to the clipboard
	private void view_export(){
		if(view == null) return;
		// make view string
		String disks = "";
		for(int i = 0; i < view.disks.length; ++i)
			disks += view.disks[i];
		// copy to clipboard
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection contents = new StringSelection(disks);
		clipboard.setContents(contents,contents);
	}

	/**
	 * Send a view packet to the simulator.
	 */
	private void view_(View view_){
        if(view_ == null) return;
        Serial next = view_;
        // pause the simulation first, unless it is paused already
        if(state == 0 ||
           state == 2){
            // From 0 or 2, a State(1) goes first with the view chained behind it in one send. When
            // already paused, the view is sent alone.
            next = new CS.State(1);
            next.next = view_;
        }
        if(client != null) client.send(next);
	}

    /**
     * Sets or removes a predefined view of this client.
     * @param index number to use
     * @param packet view to set, or null to remove it
     */
    public void view(int index, String packet){
    	if(packet == null) viewer_.screen.views.remove(""+index);
    	else {
    		// The packet is wrapped as a view 0 before decoding. Anything that does not decode to
    		// a View is dropped without error and leaves the old entry. Views are keyed by the
    		// decimal text of index.
    		Serial v = CS.deserialize("(view 0 " + packet + ")");
    		if(v != null && v instanceof View)
    			viewer_.screen.views.put(""+index,v);
    	}
    	// redraw
		viewer_.screen.update();
    }
    /** Switches to a predefined view.
     * @param index predefined view number
     */
    public void view(int index){
    	view_((View)viewer_.screen.views.get(""+index));
    }

    /** Defines the unit (point) to follow.
     * @param unit to follow
     */
    public void follow(Unit unit){
    	// Only one way of following is kept: setting a unit clears team and ball, and the
    	// team/ball overload clears the unit.
    	viewer_.screen.followDefaultUnit = unit;
    	viewer_.screen.followDefaultTeam = null;
    	viewer_.screen.followDefaultBall = 0;
    	viewer_.screen.followDefault();
    }
    /**
     * Defines the unit (point) to follow.
     * @param team team of the unit to follow
     * @param ball id of the unit to follow
     */
    public void follow(Team team, int ball){
    	viewer_.screen.followDefaultUnit = null;
    	viewer_.screen.followDefaultTeam = team;
    	viewer_.screen.followDefaultBall = ball;
    	viewer_.screen.followDefault();
    }

    /**
	 * Zooms the view.
	 * @param pixels zoom factor
	 */
    public void zoom(double pixels){
    	viewer_.screen.zoom(pixels);
    }

	synchronized Boolean getDebugState(Unit unit){
		DebugMenuItem debug_item = getDebugMenuItem(unit);
		if(debug_item == null)
			return null;
		// null means the unit is not registered.
		return new Boolean(debug_item.getState());
	}

	/**
	 * Registers all units of a team for debugging.
	 * @param team to register
	 * @param active initial debug state
	 */
	public synchronized void debug(Team team, boolean active){
		for(int i = 0; i < team.hovlets.length; ++i)
			if(team.hovlets[i] instanceof Unit)
				debug((Unit)team.hovlets[i],active);
	}

	/**
	 * Deregisters all units of a team from debugging.
	 * @param team to deregister
	 */
	public synchronized void debug(Team team){
		for(int i = 0; i < team.hovlets.length; ++i)
			if(team.hovlets[i] instanceof Unit)
				debug((Unit)team.hovlets[i]);
	}

	/**
	 * Registers a unit for debugging.
	 * @param unit to register
	 * @param active debug state
	 */
	public synchronized void debug(final Unit unit, final boolean active) {
		// The menu work runs later on the event thread, so the lock held by this method does not
		// cover it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				DebugMenuItem item = getDebugMenuItem(unit);
				if (item == null) {
					// The unit's previous debugger gets debug(unit) before this controller becomes
					// its debugger.
					if (unit.debugger != null) unit.debugger.debug(unit);
					item = new DebugMenuItem(unit, active);
					menuDebug.add(item);
					// The first three Debug menu entries are Debug All, Debug None and a
					// separator. A count of 4 therefore means the first unit was just added, and a
					// count of 3 after removal means none is left.
					if(menuDebug.getItemCount() == 4)
						menuDebug.setEnabled(true);
					unit.debugger = Controller.this;
				}
				item.select(active);
				return;
			}});
	}

	/**
	 * Deregisters a unit from debugging.
	 * @param unit to deregister
	 */
    public synchronized void debug(final Unit unit){
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				DebugMenuItem item = getDebugMenuItem(unit);
				if (item == null) return;
				item.setSelected(false);
				debugging.remove(unit);
				unit.debugger = null;
				menuDebug.remove(item);
				if(menuDebug.getItemCount() == 3)
					menuDebug.setEnabled(false);
			}
		});
	}

	/**
	 * Debug menu item for one unit. Its check state mirrors the unit's entry in debugging, which
	 * the Screen also reads.
	 */
	private class DebugMenuItem extends JCheckBoxMenuItem {
		public final Unit unit;

		DebugMenuItem(final Unit unit, boolean active){
			super(unit.name() + "  ",active);
			this.unit = unit;
			// called back by the MenuItem itself
			addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent event){
						select(isSelected());
					}
				});
		}
		// stores the debug state and selects the item
		private void select(boolean state_){
			// The state is stored first. setSelected runs only when it differs, because a user
			// click has already changed the selection.
			debugging.put(unit,new Boolean(state_));
			if(viewer_.visible()) viewer_.screen.update();
			// selection change called by code only
			if(isSelected() != state_)
				setSelected(state_);
		}
	}

    private DebugMenuItem getDebugMenuItem(Unit unit){
		int count = menuDebug.getItemCount();
		// Unit items start at index 3, after Debug All, Debug None and the separator.
		for(int i = 3; i < count; ++i){
			DebugMenuItem item = (DebugMenuItem)menuDebug.getItem(i);
			if(item.unit == unit) return item;
		}
		return null;
    }

    // receives a unit.Debug (from a local or remote process)
	synchronized void addDebug(Address host_, int t, int n,
							   Debug debug_, Color color){
		// Debug output from any host but the connected one, or while the state is 0, is dropped.
		if(host == null || !host.equals(host_)) return;
		else if(state == 0) return; // viewing off
		if(viewer_.visible()) viewer_.screen.addDebug(t,n,debug_,color);
		// a break pauses a running simulation
		if(debug_ instanceof Break && state == 2)
            state(1);
	}

	// control
    private synchronized void control(final int what){
    	// reset
        if(what == 1){
    	    // The states are 0 initialized, 1 paused and 2 running. Every request passes through 1
    	    // and never goes straight between 0 and 2. A reset from 2 sends 1 then 0, a checkin
    	    // always ends in 1, and Run from 0 sends 1 then 2. These are only requests: the local
    	    // state changes only when the server answers with SC.State.
    	    if(state == 0) return; // initialized already
            else if(state == 1)
                state(0); // initialize
            else if(state == 2){
                state(1); // pause
                state(0); // initialize
            }
            return;
        }
        // checkin
		else if(what == 2){
            if(state == 0)
                state(1); // pause
            else if(state == 1){
                state(0); // initialize
                state(1); // pause
            } else if(state == 2){
                state(1); // pause
                state(0); // initialize
                state(1); // pause
            }
            return;
        }
        // start/pause
        else if(what == 3){
        	// Once the game time has run out, Run/Pause does nothing until a state 0 or a view
        	// before the end clears complete.
        	if(complete){
				return;
			}
            if(state == 0){
                state(1); // pause
                state(2); // and run
            }
            else if(state == 1)
                state(2); // run
            else if(state == 2)
                state(1); // pause
            return;
        }
	}

    public void set(final String key, final String value){
        if(client != null) client.send(new CS.Set(key,value));
    }
    /**
     * Whole numbers go out without a fraction: 3.0 is sent as "3", 2.5 as "2.5".
     */
    public void set(final String key, final double value){
        set(key,value == Math.round(value) ? "" + (int)value : "" + value);
    }
    public String get(final String key){
        return constants.get(key);
    }
    public double option(final String key){
        int index = Constants.indexOf(key);
        // Unknown keys read as 0.
        if(index < 0) return 0;
        return constants.getConstant(index);
    }
    public void state(final int state){
        if(client != null) client.send(new CS.State(state));
    }
    public int state(){
        return state;
    }
    public double time(){
    	if(view != null) return view.time;
    	else return 0;
    }
    public boolean complete(){
    	return complete;
    }

    // applies a new state received from the server
    private synchronized void setState(final int state_, final boolean complete_){
		// Leaving 0 checks the viewer in with only the real channels (name set), skipping headers
		// and separators. It passes frequency, duration and radius from the current constants.
		if(state == 0 && state_ != 0){
			// retrieve all active channels
			Vector ch = new Vector();
			for(Enumeration e=channels.elements(); e.hasMoreElements();){
				Channel c = (Channel)e.nextElement();
				if(c.name != null) ch.addElement(c);
			}
			Channel channels_[] = new Channel[ch.size()];
			ch.copyInto(channels_);
			double frequency = constants.getConstant(Constants.SIMULATOR_FREQUENCY);
			double gameDuration = constants.getConstant(Constants.GAME_DURATION);
			double worldRadius = constants.getConstant(Constants.WORLD_RADIUS);
			viewer_.checkin(host,channels_,frequency,gameDuration,worldRadius);
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				if(viewer_.visible() && client != null){
					// enable viewer features
					menuFollowMode.setEnabled(true);
					menuZoom.setEnabled(true);
				}
				if(client != null){
					// enable copy to clipboard
					menuCopyToClipboard.setEnabled(true);
				}
			}});
		} else if(state != 0 && state_ == 0){
			// Returning to 0 checks the viewer out and drops the last view, so time() reads 0 and
			// there is nothing to copy.
			viewer_.checkout();
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				// disable viewer features
				menuFollowMode.setEnabled(false);
				menuZoom.setEnabled(false);
				menuCopyToClipboard.setEnabled(false);
			}});
			view = null; // checkout
		}
		// state
		state = state_;
		complete = complete_;
		if(state == 1)
		    viewer_.pause(true);
		if(state == 2)
		    viewer_.pause(false);
		// update model
		model_update();
		// and label
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			// The labels follow the captured state_ and complete_, not the fields, so a later
			// setState cannot change what this run shows.
			if(state_ == 0){
				button3.setIcon(ICON_START);
				button3.setToolTipText(TOOLTIP_START);
				label.setText(ICON_INITIALIZED);
			} else if(complete_){
				button3.setIcon(ICON_START);
				button3.setToolTipText(TOOLTIP_START);
				label.setText(ICON_COMPLETE);
			} else if(state_ == 1){
				button3.setIcon(ICON_START);
				button3.setToolTipText(TOOLTIP_START);
				label.setText(ICON_PAUSED);
			} else if(state_ == 2){
				button3.setIcon(ICON_SUSPEND);
				button3.setToolTipText(TOOLTIP_SUSPEND);
				label.setText(ICON_RUNNING);
			}
		}});
	}

	protected final synchronized boolean connecting(String address){
		Address server = new Address(address);
		// An invalid address fails without touching host or client.
		if(!server.isValid()) return false;
		// host is set before connecting because CS.Connect carries its hash. A failed connect
		// clears it again below.
		host = server;
		boolean connected = false;
		try {
			client = new ControlClient(host);
			connected = client.connect(host,new CS.Connect(host.getHash(),Controller.NAME));
		} catch(IOException exception){
			// not connected
		}
		// make result permanent
		if(connected){
	        servertext = "" + host;
			// make server known to GUI
			Application.servertext_with_hash = servertext;
		}
		// ping every half second
		if(connected){
			pinger = new Timer("Pelrivo Ping (Controller)");
			// The first ping goes out at once, then one every 500 ms until disconnecting cancels
			// the timer. The task keeps its own client, as a run under way may outlast the cancel.
			final NetAgent pinged = client;
			pinger.schedule(new TimerTask(){public void run(){
				pinged.send(new US.Ping());
			}}, 0, 500);
		}
		if(connected){
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				button1.setEnabled(true);
				button2.setEnabled(true);
				button3.setEnabled(true);
				menuReset.setEnabled(true);
				menuCheckin.setEnabled(true);
				menuRunPause.setEnabled(true);
				if(viewer_.visible() && state != 0){
					// enable viewer features
					menuFollowMode.setEnabled(true);
					menuZoom.setEnabled(true);
				}
				if(state != 0){
					// enable copy to clipboard
					menuCopyToClipboard.setEnabled(true);
				}
				// controller options only active when connected
				options_.connected(true);
			}});
			return true;
		} else {
			// A client created but not connected is closed and dropped.
			if(client != null){
				client.close();
				client = null;
			}
			host = null;
			return false;
		}
	}
	// closes the connection and resets the controls
	protected final synchronized void disconnecting(){
		// Expects pinger and client as left by a successful connecting.
		pinger.cancel();
		pinger = null;
		client.close();
		client = null;
		host = null;
		removeAll();
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			button1.setEnabled(false);
			button2.setEnabled(false);
			button3.setEnabled(false);
			menuReset.setEnabled(false);
			menuCheckin.setEnabled(false);
			menuRunPause.setEnabled(false);
			menuFollowMode.setEnabled(false);
			menuZoom.setEnabled(false);
			menuCopyToClipboard.setEnabled(false);
			options_.connected(false); // controller options
			constants.setup();
			label.setText(ICON_EMPTY);
		}});
		viewer_.checkout();
	}

    // rejects a channel, or all channels of a team
    private synchronized void bye(Channel channel){
        // Separators carry no team, so double-clicking one rejects nothing.
        if(channel.team == null) return;
        if(channel.name == null){
            // On a team header (name null), each channel of the team is rejected in turn. The walk
            // starts after the header and stops at the separator, whose name is null too.
            int index = channels.indexOf(channel);
            while((channel = (Channel)channels.elementAt(++index))
                    .name != null)
                bye(channel);
            return;
        }
        client.send(new CS.Channel(channel.t,channel.n));
    }

    // Internal list handling
    // add a new packet-determined entry
    private synchronized void add(Channel channel){
        // the index where the channel is inserted
        int it = searchInsert(channel.t,channel.n);
        // Channels stay sorted by (t, n) in groups: a header with n = 0, the team's channels, then
        // a separator with n = 999999. If the slot found holds anything but a header (n != 0), it
        // lies inside an existing group. At the list end or before another team's header, a whole
        // new group is inserted.
        boolean add_it = (it != channels.size() &&
                          ((Channel)channels.elementAt(it)).n != 0);
        if(add_it){ // team already listed
            addToList(it,channel);
        } else { // new team
            // add team header
            addToList(it,new Channel(channel.t,0,channel.team,null,0,null));
            // add channel
            addToList(it+1,channel);
            // add separator
            addToList(it+2,new Channel(channel.t,999999,null,null,0,null));
        }
        // update entry
        model_update();
    }
    // returns the index, where the packet should be inserted
    private int searchInsert(int t, int n){
        // search back in list
        int e = channels.size();
        // Scans back past every entry at or after (t, n), so the new one lands right behind the
        // last smaller entry. Example: with [(1,0),(1,3),(1,999999)], (1,5) stops at (1,3) and
        // returns 2, just before the separator; (2,4) returns 3, the list end.
        for(; e != 0; --e){
            Channel channel = (Channel)channels.elementAt(e-1);
            if(t < channel.t || t == channel.t && n <= channel.n) continue;
            // entry e-1 is before (t,n) -> insert it at e.
            break;
        }
        return e;
    }
    // inserts a packet on a given location
    private void addToList(int it, Channel channel){
        channels.add(it,channel);
    }

    // remove an old packet-determined entry
    private synchronized void remove(int t, int n){
        // the index where the channel is removed
        int it = searchRemove(t,n);
        // remove packet back from channels
        if(it < 0) return; // not found
        // An unknown (t, n) has already returned above, so removing an unlisted channel changes
        // nothing.
        channels.remove(it);
        // maybe remove empty team
        int start = searchRemove(t,0);
        // start is team t's header. If the next entry is the separator (team null), the team has
        // no channels left. The same index is removed twice because the separator shifts into the
        // header's place.
        if(((Channel)channels.elementAt(start+1)).team == null){
            // has no entries anymore -> remove header and separator
            channels.remove(start);
            channels.remove(start);
        }
        // update entry
        model_update();
    }
    // returns the index, where the packet should be removed
    private int searchRemove(int t, int n){
        int e = channels.size();
        for(; e != 0; --e){
            Channel channel = (Channel)channels.elementAt(e-1);
            if(t != channel.t || n != channel.n) continue;
            // entry (t,n) is in position e-1
            break;
        }
        // Gives -1 when (t, n) is not listed, since the loop then ends with e = 0.
        return e-1;
    }
    // remove all packets
    private synchronized void removeAll(){
        channels.removeAllElements();
        // eliminate entries
        model_update();
    }

    /**
     * channels changes under the lock on any thread. The list model is refilled later on the event
     * thread from a full copy.
     */
    private void model_update(){
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			copy_channels_to_model();
        }});
    }
    // manipulates the model
    private synchronized void copy_channels_to_model(){
        // Synchronized so the copy never sees channels halfway through a change.
        model.removeAllElements();
        for(int i = 0; i < channels.size(); ++i)
            model.addElement(channels.elementAt(i));
    }

    // button callback
    private class ButtonListener extends AbstractAction{
        ButtonListener(int what){
            super();
            this.what = what;
        }
        public void actionPerformed(ActionEvent event){
            control(what);
            try{
                // After each control action the viewer frame is selected and the screen takes
                // keyboard focus. A veto leaves the selection as it is.
                viewer_.frame.setSelected(true);
            } catch(PropertyVetoException exception){
                // let the viewer deselect on its own
            }
            viewer_.screen.requestFocus();
        }
        private int what;
    }

    // formats the channel list
    // fixes the width of Channel Strings
    private class ChannelRenderer implements ListCellRenderer
    {
    	JLabel separator, team;
    	JPanel unit;
    	JLabel x,a,b,c;

   		ChannelRenderer(){
   			separator = new JLabel(" ");
   			team = new JLabel();
   			unit = new JPanel(new GridBagLayout());
   			x = new JLabel("",SwingConstants.RIGHT);
   			a = new JLabel();
   			b = new JLabel();
   			c = new JLabel();

    		separator.setFont(Layout.fontPlain);
    		separator.setOpaque(true);

    		team.setFont(Layout.fontBold);
    		team.setOpaque(true);
    		team.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));

    		x.setFont(Layout.fontBold);
    		x.setPreferredSize(new Dimension(30,0));
    		a.setFont(Layout.fontPlain);
    		a.setPreferredSize(new Dimension(80,0));
    		b.setFont(Layout.fontPlain);
    		c.setFont(Layout.fontPlain);
    		c.setPreferredSize(new Dimension(100,0));

        	unit.add(x,new Constraints(0,0,1,1,0,0,new Insets(0,0,0,0)));
        	unit.add(a,new Constraints(1,0,1,1,0,0,new Insets(0,0,0,0)));
        	unit.add(b,new Constraints(2,0,1,1,1,0,new Insets(0,0,0,0)));
        	unit.add(c,new Constraints(3,0,1,1,0,0,new Insets(0,0,0,0)));
        }

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Rows come in three kinds, told apart by null fields: a separator (team null), a team
			// header (name null), or a channel.
			Channel channel = (Channel)value;
			// 0 separator
			if(channel.team == null)
				return Layout.finishListCell
					(separator,list,false);
			// 1 team header
			if(channel.name == null){
				team.setText("   " + channel.team);
				team.setToolTipText("Double click to reject channels");
				return Layout.finishListCell
					(team,list,isSelected);
			}
			// 2 channel data
			if(viewer_.channels != null){
				// mark channels not checked in to the viewer with '*'
				x.setText("*   ");
				// Channels are matched by identity against those handed to the viewer at checkin.
				// Unmatched ones keep the '*' mark.
				for(int j = 0; j < viewer_.channels.length; ++j)
					if(viewer_.channels[j] == channel)
						{x.setText(""); break; }
			} else
				x.setText("");
			a.setText("(unit " + channel.t + " " + channel.n + ")");
			b.setText(channel.name);
			c.setText(channel.host);

			unit.setToolTipText("Double click to reject channels");
			return Layout.finishListCell
				(unit,list,isSelected);
		}
    }

	private class ZoomListener implements ActionListener {
		private double zoom;
		ZoomListener(double zoom){
			super();
			this.zoom = zoom;
		}
		public void actionPerformed(ActionEvent e){
			zoom(zoom);
		}
	}

    // handshaking client communication thread
    private class ControlClient extends NetAgent {
		private boolean bye = true;
		private boolean closed = false;

		public ControlClient(Address server) throws IOException {
	    	super(server);
	    }

	    public synchronized void close(){
	    	// close may be called more than once; only the first call sends Bye and closes.
	    	if(closed) return;
	    	if(bye) send(new CS.Bye());
	    	super.close();
	    	closed = true;
	    }

	    // packet to process
	    public void receive(Address server, String packet_) {
	    	// The arrival time is taken once before decoding, so every view in one chained packet
	    	// gets the same stamp.
	    	long arrival = System.currentTimeMillis();
			Serial packet = SC.deserialize(packet_);
	    	// process the chained packets one by one
	    	while(packet != null){
				synchronized(Controller.this){
    	    		Serial packet_serial = packet;
    	    		packet = packet.next;
    	    		// Each packet is unchained before handling, so handlers see only that one. The
    	    		// lock is taken per packet, not for the whole chain. After a disconnect client
    	    		// is null and the rest is dropped; packet already points at the next one, so
    	    		// continue still advances.
    	    		packet_serial.next = null;
    	    		// disconnected meanwhile
    	    		if(client == null) continue;
		    		// Controller State diffs
		    		if(packet_serial instanceof SC.Connect){
						host.setHash(((SC.Connect)packet_serial).hash);
		    			setState(0,false);
		    		}
		    		if(packet_serial instanceof SC.Set){
		    			SC.Set set = (SC.Set)packet_serial;
		    			if(set.value != null)
		    				constants.put(set.key,set.value);
		    			else
		    				constants.remove(set.key);
		    			options_.set(set.key,set.value);
		    		}
		    		if(packet_serial instanceof Channel){
    	    			Channel channel = (Channel)packet_serial;
    	    			if(channel.name != null)
							add(channel);
						else {
							remove(channel.t,channel.n);
							viewer_.remove(channel.t,channel.n);
						}
		    		}
		    		// A state packet keeps the complete flag, except that state 0 clears it.
		    		if(packet_serial instanceof SC.State){
		    			SC.State state_ = (SC.State)packet_serial;
		    			// keep the complete flag unless initialized
		    			setState(state_.state,complete && state_.state != 0);
		    		}
		    		if(packet_serial instanceof View){
		    			view = (View)packet_serial;
						// arrival time
		    			view.arrival = arrival;
				        // correct 'complete' state
						double gameDuration = constants.getConstant(Constants.GAME_DURATION);
						// complete follows the view time. It is set only when the time equals the
						// game duration exactly and cleared for any other time.
						if(!complete && view.time == gameDuration)
		    				setState(state,true);
						// or wrong 'complete' state
						else if(complete && view.time != gameDuration)
		    				setState(state,false);
				        viewer_.view(view);
		    		} else
							if(packet_serial instanceof SC.Bye){
					    		// The server has already sent Bye, so close() sends none back.
					    		bye = false; // server said bye already
					    		Controller.this.disconnect();
					    	}
				}
		    }
		}
	}

	static class TextIcon implements Icon {
		private final String text;
		private final int width;
		private final int align;

		public TextIcon(String text, int width, int align){
			this.text = text;
			this.width = width;
			this.align = align;
		}

		public int getIconWidth(){
			return width;
		}
		public int getIconHeight(){
			return 12;
		}
		public void paintIcon(Component c, Graphics g, int x, int y){
			// CENTER is 0 and centers the text: width 30 and a text width of 14 give a pad of 8. A
			// positive align pads 0, and a negative one pushes the text to the right edge. The
			// baseline sits 2 pixels above the bottom of the 12-pixel icon.
			int x_pad =
				align > 0 ? 0  : align == 0 ?
				(width - c.getFontMetrics(c.getFont()).stringWidth(text))/2 :
				width - c.getFontMetrics(c.getFont()).stringWidth(text);
			g.setColor(c.getForeground());
			g.drawString(text,x + x_pad,y + getIconHeight() - 2);
		}
	}
}
