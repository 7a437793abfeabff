/*
 * Tests the HD texture conversion under Robolectric through Host. A pack of two DDS files and a
 * PNG is written under the Black folder. The conversion is then started from the launcher's button
 * or from the hd extra sent to BuildActivity. After the host settles, the tests check the .ktx2
 * files in HdJob.outDir, the job transcript and the screen text. Each test builds its own Host,
 * whose constructor resets the app's static state.
 */
package com.lannono.blackquest.ondevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lannono.blackquest.Host;

@RunWith(RobolectricTestRunner.class)
public class HdTest {
    private final Host host = new Host(line -> { });
    private final Context ctx = host.app;

    /**
     * Settling for up to a minute after each test lets the app's worker threads finish, so none of
     * them runs on into the next test's host.
     */
    @After
    public void settle() {
        host.settle(Duration.ofMinutes(1));
    }

    /** A DDS file: its header, then `written` levels of filler blocks. */
    static byte[] dds(String fourcc, int w, int h, int mips, int written) {
        // The size is the 128-byte header plus, for each written level, the width in blocks times
        // the height in blocks times 8 bytes for DXT1 or 16 for any other fourcc. Each level
        // halves the sides, floored at 1, so an 8x8 image with 4 levels covers sides 8, 4, 2 and
        // 1.
        int size = 128;
        for (int lv = 0; lv < written; lv++)
            size += HdConvert.blocks(Math.max(1, w >> lv)) * HdConvert.blocks(Math.max(1, h >> lv))
                    * (fourcc.equals("DXT1") ? 8 : 16);
        byte[] d = new byte[size];
        System.arraycopy("DDS ".getBytes(StandardCharsets.US_ASCII), 0, d, 0, 4);
        // Height sits at offset 12 and width at offset 16, each as two little-endian bytes. The
        // mip count at offset 28 keeps only its low byte, and the fourcc starts at offset 84.
        d[12] = (byte) h; d[13] = (byte) (h >> 8);
        d[16] = (byte) w; d[17] = (byte) (w >> 8);
        d[28] = (byte) mips;
        System.arraycopy(fourcc.getBytes(StandardCharsets.US_ASCII), 0, d, 84, 4);
        for (int i = 128; i < size; i++) d[i] = (byte) (i * 7);
        return d;
    }

    private File pack() throws IOException {
        // The pack holds three images, and the tests expect them converted as tex_wall, tex_sky
        // and tex_logo.
        File pack = new File(host.black(), "HD Reimagined/SLUS-21376/replacements");
        pack.mkdirs();
        Files.write(new File(pack, "wall.dds").toPath(), dds("DXT1", 8, 8, 4, 4));
        Files.write(new File(pack, "sky.dds").toPath(), dds("DXT5", 8, 8, 1, 1));
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", new File(pack, "logo.png"));
        return pack;
    }

    private void converted(String... names) {
        for (String name : names) assertTrue(name, new File(HdJob.outDir(ctx), name + ".ktx2").isFile());
    }

    @Test
    public void convertHdTexturesFromTheButton() throws Exception {
        File pack = pack();
        host.grant(true);
        host.launch(null);
        host.settle(Duration.ofMinutes(1));
        assertTrue("the ticked box queues HD with the build", host.services.get(0).getBooleanExtra("hd", false));
        host.press("Convert HD textures");
        host.settle(Duration.ofMinutes(1));
        // Five more seconds of app time after settling run the main looper on, so that what the
        // workers posted shows before the outputs and the screen are checked.
        host.step(Duration.ofSeconds(5));
        converted("tex_wall", "tex_sky", "tex_logo");
        assertTrue(Job.tailText(), Job.tailText().contains("3 converted, 0 already there, 1 pack images missing, 0 failed"));
        String screen = host.screen();
        assertTrue(screen, screen.contains("pack found (" + pack + "), 3 converted"));
        assertTrue(screen, screen.contains("Done (hd-textures"));
        // The second press finds all three outputs already there, so nothing is converted again.
        host.press("Convert HD textures");
        host.settle(Duration.ofMinutes(1));
        assertTrue(Job.tailText().contains("0 converted, 3 already there"));
        // This file holds only ten bytes, far less than the 128-byte header, and the job is
        // expected to count it as failed and end as Failed.
        Files.write(new File(pack, "gun.dds").toPath(), "DDS broken".getBytes(StandardCharsets.US_ASCII));
        host.press("Convert HD textures");
        host.settle(Duration.ofMinutes(1));
        assertTrue(Job.tailText().contains("0 converted, 3 already there, 0 pack images missing, 1 failed"));
        assertTrue(host.screen().contains("Failed (hd-textures"));
    }

    @Test
    public void theHdExtraAloneConverts() throws Exception {
        host.grant(true);
        // The intent goes straight to BuildActivity, without the launcher. The hd extra is given
        // as a string. With no pack yet, the job writes its failure to the latest log in the app's
        // external files folder.
        host.open(new Intent(ctx, BuildActivity.class).putExtra("hd", "1"));
        host.settle(Duration.ofMinutes(1));
        assertTrue(Job.readText(new File(ctx.getExternalFilesDir(null), "logs/hd-textures-latest.log"))
                .contains("FAILED: no HD Reimagined pack"));
        pack();
        // Host.open hands this repeated intent to the BuildActivity still on screen through
        // newIntent if that activity isn't finishing; otherwise it builds a new one.
        host.open(new Intent(ctx, BuildActivity.class).putExtra("hd", "1"));
        host.settle(Duration.ofMinutes(1));
        converted("tex_wall", "tex_sky", "tex_logo");
    }
}
