package pelrivo.simulator;

import pelrivo.net.Address;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.serial.View;

import java.util.Vector;

/**
 * The server side of a control client: its link, whose messages it hands on to the
 * {@link Simulator}.
 */
class Control implements Socket.Listener {

	private final Simulator simulator;
	private final Socket socket;
	/**
	 * Volatile, so that receive sees a close made on another thread.
	 */
	private volatile boolean closed = false;

	private Control(Simulator simulator, Socket socket) {
		this.simulator = simulator;
		this.socket = socket;
	}

	void send(Serial s) {
		socket.send(s);
	}

	void close() {
		closed = true;
		socket.close();
	}

	/**
	 * Handles a message of the controller packet by packet, a state before a view chained
	 * after it; the controller pings with the unit ping. Null means the link is lost.
	 */
	public void receive(String message) {
		if (message == null) {
			// A link we closed ourselves is not reported as a bye.
			if (!closed)
				simulator.bye(this);
			return;
		}
		// The chain stops being handled as soon as the control is closed, even partway through.
		for (Serial s = CS.deserialize(message), next; s != null && !closed; s = next) {
			// Each message is cut loose from the chain, so the simulator gets it without its
			// followers.
			next = s.next;
			s.next = null;
			if (s instanceof CS.Set)
				simulator.set((CS.Set)s);
			else if (s instanceof CS.Channel)
				simulator.channel((CS.Channel)s);
			else if (s instanceof CS.State)
				simulator.state((CS.State)s);
			else if (s instanceof View)
				simulator.view(this, (View)s);
			else if (s instanceof US.Ping)
				simulator.ping(this);
			else if (s instanceof CS.Bye)
				simulator.bye(this);
		}
	}

	/** The controls of a simulator. */
	static class Manager {

		private final Simulator simulator;
		private final Vector<Control> controls = new Vector<Control>();

		Manager(Simulator simulator) {
			this.simulator = simulator;
		}

		synchronized Control create(Address a, Socket socket) {
			Control c = new Control(simulator, socket);
			controls.add(c);
			// The control is listed before it listens, so any message it receives comes from a
			// listed control.
			socket.listen(c);
			return c;
		}

		synchronized void remove(Control c) {
			controls.remove(c);
		}

		synchronized Control[] toArray() {
			return controls.toArray(new Control[controls.size()]);
		}

		/** Sends to all controls, written out once. */
		void send(Serial s) {
			// The message is written out once for all controls, not once per control.
			String text = String.valueOf(s);
			// Sending goes through a snapshot, outside the lock, so a remove during the send does
			// no harm.
			Control[] cs = toArray();
			for (int i = 0; i < cs.length; i++)
				cs[i].socket.send(text);
		}
	}
}
