import org.junit.Test;

/** Round 16: four sums fly in; take them with the direction keys in the asked order. */
public class Round16Test {
    /** The key of each card, by the side it stands on: left, up, right, down. */
    static final int[] KEYS = {Host.LEFT, Host.UP, Host.RIGHT, Host.DOWN};

    static int[] order() throws Exception {
        int[] cache = (int[]) Host.get("GameScreen", "intCache");
        // intCache[6] to [9] hold the asked order of the cards.
        return new int[] {cache[6], cache[7], cache[8], cache[9]};
    }

    @Test
    public void rightThenWrongOrder() throws Exception {
        Host.startToMainMenu();
        Host.practice(0, 1, 1, 4);
        int[] values = (int[]) Host.get("LevelScene", "cardValues");
        int[] order = order();
        // addMode asks for the sums in descending order.
        boolean descending = (Boolean) Host.get("LevelScene", "addMode");
        for (int i = 1; i < 4; i++) {
            org.junit.Assert.assertTrue(descending ? values[order[i - 1]] > values[order[i]] : values[order[i - 1]] < values[order[i]]);
        }
        for (int card : order) {
            Host.press(KEYS[card]);
        }
        Host.assertRound(1, 0, 34);
        Host.waitForStep(4, 5000);
        // Taking the second card first is a miss, which drops the value from 34 to 33.
        Host.press(KEYS[order()[1]]);
        Host.assertRound(1, 1, 33);
    }
}
