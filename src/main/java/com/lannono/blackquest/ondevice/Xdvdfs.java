/*
 * Copies one named entry out of an Xbox DVD image. It probes a fixed list of partition offsets for
 * the volume signature and reads the root directory's sector and size from that descriptor. It
 * then searches the root directory's binary tree for the entry by case-insensitive name and
 * streams the entry's bytes to the output file in 1 MiB chunks. Every sector number is multiplied
 * by 2048 and added to the partition offset found by the probe.
 */
package com.lannono.blackquest.ondevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Pulls a named file out of an original Xbox DVD image (.iso) by walking the
 * XDVDFS file tree directly.
 */
final class Xdvdfs {

    // Volume descriptor signature at sector 32 (offset 65536), relative to each
    // candidate partition offset, tried in order.
    private static final byte[] MAGIC =
        "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /**
     * Tried in array order; the first offset whose descriptor starts with MAGIC wins.
     */
    private static final long[] PARTITION_OFFSETS = {0, 0x18300000L, 0xFD90000L, 0x2080000L};

    /**
     * Extract {@code entryName} (e.g. "default.xbe") from the Xbox image into
     * {@code outputFile}. Returns the partition byte offset on success.
     */
    static long extract(File iso, String entryName, File outputFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(iso, "r")) {
            long partition = -1;
            byte[] volume = new byte[28];
            for (long offset : PARTITION_OFFSETS) {
                // 65564 is 65536 plus the 28 descriptor bytes read, so an image too short for a
                // candidate skips it instead of failing in readFully.
                if (offset + 65564 > raf.length()) continue;
                raf.seek(offset + 65536);
                raf.readFully(volume);
                boolean match = true;
                for (int i = 0; i < MAGIC.length; i++) {
                    if (volume[i] != MAGIC[i]) { match = false; break; }
                }
                if (match) { partition = offset; break; }
            }
            if (partition < 0) throw new IOException("not an Xbox disc image");

            ByteBuffer vol = ByteBuffer.wrap(volume).order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 20 to 27 hold root sector and size as unsigned little-endian ints; masking
            // keeps them non-negative.
            long rootSector = vol.getInt(20) & 0xFFFFFFFFL;
            long rootSize = vol.getInt(24) & 0xFFFFFFFFL;
            // 64 << 20 is 67108864 bytes, which bounds the allocation and keeps the int cast below
            // exact.
            if (rootSize > (64 << 20)) throw new IOException("bad root directory size");

            byte[] rootDir = new byte[(int) rootSize];
            raf.seek(partition + rootSector * 2048L);
            raf.readFully(rootDir);

            long[] loc = walk(ByteBuffer.wrap(rootDir).order(ByteOrder.LITTLE_ENDIAN),
                0, entryName.toLowerCase(), 0);
            if (loc == null) throw new IOException(entryName + " not found in " + iso.getName());

            raf.seek(partition + loc[0] * 2048L);
            byte[] buf = new byte[1 << 20];
            long left = loc[1];
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                while (left > 0) {
                    // A read may return fewer bytes than asked, so the loop runs until the whole
                    // size is copied.
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) throw new IOException("short read in " + iso.getName());
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            return partition;
        }
    }

    /** Walk the directory tree for a node whose name matches; returns {sector, size}. */
    private static long[] walk(ByteBuffer dir, int node, String target, int depth) {
        // Caps recursion if child links form a cycle.
        if (depth > 4096) return null;
        // Node indexes count 4-byte units, so node 3 starts at byte 12, and a record needs 14
        // header bytes.
        int at = node * 4;
        if (at + 14 > dir.capacity()) return null;
        int left = dir.getShort(at) & 0xFFFF;
        int right = dir.getShort(at + 2) & 0xFFFF;
        if (left == 0xFFFF) return null;                     // empty directory record
        long sector = dir.getInt(at + 4) & 0xFFFFFFFFL;
        long size = dir.getInt(at + 8) & 0xFFFFFFFFL;
        int nameLen = dir.get(at + 13) & 0xFF;
        if (at + 14 + nameLen > dir.capacity()) return null;
        byte[] nameBytes = new byte[nameLen];
        for (int i = 0; i < nameLen; i++) nameBytes[i] = dir.get(at + 14 + i);
        // ISO-8859-1 maps each byte to one char, so any byte value decodes.
        String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
        if (name.toLowerCase().equals(target)) return new long[]{sector, size};
        // Both subtrees are searched, with no reliance on name ordering; child 0 is skipped
        // because index 0 is the root.
        for (int child : new int[]{left, right}) {
            if (child == 0) continue;
            long[] found = walk(dir, child, target, depth + 1);
            if (found != null) return found;
        }
        return null;
    }
}
