package game.data;

/**
 * Plain data holder; item starts null, numbers start at zero.
 */
public final class MailSlot {
    public byte type;
    public int itemNo;
    public byte progress;
    public int itemId;
    public int count;
    public byte target;
    public Object item;

    public  MailSlot() {
        super();
        this.item = null;
    }
}
