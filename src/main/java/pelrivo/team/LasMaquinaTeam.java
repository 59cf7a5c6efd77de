/*
 * Thin launcher around the parent LasMaquinaTeam: all four constructors pass straight through, and
 * main picks the color before connecting.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class LasMaquinaTeam extends pelrivo.team.LasMaquinaTeam_.LasMaquinaTeam {

	public LasMaquinaTeam() {}

	public LasMaquinaTeam(final String name) {
		super(name);
	}

	public LasMaquinaTeam(final int color) {
		super(color);
	}

	public LasMaquinaTeam(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new LasMaquinaTeam().show(); }
		else {
			// args[0] is cleared only after parsing and show() both succeed; a
			// NumberFormatException leaves it untouched.
			try { new LasMaquinaTeam(Integer.parseInt(args[0], 16)).show();	args[0] = null;	}
			catch (final NumberFormatException e) { new LasMaquinaTeam().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
