/*
 * Plain data holder with no behaviour; text starts as an empty string, not null.
 */
package game.data;

public final class TextEntry {
    public byte type;
    public int value;
    public int count;
    public String text = "";
}
