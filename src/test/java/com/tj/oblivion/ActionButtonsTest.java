/*
 * Checks the overlay's three action buttons: the gear opens the settings panel, the keyboard
 * button toggles the on-screen keyboard, and the eye (id "hide") shows or hides the other
 * controls. Each test drives a fresh game through Game taps, then reads the shadows and the
 * TouchConfig saved in the game folder.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionButtonsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gearKeyboardAndEyeDoTheirActions() throws Exception {
        File dir = tmp.newFolder();
        Game g = Game.start(dir);
        SettingsPanel panel = g.panel();
        g.tap("gear"); // hidden: only the eye answers
        assertFalse(panel.isOpen());
        g.tap("hide");
        g.tap("gear");
        assertTrue(panel.isOpen());
        g.back();
        assertFalse(panel.isOpen());

        g.tap("kbd");
        assertTrue(ShadowNative.keyboardShown);
        g.tap("kbd");
        assertFalse(ShadowNative.keyboardShown);

        g.tap("hide");
        g.down(0, g.x("a"), g.y("a"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);
        g.controller.pause();
        // Pausing writes the config to the game folder, so a TouchConfig freshly read from disk
        // sees the hidden state.
        assertTrue(new TouchConfig(dir.getPath()).controlsHidden);
        g.controller.resume();
        g.tap("hide");
        g.controller.pause();
        assertFalse(new TouchConfig(dir.getPath()).controlsHidden);
    }

    @Test
    public void aConnectedPadHidesTheControlsUntilTheEyeIsTapped() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        // Device 7 has no axes. Adding it while the controls are shown is expected to hide them
        // again.
        Game.pad(7, new int[0], new boolean[0]);
        g.overlay.onInputDeviceAdded(7);
        g.down(0, g.x("a"), g.y("a"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);
        g.tap("hide");
        g.down(0, g.x("a"), g.y("a"));
        assertEquals(Pad.A, ShadowPad.buttons);
        g.up(0);
        assertFalse(g.cfg.controlsHidden);
    }
}
