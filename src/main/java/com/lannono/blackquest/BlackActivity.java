package com.lannono.blackquest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Boots the on-device game (libmain.so) if this package built it, and otherwise hands over
 * to the on-device builder.
 */
public class BlackActivity extends SDLActivity {

    /** Name of the game folder on shared storage and SD cards. */
    static final String SHARED = "Black";
    /** True on Meta Quest headsets. */
    static final boolean QUEST = Build.MANUFACTURER.equalsIgnoreCase("Oculus")
            || Build.MANUFACTURER.equalsIgnoreCase("Meta");

    private static String device() { return QUEST ? "headset" : "phone"; }

    private static final int STORAGE_REQUEST = 0x426C;
    /** True from API 30, where storage access means the all-files access permission. */
    private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    private boolean storageAsked;
    private boolean notNow;
    private AlertDialog dialog;
    private boolean noGame;   // no game built by this APK, so the builder takes over

    @Override
    protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

    private File ondeviceLibrary() { return new File(getFilesDir(), "game/libmain.so"); }

    /**
     * A game previously built to this storage is loaded only while its stamp matches the
     * toolchain.ver this APK ships with.
     */
    @Override
    public void loadLibraries() {
        System.loadLibrary("SDL3");
        File game = ondeviceLibrary();
        // Must be set here, because onCreate reads it right after super.onCreate returns. A
        // missing file or a stamp that doesn't match both count as no game, and then only SDL3 is
        // loaded.
        noGame = !game.isFile() || !builtByThisApk();
        if (!noGame) System.load(game.getPath());
    }

    private boolean builtByThisApk() {
        try (InputStream assets = getAssets().open("toolchain.ver");
             InputStream built = new FileInputStream(new File(getFilesDir(), "game/stamp"))) {
            String current = new String(assets.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            String previous = new String(built.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
                    .trim().split(" ")[0];
            // The stamp may carry more after a space; only its first word is compared. A stamp of
            // "abc 123" matches a toolchain.ver of "abc", with surrounding whitespace trimmed on
            // both sides.
            return current.equals(previous);
        } catch (IOException e) {
            // A missing stamp or a missing asset reads as not built by this APK, which sends the
            // person to the builder.
            return false;
        }
    }

    @Override
    protected String getMainSharedObject() { return ondeviceLibrary().getPath(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (noGame) {
            startActivity(new Intent().setClassName(this, getPackageName() + ".ondevice.BuildActivity"));
            // Finishing and returning before any SDL view is touched; the builder activity takes
            // over.
            finish();
            return;
        }
        // Mouse input in relative mode arrives as captured pointer events.
        for (View view : new View[] { mSurface, mLayout })
            if (view != null) view.setOnCapturedPointerListener(BlackActivity::onCapturedPointer);
        // Create the add-on folder up front.
        File ownData = getExternalFilesDir(null);
        if (ownData != null) new File(ownData, "assets").mkdirs();
        if (UpdateChecker.startupCheck(this)) UpdateChecker.check(this, false, (release, failed) -> {
            if (release != null) { update = release; tellOfUpdate(); }
        });
    }

    /** Whether the update check runs at startup. */
    public boolean isStartupCheckEnabled() { return UpdateChecker.startupCheck(this); }

    public void setStartupCheckEnabled(boolean on) { UpdateChecker.setStartupCheck(this, on); }

    /*
     * === Loose gamepad input ===============================================================
     * Gamepads that SDL doesn't handle as joysticks are passed straight to the native side.
     */
    private static native void nativeLooseKey(final int keyCode, final boolean isDown);
    private static native void nativeLooseAxes(final float leftX, final float leftY,
                                             final float rightX, final float rightY,
                                             final float leftTrigger, final float rightTrigger,
                                             final float dpadX, final float dpadY);
    private static native void nativeLooseRelease();
    private static native void nativeUpdateNotice(final String notice);

    /** True if this event comes from one of the given sources on a device SDL doesn't handle. */
    private static boolean loose(final InputEvent event, final int sources) {
        // With broken libraries the native methods aren't bound and calling them would throw, so
        // every event then goes the normal SDL way.
        return !mBrokenLibraries
                && (sources & event.getSource()) != 0
                && !org.libsdl.app.SDLControllerManager.isDeviceSDLJoystick(event.getDeviceId());
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // KeyEvent.isGamepadButton leaves out the D-pad, so the four D-pad key codes, a contiguous
        // range from UP to RIGHT, are added here.
        final boolean isButton = KeyEvent.isGamepadButton(keyCode)
                || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT);
        if (isButton && loose(event, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
            // Auto-repeats are dropped so the native side sees one down and one up per press. They
            // are still consumed, so they never reach SDL either.
            if (event.getRepeatCount() == 0)
                nativeLooseKey(keyCode, event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && loose(event, InputDevice.SOURCE_JOYSTICK)) {
            // Triggers report on AXIS_LTRIGGER/AXIS_RTRIGGER or, on some pads, AXIS_BRAKE/AXIS_GAS.
            final float lt = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                                      event.getAxisValue(MotionEvent.AXIS_BRAKE));
            final float rt = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                                      event.getAxisValue(MotionEvent.AXIS_GAS));
            // Argument order follows nativeLooseAxes: left stick on X/Y, right stick on Z/RZ, then
            // the triggers, then the hat as the D-pad.
            nativeLooseAxes(event.getAxisValue(MotionEvent.AXIS_X),  event.getAxisValue(MotionEvent.AXIS_Y),
                            event.getAxisValue(MotionEvent.AXIS_Z),  event.getAxisValue(MotionEvent.AXIS_RZ),
                            lt, rt,
                            event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Captured (relative-mode) mouse input, replayed through the same native mouse handler
     * that a regular move goes through.
     */
    private static boolean onCapturedPointer(final View view, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_BUTTON_PRESS:
                // The coordinates are 0 because a button changes no position.
                onNativeMouse(event.getButtonState(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, true);
                break;
            case MotionEvent.ACTION_BUTTON_RELEASE:
                onNativeMouse(event.getButtonState(), MotionEvent.ACTION_UP, 0.0f, 0.0f, true);
                break;
            case MotionEvent.ACTION_SCROLL:
                onNativeMouse(0, MotionEvent.ACTION_SCROLL,
                        event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                        event.getAxisValue(MotionEvent.AXIS_VSCROLL), false);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                // Batched samples are replayed oldest first, before the current one, so no
                // relative motion in a batch is lost.
                for (int i = 0; i < event.getHistorySize(); i++)
                    onNativeMouse(0, MotionEvent.ACTION_MOVE,
                            event.getHistoricalX(i), event.getHistoricalY(i), true);
                onNativeMouse(0, MotionEvent.ACTION_MOVE, event.getX(), event.getY(), true);
                break;
        }
        return true;
    }

    /*
     * === Update checker ===================================================================
     * Checks for a newer build and shows what's new.
     */

    private UpdateChecker.Release update;
    private boolean checking;
    private boolean resumed;

    public void checkForUpdates() {
        runOnUiThread(() -> {
            if (checking) return;   // one check at a time
            checking = true;
            Toast.makeText(this, "Checking for updates\u2026", Toast.LENGTH_SHORT).show();
            UpdateChecker.check(this, true, (release, failed) -> {
                checking = false;
                if (release != null) { update = release; tellOfUpdate(); return; }
                // The answer can come back after the activity has started finishing; then nothing
                // is shown.
                if (isFinishing()) return;
                // Don't cover a dialog that is already showing.
                if (dialog != null && dialog.isShowing()) return;
                String message = failed
                        ? "Couldn't reach GitHub. Check your internet connection and try again."
                        : "You have the latest version (" + UpdateChecker.installedVersion(this) + ").";
                // On the headset the answer goes into the game as an on-screen notice instead.
                if (QUEST) nativeUpdateNotice(failed ? "UPDATE CHECK FAILED: no connection"
                        : "UP TO DATE (" + UpdateChecker.installedVersion(this) + ")");
                else dialog = new AlertDialog.Builder(this)
                        .setTitle(failed ? "Update check failed" : "No update")
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before tellOfUpdate, which shows nothing unless the activity is resumed.
        resumed = true;
        askForGame();     // also on return from the settings or the permission grant
        tellOfUpdate();   // an update found while paused is shown now
    }

    @Override
    protected void onPause() { resumed = false; super.onPause(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
        // Lost focus: release held loose gamepad inputs.
        else if (!mBrokenLibraries) nativeLooseRelease();
    }

    private void hideSystemBars() {
        // Below API 30 the immersive flags are used. From 30 the insets controller replaces them,
        // and bars shown by a swipe hide again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return;
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private boolean hasStorageAccess() {
        // From API 30 this is the all-files permission. Below that, read and write must both be
        // granted.
        return ALL_FILES_ACCESS ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void askForGame() {
        // No prompt while an import runs or another dialog is up.
        if (importing) return;
        if (dialog != null && dialog.isShowing()) return;

        // The app's own folder needs no access: Android/data/<package>/files/assets.
        File ownData = getExternalFilesDir(null);
        // The app's own folder is checked before storage access, so a game placed there never
        // triggers a permission prompt.
        if (ownData != null && hasGame(new File(ownData, "assets"))) return;

        if (!hasStorageAccess()) {
            // After "Not now" there is no further prompt for the life of this activity instance.
            if (!notNow) askAllFilesAccess();
            return;
        }

        // The Black folder on the device's own storage.
        File shared = new File(Environment.getExternalStorageDirectory(), SHARED);
        // The folder is created so the person finds it when copying the game in.
        shared.mkdirs();

        // The same folder on an SD card, or an assets folder in either, is accepted too.
        if (hasGame(shared) || hasGame(new File(shared, "assets"))) return;
        for (File card : cardFolders()) if (hasGame(card) || hasGame(new File(card, "assets"))) return;
        tellWhereTheGameGoes();
    }

    /**
     * The game folder on each SD card: /storage/XXXX/Black, for every card at once.
     */
    private List<File> cardFolders() {
        List<File> folders = new ArrayList<>();
        if (!ALL_FILES_ACCESS) {
            File[] dirs = getExternalFilesDirs(null);
            // Index 0 is the primary storage. Each later entry is a card's private folder, such as
            // /storage/XXXX/Android/data/<package>/files. Going four parents up (files, package,
            // data, Android) gives the card root /storage/XXXX.
            for (int i = 1; i < dirs.length; i++) {
                File root = dirs[i];
                for (int up = 0; root != null && up < 4; up++) root = root.getParentFile();
                if (root != null) folders.add(new File(root, SHARED));
            }
            return folders;
        }
        StorageManager manager = getSystemService(StorageManager.class);
        if (manager == null) return folders;
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File root = volume.getDirectory();   // the volume root itself, no private-dir walking
            // The primary volume is left out because the shared folder already covers it.
            // Unmounted volumes and volumes without a directory are left out too.
            if (volume.isPrimary() || root == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;
            folders.add(new File(root, SHARED));
        }
        return folders;
    }

    /** The paths of the Black folder on each SD card. */
    public String[] cardFolderPaths() {
        List<File> folders = cardFolders();
        String[] paths = new String[folders.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = folders.get(i).getPath();
        return paths;
    }

    /** Shows a found update, but never on top of a dialog that's already on screen. */
    private void tellOfUpdate() {
        if (update == null || importing || !resumed || isFinishing()) return;
        if (dialog != null && dialog.isShowing()) return;
        UpdateChecker.Release release = update;
        // Cleared before the dialog is built, so a notice shows at most once per found release.
        update = null;   // a dismissed notice must not come back
        String installed = "";
        // If versionName can't be read, installed stays empty and the "(you have …)" part is left
        // out.
        try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        StringBuilder message = new StringBuilder(release.name + " is available");
        if (!installed.isEmpty()) message.append(" (you have ").append(installed).append(")");
        message.append('.');
        if (!release.changes.isEmpty()) message.append("\n\nWhat's new:\n").append(release.changes);
        message.append("\n\nTo update, quit and start BlackQuest again, then press Update on its first screen. Your settings and saves stay.");
        // On the headset the notice goes into the game, once its library is loaded.
        if (QUEST && !mBrokenLibraries) { nativeUpdateNotice("UPDATE AVAILABLE: " + release.name + " - "
                + (BuildConfig.ONDEVICE ? "quit and start BlackQuest again, then press Update"
                   : "start BlackQuest Builder on your PC, UPDATE & INSTALL (" + release.howLong() + ")")); return; }
        dialog = new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setNeutralButton("Skip this version",
                        (d, w) -> UpdateChecker.skip(this, release.tag))
                .setNegativeButton("Later", null)
                .show();
    }

    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) { }
    }

    private static boolean hasGame(File dir) {
        // Either default.xbe or any file ending in .iso counts. Locale.ROOT keeps the case-folding
        // independent of the device language.
        if (new File(dir, "default.xbe").exists()) return true;
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder.
        if (files == null) return false;
        for (File file : files)
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) return true;
        return false;
    }

    /**
     * Explains where the game is read from before sending the person to the storage
     * permission screen.
     */
    private void askAllFilesAccess() {
        // Not cancelable, so the person must pick a button. Any dismissal then lets a held-back
        // update notice show.
        dialog = new AlertDialog.Builder(this)
                .setTitle("Storage access")
                .setMessage("BlackQuest reads the game from the Black folder on your "
                        + device() + "'s storage:\n\n/storage/emulated/0/Black\n\n"
                        + (QUEST ? "(or, with no access needed, from its own folder: "
                                + "Android/data/" + getPackageName() + "/files/assets, where the PC "
                                + "launcher puts it)\n\n" : "")
                        + (ALL_FILES_ACCESS
                                ? "On the next screen turn on \"Allow access to manage all files\" for "
                                  + "BlackQuest, then come back."
                                : "Allow BlackQuest to access your storage on the next screen."))
                .setCancelable(false)
                .setPositiveButton("Allow access", (dialogInterface, i) -> openAccessSettings())
                .setNegativeButton("Not now", (dialogInterface, i) -> notNow = true)
                .setNeutralButton("Import game", (dialogInterface, i) -> startImport())
                .setOnDismissListener(dialogInterface -> tellOfUpdate())
                .show();
    }

    private void tellWhereTheGameGoes() {
        dialog = new AlertDialog.Builder(this)
                .setTitle("Game files")
                .setMessage("Copy the game into the Black folder on your " + device() + "'s storage:"
                        + "\n\n/storage/emulated/0/Black\n\n"
                        + (QUEST ? "or into Android/data/" + getPackageName() + "/files/assets.\n\n"
                                : "or into a Black folder at the top of your SD card.\n\n")
                        + "Its disc image (.iso), or default.xbe with its folders. The game starts as soon as they are there.\n\n"
                        + "Or import the disc image from your Downloads, a cloud drive or a USB stick.")
                .setPositiveButton("OK", null)
                .setNeutralButton("Import game", (dialogInterface, i) -> startImport())
                .setOnDismissListener(dialogInterface -> tellOfUpdate())
                .show();
    }

    /*
     * === Game import ======================================================================
     * A file picker brings the game to the Black folder or the app's own assets folder.
     */
    private static final int IMPORT_REQUEST = GameImporter.REQUEST;
    private final GameImporter importer = new GameImporter(this);
    private boolean importing;     // no game prompt while a pick or copy runs

    private void startImport() {
        // Only true if the picker actually started; otherwise the game prompt stays enabled.
        importing = importer.pick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to SDL's handling.
        if (requestCode != IMPORT_REQUEST) { super.onActivityResult(requestCode, resultCode, data); return; }
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // A cancelled or empty pick ends the import, so askForGame can prompt again on the next
        // resume.
        if (uri == null) { importing = false; return; }
        // With storage access the game goes to the shared Black folder; without it, to the app's
        // own assets folder, which needs none.
        File shared = hasStorageAccess() ? new File(Environment.getExternalStorageDirectory(), SHARED)
                : new File(getExternalFilesDir(null), "assets");
        importer.copy(uri, shared, imported -> {
            importing = false;
            // After a failed copy the game prompt comes back. After a successful one it doesn't,
            // since the game is now in place.
            if (!imported) askForGame();
            tellOfUpdate();
        });
    }

    private void openAccessSettings() {
        if (!ALL_FILES_ACCESS) {
            // After "Don't ask again" the request is refused, so open the app's settings page instead.
            if (storageAsked && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            else {
                storageAsked = true;
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST);
            }
            return;
        }
        try {
            // Falls back from the per-app all-files screen to the general list, and then to the
            // app's settings page, for devices that lack one of them.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); }
            catch (ActivityNotFoundException ignored) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        }
    }
}
