/*
 * Stand-in for the game library's side of Native (its JNI methods). The game itself is not
 * rebuilt: this Robolectric shadow keeps what the game is told (log path, pause, keyboard, look
 * settings and pushes), writes notes to the game's log, and plays a game that presents a steady
 * 60 frames a second and is in play unless a run or test puts it in a menu.
 */
package com.tj.oblivion;

import android.os.SystemClock;

import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.tj.oblivion.Native", isInAndroidSdk = false)
public class ShadowNative {
    public static String logPath;
    public static boolean paused, keyboardShown;
    /** Set by a run or test: the game shows a menu, so look input goes idle. */
    public static boolean inMenu;
    /** The last look settings: on, sensitivity, dead zone, max speed. */
    public static float[] lookConfig;
    /** Yaw and pitch pushed since the start. */
    public static float yaw, pitch;
    private static long startMs;

    @Implementation
    protected static int nInit(String logPath, int caps) {
        ShadowNative.logPath = logPath;
        startMs = SystemClock.uptimeMillis();
        return caps | 1;
    }

    @Implementation
    protected static void nNote(String s) {
        if (logPath == null) return;
        try (FileWriter w = new FileWriter(logPath, true)) {
            w.write(s + "\n");
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static void nSetPaused(int p) {
        paused = p != 0;
    }

    @Implementation
    protected static void nToggleKeyboard() {
        keyboardShown = !keyboardShown;
    }

    @Implementation
    protected static void nLookConfig(int on, float smoothMs, float gain, float maxCms) {
        lookConfig = new float[] { on, smoothMs, gain, maxCms };
    }

    @Implementation
    protected static void nLookPush(long seq, float yawCms, float pitchCms) {
        yaw += yawCms;
        pitch += pitchCms;
    }

    @Implementation
    protected static long nLookIdleMs() {
        return inMenu ? 1000 : 0;
    }

    @Implementation
    protected static long nPresentCounts() {
        long frames = (SystemClock.uptimeMillis() - startMs) * 60 / 1000;
        return (frames << 32) | frames;
    }

    @Implementation
    protected static float nFrameMs() {
        return 1000f / 60;
    }

    @Resetter
    public static void reset() {
        logPath = null;
        paused = keyboardShown = inMenu = false;
        lookConfig = null;
        yaw = pitch = 0;
        startMs = 0;
    }
}
