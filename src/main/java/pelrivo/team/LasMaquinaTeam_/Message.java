/*
 * A teammate order encoded as five space-separated fields: sender, receiver, intention ordinal,
 * and target x and y floored to three decimals. toString and the String constructor invert each
 * other up to that rounding; a string not splitting into exactly five fields yields ids -1,
 * intention NONE and a null target.
 */
package pelrivo.team.LasMaquinaTeam_;

import pelrivo.math.Complex;

public class Message {
	private int emmeteurId;
	private int recepteurId;
	private Intention intention;
	private Complex target;

	public Message(int eId, int rId, Intention intent, Complex t) {
		emmeteurId = eId;
		recepteurId = rId;
		intention = intent;
		// A null target becomes the origin so toString can always serialize it.
		if (t == null) {
			target = new Complex(0, 0);
		} else {
			target = t;
		}
	}

	public Message(String msg) {
		String[] str = msg.split(" ");
		if (str.length != 5) {
			emmeteurId = -1;
			recepteurId = -1;
			intention = Intention.NONE;
			target = null;
		} else {
			emmeteurId = Integer.parseInt(str[0]);
			recepteurId = Integer.parseInt(str[1]);
			int i = Integer.parseInt(str[2]);
			// The ordinal maps back correctly only if both sides share the same Intention order.
			intention = Intention.values()[i];
			double d1 = Double.parseDouble(str[3]);
			double d2 = Double.parseDouble(str[4]);
			target = new Complex(d1, d2);
		}
	}

	@Override
	public String toString() {
		String str = "";
		str += Integer.toString(emmeteurId) + " ";
		str += Integer.toString(recepteurId) + " ";
		str += Integer.toString(intention.ordinal()) + " ";
		// Floor truncates toward minus infinity: 1.23456 becomes 1.234 and -1.2345 becomes -1.235.
		str += Double.toString((Math.floor(target.x * 1000d) / 1000d)) + " ";
		str += Double.toString((Math.floor(target.y * 1000d) / 1000d));
		return str;
	}

	public int getEmmeteurId() {
		return emmeteurId;
	}

	public void setEmmeteurId(int emmeteurId) {
		this.emmeteurId = emmeteurId;
	}

	public int getRecepteurId() {
		return recepteurId;
	}

	public void setRecepteurId(int recepteurId) {
		this.recepteurId = recepteurId;
	}

	public Intention getIntention() {
		return intention;
	}

	public void setIntention(Intention intention) {
		this.intention = intention;
	}

	public Complex getTarget() {
		return target;
	}

	public void setTarget(Complex target) {
		this.target = target;
	}

}
