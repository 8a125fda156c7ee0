import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: sound on and off; save, after its confirmation, writes the record store. */
public class OptionsTest {
    @Test
    public void soundToggleAndSave() throws Exception {
        Host.startToMainMenu();
        Host.moveCursor(3);
        Host.press(Host.FIRE);
        Host.waitForHead(12, 5000);
        Host.waitForStep(1, 3000);
        Host.press(Host.FIRE);
        // The first fire turns sound on and the second turns it off; each assertion reads the flag
        // right after its press.
        assertTrue((Boolean) Host.get("GameScreen", "soundEnabled"));
        Host.press(Host.FIRE);
        assertEquals(false, Host.get("GameScreen", "soundEnabled"));

        ((byte[]) Host.get("GameScreen", "saveData"))[400] = 77;
        // The 77 put in saveData at index 400 marks this save: reading it back from record 1 shows
        // the save wrote the current data.
        Host.moveCursor(1);
        Host.press(Host.FIRE);
        Host.waitForHead(41, 3000);
        assertEquals(128, Host.getInt("ScreenStates", "nextScreenId"));
        Host.press(Host.LEFT_SOFT);
        Host.waitForHead(12, 3000);
        // The short sleep lets the game finish writing the record after the head returns to state
        // 12, before the store is opened.
        Thread.sleep(300);
        RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
        assertEquals(77, store.getRecord(1)[400]);
        store.closeRecordStore();
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(6, 3000);
    }
}
