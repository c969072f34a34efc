/*
 * Reads the skill table once into Skill.all, taking each record as short id, string name, int
 * price, byte quality and int cost, in that order.
 */
package game.data;

/**
 * 技能数据表条目。
 *
 * <p>每个 Skill 实例包含技能 ID、名称和若干数值。
 */
public final class Skill {

	/** 全部技能的全局缓存数组 */
	public static Skill[] all = null;
	/** 唯一标识 ID */
	public short id;
	/** 技能显示名称 */
	public String name;
	/** 技能价格 */
	public int price;
	/** 技能品质等级 */
	public byte quality;
	/** 技能消耗 */
	public int cost;

	/**
	 * 从数据表文件加载技能数据表。
	 *
	 * @param path 数据表文件路径
	 */
	public static void load(String path) {
		// A second call does nothing, because all is already set.
		if (all == null) {
			engine.ByteStream b = app.table.TableManager.openTable(path);
			int s = app.table.TableManager.skipTableHeader(b);

			all = new Skill[s];

			for (int i = 0; i < s; i++) {
				Skill spell = new Skill();
				spell.id = b.readShort();
				spell.name = b.readString();
				spell.price = b.readInt();
				spell.quality = b.readByte();
				spell.cost = b.readInt();

				all[i] = spell;
			}

			app.table.TableManager.closeTable(b);
		}
	}
}
