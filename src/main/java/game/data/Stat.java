/*
 * Reads the stat table once into Stat.all; each record is a short id, four two-value int ranges
 * and an int weight.
 */
package game.data;

/**
 * 属性数据表条目。
 *
 * <p>每个 Stat 实例包含属性 ID、A/B/C/D 四组二元数值和一个权重值。
 */
public final class Stat {

    /** 全部属性的全局缓存数组 */
    public static Stat[] all = null;
    /** 唯一标识 ID */
    public int id = 0;
    /** A 组数值 */
    public int rangeA[] = new int[2];
    /** B 组数值 */
    public int rangeB[] = new int[2];
    /** C 组数值 */
    public int rangeC[] = new int[2];
    /** D 组数值 */
    public int rangeD[] = new int[2];
    /** 属性权重值 */
    public int weight = 0;

    /**
     * 从数据表文件加载属性数据表。
     *
     * @param path 数据表文件路径
     */
    public static void load(String path) {
        if (all == null) {
            engine.ByteStream b = app.table.TableManager.openTable(path);
            int rs = app.table.TableManager.skipTableHeader(b);

            all = new Stat[rs];

            for (int i = 0; i < rs; i++) {
                Stat o = new Stat();
                // The short id is sign-extended into the int field.
                o.id = b.readShort();

                // Index 0 of all four arrays is read before index 1, so the file order is A0, B0,
                // C0, D0, A1, B1, C1, D1.
                for (int i1 = 0; i1 < 2; i1++) {
                    o.rangeA[i1] = b.readInt();
                    o.rangeB[i1] = b.readInt();
                    o.rangeC[i1] = b.readInt();
                    o.rangeD[i1] = b.readInt();
                }

                o.weight = b.readInt();

                all[i] = o;
            }

            app.table.TableManager.closeTable(b);
        }
    }
}
