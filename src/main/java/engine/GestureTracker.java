/*
 * Turns touch events for one pointer into a gesture state held in a single field. The state
 * becomes 2 when a press records the down point, 16 once the point has moved far enough, 4 on
 * release, 64 on a release while still moving at 1 unit per ms or more, and 256 for a press held
 * still. onTouch moves the state, updates the current point and then calls checkLongPress, so a
 * long press is noticed only on an event or an outside call to checkLongPress. While in state 16,
 * velocity is sampled every sampleInterval ms and read again on release. Callers read offsets and
 * velocities through the getters and call clearFlag once they have handled a state.
 */
package engine;

import android.util.FloatMath;

public final class GestureTracker {
    /**
     * Milliseconds a press must be held, within moveSlop of the down point, before checkLongPress
     * sets state 256.
     */
    public static long longPressDelay = 500;
    public static long moveSlop = 15;
    /**
     * Distance from the down point, in raw touch units, at which state 2 becomes 16; compared with
     * >=, so exactly 20 counts.
     */
    public static long dragThreshold = 20;
    public static long sampleInterval = 200;
    /**
     * Divisors applied by getDeltaX and getDragDistance to turn raw offsets into scaled units.
     */
    public static float scaleX = 1.0f;
    public static float scaleY = 1.0f;
    public int mode;
    /**
     * Holds one of 0, 2, 4, 16, 64 or 256, each a single bit, so clearFlag can test it as a mask.
     */
    public int state;
    public long downTime = 0;
    public long releaseTime = 0;
    public int id;
    private float downX;
    private float downY;
    private float currentX;
    private float currentY;
    private float deltaX;
    private float deltaY;
    private float stepX = 0.0f;
    private float stepY = 0.0f;
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    /**
     * Time the next velocity sample is due; zero until resetSample first runs.
     */
    private long nextSampleTime = 0;
    private long sampleTime = 0;
    private float lastX = 0.0f;
    private float lastY = 0.0f;

    public GestureTracker(int id) {
        this.id = id;
    }

    /**
     * Velocity is the displacement since the last sample point divided by elapsed ms; e.g. 60
     * units in 200 ms gives 0.3 per ms. Callers pair it with resetSample to open the next window.
     */
    private void updateVelocity(long time) {
        long ms = time - this.sampleTime;
        this.stepX = this.currentX - this.lastX;
        this.stepY = this.currentY - this.lastY;
        this.velocityX = ((float) this.stepX) / ((float) ms);
        this.velocityY = ((float) this.stepY) / ((float) ms);
    }

    /**
     * Starts a new sample window at the current time and point, so the next updateVelocity
     * measures from here.
     */
    private void resetSample() {
        this.sampleTime = GeneralUtils.nowMillis();
        this.nextSampleTime = this.sampleTime + sampleInterval;
        this.lastX = this.currentX;
        this.lastY = this.currentY;
    }

    /**
     * Only state 2 can become a long press: once held longer than longPressDelay, the state
     * becomes 256 if the current point is within moveSlop of the down point. E.g. down at
     * (100,100) and now at (108,106) gives distance 10, within 15.
     */
    public final void checkLongPress() {
        int longPress = this.state;
        switch (this.state) {
            case 2:
                if (longDuration() > longPressDelay) {
                    float dx = MathUtils.absFloat(this.currentX - this.downX);
                    float dy = MathUtils.absFloat(this.currentY - this.downY);
                    if (FloatMath.sqrt(dx * dx + dy * dy) <= ((float) moveSlop)) {
                        longPress = 256;
                        System.out.println("nxtp[" + this.id + "]:longPress");
                        break;
                    }
                }
                break;
        }
        this.state = longPress;
    }

    /**
     * Returns the tracker to idle when the state shares any bit with stateFlag; e.g. clearFlag(4 |
     * 64) clears after either kind of release and leaves state 16 alone.
     */
    public final void clearFlag(int stateFlag) {
        if (((this.state & stateFlag) != 0 ? 1 : 0) == 1) {
            this.state = 0;
            this.mode = 0;
            this.deltaX = 0.0f;
            this.deltaY = 0.0f;
        }
    }

    /**
     * nextState is the incoming event code (2, 4 or 16); any other code keeps the state but still
     * updates the current point.
     */
    public final void onTouch(int nextState, float x, float y) {
        int longPress = 4;
        int newState = this.state;
        long time = GeneralUtils.nowMillis();
        switch (nextState) {
            case 2:
                longPress = 2;
                this.downX = x;
                this.downY = y;
                this.deltaX = 0.0f;
                this.deltaY = 0.0f;
                this.downTime = time;
                break;
            case 4:
                this.releaseTime = time;
                // This test holds only when the current state is 16, so only a release that ends a
                // drag can become 64.
                if (!(this.state == 2 || this.state != 16)) {
                    longPress = 64;
                    if (this.nextSampleTime != 0) {
                        updateVelocity(time);
                        // Velocity is measured from the last sample to the release; the state
                        // stays 64 when either component is 1 or more in magnitude, otherwise it
                        // falls through to 4.
                        if (!(MathUtils.absFloat(this.velocityX) < 1.0f) || !(MathUtils.absFloat(this.velocityY) < 1.0f)) {
                            break;
                        }
                    }
                }
                longPress = 4;
                break;
            case 16:
                // A move with no prior press starts state 16 at once, using this point as the
                // origin.
                if (this.state == 0) {
                    longPress = 16;
                    this.downX = x;
                    this.downY = y;
                    this.deltaX = 0.0f;
                    this.deltaY = 0.0f;
                    this.downTime = time;
                    this.currentX = x;
                    this.currentY = y;
                    resetSample();
                    break;
                }
                if (this.state == 2) {
                    float dx = MathUtils.absFloat(x - this.downX);
                    float dy = MathUtils.absFloat(y - this.downY);
                    // E.g. down at (0,0) and a move to (12,16) gives distance 20, which meets the
                    // threshold.
                    if (FloatMath.sqrt(dx * dx + dy * dy) >= ((float) dragThreshold)) {
                        longPress = 16;
                        this.deltaX = x - this.downX;
                        this.deltaY = y - this.downY;
                        resetSample();
                        break;
                    }
                    longPress = newState;
                    break;
                }
                longPress = newState;
                if (this.state == 16) {
                    // Velocity is re-sampled no more often than sampleInterval, so it reflects the
                    // last full window rather than each event.
                    if (time >= this.nextSampleTime) {
                        updateVelocity(time);
                        resetSample();
                    }
                    this.deltaX = x - this.downX;
                    this.deltaY = y - this.downY;
                }
                break;
            default:
                longPress = newState;
                break;
        }
        // The new state is committed before checkLongPress, which may upgrade a state of 2 to 256.
        this.state = longPress;
        this.currentX = x;
        this.currentY = y;
        checkLongPress();
    }

    public final long longDuration() {
        return GeneralUtils.nowMillis() - this.downTime;
    }

    public final float getDeltaX() {
        // Offsets within 5 scaled units of the down point read as zero; e.g. a raw move of 8 with
        // scaleX 2 gives 4 and returns 0.
        float distance = (this.currentX - this.downX) / scaleX;
        return (distance < 0.0f ? -distance : distance) <= 5.0f ? 0.0f : distance;
    }

    /**
     * Returns the vertical velocity component.
     */
    public final float getVelocity() {
        return this.velocityY;
    }

    public final float getVelocityX() {
        return this.velocityX;
    }

    public final float getDragDistance() {
        // Vertical counterpart of getDeltaX, with the same 5-unit dead zone after dividing by
        // scaleY.
        float distance = (this.currentY - this.downY) / scaleY;
        return (distance < 0.0f ? -distance : distance) <= 5.0f ? 0.0f : distance;
    }
}
