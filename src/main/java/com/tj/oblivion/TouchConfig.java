package com.tj.oblivion;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Touch overlay settings, stored as a JSON object in port/touch.xml. The
 *  button layout lives under `layout_v1` as a JSON array. */
final class TouchConfig {
    /**
     * Despite the extension, the file holds a JSON object.
     */
    static final String FILE = "touch.xml";
    /**
     * This is also the SharedPreferences key read by migrateFromPrefs(). Renaming it leaves
     * previously saved layouts unread.
     */
    static final String KEY_LAYOUT = "layout_v1";

    float lookSens = 1.0f;
    // Vertical:horizontal look multiplier.
    float lookVRatio = 0.9f;
    // Look smoothing window in ms.
    float lookSmoothMs = 8f;
    // Per-frame clamp on the raw look delta.
    float lookMaxSpeed = 8f;
    float lookAccel = 0f;
    boolean invertY = false;
    int lookMode = 0;
    // Last-used look preset; -1 = custom.
    int launcherLook = -1;

    int gyroMode = 0;
    // Last-used gyro preset; -1 = custom.
    int launcherGyro = -1;
    float gyroSens = 1f;
    boolean gyroInvX = false;
    boolean gyroInvY = false;

    float opacity = 0.55f; // 0..1
    float scale = 1f;      // global size multiplier on every control

    boolean floatingStick = false; // snap stick to wherever thumb first lands
    float stickDead = 0.06f;       // inside-ring dead zone
    float stickAntiDead = 0.20f;   // deflection floor at rim
    float stickZone = 0.42f;       // left-edge zone (fraction of width) owning floating stick

    boolean autoSprint = false;
    boolean slide = false;
    boolean haptics = true;

    // Cancel a touch as palm if its contact blob exceeds this many dp. 0 = off.
    float palmDp = 0f;

    // Auto-hide with connected gamepad.
    boolean hideWithPad = true;
    boolean edgeGuard = false;
    boolean menuStick = false;
    boolean sprintJump = false;
    boolean fitMenus = true;
    // FPS/CPU/GPU/RAM readout over the game.
    boolean showFps = true;
    // Fuller FPS readout.
    boolean fpsFull = false;
    // Start with the touch controls hidden.
    boolean controlsHidden = true;
    // Last-used master FPS preset; -1 = custom.
    int launcherFps = -1;

    /** Which FPS readout to show: 0 = off, 1 = basic, 2 = full. Derived from
     *  showFps + fpsFull. */
    int fpsMode() {
        return showFps ? (fpsFull ? 2 : 1) : 0;
    }

    /**
     * A value of 0 or below hides the readout but leaves fpsFull unchanged. Any positive value
     * other than 2 selects basic, e.g. 3 gives fpsMode() 1.
     */
    void setFpsMode(int m) {
        showFps = m > 0;
        if (m > 0) {
            fpsFull = m == 2;
        }
    }

    final ArrayList<Ctl> ctls = new ArrayList<>();
    private final File file;             // null in freestanding defaults
    private JSONObject extra;            // last loaded/written object; unknown keys are round-tripped

    /** Freestanding defaults (no file). */
    private TouchConfig() {
        this.file = null;
    }

    TouchConfig(String portDir) {
        this.file = configFile(portDir);
        load();
    }

    /**
     * Appends to the full name, e.g. touch.xml.bak. Requires a backing file.
     */
    private File sibling(String ext) {
        return new File(file.getPath() + ext);
    }

    private static File configFile(String portDir) {
        if (portDir == null) return null;
        // The config path is <portDir>/port/touch.xml.
        return new File(new File(portDir, "port"), FILE);
    }

    void load() {
        // The layout restarts from defaults, but scalar fields do not. A key missing from the file
        // keeps the value already in memory.
        ctls.clear();
        ctls.addAll(Ctl.defaults());

        JSONObject o = readJson(file);
        // Primary unreadable — try the sidecar backup and rotate the bad file out.
        if (o == null && file != null) {
            // This is checked before reading the backup. Only an existing but unreadable primary
            // is moved aside, and it is moved even when the backup is unreadable too.
            boolean hadBad = file.isFile();
            o = readJson(sibling(".bak"));
            if (hadBad) {
                // Only the latest bad copy is kept. With the primary gone, later loads read .bak
                // until a save writes a new primary.
                File bad = sibling(".bad");
                //noinspection ResultOfMethodCallIgnored
                bad.delete();
                //noinspection ResultOfMethodCallIgnored
                file.renameTo(bad);
            }
        }
        // When neither file is readable, scalars and extra stay as they were.
        if (o == null) return;
        extra = o;

        lookSens = (float) o.optDouble("lookSens", lookSens);
        lookVRatio = (float) o.optDouble("lookVRatio", lookVRatio);
        // The JSON key differs from the field name. load(), save() and migrateFromPrefs() must all
        // use the same string.
        lookSmoothMs = (float) o.optDouble("lookSmooth3", lookSmoothMs);
        lookMaxSpeed = (float) o.optDouble("lookMax", lookMaxSpeed);
        lookAccel = (float) o.optDouble("lookAccel", lookAccel);
        invertY = o.optBoolean("invertY", invertY);
        lookMode = o.optInt("lookMode3", lookMode);
        gyroMode = o.optInt("gyroMode", gyroMode);
        launcherGyro = o.optInt("launcherGyro", launcherGyro);
        launcherLook = o.optInt("launcherLook", launcherLook);
        gyroSens = (float) o.optDouble("gyroSens", gyroSens);
        gyroInvX = o.optBoolean("gyroInvX", gyroInvX);
        gyroInvY = o.optBoolean("gyroInvY", gyroInvY);
        opacity = (float) o.optDouble("opacity", opacity);
        scale = (float) o.optDouble("scale", scale);
        floatingStick = o.optBoolean("floatingStick", floatingStick);
        stickDead = (float) o.optDouble("stickDead", stickDead);
        stickAntiDead = (float) o.optDouble("stickAntiDead", stickAntiDead);
        stickZone = (float) o.optDouble("stickZone", stickZone);
        autoSprint = o.optBoolean("autoSprint", autoSprint);
        slide = o.optBoolean("slide", slide);
        haptics = o.optBoolean("haptics", haptics);
        palmDp = (float) o.optDouble("palmDp", palmDp);
        hideWithPad = o.optBoolean("hideWithPad", hideWithPad);
        edgeGuard = o.optBoolean("edgeGuard", edgeGuard);
        menuStick = o.optBoolean("menuStick", menuStick);
        sprintJump = o.optBoolean("sprintJump", sprintJump);
        fitMenus = o.optBoolean("fitMenus", fitMenus);
        showFps = o.optBoolean("showFps", showFps);
        fpsFull = o.optBoolean("fpsFull", fpsFull);
        controlsHidden = o.optBoolean("controlsHidden", controlsHidden);
        launcherFps = o.optInt("launcherFps", launcherFps);

        JSONArray arr = o.optJSONArray(KEY_LAYOUT);
        if (arr != null) {
            // Apply saved entries over the defaults by id.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c == null) continue;
                // Saved entries are matched to defaults by id, so a later duplicate entry
                // overwrites an earlier one.
                Ctl match = find(c.optString("id"));
                if (match != null) {
                    match.applyJson(c);
                    continue;
                }
                // Unknown ids are kept only when marked as custom (cu != 0).
                if (c.optInt("cu", 0) == 0) continue;
                Ctl custom = Ctl.fromJson(c);
                // A custom id already present is skipped, so the first entry wins.
                if (custom != null && find(custom.id) == null) {
                    ctls.add(custom);
                }
            }
        }
    }

    void save() {
        if (file == null) return; // freestanding defaults — no backing file
        try {
            // `this.extra` holds any top-level keys we don't understand and
            // must be preserved on rewrite.
            JSONObject o = extra != null ? new JSONObject(extra.toString()) : new JSONObject();
            // A NaN or infinite float makes put throw, and the whole save is abandoned with the
            // file unchanged.
            o.put("lookSens", lookSens);
            o.put("lookVRatio", lookVRatio);
            o.put("lookSmooth3", lookSmoothMs);
            o.put("lookMax", lookMaxSpeed);
            o.put("lookAccel", lookAccel);
            o.put("invertY", invertY);
            o.put("lookMode3", lookMode);
            o.put("gyroMode", gyroMode);
            o.put("launcherGyro", launcherGyro);
            o.put("launcherLook", launcherLook);
            o.put("gyroSens", gyroSens);
            o.put("gyroInvX", gyroInvX);
            o.put("gyroInvY", gyroInvY);
            o.put("opacity", opacity);
            o.put("scale", scale);
            o.put("floatingStick", floatingStick);
            o.put("stickDead", stickDead);
            o.put("stickAntiDead", stickAntiDead);
            o.put("stickZone", stickZone);
            o.put("autoSprint", autoSprint);
            o.put("slide", slide);
            o.put("haptics", haptics);
            o.put("palmDp", palmDp);
            o.put("hideWithPad", hideWithPad);
            o.put("edgeGuard", edgeGuard);
            o.put("menuStick", menuStick);
            o.put("sprintJump", sprintJump);
            o.put("fitMenus", fitMenus);
            o.put("showFps", showFps);
            o.put("fpsFull", fpsFull);
            o.put("controlsHidden", controlsHidden);
            o.put("launcherFps", launcherFps);
            JSONArray arr = new JSONArray();
            for (Ctl c : ctls) arr.put(c.toJson());
            o.put(KEY_LAYOUT, arr);
            // Any failure is swallowed, leaving the in-memory settings different from the file.
            writeFile(o.toString());
        } catch (Exception e) {
        }
    }

    /** One-shot import of settings and button placement from
     *  SharedPreferences. No-op if the file already exists or if no touch
     *  settings are found in prefs. */
    void migrateFromPrefs(SharedPreferences prefs) {
        // Runs only while the file is absent. The closing save() creates it, so a second call does
        // nothing.
        if (prefs == null || file == null || file.isFile()) return;
        Map<String, ?> m;
        try {
            m = prefs.getAll();
        } catch (Exception e) {
            return;
        }
        if (m == null || m.isEmpty()) return;
        // Nothing to import unless the layout or look settings are present.
        if (!m.containsKey(KEY_LAYOUT) && !m.containsKey("lookSens")) return;

        // Keys that are missing or of the wrong type keep their current values. Launcher presets,
        // FPS readout fields and controlsHidden are not imported.
        lookSens = pf(m, "lookSens", lookSens);
        lookVRatio = pf(m, "lookVRatio", lookVRatio);
        lookSmoothMs = pf(m, "lookSmooth3", lookSmoothMs);
        lookMaxSpeed = pf(m, "lookMax", lookMaxSpeed);
        lookAccel = pf(m, "lookAccel", lookAccel);
        invertY = pb(m, "invertY", invertY);
        lookMode = pi(m, "lookMode3", lookMode);
        gyroMode = pi(m, "gyroMode", gyroMode);
        gyroSens = pf(m, "gyroSens", gyroSens);
        gyroInvX = pb(m, "gyroInvX", gyroInvX);
        gyroInvY = pb(m, "gyroInvY", gyroInvY);
        opacity = pf(m, "opacity", opacity);
        scale = pf(m, "scale", scale);
        floatingStick = pb(m, "floatingStick", floatingStick);
        stickDead = pf(m, "stickDead", stickDead);
        stickAntiDead = pf(m, "stickAntiDead", stickAntiDead);
        stickZone = pf(m, "stickZone", stickZone);
        autoSprint = pb(m, "autoSprint", autoSprint);
        slide = pb(m, "slide", slide);
        haptics = pb(m, "haptics", haptics);
        palmDp = pf(m, "palmDp", palmDp);
        hideWithPad = pb(m, "hideWithPad", hideWithPad);
        edgeGuard = pb(m, "edgeGuard", edgeGuard);
        menuStick = pb(m, "menuStick", menuStick);
        sprintJump = pb(m, "sprintJump", sprintJump);
        fitMenus = pb(m, "fitMenus", fitMenus);

        Object lay = m.get(KEY_LAYOUT);
        // The layout pref is a JSON string. Only ids matching default controls are applied, custom
        // controls are not imported, and a malformed string leaves the default layout.
        if (lay instanceof String) {
            try {
                JSONArray arr = new JSONArray((String) lay);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.optJSONObject(i);
                    if (c == null) continue;
                    Ctl match = find(c.optString("id"));
                    if (match != null) match.applyJson(c);
                }
            } catch (Exception ignore) {
            }
        }
        // Writes even when the layout failed to parse, so the scalars still migrate.
        save();
    }

    private static float pf(Map<String, ?> m, String k, float dflt) {
        Object v = m.get(k);
        // Any Number is accepted, so an int pref imports as a float.
        return v instanceof Number ? ((Number) v).floatValue() : dflt;
    }

    private static int pi(Map<String, ?> m, String k, int dflt) {
        Object v = m.get(k);
        // A float pref is truncated, e.g. 2.7 gives 2.
        return v instanceof Number ? ((Number) v).intValue() : dflt;
    }

    private static boolean pb(Map<String, ?> m, String k, boolean dflt) {
        Object v = m.get(k);
        return v instanceof Boolean ? (Boolean) v : dflt;
    }

    /** "Reset layout" — drop to defaults and rewrite. */
    void resetLayout() {
        ctls.clear();
        ctls.addAll(Ctl.defaults());
        // These literals must match the field initializers.
        opacity = 0.55f;
        scale = 1f;
        save();
    }

    /** "Reset all" — push the tuning scalars and layout back to their
     *  defaults. FPS readout, controlsHidden and launcher preset fields are
     *  kept. */
    void resetAll() {
        // A fileless instance supplies the field-initializer values without reading anything.
        TouchConfig d = new TouchConfig();
        copyFrom(d);
        ctls.clear();
        ctls.addAll(Ctl.defaults());
        save();
    }

    /**
     * This list decides which fields resetAll() restores. A new setting left out here survives a
     * reset.
     */
    private void copyFrom(TouchConfig d) {
        lookSens = d.lookSens;
        lookVRatio = d.lookVRatio;
        lookSmoothMs = d.lookSmoothMs;
        lookMaxSpeed = d.lookMaxSpeed;
        lookAccel = d.lookAccel;
        invertY = d.invertY;
        lookMode = d.lookMode;
        gyroMode = d.gyroMode;
        gyroSens = d.gyroSens;
        gyroInvX = d.gyroInvX;
        gyroInvY = d.gyroInvY;
        opacity = d.opacity;
        scale = d.scale;
        floatingStick = d.floatingStick;
        stickDead = d.stickDead;
        stickAntiDead = d.stickAntiDead;
        stickZone = d.stickZone;
        autoSprint = d.autoSprint;
        slide = d.slide;
        haptics = d.haptics;
        palmDp = d.palmDp;
        hideWithPad = d.hideWithPad;
        edgeGuard = d.edgeGuard;
        menuStick = d.menuStick;
        sprintJump = d.sprintJump;
        fitMenus = d.fitMenus;
    }

    Ctl find(String id) {
        // Returns the first control with a matching id. A null argument matches nothing.
        for (Ctl c : ctls) if (c.id.equals(id)) return c;
        return null;
    }

    /** Reset the button layout for `portDir` to defaults. No-op if the file
     *  isn't there yet. */
    static void clearLayout(String portDir) {
        // Loads and rewrites the whole file, so scalar settings and unknown keys survive and only
        // the layout returns to defaults.
        File f = configFile(portDir);
        if (f == null || !f.isFile()) return;
        try {
            TouchConfig cfg = new TouchConfig(portDir);
            cfg.ctls.clear();
            cfg.ctls.addAll(Ctl.defaults());
            cfg.save();
        } catch (Exception ignore) {
        }
    }

    // ---- Internal I/O helpers ----

    /** Read `f` as a JSON object, or null if it's unreadable or malformed. */
    private static JSONObject readJson(File f) {
        if (f == null || !f.isFile()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The buffer is sized from the file length. A short read parses only the bytes
            // actually read.
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
            return new JSONObject(new String(b, 0, n, "UTF-8"));
        } catch (Exception e) {
            // Missing, unreadable or non-object content all give null, which load() answers by
            // trying .bak.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /** Atomic-rename write: temp + fsync + rename. If a prior touch.xml
     *  exists and is valid, rotate it to a sidecar .bak first, so load() can
     *  still recover from .bak. A corrupt touch.xml is not rotated, so it
     *  never overwrites a good .bak. */
    private void writeFile(String payload) throws Exception {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // The payload is written and synced to a temp file before the live file is touched, so a
        // failed write leaves the old file in place.
        File tmp = sibling(".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(payload.getBytes("UTF-8"));
            out.flush();
            try {
                // A failed sync is ignored, and the write continues without it.
                out.getFD().sync();
            } catch (Exception ignore) {
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }

        // Rotate old → .bak only if old is itself valid.
        if (file.isFile() && readJson(file) != null) {
            // Between this rotation and the rename below, no primary exists, and load() falls back
            // to this .bak.
            File bak = sibling(".bak");
            //noinspection ResultOfMethodCallIgnored
            bak.delete();
            //noinspection ResultOfMethodCallIgnored
            file.renameTo(bak);
        }

        if (!tmp.renameTo(file)) {
            // Fallback: delete the target and retry the rename.
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // If this also fails, the old primary is already gone. The exception reaches save(),
            // and load() recovers from .bak only when one was rotated.
            if (!tmp.renameTo(file)) {
                throw new IOException("touch.xml not replaced");
            }
        }
        // Keep `extra` in sync with what we just wrote so the next save()
        // round-trips unknown top-level keys.
        extra = new JSONObject(payload);
    }
}
