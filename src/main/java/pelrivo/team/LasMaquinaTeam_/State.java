/*
 * Ball-possession states that Croyance and Action assign to the agent.
 */
package pelrivo.team.LasMaquinaTeam_;

public enum State {
	HAVE_NO_BALL, HAVE_BALL,
	NEAR_BALL;

}
