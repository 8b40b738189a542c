/*
 * Hosts the app's fragments in one container and keeps a single ConversionTask for the activity's
 * lifetime; resetConversionTask rebuilds it and onDestroy unbinds it. Permission results arrive
 * here and are passed on to every attached fragment. onStop asks the application to persist its
 * launch counters.
 */
package tech.dorrano.psdaijpeg;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tech.dorrano.psdaijpeg.convert.ConversionTask;
import tech.dorrano.psdaijpeg.files.AddFilesFragment;

/**
 * Hosts the screens in its container, starting with Add Files, and owns the conversion task.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Written by ConvertService when some files fail.
     */
    public static String lastFormat;
    /**
     * Static, so the list outlives any one activity instance and is shared by every screen in the
     * process; nothing in this class clears it.
     */
    public static ArrayList<String> selectedFiles = new ArrayList<>();

    public ConversionTask conversionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        conversionTask = new ConversionTask(this);
        // Runs only on a fresh start. After recreation the fragment manager restores the fragment
        // that was shown, and replacing it would send the user back to Add Files.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AddFilesFragment.newInstance())
                    .commit();
        }
    }

    public void resetConversionTask() {
        // Unbinds the old task first so its service connection is released before the field points
        // at a new, unbound task.
        conversionTask.unbind();
        conversionTask = new ConversionTask(this);
    }

    /**
     * The storage permission is requested with this activity, so the fragments get the result
     * from here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((PsdAiJpeg) getApplication()).saveLaunchState();
    }

    @Override
    protected void onDestroy() {
        conversionTask.unbind();
        super.onDestroy();
    }
}
