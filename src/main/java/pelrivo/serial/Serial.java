package pelrivo.serial;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

/**
 * A packet exchanged between units, controllers and the simulator.
 * <p>
 * Its text is a parenthesised list, keyword first, e.g. {@code (action 1.0 NaN 0.5 "hi")}: strings are quoted and
 * escaped, {@code null} is the null atom, doubles are written by {@link Double#toString(double)} so that they read
 * back exactly. A chain of packets linked by {@link #next} is written as its lists one after another, on one line.
 */
public abstract class Serial {

	/** The packet that follows this one in the same message, or null. */
	public Serial next;

	/**
	 * Appends a packet at the tail of this chain.
	 * @return this, the head of the chain.
	 */
	public Serial next(Serial s) {
		// Walks to the tail, so s goes after the whole chain, and s's own chain comes along.
		Serial tail = this;
		while (tail.next != null) tail = tail.next;
		tail.next = s;
		return this;
	}

	/** The wire text of this packet and of the rest of its chain. */
	public String toString() {
		StringBuilder b = new StringBuilder();
		// No separator is needed: parse splits at the parentheses, e.g. (ping)(bye).
		for (Serial s = this; s != null; s = s.next) b.append(s.text());
		return b.toString();
	}

	/** The wire text of this packet alone. */
	abstract String text();

	/** The list of a keyword and items; strings are quoted, arrays spread, vectors and complexes become lists. */
	static String text(String key, Object... items) {
		StringBuilder b = new StringBuilder("(").append(key);
		for (Object o : items) {
			// Only object arrays spread: each element becomes one item, e.g. the discs of a look.
			if (o instanceof Object[]) {
				for (Object p : (Object[])o) b.append(' ').append(item(p));
			} else b.append(' ').append(item(o));
		}
		return b.append(')').toString();
	}

	private static String item(Object o) {
		if (o instanceof String) return DiskInfo.putString((String)o);
		if (o instanceof Serial) return ((Serial)o).text();
		if (o instanceof Vector) return "(" + ((Vector)o).x + " " + ((Vector)o).y + " " + ((Vector)o).z + ")";
		if (o instanceof Complex) return "(" + ((Complex)o).x + " " + ((Complex)o).y + ")";
		// Numbers go through String.valueOf, so a double is written by Double.toString (0.1,
		// 1.0E-7, NaN), all read back by parseDouble; null gives the null atom.
		return String.valueOf(o);
	}

	/**
	 * Reads a message: each top-level list is turned into a packet by {@code kind}, and the packets are chained in
	 * order. Junk of any sort (unknown keyword, missing or extra items, bad numbers, unbalanced text) gives null.
	 */
	@SuppressWarnings("unchecked")
	static Serial read(String text, Function<Items, Serial> kind) {
		try {
			Serial head = null;
			for (Object o : parse(text)) {
				Items items = new Items((List<Object>)o);
				Serial s = kind.apply(items);
				// One unknown packet spoils the whole message.
				if (s == null) return null;
				// A reader that stops short leaves items, and end() turns them into junk too.
				items.end();
				head = (head == null) ? s : head.next(s);
			}
			// Empty or blank text has no lists and gives null too.
			return head;
		} catch (RuntimeException junk) {
			return null;
		}
	}

	/** Splits text into nested lists of atoms; a quoted string is kept with its opening quote in front. */
	private static List<Object> parse(String text) {
		Deque<List<Object>> outer = new ArrayDeque<>();
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) i++;
			else if (c == '(') {
				List<Object> inner = new ArrayList<>();
				list.add(inner);
				outer.push(list);
				list = inner;
				i++;
			} else if (c == ')') {
				list = outer.pop();
				i++;
			} else if (c == '"') {
				// The leading quote lets string() tell a quoted "null" from the null atom.
				StringBuilder b = new StringBuilder("\"");
				// An unterminated string runs off the end and throws, which reads as junk.
				for (i++; (c = text.charAt(i)) != '"'; i++) {
					if (c == '\\') {
						c = text.charAt(++i);
						// \n and \r become line breaks; any other escaped character stands for
						// itself, such as \" and \\.
						c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
					}
					b.append(c);
				}
				list.add(b.toString());
				i++;
			} else {
				int j = i;
				while (j < text.length() && "()\"".indexOf(text.charAt(j)) < 0 && !Character.isWhitespace(text.charAt(j))) j++;
				list.add(text.substring(i, j));
				i = j;
			}
		}
		if (!outer.isEmpty()) throw new IllegalArgumentException("unbalanced");
		return list;
	}

	/** The items of one parsed list, read from the front; reading what is not there throws. */
	static final class Items {
		private final List<Object> items;
		private int i = 0;

		Items(List<Object> items) {
			this.items = items;
		}

		boolean more() {
			return i < items.size();
		}

		void end() {
			if (more()) throw new IllegalArgumentException("extra items");
		}

		private boolean nil() {
			if (!"null".equals(items.get(i))) return false;
			i++;
			return true;
		}

		String atom() {
			String s = (String)items.get(i++);
			if (s.startsWith("\"")) throw new IllegalArgumentException("string");
			return s;
		}

		String string() {
			if (nil()) return null;
			String s = (String)items.get(i++);
			if (!s.startsWith("\"")) throw new IllegalArgumentException("atom");
			return s.substring(1);
		}

		int integer() {
			return Integer.parseInt(atom());
		}

		double real() {
			return Double.parseDouble(atom());
		}

		@SuppressWarnings("unchecked")
		Items list() {
			return new Items((List<Object>)items.get(i++));
		}

		Vector vector() {
			if (nil()) return null;
			Items v = list();
			Vector x = new Vector(v.real(), v.real(), v.real());
			v.end();
			return x;
		}

		Complex complex() {
			if (nil()) return null;
			Items v = list();
			Complex p = new Complex(v.real(), v.real());
			v.end();
			return p;
		}
	}
}
