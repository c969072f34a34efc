package game.data;

public final class QuestStep {
    public static QuestStep[] list;
    public int itemId;
    public byte id;
    public byte type;
    public int originalPrice;
    public int count;
    public int price;
    public byte category;
    public String name;
    public int limit;
    public int discount;
    public String description;
    public String icon;
    public int startTime;
    public int endTime;
    public int sold;
    public byte state;

    public  QuestStep() {
        super();
        this.state = 0;
    }

    /**
     * Returns null when list is null or no entry has this id. The scan starts at index arg3,
     * clamped to the table length, then wraps to the lower indexes. With 10 entries and arg3 = 3,
     * it scans indexes 3 to 9 for id 3, then indexes 0 to 2.
     */
    public static QuestStep find(int arg3) {
        QuestStep v1 = null;
        if(QuestStep.list != null) {
            int v0;
            if(arg3 < QuestStep.list.length) {
                v0 = arg3;
            }
            else {
                v0 = QuestStep.list.length;
            }

            int v2 = v0;
            while(v2 < QuestStep.list.length) {
                if(QuestStep.list[v2].id != arg3) {
                    ++v2;
                    continue;
                }

                v1 = QuestStep.list[v2];
                break;
            }

            // If arg3 is at least the table length, only this backward scan runs.
            if(v1 == null) {
                if(arg3 <= QuestStep.list.length) {
                    v0 = arg3;
                }
                else {
                    v0 = QuestStep.list.length;
                }

                int v3 = 0;
                while(v3 < v0) {
                    if(QuestStep.list[v3].id != arg3) {
                        ++v3;
                        continue;
                    }

                    v1 = QuestStep.list[v3];
                    break;
                }
            }
        }

        return v1;
    }
}
