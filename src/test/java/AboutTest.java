import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About: the text with the jar's MIDlet-Version in place of x.x.x. */
public class AboutTest {
    @Test
    public void versionFromTheJar() throws Exception {
        Host.startToMainMenu();
        // Entry 4 of the main menu is About.
        Host.moveCursor(4);
        Host.press(Host.FIRE);
        Host.waitForHead(11, 5000);
        String about = Host.text(73);
        // The version is followed by a | where x.x.x stood. stringCache[0] holds the finished
        // text.
        assertEquals(about.replace("x.x.x", "1.0.0|"), ((String[]) Host.get("GameScreen", "stringCache"))[0]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForHead(6, 3000);
    }
}
