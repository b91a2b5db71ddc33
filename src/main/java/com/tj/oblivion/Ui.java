/*
 * Builds the app's Android views in code, sizing each one from u(), a sixteenth of the screen's
 * shorter side. The row builders (check, cycle, nav, slider) append a finished row to a section
 * LinearLayout the caller passes in, and they report user changes through the IntSink, BoolSink
 * and FloatSink callbacks instead of holding settings themselves. Labels share one typeface, which
 * font() loads on first use and keeps in sFont. The slider maps float values onto a 0..1000
 * SeekBar through the paired toBar and fromBar conversions.
 */
package com.tj.oblivion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Builders for the app's hand-drawn controls: buttons, tabs, setting rows,
 * checkboxes, cyclers and sliders, all sized from a single screen unit.
 */
final class Ui {

    // Palette.
    static final int BG        = 0xFF141217;
    static final int DARK      = 0xFF1C212A;
    static final int BTN       = 0xFF2E6A44;
    static final int BTN_DOWN  = 0xFF3A8C55;
    static final int GREEN     = 0xFF2B7344;
    static final int ACCENT    = 0xFF5FAE70;
    static final int TICK      = 0xFF0D1016;
    static final int SHADOW    = 0xFF08080B;
    static final int TAB_ON    = 0xFFF1F2F4;
    static final int TAB_OFF   = 0xFF6B7480;
    static final int TAB_BOX   = 0xFF14261A;

    static final int TEXT      = 0xFFEDEBE4;
    static final int DIM       = 0xFFB9B5AC;
    static final int VALUE     = 0xFF9499A1;

    // Extra scale applied to every label's text size.
    static final float TEXT_SCALE = 1.08f;

    static final int ROWSEL    = 0xFF1A2720;
    static final int TRACK     = 0xFF2A4032;
    static final int WARN      = 0xFFE6966E;
    static final int BOX_OFF   = 0xFF242932;

    /**
     * Null until the first font() call, then reused by every label.
     */
    private static Typeface sFont;

    private Ui() {}

    /**
     * Converts density-independent units to whole pixels, rounding to nearest; 0.6 at density 2.0
     * gives 1.2, which rounds to 1.
     */
    static int dp(Context c, float d) {
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The unit every sizing decision hangs off: a sixteenth of the short axis.
     */
    static float u(Context c) {
        // Taking the shorter side keeps the unit the same in portrait and landscape; a 1080x2400
        // screen gives 1080 / 16 = 67.5 px.
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        return Math.min(m.widthPixels, m.heightPixels) / 16f;
    }

    // Corner radius shared by buttons and panels.
    static float btnR(Context c) { return u(c) * 0.176f; }

    /**
     * Tries the bundled asset once; any failure falls back to the system condensed sans, and
     * either result is cached so later calls skip the asset lookup.
     */
    static Typeface font(Context c) {
        if (sFont == null) {
            try {
                sFont = Typeface.createFromAsset(c.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            } catch (Throwable t) {
                sFont = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            }
        }
        return sFont;
    }

    /**
     * Keeps only the RGB channels of rgb and substitutes the given alpha, so color(0x80, ACCENT)
     * yields 0x805FAE70.
     */
    static int color(int alpha, int rgb) {
        return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    static GradientDrawable rrect(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(r);
        return d;
    }

    // A rounded fill over a solid shadow of the same shape, offset down and to the right.
    static Drawable shadowed(Context c, int fill, float r) {
        // With u = 67.5 the offsets are dx = round(5.94) = 6 and dy = round(7.97) = 8 px.
        final float u = u(c);
        final int dx = Math.round(u * 0.088f), dy = Math.round(u * 0.118f);
        LayerDrawable l = new LayerDrawable(new Drawable[]{
            rrect(SHADOW, r),
            rrect(fill, r),
        });
        // The shadow is inset from the top-left and the fill from the bottom-right, so both keep
        // the same size and the shadow peeks out only below and to the right.
        l.setLayerInset(0, dx, dy, 0, 0);
        l.setLayerInset(1, 0, 0, dx, dy);
        return l;
    }

    /** A label in our font, sized in pixels as a fraction of u(). */
    static TextView label(Context c, String s, float scale, int col) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTypeface(font(c));
        t.setTextColor(col);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(c) * scale * TEXT_SCALE);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Panels round their corners 1.6 times as much as buttons.
     */
    static Drawable panelBg(Context c) {
        return shadowed(c, BG, btnR(c) * 1.6f);
    }

    static TextView button(Context c, String text, int color, int onColor,
                           float scale, View.OnClickListener l) {
        TextView t = label(c, text, 0.46f * scale, onColor);
        t.setGravity(Gravity.CENTER);

        final float r = btnR(c);
        final float u = u(c);
        // The pressed colour is matched against known palette fills; any other fill falls back to
        // a dark grey pressed state.
        int down = (color == BTN) ? BTN_DOWN
                 : (color == GREEN) ? 0xFF358A53
                 : 0xFF262C37;

        StateListDrawable s = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so the pressed state must come before
        // the empty catch-all or it would never show.
        s.addState(new int[]{ android.R.attr.state_pressed }, shadowed(c, down, r));
        s.addState(new int[]{ }, shadowed(c, color, r));
        t.setBackground(s);

        // The right and bottom padding also cover the shadow's offset.
        final int padX = Math.round(u * 0.088f), padY = Math.round(u * 0.118f);
        t.setPadding(Math.round(u * 0.5f), 0, Math.round(u * 0.5f) + padX, padY);
        // TextView and View keep separate minimums, so both are set to make the height hold.
        t.setMinHeight(Math.round(u * scale) + padY);
        t.setMinimumHeight(Math.round(u * scale) + padY);
        t.setClickable(true);
        t.setOnClickListener(l);
        return t;
    }

    static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    // --- Tabs ----------------------------------------------------------------
    interface IntSink { void set(int i); }

    /**
     * Lays the titles out as equal-weight tabs one unit tall over a thin rule; a tap only reports
     * its index, so the caller must rebuild with the new selected value to move the highlight, and
     * an out-of-range selected leaves every tab unhighlighted.
     */
    static LinearLayout tabs(Context c, String[] titles, int selected, final IntSink sink) {
        LinearLayout wrap = new LinearLayout(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = row(c);
        final float u = u(c);
        final float r = btnR(c);
        for (int i = 0; i < titles.length; ++i) {
            final boolean on = (i == selected);
            TextView t = label(c, titles[i], 0.52f, on ? TAB_ON : TAB_OFF);
            t.setGravity(Gravity.CENTER);
            if (on) {
                LayerDrawable l = new LayerDrawable(new Drawable[]{
                    rrect(TAB_BOX, r),
                    rrect(ACCENT, u * 0.03f),
                });
                // The accent underline sits at the bottom, inset by the corner radius on each side
                // so it clears the rounded corners and raised by 0.03u; it is at least 2 px tall.
                l.setLayerGravity(1, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
                l.setLayerHeight(1, Math.max(2, Math.round(u * 0.07f)));
                l.setLayerInset(1, Math.round(r), 0, Math.round(r), Math.round(u * 0.03f));
                t.setBackground(l);
            }
            final int idx = i;
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { sink.set(idx); } });
            bar.addView(t, new LinearLayout.LayoutParams(0, Math.round(u), 1));
        }
        wrap.addView(bar);
        View rule = new View(c);
        rule.setBackgroundColor(0x30FFFFFF);
        // At least 1 px, so the rule survives low densities where dp() would round to 0.
        wrap.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.6f))));
        return wrap;
    }

    // --- Rows ----------------------------------------------------------------
    static Drawable rowBg(Context c) {
        // Pressed: a highlight fill with an accent bar down the left edge. Idle: transparent.
        LayerDrawable bar = new LayerDrawable(new Drawable[]{
            new ColorDrawable(ROWSEL),
            new ColorDrawable(ACCENT),
        });
        // The accent strip hugs the left edge at 0.09u wide and fills the full row height.
        bar.setLayerGravity(1, Gravity.FILL_VERTICAL | Gravity.LEFT);
        bar.setLayerWidth(1, Math.round(u(c) * 0.09f));
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{ android.R.attr.state_pressed }, bar);
        // The empty state set matches everything, so it must stay after the pressed entry.
        d.addState(new int[]{ }, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /**
     * Adds a row of height u*sd to sec, with the label taking all spare width through weight 1, so
     * any view the caller appends afterwards lands at the right edge.
     */
    private static LinearLayout baseRow(Context c, LinearLayout sec, String label, float sd) {
        LinearLayout r = row(c);
        final float u = u(c);
        r.setBackground(rowBg(c));
        r.setPadding(Math.round(u * 0.12f), 0, Math.round(u * 0.22f), 0);

        r.addView(label(c, label, 0.55f, TEXT),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sec.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(u * sd)));
        return r;
    }

    static void section(Context c, LinearLayout sec, String title) {
        // Upper-casing with Locale.US keeps the titles the same regardless of the device's
        // language rules.
        TextView t = label(c, title.toUpperCase(Locale.US), 0.36f, VALUE);
        t.setLetterSpacing(0.04f);
        final float u = u(c);
        t.setPadding(Math.round(u * 0.12f), Math.round(u * 0.22f), 0, Math.round(u * 0.08f));
        sec.addView(t);
    }

    static TextView note(Context c, LinearLayout sec, String text) {
        TextView t = label(c, text, 0.40f, DIM);
        final float u = u(c);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(Math.round(u * 0.12f), Math.round(u * 0.12f), Math.round(u * 0.12f), Math.round(u * 0.20f));
        sec.addView(t);
        return t;
    }

    interface BoolSink { void set(boolean v); }

    /** A drawn checkbox: a filled square, with a tick stroked over it when on. */
    static final class CheckView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        boolean on;

        CheckView(Context c, boolean on) {
            super(c);
            this.on = on;
        }

        @Override protected void onDraw(Canvas cv) {
            // Draws a square whose side is the view's shorter dimension, anchored at the top-left;
            // the tick's three points are fractions of that side.
            final float s = Math.min(getWidth(), getHeight());
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? ACCENT : BOX_OFF);
            cv.drawRect(0, 0, s, s, p);
            if (!on) return;

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s * 0.16f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(TICK);
            path.reset();
            path.moveTo(s * 0.22f, s * 0.52f);
            path.lineTo(s * 0.42f, s * 0.72f);
            path.lineTo(s * 0.79f, s * 0.29f);
            cv.drawPath(path, p);
        }
    }

    /** A drawn triangle arrow; dir -1 points left, 1 points right. */
    static final class ArrowView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int dir;

        ArrowView(Context c, int dir) {
            super(c);
            this.dir = dir;
            p.setColor(ACCENT);
            setClickable(true);
        }

        @Override protected void onDraw(Canvas cv) {
            final float cx = getWidth() * 0.5f;
            final float cy = getHeight() * 0.5f;
            // Sized from u() rather than the view, so arrows look the same in rows of any height.
            final float a = u(getContext()) * 0.14f;
            path.reset();
            path.moveTo(cx - dir * a * 0.45f, cy - a);
            path.lineTo(cx - dir * a * 0.45f, cy + a);
            path.lineTo(cx + dir * a * 0.55f, cy);
            path.close();
            cv.drawPath(path, p);
        }
    }

    /**
     * The whole row toggles the box, then redraws it and reports the new value.
     */
    static void check(Context c, LinearLayout sec, String label, boolean v, final BoolSink sink) {
        LinearLayout r = baseRow(c, sec, label, 1.0f);
        final CheckView ck = new CheckView(c, v);
        final int sz = Math.round(u(c) * 0.58f);
        r.addView(ck, new LinearLayout.LayoutParams(sz, sz));
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                ck.on = !ck.on;
                ck.invalidate();
                sink.set(ck.on);
            }
        });
    }

    /**
     * Shows opts[v] between two arrows; the right arrow and a tap anywhere on the row step
     * forward, the left arrow steps back, and both wrap around.
     */
    static void cycle(Context c, LinearLayout sec, String label, final String[] opts,
                      int v, final IntSink sink) {
        LinearLayout r = baseRow(c, sec, label, 1.0f);
        // v is clamped into 0..opts.length-1; the index lives in a one-element array so the
        // listeners below can change it.
        final int[] cur = { Math.max(0, Math.min(opts.length - 1, v)) };
        final TextView mid = label(c, opts[cur[0]], 0.55f, VALUE);
        final float u = u(c);
        final int ar = Math.round(u * 0.60f);

        ArrowView l = new ArrowView(c, -1);
        ArrowView rr = new ArrowView(c, 1);
        mid.setPadding(Math.round(u * 0.12f), 0, Math.round(u * 0.12f), 0);
        r.addView(l, new LinearLayout.LayoutParams(ar, LinearLayout.LayoutParams.MATCH_PARENT));
        r.addView(mid);
        r.addView(rr, new LinearLayout.LayoutParams(ar, LinearLayout.LayoutParams.MATCH_PARENT));

        final View.OnClickListener step = new View.OnClickListener() {
            @Override public void onClick(View x) {
                cur[0] = (cur[0] + 1) % opts.length;
                mid.setText(opts[cur[0]]);
                sink.set(cur[0]);
            }
        };
        l.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Adding opts.length first keeps the operand non-negative, since Java's % keeps
                // the sign; with 3 options at index 0 this gives (0+3-1)%3 = 2.
                cur[0] = (cur[0] + opts.length - 1) % opts.length;
                mid.setText(opts[cur[0]]);
                sink.set(cur[0]);
            }
        });
        rr.setOnClickListener(step);
        r.setOnClickListener(step);
    }

    static void nav(Context c, LinearLayout sec, String label, View.OnClickListener l) {
        LinearLayout r = baseRow(c, sec, label, 1.0f);
        ArrowView a = new ArrowView(c, 1);
        // A non-clickable child does not consume the touch, so it reaches the row's listener.
        a.setClickable(false);          // the ROW takes the click
        r.addView(a, new LinearLayout.LayoutParams(Math.round(u(c) * 0.60f),
                LinearLayout.LayoutParams.MATCH_PARENT));
        r.setOnClickListener(l);
    }

    /** A labelled slider over [lo,hi], mapped linearly or logarithmically onto 0..1000. */
    static SeekBar slider(Context c, LinearLayout sec, String label, final float lo,
                          final float hi, float v, final boolean log, final String fmt,
                          final float shownScale, final FloatSink sink) {
        final float u = u(c);
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Math.round(u * 0.12f), Math.round(u * 0.18f), Math.round(u * 0.22f), Math.round(u * 0.10f));

        LinearLayout head = row(c);
        head.addView(label(c, label, 0.55f, TEXT),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final TextView val = label(c, "", 0.55f, VALUE);
        head.addView(val);
        r.addView(head);

        SeekBar bar = new SeekBar(c);
        bar.setMax(1000);
        // The track is at least 3 px thick, and its corner radius is half its thickness, so both
        // ends are fully round.
        final int th = Math.max(3, Math.round(u * 0.12f));
        final float tr = th * 0.5f;
        GradientDrawable track = rrect(TRACK, tr);
        GradientDrawable fill  = rrect(ACCENT, tr);
        // The ClipDrawable reveals the fill from the left in proportion to progress; the layer ids
        // tell SeekBar which layer is the track and which is the progress.
        ClipDrawable fillClip  = new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{ track, fillClip });
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        bar.setProgressDrawable(ld);
        bar.setMinHeight(th);
        bar.setMaxHeight(th);

        final int tw = Math.round(u * 0.24f);
        GradientDrawable thumbHalo = new GradientDrawable();
        thumbHalo.setShape(GradientDrawable.OVAL);
        thumbHalo.setColor(0xFFDDF0DF);
        // The halo is 2*tw across and the inner dot is inset 0.55*tw on each side, leaving a ring
        // around the accent dot.
        thumbHalo.setSize(tw * 2, tw * 2);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(ACCENT);
        LayerDrawable thumbLd = new LayerDrawable(new Drawable[]{ thumbHalo, thumb });
        final int ti = Math.round(tw * 0.55f);
        thumbLd.setLayerInset(1, ti, ti, ti, ti);
        bar.setThumb(thumbLd);
        bar.setSplitTrack(false);
        bar.setBackground(null);
        // Padding and thumb offset both equal the thumb radius, so the thumb centre can reach
        // either end of the track without being clipped.
        bar.setPadding(tw, 0, tw, 0);
        bar.setThumbOffset(tw);
        // Progress is set before the listener is attached, so the initial value reaches neither
        // sink nor the text; the text is filled in directly on the next line.
        bar.setProgress(toBar(v, lo, hi, log));
        val.setText(String.format(Locale.US, fmt, v * shownScale));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // p is passed back through fromBar, so the displayed value is the quantised one, not
            // the exact v passed in.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                final float nv = fromBar(p, lo, hi, log);
                val.setText(String.format(Locale.US, fmt, nv * shownScale));
                if (user) sink.set(nv);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        r.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(u * 0.80f)));
        sec.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    /**
     * Normalises v to 0..1, clamps it and scales to 0..1000; with lo = 0 and hi = 2, v = 0.5 gives
     * 250, and in log mode with lo = 20 and hi = 20000, v = 632.5 gives log(31.6)/log(1000) = 0.5,
     * so 500; a non-positive ratio in log mode yields NaN, which Math.round turns into 0.
     */
    static int toBar(float v, float lo, float hi, boolean log) {
        float s = log ? (float)(Math.log(v / lo) / Math.log(hi / lo)) : (v - lo) / (hi - lo);
        return Math.round(Math.max(0f, Math.min(1f, s)) * 1000);
    }

    /**
     * The inverse of toBar with no clamping: p = 500 with lo = 20, hi = 20000 in log mode gives 20
     * * 1000^0.5, about 632.5, and p = 0 or 1000 gives lo or hi exactly.
     */
    static float fromBar(int p, float lo, float hi, boolean log) {
        float f = p / 1000f;
        return log ? (float)(lo * Math.pow(hi / lo, f)) : lo + f * (hi - lo);
    }

    interface FloatSink { void set(float v); }
}
