package com.tj.oblivion;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Persistent start-up log, written by the APP PROCESS before the native launcher is
 * even loaded.
 *
 * The file goes to the game folder's port/log.txt (remembered in files/launcher.cfg),
 * falling back to the app's external files directory and then its internal files
 * directory.  Every write is flushed and fsynced so the last line written before a
 * crash survives the process dying.
 */
public final class LaunchLog {

    /**
     * Captured when the class loads, so every stamp counts milliseconds from the first use of
     * LaunchLog, not from device boot.
     */
    private static final long T0 = SystemClock.elapsedRealtime();
    private static File sFile;       // current log file (null until chosen)
    private static File sFallback;   // where logging moves to if the preferred file cannot be written

    private LaunchLog() {}

    /**
     * Gives a prefix such as "[boot +42ms main] ". The thread name shows which thread wrote the
     * line.
     */
    private static String stamp(String tag) {
        return "[" + tag + " +" + (SystemClock.elapsedRealtime() - T0) + "ms "
                + Thread.currentThread().getName() + "] ";
    }

    /** Appends (or creates) a file.  Returns false if the file cannot be written. */
    private static boolean write(File f, String text, boolean append) {
        try {
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            FileOutputStream os = new FileOutputStream(f, append);
            try {
                os.write(text.getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (Throwable t) {
                // Closes before rethrowing so a failed write does not leak the descriptor. A close
                // failure is kept as a suppressed exception.
                try { os.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                throw t;
            }
            // flush() only empties the Java buffer, while sync() asks the kernel to commit the
            // bytes to storage. A failing sync is ignored because the bytes were already written.
            try { os.getFD().sync(); } catch (Throwable ignored) {}  // survive a hard kill
            os.close();
            return true;
        } catch (Throwable t) {
            // Every failure, including a folder that cannot be created, comes back only as false,
            // so callers can try another file.
            return false;
        }
    }

    /** Reads "folder" out of files/launcher.cfg, or null. */
    static String cfgFolder(Context ctx) {
        try (BufferedReader r = new BufferedReader(
                new FileReader(new File(ctx.getFilesDir(), "launcher.cfg")))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("folder ")) {
                    // 7 is the length of "folder ". An empty value or "-" both mean no folder, and
                    // only the first "folder" line is read.
                    String v = line.substring(7).trim();
                    return v.isEmpty() || v.equals("-") ? null : v;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** App-specific external storage: always writable, never needs a permission. */
    private static File extFallback(Context ctx) {
        try {
            File d = ctx.getExternalFilesDir(null);
            if (d != null) return new File(d, "log.txt");
        } catch (Throwable ignored) {}
        // Reached when external storage is unavailable or throws.
        return new File(ctx.getFilesDir(), "log.txt");
    }

    /** The very first thing that runs: open the best log file and dump the device info. */
    public static synchronized void boot(Activity a) {
        sFallback = extFallback(a);
        String folder = cfgFolder(a);
        // Preference order: the game's port/log.txt, then app-specific external storage,
        // then internal storage.
        ArrayList<File> cand = new ArrayList<>();
        if (folder != null) cand.add(new File(new File(folder, "port"), "log.txt"));
        cand.add(sFallback);
        cand.add(new File(a.getFilesDir(), "log.txt"));
        String header = stamp("boot")
                + "==== " + BuildConfig.LAUNCHER_TITLE + " " + BuildConfig.VERSION_NAME
                + " (build " + BuildConfig.VERSION_CODE + ") log: app process started ====\n";
        // Reset so a second boot in the same process does not keep the previous file.
        sFile = null;
        for (File c : cand) {
            // The log_prev.txt is deleted beside every candidate tried, even a candidate whose
            // header write then fails.
            File prev = new File(c.getParentFile(), "log_prev.txt");
            prev.delete();   // remove any stale log_prev.txt next to the log
            // append=false truncates, so each fresh start begins a new log. The first candidate
            // that accepts the header wins.
            if (write(c, header, false)) { sFile = c; break; }
        }
        // With no writable candidate the device info is skipped. Later line() calls still try
        // sFallback.
        if (sFile == null) return;

        // Records which log file this run uses.
        write(new File(a.getFilesDir(), "log_path.txt"), sFile.getAbsolutePath() + "\n", false);

        // A path outside the folder prefix means the game-folder candidate failed and a fallback
        // was taken.
        line("boot", "log file: " + sFile.getAbsolutePath()
                + (folder == null ? " (no game folder chosen yet)"
                        : (sFile.getAbsolutePath().startsWith(folder) ? ""
                                : " (game folder " + folder + " could not be written)")));
        line("boot", "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE
                + "), SoC " + (Build.VERSION.SDK_INT >= 31
                        ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL) : Build.HARDWARE)
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + "), ABIs " + String.join(",", Build.SUPPORTED_ABIS));
        try {
            line("boot", "page size " + Os.sysconf(OsConstants._SC_PAGESIZE)
                    + ", build " + Build.FINGERPRINT);
        } catch (Throwable ignored) {}
        try {
            File so = new File(a.getApplicationInfo().nativeLibraryDir, "liblauncher.so");
            line("boot", "native libraries: " + a.getApplicationInfo().nativeLibraryDir
                    + " (liblauncher.so " + (so.exists() ? so.length() + " bytes" : "MISSING") + ")");
            // maxMemory is in bytes, so >> 20 gives MB. For example, 268435456 becomes 256.
            line("boot", "Java heap max " + (Runtime.getRuntime().maxMemory() >> 20) + " MB");
        } catch (Throwable ignored) {}
        lastExits(a);
    }

    /**
     * Asks Android why the previous runs ended (Android 11+).  The reason code is logged
     * for each of the last runs, and for a crash or ANR the system's trace is saved next
     * to the log as last_crash_N (.pb for a native crash, .txt otherwise).
     */
    private static void lastExits(Activity a) {
        // ApplicationExitInfo exists only from API 30. Without a log file there is nowhere to
        // record the result.
        if (Build.VERSION.SDK_INT < 30 || sFile == null) return;
        try {
            ActivityManager am =
                    (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(null, 0, 3);   // newest first
            if (exits == null || exits.isEmpty()) {
                line("boot", "previous runs: none recorded by Android");
                return;
            }
            // n counts saved reports only, so file names stay gap-free when a record has no trace.
            int n = 0;
            for (ApplicationExitInfo e : exits) {
                int reason = e.getReason();
                // getRss is in kB, so >> 10 gives MB. For example, 524288 becomes 512.
                line("boot", "previous run ended " + new Date(e.getTimestamp()) + ": "
                        + reason(reason) + " (status/signal " + e.getStatus()
                        + ", process " + e.getProcessName() + ", pid " + e.getPid()
                        + ", rss " + (e.getRss() >> 10) + " MB"
                        + (e.getDescription() != null ? ", " + e.getDescription() : "") + ")");
                if ((reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_ANR)) {
                    File crash = new File(sFile.getParentFile(), "last_crash_" + n
                            + (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                                    ? ".pb" : ".txt"));
                    try (InputStream in = e.getTraceInputStream()) {
                        if (in != null) {
                            try (FileOutputStream os = new FileOutputStream(crash)) {
                                byte[] buf = new byte[65536];
                                // The loop ends when read returns -1 at end of stream, and also on
                                // 0.
                                for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
                            }
                            line("boot", "  crash report saved as " + crash.getAbsolutePath());
                            n++;
                        }
                    } catch (Throwable t) {
                        line("boot", "  crash report could not be saved: " + t);
                    }
                }
            }
        } catch (Throwable t) {
            line("boot", "previous runs: could not be read (" + t + ")");
        }
    }

    private static String reason(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR: return "NOT RESPONDING (ANR)";
            case ApplicationExitInfo.REASON_CRASH: return "JAVA CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE CRASH";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "the app exited itself";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed for low memory";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency died";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "start-up failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "killed after a permission change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "killed for resource use";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "stopped by the user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "force-stopped by the user";
            case ApplicationExitInfo.REASON_OTHER: return "other (system)";
            // Codes without a label are logged as their number.
            default: return "reason code " + r;
        }
    }

    /** Switch the app-process log onto the chosen game folder. */
    public static synchronized void open(String dir) {
        if (dir == null) return;
        File f = new File(new File(dir, "port"), "log.txt");
        f.getParentFile().mkdirs();
        // Nothing is written here. If the folder proves unwritable, the next line() moves to
        // sFallback.
        sFile = f;
    }

    /** Makes sure a fallback file is known, so a later line can still be recorded. */
    public static synchronized void fallback(Context ctx) {
        // An existing fallback is kept. This only fills one in when boot() has not run in this
        // process.
        if (sFallback == null) sFallback = extFallback(ctx);
    }

    /** Append one line (the tag becomes part of the timestamp column). */
    private static void line(String tag, String msg) {
        // This method takes no lock itself, so callers hold the class lock through boot() or the
        // public line().
        String out = stamp(tag) + msg + "\n";
        // The file is reopened for every line, so a change of sFile takes effect immediately.
        if (sFile != null && write(sFile, out, true)) return;
        // Primary failed (e.g. game folder unwritable) - fall back rather than lose the line.
        if (sFallback != null && !sFallback.equals(sFile)) {
            String note = (sFile == null) ? out
                    : stamp(tag) + "(could not write " + sFile + "; logging here instead)\n" + out;
            // Once the fallback accepts a line it becomes sFile, so the redirect note is written
            // only once.
            if (write(sFallback, note, true)) sFile = sFallback;
        }
    }

    /** Appends one line with the "java" tag. */
    public static synchronized void line(String msg) { line("java", msg); }
}
