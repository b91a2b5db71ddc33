/*
 * Checks that connecting a second display makes the activity show a Presentation on it. The
 * surface of the presentation's SurfaceView is handed to the native side as hudSurface and dropped
 * again when the display goes away.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class HudTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSecondDisplayHostsTheHudUntilItIsRemoved() throws Exception {
        Game.start(tmp.newFolder());
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        // idle lets the display-added callback posted on the main looper run.
        Game.idle(10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof Presentation && d.isShowing());
        assertEquals(id, ((Presentation) d).getDisplay().getDisplayId());

        // the host gives the HUD view its surface, as the system's compositor would
        SurfaceView view = Game.find(d.getWindow().getDecorView(), SurfaceView.class);
        Surface surface = new Surface(new SurfaceTexture(0));
        // A proxy holder that answers getSurface with the test surface and every other call with
        // null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        // Fires every registered callback with created, then changed, in the order the system
        // uses.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 1, 400, 300);
        }
        assertSame(surface, ShadowOblivionActivity.hudSurface);

        ShadowDisplayManager.removeDisplay(id);
        Game.idle(10);
        // Removing the display dismisses the presentation. The surface is cleared only once the
        // destroyed callback runs.
        assertFalse(d.isShowing());
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        assertNull(ShadowOblivionActivity.hudSurface);
    }
}
