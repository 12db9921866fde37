/**
 * Flags the game sets for the MIDlet's loop to act on.
 */
public final class GameFlags {
    /**
     * Set by the menus' exit; the loop then ends the MIDlet.
     */
    public static volatile boolean exitRequested = false;
}
