/*
 * Tests the update check and the install flow against a local ReleasesServer, which serves release
 * folders from a temporary directory. Each test points the blackquest.api property at the server
 * and drives the launcher or the builder through Host. Host's installerAnswer decides what the
 * package installer does with a committed update. The tests then check the dialogs, the screen
 * text, the outside screens that were opened and the services that were started.
 */
package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lannono.blackquest.BlackActivity;
import com.lannono.blackquest.Host;

import server.ReleasesServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private final Host host = new Host(line -> { });
    private final Context ctx = host.app;
    private ReleasesServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 is handed to the server, and its actual port is then read back through
        // server.port() for the API address.
        server = new ReleasesServer(releases.getRoot(), 0);
        server.start();
        System.setProperty("blackquest.api", "http://localhost:" + server.port());
    }

    @After
    public void settle() {
        host.settle(Duration.ofMinutes(1));
        server.stop();
        // Resetting the address to port 1 keeps later tests from reaching this stopped server's
        // address.
        System.setProperty("blackquest.api", "http://localhost:1");
    }

    public static void release(File releases, String tag, String notes, boolean apk) throws IOException {
        File folder = new File(releases, tag);
        folder.mkdirs();
        Files.writeString(new File(folder, "notes.md").toPath(), notes);
        // The APK is 300,000 zero bytes, which the builder's progress shows as 0.3 of 0.3 MB.
        if (apk) Files.write(new File(folder, "blackquest-" + tag + ".apk").toPath(), new byte[300_000]);
    }

    /** A built game and its disc, so that the launcher starts it and asks for nothing. */
    private void game() throws Exception {
        BuildTest.installGame(ctx);
        host.grant(true);
        host.black().mkdirs();
        // An empty default.xbe in the Black folder stands for the disc being present.
        new File(host.black(), "default.xbe").createNewFile();
    }

    private BlackActivity restart() {
        // The finished activity is paused, stopped and removed by follow, and only then does a
        // fresh launch start. The result is cast to BlackActivity, so the cast fails if the
        // launcher resolves anything else.
        if (host.top() != null) host.top().finish();
        host.follow();
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        return (BlackActivity) host.top();
    }

    @Test
    public void theStartupCheckOnWifiOffersTheUpdateAndRemembersASkip() throws Exception {
        StringBuilder notes = new StringBuilder("## What's Changed\n");
        // Eleven changes, each with an author and a link; the screen is expected to show only the
        // item text up to Change 10 and then an ellipsis.
        for (int i = 1; i <= 11; i++) notes.append("* Change ").append(i).append(" by @dev in https://example.invalid/pull/").append(i).append('\n');
        release(releases.getRoot(), "0.6.0", notes.toString(), true);
        game();
        restart();
        // The first check runs before wifi() is called, so the network is not yet wi-fi and no
        // dialog may appear.
        assertTrue("no check off wi-fi", host.dialogs().isEmpty());
        host.wifi();
        restart();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Update available\n  0.6.0 is available (you have 0.5.9).\n  \n  What's new:\n  • Change 1\n"));
        assertTrue(screen, screen.contains("• Change 10\n  • …\n"));
        host.press("Skip this version");
        restart();
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void checkForUpdatesAnswersAndTheStartupSwitch() throws Exception {
        game();
        BlackActivity launcher = restart();
        assertTrue(launcher.isStartupCheckEnabled());
        // With the startup check switched off, checkForUpdates still asks the server when it is
        // called directly.
        launcher.setStartupCheckEnabled(false);
        assertFalse(launcher.isStartupCheckEnabled());
        launcher.checkForUpdates();
        assertEquals("Checking for updates\u2026", ShadowToast.getTextOfLatestToast());
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen().contains("No update\n  You have the latest version (0.5.9)."));
        host.press("OK");
        release(releases.getRoot(), "0.6.0", "", true);
        launcher.checkForUpdates();
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen().contains("Update available\n  0.6.0 is available"));
        host.press("Later");
        // Once the server has stopped, the check is expected to fail with the could-not-reach
        // message.
        server.stop();
        launcher.checkForUpdates();
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen().contains("Update check failed\n  Couldn't reach GitHub."));
    }

    @Test
    public void theBuildersUpdateDownloadsInstallsAndBuildsAgain() throws Exception {
        release(releases.getRoot(), "0.6.0", "## What's Changed\n- Faster builds\n", true);
        host.grant(true);
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen().contains("0.6.0 is out (you have 0.5.9):\n  • Faster builds\n"));
        host.press("Update to 0.6.0");
        // The first press happens before installs are allowed, so it opens the unknown-app-sources
        // settings instead of installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.opened.get(host.opened.size() - 1).getAction());
        host.allowInstalls();
        host.back();
        // With "confirm", Host sends the pending-user-action status carrying a CONFIRM_INSTALL
        // intent. It then holds the session open until the answer changes.
        host.installerAnswer = "confirm";
        host.press("Update to 0.6.0");
        host.settle(Duration.ofMinutes(1));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", host.opened.get(host.opened.size() - 1).getAction());
        assertTrue(host.screen(), host.screen().contains("0.3 of 0.3 MB"));
        // On the next settle, follow answers "ok": Host destroys every activity, resets the static
        // state through newProcess and broadcasts MY_PACKAGE_REPLACED. So playWhenBuilt being true
        // afterwards was set after that reset.
        host.installerAnswer = "ok";
        host.settle(Duration.ofMinutes(1));
        assertTrue("the build starts again", host.services.get(host.services.size() - 1).getBooleanExtra("game", false));
        assertTrue(host.top() instanceof BuildActivity);
        assertTrue(UpdatedReceiver.playWhenBuilt);
        UpdatedReceiver.playWhenBuilt = false;
        int services = host.services.size();
        // Sending the same broadcast again after the restart has been taken must start no service.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        host.settle(Duration.ofMinutes(1));
        assertEquals("no restart flag: nothing happens", services, host.services.size());
        assertFalse(UpdatedReceiver.playWhenBuilt);
    }

    @Test
    public void aRefusedInstallIsReported() throws Exception {
        release(releases.getRoot(), "0.6.0", "", true);
        host.grant(true);
        host.allowInstalls();
        // The answer is set before launching, so the first commit gets the confirm screen and then
        // a failure with the message "the person declined". That message is expected on screen.
        host.installerAnswer = "fail";
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        host.press("Update to 0.6.0");
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen(), host.screen().contains("Update not installed: the person declined"));
        assertFalse(Updater.takeRestart(ctx));
    }

    @Test
    public void aReleaseWithoutAnApkOffersNoUpdate() throws Exception {
        release(releases.getRoot(), "0.6.0", "", false);
        // No access is granted here, and with no APK in the release, no update button may show.
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        assertFalse(host.screen().contains("Update to"));
    }
}
