package android.sowrdlengend.main.dangle;

import engine.ObjectList;

/**
 * A spell animation standing on the map: its switcher plays at (savedState, extraState), and
 * GameMap sorts it into the sprite list while attrs is non-zero (next 2 puts it behind
 * everything). Live ones are held in the static active list.
 */
public final class Magic {
	public static ObjectList active = new ObjectList();
	public EquipSwitcher switcher;
	public int attrs;
	public int next;

	public static void init() {
		active = new ObjectList();
	}

	/**
	 * Starts the session with no magic left from an earlier one.
	 */
	public static void load() {
		clearAll();
	}

	/**
	 * Runs once a frame after the units: each shown animation advances, and one that has played
	 * to its end, or is no longer shown, is released and leaves the list.
	 */
	public static void reset() {
		for (int i = 0; i < active.size; i++) {
			Magic magic = (Magic) active.items[i];
			if (magic.switcher != null && magic.switcher.frameSet != null && magic.attrs != 0) {
				magic.switcher.advance();
				if (magic.switcher.ended == 0) {
					continue;
				}
			}
			magic.release();
			active.removeAt(i--);
		}
	}

	/**
	 * On leaving a map: every magic drops its sprite reference and the list is emptied.
	 */
	public static void clearAll() {
		for (int i = 0; i < active.size; i++) {
			((Magic) active.items[i]).release();
		}
		active.clearAll();
	}

	private void release() {
		if (this.switcher != null) {
			this.switcher.release();
		}
		this.attrs = 0;
	}
}
