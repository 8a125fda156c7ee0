/*
 * Plays one practice round of the word game twice, first picking the right option and then a wrong
 * one, and checks the round's tallies after each. choose works out the answer itself from the
 * shown words and the options, checks it against the scene's own answer index, then picks.
 */
import org.junit.Test;

/** Round 18: remember the shown words, then pick the shown one among new ones or the new one. */
public class Round18Test {
    static void choose(boolean right) throws Exception {
        // Waits up to ten seconds for the reveal to finish and the shake to settle, so the arrays
        // read below belong to the current question.
        Host.waitUntil(() -> (Boolean) Host.get("LevelScene", "wordRevealed") && Host.getInt("LevelScene", "wordShake") == 0, 10000);
        String[] shown = (String[]) Host.get("LevelScene", "wordChoices");
        String[] options = (String[]) Host.get("LevelScene", "wordOptions");
        boolean findShown = (Boolean) Host.get("LevelScene", "wordHasDecoys");
        int answer = -1;
        for (int i = 0; i < options.length; i++) {
            // An option fits when its presence among the shown words equals findShown. The assert
            // before taking it fails if a second option also fits.
            if (java.util.Arrays.asList(shown).contains(options[i]) == findShown) {
                org.junit.Assert.assertEquals("one option fits", -1, answer);
                answer = i;
            }
        }
        org.junit.Assert.assertEquals(Host.getInt("LevelScene", "wordAnswerIndex"), answer);
        // A wrong pick takes the next option and wraps after the last one. For example, with
        // answer 3 of 4 options it picks 0.
        Host.pick(right ? answer : (answer + 1) % options.length, Host.DOWN);
    }

    @Test
    public void rightThenWrongWord() throws Exception {
        Host.startToMainMenu();
        Host.practice(1, 1, 1, 9);
        Host.waitUntil(() -> Host.getInt("LevelScene", "wordShake") != 0, 10000);
        // More frames than wordTimeLimit / 80 must have passed before the words shook.
        org.junit.Assert.assertTrue("the words stay for the level's time", Host.getInt("LevelScene", "frameTick") > Host.getInt("LevelScene", "wordTimeLimit") / 80);
        choose(true);
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 5000);
        choose(false);
        Host.assertRound(1, 1, 33);
    }
}
