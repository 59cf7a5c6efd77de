package pelrivo.team.TribalQueens_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Circle;
import pelrivo.debug.Text;
import pelrivo.math.Matrix;
import pelrivo.math.Vector;

/**
 * One robot. Each turn it reads its view, merges teammates' views, picks a role once all is seen,
 * and acts.
 */
public class TribalQueen extends Unit {

	private Environnement terrain;	// permet de raisonner de manière plus approchée du monde connu

	/**
	 * Indexed by node number minus one, so node numbers run 1..6.
	 */
	private Puck []	noeuds = new Puck[6];
	private Puck 	balle;
	private Puck	butEquipe; 
	private Puck	butAdverse;
	private final int tailleEquipe = 3;
	private Puck []	equipiers = new Puck[tailleEquipe];
	private boolean [] equipiersDesactive = new boolean[tailleEquipe];
	private boolean [] roleDonne = new boolean[tailleEquipe];
	private Puck []	adversaires = new Puck[tailleEquipe];
	
	private boolean toutVu;
	
	private Role role;

	private double puissanceMin;
	private double puissanceMax;
	private double chargeMin;
	private double chargeMax;
	private double coutCharge;
	private double frequence;

	
	public TribalQueen(String name, String title, int color) {
		super(name, title, color);
	}

	@Override
	protected void loop() {
		initialiser();

		while (look())
		{
			// Cleared each turn, so a teammate counts as deactivated only if seen so this turn,
			// directly or through a merged view.
			for (int i = 0 ; i < equipiersDesactive.length ; i++) {
				equipiersDesactive[i] = false;
			}
			
			// integre ce que les equipiers ont vu, depuis leur propre position
			if (toutVu) {
				for(int i=0; i < pucks.length; i++)
					if(pucks[i].equals(UNIT) && pucks[i].t == self.t && !pucks[i].id.equals(self.id)){
					   	Puck[] pucksSav = pucks;
					   	Puck selfSav = self;
					   	// pucks and self are swapped so that regarder reads the teammate's view as
					   	// if it were its own, then restored. A message must hold 5 pucks with the
					   	// sender last, as getPuckToCommunicate builds it.
					   	pucks = Communication.pucksFromString(pucks[i].message);
					    if (pucks.length == tailleEquipe+2) { 
					      	self = pucks[tailleEquipe + 1];
					      	regarder(pucks);
					    }
					    pucks = pucksSav;
					    self = selfSav;
					}
			}
			
			regarder(pucks);
			
			// toutVu() latches: once true it is never recomputed.
			if (toutVu()) {
				tag(getJoueur(), title + "\nEnergie : " + format(this.energy)+"\n" );
				if(role == null || !role.isCritique()) {
					choisirRole();
				}
				
				role.reflechir();
				
				action(role.getPolarisation(), role.getMoteurGauche(), role.getMoteurDroit(), Communication.pucksToString(getPuckToCommunicate()));
			} else {
				// boucle de chacun pour soi
				action(0.0, puissanceMax, puissanceMin, Communication.pucksToString(getPuckToCommunicate()));
			}
		}

	}
/**
 * Initialise le robot
 */
	private void initialiser(){
		terrain = new Environnement(option("world.radius"), option("ball.radius"));

		chargeMin = option("unit.charge.min");
		chargeMax = option("unit.charge.max");
		puissanceMin = option("unit.engine.min");
		puissanceMax = option("unit.engine.max");
		coutCharge = option("unit.charge.cost");
		// One frame is 1/50, used by energieSuffisante.
		frequence = 1/50.;

		//   remettre à null ce qui concerne l'état de la mémoire pendant le jeu
// 		   inconnus au départ dans le premier tour de boucle			
		balle = null;
		butEquipe = null; 
		butAdverse = null;
		
		for (int i = 0 ; i < tailleEquipe ; i++) {
			adversaires[i] = null;
			equipiers[i] = null;
		}
		
		toutVu = false;
		
	}
	

	private void regarder(Puck[] pucks){
		mettreAJourMemoire();
		
		for (int i=0 ; i < pucks.length ; i++) {
			// on n'utilise que les palets connus
			
			if (connu(pucks[i])) {
				
				if (pucks[i].equals(BALL)) {
					paletTrouve(pucks[i]);
					
				} else if (pucks[i].equals(UNIT)) {
					uniteTrouve(pucks[i]);
					
				} else if (pucks[i].equals(NODE)) {
					noeuds[pucks[i].n - 1] = new Puck(pucks[i]);
				}
				
			}
		}
		
	}
	
	/*
	 * Recale la memoire sur le premier noeud de nouveau visible : la matrice de passage
	 * entre son ancienne et sa nouvelle position est appliquee a tous les palets memorises.
	 */
	private void mettreAJourMemoire() {
		

		Puck courant;
		Puck []buffer = null;
		
		buffer = null;
		boolean fin = false;
		
		// Only the first remembered node seen again is used. inv(old) * new maps the old frame to
		// the current one.
		for (int i = 0 ; !fin && i < noeuds.length ; i++) {
			
			
			if (buffer == null && noeuds[i] != null) {
				// on recupere le buffer de ce noeud
				try {
					courant = puck(NODE, 0,i+1);
				} catch (NullPointerException e) {courant = null;}
				if (connu(courant)) {
					buffer = noeuds;
					fin = true;

					Matrix mNouvellePosition = Matrix.inv(buffer[i].X).mul(courant.X);
					miseAJourCoordonnee(balle, mNouvellePosition);
					miseAJourCoordonnee(butEquipe, mNouvellePosition);
					miseAJourCoordonnee(butAdverse, mNouvellePosition);
					for (int j = 0 ; j < tailleEquipe ; j++ ) {
						miseAJourCoordonnee(equipiers[j], mNouvellePosition);
						miseAJourCoordonnee(adversaires[j], mNouvellePosition);
					}
					
					// Stored nodes are moved too, so they agree with the ones regarder then
					// overwrites.
					for (int j = 0 ; j < noeuds.length ; j++) {
						miseAJourCoordonnee(noeuds[j], mNouvellePosition);
					}
					
				}
			}
		}
		
	}

/**
 * Determine si l'unité est connue
 * @param unite
 */
	public static boolean connu(Puck unite) {
		return unite != null && unite.X != null;
	}

/***
 * Change les coordonnees de l'unité avec une nouvelle référence
 * @param unite
 * @param mNouvellePosition
 */
	private void miseAJourCoordonnee(Puck unite, Matrix mNouvellePosition) {
		if (connu(unite)) {
			unite.X = unite.X.mul(mNouvellePosition);
		}
	}
	
	/*
	 * enregistre un palet trouvé : la balle, ou le but de l'une des deux equipes
	 */
	private void paletTrouve(Puck palet) {
		
		// Team 0 is the ball. A goal of this robot's team is its own, any other is the opponent's.
		if (palet.t == 0)
			balle = new Puck(palet);

		else if (palet.t == self.t)
				butEquipe = new Puck(palet);
			else
				butAdverse = new Puck(palet);
	}
	
	
	/***
	 * Enregistre une unité en memoire
	 * @param unite
	 */
	private void uniteTrouve(Puck unite) {
		// In a merged view self is the sender itself, whose team reads 9 when it is deactivated.
		if (unite.t == self.t && unite.t != 9)
			equipiers[unite.n - 1] = new Puck(unite);
		
		else if (unite.t == 9){
				equipiersDesactive[unite.n - 1] = true;
				equipiers[unite.n - 1] = new Puck(unite);
		}
		else {
			adversaires[unite.n - 1] = new Puck(unite);
		}
	}
	
	private boolean toutVu() {
		if (!toutVu) {
			toutVu = true;
			
			toutVu &= connu(balle);
			toutVu &= connu(butAdverse);
			toutVu &= connu(butEquipe);
			for (int i = 0 ; i < adversaires.length ; i++) {
				toutVu &= connu(adversaires[i]);
				toutVu &= connu(equipiers[i]);
			}
			
			for (int i = 0 ; i < noeuds.length ; i++) {
				toutVu &= connu(noeuds[i]);
			}
			
		}
		
		return toutVu;
	}
	
	
	
	
	/*
	 * Cette fonction sert a dessiner sur l'aire de jeu le texte et un cercle, localisé au point omega, dont le premier contenant la 
	 * distance à ce point, et l'angle à ce point.
	 */
	public void tag(Vector omega, String message) {
		message = message + "\nDistance :" + format(terrain.distance(omega, puckToVector(self))) + "\nAngle :" + format(terrain.angle(omega));

		this.debug(new Circle(omega, 0.06), getColor());
		this.debug(new Text(omega, message, 2, 0), getColor());
	}
	
	private int getColor() {
		if (this.title.equals("Peach"))
			return 0xff00aa;
		if (this.title.equals("Zelda"))
			return 0x00ff00;
		return 0xffaa00;
	}
	

	private void choisirRole() {
		
		// Each plusProche call claims one slot, so the attacker, defender and relay go to distinct
		// teammates, in that order.
		for (int i = 0 ; i < roleDonne.length ; i++)
			roleDonne[i] = false;
		
		if (plusProche(getBalle())) { 
			this.role = new Attaquant(this, terrain);
		}
		else if ( (terrain.distance(getBalle(), getButAdverse()) < 40 && plusProche(terrain.milieu(getButAdverse(), getBalle())))   
			|| (terrain.distance(getBalle(), getButAdverse()) >= 40 && plusProche(getButAdverse()))) {
			this.role = new Defenseur(this, terrain);
		}
		else {
			this.role = new Relais(this, terrain);
		}
			
	}
	
	private boolean plusProche(Vector omega) {
		Vector equipiers[] = getEquipiers();
		//on commence avec un joueur disponible
		int joueurPlusProche = 0;
		// The start skips claimed and deactivated slots, as the loop below does.
		while(joueurPlusProche < equipiers.length && (roleDonne[joueurPlusProche] || equipiersDesactive[joueurPlusProche]))
				joueurPlusProche ++;
		
		for (int i = 1 ; i < equipiers.length ; i++) {
			// on ignore les equipiers qui ont deja un role ou qui sont desactives
			if (!roleDonne[i] && !equipiersDesactive[i] && terrain.distance(equipiers[i], omega) < terrain.distance(equipiers[joueurPlusProche], omega)) {
				joueurPlusProche = i;
			}
		}
		
		roleDonne[joueurPlusProche] = true;
		
		// True only when the claimed teammate is this robot, since equipiers includes it.
		return equipiers[joueurPlusProche].equals(getJoueur());
		
	}

	private Vector puckToVector(Puck unite) {
		return unite.X.c;
	}
	
	//******* FONCTIONS ***********
	public Vector getBalle() {
		return puckToVector(balle);
	}

	public Vector getButEquipe() {
		return puckToVector(butEquipe);
	}

	public Vector getButAdverse() {
		return puckToVector(butAdverse);
	}

	public Vector[] getEquipiers() {
		Vector equipiersConvertis[] = new Vector [equipiers.length];
		for (int i = 0 ; i < equipiers.length ; i++) {
			equipiersConvertis[i] = puckToVector(equipiers[i]);
		}
		return equipiersConvertis;
	}

	public Vector[] getAdversaires() {
		Vector adversairesConvertis[] = new Vector [adversaires.length];
		for (int i = 0 ; i < adversaires.length ; i++) {
			adversairesConvertis[i] = puckToVector(adversaires[i]);
		}
		return adversairesConvertis;
	}

	public Vector getJoueur() {
		return puckToVector(self);
	}

	public double getEnergy() {
		return this.energy;
	}

	public double getPuissanceMin() {
		return puissanceMin;
	}

	public double getPuissanceMax() {
		return puissanceMax;
	}

	public double getChargeMin() {
		return chargeMin;
	}

	public double getChargeMax() {
		return chargeMax;
	}

	public double getCoutCharge() {
		return coutCharge;
	}

	public double getFrequence() {
		return frequence;
	}

	public Vector[] getNoeuds() {
		Vector noeudsConvertis[] = new Vector [noeuds.length];
		for (int i = 0 ; i < noeuds.length ; i++) {
			noeudsConvertis[i] = puckToVector(noeuds[i]);
		}
		return noeudsConvertis;
	}
	
	/**
	 * Renvoie 5 pucks (dernier noeud connu, balle, buts, self) contenant les informations
	 * nécessaires à l'équipe. 
	 */
	private Puck[] getPuckToCommunicate(){
		// Five entries, matching the tailleEquipe + 2 length checked on reception, with self last.
		Puck[]env = new Puck[5];
		
		for (int i = 0; i < noeuds.length; i++) {
			if (TribalQueen.connu(noeuds[i])) {
				// Keeps the last known node in index order.
				env[0] = noeuds[i];
			}
		}
		
		env[1] = balle;
		env[2] = butEquipe;
		env[3] = butAdverse;
		
		env[4] = self;
		// Teammates receive "desactive" once energy is at or below 0.2.
		if(energy <= 0.2){
			env[4].message = "desactive";
		} else {
			env[4].message = "ok";
		}
		
		return env;
		
	}
	
	/**
	 * renvoie la distance du point demandé au plus proche adversaire
	 * @param point
	 */
	public double distancePlusProcheAdversaire(Vector point) {
		// -1 marks that nothing was measured, and it is returned as is if the array is empty.
		double distancePlusProche = -1;
		double distanceCourante;
		Vector adversaires[] = getAdversaires();
		
		for ( int i = 0 ; i < adversaires.length ; i++) {
			distanceCourante = this.terrain.distance(point, adversaires[i]);
			if (distancePlusProche == -1 || distanceCourante < distancePlusProche) {
				distancePlusProche = distanceCourante ;
			}
		}
		return distancePlusProche;
	}
	
	/**
	 * renvoie la distance du point demandé à l'equipier le plus proche
	 * @param point
	 */
	public double distancePlusProcheEquipier(Vector point) {
		double distancePlusProche = -1;
		double distanceCourante;
		Vector equipiers[] = getEquipiers();
		
		for ( int i = 0 ; i < equipiers.length ; i++) {
			distanceCourante = this.terrain.distance(point, equipiers[i]);
			if (distancePlusProche == -1 || distanceCourante < distancePlusProche) {
				distancePlusProche = distanceCourante ;
			}
		}
		return distancePlusProche;
	}
	
	/**
	 * Renvoie l'attaquant de l'equipe	
	 */
	public Vector getAttaquant() {
		double distancePlusProche = -1 ; 
		int indicePlusProche = -1;
		double distanceCourante;
		Vector equipiers[] = getEquipiers();
		
		// Deactivated teammates are skipped, as plusProche gives them no role.
		for (int i = 0 ; i < equipiers.length ; i++) {
			distanceCourante = this.terrain.distance(equipiers[i], getBalle());
			if (!equipiersDesactive[i] && (distanceCourante < distancePlusProche || indicePlusProche == -1)) {
				distancePlusProche = distanceCourante;
				indicePlusProche = i;
			}
		}
		
		return equipiers[indicePlusProche];
	}
	
	/**
	 * Renvoie le tableau indiquant quels equipiers sont desactives
	 */
	public boolean[] getEquipiersDesactive() {
		return equipiersDesactive;
	}
	
}
