/*
 * Forwards construction of the TeamTotal team to its parent and supplies a main that colors, shows
 * and optionally connects it.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class TeamTotal extends pelrivo.team.TeamTotal_.TeamTotal {

	public TeamTotal() {}

	public TeamTotal(final String name) {
		super(name);
	}

	public TeamTotal(final int color) {
		super(color);
	}

	public TeamTotal(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new TeamTotal().show();	}
		else {
			try { new TeamTotal(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new TeamTotal().show(); }

			// Runs after either branch of the color parse, so any non-empty argument list leads to
			// a connect call.
			Application.connect(args[args.length-1]);
		}
	}
}
