/*
 * Drives the overlay's touch controls with synthetic fingers and checks the pad state they produce
 * in ShadowPad: button bits, trigger values and stick axes. It covers a quick tap's minimum hold,
 * dead and anti-dead zones, the floating stick, auto sprint and sprint jump, toggles, sliding
 * between buttons, palm rejection and hidden controls.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final float R = 75; // the stick's radius in pixels

    /**
     * Gives the expected stick output for a deflection m in radii. Past the dead zone, the rest of
     * the range is rescaled to start at the anti-dead value; for example, m equal to stickDead
     * gives stickAntiDead × 32767, and m of 1 gives 32767.
     */
    private static int stick(float m, TouchConfig c) {
        return Math.round(32767 * (c.stickAntiDead + (1 - c.stickAntiDead)
                * (m - c.stickDead) / (1 - c.stickDead)));
    }

    @Test
    public void buttonsTriggersAndTheStickReachThePad() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        String[] ids = { "a", "b", "x", "y", "lb", "rb", "l3", "r3", "up", "down", "left", "right",
                "back", "start" };
        int[] bits = { Pad.A, Pad.B, Pad.X, Pad.Y, Pad.LB, Pad.RB, Pad.LTHUMB, Pad.RTHUMB,
                Pad.DPAD_UP, Pad.DPAD_DOWN, Pad.DPAD_LEFT, Pad.DPAD_RIGHT, Pad.BACK, Pad.START };
        for (int i = 0; i < ids.length; i++) {
            g.down(0, g.x(ids[i]), g.y(ids[i]));
            assertEquals(ids[i], bits[i], ShadowPad.buttons);
            g.up(0);
            // 200 ms outlasts the minimum hold, so each button is released before the next one is
            // tried.
            Game.idle(200);
            assertEquals(0, ShadowPad.buttons);
        }
        g.down(0, g.x("rt"), g.y("rt"));
        g.down(1, g.x("lt"), g.y("lt"));
        // Triggers read 255 when full, and two fingers can hold both at once.
        assertEquals(255, ShadowPad.rt);
        assertEquals(255, ShadowPad.lt);
        g.up(1);
        g.up(0);
        Game.idle(200);
        assertEquals(0, ShadowPad.rt + ShadowPad.lt);

        // a quick tap stays down for its minimum hold (2.5 frames, at least 60 ms)
        g.down(0, g.x("a"), g.y("a"));
        g.up(0);
        Game.idle(50);
        // A is still down 50 ms after the lift and released by 70 ms, so the hold ends between the
        // two.
        assertEquals(Pad.A, ShadowPad.buttons);
        Game.idle(20);
        assertEquals(0, ShadowPad.buttons);

        float sx = g.x("stick"), sy = g.y("stick");
        g.drag(0, sx, sy, sx, sy - R);
        assertEquals(0, ShadowPad.lx);
        // Dragging up by a full radius gives ly 32767, so up is positive on the pad.
        assertEquals(32767, ShadowPad.ly);
        g.up(0);
        assertEquals(0, ShadowPad.ly);
    }

    @Test
    public void stickDeadZoneAntiDeadZoneFloatingBaseAndAutoSprint() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        TouchConfig c = g.cfg;
        float sx = g.x("stick"), sy = g.y("stick");
        g.drag(0, sx, sy, sx + 3, sy); // inside the dead zone
        assertEquals(0, ShadowPad.lx);
        g.move(0, sx + 15, sy);
        // 15 px is 0.2 radius. The tolerance of 2 allows for rounding.
        assertEquals(stick(15 / R, c), ShadowPad.lx, 2);
        g.move(0, sx + R * 1.3f, sy); // past the rim, no auto-sprint
        assertEquals(32767, ShadowPad.lx);
        assertEquals(0, ShadowPad.buttons);
        g.up(0);

        c.autoSprint = true;
        g.drag(0, sx, sy, sx + R * 1.1f, sy);
        assertEquals(0, ShadowPad.buttons);
        g.move(0, sx + R * 1.3f, sy);
        // Auto sprint presses LB only well past the rim: 1.1 radii is not enough, but 1.3 is.
        assertEquals(Pad.LB, ShadowPad.buttons);
        g.up(0);
        assertEquals(0, ShadowPad.buttons);

        // a floating stick starts under the finger, its base kept 0.6 radii from the edge
        c.floatingStick = true;
        float w = g.overlay.getWidth(), h = g.overlay.getHeight();
        g.drag(0, w * 0.3f, h * 0.5f, w * 0.3f + R / 2, h * 0.5f);
        assertEquals(stick(0.5f, c), ShadowPad.lx, 2);
        g.up(0);
        g.drag(0, 5, h * 0.6f, 5, h * 0.6f);
        // At x 5 the base is pushed to 0.6 × 75 = 45 px from the edge. The finger then sits 40 px
        // left of the base, giving -stick(40/75).
        assertEquals(-stick((R * 0.6f - 5) / R, c), ShadowPad.lx, 2);
        g.up(0);
    }

    @Test
    public void togglesLatchSlideMovesAPressAndPalmsAndHiddenControlsSendNothing()
            throws Exception {
        Game g = Game.shown(tmp.newFolder());
        g.ctl("a").toggle = true;
        g.tap("a");
        Game.idle(200);
        assertEquals(Pad.A, ShadowPad.buttons);
        g.tap("a");
        Game.idle(200);
        assertEquals(0, ShadowPad.buttons);

        g.cfg.slide = true;
        g.down(0, g.x("b"), g.y("b"));
        // With slide on, moving the finger from b onto rb is expected to press RB.
        g.move(0, g.x("rb"), g.y("rb"));
        Game.idle(100);
        assertEquals(Pad.RB, ShadowPad.buttons);
        g.up(0);
        Game.idle(200);

        g.tool = MotionEvent.TOOL_TYPE_PALM;
        g.down(0, g.x("b"), g.y("b"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);
        g.tool = MotionEvent.TOOL_TYPE_FINGER;
        g.cfg.palmDp = 20;
        g.major = 30;
        // A touch with contact size 30, above the palm limit of 20, is rejected like a palm.
        g.down(0, g.x("b"), g.y("b"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);
        g.major = 8;

        g.tap("hide");
        g.down(0, g.x("b"), g.y("b"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);
    }

    @Test
    public void sprintJumpPulsesTheJumpBitAndEndsByItself() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        g.cfg.autoSprint = true;
        g.cfg.sprintJump = true;
        float sx = g.x("stick"), sy = g.y("stick");
        g.down(0, sx, sy);
        g.move(0, sx, sy - R * 1.5f);
        assertEquals(Pad.LB, ShadowPad.buttons);

        g.down(1, g.x("y"), g.y("y"));
        g.up(1);
        // Tapping Y while sprinting sends Y alone, with LB dropped for the jump.
        assertEquals(Pad.Y, ShadowPad.buttons);
        int flips = 0, last = ShadowPad.buttons;
        for (int t = 0; t < 1000; t += 10) {
            Game.idle(10);
            if (ShadowPad.buttons != last) flips++;
            last = ShadowPad.buttons;
        }
        // Over one second the bits are expected to change at least 10 times, then settle back to
        // LB alone.
        assertTrue("jump pulsed " + flips, flips >= 10);
        assertEquals(Pad.LB, ShadowPad.buttons);
    }
}
