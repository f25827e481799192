import java.io.DataInputStream;

// Frames and animations built from the modules of one Sprite
public final class SpriteData {

    // Stage mask and hit size of every entry in "/a"
    static long[] masks;
    static int[] sizes;

    // Half the side of the square hit box, in pixels
    int size;
    Sprite sprite;
    // Each frame holds four bytes a part: module, x offset, y offset and transform
    byte[][] frames;
    // Each animation holds two bytes a step: frame and duration in frames
    byte[][] anims;

    /**
     * Reads one definition of "/a". Layout: an int hit size; a byte frame count, then for each
     * frame a byte part count and four bytes a part (module, signed x offset, signed y offset,
     * transform); a byte animation count, then for each animation a byte step count and two bytes
     * a step (frame, duration).
     */
    final void read(DataInputStream stream) {
        size = GameCanvas.readInt(stream);
        frames = new byte[GameCanvas.readUnsignedByte(stream) & 0xff][];
        for (int i = 0; i < frames.length; i++) {
            // Four bytes a part, so three parts take 12 bytes.
            frames[i] = new byte[(GameCanvas.readUnsignedByte(stream) & 0xff) << 2];
            GameCanvas.readBytes(stream, frames[i], 0, frames[i].length);
        }
        anims = new byte[GameCanvas.readUnsignedByte(stream) & 0xff][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new byte[(GameCanvas.readUnsignedByte(stream) & 0xff) << 1];
            GameCanvas.readBytes(stream, anims[i], 0, anims[i].length);
        }
    }

    /**
     * Draws frame base + frame with its origin at (x, y) on the screen. A flip mirrors the part
     * offsets and adds the matching transform. Nothing is drawn while the sprite is not loaded.
     */
    final void draw(int base, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (sprite == null) {
            return;
        }
        byte[] parts = frames[base + frame];
        for (int i = 0; i < parts.length; i += 4) {
            int module = parts[i] & 0xff;
            // Offsets are signed bytes, -128 to 127.
            int partX = parts[i + 1];
            int partY = parts[i + 2];
            int transform = parts[i + 3];
            if (flipX) {
                // Mirrors about the origin: a part at x 2 and 10 wide moves to -12, so it ends at
                // -2.
                partX = -partX - sprite.glyphWidths[module << 1];
                // For transforms 0 to 3, XOR 2 toggles the horizontal mirror and XOR 1 the
                // vertical one.
                transform ^= 2;
            }
            if (flipY) {
                partY = -partY - sprite.glyphWidths[(module << 1) + 1];
                transform ^= 1;
            }
            sprite.drawGlyph(GameCanvas.screenGraphics, module, x + partX, y + partY, transform);
        }
    }
}
