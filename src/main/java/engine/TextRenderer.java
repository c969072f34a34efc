/*
 * Draws a bitmap font pixel by pixel through Painter. Each glyph is found by matching the first
 * character of an entry in lines and drawn from the packed bits at the same index in glyphRows.
 * Advance widths are wideCharWidth for characters TextFormat.classifyChar puts in class 1 and
 * charHeight for all others, with newline and tab taking no space. drawString anchors the whole
 * string and calls drawChar for each visible character; animMode 1 adds a colour gradient.
 */
package engine;

public final class TextRenderer
{
    public int charHeight;
    public int wideCharWidth;
    public int charsPerRow;
    public int rowCount;
    public byte charCodes[];
    public byte glyphRows[][];
    public int step;
    public byte mode;
    public byte animMode;
    public int curR;
    public int curG;
    public int curB;
    public int startR;
    public int startG;
    public int startB;
    public int endR;
    public int endG;
    public int endB;
    public int stepR;
    public int stepG;
    public int stepB;
    public String lines[];
    public static TextRenderer cache[] = null;

    public final int getHeight()
    {
        return charHeight;
    }

    public final int charWidth(char c)
    {
        int i = 0;
        if(c != TextFormat.newlineChar && c != TextFormat.tabChar)
            if(TextFormat.classifyChar(c) == 1)
                i += wideCharWidth;
            else
                i += charHeight;
        return i;
    }

    public final int stringWidth(String s)
    {
        int wide = wideCharWidth;
        int normal = charHeight;
        int i = 0;
        for(int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if(c != TextFormat.newlineChar && c != TextFormat.tabChar)
                if(TextFormat.classifyChar(c) == 1)
                    i += wide;
                else
                    i += normal;
        }

        return i;
    }

    public final void drawChar(CanvasHolder canvasholder, char c, int i, int j, int k)
    {
        int wide = wideCharWidth;
        int normal = charHeight;
        // Flags 0x20 and 0x10 shift by the wide width, 2 and 4 by the normal width; drawString
        // passes 0.
        if((k & 0x20) != 0)
            i -= wide;
        if((k & 0x10) != 0)
            j -= wide;
        if((k & 2) != 0)
            i -= normal;
        if((k & 4) != 0)
            j -= normal;
        int l = Painter.rgbValues[0];
        int i1 = Painter.rgbValues[1];
        int j1 = Painter.rgbValues[2];
        if(animMode == 1)
        {
            // Integer steps, e.g. start 0, end 255 and charsPerRow 12 give 21; the running colour
            // is clamped to 0..255 below.
            stepR = (endR - startR) / charsPerRow;
            stepG = (endG - startG) / charsPerRow;
            stepB = (endB - startB) / charsPerRow;
        }
        int k1 = 0;
        do
        {
            if(k1 >= lines.length)
                break;
            // Only the first matching glyph is drawn; a character with no entry draws nothing.
            if(lines[k1].charAt(0) != c)
            {
                k1++;
                continue;
            }
            if(animMode == 1)
            {
                curR = startR;
                curG = startG;
                curB = startB;
            }
            int l1 = i;
            int column = 0;
            for(int i2 = 0; i2 < rowCount; i2++)
            {
                short bits = (short)(glyphRows[k1][i2] & 0xff);
                // Bits are read from the lowest upward; with step 2 each byte holds four two-bit
                // pixels, with step 1 eight one-bit pixels.
                for(int k2 = 0; k2 < 8; k2 += step)
                {
                    // Two bits per pixel in mode 1 (1 = colour, otherwise black), one bit per pixel otherwise.
                    if(mode == 1)
                    {
                        // Zero pixels are skipped, and the paint is left at whatever colour was
                        // set last, black included.
                        if((bits >> k2 & 3) != 0)
                            if((bits >> k2 & 3) == 1)
                            {
                                if(animMode == 1)
                                    Painter.fillRgb(canvasholder, curR, curG, curB);
                                else
                                    Painter.fillRgb(canvasholder, l, i1, j1);
                                Painter.drawPoint(canvasholder, l1, j);
                            } else
                            {
                                Painter.fillRgb(canvasholder, 0, 0, 0);
                                Painter.drawPoint(canvasholder, l1, j);
                            }
                    } else
                    if((bits >> k2 & 1) != 0)
                    {
                        // Outside animMode 1 this paints with whatever colour Painter already
                        // holds.
                        if(animMode == 1)
                            Painter.fillRgb(canvasholder, curR, curG, curB);
                        Painter.drawPoint(canvasholder, l1, j);
                    }
                    l1++;
                    column++;
                    // Pixels form one stream wrapped every charsPerRow columns: with step 1 and
                    // charsPerRow 12, byte 0 fills columns 0 to 7, and byte 1 fills columns 8 to
                    // 11 plus columns 0 to 3 of the next row.
                    if(column >= charsPerRow)
                    {
                        j++;
                        column = 0;
                        l1 = i;
                    }
                }

                if(animMode == 1)
                {
                    boolean flag = true;
                    // In mode 1 the gradient advances only on every second byte.
                    if(mode == 1 && i2 % 2 != 0)
                        flag = false;
                    if(flag)
                    {
                        curR += stepR;
                        curG += stepG;
                        curB += stepB;
                        curR = curR < 0 ? 0 : curR;
                        curG = curG < 0 ? 0 : curG;
                        curB = curB < 0 ? 0 : curB;
                        curR = curR > 255 ? 255 : curR;
                        curG = curG > 255 ? 255 : curG;
                        curB = curB > 255 ? 255 : curB;
                    }
                }
            }

            break;
        } while(true);
    }

    public final void drawString(CanvasHolder canvasholder, String s, int i, int j, int k, Rect2 rect2)
    {
        int wide = wideCharWidth;
        int normal = charHeight;
        int l = -1;
        // 0x20 centres on the measured width, 0x10 raises by half the height, 2 moves left by the
        // full width and 4 raises by the full height; set flags add up.
        if((k & 0x20) != 0)
        {
            l = stringWidth(s);
            i -= l / 2;
        }
        if((k & 0x10) != 0)
            j -= normal / 2;
        if((k & 2) != 0)
            i -= l == -1 ? stringWidth(s) : l;
        if((k & 4) != 0)
            j -= normal;
        if(rect2 != null)
        {
            rect2.left = i;
            rect2.top = j;
        }
        for(int i1 = 0; i1 < s.length(); i1++)
        {
            char c = s.charAt(i1);
            if(c == TextFormat.newlineChar || c == TextFormat.tabChar)
                continue;
            // The pen advances even when nothing is drawn, so rect2 gets the full width for spaces
            // or with Painter.flag off.
            if(c != TextFormat.spaceChar && Painter.flag == 1)
                drawChar(canvasholder, c, i, j, 0);
            if(TextFormat.classifyChar(c) == 1)
                i += wide;
            else
                i += normal;
        }

        // rect2 ends as the anchored origin, the advance width and charHeight, e.g. two normal
        // characters with charHeight 8 give width 16.
        if(rect2 != null)
            rect2.set(rect2.left, rect2.top, i - rect2.left, charHeight);
    }
}
