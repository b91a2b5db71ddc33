/*
 * Builds the four-entry FPS/CPU/GPU/RAM readout from a present counter read through Native and
 * from Linux /proc and /sys files. Frame counts go into a five-slot ring so FPS averages over up
 * to four intervals. CPU load diffs per-thread tick totals kept in prev over the time since t0.
 * reset() clears that state, so the next sample() only primes it and returns null. Any figure that
 * cannot be read shows as "--".
 */
package com.tj.oblivion;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

/** FPS/CPU/GPU/RAM sampler for the in-game stats readout. */
final class Stats {
    /**
     * Ring size: FPS spans at most HIST-1 intervals, from the oldest kept sample to the newest.
     */
    private static final int HIST = 5;

    private final long[] histT = new long[HIST];
    private final int[] histF = new int[HIST];
    private int histI, histN;
    /**
     * Maps each thread id to its utime+stime ticks from the previous sample, the baseline for
     * per-thread CPU deltas.
     */
    private final HashMap<Integer, Long> prev = new HashMap<>();
    private long t0;
    private final long memTotal = memTotal();
    private final long clk = clkTck();

    void reset() {
        histN = histI = 0;
        prev.clear();
        t0 = 0;
    }

    /** Returns {fps, cpu, gpu, ram}, or null on the first call after a reset.
     *  The frame count is the larger of the two 32-bit halves of
     *  Native.presentCounts(). */
    String[] sample() {
        long cnt = Native.presentCounts();
        int renderAheadCounter = (int) (cnt >>> 32);
        int vblankCounter = (int) cnt;
        long now = SystemClock.uptimeMillis();
        long aTicks = busiestThreadTicks();

        int f = Math.max(renderAheadCounter, vblankCounter);
        histT[histI] = now;
        histF[histI] = f;
        histI = (histI + 1) % HIST;
        if (histN < HIST) {
            histN++;
        }

        String[] out = null;
        // t0 is 0 only after construction or reset, so that call just records state; now > t0 also
        // keeps secs positive for the CPU division.
        if (t0 != 0 && now > t0) {
            float secs = (now - t0) / 1000f;
            // Look back to the oldest sample in the history ring.
            int oIdx = (histI - histN + HIST) % HIST;
            long oT = histT[oIdx];
            int oF = histF[oIdx];
            long dt = now - oT;
            // With the ring full, 60 frames over 1000 ms gives 60 FPS; with one entry, oIdx is the
            // current slot, dt is 0 and fps is 0.
            int fps = dt > 0 ? Math.round((f - oF) * 1000f / dt) : 0;

            // Ticks over clk gives CPU seconds, divided by elapsed seconds: 20 ticks at 100 Hz
            // over 0.5 s is 40%. Capped at 100, and -1 shows as "--".
            int cpu = aTicks >= 0 ? Math.min(100, Math.round(aTicks * 100f / clk / secs)) : -1;
            int gpu = gpuBusy();
            int ram = ramPercent();
            out = new String[]{fps + " FPS", "CPU " + pct(cpu), "GPU " + pct(gpu), "RAM " + pct(ram)};
        }
        t0 = now;
        return out;
    }

    private static String pct(int v) {
        return v >= 0 ? v + "%" : "--";
    }

    private static long memTotal() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (l.startsWith("MemTotal:")) {
                    // Keeps only the digits of the kB figure and converts to bytes; returning 0 on
                    // failure makes ramPercent report -1.
                    return Long.parseLong(l.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (Throwable t) {
        }
        return 0;
    }

    private int ramPercent() {
        if (memTotal <= 0) return -1;
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/statm"))) {
            String[] p = r.readLine().trim().split("\\s+");
            // The second statm field is resident pages, scaled by the page size to bytes.
            long pages = Long.parseLong(p[1]);
            long rss = pages * Os.sysconf(OsConstants._SC_PAGESIZE);
            return (int) Math.min(100, Math.round(rss * 100.0 / memTotal));
        } catch (Throwable t) {
            return -1;
        }
    }

    private static long clkTck() {
        try {
            return Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable t) {
            return 100;
        }
    }

    /** Busiest thread's CPU-tick delta since last sample; other threads are
     *  not counted. */
    private long busiestThreadTicks() {
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return -1;
        HashMap<Integer, Long> next = new HashMap<>();
        long best = 0;
        for (File t : tasks) {
            try (BufferedReader r = new BufferedReader(new FileReader(new File(t, "stat")))) {
                String line = r.readLine();
                // utime/stime are the 12th/13th fields after the comm field.
                String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
                // Skipping past ") " starts the array at the state field, so indices 11 and 12
                // hold utime and stime.
                long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                int tid = Integer.parseInt(t.getName());
                next.put(tid, ticks);
                Long p = prev.get(tid);
                // A thread new since the last sample has no baseline and adds nothing; a failed
                // read just skips that thread.
                if (p != null && (ticks - p) > best) best = ticks - p;
            } catch (Throwable ignore) {
            }
        }
        // Replacing prev drops exited threads, so it only ever holds threads seen in this pass.
        prev.clear();
        prev.putAll(next);
        return best;
    }

    private static int gpuBusy() {
        String[] paths = {
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/kgsl/kgsl-3d0/gpubusy",
                "/sys/kernel/gpu/gpu_busy",
        };
        for (String p : paths) {
            try (BufferedReader r = new BufferedReader(new FileReader(p))) {
                String l = r.readLine();
                if (l == null) continue;
                String[] f = l.trim().replace("%", "").split("\\s+");
                // Two numbers are read as busy and total; a zero total falls through to the next
                // path.
                if (f.length >= 2) {
                    long busy = Long.parseLong(f[0]), total = Long.parseLong(f[1]);
                    if (total > 0) return (int) Math.min(100, Math.round(busy * 100.0 / total));
                } else {
                    // A single number is taken as a percent and clamped to 0..100.
                    return Math.max(0, Math.min(100, Integer.parseInt(f[0])));
                }
            } catch (Throwable ignore) {
            }
        }
        return -1;
    }
}
