/*
 * Drives a defender that, on each reflechir call, picks one of three behaviours from the ball's
 * distance to joueur.getButAdverse(). It contests the ball when the ball is near that goal. It
 * charges an opponent near that goal when the ball is far. Otherwise it holds a point between that
 * goal and the ball. Helper methods scan the teammate and opponent arrays for nearest distances
 * and positions, and chargerJoueur sets the inherited motor fields directly.
 */
package pelrivo.team.TribalQueens_;

import pelrivo.math.Vector;

public class Defenseur extends Role {

	private double distanceDefense = 5 ;
	private double distanceAgression = 30 ;
	private double distanceJoueurProche = 20 ;
	private double distanceBalleEloigne = 120 ;
	private double distanceDegagement = 30 ;
	private double angleCharge = Math.PI / 16 ;
	
	
	public Defenseur(TribalQueen joueur, Environnement terrain){
		
		super(joueur,terrain);
	}
	
	@Override
	public void reflechir() {
		
		this.critique = false;
		
		if (terrain.distance(joueur.getButAdverse(), joueur.getBalle()) < distanceAgression) {

			allerA(joueur.getBalle(),false);
			
			// Within 10 of the ball: if a teammate and an opponent are both within 5 of it, kick
			// hard and charge that opponent. If the nearest opponent is closer than any teammate,
			// take the ball, and clear it when not facing that goal with an opponent within
			// distanceDegagement.
			if (terrain.distance(joueur.getBalle(),joueur.getJoueur()) < 10) {

				if (distancePartenairePlusProcheBalle() < 5 && distanceAdversairePlusProcheBalle() < 5) {
					
					envoyer(100.0) ;
					chargerJoueur(adversairePlusProcheBalle()) ;
				}
				else if (distancePartenairePlusProcheBalle() > distanceAdversairePlusProcheBalle()){
					
					attraper(terrain.distance(joueur.getBalle(),joueur.getJoueur())) ;
					
					if (!devant(joueur.getButAdverse()) && distanceAdversairePlusProcheBalle() < distanceDegagement 	)
						envoyer(100.0);
					
				}
			}
		}
		else if (terrain.distance(joueur.getButAdverse(), joueur.getBalle()) > distanceBalleEloigne && distanceAdversairePlusProcheButAdverse() < distanceJoueurProche) {
			chargerJoueur(adversairePlusProcheButAdverse());
		}
		else {
			
			Vector cible = terrain.milieu(joueur.getButAdverse(),joueur.getBalle());
			
			// Past 70, the target moves halfway again toward the goal. For example, with the goal
			// at 0 and the ball at 100 on a line, the midpoint is 50 and then 25.
			if (terrain.distance(joueur.getButAdverse(), joueur.getBalle()) > 70)
				cible = terrain.milieu(cible, joueur.getButAdverse()) ;
			
			if (distance(cible) > distanceDefense)
				allerA(cible,false);
			else 
				tourner(angle(joueur.getBalle()));
		}
		
	}
	
	public double distancePartenairePlusProcheBalle() {
		
		Vector[] parts = joueur.getEquipiers();
		// 10000 acts as a sentinel and comes back unchanged when no other teammate exists; the
		// self test compares references.
		double min = 10000;
		
		for (int i = 0; i < parts.length; i++) {

			if (parts[i] != joueur.getJoueur() &&  terrain.distance(parts[i],joueur.getBalle()) < min)
				min = terrain.distance(parts[i],joueur.getBalle());
		}
		
		return min;
	}
	
	public double distanceAdversairePlusProcheBalle() {
		
		Vector[] advers = joueur.getAdversaires();
		double min = 10000;
		
		for (int i = 0; i < advers.length; i++) {

			if (terrain.distance(advers[i],joueur.getBalle()) < min)
				min = terrain.distance(advers[i],joueur.getBalle());
		}
		
		return min;
	}
	
	public double distanceAdversairePlusProcheButAdverse() {
		
		Vector[] advers = joueur.getAdversaires();
		double min = 10000;
		
		for (int i = 0; i < advers.length; i++) {

			if (terrain.distance(advers[i],joueur.getButAdverse()) < min)
				min = terrain.distance(advers[i],joueur.getButAdverse());
		}
		
		return min;
	}
	
	public Vector adversairePlusProcheBalle() {
		
		Vector[] advers = joueur.getAdversaires();
		double min = 10000;
		// This default vector is returned when the array is empty or no opponent is closer than
		// 10000.
		Vector proche = new Vector() ;
		
		for (int i = 0; i < advers.length; i++) {

			if (terrain.distance(advers[i],joueur.getBalle()) < min) {
				min = terrain.distance(advers[i],joueur.getBalle());
				proche = advers[i] ;
			}
		}
		
		return proche;
		
	}
	
	public Vector adversairePlusProcheButAdverse() {
		
		Vector[] advers = joueur.getAdversaires();
		double min = 10000;
		Vector proche = new Vector() ;
		
		for (int i = 0; i < advers.length; i++) {

			if (terrain.distance(advers[i],joueur.getButAdverse()) < min) {
				min = terrain.distance(advers[i],joueur.getButAdverse());
				proche = advers[i] ;
			}
		}
		
		return proche ;
	}
	
	public void chargerJoueur(Vector adv) {
		
		// Aims at 1.5 times the sum of the goal and opponent vectors, three times their milieu. It
		// rams only once within 5 of that point, with the opponent inside angleCharge and energy
		// above 0.4.
		Vector cible = Vector.add(joueur.getButAdverse(),adv).mul(1.5) ;
		allerA(cible,false);
		
		if (distance(cible) < 5) {
			
			if (terrain.angle(adv) < angleCharge) { 
				
				if (joueur.getEnergy() > 0.4) {
					
					moteurDroit = 100.0;
					moteurGauche = 100.0 ;
				}
			} else
				tourner(terrain.angle(adv));
		} 
			
	}
	
}
