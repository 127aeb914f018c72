/*
 * Drives the application: on first start it fills a chapter list from numbered resources, then
 * routes each command to the chapter list, help, about, settings, search and info screens. The
 * reader field is both a screen and its own command listener; ML hands it chapter names as 1-based
 * number strings and returns to it from the search and info screens. Settings live in the static
 * fields of I, copied into a form when it opens and written back when that form is left with the
 * back command. Screens are told apart by their title objects, so each title must be the same
 * String later compared with ==.
 */
package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {
    public final boolean isColor = true;
    public final boolean isLight = false;
    public final boolean bPr = true;
    public final boolean bRg = true;
    public final boolean bRu = true;
    public final boolean bImg = false;
    /**
     * Built in the field initializer with this MIDlet, so it exists before the constructor runs
     * and before startApp reads its chapter field.
     */
    private BS reader = new BS(this);
    /**
     * Last text entered in the search box; null until the first search, and kept so the next
     * searchDialog opens with it.
     */
    private String searchText;
    /**
     * Input constraints read back from the last search box and reused for the next one; 0 is
     * TextField.ANY.
     */
    private int searchConstraints = 0;
    private Display display;
    private String aboutPrefix = "\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0434\u043b\u044f ";
    private String aboutSuffix = ".\n\u0421\u0430\u0439\u0442 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b http://program.example";
    private String emptyStr1 = "";
    private String emptyStr2 = "";
    public String strDoRegister = "";
    /**
     * An IMPLICIT list, so choosing an entry delivers List.SELECT_COMMAND, which commandAction
     * treats like the open command; entry index i stands for the resource named i + 1.
     */
    public final List ChapterList = new List("\u0421\u043f\u0438\u0441\u043e\u043a \u0433\u043b\u0430\u0432", List.IMPLICIT);
    private final Command cmdOpen = new Command("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", Command.SCREEN, 1);
    private final Command cmdSettings = new Command("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", Command.SCREEN, 2);
    private final Command cmdHelp = new Command("\u041f\u043e\u043c\u043e\u0449\u044c", Command.SCREEN, 3);
    private final Command cmdAbout = new Command("O \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", Command.SCREEN, 4);
    private final Command cmdExit = new Command("\u0412\u044b\u0445\u043e\u0434", Command.BACK, 1);
    private final Command cmdFind = new Command("\u041d\u0430\u0439\u0442\u0438", Command.OK, 1);
    private final Command cmdBack = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
    private final Command cmdNext = new Command("\u0414\u0430\u043b\u0435\u0435", Command.OK, 1);
    public String strProtected = "\u041a\u043d\u0438\u0433\u0430 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u0430\n\n";
    public String strLoading = "\u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430...";
    private String searchDefault = "";
    public String strNotFound = "\u0422\u0435\u043a\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d";
    private String infoTitle = "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f";
    private String[] infoLabels = new String[]{"\u0412\u0440\u0435\u043c\u044f", "\u0421\u0442\u0440\u043e\u043a\u0430", "\u0412\u0441\u0435\u0433\u043e \u0441\u0442\u0440\u043e\u043a"};
    private String helpText = "9, \u0432\u043f\u0440\u0430\u0432\u043e, \u043b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0430 - \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\n3, \u0432\u043b\u0435\u0432\u043e - \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\n8, \u0432\u043d\u0438\u0437 - \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430\n2, \u0432\u0432\u0435\u0440\u0445 - \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430\n1 - \u043d\u0430\u0447\u0430\u043b\u043e \u0433\u043b\u0430\u0432\u044b\n7 - \u043a\u043e\u043d\u0435\u0446 \u0433\u043b\u0430\u0432\u044b\n5 - \u0430\u0432\u0442\u043e\u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u043a\u043b./\u0432\u044b\u043a\u043b.\n4, 6 - \u0430\u0432\u0442\u043e\u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435, \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u043d\u0430 100 \u043c\u0441\n* \u0438 \u0446\u0438\u0444\u0440\u0430 - \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443\n# \u0438 \u0446\u0438\u0444\u0440\u0430 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0435\n0 - \u043f\u043e\u0438\u0441\u043a: \u0441\u043b\u043e\u0432\u043e, %N - N \u043f\u0440\u043e\u0446\u0435\u043d\u0442\u043e\u0432 \u0433\u043b\u0430\u0432\u044b, #N - \u0441\u0442\u0440\u043e\u043a\u0430 N\n\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a - \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f\n\u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0430 - \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043b\u0430\u0432";
    private String fontSizeLabel = "\u0420\u0430\u0437\u043c\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430";
    private String[] fontSizeChoices = new String[]{"\u041e\u0447\u0435\u043d\u044c \u043c\u0435\u043b\u043a\u0438\u0439", "\u041c\u0435\u043b\u043a\u0438\u0439", "\u0421\u0440\u0435\u0434\u043d\u0438\u0439", "\u041a\u0440\u0443\u043f\u043d\u044b\u0439"};
    private String[] lightChoices = new String[]{"\u0416\u0438\u0440\u043d\u044b\u0439 \u0448\u0440\u0438\u0444\u0442", "\u0412\u0441\u0435\u0433\u0434\u0430 \u0441\u0432\u0435\u0442"};
    private String autoScrollLabel = "\u0410\u0432\u0442\u043e\u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430";
    private String[] autoScrollChoices = new String[]{"\u0441 \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u043e\u0439", "\u0441 \u0432\u0438\u0431\u0440\u0430\u0446\u0438\u0435\u0439", "\u043f\u043b\u0430\u0432\u043d\u0430\u044f"};
    private String hyphenationLabel = "\u041f\u0435\u0440\u0435\u043d\u043e\u0441\u044b";
    private String[] hyphenationChoices = new String[]{"\u043f\u043e \u0441\u043b\u043e\u0432\u0430\u043c", "\u043f\u043e \u0441\u043b\u043e\u0433\u0430\u043c"};
    private String bgColorLabel = "\u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430";

    public ML() {
        this.display = Display.getDisplay(this);
    }

    /**
     * Builds the chapter list only when nothing is current, so a resume after pauseApp keeps the
     * screen the user was on. Titles are read from "/1", "/2" and so on up to "/100"; with
     * resources /1 to /3 present the list gets three entries, and reading /4 throws and stops the
     * loop.
     */
    public void startApp() {
        Displayable screen = this.display.getCurrent();
        if (screen == null) {
            boolean hasBooks = false;
            int i = 1;
            while (true) {
                if (i > 100) {
                    break;
                }
                try {
                    this.ChapterList.append(this.reader.ReadTitle(new StringBuffer().append("/").append(Integer.toString(i)).toString()), null);
                    if (!hasBooks) {
                        hasBooks = true;
                        // The open command is added once, on the first title read, so an empty
                        // list offers only exit, settings, help and about.
                        this.ChapterList.addCommand(this.cmdOpen);
                    }
                    i++;
                } catch (Exception e) {
                    // the first missing chapter ends the list
                    break;
                }
            }
            this.ChapterList.addCommand(this.cmdExit);
            this.ChapterList.addCommand(this.cmdSettings);
            this.ChapterList.addCommand(this.cmdHelp);
            this.ChapterList.addCommand(this.cmdAbout);
            this.ChapterList.setCommandListener(this);
            if (hasBooks) {
                // Preselects the entry at the reader's chapter field; skipped on an empty list,
                // where no index is valid.
                this.ChapterList.setSelectedIndex(this.reader.chapter, true);
            }
            screen = this.ChapterList;
            // If the splash class fails to load, instantiate or cast, the exception is swallowed
            // and the chapter list itself becomes the first screen.
            try {
                // optional splash screen, loaded by name
                Canvas splash = (Canvas) Class.forName("T.Splash").newInstance();
                splash.equals(this);
                splash.equals(this.ChapterList);
                screen = splash;
            } catch (Exception e2) {
            }
        }
        this.display.setCurrent(screen);
    }

    public void pauseApp() {
        // Zeroes the reader's autoScroll field while the MIDlet is paused.
        this.reader.autoScroll = 0;
    }

    public void destroyApp(boolean unconditional) {
        this.reader.stop();
    }

    /**
     * Runs the MIDlet's own cleanup first, because after notifyDestroyed the platform treats the
     * MIDlet as already destroyed and does not call destroyApp for it.
     */
    void exitRequested() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Dispatches by source screen: the chapter list first, then the search box recognised by its
     * title, then any form left through the back command. Any other pairing of command and screen
     * does nothing.
     */
    public void commandAction(Command c, Displayable s) {
        if (s == this.ChapterList) {
            if (c == this.cmdOpen || c == List.SELECT_COMMAND) {
                this.display.setCurrent(this.reader);
                this.reader.addCommand(this.cmdNext);
                this.reader.addCommand(this.cmdBack);
                this.reader.setCommandListener(this.reader);
                // Chapter names passed on are 1-based, matching the resources read in startApp:
                // selected index 0 becomes "1".
                this.reader.ShowBook(Integer.toString(this.ChapterList.getSelectedIndex() + 1));
            } else if (c == this.cmdExit) {
                exitRequested();
            } else if (c == this.cmdHelp || c == this.cmdAbout) {
                Form f = new Form(c.getLabel());
                if (c == this.cmdAbout) {
                    // The registered name is trimmed and placed between the two fixed text pieces.
                    f.append(new StringBuffer().append(this.aboutPrefix).append(I.registeredTo.trim()).append(this.aboutSuffix).toString());
                } else {
                    f.append(this.helpText);
                }
                this.display.setCurrent(f);
                f.addCommand(this.cmdBack);
                f.setCommandListener(this);
            } else if (c == this.cmdSettings) {
                // Items are appended in a fixed order (font size, two checkboxes, three
                // auto-scroll checkboxes, hyphenation, hex colour) and the back handler reads them
                // back by positions 0 to 4, so any reordering must change both places.
                Form f = new Form(c.getLabel());
                ChoiceGroup group = new ChoiceGroup(this.fontSizeLabel, ChoiceGroup.EXCLUSIVE, this.fontSizeChoices, null);
                f.append(group);
                // The low two bits of displayFlags pick the font size entry; with the default 65,
                // 65 & 3 = 1 selects the second entry, and bit 2 (value 4, the first checkbox
                // below) is clear.
                group.setSelectedIndex(I.displayFlags & 3, true);
                group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, this.lightChoices, null);
                f.append(group);
                group.setSelectedIndex(0, (I.displayFlags & 4) != 0);
                group.setSelectedIndex(1, (I.lightFlags & 2) != 0);
                group = new ChoiceGroup(this.autoScrollLabel, ChoiceGroup.MULTIPLE, this.autoScrollChoices, null);
                f.append(group);
                group.setSelectedIndex(0, (I.lightFlags & 1) != 0);
                group.setSelectedIndex(1, I.vibrate != 0);
                group.setSelectedIndex(2, (I.scrollFlags & 4) != 0);
                group = new ChoiceGroup(this.hyphenationLabel, ChoiceGroup.EXCLUSIVE, this.hyphenationChoices, null);
                f.append(group);
                group.setSelectedIndex(I.hyphenation, true);
                // The colour is shown as upper-case hex with a six-character limit and parsed back
                // in base 16 when the form is left.
                f.append(new TextField(this.bgColorLabel, Integer.toHexString(I.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
                this.display.setCurrent(f);
                f.addCommand(this.cmdBack);
                f.setCommandListener(this);
            }
        } else if (((Screen) s).getTitle() == this.cmdFind.getLabel()) {
            if (c == this.cmdFind) {
                TextBox tb = (TextBox)s;
                this.searchText = tb.getString();
                this.searchConstraints = tb.getConstraints();
                // The entered text and constraints are kept for the next dialog before this box is
                // reset to searchDefault.
                tb.setString(this.searchDefault);
            }
            this.display.setCurrent(this.reader);
            // Either command returns to the reader, but only a non-empty find string reaches
            // findText; a cancelled search leaves searchText as it was.
            if (c == this.cmdFind && this.searchText.length() > 0) {
                this.reader.findText(this.searchText);
            }
        } else if (c == this.cmdBack) {
            Form f2 = (Form)s;
            if (f2.getTitle() == this.infoTitle) {
                this.display.setCurrent(this.reader);
                return;
            }
            if (f2.getTitle() == this.cmdSettings.getLabel()) {
                ChoiceGroup g0 = (ChoiceGroup)f2.get(0);
                ChoiceGroup g1 = (ChoiceGroup)f2.get(1);
                ChoiceGroup g2 = (ChoiceGroup)f2.get(2);
                ChoiceGroup g3 = (ChoiceGroup)f2.get(3);
                // Flags are rebuilt from the choices alone, so displayFlags keeps only bits 0 to 2
                // and scrollFlags only bit 2; with nothing changed, the default displayFlags 65
                // becomes 1 and scrollFlags 64 becomes 0.
                I.displayFlags = (byte)((g0.getSelectedIndex() & 3) + (g1.isSelected(0) ? 4 : 0));
                I.lightFlags = (byte)((g2.isSelected(0) ? 1 : 0) + (g1.isSelected(1) ? 2 : 0));
                I.vibrate = (byte)(g2.isSelected(1) ? 1 : 0);
                I.scrollFlags = (byte)(g2.isSelected(2) ? 4 : 0);
                I.hyphenation = (byte)g3.getSelectedIndex();
                try {
                    // A string that does not parse as hex leaves the previous colour unchanged.
                    I.backgroundColor = Integer.parseInt(((TextField)f2.get(4)).getString(), 16);
                } catch (NumberFormatException e) {
                }
            }
            this.display.setCurrent(this.ChapterList);
        }
    }

    /**
     * The box title is the find command's label, which commandAction uses to recognise it; it
     * reopens with the previous text and constraints, up to 100 characters, and the initial null
     * text shows an empty box.
     */
    public void searchDialog() {
        Displayable tb = new TextBox(this.cmdFind.getLabel(), this.searchText, 100, this.searchConstraints);
        this.display.setCurrent(tb);
        tb.addCommand(this.cmdFind);
        tb.addCommand(this.cmdBack);
        tb.setCommandListener(this);
    }

    /**
     * Stops the reader, then advances to the following list entry, and exits from the last one.
     * With three entries and index 1 selected, index 2 is selected and "3" is passed to ShowBook;
     * with index 2 selected, i = 3 is not below the size and the MIDlet exits.
     */
    public void Next() {
        int i = this.ChapterList.getSelectedIndex() + 1;
        if (i < this.ChapterList.size()) {
            this.reader.stop();
            this.ChapterList.setSelectedIndex(i, true);
            this.reader.ShowBook(Integer.toString(i + 1));
            return;
        }
        exitRequested();
    }

    /**
     * Shows local time and reading position on a form titled infoTitle, whose back command returns
     * to the reader.
     */
    public void InfoDialog(int lineIndex, int lineCount, int charCount, int scrollDelay) {
        Form f = new Form(this.infoTitle);
        // Adds the zone's raw offset, which leaves out daylight saving, then takes minutes since
        // local midnight; 545 minutes prints as 9:05, with the minutes split into tens and units
        // to keep two digits.
        long time = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        int mins =((int)(((time/60000)%1440)));
        f.append(new StringBuffer().append(this.infoLabels[0]).append(": ").append(mins/60).append(":").append((mins%60)/10).append((mins%60)%10).append("\n").append(this.infoLabels[1]).append(":\n  ").append(lineIndex).append(" (").append(lineCount > 1 ? (lineIndex * 100) / (lineCount - 1) : 0).append("%)\n").append(this.infoLabels[2]).append(":\n  ").append(lineCount).append(" (").append(charCount).append(" \u0441\u0438\u043c\u0432.)\n").append(this.autoScrollLabel).append(":\n  ").append(scrollDelay).append(" \u043c\u0441").toString());
        this.display.setCurrent(f);
        f.addCommand(this.cmdBack);
        f.setCommandListener(this);
    }
}
