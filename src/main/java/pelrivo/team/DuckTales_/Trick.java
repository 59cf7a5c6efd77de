package pelrivo.team.DuckTales_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Circle;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

import java.awt.Color;

/**
 * Unit that clears, shoots or lurks depending on its identity.
 * Pucks once seen are remembered and moved along with a reference node.
 */
class Trick extends Unit {
	
	private final String name;
	private final int identity;
 
	// ENVIRONMENTAL VARIABLES//
	private int nbOpponents; // nb of opponents seen
	private boolean pucksLocated; // have puck positions been stored
	private Puck ball, goal, flop;
	private Puck[] friend, opponent;
	private Puck[] node, node_;
	// ENGINES //
	private double P, L, R; // power, left and right engine
	// PARAMETERS //
	private final double DANGERRADIUS = 20;
	private final double AVOIDRADIUS = 15; // radius for avoidance if unit in danger
	
	// idents of units //

	static final int MOONDANCER = 0;
	static final int MADDRAGON = 1; 
	static final int ANGELFIRE = 2;
	String reference = "";
	
	// SPHERE VARIABLES //
	private Sphere sphere;
	private double sphere_rad, charge_max, charge_min, engine_min, engine_max, distanceBallUnit, radius;
	
	/** creates a new Unit
	 * @param teamName name of the team
	 * @param name name of Unit
	 * @param color color of Unit
	 * @param identity for computation of individual behavior 0=midfield, 1=defense, 2=sharpSupport
	 */
	public Trick(final String teamName,final String name,final int color, final int identity)
	{
		super(teamName, name, color);
		
		//Variablen//
		nbOpponents=0;
		pucksLocated=false; 
		ball=null; goal=null; flop=null;
		friend=new Puck[3]; 
		opponent=new Puck[3];
		node=new Puck[6];
		node_=new Puck[6];
		P=0.0; L=0.0; R=0.0;
		
		this.name = name;
		this.identity = identity;
		main.setBackground(new Color(0xFFBB33));
		
	}
	
	/**
	 * contains the main loop of unit
	 * 
	 * @see pelrivo.Unit#loop()
	 */
	public void loop()
	{
		// SETUP SPHERE ENVIRONMENT //
		sphere_rad = option("world.radius");
		sphere = new Sphere(sphere_rad);
		charge_min = option("unit.charge.min");
		charge_max = option("unit.charge.max");
		engine_min = option("unit.engine.min");
		engine_max = option("unit.engine.max");
		radius = option("unit.radius");
		distanceBallUnit = radius + option("ball.radius");

		// MAIN LOOP //
		while(look())
		{
			
			// INITIALIZATION OF COMMANDS //
			
			P=0.0; L=0.0; R=0.0; // no command on engines
			Vector M=null; // no move command
			String state = ""; // state
			// SEE LOCATIONS OF PUCKS //
			detect(pucks);
			

			// SWITCH BEHAVIOUR //
			if(!pucksLocated) // searching field
			{
				rotate();
				state= "detect";	
			}
			else{
				switch(identity){
				
				// CENTER // strategic behavior
				case MOONDANCER:
					
				if (see(flop)){	
					
					Complex g = warp(flop.X);
					// Ball direction from flop is turned by pi/32, and the spot is 20 away from
					// flop on it.
					Complex b = Complex.sub(warp(ball.X), g).mul(Complex.expi(Math.PI/32));
					Complex c = Complex.add(g,Complex.mul(b,20/b.abs()));
					M = sphere.warp(c);
					// Clears when the ball is close to us or within 20 of flop.
					if(distanceTo(ball) < 3*distanceBallUnit || distance(ball, flop) < 20){
						clear(ball.X.c);
						state="clear";
					}
					else
					{
						if(sphere.diff(M,self.X.c) > 0.2*radius)
						{
							goTo(M,50);
							state = "position";
						} 
						else
						{
							rotate();
							state="rotate";
						}
					}	
					
					debug(new Circle(flop.X.c,20/sphere_rad)); // visualization
					debug(new Line(new Vector(0,0,0),M));
				} else {
					rotate();
					state = "search";
				}
				break;
					

				// DEFENCE //
				case MADDRAGON:
				
					M = null;
					Puck midfield = null;
					// The identity check always holds in this case, so midfield is friend[2].
					if (identity==MADDRAGON) midfield = friend[2];
					else midfield = friend[1];
				
					if (midfield==null) break;
			
					if(distanceTo(ball)<distance(midfield, ball)){ 
						shoot(ball.X.c,goal.X.c,0.01);
						state = "shoot";
					} else {
						Complex g = warp(goal.X);
						Complex b = Complex.sub(g, warp(ball.X));
						Complex o = Complex.add(g, Complex.mul(b,20/b.abs()));
						M = sphere.warp(o);
							if(sphere.diff(M,self.X.c) > 4*radius){
								goTo(M,50);
								state = "lurk";
							}
							else {
								rotate();
								state = "rotate";
							}
						debug(new Line(new Vector(0,0,0),M));
					}
				break;
			

				// SHARPSUPPORT //
				case ANGELFIRE:
			
					M = null;
					Puck fw = friend[1]; 
				
					if (fw==null) break;
			
					if(distanceTo(ball)<distance(fw, ball)){ 
						shoot(ball.X.c,goal.X.c,0.01);
						state = "shoot";
					} else {
						Complex g = warp(goal.X);
						Complex b = Complex.sub(g, warp(ball.X));
						Complex o = Complex.add(g, Complex.mul(b,20/b.abs()));
						M = sphere.warp(o);
							if(sphere.diff(M,self.X.c) > 4*radius){
								goTo(M,50);
								state = "lurk";
							}
							else {
								rotate();
								state = "rotate";
							}
						debug(new Line(new Vector(0,0,0),M));
					}
				break;
				}
				}
			
			
			// EXECUTE COMMANDS //
			
			action(P, L, R, identity+"");
			
			debug(new Text(null, name, 1.0, 0));
			debug(new Text(null, state, 2.0, 0));
			debug(new Text(null, "reference: "+reference, 3.0, 0));
			

		}

	}

	// *** MOVEMENT FUNCTIONS ***

	// clear ball by strong kick	
	private void clear(Vector ball)
	{	
		if (distanceTo(ball) < 1.5*distanceBallUnit){
			P = charge_max;
	
		}
		else{
			P = 0;
			goTo(ball, 1);
		}
	}
	
	// shoot in a given direction
	private void shoot(Vector b, Vector g,double tol)
	{
		Complex b_= sphere.warp(b);
		Complex g_= sphere.warp(g);
		if(distanceTo(b) > 2*distanceBallUnit){
			P=0;
			goTo(b,1);
		} else {
			// Aligned within tol kicks at full charge; otherwise turn, using full charge only if
			// an opponent is near the ball.
			if (Math.abs(b_.arg()-g_.arg()) > tol){
				boolean opp = false;
				for (int k=0; k<nbOpponents; ++k){
					if (distance(b,opponent[k].X.c) < 1.5*distanceBallUnit) opp=true;
				}
				if(opp)
					P=charge_max;
				else
					P=charge_min/100;
				turnTo(goal.X.c);
			} 
		 	else P=charge_max;
		}
	}
	
	
	private Vector avoid(Vector target)
	{
		Vector res = avoid(target,goal);
		if(see(flop))
			res = avoid(res,flop);
		return res;
	}
			
	private Vector avoid(Vector target, Puck obs){
		
		if(obs!=null){
			if(distanceTo(obs) < AVOIDRADIUS)
			{
		
				Complex o = warp(obs.X);
				Complex mv = sphere.warp(target);
				
				double delta_angle = triangle(new Complex(),o, mv);
				// Bends the path by half the angle only when the obstacle lies more than 90
				// degrees from target as seen from it.
				if(Math.abs(delta_angle)>0.5*Math.PI){
					Complex bend = Complex.sub(mv, o).mul(Complex.expi(-delta_angle*0.5));
					return sphere.warp(Complex.add(bend,o));
				}
			}
		}
		return target;
	} 


	// go to a given position
	private void goTo(Vector target, double factor)
	{
	
		target = avoid(target);
		
		// CHECK TARGET //
		double delta_angle = angle(target)/Math.PI;
		
		if(Math.abs(delta_angle) > 0.05)
			turnTo(target);
		else {
			// CALCULATE ENGINES //
			double dist = distanceTo(target);
			// Engine power grows with the square of distance and shrinks with factor.
			L = engine_max*(dist*dist)/factor;
			R = engine_max*(dist*dist)/factor;
		}
	}
	

	// turn towards target
	private void turnTo(Vector target){

		double delta_angle = angle(target)/Math.PI; // angle to target

		// The 100 gain saturates turning for all but very small angles.
		L =  -100*engine_max * delta_angle;
		R = -L;
	}

	// rotate
	private void rotate()
	{
		L = engine_max;
		R = engine_min;
	}
	
	// calculates a complex number (2D) out of a matrix to do mathematical
	// calculations, which are not possible on vectors
	private Complex warp(Matrix M){
		Vector V = sphere.warp(M);
		return new Complex(V.x,V.y);
	}

	// calculate the angle of this unit to the Vector given as argument
	private double angle(Vector target){
		if(target!=null)
			return (new Complex(target)).arg();
		return 0;
	}
	
// *** COMPUTING FUNCTIONS ***

	// calculates the angle in a triangle of points a,b,c
		// if one of the points is null, the function returns 2PI
		private double triangle(Complex a, Complex b, Complex c){
			if(b==null || a==null || c==null)
				return 2*Math.PI;
			Complex v1 = Complex.sub(a,b);
			Complex v2 = Complex.sub(c,b);
			double delta_angle;

			delta_angle = v2.arg()-v1.arg(); 				

			if (delta_angle>Math.PI) delta_angle-=2*Math.PI;
			else if (delta_angle<-Math.PI) delta_angle += 2*Math.PI;
	
			return delta_angle;
		}
	
	// distance on global sphere between 2 vectors
	private double distance (Vector a, Vector b){
		if(a==null || b==null)
			return 7*sphere.rad; 
		else return sphere.diff(a,b);
	}
	
	// distance on global sphere between 2 pucks	
	private double distance (Puck a, Puck b){
		
		if(a==null || b==null)
			return 7*sphere.rad;
		else return distance(a.X.c,b.X.c);
	}
	
	// distance on global sphere between me and a puck
	private double distanceTo(Puck a){
		if(a==null) return 7*sphere.rad;
		else return distance(self.X.c, a.X.c);
	}

	// distance on global sphere between me and a vector
	private double distanceTo(Vector target){
		return distance(self.X.c, target);
	}
	
   	// check, if puck is seen
	private boolean see(Puck p){
		if (p==null) return false;
		if (p.X==null) return false;
		return true;
	}
	
	// DETECT //
	
	// detects pucks, for thinking and off-the-ball-tactics
	// nodes are set as reference to decompose local coordinates to global coordinates	
	// if a new puck is detected, its position is stored
	
	private void detect(final Puck[] detection)
	{		
		Matrix node_trans=null; // transformation matrix from local to global coordinate system
		// get reference node //
		for(int i = 0; i < 6; ++i)
		{
			if(node_trans == null && node_[i] != null && see(puck(NODE, 0, i+1)))
			{
				reference = "node"+(i+1);
				// Maps stored positions from last loop's frame into this one using a node seen in
				// both; only the first such node is used.
				node_trans = Matrix.inv(node_[i].X).mul(puck(NODE, 0, i+1).X);
				break;
			}
		}
		
		if(node_trans != null) // transform known pucks
		{
			if(see(ball)) ball.X = ball.X.mul(node_trans);
			if(see(goal)) goal.X = goal.X.mul(node_trans);
			if(see(flop)) flop.X = flop.X.mul(node_trans);
			
			for(int i = 0; i < 3; ++i)
				if(see(friend[i])) friend[i].X = friend[i].X.mul(node_trans);
			for(int i = 0; i < nbOpponents; ++i){
				if(see(opponent[i])){
					opponent[i].X = opponent[i].X.mul(node_trans);
				}
			
			}
			
			for(int i = 0; i < 6; ++i)
				if(see(node[i])) node[i].X = node[i].X.mul(node_trans);
		}
		
		// forget the nodes of the last loop
		for(int i = 0; i < 6; ++i) node_[i] = null;
			
		// store puck information //
		for(int i = 0; i < detection.length; ++i)
			if(detection[i].X != null) // new puck found
			{
				// Kind 2 is ball or goal: team 0 is the ball, our team is our goal, the rest is
				// the other goal.
				if(detection[i].equals(BALL)) // ball or goal
				{
					if(detection[i].t == 0) ball = new Puck(detection[i]);
					else if(detection[i].t == self.t) goal = new Puck(detection[i]);
					else flop = new Puck(detection[i]);
				}
				else if(detection[i].equals(UNIT)) // unit
				{
					if(detection[i].t == self.t)
					{
							if(detection[i].message.length() > 0) // update teammates info
								friend[Integer.parseInt(detection[i].message)] = new Puck(detection[i]);
					}
					else // update opponent info
					{
						boolean found = false;
						for(int j = 0; j < nbOpponents; ++j) {
							if(opponent[j].id.equals(detection[i].id))
							{
								opponent[j] = new Puck(detection[i]); // update info
								found = true;
							}
						}
						// At most three opponents are kept; further new ones are ignored.
						if(!found && nbOpponents < 3) // new opponent detected
							opponent[nbOpponents++] = new Puck(detection[i]); // new opponent detected
						
					}
				}
		// store seen nodes, also as reference for the next loop
				else if(detection[i].equals(NODE))
				{
					// Node numbers run 1 to 6 and are stored at n-1.
					node[detection[i].n-1] = new Puck(detection[i]);
					node_[detection[i].n-1] = new Puck(detection[i]);
				}
			}
		
		// check if all pucks have been seen
		if(!pucksLocated) pucksLocated = locate();
		
	}
	
	// checks, if all pucks are located
	boolean locate()
	{
		if(ball == null) return false;
		if(goal == null) return false;
		for(int i = 0; i < 3; ++i)
			if(friend[i] == null) return false;
		for(int i = 0; i < 6; ++i)
			if(node[i] == null) return false;

		return true;
	}


	}
