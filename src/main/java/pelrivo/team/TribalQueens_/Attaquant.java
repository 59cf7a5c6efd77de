package pelrivo.team.TribalQueens_;

import pelrivo.math.Vector;

/**
 * role d'attaquant : va chercher la balle, la garde contre le robot et l'amene vers le but de
 * l'equipe (celui ou la balle fait marquer l'equipe), puis tire quand ce but est en face
 */
public class Attaquant extends Role {

	private double distanceTir = 40;
	private double angleTir = Math.PI / 16;
	// plus pres d'un but, le robot le toucherait et serait penalise
	private double distanceButMinimum = 10;

	public Attaquant(TribalQueen joueur, Environnement terrain) {
		super(joueur, terrain);
		// la balle collee au robot reste possedee jusqu'a un rayon de balle de plus
		distancePossession += terrain.getRayonBalle();
	}

	@Override
	public void reflechir() {

		this.critique = false;

		Vector balle = joueur.getBalle();
		Vector but = joueur.getButEquipe();

		// un but droit devant et trop pres : on recule
		if (devantEtProche(but) || devantEtProche(joueur.getButAdverse())) {
			moteurGauche = joueur.getPuissanceMin();
			moteurDroit = joueur.getPuissanceMin();
			polarisation = 0;
		}
		else if (!possedeBalle()) {

			// loin de la balle on contourne les obstacles, pres d'elle on y va droit en l'attirant
			allerA(balle, distance(balle) < distanceAttraction, angleMouvement, equipierDesactive());
			// The chase uses 2% of the minimum charge, a little more than the 1.5% used while
			// carrying.
			polarisation = joueur.getChargeMin() * 0.02;
		}
		else if (Math.abs(angle(but)) < angleTir && distance(but) < distanceTir && energieSuffisante(joueur.getChargeMax())) {

			// tir : la charge maximale repousse la balle vers le but
			avancer(distance(but));
			polarisation = joueur.getChargeMax();
		}
		else {

			// on amene la balle, tenue par une faible attraction, en tournant plus prudemment
			allerA(but, false, angleMouvement / 2, equipierDesactive());
			polarisation = joueur.getChargeMin() * 0.015;
		}
	}

	private boolean devantEtProche(Vector but) {
		return Math.abs(angle(but)) < angleDevant && distance(but) < distanceButMinimum;
	}

	// l'attaquant n'evite ses equipiers que si l'un d'eux est desactive, donc immobile
	private boolean equipierDesactive() {
		boolean[] desactive = joueur.getEquipiersDesactive();
		for (int i = 0 ; i < desactive.length ; i++) {
			if (desactive[i])
				return true;
		}
		return false;
	}
}
