package game.data;

/**
 * 刷新点数据表条目。
 *
 * <p>每个 Spawn2 实例代表一条刷新记录，加载后按 id 归入对应的 Wave。
 */
public final class Spawn2 {

	/** 全部刷新点的全局缓存数组 */
	public static Spawn2[] all = null;
	/** 所属 Wave 的 ID */
	public int id;
	/** 刷新点类型 */
	public byte kind;
	/** 刷新点参数1 */
	public int param1;
	/** 刷新点参数2 */
	public int param2;
	/** 刷新点参数3 */
	public int param3;
	/** 刷新点参数4 */
	public int param4;
	/** 关联的物品实例 */
	public android.sowrdlengend.main.dangle.Item monster = null;

	/**
	 * 从数据表文件加载刷新点数据表，并将每条记录归入对应的 Wave。
	 *
	 * @param path 数据表文件路径
	 */
	public static void load(String path) {
		if (all == null) {
			engine.ByteStream b = app.table.TableManager.openTable(path);
			int s = app.table.TableManager.skipTableHeader(b);

			all = new Spawn2[s];

			for (int i = 0; i < s; i++) {
				Spawn2 se = new Spawn2();
				// The id is read as an int, unlike the short ids of the other tables.
				se.id = b.readInt();
				se.kind = b.readByte();
				se.param1 = b.readInt();
				se.param2 = b.readInt();
				se.param3 = b.readInt();
				se.param4 = b.readInt();
				all[i] = se;
			}

			app.table.TableManager.closeTable(b);

			/* 按 ID 将刷新点归入 Wave，不存在时新建 */
			for (int i = 0; i < all.length; i++) {
				Spawn2 spawnJ = all[i];
				// Records sharing an id join one Wave in file order. The Wave is created the first
				// time its id is seen and appended to the shared Wave.all.
				Wave wi = Wave.findById(spawnJ.id);
				if (wi == null) {
					wi = new Wave();
					wi.id = spawnJ.id;
					Wave.all.add(wi);
				}
				wi.members.add(spawnJ);
			}
		}
	}
}
