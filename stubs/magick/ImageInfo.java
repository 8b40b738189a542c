// Stand-in for the JMagick-style Android ImageMagick binding, not the real library; written for this app.
package magick;

public class ImageInfo {
    private final String fileName;

    public ImageInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
