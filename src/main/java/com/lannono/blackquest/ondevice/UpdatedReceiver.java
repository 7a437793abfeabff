/*
 * Acts only when this app's own package has been replaced and a restart was requested. It then
 * marks the game to play once built, starts the build service in the foreground if it is not
 * running and storage access is granted, and opens the build screen.
 */
package com.lannono.blackquest.ondevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After a package replacement, resume the flow here. */
public class UpdatedReceiver extends BroadcastReceiver {

    static volatile boolean playWhenBuilt;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // takeRestart consumes the request, so a later replacement without a new request does
        // nothing.
        if (!Updater.takeRestart(ctx)) return;

        // start the build with the update
        playWhenBuilt = true;
        if (!BuildService.running && Places.hasAccess()) {
            try {
                ctx.startForegroundService(new Intent(ctx, BuildService.class)
                        .putExtra(BuildService.EXTRA_GAME, true)
                        .putExtra(BuildService.EXTRA_HD, HdJob.findPack(ctx) != null));
                // Set here so another trigger does not start the service again; it stays false
                // when the start is refused.
                BuildService.running = true;
            } catch (RuntimeException ignored) {
                // foreground-service start denied
            }
        }
        // and open the activity
        try {
            ctx.startActivity(new Intent(ctx, BuildActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // activity start denied
        }
    }
}
