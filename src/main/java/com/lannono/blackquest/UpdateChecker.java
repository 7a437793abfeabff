package com.lannono.blackquest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the GitHub releases API whether a newer build exists. The request
 * carries no credentials.
 */
public final class UpdateChecker {

    private static final String TAG = "BlackUpdate";
    /** The repository whose releases are checked. */
    static final String REPO = "example-dev/example-app";
    /** The releases API; the system property blackquest.api points it elsewhere, such as this machine. */
    private static final String API = "https://api.github.com";
    private static final String PREFS = "updates";
    private static final String SKIPPED = "skipped_tag";
    /** The startup check's master switch; on by default. */
    private static final String STARTUP = "check_at_startup";
    private static final int TIMEOUT_MS = 8000;

    /** One published release, as far as the updater has to know about it. */
    public static final class Release {
        public String tag;          // the version name, e.g. 1.0.3
        public String name;
        public String changes;      // plain text, built from the notes
        public String page;         // the release's web page
        public String apk;          // the download, or null when not attached
        /** Release-note markers, read from the notes. */
        boolean full;               // "Rebuild: full"
        boolean hdRedo;             // "HD textures: redo"

        /** How long the patch's own rebuild takes, for the dialog's warning. */
        String howLong() {
            String text = full ? "a full rebuild on your PC, 30 to 90 minutes"
                               : "a quick rebuild on your PC, a few minutes";
            return hdRedo ? text + ", HD textures redone" : text;
        }
    }

    public interface Listener {
        /** Called on the main thread; the release is null when up to date. */
        void onResult(Release release, boolean failed);
    }

    private UpdateChecker() {}

    /**
     * Checks off the main thread and reports on it.
     *
     * @param manual true when the user asked, which skips the wi-fi gate and
     *               the "skip this version" memory.
     */
    public static void check(Context context, boolean manual, Listener listener) {
        // Only the application context reaches the thread, so no activity is held while the
        // request runs.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installed = installedVersion(app);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The startup check never spends mobile data; the button is the
            // user asking for an answer.
            if (!manual && !onWifi(app)) {
                // Returning here posts nothing: the listener is never called for a startup check
                // off wi-fi.
                Log.i(TAG, "no update check: not on wi-fi");
                return;
            }
            Release found = null;
            boolean failed = false;
            try {
                Release latest = fetch();
                // A skip matches one exact tag, so any later release is offered again.
                boolean skipped = latest != null && !manual
                        && latest.tag.equals(prefs.getString(SKIPPED, null));
                // Only a strictly newer tag counts; an equal or older one reports up to date.
                if (latest != null && !skipped && compare(latest.tag, installed) > 0) {
                    found = latest;
                    Log.i(TAG, "update " + latest.tag + " over " + installed);
                }
            } catch (Exception e) {
                // A failure reports a null release with failed set, so the listener can tell it
                // apart from up to date.
                failed = true;
                Log.w(TAG, "no update check: " + e);
            }
            final Release result = found;
            final boolean didFail = failed;
            main.post(() -> listener.onResult(result, didFail));
        }, "UpdateCheck").start();
    }

    /** Remembers that this version is not wanted, so the startup check ends. */
    static void skip(Context context, String version) {
        // apply writes in the background, but later reads see the new value at once.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(SKIPPED, version).apply();
    }

    /** The startup-check preference. On by default. */
    static boolean startupCheck(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(STARTUP, true);
    }

    static void setStartupCheck(Context context, boolean enabled) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(STARTUP, enabled).apply();
    }

    /** A release-note marker, at the start of any line, in any case. */
    private static boolean marker(String notes, String marker) {
        // The marker is a regular expression, not plain text. MULTILINE lets ^ match at every line
        // start, so an indented marker does not count.
        return Pattern.compile("^" + marker, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE)
                .matcher(notes).find();
    }

    /** True when the active network is wi-fi or ethernet. */
    static boolean onWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            // Ethernet counts as wi-fi here. Any error reads as not on wi-fi, which skips the
            // startup check.
            return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            return false;
        }
    }

    /** The versionName this apk was built as. */
    public static String installedVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With the fallback "0", any tag with a nonzero group compares as newer.
            return "0";
        }
    }

    private static Release fetch() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("blackquest.api", API)
                + "/repos/" + REPO + "/releases/latest").openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("Accept", "application/vnd.github+json");
        con.setRequestProperty("User-Agent", "BlackQuest");
        try {
            // Any answer but 200 means no release to offer.
            if (con.getResponseCode() != 200) return null;
            JSONObject json = new JSONObject(read(con.getInputStream()));
            Release r = new Release();
            // A missing tag_name throws, which check reports as failed. A non-200 answer above is
            // reported as up to date instead.
            r.tag = json.getString("tag_name");
            r.name = json.optString("name", r.tag);
            // An empty or null name falls back to the tag, just as a missing one does.
            if (r.name.isEmpty() || json.isNull("name")) r.name = r.tag;
            r.page = json.optString("html_url", "https://github.com/" + REPO + "/releases/latest");
            JSONArray assets = json.optJSONArray("assets");
            // Only the first asset ending in .apk is used; with none, apk stays null.
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                if (a.optString("name").toLowerCase().endsWith(".apk")) {
                    r.apk = a.optString("browser_download_url", null);
                    break;
                }
            }
            String markdown = json.optString("body", "");
            r.changes = changes(markdown);
            // The markers are read from the raw notes, not from the shortened list.
            r.full = marker(markdown, "Rebuild:\\s*full");
            r.hdRedo = marker(markdown, "HD textures:\\s*redo");
            return r;
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = stream.read(buf)) > 0) out.write(buf, 0, read);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The notes' "What's Changed" list, reduced to short lines.
     *
     * Stops at the next section or the full changelog link, drops the author
     * and the pull request link from each line, and shows at most ten lines.
     */
    private static String changes(String markdown) {
        int start = markdown.indexOf("## What's Changed");
        if (start < 0) return "";
        StringBuilder sb = new StringBuilder();
        String[] lines = markdown.substring(start).split("\r?\n");
        int shown = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("**Full Changelog**")) break;
            // The "What's Changed" heading also starts with "## "; the empty builder keeps it from
            // ending the loop at once.
            if (line.startsWith("## ") && sb.length() > 0) break;
            // Only bullet lines starting "* " or "- " are kept.
            if (!(line.startsWith("* ") || line.startsWith("- "))) continue;
            // A line ending " by @name in " plus a link keeps only its text, for example "Fix
            // sound". The second pattern drops a trailing " in " plus a link that has no author.
            String item = line.substring(2)
                    .replaceAll(" by @\\S+ in https://\\S+$", "")
                    .replaceAll(" in https://\\S+$", "");
            // The eleventh item becomes a single ellipsis line and ends the list, so at most ten
            // items show.
            if (++shown > 10) {
                sb.append("• …\n");
                break;
            }
            sb.append("• ").append(item).append('\n');
        }
        // trim drops the final newline. Notes without the section give an empty string.
        return sb.toString().trim();
    }

    /**
     * -1, 0 or 1 as a is older than, equal to, or newer than b.
     *
     * Compared numerically per dotted group, ignoring a leading v and anything
     * after a dash.
     */
    static int compare(String a, String b) {
        // For example, 1.10 is newer than 1.9, v1.2 equals 1.2.0, and 1.2-beta equals 1.2.
        int[] pa = parts(a);
        int[] pb = parts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing groups count as 0.
            int na = i < pa.length ? pa[i] : 0;
            int nb = i < pb.length ? pb[i] : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    private static int[] parts(String tag) {
        // A null tag compares as all zeros.
        if (tag == null) return new int[0];
        String s = tag.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int dash = s.indexOf('-');
        if (dash >= 0) s = s.substring(0, dash);   // drop any suffix
        String[] bits = s.split("\\.");
        int[] out = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            try {
                // Only leading digits count, so "3rc1" gives 3. A group with no leading digit, or
                // one too large for an int, gives 0.
                out[i] = Integer.parseInt(bits[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }
}
