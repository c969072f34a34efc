package game.data;

/**
 * Three index bytes paired by position with three offsets.
 */
public final class Palette {
    public static Palette[] table = null;
    public byte[]  indices = new byte[3];
    public short[] offsets = new short[3];
}
