package android.sowrdlengend.main.dangle;

public final class PointRecord
{
    public short x = 0;
    public short y = 0;
    public long time = 0L;
    /**
     * Plain holder of a short x, y point, a long time and state byte.
     */
    public byte state = 1;
}
