package game.data;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Promotions (packets 10083/10084) are looked up by the id the server sends. */
public class QuestStepTest {
    private static QuestStep step(int id) {
        QuestStep s = new QuestStep();
        s.id = (byte) id;
        return s;
    }

    @Test
    public void findMatchesTheIdWhereverItStands() {
        QuestStep.list = new QuestStep[] {step(12), step(1), step(30)};
        // An id at or beyond the list length is found by the wrap-around scan.
        assertSame(QuestStep.list[2], QuestStep.find(30));
        assertSame(QuestStep.list[0], QuestStep.find(12));
        assertSame(QuestStep.list[1], QuestStep.find(1));
        assertNull(QuestStep.find(3));
    }
}
