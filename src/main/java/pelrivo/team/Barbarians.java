/*
 * Wraps the Barbarians team for launching: the constructors forward to the parent, and main shows
 * one team before connecting.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class Barbarians extends pelrivo.team.Barbarians_.Barbarians {

	public Barbarians() {}

	public Barbarians(final String name) {
		super(name);
	}

	public Barbarians(final int color) {
		super(color);
	}

	public Barbarians(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new Barbarians().show();	}
		else {
			// Radix 16 means "FF0000" yields 0xFF0000; any unparsable first argument falls back to
			// the default color.
			try { new Barbarians(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new Barbarians().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
