/*
 * Drives the settings panel opened from gear. Sliders, toggle rows and cycling rows must change
 * TouchConfig at once and be saved with no pause. The panel must reopen on its last tab, and each
 * reset must restore only what it names.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Game open(File dir) {
        Game g = Game.shown(dir);
        g.tap("gear");
        return g;
    }

    /** Drags the slider under this label to a fraction of its track. */
    private static void slide(Game g, String label, float to) {
        Game.idle(20);
        // Assumes the label sits one level inside a row whose second child is the SeekBar; the 20
        // ms idle lets layout settle first.
        SeekBar bar = (SeekBar) ((ViewGroup) g.text(label).getParent().getParent()).getChildAt(1);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Targets a fraction of the track inside the padding. With a 400 px bar, 20 px padding on
        // each side and to 0.5, x = left + 20 + 0.5 × 360 = left + 200.
        float x = at[0] + bar.getPaddingLeft()
                + to * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = at[1] + bar.getHeight() / 2f;
        g.drag(0, x - 40, y, x, y);
        g.up(0);
        Game.idle(0);
    }

    @Test
    public void tabsSlidersCyclesAndChecksApplyAtOnceAndAreSaved() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is added first so that Gyro aim can register the one listener counted
        // below.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        File dir = tmp.newFolder();
        Game g = open(dir);
        assertTrue(g.panel().isOpen());

        slide(g, "Opacity", 0.5f);
        // The slider maps its track to 0.05..1, so halfway gives 0.525.
        assertEquals(0.05f + 0.5f * 0.95f, g.cfg.opacity, 0.01);

        g.tap(g.text("Look"));
        g.tap(g.row("Right-hand look"));
        assertEquals(1, g.cfg.lookMode);
        assertEquals(0, ShadowNative.lookConfig[0], 0);
        slide(g, "Look sensitivity", 1);
        // The far end of the sensitivity slider gives 5.
        assertEquals(5, g.cfg.lookSens, 0.01);

        g.tap(g.text("Gyro"));
        g.tap(g.row("Gyro aim"));
        assertEquals(1, g.cfg.gyroMode);
        assertEquals(1, shadowOf(sm).getListeners().size());
        g.tap(g.row("Invert gyro up/down"));
        assertTrue(g.cfg.gyroInvY);

        g.tap(g.text("Controls"));
        g.tap(g.row("Vibrate on press"));
        assertFalse(g.cfg.haptics);
        g.tap(g.row("FPS counter"));
        assertEquals(2, g.cfg.fpsMode());
        g.tap(g.row("On-screen keyboard"));
        assertTrue(ShadowNative.keyboardShown);

        // The file is read before Done is tapped, so every change must already be on disk.
        TouchConfig saved = new TouchConfig(dir.getPath());
        assertEquals(5, saved.lookSens, 0.01);
        assertEquals(1, saved.lookMode);
        assertTrue(saved.gyroInvY);
        assertFalse(saved.haptics);

        g.tap(g.text("Done"));
        assertFalse(g.panel().isOpen());
        g.tap("gear");
        // Vibrate on press is on the Controls tab, so finding it shows the panel reopened there.
        assertTrue(g.text("Vibrate on press") != null); // the last tab opens again
        g.back();
        assertFalse(g.panel().isOpen());
    }

    @Test
    public void resetsRestoreWhatTheyNameAndKeepTheRest() throws Exception {
        File dir = tmp.newFolder();
        Game g = open(dir);
        TouchConfig c = g.cfg;
        c.find("a").x = 0.5f;
        c.opacity = 0.9f;
        c.lookSens = 3;
        c.showFps = false;
        c.launcherFps = 1;
        // Reset layout restores positions and opacity 0.55 but must leave lookSens at 3.
        g.tap(g.text("Reset layout"));
        assertEquals(0.742f, c.find("a").x, 1e-6);
        assertEquals(0.55f, c.opacity, 0);
        assertEquals(3, c.lookSens, 0);

        c.find("a").x = 0.5f;
        g.tap(g.text("Controls"));
        g.tap(g.text("Reset everything"));
        assertEquals(0.742f, c.find("a").x, 1e-6);
        // Reset everything returns lookSens to 1 and unhides the controls, keeps showFps and
        // launcherFps as set, and is written to the file.
        assertEquals(1, c.lookSens, 0);
        assertFalse(c.showFps);
        assertFalse(c.controlsHidden);
        assertEquals(1, c.launcherFps);
        assertEquals(1, new TouchConfig(dir.getPath()).lookSens, 0);
    }
}
