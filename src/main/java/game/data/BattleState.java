package game.data;

/**
 * Holds the value that Quest type 22 copies into a quest's progress.
 */
public final class BattleState {
    public static int value = 0;
}
