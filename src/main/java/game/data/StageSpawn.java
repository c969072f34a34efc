package game.data;

import app.table.TableManager;
import engine.ByteStream;
import android.sowrdlengend.main.dangle.Item;

/**
 * Spawn records plus the Item objects built from them. spawnsA[i] belongs to entries[i].
 */
public final class StageSpawn {
    public static StageSpawn[] entries = null;

    public static Item[] spawnsA = null;
    public static Item[] allSprites = null;

    public byte kind;
    public short objectId;
    public byte layer;
    public int position;
    public byte visible;

    /**
     * 为 Item 的各 UnitInfo 数组逐个生成 Item，依次合并到 allSprites。
     */
    public static void buildAll() {
        // total is the sum of all four source lengths, so every slot is filled.
        int total = Item.infosA.length + Item.infosB.length
                + Item.infosC.length + Item.infosD.length;
        allSprites = new Item[total];

        int index = 0;
        // The fill order is infosA, infosC, infosB, then infosD. Indices in allSprites depend on
        // this order.
        for (int i = 0; i < Item.infosA.length; ++i) {
            UnitInfo s = Item.infosA[i];
            allSprites[index++] = Item.createItemFrom(s.kind, s.spriteX, 0, 0, 1, 0, new Item());
        }
        for (int i = 0; i < Item.infosC.length; ++i) {
            UnitInfo s = Item.infosC[i];
            allSprites[index++] = Item.createItemFrom(s.kind, s.spriteX, 0, 0, 1, 0, new Item());
        }
        for (int i = 0; i < Item.infosB.length; ++i) {
            UnitInfo s = Item.infosB[i];
            allSprites[index++] = Item.createItemFrom(s.kind, s.spriteX, 0, 0, 1, 0, new Item());
        }
        for (int i = 0; i < Item.infosD.length; ++i) {
            UnitInfo s = Item.infosD[i];
            // infosD items pass null attrs where the other groups pass param 0.
            allSprites[index++] = Item.createItemWithValuesFrom(s.kind, s.spriteX, 0, 0, 1, null, new Item());
        }
    }

    /**
     * 加载表数据，并为每条记录生成 spawnsA 中的 Item。
     *
     * @param path 數据文件名
     */
    public static void load(String path) {
        if (entries != null) {
            return;
        }
        ByteStream r = TableManager.openTable(path);

        // This table does not use skipTableHeader: a byte gives how many header bytes to skip,
        // then a short gives the record count.
        int skipCount = r.readByte();
        for (int i = 0; i < skipCount; ++i) {
            r.readByte();
        }

        short count = r.readShort();
        StageSpawn[] spawns = new StageSpawn[count];
        spawnsA = new Item[count];

        for (int i = 0; i < count; ++i) {
            spawns[i] = new StageSpawn();
            spawns[i].kind = r.readByte();
            spawns[i].objectId = r.readShort();
            spawns[i].layer = r.readByte();
            spawns[i].position = r.readInt();
            spawns[i].visible = r.readByte();

            // The Item is built from the two values that splitId takes from objectId, not from
            // the spawn's own kind.
            int[] info = Item.splitId(spawns[i].objectId);
            spawnsA[i] = Item.createItemFrom(info[0], info[1], 0, 0, 1, 0, new Item());
        }

        TableManager.closeTable(r);
        // entries is assigned only after every record is read, so if reading throws, entries stays
        // null and a later load tries again.
        entries = spawns;
    }
}
