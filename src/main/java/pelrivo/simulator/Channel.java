package pelrivo.simulator;

import pelrivo.net.Address;
import pelrivo.net.Socket;
import pelrivo.serial.Serial;
import pelrivo.serial.US;

import java.util.Vector;

/**
 * The server side of a unit client: who it is, its part in the game, and its link, whose
 * messages it hands on to the {@link Simulator}.
 */
class Channel implements Socket.Listener {

	final int t, n;
	final String team, name, host;
	final int color;

	volatile boolean active = false; // takes part in the game
	volatile boolean looking = false; // waits for its next look
	int version = -1; // the view version it saw last

	private final Simulator simulator;
	private final Socket socket;
	private volatile boolean closed = false;

	private Channel(Simulator simulator, int t, int n, String team, String name, int color, String host, Socket socket) {
		this.simulator = simulator;
		this.t = t;
		this.n = n;
		this.team = team;
		this.name = name;
		this.color = color;
		this.host = host;
		this.socket = socket;
	}

	void send(Serial s) {
		socket.send(s);
	}

	void close() {
		closed = true;
		socket.close();
	}

	/** Handles a message of the unit packet by packet; null means the link is lost. */
	public void receive(String message) {
		if (message == null) {
			// A channel closed from this side reports no bye when its link then drops.
			if (!closed)
				simulator.bye(this);
			return;
		}
		// Junk deserializes to null and is ignored; once closed, the rest of the message is
		// dropped.
		for (Serial s = US.deserialize(message), next; s != null && !closed; s = next) {
			next = s.next;
			// Each packet is cut from the chain before it is handed on, so writing it sends only
			// that packet.
			s.next = null;
			if (s instanceof US.Look)
				simulator.look(this);
			else if (s instanceof US.Action)
				simulator.action(this, (US.Action)s);
			else if (s instanceof US.Ping)
				simulator.ping(this);
			else if (s instanceof US.Bye)
				simulator.bye(this);
		}
	}

	/** The channels of a simulator, in order of team and index. */
	static class Manager {

		private final Simulator simulator;
		private final Vector<Channel> channels = new Vector<Channel>();

		Manager(Simulator simulator) {
			this.simulator = simulator;
		}

		/**
		 * Adds a channel: a known team keeps its t, a new one takes the lowest free t; the
		 * unit takes the lowest free n of its team.
		 * @return the channel, or null when refused.
		 */
		synchronized Channel create(Address a, String team, String name, int color, Socket socket) {
			if (team == null || name == null) {
				socket.close();
				return null;
			}
			// Teams and indexes start at 1; t = 0 means the team is not known yet.
			int t = 0, n = 1, i = 0;
			for (Channel c : channels)
				if (c.team.equals(team))
					t = c.t;
			if (t == 0)
				for (t = 1; used(t); t++);
			while (get(t, n) != null)
				n++;
			// Keeps the list sorted by t then n: with (1 1), (1 3), (2 1), a new unit of team 1
			// takes n = 2 at index 1.
			while (i < channels.size() && (channels.get(i).t < t || channels.get(i).t == t && channels.get(i).n < n))
				i++;
			Channel c = new Channel(simulator, t, n, team, name, color, "" + a, socket);
			channels.add(i, c);
			// Listening starts once the channel is in the list, and before returning, as Server
			// requires.
			socket.listen(c);
			return c;
		}

		private boolean used(int t) {
			for (Channel c : channels)
				if (c.t == t)
					return true;
			return false;
		}

		synchronized Channel get(int t, int n) {
			for (Channel c : channels)
				if (c.t == t && c.n == n)
					return c;
			return null;
		}

		synchronized void remove(Channel c) {
			channels.remove(c);
		}

		synchronized Channel[] toArray() {
			return channels.toArray(new Channel[channels.size()]);
		}

		synchronized Channel[] toArray(boolean active) {
			Vector<Channel> v = new Vector<Channel>();
			for (Channel c : channels)
				if (c.active == active)
					v.add(c);
			return v.toArray(new Channel[v.size()]);
		}

		/** Sends to the channels in the game, or to those out of it. */
		void send(Serial s, boolean active) {
			// The text is built once and sent to a snapshot, so no lock is held while writing.
			String text = String.valueOf(s);
			Channel[] cs = toArray(active);
			for (int i = 0; i < cs.length; i++)
				cs[i].socket.send(text);
		}
	}
}
