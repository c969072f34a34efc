package game.data;

/**
 * 等级数据表条目。
 *
 * <p>每个 Rank 实例包含 A、B、C、D 四个等级值。
 */
public final class Rank {

    /** 全部等级数据的全局缓存数组 */
    public static Rank[] all = null;
    /** 唯一标识 ID */
    public short id;
    /** 等级值 A */
    public byte levelA;
    /** 等级值 B */
    public byte levelB;
    /** 等级值 C */
    public byte levelC;
    /** 等级值 D */
    public byte levelD;

    /**
     * 按 ID 查找 Rank。优先通过直接索引查找，
     * 未命中再进行线性遍历兜底。
     *
     * @param id 等级 ID
     * @return 对应的 Rank 实例，未找到返回 null
     */
    public static Rank findById(int id) {
        // Fast path when an id sits at its own array position; a miss falls back to a full scan.
        // all must be loaded first, and null is returned when no entry has the id.
        if (id >= 0 && id < all.length && all[id].id == id) {
            return all[id];
        }

        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                return all[i];
            }
        }

        return (null);
    }

    /**
     * 从数据表文件加载等级数据表。
     *
     * @param path 数据表文件路径
     */
    public static void load(String path) {
        if (all == null) {
            engine.ByteStream b = app.table.TableManager.openTable(path);
            int size = app.table.TableManager.skipTableHeader(b);

            all = new Rank[size];

            for (int i = 0; i < size; i++) {
                all[i] = new Rank();
                all[i].id = b.readShort();
                all[i].levelA = b.readByte();
                all[i].levelB = b.readByte();
                all[i].levelC = b.readByte();
                all[i].levelD = b.readByte();
            }
            app.table.TableManager.closeTable(b);
        }
    }

}
