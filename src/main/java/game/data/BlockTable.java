package game.data;

/**
 * Equipment replacement table, filled by Sprite.loadReplaceTable. Entry n replaces the parts of
 * block blockIds[n]; for each of its frames it lists the parts to draw (image id, sub id, x and y
 * offset) and a transform: transformMode 1 draws the frame through the colour matrix that
 * transformSub picks (1 matrixA, 2 matrixB, 3 matrixC).
 */
public final class BlockTable {
    public static short[] blockIds;
    public static short[][][] imageIds;
    public static byte[][][] subIds;
    public static byte[][][] offsetX;
    public static byte[][][] offsetY;
    public static short[][] transformMode;
    public static short[][] transformSub;

    /**
     * 4x5 colour matrices for Painter.colorMatrix. Painter overwrites the last entry with the
     * negated filter amount, so only the alpha of the filtered pass changes.
     */
    public static float[] matrixA = {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0
    };
    public static float[] matrixB = {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0
    };
    public static float[] matrixC = {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0
    };
}
