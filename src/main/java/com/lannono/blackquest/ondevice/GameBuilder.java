package com.lannono.blackquest.ondevice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds libmain.so on the device: unpacks the toolchain bundled in the
 * app's assets, finds the game's default.xbe, recompiles it to C++, then
 * compiles and links it. Each step logs its wall time, and each compiler
 * process its peak memory.
 */
final class GameBuilder extends Job {

    /** sha1 of the USA release's default.xbe, cert patch undone. */
    static final String US_SHA1 = "c5bfed25449c8212d7a976f15246e87ead57713f";

    final boolean clean;
    /** 0 = decide from available memory. */
    final int jobsWanted;

    private final File tc, build, gen, obj, libDir;

    GameBuilder(Context c, boolean clean, int jobs) {
        super(c, "game-build");
        this.clean = clean;
        this.jobsWanted = jobs;
        File files = c.getFilesDir();
        tc = new File(files, "tc");
        build = new File(files, "build");
        gen = new File(build, "generated/game");
        obj = new File(build, "obj");
        libDir = new File(c.getApplicationInfo().nativeLibraryDir);
    }

    static File gameDir(Context c) {
        return new File(c.getFilesDir(), "game");
    }

    /** The built library. */
    static File library(Context c) {
        return new File(gameDir(c), "libmain.so");
    }

    /** The toolchain version from the toolchain.ver asset; empty if it
        cannot be read. */
    static String toolchainVersion(Context c) {
        try (InputStream in = c.getAssets().open("toolchain.ver")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The product is usable if it was built against the toolchain that
        ships now. A stamp from another toolchain reads as not built. */
    static boolean ready(Context c) {
        File stamp = new File(gameDir(c), "stamp");
        if (!library(c).isFile() || !stamp.isFile()) return false;
        try {
            return readText(stamp).split(" ")[0].equals(toolchainVersion(c));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    boolean work() throws Exception {
        say("options: " + (clean ? "from scratch" : "resume")
                + ", jobs " + (jobsWanted > 0 ? jobsWanted : "auto"));

        if (clean) {
            status("Removing the earlier build");
            deleteTree(build);
        }
        // build is recreated after a clean so that the logs and the scratch xbe have somewhere to
        // go.
        build.mkdirs();

        long tStep = System.currentTimeMillis();
        status("Unpacking the compiler");
        unpack();
        say("step unpack: " + secs(System.currentTimeMillis() - tStep));

        tStep = System.currentTimeMillis();
        status("Checking the compiler runs");
        if (!checkTools()) return false;
        say("step tools: " + secs(System.currentTimeMillis() - tStep));

        tStep = System.currentTimeMillis();
        status("Finding the game (default.xbe or the disc image)");
        Xbe xbe = findXbe();
        if (xbe == null) return false;
        say("step xbe: " + secs(System.currentTimeMillis() - tStep));
        return buildFrom(xbe);
    }

    /** The steps past the disc check: recompile, compile, link and install. */
    boolean buildFrom(Xbe xbe) throws Exception {
        // Stop requests are honoured only between steps here. Inside the compile step the pool
        // loop handles them.
        if (stopRequested) return false;

        long tStep = System.currentTimeMillis();
        status("Recompiling the game's code to C++");
        if (!recompile(xbe)) return false;
        long recompMs = System.currentTimeMillis() - tStep;
        say("step recompile: " + secs(recompMs));

        if (stopRequested) return false;

        tStep = System.currentTimeMillis();
        if (!compileAll()) return false;
        long compMs = System.currentTimeMillis() - tStep;
        say("step compile: " + secs(compMs));

        if (stopRequested) return false;

        tStep = System.currentTimeMillis();
        status("Linking the game");
        File out = new File(build, "libmain.so");
        if (!link(out)) return false;
        long linkMs = System.currentTimeMillis() - tStep;
        say("step link: " + secs(linkMs));

        // Install.
        File gd = gameDir(ctx);
        gd.mkdirs();
        // The stamp goes first, so a failure anywhere between here and the writeText below leaves
        // ready() false rather than pairing an old stamp with a new or missing library.
        new File(gd, "stamp").delete(); // invalid until the new library lands
        File dst = library(ctx);
        // renameTo is not guaranteed to replace an existing file, so the old library is removed
        // first.
        dst.delete();
        if (!out.renameTo(dst)) {
            throw new IOException("cannot move " + out + " to " + dst);
        }
        // ready() compares only the first space-separated field. The xbe sha after it is for
        // reading, not checking.
        writeText(new File(gd, "stamp"), toolchainVersion(ctx) + " " + xbe.sha + "\n");

        // The build tree is not needed once the library is installed.
        deleteTree(build);

        // The total covers recompile, compile and link only. Unpack, the tool check and the xbe
        // search are left out.
        say(String.format(Locale.US, "SUMMARY recompile %s, compile %s, link %s, total %s; %s %d KB",
                secs(recompMs), secs(compMs), secs(linkMs), secs(recompMs + compMs + linkMs),
                dst, dst.length() >> 10));
        return true;
    }

    // ---- toolchain unpack ----

    private void unpack() throws IOException {
        String ver = toolchainVersion(ctx);
        File done = new File(tc, ".ver");
        if (done.exists() && readText(done).trim().equals(ver)) {
            say("toolchain " + ver + " already unpacked");
            return;
        }
        // Everything from an older toolchain is removed, so no stale files mix with the new ones.
        deleteTree(tc);
        tc.mkdirs();
        byte[] buf = new byte[65536];
        long bytes = 0;
        int files = 0;
        // The separator is appended so that a sibling such as "tc2" cannot pass the prefix check.
        String root = tc.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(ctx.getAssets().open("toolchain.zip"))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File f = new File(tc, e.getName());
                // Refuse entries whose path escapes the toolchain dir.
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // A zip may list files without directory entries of their own, so the parent is
                // created here.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        bytes += n;
                    }
                }
                files++;
            }
        }
        // The version marker is written only after every entry is out. An interrupted unpack
        // therefore starts again from nothing next time.
        writeText(done, ver);
        say(String.format(Locale.US, "toolchain %s unpacked: %d files, %d MB", ver, files, bytes >> 20));
    }

    // ---- tools as APK-bundled native libs ----

    /** clang, lld and xbe_recomp ship as libNAME.so in the app's native
        library dir, and are run from there. */
    private String exe(String lib) {
        return new File(libDir, "lib" + lib + ".so").getPath();
    }

    private boolean checkTools() {
        File log = new File(build, "tool-check.txt");
        for (String[] cmd : new String[][]{
                {exe("clang"), "--version"},
                {exe("lld"), "-flavor", "gnu", "--version"},
                {exe("xbe_recomp")}}) {
            Spawn.Result r = Spawn.run(cmd, log);
            // A negative code or one of 126 and above means the tool could
            // not run. Any other code still proves the exec worked.
            List<String> head = lastLines(log, 3);
            // head.get(0) is the first of the last three lines of the log, not necessarily its
            // first line. The log is rewritten for each tool.
            say(new File(cmd[0]).getName() + " exit " + r.code
                    + (head.isEmpty() ? "" : ": " + head.get(0)));
            if (r.code < 0 || r.code >= 126) {
                say("FAILED: cannot run " + cmd[0]);
                return false;
            }
        }
        return true;
    }

    // ---- game discovery ----
    //
    // A loose default.xbe is taken as it is; from an .iso,
    // Xdvdfs.extract() pulls default.xbe out first.

    /** The accepted default.xbe: where it was written, and its sha1. */
    static final class Xbe {
        File file;       // on disk
        String sha;      // cert patch undone
    }

    private Xbe findXbe() throws Exception {
        boolean all = Places.hasAccess();
        say("all files access: " + all);

        List<File> xbes = new ArrayList<>();
        List<File> isos = new ArrayList<>();
        for (File dir : Places.gameFolders(ctx)) {
            File[] list = dir.listFiles();
            say("looking in " + dir
                    + (list == null ? " (not readable or missing)" : ""));
            if (list == null) continue;
            // Sorting fixes the order in which files in one folder are tried.
            Arrays.sort(list);
            for (File f : list) {
                String n = f.getName().toLowerCase(Locale.US);
                if (n.equals("default.xbe") && f.isFile()) {
                    xbes.add(f);
                } else if (n.endsWith(".iso") && f.isFile()) {
                    isos.add(f);
                }
            }
        }
        File scratch = new File(build, "default.xbe");

        // A loose default.xbe needs no extraction.
        for (File f : xbes) {
            // Loose xbe files are tried before any disc image, so one found next to an .iso wins.
            Xbe x = consider(f.getName(), Files.readAllBytes(f.toPath()), scratch);
            if (x != null) return x;
        }

        // The default.xbe out of each disc image.
        File work = new File(build, "extracted.xbe");
        for (File iso : isos) {
            say("reading default.xbe from " + iso);
            try {
                long off = Xdvdfs.extract(iso, "default.xbe", work);
                say(String.format(Locale.US, "  partition at 0x%X, %d bytes", off, work.length()));
                Xbe x = consider(iso.getName(), Files.readAllBytes(work.toPath()), scratch);
                work.delete();
                if (x != null) return x;
            } catch (IOException e) {
                say("  " + e.getMessage());
            }
        }

        say(xbes.isEmpty() && isos.isEmpty()
                ? "FAILED: no game found. Put Black.iso (or default.xbe) in "
                + "/storage/emulated/0/Black, and allow all files access."
                : "FAILED: the game found is not the USA or Europe release of "
                + "Black this build is for (USA sha1 " + US_SHA1 + ").");
        return null;
    }

    /** One xbe off disk: null on a wrong file, an exact copy written to
        scratch on the right one. The Europe release is converted to the USA
        one with hostkit/europe.patch when the toolchain has it. */
    private Xbe consider(String from, byte[] data, File scratch) throws Exception {
        // A Europe image is patched first. The result must then still hash to the USA sha1 below,
        // or it is rejected like any other file.
        if (sha1(data).equals(EuropePatch.EUROPE_SHA1)) {
            File patch = new File(tc, "hostkit/europe.patch");
            data = patch.isFile()
                    ? EuropePatch.apply(data, Files.readAllBytes(patch.toPath()))
                    : null;
            say("  " + from + ": the Europe release"
                    + (data == null ? ", and this build has no europe.patch to convert it" : ", converted to the USA one"));
            if (data == null) return null;
        }
        String cert = certSha1(data);
        boolean ok = cert.equals(US_SHA1);
        say("  " + from + ": sha1 (cert patch undone) " + cert + (ok ? " MATCH" : " another release"));
        if (!ok) return null;
        // The scratch copy is written only for a match. A later match would overwrite it, but the
        // first match returns at once.
        try (FileOutputStream out = new FileOutputStream(scratch)) {
            out.write(data);
        }
        Xbe x = new Xbe();
        x.file = scratch;
        x.sha = cert;
        return x;
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // The & 0xff keeps negative bytes from printing as sign-extended ints, so each byte
            // gives exactly two hex digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Sha1 of the xbe with two certificate words (at +156 and +160) set
        back to 514 and 1, so a copy with a patched certificate hashes like
        the original. The certificate's file offset is its address minus
        the base address. Without the XBEH header, or with a certificate
        out of range, the raw sha1 stands. */
    static String certSha1(byte[] data) throws Exception {
        // 284 bytes is the least that holds the base address at 0x104 and the certificate address
        // at 0x118. 0x118 + 4 = 284.
        if (data.length >= 284 && data[0] == 'X' && data[1] == 'B'
                && data[2] == 'E' && data[3] == 'H') {
            long base = readLe32(data, 0x104);
            long certAddr = readLe32(data, 0x118);
            // The certificate's file offset is its virtual address minus the base address. For
            // example, a base of 0x10000 and a certificate at 0x10118 give offset 0x118.
            long certOff = certAddr - base;
            // The certificate needs at least 164 bytes in the file, so both 4-byte writes at +156
            // and +160 stay inside the array. A certificate address below the base fails the first
            // test, and one that runs past the end fails the second.
            if (certAddr >= base && 164 + certOff <= data.length) {
                // The caller's array is left as it is. Only the copy gets the two words rewritten
                // before hashing.
                data = data.clone();
                int cert = (int) certOff;
                putLe32(data, cert + 156, 514);
                putLe32(data, cert + 160, 1);
            }
        }
        return sha1(data);
    }

    private static long readLe32(byte[] b, int off) {
        // Masking with 0xFFL keeps every byte unsigned, so the result is always 0 to 2^32 - 1.
        return (b[off] & 0xFFL) | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16) | ((b[off + 3] & 0xFFL) << 24);
    }

    private static void putLe32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            // Low byte first. For example, 514 is written as 02 02 00 00.
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    // ---- config and files ----

    private int partitions() throws IOException {
        String cfg = readText(new File(tc, "config/game.toml"));
        // With (?m), ^ matches at the start of any line. The first such line wins, and the value
        // is read as decimal digits only.
        Matcher m = Pattern.compile("(?m)^partitions\\s*=\\s*(\\d+)").matcher(cfg);
        if (!m.find()) throw new IOException("no partitions in game.toml");
        return Integer.parseInt(m.group(1));
    }

    // ---- recompile ----

    private boolean recompile(Xbe xbe) throws Exception {
        // Resume: code generated from this same xbe is already there.
        File done = new File(gen, ".done");
        // Resume needs both the marker for this exact xbe and the mapping file. The marker alone
        // is not enough.
        if (done.exists() && readText(done).trim().equals(xbe.sha)
                && new File(gen, "x86_func_mapping.cpp").exists()) {
            say("recompiled code already there (resume)");
        } else {
            gen.mkdirs();
            File log = new File(build, "recomp.txt");
            Spawn.Result r = Spawn.run(new String[]{
                    exe("xbe_recomp"),
                    new File(tc, "config/game.toml").getPath(),
                    xbe.file.getPath(),
                    gen.getPath(),
                    "--xdk", new File(tc, "sdk/xdk").getPath()
            }, log);
            for (String l : lastLines(log, 20)) say("  | " + l);
            say(String.format(Locale.US, "xbe_recomp: exit %d, %s, peak %d MB",
                    r.code, secs(r.wallMs), r.rssKb / 1024));
            if (r.code != 0) {
                say("FAILED: xbe_recomp exit " + r.code);
                return false;
            }
            // The marker is written only after a zero exit, so a failed or stopped recompile runs
            // again.
            writeText(done, xbe.sha);
        }

        // The generated image_symbols.h has to match the header the app's
        // host was built against, line endings aside.
        byte[] sym = Files.readAllBytes(new File(gen, "image_symbols.h").toPath());
        byte[] ref = Files.readAllBytes(new File(tc, "hostkit/image_symbols.h").toPath());
        // Both headers are compared with CRLF turned into LF, so a difference in line endings
        // alone does not fail the build.
        if (!sha1(crlfFixed(sym)).equals(sha1(crlfFixed(ref)))) {
            say("FAILED: the recompiler's image_symbols.h differs from the one the app's host was built with");
            return false;
        }
        return true;
    }

    private static byte[] crlfFixed(byte[] b) {
        return new String(b, StandardCharsets.UTF_8).replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8);
    }

    // ---- compile ----
    //
    // jobs is set by the caller, or 0 for a rule of thumb from the RAM
    // available now, capped by the core count.

    private int pickJobs() {
        if (jobsWanted > 0) return jobsWanted;
        long availKb = memKb("MemAvailable");
        // MemAvailable is in KB, so availKb / 1024 is MB. One GB is held back and every 600 MB
        // beyond it allows one more clang. With 4096 MB free that gives (4096 - 1024) / 600 = 5
        // jobs. Below 1624 MB it comes out at 1, and below 1 GB the quotient goes negative and is
        // also raised to 1.
        int byMem = (int) Math.max(1, (availKb / 1024 - 1024) / 600); // ~600 MB per clang
        return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), byMem));
    }

    /** One source file's clang command, for the aarch64 Android target. */
    List<String> compileArgs(File cpp, File object) {
        File sysroot = new File(tc, "sysroot");
        File resource = new File(tc, "clang/19");
        return new ArrayList<>(Arrays.asList(
                exe("clang"), "--driver-mode=g++", "-no-canonical-prefixes",
                "--target=aarch64-none-linux-android29", "--sysroot=" + sysroot, "-resource-dir=" + resource,
                "-I" + new File(tc, "compat"), "-I" + new File(tc, "sdk/harness/compat"), "-I" + new File(tc, "sdk/runtime"),
                "-I" + gen,
                "-DANDROID", "-fdata-sections", "-ffunction-sections", "-funwind-tables",
                "-fstack-protector-strong", "-D_FORTIFY_SOURCE=2", "-Wformat", "-Werror=format-security",
                "-O2", "-DNDEBUG", "-std=gnu++20", "-fPIC", "-fno-strict-aliasing", "-fsigned-char", "-pthread", "-O2",
                "-w", "-fno-strict-aliasing", "-fsigned-char",
                "-c", cpp.getPath(), "-o", object.getPath()));
    }

    private boolean compileAll() throws Exception {
        obj.mkdirs();
        int parts = partitions();
        List<File> srcs = new ArrayList<>();
        srcs.add(new File(gen, "x86_func_mapping.cpp"));
        // Sources are x86_func_mapping.cpp plus x86_recomp.0.cpp up to x86_recomp.(parts-1).cpp.
        // With partitions = 4 there are 5 files.
        for (int i = 0; i < parts; i++) srcs.add(new File(gen, "x86_recomp." + i + ".cpp"));
        for (File f : srcs) {
            if (!f.exists()) throw new IOException("missing " + f);
        }
        // Biggest first, so the heaviest files never all land at the end
        // for the last one to straggle behind the rest.
        srcs.sort((a, b) -> Long.compare(b.length(), a.length()));

        List<File> todo = new ArrayList<>();
        for (File f : srcs) {
            File o = objFor(f);
            // An object not older than its source is done. clang writes to
            // a .tmp file that is renamed only on success.
            if (o.exists() && o.lastModified() >= f.lastModified()) continue;
            todo.add(f);
        }
        int jobs = pickJobs();
        unit = "files compiled";
        progressTotal = srcs.size();
        // Progress starts at the count of objects already up to date, so a resumed build does not
        // begin at zero.
        progressDone = srcs.size() - todo.size();
        say(String.format(Locale.US, "compile: %d sources, %d already built, %d jobs",
                srcs.size(), srcs.size() - todo.size(), jobs));
        // The list always holds the mapping file, so get(0) exists. After the sort it is the
        // largest source. This only logs a sample command.
        say("compile command (first): " + String.join(" ", compileArgs(srcs.get(0), objFor(srcs.get(0)))));
        status("Compiling the game (" + jobs + " at a time)");

        AtomicInteger failed = new AtomicInteger();
        AtomicLong peakKb = new AtomicLong();
        AtomicLong cpuMs = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(jobs);
        for (File cpp : todo) {
            pool.execute(() -> {
                // After four failures, queued tasks return without running clang. Compiles already
                // running still finish.
                if (stopRequested || failed.get() > 3) return;
                File object = objFor(cpp);
                File tmp = new File(object.getPath() + ".tmp");
                File log = new File(obj, cpp.getName() + ".txt");
                Spawn.Result r = Spawn.run(compileArgs(cpp, tmp).toArray(new String[0]), log);
                // This is the highest peak of any single clang, not a sum across the jobs running
                // at once.
                peakKb.accumulateAndGet(r.rssKb, Math::max);
                cpuMs.addAndGet(r.userMs + r.sysMs);
                // An object only ever appears by rename after exit 0, so the timestamp check on
                // resume never takes a half-written object for a finished one.
                if (r.code == 0 && tmp.renameTo(object)) {
                    stepDone();
                    // status and the progress counters are set from worker threads. stepDone() is
                    // what advances progressDone.
                    status = "Compiling the game: " + progressDone + " / " + progressTotal;
                    say(String.format(Locale.US, "  %-24s %7s  peak %4d MB",
                            cpp.getName(), secs(r.wallMs), r.rssKb / 1024));
                } else {
                    tmp.delete();
                    // Failures during a stop are not counted, since killAll makes the running
                    // clangs fail.
                    if (!stopRequested) failed.incrementAndGet();
                    say(String.format(Locale.US, "  %-24s FAILED exit %d after %s, peak %d MB%s",
                            cpp.getName(), r.code, secs(r.wallMs), r.rssKb / 1024,
                            r.code == 137 ? " (killed: out of memory? try fewer jobs)" : ""));
                    for (String l : lastLines(log, 30)) say("    | " + l);
                }
            });
        }
        pool.shutdown();
        // The pool is polled every second so that a stop request is acted on while clang is still
        // running. Without the loop, a stop would wait for every queued compile.
        while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
            if (stopRequested) Spawn.killAll(); // stop now: kill, do not wait out clang
        }
        say(String.format(Locale.US, "compile: peak per clang %d MB, cpu time %s",
                peakKb.get() / 1024, secs(cpuMs.get())));
        // The stop check comes before the failure count, so a stopped build is not reported as
        // failed files.
        if (stopRequested) return false;
        if (failed.get() > 0) {
            say("FAILED: " + failed.get() + " file(s) did not compile");
            return false;
        }
        return true;
    }

    private File objFor(File cpp) {
        return new File(obj, cpp.getName() + ".o");
    }

    // ---- link ----

    /** The lld command line for libmain.so. */
    List<String> linkArgs(File out, File[] objects) {
        File sysroot = new File(tc, "sysroot");
        File resource = new File(tc, "clang/19");
        File hostkit = new File(tc, "hostkit");
        String crt = new File(sysroot, "usr/lib/aarch64-linux-android").getPath();
        String builtins = new File(resource, "lib/linux/libclang_rt.builtins-aarch64-android.a").getPath();
        List<String> a = new ArrayList<>(Arrays.asList(
                exe("lld"), "-flavor", "gnu",
                "--sysroot=" + sysroot, "-EL", "--fix-cortex-a53-843419", "-z", "now", "-z", "relro",
                "-z", "max-page-size=16384", "--hash-style=gnu", "--eh-frame-hdr", "-m", "aarch64linux",
                "-shared", "-o", out.getPath(),
                crt + "/29/crtbegin_so.o",
                "-L" + new File(resource, "lib/linux/aarch64"), "-L" + crt + "/29", "-L" + crt, "-L" + libDir,
                "-soname", "libmain.so", "--build-id=sha1", "--no-rosegment", "--no-undefined-version",
                "--fatal-warnings", "--no-undefined", "--gc-sections", "-z", "max-page-size=16384"));
        // Objects come after crtbegin_so.o and before every archive and library, so the archives
        // can satisfy the objects' undefined symbols.
        for (File o : objects) a.add(o.getPath());
        a.addAll(Arrays.asList(
                // Every member of the host archive is linked in.
                "--whole-archive", new File(hostkit, "libblackhost.a").getPath(), "--no-whole-archive",
                new File(libDir, "libSDL3.so").getPath(),
                new File(hostkit, "libglslang.a").getPath(),
                new File(hostkit, "libglslang-default-resource-limits.a").getPath(),
                "-lvulkan", "-landroid", "-llog", "-lz", new File(libDir, "libopenxr_loader.so").getPath(),
                "-latomic", "-lm", "-lc++", "-lm",
                builtins, "-l:libunwind.a", "-ldl", "-lc", builtins, "-l:libunwind.a", "-ldl",
                crt + "/29/crtend_so.o"));
        return a;
    }

    private boolean link(File out) throws Exception {
        // Every .o in the obj folder is linked. Sorting them keeps the link order the same from
        // run to run.
        File[] objects = obj.listFiles((dir, name) -> name.endsWith(".o"));
        if (objects == null || objects.length == 0) throw new IOException("no objects");
        Arrays.sort(objects);
        File log = new File(build, "link.txt");
        Spawn.Result r = Spawn.run(linkArgs(out, objects).toArray(new String[0]), log);
        for (String l : lastLines(log, 30)) say("  | " + l);
        say(String.format(Locale.US, "lld: exit %d, %s, peak %d MB, %d KB",
                r.code, secs(r.wallMs), r.rssKb / 1024, out.length() >> 10));
        if (r.code != 0) {
            say("FAILED: link exit " + r.code);
            return false;
        }
        return true;
    }
}
