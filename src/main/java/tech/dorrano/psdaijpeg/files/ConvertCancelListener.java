/*
 * Handles the No button of the convert confirmation dialog; clicking it starts nothing and leaves
 * the options screen unchanged.
 */
package tech.dorrano.psdaijpeg.files;

import android.content.DialogInterface;

final class ConvertCancelListener implements DialogInterface.OnClickListener{
    final OptionsFragment fragment;

    ConvertCancelListener(OptionsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
    }
}
