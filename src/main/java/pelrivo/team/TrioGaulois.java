/*
 * Makes the TrioGaulois team launchable from this package; each constructor forwards to the
 * parent, and main shows and optionally connects the team.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class TrioGaulois extends pelrivo.team.TrioGaulois_.TrioGaulois {

	public TrioGaulois() {}

	public TrioGaulois(final String name) {
		super(name);
	}

	public TrioGaulois(final int color) {
		super(color);
	}

	public TrioGaulois(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new TrioGaulois().show();	}
		else {
			// A parsed hex value such as "ABCDEF" becomes the team color via the int constructor.
			try { new TrioGaulois(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new TrioGaulois().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
