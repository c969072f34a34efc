/*
 * Holds one buff entry as public fields. The payload starts null and every number starts at zero.
 */
package game.data;

public final class BuffSlot {
    public byte kind;
    public short id;
    public byte state;
    public int count;
    public int value;
    public byte flag;
    public Object payload;

    public  BuffSlot() {
        super();
        this.payload = null;
    }
}
