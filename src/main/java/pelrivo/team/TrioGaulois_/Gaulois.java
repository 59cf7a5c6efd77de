/*
 * Drives one of three teammates on a spherical pitch. Each frame loop() reads the visible pucks
 * through detect(), which keeps the last known positions lined up using a saved node, and then
 * picks a behaviour from identity. Marc and Cedric chase the ball toward the puck stored in goal,
 * shoot when near, or go after an opponent when a teammate is close to the ball. Breton holds a
 * point off flop, passes to friend[0] or charges. The helpers only write the shared P, L and R
 * fields, which loop() clears each frame and sends once through action().
 */
package pelrivo.team.TrioGaulois_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Circle;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

class Gaulois extends Unit
{
    /* donnees de cette unite */
    private final String name;
    /**
     * Chooses the branch in loop() and is also passed as text to action(); detect() reads a
     * teammate's message as an index into friend, so values 0 to 2 are the ones that fit.
     */
    private final int identity;

    /* unites detectees */
    private int nbOpponents = 0;
    /**
     * Becomes true once locate() succeeds and stays true; until then every frame only rotates.
     */
    private boolean pucksLocated = false;

    /**
     * ball, goal and flop are copies of the ball-type pucks sorted by team t in detect(); a copy
     * keeps its last value while unseen and is only remapped.
     */
    private Puck ball = null;
    private Puck goal = null;
    private Puck flop = null;
    /**
     * Indexed by the teammate's parsed message, not by arrival order.
     */
    private Puck[] friend = new Puck[3];
    /**
     * Filled in order of first sighting up to three, with nbOpponents counting the used slots;
     * later unknown units are dropped.
     */
    private Puck[] opponent = new Puck[3];
    /**
     * Indexed by node number minus one; entries are never cleared, so unseen nodes keep their last
     * remapped copy.
     */
    private Puck[] node = new Puck[6];

    /* adversaires */
    private Puck defenseur = null;
    /**
     * Set in loop() by a strict minimum of distances; on a tie the previous choice is kept.
     */
    private Puck attaquant = null;

    /* control */
    private Puck porteur = null;
    private Puck visavis1 = null;
    private Puck visavis2 = null;
    private Puck visavis3 = null;


    /* sauvegarde de la position des nodes */
    private Puck[] node_ = new Puck[6];

    /* commands produites */
    private double P = 0;
    /**
     * Charge and wheel commands; every helper overwrites them and the last write in a frame wins.
     */
    private double L = 0;
    private double R = 0;

    /* constantes */
    private final double DANGERRADIUS = 20.0;

    private final double AVOIDRADIUS_GOAL = 15.0;
    private final double AVOIDRADIUS_GEGNER = 20.0;
	private final double DISTANCE_POSSESSION = 4.0;

    /* definition des identites */
    static final int MARC = 0;
    static final int CEDRIC = 1;
    static final int BRETON = 2;

    /**
     * Name of the node used as the base in the last detect() that found one.
     */
    String reference = "";

    /* utilitaires */
    private Sphere sphere = null;

    /**
     * These limits are read once at the start of loop() and stay fixed for the rest of the game.
     */
    private double sphere_rad = 0; // world.radius
    private double charge_max = 0;
    private double charge_min = 0;

    private double engine_min = 0;
    private double engine_max = 0;

    private double distanceBallUnit = 0;
    private double radius = 0;

    /* constructor */
    Gaulois( String name, String username, int color, int identity )
    {
        super( name, username, color );

        /* toujours sauver ton nom et ta vocation */
        this.name = username;
        // The label shown on screen is username; the name argument goes only to Unit.
        this.identity = identity;
    }

    /* loop */
    public void loop()
    {
        // configuration
        this.sphere_rad = this.option( "world.radius" );
        this.sphere = new Sphere( this.sphere_rad );
        this.charge_min = this.option( "unit.charge.min" );
        this.charge_max = this.option( "unit.charge.max" );
        this.engine_min = this.option( "unit.engine.min" );
        this.engine_max = this.option( "unit.engine.max" );
        this.radius = this.option( "unit.radius" );
        // Sum of the two radii, the centre distance at which unit and ball touch; the reach tests
        // are multiples of it.
        this.distanceBallUnit = this.radius + this.option( "ball.radius" );

        // One iteration per frame; the loop ends when look() returns false.
        while( this.look() )
        {
            // remettre toutes les commands a zero
            P = 0;
            L = 0;
            R = 0;

            String status = "";

            Puck truc1 = null;
            Puck truc2 = null;
            Puck truc3 = null;
            Puck jean = null;
            Puck renard = null;
            Puck polo = null;
            Puck rastapopulos = null;
            Puck sandokan = null;

            // detection
            this.detect( this.pucks );

            // on attend qu'il detecte tous les autres
            if( !this.pucksLocated )
            {
                // ball, goal and friends are dereferenced below without checks; waiting for
                // locate() makes them non-null.
                this.rotate();
                status = "detect";
            }


            else
            switch( this.identity )
            {
            case MARC:

                // flop is not required by locate(), so each role checks it before using it.
                if( see( this.flop  ) )
                {
							double jean0=0;
							double polo0=0;
							double renard0=0;
							// Distance from each opponent to goal; an empty slot gets 7 times the
							// sphere radius as a large value so it cannot be the minimum.
							jean0= ( this.opponent[0]==null )? this.sphere.rad*7.0: this.distance( this.opponent[0].X.c, this.goal.X.c);
							polo0= ( this.opponent[1]==null )? this.sphere.rad*7.0: this.distance( this.opponent[1].X.c, this.goal.X.c);
							renard0= ( this.opponent[2]==null )? this.sphere.rad*7.0: this.distance( this.opponent[2].X.c, this.goal.X.c);
							
							if(jean0< polo0 && jean0< renard0){this.defenseur=this.opponent[0];} 
							if(polo0< jean0 && polo0< renard0){this.defenseur=this.opponent[1];}
							if(renard0< jean0 && renard0< polo0){this.defenseur=this.opponent[2];}

					// Point interets
							Complex flop_c = this.warp( this.flop.X );
							// Ball position relative to flop in the plane, turned by pi/32.
							Complex ball_c = Complex.sub( this.warp( this.ball.X ), flop_c ).mul( Complex.expi( Math.PI / 32.0 ) );

			    			// Point 26 units (20 times 1.3) from flop along that turned direction;
			    			// for ball_c = (10,0) the offset is (26,0).
			    			Complex MarcProche = Complex.add( flop_c, Complex.mul( ball_c, (20.0/ball_c.abs())* 1.3 ));
							
							Vector MarcBut_v = this.sphere.warp(MarcProche);

                    // While Cedric (friend[1]) is within 6 of the ball, Marc goes after the
                    // defender instead of the ball.
                    if( ( this.defenseur != null ) && this.distance( this.ball.X.c, this.friend[1].X.c ) <= 6.0 )
  						{ 
							this.goTo( this.defenseur.X.c );
                			this.debug( new Line( new Vector( 0, 0, 0 ), this.defenseur.X.c ) );
							status = "va gener";
						}
  
				else if( this.distance( this.ball.X.c, this.friend[2].X.c ) <= 6.0 )
   						{ 
							turnTo( this.friend[2].X.c);
							status = "reception";	
						}
					
                    else if((	this.distanceTo( this.ball ) < 5 * this.distanceBallUnit    )
							||( this.sphere.diff( MarcBut_v, this.self.X.c ) > 0.2 * this.radius) )
                    {// Mode Attaque par defaut
                      
                        this.goToGoal( this.ball.X.c, this.goal.X.c, 0.01 );
                        status = "goToGoal";
                        this.debug( new Line( new Vector( 0, 0, 0 ), this.goal.X.c ) );
                        this.debug( new Line( new Vector( 0, 0, 0 ), this.ball.X.c ) );
                    }
					else
					{	
                        // Shoots toward goal once within 25 of flop.
                        if( this.distance( this.self.X.c, this.flop.X.c ) <= 25.0 )
		                {
							this.shoot( this.ball.X.c, this.goal.X.c, 0.01 );
							status = "conclusion";
						}
						else if( this.sphere.diff( MarcBut_v, this.self.X.c ) > 0.2 * this.radius)
				        {
							this.goTo(MarcBut_v);
							status = "pressing";
						}
						else
						{
							this.rotate();
							status = "rotate";
						}

					}

                }
                else
                {
                    this.rotate();
                    status = "search";
                }
                break;

            // Same plan as Marc with the teammate checks in the other order: Breton's reception
            // first, then pressing the defender when Marc (friend[0]) is near the ball.
            case CEDRIC:
                if( see( this.flop  ) )
                {
							double jean0=0;
							double polo0=0;
							double renard0=0;
							jean0= ( this.opponent[0]==null )? this.sphere.rad*7.0: this.distance( this.opponent[0].X.c, this.goal.X.c);
							polo0= ( this.opponent[1]==null )? this.sphere.rad*7.0: this.distance( this.opponent[1].X.c, this.goal.X.c);
							renard0= ( this.opponent[2]==null )? this.sphere.rad*7.0: this.distance( this.opponent[2].X.c, this.goal.X.c);
							
							if(jean0< polo0 && jean0< renard0){this.defenseur=this.opponent[0];} 
							if(polo0< jean0 && polo0< renard0){this.defenseur=this.opponent[1];}
							if(renard0< jean0 && renard0< polo0){this.defenseur=this.opponent[2];}

							Complex flop_c = this.warp( this.flop.X );
							Complex ball_c = Complex.sub( this.warp( this.ball.X ), flop_c ).mul( Complex.expi( Math.PI / 32.0 ) );

			    			Complex MarcProche = Complex.add( flop_c, Complex.mul( ball_c, (20.0/ball_c.abs())* 1.3 ));
							
							Vector MarcBut_v = this.sphere.warp(MarcProche);

                    if( this.distance( this.ball.X.c, this.friend[2].X.c ) <= 6.0 )
 						{			 
							turnTo( this.friend[2].X.c);
							status = "reception";	
						}

  					else if( ( this.defenseur != null ) && this.distance( this.ball.X.c, this.friend[0].X.c ) <= 6.0 )
 						{ 
							this.goTo( this.defenseur.X.c );
                			this.debug( new Line( new Vector( 0, 0, 0 ), this.defenseur.X.c ) );
							status = "va gener";
						}
					
                    else if((	this.distanceTo( this.ball ) < 5 * this.distanceBallUnit    )
							||( this.sphere.diff( MarcBut_v, this.self.X.c ) > 0.2 * this.radius) )
					{// Mode Attaque par defaut
                        this.goToGoal( this.ball.X.c, this.goal.X.c, 0.01 );
                        status = "goToGoal";
                        this.debug( new Line( new Vector( 0, 0, 0 ), this.goal.X.c ) );
                        this.debug( new Line( new Vector( 0, 0, 0 ), this.ball.X.c ) );
                    }
					else
					{
                        if( this.distance( this.self.X.c, this.flop.X.c ) <= 25.0 )
		                {
							this.shoot( this.ball.X.c, this.goal.X.c, 0.01 );
							status = "conclusion";
						}
						else if( this.sphere.diff( MarcBut_v, this.self.X.c ) > 0.2 * this.radius)
				        {
							this.goTo(MarcBut_v);
							status = "pressing";
						}
						else
						{
							this.rotate();
							status = "rotate";
						}

					}
                    
                }
                else
                {
                    this.rotate();
                    status = "search";
                }

                break;

            case BRETON:
                if( see( this.flop  ) )
                {
							double jean0=0;
							double polo0=0;
							double renard0=0;
							// Breton measures opponents to flop, not to goal, and keeps the
							// closest one as attaquant.
							jean0= ( this.opponent[0]==null )? this.sphere.rad*7.0: this.distance( this.opponent[0].X.c, this.flop.X.c);
							polo0= ( this.opponent[1]==null )? this.sphere.rad*7.0: this.distance( this.opponent[1].X.c, this.flop.X.c);
							renard0= ( this.opponent[2]==null )? this.sphere.rad*7.0: this.distance( this.opponent[2].X.c, this.flop.X.c);
							
							if(jean0< polo0 && jean0< renard0){this.attaquant=this.opponent[0];} 
							if(polo0< jean0 && polo0< renard0){this.attaquant=this.opponent[1];}
							if(renard0< jean0 && renard0< polo0){this.attaquant=this.opponent[2];}

							// donner la position a ocuper au defenseur

							Complex par_but_Xc = this.warp( this.goal.X);

			    			Complex flop_c = this.warp( this.flop.X );

							Complex ball_c = Complex.sub( this.warp( this.ball.X ), flop_c ).mul( Complex.expi( Math.PI / 32.0 ) );
							
							Complex ball_b = Complex.sub( this.warp( this.ball.X ), par_but_Xc  ).mul( Complex.expi( Math.PI / 32.0 ) );

			    			// Guard point 20 units from flop along the turned flop-to-ball
			    			// direction; only its sphere image BretonRapido_v is used to move.
			    			Complex BretonRapido_o = Complex.add( flop_c, Complex.mul( ball_c, (20.0/ball_c.abs() )* 1.0 ));

			    			Complex BretonRapido_x = Complex.add( flop_c, Complex.mul( ball_b, (20.0/ball_b.abs()) * 1.5 ));

							Vector BretonRapido_v = this.sphere.warp( BretonRapido_o );

							Vector BretonRapido_b = this.sphere.warp( flop_c );

							Vector BretonFixo = this.sphere.warp( BretonRapido_x );

					// Takes the ball and passes to Marc (friend[0]) when it is within 15 of Breton
					// or within 20 of flop, unless Marc or Cedric is already within 4 of it.
					if( (	(this.distanceTo( this.ball ) < 15 ) 
							||( this.distance( this.ball, this.flop ) < AVOIDRADIUS_GEGNER ) )
							&& (this.distance( friend[0].X.c , ball.X.c ) > DISTANCE_POSSESSION)
							&& (this.distance( friend[1].X.c , ball.X.c ) > DISTANCE_POSSESSION)	)
						{	
										this.passe( this.ball.X.c, this.friend[0].X.c, 0.01 );
										status = "passe";
						}
                    else if( ( this.attaquant != null )
                            && ( this.distance( this.attaquant.X.c, this.flop.X.c ) < AVOIDRADIUS_GEGNER ) )
                    {
                        // Opponent close to flop: full charge, with no wheel command this frame.
                        this.P = this.charge_max;
                    }
                    else if( this.sphere.diff( BretonRapido_v, this.self.X.c ) > 0.2 * this.radius )
                    {
                        // Heads for the guard point while more than 0.2 radius away, then rotates
                        // in place.
                        this.goTo_Def( BretonRapido_v );
                        status = "position";
                        this.debug( new Line( new Vector( 0 , 0 , 0 ), BretonRapido_v ));
                    }
					else
					{
						this.rotate();
						status = "rotate";
					}

                        // Radius divided by the world radius to scale it for the debug circle.
                        this.debug( new Circle( this.flop.X.c, AVOIDRADIUS_GEGNER / this.sphere_rad  ) );
                    
                }
                else
                {
                    this.rotate();
                    status = "search";
                }
                break;
            }

            // executer les commandes produites (sans changementes !!!)
            this.action( this.P, this.L, this.R, this.identity + "" );

            this.debug( new Text( null, this.name, 1, 0 ) );
            this.debug( new Text( null, status, 2, 0 ) );

        }
    }


    // methodes, fonctions

    /* methodes abstractaires (1) */
    private void clear( final Vector pos )
    {
        // Within 1.5 contact distances of pos it fires at full charge; otherwise it drops the
        // charge and drives toward pos.
        if( this.distanceTo( pos ) < 1.5 * this.distanceBallUnit )
        {
            this.P = this.charge_max;
        }
        else
        {
            this.P = 0;
            this.goTo( pos );
        }

        // fin pour clear()
    }

    /**
     * Three stages: drive to the ball with no charge until within two contact distances, then
     * steer toward pos with a small charge, then fire at full charge once the planar angles of
     * ball and pos are within delta.
     */
    private void goToGoal( final Vector ball, final Vector pos, final double delta )
    {
        final Complex ball_c = this.sphere.warp( ball );
        final Complex pos_c = this.sphere.warp( pos );

        if( this.distanceTo( ball ) > 2 * this.distanceBallUnit )
        {
            this.P = 0;
            this.goTo( ball );
        }
        else if( this.distance( this.self.X.c, this.goal.X.c ) <= 25.0 )
        {
  			this.shoot( this.ball.X.c, this.goal.X.c, 0.01 );
        }	
        else if( Math.abs( ball_c.arg() - pos_c.arg() ) > delta )
        {
            boolean threatened = false;
            int i = 0;
            // Any opponent closer to the ball than the bound sets threatened, which raises the
            // charge to maximum.
            while( i < this.nbOpponents )
            {
                if( this.distance( ball, this.opponent[ i ].X.c ) < 0 * this.distanceBallUnit )
                {
                    threatened = true;
                }
                i++;
            }

            if( threatened )
            {
                this.P = this.charge_max;
            }
            else{
                // One hundredth of the minimum charge while steering.
                this.P = this.charge_min/100.0;
            }

            this.goTo( pos );
        }
        else{

            this.P = this.charge_max;
        }

        // fin pour goToGoal()
    }
    
    /**
     * Like goToGoal() but turns on the spot toward posgoal instead of driving, so the unit rotates
     * around while close to the ball.
     */
    private void shoot( final Vector posball, final Vector posgoal, final double delta )
    {
        final Complex ball_c = this.sphere.warp( posball );
        final Complex goal_c = this.sphere.warp( posgoal );

        if( this.distanceTo( posball ) > 2 * this.distanceBallUnit )
        {
            this.P = 0;
            this.goTo( posball );
        }
        else if( Math.abs( ball_c.arg() - goal_c.arg() ) > delta )
        {
            boolean threatened = false;
            for( int i = 0; i < this.nbOpponents; i++ )
            {
                if( this.distance( posball, this.opponent[ i ].X.c ) < -3 * this.distanceBallUnit  )
                {
                    threatened = true;
                }
            }

            if( threatened )
            {
                this.P = this.charge_max;
            }
            else{
                this.P = this.charge_min/100.0;
            }

            this.turnTo( posgoal );
        }
        else{

            this.P = this.charge_max;
        }

        // fin pour shoot()
    }


    /**
     * Pass toward posn: approach the ball, shoot instead when within 25 of goal, otherwise turn
     * toward posn and fire when aligned.
     */
    private void passe( final Vector posball, final Vector posn, final double delta )
    {
        final Complex ball_c = this.sphere.warp( posball );
        final Complex n_c = this.sphere.warp( posn );

        if( this.distanceTo( posball ) > 2 * this.distanceBallUnit )
        {
            this.P = 0;
            this.goTo( posball );
        }
        else if( this.distance( this.self.X.c, this.goal.X.c ) <= 25.0 )
        {
  			this.shoot( this.ball.X.c, this.goal.X.c, 0.01 );
        }	
        else if( Math.abs( ball_c.arg() - n_c.arg() ) > delta )
        {
            boolean threatened = false;
            for( int i = 0; i < this.nbOpponents; i++ )
            {
                // Opponent within 5 of the ball: release at full charge.
                if( this.distance( posball, this.opponent[ i ].X.c ) < 5.0  )
                {
                    threatened = true;
                }
            }

            if( threatened )
            {
                this.P = this.charge_max;
            }
            else
            {
                this.P = this.charge_min/100.0;
            }

            this.turnTo( posn );
        }
        else
        {

            // Charge grows with the pass length: 60 units apart gives 0.3.
            this.P = this.distance( posball , posn )/200.0;

        }

        // fin pour passe()
    }

    /* methodes abstractaires (2) */
    private Vector avoid( final Vector obj )
    {
        // Detours are chained in the order goal, flop, opponents 1, 2 and 0, each starting from
        // the previous result, so changing the order can change the final target.
        Vector target = obj;

        target = this.avoid( target, this.goal, this.AVOIDRADIUS_GOAL );

        if( see( this.flop ) )
        {
            target = this.avoid( target, this.flop, this.AVOIDRADIUS_GOAL );
        }

        if( see( this.opponent[ 1 ] ) )
        {
            target = this.avoid( target, this.opponent[ 1 ], this.AVOIDRADIUS_GEGNER );
        }

        if( see( this.opponent[ 2  ] ) )
        {
            target = this.avoid( target, this.opponent[ 2 ], this.AVOIDRADIUS_GEGNER );
        }
        
		if( see( this.opponent[ 0 ] ) )
        {
            target = this.avoid( target, this.opponent[ 0 ], this.AVOIDRADIUS_GEGNER );
        }

        return target;
    }

    /**
     * Acts only while this unit is within radius of stuff; otherwise the target is returned
     * unchanged.
     */
    private Vector avoid( final Vector obj, final Puck stuff, final double radius )
    {
        Vector target = obj;

        if( stuff != null )
        if( this.distanceTo( stuff ) < radius )
        {
            final Complex stuff_c = warp( stuff.X );
            final Complex target_c = this.sphere.warp( target );

            /* elimination du cas tangent */
            double angle = this.triangle( new Complex(), stuff_c, target_c );
            if( Math.abs( angle ) > Math.PI/2.0 )
            {
                target = this.sphere.warp(
                    Complex.add(
                        Complex.sub( target_c, stuff_c ).mul( Complex.expi( -angle/2.0 ) ),
                        stuff_c
                    )
                );
            }
        }

        return target;
    }

    /* collection de methodes simples */
    private void goTo( final Vector object )
    {
        Vector target = this.avoid( object );

        // Turns while the heading error is above 0.05 times 1.8 pi, about 0.28 rad; inside that it
        // drives both wheels at engine_max times the distance squared.
        double x = this.angle( target ) / ( 0.9*2.0*Math.PI );
        if( Math.abs( x ) > 0.05 )
        {
            this.turnTo( target );
        }
        else{
            double r = this.distanceTo( target );
            this.L = this.engine_max *r*r;
            this.R = this.engine_max *r*r;
        }
    }

    private void goTo_Def( final Vector object )
    {
        Vector target = this.avoid( object );

        // Tighter turn threshold, 0.05 pi or about 0.16 rad, and speed growing with the distance
        // cubed, so it slows sharply near the point.
        double x = this.angle( target ) / Math.PI;
        if( Math.abs( x ) > 0.05 )
        {
            this.turnTo( target );
        }
        else{
            double r = this.distanceTo( target );
            this.L = this.engine_max *r*r*r;
            this.R = this.engine_max *r*r*r;
        }
    }

    private void turnTo( final Vector object )
    {
        double angle = this.angle( object )/Math.PI; // possible de rajouter une vitesse de rotation globale.
        // Opposite wheels spin the unit in place; an angle of pi/2 gives L = -50 times engine_max.
        this.L = -100 * this.engine_max *angle;
        this.R = -this.L;
    }

    private void rotate()
    {
        // Unequal wheels make the unit circle while it looks for pucks.
        this.L = this.engine_max;
        this.R = this.engine_min;
    }

    /* calculs dans le plan complexe */

    private Complex warp( final Matrix m )
    {
        // Maps the puck through the sphere and keeps only x and y.
        final Vector v = this.sphere.warp( m );
        return new Complex( v.x, v.y );
    }

    private double angle( final Vector obj )
    {
        double angle = 0;
        // A null vector gives angle 0, which reads as already aligned.
        if( obj != null )
        {
            angle = ( new Complex( obj ) ).arg();
        }
        
        return angle;
    }

    private double triangle( final Complex obj1, final Complex obj2, final Complex obj3 )
    {
        // 2 pi is returned when any point is null.
        double triangle = 2.0*Math.PI;

        if( (obj2 == null) || (obj1==null) || (obj3==null) )
        {
            return triangle;
        }

        final Complex one = Complex.sub( obj1, obj2 );
        final Complex two = Complex.sub( obj3, obj2 );

        // Difference of the two directions seen from obj2, wrapped into -pi to pi: args 3.0 and
        // -3.0 give 6.0, then about -0.28.
        triangle = two.arg() - one.arg();

        if( triangle > Math.PI )
        {
            triangle -= 2.0*Math.PI;
        }
        else if( triangle < -Math.PI )
        {
            triangle += 2.0*Math.PI;
        }

        return triangle;
    }

    /* utilitaires */
    private double distance( final Vector object1, final Vector object2 )
    {
        // Null input gives 7 times the sphere radius, a large value that fails every nearness
        // test.
        double distance = this.sphere.rad*7.0;

        if( (object1 != null) && (object2 != null) )
        {
            distance = this.sphere.diff( object1, object2 );
        }

        return distance;
    }

    private double distance( final Puck object1, final Puck object2 )
    {
        double distance = this.sphere.rad*7.0;

        if( (object1 != null) && (object2 != null) )
        {
            distance = this.distance( object1.X.c, object2.X.c );
        }

        return distance;
    }

    private double distanceTo( final Puck object )
    {
        double distance = this.sphere.rad*7.0;

        if( object != null )
        {
            distance = this.distance( this.self.X.c, object.X.c );
        }

        return distance;
    }

    private double distanceTo( final Vector object )
    {
        // Null handling comes from distance(Vector, Vector).
        return this.distance( this.self.X.c, object );
    }

    private boolean see( final Puck object )
    {
        /* object peut etre null, X de l'object peut etre null */
        if( object == null )
        {
            return false;
        }
        if( object.X == null )
        {
            return false;
        }
        return true;
    }

    /* detections */
    private void detect( final Puck[] pucks )
    {
        // Only the first node seen in both the saved and the current frame is used, because base
        // stops the search once set.
        Matrix base = null;

        /* baser les reseaux sur une node */
        for( int i = 0; i < 6; i++ )
        {
            if( (base == null) && (this.node_[ i ] != null) )
            {
                if( see( this.puck( NODE, 0, i + 1 ) ) )
                {
                    this.reference = "node" + (i + 1);
                    // base maps positions from the previous frame into the current one, so stored
                    // pucks follow the unit's own motion.
                    base = Matrix.inv( this.node_[ i ].X ).mul( this.puck( NODE, 0, i + 1 ).X );
                }
            }
        }

        /* on a trouve une reference. recalculer les positions */
        if( base != null )
        {
            // Every stored puck is remapped first; pucks seen this frame are then overwritten with
            // fresh copies below.
            if( see( this.ball ) )
            {
                this.ball.X = this.ball.X.mul( base );
            }
            if( see( this.goal ) )
            {
                this.goal.X = this.goal.X.mul( base );
            }
            if( see( this.flop ) )
            {
                this.flop.X = this.flop.X.mul( base );
            }
            for( int i = 0; i < 3; i++ )
            if( see( this.friend[ i ] ) )
            {
                this.friend[ i ].X = this.friend[ i ].X.mul( base );
            }
            for( int i = 0; i < this.nbOpponents; i++ )
            if( see( this.opponent[ i ] ) )
            {
                this.opponent[ i ].X = this.opponent[ i ].X.mul( base );
            }
            for( int i = 0; i < 6; i++ )
            if( see( this.node[ i ] ) )
            {
                this.node[ i ].X = this.node[ i ].X.mul( base );
            }
        }

        /* archivage des nodes */
        for( int i = 0; i < 6; i++ )
        {
            // Cleared so a node not seen now cannot serve as base next frame.
            this.node_[ i ] = null;
        }

        /* detection du reste et archivage des nodes */
        for( int i = 0; i < pucks.length; i++ )
        if( pucks[ i ].X != null )
        {
            // balle et buts
            if( pucks[ i ].equals( BALL ) )
            {
                // t 0 is the ball, this team's t is stored as goal and any other t as flop.
                if( pucks[ i ].t == 0 )
                {
					ball = new Puck( pucks[ i ] );
                }
                else if( pucks[ i ].t == self.t )
                {
                    goal = new Puck( pucks[ i ] );
                }
                else
                {
                    flop = new Puck( pucks[ i ] );
                }
            }
            // unites
            else if( pucks[ i ].equals( UNIT ) )
            {
                if( pucks[ i ].t == self.t )
                {
                    // The message must parse as 0 to 2, otherwise parseInt or the array index
                    // throws.
                    if( pucks[ i ].message.length() > 0 )
                    {
                        friend[ Integer.parseInt( pucks[ i ].message ) ] = new Puck( pucks[ i ] );
                    }
                }
                else
                {
                    boolean found = false;

                    for( int j = 0; j < this.nbOpponents; j++ )
                    {
                        // Opponents are matched by id, so a known unit replaces its own slot.
                        if( this.opponent[ j ].id.equals( pucks[ i ].id ) )
                        {
                            this.opponent[ j ] = new Puck( pucks[ i ] );
                            found = true;
                        }
                    }

                    if( !found )
                    {
                        if( this.nbOpponents < 3 )
                        {
                            this.opponent[ this.nbOpponents++ ] = new Puck( pucks[ i ] );
                        }
                    }
                }
            }
            // nodes
            else if( pucks[ i ].equals( NODE ) )
            {
                // Node numbers run 1 to 6.
                this.node[ pucks[ i ].n - 1 ] = new Puck( pucks[ i ] );
                this.node_[ pucks[ i ].n - 1 ] = new Puck( pucks[ i ] );
            }
        }

        /* un detect complet ? */
        if( !pucksLocated )
        {
            // Called only until it first succeeds.
            pucksLocated = this.locate();
        }
    }

    /* declencher la trouvaille */
    boolean locate()
    {
        // Requires ball, goal, all three friends and all six nodes; flop and opponents are not
        // needed, and it returns false at the first missing one.
        boolean found = true;

        found = found && (this.ball != null);
        if( !found ) { return false; }
        found = found && ( this.goal != null );
        if( !found ) { return false; }
        for( int i = 0; i < 3; i++ )
        {
            found = found && ( this.friend[ i ] != null );
            if( !found ) { return false; }
        }
        for( int i = 0; i < 6; i++ )
        {
            found = found && ( this.node[ i ] != null );
            if( !found ) { return false; }
        }

        return found;
    }
}
