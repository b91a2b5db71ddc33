/*
 * Stand-in for the native launcher (liblauncher.so, which LauncherActivity loads through
 * NativeActivity). Neither is rebuilt: this Robolectric shadow runs Activity's own onCreate, then
 * does the launcher's hand-over: the folder chosen in files/launcher.cfg becomes the log's folder
 * and the game activity is started on it.
 */
package com.tj.oblivion;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, realActivity).onCreate(state);
        String folder = LaunchLog.cfgFolder(realActivity);
        if (folder == null) return;
        LaunchLog.open(folder);
        realActivity.startActivity(new Intent(realActivity, OblivionActivity.class)
                .putExtra("game", folder));
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
