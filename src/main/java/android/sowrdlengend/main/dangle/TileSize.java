/*
 * Shared tile width and height, 32 by default; onResume overwrites both.
 */
package android.sowrdlengend.main.dangle;

public final class TileSize
{
  public static int tileWidth = 32;
  public static int tileHeight = 32;
}
