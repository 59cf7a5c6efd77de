package pelrivo.simulator;

/**
 * What a unit asked for; NaN or a null message leaves that part unchanged.
 */
class Action {

	/**
	 * All fields are final; an Action does not change once built.
	 */
	final int t, n;
	final double polarise, gauche, droite;
	final String message;

	Action(int t, int n, double polarise, double gauche, double droite, String message) {
		this.t = t;
		this.n = n;
		this.polarise = polarise;
		this.gauche = gauche;
		this.droite = droite;
		this.message = message;
	}
}
