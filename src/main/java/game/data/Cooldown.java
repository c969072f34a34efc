/*
 * Latches a value with a fixed 3000 timeout; start acts only while inactive, and nothing here
 * clears active.
 */
package game.data;

public final class Cooldown {
    public byte value;
    public byte active;
    public long timeoutMs;

    public Cooldown() {
        super();
        this.active = 0;
    }

    public final void start(int durationUnits, int value) {
        if(this.active == 0) {
            this.value = ((byte)value);
            this.active = 1;
            this.timeoutMs = 3000L;
        }
    }
}
