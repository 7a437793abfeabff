/*
 * Unit checks for the parts of the game build, each run on inputs built in memory or in a
 * temporary folder. They cover Xdvdfs lookup in disc images at several partition offsets and the
 * EuropePatch decoder with its failure cases. They also cover GameBuilder.certSha1 hashing with
 * two certificate words put back, and Spawn exit codes, logging and killing. Disc images come from
 * BuildTest.iso.
 */
package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void xdvdfsFindsTheEntryAtEachPartitionAndRefusesOtherFiles() throws Exception {
        byte[] xbe = {'X', 'B', 'E', 'H', 7, 8, 9};
        File out = temp.newFile();
        // extract returns the offset at which it found the volume descriptor, so each partition
        // offset must come back unchanged. A name stored in upper case is still found by its
        // lower-case form.
        for (long partition : new long[] {0, 0x18300000L, 0xFD90000L, 0x2080000L}) {
            File iso = temp.newFile();
            BuildTest.iso(iso, partition, "DEFAULT.XBE", xbe);
            assertEquals(partition, Xdvdfs.extract(iso, "default.xbe", out));
            assertArrayEquals(xbe, Files.readAllBytes(out.toPath()));
        }
        File other = temp.newFile();
        BuildTest.iso(other, 0, "other.xbe", xbe);
        // The message names the file by getName, not by its full path.
        assertEquals("default.xbe not found in " + other.getName(),
                assertThrows(IOException.class, () -> Xdvdfs.extract(other, "default.xbe", out)).getMessage());
        File blank = temp.newFile();
        // The zero-filled file is long enough to reach a descriptor at offset 0x10000, but it
        // lacks the descriptor's text.
        try (RandomAccessFile f = new RandomAccessFile(blank, "rw")) {
            f.setLength(0x30000);
        }
        assertEquals("not an Xbox disc image",
                assertThrows(IOException.class, () -> Xdvdfs.extract(blank, "default.xbe", out)).getMessage());
    }

    /**
     * Takes ints so that values above 127, such as 0xff, can be written without casts.
     */
    private static byte[] patch(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    @Test
    public void europePatchCopiesChangesAppendsAndMoves() {
        // Traced from the outputs, each block reads a copy length, a change count followed by skip
        // and add pairs, and an extra-byte count followed by those bytes, then a move. In the
        // second case all four bytes are copied, 5 is added one byte in and 3 on the next byte,
        // giving 1, 7, 6, 4.
        byte[] from = {1, 2, 3, 4};
        assertArrayEquals(from, EuropePatch.apply(from, patch(4, 0, 0, 0)));
        assertArrayEquals(new byte[] {1, 7, 6, 4}, EuropePatch.apply(from, patch(4, 2, 1, 5, 0, 3, 0, 0)));
        // Copying nothing and appending 9 and 8 yields only the appended bytes.
        assertArrayEquals(new byte[] {9, 8}, EuropePatch.apply(from, patch(0, 0, 2, 9, 8, 0)));
        // forward past byte 3, then back to byte 2
        assertArrayEquals(new byte[] {1, 2, 4, 2},
                EuropePatch.apply(from, patch(2, 0, 0, 2, 1, 0, 0, 5, 1, 0, 0, 0)));
    }

    @Test
    public void aBrokenEuropePatchGivesNothing() {
        byte[] from = {1, 2, 3, 4};
        assertNull(EuropePatch.apply(from, new byte[0]));
        assertNull("copies past the input", EuropePatch.apply(from, patch(5, 0, 0, 0)));
        assertNull("changes past the copy", EuropePatch.apply(from, patch(2, 1, 2, 1, 0, 0)));
        assertNull("ends inside a block", EuropePatch.apply(from, patch(4, 0, 2, 9)));
        // Ten 0xff bytes before the closing 1 make a number too long to read, so null comes back.
        assertNull("a number that never ends",
                EuropePatch.apply(from, patch(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 1)));
        // In the working case a move of 2 steps forward one byte (2 to 3, skipping the 3) and a
        // move of 5 steps back three (4 to 1). Here, after copying one byte, that same move of 5
        // would reach -2.
        assertNull("moves before the start", EuropePatch.apply(from, patch(1, 0, 0, 5)));
    }

    @Test
    public void certSha1UndoesTheCertificateWords() throws Exception {
        // The base is read little-endian from offset 0x104 and the certificate address from 0x118.
        // The address minus the base gives file offset 0x120, and the certificate runs 164 bytes
        // from there.
        byte[] xbe = new byte[0x120 + 164];
        xbe[0] = 'X'; xbe[1] = 'B'; xbe[2] = 'E'; xbe[3] = 'H';
        xbe[0x106] = 1;                   // base 0x10000
        xbe[0x118] = 0x20; xbe[0x119] = 1; xbe[0x11a] = 1;   // certificate at 0x10120
        byte[] original = xbe.clone();
        // The original holds 0x202 in the word at certificate offset 156 and 1 in the word at 160.
        // The patched copy holds 9 and 0x400 there, and certSha1 hashes as if the original words
        // were back.
        original[0x120 + 156] = 2; original[0x120 + 157] = 2; original[0x120 + 160] = 1;
        byte[] patched = xbe.clone();
        patched[0x120 + 156] = 9; patched[0x120 + 161] = 4;
        assertEquals(GameBuilder.sha1(original), GameBuilder.certSha1(patched));
        assertEquals(GameBuilder.sha1(original), GameBuilder.certSha1(original));
        byte[] outOfRange = patched.clone();
        // Clearing this byte makes the certificate address 0x120, so certSha1 gives the plain
        // hash.
        outOfRange[0x11a] = 0;            // below the base
        assertEquals(GameBuilder.sha1(outOfRange), GameBuilder.certSha1(outOfRange));
        byte[] noHeader = patched.clone();
        // Without the XBEH text at the start the words are left alone as well.
        noHeader[3] = 'X';
        assertEquals(GameBuilder.sha1(noHeader), GameBuilder.certSha1(noHeader));
        assertNotEquals(GameBuilder.sha1(patched), GameBuilder.certSha1(patched));
    }

    @Test
    public void spawnGivesExitCodesAndKillsItsChildren() throws Exception {
        File log = temp.newFile();
        // The exit status comes back as given, and the command's output lands in the log; rssKb is
        // expected above zero once the child has run.
        Spawn.Result done = Spawn.run(new String[] {"/bin/sh", "-c", "echo said; exit 3"}, log);
        assertEquals(3, done.code);
        assertEquals("said\n", Job.readText(log));
        assertTrue(done.rssKb > 0);
        // A missing program gives 127, and a log in a folder that does not exist gives -1.
        assertEquals(127, Spawn.run(new String[] {temp.getRoot() + "/missing"}, log).code);
        assertEquals(-1, Spawn.run(new String[] {"/bin/true"}, new File(temp.getRoot(), "no/log")).code);
        // Waits in real time so that sleep has started before killAll ends it. The 137 expected is
        // 128 plus signal 9, the shell convention for a kill.
        Thread killer = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            Spawn.killAll();
        });
        killer.start();
        assertEquals(128 + 9, Spawn.run(new String[] {"/bin/sleep", "30"}, log).code);
    }
}
