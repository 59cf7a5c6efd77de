package pelrivo.team.TribalQueens_;

import pelrivo.Application;
import pelrivo.Team;

/**
 *	- Définition d'un environnement (triple donnée spatiale & zone de jeu & vitesse) de jeu idéal 
 * 	 afin de permettre un traitement simplifié des informations recueillies par les robots
 *
 * 	- Utilisation des cordonnees relatives au lieu de la position dans le monde afin de permettre
 *  	 une déactualisation aisée, et d'éviter d'avoir un doublon du buffer, mais seulement un point
 *  	 commun aux deux. Les noeuds donnés par le jeu lors de la perception actualisent la matrice
 *  	 de rotation de telle facon que ceux-ci concordent avec le buffer.
 */

public class TribalQueens extends Team {

	public static void main(String[] args) {
		Application.setBounds(); new TribalQueens().show();
	}
	
	public TribalQueens() { this(null); }
	public TribalQueens(String name) { this(name, 0x8887FF); }
	public TribalQueens(int color) { this(null, color); }
	/**
	 * A null or empty name gives the team name "Tribal Queens". The three robots share one
	 * color; their titles select the debug colors in TribalQueen.getColor.
	 */
	public TribalQueens(String name, int color) {
		super((name == null || name.isEmpty()) ? "Tribal Queens" : name, "Mars 2010", "Nous", "Let's play!");
		
		
		/*ZeldaRobot*/   add(new TribalQueen(name, "Zelda", color));
		/*PeachRobot*/   add(new TribalQueen(name, "Peach", color));
		/*DaisyRobot*/   add(new TribalQueen(name, "Daisy", color));
		
	}
	
}
