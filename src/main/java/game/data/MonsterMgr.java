package game.data;

/**
 * The six reward values of a stage query answered with status 3 (packet 10021).
 */
public final class MonsterMgr {
    public static int[] rewardValues = new int[6];
}
