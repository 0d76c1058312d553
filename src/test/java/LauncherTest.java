/*
 * Drives the launcher through the Emulator harness with one test per job, firing soft-key commands
 * by priority and checking the resulting screen, static fields, record stores and files. JUnit
 * runs the tests in name order, and they share state: the static menu, and settings each test
 * commits, which later tests and restarts start from. startLauncher builds the launcher once for
 * the class. backToMenu runs before every test and puts the main menu back on screen. Tests that
 * construct a new DRAVINEX_2 check what survives a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import DRAVINEX.DRAVINEX_2;

/**
 * The launcher's jobs, each from its command as the device's soft keys give it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
    /**
     * The main List that menu commands are fired at; it is reassigned after a restart, because a
     * new DRAVINEX_2 leaves a different list in its static mainMenu field.
     */
    static List menu;

    @BeforeClass
    public static void startLauncher() throws Exception {
        // Started once for the whole class; every test works against this launcher and whatever
        // state the earlier tests left.
        Emulator.start();
    }

    @Before
    public void backToMenu() throws Exception {
        // Waits past the 1500 ms window that test m shows errors are limited to, so an alert from
        // the previous test cannot swallow this test's error.
        Thread.sleep(1600);
        menu = mainMenu();
        // Settling after the switch lets the next command reach the menu rather than whatever
        // screen was current before.
        lib.Display.d.setCurrent(menu);
        Emulator.settle();
    }

    static List mainMenu() throws Exception {
        // mainMenu is a private static field, so it is read reflectively with a null receiver.
        Field field = DRAVINEX_2.class.getDeclaredField("mainMenu");
        field.setAccessible(true);
        return (List) field.get(null);
    }

    /**
     * Fires the command with that priority on the current screen; the cast throws if the command
     * does not lead to a Form.
     */
    static Form open(int priority) throws Exception {
        Emulator.command(priority, Emulator.current());
        return (Form) Emulator.current();
    }

    /**
     * The index is the item's position in the form, and that item must be a TextField.
     */
    static void set(Form form, int field, String text) {
        ((TextField) form.get(field)).setString(text);
    }

    static boolean destroyed(Object midlet) throws Exception {
        // Reads the private destroyed flag declared on MIDlet itself, not on the subclass.
        Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(midlet);
    }

    static ResourceLoader runGame() throws Exception {
        // Entry 0 is GameMIDlet; the program comes up asynchronously, so this polls until a
        // ResourceLoader canvas is current.
        menu.setSelectedIndex(0, true);
        Emulator.command(0, menu);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof ResourceLoader;
            }
        });
        return (ResourceLoader) Emulator.current();
    }

    private static void stopGame() throws Exception {
        // Command 1 on entry 0 stops the program; test e shows it returns to the menu and leaves
        // no programs registered.
        menu.setSelectedIndex(0, true);
        Emulator.command(1, menu);
    }

    @Test
    public void a_startListsTheProgramsWithTheirIcons() throws Exception {
        assertEquals(2, menu.size());
        assertEquals("GameMIDlet", menu.getString(0));
        assertEquals("NoSuchProgram", menu.getString(1));
        // 20 is the icon width before test c saves a new size.
        assertEquals(20, menu.getImage(0).getWidth());
    }

    @Test
    public void b_brightnessGaugesKeepInStepAndSaveOnAFirstRun() throws Exception {
        // An empty settings store exists before the launcher starts, so the first save has to add
        // the record.
        RecordStore.openRecordStore("DRAVINEX_rms_setting", true).closeRecordStore();
        Form form = open(8);
        // A new launcher shows its own main menu even while a form is open, so the menu is fetched
        // again.
        new DRAVINEX_2();
        assertSame(mainMenu(), Emulator.current());
        menu = mainMenu();
        form = open(8);
        Gauge fine = (Gauge) form.get(0);
        Gauge coarse = (Gauge) form.get(1);
        // Setting the fine gauge to 57 gives coarse 57 / 10 = 5 and passes 57 to the backlight;
        // coarse 7 then gives fine 7 * 10 = 70.
        fine.setValue(57);
        Emulator.launcher().itemStateChanged(fine);
        assertEquals(5, coarse.getValue());
        assertEquals(57, com.nokia.mid.ui.DeviceControl.lights);
        coarse.setValue(7);
        Emulator.launcher().itemStateChanged(coarse);
        assertEquals(70, fine.getValue());
        // Command 24 leaves the form, returns to the menu and writes exactly one record.
        Emulator.command(24, form);
        assertSame(menu, Emulator.current());
        RecordStore store = RecordStore.openRecordStore("DRAVINEX_rms_setting", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        new DRAVINEX_2();
        // After a restart the fine gauge comes back as the saved 70.
        assertEquals(70, ((Gauge) open(8).get(0)).getValue());
    }

    @Test
    public void c_basicSettingsApplyAndComeBackAtTheNextStart() throws Exception {
        // A background image whose pixels the launcher makes half transparent.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The opaque 4x4 RGB image carries no alpha, so any transparency read back later must come
        // from the launcher.
        writePlainPng(png, 4, 4);
        FileOutputStream out = new FileOutputStream(new File(Emulator.E, "bg.png"));
        out.write(png.toByteArray());
        out.close();
        Form form = open(3);
        // Items 0 to 12 are addressed by position below, so this count guards the indexes.
        assertEquals(13, form.size());
        set(form, 0, "");
        set(form, 1, "800");
        set(form, 2, "");
        set(form, 3, "24*30");
        set(form, 5, "128");
        set(form, 6, "file:///E:/bg.png");
        set(form, 9, "35");
        set(form, 4, "");
        set(form, 11, "");
        // Command 9 applies the form; the blank fields are expected to give the values asserted
        // next: menukey 42, savelevel 1 and a 5000 ms GC interval.
        Emulator.command(9, form);
        assertEquals(42, lib.Canvas.menukey);
        assertEquals(800, lib.Canvas.waittime);
        assertEquals(35, lib.Canvas.jiekey);
        assertEquals(1, lib.Canvas.savelevel);
        assertEquals(5000, ramGcInterval());
        // "24*30" is width*height, so the menu icon becomes 24 by 30.
        assertEquals(24, menu.getImage(0).getWidth());
        assertEquals(30, menu.getImage(0).getHeight());
        int[] pixel = new int[1];
        lib.Canvas.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Alpha sits in the top 8 bits of the ARGB int, and 128 is the value typed into field 5.
        assertEquals(128, pixel[0] >>> 24);
        // Zeroing these first means the values asserted after the restart can only have come from
        // the saved settings.
        lib.Canvas.jiekey = 0;
        lib.Canvas.waittime = 0;
        DRAVINEX.MidletInfo.iconwidth = 20;
        new DRAVINEX_2();
        assertEquals(35, lib.Canvas.jiekey);
        assertEquals(800, lib.Canvas.waittime);
        assertEquals(24, DRAVINEX.MidletInfo.iconwidth);
        form = open(3);
        // The blank field 2 was saved and reads back as "0".
        assertEquals("0", ((TextField) form.get(2)).getString());
        set(form, 1, "500");
        set(form, 3, "20*20");
        set(form, 9, "-10");
        // Commits new values, including a 500 ms wait time, that later tests such as g start from.
        Emulator.command(9, form);
    }

    private static long ramGcInterval() throws Exception {
        // A private static long, read reflectively.
        Field field = DRAVINEX_2.class.getDeclaredField("ramGcInterval");
        field.setAccessible(true);
        return field.getLong(null);
    }

    private static void writePlainPng(ByteArrayOutputStream out, int w, int h) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", out);
    }

    /**
     * The password is stored in field 8.
     */
    @Test
    public void d_aPasswordGuardsTheMenu() throws Exception {
        Form form = open(3);
        set(form, 8, "123");
        Emulator.command(9, form);
        new DRAVINEX_2();
        Form login = (Form) Emulator.current();
        set(login, 0, "000");
        // Command 12 submits the login form; a wrong password gives an Alert.
        Emulator.command(12, login);
        assertTrue(Emulator.current() instanceof Alert);
        Thread.sleep(1600);
        set(login, 0, "123");
        Emulator.command(12, login);
        menu = (List) Emulator.current();
        // Saving the settings again while logged in must keep the password, so the next restart
        // asks for it again.
        Emulator.command(9, open(3));
        new DRAVINEX_2();
        login = (Form) Emulator.current();
        set(login, 0, "123");
        Emulator.command(12, login);
        menu = (List) Emulator.current();
        form = open(3);
        set(form, 8, "");
        Emulator.command(9, form);
        new DRAVINEX_2();
        assertSame(mainMenu(), Emulator.current());
    }

    @Test
    public void e_runBringsToFrontStopsAndRunsFresh() throws Exception {
        Image idle = menu.getImage(0);
        ResourceLoader canvas = runGame();
        assertEquals(1, lib.Display.midlets.size());
        // While the program runs, its menu entry shows a different icon; stopping it restores the
        // original Image object.
        assertNotSame(idle, menu.getImage(0));
        GameScreen game = (GameScreen) canvas.current;
        game.moveCursor(5, 5);
        lib.Display.d.setCurrent(menu);
        Emulator.settle();
        // Command 0 on a running program brings its existing canvas back rather than starting a
        // new one.
        Emulator.command(0, menu);
        assertSame(canvas, Emulator.current());
        stopGame();
        assertSame(menu, Emulator.current());
        assertEquals(0, lib.Display.midlets.size());
        assertSame(idle, menu.getImage(0));
        // Stopping clears the program's static state, so the next run begins fresh, as cursorX
        // back at 2 confirms.
        assertNull(TextScreen.strings);
        assertNull(MenuPanel.screen);
        canvas = runGame();
        assertEquals(2, ((GameScreen) canvas.current).cursorX);
        stopGame();
    }

    @Test
    public void f_aMissingProgramShowsTheError() throws Exception {
        // Entry 1 names a program that does not exist; starting it ends in an Alert that names it.
        menu.setSelectedIndex(1, true);
        Emulator.command(0, menu);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() instanceof Alert;
            }
        });
        assertTrue(((Alert) Emulator.current()).getString().indexOf("NoSuchProgram") >= 0);
    }

    @Test
    public void g_menuKeyHeldPausesAShortPressReachesTheProgram() throws Exception {
        ResourceLoader canvas = runGame();
        GameScreen game = (GameScreen) canvas.current;
        // Remapped so the test knows the key; the finally block restores 42 and stops the program
        // for later tests.
        lib.Canvas.menukey = javax.microedition.lcdui.Canvas.KEY_NUM9;
        try {
            int x = game.cursorX;
            // A short press goes to the program; the wait covers its asynchronous handling, and
            // the canvas must stay current.
            Emulator.key(canvas, true, lib.Canvas.menukey);
            Emulator.key(canvas, false, lib.Canvas.menukey);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return TextScreen.screen == null || ((GameScreen) MenuPanel.screen).cursorX != 2;
                }
            });
            assertSame(canvas, Emulator.current());
            Emulator.key(canvas, true, lib.Canvas.menukey);
            // Holding longer than waittime (500 ms after test c) counts as a long press and brings
            // up the menu.
            Thread.sleep(lib.Canvas.waittime + 50);
            Emulator.key(canvas, false, lib.Canvas.menukey);
            assertSame(menu, Emulator.current());
            Emulator.command(5, menu);
        } finally {
            lib.Canvas.menukey = 42;
            stopGame();
        }
    }

    @Test
    public void h_screenshotKeyWritesAPngOfTheScreen() throws Exception {
        ResourceLoader canvas = runGame();
        // A folder that does not exist yet, so the capture must create it.
        lib.Canvas.savepath = "file:///E:/shots/new/";
        Emulator.key(canvas, true, lib.Canvas.jiekey);
        // Held past jietime so the press counts as a screenshot request.
        Thread.sleep(lib.Canvas.jietime + 50);
        Emulator.key(canvas, false, lib.Canvas.jiekey);
        final File folder = new File(Emulator.E, "shots/new");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Waits for exactly one file and for capturing to end, so the PNG is fully written
                // before it is read.
                return folder.list() != null && folder.list().length == 1 && !((lib.Canvas) Emulator.current()).capturing;
            }
        });
        stopGame();
        DataInputStream png = new DataInputStream(new FileInputStream(new File(folder, folder.list()[0])));
        byte[] signature = new byte[8];
        png.readFully(signature);
        // The 8-byte PNG file signature.
        assertArrayEquals(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, signature);
        byte[] header = chunk(png, "IHDR");
        DataInputStream ihdr = new DataInputStream(new ByteArrayInputStream(header));
        int width = ihdr.readInt();
        int height = ihdr.readInt();
        assertEquals(canvas.getWidth(), width);
        assertEquals(canvas.getHeight(), height);
        Inflater inflater = new Inflater();
        inflater.setInput(chunk(png, "IDAT"));
        // Each row is one filter byte plus 4 bytes per pixel, e.g. width 2, height 3 gives 3 * (1
        // + 8) = 27. The extra byte proves inflate produced exactly that much and no more.
        byte[] pixels = new byte[height * (1 + width * 4) + 1];
        assertEquals(pixels.length - 1, inflater.inflate(pixels));
        assertTrue(inflater.finished());
        chunk(png, "IEND");
    }

    private static byte[] chunk(DataInputStream png, String type) throws Exception {
        // A PNG chunk is a 4-byte length, 4-byte type, the data and a CRC-32 over type and data.
        byte[] data = new byte[png.readInt()];
        byte[] name = new byte[4];
        png.readFully(name);
        assertEquals(type, new String(name, "ASCII"));
        png.readFully(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // getValue returns the CRC as an unsigned long, so it is cast to int to match the 4 bytes
        // read.
        assertEquals((int) crc.getValue(), png.readInt());
        return data;
    }

    @Test
    public void i_backupWritesEveryStoreAndRestoreReadsItBack() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game", true);
        // Records get ids 1, 2 and 3; deleting 1 leaves an empty record 2 and record 3 holding 9.
        store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
        store.addRecord(new byte[0], 0, 0);
        store.addRecord(new byte[] { 9 }, 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        Form form = open(3);
        set(form, 7, "file:///E:/backup.db");
        Emulator.command(9, form);
        form = open(3);
        // Command 6 writes the backup to the path saved in field 7 and reports with an Alert.
        Emulator.command(6, form);
        assertEquals("\u0110a\u0303 ta\u0323o sao l\u01b0u", ((Alert) Emulator.current()).getString());
        DataInputStream file = new DataInputStream(new FileInputStream(new File(Emulator.E, "backup.db")));
        String name;
        // The backup is, for each store, a UTF name followed by records of id, length and bytes,
        // ended by id 0; other stores are skipped until "game".
        while (!(name = file.readUTF()).equals("game")) {
            for (int id = file.readInt(); id != 0; id = file.readInt()) {
                file.skipBytes(file.readInt());
            }
        }
        java.util.Hashtable records = new java.util.Hashtable();
        for (int id = file.readInt(); id != 0; id = file.readInt()) {
            byte[] data = new byte[file.readInt()];
            file.readFully(data);
            records.put(new Integer(id), data);
        }
        assertEquals(2, records.size());
        assertEquals(0, ((byte[]) records.get(new Integer(2))).length);
        assertArrayEquals(new byte[] { 9 }, (byte[]) records.get(new Integer(3)));
        file.close();
        store = RecordStore.openRecordStore("game", false);
        store.deleteRecord(3);
        store.closeRecordStore();
        Thread.sleep(1600);
        // Command 7 restores from the file: record 3 comes back, and record 2 returns null because
        // MIDP getRecord gives null for a record with no data.
        Emulator.command(7, form);
        store = RecordStore.openRecordStore("game", false);
        assertEquals(9, store.getRecord(3)[0]);
        assertNull(store.getRecord(2));
        store.closeRecordStore();
    }

    @Test
    public void j_urlListEditsAndSurvivesARestart() throws Exception {
        Form form = open(3);
        // Command 17 opens the URL list, whose first entry is a default.
        Emulator.command(17, form);
        List list = (List) Emulator.current();
        assertEquals("sms://106*", list.getString(0));
        Emulator.command(18, list);
        Form edit = (Form) Emulator.current();
        set(edit, 0, "home");
        set(edit, 1, "http://localhost/");
        // Command 18 opened an empty entry form; command 22 saves it into the list.
        Emulator.command(22, edit);
        assertSame(list, Emulator.current());
        assertEquals(2, list.size());
        list.setSelectedIndex(0, true);
        Emulator.command(20, list);
        edit = (Form) Emulator.current();
        // Command 23 leaves the edit form without removing the entry.
        Emulator.command(23, edit);
        assertSame(list, Emulator.current());
        int other = list.getString(0).equals("home") ? 1 : 0;
        list.setSelectedIndex(other, true);
        // Command 19 deletes the selected entry, the one that is not "home", leaving one.
        Emulator.command(19, list);
        assertEquals(1, list.size());
        Emulator.command(21, list);
        Emulator.command(26, list);
        assertSame(form, Emulator.current());
        // Emptying the map first means its contents after the restart come from storage.
        DRAVINEX_2.map.clear();
        new DRAVINEX_2();
        assertEquals(1, DRAVINEX_2.map.size());
        assertEquals("http://localhost/", DRAVINEX_2.map.get("home"));
    }

    @Test
    public void k_memoryScreenTogglesGcAndTheSleepTimer() throws Exception {
        Emulator.command(4, menu);
        List memory = (List) Emulator.current();
        assertTrue(memory.getString(0).startsWith("RAM:"));
        Emulator.command(11, memory);
        // Command 27 toggles a setting and relabels itself between OFF and ON.
        Emulator.command(27, memory);
        assertEquals("Phu\u0323c h\u00f4\u0300i (OFF)", commandLabel(memory, 27));
        Emulator.command(27, memory);
        assertEquals("Phu\u0323c h\u00f4\u0300i (ON)", commandLabel(memory, 27));
    }

    private static String commandLabel(Displayable screen, int priority) throws Exception {
        // getCommands is not public, so it is called reflectively; the first command with that
        // priority wins, or null if none.
        java.lang.reflect.Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) method.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) commands.elementAt(i);
            if (command.getPriority() == priority) {
                return command.getLabel();
            }
        }
        return null;
    }

    @Test
    public void m_anErrorShowsOnceIn1500MsAndReturnsToTheScreen() throws Exception {
        Emulator.launcher().showError(new RuntimeException("first"), "x");
        Alert alert = (Alert) Emulator.current();
        // A second error within 1500 ms is dropped, and the alert keeps the first message.
        Emulator.launcher().showError(new RuntimeException("second"), "x");
        assertTrue(alert.getString().endsWith("first"));
        assertFalse(alert.getString().endsWith("second"));
        assertNotNull(alert);
        Thread.sleep(1600);
        Emulator.launcher().showError(new RuntimeException("third"), "x");
        // After the window a new error reuses the same Alert object with new text.
        assertTrue(alert.getString().endsWith("third"));
    }

    @Test
    public void z_exitOnThePasswordFormEndsTheLauncher() throws Exception {
        // Named with z so it runs last, since it destroys the launcher.
        Form form = open(3);
        set(form, 8, "123");
        Emulator.command(9, form);
        DRAVINEX_2 launcher = new DRAVINEX_2();
        // Priority 13 on the login form exits.
        launcher.commandAction(new javax.microedition.lcdui.Command("", 1, 13), Emulator.current());
        assertTrue(destroyed(launcher));
    }
}
