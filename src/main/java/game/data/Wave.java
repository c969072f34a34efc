package game.data;

/**
 * 波次分组。
 *
 * <p>每个 Wave 按 id 聚合一组 Spawn2 刷新记录。
 */
public final class Wave {

	/** 全部波次的全局列表 */
	public static engine.ObjectList all = new engine.ObjectList();
	/** 波次 ID */
	public int id;
	/** 波次包含的 Spawn2 记录 */
	public engine.ObjectList members = new engine.ObjectList();

	/**
	 * 按波次 ID 查找 Wave。
	 *
	 * @param id 波次 ID
	 * @return 对应的 Wave 实例，未找到返回 null
	 */
	public static Wave findById(int id) {
		Wave m = null;

		// Linear scan over all.size entries; the first Wave with the id is returned, otherwise
		// null.
		for (int i = 0; i < all.size; i++) {
			m = (Wave) all.items[i];

			if (m.id == id) {
				return (m);
			}
		}

		return (null);
	}
}
