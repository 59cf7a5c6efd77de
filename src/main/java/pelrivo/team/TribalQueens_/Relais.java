/*
 * Extends the defender with a relay behaviour. reflechir defends when the ball is contested by an
 * opponent alone or sits near joueur.getButAdverse(), and otherwise positions. Positioning
 * computes two demarcation points afresh on each call, on the tangent plane around the team's own
 * goal and perpendicular to the line toward the team attacker. It moves to the farther point when
 * trajectoireOk(attacker, player) is false. Defence marks the opponent nearest the ball, or the
 * midpoint between it and another opponent.
 */
package pelrivo.team.TribalQueens_;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

/**
 * role de relais : defend face a l'attaquant adverse qui a la balle,
 * sinon se place sur un point de demarcation pres du but de l'equipe
 */
public class Relais extends Defenseur {

	private double distanceProximite = 20;
	private double distanceDefensive = 70;
	private double distanceDemarcationBut = 30;
	private double toleranceDemarcation = 20;
	private double distanceAttaquantPossedeBalle = 10;
	private double distancePositionDefense = 5;
	
	public Relais(TribalQueen joueur, Environnement terrain) {
		super(joueur, terrain);
	}
	
	@Override
	public void reflechir() {
		
		this.critique = false ;
		
		// Either condition alone selects defence: an opponent within 20 of the ball with no
		// teammate within 20, or the ball within 70 of the adverse goal.
		if ( (joueur.distancePlusProcheAdversaire(joueur.getBalle()) < distanceProximite && !(joueur.distancePlusProcheEquipier(joueur.getBalle()) < distanceProximite))
					|| terrain.distance(joueur.getBalle(), joueur.getButAdverse()) < distanceDefensive ) {
			
			verb("défense");
			reflechirDefense();
		
		} else {
			
			verb("attaque");
			reflechirPositionnement();
		
		}
	}
	
	public void reflechirPositionnement() {
		
		if (distance(getPlusProchePointDemarcation()) < toleranceDemarcation) {
		
			if (!(trajectoireOk(joueur.getAttaquant(), joueur.getJoueur())))
				seDemarquer();
			else
				tourner(angle(joueur.getBalle()));
		
		} else
			allerA(getPlusProchePointDemarcation(), false);
		
		
	}
		
	public void reflechirDefense() {
		
		if (terrain.distance(adversairePlusProcheBalle(), joueur.getBalle()) > distanceAttaquantPossedeBalle)
			allerA(adversairePlusProcheBalle(), false);
		else {
			
			Vector relais = getRelaisAdverse(adversairePlusProcheBalle());
			Vector cible = terrain.milieu(adversairePlusProcheBalle(), relais);
			
			if (distance(cible) > distancePositionDefense)
				allerA(cible, false);
			else
				tourner(angle(joueur.getBalle()));
			
		}
		
	}
	
	/**
	 * 
	 * @param attaquantBalle vecteur representant l'attaquant ayant la balle
	 * @return l'adversaire le plus proche du but adverse, apres l'attaquant principal
	 */
	public Vector getRelaisAdverse(Vector attaquantBalle) {
		
		Vector[] advers = joueur.getAdversaires();
		// -1 means no candidate yet, so the first opponent not equal to attaquantBalle is taken.
		// If there is none, the default vector is returned.
		double min = -1;
		Vector proche = new Vector() ;
		
		for (int i = 0; i < advers.length; i++) {

			if ( !(advers[i].equals(attaquantBalle)) && ( terrain.distance(advers[i],joueur.getButAdverse()) < min  || min == -1) ) {
				min = terrain.distance(advers[i],joueur.getButAdverse());
				proche = advers[i] ;
			}
		}
		
		
		return proche;
		
	}
	
	public void seDemarquer() {
		
		allerA(getPlusEloignePointDemarcation(), false);
		
	}
	
	public void verb(String s) {
	}
	
	private Vector[] getPointsDemarcation() {
		
		Vector[] demarcation = new Vector[2];
		
		Complex but = terrain.warp(joueur.getButEquipe());
		Complex attaquant = terrain.warp(joueur.getAttaquant());
		
		// (-dy/dx, 1) is perpendicular to the goal-to-attacker offset. With the goal at (0,0) and
		// the attacker at (10,0) it gives (0,1), so the points are (0,30) and (0,-30) before being
		// warped back.
		Complex forward = new Complex(-(but.y - attaquant.y) / (but.x - attaquant.x), 1);
		Complex unitForward = forward.mul(1 / Math.sqrt(forward.y * forward.y + forward.x * forward.x));
		
		Complex point1 = new Complex(but.x + unitForward.x * distanceDemarcationBut, but.y + unitForward.y * distanceDemarcationBut);
		Complex point2 = new Complex(but.x - unitForward.x * distanceDemarcationBut, but.y - unitForward.y * distanceDemarcationBut);
		
		demarcation[0] = terrain.warp(point1);
		demarcation[1] = terrain.warp(point2);
		
		return demarcation ;
	}
	
	private Vector getPlusProchePointDemarcation() {
		
		Vector[] points = getPointsDemarcation();
		// Ties go to points[0] here and to points[1] below, so the nearest and farthest points are
		// never the same.
		return (distance(points[0]) <= distance(points[1])) ? points[0] : points[1] ;
	}
	
	private Vector getPlusEloignePointDemarcation() {
		
		Vector[] points = getPointsDemarcation();
		return (distance(points[0]) <= distance(points[1])) ? points[1] : points[0] ;
	}
	
	
}
