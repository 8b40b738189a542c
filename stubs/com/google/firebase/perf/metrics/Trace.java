// Stand-in for Firebase Performance Monitoring's Trace (not served here): it times itself and
// logs its name and duration when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class Trace {
    private final String name;
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Stopping a trace that was never started logs the time since boot here, whereas the real SDK
     * logs a warning and records nothing.
     */
    public void stop() {
        Log.i("Trace", name + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
