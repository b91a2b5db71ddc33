/*
 * Checks that each on-screen key control sends its code to SDL exactly once per press. After a
 * lift and 200 ms of idle, the held set must be empty and exactly two new key events must have
 * been counted, one down and one up.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts events from the value read at the start, so earlier presses in the same test don't
     * upset the check for exactly two more.
     */
    private static void press(Game g, String id, int code) {
        int before = SDLActivity.keyEvents;
        g.down(0, g.x(id), g.y(id));
        assertEquals(Set.of(code), SDLActivity.keysDown);
        g.up(0);
        Game.idle(200);
        assertTrue(SDLActivity.keysDown.isEmpty());
        assertEquals(before + 2, SDLActivity.keyEvents);
    }

    @Test
    public void onScreenKeysPressAndReleaseTheirKeycodeOnce() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        press(g, "f5", 135);
        press(g, "f9", 139);

        // Esc, Map and ~ start hidden; the editor shows them
        g.activity.onEditLayout();
        for (String id : new String[] { "esc", "map", "console" }) g.tap(id);
        g.back();
        press(g, "esc", 111);
        press(g, "map", 41);
        press(g, "console", 68);
    }

    @Test
    public void aKeyHeldByTwoFingersGoesDownOnceAndUpWhenBothLift() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        g.down(0, g.x("f5"), g.y("f5"));
        // The second finger lands 3 px from the first on the same control. The key must stay held
        // through the first lift and produce only one down and one up in total.
        g.down(1, g.x("f5") + 3, g.y("f5"));
        g.up(0);
        Game.idle(200);
        assertEquals(Set.of(135), SDLActivity.keysDown);
        g.up(1);
        Game.idle(200);
        assertTrue(SDLActivity.keysDown.isEmpty());
        assertEquals(2, SDLActivity.keyEvents);
    }
}
