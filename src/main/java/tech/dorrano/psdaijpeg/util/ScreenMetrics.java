/*
 * Reads the default display's metrics once in the constructor, exposes width and height in pixels
 * and keeps the metrics for dp conversion.
 */
package tech.dorrano.psdaijpeg.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The display's size in pixels.
 */
public final class ScreenMetrics {
    public final int width;
    public final int height;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    public ScreenMetrics(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
    }

    /**
     * 720 dp in pixels.
     */
    public float getDensityPx720() {
        // Scales by screen density: at density 2.0 this returns 1440.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720, displayMetrics);
    }
}
