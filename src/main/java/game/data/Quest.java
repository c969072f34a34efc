/*
 * Loads quests once, sorts them by order and advances them when the game reports events. onEvent
 * takes an event type plus an object whose class depends on that type. For each unfinished quest
 * of the same type it updates progress or sets done, then fires the map triggers of kind 13 for
 * the hero. progress, done and stage are not read from the file, so every quest starts at 0.
 * findById and onEvent read all directly, so load must have run first.
 */
package game.data;

import app.table.GameMap;

/**
 * 任务/成就数据表条目。
 *
 * <p>每个 Quest 实例代表一个任务或成就，包含完成状态、
 * 触发条件、目标参数和任务文本描述。
 */
public final class Quest {

    /** 全部任务/成就的全局缓存数组 */
    public static Quest[] all = null;
    /** 唯一标识 ID */
    public short id;
    /** 完成条件类型（决定在哪种游戏事件发生时检测完成） */
    public byte type;
    /** 任务目标值 */
    public short target;
    /** 附加参数（short） */
    public short argShorts[];
    /** 附加参数（int） */
    public int argInts[];
    /** 附加参数（byte） */
    public byte argBytes[];
    /** 条件数据（含义随任务类型而定） */
    public byte[] conditions = new byte[2];
    /** 当前完成度（进行中的数量累计） */
    public short progress;
    /** 是否已完成（0=未完成, 1=已完成） */
    public byte done;
    /** 任务阶段 */
    public byte stage;
    /** 排序序号，加载后按此升序排列 */
    public short order;
    /** 任务显示名称 */
    public String name;
    /** 任务描述文本 */
    public String description;

    /**
     * 按 ID 查找 Quest。
     *
     * @param id 唯一标识 ID
     * @return 对应的 Quest 实例，未找到返回null
     */
    public static Quest findById(int id) {
        Quest t = null;

        // Linear scan in sorted order; the first quest with a matching id wins.
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                t = all[i];
                break;
            }
        }

        return (t);
    }

    /**
     * 游戏事件触发后的任务完成检测。
     *
     * <p>遍历类型与事件相符且尚未完成的任务，按类型更新进度并判断是否完成，
     * 每个被检测的任务都会触发一次任务状态刷新。
     *
     * @param type 游戏事件类型
     * @param p 事件关联的对象（根据 type 不同可能是 BattleUnit 或 Item）
     * @param n 事件数值参数
     * @param ac 额外参数
     * @return 始终返回 null
     */
    public static Quest onEvent(int type , Object p, int n , int ac) {
        Quest t = null;
        Quest c = null;

        // Quests are visited in their sorted order, so triggers fire in that order too.
        for (int i = 0; i < all.length; i++) {
            t = all[i];

            /* 不匹配的事件类型或已完成的任务跳过 */
            if (t.type != type || t.done != 0) {
                continue;
            }

            switch (type) {
            case 1:
                {
                    // For type 1 the caller passes a BattleUnit; n and ac are not used.
                    android.sowrdlengend.main.dangle.BattleUnit br = (android.sowrdlengend.main.dangle.BattleUnit) p;
                    // Completes once the unit's level reaches target.
                    if (br.getLevel() >= t.target && t.done == 0) {
                        t.done = 1;
                    }
                }
                break;
            case 20:
            case 21:
                // Types 20 and 21 sum n across events. For example, progress 40 plus n 15 reaches
                // target 50 and completes.
                t.progress += n;
                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;
            case 9:
                {
                    // Each flag starts true and is cleared when an empty slot is found in its
                    // rows: white for rows 0-1, purple for 2-3, yellow for 4-6. empty stays true
                    // only if no slot in any row is null.
                    boolean empty = true;
                    boolean white = true;
                    boolean purple = true;
                    boolean yellow = true;

                    android.sowrdlengend.main.dangle.BattleUnit qr = (android.sowrdlengend.main.dangle.BattleUnit) p;
                    // Both loops use the actual row lengths, so rows past 6 affect only empty.
                    for (int i1 = 0; i1 < qr.runeGrid.length; i1++) {
                        for (int j = 0; j < qr.runeGrid[i1].length; j++) {
                            if (qr.runeGrid[i1][j] == null) {
                                empty = false;

                                /* 记录空位所在的槽位组 */
                                if (i1 >= 0 && i1 <= 1) {
                                    white = false;
                                } else if (i1 >= 2 && i1 <= 3) {
                                    purple = false;
                                } else if (i1 >= 4 && i1 <= 6) {
                                    yellow = false;
                                }
                            }
                        }
                    }

                    /* 所有槽位都已装备 */
                    if (empty == true && t.conditions[0] == 3) {
                        t.done = 1;
                    }

                    /* 槽位 4~6 都已装备 */
                    if (yellow == true && t.conditions[0] == 2) {
                        t.done = 1;
                    }

                    /* 槽位 0~1 都已装备 */
                    if (white == true && t.conditions[0] == 1) {
                        t.done = 1;
                    }

                    /* 槽位 2~3 都已装备 */
                    if (purple == true && t.conditions[0] == 0) {
                        t.done = 1;
                    }
                }
                break;
            case 10:
                {
                    // The count is rebuilt from the whole bag on every event and is not stored in
                    // progress. For example, target 2 with two matching items completes.
                    int count = 0;
                    // Each item's quality must equal conditions[0]. conditions[1] picks
                    // weapons (0) or armour (1); any other value counts nothing.
                    byte primary = t.conditions[0];
                    byte secondary = t.conditions[1];

                    android.sowrdlengend.main.dangle.BattleUnit po = (android.sowrdlengend.main.dangle.BattleUnit) p;
                    for (int i1 = 0; i1 < po.bagPages.length; i1++) {
                        for (int j = 0; j < po.bagPages[i1].length; j++) {
                            /* 跳过空位 */
                            if (po.bagPages[i1][j] == null) {
                                continue;
                            }

                            android.sowrdlengend.main.dangle.Item qf = po.bagPages[i1][j];

                            /* 按种类匹配，并要求副值等于 primary */
                            if (secondary == 0 && android.sowrdlengend.main.dangle.Item.isWeaponKind(qf) == 1 && qf.getQuality() == primary) {
                                count++;
                            } else if (secondary == 1 && android.sowrdlengend.main.dangle.Item.isArmorKind(qf) == 1 && qf.getQuality() == primary) {
                                count++;
                            }
                        }
                    }

                    /* 符合条件的物品数量达到目标 */
                    if (count >= t.target) {
                        t.done = 1;
                    }
                }
                break;
            case 2:
            case 3:
                {
                    android.sowrdlengend.main.dangle.Item i3 = (android.sowrdlengend.main.dangle.Item) p;
                    short v = 0;

                    // Type 3 compares the item's strengthen, type 2 its quality.
                    if (type == 3) {
                        v = i3.getStrengthen();
                    } else if (type == 2) {
                        v = i3.getQuality();
                    }

                    /* 物品类别不符合条件时不计入 */
                    boolean fail = false;
               		// conditions[1] is 9 to accept any item, 10 to require a weapon, 11 to require
               		// armour; any other value must equal the item's info.level.
               		switch (t.conditions[1]) {
                   	case 9:
                        fail = false;
                        break;
                 	case 10:
                        if (android.sowrdlengend.main.dangle.Item.isWeaponKind(i3) == 0) {
                            fail = true;
                            break;
                        }
                       	break;
                 	case 11:
                    	if (android.sowrdlengend.main.dangle.Item.isArmorKind(i3) == 0) {
                            fail = true;
                            break;
                        }
                     	break;
                 	default:
                     	if (i3.info.level != t.conditions[1]) {
                          	fail = true;
                          	break;
                      	}
                     	break;
               		}
               		// A failed category check leaves the switch, but the trigger call below still
               		// runs for this quest.
               		if (fail == true) {
                        break;
                    }

                    // With conditions[0] 1, each qualifying event adds one, and the quest
                    // completes only when progress equals target exactly. With 2, it completes
                    // when the item's value equals target: strengthen 5 meets target 5, but 6 does
                    // not.
                    if (t.conditions[0] == 1) {
                        t.progress += 1;
                        if (t.progress == t.target) {
                            t.done = 1;
                        }
                    } else if (t.conditions[0] == 2) {
                        if (v == t.target) {
                            t.done = 1;
                        }
                    }
                }
                break;
            case 4:
                {
                    android.sowrdlengend.main.dangle.Item ex = (android.sowrdlengend.main.dangle.Item) p;

                    // conditions[0] 1 sums the amounts of gold items and 2 those of exp (4005) items;
                    // other items leave progress unchanged.
                    if (t.conditions[0] == 1) {
                        if (android.sowrdlengend.main.dangle.Item.isMoney(ex) == 1) {
                            // getStat gives the amount added, so gold pickups of 300 and 250 reach
                            // a target of 500.
                            t.progress += ex.getStat();
                            if (t.progress >= t.target) {
                                t.done = 1;
                            }
                        }
                    } else if (t.conditions[0] == 2) {
                        if (android.sowrdlengend.main.dangle.Item.isSpecialKind5(ex) == 1) {
                            t.progress += ex.getStat();
                            if (t.progress >= t.target) {
                                t.done = 1;
                            }
                        }
                    }
                }
                break;
            case 7:
                // Type 7 counts events whose ac equals conditions[1]; n is ignored.
                if (ac == t.conditions[1]) {
                    t.progress += 1;
                    if (t.progress >= t.target) {
                        t.done = 1;
                    }
                }
                break;
            case 5:
                // Types 5 and 8 count every matching event by one, regardless of p, n and ac.
                t.progress += 1;
                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;

            case 8:
                t.progress += 1;
                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;

            case 22:
                // Type 22 replaces progress with BattleState.value instead of adding to it; the
                // cast keeps only the low 16 bits.
                t.progress = (short) BattleState.value;
                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;

            case 23:
                // Type 23 adds n only when ac matches conditions[0], but the total is checked on
                // every type 23 event.
                if (t.conditions[0] == ac) {
                    t.progress += n;
                }

                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;


            case 24:
                byte primaryHp = t.conditions[0];
                byte hpType = t.conditions[1];

                android.sowrdlengend.main.dangle.Item item = (android.sowrdlengend.main.dangle.Item) p;
                // A null item adds nothing; otherwise getMaxHp must equal conditions[0] and
                // getUnitType must equal conditions[1].
                if (item != null && android.sowrdlengend.main.dangle.BattleUtils.getMaxHp(item) == primaryHp && android.sowrdlengend.main.dangle.BattleUtils.getUnitType(item) == hpType) {
                    t.progress += n;
                }

                if (t.progress >= t.target) {
                    t.done = 1;
                }
                break;
            }

            // Runs once per quest that passed the filter, even if nothing changed; three matching
            // quests give three calls.
            GameMap.runTriggersOf(13, android.sowrdlengend.main.dangle.BattleUnit.hero);
        }

        return (c);
    }

    /**
     * 从数据表文件加载任务数据表，并按 order 排序。
     *
     * @param path 数据表文件路径
     */
    public static void load(String path) {
        if (all == null) {
            engine.ByteStream b = app.table.TableManager.openTable(path);
            // skipTableHeader leaves the stream at the first record and returns the record count.
            int s = app.table.TableManager.skipTableHeader(b);

            all = new Quest[s];

            for (int i = 0; i < s; i++) {
                // The read order here must match the file exactly; one wrong read shifts every
                // later record.
                Quest t = new Quest();
                t.id = b.readShort();
                t.name = b.readString();
                t.description = b.readString();
                t.type = b.readByte();
                t.target = b.readShort();
                t.conditions[0] = b.readByte();
                t.conditions[1] = b.readByte();
                t.argShorts = new short[3];
                t.argInts = new int[3];
                t.argBytes = new byte[3];
                // Three interleaved groups of short, int and byte follow, 7 bytes each.
                for (int i2 = 0; i2 < 3; i2++) {
                    t.argShorts[i2] = b.readShort();
                    t.argInts[i2] = b.readInt();
                    t.argBytes[i2] = b.readByte();
                }
                t.order = b.readShort();

                all[i] = t;
            }

            app.table.TableManager.closeTable(b);

            /* 按 order 排序 */
            for (int i = 0; i < all.length; i++) {
                // Selection sort: each pass finds the smallest order from i onward and swaps it
                // into position i.
                int minIdx = -1;
                short minOrder = -1;
                for (int j = i; j < all.length; j++) {
                    Quest t = all[j];
                    // Because of <=, ties pick the last candidate, so equal orders do not keep
                    // their load order. For example, orders 2, 1, 1 at positions 0 to 2 put
                    // position 2 first.
                    if (minOrder == -1 || t.order <= minOrder) {
                        minOrder = t.order;
                        minIdx = j;
                    }
                }
                if (minOrder != -1) {
                    Quest temp = all[i];
                    all[i] = all[minIdx];
                    all[minIdx] = temp;
                }
            }

        }
    }
}
