package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lannono.blackquest.BlackActivity;
import com.lannono.blackquest.Host;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    private final Host host = new Host(line -> { });
    private final Context ctx = host.app;

    @After
    public void settle() {
        // Lets background work finish before the next test, since Job's state is static.
        host.settle(Duration.ofMinutes(1));
    }

    /** An Xbox disc image: the volume descriptor at the partition, a root with one entry. */
    static void iso(File file, long partition, String name, byte[] data) throws IOException {
        // The descriptor text goes at partition plus 0x10000, followed by the root directory's
        // sector 33 and its size 0x800 as little-endian words. The single entry sits in sector 33
        // and the data starts at sector 34, so the file is 34 sectors of 2048 bytes plus the data.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(partition + 34 * 2048 + data.length);
            out.seek(partition + 0x10000);
            out.write("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {33, 0, 0, 0, 0, 8, 0, 0});
            out.seek(partition + 33 * 2048);
            // The entry holds four zero bytes and start sector 34, then the length in the low two
            // bytes of a four-byte field, so data must stay under 65536 bytes. A flag byte, the
            // name length and the ASCII name follow.
            out.write(new byte[] {0, 0, 0, 0, 34, 0, 0, 0, (byte) data.length, (byte) (data.length >> 8), 0, 0, 0x20,
                    (byte) name.length()});
            out.write(name.getBytes(StandardCharsets.US_ASCII));
            out.seek(partition + 34 * 2048);
            out.write(data);
        }
    }

    /** The native folder with one tool replaced by a script. */
    static String tools(String tool, String script) throws IOException {
        Path dir = Files.createTempDirectory("native");
        // Every file is copied with its attributes so the other tools stay executable. The system
        // property native.dir names the source folder.
        try (var files = Files.list(Path.of(System.getProperty("native.dir")))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, dir.resolve(p.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        Path replaced = dir.resolve("lib" + tool + ".so");
        // The tool name is wrapped as a library name, so clang becomes libclang.so, which now runs
        // the given script.
        Files.writeString(replaced, "#!/bin/sh\n" + script + "\n");
        replaced.toFile().setExecutable(true);
        return dir.toString();
    }

    private String buildFromTheStart() {
        // Grants file access and launches with no intent, then lets the run finish before reading
        // the log.
        host.grant(true);
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        return Job.tailText();
    }

    /** Begins behind the disc check: the steps after it, on an xbe that the test hands in. */
    public static void installGame(Context ctx) throws Exception {
        // Clears the static stop flag and log tail, which an earlier stopped run may have left
        // set.
        Job.stopRequested = false;
        Job.clearTail();
        String real = ctx.getApplicationInfo().nativeLibraryDir;
        // This lld succeeds only on --version, so the tool check passes and linking fails. The
        // first builder keeps the folder it was created with, which is why its buildFrom still
        // fails after the real folder is restored.
        ctx.getApplicationInfo().nativeLibraryDir = tools("lld", "case \"$*\" in *--version*) exit 0;; esac; exit 1");
        GameBuilder first = new GameBuilder(ctx, false, 2);
        ctx.getApplicationInfo().nativeLibraryDir = real;
        first.run();   // unpacks and checks the tools, then finds no game
        GameBuilder.Xbe xbe = new GameBuilder.Xbe();
        xbe.file = new File(ctx.getFilesDir(), "test.xbe");
        // Only the four-byte XBEH text is written, and the sha set by hand ends up in the stamp
        // file.
        Files.write(xbe.file.toPath(), new byte[] {'X', 'B', 'E', 'H'});
        xbe.sha = "behind-the-check";
        assertFalse("the link fails", first.buildFrom(xbe));
        assertFalse(GameBuilder.ready(ctx));
        // A second builder with the real tools picks up the work the failed link left behind.
        assertTrue(Job.tailText(), new GameBuilder(ctx, false, 2).buildFrom(xbe));
    }

    @Test
    public void aDiscFromTheStartEndsAtTheDiscCheck() throws Exception {
        // A loose default.xbe and a disc image holding another one sit in the game folder. Each is
        // hashed, the image at partition 0 with a 5-byte entry, and neither matches a known
        // release, so the run stops at the disc check.
        File black = host.black();
        black.mkdirs();
        Files.write(new File(black, "default.xbe").toPath(), new byte[] {'X', 'B', 'E', 'H', 1});
        iso(new File(black, "Black.iso"), 0, "default.xbe", new byte[] {'X', 'B', 'E', 'H', 2});
        String log = buildFromTheStart();
        for (String line : new String[] {"toolchain blackquest-standin-1 unpacked", "libclang.so exit 0",
                "liblld.so exit 0", "libxbe_recomp.so exit 2", "  default.xbe: sha1 (cert patch undone)",
                "partition at 0x0, 5 bytes", "  Black.iso: sha1 (cert patch undone)",
                "FAILED: the game found is not the USA or Europe release"})
            assertTrue(line + "\n" + log, log.contains(line));
        // A failed run also shows on screen and saves its log under logs in the app's external
        // files folder.
        assertTrue(host.screen().contains("Failed (game-build"));
        assertTrue(new File(ctx.getExternalFilesDir(null), "logs/game-build-latest.log").isFile());
    }

    @Test
    public void withoutAGameTheBuildSaysSo() {
        assertTrue(buildFromTheStart().contains("FAILED: no game found."));
    }

    @Test
    public void pastTheCheckTheGameIsCompiledLinkedAndInstalled() throws Exception {
        installGame(ctx);
        String log = Job.tailText();
        // These lines come from the second builder in installGame, which found the output of the
        // failed first run.
        assertTrue(log, log.contains("recompiled code already there (resume)"));
        assertTrue(log, log.contains("compile: 5 sources, 5 already built"));
        assertTrue(GameBuilder.ready(ctx));
        // The stamp joins the toolchain name and the sha given in installGame, and the build
        // folder is gone once the game is installed.
        assertEquals("blackquest-standin-1 behind-the-check\n",
                Job.readText(new File(GameBuilder.gameDir(ctx), "stamp")));
        assertFalse(new File(ctx.getFilesDir(), "build").exists());
    }

    /**
     * An object file left under files/build, so a test can tell whether a clean or a rebuild
     * removed the earlier build.
     */
    private File earlierBuild() throws IOException {
        File earlier = new File(ctx.getFilesDir(), "build/obj/earlier.o");
        earlier.getParentFile().mkdirs();
        earlier.createNewFile();
        return earlier;
    }

    @Test
    public void rebuildRemovesTheEarlierBuild() throws Exception {
        buildFromTheStart();
        File earlier = earlierBuild();
        host.press("Rebuild from scratch");
        host.settle(Duration.ofMinutes(1));
        assertTrue(Job.tailText().contains("options: from scratch"));
        assertFalse(earlier.exists());
    }

    @Test
    public void stopKillsTheRunningToolAndEndsTheRun() throws Exception {
        // clang now sleeps 30 seconds, so the run blocks at the compiler check until it is
        // stopped.
        ctx.getApplicationInfo().nativeLibraryDir = tools("clang", "exec sleep 30");
        host.grant(true);
        host.launch(null);
        // The loop below steps the host in 100 ms slices until the log reaches the compiler check,
        // and start times the whole stop.
        long start = System.nanoTime();
        while (!Job.tailText().contains("Checking the compiler runs")) host.step(Duration.ofMillis(100));
        Thread.sleep(500);   // clang is running
        host.step(Duration.ofSeconds(1));
        // While the tool runs, the screen shows a progress readout ending in " so far".
        assertTrue("the readout while it works", host.screen().contains(" so far"));
        host.press("Stop");
        host.settle(Duration.ofMinutes(1));
        // Stop kills the tool, which exits with 137, 128 plus signal 9, and the run ends well
        // inside the 30-second sleep and under the 20-second limit below.
        assertTrue(Job.tailText(), Job.tailText().contains("libclang.so exit 137"));
        assertTrue(host.screen().contains("Stopped (game-build"));
        assertTrue(System.nanoTime() - start < 20_000_000_000L);
    }

    @Test
    public void theCountdownStartsTheLauncherWhichLoadsTheBuiltGame() throws Exception {
        installGame(ctx);
        host.grant(true);
        host.open(new Intent(ctx, BuildActivity.class));
        // At 14 seconds the countdown is showing; by 17 it has ended and started BlackActivity,
        // which is then the only activity.
        host.step(Duration.ofSeconds(14));
        assertTrue(host.screen().contains("Starting the game in"));
        host.step(Duration.ofSeconds(3));
        Activity top = host.top();
        assertTrue(top instanceof BlackActivity);
        assertEquals(1, host.activities.size());
        assertTrue(new File(ctx.getExternalFilesDir(null), "assets").isDirectory());
        // The BLACKQUEST_GAME_LOG environment variable names a file written by the game's native
        // side. Deleting it first means the line read afterwards comes from the focus change.
        File natives = new File(System.getenv("BLACKQUEST_GAME_LOG"));
        natives.delete();
        top.onWindowFocusChanged(false);
        assertEquals("game: release\n", Files.readString(natives.toPath()));
    }

    @Test
    public void theCountdownEndingDuringABuildLeavesTheScreenUpdating() throws Exception {
        installGame(ctx);
        host.grant(true);
        host.open(new Intent(ctx, BuildActivity.class));
        // The second intent starts a build while clang sleeps, so the countdown from the first
        // open reaches zero mid-build, and the screen must stay on BuildActivity.
        ctx.getApplicationInfo().nativeLibraryDir = tools("clang", "exec sleep 30");
        host.open(new Intent(ctx, BuildActivity.class).putExtra("run", "build"));
        host.step(Duration.ofSeconds(17));   // the countdown reaches 0 while clang runs
        assertTrue(host.top() instanceof BuildActivity);
        host.press("Stop");
        host.settle(Duration.ofMinutes(1));
        assertTrue(host.screen(), host.screen().contains("Stopped (game-build"));
    }

    @Test
    public void theIntentExtras() throws Exception {
        host.grant(true);
        File earlier = earlierBuild();
        // run=clean removes the earlier object file, and jobs=3 shows up in the log.
        host.open(new Intent(ctx, BuildActivity.class).putExtra("run", "clean").putExtra("jobs", 3));
        host.settle(Duration.ofMinutes(1));
        assertFalse(earlier.exists());
        assertTrue(Job.tailText(), Job.tailText().contains("jobs 3"));
        installGame(ctx);
        // stay=true keeps BuildActivity on top past the 17 seconds at which the countdown
        // otherwise starts the game.
        host.open(new Intent(ctx, BuildActivity.class).putExtra("stay", true));
        host.step(Duration.ofSeconds(17));
        assertTrue(host.top() instanceof BuildActivity);
    }
}
