/*
 * Reads terrain records into a static array and finds one by group. Each load also resets five
 * AggroManager arrays to the record count.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;
import android.sowrdlengend.main.dangle.AggroManager;

public final class TerrainTemplate {
    public static TerrainTemplate[] entries = null;

    public byte group;
    public byte flag;
    public int cost;
    public int power;
    public int speed;
    public int range;
    public int damage;
    public String name;
    public String icon;
    public byte tier;
    public byte rank;

    /**
     * 按 group 查找：先从下标 group 向后找，再从头找到 group 之前。
     *
     * @return 匹配的记录，null表示无匹配
     */
    public static TerrainTemplate findByGroup(int group) {
        // Math.max lets a negative group start the scan at 0; the second loop then does not run.
        for (int i = Math.max(group, 0); i < entries.length; ++i) {
            if (entries[i].group == group) {
                return entries[i];
            }
        }
        for (int i = 0; i < group && i < entries.length; ++i) {
            if (entries[i].group == group) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * 加载表数据，并按记录数重新分配 AggroManager 的各数组。
     *
     * @param path 數据文件名
     */
    public static void load(String path) {
        // With no already-loaded guard, each call rereads the file and replaces entries.
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        entries = new TerrainTemplate[count];
        for (int i = 0; i < count; ++i) {
            TerrainTemplate t = new TerrainTemplate();
            t.group = r.readByte();
            t.flag = r.readByte();
            t.cost = r.readInt();
            t.power = r.readInt();
            t.speed = r.readInt();
            t.range = r.readInt();
            t.damage = r.readInt();
            t.name = r.readString();
            t.icon = r.readString();
            // rank is not read from the file and keeps its default of 0.
            t.tier = r.readByte();
            entries[i] = t;
        }

        TableManager.closeTable(r);

        int monsterCount = entries.length;
        // New arrays are allocated on every load, so any values AggroManager held in them are
        // discarded and every element starts at 0.
        AggroManager.monsterIds = new int[monsterCount];
        AggroManager.monsterLevels = new int[monsterCount];
        AggroManager.monsterHp = new int[monsterCount];
        AggroManager.monsterAtk = new int[monsterCount];
        AggroManager.monsterFlags = new int[monsterCount];
    }
}
