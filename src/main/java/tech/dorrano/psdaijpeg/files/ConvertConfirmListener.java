package tech.dorrano.psdaijpeg.files;

import android.content.DialogInterface;

import tech.dorrano.psdaijpeg.R;

/**
 * Replaces the options screen with a ConvertFragment for the chosen files. A NullPointerException,
 * such as when getActivity() returns null, is ignored and nothing starts.
 */
final class ConvertConfirmListener implements DialogInterface.OnClickListener{
    final OptionsFragment fragment;

    ConvertConfirmListener(OptionsFragment fragment){
            this.fragment = fragment;
            }

            @Override
            public void onClick(DialogInterface dialog, int which){
            try{
            // The format is lower-cased, so JPEG becomes jpeg. Compression is the slider value,
            // which is always 50 for AI and PSD.
            fragment.getActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container,
            ConvertFragment.newInstance(
            fragment.fileList,
            fragment.formatSpinner.getSelectedItem().toString()
            .toLowerCase(),
            fragment.compressionSeekBar.getProgress(),
            fragment.percentage
            )
            )
            .addToBackStack(null)
            .commit();
            }catch(NullPointerException ignore){
            }

            }

}
