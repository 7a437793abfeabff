/*
 * Tests the launcher through the host: each test makes a fresh host whose constructor resets the
 * app's static state and revokes all-files access, installs the game tools, launches from the
 * manifest, and checks the screen, the dialogs and the files left behind. Dialog prompts are read
 * from the host's screen text. The picker, the SD card and the access grant are set on the host
 * before or between launches. After each test the host waits for the app's worker threads to end.
 */
package com.lannono.blackquest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.lannono.blackquest.ondevice.BuildActivity;
import com.lannono.blackquest.ondevice.BuildTest;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Lines the host would print are dropped; the tests read the screen and the files instead.
     */
    private final Host host = new Host(line -> { });

    @After
    public void settle() {
        // Lets any build, update or import thread end within a minute of real time, so that it
        // does not go on working into the next test's sandbox.
        host.settle(Duration.ofMinutes(1));
    }

    /**
     * The cast holds only when the launcher stays on top; without a game it opens the builder and
     * finishes instead, and the cast would fail.
     */
    private BlackActivity launch() {
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        return (BlackActivity) host.top();
    }

    private String prompt() {
        List<?> dialogs = host.dialogs();
        // The host's screen text puts each dialog after a "-- dialog" line with its text indented
        // by two spaces, so element 1 of the split starts with the first dialog's first text line,
        // its title here.
        return dialogs.isEmpty() ? "none" : host.screen().split("-- dialog\n  ")[1].split("\n")[0];
    }

    /** An image with the disc magic at this partition. */
    private File image(String name, long partition, long length) throws IOException {
        // The file's length is set first and the magic is written 0x10000 bytes past the
        // partition's start; the rest of the file stays zero.
        File iso = temp.newFile(name);
        try (RandomAccessFile f = new RandomAccessFile(iso, "rw")) {
            f.setLength(length);
            f.seek(partition + 0x10000);
            f.write("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
        }
        return iso;
    }

    @Test
    public void withoutAGameTheBuilderOpensAndTheLauncherFinishes() {
        // The launcher finishes in onCreate, so the host neither starts nor resumes it, and follow
        // then removes it, leaving only the builder.
        host.launch(null);
        assertEquals(1, host.activities.size());
        assertTrue(host.top() instanceof BuildActivity);
    }

    @Test
    public void theGamePromptLooksInEachPlace() throws Exception {
        BuildTest.installGame(host.app);
        File own = new File(host.app.getExternalFilesDir(null), "assets/default.xbe");
        own.getParentFile().mkdirs();
        own.createNewFile();
        launch();
        assertEquals("a game in the app's own folder, no access asked", "none", prompt());
        own.delete();
        // Finishing the launcher makes the next launch build a new one, since open hands the
        // intent to a running activity of the same class only when that activity is not finishing.
        host.top().finish();
        launch();
        assertEquals("Storage access", prompt());
        host.press("Allow access");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.opened.get(host.opened.size() - 1).getAction());
        // Coming back without access granted brings the same prompt up again.
        host.back();
        assertEquals("Storage access", prompt());
        host.press("Not now");
        host.back();
        // After "Not now" the prompt stays away on the next return.
        assertEquals("none", prompt());
        host.grant(true);
        host.top().finish();
        launch();
        assertEquals("Game files", prompt());
        host.press("Import game");
        // No picker answer is set here, so the host answers the picker with a cancelled result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.opened.get(host.opened.size() - 1).getAction());
        File card = temp.newFolder("card");
        host.sdCard(card);
        // Each place is tried alone: the file is made, found on a fresh launch with no prompt, and
        // deleted before the next place.
        for (File game : new File[] {new File(host.black(), "GAME.ISO"), new File(host.black(), "assets/default.xbe"),
                new File(card, "Black/default.xbe")}) {
            game.getParentFile().mkdirs();
            game.createNewFile();
            host.top().finish();
            launch();
            assertEquals(game.toString(), "none", prompt());
            game.delete();
        }
    }

    @Test
    public void importCopiesADiscImageWithItsChecks() throws Exception {
        BuildTest.installGame(host.app);
        // The image's length is 0x20000 bytes past the partition's start, which leaves room for
        // the magic.
        File iso = image("Black.iso", 34078720L, 34078720L + 0x20000);
        host.pick(iso.toPath(), null);
        launch();
        host.press("Import game");
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen(), host.screen().contains("Game imported\n  Black.iso is in place."));
        File own = new File(host.app.getExternalFilesDir(null), "assets");
        // Without all-files access the import lands in the app's own files folder, and its copy's
        // length equals the source's.
        assertEquals("without access, into the app's own folder", iso.length(), new File(own, "Black.iso").length());
        new File(own, "Black.iso").delete();
        host.press("OK");
        // Each row gives the file's name, the size the document provider reports (null for the
        // real length) and the text that the refusal must show.
        String[][] refused = {{"Black.bin", null, "Choose the game's disc image, a file ending in .iso."},
                {"Other.iso", null, "Other.iso is not an Xbox disc image."},
                {"Short.iso", "999999", "The copy stopped early."},
                {"Huge.iso", "" + (1L << 60), "Not enough space"}};
        host.grant(true);
        for (String[] r : refused) {
            // Only the row that expects the not-an-Xbox message gets a plain empty file without
            // the magic; the others are images with the magic at offset zero.
            File file = r[2].contains("Xbox") ? temp.newFile(r[0]) : image(r[0], 0, 0x20000);
            // Appending 0x20000 zero bytes makes each real file 0x20000 or 0x40000 bytes long, far
            // less than the 999999 that Short.iso reports and the 2^60 that Huge.iso reports.
            Files.write(file.toPath(), new byte[0x20000], java.nio.file.StandardOpenOption.APPEND);
            host.pick(file.toPath(), r[1] == null ? null : Long.parseLong(r[1]));
            host.top().finish();
            launch();
            host.press("Import game");
            host.settle(Duration.ofMinutes(1));
            assertTrue(host.screen(), host.screen().contains(r[2]));
            // With access granted the copy would go to the Black folder, so it must hold nothing
            // after a refusal.
            assertArrayEquals(r[0], new String[0], host.black().list());
            host.press("OK");
        }
        // A size of -1 makes the provider give a null size column; the launcher from the last row
        // is still on top, so the import is pressed on it directly.
        host.pick(image("Unknown.iso", 0, 0x20000).toPath(), -1L);
        host.press("Import game");
        host.settle(Duration.ofMinutes(1));
        assertTrue("an unknown size is copied", new File(host.black(), "Unknown.iso").isFile());
    }

    @Test
    public void cancelLeavesNoPartialFile() throws Exception {
        BuildTest.installGame(host.app);
        host.grant(true);
        // The 400 MiB image keeps the copy running long enough for Cancel to land while it is
        // still working.
        host.pick(image("Big.iso", 0, 400L << 20).toPath(), null);
        launch();
        host.press("Import game");
        host.press("Cancel");
        host.settle(Duration.ofMinutes(1));
        assertArrayEquals(new String[0], host.black().list());
    }

    @Test
    public void cardFolderPathsNamesEachMountedCard() throws Exception {
        BuildTest.installGame(host.app);
        BlackActivity launcher = launch();
        assertArrayEquals(new String[0], launcher.cardFolderPaths());
        File card = temp.newFolder("card");
        host.sdCard(card);
        // Each mounted card yields its root joined with "Black", whether or not that folder
        // exists.
        assertArrayEquals(new String[] {new File(card, "Black").getPath()}, launcher.cardFolderPaths());
    }

    @Test
    public void inputReachesTheGameAndSdl() throws Exception {
        BuildTest.installGame(host.app);
        host.grant(true);
        host.black().mkdirs();
        new File(host.black(), "default.xbe").createNewFile();
        BlackActivity launcher = launch();
        // The game's native side logs to the file named by this environment variable; deleting it
        // first leaves only this test's lines.
        File natives = new File(System.getenv("BLACKQUEST_GAME_LOG"));
        natives.delete();
        long t = 0;
        launcher.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        // The same key down again with a repeat count of 1 adds no line to the expected log.
        launcher.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        launcher.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        axes.setAxisValue(MotionEvent.AXIS_BRAKE, 0.75f);
        axes.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.25f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        launcher.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {axes}, 0, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
        launcher.onWindowFocusChanged(false);
        // The axes reach the game as left stick X and Y, right stick Z and RZ, brake and right
        // trigger, then hat X and Y; losing window focus adds the release line.
        assertEquals("game: key 96 down\ngame: key 21 up\n"
                + "game: axes left 0.50 0.00 right 0.00 -1.00 triggers 0.75 0.25 dpad 0.00 1.00\ngame: release\n",
                Files.readString(natives.toPath()));

        View surface = launcher.getWindow().getDecorView().findViewById(android.R.id.content);
        MotionEvent press = MotionEvent.obtain(t, t, MotionEvent.ACTION_BUTTON_PRESS, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, MotionEvent.BUTTON_PRIMARY, 1, 1, 7, 0, InputDevice.SOURCE_MOUSE, 0);
        MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, 2, 0);
        // The move holds two samples, the first as history, and each is expected as its own mouse
        // line in order.
        move.addBatch(t + 1, 3, 4, 1, 1, 0);
        MotionEvent scroll = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 0, 0, 0);
        ShadowLog.clear();
        // The surface that the launcher puts under the content view, which holds the
        // captured-pointer listener.
        View sdl = ((android.view.ViewGroup) ((android.view.ViewGroup) surface).getChildAt(0)).getChildAt(0);
        // The listener that the launcher set, as Android calls it while the pointer is captured.
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(sdl);
        java.lang.reflect.Field captured = listeners.getClass().getDeclaredField("mOnCapturedPointerListener");
        captured.setAccessible(true);
        for (MotionEvent e : new MotionEvent[] {press, move, scroll})
            ((View.OnCapturedPointerListener) captured.get(listeners)).onCapturedPointer(sdl, e);
        StringBuilder mouse = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) mouse.append(item.msg).append('\n');
        // The press reports button 1 as action 0, moves report action 2 with their coordinates,
        // and scroll is reported as action 8 and not as relative.
        assertEquals("onNativeMouse button 1 action 0 x 0.0 y 0.0 relative true\n"
                + "onNativeMouse button 0 action 2 x 1.0 y 2.0 relative true\n"
                + "onNativeMouse button 0 action 2 x 3.0 y 4.0 relative true\n"
                + "onNativeMouse button 0 action 8 x 0.0 y 0.0 relative false\n", mouse.toString());

        // On regaining focus the launcher sets the system bars to show only briefly after a swipe.
        launcher.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                launcher.getWindow().getInsetsController().getSystemBarsBehavior());
    }
}
