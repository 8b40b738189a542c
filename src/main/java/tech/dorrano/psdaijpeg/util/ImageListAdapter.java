/*
 * Adapts a list of path strings to text rows, one per entry, each showing only the final segment
 * of its path. The list is held by reference, so callers change the rows by editing that list and
 * then notifying the adapter, as BaseAdapter requires.
 */
package tech.dorrano.psdaijpeg.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tech.dorrano.psdaijpeg.R;

/**
 * Rows of the chosen files, each showing the file's name. files is the caller's own list.
 */
public final class ImageListAdapter extends BaseAdapter {
    private final Activity activity;
    public final ArrayList<String> files;

    public ImageListAdapter(Activity activity, ArrayList<String> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. file_row must inflate to a TextView, or the
        // cast fails.
        TextView row = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.file_row, parent, false));
        row.setText(AppUtils.getFileName(files.get(position)));
        return row;
    }
}
