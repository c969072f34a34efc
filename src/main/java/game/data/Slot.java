package game.data;

/**
 * Plain data holder with no behaviour. All fields are set by callers.
 */
class Slot {
    public byte   kind;
    public short  count;
    public Object payload;
}
