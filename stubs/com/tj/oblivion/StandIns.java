/*
 * Part of the game library stand-in: Robolectric runs this provider's reset between tests, which
 * clears what the shadows kept of the game (their @Resetter methods). Registered in
 * META-INF/services beside robolectric.properties.
 */
package com.tj.oblivion;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandIns implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowPad.reset();
        ShadowNative.reset();
        ShadowOblivionActivity.resetHud();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
