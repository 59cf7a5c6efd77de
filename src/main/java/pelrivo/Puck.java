package pelrivo;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.serial.DiskInfo;

/**
 * Something to exchange information with controllers.
 *
 * <p>These items are identified by their type, team and name index.
 * </p>
 *
 * @see        Unit
 */
public class  Puck {
    /**
     * Type codes for the what field.
     */
    public static final int NODE = 1;
    public static final int BALL = 2;
    public static final int UNIT = 3;

    /**
     * Type text from DiskInfo, then team and index, e.g. id(UNIT, 2, 5) ends in " 2 5".
     */
    public static String id(int what, int t, int n) {
        return DiskInfo.putWhat(what) + " " + t + " " + n;
    }

    /** Identifier of type, team and name. */
    public final String id     ;
    /** Type of this item. */
    public final int    what   ;
    /** Team of this item. */
    public final int    t      ;
    /** Id of this item in team. */
    public final int    n      ;

    /** Radius of this item. */
    public final double r      ;
    /** Mass of this item. */
    public final double m      ;

    /** Rotation and position matrix. */
    public       Matrix X      ;
    /** Status message. */
    public       String message;

    /** Copy constructor. */
    public Puck(Puck puck) {
        // A null argument yields type, team and index 0 with a fresh matrix and no message.
        this (
        (puck == null) ? 0          :  puck.what   ,
        (puck == null) ? 0          :  puck.t      ,
        (puck == null) ? 0          :  puck.n      ,
        (puck == null) ? new Matrix() :  puck.X      ,
        (puck == null) ? 0.0        :  puck.r      ,
        (puck == null) ? 0.0        :  puck.m      ,
        (puck == null) ? null       :  puck.message
         );
    }

    /**
     * ID constructor.
     */
    public Puck(int what, int t, int n) {
        this(what, t, n, new Matrix(), 0.0, 0.0, null);
    }

    /**
     * Full constructor.
     *
     * @param what    {@link #NODE}, {@link #BALL} or {@link #UNIT}.
     * @param t       team index.
     * @param n       name index.
     * @param matrix  rotation and position matrix.
     * @param r       radius.
     * @param m       mass.
     * @param message status message.
     */
    public Puck(int what, int t, int n,
            Matrix matrix, double r, double m, String message
        ) {
        this.what    = what;
        this.t       = t   ;
        this.n       = n   ;
        // A null matrix stays null.
        this.X       = (matrix  == null) ? null
                                      : new Matrix(matrix);
        this.r       = r   ;
        this.m       = m   ;
        this.message = (message == null) ? null
                                      : new String(message);
        // Computed once from the final type, team and index.
        this.id      = id(what, t, n);
    }

    /** Check type, team and name. */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Puck)) {
            return false;
        }
        Puck puck = (Puck)o;
        // Equality ignores matrix, radius, mass and message.
        return equals(puck.what, puck.t, puck.n);
    }

    /** Check type only. */
    public boolean equals(int what) {
        return this.what == what;
    }

    /** Check type and team. */
    public boolean equals(int what, int t) {
        return this.what == what
            && this.t    == t      ;
    }

    /** Check type, team and name. */
    public boolean equals(int what, int t, int n) {
        return this.what == what
            && this.t    == t
            && this.n    == n      ;
    }

    /** Check identifier. */
    public boolean equals(String id) {
        if (id == null) {
            return false;
        }
        // The argument is trimmed before comparison.
        return this.id.equals(id.trim());
    }

    /** Based on <code>equals()</code> decision. */
    public int hashCode() {
        // Keeps only bits 16-23 of what, 8-15 of t and 0-7 of n, e.g. what 3, t 2, n 5 gives 5;
        // equal triples always give equal hashes.
        return (what & 0xFF0000)
             + (t    & 0x00FF00)
             + (n    & 0x0000FF);
    }

    /** Identifier combined with position, size and message. */
    public String toString() {
        // A null matrix prints as "null".
        return this.getClass().getName() + "["
             + "("+id+") "
             + "X="+((X == null)
             ? ""+X
             : ""+Sphere.euler(X))
             + " r="+format(r)
             + " m="+format(m)
             + ((message == null)
             ?  ""
             : (" "+DiskInfo.putString(message)))
             + "]";
    }

    static String format(double d) {
        // Falls back to plain double text when no shared format is set.
        return Complex.format == null ? ""+d
                                     : Complex.format.format(d);
    }
}
