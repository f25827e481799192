import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One image cut into rectangular modules
public final class Sprite {

    // Width and height of each module, two entries per module
    short[] glyphWidths;
    // Left and top of each module in the image, two entries per module
    private short[] moduleOrigins;
    private byte[] imageData;
    private Image image;
    private int originX;
    private int originY;
    /**
     * -1 means never recoloured. setColor skips a colour equal to the last one.
     */
    private int color = -1;

    /**
     * Reads a sprite file. Layout, big-endian: a short module count; for each module four shorts
     * x, y, width and height; an int byte count, then that many bytes of PNG image.
     */
    final void load(String path) {
        try {
            // Any Class resolves the path, and an absolute path reads from the root of the jar. A
            // missing file gives a null stream, and reading it lands in the catch.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            int count = GameCanvas.readUnsignedShort(stream);
            moduleOrigins = new short[count << 1];
            glyphWidths = new short[count << 1];
            for (int i = 0; i < count; i++) {
                moduleOrigins[i << 1] = GameCanvas.readShort(stream);
                moduleOrigins[(i << 1) + 1] = GameCanvas.readShort(stream);
                glyphWidths[i << 1] = GameCanvas.readShort(stream);
                glyphWidths[(i << 1) + 1] = GameCanvas.readShort(stream);
            }
            // The bytes are kept until prepare decodes them.
            imageData = new byte[GameCanvas.readInt(stream)];
            GameCanvas.readBytes(stream, imageData, 0, imageData.length);
            stream.close();
        } catch (Exception e) {
            System.out.println("SpriteLoad Exception");
            e.printStackTrace();
        }
    }

    // Offset added to every module drawn
    final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    // Decode the image read by load
    final void prepare() {
        // Needs load first and runs once. It drops imageData, so a second call fails.
        image = Image.createImage(imageData, 0, imageData.length);
        imageData = null;
    }

    // Recolour every opaque pixel, keeping its alpha
    final void setColor(int newColor) {
        if (newColor == color) {
            return;
        }
        color = newColor;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Fully transparent pixels are left alone, and partly transparent ones keep their
            // alpha.
            if ((pixels[i] & 0xff000000) != 0) {
                // 0x80123456 with colour 0xff0000 becomes 0x80ff0000.
                pixels[i] = pixels[i] & 0xff000000 | newColor & 0xffffff;
            }
        }
        image = Image.createRGBImage(pixels, width, height, true);
    }

    // Draw one module with its top-left at (x, y); flags is a Sprite transform
    final void drawGlyph(Graphics graphics, int index, int x, int y, int flags) {
        int width = glyphWidths[index << 1];
        int height = glyphWidths[(index << 1) + 1];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawRegion(image, moduleOrigins[index << 1], moduleOrigins[(index << 1) + 1], width, height, flags,
                x + originX, y + originY, 20);
    }
}
