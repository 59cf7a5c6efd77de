/*
 * Steers a guard toward the ball and a team-indexed ball puck, whose positions are stored in a
 * frame tied to node 1. Each look() cycle refreshes the frame and stores absolute coordinates of
 * whatever is seen. It then maps them back relative to the current frame and steers toward a point
 * 14 units from that puck toward the ball. Until both positions are known, the unit spins in
 * place.
 */
package pelrivo.team.DuckTales_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;

/** Autonomous Defensive Movement
*/
class Track extends Unit {
	Puck ball = null, goal = null;
	/**
	 * ballCoords and goalCoords keep their last value while out of sight, so steering continues
	 * from remembered positions.
	 */
	Matrix pov = null, ballCoords = null, goalCoords = null, dest = null;
	
	public Track(final int color) {
		super("Duck Tales","Track",color);
	}
	
	@Override
	public void loop() {
		final Sphere sphere = new Sphere(option("world.radius"));
		final double Qmax = option("unit.charge.max");
		final double Fmax = option("unit.engine.max");

		
		while (super.look()){
			
			pov = getPOV();
			ball = puck(BALL,0,1); 
			goal = puck(BALL,3-self.t,1);
			// pov must be set first, since the conversion uses it.
			getHiddenCoords();
			if (ballCoords != null && goalCoords != null){
				Complex b = sphere.warp(getRelativeCoords(ballCoords).c);
				Complex g = sphere.warp(getRelativeCoords(goalCoords).c);
				double d = 14;
				// c is the point 14 units from the goal toward the ball, where the unit guards that
				// goal: it is the other team's, and the ball scores for them when it touches it.
				Complex c = Complex.mul(Complex.sub(b, g), d/(Complex.sub(b, g)).abs()).add(g);
				Complex f = Complex.sub(c, Complex.mul(c,d/c.abs()));
				Complex h = Complex.mul(Complex.sub(f,g),4.4/Complex.sub(f,g).abs());
				// c==h later marks this case by reference, so the reversing and slowdown below are
				// skipped.
				if (Complex.sub(f,g).abs() < 3.2){
					c = h = Complex.add(f,h);
				}
				Complex i = Complex.mul(Complex.sub(b, g), g.abs()/Complex.sub(b, g).abs()).add(g);
				double e = 1.0;
				// Then the unit chases the ball itself, with gain 22/|b|; a ball 11 away gives
				// e=2.
				if (i.abs() < 3 && Complex.add(g, b).abs() != g.abs()+b.abs()){
					c = b;
					e = 22*(1/b.abs());
				}
				double speed, front = 1.0;
				// Reversing at 100 times power only happens when the guard point is 2 to 4.8 away.
				if (c.abs() < 4.8 && c.abs()>2 && c!=h && c!= b){
					speed = -100;
				}
				else{speed = 1;}
				if(c.abs()<3 && c!=h && c!= b){
					front = (c.abs())/(10);}
				double damp;
				
				if (b.abs()<6){
					damp=1;
				}
				else{
					damp=0;
				}
				debug(new Line(self.X.c,sphere.warp(c)),-1);
				// For example, arg 0.05 gives a forward term of 0.5 and engines of 0.45 and 0.55,
				// scaled by Fmax and the factors.
				action(Qmax*damp, (-c.arg()+Math.max(0.2, 1-10*Math.abs(c.arg())))*Fmax*speed*front*e,(c.arg()+Math.max(0.2, 1-10*Math.abs(c.arg())))*Fmax*speed*front*e);
			}
			else{
				action(0,-Fmax,Fmax);
			}
			// A NullPointerException while drawing is ignored, so drawing never ends the loop.
			try{
				debug(new Text( pov.c ,"POV", 2.0),-1);
				debug(new Text( getRelativeCoords(goalCoords).c ,"GOAL", 2.0),-1);
				debug(new Line( getRelativeCoords(ballCoords).c ,getRelativeCoords(goalCoords).c),-1);
			}
			catch(NullPointerException e){} 
		}
	}
		
	private void getHiddenCoords(){
		if (ball != null){ballCoords = getAbsoluteCoords(ball.X);}
		if (goal != null){goalCoords = getAbsoluteCoords(goal.X);}
	}	
	
	private Matrix getRelativeCoords(Matrix x){
		return new Matrix(pov).mulL(x);
	}
	
	private Matrix getAbsoluteCoords(Matrix x){
		Matrix y = Matrix.inv(pov).mulL(x);
		return y;
		
	}
	
	// reference frame from node 1, or mirrored from node 6 if node 1 is not seen
	private Matrix getPOV(){	
		Matrix res;
		Puck node = puck(NODE,0,1);
		if(node != null){ 
			res = node.X;
		}
		else{
			Matrix y = Matrix.neg(puck(NODE,0,6).X); 
			res =  new Matrix(y.a, y.b.neg(), y.c);
		}
		return res;
	}
	

}
