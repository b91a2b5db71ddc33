/*
 * Stand-in for the device the app runs on: the phone's landscape screen, its touchscreen and a
 * gamepad, with Robolectric as the host. It writes the launcher's folder choice, starts
 * LauncherActivity as the home screen does, then the activity the launcher started, and reads
 * commands from standard input, one a line (X and Y are fractions of the screen):
 *
 *   tap X Y | drag X1 Y1 X2 Y2 | key CODE | back | menu on|off | shot FILE | quit
 *
 * After each command the app's clock runs on a little and one line tells what the game received.
 */
package com.tj.oblivion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    static final String USAGE =
            "commands: tap X Y | drag X1 Y1 X2 Y2 | key CODE | back | menu on|off | shot FILE | quit";

    private Device() {}

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Device <game folder>");
            System.exit(2);
        }
        System.setProperty("device.game", new File(args[0]).getAbsolutePath());
        Result r = JUnitCore.runClasses(Screen.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w800dp-h400dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        private View window;
        // what the game held while the last command's touch or key was down
        private int heldButtons;
        private String heldSticks = "";
        private final Set<Integer> heldKeys = new LinkedHashSet<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            String game = System.getProperty("device.game");
            try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "launcher.cfg"))) {
                w.write("folder " + game + "\n");
            }
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(
                    LauncherActivity.class, new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            Intent next = shadowOf(launcher.get()).getNextStartedActivity();
            if (next == null) {
                System.out.println("the launcher started nothing");
                return;
            }
            launcher.pause().stop();
            ActivityController<OblivionActivity> top =
                    Robolectric.buildActivity(OblivionActivity.class, next).setup();
            window = top.get().getWindow().getDecorView();
            System.out.println("started " + next.getComponent().getShortClassName() + " on "
                    + next.getStringExtra("game") + ", screen " + window.getWidth() + "x"
                    + window.getHeight() + "; " + USAGE);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                if (w[0].equals("quit")) break;
                heldButtons = ShadowPad.buttons;
                heldSticks = sticks();
                heldKeys.clear();
                try {
                    command(w);
                } catch (RuntimeException e) {
                    System.out.println("? " + line + " (" + USAGE + ")");
                    continue;
                }
                run(300);
                System.out.println(status());
            }
            top.pause().stop().destroy();
            launcher.destroy();
        }

        private void command(String[] w) throws Exception {
            switch (w[0]) {
                case "tap":
                    touch(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 0);
                    break;
                case "drag":
                    touch(f(w[1]), f(w[2]), f(w[3]), f(w[4]), 12);
                    break;
                case "key":
                    // Every key command comes from device 1 with a gamepad source, where a real
                    // phone would report each pad with the id the system assigned.
                    key(Integer.parseInt(w[1]), 1, InputDevice.SOURCE_GAMEPAD);
                    break;
                case "back":
                    key(KeyEvent.KEYCODE_BACK, KeyCharacterMap.VIRTUAL_KEYBOARD,
                            InputDevice.SOURCE_KEYBOARD);
                    break;
                case "menu":
                    if (!w[1].equals("on") && !w[1].equals("off")) throw new IllegalArgumentException();
                    ShadowNative.inMenu = w[1].equals("on");
                    break;
                case "shot":
                    Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    window.draw(new Canvas(b));
                    try (FileOutputStream out = new FileOutputStream(w[1])) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    throw new IllegalArgumentException(w[0]);
            }
        }

        private static float f(String s) {
            float v = Float.parseFloat(s);
            if (v < 0 || v > 1) throw new IllegalArgumentException(s);
            return v;
        }

        /** Finger down at (x1, y1), moves in steps to (x2, y2), then up. */
        private void touch(float x1, float y1, float x2, float y2, int steps) throws Exception {
            float w = window.getWidth(), h = window.getHeight();
            long down = SystemClock.uptimeMillis();
            // Each touch is one pointer, with the fixed pressure and size of this
            // MotionEvent.obtain form, sent straight to the decor view, so multi-finger input
            // never occurs here.
            send(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
            // Moves are spaced 16 ms on Robolectric's paused clock rather than in real time, so a
            // 12-step drag lasts 192 ms of app time.
            for (int i = 1; i <= steps; i++) {
                run(16);
                float t = i / (float) steps;
                send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        (x1 + (x2 - x1) * t) * w, (y1 + (y2 - y1) * t) * h, 0));
            }
            run(40);
            Thread.sleep(40); // the look emitter runs on its own thread, in real time
            held();
            send(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                    x2 * w, y2 * h, 0));
        }

        private void send(MotionEvent e) {
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            window.dispatchTouchEvent(e);
            e.recycle();
            held();
        }

        private void key(int code, int deviceId, int source) {
            long down = SystemClock.uptimeMillis();
            window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0,
                    deviceId, 0, 0, source));
            run(40);
            held();
            window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, code, 0, 0, deviceId, 0, 0, source));
        }

        private void held() {
            heldButtons |= ShadowPad.buttons;
            heldKeys.addAll(SDLActivity.keysDown);
            heldKeys.addAll(ShadowPad.keys);
            String s = sticks();
            if (!s.equals(sticks(0, 0, 0, 0, 0, 0))) heldSticks = s;
        }

        private static void run(long ms) {
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        }

        private static String sticks() {
            return sticks(ShadowPad.lx, ShadowPad.ly, ShadowPad.rx, ShadowPad.ry, ShadowPad.lt,
                    ShadowPad.rt);
        }

        private static String sticks(int lx, int ly, int rx, int ry, int lt, int rt) {
            return "left " + lx + "," + ly + " right " + rx + "," + ry + " triggers " + lt + "," + rt;
        }

        private String status() {
            Set<Integer> keys = new LinkedHashSet<>(SDLActivity.keysDown);
            keys.addAll(ShadowPad.keys);
            return String.format(Locale.US, "held: pad 0x%04x %s keys %s | now: pad 0x%04x %s"
                            + " keys %s | look yaw %.1f pitch %.1f | keyboard %s | paused %s",
                    heldButtons, heldSticks, heldKeys, ShadowPad.buttons, sticks(), keys,
                    ShadowNative.yaw, ShadowNative.pitch, ShadowNative.keyboardShown ? "on" : "off",
                    ShadowNative.paused ? "yes" : "no");
        }
    }
}
