/*
 * Test helper that launches OblivionActivity through Robolectric with a game folder, finds its
 * TouchOverlay and config, and sends synthetic input to the decor view: multi-finger touches, key
 * events, joystick moves and the back key. Static fields of the native and pad bridges are reset
 * by reflection before each start, so every test begins as if in a new process. Fingers are
 * tracked as id to position, and each change resends every finger still down. Main-looper time is
 * advanced with idle, so posted clicks and hold timers run.
 */
package com.tj.oblivion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game activity as the launcher does and touches its window as fingers would. */
final class Game {
    final File dir;
    final ActivityController<OblivionActivity> controller;
    final OblivionActivity activity;
    final TouchOverlay overlay;
    final TouchConfig cfg;
    private final View window;
    /**
     * Holds the fingers currently down, keyed by pointer id. SparseArray keeps the ids sorted, so
     * an id's index is also its pointer index in the events that send builds.
     */
    private final SparseArray<float[]> fingers = new SparseArray<>();
    /**
     * The down time shared by the whole gesture, set when its first finger goes down.
     */
    private long downTime;
    /** Tool type and contact size of the touches sent. */
    int tool = MotionEvent.TOOL_TYPE_FINGER;
    float major = 8;

    private Game(File dir, Intent intent) {
        this.dir = dir;
        // setup takes the activity through create, start and resume, so the overlay and panel
        // already exist when the constructor looks for them.
        controller = Robolectric.buildActivity(OblivionActivity.class, intent).setup();
        activity = controller.get();
        window = activity.getWindow().getDecorView();
        overlay = find(window, TouchOverlay.class);
        cfg = overlay == null ? null : overlay.cfg;
    }

    /** A fresh process: the game library and the pad bridge are not loaded yet. */
    static void newProcess() {
        set(Native.class, "loaded", false);
        set(OblivionActivity.class, "sLoadedLib", null);
        set(SettingsPanel.class, "sTab", 0);
        set(Pad.class, "axDev", -1);
        set(Pad.class, "layoutDev", -1);
        set(Pad.class, "loaded", false);
        set(Pad.class, "keysTried", false);
        Pad.release();
    }

    static Game start(File dir, Intent extras) {
        newProcess();
        // The activity reads the game folder from the "game" extra. The passed intent is changed
        // in place.
        return new Game(dir, extras.putExtra("game", dir.getPath()));
    }

    static Game start(File dir) {
        return start(dir, new Intent());
    }

    /** Starts with the controls shown (they start hidden behind the eye). */
    static Game shown(File dir) {
        Game g = start(dir);
        g.tap("hide");
        return g;
    }

    static Object get(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T find(View v, Class<T> type) {
        return find(v, type, t -> true);
    }

    static <T> T find(View v, Class<T> type, Predicate<T> which) {
        // Searches depth-first, parent before children, and returns the first view of the type
        // that passes the filter, or null when none does.
        if (type.isInstance(v) && which.test(type.cast(v))) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type, which);
                if (t != null) return t;
            }
        }
        return null;
    }

    SettingsPanel panel() {
        return find(window, SettingsPanel.class);
    }

    /** A setting's row in the panel: the parent of its label. */
    View row(String label) {
        idle(20); // lays out what was just built
        return (View) text(label).getParent();
    }

    /** Waits up to three seconds of real time: the look emitter runs on its own thread. */
    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // 300 checks 10 ms apart make up the three seconds. The condition is checked once more
        // after the last sleep.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        if (!cond.getAsBoolean()) throw new AssertionError(what);
    }

    /** The view showing this text, searched from the window down. */
    TextView text(String s) {
        // contentEquals compares against any CharSequence, so styled text matches as well as plain
        // strings.
        return find(window, TextView.class, v -> s.contentEquals(v.getText()));
    }

    void tap(View v) {
        idle(20); // lays out what was just built
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Taps the view's centre in window coordinates, which are the coordinates the decor view
        // receives.
        tap(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** Draws the overlay and returns the texts it drew. */
    List<String> drawn() {
        List<String> out = new ArrayList<>();
        // A Canvas whose drawText only records the string. Nothing is rendered, and text drawn
        // through other Canvas methods is not collected.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        });
        return out;
    }

    /** One of the editor's boxes (doneBox, addKeyBox, pickerCell[i]) as last drawn. */
    RectF box(String field, int i) {
        // The boxes are fields the overlay fills while drawing, so it is drawn first to bring them
        // up to date.
        drawn();
        Object o = get(overlay, field);
        // Array fields are indexed by i. A single RectF field ignores i.
        return o instanceof RectF[] ? ((RectF[]) o)[i] : (RectF) o;
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    Ctl ctl(String id) {
        return cfg.find(id);
    }

    float x(String id) {
        return ctl(id).x * overlay.getWidth();
    }

    float y(String id) {
        return ctl(id).y * overlay.getHeight();
    }

    void tap(String id) {
        tap(x(id), y(id));
    }

    void tap(float x, float y) {
        down(0, x, y);
        // The 20 ms between down and up lets timers due in that span run before the lift.
        idle(20);
        up(0);
        idle(0); // runs the click this posted
    }

    /** One finger down at (x1, y1), moving to (x2, y2) in steps of 16 ms, not lifted. */
    void drag(int id, float x1, float y1, float x2, float y2) {
        down(id, x1, y1);
        for (int i = 1; i <= 8; i++) {
            idle(16);
            // Counting from step 1 means the last move lands exactly on (x2, y2). Eight steps of
            // 16 ms span 128 ms.
            move(id, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
        }
    }

    void down(int id, float x, float y) {
        // Only a gesture's first finger sets the down time. Later fingers share it, as in a real
        // multi-touch stream.
        if (fingers.size() == 0) downTime = SystemClock.uptimeMillis();
        fingers.put(id, new float[] { x, y });
        int i = fingers.indexOfKey(id);
        // The first finger sends ACTION_DOWN. Later fingers send POINTER_DOWN with their index
        // shifted into the action; for example, id 1 added after id 0 gets index 1.
        send(fingers.size() == 1 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
    }

    void move(int id, float x, float y) {
        fingers.put(id, new float[] { x, y });
        send(MotionEvent.ACTION_MOVE);
    }

    void up(int id) {
        int i = fingers.indexOfKey(id);
        // The event is sent while the finger is still in the map, so the lifted pointer is part of
        // it. The finger is removed afterwards.
        send(fingers.size() == 1 ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        fingers.remove(id);
    }

    private void send(int action) {
        int n = fingers.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = fingers.keyAt(i);
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers.valueAt(i)[0];
            coords[i].y = fingers.valueAt(i)[1];
            coords[i].touchMajor = major;
        }
        // Every finger still down goes into the event with the current tool type and contact size.
        // Changing tool or major between calls therefore affects only later touches.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A key event on the window; a device id of -1 is the system's own keys. */
    boolean key(int code, boolean down, int deviceId, int source) {
        long t = SystemClock.uptimeMillis();
        KeyEvent e = new KeyEvent(t, t, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0,
                0, deviceId, 0, 0, source);
        shadowOf(e).setDevice(InputDevice.getDevice(deviceId)); // as the system does
        return window.dispatchKeyEvent(e);
    }

    /** A joystick move from this device: axis, value, axis, value... */
    void joystick(int deviceId, float... axisValues) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        for (int i = 0; i < axisValues.length; i += 2) {
            // Axis ids travel as floats in the same array as the values and are cast back. They
            // are small ints, so the cast is exact.
            coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0,
                1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(e).setDevice(InputDevice.getDevice(deviceId));
        window.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    void back() {
        key(KeyEvent.KEYCODE_BACK, true, -1, InputDevice.SOURCE_KEYBOARD);
        key(KeyEvent.KEYCODE_BACK, false, -1, InputDevice.SOURCE_KEYBOARD);
    }

    /** Connects a gamepad with the given joystick axes, each -1..1 (or 0..1 when one-sided). */
    static InputDevice pad(int id, int[] axes, boolean[] oneSided) {
        InputDevice.Builder b = new InputDevice.Builder().setId(id).setName("pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int i = 0; i < axes.length; i++) {
            // Each axis gets a joystick range of 0..1 when one-sided and -1..1 otherwise, with
            // zero flat, fuzz and resolution.
            b.addMotionRange(axes[i], InputDevice.SOURCE_JOYSTICK, oneSided[i] ? 0 : -1, 1, 0, 0, 0);
        }
        InputDevice d = b.build();
        // Registering the pad with the shadow InputManager is what lets InputDevice.getDevice(id)
        // find it in key and joystick.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(d);
        return d;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then. idle(0) runs
        // only what is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
