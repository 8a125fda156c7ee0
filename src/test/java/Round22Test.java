/*
 * Answers the bar-colour round right and then wrong. pick looks up the first bar's colour, or the
 * last bar's when pairFlip is set, finds the swatch that holds that colour, and picks it.
 */
import org.junit.Test;

/** Round 22: coloured bars move; pick the colour of the first or the last bar. */
public class Round22Test {
    static void pick(boolean right) throws Exception {
        int[] swatches = (int[]) Host.get("LevelScene", "pairOrder");
        int[] colours = (int[]) Host.get("LevelScene", "pairColorIdx");
        boolean last = (Boolean) Host.get("LevelScene", "pairFlip");
        int asked = colours[last ? colours.length - 1 : 0];
        int answer = 0;
        while (swatches[answer] != asked) {
            answer++;
        }
        // The wrong pick is the next swatch, wrapping to 0 after the last.
        Host.pick(right ? answer : (answer + 1) % swatches.length, Host.RIGHT);
    }

    @Test
    public void rightThenWrongColour() throws Exception {
        Host.startToMainMenu();
        Host.practice(3, 1, 1, 9);
        pick(true);
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 5000);
        pick(false);
        Host.assertRound(1, 1, 33);
    }
}
