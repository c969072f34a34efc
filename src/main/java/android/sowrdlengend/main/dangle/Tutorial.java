/*
 * Runs one guided tutorial step at a time through the static current field. Constructing a step
 * makes it current and active, which raises ScriptEngine.selectDepth by one. releaseTouch lowers
 * the depth again once the player touches the expected panel, touch and block. Each frame,
 * drawHighlight draws a dimmed surround and an animated glow frame around the step's rectangle
 * unless the step is disabled or certain panels are open.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.ScriptEngine;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.Painter;
import engine.Rect2;
import engine.TouchPanel;

public final class Tutorial
{
    
    public int groupId;
    /**
     * Matched against the panel's touch id in releaseTouch.
     */
    public int stepId;
    /**
     * Matched against the panel id given to releaseTouch.
     */
    public int tutorialId;
    /**
     * The block index that must be hit to release the step when the panel has an active block; it
     * is -1 until set.
     */
    public int    targetId    = -1;
    /**
     * The highlight area in scaled coordinates; drawHighlight divides it by GameConfig.scaleX and
     * scaleY.
     */
    public Rect2  rect        = null;
    /**
     * Set to 1 while this step holds one increment of ScriptEngine.selectDepth.
     */
    public byte active    = 0;
    /**
     * A nonzero value hides the highlight.
     */
    public byte disabled  = 0;
    
    public static Tutorial current = null;
    
    /**
     * Clears current without changing active, so ScriptEngine.selectDepth keeps any increment this
     * step made.
     */
    public static void endTutorial()
    {
        Tutorial.current = null;
        GeneralUtils.logIfEnabled(4, "endTutorial");
    }
    
    /**
     * Deactivates the current step when panelId is its tutorialId and the panel's touch id matches
     * stepId. It also needs either no active block for that touch or a hit block index equal to
     * targetId. In every other case the step stays active.
     */
    public static void releaseTouch(int panelId)
    {
        if (Tutorial.current != null && panelId == Tutorial.current.tutorialId)
        {
            TouchPanel panel = TouchPanel.findPanel(panelId);
            int touchId = panel.getTouchId(4);
            if (touchId == current.stepId)
            {
                if (panel.activeBlock == null || panel.isActiveBlock(touchId) != 1)
                {
                    GeneralUtils.logIfEnabled(4, "释放教学触摸:" + panelId);
                    Tutorial.setActive(current, (byte) 0);
                    return;
                }
                else
                {
                    int blockIndex = panel.hitBlockIndex(0, 0);
                    if (current.targetId == blockIndex)
                    {
                        GeneralUtils.logIfEnabled(4, "释放教学触摸:" + panelId);
                        Tutorial.setActive(current, (byte) 0);
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }
        return;
    }
    
    /**
     * Changes selectDepth only on a real transition, so repeated calls with the same value do not
     * count twice. Example: at depth 2, activating an inactive step gives 3, and activating it
     * again leaves 3.
     */
    private static void setActive(Tutorial object, byte active)
    {
        if (active == 1)
        {
            if (object.active == 0)
            {
                object.active = 1;
                ScriptEngine.selectDepth += 1;
                GeneralUtils.logIfEnabled(8, "byScript tutorial+:" + ScriptEngine.selectDepth);
            }
        }
        else if (object.active == 1)
        {
            object.active = 0;
            ScriptEngine.selectDepth -= 1;
            GeneralUtils.logIfEnabled(8, "byScript tutorial-:" + ScriptEngine.selectDepth);
        }
    }
    
    /**
     * A frame counter that is passed to drawGlowFrame and raised on every highlighted draw.
     */
    public static int highlightCount = 0;
    public static void drawHighlight(CanvasHolder canvas)
    {
        if (Tutorial.current != null && Tutorial.current.disabled == 0)
        {
            if (TouchPanel.instance != null)
            {
                // Panels 34 and 43 show no highlight.
                switch (TouchPanel.instance.panelId)
                {
                case 34:
                case 43:
                    return;
                default:
                    break;
                }
            }
            Tutorial obj = Tutorial.current;
            Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 100);
            // Example: rect.left 300 with scaleX 1.5 gives x 200.
            int x = (int)(obj.rect.left / GameConfig.scaleX);
            int y = (int)(obj.rect.top / GameConfig.scaleY);
            int w = (int)(obj.rect.width / GameConfig.scaleX);
            int h = (int)(obj.rect.height / GameConfig.scaleY);
            Painter.drawBorderPieces(canvas, x, y, w, h, 
                    GameConfig.viewport.left, GameConfig.viewport.top, 
                    GameConfig.viewport.width, GameConfig.viewport.height);
            Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
            Painter.drawGlowFrame(canvas, x, y, w, h, highlightCount++, 248, 40, 40);
        }
        
    }
    
    
    public final void disable()
    {
        disabled = 1;
    }
    
    /**
     * Constructing a step activates it and makes it current at once; an earlier current step is
     * replaced without being deactivated.
     */
    public Tutorial(int grId, int theid, int stId, int x, int y, int w, int h)
    {
        groupId = grId;
        stepId = stId;
        tutorialId = theid;
        rect = new Rect2(x, y, w, h);
        disabled = 0;
        setActive(this, (byte) 1);
        Tutorial.current = this;
    }
}
