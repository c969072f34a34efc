/*
 * Loads skill records once into a static array, finds them by code and makes per-use copies from
 * the loaded record. copy and findByCode both read entries, so load must run first.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class SkillTemplate {
    public static SkillTemplate[] entries = null;

    public short code;
    public String name;
    public String description;
    public short minLevel;
    public short maxLevel;
    public byte kind;
    public byte flags;
    public byte grade;
    public int price;
    public int count;
    public short stack;
    public byte slot;
    public byte rarity;
    public short attackBonus;
    public short defenseBonus;
    public short speedBonus;
    public byte tag;
    public byte group;
    public byte mode;
    public String tooltip;
    public byte target;
    public short[] bonuses;

    public static SkillTemplate findByCode(int code) {
        // A full linear scan from index 0: with duplicate codes the first record wins, and an
        // unknown code returns null.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].code == code) {
                return entries[i];
            }
        }
        return null;
    }

    /** 以表中同 code 的记录为准复制出一个新对象；bonuses 数组共用。 */
    public static SkillTemplate copy(SkillTemplate src) {
        // Only src.code is read; every other field comes from the table record, so any changes
        // made to src are not carried over to the copy.
        SkillTemplate byCode = findByCode(src.code);
        SkillTemplate out = new SkillTemplate();
        out.mode = byCode.mode;
        out.group = byCode.group;
        out.tag = byCode.tag;
        out.price = byCode.price;
        out.count = byCode.count;
        out.grade = byCode.grade;
        out.kind = byCode.kind;
        out.description = byCode.description;
        out.rarity = byCode.rarity;
        out.code = byCode.code;
        out.tooltip = byCode.tooltip;
        out.maxLevel = byCode.maxLevel;
        out.target = byCode.target;
        out.stack = byCode.stack;
        out.slot = byCode.slot;
        out.name = byCode.name;
        out.minLevel = byCode.minLevel;
        out.defenseBonus = byCode.defenseBonus;
        out.speedBonus = byCode.speedBonus;
        out.attackBonus = byCode.attackBonus;
        out.flags = byCode.flags;
        // Strings and bonuses are shared by reference, so writing into the elements of out.bonuses
        // also changes the loaded record.
        out.bonuses = byCode.bonuses;
        return out;
    }

    public static void load(String path) {
        if (entries != null) {
            return;
        }
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        entries = new SkillTemplate[count];
        for (int i = 0; i < count; ++i) {
            SkillTemplate t = new SkillTemplate();
            t.code = r.readShort();
            t.name = r.readString();
            t.description = r.readString();
            t.minLevel = r.readShort();
            t.maxLevel = r.readShort();
            t.kind = r.readByte();
            t.flags = r.readByte();
            t.grade = r.readByte();
            t.price = r.readInt();
            // count is stored as a short in the file and widened to int.
            t.count = r.readShort();
            t.stack = r.readShort();
            t.slot = r.readByte();
            t.rarity = r.readByte();
            t.attackBonus = r.readShort();
            t.defenseBonus = r.readShort();
            t.speedBonus = r.readShort();
            t.tag = r.readByte();
            t.group = r.readByte();
            t.mode = r.readByte();
            t.tooltip = r.readString();
            t.target = r.readByte();

            // A bonus count of zero or a negative byte leaves bonuses null, so readers must check
            // for null before using it. For n = 3 the record ends with three shorts.
            byte n = r.readByte();
            if (n > 0) {
                t.bonuses = new short[n];
                for (int k = 0; k < t.bonuses.length; ++k) {
                    t.bonuses[k] = r.readShort();
                }
            }
            entries[i] = t;
        }
        TableManager.closeTable(r);
    }
}
