/*
 * Runs LauncherActivity under Robolectric with a folder written into launcher.cfg in the app's
 * files folder. It checks where the start-up log lands, what it records, and what it says when
 * there is no usable folder. It also checks that the launcher hands the folder to OblivionActivity
 * as the extra named game.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the single line "folder <path>"; the fallback test passes a dash, which must be
     * reported as no folder chosen yet.
     */
    private void choose(String folder) throws Exception {
        Files.writeString(new File(app.getFilesDir(), "launcher.cfg").toPath(),
                "folder " + folder + "\n");
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void startUpLogGoesToTheChosenFolderAndSurvivesRecreation() throws Exception {
        File game = tmp.newFolder("game");
        choose(game.getPath());
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        File log = new File(game, "port/log.txt");
        String text = read(log);
        assertTrue(text.contains("log: app process started"));
        assertTrue(text.contains("] device: "));
        assertTrue(text.contains("previous runs: none recorded by Android"));
        assertTrue(text.contains("liblauncher.so loaded"));
        // log_path.txt must hold the absolute path of the log in use, followed by a newline.
        assertEquals(log.getAbsolutePath() + "\n", read(new File(app.getFilesDir(), "log_path.txt")));

        Bundle state = new Bundle();
        // Saving state before destroying means the next setup(state) looks like a re-creation by
        // Android, and the log must name it that way.
        c.saveInstanceState(state).pause().stop().destroy();
        Robolectric.buildActivity(LauncherActivity.class).setup(state);
        text = read(log);
        assertTrue(text.contains("log: app process started"));
        assertTrue(text.contains("onCreate (re-created by Android)"));
    }

    @Test
    public void withoutAUsableFolderTheLogFallsBackAndSaysWhy() throws Exception {
        choose("-");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Both fallback runs write the same log.txt under the external files folder, so the second
        // check finds its reason in that same file.
        File ext = new File(app.getExternalFilesDir(null), "log.txt");
        assertTrue(read(ext).contains("(no game folder chosen yet)"));

        // A plain file at the chosen path cannot hold port/log.txt, which gives the case where the
        // folder cannot be written.
        File blocked = tmp.newFile("not-a-folder");
        choose(blocked.getPath());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(read(ext).contains("(game folder " + blocked.getPath() + " could not be written)"));
    }

    @Test
    public void launcherHandsTheChosenFolderToTheGame() throws Exception {
        File game = tmp.newFolder("game");
        choose(game.getPath());
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(OblivionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(game.getPath(), next.getStringExtra("game"));

        // Starting the game with the launcher's own intent must turn the folder into the single
        // SDL argument.
        Robolectric.buildActivity(OblivionActivity.class, next).setup();
        assertEquals(List.of(game.getPath()), SDLActivity.arguments);
        // The launcher is destroyed only after the game has started, yet its onDestroy must still
        // reach the log in the game folder.
        launcher.pause().stop().destroy();
        assertTrue(read(new File(game, "port/log.txt")).contains("launcher activity onDestroy"));
    }
}
