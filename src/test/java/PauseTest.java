/*
 * Starts practice round 1 of category 0 and goes through the pause menu's rows: resume, a hide and
 * show of the canvas followed by sound, help, restart and leaving the round. choose waits for
 * state 40 and fires on a row, and confirm also expects the question screen 41 with its id and
 * accepts with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Pause: resume, hiding the canvas, sound, help over the round, restart and back to the menu. */
public class PauseTest {
    static void choose(int row) throws Exception {
        Host.waitForHead(40, 3000);
        Host.moveCursor(row);
        Host.press(Host.FIRE);
    }

    /** A row that asks first, and its confirmation with the left soft key. */
    static void confirm(int row, int question) throws Exception {
        choose(row);
        Host.waitForHead(41, 3000);
        assertEquals(question, Host.getInt("ScreenStates", "nextScreenId"));
        Host.press(Host.LEFT_SOFT);
    }

    @Test
    public void pauseMenuRows() throws Exception {
        Host.startToMainMenu();
        // Practice category 0, round 1, level 0, which must reach step 4 before pausing.
        Host.practice(0, 1, 0, 4);
        // The card array's identity is the probe: the same array after resume means the round was
        // kept, and a new one after restart means it was set up again.
        Object cards = Host.get("LevelScene", "cardValues");
        Host.press(Host.LEFT_SOFT);
        choose(0);
        Host.waitForHead(16, 3000);
        assertEquals("resumed where it was", 4, Host.getInt("GameScreen", "nextStep"));
        assertSame(cards, Host.get("LevelScene", "cardValues"));

        Object canvas = Host.get("GloftMBRC", "gameCanvas");
        // The canvas is hidden and shown by calling its notify methods directly; the pause menu
        // must still take row 3, which leaves sound enabled.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        choose(3);
        assertEquals(true, Host.get("GameScreen", "soundEnabled"));

        choose(4);
        Host.waitForHead(10, 3000);
        // Help opens on category 0 and page 1, the round that was paused.
        int[] page = (int[]) Host.get("ScreenStates", "menuSelection");
        assertEquals(0, page[0]);
        assertEquals("the paused round's page", 1, page[1]);
        Host.press(Host.RIGHT_SOFT);

        confirm(1, 127);
        Host.waitForHead(16, 3000);
        Host.waitForStep(0, 3000);
        org.junit.Assert.assertNotSame("set up anew", cards, Host.get("LevelScene", "cardValues"));

        // Fire starts the restarted round from step 0, and the left soft key opens the pause menu
        // again for row 2.
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        confirm(2, 126);
        Host.waitForHead(6, 10000);
    }
}
