package game.data;

/**
 * Plain data holder; item starts null, numbers start at zero.
 */
public final class EffectSlot {
    public byte type;
    public byte progress;
    public int itemId;
    public int count;
    public byte target;
    public Object item;

    public  EffectSlot() {
        super();
        this.item = null;
    }
}
