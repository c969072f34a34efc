/*
 * Routes touches to rectangular hit regions and to list blocks of grid cells. Each panel registers
 * itself in the static regionList on construction, and findPanel looks panels up there by id.
 * Regions live in parallel arrays indexed by slot, with edges stored in touch coordinates (layout
 * values multiplied by scaleX and scaleY) and an enable counter per slot. handleTouch first offers
 * a touch to the list blocks, then captures a region on a press and follows it through later
 * events until reset; getTouchId reports which region or block matches an event code, and draw
 * paints the regions for inspection.
 */
package engine;

import android.sowrdlengend.main.dangle.Tutorial;

public final class TouchPanel {
    public static TouchPanel[] panels = null;
    public static TouchPanel instance = null;
    /**
     * Every constructed panel is appended here and never removed in this class; findPanel returns
     * the first with a matching id.
     */
    public static ObjectList regionList = new ObjectList();
    /**
     * Factors from layout to touch coordinates: addRegion, updateRegion and hitBlockIndex multiply
     * by them, draw divides.
     */
    public static float scaleX = 1.0f;
    public static float scaleY = 1.0f;
    public static int maxMove = 40;
    public static byte tick = 0;
    public static short[] fontWidths = new short[]{255, 254, 0};
    public static short[] fontHeights = new short[3];
    /**
     * Number of used slots; the arrays may be longer, with unused slots holding id -1.
     */
    public int size;
    /**
     * Slot captured by the current press, or -1 when no region is being followed.
     */
    public int activeIndex;
    /**
     * Last event code accepted for the captured slot, checked by isErrorEvent and getTouchId.
     */
    public int activeState;
    public int[] ids;
    public int[] lefts;
    public int[] tops;
    public int[] rights;
    public int[] bottoms;
    /**
     * A counter rather than a flag: any nonzero value means enabled, increaseEnable and
     * decreaseEnable step it so nested disables balance, and enableAll and disableAll overwrite
     * it.
     */
    public byte[] enabled;
    public ObjectList blocks;
    /**
     * Block that claimed the current touch; while set, handleTouch and getTouchId consult it
     * before regions.
     */
    public ListBlock activeBlock;
    public int panelId;
    public String label;

    public TouchPanel(int panelId, String label) {
        this.size = 0;
        this.activeIndex = -1;
        this.activeState = 0;
        this.ids = new int[10];
        this.lefts = new int[10];
        this.tops = new int[10];
        this.rights = new int[10];
        this.bottoms = new int[10];
        this.enabled = new byte[10];
        this.blocks = new ObjectList();
        this.activeBlock = null;
        this.panelId = panelId;
        this.label = label;
        // Slots start enabled with id -1, so an empty slot matches no real id.
        for (int i = 0; i < this.enabled.length; i++) {
            this.enabled[i] = 1;
            this.ids[i] = -1;
        }
        regionList.add(this);
    }

    public static void setGlobalRegion(int id, int param, int x, int y, int w, int h) {
        // Only panel 43 is updated, and in it the region with id 1; id and param are not read.
        TouchPanel panel = findPanel(43);
        if (panel != null) {
            panel.updateRegion(1, x, y, w, h);
        }
    }

    public static TouchPanel findPanel(int panelId) {
        // Negative ids never match; otherwise the first registered panel with the id wins.
        if (panelId < 0) {
            return null;
        }
        for (int i = 0; i < regionList.size; i++) {
            TouchPanel region = (TouchPanel) regionList.items[i];
            if (region.panelId == panelId) {
                return region;
            }
        }
        return null;
    }

    /**
     * Returns 1 and logs when event cannot follow state: from 0 only 2 or 16 may come, from 2
     * anything but 0, from 4 or 64 anything but 4 or 0, from 16 or 256 anything but 0. Unlisted
     * states accept every event.
     */
    public static byte isErrorEvent(int state, int event) {
        switch (state) {
            case 0:
                if (event != 2 && event != 16) {
                    System.out.println("NXTouch.isErrorEvent  curState:" + state + " to event:" + event);
                    return (byte) 1;
                }
                break;
            case 2:
                if (event == 0) {
                    System.out.println("NXTouch.isErrorEvent  curState:" + state + " to event:" + event);
                    return (byte) 1;
                }
                break;
            case 4:
            case 64:
                if (event == 4 || event == 0) {
                    System.out.println("NXTouch.isErrorEvent  curState:" + state + " to event:" + event);
                    return (byte) 1;
                }
                break;
            case 16:
            case 256:
                if (event == 0) {
                    System.out.println("NXTouch.isErrorEvent  curState:" + state + " to event:" + event);
                    return (byte) 1;
                }
                break;
            default:
                break;
        }
        return (byte) 0;
    }

    /**
     * Searches only the used slots, returning the first match or -1.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < this.size; i++) {
            if (this.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final byte isActiveBlock(int index) {
        return this.activeBlock != null && this.activeBlock.index == index ? (byte) 1 : (byte) 0;
    }

    /**
     * Returns the id of the region or the index of the block that owns the touch, or -1 after
     * resetting. x and y are compared directly with stored edges, so they are expected in touch
     * coordinates.
     */
    public final int handleTouch(int x, int y, int action) {
        int id = -1;
        int tempPanelId;
        // Blocks get the first chance only when no region is captured: the active block if any,
        // otherwise the first block in list order that answers 1, which becomes active.
        if (this.activeIndex == -1) {
            if (this.activeBlock != null) {
                if (this.activeBlock.handleTouch(x, y, action) == 1) {
                    id = this.activeBlock.index;
                }
            } else if (this.blocks != null && this.blocks.size > 0) {
                for (int i = 0; i < this.blocks.size; i++) {
                    ListBlock block = (ListBlock) this.blocks.items[i];
                    if (block.handleTouch(x, y, action) == 1) {
                        this.activeBlock = block;
                        id = block.index;
                        break;
                    }
                }
            }
            if (id != -1) {
                tempPanelId = this.panelId;
                int time = maxMove;
                return id;
            }
        }
        if (this.activeIndex != -1) {
            // A captured region whose counter dropped to zero during the gesture ends the gesture.
            if (this.enabled[this.activeIndex] == 0) {
                tempPanelId = this.panelId;
                int time = maxMove;
                reset();
                return -1;
            } else if (x < this.lefts[this.activeIndex] || x > this.rights[this.activeIndex] || y < this.tops[this.activeIndex] || y > this.bottoms[this.activeIndex]) {
                // Leaving the region in state 2, 16 or 256 is turned into a release (4) and still
                // reports the id; leaving it in any other state ends the gesture.
                if (this.activeState == 16 || this.activeState == 2 || this.activeState == 256) {
                    this.activeState = 4;
                } else {
                    tempPanelId = this.panelId;
                    int i = maxMove;
                    reset();
                    return -1;
                }
            } else if (isErrorEvent(this.activeState, action) == 1) {
                tempPanelId = this.panelId;
                int time = maxMove;
                reset();
                return -1;
            } else {
                tempPanelId = this.panelId;
                int time = maxMove;
                this.activeState = action;
            }
            return this.ids[this.activeIndex];
        } else if (action == 2) {
            int result = -1;
            // pick the innermost enabled region under the touch point
            for (int i = 0; i < this.size; i++) {
                if (this.enabled[i] != 0 && (!(this.lefts[i] == 0 && this.tops[i] == 0 && this.rights[i] == 0 && this.bottoms[i] == 0) && x >= this.lefts[i] && x <= this.rights[i] && y >= this.tops[i] && y <= this.bottoms[i])) {
                    // A region replaces the current pick only when it lies wholly inside it. E.g.
                    // A (0,0)-(100,100) and B (10,10)-(50,50) with a touch at (20,20): B wins in
                    // either order, while of two partly overlapping regions the earlier slot keeps
                    // the touch. Regions with all four edges zero are skipped.
                    if (result == -1 || (this.lefts[i] >= this.lefts[result] && this.tops[i] >= this.tops[result] && (this.rights[i] - this.lefts[i]) + this.lefts[i] <= (this.rights[result] - this.lefts[result]) + this.lefts[result] && (this.bottoms[i] - this.tops[i]) + this.tops[i] <= (this.bottoms[result] - this.tops[result]) + this.tops[result])) {
                        result = i;
                    }
                }
            }
            if (result == -1) {
                tempPanelId = this.panelId;
                int time = maxMove;
                reset();
                return -1;
            }
            tempPanelId = this.panelId;
            int time = maxMove;
            this.activeState = action;
            this.activeIndex = result;
            return this.ids[result];
        } else {
            tempPanelId = this.panelId;
            int time = maxMove;
            reset();
            return -1;
        }
    }

    /**
     * Returns cell oppset of block probe: along the columns when columns > 0 and oppset is below
     * it, otherwise down the rows from the area's top; null when the block is missing, has no area
     * or oppset is out of range. lb.x and lb.y serve as the cell size and the step is x + width or
     * y + height; e.g. area.left 0, x 50, width 10, oppset 2 gives a cell at left 120, 50 wide.
     */
    public final Rect2 showBlock(int probe, int oppset) {
        for (int i = 0; i < this.blocks.size; i++) {
            ListBlock lb = (ListBlock) this.blocks.items[i];
            if (lb.index == probe) {
                if (lb.area == null) {
                    GeneralUtils.logIfEnabled(4, "listblock showBlock触摸板出错:" + lb.index);
                } else {
                    Rect2 rect = GeneralUtils.obtainLineSegment();
                    int p;
                    int j;
                    if (lb.columns > 0) {
                        p = lb.area.left;
                        for (j = 0; j < lb.columns; j++) {
                            if (j == oppset) {
                                rect.set(p, lb.area.top, (int) lb.x, (int) lb.y);
                                return rect;
                            }
                            p = (int) (((float) p) + (lb.x + lb.width));
                        }
                    }
                    p = lb.area.top;
                    if (lb.rows > 0) {
                        for (j = 0; j < lb.rows; j++) {
                            if (j == oppset) {
                                rect.set(lb.area.left, p, (int) lb.x, (int) lb.y);
                                return rect;
                            }
                            p = (int) (((float) p) + (lb.y + lb.height));
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    public final Rect2 fillRegionRect(int panelId, Rect2 rect) {
        // Looks up region id 4 whatever panelId is; fills the caller's rect and returns it, or
        // returns null and leaves rect untouched.
        int index = indexOfId(4);
        if (index < this.size && index >= 0) {
            rect.set(this.lefts[index], this.tops[index], this.rights[index] - this.lefts[index], this.bottoms[index] - this.tops[index]);
        } else {
            rect = null;
        }
        return rect;
    }

    /**
     * Moves every slot, used or not, to a zero-size rect at -999 on both axes, so touches at
     * non-negative coordinates miss them; ids, size and enable counters stay.
     */
    public final void resetRegions() {
        int len = this.ids.length;
        for (int i = 0; i < len; i++) {
            this.rights[i] = -999;
            this.bottoms[i] = -999;
            this.lefts[i] = -999;
            this.tops[i] = -999;
        }
    }

    public final void addBlock(int blockIndex, int x, int y, int width, int height, int w, int h, int x_spacing, int y_spacing, int columns, int rows) {
        ListBlock block = new ListBlock(blockIndex, x, y, width, height, w, h, x_spacing, y_spacing, columns, rows);
        this.blocks.add(block);
    }

    /**
     * Paints each enabled region's outline and id, converted back to layout coordinates by
     * dividing by the scale, then each block's own drawing, then restores the default font.
     */
    public final void draw(CanvasHolder spt) {
        int i;
        Painter.setRgbColor(0, 0, 255, 200);
        Painter.initFont(2);
        for (i = 0; i < this.size; i++) {
            if (this.enabled[i] != 0) {
                Painter.drawRectOutline(spt, (int) (((float) this.lefts[i]) / scaleX), (int) (((float) this.tops[i]) / scaleY), (int) (((float) (this.rights[i] - this.lefts[i])) / scaleX), (int) (((float) (this.bottoms[i] - this.tops[i])) / scaleY));
                Painter.drawTextOutlined(spt, String.valueOf(this.ids[i]), (int) (((float) this.lefts[i]) / scaleX), (int) (((float) this.tops[i]) / scaleY), 0, fontWidths, fontHeights);
            }
        }
        for (i = 0; i < this.blocks.size; i++) {
            ((ListBlock) this.blocks.items[i]).draw(spt);
        }
        Painter.initDefaultFont(spt);
    }

    /**
     * Zeroes every counter, discarding any nesting from increaseEnable.
     */
    public final void disableAll() {
        for (int i = 0; i < this.enabled.length; i++) {
            this.enabled[i] = 0;
        }
    }

    public final void setColumns(int probe, int columns) {
        ListBlock lb = findBlock(probe);
        if (lb != null) {
            lb.columns = columns;
        }
    }

    /**
     * Rewrites the first slot whose id equals index, or appends a new region when none does. The
     * right edge is the scaled left plus the scaled width; e.g. scaleX 1.5, left 10, w 20 gives 15
     * and 45.
     */
    public final void updateRegion(int index, int left, int top, int w, int h) {
        int i;
        for (i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == index) {
                break;
            }
        }
        if (i >= this.ids.length) {
            i = -1;
        }
        if (i >= 0) {
            this.lefts[i] = (int) (((float) left) * scaleX);
            this.tops[i] = (int) (((float) top) * scaleY);
            this.rights[i] = (int) (((float) this.lefts[i]) + (((float) w) * scaleX));
            this.bottoms[i] = (int) (((float) this.tops[i]) + (((float) h) * scaleY));
            return;
        }
        addRegion(index, left, top, left + w, top + h);
    }

    public final void enableAll() {
        for (int i = 0; i < this.enabled.length; i++) {
            this.enabled[i] = 1;
        }
    }

    /**
     * Bumps the counter of the first slot with this id; ids not present are ignored.
     */
    public final void increaseEnable(int index) {
        int i = 0;
        while (i < this.enabled.length) {
            if (this.ids[i] != index) {
                i++;
            } else {
                byte[] bArr = this.enabled;
                bArr[i] = (byte) (bArr[i] + 1);
                return;
            }
        }
    }

    public final void setRows(int probe, int rows) {
        ListBlock lb = findBlock(probe);
        if (lb != null) {
            lb.rows = rows;
        }
    }

    /**
     * Drops the captured region and the active block, clearing the block's touch state and setting
     * its saved point to -1, so the next touch must start with a press or a block claim.
     */
    public final void reset() {
        int tempPanelId = this.panelId;
        int i = maxMove;
        this.activeState = 0;
        this.activeIndex = -1;
        if (this.activeBlock != null) {
            this.activeBlock.touchState = 0;
            this.activeBlock.touchX = 0;
            this.activeBlock.touchY = 0;
            this.activeBlock.savedX = -1;
            this.activeBlock.savedY = -1;
            this.activeBlock.blockIndex = -1;
            this.activeBlock = null;
        }
    }

    /**
     * Steps the first matching counter down, clamped at 0, so extra decreases do not leave a debt
     * for later increases.
     */
    public final void decreaseEnable(int index) {
        for (int i = 0; i < this.enabled.length; i++) {
            if (this.ids[i] == index) {
                byte[] bArr = this.enabled;
                bArr[i] = (byte) (bArr[i] - 1);
                if (this.enabled[i] < (byte) 0) {
                    this.enabled[i] = 0;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Returns 1 when the first slot with this id has a nonzero counter, 0 otherwise or when no
     * slot has it.
     */
    public final byte isEnabled(int index) {
        for (int i = 0; i < this.enabled.length; i++) {
            if (this.ids[i] == index) {
                return this.enabled[i] != (byte) 0 ? (byte) 1 : (byte) 0;
            }
        }
        return (byte) 0;
    }

    /**
     * Maps a layout point to a cell of the active block, storing and returning columns * row +
     * column or -1. The point is scaled and shifted by the block's touchX and touchY, and rejected
     * when that touch point has moved from savedX and savedY by more than 40 or more than twice
     * the cell size on either axis.
     */
    public final int hitBlockIndex(int x, int y) {
        if (this.activeBlock == null) {
            return -1;
        }
        x = (int) (((float) x) * scaleX);
        y = (int) (((float) y) * scaleY);
        int touch_x = this.activeBlock.touchX;
        int touch_y = this.activeBlock.touchY;
        x += touch_x;
        y += touch_y;
        int dy = MathUtils.absInt(touch_y - this.activeBlock.savedY);
        int dx = MathUtils.absInt(touch_x - this.activeBlock.savedX);
        int column;
        int row;
        if (dx > this.activeBlock.x + this.activeBlock.x) {
            this.activeBlock.blockIndex = -1;
            return -1;
        }
        if (dy > this.activeBlock.y + this.activeBlock.y) {
            this.activeBlock.blockIndex = -1;
            return -1;
        }
        if (dx > 40) {
            this.activeBlock.blockIndex = -1;
            return -1;
        }
        if (dy > 40) {
            this.activeBlock.blockIndex = -1;
            return -1;
        }
        if (this.activeBlock.area == null) {
            GeneralUtils.logIfEnabled(4, "listblock getX触摸板出错:" + this.activeBlock.index);
            column = -1;
        } else {
            int px = x - this.activeBlock.area.left;
            // Cells sit at a pitch of x + width and a remainder above x falls in the gap; e.g.
            // with x 50 and width 10, px 130 is column 2 (remainder 10) while px 115 lands in the
            // gap (remainder 55) and gives -1.
            column = (int) (((float) px) / (this.activeBlock.x + this.activeBlock.width));
            if (!(((int) (((float) px) % (this.activeBlock.x + this.activeBlock.width))) <= this.activeBlock.x) || this.activeBlock.columns <= column) {
                column = -1;
            }
        }
        if (this.activeBlock.area == null) {
            GeneralUtils.logIfEnabled(4, "listblock getY触摸板出错:" + this.activeBlock.index);
            row = -1;
        } else {
            int py = y - this.activeBlock.area.top;
            row = (int) (((float) py) / (this.activeBlock.y + this.activeBlock.height));
            if (!(((int) (((float) py) % (this.activeBlock.y + this.activeBlock.height))) <= this.activeBlock.y) || this.activeBlock.rows <= row) {
                row = -1;
            }
        }
        if (column == -1 || row == -1) {
            this.activeBlock.blockIndex = -1;
        } else {
            if (column == -1) {
                column = 0;
            }
            if (row == -1) {
                row = 0;
            }
            // Row-major index; e.g. 3 columns, row 1, column 2 gives 5.
            this.activeBlock.blockIndex = (this.activeBlock.columns * row) + column;
        }
        return this.activeBlock.blockIndex;
    }

    /**
     * Clears activeBlock first when it is the one removed, so later touches are not routed to it.
     */
    public final void removeBlock(int blockIndex) {
        for (int i = 0; i < this.blocks.size; i++) {
            ListBlock lb = (ListBlock) this.blocks.items[i];
            if (lb.index == blockIndex) {
                if (this.activeBlock == lb) {
                    this.activeBlock = null;
                }
                this.blocks.removeAt(i);
                lb.area = null;
                return;
            }
        }
    }

    /**
     * Returns 0 for a missing block, the same as a block with no rows.
     */
    public final int getRows(int blockIndex) {
        ListBlock lb = findBlock(blockIndex);
        if (lb != null) {
            return lb.rows;
        }
        return 0;
    }

    public final ListBlock findBlock(int blockIndex) {
        for (int i = 0; i < this.blocks.size; i++) {
            ListBlock lb = (ListBlock) this.blocks.items[i];
            if (lb.index == blockIndex) {
                return lb;
            }
        }
        return null;
    }

    /**
     * Returns the region's bounds as left, top, width and height in touch coordinates, or null for
     * an unknown id.
     */
    public final Rect2 getRegionBounds(int index) {
        int idx = indexOfId(index);
        if (idx >= this.size || idx < 0) {
            return null;
        }
        return GeneralUtils.obtainLineSegment(this.lefts[idx], this.tops[idx], this.rights[idx] - this.lefts[idx], this.bottoms[idx] - this.tops[idx]);
    }

    /**
     * While Tutorial.current is set, only event 4 is answered. An active block is asked
     * exclusively: its index when its touchState equals the event, else -1 without looking at
     * regions.
     */
    public final int getTouchId(int mssage) {
        if (Tutorial.current != null && mssage != 4) {
            return -1;
        }
        int touchId = -1;
        if (this.activeBlock != null) {
            if (mssage == this.activeBlock.touchState) {
                touchId = this.activeBlock.index;
            }
        } else if (this.activeIndex != -1 && this.activeState == mssage) {
            touchId = this.ids[this.activeIndex];
        }
        return touchId;
    }

    /**
     * Appends a region with edges scaled from layout coordinates. When full, all six arrays grow
     * together by 10 so indexes stay aligned. Slots made by growth start enabled, as the first ten
     * do, so a region added there takes touches. Duplicate ids are allowed; lookups find the first.
     */
    public final int addRegion(int id, int left, int top, int right, int bottom) {
        int i;
        if (this.size >= this.ids.length) {
            int[] t_ids = new int[(this.size + 10)];
            int[] t_x = new int[(this.size + 10)];
            int[] t_y = new int[(this.size + 10)];
            int[] t_w = new int[(this.size + 10)];
            int[] t_h = new int[(this.size + 10)];
            byte[] t_enabled = new byte[(this.size + 10)];
            for (i = 0; i < this.size; i++) {
                t_ids[i] = this.ids[i];
                t_x[i] = this.lefts[i];
                t_y[i] = this.tops[i];
                t_w[i] = this.rights[i];
                t_h[i] = this.bottoms[i];
                t_enabled[i] = this.enabled[i];
            }
            java.util.Arrays.fill(t_enabled, this.size, t_enabled.length, (byte) 1);
            // Growth slots get id -1 like the constructor's, since updateRegion and the enable
            // methods scan whole arrays rather than size.
            java.util.Arrays.fill(t_ids, this.size, t_ids.length, -1);
            this.ids = null;
            this.lefts = null;
            this.tops = null;
            this.rights = null;
            this.bottoms = null;
            this.enabled = null;
            this.ids = t_ids;
            this.lefts = t_x;
            this.tops = t_y;
            this.rights = t_w;
            this.bottoms = t_h;
            this.enabled = t_enabled;
        }
        if (this.size < this.ids.length) {
            this.ids[this.size] = id;
            // Edges are stored scaled; e.g. scaleX 2 turns left 10 and right 30 into 20 and 60.
            this.lefts[this.size] = (int) (((float) left) * scaleX);
            this.tops[this.size] = (int) (((float) top) * scaleY);
            this.rights[this.size] = (int) (((float) right) * scaleX);
            this.bottoms[this.size] = (int) (((float) bottom) * scaleY);
            i = this.size;
            this.size = i + 1;
            return 1;
        }
        return -1;
    }
}
