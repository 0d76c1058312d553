/**
 * The game's record of play, kept on the phone: no server is asked.
 */
public class GameServerClient {
    /** Weapon uses spent by the player's units. */
    public static int usesSpent;

    /**
     * Levels from 10 on are the hard ones, where enemies no longer catch up with the player's
     * team.
     */
    public static boolean isHighLevel(int levelId) {
        // Levels 9 and below still have enemies catch up; level 10 is the first that does not.
        return levelId >= 10;
    }
}
