/*
 * Robolectric tests of the Add Files screen, driven through MainActivity. Each test launches the
 * activity, acts through real views, dialogs and activity results, drains the main looper and
 * checks the sorted row names. They cover the launch path from SplashActivity, the system and
 * in-app pickers, incoming share intents, skipped files, the free and premium caps, the storage
 * permission round trip, the swipe row menu, clearing, moving on to options and the review prompt.
 * Shared state lives in the application object, so tests set its flags directly.
 */
package tech.dorrano.psdaijpeg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import tech.dorrano.psdaijpeg.MainActivity;
import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AddFilesTest {
    /**
     * The only permission the screen asks for; the shadow application grants or denies it per
     * test.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private PsdAiJpeg app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = (PsdAiJpeg) RuntimeEnvironment.getApplication();
        // Granted before each test so launches go straight to the screen; tests that need the
        // request path deny it again.
        shadowOf(app).grantPermissions(STORAGE);
    }

    @Test
    public void startGoesFromSplashToAddFiles() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        app.isPremium = true; // at once, no waiting dialog
        // With isPremium true, create alone is enough: the splash finishes at once and shows no
        // dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(splash).getNextStartedActivity());

        app.isPremium = false; // after the ad stand-in fails
        // Without premium, the full setup and a looper drain are needed before the splash finishes
        // and names MainActivity.
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle();
        assertTrue(splash.isFinishing());
        MainActivity main = launch(shadowOf(splash).getNextStartedActivity());
        assertTrue(current(main) instanceof AddFilesFragment);
    }

    @Test
    public void systemPickerAddsPickedFiles() {
        MainActivity a = launch(null);
        Uri one = Uri.fromFile(file("one.png", 10)), two = Uri.fromFile(file("two.jpg", 10));
        a.findViewById(R.id.action_add).performClick();
        // The positive button of the add dialog chooses the system picker, which must allow
        // several files at once.
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // one.png twice: listed once
        Intent result = new Intent().setData(one);
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        result.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        idle();
        assertEquals(Arrays.asList("one.png", "two.jpg"), rows(a));
    }

    @Test
    public void inAppPickerAddsSingleAndMultipleSelections() {
        // Creates s0.png to s2.png in external storage so the in-app chooser can list them.
        files("s", 3);
        MainActivity a = launch(null);
        browse(a, "s1.png");
        assertEquals(Arrays.asList("s1.png"), rows(a));
        // The second browse adds to the first instead of replacing it, so three rows result.
        browse(a, "s0.png", "s2.png");
        assertEquals(Arrays.asList("s0.png", "s1.png", "s2.png"), rows(a));
    }

    @Test
    public void sharedIntentsReplaceTheList() {
        Uri a = Uri.fromFile(file("a.png", 10)), b = Uri.fromFile(file("b.webp", 10));
        // Each launch below builds a new activity, yet the list holds only that intent's files,
        // even though MainActivity.selectedFiles is static.
        MainActivity m = launch(new Intent(Intent.ACTION_VIEW, a));
        assertEquals(Arrays.asList("a.png"), rows(m));
        m = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, b));
        assertEquals(Arrays.asList("b.webp"), rows(m));
        m = launch(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b))));
        assertEquals(Arrays.asList("a.png", "b.webp"), rows(m));
        // shared before storage is granted: listed once it is
        shadowOf(app).denyPermissions(STORAGE);
        m = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, b));
        // 300 is the request code the screen uses for storage; the result below travels through
        // MainActivity's forwarding to the fragment.
        assertEquals(300, shadowOf(m).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        m.onRequestPermissionsResult(300, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("b.webp"), rows(m));
    }

    @Test
    public void unsupportedFilesAreDroppedWithOneDialog() {
        // no provider answers it: a null path
        MainActivity a = launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nobody/1")));
        // A shared item that cannot be resolved is dropped without any dialog.
        assertEquals(0, rows(a).size());
        assertNull(ShadowDialog.getLatestDialog());
        // 50 MiB is 52428800 bytes. The limit is inclusive, so edge.jpeg passes and big.jpg, one
        // byte over, is skipped.
        long mb50 = 50L << 20;
        // A .txt file, a name with no extension and a name that is only an extension are dropped
        // too, and all the skips share one dialog.
        pick(a, file("ok.png", 10), file("edge.jpeg", mb50), file("big.jpg", mb50 + 1),
                file("notes.txt", 10), file("photo", 10), file(".png", 10));
        assertEquals(Arrays.asList("edge.jpeg", "ok.png"), rows(a));
        assertTrue(message(dialog()).startsWith("Some files were skipped."));
    }

    @Test
    public void freeCapOverflowAndPremiumCap() {
        MainActivity a = launch(null);
        // Three plus four exceeds the free cap of five: two files overflow, the list stops at five
        // and the upgrade dialog appears.
        pick(a, files("f", 3));
        pick(a, files("g", 4));
        assertEquals(5, rows(a).size());
        Dialog upgrade = dialog();
        assertTrue(message(upgrade).startsWith("The free version"));
        // Tapping add while at the cap shows a new upgrade dialog instead of the add dialog.
        a.findViewById(R.id.action_add).performClick();
        assertNotSame(upgrade, dialog());
        assertTrue(message(dialog()).startsWith("The free version"));
        // a rewarded unlock appends the two overflow files once
        app.hasRewardedUnlock = true;
        app.hasPendingRewardFiles = true;
        // The unlock is applied on resume; the second pause and resume proves the pending files
        // are not appended again.
        controller.pause().resume();
        assertEquals(7, rows(a).size());
        controller.pause().resume();
        assertEquals(7, rows(a).size());

        app.isPremium = true;
        // Adding 495 to 7 would give 502. Premium stops at 500 and shows the limit message instead
        // of the upgrade dialog.
        pick(a, files("p", 495));
        assertEquals(500, rows(a).size());
        assertEquals("You can add at most 500 files.", message(dialog()));
    }

    @Test
    public void permissionIsAskedThenAddDialogReturns() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity a = launch(null);
        a.findViewById(R.id.action_add).performClick();
        Dialog add = dialog();
        button(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(300, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        // Calling the activity's handler, as the system would, reaches the fragment through
        // MainActivity's forwarding loop.
        a.onRequestPermissionsResult(300, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the add dialog is shown again as a new instance, so the user continues
        // where they stopped.
        assertNotSame(add, dialog());
        assertTrue(dialog().isShowing());
        assertEquals("Add files", message(dialog()));
    }

    @Test
    public void swipeMenuViewsAndRemovesARow() throws Exception {
        // Created empty, then overwritten with a real 12x8 PNG so the viewer can decode it.
        File shown = file("shown.png", 0);
        try (FileOutputStream out = new FileOutputStream(shown)) {
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = launch(null);
        pick(a, file("first.png", 10));
        pick(a, shown);
        assertEquals(Arrays.asList("first.png", "shown.png"), rows(a));
        rowMenu(a, 1, "View");
        Fragment viewer = current(a);
        assertTrue(viewer instanceof ImageViewerFragment);
        ImageView image = viewer.getView().findViewById(R.id.image);
        // A width of 12 matches the bitmap written above, so the file was really decoded rather
        // than an empty view shown.
        assertEquals(12, image.getDrawable().getIntrinsicWidth());

        // Returns from the viewer to the list before the row menu is used again.
        a.getSupportFragmentManager().popBackStackImmediate();
        idle();
        rowMenu(a, 0, "Remove");
        assertEquals(Arrays.asList("shown.png"), rows(a));
    }

    @Test
    public void clearFilesAfterConfirmationDeletesTemp() {
        MainActivity a = launch(null);
        pick(a, file("a.png", 10));
        // A folder with a file inside it, so deletion must be recursive for the folder to vanish.
        File temp = new File(Environment.getExternalStorageDirectory(), "PsdAiJpeg/.Temp");
        assertTrue(new File(temp, "work").mkdirs());
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_clear_files, 0);
        // The menu action only asks first; the row stays until the positive button confirms.
        assertEquals(1, rows(a).size());
        assertEquals("Clear all files?", message(dialog()));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(a).size());
        assertFalse(temp.exists());
    }

    @Test
    public void forwardOpensOptionsWithTheFiles() {
        MainActivity a = launch(null);
        // With no files, forward shows a hint instead of moving on.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_forward, 0);
        assertEquals("Please add some files first.", message(dialog()));
        File f = file("a.png", 10);
        pick(a, f);
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_forward, 0);
        idle();
        Fragment options = current(a);
        assertTrue(options instanceof OptionsFragment);
        // OptionsFragment receives the full paths under "File_list", not just the names.
        assertEquals(Arrays.asList(f.getPath()), options.getArguments().getSerializable("File_list"));
    }

    @Test
    public void reviewPromptAfterTenLaunchesUntilAnswered() {
        Dialog last = null;
        // Twelve simulated process starts. Each app.onCreate raises launchCount by one from the
        // count saved by the previous activity's onStop.
        for (int n = 1; n <= 12; n++) {
            if (n > 1) {
                app.onCreate(); // next process start
            }
            MainActivity a = launch(null);
            Dialog d = ShadowDialog.getLatestDialog();
            // A prompt counts only if it is a new dialog that is still showing, so a stale dialog
            // from the last launch is not mistaken for one.
            boolean prompt = d != null && d != last && d.isShowing();
            // Expected on launches 10 and 11 only; launch 11 answers it positively, so launch 12
            // must stay quiet.
            assertEquals("launch " + n, n == 10 || n == 11, prompt);
            if (n == 11) {
                assertTrue(message(d).startsWith("Do you like"));
                button(d, AlertDialog.BUTTON_POSITIVE);
                // The positive answer opens a page whose data mentions the package.
                assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("tech.dorrano"));
            }
            last = d;
            // Stopping runs MainActivity.onStop, which saves launchCount for the next
            // app.onCreate.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the fragment's views exist
        // once the looper is drained.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setLength gives a file of exact length without writing its data, so large sizes are cheap;
     * an existing file is resized.
     */
    private static File file(String name, long size) {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    private static File[] files(String prefix, int count) {
        File[] out = new File[count];
        for (int i = 0; i < count; i++) {
            // Produces names like f0.png and f1.png, each 10 bytes long.
            out[i] = file(prefix + i + ".png", 10);
        }
        return out;
    }

    private static Dialog dialog() {
        // Drains the looper first so that dialogs posted by the last action exist.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // the rows' file names, sorted
    private static ArrayList<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.swipelistView);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(new File((String) list.getItemAtPosition(i)).getName());
        }
        // A null comparator means natural String order, so assertions do not depend on the order
        // rows were added.
        names.sort(null);
        return names;
    }

    // FAB, "Files", the picker answers with these
    private static void pick(MainActivity a, File... picked) {
        a.findViewById(R.id.action_add).performClick();
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The first file starts the clip and the rest are added as items; the result carries no
        // data Uri, only the clip.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(picked[0]));
        for (int i = 1; i < picked.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(picked[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        idle();
    }

    // FAB, "Browse", tap names in the chooser, OK
    private static void browse(MainActivity a, String... names) {
        a.findViewById(R.id.action_add).performClick();
        // The negative button is Browse, and it opens the chooser as a framework AlertDialog, not
        // the androidx one.
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);
        android.app.AlertDialog chooser = (android.app.AlertDialog) dialog();
        ListView list = chooser.findViewById(android.R.id.list);
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(list.getItemAtPosition(i))) {
                    // Tapping each matching name in the chooser's list selects it; names that are
                    // not listed are skipped silently.
                    list.performItemClick(null, i, i);
                }
            }
        }
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // open a row's menu, tap its button with this text
    private static void rowMenu(MainActivity a, int position, String text) {
        SwipeMenuListView list = a.findViewById(R.id.swipelistView);
        // Clicking the row opens its swipe menu; its buttons are then searched by their text and
        // the first match is clicked.
        list.performItemClick(list.getChildAt(position), position, position);
        ArrayList<View> found = new ArrayList<>();
        list.c.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }
}
