/*
 * Advances the discs of a terrain on a sphere through time, in steps cut short by each disc's
 * remaining frame and by the earliest predicted contact between any two discs. At a contact it
 * reflects the pair's momenta, optionally redirects the impact through a light middle disc, glues
 * and pushes apart pairs that touch again within a frame, records an event and applies penalties
 * and ball charging. Discs whose frame has run out then receive queued unit actions and have
 * Coulomb, motor and friction forces accumulated into F and T, which tramer turns into momentum
 * and spin. All per-disc state (p, L, X, trame, temps, collision) is shared between these steps,
 * and each step runs under the terrain's lock.
 */
package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Vector;

class Kernel {

	// Instance variables

    private final double X, M, T;
    private final double PRECISION;
    private final double EPSILON_IMPULSION, EPSILON_COLLISION, EPSILON_COULOMB, ADAPTER_COULOMB;
    private final double MULTI_COLLISION_TEMPS, MULTI_COLLISION_MASSE, SEPARER_ECART;
    private final int SEPARER_ITERATION;
    private final double COLLER_PROPORTION_Y;
    private final double VISCOSITE_EGALITE;
    private final Terrain terrain;
    private final double trame;

	// Constructors

    public Kernel(Terrain terrain, double scale) {
        X = terrain.BALLON_RAYON; // ball radius
        M = terrain.BALLON_MASSE; // standard mass of a ball
        T = terrain.TEMPS_QUOTIENT; // time quotient
        PRECISION = 1e-3; // required simulation precision
        // Scaled by the terrain's mass, radius and time units, so the thresholds keep the same
        // relative size whatever units the terrain uses.
        EPSILON_IMPULSION = PRECISION * M * X / T; // momentum below which a disc is stopped
        EPSILON_COLLISION = PRECISION * X; // resolution of the collision search
        EPSILON_COULOMB = PRECISION * M * X / T / T; // smallest relative Coulomb effects
        ADAPTER_COULOMB = 50.0 * M * X / T / T; // Coulomb force below which the frame is adapted
        MULTI_COLLISION_TEMPS = 1.0; // multiple collision detection time threshold
        MULTI_COLLISION_MASSE = 2.0; // multiple collision detection mass threshold
        SEPARER_ITERATION = terrain.disques.length; // maximum separating recursion depth
        SEPARER_ECART = 0.02 * X; // gap left between separated discs
        COLLER_PROPORTION_Y = 0.8; // proportion of Y in collage velocity conversion
        VISCOSITE_EGALITE = 5.0; // slide friction smoothing factor
        this.terrain = terrain; // simulation field
        // A larger scale gives a shorter frame; for example a scale of 10 gives 1e-3 / 10 = 1e-4.
        trame = PRECISION / scale; // simulation frame length
    }

	// Public methods

    public synchronized double simulate(double duration) {
        // Synchronized on the kernel so that concurrent callers simulate one after another; the
        // returned time can be less than requested when terrain.simulate turns false midway.
        return simuler(duration);
    }

	// Private methods

    private double simuler(double duration) {
        double simulated = 0.0;
        // Each pass takes the terrain lock for one step only, so other threads can read or change
        // the terrain between steps.
        while (terrain.simulate && duration > 0.0) {
            synchronized (terrain) {
                // The step never exceeds any disc's remaining frame, so every frame boundary is
                // reached exactly and not skipped.
                double step = duration;
                for (int i = 0; i < terrain.disques.length; i++) {
                    step = Math.min(terrain.disques[i].trame, step);
                }
                // The search is capped at the step; null means no contact happens before the step
                // ends.
                Collision collision = collision(step);
                if (collision != null) {
                    step = collision.t;
                }
                // Every disc moves by the same step, which keeps all discs at the same simulated
                // time; avancer also consumes their trame.
                for (int i = 0; i < terrain.disques.length; i++) {
                    avancer(terrain.disques[i], step);
                }
                duration -= step;
                simulated += step;
                if (collision != null) {
                    Disque first = collision.A;
                    Disque firstTarget = collision.A;
                    Disque second = collision.B;
                    Disque secondTarget = collision.B;
                    // a light disc caught between two heavier ones passes the impact on
                    if (first.collision == second && second.collision != first && second.temps < trame
                            * MULTI_COLLISION_TEMPS && second.m * MULTI_COLLISION_MASSE < first.m
                            && second.m * MULTI_COLLISION_MASSE < second.collision.m
                            && approchent(first, second.collision)) {
                        separer(first, second);
                        secondTarget = second.collision;
                    }
                    if (second.collision == first && first.collision != second && first.temps < trame
                            * MULTI_COLLISION_TEMPS && first.m * MULTI_COLLISION_MASSE < second.m
                            && first.m * MULTI_COLLISION_MASSE < first.collision.m
                            && approchent(first.collision, second)) {
                        separer(first, second);
                        firstTarget = first.collision;
                    }
                    // The targets equal the colliding pair unless one of the two redirect branches
                    // above replaced one of them.
                    reflecter(firstTarget, secondTarget);
                    // Both discs last touched each other and less than a frame has passed for
                    // each, so the contact repeats; the pair is damped and pushed apart, and both
                    // get a full frame.
                    if (first.collision == second && second.collision == first && first.temps - first.trame < trame
                            && second.temps - second.trame < trame) {
                        coller(first, second);
                        separer(first, second);
                        first.trame = trame;
                        second.trame = trame;
                    }
                    // The partner and its charge at impact are kept so that polarisation and
                    // ralentir can treat the pair specially while temps stays small.
                    first.collision = second;
                    second.collision = first;
                    first.collision_Q = second.Q;
                    second.collision_Q = first.Q;
                    first.temps = 0.0;
                    second.temps = 0.0;

                    terrain.events.addElement(new Event(1, terrain.getIndex( first), terrain.getIndex( second)));
                    // A ball with nonzero t that touches a unit penalizes that unit.
                    if (first.quoi == 2 && first.t != 0 && second.quoi == 3) {
                        punir( (Unite) second);
                    } else if (second.quoi == 2 && second.t != 0 && first.quoi == 3) {
                        punir( (Unite) first);
                    }

                    // A ball with t 0 that touches a ball with nonzero t recharges that ball to
                    // BALLON_CHARGE, and avancer then lets the charge decay again.
                    if (first.quoi == 2 && first.t == 0 && second.quoi == 2
                            && second.t != 0) {
                        second.Q = terrain.BALLON_CHARGE;
                    } else if (second.quoi == 2 && second.t == 0 && first.quoi == 2
                            && first.t != 0) {
                        first.Q = terrain.BALLON_CHARGE;
                    }
                }
                // Actions are applied before evaluer so that the new motor and charge settings
                // already shape this frame's forces.
                for (int i = 0; i < terrain.disques.length; i++) {
                    if (terrain.disques[i].trame == 0.0 && terrain.disques[i].quoi == 3) {
                        actions( (Unite) terrain.disques[i]);
                    }
                }
                // Only discs whose frame ran out get new forces; the others keep the momentum from
                // their last evaluation.
                for (int i = 0; i < terrain.disques.length; i++) {
                    if (terrain.disques[i].trame == 0.0) {
                        evaluer(terrain.disques[i]);
                    }
                }
            }
        }
        return simulated;
    }

    /**
     * A NaN bound disables that side; a NaN value passes through, since both comparisons are
     * false. For example bounds(0, -2, 5) is 0 and bounds(NaN, -2, 5) is -2.
     */
    private static double bounds(double lower, double value, double upper) {
        if (!Double.isNaN(lower) && value < lower) {
            return lower;
        } else if (!Double.isNaN(upper) && value > upper) {
            return upper;
        } else {
            return value;
        }
    }

    /**
     * Each momentum is turned into the contact frame, whose x axis points from the first disc
     * towards the second, with the second's frame negated so both share axes; a positive
     * difference of x components means the gap is shrinking.
     */
    private static boolean approchent(Disque first, Disque second) {
        double angleFirst = angle(first, second), angleSecond = angle(second, first), approach = Complex.sub(Complex.mul(first.p, Complex.
                expi( -angleFirst)), Complex.mul(second.p, Complex.expi( -angleSecond).neg())).x;
        if (approach > 0.0) {
            return true;
        } else {
            return false;
        }
    }

    private static double angle(Disque from, Disque to) {
        return angle(from.X, to.X);
    }

    /**
     * The target centre is carried into the local frame of the source through the inverse
     * orientation, and the argument of that local direction is the bearing of the target as seen
     * from the source.
     */
    private static double angle(Matrix from, Matrix to) {
        return new Complex(Vector.mul(to.c, Matrix.inv(from))).arg();
    }

    /**
     * Forces and torques only accumulate here; tramer consumes them once per frame and resets
     * them.
     */
    private static void force(Disque disque, Complex lever, Complex applied) {
        disque.F = disque.F.add(applied);
        disque.T += Complex.vec(lever, applied);
    }

    /**
     * F and T act as impulse rates: after p += F * duration and L += T * duration, both are
     * cleared so the next frame starts from zero.
     */
    private void tramer(Disque disque, double duration) {
        disque.p = disque.p.add(Complex.mul(disque.F, duration));
        disque.F = new Complex();
        disque.L += disque.T * duration;
        disque.T = 0.0;
    }

    /**
     * Queued actions whose t and n match the unit are taken in queue order and removed; each
     * overwrites only its non-NaN, non-null fields, so a later action overrides an earlier one
     * field by field.
     */
    private void actions(Unite unite) {
        while (true) {
            Action action = null;
            for (int i = 0; i < terrain.actions.size(); i++) {
                Action candidate = (Action) terrain.actions.elementAt(i);
                if (unite.t == candidate.t && unite.n == candidate.n) {
                    action = candidate;
                    break;
                }
            }
            if (action != null) {
                terrain.actions.removeElement(action);
                if (!Double.isNaN(action.polarise)) {
                    unite.aQ = action.polarise;
                }
                if (!Double.isNaN(action.gauche)) {
                    unite.amL = action.gauche;
                }
                if (!Double.isNaN(action.droite)) {
                    unite.amR = action.droite;
                }
                if (action.message != null) {
                    unite.message = action.message;
                }
            } else {
                break;
            }
        }
        appliquerActions(unite);
    }

    private void appliquerActions(Unite unite) {
        // The allowed range shrinks with the stored energy. At half energy and a motor maximum of
        // 10 the cap is 5, and at zero energy both bounds are 0, so charge and motors are forced
        // to 0.
        double ratio = unite.E / terrain.UNITE_ENERGIE_MAX;
        unite.Q = bounds(ratio * terrain.UNITE_CHARGE_MIN, unite.aQ, ratio * terrain.UNITE_CHARGE_MAX);
        unite.mL = bounds(ratio * terrain.UNITE_MOTEUR_MIN, unite.amL, ratio * terrain.UNITE_MOTEUR_MAX);
        unite.mR = bounds(ratio * terrain.UNITE_MOTEUR_MIN, unite.amR, ratio * terrain.UNITE_MOTEUR_MAX);
    }

    /**
     * The order is Coulomb force, motor forces, drag, then one full frame of integration. If
     * polarisation set a frame of its own (a weak total force), that frame is kept; otherwise the
     * zero trame is reset to a full frame.
     */
    private void evaluer(Disque disque) {
        polarisation(disque);
        if (disque.quoi == 3) {
            Unite unite = (Unite) disque;
            force(disque, unite.xmL(), unite.smL().mul(unite.mL));
            force(disque, unite.xmR(), unite.smR().mul(unite.mR));
        }
        ralentir(disque);
        tramer(disque, trame);
        if (disque.trame == 0.0) {
            disque.trame = trame;
        }
    }

    private void punir(Unite unite) {
        // The unit loses all energy, and avancer gives no recharge until the penalty timer has
        // counted down to zero.
        unite.py = terrain.PENALTY;
        unite.E = 0.0;
    }

    /**
     * The drag opposes momentum. During the first VISCOSITE_EGALITE frames after a contact, the
     * component along the line to the partner uses the smaller drag coefficient of the two, while
     * the sideways component keeps the disc's own coefficient. Spin gets a torque proportional to
     * -L.
     */
    private void ralentir(Disque disque) {
        double coefficient = stokes(disque);
        Complex friction = Complex.mul(disque.p, coefficient).neg();
        if (disque.temps < VISCOSITE_EGALITE * trame) {
            double shared = Math.min(coefficient, stokes(disque.collision));
            Complex sharedFriction = Complex.mul(disque.p, shared).neg(), rotation = Complex.
                    expi( -angle(disque, disque.collision));
            friction = friction.mul(rotation);
            sharedFriction = sharedFriction.mul(rotation);
            friction = new Complex(sharedFriction.x, friction.y).mul(Complex.conj(rotation));
        }
        disque.F = disque.F.add(friction);
        double rotationCoefficient = newton(disque), torque = -disque.L * rotationCoefficient;
        disque.T += torque;
    }

    /**
     * Since drag force equals p times this coefficient and p = m v, the result is the Stokes law 6
     * pi eta r v.
     */
    private double stokes(Disque disque) {
        return 6.0 * Math.PI * terrain.VISCOSITE * disque.r / disque.m;
    }

    /**
     * The rotational drag coefficient depends only on viscosity, boundary and mass, not on radius.
     */
    private double newton(Disque disque) {
        return 4.0 * Math.PI * terrain.VISCOSITE / terrain.BOUNDARY / disque.m;
    }

    /**
     * The disc first turns about its own axis by L/J times duration, then rolls along a great
     * circle through an arc of distance / sphere radius, about the axis perpendicular to its
     * centre and its direction of motion.
     */
    private void avancer(Disque disque, double duration) {
        double turn = duration * (disque.L / disque.J), distance = duration * (disque.p.abs() / disque.m), arc = distance
            / terrain.sphere.rad;
        Vector direction = new Vector(disque.p).mul(disque.X);
        Vector axis = Vector.vec(disque.X.c, direction);
        disque.X = disque.X.mulL(Matrix.rotZ(turn));
        disque.X = disque.X.mulR(Matrix.rot(axis, arc));
        // The momentum is counter-rotated by the turn so that it keeps its direction while the
        // local frame spins.
        disque.p = disque.p.mul(Complex.expi( -turn));
        disque.trame -= duration;
        disque.temps += duration;
        if (disque.quoi == 3) {
            Unite unite = (Unite) disque;
            // Energy drops with charge and motor use, rises only while no penalty is active, and
            // is then clamped to 0 to UNITE_ENERGIE_MAX.
            unite.E -= payerCharge(unite, duration);
            unite.E -= payerMoteur(unite, duration);
            if (unite.py == 0.0) {
                unite.E += duration * terrain.RECHARGER;
            }
            unite.E = bounds(0.0, unite.E, terrain.UNITE_ENERGIE_MAX);
            unite.py -= duration;
            unite.py = bounds(0.0, unite.py, Double.POSITIVE_INFINITY);
        } else if (disque.quoi == 2 && disque.t != 0) {
            // Exponential decay: after one BALLON_HALFLIFE the factor is exp(log 0.5) = 0.5.
            disque.Q *= Math.exp(duration / terrain.BALLON_HALFLIFE * Math.log(0.5));
        }
        // Momenta below the threshold are zeroed so that discs come to rest instead of drifting
        // forever.
        if (disque.p.abs() < EPSILON_IMPULSION) {
            disque.p = new Complex();
        }
        // Repeated rotations let rounding errors accumulate, so the orientation is rebuilt each
        // step.
        disque.X = reparer(disque.X);
    }

    /**
     * Cost grows linearly with the charge magnitude and time, for either sign of charge.
     */
    private double payerCharge(Unite unite, double duration) {
        return duration * terrain.UNITE_CHARGE_PAYER * Math.abs(unite.Q);
    }

    private double payerMoteur(Unite unite, double duration) {
        return duration * terrain.UNITE_MOTEUR_PAYER * (Math.abs(unite.mL) + Math.abs(unite.mR));
    }

    /**
     * The third axis, the disc's centre direction, is kept and only normalized; the other two are
     * rebuilt by cross products, giving an orthonormal frame.
     */
    private static Matrix reparer(Matrix matrix) {
        Vector third = matrix.c.norm();
        Vector second = Vector.vec(matrix.c, matrix.a).norm();
        Vector first = Vector.vec(second, third);
        return new Matrix(first, second, third);
    }

    /**
     * Each pair search is capped at the earliest contact found so far, so later pairs only report
     * strictly earlier contacts; on a tie the earlier pair is kept.
     */
    private Collision collision(double limit) {
        Collision found = null;
        double earliest = limit;
        for (int i = 0; i < terrain.disques.length; i++) {
            for (int j = i + 1; j < terrain.disques.length; j++) {
                Disque first = terrain.disques[i], second = terrain.disques[j];
                double time = collision(first, second, earliest);
                if (time < earliest) {
                    earliest = time;
                    found = new Collision(first, second, time);
                }
            }
        }
        return found;
    }

    /**
     * The coarse step is the shorter time either disc needs to travel its own radius; for example
     * r 1, m 1 and |p| 2 give 0.5. A disc at rest uses the limit instead, so two resting discs are
     * checked once, at the limit.
     */
    private double collision(Disque first, Disque second, double limit) {
        double step = Math.min(first.p.zero() ? limit : first.r * first.m / first.p.abs(), second.p.zero() ? limit
                                                                        : second.r * second.m / second.p.abs()),
                reach = first.r + second.r,
                start = 0.0,
                end = start;
        while (start < limit) {
            end = Math.min(start + step, limit);
            Vector positionFirst = position(first, end), positionSecond = position(second, end);
            // Once the discs are within reach at the end of a coarse step, the contact lies
            // between start and end.
            if (terrain.sphere.diff(positionFirst, positionSecond) <= reach) {
                // bisect for the moment of contact
                double low = start, half = end - start;
                // Each halving moves low forward only while the discs are still apart, so low ends
                // as the last tested time before contact, within EPSILON_COLLISION.
                do {
                    half /= 2.0;
                    positionFirst = position(first, low + half);
                    positionSecond = position(second, low + half);
                    if (terrain.sphere.diff(positionFirst, positionSecond) > reach) {
                        low += half;
                    }
                } while (half >= EPSILON_COLLISION);
                return low;
            }
            start = end;
        }
        // The limit itself means no contact was found before it, and the caller's strict
        // comparison then ignores it.
        return limit;
    }

    /**
     * Predicts the centre by rolling straight at the current momentum, ignoring spin and new
     * forces; it uses the same rolling rule as avancer.
     */
    private Vector position(Disque disque, double duration) {
        double distance = duration * (disque.p.abs() / disque.m), arc = distance / terrain.sphere.rad;
        Vector direction = new Vector(disque.p).mul(disque.X);
        Vector axis = Vector.vec(disque.X.c, direction);
        return Vector.mul(disque.X.c, Matrix.rot(axis, arc));
    }

    private void reflecter(Disque first, Disque second) {
        // Both momenta are put in the shared contact frame, where x runs along the line of
        // centres, and then split into a common centre-of-mass part and relative parts; since the
        // parts sum to the total, relativeSecond equals -relativeFirst.
        double angleFirst = angle(first, second), angleSecond = angle(second, first), radiusFirst = first.r, radiusSecond = second.r, massFirst = first.m, massSecond = second.m;
        Complex momentumFirst = Complex.mul(first.p, Complex.expi( -angleFirst)),
                momentumSecond = Complex.mul(second.p, Complex.expi( -angleSecond).neg());
        double inertiaFirst = first.J, inertiaSecond = second.J, spinFirst = first.L, spinSecond = second.L;
        Complex velocity = Complex.add(momentumFirst, momentumSecond).mul(1.0 / (massFirst + massSecond)),
                shareFirst = Complex.mul(velocity, massFirst),
                shareSecond = Complex.mul(velocity, massSecond),
                relativeFirst = Complex.sub(momentumFirst, shareFirst),
                relativeSecond = Complex.sub(momentumSecond, shareSecond);
        // The normal impulse -2 * normal reverses the approach speed, making the collision elastic
        // along the line of centres. The tangential impulse depends on the slip at the contact
        // point, including both spins.
        double normal = relativeFirst.x, tangent = relativeFirst.y, inverseMass = 1.0 / massFirst + 1.0 / massSecond, slip = inverseMass * tangent
                + spinFirst * radiusFirst / inertiaFirst + spinSecond * radiusSecond / inertiaSecond,
                normalImpulse = -2.0 * normal, tangentImpulse = -2.0 * slip / (3.0 * inverseMass);
        Complex impulse = new Complex(normalImpulse, tangentImpulse);
        double spinChangeFirst = tangentImpulse * radiusFirst, spinChangeSecond = tangentImpulse * radiusSecond;
        // The impulse is added to one disc and subtracted from the other, so the total linear
        // momentum is conserved.
        relativeFirst = Complex.add(relativeFirst, impulse);
        relativeSecond = Complex.sub(relativeSecond, impulse);
        spinFirst += spinChangeFirst;
        spinSecond += spinChangeSecond;
        Complex resultFirst = Complex.add(relativeFirst, shareFirst).mul(Complex.expi(angleFirst)),
                resultSecond = Complex.add(relativeSecond, shareSecond).mul(Complex.expi(angleSecond).neg());
        first.p = resultFirst;
        second.p = resultSecond;
        first.L = spinFirst;
        second.L = spinSecond;
        // Both discs take the larger remaining frame and then the complement; for example with
        // trame 1e-3 and remainders 0.4e-3 and 0.7e-3, both become 0.3e-3.
        if (first.trame < second.trame) {
            first.trame = second.trame;
        }
        if (second.trame < first.trame) {
            second.trame = first.trame;
        }
        first.trame = trame - first.trame;
        second.trame = trame - second.trame;
    }

    // moves the disc, pushing along the overlapping neighbours it moves towards; fails at the depth limit
    private boolean move(Disque disque, Matrix rotation, int depth) {
        if (depth == SEPARER_ITERATION) {
            return false;
        } else {
            Matrix target = Matrix.mul(disque.X, rotation);
            boolean free = true;
            for (int i = 0; i < terrain.disques.length; i++) {
                Disque other = terrain.disques[i];
                if (other != disque && terrain.sphere.diff(target.c, other.X.c) < Math.min(disque.r + other.r,
                        terrain.sphere.diff(disque.X.c, other.X.c))) {
                    free &= move(other, rotation, depth + 1);
                }
            }
            if (free) {
                disque.X = target;
            }
            return free;
        }
    }

    private void separer(Disque first, Disque second) {
        // The overlap plus SEPARER_ECART is split in inverse proportion to mass; with masses 1 and
        // 3 the first disc covers 3/4 of the distance and the second 1/4.
        double share = second.m / (first.m + second.m), gap = terrain.sphere.diff(first.X.c, second.X.c) - first.r -
                second.r;
        Vector axis = Vector.vec(first.X.c, second.X.c);
        // Rotations of opposite sign about the axis perpendicular to both centres move the discs
        // apart along their great circle.
        Matrix rotationFirst = Matrix.rot(axis, -share * ( -gap + SEPARER_ECART) / terrain.sphere.rad),
                rotationSecond = Matrix.rot(axis, (1.0 - share) * ( -gap + SEPARER_ECART) / terrain.sphere.rad);
        move(first, rotationFirst, 0);
        move(second, rotationSecond, 0);
    }

    private void coller(Disque first, Disque second) {
        double angleFirst = angle(first, second), angleSecond = angle(second, first);
        Complex momentumFirst = Complex.mul(first.p, Complex.expi( -angleFirst)),
                momentumSecond = Complex.mul(second.p, Complex.expi( -angleSecond).neg());
        // Along the line of centres both discs take the common velocity, which makes that part
        // fully inelastic. Sideways each keeps COLLER_PROPORTION_Y of its own momentum and takes
        // the rest from the shared motion.
        Complex velocity = Complex.add(momentumFirst, momentumSecond).mul(1.0 / (first.m + second.m));
        double proportion = COLLER_PROPORTION_Y, normalFirst = velocity.x * first.m, normalSecond = velocity.x * second.m, tangentFirst = proportion * momentumFirst.y +
                (1.0 - proportion) * velocity.y * first.m, tangentSecond = proportion * momentumSecond.y + (1.0 - proportion) * velocity.y * second.m;
        Complex resultFirst = new Complex(normalFirst, tangentFirst).mul(Complex.expi(angleFirst)),
                resultSecond = new Complex(normalSecond, tangentSecond).mul(Complex.expi(angleSecond).neg());
        first.p = resultFirst;
        second.p = resultSecond;
    }

    private void polarisation(Disque disque) {
        Complex total = new Complex();
        // A disc with no charge feels no Coulomb force, but it still goes through the frame
        // adaptation below.
        if (disque.Q != 0.0) {
            for (int i = 0; i < terrain.disques.length; i++) {
                Disque other = terrain.disques[i];
                if (disque != other) {
                    double charge = other.Q;
                    // For one frame after a contact, the partner's charge at the moment of impact
                    // is used instead of its current charge.
                    if (disque.collision == other && disque.temps < trame) {
                        charge = disque.collision_Q;
                    }
                    if (charge != 0.0) {
                        double angleSource = angle(disque, other), angleOther = angle(other, disque);
                        // The offset runs from this disc's charge point to the other's, expressed
                        // in this disc's frame; the other's xQ is turned by the difference of the
                        // two bearings.
                        Complex offset = Complex.expi(angleSource).mul(terrain.sphere.
                                                        diff(other.X.c, disque.X.c)).
                            sub(disque.xQ()).add(Complex.mul(other.xQ(),
                                Complex.expi(angleSource - angleOther).neg()));
                        double distance = offset.abs();
                        // With charges of equal sign the force points away from the other disc,
                        // assuming coulomb returns a positive value.
                        total = total.add(offset.mul( -coulomb(disque.Q, charge, distance) /
                                         distance));
                    }
                }
            }
        }
        // A weak total force lets this disc share disc 0's remaining frame instead of getting a
        // fresh full frame in evaluer.
        if (total.abs() < ADAPTER_COULOMB) {
            disque.trame = terrain.disques[0].trame;
        }
        force(disque, disque.xQ(), total);
    }

    // sums the contributions of the periodic images on both sides until they become negligible
    private double coulomb(double charge, double otherCharge, double distance) {
        double strength = charge * otherCharge / terrain.PI4EPSILON_0;
        // The distance is wrapped into one period around zero; for example with a period of 10, a
        // distance of 12 becomes 2.
        while (distance < - terrain.sphere.per / 2.0) {
            distance += terrain.sphere.per;
        }
        while (distance > terrain.sphere.per / 2.0) {
            distance -= terrain.sphere.per;
        }
        double positive = 0.0,
                negative = positive,
                index = 0.0,
                term = 0.0;
        // The loop is unrolled four terms at a time, and only the last term of each pass decides
        // whether another pass is needed. The positive side starts at index 0, the nearest image,
        // and the negative side at index 1.
        do {
            positive += 1.0 / (distance + index * terrain.sphere.per) / (distance + index * terrain.sphere.per);
            index += 1.0;
            positive += 1.0 / (distance + index * terrain.sphere.per) / (distance + index * terrain.sphere.per);
            index += 1.0;
            positive += 1.0 / (distance + index * terrain.sphere.per) / (distance + index * terrain.sphere.per);
            index += 1.0;
            term = 1.0 / (distance + index * terrain.sphere.per) / (distance + index * terrain.sphere.per);
            index += 1.0;
            positive += term;
        } while (Math.abs(strength) * term >= EPSILON_COULOMB);
        index = 1.0;
        term = 0.0;
        do {
            negative += 1.0 / (distance - index * terrain.sphere.per) / (distance - index * terrain.sphere.per);
            index += 1.0;
            negative += 1.0 / (distance - index * terrain.sphere.per) / (distance - index * terrain.sphere.per);
            index += 1.0;
            negative += 1.0 / (distance - index * terrain.sphere.per) / (distance - index * terrain.sphere.per);
            index += 1.0;
            term = 1.0 / (distance - index * terrain.sphere.per) / (distance - index * terrain.sphere.per);
            index += 1.0;
            negative += term;
        } while (Math.abs(strength) * term >= EPSILON_COULOMB);
        // Images on the negative side push the other way, so their sum is subtracted.
        return strength * (positive - negative);
    }

    /**
     * Holds the pair that touches first and the contact time, measured from the start of the
     * current step.
     */
    private static class Collision {
        final Disque A, B;
        final double t;

        Collision(Disque first, Disque second, double time) {
            A = first;
            B = second;
            t = time;
        }
    }
}
