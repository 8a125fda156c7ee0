import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class StartToMenuTest {
    @Test
    public void splashLoadingPromptTitleThenMainMenu() throws Exception {
        Host.start();
        Host.waitForHead(55, 20000);
        assertEquals(74, Host.getInt("ScreenStates", "messageIndex"));
        assertEquals(75, Host.getInt("ScreenStates", "messageIndex2"));
        assertEquals(76, Host.getInt("ScreenStates", "messageIndex3"));
        Host.waitUntil(() -> Host.getInt("ScreenStates", "pageState") == 1, 10000);
        assertEquals("the second answer is preselected", 1, ((int[]) Host.get("GameScreen", "intCache"))[0]);
        Host.press(Host.FIRE);

        Host.waitForHead(5, 10000);
        Thread.sleep(1000);
        assertFalse("the second answer turns sound off", (Boolean) Host.get("GameScreen", "soundEnabled"));
        Host.press('5');

        Host.waitForHead(6, 10000);
        Host.waitUntil(() -> Host.getInt("GameScreen", "nextStep") == 1, 5000);
        List<String> text = Files.readAllLines(Paths.get("src/main/data/strings.txt"), StandardCharsets.ISO_8859_1);
        String[] entries = new String[7];
        System.arraycopy((String[]) Host.get("GameScreen", "stringCache"), 3, entries, 0, 7);
        assertArrayEquals(new String[] {text.get(8), text.get(9), text.get(10), text.get(12), text.get(13), text.get(17), text.get(124)}, entries);
        assertEquals(7, Host.getInt("GameScreen", "menuSize"));
    }
}
