/*
 * Plays round 17 twice, first typing the right count of vanished items and then one too many.
 * vanished waits for the first frame, adds up each wave's loss from intCache and checks it against
 * LevelScene's score. Step 7 with one hit follows the right answer and step 8 with one miss
 * follows the wrong one.
 */
import org.junit.Test;

/** Round 17: items drive to the middle and most vanish; type how many vanished. */
public class Round17Test {
    static int vanished() throws Exception {
        Host.waitUntil(() -> Host.getInt("LevelScene", "frameTick") > 0, 5000);
        int[] cache = (int[]) Host.get("GameScreen", "intCache");
        org.junit.Assert.assertTrue("waves drawn from the least to the most", Host.getInt("LevelScene", "maxDigits") > Host.getInt("LevelScene", "minDigits"));
        int count = 0;
        for (int wave = 0; wave < cache[2]; wave++) {
            // A wave's vanished items are its entry at 4 + wave minus its entry at 10 + wave, for
            // the number of waves at index 2.
            count += cache[4 + wave] - cache[10 + wave];
        }
        org.junit.Assert.assertEquals(count, Host.getInt("LevelScene", "scoreValue"));
        return count;
    }

    @Test
    public void rightThenWrongCount() throws Exception {
        Host.startToMainMenu();
        Host.practice(1, 0, 1, 9);
        Host.typeKeys(String.valueOf(vanished()));
        Host.waitForStep(7, 3000);
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 60000);
        // The long wait covers the next set; one more than the true count must give a miss.
        Host.typeKeys(String.valueOf(vanished() + 1));
        Host.waitForStep(8, 3000);
        Host.assertRound(1, 1, 33);
    }
}
