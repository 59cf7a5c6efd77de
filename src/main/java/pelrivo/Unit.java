package pelrivo;

import pelrivo.debug.Debug;
import pelrivo.layout.Layout;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskRelative;
import pelrivo.serial.SU;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.simulator.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

/**
 * Base class for a unit controlled by user code. It connects to a server, receives snapshots
 * of the simulation, runs the user's loop in its own thread and sends the user's actions
 * back to the server.
 */
public abstract class Unit extends Hovlet
{
	/**
	 * Type of a node object.
	 */
	protected static final int NODE = 1;
	/**
	 * Type of a ball object.
	 */
	protected static final int BALL = 2;
	/**
	 * Type of a unit object.
	 */
	protected static final int UNIT = 3;
	
	/**
	 * Partition of this unit's channel, as assigned by the server.
	 */ 
	protected int channel_t = 0;
	/**
	 * Instance of this unit's channel, as assigned by the server.
	 */ 
	protected int channel_n = 0;
	/**
	 * Options sent by the server to this unit.
	 */
	private final Hashtable options = new Hashtable();
	/**
	 * Conversion factor from relative to real simulation time.
	 */
	private double _simulator_time = 0.0;
	/**
	 * Unit spherical radius.
	 */
	private double _unit_radius = 0.0;
	/**
	 * Unit spherical mass.
	 */
	private double _unit_mass = 0.0;
	/**
	 * Ball spherical radius.
	 */
	private double _ball_radius = 0.0;
	/**
	 * Ball spherical mass.
	 */
	private double _ball_mass = 0.0;

	/**
	 * Current time.
	 */
	public double time = 0.0;

	/**
	 * Current energy.
	 */
	public double energy = 0.0;
	
	/**
	 * Current penalty.
	 */
	public double penalty = 0.0;
	
	/**
	 * List of objects.
	 */
	public Puck[] pucks = null;
	
	/**
	 * This unit's object.
	 */
	public Puck self = null;
	
	/**
	 * Thread group of the thread that loaded this class.
	 */
	static ThreadGroup group = Thread.currentThread().getThreadGroup();
	
	/**
	 * Network client connected to the server.
	 */
	private NetAgent client = null;
	/**
	 * Address of the server to connect to.
	 */
	private Address host = null;
	/**
	 * Connection request sent to the server.
	 */
	US.Connect connect = null;
	
	/**
	 * Partition of this unit's channel.
	 */
	private int t_ = 0;
	/**
	 * Instance of this unit's channel.
	 */
	private int n_ = 0;
	
	private final JPanel icon_;
	
	/**
	 * Milliseconds look() waits for a new snapshot before asking the server again.
	 */
	private static final int LOOK_EVERY = 500;
	/**
	 * Loop.run holds this lock for the whole of loop(). A loop thread started after break_
	 * therefore waits until the previous loop() has returned.
	 */
	private final Object LOOP = new Object();
	private Loop loop = null;
	/**
	 * Snapshot stamped with the seconds elapsed since the first snapshot reached this unit.
	 */
	private static class TimeLook extends SU.Look
	{
		double time = 0.0;
		
		TimeLook(double t, SU.Look look)
		{
			super(look.E, look.py, look.disks);
			time = t;
		}
	}
	
	Controller debugger = null;
	Timer pinger = null;
	
	/**
	 * Convert a string to a color value.
	 * 
	 * @param text any string value.
	 * @return returns a color identically generated from the input string.
	 */
	final static int hashColor(String text)
	{
		// Negating the hash and keeping the low 24 bits gives an RGB value from 0 to 0xFFFFFF, and
		// equal strings always give the same colour. For example, a hash code of 1 becomes -1,
		// which masks to 0xFFFFFF.
		return (-text.hashCode() & 0xFFFFFF);
	}
		
	/**
	 * Create a unit.
	 * 
	 * @param name the string identifier for the object.
	 */
	public Unit(String name)
	{
		this(name, name);
	}
	
	/**
	 * Create a unit.
	 * 
	 * @param name the string identifier for the object.
	 * @param legend the string description for the object.
	 */
	public Unit(String name, String legend)
	{
		this(name, legend, hashColor(legend));
	}

	/**
	 * Create a unit.
	 * 
	 * @param name the string identifier for the object.
	 * @param color the color of the object.
	 */
	public Unit(String name, int color)
	{
		this(name, name, color);
	}
	
	/**
	 * Create a unit.
	 * 
	 * @param name the string identifier for the object.
	 * @param legend the string description for the object.
	 * @param color the color of the object.
	 */
	public Unit(String name, String legend, int color)
	{
		super(legend, true, false); // non-resizable
		// If both name and legend are null, the name becomes the text "null".
		if(name == null) name = ""+legend;
		connect = new US.Connect("", name, legend, color);
		
		icon.add(icon_ = new JPanel()
		{
			public void paintComponent(Graphics g)
			{
				Layout.drawIcon(g, null, this.getSize(), new Color(Unit.this.connect.color));
			}
		}, BorderLayout.CENTER);
		icon_.setToolTipText("Debug " + legend);
		icon_.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Null means there is no debugger, and the click is ignored.
				Boolean state = getDebugState();
				if(state == null) return;
				setDebugState(!state);
			}
		});
		
	}
	
	/**
	 * Lookup this object in the current simulation.
	 * 
	 * @param what the type of the object to lookup.
	 * @param t the partition of the object to lookup.
	 * @param n the instance of the object to lookup.
	 * @return the object found at the coordinates, or null if none exist there.
	 */
	protected Puck puck(int what, int t, int n)
	{
		if(this.pucks == null) return null;
		
		// Linear scan that returns the first match.
		for(int i = 0; i < this.pucks.length; i++)	if(this.pucks[i].equals(what, t, n)) return this.pucks[i];
		
		return null;
	}
	
	/**
	 * Lookup this object in the current simulation.
	 * 
	 * @param id string value that can be generated from the relevant object.
	 * @return the object found, or null if none exist.
	 */
	protected Puck puck(String id)
	{
		if(this.pucks == null) return null;
		
		for(int i = 0; i < this.pucks.length; i++)	if(this.pucks[i].equals(id)) return this.pucks[i];
		
		return null;
	}
		
	/**
	 * Read the value for a configuration option that has been broadcast to this unit.
	 * 
	 * @param k the string key associated with a configuration option.
	 * @return the associated value represented by the key, or double NaN if no such value exists for the key.
	 */
	protected double option(String k)
	{
		// A missing key gives null, which makes valueOf throw, and an unparsable value throws too;
		// both give NaN.
		try     {return Double.valueOf((String)(options.get(k)));} 
		catch(Exception exception)  {return Double.NaN;}
	}
	
	/**
	 * Push new snapshot information to the user's timing loop thread, starting the thread if needed.
	 * 
	 * @param base the time in milliseconds at which the snapshot was received.
	 * @param x the snapshot received from the server.
	 */
	private synchronized void look_(long base, SU.Look x)
	{
		// Request the next snapshot as soon as one arrives.
		if(client != null) client.send(new US.Look());
		// The first snapshot sets base, carries time 0.0 and starts the loop thread. Later
		// snapshots only replace received and wake that thread.
		if(loop == null)
		{
			(loop = new Loop(connect.name)).base = base;
			loop.received = new TimeLook(0.0, x);
			loop.start();
		}
		else
		synchronized (loop)
		{
			// Seconds since the first snapshot; base 10000 ms and arrival 12500 ms give 2.5.
			double time = ((double)(base - loop.base))/1000;
			loop.received = new TimeLook(time, x);
			loop.notify();
		}
	}
	
	/**
	 * Signal the user's timing loop thread that no more snapshots will come.
	 */
	private synchronized void break_()
	{
		// A null received tells look() to return false. Clearing loop lets the next snapshot start
		// a fresh thread.
		if(loop == null) return;
		
		synchronized (loop)
		{
			loop.received = null;
			loop.notify();
		}
		
		loop = null;
	}
		
	/**
	 * Wait for the next snapshot from the server and update time, energy, penalty, pucks and self from it.
	 * 
	 * @return returns whether a snapshot containing this unit's object was obtained.
	 */
	protected boolean look()
	{
		debug(new Debug() {});
		debug();
		
		// Copy the channel before waiting, because the receive thread may reset t_ and n_
		// meanwhile.
		int t = t_, n = n_;
		
		Thread.yield();
		// look() must run on the Loop thread, that is from inside loop(); any other thread fails
		// this cast.
		Loop iterator = ((Loop)(Thread.currentThread()));
		try
		{
			// Synchronise local view of time input
			synchronized (iterator)
			{
			// Do not wait for time input if it has already happened.
			if(iterator.received != null && iterator.current == iterator.received) do
				{
					// Discover whether another TimeLook was received
					iterator.wait(LOOK_EVERY);
					// If the TimeLook was indeed received
					if(!(iterator.current == iterator.received)) {}
					// If it was not received yet, ask the server again
					else if(client != null) client.send(new US.Look());
				}
				// User can only exit the update loop if a new snapshot has been received
				while (iterator.current == iterator.received);
			// Only the latest snapshot is taken; any that arrived while the user code was busy are
			// skipped.
			iterator.current = iterator.received;
			}
		}
		catch (InterruptedException never) {return false;}
		// Null is the signal set by break_.
		if(iterator.current == null) return false;
		Thread.yield();
		debug();
		
		// Units and balls take radius and mass from the server options. Nodes get radius 0 and
		// mass 1.
		Puck[] o = new Puck[iterator.current.disks.length];
		for(int i = 0; i < iterator.current.disks.length; i++)
		{
			pelrivo.serial.DiskRelative disk = iterator.current.disks[i];
			o[i] = new Puck(
				disk.what, 
				disk.t, 
				disk.n, 
				disk.x == null ? null : pelrivo.math.Sphere.euler(disk.x), 
				disk.what == BALL ? _ball_radius : disk.what == UNIT ? _unit_radius : 0.0, 
				disk.what == BALL ? _ball_mass   : disk.what == UNIT ? _unit_mass   : 1.0, 
				disk.message == null ? null : ""+disk.message
			);
		}

		// Example: 2.5 seconds with a factor of 2.0 gives time 5.0.
		time = iterator.current.time * _simulator_time;
		energy = iterator.current.E;
		penalty = iterator.current.py;
		pucks = o;
		
		// Pucks and the other fields stay updated even when this unit's own puck is absent, in
		// which case look() returns false.
		self = null;
		for (int i = 0; i < pucks.length; i++) { if (pucks[i].what == UNIT && pucks[i].t == t && pucks[i].n == n) { self = pucks[i]; break; } }
		if(self == null) return false;
		
		return true;
	}

	/**
	 * Send an action with the given force to the server.
	 * 
	 * @param fx the force you would like to apply to the object along the x-axis, which might be ignored by the simulator.
	 * @param fy the force you would like to apply to the object along the y-axis, which might be ignored by the simulator.
	 * @param fz the force you would like to apply to the object along the z-axis, which might be ignored by the simulator.
	 */
	protected void action(double fx, double fy, double fz)
	{
		action(fx, fy, fz, null);
	}
	
	/**
	 * Send an action with only a message to the server; the force values are NaN.
	 * 
	 * @param message the string value to recorded upon the object, or null for no recording.
	 */
	protected void action(String message)
	{
		action(Double.NaN, Double.NaN, Double.NaN, message);
	}
	
	/**
	 * Send an action with the given force and message to the server.
	 * 
	 * @param fx the force you would like to apply to the object along the x-axis, which might be ignored by the simulator.
	 * @param fy the force you would like to apply to the object along the y-axis, which might be ignored by the simulator.
	 * @param fz the force you would like to apply to the object along the z-axis, which might be ignored by the simulator.
	 * @param message the string value to recorded upon the object, or null for no recording.
	 */
	protected void action(double fx, double fy, double fz, String message)
	{
		// Does nothing while disconnected.
		if(client == null) return;
		client.send(new US.Action(fx, fy, fz, message));
	}

	/**
	 * Override this method with your unit's timing loop.
	 */
	protected abstract void loop();
	
	/**
	 * Generate debug trace information associated with next move.
	 */
	private void debug()
	{
		if(client == null) return;
		// Trace entries are keyed by server and channel.
		if(debugger != null) debugger.addDebug(host, t_, n_, null, null);
	}
	
	/**
	 * Generate debug trace information associated with next move.
	 * 
	 * @param debug the additional debug information to associate with the next move.
	 */
	protected void debug(Debug debug)
	{
		if(client == null) return;
		if(debug == null) return;
		if(debugger != null) debugger.addDebug(host, t_, n_, debug, null);
	}
	
	/**
	 * Generate debug trace information associated with next move.
	 * 
	 * @param debug the additional debug information to associate with the next move.
	 * @param color the color to associate with the information.
	 */
	protected void debug(Debug debug, int color)
	{
		if(client == null) return;
		if(debug == null) return;
		if(debugger != null) debugger.addDebug(host, t_, n_, debug, new Color(color));
	}
  
	/**
	 * Format a double value for pretty printing.
	 * 
	 * @param x the value to pretty print.
	 * @return the string representation of the pretty printed double value.
	 */
	protected static String format(double x)
	{
		// Falls back to the default double text when no shared format is set.
		return Complex.format == null ? ""+x : Complex.format.format(x);
	}
	
	/**
	 * Format a complex value for pretty printing.
	 * 
	 * @param z the complex to pretty print.
	 * @return the string representation of the pretty printed complex value.
	 */
	protected static String format(Complex z)
	{
		return z.toString();
	}
	
	/**
	 * Format a vector value for pretty printing.
	 * 
	 * @param v the vector to pretty print.
	 * @return the string representation of the pretty printed vector value.
	 */
	protected static String format(Vector v)
	{
		return v.toString();
	}

	/**
	 * Format a matrix value for pretty printing.
	 * 
	 * @param m the matrix to pretty print.
	 * @return the string representation of the pretty printed matrix value.
	 */
	protected static String format(Matrix m)
	{
		return m.toString();
	}
	
	/**
	 * Return the name of this unit.
	 * 
	 * @return returns this unit's name.
	 */
	String name()
	{
		return "" + this.connect.name;
	}
	
	/**
	 * Indicate whether this unit is connected to the given server on the given channel.
	 * 
	 * @param address the address of the server to which the query is addressed.
	 * @param in the channel to check; null gives false.
	 * @return returns whether this unit currently oversees server and channel.
	 */
	boolean owns(Address address, Channel in)
	{
		return 
			address.equals(host) &&
			in  != null    && 
			connect != null && 
			t_ == in.t     && 
			n_ == in.n;
	}
	
	/**
	 * Return the current state of the debug trace capability inherent in this unit.
	 * 
	 * @return returns whether debugging is currently on or off, or null if there is no debugger.
	 */
	Boolean getDebugState()
	{
		if(debugger == null) return null;
		return debugger.getDebugState(this);
	}
	
	/**
	 * Open or close the debug trace interface held by this unit.
	 * 
	 * @param state the state to which you would like the debug trace interface to be set.
	 */
	void setDebugState(boolean state)
	{
		if(debugger == null) return;
		debugger.debug(this, state);
	}
	
	/**
	 * Notification method accessible only from within superordinate class that is notified when a request is made to connect to a network server.
	 * 
	 * @param input the input term provided to the unit for server association.  
	 * @return returns whether the given server has been successfully associated with this unit.
	 */
	final protected synchronized boolean connecting(String input)
	{
		// An invalid address returns false and leaves every field untouched.
		Address address = new Address(input);
		if(!address.isValid()) return false;
		host = address;
		boolean response = false;
		try
		{
			client = new UnitClient(host);
			// Connect to server
			connect.hash = host.getHash();
			response = client.connect(host, connect);
		}
		catch (IOException exception) {}
		if(response)
		{
			servertext = ""+this.host;
			Application.servertext_with_hash = servertext;
		}
		if(response)
		{
			// Ping every 500 ms, starting at once, until disconnecting cancels the timer. The task
			// keeps its own client, as a run under way may outlast the cancel.
			pinger = new Timer("Pelrivo Ping (Unit)");
			final NetAgent pinged = client;
			pinger.schedule(new TimerTask()
			{
				public void run()
				{
					pinged.send(new US.Ping());
				}
			}, 0, 500);
		}
		if(response) return true;
		// Closing here sends Bye, because the server has not said bye.
		if(client != null) {client.close(); client = null;}
		host = null;
		return false;
	}
	
	/**
	 * Notification method accessible only from within superordinate class that is notified when a request is made to disconnect from a network server
	 */
	final protected synchronized void disconnecting()
	{
		// Wake the user thread first so look() returns false before the client is dropped.
		break_(); // Ensure the user's timing loop is closed
		// Disconnect from server
		pinger.cancel();
		pinger = null;
		client.close(); client = null;
		host = null;
		t_ = channel_t = 0;
		n_ = channel_n = 0;
	}
	
	private class Loop extends Thread
	{
		/**
		 * Time in milliseconds at which the first snapshot was received.
		 */
		long base = 0;
		/**
		 * Snapshot currently used by the user's loop.
		 */
		TimeLook current = null;
		/**
		 * Latest snapshot received from the server.
		 */
		TimeLook received = null;
		
        public Loop(String name)
        {
        	super("Pelrivo Unit [" + name + "]");
        }
        
        public void run()
        {
        	synchronized (LOOP)
        	{loop();}
        }
	}
	
	private class UnitClient extends NetAgent
	{
		/**
		 * bye is cleared when the server says bye first. closed makes a second close() do nothing.
		 */
		private boolean bye = true;
		private boolean closed = false;

		public UnitClient(Address server) throws IOException { super(server); }
		/**
		 * Close the connection, saying bye to the server unless it said bye first.
		 */
		public synchronized void close()
		{
			if(closed) return;
			if(bye) this.send(new US.Bye()); // Disconnect from server
			super.close();
			closed = true;
		}
		
		/**
		 * Handle the messages received from the server.
		 */
		public void receive(Address from, String data)
		{
			Serial head = SU.deserialize(data); // Deserialize input
			// Each message is unlinked and handled alone under the unit's monitor. head advances
			// before the client check, so messages arriving after disconnect are skipped without
			// looping forever.
			while (head != null) { synchronized (Unit.this)
			{
				Serial serial = head;
				head = head.next;
				serial.next = null;
				if(client == null) continue;
				if(serial instanceof SU.Connect) // Client connect handshake response 
				{
					// Handshake reply: store the server hash and the channel assigned to this
					// unit.
					host.setHash(((SU.Connect)serial).hash);
					channel_t = t_ = ((SU.Connect)serial).t;
					channel_n = n_ = ((SU.Connect)serial).n;
				}
				if(serial instanceof SU.Checkin) // Options from the server
				{
					options.clear();
					SU.Checkin checkin = ((SU.Checkin)serial);
					// The server sends values only for unit constants, in constant order, and j
					// counts just those. If constants 0 and 2 are for units, options[0] maps to
					// key 0 and options[1] to key 2.
					int j = 0;
					for(int i = 0; i < Constants.CONSTANTS; i++) // For all constant values ...
						if(Constants.isForUnit(i)) // ... that are meant for units ...
							options.put(Constants.getKey(i), checkin.options[j++]); 
					// Parse configuration information and keep running copies thereof
					_simulator_time = option(Constants.getKey(Constants.SIMULATOR_TIME));
					_unit_radius = option(Constants.getKey(Constants.UNIT_RADIUS));
					_unit_mass = option(Constants.getKey(Constants.UNIT_MASS));
					_ball_radius = option(Constants.getKey(Constants.BALL_RADIUS));
					_ball_mass = option(Constants.getKey(Constants.BALL_MASS));
				}
				else if(serial instanceof SU.Look) // New snapshot
					Unit.this.look_(System.currentTimeMillis(), (SU.Look)serial);
				else if(serial instanceof SU.Break)
					Unit.this.break_(); // Stop the user's loop
				else if(serial instanceof SU.Bye) // Server says bye
				{
					// Must be cleared before disconnect() so close() does not send Bye back.
					bye = false; // Server said bye first, do not send bye back
					Unit.this.disconnect(); // Disconnect from server
				}
				}
			}
		}
	}
}
