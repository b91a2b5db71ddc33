package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sprintJumpPulsesTheJumpBitAndEndsByItself() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        g.cfg.autoSprint = true;
        g.cfg.sprintJump = true;
        float sx = g.x("stick"), sy = g.y("stick");
        g.down(0, sx, sy);
        g.move(0, sx, sy - 75 * 1.5f); // past 1.2 radii: sprint
        assertEquals(Pad.LB, ShadowPad.buttons);

        g.down(1, g.x("y"), g.y("y"));
        g.up(1);
        assertEquals(Pad.Y, ShadowPad.buttons);
        int flips = 0, last = ShadowPad.buttons;
        for (int t = 0; t < 1000; t += 10) {
            Game.idle(10);
            if (ShadowPad.buttons != last) flips++;
            last = ShadowPad.buttons;
        }
        assertTrue("jump pulsed " + flips, flips >= 10);
        assertEquals(Pad.LB, ShadowPad.buttons);
    }
}
