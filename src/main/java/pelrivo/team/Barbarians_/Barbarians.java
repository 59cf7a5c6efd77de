/*
 * Builds a team of three Barbarian units that share one color, with overloads funnelling into the
 * two-argument constructor; main shows it without connecting.
 */
package pelrivo.team.Barbarians_;

import pelrivo.Application;
import pelrivo.Team;

@SuppressWarnings("serial")
public class Barbarians extends Team {

	public static void main(final String[] args) {
		Application.setBounds();
		new Barbarians().show();
	}


	public Barbarians() { this(null); }
	public Barbarians(final String name) { this(name, 0xFFEE44); }
	public Barbarians(final int color) { this(null, color); }

	public Barbarians(final String name, final int color) {
		// A null or empty name falls back to "Barbarians" before the Team constructor sees it.
		super(name != null && !name.isEmpty() ? name : "Barbarians");

		// Add units and their color to this team.
		add(new Barbarian("Conan", color));
		add(new Barbarian("Alex", color));
		add(new Barbarian("J", color));
	}
}
