/*
 * Reads the path table once into Path.all; each record is a byte id, a byte count of coordinate
 * values, then x,y byte pairs.
 */
package game.data;

/**
 * 路径数据表条目。
 *
 * <p>每个 Path 实例包含一组成对存储的点坐标。
 */
public final class Path {

	/** 全部路径的全局缓存数组 */
	public static Path[] all = null;
	/** 唯一标识 ID */
	public int id;
	/** 点个数（表中存储的是坐标值个数，加载时除以 2） */
	public byte pointCount;
	/** 点 X 坐标数组 */
	public byte xs[];
	/** 点 Y 坐标数组 */
	public byte ys[];

	/**
	 * 从数据表文件加载路径数据表。
	 *
	 * @param path 数据表文件路径
	 */
	public static void load(String path) {
		if (all == null) {
			engine.ByteStream b = app.table.TableManager.openTable(path);
			int size = app.table.TableManager.skipTableHeader(b);

			all = new Path[size];

			for (int i = 0; i < size; i++) {
				all[i] = new Path();
				all[i].id = b.readByte();
				all[i].pointCount = b.readByte();

				// The stored count is of values, so 6 becomes 3 points; a count of 0 or less
				// leaves xs and ys null and reads no coordinates.
				if (all[i].pointCount > 0) {
					all[i].pointCount /= 2;

					all[i].xs = new byte[all[i].pointCount];
					all[i].ys = new byte[all[i].pointCount];

					for (int i2 = 0; i2 < all[i].pointCount; i2++) {
						all[i].xs[i2] = b.readByte();
						all[i].ys[i2] = b.readByte();
					}
				}
			}

			app.table.TableManager.closeTable(b);
		}
	}
}
