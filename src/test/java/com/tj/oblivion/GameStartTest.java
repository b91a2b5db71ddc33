/*
 * Checks how OblivionActivity starts and restarts a game. It covers the view layering, the native
 * libraries and arguments handed to SDL, the driver environment and log path, the report of a
 * previous native crash and of a failed pad bridge, keyboard-only mode, and the process restart
 * when a different game library is asked for. Env shadows Os.setenv and unsetenv into a map, so
 * the test can read variables the host JVM would not keep.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.system.Os;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTheGameOnItsFolderUnderTheOverlay() throws Exception {
        File game = tmp.newFolder("game");
        OblivionActivity a = Game.start(game).activity;
        // The content view's first child is the game layout. Its children are stacked as surface,
        // overlay, panel, so the panel draws above the touch controls.
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        assertTrue(layout.getChildAt(1) instanceof TouchOverlay);
        assertTrue(layout.getChildAt(2) instanceof SettingsPanel);
        // The libraries load in this order, with main as the game library when no lib extra is
        // given.
        assertEquals(List.of("SDL2", "dxvk_d3d9", "main"), SDLActivity.libraries);
        assertEquals(List.of(game.getPath()), SDLActivity.arguments);
        assertTrue(new File(game, "port/touch.xml").isFile());

        // Built without Game, so no "game" extra is set, and the activity is expected to finish at
        // once.
        OblivionActivity none = Robolectric.buildActivity(OblivionActivity.class, new Intent())
                .setup().get();
        assertTrue(none.isFinishing());
    }

    /** The process environment, which the host itself does not keep. */
    @Implements(Os.class)
    public static class Env {
        /**
         * The map is static, so values persist across activity starts within a test. unsetenv
         * removing the key is what lets the later null checks pass.
         */
        static final Map<String, String> vars = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            vars.put(name, value);
        }

        @Implementation
        protected static void unsetenv(String name) {
            vars.remove(name);
        }
    }

    @Test
    @Config(shadows = Env.class)
    public void exitsDriverAndGameLogAreHandedOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity reports this recorded native crash from the previous run into
        // last_exit.txt.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1000)
                        .build());
        File dir = tmp.newFolder();
        Game.start(dir, new Intent().putExtra("lib", "main_fo3").putExtra("driver_dir", "/drv")
                .putExtra("driver_lib", "vulkan.so"));
        assertEquals(List.of("SDL2", "dxvk_d3d9", "main_fo3"), SDLActivity.libraries);
        assertTrue(Files.readString(new File(dir, "port/last_exit.txt").toPath())
                .contains("reason CRASH_NATIVE"));
        // The driver folder gains a trailing slash, so "/drv" becomes "/drv/". The library name is
        // passed as given.
        assertEquals("/drv/", Env.vars.get("LB_DRIVER_DIR"));
        assertEquals("vulkan.so", Env.vars.get("LB_DRIVER_LIB"));
        assertEquals(new File(dir, "port/plus_log.txt").getAbsolutePath(), ShadowNative.logPath);

        Game.start(tmp.newFolder());
        // A start without driver extras unsets both variables instead of keeping the earlier
        // values.
        assertNull(Env.vars.get("LB_DRIVER_DIR"));
        assertNull(Env.vars.get("LB_DRIVER_LIB"));
    }

    @Test
    public void keyboardOnlyShowsJustTheKeyboardControl() throws Exception {
        // ui_touch 0 is keyboard-only. The keyboard button works, but the a button sends nothing
        // even after the eye is tapped, and no toast appears.
        Game g = Game.start(tmp.newFolder(), new Intent().putExtra("ui_touch", 0));
        g.tap("kbd");
        assertTrue(ShadowNative.keyboardShown);
        g.tap("hide");
        g.down(0, g.x("a"), g.y("a"));
        assertEquals(0, ShadowPad.buttons);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(shadows = BrokenPad.class)
    public void aPadBridgeThatFailsToLoadIsToldOnScreen() throws Exception {
        // BrokenPad reports version 0, which the activity is expected to refuse and announce with
        // a toast.
        Game.start(tmp.newFolder());
        assertTrue(ShadowToast.showedToast(
                "Touch buttons unavailable (pad bridge failed to load)."));
    }

    @Test
    public void theOtherGameLibraryRestartsTheProcess() throws Exception {
        File dir = tmp.newFolder();
        Game g = Game.start(dir);
        g.controller.newIntent(new Intent().putExtra("game", dir.getPath()));
        // A new intent for the same library keeps the process alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        g.controller.newIntent(new Intent().putExtra("game", dir.getPath())
                .putExtra("lib", "main_fo3"));
        // Asking for main_fo3 while main is loaded kills the process. It also schedules an alarm
        // that relaunches the activity with the new lib extra.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent relaunch = shadowOf(shadowOf(g.activity.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(OblivionActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("main_fo3", relaunch.getStringExtra("lib"));
    }
}
