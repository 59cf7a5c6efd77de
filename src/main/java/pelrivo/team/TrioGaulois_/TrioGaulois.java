/*
 * Builds the team: three Gaulois units named Marc, Cedric and Breton with identities 0, 1 and 2
 * and one shared colour, started from main.
 */
package pelrivo.team.TrioGaulois_;

import pelrivo.Team;

public class TrioGaulois extends Team
{
    public void close()
    {
        super.close();
    }

    /**
     * No arguments uses defaults, one gives the name, two add a colour parsed as hex, such as
     * EEAAAA.
     */
    public static void main( String args[] )
    {
        if( args.length == 0 )
        {
            new TrioGaulois().show();
        } else if( args.length == 1 )
        {
            new TrioGaulois( args[ 0 ] ).show();
        } else
        {
            new TrioGaulois( args[ 0 ], Integer.parseInt( args[ 1 ], 16 ) ).show();
        }
    }

    public TrioGaulois()
    {
        this( null );
    } /* constructeurs c'est pour pouvoir changer d'appelation */

    public TrioGaulois( String name )
    {
        this( name, 0xEEAAAA ); // couleur basik
    } /* idem */

    public TrioGaulois( int color )
    {
        this( null, color );
    } /* idem */

    public TrioGaulois( String name, int color )
    {
        // A null or empty name falls back to "Trio Gaulois".
        super( ( name == null || name.isEmpty() ? "Trio Gaulois" : name ) );

        this.add( new Gaulois( null, "Marc", color, Gaulois.MARC ) );
        this.add( new Gaulois( null, "Cedric", color, Gaulois.CEDRIC ) );
        this.add( new Gaulois( null, "Breton", color, Gaulois.BRETON ) );
    }
}
