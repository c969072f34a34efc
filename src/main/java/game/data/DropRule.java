/*
 * Loads drop rules from a table into nine lists, keyed by each rule's type byte, and answers
 * lookups by type, position, map and tier. load must run before any lookup. Until then
 * findDropRule returns null and findDropItem returns -1.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;
import engine.ObjectList;

public final class DropRule {
    /** 按 type 分桶的掉落表 */
    public static ObjectList[] buckets;
    public short minX;
    public short maxX;
    public byte type;
    public short mapId;
    public int rate;
    public int itemId;
    public byte tier;
    public short weight;

    static {
        DropRule.buckets = null;
    }

    public  DropRule() {
        super();
    }

    public static int findDropItem(int arg1, int arg2, int arg3, byte arg4) {
        DropRule v1 = DropRule.findDropRule(arg1, arg2, arg3, arg4);
        return v1 != null ? (int) v1.itemId : -1;
    }

    /**
     * Scans only the bucket for this type. It returns the first rule whose mapId and tier match
     * and whose inclusive minX..maxX range holds x. With no match it falls back to the bucket's
     * first rule, so any non-empty bucket yields a rule. For rules A (map 5, x 0..10) and B (map
     * 5, x 11..20), x = 15 gives B and x = 30 gives A. type must be 0 to 8.
     */
    public static DropRule findDropRule(int type, int x, int mapId, byte tier) {
        DropRule result = null;
        if (DropRule.buckets != null) {
            ObjectList bucket = DropRule.buckets[type];
            if (bucket.size > 0) {
                for (int i = 0; i < bucket.size; i++) {
                    DropRule rule = (DropRule) bucket.items[i];
                    if (rule.mapId == mapId && x >= rule.minX && x <= rule.maxX && rule.tier == tier) {
                        result = rule;
                        break;
                    }
                }
                if (result == null) {
                    result = (DropRule) bucket.items[0];
                }
            }
        }

        return result;
    }

    public static void load(String arg5) {
        if(DropRule.buckets == null) {
            ByteStream v1 = TableManager.openTable(arg5);
            int v4 = TableManager.skipTableHeader(v1);
            // There are nine buckets, so each record's type byte must be 0 to 8 or the add below
            // throws. A second call does nothing once buckets exist.
            DropRule.buckets = new ObjectList[9];
            int v0 = 0;
            while(v0 < 9) {
                DropRule.buckets[v0] = new ObjectList();
                ++v0;
            }

            int v0_1;
            for(v0_1 = 0; v0_1 < v4; ++v0_1) {
                DropRule v2 = new DropRule();
                v2.minX = v1.readShort();
                v2.maxX = v1.readShort();
                v2.type = v1.readByte();
                v2.mapId = v1.readShort();
                v2.rate = v1.readInt();
                v2.itemId = v1.readInt();
                v2.tier = v1.readByte();
                v2.weight = v1.readShort();
                DropRule.buckets[v2.type].add(v2);
            }

            TableManager.closeTable(v1);
        }
    }
}
