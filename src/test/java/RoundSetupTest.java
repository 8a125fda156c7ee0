/*
 * Calls each round's setup method by reflection once for every difficulty byte from 0 to 99, after
 * loading its tables from /levels.dat at fixed offsets. It then checks that the LevelScene state
 * meets the round's rules. startAndHold starts the game, waits for head 55 and sets a flag bit so
 * the frame loop leaves the statics alone. Each test loads its tables, creates the arrays the
 * setup fills in place, then loops over the values. call, table, value and ints are the shared
 * reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sets up every round at every difficulty value 0..99 from the real levels.dat and checks that
 * each setup ends with a puzzle that its own rules accept. The game's frames are held (the flag
 * hideNotify sets) while the test owns LevelScene's statics.
 */
public class RoundSetupTest {
    @BeforeClass
    public static void startAndHold() throws Exception {
        Host.start();
        Host.waitForHead(55, 20000);
        // ORs in bit 2 and keeps the other flag bits. The pause lets the frame loop see the flag
        // before the tests write the statics.
        Host.set("GameScreen", "flags", Host.getInt("GameScreen", "flags") | 2);
        Thread.sleep(300);
    }

    /**
     * Takes the first declared method with this name and argument count, makes it accessible, and
     * invokes it with no receiver, so it must be static. Overloads with the same count are not
     * told apart, and NoSuchMethodException is thrown when none matches.
     */
    static Object call(String type, String name, Object... args) throws Exception {
        for (Method m : Host.type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads a LevelScene table the way the round does, from /levels.dat. */
    static void table(String field, String reader, int offset, int count) throws Exception {
        // Reads count entries starting at offset with the named ScreenStates reader and stores the
        // result in the LevelScene field.
        Host.set("LevelScene", field, call("ScreenStates", reader, "/levels.dat", offset, count));
    }

    static void value(int v) throws Exception {
        // Difficulty is stored as a byte, and 0..99 fits unchanged.
        Host.set("GameScreen", "value", (byte) v);
    }

    static int[] ints(String field) throws Exception {
        return (int[]) Host.get("LevelScene", field);
    }

    @Test(timeout = 60000)
    public void digitChainHoldsItsRelations() throws Exception {
        // Five tables of 100 entries each, at offsets 1700, 1800, and so on up to 2100.
        String[] fields = {"levelSteps", "levelHasCenter", "levelRange", "levelMinValue", "levelMaxValue"};
        for (int i = 0; i < fields.length; i++) {
            table(fields[i], "readResourceBytes", 1700 + 100 * i, 100);
        }
        // The setup writes into these arrays, so they must exist first: three operator slots and
        // four value slots.
        for (String f : new String[] {"slotOps", "slotOrder", "slotValues", "solutionValues"}) {
            Host.set("LevelScene", f, f.equals("slotOps") ? new int[3] : new int[4]);
        }
        Host.set("LevelScene", "slotFree", new boolean[4]);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "loadLevel");
            int places = Host.getInt("LevelScene", "slotCount");
            int[] chain = ints("solutionValues");
            int[] ops = ints("slotOps");
            assertTrue(places >= 2 && places <= 3);
            // Each operator compares Round15Test.digitSum of neighbouring chain entries. Op 0
            // needs the left one larger, op 1 smaller, and any other op equal.
            for (int p = 1; p < places; p++) {
                int a = Round15Test.digitSum(chain[p - 1]), b = Round15Test.digitSum(chain[p]);
                assertTrue("value " + v, ops[p - 1] == 0 ? a > b : ops[p - 1] == 1 ? a < b : a == b);
            }
            // slotValues is read at indexes 0..places, one more entry than the chain checks above
            // use.
            for (int t = 0; t <= places; t++) {
                int tile = ints("slotValues")[t];
                for (int d = 0; d < Host.getInt("LevelScene", "levelMode"); d++) {
                    // Tiles pack one digit per 4 bits, lowest first, and levelMode tells how many
                    // digits to check. For example, tile 0x37 with mode 2 yields 7, then 3.
                    int digit = tile >> 4 * d & 15;
                    assertTrue("digits 1..9 have glyphs", digit >= 1 && digit <= 9);
                }
            }
        }
    }

    @Test(timeout = 60000)
    public void sumCardsDifferAndEvaluateToTheirValues() throws Exception {
        // The min table is bytes at 100 and the max table is shorts at 200. The seven byte tables
        // follow at 400, 500, and so on up to 1000.
        table("opMinTable", "readResourceBytes", 100, 100);
        table("opMaxTable", "readResourceShorts", 200, 100);
        String[] fields = {"opRuleTable", "opScaleTable", "opStepTable", "opTable1", "opTable2", "opTable3", "opTable4"};
        for (int i = 0; i < fields.length; i++) {
            table(fields[i], "readResourceBytes", 400 + 100 * i, 100);
        }
        // intCache gets 14 entries, and each card array gets four, one per card.
        Host.set("GameScreen", "intCache", new int[14]);
        for (String f : new String[] {"cardX", "cardY", "cardDx", "cardDy", "cardEx", "cardEy", "cardValues"}) {
            Host.set("LevelScene", f, new int[4]);
        }
        Host.set("LevelScene", "opSlots", new int[5]);
        Host.set("LevelScene", "cardLabels", new String[4]);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "setupLevelPuzzle");
            int[] cards = ints("cardValues");
            String[] labels = (String[]) Host.get("LevelScene", "cardLabels");
            // Checks that all four card values differ in pairs and that each label evaluates to
            // its own card's value.
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    assertTrue("value " + v, cards[i] != cards[j]);
                }
                assertEquals(labels[i], cards[i], evaluate(labels[i]));
            }
        }
    }

    /** Left to right: every label holds one kind of operator, or only + and -. */
    static int evaluate(String label) {
        // Splits before and after each operator, so "12-3*2" becomes 12, -, 3, *, 2, with numbers
        // at even indexes. A label must begin with a digit, because a leading sign leaves an empty
        // first part that parseInt rejects.
        String[] parts = label.split("(?<=[-+*/])|(?=[-+*/])");
        int result = Integer.parseInt(parts[0]);
        for (int i = 1; i < parts.length; i += 2) {
            int n = Integer.parseInt(parts[i + 1]);
            char op = parts[i].charAt(0);
            // Applies operators strictly in order with integer division, so "2+3*4" gives 20 and
            // "7/2" gives 3.
            result = op == '+' ? result + n : op == '-' ? result - n : op == '*' ? result * n : result / n;
        }
        return result;
    }

    @Test(timeout = 60000)
    public void vanishingWavesFitTheirTables() throws Exception {
        String[] fields = {"digitTable", "digitMinTable", "digitMaxTable", "digitMinTable2", "digitMaxTable2", "digitMaxTable3"};
        // Six byte tables of 99 entries each, every one starting 99 bytes after the one before.
        // The short tables and the last byte table sit at the offsets given below.
        int[] offsets = {5084, 5183, 5282, 5381, 5480, 5579};
        for (int i = 0; i < fields.length; i++) {
            table(fields[i], "readResourceBytes", offsets[i], 99);
        }
        table("digitShortTable", "readResourceShorts", 5678, 99);
        table("digitShortTable2", "readResourceShorts", 5975, 99);
        table("digitByteTable", "readResourceBytes", 6173, 99);
        for (int v = 0; v < 100; v++) {
            value(v);
            // A fresh 81-entry intCache and nextStep 3 on every pass give runDigitStep the same
            // starting state. It must leave nextStep at 10.
            Host.set("GameScreen", "intCache", new int[81]);
            Host.set("GameScreen", "nextStep", 3);
            call("LevelScene", "runDigitStep", 1);
            int[] cache = (int[]) Host.get("GameScreen", "intCache");
            assertEquals(10, Host.getInt("GameScreen", "nextStep"));
            // cache[2] must hold 1 to 6 waves, and cache[4 + w] must hold 1 to 10 items for wave
            // w.
            assertTrue("waves", cache[2] >= 1 && cache[2] <= 6);
            for (int w = 0; w < cache[2]; w++) {
                assertTrue("items", cache[4 + w] >= 1 && cache[4 + w] <= 10);
            }
            assertTrue("moves", Host.getInt("LevelScene", "speedScale") >= 1);
            assertTrue("colours", Host.getInt("LevelScene", "minPos") >= 0 && Host.getInt("LevelScene", "minPos") <= 4);
        }
    }

    @Test(timeout = 60000)
    public void wordOptionsHoldTheAnswer() throws Exception {
        String[] fields = {"codeMinTable", "codeCountTable", "codeLengthTable", "codeFlagTable", "codeTimeTable", "codeNeedTable", "codeHintTable"};
        for (int i = 0; i < fields.length; i++) {
            // Seven byte tables of 100 entries each, at 2784, 2884, and so on up to 3384.
            table(fields[i], "readResourceBytes", 2784 + 100 * i, 100);
        }
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "setupWordRound");
            List<String> shown = Arrays.asList((String[]) Host.get("LevelScene", "wordChoices"));
            String[] options = (String[]) Host.get("LevelScene", "wordOptions");
            boolean findShown = (Boolean) Host.get("LevelScene", "wordHasDecoys");
            int answer = Host.getInt("LevelScene", "wordAnswerIndex");
            assertTrue(shown.size() >= 3 && options.length >= 2);
            // The shown words must have no duplicates, so the set built from them is as large as
            // the list.
            assertEquals(shown.size(), new java.util.HashSet<String>(shown).size());
            for (int i = 0; i < options.length; i++) {
                // An option fits when it is shown if findShown is set, and not shown otherwise.
                // That must be true at wordAnswerIndex and false at every other index, so exactly
                // one option answers and it is the recorded one.
                assertEquals("value " + v + " option " + i, i == answer, shown.contains(options[i]) == findShown);
            }
        }
    }

    @Test(timeout = 60000)
    public void symbolCountIsAtLeastOne() throws Exception {
        String[] fields = {"cellMinTable", "cellMaxTable", "cellTargetTable", "cellFlagA", "cellFlagB"};
        for (int i = 0; i < fields.length; i++) {
            table(fields[i], "readResourceBytes", 3584 + 100 * i, 100);
        }
        String[] flags = {"cellFlagC", "cellFlagD", "cellFlagE", "cellFlagF", "cellFlagG"};
        int[] offsets = {4484, 4584, 4684, 4784, 4984};
        for (int i = 0; i < flags.length; i++) {
            table(flags[i], "readResourceBytes", offsets[i], 100);
        }
        // Sizes match the names below by index. The 16-entry arrays cover up to 16 symbols, the
        // bound checked on opCount.
        int[] sizes = {2, 16, 4, 6, 16, 16, 16, 16, 16, 16, 4};
        String[] arrays = {"opCountPerKind", "opCountPerArity", "opCountPerSlot", "opCountPerType", "opSymbol", "opKind", "opSlotIndex", "opType", "opX", "opY", "opUsage"};
        for (int i = 0; i < arrays.length; i++) {
            Host.set("LevelScene", arrays[i], new int[sizes[i]]);
        }
        Host.set("LevelScene", "opVisible", new boolean[16]);
        Host.set("LevelScene", "opDirection", new boolean[16]);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "setupGridPuzzle");
            // An answerValue of at least 1 means the question never asks for something absent.
            assertTrue("value " + v, Host.getInt("LevelScene", "answerValue") >= 1);
            assertTrue(Host.getInt("LevelScene", "opCount") <= 16);
            assertFalse("a question to ask", ((String) Host.get("LevelScene", "promptText")).isEmpty());
        }
    }

    @Test(timeout = 60000)
    public void litCellsCountAndBoardsFit() throws Exception {
        table("gridSizeTable", "readResourceBytes", 2200, 100);
        table("gridColsTable", "readResourceBytes", 2300, 100);
        table("gridRowsTable", "readResourceBytes", 2400, 100);
        // The step table is read as shorts, unlike the three byte tables before it.
        table("gridStepTable", "readResourceShorts", 2500, 100);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "buildBoardGrid");
            int lit = Round20Test.lit();
            // Lit cells number from gridCount up to 9, so the answer is always one key.
            assertTrue("value " + v, lit >= Host.getInt("LevelScene", "gridCount") && lit <= 9);
            int cols = Host.getInt("LevelScene", "gridCols"), rows = Host.getInt("LevelScene", "gridRows");
            int x = Host.getInt("LevelScene", "gridX"), y = Host.getInt("LevelScene", "gridY");
            // Each cell takes 18 pixels, with the last 2 of a board left off, so a board spans
            // cols * 18 - 2. It must fit within x 0..128 and y 16..113. For example, 4 columns at
            // x 20 end at 90.
            assertTrue("fits above the answer bar", x >= 0 && x + cols * 18 - 2 <= 128 && y >= 16 && y + rows * 18 - 2 <= 113);
            assertTrue(Host.getInt("LevelScene", "gridStep") >= 1);
        }
    }

    @Test(timeout = 60000)
    public void codeHasItsLength() throws Exception {
        table("keyCountTable", "readResourceBytes", 2700, 12);
        // Each of these tables holds 12 entries. The flag table starts 48 bytes after keyTable.
        table("keyCountTable2", "readResourceBytes", 2712, 12);
        Host.set("LevelScene", "keyTable", call("ScreenStates", "readResourceInts", "/levels.dat", 2724, 12));
        table("keyFlagTable", "readResourceBytes", 2772, 12);
        // keyEntered gets eight slots, the longest code length allowed below.
        Host.set("LevelScene", "keyEntered", new String[8]);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "setupKeyRound");
            String code = (String) Host.get("LevelScene", "keyAnswer");
            int length = Host.getInt("LevelScene", "keyLength");
            assertTrue("value " + v, length >= 1 && length <= 8 && code.length() == length);
            // Codes may use only digits, * and #, and keyLimit must be positive.
            assertTrue(code.matches("[0-9*#]+") && Host.getInt("LevelScene", "keyLimit") > 0);
        }
    }

    @Test(timeout = 60000)
    public void barsHaveOneAnswer() throws Exception {
        table("pairMinTable", "readResourceBytes", 1200, 100);
        table("pairMaxTable", "readResourceBytes", 1300, 100);
        table("pairTable", "readResourceBytes", 1400, 100);
        table("pairTable2", "readResourceBytes", 1500, 100);
        for (int v = 0; v < 100; v++) {
            value(v);
            call("LevelScene", "setupPairRound");
            int[] colours = ints("pairColorIdx");
            // Cloned before sorting so that the scene's own pairOrder keeps its order.
            int[] swatches = ints("pairOrder").clone();
            assertTrue("value " + v, colours.length >= 2 && colours.length <= 4);
            assertTrue(Host.getInt("LevelScene", "pairPeriod") > 0);
            int[] sorted = colours.clone();
            Arrays.sort(sorted);
            Arrays.sort(swatches);
            // Equal sorted arrays mean every bar colour has exactly one swatch and there are no
            // extra swatches. The set size rules out a repeated colour.
            assertTrue("distinct colours, one swatch each", Arrays.equals(sorted, swatches) && new java.util.HashSet<Integer>(asList(sorted)).size() == sorted.length);
        }
    }

    /**
     * Boxes each int so the HashSet counts values. Passed straight to Arrays.asList, an int[]
     * would become a single element.
     */
    static List<Integer> asList(int[] a) {
        Integer[] b = new Integer[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
        return Arrays.asList(b);
    }
}
