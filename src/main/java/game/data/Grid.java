package game.data;

/**
 * 网格定义数据表条目。
 */
public final class Grid {

    /** 全部网格的全局缓存数组 */
    public static Grid[] all;
    /** 网格唯一标识 ID */
    public int id;
    /** 网格值定义数组 */
    public int[] values;
    /** 2D 网格矩阵 */
    public int[][] grid;
}
