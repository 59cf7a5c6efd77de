package pelrivo.serial;

/**
 * The score of a team: {@code (team T SCORE)}.
 */
public class Team extends Serial {

	/**
	 * Read only inside a view, by View.read; there is no deserialize of its own.
	 */
	public int t;
	public int score;

	public Team(int t, int score) {
		this.t = t;
		this.score = score;
	}

	String text() {
		return text("team", t, score);
	}
}
