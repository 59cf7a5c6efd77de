package pelrivo;

import pelrivo.debug.Circle;
import pelrivo.debug.Debug;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.layout.Layout;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.net.Address;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.View;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel drawing the globe and the discs of the last view, with the debug items of the debugged units.
 * On screen x points up and y left; follow mode turns the followed disc to the front.
 */
class Screen extends JPanel
{
	/**
	 * Receives a Unit (double-click on its disc), a Boolean (follow mode changed here) or an Integer (digit key).
	 */
	interface Listener { void listen(Object message); }

	/**
	 * Codes of a disc's what field, e.g. find(view, UNIT, t, n) looks up the disc of unit n of
	 * team t.
	 */
	private static final int NODE = 1, BALL = 2, UNIT = 3;

	/**
	 * Stored views by the decimal text of their key.
	 */
	public final Hashtable views = new Hashtable(); // <String,View>
	/**
	 * Read by target() at every paint; a non-null unit wins over the team, and with neither the
	 * neutral ball is followed.
	 */
	public Unit followDefaultUnit = null;
	public Team followDefaultTeam = null;
	/**
	 * The n of the ball followed for followDefaultTeam.
	 */
	public int followDefaultBall = 0;
	/**
	 * Size of the viewer frame while in full screen, restored when leaving it.
	 */
	public Dimension VIEWER_SIZE = null;

	/**
	 * Every key can be picked by a double-click, but only units mapped to Boolean.TRUE have their
	 * debug items drawn.
	 */
	private final Hashtable debugging; // <Unit,Boolean>
	private final Listener listener;
	/**
	 * Debug items per "t n": those sent since the last commit, and those shown.
	 */
	private final Hashtable pending = new Hashtable(), shown = new Hashtable(); // <String,ArrayList<Object[]{Debug,Color}>>

	/**
	 * paint and pick copy these into locals once, so one pass works on a single view and channel
	 * array.
	 */
	private volatile Address server = null;
	private volatile Channel[] channels = null;
	private volatile double duration = 0.0, sphere = 1.0;
	private volatile View view = null;
	private volatile boolean paused = true, follow = false, antialiased;
	private volatile double zoom = 1.0;
	/**
	 * Display rotation: a world vector v shows as v times rotation.
	 */
	private Matrix rotation = new Matrix();
	/**
	 * Mouse point of the last press or drag step; turn() does nothing until a press has set it.
	 */
	private Point drag = null;
	private JFrame window = null;
	/**
	 * The internal frame that held this panel before full screen; setFullScreen(false) puts the
	 * panel back in it.
	 */
	private JInternalFrame home = null;
	/**
	 * Repaints the running clock between views.
	 */
	private final Timer clock = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) { repaint(); }
	});

	Screen(boolean antialiased, Hashtable debugging, Listener listener)
	{
		this.antialiased = antialiased;
		this.debugging = debugging;
		this.listener = listener;
		// Key listeners only get events while the panel can hold the focus.
		setFocusable(true);
		// keyboard units can be steered while the screen has the focus
		addKeyListener(Human.listener);
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				char c = e.getKeyChar();
				// Digits go out as their value, e.g. '3' as Integer 3.
				if(c >= '0' && c <= '9') Screen.this.listener.listen(Integer.valueOf(c - '0'));
				else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) setFullScreen(false);
			}
		});
		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e) { ((KeyboardListener)Human.listener).screen_active(true); }
			public void focusLost(FocusEvent e)
			{
				((KeyboardListener)Human.listener).screen_active(false);
				Human.untype();
			}
		});
		MouseAdapter mouse = new MouseAdapter()
		{
			// Taking the focus here lets the keys steer units after a click on the globe.
			public void mousePressed(MouseEvent e) { requestFocus(); drag = e.getPoint(); }
			public void mouseDragged(MouseEvent e) { turn(e.getPoint()); }
			public void mouseClicked(MouseEvent e) { if(e.getClickCount() == 2) pick(e.getPoint()); }
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public String getTitle() { return "Viewer"; }

	/**
	 * Starts showing a session, paused. Null channels are left out.
	 */
	public void open(Address server, Channel[] channels, double frequency, double duration, double sphereRadius)
	{
		// pending is the lock for both tables.
		synchronized(pending) { pending.clear(); shown.clear(); }
		this.server = server;
		this.duration = duration;
		this.sphere = sphereRadius;
		this.view = null;
		this.paused = true;
		// channels is written last: paint draws nothing while channels is null, and after this
		// volatile write the fields above are set for any paint that sees the new array.
		this.channels = channels;
		clock.stop();
		repaint();
	}

	public void close()
	{
		clock.stop();
		// Cleared first so paint stops drawing the session at once.
		this.channels = null;
		this.view = null;
		synchronized(pending) { pending.clear(); shown.clear(); }
		repaint();
	}

	public void view(View view) { this.view = view; repaint(); }

	public void pause(boolean paused)
	{
		this.paused = paused;
		if(paused) clock.stop(); else clock.start();
		repaint();
	}

	/**
	 * Drops the debug items of channel (t, n).
	 */
	public void remove(int t, int n)
	{
		// Keys are "t n", e.g. team 2, unit 5 gives "2 5".
		synchronized(pending) { pending.remove(t + " " + n); shown.remove(t + " " + n); }
		repaint();
	}

	/**
	 * Collects the debug items of unit (t, n); a null debug shows those collected since the last one.
	 */
	public void addDebug(int t, int n, Debug debug, Color color)
	{
		String key = t + " " + n;
		synchronized(pending)
		{
			ArrayList list = (ArrayList)pending.get(key);
			if(debug != null)
			{
				if(list == null) pending.put(key, list = new ArrayList());
				list.add(new Object[] { debug, color });
			}
			else if(list != null)
			{
				// The committed list replaces the whole earlier one. A null debug with nothing
				// pending leaves the shown items as they were.
				shown.put(key, pending.remove(key));
				repaint();
			}
		}
	}

	public void update() { repaint(); }
	public void zoom(double factor) { zoom = factor; repaint(); }
	public void follow_enter() { follow = true; repaint(); }
	public void follow_leave() { follow = false; repaint(); }
	/**
	 * The followed disc is looked up from the three fields at every paint.
	 */
	public void followDefault() { repaint(); }
	public void setAntialiasing(boolean antialiased) { this.antialiased = antialiased; repaint(); }
	public boolean getFullScreen() { return window != null; }

	/**
	 * Moves the screen into a full screen window, or back into its viewer frame at VIEWER_SIZE.
	 */
	public void setFullScreen(boolean full)
	{
		// Asking for the current mode does nothing, not even a focus request.
		if(full == (window != null)) return;
		if(full)
		{
			home = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			// Full screen only works while the panel sits in an internal frame.
			if(home == null) return;
			VIEWER_SIZE = home.getSize();
			// The internal frame keeps an empty content pane while this panel lives in the window.
			home.setContentPane(new JPanel());
			window = new JFrame(getTitle());
			window.setUndecorated(true);
			window.setContentPane(this);
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(window);
		}
		else
		{
			// The device leaves full screen before the window goes away.
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
			window.dispose();
			window = null;
			home.setContentPane(this);
			if(VIEWER_SIZE != null) home.setSize(VIEWER_SIZE);
			VIEWER_SIZE = null;
			home.revalidate();
		}
		requestFocus();
	}

	/**
	 * Pixels per sphere radius: zoom 1 fits the globe.
	 */
	private double scale() { return zoom * 0.45 * Math.min(getWidth(), getHeight()); }

	protected void paintComponent(Graphics g_)
	{
		View view = this.view;
		Channel[] channels = this.channels;
		if(channels == null) { super.paintComponent(g_); return; }
		Graphics2D g = (Graphics2D)g_.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(Layout.colorSpace);
		g.fillRect(0, 0, getWidth(), getHeight());
		double s = scale();
		// Sphere points are drawn around the panel centre from here on.
		g.translate(getWidth() / 2, getHeight() / 2);
		g.setColor(Layout.colorGlobe);
		g.fill(new Ellipse2D.Double(-s, -s, 2*s, 2*s));
		if(view != null)
		{
			DiskAbsolute target = follow ? target(view, channels) : null;
			if(target != null)
			{
				// turn the followed disc to the front (0,0,1) by the shortest rotation
				Vector p = Sphere.euler(target.x).c.mul(rotation);
				// The axis is p cross the front, the angle their separation. E.g. p = (1,0,0)
				// gives axis (0,-1,0) and pi/2. With p already in front the axis is zero and rot
				// gives the identity. The rotation is kept, so the turn remains when follow mode
				// ends.
				rotation = rotation.mul(Matrix.rot(Vector.vec(p, new Vector(0, 0, 1)), Math.atan2(Math.hypot(p.x, p.y), p.z)));
			}
			// back side first
			for(int side = 0; side < 2; side++)
				for(int i = 0; i < view.disks.length; i++)
				{
					Matrix X = Sphere.euler(view.disks[i].x).mul(rotation);
					// z = 0 counts as the front side.
					if((X.c.z >= 0) == (side == 1)) disk(g, s, view.disks[i], X, channels);
				}
			debug(g, s, view, channels);
		}
		g.translate(-(getWidth() / 2), -(getHeight() / 2));
		hud(g, view, channels);
		g.dispose();
	}

	/**
	 * Draws a disc: the orthographic image of its circle on the sphere; nodes as a small cross.
	 */
	private void disk(Graphics2D g, double s, DiskAbsolute disk, Matrix X, Channel[] channels)
	{
		// A unit takes the colour of its own channel, anything else that of its team's first
		// channel.
		Channel channel = channel(channels, disk.t, disk.what == UNIT ? disk.n : -1);
		// && binds before ||: team-0 balls and discs with no channel are white, nodes light grey.
		Color color = disk.what == NODE ? Color.lightGray : disk.what == BALL && disk.t == 0 || channel == null ? Color.white : new Color(channel.color);
		g.setColor(Layout.color(color, Layout.colorGlobe, X.c.z));
		// A node or a disc without radius is a cross 7 pixels wide at its centre.
		if(disk.what == NODE || disk.r <= 0)
		{
			Point p = Layout.scale(s, X.c);
			g.drawLine(p.x - 3, p.y, p.x + 3, p.y);
			g.drawLine(p.x, p.y - 3, p.x, p.y + 3);
			return;
		}
		// The angular radius in radians, e.g. r = 0.5 on a sphere of radius 2 gives 0.25.
		AffineTransform T = frame(s, X, disk.r / sphere);
		// drawn as well as filled, so that discs seen edge-on at the rim stay visible
		g.fill(T.createTransformedShape(new Ellipse2D.Double(-1, -1, 2, 2)));
		g.draw(T.createTransformedShape(new Ellipse2D.Double(-1, -1, 2, 2)));
		if(disk.what != UNIT) return;
		// heading
		g.setColor(Layout.colorSpace);
		// From the centre to the rim along a, the heading.
		g.draw(T.createTransformedShape(new Line2D.Double(0, 0, 1, 0)));
	}

	/**
	 * Maps the unit circle onto the screen image of the circle of angular radius rho around X.c, with x along X.a.
	 */
	private static AffineTransform frame(double s, Matrix X, double rho)
	{
		// The circle's points are c cos rho + (a cos t + b sin t) sin rho; rows scaled by s give
		// those points in pixels.
		return Layout.transform(new Matrix(X.a.mul(s*Math.sin(rho)), X.b.mul(s*Math.sin(rho)), X.c.mul(s*Math.cos(rho))));
	}

	/**
	 * Draws the shown debug items of the units ticked in the debugging table, in each unit's frame.
	 */
	private void debug(Graphics2D g, double s, View view, Channel[] channels)
	{
		g.setFont(Layout.fontDebug);
		for(Enumeration e = debugging.keys(); e.hasMoreElements();)
		{
			Unit unit = (Unit)e.nextElement();
			if(!Boolean.TRUE.equals(debugging.get(unit))) continue;
			for(int i = 0; i < channels.length; i++)
			{
				// One unit may own several channels; each is drawn in its own disc's frame.
				if(channels[i] == null || !unit.owns(server, channels[i])) continue;
				DiskAbsolute disk = find(view, UNIT, channels[i].t, channels[i].n);
				ArrayList list = (ArrayList)shown.get(channels[i].t + " " + channels[i].n);
				// Skipped while the disc is missing from the view or nothing has been committed
				// for it.
				if(disk == null || list == null) continue;
				Matrix base = Sphere.euler(disk.x).mul(rotation);
				for(int k = 0; k < list.size(); k++)
				{
					Object[] item = (Object[])list.get(k);
					// An item without colour takes its channel's colour.
					item(g, s, base, (Debug)item[0], item[1] != null ? (Color)item[1] : new Color(channels[i].color));
				}
			}
		}
	}

	private static void item(Graphics2D g, double s, Matrix base, Debug debug, Color color)
	{
		if(debug instanceof Line)
		{
			// great circle arc, shaded piece by piece
			Vector a = ((Line)debug).a.mul(base), b = ((Line)debug).b.mul(base);
			Vector axis = Vector.vec(a, b);
			// atan2 of the sine and cosine stays exact near 0 and pi.
			double angle = Math.atan2(Math.sqrt(axis.x*axis.x + axis.y*axis.y + axis.z*axis.z), a.x*b.x + a.y*b.y + a.z*b.z);
			// Always at least one piece; longer arcs get more, so each piece is shaded by its own
			// depth. Equal ends give a zero axis and one point-sized piece.
			int pieces = 1 + (int)(angle * Layout.RESOLUTION / Math.PI);
			Matrix step = Matrix.rot(axis, angle / pieces);
			for(int i = 0; i < pieces; i++)
			{
				Vector next = a.mul(step);
				g.setColor(Layout.color(color, Layout.colorGlobe, (a.z + next.z) / 2));
				g.draw(new Line2D.Double(Layout.scale2(s, a), Layout.scale2(s, next)));
				a = next;
			}
		}
		else if(debug instanceof Circle)
		{
			Vector c = ((Circle)debug).center.mul(base);
			// Crossing with x or y, whichever is not nearly parallel to c, keeps a away from zero
			// length; c cross a then completes the frame.
			Vector a = Vector.vec(Math.abs(c.x) < 0.9 ? new Vector(1, 0, 0) : new Vector(0, 1, 0), c).norm();
			g.setColor(Layout.color(color, Layout.colorGlobe, c.z));
			g.draw(frame(s, new Matrix(a, Vector.vec(c, a), c), ((Circle)debug).radius).createTransformedShape(new Ellipse2D.Double(-1, -1, 2, 2)));
		}
		else if(debug instanceof Text)
		{
			// lines below the point for positive line, centred for align 0, left-aligned for positive align
			Text text = (Text)debug;
			Vector p = text.p.mul(base);
			Point at = Layout.scale(s, p);
			FontMetrics metrics = g.getFontMetrics();
			String[] lines = Layout.lines(text.text);
			g.setColor(Layout.color(color, Layout.colorGlobe, p.z));
			for(int i = 0; i < lines.length; i++)
			{
				int width = metrics.stringWidth(lines[i]);
				// Negative align puts the text right of... ends it at the point, right-aligned.
				int x = text.align > 0 ? at.x : text.align == 0 ? at.x - width / 2 : at.x - width;
				// line counts text lines, e.g. 1 starts one line height lower; half the ascent
				// roughly centres the line on the point.
				g.drawString(lines[i], x, at.y + (int)Math.round((text.line + i) * metrics.getHeight()) + metrics.getAscent() / 2);
			}
		}
	}

	/**
	 * Draws the game time (running unless paused), the team scores and the zoom.
	 */
	private void hud(Graphics2D g, View view, Channel[] channels)
	{
		g.setFont(Layout.fontViewer);
		FontMetrics metrics = g.getFontMetrics();
		g.setColor(Color.white);
		g.drawString(Layout.getZoomString(zoom), Layout.padx, getHeight() - Layout.pady);
		if(view == null) return;
		// While running, the time moves on from the view's arrival, never below view.time nor
		// above duration, e.g. 10 s plus 2.5 s elapsed is 12.5 s for a 60 s game.
		double time = paused ? view.time : Math.max(view.time, Math.min(duration, view.time + (System.currentTimeMillis() - view.arrival) / 1000.0));
		g.drawString(Layout.getTimeString(time) + (paused ? "  Paused" : ""), Layout.padx, Layout.pady + metrics.getAscent());
		for(int k = 0; k < view.teams.length; k++)
		{
			Channel channel = channel(channels, view.teams[k].t, -1);
			String score = (channel == null ? "Team " + view.teams[k].t : channel.team) + "  " + view.teams[k].score;
			g.setColor(channel == null ? Color.white : new Color(channel.color));
			// Right-aligned, one team per text line.
			g.drawString(score, getWidth() - Layout.padx - metrics.stringWidth(score), Layout.pady + metrics.getAscent() + k * metrics.getHeight());
		}
	}

	/**
	 * The disc follow mode keeps in front: the default unit's, the default team's ball, else the neutral ball.
	 */
	private DiskAbsolute target(View view, Channel[] channels)
	{
		Unit unit = followDefaultUnit;
		Team team = followDefaultTeam;
		// The neutral ball, ball 1 of team 0.
		int what = BALL, t = 0, n = 1;
		for(int i = 0; i < channels.length; i++)
		{
			if(channels[i] == null) continue;
			// Each channel is checked and the last one matching wins.
			if(unit != null && unit.owns(server, channels[i])) { what = UNIT; t = channels[i].t; n = channels[i].n; }
			else if(unit == null && team != null && team.owns(server, channels[i])) { t = channels[i].t; n = followDefaultBall; }
		}
		return find(view, what, t, n);
	}

	private static DiskAbsolute find(View view, int what, int t, int n)
	{
		for(int i = 0; i < view.disks.length; i++)
			if(view.disks[i].what == what && view.disks[i].t == t && view.disks[i].n == n) return view.disks[i];
		return null;
	}

	/**
	 * The channel (t, n), or for n = -1 the first of team t.
	 */
	private static Channel channel(Channel[] channels, int t, int n)
	{
		for(int i = 0; i < channels.length; i++)
			if(channels[i] != null && channels[i].t == t && (n < 0 || channels[i].n == n)) return channels[i];
		return null;
	}

	/**
	 * Turns the globe with a drag, so the front point follows the mouse; this leaves follow mode.
	 */
	private void turn(Point to)
	{
		if(drag == null) return;
		// screen x is -y, screen y is -x
		Vector d = new Vector(drag.y - to.y, drag.x - to.x, 0);
		rotation = rotation.mul(Matrix.rot(Vector.vec(new Vector(0, 0, 1), d), Math.hypot(d.x, d.y) / scale()));
		drag = to;
		// Follow mode would turn the globe straight back, so a drag leaves it and tells the
		// listener.
		if(follow) { follow = false; listener.listen(Boolean.FALSE); }
		repaint();
	}

	/**
	 * A double-click on a registered unit's disc sends that unit; elsewhere it enters follow mode.
	 */
	private void pick(Point at)
	{
		View view = this.view;
		Channel[] channels = this.channels;
		if(view == null || channels == null) return;
		Point o = new Point(at.x - getWidth() / 2, at.y - getHeight() / 2);
		for(int i = 0; i < view.disks.length; i++)
		{
			Matrix X = Sphere.euler(view.disks[i].x).mul(rotation);
			Channel channel = channel(channels, view.disks[i].t, view.disks[i].n);
			// Only front units with a channel can be hit, within their radius on screen but never
			// less than 4 pixels.
			if(view.disks[i].what != UNIT || X.c.z < 0 || channel == null || Layout.scale(scale(), X.c).distance(o) > Math.max(4, scale() * view.disks[i].r / sphere)) continue;
			// The first unit found owning the channel gets the message, ticked for debugging or
			// not.
			for(Enumeration e = debugging.keys(); e.hasMoreElements();)
			{
				Unit unit = (Unit)e.nextElement();
				if(unit.owns(server, channel)) { listener.listen(unit); return; }
			}
		}
		// Repeated misses send Boolean.TRUE only once.
		if(follow) return;
		follow = true;
		listener.listen(Boolean.TRUE);
		repaint();
	}
}
