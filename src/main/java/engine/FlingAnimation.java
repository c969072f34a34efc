/*
 * Models a one-dimensional fling that starts at l/1000 and moves in the sign's direction by a step
 * that shrinks on each advance call until it reaches zero and finished becomes 1.
 */
package engine;

public final class FlingAnimation
{
    public int duration;
    public byte finished;
    public int direction;
    public float friction;
    public int minStep;
    public int startPos;
    public int endPos;
    public long lastTimestamp;
    public float velocity;
    public long position;
    public int offset;
    public float currentSpeed;
    public float deceleration;
    public long target;
    public int steps;

    public FlingAnimation(float f, long l, int i, int j)
    {
        duration = 22;
        finished = 0;
        direction = 0;
        friction = 0.0F;
        minStep = 5;
        startPos = 0;
        endPos = 0;
        if(f < 0.0F)
            direction = -1;
        else
            direction = 1;
        // Step is 33 times the input's magnitude and shrinks by a fifteenth of its start value per
        // call, so about fifteen calls end the fling, e.g. f = 2 gives steps 66, 61.6, 57.2 and
        // onward.
        velocity = 33F * MathUtils.absFloat(f);
        currentSpeed = velocity;
        deceleration = velocity / 15F;
        // With zero input the fling finishes on its first advance, because deceleration 1 drives
        // velocity below zero.
        deceleration = deceleration <= 0.0F ? 1.0F : deceleration;
        position = l / 1000L;
        target = position;
        steps = 1;
        offset = j;
    }

    public final int getPosition()
    {
        return (int)position;
    }

    public final void advance(long l)
    {
        long l1 = lastTimestamp;
        lastTimestamp = l;
        if(finished == 1)
            return;
        if(direction == -1)
            position = (long)((float)position - velocity);
        else
            position = (long)((float)position + velocity);
        velocity -= deceleration;
        if(velocity <= 0.0F)
        {
            velocity = 0.0F;
            finished = 1;
        }
    }
}
