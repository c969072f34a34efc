package game.data;

/**
 * 怪物数据表条目。
 *
 * <p>每个 Monster 代表一种怪物定义，包含名称、属性数值以及关联的 Wave。
 */
public final class Monster {

	/** 各等级对应的经验值数组 */
	public static int levelExp[] = { 60, 70, 80, 90, 105, 120 };

	/** 全部怪物的全局缓存数组 */
	public static Monster[] all = null;
	/** 唯一标识 ID */
	public int id;
	/** 地图 ID */
	public int mapId;
	/** 攻击力 */
	public int attack;
	/** 防御力 */
	public int defense;
	/** 类型 ID，用于查找关联的 Wave */
	public int typeId;
	/** 金币 */
	public int gold;
	/** 移动速度 */
	public short speed;
	/** 体力上限 */
	public short hp;
	/** 提供的经验值 */
	public short exp;
	/** 范围 */
	public short range;
	/** 技能 ID */
	public int skillId;
	/** 怪物名称 */
	public String name;
	/** 稀有级别 */
	public byte rare;
	/** 体型类型 */
	public byte sizeType;
	/** 按 typeId 关联的 Wave，由 load 填充 */
	public Wave category = null;

	/**
	 * 按 ID 查找 Monster。
	 *
	 * @param id 怪物 ID
	 * @return 对应的 Monster 实例，未找到返回 null
	 */
	public static Monster findById(int id) {
		Monster m = null;

		/* 先从下标 id 开始查找，再查找其前面的部分（ID 通常接近数组下标） */
		if (id < 0 || id > all.length) {
			for (int i = 0; i < all.length; i++) {
				if (all[i].id == id) {
					m = all[i];
					break;
				}
			}
		} else {
			// An id equal to all.length also lands here; the upward loop is then empty and the
			// second loop scans every entry.
			for (int i = id; i < all.length; i++) {
				if (all[i].id == id) {
					m = all[i];
					return (m);
				}
			}

			for (int i = 0; i < id; i++) {
				if (all[i].id == id) {
					m = all[i];
					break;
				}
			}
		}

		return (m);
	}

	/**
	 * 从数据表文件加载怪物数据表。
	 *
	 * @param path 数据表文件路径
	 */
	public static void load(String path) {
		if (all == null) {
			// The Wave is looked up only once per record during load, so Waves must already be in
			// Wave.all, which Spawn2.load fills. A miss leaves category null.
			engine.ByteStream b = app.table.TableManager.openTable(path);
			int size = app.table.TableManager.skipTableHeader(b);

			all = new Monster[size];

			for (int i = 0; i < size; i++) {
				Monster mi = new Monster();
				// File order differs from field order: attack comes before mapId, and gold and
				// defense are read as ints.
				mi.id = b.readShort();
				mi.typeId = b.readShort();
				mi.attack = b.readShort();
				mi.mapId = b.readShort();
				mi.gold = b.readInt();
				mi.defense = b.readInt();
				mi.speed = b.readShort();
				mi.hp = b.readShort();
				mi.exp = b.readShort();
				mi.range = b.readShort();
				mi.name = b.readString();
				mi.rare = b.readByte();
				mi.sizeType = b.readByte();

				/* 建立与 Wave 的关联引用 */
				mi.category = Wave.findById(mi.typeId);

				all[i] = mi;
			}

			app.table.TableManager.closeTable(b);
		}
	}
}
