package pelrivo.team.TribalQueens_;

import pelrivo.math.Complex;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

/**
 * representation geometrique du terrain (sphere)
 */
public class Environnement {

	private Sphere sphere ;
	private double rayonBalle ;

	/**
	 * @param rayon rayon du terrain
	 * @param rayonBalle rayon de la balle
	 */
	public Environnement(double rayon, double rayonBalle) {

		this.sphere = new Sphere(rayon);
		this.rayonBalle = rayonBalle ;
		
	}
	
	/**
	 * @param a vecteur de position du premier point
	 * @param b vecteur de position du deuxieme point
	 * @return la distance entre les deux points sur la sphere
	 */
	public double distance(Vector a, Vector b) {

		// This is the distance along the sphere as computed by Sphere.diff, not the straight
		// chord.
		return sphere.diff(a, b);
	}
	
	/**
	 * @param a vecteur de position du point a calculer
	 * @return l'angle du point (entre -pi et pi) sur le plan tangent
	 */
	public double angle(final Vector a){

		final Complex w = sphere.warp(a) ;
		
		double res = w.arg();
		// Folds the argument into the range from -pi to pi so callers can compare it against
		// symmetric thresholds.
		if(res > Math.PI) 
			res -= 2 * Math.PI ;
		else if (res < -Math.PI)
			res += 2 * Math.PI ;
		
		return res;
	}
	
	/**
	 * @param a premier vecteur
	 * @param b deuxieme vecteur
	 * @return point situe au milieu
	 */
	public Vector milieu(Vector a, Vector b) {
		
		// The plain average of the two vectors, which lies inside the sphere rather than on its
		// surface.
		return Vector.add(a, b).mul(0.5) ;
		
	}
	
	
	
	public double getRayon() {
		
		return sphere.rad;
	}
	
	public double getRayonBalle() {
		
		return rayonBalle ;
	}
	
	/**
	 * correspond a la methode warp de la classe Sphere
	 * @param a vecteur a convertir
	 * @return affixe complexe du vecteur sur le plan tangent
	 */
	public Complex warp (Vector a) {
		
		return sphere.warp(a);
	}
	
	/**
	 * correspond a la methode warp de la classe Sphere
	 * @param z affixe complexe du point au plan tangent
	 * @return vecteur position sur la sphere
	 */
	public Vector warp(Complex z) {
		
		return sphere.warp(z);
	}
	
	
}
