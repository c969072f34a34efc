/*
 * Acts as an on-screen joystick. setBounds places a scaled area with a radius and centre; onTouch
 * locks onto one pointer, clamps its position to the radius and turns its offset from the centre
 * into a direction 0 to 8. getKey maps that direction to KeyHandler's internal codes. A press
 * inside the inner square re-centres the stick on the finger, and release events restore the
 * centre.
 */
package engine;

public final class SwipeTracker
{
    public int centerX;
    public int centerY;
    public int radius;
    public byte mode;
    public float scaleX;
    public float scaleY;
    public Rect2 bounds;
    public Rect2 innerBounds;
    public int state;
    public int direction;
    public int offset[];
    public int pointerId;
    public byte phase;
    public int lastX;
    public int lastY;

    public SwipeTracker()
    {
        mode = 2;
        scaleX = 1.0F;
        scaleY = 1.0F;
        bounds = null;
        innerBounds = null;
        state = 0;
        direction = 0;
        offset = new int[2];
        pointerId = -1;
        phase = 0;
    }

    private void reset()
    {
        lastX = centerX;
        lastY = centerY;
        state = 0;
        direction = 0;
        pointerId = -1;
    }

    // Maps the current swipe direction to a key code when the state matches the mask.
    public final int getKey(int i)
    {
        // A mask of 0 never matches. Directions 1 to 4 give the down, right, up and left codes 18,
        // 16, 12 and 14; 5 to 8 give the special codes 31, 32, 34 and 33.
        if(i != 0 && (state & i) != 0)
            switch(direction)
            {
            case 1:
                return 18;

            case 2:
                return 16;

            case 3:
                return 12;

            case 4:
                return 14;

            case 5:
                return 31;

            case 6:
                return 32;

            case 7:
                return 34;

            case 8:
                return 33;

            default:
                break;
            }
        return -120;
    }

    public final void setBounds(int i, int j, int k, int l)
    {
        int i1 = (int)((float)i * scaleX);
        int j1 = (int)((float)j * scaleY);
        int k1 = (int)((float)k * scaleX);
        int l1 = (int)((float)l * scaleY);
        bounds = null;
        bounds = new Rect2(i1, j1, k1, l1);
        radius = bounds.width / 2;
        centerX = bounds.left + bounds.width / 2;
        centerY = bounds.top + bounds.height / 2;
        innerBounds = null;
        // The inner square is inset on every side by a quarter of the shorter side, e.g. a 200 by
        // 100 area at 0,0 gives inset 25 and an inner area 150 wide and 50 high at 25,25.
        int i2 = (bounds.width >= bounds.height ? bounds.height : bounds.width) / 2 / 2;
        innerBounds = new Rect2(i1 + i2, j1 + i2, (k1 - i2) - i2, (l1 - i2) - i2);
        reset();
    }

    public final void onTouch(int i, int j, int k, int l)
    {
        // Another pointer is adopted only while idle and only when it lands inside bounds; other
        // foreign pointers are ignored.
        if(pointerId != l)
        {
            if(state != 0 || !Rect2.contains(j, k, bounds))
                return;
            pointerId = l;
        }
        if(i == 2 && Rect2.contains(j, k, innerBounds))
        {
            centerX = j;
            centerY = k;
        }
        // Action 4 or 64 ends the gesture; any other action becomes the state, with 8 stored as
        // 16.
        if(i != 4 && i != 64)
        {
            state = i;
            lastX = j;
            lastY = k;
            if(state == 8)
                state = 16;
            // Keep the touch point within the radius around the centre.
            if(MathUtils.absInt(MathUtils.distance(centerX, centerY, lastX, lastY)) > radius)
            {
                int scaled[] = MathUtils.scaledSize(lastX - centerX, lastY - centerY, radius);
                lastX = centerX + scaled[0];
                lastY = scaled[1] + centerY;
            }
            int dx = MathUtils.absInt(MathUtils.absInt(lastX) - MathUtils.absInt(centerX));
            int dy = MathUtils.absInt(MathUtils.absInt(lastY) - MathUtils.absInt(centerY));
            int diff = MathUtils.absInt(MathUtils.absInt(dx) - MathUtils.absInt(dy));
            // Within 10 pixels of the centre on both axes there is no direction.
            if(dx <= 10 && dy <= 10)
                direction = 0;
            else
            if(mode == 2 && dx != 0 && dy != 0 && diff > 0)
            {
                int stepValues[] = GeneralUtils.computeStep(MathUtils.absInt(lastX), MathUtils.absInt(lastY), centerX, centerY);
                offset[0] = MathUtils.absInt(stepValues[0]);
                offset[1] = MathUtils.absInt(stepValues[1]);
                if(lastX < centerX)
                {
                    if(lastY < centerY)
                        direction = 5;
                    else
                        direction = 6;
                } else
                if(lastY < centerY)
                    direction = 7;
                else
                    direction = 8;
            } else
            if(dx > dy)
            {
                if(lastX < centerX)
                    direction = 4;
                else
                    direction = 2;
            } else
            if(lastY < centerY)
                direction = 3;
            else
                direction = 1;
        } else
        {
            centerX = bounds.left + bounds.width / 2;
            centerY = bounds.top + bounds.height / 2;
            if(pointerId == l)
                reset();
            else
                state = 0;
        }
    }
}
