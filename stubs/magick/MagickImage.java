// Stand-in for the JMagick-style Android ImageMagick binding, not the real library; written for this app.
package magick;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class MagickImage {
    private static boolean scanned;

    private final BufferedImage image;
    private String fileName;

    public MagickImage(ImageInfo info) throws MagickException {
        fileName = info.getFileName();
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new MagickException("Cannot read " + fileName);
        }
        BufferedImage read;
        try {
            read = ImageIO.read(file);
            if (read == null && !scanned) {
                scanned = true;
                ImageIO.scanForPlugins();
                read = ImageIO.read(file);
            }
        } catch (IOException | RuntimeException e) {
            throw new MagickException("Cannot decode " + fileName + ": " + e);
        }
        if (read == null) {
            throw new MagickException("Unknown image format: " + fileName);
        }
        image = copy(read, BufferedImage.TYPE_INT_ARGB, null, read.getWidth(), read.getHeight());
    }

    private MagickImage(BufferedImage image, String fileName) {
        this.image = image;
        this.fileName = fileName;
    }

    private static BufferedImage copy(BufferedImage src, int type, Color background, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int[] getPixels() {
        return image.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
    }

    public MagickImage scaleImage(int width, int height) throws MagickException {
        if (width <= 0 || height <= 0) {
            throw new MagickException("Bad size " + width + "x" + height);
        }
        return new MagickImage(copy(image, BufferedImage.TYPE_INT_ARGB, null, width, height), fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The target path and format come from info's file name here, and the name stored by
     * setFileName is never read, whereas ImageMagick writes to the image's own file name.
     */
    public boolean writeImage(ImageInfo info) throws MagickException {
        String name = info.getFileName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        File file = new File(name);
        try {
            if (ext.equals("psd")) {
                writePsd(file);
                return true;
            }
            if (ext.equals("ai")) {
                writePdf(file);
                return true;
            }
            // Formats without alpha (jpeg, bmp) reject ARGB, so retry flattened onto white.
            return ImageIO.write(image, ext, file) || ImageIO.write(
                    copy(image, BufferedImage.TYPE_INT_RGB, Color.WHITE, getWidth(), getHeight()), ext, file);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void writePsd(File file) throws IOException {
        int w = getWidth();
        int h = getHeight();
        int[] px = getPixels();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeBytes("8BPS");
            out.writeShort(1);        // version
            out.write(new byte[6]);   // reserved
            out.writeShort(3);        // channels
            out.writeInt(h);
            out.writeInt(w);
            out.writeShort(8);        // depth
            out.writeShort(3);        // RGB colour mode
            out.writeInt(0);          // colour-mode data
            out.writeInt(0);          // image resources
            out.writeInt(0);          // layer and mask information
            out.writeShort(0);        // raw image data
            // The PSD keeps no alpha channel, unlike ImageMagick: each channel is blended over
            // white, so red 200 at alpha 128 becomes (200*128 + 255*127 + 127) / 255 = 227.
            for (int shift = 16; shift >= 0; shift -= 8) {
                for (int p : px) {
                    int a = p >>> 24;
                    int c = (p >> shift) & 0xff;
                    out.write((c * a + 255 * (255 - a) + 127) / 255);
                }
            }
        }
    }

    private void writePdf(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(getWidth(), getHeight()));
            doc.addPage(page);
            PDImageXObject xobj = LosslessFactory.createFromImage(doc, image);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(xobj, 0, 0, getWidth(), getHeight());
            }
            doc.save(file);
        }
    }
}
