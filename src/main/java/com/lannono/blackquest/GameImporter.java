package com.lannono.blackquest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Copies a game's disc image, chosen with the system file picker, into the
 * folder the games are read from, showing progress. The copy is written under
 * a temporary name and removed when it does not finish.
 */
final class GameImporter {

    /** The request code registered with the OPEN_DOCUMENT intent. */
    static final int REQUEST = 35345;

    /** Size of each read. */
    private static final int BUFFER = 4 * 1024 * 1024;

    /** The magic an Xbox disc image carries, and where the partitions live. */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
    /**
     * The magic is looked for this many bytes past each partition start.
     */
    private static final long MAGIC_OFFSET = 0x10000L;
    /**
     * Partition starts, tried in order; the first one that shows the magic accepts the image.
     */
    private static final long[] PARTITIONS = { 0L, 405798912L, 265879552L, 34078720L };

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The Cancel button sets this on the main thread and the copy thread reads it, hence volatile.
     * The copy stops after the read in progress.
     */
    private volatile boolean cancelled;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    /** Asks the system picker for a disc image. False when there is none. */
    boolean pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            activity.startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            message("Import game", "This phone has no file picker to choose the disc image with.", null);
            return false;
        }
    }

    /**
     * Copies the picked image into the games folder with a progress bar, then
     * tells the caller the game is ready to start.
     *
     * @param onDone receives true when a game was imported.
     */
    void copy(Uri source, File gamesDir, Consumer<Boolean> onDone) {
        String name = displayName(source);
        long bytes = size(source);
        // A name the picker cannot give is refused in the same way as a wrong extension.
        if (name == null || !name.toLowerCase(java.util.Locale.ROOT).endsWith(".iso")) {
            message("Import game", "Choose the game's disc image, a file ending in .iso.", () -> onDone.accept(false));
            return;
        }
        gamesDir.mkdirs();
        // Refuse with a clear reason rather than failing partway on a nearly
        // full phone.
        if (bytes > 0 && gamesDir.getUsableSpace() < bytes + (64L << 20)) {
            // The free space must also cover a 64 MiB margin, so a 7.0 GB image needs about 7.07
            // GB free. An unknown size (-1) skips this test.
            message("Not enough space",
                    String.format("The disc image needs %.1f GB free, there are %.1f GB.",
                            bytes / 1e9, gamesDir.getUsableSpace() / 1e9),
                    () -> onDone.accept(false));
            return;
        }

        // The progress display, built on the main thread.
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in thousandths; see show.
        bar.setMax(1000);
        // With no size from the picker the bar only spins, and the text shows the bytes copied.
        bar.setIndeterminate(bytes <= 0);
        TextView counter = new TextView(activity);
        counter.setText("Starting…");
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding / 2, padding, 0);
        body.addView(bar);
        body.addView(counter);

        // Reset so that a Cancel from an earlier import on this object does not stop this one.
        cancelled = false;
        // Back and outside touches cannot close this dialog, so the Cancel button is the only way
        // to stop early.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Importing " + name)
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, which) -> cancelled = true)
                .show();
        // A long copy outlives the screen timeout; keep the phone awake.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The image is copied under a .part name and renamed only when complete, so a game under
        // this name never appears half written.
        File staging = new File(gamesDir, name + ".part");
        File target = new File(gamesDir, name);
        new Thread(() -> {
            // Images that are not Xbox discs are refused before anything is written.
            String problem = null;
            try (ParcelFileDescriptor fd = activity.getContentResolver()
                         .openFileDescriptor(source, "r");
                 FileInputStream in = new FileInputStream(fd.getFileDescriptor());
                 FileChannel reader = in.getChannel()) {
                // Null means the image could not be checked. Only a definite false refuses it, so
                // an unchecked image is still copied.
                if (Boolean.FALSE.equals(isXboxImage(reader))) {
                    problem = name + " is not an Xbox disc image.";
                } else {
                    try (FileOutputStream out = new FileOutputStream(staging);
                         FileChannel writer = out.getChannel()) {
                        ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER);
                        long copied = 0;
                        long reported = 0;
                        while (!cancelled) {
                            // Reading starts at byte 0, because the check above read at absolute
                            // offsets and left the channel position as it was.
                            int read = reader.read(buf);
                            // A return of -1 marks the end of the source.
                            if (read <= 0) break;
                            ((Buffer) buf).flip();
                            while (buf.hasRemaining()) copied += writer.write(buf);
                            ((Buffer) buf).clear();
                            // The display updates every 16 MiB copied.
                            if (copied - reported >= (16 << 20)) {
                                reported = copied;
                                // This needs a final local for the posted lambda. With 4 MiB
                                // reads, the bar moves every fourth read.
                                long now = copied;
                                main.post(() -> show(bar, counter, now, bytes));
                            }
                        }
                        // The data are flushed to storage before the rename, so the final name
                        // appears only once its bytes are written.
                        out.getFD().sync();
                        // A copy is only whole when the sizes agree.
                        if (!cancelled && bytes > 0 && copied != bytes) {
                            // When the size is unknown, any length is accepted.
                            problem = "The copy stopped early.";
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("BlackImport", "import failed", e);
                // The exception message becomes the reason shown; the staging file is removed
                // below.
                problem = "The copy failed: " + e.getMessage();
            }

            // The rename is tried only after a clean copy that was not cancelled. Any other
            // outcome deletes the partial file.
            boolean done = problem == null && !cancelled && staging.renameTo(target);
            if (!done) staging.delete();
            // A cancel with no error gives no reason, so no message is shown. An error raised
            // during a cancel still shows.
            final String reason = problem != null ? problem
                    : (cancelled ? null : (done ? null : "The image could not be put in place."));
            main.post(() -> {
                dialog.dismiss();
                if (done) {
                    Log.i("BlackImport", "imported " + target);
                    message("Game imported", name + " is in place. The game starts in a moment.",
                            () -> onDone.accept(true));
                } else if (reason != null) {
                    message("Import failed", reason, () -> onDone.accept(false));
                } else {
                    onDone.accept(false);   // cancelled, cleaned up above
                }
            });
        }, "GameImport").start();
    }

    private static void show(ProgressBar bar, TextView counter, long copied, long total) {
        if (total > 0) {
            // Long arithmetic in thousandths: 2e9 of 8e9 bytes gives 250, a quarter of the bar.
            bar.setProgress((int) (1000 * copied / total));
            counter.setText(String.format("%.2f of %.2f GB", copied / 1e9, total / 1e9));
        } else {
            counter.setText(String.format("%.2f GB", copied / 1e9));
        }
    }

    /**
     * True when the image carries the Xbox magic in one of its partitions,
     * false when it does not, null when the channel cannot be read at an
     * offset and so cannot be checked.
     */
    private static Boolean isXboxImage(FileChannel reader) {
        ByteBuffer check = ByteBuffer.allocate(MAGIC.length);
        try {
            for (long partition : PARTITIONS) {
                ((Buffer) check).clear();
                // A short read counts as no match. Reading at an offset leaves the channel
                // position unchanged.
                if (reader.read(check, partition + MAGIC_OFFSET) == MAGIC.length
                        && Arrays.equals(check.array(), MAGIC)) return true;
            }
            return false;
        } catch (Exception notSeekable) {
            Log.i("BlackImport", "image not checked, no seeking: " + notSeekable);
            return null;   // cannot read it in pieces, cannot judge it
        }
    }

    /** The picked file's real name, extension intact. */
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                // Only the last path component is kept, so the copy lands directly in the games
                // folder.
                return new File(c.getString(0)).getName();
            }
        } catch (Exception ignored) { /* fall back to the uri */ }
        // Without a display name the uri's last segment is used; if it lacks .iso, copy refuses
        // it.
        String last = uri.getLastPathSegment();
        return last == null ? null : new File(last).getName();
    }

    /** The picked file's size, or -1 when the picker does not say. */
    private long size(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // A null size column and a failed query both give -1, which copy treats as unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) { /* unknown size */ }
        return -1;
    }

    private void message(String title, String text, Runnable done) {
        // The callback runs on any dismissal, including OK, and may be null.
        new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(text)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> { if (done != null) done.run(); })
                .show();
    }
}
