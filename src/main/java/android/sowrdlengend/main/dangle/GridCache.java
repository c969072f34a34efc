/*
 * Static holders for a 2x2 int table, an object list and a count; reset changes none of them.
 */
package android.sowrdlengend.main.dangle;

import engine.ObjectList;

public final class GridCache
{
    public static int[][] gridTable = new int[2][2];
    public static ObjectList cache = new ObjectList();
    public static int tableCount = 0;
    
    public static void reset()
    {
    }
}
