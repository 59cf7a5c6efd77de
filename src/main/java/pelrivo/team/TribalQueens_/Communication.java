/*
 * Converts pucks to a string of fixed 20-character records and back, one record per array slot.
 * The public methods loop over the array or the string and pass each record to a private helper.
 * Parsing depends on the writer keeping that width and layout.
 */
package pelrivo.team.TribalQueens_;

import pelrivo.Puck;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * se charge de traduire les infos(position etc...) des pucks en String et inversement.
 */
public class Communication {

	public static String pucksToString(Puck[] pucks) {
		
		
		String str = "";
		
		for (Puck p : pucks)
			str = str + puckToString(p);
		
		
		return str;
		
	}


	private static String puckToString(Puck p) {
		
		String str = "" ;
		
		StringWriter stat = new StringWriter();
		PrintWriter pw = new PrintWriter(stat);
		
		// A null puck becomes "null" right-aligned in 20 characters, so its record starts with a
		// space, which is how the reader tells it apart.
		if (p !=null) {
			
			str += p.what ;
			if (p.message != null && p.message.equals("desactive"))
				str += 9 ;
			else
				str += p.t ;
			str += p.n ;
			
			if (p.X != null) 
			{
				Vector euler = Sphere.euler(p.X);
				// Each angle prints as sign, digit, point and two decimals (for example +1.57), so
				// three angles and two spaces fill 17 characters after the three one-digit fields.
				pw.printf("%+1.2f %+1.2f %+1.2f",euler.x,euler.y,euler.z);
			}
			else
			{
				pw.printf("%17s","null");
			}
		}
		else
		{
			pw.printf("%20s","null");
		}
	
		str += stat.toString() ;
		
		return str ;
	}
	
	private static Puck puckFromString(String str) {

		Puck p = null ;
		
		if (!str.substring(0,1).equals(" ")) {
			
			int what = Integer.parseInt(str.substring(0,1)) ;
			int t = Integer.parseInt(str.substring(1,2)) ;
			int n = Integer.parseInt(str.substring(2,3)) ;
			Matrix X = null ;
			
			if (! str.substring(3).contains("null")) {
				// Commas become points because printf follows the default locale, which may write
				// decimals with a comma.
				String[] info = str.substring(3).replace(",",".").split(" ");
				X = Sphere.euler(new Vector(Double.parseDouble(info[0]),Double.parseDouble(info[1]),Double.parseDouble(info[2])));
			}
			
			p = new Puck(what,t,n,X,0,0,"");
		}
		
		return p ;
		
	}

	public static Puck[] pucksFromString(String str){
		
		int nb = str.length()/20 ;
		Puck[] pucks = new Puck[nb] ;
		
		for (int i = 0; i < pucks.length; i++) 
			pucks[i] = puckFromString(str.substring(20*i,20*i+20));
		
		
		return pucks;
	}
	

}
