/*
 * Shows a settings card at the screen's start edge that edits a TouchConfig in place. open
 * rebuilds the whole card from the current config values before showing it. Each control writes
 * one config field and calls onSettingsChanged so the host can apply it immediately. close hides
 * the panel, saves the config and reports onClosed. The chosen tab is static, so reopening, or a
 * new panel, starts on the last tab used.
 */
package com.tj.oblivion;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SettingsPanel extends FrameLayout {

    /**
     * Callbacks to the host. onSettingsChanged fires after each edit, and the others fire for the
     * buttons that need work outside this panel.
     */
    interface Listener {
        void onSettingsChanged();
        void onClosed();
        void onEditLayout();
        void onResetLayout();
        void onKeyboard();
    }

    private final TouchConfig cfg;
    private final Listener listener;
    private final LinearLayout card;
    private ScrollView scroll;

    /**
     * Index into TABS. Any value above 2 shows the Controls tab.
     */
    private static int sTab = 0;
    private static final String[] TABS = {"Layout", "Look", "Gyro", "Controls"};

    /**
     * Starts hidden, and the panel itself is not clickable, while the card is clickable so touches
     * on its empty areas stop at the card. The 380 dp width is replaced by the first build.
     */
    SettingsPanel(Context ctx, TouchConfig cfg, Listener listener) {
        super(ctx);
        this.cfg = cfg;
        this.listener = listener;
        setVisibility(GONE);
        setClickable(false);
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        addView(card, new LayoutParams(Ui.dp(ctx, 380), LayoutParams.MATCH_PARENT));
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * Rebuilding on every open makes the controls show config values changed elsewhere since the
     * last open.
     */
    void open() {
        build();
        setVisibility(VISIBLE);
    }

    /**
     * The guard keeps a second close from saving and notifying again.
     */
    void close() {
        if (!isOpen()) return;
        setVisibility(GONE);
        cfg.save();
        listener.onClosed();
    }

    private void changed() { listener.onSettingsChanged(); }

    /**
     * Clears the card and recreates the header, tabs, scrolling body, divider and hint. Tab
     * switches and resets call it again, so everything is rebuilt rather than updated in place.
     */
    private void build() {
        final Context ctx = getContext();
        final float u = Ui.u(ctx);
        final int L = Math.round(u * 0.55f);
        final int T = Math.round(u * 0.35f);
        final int xR = Math.round(u * 0.088f);
        final int xB = Math.round(u * 0.118f);

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The width is 46% of the screen but at least 340 dp, then capped at the screen width
        // minus one u. On a 2000 px screen where 340 dp is 680 px, 920 px is used unless that cap
        // is smaller.
        int w = Math.min(Math.max(Ui.dp(ctx, 340), Math.round(dm.widthPixels * 0.46f)),
                dm.widthPixels - Math.round(u));
        LayoutParams lp = new LayoutParams(w, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        int gap = Math.round(u * 0.4f);
        lp.setMargins(Math.round(u * 0.5f), gap, 0, gap);
        card.setLayoutParams(lp);
        card.setBackground(Ui.panelBg(ctx));
        // xR and xB add extra right and bottom padding beyond the base L and T.
        card.setPadding(L, T, L + xR, Math.round(u * 0.2f) + xB);
        card.removeAllViews();

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.label(ctx, "Touch & look", 0.95f, 0xFFFFFFFF),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(Ui.button(ctx, "Done", Ui.GREEN, 0xFFFFFFFF, 1.05f, new OnClickListener() {
            @Override public void onClick(View v) { close(); }
        }), new LinearLayout.LayoutParams(Math.round(u * 2.4f) + xR, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(head);

        View spacer = new View(ctx);
        card.addView(spacer, new LinearLayout.LayoutParams(1, Math.round(u * 0.2f)));

        // Rebuilds only when a different tab is picked, so tapping the current tab changes
        // nothing.
        card.addView(Ui.tabs(ctx, TABS, sTab, new Ui.IntSink() {
            @Override public void set(int v) {
                if (v != sTab) { sTab = v; build(); }
            }
        }));

        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setPadding(0, Math.round(u * 0.2f), 0, 0);
        scroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view take the space left between the tabs and
        // the hint.
        card.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        switch (sTab) {
            case 0:  buildLayout(ctx, body);    break;
            case 1:  buildLook(ctx, body);      break;
            case 2:  buildGyro(ctx, body);      break;
            default: buildControls(ctx, body);  break;
        }

        View div = new View(ctx);
        div.setBackgroundColor(0x1FFFFFFF);
        // At least one pixel high, even where 0.6 dp rounds to 0.
        card.addView(div, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, Ui.dp(ctx, 0.6f))));
        TextView hint = Ui.label(ctx,
                "The right side of the screen stays live: swipe there to feel a change.",
                0.40f, Ui.VALUE);
        hint.setPadding(Math.round(u * 0.12f), Math.round(u * 0.30f),
                0, Math.round(u * 0.10f));
        card.addView(hint);
    }

    private void buildLayout(Context ctx, LinearLayout c) {
        float u = Ui.u(ctx);
        LinearLayout wide = Ui.row(ctx);
        wide.setPadding(0, Math.round(u * 0.10f), 0, 0);
        wide.addView(Ui.button(ctx, "Edit layout", Ui.BTN, 0xFFFFFFFF, 1.15f, new OnClickListener() {
            @Override public void onClick(View v) {
                // Hides the panel directly instead of calling close, so cfg is saved but onClosed
                // is not sent before onEditLayout.
                setVisibility(GONE);
                cfg.save();
                listener.onEditLayout();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        wide.addView(new View(ctx), new LinearLayout.LayoutParams(Math.round(u * 0.2f), 1));
        wide.addView(Ui.button(ctx, "Reset layout", Ui.DARK, 0xFFF1F2F4, 1.15f, new OnClickListener() {
            @Override public void onClick(View v) {
                // The host resets the layout first, then build redraws the panel from the
                // resulting config.
                listener.onResetLayout();
                build();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        c.addView(wide);

        Ui.note(ctx, c, "Drag a control to move it, pinch to resize, tap its box to turn it on or off. "
                + "+ adds any keyboard key.");

        Ui.slider(ctx, c, "Opacity", 0.05f, 1.0f, cfg.opacity, false, "%.0f%%", 100f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.opacity = v; changed(); }
        });
        Ui.slider(ctx, c, "Size (all controls)", 0.5f, 2.0f, cfg.scale, false, "%.0f%%", 100f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.scale = v; changed(); }
        });
    }

    private void buildLook(Context ctx, LinearLayout c) {
        // Created before the mode control because that control's callback shows or hides it. It is
        // added after the sensitivity slider so it appears below it.
        LinearLayout swipeBox = new LinearLayout(ctx);
        swipeBox.setOrientation(LinearLayout.VERTICAL);

        Ui.cycle(ctx, c, "Right-hand look", new String[]{"Swipe", "Right stick"},
                cfg.lookMode == 1 ? 1 : 0, new Ui.IntSink() {
            @Override public void set(int v) {
                cfg.lookMode = v;
                swipeBox.setVisibility(v == 0 ? VISIBLE : GONE);
                changed();
            }
        });
        Ui.slider(ctx, c, "Look sensitivity", 0.1f, 5.0f, cfg.lookSens, true, "%.2fx", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.lookSens = v; changed(); }
        });

        c.addView(swipeBox);
        Ui.section(ctx, swipeBox, "Swipe only");
        Ui.slider(ctx, swipeBox, "Vertical sensitivity", 0.2f, 2.0f, cfg.lookVRatio, false,
                "%.0f%%", 100f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.lookVRatio = v; changed(); }
        });
        Ui.slider(ctx, swipeBox, "Smoothing", 0f, 30f, cfg.lookSmoothMs, false, "%.0f ms", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.lookSmoothMs = v; changed(); }
        });
        // Any lookMode other than 1 is treated as Swipe here and in the mode control's starting
        // index.
        swipeBox.setVisibility(cfg.lookMode == 1 ? GONE : VISIBLE);
    }

    private void buildGyro(Context ctx, LinearLayout c) {
        // Only the displayed choice is clamped to 0..2. A stored 5 shows "While touching", but
        // cfg.gyroMode stays 5 until the user picks a value.
        Ui.cycle(ctx, c, "Gyro aim", new String[]{"Off", "Always", "While touching"},
                Math.max(0, Math.min(2, cfg.gyroMode)), new Ui.IntSink() {
            @Override public void set(int v) { cfg.gyroMode = v; changed(); }
        });
        Ui.slider(ctx, c, "Gyro sensitivity", 0.2f, 4.0f, cfg.gyroSens, true, "%.2fx", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.gyroSens = v; changed(); }
        });
        Ui.check(ctx, c, "Invert gyro left/right", cfg.gyroInvX, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.gyroInvX = v; changed(); }
        });
        Ui.check(ctx, c, "Invert gyro up/down", cfg.gyroInvY, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.gyroInvY = v; changed(); }
        });
    }

    private void buildControls(Context ctx, LinearLayout c) {
        float u = Ui.u(ctx);
        Ui.check(ctx, c, "Vibrate on press", cfg.haptics, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.haptics = v; changed(); }
        });
        Ui.check(ctx, c, "Hide controls while a controller is connected", cfg.hideWithPad,
                new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.hideWithPad = v; changed(); }
        });
        // Reads and writes go through fpsMode and setFpsMode instead of a plain field.
        Ui.cycle(ctx, c, "FPS counter", new String[]{"Off", "Enabled", "Full"}, cfg.fpsMode(),
                new Ui.IntSink() {
            @Override public void set(int v) { cfg.setFpsMode(v); changed(); }
        });
        Ui.nav(ctx, c, "On-screen keyboard", new OnClickListener() {
            @Override public void onClick(View v) { listener.onKeyboard(); }
        });
        Ui.note(ctx, c, "Move or resize the FPS counter in Edit layout.");

        LinearLayout wide = Ui.row(ctx);
        wide.setPadding(0, Math.round(u * 0.10f), 0, 0);
        wide.addView(Ui.button(ctx, "Reset everything", Ui.DARK, Ui.WARN, 1.05f, new OnClickListener() {
            @Override public void onClick(View v) {
                // Resets the config, lets the host reset its layout, reports the change, then
                // rebuilds so every control shows the restored values.
                cfg.resetAll();
                listener.onResetLayout();
                changed();
                build();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f));
        // Weighted spacer that keeps the button to about 55% of the row.
        wide.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 0.45f));
        c.addView(wide);
    }

    /**
     * Not consuming touches lets those outside the card reach views beneath, which the hint relies
     * on.
     */
    @Override public boolean onTouchEvent(MotionEvent e) { return false; }
}
