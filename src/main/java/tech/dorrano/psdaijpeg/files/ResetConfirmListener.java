/*
 * Restores the options screen's defaults when the reset dialog's Yes is pressed, matching the
 * format spinner's handling of compression for AI and PSD.
 */
package tech.dorrano.psdaijpeg.files;

import android.content.DialogInterface;
import android.os.Environment;

final class ResetConfirmListener implements DialogInterface.OnClickListener{
    final OptionsFragment fragment;

    ResetConfirmListener(OptionsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog,int which){
        // The storage root File is concatenated as its path, then a fixed folder name with a
        // trailing slash, in the same slash-ended form the folder picker stores.
        fragment.application.outputFolder = Environment.getExternalStorageDirectory() + "/RawCr2Jpeg/";
        fragment.folderText.setText(fragment.application.outputFolder);

        fragment.percentageInput.setText("100");

        String selectedFormat = fragment.formatSpinner.getSelectedItem().toString();
        if (selectedFormat.equals("AI") || selectedFormat.equals("PSD")) {
            fragment.compressionSeekBar.setProgress(50);
            fragment.compressionSeekBar.setEnabled(false);
            fragment.valueText.setText("");
        } else {
            fragment.compressionSeekBar.setEnabled(true);
            fragment.compressionSeekBar.setProgress(50);
            fragment.valueText.setText("50");
        }
    }
}
