/*
 * Plain data holder of four fields with no behaviour of its own.
 */
package game.data;

public final class TimedEvent2 {
    public byte kind;
    public byte level;
    public int time;
    public int amount;
}
