import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class IQVibrationGerman extends MIDlet implements CommandListener {

    public static final String APPLICATION_NAME = "IQ Vibration";
    public static final String SEMICOLUMN = ";";
    public static final String STRING_SITENAME = "www.vendor-shop.example";
    public static final String LANGUAGE = "de";

    public static final String RECORDSTORE_NAME = "IQV0000";
    public static int recId = -1;

    public static int VALUE_UNKNOWN = -1;

    //strings
    public static final int TRIAL_NUMBER_OF_USES = 5;
    public static final int TRIAL_VIB_NO = 7;
    public static final String LABEL_EXIT = "Ausgang";
    public static final String LABEL_UNLOCK = "Entriegeln";
    public static final String LABEL_APPLY = "Bestätigen";
    public static final String LABEL_RESET = "Zurückstellen";
    public static final String LABEL_PUBLIC_CODE = "Antragcode:";
    public static final String LABEL_PRIVATE_CODE = "Persönlicher Code:";
    public static final String MSG_SUGGEST_REG = "Diese Auswertungsversion erlaubt nur eine beschränkte Anzahl Erschütterungen! Für das Entfernen der Beschränkung, gehen Sie bitte zu www.vendor-shop.example und kaufen Sie den Ausrichtungscode!";
    public static final String MSG_TRIAL_OVER = "Probeperiode rüber! Gehen Sie bitte zu www.vendor-shop.example und kaufen den Persönlicher Code!";
    public static final String MSG_REG_OK = "Danke für das Registrieren dieser Anwendung! Wir hoffen, dass Sie sie geniessen!";
    public static final String TITLE_REG_OK = "Ausrichtung Erfolgreich";
    public static final String MSG_REG_NOT_OK = "Falsche Daten, gehen Sie bitte zu www.vendor-shop.example und kaufen den Persönlicher Code!";
    public static final String MAIN_BK_FILENAME = "/logo.png";
    public static final String LABEL_VibON = "Vibrieren!";
    public static final String LABEL_VibOFF = "Anschlag!";
    public static final String LABEL_PulseVib = "Impuls vibrieren!";
    public static final String LABEL_FlashDisplayON = "Impuls-Schirm: Ja";
    public static final String LABEL_FlashDisplayOFF = "Impuls-Schirm: Nein";
    public static final String LABEL_PassedTime = "Zahl von Erschütterungen:";

    //ivars
    private Display myDisplay;
    private Form fMain;
    private Image myImage;
    private ImageItem myImageItem;

    private Command cmdExit;

    private int activeForm = 0;

    private Command cmdUnlock;

    private Command cmdPulseVibOn;

    private Command cmdVibOn;

    private Command cmdVibOff;

    private Command cmdFlashDisp;

    private Command cmdReset;

    private Command cmdApply;

    private TextField txtKeyPub;

    private TextField txtKeyPrv;
    private static int isRegistered = VALUE_UNKNOWN;
    private static int leftUses = VALUE_UNKNOWN;
    private static int pubKey = VALUE_UNKNOWN;
    private static boolean trialOver = false;
    private boolean applicationStarted = false;
    private RecordStore recordStore = null;
    private RecordEnumeration re = null;
    private Timer myTimer;
    private myTimerTask myTask;
    private StringItem totalTimeS;
    private int totalTime = 0;
    int vibLength = 1000;
    public boolean shouldFlashDisplay = false;

    private void createObjects() {
        cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
        cmdUnlock = new Command(LABEL_UNLOCK, Command.OK, 6);
        cmdPulseVibOn = new Command(LABEL_PulseVib, Command.OK, 2);
        cmdVibOn = new Command(LABEL_VibON, Command.OK, 3);
        cmdVibOff = new Command(LABEL_VibOFF, Command.OK, 4);
        cmdFlashDisp = new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
        totalTimeS = new StringItem(LABEL_PassedTime, "0", Item.PLAIN);

        //create image object
        try {
            myImage = Image.createImage(MAIN_BK_FILENAME);
        } catch (IOException ex) {
            ex.printStackTrace();
        }//catch
        myImageItem = new ImageItem("", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);
    }

    private void showForm(int formNo) {

        //create form main
        try {
            fMain.deleteAll();
        } catch (Exception e) {
        //no objects : do nothing
        }
        fMain = null;

        //create and set up main form
        fMain = new Form(APPLICATION_NAME);
        fMain.append(myImageItem);
        activeForm = formNo;
        switch (formNo) {
            case 1: //mainForm
                fMain.addCommand(cmdVibOn);
                fMain.addCommand(cmdVibOff);
                fMain.addCommand(cmdPulseVibOn);
                fMain.append(totalTimeS);
                fMain.addCommand(cmdFlashDisp);
                if (isRegistered != 1) {
                    fMain.addCommand(cmdUnlock);
                }//if
                break;
            case 3: //unlock form
                //create commands and objects
                cmdReset = new Command(LABEL_RESET, Command.OK, 3);
                cmdApply = new Command(LABEL_UNLOCK, Command.OK, 2);
                txtKeyPub = new TextField(LABEL_PUBLIC_CODE, Integer.toString(pubKey), 10, TextField.ANY);
                txtKeyPrv = new TextField(LABEL_PRIVATE_CODE, "", 10, TextField.DECIMAL);
                //add objects to form
                fMain.append(txtKeyPub);
                fMain.append(txtKeyPrv);
                fMain.addCommand(cmdReset);
                fMain.addCommand(cmdApply);
                break;
            default:
                break;
        }//switch
        //add the exit command as well
        fMain.addCommand(cmdExit);
        //display the form
        myDisplay.setCurrent(fMain);
        //add a command listener to the For object
        fMain.setCommandListener(this);
    }

    /**
     * Displays an alert, then goes back to the main/calling form
     */
    private void showAlert(String alertText) {
        Alert alert = new Alert(APPLICATION_NAME, alertText, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        myDisplay.setCurrent(alert, fMain);
        alert.setTimeout(Alert.FOREVER);
    }//showAlert

    /**
     * generate public key
     *
     */
    public static void genPubKey() {
        //we generate a non-negative pubkey from a time-seeded random number
        Random randomGenerator = new Random(System.currentTimeMillis());
        pubKey = Math.abs(1 + randomGenerator.nextInt());
    }//genPubKet

    /**
     * Write settings to phone's database
     *
     */
    void writeSettings() {
        //create the placeholder for the database
        ByteArrayOutputStream baos = null;
        DataOutputStream outputStream = null;
        //update recordstore record with new number of uses
        byte byteToWrite[] = null;

        //if necessary generate public key
        if (pubKey == VALUE_UNKNOWN) {
            genPubKey();
        }//if
        //if necessary initialize leftUses
        if (leftUses == VALUE_UNKNOWN) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }//if
        //if necessary initialize isRegistered
        if (isRegistered == VALUE_UNKNOWN) {
            isRegistered = 0;
        }//if

        //create string that needs to be written
        String sAux = "";
        sAux = new StringBuffer().append(pubKey).append(SEMICOLUMN).append(leftUses).append(SEMICOLUMN).append(isRegistered).append(SEMICOLUMN).toString();
        //handle the "database"
        try {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);	// the third parameter is to create if necessary
            baos = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(baos);
            outputStream.writeUTF(sAux);
            byteToWrite = baos.toByteArray();

            //create the record
            try {
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
            } catch (Exception e) {
                recId = VALUE_UNKNOWN;
            }//catch
            if (recId != VALUE_UNKNOWN) {
                //the record already exists, replace it with the new information
                recordStore.setRecord(recId, byteToWrite, 0, byteToWrite.length);
            } else {
                //no record exists
                recordStore.addRecord(byteToWrite, 0, byteToWrite.length);
            }//if
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }//catch

    }//writeSettings

    /**
     * Read settings from phone's database
     *
     */
    void readSettings() {
        //create the placeholder for the database
        ByteArrayInputStream bais = null;
        DataInputStream inputStream = null;
        boolean success = false;
        String sAux = "";
        try {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);	// the third parameter is to create if necessary
            if (recordStore.getNumRecords() > 1) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                    //now create a new
                    writeSettings();
            } else { //if
                    re = recordStore.enumerateRecords(null, null, false);
                    recId = re.nextRecordId();
                    bais = new ByteArrayInputStream(recordStore.getRecord(recId));
                    inputStream = new DataInputStream(bais);
                    try {
                            sAux = inputStream.readUTF();
                            success = true;
                    } catch (EOFException eofe) {
                            recordStore.closeRecordStore();
                            writeSettings();
                    }//catch
                    if (success) {
                            //we manually parse input string for the 3 parameters - pubKey, leftuses, reg

                            System.out.println("String din bd: "+sAux);

                            int start = 0;
                            int stop = sAux.indexOf(SEMICOLUMN);
                            String pK = sAux.substring(start, stop);

                            start = stop + 1;
                            stop = sAux.indexOf(SEMICOLUMN, start);
                            String rU = sAux.substring(start, stop);

                            start = stop + 1;
                            stop = sAux.indexOf(SEMICOLUMN, start);
                            String iR = sAux.substring(start, stop);

                            //parse the tokens
                            pubKey = Integer.parseInt(pK);
                            leftUses = Integer.parseInt(rU);
                            isRegistered = Integer.parseInt(iR);
                    }//if success
            }//if number
        } catch (Exception e) {
            //db missing or unreadable
            //now create a new
            writeSettings();
        }//catch
    }//readSettings

    /**
     * Register
     *
     */
    void register() {
        //here perform actual register

		int keyPrvCalc = (pubKey >> (4)) - (pubKey >> (6)) + (pubKey >> (8));
        //compare with entered value
        if (Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString()) == 0) {
            //mark as registered and write  the info
            isRegistered = 1;
            writeSettings();
            //now go to main screen
            showForm(1);
            //shows info
            showAlert(MSG_REG_OK);
        } else {
            //shows alert
            showAlert(MSG_REG_NOT_OK);
        }//if
    }//register

    /**
     * Check if trial was consumed, if yes goes to unlock form
     *
     */
    private boolean trialOver() {
        //Checks if trial was consumed and if, goes to unlock form
        if ((isRegistered == 1)) {
            //registered
            return false;
        } else if (leftUses == -1) {
            //was not initialized
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        if (leftUses == 0) {
            //shows on unlock form
            showForm(3);
            trialOver = true;
            showAlert(MSG_TRIAL_OVER);
            return true;
        }//if
        //if here we can substract one from leftuses
        leftUses--;
        return false;
    }//trialOver

    /**
     * Initialize application here. Invoked when
     * MIDlet enters the Active state.
     */
    public void startApp() {
        if (!applicationStarted) {
            //deserialize database info like serial with number of uses left and reg status
            readSettings();
            //set flag
            applicationStarted = true;
        }//if application not started
        //initialize display and all objects
        myDisplay = Display.getDisplay(this);
        //create all objects
        createObjects();
        if (isRegistered != 1) {
        }//if
        //do GC
        System.gc();
        //check trial
        if (!trialOver()) {
            //show main form
            showForm(1);
        }//if
    }//startApp

    /**
     * Handles pause application
     */
    public void pauseApp() {
    }//pauseApp

    /**
     * destroy application
     *
     */
    public void exitApp() {
        VibOff();
        writeSettings();
        destroyApp(true);
        notifyDestroyed();
    }//exitApp

    public void destroyApp(boolean unconditional) {

    }//destroyApp

    /**
     * Start vibration
     *
     */
    private void VibOn() {
        //stop vibration imediately (if any)
        VibOff();
        //check trial vibs
        if ((totalTime >= TRIAL_VIB_NO) && (isRegistered != 1)) {
            //show alert message and then back to form
            showAlert(MSG_SUGGEST_REG);
        } else {
            //create new timer
            myTask = new myTimerTask(this, this, myDisplay, vibLength);
            myTimer = new Timer();
            myTimer.scheduleAtFixedRate(myTask, 0, vibLength - 1);
        }//if
    }//VibOn

    /**
     * Increase time
     *
     */
    public void increaseTime() {
        totalTime++;
        totalTimeS.setText(String.valueOf(totalTime));
        //if trial is above limit and not registered, make an alert
        if ((totalTime >= TRIAL_VIB_NO) && (isRegistered != 1)) {
            VibOff();
            //show suggest reg
            showAlert(MSG_SUGGEST_REG);
        }//if reached limit
    }

    /**
     * Stop vibration
     *
     */
    private void VibOff() {
        if (myTimer != null) {
            //disable timer
            myTimer.cancel();
        }//if not null
        //disable flashing
        myDisplay.flashBacklight(0);
    }//VibOff

    private void PulseVibOn() {
        //stop vibration imediately (if any)
        VibOff();
        VibOff();
        //check trial vibs
        if ((totalTime >= TRIAL_VIB_NO) && (isRegistered != 1)) {
            //show alert message and then back to form
            showAlert(MSG_SUGGEST_REG);
        } else {
            //create new timer
            myTask = new myTimerTask(this, this, myDisplay, vibLength);
            myTimer = new Timer();
            myTimer.scheduleAtFixedRate(myTask, 0, 2 * vibLength);
        }//if
    }//PulseVibOn

    /**
     * Handle commands
     *
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            //handle exit button - goes to main form
            if ((activeForm != 1) && (!trialOver)) {
                showForm(1);
            } else {
                //shut off everything
                exitApp();
            }//if
        } else if (c == cmdVibOn) {
            //starts vibration
            VibOn();
        } else if (c == cmdVibOff) {
            //stops vibration
            VibOff();
        } else if (c == cmdPulseVibOn) {
            //starts pulse vibration
            PulseVibOn();
        } else if (c == cmdUnlock) {
            //shows unlock form
            showForm(3);
        } else if (c == cmdApply) {
            register();
        } else if (c == cmdReset) {
            txtKeyPrv.setString("");
        } else if (c == cmdFlashDisp) {
            shouldFlashDisplay = !shouldFlashDisplay;
            fMain.removeCommand(cmdFlashDisp);
            cmdFlashDisp = null;
            if (shouldFlashDisplay) {
                cmdFlashDisp = new Command(LABEL_FlashDisplayON, Command.OK, 5);
            } else {
                cmdFlashDisp = new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
            }//if
            fMain.addCommand(cmdFlashDisp);
        }
    }//commandAction

    static class myTimerTask extends TimerTask {
        Display display;
        IQVibrationGerman caller;
        int repeatInterval;
        Timer myTimer;
        int vibLength;

        public myTimerTask(IQVibrationGerman obj, IQVibrationGerman caller, Display myDisplay, int vibLength) {
            repeatInterval = -1;
            display = myDisplay;
            this.caller = caller;
            this.vibLength = vibLength;
        }

        public void run() {
            display.vibrate(vibLength);
            if (caller.shouldFlashDisplay) {
                display.flashBacklight(100);
            }
            caller.increaseTime();
        }//run

    }//class myTimerTask
}//class
