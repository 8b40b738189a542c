// Stand-in for the JMagick-style Android ImageMagick binding, not the real library; written for this app.
package magick.util;

import android.graphics.Bitmap;

import magick.MagickException;
import magick.MagickImage;

public class MagickBitmap {
    public static Bitmap ToBitmap(MagickImage image) throws MagickException {
        if (image == null) {
            throw new MagickException("No image");
        }
        return Bitmap.createBitmap(image.getPixels(), image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
    }
}
