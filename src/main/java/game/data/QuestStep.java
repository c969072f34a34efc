package game.data;

public final class QuestStep {
    public static QuestStep[] steps;
    public int order;
    public byte stepId;
    public byte kind;
    public int targetId;
    public int count;
    public int needed;
    public byte repeat;
    public String title;
    public int rewardA;
    public int rewardB;
    public String desc;
    public String hint;
    public int x;
    public int y;
    public int z;
    public byte done;

    public  QuestStep() {
        super();
        this.done = 0;
    }

    /**
     * Returns null when steps is null. The id searched for is arg3 clamped to the table length.
     * With 10 steps and arg3 = 3, it scans indexes 3 to 9 for stepId 3, then indexes 0 to 2.
     */
    public static QuestStep findStep(int arg3) {
        QuestStep v1 = null;
        if(QuestStep.steps != null) {
            int v0;
            if(arg3 < QuestStep.steps.length) {
                v0 = arg3;
            }
            else {
                v0 = QuestStep.steps.length;
            }

            int v2 = v0;
            while(v2 < QuestStep.steps.length) {
                if(QuestStep.steps[v2].stepId != v0) {
                    ++v2;
                    continue;
                }

                v1 = QuestStep.steps[v2];
                break;
            }

            // If arg3 is at least the table length, only this backward scan runs.
            if(v1 == null) {
                if(arg3 <= QuestStep.steps.length) {
                    v0 = arg3;
                }
                else {
                    v0 = QuestStep.steps.length;
                }

                int v3 = 0;
                while(v3 < v0) {
                    if(QuestStep.steps[v3].stepId != v0) {
                        ++v3;
                        continue;
                    }

                    v1 = QuestStep.steps[v3];
                    break;
                }
            }
        }

        return v1;
    }
}
