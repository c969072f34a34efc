/*
 * Serializes the hero and world state into thirteen numbered segment buffers, packs them into one
 * save file per account and slot, and reads them back. updateSave picks segments by a bit mask,
 * and updateSaveSlot rebuilds each chosen segment into its cached ByteStream. The whole set is
 * then written with a header, a per-segment key string and an MD5 trailer; exportSave builds the
 * same layout in memory. loadGame reverses this: it reads the header, copies each segment into the
 * cache and hands it to the matching load method, with saveVersion choosing between older and
 * newer layouts. Saving is skipped while the nestable saveEnabled counter is zero or below, or
 * while the touch toggle is off; separate small files hold the game config and the account
 * strings.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;
import engine.ByteStream;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.ObjectList;
import game.data.DropRule;
import game.data.Monster;
import game.data.PathNode;
import game.data.Quest;
import game.data.Rule;
import game.data.TaskNpcLink;

public final class SaveManager {
    /**
     * Passed to saveFileName as the index by loadGame and updateSave, and used by importSave to
     * pick which optionTexts entry receives the imported key.
     */
    public static byte saveSlot = 0;               // 存储槽 - 当前读取什么文件档案
    /**
     * Set by loadHeader from the file's first int; the load methods compare it against thresholds
     * such as 1015, 1021, 1026 or 1030 to pick the older or newer layout, while the save methods
     * test GameConfig.version instead.
     */
    public static int saveVersion = 0;             // 存档版本号

    /**
     * saveHeader pre-increments it before writing it, and loadHeader overwrites it with the stored
     * value, so after loading a file with sequence 7 the next save writes 8.
     */
    public static int saveSeq = 0;             //最新的存档记录;
    public static byte[] slotFlags = new byte[2];
    /**
     * importSave stores the imported key at index saveSlot, so with two entries saveSlot must be 0
     * or 1 when that method runs.
     */
    public static String[] optionTexts = new String[]{"人物(空)", "人物(空)"};
    public static int[][] mapTable = new int[2][6];
    public static String[] placeholders = new String[]{"", ""};

    /**
     * lockSave and unlockSave move this counter down and up, so two nested locks starting from 1
     * give -1, and two unlocks are needed before updateSave does anything again.
     */
    public static int saveEnabled = 1;                //存档开放功能标记（不大于0则禁止存档）
    public static byte saveSlotCount = 5;

    /**
     * updateSaveSlot tests bit (1 << slot), so segment 12 depends on bit 0x1000; clearing a bit
     * keeps that segment's previous cached bytes, which updateSave still writes to the file.
     */
    public static int updateMask = 0xFFFFFFFF;             //更新存档掩码, 每一位对应一个存档分段

    /**
     * Thirteen cached segment buffers created lazily by ensureSaveSlots; null means no segment
     * exists yet, which makes updateSave build all of them. loadGame fills them from the file, so
     * segments that are not refreshed survive the next save unchanged.
     */
    public static ByteStream[] saveSlots = null;            //存档各状态数据

    /**
     * Summed by tickAutoSave from GameConfig.baseTime and reset to 0 once it reaches
     * autoSaveInterval.
     */
    public static long autoSaveElapsed = 0;                 //自动存档累积耗时
    public static long autoSaveInterval = 60000;            //自动存档间隔 - 60s

    /**
     * 删除空存档
     *
     * @param slotIndex 存档槽位
     * @return 1: 存档不存在或为空, 0: 存档有内容
     */
    public static byte deleteSave(int slotIndex) {
        // Starts at 1 so that a missing file reports the same result as an empty one.
        byte tmp = 1;
        ByteStream temp = ByteStream.openCacheFile(saveFileName(slotIndex));
        if (temp != null) {
            // An empty file is deleted after save() is called on the opened stream; a file with
            // content is kept and reported as 0.
            if (temp.length <= 0) {
                temp.save();
                ByteStream.deleteFile(saveFileName(slotIndex));
            } else {
                temp.save();
                tmp = 0;
            }
        }
        return tmp;
    }

    /**
     * Reads one item in the layout saveObject writes: a presence byte (0 returns null), a short
     * class id and an int of flags. Unless the file is version 1015 or older and the kind is 6,
     * these are followed by a quality byte, an int, an enchant byte for version 1023 and later,
     * and a byte count of int attributes. classInfo[0] chooses how the item is constructed. The
     * loaders in this class release the previous occupant of a cell before storing the result.
     */
    public static Item loadObject(ByteStream stream) {
        boolean hasObject = stream.readByte() != 0;
        if (hasObject) {
            Item itemObject = null;
            // Masking with 0xFFFF treats the stored short as unsigned, so a stored -1 becomes
            // 65535 before it is split.
            int classId = stream.readShort() & 0xFFFF;
            int[] classInfo = Item.splitId(classId);
            int flags = stream.readInt();
            int stackCount = 0;
            // Files of version 1015 or older stored kind-6 items with no further fields, matching
            // saveObject, which omits them when the build version is 1015 or lower; such items are
            // rebuilt from the table with only the action flags.
            if (saveVersion <= 1015 && classInfo[0] == 6) {
                itemObject = Item.createFromTable(classInfo[1]);
                itemObject.setAction(flags);
            } else {
                byte objType = stream.readByte();
                int subType = stream.readInt();
                int extraData = 0;
                if (saveVersion >= 1023) {
                    extraData = stream.readByte();
                }
                // One byte holds the attribute count written by saveObject; each attribute follows
                // as an int.
                int length = stream.readByte();
                switch (classInfo[0]) {
                    case 6:
                        itemObject = BattleUtils.createUnitById(classInfo[1]);
                        itemObject.setQuality(objType);
                        itemObject.setStrengthen(subType);
                        // A nonzero count replaces the attrs array the factory created with the
                        // stored values; a zero count keeps the factory's attributes.
                        if (length != 0) {
                            itemObject.attrs = null;
                            itemObject.attrs = new int[length];
                            for (int i = 0; i < length; i++) {
                                itemObject.attrs[i] = stream.readInt();
                            }
                        }
                        break;
                    case 7:
                        itemObject = BattleUtils.createUnit(classInfo[1]);
                        itemObject.setQuality(objType);
                        itemObject.setStrengthen(subType);
                        if (length != 0) {
                            itemObject.attrs = null;
                            itemObject.attrs = new int[length];
                            for (int i = 0; i < length; i++) {
                                itemObject.attrs[i] = stream.readInt();
                            }
                        }
                        break;
                    default:
                        // For the remaining kinds, the stored ints are passed to the factory
                        // rather than assigned afterwards; with none stored, null is passed
                        // instead.
                        if (length != 0) {
                            stackCount = length;
                            int[] valueList = new int[stackCount];
                            for (int i = 0; i < stackCount; i++) {
                                valueList[i] = stream.readInt();
                            }
                            itemObject = Item.createItemByKind(classId, objType, subType, flags, valueList);
                        } else {
                            itemObject = Item.createItemByKind(classId, objType, subType, flags, null);
                        }
                        // Kind 2 items also receive quality and strengthen from the stored fields,
                        // in addition to passing them to the factory.
                        if (itemObject.info.kind == 2) {
                            itemObject.setQuality(objType);
                            itemObject.setStrengthen(subType);
                        }
                        itemObject.setEnchant(extraData);

                        // When an enchant value is present, attrs[1] is capped at the value
                        // DropRule.findDropItem returns for the item's level, icon, first
                        // attribute and enchant. For example, attrs[1] of 40 with a returned 25
                        // becomes 25, while 20 stays 20. This step needs attrs to hold at least
                        // two entries.
                        if (extraData > 0) {
                            int randomDelay = DropRule.findDropItem(itemObject.info.level, itemObject.info.iconId, itemObject.attrs[0], itemObject.getEnchant());
                            itemObject.attrs[1] = (itemObject.attrs[1] > randomDelay ? randomDelay : itemObject.attrs[1]);
                        }
                        break;
                }
            }
            return itemObject;
        }
        return null;
    }

    public static void deleteArchive() {
        // Always targets slot index 0, whatever saveSlot currently holds.
        String fileName = SaveManager.saveFileName(0);
        GeneralUtils.logIfEnabled(4, "删除存档:" + fileName);
        ByteStream.deleteFile(fileName);
    }

    // 临时打开存档开关后更新存档, 再恢复原来的开关状态
    public static void updateSaveSafe(int updateType, int v) {
        // Forces the touch toggle to 1 so that updateSave's toggle check passes, then restores the
        // previous value; the saveEnabled counter still applies during the call.
        byte touch = GameMain.debugToggles[GameMain.touchFlag];
        GameMain.debugToggles[GameMain.touchFlag] = 1;
        updateSave(v);
        GameMain.debugToggles[GameMain.touchFlag] = touch;
    }

    /**
     * Writes an item for loadObject: 0 for null; otherwise 1, the key id as a short and the action
     * value. Quality, strengthen, enchant and a counted attribute list follow when the build
     * version is above 1015 or the kind is not 6. The count is written as 0 when Item.isTypeA
     * returns 1 or attrs is null, so such items reload with the factory's attributes.
     */
    public static void saveObject(Item item, ByteStream stream) {
        int i = 0;
        if (item == null) {
            stream.writeByte((byte) 0);
        } else {
            stream.writeByte((byte) 1);
            stream.writeShort((short) Item.getKeyId(item));
            stream.writeInt(item.getActionValue());
            if (GameConfig.version > 1015 || item.info.kind != 6) {
                stream.writeByte(item.getQuality());
                stream.writeInt((int) item.getStrengthen());
                stream.writeByte(item.getEnchant());
                if (Item.isTypeA(item) != 1 && item.attrs != null) {
                    stream.writeByte((byte) item.attrs.length);
                    for (; i < item.attrs.length; i++) {
                        stream.writeInt(item.attrs[i]);
                    }
                } else {
                    stream.writeByte((byte) 0);
                }
            }
        }
    }

    /**
     * Reads segment 8. Files up to version 1026 embed the full map event and register data through
     * loadMapData; newer files hold only the map id and dirty flag, and their triggers come from
     * segment 11. Both paths then read the hero position, the toggle bytes, the pause and clear
     * flags, and from version 1021 the transport table.
     */
    private static void loadMapStory(ByteStream saveSlot, BattleUnit unit) {
        GeneralUtils.logIfEnabled(4, "load process,Load_MapStoryProcess:" + saveSlot.position + "/" + saveSlot.length);
        if (saveVersion <= 1026) {
            loadMapData(saveSlot);
            unit.posX = (short) saveSlot.readInt();
            unit.posY = (short) saveSlot.readInt();
        } else {
            short mapId = saveSlot.readShort();
            GameMap.dirtyFlag = saveSlot.readByte();
            unit.posX = (short) saveSlot.readInt();
            unit.posY = (short) saveSlot.readInt();
            // Setting switchRequest entries 0, 1 and 5 queues a change to the stored map rather
            // than loading it here; loadMapData does the same for older files.
            GameMain.switchRequest[0] = 1;
            GameMain.switchRequest[1] = mapId;
            GameMain.switchRequest[5] = 1;
        }

        // A count that differs from the live toggle array is only printed as a stack trace;
        // reading continues with the saved count.
        byte length = saveSlot.readByte();
        if (length != GameMain.debugToggles.length) {
            try {
                throw new Exception("Load_MapStoryProcess 长度不同");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i2 = 0; i2 < length; i2++) {
            GameMain.debugToggles[i2] = saveSlot.readByte();
        }
        GameMain.pauseFlag = saveSlot.readByte();
        GameMain.clearAllFlag = saveSlot.readByte();

        if (saveVersion >= 1021) {
            loadTransport(saveSlot);
        }
    }

    /**
     * 存档保存: 角色的各个分段
     *
     * @param out
     * @param o
     * @param i
     */
    private static void saveUnitPart(ByteStream out, BattleUnit o, int i) {
        // Writes one hero segment selected by number. 0 holds identity, position, name, account
        // strings, stats and abilities; 1 holds bag pages and equipment positions; 2 holds the
        // rune grid, flag arrays and item-cache references. 3 holds skills and the action queue, 5
        // quest tasks, 6 achievements, and 7 skill bar and entry references. Other numbers,
        // including 4, write nothing and leave that buffer empty. Each case must match its
        // loader's read order field for field.
        int j, k, m;
        switch (i) {
            case 0: {
                out.writeInt(o.objectId);
                out.writeInt(o.allianceMask);
                out.writeShort(o.template.id);
                out.writeInt(o.frameSet.id);
                out.writeShort(o.posX);
                out.writeShort(o.posY);
                out.writeByte(o.bindSlot);
                out.writeByte(o.direction);
                // A null name is stored as the literal text "null", which loadObjAttr reads back
                // as that string.
                if (o.displayName == null) {
                    out.writeString("null");
                } else {
                    out.writeString(o.displayName);
                }
                out.writeInt(o.lastHitIndex);
                out.writeInt(o.vipLevel);
                out.writeInt((int) o.strengthenLockEnd);
                out.writeByte(o.strengthenLock);
                out.writeString(AggroManager.loginId);
                out.writeString(AggroManager.loginPassword);

                // The count comes before the values so that loadObjAttr can compare it with the
                // live array; values are written through getStat and restored with setStatValue.
                out.writeInt(o.baseStats.length);
                for (k = 0; k < o.baseStats.length; k++) {
                    out.writeInt(o.getStat(k));
                }
                out.writeInt(o.abilities.length);
                for (j = 0; j < o.abilities.length; j++) {
                    out.writeInt(o.abilities[j]);
                }

                int extraCount = o.regenB;
                int extraCost = BattleUnit.counter;
                BattleUnit.resetCounters();
            }
            break;
            case 1: {
                out.writeInt(o.bagPages.length);
                for (k = 0; k < o.bagPages.length; k++) {
                    out.writeInt(o.bagPages[k].length);
                    for (m = 0; m < o.bagPages[k].length; m++) {
                        saveObject(o.bagPages[k][m], out); // 背包格子里的道具
                    }
                }
                // Equipped items are stored as bag coordinates rather than as objects: a 1 flag,
                // then the page and cell of the bag slot holding the same instance. Loading
                // therefore links the equipment back to the bag item instead of creating a copy.
                out.writeInt(o.equipList.length);

                for (k = 0; k < o.equipList.length; k++) {
                    if (o.equipList[k] != null) {
                        out.writeByte((byte) 1);
                        // The search continues after a match, while the loader reads exactly one
                        // page byte and one cell byte per flagged slot, so each equipped item is
                        // expected to sit in exactly one bag cell.
                        for (m = 0; m < o.bagPages.length; m++) {
                            for (int n = 0; n < o.bagPages[m].length; n++) {
                                if (o.equipList[k] == o.bagPages[m][n]) {
                                    out.writeByte((byte) m);
                                    out.writeByte((byte) n);
                                }
                            }
                        }
                    } else {
                        out.writeByte((byte) 0);
                    }
                }
            }
            break;
            case 2: {
                // Both grid dimensions are written; loadRuneItems reads the row count and, from
                // version 1030, discards the column count and uses a fixed 7.
                out.writeInt(o.runeGrid.length);
                out.writeInt(o.runeGrid[0].length);
                for (k = 0; k < o.runeGrid.length; k++) {
                    for (m = 0; m < o.runeGrid[k].length; m++) {
                        saveObject(o.runeGrid[k][m], out);
                    }
                }

                out.writeByte((byte) o.sightFlags.length);
                out.writeBytes(o.sightFlags);

                out.writeByte((byte) o.dataBlock.length);
                out.writeBytes(o.dataBlock);

                out.writeByte((byte) o.pathMap.length);
                out.writeBytes(o.pathMap);

                // Records by identity which cache row currentItems points to; it stays 0 when no
                // row matches.
                byte slotIndex = 0;

                for (k = 0; k < o.itemCache.length; k++) {
                    if (o.currentItems == o.itemCache[k]) {
                        slotIndex = (byte) k;
                    }
                    for (m = 0; m < o.itemCache[k].length; m++) {
                        if (o.itemCache[k][m] != null) {
                            // Cached items are written as their BattleUtils.findUnitIndex result
                            // plus one, keeping 0 for an empty cell; loadRuneItems turns that
                            // number back into a rune grid cell.
                            out.writeShort((short) (BattleUtils.findUnitIndex(o, o.itemCache[k][m]) + 1));
                        } else {
                            out.writeShort((short) 0);
                        }
                    }
                }
                out.writeByte(slotIndex);
            }
            break;
            case 3: {
                // Each skill record is a code short, an activated byte, a level int, a value int,
                // an adjusted-time int, a timer byte and an unlocked byte, the order in which
                // loadSkillObj reads them.
                j = o.skills.size;
                out.writeInt(j);
                for (int l = 0; l < j; ++l) {
                    SkillState skill = (SkillState) o.skills.items[l];
                    out.writeShort(skill.template.code);
                    out.writeByte(skill.activated);
                    out.writeInt(skill.level);
                    skill.getValue();
                    out.writeInt(skill.getValue());
                    out.writeInt((int) skill.getAdjustedTime());
                    out.writeByte(skill.timerActive);
                    out.writeByte(skill.unlocked);
                }

                // The action queue is stored as skill codes only, after a one-byte count, and is
                // resolved back through findSkill on load.
                out.writeByte((byte) o.actionQueue.size);
                for (int l = 0; l < o.actionQueue.size; ++l) {
                    out.writeShort(((SkillState) o.actionQueue.items[l]).template.code);
                }
            }
            break;
            case 5: {
                // The counter width is taken from the first task, so questTasks must not be empty;
                // loadTaskObj reads that width for every task, so all tasks are expected to share
                // it.
                out.writeInt(o.questTasks.length);
                out.writeInt(o.questTasks[0].counters.length);

                for (k = 0; k < o.questTasks.length; k++) {
                    out.writeShort(o.questTasks[k].config.id);
                    out.writeByte(o.questTasks[k].state);

                    for (m = 0; m < o.questTasks[k].counters.length; m++) {
                        out.writeByte(o.questTasks[k].counters[m]);
                    }
                }
                out.writeInt(PathNode.targetId);
            }
            break;
            case 6: {
                out.writeShort((short) Quest.all.length);
                for (k = 0; k < Quest.all.length; k++) {
                    Quest q = Quest.all[k];
                    // From build 1025 each achievement carries its id, so loadAchievement can
                    // match records by id instead of by array position.
                    if (GameConfig.version >= 1025) {
                        out.writeShort(q.id);
                    }
                    out.writeShort(q.progress);
                    out.writeByte(q.done);
                    out.writeByte(q.stage);
                }
            }
            break;
            case 7: {
                // Skill bar slots are stored as a presence byte plus a skill code; entry slots are
                // stored as a presence byte plus an encoded bag position.
                for (k = 0; k < o.skillSlots.length; k++) {
                    for (m = 0; m < o.skillSlots[k].length; m++) {
                        if (o.skillSlots[k][m].content == null) {
                            out.writeByte((byte) 0);
                        } else {
                            out.writeByte((byte) 1);
                            out.writeShort(((SkillState) (o.skillSlots[k][m].content)).template.code);
                        }
                    }
                }

                for (k = 0; k < o.entries.length; k++) {
                    if (o.entries[k].content == null) {
                        out.writeByte((byte) 0);
                    } else {
                        out.writeByte((byte) 1);
                        int[] b0 = o.findSlotPosition((Item) o.entries[k].content, (byte) 4);
                        int column = b0[0];
                        // The position is packed as b0[1] times 5 plus b0[0], so b0 = {3, 2}
                        // stores 13; loadOtherObj uses that number directly as an index into
                        // bagPages[1].
                        out.writeShort((short) (b0[1] * 5 + column));
                    }
                }

                o.experience += 2;
                out.writeInt(o.experience);
            }
            break;
            default:
                break;
        }
    }

    // 地图、剧情与UI状态的存档分段
    private static void saveObjectPart(ByteStream stream, BattleUnit player, int channel, int index) {
        // Segment 9 stores each open panel's id, active flag and action result, then the available
        // flags and the state table, each preceded by its count. Any other index, which is segment
        // 8, stores the map id, dirty flag and position, then the toggles, the pause and clear
        // flags, and the transport table. Builds up to 1026 also write the map events and script
        // registers inline here; newer builds put them in segment 11.
        int i = 0;
        int j;
        switch (index) {
            case 9:
                stream.writeByte((byte) DangleScreen.panels.size);
                for (j = 0; j < DangleScreen.panels.size; j++) {
                    DangleScreen o = ((DangleScreen) DangleScreen.panels.items[j]);
                    stream.writeByte((byte) o.screenId);
                    stream.writeByte(o.activeFlag);
                    stream.writeByte(o.actionResult);
                }
                stream.writeInt(DangleScreen.availableFlags.length);
                for (j = 0; j < DangleScreen.availableFlags.length; j++) {
                    stream.writeByte((byte) DangleScreen.availableFlags[j]);
                }
                stream.writeByte((byte) DangleScreen.stateTable.length);
                for (; i < DangleScreen.stateTable.length; i++) {
                    stream.writeByte((byte) DangleScreen.stateTable[i]);
                }
                break;
            default:
                if (GameConfig.version <= 1026) {
                    stream.writeShort(GameMap.current.map.mapId);
                    stream.writeByte(GameMap.dirtyFlag);
                    stream.writeInt(GameMap.mapEvents.length);
                    for (j = 0; j < GameMap.mapEvents.length; j++) {
                        stream.writeByte((byte) GameMap.mapEvents[j].data.length);
                        for (int a = 0; a < GameMap.mapEvents[j].data.length; a++) {
                            stream.writeByte(GameMap.mapEvents[j].data[a]);
                        }

                        stream.writeByte((byte) GameMap.mapEvents[j].links.size);
                        for (int a = 0; a < GameMap.mapEvents[j].links.size; a++) {
                            int[] objId = (int[]) GameMap.mapEvents[j].links.items[a];
                            stream.writeInt(objId[0]);
                            stream.writeInt(objId[1]);
                        }
                        stream.writeByte(GameMap.mapEvents[j].dirty);
                    }
                    stream.writeInt(ScriptEngine.globalRegs.length);
                    for (j = 0; j < ScriptEngine.globalRegs.length; j++) {
                        stream.writeInt(ScriptEngine.globalRegs[j]);
                    }
                    stream.writeInt((int) player.posX);
                    stream.writeInt((int) player.posY);
                } else if (GameMain.stage == 0) {
                    stream.writeShort(GameMap.current.map.mapId);
                    stream.writeByte(GameMap.dirtyFlag);
                    System.out.println("存档玩家坐标1:" + (int) player.posX + "," + (int) player.posY);
                    stream.writeInt((int) player.posX);
                    stream.writeInt((int) player.posY);
                } else {
                    System.out.println("存档玩家坐标2:" + AggroManager.curTileX + "," + AggroManager.curTileY);
                    stream.writeShort((short) AggroManager.curMapId);
                    stream.writeByte(GameMap.dirtyFlag);
                    stream.writeInt(AggroManager.curTileX);
                    stream.writeInt(AggroManager.curTileY);
                }

                stream.writeByte((byte) GameMain.debugToggles.length);
                for (; i < GameMain.debugToggles.length; i++) {
                    stream.writeByte(GameMain.debugToggles[i]);
                }
                stream.writeByte(GameMain.pauseFlag);
                stream.writeByte(GameMain.clearAllFlag);
                saveTransport(stream);
                break;
        }
    }

    /**
     * 把外部存档数据写入文件, 并记录当前槽位的角色名
     */
    public static void importSave(byte[] tempStream, String key, String saveKey) {
        // The bytes are written unchanged to the file named by key; only the option text for the
        // current saveSlot is updated, and the cached segment buffers are not touched.
        GeneralUtils.logIfEnabled(4, "SaveNetEx,size:" + tempStream.length);
        ByteStream stream = ByteStream.createWriter(key, 1);
        stream.writeBytes(tempStream);
        stream.save();

        byte s = saveSlot;
        optionTexts[s] = saveKey;
    }

    /**
     * 加载游戏配置
     */
    public static void loadConfig() {
        // A missing file keeps the defaults, and an empty file is closed and deleted. Otherwise
        // the fields are read in saveConfig's order, gated by the stored version: flags only from
        // 1031, Act_Mode only from 1020.
        ByteStream loadConfig = ByteStream.openCacheFile("gameConfig.dat");
        int i, j;
        if (loadConfig != null) {
            if (loadConfig.length > 0) {
                //读取版本
                int tmp_ver = loadConfig.readInt();
                //皮肤配置
                j = loadConfig.readInt();
                // Row and cell counts come from the file, so they must fit the live tables; each
                // cell is stored as an int but kept as a byte.
                for (i = 0; i < j; i++) {
                    int tmp_j = loadConfig.readInt();
                    for (int k = 0; k < tmp_j; k++) {
                        GameConfig.skinTable[i][k] = (byte) loadConfig.readInt();
                    }
                }
                //游戏画面配置
                j = loadConfig.readInt();
                for (i = 0; i < j; i++) {
                    int tmp_j = loadConfig.readInt();
                    for (int k = 0; k < tmp_j; k++) {
                        GameConfig.displayTable[i][k] = (byte) loadConfig.readInt();
                    }
                }

                if (tmp_ver >= 1031) {
                    j = loadConfig.readInt();
                    for (i = 0; i < j; i++) {
                        GameConfig.flags[i] = loadConfig.readByte();
                    }
                }

                if (tmp_ver >= 1020) {
                    AggroManager.Act_Mode = loadConfig.readInt();
                }
                // applyDisplayConfig runs only on this successful path, after the display table
                // has been filled.
                loadConfig.save();
                GameConfig.applyDisplayConfig();
                return;
            }
            loadConfig.save();
            ByteStream.deleteFile("gameConfig.dat");
        }
    }

    /**
     * Writes the config file that loadConfig reads: the current version, then the skin and display
     * tables as a row count, per-row lengths and int cells, then the flag bytes with their count,
     * and finally Act_Mode. The version comes first because loadConfig decides which later fields
     * to read from it.
     */
    public static void saveConfig() {
        int i;
        ByteStream stream = ByteStream.createWriter("gameConfig.dat", 1);

        stream.writeInt(GameConfig.version);

        stream.writeInt(GameConfig.skinTable.length);
        for (i = 0; i < GameConfig.skinTable.length; i++) {
            stream.writeInt(GameConfig.skinTable[i].length);
            for (int j = 0; j < GameConfig.skinTable[i].length; j++) {
                stream.writeInt((int) GameConfig.skinTable[i][j]);
            }
        }
        stream.writeInt(GameConfig.displayTable.length);
        for (i = 0; i < GameConfig.displayTable.length; i++) {
            stream.writeInt(GameConfig.displayTable[i].length);
            for (int j = 0; j < GameConfig.displayTable[i].length; j++) {
                stream.writeInt((int) GameConfig.displayTable[i][j]);
            }
        }
        stream.writeInt(GameConfig.flags.length);
        for (i = 0; i < GameConfig.flags.length; i++) {
            stream.writeByte(GameConfig.flags[i]);
        }
        stream.writeInt(AggroManager.Act_Mode);
        stream.save();
    }

    /**
     * Writes segment 11 for builds after 1026. For each map event it writes the data bytes and
     * link pairs, each with a one-byte count, plus the event's dirty byte, and then the script
     * global registers; loadMapTriggers reads the same layout.
     */
    private static void saveMapTriggers(ByteStream stream) {
        int i;
        stream.writeInt(GameMap.mapEvents.length);
        for (i = 0; i < GameMap.mapEvents.length; i++) {
            stream.writeByte((byte) GameMap.mapEvents[i].data.length);
            for (int a = 0; a < GameMap.mapEvents[i].data.length; a++) {
                stream.writeByte(GameMap.mapEvents[i].data[a]);
            }
            stream.writeByte((byte) GameMap.mapEvents[i].links.size);
            for (int j = 0; j < GameMap.mapEvents[i].links.size; j++) {
                int[] objId = (int[]) GameMap.mapEvents[i].links.items[j];
                stream.writeInt(objId[0]);
                stream.writeInt(objId[1]);
            }
            stream.writeByte(GameMap.mapEvents[i].dirty);
        }
        stream.writeInt(ScriptEngine.globalRegs.length);
        for (i = 0; i < ScriptEngine.globalRegs.length; i++) {
            stream.writeInt(ScriptEngine.globalRegs[i]);
        }
    }

    /**
     * 分段保存的过程
     *
     * @param slot_Idx 需要更新的分段掩码
     */
    public static void updateSave(int slot_Idx) {
        // Refreshes the segments selected by slot_Idx, then rewrites the whole file from all 13
        // cached buffers. Bit 8 refreshes hero segments 0, 1, 7, 2, 3 and 12. Otherwise single
        // bits pick segments: 0x2000 gives 12, 0x800 gives 11, 0x400 gives 10, 0x10 gives 1, 0x20
        // gives 2 and 6, 0x80 gives 0, 0x100 gives 3, 0x200 gives 7, and 0x40 gives the map group.
        // Bits 4 and 1 then add the full hero group and the map group. Mask 0, as tickAutoSave
        // passes, only rewrites the file.
        int i;
        if (saveEnabled <= 0) {
            return;
        }
        // Nothing is saved while the touch toggle is zero; updateSaveSafe lifts this for a single
        // call.
        if (GameMain.debugToggles[GameMain.touchFlag] != 0) {
            ByteStream.beginKeyScope();
            // With no cache yet, all 13 segments are built regardless of the mask, so the first
            // save writes a complete file.
            if (saveSlots == null) {
                System.out.println("  ============================更新存档:ALL======================");
                for (i = 0; i < 13; i++) {
                    updateSaveSlot(i, 0);
                }
            } else {
                if ((slot_Idx & 8) != 0) {
                    System.out.println("  ============================更新存档:对象ALL======================");
                    updateSaveSlot(0, 0);
                    updateSaveSlot(1, 0);
                    updateSaveSlot(7, 0);
                    updateSaveSlot(2, 0);
                    updateSaveSlot(3, 0);
                    updateSaveSlot(12, 0);
                } else {
                    if ((slot_Idx & 0x2000) != 0) {
                        System.out.println("  ============================更新存档:临时背包======================");
                        updateSaveSlot(12, 0);
                    }
                    if ((slot_Idx & 0x800) != 0) {
                        System.out.println("  ============================更新存档:寄存器信息======================");
                        updateSaveSlot(11, 0);
                    }
                    if ((slot_Idx & 0x400) != 0) {
                        System.out.println("  ============================更新存档:副本信息======================");
                        updateSaveSlot(10, 0);
                    }
                    if ((slot_Idx & 0x10) != 0) {
                        System.out.println("  ============================更新存档:对象物品======================");
                        updateSaveSlot(1, 0);
                    }
                    if ((slot_Idx & 0x20) != 0) {
                        System.out.println("  ============================更新存档:对象符文======================");
                        updateSaveSlot(2, 0);
                    }
                    if ((slot_Idx & 0x20) != 0) {
                        System.out.println("  ============================更新存档:对象成就======================");
                        updateSaveSlot(6, 0);
                    }
                    if ((slot_Idx & 0x80) != 0) {
                        System.out.println("  ============================更新存档:对象属性======================");
                        updateSaveSlot(0, 0);
                    }
                    if ((slot_Idx & 0x100) != 0) {
                        System.out.println("  ============================更新存档:对象技能======================");
                        updateSaveSlot(3, 0);
                    }
                    if ((slot_Idx & 0x200) != 0) {
                        System.out.println("  ============================更新存档:对象其他======================");
                        updateSaveSlot(7, 0);
                    }
                    if ((slot_Idx & 0x40) != 0) {
                        System.out.println("  ============================更新存档:地图UI副本任务======================");
                        updateSaveSlot(8, 0);
                        updateSaveSlot(5, 0);
                        updateSaveSlot(9, 0);
                        updateSaveSlot(10, 0);
                        // Segment 11 exists only from build 1027; older builds keep the triggers
                        // inside segment 8.
                        if (GameConfig.version >= 1027) {
                            updateSaveSlot(11, 0);
                        }
                    }
                }

                if ((slot_Idx & 4) != 0) {
                    System.out.println("  ============================更新存档:对象ALL======================");
                    updateSaveSlot(0, 0);
                    updateSaveSlot(1, 0);
                    updateSaveSlot(6, 0);
                    updateSaveSlot(7, 0);
                    updateSaveSlot(2, 0);
                    updateSaveSlot(3, 0);
                    updateSaveSlot(12, 0);
                }

                if ((slot_Idx & 1) != 0) {
                    System.out.println("  ============================更新存档:地图UI副本任务======================");
                    updateSaveSlot(8, 0);
                    updateSaveSlot(5, 0);
                    updateSaveSlot(9, 0);
                    updateSaveSlot(10, 0);
                    if (GameConfig.version >= 1027) {
                        updateSaveSlot(11, 0);
                    }
                }
            }
            // Any updateSaveSlot call above creates the buffers first, so this check fails only
            // when the toggle path refreshed nothing and the cache was never built.
            if (saveSlots != null) {
                String fileName = saveFileName(saveSlot);
                GeneralUtils.logIfEnabled(4, "SaveNet存档:" + fileName);
                ByteStream fileBuffer = ByteStream.createWriter(fileName, 1);
                int startPos = fileBuffer.position;
                saveHeader(fileBuffer);
                GeneralUtils.logIfEnabled(4, "save process,SaveNet:" + fileBuffer.position);
                //一次性导出13个缓存
                for (i = 0; i < 13; i++) {
                    // Setting length to the write position makes getBytes return exactly what the
                    // last refresh wrote. Each segment is stored as its length, the server key
                    // string and the bytes; loadGame checks that key string for files of version
                    // 1028 and later.
                    saveSlots[i].length = saveSlots[i].position;
                    fileBuffer.writeInt(saveSlots[i].length);            //缓存长度
                    GeneralUtils.logIfEnabled(4, "save process,SaveNet[" + i + "]:" + fileBuffer.position);
                    byte[] p = saveSlots[i].getBytes();
                    fileBuffer.writeString(AggroManager.serverPasswordA);                      //存档密钥
                    fileBuffer.writeBytes(p);                        //缓存数据
                }

                int endPos = fileBuffer.position;
                // The MD5 hex covers everything from the start position through the last segment,
                // header included, and is appended as a string; loadGame verifies it for files of
                // version 1034 and later.
                String md5 = MathUtils.md5Hex(fileBuffer.data, startPos, (endPos - startPos));
                fileBuffer.writeString(md5);
                fileBuffer.save();
            }
            ByteStream.endKeyScope();
        }
    }

    /**
     * 重新写入一个存档分段的缓存
     *
     * @param slot 分段编号
     */
    private static void updateSaveSlot(int slot, int mode) {
        // Rebuilds one cached segment from live state after clearing its position and length.
        // Segments 8 and 9 go through saveObjectPart, 10 holds challenges, 11 the map triggers, 12
        // the pending warehouse list, and every other number goes through saveUnitPart for the
        // hero. When the segment's updateMask bit is cleared, the rebuild is skipped and the old
        // bytes remain, and updateSave still writes them out.
        ensureSaveSlots();
        if ((updateMask & (1 << slot)) == 0) {
            GeneralUtils.logIfEnabled(4, "由于allow_updateType 开关被关闭，所以禁止更新数据： " + slot);
            return;
        }
        ByteStream destSlot = saveSlots[slot];
        destSlot.position = 0;
        destSlot.length = 0;
        switch (slot) {
            case 8:
            case 9:
                saveObjectPart(destSlot, BattleUnit.hero, GameMap.current.map.mapId, slot);
                break;
            case 10:
                saveChallenge(destSlot);
                break;
            case 11:
                saveMapTriggers(destSlot);
                break;
            case 12:
                saveAqList(destSlot);
                break;
            default:
                saveUnitPart(destSlot, BattleUnit.hero, slot);
                break;
        }
    }

    /**
     * Reads segment 11 and tolerates a saved map event count that differs from the live array.
     * Extra saved entries are read into a throwaway TaskNpcLink so the stream stays aligned, and
     * their dirty bytes are consumed and dropped. Data bytes go into the existing array when they
     * fit; otherwise they are read into a new array. The global registers are read last, using the
     * saved count.
     */
    private static void loadMapTriggers(ByteStream stream) {
        int i, j, count;
        int len = 0;
        int[] objId;
        byte[] data;

        GeneralUtils.logIfEnabled(4, "load process,Load_Ref:" + stream.position + "/" + stream.length);

        count = stream.readInt();
        if (count != GameMap.mapEvents.length) {
            GeneralUtils.logIfEnabled(4, "Load_Map:地图数量不匹配:" + count + ",实际只有:" + GameMap.mapEvents.length);
        }
        for (i = 0; i < count; i++) {
            TaskNpcLink links;
            if (i >= GameMap.mapEvents.length) {
                links = new TaskNpcLink();
            } else {
                links = GameMap.mapEvents[i];
            }
            len = stream.readByte();
            if (links.data != null && len <= links.data.length) {
                data = links.data;
            } else {
                data = new byte[len];
                GeneralUtils.logIfEnabled(4, "Load_Map:触发器数量不匹配,地图" + i + ",数量:" + len);
            }
            for (j = 0; j < len; j++) {
                data[j] = stream.readByte();
            }

            len = stream.readByte();
            // Clearing first makes the loaded pairs replace the links that existed before loading,
            // rather than add to them.
            links.links.clear();
            for (j = 0; j < len; j++) {
                objId = new int[]{stream.readInt(), stream.readInt()};
                links.links.add(objId);
            }
            if (i < GameMap.mapEvents.length) {
                GameMap.mapEvents[i].dirty = stream.readByte();
            } else {
                stream.readByte();
            }
        }
        count = stream.readInt();
        if (count != ScriptEngine.globalRegs.length) {
            GeneralUtils.logIfEnabled(4, "Load_Map:全局触发器数量不一样" + count + ",实际数量:" + ScriptEngine.globalRegs.length);
        }
        for (j = 0; j < count; j++) {
            ScriptEngine.globalRegs[j] = stream.readInt();
        }
    }

    /**
     * Reads segment 1. It releases the equipped items, then for each saved page reads its cell
     * count and releases and replaces each live cell with loadObject. Finally it relinks the
     * equipment from page and cell bytes through setSlotItem. Count mismatches are only printed as
     * stack traces.
     */
    private static void loadItemBag(ByteStream saveSlot, BattleUnit unit) {
        int i, j, count;
        GeneralUtils.logIfEnabled(4, "load process,Load_Obj_ItemBag:" + saveSlot.position + "/" + saveSlot.length);

        for (i = 0; i < unit.equipList.length; i++) {
            if (unit.equipList[i] != null) {
                unit.equipList[i].release();
                unit.equipList[i] = null;
            }
        }

        count = saveSlot.readInt();
        if (count != unit.bagPages.length) {
            try {
                throw new Exception("Load_Obj_ItemBag 长度不同");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (i = 0; i < count; i++) {
            j = saveSlot.readInt();
            // The condition reduces to j being greater than the live page length; for example, 40
            // saved cells against a 30-cell page reads 30.
            if (j != unit.bagPages[i].length && j >= unit.bagPages[i].length) {
                j = unit.bagPages[i].length;
            }
            for (int l = 0; l < j; l++) {
                if (unit.bagPages[i][l] != null) {
                    unit.bagPages[i][l].release();
                    unit.bagPages[i][l] = null;
                }
                unit.bagPages[i][l] = loadObject(saveSlot);
            }
        }

        j = saveSlot.readInt();
        if (j != unit.equipList.length) {
            try {
                throw new Exception("Load_Obj_ItemBag2 长度不同");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte y, x;
        // Slots whose flag is not 1 stay empty, because every equipped item was released and
        // cleared above.
        for (i = 0; i < j; i++) {
            if (saveSlot.readByte() == 1) {
                y = saveSlot.readByte();
                x = saveSlot.readByte();
                unit.setSlotItem(i, unit.bagPages[y][x], 0);
            }
        }
    }

    /**
     * Reads segment 2 into the rune grid, the flag arrays and the item cache. The grid is read
     * with a fixed width of 7 columns, trimmed to the live grid's size, and each cell is released
     * before it is replaced. From version 1030, cache cells are 1-based grid indices that resolve
     * to existing grid items; older files hold full item objects. The final byte selects which
     * cache row becomes currentItems.
     */
    private static void loadRuneItems(ByteStream stream, BattleUnit unit) {
        int columns = 7;
        GeneralUtils.logIfEnabled(4, "load process,Load_Obj_RuneItem:" + stream.position + "/" + stream.length);
        int rows = stream.readInt();
        if (saveVersion >= 1030) {
            stream.readInt();
        }
        if (rows != unit.runeGrid.length) {
            GeneralUtils.logIfEnabled(4, "Load_Obj_RuneItem 长度不同y:" + rows + ",x:7");
        }
        if (7 != unit.runeGrid[0].length) {
            GeneralUtils.logIfEnabled(4, "Load_Obj_RuneItem 长度不同y:" + rows + ",x:7");
        }
        if (rows > unit.runeGrid.length) {
            rows = unit.runeGrid.length;
        }
        if (7 > unit.runeGrid[0].length) {
            columns = unit.runeGrid[0].length;
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (unit.runeGrid[i][j] != null) {
                    unit.runeGrid[i][j].release();
                    unit.runeGrid[i][j] = null;
                }
                unit.runeGrid[i][j] = loadObject(stream);
            }
        }
        // The stored sight flag count is skipped; the live array's length decides how many bytes
        // are read.
        stream.readByte();
        for (int i = 0; i < unit.sightFlags.length; i++) {
            unit.sightFlags[i] = stream.readByte();
        }
        byte dataLength = stream.readByte();
        if (unit.dataBlock != null) {
            unit.dataBlock = null;
        }
        // dataBlock and pathMap are replaced by arrays of exactly the stored length, unlike
        // sightFlags, which keeps its live size.
        unit.dataBlock = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            unit.dataBlock[i] = stream.readByte();
        }
        byte pathLength = stream.readByte();
        if (unit.pathMap != null) {
            unit.pathMap = null;
        }
        unit.pathMap = new byte[pathLength];
        for (int i = 0; i < pathLength; i++) {
            unit.pathMap[i] = stream.readByte();
        }
        for (int i = 0; i < unit.itemCache.length; i++) {
            Item[] current = unit.currentItems;
            Item[][] cache = unit.itemCache;
            for (int j = 0; j < unit.itemCache[i].length; j++) {
                unit.itemCache[i][j] = null;
                if (saveVersion >= 1030) {
                    // 新版本保存的是装备格子的序号(从1开始), 0表示空
                    int index = stream.readShort();
                    if (index > 0) {
                        index--;
                        // As an example, a stored 10 gives index 9, row 9 / 7 = 1 and column 9 % 7
                        // = 2 when columns is 7, so the cache cell refers to the same object as
                        // runeGrid[1][2].
                        int row = index / columns;
                        int column = index % columns;
                        unit.itemCache[i][j] = unit.runeGrid[row][column];
                    }
                } else {
                    unit.itemCache[i][j] = loadObject(stream);
                }
            }
        }
        byte currentIndex = stream.readByte();
        unit.currentItems = unit.itemCache[currentIndex];
    }

    /**
     * 存档文件名: 帐号 + 存档类型 + 槽位
     *
     * @param index
     * @return
     */
    public static String saveFileName(int index) {
        // Concatenates the login id, savedFileVersion, the slot index and .save, so login id
        // "abc", version 3 and index 1 give abc31.save. Because loadHeader overwrites
        // savedFileVersion, loading a header can change which file later calls address.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(AggroManager.loginId).append(AggroManager.savedFileVersion);
        stringbuffer.append(index).append(".save");
        String result = stringbuffer.toString();
        return result;
    }

    public static void reset() {
    }

    /**
     * Reads segment 9. Each saved panel id is looked up with DangleScreen.get and receives its
     * active flag and action result. The available flags are read only when the saved count does
     * not exceed the live array, and the state table only from version 1022.
     */
    private static void loadUi(ByteStream stream) {
        byte b;
        int i, j;
        GeneralUtils.logIfEnabled(4, "load process,Load_UI:" + stream.position + "/" + stream.length);
        j = stream.readByte();
        for (int k = 0; k < j; k++) {
            b = stream.readByte();
            DangleScreen obj = DangleScreen.get(b);
            obj.activeFlag = stream.readByte();
            obj.actionResult = stream.readByte();
        }
        i = stream.readInt();
        if (i == DangleScreen.availableFlags.length || i < DangleScreen.availableFlags.length) {
            for (j = 0; j < i; j++) {
                DangleScreen.availableFlags[j] = stream.readByte();
            }
        } else {
            try {
                throw new Exception("Load_UI 长度不同");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (saveVersion >= 1022) {
            j = stream.readByte();
            for (i = 0; i < j; i++) {
                DangleScreen.stateTable[i] = stream.readByte();
            }
        }
    }

    /**
     * Reads segment 7. Each skill bar slot gets the hero's skill with the stored code, and that
     * skill is also appended to nearbyList. Entry slots with a 1 flag point to bagPages[1] at the
     * packed index saveUnitPart wrote, while slots with a 0 flag keep their current content. The
     * experience int is read last.
     */
    private static void loadOtherObj(ByteStream stream, BattleUnit o) {
        int i, j, k;
        GeneralUtils.logIfEnabled(4, "load process,Load_Obj_Other:" + stream.position + "/" + stream.length);

        for (i = 0; i < o.skillSlots.length; i++) {
            for (j = 0; j < o.skillSlots[i].length; j++) {
                k = stream.readByte();
                if (k == 1) {
                    short skillId = stream.readShort();
                    o.skillSlots[i][j].content = o.findSkill(skillId, (byte) 0);
                    o.nearbyList.add(o.skillSlots[i][j].content);
                } else {
                    o.skillSlots[i][j].content = null;
                }
            }
        }

        for (i = 0; i < o.entries.length; i++) {
            k = stream.readByte();
            if (k == 1) {
                short itemIndex = stream.readShort();
                o.entries[i].content = o.bagPages[1][itemIndex];
            }
        }

        o.experience = stream.readInt();
    }

    /**
     * Reads only the header of slot 0's file inside a key scope, so that savedFileVersion,
     * savedFileName and saveSeq reflect that file without loading any segment; an empty or missing
     * file changes nothing.
     */
    public static void finishLoad() {
        ByteStream.beginKeyScope();
        ByteStream stream = ByteStream.openCacheFile(saveFileName(0));
        if (stream != null) {
            if (stream.length > 0) {
                loadHeader(stream);
            }
            stream.save();
        }
        ByteStream.endKeyScope();
    }

    /**
     * Reads segment 10 only when the saved monster count equals Monster.all.length. From version
     * 1026 each record names its monster by id, while earlier files rely on array order;
     * AggroManager.slotIndexB follows from version 1024. On a count mismatch, nothing after the
     * count is read.
     */
    private static void loadChallenge(ByteStream saveSlot) {
        int i, j, k;
        GeneralUtils.logIfEnabled(4, "load process,Load_Challenge:" + saveSlot.position + "/" + saveSlot.length);
        i = saveSlot.readInt();
        if (i == Monster.all.length) {
            for (j = 0; j < i; j++) {
                if (saveVersion >= 1026) {
                    k = saveSlot.readInt();
                    Monster.findById(k).skillId = saveSlot.readByte();
                } else {
                    Monster.all[j].skillId = saveSlot.readByte();
                }
            }
            if (saveVersion >= 1024) {
                AggroManager.slotIndexB = saveSlot.readInt();
            }
        } else {
            try {
                throw new Exception("Load_Challenge 长度不同");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载技能
     *
     * @param stream
     * @param a
     */
    private static void loadSkillObj(ByteStream stream, BattleUnit a) {
        // Reads segment 3. A skill the hero lacks is first added with setFlagByIndex and then
        // fetched again, so each saved code yields a record. Its fields are restored in save order
        // before SkillState.updatePosition runs. The saved action queue codes are then appended to
        // the existing queue through findSkill.
        int i, j;
        short k;
        GeneralUtils.logIfEnabled(4, "load process,Load_Obj_Skill:" + stream.position + "/" + stream.length);
        SkillState skillBar;

        j = stream.readInt();

        for (i = 0; i < j; i++) {
            k = stream.readShort();
            skillBar = a.findSkill(k, (byte) 0);

            if (skillBar == null) {
                a.setFlagByIndex(k, (byte) 1);
                skillBar = a.findSkill(k, (byte) 0);
            }
            skillBar.activated = stream.readByte();
            skillBar.level = stream.readInt();
            skillBar.setValue(stream.readInt());
            skillBar.setTimestamp(stream.readInt());
            skillBar.timerActive = stream.readByte();
            skillBar.unlocked = stream.readByte();
            SkillState.updatePosition(skillBar);
        }
        i = stream.readByte();

        for (j = 0; j < i; j++) {
            k = stream.readShort();
            skillBar = a.findSkill(k, (byte) 0);
            a.actionQueue.add(skillBar);
        }
    }

    /**
     * 读取存档
     *
     * @return 1：读取成功 0：读取失败 根据存档槽位读取文件
     */
    public static int loadGame() {
        // Clears the objects, then reads the current slot's file inside a key scope with saving
        // locked. Each segment's bytes are copied into the cache and parsed from a separate
        // wrapped copy. Segment 0 creates the hero through loadObjAttr, and later segments fetch
        // it by object id 0, so segment 0 must come first. A key string mismatch returns 0 at
        // once; an MD5 mismatch returns 0 after all segments were applied, skipping the final
        // refresh and sync.
        GameMain.resetObjects();

        ByteStream.beginKeyScope();
        lockSave();
        ensureSaveSlots();
        ByteStream saveSlot = ByteStream.openCacheFile(saveFileName(SaveManager.saveSlot));
        loadHeader(saveSlot);
        GeneralUtils.logIfEnabled(4, "load process,LoadNet:" + saveSlot.position + "/" + saveSlot.length);

        int slotCount = 13;
        // Files up to version 1026 hold only segments 0 to 10, matching the builds where the
        // triggers lived in segment 8.
        if (saveVersion <= 1026) {
            slotCount = 11;
        }
        for (int i = 0; i < slotCount; i++) {
            int size = saveSlot.readInt();              //缓存长度
            GeneralUtils.logIfEnabled(4, "load process,LoadNet[" + i + "]:" + saveSlot.position + "/" + saveSlot.length);

            if (saveVersion >= 1028) {
                String key = AggroManager.serverPasswordA;//存档密钥
                // This early exit undoes lockSave and the key scope before returning, as the
                // normal exit path also does.
                if (!saveSlot.readString().equalsIgnoreCase(key)) {
                    saveSlot.save();
                    unlockSave();
                    ByteStream.endKeyScope();
                    return 0;
                }
            }

            // Resetting before writing makes the cache hold exactly this file's bytes, so a later
            // updateSave that does not refresh this segment writes it back unchanged; a zero size
            // leaves the cache empty and skips the loader.
            saveSlots[i].position = 0;
            saveSlots[i].length = 0;
            byte[] temp;
            if (size > 0) {
                temp = saveSlot.readBytes(size);                           //缓存数据
                saveSlots[i].writeBytes(temp);
                ByteStream slotData = ByteStream.wrapBytes(temp);
                BattleUnit unit = BattleUnit.getByObjectId(0);

                switch (i) {
                    case 0:
                        loadObjAttr(slotData);
                        break;
                    case 1:
                        loadItemBag(slotData, unit);
                        break;
                    case 2:
                        loadRuneItems(slotData, unit);
                        break;
                    case 3:
                        loadSkillObj(slotData, unit);
                        break;
                    case 5:
                        loadTaskObj(slotData, unit);
                        break;
                    case 6:
                        loadAchievement(slotData);
                        break;
                    case 7:
                        loadOtherObj(slotData, unit);
                        break;
                    case 8:
                        loadMapStory(slotData, unit);
                        break;
                    case 9:
                        loadUi(slotData);
                        break;
                    case 10:
                        loadChallenge(slotData);
                        break;
                    case 11:
                        loadMapTriggers(slotData);
                        break;
                    case 12:
                        loadAqList(slotData);
                        break;
                    default:
                        break;
                }
                slotData.save();
            }
        }
        int continueCode;
        // The hash covers bytes 0 up to the current position, which after the loop is the end of
        // the last segment, and is compared case-insensitively with the stored hex string.
        if (saveVersion >= 1034) {
            int l = saveSlot.position;
            byte[] temp_data = saveSlot.data;
            String md5 = MathUtils.md5Hex(temp_data, 0, l);
            String readMd5 = saveSlot.readString();
            if (!readMd5.equalsIgnoreCase(md5)) {
                GeneralUtils.logIfEnabled(4, "load process,LoadNet : MD5 ERROR");
                continueCode = 0;
            } else {
                continueCode = 1;
            }
        } else {
            continueCode = 1;
        }
        // The refresh after loading resets the action timer, clears status effects with mask 255,
        // and recomputes stats, attributes and buffs before applyStats.
        if (continueCode == 1) {
            BattleUnit hero = BattleUnit.getByObjectId(0);
            hero.setActionTimer((byte) 0);
            hero.clearStatusEffects(255);
            hero.recalcStats(null);
            hero.recalcAttributes();
            hero.getBuffs();
            hero.applyStats(null);
        }
        saveSlot.save();
        unlockSave();
        ByteStream.endKeyScope();
        // syncAll runs only after the lock taken for loading has been lifted.
        if (continueCode == 1) {
            AggroManager.syncAll();
        }
        return continueCode;
    }

    /**
     * 头
     *
     * @param saveSlot
     */
    private static void saveHeader(ByteStream saveSlot) {
        // Writes the version, the key length and key characters, savedFileVersion, a presence byte
        // followed by the optional file name, and the incremented saveSeq; loadHeader reads the
        // same sequence.
        saveSlot.writeInt(GameConfig.version);
        saveSlot.writeInt(ByteStream.fallbackKey.length);
        saveSlot.writeChars(ByteStream.fallbackKey);
        saveSlot.writeInt(AggroManager.savedFileVersion);

        if (AggroManager.savedFileName != null) {
            saveSlot.writeByte((byte) 1);
            saveSlot.writeString(AggroManager.savedFileName);
        } else {
            saveSlot.writeByte((byte) 0);
        }
        ++saveSeq;
        saveSlot.writeInt(saveSeq); // 存档记录
    }

    /**
     * 加载任务过程
     *
     * @param saveSlot
     * @param unit
     */
    private static void loadTaskObj(ByteStream saveSlot, BattleUnit unit) {
        // Reads segment 5: the task count and the shared counter width, then for each task an id,
        // a state byte and the counters. Ids the hero has no task for are skipped by reading and
        // discarding their bytes, which keeps later records aligned. QuestTask.refreshAll runs
        // before the path target id is read.
        int i, j, k, l;
        GeneralUtils.logIfEnabled(4, "load process,load_obj_task:" + saveSlot.position + "/" + saveSlot.length);

        l = saveSlot.readInt();
        k = saveSlot.readInt();
        if (l != unit.questTasks.length) {
            System.out.println("bbbbbbbbbbbbbbbbbbbbbbb   Load_Task 长度不同   bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
        }
        for (i = 0; i < l; i++) {
            short objId = saveSlot.readShort();
            QuestTask task = unit.getTask(objId);

            if (task == null) {
                saveSlot.readByte();
                for (j = 0; j < k; j++) {
                    saveSlot.readByte();
                }
            } else {
                task.state = saveSlot.readByte();
                for (j = 0; j < k; j++) {
                    task.counters[j] = saveSlot.readByte();
                }
            }
        }
        QuestTask.refreshAll(unit);
        PathNode.targetId = saveSlot.readInt();
    }

    /**
     * 读头
     *
     * @param stream
     * @return 1: 密钥正确, 0: 密钥错误
     */
    private static byte loadHeader(ByteStream stream) {
        // Reads the header that saveHeader writes and sets saveVersion, savedFileVersion,
        // savedFileName and saveSeq. The key is checked by length and then byte by byte against
        // ByteStream.fallbackKey. A mismatch only changes the return value to 0, and the remaining
        // fields are still read.
        int i;
        byte key_Result = 1;
        byte[] temp_data;
        saveVersion = stream.readInt();
        i = stream.readInt();                                            //密钥长度
        if (i != ByteStream.fallbackKey.length) {
            GeneralUtils.logIfEnabled(4, "error imi_passwd");
            key_Result = 0;                                                         //密钥错误
        }
        // The key bytes are read using the stored length even when it differs from the expected
        // one, so the fields after it are read from the right position.
        temp_data = new byte[i];
        for (int j = 0; j < i; j++) {
            temp_data[j] = stream.readByte();
        }

        for (int j = 0; j < i; j++) {
            if (temp_data[j] != (byte) ByteStream.fallbackKey[j]) {
                GeneralUtils.logIfEnabled(4, "error imi_passwd");
                key_Result = 0;
                break;
            }
        }
        AggroManager.savedFileVersion = stream.readInt();

        // Cleared first so that a header without a name leaves savedFileName null rather than
        // keeping the previous one.
        AggroManager.savedFileName = null;

        if (stream.readByte() == 1) {
            AggroManager.savedFileName = stream.readString();
        }
        SaveManager.saveSeq = stream.readInt(); // 存档记录
        return key_Result;
    }

    /**
     * 关闭存档(可嵌套)
     */
    public static void lockSave() {
        SaveManager.saveEnabled--;
    }

    /**
     * 重新开放存档(可嵌套)
     */
    public static void unlockSave() {
        SaveManager.saveEnabled++;
    }

    /**
     * 成就
     * @param stream
     */
    private static void loadAchievement(ByteStream stream) {
        // Reads segment 6. From version 1025 each record starts with an achievement id looked up
        // through Quest.findById; earlier files map records to Quest.all by position. Each record
        // restores progress, done and stage, and a count mismatch is only printed as a stack
        // trace.
        short count;
        GeneralUtils.logIfEnabled(4, "load process,Load_Achieve:" + stream.position + "/" + stream.length);
        count = stream.readShort();
        if (count != Quest.all.length) {
            try {
                throw new Exception("Load_Achieve 长度不同");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        for (int i = 0; i < count; i++) {
            if (saveVersion >= 1025) {
                Quest q = Quest.findById(stream.readShort());
                if (q != null) {
                    q.progress = stream.readShort();
                    q.done = stream.readByte();
                    q.stage = stream.readByte();
                }
            } else {
                Quest q = Quest.all[i];
                q.progress = stream.readShort();
                q.done = stream.readByte();
                q.stage = stream.readByte();
            }
        }
    }

    /**
     * Loads the saved account strings into AggroManager.tempText1 and tempText2, trying the file
     * named by actSaveName first and then the fixed act.save; an empty file is only closed.
     */
    public static void init() {
        ByteStream map;
        map = ByteStream.openCacheFile(actSaveName());
        if (map == null) {
            map = ByteStream.openCacheFile("act.save");
        }
        if (map != null) {
            if (map.length <= 0) {
                map.save();
            } else {
                AggroManager.tempText1 = map.readString();
                AggroManager.tempText2 = map.readString();
                map.save();
            }
        }
    }

    /**
     * Reads segment 0 and creates the hero. The fields arrive in the order and widths saveUnitPart
     * case 0 writes them; the sprite is loaded, BattleUnit.create builds the unit, and then
     * position, direction, name and lock fields are assigned. Stats are accepted when the saved
     * count is at most the live count, abilities only on an exact match. A life state of 1 calls
     * levelUp, a nonpositive HP calls drainResource, and the unit joins itemTable.
     */
    private static void loadObjAttr(ByteStream stream) {
        BattleUnit unit;
        int d, e;

        GeneralUtils.logIfEnabled(4, "load process,Load_Obj_Attr:" + stream.position + "/" + stream.length);
        int mapId = stream.readInt();
        int allianceMask = stream.readInt();
        short class_Id = stream.readShort();
        int objectId = stream.readInt();
        short posX = stream.readShort();
        short posY = stream.readShort();
        byte direction = stream.readByte();
        byte animId = stream.readByte();
        String playerName = stream.readString();
        int mouseNum = stream.readInt();
        int experience2 = stream.readInt();
        int experience = stream.readInt();
        byte dropChance = stream.readByte();

        String java_account = stream.readString();
        String java_password = stream.readString();

        // The account strings and the player name from the save are copied into AggroManager, so
        // saveFileName and saveAccount use them from here on.
        AggroManager.loginId = java_account;
        AggroManager.loginPassword = java_password;
        AggroManager.savedFileName = playerName;

        Sprite.getOrLoad(objectId, (byte) 1);
        unit = BattleUnit.create(objectId, class_Id, direction, posX, posY, mapId, 0, allianceMask, (byte) 0, 0, 0);
        unit.posX = unit.targetX = unit.baseX2 = (short) posX;
        unit.posY = unit.targetY = unit.baseY2 = (short) posY;

        unit.direction = animId;
        unit.lastHitIndex = mouseNum;
        unit.strengthenLockEnd = experience;
        unit.strengthenLock = dropChance;
        unit.vipLevel = experience2;
        unit.displayName = playerName;

        d = stream.readInt();
        if (unit.baseStats.length == d || d < unit.baseStats.length) {
            for (e = 0; e < d; e++) {
                unit.setStatValue(e, stream.readInt()); //属性值
            }
        } else {
            try {
                throw new Exception("Load_Obj_Attr 长度不同");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        d = stream.readInt();
        if (unit.abilities.length == d) {
            for (e = 0; e < d; e++) {
                unit.abilities[e] = stream.readInt();
            }
        } else {
            try {
                throw new Exception("Load_Obj_Attr2 长度不同");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        int counterA = BattleUnit.counterA;
        BattleUnit.onSaveHook();
        int counter = BattleUnit.counter;
        BattleUnit.onLoadHook();
        if (unit.getLifeState() == 1) {
            unit.levelUp(0, 1);
        } else if (unit.getHp() <= 0) {
            unit.drainResource(1);
        }

        BattleUnit.itemTable.add(unit);
    }

    /**
     * Writes the login id and password to the file that init tries first.
     */
    public static void saveAccount() {
        ByteStream map = ByteStream.createWriter(actSaveName(), 1);
        map.writeString(AggroManager.loginId);
        map.writeString(AggroManager.loginPassword);
        map.save();
    }

    /**
     * Writes a one-byte count, then each Rule value as a single byte.
     */
    private static void saveTransport(ByteStream saveSlot) {
        saveSlot.writeByte((byte) Rule.table.length);
        for (int i = 0; i < Rule.table.length; i++) {
            saveSlot.writeByte((byte) Rule.table[i].value);
        }
    }

    /**
     * A count that differs from the live table is only logged; values are written into Rule.table
     * using the saved count.
     */
    private static void loadTransport(ByteStream saveSlot) {
        int i, j;
        i = saveSlot.readByte();
        if (i != Rule.table.length) {
            GeneralUtils.logIfEnabled(4, "Load_Transport出现严重错误，旧存档的传送阵数量与新版本不一样");
        }
        for (j = 0; j < i; j++) {
            Rule.table[j].value = (byte) saveSlot.readByte();
        }
    }

    /**
     * 把全部存档分段打包成一个字节数组
     */
    public static byte[] exportSave() {
        // Returns null before any segment exists. Otherwise it builds in memory the same layout
        // updateSave writes to disk, hashing the buffer from position 0, without refreshing any
        // segment. saveSeq is decremented first because saveHeader increments it, so an export
        // stores the current sequence and leaves it unchanged: at 7 it drops to 6, and the header
        // writes 7.
        if (saveSlots != null) {
            ByteStream.beginKeyScope();
            ByteStream temp = ByteStream.createBuffer();
            --saveSeq;
            saveHeader(temp);
            for (int i = 0; i < 13; i++) {
                saveSlots[i].length = saveSlots[i].position;
                temp.writeInt(saveSlots[i].length);
                temp.writeString(AggroManager.serverPasswordA);
                byte[] p = saveSlots[i].getBytes();
                temp.writeBytes(p);
            }
            String md5 = MathUtils.md5Hex(temp.data, 0, temp.position);
            temp.writeString(md5);
            byte[] bytes = temp.toByteArray((byte) 1);

            GeneralUtils.logIfEnabled(4, "getSaveData,size:" + bytes.length);

            temp.save();
            ByteStream.endKeyScope();
            return bytes;
        }
        return null;
    }

    // 每帧累计时间, 满自动存档间隔后自动存档
    public static void tickAutoSave() {
        // Time is counted only while a hero exists and the cache is built. With the default
        // interval of 60000 and a baseTime of 50 per call, the 1200th call triggers updateSave(0),
        // which rewrites the file from the cached segments without refreshing any of them.
        if (BattleUnit.hero != null) {
            if (SaveManager.saveSlots != null) {
                autoSaveElapsed += GameConfig.baseTime;
                if (autoSaveElapsed >= autoSaveInterval) {
                    autoSaveElapsed = 0;
                    updateSave(0);
                }
            }
        }
    }

    /**
     * 加载地图数据的过程
     *
     * @param stream
     */
    private static void loadMapData(ByteStream stream) {
        // Reads the map part of segment 8 in files up to version 1026: the map id, dirty flag, map
        // events and global registers in saveMapTriggers' layout, with surplus events read into
        // throwaway objects. It ends by queuing a switch to the stored map through switchRequest.
        int i;
        int j;
        int a;
        short mapId;
        TaskNpcLink links;
        GeneralUtils.logIfEnabled(4, "load process,Load_Map:" + stream.position + "/" + stream.length);
        mapId = stream.readShort();
        GameMap.dirtyFlag = stream.readByte();

        a = stream.readInt();
        for (i = 0; i < a; i++) {
            if (i >= GameMap.mapEvents.length) {
                links = new TaskNpcLink();
                GeneralUtils.logIfEnabled(4, "Load_Map:地图数量不匹配:" + i + ",实际只有:" + GameMap.mapEvents.length);
            } else {
                links = GameMap.mapEvents[i];
            }
            j = stream.readByte();
            byte[] data;
            if (links.data != null && j <= links.data.length) {
                data = links.data;
            } else {
                data = new byte[j];
                GeneralUtils.logIfEnabled(4, "Load_Map:触发器数量不匹配,地图" + i + ",数量:" + j);
            }
            for (int k = 0; k < j; k++) {
                data[k] = stream.readByte();
            }
            j = stream.readByte();
            int[] objId;
            links.links.clear();
            for (int k = 0; k < j; k++) {
                objId = new int[]{stream.readInt(), stream.readInt()};
                links.links.add(objId);
            }
            if (i < GameMap.mapEvents.length) {
                GameMap.mapEvents[i].dirty = stream.readByte();
            } else {
                stream.readByte();
            }
        }
        a = stream.readInt();
        for (i = 0; i < a; i++) {
            ScriptEngine.globalRegs[i] = stream.readInt();
        }
        GameMain.switchRequest[0] = 1;
        GameMain.switchRequest[1] = mapId;
        GameMain.switchRequest[5] = 1;
    }

    /**
     * Builds "act", then DorrevikSdk.maxRetries, then ".save"; with 3 the name is act3.save.
     */
    private static String actSaveName() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("act").append(DorrevikSdk.maxRetries).append(".save");
        return stringbuffer.toString();
    }

    /**
     * Resets the stream itself, so it writes a complete segment 10 even outside updateSaveSlot.
     * Each monster's skillId is cast to a byte and, from build 1026, prefixed with the monster id;
     * slotIndexB is written last.
     */
    private static void saveChallenge(ByteStream stream) {
        int i;
        stream.position = 0;
        stream.length = 0;
        stream.writeInt(Monster.all.length);
        for (i = 0; i < Monster.all.length; i++) {
            if (GameConfig.version >= 1026) {
                stream.writeInt(Monster.all[i].id);
            }
            stream.writeByte((byte) Monster.all[i].skillId);
        }
        stream.writeInt(AggroManager.slotIndexB);
    }

    /**
     * Called at the start of updateSaveSlot and loadGame so that both can index saveSlots 0 to 12
     * directly.
     */
    private static void ensureSaveSlots() {
        if (saveSlots == null) {
            saveSlots = new ByteStream[13];
            for (int i = 0; i < 13; i++) {
                saveSlots[i] = ByteStream.createBuffer();
            }
        }
    }

    /**
     * Reads segment 12 into WarehouseData.pendingList, creating the list when needed and clearing
     * it first so the stored entries replace the current ones.
     */
    private static void loadAqList(ByteStream stream) {
        if (WarehouseData.pendingList == null) {
            WarehouseData.pendingList = new ObjectList();
        }
        WarehouseData.pendingList.clear();
        int size = stream.readInt();
        for (int i = 0; i < size; i++) {
            WarehouseData entry = WarehouseData.read(stream);
            WarehouseData.pendingList.add(entry);
        }
    }

    /**
     * A null list is saved as count 0, which loadAqList turns into an empty list.
     */
    private static void saveAqList(ByteStream os) {
        if (WarehouseData.pendingList != null) {
            int size = WarehouseData.pendingList.size;
            os.writeInt(size);
            for (int i = 0; i < size; i++) {
                WarehouseData.write((WarehouseData) WarehouseData.pendingList.items[i], os);
            }
        } else {
            os.writeInt(0);
        }
    }
}
