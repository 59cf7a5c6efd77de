/*
 * Checks the wire text of packets by building each one, turning it into text with toString and
 * reading it back with the deserialize of the four readers US, SU, CS and SC. Malformed text must
 * give null rather than throw. A connect packet meant for one reader must be rejected by the
 * reader of the other direction. Null strings, NaN, -0.0, extreme doubles and text with quotes,
 * backslashes and line breaks must come back exactly. Packets linked with next go out as one
 * string and come back in order. Disks written out one after another read back when wrapped in
 * "(view 0 ...)".
 */
package pelrivo.serial;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

/**
 * The wire text of packets: junk, exclusive connects, round trips, chains and the clipboard view.
 */
class SerialTest {

	/** Junk of any sort gives null from every reader, never an exception. */
	@Test
	void junkGivesNull() {
		// The cases cover unbalanced or doubled parentheses, text after a closed packet, unknown
		// heads, missing or extra fields, bare or unterminated strings, a fraction in an int
		// field, and nested packets of the wrong kind or size inside a view.
		String[] junk = { null, "", "  ", "look", "(", ")", "(look", "(look))", "(look) x", "(nothing)", "((look))",
			"(\"look\")", "(look extra)", "(action 1 2 3)", "(action 1 2 x \"m\")", "(action 1 2 3 m)",
			"(action 1 2 3 \"m)", "(action 1 2 3 \"m\\", "(connect \"h\" \"t\" \"n\" 1.5)", "(look)(junk)",
			"(checkin 1)", "(look 1 2 null)", "(look 1 2 (unit 1 2 (1 2) null))", "(look 1 2 (planet 1 2 null null))",
			"(set \"k\")", "(state)", "(channel 1)", "(view x)", "(view 0 (unit 1 2))", "(view 0 (team 1))",
			"(view 0 (team 1 2 3))", "(view 0 (view 0))" };
		for (String s : junk) {
			// Each string goes to all four readers, so it counts as junk only if every one of them
			// returns null; the string is the failure message, so a failing case names itself.
			assertNull(US.deserialize(s), s);
			assertNull(SU.deserialize(s), s);
			assertNull(CS.deserialize(s), s);
			assertNull(SC.deserialize(s), s);
		}
	}

	/** A unit's connect is never read as a controller's and back, each way; the controller's ping is read. */
	@Test
	void connectsNeverCrossParse() {
		String us = new US.Connect("", "Duck Tales", "Tick", 0xff00aa).toString();
		String cs = new CS.Connect("", "Pelrivo Controller").toString();
		String su = new SU.Connect(1, 2, "h", "Duck Tales", "Tick", 3).toString();
		String sc = new SC.Connect("h", "Pelrivo Controller").toString();
		US.Connect u = (US.Connect)US.deserialize(us);
		assertEquals("Duck Tales", u.team);
		assertEquals("Tick", u.name);
		assertEquals(0xff00aa, u.color);
		// The unit's connect text must not pass as a controller's connect, and the checks below
		// try each of the other three pairs the same way.
		assertNull(CS.deserialize(us));
		assertEquals("Pelrivo Controller", ((CS.Connect)CS.deserialize(cs)).name);
		assertNull(US.deserialize(cs));
		assertInstanceOf(SU.Connect.class, SU.deserialize(su));
		assertNull(SC.deserialize(su));
		assertEquals("h", ((SC.Connect)SC.deserialize(sc)).hash);
		assertNull(SU.deserialize(sc));
		// The controller pings with a US.Ping, so the controller-side reader has to accept that
		// packet too.
		assertInstanceOf(US.Ping.class, CS.deserialize(new US.Ping().toString()));
	}

	/** Null strings stay apart from "" and "null"; NaN, -0.0 and any double read back exactly; one line. */
	@Test
	void nullsNaNAndExactDoublesRoundTrip() {
		// The text holds a quote, a backslash, parentheses in both orders, newline, carriage
		// return and tab, so escaping and quoting are both exercised.
		String odd = "say \"hi\" \\ (x) )(\n\r\tend";
		// JUnit compares doubles by bit pattern, so NaN matches NaN and -0.0 differs from 0.0, and
		// 0.1 and -1/3 must keep every bit.
		String text = new US.Action(Double.NaN, 0.1, -1.0 / 3, null).toString();
		US.Action a = (US.Action)US.deserialize(text);
		assertTrue(Double.isNaN(a.polarize));
		assertEquals(0.1, a.left);
		assertEquals(-1.0 / 3, a.right);
		assertNull(a.message);
		text = new US.Action(-0.0, Double.MIN_VALUE, Double.MAX_VALUE, odd).toString();
		// The newline and carriage return in the message must be escaped, so the whole packet
		// stays on one line.
		assertFalse(text.contains("\n") || text.contains("\r"), text);
		a = (US.Action)US.deserialize(text);
		assertEquals(-0.0, a.polarize);
		assertEquals(Double.MIN_VALUE, a.left);
		assertEquals(Double.MAX_VALUE, a.right);
		assertEquals(odd, a.message);

		// The key is the four-letter text "null" and the value is a real null; each must come back
		// as what it was.
		SC.Set set = (SC.Set)SC.deserialize(new SC.Set("null", null).toString());
		assertEquals("null", set.key);
		assertNull(set.value);
		assertEquals("", ((CS.Set)CS.deserialize(new CS.Set("k", "").toString())).value);
		// A channel built from only two numbers reads back with null name and team.
		Channel removed = (Channel)SC.deserialize(new Channel(1, 2).toString());
		assertNull(removed.name);
		assertNull(removed.team);
		// An empty name and a color of -1 must survive and not turn into null or another number.
		Channel added = (Channel)SC.deserialize(new Channel(1, 2, "Duck Tales", "", -1, "127.0.0.1:4").toString());
		assertEquals("", added.name);
		assertEquals(-1, added.color);
		assertEquals("127.0.0.1:4", added.host);

		// Inside an array, a null element and an empty string must stay apart.
		assertArrayEquals(new String[] { "1.5", null, "" },
			((SU.Checkin)SU.deserialize(new SU.Checkin(new String[] { "1.5", null, "" }).toString())).options);
		// 0.1 + 0.2 is not exactly 0.3, so an exact read-back proves no digits are lost; the
		// second disk has a null frame and a null message.
		SU.Look look = (SU.Look)SU.deserialize(new SU.Look(0.1 + 0.2, 0, new DiskRelative[] {
			new DiskRelative(3, 1, 2, new Vector(0.1, -Math.PI, Math.E), odd), new DiskRelative(2, 0, 1, null, null) })
			.toString());
		assertEquals(0.1 + 0.2, look.E);
		assertEquals(2, look.disks.length);
		DiskRelative d = look.disks[0];
		assertEquals(3, d.what);
		assertEquals(2, d.n);
		assertEquals(new Vector(0.1, -Math.PI, Math.E), d.x);
		assertEquals(odd, d.message);
		assertNull(look.disks[1].x);
		assertNull(look.disks[1].message);

		View view = (View)SC.deserialize(new View(Double.NaN, new DiskAbsolute[0], new Team[] { new Team(2, 7) }).toString());
		assertTrue(Double.isNaN(view.time));
		assertEquals(0, view.disks.length);
		assertEquals(7, view.teams[0].score);
		// An integral time such as 300 must still read back as the double 300.0.
		assertEquals(300.0, ((View)SC.deserialize(new View(300, new DiskAbsolute[0], new Team[0]).toString())).time);
	}

	/** next appends at the tail and returns the head; a chain goes out as one line and reads back in order. */
	@Test
	void chainsKeepTheirOrder() {
		Serial head = new CS.State(1);
		View view = new View(0.5, new DiskAbsolute[0], new Team[0]);
		// next returns its receiver, the head, and appends at the tail, so calls can be chained
		// and each new packet lands at the end.
		assertSame(head, head.next(view));
		assertSame(head, head.next(new CS.Bye()));
		// One toString on the head writes out the whole chain, and one deserialize rebuilds it.
		Serial s = CS.deserialize(head.toString());
		assertEquals(1, ((CS.State)s).state);
		assertInstanceOf(View.class, s.next);
		assertInstanceOf(CS.Bye.class, s.next.next);
		assertNull(s.next.next.next);

		// The simulator's first reply to a controller: one message, read packet by packet.
		Serial first = new SC.Connect("h", "Pelrivo Simulator").next(new SC.Set("world.radius", "30"))
			.next(new Channel(1, 1, "T", "U", 5, "h:1")).next(new SC.State(1)).next(new View(1, new DiskAbsolute[0], new Team[0]))
			.next(new SC.State(2))
			.next(new Channel(2, 1));
		Class<?>[] order = { SC.Connect.class, SC.Set.class, Channel.class, SC.State.class, View.class, SC.State.class,
			Channel.class };
		// Each packet read must match the expected kind in turn, and the chain must end with null
		// after the seventh.
		s = SC.deserialize(first.toString());
		for (Class<?> kind : order) {
			assertInstanceOf(kind, s);
			s = s.next;
		}
		assertNull(s);
	}

	/** Disks copied to the clipboard read back wrapped as (view 0 ...): time 0, no teams, disks in order. */
	@Test
	void clipboardDisksReadBackAsViewZero() {
		DiskAbsolute[] disks = {
			new DiskAbsolute(3, 1, 2, new Vector(0.1, -0.2, Math.PI), 0.5, new Complex(1e-3, -7), 0.25, -1, 7.5, 2, "go \"left\""),
			new DiskAbsolute(2, 0, 1, new Vector(1, 2, 3), 1.5, new Complex(), 0, 0, 0, 0, null),
			new DiskAbsolute(1, 0, 6, new Vector(), 0, new Complex(), 0, 0, 0, 0, null) };
		String packet = "";
		// The disks are joined with nothing between them, so the text is just their packets
		// written out back to back.
		for (DiskAbsolute disk : disks) packet += disk;
		// The second variant adds a leading newline and space, CR, LF and tab between disks, and
		// trailing spaces, all of which the reader must skip.
		for (String text : new String[] { packet, "\n " + packet.replace(")(", ") \r\n\t(") + "  " }) {
			View view = (View)CS.deserialize("(view 0 " + text + ")");
			assertEquals(0.0, view.time);
			assertEquals(0, view.teams.length);
			assertNull(view.next);
			assertEquals(disks.length, view.disks.length);
			for (int i = 0; i < disks.length; i++) {
				DiskAbsolute e = disks[i], v = view.disks[i];
				// Every field goes into an Object array, so one assertArrayEquals compares all
				// eleven with equals, including the Vector and Complex values.
				assertArrayEquals(new Object[] { e.what, e.t, e.n, e.x, e.r, e.p, e.L, e.Q, e.E, e.py, e.message },
					new Object[] { v.what, v.t, v.n, v.x, v.r, v.p, v.L, v.Q, v.E, v.py, v.message });
			}
		}
		// A view with a space and then no disks still reads, with an empty disk array.
		assertEquals(0, ((View)CS.deserialize("(view 0 )")).disks.length);
		// Dropping the first character removes the first disk's opening parenthesis, which
		// unbalances the text, so it must give null.
		assertNull(CS.deserialize("(view 0 " + packet.substring(1) + ")"));
		assertNull(CS.deserialize("(view 0 hello)"));
		assertEquals("node ball unit", DiskInfo.putWhat(1) + " " + DiskInfo.putWhat(2) + " " + DiskInfo.putWhat(3));
		assertNotNull(DiskInfo.putWhat(0));
	}
}
