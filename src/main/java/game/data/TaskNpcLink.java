/*
 * Keeps a list of id pairs per object, stored as two-element int arrays, and adds, removes and
 * queries them by their first and second ids. Before each update or query, every object in
 * GameMap.mapEvents is scanned and any repeated pair is printed as a warning. The scan changes
 * nothing.
 */
package game.data;

import app.table.GameMap;
import engine.GeneralUtils;
import engine.ObjectList;

public final class TaskNpcLink {
    public static int[] tmpIds;
    public byte[] data;
    public ObjectList links;
    public byte dirty;

    static {
        TaskNpcLink.tmpIds = new int[15];
    }

    public  TaskNpcLink() {
        super();
        this.links = new ObjectList();
        this.dirty = 0x0;
    }

    /**
     * When arg13 is 0, every pair equal to (arg11, arg12) is removed. The index steps back after
     * each removal so the shifted entry is not skipped. Any nonzero arg13 returns as soon as the
     * pair exists, so no duplicate is added. Only arg13 = 1 adds a missing pair.
     */
    public static void updateLink(TaskNpcLink arg10, int arg11, int arg12, int arg13) {
        TaskNpcLink.checkDuplicateLinks();
        int v0;
        for(v0 = 0; v0 < arg10.links.size; ++v0) {
            int[] v1 = (int[]) arg10.links.items[v0];
            if(v1[1] != arg12 || v1[0] != arg11) {
                continue;
            }

            if(arg13 != 0) {
                return;
            }

            GeneralUtils.logIfEnabled(8, "取消任务关联成功:" + arg11 + "," + arg12);
            arg10.links.removeAt(v0);
            --v0;
        }

        if(arg13 == 1) {
            GeneralUtils.logIfEnabled(8, "增加任务关联成功:" + arg11 + "," + arg12);
            int[] v0_2 = new int[]{arg11, arg12};
            arg10.links.add(v0_2);
        }
    }

    /**
     * Returns the shared tmpIds array, zeroed and then filled from the front with the second id of
     * each pair whose first id is arg6, or null when there is none. The next call overwrites that
     * array, so callers copy what they keep.
     */
    public static int[] getLinkedIds(TaskNpcLink arg5, int arg6) {
        TaskNpcLink.checkDuplicateLinks();
        int[] v2 = TaskNpcLink.tmpIds;
        int v1;
        for(v1 = 0; v1 < 15; ++v1) {
            TaskNpcLink.tmpIds[v1] = 0;
        }

        v1 = 0;
        int v0;
        for(v0 = 0; v0 < arg5.links.size; ++v0) {
            int[] v3 = (int[]) arg5.links.items[v0];
            if(v3[0] == arg6) {
                v2[v1] = v3[1];
                ++v1;
            }
        }

        int[] v0_1 = v1 == 0 ? null : v2;
        return v0_1;
    }

    private static void checkDuplicateLinks() {
        int v2;
        for(v2 = 0; v2 < GameMap.mapEvents.length; ++v2) {
            TaskNpcLink v0 = GameMap.mapEvents[v2];
            int v3;
            for(v3 = 0; v3 < v0.links.size; ++v3) {
                int[] v4 = (int[]) v0.links.items[v3];
                int v5;
                for(v5 = v3 + 1; v5 < v0.links.size; ++v5) {
                    int[] v1 = (int[]) v0.links.items[v5];
                    if(v4[0] != v1[0] || v4[1] != v1[1]) {
                        continue;
                    }

                    System.out.println("====================警告checkTaskNpc=======================");
                    System.out.println("====================" + v2 + "," + v3 + "," + v4[0] + "," + v4[1] + "=======================");
                }
            }
        }
    }

    public final void reset() {
        int v0;
        for(v0 = 0; v0 < this.data.length; ++v0) {
            this.data[v0] = 0;
        }

        for(v0 = 0; v0 < this.links.size; ++v0) {
            Object[] items = this.links.items;
        }

        this.links.clearAll();
        this.dirty = 0;
    }

}
