/*
 * Checks the builder's start screen through the Robolectric Host. It covers the file-access prompt
 * and status lines before access is granted, the licenses dialog, and how the File access button
 * picks a settings screen. A missing settings screen is simulated by making Robolectric check that
 * each started intent resolves.
 */
package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lannono.blackquest.Host;

@RunWith(RobolectricTestRunner.class)
public class BuilderTest {
    private final Host host = new Host(line -> { });

    @After
    public void settle() {
        host.settle(Duration.ofMinutes(1));
    }

    @Test
    public void theScreenAsksForAccessUntilItIsGranted() {
        // Before access is granted the screen reports each missing piece, shows Play as disabled
        // and opens the File access dialog; granting access closes that dialog.
        host.launch(null);
        host.step(Duration.ofSeconds(1));
        String screen = host.screen();
        assertTrue(screen, screen.contains("File access: NOT allowed yet"));
        assertTrue(screen, screen.contains("Game: not built yet"));
        assertTrue(screen, screen.contains("HD textures: no pack found"));
        assertTrue(screen, screen.contains("<Play (off)>"));
        assertTrue(screen, screen.contains("-- dialog\n  File access\n"));
        host.grant(true);
        host.step(Duration.ofSeconds(1));
        assertTrue(host.dialogs().isEmpty());
        assertTrue(host.screen().contains("File access: allowed"));
    }

    @Test
    public void licensesAndFileAccess() {
        host.launch(null);
        // Dismisses the access dialog so the later presses reach the screen's buttons.
        host.press("Not now");
        host.press("Licenses");
        // Each bundled license appears under a header made from its file name.
        String screen = host.screen();
        for (String name : new String[] {"SDL3", "clang-lld", "glslang", "openxr-loader"})
            assertTrue(screen, screen.contains("==== " + name + ".txt ===="));
        host.press("OK");
        host.press("File access");
        // File access opens the app-specific all-files-access settings screen while the builder
        // stays open behind it.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                host.opened.get(host.opened.size() - 1).getAction());
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void fileAccessFallsBackToTheGeneralListThenToAMessage() {
        host.launch(null);
        host.press("Not now");
        // With activity checks on, an intent that nothing resolves cannot start, so no settings
        // screen opens and the message is shown instead.
        shadowOf(host.app).checkActivities(true);
        host.press("File access");
        host.step(Duration.ofSeconds(1));
        assertTrue(host.screen().contains("No settings screen opened: allow BlackQuest's file access"));
        // Registering a settings activity for the general all-files list lets the second press
        // open that list.
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "AllFilesAccess";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), list);
        host.press("File access");
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                host.opened.get(host.opened.size() - 1).getAction());
    }
}
