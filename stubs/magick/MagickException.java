// Stand-in for the JMagick-style Android ImageMagick binding, not the real library; written for this app.
package magick;

public class MagickException extends Exception {
    public MagickException(String message) {
        super(message);
    }
}
