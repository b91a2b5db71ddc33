/*
 * Checks how touch and gyroscope input become look. In play, a swipe adds to ShadowNative yaw and
 * pitch; in a menu, it moves ShadowPad's right stick instead. TouchConfig values scale, invert and
 * accelerate the result. Yaw and pitch accumulate across gestures, so the tests zero yaw before
 * each new expectation.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class LookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A swipe on the free right side of the screen, lifted at its end. */
    private static void swipe(Game g, float dx, float dy) {
        float x = g.overlay.getWidth() * 0.6f, y = g.overlay.getHeight() * 0.5f;
        g.drag(0, x, y, x + dx, y + dy);
        g.up(0);
    }

    @Test
    public void aSwipePushesLookInPlayAndMovesTheRightStickInAMenu() throws Exception {
        Game g = Game.start(tmp.newFolder());
        swipe(g, 80, 40);
        // Defaults give 6 yaw units per pixel, with pitch negated and scaled by 0.9: a swipe of 80
        // by 40 px gives yaw 480 and pitch -216.
        assertEquals(80 * 6, ShadowNative.yaw, 0.5);
        assertEquals(-40 * 6 * 0.9f, ShadowNative.pitch, 0.5);

        ShadowNative.inMenu = true;
        ShadowNative.yaw = 0;
        swipe(g, 80, 0);
        // The stick is polled for, first for its deflection and then for its return to centre,
        // while yaw must stay 0.
        Game.await("right stick moved", () -> ShadowPad.rx > 0);
        Game.await("right stick centred", () -> ShadowPad.rx == 0 && ShadowPad.ry == 0);
        assertEquals(0, ShadowNative.yaw, 0);
    }

    @Test
    public void swipeFollowsSensitivityVerticalRatioAccelerationAndInvert() throws Exception {
        Game g = Game.start(tmp.newFolder());
        TouchConfig c = g.cfg;
        c.lookSens = 2;
        c.lookVRatio = 0.5f;
        c.invertY = true;
        swipe(g, 40, 40);
        // Sensitivity 2 doubles the factor to 12 per pixel. With invert on, pitch turns positive,
        // and the 0.5 ratio gives 40 × 12 × 0.5 = 240.
        assertEquals(40 * 12, ShadowNative.yaw, 0.5);
        assertEquals(40 * 12 * 0.5f, ShadowNative.pitch, 0.5);

        c.lookAccel = 1;
        ShadowNative.yaw = 0;
        swipe(g, 160, 0); // 20 px in 16 ms: 1.25 dp/ms
        // With acceleration 1, the gain rises with speed over 1.2 dp/ms: 1 + 1.25/1.2 ≈ 2.04, so
        // 160 px gives about 3920.
        assertEquals(160 * 12 * (1 + 1.25f / 1.2f), ShadowNative.yaw, 1);
    }

    @Test
    public void lookStickMenuStickAndLookButtonsDriveTheRightStick() throws Exception {
        Game g = Game.shown(tmp.newFolder());
        float x = g.overlay.getWidth() * 0.5f, y = g.overlay.getHeight() * 0.6f;
        // In lookMode 1 a 30 px drag to the right must push rx past 16000 with ry untouched, and
        // lifting recentres the stick at once.
        g.cfg.lookMode = 1;
        g.drag(0, x, y, x + 30, y);
        assertTrue(ShadowPad.rx > 16000);
        assertEquals(0, ShadowPad.ry);
        g.up(0);
        assertEquals(0, ShadowPad.rx);
        g.cfg.lookMode = 0;

        g.cfg.menuStick = true;
        ShadowNative.inMenu = true;
        // With menuStick on in a menu, a 60 px drag down must reach full negative deflection.
        g.drag(0, x, y, x, y + 60);
        assertEquals(-32767, ShadowPad.ry);
        g.up(0);
        assertEquals(0, ShadowPad.ry);
        ShadowNative.inMenu = false;

        // Dragging the rt control must hold the right trigger at 255 and also turn yaw in the
        // drag's direction, here negative for a leftward drag.
        g.drag(0, g.x("rt"), g.y("rt"), g.x("rt") - 40, g.y("rt"));
        assertEquals(255, ShadowPad.rt);
        assertTrue(ShadowNative.yaw < 0);
        g.up(0);
    }

    private long gyroNs = 1_000_000_000L;

    /** One gyroscope reading 10 ms after the last: wx, wy in rad/s. */
    private void turn(SensorManager sm, float wx, float wy) {
        // Readings 10 ms apart give every reading after the first the same time step.
        gyroNs += 10_000_000L;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setTimestamp(gyroNs)
                .setValues(new float[] { wx, wy, 0 }).build());
    }

    @Test
    public void gyroAimsAlwaysOrWhileTouchingWithItsInverts() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Game g = Game.start(tmp.newFolder(), new Intent().putExtra("ui_gyro", 1));
        turn(sm, 0, 0); // the first reading starts the clock
        turn(sm, 1, 0.5f); // landscape: turning about x is yaw
        // A 1 rad/s reading over 10 ms must move yaw by -12.7, and 0.5 rad/s must move pitch by
        // -6.35.
        float step = 1270 * 0.01f;
        assertEquals(-step, ShadowNative.yaw, 0.01);
        assertEquals(-step / 2, ShadowNative.pitch, 0.01);
        g.cfg.gyroInvX = true;
        g.cfg.gyroInvY = true;
        turn(sm, 1, 0.5f);
        // With both axes inverted, the same reading takes back what the first one added.
        assertEquals(0, ShadowNative.yaw, 0.01);
        assertEquals(0, ShadowNative.pitch, 0.01);

        g.cfg.gyroMode = 2; // while touching
        turn(sm, 1, 0);
        assertEquals(0, ShadowNative.yaw, 0.01);
        g.down(0, g.overlay.getWidth() * 0.6f, g.overlay.getHeight() * 0.5f);
        turn(sm, 1, 0);
        // In mode 2 only a reading taken while a finger is down counts; with the inverts still on,
        // it adds +12.7.
        assertEquals(step, ShadowNative.yaw, 0.01);
        g.up(0);
        turn(sm, 1, 0);
        assertEquals(step, ShadowNative.yaw, 0.01);
    }
}
