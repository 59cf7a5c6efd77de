/*
 * Runs a networked game: a server accepts unit channels and control clients, and a timer-driven
 * loop advances the terrain and broadcasts the result. The game moves between initialized, paused
 * and running. Checkin freezes a copy of the constants and builds the terrain, timer and view.
 * Start and stop run and halt the timer, and checkout discards the game objects. Each tick
 * measures the tick rate, advances the terrain by the time ratio divided by that rate, scores
 * collision events and sends a fresh view to controls; a unit that asks to look gets its
 * surroundings once per view version. A guard task drops any pinged client that falls silent.
 */
package pelrivo.simulator;

import pelrivo.net.Address;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.SC;
import pelrivo.serial.SU;
import pelrivo.serial.Serial;
import pelrivo.serial.Team;
import pelrivo.serial.US;
import pelrivo.serial.View;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class Simulator {

	/**
	 * Width of the window of tick timestamps used to measure the tick rate; older entries are
	 * dropped, but at least two are always kept.
	 */
	private static final double TIME_HISTORY = 2; // seconds

	private pelrivo.net.Server server = null;
	
	private Channel.Manager channels = new Channel.Manager(this);
	private Control.Manager controls = new Control.Manager(this);
	
	private Constants constants = new Constants();
	private Constants startConstants = null;
	
	private Terrain terrain = null;

	private Timer timer = null;
	private double hertz = 0;
	/**
	 * Timer readings of recent ticks, oldest first; hertz() divides their count minus one by their
	 * span.
	 */
	private Vector history = new Vector();
	
	private double frequency;
	private double timeratio;
	private double duration;
	
	// 0 = initialized, 1 = paused, 2 = running
	private int state = 0;
	
	private View view = null;
	/**
	 * Raised on checkin and on each view update; a channel whose version already matches has been
	 * sent a look for the current view.
	 */
	private int version = 0;
	
	/**
	 * Sim time of the last score per disk, keyed by kind, team and number, so one disk counts at
	 * most once per SCORE_TIMEOUT.
	 */
	private Hashtable timeouts = new Hashtable();
	
	public final SimulatorFrame frame;

	public final String address;
	
	private ChannelGuard channelGuard = new ChannelGuard();
	
	private boolean closed = false;

	/**
	 * Uses an external server, so no frame is shown, and close shuts that server only when it is
	 * not marked multiple.
	 */
	public Simulator(pelrivo.net.Server server) {
		this.server = server;
		address = "" + server.getAddress();
		frame = null;
	}
	
	public Simulator(boolean showframe) {
		this(showframe, 1234);
	}
	
	/**
	 * If the port cannot be opened the server stays null and the address is empty; setState then
	 * ignores every change, so no game can start.
	 */
	public Simulator(boolean showframe, int port) {
		try {
			server = new Server(port);
		} catch (IOException e) {
		}
		if (server != null) {
			address = ""+server.getAddress();
			if (showframe) {
				frame = new SimulatorFrame(""+server.getAddress(), this);
				
				frame.updateChannels(channels.toArray());
				frame.updateControls(controls.toArray());
				frame.updateLabel(state, 0, 0);
				
				frame.duration = constants.getConstant(Constants.GAME_DURATION);
			}
			else
				frame = null;
		} else {
			address = "";
			frame = null;
		}
	}

	/**
	 * Steps a running game down through paused to initialized before setting closed, because
	 * setState refuses changes once closed; a second call returns at once. Then it says bye to
	 * every control and channel and stops the guard's timer.
	 */
	public void close() {
		synchronized(CLOSE_SETSTATE) {
			if (closed) 
				return;
			if (state == 2)
				setState(1);
			if (state == 1)
				setState(0);
			closed = true;
		}
		synchronized(this) {
			if (server != null && !server.multiple)
				server.close();
	
			Control[] cs = controls.toArray();
			for (int i = 0; i < cs.length; i++) {
				cs[i].send(new SC.Bye());
				cs[i].close();
			}
			Channel[] as = channels.toArray();
			for (int i = 0; i < as.length; i++) {
				as[i].send(new SU.Bye());
				as[i].close();
			}
			if (frame != null)
				frame.removeAll();
			
			channelGuard.stop();
		}
	}
	
	public void locate(int x, int y) {
		if (frame != null)
			frame.setLocation(x,y);
	}
	
	public int getNumberOfChannels() {
		return channels.toArray().length;
	}
	
	public int getNumberOfControls() {
		return controls.toArray().length;
	}

	public int getState() {
		return state;
	}
	
	/**
	 * No view exists while initialized, so the time reads 0.
	 */
	public double getTime() {
		return (view == null) ? 0 : view.time;
	}
	
	public double getDuration() {
		return duration;
	}
	
	public double getHertz() {
		return hertz;
	}

	public synchronized void set(String key, String value) {
		if (value != null) {
			String old = constants.put(key, value);
			controls.send(new SC.Set(key, old));
		} else {
			String old = constants.remove(key);
			controls.send(new SC.Set(key, old));
		}
	}
	
	public synchronized String get(String key) {
		return constants.get(key);
	}

	/**
	 * An unknown key gives 0.0 rather than an error.
	 */
	public synchronized double option(String key) {
		int index = Constants.indexOf(key);
		if (index < 0)
			return 0.0;
		return constants.getConstant(index);
	}
	
	public synchronized void state(int state) {
		setState(state);
	}

	public synchronized int state() {
		return state;
	}

	/**
	 * Only the four adjacent transitions act; any other pair, including the current state again,
	 * is ignored.
	 */
	private synchronized void setState(int state) {
		if (closed || server == null)
			return;
		if (this.state == 0 && state == 1)
			checkin();
		else if (this.state == 1 && state == 0)
			checkout();
		else if (this.state == 1 && state == 2)
			start();
		else if (this.state == 2 && state == 1)
			stop();
	}

	/**
	 * Ticks per second over the history window: for example, 21 timestamps spanning 2.0 s give 20
	 * / 2.0 = 10 Hz.
	 */
	private double hertz() {
		return (history.size()-1) / ((Double)history.lastElement() - (Double)history.firstElement());
	}
	
	/**
	 * Works from a frozen copy of the constants, so set calls made during the game do not reach
	 * the terrain or the timing.
	 */
	private void checkin() {
		startConstants = (Constants)constants.clone();
		frequency = startConstants.getConstant(Constants.SIMULATOR_FREQUENCY);
		timeratio = startConstants.getConstant(Constants.SIMULATOR_TIME);
		duration = startConstants.getConstant(Constants.GAME_DURATION);
		timeouts.clear();
		if (frame != null)
			frame.duration = duration;
		Channel[] as = channels.toArray();
		for (int i = 0; i < as.length; i++)
			as[i].active = true;
		terrain = new Terrain(startConstants, as);
		Runnable run = new Runnable() {
			public void run() {
				simulate();
			}
		};
		timer = new Timer(run, frequency);
		history.removeAllElements();
		history.addElement(new Double(timer.get()));
		hertz = 0;
		// Creates one Team per distinct team id among the channels, each starting at score 0;
		// keying by the id as a string collapses duplicates.
		Hashtable rel = new Hashtable();
		for (int i = 0; i < as.length; i++)
			rel.put(""+as[i].t, new Team(as[i].t, 0));
		Team[] t = new Team[rel.size()];
		int i = 0;
		for (Enumeration e = rel.elements(); e.hasMoreElements(); )
			t[i++] = (Team)e.nextElement();
		view = new View(terrain.getTime(), terrain.getDiskAbsolutes(), t);
		// Bumping the version makes every channel eligible for a fresh look.
		version++;
		state = 1;
		server.refresh();
		controls.send(new SC.State(state).next(new View(view.time, view.disks, view.teams)));
		// Collects the start value of each constant that isForUnit marks, in constant-index order,
		// into an array sized by IS_FOR_UNIT, and sends it to every channel.
		String[] p = new String[Constants.IS_FOR_UNIT];
		int k = 0;
		for (int j = 0; j < Constants.CONSTANTS; j++) if (Constants.isForUnit(j)) {
			p[k++] = startConstants.get(Constants.getKey(j));
		}
		for (int j = 0; j < as.length; j++)
			as[j].send(new SU.Checkin(p));
	}

	/**
	 * Drops the game objects and marks channels inactive, so look and action requests are ignored
	 * until the next checkin.
	 */
	private void checkout() {
		terrain = null;
		timer = null;
		hertz = 0;
		view = null;
		state = 0;
		server.refresh();
		controls.send(new SC.State(state));
		Channel[] as = channels.toArray();
		for (int i = 0; i < as.length; i++)
			as[i].active = false;
		startConstants = null;
	}

	private void start() {
		state = 2;
		server.refresh();
		controls.send(new SC.State(state));
		timer.start();
	}

	/**
	 * Halts the timer and interrupts the terrain. While a tick may still run, it waits for that
	 * tick's final notifyAll, so paused is announced and Break sent only after simulation has
	 * finished.
	 */
	private void stop() {
		synchronized(this) {
			timer.stop();
			terrain.interrupt();
			attention_stopped = true;
			if (simulate_still_notifies) {
				try {
					// Waits on the simulator's own monitor, which the state change holds and the
					// last tick needs: waiting on another lock would keep it from that tick.
					wait();
				} catch (Exception e) {
				}
			}
			attention_stopped = false;
		}
		state = 1;
		server.refresh();
		controls.send(new SC.State(state));
		channels.send(new SU.Break(), true);
	}

	/**
	 * Serializes close, so the closed flag and the walk down the states happen once.
	 */
	private final Object CLOSE_SETSTATE = new Object();
	/**
	 * Set by stop while it waits; ticks check it under the lock and then skip looks and view
	 * updates.
	 */
	private boolean attention_stopped = false;
	private boolean simulate_still_notifies = true;
	
	private void simulate() {
		// only a call that starts after the timer's stop is its last one; a tick under way goes on to it
		boolean last = timer.last();
		// From here until the last tick clears it, a stop must wait for this call's final
		// notification.
		simulate_still_notifies = true;
		// On the first tick after a start, every channel is flagged for one look.
		if (timer.first()) {
			Channel[] as = channels.toArray();
			for (int i = 0; i < as.length; i++)
				as[i].looking = true;
		}
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// A one-pass block: each break skips the rest of the tick and goes straight to the
		// last-tick cleanup.
		do {
			if (timer.last()) break;
			
// wait
synchronized(this) {
if (attention_stopped) break;
			updateLook();
}
Thread.yield();
			
			// Once the terrain reaches the game duration it is not advanced further, and
			// complete() reports true.
			if (terrain.getTime() == duration) break;

			double t = timer.get();
			history.addElement(new Double(t));
			// Drops timestamps older than the window but keeps at least two, so hertz() has a span
			// to divide by.
			while (history.size() > 2 && (Double)history.firstElement() < t - TIME_HISTORY)
				history.removeElementAt(0);
			hertz = hertz();
			
			// Advances simulated time by the time ratio over the tick rate, capped at the
			// duration. With ratio 1 at 20 Hz a tick moves 0.05 s; with time 59.98 and duration 60
			// the target is 60.
			double target = Math.min(terrain.getTime() + timeratio / hertz, duration);
			
			terrain.simulate(target);

// wait
synchronized(this) {
if (!attention_stopped) {
			updateView();
}
}
		} while (false);
		// On the last tick the timer is reset to the terrain's time and the rate history
		// restarted. A later start therefore resumes from where simulation stopped and measures
		// the rate afresh. Pending looks are cleared and the waiting stop is released.
		if (last) {
			timer.put(terrain.getTime());
			history.removeAllElements();
			history.addElement(new Double(timer.get()));
			Channel[] as = channels.toArray();
			for (int i = 0; i < as.length; i++)
				as[i].looking = false;
synchronized(this) {
			simulate_still_notifies = false;
			notifyAll();
}
		}
	}

	private synchronized void updateLook() {
		Channel[] cs = channels.toArray(true);
		for (int i = 0; i < cs.length; i++)
			updateLook(cs[i]);
	}

	/**
	 * Sends at most one look per channel per view version, built from the unit's disk and the
	 * disks relative to it, then clears the request flag.
	 */
	private synchronized void updateLook(Channel c) {
		if (!c.looking || c.version == version) return;
		Unite u = (Unite)terrain.getDisque(3, c.t, c.n);
		c.send(new SU.Look(u.E, u.py, terrain.getDiskRelatives(u.t, u.n)));
		c.looking = false;
		c.version = version;
	}
	
	/**
	 * Does nothing once checked out. Copies the terrain's time and disks into the view, then
	 * scores each collision event (what 1).
	 */
	private synchronized void updateView() {
		if (state == 0) return;
		view.time = terrain.getTime();
		view.disks = terrain.getDiskAbsolutes();
Event[] es = terrain.popEvents();
for (int i = 0; i < es.length; i++) {
	if (es[i].what == 1) {
		DiskAbsolute da1 = view.disks[es[i].i];
		DiskAbsolute da2 = view.disks[es[i].j];
		DiskAbsolute score_disk = null;
		// A kind-2 disk of a nonzero team hitting a kind-2 disk of team 0 picks the nonzero-team
		// disk. A kind-2 disk of a nonzero team hitting a kind-3 disk picks the kind-3 disk. Any
		// other pair scores nothing.
		if (da1.what == 2 && da1.t == 0 && 
				da2.what == 2 && da2.t != 0)
			score_disk = da2;
		else if (da2.what == 2 && da2.t == 0 && 
				da1.what == 2 && da1.t != 0)
			score_disk = da1;
		else if (da1.what == 2 && da1.t != 0 && 
				da2.what == 3)
			score_disk = da2;
		else if (da2.what == 2 && da2.t != 0 && 
				da1.what == 3)
			score_disk = da1;
		if (score_disk != null) {
			Double d = (Double)timeouts.get(""+score_disk.what+" "+score_disk.t+" "+score_disk.n);
			// A disk counts again only after SCORE_TIMEOUT of sim time since its last record. The
			// score rises only for kind 2, but the record is stored for either kind once a team
			// with that id is found.
			if (d == null || view.time - d.doubleValue() >= terrain.SCORE_TIMEOUT ) {
				for (int k = 0; k < view.teams.length; k++) {
					if (view.teams[k].t == score_disk.t) {
						if (score_disk.what == 2)
							view.teams[k].score++;
						timeouts.put(""+score_disk.what+" "+score_disk.t+" "+score_disk.n, new Double(view.time));
						break;
					}
				}
			}
		}
	}
}
		// A new version lets each looking channel receive a look for this view.
		version++;
		if (frame != null) {
			server.refresh();
		}
		controls.send(new View(view.time, view.disks, view.teams));
	}
	
	/**
	 * The simulator's own single-game server: it is not multiple, so hashes are not echoed and
	 * close shuts it.
	 */
	private class Server extends pelrivo.net.Server {
		
		public Server(int port) throws IOException {
			super(port);
			multiple = false;
		}
		
		/**
		 * Each message is tried both as a unit connect and as a control connect; whichever parses
		 * registers the client.
		 */
		public void connection(Address address, String data, Socket socket) {
			Serial s = US.deserialize(data);
			if (s instanceof US.Connect)
				connect((US.Connect)s, address, socket);
			s = CS.deserialize(data);
			if (s instanceof CS.Connect)
				connect((CS.Connect)s, address, socket);
		}
		
		public void refresh() {
			if (frame != null)
				frame.updateChannels(channels.toArray());
			if (frame != null)
				frame.updateControls(controls.toArray());
			if (frame != null)
				frame.updateLabel(getState(), getTime(), getHertz());
		}
	};

	/**
	 * A null from create refuses the channel with no reply. Otherwise the guard starts its
	 * lifetime, the unit learns its team and number, and controls hear of it; the hash is echoed
	 * only on a multiple server.
	 */
	synchronized void connect(US.Connect s, Address address, Socket socket) {
		Channel c = channels.create(address, s.team, s.name, s.color, socket); 
		if (c == null) return;
		channelGuard.ping(c);
		c.send(new SU.Connect(c.t, c.n, (server.multiple) ? s.hash : "", c.team, c.name, c.color));
		controls.send(new pelrivo.serial.Channel(c.t, c.n, c.team, c.name, c.color, c.host));
		server.refresh();
	}

	/**
	 * Look requests count only while running and only from channels active in this game.
	 */
	synchronized void look(Channel c) {
		if (state != 2 || !c.active) return;
		c.looking = true;
		updateLook(c);
	}
	
	synchronized void action(Channel c, US.Action s) {
		if (terrain == null || !c.active) return;
		terrain.addAction(new Action(c.t, c.n, s.polarize, s.left, s.right, s.message));
	}
	
	synchronized void ping(Channel c) {
		channelGuard.ping(c);
	}

	/**
	 * First queues an all-zero action for the unit, which is ignored when there is no terrain or
	 * the channel is inactive. Then it stops guarding, closes and removes the channel, and tells
	 * controls with a two-field Channel message.
	 */
	synchronized void bye(Channel c) {
		action(c, new US.Action(0,0,0,""));
		channelGuard.cancel(c);
		c.close();
		channels.remove(c);
		server.refresh();
		controls.send(new pelrivo.serial.Channel(c.t, c.n));
	}

	/**
	 * Sends a newcomer one chain of messages linked through next. The chain holds connect and
	 * every constant. For a game under way it adds the game's channels, the paused state, the
	 * current view, the running state if so, and current values that differ from the start values.
	 * The channels from toArray(false) come last.
	 */
	synchronized void connect(CS.Connect s, Address address, Socket socket) {
		Control c = controls.create(address, socket);
		channelGuard.ping(c);
		Serial head;
		Serial first = head = new SC.Connect(
			(server.multiple) ? s.hash : "", s.name); 
		Constants from = (state == 0) ? constants : startConstants;
		for (int i = 0; i < Constants.CONSTANTS; i++) {
			String key = Constants.getKey(i), value = from.get(key);
			head = head.next = new SC.Set(key, value);
		}
		if (state != 0) {
			Channel[] cs = channels.toArray(true);
			for (int i = 0; i < cs.length; i++) {
				Channel channel = cs[i];
				head = head.next = new pelrivo.serial.Channel(channel.t, 
								channel.n, channel.team, channel.name, 
								channel.color, 
								channel.host);
			}
			head = head.next = new SC.State(1);
 			head = head.next = new View(view.time, view.disks, view.teams);
			if (state == 2)
				head = head.next = new SC.State(2);
			for (int i = 0; i < Constants.CONSTANTS; i++) {
				String key = Constants.getKey(i), value = startConstants.get(key),
					cur = constants.get(key);
				// A key differs when exactly one side is null, or both are set and unequal: start
				// "30" with current "60" sends Set(key, "60"), while both null sends nothing.
				if ((value != null || cur != null) && (value == null || !value.equals(cur)))
					head = head.next = new SC.Set(key, cur);
			}
		}
		Channel[] chs = channels.toArray(false);
		for (int i = 0; i < chs.length; i++) {
			Channel channel = chs[i];
			head = head.next = new pelrivo.serial.Channel(channel.t, 
					channel.n, channel.team, channel.name, 
					channel.color, 
					channel.host);
		}
		c.send(first);
		server.refresh();
	}

	synchronized void set(CS.Set s) {
		set(s.key, s.value);
	}

	/**
	 * A control removing a unit: the unit is told bye before it is dropped.
	 */
	synchronized void channel(CS.Channel s) {
		Channel channel = channels.get(s.t, s.n);
		if (channel != null) {
			channel.send(new SU.Bye());
			bye(channel);
		}
	}

	synchronized void state(CS.State s) {
		setState(s.state);
	}
	
	/**
	 * Edits apply only while paused. A NaN time, an empty disk list or an empty team list leaves
	 * that part unchanged. A new time also resyncs the timer and restarts the rate history, and a
	 * view is sent only if something changed.
	 */
	synchronized void view(Control c, View s) {
		if (state != 1) return;
		boolean flag = false;
		if (!Double.isNaN(s.time)) {
			flag = true;
			timer.put(s.time);
			terrain.setTime(timer.get());
			history.removeAllElements();
			history.addElement(new Double(timer.get()));
		}
		if (s.disks.length > 0) {
			flag = true;
			terrain.setDiskAbsolutes(s.disks);			
		}
		if (s.teams.length > 0) {
			flag = true;
			// Scores are matched by team id; ids not in this game are ignored.
			for (int i = 0; i < s.teams.length; i++) {
				for (int j = 0; j < view.teams.length; j++) {
					if (view.teams[j].t == s.teams[i].t)
						view.teams[j].score = s.teams[i].score;
				}
			}
		}
		if (flag)
			updateView();
	}

	synchronized void ping(Control c) {
		channelGuard.ping(c);
	}

	synchronized void bye(Control c) {
		channelGuard.cancel(c);
		c.close();
		controls.remove(c);
		server.refresh();
	}

	public double time() {
		if (terrain == null)
			return 0;
		return terrain.getTime();
	}
	
	/**
	 * Exact equality works because each tick's target is capped at the duration with min.
	 */
	public boolean complete() {
		if (terrain == null)
			return false;
		return (terrain.getTime() == duration);
	}
	
	/**
	 * Every 500 ms each guarded client loses one life, and a ping resets it to LIFETIME. From 10
	 * it takes ten runs to reach 0 and the eleventh sends bye, so a silent client is dropped after
	 * about 5 to 5.5 s.
	 */
	private class ChannelGuard extends TimerTask {
		
		private final int LIFETIME = 10;
		
		private Hashtable table = new Hashtable();
		private java.util.Timer timer = new java.util.Timer("Pelrivo Ping !! (Simulator)");
		
		private ChannelGuard() {
			timer.scheduleAtFixedRate(this, 0, 500);
		}
		
		public void run() {
// the simulator's lock first, as connect, ping and bye take it before the guard's
synchronized (Simulator.this) {
			for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
				Object node = e.nextElement();
				int lifetime = ((Integer)table.get(node)).intValue();
				if (lifetime == 0) {
					if (node instanceof Channel) {
						Channel c = (Channel)node;
						c.send(new SU.Bye());
						bye(c);
					} else if (node instanceof Control) {
						Control c = (Control)node;
						c.send(new SC.Bye());
						bye(c);
					}
				} else
					table.put(node, new Integer(lifetime-1));
			}
}
		}

		synchronized void ping(Object node) {
			table.put(node, new Integer(LIFETIME));
		}
		
		synchronized void cancel(Object node) {
			table.remove(node);
		}
		
		/**
		 * Cancels the repeating task's timer; close calls this last.
		 */
		synchronized void stop() {
			timer.cancel();
			timer.purge();
		}
	}
}
