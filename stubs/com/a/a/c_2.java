// Stand-in for the file/folder chooser library, written for this app.
package com.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shows an AlertDialog over a ListView that browses folders, starting at opts.a.o or, when that is
 * null, at external storage; each refresh lists ".." for the parent, then subfolders and then
 * files, both sorted by name ignoring case. Files are filtered by opts.a.A only when opts.a.B is
 * set. In "dir" mode no files are listed and the positive button reports the current folder. In
 * multi mode, taps toggle paths in a set that persists across folders, and OK reports one path or
 * a list, with none reporting nothing. Results and cancels go to the static listeners set by the
 * a(...) overloads, shared by every instance, and a null listener is skipped.
 */
public class c_2 {

    public interface e {
        void a(String path);
    }

    public interface d {
        void a(ArrayList<String> paths);
    }

    public interface b {
        void a();
    }

    // Chooser settings: start folder and extension filter.
    public static class c {
        public String o;
        public ArrayList<String> A = new ArrayList<>();
        public boolean B;
    }

    public static class a_2 {
        public Activity b;
        public boolean c;
        public boolean d;
        public boolean e;
        public String f = "file";
        public c a = new c();
        FragmentManager fm;

        public a_2() {
        }

        public a_2 a(FragmentManager fm) {
            this.fm = fm;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }

    private static e pathListener;
    private static d pathsListener;
    private static b cancelListener;

    private final a_2 opts;
    private final List<File> entries = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private File current;
    private AlertDialog dialog;
    private ListView list;

    c_2(a_2 opts) {
        this.opts = opts;
    }

    public static void a(e listener) {
        pathListener = listener;
    }

    public static void a(d listener) {
        pathsListener = listener;
    }

    public static void a(b listener) {
        cancelListener = listener;
    }

    private boolean dirMode() {
        return "dir".equals(opts.f);
    }

    private boolean multi() {
        return opts.c && !dirMode();
    }

    public void a() {
        String start = opts.a == null ? null : opts.a.o;
        current = start == null
                ? Environment.getExternalStorageDirectory().getAbsoluteFile()
                : new File(start).getAbsoluteFile();

        list = new ListView(opts.b);
        list.setId(android.R.id.list);
        if (multi()) {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int pos, long id) {
                onTap(pos);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(opts.b);
        builder.setView(list);
        builder.setTitle(titleText());
        if (dirMode()) {
            builder.setPositiveButton("Select", null);
        } else if (multi()) {
            builder.setPositiveButton("OK", null);
        }
        if (opts.d) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.setOnCancelListener(dlg -> answerCancel());
        dialog = builder.create();
        refresh();
        dialog.show();
        // Button listeners set on the views run at once, without the dialog's own dismiss.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            ok.setOnClickListener(v -> {
                dialog.dismiss();
                if (dirMode()) {
                    answerPath(current.getAbsolutePath());
                } else {
                    answerChecked();
                }
            });
        }
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null) {
            no.setOnClickListener(v -> {
                dialog.dismiss();
                answerCancel();
            });
        }
    }

    private String titleText() {
        if (opts.e) {
            return current.getAbsolutePath();
        }
        return dirMode() ? "Select a folder" : "Select a file";
    }

    private void refresh() {
        entries.clear();
        List<String> labels = new ArrayList<>();
        File parent = current.getParentFile();
        if (parent != null) {
            entries.add(parent);
            labels.add("..");
        }
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] found = current.listFiles();
        if (found != null) {
            for (File f : found) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (!dirMode() && accepts(f.getName())) {
                    files.add(f);
                }
            }
        }
        dirs.sort((x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        files.sort((x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        for (File f : dirs) {
            entries.add(f);
            labels.add(f.getName() + "/");
        }
        for (File f : files) {
            entries.add(f);
            labels.add(f.getName());
        }

        int layout = multi() ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1;
        list.setAdapter(new ArrayAdapter<>(opts.b, layout, labels));
        if (multi()) {
            list.clearChoices();
            for (int i = 0; i < entries.size(); i++) {
                if (checked.contains(entries.get(i).getAbsolutePath())) {
                    list.setItemChecked(i, true);
                }
            }
        }
        dialog.setTitle(titleText());
    }

    private boolean accepts(String name) {
        if (opts.a == null || !opts.a.B || opts.a.A == null) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String allowed : opts.a.A) {
            if (allowed != null && allowed.toLowerCase(Locale.ROOT).equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private void onTap(int pos) {
        if (pos < 0 || pos >= entries.size()) {
            return;
        }
        File f = entries.get(pos);
        if (f.isDirectory() || f.equals(current.getParentFile())) {
            current = f;
            refresh();
            return;
        }
        String path = f.getAbsolutePath();
        if (multi()) {
            if (!checked.remove(path)) {
                checked.add(path);
            }
            list.setItemChecked(pos, checked.contains(path));
            return;
        }
        dialog.dismiss();
        answerPath(path);
    }

    private void answerChecked() {
        ArrayList<String> paths = new ArrayList<>(checked);
        if (paths.size() == 1) {
            answerPath(paths.get(0));
        } else if (paths.size() > 1 && pathsListener != null) {
            pathsListener.a(paths);
        }
    }

    private void answerPath(String path) {
        if (pathListener != null) {
            pathListener.a(path);
        }
    }

    private void answerCancel() {
        if (cancelListener != null) {
            cancelListener.a();
        }
    }
}
