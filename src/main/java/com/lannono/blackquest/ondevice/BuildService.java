package com.lannono.blackquest.ondevice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the build as a foreground service so it survives the activity; the activity only watches. The steps queue up here, a
 * successful game build sets {@link #gameOk} so that the activity counts down to starting the game.
 */
public class BuildService extends Service {
	private static final String CHANNEL = "build";
	/** True while the build (including its HD pass) runs: the activity disables its buttons. */
	static volatile boolean running;
	/** Whether the last game build succeeded. */
	static volatile boolean gameOk;

	static final String EXTRA_GAME = "game";
	static final String EXTRA_CLEAN = "clean";
	static final String EXTRA_HD = "hd";
	static final String EXTRA_JOBS = "jobs";

	private static volatile boolean busy;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager notices = getSystemService(NotificationManager.class);
		notices.createNotificationChannel(new NotificationChannel(CHANNEL, "Building", NotificationManager.IMPORTANCE_LOW));
		PendingIntent back = PendingIntent.getActivity(this, 0,
				new Intent(this, BuildActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder note = new Notification.Builder(this, CHANNEL)
				.setContentTitle("BlackQuest")
				.setContentText("Building the game on the headset")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentIntent(back)
				.setOngoing(true);
		// Called before any early return, because a service started with startForegroundService
		// must call startForeground in time whatever it then does.
		startForeground(1, note.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

		// A null intent comes from a restart, and a start during a running queue is dropped along
		// with its extras.
		if (intent == null || busy) {
			return START_NOT_STICKY;
		}
		List<Job> queue = new ArrayList<>();
		if (intent.getBooleanExtra(EXTRA_GAME, false)) {
			queue.add(new GameBuilder(getApplicationContext(), intent.getBooleanExtra(EXTRA_CLEAN, false), intent.getIntExtra(EXTRA_JOBS, 0)));
		}
		if (intent.getBooleanExtra(EXTRA_HD, false)) {
			queue.add(new HdJob(getApplicationContext()));
		}
		// Set on the main thread before the worker starts, so the next onStartCommand already sees
		// it.
		busy = true;
		running = true;
		Job.stopRequested = false;
		Job.clearTail();
		new Thread(() -> {
			PowerManager power = getSystemService(PowerManager.class);
			PowerManager.WakeLock awake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "blackquest:build");
			// At most 180 minutes (10,800,000 ms); the finally block releases it sooner.
			awake.acquire(180 * 60 * 1000L);
			try {
				for (Job step : queue) {
					if (Job.stopRequested) {
						return;
					}
					step.run();
					if (step instanceof GameBuilder) {
						// Only a game step updates gameOk, so an HD-only run keeps the previous
						// value.
						gameOk = step.ok;
						if (!step.ok) {
							return; //no HD conversion after a failed game build
						}
					}
				}
			} finally {
				// The timeout may already have released the lock.
				if (awake.isHeld()) {awake.release();}
				busy = false;
				// Reset on every exit, including a stop or an exception in a step.
				running = false;
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf();
			}
		}, "build").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
