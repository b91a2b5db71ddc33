/*
 * Brackets the native activity's creation with log lines, so the log shows whether loading the
 * native launcher succeeded. A fresh start resets the log; a re-creation only ensures a fallback
 * file.
 */
package com.tj.oblivion;

import android.app.NativeActivity;
import android.os.Bundle;

/**
 * Minimal NativeActivity subclass that logs the process start via LaunchLog
 * before the native launcher (liblauncher.so) is loaded.
 */
public class LauncherActivity extends NativeActivity {
    @Override protected void onCreate(Bundle state) {
        // A null state means a fresh start; re-creation keeps appending rather than wiping the
        // earlier lines.
        if (state == null) LaunchLog.boot(this);
        else LaunchLog.fallback(this);
        LaunchLog.line("launcher activity onCreate ("
                + (state != null ? "re-created by Android" : "new") + "): loading liblauncher.so");
        try {
            super.onCreate(state);
        } catch (Throwable t) {
            LaunchLog.line("LOADING THE NATIVE LAUNCHER FAILED: " + t);
            // Rethrown so start-up still fails; the line above is already synced to disk.
            throw t;
        }
        LaunchLog.line("liblauncher.so loaded; native launcher starting");
    }

    @Override protected void onDestroy() {
        LaunchLog.line("launcher activity onDestroy (finishing " + isFinishing() + ")");
        super.onDestroy();
    }
}
