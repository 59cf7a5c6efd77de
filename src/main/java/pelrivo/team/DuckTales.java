/*
 * Forwards each DuckTales constructor to its parent and adds a main that shows the team, then
 * optionally connects.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class DuckTales extends pelrivo.team.DuckTales_.DuckTales {

	public DuckTales() {}

	public DuckTales(final String name) {
		super(name);
	}

	public DuckTales(final int color) {
		super(color);
	}

	public DuckTales(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new DuckTales().show();	}
		else {
			try { new DuckTales(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new DuckTales().show(); }

			// With {"00FF00","server"}, the team is colored 0x00FF00 and "server" is the value
			// passed here.
			Application.connect(args[args.length-1]);
		}
	}
}
