import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The daily test: the four categories in turn, each alternating its two rounds, then the score
 * chart, which stores the history row and offers the history or the main menu.
 */
public class DailyTestTest {
    @Test
    public void fourRoundsThenChartAndHistory() throws Exception {
        Host.startToMainMenu();
        byte[] save = (byte[]) Host.get("GameScreen", "saveData");
        // A saved history of one test with 6 in every category and the average: the lowest rating.
        final int saved = 6;
        // Byte 302 counts the saved tests and is expected to read 2 afterwards. Bytes 262 to 266
        // are the four categories and the average.
        save[302] = 1;
        for (int k = 0; k < 5; k++) {
            save[262 + k] = saved;
        }
        // Category 1's counter starts at 1, so its stage plays round 18 and the counter then reads
        // 2.
        save[303 + 1] = 1;
        Host.toggleCheat();
        Host.moveCursor(0);
        Host.press(Host.FIRE);
        for (int stage = 0; stage < 4; stage++) {
            // The stages play rounds 15, 18, 19 and 21.
            final int round = 15 + stage * 2 + (stage == 1 ? 1 : 0);
            Host.waitForHead(round, 15000);
            Host.waitForStep(0, 5000);
            // Each stage starts from the saved category score.
            assertEquals(saved, Host.getInt("GameScreen", "value"));
            Host.press(Host.FIRE);
            Host.waitUntil(() -> Host.getInt("GameScreen", "nextStep") > 2, 10000);
            // Press * until a hit registers, giving up after 40 tries.
            for (int i = 0; Host.getInt("GameScreen", "roundCorrect") == 0; i++) {
                org.junit.Assert.assertTrue("a hit with *", i < 40);
                Host.press('*');
            }
            Host.hold('0', 800);
            Host.waitUntil(() -> Host.head() != round, 10000);
        }
        Host.waitForHead(14, 15000);
        Host.waitForStep(3, 3000);
        int[] results = (int[]) Host.get("GameScreen", "stageResults");
        assertEquals(2, save[302]);
        int sum = 0;
        for (int stage = 0; stage < 4; stage++) {
            // Losses count double and the new score is clamped to 0..99. A result of 300 gives 75,
            // which adds 1 to make 7. A result of 100 gives -75, doubled to -150, and (-150 + 50)
            // / 100 = -1, making 5.
            int change = (results[stage] - 200) * 75 / 100;
            int expected = Math.max(0, Math.min(99, saved + ((change < 0 ? change * 2 : change) + 50) / 100));
            assertEquals("category " + stage, expected, save[257 + stage]);
            // Bytes 267 onward mirror bytes 257 onward.
            assertEquals(save[257 + stage], save[267 + stage]);
            assertEquals("each category's counter", stage == 1 ? 2 : 1, save[303 + stage]);
            sum += expected;
        }
        final int average = sum / 4;
        assertEquals("the average", average, save[271]);
        // The average moves from the saved one to its new value, then the rating, the bars and the prompt.
        Host.waitUntil(() -> ((int[]) Host.get("GameScreen", "intCache"))[15] == average - saved, 10000);
        Host.press(Host.FIRE);
        Host.waitForStep(4, 3000);
        // An average of 6 gives 7 / 5 - 1 = 0.
        assertEquals("the lowest rating, (average + 1) / 5 - 1", 0, Host.getInt("ScreenStates", "maxRow"));
        int rating = Host.getInt("ScreenStates", "cheatCursor");
        Host.press(Host.RIGHT);
        // There are 20 ratings, and the cursor wraps to 0.
        assertEquals("with the cheat, right steps through the ratings", (rating + 1) % 20, Host.getInt("ScreenStates", "cheatCursor"));
        assertEquals(4, Host.getInt("GameScreen", "nextStep"));
        Host.press(Host.FIRE);
        Host.waitForStep(0, 3000);
        Host.press(Host.FIRE);
        Host.waitForStep(1, 3000);
        Host.press(Host.FIRE);
        Host.waitForStep(7, 3000);
        Host.press(Host.FIRE);
        Host.waitForHead(8, 5000);
        Host.press(Host.LEFT_SOFT);
        Host.waitForHead(6, 10000);
    }
}
