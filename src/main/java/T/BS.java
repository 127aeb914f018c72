/*
 * Displays a book chapter as word-wrapped, optionally hyphenated lines on a canvas, with paging,
 * bookmarks, search and timed auto-scroll. A worker thread started by start loads the chapter
 * resource into a char array and restores bookmarks and any saved line layout from a record store
 * named after the chapter. Line breaks are computed lazily by lineLength, which caches signed
 * per-line character counts. Paging, drawing and search walk that cache through lineIndex and
 * textOffset, which must move together. stop writes bookmarks, layout and global settings back to
 * record stores, and status blocks key input whenever it is positive.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own worker and command handler. Several methods synchronize on this instance, and
 * the worker waits on the same monitor so key handlers can wake it with notify.
 */
final class BS extends Canvas implements Runnable, CommandListener {
    private final ML midlet;
    private final SF font;
    /**
     * The running worker compares itself with this field on each loop pass, so clearing or
     * replacing it in stop or start ends that thread's loop.
     */
    private volatile Thread worker = null;

    /**
     * Usable line width in pixels. Layout places text between x=1 and textWidth-1.
     */
    private int textWidth;
    private int canvasHeight;
    private int textOffset;
    private int lineIndex;

    private final short bufferSize = 128;
    /**
     * Per-line character counts filled by lineLength. A negative value marks a line broken inside
     * a word, after which paint draws a hyphen. The array grows in steps of bufferSize.
     */
    private byte[] lineLengths = new byte[bufferSize];
    private int lineCapacity = bufferSize;
    /**
     * Number of lines laid out so far and the number of characters they cover. Layout resumes from
     * these values.
     */
    private int linesComputed = 0;
    private int charsComputed = 0;
    private byte lineHeight;
    /**
     * True only while the worker is inside wait, so key handlers call notify only when it is
     * waiting.
     */
    private boolean waiting = false;
    /**
     * Slot 0 holds the reading position written by stop. Slots 1 to 9 are set and recalled with
     * star or pound followed by a digit. Values are line indexes cut to 15 bits.
     */
    private char[] bookmarks = new char[10];
    /**
     * Set to 1 after star (store a bookmark) or 2 after pound (jump to a bookmark). The next key
     * consumes it.
     */
    private byte pendingKeyCommand = 0;
    // -1: switching to the next chapter
    // 0: normal state
    // 1 and above: loading (also used as the progress counter)
    // 2: saved line layout restored
    private int status = 1;
    /**
     * Pixel offset of the smooth-scroll animation within the current line, counting from 0 up to
     * lineHeight-1.
     */
    private int scrollTicks = 0;
    private String storeName;
    private Image readerIcon = null;
    private Image spareImage = null;
    /**
     * Off-screen image one line taller than the screen. During smooth auto-scroll it is rendered
     * once per line and then drawn shifted up by scrollTicks. Setting it to null forces a fresh
     * render.
     */
    private Image scrollBuffer = null;
    /**
     * Number of lines drawn by the last text paint, used for the scrollbar thumb length.
     */
    private int visibleLines = 0;

    private String tmpString = "";
    public byte chapter = 0;
    /**
     * Non-zero while auto-scroll is on; the worker loop polls it.
     */
    public byte autoScroll;
    private char[] text = null;
    private int textLength;

    /**
     * The numeric order of these kinds matters: lineLength tests kind <= kindSoft to mean a letter
     * and lastKind < kindPunct for the same purpose.
     */
    private final byte kindVowel = 0;
    private final byte kindConsonant = 1;
    private final byte kindSoft = 2;
    private final byte kindPunct = 3;
    private final byte kindNewline = 4;
    private final byte kindSpace = 5;
    private final byte kindOther = 6;
    private final String punctuation = ",.-!?:;\"''";
    private final String vowels = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
    private final String softSigns = "ьъйЬЪЙ";
    /**
     * Lookup for bytes 160 to 191, indexed by byte minus 160. loadText also reads entries from
     * index 32 for bytes 145 to 151.
     */
    private final String charTable = ""
        + "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
    
    BS(ML parent) {
        this.midlet = parent;
        // The casts cut the shared settings to char and byte ranges before the saved values below
        // replace them.
        I.scrollDelay = (char) I.scrollDelay;
        I.fullScreen = (byte) I.fullScreen;
        setFullScreenMode(I.fullScreen != 0);
        // Drops any alpha bits so the value is a 24-bit RGB color.
        I.backgroundColor = I.backgroundColor & 0x00FFFFFF;
        
        textWidth = getWidth() - 1;
        canvasHeight = getHeight();
        font = new SF(parent, 0, 0, textWidth + 1, canvasHeight);
            
        try {
            // Global settings live in a record store named "$" as one 12-byte record; a record of
            // any other length is ignored and current values stay. Bytes 0 and 1 hold the scroll
            // delay, low byte first, so 0xE8, 0x03 gives 232 + 3*256 = 1000. Bytes 9 to 11 hold
            // the color, also low byte first.
            RecordStore store = RecordStore.openRecordStore("$", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.enumerateRecords(null, null, true).nextRecord();
                if (record.length == 12) {
                    I.scrollDelay = (char) ((record[0] & 0xff) + ((record[1] & 0xff) << 8));
                    I.lightFlags = record[2];
                    I.hyphenation = record[3];
                    I.vibrate = record[4];
                    I.displayFlags = record[5];
                    I.scrollFlags = record[6];
                    I.fullScreen = record[7];
                    chapter = record[8];
                    I.backgroundColor = (record[9] & 0xff) + ((record[10] & 0xff) << 8) + ((record[11] & 0xff) << 16);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
                        
        // If the icon is missing, readerIcon stays null and the loading screen draws only text.
        try {
            this.readerIcon = Image.createImage("/Images/Reader.png");
        } catch (Exception e) {
        }
    }

    /**
     * Returns up to 50 characters of a chapter resource's first line. The three leading bytes are
     * the length header that loadText reads, so they are skipped. Reading stops at a zero byte,
     * end of stream (-1), a newline or 50 characters.
     */
    public String ReadTitle(String resName) throws Exception
    {    	
		InputStream is = this.getClass().getResourceAsStream(resName);
		
		StringBuffer sb = new StringBuffer();
		int ch;
		
		is.read();
		is.read();
		is.read();		
		ch = is.read();
		
		while (ch > 0 && sb.length() < 50) {
			
			// Bytes 192 and up map onto the Cyrillic block from 1040, so 192 becomes 1040 and 193
			// becomes 1041. Bytes 160 to 191 come from charTable.
			if (ch >= 192)
                ch = ch - 0xC0 + 1040;
            else if (ch >= 160)
                ch = charTable.charAt(ch - 160);
			
            if (ch == 10)
            	break;            
            
            sb.append((char)ch);
			
			ch = is.read();
		}
						
		is.close();
	
		return sb.toString();
    }

    /**
     * Loads a chapter resource into text and reports whether its trailing check bytes match. The
     * stream holds a 3-byte little-endian character count, one byte per character ended by a zero
     * byte or the count, then the check bytes. On any exception text holds the error message
     * followed by two newlines, so it is shown as the book, and the result stays true.
     */
    private boolean loadText(String resPath) {
        boolean isOriginal = true;
        text = null;
        textLength = 0;

        try {
            int sum = 0;
            InputStream in = this.getClass().getResourceAsStream(resPath);
            // For example, bytes 0x10, 0x27, 0x00 give 16 + 39*256 = 10000 characters. This local
            // shadows the field, which is set from text.length at the end.
            int textLength = in.read() + ((int) (in.read() & 0xff) << 8) + ((int) (in.read() & 0xff) << 16);
            text = new char[textLength];
            int i = 0;
            int ch;
            
            // When the loop ends, ch holds the byte that followed the last stored character, and
            // the check below compares that byte first.
            for (ch = in.read(); ch > 0 && i < textLength; ch = in.read()) {
                // The sum uses the raw byte values, before decoding.
                sum += ch;
                // Decoding matches ReadTitle, with one addition: bytes 145 to 151 take table
                // entries 32 to 38. Other bytes are kept as read.
                if (ch >= 192)
                    ch = (char) (ch - 0xC0 + 1040);
                else if (ch >= 160)
                    ch = charTable.charAt(ch - 160);
                else if (ch >= 145 && ch <= 151)
                    ch = charTable.charAt(ch - 145 + 32);
                text[i++] = (char) ch;
            }

            // Mixes the byte sum with a constant and the length, then expects its base-58 digits,
            // lowest first, in the bytes after the text. Each digit is written as the character 65
            // plus the digit, so 0 expects 'A' and 25 expects 'Z'. The first mismatch marks the
            // text as not original.
            for (sum ^= 0xDAC6C4A6 ^ textLength; sum > 0; sum /= 58) {
                if ((char) ch != (char) (sum % 58 + 65)) {
                    isOriginal = false;
                    break;
                }
                ch = (char) in.read();
            }

            in.close();

        } catch (Throwable e) {
        	// Show the error message instead of the text
            text = (e.getMessage() + "\n\n").toCharArray();
        }

        this.textLength = text.length;

        return isOriginal;

    }

    private boolean drawHelper(Graphics graphics, String format, int mode, int y) {
        return false;
    }

    /**
     * Draws the position bar along the right edge. A bufferY of 0 or less first blits the
     * smooth-scroll buffer at that offset; paint passes 1 when it drew straight to the screen. The
     * thumb spans lineIndex to lineIndex+visibleLines, scaled to canvasHeight-6 over at least one
     * line. With height 320, lineIndex 50, 20 visible lines and 201 lines, it runs from
     * 314*50/200+1 = 79 to 314*70/200+2 = 111.
     */
    private void drawScrollbar(Graphics graphics, int bufferY) {
        if (bufferY <= 0) {
        	graphics.drawImage(this.scrollBuffer, 0, bufferY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(10066380);
        graphics.fillRect(textWidth - 1, 0, 2, canvasHeight);
        int y = (canvasHeight - 6) * lineIndex / Math.max(1, linesComputed - 1) + 1;
        int h = (canvasHeight - 6) * (lineIndex + visibleLines) / Math.max(1, linesComputed - 1) + 2;
        graphics.setColor(16777215);
        graphics.fillRect(textWidth - 1, y, 2, h - y + 3);
        graphics.setColor(204);
        graphics.fillRect(textWidth - 1, y + 1, 2, h - y + 1);
    }

    /**
     * Draws either the text page or the loading screen. In smooth auto-scroll the page is rendered
     * into scrollBuffer only while scrollTicks is 0; later ticks just redraw the buffer shifted
     * up. The worker calls paint(null) to refresh the buffer after moving a line, and that call
     * returns before touching the screen.
     */
    public void paint(Graphics g) {
        Graphics buf = g;
        int h = canvasHeight;

        if (this.status == 0 && this.autoScroll > 0 && (I.scrollFlags & 0x04) != 0) {
            h += this.lineHeight;
            if (this.scrollBuffer == null) {
                this.scrollBuffer = Image.createImage(this.textWidth - 1, h);
                
            } else if (this.scrollTicks > 0) {
                drawScrollbar(g, -this.scrollTicks);

                return;
            }
            buf = this.scrollBuffer.getGraphics();
        }
        buf.setColor(I.backgroundColor);
        buf.fillRect(0, 0, textWidth + 1, h);
        buf.setColor(0);
        if (this.status == 0) {
            int offset = textOffset;
            this.visibleLines = 0;

            // Starts at half the leftover height so lines are centered vertically. With h 320 and
            // lineHeight 14, 12 pixels are spare, so y starts at 6 and 22 lines fit.
            for (int y = h % this.lineHeight >> 1; y + this.lineHeight <= h; y += this.lineHeight) {
                int lineLength = lineLength(this.lineIndex + this.visibleLines);
                // Zero means the end of the text.
                if (lineLength == 0)
                    break;

                int hyphen = lineLength < 0 ? 1 : 0;
                if (hyphen != 0)
                    lineLength = -lineLength;
                
                // A trailing newline counts in the line's length but is not drawn; offset still
                // moves past it.
                String line = new String(this.text, offset, lineLength - (this.text[offset + lineLength - 1] == '\n' ? 1 : 0));
                font.drawString(buf, line, 1, y);
                if (hyphen != 0) {
                    int x = font.stringWidth(line);
                    font.drawString(buf, "-", x + 1, y);
                }
                offset += lineLength;
                this.visibleLines++;
            }

            if (g == null)
                return;

            // Passes 1 when drawing went straight to the screen, so nothing is blitted, or 0 to
            // blit the freshly rendered buffer at the top.
            drawScrollbar(g, buf == g ? 1 : 0);
        } else {
            if (this.readerIcon != null) {
                buf.drawImage(this.readerIcon, 1, 8 + (this.lineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            
            font.drawString(buf, "BookReader", 18, 5);
            font.drawString(buf, this.midlet.strLoading, 2, 5 + this.lineHeight);
            if (this.text != null && this.textLength > 0) {
                buf.setColor(0);
                buf.drawRoundRect(3, this.lineHeight * 2 + 5 + 2, this.textWidth - 7, 9, 2, 2);
                buf.setColor(220);
                // During loading, status grows by the characters laid out. With textWidth 239 and
                // status 5000 of 20000 characters, the bar fills 229*5000/20000 = 57 pixels.
                buf.fillRect(5, this.lineHeight * 2 + 5 + 4, (this.textWidth - 10) * this.status / this.textLength, 6);
            }
        }
    }

    public void keyPressed(int code) {
        // Presses and auto-repeats share one handler.
        keyRepeated(code);
    }

    private synchronized void moveLines(int lines) {

        if (lines > 0) {
            while (lines > 0 && lineLength(this.lineIndex + 1) != 0) {
                this.textOffset += Math.abs(lineLength(this.lineIndex));
                this.lineIndex++;
                lines--;
            }

            if (lines > 0) {
                this.status = -1;
                
                try {
                	midlet.Next(); 
                } finally {
                	this.status = 1;
                }
            }
        } else {
            while (this.lineIndex > 0 && lines < 0) {
                this.lineIndex--;
                this.textOffset -= Math.abs(lineLength(this.lineIndex));
                lines++;
            }
        }
    }

    /**
     * The resource name also serves as the record store name and, parsed as a number, as the
     * chapter index.
     */
    public void ShowBook(String resPath) {
        this.storeName = resPath;
        
        this.start();
    }

    /**
     * Resets all reading and layout state and starts a new worker for the chapter named by
     * storeName. The name is parsed as a byte and chapter becomes that number minus one, so "3"
     * gives 2. Font size comes from the low two bits of displayFlags and fixes lineHeight, which
     * layout needs.
     */
    synchronized void start() {
        this.text = null;
        this.textLength = 0;
        this.textOffset = 0;
        this.lineIndex = 0;
        this.status = 1;
        this.lineLengths = new byte[bufferSize];
        this.lineCapacity = bufferSize;
        this.linesComputed = 0;
        this.charsComputed = 0;
        this.autoScroll = 0;
        this.chapter = (byte) (Byte.parseByte(this.storeName) - 1);
        this.font.setSize((byte) (I.displayFlags & 0x03));
        this.lineHeight = this.font.getHeight();        
        // Bookmarks are cleared here; the worker reloads them from the chapter's store.
        for (int i = bookmarks.length - 1; i >= 0; i--)
            bookmarks[i] = 0;
        
        this.worker = new Thread(this);
        this.worker.start();
    }
    
    /**
     * Ends the worker and saves state. The chapter store is deleted and rebuilt with a 20-byte
     * bookmark record, then, unless status is negative, an 11-byte layout header and the
     * lineLengths array. The "$" settings record is rewritten even when no worker was running.
     * Finally status returns to 1, so keys are ignored until the next load.
     */
    synchronized void stop() {
        if (this.worker != null) {
            this.autoScroll = 0;
            this.worker = null;
            
            try {
                // The current line becomes bookmark 0, which run restores on the next load.
                bookmarks[0] = (char) (this.lineIndex & 0x7FFF);
                
                try {
                    RecordStore.deleteRecordStore(this.storeName);
                } catch (Exception e) {
                }
                RecordStore store = RecordStore.openRecordStore(this.storeName, true);
                byte[] m = new byte[20];
                for (int i = bookmarks.length - 1; i >= 0; i--) {
                    char bookmark = bookmarks[i];
                    // Each bookmark takes two bytes, low byte first.
                    m[i * 2] = (byte) bookmark;
                    m[i * 2 + 1] = (byte) (bookmark >> 8);
                }
                
                store.addRecord(m, 0, m.length);

                // The header records the display flags and hyphenation the layout was built with,
                // then linesComputed, lineCapacity and charsComputed as 3-byte little-endian
                // values. Each of these counts must stay below 16777216.
                if (this.status >= 0) {
                    m[0] = I.displayFlags;
                    m[1] = I.hyphenation;
                    m[2] = (byte) (this.linesComputed & 0xFF);
                    m[3] = (byte) (this.linesComputed >> 8 & 0xFF);
                    m[4] = (byte) (this.linesComputed >> 16 & 0xFF);
                    m[5] = (byte) (this.lineCapacity & 0xFF);
                    m[6] = (byte) (this.lineCapacity >> 8 & 0xFF);
                    m[7] = (byte) (this.lineCapacity >> 16 & 0xFF);
                    m[8] = (byte) (this.charsComputed & 0xFF);
                    m[9] = (byte) (this.charsComputed >> 8 & 0xFF);
                    m[10] = (byte) (this.charsComputed >> 16 & 0xFF);

                    store.addRecord(m, 0, 11);
                    
                    // The lines array length is a multiple of bufferSize, so run can tell it from
                    // the 11- and 20-byte records by length alone.
                    store.addRecord(this.lineLengths, 0, this.lineLengths.length);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        try {
            try {
                RecordStore.deleteRecordStore("$");
            } catch (Exception e) {
            }

            RecordStore store = RecordStore.openRecordStore("$", true);

            // Uses the same 12-byte layout the constructor reads.
            byte[] m = new byte[12];
            m[0] = (byte) (I.scrollDelay & 0xFF);
            m[1] = (byte) (I.scrollDelay >> 8 & 0xFF);
            m[2] = I.lightFlags;
            m[3] = I.hyphenation;
            m[4] = I.vibrate;
            m[5] = I.displayFlags;
            m[6] = I.scrollFlags;
            m[7] = (byte) I.fullScreen;
            m[8] = this.chapter;
            m[9] = (byte) (I.backgroundColor & 0xFF);
            m[10] = (byte) (I.backgroundColor >> 8 & 0xFF);
            m[11] = (byte) (I.backgroundColor >> 16 & 0xFF);

            store.addRecord(m, 0, m.length);

            store.closeRecordStore();
        } catch (Exception e) {
        }
        status = 1;
        this.text = null;
        this.textLength = 0;
        System.gc();
    }

    /**
     * Only the thread stored in worker runs the body. Loading happens under the instance lock
     * while status stays positive, so key input is ignored. The auto-scroll loop follows and ends
     * once stop or start replaces worker. Any exception ends the thread silently.
     */
    public void run() {
        Thread thread = Thread.currentThread();

        try {
            if (thread == this.worker) {
                synchronized (this) {
                    this.repaint();
                    String fileName = "/".concat(this.storeName);

                    // If the check bytes do not match, the chapter is replaced by the midlet's
                    // strProtected text.
                    if (!this.loadText(fileName)) {
                        this.text = this.midlet.strProtected.toCharArray();
                        this.textLength = this.text.length;
                    }

                    try {
                        // Records are told apart by length. An 11-byte header is accepted only if
                        // it was saved with the current display flags and hyphenation. A 20-byte
                        // record holds the bookmarks, and anything else is taken as the cached
                        // lineLengths. A missing store throws and is ignored.
                        RecordStore settings = RecordStore.openRecordStore(this.storeName, false);
                        RecordEnumeration iterator = settings.enumerateRecords(null, null, true);

                        while (iterator.hasNextElement()) {
                            byte[] record = iterator.nextRecord();
                            switch (record.length) {
                                case 11:
                                    if (record[0] == I.displayFlags && record[1] == I.hyphenation) {
                                        this.linesComputed = (record[2] & 0xff) + ((record[3] & 0xff) << 8) + ((record[4] & 0xff) << 16);
                                        this.lineCapacity = (record[5] & 0xff) + ((record[6] & 0xff) << 8) + ((record[7] & 0xff) << 16);
                                        this.charsComputed = (record[8] & 0xff) + ((record[9] & 0xff) << 8) + ((record[10] & 0xff) << 16);
                                        this.status = 2;
                                    }
                                    break;
                                case 20:
                                    for (int i = this.bookmarks.length - 1; i >= 0; i--)
                                        this.bookmarks[i] = (char) ((record[i * 2] & 0xff) + ((record[i * 2 + 1] & 0xff) << 8));
                                    break;
                                default:
                                    this.lineLengths = record;
                            }
                        }
                        settings.closeRecordStore();
                    } catch (Exception e) {
                    }

                    // Without a restored layout, every line is computed now. status grows by each
                    // line's length to drive the progress bar, which is repainted every 100 lines.
                    if (this.status != 2) {
                        int length;
                        for (int i = 0; (length = lineLength(i)) != 0; i++) {
                            this.status += Math.abs(length);

                            if (i % 100 == 0)
                                this.repaint();
                        }
                    }

                    // Restores the saved position, clamped to the last laid-out line.
                    this.moveLines(Math.min(this.bookmarks[0], this.linesComputed - 1));
                    this.scrollTicks = 0;
                    this.scrollBuffer = null;

                    this.status = 0;
                    this.repaint();
                }
            }

            // scrollMode remembers the last autoScroll value seen, so the backlight flashes only
            // when auto-scroll changes to on.
            byte scrollMode = this.autoScroll;

            while (thread == this.worker) {
                if (this.autoScroll > 0) {
                    boolean smoothScroll = (I.scrollFlags & 0x04) != 0;

                    synchronized (this) {
                        if (this.autoScroll != scrollMode) {
                            if (this.autoScroll != 0 && (I.lightFlags & 0x01) != 0)
                                Display.getDisplay(this.midlet).flashBacklight(60000);

                            scrollMode = this.autoScroll;
                        }
                    	if (!smoothScroll || this.scrollTicks != 0) {
                            this.waiting = true;
                            // Smooth mode waits scrollDelay divided by the canvas height per
                            // pixel, at least 1 ms: a delay of 1000 on a 320-pixel screen gives 3
                            // ms per tick. Page mode waits the full delay. In smooth mode there is
                            // no wait while scrollTicks is 0, so the first tick of each line
                            // follows at once. A key handler's notify ends the wait early.
                            this.wait(smoothScroll ? Math.max(1, I.scrollDelay / this.canvasHeight) : I.scrollDelay);
                            this.waiting = false;
                       	}

                        if (this.autoScroll > 0) {
                            if (I.vibrate > 0 && !smoothScroll) {
                                try {
	                            	Display.getDisplay(this.midlet).vibrate(30);
                                } catch (Exception e) {
                                }
                            }
                            if (smoothScroll) {
                                // After lineHeight ticks the buffer has shifted a whole line. The
                                // view then advances one line and the buffer is re-rendered at
                                // offset 0.
                                if (++this.scrollTicks >= this.lineHeight) {
                                    this.scrollTicks = 0;
                                    this.moveLines(1);
                                    this.paint(null);
                                }
                                this.repaint();
                            } else {
                                // Page mode reuses the page-forward key. That handler clears
                                // autoScroll because scrolling was on, so it is set back to 1
                                // here.
                                keyRepeated(KEY_NUM9);
                                this.autoScroll = 1;
                            }
                        }
                    }
                } else {
                    scrollMode = this.autoScroll;
                    // Polls while auto-scroll is off.
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * BACK commands act as key -7, which leaves for the chapter list; every other command acts as
     * -6.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.BACK) {
            keyRepeated(-7);
        } else {
            keyRepeated(-6);
        }
    }

    /**
     * Main input handler, also called by the worker, by commandAction and by itself for game
     * actions. Keys are ignored while status is positive: during loading, search and the hand-off
     * to the next chapter. doRepaint records whether auto-scroll was on. Most keys then stop
     * scrolling and wake the worker, while keys 4 and 6 clear doRepaint so scrolling goes on.
     */
    public void keyRepeated(int keyCode) {
        if (this.status > 0)
            return;
        // A digit after star or pound selects bookmark slot 1 to 9, so star then 3 stores the
        // current line in slot 3. Star itself instead cancels auto-scroll and the backlight flash.
        // keyCode then becomes 0, so the switch only repaints.
        if (this.pendingKeyCommand != 0 && (keyCode == KEY_STAR || keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)) {
            if (keyCode == KEY_STAR) {
                Display.getDisplay(this.midlet).flashBacklight(0);
                this.autoScroll = 0;
                return;
            }
            if (this.pendingKeyCommand == 1) {
                this.bookmarks[keyCode - KEY_NUM1 + 1] = (char) (this.lineIndex & 0x7FFF);
            } else {
                this.lineIndex = 0;
                this.textOffset = 0;
                // Jumps by resetting to the top and moving forward, clamped to the last line.
                this.moveLines(Math.min(this.bookmarks[keyCode - KEY_NUM1 + 1], this.linesComputed - 1));
            }
            keyCode = 0;
        }
        this.pendingKeyCommand = 0;
        try {
            boolean doRepaint = this.autoScroll != 0;
            switch (keyCode) {
				// These codes open the info dialog with the position, line count, text length and
				// delay.
				case -5 :
				case -14 :
				case 20 :
				case -22 :
	                this.autoScroll = 0;
	                this.midlet.InfoDialog(this.lineIndex, this.linesComputed, this.textLength, I.scrollDelay);
	                break;
				case -6 :
				case -21 :
	                // While auto-scrolling, this key skips ahead without stopping: in smooth mode
	                // by one screen less one line. In both modes it then wakes the worker, which
	                // in page mode pages at once. When not scrolling, the case falls through to
	                // page-forward below.
	                if (doRepaint) {
	                    if ((I.scrollFlags & 0x04) != 0) {
	                        this.moveLines(this.canvasHeight / this.lineHeight - 1);
	                    }
	                    if (this.waiting) {
	                        synchronized (this) {
	                            notify();
	                        }
	                    }
	                    return;
	                }
	        	case KEY_NUM9 :
				case 2 :
				case -4 :
				case -13 :
	                // A page is the number of whole lines that fit the canvas, e.g. 320/14 = 22.
	                this.moveLines(this.canvasHeight / this.lineHeight);
	                break;
	            case 32 :
	            case -7 :
				case -20 :
	    			// Saves state and returns to the chapter list; the return skips the repaint
	    			// below.
	    			stop();
	                Display.getDisplay(this.midlet).setCurrent(this.midlet.ChapterList);
	                return;
	            case KEY_NUM3 :
				case 5 :
				case -12 :
				case -3 :
	                // Negation comes before division, which rounds toward zero, so -320/14 = -22,
	                // the same size as a forward page.
	                this.moveLines(-this.canvasHeight / this.lineHeight);
	                break;
				case KEY_NUM8 :
				case 6 :
				case -2 :
				case -11 :
	                this.moveLines(1);
	                break;
				case KEY_NUM2 :
				case 1 :
				case -1 :
				case -10 :
	                this.moveLines(-1);
	                break;
	            case 0 :
	                break;
	            case KEY_POUND :
	                this.pendingKeyCommand = 2;
	                break;
				case KEY_STAR :
	                this.pendingKeyCommand = 1;
	                break;
	            case KEY_NUM0 :
	                this.autoScroll = 0;
	                this.midlet.searchDialog();
	                break;
	            case KEY_NUM1 :
	                if (this.lineIndex > 0) {
	                    this.lineIndex = 0;
	                    this.textOffset = 0;
	                }
	                break;
	            case KEY_NUM4 :
	                // Raises the delay by 100 ms up to 65000; a char holds up to 65535, so this
	                // cannot wrap.
	                if (I.scrollDelay < 65000)
	                    I.scrollDelay = (char) (I.scrollDelay + 100);
	                doRepaint = false;
	                break;
	            case KEY_NUM5 :
	                // Toggles auto-scroll. Starting it advances at once by one line in smooth mode
	                // or one page otherwise. The early return skips the tail below, which would
	                // clear autoScroll again.
	                this.autoScroll = (byte) (doRepaint ? 0 : 1);
	                if (!doRepaint)
	                    this.moveLines((I.scrollFlags & 0x04) != 0 ? 1 : this.canvasHeight / this.lineHeight);
	                this.scrollTicks = 0;
	                this.scrollBuffer = null;
	                this.repaint();

	                return;
	            case KEY_NUM6 :
	                // Lowers the delay by 100 ms only while it is above 200, so this key never
	                // takes it below 101.
	                if (I.scrollDelay > 200)
	                    I.scrollDelay = (char) (I.scrollDelay - 100);
	                doRepaint = false;
	                break;
	            case KEY_NUM7 :
	                // Jumps to the last laid-out line.
	                this.moveLines(this.linesComputed - this.lineIndex - 1);
	                break;
				default :
					// Other codes fall back to game actions, mapped onto the digit keys above.
					// Codes with no matching action act as -7 and leave the reader.
					switch (getGameAction(keyCode)) {
			            case UP :
			        		keyRepeated(KEY_NUM2);
			                break;
			            case LEFT :
			            	keyRepeated(KEY_NUM3);
			                break;
			            case RIGHT :
			        		keyRepeated(KEY_NUM9);
			                break;
			            case DOWN : // Down
			        		keyRepeated(KEY_NUM8);
			                break;
			            case FIRE : // Fire
			        		keyRepeated(-5);
			                break;
			            default:
			        		keyRepeated(-7);
			        		break;
			        }

					return;
            }
            // After a key interrupts auto-scroll, the buffer is dropped so the next paint renders
            // from the new position.
            if (doRepaint) {
                this.scrollTicks = 0;
                this.scrollBuffer = null;
            }
            this.repaint();
            // Bit 1 of lightFlags lights the backlight for 60 seconds after each key; bit 0 does
            // the same when auto-scroll starts.
            if ((I.lightFlags & 0x02) != 0)
                Display.getDisplay(this.midlet).flashBacklight(60000);

            // Stops auto-scroll and wakes the worker so it sees the change without finishing its
            // delay.
            if (doRepaint) {
                this.autoScroll = 0;
                if (this.waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Losing the screen stops auto-scroll.
     */
    protected void hideNotify() {
        this.autoScroll = 0;
    }

    protected void showNotify() {
        this.repaint();
    }

    /**
     * Classifies a character for line breaking. Lists are checked in order, so a character found
     * in one list takes that kind. ASCII and basic Cyrillic letters not in a list are consonants.
     * Everything else, digits included, counts as space.
     */
    private byte charKind(char ch) {
        if (ch == 10)
            return this.kindNewline;
        
        if (this.vowels.indexOf(ch) >= 0)
            return this.kindVowel;
        
        if (this.softSigns.indexOf(ch) >= 0)
            return this.kindSoft;
            
        if (this.punctuation.indexOf(ch) >= 0)
            return this.kindPunct;
            
        // A-Za-z
        if (ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122)
            return this.kindConsonant;
            
        // А-Яа-я
        if (ch >= 1040 && ch <= 1071 || ch >= 1072 && ch <= 1103)
            return this.kindConsonant;
            
        return this.kindSpace;
    }

	// Количество символов строки
    private int lineLength(int line) {
        int result = 0;
        
        if (this.linesComputed > line) {
            result = this.lineLengths[line];

        } else {
            while (this.linesComputed <= line && this.charsComputed < this.textLength) {
                // Grows the cache by bufferSize entries when it is full.
                if (this.linesComputed >= this.lineCapacity) {
                    byte[] array = new byte[this.lineCapacity + bufferSize];

                    System.arraycopy(this.lineLengths, 0, array, 0, this.lineCapacity);
                    this.lineCapacity += bufferSize;
                    this.lineLengths = array;
                }
                this.lineLengths[this.linesComputed] = 0;
                int charOffset = this.charsComputed;
                int idx = 0;
                int splitIdx = 0;
                int x = 0;
                byte vowels = 0;
                byte consonants = 0;
                byte lastKind = this.kindSpace;
                int nextKind = 0;

                int spaceWidth = this.font.charWidth(' ');

                // x starts at 1 to match the left margin used in paint.
                for (x = 1; x < this.textWidth - 1 && 
                	charOffset + idx < this.textLength; idx++)
                {
                    char c = this.text[charOffset + idx];
                    byte kind = c == ' ' ? this.kindSpace : this.charKind(c);
                    if (kind == this.kindNewline) {
                        // The newline is included in this line's length.
                        splitIdx = ++idx;
                        break;
                    }                    
                    if (I.hyphenation > 0) {
                        switch (kind) {
                            case kindVowel: {
                                vowels++;
                                break;
                            }
                            case kindConsonant: {
                                consonants++;
                                // The count of consonants and vowels restarts at each split or
                                // space. Once a vowel has been seen, a split goes before a
                                // consonant that brings the consonant count to two and is followed
                                // by a vowel, or to four and is followed by any letter. For
                                // "книга", the г is the third consonant and а follows, so the line
                                // may break as "кни-" and "га".
                                if (vowels > 0 && 
                                	charOffset + idx + 1 < this.textLength &&
                                    (consonants > 1 &&
                                     (lastKind = this.charKind(this.text[charOffset + idx + 1])) == this.kindVowel || 
                                     consonants > 3 && lastKind < this.kindPunct)) 
                                {
                                    // The current consonant starts the next part, so counting
                                    // restarts at 1.
                                    consonants = 1;
                                    vowels = 0;
                                    splitIdx = idx;
                                }
                                break;
                            }
                            case kindSoft: {
                                consonants++;
                                break;
                            }
                            case kindSpace: {
                                splitIdx = idx;
                                vowels = 0;
                                consonants = 0;
                                break;
                            }
                            default:
                        }
                    }

                    int charWidth = c == ' ' ? spaceWidth : this.font.charWidth(c);
                    // A fitting space moves the split point past itself, so lines normally break
                    // after the last whole word.
                    if (x + charWidth <= this.textWidth - 1) {
                        x += charWidth;
                        if (kind == this.kindSpace) {
                            vowels = 0;
                            consonants = 0;
                            splitIdx = idx + 1;
                        }
                        continue;
                    }
                    // A word wider than the line is cut at the overflow point.
                    if (splitIdx == 0) {
                        splitIdx = idx;
                    }
                    break;
                }
                
                // The last line of the text takes all remaining characters.
                if (splitIdx == 0 || charOffset + idx >= this.textLength) {
                    splitIdx = idx;
                }
                
                boolean noSpace = false;
                // This check runs only when at least one more character follows the split. A space
                // at the split joins this line unless the character before it is a newline.
                // Otherwise, if letters sit on both sides, the length is stored negative, so paint
                // draws a hyphen.
                if (this.textLength > charOffset + splitIdx + 1) {
                    char c = this.text[charOffset + splitIdx];
                    byte kind = this.charKind(this.text[charOffset + splitIdx - 1]);
                    if (c == ' ' && kind != this.kindNewline) {
                        splitIdx++;

                    } else noSpace = kind <= this.kindSoft && this.charKind(c) <= this.kindSoft;
                }
                
                this.charsComputed += splitIdx;
                // The byte keeps the sign that marks a hyphen.
                this.lineLengths[this.linesComputed] = (byte) (noSpace ? -splitIdx : splitIdx);
                this.linesComputed++;
            }
            
            if (this.linesComputed > line)
                result = this.lineLengths[line];
        }
        return result;
    }

    /**
     * Uppercases characters for case-insensitive search. а to я shift down by 32 to А to Я, ё
     * becomes Ё, and the rest go through Character.toUpperCase.
     */
    private char toUpper(char ch) {
        return ch >= 'а' && ch <= 'я' ? (char) (ch - 32) : 
			(ch == 'ё' ? 'Ё' : Character.toUpperCase(ch));
    }

    /**
     * Handles search dialog input. A leading '%' jumps to that percentage of the lines, clamped to
     * 0 through 100, so "%50" with 201 lines moves to 200*50/100 = 100. A leading '#' jumps to
     * that line number. If the number doesn't parse, the whole string is searched as text.
     */
    public void findText(String str) {
        if (str.charAt(0) == '%' || str.charAt(0) == '#') {
            try {
            	int offset = Integer.valueOf(str.substring(1));
            	if (str.charAt(0) == '%')
            		offset = (this.linesComputed - 1) * (offset < 0 ? 0 : offset > 100 ? 100 : offset) / 100;
            		
            	this.lineIndex = 0;
            	this.textOffset = 0;
            	this.moveLines(offset);
            	return;
            	
			} catch (Exception e) {
			}
        }
        
        int length = str.length();
        String target = "";
        for (int i = 0; i < length; i++) {
            target = target.concat(String.valueOf(this.toUpper(str.charAt(i))));
        }
        // status doubles as the scan position, starting at the top of the screen. The search
        // therefore runs forward from the current page, and keys stay blocked until it ends.
        this.status = 1;
        boolean found = false;
        
        this.status = this.textOffset;
        while (this.status <= this.textLength - length) {
            found = true;
            for (int i = 0; i < length; i++) {
                if (this.toUpper(this.text[this.status + i]) != target.charAt(i)) {
                    found = false;
                    break;
                }
            }
            if (found)
                break;

            this.status++;
        }

        if (found) {
            int lineStart = this.textOffset;
            int lineLength;
            // Walks line ends from the current line until one passes the match index, then scrolls
            // so that line is at the top.
            for (int line = this.lineIndex; (lineLength = lineLength(line)) != 0; line++) {
                lineStart += Math.abs(lineLength);
                if (lineStart > this.status) {
                    moveLines(line - this.lineIndex);
                    break;
                }
            }
        } else {
            // When nothing is found, an alert is shown and the display then returns to this
            // canvas.
            Alert alert = new Alert(null, this.midlet.strNotFound, null,
                AlertType.INFO);
            Display.getDisplay(this.midlet).setCurrent(alert, this);
        }

        // Re-enables key input.
        this.status = 0;
        this.repaint();
    }
}
