package pelrivo.serial;

/**
 * A unit's channel, sent to controllers: {@code (channel T N TEAM NAME COLOR HOST)}. A null name tells that the
 * channel was removed.
 */
public class Channel extends Serial {

	public int t, n;
	public String team, name, host;
	public int color;

	public Channel(int t, int n, String team, String name, int color, String host) {
		this.t = t;
		this.n = n;
		this.team = team;
		this.name = name;
		this.color = color;
		this.host = host;
	}

	/** The removal notice of channel (t, n). */
	public Channel(int t, int n) {
		// Written as (channel T N null null 0 null); the null name marks the removal.
		this(t, n, null, null, 0, null);
	}

	String text() {
		return text("channel", t, n, team, name, color, host);
	}
}
