/*
 * Ctl models one on-screen touch control: a button, stick, key, action or display widget, with its
 * place on the canvas, what it sends and how it looks. Built-in controls come from the DEFAULTS
 * JSON through fromJson and defaults(). A saved layout is laid over them with applyJson, while
 * user-made entries are rebuilt whole by fromJson from what toJson wrote. A static block flattens
 * the KB_ROWS keyboard table into parallel picker arrays, and newKey and newHotkey build custom
 * key controls from a picker index. The runtime fields pressed, latched, minUntil and holders are
 * never copied or saved.
 */
package com.tj.oblivion;

import android.graphics.Color;
import android.view.KeyEvent;

import java.util.ArrayList;

/** One configurable control: canvas position + meaning + its own appearance. */
final class Ctl {
    /**
     * Type codes, stored under "t" in the JSON; DEFAULTS uses all five values, 0 to 4.
     */
    static final int BUTTON = 0, STICK = 1, KEY = 2, ACTION = 3, DISPLAY = 4;
    /**
     * Action codes, stored under "a"; in DEFAULTS gear uses 1, kbd uses 2 and hide uses 3.
     */
    static final int ACT_SETTINGS = 1, ACT_KEYBOARD = 2, ACT_HIDE = 3;

    /**
     * id is compared against literal ids in applyJson and title(), and newKey and newHotkey build
     * ids of the form "kcN" or "hkN".
     */
    String id;
    int type, mask, trigger, key, action, color;
    String label, sub;
    /**
     * x and y are fractions of the canvas, and size is a diameter. applyJson clamps x and y to
     * 0..1 and size to 24..260, but fromJson takes them unclamped.
     */
    float x, y, size;
    float alpha = 1f;
    boolean visible = true, toggle, look;
    /**
     * Runtime touch state; copy() and toJson leave these fields out, so a copy starts with them at
     * zero or false.
     */
    long minUntil;
    boolean pressed, latched;
    boolean custom;
    int holders;

    /**
     * Copies only the definition and layout fields, so a copy taken while a control is held does
     * not inherit its pressed or latched state.
     */
    Ctl copy() {
        Ctl c = new Ctl();
        c.id = id; c.type = type; c.label = label; c.sub = sub;
        c.mask = mask; c.trigger = trigger; c.key = key; c.action = action;
        c.color = color; c.x = x; c.y = y; c.size = size; c.alpha = alpha;
        c.visible = visible; c.toggle = toggle; c.look = look; c.custom = custom;
        return c;
    }

    /**
     * Persisted entry. Only user-movable state is stored; custom (user-made)
     * entries additionally store their full definition.
     */
    org.json.JSONObject toJson() throws Exception {
        // Keys are short codes, and fromJson and applyJson must read these same names.
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("id", id);
        o.put("x", x);
        o.put("y", y);
        o.put("d", size);
        o.put("o", alpha);
        o.put("v", visible);
        o.put("tg", toggle);
        o.put("lk", look);
        // Built-in entries are rebuilt from DEFAULTS, so only custom ones need their full
        // definition so that fromJson can recreate them.
        if (custom) {
            o.put("cu", 1);
            o.put("t", type);
            o.put("l", label == null ? "" : label);
            o.put("s", sub == null ? "" : sub);
            o.put("m", mask);
            o.put("tr", trigger);
            o.put("k", key);
            o.put("a", action);
            // The mask drops the colour's alpha byte, so 0xFF6CC04A becomes "#6CC04A". Opacity is
            // carried by the separate alpha field instead.
            o.put("c", String.format("#%06X", 0xFFFFFF & color));
        }
        return o;
    }

    /** Apply saved user-state onto an already-built default entry. */
    void applyJson(org.json.JSONObject o) {
        // A missing key keeps the current value, so an older save without some key leaves the
        // default unchanged.
        x = clamp((float) o.optDouble("x", x), 0f, 1f);
        y = clamp((float) o.optDouble("y", y), 0f, 1f);
        size = clamp((float) o.optDouble("d", size), 24f, 260f);
        alpha = clamp((float) o.optDouble("o", alpha), 0f, 1f);
        visible = o.optBoolean("v", visible);
        toggle = o.optBoolean("tg", toggle);
        // look is restored only for custom entries; built-in ones keep the look flag from
        // DEFAULTS, which is set for rt and lt.
        if (custom) look = o.optBoolean("lk", look);
        // The gear/hide controls are always kept visible.
        if ("gear".equals(id) || "hide".equals(id)) visible = true;
    }

    /**
     * Returns null when id is missing or empty, or when anything throws, for example an invalid
     * "c" string that makes Color.parseColor fail. Callers such as defaults() skip null results.
     */
    static Ctl fromJson(org.json.JSONObject o) {
        try {
            String id = o.optString("id", "");
            if (id.length() == 0) return null;
            Ctl c = new Ctl();
            c.id = id;
            c.type = o.optInt("t", 0);
            c.label = o.optString("l", "");
            c.sub = o.optString("s", "");
            c.mask = o.optInt("m", 0);
            c.trigger = o.optInt("tr", 0);
            c.key = o.optInt("k", 0);
            c.action = o.optInt("a", 0);
            c.color = Color.parseColor(o.optString("c", "#CFCFCF"));
            c.x = (float) o.optDouble("x", 0.5);
            c.y = (float) o.optDouble("y", 0.5);
            // No clamping happens here; a size of 10 stays 10 until applyJson clamps it to 24.
            c.size = (float) o.optDouble("d", 44);
            c.alpha = (float) o.optDouble("o", 1);
            // toJson saves these as booleans while DEFAULTS gives them as 0/1, so both are read.
            c.visible = o.optBoolean("v", o.optInt("v", 1) != 0);
            c.toggle = o.optBoolean("tg", o.optInt("tg", 0) != 0);
            c.look = o.optBoolean("lk", o.optInt("lk", 0) != 0);
            // Only the presence of a non-zero "cu" marks an entry as custom, and DEFAULTS sets
            // "cu" on no entry.
            c.custom = o.optInt("cu", 0) != 0;
            return c;
        } catch (Exception e) { return null; }
    }

    /**
     * For example, clamp(300, 24, 260) gives 260. A NaN input fails both comparisons and is
     * returned unchanged.
     */
    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    /**
     * These are the built-in controls in fromJson's format. An entry without "v" is visible, so
     * only esc, map and console start hidden. Labels starting with "@" are matched in title() for
     * the d-pad ids.
     */
    static final String DEFAULTS =
        "[{\"id\":\"stick\",\"t\":1,\"l\":\"\",\"s\":\"\",\"c\":\"#D8C9A3\",\"x\":0.15,\"y\":0.70,\"d\":150},"
      + "{\"id\":\"rt\",\"t\":0,\"l\":\"RT\",\"s\":\"\",\"tr\":2,\"c\":\"#E0603F\",\"x\":0.885,\"y\":0.74,\"d\":94,\"lk\":1},"
      + "{\"id\":\"lt\",\"t\":0,\"l\":\"LT\",\"s\":\"\",\"tr\":1,\"c\":\"#5FA8E0\",\"x\":0.752,\"y\":0.845,\"d\":70,\"lk\":1},"
      + "{\"id\":\"a\",\"t\":0,\"l\":\"A\",\"s\":\"\",\"m\":4096,\"c\":\"#6CC04A\",\"x\":0.742,\"y\":0.615,\"d\":60},"
      + "{\"id\":\"x\",\"t\":0,\"l\":\"X\",\"s\":\"\",\"m\":16384,\"c\":\"#3E8EDE\",\"x\":0.835,\"y\":0.47,\"d\":56},"
      + "{\"id\":\"y\",\"t\":0,\"l\":\"Y\",\"s\":\"\",\"m\":32768,\"c\":\"#E6C440\",\"x\":0.945,\"y\":0.47,\"d\":60},"
      + "{\"id\":\"b\",\"t\":0,\"l\":\"B\",\"s\":\"\",\"m\":8192,\"c\":\"#D9443A\",\"x\":0.945,\"y\":0.255,\"d\":54},"
      + "{\"id\":\"rb\",\"t\":0,\"l\":\"RB\",\"s\":\"\",\"m\":512,\"c\":\"#C9B07A\",\"x\":0.84,\"y\":0.265,\"d\":54},"
      + "{\"id\":\"r3\",\"t\":0,\"l\":\"RS\",\"s\":\"\",\"m\":128,\"c\":\"#B9B9B9\",\"x\":0.73,\"y\":0.40,\"d\":46},"
      + "{\"id\":\"lb\",\"t\":0,\"l\":\"LB\",\"s\":\"\",\"m\":256,\"c\":\"#C9B07A\",\"x\":0.05,\"y\":0.43,\"d\":54},"
      + "{\"id\":\"l3\",\"t\":0,\"l\":\"LS\",\"s\":\"\",\"m\":64,\"c\":\"#B9B9B9\",\"x\":0.135,\"y\":0.43,\"d\":54},"
      + "{\"id\":\"up\",\"t\":0,\"l\":\"@up\",\"s\":\"\",\"m\":1,\"c\":\"#CFCFCF\",\"x\":0.19,\"y\":0.085,\"d\":40},"
      + "{\"id\":\"down\",\"t\":0,\"l\":\"@down\",\"s\":\"\",\"m\":2,\"c\":\"#CFCFCF\",\"x\":0.19,\"y\":0.275,\"d\":40},"
      + "{\"id\":\"left\",\"t\":0,\"l\":\"@left\",\"s\":\"\",\"m\":4,\"c\":\"#CFCFCF\",\"x\":0.145,\"y\":0.18,\"d\":40},"
      + "{\"id\":\"right\",\"t\":0,\"l\":\"@right\",\"s\":\"\",\"m\":8,\"c\":\"#CFCFCF\",\"x\":0.235,\"y\":0.18,\"d\":40},"
      + "{\"id\":\"back\",\"t\":0,\"l\":\"Back\",\"s\":\"\",\"m\":32,\"c\":\"#CFCFCF\",\"x\":0.315,\"y\":0.08,\"d\":42},"
      + "{\"id\":\"start\",\"t\":0,\"l\":\"Start\",\"s\":\"\",\"m\":16,\"c\":\"#CFCFCF\",\"x\":0.685,\"y\":0.08,\"d\":42},"
      + "{\"id\":\"f5\",\"t\":2,\"l\":\"QS\",\"s\":\"\",\"k\":135,\"c\":\"#9FD08C\",\"x\":0.77,\"y\":0.08,\"d\":40},"
      + "{\"id\":\"f9\",\"t\":2,\"l\":\"QL\",\"s\":\"\",\"k\":139,\"c\":\"#E0A06A\",\"x\":0.845,\"y\":0.08,\"d\":40},"
      + "{\"id\":\"kbd\",\"t\":3,\"l\":\"@kbd\",\"s\":\"\",\"a\":2,\"c\":\"#CFCFCF\",\"x\":0.105,\"y\":0.30,\"d\":40},"
      + "{\"id\":\"hide\",\"t\":3,\"l\":\"@eye\",\"s\":\"\",\"a\":3,\"c\":\"#CFCFCF\",\"x\":0.045,\"y\":0.30,\"d\":38},"
      + "{\"id\":\"gear\",\"t\":3,\"l\":\"@gear\",\"s\":\"\",\"a\":1,\"c\":\"#E8D9A8\",\"x\":0.945,\"y\":0.08,\"d\":42},"
      + "{\"id\":\"esc\",\"t\":2,\"l\":\"Esc\",\"s\":\"\",\"k\":111,\"c\":\"#CFCFCF\",\"x\":0.40,\"y\":0.08,\"d\":40,\"v\":0},"
      + "{\"id\":\"map\",\"t\":2,\"l\":\"Map\",\"s\":\"\",\"k\":41,\"c\":\"#CFCFCF\",\"x\":0.60,\"y\":0.08,\"d\":40,\"v\":0},"
      + "{\"id\":\"console\",\"t\":2,\"l\":\"~\",\"s\":\"\",\"k\":68,\"c\":\"#CFCFCF\",\"x\":0.50,\"y\":0.20,\"d\":40,\"v\":0},"
      + "{\"id\":\"fps\",\"t\":4,\"l\":\"FPS\",\"s\":\"\",\"c\":\"#F2EEE4\",\"x\":0.055,\"y\":0.125,\"d\":44,\"o\":0.9}]";

    /**
     * Builds a fresh list on each call, so callers can change the result freely. Entries that
     * fromJson rejects are skipped. If the array access throws, the loop stops and the entries
     * built so far are returned.
     */
    static ArrayList<Ctl> defaults() {
        ArrayList<Ctl> list = new ArrayList<Ctl>();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(DEFAULTS);
            for (int i = 0; i < arr.length(); i++) {
                Ctl c = fromJson(arr.getJSONObject(i));
                if (c != null) list.add(c);
            }
        } catch (Exception ignored) {}
        return list;
    }

    // ---- keyboard key table; each row is KB_UNITS wide ----

    static final float KB_UNITS = 15f;
    // [label, Android keycode ("0"=spacer), width in units *100]
    static final String[][][] KB_ROWS = {
      {{"Esc","111","100"},{"","0","100"},{"F1","131","100"},{"F2","132","100"},{"F3","133","100"},{"F4","134","100"},
       {"","0","50"},{"F5","135","100"},{"F6","136","100"},{"F7","137","100"},{"F8","138","100"},
       {"","0","50"},{"F9","139","100"},{"F10","140","100"},{"F11","141","100"},{"F12","142","100"}},
      {{"~","68","100"},{"1","8","100"},{"2","9","100"},{"3","10","100"},{"4","11","100"},{"5","12","100"},
       {"6","13","100"},{"7","14","100"},{"8","15","100"},{"9","16","100"},{"0","7","100"},
       {"-","69","100"},{"=","70","100"},{"Bksp","67","200"}},
      {{"Tab","61","150"},{"Q","45","100"},{"W","51","100"},{"E","33","100"},{"R","46","100"},{"T","48","100"},
       {"Y","53","100"},{"U","49","100"},{"I","37","100"},{"O","43","100"},{"P","44","100"},
       {"[","71","100"},{"]","72","100"},{"\\","73","150"}},
      {{"Caps","115","175"},{"A","29","100"},{"S","47","100"},{"D","32","100"},{"F","34","100"},{"G","35","100"},
       {"H","36","100"},{"J","38","100"},{"K","39","100"},{"L","40","100"},{";","74","100"},
       {"'","75","100"},{"Enter","66","225"}},
      {{"Shift","59","225"},{"Z","54","100"},{"X","52","100"},{"C","31","100"},{"V","50","100"},{"B","30","100"},
       {"N","42","100"},{"M","41","100"},{",","55","100"},{".","56","100"},{"/","76","100"},
       {"","0","75"},{"\u2191","19","100"}},
      {{"Ctrl","113","150"},{"Alt","57","150"},{"Space","62","600"},{"PgUp","92","100"},{"PgDn","93","100"},
       {"","0","100"},{"\u2190","21","100"},{"\u2193","20","100"},{"\u2192","22","100"}}
    };

    // picker entries: every non-spacer key with its row, x offset and width
    static final String[][] PICK_KEYS;
    /**
     * These parallel arrays share one index, the picker index that pickCode, pickId, pickColor and
     * newKey take.
     */
    static final int[] PICK_ROW;
    static final float[] PICK_X, PICK_W;
    static {
        // The first pass counts the non-spacer keys to size the arrays, and the second pass fills
        // them.
        int n = 0;
        for (String[][] row : KB_ROWS)
            for (String[] k : row) if (!k[1].equals("0")) n++;
        PICK_KEYS = new String[n][];
        PICK_ROW = new int[n];
        PICK_X = new float[n];
        PICK_W = new float[n];
        int idx = 0;
        for (int r = 0; r < KB_ROWS.length; r++) {
            // cx adds up the widths of spacers too, so the offsets match the drawn layout. In row
            // 0, F5 starts at 1 + 1 + 4 × 1 + 0.5 = 6.5 units.
            float cx = 0;
            for (String[] k : KB_ROWS[r]) {
                // Widths are stored in hundredths of a unit, so "150" becomes 1.5.
                float w = Integer.parseInt(k[2]) / 100f;
                if (!k[1].equals("0")) {
                    PICK_KEYS[idx] = new String[]{k[0], k[1]};
                    PICK_ROW[idx] = r;
                    PICK_X[idx] = cx;
                    PICK_W[idx] = w;
                    idx++;
                }
                cx += w;
            }
        }
    }

    static int pickCode(int i) { return Integer.parseInt(PICK_KEYS[i][1]); }
    /**
     * The eight keycodes KEYCODE_1 through KEYCODE_8 count as hotkeys, so the 9 and 0 keys in row
     * 1 do not.
     */
    static boolean pickIsHotkey(int i) { int c = pickCode(i); return c >= KeyEvent.KEYCODE_1 && c < KeyEvent.KEYCODE_1 + 8; }
    static String pickId(int i) {
        // For key "3" (keycode 10), 10 − (8 − 1) = 3 gives "hk3". For Q (keycode 45) the result is
        // "kc45".
        return pickIsHotkey(i) ? "hk" + (pickCode(i) - (KeyEvent.KEYCODE_1 - 1)) : "kc" + pickCode(i);
    }
    static int pickColor(int i) {
        if (pickIsHotkey(i)) return 0xffB98CD0;
        int c = pickCode(i);
        if (c == KeyEvent.KEYCODE_GRAVE) return 0xffE8D9A8; // ~ console
        // This applies to digits 9 and 0, letters, and punctuation such as ";" (74) or "/" (76),
        // but not to Tab (61) or Space (62).
        if (isCharKey(c)) return 0xff7FA7D9; // digit / letter / punctuation
        return 0xffCFCFCF;
    }
    static boolean isCharKey(int c) {
        // Three keycode ranges: 0..9 (7–16), A..PERIOD (29–56) and MINUS..SLASH (69–76).
        return (c >= KeyEvent.KEYCODE_0 && c <= KeyEvent.KEYCODE_9)
                || (c >= KeyEvent.KEYCODE_A && c <= KeyEvent.KEYCODE_PERIOD)
                || (c >= KeyEvent.KEYCODE_MINUS && c <= KeyEvent.KEYCODE_SLASH);
    }

    static Ctl newKey(int i) {
        // Hotkey keys go through newHotkey so that their id, label and colour match any other
        // hotkey with the same number.
        if (pickIsHotkey(i)) return newHotkey(pickCode(i) - (KeyEvent.KEYCODE_1 - 1));
        Ctl c = new Ctl();
        c.id = pickId(i);
        c.type = KEY;
        c.label = PICK_KEYS[i][0];
        c.sub = "";
        c.key = pickCode(i);
        c.color = pickColor(i);
        // x and y are left at 0 and toggle at false. custom = true makes toJson save the full
        // definition.
        c.size = 46f;
        c.alpha = 1f;
        c.visible = true;
        c.custom = true;
        return c;
    }

    static Ctl newHotkey(int n) {
        Ctl c = new Ctl();
        c.id = "hk" + n;
        c.type = KEY;
        c.label = Integer.toString(n);
        c.sub = "";
        // For n = 3 the key is 8 − 1 + 3 = 10, which is KEYCODE_3. The value of n is not checked
        // against the 1..8 hotkey range here.
        c.key = KeyEvent.KEYCODE_1 - 1 + n;
        c.color = Color.parseColor("#B98CD0");
        c.size = 46f;
        c.alpha = 1f;
        c.visible = true;
        c.custom = true;
        return c;
    }

    String title() {
        // The checks run in a fixed order: type first, then the d-pad ids with "@" labels, then a
        // sub that differs from the label, then the action ids. The fallback returns the label,
        // such as "RT" for rt.
        if (type == STICK) return "Move stick";
        if (type == DISPLAY) return "FPS counter";
        if (label != null && label.startsWith("@")) {
            if (id.equals("up")) return "D-pad up  Favourites";
            if (id.equals("down")) return "D-pad down";
            if (id.equals("left")) return "D-pad left";
            if (id.equals("right")) return "D-pad right";
        }
        if (sub != null && sub.length() > 0 && !sub.equals(label)) return label + "  " + sub;
        if (id.equals("gear")) return "Settings";
        if (id.equals("kbd")) return "Keyboard";
        if (id.equals("hide")) return "Hide controls";
        return label;
    }
}
