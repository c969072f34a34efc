/*
 * Loads spawn points from a table and answers counts and lists filtered by zone and layer, or by
 * whether the hero holds enough of each point's trigger items. While loading, each point is linked
 * to the Milestone whose id equals its zone, so Milestone.load must run before load here. Every
 * method except countTriggered and countReachedMilestones reads spawns, which load sets.
 */
package game.data;

import android.sowrdlengend.main.dangle.BattleUnit;
import app.table.TableManager;
import engine.ByteStream;
import engine.ObjectList;

/**
 * 地图刷怪/刷 NPC 点。记录 zone(地区)、layer(层)、
 * 触发物品id、触发数量、提示信息，triggerIds[2]为两个二级条件。
 */
public final class SpawnPoint {

    /** 全部刷怪点，读表加载 */
    public static SpawnPoint[] spawns = null;

    public short zone;
    public byte  layer;
    public short typeId;
    /** 触发条件所需物品 id，最多两个 */
    public short[] triggerIds;
    /** 对应触发条件所需数量 */
    public short[] thresholds;
    /** 触发条件对应的提示信息 */
    public String[] messages;

    /**
     * Stays null when no milestone id equals the zone.
     */
    public Milestone milestone = null;

    /** 标记达标里程碑，内部调 Milestone.markReached */
    public static int countReachedMilestones(int arg1) {
        return Milestone.markReached(arg1);
    }
    /** 统计指定地区+层的刷怪点数量 */
    public static int countByZoneLayer(int arg1, int arg2) {
        int v1 = 0;
        for(int v0 = 0; v0 < SpawnPoint.spawns.length; ++v0) {
            if(SpawnPoint.spawns[v0].zone == arg1 && SpawnPoint.spawns[v0].layer == arg2) {
                ++v1;
            }
        }

        return v1;
    }
    /** 满足触发条件的刷怪点数量 */
    public static int countTriggered(ObjectList arg3) {
        int v1 = 0;
        for (int v2 = 0; v2 < arg3.size; ++v2) {
            SpawnPoint v0 = (SpawnPoint) arg3.items[v2];
            // A point counts only when its first trigger id is nonzero and the hero holds at least
            // thresholds[0] of it. Its second trigger id must also be zero, or be met in the same
            // way.
            if (v0.triggerIds[0] != 0 && BattleUnit.hero.countItems(v0.triggerIds[0], (byte) 0, (byte) 1, (byte) 0, (byte) 0) >= v0.thresholds[0] && (v0.triggerIds[1] == 0 || BattleUnit.hero.countItems(v0.triggerIds[1], (byte) 0, (byte) 1, (byte) 0, (byte) 0) >= v0.thresholds[1])) {
                ++v1;
            }
        }
        return v1;
    }
    /**
     * Appends matches to the caller's list without clearing it first and returns that same list,
     * so earlier contents stay.
     */
    public static ObjectList collectByZoneLayer(int arg1, int arg2, ObjectList arg3) {
        int v0;
        for(v0 = 0; v0 < SpawnPoint.spawns.length; ++v0) {
            if(SpawnPoint.spawns[v0].zone == arg1 && SpawnPoint.spawns[v0].layer == arg2) {
                arg3.add(SpawnPoint.spawns[v0]);
            }
        }

        return arg3;
    }
    public static void load(String arg4) {
        if(SpawnPoint.spawns == null) {
            ByteStream v1 = TableManager.openTable(arg4);
            int v4 = TableManager.skipTableHeader(v1);
            SpawnPoint.spawns = new SpawnPoint[v4];
            int v2;
            for(v2 = 0; v2 < v4; ++v2) {
                SpawnPoint v3 = new SpawnPoint();
                v3.zone = v1.readShort();
                v3.layer = v1.readByte();
                // Both trigger slots are always allocated. The file stores the type id, then each
                // trigger's id, threshold and message in turn.
                v3.triggerIds = new short[2];
                v3.messages = new String[2];
                v3.thresholds = new short[2];
                v3.typeId = v1.readShort();
                v3.triggerIds[0] = v1.readShort();
                v3.thresholds[0] = v1.readShort();
                v3.messages[0] = v1.readString();
                v3.triggerIds[1] = v1.readShort();
                v3.thresholds[1] = v1.readShort();
                v3.messages[1] = v1.readString();
                v3.milestone = Milestone.findById(v3.zone);
                SpawnPoint.spawns[v2] = v3;
            }

            TableManager.closeTable(v1);
        }
    }
}
