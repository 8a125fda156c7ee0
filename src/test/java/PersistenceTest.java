/*
 * Starts the game twice with a file record store and checks that the save bytes from the first run
 * are read back in the second. Some bytes are changed before pauseApp is called and the store is
 * read directly, then one more byte is changed before exiting, so that each of the two save points
 * is tested.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** Progress survives a restart: /brain.sav in MicroEmulator's file record store. */
public class PersistenceTest {
    @Test
    public void secondStartReadsTheFirstOnesSave() throws Exception {
        // A new temporary home gives the file record store an empty start that no earlier run can
        // affect.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Host.startToMainMenu("--rms", "file");
        byte[] save = (byte[]) Host.get("GameScreen", "saveData");
        save[302] = 1;
        save[266] = 42;
        save[161] = 55;
        Object midlet = Host.get("GloftMBRC", "instance");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("/brain.sav", false);
        assertEquals("written on pause", 55, store.getRecord(1)[161]);
        store.closeRecordStore();
        // This byte is changed only after the pause has saved, so only the save on exit can carry
        // it into the second start.
        save[170] = 66;
        Host.moveCursor(6);
        Host.press(Host.FIRE);
        Host.waitForHead(41, 3000);
        Host.press(Host.LEFT_SOFT);
        Host.waitUntil(() -> Host.get("GloftMBRC", "gameCanvas") == null, 5000);

        // The second start reads a new saveData array, so the values below can only come from the
        // store.
        Host.startToMainMenu("--rms", "file");
        save = (byte[]) Host.get("GameScreen", "saveData");
        assertEquals("history", 1, save[302]);
        assertEquals("average", 42, save[266]);
        assertEquals("best score", 55, save[161]);
        assertEquals("written on exit", 66, save[170]);
    }
}
