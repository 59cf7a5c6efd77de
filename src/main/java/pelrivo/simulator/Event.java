package pelrivo.simulator;

/**
 * Something that happened between two discs, given by their indices in the terrain;
 * what 1 is a collision.
 */
class Event {

	/**
	 * i and j are indices into Terrain.disques.
	 */
	final int what, i, j;

	Event(int what, int i, int j) {
		this.what = what;
		this.i = i;
		this.j = j;
	}
}
