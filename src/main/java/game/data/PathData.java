/*
 * Loads paths from a table and finds a path by id with a linear scan that returns the first match
 * or null. Each path has an id, a start id and a list of point coordinates kept as parallel xs and
 * ys arrays.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class PathData {
    public static PathData[] paths;
    public int id;
    public int startId;
    public int pointCount;
    public short[] xs;
    public short[] ys;

    static {
        PathData.paths = null;
    }

    public  PathData() {
        super();
    }

    public static PathData findById(int arg3) {
        PathData v0 = null;
        int v1 = 0;
        while(v1 < PathData.paths.length) {
            if(PathData.paths[v1].id != arg3) {
                ++v1;
                continue;
            }

            v0 = PathData.paths[v1];
            break;
        }

        return v0;
    }

    public static void load(String arg6) {
        if(PathData.paths == null) {
            ByteStream v0 = TableManager.openTable(arg6);
            int v2 = TableManager.skipTableHeader(v0);
            PathData.paths = new PathData[v2];
            int v1;
            for(v1 = 0; v1 < v2; ++v1) {
                PathData v3 = new PathData();
                v3.id = v0.readInt();
                v3.startId = v0.readInt();
                // The stored byte counts coordinates rather than points, so it is halved. A value
                // of 6 gives 3 points and 6 shorts read as x, y pairs; an odd value drops the
                // remainder.
                v3.pointCount = ((int)v0.readByte()) / 2;
                v3.xs = new short[v3.pointCount];
                v3.ys = new short[v3.pointCount];
                int v4;
                for(v4 = 0; v4 < v3.pointCount; ++v4) {
                    v3.xs[v4] = v0.readShort();
                    v3.ys[v4] = v0.readShort();
                }

                PathData.paths[v1] = v3;
            }

            TableManager.closeTable(v0);
        }
    }
}
