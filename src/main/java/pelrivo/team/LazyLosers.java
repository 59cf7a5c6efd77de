/*
 * Republishes the LazyLosers team in this package with pass-through constructors and a main that
 * shows it and may connect.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class LazyLosers extends pelrivo.team.LazyLosers_.LazyLosers {

	public LazyLosers() {}

	public LazyLosers(final String name) {
		super(name);
	}

	public LazyLosers(final int color) {
		super(color);
	}

	public LazyLosers(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new LazyLosers().show();	}
		else {
			// Integer.parseInt with radix 16 accepts forms like "1a2b3c" but not a "0x" prefix,
			// which takes the default-color path.
			try { new LazyLosers(Integer.parseInt(args[0], 16)).show();	args[0] = null; }
			catch (final NumberFormatException e) { new LazyLosers().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
