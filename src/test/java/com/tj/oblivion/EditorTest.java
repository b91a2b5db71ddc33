/*
 * Exercises the touch layout editor, entered from the settings panel's "Edit layout" row. It
 * covers dragging, two-finger resizing, tapping to hide a control, adding a key control from the
 * picker, deleting that control by its badge, and leaving by the done box or back. Positions are
 * read from the live TouchConfig, and saving is checked by reading a new TouchConfig from the same
 * folder.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Game edit(File dir) {
        Game g = Game.shown(dir);
        g.tap("gear");
        g.tap(g.text("Edit layout"));
        return g;
    }

    /**
     * Returns the picker cell index for a label by matching the first entry of each PICK_KEYS row.
     * An unknown label fails the test.
     */
    private static int pick(String label) {
        for (int i = 0; i < Ctl.PICK_KEYS.length; i++) if (Ctl.PICK_KEYS[i][0].equals(label)) return i;
        throw new AssertionError(label);
    }

    @Test
    public void editorMovesResizesTogglesAddsAndDeletesControlsAndSaves() throws Exception {
        File dir = tmp.newFolder();
        Game g = edit(dir);
        assertTrue(g.overlay.isEditMode());
        // The game stays paused while the editor is open.
        assertTrue(ShadowNative.paused);
        float w = g.overlay.getWidth(), h = g.overlay.getHeight();

        float ax = g.x("a"), ay = g.y("a");
        g.drag(0, ax, ay, ax - 100, ay - 50);
        g.up(0);
        // Positions are stored as fractions of the overlay size, so moving 100 px left lowers x by
        // 100 / width.
        assertEquals((ax - 100) / w, g.ctl("a").x, 1e-4);
        assertEquals((ay - 50) / h, g.ctl("a").y, 1e-4);

        ax = g.x("a");
        ay = g.y("a");
        g.down(0, ax, ay);
        g.down(1, ax + 40, ay);
        g.move(1, ax + 80, ay);
        // The second finger's distance from the first doubles from 40 to 80 px, and the size is
        // expected to end at 120.
        assertEquals(120, g.ctl("a").size, 0.5);
        g.up(1);
        g.up(0);

        g.tap("b");
        assertFalse(g.ctl("b").visible);
        g.tap("fps");
        assertFalse(g.cfg.showFps);

        g.tap(g.box("addKeyBox", 0));
        g.tap(g.box("pickerCell", pick("Q")));
        // The picked Q becomes a custom control with id kc45, and it is written to disk at once,
        // before Done is tapped.
        Ctl q = g.ctl("kc45");
        assertNotNull(q);
        assertEquals(1, new TouchConfig(dir.getPath()).ctls.stream().filter(c -> c.custom).count());

        g.tap(g.box("doneBox", 0));
        assertFalse(g.overlay.isEditMode());
        assertFalse(ShadowNative.paused);
        TouchConfig saved = new TouchConfig(dir.getPath());
        assertEquals(120, saved.find("a").size, 0.5);
        assertFalse(saved.find("b").visible);
        assertFalse(saved.showFps);

        // The new control sends its key code, 45, through SDLActivity. b, hidden in the editor,
        // sends no pad bit.
        g.down(0, g.x("kc45"), g.y("kc45"));
        assertEquals(Set.of(45), SDLActivity.keysDown);
        g.up(0);
        g.down(0, g.x("b"), g.y("b"));
        assertEquals(0, ShadowPad.buttons);
        g.up(0);

        g.activity.onEditLayout();
        float r = q.size * 0.5f;
        g.tap(g.x("kc45"), g.y("kc45")); // its body: kept
        assertNotNull(g.ctl("kc45"));
        // The badge sits 0.6 radius left of and below the centre. Tapping it deletes the control
        // and saves at once.
        g.tap(g.x("kc45") - 0.6f * r, g.y("kc45") + 0.6f * r); // its badge: deleted
        assertNull(g.ctl("kc45"));
        assertNull(new TouchConfig(dir.getPath()).find("kc45"));
    }

    @Test
    public void pinchStaysWithinItsBoundsAndBackLeavesTheEditorSaved() throws Exception {
        File dir = tmp.newFolder();
        Game g = edit(dir);
        float ax = g.x("a"), ay = g.y("a");
        g.down(0, ax, ay);
        g.down(1, ax + 100, ay);
        g.move(1, ax + 2, ay);
        // Pinching far in and far out clamps the size to 24 and 260.
        assertEquals(24, g.ctl("a").size, 0);
        g.move(1, ax + 600, ay);
        assertEquals(260, g.ctl("a").size, 0);
        g.up(1);
        g.up(0);

        g.drag(0, g.x("b"), g.y("b"), g.x("b") + 30, g.y("b")); // a drag is no tap
        g.up(0);
        assertTrue(g.ctl("b").visible);

        for (int i = 0; i < 2; i++) { // placed already: nothing added the second time
            g.tap(g.box("addKeyBox", 0));
            g.tap(g.box("pickerCell", pick("Q")));
        }
        assertEquals(1, g.cfg.ctls.stream().filter(c -> c.custom).count());

        g.back();
        assertFalse(g.overlay.isEditMode());
        assertFalse(ShadowNative.paused);
        assertEquals(260, new TouchConfig(dir.getPath()).find("a").size, 0);
    }
}
