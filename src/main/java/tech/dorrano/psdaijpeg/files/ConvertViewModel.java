/*
 * ViewModel with no state, obtained by both fragments, each scoped to itself.
 */
package tech.dorrano.psdaijpeg.files;

import androidx.lifecycle.ViewModel;

public class ConvertViewModel extends ViewModel {

    public ConvertViewModel() {

    }
}
