/*
 * Holds a public, replaceable Canvas reference; the one-argument constructor points it at the
 * wrapped bitmap.
 */
package engine;

import android.graphics.Canvas;

public final class CanvasHolder
{
    public Canvas canvas;

    public CanvasHolder()
    {
        canvas = null;
    }

    public CanvasHolder(BitmapWrapper bitmapwrapper)
    {
        canvas = null;
        canvas = new Canvas(bitmapwrapper.bitmap);
    }
}
