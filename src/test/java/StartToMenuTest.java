/*
 * Follows start-up until the menu: it records each distinct head up to head 55 and checks the
 * first five, along with the three message indexes. It then answers the prompt, checks that sound
 * ends up off, presses 5, waits for head 6, and compares the seven cached menu entries with their
 * texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartToMenuTest {
    @Test
    public void splashLoadingPromptTitleThenMainMenu() throws Exception {
        Host.start();
        final java.util.List<Integer> heads = new java.util.ArrayList<Integer>();
        Host.waitUntil(() -> {
            int head = Host.head();
            // A head is added only when it differs from the last one recorded, so repeated polls
            // of the same head count once.
            if (heads.isEmpty() || heads.get(heads.size() - 1) != head) {
                heads.add(head);
            }
            return head == 55;
        }, 20000);
        assertEquals("unload, load, the splash, then the boot's loads", java.util.Arrays.asList(1, 0, 3, 1, 0), heads.subList(0, 5));
        assertEquals(74, Host.getInt("ScreenStates", "messageIndex"));
        assertEquals(75, Host.getInt("ScreenStates", "messageIndex2"));
        assertEquals(76, Host.getInt("ScreenStates", "messageIndex3"));
        Host.waitUntil(() -> Host.getInt("ScreenStates", "pageState") == 1, 10000);
        assertEquals("the second answer is preselected", 1, ((int[]) Host.get("GameScreen", "intCache"))[0]);
        Host.press(Host.FIRE);

        Host.waitForHead(5, 10000);
        // The sleep gives the answer time to take effect before soundEnabled is read.
        Thread.sleep(1000);
        assertFalse("the second answer turns sound off", (Boolean) Host.get("GameScreen", "soundEnabled"));
        Host.press('5');

        Host.waitForHead(6, 10000);
        Host.waitUntil(() -> Host.getInt("GameScreen", "nextStep") == 1, 5000);
        String[] entries = new String[7];
        // Menu entries start at index 3 of stringCache. They are copied out so the seven can be
        // compared as one array.
        System.arraycopy((String[]) Host.get("GameScreen", "stringCache"), 3, entries, 0, 7);
        assertArrayEquals(new String[] {Host.text(8), Host.text(9), Host.text(10), Host.text(12), Host.text(13), Host.text(17), Host.text(124)}, entries);
        assertEquals(7, Host.getInt("GameScreen", "menuSize"));
    }
}
