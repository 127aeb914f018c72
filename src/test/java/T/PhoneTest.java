package T;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet headless in MicroEmulator, with its record stores in memory, once a test. */
abstract class PhoneTest {
    ML ml;
    BS reader;
    /**
     * Indices follow getDeclaredFields(), which stopReader calls again to write the values back.
     */
    private final Object[] settings = new Object[I.class.getDeclaredFields().length];

    @Before
    public void startMidlet() throws Exception {
        // The system class loader makes the MIDlet use the same classes as the test. Without it,
        // the casts below and the static settings would not be shared.
        Headless.main(new String[]{"--usesystemclassloader", "T.ML"});
        ml = (ML) MIDletBridge.getCurrentMIDlet();
        reader = (BS) get(ml, "reader");
        Field[] fields = I.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            settings[i] = fields[i].get(null);
        }
    }

    /** Stops the reader's worker and puts back the settings, which are static and outlive the MIDlet. */
    @After
    public void stopReader() throws Exception {
        // The worker is stopped before the settings are restored, so it cannot keep acting on
        // them.
        reader.stop();
        Field[] fields = I.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].set(null, settings[i]);
        }
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails after 10 seconds. The condition is checked before the clock,
        // so a condition that is already met never fails.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    Displayable current() {
        return Display.getDisplay(ml).getCurrent();
    }

    Displayable waitScreen(final Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(current()));
        return current();
    }

    int line() throws Exception {
        return num(reader, "lineIndex");
    }

    int lines() throws Exception {
        return num(reader, "linesComputed");
    }

    void waitLoaded() throws Exception {
        waitFor(() -> num(reader, "status") == 0);
    }

    /** Skips the splash with a key and waits for the chapter list. */
    void list() throws Exception {
        // The current screen is null until the MIDlet sets its first one.
        waitFor(() -> current() != null);
        // The splash may already have given way to the list, so the key is sent only while the
        // splash shows.
        if (current() instanceof Splash) {
            ((Splash) current()).keyPressed(0);
        }
        waitScreen(List.class);
    }

    /** Picks a chapter in the list as the user does and waits for its lines. */
    void open(int chapter) throws Exception {
        list();
        ml.ChapterList.setSelectedIndex(chapter, true);
        ml.commandAction(List.SELECT_COMMAND, ml.ChapterList);
        waitScreen(BS.class);
        // Status 0 means the chapter's lines have been laid out.
        waitLoaded();
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            reader.keyPressed(code);
        }
    }
}
