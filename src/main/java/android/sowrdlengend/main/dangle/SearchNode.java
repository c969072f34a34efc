package android.sowrdlengend.main.dangle;

/**
 * Index starts at -1, and both links stay null until assigned.
 */
final class SearchNode
{
    public short cost;
    public short score;
    public short heuristic;
    public Item owner = null;
    public EquipSwitcher item = null;
    public byte index = -1;
}
