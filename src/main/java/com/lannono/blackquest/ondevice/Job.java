/*
 * Runs one job on a worker thread while keeping a timestamped transcript in a per-run log file and
 * in a shared 400-line in-memory tail. A separate monitor thread samples memory, thermal state,
 * battery temperature and CPU clocks during the run. Subclasses supply work(), and run() wraps it:
 * open the log, start the monitor, call work(), then in the finally block stop the monitor, report
 * the lowest free memory, publish a final status and copy the log to a fixed latest name. The
 * static status, stop flag, log path and progress fields are shared by every job and read from
 * other threads.
 */
package com.lannono.blackquest.ondevice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Base for the jobs: transcript, resource monitoring, status. */
abstract class Job implements Runnable {
    /**
     * Last line set through status(); it is volatile so other threads see each update without
     * locking.
     */
    static volatile String status = "";
    /**
     * Jobs and the updater's download loop read this flag to abort; run() reports Stopped rather
     * than Failed when it is set and the job did not succeed.
     */
    static volatile boolean stopRequested = false;
    /**
     * Path of the current run's log file, replaced at the start of every run().
     */
    static volatile String logPath = "";

    final Context ctx;
    final String name;
    /**
     * Outcome of the last run(): work()'s return value, or false when work() throws.
     */
    boolean ok;

    private PrintWriter log;
    private final long runStart = System.nanoTime();
    /**
     * Cleared in run()'s finally block so the monitor loop ends at its next check.
     */
    private volatile boolean monitoring;
    /**
     * Lowest MemAvailable in kB seen by the monitor; Long.MAX_VALUE means no sample was ever
     * taken.
     */
    private final AtomicLong minAvailKb = new AtomicLong(Long.MAX_VALUE);

    Job(Context ctx, String name) {
        this.ctx = ctx;
        this.name = name;
    }

    /** The job body. Throw or return false on failure. */
    abstract boolean work() throws Exception;

    // progress meter
    static volatile String unit = "";
    /**
     * Reset to zero at the start of every run(); progressDone is advanced through stepDone().
     */
    static volatile int progressDone, progressTotal;

    /** The run transcript, newest line last, at most 400 lines. */
    private static final java.util.ArrayDeque<String> tail = new java.util.ArrayDeque<>();
    /**
     * Copies the tail under its lock, one entry per line, each ending in a newline; an empty tail
     * gives an empty string.
     */
    static String tailText() {
        synchronized (tail) {
            StringBuilder sb = new StringBuilder();
            for (String s : tail) sb.append(s).append('\n');
            return sb.toString();
        }
    }
    static void clearTail() {
        synchronized (tail) { tail.clear(); }
    }

    @Override
    public void run() {
        // These fields are static, so a previous job's progress must be cleared before this one
        // starts.
        progressTotal = progressDone = 0;
        unit = "";
        File dir = new File(ctx.getExternalFilesDir(null), "logs");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File logFile = new File(dir, name + "-" + stamp + ".log");
        logPath = logFile.getPath();
        long t0 = System.currentTimeMillis();
        Thread mon = null;
        try {
            // Opened with auto-flush before the monitor starts so the first lines reach the file;
            // if opening fails, log stays null and the catch below writes only to the tail.
            log = new PrintWriter(new FileWriter(logFile), true);
            say("BlackQuest " + name + ", " + Build.MANUFACTURER + " "
                    + Build.MODEL + ", android " + Build.VERSION.RELEASE
                    + ", " + Runtime.getRuntime().availableProcessors() + " cores, memory "
                    + (memKb("MemTotal") / 1024) + " MB (" + (memKb("MemAvailable") / 1024) + " MB free)");
            // Set before the thread starts, otherwise monitor() could see false and exit at once.
            monitoring = true;
            mon = new Thread(this::monitor, "monitor");
            mon.start();
            // Any Throwable from work(), errors included, is caught below and turned into a failed
            // run.
            ok = work();
        } catch (Throwable e) {
            say("FAILED: " + e);
            for (StackTraceElement line : e.getStackTrace()) say("    at " + line);
            ok = false;
        } finally {
            monitoring = false;
            // The interrupt cuts the monitor's two-second sleep short, so it returns instead of
            // taking one more sample.
            if (mon != null) mon.interrupt();
            // Example: a lowest sample of 1536000 kB prints 1500 MB; -1 means the monitor never
            // recorded a reading.
            long peak = minAvailKb.get();
            say(String.format(Locale.US, "lowest system MemAvailable seen: %d MB",
                    peak == Long.MAX_VALUE ? -1 : peak / 1024));
            long wall = System.currentTimeMillis() - t0;
            // Said before the log closes so the final status reaches the file.
            status((ok ? "Done" : (stopRequested ? "Stopped" : "Failed"))
                    + " (" + name + ", " + secs(wall) + ")");
            if (log != null) log.close();
            try {
                // Keeps a fixed-name copy of each job's newest log; a failed copy is ignored.
                Files.copy(logFile.toPath(), new File(dir, name + "-latest.log").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Synchronized so the job and monitor threads never interleave lines in the file; the tail has
     * its own lock because static readers use it too. Example: 12.34 s into the run, a line is
     * stamped "[    12.3s] ".
     */
    synchronized void say(String line) {
        String stamped = String.format(Locale.US, "[%8.1fs] %s", (System.nanoTime() - runStart) / 1e9, line);
        if (log != null) {
            log.println(stamped);
            log.flush();
        }
        synchronized (tail) {
            tail.addLast(stamped);
            while (tail.size() > 400) tail.removeFirst();
        }
    }

    void status(String s) {
        status = s;
        say("== " + s);
    }

    /**
     * Locks on the class rather than on a job instance, so increments from several threads are not
     * lost.
     */
    static synchronized void stepDone() {
        progressDone++;
    }

    /**
     * Example: 65432 ms gives "65.4 s".
     */
    static String secs(long ms) {
        return String.format(Locale.US, "%.1f s", ms / 1000.0);
    }

    private void monitor() {
        // Samples memory every two seconds for the low-water mark but writes a full report only
        // every 15 seconds; lastLog starts at 0, so the first pass reports at once.
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        long lastLog = 0;
        while (monitoring) {
            long avail = memKb("MemAvailable");
            // A failed read returns -1 and is skipped, so it never becomes the minimum.
            if (avail > 0) minAvailKb.accumulateAndGet(avail, Math::min);
            long now = System.currentTimeMillis();
            if (now - lastLog >= 15_000) {
                lastLog = now;
                // A null receiver returns the current sticky battery broadcast without registering
                // anything; its temperature is in tenths of a degree, so 312 prints 31.2 C.
                Intent battery = ctx.registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int battMilli = battery == null ? -1 : battery.getIntExtra("temperature", -1);
                String headroom = "";
                if (Build.VERSION.SDK_INT >= 30 && pm != null) {
                    // Forecast 10 seconds ahead, available only from API 30; a NaN result means no
                    // estimate and is left out of the line.
                    float h = pm.getThermalHeadroom(10);
                    if (!Float.isNaN(h)) headroom = String.format(Locale.US, ", headroom %.2f", h);
                }
                say(String.format(Locale.US, "  [monitor] avail %d MB, thermal %d%s, battery %.1f C, %s",
                        avail / 1024, pm == null ? -1 : pm.getCurrentThermalStatus(),
                        headroom, battMilli / 10.0, cpuFreqs()));
            }
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Matches the field name plus a colon, so a name never matches a longer field that starts with
     * it. Example: "MemAvailable:  2048000 kB" keeps only the digits and gives 2048000. Returns -1
     * when the field is missing or the file cannot be read or parsed.
     */
    static long memKb(String field) {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(field + ":")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return -1;
    }

    /**
     * Reports cpu0 up to at most cpu15 and stops at the first core with no scaling_cur_freq file;
     * the file holds kHz, so 1804800 becomes 1804, and an unreadable value shows as "?".
     */
    private static String cpuFreqs() {
        StringBuilder out = new StringBuilder("MHz");
        for (int cpu = 0; cpu < 16; cpu++) {
            File f = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
            if (!f.exists()) break;
            try {
                out.append(' ').append(Long.parseLong(readText(f).trim()) / 1000);
            } catch (Exception e) {
                out.append(" ?");
            }
        }
        return out.toString();
    }

    // shared file helpers

    static String readText(File f) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static void writeText(File f, String s) throws IOException {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            out.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * Keeps a sliding window of at most n lines while reading, so memory stays bounded by n; on a
     * read error it returns what was read so far, which is empty for an unreadable file.
     */
    static List<String> lastLines(File f, int n) {
        java.util.ArrayDeque<String> q = new java.util.ArrayDeque<>();
        try (BufferedReader r = new BufferedReader(new java.io.FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                q.addLast(line);
                if (q.size() > n) q.removeFirst();
            }
        } catch (IOException ignored) {
        }
        return new ArrayList<>(q);
    }

    /**
     * Deletes depth first because a directory must be empty before delete() succeeds; a symbolic
     * link is removed itself without descending into its target, a plain file has null children,
     * and delete() failures are ignored.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
