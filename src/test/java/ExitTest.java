import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit: after its confirmation the frame loop ends and the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void confirmEndsTheMidlet() throws Exception {
        Host.startToMainMenu();
        Host.moveCursor(6);
        Host.press(Host.FIRE);
        Host.waitForHead(41, 3000);
        // 125 is the exit question.
        assertEquals(125, Host.getInt("ScreenStates", "nextScreenId"));
        Host.press(Host.LEFT_SOFT);
        Host.waitUntil(() -> Host.get("GloftMBRC", "gameCanvas") == null, 5000);
        // Bit 0 of flags is clear once the frame loop has ended.
        assertEquals(0, Host.getInt("GameScreen", "flags") & 1);
    }
}
