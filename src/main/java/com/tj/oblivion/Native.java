/*
 * Wraps the native game-side entry points so that a missing or broken library never throws into
 * Java. `init` loads the native side once and caches a capability bitmask in `status`. Most
 * wrappers return early until a load has succeeded. Every wrapper catches `Throwable` and returns
 * a neutral value instead: -1 from `lookIdleMs`, 0 from the other getters. Callers learn which
 * native hooks came up through `lookHookOk` and `audioHookOk`, which test bits of the cached mask.
 */
package com.tj.oblivion;

import java.io.File;

/** JNI bridge to the native side loaded with the game libraries. */
final class Native {
    /**
     * Only a successful `nInit` sets this; a failed attempt leaves it false, so the next `init`
     * call tries again.
     */
    private static boolean loaded;
    // 1 = look hook ok, 2 = audio hook ok
    private static int status;

    private Native() {}

    /** Load once per process and cache the result, tolerating broken libs. */
    static synchronized int init(String gameDir, int caps) {
        // Once loaded, later calls return the cached mask and ignore their new `gameDir` and
        // `caps`.
        if (loaded) return status;
        try {
            // With a null game dir the native side receives a null log path.
            String log = null;
            if (gameDir != null) {
                File dir = new File(gameDir, "port");
                // The result of `mkdirs` is not checked; the log path is passed on either way.
                dir.mkdirs();
                log = new File(dir, "plus_log.txt").getAbsolutePath();
            }
            status = nInit(log, caps);
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            status = 0;
        }
        return status;
    }

    /**
     * Runs even before `init`; any failure is silently dropped.
     */
    static void verifySig(byte[] sig) {
        try { nVerifySig(sig); } catch (Throwable ignored) {}
    }

    static void setPaused(boolean paused) {
        if (!loaded) return;
        try { nSetPaused(paused ? 1 : 0); } catch (Throwable ignored) {}
    }

    static boolean lookHookOk() {
        // For example, status 3 reports both hooks, while status 2 reports only audio, so this
        // returns false.
        return loaded && (status & 1) != 0;
    }

    static boolean audioHookOk() {
        return loaded && (status & 2) != 0;
    }

    static void lookConfig(boolean on, float smoothMs, float gain, float maxCms) {
        if (!loaded) return;
        try { nLookConfig(on ? 1 : 0, smoothMs, gain, maxCms); } catch (Throwable ignored) {}
    }

    static void lookPush(long seq, float yawCms, float pitchCms) {
        if (!loaded) return;
        try { nLookPush(seq, yawCms, pitchCms); } catch (Throwable ignored) {}
    }

    static long lookIdleMs() {
        // -1 means "unknown", which keeps it apart from a real idle time of 0 ms.
        if (!loaded) return -1;
        try { return nLookIdleMs(); } catch (Throwable ignored) { return -1; }
    }

    static void note(String s) {
        if (!loaded) return;
        try { nNote(s); } catch (Throwable ignored) {}
    }

    static long presentCounts() {
        if (!loaded) return 0;
        try { return nPresentCounts(); } catch (Throwable ignored) { return 0; }
    }

    static void toggleKeyboard() {
        if (!loaded) return;
        try { nToggleKeyboard(); } catch (Throwable ignored) {}
    }

    static float frameMs() {
        if (!loaded) return 0;
        try { return nFrameMs(); } catch (Throwable ignored) { return 0; }
    }

    // not gated on init: callable before the native side is set up
    static long shaderProgress() {
        try { return nShaderProgress(); } catch (Throwable ignored) { return 0; }
    }

    static void menuFit(int w, int h, boolean fullscreen) {
        if (!loaded) return;
        try { nMenuFit(w, h, fullscreen ? 1 : 0); } catch (Throwable ignored) {}
    }

    private static native void nMenuFit(int w, int h, int fullscreen);
    private static native float nFrameMs();
    private static native void nToggleKeyboard();
    private static native void nNote(String s);
    private static native long nPresentCounts();
    private static native void nLookConfig(int on, float smoothMs, float gain, float maxCms);
    private static native void nLookPush(long seq, float yawCms, float pitchCms);
    private static native long nLookIdleMs();
    private static native int nInit(String logPath, int caps);
    static native int nStatus();
    private static native void nSetPaused(int paused);
    private static native long nShaderProgress();
    private static native void nVerifySig(byte[] sig);
}
