/*
 * Three static arrays for grid x and y values and tile data, with no logic here.
 */
package game.data;

public final class GridData {
  public static int[] xs;
  public static int[] ys;
  public static int[][][] tiles;
}
