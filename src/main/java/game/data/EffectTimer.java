/*
 * Holds the state of one timed effect: trigger arms it and reset zeroes it, and while locked
 * equals 1 trigger does nothing.
 */
package game.data;

public final class EffectTimer {
    public byte active;
    public byte type;
    public byte locked;
    public byte phase;
    public int startValue;
    public int endValue;
    public int value;
    public int frame;
    public int duration;
    public int elapsed;
    public int speed;
    public int offset;

    public EffectTimer() {
        super();
        this.locked = 0;
    }

    public final void reset() {
        this.locked = 0;
        this.value = 0;
        this.offset = 0;
        this.frame = 0;
        this.speed = 0;
        this.startValue = 0;
        this.endValue = 0;
        this.duration = 0;
        this.elapsed = 0;
        this.active = 0;
        this.phase = 0;
    }

    /**
     * Type 3 clears every field except type. Any other type starts the timer only when idle, with
     * duration arg3 * 100 and both end and start values at -(arg + 1); for example, arg 4 gives
     * -5.
     */
    public final void trigger(int type, int arg, int arg3) {
        if(this.locked != 1) {
            if(type == 3) {
                this.reset();
            }
            else if(this.active == 0) {
                this.active = 1;
                this.type = ((byte)type);
                this.duration = arg3 * 100;
                this.elapsed = 0;
                this.value = 0;
                this.offset = 0;
                this.endValue = -(arg + 1);
                this.startValue = this.endValue;
                this.frame = 0;
                this.speed = 0;
                this.phase = 0;
            }
        }
    }
}
