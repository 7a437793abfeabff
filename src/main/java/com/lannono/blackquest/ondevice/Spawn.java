/*
 * Starts external processes through a native library, waits for each one and returns its exit code
 * and resource usage. The pids of running children are kept in a set so killAll can end them from
 * another thread.
 */
package com.lannono.blackquest.ondevice;

import java.io.File;

/**
 * Process spawning through a native library; keeps track of live children.
 */
final class Spawn {
    static {
        System.loadLibrary("blackquest_spawn");
    }

    static native int start(String[] argv, String log);
    static native long[] await(int pid);   // exit code, maxrss kb, utime ms, stime ms
    static native void kill(int pid);
    static native int symlink(String target, String path);

    /** Every live child, so a stop request can kill them all. */
    private static final java.util.Set<Integer> live = new java.util.HashSet<>();

    /** Run a tool and return its resource report. */
    static Result run(String[] argv, File log) {
        Result r = new Result();
        long t0 = System.nanoTime();
        int pid = start(argv, log.getPath());
        // A result of 0 or less means the start failed: 0 becomes code -1, a negative value is
        // passed on as the code, and the timings stay zero.
        if (pid <= 0) {
            r.code = pid == 0 ? -1 : pid;
            return r;
        }
        // A pid sits in the set only between start and await; the set's lock is needed because run
        // and killAll run on different threads.
        synchronized (live) {
            live.add(pid);
        }
        long[] info = await(pid);
        synchronized (live) {
            live.remove(pid);
        }
        r.wallMs = (System.nanoTime() - t0) / 1_000_000;
        // The native report holds exit code, peak RSS in kB, then user and system CPU
        // milliseconds, in that order.
        r.code = (int) info[0];
        r.rssKb = info[1];
        r.userMs = info[2];
        r.sysMs = info[3];
        return r;
    }

    static void killAll() {
        synchronized (live) {
            for (int pid : live) kill(pid);
        }
    }

    static final class Result {
        int code;
        long rssKb, userMs, sysMs, wallMs;
    }
}
