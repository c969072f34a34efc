package game.data;

/**
 * Gold exchange state from packet 10032: seven stats, the two free exchanges used so far and
 * the paid exchange count. Packet 10033 counts each successful exchange up.
 */
public final class ShopConfig {
    public static int statA;
    public static int statB;
    public static int statC;
    public static int statD;
    public static int statE;
    public static int statF;
    public static int statG;
    public static byte freeCountA;
    public static byte freeCountB;
    public static int paidCount;
}
