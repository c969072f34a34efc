/*
 * Holds a message type, narrowed to a byte, with any data object.
 */
package android.sowrdlengend.main.dangle;

public final class Packet
{
    public byte type = 0;
    public Object data = null;

    public Packet(final int type, final Object data) {
        this.type = (byte)type;
        this.data = data;
    }
}
