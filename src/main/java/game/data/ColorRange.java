package game.data;

/**
 * 颜色映射范围表数据。
 *
 * <p>每个颜色范围（minIndex~maxIndex）对应3个颜色值
 * （slotA/slotB/slotC），根据插槽编码选择其中之一。
 */
public final class ColorRange {

    /** 颜色范围最小索引（含） */
    public short minIndex;
    /** 颜色范围最大索引（含） */
    public short maxIndex;
    /** 颜色值A */
    public byte slotA;
    /** 颜色值B */
    public byte slotB;
    /** 颜色值C */
    public byte slotC;

    /** 颜色范围表全局数组 */
    public static ColorRange[] entries = null;

    /**
     * 根据索引和插槽编码查找对应的颜色值。
     *
     * <p>通过 index 定位所属颜色范围，再将 slot 与 Item.animFrame 的两两之和比较：
     * [1]+[0] 用 slotA，[2]+[1] 用 slotB，[2]+[0] 用 slotC。
     *
     * @param index 查找用的索引
     * @param slot 插槽编码
     * @return 对应的颜色值，未找到时返回0
     */
    public static byte lookup(int index, int slot) {
        byte color = 0;

        // The three codes are pairwise sums of Item.animFrame and are recomputed on every call. If
        // two sums are equal, slotA wins because it is tested first.
        int equipSlotA = android.sowrdlengend.main.dangle.Item.animFrame[1] + android.sowrdlengend.main.dangle.Item.animFrame[0];
        int equipSlotB = android.sowrdlengend.main.dangle.Item.animFrame[2] + android.sowrdlengend.main.dangle.Item.animFrame[1];
        int equipSlotC = android.sowrdlengend.main.dangle.Item.animFrame[2] + android.sowrdlengend.main.dangle.Item.animFrame[0];

        /* 线性查找 index 所在的颜色范围 */
        ColorRange range = null;
        // When ranges overlap, the first matching range wins. entries must be loaded before lookup
        // is called.
        for (int i = 0; i < entries.length; i++) {
            if (index >= entries[i].minIndex && index <= entries[i].maxIndex) {
                range = entries[i];
                break;
            }
        }

        if (range != null) {
            if (slot == equipSlotA) {
                color = range.slotA;
            } else if (slot == equipSlotB) {
                color = range.slotB;
            } else if (slot == equipSlotC) {
                color = range.slotC;
            }
        }

        // 0 is returned both when no range contains index and when slot matches none of the three
        // codes.
        return (color);
    }

    /**
     * 从资源文件加载颜色范围表数据。
     *
     * @param fileName 颜色数据表文件路径
     */
    public static void load(String fileName) {
        /* 防止重复加载 */
        if (entries == null) {
            // Once entries is set, a later call with another fileName is ignored.
            engine.ByteStream b = app.table.TableManager.openTable(fileName);
            int recordCount = app.table.TableManager.skipTableHeader(b);

            entries = new ColorRange[recordCount];

            for (int i = 0; i < recordCount; i++) {
                ColorRange cri = new ColorRange();
                cri.minIndex = b.readShort();
                cri.maxIndex = b.readShort();
                cri.slotA = b.readByte();
                cri.slotB = b.readByte();
                cri.slotC = b.readByte();

                entries[i] = cri;
            }

            app.table.TableManager.closeTable(b);
        }
    }
}
