/*
 * Runs the HD texture conversion as a background job. findPack walks each Black folder for the
 * pack's replacement directory, the bundled asset hd_map.txt says which pack image becomes which
 * output name, and each pair is converted on a thread pool into textures_hd/. Tasks share atomic
 * counters and report progress after each texture, skipping any whose .ktx2 output is at least as
 * new as its source. Non-DDS images are decoded by readPng for HdConvert.
 */
package com.lannono.blackquest.ondevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Converts the HD texture pack into textures_hd/. */
final class HdJob extends Job {
    HdJob(Context c) {
        super(c, "hd-textures");
    }

    /** Where the converted textures go. */
    static File outDir(Context c) {
        return new File(c.getExternalFilesDir(null), "textures_hd");
    }

    /** The pack's replacement folder, searched up to three levels below each Black folder. */
    static File findPack(Context ctx) {
        for (File dir : Places.blackFolders(ctx)) {
            File hit = search(dir, 3);
            if (hit != null)
                return hit;
        }
        return null;
    }

    /**
     * Depth-first: checks dir's own subdirectories for a SLUS-21376 or replacements folder (case
     * ignored) and lets findReplacements choose within dir, then recurses with one less depth,
     * reaching parent folders three levels below the start; a null listing ends that branch.
     */
    private static File search(File dir, int depth) {
        File[] kids = dir.listFiles(File::isDirectory);
        if (kids == null)
            return null;
        for (File k : kids)
            if (k.getName().equalsIgnoreCase("SLUS-21376") || k.getName().equalsIgnoreCase("replacements")) {
                File r = HdConvert.findReplacements(k.getParentFile());
                if (r != null)
                    return r;
            }
        if (depth == 0)
            return null;
        for (File k : kids) {
            File r = search(k, depth - 1);
            if (r != null)
                return r;
        }
        return null;
    }

    @Override
    boolean work() throws Exception {
        status("Looking for the HD texture pack");
        File pack = findPack(ctx);
        // A missing pack ends the job as failed before anything is written.
        if (pack == null) {
            say("FAILED: no HD Reimagined pack (a folder with SLUS-21376/replacements and its "
                    + ".dds files) under " + Places.blackFolders(ctx) + ". " +
                    "Copy the pack's folder into /storage/emulated/0/Black");
            return false;
        }
        say("pack images: " + pack);
        List<String> lines = new ArrayList<>();
        // The map is read from the app's bundled assets, not from the pack.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getAssets().open(
                                                           "hd_map.txt"),
                StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null;)
                lines.add(l);
        }
        List<String[]> pairs = HdConvert.readMap(lines);
        File dst = outDir(ctx);
        //noinspection ResultOfMethodCallIgnored
        dst.mkdirs();
        unit = "textures converted";
        progressTotal = pairs.size();
        progressDone = 0;
        // Counters are atomic because each task updates them from its own pool thread.
        AtomicInteger made = new AtomicInteger(), same = new AtomicInteger(), miss = new AtomicInteger(),
                failed = new AtomicInteger();
        HdConvert.ImageReader pngs = HdJob::readPng;
        // One worker per core, but no more than one per 256 MB of available memory above 512 MB.
        int workers = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(),
                (int) ((memKb("MemAvailable") / 1024 - 512) / 256)));
        status("Converting " + pairs.size() + " HD textures (" + workers + " threads)");
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(workers);
        for (String[] p : pairs) {
            pool.execute(() -> {
                // After a stop request, tasks not yet started return without converting or
                // counting progress.
                if (stopRequested)
                    return;
                File src = new File(pack, p[1]), out = new File(dst, p[0] + ".ktx2");
                try {
                    if (!src.exists()) {
                        miss.incrementAndGet();
                    } else if (out.exists() && out.lastModified() >= src.lastModified()) {
                        same.incrementAndGet();
                    } else {
                        long t0 = System.nanoTime();
                        HdConvert.write(out, HdConvert.convertOne(src, HdConvert.CAP, pngs));
                        made.incrementAndGet();
                        long ms = (System.nanoTime() - t0) / 1_000_000L;
                        if (ms > 2000)
                            say("  " + p[1] + ": " + secs(ms));
                    }
                } catch (Throwable e) {
                    failed.incrementAndGet();
                    say("  " + p[1] + ": " + e);
                }
                // Progress advances for every pair handled, missing and skipped ones included.
                stepDone();
                status = "HD textures: " + progressDone + " / " + progressTotal;
            });
        }
        pool.shutdown();
        // Blocks until every queued task finishes; shutdown still lets queued tasks run, and after
        // a stop they return at once.
        while (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)) {
        }
        say(String.format(Locale.US, "HD textures: %d converted, %d already there, %d pack images missing, %d failed",
                made.get(), same.get(), miss.get(), failed.get()));
        if (stopRequested)
            return false;
        // Missing pack images don't fail the job; only conversion errors do.
        return failed.get() == 0;
    }

    /** PNG to the unpremultiplied, unscaled RGBA8 the encoder works on. */
    static byte[] readPng(File src, int[] outSize) throws IOException {
        // inPremultiplied false keeps straight alpha so translucent pixels keep their full color,
        // and inScaled false keeps the file's own pixel size.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPremultiplied = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeFile(src.getPath(), opt);
        if (bmp == null)
            throw new IOException("cannot decode " + src.getName());
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // Recycled once its pixels are copied into argb, freeing the bitmap before the byte array
        // is allocated.
        bmp.recycle();
        byte[] px = new byte[w * h * 4];
        // Each packed ARGB int is split into R, G, B, A bytes, the order HdConvert's encoder
        // reads.
        for (int i = 0; i < argb.length; i++) {
            int v = argb[i];
            px[i * 4] = (byte) (v >> 16);
            px[i * 4 + 1] = (byte) (v >> 8);
            px[i * 4 + 2] = (byte) v;
            px[i * 4 + 3] = (byte) (v >>> 24);
        }
        outSize[0] = w;
        outSize[1] = h;
        return px;
    }
}
