/*
 * Plays the lit-cell round right and then wrong, then restarts it from pause and checks that
 * flashing begins again at board 0. lit adds every cell of every board and checks the total
 * against gridAnswer.
 */
import org.junit.Test;

/** Round 20: boards flash lit cells one after another; type how many were lit in all. */
public class Round20Test {
    static int lit() throws Exception {
        int[][] boards = (int[][]) Host.get("LevelScene", "gridBoard");
        int count = 0;
        for (int[] board : boards) {
            for (int cell : board) {
                count += cell;
            }
        }
        org.junit.Assert.assertEquals(count, Host.getInt("LevelScene", "gridAnswer"));
        return count;
    }

    @Test
    public void rightThenWrongCount() throws Exception {
        Host.startToMainMenu();
        Host.practice(2, 1, 1, 9);
        Host.typeKeys(String.valueOf(lit()));
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 10000);
        // Same wrong-digit rule as above: lit % 9 + 1 never equals lit.
        Host.typeKeys(String.valueOf(lit() % 9 + 1));
        Host.assertRound(1, 1, 33);
        // Waiting for the second board first lets the restart check see gridIndex fall back to 0.
        Host.waitUntil(() -> Host.getInt("LevelScene", "gridIndex") == 1, 20000);
        Host.press(Host.LEFT_SOFT);
        PauseTest.confirm(1, 127);
        Host.waitForHead(20, 3000);
        Host.waitForStep(0, 3000);
        org.junit.Assert.assertEquals("a restart flashes from the first board", 0, Host.getInt("LevelScene", "gridIndex"));
    }
}
