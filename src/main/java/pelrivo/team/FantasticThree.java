/*
 * Entry point for the FantasticThree team: constructors delegate to the parent unchanged, and main
 * shows a team and hands the final argument to Application.connect.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class FantasticThree extends pelrivo.team.FantasticThree_.FantasticThree {

	public FantasticThree() {}

	public FantasticThree(final String name) {
		super(name);
	}

	public FantasticThree(final int color) {
		super(color);
	}

	public FantasticThree(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		// Without arguments only the default team is shown and connect is never called.
		if (args.length == 0) { new FantasticThree().show(); }
		else {
			try { new FantasticThree(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new FantasticThree().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
