package pelrivo.team.DuckTales_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Circle;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

class Tick extends Unit {
	
	final int THINK = 1;
	final int AIM = 2;
	final int GET_BALL = 3;
	final int RECOVER = 4;
	
	private int state;
	{
		state = THINK;
	}
	
	private double Qmax;
	private double Fmax;
	private Sphere sphere;
	
	private Vector target;
	private double targetDist;
	private String status;
	
	private double touchingDist; // min dist where the Tick can touch the ball
	private double controlDist; // max dist to work safely on the ball
	private double controlShootDist; // max dist to directly aim at the goal
	private double controlAngle; // max angle to walk safely on the ball
	private double maxShotDist; // max dist to goal to try to shoot
	private double minShotDist; // min dist to goal without ref running against us
	
	public Tick(final String name, final int color) {
		super("Duck Tales",name,color);
	}
	
	@Override
	public void loop() {
		final double bRad = option("ball.radius");
		this.sphere = new Sphere(option("world.radius"));
		this.Qmax = option("unit.charge.max");
		this.Fmax = option("unit.engine.max");
		this.touchingDist = option("unit.radius") + 2*bRad;
		this.controlDist = touchingDist + 4.0;
		this.controlShootDist = touchingDist + 1.0;
		this.controlAngle = Math.PI/6.0;
		this.maxShotDist = 45.0;
		this.minShotDist = 20.0;
		
		while(super.look()) {
			switch(this.state) {
				default:
				case THINK:		this.think(); break;
				case AIM:		this.precise_kick(); break;
				case GET_BALL:	this.get_ball(); break;
				case RECOVER:	this.recover(); break;
			}
			
			// VISUALIZE STATUS //
			
			this.targetDist = Math.floor(this.targetDist*100.0)/100.0;
			String QDebug = Double.toString(Math.floor(this.energy*this.Qmax*100.0)/100.0);
			super.debug(new Text(	this.self.X.c,	"Aragorn \n E="+
										QDebug+"\n status: "+
										this.status+"\n d="+
										this.targetDist,1.0),-1);
			if(this.target != null) {
				super.debug(new Line( this.self.X.c, this.target));
			}
		}
	}
	
	private void think() {
		// RETRIEVE GLOBAL INFORMATION //
		
		final Puck ball = this.puck(BALL,0/*MAIN TEAM*/,1);
		final Puck goal = this.puck(BALL,this.self.t,1);

		this.target = null;
		this.targetDist = 0.0;
		this.status = "";
		
		// WAIT FOR ENERGY //
		
		if(this.energy <= this.Qmax*0.1) {
			this.status = "Recovering energy";
			this.state = RECOVER; // just wait for energy reload
			
			return;
		}
		
		// PERFORM LOCAL ACTION FOR SAFETY //
		
		if(ball == null) {
			this.status = "Looking for ball";
			this.turn(false);
			
			return;
		}
		
		final double ballDist = this.sphere.diff(this.self.X.c, ball.X.c);
		final double ballArg = this.sphere.warp(ball.X.c).arg();
		
		// The ball must be both near enough and within 30 degrees ahead before anything else is
		// tried; otherwise we only approach it.
		if(ballDist > this.controlDist || Math.abs(ballArg) > this.controlAngle) {
			this.status = "Going / turning to ball";
			this.goto_ball();
			
			return;
		}
		
		if(goal == null) {
			this.status = "Looking for goal";
			this.turn(true);
			
			return;
		}
		
		// Demands the goal within 0.1 rad of straight ahead before the distance checks below.
		if(Math.abs(this.sphere.warp(goal.X.c).arg()) > 0.1) {
			this.status = "Turning to goal";
			this.search_goal();
			
			return;
		}
		
		// FROM HERE THINGS SHOULD GET SERIOUS //
		
		final double goalDist = this.sphere.diff(this.self.X.c, goal.X.c);
		
		if(goalDist > this.maxShotDist) {
			this.status = "Passing ball closer to goal";
			this.action(0.1, 0.0, 0.0);
		
			return;
		}
		
		// This nudge does not return, so the goal-distance checks still run in the same tick and
		// may override the action.
		if(ballDist > this.controlShootDist) { // fine adjusment of position
			this.action(-0.01, 0.0, 0.0);
			
			this.target = ball.X.c;
			this.targetDist = this.sphere.diff(this.self.X.c, this.target);
		}
		
		if(goalDist < this.minShotDist) {
			this.status = "Getting out of violation range";
			this.retreat();
			
			return;
		}
		
		// SEEMS LIKE WE FINALLY MADE IT
		// TRY TO SHOOT NOW
		
		this.status = "Aiming at goal";
		this.precise_kick();
	}

	private void turn(final boolean left) {
		this.action(left?-0.01:0.0, -this.Fmax, this.Fmax);
	}
	
	private void recover() {
		this.action(0.0, 0.0, 0.0);
		// The 60% threshold is above the 10% entry threshold in think, giving hysteresis.
		if(this.energy >= 0.6*this.Qmax)
			this.state = THINK;
	}
	
	private void retreat() {
		final Puck goal = this.puck(BALL,this.self.t,1);
		
		// PERFORM SAFE RETREAT //
		
		if(goal == null)
			return;
		
		this.target = goal.X.c;
		this.targetDist = this.sphere.diff(this.self.X.c, goal.X.c);
		this.action(-0.01,-this.Fmax,-this.Fmax);
		
		super.debug(new Circle(goal.X.c,this.minShotDist/option("world.radius")), -1);
	}
	
	private void precise_kick() {
		this.target = null;
		// GET OBJECTS //
		
		final Puck ball = this.puck(BALL,0/*MAIN TEAM*/,1);
		final Puck goal = this.puck(BALL,this.self.t,1);
		
		if(ball == null || goal == null) {
			this.state = THINK;
			
			return;
		}
		
		final double goalDist = this.sphere.diff(this.self.X.c, goal.X.c);
		final double ballDist = this.sphere.diff(this.self.X.c, ball.X.c);
		final double ballArg = this.sphere.warp(ball.X.c).arg();
		
		if(ballDist > this.controlDist) {
			this.state = THINK;
			
			return;
		}
		
		// STEER AT BALL //
		
		final Complex b = this.sphere.warp(ball.X.c);
		final Complex d = new Complex(0.5*option("unit.radius"),0.0);
		final Complex b_ = Complex.sub(b,d);
		final Complex g_ = Complex.sub(this.sphere.warp(goal.X.c),b);
		// Line length is the ball-to-goal span plus our distance to the ball, minus the ball
		// radius, so W lands near the goal when the aim is right.
		final double t = g_.abs() + ballDist - option("ball.radius");
		final Complex bb_ = b_.norm();
		final Complex gg_ = g_.norm();
		final Vector W = this.sphere.warp(Complex.add(d,(Complex.mul(bb_,t))));
		
		// If the projected line from the offset point through the ball ends within one ball
		// diameter of the goal, the shot is lined up: kick with power scaled by goal distance
		// (0.0075 per unit, so 40 gives 0.3) and hand control back to think.
		if(this.sphere.diff(goal.X.c,W) < 2.0*option("ball.radius")) {
			this.action(0.0075*goalDist,this.Fmax,this.Fmax);
			this.state = THINK; // DONE
		} else { // ignore goal for now
			// The cross product of the two unit directions is the signed sine of the aim error;
			// opposite engine signs turn toward closing it.
			final double a = Complex.vec(bb_,gg_);
			
			this.action(0.0, a*this.Fmax, -a*this.Fmax);
			this.state = AIM;
		}
		
		super.debug(new Line(this.sphere.warp(d),W));
		super.debug(new Line(ball.X.c,goal.X.c), -1);
	}
	
	private void get_ball() {
		// FINE CONTROL TO KEEP BALL //
		
		this.status = "Securing ball";
		
		final Puck ball = this.puck(BALL,0/*MAIN TEAM*/,1);
		
		// JUST RETURN IF BALL NOT IN SIGHT; THIS SHOULD NOT HAPPEN
			
		if(ball == null)
			return;
		
		final double ballDist = this.sphere.diff(ball.X.c, this.self.X.c);
		
		// Stops when the ball leaves control range or the distance stopped changing by more than
		// 0.01 since last tick.
		if(ballDist > this.controlDist || Math.abs(ballDist - this.targetDist) < 0.01) {
			this.state = THINK; // DONE
		} else { // try to come even closer
			this.action(-0.01, 0.0, 0.0);
			
			this.target = ball.X.c;
			this.targetDist = ballDist;
		}
	}
	
	private void search_goal() {
		// FIND ACCESSIBLE KICK TO OPEN GOAL //
		
		// GET OBJECTS //
		
		final Puck goal = this.puck(BALL,this.self.t,1);
		
		// JUST RETURN IF GOAL NOT IN SIGHT; THIS SHOULD NOT HAPPEN
		
		if(goal == null)
			return;
		
		// ROTATE AT BALL //
			
		final Complex g = this.sphere.warp(goal.X.c);
		
		this.target = goal.X.c;
		this.targetDist = this.sphere.diff(this.self.X.c, goal.X.c);
		
		// turn to back to goal
				
		final double l = -g.arg();
		final double r = g.arg();
				
		this.action(-0.01, l*this.Fmax, r*this.Fmax); // just turn
	}
	
	private void goto_ball() {
		// GET OBJECTS //
		
		final Puck ball = this.puck(BALL,0/*MAIN TEAM*/,1);
		
		if(ball == null) // should never happen basically
			return;
		
		final Complex b = this.sphere.warp(ball.X.c);
		
		// FIND SPOT WITHIN CONTROL RANGE TO KICKOFF //
		
		Complex b_ = Complex.sub(b, Complex.norm(b).mul(this.touchingDist)); // baseline position
		
		// MAYBE USE CONTROL INFORMATION TO FIND BETTER POSITION
		
		final Puck goal = this.puck(BALL,this.self.t,1);
		
		if(goal != null) { // we see the goal too and want to find smarter spot
			
			final Complex g = this.sphere.warp(goal.X.c);
			final Complex g_ = Complex.sub(g,b);				
			
			final boolean nearBall = (
					this.sphere.diff(this.self.X.c, goal.X.c) >= this.sphere.diff(this.self.X.c, ball.X.c)
					);
			
			if(nearBall) {
				b_ = Complex.sub(b,g_.norm().mul(this.touchingDist));
			} else { // reposition slightly so we are positioned nicely
				
				final Complex perp = Complex.mul(b,Complex.dot(g,b)/b.abs2());		
				final double l = this.touchingDist + 3.0;						
				
				// Only when the ball-to-goal line passes within l of our position is the spot
				// moved to l away from the goal on the perpendicular foot, keeping clear of the
				// goal.
				if(Math.abs(Complex.vec(g, b)/b.abs()) <= l) {
					b_ = Complex.add(g, Complex.sub(perp,g).norm().mul(l));
				}
				
				super.debug(new Circle(goal.X.c,l/option("world.radius")), -1);
			}						
		}
		
		// FORCE ROTATION FOR BETTER TARGETING //
		
		final double x_ = Math.max(0.2, 1.0 -  10.0*Math.abs(b_.arg()));
		final double l = -b_.arg() + x_;
		final double r = b_.arg() + x_;
		
		this.target = this.sphere.warp(b_);
		this.targetDist = this.sphere.diff(this.target, this.self.X.c);
		
		// Once the spot is within control range, switch to GET_BALL and stop driving so we do not
		// overrun the ball.
		if(this.targetDist <= this.controlDist) { // ready for tackling
			this.state = GET_BALL;
			this.action(-0.01, 0.0, 0.0); // dont drive future on if already there
			
			this.target = ball.X.c;
			this.targetDist = this.sphere.diff(this.self.X.c, this.target);
		} else // just goto_ball
			this.action(0.0, l*this.Fmax, r*this.Fmax);
	}
}
