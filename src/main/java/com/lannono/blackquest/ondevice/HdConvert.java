/*
 * Turns HD replacement images into KTX2 files of BC1 or BC3 mip chains. convertOne routes each
 * source file. A DDS parsed by readDds has its stored levels copied straight into ktx2 when at
 * least two remain after dropping levels above the cap, or when the level is at most 4x4.
 * Otherwise its one level is decoded to RGBA8 and, like any non-DDS image read through
 * ImageReader, handed to encoded, which halves it to the cap and builds a BC3 chain with half and
 * encodeBc3. write stores results through a temp file, and findReplacements and readMap locate the
 * pack and parse the name map.
 */
package com.lannono.blackquest.ondevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts HD replacement textures (DXT1/DXT5 DDS files or other images) into KTX2 files
 * holding BC1 or BC3 mip chains.
 */
final class HdConvert {
    /**
     * Values written as the vkFormat field of the KTX2 header; readDds picks BC1 for DXT1 data and
     * BC3 for DXT5, and encoded always emits BC3.
     */
    static final int BC1 = 0x85;
    static final int BC3 = 0x89;

    /** Longest mip side is at most this. */
    static final int CAP = 1024;

    /**
     * Number of 4-pixel blocks covering px pixels, rounded up with a floor of 1: 5 px needs 2
     * blocks, and 0 px still counts as 1.
     */
    static int blocks(int px) {
        return Math.max(1, (px + 3) / 4);
    }

    /**
     * Parsed DDS header fields plus the compressed bytes of each whole mip level, level 0 first;
     * format holds BC1 or BC3.
     */
    static final class Dds {
        int width, height, format;
        final List<byte[]> levels = new ArrayList<>();
    }

    /**
     * Little-endian 32-bit read; a value with the top bit set comes out negative.
     */
    private static int readInt32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static int readUint16(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    /**
     * The mip levels a DXT1/DXT5 DDS file carries; null if the data isn't such a file or holds
     * no whole level.
     */
    static Dds readDds(byte[] d) {
        // Requires at least the 128-byte header and checks only the first three magic bytes before
        // reading fields.
        if (d.length < 128 || d[0] != 'D' || d[1] != 'D' || d[2] != 'S')
            return null;
        Dds r = new Dds();
        // Height sits at offset 12, width at 16 and the fourCC at 84; the mip count at 28 is
        // treated as 1 when it is 0 or negative.
        r.height = readInt32(d, 12);
        r.width = readInt32(d, 16);
        String fcc = new String(d, 84, 4, java.nio.charset.StandardCharsets.US_ASCII);
        if (fcc.equals("DXT5"))
            r.format = BC3;
        else if (fcc.equals("DXT1"))
            r.format = BC1;
        else
            return null;
        int mips = Math.max(1, readInt32(d, 28));
        // Each level is whole 4x4 blocks of 8 (BC1) or 16 (BC3) bytes, packed right after the
        // header; e.g. level 2 of a 256x64 DXT1 file is 64x16, so 16*4 blocks * 8 = 512 bytes.
        int bytesPerBlock = r.format == BC1 ? 8 : 16;
        int off = 128;
        for (int lv = 0; lv < mips; lv++) {
            int levelW = Math.max(1, r.width >> lv), levelH = Math.max(1, r.height >> lv);
            int size = blocks(levelW) * blocks(levelH) * bytesPerBlock;
            if (off + size > d.length)
                break; // truncated file: keep what's whole
            byte[] s = new byte[size];
            System.arraycopy(d, off, s, 0, size);
            r.levels.add(s);
            off += size;
        }
        // Null also when even level 0 is cut short.
        return r.levels.isEmpty() ? null : r;
    }

    /** Decodes one BC1 or BC3 level to RGBA8. */
    static byte[] decode(byte[] src, int w, int h, int format) {
        // Output is row-major RGBA, 4 bytes per pixel; blocks hanging past w or h are decoded but
        // their outside pixels are skipped below.
        byte[] dst = new byte[w * h * 4];
        int xb = blocks(w), yb = blocks(h), size = format == BC1 ? 8 : 16;
        int[] c = new int[16], alpha = new int[8];
        for (int by = 0; by < yb; by++)
            for (int bx = 0; bx < xb; bx++) {
                final int b = (by * xb + bx) * size;
                // In a BC3 block the first 8 bytes hold alpha, so the color part starts 8 bytes
                // in; BC1 blocks are color only.
                final int o = format == BC3 ? b + 8 : b;
                final int c0 = readUint16(src, o), c1 = readUint16(src, o + 2);
                // The palette c holds four RGBA entries at offsets 0, 4, 8 and 12: the two
                // endpoints and two derived colors.
                rgb565(c0, c, 0);
                rgb565(c1, c, 4);
                // Four-color mode when c0 > c1, and always for BC3; otherwise BC1 uses three
                // colors, the third being the midpoint and the fourth black.
                final boolean four = c0 > c1 || format == BC3;
                for (int k = 0; k < 3; k++) {
                    c[8 + k] = (four ? (2 * c[k] + c[4 + k]) / 3 : (c[k] + c[4 + k]) / 2) & 0xff;
                    c[12 + k] = (four ? (c[k] + 2 * c[4 + k]) / 3 : 0) & 0xff;
                }
                c[11] = 0xff;
                c[7] = c[3] = 0xff;
                // Only palette entry 3 in three-color BC1 mode gets alpha 0; every other entry is
                // opaque.
                c[15] = four ? 0xff : 0;
                // 32 bits of 2-bit color indices, pixel p at bits 2p, where p = row*4 + column
                // within the block.
                long idx = readInt32(src, o + 4) & 0xffffffffL;
                long aidx = 0;
                if (format == BC3) {
                    alpha[0] = src[b] & 0xff;
                    alpha[1] = src[b + 1] & 0xff;
                    for (int k = 2; k < 8; k++) {
                        int a0 = alpha[0], a1 = alpha[1];
                        // When a0 > a1 six values are interpolated in sevenths between them;
                        // otherwise four are interpolated in fifths and entries 6 and 7 are fixed
                        // at 0 and 255. Example: a0=255, a1=0 gives alpha[2] = 6*255/7 = 218.
                        alpha[k] = (a0 > a1 ? ((8 - k) * a0 + (k - 1) * a1) / 7
                                        : k < 6 ? ((6 - k) * a0 + (k - 1) * a1) / 5 : k == 6 ? 0 : 0xff) & 0xff;
                    }
                    // The 48-bit alpha index field: 3 bits per pixel, pixel p at bits 3p.
                    for (int k = 0; k < 6; k++)
                        aidx |= (long) (src[b + 2 + k] & 0xff) << (8 * k);
                }
                for (int p = 0; p < 16; p++) {
                    int x = bx * 4 + (p & 3), y = by * 4 + (p >> 2);
                    if (x >= w || y >= h)
                        continue;
                    int o2 = (y * w + x) * 4;
                    int color = 4 * (int) ((idx >> (2 * p)) & 3);
                    dst[o2] = (byte) c[color];
                    dst[o2 + 1] = (byte) c[color + 1];
                    dst[o2 + 2] = (byte) c[color + 2];
                    dst[o2 + 3] = (byte) (format == BC3 ? alpha[(int) ((aidx >> (3 * p)) & 7)] : c[color + 3]);
                }
            }
        return dst;
    }

    /** Expands an RGB565 value to three 8-bit channels at dst[o..o+2]. */
    static void rgb565(int v, int[] dst, int o) {
        // The top bits are repeated into the low bits so the full range reaches 0..255: red 31
        // becomes 248|7 = 255, and 0 stays 0.
        int r = (v >> 11) & 31, g = (v >> 5) & 63, b = v & 31;
        dst[o] = (r << 3) | (r >> 2);
        dst[o + 1] = (g << 2) | (g >> 4);
        dst[o + 2] = (b << 3) | (b >> 2);
    }

    /** 2:1 box shrink of RGBA8; the new size goes to outSize. */
    static byte[] half(byte[] px, int w, int h, int[] outSize) {
        // Each side halves with a floor of 1, so 1x8 becomes 1x4; sample coordinates clamp to the
        // last column and row, so a 1-pixel-wide source counts its only column twice in each 2x2
        // box.
        int w2 = Math.max(1, w / 2), h2 = Math.max(1, h / 2);
        byte[] dst = new byte[w2 * h2 * 4];
        for (int y = 0; y < h2; y++)
            for (int x = 0; x < w2; x++)
                for (int channel = 0; channel < 4; channel++) {
                    int x0 = Math.min(x * 2, w - 1), x1 = Math.min(x * 2 + 1, w - 1);
                    int y0 = Math.min(y * 2, h - 1), y1 = Math.min(y * 2 + 1, h - 1);
                    int s = (px[(y0 * w + x0) * 4 + channel] & 0xff) + (px[(y0 * w + x1) * 4 + channel] & 0xff)
                            + (px[(y1 * w + x0) * 4 + channel] & 0xff) + (px[(y1 * w + x1) * 4 + channel] & 0xff);
                    // Adding 2 before dividing by 4 rounds the mean to nearest: samples 1,1,2,2
                    // sum to 6 and give 2.
                    dst[(y * w2 + x) * 4 + channel] = (byte) ((s + 2) / 4);
                }
        // Writing the new size into outSize lets a caller pass the same array it read w and h
        // from, as encoded does.
        outSize[0] = w2;
        outSize[1] = h2;
        return dst;
    }

    /** RGBA8 -> BC3. */
    static byte[] encodeBc3(byte[] px, int w, int h) {
        // Output is one 16-byte BC3 block per 4x4 tile, row-major, in the layout decode reads.
        int xb = blocks(w), yb = blocks(h);
        byte[] out = new byte[xb * yb * 16];
        int[] a8 = new int[64], clr = new int[16];
        for (int by = 0; by < yb; by++)
            for (int bx = 0; bx < xb; bx++) {
                for (int p = 0; p < 16; p++) {
                    // Pixels beyond the image edge repeat the last column or row, so a 6-wide
                    // image fills its second block column with x = 4,5,5,5.
                    int x = Math.min(bx * 4 + (p & 3), w - 1), y = Math.min(by * 4 + (p >> 2), h - 1);
                    for (int channel = 0; channel < 4; channel++)
                        a8[p * 4 + channel] = px[(y * w + x) * 4 + channel] & 0xff;
                }
                int o = (by * xb + bx) * 16;
                int amin = 255, amax = 0;
                for (int p = 0; p < 16; p++) {
                    amin = Math.min(amin, a8[p * 4 + 3]);
                    amax = Math.max(amax, a8[p * 4 + 3]);
                }
                // Writing the maximum first keeps a0 >= a1, so any block with differing alphas
                // decodes in the eight-value mode; when all alphas match, every index stays 0 and
                // decodes to a0.
                out[o] = (byte) amax;
                out[o + 1] = (byte) amin;
                long aidx = 0;
                for (int p = 0; p < 16; p++) {
                    int code = 0;
                    if (amax != amin) {
                        // The step from amax (0) to amin (7) is remapped to the decoder's order: 0
                        // to a0, 7 to a1, steps 1..6 to interpolated entries 2..7. Example: amax
                        // 255, amin 0, alpha 128 gives rint(3.49) = 3, index 4, decoded as 4*255/7
                        // = 145.
                        code = (int) Math.rint(7.0 * (amax - a8[p * 4 + 3]) / (amax - amin));
                        code = code == 0 ? 0 : code == 7 ? 1 : code + 1;
                    }
                    aidx |= (long) code << (3 * p);
                }
                for (int k = 0; k < 6; k++)
                    out[o + 2 + k] = (byte) (aidx >> (8 * k));
                // Min/max color fit, inset by 1/16 of the range.
                int[] lo = { 255, 255, 255 }, hi = { 0, 0, 0 };
                for (int p = 0; p < 16; p++)
                    for (int channel = 0; channel < 3; channel++) {
                        lo[channel] = Math.min(lo[channel], a8[p * 4 + channel]);
                        hi[channel] = Math.max(hi[channel], a8[p * 4 + channel]);
                    }
                for (int channel = 0; channel < 3; channel++) {
                    // Pulls each channel's endpoints inward by (hi - lo)/16 with integer division,
                    // so a 0..255 range becomes 15..240.
                    int inset = (hi[channel] - lo[channel]) / 16;
                    lo[channel] += inset;
                    hi[channel] -= inset;
                }
                int c0 = to565(hi), c1 = to565(lo);
                // Ordering the 565 values so c0 >= c1 keeps the endpoint order decode checks; BC3
                // decoding uses four colors either way, so equal endpoints still decode through
                // the four-color palette.
                if (c0 < c1) {
                    int t = c0;
                    c0 = c1;
                    c1 = t;
                }
                rgb565(c0, clr, 0);
                rgb565(c1, clr, 4);
                // The same two interpolated colors the decoder derives, so the index search below
                // compares against what will be shown.
                for (int channel = 0; channel < 3; channel++) {
                    clr[8 + channel] = (2 * clr[channel] + clr[4 + channel]) / 3 & 0xff;
                    clr[12 + channel] = (clr[channel] + 2 * clr[4 + channel]) / 3 & 0xff;
                }
                long cidx = 0;
                // Each pixel takes the palette entry with the least squared RGB distance; ties
                // keep the lower index.
                for (int p = 0; p < 16; p++) {
                    int best = 0, bd = Integer.MAX_VALUE;
                    for (int q = 0; q < 4; q++) {
                        int d = 0;
                        for (int channel = 0; channel < 3; channel++) {
                            int dv = a8[p * 4 + channel] - clr[q * 4 + channel];
                            d += dv * dv;
                        }
                        if (d < bd) {
                            bd = d;
                            best = q;
                        }
                    }
                    cidx |= (long) best << (2 * p);
                }
                // Endpoints and indices are stored little-endian in the second half of the block.
                out[o + 8] = (byte) c0;
                out[o + 9] = (byte) (c0 >> 8);
                out[o + 10] = (byte) c1;
                out[o + 11] = (byte) (c1 >> 8);
                for (int k = 0; k < 4; k++)
                    out[o + 12 + k] = (byte) (cidx >> (8 * k));
            }
        return out;
    }

    /**
     * Rounds each 8-bit channel to 5, 6 and 5 bits: 255 gives 31, and red 128 gives (128*31 +
     * 127)/255 = 16.
     */
    static int to565(int[] rgb) {
        return (((rgb[0] * 31 + 127) / 255) << 11 | ((rgb[1] * 63 + 127) / 255) << 5
                       | ((rgb[2] * 31 + 127) / 255))
                & 0xffff;
    }

    /**
     * Minimal KTX2 container: no data format descriptor, key/value data or supercompression,
     * one level index entry per mip and each level's data aligned to 16 bytes.
     */
    static byte[] ktx2(int vkFormat, int w, int h, List<byte[]> levels) {
        // The 80-byte header (12-byte identifier, nine 4-byte fields, then the zeroed dfd/kvd/sgd
        // index) is followed by 24 bytes per level.
        final int indexEnd = 80 + 24 * levels.size();
        int total = indexEnd;
        final long[] at = new long[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            // Each level's start is rounded up to a multiple of 16: with 3 levels the index ends
            // at 152 and level 0 begins at 160.
            total = (total + 15) & ~15;
            at[i] = total;
            total += levels.get(i).length;
        }
        byte[] out = new byte[total];
        final byte[] magic = { (byte) 0xAB, 'K', 'T', 'X', ' ', '2', '0', (byte) 0xBB, '\r', '\n', 0x1A, '\n' };
        System.arraycopy(magic, 0, out, 0, 12);
        int[] hdr = { vkFormat, 1, w, h, 0, 0, 1, levels.size(), 0 };
        for (int i = 0; i < hdr.length; i++) // vkFormat, typeSize, w, h, 3D, layers, faces, levels, scheme
            put(out, 12 + 4 * i, hdr[i], 4);
        // Index stays zeroed: dfd = kvd = sgd = 0.
        for (int i = 0; i < levels.size(); i++) {
            // Each entry stores byte offset, byte length and uncompressed length as 8-byte
            // little-endian values; both lengths match since nothing is supercompressed, and
            // levels appear in list order.
            final int e = 80 + 24 * i;
            put(out, e, at[i], 8);
            put(out, e + 8, levels.get(i).length, 8);
            put(out, e + 16, levels.get(i).length, 8);
            System.arraycopy(levels.get(i), 0, out, (int) at[i], levels.get(i).length);
        }
        return out;
    }

    /**
     * Writes the low `bytes` bytes of v, least significant first.
     */
    private static void put(byte[] out, int at, long v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out[at + i] = (byte) (v >> (8 * i));
    }

    /** One source file in, one KTX2 out. */
    static byte[] convertOne(File src, int cap, ImageReader pngs) throws IOException {
        // Any name not ending in .dds, in any letter case, goes through the supplied ImageReader.
        if (!src.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".dds")) {
            int[] sz = new int[2];
            byte[] px = pngs.read(src, sz);
            return encoded(px, sz[0], sz[1], cap);
        }
        Dds dds = readDds(Files.readAllBytes(src.toPath()));
        if (dds == null)
            throw new IOException("not a DXT1/DXT5 DDS");
        // Skips leading levels while the level exceeds cap but never past the last one: a
        // 4096x4096 file with 13 levels and cap 1024 starts at level 2.
        int use = 0;
        while (use + 1 < dds.levels.size() && Math.max(dds.width >> use, dds.height >> use) > cap)
            use++;
        int w = Math.max(1, dds.width >> use), h = Math.max(1, dds.height >> use);
        // A lone level larger than one block gets a freshly encoded mip chain instead.
        if (dds.levels.size() - use >= 2 || (w <= 4 && h <= 4))
            return ktx2(dds.format, w, h, dds.levels.subList(use, dds.levels.size()));
        // A lone level is decoded and re-encoded as BC3 with a full chain; if it still exceeds the
        // cap, encoded halves it first.
        return encoded(decode(dds.levels.get(use), w, h, dds.format), w, h, cap);
    }

    /** Shrinks RGBA8 to the cap, then encodes a full BC3 mip chain down to 1x1 into KTX2. */
    static byte[] encoded(byte[] px, int w, int h, int cap) {
        // sz is both read and updated by half, tracking the current size through each shrink.
        int[] sz = { w, h };
        while (Math.max(sz[0], sz[1]) > cap)
            px = half(px, sz[0], sz[1], sz);
        w = sz[0];
        h = sz[1];
        List<byte[]> levels = new ArrayList<>();
        levels.add(encodeBc3(px, sz[0], sz[1]));
        // Halving continues until both sides reach 1, so a 1024x256 image yields 11 levels.
        while (sz[0] > 1 || sz[1] > 1) {
            px = half(px, sz[0], sz[1], sz);
            levels.add(encodeBc3(px, sz[0], sz[1]));
        }
        return ktx2(BC3, w, h, levels);
    }

    /**
     * The first of root/SLUS-21376/replacements, root/replacements and root that holds .dds
     * files; null if none does.
     */
    static File findReplacements(File root) {
        // Checked in this order, so a pack's SLUS-21376/replacements folder wins over .dds files
        // lying in root itself; a missing directory makes listFiles return null and is passed
        // over.
        for (File dir : new File[] { new File(root, "SLUS-21376/replacements"), new File(root, "replacements"),
                      root }) {
            File[] dds = dir.listFiles((d, name) -> name.toLowerCase(java.util.Locale.ROOT).endsWith(".dds"));
            if (dds != null && dds.length > 0)
                return dir;
        }
        return null;
    }

    /** Map lines as {output name, pack image} pairs, skipping blank and # comment lines. */
    static List<String[]> readMap(List<String> lines) {
        List<String[]> out = new ArrayList<>();
        for (String line : lines) {
            // Only lines starting with # count as comments; fields are split on single spaces,
            // anything past the second is ignored, and lines with fewer than two fields are
            // dropped.
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] f = line.split(" ");
            if (f.length >= 2)
                out.add(new String[] { f[0], f[1] });
        }
        return out;
    }

    /** Writes through a temp file so a half-written file can't be mistaken for a finished one. */
    static void write(File dst, byte[] data) throws IOException {
        // The temp file sits beside dst, so the rename stays within one directory.
        File tmp = new File(dst.getPath() + ".tmp");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(data);
        }
        // If the rename fails, the existing destination is deleted and the rename tried once more;
        // a second failure throws and leaves the .tmp file in place.
        if (!tmp.renameTo(dst)) {
            //noinspection ResultOfMethodCallIgnored
            dst.delete();
            if (!tmp.renameTo(dst))
                throw new IOException("cannot rename " + tmp);
        }
    }

    /** Decodes a non-DDS source image to RGBA8 and stores its width and height in outSize. */
    interface ImageReader {
        /**
         * Must fill outSize[0] and outSize[1] with width and height and return w*h*4 bytes in R,
         * G, B, A order.
         */
        byte[] read(File src, int[] outSize) throws IOException;
    }
}
