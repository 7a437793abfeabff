/*
 * Builds its whole screen in code, then starts the game build or the HD conversion through
 * BuildService and watches it. It also offers and starts app updates, and launches BlackActivity,
 * often after a countdown. No state passes back directly: a 500 ms poll on the main thread reads
 * static fields of BuildService, Job, Updater and UpdatedReceiver, and redraws the status lines,
 * buttons, progress bar and timer from them. The poll runs only between onResume and onPause. The
 * install-status receiver is registered in onCreate and unregistered in onDestroy. Intents that
 * arrive at launch or later may start work at once, or arm the countdown.
 */
package com.lannono.blackquest.ondevice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannono.blackquest.BlackActivity;
import com.lannono.blackquest.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Builds the game on the headset from the user's disc, shows the progress and starts the game.
 */
public class BuildActivity extends Activity {
	/**
	 * Seconds from a successful build (or launch) to the game starting on its own.
	 */
	private static final int COUNTDOWN = 15;
	
	private TextView status;
	private TextView timer;
	private ProgressBar progress;
	private TextView readout;
	private LinearLayout working;
	private TextView access;
	private TextView game;
	private TextView hd;
	private TextView updateText;
	private Button update;
	private Button play;
	private CheckBox withHd;
	private UpdateChecker.Release release;
	private ScrollView scroll;
	/**
	 * Wall-clock time when building or updating last became active; the elapsed time shown in the
	 * readout counts from it.
	 */
	private long workStartMs;
	/**
	 * rateDone, rateTotal and rateStartMs are the baseline for the remaining-time estimate;
	 * rateStartMs 0 means no baseline yet.
	 */
	private int rateDone;
	private int rateTotal;
	private long rateStartMs;
	/**
	 * Active state at the previous showWork call, so only the idle-to-active edge resets
	 * workStartMs.
	 */
	private boolean wasActive;
	/**
	 * The "jobs" intent extra, clamped to at least 0 and passed to the service as EXTRA_JOBS.
	 */
	private int jobs;
	/** Whether the service was running at the previous poll. */
	private boolean wasRunning;
	/**
	 * Limits the automatic build to one per activity instance, so a failed build isn't retried on
	 * every poll.
	 */
	private boolean autoStarted;
	/**
	 * True for game builds started by startBuild and false for HD-only runs, so only a game build
	 * arms the countdown when it ends.
	 */
	private boolean startedHere;
	/** Seconds until the game starts on its own, -1 when the timer is off. */
	private int countdown = -1;
	private AlertDialog accessDialog;
	/** The access dialog was shown once: the poll doesn't show it again on its own. */
	private boolean accessAsked;
	
	/**
	 * Bound to the main looper, so the poll may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		//the screen stays on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		int pad = dp(14);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(pad, pad, pad, pad);
		
		TextView title = new TextView(this);
		title.setText("BlackQuest");
		title.setTextSize(24);
		column.addView(title);
		
		working = new LinearLayout(this);
		working.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setTextSize(18);
		working.addView(status);
		// The horizontal style gives a bar that can show determinate progress; the default
		// ProgressBar is a spinner.
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setProgressTintList(ColorStateList.valueOf(0xff4caf50));
		progress.setIndeterminateTintList(ColorStateList.valueOf(0xff4caf50));
		progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x55ffffff));
		working.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
		readout = new TextView(this);
		readout.setTextSize(14);
		working.addView(readout);
		// Hidden until showWork finds work running or a non-empty status.
		working.setVisibility(View.GONE);
		column.addView(working);
		
		TextView intro = new TextView(this);
		intro.setText("The game is built here on the headset from your own disc: put Black.iso (or default.xbe) in "
				+ "/storage/emulated/0/Black and allow file access. The first build takes a few minutes, then the game starts."
				+ " HD textures: copy the HD Reimagined pack's folder into /storage/emulated/0/Black"
				+ " (now or any time later) and convert it here, then turn it on in VR SETTINGS > TEXTURES > HD PACK.");
		column.addView(intro);

		timer = new TextView(this);
		timer.setTextSize(26);
		timer.setVisibility(View.GONE);
		column.addView(timer);
		// Placed in the ScrollView further down, so a long change list scrolls instead of pushing
		// the buttons away.
		updateText = new TextView(this);
		updateText.setTextSize(15);
		updateText.setVisibility(View.GONE);

		access = new TextView(this);
		game = new TextView(this);
		hd = new TextView(this);
		for (TextView line : new TextView[] {access, game, hd}) {
			line.setTextSize(15);
			column.addView(line);
		}

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		play = button("Play", v -> startGame());
		row.addView(play);
		update = button("Update", v -> startUpdate());
		update.setVisibility(View.GONE);
		row.addView(update);
		// Rebuild from scratch passes false for HD, so only a normal build honours the checkbox.
		row.addView(button("Build the game", v -> startBuild(false, withHd.isChecked())));
		row.addView(button("Rebuild from scratch", v -> startBuild(true, false)));
		row.addView(button("Convert HD textures", v -> startHd()));
		// Besides cancelling the countdown, sets the shared stop flag, which BuildService checks
		// between queued steps, and calls Spawn.killAll().
		row.addView(button("Stop", v -> {countdown = -1; Job.stopRequested = true; Spawn.killAll();}));
		column.addView(row);

		LinearLayout options = new LinearLayout(this);
		options.setOrientation(LinearLayout.HORIZONTAL);
		options.addView(button("File access", v -> openAccessSettings()));
		options.addView(button("Licenses", v -> showLicenses()));
		withHd = new CheckBox(this);
		withHd.setText("Also convert the HD textures (when the pack is there)");
		withHd.setChecked(true);
		options.addView(withHd);
		column.addView(options);

		scroll = new ScrollView(this);
		scroll.addView(updateText);
		// Height 0 with weight 1 makes the scroll area take whatever height the rows above leave.
		column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(column);
		// Only this call passes firstStart true, so only a fresh launch can arm the countdown from
		// the intent.
		handleIntent(getIntent(), true);
		
		registerInstallReceiver();
		// A release without an APK leaves Update hidden; otherwise the button and the change text
		// are filled in and shown.
		UpdateChecker.check(this, true, (release, failed) -> {
			if (release == null || release.apk == null) {
				return;
			}
			this.release = release;
			update.setText("Update to " + release.tag);
			update.setVisibility(View.VISIBLE);
			updateText.setText(release.name + " is out (you have " + UpdateChecker.installedVersion(this) + ")"
					+ (release.changes.isEmpty() ? "" : ":\n" + release.changes)
					+ "\nUpdate downloads it and installs it over this one; the game is then built again (a few minutes),"
					+ " your settings, saves and HD textures stay.");
			updateText.setVisibility(View.VISIBLE);
		});
	}
	
	/** The result of the system installer. */
	private final BroadcastReceiver installStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra counts as failure.
			int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			// The installer needs the user's confirmation first; its screen is started from this
			// receiver, so it needs NEW_TASK, and this broadcast ends here without calling
			// Updater.finished.
			if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if (confirm != null) {startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}
				return;
			}
			boolean success = code == PackageInstaller.STATUS_SUCCESS;
			Updater.finished(context, success, success
					? "Updated."
					: "Update not installed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
		}
	};
	
	private void registerInstallReceiver() {
		IntentFilter filter = new IntentFilter(Updater.ACTION);
		// From API 33 the export flag is passed, and NOT_EXPORTED keeps other apps from sending
		// this status; before 33 a signature permission that only this app holds does the same.
		if (Build.VERSION.SDK_INT >= 33) {registerReceiver(installStatus, filter, Context.RECEIVER_NOT_EXPORTED);}
		else {registerReceiver(installStatus, filter, getPackageName() + ".permission.UPDATE_STATUS", null);}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerInstallReceiver in onCreate.
		unregisterReceiver(installStatus);
		super.onDestroy();
	}
	
	private void startUpdate() {
		// Ignored without a known release, or while a build or another update runs.
		if (release == null || BuildService.running || Updater.busy) {return;}
		// Without the install-unknown-apps permission, only the settings screen opens and a hint
		// goes to Updater.status; the user must press Update again afterwards.
		if (!getPackageManager().canRequestPackageInstalls()) {
			Updater.status = "Allow BlackQuest to install apps on the next screen, then come back and press Update again.";
			startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
			return;
		}
		// Clears a stop request left by the Stop button before the update begins.
		Job.stopRequested = false;
		Updater.start(this, release.apk, release.tag);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the newest intent.
		setIntent(intent);
		// A relaunch into the running activity passes firstStart false, so it can start work but
		// never arms the countdown.
		handleIntent(intent, false);
	}

	/** Intent extras can start a build or the HD conversion; a plain first start counts down to the game. */
	private void handleIntent(Intent intent, boolean firstStart) {
		// Negative values become 0.
		jobs = Math.max(0, intent.getIntExtra("jobs", 0));
		String run = intent.getStringExtra("run");
		// The "hd" extra alone means an HD-only run; together with "run" it only adds the HD pass
		// to the build, e.g. run="clean" plus hd gives startBuild(true, true).
		boolean hdAlone = intent.getStringExtra("hd") != null && run == null;
		if (run != null) {
			startBuild(run.equals("clean"), intent.getStringExtra("hd") != null);
		} else if (hdAlone) {
			startHd();
		} else if (firstStart && GameBuilder.ready(this) && !BuildService.running && !intent.getBooleanExtra("stay", false)) {
			//a built game starts by itself after the countdown.
			countdown = COUNTDOWN;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		//any tap anywhere stops the countdown.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {countdown = -1;}
		return super.dispatchTouchEvent(e);
	}

	/**
	 * Every button made here cancels the countdown before running its own action.
	 */
	private Button button(String label, View.OnClickListener action) {
		Button b = new Button(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setOnClickListener(v -> {countdown = -1; action.onClick(v);});
		return b;
	}

	private int dp(int value) {
		// Converts dp to pixels, e.g. dp(14) at density 1.5 is 21.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private void startBuild(boolean cleanStart, boolean withHd) {
		// One build or update at a time; a second tap does nothing.
		if (BuildService.running || Updater.busy) {return;}
		// Without file access it only shows the access dialog.
		if (!Places.hasAccess()) {askAccess(); return;}
		Job.status = "Starting the build...";
		startedHere = true;
		startForegroundService(new Intent(this, BuildService.class)
						.putExtra(BuildService.EXTRA_GAME, true)
						.putExtra(BuildService.EXTRA_CLEAN, cleanStart)
						.putExtra(BuildService.EXTRA_HD, withHd && HdJob.findPack(this) != null)
						.putExtra(BuildService.EXTRA_JOBS, jobs));
		// Set at once, not only when the service gets to onStartCommand, so the poll and the
		// guards see the build running straight away.
		BuildService.running = true;
	}

	private void startHd() {
		if (BuildService.running || Updater.busy) {return;}
		if (!Places.hasAccess()) {askAccess(); return;}
		Job.status = "Starting the HD conversion...";
		// An HD-only run must not start the game when it ends.
		startedHere = false;
		startForegroundService(new Intent(this, BuildService.class).putExtra(BuildService.EXTRA_HD, true));
		BuildService.running = true;
	}

	private void startGame() {
		// Refused while a build runs or the game isn't built; the countdown then keeps its value.
		if (BuildService.running || !GameBuilder.ready(this)) {return;}
		countdown = -1;
		startActivity(new Intent(this, BlackActivity.class));
		// Finishing means Back from the game doesn't return to this screen.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts polling immediately; onPause removes it, so nothing updates views while paused.
		handler.post(poll);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(poll);
	}

	private final Runnable poll = new Runnable() {
		// Counts polls for the life of the activity, also across pauses; the 2- and 10-tick
		// strides depend on it.
		int ticks;

		@Override
		public void run() {
			boolean building = BuildService.running;
			boolean ready = GameBuilder.ready(BuildActivity.this);

			access.setText(Places.hasAccess() ? "File access: allowed"
					: "File access: NOT allowed yet (tap File access)");
			// A library file present while the game isn't ready is read as left over from an older
			// install; ready is tested first.
			boolean staleBuild = GameBuilder.library(BuildActivity.this).isFile();
			game.setText("Game: " + (ready ? "built" : staleBuild ? "this app was updated, the game needs building again" : "not built yet"));
			// Every 10th poll, about every 5 s, since hdText lists a directory.
			if (ticks % 10 == 0) {hd.setText(hdText());}

			//the build can't get anywhere without file access.
			if (!Places.hasAccess() && !accessAsked && !isFinishing()) {askAccess();}
			//the dialog closes once access is granted.
			if (Places.hasAccess() && accessDialog != null && accessDialog.isShowing()) {accessDialog.dismiss();}

			boolean updating = Updater.busy;
			play.setEnabled(ready && !building && !updating);
			update.setEnabled(!building && !updating);
			//a missing game is built once, as soon as file access is there.
			if (!ready && !building && !autoStarted && Places.hasAccess()) {
				autoStarted = true;
				startBuild(false, withHd.isChecked());
				// The local flag is set too, so the rest of this tick, and wasRunning, treat the
				// new build as running.
				building = true;
			}
			//a successful game build started here (or after an update) starts the countdown when it ends.
			if (wasRunning && !building && (startedHere || UpdatedReceiver.playWhenBuilt) && BuildService.gameOk && ready) {
				countdown = COUNTDOWN;
				// Consumed, so a later unrelated build doesn't arm the countdown because of an
				// update.
				UpdatedReceiver.playWhenBuilt = false;
			}
			// Saved for the next tick; the running-to-stopped edge is how a finished build is
			// detected.
			wasRunning = building;
			// At 500 ms per poll, every second tick is one second, so COUNTDOWN 15 shows 15 down
			// to 1 and then starts the game; a start refused while a build runs ends the countdown
			// and the poll goes on.
			if (countdown == 0 && ticks % 2 == 0) {
				startGame();
				// If startGame finished the activity, polling stops here without posting again.
				if (isFinishing()) {return;}
				countdown = -1;
			}
			if (countdown > 0 && ticks % 2 == 0) {
				timer.setText("Starting the game in " + countdown + " s - tap anywhere to stay here");
				timer.setVisibility(View.VISIBLE);
				play.setText("Play (" + countdown + ")");
				--countdown;
			} else if (countdown < 0) {
				timer.setVisibility(View.GONE);
				play.setText("Play");
			}
			// && binds tighter than ||: Updater.status shows while updating, or while its message
			// is non-empty and no build runs; otherwise Job.status shows, or "Ready." when it is
			// empty and the game is built.
			status.setText(updating || !Updater.status.isEmpty() && !building
					? Updater.status
					: Job.status.isEmpty() ? (ready ? "Ready." : "") : Job.status);
			showWork(building, updating);

			++ticks;
			handler.postDelayed(this, 500);
		}
	};

	/** The working view: while working it shows a bar, a count and the time; an empty idle status hides it. */
	private void showWork(boolean building, boolean updating) {
		boolean active = building || updating;
		long nowMs = System.currentTimeMillis();
		if (active && !wasActive) {workStartMs = nowMs;}
		// Idle drops the rate baseline, so the next run measures its speed afresh.
		if (!active) {rateStartMs = 0;}
		wasActive = active;
		// When idle, a non-empty status keeps the view shown without bar or readout.
		working.setVisibility(active || status.getText().length() > 0 ? View.VISIBLE : View.GONE);
		progress.setVisibility(active ? View.VISIBLE : View.GONE);
		readout.setVisibility(active ? View.VISIBLE : View.GONE);
		if (!active) {return;}

		// Update counts are divided by 1024 and shown as MB below.
		int done = updating ? Updater.done : Job.progressDone;
		int total = updating ? Updater.total : Job.progressTotal;
		String elapsed = clock(nowMs - workStartMs) + " so far";
		// Zero or negative total means the size is unknown: the bar runs indeterminate and only
		// the elapsed time shows.
		if (total <= 0) {
			progress.setIndeterminate(true);
			readout.setText(elapsed);
			rateStartMs = 0;
			return;
		}
		progress.setIndeterminate(false);
		progress.setMax(total);
		progress.setProgress(Math.min(done, total));
		if (rateStartMs == 0 || total != rateTotal || done < rateDone) { //a new phase: time its speed from scratch
			rateStartMs = nowMs;
			rateDone = done;
			rateTotal = total;
		}
		// Extrapolates the rate since the baseline, e.g. 20 s from done 100 to 300 of 1100 gives
		// 20000*800/200 = 80000 ms, "about 1:20 left"; nothing shows for the first 3 s or before
		// progress moves.
		String eta = done > rateDone && nowMs - rateStartMs > 3000
				? ", about " + clock((nowMs - rateStartMs) * (total - done) / (done - rateDone)) + " left"
				: ""; //no estimate before there's a rate to base it on
		String counts = updating ? String.format(Locale.US, "%.1f of %.1f MB", done / 1024f, total / 1024f)
				: done + " of " + total + (Job.unit.isEmpty() ? "" : " " + Job.unit);
		readout.setText(counts + ", " + elapsed + eta);
	}

	private static String clock(long ms) {
		// Negative spans show as 0:00; 125000 ms gives "2:05".
		long sec = Math.max(0, ms / 1000);
		return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
	}

	private String hdText() {
		File pack = Places.hasAccess() ? HdJob.findPack(this) : null;
		// list returns null when the output folder is missing, which counts as 0 converted.
		String[] converted = HdJob.outDir(this).list((d, n) -> n.endsWith(".ktx2"));
		int done = converted == null ? 0 : converted.length;
		return "HD textures: " + (pack == null ? "no pack found in /storage/emulated/0/Black" : "pack found (" + pack + ")")
				+ ", " + done + " converted";
	}

	private void askAccess() {
		// Set even if the dialog is already up, so the poll asks on its own only once; the File
		// access button still calls this path.
		accessAsked = true;
		if (accessDialog != null && accessDialog.isShowing()) {return;}
		accessDialog = new AlertDialog.Builder(this)
				.setTitle("File access")
				.setMessage("BlackQuest reads your disc (and the HD pack) from /storage/emulated/0/Black"
						+ ". On the next screen turn on \"Allow access to manage all files\" for BlackQuest, then come back here.")
				.setPositiveButton("Allow access", (d, w) -> openAccessSettings())
				.setNegativeButton("Not now", null)
				.show();
	}

	private void openAccessSettings() {
		// Below API 30 it asks for the read and write storage permissions instead.
		if (Build.VERSION.SDK_INT < 30) {
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return;
		}
		//the per-app screen is the one that has the switch; fall back to the general list if it's missing.
		for (Intent intent : new Intent[] {
				new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())),
				new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
				new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))
		}) {
			try {
				startActivity(intent);
				return;
			} catch (RuntimeException ignored) {
			}
		}
		// Reached only when none of the screens opened; the hint appears through Job.status in the
		// poll.
		Job.status = "No settings screen opened: allow BlackQuest's file access in the headset's Settings > Apps.";
	}

	/** Shows the license texts shipped in the APK's assets. */
	private void showLicenses() {
		StringBuilder all = new StringBuilder();
		try {
			// An IOException appends the exception text and stops reading the remaining files; the
			// dialog still opens.
			String[] files = getAssets().list("licenses");
			if (files != null) {
				for (String file : files) {
					try (InputStream in = getAssets().open("licenses/" + file)) {
						all.append("==== ").append(file).append(" ====\n\n")
								.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append("\n\n");
					}
				}
			}
		} catch (IOException e) {
			all.append(e);
		}
		TextView text = new TextView(this);
		text.setText(all);
		text.setTextSize(11);
		text.setTextIsSelectable(true);
		text.setPadding(dp(12), dp(12), dp(12), dp(12));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		new AlertDialog.Builder(this)
				.setTitle("Licenses")
				.setView(scrollView)
				.setPositiveButton("OK", null)
				.show();
	}
}
