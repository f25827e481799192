/*
 * Builds every resource as bytes in memory with DataOutputStream, which writes numbers big-endian,
 * and hands each result to write, which saves it under OUT. main creates OUT first and then runs
 * the generators one after another. An exception from any of them, such as a missing strings.txt,
 * stops main before the later files are written. strings.txt is the only file read. All other
 * content comes from the constants and tables below, and color gives each placeholder image a hue
 * from its index.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the string table "/s" from
 * tools/strings.txt (one entry a line, "\n" for a line break), the sprite definitions "/a", the
 * 32 sprite files, "/path", "/cfValue", the stages "/c", blank single-colour PNG placeholders and
 * empty MIDI tracks. Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * Relative to the working directory, so the tool must run from the project folder.
     */
    static final File OUT = new File("src/main/resources");

    /**
     * Order matters: sprites() treats indices 1 to 12 as enemies, 13 to 18 as bosses, 19 as the
     * explosion, 24 as the item and 31 as the portrait, and config() uses the same ranges.
     * SPRITE_SIZES must list its 32 sizes in the same order.
     */
    static final String[] SPRITES = {
            "player", "enemy1", "enemy2", "enemy3", "enemy4", "enemy5", "enemy6",
            "enemy7", "enemy8", "enemy9", "enemy10", "enemy11", "enemy12",
            "bo1", "bo2", "bo3", "bo4", "bo5", "bo6",
            "xr", "e_bo1", "e_bo2", "e_b", "laser", "item", "p_b", "p_fh", "p_man",
            "b_m", "p_b_b", "b_hint", "dialog"
    };
    // Width and height of each sprite's image
    static final int[][] SPRITE_SIZES = {
            {24, 28}, {22, 22}, {22, 22}, {24, 20}, {24, 20}, {26, 22}, {26, 22},
            {22, 26}, {22, 26}, {28, 24}, {28, 24}, {30, 26}, {30, 26},
            {64, 48}, {68, 50}, {72, 52}, {76, 54}, {80, 56}, {84, 58},
            {24, 24}, {6, 6}, {8, 8}, {6, 6}, {4, 16}, {12, 12}, {4, 8}, {12, 12}, {40, 8},
            {10, 10}, {8, 8}, {20, 20}, {80, 70}
    };
    /**
     * One length per stage. stages() spreads enemies over it and places the boss and trigger past
     * it, e.g. 0xb40 = 2880 for the first stage.
     */
    static final int[] STAGE_LENGTHS = {0xb40, 0xf00, 0x1400, 0x1900, 0x1e00, 0x2300};

    public static void main(String[] args) throws IOException {
        // The result is ignored; if the folder cannot be made, the first write throws.
        OUT.mkdirs();
        strings();
        sprites();
        paths();
        config();
        stages();
        images();
        // The MTrk length 4 counts the bytes that follow: delta time 0 and the end-of-track meta
        // event FF 2F 00.
        for (String name : new String[]{"menu_bgm", "game_start_star", "game_over", "game_title"}) {
            // Format 0, one track, 96 ticks a beat; the track holds only its end
            write(name + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
        }
    }

    static void strings() throws IOException {
        List<String> lines = Files.readAllLines(new File("tools/strings.txt").toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A 16-bit count, so only the low 16 bits of the line count are kept.
        out.writeShort(lines.size());
        for (String line : lines) {
            // The two characters backslash and n become '|'. writeUTF adds a 2-byte length and
            // throws if a line encodes to more than 65535 bytes.
            out.writeUTF(line.replace("\\n", "|"));
        }
        write("s", bytes.toByteArray());
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        // TYPE_INT_RGB has no alpha, so every placeholder is fully opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static Color color(int index) {
        // The hue steps 0.137 per index and wraps at 1, e.g. index 8 gives 1.096 % 1 = 0.096.
        return Color.getHSBColor((index * 0.137f) % 1f, 0.6f, 0.9f);
    }

    // Each sprite file: one module covering its single-colour image
    static void sprites() throws IOException {
        ByteArrayOutputStream defs = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(defs);
        // File "a" holds the count, then a zero byte and a 64-bit mask for every sprite, then each
        // sprite's frame and animation block from the second loop.
        a.writeShort(SPRITES.length);
        for (int i = 0; i < SPRITES.length; i++) {
            long mask = -1L;
            if (i >= 1 && i <= 12) {
                // Division binds before the multiplication by 3, so enemies pair up. For i = 5 and
                // i = 6, (i - 1) / 2 = 2 gives bit 6, the same bit as boss i = 15. Sprites not
                // covered by these ranges keep all bits set.
                mask = 1L << (i - 1) / 2 * 3;
            } else if (i >= 13 && i <= 18) {
                mask = 1L << (i - 13) * 3;
            }
            a.writeByte(0);
            a.writeLong(mask);
        }
        for (int i = 0; i < SPRITES.length; i++) {
            int width = SPRITE_SIZES[i][0];
            int height = SPRITE_SIZES[i][1];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Sprite file: a module count of 1, the module's x and y of 0, its width and height,
            // then the PNG length and bytes.
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(width);
            out.writeShort(height);
            byte[] image = png(width, height, color(i));
            out.writeInt(image.length);
            out.write(image);
            write(SPRITES[i], bytes.toByteArray());

            a.writeShort(0);
            // Half the shorter side minus one, at least 2. The 24x28 player gives 11; the 4x16
            // laser gives 1, raised to 2.
            a.writeInt(Math.max(2, Math.min(width, height) / 2 - 1));
            // One frame: the module centred, but for the portrait, whose origin is its corner
            a.writeByte(1);
            a.writeByte(1);
            a.writeByte(0);
            // Offsets are written as signed bytes. The widest centred sprite, at 84, gives -42,
            // which fits.
            a.writeByte(i == 31 ? 0 : -width / 2);
            a.writeByte(i == 31 ? 0 : -height / 2);
            a.writeByte(0);
            // Animations: five expressions for the portrait, three item types, six steps of the
            // explosion, one still state for the rest
            int animations = i == 31 ? 5 : i == 24 ? 3 : 1;
            // Index 19 is "xr", index 24 is "item", index 31 is "dialog".
            int steps = i == 19 ? 6 : 1;
            a.writeByte(animations);
            for (int j = 0; j < animations; j++) {
                a.writeByte(steps);
                for (int k = 0; k < steps; k++) {
                    a.writeByte(0);
                    // Each step is a zero byte and the value 2, except 12 for the portrait's
                    // fourth animation (j == 3).
                    a.writeByte(i == 31 && j == 3 ? 12 : 2);
                }
            }
        }
        write("a", defs.toByteArray());
    }

    // Path points: speed x and y (8 fraction bits), frames, then two unused shorts and bytes
    static void paths() throws IOException {
        // With 8 fraction bits, -128 is -0.5 a frame and 192 is 0.75. The third value is the frame
        // count.
        int[][][] paths = {
                {{0, -128, 1000}},
                {{192, -64, 40}, {-192, -64, 40}},
                {{0, -32, 60}, {0, -384, 600}},
                {{-128, -128, 50}, {128, -128, 50}},
        };
        // Written as a byte, so -1 is stored as 0xff.
        int[] loops = {-1, 0, -1, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(paths.length);
        for (int i = 0; i < paths.length; i++) {
            // Each path header: a zero short, the point count, the loop byte and a zero byte.
            out.writeShort(0);
            out.writeByte(paths[i].length);
            out.writeByte(loops[i]);
            out.writeByte(0);
            for (int[] point : paths[i]) {
                for (int j = 0; j < 5; j++) {
                    int value = j < 3 ? point[j] : 0;
                    // Written low byte first, unlike writeShort. -128 gives 0x80 then 0xff,
                    // because >> keeps the sign.
                    out.writeByte(value & 0xff);
                    out.writeByte(value >> 8 & 0xff);
                }
                out.writeByte(0);
                out.writeByte(0);
            }
        }
        write("path", bytes.toByteArray());
    }

    // Hit points and score of each kind
    static void config() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 90 entries of 4 bytes, 360 bytes in all; only kinds 1 to 18 are non-zero. Kind 5 gets 4
        // hit points and a score of 200; boss kind 15 gets 100 and 4000.
        for (int i = 0; i < 90; i++) {
            int hitPoints = 0;
            int score = 0;
            if (i >= 1 && i <= 12) {
                hitPoints = 2 + i / 2;
                score = 100 + i * 20;
            } else if (i >= 13 && i <= 18) {
                hitPoints = 60 + (i - 13) * 20;
                score = 3000 + (i - 13) * 500;
            }
            out.writeShort(hitPoints);
            out.writeShort(score);
        }
        write("cfValue", bytes.toByteArray());
    }

    static void record(DataOutputStream out, int kind, int param, int flags, int x, int y, int state,
            int x1, int y1, int x2, int y2) throws IOException {
        // Each record is eleven big-endian shorts, 22 bytes, always starting with 16.
        out.writeShort(16);
        out.writeShort(kind);
        out.writeShort(param);
        out.writeShort(flags);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(state);
        out.writeShort(x1);
        out.writeShort(y1);
        out.writeShort(x2);
        out.writeShort(y2);
    }

    /**
     * Six stages, three sections each, of which the game reads the first: the player (flag 0x10),
     * the enemies along the stage, the boss held back by flag 0x400, the trigger at the end, then
     * a section count of 0.
     */
    static void stages() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] ends = new int[18];
        for (int stage = 0; stage < 6; stage++) {
            int length = STAGE_LENGTHS[stage];
            int enemies = 20 + stage * 4;
            DataOutputStream out = new DataOutputStream(data);
            // The count covers the player, the enemies, the boss and the trigger.
            out.writeShort(enemies + 3);
            record(out, 0, -1, 0x10, 100, 179, 0, 0, 0, 0, 0);
            for (int i = 0; i < enemies; i++) {
                // Multiplying before dividing keeps the spacing exact. For stage 0, enemy 19 lands
                // at 420 + 19 * 2380 / 20 = 2681. x is (i * 53) % 150 plus 30, so it stays within
                // 30 to 179.
                int y = 420 + i * (length - 500) / enemies;
                int x = 30 + i * 53 % 150;
                // Each stage uses its own two enemy kinds, e.g. stage 2 alternates kinds 5 and 6.
                int kind = 1 + stage * 2 + i % 2;
                // The last four values form a box 20 units out from the enemy on each side, and
                // the second value cycles 0 to 3.
                record(out, kind, (i + stage) % 4, 0, x, y, 0, x - 20, y - 20, x + 20, y + 20);
            }
            // The boss's position in the section: the player is 0 and the enemies are 1 to
            // enemies.
            int boss = enemies + 1;
            record(out, 13 + stage, -1, 0x400, 105, length + 250, 0, 0, length + 200, 200, length + 300);
            // Kind 32 with the boss's index as its parameter, placed just beyond the boss.
            record(out, 32, boss, 0, 100, length + 310, 0, 0, length + 310, 200, length + 320);
            out.writeByte(0);
            // The offsets count from the start of the stage data, not the file. All three sections
            // of a stage share one end, so the second and third sections span no bytes.
            ends[stage * 3] = ends[stage * 3 + 1] = ends[stage * 3 + 2] = data.size();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is 2 + 18 * 4 = 74 bytes and comes before the stage data.
        out.writeShort(ends.length);
        for (int end : ends) {
            out.writeInt(end);
        }
        out.write(data.toByteArray());
        write("c", bytes.toByteArray());
    }

    static void image(String name, int width, int height, int index) throws IOException {
        write(name + ".png", png(width, height, color(index)));
    }

    static void images() throws IOException {
        image("logo_0", 120, 60, 1);
        image("logo_1", 120, 60, 2);
        image("loading_0", 40, 200, 3);
        image("loading_1", 28, 186, 4);
        image("loading_2", 28, 186, 5);
        // Seven soft key labels, one above the other
        image("options", 60, 112, 6);
        image("sound", 100, 200, 7);
        image("title", 240, 320, 8);
        image("anykey0", 30, 200, 9);
        image("anykey1", 26, 180, 10);
        // 23 entries, coloured with indices 11 to 33; menuItem1 continues at 34.
        int[][] menu = {
                {97, 180}, {40, 20}, {50, 30}, {24, 88}, {24, 88}, {200, 16}, {120, 20}, {60, 10},
                {10, 14}, {10, 14}, {16, 10}, {8, 80}, {60, 16}, {16, 14}, {70, 12}, {7, 7},
                {40, 14}, {40, 14}, {40, 14}, {8, 12}, {40, 14}, {40, 14}, {30, 14}
        };
        for (int i = 0; i < menu.length; i++) {
            image("menu_" + i, menu[i][0], menu[i][1], 11 + i);
        }
        // Seven icons across
        image("menuItem1", 140, 20, 34);
        image("menuItem2", 140, 20, 35);
        int[][] up = {
                {110, 150}, {15, 200}, {20, 100}, {30, 120}, {62, 50}, {8, 8}, {12, 12}, {12, 12},
                {12, 12}, {12, 12}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {6, 80},
                {16, 16}, {10, 320}, {120, 40}, {62, 50}
        };
        // 20 entries, coloured with indices 36 to 55, followed by the four hud images at 56 to 59.
        for (int i = 0; i < up.length; i++) {
            image("up_" + i, up[i][0], up[i][1], 36 + i);
        }
        int[][] hud = {{30, 320}, {8, 10}, {6, 6}, {16, 6}};
        for (int i = 0; i < hud.length; i++) {
            image("i_" + i, hud[i][0], hud[i][1], 56 + i);
        }
        image("shibaizi", 30, 200, 60);
        image("guiji", 20, 320, 61);
        for (int stage = 1; stage <= 6; stage++) {
            // The three layers of each stage take colour indices 63 to 68, 69 to 74 and 75 to 80.
            image("background" + stage + "_1", 30, 320, 62 + stage);
            image("background" + stage + "_2", 180, 320, 68 + stage);
            image("background" + stage + "_3", 30, 160, 74 + stage);
        }
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Replaces any existing file. try-with-resources closes the stream even if the write
        // fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(bytes);
        }
    }
}
