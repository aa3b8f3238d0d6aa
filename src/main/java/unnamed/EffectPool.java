/*
 * Keeps up to 196 short-lived visual effects in parallel arrays indexed by slot, with count
 * marking how many leading slots are live. spawn fills the next free slot, or, when the pool is
 * full and overwrite is asked for, reuses occupied slots in turn. update counts down each start
 * delay, then ages the effect, and swap-removes it once its age passes its lifetime. render draws
 * each effect whose age is above zero. init must run before any other call, since it allocates the
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class EffectPool
{

  private static byte[] kinds;
  private static int[] xs;
  private static int[] ys;
  private static int[] ages;
  private static int[] lifetimes;
  private static byte[] frames;
  private static byte[] phases;
  private static int[] durations;
  private static int count = 0;
  private static boolean initialized = false;
  /**
   * 2 * 7 * 14 = 196 slots.
   */
  private static final int maxEffects = (1 << 1) * 7 * 14;
  private static int nextSlot = 0;

  public static boolean isInitialized()
  {
    return initialized;
  }

  public static void init()
  {
    if (initialized)
    {
      return;
    }
    kinds = new byte[maxEffects];
    xs = new int[maxEffects];
    ys = new int[maxEffects];
    ages = new int[maxEffects];
    lifetimes = new int[maxEffects];
    frames = new byte[maxEffects];
    phases = new byte[maxEffects];
    durations = new int[maxEffects];
    initialized = true;
  }

  public static void clear()
  {
    count = 0;
  }

  /**
   * Copies the last live slot over slot i and shrinks count, so the order of effects is not kept.
   */
  private static void removeAt(int i)
  {
    xs[i] = xs[count - 1];
    ys[i] = ys[count - 1];
    frames[i] = frames[count - 1];
    phases[i] = phases[count - 1];
    kinds[i] = kinds[count - 1];
    ages[i] = ages[count - 1];
    lifetimes[i] = lifetimes[count - 1];
    durations[i] = durations[count - 1];
    count--;
  }

  public static int spawn(byte kind, int x, int y, int duration)
  {
    return spawn(kind, x, y, duration, false);
  }

  public static int spawn(byte kind, int x, int y, int duration, boolean overwrite)
  {
    int slot = count;
    if (count >= maxEffects)
    {
      if (!overwrite)
      {
        return -1;
      }
      // Slots are reused in turn from index 1 upward and wrap at 196; count stays at the maximum.
      nextSlot++;
      nextSlot %= maxEffects;
      slot = nextSlot;
    }
    else
    {
      count++;
    }
    xs[slot] = x;
    ys[slot] = y;
    phases[slot] = 0;
    kinds[slot] = kind;
    ages[slot] = 0;
    // Kinds other than 34, 35 and 36 keep lifetime -1, and age 0 already exceeds it, so the first
    // update removes them.
    lifetimes[slot] = -1;
    durations[slot] = duration;
    switch (kind)
    {
      case 34:
        {
          frames[slot] = 4;
          lifetimes[slot] = 3 * GameCanvas2.tileStep + 1;
          break;
        }
      case 35:
        {
          frames[slot] = 20;
          lifetimes[slot] = 3 * GameCanvas2.tileStep + 1;
          break;
        }
      case 36:
        {
          frames[slot] = 30;
          lifetimes[slot] = 3 * GameCanvas2.tileStep + 1;
          break;
        }
    }
    return slot;
  }

  public static void update()
  {
    // Runs from the end, so the slot that removeAt swaps in has already been updated this pass.
    // Age grows only once the start delay in durations has reached zero.
    for (int i = count - 1; i >= 0; i--)
    {
      if (durations[i] > 0)
      {
        durations[i]--;
      }
      else
      {
        ages[i]++;
      }
      if (ages[i] > lifetimes[i])
      {
        removeAt(i);
      }
    }
  }

  public static void render(Graphics graphics)
  {
    for (int i = 0; i < count; i++)
    {
      // Age 0 means the effect has not started yet. The draw gets age minus one, so the first
      // drawn frame is 0.
      if (ages[i] > 0)
      {
        GameRenderer.drawCell(graphics, ages[i] - 1,
            xs[i], ys[i], frames[i]);
      }
    }
  }

}
