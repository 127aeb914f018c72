package T;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SF {
    private short[] offsets = null;
    private final String charTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";
    private Image glyphImage = null;
    private byte height;
    private final int clipWidth;
    private byte size;
    private final int x;
    private final int clipHeight;
    private Font font = null;
    private final ML owner;
    private final int y;

    public SF(ML owner, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.owner = owner;
        this.x = clipX;
        this.y = clipY;
        this.clipHeight = clipHeight;
        this.clipWidth = clipWidth;
        setSize((byte) 1);
    }

    /**
     * Slots: printable ASCII 32 to 126 map to 0 to 94, the 32 table characters to 95 to 126,
     * U+0410 to U+044F to 127 to 190 (1040 - 1040 + 32 + 95 = 127), and anything else to the
     * fallback slot 224, whose two zero offsets give it width 1.
     */
    private int charIndex(char c) {
        if (c < ' ' || c > '~') {
            if (c < '\u0410' || c > '\u044f') {
                if (c >= ' ') {
                    int idx = this.charTable.indexOf(c);
                    if (idx >= 0) {
                        return idx + 95;
                    }
                }
                return this.offsets.length - 2;
            }
            return ((c - 1040) + 32) + 95;
        }
        return c - 32;
    }

    public byte getHeight() {
        return this.height;
    }

    public byte getSize() {
        return this.size;
    }

    public void setSize(byte sz) {
        this.font = null;
        if (sz <= 1) {
            try {
                this.glyphImage = Image.createImage("" + sz + "");
                String widthData = sz == 0 ? "" : "";
                int cnt = widthData.length();
                int j = 0;
                this.offsets = new short[226];
                this.offsets[0] = 0;
                int i = 0;
                while (i < cnt) {
                    int w = widthData.charAt(i);
                    // Each width character packs two glyph widths, low nibble first: a value 0x53
                    // adds 3 and then 5 to the running offset.
                    this.offsets[j + 1] = (short) (this.offsets[j] + (w & 15));
                    this.offsets[j + 2] = (short) (this.offsets[j + 1] + ((w & 240) >> 4));
                    i++;
                    j += 2;
                }
                this.size = sz;
                // The image holds five glyph rows, so one row is a fifth of its height.
                this.height = (byte) (this.glyphImage.getHeight() / 5);
                return;
            } catch (Exception e) {
                sz = 1;
            }
        }
        this.size = sz == 0 ? 1 : sz;
        this.glyphImage = null;
        int style = (I.displayFlags & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, this.size == 1 ? Font.SIZE_SMALL : this.size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        this.height = (byte) (this.font.getHeight() - 1);
        this.offsets = new short[226];
        this.offsets[0] = 0;
        this.offsets[224] = 0;
        this.offsets[225] = 0;
        // Walks codes 32 to 255, sending 160 to 191 through the table and 192 and up into the
        // U+0410 range, so slots fill in ascending order and each end builds on the previous
        // start; codes 127 to 159 land on the fallback slot and are skipped. Widths are stored
        // minus one so that charWidth returns the font's width.
        for (char c = ' '; c <= '\u00ff'; c = (char) (c+1)) {
            char glyph = c;
            if (glyph >= 192) {
                glyph = (char) ((glyph - 192) + 1040);
            } else if (glyph >= 160) {
                glyph = this.charTable.charAt(glyph - 160);
            }
            int i2 = charIndex(glyph);
            if (i2 < this.offsets.length - 2) {
                this.offsets[i2 + 1] = (short) ((this.offsets[i2] + this.font.charWidth(glyph)) - 1);
            }
        }
    }

    public void drawString(Graphics g, String s, int x, int y) {
        if (this.glyphImage != null) {
            for (int i = 0; i < s.length(); i++) {
                int m = charIndex(s.charAt(i));
                int ofs = this.offsets[m];
                int width = this.offsets[m + 1] - ofs;
                // first glyph index of each row in the font image
                int[] rowStarts = {0, 44, 84, 127, 155};
                int row;
                // Scans from the last row down to find the glyph's row and makes its offset
                // relative to that row's first glyph; row 0 needs no shift because offsets[0] is
                // 0.
                for (row = 4; row > 0; row--) {
                    if (m >= rowStarts[row]) {
                        ofs -= this.offsets[rowStarts[row]];
                        break;
                    }
                }
                // The clip limits drawing to one glyph cell while the image is shifted so the
                // glyph lands at x; the advance leaves a one-pixel gap, matching charWidth.
                g.setClip(x, y, width, this.height);
                g.drawImage(this.glyphImage, x - ofs, y - (this.height * row), Graphics.TOP | Graphics.LEFT);
                x += width + 1;
            }
            g.setClip(this.x, this.y, this.clipWidth, this.clipHeight);
        } else {
            g.setFont(this.font);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int charWidth(char ch) {
        int m = charIndex(ch);
        return this.offsets[m + 1] - this.offsets[m] + 1;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }
}
