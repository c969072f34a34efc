/*
 * Turns device key presses, touches and a virtual joystick into engine key codes. The static
 * keyTable pairs each logical key with an internal code and a device code, filled by
 * loadKeyBindings; recordKey translates presses and watches the last five for the two sequences in
 * stateTable. A small state machine in state, pendingKey and keyValue, with -120 meaning no key,
 * goes to 2 after setValue, to 16 after two update calls, and back to 0 through setMode. init must
 * run before recordKey, since it builds stateTable and fills the buffer.
 */
package engine;

public final class KeyHandler
{
    public static byte leftHanded;
    public byte level;
    public int keyValue;
    public byte repeatFlag;
    public int repeatCount;
    int tickCount;
    public SwipeTracker joystick;
    /**
     * Two touch channels, indexed 0 and 1; onTouch and clearChannel ignore any higher index.
     */
    public GestureTracker channels[];
    /**
     * Last five internal key codes, oldest first; bufferPos is the next free slot and never
     * exceeds 5.
     */
    public int keyBuffer[];
    public int bufferPos;
    /**
     * Keeps the last matched row; recordKey only ever sets it, so other code must reset it.
     */
    public int pendingCommand;
    public int stateTable[][];
    public byte flags2;
    /**
     * Non-zero while the script engine runs scripts; dialogs opened meanwhile raise
     * ScriptEngine.selectDepth so the script waits for them.
     */
    public int runningScripts;
    /**
     * FLAG_PRESSED and FLAG_DOWN share the value 1.
     */
    public static byte FLAG_PRESSED = 1;
    public static byte FLAG_DOWN = 1;
    public static byte FLAG_UP = 2;
    public static byte FLAG_LONG = 4;
    public static byte FLAG_REPEAT = 8;
    public static byte FLAG_HOLD = 16;
    public static byte FLAG_RELEASE = 32;
    /**
     * 0 when idle, 2 after setValue, 16 once update promotes it; getKeyState and setMode also test
     * for 4.
     */
    public int state;
    int pendingKey;
    int holdCount;
    public static byte keyTable[][] = new byte[25][2];
    public static byte SPECIAL_A = 19;
    public static byte SPECIAL_B = 20;
    public static byte SPECIAL_C = 21;
    public static byte SPECIAL_D = 22;
    public static byte SPECIAL_E = 23;
    public static byte SPECIAL_F = 24;
    public static byte KEY_UP_INDEX = 0;
    public static byte KEY_DOWN_INDEX = 1;
    public static byte KEY_LEFT_INDEX = 2;
    public static byte KEY_RIGHT_INDEX = 3;
    public static byte KEY_OK_INDEX = 4;
    public static byte KEY_SOFT_LEFT_INDEX = 5;
    public static byte KEY_SOFT_RIGHT_INDEX = 6;
    public static byte KEY_NUM0_INDEX = 7;
    public static byte KEY_NUM1_INDEX = 8;
    public static byte KEY_NUM2_INDEX = 9;
    public static byte KEY_NUM3_INDEX = 10;
    public static byte KEY_NUM4_INDEX = 11;
    public static byte KEY_NUM5_INDEX = 12;
    public static byte KEY_NUM6_INDEX = 13;
    public static byte KEY_NUM7_INDEX = 14;
    public static byte KEY_NUM8_INDEX = 15;
    public static byte KEY_NUM9_INDEX = 16;
    public static byte KEY_POUND_INDEX = 17;
    public static byte KEY_STAR_INDEX = 18;
    /**
     * Each mode bit equals the state it clears in setMode: MODE_A 2, MODE_B 4, MODE_C 16.
     */
    public static byte MODE_A = 2;
    public static byte MODE_B = 4;
    public static byte MODE_C = 16;
    /**
     * Mode a dialog sets while its advance is held: only released keys are dropped.
     */
    public static byte MODE_FAST = MODE_B;
    /**
     * Set in the static block to 20 and 22.
     */
    public static byte MODE_BC;
    public static byte MODE_ABC;

    public KeyHandler()
    {
        level = 1;
        keyValue = -120;
        repeatFlag = 0;
        repeatCount = 0;
        tickCount = 0;
        joystick = new SwipeTracker();
        channels = (new GestureTracker[] {
            new GestureTracker(0), new GestureTracker(1)
        });
        keyBuffer = new int[5];
        bufferPos = 0;
        pendingCommand = -1;
        stateTable = (int[][])null;
        flags2 = 0;
    }

    private void clearChannel(int i, int j)
    {
        if(j < 2)
            channels[j].clearFlag(i);
    }

    // Column 0 holds the internal key code, column 1 the device key code.
    public static void loadKeyBindings(ConfigReader configreader)
    {
        // Defaults are written first so that a null reader still leaves every row of both columns
        // filled.
        keyTable[KEY_UP_INDEX][0] = 12;
        keyTable[KEY_DOWN_INDEX][0] = 18;
        keyTable[KEY_LEFT_INDEX][0] = 14;
        keyTable[KEY_RIGHT_INDEX][0] = 16;
        keyTable[KEY_OK_INDEX][0] = 15;
        keyTable[SPECIAL_C][0] = 31;
        keyTable[SPECIAL_D][0] = 32;
        keyTable[SPECIAL_E][0] = 34;
        keyTable[SPECIAL_F][0] = 33;
        keyTable[KEY_SOFT_LEFT_INDEX][0] = 20;
        keyTable[KEY_SOFT_RIGHT_INDEX][0] = 21;
        keyTable[KEY_POUND_INDEX][0] = 10;
        keyTable[KEY_STAR_INDEX][0] = 11;
        keyTable[KEY_NUM0_INDEX][0] = 0;
        keyTable[KEY_NUM1_INDEX][0] = 1;
        keyTable[KEY_NUM2_INDEX][0] = 2;
        keyTable[KEY_NUM3_INDEX][0] = 3;
        keyTable[KEY_NUM4_INDEX][0] = 4;
        keyTable[KEY_NUM5_INDEX][0] = 5;
        keyTable[KEY_NUM6_INDEX][0] = 6;
        keyTable[KEY_NUM7_INDEX][0] = 7;
        keyTable[KEY_NUM8_INDEX][0] = 8;
        keyTable[KEY_NUM9_INDEX][0] = 9;
        keyTable[SPECIAL_A][0] = -120;
        keyTable[SPECIAL_B][0] = -121;
        keyTable[KEY_UP_INDEX][1] = -1;
        keyTable[KEY_DOWN_INDEX][1] = -2;
        keyTable[KEY_LEFT_INDEX][1] = -3;
        keyTable[KEY_RIGHT_INDEX][1] = -4;
        keyTable[KEY_OK_INDEX][1] = -5;
        keyTable[KEY_SOFT_LEFT_INDEX][1] = -6;
        keyTable[KEY_SOFT_RIGHT_INDEX][1] = -7;
        keyTable[SPECIAL_C][1] = -9;
        keyTable[SPECIAL_D][1] = -10;
        keyTable[SPECIAL_E][1] = -11;
        keyTable[SPECIAL_F][1] = -12;
        keyTable[KEY_POUND_INDEX][1] = 35;
        keyTable[KEY_STAR_INDEX][1] = 42;
        // Default digit codes are the character codes '0' to '9', except that NUM1 to NUM3 take
        // '7' to '9' and NUM7 to NUM9 take '1' to '3'.
        keyTable[KEY_NUM0_INDEX][1] = 48;
        keyTable[KEY_NUM1_INDEX][1] = 55;
        keyTable[KEY_NUM2_INDEX][1] = 56;
        keyTable[KEY_NUM3_INDEX][1] = 57;
        keyTable[KEY_NUM4_INDEX][1] = 52;
        keyTable[KEY_NUM5_INDEX][1] = 53;
        keyTable[KEY_NUM6_INDEX][1] = 54;
        keyTable[KEY_NUM7_INDEX][1] = 49;
        keyTable[KEY_NUM8_INDEX][1] = 50;
        keyTable[KEY_NUM9_INDEX][1] = 51;
        if(configreader != null)
        {
            // Each config value is narrowed to a byte, so a code outside -128..127 wraps, e.g. 300
            // becomes 44.
            keyTable[KEY_UP_INDEX][1] = (byte)configreader.getInt("KEY_Up");
            keyTable[KEY_DOWN_INDEX][1] = (byte)configreader.getInt("KEY_Down");
            keyTable[KEY_LEFT_INDEX][1] = (byte)configreader.getInt("KEY_Left");
            keyTable[KEY_RIGHT_INDEX][1] = (byte)configreader.getInt("KEY_Right");
            keyTable[KEY_OK_INDEX][1] = (byte)configreader.getInt("KEY_Ok");
            // With leftHanded at its static default 0 the two soft-key settings are read
            // crosswise; only 1 keeps them as named.
            if(leftHanded == 1)
            {
                keyTable[KEY_SOFT_LEFT_INDEX][1] = (byte)configreader.getInt("KEY_LeftSoft");
                keyTable[KEY_SOFT_RIGHT_INDEX][1] = (byte)configreader.getInt("KEY_RightSoft");
            } else
            {
                keyTable[KEY_SOFT_LEFT_INDEX][1] = (byte)configreader.getInt("KEY_RightSoft");
                keyTable[KEY_SOFT_RIGHT_INDEX][1] = (byte)configreader.getInt("KEY_LeftSoft");
            }
            keyTable[KEY_POUND_INDEX][1] = (byte)configreader.getInt("KEY_Pound");
            keyTable[KEY_STAR_INDEX][1] = (byte)configreader.getInt("KEY_Star");
            keyTable[KEY_NUM0_INDEX][1] = (byte)configreader.getInt("KEY_NUM0");
            keyTable[KEY_NUM1_INDEX][1] = (byte)configreader.getInt("KEY_NUM1");
            keyTable[KEY_NUM2_INDEX][1] = (byte)configreader.getInt("KEY_NUM2");
            keyTable[KEY_NUM3_INDEX][1] = (byte)configreader.getInt("KEY_NUM3");
            keyTable[KEY_NUM4_INDEX][1] = (byte)configreader.getInt("KEY_NUM4");
            keyTable[KEY_NUM5_INDEX][1] = (byte)configreader.getInt("KEY_NUM5");
            keyTable[KEY_NUM6_INDEX][1] = (byte)configreader.getInt("KEY_NUM6");
            keyTable[KEY_NUM7_INDEX][1] = (byte)configreader.getInt("KEY_NUM7");
            keyTable[KEY_NUM8_INDEX][1] = (byte)configreader.getInt("KEY_NUM8");
            keyTable[KEY_NUM9_INDEX][1] = (byte)configreader.getInt("KEY_NUM9");
        }
    }

    public final void init()
    {
        state = 0;
        keyValue = -120;
        pendingKey = -120;
        holdCount = 0;
        for(int i = 0; i < keyBuffer.length; i++)
            keyBuffer[i] = -120;

        // Both rows are sized from keyBuffer so Arrays.equals in recordKey can match; the five
        // assignments per row assume that length is 5.
        stateTable = new int[2][];
        stateTable[0] = new int[keyBuffer.length];
        stateTable[0][0] = 0;
        stateTable[0][1] = 0;
        stateTable[0][2] = 0;
        stateTable[0][3] = 0;
        stateTable[0][4] = 1;
        stateTable[1] = new int[keyBuffer.length];
        stateTable[1][0] = 1;
        stateTable[1][1] = 1;
        stateTable[1][2] = 1;
        stateTable[1][3] = 1;
        stateTable[1][4] = 0;
    }

    /**
     * Enters state 2; update() promotes it to state 16 with keyValue = pendingKey.
     */
    public final void setValue(int i)
    {
        state = 2;
        pendingKey = i;
        keyValue = -120;
        holdCount = 0;
    }

    public final void onTouch(int i, int j, int k, int l)
    {
        if(l < 2)
            channels[l].onTouch(i, j, k);
    }

    // Per-tick update: a pending key becomes held after one tick.
    public final void update()
    {
        // Long-press checks run on every tick for both channels, before the key promotion below.
        for(int i = 0; i < channels.length; i++)
            channels[i].checkLongPress();

        if(state == 2)
        {
            // holdCount is 0 on the first update() after setValue, so the promotion happens on the
            // second call.
            if(holdCount > 0)
            {
                state = 16;
                keyValue = pendingKey;
            }
            holdCount++;
        }
    }

    public final void setMode(int i)
    {
        // MODE_B also clears channel flag 0x40; that extra bit overlaps none of the state bits
        // tested below.
        if((MODE_B & i) != 0)
            i |= 0x40;
        clearChannel(i, 0);
        clearChannel(i, 1);
        boolean flag = false;
        // A state is dropped only when its matching mode bit is set, e.g. setMode(MODE_BC) clears
        // states 4 and 16 but keeps a pending key in state 2; an idle handler with a leftover
        // keyValue is cleared for any mode.
        if(state == 4 && (MODE_B & i) != 0)
            flag = true;
        else
        if(state == 2 && (MODE_A & i) != 0)
            flag = true;
        else
        if(state == 16 && (MODE_C & i) != 0)
            flag = true;
        else
        if(state == 0 && keyValue != -120)
            flag = true;
        if(flag)
        {
            keyValue = -120;
            pendingKey = -120;
            state = 0;
            holdCount = 0;
        }
    }

    /**
     * i is a state mask. In state 2, pendingKey is returned because keyValue is still -120;
     * getKeyState(MODE_ABC) returns the key in any of the three states.
     */
    public final int getKeyState(int i)
    {
        if((i & 4) != 0 && state == 4)
            return keyValue;
        if((i & 0x10) != 0 && state == 16)
            return keyValue;
        if((i & 2) != 0 && state == 2)
            return pendingKey;
        return -120;
    }

    public final void clearCommand()
    {
        // Empties the sequence buffer but leaves pendingCommand as it is.
        for(int i = 0; i < keyBuffer.length; i++)
            keyBuffer[i] = -120;

        bufferPos = 0;
    }

    public final int getPointer()
    {
        // Returns the raw state value, unmasked.
        return state;
    }

    static 
    {
        // Runs after the field initialisers above, so MODE_B and MODE_C already hold 4 and 16
        // here.
        leftHanded = 0;
        MODE_BC = (byte)(MODE_B | MODE_C);
        MODE_ABC = (byte)((MODE_B | MODE_A) | MODE_C);
    }

    /**
     * A key pressed on the device: its internal code (keyTable) joins the last five; five that
     * spell a row of stateTable make that row pendingCommand (0,0,0,0,1 gives 0, which toggles the
     * log overlay; 1,1,1,1,0 gives 1, which deletes the log).
     */
    public final void recordKey(int deviceKey)
    {
        // A device code with no row maps to -120; when several rows share a device code, the last
        // one wins.
        int key = -120;
        for(int i = 0; i < keyTable.length; i++)
            if(keyTable[i][1] == deviceKey)
                key = keyTable[i][0];
        // A full buffer drops its oldest code, keeping the newest five.
        if(bufferPos == keyBuffer.length)
        {
            System.arraycopy(keyBuffer, 1, keyBuffer, 0, keyBuffer.length - 1);
            bufferPos--;
        }
        keyBuffer[bufferPos++] = key;
        // With default bindings, device codes 48, 48, 48, 48, 55 become 0, 0, 0, 0, 1 and match
        // row 0; stateTable is null until init has run.
        for(int i = 0; i < stateTable.length; i++)
            if(java.util.Arrays.equals(keyBuffer, stateTable[i]))
                pendingCommand = i;
    }
}
