package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTheGameOnItsFolderUnderTheOverlay() throws Exception {
        File game = tmp.newFolder("game");
        Intent i = new Intent().putExtra("game", game.getPath());
        OblivionActivity a = Robolectric.buildActivity(OblivionActivity.class, i).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        assertTrue(layout.getChildAt(1) instanceof TouchOverlay);
        assertTrue(layout.getChildAt(2) instanceof SettingsPanel);
        assertEquals(List.of("SDL2", "dxvk_d3d9", "main"), SDLActivity.libraries);
        assertEquals(List.of(game.getPath()), SDLActivity.arguments);
        assertTrue(new File(game, "port/touch.xml").isFile());

        OblivionActivity none = Robolectric.buildActivity(OblivionActivity.class, new Intent())
                .setup().get();
        assertTrue(none.isFinishing());
    }
}
