/*
 * Tests the options screen, reached by one forward press after opening a single 8×8 PNG. It reuses
 * ConvertTest's setup and helpers through a host instance, whose state it shares. The tests cover
 * how the format spinner enables and resets the compression seekbar, picking an output folder with
 * the chooser dialog, and resetting all options. They also cover which resize percentages forward
 * accepts, and the arguments handed to the converting screen.
 */
package tech.dorrano.psdaijpeg.files;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tech.dorrano.psdaijpeg.MainActivity;
import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    ConvertTest host = new ConvertTest();
    PsdAiJpeg app;
    MainActivity a;
    File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        host.setUp();
        app = host.app;
        a = host.open(host.png("a.png", 8, 8));
        host.menu(a, R.id.action_forward);
    }

    /**
     * Idles after selecting, because the spinner delivers its selection to the listener later
     * rather than at once.
     */
    void format(String name) {
        ((Spinner) a.findViewById(R.id.format_spinner)).setSelection(ConvertTest.FORMATS.indexOf(name));
        ConvertTest.idle();
    }

    /**
     * The label shown beside the seekbar; it is empty when the chosen format has no compression
     * setting.
     */
    String value() {
        return ((TextView) a.findViewById(R.id.compression_value)).getText().toString();
    }

    /**
     * Returns the message of the dialog that forward opened. It is an error for invalid input and
     * the confirmation otherwise, and the given button is pressed on it.
     */
    String forward(String percent, int button) {
        ((EditText) a.findViewById(R.id.percentage)).setText(percent);
        host.menu(a, R.id.action_forward);
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) d).getButton(button).performClick();
        ConvertTest.idle();
        return message;
    }

    @Test
    public void optionsSetFormatCompressionFolderAndReset() {
        assertEquals("Options", a.getTitle().toString());
        SeekBar seek = a.findViewById(R.id.compression_seekbar);
        TextView folder = a.findViewById(R.id.folderlocation);
        format("JPG");
        assertTrue(seek.isEnabled());
        assertEquals("50", value());
        seek.setProgress(30);
        assertEquals("30", value());
        // PSD disables the seekbar, sets its progress back to 50 and blanks the label; WEBP
        // enables it again.
        format("PSD");
        assertFalse(seek.isEnabled());
        assertEquals(50, seek.getProgress());
        assertEquals("", value());
        format("WEBP");
        assertTrue(seek.isEnabled());

        // The folder must exist before the chooser opens, because the chooser lists only what is
        // on disk, with "out/" marking a folder.
        new File(root, "out").mkdirs();
        a.findViewById(R.id.saveFolder).performClick();
        ConvertTest.idle();
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(android.R.id.list);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        int pos = items.indexOf("out/");
        // Tapping the folder moves into it, and the positive button then picks the folder
        // currently shown.
        list.performItemClick(null, pos, pos);
        chooser.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ConvertTest.idle();
        // The chosen path is stored with a trailing slash, and the folder label shows the same
        // string.
        String out = new File(root, "out").getAbsolutePath() + "/";
        assertEquals(out, app.outputFolder);
        assertEquals(out, folder.getText().toString());

        seek.setProgress(10);
        ((EditText) a.findViewById(R.id.percentage)).setText("70");
        // The reset asks for confirmation first. It restores the default folder, a percent of
        // "100" and compression 50, undoing the values set just before.
        host.menu(a, R.id.action_clear_files);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConvertTest.idle();
        assertEquals(root + "/RawCr2Jpeg/", app.outputFolder);
        assertEquals(app.outputFolder, folder.getText().toString());
        assertEquals("100", ((EditText) a.findViewById(R.id.percentage)).getText().toString());
        assertEquals(50, seek.getProgress());
        assertEquals("50", value());
    }

    @Test
    public void forwardAcceptsOnlyZeroTo300AndStartsConversion() throws Exception {
        format("JPEG");
        ((SeekBar) a.findViewById(R.id.compression_seekbar)).setProgress(20);
        String error = "Enter a resize percentage from 0 to 300.";
        // 300.5 is above the range, -1 is below it, and "." is not a number; all three show the
        // same error.
        assertEquals(error, forward("300.5", Dialog.BUTTON_POSITIVE));
        assertEquals(error, forward("-1", Dialog.BUTTON_POSITIVE));
        assertEquals(error, forward(".", Dialog.BUTTON_POSITIVE));
        String sure = "Start converting the files?";
        // 300 and 0, the ends of the range, reach the confirmation. The negative button keeps the
        // options screen, as checked right after.
        assertEquals(sure, forward("300", Dialog.BUTTON_NEGATIVE));
        assertEquals(sure, forward("0", Dialog.BUTTON_NEGATIVE));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OptionsFragment);
        // An empty percent is accepted and becomes a resize of 100.0.
        assertEquals(sure, forward("", Dialog.BUTTON_POSITIVE));
        // The container now holds the converting screen, and these are the arguments the options
        // screen gave it.
        Bundle args = a.getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
        // The format reaches the converter in lower case, and JPEG keeps its own extension, as the
        // a.jpeg output shows.
        assertEquals("jpeg", args.getSerializable("Selected_formats"));
        assertEquals(20, args.getSerializable("compression"));
        assertEquals(100.0, args.getSerializable("resize"));
        host.waitDone(a);
        assertTrue(new File(app.outputFolder, "a.jpeg").isFile());
    }
}
