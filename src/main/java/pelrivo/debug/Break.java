package pelrivo.debug;

/**
 * A break point: the controller pauses a running game when a unit sends one.
 */
public class Break extends Debug {
}
