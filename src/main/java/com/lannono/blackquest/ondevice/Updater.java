/*
 * Downloads a new APK on a background thread into the cache folder, writes it into a package
 * installer session for this app and commits it with a broadcast callback. Progress lives in
 * static fields read by other threads: status, busy, and total and done in kB. busy stays set from
 * start() until either a failure or finished(), which records the installer's result. A restart
 * flag saved in shared preferences before the install lets takeRestart tell the updated process to
 * resume.
 */
package com.lannono.blackquest.ondevice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** In-place updates: fetch an APK and hand it to the package installer. */
final class Updater {

    static final String ACTION = "com.lannono.blackquest.UPDATE_STATUS";
    private static final String PREFS = "launcher";
    private static final String RESTART = "restart_after_update";

    private Updater() {}

    /**
     * Consume the flag telling the updated process to restart.
     * It is set just before the installer is handed the package.
     */
    static boolean takeRestart(Context ctx) {
        // The flag is cleared with a synchronous commit, so it is consumed only once even if the
        // process ends right after.
        boolean want = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(RESTART, false);
        if (want) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(RESTART, false).commit();
        // or a dev_restart marker file
        boolean asked = new File(ctx.getExternalFilesDir(null), "dev_restart").delete();
        return want || asked;
    }

    /** Progress of the background job. */
    static volatile String status = "";
    static volatile boolean busy;
    static volatile int total, done;

    /** Kick off the download on a background thread. */
    static void start(Context ctx, String apkUrl, String version) {
        // Only one update runs at a time; a call while busy is ignored.
        if (busy) return;
        busy = true;
        // The application context is used because the thread can outlive the calling activity.
        Context app = ctx.getApplicationContext();
        status = "Downloading " + version + "...";
        total = done = 0;
        new Thread(() -> {
            File apk = new File(app.getCacheDir(), "update.apk");
            try {
                download(apkUrl, apk);
                status = "Installing " + version + " (confirm on the next screen)...";
                // Remember to restart after the update
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(RESTART, true).commit();
                install(app, apk);
            } catch (Exception e) {
                // A failure ends the update as a refused install does, clearing the restart flag
                // and busy. On success busy stays true until finished() reports the installer's
                // outcome.
                finished(app, false, "Update failed: " + e.getMessage());
            }
        }, "Update").start();
    }

    /** Records the installer's result. */
    static void finished(Context ctx, boolean success, String text) {
        status = text;
        // A failed install clears the restart flag, so a later package replacement does not
        // restart the flow.
        if (!success) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(RESTART, false).apply();
        busy = false;
    }

    private static void download(String apkUrl, File to) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(apkUrl).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "BlackQuest");
        try {
            if (c.getResponseCode() != 200) {
                throw new Exception("GitHub answered " + c.getResponseCode());
            }
            // Size in kB for the progress meter; an unknown length of -1 gives 0.
            total = (int) (c.getContentLengthLong() / 1024);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                long copied = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    // The shared stop flag aborts between chunks; the partial file is overwritten
                    // by the next download to the same path.
                    if (Job.stopRequested) throw new Exception("stopped");
                    out.write(buf, 0, n);
                    copied += n;
                    done = (int) (copied / 1024);
                }
            }
        } finally {
            c.disconnect();
        }
    }

    private static void install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own callback.
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                s.fsync(out);
            }
            // From API 31 the PendingIntent must be mutable so the installer can add its result
            // extras to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent cb = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ACTION).setPackage(ctx.getPackageName()), flags);
            // Commit returns at once; the outcome arrives later as the ACTION broadcast, possibly
            // after the user confirms.
            s.commit(cb.getIntentSender());
        } catch (Exception e) {
            // A session that was not committed is abandoned, so the installer frees it.
            pi.abandonSession(id);
            throw e;
        }
    }
}
