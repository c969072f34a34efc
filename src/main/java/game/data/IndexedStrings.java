package game.data;

/**
 * Two parallel arrays: integer keys and string values. Keys and values are
 * accessed by position, so the n-th key corresponds to the n-th value.
 */
public final class IndexedStrings {

    /** Integer keys in the table. */
    public int[]     keys;

    /** String values in the table (positionally paired with {@code keys}). */
    public String[]  values;


    /**
     * Allocates both arrays to hold exactly {@code pSize} entries.
     * Elements are initialised to their default values (0 / null).
     */
    public IndexedStrings(int pSize) {
        // A size of 0 gives empty arrays. A negative size throws NegativeArraySizeException.
        keys = new int[pSize];
        values = new String[pSize];
    }
}
