/*
 * Keeps up to 196 short-lived effects in parallel static arrays indexed by slot, with count
 * marking how many leading slots are live. init must run once before addEffect, tick or draw,
 * since it allocates the arrays. addEffect fills a slot, tick advances or removes each live slot,
 * and draw renders only those past stage 0.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectBuffer {
	private static int count = 0;
	private static boolean initialized = false;
	private static int ringIndex = 0;

	private static byte[] types;
	private static int[] xs;
	private static int[] ys;
	private static int[] stages;
	private static int[] limits;
	private static byte[] frames;
	private static byte[] flags;
	private static int[] timers;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void init() {
		if (initialized)
			return;
		types = new byte[196];
		xs = new int[196];
		ys = new int[196];
		stages = new int[196];
		limits = new int[196];
		frames = new byte[196];
		flags = new byte[196];
		timers = new int[196];
		initialized = true;
	}

	public static void reset() {
		count = 0;
	}

	// Removes slot i by moving the last used slot into it
	private static void removeSlot(int i) {
		xs[i] = xs[count - 1];
		ys[i] = ys[count - 1];
		frames[i] = frames[count - 1];
		flags[i] = flags[count - 1];
		types[i] = types[count - 1];
		stages[i] = stages[count - 1];
		limits[i] = limits[count - 1];
		timers[i] = timers[count - 1];
		--count;
	}

	public static int addEffect(byte type, int x, int y, int timer) {
		return EffectBuffer.addEffect(type, x, y, timer, false);
	}

	public static int addEffect(byte type, int x, int y, int timer, boolean allowRecycle) {
		int slot = count;
		// When full, only a recycling caller gets a slot: ringIndex advances first, so from 0 the
		// first reuse overwrites slot 1, and 195 wraps to 0.
		if (count >= 196) {
			if (!allowRecycle) {
				return -1;
			}
			ringIndex = (ringIndex + 1) % 196;
			slot = ringIndex;
		} else {
			++count;
		}
		xs[slot] = x;
		ys[slot] = y;
		flags[slot] = 0;
		types[slot] = type;
		stages[slot] = 0;
		// Types other than 34, 35 and 36 keep limit -1, so the first tick finds stage 0 above it
		// and removes them.
		limits[slot] = -1;
		timers[slot] = timer;
		switch (type) {
			case 34: {
				frames[slot] = 4;
				limits[slot] = 3 * GameScreen2.stepSpan + 1;
				break;
			}
			case 35: {
				frames[slot] = 20;
				limits[slot] = 3 * GameScreen2.stepSpan + 1;
				break;
			}
			case 36: {
				frames[slot] = 30;
				limits[slot] = 3 * GameScreen2.stepSpan + 1;
			}
		}
		return slot;
	}

	public static void tick() {
		int i = count - 1;
		while (i >= 0) {
			if (timers[i] > 0) {
				--timers[i];
			} else {
				stages[i]++;
			}
			if (stages[i] > limits[i]) {
				// Walking down from count - 1 means the slot moved into i has already been ticked
				// this round.
				EffectBuffer.removeSlot(i);
			}
			--i;
		}
	}

	public static void draw(Graphics g) {
		for (int i = 0; i < count; i++) {
			if (stages[i] <= 0)
				continue;
			SpriteDrawer.drawTileBlock(g, stages[i] - 1, xs[i], ys[i], frames[i]);
		}
	}
}
