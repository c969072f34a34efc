package game.data;

/**
 * 配方数据表条目。
 *
 * <p>每个 Recipe 实例包含 ID、代码和若干数值参数，可按 ID 或代码查找。
 */
public final class Recipe {

    /** 全部配方的全局缓存数组 */
    public static Recipe[] all = null;
    /** 唯一标识 ID */
    public byte id;
    /** 配方代码 */
    public byte code;
    /** 配方C值 */
    public byte rateC;
    /** 配方D值 */
    public byte rateD;
    /** 速度值 */
    public byte speed;
    /** 幸运值 */
    public byte luck;

    /**
     * 获取配方 ID。
     *
     * @return 唯一标识 ID
     */
    public final int getId() {
        return id;
    }

    /**
     * 从数据表文件加载配方数据表。
     *
     * @param path 数据表文件路径
     */
    public static void load(String path) {
        if (all == null) {
            engine.ByteStream b = app.table.TableManager.openTable(path);
            int size = app.table.TableManager.skipTableHeader(b);

            all = new Recipe[size];

            for (int i = 0; i < size; i++) {
                all[i] = new Recipe();
                // File order is id, code, speed, luck, rateC, rateD, which differs from the field
                // declaration order.
                all[i].id = b.readByte();
                all[i].code = b.readByte();
                all[i].speed = b.readByte();
                all[i].luck = b.readByte();
                all[i].rateC = b.readByte();
                all[i].rateD = b.readByte();
            }
            app.table.TableManager.closeTable(b);
        }
    }

    /**
     * 按 ID 查找 Recipe。
     *
     * @param id 唯一标识 ID
     * @return 对应的 Recipe 实例，未找到返回null
     */
    public static Recipe findById(int id) {
        Recipe w = null;

        // If ids repeat, the first match wins; all must be loaded first.
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                w = all[i];
                break;
            }
        }

        return (w);
    }

    /**
     * 按配方代码查找 Recipe。
     *
     * @param code 配方代码
     * @return 对应的 Recipe 实例，未找到返回null
     */
    public static Recipe findByCode(int code) {
        Recipe rc = null;

        // Codes are matched independently of ids; the first record with the code is returned.
        for (int i = 0; i < all.length; i++) {
            if (all[i].code == code) {
                rc = all[i];
                break;
            }
        }

        return (rc);
    }

}
