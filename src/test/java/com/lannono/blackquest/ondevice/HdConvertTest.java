/*
 * Checks HdConvert, which turns DDS textures into KTX2. It covers reading DDS levels, decoding BC1
 * and BC3 blocks to RGBA bytes, encoding BC3, halving images, and picking or building mip levels
 * under a size cap. It also covers writing the KTX2 layout, reading the name map and finding the
 * replacements folder. le32 reads values back at KTX2 header offsets.
 */
package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HdConvertTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads a little-endian 32-bit int at the given offset, masking each byte so its sign does not
     * spread into the higher bits.
     */
    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void readDdsTakesTheWholeLevels() {
        // An 8x8 BC1 level is 2 by 2 blocks of 8 bytes, 32 in all, and the fourth level is 1x1, a
        // single 8-byte block.
        HdConvert.Dds dxt1 = HdConvert.readDds(HdTest.dds("DXT1", 8, 8, 4, 4));
        assertEquals(HdConvert.BC1, dxt1.format);
        assertEquals(4, dxt1.levels.size());
        assertEquals(32, dxt1.levels.get(0).length);
        assertEquals(8, dxt1.levels.get(3).length);
        // The 8x4 BC3 level is two 16-byte blocks, again 32, and a 0 in the fourth argument still
        // yields one level.
        HdConvert.Dds dxt5 = HdConvert.readDds(HdTest.dds("DXT5", 8, 4, 0, 1));
        assertEquals(HdConvert.BC3, dxt5.format);
        assertEquals(1, dxt5.levels.size());
        assertEquals(32, dxt5.levels.get(0).length);
        // When fewer levels are present than the header names, only the whole ones are kept.
        assertEquals("truncated", 2, HdConvert.readDds(HdTest.dds("DXT1", 8, 8, 4, 2)).levels.size());
        // Null comes back when no whole level is present, for DXT3, and for input shorter than the
        // 128 header bytes.
        assertNull(HdConvert.readDds(HdTest.dds("DXT1", 8, 8, 1, 0)));
        assertNull(HdConvert.readDds(HdTest.dds("DXT3", 8, 8, 1, 1)));
        assertNull(HdConvert.readDds(new byte[127]));
    }

    /** One 8-byte colour block: endpoints c0 and c1, then 2-bit indices. */
    private static byte[] colours(int c0, int c1, int indices) {
        // Both endpoints are little-endian RGB565 values, and pixel n takes bits 2n and 2n+1 of
        // the indices.
        return new byte[] {(byte) c0, (byte) (c0 >> 8), (byte) c1, (byte) (c1 >> 8),
                (byte) indices, (byte) (indices >> 8), (byte) (indices >> 16), (byte) (indices >> 24)};
    }

    @Test
    public void decodeReadsBothColourModesAndBothAlphaModes() {
        // four colours: pixel 0 red, 1 blue, 2 two thirds red, 3 one third red
        byte[] px = HdConvert.decode(colours(0xF800, 0x001F, 0b11100100), 4, 4, HdConvert.BC1);
        // 0xF800 is above 0x001F, so the four-colour mode is used. Index 2 is (2×255+0)/3 = 170
        // red with 85 blue, index 3 the reverse, and 0b11100100 gives pixels 0 to 3 the indices 0
        // to 3.
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255,
                (byte) 170, 0, 85, (byte) 255, 85, 0, (byte) 170, (byte) 255}, java.util.Arrays.copyOf(px, 16));
        // three colours: index 2 the mean, index 3 transparent black
        px = HdConvert.decode(colours(0x001F, 0xF800, 0b11100000), 4, 4, HdConvert.BC1);
        // With c0 below c1 the three-colour mode applies. 0b11100000 gives pixel 2 index 2 and
        // pixel 3 index 3, bytes 8 to 15, and the mean of 255 and 0 rounds down to 127.
        assertArrayEquals(new byte[] {127, 0, 127, (byte) 255, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(px, 8, 16));
        byte[] bc3 = new byte[16];
        bc3[0] = (byte) 255;                     // eight values: 255 down to 0
        bc3[2] = 1 | 2 << 3;                     // pixel 0 index 1 (0), pixel 1 index 2 (219)
        System.arraycopy(colours(0xFFFF, 0, 0), 0, bc3, 8, 8);
        px = HdConvert.decode(bc3, 4, 4, HdConvert.BC3);
        // With alpha endpoints 255 then 0, index 2 is (6×255+1×0)/7 = 218.57, read as 218, and
        // pixel 2 takes index 0, which is 255.
        assertEquals(0, px[3]);
        assertEquals(218, px[7] & 0xff);
        assertEquals(255, px[11] & 0xff);
        bc3[0] = 10; bc3[1] = 20;                // six values, then 0 and 255
        bc3[2] = 6 | 7 << 3;
        px = HdConvert.decode(bc3, 4, 4, HdConvert.BC3);
        // First alpha 10 below 20 selects the six-value mode, in which index 6 is 0 and index 7 is
        // 255 whatever the endpoints.
        assertEquals(0, px[3]);
        assertEquals(255, px[7] & 0xff);
    }

    @Test
    public void encodeBc3KeepsFlatColoursAndAlphaSteps() {
        // A 4x4 red block whose alpha steps 0, 17, and so on up to 255.
        byte[] px = new byte[4 * 4 * 4];
        for (int p = 0; p < 16; p++) {
            px[p * 4] = (byte) 255;
            px[p * 4 + 3] = (byte) (p * 17);
        }
        byte[] back = HdConvert.decode(HdConvert.encodeBc3(px, 4, 4), 4, 4, HdConvert.BC3);
        for (int p = 0; p < 16; p++) {
            assertEquals(255, back[p * 4] & 0xff);
            assertEquals(0, back[p * 4 + 1]);
            // Colour must come back exact, and alpha within 19 of its step.
            assertTrue(Math.abs((back[p * 4 + 3] & 0xff) - p * 17) <= 19);
        }
        px[3] = px[7] = 0;
        for (int p = 0; p < 16; p++) px[p * 4 + 3] = 99;
        // A 3x3 image decodes to exactly 3×3 pixels, 36 bytes, not a full 4x4 block.
        back = HdConvert.decode(HdConvert.encodeBc3(px, 3, 3), 3, 3, HdConvert.BC3);
        assertEquals("a flat alpha block", 99, back[3] & 0xff);
        assertEquals(3 * 3 * 4, back.length);
    }

    @Test
    public void halfAveragesAndRoundsSizesDown() {
        int[] size = new int[2];
        byte[] px = {0, 4, 8, 100, 1, 4, 8, 100, 2, 4, 9, 100, 2, 4, 9, 100};
        // Each output channel is the rounded mean of four: (0+1+2+2)/4 = 1.25 gives 1, and
        // (8+8+9+9)/4 = 8.5 gives 9.
        assertArrayEquals(new byte[] {1, 4, 9, 100}, HdConvert.half(px, 2, 2, size));
        assertArrayEquals(new int[] {1, 1}, size);
        // Sizes halve rounding down, 5 to 2, while a side of 1 stays 1.
        HdConvert.half(new byte[5 * 1 * 4], 5, 1, size);
        assertArrayEquals(new int[] {2, 1}, size);
    }

    @Test
    public void convertOnePicksALevelUnderTheCapOrEncodesALoneLevel() throws IOException {
        File dds = temp.newFile("a.dds");
        Files.write(dds.toPath(), HdTest.dds("DXT1", 8, 8, 4, 4));
        // A cap of 2 skips the 8x8 and 4x4 levels, so the header shows width 2 at offset 20 and
        // two levels, 2x2 and 1x1, at offset 40.
        byte[] ktx = HdConvert.convertOne(dds, 2, null);
        assertEquals(HdConvert.BC1, le32(ktx, 12));
        assertEquals(2, le32(ktx, 20));
        assertEquals(2, le32(ktx, 40));
        Files.write(dds.toPath(), HdTest.dds("DXT1", 8, 8, 1, 1));
        // A lone 8x8 level is decoded and re-encoded as BC3 with levels 8, 4, 2 and 1, four in
        // all.
        ktx = HdConvert.convertOne(dds, 1024, null);
        assertEquals("re-encoded", HdConvert.BC3, le32(ktx, 12));
        assertEquals("down to 1x1", 4, le32(ktx, 40));
        Files.write(dds.toPath(), new byte[200]);
        // 200 zero bytes are not a DDS, so convertOne throws.
        assertThrows(IOException.class, () -> HdConvert.convertOne(dds, 1024, null));
    }

    @Test
    public void ktx2HasItsHeaderLevelIndexAndAlignedLevels() {
        // A 4x2 BC1 image with two levels, the second holding 5 to 12 so its position can be
        // found.
        byte[] ktx = HdConvert.ktx2(HdConvert.BC1, 4, 2, List.of(new byte[8], new byte[] {5, 6, 7, 8, 9, 10, 11, 12}));
        assertArrayEquals(new byte[] {(byte) 0xAB, 'K', 'T', 'X', ' ', '2', '0', (byte) 0xBB, '\r', '\n', 0x1A, '\n'},
                java.util.Arrays.copyOf(ktx, 12));
        // From offset 12 the header holds the format, type size 1, width 4, height 2, depth 0,
        // layer count 0, face count 1, level count 2 and no supercompression, in that order.
        int[] header = {HdConvert.BC1, 1, 4, 2, 0, 0, 1, 2, 0};
        for (int i = 0; i < header.length; i++) assertEquals(header[i], le32(ktx, 12 + 4 * i));
        // The 80-byte header is followed by two 24-byte level entries, so data starts at 80+48 =
        // 128. Level 0 is 8 bytes, level 1 starts at 144 rather than 136, being padded for
        // alignment, and the file is 152 bytes.
        assertEquals(128, le32(ktx, 80));
        assertEquals(8, le32(ktx, 88));
        assertEquals(144, le32(ktx, 104));
        assertEquals(5, ktx[144]);
        assertEquals(152, ktx.length);
    }

    @Test
    public void theMapAndTheReplacementsFolder() throws IOException {
        // Comments, blank lines and one-word lines are skipped, and fields past the second are
        // ignored.
        List<String[]> pairs = HdConvert.readMap(List.of("# comment", "", "a b extra", "lonely", "c d"));
        assertEquals(2, pairs.size());
        assertArrayEquals(new String[] {"a", "b"}, pairs.get(0));
        assertArrayEquals(new String[] {"c", "d"}, pairs.get(1));
        File root = temp.getRoot();
        // A root with no .dds gives null.
        assertNull(HdConvert.findReplacements(root));
        new File(root, "x.dds").createNewFile();
        assertEquals(root, HdConvert.findReplacements(root));
        File plain = new File(root, "replacements");
        plain.mkdirs();
        new File(plain, "y.dds").createNewFile();
        // A replacements folder holding a .dds wins over loose files in the root.
        assertEquals(plain, HdConvert.findReplacements(root));
        File slus = new File(root, "SLUS-21376/replacements");
        slus.mkdirs();
        new File(slus, "readme.txt").createNewFile();
        // The SLUS-21376/replacements folder counts only once it holds a .dds file, matched in any
        // letter case as z.DDS shows, and then it wins over the plain folder.
        assertEquals("no .dds there", plain, HdConvert.findReplacements(root));
        new File(slus, "z.DDS").createNewFile();
        assertEquals(slus, HdConvert.findReplacements(root));
    }
}
