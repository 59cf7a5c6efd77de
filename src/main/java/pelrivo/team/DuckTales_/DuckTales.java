/*
 * Builds a three-unit team of two Tick units, named Tick and Trick, and one Track unit; main opens
 * it under the name Duck Tales.
 */
package pelrivo.team.DuckTales_;

import pelrivo.Application;
import pelrivo.Team;

public class DuckTales extends Team {

	@Override
	public void close() {
		super.close();
	}
	
	public static void main(final String[] args) {
		Application.setBounds();
		new DuckTales("Duck Tales").show();
	}
	
	public DuckTales() {
		this(null);
	}
	public DuckTales(final String name) {
		this(name,-1);
	}
	public DuckTales(final int color) {
		this(null,color);
	}
	public DuckTales(final String name,final int color) {
		// A null or empty name falls back to Duck Tales.
		super((name != null && !name.isEmpty())? name : "Duck Tales", null /* AUTHOR SHOW<String> */, "Alex Sample, Robin Example" /* AUTHOR REAL<String> */, null /* AUTHOR EMAIL<String> */);
		
		// A negative color selects a fixed default color for each unit.
		add(new Tick("Tick",(color < 0)? 0xFF00 : color));
		add(new Tick("Trick",(color < 0)? 0xFF00 : color));
		add(new Track((color < 0)? 0x44FF : color));
	}
}
