package pelrivo.team.LasMaquinaTeam_;

/**
 * Ordinals are sent in Message text, so reordering breaks decoding between units.
 */
public enum Intention {
	NONE,
	GET_BALL, // Se placer a cote
	GOTO, // Aller la
	SHOOT,
	TURN,
	DO_THE_GOAL, // Virer le flop
	PASS // Faire une passe
}
