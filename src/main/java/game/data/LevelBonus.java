/*
 * Loads per-level stat bonuses from a table that carries its own header. Lookups return the record
 * stored at the slot given by its id.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class LevelBonus {
    public static LevelBonus[] bonuses = null;
    public short id;
    public short attack;
    public short defense;
    public short hp;
    public short mp;
    public short speed;
    public short luck;

    public  LevelBonus() {
        super();
    }

    /**
     * Uses the id directly as an array index and returns the record only if its stored id equals
     * that index, else null. id must be within 0 to bonuses.length - 1.
     */
    public static LevelBonus findBonus(int id) {
        LevelBonus result = null;
        if (LevelBonus.bonuses[id].id == id) {
            result = LevelBonus.bonuses[id];
        }

        return result;
    }

    public static void load(String tablePath) {
        if (LevelBonus.bonuses == null) {
            ByteStream ds = TableManager.openTable(tablePath);
            // The header is a count byte followed by that many skipped bytes, then a short record
            // count. Each stat is one unsigned byte, read in the order id, attack, hp, defense,
            // mp, speed, luck.
            byte attrCount = ds.readByte();
            int index = 0;
            while (index < attrCount) {
                ds.readByte();
                index += 1;
            }

            short recordCount = ds.readShort();
            LevelBonus.bonuses = new LevelBonus[recordCount];
            index = 0;
            while (index < recordCount) {
                LevelBonus bonus = new LevelBonus();
                bonus.id = ds.readUnsignedByte();
                bonus.attack = ds.readUnsignedByte();
                bonus.hp = ds.readUnsignedByte();
                bonus.defense = ds.readUnsignedByte();
                bonus.mp = ds.readUnsignedByte();
                bonus.speed = ds.readUnsignedByte();
                bonus.luck = ds.readUnsignedByte();
                LevelBonus.bonuses[index] = bonus;
                index += 1;
            }
            TableManager.closeTable(ds);
        }
    }
}
