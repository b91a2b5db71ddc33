/*
 * Stand-in for the game library's gamepad bridge (the JNI side of Pad). The native library is not
 * rebuilt: this Robolectric shadow answers Pad's native methods and keeps what the game receives
 * (buttons, sticks, triggers, held controller keys, axes) where runs and tests can read it.
 */
package com.tj.oblivion;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.tj.oblivion.Pad", isInAndroidSdk = false)
public class ShadowPad {
    public static int buttons, lx, ly, rx, ry, lt, rt;
    /** Controller keys held down (Android keycodes). */
    public static final Set<Integer> keys = new LinkedHashSet<>();
    /** Latest axes: lx, ly, rx, ry, lt, rt, hat x, hat y. */
    public static int[] axes = new int[8];

    @Implementation
    protected static int nVersion() {
        return 1;
    }

    @Implementation
    protected static void nSet(int b, int lx, int ly, int rx, int ry, int lt, int rt) {
        buttons = b;
        ShadowPad.lx = lx;
        ShadowPad.ly = ly;
        ShadowPad.rx = rx;
        ShadowPad.ry = ry;
        ShadowPad.lt = lt;
        ShadowPad.rt = rt;
    }

    @Implementation
    protected static void nKey(int code, int down) {
        if (code == -1) keys.clear();
        else if (down != 0) keys.add(code);
        else keys.remove(code);
    }

    @Implementation
    protected static void nAxes(int lx, int ly, int rx, int ry, int lt, int rt, int hatX, int hatY) {
        axes = new int[] { lx, ly, rx, ry, lt, rt, hatX, hatY };
    }

    @Resetter
    public static void reset() {
        buttons = lx = ly = rx = ry = lt = rt = 0;
        keys.clear();
        axes = new int[8];
    }
}
