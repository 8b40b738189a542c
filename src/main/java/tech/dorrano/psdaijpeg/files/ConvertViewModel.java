package tech.dorrano.psdaijpeg.files;

import androidx.lifecycle.u;

/**
 * Holds no state and has only a no-argument constructor.
 */
public class ConvertViewModel extends u {

    public ConvertViewModel() {

    }
}
