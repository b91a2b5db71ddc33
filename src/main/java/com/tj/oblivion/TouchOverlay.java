/*
 * Draws an on-screen gamepad over the game and turns touches into pad state, key events and look
 * input. onTouchEvent gives each pointer a Ptr with a role. In play, down picks the role, move
 * updates it, and up and endPtr end it. In edit mode, editDown, editMove and endPtr drag,
 * pinch-resize, toggle, add or delete controls and persist them with cfg.save. Per-control button
 * state (holders, minUntil, pressed, latched) is settled by sync and syncAll, and pushPad folds it
 * with the stick vector into Pad.setMain after every touch event. onDraw renders the same state,
 * so nearly every mutation ends with invalidate.
 */
package com.tj.oblivion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

/**
 * Listens for input devices so that plugging in a gamepad can auto-hide the controls. The
 * callbacks arrive only between attachListeners and detachListeners, which register and unregister
 * this object.
 */
final class TouchOverlay extends View implements InputManager.InputDeviceListener {

    /**
     * Callbacks into the owning screen. setGamePaused receives true when edit mode is entered and
     * false when it is left, and failures from it are swallowed.
     */
    interface Host {
        void openSettings();

        void toggleKeyboard();

        void onFpsToggled(boolean on);

        void setGamePaused(boolean paused);
    }

    /**
     * Per-pointer state stored in ptrs under its pointer id. downX/downY stay fixed for
     * tap-distance tests and the look-stick origin, while lastX/lastY/lastT advance with each
     * move. looking marks a pointer that currently feeds look input, and pick is the 1-based
     * picker cell under the finger, or 0 for none.
     */
    private static final class Ptr {
        int id;
        int role;
        Ctl ctl;
        float lastX;
        float lastY;
        float downX;
        float downY;
        long lastT;
        boolean looking;
        int pick;
    }

    /**
     * Pointer roles are set on down and switched on in move and endPtr. An R_IGNORE pointer is
     * still tracked so that its later up is consumed without effect.
     */
    private static final int R_BUTTON = 1;
    private static final int R_STICK = 2;
    private static final int R_LOOK = 3;
    private static final int R_IGNORE = 4;
    private static final int R_EDIT = 5;
    private static final int R_PINCH = 6;
    private static final int R_RSTICK = 7;

    private static final int R_DONE = 8;

    private static final int R_ADDKEY = 9;

    private static final int R_PICK = 10;
    /**
     * TOOL_TYPE_PALM is compared with MotionEvent.getToolType. FLAG_CANCELED is tested against the
     * event flags on a pointer up, and a cancelled up skips tap actions and fires no action
     * button.
     */
    private static final int TOOL_TYPE_PALM = 5;

    private static final int FLAG_CANCELED = 0x20;

    /**
     * Sprint-jump timing in milliseconds since sjStart. The jump bit may pulse until SJ_PULSE_MS,
     * and the sprint bit stays cleared until SJ_END_MS.
     */
    private static final long SJ_PULSE_MS = 700;
    private static final long SJ_END_MS = 950;

    final TouchConfig cfg;
    private final LookEngine look;
    private final Host host;
    /**
     * Display density. Every on-screen size in this class is a multiple of it, so layouts scale
     * with the screen.
     */
    private final float dp;

    /**
     * Touch events and the callbacks this handler posts (fpsTick, resync, sjTick) both run on the
     * main looper. That shared thread is why they read and write the same fields without locking.
     */
    private final SparseArray<Ptr> ptrs = new SparseArray<>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private boolean editMode;
    private boolean pickerOpen;
    /**
     * While keyboardOnly is set, only the "kbd" control is drawn and touchable. Every other touch
     * is returned unhandled.
     */
    private boolean keyboardOnly;

    void setKeyboardOnly(boolean on) {
        keyboardOnly = on;
        invalidate();
    }

    /**
     * Control being edited. A pinch resizes it, and a tap on empty space with one finger clears
     * it.
     */
    private Ctl selected;

    private Ctl stick;
    private Ptr stickPtr;
    /**
     * baseX/baseY is the stick centre and knobX/knobY the raw finger position. stickNX/stickNY is
     * the output vector after the dead zone, with magnitude at most 1. sprintByStick is set when
     * autoSprint is on and the finger goes past 1.2 radii.
     */
    private float baseX, baseY, knobX, knobY;
    private float stickNX, stickNY;
    private boolean sprintByStick;

    /**
     * padConnected reflects a physical gamepad. hiddenManual is the user's hide toggle, mirrored
     * into cfg.controlsHidden. autoHideSuppressed lets the hide button override pad auto-hide
     * until the next pad connect.
     */
    private boolean padConnected;
    private boolean hiddenManual;
    private boolean autoHideSuppressed;

    /**
     * While suspended, touches are consumed but do nothing, and pushPad sends a neutral pad.
     */
    private boolean suspended;

    /**
     * pinchA is the edit pointer holding the selected control. A second finger down while it is
     * set starts a pinch, which records pinchStartDist and pinchStartSize at that moment.
     * editOffX/editOffY keep a dragged control at the same offset from the finger.
     */
    private Ptr pinchA;
    private float pinchStartDist, pinchStartSize;
    private float editOffX, editOffY;

    /**
     * Safe-area margins in pixels, filled by readSafeArea on layout and used to keep the FPS box
     * on screen.
     */
    private int safeL, safeT, safeR, safeB;

    private Vibrator vib;
    private InputManager im;

    /**
     * The overlay is made non-focusable and non-clickable so it never takes key focus. Paint
     * styles are set once here and reused by every draw. checkPads runs before the first draw so
     * that hidden() already knows about a connected pad.
     */
    TouchOverlay(Context ctx, TouchConfig cfg, LookEngine look, Host host) {
        super(ctx);
        this.cfg = cfg;
        this.look = look;
        this.host = host;
        dp = ctx.getResources().getDisplayMetrics().density;

        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_NONE, null);

        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        dash.setStyle(Paint.Style.STROKE);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND);
        dash.setPathEffect(new DashPathEffect(new float[]{6 * dp, 5 * dp}, 0));
        main.setTextAlign(Paint.Align.CENTER);
        fpsP.setTextAlign(Paint.Align.LEFT);
        fpsP.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        main.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        subP.setTextAlign(Paint.Align.CENTER);
        subP.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        menuP.setTypeface(Ui.font(ctx));

        // If the vibrator lookup throws, vib stays null and buzz becomes a no-op.
        try {
            vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable ignored) {
            vib = null;
        }
        im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);

        hiddenManual = cfg.controlsHidden;
        refreshControls();
        checkPads();
    }

    void refreshControls() {
        stick = cfg.find("stick");
        invalidate();
    }

    /**
     * Pairs with detachListeners. Pads are rechecked because devices may have changed while
     * detached. fpsTick is removed before it is posted so that only one self-rescheduling chain
     * ever runs.
     */
    void attachListeners() {
        if (im != null) im.registerInputDeviceListener(this, null);
        checkPads();
        ui.removeCallbacks(fpsTick);
        stats.reset();
        if (showFps) ui.post(fpsTick);
    }

    void detachListeners() {
        if (im != null) im.unregisterInputDeviceListener(this);
        ui.removeCallbacks(fpsTick);
    }

    private boolean showFps, fpsFull;

    /**
     * Switches the FPS box between the first line only and all sampled lines. An unchanged value
     * skips the redraw.
     */
    void setFpsFull(boolean full) {
        if (full == fpsFull) return;
        fpsFull = full;
        invalidate();
    }

    /**
     * Clearing fpsLines makes drawFps show placeholder text until the first new sample arrives.
     * Removing the pending tick first keeps toggling from starting a second chain.
     */
    void setShowFps(boolean on) {
        if (on == showFps) return;
        showFps = on;
        ui.removeCallbacks(fpsTick);
        fpsLines = null;
        stats.reset();
        if (on) ui.post(fpsTick);
        invalidate();
    }

    private String[] fpsLines;
    private final Stats stats = new Stats();
    /**
     * Reschedules itself every 500 ms while showFps is true and stops by itself once it turns
     * false. It redraws only when the sampled text differs from what is already shown.
     */
    private final Runnable fpsTick = new Runnable() {
        @Override
        public void run() {
            if (!showFps) return;
            String[] s = stats.sample();
            if (s != null && !Arrays.equals(s, fpsLines)) {
                fpsLines = s;
                invalidate();
            }
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Touch statistics that logStats reports and then resets to zero.
     */
    private int stPress, stNear, stPalm, stCancel, stMenuStick, stSprintJump;

    /**
     * Native frame time in milliseconds, or 34 when the native side reports zero or less.
     */
    private static float frameMs() {
        float ms = Native.frameMs();
        return ms > 0 ? ms : 34f;
    }

    /**
     * Minimum time a tapped button stays down: 2.5 frames clamped to 60..180 ms, so even a very
     * short tap is seen by the game. For example, 16.7 ms frames give 41.75 and are raised to 60,
     * the 34 ms fallback gives 85, and 100 ms frames are capped at 180.
     */
    private static long holdMs() {
        return (long) Math.max(60f, Math.min(180f, frameMs() * 2.5f));
    }

    /**
     * Time between flips of the sprint-jump's jump bit: 1.5 frames clamped to 30..80 ms.
     */
    private static long pulseMs() {
        return (long) Math.max(30f, Math.min(80f, frameMs() * 1.5f));
    }

    void logStats() {
        Native.note("touch: " + stPress + " presses (taps held " + holdMs() + " ms), "
                + stNear + " near-misses, " + stPalm + " palms ignored, "
                + stCancel + " cancelled gestures, menu joystick " + stMenuStick
                + ", sprint-jumps " + stSprintJump);
        stPress = stNear = stPalm = stCancel = stMenuStick = stSprintJump = 0;
    }

    /**
     * Uptime in milliseconds at which a sprint-jump began; 0 means none is running. pushPad clears
     * it once SJ_END_MS has passed.
     */
    private long sjStart;

    /**
     * Current state of the pulsing jump bit, flipped by sjTick and read by pushPad.
     */
    private boolean sjPulse;

    /**
     * releaseAll drops every held key and pointer. Because suspended is already true, minUntil is
     * zeroed and nothing stays down for its minimum hold.
     */
    void setSuspended(boolean on) {
        suspended = on;
        releaseAll();
    }

    /**
     * The picker and the selection are reset on both entry and exit. releaseAll runs after
     * editMode is set, so pending minimum holds are cut short and the game receives no lingering
     * input.
     */
    void setEditMode(boolean on) {
        editMode = on;
        pickerOpen = false;

        try {
            host.setGamePaused(on);
        } catch (Throwable ignored) {
        }
        selected = null;
        releaseAll();
        invalidate();
    }

    boolean isEditMode() {
        return editMode;
    }

    Ctl selected() {
        return selected;
    }

    /**
     * Manual hide always wins. Pad auto-hide applies only while a pad is connected, hideWithPad is
     * on, and the hide button has not suppressed it.
     */
    private boolean hidden() {
        return hiddenManual || (padConnected && cfg.hideWithPad && !autoHideSuppressed);
    }

    /**
     * Control positions are stored as fractions of the view, so x = 0.5 is the horizontal centre
     * at any size.
     */
    private float cx(Ctl c) {
        return c.x * getWidth();
    }

    private float cy(Ctl c) {
        return c.y * getHeight();
    }

    /**
     * size is a diameter in dp, so the radius is half of size times density times the global
     * scale.
     */
    private float rad(Ctl c) {
        return c.size * dp * cfg.scale * 0.5f;
    }

    /**
     * Returns the control whose centre is nearest relative to its own radius, so a finger that is
     * proportionally deep inside a small button beats a large neighbour. A control is accepted
     * when d <= 1.1r + slop, with slop at 5 dp in play and 10 dp in edit. For example, r = 40 px
     * at dp = 2 accepts up to 44 + 10 = 54 px. When controls are hidden and not being edited, only
     * "hide" can be hit.
     */
    private Ctl hit(float x, float y, boolean edit) {
        boolean hideAll = hidden() && !edit;
        Ctl best = null;
        float bestD = Float.MAX_VALUE;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            // Sticks and the FPS box are only hit-tested in edit mode.
            if (c.type == Ctl.STICK && !edit) continue;
            if (c.type == Ctl.DISPLAY && !edit) continue;
            if (!edit && !c.visible) continue;
            if (hideAll && !"hide".equals(c.id)) continue;
            float r = rad(c);
            float slop = dp * (edit ? 10 : 5);
            float dx = x - cx(c);
            float dy = y - cy(c);
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Math.max(r, 1) keeps a zero radius from dividing by zero. The strict < keeps the
            // earlier control in list order on an exact tie.
            if (d <= r * 1.1f + slop && d / Math.max(r, 1) < bestD) {
                bestD = d / Math.max(r, 1);
                best = c;
            }
        }
        return best;
    }

    /**
     * Only one finger can own the stick. A floating stick starts anywhere in the left stickZone
     * fraction of the width below the top 22% of the height. A fixed stick needs a touch within
     * 1.3 radii of its centre.
     */
    private boolean canStick(float x, float y) {
        if (stick == null || !stick.visible || stickPtr != null) return false;
        if (hidden()) return false;
        if (cfg.floatingStick) {
            return x < cfg.stickZone * getWidth() && y > getHeight() * 0.22f;
        }
        float dx = x - cx(stick);
        float dy = y - cy(stick);
        return Math.sqrt(dx * dx + dy * dy) <= rad(stick) * 1.3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int src = e.getSource();
        if ((src & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                || (src & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) return false;

        // In keyboard-only mode, only a fresh first finger within 1.2 radii plus 10 dp of "kbd" is
        // used, to toggle the keyboard. Everything else falls through.
        if (keyboardOnly) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Ctl kb = cfg.find("kbd");
                if (kb != null) {
                    float dx = e.getX() - cx(kb);
                    float dy = e.getY() - cy(kb);
                    if (Math.sqrt(dx * dx + dy * dy) <= rad(kb) * 1.2f + dp * 10) {
                        host.toggleKeyboard();
                        buzz();
                        return true;
                    }
                }
            }
            return false;
        }

        int ma = e.getActionMasked();
        // ACTION_DOWN is the first finger of a gesture, so any pointer left from an earlier
        // gesture whose up was lost is cleared here. From API 30, unbuffered dispatch is requested
        // so moves arrive per sample rather than batched per frame.
        if (ma == MotionEvent.ACTION_DOWN) {
            releaseAll();
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    requestUnbufferedDispatch(e);
                } catch (Throwable ignored) {
                }
            }
        }
        // The suspended check comes after releaseAll, so a new gesture still clears old state even
        // while suspended.
        if (suspended) return true;

        switch (ma) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = e.getActionIndex();
                if (editMode) editDown(e, idx);
                else down(e, idx);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (editMode) editMove(e);
                else move(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = e.getActionIndex();

                boolean canceled = (e.getFlags() & FLAG_CANCELED) != 0;
                up(e.getPointerId(idx), canceled);
                break;
            }
            // The system took the whole gesture, so every pointer is released. endPtr is called
            // with canceled = true, so no tap actions fire.
            case MotionEvent.ACTION_CANCEL:

                stCancel++;
                releaseAll();
                break;
        }
        // The pad is pushed after every handled event so the game sees button and stick changes on
        // the same event.
        pushPad();
        return true;
    }

    /**
     * Gives a new pointer its role in priority order: palm, then button, then movement stick, then
     * menu stick, then look. The Ptr is stored before the palm test so an ignored palm's later up
     * is still consumed.
     */
    private void down(MotionEvent e, int idx) {
        Ptr p = new Ptr();
        p.id = e.getPointerId(idx);
        p.downX = p.lastX = e.getX(idx);
        p.downY = p.lastY = e.getY(idx);
        p.lastT = e.getEventTime();
        ptrs.put(p.id, p);

        if (isPalm(e, idx)) {
            p.role = R_IGNORE;
            stPalm++;
            return;
        }

        Ctl c = hit(p.downX, p.downY, false);
        if (c != null) {
            p.role = R_BUTTON;
            p.ctl = c;
            press(c);
            return;
        }

        if (canStick(p.downX, p.downY)) {
            p.role = R_STICK;
            stickPtr = p;
            if (cfg.floatingStick) {
                // The floating base is kept at least 0.6r from the left, top and bottom edges so
                // the ring stays reachable; the right side is not clamped here. For example, a
                // touch at x = 10 with zr = 36 puts baseX at 36.
                float zr = rad(stick) * 0.6f;

                baseX = Math.max(zr, p.downX);
                baseY = Math.min(getHeight() - zr, Math.max(zr, p.downY));
            } else {
                baseX = cx(stick);
                baseY = cy(stick);
            }
            knobX = p.downX;
            knobY = p.downY;
            updateStick();
            invalidate();
            return;
        }

        // Only one menu-stick finger exists at a time, and only while look reports a menu. Its
        // base starts under the finger, and look's own stick handling is overridden until
        // endMenuStick.
        if (cfg.menuStick && rPtr == null && look.inMenu()) {
            p.role = R_RSTICK;
            rPtr = p;
            rBaseX = rKnobX = p.downX;
            rBaseY = rKnobY = p.downY;
            look.setStickOverride(true);
            updateMenuStick();
            stMenuStick++;
            invalidate();
            return;
        }

        // Counts a look touch that landed just outside a button for the statistics only; it does
        // not change the role.
        if (nearButton(p.downX, p.downY)) stNear++;

        p.role = R_LOOK;
        p.looking = true;
        look.touchActive(true);
        look.anchor(nanos(p.lastT));
    }

    /**
     * Wider than hit: the reach is 1.6r plus 10 dp, compared squared so no square root is needed.
     * Sticks and the FPS box are skipped.
     */
    private boolean nearButton(float x, float y) {
        if (hidden()) return false;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (!c.visible || c.type == Ctl.STICK || c.type == Ctl.DISPLAY) continue;
            float r = rad(c);
            float dx = x - cx(c);
            float dy = y - cy(c);
            float reach = r * 1.6f + dp * 10;
            if (dx * dx + dy * dy <= reach * reach) return true;
        }
        return false;
    }

    /**
     * A reported palm tool is always a palm. Otherwise the touch is a palm when its major axis
     * exceeds palmDp in pixels, and palmDp <= 0 turns the size test off.
     */
    private boolean isPalm(MotionEvent e, int idx) {

        if (e.getToolType(idx) == TOOL_TYPE_PALM) return true;
        if (cfg.palmDp <= 0) return false;
        return e.getTouchMajor(idx) > cfg.palmDp * dp;
    }

    /**
     * Updates every pointer in the event by its role. Pointers missing from ptrs, such as those
     * from before a releaseAll, are skipped.
     */
    private void move(MotionEvent e) {
        int n = e.getPointerCount();
        long t = e.getEventTime();
        for (int i = 0; i < n; i++) {
            Ptr p = ptrs.get(e.getPointerId(i));
            if (p == null) continue;
            float x = e.getX(i), y = e.getY(i);
            switch (p.role) {
                case R_RSTICK:
                    // Once the menu closes, the finger becomes a look pointer and is re-anchored
                    // at its current position and time, so the first look delta starts from here
                    // rather than from where it went down.
                    if (!look.inMenu()) {
                        endMenuStick();
                        p.role = R_LOOK;
                        p.looking = true;
                        p.lastX = x;
                        p.lastY = y;
                        p.lastT = t;
                        look.touchActive(true);
                        look.anchor(nanos(t));
                    } else {
                        rKnobX = x;
                        rKnobY = y;
                        updateMenuStick();

                        // Redraws only after the knob has moved more than 1.5 dp from where it was
                        // last drawn, which cuts the number of invalidates on dense move streams.
                        if (Math.abs(rKnobX - rDrawnX) > dp * 1.5f
                                || Math.abs(rKnobY - rDrawnY) > dp * 1.5f) invalidate();
                    }
                    break;
                case R_BUTTON:
                    // A look-enabled button held by the finger starts feeding look input only
                    // after the finger moves more than 3 dp (9 dp² squared), so a plain press does
                    // not nudge the camera.
                    if (p.ctl != null && p.ctl.look) {
                        if (!p.looking) {
                            float dx = x - p.downX, dy = y - p.downY;
                            if (dx * dx + dy * dy > 9 * dp * dp) {

                                p.looking = true;
                                p.lastX = x;
                                p.lastY = y;
                                p.lastT = t;
                                look.touchActive(true);
                                look.anchor(nanos(t));
                            }
                        } else {
                            feedLookHist(e, i, p);
                            feedLook(p, x, y, t);
                        }
                    } else if (cfg.slide && p.ctl != null
                            && p.ctl.type == Ctl.BUTTON && !p.ctl.toggle) {

                        Ctl now = hit(x, y, false);
                        if (now != null && now != p.ctl
                                && now.type == Ctl.BUTTON && !now.toggle) {
                            release(p.ctl);
                            p.ctl = now;
                            press(now);
                        }
                    }
                    break;
                case R_LOOK:
                    // A touch that grows into a palm mid-gesture stops driving look. In look-stick
                    // mode the virtual right stick is released as well.
                    if (isPalm(e, i)) {
                        p.role = R_IGNORE;
                        look.touchActive(false);
                        if (cfg.lookMode == 1) look.rightStickRelease();
                        break;
                    }
                    // In look-stick mode the drag acts as a virtual right stick measured from
                    // downX/downY instead of a stream of swipe deltas. A redraw follows every move
                    // because the drawn ring follows the finger.
                    if (cfg.lookMode == 1) {

                        p.lastX = x;
                        p.lastY = y;
                        p.lastT = t;
                        driveLookStick(p);

                        invalidate();
                        break;
                    }
                    feedLookHist(e, i, p);
                    feedLook(p, x, y, t);
                    break;
                case R_STICK:
                    knobX = x;
                    knobY = y;
                    updateStick();
                    if (Math.abs(knobX - lastDrawnKnobX) > dp * 1.5f
                            || Math.abs(knobY - lastDrawnKnobY) > dp * 1.5f) invalidate();
                    break;
            }
        }
    }

    /**
     * Feeds the batched historical samples first, oldest first, so look sees every sample in
     * order; the caller then feeds the current position.
     */
    private void feedLookHist(MotionEvent e, int idx, Ptr p) {
        int h = e.getHistorySize();
        for (int i = 0; i < h; i++) {
            feedLook(p, e.getHistoricalX(idx, i), e.getHistoricalY(idx, i),
                    e.getHistoricalEventTime(i));
        }
    }

    /**
     * Sends the movement since the previous sample with its time step and an absolute time in
     * nanoseconds. lastT never moves backward. A sample with no movement still updates the
     * position and time but sends nothing.
     */
    private void feedLook(Ptr p, float x, float y, long t) {
        float dx = x - p.lastX, dy = y - p.lastY;
        float dt = t - p.lastT;
        if (t < p.lastT) t = p.lastT;
        p.lastX = x;
        p.lastY = y;
        p.lastT = t;
        if (dx != 0 || dy != 0) look.addSwipe(dx, dy, dt, nanos(t));
    }

    /**
     * An up for an unknown pointer id, such as one already cleared by releaseAll, is ignored.
     */
    private void up(int pid, boolean canceled) {
        Ptr p = ptrs.get(pid);
        if (p == null) return;
        ptrs.remove(pid);
        endPtr(p, canceled);
    }

    /**
     * Ends a pointer's effect by role. canceled suppresses every tap-style action: action buttons,
     * edit toggles, Add key, Done and picker choices.
     */
    private void endPtr(Ptr p, boolean canceled) {
        switch (p.role) {
            case R_BUTTON:
                if (p.looking) look.touchActive(false);
                if (p.ctl != null) {
                    // A cancelled action button is only unlit, so its action never fires.
                    if (canceled && p.ctl.type == Ctl.ACTION) {
                        p.ctl.pressed = false;
                        invalidate();
                    } else {
                        release(p.ctl);
                    }
                }
                break;
            case R_LOOK:
                look.touchActive(false);
                if (cfg.lookMode == 1) {
                    look.rightStickRelease();
                    invalidate();
                }
                break;
            case R_STICK:
                if (stickPtr == p) {
                    stickPtr = null;
                    stickNX = stickNY = 0;
                    sprintByStick = false;
                    invalidate();
                }
                break;
            case R_RSTICK:
                if (rPtr == p) endMenuStick();
                break;
            case R_EDIT:

                // A release within 12 dp of the down point counts as a tap. A custom control is
                // deleted only when the tap began on its badge, and a built-in control toggles on
                // or off.
                if (pinchA == p) pinchA = null;
                if (p.ctl != null && !canceled
                        && dist(p.downX, p.downY, p.lastX, p.lastY) < dp * 12) {
                    if (p.ctl.custom) {
                        if (onEditBadge(p.ctl, p.downX, p.downY)) deleteCustom(p.ctl);
                    } else {
                        toggleEnabled(p.ctl);
                    }
                }
                break;
            case R_PINCH:
                if (pinchA == p) pinchA = null;
                break;
            case R_ADDKEY:

                // A tap on Add key opens the picker only while at least one pickable key is not
                // yet placed.
                if (!canceled && dist(p.downX, p.downY, p.lastX, p.lastY) < dp * 16
                        && anyKeyFree()) {
                    pickerOpen = true;
                    invalidate();
                }
                break;
            case R_DONE:

                // Done leaves edit mode, which also unpauses the game, and then persists the
                // layout.
                if (!canceled && dist(p.downX, p.downY, p.lastX, p.lastY) < dp * 16) {
                    setEditMode(false);
                    cfg.save();
                }
                break;
            case R_PICK:

                // Any release closes the picker, whether it lands on a cell or outside. A key is
                // added only for a real tap that started on a free cell, since p.pick is 1-based
                // and 0 means none.
                if (!canceled && dist(p.downX, p.downY, p.lastX, p.lastY) < dp * 16
                        && p.pick >= 1 && p.pick <= Ctl.PICK_KEYS.length) {
                    addKey(p.pick - 1);
                }
                pickerOpen = false;
                invalidate();
                break;
        }
    }

    /**
     * Ends every pointer and resets all touch-derived state. Action buttons are unlit directly so
     * none of them fire. Every other role goes through endPtr with canceled = true.
     */
    void releaseAll() {
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);

            if (p.role == R_BUTTON && p.ctl != null && p.ctl.type == Ctl.ACTION) {
                p.ctl.pressed = false;
            } else {
                endPtr(p, true);
            }
        }
        ptrs.clear();
        look.clearTouches();
        stickPtr = null;
        stickNX = stickNY = 0;
        sprintByStick = false;
        pinchA = null;
        endMenuStick();

        // Holders are zeroed, but a holdable control keeps its minUntil, so a tap made just before
        // still lasts its minimum hold. Suspend and edit mode cut minUntil to 0 so nothing stays
        // held.
        long now = now();
        for (Ctl c : cfg.ctls) {
            c.holders = 0;
            if (holdable(c)) {

                if (suspended || editMode) c.minUntil = 0;
                sync(c, now);
            } else {
                c.pressed = false;
            }
        }

        // A running sprint-jump is cancelled only when suspending or editing. A plain release
        // leaves it to finish on its own.
        if (suspended || editMode) {
            sjStart = 0;
            sjPulse = false;
        }

        syncAll();
        invalidate();
    }

    // Keys and non-toggle pad buttons are held while touched.
    private static boolean holdable(Ctl c) {
        return c.type == Ctl.KEY || (c.type == Ctl.BUTTON && !c.toggle);
    }

    /**
     * A holdable control is down while any finger holds it or its minimum hold has not expired.
     * Keys send SDL key down or up only when that state changes, so repeated syncs send no
     * duplicate key events. Pad buttons reach the game through pushPad instead.
     */
    private void sync(Ctl c, long now) {
        if (!holdable(c)) return;
        boolean want = c.holders > 0 || now < c.minUntil;
        if (want == c.pressed) return;
        c.pressed = want;
        if (c.type == Ctl.KEY) {
            try {
                if (want) SDLActivity.onNativeKeyDown(c.key);
                else SDLActivity.onNativeKeyUp(c.key);
            } catch (Throwable ignored) {
            }
        }
        invalidate();
    }

    /**
     * After syncing every control, the resync callback is scheduled for the earliest pending
     * minUntil among released holdable controls, plus 1 ms. For example, a tap at 1000 with an 85
     * ms hold gives minUntil 1085. If the finger lifts at 1020, resync runs at 1086 and releases
     * it.
     */
    private void syncAll() {
        long now = now();
        long next = Long.MAX_VALUE;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            sync(c, now);
            if (holdable(c) && c.holders == 0 && c.minUntil > now) {
                next = Math.min(next, c.minUntil);
            }
        }
        pushPad();
        ui.removeCallbacks(resync);
        if (next != Long.MAX_VALUE) ui.postAtTime(resync, next + 1);
    }

    private final Runnable resync = new Runnable() {
        @Override
        public void run() {
            syncAll();
        }
    };

    /**
     * Menu-stick state: the base drags behind the finger, and rDrawnX/rDrawnY are the last drawn
     * knob position used to throttle redraws.
     */
    private float rBaseX, rBaseY, rKnobX, rKnobY;

    private Ptr rPtr;

    private float rDrawnX = -1, rDrawnY = -1;

    /**
     * 0.8 of the movement stick's radius, or 0.8 of 75 dp times the scale when no stick is
     * configured.
     */
    private float menuStickRadius() {
        float r = stick != null ? rad(stick) : dp * 75 * cfg.scale;
        return r * 0.8f;
    }

    /**
     * The base follows the finger once it goes past the radius, so reversing direction responds at
     * once. The magnitude is remapped past the dead zone. For example, with stickDead 0.1,
     * stickAntiDead 0.2 and m 0.55, t is 0.5 and out is 0.6, which sends 0.6 × 32767 along the
     * drag direction. Y is negated so that dragging up gives a positive value.
     */
    private void updateMenuStick() {
        if (rPtr == null) return;
        float r = menuStickRadius();
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d > r) {
            rBaseX = rKnobX - dx / d * r;
            rBaseY = rKnobY - dy / d * r;
            dx = rKnobX - rBaseX;
            dy = rKnobY - rBaseY;
            d = r;
        }
        float m = Math.min(d / Math.max(r, 1), 1f);
        float out;
        if (m <= cfg.stickDead) out = 0;
        else {
            float t = (m - cfg.stickDead) / (1 - cfg.stickDead);
            out = Math.min(1f, cfg.stickAntiDead + (1 - cfg.stickAntiDead) * t);
        }
        int sx = 0, sy = 0;
        if (d > 1e-3f && out > 0) {
            sx = Math.round(dx / d * out * 32767);
            sy = Math.round(-dy / d * out * 32767);
        }
        Pad.setRight(sx, sy);
    }

    /**
     * Does nothing when no menu stick is active. Otherwise it centres the right stick and hands
     * stick control back to look.
     */
    private void endMenuStick() {
        if (rPtr == null) return;
        rPtr = null;
        Pad.setRight(0, 0);
        look.setStickOverride(false);
        invalidate();
    }

    /**
     * Unlatches every toggle button and pushes the pad at once so the game sees the toggles drop.
     */
    void clearLatches() {
        for (Ctl c : cfg.ctls) c.latched = false;
        pushPad();
        invalidate();
    }

    /**
     * A toggle flips its latch, and pressed only lights it until release. A held button or key
     * counts each finger in holders, and the first finger extends minUntil by holdMs, so two
     * fingers on one button keep it down until both lift.
     */
    private void press(Ctl c) {
        long now = now();
        switch (c.type) {
            case Ctl.BUTTON:
                if (c.toggle) {
                    c.latched = !c.latched;
                    c.pressed = true;
                } else {
                    c.holders++;

                    if (c.holders == 1) c.minUntil = Math.max(c.minUntil, now + holdMs());
                    sync(c, now);
                    if (cfg.sprintJump && (c.mask & Pad.Y) != 0 && sprinting())
                        startSprintJump(now);
                }
                break;
            case Ctl.ACTION:
                c.pressed = true;
                break;
            case Ctl.KEY:
                c.holders++;
                if (c.holders == 1) c.minUntil = Math.max(c.minUntil, now + holdMs());
                sync(c, now);
                break;
        }
        stPress++;
        buzz();
        invalidate();
    }

    /**
     * True only while the movement stick is held past half deflection (squared magnitude over
     * 0.25) and sprint comes from the stick or from any lit pad button carrying the Pad.LB bit.
     */
    private boolean sprinting() {
        boolean s = sprintByStick;
        for (int i = 0; i < cfg.ctls.size() && !s; i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type == Ctl.BUTTON && (c.mask & Pad.LB) != 0
                    && (c.toggle ? c.latched : c.pressed)) s = true;
        }
        if (s && stickPtr != null) {
            return stickNX * stickNX + stickNY * stickNY > 0.25f;
        }
        return false;
    }

    /**
     * holders is floored at 0 so extra releases cannot go negative. syncAll is used instead of
     * sync so the resync timer covers the remaining minimum hold. An action button fires on
     * release only if it is still lit.
     */
    private void release(Ctl c) {
        switch (c.type) {
            case Ctl.BUTTON:
                if (c.toggle) {
                    c.pressed = false;
                } else {
                    c.holders = Math.max(0, c.holders - 1);
                    syncAll();
                }
                break;
            case Ctl.ACTION:
                if (c.pressed) {
                    c.pressed = false;
                    doAction(c);
                }
                break;
            case Ctl.KEY:
                c.holders = Math.max(0, c.holders - 1);
                syncAll();
                break;
        }
        invalidate();
    }

    /**
     * Action 1 opens settings, 2 toggles the keyboard and 3 toggles hiding. While the pad
     * auto-hide is active, the first hide tap suppresses auto-hide instead of flipping the saved
     * manual flag. Latches are cleared whenever the controls end up hidden.
     */
    private void doAction(Ctl c) {
        switch (c.action) {
            case Ctl.ACT_SETTINGS:
                host.openSettings();
                break;
            case Ctl.ACT_KEYBOARD:
                host.toggleKeyboard();
                break;
            case Ctl.ACT_HIDE:
                if (padConnected && cfg.hideWithPad && !autoHideSuppressed && !hiddenManual) {
                    autoHideSuppressed = true;
                } else {
                    hiddenManual = !hiddenManual;
                    cfg.controlsHidden = hiddenManual;
                }
                if (hidden()) clearLatches();
                break;
        }
        invalidate();
    }

    /**
     * Uptime in milliseconds, the same clock as MotionEvent event times and Handler.postAtTime, so
     * minUntil values compare directly with both.
     */
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private static long nanos(long ms) {
        return ms * 1_000_000L;
    }

    /**
     * Uses the predefined tick effect on API 29 and later, and otherwise a 12 ms one-shot at
     * amplitude 90. It does nothing when haptics are off or no vibrator was found.
     */
    private void buzz() {
        if (!cfg.haptics || vib == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            } else {
                vib.vibrate(VibrationEffect.createOneShot(12, 90));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A floating stick without autoSprint drags its base to stay within one radius. With
     * autoSprint the base stays put, so the finger can go past 1.2 radii to sprint. For example, r
     * = 100 and d = 130 sets sprintByStick and clamps m to 1. Inside the dead zone, or with the
     * finger on the centre, the output is zero.
     */
    private void updateStick() {
        if (stick == null) return;
        float r = rad(stick);
        float dx = knobX - baseX, dy = knobY - baseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);

        if (cfg.floatingStick && !cfg.autoSprint && d > r) {
            baseX = knobX - dx / d * r;
            baseY = knobY - dy / d * r;
            dx = knobX - baseX;
            dy = knobY - baseY;
            d = r;
        }

        sprintByStick = cfg.autoSprint && d > r * 1.2f;
        float m = Math.min(d / Math.max(r, 1), 1f);
        float out;
        if (m <= cfg.stickDead) {
            out = 0;
        } else {
            float t = (m - cfg.stickDead) / (1 - cfg.stickDead);
            out = cfg.stickAntiDead + (1 - cfg.stickAntiDead) * t;
            if (out > 1) out = 1;
        }
        if (d < 1e-3f || out == 0) {
            stickNX = stickNY = 0;
            return;
        }
        stickNX = dx / d * out;
        stickNY = dy / d * out;
    }

    /**
     * Suspend and edit mode always send a neutral pad. While hidden, button bits are skipped but
     * the stick and sprint are still sent. A trigger flag sends its trigger fully pressed at 255.
     * Stick Y is negated so that up is positive.
     */
    void pushPad() {
        if (suspended || editMode) {
            Pad.setMain(0, 0, 0, 0, 0);
            return;
        }
        boolean h = hidden();
        int bits = 0, lt = 0, rt = 0;
        for (Ctl c : cfg.ctls) {
            if (c.type != Ctl.BUTTON) continue;
            if (c.toggle ? c.latched : c.pressed) {
                if (h) continue;
                bits |= c.mask;
                if ((c.trigger & 1) != 0) lt = 255;
                if ((c.trigger & 2) != 0) rt = 255;
            }
        }
        if (sprintByStick) bits |= Pad.LB;
        // pushPad also ends an expired sprint-jump itself, so the bits are correct even when no
        // sjTick runs.
        if (sjStart != 0) {
            long pt = SystemClock.uptimeMillis() - sjStart;
            if (pt >= SJ_END_MS) {
                sjStart = 0;
            } else {
                // During a sprint-jump the sprint bit is dropped and the jump bit pulses.
                bits &= ~Pad.LB;
                if (pt < SJ_PULSE_MS) {
                    bits &= ~(Pad.Y | Pad.LB);
                    if (sjPulse) bits |= Pad.Y;
                }
            }
        }
        Pad.setMain(bits, Math.round(stickNX * 32767), Math.round(-stickNY * 32767), lt, rt);
    }

    /**
     * Edit-mode roles in priority order: picker cell, then Add key, then Done, then a second pinch
     * finger, then grabbing a control, then empty space. The picker and the buttons are recomputed
     * first because they depend on the current view size.
     */
    private void editDown(MotionEvent e, int idx) {
        Ptr p = new Ptr();
        p.id = e.getPointerId(idx);
        p.downX = p.lastX = e.getX(idx);
        p.downY = p.lastY = e.getY(idx);
        ptrs.put(p.id, p);

        if (pickerOpen) {
            computePicker();
            p.role = R_PICK;
            p.pick = 0;
            for (int i = 0; i < pickerCell.length; i++) {
                // A cell counts only if its key is not already placed; touching a used cell leaves
                // pick at 0.
                if (pickerCell[i].contains(p.downX, p.downY) && cfg.find(Ctl.pickId(i)) == null) {
                    p.pick = i + 1;
                    break;
                }
            }
            return;
        }

        computeAddKeyBox();
        if (addKeyBox.contains(p.downX, p.downY)) {
            p.role = R_ADDKEY;
            return;
        }

        if (doneBox.contains(p.downX, p.downY)) {
            p.role = R_DONE;
            return;
        }

        // A second finger while one holds the selected control turns both into pinch pointers. The
        // start distance is floored at 1 px so the later division cannot be by zero.
        if (pinchA != null && selected != null) {
            p.role = R_PINCH;
            pinchStartDist = Math.max(dist(pinchA.lastX, pinchA.lastY, p.lastX, p.lastY), 1);
            pinchStartSize = selected.size;
            pinchA.role = R_PINCH;
            return;
        }
        Ctl c = hit(p.downX, p.downY, true);
        if (c != null) {
            selected = c;
            p.role = R_EDIT;
            p.ctl = c;
            // The grab offset is kept so the control does not jump to centre itself under the
            // finger.
            editOffX = p.downX - cx(c);
            editOffY = p.downY - cy(c);
            pinchA = p;
        } else {
            p.role = R_IGNORE;
            // A tap on empty space deselects only when it is the sole finger down, so a stray
            // second touch does not lose the selection.
            if (ptrs.size() == 1) selected = null;
        }
        invalidate();
    }

    /**
     * Positions are updated first, then a pinch takes priority over dragging. Size scales with the
     * finger distance, clamped to 24..260. For example, size 60 at a 100 px start distance becomes
     * 90 at 150 px.
     */
    private void editMove(MotionEvent e) {
        int n = e.getPointerCount();
        for (int i = 0; i < n; i++) {
            Ptr p = ptrs.get(e.getPointerId(i));
            if (p != null) {
                p.lastX = e.getX(i);
                p.lastY = e.getY(i);
            }
        }
        Ptr pa = null, pb = null;
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p.role == R_PINCH) {
                if (pa == null) pa = p;
                else if (pb == null) pb = p;
            }
        }
        if (pa != null && pb != null && selected != null) {
            float d = dist(pa.lastX, pa.lastY, pb.lastX, pb.lastY);
            selected.size = Ctl.clamp(pinchStartSize * d / pinchStartDist, 24, 260);
            invalidate();
            return;
        }
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            // The position is clamped to 0..1 so a control can't be dragged off screen. Width and
            // height are floored at 1 before dividing.
            if (p.role == R_EDIT && p.ctl != null) {
                float w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
                p.ctl.x = Ctl.clamp((p.lastX - editOffX) / w, 0, 1);
                p.ctl.y = Ctl.clamp((p.lastY - editOffY) / h, 0, 1);
                invalidate();
            }
        }
    }

    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax - bx, dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Looks for any non-virtual device that reports gamepad or joystick sources, and treats a
     * lookup failure as no pad. When a pad connects, auto-hide suppression is reset. When the
     * result makes the controls hidden, held input and latches are dropped.
     */
    private void checkPads() {
        boolean any = false;
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null || d.isVirtual()) continue;
                int s = d.getSources();
                if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    any = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        if (any != padConnected) {
            if (any) autoHideSuppressed = false;
            padConnected = any;
            if (hidden()) {
                releaseAll();
                clearLatches();
            }
            invalidate();
        }
    }

    @Override
    public void onInputDeviceAdded(int i) {
        checkPads();
    }

    @Override
    public void onInputDeviceRemoved(int i) {
        checkPads();
    }

    @Override
    public void onInputDeviceChanged(int i) {
        checkPads();
    }

    /**
     * Safe margins are recomputed on every layout. With edgeGuard on, 40 dp strips on the left and
     * right edges, up to 200 dp tall at the bottom, are excluded from system back gestures. An
     * empty list removes any exclusion set before.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        readSafeArea();

        if (Build.VERSION.SDK_INT >= 29) {
            int w = r - l, h = b - t;
            ArrayList<Rect> ex = new ArrayList<>();
            if (cfg.edgeGuard) {
                int band = (int) (40 * dp);
                int bTop = (int) Math.min(h, 200 * dp);
                ex.add(new Rect(0, h - bTop, band, h));
                ex.add(new Rect(w - band, h - bTop, w, h));
            }
            try {
                setSystemGestureExclusionRects(ex);
            } catch (Throwable ignored) {
            }
        }
    }

    // Margins from the display cutout plus part of the largest rounded-corner radius.
    private void readSafeArea() {

        int pad = (int) (6 * dp);
        safeL = safeT = safeR = safeB = pad;
        try {

            WindowInsets ins = getRootWindowInsets();
            if (ins != null && ins.getDisplayCutout() != null) {
                DisplayCutout c = ins.getDisplayCutout();
                safeL += c.getSafeInsetLeft();
                safeT += c.getSafeInsetTop();
                safeR += c.getSafeInsetRight();
                safeB += c.getSafeInsetBottom();
            }
            if (ins != null && Build.VERSION.SDK_INT >= 31) {
                int rad = 0;
                int[] which = {RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                        RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT};
                for (int pos : which) {
                    RoundedCorner rc = ins.getRoundedCorner(pos);
                    if (rc != null) rad = Math.max(rad, rc.getRadius());
                }

                int keep = (int) (rad * 0.30f);
                safeL += keep;
                safeR += keep;
                safeT += keep / 2;
                safeB += keep / 2;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws controls in list order, then the menu stick, then the look stick, with edit chrome on
     * top. The FPS box ignores hiding and is drawn whenever FPS is shown or editing. While hidden,
     * only "hide" is drawn, dimmed through the h flag.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboardOnly) {

            Ctl fpsK = cfg.find("fps");
            if (fpsK != null && showFps) drawFps(canvas, fpsK);
            Ctl kb = cfg.find("kbd");
            if (kb != null) drawButton(canvas, kb, false);
            return;
        }
        boolean h = hidden() && !editMode;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type == Ctl.DISPLAY) {
                if (showFps || editMode) drawFps(canvas, c);
                continue;
            }
            if (h && !"hide".equals(c.id)) continue;
            if (!c.visible && !editMode) continue;
            if (c.type == Ctl.STICK) drawStick(canvas, c);
            else drawButton(canvas, c, h);
        }
        if (rPtr != null && !editMode) drawMenuStick(canvas);
        if (cfg.lookMode == 1 && rPtr == null && !editMode && !h) {
            Ptr lp = activeLookPtr();
            if (lp != null) drawLookStick(canvas, lp);
        }
        if (editMode) drawEditChrome(canvas);
    }

    /**
     * lastDrawnKnobX/lastDrawnKnobY are written by drawStick and read in move to decide whether a
     * stick move needs a redraw.
     */
    private final RectF doneBox = new RectF();
    private final RectF addKeyBox = new RectF();
    private final Rect tb = new Rect();
    private float lastDrawnKnobX = -1, lastDrawnKnobY = -1;

    /**
     * Layout unit of 1/16 of the shorter side, so edit chrome scales with the screen; lr is its
     * corner radius.
     */
    private float lu() {
        return Math.min(getWidth(), getHeight()) / 16f;
    }

    private float lr() {
        return lu() * 0.176f;
    }

    /**
     * Done sits just right of centre, 3u wide and 1.1u tall, vertically centred.
     */
    private void computeDoneBox() {
        float w = getWidth(), h = getHeight(), u = lu();
        float bh = 1.10f * u, bw = 3.0f * u, cyc = h * 0.5f;
        float cxc = w * 0.5f + 0.30f * u * 0.5f;
        doneBox.set(cxc, cyc - bh * 0.5f, cxc + bw, cyc + bh * 0.5f);
    }

    /**
     * Add key is the Done box mirrored about the horizontal centre. If Done spans centre+10 to
     * centre+100, Add key spans centre-100 to centre-10.
     */
    private void computeAddKeyBox() {
        computeDoneBox();
        float w = getWidth(), cxc = w * 0.5f;
        float nw = doneBox.right - cxc;
        addKeyBox.set(cxc - nw, doneBox.top, cxc - (doneBox.left - cxc), doneBox.bottom);
    }

    /**
     * True while at least one pickable key is not yet placed; it gates both the picker and the Add
     * key enabled look.
     */
    private boolean anyKeyFree() {
        for (int i = 0; i < Ctl.PICK_KEYS.length; i++) {
            if (cfg.find(Ctl.pickId(i)) == null) return true;
        }
        return false;
    }

    private void drawEditChrome(Canvas canvas) {
        computeAddKeyBox();
        boolean hasSlot = anyKeyFree();
        drawMenuButton(canvas, addKeyBox, Ui.BTN, "Add key", true, hasSlot);
        drawMenuButton(canvas, doneBox, Ui.GREEN, "Done", false, true);

        float u = lu();
        menuP.setTextSize(0.40f * u * Ui.TEXT_SCALE);
        menuP.setTextAlign(Paint.Align.CENTER);
        String hint = "Drag to move \u00b7 pinch to resize \u00b7 tap the box to turn a control on or off";
        float tw = menuP.measureText(hint) + 0.6f * u;
        float tl = getWidth() * 0.5f - tw * 0.5f;
        float tt = doneBox.bottom + u * 0.35f;
        rf.set(tl, tt, tl + tw, tt + u * 0.75f);
        shadowRect(canvas, rf, lr(), 0xEB1C212A, 0.6f);
        menuP.setColor(Ui.DIM);
        // The bounds of "Dg" give a stable vertical centre for the hint regardless of which
        // letters it contains.
        menuP.getTextBounds("Dg", 0, 2, tb);
        canvas.drawText(hint, rf.centerX(), rf.centerY() - tb.exactCenterY(), menuP);

        if (pickerOpen) drawPicker(canvas);
    }

    /**
     * Draws an offset dark copy behind the rectangle as a drop shadow, then the rectangle itself.
     * It uses menuRf, so callers must not hold a value in menuRf across this call.
     */
    private void shadowRect(Canvas canvas, RectF r, float rad, int color, float alpha) {
        float u = lu();
        fill.setColor(withAlpha(Ui.SHADOW, Math.round(alpha * 255)));
        menuRf.set(r.left + u * 0.088f, r.top + u * 0.118f, r.right + u * 0.088f, r.bottom + u * 0.118f);
        canvas.drawRoundRect(menuRf, rad, rad, fill);
        fill.setColor(color);
        canvas.drawRoundRect(r, rad, rad, fill);
    }

    private final RectF menuRf = new RectF();

    /**
     * The plus icon and the title are centred as one group. A disabled button is drawn with
     * reduced alpha but is drawn all the same.
     */
    private void drawMenuButton(Canvas canvas, RectF r, int accent, String title,
                                boolean plus, boolean enabled) {
        float u = lu();
        float bh = r.height();
        shadowRect(canvas, r, lr(), withAlpha(accent, enabled ? 255 : 110),
                enabled ? 1f : 0.4f);

        menuP.setTextSize(0.46f * bh * Ui.TEXT_SCALE);
        menuP.setTextAlign(Paint.Align.LEFT);
        menuP.setColor(withAlpha(0xFFFFFFFF, enabled ? 255 : 140));
        float tw = menuP.measureText(title);
        float plusW = plus ? 0.45f * bh : 0f;
        float gap = plus ? 0.20f * u : 0f;
        float labelLeft = r.centerX() - (plusW + gap + tw) * 0.5f;
        if (plus) {
            float cxp = labelLeft + plusW * 0.5f, cyp = r.centerY(), arm = plusW * 0.5f;
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(Math.max(dp * 2.0f, bh * 0.07f));
            icon.setColor(menuP.getColor());
            canvas.drawLine(cxp - arm, cyp, cxp + arm, cyp, icon);
            canvas.drawLine(cxp, cyp - arm, cxp, cyp + arm, icon);
        }
        // Only the first character's bounds are measured, and its height is used to centre the
        // title vertically.
        menuP.getTextBounds("Dg", 0, 1, tb);
        canvas.drawText(title, labelLeft + plusW + gap,
                r.centerY() + tb.height() * 0.5f, menuP);
    }

    /**
     * A key already placed is ignored. New keys are staggered by how many keys are already placed,
     * mod 8, so they don't stack. For example, three placed keys give slot 3, at x 0.54 and y
     * 0.71. The new key is selected and saved at once.
     */
    private void addKey(int ki) {
        if (cfg.find(Ctl.pickId(ki)) != null) return;
        int used = 0;
        for (int k = 0; k < Ctl.PICK_KEYS.length; k++) if (cfg.find(Ctl.pickId(k)) != null) used++;
        int slot = used % 8;
        Ctl c = Ctl.newKey(ki);
        c.x = Ctl.clamp(0.42f + slot * 0.04f, 0.05f, 0.95f);
        c.y = Ctl.clamp(0.62f + slot * 0.03f, 0.05f, 0.95f);
        cfg.ctls.add(c);
        selected = c;
        cfg.save();
        invalidate();
    }

    /**
     * The badge sits 0.6r left of and below centre, where drawEditDelete draws it. A touch counts
     * within the badge radius plus 8 dp of slack.
     */
    private boolean onEditBadge(Ctl c, float x, float y) {
        float r = rad(c);
        float bx = cx(c) - 0.6f * r, by = cy(c) + 0.6f * r;
        float bs = Math.min(r * 0.42f, 13 * dp) + 8 * dp;
        return dist(x, y, bx, by) <= bs;
    }

    /**
     * Hold state is cleared before removal so the control cannot stay lit, then the layout is
     * saved.
     */
    private void deleteCustom(Ctl c) {
        c.holders = 0;
        c.pressed = false;
        cfg.ctls.remove(c);
        if (selected == c) selected = null;
        cfg.save();
        invalidate();
    }

    private final RectF pickerPanel = new RectF();
    /**
     * One hit rectangle per pickable key, allocated once by the instance initializer and refilled
     * by computePicker.
     */
    private final RectF[] pickerCell = new RectF[Ctl.PICK_KEYS.length];

    {
        for (int i = 0; i < pickerCell.length; i++) pickerCell[i] = new RectF();
    }

    /**
     * The panel is up to 94% of the width or 780 dp, and each row is 15 key units wide. Row height
     * is the smaller of 0.92 of a key and what fits the rows in 94% of the height. Rows after the
     * first are shifted down by relief. PICK_X and PICK_W are in key units, and cells are shrunk
     * by inset to leave gaps.
     */
    private void computePicker() {
        float w = getWidth(), h = getHeight(), u = lu();
        int rows = Ctl.KB_ROWS.length;
        float pad = u * 0.55f, head = u * 1.45f, relief = u * 0.12f;
        float uw = Math.min(w * 0.94f, 780 * dp);
        float key = (uw - 2 * pad) / 15f;
        float rh = Math.min(key * 0.92f, (h * 0.94f - head - pad - relief) / rows);
        float pw = uw, ph = head + rows * rh + relief + pad * 0.7f;
        float pl = w * 0.5f - pw * 0.5f, pt = h * 0.5f - ph * 0.5f;
        pickerPanel.set(pl, pt, pl + pw, pt + ph);
        float inset = Math.max(3 * dp, Math.min(key, rh) * 0.12f);
        float gt = pt + head;
        for (int i = 0; i < Ctl.PICK_KEYS.length; i++) {
            float x = pl + pad + Ctl.PICK_X[i] * key;
            float y = gt + Ctl.PICK_ROW[i] * rh + (Ctl.PICK_ROW[i] > 0 ? relief : 0);
            pickerCell[i].set(x + inset * 0.5f, y + inset * 0.5f,
                    x + Ctl.PICK_W[i] * key - inset * 0.5f, y + rh - inset * 0.5f);
        }
    }

    // Accent colour by key group: hotkeys, the grave key, digits/letters/punctuation, the rest.
    private static int pickAccent(int k) {
        if (Ctl.pickIsHotkey(k)) return Ui.GREEN;
        int c = Ctl.pickCode(k);
        if (c == KeyEvent.KEYCODE_GRAVE) return 0xFFB8962F;
        if (Ctl.isCharKey(c)) return Ui.ACCENT;
        return 0xFF6B7480;
    }

    /**
     * Dims the whole screen, then draws the panel and the cells. Keys already placed are drawn
     * faded, matching editDown ignoring them. A label wider than 80% of its cell is scaled down to
     * fit.
     */
    private void drawPicker(Canvas canvas) {
        computePicker();
        float u = lu(), rad = lr();
        fill.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        shadowRect(canvas, pickerPanel, rad * 1.6f, Ui.BG, 0.85f);

        float pad = u * 0.55f;
        float ty = pickerPanel.top + u * 0.95f;
        menuP.setTextAlign(Paint.Align.LEFT);
        menuP.setTextSize(u * 0.80f * Ui.TEXT_SCALE);
        menuP.setColor(0xFFFFFFFF);
        canvas.drawText("Add a key", pickerPanel.left + pad, ty, menuP);
        menuP.setTextAlign(Paint.Align.RIGHT);
        menuP.setTextSize(u * 0.42f * Ui.TEXT_SCALE);
        menuP.setColor(Ui.VALUE);
        canvas.drawText("Tap outside to cancel", pickerPanel.right - pad, ty, menuP);
        menuP.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < pickerCell.length; i++) {
            String k = Ctl.PICK_KEYS[i][0];
            boolean used = cfg.find(Ctl.pickId(i)) != null;
            RectF c = pickerCell[i];
            float shadow = u * 0.088f * 0.6f;
            float sh = u * 0.118f * 0.6f;
            rf.set(c.left, c.top, c.right - shadow, c.bottom - sh);
            fill.setColor(withAlpha(Ui.SHADOW, used ? 70 : 200));
            menuRf.set(rf.left + shadow, rf.top + sh, rf.right + shadow, rf.bottom + sh);
            canvas.drawRoundRect(menuRf, rad, rad, fill);
            fill.setColor(withAlpha(Ui.DARK, used ? 90 : 255));
            canvas.drawRoundRect(rf, rad, rad, fill);
            fill.setColor(withAlpha(pickAccent(i), used ? 70 : 255));
            float strip = Math.max(2F, u * 0.06f);
            menuRf.set(rf.left + rad, rf.bottom - u * 0.11f, rf.right - rad, rf.bottom - u * 0.11f + strip);
            canvas.drawRoundRect(menuRf, strip * 0.5f, strip * 0.5f, fill);

            float ts = rf.height() * 0.42f * Ui.TEXT_SCALE;
            menuP.setTextSize(ts);
            float tw = menuP.measureText(k);
            if (tw > rf.width() * 0.80f) menuP.setTextSize(ts * rf.width() * 0.80f / tw);
            menuP.setColor(withAlpha(0xFFF1F2F4, used ? 90 : 255));
            menuP.getTextBounds("A", 0, 1, tb);
            canvas.drawText(k, rf.centerX(), rf.top + rf.height() * 0.46f + tb.height() * 0.5f, menuP);
        }
    }

    /**
     * Returns the first looking look pointer in ptrs order, which is the one drawn as the look
     * stick.
     */
    private Ptr activeLookPtr() {
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p != null && p.role == R_LOOK && p.looking) return p;
        }
        return null;
    }

    /**
     * The offset from the down point, normalized by the menu-stick radius and saturating at 1, is
     * applied with no dead zone. For example, r = 80 with a 40 px drag to the right holds (0.5,
     * 0).
     */
    private void driveLookStick(Ptr p) {
        float r = menuStickRadius();
        float dx = p.lastX - p.downX, dy = p.lastY - p.downY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float m = d > r ? 1f : (r > 0 ? d / r : 0f);
        float nx = d > 0 ? dx / d * m : 0, ny = d > 0 ? dy / d * m : 0;
        look.rightStickHold(nx, ny);
    }

    /**
     * Drawn around the down point, with the knob clamped to the ring. Opacity is floored at 0.35
     * so it stays visible with a faint overlay.
     */
    private void drawLookStick(Canvas canvas, Ptr p) {
        float r = menuStickRadius();
        float o = Math.max(0.35f, cfg.opacity);
        float bx = p.downX, by = p.downY;
        float dx = p.lastX - bx, dy = p.lastY - by;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float kx = p.lastX, ky = p.lastY;
        if (d > r) {
            kx = bx + dx / d * r;
            ky = by + dy / d * r;
        }

        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * o)));
        canvas.drawCircle(bx, by, r, fill);
        ring.setStrokeWidth(dp * 2);
        ring.setColor(withAlpha(0xFFF2EEE4, alpha(o)));
        canvas.drawCircle(bx, by, r - dp, ring);
        fill.setColor(withAlpha(0xFFF2EEE4, alpha(Math.min(1f, 1.1f * o))));
        canvas.drawCircle(kx, ky, r * 0.42f, fill);
    }

    /**
     * Converts a 0..1 opacity to a 0..255 alpha, clamping out-of-range input.
     */
    private int alpha(float a) {
        return Math.round(Math.max(0, Math.min(1, a)) * 255);
    }

    /**
     * The FPS box toggles FPS display rather than its own visibility and tells the host. Either
     * change is saved at once.
     */
    private void toggleEnabled(Ctl c) {
        if (c.type == Ctl.DISPLAY) {
            setShowFps(!showFps);
            try {
                host.onFpsToggled(showFps);
            } catch (Throwable ignored) {
            }
        } else {
            c.visible = !c.visible;
        }
        cfg.save();
        invalidate();
    }

    /**
     * The box size is the smaller of 0.42r and 13 dp, matching the badge hit area in onEditBadge.
     */
    private void drawEditCheck(Canvas canvas, float cxc, float cyc, float r, boolean on) {
        float s = Math.min(r * 0.42f, 13 * dp);
        rf.set(cxc - s, cyc - s, cxc + s, cyc + s);
        fill.setColor(on ? 0xE63DC46A : 0x66000000);
        canvas.drawRoundRect(rf, 0.30f * s, 0.30f * s, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(0xFFEDE6D6);
        canvas.drawRoundRect(rf, 0.30f * s, 0.30f * s, ring);
        if (on) {
            icon.setColor(0xFFFFFFFF);
            icon.setStrokeWidth(2.6f * dp);
            icon.setStyle(Paint.Style.STROKE);
            path.reset();
            path.moveTo(cxc - 0.45f * s, cyc);
            path.lineTo(cxc - 0.10f * s, cyc + 0.40f * s);
            path.lineTo(cxc + 0.50f * s, cyc - 0.40f * s);
            canvas.drawPath(path, icon);
            icon.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Drawn with the same size rule as the check box so custom controls show a delete badge in the
     * same spot.
     */
    private void drawEditDelete(Canvas canvas, float cxc, float cyc, float r) {
        float s = Math.min(r * 0.42f, 13 * dp);
        fill.setColor(0xE6D9443A);
        canvas.drawCircle(cxc, cyc, s, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(0xFFEDE6D6);
        canvas.drawCircle(cxc, cyc, s, ring);
        icon.setColor(0xFFFFFFFF);
        icon.setStrokeWidth(2.4f * dp);
        icon.setStyle(Paint.Style.STROKE);
        float k = s * 0.5f;
        canvas.drawLine(cxc - k, cyc - k, cxc + k, cyc + k, icon);
        canvas.drawLine(cxc - k, cyc + k, cxc + k, cyc - k, icon);
    }

    /**
     * Drawing objects shared by all draw methods. Each method sets the colour, stroke and style it
     * needs before use, since earlier calls leave them changed.
     */
    private final RectF rf = new RectF();
    private final Path path = new Path();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG),
            dash = new Paint(Paint.ANTI_ALIAS_FLAG), icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint main = new Paint(Paint.ANTI_ALIAS_FLAG), subP = new Paint(Paint.ANTI_ALIAS_FLAG),
            fpsP = new Paint(Paint.ANTI_ALIAS_FLAG), menuP = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The alpha is global opacity times control alpha, capped at 0.35 when hidden and floored at
     * 0.45 in edit mode. For example, opacity 0.6 gives a dark fill at 0.33 when idle and a
     * coloured fill at 0.71 when lit. A latched toggle gets a thicker ring and a dot above the
     * label.
     */
    private void drawButton(Canvas canvas, Ctl c, boolean h) {
        float a = cfg.opacity * c.alpha;
        if (h) a = Math.min(a, 0.35f);
        if (editMode) a = Math.max(a, 0.45f);
        boolean lit = c.pressed || (c.toggle && c.latched);
        float cx = cx(c), cy = cy(c), r = rad(c);

        if (editMode) {
            float ma = c.visible ? 0.6f : 0.25f;
            fill.setColor(withAlpha(c.color, alpha(ma * 0.5f)));
            canvas.drawCircle(cx, cy, r, fill);
            ring.setStrokeWidth(1.8f * dp);
            ring.setColor(withAlpha(c.color, alpha(ma)));
            canvas.drawCircle(cx, cy, r - ring.getStrokeWidth() * 0.5f, ring);
            int ta = alpha(Math.min(1f, ma * 1.5f));
            String lbl = c.label != null ? c.label : "";
            if (lbl.startsWith("@")) {
                drawIcon(canvas, lbl, cx, cy, r, withAlpha(0xFFF2EEE4, ta));
            } else if (lbl.length() > 0) {
                float ts = Math.max(11 * dp, Math.min(22 * dp, r * 0.62f));
                main.setTextSize(ts);
                float tw = main.measureText(lbl);
                if (tw > r * 1.5f) main.setTextSize(ts * r * 1.5f / tw);
                main.setColor(withAlpha(0xFFF2EEE4, ta));
                main.getTextBounds(lbl, 0, lbl.length(), tb);
                canvas.drawText(lbl, cx, cy + tb.height() * 0.5f, main);
            }
            if (c.custom) drawEditDelete(canvas, cx - 0.6f * r, cy + 0.6f * r, r);
            else drawEditCheck(canvas, cx - 0.6f * r, cy + 0.6f * r, r, c.visible);
            return;
        }

        fill.setColor(lit ? withAlpha(c.color, alpha(Math.min(1f, 0.20f + 0.85f * a)))
                : withAlpha(0xFF0B0B0D, alpha(0.55f * a)));
        canvas.drawCircle(cx, cy, r, fill);
        ring.setStrokeWidth(dp * (c.toggle && c.latched ? 3.2f : 1.8f));
        ring.setColor(withAlpha(c.color, alpha(Math.min(1f, 1.25f * a))));
        canvas.drawCircle(cx, cy, r - ring.getStrokeWidth() * 0.5f, ring);

        float mainSize = Math.max(11 * dp, Math.min(22 * dp, r * 0.62f));
        main.setTextSize(mainSize);
        main.setColor(withAlpha(lit ? 0xFFFFFFFF : 0xFFF2EEE4, alpha(Math.min(1f, a * 1.5f + 0.1f))));
        String label = c.label != null ? c.label : "";
        if (label.startsWith("@")) {
            drawIcon(canvas, label, cx, cy, r, withAlpha(lit ? 0xFFFFFFFF : 0xFFF2EEE4, alpha(Math.min(1f, a * 1.5f + 0.1f))));
            if (c.toggle && c.latched) {
                fill.setColor(withAlpha(0xFFFFFFFF, alpha(Math.min(1f, a * 1.5f + 0.1f))));
                canvas.drawCircle(cx, cy - r * 0.72f, dp * 2.6f, fill);
            }
            return;
        }
        float tw = main.measureText(label);
        if (tw > r * 1.5f) main.setTextSize(mainSize * r * 1.5f / tw);
        // An empty label is measured as "A" so the bounds are never taken from an empty range.
        main.getTextBounds(label.length() == 0 ? "A" : label, 0, Math.max(1, label.length()), tb);
        if (label.length() > 0) canvas.drawText(label, cx, cy + tb.height() * 0.5f, main);

        if (c.toggle && c.latched) {
            fill.setColor(withAlpha(0xFFFFFFFF, alpha(Math.min(1f, a * 1.5f + 0.1f))));
            canvas.drawCircle(cx, cy - r * 0.72f, dp * 2.6f, fill);
        }
    }

    /**
     * Labels starting with "@" name vector icons drawn in the label colour; an unknown "@" name
     * draws nothing.
     */
    private void drawIcon(Canvas canvas, String label, float cx, float cy, float r, int color) {

        float s = r * 0.42f;
        fill.setColor(color);
        icon.setColor(color);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeWidth(Math.max(dp * 1.6f, r * 0.08f));
        if (label.equals("@up") || label.equals("@down") || label.equals("@left") || label.equals("@right")) {
            path.reset();
            if (label.equals("@up")) {
                path.moveTo(cx, cy - s);
                path.lineTo(cx + s, cy + 0.6f * s);
                path.lineTo(cx - s, cy + 0.6f * s);
            } else if (label.equals("@down")) {
                path.moveTo(cx, cy + s);
                path.lineTo(cx + s, cy - 0.6f * s);
                path.lineTo(cx - s, cy - 0.6f * s);
            } else if (label.equals("@left")) {
                path.moveTo(cx - s, cy);
                path.lineTo(cx + 0.6f * s, cy - s);
                path.lineTo(cx + 0.6f * s, cy + s);
            } else {
                path.moveTo(cx + s, cy);
                path.lineTo(cx - 0.6f * s, cy - s);
                path.lineTo(cx - 0.6f * s, cy + s);
            }
            path.close();
            canvas.drawPath(path, fill);
        } else if (label.equals("@gear")) {
            float ro = s * 1.18f, ri = s * 0.84f, hub = s * 0.42f, tooth = 0.1649336f;
            path.reset();
            // Even-odd fill makes the hub circle a hole in the gear. The fill type is set back to
            // WINDING afterwards because the path is shared.
            path.setFillType(Path.FillType.EVEN_ODD);
            final int n = 8;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n - tooth, a1 = i * Math.PI * 2 / n + tooth,
                        a2 = i * Math.PI * 2 / n + Math.PI * 2 / n - tooth;
                float x0 = cx + (float) Math.cos(a0) * ro, y0 = cy + (float) Math.sin(a0) * ro;
                float x1 = cx + (float) Math.cos(a1) * ro, y1 = cy + (float) Math.sin(a1) * ro;
                float x2 = cx + (float) Math.cos(a1) * ri, y2 = cy + (float) Math.sin(a1) * ri;
                float x3 = cx + (float) Math.cos(a2) * ri, y3 = cy + (float) Math.sin(a2) * ri;
                if (i == 0) path.moveTo(x0, y0);
                else path.lineTo(x0, y0);
                path.lineTo(x1, y1);
                path.lineTo(x2, y2);
                path.lineTo(x3, y3);
            }
            path.close();
            path.addCircle(cx, cy, hub, Path.Direction.CCW);
            icon.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, icon);
            path.setFillType(Path.FillType.WINDING);
            icon.setStyle(Paint.Style.STROKE);
        } else if (label.equals("@kbd")) {
            rf.set(cx - 1.2f * s, cy - 0.75f * s, cx + 1.2f * s, cy + 0.75f * s);
            canvas.drawRoundRect(rf, 0.2f * s, 0.2f * s, icon);
            for (int ry = 0; ry < 2; ry++)
                for (int rx = 0; rx < 4; rx++) {
                    float kx = cx - 0.78f * s + rx * 0.52f * s, ky = cy - 0.35f * s + ry * 0.42f * s;
                    float k = s * 0.32f;
                    canvas.drawRect(kx - k * 0.35f, ky - k * 0.3f, kx + k * 0.35f, ky + k * 0.3f, fill);
                }
            canvas.drawRect(cx - 0.55f * s, cy + 0.42f * s, cx + 0.55f * s, cy + 0.55f * s, fill);
        } else if (label.equals("@eye")) {
            rf.set(cx - 1.15f * s, cy - 0.7f * s, cx + 1.15f * s, cy + 0.7f * s);
            path.reset();
            path.moveTo(cx - 1.15f * s, cy);
            path.quadTo(cx, cy - 1.3f * s, cx + 1.15f * s, cy);
            path.quadTo(cx, cy + 1.3f * s, cx - 1.15f * s, cy);
            path.close();
            canvas.drawPath(path, icon);
            canvas.drawCircle(cx, cy, 0.38f * s, fill);
            // The eye icon gains a slash while the controls are hidden.
            if (hidden()) canvas.drawLine(cx - s, cy + 0.8f * s, cx + s, cy - 0.8f * s, icon);
        }
    }

    /**
     * An idle stick is drawn at its configured spot with dimmer rings: 0.6 for floating, 0.85 for
     * fixed. An active stick is drawn at its base, with the knob clamped to the ring and turning
     * gold while sprinting. The drawn knob is recorded for move throttling.
     */
    private void drawStick(Canvas canvas, Ctl c) {
        float a = cfg.opacity * c.alpha;
        if (editMode) a = Math.max(a, 0.45f);
        float r = rad(c);

        boolean active = stickPtr != null && !editMode;
        float bx = active ? baseX : cx(c);
        float by = active ? baseY : cy(c);
        float kx = active ? knobX : bx, ky = active ? knobY : by;
        if (active) {
            float dx = kx - bx, dy = ky - by;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d > r) {
                kx = bx + dx / d * r;
                ky = by + dy / d * r;
            }
        }
        float ro = active ? 1f : (cfg.floatingStick ? 0.6f : 0.85f);

        if (editMode) {
            float ma = c.visible ? 0.6f : 0.25f;
            fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.5f * ma)));
            canvas.drawCircle(bx, by, r, fill);
            ring.setStrokeWidth(2 * dp);
            ring.setColor(withAlpha(c.color, alpha(ma)));
            canvas.drawCircle(bx, by, r - dp, ring);
            drawEditCheck(canvas, bx - 0.6f * r, by + 0.6f * r, r, c.visible);
            return;
        }

        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * a * ro)));
        canvas.drawCircle(bx, by, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(c.color, alpha(1.1f * a * ro)));
        canvas.drawCircle(bx, by, r - dp, ring);
        float kr = r * 0.42f;
        fill.setColor(withAlpha(sprintByStick ? 0xFFE6C440 : c.color,
                alpha(Math.min(1f, (active ? 1.1f : 0.8f) * a * ro))));
        canvas.drawCircle(kx, ky, kr, fill);
        lastDrawnKnobX = kx;
        lastDrawnKnobY = ky;
    }

    /**
     * rDrawnX/rDrawnY record the raw knob position, which the throttle check in move compares
     * against.
     */
    private void drawMenuStick(Canvas canvas) {
        float r = menuStickRadius();
        float o = Math.max(0.35f, cfg.opacity);
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float kx = rKnobX, ky = rKnobY;
        if (d > r) {
            kx = rBaseX + dx / d * r;
            ky = rBaseY + dy / d * r;
        }
        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * o)));
        canvas.drawCircle(rBaseX, rBaseY, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(0xFF5FA8E0, alpha(Math.min(1f, 1.1f * o))));
        canvas.drawCircle(rBaseX, rBaseY, r - dp, ring);
        fill.setColor(withAlpha(0xFF5FA8E0, alpha(Math.min(1f, 1.1f * o))));
        canvas.drawCircle(kx, ky, r * 0.42f, fill);
        rDrawnX = rKnobX;
        rDrawnY = rKnobY;
    }

    /**
     * Before any sample arrives, placeholder lines are shown. Compact mode keeps only the first
     * line. The width is at least that of sample text, so the box does not jitter as digits
     * change. The box is clamped inside the safe area, and edit mode shows its check box instead
     * of text.
     */
    private void drawFps(Canvas canvas, Ctl c) {
        String[] lines = fpsLines;
        if (lines == null) {

            lines = new String[]{"-- FPS", "CPU --", "GPU --", "RAM --"};
        }
        if (!fpsFull && lines.length > 1) lines = new String[]{lines[0]};
        float r = rad(c);
        float ts = Math.max(9 * dp, r * 0.58f);
        fpsP.setTextSize(ts);
        float pad = ts * 0.45f, lh = ts * 1.3f;
        float tw = 0;
        for (String s : lines) tw = Math.max(tw, fpsP.measureText(s));
        tw = Math.max(tw, fpsP.measureText(fpsFull ? "CPU 100%" : "000 FPS"));
        float w = tw + pad * 2, h = lh * lines.length + pad;

        float fx = Math.max(safeL + w / 2, Math.min(getWidth() - safeR - w / 2, cx(c)));
        float fy = Math.max(safeT + h / 2, Math.min(getHeight() - safeB - h / 2, cy(c)));
        float a = editMode ? Math.max(c.alpha, 0.6f) : c.alpha;

        rf.set(fx - w / 2, fy - h / 2, fx + w / 2, fy + h / 2);
        fill.setColor(withAlpha(0xFF0B0B0D, alpha((editMode ? 0.5f : a) * 0.55f)));
        canvas.drawRoundRect(rf, pad * 1.3f, pad * 1.3f, fill);
        if (editMode) {
            drawEditCheck(canvas, fx, fy, Math.min(w, h) * 0.3f, showFps);
        } else {
            fpsP.setColor(withAlpha(0xFFF2EEE4, alpha(a)));
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], rf.left + pad, rf.top + pad / 2 + (i + 0.75f) * lh, fpsP);
            }
        }
    }

    private void startSprintJump(long now) {
        sjStart = now;
        sjPulse = true;
        stSprintJump++;
        ui.removeCallbacks(sjTick);
        ui.postDelayed(sjTick, pulseMs());
    }

    /**
     * During the pulse window the jump bit flips every 1.5 frames, clamped to 30..80 ms. After
     * that it clears and a single tick is scheduled just past SJ_END_MS to finish. Each step
     * pushes the pad at once.
     */
    private final Runnable sjTick = new Runnable() {
        @Override
        public void run() {
            if (sjStart == 0) return;
            long e = SystemClock.uptimeMillis() - sjStart;
            if (e >= SJ_END_MS) {
                sjStart = 0;
                sjPulse = false;
                pushPad();
            } else if (e >= SJ_PULSE_MS) {
                sjPulse = false;
                pushPad();

                ui.postDelayed(this, SJ_END_MS - e + 1);
            } else {
                sjPulse = !sjPulse;
                pushPad();
                ui.postDelayed(this, pulseMs());
            }
        }
    };

    /**
     * Replaces the top byte of the colour with a, which is expected to be 0..255.
     */
    private static int withAlpha(int rgb, int a) {
        return (rgb & 0x00FFFFFF) | (a << 24);
    }
}
