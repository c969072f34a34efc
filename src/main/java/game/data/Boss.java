/*
 * Reads the boss table once into the static array Boss.all and looks records up by id. load skips
 * a header whose length is given by its first byte, then reads a short record count and fills each
 * record. findById reads Boss.all directly, so load must have run first.
 */
package game.data;

/**
 * Boss 数据表条目。
 *
 * <p>每个 Boss 实例包含 ID、等级、两组 HP/攻击/防御数值、
 * 两组掉落数据以及一个附加值。
 */
public final class Boss {

    /** 全部 Boss 的全局缓存数组 */
    public static Boss[] all = null;
    /** 唯一标识 ID */
    public byte id;
    /** Boss 等级 */
    public byte level;
    /** HP 值（两组） */
    public int hpValues[] = new int[2];
    /** 攻击力（两组） */
    public int atkValues[] = new int[2];
    /** 防御力（两组） */
    public int defValues[] = new int[2];
    /** 掉落类型（两组） */
    public byte dropTypes[] = new byte[2];
    /** 掉落数量（两组） */
    public short dropCounts[] = new short[2];
    /** 掉落 ID */
    public int dropIds[] = new int[1];

    /**
     * 按 ID 查找 Boss。优先通过索引查找，未命中则线性遍历。
     */
    public static Boss findById(int id) {
        Boss l = null;

        // Fast path: the record at index id already carries that id.
        if (id < Boss.all.length && Boss.all[id].id == id) {
            l = Boss.all[id];
        } else if (id >= Boss.all.length) {
            for (int i = 0; i < Boss.all.length; i++) {
                if (Boss.all[i].id == id) {
                    l = Boss.all[i];
                    break;
                }
            }
        } else {
            // Otherwise the search runs from index id to the end, then from 0 up to id. For
            // example, id 5 stored at index 3 fails the first scan and is found by the second.
            for (int i = id; i < Boss.all.length; i++) {
                if (Boss.all[i].id == id) {
                    l = Boss.all[i];
                    break;
                }
            }

            if (l == null) {
                for (int i = 0; i < id; i++) {
                    if (Boss.all[i].id == id) {
                        l = Boss.all[i];
                        break;
                    }
                }
            }
        }

        if (l == null) {
            // A miss is logged on channel 16, and null is returned.
            engine.GeneralUtils.logIfEnabled(16, "DT_Boss 获取不到数据:" + id);
        }

        return (l);
    }

    /**
     * 从数据表文件加载 Boss 数据表。
     */
    public static void load(String path) {
        if (Boss.all == null) {
            engine.ByteStream b = app.table.TableManager.openTable(path);
            byte c = b.readByte();

            // The first byte gives how many header bytes follow; they are read and discarded.
            for (int i2 = 0; i2 < c; i2++) {
                b.readByte();
            }

            short s = b.readShort();
            Boss.all = new Boss[s];

            for (int i = 0; i < s; i++) {
                Boss l = new Boss();
                l.id = b.readByte();
                l.level = b.readByte();

                // hpValues.length is 2, so each pass reads one whole group: hp, atk, def, drop
                // type and drop count. The two groups are interleaved in the file, not stored
                // array by array.
                for (int i2 = 0; i2 < l.hpValues.length; i2++) {
                    l.hpValues[i2] = b.readInt();
                    l.atkValues[i2] = b.readInt();
                    l.defValues[i2] = b.readInt();
                    l.dropTypes[i2] = b.readByte();
                    l.dropCounts[i2] = b.readShort();
                }

                l.dropIds[0] = b.readUnsignedShort();

                Boss.all[i] = l;
            }

            app.table.TableManager.closeTable(b);
        }
    }

}
