package T;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenusTest extends PhoneTest {

    Form menu(String command) throws Exception {
        list();
        ml.commandAction((Command) get(ml, command), ml.ChapterList);
        return (Form) waitScreen(Form.class);
    }

    void back(Form form) throws Exception {
        ml.commandAction((Command) get(ml, "cmdBack"), form);
    }

    /**
     * Items 0, 3 and 4 are read as the size choice, the hyphenation choice and the colour field,
     * so reordering the form breaks every caller.
     */
    Form settings(int size, int hyphenation, String color) throws Exception {
        Form form = menu("cmdSettings");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(size, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(hyphenation, true);
        ((TextField) form.get(4)).setString(color);
        back(form);
        return form;
    }

    @Test
    public void settingsBackAppliesThemKeepsOldColourOnBadOneAndSavesThem() throws Exception {
        Form form = settings(3, 0, "FF00FF");
        assertEquals("Настройки", form.getTitle());
        assertSame(ml.ChapterList, waitScreen(List.class));
        // The two low bits hold the size index, so choice 3 gives displayFlags & 3 == 3.
        assertEquals(3, I.displayFlags & 3);
        assertEquals(0, I.hyphenation);
        assertEquals(0xFF00FF, I.backgroundColor);

        settings(2, 1, "XYZ");
        assertEquals(2, I.displayFlags & 3);
        assertEquals(1, I.hyphenation);
        // XYZ is not a hex number, so the colour from the first pass must stay.
        assertEquals(0xFF00FF, I.backgroundColor);

        ml.commandAction((Command) get(ml, "cmdExit"), ml.ChapterList);
        // The fields are zeroed after exit, so only the stored values can bring 2, 1 and 0xFF00FF
        // back when a new BS is built.
        I.displayFlags = 0;
        I.hyphenation = 0;
        I.backgroundColor = 0;
        new BS(ml);
        assertEquals(2, I.displayFlags & 3);
        assertEquals(1, I.hyphenation);
        assertEquals(0xFF00FF, I.backgroundColor);
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturnsToChapterList() throws Exception {
        Form help = menu("cmdHelp");
        String text = ((StringItem) help.get(0)).getText();
        // The help text must name the %N and #N forms that the search box accepts.
        assertTrue(text.contains("%N") && text.contains("#N"));
        back(help);
        assertSame(ml.ChapterList, waitScreen(List.class));

        Form about = menu("cmdAbout");
        assertTrue(((StringItem) about.get(0)).getText().startsWith("Программа"));
        back(about);
        assertSame(ml.ChapterList, waitScreen(List.class));
    }

    @Test
    public void fireShowsInfoWithLineAndLineCountAndBackReturnsToReader() throws Exception {
        open(0);
        keys('9', -5);
        Form info = (Form) waitScreen(Form.class);
        assertEquals("Информация", info.getTitle());
        String text = ((StringItem) info.get(0)).getText();
        int line = line();
        int lines = lines();
        assertTrue(text, text.contains("Строка:\n  " + line + " (" + line * 100 / (lines - 1) + "%)"));
        assertTrue(text, text.contains("Всего строк:\n  " + lines + " ("));
        assertTrue(text, text.endsWith(I.scrollDelay + " мс"));
        back(info);
        assertSame(reader, waitScreen(BS.class));
    }
}
