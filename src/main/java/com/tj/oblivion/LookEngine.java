package com.tj.oblivion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.LockSupport;

/** Right-stick look: gyro aim + right-stick/pointer view drag. */
final class LookEngine implements Runnable, SensorEventListener {

    /**
     * At gyroSens 1, 1 rad/s held for 10 ms gives 1270 * 0.01 = 12.7 counts.
     */
    static final float COUNTS_PER_RAD = 1270f;          // gyro scale (rad/s -> counts)
    static final float COUNTS_PER_DP = 6.0f;            // pixels-per-dp -> counts base scale
    static final float DIRECT_GAIN = 1f / 3500f;        // direct-path scale

    // cross-thread coordination
    private final Object lk = new Object();
    private boolean running;
    private volatile boolean stickOverride; // when set, the stick output is not written to the Pad here

    // emitter state (also lk-guarded)
    private int gen, activeTouches;
    private float pendX, pendY, inX, inY;

    // tick + touch timing
    private long lastTickNs;
    private boolean stickOut;

    // gyro
    private SensorManager sm;
    private HandlerThread gyroThread;
    private boolean gyroOn;          // whether the gyro listener is registered
    private long lastGyroNs, rotCheckNs;
    private int cachedRot = -1;

    private final Context ctx;
    private final TouchConfig cfg;
    private final float density;
    private Thread thread;

    LookEngine(Context ctx, TouchConfig cfg) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    void applyConfig() {
        Native.lookConfig(cfg.lookMode == 0, cfg.lookSmoothMs, DIRECT_GAIN, cfg.lookMaxSpeed);
    }

    boolean inMenu() {
        // with a working hook, no look input for 300 ms (or none yet) counts as being in a menu
        if (!Native.lookHookOk()) return false;
        long idle = Native.lookIdleMs();
        // A negative idle means no look input yet, which also counts as being in a menu.
        return idle < 0 || idle >= 300;
    }

    void setStickOverride(boolean v) { stickOverride = v; }

    // Direct path: point mode with a hook that saw look input within the last 300 ms.
    private boolean direct() {
        if (cfg.lookMode == 0 && Native.lookHookOk()) {
            long idle = Native.lookIdleMs();
            return idle >= 0 && idle < 300;
        }
        return false;
    }

    // re-anchor so a tap/new drag isn't treated as one tick away from the old value
    void anchor(long time) {
        if (cfg.lookMode == 0) Native.lookPush(time, 0, 0);
    }

    // accel: fast swipes gain up to 1 + 2.5 * lookAccel (anchored at a velocity of 1.2), slow stay 1x.
    void addSwipe(float dx, float dy, float dtMs, long time) {
        float rx = dx / density;
        float ry = dy / density;
        float scale = COUNTS_PER_DP * cfg.lookSens;
        if (cfg.lookAccel > 0 && dtMs > 0) {
            float v = rx * rx + ry * ry;
            float mag = v > 0f ? (float) Math.sqrt(v) : 0f;
            float velNorm = Math.min(mag / dtMs / 1.2f, 2.5f);
            scale *= 1f + cfg.lookAccel * velNorm;
        }
        rx *= scale;
        // Only the vertical axis takes lookVRatio, and it is applied before the inversion.
        ry = ry * scale * cfg.lookVRatio;
        if (cfg.invertY) ry = -ry;
        feed(rx, ry, time);
    }

    private void feed(float xc, float yc, long time) {
        if (direct()) Native.lookPush(time, xc, -yc); // hook wants up-negative Y
        else {
            // in point mode, re-anchor the hook before queueing the motion for the stick emitter
            if (cfg.lookMode == 0) Native.lookPush(time, 0, 0);
            // The notify wakes the emitter if it is waiting. The inbox is folded into the backlog
            // on the next tick.
            synchronized (lk) { inX += xc; inY += yc; lk.notify(); }
        }
    }

    void touchActive(boolean down) {
        // Clamped at zero so an extra finger-up cannot leave a negative count that would keep
        // hold-to-aim blocked.
        synchronized (lk) { activeTouches = Math.max(0, activeTouches + (down ? 1 : -1)); }
    }

    // right-stick path: holds (nx, ny) steering via the Pad; release on finger-up.
    // With stickOverride set, stickOut is still tracked but the Pad is not written.
    void rightStickHold(float nx, float ny) {
        float mag = (float) Math.sqrt(nx * nx + ny * ny);
        int dx = 0, dy = 0;
        if (mag > cfg.stickDead) {
            // Rescales the part past the dead zone to 0..1, and the 0.001 floor avoids dividing by
            // zero at stickDead 1. Example: stickDead 0.2, stickAntiDead 0.1, lookSens 1, mag 0.6
            // gives over 0.5 and eff 0.55, about 18022.
            float over = (mag - cfg.stickDead) / Math.max(1f - cfg.stickDead, 0.001f);
            float eff = Math.min(Math.min(over, 1f) * cfg.lookSens, 1f);
            eff = cfg.stickAntiDead + (1f - cfg.stickAntiDead) * eff;
            float ny2 = cfg.invertY ? -ny : ny;
            dx = Math.round(nx / mag * eff * 32767f);
            dy = Math.round(-ny2 / mag * eff * 32767f);
        }
        stickOut = dx != 0 || dy != 0;
        if (!stickOverride) Pad.setRight(dx, dy);
    }

    void rightStickRelease() {
        stickOut = false;
        if (!stickOverride) Pad.setRight(0, 0);
    }

    void clearTouches() { synchronized (lk) { activeTouches = 0; } }

    void start() {
        applyConfig();
        synchronized (lk) {
            // A second start while running does nothing.
            if (running) return;
            running = true;
            gen++;                      // fresh generation -> an older emitter thread exits
            inX = inY = pendX = pendY = 0;
        }
        thread = new Thread(this, "SkyLook");
        thread.start();
        updateGyro();
    }

    void stop() {
        // The notify cuts the 250 ms wait short so the emitter exits promptly.
        synchronized (lk) { running = false; lk.notify(); }
        thread = null;
        setGyro(false);
    }

    void updateGyro() { setGyro(cfg.gyroMode != 0 && running); }

    @Override public void run() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); } catch (Throwable ignored) {}
        long last = System.nanoTime();
        final int my;
        synchronized (lk) { my = gen; }
        while (true) {
            float fromPendX, fromPendY;
            synchronized (lk) {
                // An emitter left over from an earlier start sees a newer gen and returns, so only
                // one thread drives the stick.
                if (!running || gen != my) return;
                pendX += inX; pendY += inY; inX = inY = 0;
                if (Math.abs(pendX) < 0.01f && Math.abs(pendY) < 0.01f) {
                    // backlog drained: zero it, release the stick and wait for new input
                    pendX = pendY = 0;
                    if (stickOut) { stickOut = false; if (!stickOverride) Pad.setRight(0, 0); }
                    try { lk.wait(250); } catch (InterruptedException e) { return; }
                    // Restarts the frame clock after idling. Otherwise the wait would count as
                    // frame time, push alpha near 1, and dump the first motion in one tick.
                    last = System.nanoTime();
                    continue;
                }
                // consume a time-scaled fraction of the backlog each tick (EMA low-pass); small remainders are taken whole
                long now = System.nanoTime();
                float frameMs = Math.max((now - last) / 1_000_000f, 0.1f);
                float smoothMs = Math.max(cfg.lookSmoothMs, 30f);
                // Example: a 3 ms frame with 30 ms smoothing gives alpha = 1 - e^-0.1 ≈ 0.095,
                // about a tenth of the backlog per tick. The 0.1 ms floor keeps alpha above zero.
                float alpha = (float) (1f - Math.exp(-frameMs / smoothMs));
                last = now;
                fromPendX = pendX * alpha;
                fromPendY = pendY * alpha;
                // Taking small remainders whole ends the backlog in a few ticks instead of a long
                // decaying tail.
                if (Math.abs(pendX - fromPendX) < 0.05f) fromPendX = pendX;
                if (Math.abs(pendY - fromPendY) < 0.05f) fromPendY = pendY;
                pendX -= fromPendX;
                pendY -= fromPendY;
            }
            emitStick(fromPendX, fromPendY, dtTick());
            LockSupport.parkNanos(3_000_000); // 3 ms
        }
    }

    private float dtTick() {
        long now = System.nanoTime();
        // The first tick assumes 3 ms, matching the park below. The 1..20 ms clamp stops a stall
        // from scaling the deflection wildly.
        float dtMs = lastTickNs == 0 ? 3f : (now - lastTickNs) / 1_000_000f;
        lastTickNs = now;
        return Math.max(1f, Math.min(dtMs, 20f));
    }

    private void emitStick(float dxEvt, float dyEvt, float dtMs) {
        // counts per ms scaled by 3.5 -> stick deflection, with a 0.22 minimum output above the noise floor
        float nx = dxEvt / dtMs / 3.5f;
        float ny = dyEvt / dtMs / 3.5f;
        float mag = (float) Math.sqrt(nx * nx + ny * ny);
        int ax = 0, ay = 0;
        if (mag > 0.01f) {
            float over = Math.min(mag, 1f);
            float eff = Math.min(0.22f + 0.78f * over, 1f);
            ax = Math.round(nx / mag * eff * 32767f);
            ay = Math.round(-ny / mag * eff * 32767f);
        }
        if (stickOverride) {
            stickOut = false; // the Pad is not written in this mode
            return;
        }
        stickOut = ax != 0 || ay != 0;
        Pad.setRight(ax, ay);
    }

    private void setGyro(boolean on) {
        // A repeat call with the same state does nothing. Without a sensor manager or gyroscope,
        // gyroOn is left unchanged and nothing is registered.
        if (on == gyroOn) return;
        if (sm == null) sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (s == null) return;
        if (on) {
            gyroThread = new HandlerThread("SkyGyro", android.os.Process.THREAD_PRIORITY_DISPLAY);
            gyroThread.start();
            // Cleared so the first event after registering only seeds the clock.
            lastGyroNs = 0;
            // 5000 is the sampling period in microseconds (200 Hz). The handler delivers events on
            // SkyGyro, not the main thread.
            sm.registerListener(this, s, 5000, new Handler(gyroThread.getLooper()));
        } else {
            sm.unregisterListener(this);
            if (gyroThread != null) gyroThread.quitSafely();
            gyroThread = null;
        }
        gyroOn = on;
    }

    /** Display rotation; only refreshed on a slow cadence - a stale value for up
     *  to 500 ms at most briefly flips gyro axes on a physical rotation. */
    private int rotation() {
        // ROTATION_90 is assumed when the display cannot be read.
        try { return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(); }
        catch (Throwable t) { return Surface.ROTATION_90; }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        long ts = event.timestamp;
        if (lastGyroNs == 0) { lastGyroNs = ts; return; }
        float dt = (ts - lastGyroNs) / 1_000_000_000f;
        lastGyroNs = ts;
        // Drops non-positive steps and gaps over 100 ms, so a pause cannot become one large jump.
        if (dt <= 0 || dt > 0.1f) return;

        // hold-to-aim: track motion only while a touch is active
        if (cfg.gyroMode == 2) { synchronized (lk) { if (activeTouches == 0) return; } }

        // cachedRot and rotCheckNs are touched only from the gyro callback thread.
        if (cachedRot < 0 || ts - rotCheckNs > 500_000_000L) { cachedRot = rotation(); rotCheckNs = ts; }
        float wx = event.values[0], wy = event.values[1];
        // rotate device-frame gyro into screen space by the display rotation
        switch (cachedRot) {
            case Surface.ROTATION_90:  wy = -wy; break;                               // reflect vertical
            case Surface.ROTATION_180: { float t = wx; wx = -wy; wy = -t; break; }    // negate both + swap
            case Surface.ROTATION_270: wx = -wx; break;                               // reflect horizontal
            default:                   { float t = wx; wx = wy; wy = t; break; }      // swap
        }
        float thr = 0.012f; // ~0.7 deg/s - cut residual sensor noise
        if (Math.abs(wx) < thr) wx = 0;
        if (Math.abs(wy) < thr) wy = 0;
        float scale = COUNTS_PER_RAD * cfg.gyroSens * dt;
        float xc = -wx * scale, yc = -wy * scale;
        xc *= cfg.gyroInvX ? -1 : 1;
        yc *= cfg.gyroInvY ? -1 : 1;
        // match the touch path, which applies cfg.invertY in addSwipe
        if (cfg.invertY) yc = -yc;
        if (xc == 0 && yc == 0) return;
        feed(xc, yc, System.nanoTime());
    }
    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
