package game.data;

/**
 * 商店数据表条目。
 *
 * <p>每个 Shop 实例代表一个商店配置，包含商店 ID、组 ID 和商品列表。
 */
public final class Shop {

	/** 全部商店的全局缓存数组 */
	public static Shop[] all = null;
	/** 商店配置唯一标识 ID */
	public short id;
	/** 商店分组 ID */
	public short groupId;
	/** 商品 ID 列表 */
	public short itemIds[];

	/**
	 * 按 ID 查找 Shop。
	 *
	 * @param id 商店 ID
	 * @return 对应的 Shop 实例，未找到返回 null
	 */
	public static Shop findById(int id) {
		Shop s = null;

		// Linear scan where the first match wins.
		for (int i = 0; i < all.length; i++) {
			if (all[i].id == id) {
				s = all[i];
				break;
			}
		}

		return (s);
	}

	/**
	 * 从数据表文件加载商店数据表。
	 *
	 * @param path 数据表文件路径
	 */
	public static void load(String path) {
		if (all == null) {
			engine.ByteStream b = app.table.TableManager.openTable(path);
			int rs = app.table.TableManager.skipTableHeader(b);

			all = new Shop[rs];

			for (int i = 0; i < rs; i++) {
				Shop sc = new Shop();
				sc.id = b.readShort();
				sc.groupId = b.readShort();
				// Records vary in length: this byte count is followed by that many short item ids.
				byte itemCount = b.readByte();

				sc.itemIds = new short[itemCount];

				for (int i1 = 0; i1 < itemCount; i1++) {
					sc.itemIds[i1] = b.readShort();
				}

				all[i] = sc;
			}

			app.table.TableManager.closeTable(b);
		}
	}
}
