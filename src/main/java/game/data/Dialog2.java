package game.data;

/**
 * Rows that Spawn.init attaches to the spawn with the same id. No table loader fills them, so
 * table stays null until something assigns it and Spawn.init then leaves every spawn unlinked.
 */
public final class Dialog2 {
    public static Dialog2[] table = null;
    public int id;
}
