/*
 * Represents one touchable list region whose coordinates are scaled from design units by
 * TouchPanel's scale factors. handleTouch starts tracking only on a press (2) inside area and
 * remembers that point in savedX and savedY. It then follows later events, switching touchState to
 * 4 when one leaves the area or is flagged by TouchPanel.isErrorEvent. draw outlines the region, a
 * few guide cells and its index.
 */
package engine;

public final class ListBlock
{
    public float x;
    public float y;
    public float width;
    public float height;
    public Rect2 area;
    public int columns;
    public int rows;
    public int blockIndex;
    public int index;
    public int touchX;
    public int touchY;
    public int touchState;
    public int savedX;
    public int savedY;

    public ListBlock(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, 
            int j2, int k2)
    {
        touchX = 0;
        touchY = 0;
        touchState = 0;
        blockIndex = -1;
        index = i;
        x = (float)j * TouchPanel.scaleX;
        y = (float)k * TouchPanel.scaleY;
        width = (float)l * TouchPanel.scaleX;
        height = (float)i1 * TouchPanel.scaleY;
        area = new Rect2((int)((float)j1 * TouchPanel.scaleX), (int)((float)k1 * TouchPanel.scaleY), (int)((float)l1 * TouchPanel.scaleX), (int)((float)i2 * TouchPanel.scaleY));
        columns = j2;
        rows = k2;
    }

    /**
     * Returns 1 or 0 as a byte; a null area is logged and counts as outside.
     */
    private byte inArea(int i, int j)
    {
        byte result = 0;
        if(area != null)
        {
            if(Rect2.contains(i, j, area))
                result = 1;
        } else
        {
            GeneralUtils.logIfEnabled(4, (new StringBuilder()).append("listblock inTouch\u89e6\u6478\u677f\u51fa\u9519:").append(index).toString());
        }
        return result;
    }

    public final byte handleTouch(int i, int j, int k)
    {
        // Returns 1 for every event while tracking, including the one that sets 4, and for an
        // accepted press; 0 means the event was not taken.
        byte result = 1;
        if(touchState != 0)
        {
            if(inArea(i, j) == 1 && TouchPanel.isErrorEvent(touchState, k) == 0)
            {
                touchX = i;
                touchY = j;
                touchState = k;
            } else
            {
                touchState = 4;
            }
        } else
        if(k != 2)
        {
            result = 0;
        } else
        if(inArea(i, j) == 1)
        {
            touchX = savedX = i;
            touchY = savedY = j;
            touchState = k;
        } else
        {
            result = 0;
        }
        return result;
    }

    public final void draw(CanvasHolder canvasholder)
    {
        if(area != null)
        {
            Painter.fillRgb(canvasholder, 254, 254, 0);
            Painter.drawRectOutline(canvasholder, area.left, area.top, area.width, area.height);
            int i = area.left;
            int j = area.top;
            // Two guide cells are drawn across and two down only when the count is at least 2,
            // otherwise none; each cell is x by y in size.
            int columnCount = columns < 2 ? 0 : 2;
            for(int n = 0; n < columnCount; n++)
            {
                Painter.drawRectOutline(canvasholder, i, j, (int)x, (int)y);
                // The sum is a float that += narrows back to int, e.g. x = 10 and width = 40 put
                // the second cell 50 pixels to the right.
                i += x + width;
            }

            int k = area.left;
            int l = area.top;
            int rowCount = rows < 2 ? 0 : 2;
            for(int n = 0; n < rowCount; n++)
            {
                Painter.drawRectOutline(canvasholder, k, l, (int)x, (int)y);
                l += y + height;
            }

            Painter.drawTextOutlined(canvasholder, (new StringBuilder()).append("").append(index).toString(), area.left, area.top, 0, TouchPanel.fontWidths, TouchPanel.fontHeights);
        } else
        {
            GeneralUtils.logIfEnabled(4, (new StringBuilder()).append("listblock showBlock\u89e6\u6478\u677f\u51fa\u9519:").append(index).toString());
        }
    }
}
