import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One picture sheet or font from a library entry: frames, animations made of frames, palettes,
 * and text drawn with the MIDP font. The art is not available, so a frame is a rectangle of its
 * size that is drawn blank, filled or outlined as its entry says.
 *
 * Entry layout read by load (little-endian; s16 is two bytes, low byte first):
 * <pre>
 * u8  font                       text font: 0 small, 1 medium, 2 large; +4 bold
 * u8  P, u8 K                    P palettes of K colours each (P 0 is read as 1)
 * P*K x { u8 r, u8 g, u8 b }     colour k of palette p is entry p*K+k
 * s16 w, s16 h, s16 ox, s16 oy, u8 look, u8 colour          default for unlisted frames
 * u8  R ; R x { u8 first, u8 last, s16 w, s16 h, s16 ox, s16 oy, u8 look, u8 colour }
 * u8  A ; A x { u8 n ; n x { u8 frame, u8 ticks } }         animations 0..A-1
 * </pre>
 * A frame drawn at (x, y) covers (x+ox, y+oy, w, h). look 0 draws nothing, 1 fills the
 * rectangle and 2 outlines it, in colour k of the current palette. Text uses colour 0.
 * A shorter entry keeps the defaults of what it leaves out; a null entry is all defaults.
 */
public class BarRenderer {
    /** Text colour of palette p when the entry gives none. */
    private static final int[] TEXT_COLORS = {
        0x000000, 0xFFFFFF, 0xFFDD49, 0xFFFFFF, 0xA0A0A0, 0xFF9933, 0xFFDD49,
        0xFFFFFF, 0xFF4040, 0xFFFFFF, 0x80E080, 0xFF4040, 0x60E0E0
    };

    /** Length of an animation the entry does not list. */
    private static final int DEFAULT_ANIMATION_LENGTH = 8;

    /** Width in pixels of the text last given to measureText. */
    static int measuredWidth;

    /** Target of the draws that take no Graphics; null follows GameCanvas.screenGraphics. */
    private static Graphics target;

    /** Number of palettes. */
    int paletteCount = 1;

    /** Per-font character data from the library; kept for the game, not read here. */
    byte[] sheet;

    private int palette;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int colorsPerPalette;
    private int[] colors;
    /** Records of 8 ints: first, last, w, h, ox, oy, look, colour; record 0 is the default. */
    private int[] frames = { 0, -1, 16, 16, -8, -8, 0, 0 };
    /** Per animation: frame, ticks, frame, ticks, ... */
    private byte[][] animations;

    /**
     * Reads the entry at data[off..]. Null data leaves the defaults: 16x16 blank frames and
     * animations of 8 one-tick steps.
     */
    void load(byte[] data, int off) {
        if (data == null) {
            return;
        }
        int p = off;
        try {
            // Bits 0 and 1 select the size; 3, like 0, gives small.
            int size = data[p++] & 3;
            int style = (data[p - 1] & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            font = Font.getFont(Font.FACE_SYSTEM, style,
                    size == 1 ? Font.SIZE_MEDIUM : size == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
            int palettes = data[p++] & 0xFF;
            int perPalette = data[p++] & 0xFF;
            // 0 palettes counts as 1 so the modulo in color never divides by zero. The colour
            // table is then empty and color falls back to TEXT_COLORS.
            paletteCount = palettes > 0 ? palettes : 1;
            int[] table = new int[palettes * perPalette];
            for (int i = 0; i < table.length; i++) {
                table[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
                p += 3;
            }
            colors = table;
            colorsPerPalette = perPalette;

            int[] record = new int[8];
            // last -1 keeps the default record from ever matching a frame by range; it is only the
            // fallback.
            record[1] = -1;
            p = readFrame(data, p, record);
            frames = record;
            int ranges = data[p++] & 0xFF;
            // Unread ranges start as first 1, last 0, an empty range, so a truncated entry leaves
            // them matching no frame.
            int[] all = new int[8 + ranges * 8];
            System.arraycopy(record, 0, all, 0, 8);
            for (int r = 1; r <= ranges; r++) {
                all[r * 8] = 1;
            }
            // Published before the ranges are read, so an entry cut short keeps the ranges read so
            // far.
            frames = all;
            for (int r = 1; r <= ranges; r++) {
                record = new int[8];
                record[0] = data[p++] & 0xFF;
                record[1] = data[p++] & 0xFF;
                p = readFrame(data, p, record);
                System.arraycopy(record, 0, all, r * 8, 8);
            }

            int anims = data[p++] & 0xFF;
            byte[][] list = new byte[anims][];
            animations = list;
            for (int a = 0; a < anims; a++) {
                int n = data[p++] & 0xFF;
                list[a] = new byte[n * 2];
                System.arraycopy(data, p, list[a], 0, n * 2);
                p += n * 2;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A truncated entry keeps what was read.
        }
    }

    /** Reads w, h, ox, oy, look, colour into record[2..7]; returns the position after them. */
    private static int readFrame(byte[] data, int p, int[] record) {
        for (int i = 2; i < 6; i++) {
            // Little-endian signed 16 bits: the low byte is masked and the high byte keeps its
            // sign. For example, bytes 0xF8 0xFF give -8.
            record[i] = (short) (data[p] & 0xFF | data[p + 1] << 8);
            p += 2;
        }
        record[6] = data[p++] & 0xFF;
        record[7] = data[p++] & 0xFF;
        return p;
    }

    /** Selects the palette for later frame and text draws. */
    void setPalette(int palette) {
        this.palette = palette;
    }

    int getPalette() {
        return palette;
    }

    /** Prepares palette pal for frames first..last (-1: to the end); nothing to prepare here. */
    void setRegion(int pal, int first, int last, int unused) {
    }

    /** Releases the entry data once prepared; nothing is held here. */
    void reset() {
    }

    /** Offset of frame's record in frames: the listed range holding it, else the default. */
    private int record(int frame) {
        // Searches from the last range down, so a later range wins over an earlier one that
        // overlaps it; r stops above 0, leaving record 0 as the fallback.
        for (int r = frames.length - 8; r > 0; r -= 8) {
            if (frame >= frames[r] && frame <= frames[r + 1]) {
                return r;
            }
        }
        return 0;
    }

    /** Width in pixels of frame, at least 1. */
    int getWidth(int frame) {
        int w = frames[record(frame) + 2];
        return w > 0 ? w : 1;
    }

    /** Height in pixels of frame, at least 1. */
    int getHeight(int frame) {
        int h = frames[record(frame) + 3];
        return h > 0 ? h : 1;
    }

    /** Colour k of the current palette; the default text colours when the entry has none. */
    private int color(int k) {
        if (colors == null || k >= colorsPerPalette || colors.length == 0) {
            // Masking the sign bit keeps the index non-negative for a negative palette.
            return TEXT_COLORS[(palette & 0x7FFFFFFF) % TEXT_COLORS.length];
        }
        int p = (palette & 0x7FFFFFFF) % paletteCount;
        return colors[p * colorsPerPalette + k];
    }

    /** Draws frame with its offset from (x, y); flags bit 0 mirrors it across x, bit 1 across y. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        int r = record(frame);
        int look = frames[r + 6];
        if (g == null || look == 0) {
            return;
        }
        int w = frames[r + 2];
        int h = frames[r + 3];
        // Mirroring reflects the rectangle about x. With ox -8, w 16 and x 100, the left edge is
        // 92 both plain and mirrored: 100 + 8 - 16.
        int left = (flags & 1) != 0 ? x - frames[r + 4] - w : x + frames[r + 4];
        int top = (flags & 2) != 0 ? y - frames[r + 5] - h : y + frames[r + 5];
        // The caller's colour is restored after the draw.
        int saved = g.getColor();
        g.setColor(color(frames[r + 7]));
        if (look == 1) {
            g.fillRect(left, top, w, h);
        } else {
            // drawRect covers width+1 pixels, so w - 1 outlines exactly w.
            g.drawRect(left, top, w - 1, h - 1);
        }
        g.setColor(saved);
    }

    /** paintFrame on the drawing target. */
    void paintFrame(int frame, int x, int y, int flags) {
        paintFrame(target(), frame, x, y, flags);
    }

    /** Number of steps of animation anim. */
    int animationLength(int anim) {
        byte[] a = animation(anim);
        return a != null ? a.length / 2 : DEFAULT_ANIMATION_LENGTH;
    }

    /** Ticks that step aframe of animation anim lasts, at least 1. */
    int frameDuration(int anim, int aframe) {
        byte[] a = animation(anim);
        if (a == null || aframe < 0 || aframe * 2 >= a.length) {
            return 1;
        }
        int ticks = a[aframe * 2 + 1] & 0xFF;
        return ticks > 0 ? ticks : 1;
    }

    /** The listed, non-empty animation anim, or null. */
    private byte[] animation(int anim) {
        if (animations == null || anim < 0 || anim >= animations.length) {
            return null;
        }
        return animations[anim].length > 0 ? animations[anim] : null;
    }

    /** Draws step aframe of animation anim; an unlisted animation draws nothing. */
    void drawAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        byte[] a = animation(anim);
        if (a != null && aframe >= 0 && aframe * 2 < a.length) {
            paintFrame(g, a[aframe * 2] & 0xFF, x, y, flags);
        }
    }

    /** drawAnimationFrame on the drawing target. */
    void drawAnimationFrame(int anim, int aframe, int x, int y, int flags) {
        drawAnimationFrame(target(), anim, aframe, x, y, flags);
    }

    /**
     * Sets the target of the draws that take no Graphics. Passing the current screenGraphics
     * means "follow screenGraphics", so a layer drawn while it points at the back buffer goes there.
     */
    static void setGraphics(Graphics g) {
        // Storing null rather than the current screenGraphics means a later change of
        // screenGraphics is followed.
        target = g == GameCanvas.screenGraphics ? null : g;
    }

    /** The stored target, for a later setGraphics; null while following screenGraphics. */
    static Graphics takeTarget() {
        return target;
    }

    private static Graphics target() {
        return target != null ? target : GameCanvas.screenGraphics;
    }

    /** Pixels from one line of text to the next. */
    int lineHeight() {
        return font.getHeight();
    }

    /** Width of s[from..to) without its ^n palette codes. */
    private int textWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            // A '^' followed by a digit takes no width; a lone '^' is measured like any character.
            if (c == '^' && i + 1 < to && isDigit(s.charAt(i + 1))) {
                i++;
            } else {
                w += font.charWidth(c);
            }
        }
        return w;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Stores the width of s in measuredWidth. */
    void measureText(String s) {
        measuredWidth = s == null ? 0 : textWidth(s, 0, s.length());
    }

    /**
     * Draws s[from..to) with its left top at (x, y), starting in palette pal; each ^n switches to
     * palette n. A one-pixel outline, black around light text and light grey around dark text,
     * keeps it readable on any ground.
     */
    private void drawRun(Graphics g, String s, int from, int to, int x, int y, int pal) {
        int savedPalette = palette;
        int savedColor = g.getColor();
        Font savedFont = g.getFont();
        g.setFont(font);
        palette = pal;
        int start = from;
        // i runs up to and including to, so the last run is drawn when the end is reached.
        for (int i = from; i <= to; i++) {
            // A '^' with no digit before to is not a code and is drawn as text.
            boolean code = i + 1 < to && s.charAt(i) == '^' && isDigit(s.charAt(i + 1));
            if (i == to || code) {
                if (i > start) {
                    int color = color(0);
                    int r = color >> 16 & 0xFF;
                    int gr = color >> 8 & 0xFF;
                    int b = color & 0xFF;
                    // Weights 3, 6 and 1 sum to 10, so the score runs 0..2550. Above 1000 counts
                    // as light text and gets a black outline; grey (100,100,100) scores exactly
                    // 1000 and gets the light grey outline.
                    g.setColor(r * 3 + gr * 6 + b > 1000 ? 0x000000 : 0xC0C0C0);
                    for (int d = 0; d < 4; d++) {
                        // Java's % keeps the sign, so d 0..3 gives offsets (-1,0), (0,-1), (1,0),
                        // (0,1): the four neighbours.
                        g.drawSubstring(s, start, i - start, x + (d - 1) % 2, y + (d - 2) % 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(color);
                    g.drawSubstring(s, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                    // Advances by the width without codes, matching what was drawn.
                    x += textWidth(s, start, i);
                }
                if (code) {
                    // Only one digit is read, so "^12" selects palette 1 and draws "2".
                    palette = s.charAt(i + 1) - '0';
                    i++;
                    start = i + 1;
                }
            }
        }
        palette = savedPalette;
        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    /** Palette in force at position end of s, after the ^n codes before it. */
    private int paletteAt(String s, int end) {
        int pal = palette;
        // Scans from the start of s, not of the line, so codes on earlier lines carry over.
        for (int i = 0; i + 1 < end; i++) {
            if (s.charAt(i) == '^' && isDigit(s.charAt(i + 1))) {
                pal = s.charAt(i + 1) - '0';
                i++;
            }
        }
        return pal;
    }

    /** Draws s[from..to) at (x, y) placed by the horizontal part of anchor. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor, int pal) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving can leave centred text a pixel to the left.
            x -= textWidth(s, from, to) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s, from, to);
        }
        drawRun(g, s, from, to, x, y, pal);
    }

    /** Top of a block of the given height placed at y by the vertical part of anchor. */
    private int top(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - font.getBaselinePosition();
        }
        return y;
    }

    /** Draws one line of s at (x, y) by anchor (Graphics constants, VCENTER allowed). */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (g == null || s == null) {
            return;
        }
        drawLine(g, s, 0, s.length(), x, top(y, font.getHeight(), anchor), anchor, palette);
    }

    /** drawText on the drawing target. */
    void drawText(String s, int x, int y, int anchor) {
        drawText(target(), s, x, y, anchor);
    }

    /**
     * Breaks s into lines no wider than maxWidth, at spaces and '\n' (a longer word is cut).
     * Returns {lines, start0, end0, start1, end1, ...}.
     */
    short[] wrapText(String s, int maxWidth, int unused) {
        if (s == null) {
            s = "";
        }
        int len = s.length();
        // Room for 8 lines at first; the table doubles when full.
        short[] table = new short[1 + 2 * 8];
        int lines = 0;
        int start = 0;
        // lines == 0 makes an empty string still give one line, spanning 0..0.
        while (start < len || lines == 0) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            while (end < len && s.charAt(end) != '\n') {
                char c = s.charAt(end);
                if (c == '^' && end + 1 < len && isDigit(s.charAt(end + 1))) {
                    end += 2;
                    continue;
                }
                int cw = font.charWidth(c);
                // end > start lets a line keep at least one character even when wider than
                // maxWidth, so every pass makes progress.
                if (width + cw > maxWidth && end > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                width += cw;
                end++;
            }
            int next = end;
            if (end < len && s.charAt(end) == '\n') {
                next = end + 1;
            } else if (end < len && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            if (1 + 2 * lines + 2 > table.length) {
                short[] bigger = new short[table.length * 2];
                System.arraycopy(table, 0, bigger, 0, table.length);
                table = bigger;
            }
            // Positions are stored as shorts, so they hold only for strings up to 32767
            // characters.
            table[1 + 2 * lines] = (short) start;
            table[2 + 2 * lines] = (short) end;
            lines++;
            start = next;
            // Spaces at the start of the next line are skipped.
            while (start < len && s.charAt(start) == ' ') {
                start++;
            }
            // Stops after a trailing '\n' without adding an empty line, so "a\n" gives one line.
            if (start >= len) {
                break;
            }
        }
        table[0] = (short) lines;
        return table;
    }

    /** Number of lines in a wrapText table. */
    int countLines(String s, short[] table) {
        return table == null ? 0 : table[0];
    }

    /**
     * Draws lines first..first+lines-1 (lines -1: all) of s on the drawing target, broken as
     * table says (made by wrapText, maybe for a longer text). anchor places each line across and
     * the whole block up and down; ^n palettes carry over from line to line.
     */
    void drawWrapped(String s, short[] table, int x, int y, int first, int lines, int anchor, boolean unused) {
        Graphics g = target();
        if (g == null || s == null || table == null) {
            return;
        }
        int total = table[0];
        // A negative count, or one that runs past the table, draws through to the last line.
        if (lines < 0 || first + lines > total) {
            lines = total - first;
        }
        int lh = lineHeight();
        int len = s.length();
        // The whole block's height places it vertically, not each line.
        y = top(y, lines * lh, anchor);
        for (int i = first; i < first + lines; i++) {
            // Clamped into s, because the table may have been made for a longer text.
            int from = Math.min(Math.max(table[1 + 2 * i], 0), len);
            int to = Math.min(Math.max(table[2 + 2 * i], from), len);
            drawLine(g, s, from, to, x, y, anchor, paletteAt(s, from));
            y += lh;
        }
    }

    /** drawWrapped of UTF-8 text. */
    void drawWrapped(byte[] utf8, short[] table, int x, int y, int first, int lines, int anchor, boolean unused) {
        if (utf8 == null) {
            return;
        }
        String s;
        try {
            s = new String(utf8, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = new String(utf8);
        }
        drawWrapped(s, table, x, y, first, lines, anchor, unused);
    }

    /** Draws a whole page of s on the drawing target, broken to 220 pixels. */
    void drawPageText(String s, int x, int y, int anchor) {
        drawWrapped(s, wrapText(s, 220, 0), x, y, 0, -1, anchor, false);
    }
}
