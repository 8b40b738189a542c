// Stand-in for Firebase Performance Monitoring (not served here): traces are timed and logged.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public static Trace a(String name) {
        return new Trace(name);
    }
}
