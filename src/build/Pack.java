/*
 * Builds the game's binary resource files from text in the data directory named by the first
 * argument, and writes them to the directory named by the second. main reads resources.txt line by
 * line; each line names an output file, a byte offset, a slot length and a kind, and the kind
 * picks the encoder (sprite, strings, table or levels). Each encoded entry must fit its slot, and
 * it is copied into a per-file buffer that grows as slots are placed. main sets data before any
 * call to lines, and every file is written only after all lines are placed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs the game's resources from the plain text in src/main/data into the binary files that
 * GameScreen.readResource reads, each entry in its slot: java src/build/Pack.java DATA OUT.
 */
public class Pack {
    /** ARGB 4444 colours that the placeholders are filled with. */
    static final int[] COLOURS = {
        0xFFFF, 0xFF00, 0xF0F0, 0xF00F, 0xFFF0, 0xF0FF, 0xFF0F, 0xFF80,
        0xF888, 0xF080, 0xF808, 0xF008, 0xF088, 0xF840, 0xFF8C, 0xF8F0
    };

    /**
     * Directory that lines resolves names against; main assigns it before the first read.
     */
    static Path data;
    /**
     * Output file name to its bytes; each array is as long as the furthest offset plus length seen
     * for that name, and the TreeMap writes the files in name order.
     */
    static final Map<String, byte[]> files = new TreeMap<String, byte[]>();

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        for (String line : lines("resources.txt")) {
            // Fields: f[0] output file, f[1] offset, f[2] slot length, f[3] kind, then the kind's
            // own arguments.
            String[] f = line.trim().split("\\s+");
            int offset = Integer.parseInt(f[1]);
            int length = Integer.parseInt(f[2]);
            byte[] entry;
            if (f[3].equals("sprite")) {
                // A sprite line gives glyphs, cells, palettes, width and height in f[4..8] and
                // animation frame counts from f[9] on; exactly nine fields means no animations,
                // and fewer makes the size negative and throws.
                int[] anims = new int[f.length - 9];
                for (int i = 0; i < anims.length; i++) {
                    anims[i] = Integer.parseInt(f[9 + i]);
                }
                entry = sprite(num(f[4]), num(f[5]), num(f[6]), num(f[7]), num(f[8]), anims, false);
            } else if (f[3].equals("font")) {
                // A font is a fixed 127 glyphs over one cell with no animations; only palettes,
                // width and height come from the line.
                entry = sprite(127, 1, num(f[4]), num(f[5]), num(f[6]), new int[0], true);
            } else if (f[3].equals("strings")) {
                entry = strings(lines(f[4]));
            } else if (f[3].equals("table")) {
                entry = table(lines(f[4]));
            } else if (f[3].equals("levels")) {
                entry = levels(lines(f[4]), length);
            } else {
                // An unknown kind writes nothing, so its slot keeps zeros or whatever an earlier
                // line put there.
                entry = new byte[0];
            }
            // The check runs before any copy, so an oversized entry stops the build and no output
            // file is written.
            if (entry.length > length) {
                throw new IOException(f[0] + " @" + offset + ": " + entry.length + " bytes exceed the slot of " + length);
            }
            byte[] file = files.get(f[0]);
            // Growing keeps the earlier bytes and zero-fills the gap; for example a 100-byte file
            // with a new slot at 80 of length 40 becomes 120 bytes with bytes 0 to 99 kept.
            if (file == null || file.length < offset + length) {
                byte[] grown = new byte[offset + length];
                if (file != null) {
                    System.arraycopy(file, 0, grown, 0, file.length);
                }
                files.put(f[0], file = grown);
            }
            // Only entry.length bytes are copied, so the rest of the slot keeps its zeros, and a
            // later line whose slot overlaps overwrites the earlier bytes.
            System.arraycopy(entry, 0, file, offset, entry.length);
        }
        Files.createDirectories(out);
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Files.write(out.resolve(e.getKey()), e.getValue());
        }
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** The lines of a data file, without the comment lines (#) of files other than strings. */
    static List<String> lines(String name) throws IOException {
        // Files are read as ISO-8859-1, so each byte maps to one char and strings() writes the
        // same bytes back.
        List<String> all = Files.readAllLines(data.resolve(name), StandardCharsets.ISO_8859_1);
        // Only strings.txt keeps its comment and blank lines, so that line i of that file stays
        // string i, which is how Host.text looks strings up.
        if (!name.equals("strings.txt")) {
            all.removeIf(l -> l.startsWith("#") || l.trim().isEmpty());
        }
        return all;
    }

    /** GameScreen.readString's table: offset width 2, count, one offset a string, zero-ended text. */
    static byte[] strings(List<String> text) {
        // The header and the text are built apart because each offset is the body's size before
        // its string is added.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        head.write(2);
        be16(head, text.size());
        for (String s : text) {
            // Offsets count from the start of the text, after the 3 + 2n header bytes; for "ab"
            // and "c" the result is 02 00 02 00 00 00 03 61 62 00 63 00.
            be16(head, body.size());
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            body.write(b, 0, b.length);
            body.write(0);
        }
        byte[] b = body.toByteArray();
        head.write(b, 0, b.length);
        return head.toByteArray();
    }

    /** Whitespace-separated numbers as big-endian 16-bit values. */
    static byte[] table(List<String> text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : text) {
            for (String n : line.trim().split("\\s+")) {
                // Only the low 16 bits are kept, so -1 is written as FF FF.
                be16(out, Integer.parseInt(n));
            }
        }
        return out.toByteArray();
    }

    /**
     * Tables at their offsets: OFFSET TYPE VALUES, TYPE byte, short or int (big-endian), a value
     * N*K for K copies of N and A..B for the whole numbers from A to B.
     */
    static byte[] levels(List<String> text, int length) {
        // The output is always the full slot length; table bytes not named stay zero, and a table
        // that runs past the end throws.
        byte[] out = new byte[length];
        for (String line : text) {
            String[] f = line.trim().split("\\s+");
            int at = Integer.parseInt(f[0]);
            // Any type other than byte or short is written as 4 bytes.
            int size = f[1].equals("byte") ? 1 : f[1].equals("short") ? 2 : 4;
            for (int i = 2; i < f.length; i++) {
                int star = f[i].indexOf('*');
                int dots = f[i].indexOf("..");
                // A value without * or .. is a single number; for example "10 short 3*2 5..6"
                // writes 00 03 00 03 00 05 00 06 from offset 10.
                int from = Integer.parseInt(star >= 0 ? f[i].substring(0, star) : dots >= 0 ? f[i].substring(0, dots) : f[i]);
                int to = dots >= 0 ? Integer.parseInt(f[i].substring(dots + 2)) : from;
                int copies = star >= 0 ? Integer.parseInt(f[i].substring(star + 1)) : 1;
                // A range whose start is above its end writes nothing.
                for (int v = from; v <= to; v++) {
                    for (int c = 0; c < copies; c++) {
                        for (int b = size - 1; b >= 0; b--) {
                            // Most significant byte first, each byte the value shifted right by 8
                            // times its position.
                            out[at++] = (byte) (v >> 8 * b);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * A BitmapFont sprite: one frame a glyph, flat cells of colour index cell + 1, ARGB 4444
     * palettes of 4-bit pixels. Font glyphs sit at their top left, with frame 0's dx as the
     * spacing; other glyphs are centred.
     */
    static byte[] sprite(int glyphs, int cells, int palettes, int w, int h, int[] anims, boolean font) {
        // The stream is built section by section: cells, glyph frames, one frame a glyph, empty
        // records, animations, palettes, then the pixel data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 0);
        le16(out, 0x1000);
        le16(out, 0);
        le16(out, cells);
        for (int c = 0; c < cells; c++) {
            out.write(w);
            out.write(h);
        }
        le16(out, glyphs);
        for (int g = 0; g < glyphs; g++) {
            // Glyphs are spread evenly over the cells; a font has one cell, so every glyph uses
            // cell 0.
            out.write(g * cells / glyphs);
            // The offsets keep only their low byte, so a 16-pixel width writes -8 as F8.
            out.write(font ? (g == 0 ? 1 : 0) : -(w / 2));
            out.write(font ? 0 : -(h / 2));
            out.write(0);
        }
        le16(out, glyphs);
        for (int g = 0; g < glyphs; g++) {
            // Each frame holds one entry that points to the glyph of the same number.
            out.write(1);
            out.write(0);
            le16(out, g);
        }
        int records = 0;
        for (int a : anims) {
            records += a;
        }
        le16(out, records);
        // One zero record of 5 bytes for each animation frame, as many as the frame counts add up
        // to.
        for (int r = 0; r < records; r++) {
            out.write(new byte[5], 0, 5);
        }
        le16(out, anims.length);
        int first = 0;
        for (int a : anims) {
            out.write(a);
            out.write(0);
            // Each animation starts where the previous one ended; counts {3, 2} give starts 0 and
            // 3.
            le16(out, first);
            first += a;
        }
        le16(out, 0x4444);
        out.write(palettes);
        out.write(cells + 1);
        for (int p = 0; p < palettes; p++) {
            // Entry 0 of each palette is 0, fully transparent in ARGB 4444, so cell c uses colour
            // c + 1 of that palette.
            le16(out, 0);
            for (int c = 0; c < cells; c++) {
                // Each palette is the colour list rotated by 4 more, so palettes of one sprite
                // differ.
                le16(out, COLOURS[(c + 4 * p) % COLOURS.length]);
            }
        }
        le16(out, 0x1600);
        for (int c = 0; c < cells; c++) {
            // Indices run from 1 to 15 and then start again, so a sprite with more than 15 cells
            // reuses colours; cell 16 gets index 2.
            int index = c % 15 + 1;
            // Two 4-bit pixels a byte; with an odd width times height, the last pixel is dropped.
            le16(out, w * h / 2);
            for (int i = 0; i < w * h / 2; i++) {
                out.write(index << 4 | index);
            }
        }
        return out.toByteArray();
    }

    static void le16(ByteArrayOutputStream out, int v) {
        // write(int) keeps only the low 8 bits, so the low byte goes first and anything above 16
        // bits is lost.
        out.write(v);
        out.write(v >> 8);
    }

    static void be16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
