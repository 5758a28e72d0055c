/*
 * Runs the MIDlet lifecycle and keeps one short value, limit, in a record store across runs. On
 * first launch startApp builds the game canvas, shows it, loads limit and then starts the canvas
 * loop. Later calls only show the current screen again. loadLimit and saveLimit keep the value as
 * a two-byte record in the store, and rewrite the store whenever it is missing, empty or
 * unreadable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameAppBase extends MIDlet
{
    public short limit = 0;
    public GameCanvas2 gameScreen ;
    
    /**
     * Returns the stored value without setting the field; startApp assigns it. If the store does
     * not exist, openRecordStore with false throws; in that case, or if the store has no records
     * or its record is too short for a short, the current limit is saved and returned instead.
     */
    public final short loadLimit() 
    {
        RecordStore db1 = null;
        byte[] data;
        try {
            db1 = RecordStore.openRecordStore("DIGIRED_EVA_LIMIT", false);
            if (db1.getNumRecords() == 0) {
                saveLimit(limit);
                return limit;
            }
            data = db1.getRecord(1);
            db1.closeRecordStore();
        } catch (RecordStoreException e) {
            saveLimit(limit);
            return limit;
        }
        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        DataInputStream dataReader = new DataInputStream(dataStream);
        try {
            return dataReader.readShort();
        } catch (IOException e) {
            saveLimit(limit);
            return limit;
        }
    }
    
    public static void saveLimit(short value) {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream dataWriter = new DataOutputStream(dataStream);
        try {
            dataWriter.writeShort(value);
        } catch (IOException e) {
            return;
        }
        byte[] data = dataStream.toByteArray();
        try {
            // Deleting first makes the new record the first one in a fresh store, which is where
            // loadLimit's getRecord(1) reads it. A failed delete, as when no store exists yet, is
            // ignored.
            RecordStore.deleteRecordStore("DIGIRED_EVA_LIMIT");
        } catch (RecordStoreException e) {
        }
        RecordStore db1;
        try {
            db1 = RecordStore.openRecordStore("DIGIRED_EVA_LIMIT", true);
            db1.addRecord(data, 0, data.length);
            db1.closeRecordStore();
        } catch (RecordStoreException e) {
            return;
        }
    }
    
    protected final void destroyApp(boolean flag) throws MIDletStateChangeException
    {
        gameScreen = null;
    }

    protected final void pauseApp()
    {
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        Display display = Display.getDisplay(this);
        Displayable displayable = display.getCurrent();
        // A current screen that is not null means the app is resuming, so the existing canvas is
        // shown again rather than rebuilt.
        if(displayable == null)
        {
            gameScreen = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(gameScreen);            
            limit = loadLimit();
            gameScreen.startLoop();
            return;
        }
        Display.getDisplay(this).setCurrent(displayable);
    }
}
