/*
 * Checks two UpdateChecker rules: how version strings compare, and how release notes are cut down
 * to a change list and scanned for rebuild markers. The fetch helper writes a release into a
 * temporary folder and serves it from a local ReleasesServer. It then points the blackquest.api
 * property at that server and runs the host until the asynchronous check calls back.
 */
package com.lannono.blackquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lannono.blackquest.ondevice.UpdateTest;

import server.ReleasesServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private final Host host = new Host(line -> { });

    /**
     * Points the API property at port 1 on localhost after each test, so the address of a server
     * used in fetch does not carry into later tests.
     */
    @After
    public void unset() {
        System.setProperty("blackquest.api", "http://localhost:1");
    }

    @Test
    public void compareReadsDottedNumbers() {
        // Parts compare as numbers, so 10 beats 9. The equal pairs below require that a leading v,
        // a missing trailing part, a suffix after the digits, a part with no digits and a null all
        // read as zero.
        assertTrue(UpdateChecker.compare("1.10", "1.9") > 0);
        assertTrue(UpdateChecker.compare("0.5.9", "0.6") < 0);
        assertEquals(0, UpdateChecker.compare("v1.2", "1.2.0"));
        assertEquals(0, UpdateChecker.compare("1.2-beta", "1.2"));
        assertEquals(0, UpdateChecker.compare("3rc1", "3"));
        assertEquals(0, UpdateChecker.compare("x.0", null));
        assertTrue(UpdateChecker.compare("0.0.1", null) > 0);
    }

    private UpdateChecker.Release fetch(String notes) throws Exception {
        UpdateTest.release(releases.getRoot(), "9.0", notes, false);
        // Port 0 lets the server take any free port, which port() then reports for the property.
        ReleasesServer server = new ReleasesServer(releases.getRoot(), 0);
        server.start();
        System.setProperty("blackquest.api", "http://localhost:" + server.port());
        // A one-element array is used because the callback lambda cannot assign a local variable,
        // and settle keeps the host running until the asynchronous check has called back.
        UpdateChecker.Release[] found = new UpdateChecker.Release[1];
        UpdateChecker.check(host.app, true, (release, failed) -> found[0] = release);
        host.settle(Duration.ofMinutes(1));
        server.stop();
        return found[0];
    }

    @Test
    public void theNotesAreShortenedAndTheirMarkersRead() throws Exception {
        // Only bullets under the What's Changed heading survive, whether marked with a star, a
        // dash or an indent. The by-author and in-link tails are cut, and plain lines and the New
        // Contributors section are dropped.
        UpdateChecker.Release release = fetch("Intro\n## What's Changed\n* Fix sound by @dev in https://x.invalid/pull/1\n"
                + "- Plain item in https://x.invalid/pull/2\nnot a bullet\n  * Indented bullet\n## New Contributors\n"
                + "* someone\nRebuild: full\n  HD textures: redo\n");
        assertEquals("• Fix sound\n• Plain item\n• Indented bullet", release.changes);
        assertTrue(release.full);
        // The HD textures marker here is indented and is expected to be ignored, while Rebuild:
        // full at the start of its line is read.
        assertFalse(release.hdRedo);
        assertEquals("a full rebuild on your PC, 30 to 90 minutes", release.howLong());
        // A Full Changelog line ends the list, so the later bullet is lost. The HD marker matches
        // whatever the letter case, and with no Rebuild marker the wording is a quick rebuild.
        release = fetch("## What's Changed\n* One\n**Full Changelog**: x\n* After\nhd textures: REDO\n");
        assertEquals("• One", release.changes);
        assertEquals("a quick rebuild on your PC, a few minutes, HD textures redone", release.howLong());
        // Without the heading no bullet is taken, even a well-formed one.
        assertEquals("", fetch("No section\n* item\n").changes);
    }
}
