package game.data;

/**
 * Plain data holder; payload starts null, numbers start at zero.
 */
public final class EffectSlot {
    public byte kind;
    public byte level;
    public int startTime;
    public int duration;
    public byte state;
    public Object payload;

    public  EffectSlot() {
        super();
        this.payload = null;
    }
}
