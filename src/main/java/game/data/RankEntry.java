package game.data;

/**
 * One row of a ranking list (packets 10013 and 10019): the player's name, id and score and three
 * further values as the server sends them. data holds whatever the screen attaches and is dropped
 * when the list is cleared.
 */
public final class RankEntry {
    public String name;
    public int id;
    public int score;
    public int d2;
    public int d3;
    public int d4;
    public Object data;

    public RankEntry(String name, int id, int score, int d2, int d3, int d4) {
        this.name = name;
        this.id = id;
        this.score = score;
        this.d2 = d2;
        this.d3 = d3;
        this.d4 = d4;
        this.data = null;
    }
}
