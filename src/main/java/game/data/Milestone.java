/*
 * Loads milestones from a table and tracks which ones the current progress has reached, through
 * the reached flag on each record. markReached sets the flag for every threshold at or below the
 * progress value and never clears flags. findReachedByIndex then walks the reached entries in
 * table order. load must run first, as every method reads milestones.length.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class Milestone {
    public static Milestone[] milestones;
    public short id;
    public short threshold;
    public short rewardId;
    public byte kind;
    public byte reached;

    static {
        Milestone.milestones = null;
    }

    public  Milestone() {
        super();
        this.reached = 0;
    }

    public static Milestone findById(int arg3) {
        Milestone v0 = null;
        int v1 = 0;
        while(v1 < Milestone.milestones.length) {
            if(Milestone.milestones[v1].id != arg3) {
                ++v1;
                continue;
            }

            v0 = Milestone.milestones[v1];
            break;
        }

        return v0;
    }
    public static void load(String arg5) {
        if(Milestone.milestones == null) {
            ByteStream v0 = TableManager.openTable(arg5);
            int v2 = TableManager.skipTableHeader(v0);
            Milestone.milestones = new Milestone[v2];
            int v1;
            for(v1 = 0; v1 < v2; ++v1) {
                Milestone v3 = new Milestone();
                v3.id = v0.readShort();
                v3.threshold = v0.readShort();
                v3.rewardId = v0.readShort();
                v3.kind = v0.readByte();
                Milestone.milestones[v1] = v3;
            }

            TableManager.closeTable(v0);
        }
    }
    /**
     * Returns the arg2-th reached milestone, counting from zero, or null when fewer are reached.
     * With flags 1,0,1,1 and arg2 = 1 it returns the entry at index 2.
     */
    public static Milestone findReachedByIndex(int arg2) {
        int v0 = 0;
        int v1 = 0;
        while(v0 < Milestone.milestones.length) {
            if(Milestone.milestones[v0].reached != 1) {
                ++v0;
                continue;
            }

            if(v1 == arg2) {
                return Milestone.milestones[v0];
            }

            ++v1;
            ++v0;
        }

        return null;
    }
    /** 标记并统计已达成里程碑的数量（进度 >= 阈值） */
    public static int markReached(int v2) {
        // Counts every milestone at or below the progress, including ones already flagged by an
        // earlier call.
        int v1 = 0;
        for (int v0 = 0; v0 < milestones.length; v0 += 1) {
            Milestone v3 = milestones[v0];
            if (v2 >= v3.threshold) {
                v3.reached = (byte) 1;
                v1 += 1;
            }
        }
        return v1;
    }

}
