/*
 * Tracks keypad input in static bitmasks, one bit per key. Key events OR bits into the current
 * pressed and held masks. advanceState, called once per frame, copies them into snapshots and
 * clears the pressed and released masks. Every query reads only the snapshots, so it answers for
 * the last completed frame. Queries take bit masks, not key codes.
 */
package unnamed;

public final class KeyState
{
private static int heldMask = 0;
private static int pressedMask = 0;
private static int releasedMask = 0;

private static int prevHeldMask = 0;
private static int prevPressedMask = 0;

public static boolean enabled;

private static int repeatCount;

/**
 * Codes grouped in one case share a bit, so any of them tests alike; digits '0' to '9' map to 1
 * through 512, and unknown codes map to 0.
 */
private static int keyToMask(final int key)
{
switch (key)
{
  case -1:
  case 1:
      return 4096;
  case -2:
  case 6:
      return 8192;
  case -3:
  case 2:
      return 16384;
  case -4:
  case 5:
      return 32768;
  case -20:
  case -5:
  case 20:
      return 262144;
  case -21:
  case -6:
  case 21:
      return 65536;
  case -22:
  case -7:
  case 22:
      return 131072;
  case 42:return 2048;
  case 35:return 1024;
  case 48:
      return 1;
  case 49:
      return 2;
  case 50:
      return 4;
  case 51:
      return 8;
  case 52:
      return 16;
  case 53:
      return 32;
  case 54:
      return 64;
  case 55:
      return 128;
  case 56:
      return 256;
  case 57:
      return 512;
}
return 0;
}

public static final void resetState()
{
heldMask = 0;
pressedMask = 0;
releasedMask = 0;
repeatCount = 0;
}

public static final void advanceState()
{
prevPressedMask = pressedMask;
prevHeldMask = heldMask;
pressedMask = 0;
releasedMask = 0;
}

public static final void clearState()
{
prevPressedMask = 0;
prevHeldMask = 0;
repeatCount = 0;
}

public static final boolean isHeld(final int key)
{if ((prevPressedMask & key) != 0)return true;
else return false;}

/**
 * While the held snapshot has the bit, the first five calls only count and return false, and later
 * calls return true. One counter serves all keys, and each press resets it.
 */
public static final boolean checkRepeat(final int key, final int repeatStart)
{
boolean repeat = false;
if ((prevHeldMask & key) != 0)
{
  if (repeatCount < 5)++repeatCount;
  else repeat = true;
}
else repeat = false;
return repeat;
}

public static final boolean wasHeld(final int key)
{
if ((prevHeldMask & key) != 0)return true;
else return false;
}

public static final void onKeyPressed(final int key)
{

if (!enabled)resetState();
else
{

    repeatCount = 0;
    final int k = keyToMask(key);
    pressedMask |= k;
    heldMask |= k;

}
}

public static final void onKeyReleased(final int key)
{

if (!enabled)resetState();
else
{
      final int k = keyToMask(key);
      releasedMask |= k;
      heldMask &= ~k;
}

}

static
{
  enabled = true;
}

}
