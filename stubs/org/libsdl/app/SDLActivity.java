/*
 * Stand-in for SDL's Java activity and the native game it runs. The real one loads SDL2, the
 * renderer and the game library and runs the game's main on its own thread; that engine is not
 * rebuilt here. This one shows the same view tree (a RelativeLayout holding the game's
 * SurfaceView), records which libraries and arguments the game would be started with, loads no
 * native code, and keeps the keys the game holds down.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SDLActivity extends Activity {

    /** Set when a library fails to load; the stand-in loads none, so it stays false. */
    public static boolean mBrokenLibraries;

    /** Libraries and arguments of the last game started, in the order SDL would load them. */
    public static List<String> libraries = List.of();
    public static List<String> arguments = List.of();

    /** Android keycodes the game holds down, and how many key events it has received. */
    public static final Set<Integer> keysDown = new LinkedHashSet<>();
    public static int keyEvents;

    protected RelativeLayout mLayout;
    protected SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a new game starts with no key held
        keysDown.clear();
        keyEvents = 0;
        libraries = Arrays.asList(getLibraries());
        arguments = Arrays.asList(getArguments());
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        mSurface.requestFocus();
    }

    public static void onNativeKeyDown(int keycode) {
        keyEvents++;
        keysDown.add(keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        keyEvents++;
        keysDown.remove(keycode);
    }
}
