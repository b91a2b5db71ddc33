package com.tj.oblivion;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsAnOlderVersionKeptInPreferencesAreImportedOnce() throws Exception {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(OblivionActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putFloat("lookSens", 2.5f)
                .putString("layout_v1", "[{\"id\":\"a\",\"x\":0.3,\"y\":0.4}]")
                .commit();
        File dir = tmp.newFolder();
        Game.start(dir);
        TouchConfig saved = new TouchConfig(dir.getPath());
        assertEquals(2.5f, saved.lookSens, 0);
        assertEquals(0.3f, saved.find("a").x, 1e-6);
    }
}
