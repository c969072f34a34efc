package android.sowrdlengend.main.dangle;

/**
 * Depth starts at -1, and both links stay null until assigned.
 */
final class SearchNode
{
    public short cost;
    public short score;
    public short heuristic;
    public Item parent = null;
    public EquipSwitcher caller = null;
    public byte depth = -1;
}
