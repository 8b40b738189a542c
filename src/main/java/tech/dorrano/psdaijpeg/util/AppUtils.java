/*
 * Stateless static helpers: path splitting on '/' and '.', analytics events through the
 * application's FirebaseAnalytics, simple OK dialogs, recursive deletion, package lookup and
 * sharing files through a FileProvider. The path helpers work on strings only and never touch the
 * file system.
 */
package tech.dorrano.psdaijpeg.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;

/**
 * Small helpers shared by the screens and ConvertService.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static void dismissSafely(Dialog dialog) {
        try {
            // Dismissing a dialog whose window is already gone can throw, so any failure is
            // swallowed and the call does nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * The text after the last '.', for example "jpg" for "a.b.jpg"; the whole path when it has
     * no dot.
     */
    public static String getExtension(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public static String getFileName(String path) {
        // Returns everything after the last '/', so "/sdcard/a.b.jpg" gives "a.b.jpg". With no
        // slash, lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole: ".png" stays ".png", "a.b.jpg"
        // gives "a.b" and "photo" stays "photo".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void logStringEvent(String event, String key, String value, PsdAiJpeg app) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        app.analytics.logEvent(event, bundle);
    }

    public static void logIntEvent(String event, String key, int value, PsdAiJpeg app) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        app.analytics.logEvent(event, bundle);
    }

    public static String prependNewlinesIf(boolean condition, String text) {
        // Returns an empty string when false, otherwise the text preceded by a blank line, for
        // appending an optional paragraph to a message.
        return condition ? "\n\n" + text : "";
    }

    /**
     * Tells the user that the free version holds 5 files. There is no purchase flow to open.
     */
    public static void showUpgradeDialog(Activity activity, String source, int count) {
        logIntEvent("Upgrade_Dialog", source, count,
                (PsdAiJpeg) activity.getApplication());
        buildAlertDialog(activity.getString(R.string.free_limit_message), activity,
                R.drawable.ic_action_problem, activity.getString(R.string.attention)).show();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A missing package throws NameNotFoundException, which is taken as the not-installed
            // answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static AlertDialog buildAlertDialog(String message, Activity activity, int icon, String title) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setIcon(icon)
                .setTitle(title)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, so recursion stops
        // there and only delete runs. A failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void shareFiles(Activity activity, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Each path goes through the "<package>.fileprovider" authority; getUriForFile throws
            // for a file outside the provider's configured paths.
            uris.add(FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the content URIs without storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static String joinFileNames(ArrayList<String> paths) {
        StringBuilder names = new StringBuilder();
        for (String path : paths) {
            // Every name, including the last, ends with a newline; an empty list gives "".
            names.append(getFileName(path)).append('\n');
        }
        return names.toString();
    }
}
