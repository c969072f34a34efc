/*
 * Animates a rectangle outline that shrinks toward its origin size around a fixed centre, then
 * holds briefly before going idle. state drives it: 0 is idle, 1 is shrinking and 2 is holding.
 * Callers set parameters with setup while idle, begin with start, call step once per tick and call
 * draw each frame. draw paints nothing while state is 0.
 */
package game.data;

import engine.CanvasHolder;
import engine.Painter;
import android.sowrdlengend.main.dangle.DangleScreen;

public final class MovingIcon {

    public short        x                   = 0;
    public short        y                   = 0;
    public short        originX               = 0;
    public short        originY               = 0;
    public short        width               = 0;
    public short        height              = 0;
    public short        timer               = 0;
    public byte         state             = 0;
    public short        boundsWidth                = 0;
    public short        boundsHeight               = 0;
    public short        centerX              = 0;
    public short        centerY              = 0;
    public short[]      tints           = new short[3];




    /**
     * Has no effect unless idle. Stores the centre, origin, size and tints, then places the box so
     * that x = centerX - width/2; for centre 100 and width 40, x is 80. It does not change state,
     * so start is still needed.
     */
    public final void setup(int pCenterCoordX, int pCenterCoordY, int pOriginX, int pOriginY, int pWidth, int pHeight, int pTintRed, int pTintGreen, int pTintBlue) {
        if (state == 0) {
            centerX = (short)pCenterCoordX;
            centerY = (short)pCenterCoordY;
            originX = (short)pOriginX;
            originY = (short)pOriginY;
            width = (short)pWidth;
            height = (short)pHeight;
            boundsWidth = (short)(originX + width);
            boundsHeight = (short)(originY + height);
            x = (short)(centerX - ((boundsWidth - originX) / 2));
            y = (short)(centerY - ((boundsHeight - originY) / 2));
            timer = 5;
            tints[0] = (short)pTintRed;
            tints[1] = (short)pTintGreen;
            tints[2] = (short)pTintBlue;
        }
    }


    /**
     * Returns 1 and enters state 1 only when idle; otherwise it returns 0 and changes nothing. It
     * recomputes the bounds from the stored origin and size, so running it again after going idle
     * restarts from full size without another setup.
     */
    public final byte start() {
        byte vIsRunning = 0;
        if (state == 0) {
            boundsWidth = (short)(originX + width);
            boundsHeight = (short)(originY + height);
            x = (short)(centerX - ((boundsWidth - originX) / 2));
            y = (short)(centerY - ((boundsHeight - originY) / 2));
            timer = 5;
            state = 1;
            vIsRunning = 1;
        }
        return vIsRunning;
    }


    /**
     * Draws two outlines, the inner one inset by one pixel on every side. The tint and
     * DangleScreen.whiteColor swap between the outer and inner outline according to whether
     * DangleScreen.fontId is even or odd.
     */
    public final void draw(CanvasHolder pCanvas) {
        if (state != 0) {
            if (((DangleScreen.fontId % 2) == 0)) {
                Painter.fillRgb(pCanvas, tints[0], tints[1], tints[2]);
                Painter.drawRectOutline(pCanvas, x, y, boundsWidth, boundsHeight);
                Painter.fillRgb(pCanvas, DangleScreen.whiteColor[0], DangleScreen.whiteColor[1], DangleScreen.whiteColor[2]);
                Painter.drawRectOutline(pCanvas, (x + 1), (y + 1), (boundsWidth - 2), (boundsHeight - 2));
            } else {
                Painter.fillRgb(pCanvas, DangleScreen.whiteColor[0], DangleScreen.whiteColor[1], DangleScreen.whiteColor[2]);
                Painter.drawRectOutline(pCanvas, x, y, boundsWidth, boundsHeight);
                Painter.fillRgb(pCanvas, tints[0], tints[1], tints[2]);
                Painter.drawRectOutline(pCanvas, (x + 1), (y + 1), (boundsWidth - 2), (boundsHeight - 2));
            }
        }
    }


    /**
     * In state 1, each call shrinks the bounds by 10 per axis, clamps them at the origin and
     * recentres the box; a width of 25 over origin 0 goes 15, 5, 0 in three calls. The call that
     * reaches the origin on both axes returns 1 and enters state 2; earlier calls return 0. In
     * state 2, each call decrements timer and returns 0, and the box goes idle after 5 calls. In
     * state 0 it returns 1.
     */
    public final byte step() {
        byte vIsRunning = 1;
        if (state == 1) {
            if (boundsWidth > originX) {
                boundsWidth -= 10;
                boundsWidth = (boundsWidth < originX) ? originX : boundsWidth;
            }
            if (boundsHeight > originY) {
                boundsHeight -= 10;
                boundsHeight = (boundsHeight < originY) ? originY : boundsHeight;
            }
            x = (short)(centerX - ((boundsWidth - originX) / 2));
            y = (short)(centerY - ((boundsHeight - originY) / 2));
            if ((boundsWidth == originX) && (boundsHeight == originY)) {
                state = 2;
                vIsRunning = 1;
            } else {
                vIsRunning = 0;
            }
        } else if (state == 2) {
            timer--;
            if (timer <= 0) {
                state = 0;
            }
            vIsRunning = 0;
        }
        return vIsRunning;
    }


    public MovingIcon() {}
}
