package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import pelrivo.Unit;
import pelrivo.math.*;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.net.Socket;
import pelrivo.serial.*;

/** What the tests play with: units on fixed levers, a bare controller, and a few shortcuts. */
class Clients {

	/** Polls the condition for up to 20 s. */
	static void until(String what, BooleanSupplier condition) {
		// The condition is checked before each sleep, so a condition that already holds returns at
		// once. The 20 s limit fails the test well inside the 50 s class timeouts.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Sets the address (with hash) that the units of this program share, and returns the former one. */
	static String shared(String address) throws Exception {
		// The field is private and static, so it is shared by every unit in this JVM and reached
		// by reflection.
		Field f = Class.forName("pelrivo.Application").getDeclaredField("servertext_with_hash");
		f.setAccessible(true);
		String old = (String)f.get(null);
		f.set(null, address);
		return old;
	}

	/** Channels for a terrain of its own, one per team number given, n counted per team. */
	static Channel[] channels(int... teams) throws Exception {
		// The constructor is private. Channels are built without a Simulator or Socket, since a
		// Terrain needs neither.
		Constructor<Channel> k = Channel.class.getDeclaredConstructor(Simulator.class, int.class, int.class,
			String.class, String.class, int.class, String.class, Socket.class);
		k.setAccessible(true);
		Channel[] cs = new Channel[teams.length];
		for (int i = 0; i < teams.length; i++) {
			// n counts the earlier entries of the same team. For teams {1,1,2,1} this gives n
			// values 1, 2, 1, 3.
			int n = 1;
			for (int j = 0; j < i; j++)
				n += (teams[j] == teams[i]) ? 1 : 0;
			cs[i] = k.newInstance(null, teams[i], n, "team" + teams[i], "unit" + n, 0, "", null);
		}
		return cs;
	}

	/** The frame d metres ahead of f along its heading, heading the same way. */
	static Matrix ahead(Matrix f, double d, double radius) {
		// The frame turns by the angle d / radius, for example 6 m on radius 30 gives 0.2 rad. a
		// and c turn within their plane and b is kept.
		double a = d / radius;
		return new Matrix(Vector.sub(f.a.mul(Math.cos(a)), f.c.mul(Math.sin(a))), f.b,
			Vector.add(f.c.mul(Math.cos(a)), f.a.mul(Math.sin(a))));
	}

	static DiskAbsolute disk(View v, int what, int t, int n) {
		for (DiskAbsolute d : v.disks)
			if (d.what == what && d.t == t && d.n == n)
				return d;
		// Returns null when the view has no such disk.
		return null;
	}

	static int score(View v, int t) {
		for (pelrivo.serial.Team team : v.teams)
			if (team.t == t)
				return team.score;
		// Returns -1 when the view lists no such team.
		return -1;
	}

	/** A unit that sends its levers after each look and keeps what it saw. */
	static class Driver extends Unit {
		/**
		 * The test thread reads these in until while loop writes them, hence volatile.
		 */
		volatile double charge, left, right;
		volatile int looks = 0, ended = 0;
		/**
		 * These stay NaN until the first look.
		 */
		volatile double E = Double.NaN, py = Double.NaN;

		Driver(String team, String name, double charge, double left, double right) {
			super(team, name);
			this.charge = charge;
			this.left = left;
			this.right = right;
		}

		/** Connects to the given address, not to the game the last unit of this program joined. */
		Driver join(String address) throws Exception {
			shared(null);
			assertTrue(connect(address), "unit connects to " + address);
			return this;
		}

		int t() {
			return channel_t;
		}

		int n() {
			return channel_n;
		}

		double opt(String key) {
			return option(key);
		}

		protected void loop() {
			while (look()) {
				E = energy;
				py = penalty;
				looks++;
				action(charge, left, right);
			}
			// Counts how many times loop ended because look returned false.
			ended++;
		}
	}

	/** A controller: keeps all the packets it gets, and pings like the real one. */
	static class Operator extends NetAgent {
		private final List<Serial> got = new ArrayList<Serial>();
		volatile List<Serial> first = null;
		private final java.util.Timer pinger = new java.util.Timer(true);

		Operator(String address) throws Exception {
			super(new Address(address));
			// A second Address is built only to take its hash for the connect packet.
			Address a = new Address(address);
			assertTrue(connect(a, new CS.Connect(a.getHash(), "tester")), "controller connects to " + address);
			// Pings start at once and repeat every 500 ms. The timer is a daemon, so it never
			// keeps the JVM alive.
			pinger.schedule(new TimerTask() {
				public void run() {
					send(new US.Ping());
				}
			}, 0, 500);
		}

		public void receive(Address from, String data) {
			List<Serial> message = new ArrayList<Serial>();
			// next is saved before it is cleared, so the chain splits into single packets and all
			// and last see each kind on its own.
			for (Serial s = SC.deserialize(data), next; s != null; s = next) {
				next = s.next;
				s.next = null;
				message.add(s);
			}
			// first keeps the first message the simulator sent; ServerTest reads the game hash
			// from its entry 0.
			if (first == null)
				first = message;
			// receive runs on the network thread while the test thread calls all, so both lock
			// got.
			synchronized (got) {
				got.addAll(message);
			}
		}

		<T> List<T> all(Class<T> c) {
			List<T> l = new ArrayList<T>();
			synchronized (got) {
				for (Serial s : got)
					if (c.isInstance(s))
						l.add(c.cast(s));
			}
			return l;
		}

		<T> T last(Class<T> c) {
			List<T> l = all(c);
			return l.isEmpty() ? null : l.get(l.size() - 1);
		}

		View view() {
			return last(View.class);
		}

		private int marks = 0;

		/** Sends the packets and waits until the simulator echoes a setting sent after them. */
		void sendAndSync(Serial... packets) {
			// The mark runs "5.01", "5.02" and so on, so an echo from an earlier call cannot end
			// this wait. As a side effect it sets game.timeout.
			String mark = "5.0" + (++marks);
			for (Serial p : packets)
				send(p);
			send(new CS.Set("game.timeout", mark));
			until("echo " + mark, () -> {
				SC.Set s = last(SC.Set.class);
				return s != null && mark.equals(s.value);
			});
		}

		void bye() {
			// The pinger is cancelled first, so no ping goes out after the bye or the close.
			pinger.cancel();
			send(new CS.Bye());
			close();
		}
	}

	/** A simulator on a free port with the clients it got, all closed at the end. */
	static class Game implements AutoCloseable {
		final Simulator sim = new Simulator(false, 0);
		private final List<Driver> units = new ArrayList<Driver>();
		private final List<Operator> operators = new ArrayList<Operator>();

		Driver unit(String team, String name, double charge, double left, double right) throws Exception {
			Driver d = new Driver(team, name, charge, left, right);
			units.add(d);
			return d.join(sim.address);
		}

		Operator operator() throws Exception {
			Operator o = new Operator(sim.address);
			operators.add(o);
			return o;
		}

		public void close() {
			// Operators leave first, then units, and the simulator is closed last.
			for (Operator o : operators)
				o.bye();
			for (Driver d : units)
				d.disconnect();
			sim.close();
		}
	}
}
