/*
 * Opens help from main menu entry 5 and moves right, down and right, then checks that the
 * selection is category 1, round 1 and that text slot 15 joins strings 59 and 67 from strings.txt
 * with "||". The right soft key then returns to state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help: the categories and their rounds, each with its description and how to play. */
public class HelpTest {
    @Test
    public void browseCategoriesAndRounds() throws Exception {
        Host.startToMainMenu();
        Host.moveCursor(5);
        Host.press(Host.FIRE);
        Host.waitForHead(10, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        int[] selection = (int[]) Host.get("ScreenStates", "menuSelection");
        assertEquals("category", 1, selection[0]);
        assertEquals("round", 1, selection[1]);
        assertEquals(Host.text(59) + "||" + Host.text(67), ((String[]) Host.get("ScreenStates", "menuTexts"))[12 + 3]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(6, 3000);
    }
}
