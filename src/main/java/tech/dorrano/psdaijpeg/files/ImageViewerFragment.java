/*
 * Displays a single image file whose path arrives in the fragment arguments under "path", and sets
 * the activity title to the file name. The file is decoded by MagickImage and converted with
 * MagickBitmap into an Android Bitmap for the ImageView.
 */
package tech.dorrano.psdaijpeg.files;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import magick.ImageInfo;
import magick.MagickImage;
import magick.util.MagickBitmap;

import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.util.AppUtils;

/**
 * Shows one chosen image, decoded through the magick classes so that a PSD shows too.
 */
public final class ImageViewerFragment extends Fragment {

    public static ImageViewerFragment newInstance(String path) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance; a fragment built any other way has none, and
        // this line throws.
        String path = getArguments().getString("path");
        getActivity().setTitle(AppUtils.getFileName(path));
        // Throwable is caught, so any failure, including native or out-of-memory errors, is only
        // logged and leaves the ImageView empty.
        try {
            ((ImageView) view.findViewById(R.id.image))
                    .setImageBitmap(MagickBitmap.ToBitmap(new MagickImage(new ImageInfo(path))));
        } catch (Throwable e) {
            Log.e("ImageViewer", "Cannot show " + path, e);
        }
    }
}
