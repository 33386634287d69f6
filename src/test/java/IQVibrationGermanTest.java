/*
 * Drives the IQVibrationGerman MIDlet through a windowless MicroEmulator. Each test calls start to
 * build a fresh emulator whose record store lives in that test's own temporary folder. It then
 * acts through select, which picks a command by its label, and reads the screen through current,
 * item, count and commands. waitFor polls because screens and the vibration count change on the
 * MIDlet's threads, not in the test's. records and setting open the MIDlet's record store directly
 * and split its one UTF record on semicolons. Tests that start again call exit first, so the
 * MIDlet has written its record before the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator with no window, as org.microemu.app.Headless does,
 * and uses it as a person would: commands by their labels, typed text, what the screen shows.
 */
public class IQVibrationGermanTest {

    /**
     * The folder is empty and new for each test, so every test begins with no record store on
     * disk.
     */
    @Rule
    public TemporaryFolder phoneFolder = new TemporaryFolder();

    /** Starts the MIDlet afresh: a new emulator and MIDlet class loader, the record store in this test's folder. */
    private void start() throws Exception {
        // The constructor is called only for its effect of creating the emulator that MIDletBridge
        // then returns; the Headless object itself is dropped.
        new Headless();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        // Overriding getSuiteFolder puts the store files in this test's folder, so one test's
        // stored uses and codes never reach another test.
        phone.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return phoneFolder.getRoot();
            }
        });
        // The argument list names the MIDlet class to load; the entry points at MicroEmulator's
        // bundled default device description.
        phone.initParams(new ArrayList<>(Arrays.asList("IQVibrationGerman")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        phone.initMIDlet(true);
        assertTrue(running());
        // callSerially runs the latch after the display events already queued, so once it counts
        // down, the screens set by startApp have been applied.
        CountDownLatch shown = new CountDownLatch(1);
        display().getDisplay().callSerially(shown::countDown);
        assertTrue("the screens startApp asked for", shown.await(20, TimeUnit.SECONDS));
    }

    /**
     * Turns false once the MIDlet has ended and is no longer current; exit waits on that.
     */
    private static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("IQVibrationGerman");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Checks every 20 ms for up to 20 seconds, for example until the count reads "1". On timeout
     * it fails with the screen then shown.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + ", shows " + current(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Used both to check labels and to name the alternatives when select cannot find a label.
     */
    private static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Picks the command with this label on the current screen, as the emulator's menu does. */
    private static void select(String label) {
        Displayable screen = current();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                // Passes the screen captured before the loop to the MIDlet's command listener, as
                // a real menu selection would.
                display().commandAction(command, screen);
                return;
            }
        }
        // Reached only when no command matches exactly; labels are compared case-sensitively.
        throw new AssertionError("no command " + label + " in " + commands());
    }

    /**
     * Casts the current screen to Form, so calling this while an Alert shows throws
     * ClassCastException. It returns null when no item has the label, which showsMainForm and
     * showsUnlockForm use to tell the two forms apart.
     */
    private static Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        return null;
    }

    private static String count() {
        // The main form's passed-time item holds the vibration count as text, for example "7".
        return ((StringItem) item(IQVibrationGerman.LABEL_PassedTime)).getText();
    }

    private static boolean showsMainForm() {
        return current() instanceof Form && item(IQVibrationGerman.LABEL_PassedTime) != null;
    }

    private static boolean showsUnlockForm() {
        return current() instanceof Form && item(IQVibrationGerman.LABEL_PUBLIC_CODE) != null;
    }

    private static boolean showsAlert(String text) {
        return current() instanceof Alert && text.equals(((Alert) current()).getString());
    }

    /** Closes the alert with its own command, back to the form under it. */
    private static void dismissAlert() throws InterruptedException {
        // Takes whatever command the alert lists first, because the alert's own dismiss command is
        // what the test needs.
        select(commands().get(0));
        waitFor("the form", () -> current() instanceof Form);
    }

    private static String[] records() throws Exception {
        // Passing false means no store is created, so this throws if the MIDlet has not yet
        // written one. Each record is read as readUTF data: a two-byte length, then the text.
        RecordStore store = RecordStore.openRecordStore(IQVibrationGerman.RECORDSTORE_NAME, false);
        RecordEnumeration all = store.enumerateRecords(null, null, false);
        String[] records = new String[all.numRecords()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new DataInputStream(new ByteArrayInputStream(all.nextRecord())).readUTF();
        }
        store.closeRecordStore();
        return records;
    }

    private static String setting(int field) throws Exception {
        String[] records = records();
        // The MIDlet is expected to keep exactly one record; the failure message lists whatever is
        // there.
        assertEquals(Arrays.toString(records), 1, records.length);
        // String.split drops trailing empty strings, so a record "p;4;0;" gives fields "p", "4"
        // and "0".
        return records[0].split(";")[field];
    }

    private static void exit() throws InterruptedException {
        select(IQVibrationGerman.LABEL_EXIT);
        waitFor("the MIDlet to end", () -> !running());
    }

    @Test
    public void startShowsMainFormWithCountZeroAndItsCommands() throws Exception {
        start();
        assertEquals(IQVibrationGerman.APPLICATION_NAME, current().getTitle());
        assertTrue(((Form) current()).get(0) instanceof ImageItem);
        assertEquals("0", count());
        // Set comparison ignores the order in which the emulator lists the six German labels.
        assertEquals(new HashSet<>(Arrays.asList("Ausgang", "Vibrieren!", "Anschlag!", "Impuls vibrieren!", "Impuls-Schirm: Nein", "Entriegeln")),
                new HashSet<>(commands()));
    }

    @Test
    public void vibrationsStopAtTheTrialLimitWithTheSuggestion() throws Exception {
        start();
        select(IQVibrationGerman.LABEL_VibON);
        // The first vibration shows that counting has begun. The count then climbs to 7 before the
        // suggestion alert appears.
        waitFor("a vibration", () -> count().equals("1"));
        waitFor("the suggestion", () -> showsAlert(IQVibrationGerman.MSG_SUGGEST_REG));
        dismissAlert();
        assertEquals("7", count());

        // Once the limit is reached, a second start shows the suggestion at once; the 1.5 second
        // sleep checks that the count stays at 7.
        select(IQVibrationGerman.LABEL_VibON);
        waitFor("the suggestion again", () -> showsAlert(IQVibrationGerman.MSG_SUGGEST_REG));
        dismissAlert();
        Thread.sleep(1500);
        assertEquals("7", count());
    }

    @Test
    public void pulseVibratesOnceEveryOtherInterval() throws Exception {
        start();
        // The time is taken before the pulse starts, so more than 1.5 seconds between selecting
        // and the second count proves the gap between pulses.
        long pulsed = System.currentTimeMillis();
        select(IQVibrationGerman.LABEL_PulseVib);
        waitFor("a pulse", () -> count().equals("1"));
        waitFor("the next pulse", () -> count().equals("2"));
        assertTrue(System.currentTimeMillis() - pulsed > 1500);
        select(IQVibrationGerman.LABEL_VibOFF);
    }

    @Test
    public void stopEndsTheVibrations() throws Exception {
        start();
        select(IQVibrationGerman.LABEL_VibON);
        waitFor("a vibration", () -> count().equals("1"));
        select(IQVibrationGerman.LABEL_VibOFF);
        // The count is read right after stopping. The same value 2.5 seconds later shows no
        // vibration was counted after the stop.
        String stopped = count();
        Thread.sleep(2500);
        assertEquals(stopped, count());
    }

    @Test
    public void flashDisplayFlipsItsLabel() throws Exception {
        start();
        // Selecting the "off" label turns flashing on, and the command swaps to the "on" label.
        // waitFor is used because the swap is not immediate.
        select(IQVibrationGerman.LABEL_FlashDisplayOFF);
        waitFor("the flash on", () -> commands().contains(IQVibrationGerman.LABEL_FlashDisplayON));
        assertFalse(commands().contains(IQVibrationGerman.LABEL_FlashDisplayOFF));
        select(IQVibrationGerman.LABEL_FlashDisplayON);
        waitFor("the flash off", () -> commands().contains(IQVibrationGerman.LABEL_FlashDisplayOFF));
        assertFalse(commands().contains(IQVibrationGerman.LABEL_FlashDisplayON));
    }

    @Test
    public void unlockWithAWrongOrEmptyCodeStaysUnregistered() throws Exception {
        start();
        select(IQVibrationGerman.LABEL_UNLOCK);
        waitFor("the unlock form", IQVibrationGermanTest::showsUnlockForm);
        // A record already exists at this point, and its first field is the public code the form
        // shows.
        assertEquals(setting(0), ((TextField) item(IQVibrationGerman.LABEL_PUBLIC_CODE)).getString());
        TextField personalCode = (TextField) item(IQVibrationGerman.LABEL_PRIVATE_CODE);
        assertEquals("", personalCode.getString());

        // The reset command empties the personal code field, here after "12.5" was typed.
        personalCode.setString("12.5");
        select(IQVibrationGerman.LABEL_RESET);
        waitFor("the code emptied", () -> personalCode.getString().equals(""));

        // Both a wrong number and an empty field get the refusal alert, and the stored third field
        // stays "0" each time.
        for (String wrong : new String[] {"0.5", ""}) {
            personalCode.setString(wrong);
            select(IQVibrationGerman.LABEL_UNLOCK);
            waitFor("the refusal", () -> showsAlert(IQVibrationGerman.MSG_REG_NOT_OK));
            dismissAlert();
            assertEquals("0", setting(2));
        }
    }

    @Test
    public void exitGoesBackFromUnlockFormThenStoresAndEnds() throws Exception {
        start();
        // Exit on the unlock form only returns to the main form. The second exit stores the same
        // public code, one use fewer than at start, and "0", with a trailing semicolon.
        String usesLeft = setting(1);
        select(IQVibrationGerman.LABEL_UNLOCK);
        waitFor("the unlock form", IQVibrationGermanTest::showsUnlockForm);
        select(IQVibrationGerman.LABEL_EXIT);
        waitFor("the main form", IQVibrationGermanTest::showsMainForm);
        assertTrue(running());
        String publicCode = setting(0);
        exit();
        assertEquals(publicCode + ";" + (Integer.parseInt(usesLeft) - 1) + ";0;", records()[0]);
    }

    @Test
    public void sixthStartOpensOnlyTheUnlockForm() throws Exception {
        // A fresh store starts at 5 uses, and each exit stores one fewer: 4 after the first run,
        // down to 0 after the fifth.
        for (int left = 4; left >= 0; left--) {
            start();
            assertTrue(showsMainForm());
            exit();
            assertEquals(String.valueOf(left), setting(1));
        }
        start();
        if (current() instanceof Alert) {
            // which of the alert and the form the emulator shows last depends on its thread timing
            assertTrue(showsAlert(IQVibrationGerman.MSG_TRIAL_OVER));
            dismissAlert();
        }
        assertTrue(showsUnlockForm());
        // The form shown after the trial is over lacks the vibrate command, so it offers unlocking
        // only.
        assertFalse(commands().contains(IQVibrationGerman.LABEL_VibON));
        exit();
        // Ending the over-trial run leaves uses at 0 rather than going below it.
        assertEquals("0", setting(1));
        assertEquals("0", setting(2));
    }

    @Test
    public void storeThatCannotBeReadStartsAgainFromOneFreshRecord() throws Exception {
        // Records are in readUTF layout. readable declares 3 bytes and holds "1;2". truncated
        // declares 9 bytes but carries only one, so reading it hits the end of the data. The three
        // stores are two readable records, one truncated record, and one record with only two
        // fields.
        byte[] readable = {0, 3, '1', ';', '2'};
        byte[] truncated = {0, 9, '1'};
        byte[][][] stores = {{readable, readable}, {truncated}, {readable}};
        for (byte[][] records : stores) {
            start();
            // The start and exit make sure a store exists and the MIDlet has closed it, since
            // deleteRecordStore fails on a store that is missing or open.
            exit();
            RecordStore.deleteRecordStore(IQVibrationGerman.RECORDSTORE_NAME);
            RecordStore store = RecordStore.openRecordStore(IQVibrationGerman.RECORDSTORE_NAME, true);
            for (byte[] record : records) {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();

            start();
            // After the MIDlet rejects the store, setting shows that exactly one record is left,
            // holding 5 uses and a public code that the unlock form displays.
            assertEquals("5", setting(1));
            select(IQVibrationGerman.LABEL_UNLOCK);
            waitFor("the unlock form", IQVibrationGermanTest::showsUnlockForm);
            assertEquals(setting(0), ((TextField) item(IQVibrationGerman.LABEL_PUBLIC_CODE)).getString());
        }
    }
}
