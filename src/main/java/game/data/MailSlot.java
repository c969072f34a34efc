package game.data;

/**
 * Plain data holder; payload starts null, numbers start at zero.
 */
public final class MailSlot {
    public byte kind;
    public int id;
    public byte state;
    public int posX;
    public int posY;
    public byte flag;
    public Object payload;

    public  MailSlot() {
        super();
        this.payload = null;
    }
}
