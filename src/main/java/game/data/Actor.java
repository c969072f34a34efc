/*
 * Keeps two static lists of Actor records and tallies over them. mark sets one actor's state by id
 * and recounts how many actors are in state 1. setEntity swaps the EntityGroup an actor owns. The
 * clear methods release every actor's name and group before emptying a list. All of this state is
 * static and shared by every caller.
 */
package game.data;

import engine.ObjectList;

public final class Actor {
    /**
     * Number of actors in state 1 after the last mark call; pendingCount holds the rest of the
     * list, so after mark the two sum to actors.size.
     */
    public static int doneCount;
    public static int pendingCount;
    public int id;
    public byte state;
    public byte type;
    public String name;
    public int score;
    public int level;
    public EntityGroup group;
    public static ObjectList actors;
    public static ObjectList pendingActors;
    public static int counter;
    public static int maxLevel;
    public static byte active;
    public static int countA;
    public static int countB;
    public static byte round;
    public static TitleTable titleTable;
    public static SpriteTable spriteTable;

    static {
        Actor.doneCount = 0;
        Actor.pendingCount = 0;
        Actor.actors = new ObjectList();
        Actor.pendingActors = new ObjectList();
        Actor.counter = 0;
        Actor.maxLevel = 3;
        Actor.active = 0;
        Actor.titleTable = null;
        Actor.spriteTable = null;
    }

    public Actor() {
        super();
    }

    /**
     * Returns the next counter value without storing it; setPage commits it.
     */
    public static int nextCounter() {
        return Actor.counter + 1;
    }

    public static void setPage(int counter) {
        Actor.counter = counter;
    }

    /**
     * A state of 2 sets every actor back to 0 and never stores 2. Any other state is written to
     * the first actor whose id equals arg, and then a full scan rebuilds both tallies. For
     * example, four actors with two in state 1 give doneCount 2 and pendingCount 2. An unknown id
     * changes no actor but still triggers the recount.
     */
    public static void mark(int arg, int state) {
        int index;
        ObjectList list;
        if(state == 2) {
            for(index = 0; index < Actor.actors.size; ++index) {
                ((Actor) Actor.actors.items[index]).state = 0;
            }

            Actor.doneCount = 0;
            Actor.pendingCount = Actor.actors.size;
            return;
        }

        list = Actor.actors;
        for(index = 0; index < list.size; ++index) {
            Actor actor = (Actor) list.items[index];
            if(actor.id == arg) {
                actor.state = ((byte)state);
                break;
            }
        }

        Actor.doneCount = 0;
        Actor.pendingCount = list.size;
        for(index = 0; index < list.size; ++index) {
            if(((Actor) list.items[index]).state == 1) {
                ++Actor.doneCount;
                --Actor.pendingCount;
            }
        }
    }

    /**
     * Only the first actor with a matching id takes the group, after its old group is released.
     * With no match, the passed group is neither stored nor released.
     */
    public static void setEntity(int actorId, EntityGroup group) {
        int index = 0;
        while(index < Actor.actors.size) {
            Actor actor = (Actor) Actor.actors.items[index];
            if(actor.id != actorId) {
                ++index;
                continue;
            }

            if(actor.group != null) {
                actor.group.release();
                actor.group = null;
            }

            actor.group = group;
            break;
        }
    }

    public static void clearListA() {
        int index;
        for(index = 0; index < Actor.actors.size; ++index) {
            ((Actor) Actor.actors.items[index]).release();
        }

        Actor.actors.clearAll();
    }

    public static void clearListB() {
        int index;
        for(index = 0; index < Actor.pendingActors.size; ++index) {
            ((Actor) Actor.pendingActors.items[index]).release();
        }

        Actor.pendingActors.clearAll();
    }

    public static int getDoneCount() {
        return Actor.doneCount;
    }

    private void release() {
        this.name = null;
        if(this.group != null) {
            this.group.release();
        }

        this.group = null;
    }
}
