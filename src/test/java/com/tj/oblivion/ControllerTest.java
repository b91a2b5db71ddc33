/*
 * Feeds physical gamepad key and joystick events through the activity window and checks what
 * reaches ShadowPad: the held key codes in keys and eight values in axes. Going by the expected
 * arrays, axes holds left stick X and Y, right stick X and Y, left and right trigger, then hat X
 * and Y, with full deflection scaled to 32767. Each pad is registered with Game.pad before its
 * events, because its axis layout comes from the device's motion ranges.
 */
package com.tj.oblivion;

import static android.view.MotionEvent.AXIS_BRAKE;
import static android.view.MotionEvent.AXIS_GAS;
import static android.view.MotionEvent.AXIS_HAT_X;
import static android.view.MotionEvent.AXIS_HAT_Y;
import static android.view.MotionEvent.AXIS_LTRIGGER;
import static android.view.MotionEvent.AXIS_RTRIGGER;
import static android.view.MotionEvent.AXIS_RX;
import static android.view.MotionEvent.AXIS_RY;
import static android.view.MotionEvent.AXIS_RZ;
import static android.view.MotionEvent.AXIS_X;
import static android.view.MotionEvent.AXIS_Y;
import static android.view.MotionEvent.AXIS_Z;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final int PAD = InputDevice.SOURCE_GAMEPAD;

    /** A pad with Z/RZ as the right stick, trigger axes and a hat. */
    private static void standardPad(int id) {
        Game.pad(id, new int[] { AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER,
                AXIS_HAT_X, AXIS_HAT_Y }, new boolean[] { false, false, false, false, true, true,
                false, false });
    }

    @Test
    public void padButtonsAndSticksReachTheGameExceptBehindThePanel() throws Exception {
        Game g = Game.start(tmp.newFolder());
        standardPad(5);
        g.key(KeyEvent.KEYCODE_BUTTON_A, true, 5, PAD);
        assertEquals(Set.of(KeyEvent.KEYCODE_BUTTON_A), ShadowPad.keys);
        g.key(KeyEvent.KEYCODE_BUTTON_A, false, 5, PAD);
        assertTrue(ShadowPad.keys.isEmpty());

        g.joystick(5, AXIS_X, 0.5f, AXIS_Y, -1, AXIS_Z, 1, AXIS_RTRIGGER, 1, AXIS_HAT_X, -1);
        // 0.5 becomes round(0.5 × 32767) = 16384. Z lands in right-stick slot 2 and the right
        // trigger in slot 5, while the hat keeps its raw -1.
        assertArrayEquals(new int[] { 16384, -32767, 32767, 0, 0, 32767, -1, 0 }, ShadowPad.axes);

        g.key(KeyEvent.KEYCODE_BUTTON_B, true, 5, PAD);
        g.activity.openSettings();
        g.key(KeyEvent.KEYCODE_BUTTON_X, true, 5, PAD);
        // Opening the panel stops pad keys. X is not passed on, and B, held before the panel
        // opened, is gone as well.
        assertTrue(ShadowPad.keys.isEmpty());
        g.joystick(5, AXIS_X, 1);
        // The stick move is ignored too, so slot 0 keeps the 16384 it had before.
        assertEquals(16384, ShadowPad.axes[0]);

        g.key(KeyEvent.KEYCODE_BACK, true, 5, PAD);
        g.key(KeyEvent.KEYCODE_BACK, false, 5, PAD);
        // BACK from the pad closes the panel the same way the system back key does.
        assertFalse(g.panel().isOpen());
        g.key(KeyEvent.KEYCODE_BUTTON_X, true, 5, PAD);
        assertEquals(Set.of(KeyEvent.KEYCODE_BUTTON_X), ShadowPad.keys);
    }

    @Test
    public void theAxisLayoutIsWorkedOutPerDeviceAndAnIdlePadDoesNotTakeOver() throws Exception {
        Game g = Game.start(tmp.newFolder());
        // RX/RY is the right stick when Z/RZ are one-sided: then Z/RZ are the triggers
        Game.pad(6, new int[] { AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_RX, AXIS_RY },
                new boolean[] { false, false, true, true, false, false });
        g.joystick(6, AXIS_RX, 1, AXIS_RY, -1, AXIS_Z, 1, AXIS_RZ, 0.5f);
        assertArrayEquals(new int[] { 0, 0, 32767, -32767, 32767, 16384, 0, 0 }, ShadowPad.axes);

        // Z/RZ two-sided with no trigger axes: the stick is Z/RZ, RX/RY serve as triggers
        Game.pad(7, new int[] { AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_RX, AXIS_RY },
                new boolean[] { false, false, false, false, true, true });
        g.joystick(7, AXIS_Z, -1, AXIS_RX, 1);
        // Z at -1 fills right-stick slot 2 and RX at 1 fills left-trigger slot 4. The slots this
        // event does not carry read 0.
        assertArrayEquals(new int[] { 0, 0, -32767, 0, 32767, 0, 0, 0 }, ShadowPad.axes);

        // two-sided brake and gas: -1 is released, 0 half pressed
        Game.pad(8, new int[] { AXIS_X, AXIS_Y, AXIS_BRAKE, AXIS_GAS },
                new boolean[] { false, false, false, false });
        g.joystick(8, AXIS_X, 0.9f, AXIS_BRAKE, -1, AXIS_GAS, 0);
        assertEquals(0, ShadowPad.axes[4]);
        // On a -1..1 range, gas at 0 maps to half of 32767, which is 16384, and brake at -1 maps
        // to 0.
        assertEquals(16384, ShadowPad.axes[5]);

        standardPad(9); // a second pad, barely touched, does not take over
        g.joystick(9, AXIS_X, 0.2f);
        // A deflection of 0.2 on pad 9 is too small to take over, so slot 0 still shows pad 8's
        // 0.9, which rounds to 29490.
        assertEquals(Math.round(0.9f * 32767), ShadowPad.axes[0]);
        g.joystick(9, AXIS_X, 0.8f);
        assertEquals(Math.round(0.8f * 32767), ShadowPad.axes[0]);
    }
}
