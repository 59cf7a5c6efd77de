/*
 * Controls one unit through a per-frame loop. Each frame it reads the pucks in view and rebuilds,
 * in its own frame, the positions of the ball, both goals and its teammates. It then runs the
 * handler for its current state and sends engine forces, a kick load and a space-separated
 * message. Teammates exchange absolute coordinates through these messages, converted with the pov
 * matrix, so a unit can place a ball or goal it cannot see. In THINK every unit ranks all three
 * teammates and takes the attacker, defender or assist role; GET_BALL, PASS and RECOVER each fall
 * back to THINK. Handlers write load, F_l and F_r and loop sends them every frame, so any value a
 * handler leaves untouched is sent again.
 */
package pelrivo.team.FantasticThree_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Circle;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

import java.util.ArrayList;

/**
 * A single player of the team.
 * 
 */
class FPlayer extends Unit {

    //logic area
    private String name;
    /**
     * Selects which handler loop runs this frame; AIM and GUARD have no case there, so they reach
     * think just like THINK.
     */
    private State state;
    public enum State {
        THINK, AIM, GET_BALL, RECOVER, GUARD, PASS
    }

    /**
     * Maximum charge and engine force, read from the options in loop; the energy thresholds and
     * wheel forces are scaled by them.
     */
    private double Qmax, Fmax;
    /**
     * Built from the world radius; warp converts between Vector and Complex forms in both
     * directions and diff gives the distance between two positions.
     */
    private Sphere sphere;
    /**
     * Ball distance from the previous GET_BALL frame, compared against the current one to see
     * whether the ball is still moving relative to this unit.
     */
    private double prevBallDist;
    private String status;
    /**
     * Reset to IDLE and chosen again on every think call; only think and the debug text read it.
     */
    private Role role;
    public enum Role {
        IDLE, DEFENDER, ATTACKER, ASSIST
    }

    //"Parameters"
    private double touchingDist;
    /**
     * Derived from touchingDist in loop: securityDist is the keep-away radius around goals,
     * controlDist the range in which the ball counts as held, and controlShootDist the tighter
     * range checked just before a shot.
     */
    private double securityDist;
    private double controlDist;
    private double controlShootDist;
    private double controlAngle;
    /**
     * Shots are only taken within this distance of the goal, and a pass is only made to an assist
     * within it of the goal; beyond it the attacker kicks the ball forward with a smaller load.
     */
    private double maxShotDist;

    //used to get the other players in teamPlayers[]:
    private int id;

    //actions
    private double load;
    /**
     * Left and right engine forces: equal values drive straight, opposite values spin in place.
     */
    private double F_l, F_r;

    //world objects, by the last loop
    private Vector enemyGoal = null;
    /**
     * Relative positions for the current frame only; update_world nulls them first, so null means
     * the object was neither seen, reported nor remembered.
     */
    private Vector ownGoal = null;
    private Vector ball = null;
    /**
     * Indexed by each teammate's id, parsed from token 0 of its message.
     */
    private Vector[] teamPlayers = new Vector[3];
    private ArrayList<Vector> enemyPlayers = new ArrayList<Vector>();
    /**
     * Per-teammate flag from message token 13: -1 marks a recovering unit and keeps it out of the
     * attacker choice; reset to 0 every frame.
     */
    private int[] teamStatus = new int[3];

    //World objects (absolute coordinates)
    private Vector enemyGoalGlobal = null;
    /**
     * Never cleared, so they keep the last absolute sighting and serve as a fallback when neither
     * view nor messages give a fresh position.
     */
    private Vector ownGoalGlobal = null;
    private Vector ballGlobal = null;

    //Point of View
    private Matrix pov;

    //distances
    private double[] ownGoalDist = new double[3];
    /**
     * 9.9999999E7 marks an unknown distance; it exceeds the 999999 start value in think, so such a
     * teammate is never picked for a role.
     */
    private double[] enemyGoalDist = new double[3];
    private double[] ballDist = new double[3];

    //coordinate parts of the outgoing message
    private String ballCoordMsg, ownGoalCoordMsg, enemyGoalCoordMsg;

    //ids of our players after assigned roles
    private int attackerId;
    /**
     * Set in think and kept between calls, so if no teammate qualifies the previous id stays in
     * use.
     */
    private int defenderId;
    private int assistId;

    //basic
    public FPlayer(String type, String name, int color, int id) {
        super(type, name, color);
        this.state = State.THINK;
        this.id = id;
        this.name = name;
    }

    public void loop() {
        sphere = new Sphere(option("world.radius"));

        Qmax = option("unit.charge.max");
        Fmax = option("unit.engine.max");

        // touchingDist is the centre distance at which unit and ball touch; for example, unit
        // radius 3 and ball radius 1 give touchingDist 5, securityDist 11, controlDist 8 and
        // controlShootDist 6.
        touchingDist = option("unit.radius") + (2 * option("ball.radius"));
        securityDist = touchingDist + 6;
        controlDist = touchingDist + 3;
        controlShootDist = touchingDist + 1;
        controlAngle = Math.PI / 6;

        maxShotDist = 60;

        role = Role.IDLE;

        while (look()) {
            update_world();

            switch (state) {
                case GET_BALL:
                    get_ball();
                    break;

                case PASS:
                    pass();
                    break;

                case RECOVER:
                    recover();
                    break;

                default:
                    think();
                    break;
            }

            // Message tokens: 0 is the id, 1–3 the own absolute position, 4–6 the ball, 7–9 the
            // own goal, 10–12 the enemy goal and 13 the state flag. getIdFromMsg, getVectorFromMsg
            // and getStateFromMsg rely on this order.
            String msg = id + " " + getMsgCoords(getAbsoluteCoords(self.X.c)) + " " + ballCoordMsg + " " + ownGoalCoordMsg
                         + " " + enemyGoalCoordMsg + " " + getMsgState();
            action(load, F_l, F_r, msg);

            // For display only: energy times Qmax, rounded down to two decimals.
            String energy = Double.toString(Math.floor(this.energy * this.Qmax * 100) / 100);
            debug(new Text(self.X.c, name + ": " + role + " \n E=" + energy + "\n status: " + status, 1), -1);
        }
    }

    /**
     * Passes the ball to role.ASSIST
     */
    private void pass() {
        // Runs each frame while in PASS. If the ball leaves control (beyond controlDist, more than
        // π/6 off the heading, or not in front) it returns to THINK and heads for the ball.
        // Otherwise it rotates toward the assist with a small negative load and kicks once the
        // assist is within 0.02 rad.
        if (ball == null || teamPlayers[assistId] == null) {
            state = State.THINK;
            return;
        }
        double ballAngle = angle(ball);

        if (ballDist[id] > controlDist || Math.abs(ballAngle) > controlAngle || sphere.warp(ball).x <= 0) {
            status = "Going / turning to ball";
            state = State.THINK;
            goto_ball();
        } else {
            Complex angleUeberpasser = sphere.warp(teamPlayers[assistId]);
            if (Math.abs(angle(angleUeberpasser)) > 0.02)
                turn(angleUeberpasser, true);
            else {
                // Kick strength grows with the distance to the assist: 33 units gives 33/165 =
                // 0.2.
                load = 1 / 165.0 * sphere.diff(self.X.c, teamPlayers[assistId]);
                state = State.THINK;
            }
        }
    }

    private String getMsgState() {
        // Becomes token 13 of the outgoing message, which teammates read into teamStatus.
        if (this.state == State.RECOVER)
            return "-1";
        else
            return "0";
    }

    private int getStateFromMsg(String msg) {
        return Integer.parseInt(msg.split("\\s")[13]);
    }

    private void update_world() {
        // pov must be refreshed first, because every relative and absolute conversion below uses
        // it.
        updatePOV();

        this.ownGoal = null;
        this.enemyGoal = null;
        this.ball = null;
        for (int i = 0; i < 3; i++) {
            this.teamPlayers[i] = null;
            teamStatus[i] = 0;
        }

        this.enemyPlayers.clear();

        Vector msgBall = null;
        Vector msgOwnGoal = null;
        Vector msgEnemyGoal = null;

        //Iterate over the pucks
        int i;

        for (i = 0; i < pucks.length; i++) {
            Puck puck = pucks[i];
            // A BALL-type puck is the ball when t is 0, and otherwise a goal: the one sharing this
            // unit's t becomes ownGoal, the attacker's target, and the other becomes enemyGoal.
            if (puck.equals(BALL)) {
                //either the ball or one of the goals
                if (puck.t == 0) {
                    this.ball = new Vector(puck.X.c);
                    ballGlobal = getAbsoluteCoords(this.ball);
                } else if (puck.t == self.t) {
                    this.ownGoal = new Vector(puck.X.c);
                    ownGoalGlobal = getAbsoluteCoords(this.ownGoal);
                } else {
                    this.enemyGoal = new Vector(puck.X.c);
                    enemyGoalGlobal = getAbsoluteCoords(this.enemyGoal);
                }
            } else if (puck.equals(UNIT)) {
                // Teammates are recognised by a non-empty message; one without a message is
                // skipped for this frame.
                if (puck.t == self.t && puck.message.length() > 0) {
                    //Our teammate
                    int playerID = getIdFromMsg(puck.message);
                    // A teammate out of view is placed from message tokens 1–3, which are
                    // absolute, mapped into this unit's frame.
                    if (puck.X != null)
                        //within view
                        this.teamPlayers[playerID] = new Vector(puck.X.c);
                    else
                        //need to convert to our point of view based on the the msg
                        this.teamPlayers[playerID] = getRelativeCoords(getVectorFromMsg(puck.message, 0));

                    //take world objects from messages
                    Vector v1 = getVectorFromMsg(puck.message, 1);
                    // A zero vector means the sender did not see the object itself; when several
                    // teammates report it, the last one in pucks wins.
                    if (!v1.equals(0, 0, 0))
                        msgBall = v1;

                    v1 = getVectorFromMsg(puck.message, 2);
                    if (!v1.equals(0, 0, 0))
                        msgOwnGoal = v1;

                    v1 = getVectorFromMsg(puck.message, 3);
                    if (!v1.equals(0, 0, 0))
                        msgEnemyGoal = v1;

                    teamStatus[playerID] = getStateFromMsg(puck.message);
                } else if (puck.t != self.t && puck.X != null) {
                    //Enemy player
                    this.enemyPlayers.add(new Vector(puck.X.c));
                }
            }
        }

        // Outgoing parts default to zeros and are only filled for objects seen directly this
        // frame, so relayed or remembered positions are never passed on.
        ballCoordMsg = getMsgCoords(new Vector(0, 0, 0));
        ownGoalCoordMsg = getMsgCoords(new Vector(0, 0, 0));
        enemyGoalCoordMsg = getMsgCoords(new Vector(0, 0, 0));

        //work with messages
        if (this.ball == null) {
            //ball not in view, need to get absolute coords
            if (msgBall != null) {
                // Fallback order: a teammate's report from this frame, then this unit's own last
                // absolute sighting.
                this.ball = getRelativeCoords(msgBall);
            } else if (ballGlobal != null) {
                this.ball = getRelativeCoords(ballGlobal);
            }
        } else {
            ballCoordMsg = getMsgCoords(ballGlobal);
        }

        if (this.ownGoal == null) {
            //ownGoal not in view, need to get absolute coords
            if (msgOwnGoal != null) {
                this.ownGoal = getRelativeCoords(msgOwnGoal);
            } else if (ownGoalGlobal != null) {
                this.ownGoal = getRelativeCoords(ownGoalGlobal);
            }
        } else {
            ownGoalCoordMsg = getMsgCoords(ownGoalGlobal);
        }

        if (this.enemyGoal == null) {
            //enemyGoal not in view, need to get absolute coords
            if (msgEnemyGoal != null) {
                this.enemyGoal = getRelativeCoords(msgEnemyGoal);
            } else if (enemyGoalGlobal != null) {
                this.enemyGoal = getRelativeCoords(enemyGoalGlobal);
            }
        } else {
            enemyGoalCoordMsg = getMsgCoords(enemyGoalGlobal);
        }

        // think and moveToPos read this unit's own entry through id, so those distances stay at
        // the sentinel whenever teamPlayers[id] is null.
        for (i = 0; i < 3; i++) {
            ownGoalDist[i] = 9.9999999E7;
            ballDist[i] = 9.9999999E7;
            enemyGoalDist[i] = 9.9999999E7;

            if (this.teamPlayers[i] != null) {
                if (this.ownGoal != null)
                    ownGoalDist[i] = sphere.diff(this.teamPlayers[i], this.ownGoal);

                if (this.ball != null)
                    ballDist[i] = sphere.diff(this.teamPlayers[i], this.ball);

                if (this.enemyGoal != null) {
                    enemyGoalDist[i] = sphere.diff(this.teamPlayers[i], this.enemyGoal);
                }
            }
        }
    }

    /**
     * Decides the action while no other state is active. It clears the outputs, switches to
     * RECOVER at low charge, and spins while the ball is unknown. Otherwise it assigns roles and
     * runs that role's behaviour. Each unit runs this assignment on its own copy of the shared
     * data.
     */
    private void think() {
        status = "";

        load = 0;
        F_l = 0;
        F_r = 0;

        role = Role.IDLE;

        // First, need to check for critically low energy level
        if (energy <= Qmax * 0.1) {
            // Once in RECOVER, the unit stays still until charge reaches half of Qmax, so a unit
            // that dropped to 10% is out for a while.
            status = "Recovering energy";
            state = State.RECOVER;
            return;
        }

        if (this.ball == null) {
            status = "Looking for ball";
            turn(false);
            return;
        }

        double ballAngle = angle(this.ball);

        // assign roles
        double minBallDist = 999999;
        // The attacker is the unit nearest the ball that is not recovering, the defender is the
        // nearest of the others to the enemy goal, and the assist is the lowest remaining id. For
        // example, ball distances {12, 5, 9} and enemy goal distances {20, 30, 40} give attacker
        // 1, defender 0, assist 2.
        for (int i = 0; i < 3; i++) {
            if (teamStatus[i] >= 0 && ballDist[i] < minBallDist) {
                minBallDist = ballDist[i];
                attackerId = i;
            }
        }
        double minEnemyGoalDist = 999999;
        for (int i = 0; i < 3; i++) {
            if (i != attackerId && enemyGoalDist[i] < minEnemyGoalDist) {
                minEnemyGoalDist = enemyGoalDist[i];
                defenderId = i;
            }
        }
        assistId = 0;
        // Relies on attacker and defender being two different ids among 0–2.
        while (assistId == defenderId || assistId == attackerId)
            assistId++;

        if (this.id == attackerId)
            this.role = Role.ATTACKER;
        else if (this.id == defenderId)
            this.role = Role.DEFENDER;
        else
            this.role = Role.ASSIST;

        if (this.role == Role.DEFENDER) {
            //defend enemy goal

            if (this.enemyGoal == null) {
                turn(false);
                return;
            }

            // egVec points from the enemy goal to the ball. The guard spot lies on that line at
            // maxDist from the goal: half the goal–ball distance, capped at securityDist+4 and at
            // least touchingDist+3. With touchingDist 5 and the ball 30 away: min(15, 15) = 15,
            // then max(8, 15) = 15.
            Complex egVec = vectorDiff(this.enemyGoal, this.ball);
            double maxDist = Math.max(touchingDist + 3, Math.min(egVec.abs() / 2, securityDist + 4));

            egVec = egVec.norm();
            egVec = sphere.warp(this.enemyGoal).add(egVec.mul(maxDist));

            if (sphere.diff(sphere.warp(egVec), this.self.X.c) < touchingDist + 2) {
                // near the destination, just turn to the ball
                turn(sphere.warp(this.ball), false);
            } else {
                // move towards new position
                moveToPos(egVec);
            }
            debug(new Circle(this.enemyGoal, maxDist / sphere.rad), -1);
        } else if (this.role == Role.ASSIST) {
            //assisting the attacker

            if (this.ownGoal == null || this.teamPlayers[attackerId] == null) {
                turn(false);
                return;
            }

            // The target lies 20 units from ownGoal, along the normalised result of Vector.vec
            // applied to the goal–attacker difference and the goal, so the assist waits near the
            // goal the attacker shoots at.
            Vector vAssisterOwngoal = Vector.sub(this.ownGoal, this.teamPlayers[attackerId]);
            Complex newPos = Complex.mul(new Complex(Vector.vec(vAssisterOwngoal, this.ownGoal).norm()), 20).add(
                sphere.warp(this.ownGoal));

            if (sphere.diff(sphere.warp(newPos), this.self.X.c) < touchingDist + 2) {
                // near the destination, just turn to the ball
                action(0, 0, 0);
                turn(sphere.warp(this.ball), false);
            } else {
                // move towards new position
                moveToPos(newPos);
            }
        } else if (this.role == Role.ATTACKER) {
            //attack the enemy goal
            if (ballDist[id] > controlDist || Math.abs(ballAngle) > controlAngle || sphere.warp(this.ball).x <= 0) {
                // The ball counts as controlled only within controlDist, within π/6 of the heading
                // and in front (positive x).
                status = "Going / turning to ball";
                goto_ball();
                return;
            } else {
                if (this.ownGoal == null) {
                    status = "Looking for goal";
                    turn(true);
                    return;
                }

                double ownGoalAngle = angle(ownGoal);
                // The unit turns with the ball, using a small negative load via search_goal, until
                // the goal is within 0.03 rad.
                if (Math.abs(ownGoalAngle) > 0.03) {
                    status = "Turning to goal";
                    search_goal();
                } else if (ownGoalDist[this.id] > maxShotDist) {
                    status = "Passing ball closer to goal";
                    // Out of shot range the ball is kicked forward in proportion to distance: 80
                    // units gives 0.0125*80 = 1.0, and 64 gives 0.8.
                    load = 0.0125 * ownGoalDist[this.id];
                } else {
                    if (ballDist[this.id] > controlShootDist) {
                        // precise_kick sets load itself on its shoot, aim and pass paths, so this
                        // -0.1 only remains when it returns early.
                        load = -0.1;
                    }
                    status = "Aiming at goal";
                    precise_kick();
                }
            }
        }
    }

    private void turn(boolean back) {
        // Spins in place at full force; back adds a small negative load while searching with the
        // ball.
        load = back ? -0.02 : 0;
        F_l = -Fmax;
        F_r = Fmax;
    }

    private void turn(Complex goal, boolean back) {
        // Proportional turn: F_l = -100*Fmax*angle/π, so 0.1 rad gives about -3.18*Fmax left and
        // +3.18*Fmax right. The sign of the angle selects the direction.
        load = back ? -0.01 : 0;
        double angle = angle(goal);
        F_l = -100 * Fmax * angle / Math.PI;
        F_r = -F_l;
    }

    /**
     * Recover energy.
     */
    private void recover() {
        // Keeps the unit stopped with no load; loop stays in RECOVER, and the message flag stays
        // -1, until charge reaches half of Qmax.
        load = 0;
        F_l = 0;
        F_r = 0;

        //did we gather enough energy?
        if (this.energy >= 0.5 * Qmax) {
            state = State.THINK;
            return;
        }
    }

    private void precise_kick() {
        if (this.ball == null || this.ownGoal == null) {
            this.state = State.THINK;
            return;
        }

        // Computed from this unit's own position; these locals shadow the fields of the same
        // names.
        double ownGoalDist = sphere.diff(this.self.X.c, this.ownGoal);
        double ballDist = sphere.diff(this.self.X.c, this.ball);

        if (ballDist > controlDist) {
            this.state = State.THINK;
            return;
        }

        Complex ball = sphere.warp(this.ball);
        // The ball is measured from a point half a unit radius ahead on the x axis. pos1 becomes
        // the direction from there to the ball. target is where the ball lands after travelling d
        // along it, where d is the ball–goal distance plus this unit's ball distance minus the
        // ball radius.
        Complex ballOffsetVector = new Complex(0.5 * option("unit.radius"), 0);
        Complex pos1 = Complex.sub(ball, ballOffsetVector);
        Complex vecBallOwnGoal = Complex.sub(sphere.warp(this.ownGoal), ball);
        double d = vecBallOwnGoal.abs() + ballDist - option("ball.radius");
        pos1 = pos1.norm();
        vecBallOwnGoal = vecBallOwnGoal.norm();
        Vector target = sphere.warp(Complex.add(ballOffsetVector, Complex.mul(pos1, d)));

        // An enemy counts as an obstacle when distPtVec puts it within touchingDist of the line
        // from the ball along vecBallOwnGoal and it is nearer to this unit than the goal is.
        boolean obstacle = false;
        int it = 0;
        for (it = 0; it < this.enemyPlayers.size(); it++)
            if (Math.abs(distPtVec(sphere.warp(this.enemyPlayers.get(it)), ball, vecBallOwnGoal)) < touchingDist
                && sphere.diff(this.ownGoal, this.self.X.c) > sphere
                .diff(this.enemyPlayers.get(it), this.self.X.c)) {
                //if p is on the line between ball and goal and if p lies between robot and self.ball.x, it is dangerous to kick
                obstacle = true;
            }

        Vector assistPlayer = this.teamPlayers[assistId];

        // A pass needs an obstacle, a known assist and that assist within maxShotDist of the goal;
        // pass takes over from the next frame.
        if (obstacle && assistPlayer != null && sphere.diff(assistPlayer, this.ownGoal) < maxShotDist) {
            this.state = State.PASS;
            this.status = "Passing...";
            turn(sphere.warp(assistPlayer), true);
            return;
        }

        // The unit shoots only when target lands within 0.98 of a ball diameter of the goal; load
        // grows with distance, so 50 units gives 0.5.
        if (sphere.diff(this.ownGoal, target) < 2 * option("ball.radius") * 0.98) {
            load = 0.01 * ownGoalDist;
            F_l = Fmax;
            F_r = Fmax;
            state = State.THINK;
        } else {
            // Otherwise the unit rotates by the error between the kick direction and the
            // ball-to-goal direction; AIM has no handler of its own, so the next frame runs think
            // again.
            double errorAngle = Complex.vec(pos1, vecBallOwnGoal);
            load = 0;
            F_l = errorAngle * Fmax;
            F_r = -errorAngle * Fmax;
            state = State.AIM;
        }

        debug(new Line(sphere.warp(ballOffsetVector), target));
        debug(new Line(this.ball, this.ownGoal), -1);
    }

    /**
     * Get the ball in sight.
     */
    private void get_ball() {
        // Entered from goto_ball. Each frame compares ballDist with the previous frame's value: a
        // change under 0.2 (7.0 then 6.9) or leaving controlDist ends the state. Otherwise the
        // unit stands still with load -0.01 and records the new distance.
        this.status = "Securing ball";

        if (this.ball == null)
            return;

        //check if ball is still at the same position.
        if (ballDist[this.id] > controlDist || Math.abs(ballDist[this.id] - prevBallDist) < 0.2) {
            //ball has moved away or stayed at the same position for too long
            state = State.THINK;
        } else {
            this.prevBallDist = ballDist[this.id];
            load = -0.01;
            F_l = 0;
            F_r = 0;
        }
    }

    private void search_goal() {
        if (this.ownGoal == null)
            return;

        turn(sphere.warp(this.ownGoal), true);
    }

    private void goto_ball() {
        if (this.ball == null)
            return;

        // Reaching controlDist starts GET_BALL, and prevBallDist is seeded so that get_ball's
        // first comparison has a value.
        if (ballDist[this.id] <= controlDist) {
            //close enough, found the ball
            state = State.GET_BALL;
            load = -0.01;
            prevBallDist = ballDist[this.id];
            return;
        }

        Complex ball = sphere.warp(this.ball);
        // The default target sits touchingDist short of the ball, on the line from this unit to
        // the ball.
        Complex newPos = Complex.sub(ball, Complex.norm(ball).mul(touchingDist));
        if (this.ownGoal != null) {
            Complex goal = sphere.warp(this.ownGoal);

            // When goal and ball lie on the same side (positive dot product) and this unit is no
            // nearer the goal than the ball, the target moves touchingDist to the far side of the
            // ball from the goal, so the ball lies between unit and goal.
            Complex g = Complex.sub(goal, ball);
            // we are kicking in the wrong direction; go to a position right behind the ball
            if (Complex.dot(goal, ball) > 0 && sphere.diff(this.self.X.c, this.ownGoal) >= sphere.diff(this.self.X.c,
                this.ball))
                newPos = Complex.sub(ball, g.norm().mul(touchingDist));
        }
        moveToPos(newPos);
    }

    /**
     * The destination is in this unit's plane frame, with the unit at the origin. A goal nearer
     * than the destination can bend the path. The unit then turns in place when more than 0.3 rad
     * off course, and otherwise drives straight.
     */
    private void moveToPos(Complex destination) {
        Vector destVec = sphere.warp(destination);
        double dist = sphere.diff(destVec, this.self.X.c);

        // Unknown goal distances hold 9.9999999E7 and never trigger this branch.
        if (this.ownGoalDist[this.id] < dist || this.enemyGoalDist[this.id] < dist) {
            //found an important goal in the way - avoid it if near the path

            Vector avoidGoal = null;

            if (this.enemyGoal != null && this.ownGoal == null) {
                avoidGoal = this.enemyGoal;
            } else if (this.enemyGoal == null && this.ownGoal != null) {
                avoidGoal = this.ownGoal;
            } else if (this.enemyGoal != null && this.enemyGoalDist[this.id] < this.ownGoalDist[this.id]) {
                avoidGoal = this.enemyGoal;
            } else if (this.ownGoal != null && this.ownGoalDist[this.id] < this.enemyGoalDist[this.id]) {
                avoidGoal = this.ownGoal;
            } else {
                // When both goals are at equal distance it returns without setting the engines, so
                // the earlier values are sent.
                return;
            }

            if (avoidGoal != null) {

                Complex goalc = sphere.warp(avoidGoal);

                double goalDist = distPtVec(goalc, new Complex(0, 0), destination);

                // A goal within securityDist of the straight path and in front of the unit is
                // bypassed. The destination becomes the point securityDist from the goal, toward
                // the goal's projection onto the path.
                if (Math.abs(goalDist) <= securityDist && goalc.x > 0) {
                    Complex projGoal = Complex.mul(destination, Complex.dot(goalc, destination)
                                                                / destination.abs2());
                    Complex destaddition = Complex.sub(projGoal, goalc);
                    destaddition = destaddition.norm().mul(securityDist);
                    destination = Complex.add(goalc, destaddition);

                    destVec = sphere.warp(destination);
                    dist = sphere.diff(self.X.c, destVec);

                    debug(new Circle(avoidGoal, securityDist / sphere.rad), -1);

                }
            }
        }
        double angle = angle(destination);
        if (Math.abs(angle) > 0.3)
            turn(destination, false);
        else {
            // Speed eases off near the stop distance: |dist - touchingDist| of 4 gives 0.5*Fmax, 8
            // or more gives full force, and anything under 0.8 gets the floor of 0.1*Fmax.
            F_l = Math.max(0.1, Math.min(8, Math.abs(dist - touchingDist)) / 8) * Fmax;
            F_r = F_l;
        }

        debug(new Line(this.self.X.c, destVec));
    }

    /**
     * Signed distance of a point to a plane.
     * 
     * @param X
     *        point
     * @param p
     *        point on the plane
     * @param n
     *        normal of the plane
     * @return signed distance
     */
    private double distPtVec(Complex X, Complex p, Complex n) {
        return Complex.vec(Complex.sub(X, p), n) / n.abs();
    }

    Complex vectorDiff(Vector vec1, Vector vec2) {
        Complex vecc1 = sphere.warp(vec1);
        Complex vecc2 = sphere.warp(vec2);
        // Returns vec2 minus vec1 in plane form, the vector from vec1 to vec2.
        Complex ans = vecc2.sub(vecc1);
        return ans;
    }

    /**
     * Get matrix to map coordinates to the current point of view.
     * 
     */
    private void updatePOV() {
        Puck puck;
        // Check if Puck skeleton is in view
        puck = puck(NODE, 0, 2);

        // The NODE pucks at index 0 with 2 or 5 give the reference frame; when the first is not in
        // view, the second's matrix is negated and its b axis flipped instead.
        if (puck != null)
            // On: Puck's X is our point of view
            pov = new Matrix(puck.X);
        else {
            // Off: Invert PuckSkeleton's X matrix and mirror axes
            pov = puck(NODE, 0, 5).X;
            pov = Matrix.neg(pov);
            pov = new Matrix(pov.a, pov.b.neg(), pov.c);
        }
    }

    /**
     * Map a matrix to the current point of view.
     * 
     * @param m
     * @return the mapped matrix for the current point of view
     */
    private Matrix getRelativeCoords(Matrix m) {
        return new Matrix(pov).mulL(m);
    }

    //returns the vector relative to absolute coordinate system
    private Matrix getAbsoluteCoords(Matrix m) {
        return Matrix.inv(pov).mulL(m);
    }

    private Vector getAbsoluteCoords(Vector v) {
        return Vector.mul(v, Matrix.inv(pov));
    }

    private Vector getRelativeCoords(Vector v) {
        // Multiplies by pov, while getAbsoluteCoords multiplies by its inverse, so one undoes the
        // other; messages carry absolute values so units with different pov can share positions.
        return Vector.mul(v, this.pov);
    }

    //Creates a coordinate msg for internal communication (1 position vector = 3 doubles, 2 decimals each)
    private String getMsgCoords(Vector pos) {
        String s = "";
        if (pos == null)
            return "0.00 0.00 0.00";

        // Each component is rounded down to two decimals: 1.237 becomes 1.23, and -1.231 becomes
        // -1.24.
        s += Double.toString(Math.floor(pos.x * 100) / 100) + " ";
        s += Double.toString(Math.floor(pos.y * 100) / 100) + " ";
        s += Double.toString(Math.floor(pos.z * 100) / 100);

        return s;
    }

    private int getIdFromMsg(String msg) {
        return Integer.parseInt(msg.split("\\s")[0]);
    }

    private Vector getVectorFromMsg(String msg, int index) {
        String[] msgTokens = msg.split("\\s");

        double x, y, z;
        // Index 0 reads tokens 1–3, and index 3 reads tokens 10–12.
        int i = 1 + index * 3;//one coordinate vector needs 3 tokens, see "getMsgCoords", 1 is for id

        x = Double.parseDouble(msgTokens[i++]);
        y = Double.parseDouble(msgTokens[i++]);
        z = Double.parseDouble(msgTokens[i]);

        return new Vector(x, y, z);
    }

    /**
     * @param vec
     * @return angle of vector pointed to (in world coordinates) in the relative local coordinate system
     */
    private double angle(Complex vec) {
        // Folds the angle into [-π, π] by one turn of 2π; values already inside are left
        // unchanged.
        double angle = vec.arg();

        if (angle > Math.PI)
            angle -= 2 * Math.PI;
        else if (angle < -Math.PI)
            angle += 2 * Math.PI;
        return angle;
    }

    private double angle(Vector v) {
        Complex vc = sphere.warp(v);
        double angle = angle(vc);
        return angle;
    }
}
