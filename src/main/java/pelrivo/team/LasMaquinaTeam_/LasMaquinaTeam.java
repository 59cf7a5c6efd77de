/*
 * Builds the team of three agents with identities 0, 1 and 2 and shows it through the platform;
 * constructors chain to default the name and pass 0x99CCCC to each agent.
 */
package pelrivo.team.LasMaquinaTeam_;

import pelrivo.Application;
import pelrivo.Team;

public class LasMaquinaTeam extends Team {

	public static void main(String[] args) {

		Application.setBounds();
		new LasMaquinaTeam().show();
	}

	public LasMaquinaTeam() {
		this(null);
	}

	public LasMaquinaTeam(String str) {
		this(str, 0x99CCCC);
	}

	public LasMaquinaTeam(int nb) {
		this(null, nb);
	}

	public LasMaquinaTeam(String str, int nb) {
		// A null or empty name falls back to the default title.
		super((str == null || str.isEmpty() ? "Las Maquina Team" : str),
				"Mars 2010", "AUTEURS DE L'EQUIPE", "Las Maquina rocks du bistou !");
		// Identities must be 0 to 2 because they index the friend arrays.
		add(new Agent(str,"Remi", 0, nb));
		add(new Agent(str,"Hugo", 1, nb));
		add(new Agent(str,"Leo", 2, nb));
	}
}
