/*
 * Keeps every visual effect in the static list, which update and draw walk each frame. create with
 * kind 1 and no parent builds rows of particles down the current map. Each particle comes from a
 * recursive create call that registers it before its parent. update moves each particle left by
 * its speed and snaps it back to originX once it arrives. draw offsets particles by the map
 * camera, while kind 16 draws one fixed frame. clearCaches drops pixel buffers and empties the
 * list.
 */
package game.data;

/**
 * 视觉特效。
 *
 * <p>kind==1 的特效在创建时会生成一组以它为 next 的粒子，粒子每帧水平移动，
 * 到达目标后回到起始 X 坐标；kind==16 绘制固定的一帧。
 * 所有特效均登记在 {@link #list} 中。
 */
public final class Effect {

    /** 全局特效列表，所有活跃特效均注册于此 */
    public static engine.ObjectList list = new engine.ObjectList();
    /** 特效类型，决定绘制方式和更新逻辑 */
    public byte kind;
    /** 绘制时使用的帧编号 */
    public int variant;
    /** 起始X坐标，粒子到达目标后回到此处 */
    public int originX;
    /** 起始Y坐标 */
    public int originY;
    /** 当前X坐标 */
    public int x;
    /** 当前Y坐标 */
    public int y;
    /** 水平移动的目标位置 */
    public int targetX;
    /** 垂直移动的目标位置 */
    public int targetY;
    /** 水平移动速度（像素/帧） */
    public int speed;
    /** 垂直移动速度（像素/帧） */
    public int speedY;
    /** 像素缓存，由 {@link #clearCaches()} 释放 */
    public int[] pixels = null;
    /** 创建此粒子的父特效；父特效本身为 null */
    public Effect next = null;

    /**
     * 创建一个 Effect 实例并登记到 {@link #list}。
     *
     * <p>当 kind==1 且没有父特效时，会沿地图逐行生成粒子，
     * 每个粒子带有随机的起始 X、速度和帧编号。
     *
     * @param kind 特效类型；1=粒子，16=固定帧
     * @param k 帧编号
     * @param e 父特效，可为 null
     * @return 新建的 Effect；若 kind==0 则返回null
     */
    public static Effect create(byte kind, int k, Effect e) {
        Effect r = null;

        if (kind != 0) {
            r = new Effect();
            r.kind = kind;
            r.variant = k;
            r.next = e;

            /* 仅父特效生成粒子 */
            if (kind == 1 && e == null) {
                // size[0] sets both the random start offset and the off-screen target distance;
                // size[1] sets the row spacing.
                int[] size = android.sowrdlengend.main.dangle.DangleScreen.getOffsets(4, 0);

                /* 沿Y轴逐行扫描，在随机X偏移处放置粒子入口 */
                for (int y = 0; y < app.table.GameMap.current.map.pixelHeight; y += size[1] + 10 - engine.GeneralUtils.randomInRange(1, 20)) {
                    /* 随机X偏移，保证每次初始化位置不同 */
                    int offsetX = engine.GeneralUtils.randomInRange(20, size[0] + 20);
                    // Rows are spaced size[1] + 10 minus randomInRange(1, 20); with size[1] = 30
                    // and a draw of 5, the gap is 35 pixels. The child gets kind 1 and parent r,
                    // so it spawns no particles of its own.
                    Effect c = create(kind, 0, r);
                    /* 记录初始和当前X坐标 */
                    c.x = app.table.GameMap.current.map.pixelWidth + offsetX;
                    // The start lies past the right map edge by offsetX, and update returns the
                    // particle here after each pass.
                    c.originX = c.x;
                    /* 垂直目标即所在行，粒子不做垂直移动 */
                    c.targetY = y;
                    /* 当前与起始Y均为所在行 */
                    c.y = y;
                    c.originY = c.y;
                    /* 水平目标：屏幕左侧之外 */
                    c.targetX = -(size[0] + size[0]);

                    // Each particle moves 3, 5 or 7 pixels per frame, depending on the random
                    // draw.
                    switch (engine.GeneralUtils.randomInRange(1, 3)) {
                    case 1:
                        c.speed = 3;
                        break;
                    case 2:
                        c.speed = 5;
                        break;
                    case 3:
                        c.speed = 7;
                        break;
                    }
                    // With speedY 0 and y already equal to targetY, update never moves a particle
                    // vertically.
                    c.speedY = 0;
                    // variant picks which frame of sprite 544 draw uses for this particle.
                    c.variant = engine.GeneralUtils.randomInRange(0, 1);
                }
            }

            // The parent is added after all its particles, because each recursive create call adds
            // its child first.
            list.add(r);
        }

        // Null for kind 0, and nothing is registered.
        return (r);
    }

    /**
     * 清除所有特效的像素缓存，并清空特效列表。
     */
    public static void clearCaches() {
        for (int i = 0; i < list.size; i++) {
            Effect e = (Effect) list.items[i];
            // Pixel buffers are cleared before the list is emptied, so effects still referenced
            // elsewhere lose their cache too.
            e.pixels = null;
        }

        list.clearAll();
    }

    /**
     * 绘制所有活跃特效。
     *
     * <ul>
     *   <li>kind=1: 绘制各粒子在当前位置的帧</li>
     *   <li>kind=16: 绘制固定的一帧</li>
     * </ul>
     *
     * @param g 绘制目标画布
     */
    public static void draw(engine.CanvasHolder g) {
        for (int i = 0; i < list.size; i++) {
            Effect effect = (Effect) list.items[i];

            switch (effect.kind) {
            case 1:
                /* 只绘制粒子，父特效本身不绘制 */
                if (effect.next != null) {
                    // Map coordinates become screen coordinates by subtracting the current map
                    // offset.
                    app.table.Sprite.drawBlock(app.table.Sprite.findById(544), g, effect.variant, 0, -1, effect.x - app.table.GameMap.current.offsetX, effect.y - app.table.GameMap.current.offsetY);
                }
                break;
            case 16:
                // Kind 16 draws frame 2 at the screen origin, unaffected by the camera.
                app.table.Sprite.drawBlock(app.table.Sprite.findById(544), g, 2, 0, -1, 0, 0);
                break;
            }
        }
    }

    /**
     * 每帧更新所有特效的动画状态。
     *
     * <p>粒子移动到目标位置后，X 重置为 originX 形成循环动画。
     */
    public static void update() {
        for (int i = 0; i < list.size; i++) {
            Effect effect = (Effect) list.items[i];

            switch (effect.kind) {
            case 1:
                if (effect.next != null) {
                    boolean end = false;

                    // A particle counts as arrived only when both axes match their targets.
                    if (effect.x == effect.targetX && effect.y == effect.targetY) {
                        end = true;
                    } else {
                        if (effect.x != effect.targetX) {
                            if (effect.x > effect.targetX) {
                                effect.x -= effect.speed;
                                // On overshoot, the target moves to the new x so that the next
                                // frame sees equality. For example, x = -117, targetX = -120 and
                                // speed 7 give x = -124, and targetX becomes -124 and stays so for
                                // later passes.
                                if (effect.x < effect.targetX) {
                                    effect.targetX = effect.x;
                                }
                            } else {
                                effect.x += effect.speed;
                                if (effect.x > effect.targetX) {
                                    effect.targetX = effect.x;
                                }
                            }
                        }

                        if (effect.y != effect.targetY) {
                            if (effect.y > effect.targetY) {
                                effect.y -= effect.speedY;
                                if (effect.y < effect.targetY) {
                                    effect.targetY = effect.y;
                                }
                            } else {
                                effect.y += effect.speedY;
                                if (effect.y > effect.targetY) {
                                    effect.targetY = effect.y;
                                }
                            }
                        }
                    }

					if (end == true) {
						// Only x is reset; y stays on its row, so the particle restarts its pass
						// from the right.
						effect.x = effect.originX;
					}
                }
                break;
            }
        }
    }
}
