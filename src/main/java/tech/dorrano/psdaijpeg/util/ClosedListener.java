/*
 * Same shape as CancelListener, but the callback takes a path: the argument is ignored and the
 * body is empty.
 */
package tech.dorrano.psdaijpeg.util;

import android.app.Activity;

/**
 * The file chooser's path listener when it only shows a folder: choosing a file closes it.
 */
public final class ClosedListener implements com.a.a.c_2.e {
    final Activity activity;

    public ClosedListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void a(String path) {
    }
}
