/*
 * Holds plain per-layer data with no behaviour of its own: two counts, front and back battle
 * units, a script engine, a delay and three byte fields.
 */
package game.data;

import android.sowrdlengend.main.dangle.BattleUnit;
import app.table.ScriptEngine;

public final class Layer {
    public int[]         counts = new int[2];
    public BattleUnit    front;
    public BattleUnit    back;
    public ScriptEngine  stream;
    public short         delay = 0;
    public byte          kind;
    public byte          stateA;
    public byte          stateB;
}
