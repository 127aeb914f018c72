/*
 * Exercises the reader screen through key presses and the search box, and reads its private state
 * by reflection: lineIndex and linesComputed for position, lineLengths for layout, textOffset for
 * search hits, and waiting for the autoscroll thread. Each test opens a chapter with open, which
 * waits for status 0, so keys act on a finished layout. Tests that exit then build a new BS to
 * check what was stored.
 */
package T;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ReaderTest extends PhoneTest {

    int page() throws Exception {
        // Counts whole lines per screen by integer division, so 176 / 13 gives 13.
        return num(reader, "canvasHeight") / num(reader, "lineHeight");
    }

    byte[] layout() throws Exception {
        // The lengths array may be longer than the lines laid out, so it is cut to linesComputed.
        // A negative length marks a hyphenated line.
        return Arrays.copyOf((byte[]) get(reader, "lineLengths"), lines());
    }

    @Test
    public void startShowsSplashThenChapterTitlesUpToFirstMissingChapter() throws Exception {
        waitFor(() -> current() != null);
        assertTrue(current() instanceof Splash);
        List list = (List) waitScreen(List.class);
        assertSame(ml.ChapterList, list);
        assertEquals(2, list.size());
        assertEquals("Глава 1. Утро у старого маяка", list.getString(0));
        assertEquals("Глава 2. Дорога через лес", list.getString(1));
    }

    @Test
    public void openingLaysOutLinesHyphenatedBySyllablesOrWords() throws Exception {
        I.hyphenation = 0;
        open(0);
        // More than two pages are needed so the page keys below have room to move.
        assertTrue(lines() > 2 * page());
        byte[] byWords = layout();
        int laidOut = 0;
        for (byte length : byWords) {
            assertTrue(length > 0);
            laidOut += length;
        }
        // chapter 1 ends without a newline: its last line is laid out too
        assertEquals(num(reader, "textLength"), laidOut);

        // the layout saved with the other mode must not be reused, nor its last line lead out of the chapter
        keys('7', -7);
        I.hyphenation = 1;
        open(0);
        byte[] bySyllables = layout();
        // Breaking words by syllables packs more text into each line, so fewer lines result.
        assertTrue(bySyllables.length < byWords.length);
        assertEquals(0, reader.chapter);
        // '7' left the position on the last line, and reopening chapter 0 must restore it there.
        assertEquals(lines() - 1, line());
        int hyphenated = 0;
        for (byte length : bySyllables) {
            hyphenated += length < 0 ? 1 : 0;
        }
        assertTrue(hyphenated > 0);
    }

    @Test
    public void keysMoveByPageLineStartEndThenNextChapterThenExit() throws Exception {
        open(0);
        int page = page();
        // '9' moves a page, '8' and '2' move a line down and up, '3' and '1' go to the start, and
        // '7' goes to the last line.
        keys('9');
        assertEquals(page, line());
        keys('8');
        assertEquals(page + 1, line());
        keys('2');
        assertEquals(page, line());
        keys('3');
        assertEquals(0, line());
        keys('9', '9', '1');
        assertEquals(0, line());
        keys('7');
        assertEquals(lines() - 1, line());

        // Moving a line down from the last line opens the next chapter and selects it in the list,
        // and the same move in the last chapter ends the MIDlet.
        keys('8');
        waitLoaded();
        assertEquals(1, ml.ChapterList.getSelectedIndex());
        assertEquals(1, reader.chapter);
        assertEquals(0, line());

        keys('7', '8');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != ml);
    }

    @Test
    public void starDigitSetsBookmarkAndHashDigitReturnsToIt() throws Exception {
        open(0);
        // The bookmark goes in slot 3 at line page + 1. '1' then moves away so the jump back can
        // be seen.
        keys('9', '8', '*', '3');
        int marked = line();
        keys('1');
        assertEquals(0, line());
        keys('#', '3');
        assertEquals(marked, line());
    }

    void find(String what) throws Exception {
        // '0' opens a TextBox, and the string is then submitted with cmdFind, as the user would.
        keys('0');
        TextBox box = (TextBox) waitScreen(TextBox.class);
        box.setString(what);
        ml.commandAction((Command) get(ml, "cmdFind"), box);
    }

    @Test
    public void searchFindsWordIgnoringCyrillicCaseOrSaysNotFoundAndJumpsByPercentOrLine() throws Exception {
        open(1);
        String text = new String((char[]) get(reader, "text"));
        int at = text.indexOf("ёлки");
        find("ЁЛКИ");
        int offset = num(reader, "textOffset");
        assertTrue(line() > 0);
        // The hit must lie within the current line's span. abs is needed because hyphenated lines
        // store negative lengths.
        assertTrue(offset <= at && at < offset + Math.abs(layout()[line()]));

        find("кенгуру");
        Alert alert = (Alert) waitScreen(Alert.class);
        assertEquals(ml.strNotFound, alert.getString());
        assertEquals(offset, num(reader, "textOffset"));

        find("%50");
        assertEquals((lines() - 1) / 2, line());
        find("%200");
        assertEquals(lines() - 1, line());
        find("#5");
        assertEquals(5, line());
    }

    @Test
    public void fiveStartsAndStopsAutoscrollFourAndSixChangeItsDelay() throws Exception {
        open(0);
        int delay = I.scrollDelay;
        // '4' adds 100 ms and '6' takes 100 ms off, so two presses of '6' leave the delay 100
        // below the start.
        keys('4');
        assertEquals(delay + 100, I.scrollDelay);
        keys('6', '6');
        assertEquals(delay - 100, I.scrollDelay);

        I.scrollDelay = 300;
        keys('5');
        assertEquals(1, reader.autoScroll);
        final int first = line();
        assertEquals(page(), first);
        // stop while the scroller waits, not while it turns a page
        waitFor(() -> line() > first && (Boolean) get(reader, "waiting"));
        keys('5');
        assertEquals(0, reader.autoScroll);
        final int stopped = line();
        // 700 ms is more than two 300 ms delays, so a step that was still running would show.
        Thread.sleep(700);
        assertEquals(stopped, line());

        // smooth scrolling with a delay shorter than the screen is high
        I.scrollFlags = 4;
        I.scrollDelay = 100;
        keys('5');
        waitFor(() -> line() > stopped + 3);
        keys('5', '1');
        Thread.sleep(700);

        // the left soft key turns the page at once; a line key stops scrolling and wakes the scroller
        I.scrollFlags = 0;
        // A one-minute delay keeps the scroller waiting, so only the soft key can move the page.
        I.scrollDelay = 60000;
        keys('5');
        final int started = line();
        waitFor(() -> (Boolean) get(reader, "waiting"));
        keys(-6);
        waitFor(() -> line() == started + page());
        waitFor(() -> (Boolean) get(reader, "waiting"));
        keys('8');
        assertEquals(0, reader.autoScroll);
        waitFor(() -> !(Boolean) get(reader, "waiting"));
    }

    @Test
    public void backSavesPositionAndBookmarksExitSavesSettingsInRecordStores() throws Exception {
        open(1);
        keys('9', '8', '*', '4');
        int position = line();
        int count = lines();
        // Key -7 is expected to return to the chapter list. Reopening chapter 1 must then restore
        // both the position and the line count.
        keys(-7);
        assertSame(ml.ChapterList, waitScreen(List.class));

        keys('1');
        open(1);
        assertEquals(position, line());
        assertEquals(count, lines());
        keys('1', '#', '4');
        assertEquals(position, line());

        keys('4', -7);
        int delay = I.scrollDelay;
        ml.commandAction((Command) get(ml, "cmdExit"), ml.ChapterList);
        // The delay is zeroed so that only the stored value can restore it in the new BS, which
        // must also reopen chapter 1.
        I.scrollDelay = 0;
        assertEquals(1, new BS(ml).chapter);
        assertEquals(delay, I.scrollDelay);
    }

    @Test
    public void fontMeasuresCp1251LettersBeyondAsciiByTheirGlyphs() throws Exception {
        SF font = new SF(ml, 0, 0, 176, 176);
        Font system = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (char c : "ёЁ№Жя".toCharArray()) {
            // Each of these letters must be as wide as in the system's small proportional font.
            assertEquals(system.charWidth(c), font.charWidth(c));
        }
    }
}
