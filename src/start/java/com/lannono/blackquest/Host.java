/*
 * The host's part of a run in Robolectric, as Android does it on the headset: the launcher intent
 * resolved from the manifest, the activities, services and outside screens that the app starts
 * followed, the main looper run while the app's own threads work, file access granted, buttons
 * pressed, and the screen read back as text. The start and the tests drive the app through it.
 */
package com.lannono.blackquest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class Host {
    /** The app's own worker threads: the host runs the clock while any of them lives. */
    private static final List<String> WORKERS = List.of("build", "UpdateCheck", "Update", "GameImport");

    public final Application app = RuntimeEnvironment.getApplication();
    /** The activities on screen, the top last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The outside screens (settings, picker, installer) that the app opened, newest last. */
    public final List<Intent> opened = new ArrayList<>();
    /** The services that the app started, newest last. */
    public final List<Intent> services = new ArrayList<>();
    /** Answers the system picker, or null to cancel it. */
    public Intent pickerAnswer;
    /** The package installer's answer to an update: confirm, ok or fail; null leaves it pending. */
    public String installerAnswer;
    /** The installer's confirm screen is up, waiting for an answer. */
    private boolean confirming;
    /** Runs after each turn of the main looper. */
    public Runnable onTick = () -> { };
    private final Consumer<String> out;

    public Host(Consumer<String> out) {
        this.out = out;
        newProcess();
        InstallerSession.committed = null;
        // As Android's package manager does on install: the tools and libraries lie here.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        grant(false);   // a new install has no all-files access
        if (System.getProperty("blackquest.api") == null)
            System.setProperty("blackquest.api", "http://localhost:8765");   // the stand-in server's port
    }

    /** The app's process starts afresh: its static state as a new process has it. */
    public static void newProcess() {
        String[][] fields = {{"Job", "status", ""}, {"Job", "stopRequested", null}, {"Updater", "status", ""},
                {"Updater", "busy", null}, {"BuildService", "running", null}, {"BuildService", "busy", null},
                {"BuildService", "gameOk", null}, {"UpdatedReceiver", "playWhenBuilt", null}};
        try {
            for (String[] f : fields) {
                java.lang.reflect.Field field = Class.forName("com.lannono.blackquest.ondevice." + f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, f[2] != null ? f[2] : (Object) false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Black folder on the device's own storage. */
    public File black() {
        return new File(Environment.getExternalStorageDirectory(), BlackActivity.SHARED);
    }

    /** Copies a folder's contents into the Black folder, as the person does over USB. */
    public void copyDisc(Path from) throws IOException {
        Path to = black().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Turns all-files access on or off for the app, as its settings screen does. */
    public void grant(boolean allowed) {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The active network is wi-fi. */
    public void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The app may install apps, as the install-apps setting allows. */
    public void allowInstalls() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Mounts a folder as an SD card. */
    public void sdCard(File root) {
        root.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", root, "SD card", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build());
    }

    /**
     * The system picker answers with this file, served by a document provider on this machine
     * that gives its size as this, null for the file's own, -1 for none.
     */
    public void pick(Path file, Long size) {
        Documents.served = file.toFile();
        Documents.size = size;
        ProviderInfo info = new ProviderInfo();
        info.authority = Documents.AUTHORITY;
        Robolectric.buildContentProvider(Documents.class).create(info);
        pickerAnswer = new Intent().setData(Uri.parse("content://" + Documents.AUTHORITY + "/" + file.getFileName()));
    }

    /** The host's document provider: one file, with its name and size. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "host.documents";
        static File served;
        static Long size;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = !projection[i].equals(OpenableColumns.SIZE) ? served.getName()
                        : size == null ? (Object) served.length() : size < 0 ? null : size;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The package installer's session: a commit waits for the host's answer instead of passing. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /** The installer answers a committed update: its confirm screen, then the person's choice. */
    private void answerInstaller() {
        IntentSender status = InstallerSession.committed;
        boolean wait = installerAnswer.equals("confirm"), showConfirm = !confirming;
        if (wait && confirming) return;
        confirming = wait;
        if (!wait) InstallerSession.committed = null;
        if (showConfirm)
            send(status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        if (wait) return;
        say("installer: " + installerAnswer);
        boolean ok = installerAnswer.equals("ok");
        send(status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                        ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, ok ? "INSTALL_SUCCEEDED" : "the person declined"));
        if (!ok) {
            back();   // the confirm screen closes
            return;
        }
        // The package is replaced: the app's process ends, and Android tells the new one.
        for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
        activities.clear();
        newProcess();
        say("package replaced");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        follow();
    }

    private void send(IntentSender sender, Intent fillIn) {
        try {
            sender.sendIntent(app, 0, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
        follow();
    }

    /** Starts the app as the home screen does: the MAIN/LAUNCHER activity of its manifest. */
    public void launch(Intent extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(main, 0);
        if (found == null) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app, found.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) main.putExtras(extras);
        open(main);
    }

    /** Delivers an intent to the app's activity that it names, as `am start` does. */
    public void open(Intent intent) {
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> c : activities)
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                c.newIntent(intent);
                step(Duration.ofMillis(100));
                return;
            }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Activity below = top();
            if (below != null && !below.isFinishing()) controller(below).pause();
            // An activity that finishes in onCreate is not started or resumed, as on Android.
            ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent).create();
            if (!created.get().isFinishing()) created.start().postCreate(null).resume().visible();
            activities.add(created);
            if (below != null) controller(below).stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        follow();
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == a) return c;
        throw new IllegalStateException("not on screen: " + a);
    }

    /** Follows what the app started: its activities, its services and outside screens. */
    public void follow() {
        // What the app posted runs first, as it would before a service got going.
        shadowOf(Looper.getMainLooper()).idle();
        if (InstallerSession.committed != null && installerAnswer != null) answerInstaller();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
                continue;
            }
            opened.add(intent);
            say("opened: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            Activity top = top();
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && top != null) {
                shadowOf(top).receiveResult(intent, pickerAnswer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        pickerAnswer);
                say(pickerAnswer != null ? "picked: " + pickerAnswer.getData() : "picker cancelled");
            } else if (top != null && !top.isFinishing()) controller(top).pause();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(intent);
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Finished activities leave the screen; the one below comes back.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities))
            if (c.get().isFinishing()) {
                boolean wasTop = c.get() == top();
                c.pause().stop().destroy();
                activities.remove(c);
                if (wasTop && top() != null) controller(top()).restart().resume();
            }
    }

    /** The person comes back from an outside screen: the activity on top resumes. */
    public void back() {
        Activity top = top();
        if (top != null && !top.isFinishing()) controller(top).resume();
        step(Duration.ofMillis(100));
    }

    /** Runs the main looper for this much app time, letting the app's threads work. */
    public void step(Duration time) {
        for (long left = time.toMillis(); ; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, Math.max(0, left))));
            follow();
            onTick.run();
            if (left <= 100) return;
            pause(10);
        }
    }

    /** Runs the clock until no app thread works, at most this much real time. */
    public void settle(Duration atMost) {
        long end = System.nanoTime() + atMost.toNanos();
        // Settled once no app thread has worked for a second of app time, two polls of the builder.
        for (int quiet = 0; quiet < 2 && System.nanoTime() < end; ) {
            step(Duration.ofMillis(500));
            if (working()) {
                quiet = 0;
                pause(40);
            } else quiet++;
        }
    }

    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && WORKERS.contains(t.getName())) return true;
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The dialogs on screen, the top last. */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (d.isShowing() && owner == top()) shown.add(d);
        }
        return shown;
    }

    /** Presses a button by its label: on the top dialog, else on the activity on top. */
    public void press(String label) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) roots.add(dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            Button b = find(root, label);
            if (b != null) {
                if (!b.isEnabled()) throw new IllegalStateException("button is disabled: " + label);
                b.performClick();
                step(Duration.ofMillis(100));
                return;
            }
        }
        throw new IllegalStateException("no button on screen: " + label + "\n" + screen());
    }

    private static Button find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && !(view instanceof CheckBox) && ((Button) view).getText().toString().equals(label))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    /** The screen as text: the activity on top, then each dialog over it. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity top = top();
        text.append("== ").append(top == null ? "no activity" : top.getClass().getSimpleName()).append('\n');
        if (top != null) read(top.getWindow().getDecorView(), text);
        for (Dialog d : dialogs()) {
            text.append("-- dialog\n");
            read(d.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void read(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            text.append("  [").append(box.isChecked() ? 'x' : ' ').append("] ").append(box.getText()).append('\n');
        } else if (view instanceof Button) {
            Button b = (Button) view;
            text.append("  <").append(b.getText()).append(b.isEnabled() ? "" : " (off)").append(">\n");
        } else if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t.length() > 0) text.append("  ").append(t.toString().replace("\n", "\n  ")).append('\n');
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            ProgressBar bar = (ProgressBar) view;
            text.append("  progress ").append(bar.getProgress()).append(" of ").append(bar.getMax()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) read(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private void say(String line) {
        out.accept(line);
    }
}
