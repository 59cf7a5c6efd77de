/*
 * Builds a session window that owns an optional local simulator and a controller, and lists each
 * added hovlet as a clickable row under a banner. The constructor turns the connect argument into
 * a server string. A string starting with ":" starts a local Simulator, and that simulator's own
 * address then replaces the string. browse stacks the simulator, controller and given browser
 * frame down the left, puts the viewer to their right, and then connects using the resolved server
 * string. The add overloads attach icon listeners so the controller follows a unit or team while
 * its icon is shown, and start shows the windows and steps the simulator through states 1 and 2.
 */
package pelrivo;

import pelrivo.layout.About;
import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <b>Session</b> is a complete system of simulator,
 * viewer and a user interface for the given applet.
 */
public class Session extends Hovlet{
	/**
	 * Holds the banner and one Sub_ row per added hovlet, and is pinned to the top of the
	 * inherited main panel.
	 */
	private final JPanel main_;

	/**
	 * A Sub_ row is added only while hovlets.length, checked after the add, is at most this value.
	 */
	private static final int SUB_DISPLAY_MAX = 5;

	public final Simulator simulator;

	public final Controller controller;

	/**
	 * When set before browse, replaces the browser frame's own size in the layout.
	 */
	public Dimension size=null;

	private static final String NAME="Pelrivo";

	/** Default server address */
	private static final String SERVER=":"+Simulator.DEFAULT_PORT;

	/**
	 * Pixel gaps used by browse to offset frames from the desktop edges and from each other.
	 */
	private static final int SPACING_X=24;
	private static final int SPACING_Y=16;

	private String server_;

	/**
	 * Snapshots of the static flags taken in the constructor, so later changes to the statics do
	 * not affect this session.
	 */
	private final boolean sf,cf;
	/**
	 * Read by every new Session; main clears controller_frame before constructing, so the
	 * controller is embedded instead of framed.
	 */
	static boolean simulator_frame=true;
	static boolean controller_frame=true;

	/**
	 * The command-line arguments become the connect value, so an empty array falls back to the
	 * default local port and starts a simulator; the controller and its viewer are shown either
	 * way.
	 */
	public static void main(String[] args){
		controller_frame=false;
		final Session session=new Session(null,args);
		session.show();

		if(session.simulator!=null){
			session.controller.show();
			session.controller.viewer.show();
		}
		else{
			session.controller.show();
			session.controller.viewer.show();
		}

	}

	public Session(){ this(null); }
	public Session(final String name){ this(name,SERVER); }

	/**
	 * connect may be a server String, a String[] of arguments, or anything else, which leaves no
	 * server and so no simulator.
	 */
	public Session(String name,Object connect) {
		super(name!=null?name:NAME,false,true);

		Application.setTitle(title);

		// Default bounds are applied only when none were set earlier, so a caller's bounds
		// survive.
		if(Application.getBounds()==null){
			Application.setBounds(Layout.getApplicationBounds());
		}

		// Preferred height is the sum of the children's preferred heights and width stays 0,
		// leaving width to the HORIZONTAL fill; a banner of 52 plus two rows of 18 gives 88.
		main_=new JPanel(new GridBagLayout()){
			public Dimension getPreferredSize(){
				final Dimension d=new Dimension();
				for(int i=0;i<getComponentCount();++i)
					d.height+=getComponent(i).getPreferredSize().height;
				return d;
			}
		};

		// The banner takes grid row 0; hovlet rows are placed from row 2 + hovlets.length.
		main_.add(new Banner(),new Constraints(0,0,1,1,1.0,0.0,null));

		main_.setOpaque(false);

		/* The sub-panels */
        main.setLayout(new GridBagLayout());
        // Weight 1.0 with a NORTH anchor keeps the list at the top of main while any extra height
        // stays empty below it.
        main.add(main_,new Constraints(0,0,1,1,1.0,1.0,null,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL));

		/* Is the "connect" field a String, a String[] or something else? */
		if(connect instanceof String) this.server_=(String)connect;
		else if(connect instanceof String[]){
			final String[] arg=(String[])connect;
			final String arg_string=About.arg(arg);
			// An empty argument array falls back to SERVER; otherwise the arguments joined by
			// About.arg are used.
			this.server_=arg.length==0?SERVER:arg_string;
		}
		else if(connect==null)
			this.server_=null;
			else
				this.server_=null;

		this.sf=simulator_frame;
		this.cf=controller_frame;

		// Only the local ":port" form starts a simulator: ":1234" starts one, while a string with
		// a host part before the colon, or null, leaves simulator null.
		this.simulator=(this.server_!=null && this.server_.startsWith(":"))?
			new Simulator(this.server_,this.sf) : null;

		// The simulator's reported address replaces the requested one, so browse connects to where
		// it actually listens.
		if(simulator!=null) this.server_=simulator.address;

		this.controller=new Controller();
			// Without a separate controller frame, the controller is embedded as a sub-hovlet and
			// so gets its own row.
			if(!this.cf) add(controller);

	}

	/**
	 * Stacks frames from (SPACING_X, SPACING_Y): the simulator first, the controller below it when
	 * framed, then the browser. The viewer fills the area to the right of the browser column.
	 */
	public void browse(final JInternalFrame browser){
		Application.desktop.getBounds();

		int simulator_y=0;
		int controller_y=0;

	/* Position the Simulator */
		if(simulator!=null){
			simulator.locate(SPACING_X,SPACING_Y);
			// Vertical space reserved for the simulator frame, moving everything below it down by
			// 196 px.
			if(sf) simulator_y=112+84;
			if(simulator.frame!=null) simulator.frame.setVisible(true);
		}
	/* Position the Viewer */

		int width=Layout.getApplicationBounds().width - Layout.BROWSER_WIDTH - 3*SPACING_X;
		int height=Layout.getApplicationBounds().height - 80;

        // The viewer starts at x = BROWSER_WIDTH + 48 and is application width − BROWSER_WIDTH −
        // 72 wide, so its right edge stops 24 px short of the application width.
        final Rectangle viewer=new Rectangle(Layout.BROWSER_WIDTH + 2*SPACING_X,SPACING_Y,width,height);
        controller.viewer.setLocation(viewer.x,viewer.y);
		controller.viewer_setSize(viewer.width,viewer.height);

	/* Position the Controller */
		if(cf){
			controller.locate(SPACING_X,SPACING_Y + simulator_y);
			// Vertical space reserved for the controller frame, 136 px.
			controller_y=56+80;
		}
	/* Position the browser */
		final Dimension browser_size=size!=null?new Dimension(size):browser.getSize();

		// With both frames present, the browser starts at y = 16 + 196 + 136 = 348.
		final Rectangle browser_area=new Rectangle(SPACING_X,SPACING_Y + simulator_y + controller_y,browser_size.width,browser_size.height);

		// Closing the browser frame ends the whole application.
		browser.addInternalFrameListener(new InternalFrameAdapter(){
		/* If this window is closed, quit the Application */
			public void internalFrameClosed(InternalFrameEvent e){
				Application.exit();
			}
		});
		// Bounds and showing run on the event thread; a framed controller is shown there and made
		// non-closable.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){

				browser.setBounds(browser_area);
				browser.show();

				if(cf){
					controller.show();
					controller.frame.setClosable(false);
				}

				}
		});

	/* Connect to the simulator */
		connect(server_);

	/* If the Controller has no parent yet, connect it directly. */
		if(controller.parent_==null) controller.connect(server_);
	}

	public boolean add(final Hovlet hovlet){
		final boolean added=super.add(hovlet);
			// The first hovlet added, with hovlets.length 1, lands in grid row 3, below the
			// banner.
			if(added && hovlets.length<=SUB_DISPLAY_MAX) main_.add(new Sub_(hovlet),new Constraints(0,2 + hovlets.length,1,1,1.0,0.0,null));
		return added;
	}


	/**
	 * The follow listener is attached before the unit is added.
	 */
	public boolean add(Unit unit){
		follow(unit);
		return add((Hovlet)unit);
	}

	public boolean add(Team team){
		// One team listener, also for a team with no hovlets, and one per member unit.
		follow(team);
		// Each Unit member gets its own follow listener; members that are not Units are skipped.
		for(int i=0;i<team.hovlets.length;++i){
			if(team.hovlets[i] instanceof Unit) follow((Unit)team.hovlets[i]);
		}
		return add((Hovlet)team);
	}

	/**
	 * Sets the controller's debug flag for the unit before following and adding it, as add(Unit)
	 * does.
	 */
	public boolean add(Unit unit,boolean debug){
		controller.debug(unit,debug);
		follow(unit);
		return add((Hovlet)unit);
	}

	public boolean add(Team team,boolean debug){
		controller.debug(team,debug);
		follow(team);
		for(int i=0;i<team.hovlets.length;++i){
			if(team.hovlets[i] instanceof Unit) follow((Unit)team.hovlets[i]);
		}
		return add((Hovlet)team);
	}


	public void start(){ start(null); }

	/**
	 * Shows the given unit, or the controller when unit is null; the viewer is deferred to the
	 * event thread.
	 */
	public void start(Unit unit){
		if(unit!=null)
			unit.show();
				else controller.show();

	/* Show the Viewer window later on the event thread */
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				controller.viewer.show();
			}
		});

	/* If no Simulator available, return here */
		if(simulator==null) return;

	/* Switch the Simulator to state 1, then to state 2 */
		simulator.state(1);
		// The state changes run in this order and only when a local simulator exists.
		simulator.state(2);
	}

	/**
	 * Makes the controller follow the Unit while its icon is shown.
	 */
	private void follow(Unit unit){
		// The listener reacts when the unit's icon is shown or hidden.
		unit.icon.addComponentListener(new FollowListener(unit));
	}

	/**
	 * Makes the controller follow the Team while its icon is shown.
	 */
	private void follow(Team team){
		team.icon.addComponentListener(new FollowListener(team));
	}


	/**
	 * A real simple header for the internal frame
	 */
	private class Banner extends JLabel{
		Banner(){
			// Width 0 lets the HORIZONTAL fill decide the width; only the 52 px height matters.
			setPreferredSize(new Dimension(0,52));
		}
	}

	/**
	 * An entry showing a sub-hovlet; clicking it shows the hovlet.
	 */
	private class Sub_ extends JPanel{
		final Hovlet sub;
		final Dimension icon=Team.iconsize;
		final int padx=12;
		final int tabx=30;
		final int sepy=4;

		public Sub_(final Hovlet sub){
			this.sub=sub;
			addMouseListener(new MouseAdapter(){
				public void mouseEntered(MouseEvent e){
					setBackground(Layout.colorBackgroundActive);
					setForeground(Layout.colorForegroundActive);
					setOpaque(true);
				}
				public void mouseExited(MouseEvent e){
					// Restores the colours of the panel around main_, since main_ itself is not
					// opaque.
					setBackground(getParent().getParent().getBackground());
					setForeground(getParent().getParent().getForeground());
					setOpaque(false);
				}
				public void mouseClicked(MouseEvent e){ sub.show(); }
			});

			// Row height is 4 + 11 − 1 + 4 = 18 px.
			setPreferredSize(new Dimension(0,sepy + icon.height - 1 + sepy));
			setFont(Layout.fontMain);
				// The controller's row is drawn in bold.
				if(sub instanceof Controller) setFont(getFont().deriveFont(Font.BOLD));
			setOpaque(false);
		}

		/**
		 * The icon colour depends on the type: the default icon for a Controller, the averaged
		 * team colour for a Team, and the connect colour int for a Unit.
		 */
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			if(sub instanceof Controller){
				Layout.drawIcon(g,padx,sepy,icon.width,icon.height);
			}
				else if(sub instanceof Team){
					Layout.drawIcon(g,padx,sepy,icon.width,icon.height,((Team)sub).color);
				}
				else if(sub instanceof Unit){
					Layout.drawIcon(g,padx,sepy,icon.width,icon.height,new Color(((Unit)sub).connect.color));
				}
			// Baseline at 4 + 11 − 1 = 14, level with the icon's bottom edge.
			int y=sepy + icon.height - 1;

			// Title drawn at x = 12 + 30 = 42, right of the icon.
			g.drawString(sub.title,padx + tabx,y);
		}
	}

	/**
	 * Makes the controller <b>follow</b> a unit or team
	 * while its icon is shown.
	 */
	private class FollowListener extends ComponentAdapter{
		/**
		 * Exactly one of unit and team is set, depending on which constructor was used.
		 */
		private Unit unit=null;
		private Team team=null;
		/**
		 * Ensures that hiding the icon clears following only if a show event started it.
		 */
		private boolean following=false;

		public FollowListener(Unit unit){ this.unit=unit; }
		public FollowListener(Team team){ this.team=team; }

		public void componentShown(ComponentEvent e){
			following=true;
			if(unit!=null) controller.follow(unit);
			if(team!=null) controller.follow(team,1);
		}

		public void componentHidden(ComponentEvent e){
			if(!following) return;
			// Passing null stops the controller from following anything.
			controller.follow(null,1);
			following=false;
		}
	}
}
