/*
 * Reads fixed-size grids of shorts from table files into four independent static slots. Each slot
 * is loaded at most once through its own loader, and all four loaders share readGrid. The grid
 * shape comes from the static columns and rowCount values at the moment a GridTable is
 * constructed.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class GridTable {
    /** 每行列数 */
    public static byte columns = 5;
    /** 行数 */
    public static byte rowCount = 20;

    public static GridTable mainTable = null;
    public static GridTable subTable = null;
    public static GridTable extraTable = null;
    public static GridTable bonusTable = null;

    public byte mode = 0;
    public short[][] grid;

    public GridTable() {
        // Allocates rowCount rows of columns shorts, 20 by 5 with the defaults. Later changes to
        // the statics affect only grids built afterwards.
        grid = new short[rowCount][columns];
    }

    /**
     * 加载 mainTable，已加载时不再读取。
     *
     * @param path 數据文件名
     */
    public static void loadMain(String path) {
        if (mainTable == null) {
            mainTable = readGrid(path);
        }
    }

    /**
     * 加载 subTable，已加载时不再读取。
     *
     * @param path 數据文件名
     */
    public static void loadSub(String path) {
        if (subTable == null) {
            subTable = readGrid(path);
        }
    }

    /**
     * 加载 extraTable，已加载时不再读取。
     *
     * @param path 數据文件名
     */
    public static void loadExtra(String path) {
        if (extraTable == null) {
            extraTable = readGrid(path);
        }
    }

    /**
     * 加载 bonusTable，已加载时不再读取。
     *
     * @param path 數据文件名
     */
    public static void loadBonus(String path) {
        if (bonusTable == null) {
            bonusTable = readGrid(path);
        }
    }

    /** 按行读取，每行 columns 个 short。 */
    private static GridTable readGrid(String path) {
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        GridTable table = new GridTable();
        table.mode = 0;

        // The record count from the header is used as the row count, so it must not exceed
        // rowCount or the row index goes out of bounds. Rows past the count stay zero.
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < columns; ++j) {
                table.grid[i][j] = r.readShort();
            }
        }

        TableManager.closeTable(r);
        return table;
    }
}
