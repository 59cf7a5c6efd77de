/*
 * Launcher subclass of the TribalQueens team: constructors pass through, and main shows one team,
 * then connects when arguments exist.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class TribalQueens extends pelrivo.team.TribalQueens_.TribalQueens {

	public TribalQueens() {}

	public TribalQueens(final String name) {
		super(name);
	}

	public TribalQueens(final int color) {
		super(color);
	}

	public TribalQueens(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new TribalQueens().show();	}
		else {
			// The catch rebuilds the team with the default color rather than aborting.
			try { new TribalQueens(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new TribalQueens().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
