/*
 * Checks that TouchConfig round-trips through port/touch.xml, which holds JSON despite its name.
 * Every primitive field, custom keys and unknown keys must survive. A .bak file keeps the previous
 * save, and a corrupt file is moved to .bad. Saved layout values are clamped on load, launcher
 * presets apply only when they change, and older SharedPreferences settings are imported once.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static File file(File dir, String name) {
        return new File(dir, "port/" + name);
    }

    private static void write(File dir, String json) throws Exception {
        // Makes the port folder through the parent of a name that is never written.
        file(dir, "x").getParentFile().mkdirs();
        Files.writeString(file(dir, "touch.xml").toPath(), json);
    }

    @Test
    public void everySettingCustomKeysAndUnknownKeysSurviveASaveAndALoad() throws Exception {
        File dir = tmp.newFolder();
        // A key the loader doesn't know, future, must come back unchanged in the next save.
        write(dir, "{\"future\":{\"n\":5}}");
        TouchConfig c = new TouchConfig(dir.getPath());
        int n = 0;
        // n counts every instance field, whatever its type, so each primitive gets its own value;
        // a float found as the third field gets 3.25. A swap between fields on load would then
        // fail the comparison below.
        for (Field f : TouchConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            n++;
            if (f.getType() == float.class) f.setFloat(c, 0.25f + n);
            else if (f.getType() == int.class) f.setInt(c, n);
            else if (f.getType() == boolean.class) f.setBoolean(c, !f.getBoolean(c));
        }
        // Each property set on this custom key is checked again after the reload.
        Ctl key = Ctl.newKey(5);
        key.x = 0.3f;
        key.visible = false;
        key.toggle = true;
        key.look = true;
        c.ctls.add(key);
        c.find("a").x = 0.4f;
        c.save();

        TouchConfig back = new TouchConfig(dir.getPath());
        for (Field f : TouchConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !f.getType().isPrimitive()) continue;
            assertEquals(f.getName(), f.get(c), f.get(back));
        }
        Ctl k = back.find(key.id);
        assertTrue(k.custom);
        assertEquals(key.key, k.key);
        assertEquals(key.label, k.label);
        assertEquals(0.3f, k.x, 1e-6);
        assertFalse(k.visible);
        assertTrue(k.toggle);
        assertTrue(k.look);
        assertEquals(0.4f, back.find("a").x, 1e-6);
        String text = Files.readString(file(dir, "touch.xml").toPath());
        assertEquals(5, new JSONObject(text).getJSONObject("future").getInt("n"));
    }

    @Test
    public void theLastGoodFileIsKeptAndACorruptOneIsSetAside() throws Exception {
        File dir = tmp.newFolder();
        TouchConfig c = new TouchConfig(dir.getPath());
        c.lookSens = 2;
        c.save();
        c.lookSens = 3;
        c.save();
        // After the second save, touch.xml.bak must hold lookSens 2 from the first save.
        assertEquals(2, new JSONObject(Files.readString(file(dir, "touch.xml.bak").toPath()))
                .getDouble("lookSens"), 0);

        // A truncated object must fail to parse. The load then falls back to the .bak value and
        // renames the broken file to touch.xml.bad.
        Files.writeString(file(dir, "touch.xml").toPath(), "{\"lookSens\": 4,");
        assertEquals(2, new TouchConfig(dir.getPath()).lookSens, 0);
        assertTrue(file(dir, "touch.xml.bad").isFile());
        assertFalse(file(dir, "touch.xml").exists());
    }

    @Test
    public void savedLayoutValuesAreClampedAndClearLayoutResetsOnlyTheLayout() throws Exception {
        File dir = tmp.newFolder();
        // The saved d lands in size and o in alpha. For a: x 1.5→1, y -1→0, d 900→260 and o 3→1;
        // b's d 2 rises to 24.
        write(dir, "{\"lookSens\":2,\"future\":1,\"layout_v1\":["
                + "{\"id\":\"a\",\"x\":1.5,\"y\":-1,\"d\":900,\"o\":3},{\"id\":\"b\",\"d\":2}]}");
        TouchConfig c = new TouchConfig(dir.getPath());
        Ctl a = c.find("a");
        assertEquals(1, a.x, 0);
        assertEquals(0, a.y, 0);
        assertEquals(260, a.size, 0);
        assertEquals(1, a.alpha, 0);
        assertEquals(24, c.find("b").size, 0);

        c.save();
        // clearLayout, given only the folder, must restore default layout (a at x 0.742, size 60)
        // while lookSens and future stay as they were.
        TouchConfig.clearLayout(dir.getPath());
        TouchConfig cleared = new TouchConfig(dir.getPath());
        assertEquals(0.742f, cleared.find("a").x, 1e-6);
        assertEquals(60, cleared.find("a").size, 0);
        assertEquals(2, cleared.lookSens, 0);
        assertTrue(Files.readString(file(dir, "touch.xml").toPath()).contains("\"future\":1"));
    }

    @Test
    public void launcherPresetsApplyOnlyWhenChangedSinceTheLastLaunch() throws Exception {
        File dir = tmp.newFolder();
        Intent presets = new Intent().putExtra("ui_lookmode", 1).putExtra("ui_gyro", 1)
                .putExtra("ui_fps", 0);
        // Each start gets its own copy of the presets intent.
        Game g = Game.start(dir, new Intent(presets));
        assertEquals(1, g.cfg.lookMode);
        assertEquals(1, g.cfg.gyroMode);
        assertFalse(g.cfg.showFps);
        g.cfg.lookMode = 0;
        g.cfg.gyroMode = 2;
        g.cfg.setFpsMode(2);
        g.controller.pause();

        // The presets match the last launch's, so the values saved by pause win.
        g = Game.start(dir, new Intent(presets)); // the same presets: the player's choices stay
        assertEquals(0, g.cfg.lookMode);
        assertEquals(2, g.cfg.gyroMode);
        assertEquals(2, g.cfg.fpsMode());
        g.controller.pause();

        // 3 is expected to count as on, like 1, so mode 2 stays; the zeros afterwards switch both
        // modes off.
        g = Game.start(dir, new Intent().putExtra("ui_gyro", 3)); // still on: mode 2 stays
        assertEquals(2, g.cfg.gyroMode);
        g.controller.pause();
        g = Game.start(dir, new Intent().putExtra("ui_gyro", 0).putExtra("ui_lookmode", 0));
        assertEquals(0, g.cfg.gyroMode);
        assertEquals(0, g.cfg.lookMode);
    }

    @Test
    public void settingsAnOlderVersionKeptInPreferencesAreImportedOnce() throws Exception {
        // Older settings live in the preferences named after OblivionActivity's class, with the
        // layout stored as a JSON string.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(OblivionActivity.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putFloat("lookSens", 2.5f)
                .putString("layout_v1", "[{\"id\":\"a\",\"x\":0.3,\"y\":0.4}]")
                .commit();
        File dir = tmp.newFolder();
        Game g = Game.start(dir);
        TouchConfig saved = new TouchConfig(dir.getPath());
        assertEquals(2.5f, saved.lookSens, 0);
        assertEquals(0.3f, saved.find("a").x, 1e-6);
        g.cfg.lookSens = 1;
        g.controller.pause();
        // A second start must not import again, so the paused save's lookSens 1 stays.
        Game.start(dir);
        assertEquals(1, new TouchConfig(dir.getPath()).lookSens, 0);
    }
}
