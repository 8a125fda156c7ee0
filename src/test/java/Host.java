import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs the built MIDlet jar in MicroEmulator inside the test's JVM, as org.microemu.app.Headless
 * does, presses GameScreen's keys and reads the game's statics through the MIDlet class loader.
 * One JVM per test class: the game and the emulator keep their state in statics.
 */
final class Host {
    /**
     * Negative key codes of the direction and soft keys, as GameScreen receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** What the emulator and the game print, kept to catch exceptions. */
    static final StringBuffer output = new StringBuffer();

    static final class Tee extends java.io.PrintStream {
        Tee(java.io.PrintStream out) {
            // Autoflush is on, so output reaches the console as it comes.
            super(out, true);
        }

        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            // Output is never cleared, so one exception fails every later wait in the same JVM.
            output.append(new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
    }

    /** Starts the MIDlet and waits until GloftMBRC.startApp has made its canvas. */
    static void start(String... extra) throws Exception {
        // Wrap the streams only once, so a second start doesn't tee twice.
        if (!(System.out instanceof Tee)) {
            System.setOut(new Tee(System.out));
            System.setErr(new Tee(System.err));
        }
        // Extra options go after --rms memory, and the jar is always the last argument.
        String[] args = new String[extra.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = System.getProperty("midlet.jar");
        Headless.main(args);
        // classLoader is checked first, so get() never runs with a null loader.
        waitUntil(() -> MIDletResourceLoader.classLoader != null && get("GloftMBRC", "gameCanvas") != null, 10000);
    }

    static Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's loader reaches the game's own statics, not a second copy of
        // the class.
        return Class.forName(name, true, MIDletResourceLoader.classLoader);
    }

    static Object get(String type, String field) throws Exception {
        return field(type, field).get(null);
    }

    static int getInt(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    static void set(String type, String field, Object value) throws Exception {
        field(type, field).set(null, value);
    }

    private static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The state at the head of GameScreen's queue. */
    static int head() throws Exception {
        // queue is indexed at queueHead.
        return ((int[]) get("GameScreen", "queue"))[getInt("GameScreen", "queueHead")];
    }

    /** One press and release of a key, then a few frames for the game to take it. */
    static void press(int key) throws Exception {
        hold(key, 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Fails as soon as "Exception" appears anywhere in the output so far, with up to 1000
            // characters around it.
            int at = output.indexOf("Exception");
            if (at >= 0) {
                throw new AssertionError("the emulator's output: " + output.substring(Math.max(0, at - 200), Math.min(output.length(), at + 800)));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the state at the queue's head is the one given. */
    static void waitForHead(int state, long millis) throws Exception {
        waitUntil(() -> head() == state, millis);
    }

    /** From GloftMBRC.startApp through the start-up prompt (fire) and the title to the main menu. */
    static void startToMainMenu(String... extra) throws Exception {
        start(extra);
        waitForHead(55, 20000);
        waitUntil(() -> getInt("ScreenStates", "pageState") == 1, 10000);
        press(FIRE);
        waitForHead(5, 10000);
        Thread.sleep(1000);
        press(FIRE);
        waitForHead(6, 10000);
        waitForStep(1, 5000);
    }

    /** Waits until GameScreen.nextStep, the current screen's or round's step, is the one given. */
    static void waitForStep(int step, long millis) throws Exception {
        waitUntil(() -> getInt("GameScreen", "nextStep") == step, millis);
    }

    /** Presses a key until the menu cursor stands at the given entry. */
    static void moveCursor(int entry) throws Exception {
        // There is no timeout, so the entry must exist in the menu.
        while (getInt("GameScreen", "menuCursor") != entry) {
            press(getInt("GameScreen", "menuCursor") < entry ? DOWN : UP);
        }
    }

    /**
     * Practice from the main menu: a category in the carousel, one of its two rounds, a level;
     * then a key on the round's start screen and the countdown, up to the round's first step.
     */
    static void practice(int category, int round, int level, int firstStep) throws Exception {
        moveCursor(1);
        press(FIRE);
        waitForStep(3, 5000);
        while (getInt("ScreenStates", "selectedMode") != category) {
            press(RIGHT);
        }
        press(FIRE);
        waitForStep(9, 5000);
        moveCursor(round);
        press(FIRE);
        waitForStep(11, 5000);
        moveCursor(level);
        press(FIRE);
        // The round's state is 15 + category * 2 + round.
        waitForHead(15 + category * 2 + round, 10000);
        waitForStep(0, 5000);
        press(FIRE);
        waitForStep(firstStep, 10000);
    }

    /** Types digits, * and # on the keypad. */
    static void typeKeys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its code, so '0' to '9', '*' and '#' reach keyPressed as those
            // codes.
            press(keys.charAt(i));
        }
    }

    /** The round's hits, misses and difficulty value, as GameScreen.updateRound keeps them. */
    static void assertRound(int hits, int misses, int value) throws Exception {
        org.junit.Assert.assertEquals("hits", hits, getInt("GameScreen", "roundCorrect"));
        org.junit.Assert.assertEquals("misses", misses, getInt("GameScreen", "missCount"));
        org.junit.Assert.assertEquals("value", value, getInt("GameScreen", "value"));
    }

    /** Holds a key down for a while (so the game sees it repeat), releases it, waits a few frames. */
    static void hold(int key, long millis) throws Exception {
        Object canvas = get("GloftMBRC", "gameCanvas");
        Method down = type("GameScreen").getDeclaredMethod("keyPressed", int.class);
        Method up = type("GameScreen").getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, key);
        Thread.sleep(millis);
        up.invoke(canvas, key);
        // 300 ms after release gives the game some frames to take the key.
        Thread.sleep(300);
    }

    /** 1, 3, 6, 9 on the main menu: the cheat turns on or off. */
    static void toggleCheat() throws Exception {
        typeKeys("1369");
    }

    /** String i of the game's table, as written in src/main/data/strings.txt. */
    static String text(int i) throws Exception {
        // The path is relative, so tests run from the project root. Line i is string i because
        // Pack keeps every line of strings.txt.
        return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("src/main/data/strings.txt"),
                java.nio.charset.StandardCharsets.ISO_8859_1).get(i);
    }

    /** Presses a key until GameScreen.selection stands at the target, then fire. */
    static void pick(int target, int key) throws Exception {
        while (getInt("GameScreen", "selection") != target) {
            press(key);
        }
        press(FIRE);
    }
}
