/*
 * Tracks quest progress: each task pairs an ItemDef2 config with six byte counters and a state
 * from 0 to 5. countKill raises counters when the hero kills a matching monster, and
 * checkCompletion moves a task from state 3 to 4 once every counter has reached its target in
 * config.options. The static primaryTasks list holds tasks whose config.type is 1 and
 * secondaryTasks holds all others. refreshAll rebuilds both lists, while refreshTask and addToList
 * update one task in them. description fills the task text with the current progress.
 */
package android.sowrdlengend.main.dangle;

import engine.GeneralUtils;
import engine.ObjectList;
import engine.TextFormat;
import game.data.ItemDef2;
import app.table.ScriptEngine;

public final class QuestTask
{
    public static byte       stateFlag      = 0;
    /**
     * One label per state value, indexed 0 to 5.
     */
    public static String[] stateNames    = { "隐藏", "不能接受", "等待接受", "进行中", "等待提交", "完成" };
    public static ObjectList primaryTasks   = new ObjectList(20);
    public static ObjectList secondaryTasks = new ObjectList(20);
    public static int[] tmpCounts    = new int[2];
    public ItemDef2             config   = null;
    /**
     * Counters and config.options are indexed together in checkCompletion and description, so they
     * need the same length.
     */
    public byte[]             counters = new byte[6];
    public byte               state    = 0;
    public TextLayout         layout   = new TextLayout();
    
    /**
     * Returns the task whose config.id has low 16 bits equal to typeId; for example, id 0x20007
     * matches typeId 7. It returns null with a log line when nothing matches, and null with no log
     * when the unit has no task array.
     */
    public static QuestTask findTask(BattleUnit dude, int typeId)
    {
        if (dude.questTasks != null)
        {
            for (int i = 0; i < dude.questTasks.length; i += 1)
            {
                if ((dude.questTasks[i].config.id & 0xFFFF) == typeId)
                {
                    return dude.questTasks[i];
                }
            }
            GeneralUtils.logIfEnabled(8, "SetTaskState获取不到任务:" + typeId);
            
            return null;
        }
        return null;
    }
    
    /**
     * Only a task in state 5 is appended, to the primary list for type 1 and otherwise to the
     * secondary list. Notifier runs only when the category is non-empty and DorrevikSdk.initStep
     * is not 1.
     */
    public static void refreshTask(QuestTask task)
    {
        if (task.config.type == 1)
        {
            // Removing first drops a task that has left state 5; a task in state 5 is put back at
            // the end of its list.
            primaryTasks.remove(task);
            if (task.state == 5)
            {
                primaryTasks.add(task);
            }
        }
        else
        {
            secondaryTasks.remove(task);
            if (task.state == 5)
            {
                secondaryTasks.add(task);
            }
        }
        // The notification depends only on the reward bag holding items, exp or gold and on
        // initStep not being 1; it does not depend on the task's state.
        if ((task.config.bag.size() > 0 || task.config.bag.exp > 0 || task.config.bag.gold > 0) && DorrevikSdk.initStep != 1)
        {
            Notifier.createQuestDone(0, task);
        }
    }
    
    /**
     * Rebuilds both lists from the hero's tasks and leaves out every state other than 3, 4 and 5.
     * States 3 and 4 are inserted at the front, so they come before state-5 tasks and appear in
     * reverse array order. Example: type-1 tasks A(3), B(5), C(4) give [C, A, B].
     */
    public static void refreshAll(BattleUnit hero)
    {
        primaryTasks.clearAll();
        secondaryTasks.clearAll();
        for (int i = 0; i < hero.questTasks.length; i += 1)
        {
            if (hero.questTasks[i].state == 3 || hero.questTasks[i].state == 5 || hero.questTasks[i].state == 4)
            {
                if (hero.questTasks[i].config.type == 1)
                {
                    if (hero.questTasks[i].state == 3 || hero.questTasks[i].state == 4)
                    {
                        primaryTasks.insert(hero.questTasks[i], 0);
                    }
                    else
                    {
                        primaryTasks.add(hero.questTasks[i]);
                    }
                }
                else
                {
                    if (hero.questTasks[i].state == 3 || hero.questTasks[i].state == 4)
                    {
                        secondaryTasks.insert(hero.questTasks[i], 0);
                    }
                    else
                    {
                        secondaryTasks.add(hero.questTasks[i]);
                    }
                }
            }
        }
    }
    
    public static void checkCompletion(QuestTask task)
    {
        // Returns at the first counter still below its target, so the state changes only when all
        // counters have reached their targets.
        for (int i = 0; i < task.counters.length; i += 1)
        {
            if (task.counters[i] < task.config.options[i])
            {
                return;
            }
        }
        // Only a task in state 3 moves to 4; ScriptEngine.setTaskState is called first, and then
        // the field is set here as well.
        if (task.state == 3)
        {
            ScriptEngine.setTaskState(task, 4, GeneralUtils.obtainStringBuffer().append("任务计数器到达，触发完成任务"));
            task.state = 4;
        }
    }
    
    /**
     * Puts the task at the front of its list, chosen by config.type, without removing an earlier
     * copy.
     */
    public static void addToList(QuestTask task)
    {
        if (task.config.type == 1)
        {
            primaryTasks.insert(task, 0);
        }
        else
        {
            secondaryTasks.insert(task, 0);
        }
    }
    
    /**
     * Replaces counters with a new array holding the same values, so any code that kept the old
     * array no longer shares it with this task.
     */
    public final void copyCounters()
    {
        int length = counters.length;
        byte[] snap = new byte[length];
        for (int i = 0; i < length; i += 1)
        {
            snap[i] = counters[i];
        }
        counters = null;
        counters = snap;
    }
    
    /**
     * After release, config and counters are null, so methods that read them throw
     * NullPointerException.
     */
    public final void release()
    {
        config = null;
        counters = null;
        if (layout != null)
        {
            layout.clear();
            layout = null;
        }
    }
    
    public final String description()
    {
        // Each "#i" in the examine text becomes "(counter/target)"; for example, "Kill #0" with
        // counter 2 and target 5 gives "Kill (2/5)".
        String text = config.examine;
        for (int i = 0; i < config.options.length; i++)
        {
            text = TextFormat.replaceAll(text, "#" + i, "(" + counters[i] + "/" + config.options[i] + ")");
        }
        return text;
    }
    
    /**
     * Counters start at zero from the array default and the state starts at 0.
     */
    public QuestTask(ItemDef2 config)
    {
        this.config = config;
        state = 0;
    }
    
    /**
     * The hero killed victim: every task in progress (state 3) counts it on counter 0 when victim
     * is the task's modelA monster and on counter 1 when it is its modelB one, up to the targets
     * in config.options, and then checks completion.
     */
    public static void countKill(BattleUnit hero, BattleUnit victim)
    {
        if (hero.questTasks == null || victim.template == null)
        {
            return;
        }
        for (int i = 0; i < hero.questTasks.length; i += 1)
        {
            QuestTask task = hero.questTasks[i];
            // modelA is tested first, so when both models match, the kill goes to counter 0. The
            // check against config.options keeps a counter from passing its target.
            int slot = task.config.modelA == victim.template.id ? 0 : task.config.modelB == victim.template.id ? 1 : -1;
            if (task.state == 3 && slot >= 0 && task.counters[slot] < task.config.options[slot])
            {
                task.counters[slot] += 1;
                checkCompletion(task);
            }
        }
    }
}
