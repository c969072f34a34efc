package game.data;

/**
 * Plain data holder; item starts null, numbers start at zero.
 */
public final class ItemSlot {
    public byte type;
    public short itemNo;
    public byte progress;
    public int count;
    public int itemId;
    public byte target;
    public Object item;

    public  ItemSlot() {
        super();
        this.item = null;
    }
}
