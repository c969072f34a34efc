/*
 * Tracks a phase through a small state machine: start moves it from 0 to 1 and picks the mode, and
 * finish moves state 1 or 3 to 2.
 */
package game.data;

import engine.BitmapWrapper;

public final class Phase {
    public byte state;
    public byte previousState;
    public int id;
    public int count;
    public byte startValue;
    public byte mode;
    public int[][] table;
    public BitmapWrapper[] handlers;

    public Phase(int id, int count, int arg) {
        super();
        this.state = 0;
        this.previousState = 0;
        this.startValue = 1;
        this.mode = 2;
        this.table = null;
        this.handlers = null;
        this.id = id;
        this.count = count;
        this.mode = 1;
        if(this.mode == 1) {
            this.resetMode();
        }
    }

    private void resetMode() {
        if(this.handlers != null) {
        }
    }

    /**
     * Ignored unless idle. instant 0 chooses mode 1 and runs resetMode; any other value chooses
     * mode 2.
     */
    public final void start(int instant) {
        if(this.state == 0) {
            if(instant == 0) {
                this.mode = 1;
                this.resetMode();
            }
            else {
                this.mode = 2;
            }

            this.state = 1;
        }
    }

    /**
     * Other states, including 0, are left unchanged.
     */
    public final void finish() {
        if(this.state == 1 || this.state == 3) {
            this.state = 2;
        }
    }

    /**
     * Returns at once to the idle state the constructor sets, with the map uncovered
     * (startValue 1), whatever state the phase was in.
     */
    public final void reset() {
        this.state = 0;
        this.previousState = 0;
        this.startValue = 1;
    }
}
