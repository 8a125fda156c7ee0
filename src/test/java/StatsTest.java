/*
 * Writes known statistics into saveData, opens the statistics entry, and checks the formatted
 * values. It then walks the pages reached from there, the history chart's page wrap, and the
 * records' category and round selectors, returning to head 6 at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Statistics: the rating page, the statistics page, the history chart and the records. */
public class StatsTest {
    /**
     * Stores v lowest byte first in save[at..at+3]. For example, 3725 = 0x0E8D is stored as 0x8D,
     * 0x0E, 0, 0.
     */
    static void setInt(byte[] save, int at, int v) {
        for (int i = 0; i < 4; i++) {
            save[at + i] = (byte) (v >> 8 * i);
        }
    }

    @Test
    public void pagesChartAndRecordsReturn() throws Exception {
        Host.startToMainMenu();
        byte[] save = (byte[]) Host.get("GameScreen", "saveData");
        // Saved statistics: 3725 s played, 8 answers with 6 right, category 2 and round 5 played most.
        setInt(save, 341, 3725);
        setInt(save, 345, 8);
        setInt(save, 349, 6);
        save[357] = 2;
        save[358] = 5;
        setInt(save, 459, 3);
        setInt(save, 463, 3);
        Host.moveCursor(2);
        Host.press(Host.FIRE);
        Host.waitForHead(1000, 5000);
        // 3725 s is 1 h 2 min 5 s, shown as 01:02:05, and 6 right out of 8 answers is 75%.
        assertArrayEquals(new String[] {"01:02:05", Host.text(30), Host.text(5), "8", "75%"}, (String[]) Host.get("ScreenStates", "statValues"));

        Host.waitForStep(1, 3000);
        Host.press(Host.FIRE);
        Host.waitForStep(3, 3000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForStep(1, 3000);
        Host.moveCursor(1);
        Host.press(Host.FIRE);
        Host.waitForStep(2, 3000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForStep(1, 3000);

        Host.moveCursor(2);
        Host.press(Host.FIRE);
        Host.waitForHead(8, 5000);
        Host.press(Host.LEFT);
        assertEquals("page 0 wraps to 6", 5, Host.getInt("GameScreen", "nextStep"));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(0, Host.getInt("GameScreen", "nextStep"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(1000, 3000);
        Host.waitForStep(1, 3000);

        Host.moveCursor(3);
        Host.press(Host.FIRE);
        Host.waitForHead(9, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        // menuSelectionRow holds the category selector at index 0 and the round selector at index
        // 1.
        int[] row = (int[]) Host.get("ScreenStates", "menuSelectionRow");
        assertEquals("category", 1, row[0]);
        assertEquals("round", 1, row[1]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(1000, 3000);
        Host.waitForStep(1, 3000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(6, 3000);
    }
}
