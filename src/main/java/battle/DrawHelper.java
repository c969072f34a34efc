package battle;

import engine.CanvasHolder;
import engine.Painter;
import engine.Rect2;

/**
 * Focus frame around a selected button: Painter's five fading rings, whose alpha cycles with
 * tick. The colour's channels are passed on as Painter.drawGlowFrame's last three arguments.
 */
public final class DrawHelper {
	public static void drawBox(CanvasHolder g, Rect2 r, int tick, short[] color) {
		drawBoxAt(g, r.left, r.top, r.width, r.height, tick, color);
	}

	public static void drawBoxAt(CanvasHolder g, int x, int y, int w, int h, int tick, short[] color) {
		Painter.drawGlowFrame(g, x, y, w, h, tick, color[0], color[1], color[2]);
	}
}
