/*
 * Handles the No button of the reset-to-defaults dialog; clicking it changes nothing and never
 * reads the stored fragment.
 */
package tech.dorrano.psdaijpeg.files;

import android.content.DialogInterface;

final class ResetCancelListener implements DialogInterface.OnClickListener{
    final OptionsFragment fragment;

    ResetCancelListener(OptionsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
    }
}
