/*
 * Solves round 15 by brute force over the tile orders read from LevelScene, and checks one right
 * placement and one wrong one. placement tries each order and tests each neighbouring pair's digit
 * sums against its relation; place then picks the tiles in turn with the right key. The test keeps
 * playing right answers until an order that breaks a relation exists.
 */
import org.junit.Test;

/** Round 15, the digit-sum chain: place the tiles so each neighbouring pair keeps its relation. */
public class Round15Test {
    static int digitSum(int v) {
        // Adds the four 4-bit digits of the low 16 bits; 0x1234 gives 1 + 2 + 3 + 4 = 10.
        return (v & 15) + (v >> 4 & 15) + (v >> 8 & 15) + (v >> 12 & 15);
    }

    /** The tiles for the open places in order, keeping every relation (right) or breaking one. */
    static int[] placement(boolean right) throws Exception {
        int[] values = (int[]) Host.get("LevelScene", "slotValues");
        int[] ops = (int[]) Host.get("LevelScene", "slotOps");
        int places = Host.getInt("LevelScene", "slotCount");
        int hidden = Host.getInt("LevelScene", "hiddenSlot");
        // Without a hidden place there is one tile more than places, so one is left over.
        int tiles = places + (hidden >= 0 ? 0 : 1);
        int[] order = new int[places];
        // Each code is read in base tiles, one digit a place, and the hidden place is always set
        // to tile index places; with 3 places, no hidden place and 4 tiles, code 6 gives the order
        // 2, 1, 0.
        for (int code = 0; code < Math.pow(tiles, places); code++) {
            boolean distinct = true;
            int c = code;
            for (int p = 0; p < places; p++, c /= tiles) {
                order[p] = p == hidden ? places : c % tiles;
                for (int q = 0; q < p; q++) {
                    distinct &= order[q] != order[p];
                }
            }
            boolean holds = true;
            for (int p = 1; p < places; p++) {
                int a = digitSum(values[order[p - 1]]), b = digitSum(values[order[p]]);
                // Relation 0 needs the left sum greater, 1 needs it smaller, and any other code
                // needs them equal.
                holds &= ops[p - 1] == 0 ? a > b : ops[p - 1] == 1 ? a < b : a == b;
            }
            // The first order with no repeated tile whose result matches right is returned, or
            // null if none does.
            if (distinct && holds == right) {
                // The hidden place is left out, because only open places take a pick.
                int[] open = new int[places - (hidden >= 0 ? 1 : 0)];
                for (int p = 0, i = 0; p < places; p++) {
                    if (p != hidden) {
                        open[i++] = order[p];
                    }
                }
                return open;
            }
        }
        return null;
    }

    static void place(int[] tiles) throws Exception {
        for (int tile : tiles) {
            Host.pick(tile, Host.RIGHT);
        }
    }

    @Test
    public void rightThenWrongChain() throws Exception {
        Host.startToMainMenu();
        // Practice category 0, round 0, level 1, starting at step 9.
        Host.practice(0, 0, 1, 9);
        place(placement(true));
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 5000);
        int[] wrong;
        // Some sets can have no wrong order, so those are solved right until one can be placed
        // wrongly.
        while ((wrong = placement(false)) == null) {
            place(placement(true));
            Host.waitForStep(9, 5000);
        }
        int hits = Host.getInt("GameScreen", "roundCorrect");
        place(wrong);
        // After one miss the value is 33 + hits - 1, for example 33 after a single earlier hit.
        Host.assertRound(hits, 1, 33 + hits - 1);
    }
}
