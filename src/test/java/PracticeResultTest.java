/*
 * Turns the cheat on, plays practice round 1 of category 3 at level 2 with four answers and then
 * checks the result screen. The result must show 75 accuracy, store the score as the new best with
 * its rank in saveData and write it to record 1 of /brain.sav.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Practice: a round, then the result screen, which stores a new best with its rank and saves it. */
public class PracticeResultTest {
    @Test
    public void resultStoresTheNewBest() throws Exception {
        Host.startToMainMenu();
        // Three toggles, each checked, leave the cheat on.
        for (boolean on : new boolean[] {true, false, true}) {
            Host.toggleCheat();
            assertEquals(on, Host.get("GameScreen", "cheat"));
        }
        Host.practice(3, 1, 2, 9);
        for (String key : new String[] {"*", "*", "#", "*"}) {
            Host.waitForStep(9, 5000);
            Host.press(key.charAt(0));
        }
        // Holding 0 for 800 ms leads to result state 13.
        Host.hold('0', 800);
        Host.waitForHead(13, 10000);
        int[] cache = (int[]) Host.get("GameScreen", "intCache");
        assertEquals("accuracy", 75, cache[1]);
        int score = Host.getInt("GameScreen", "sumValue");
        assertTrue(score > 0);
        // The slot is category * 6 + round * 3 + level, here 18 + 3 + 2 = 23, so the score is at
        // bytes 253 and 254 and the rank at 335.
        int slot = 3 * 6 + 1 * 3 + 2;
        byte[] save = (byte[]) Host.get("GameScreen", "saveData");
        assertEquals(score, Host.getInt("GameScreen", "sumValue"));
        // The two bytes are masked with 255 because Java bytes are signed; the score is read low
        // byte first.
        assertEquals(score, (save[161 + 4 * slot] & 255) | (save[162 + 4 * slot] & 255) << 8);
        assertEquals(Host.getInt("GameScreen", "rank"), save[312 + slot]);
        RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(score, (saved[161 + 4 * slot] & 255) | (saved[162 + 4 * slot] & 255) << 8);
        Host.waitForStep(4, 10000);
        Host.press(Host.FIRE);
        Host.waitForHead(6, 10000);
    }
}
