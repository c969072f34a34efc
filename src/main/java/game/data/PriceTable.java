package game.data;

import android.sowrdlengend.main.dangle.Item;

/**
 * Recharge price lists. GameMain.loadResources fills them once from tb_paycentre, tb_paycentre2
 * and tb_paycentre3 while rechargeIds is still null; packet 10031 then replaces them with the
 * server's lists.
 */
public final class PriceTable {
    /** tb_paycentre rows: recharge id, amount and bonus. */
    public static int[] rechargeIds;
    public static int[] rechargeAmounts;
    public static int[] rechargeBonus;
    /** tb_paycentre2 rows: gift id and state. */
    public static int[] giftIds;
    public static int[] giftStates;
    /** tb_paycentre3 rows: item id and count, with the Item built from them. */
    public static int[] itemIds;
    public static int[] itemCounts;
    public static Item[] items;
}
