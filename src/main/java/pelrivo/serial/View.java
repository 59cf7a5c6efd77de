package pelrivo.serial;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the world: {@code (view TIME DISK* TEAM*)}, items told apart by their keyword. A NaN time leaves
 * the time unchanged. Read in both directions (controller and simulator).
 */
public class View extends Serial {

	public double time;
	public DiskAbsolute[] disks;
	public Team[] teams;
	/** Local time of arrival in milliseconds, not sent. */
	public long arrival;

	public View(double time, DiskAbsolute[] disks, Team[] teams) {
		this.time = time;
		this.disks = disks;
		this.teams = teams;
	}

	String text() {
		// Discs are written before teams; read accepts them in any order.
		return text("view", time, disks, teams);
	}

	/** Reads the items that follow the keyword. */
	static View read(Items in) {
		double time = in.real();
		List<DiskAbsolute> disks = new ArrayList<>();
		List<Team> teams = new ArrayList<>();
		while (in.more()) {
			Items item = in.list();
			String key = item.atom();
			if (key.equals("team")) {
				teams.add(new Team(item.integer(), item.integer()));
				item.end();
			} else disks.add(DiskAbsolute.read(DiskInfo.getWhat(key), item));
		}
		// arrival is not read and stays 0 here.
		return new View(time, disks.toArray(new DiskAbsolute[0]), teams.toArray(new Team[0]));
	}
}
