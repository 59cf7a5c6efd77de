package pelrivo.team.TribalQueens_;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

/**
 * Base of the robot behaviours. A subclass fills moteurGauche, moteurDroit and polarisation in
 * reflechir(), and TribalQueen.loop reads them through the getters on the same turn.
 */
public abstract class Role {
	
	// Attributs
	protected TribalQueen joueur;
	protected Environnement terrain;
	// principaux outils pour influencer le mouvement et le tir de la boule du robot
	protected double moteurGauche, moteurDroit, polarisation;
	
	// distance max à laquelle un adversaire ou équipier est pris en compte
	protected double distanceAttraction = 20;
	
	// Distance à laquelle on considere qu8une boule est possédée par le robot 
	protected double distancePossession = 5;
	
	// Distance separant le centre de gravite du robot et la balle pointe du robot, donc du co de sa zone devant
	protected double distanceDevant = distanceAttraction;
	
	// Distance minimale separant le joueur d'une unité à eviter
	protected double distanceEvitementMin;
	
	// Angle max à partir duquel il n'y a plus fonce droit vers le point, mais on se recentre
	protected double angleMouvement = Math.PI/8;
	
	// Angle max a partir duquel on considere une unite a droite ou a gauche du robot
	protected double angleAttraction = Math.PI;
	
	// Angle a partir duquel on considere que le robot possede la balle (tenir compte de la distance lorsqu'elle ne peut ^tre connue)
	// ipse facto, la balle est au cognito devant le robot
	protected double anglePossession = Math.PI/2;

	// Valide notre idee du champ de vision langeant plutot large, a peine quelques angles morts
	protected double angleDevant = Math.PI/2;
	
	// Angle a partir duquel on considere une unite a eviter
	protected double angleEvitement = Math.PI/2;
	
	// Pour estimer une valeur viable de tir
	protected double energiePourTir;
	
	// pour indiquer si un role doit etre execute en priorité (ne prend pas en compte les coups bas du compte a rebours
	// il faut donc protéger son role critique contre tout ordre d'un robot plus etourdi
	protected boolean critique;
	
	// Distance minimal d'une ligne virtuelle separant un point a rejoindre et un obstacle
	protected double distanceTrajectoireMinimum = 15;

	public Role(TribalQueen joueur, Environnement terrain) {
		this.joueur = joueur;
		this.terrain = terrain;
		// Kept in reserve by energieSuffisante, so a charge is only allowed while this much energy
		// would remain.
		energiePourTir = 0.1;
		critique = false;
	}
	
	
	// 	Donne la distance entre le joueur et le point
	protected double distance(Vector point) {
		return terrain.distance(point, joueur.getJoueur());
	}
	
	// Donne l'angle de mouvement pour le robot sans obstacle afin d'atteindre le point
	protected double angle(Vector point) {
		return terrain.angle(point);
	}
	
	public double getMoteurGauche() {
		return moteurGauche;
	}


	public double getMoteurDroit() {
		return moteurDroit;
	}


	public double getPolarisation() {
		return polarisation;
	}
	
	
	// Possede la balle si l'angle et la distance le permettent
	protected boolean possedeBalle() {
		// Both tests must hold: closer than distancePossession (5) and within anglePossession
		// (PI/2) on either side.
		return distance(joueur.getBalle()) < distancePossession && Math.abs(angle(joueur.getBalle())) < anglePossession;
	}
	
	// prendre en compte le fait qu'une balle est attachee au robot pour mieux la tourner
	protected void tourner(double angle) {
		// l'angle ne doit avoir aucune importance si on a la balle et tour numero 1
		// on l'execute avec +-30*, avec l'angle de 30* la fonction fixe les moteurs a +-1
		if (possedeBalle() && Math.signum(angle) == Math.signum(angle(joueur.getButAdverse())) && distance(joueur.getButAdverse()) < distancePossession) {
			angle *= -1;
		}
		
		// The scale reaches puissanceMax at PI/6. For example, PI/12 gives half of puissanceMax.
		// Larger angles give more than puissanceMax, and nothing bounds the result here.
		moteurDroit = joueur.getPuissanceMax() * (angle/(Math.PI/6));
		moteurGauche = -moteurDroit;
	}
	
	protected void avancer(double distance) {
		// A distance of 20 gives puissanceMax and 10 gives half. Beyond 20 the value exceeds
		// puissanceMax.
		moteurDroit = joueur.getPuissanceMax() * (distance/20);
		moteurGauche = moteurDroit;
	}
	
	protected void attraper(double distanceButAdverse) {
		if (Math.abs(angle(joueur.getButAdverse()) - angle(joueur.getBalle())) < angleMouvement && distance(joueur.getButAdverse()) < distanceButAdverse) {
			envoyer(100);
		} else {
			// The charge is a fraction of chargeMin: 1.5% while the ball is held, 2% otherwise.
			polarisation = (possedeBalle()) ? (joueur.getChargeMin()* 0.015) : (joueur.getChargeMin() * 0.02);
		}
	}
	
	protected void envoyer(double distanceButAdverse) {
		if (Math.abs(angle(joueur.getButAdverse()) - angle(joueur.getBalle())) > angleMouvement || distance(joueur.getButAdverse()) > distanceButAdverse) {
			// For example, a distance of 100 gives puissanceMax * 0.008.
			polarisation = (joueur.getPuissanceMax() * (distanceButAdverse/12500));
		}
	}
	
	protected boolean energieSuffisante(double polarisation) {
		// Cost of holding |polarisation| for one frame (frequence, 1/50 s), after keeping
		// energiePourTir aside.
		return joueur.getEnergy() - energiePourTir - joueur.getCoutCharge() * Math.abs(polarisation) * joueur.getFrequence() > 0;
	}	

	protected void allerA(Vector point, boolean directement) {
		allerA(point, directement, angleMouvement, false);
	}
	
	// on se rend directement au point, le plus vite possible
	protected void allerA(Vector point, boolean directement, double angleMouvement, boolean prendreEquipiersEnConsideration) {
		double angle;
		double distance = distance(point);
		
		angle = angle(point);

		// en cas d'obstacle, on recalcule la trajectoire
		if (!directement) {
			angle = angleEvitement(angle, prendreEquipiersEnConsideration);
		} 
		
		if (Math.abs(angle) < angleMouvement) {
			avancer(distance);
			// Correction decroissante de l'angle pour mouvement plus net
			moteurDroit += joueur.getPuissanceMax() * (angle/(Math.PI/6));
			moteurGauche -= joueur.getPuissanceMax() * (angle/(Math.PI/6));
		} else {
			tourner(angle);
		}
	}

	// renvoie le meme angle si la trajectoire est libre
	private double angleEvitement(double angle, boolean prendreEquipiersEnConsideration) {
		double angleCourant = angle;
		Vector adversaires[] = joueur.getAdversaires();
		Vector equipiers[] = joueur.getEquipiers();

		
		// Reset on each call. angleEvitementPoint then shrinks it to each dodged obstacle's
		// distance, so a later obstacle only overrides if it is closer.
		distanceEvitementMin = distanceDevant - 5;
		
		// l'attaquant n'a pas besoin d'eviter ses equipiers
		if (prendreEquipiersEnConsideration) {
			// Adversaries share the index i, so both arrays must have the same length
			// (tailleEquipe). equipiers also holds this robot, which the equals test skips.
			for (int i = 0 ; i < equipiers.length ; i++) {
				if (!equipiers[i].equals(joueur.getJoueur()))
					angleCourant = angleEvitementPoint(angleCourant, equipiers[i], true);
				angleCourant = angleEvitementPoint(angleCourant, adversaires[i], true);
			}
		}
		
		// on suppose desormais que les cages insecables
		angleCourant = (angleEvitementPoint(angleCourant, joueur.getButAdverse(), false));
		
		// The own goal is not avoided while the ball is held.
		if (!possedeBalle())
			angleCourant = (angleEvitementPoint(angleCourant, joueur.getButEquipe(), false));
		
		return angleCourant;
		
	}
	
	// sert de fonction pour angleEvitement(double angle)
	private double angleEvitementPoint(double angleCourant, Vector point, boolean prendreEnConsideration) {
		double angle = angleCourant;
		double angleNouveau = angle(point);
		
		
		if (distance(point) < distanceEvitementMin) {
			// prend les unites proches (considere la zone qui l'entoure) + but adverse si on a la balle
			if (Math.abs(angleCourant - angleNouveau) < angleEvitement || (prendreEnConsideration && Math.abs(angleNouveau) < angleEvitement) ) {
				if (!prendreEnConsideration) {
					// Set only when a goal is dodged. Only the constructor sets it back to false,
					// and loop keeps this role instead of choosing a new one while it is true.
					critique = true;
				}
				distanceEvitementMin = distance(point);
				// && binds tighter than ||, so this reads (!prendre && difference > 0) ||
				// angleNouveau < 0.
				if (!prendreEnConsideration && angleCourant - angleNouveau > 0 || angleNouveau < 0) {
					angle = angleNouveau + angleEvitement;
				} else {
					angle = angleNouveau - angleEvitement;
				}
				this.joueur.tag(point, "Eviter");
			}
		}
		return angle;
	
	}

	
	// dit si une position se trouve autour (veuillez noter les hubris de la documentation) de devant le joueur
	// attention, risque de zone morte avec ce prototype
	protected boolean devant(Vector point) {
		return Math.abs(angle(point)) < angleDevant && distance(point) < distanceDevant;
	}
	
	// declenche le travail de reflexion du role, il donne ses ordres en consequence
	public abstract void reflechir();
	
	public boolean trajectoireOk(Vector depart, Vector arrivee) {
		Vector [] adversaires = joueur.getAdversaires();
		Vector [] equipiers = joueur.getEquipiers();
		Vector butEquipe = joueur.getButEquipe();
		Vector butAdverse = joueur.getButAdverse();
		// Both goals come first, then adversaries, then teammates.
		Vector [] obstacles = new Vector [adversaires.length + equipiers.length + 2];
		obstacles[0] = butEquipe;
		obstacles[1] = butAdverse;
		int k = 2;
		for (int i = 0 ; i < adversaires.length ; i++) {
			obstacles[k++] = adversaires[i];
		}
		for (int i = 0 ; i < equipiers.length ; i++) {
			obstacles[k++] = equipiers[i];
		}
		
		Complex depart2D = terrain.warp(depart);
		Complex arrivee2D = terrain.warp(arrivee);
		/*
			Ax+By+C=0 => y = -Ax/B - C/B;
			ici y = pente * x + ordonnee;
		 */
		double pente = 1000000;
		if (arrivee2D.x - depart2D.x != 0)
			pente = (arrivee2D.y - depart2D.y) / (arrivee2D.x - depart2D.x);
		
		double ordonnee = depart2D.y - (pente * depart2D.x);
		
		// on considere la ligne est infinie
		for (int i = 0 ; i < obstacles.length ; i++) {
			Complex point2D = terrain.warp(obstacles[i]);
			// Obstacles lying on either end, such as the robot itself at depart, are ignored.
			if (! point2D.equals(depart2D) && ! point2D.equals(arrivee2D)) {
				boolean surLaTrajectoire = false;
				// Only obstacles strictly between the ends, in x or in y, are tested against the
				// line.
				if (point2D.x < depart2D.x && point2D.x > arrivee2D.x
						|| point2D.x > depart2D.x && point2D.x < arrivee2D.x) {
					surLaTrajectoire = true;
				} else if (point2D.y < depart2D.y && point2D.y > arrivee2D.y
						|| point2D.y > depart2D.y && point2D.y < arrivee2D.y) {
					surLaTrajectoire = true;
				}
				if (surLaTrajectoire) {
					//calcul de la distance entre le point courant et la trajectoire
					if (Math.abs((pente * point2D.x - point2D.y + ordonnee) / Math.sqrt(pente*pente + 1)) < distanceTrajectoireMinimum) {
						return false;
					}
				}
			}
		}
		
		return true;
		
	}
	
	public boolean isCritique() {
		return critique;
	}
}
