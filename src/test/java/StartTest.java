/*
 * Starts the app, checks that flag bit 1, the frame loop, is set, and checks that the first three
 * queued steps are 1, 0, 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppCreatesTheCanvasAndQueuesTheStartUp() throws Exception {
        Host.start();
        assertTrue("the frame loop runs", (Host.getInt("GameScreen", "flags") & 1) != 0);
        int[] queue = (int[]) Host.get("GameScreen", "queue");
        assertArrayEquals("unload, load, splash", new int[] {1, 0, 3}, new int[] {queue[0], queue[1], queue[2]});
    }
}
