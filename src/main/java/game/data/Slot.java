/*
 * Holds a state byte, a cost and a parent reference with no behaviour; the class is visible only
 * within its package.
 */
package game.data;

class Slot {
    public byte   state;
    public short  cost;
    public Object parent;
}
