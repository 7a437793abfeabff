/*
 * Provides the fixed folder name Black and the places it can sit: the primary shared storage root
 * and, from API 30, each mounted non-primary volume. gameFolders turns those places into an
 * ordered search list, adding the app's own external files folder at the end, and hasAccess tells
 * whether shared storage may be read.
 */
package com.lannono.blackquest.ondevice;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The one location convention: the simple name, Black, everywhere. */
final class Places {
    static final String SHARED = "Black";

    /** Every Black folder: primary storage and each mounted secondary volume. */
    static List<File> blackFolders(Context ctx) {
        List<File> out = new ArrayList<>();
        // Primary storage always comes first, whether or not the folder exists yet.
        out.add(new File(Environment.getExternalStorageDirectory(), SHARED));
        StorageManager sm = ctx.getSystemService(StorageManager.class);
        // StorageVolume.getDirectory() needs API 30, so older devices get only the primary entry.
        if (sm != null && Build.VERSION.SDK_INT >= 30) {
            for (android.os.storage.StorageVolume v : sm.getStorageVolumes()) {
                File dir = v.getDirectory();
                if (!v.isPrimary() && dir != null && Environment.MEDIA_MOUNTED.equals(v.getState())) {
                    out.add(new File(dir, SHARED));
                }
            }
        }
        return out;
    }

    /** Candidate game folders, in order. */
    static List<File> gameFolders(Context ctx) {
        List<File> out = new ArrayList<>();
        // Each Black folder is followed by its assets subfolder; the app-specific assets folder is
        // tried last.
        for (File b : blackFolders(ctx)) {
            out.add(b);
            out.add(new File(b, "assets"));
        }
        File inApp = ctx.getExternalFilesDir(null);
        if (inApp != null) out.add(new File(inApp, "assets"));
        return out;
    }

    static boolean hasAccess() {
        // Before API 30 this is true without any check; later it requires all-files access.
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }
}
