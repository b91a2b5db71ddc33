/*
 * Hosts the game inside SDL's activity and layers a touch overlay, a look engine and a settings
 * panel over the SDL surface, plus an optional HUD on a second display. `onCreate` runs in this
 * order: relaunch in a fresh process if a different game library is requested, record recent exit
 * reasons, export the GPU-driver environment, let SDL start, initialise `Native`, build the touch
 * UI from a `TouchConfig` merged with launcher extras, then start the HUD. Lifecycle and panel
 * callbacks share `cfg`, `overlay`, `look` and `panel`, which stay null when setup bails, so most
 * handlers check `overlay`. Key and joystick events go to the `Pad` bridge unless the panel or
 * layout editor is open, in which case held keys are released instead.
 */
package com.tj.oblivion;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity with the touch overlay, look engine and settings panel
 * on top of the SDL surface.
 */
public class OblivionActivity extends SDLActivity
        implements TouchOverlay.Host, SettingsPanel.Listener {

    private TouchConfig cfg;
    private LookEngine look;
    private TouchOverlay overlay;
    private SettingsPanel panel;

    // HUD shown on a second display, if there is one
    private DisplayManager displays;
    private Presentation hudScreen;

    @Override
    protected String[] getLibraries() {
        // The third library is picked per launch from the intent's "lib" extra.
        return new String[] { "SDL2", "dxvk_d3d9", gameLib() };
    }

    @Override
    protected String[] getArguments() {
        // The "game" extra is both the game directory (see `gameDir`) and the only argument handed
        // to the game's main.
        String game = getIntent().getStringExtra("game");
        return game == null ? new String[0] : new String[] { game };
    }

    private String gameLib() {
        return libOf(getIntent());
    }

    // anything not explicitly main_fo3 loads the main build
    private static String libOf(Intent intent) {
        String lib = intent != null ? intent.getStringExtra("lib") : null;
        // For example, "main_fo3" gives "main_fo3", while null or any other value gives "main".
        return "main_fo3".equals(lib) ? "main_fo3" : "main";
    }

    // game library loaded in this process; another one needs a fresh process
    private static String sLoadedLib;

    /**
     * Returns true when the process is about to be killed, and callers then return at once without
     * further setup.
     */
    private boolean restartForOtherGame(Intent intent) {
        String lib = libOf(intent);
        if (sLoadedLib == null) {
            sLoadedLib = lib;
            return false;
        }
        // Same library as already loaded: normal intent handling continues.
        if (sLoadedLib.equals(lib)) return false;
        // relaunch shortly after this process is killed
        Intent relaunch = new Intent(intent);
        relaunch.setClass(this, OblivionActivity.class);
        // `FLAG_CANCEL_CURRENT` replaces any earlier pending relaunch with request code 1, so only
        // the newest intent is started.
        PendingIntent pi = PendingIntent.getActivity(this, 1, relaunch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(
                AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
        // The alarm fires 300 ms after this kill; the relaunched activity starts in a fresh
        // process where `sLoadedLib` is null again.
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // `super` is skipped, so the dying activity never handles an intent meant for the other
        // game.
        if (restartForOtherGame(intent)) return;
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before `super.onCreate` so a second game library is never loaded into this
        // process.
        if (restartForOtherGame(getIntent())) return;
        saveLastExit();
        // Set before `super.onCreate`, so the native libraries loaded during SDL startup already
        // see these variables.
        setDriverEnv(getIntent());
        super.onCreate(savedInstanceState);
        // When SDL setup failed, `overlay` stays null and the lifecycle and callback handlers that
        // check it do nothing.
        if (SDLActivity.mBrokenLibraries || mLayout == null) return;
        if (gameDir() == null) {
            finish(); // no game dir given
            return;
        }
        // Passes caps 2; the result is not kept here and is read later through `Native`'s hook
        // checks.
        Native.init(gameDir(), 2);
        // A "ui_touch" value of 0 selects keyboard-only mode; when the extra is absent the default
        // is 1, which keeps pad controls.
        setupTouch(getIntent().getIntExtra("ui_touch", 1) == 0);
        // Makes the SDL surface fill the whole layout so that it lines up with the full-size
        // overlay on top.
        if (mSurface != null) {
            mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        startHudScreen();
    }

    private String gameDir() {
        return getIntent().getStringExtra("game");
    }

    private void saveLastExit() {
        // recent process exit reasons, written next to the game for diagnosis
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(null, 0, 3);
            String dir = gameDir();
            File out = dir != null ? new File(dir, "port") : null;
            if (out != null) out.mkdirs();
            // Rewrites the file on each launch, but only when at least one exit record exists.
            if (!exits.isEmpty() && out != null) try (FileWriter w = new FileWriter(
                    new File(out, "last_exit.txt"))) {
                for (ApplicationExitInfo e : exits) {
                    // PSS and RSS are reported in kB, so /1024 gives MB; for example, 2097152 kB
                    // prints as 2048MB.
                    w.write(new Date(e.getTimestamp()) + ": reason "
                            + reasonName(e.getReason()) + " status " + e.getStatus()
                            + " importance " + e.getImportance()
                            + " pss " + e.getPss() / 1024 + "MB rss "
                            + e.getRss() / 1024 + "MB desc "
                            + e.getDescription() + "\n");
                }
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // `MemoryInfo` values are in bytes, so dividing by 1048576 gives MB.
                w.write("device RAM " + mi.totalMem / 1048576 + "MB, available now "
                        + mi.availMem / 1048576 + "MB, low-memory threshold "
                        + mi.threshold / 1048576 + "MB\n");
            }
        } catch (Exception e) {
            // diagnostics are best-effort
        }
    }

    /**
     * Maps known exit codes to names; any other code is written as "code N".
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH_JAVA";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            default: return "code " + reason;
        }
    }

    // custom GPU driver: passed to the native side through the environment
    private void setDriverEnv(Intent intent) {
        String dir = intent != null ? intent.getStringExtra("driver_dir") : null;
        String file = intent != null ? intent.getStringExtra("driver_lib") : null;
        try {
            // Both extras must be present and non-empty; otherwise both driver variables are
            // cleared so an earlier setting in this process does not carry over.
            if (dir == null || dir.isEmpty() || file == null || file.isEmpty()) {
                Os.unsetenv("LB_DRIVER_DIR"); // no custom driver
                Os.unsetenv("LB_DRIVER_LIB");
                return;
            }
            File tmp = new File(getCodeCacheDir(), "adrenotools");
            tmp.mkdirs();
            // Appends a trailing slash if missing, so "/x/drv" becomes "/x/drv/" and can be joined
            // directly with a file name.
            Os.setenv("LB_DRIVER_DIR", dir.endsWith("/") ? dir : dir + "/", true);
            Os.setenv("LB_DRIVER_LIB", file, true);
            Os.setenv("LB_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
            Os.setenv("LB_DRIVER_TMP", tmp.getAbsolutePath() + "/", true);
            Log.i("Fallout", "GPU driver: " + dir + file);
        } catch (Exception e) {
            Log.e("Fallout", "GPU driver env: " + e);
        }
    }

    private void setupTouch(boolean keyboardOnly) {
        // `Pad.load` is tried only for pad mode; keyboard-only mode counts as success, so no toast
        // appears.
        boolean padOk = keyboardOnly || Pad.load();
        cfg = new TouchConfig(gameDir());
        // Saved preferences are migrated before launcher overrides are applied, so the overrides
        // compare against migrated values.
        cfg.migrateFromPrefs(getPreferences(MODE_PRIVATE));
        // launcher values override the saved ones only when they changed
        // since the last launch; absent extras leave the saved state untouched
        Intent intent = getIntent();
        int lookOverride = intent.getIntExtra("ui_lookmode", -1);
        int gyroOverride = intent.getIntExtra("ui_gyro", -1);
        int fpsOverride = intent.getIntExtra("ui_fps", -1);
        // For example, with saved `launcherLook` 1 and `lookMode` 2 (changed in the panel), a
        // launcher value of 1 keeps `lookMode` 2, while a value of 0 sets `lookMode` to 0.
        if (lookOverride >= 0) {
            if (lookOverride != cfg.launcherLook) cfg.lookMode = lookOverride;
            cfg.launcherLook = lookOverride;
        }
        if (gyroOverride >= 0) {
            // A changed launcher gyro value is applied only if it flips gyro between off (0) and
            // on; with saved `gyroMode` 2, `launcherGyro` 0 and an override of 1, both are "on",
            // so `gyroMode` stays 2.
            if (gyroOverride != cfg.launcherGyro
                    && (gyroOverride == 0) != (cfg.gyroMode == 0)) {
                cfg.gyroMode = gyroOverride;
            }
            cfg.launcherGyro = gyroOverride;
        }
        if (fpsOverride >= 0) {
            if (fpsOverride != cfg.launcherFps) cfg.setFpsMode(fpsOverride);
            cfg.launcherFps = fpsOverride;
        }
        // Saved right away so the new `launcher*` values form the baseline for the next launch's
        // comparison.
        cfg.save();
        look = new LookEngine(this, cfg);
        overlay = new TouchOverlay(this, cfg, look, this);
        overlay.setKeyboardOnly(keyboardOnly);
        overlay.setFpsFull(cfg.fpsFull);
        overlay.setShowFps(cfg.showFps);
        // themed context for the panel's widgets
        ContextThemeWrapper panelCtx = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault);
        panel = new SettingsPanel(panelCtx, cfg, this);
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(overlay, full); // above mSurface (children drawn in add order)
        // Added after the overlay, so the panel draws above it and receives touches first.
        mLayout.addView(panel, new RelativeLayout.LayoutParams(full));
        look.applyConfig();
        if (!padOk) {
            Toast.makeText(this, "Touch buttons unavailable (pad bridge failed to load).",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (overlay == null) return; // onCreate bailed before touch setup
        overlay.setSuspended(false);
        overlay.attachListeners();
        look.start();
        focusGame();
    }

    @Override
    protected void onPause() {
        // Runs before the null check, so held pad keys are released even when touch setup never
        // ran.
        Pad.releaseKeys();
        if (overlay != null) {
            overlay.logStats();
            overlay.setSuspended(true);
            overlay.detachListeners();
            look.stop();
            Pad.release();
            // `cfg` is persisted on every pause, along with any edits made while running.
            cfg.save();
        }
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // while the panel or layout editor is up, Back closes it instead of
        // reaching the game
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && overlay != null
                && (panel.isOpen() || overlay.isEditMode())) {
            // Both DOWN and UP are consumed, but only UP acts, so no half of the Back press
            // reaches the game.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // leave edit mode but keep the panel it was opened from
                if (overlay.isEditMode()) {
                    overlay.setEditMode(false);
                    cfg.save();
                } else {
                    panel.close();
                }
                focusGame();
            }
            return true;
        }
        // physical controller buttons feed the pad bridge, except while the
        // panel or editor is up
        if (padKey(event)) {
            // While the panel or editor is open, pad input only releases held keys, so buttons
            // pressed before opening it do not stay down.
            if (gameNotForPad()) Pad.releaseKeys();
            else if (event.getRepeatCount() == 0 || event.getAction() == KeyEvent.ACTION_UP) {
                Pad.key(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
            }
        }
        // controller events go straight to the SDL surface when it lacks focus
        if (padEvent(event.getSource()) && !gameNotForPad() && mSurface != null && !mSurface.hasFocus()
                && mSurface.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Any joystick-class motion feeds `Pad.axes`, unless the panel or editor is open.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (gameNotForPad()) Pad.releaseKeys();
            else Pad.axes(event);
        }
        // see dispatchKeyEvent: forward controller motion to the SDL surface
        // when it lacks focus
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                && !gameNotForPad() && mSurface != null
                && !mSurface.hasFocus()
                && mSurface.dispatchGenericMotionEvent(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    private static boolean padKey(KeyEvent event) {
        // only events from real devices count as pad input
        if (event.getDeviceId() < 0) return false;
        int action = event.getAction();
        // `ACTION_MULTIPLE` events carry batched repeats or characters rather than a single press
        // or release.
        if (action == KeyEvent.ACTION_MULTIPLE) return false;
        int keyCode = event.getKeyCode();
        // Back from a non-controller source, such as the system navigation, keeps its normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !padEvent(event.getSource())) return false;
        InputDevice dev = event.getDevice();
        if (dev != null && dev.isVirtual()) return false;
        // The event's source is merged with all of the device's sources, so a controller that also
        // reports itself as a keyboard still counts.
        int sources = event.getSource() | (dev != null ? dev.getSources() : 0);
        return padEvent(sources) || KeyEvent.isGamepadButton(keyCode);
    }

    private boolean gameNotForPad() {
        // False when touch setup never ran (`overlay` null), so pad input then flows normally.
        return overlay != null && (panel.isOpen() || overlay.isEditMode());
    }

    private void focusGame() {
        // the open settings panel or editor keeps the focus
        if (mSurface != null && !gameNotForPad() && !mSurface.hasFocus()) {
            mSurface.requestFocus();
        }
    }

    @Override
    public void openSettings() {
        if (panel != null) panel.open();
    }

    @Override
    public void toggleKeyboard() {
        Native.toggleKeyboard();
    }

    @Override
    public void onFpsToggled(boolean showFps) {
        cfg.showFps = showFps;
        cfg.save();
    }

    @Override
    public void setGamePaused(boolean paused) {
        Native.setPaused(paused);
    }

    @Override
    public void onSettingsChanged() {
        // Pushes every `cfg`-derived setting into the overlay and look engine, then sends pad
        // state and persists.
        if (overlay == null) return; // no touch setup
        overlay.setFpsFull(cfg.fpsFull);
        overlay.setShowFps(cfg.showFps);
        overlay.refreshControls();
        overlay.requestLayout();
        look.updateGyro();
        look.applyConfig();
        overlay.pushPad();
        cfg.save();
    }

    @Override
    public void onEditLayout() {
        // Needs no null check: this callback comes only from `panel`, which is created in the same
        // setup step as `overlay`.
        overlay.setEditMode(true);
    }

    @Override
    public void onResetLayout() {
        cfg.resetLayout();
        overlay.refreshControls();
        // Clears latched controls so none from the old layout stays active after the reset.
        overlay.clearLatches();
        cfg.save();
    }

    @Override
    public void onKeyboard() {
        toggleKeyboard();
    }

    @Override
    public void onClosed() {
        // Redraws the overlay now that the panel no longer covers it.
        overlay.invalidate();
        cfg.save();
        focusGame();
    }

    // ---- HUD on the second display ----

    @Override
    protected void onDestroy() {
        // Dismissed here so the presentation window does not outlive this activity.
        if (hudScreen != null) {
            hudScreen.dismiss();
            hudScreen = null;
        }
        super.onDestroy();
    }

    private void startHudScreen() {
        displays = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Callbacks run on the main looper, the same thread that reads and writes `hudScreen`
        // elsewhere.
        displays.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) {
                showHudScreen();
            }
            // Only removing the display that hosts the HUD dismisses it; other removals are
            // ignored.
            @Override public void onDisplayRemoved(int id) {
                if (hudScreen != null
                        && hudScreen.getDisplay().getDisplayId() == id) {
                    hudScreen.dismiss();
                    hudScreen = null; // next added display re-hosts the hud
                }
            }
            @Override public void onDisplayChanged(int id) {}
        }, new Handler(Looper.getMainLooper()));
        showHudScreen();
    }

    private Display secondDisplay() {
        // presentation displays first, then any other non-default display
        for (Display d : displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // Skips the built-in display even if it is listed as a presentation display.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
        }
        for (Display d : displays.getDisplays()) {
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
        }
        return null;
    }

    private void showHudScreen() {
        // One HUD at a time; extra displays are ignored until the current host goes away.
        if (hudScreen != null) return; // already hosted some screen
        Display d = secondDisplay();
        if (d == null) return;
        try {
            hudScreen = new Presentation(this, d);
            SurfaceView hudView = new SurfaceView(hudScreen.getContext());
            // Color 0 is fully transparent.
            hudView.setBackgroundColor(0);
            hudView.getHolder().addCallback(new SurfaceHolder.Callback() {
                // The native side gets the HUD surface on every size or format change, and null
                // once the surface is destroyed.
                public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
                    if (SDLActivity.mBrokenLibraries) return;
                    nativeHudSurface(h.getSurface());
                }
                public void surfaceDestroyed(SurfaceHolder h) {
                    if (SDLActivity.mBrokenLibraries) return;
                    nativeHudSurface(null);
                }
                public void surfaceCreated(SurfaceHolder h) {}
            });
            hudScreen.setContentView(hudView);
            // Not focusable or touchable, so all input stays with the game's main window, and the
            // second screen stays on.
            hudScreen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hudScreen.show();
        } catch (Exception e) {
            // presentation failures must not cost the game
            hudScreen = null;
        }
    }

    static native void nativeHudSurface(Surface surface);

    private static boolean padEvent(int source) {
        // Each class is matched on its full mask; a plain keyboard source (0x101) shares the
        // button class bit with `SOURCE_GAMEPAD` (0x401) but 0x101 & 0x401 = 0x001, so it does not
        // match.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }
}
