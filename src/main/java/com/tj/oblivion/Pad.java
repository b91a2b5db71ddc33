/*
 * Connects Android input to a native library through four native calls, with all state held in
 * static fields. Button masks and stick values from setMain and setRight are cached, and flush
 * passes them to nSet only when they differ from the last values sent. Key events go to nKey.
 * ACTION_MOVE events from physical gamepads are mapped by layout, scaled to signed 16-bit values
 * and passed to nAxes. The library is checked lazily by load, and loadForKeys makes the key and
 * axis paths try that only once.
 */
package com.tj.oblivion;

import android.view.InputDevice;
import android.view.MotionEvent;

final class Pad {

    /**
     * Single-bit flags that are OR-ed together into the button mask given to setMain; bits 10 and
     * 11 have no constant here.
     */
    static final int DPAD_UP    = 1 << 0;
    static final int DPAD_DOWN  = 1 << 1;
    static final int DPAD_LEFT  = 1 << 2;
    static final int DPAD_RIGHT = 1 << 3;
    static final int START      = 1 << 4;
    static final int BACK       = 1 << 5;
    static final int LTHUMB     = 1 << 6;
    static final int RTHUMB     = 1 << 7;
    static final int LB         = 1 << 8;
    static final int RB         = 1 << 9;
    static final int A          = 1 << 12;
    static final int B          = 1 << 13;
    static final int X          = 1 << 14;
    static final int Y          = 1 << 15;

    private static boolean loaded;
    private static int curB, curLx, curLy, curRx, curRy, curLt, curRt;
    /**
     * Copies of the values last passed to nSet. sentB starts at -1 so the first flush differs from
     * any other button mask and is sent.
     */
    private static int sentB = -1, sentLx, sentLy, sentRx, sentRy, sentLt, sentRt;

    private Pad() {}

    /**
     * Once loaded is true this returns true without calling native code again. Any Throwable from
     * nVersion, such as a missing native method, counts as not loaded, and a later call tries
     * again.
     */
    static synchronized boolean load() {
        if (loaded) return true;
        try {
            loaded = nVersion() >= 1;
        } catch (Throwable t) {
            loaded = false;
        }
        return loaded;
    }

    static boolean available() { return loaded; }

    /**
     * Replaces every cached value except the right stick, then sends only if something changed.
     */
    static synchronized void setMain(int b, int lx, int ly, int lt, int rt) {
        curB = b; curLx = lx; curLy = ly; curLt = lt; curRt = rt;
        flush();
    }

    static synchronized void setRight(int rx, int ry) {
        curRx = rx; curRy = ry;
        flush();
    }

    /**
     * Zeroes the cached state and resets sentB to -1, so the neutral state is sent even if it
     * equals the last one, then releases keys as well.
     */
    static synchronized void release() {
        curB = curLx = curLy = curRx = curRy = curLt = curRt = 0;
        sentB = -1;
        flush();
        releaseKeys();
    }

    private static boolean keysTried;

    /**
     * Does nothing while the library is unavailable. Native failures are swallowed, so key presses
     * are simply lost.
     */
    static void key(int code, boolean down) {
        if (!loaded && !loadForKeys()) return;
        try { nKey(code, down ? 1 : 0); }
        catch (Throwable ignore) { }
    }

    /**
     * Allows only one load attempt for the key and axis paths, so every event after a failed
     * attempt returns at once instead of calling nVersion again.
     */
    private static synchronized boolean loadForKeys() {
        if (loaded) return true;
        if (keysTried) return false;
        keysTried = true;
        return load();
    }

    /**
     * Sends code -1 with down 0 to nKey, and only if the library loaded.
     */
    static void releaseKeys() {
        if (!loaded) return;
        try { nKey(-1, 0); }
        catch (Throwable ignore) { }
    }

    /**
     * Device whose axes are forwarded, or -1 before any device is seen.
     */
    private static int axDev = -1;

    /**
     * Axis ids chosen by layout for layoutDev, with -1 meaning the input is absent and read as 0.
     */
    private static int axRX, axRY, axLT, axRT;
    private static int layoutDev = -1;

    /**
     * Ignores events that are not ACTION_MOVE and events from virtual devices or devices that
     * isPad rejects. The axis layout is recomputed only when the device id changes.
     */
    static void axes(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return;
        if (!loaded && !loadForKeys()) return;
        InputDevice dev = e.getDevice();
        if (dev == null || dev.isVirtual() || !isPad(dev)) return;
        int devId = e.getDeviceId();
        if (devId != layoutDev) { layout(dev); layoutDev = devId; }
        float lx = e.getAxisValue(MotionEvent.AXIS_X);
        float ly = e.getAxisValue(MotionEvent.AXIS_Y);
        float rx = (axRX >= 0) ? e.getAxisValue(axRX) : 0f;
        float ry = (axRY >= 0) ? e.getAxisValue(axRY) : 0f;
        float lt = trigger(dev, e, axLT);
        float rt = trigger(dev, e, axRT);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // A different pad takes over only if some input is past 0.5 or the current device is no
        // longer present. For example, a second pad drifting at 0.1 is ignored while the first
        // stays connected.
        if (devId != axDev) {
            boolean live = Math.abs(lx) > 0.5f || Math.abs(ly) > 0.5f
                    || Math.abs(rx) > 0.5f || Math.abs(ry) > 0.5f
                    || lt > 0.5f || rt > 0.5f
                    || Math.abs(hx) > 0.5f || Math.abs(hy) > 0.5f;
            boolean cur = axDev >= 0 && InputDevice.getDevice(axDev) != null;
            if (!live && cur) return;
            axDev = devId;
        }
        try {
            // The hat is reduced to -1, 0 or 1 with a 0.5 threshold, so hx = -0.7 sends -1.
            nAxes(s16(lx), s16(ly), s16(rx), s16(ry),
                    s16(lt), s16(rt), hx > .5f ? 1 : hx < -.5f ? -1 : 0, hy > .5f ? 1 : hy < -.5f ? -1 : 0);
        } catch (Throwable ignore) { }
    }

    /**
     * A device counts as a pad if it reports all gamepad source bits or all D-pad source bits, or
     * if it has a hat X range.
     */
    private static boolean isPad(InputDevice dev) {
        int s = dev.getSources();
        if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        if ((s & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) return true;
        return dev.getMotionRange(MotionEvent.AXIS_HAT_X) != null;
    }

    private static boolean has(InputDevice dev, int axis) {
        return dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK) != null;
    }

    /**
     * True only for a joystick axis whose range starts at 0 or above, which is how trigger-like
     * axes are recognised.
     */
    private static boolean oneSided(InputDevice dev, int axis) {
        InputDevice.MotionRange r = dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        return r != null && r.getMin() >= 0f;
    }

    // Picks the right stick and trigger axes; one-sided Z/RZ or RX/RY pairs are treated as triggers.
    private static void layout(InputDevice dev) {
        // Example: Z/RZ two-sided, RX/RY one-sided and no trigger axes gives xyz true, xyOne false
        // and rxOne true, so the right stick is Z/RZ and the triggers later fall back to RX/RY.
        boolean xyz   = has(dev, MotionEvent.AXIS_Z) && has(dev, MotionEvent.AXIS_RZ);
        boolean rxry  = has(dev, MotionEvent.AXIS_RX) && has(dev, MotionEvent.AXIS_RY);
        boolean xyOne = xyz   && oneSided(dev, MotionEvent.AXIS_Z)  && oneSided(dev, MotionEvent.AXIS_RZ);
        boolean rxOne = rxry && oneSided(dev, MotionEvent.AXIS_RX) && oneSided(dev, MotionEvent.AXIS_RY);
        boolean hasTrig = has(dev, MotionEvent.AXIS_LTRIGGER) || has(dev, MotionEvent.AXIS_BRAKE);

        // Cleared first so no mapping from the previously seen device survives.
        axRX = -1; axRY = -1; axLT = -1; axRT = -1;

        if (xyz && !xyOne && (hasTrig || !rxry || rxOne)) {
            axRX = MotionEvent.AXIS_Z;  axRY = MotionEvent.AXIS_RZ;
        } else if (rxry && !rxOne) {
            axRX = MotionEvent.AXIS_RX; axRY = MotionEvent.AXIS_RY;
        } else if (xyz) {
            axRX = MotionEvent.AXIS_Z;  axRY = MotionEvent.AXIS_RZ;
        }

        if (has(dev, MotionEvent.AXIS_LTRIGGER))      axLT = MotionEvent.AXIS_LTRIGGER;
        else if (has(dev, MotionEvent.AXIS_BRAKE))    axLT = MotionEvent.AXIS_BRAKE;
        if (has(dev, MotionEvent.AXIS_RTRIGGER))      axRT = MotionEvent.AXIS_RTRIGGER;
        else if (has(dev, MotionEvent.AXIS_GAS))      axRT = MotionEvent.AXIS_GAS;

        // Only when no named trigger axis exists is the unused pair taken as triggers.
        if (axLT < 0 && axRT < 0) {
            if (axRX == MotionEvent.AXIS_Z && rxry)  { axLT = MotionEvent.AXIS_RX; axRT = MotionEvent.AXIS_RY; }
            else if (axRX == MotionEvent.AXIS_RX && xyz) { axLT = MotionEvent.AXIS_Z; axRT = MotionEvent.AXIS_RZ; }
        }
    }

    /**
     * Merges LTRIGGER with BRAKE and RTRIGGER with GAS by taking the larger value, then maps the
     * result into 0..1.
     */
    private static float trigger(InputDevice dev, MotionEvent e, int axis) {
        if (axis < 0) return 0f;
        float v = e.getAxisValue(axis);
        if (axis == MotionEvent.AXIS_LTRIGGER) v = Math.max(v, e.getAxisValue(MotionEvent.AXIS_BRAKE));
        if (axis == MotionEvent.AXIS_RTRIGGER) v = Math.max(v, e.getAxisValue(MotionEvent.AXIS_GAS));
        InputDevice.MotionRange r = dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        // A two-sided range is moved to 0..1. With min -1 and range 2, a resting 0 becomes 0.5 and
        // -1 becomes 0.
        if (r != null && r.getMin() < 0f && r.getRange() > 0f) v = (v - r.getMin()) / r.getRange();
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Rounds to the nearest step of 1/32767 and clamps to ±32767, so -32768 never occurs. 0.5
     * gives 16384 and -1.2 gives -32767.
     */
    private static int s16(float v) {
        int i = Math.round(v * 32767f);
        if (i < -32767) return -32767;
        if (i > 32767)  return 32767;
        return i;
    }

    /**
     * Only the synchronized setters call this. If nSet throws, loaded is cleared and later flushes
     * return early.
     */
    private static void flush() {
        if (!loaded) return;
        if (curB == sentB && curLx == sentLx && curLy == sentLy
                && curRx == sentRx && curRy == sentRy
                && curLt == sentLt && curRt == sentRt) return;
        // The sent copies are updated before the native call, so a failed send is not retried with
        // the same values.
        sentB = curB; sentLx = curLx; sentLy = curLy;
        sentRx = curRx; sentRy = curRy; sentLt = curLt; sentRt = curRt;
        try {
            nSet(curB, curLx, curLy, curRx, curRy, curLt, curRt);
        } catch (Throwable t) {
            loaded = false;
        }
    }

    private static native void nAxes(int lx, int ly, int rx, int ry, int lt, int rt, int hatX, int hatY);

    private static native void nKey(int code, int down);

    private static native void nSet(int buttons, int lx, int ly, int rx, int ry, int lt, int rt);

    private static native int nVersion();
}
