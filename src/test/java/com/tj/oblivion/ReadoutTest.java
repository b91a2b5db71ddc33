/*
 * Checks the FPS box. It shows "-- FPS" until a second has passed, then 60 FPS. The FPS counter
 * row in Controls cycles it to Full, which adds CPU, GPU and RAM lines, and then to Off, which
 * draws no FPS text.
 */
package com.tj.oblivion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theFpsBoxShowsTheGamesFrameRateAndFullShowsAllFourLines() throws Exception {
        Game g = Game.start(tmp.newFolder());
        assertTrue(g.drawn().contains("-- FPS"));
        Game.idle(1000);
        List<String> shown = g.drawn();
        assertTrue(shown.toString(), shown.contains("60 FPS"));
        assertFalse(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("CPU")));

        g.tap("hide");
        g.tap("gear");
        g.tap(g.text("Controls"));
        g.tap(g.row("FPS counter")); // Enabled -> Full
        Game.idle(1000);
        shown = g.drawn();
        assertTrue(shown.toString(), shown.contains("60 FPS"));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("CPU (\\d+%|--)")));
        // CPU and RAM may show a percentage or "--", while GPU must always show "--".
        assertTrue(shown.toString(), shown.contains("GPU --")); // no GPU counters here
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("RAM (\\d+%|--)")));

        g.tap(g.row("FPS counter")); // Full -> Off
        Game.idle(1000);
        assertEquals(List.of(), g.drawn().stream().filter(s -> s.contains("FPS")).toList());
    }
}
