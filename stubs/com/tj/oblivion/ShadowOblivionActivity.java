/*
 * Stand-in for the game library's HUD hook (OblivionActivity.nativeHudSurface, a JNI method): a
 * Robolectric shadow that keeps the surface handed to the game, null once it is taken back.
 */
package com.tj.oblivion;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.tj.oblivion.OblivionActivity", isInAndroidSdk = false)
public class ShadowOblivionActivity extends ShadowActivity {
    public static Surface hudSurface;

    @Implementation
    protected static void nativeHudSurface(Surface surface) {
        hudSurface = surface;
    }

    @Resetter
    public static void resetHud() {
        hudSurface = null;
    }
}
