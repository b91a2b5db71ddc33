/*
 * Checks pause and resume through the activity's controller. Pause must release every pad key and
 * button, write a touch summary to port/plus_log.txt, and save the settings. Resume must bring
 * back the FPS readout and menu look on the right stick.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pauseReleasesInputLogsTouchesAndSavesAndResumeRestartsLookAndFps() throws Exception {
        File dir = tmp.newFolder();
        Game g = Game.shown(dir);
        Game.pad(5, new int[0], new boolean[0]);
        g.key(KeyEvent.KEYCODE_BUTTON_A, true, 5, InputDevice.SOURCE_GAMEPAD);
        g.down(0, g.x("b"), g.y("b"));
        assertEquals(Pad.B, ShadowPad.buttons);
        g.cfg.lookSens = 2;

        g.controller.pause();
        assertTrue(ShadowPad.keys.isEmpty());
        assertEquals(0, ShadowPad.buttons);
        String log = Files.readString(new File(dir, "port/plus_log.txt").toPath());
        assertTrue(log, log.startsWith("touch: 2 presses (taps held 60 ms), 0 near-misses"));
        // A fresh TouchConfig reads the file, so seeing lookSens 2 proves that pause wrote it.
        assertEquals(2, new TouchConfig(dir.getPath()).lookSens, 0);
        // The finger on b lifts only after pause, whose release of all buttons was already checked
        // above.
        g.up(0);

        g.controller.resume();
        Game.idle(1000);
        assertTrue(g.drawn().contains("60 FPS"));
        ShadowNative.inMenu = true;
        float x = g.overlay.getWidth() * 0.5f, y = g.overlay.getHeight() * 0.6f;
        g.drag(0, x, y, x + 80, y);
        g.up(0);
        // A menu drag moves the stick only if the look engine runs again after resume.
        Game.await("the look engine runs again", () -> ShadowPad.rx > 0);
    }
}
