/*
 * The start: runs the app in Robolectric as Android does on the headset, from the launcher intent
 * of its manifest, and prints the screen after each step. The options do what a person does, in
 * the order given; those before the first step apply before the app starts:
 *   --disc DIR          copy DIR's contents into the Black folder (the disc, an HD pack)
 *   --grant             allow all-files access (after the start: and come back to the app)
 *   --releases URL      the releases API that UpdateChecker asks (the stand-in server)
 *   --wifi              the device is on wi-fi
 *   --allow-installs    allow the app to install apps (after the start: and come back)
 *   --pick FILE         the system picker answers with FILE, served by a document provider
 *   --sdcard DIR        mount DIR as an SD card
 *   --installer ANSWER  the package installer's answer to an update: confirm, ok or fail
 *   --press LABEL       press the button LABEL on the top dialog or the screen
 *   --builder K=V,...   deliver an intent with these extras (run, hd, jobs, stay) to the builder
 *   --back              come back from an outside screen
 *   --wait SECONDS      let this much time pass on the app's clock
 */
package com.lannono.blackquest;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0000", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getException() instanceof IllegalStateException ? f.getMessage() : f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private Host host;
        private boolean started;
        private String transcript = "";
        private int logs;

        @Test
        public void run() throws Exception {
            String all = System.getProperty("start.args", "");
            List<String> args = all.isEmpty() ? List.of() : Arrays.asList(all.split("\u0000"));
            host = new Host(System.out::println);
            for (int i = 0; i < args.size(); i++) {
                String option = args.get(i);
                String value = i + 1 < args.size() ? args.get(i + 1) : null;
                switch (option) {
                    case "--disc": host.copyDisc(Path.of(value)); i++; break;
                    case "--grant": host.grant(true); comeBack(); break;
                    case "--releases": System.setProperty("blackquest.api", value); i++; break;
                    case "--wifi": host.wifi(); break;
                    case "--allow-installs": host.allowInstalls(); comeBack(); break;
                    case "--pick": host.pick(Path.of(value), null); i++; break;
                    case "--sdcard": host.sdCard(new File(value)); i++; break;
                    case "--installer": host.installerAnswer = value; i++; break;
                    case "--press": begin(); host.press(value); i++; show("pressed " + value); break;
                    case "--builder": deliver(value); i++; show("builder intent " + value); break;
                    case "--back": begin(); host.back(); show("back"); break;
                    case "--wait": begin(); host.step(Duration.ofMillis((long) (Double.parseDouble(value) * 1000)));
                        i++; show("waited " + value + " s"); break;
                    default: throw new IllegalArgumentException("unknown option " + option);
                }
            }
            begin();
        }

        private void begin() {
            if (started) return;
            started = true;
            host.onTick = this::tick;
            host.launch(null);
            show("started");
        }

        private void comeBack() {
            if (started) { host.back(); show("came back"); }
        }

        private void deliver(String extras) {
            Intent intent = new Intent().setClassName(host.app, host.app.getPackageName() + ".ondevice.BuildActivity");
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                String v = kv.length > 1 ? kv[1] : "";
                if (kv[0].equals("jobs")) intent.putExtra("jobs", Integer.parseInt(v));
                else if (kv[0].equals("stay")) intent.putExtra("stay", !v.equals("false"));
                else intent.putExtra(kv[0], v);
            }
            if (started) host.open(intent);
            else {
                started = true;
                host.onTick = this::tick;
                host.open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        private void show(String what) {
            host.settle(Duration.ofMinutes(10));
            tick();
            System.out.println("\n## " + what);
            System.out.print(host.screen());
            System.out.flush();
        }

        /** Prints the jobs' transcript and the app's log lines as they come. */
        private void tick() {
            try {
                Method tail = Class.forName("com.lannono.blackquest.ondevice.Job").getDeclaredMethod("tailText");
                tail.setAccessible(true);
                String now = String.valueOf(tail.invoke(null));
                if (!now.startsWith(transcript)) transcript = "";
                System.out.print(now.substring(transcript.length()));
                transcript = now;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                if (item.tag.startsWith("Black") || item.tag.equals("SDL"))
                    System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }
}
