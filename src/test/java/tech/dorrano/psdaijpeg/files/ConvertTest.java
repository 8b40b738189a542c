/*
 * Robolectric tests that drive MainActivity through the whole conversion flow, from shared files
 * to the finished screen. setUp binds a real ConvertService's binder under its component, grants
 * storage permission and takes external storage as the input folder. Helpers write fixture images,
 * open the activity with a send intent, press menu items and poll the progress text until a
 * "converted:" summary appears. The tests then check the summary text and colour, the
 * notification, the output files and their sizes, and the retry, share, view and finish actions.
 * They also check receivers, ad reloading and stopping the service. OptionsTest and AnalyticsTest
 * reuse these helpers through an instance whose setUp they call themselves.
 */
package tech.dorrano.psdaijpeg.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tech.dorrano.psdaijpeg.MainActivity;
import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.convert.ConvertService;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * convert and OptionsTest pass indexOf of a format name to the spinner, so this order is taken
     * as the spinner's entry order. For example, "PNG" selects position 3.
     */
    static final List<String> FORMATS = Arrays.asList("AI", "JPG", "JPEG", "PNG", "PSD", "WEBP");
    /**
     * The running application, cast so tests can read and set outputFolder, interstitialAd and
     * adFree.
     */
    PsdAiJpeg app;
    File in;
    /**
     * Holds the controller of the activity opened last, so a test can pause and resume that
     * activity.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = (PsdAiJpeg) RuntimeEnvironment.getApplication();
        // setupService creates the service; its binder is then returned for any bindService aimed
        // at its component.
        ConvertService service = Robolectric.setupService(ConvertService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConvertService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        in = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes a w×h ARGB_8888 bitmap, all zero pixels, as a PNG in the input folder. An existing
     * file with the same name is overwritten, which the retry test relies on.
     */
    File png(String name, int w, int h) throws Exception {
        File f = new File(in, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * One byte "x" under an image name: no decoder can read it, so converting it always fails.
     */
    File bad(String name) throws Exception {
        File f = new File(in, name);
        Files.write(f.toPath(), "x".getBytes());
        return f;
    }

    /**
     * Resolved against outputFolder at call time, so it follows any change that a test makes to
     * the folder.
     */
    File out(String name) {
        return new File(app.outputFolder, name);
    }

    /**
     * Runs every task queued on the main looper. UI updates, dialogs and delivered broadcasts only
     * take effect after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity open(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) {
            uris.add(Uri.fromFile(f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        controller = Robolectric.buildActivity(MainActivity.class, send).setup();
        idle();
        return controller.get();
    }

    void menu(MainActivity a, int id) {
        // Uses the options menu that the shadow recorded, so it acts on whichever screen created
        // the menu most recently.
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    boolean shown(MainActivity a, int id) {
        return shadowOf(a).getOptionsMenu().findItem(id).isVisible();
    }

    /**
     * The first forward press leaves the file list for the options screen, and the second shows
     * the confirmation. An empty percent converts at full size; OptionsTest shows it becomes a
     * resize of 100.0.
     */
    TextView convert(MainActivity a, String format, String percent) throws Exception {
        menu(a, R.id.action_forward);
        ((Spinner) a.findViewById(R.id.format_spinner)).setSelection(FORMATS.indexOf(format));
        ((EditText) a.findViewById(R.id.percentage)).setText(percent);
        menu(a, R.id.action_forward);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return waitDone(a);
    }

    /**
     * Polls every 50 ms for up to 20 seconds. A timeout does not fail here: it returns the
     * unfinished text and the caller's assertions fail.
     */
    TextView waitDone(MainActivity a) throws Exception {
        TextView text = a.findViewById(R.id.convertingText);
        long end = System.currentTimeMillis() + 20000;
        while (!text.getText().toString().contains("converted:") && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // One more idle, so colour and menu changes posted with the final text have run before the
        // caller checks them.
        idle();
        return text;
    }

    /**
     * Shared start for the share, view and finish tests: two PNGs converted to JPG at full size.
     */
    MainActivity converted() throws Exception {
        MainActivity a = open(png("a.png", 40, 30), png("b.png", 20, 10));
        convert(a, "JPG", "");
        assertTrue(out("a.jpg").isFile() && out("b.jpg").isFile());
        return a;
    }

    @Test
    public void conversionReportsProgressNotificationAndGreenSummary() throws Exception {
        MainActivity a = open(png("a.png", 40, 30), png("b.png", 20, 10));
        TextView view = convert(a, "PNG", "");
        // Robolectric lists bindService among the started services too: started and bound.
        assertEquals(2, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.toString().contains(".convert.ConvertService")).count());
        String text = view.getText().toString();
        assertTrue(text, text.contains("Converting a.png >> png") && text.contains("Converted b.png >> png"));
        assertTrue(text, text.contains("Files converted: 2/2\nSaved to " + app.outputFolder));
        // Green is the colour when every file converts; the failure tests expect yellow for
        // partial failure and red for total failure.
        assertEquals(Color.GREEN, view.getCurrentTextColor());
        assertTrue(out("a.png").isFile() && out("b.png").isFile());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 101 is the id under which the conversion notification is posted.
        Notification n = shadowOf(nm).getNotification(101);
        assertEquals("Files converted: 2/2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the menu prepared again keeps the finished screen's items
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, shadowOf(a).getOptionsMenu());
        assertTrue(shown(a, R.id.menu_view) && shown(a, R.id.menu_share) && shown(a, R.id.menu_finish));
        assertFalse(shown(a, R.id.menu_retry) || shown(a, R.id.menu_cancel));
        assertEquals("Finished", a.getTitle().toString());
    }

    /**
     * 1001×601 at 50% gives 500.5×300.5, and the expected 501×301 shows that halves round up.
     * Every format, AI and PSD included, is checked against the same size.
     */
    @Test
    public void eachFormatIsWrittenAtRoundedSize() throws Exception {
        File bmp = new File(in, "c.bmp");
        ImageIO.write(new BufferedImage(1001, 601, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
        // Registers ImageIO readers found on the classpath; the JDK has no PSD reader of its own,
        // and ImageIO.read needs one for the PSD output.
        ImageIO.scanForPlugins();
        for (String format : FORMATS) {
            String ext = format.toLowerCase();
            convert(open(bmp), format, "50");
            File f = out("c." + ext);
            int w, h;
            if (ext.equals("ai")) {
                // AI output is opened as a PDF; the size is that of the first image XObject on
                // page 0.
                try (PDDocument doc = PDDocument.load(f)) {
                    PDResources res = doc.getPage(0).getResources();
                    PDImageXObject img = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
                    w = img.getWidth();
                    h = img.getHeight();
                }
            } else if (ext.equals("psd")) {
                BufferedImage img = ImageIO.read(f);
                w = img.getWidth();
                h = img.getHeight();
            } else {
                Bitmap img = BitmapFactory.decodeFile(f.getPath());
                w = img.getWidth();
                h = img.getHeight();
                // The first 12 bytes are read as ISO-8859-1, so each byte becomes one char. The
                // check then matches the standard signatures: 0x89 "PNG", "RIFF"…"WEBP" at bytes
                // 8–11, and FF D8 for both JPG and JPEG.
                String head = new String(Files.readAllBytes(f.toPath()), 0, 12, "ISO-8859-1");
                assertTrue(format, ext.equals("png") ? head.startsWith("\u0089PNG") : ext.equals("webp")
                        ? head.startsWith("RIFF") && head.endsWith("WEBP") : head.startsWith("\u00ff\u00d8"));
            }
            assertEquals(format, 501, w);
            assertEquals(format, 301, h);
        }
    }

    @Test
    public void oneFailedFileIsYellowAndRetryConvertsOnlyIt() throws Exception {
        // One readable file and one unreadable file give a partial result: the summary is 1/2 and
        // bad.png is listed as failed.
        MainActivity a = open(png("good.png", 20, 10), bad("bad.png"));
        TextView text = convert(a, "JPG", "");
        String s = text.getText().toString();
        assertEquals(Color.YELLOW, text.getCurrentTextColor());
        assertTrue(s, s.contains("Files converted: 1/2") && s.contains("Failed to convert:\nbad.png\n"));
        assertTrue(shown(a, R.id.menu_retry) && shown(a, R.id.menu_view));
        // Rewrites bad.png in place as a valid image, so the retry can now succeed.
        png("bad.png", 20, 10);
        // Removing good.jpg shows whether the retry converts good.png again; the final check
        // expects it to stay absent.
        assertTrue(out("good.jpg").delete());
        menu(a, R.id.menu_retry);
        s = waitDone(a).getText().toString();
        assertTrue(s, s.contains("Files converted: 1/1") && !s.contains("good.png"));
        assertTrue(out("bad.jpg").isFile());
        assertFalse(out("good.jpg").exists());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
    }

    @Test
    public void allFailedIsRedWithoutView() throws Exception {
        // Both inputs hold the one-byte "x", whatever their extension, so no output is written and
        // the summary is 0/2.
        MainActivity a = open(bad("x.png"), bad("y.gif"));
        TextView text = convert(a, "WEBP", "");
        String s = text.getText().toString();
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertTrue(s, s.contains("Files converted: 0/2") && s.contains("x.png") && s.contains("y.gif"));
        assertFalse(s.contains("Saved to"));
        assertFalse(shown(a, R.id.menu_view) || shown(a, R.id.menu_share));
        assertTrue(shown(a, R.id.menu_retry) && shown(a, R.id.menu_finish));
    }

    @Test
    public void shareSendsContentUrisOfOutputs() throws Exception {
        MainActivity a = converted();
        menu(a, R.id.menu_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which is taken out of EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertNotEquals(uris.get(0), uris.get(1));
        for (Uri u : uris) {
            assertTrue(u.toString(), u.toString().matches("content://tech.dorrano.psdaijpeg.fileprovider/.*/[ab]\\.jpg"));
        }
    }

    @Test
    public void viewListsOutputFolder() throws Exception {
        MainActivity a = converted();
        menu(a, R.id.menu_view);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        ArrayList<Object> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i));
        }
        // ".." comes first as the parent folder's entry, followed by the two outputs by name; no
        // other entries may appear in the output folder.
        assertEquals(Arrays.asList("..", "a.jpg", "b.jpg"), labels);
    }

    @Test
    public void finishReturnsToAddFiles() throws Exception {
        MainActivity a = converted();
        menu(a, R.id.menu_finish);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddFilesFragment);
        assertEquals("Add files", a.getTitle().toString());
    }

    @Test
    public void receiversFollowTheScreen() throws Exception {
        MainActivity a = converted();
        // A pause and resume must not leave the activity with two receivers for the same action.
        controller.pause().resume();
        app.sendBroadcast(new Intent("tech.dorrano.psdaijpeg.UPDATE_UI").putExtra("progress", "again"));
        idle();
        String s = ((TextView) a.findViewById(R.id.convertingText)).getText().toString();
        // Equal first and last indexes mean "again" is in the text at most once, so a broadcast
        // handled twice would fail here.
        assertEquals(s.indexOf("again"), s.lastIndexOf("again"));
        menu(a, R.id.menu_finish);
        // the replaced screen no longer receives
        app.sendBroadcast(new Intent("tech.dorrano.psdaijpeg.TASK_COMPLETE"));
        // No assertion follows; delivering the broadcast to the replaced screen must simply raise
        // nothing.
        idle();
    }

    @Test
    public void interstitialReloadedUnlessAdFree() throws Exception {
        app.interstitialAd = null;
        convert(open(png("a.png", 20, 10)), "PNG", "");
        // A conversion loads a new interstitial when the ad was cleared; with adFree set, it stays
        // null.
        assertNotNull(app.interstitialAd);
        app.adFree = true;
        app.interstitialAd = null;
        convert(open(png("a.png", 20, 10)), "PNG", "");
        assertNull(app.interstitialAd);
    }

    @Test
    public void completionBroadcastStopsService() {
        // No activity is opened in this test, so only setUp's service and the application exist
        // when the broadcast arrives.
        app.sendBroadcast(new Intent("tech.dorrano.psdaijpeg.TASK_COMPLETE"));
        idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ConvertService.class.getName(), stopped.getComponent().getClassName());
    }
}
