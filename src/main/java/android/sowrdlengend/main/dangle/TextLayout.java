/*
 * Turns markup text into a flat list of TextEntry records and later paints one page of that list.
 * layout walks the string once and measures each character with Painter. It wraps rows at the box
 * width and starts a new page when the next row would pass the box bottom, ending each page with a
 * type-3 entry. draw skips to the requested page and replays its entries, tracking pen position,
 * color, font, outline and centering. Both methods switch Painter's font mode the same way when
 * layoutMode differs from Painter.useExternalFont, so measuring and drawing take the same branch.
 */
package android.sowrdlengend.main.dangle;

import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import game.data.TextEntry;

public final class TextLayout
{
    /**
     * Entries from the last layout call, in reading order. Types: 0 text run (count is its pixel
     * width), 1 color index, 2 row break, 3 page end (value is the page height, count its width),
     * 4/104 horizontal and 5/105 vertical centering on/off, 7 font, 8/9 outline on/off.
     */
    public ObjectList     lines           = null;
    /**
     * Grows by one for each page-end entry that layout adds; nothing shown sets it back to zero,
     * so it totals pages across calls.
     */
    public int            lineCount       = 0;
    /**
     * Extra pixels after each row, used both when layout counts heights and when draw advances
     * currY.
     */
    public byte           lineSpacing     = 0;
    /**
     * Compared with Painter.useExternalFont: when they differ, 1 leads to Painter.onStop and any
     * other value to Painter.onStart.
     */
    public byte           layoutMode      = 0;
    /**
     * Bit 0 adds 3 pixels to every row height and makes draw underline each row with
     * DangleScreen.frameColor.
     */
    public byte           layoutFlags     = 0;
    
    /**
     * Indexed by the value of type-1 entries, the three digits after "{@", and passed by draw to
     * Painter.setColorFromArray. Slots 0, 1 and 17 hold the DangleScreen arrays themselves, so
     * later changes to those arrays show here. A value above 17 throws inside draw's try block and
     * ends drawing of that page.
     */
    public static short[][] colorTable      = null;
    static{
        colorTable = new short[18][];
        colorTable[0]  = DangleScreen.HIGHLIGHT_FRAMES;
        colorTable[1]  = DangleScreen.textColor;
        colorTable[2]  = new short[] {3,128+100, 138};
        colorTable[3]  = new short[] {253,253,2};
        colorTable[4]  = new short[] {0,0,255};
        colorTable[5]  = new short[] {255,255,0};
        colorTable[6]  = new short[] { 153, 50, 185+20};
        colorTable[7]  = new short[] { 33,222,199};
        colorTable[8]  = new short[] { 255,199,0};
        colorTable[9]  = new short[] { 131,131,131};
        colorTable[10] = new short[] { 13,193, 255};
        colorTable[11] = new short[] { 153, 50, 205};
        colorTable[12] = new short[] { 217, 217, 25};
        colorTable[13] = new short[] { 150, 150, 150};
        colorTable[14] = new short[] { 220, 239, 96};
        colorTable[15] = new short[] { 253,253,2};
        colorTable[16] = new short[] { 238, 50, 17};
        colorTable[17] = DangleScreen.textColor;
    }
    
    /**
     * Returns the width stored on the first page-end entry in lines, or 0 when there is none;
     * lines must not be null.
     */
    public final int getLineWidth(int lineIndex)
    {
        TextEntry entry = null;
        for (int i = 0; i < lines.size; i += 1)
        {
            entry = (TextEntry)lines.items[i];
            if (entry.type == 3)
            {
                return entry.count;
            }
        }
        return 0;
    }
    
    
    /**
     * Drops the text of every entry and then the list itself; afterwards draw returns null until
     * layout runs again.
     */
    public final void clear()
    {
        if (lines != null)
        {
            for (int i = 0; i < lines.size; i += 1)
            {
                ((TextEntry)lines.items[i]).text = null;
            }
            lines.clear();
            lines = null;
        }
    }
    
    // Splits markup text into entries; every page ends with a type-3 entry holding its height and width.
    public final void layout(String str, int x, int y, int w, int h)
    {
        // Records whether the font mode was switched here, so resetState at the end runs only in
        // that case.
        boolean useSwapFont = false;
        if (layoutMode != Painter.useExternalFont)
        {
            if (layoutMode == 1)
            {
                Painter.onStop();
            }
            else
            {
                Painter.onStart();
            }
            useSwapFont = true;
        }
        int imgId = 0;
        int maxWidth = 0;
        // A row is at least one font line high; bit 0 of layoutFlags reserves 3 more pixels for
        // the underline that draw adds.
        int defaultRowHeight = Painter.getLineSpacing();
        if ((layoutFlags & 0x01) != 0x00)
        {
            defaultRowHeight += 3;
        }
        // rowHeight is the tallest font used on the current row, and currY is the page height so
        // far, counting the current row. offX and offY are the pen position, checked against the
        // box for wrapping and page overflow. Example: with a 16 px font and flag bit 0 set, a
        // page starts with currY 19.
        int rowHeight = defaultRowHeight;
        int currY = rowHeight;
        int offX = x;
        int offY = y;
        ObjectList list = new ObjectList();
        TextEntry item = new TextEntry();
        // A tag is '{' plus one control character plus a fixed number of digits, with no closing
        // brace. The tags are {@nnn color, {fd font, {n row break, {c and {/c horizontal
        // centering, {h and {/h vertical centering, {bd outline (on when d is 1) and {p page end.
        for (int i = 0; i < str.length(); i += 1)
        {
            String ch = str.substring(i, i + 1);
            if (ch.compareTo("{") == 0)
            {
                i += 1;
                String controlCh = str.substring(i, i + 1);
                i += 1;
                // Any pending text run is closed before the tag, so the tag's effect starts after
                // that run; offX moves right by the run's width.
                if (item.count > maxWidth)
                {
                    maxWidth = item.count;
                }
                if (item.count > 0)
                {
                    list.add(item);
                    offX += item.count;
                    item = new TextEntry();
                }
                if (controlCh.compareTo("@") == 0)
                {
                    // imgId keeps the last color index so it can be repeated at the start of each
                    // new page.
                    imgId = Integer.parseInt(str.substring(i, i + 3));
                    i += 3;
                    item.type = 1;
                    item.value = imgId;
                    list.add(item);
                    item = new TextEntry();
                }
                else if (controlCh.compareTo("f") == 0)
                {
                    item.value = Integer.parseInt(str.substring(i, i + 1));
                    i += 1;
                    item.type = 7;
                    // The font is switched now so that later characters are measured with it;
                    // within a row, the row height can only grow.
                    Painter.initFont(item.value);
                    defaultRowHeight = Painter.getLineSpacing();
                    if ((layoutFlags & 0x01) != 0x00)
                    {
                        defaultRowHeight += 3;
                    }
                    if (rowHeight < defaultRowHeight)
                    {
                        rowHeight = defaultRowHeight;
                    }
                    list.add(item);
                    item = new TextEntry();
                }
                else if (controlCh.compareTo("n") == 0)
                {
                    item.type = 2;
                    list.add(item);
                    offX = x;
                    // Both the page height and the absolute y move down one row plus lineSpacing.
                    currY += 0 + rowHeight + lineSpacing;
                    offY += 0 + rowHeight + lineSpacing;
                    item = new TextEntry();
                    rowHeight = defaultRowHeight;
                }
                else if (controlCh.compareTo("h") == 0)
                {
                    item.type = 5;
                    list.add(item);
                    item = new TextEntry();
                }
                else if (controlCh.compareTo("b") == 0)
                {
                    int outlineFlag = Integer.parseInt(str.substring(i, i + 1));
                    i += 1;
                    if (outlineFlag == 1)
                    {
                        item.type = 8;
                    }
                    else
                    {
                        item.type = 9;
                    }
                    list.add(item);
                    item = new TextEntry();
                }
                else if (controlCh.compareTo("c") == 0)
                {
                    item.type = 4;
                    list.add(item);
                    item = new TextEntry();
                }
                else if (controlCh.compareTo("/") == 0)
                {
                    // After '/', only c and h are tags; any other character is not consumed and is
                    // read next as plain text.
                    String closeCh = str.substring(i, i + 1);
                    if (closeCh.compareTo("c") == 0)
                    {
                        i += 1;
                        item.type = 104;
                        list.add(item);
                        item = new TextEntry();
                    }
                    else if (closeCh.compareTo("h") == 0)
                    {
                        i += 1;
                        item.type = 105;
                        list.add(item);
                        item = new TextEntry();
                    }
                }
                else if (controlCh.compareTo("p") == 0)
                {
                    item.type = 3;
                    item.value = currY;
                    item.count = maxWidth;
                    // The page width is the pen's distance from x when that is positive, otherwise
                    // the widest run seen. Example: x 10 and offX 130 give a width of 120.
                    if (offX - x > 0)
                    {
                        item.count = offX - x;
                    }
                    maxWidth = 0;
                    // The next page starts one row tall, and the remembered color is added again
                    // so it carries across the break.
                    currY = defaultRowHeight;
                    list.add(item);
                    if (imgId != 0)
                    {
                        item = new TextEntry();
                        item.type = 1;
                        item.value = imgId;
                        list.add(item);
                    }
                    lineCount += 1;
                    item = new TextEntry();
                    rowHeight = defaultRowHeight;
                    offY = y;
                    offX = x;
                }
                // After any tag, a row that would pass y + h forces a page end, using the same
                // steps as {p.
                if (offY + rowHeight > y + h)
                {
                    item.type = 3;
                    item.value = currY;
                    item.count = maxWidth;
                    if (offX - x > 0)
                    {
                        item.count = offX - x;
                    }
                    maxWidth = 0;
                    currY = defaultRowHeight;
                    list.add(item);
                    if (imgId != 0)
                    {
                        item = new TextEntry();
                        item.type = 1;
                        item.value = imgId;
                        list.add(item);
                    }
                    item = new TextEntry();
                    lineCount += 1;
                    offY = y;
                    offX = x;
                }
            }
            else
            {
                if (item.count > maxWidth)
                {
                    maxWidth = item.count;
                }
                int chWidth = Painter.measureText(ch);
                // A character that would pass x + w wraps: the current run is added even when
                // empty, followed by a row break. Example: x 0, w 100, offX 60, a run 35 wide and
                // a next character 8 wide give 103, so the text wraps.
                if (item.count + chWidth + offX > w + x)
                {
                    currY += 0 + rowHeight + lineSpacing;
                    list.add(item);
                    item = new TextEntry();
                    item.type = 2;
                    list.add(item);
                    offY += 0 + rowHeight + lineSpacing;
                    item = new TextEntry();
                    rowHeight = defaultRowHeight;
                    offX = x;
                }
                // A wrap can push the row past the bottom; the page is then ended before the
                // character is added, so the character opens the next page.
                if (offY + rowHeight > y + h)
                {
                    item.type = 3;
                    item.value = currY;
                    item.count = maxWidth;
                    if (offX - x > 0)
                    {
                        item.count = offX - x;
                    }
                    currY = defaultRowHeight;
                    maxWidth = 0;
                    list.add(item);
                    if (imgId != 0)
                    {
                        item = new TextEntry();
                        item.type = 1;
                        item.value = imgId;
                        list.add(item);
                    }
                    item = new TextEntry();
                    lineCount += 1;
                    rowHeight = defaultRowHeight;
                    offY = y;
                    offX = x;
                }
                item.text = item.text + ch;
                item.count += chWidth;
            }
        }
        if (item.count > maxWidth)
        {
            maxWidth = item.count;
        }
        // The final run is kept only when it holds text, and a closing page-end entry is always
        // added, so lines always ends with type 3.
        if (item.text.length() > 0)
        {
            list.add(item);
        }
        item = new TextEntry();
        item.type = 3;
        item.value = currY;
        item.count = maxWidth;
        if (offX - x > 0)
        {
            item.count = offX - x;
        }
        list.add(item);
        lineCount += 1;
        lines = list;
        if (useSwapFont == true)
        {
            Painter.resetState();
        }
    }
    
    
    /**
     * Paints page lineIndex inside the box x, y, w, h, starting with pen x lineWidth at currY.
     * Returns a pooled two-int array: [0] is the pen x after the last run and [1] is the height
     * used, end currY minus start currY. Returns null when there are no entries.
     */
    public final int[] draw(CanvasHolder canvas, int lineIndex, int x, int y, int w, int h, int lineWidth, int currY)
    {
        if (lines != null && lines.size > 0)
        {
            
            int lineNo = 0;
            // Slot 0 of GeneralUtils.colorTable receives the current Painter color before any
            // entry changes it.
            GeneralUtils.colorTable[0] = Painter.color;
            // Holds the centering flags: bit 5 is horizontal ({c) and bit 4 is vertical ({h).
            int stateCount = 0;
            int rMargin = x + w;
            int bMargin = y + h;
            boolean hMiddleAlign = false;
            boolean vMiddleAlign = false;
            int[] dim = GeneralUtils.obtainIntArray(2);
            dim[1] = currY;
            boolean useSwapFont = false;
            if (layoutMode != Painter.useExternalFont)
            {
                if (layoutMode == 1)
                {
                    Painter.onStop();
                }
                else
                {
                    Painter.onStart();
                }
                useSwapFont = true;
            }
            // A value of 1 draws outlined text; type 8 sets it and type 9 clears it.
            int state = 0;
            int defaultRowHeight = Painter.getLineSpacing();
            if ((layoutFlags & 0x01) != 0x00)
            {
                defaultRowHeight += 3;
            }
            int rowHeight = defaultRowHeight;
            // current drawing x; lineWidth keeps the start x of each row
            int penX = lineWidth;
            int i;
            // Skips to the first entry after the lineIndex-th page end; for lineIndex 0 it stops
            // at entry 0. An index beyond the last page leaves i at the end, so nothing is drawn.
            for (i = 0; i < lines.size; i += 1)
            {
                if (lineNo != lineIndex)
                {
                    if (((TextEntry)lines.items[i]).type == 3)
                    {
                        lineNo += 1;
                    }
                }
                else
                {
                    break;
                }
            }
            try
            {
                // Runs until this page's end entry raises lineNo past lineIndex; an exception
                // stops the page and its message is only printed.
                while (lineNo < lineIndex + 1 && i < lines.size)
                {
                    TextEntry item = (TextEntry)lines.items[i++];
                    switch (item.type)
                    {
                        case 1:
                            Painter.setColorFromArray(canvas, colorTable[item.value]);
                            break;
                        case 2:
                            // With flag bit 0 set, the finished row is underlined 2 pixels above
                            // its bottom before the pen moves down.
                            if ((layoutFlags & 0x01) != 0x00)
                            {
                                Painter.setColorFromArray(canvas, DangleScreen.frameColor);
                                Painter.drawLineSegment(canvas, lineWidth, currY + rowHeight - 2, rMargin - 2, currY + rowHeight - 2);
                                Painter.resetColor(canvas);
                            }
                            currY += rowHeight;
                            currY += lineSpacing;
                            hMiddleAlign = false;
                            penX = lineWidth;
                            rowHeight = defaultRowHeight;
                            break;
                        case 3:
                            hMiddleAlign = false;
                            lineNo += 1;
                            rowHeight = defaultRowHeight;
                            break;
                        case 4:
                            stateCount |= 1<<5;
                            break;
                        case 5:
                            stateCount |= 1<<4;
                            break;
                        case 7:
                            Painter.initFont(item.value);
                            defaultRowHeight = Painter.getLineSpacing();
                            if ((layoutFlags & 0x01) != 0x00)
                            {
                                defaultRowHeight += 3;
                            }
                            if (rowHeight < defaultRowHeight)
                            {
                                rowHeight = defaultRowHeight;
                            }
                            break;
                        case 8:
                            state = 1;
                            break;
                        case 9:
                            state = 0;
                            break;
                        case 104:
                            stateCount &= ~(1<<5);
                            break;
                        case 105:
                            stateCount &= ~(1<<4);
                            break;
                        case 0:
                        {
                            int count = item.count;
                            int offset;
                            
                            // Horizontal centering runs once per row. It adds this run's width to
                            // the widths of the following runs up to the next row break or page
                            // end, stopping early once the total reaches rMargin. Example: penX 0,
                            // rMargin 100 and runs of 30 and 20 give count 50 and penX 25.
                            if ((stateCount & (1<<5)) != 0 && !hMiddleAlign)
                            {
                                offset = i;
                                while (offset < lines.size)
                                {
                                    TextEntry next = (TextEntry)lines.items[offset];
                                    if (next.type == 0)
                                    {
                                        count += next.count;
                                        if (penX + count >= rMargin)
                                        {
                                            break;
                                        }
                                    }
                                    else if (next.type == 2 || next.type == 3)
                                    {
                                        break;
                                    }
                                    offset += 1;
                                }
                                hMiddleAlign = true;
                                if (penX + count < rMargin)
                                {
                                    penX = penX + ((rMargin - penX - count) / 2);
                                }
                            }
                            // Vertical centering runs at most once per draw call, because
                            // vMiddleAlign is never reset. It counts one rowHeight for this row
                            // plus rowHeight and lineSpacing for each following row that holds a
                            // run. Example: currY 0, bMargin 100, rowHeight 20, lineSpacing 0,
                            // one following row gives count 40 and currY = 30.
                            if ((stateCount & (1<<4)) != 0 && !vMiddleAlign)
                            {
                                count = rowHeight;
                                offset = i;
                                boolean newRow = false;
                                while (offset < lines.size)
                                {
                                    TextEntry next = (TextEntry)lines.items[offset];
                                    if (next.type == 2)
                                    {
                                        newRow = true;
                                    }
                                    else if (next.type == 0 && newRow)
                                    {
                                        newRow = false;
                                        count += rowHeight + lineSpacing;
                                        if (currY + count >= bMargin)
                                        {
                                            break;
                                        }
                                    }
                                    else if (next.type == 3)
                                    {
                                        break;
                                    }
                                    offset += 1;
                                }
                                vMiddleAlign = true;
                                if (currY + count < bMargin)
                                {
                                    currY = currY + ((bMargin - currY - count) / 2);
                                }
                            }
                            // Runs are drawn at penX, currY, and penX then moves right by the
                            // width that layout measured.
                            if (state == 0)
                            {
                                Painter.drawText(canvas, item.text, penX, currY, 0);
                            }
                            else
                            {
                                Painter.drawTextOutlined(canvas, item.text, penX, currY, 0, Painter.getRgbShortArray(), DangleScreen.HIGHLIGHT_FRAMES);
                            }
                            penX += item.count;
                            break;
                        }
                    }
                }
            }
            catch (Exception err)
            {
                System.out.println(err.getMessage());
            }
            // The last row drawn is underlined too, because no row break follows it.
            if ((layoutFlags & 0x01) != 0x00)
            {
                Painter.setColorFromArray(canvas, DangleScreen.frameColor);
                Painter.drawLineSegment(canvas, lineWidth, currY + rowHeight - 2, rMargin - 2, currY + rowHeight - 2);
                Painter.resetColor(canvas);
            }
            dim[0] = penX;
            dim[1] = currY - dim[1];
            if (useSwapFont == true)
            {
                Painter.resetState();
            }
            return dim;
        }
        return null;
    }
    
    
    /**
     * Same as the full draw, using the rectangle's left, top, width and height as the box.
     */
    public final int[] draw(CanvasHolder canvas, int lineIndex, Rect2 rect, int lineWidth, int currY)
    {
        return draw(canvas, lineIndex, rect.left, rect.top, rect.width, rect.height, lineWidth, currY);
    }
    
    
    /**
     * Returns the height stored on the page-end entry of page lineIndex, or 0 when there are fewer
     * pages.
     */
    public final int getLineStart(int lineIndex)
    {
        int lineNo = 0;
        TextEntry entry = null;
        for (int i = 0; i < lines.size; i += 1)
        {
            entry = (TextEntry)lines.items[i];
            if (entry.type == 3)
            {
                if (lineIndex == lineNo)
                {
                    return entry.value;
                }
                lineNo += 1;
            }
        }
        return 0;
    }
    
    public TextLayout(int layoutFlags)
    {
        this.layoutFlags = 0;
    }
    
    public TextLayout()
    {
    }
}
