package pelrivo.team.LasMaquinaTeam_;

/**
 * Ordinals are not sent; only Intention ordinals go into messages.
 */
public enum Desir {
	NONE, // Correspond à attendre les antecedants
	EXECUTE_ORDER, // Executer une commande

	DEF_GOAL, // Degager le flop
	ATT_ATTAQUANT, // Aller chercher la balle
	DEFENSEUR,
	ATT_ASSISTANT, // Support l'assaillant
	DEF_RECUPERATEUR, // Voler la balle aux adversaires
	DEF_MARQUAGE,

	// Evite
	EVITE_FLOP,
	EVITE_GOAL;

}
