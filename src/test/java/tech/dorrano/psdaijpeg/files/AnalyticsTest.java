/*
 * Checks that one conversion logs its three analytics events through the measurement client. It
 * borrows ConvertTest's setup and helpers through a host instance, registers binders for both
 * services, and turns on verbose logging for the client's tag. It then converts one PNG and waits
 * for the client's log line naming each event, in order.
 */
package tech.dorrano.psdaijpeg.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import tech.dorrano.psdaijpeg.convert.ConvertService;

/**
 * The analytics client is a process-wide singleton, so this runs in a JVM of its own (surefire's
 * reuseForks is off), where the client starts with the permissions granted here.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void conversionEventsReachTheClient() throws Exception {
        // A plain instance, so JUnit runs no @Before on it here and setUp must be called by hand
        // before any of its helpers are used.
        ConvertTest host = new ConvertTest();
        host.setUp();
        // The host's part: the install-time permissions, the client's measurement service binder
        // beside ConvertService's, and no network here, so nothing is uploaded.
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Adds a binder match for an explicit intent to ConvertService, on top of the match by
        // component that setUp already registered.
        ComponentName convert = new ComponentName(host.app, ConvertService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(convert),
                convert, Robolectric.setupService(ConvertService.class).onBind(null));
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AppMeasurementService.class),
                Robolectric.setupService(AppMeasurementService.class)
                        .onBind(new Intent("com.google.android.gms.measurement.START")));
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Makes Log.isLoggable report verbose for the FA tag; the wait below looks only at lines
        // recorded under that tag.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        host.convert(host.open(host.png("a.png", 20, 10)), "PNG", "");
        for (String event : Arrays.asList("Convert_submitted", "Converting", "Convert_result")) {
            // Each event gets its own 20-second deadline, counted from the moment the previous
            // event was seen.
            long end = System.currentTimeMillis() + 20000;
            // The trailing comma keeps a name from matching a longer one that begins with it:
            // "name=Converting," cannot match a name such as Converting_x.
            while (ShadowLog.getLogsForTag("FA").stream().noneMatch(l -> l.msg.contains("origin=app,name=" + event + ","))) {
                assertTrue(event, System.currentTimeMillis() < end);
                // Runs the main looper between checks, so work the app posts there keeps going
                // while this loop waits.
                ConvertTest.idle();
                Thread.sleep(50);
            }
        }
    }
}
