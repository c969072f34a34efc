package android.sowrdlengend.main.dangle;

import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;

public final class Effect extends EquipSwitcher {
    // {frame counter threshold, frame offset} steps of the bouncing number animation
    static int[][] jumpTable = {
            {0, 3},
            {1, 4},
            {8, 5},
            {10, 2},
            {11, 1},
    };
    static int[][] altJumpTable = {
            {0, 3},
            {1, 4},
            {11, 5},
            {13, 2},
            {14, 1},
    };
    public static ObjectList[] slots2 = new ObjectList[]{
            new ObjectList(),
            new ObjectList(),
            new ObjectList(),
            new ObjectList(),
            new ObjectList(),
            new ObjectList()
    };
    public static Sprite defaultContext = null;
    public static int activeCount = 0;
    public static Effect[] pool = new Effect[100];
    public static byte[] inUse = new byte[100];
    public static short nextFree = 0;
    public static short freeCount = 100;
    public static int[][] particleOffsets = null;
    public short kind;
    public short posX;
    public short posY;
    public short screenX;
    public short screenY;
    public byte mode;
    public int[] buffer = null;
    public short targetId = 0;
    public long[] timers = new long[2];
    public Object owner;
    public byte result = 0;
    public int[] params = new int[5];
    public byte scriptCount = 0;
    public byte flags3 = 0;
    public int[] counters = null;

    public Effect() {
        super(4);
    }

    public static Effect obtain(int kind, Sprite sprite, Object owner) {
        if (sprite == null) {
            if (defaultContext == null) {
                defaultContext = Sprite.findById(4);
            }

            sprite = defaultContext;
        }

        Effect effect;
        allocate:
        {
            if (freeCount > 1) {
                effect = pool[nextFree];
                if (pool[nextFree] == null) {
                    pool[nextFree] = new Effect();
                    effect = pool[nextFree];
                    GeneralUtils.logIfEnabled(4, "CEffect Malloc 发现内存被释放过，现在重新申请内存");
                }

                inUse[nextFree] = 1;
                --freeCount;
                ++nextFree;
                if (freeCount > 0) {
                    // search the next free pool slot, wrapping around to the start
                    int index;
                    if (nextFree >= 100) {
                        index = 99;
                    } else {
                        index = nextFree;
                    }

                    nextFree = (short) index;

                    for (; index < 100; ++index) {
                        if (inUse[index] == 0) {
                            nextFree = (short) index;
                            break allocate;
                        }
                    }

                    for (int wrapped = 0; wrapped < nextFree; ++wrapped) {
                        if (inUse[wrapped] == 0) {
                            nextFree = (short) wrapped;
                            break allocate;
                        }
                    }
                }

                nextFree = 100;
            } else {
                GeneralUtils.logIfEnabled(4, "===CEFFECT MALLOC 空间不足分配失败===");
                effect = new Effect();
            }
        }

        EquipSwitcher.initWith(effect, 4, sprite);
        effect.kind = (short) kind;
        effect.owner = owner;
        switch (kind) {
            case 7: {
                BattleUnit unit = (BattleUnit) owner;
                if (owner != null && BattleUnit.checkPlayerFlag(BattleUnit.Player, unit) != 0) {
                    effect.setState(effect.frameSet.indexOfState(11));
                } else {
                    effect.setState(effect.frameSet.indexOfState(10) + GeneralUtils.randomInRange(0, 2));
                }

                slots2[0].add(effect);
                break;
            }
            case 8: {
                BattleUnit unit = (BattleUnit) owner;
                if (unit != null) {
                    unit.buffList.add(effect);
                    break;
                }
                GeneralUtils.logIfEnabled(4, "CEffect Construct heroEffect不能没有对象");
                break;
            }
            case 9: {
                ((BattleUnit) owner).buffList2.add(effect);
                effect.params[0] = 0;
                effect.params[1] = 0;
                break;
            }
            case 10:
            case 21:
            case 22:
            case 23:
            case 24:
                slots2[3].add(effect);
                break;
            case 11:
            case 13:
            case 20:
                ((BattleUnit) owner).buffList2.add(effect);
                break;
            case 15:
            case 17:
                slots2[2].add(effect);
                break;
            case 19:
                slots2[2].add(effect);
                break;
            default:
                slots2[1].add(effect);
                break;
        }

        if (isCountedKind(effect.kind) == 1) {
            ++activeCount;
        }

        return effect;
    }

    public static void setScriptFlag(Effect effect, byte flag) {
        if (flag == 1) {
            if (effect.scriptCount == 0) {
                ++effect.scriptCount;
                ++ScriptEngine.selectDepth;
                GeneralUtils.logIfEnabled(8, "byScript effect+:" + ScriptEngine.selectDepth);
            }
        } else if (effect.scriptCount > 0) {
            --effect.scriptCount;
            --ScriptEngine.selectDepth;
            GeneralUtils.logIfEnabled(8, "byScript effect-:" + ScriptEngine.selectDepth);
        }

    }

    public static void spawnAura(BattleUnit unit, int unused) {
        if (canSpawn() != 0) {
            int jitter = 10 - GeneralUtils.randomInRange(0, 20);
            Effect effect = obtain(18, Sprite.findById(3), unit);
            effect.posX = (short) (unit.intellect + unit.posX + jitter);
            effect.posY = (short) (jitter + (unit.agility + unit.posY));
            effect.params[0] = 0;
            effect.params[1] = 0;
            effect.params[2] = (short) (effect.posY - 50);
            effect.params[3] = 0;
            effect.params[4] = 0;
            effect.setState(12);
        }
    }

    public static void spawnHit(BattleUnit source, BattleUnit target, int amount, int critical, int attackType) {
        int state = 7;
        if (canSpawn() != 0 && GameMain.debugToggles[GameMain.debugLevel] != 0) {
            int style;
            switch (attackType) {
                case 102:
                    if (BattleUnit.isBoss(target) == 0) {
                        style = 7;
                        break;
                    }
                    style = 3;
                    break;
                case 131:
                    if (BattleUnit.isBoss(target) == 0) {
                        style = 9;
                        break;
                    }
                    style = 6;
                    break;
                case 132:
                    if (BattleUnit.isBoss(target) == 0) {
                        style = 8;
                        break;
                    }
                    style = 5;
                    break;
                default:
                    if (BattleUnit.isBoss(target) == 0) {
                        if (BattleUnit.isBoss(source) == 1) {
                            style = 1;
                            break;
                        }
                        if (BattleUnit.checkPlayerFlag(BattleUnit.Player, target) == 1) {
                            style = 4;
                            break;
                        }
                        style = 2;
                        break;
                    }
                    style = 0;
                    break;
            }

            Effect effect;
            if (style == 0) {
                if (critical == 1) {
                    effect = obtain(17, Sprite.findById(3), source);
                } else {
                    effect = obtain(16, Sprite.findById(3), source);
                }
            } else if (style != 5 && style != 3 && style != 6) {
                if (style != 8 && style != 7 && style != 9) {
                    if (critical == 1) {
                        effect = obtain(15, Sprite.findById(3), source);
                    } else {
                        effect = obtain(14, Sprite.findById(3), source);
                    }
                } else {
                    effect = obtain(15, Sprite.findById(3), source);
                }
            } else {
                effect = obtain(17, Sprite.findById(3), source);
            }

            effect.posX = (short) (source.intellect + source.posX);
            effect.posY = (short) (source.agility + source.posY - 5);
            effect.params[0] = 0;
            effect.params[1] = amount;
            effect.params[2] = (short) (effect.posY - 70);
            effect.params[3] = 0;
            effect.params[4] = 0;
            switch (style) {
                case 0:
                    if (critical != 1) {
                        state = 2;
                    }
                    break;
                case 1:
                    state = 12;
                    break;
                case 2:
                    state = 14;
                    break;
                case 3:
                    state = 40;
                    break;
                case 4:
                    state = 12;
                    break;
                case 5:
                    state = 30;
                    break;
                case 6:
                    state = 35;
                    break;
                case 7:
                    state = 47;
                    break;
                case 8:
                    state = 45;
                    break;
                case 9:
                    state = 46;
                    break;
                default:
                    state = 0;
                    break;
            }

            effect.setState(state);
        }
    }

    public static void removeByType(CanvasHolder canvasHolder, int effectType) {
        if (effectType == 3) {
            // only the first effect of kind 22 and of kind 23 is updated per pass
            boolean seenBuddha = false;
            boolean seenControl = false;
            for (int slot = 3; slot < slots2.length; ++slot) {
                for (int i = 0; i < slots2[slot].size; ++i) {
                    Effect effect = (Effect) slots2[slot].items[i];
                    if (effect.kind == 22) {
                        if (seenBuddha) {
                            continue;
                        }

                        seenBuddha = true;
                    } else if (effect.kind == 23) {
                        if (seenControl) {
                            continue;
                        }

                        seenControl = true;
                    }

                    if (effect.update(canvasHolder) == 1) {
                        slots2[slot].removeAt(i);
                        --i;
                        effect.recycle();
                    }
                }
            }

            return;
        }

        for (int slot = 0; slot < slots2.length - 3; ++slot) {
            for (int i = 0; i < slots2[slot].size; ++i) {
                Effect effect = (Effect) slots2[slot].items[i];
                if (effectType == 0 && effect.kind != 12) {
                    if (effect.update(canvasHolder) == 1) {
                        slots2[slot].removeAt(i);
                        --i;
                        effect.recycle();
                    }
                } else if (effectType == 1 && effect.kind == 12 && effect.update(canvasHolder) == 1) {
                    slots2[slot].removeAt(i);
                    --i;
                    effect.recycle();
                }
            }
        }
    }

    public static Effect findByTarget(int bufType) {
        for (int slot = 0; slot < slots2.length; ++slot) {
            for (int i = 0; i < slots2[slot].size; ++i) {
                Effect effect = (Effect) slots2[slot].items[i];
                if (effect.targetId == bufType) {
                    return effect;
                }
            }
        }

        return null;
    }

    private static byte isCountedKind(int kind) {
        int counted;
        switch (kind) {
            case 7:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                counted = 1;
                break;
            default:
                counted = 0;
                break;
        }

        return (byte) counted;
    }

    public static void prefill() {
        for (int i = 0; i < 100; ++i) {
            if (pool[i] == null) {
                pool[i] = new Effect();
            }
        }

    }

    public static byte canSpawn() {
        byte allowed;
        if (GameConfig.cpuLevel == 0) {
            if (activeCount > 25 || freeCount <= 2) {
                allowed = 0;
                return allowed;
            }

            allowed = 1;
        } else {
            if (activeCount > 15 || freeCount <= 2) {
                allowed = 0;
                return allowed;
            }

            allowed = 1;
        }

        return allowed;
    }

    public static byte lastIsKind23() {
        int size = slots2[3].size;
        if (size > 0) {
            Object[] items = slots2[3].items;
            size--;
            if (((Effect) items[size]).kind == 23) {
                return 1;
            }
        }

        return 0;
    }

    public static byte lastIsKind22() {
        int size = slots2[3].size;
        if (size > 0) {
            Object[] items = slots2[3].items;
            size--;
            if (((Effect) items[size]).kind == 22) {
                return 1;
            }
        }

        return 0;
    }

    public static void releaseAll() {
        for (int slot = 0; slot < slots2.length; ++slot) {
            while (slots2[slot].size > 0) {
                ((Effect) slots2[slot].items[0]).recycle();
                slots2[slot].removeAt(0);
            }
        }

    }

    private int stepTimed() {
        int stepped;
        if (this.mode != 0) {
            byte savedEnabled = EquipSwitcher.enabled;
            EquipSwitcher.enabled = 1;
            this.advance();
            EquipSwitcher.enabled = savedEnabled;
            int indentB = Painter.getIndent(3);
            int indentA = Painter.getIndent(0);
            int maxIndent;
            if (indentB > indentA) {
                maxIndent = indentB;
            } else {
                maxIndent = indentA;
            }
            switch (this.mode) {
                case 1:
                    if (this.counters[0] == 0) {
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= indentA) {
                            if (this.counters[2] <= 0) {
                                this.result = 1;
                            }

                            this.counters[2] = (int) (this.counters[2] - GameConfig.lastTime);
                        }
                    }

                    ++this.counters[1];
                    break;
                case 2:
                    if (this.counters[0] == 0) {
                        Painter.resetScale(3);
                        if (this.counters[1] / this.counters[3] >= indentB) {
                            if (this.counters[2] <= 0) {
                                this.result = 1;
                            }

                            this.counters[2] = (int) (this.counters[2] - GameConfig.lastTime);
                        }
                    }

                    ++this.counters[1];
                    break;
                case 3:
                    if (this.counters[0] == 0) {
                        Painter.resetScale(4);
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= maxIndent) {
                            ++this.counters[0];
                            this.counters[1] = -1;
                        }
                    } else if (this.counters[0] == 1) {
                        if (this.counters[1] / this.counters[3] >= 5) {
                            if (this.counters[2] <= 0) {
                                ++this.counters[0];
                                this.counters[1] = -1;
                            }

                            this.counters[2] = (int) (this.counters[2] - GameConfig.lastTime);
                        }
                    } else if (this.counters[0] == 2) {
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= indentA) {
                            this.result = 1;
                        }
                    }

                    ++this.counters[1];
                    break;
                case 4:
                    if (this.counters[0] == 0) {
                        Painter.resetScale(3);
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= maxIndent) {
                            ++this.counters[0];
                            this.counters[1] = -1;
                        }
                    } else if (this.counters[0] == 1) {
                        if (this.counters[1] / this.counters[3] >= 5) {
                            if (this.counters[2] <= 0) {
                                ++this.counters[0];
                                this.counters[1] = -1;
                            }

                            this.counters[2] = (int) (this.counters[2] - GameConfig.lastTime);
                        }
                    } else if (this.counters[0] == 2) {
                        Painter.resetScale(4);
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= maxIndent) {
                            this.result = 1;
                        }
                    }

                    ++this.counters[1];
                    break;
                case 5:
                    if (this.counters[0] == 0) {
                        Painter.resetScale(3);
                        if (this.counters[1] / this.counters[3] >= maxIndent) {
                            ++this.counters[0];
                            this.counters[1] = -1;
                        }
                    } else if (this.counters[0] == 1) {
                        if (this.counters[1] / this.counters[3] >= 5) {
                            if (this.counters[2] <= 0) {
                                ++this.counters[0];
                                this.counters[1] = -1;
                            }

                            this.counters[2] = (int) (this.counters[2] - GameConfig.lastTime);
                        }
                    } else if (this.counters[0] == 2) {
                        Painter.resetScale(0);
                        if (this.counters[1] / this.counters[3] >= maxIndent) {
                            this.result = 1;
                        }
                    }

                    ++this.counters[1];
                    break;
                default:
                    break;
            }

            stepped = 1;
        } else {
            stepped = 0;
        }

        return stepped;
    }

    private int playPhaseSound() {
        int active = 1;
        if (this.mode != 0) {
            switch (this.mode) {
                case 1:
                    if (this.counters[0] == 0) {
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 0);
                    }
                    break;
                case 2:
                    if (this.counters[0] == 0) {
                        Painter.applyTransform(3, this.counters[1] / this.counters[3], 0);
                    }
                    break;
                case 3:
                    if (this.counters[0] == 0) {
                        Painter.applyTransform(4, this.counters[1] / this.counters[3], 1);
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 0);
                    } else if (this.counters[0] == 2) {
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 1);
                    }
                    break;
                case 4:
                    if (this.counters[0] == 0) {
                        Painter.applyTransform(3, this.counters[1] / this.counters[3], 1);
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 0);
                    } else if (this.counters[0] == 2) {
                        Painter.applyTransform(4, this.counters[1] / this.counters[3], 0);
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 1);
                    }
                    break;
                case 5:
                    if (this.counters[0] == 0) {
                        Painter.applyTransform(3, this.counters[1] / this.counters[3], 1);
                    } else if (this.counters[0] == 2) {
                        Painter.applyTransform(0, this.counters[1] / this.counters[3], 1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            active = 0;
        }

        return active;
    }

    public final byte draw(CanvasHolder canvasHolder) {
        BattleUnit unit = (BattleUnit) this.owner;
        int x;
        int y;
        if (unit == null) {
            if (this.params[0] == 1) {
                x = this.params[1];
                y = this.params[2];
            } else {
                x = this.params[1] - GameMap.current.offsetX;
                y = this.params[2] - GameMap.current.offsetY;
            }
        } else {
            x = unit.screenX;
            y = unit.screenY;
        }

        Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, x, y);
        this.advance();
        this.result = this.ended;
        return this.result;
    }

    public final byte update(CanvasHolder canvasHolder) {
        byte status = 0;
        switch (this.kind) {
            case 2:
            case 7: {
                BattleUnit unit = (BattleUnit) this.owner;
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, this.params[1] + unit.screenX, this.params[2] + unit.screenY);
                this.advance();
                if (this.ended == 1) {
                    if (this.params[0] <= 0) {
                        this.result = 1;
                    } else {
                        --this.params[0];
                    }
                }

                status = this.result;
                break;
            }
            case 3:
                this.screenX = (short) (this.posX - GameMap.current.offsetX);
                this.screenY = (short) (this.posY - GameMap.current.offsetY);
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, this.screenX, this.screenY);
                switch (this.params[1]) {
                    case 0:
                        this.advance();
                        this.result = this.ended;
                        if (this.ended == 1) {
                            if (this.params[2] > 1) {
                                --this.params[2];
                                this.result = 0;
                                break;
                            }
                            this.result = this.ended;
                        }
                        break;
                    case 2:
                        if (this.params[2] > 0) {
                            --this.params[2];
                            break;
                        }
                        this.result = 1;
                        break;
                    case 3:
                        this.advance();
                        break;
                    default:
                        break;
                }

                if (this.result == 1 && this.params[1] != 1) {
                    setScriptFlag(this, (byte) 0);
                }

                status = this.result;
                break;
            case 8:
                status = this.draw(canvasHolder);
                break;
            case 9: {
                BattleUnit unit = (BattleUnit) this.owner;
                this.screenX = (short) (unit.posX - GameMap.current.offsetX);
                this.screenY = (short) (unit.posY - GameMap.current.offsetY);
                int anchorState = this.frameSet.indexOfState(9);
                int particleState = this.frameSet.indexOfState(8);
                if (particleOffsets == null) {
                    particleOffsets = new int[][]{new int[4], new int[4], new int[4], new int[4]};

                    for (int i = 0; i < particleOffsets.length; ++i) {
                        int[] start = Sprite.getBlockXY(this.frameSet, anchorState, 0, i);
                        particleOffsets[i][0] = start[0];
                        particleOffsets[i][1] = start[1];
                        int[] end = Sprite.getBlockXYInto(this.frameSet, anchorState, 1, i, start);
                        particleOffsets[i][2] = end[0];
                        particleOffsets[i][3] = end[1];
                    }
                }

                this.params[0] = (int) (this.params[0] + GameConfig.baseTime);
                if (this.params[0] <= 2000) {
                    int phase = 0;

                    for (int i = 0; i < particleOffsets.length; ++i) {
                        int range = MathUtils.absInt(particleOffsets[i][1] - particleOffsets[i][3]);
                        int rise = (int) (GameConfig.endTime / 10L % range);
                        int x = particleOffsets[i][0];
                        int y = particleOffsets[i][1] - (rise + phase * 1);
                        Sprite.drawBlock(this.frameSet, canvasHolder, particleState, 0, this.params[1] + phase, this.screenX + x, y + this.screenY);
                        phase = phase == 0 ? 1 : 0;
                    }
                } else {
                    this.result = 1;
                }

                status = this.result;
                break;
            }
            case 10: {
                int[] center = GameConfig.getCenter();
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, center[0], center[1]);
                byte savedEnabled = EquipSwitcher.enabled;
                EquipSwitcher.enabled = 1;
                this.advance();
                EquipSwitcher.enabled = savedEnabled;
                this.result = this.ended;
                status = this.result;
                break;
            }
            case 11:
            case 13: {
                BattleUnit unit = (BattleUnit) this.owner;
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, unit.screenX, unit.screenY);
                this.advance();
                status = this.result;
                break;
            }
            case 12:
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, this.screenX, this.screenY);
                switch (this.params[0]) {
                    case 0:
                        if (this.ended == 1) {
                            --this.params[1];
                            if (this.params[1] <= 0) {
                                this.result = 1;
                                setScriptFlag(this, (byte) 0);
                            }
                        }
                        break;
                    case 1:
                        if (this.params[1] <= 0) {
                            this.result = 1;
                            setScriptFlag(this, (byte) 0);
                        }

                        this.params[1] = (int) (this.params[1] - GameConfig.lastTime);
                        break;
                    case 3: {
                        // move towards the target point by 8 pixels per frame
                        short targetX = (short) this.params[1];
                        short targetY = (short) this.params[2];
                        if (this.screenX == targetX && this.screenY == targetY) {
                            this.result = 1;
                            setScriptFlag(this, (byte) 0);
                        }

                        if (this.screenX != targetX) {
                            if (this.screenX < targetX) {
                                this.screenX += 8;
                                this.screenX = this.screenX <= targetX ? this.screenX : targetX;
                            } else {
                                this.screenX -= 8;
                                this.screenX = this.screenX >= targetX ? this.screenX : targetX;
                            }
                        }

                        if (this.screenY != targetY) {
                            if (this.screenY < targetY) {
                                this.screenY += 8;
                                this.screenY = this.screenY > targetY ? targetY : this.screenY;
                                break;
                            }
                            this.screenY -= 8;
                            this.screenY = this.screenY >= targetY ? this.screenY : targetY;
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (this.result == 0) {
                    byte savedEnabled = EquipSwitcher.enabled;
                    EquipSwitcher.enabled = 1;
                    this.advance();
                    EquipSwitcher.enabled = savedEnabled;
                }

                status = this.result;
                break;
            case 14:
            case 15: {
                int amount = this.params[1];
                int floorY = this.params[2];
                short state = this.stateIndex;
                short x = this.posX;
                int y = this.posY - 7;
                if (y < floorY) {
                    y = floorY;
                }

                this.posY = (short) y;
                if (y == floorY && this.params[4]++ >= 5) {
                    this.result = 1;
                }

                int drawX = x - GameMap.current.offsetX;
                int drawY = y - GameMap.current.offsetY;
                Sprite.drawAlignedGroup(this.frameSet, canvasHolder, state, 0, drawX, drawY, amount, 36);
                status = this.result;
                break;
            }
            case 16:
            case 17: {
                int amount = this.params[1];
                int floorY = this.params[2];
                short state = this.stateIndex;
                short x = this.posX;
                short startY = this.posY;
                int[][] steps = jumpTable;
                if (state == 7) {
                    steps = altJumpTable;
                }

                for (int i = 0; i < steps.length; ++i) {
                    if (this.params[3] >= steps[i][0]) {
                        this.params[0] = steps[i][1] + state - 1;
                    }
                }

                ++this.params[3];
                int y;
                if (this.params[3] >= steps[3][0]) {
                    if (startY > floorY) {
                        y = startY - 4;
                        if (y < floorY) {
                            y = floorY;
                        }
                    } else {
                        y = floorY;
                    }
                } else {
                    y = startY;
                }

                this.posY = (short) y;
                if (y == floorY && this.params[4]++ >= 5) {
                    this.result = 1;
                }

                int drawX = x - GameMap.current.offsetX;
                int drawY = y - GameMap.current.offsetY;
                int frame = this.params[0];
                Sprite.drawAlignedGroup(this.frameSet, canvasHolder, frame, 0, drawX, drawY, amount, 36);
                status = this.result;
                break;
            }
            case 18: {
                int style = this.params[0];
                int floorY = this.params[2];
                short state = this.stateIndex;
                short x = this.posX;
                int y = this.posY - 7;
                if (y < floorY) {
                    y = floorY;
                }

                this.posY = (short) y;
                if (y == floorY && this.params[4]++ >= 5) {
                    this.result = 1;
                }

                int drawX = x - GameMap.current.offsetX;
                int drawY = y - GameMap.current.offsetY;
                switch (style) {
                    case 0:
                        Sprite.drawAligned(this.frameSet, canvasHolder, state, "格挡".charAt(0), drawX, drawY, 20);
                        break;
                    default:
                        break;
                }

                status = this.result;
                break;
            }
            case 19:
            case 20: {
                BattleUnit unit = (BattleUnit) this.owner;
                int x;
                int y;
                if (unit == null) {
                    if (this.params[0] == 1) {
                        x = this.params[1];
                        y = this.params[2];
                    } else {
                        x = this.params[1] - GameMap.current.offsetX;
                        y = this.params[2] - GameMap.current.offsetY;
                    }
                } else {
                    x = unit.screenX;
                    y = unit.screenY;
                }

                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, x, y);
                this.advance();
                this.result = 0;
                if (this.ended == 1) {
                    --this.params[3];
                    if (this.params[3] <= 0) {
                        this.result = 1;
                    }
                }

                status = this.result;
                break;
            }
            case 21: {
                int x;
                int y;
                if (this.params[0] == 1) {
                    x = this.params[1];
                    y = this.params[2];
                } else {
                    x = this.params[1] - GameMap.current.offsetX;
                    y = this.params[2] - GameMap.current.offsetY;
                }

                this.playPhaseSound();
                Sprite.drawBlock(this.frameSet, canvasHolder, this.stateIndex, this.frameIndex, -1, x, y);
                if (this.stepTimed() == 0) {
                    byte savedEnabled = EquipSwitcher.enabled;
                    EquipSwitcher.enabled = 1;
                    this.advance();
                    EquipSwitcher.enabled = savedEnabled;
                    this.result = this.ended;
                }

                if (this.result == 1 && this.params[4] == 1) {
                    setScriptFlag(this, (byte) 0);
                }

                status = this.result;
                break;
            }
            case 22: {
                SkillState skill = (SkillState) this.owner;
                int[] center = GameConfig.getCenter();
                this.playPhaseSound();
                int[] size = SkillState.render(null, skill, center[0], center[1] - 80, (byte) 0, (byte) 0, (byte) 1, (byte) 0, '\u0000', (byte) 6, 0);
                SkillState.render(canvasHolder, skill, center[0] - size[0] / 2, center[1] - size[1] / 2 - 80, (byte) 0, (byte) 0, (byte) 1, (byte) 0, '\u0000', (byte) 6, 0);
                Painter.drawTextOutlined(
                        canvasHolder,
                        "新技能解锁,请前往【菜单->角色->技能】页面查看",
                        center[0],
                        center[1] - size[1] - 80,
                        36,
                        DangleScreen.COST_ICONS,
                        DangleScreen.HIGHLIGHT_FRAMES
                );
                this.stepTimed();
                if (this.result == 1) {
                    skill.release();
                }

                status = this.result;
                break;
            }
            case 23: {
                Item item = (Item) this.owner;
                int[] center = GameConfig.getCenter();
                this.playPhaseSound();
                String name = Item.fullDescribe(item);
                int[] size = Item.drawItemSlotLabeled(null, item, center[0], center[1] + 80, Item.FLAG_BACKGROUND, '\u0000', (byte) 0, 0, 0, null);
                short[] colors = Item.pickArray(item.getQuality());
                Item.drawItemCell(
                        canvasHolder,
                        item,
                        center[0] - size[0] / 2,
                        center[1] - size[1] / 2 + 80,
                        Item.FLAG_BACKGROUND,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        (byte) 1
                );
                Painter.drawTextOutlined(
                        canvasHolder,
                        name,
                        center[0],
                        center[1] - size[1] / 2 + size[1] + 80,
                        40,
                        colors,
                        DangleScreen.HIGHLIGHT_FRAMES
                );
                Painter.drawTextOutlined(canvasHolder, "获得新装备请前往【菜单->角色->装备】页面查看", center[0], center[1] - size[1] + 80, 36, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
                this.stepTimed();
                status = this.result;
                break;
            }
            case 24: {
                int style = this.params[0];
                status = 0;
                switch (style) {
                    case 0: {
                        String text = (String) this.owner;
                        int x = this.params[1];
                        int y = this.params[2];
                        int frameStyle = this.params[3];
                        Sprite panel = Sprite.findById(2010);
                        if (panel == null) {
                            panel = Sprite.getOrLoad(2010, (byte) 0);
                            Sprite.reloadSprite(2010);
                        }

                        TextLayout layout = new TextLayout();
                        Rect2 rect = GeneralUtils.obtainLineSegment();
                        GeneralUtils.obtainIntArray(2);
                        short[] color = DangleScreen.whiteColor;
                        switch (frameStyle) {
                            case 1: {
                                Sprite.drawBlock(panel, canvasHolder, 2, 0, -1, x, y);
                                int[] first = Sprite.getBlockXY(panel, 2, 0, 0);
                                int baseX = first[0];
                                int baseY = first[1];
                                int[] second = Sprite.getBlockXY(panel, 2, 0, 0);
                                int offsetX = second[0] - baseX;
                                int offsetY = second[1] - baseY;
                                Rect2 textRect = Sprite.fillDrawRect(panel, 2, 0, 1, 2, rect);
                                textRect.set(textRect.left + x + offsetX, textRect.top + y + offsetY, textRect.width, textRect.height);
                                Painter.setColorFromArray(canvasHolder, color);
                                layout.layout(text, offsetX + x, y + offsetY, textRect.width, textRect.height);
                                layout.draw(canvasHolder, 0, textRect, textRect.left, textRect.top);
                                layout.clear();
                                break;
                            }
                            case 3: {
                                Sprite.drawBlock(panel, canvasHolder, 1, 0, -1, x, y);
                                int[] first = Sprite.getBlockXY(panel, 1, 0, 0);
                                int baseX = first[0];
                                int baseY = first[1];
                                int[] second = Sprite.getBlockXY(panel, 1, 0, 0);
                                int offsetX = second[0] - baseX;
                                int offsetY = second[1] - baseY;
                                Rect2 textRect = Sprite.fillDrawRect(panel, 1, 0, 1, 2, rect);
                                textRect.set(textRect.left + x + offsetX, textRect.top + y + offsetY, textRect.width, textRect.height);
                                Painter.setColorFromArray(canvasHolder, color);
                                layout.layout(text, offsetX + x, y + offsetY, textRect.width, textRect.height);
                                layout.draw(canvasHolder, 0, textRect, textRect.left, textRect.top);
                                layout.clear();
                                break;
                            }
                            default:
                                break;
                        }

                        ++this.frameIndex;
                        if (this.params[4] < 0) {
                            status = 1;
                        }

                        this.params[4] = (int) (this.params[4] - GameConfig.lastTime);
                        return status;
                    }
                    case 1: {
                        int x = this.params[1];
                        int y = this.params[2];
                        int width = this.params[3];
                        int height = this.params[4];
                        Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 100);
                        Painter.drawBorderPieces(
                                canvasHolder,
                                x,
                                y,
                                width,
                                height,
                                GameConfig.viewport.left,
                                GameConfig.viewport.top,
                                GameConfig.viewport.width,
                                GameConfig.viewport.height
                        );
                        if (this.buffer[0] > 0) {
                            if (this.buffer[0] == 1) {
                                status = 1;
                            }

                            this.buffer[0] = (int) (this.buffer[0] - GameConfig.lastTime);
                            if (this.buffer[0] <= 0) {
                                status = 1;
                            }
                        }

                        return status;
                    }
                    case 2: {
                        int[] center = GameConfig.getCenter();
                        int top = center[1] / 2 + 150;
                        int width = GameConfig.mapX - 20;
                        int height = GameConfig.mapY - center[1] - 150;
                        if (this.params[1] == 0) {
                            String text = (String) this.owner;
                            TextLayout newLayout = new TextLayout();
                            newLayout.layout(text, 10, top, width, height);
                            this.owner = newLayout;
                            this.params[1] = 1;
                        }

                        TextLayout layout = (TextLayout) this.owner;
                        layout.draw(canvasHolder, 0, 10, top, width, height, 10, top);
                        int done;
                        if (this.params[4] < 0) {
                            layout.clear();
                            done = 1;
                        } else {
                            done = 0;
                        }

                        this.params[4] = (int) (this.params[4] - GameConfig.lastTime);
                        status = (byte) done;
                        return status;
                    }
                    default:
                        return status;
                }
            }
            default:
                break;
        }

        return status;
    }

    @Override
    public final void release() {
        super.release();
    }

    public final void recycle() {
        byte found = 0;

        for (int i = 0; i < 100; ++i) {
            if (pool[i] == this) {
                inUse[i] = 0;
                ++freeCount;
                found = 1;
                break;
            }
        }

        if (found == 0) {
            GeneralUtils.logIfEnabled(4, "===CEFFECT FREE 未在分配空间队列内找到===");
        }

        if (isCountedKind(this.kind) == 1) {
            --activeCount;
        }

        while (this.scriptCount > 0) {
            --this.scriptCount;
            --ScriptEngine.selectDepth;
            GeneralUtils.logIfEnabled(8, "byScript effect clean-:" + ScriptEngine.selectDepth);
        }

        this.buffer = null;
        this.targetId = 0;
        this.result = 0;
        this.kind = 0;
        this.posX = 0;
        this.posY = 0;
        this.owner = null;
        this.flags3 = 0;

        for (int i = 0; i < this.params.length; ++i) {
            this.params[i] = 0;
        }

        for (int i = 0; i < this.timers.length; ++i) {
            this.timers[i] = 0L;
        }

        this.release();
        this.setState(0);
        this.bindFrameSet((Sprite) null);
    }
}
