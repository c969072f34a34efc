/*
 * Runs one full-screen transition at a time through static state. start picks a kind and direction
 * and seeds params, and draw, called once per frame, paints that kind and advances it. active goes
 * from 0 (none) to 1 (running) to 2 (done), and on completion draw releases the map-screen depth
 * through adjustMapScreen. After finishing, a direction 0 transition is cleared on the next draw,
 * while direction 1 keeps painting its last frame.
 */
package game.data;

import android.sowrdlengend.main.dangle.BattleUnit;
import app.table.GameConfig;
import app.table.ScriptEngine;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.Painter;

public final class ScreenTransition {
    public static byte active;
    public static byte direction;
    public static int kind;
    /**
     * Per-kind working values seeded by start: stripe pitch and width for kinds 1 and 2, grey
     * level for kind 3, alpha and colour for kinds 4 and 5, and a countdown for kinds 7 and 8.
     */
    public static int[] params;
    public static byte mapScreenDepth;
    public static int[] overlay;

    static {
        ScreenTransition.direction = 1;
        ScreenTransition.params = new int[4];
        ScreenTransition.mapScreenDepth = 0;
        ScreenTransition.overlay = null;
    }

    public ScreenTransition() {
        super();
    }

    public static void reset() {
        active = 0;
    }

    /**
     * mapScreenDepth makes each side count once: action 1 raises ScriptEngine.selectDepth only
     * from 0, and any other action lowers it only from 1, so repeated calls cannot drift it.
     */
    public static void adjustMapScreen(byte action) {
        if (action == 1) {
            if (mapScreenDepth == 0) {
                mapScreenDepth = 1;
                ++ScriptEngine.selectDepth;
                GeneralUtils.logIfEnabled(8, "byScript changemapscreen+:" + ScriptEngine.selectDepth);
            }
        }
        else if (mapScreenDepth == 1) {
            mapScreenDepth = 0;
            --ScriptEngine.selectDepth;
            GeneralUtils.logIfEnabled(8, "byScript changemapscreen-:" + ScriptEngine.selectDepth);
        }
    }

    public static void start(int transitionKind, byte dir) {
        // The hero's stat 3 is set to 1000 at every start when a hero exists.
        if(BattleUnit.hero != null) {
            BattleUnit.hero.setStatValue(3, 1000);
        }

        ScreenTransition.direction = dir;
        ScreenTransition.active = 1;
        ScreenTransition.kind = transitionKind;
        switch(ScreenTransition.kind) {
            case 1:
            case 2: {
                // Direction 1 grows the stripes from width 0; otherwise they shrink from the full
                // pitch of 24.
                if(ScreenTransition.direction == 1) {
                    ScreenTransition.params[0] = 24;

                    ScreenTransition.params[1] = 0;
                }
                else {
                    ScreenTransition.params[0] = 24;
                    ScreenTransition.params[1] = ScreenTransition.params[0];
                }
                break;
            }
            case 3: {
                ScreenTransition.params[0] = 0;
                break;
            }
            case 5:
            case 4: {
                ScreenTransition.params[0] = 0;
                ScreenTransition.params[1] = GameConfig.viewport.height / 4;
                ScreenTransition.params[2] = GameConfig.viewport.width;
                if(ScreenTransition.kind == 5) {
                    // params[3] holds the RGB part that draw ORs under the alpha byte taken from
                    // params[0].
                    ScreenTransition.params[3] = 16777215;
                }
                else if(ScreenTransition.kind == 4) {
                    ScreenTransition.params[3] = 0;
                }
                break;
            }
            case 6: {
                ScreenTransition.params[0] = 0;
                break;
            }
            case 8:
            case 7: {
                // Countdown in the same units as GameConfig.baseTime, which draw subtracts each
                // frame.
                ScreenTransition.params[0] = 2000;
                break;
            }
        }
    }

    public static void draw(CanvasHolder holder) {
        if(ScreenTransition.active != 0) {
            // A finished direction 0 transition is dropped here, one frame after completion,
            // without painting.
            if(ScreenTransition.direction == 0 && ScreenTransition.active == 2) {
                ScreenTransition.active = 0;
            }
            else {
                byte finished = 0;
                switch(ScreenTransition.kind) {
                    case 1: {
                        Painter.setColor(0);
                        // Draws vertical stripes every params[0] pixels, each params[1] wide. They
                        // change by one pixel per frame and cover the view once the width passes
                        // 24, so the change takes 25 frames in either direction.
                        for(int offset = 0; offset < GameConfig.viewport.width; offset += ScreenTransition.params[0]) {
                            Painter.fillRectStyled(holder, GameConfig.viewport.left + offset, GameConfig.viewport.top, ScreenTransition.params[1], GameConfig.viewport.height);
                        }

                        if(ScreenTransition.active != 2) {
                            if(ScreenTransition.direction == 1) {
                                ++ScreenTransition.params[1];
                                if(ScreenTransition.params[1] > ScreenTransition.params[0]) {
                                    ScreenTransition.active = 2;
                                    finished = 1;
                                }
                            }
                            else {
                                --ScreenTransition.params[1];
                                if(ScreenTransition.params[1] < 0) {
                                    ScreenTransition.active = 2;
                                    finished = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        Painter.setColor(0);
                        // Same as kind 1, with horizontal stripes across the viewport height.
                        for(int offset = 0; offset < GameConfig.viewport.height; offset += ScreenTransition.params[0]) {
                            Painter.fillRectStyled(holder, GameConfig.viewport.left, GameConfig.viewport.top + offset, GameConfig.viewport.width, ScreenTransition.params[1]);
                        }

                        if(ScreenTransition.active != 2) {
                            if(ScreenTransition.direction == 1) {
                                ++ScreenTransition.params[1];
                                if(ScreenTransition.params[1] > ScreenTransition.params[0]) {
                                    ScreenTransition.active = 2;
                                    finished = 1;
                                }
                            }
                            else {
                                --ScreenTransition.params[1];
                                if(ScreenTransition.params[1] < 0) {
                                    ScreenTransition.active = 2;
                                    finished = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The grey level rises 40 per frame and is capped at 255, reached on the
                        // eighth frame (0, 40, ... 240, then 280 shown as 255). From then on
                        // baseTime is added each frame until params[0] reaches 2000.
                        int level = ScreenTransition.params[0] > 255 ? 255 : ScreenTransition.params[0];
                        Painter.fillRgb(holder, level, level, level);
                        Painter.fillRectStyled(holder, GameConfig.viewport.left, GameConfig.viewport.top, GameConfig.viewport.width, GameConfig.viewport.height);
                        if(ScreenTransition.active != 2) {
                            ScreenTransition.params[0] += 40;
                            if(level >= 255) {
                                if(ScreenTransition.params[0] >= 2000) {
                                    ScreenTransition.active = 2;
                                    finished = 1;
                                }
                                else {
                                    ScreenTransition.params[0] = (int) (ScreenTransition.params[0] + GameConfig.baseTime);
                                }
                            }
                        }
                        break;
                    }
                    case 5:
                    case 4: {
                        if(ScreenTransition.direction == 0) {
                            // Shift binds looser than subtraction, so direction 0 uses alpha 255 -
                            // params[0] and fades the colour out, while other directions fade it
                            // in.
                            Painter.setColor((255 - ScreenTransition.params[0] << 24) | ScreenTransition.params[3]);
                        }
                        else {
                            Painter.setColor((ScreenTransition.params[0] << 24) | ScreenTransition.params[3]);
                        }

                        Painter.fillRectStyled(holder, 0, 0, GameConfig.mapX, GameConfig.mapY);
                        Painter.resetColor(holder);
                        // Alpha climbs 30 per frame and is capped at 255, so the transition
                        // finishes on the tenth frame (0, 30, ... 240, 255). This kind fills from
                        // 0,0 to mapX, mapY rather than the viewport.
                        if(ScreenTransition.params[0] >= 255) {
                            ScreenTransition.active = 2;
                            if(ScreenTransition.direction == 0) {
                                ScreenTransition.overlay = null;
                            }
                            finished = 1;
                        }
                        else {
                            ScreenTransition.params[0] += 30;
                            ScreenTransition.params[0] = (ScreenTransition.params[0] > 255 ? 255 : ScreenTransition.params[0]);
                        }
                        break;
                    }
                    case 7:
                    case 8: {
                        // Holds solid black for kind 7 or white for kind 8 over the viewport until
                        // the countdown from 2000 drops to 0 or below.
                        if(ScreenTransition.params[0] <= 0) {
                            ScreenTransition.active = 2;
                            finished = 1;
                        }
                        else {
                            ScreenTransition.params[0] = (int) (ScreenTransition.params[0] - GameConfig.baseTime);
                        }

                        if(ScreenTransition.kind == 7) {
                            Painter.fillRgb(holder, 0, 0, 0);
                        }
                        else {
                            Painter.fillRgb(holder, 255, 255, 255);
                        }
                        Painter.fillRect(holder, GameConfig.viewport);
                        break;
                    }
                    // Kind 6 and unknown kinds paint nothing and leave active at 1.
                    case 6: {
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Releases the depth through action 0; the mapScreenDepth guard stops repeat calls
                // on later frames from lowering it again.
                if(finished == 1) {
                    ScreenTransition.adjustMapScreen((byte) 0);
                }
            }
        }
    }
}
