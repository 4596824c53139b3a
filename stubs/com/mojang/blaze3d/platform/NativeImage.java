// Stand-in for Blaze3D's NativeImage: pixels in memory, read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    /**
     * Pixels are ARGB ints here, so get/setPixelRGBA use ARGB, unlike Minecraft's ABGR order.
     */
    public NativeImage(int width, int height, boolean useCalloc) { this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)); }

    private NativeImage(BufferedImage image) { this.image = image; }

    /** read */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(read.getWidth(), read.getHeight(), false);
        out.image.getGraphics().drawImage(read, 0, 0, null);
        return out;
    }

    /** getWidth */
    public int m_84982_() { return image.getWidth(); }
    /** getHeight */
    public int m_85084_() { return image.getHeight(); }
    /** getPixelRGBA */
    public int m_84985_(int x, int y) { return image.getRGB(x, y); }
    /** setPixelRGBA */
    public void m_84988_(int x, int y, int color) { image.setRGB(x, y, color); }
    /** writeToFile */
    public void m_85066_(Path file) throws IOException { ImageIO.write(image, "png", file.toFile()); }

    /**
     * Frees nothing, unlike Minecraft's, which releases native pixel memory.
     */
    @Override
    public void close() { }
}
