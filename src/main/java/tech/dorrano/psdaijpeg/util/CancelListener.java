/*
 * Implements a one-method callback whose body is empty, so invoking it does nothing but return;
 * the constructor only stores the activity.
 */
package tech.dorrano.psdaijpeg.util;

import android.app.Activity;

/**
 * The file chooser's cancel listener: cancelling only closes the chooser.
 */
public final class CancelListener implements com.a.a.c_2.b {
    final Activity activity;

    public CancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
    }
}
