/*
 * Runs a 128 by 128 full-screen game from static state shared by every method. run paces a loop of
 * about 80 ms per frame and repaints, and paint calls renderFrame. renderFrame latches the keys
 * gathered by keyPressed, sends numbered events through dispatchKey to the handler of the state at
 * the head of a 32-slot circular queue, then applies queue changes requested during those events.
 * States are added with queueKey, which can put states 1 and 0 ahead of a new one; tickLoad then
 * reads byte slices of bundled resource files through readResource into fonts, the readString
 * table, the offsetTable tuning values and sound clips. startRound, updateRound and finishRound
 * turn answers into score, a 0 to 99 difficulty value and a sumValue that sets rank, and record
 * results in the 471-byte saveData buffer, which saveRecordStore keeps in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends FullCanvas
implements Runnable {
    /**
     * Both menu and panel are created on the first renderFrame call when they are still null.
     */
    public static ScreenStates menu;
    public static LevelScene panel;
    /**
     * loadStep is the next step tickLoad will perform; loadTotal is the sum of the six counts
     * below, recomputed each time loadStep is 0.
     */
    public static int loadStep;
    public static int loadTotal;
    public static int stageCount;
    /**
     * The sprite tables hold two ints per slot: the resource id at slot * 2, where a negative id
     * skips the slot, and a palette mask at slot * 2 + 1 that is passed to loadPaletteMask.
     */
    public static int[] stageData;
    public static BitmapFont[] stageSprites;
    public static int topCount;
    public static int[] topData;
    public static BitmapFont[] topSprites;
    public static int midCount;
    public static int[] midData;
    public static BitmapFont[] midSprites;
    public static int objCount;
    /**
     * objData holds one resource id per slot, and tickLoad stores the raw bytes for that id in
     * objValues.
     */
    public static int[] objData;
    public static Object[] objValues;
    public static int soundCount;
    /**
     * The first two soundData ids are not kept in soundValues: tickLoad turns the first into
     * textBytes and the second into offsetTable.
     */
    public static int[] soundData;
    public static Object[] soundValues;
    public static String[] stringTable;
    /**
     * textBytes is the string table that readString indexes, as in readString(textBytes, 82).
     */
    public static byte[] textBytes;
    /**
     * Entries 3 to 10 of offsetTable are percentage multipliers read by updateRound. Per-state
     * rows start at 3 + offsetTable[1] and are offsetTable[2] entries long.
     */
    public static int[] offsetTable;
    public static int[] intCache;
    public static long[] longCache;
    public static String[] stringCache;
    public static boolean loaded;
    public static int cacheCount;
    /**
     * objTable lists the ids of the cacheCount clips loaded into soundBytes; playSound hands
     * soundBytes[id] to the player and compares soundPriority[id] against the clip already
     * playing.
     */
    public static int[] objTable;
    public static Object[] soundBytes;
    public static int[] soundPriority;
    public static int highlightColor;
    public static int boxColor;
    /**
     * Set by drawScorePanel to the x of the horizontal arrow tip and the y of the vertical one.
     */
    public static int xAxisEnd;
    public static int yAxisEnd;
    /**
     * The timer counts only in phase 1, and drawTimer shows phases 1 to 3. phaseLength is in
     * seconds, while phaseElapsed is in milliseconds.
     */
    public static int phase;
    public static int phaseLength;
    public static int phaseElapsed;
    /**
     * While paused, updateTimer does not advance phaseElapsed; startRound sets it and
     * updateCountdown clears it when the countdown ends.
     */
    public static boolean paused;
    /**
     * updateMenu keeps menuCursor within 0 to menuSize - 1 without wrapping.
     */
    public static int menuSize;
    public static int menuCursor;
    public static int labelMode;
    /**
     * When true, handleKeyStep, updateHold and updateSelection react to extra key bits.
     */
    static boolean cheat;
    /**
     * Round score; misses subtract points, so it can go below zero.
     */
    public static int score;
    /**
     * value is the 0 to 99 difficulty, held in a byte. startRound sets value and its bounds, and
     * setValue keeps value between minValue and maxValue.
     */
    public static byte baseValue;
    public static byte minValue;
    public static byte maxValue;
    public static byte value;
    /**
     * Hold-time ranges read from the state's offsetTable row; lowThreshold and highThreshold lie
     * inside them in proportion to value.
     */
    public static int minLow;
    public static int maxLow;
    public static int minHigh;
    public static int maxHigh;
    public static int lowThreshold;
    public static int highThreshold;
    /**
     * Milliseconds added by updateHold while non-negative; -1 keeps the clock stopped.
     */
    public static int holdTime;
    /**
     * streak counts consecutive hits. trend is 1, 0 or -1 from the timing of the last hit, and
     * drawStatus shows it.
     */
    public static int streak;
    public static int trend;
    /**
     * Cost range from the state's row; updateRound interpolates it by value to grow or shrink
     * sumValue.
     */
    public static int costMin;
    public static int costMax;
    /**
     * Points per value tier when mode is not 0, filled from row entries 3 to 5 by startRound.
     */
    public static int[] tierValues;
    /**
     * Hints of -1 to -4 pick glyph 0 to 3 in drawTouchHints; touchState is 0, 1 or 2 as set by
     * checkTouch.
     */
    public static int rightHint;
    public static int leftHint;
    public static int touchState;
    /**
     * Persistent buffer of 471 bytes. Per-stage start values live from byte 257, the save time at
     * 308, statistics from 341 to 466, and clearSave keeps bytes 0 to 6.
     */
    public static byte[] saveData;
    /**
     * Each palette array has five colors, indexed by the palette or stage number 0 to 4.
     */
    static int[] paletteA;
    static int[] paletteB;
    static int[] paletteC;
    static int[] paletteD;
    static int[] paletteE;
    static int[] paletteF;
    /**
     * Gradient end colors per channel, shifted left by 8 so that fractional per-band steps survive
     * integer math.
     */
    static int colorR1;
    static int colorG1;
    static int colorB1;
    static int colorR2;
    static int colorG2;
    static int colorB2;
    /**
     * gradStep is the band height in rows, gradStepY the number of bands, and stepR, stepG and
     * stepB the amount subtracted per band.
     */
    static int gradStep;
    static int gradX0;
    static int gradX1;
    static int gradY0;
    static int gradY1;
    static int gradStepY;
    static int stepR;
    static int stepG;
    static int stepB;
    /**
     * countdown is in milliseconds; countdownStage records which beeps updateCountdown has already
     * played.
     */
    public static int countdown;
    /**
     * Milliseconds accumulated by updateFlash; flashing stays true until a full second has passed.
     */
    public static int flashTimer;
    public static boolean flashing;
    public static int countdownStage;
    /**
     * A value of -1 makes the next updateSelection start at the middle item.
     */
    public static int selection;
    /**
     * Each 12-entry color table is three rows of four band colors, and each height table gives the
     * row count of those four bands.
     */
    static final int[] buttonColors;
    static final int[] buttonHeights;
    static final int[] buttonColorsAlt;
    static final int[] buttonHeightsAlt;
    static final int[] buttonColorsB;
    static final int[] buttonHeightsB;
    static final int[] labelColors;
    static boolean moved;
    static String playTimeText;
    static String answersText;
    static String correctText;
    static String categoryText;
    static String roundText;
    /**
     * Statistics loaded from saveData by loadStats at the start of a round and written back by
     * saveStats.
     */
    static int playSeconds;
    static int answerCount;
    static int roundAnswers;
    static int correctCount;
    static int roundCorrect;
    /**
     * Index and count of the most played category and round, replaced only on a strictly larger
     * count.
     */
    static int bestCategory;
    static int bestRound;
    static int bestRoundCount;
    static int bestCategoryCount;
    /**
     * Eight round counters and four category counters, stored as 4-byte ints from save offsets 359
     * and 439.
     */
    static int[] roundCounts;
    static int[] categoryCounts;
    /**
     * Set at the start of each renderFrame; the static drawing helpers draw through it.
     */
    public static Graphics graphics;
    /**
     * Bit 1 keeps run's loop going and bit 2 marks the canvas as hidden, which stops repaints and
     * rendering.
     */
    public static int flags;
    /**
     * Wall-clock times in milliseconds; frameDelta is the time between two loop passes, limited by
     * run.
     */
    public static long lastTick;
    public static long nowTick;
    public static long frameDelta;
    /**
     * Frames rendered; drawSprite tests its bits against a mask to time the jitter.
     */
    public static int frame;
    /**
     * The head slot is the current state and tail is the next free slot; queueSize is a counter of
     * entries.
     */
    public static int queueHead;
    public static int queueTail;
    public static int queueSize;
    /**
     * pendingRedraw makes renderFrame finish the head state this frame, needsInit sends event 0 to
     * the head, and pendingBack steps the head back onto a state written by queueKeyFront.
     */
    public static boolean pendingRedraw;
    public static boolean needsInit;
    public static int[] queue;
    public static boolean pendingBack;
    public static boolean pendingFlag;
    /**
     * Key bits accumulated by keyPressed and keyReleased between frames; heldKey is the bit of the
     * latest press or -1 after a release, and holdCount counts frames while it is set.
     */
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKey;
    public static int holdCount;
    /**
     * keyState holds the bits pressed since the previous frame; repeatKeyState holds the held
     * key's bit once it has stayed down long enough.
     */
    public static int keyState;
    public static int repeatKeyState;
    public static int menuPos;
    /**
     * A positive bonusTimer lets a touch on mapKey bit 8192 push state 40, and a value above 1
     * makes hideNotify push it.
     */
    public static int bonusTimer;
    public static int nextStep;
    /**
     * mode 0 takes value bounds from saveData and row points; other modes take bounds from level
     * and points from tierValues.
     */
    public static int mode;
    public static int stage;
    public static int subStage;
    public static int level;
    public static int cursor;
    /**
     * Last sumValue per stage, written by finishRound in mode 0.
     */
    public static int[] stageResults;
    /**
     * roundSteps counts hits and missCount misses; sumValue is the accumulated cost, and rank is
     * its getRank bucket from 0 to 5.
     */
    public static int roundSteps;
    public static int missCount;
    public static int sumValue;
    public static int rank;
    /**
     * Colors of the full-screen gradient that drawMessage paints.
     */
    public static int backgroundTop;
    public static int backgroundBottom;
    /**
     * currentSound is the id of the last clip started, or -1; soundTimer counts frames since that
     * start.
     */
    public static int currentSound;
    public static int soundTimer;
    public static Random random;
    /**
     * Open stream on the file of group resourceIndex; resourcePos counts the bytes consumed from
     * it.
     */
    public static InputStream resourceStream;
    public static int resourceIndex;
    public static int resourcePos;
    /**
     * Frames counted for the select bar blink; any key input resets it.
     */
    static int frameCount;
    public static boolean soundEnabled;
    /**
     * Scratch buffer that readString copies characters into.
     */
    static char[] charBuffer;
    /**
     * The single player shared by every clip.
     */
    private static Sound sound;

    /**
     * Maps resource ids 0 to 29 to the index of the file that holds them, so ids in one group are
     * slices of the same file; any other id gives -1. readResource compares this group with
     * resourceIndex to decide whether to close the open stream.
     */
    public static final int groupOf(int id) {
        switch (id) {
            case 0: {
                return 0;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                return 1;
            }
            case 8: {
                return 2;
            }
            case 9: 
            case 10: {
                return 3;
            }
            case 11: {
                return 4;
            }
            case 12: {
                return 5;
            }
            case 13: 
            case 14: {
                return 6;
            }
            case 15: {
                return 7;
            }
            case 16: {
                return 8;
            }
            case 17: {
                return 9;
            }
            case 18: {
                return 10;
            }
            case 19: 
            case 20: {
                return 11;
            }
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: {
                return 12;
            }
        }
        return -1;
    }

    /**
     * Gives the file name for an id's group; readResource opens it as "/" plus this name. Unknown
     * ids give an empty name.
     */
    public static final String getSpriteName(int id) {
        switch (id) {
            case 0: {
                return "SPRITES_GAMELOFT";
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                return "SPRITES_COMMON";
            }
            case 8: {
                return "SPRITES_BG";
            }
            case 9: 
            case 10: {
                return "SPRITES_MENU";
            }
            case 11: {
                return "SPRITES_COUNTDOWN";
            }
            case 12: {
                return "SPRITES_ILLUMINATE";
            }
            case 13: 
            case 14: {
                return "SPRITES_PITSTOP";
            }
            case 15: {
                return "SPRITES_YESORNO";
            }
            case 16: {
                return "SPRITES_DOMINO";
            }
            case 17: {
                return "STRINGS";
            }
            case 18: {
                return "SPRITES_INTRO";
            }
            case 19: 
            case 20: {
                return "SPRITES_GRADE";
            }
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: {
                return "COMMON_GAMESOUNDS";
            }
        }
        return "";
    }

    /**
     * Byte length of each id's slice within its file; unknown ids give -1.
     */
    public static final int getSpriteLength(int id) {
        switch (id) {
            case 0: {
                return 632;
            }
            case 1: {
                return 9200;
            }
            case 2: {
                return 2213;
            }
            case 3: {
                return 4126;
            }
            case 4: {
                return 666;
            }
            case 5: {
                return 140;
            }
            case 6: {
                return 157;
            }
            case 7: {
                return 502;
            }
            case 8: {
                return 395;
            }
            case 9: {
                return 1099;
            }
            case 10: {
                return 65;
            }
            case 11: {
                return 190;
            }
            case 12: {
                return 777;
            }
            case 13: {
                return 338;
            }
            case 14: {
                return 1623;
            }
            case 15: {
                return 1540;
            }
            case 16: {
                return 4059;
            }
            case 17: {
                return 6081;
            }
            case 18: {
                return 16590;
            }
            case 19: {
                return 736;
            }
            case 20: {
                return 663;
            }
            case 21: {
                return 66;
            }
            case 22: {
                return 101;
            }
            case 23: {
                return 33;
            }
            case 24: {
                return 29;
            }
            case 25: {
                return 18;
            }
            case 26: {
                return 30;
            }
            case 27: {
                return 30;
            }
            case 28: {
                return 26;
            }
            case 29: {
                return 37;
            }
        }
        return -1;
    }

    /**
     * Start of each slice within its file. Inside a group each start is the previous start plus
     * the previous length: id 2 starts at 0 + 9200 = 9200, id 3 at 9200 + 2213 = 11413, and the
     * sound ids from 21 start at 0, 66 and 167.
     */
    public static final int getSpriteOffset(int id) {
        switch (id) {
            case 0: {
                return 0;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 9200;
            }
            case 3: {
                return 11413;
            }
            case 4: {
                return 15539;
            }
            case 5: {
                return 16205;
            }
            case 6: {
                return 16345;
            }
            case 7: {
                return 16502;
            }
            case 8: {
                return 0;
            }
            case 9: {
                return 0;
            }
            case 10: {
                return 1099;
            }
            case 11: {
                return 0;
            }
            case 12: {
                return 0;
            }
            case 13: {
                return 0;
            }
            case 14: {
                return 338;
            }
            case 15: {
                return 0;
            }
            case 16: {
                return 0;
            }
            case 17: {
                return 0;
            }
            case 18: {
                return 0;
            }
            case 19: {
                return 0;
            }
            case 20: {
                return 736;
            }
            case 21: {
                return 0;
            }
            case 22: {
                return 66;
            }
            case 23: {
                return 167;
            }
            case 24: {
                return 200;
            }
            case 25: {
                return 229;
            }
            case 26: {
                return 247;
            }
            case 27: {
                return 277;
            }
            case 28: {
                return 307;
            }
            case 29: {
                return 333;
            }
        }
        return -1;
    }

    /**
     * Prepares a full-width gradient from x 0 to 128 only; drawGradientLines must follow to paint
     * it.
     */
    static final void drawGradientBar(int fromColor, int toColor, int top, int bottom, int step) {
        GameScreen.setGradient(fromColor, toColor, 0, 128, top, bottom, step);
    }

    /**
     * Stores a vertical gradient for drawGradientLines: the per-band change is (from - to) /
     * bands, where bands is (bottom - top) / step. A step of 0 counts as 1, and top == bottom
     * leaves the previous gradient in place.
     */
    static final void setGradient(int fromColor, int toColor, int left, int right, int top, int bottom, int step) {
        if (top != bottom) {
            GameScreen.colorR1 = (fromColor & 0xFF0000) >> 16 << 8;
            GameScreen.colorG1 = (fromColor & 65280) >> 8 << 8;
            GameScreen.colorB1 = (fromColor & 255) >> 0 << 8;
            GameScreen.colorR2 = (toColor & 0xFF0000) >> 16 << 8;
            GameScreen.colorG2 = (toColor & 65280) >> 8 << 8;
            GameScreen.colorB2 = (toColor & 255) >> 0 << 8;
            GameScreen.gradStep = step != 0 ? step : 1;
            GameScreen.gradX0 = left;
            GameScreen.gradX1 = right;
            GameScreen.gradY0 = top;
            GameScreen.gradY1 = bottom;
            // bottom - top must be at least the step, or gradStepY is 0 and the divisions below
            // throw ArithmeticException.
            GameScreen.gradStepY = (GameScreen.gradY1 - GameScreen.gradY0) / GameScreen.gradStep;
            // Example: red falls from 200 to 100 over rows 0 to 40 in steps of 4. That makes 10
            // bands, colorR1 51200, colorR2 25600 and stepR 2560, so each band's red drops by 10
            // and the last band is 110.
            GameScreen.stepR = (GameScreen.colorR1 - GameScreen.colorR2) / GameScreen.gradStepY;
            GameScreen.stepG = (GameScreen.colorG1 - GameScreen.colorG2) / GameScreen.gradStepY;
            GameScreen.stepB = (GameScreen.colorB1 - GameScreen.colorB2) / GameScreen.gradStepY;
        }
    }

    /**
     * Bands start at gradY0 and continue while their top is above gradY1, so the last band can run
     * past it: top 0, bottom 10 and step 4 fill rows 0 to 3, 4 to 7 and 8 to 11.
     */
    static final void drawGradientLines() {
        int red = GameScreen.colorR1;
        int green = GameScreen.colorG1;
        int blue = GameScreen.colorB1;
        int y = GameScreen.gradY0;
        while (y < GameScreen.gradY1) {
            // Shifting right by 8 turns the fixed-point channels back into 0 to 255.
            GameScreen.graphics.setColor(red >> 8, green >> 8, blue >> 8);
            GameScreen.graphics.fillRect(GameScreen.gradX0, y, GameScreen.gradX1 - GameScreen.gradX0, GameScreen.gradStep);
            y += GameScreen.gradStep;
            red -= GameScreen.stepR;
            green -= GameScreen.stepG;
            blue -= GameScreen.stepB;
        }
    }

    /**
     * Paints a full-width panel from top to bottom in two gradients, from the palette's B color to
     * the midpoint and from the midpoint to its C color, then adds two trim lines above and two
     * below.
     */
    static final void drawButton(int palette, int top, int bottom) {
        // Negative palettes and 5 become 4, so the stage 5 set by startGame draws with the last
        // entry. Values above 5 are not remapped and would index past the five-entry arrays.
        if (palette < 0 || palette == 4 || palette == 5) {
            palette = 4;
        }
        // per-channel midpoint of the two palette colors
        int middleColor = (int)((((GameScreen.paletteB[palette] ^ GameScreen.paletteC[palette]) & 0xfffefefeL) >> 1) + (GameScreen.paletteB[palette] & GameScreen.paletteC[palette]));
        // middleColor averages without overflow: the shared bits plus half of the differing bits, with the
        // low bit of each channel masked so no carry crosses into the next channel.
        GameScreen.drawGradientPanel(16777215, 0, GameScreen.paletteB[palette], middleColor, GameScreen.paletteC[palette], top, bottom, 2);
        // The outer lines at top - 2 and bottom + 1 take the palette colors, and the inner lines
        // at top - 1 and bottom are black.
        GameScreen.graphics.setColor(GameScreen.paletteB[palette]);
        GameScreen.graphics.drawLine(0, top - 2, 128, top - 2);
        GameScreen.graphics.setColor(GameScreen.paletteC[palette]);
        GameScreen.graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.drawLine(0, top - 1, 128, top - 1);
        GameScreen.graphics.drawLine(0, bottom, 128, bottom);
    }

    /**
     * Same panel built from palettes D and E, with all four border lines drawn white.
     */
    static final void drawButtonAlt(int palette, int top, int bottom) {
        if (palette < 0 || palette == 4 || palette == 5) {
            palette = 4;
        }
        // per-channel midpoint of the two palette colors
        int middleColor = (int)((((GameScreen.paletteD[palette] ^ GameScreen.paletteE[palette]) & 0xfffefefeL) >> 1) + (GameScreen.paletteD[palette] & GameScreen.paletteE[palette]));
        GameScreen.drawGradientPanel(16777215, 0, GameScreen.paletteD[palette], middleColor, GameScreen.paletteE[palette], top, bottom, 2);
        GameScreen.graphics.setColor(16777215);
        GameScreen.graphics.drawLine(0, top - 2, 128, top - 2);
        GameScreen.graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        GameScreen.graphics.drawLine(0, top - 1, 128, top - 1);
        GameScreen.graphics.drawLine(0, bottom, 128, bottom);
    }

    /**
     * Fills full-width rows from top to bottom with two gradients in bands of step rows, meeting
     * at the midpoint. edgeHeight rows of edgeColor are painted just above top and from bottom
     * downward; drawButton and drawButtonAlt pass 0, which makes those fills empty.
     */
    static final void drawGradientPanel(int edgeColor, int edgeHeight, int topColor, int middleColor, int bottomColor, int top, int bottom, int step) {
        // With top 52 and bottom 99, middle is 52 + 23 = 75.
        int middle = top + (bottom - top >> 1);
        GameScreen.graphics.setColor(edgeColor);
        GameScreen.graphics.fillRect(0, top - edgeHeight, 128, edgeHeight);
        // Both halves are skipped unless bottom - top is at least 2, and each half still needs at
        // least step rows for setGradient's division.
        if (top < middle && middle < bottom) {
            GameScreen.drawGradientBar(topColor, middleColor, top, middle, step);
            GameScreen.drawGradientLines();
            GameScreen.drawGradientBar(middleColor, bottomColor, middle, bottom, step);
            GameScreen.drawGradientLines();
        }
        GameScreen.graphics.setColor(edgeColor);
        GameScreen.graphics.fillRect(0, bottom, 128, edgeHeight);
    }

    /**
     * Same as drawGradientBar followed by drawGradientLines, but it paints on the passed graphics
     * rather than the static field.
     */
    static final void drawGradient(Graphics graphics, int fromColor, int toColor, int top, int bottom, int step) {
        GameScreen.drawGradientBar(fromColor, toColor, top, bottom, step);
        int red = GameScreen.colorR1;
        int green = GameScreen.colorG1;
        int blue = GameScreen.colorB1;
        int y = GameScreen.gradY0;
        while (y < GameScreen.gradY1) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(GameScreen.gradX0, y, GameScreen.gradX1 - GameScreen.gradX0, GameScreen.gradStep);
            y += GameScreen.gradStep;
            red -= GameScreen.stepR;
            green -= GameScreen.stepG;
            blue -= GameScreen.stepB;
        }
    }

    /**
     * Releases stage resources and cached strings, stops sound and resets every load counter with
     * loadStep 0, so the next tickLoad pass starts over. The topSprites and midSprites arrays stay
     * as they are until tickLoad replaces them, which it does only when their count is positive.
     */
    public static final void clearResources() {
        // Each stage font drops its cached pixels before the array itself is released.
        for (int i = 0; stageSprites != null && i < stageSprites.length; ++i) {
            if (stageSprites[i] == null) continue;
            stageSprites[i].cachedPixels = null;
        }
        stageSprites = null;
        stageData = null;
        objValues = null;
        objData = null;
        GameScreen.clearStrings();
        GameScreen.stopSound();
        GameScreen.cacheCount = 0;
        soundBytes = null;
        soundPriority = null;
        BitmapFont.collectGarbage();
        loadStep = 0;
        topCount = 0;
        midCount = 0;
        GameScreen.stageCount = 0;
        GameScreen.soundCount = 0;
        objCount = 0;
        cacheCount = 0;
        loaded = true;
    }

    public static final void clearStrings() {
        intCache = null;
        longCache = null;
        stringCache = null;
    }

    /**
     * Performs one load step per call and returns true once loadStep reaches loadTotal. Steps run
     * in a fixed order: top, mid and stage sprites become BitmapFonts built from readResource
     * bytes, then sound-table, object and cache entries are stored as raw bytes. The counts and
     * tables must be set before the first call, which runs with loadStep 0.
     */
    public static final boolean tickLoad() {
        if (loadStep >= 0) {
            if (loadStep == 0) {
                // The total and the destination arrays are rebuilt only on step 0, so counts
                // changed later in a pass are ignored.
                loadTotal = topCount + midCount + GameScreen.stageCount + GameScreen.soundCount + objCount + cacheCount;
                if (topCount > 0) {
                    topSprites = new BitmapFont[topCount];
                }
                if (midCount > 0) {
                    midSprites = new BitmapFont[midCount];
                }
                if (GameScreen.stageCount > 0) {
                    stageSprites = new BitmapFont[GameScreen.stageCount];
                }
                if (GameScreen.soundCount > 0) {
                    soundValues = new Object[GameScreen.soundCount];
                }
                if (objCount > 0) {
                    objValues = new Object[objCount];
                }
                if (cacheCount > 0) {
                    soundBytes = new Object[cacheCount];
                }
            }
            // last is true only on the final step; it tells readResource to close the stream after
            // that read.
            boolean last = loadStep == loadTotal - 1;
            if (loadStep < topCount + midCount + GameScreen.stageCount) {
                int slot;
                int id;
                BitmapFont[] sprites;
                int[] table;
                // With topCount 3 and midCount 2, steps 0 to 2 fill topSprites slots 0 to 2, steps
                // 3 and 4 fill midSprites 0 and 1, and later steps fill stageSprites.
                if (loadStep < topCount) {
                    slot = loadStep;
                    table = topData;
                    sprites = topSprites;
                } else if (loadStep < topCount + midCount) {
                    slot = loadStep - topCount;
                    table = midData;
                    sprites = midSprites;
                } else {
                    slot = loadStep - topCount - midCount;
                    table = stageData;
                    sprites = stageSprites;
                }
                // A negative id leaves the slot null and applies no palette.
                if ((id = table[slot << 1]) >= 0) {
                    sprites[slot] = new BitmapFont(GameScreen.readResource(id, last), 0);
                    // Ids 2 and 3 only set the line spacing of topSprites[1] and topSprites[2], so
                    // those fonts must be in top slots 1 and 2 by then. Every other id gets the
                    // palette mask from the table's second int.
                    if (id == 2 || id == 3) {
                        if (id == 2) {
                            topSprites[1].lineSpacing = 4;
                        } else if (id == 3) {
                            topSprites[2].lineSpacing = 5;
                        }
                    } else {
                        sprites[slot].loadPaletteMask(table[(slot << 1) + 1]);
                    }
                }
            } else if (loadStep < loadTotal) {
                int entry;
                int[] table;
                Object[] values;
                int slot;
                // entry counts the steps past the sprites: the first soundCount use soundData, the
                // next objCount use objData, and the rest read objTable into soundBytes.
                if ((entry = loadStep - topCount - midCount - GameScreen.stageCount) < GameScreen.soundCount) {
                    slot = entry;
                    table = GameScreen.soundData;
                    values = GameScreen.soundValues;
                } else if (entry < GameScreen.soundCount + objCount) {
                    slot = entry - GameScreen.soundCount;
                    table = objData;
                    values = objValues;
                } else {
                    slot = entry - GameScreen.soundCount - objCount;
                    table = objTable;
                    values = soundBytes;
                }
                int id = table[slot];
                // Slot 0 of the sound table becomes textBytes for readString and slot 1 becomes
                // offsetTable, so soundValues[0] and soundValues[1] stay null.
                if (entry < GameScreen.soundCount && slot == 0) {
                    textBytes = GameScreen.readResource(id, last);
                } else if (entry < GameScreen.soundCount && slot == 1) {
                    // big-endian 16-bit values
                    int byteCount;
                    byte[] data = GameScreen.readResource(id, last);
                    int count = (byteCount = data.length) / 2;
                    offsetTable = new int[count];
                    int i = 0;
                    while (i < byteCount) {
                        // Example: bytes 1 and 44 give 1 * 256 + 44 = 300. The loop expects an
                        // even number of bytes.
                        GameScreen.offsetTable[i / 2] = ((data[i] & 255) << 8) + (data[i + 1] & 255);
                        i += 2;
                    }
                } else {
                    values[slot] = GameScreen.readResource(id, last);
                }
            }
        }
        // loadStep advances on every call, even when it started negative and nothing was loaded.
        // On the step that reaches loadTotal, the sound player is created from the first cached
        // clip.
        if (++loadStep >= loadTotal) {
            GameScreen.initSound();
            return true;
        }
        return false;
    }

    /**
     * Fills the screen black, draws a panel in the current stage's palette from row 52 to 99 and,
     * once the top fonts exist, two glyphs of topSprites[0], the percentage and string 82.
     */
    public static final void drawLoading(Graphics graphics, int percent) {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        GameScreen.drawButton(GameScreen.stage, 52, 99);
        if (topSprites != null) {
            if (topSprites[0] != null) {
                topSprites[0].drawGlyphFrames(graphics, 0, 64, 64, 0, 0, 0);
                // The progress glyph is 16 + percent * 14 / 100: 0% gives 16, 50% gives 23 and
                // 100% gives 30.
                topSprites[0].drawGlyphFrames(graphics, 16 + percent * 14 / 100, 64, 64, 0, 0, 0);
            }
            if (topSprites[1] != null) {
                topSprites[1].setPalette(0);
                topSprites[1].drawText(graphics, new StringBuffer().append("").append(percent).append("%").toString(), 64, 64, 17);
            }
            // readString returns null when it cannot build the text, so the label is drawn only
            // when it succeeds.
            if (topSprites[1] != null && textBytes != null && GameScreen.readString(textBytes, 82) != null) {
                topSprites[1].setPalette(0);
                topSprites[1].drawText(graphics, GameScreen.readString(textBytes, 82), 64, 93, 3);
            }
        }
    }

    public static final void drawLoadingBar(Graphics graphics) {
        if (loaded) {
            // Until step 0 computes loadTotal it is 0, and loadStep + 4 serves as the total, so
            // the first frame shows 0%. The percentage is capped at 100.
            int total = loadTotal > 0 ? loadTotal : loadStep + 4;
            int percent = loadStep * 100 / total;
            GameScreen.drawLoading(graphics, percent > 100 ? 100 : percent);
        }
    }

    /**
     * Paints the full-screen background gradient in 6-row bands, glyph menuPos of midSprites[0]
     * and the centered title at the top.
     */
    public static final void drawMessage(Graphics graphics, String title) {
        GameScreen.drawGradient(graphics, GameScreen.backgroundTop, GameScreen.backgroundBottom, 0, 128, 6);
        // State 8 gets neither the glyph nor the title; states 13 and 14 lose only the glyph.
        if (queue[queueHead] != 8 && queue[queueHead] != 13 && queue[queueHead] != 14) {
            midSprites[0].drawGlyphFrames(graphics, menuPos, 2, 1, 0, 0, 0);
        }
        if (queue[queueHead] != 8) {
            topSprites[1].setPalette(0);
            topSprites[1].drawText(graphics, title, 64, 5, 1);
        }
    }

    /**
     * Shifts the glyph by (dx, dy) on frames where frame & frameMask is non-zero, producing a
     * jitter. Mask 4 shifts frames 4 to 7, 12 to 15 and so on, and flashing stops the shift.
     */
    public static final void drawSprite(BitmapFont sprite, int glyph, int x, int y, int dx, int dy, int frameMask) {
        if ((frame & frameMask) != 0 && !flashing) {
            sprite.drawGlyphFrames(graphics, glyph, x + dx, y + dy, 0, 0, 0);
        } else {
            sprite.drawGlyphFrames(graphics, glyph, x, y, 0, 0, 0);
        }
    }

    /**
     * A correct answer draws glyph 1 of topSprites[3] and, when the last hit set a trend or
     * completed a multiple of five in the streak, a boxed note. The note has string 52 for trend
     * 1, 53 for trend -1, and the streak count followed by string 54. A wrong answer draws only
     * glyph 0.
     */
    public static final void drawStatus(boolean correct) {
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        int y = 0;
        if (correct) {
            GameScreen.topSprites[3].drawGlyphFrames(GameScreen.graphics, 1, 64, 64, 0, 0, 0);
            int trendSign = GameScreen.trend;
            int streakCount = GameScreen.streak;
            // The bonus line appears on streaks 5, 10, 15 and so on, matching the steps of
            // updateRound's streak multipliers.
            int bonus = streakCount > 0 && streakCount % 5 == 0 ? 1 : 0;
            int lines = 0;
            if (trendSign != 0) {
                ++lines;
            }
            if (bonus != 0) {
                ++lines;
            }
            if (lines > 0) {
                GameScreen.graphics.setColor(16777215);
                // With one line, y is 65 + 10 = 75, so the white box spans rows 71 to 86 and text
                // starts at 76. With two lines, y is 82 and the box starts at 78 with height 23.
                y = 65 + (lines * 7 + 3);
                GameScreen.graphics.fillRect(21, y - 4, 86, lines * 7 + 9);
                GameScreen.graphics.setColor(0);
                GameScreen.graphics.drawRect(21, y - 4, 85, lines * 7 + 9);
                GameScreen.topSprites[1].setPalette(0);
                ++y;
                if (trendSign == -1) {
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 53), 64, y, 17);
                    y += 8;
                } else if (trendSign == 1) {
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 52), 64, y, 17);
                    y += 8;
                }
                if (bonus != 0) {
                    String countText = new StringBuffer().append("").append(streakCount).toString();
                    String prefix = new StringBuffer().append(countText).append(" ").toString();
                    String text = new StringBuffer().append(prefix).append(GameScreen.readString(GameScreen.textBytes, 54)).toString();
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, text, 64, y, 17);
                }
            }
        } else {
            GameScreen.topSprites[3].drawGlyphFrames(GameScreen.graphics, 0, 64, 64, 0, 0, 0);
        }
    }

    /**
     * Shows string 50 wrapped to 124 pixels in a band of the stage's paletteA color centered on
     * the screen, with black lines on its top and bottom edges, and hides both touch hints.
     */
    public static final void drawHelpPanel() {
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        GameScreen.topSprites[2].setPalette(1);
        // Example: a band height of 30 fills from row 49, and the edge lines fall at 49 and 78.
        int height = GameScreen.topSprites[2].wrappedHeight(GameScreen.readString(GameScreen.textBytes, 50), 124) + 6;
        LevelScene.fillColorRect(GameScreen.graphics, paletteA[GameScreen.stage], 0, 64 - (height >> 1), 128, height - 1);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.drawLine(0, 64 - (height >> 1), 128, 64 - (height >> 1));
        GameScreen.graphics.drawLine(0, 64 + (height >> 1) - 1, 128, 64 + (height >> 1) - 1);
        GameScreen.topSprites[2].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 50), 64, 64, 124, 128, false, 2);
        GameScreen.setTouch(-5, -5);
    }

    /**
     * Draws a chart whose origin (x, y) is the bottom-left corner, with height measured upward.
     * With grid set, it fills white and draws columns + 1 vertical and rows + 1 horizontal lines.
     * The axes end in small arrowheads, and tick labels depend on xLabels, firstColumn (skipped
     * when negative), yLabels and yLabelKind.
     */
    public static final void drawScorePanel(int x, int y, int width, int height, boolean xLabels, boolean yLabels, int columns, int rows, int xOverhang, int yOverhang, boolean grid, int firstColumn, int yLabelKind, String xCaption, String yCaption) {
        // Example: x 10, width 100 and xOverhang 8 put xAxisEnd at 118; yAxisEnd lies height +
        // yOverhang rows above y.
        xAxisEnd = x + width + xOverhang;
        yAxisEnd = y - height - yOverhang;
        if (grid) {
            GameScreen.graphics.setColor(-1);
            GameScreen.graphics.fillRect(x, y - height - 2, width + 3, height + 2);
            GameScreen.graphics.setColor(11331071);
            // Grid spacing uses integer division, so columns and rows must be non-zero, and any remainder
            // pixels are dropped.
            for (int column = 0; column <= columns; ++column) {
                GameScreen.graphics.drawLine(x + 1 + width / columns * column, y - 1, x + 1 + width / columns * column, y - height - 1);
            }
            for (int row = 0; row <= rows; ++row) {
                GameScreen.graphics.setColor(11331071);
                GameScreen.graphics.drawLine(x + 1, y - 1 - height / rows * row, x + width, y - 1 - height / rows * row);
                GameScreen.graphics.setColor(0);
                for (int column = 0; column <= columns; ++column) {
                    GameScreen.graphics.drawLine(x + 1 + width / columns * column, y - 1 - height / rows * row, x + 1 + width / columns * column, y - 1 - height / rows * row);
                }
            }
        }
        GameScreen.graphics.setColor(0);
        // The axes run one pixel left of and below the plot, and the two short lines at each far
        // end form the arrowheads.
        GameScreen.graphics.drawLine(x - 1, y + 1, x - 1, yAxisEnd);
        GameScreen.graphics.drawLine(x - 1, y + 1, xAxisEnd, y + 1);
        GameScreen.graphics.drawLine(xAxisEnd - 1, y, xAxisEnd - 1, y + 2);
        GameScreen.graphics.drawLine(xAxisEnd - 2, y - 1, xAxisEnd - 2, y + 3);
        GameScreen.graphics.drawLine(x - 2, yAxisEnd + 1, x, yAxisEnd + 1);
        GameScreen.graphics.drawLine(x - 3, yAxisEnd + 2, x + 1, yAxisEnd + 2);
        GameScreen.graphics.setColor(9348032);
        if (xLabels) {
            GameScreen.topSprites[1].setPalette(0);
            for (int column = 0; column <= columns; ++column) {
                // Each column gets a 2-pixel tick below the axis and, when firstColumn is at least
                // 0, the number firstColumn + column beneath it.
                GameScreen.graphics.fillRect(x + 1 + column * (width / columns), y + 3, 1, 2);
                if (firstColumn < 0) continue;
                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, firstColumn + column, x + 1 + column * (width / columns), y + 6, 17);
            }
            GameScreen.topSprites[1].drawText(GameScreen.graphics, xCaption, xAxisEnd + 1, y + 1, 6);
        }
        if (yLabels) {
            GameScreen.topSprites[1].setPalette(0);
            for (int row = 0; row <= rows; ++row) {
                GameScreen.graphics.fillRect(x - 4, y - 1 - row * (height / rows), 2, 1);
                if (row <= 0) continue;
                // Row 0 gets only a tick. Kind 1 draws glyph 5 - row of stageSprites[0], so four
                // rows show glyphs 4 down to 1.
                if (yLabelKind == 1) {
                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 5 - row, x - 4 - 1 - 4, y - 1 - row * (height / rows), 0, 0, 0);
                    continue;
                }
                if (yLabelKind != 2) continue;
                // Kind 2 labels row r with 20 * r, so four rows read 20, 40, 60 and 80.
                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, 20 + (row - 1) * 20, x - 4 - 1, y - row * (height / rows), 10);
            }
            GameScreen.topSprites[1].measureText(yCaption);
            GameScreen.topSprites[1].drawText(GameScreen.graphics, yCaption, x - 4 - 1, yAxisEnd - 1, 10);
        }
    }

    /**
     * Draws depth nested rectangles in color around and above the box, then an eight-sided outline
     * whose corners are cut by depth.
     */
    public static final void drawFrame(int x, int y, int width, int height, int depth, int color) {
        GameScreen.graphics.setColor(color);
        int i = 0;
        while (i < depth) {
            // Ring i spans width + 2i and starts depth - i rows above y; with depth 1, as the
            // select bars use, this is one rectangle from y - 1 with height + 1 rows.
            GameScreen.graphics.drawRect(x - i, y - depth + i, width + i * 2, height + (depth - i * 2));
            ++i;
        }
        GameScreen.graphics.setColor(4473924);
        GameScreen.graphics.drawLine(x - depth, y + height - depth, x - depth, y);
        GameScreen.graphics.drawLine(x - depth, y, x + 1, y - depth - 1);
        GameScreen.graphics.drawLine(x + 1, y - depth - 1, x + width - 1, y - depth - 1);
        GameScreen.graphics.drawLine(x + width - 1, y - depth - 1, x + width + depth, y);
        GameScreen.graphics.drawLine(x + width + depth, y, x + width + depth, y + height - depth);
        GameScreen.graphics.drawLine(x + width + depth, y + height - depth, x + width - 1, y + height + 1);
        GameScreen.graphics.drawLine(x + width - 1, y + height + 1, x + 1, y + height + 1);
        GameScreen.graphics.drawLine(x + 1, y + height + 1, x - depth, y + height - depth);
    }

    /**
     * Paints a 117-wide bar centered on centerX as bands of 2, 9, 5 and 5 rows, 21 in total to
     * match the frame height, in colors chosen by state and blink, then frames it.
     */
    public static final void drawSelectBar(int centerX, int y, int state, boolean blink) {
        // Any key input restarts the 20-frame cycle, so with blink set the dimmed colors show for
        // the next ten frames and the lit ones for the ten after.
        if ((keyState | repeatKeyState) != 0) {
            frameCount = 0;
        }
        int base = state == 0 ? 0 : 1;
        int lit = 1;
        if (blink && frameCount % 20 < 10) {
            lit = 0;
        }
        // (base + lit) * 4 picks one of three four-color rows: state 0 dimmed gives index 0, state
        // 0 lit or another state dimmed gives 4, and another state lit gives 8.
        int colorRow = (base + lit) * 4;
        int bandY = y;
        int band = 0;
        while (band < GameScreen.buttonHeights.length) {
            GameScreen.graphics.setColor(buttonColors[colorRow + band]);
            GameScreen.graphics.fillRect(centerX - 59, bandY, 117, buttonHeights[band]);
            bandY += buttonHeights[band];
            ++band;
        }
        GameScreen.drawFrame(centerX - 59, y, 117, 21, 1, 15658734);
    }

    /**
     * Same as drawSelectBar with bands of 1, 5, 3 and 3 rows, a 115-wide bar and an 11-row frame.
     */
    public static final void drawSelectBarSmall(int centerX, int y, int state, boolean blink) {
        if ((keyState | repeatKeyState) != 0) {
            frameCount = 0;
        }
        int base = state == 0 ? 0 : 1;
        int lit = 1;
        if (blink && frameCount % 20 < 10) {
            lit = 0;
        }
        int colorRow = (base + lit) * 4;
        int bandY = y;
        int band = 0;
        while (band < GameScreen.buttonHeightsAlt.length) {
            GameScreen.graphics.setColor(buttonColorsAlt[colorRow + band]);
            GameScreen.graphics.fillRect(centerX - 58, bandY, 115, buttonHeightsAlt[band]);
            bandY += buttonHeightsAlt[band];
            ++band;
        }
        GameScreen.drawFrame(centerX - 58, y, 115, 11, 1, 15658734);
    }

    /**
     * Same as drawSelectBarSmall with an 86-wide bar.
     */
    public static final void drawSelectBarMini(int centerX, int y, int state, boolean blink) {
        if ((keyState | repeatKeyState) != 0) {
            frameCount = 0;
        }
        int base = state == 0 ? 0 : 1;
        int lit = 1;
        if (blink && frameCount % 20 < 10) {
            lit = 0;
        }
        int colorRow = (base + lit) * 4;
        int bandY = y;
        int band = 0;
        while (band < GameScreen.buttonHeightsB.length) {
            GameScreen.graphics.setColor(buttonColorsB[colorRow + band]);
            GameScreen.graphics.fillRect(centerX - 43, bandY, 86, buttonHeightsB[band]);
            bandY += buttonHeightsB[band];
            ++band;
        }
        GameScreen.drawFrame(centerX - 43, y, 86, 11, 1, 15658734);
    }

    /**
     * Starts a timer phase with a length in whole seconds and restarts its elapsed time at 0.
     */
    public static final void setTimer(int newPhase, int seconds) {
        phase = newPhase;
        phaseLength = seconds;
        phaseElapsed = 0;
    }

    /**
     * Advances the round clock by frameDelta while phase is 1 and not paused, plays warning clips
     * as time runs low, and returns true once the elapsed time exceeds the length.
     */
    public static final boolean updateTimer() {
        // secondsLeft is taken before this frame's time is added.
        int secondsLeft = phaseLength - phaseElapsed / 1000;
        if (phase == 1) {
            if (!paused) {
                phaseElapsed = (int)(phaseElapsed + frameDelta);
            }
            // While time remains, 6 to 15 seconds left requests clip 1, 2 to 5 requests clip 0,
            // and 1 or fewer stops sound. With strict priority, a request that does not outrank
            // the clip in state 0 is dropped, so calling this every frame does not restart the
            // same warning.
            if (phaseElapsed < phaseLength * 1000) {
                if (secondsLeft <= 1) {
                    GameScreen.stopSound();
                } else if (secondsLeft <= 5) {
                    GameScreen.playSound(0, true);
                } else if (secondsLeft <= 15) {
                    GameScreen.playSound(1, true);
                }
            }
            // Only an elapsed time strictly greater than the length ends the phase; it then plays
            // clip 2 and returns true on every later call too.
            if (phaseElapsed > phaseLength * 1000) {
                GameScreen.playSound(2, true);
                return true;
            }
        }
        return false;
    }

    /**
     * For phases 1 to 3, prints the remaining seconds, floored at 0, as two digits at (5, 9) and
     * (11, 9); phase 0 and other values draw nothing.
     */
    public static final void drawTimer() {
        switch (phase) {
            case 0: {
                return;
            }
            case 1: 
            case 2: 
            case 3: {
                int secondsLeft = phaseLength - phaseElapsed / 1000;
                if (secondsLeft < 0) {
                    secondsLeft = 0;
                }
                boolean hidden = false;
                if (secondsLeft <= 15) {
                    topSprites[2].setPalette(1);
                    // In the last 15 seconds the digits are hidden whenever bit 512 of the elapsed
                    // milliseconds is clear, so they blink about twice a second.
                    if ((phaseElapsed & 512) == 0) {
                        hidden = true;
                    }
                } else {
                    topSprites[2].setPalette(1);
                }
                if (hidden) break;
                // Example: 47 seconds draws 4 and then 7.
                topSprites[1].drawNumber(graphics, secondsLeft / 10, 5, 9, 0);
                topSprites[1].drawNumber(graphics, secondsLeft % 10, 11, 9, 0);
                break;
            }
        }
    }

    /**
     * Sets the entry count and the starting entry for updateMenu.
     */
    public static final void setMenu(int size, int selected) {
        menuSize = size;
        menuCursor = selected;
    }

    /**
     * Moves menuCursor for this frame's input and returns true when a select bit is pressed. The
     * entry test accepts repeatKeyState, but only keyState bits move or select.
     */
    public static final boolean updateMenu() {
        if ((keyState | repeatKeyState) != 0) {
            moved = false;
            // Each mask joins two mapKey bits: 16388 is 16384 (code 1) plus 4 (code 50), and
            // 131328 is 131072 (code 2) plus 256 (code 56). The next two branches use 32784 (codes
            // 3 and 52) and 65600 (codes 4 and 54) and move the cursor the same way.
            if ((keyState & 16388) != 0) {
                if (menuCursor >= 1) {
                    --menuCursor;
                    moved = true;
                }
            } else if ((keyState & 131328) != 0) {
                if (menuCursor < menuSize - 1) {
                    ++menuCursor;
                    moved = true;
                }
            } else if ((keyState & 32784) != 0) {
                if (menuCursor >= 1) {
                    --menuCursor;
                    moved = true;
                }
            } else if ((keyState & 65600) != 0) {
                if (menuCursor < menuSize - 1) {
                    ++menuCursor;
                    moved = true;
                }
            } else if ((keyState & 262176) != 0) {
                return true;
            }
            // playSound does nothing while ScreenStates.menuReady is true, so the flag is cleared
            // just long enough for clip 11 to play and then restored.
            if (ScreenStates.menuReady) {
                ScreenStates.menuReady = false;
                if (moved) {
                    GameScreen.playSound(11, false);
                }
                ScreenStates.menuReady = true;
            } else if (moved) {
                GameScreen.playSound(1, false);
            }
        }
        return false;
    }

    /**
     * Resets the round counters, loads statistics, reads the head state's tuning row, sets value
     * and its bounds from mode, and arms a paused countdown.
     */
    public static final void startRound() {
        roundAnswers = 0;
        roundCorrect = 0;
        GameScreen.loadStats();
        phaseElapsed = 0;
        paused = true;
        // Each game state from 15 owns one row. With offsetTable[1] 10 and offsetTable[2] 12,
        // state 17 reads from index 3 + 10 + 24 = 37. Row entries 8 to 11 are the hold ranges, 6
        // and 7 the cost range, 3 to 5 the tierValues, and 0 to 2 the mode 0 points.
        minLow = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 8];
        maxLow = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 9];
        minHigh = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 10];
        maxHigh = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 11];
        costMin = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 6];
        costMax = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 7];
        tierValues[0] = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 3];
        tierValues[1] = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 4];
        tierValues[2] = offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 5];
        // These use the value left from the previous round, because value is reset only further
        // down. updateRound recomputes both after every answer; minLow 2000, maxLow 4000 and value
        // 50 give 3000.
        lowThreshold = minLow + value * (maxLow - minLow) / 100;
        highThreshold = minHigh + value * (maxHigh - minHigh) / 100;
        score = 0;
        holdTime = -1;
        streak = 0;
        roundSteps = 0;
        missCount = 0;
        sumValue = 0;
        if (mode == 0) {
            baseValue = 0;
            // A positive saveData[302] selects a saved start value at 257 + saveData[302] * 5 +
            // stage. stage is reassigned only at the end of this method, so this lookup sees its
            // earlier value.
            if (GameScreen.saveData[302] > 0) {
                baseValue = GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + GameScreen.stage];
            }
            // Mode 0 lets value range from 10 below to 20 above the start: base 30 allows 20 to
            // 50, and base 90 allows 80 to 99 after the cap.
            minValue = (byte)(baseValue - 10);
            maxValue = (byte)(baseValue + 20);
        } else {
            // Other modes split 0 to 99 into thirds by level: level 0 gives 0 to 32, level 1 gives
            // 33 to 65 and level 2 gives 66 to 99.
            baseValue = (byte)(GameScreen.level * 100 / 3);
            minValue = baseValue;
            maxValue = (byte)((GameScreen.level + 1) * 100 / 3 - 1);
        }
        if (baseValue < 0) {
            baseValue = 0;
        }
        if (minValue < 0) {
            minValue = 0;
        }
        if (maxValue >= 100) {
            maxValue = 99;
        }
        value = baseValue;
        rank = 5;
        // 3999 is already under updateCountdown's first 4000 mark, so its first call plays the
        // opening beep; paused stays true until the countdown reaches 0.
        countdown = 3999;
        flashTimer = 0;
        countdownStage = 0;
        stage = ScreenStates.levelToIndex(queue[queueHead]);
    }

    /**
     * Clamps to 99 and -127 before the byte cast so a large int cannot wrap; 200 would otherwise
     * become -56. The result is then pulled into the minValue to maxValue range.
     */
    public static final void setValue(int newValue) {
        if (newValue > 99) {
            newValue = 99;
        }
        if (newValue < -127) {
            newValue = -127;
        }
        GameScreen.value = (byte)newValue;
        if (GameScreen.value < GameScreen.minValue) {
            GameScreen.value = GameScreen.minValue;
            return;
        }
        if (GameScreen.value > GameScreen.maxValue) {
            GameScreen.value = GameScreen.maxValue;
            return;
        }
    }

    /**
     * A hit adds the tier's points and raises value by one; a miss subtracts them,
     * resets the streak and lowers value by one.
     */
    public static final void updateRound(boolean hit) {
        // roundAnswers and roundCorrect feed finishRound's totals, while the score, streak, cost
        // and value changes below drive the in-round display and rank.
        ++roundAnswers;
        int points = 0;
        int costPercent = 0;
        if (hit) {
            ++roundCorrect;
            if (mode == 0) {
                // Mode 0 splits the tiers at 33 and 66, while value / 34 below splits them at 33
                // and 67. Value 67 therefore takes row entry 2 in mode 0 but tierValues[1] in
                // other modes.
                if (value <= 33) {
                    points += offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 0];
                } else if (value <= 66) {
                    points += offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 1];
                } else {
                    points += offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 2];
                }
            } else {
                points += tierValues[value / 34];
            }
            // A hit faster than lowThreshold sets trend 1 and scales points by offsetTable[3]. A
            // hit slower than highThreshold sets trend -1 and scales by offsetTable[4]. Between
            // the two, points stay unscaled and the cost counts in full. A holdTime of -1 counts
            // as faster than any non-negative threshold.
            if (holdTime < lowThreshold) {
                trend = 1;
                // Percentage multipliers from the table header, e.g. offsetTable[3] = 150 and points =
                // 20 give 150*20/100 = 30.
                points = offsetTable[3] * points / 100;
                costPercent = offsetTable[9];
            } else if (holdTime > highThreshold) {
                trend = -1;
                points = offsetTable[4] * points / 100;
                costPercent = offsetTable[10];
            } else {
                trend = 0;
                costPercent = 100;
            }
            // streak is raised before the check, so the fifth hit in a row already gets
            // offsetTable[5]. Hits 10 to 14 use offsetTable[6] and later ones offsetTable[7]; 40
            // points at streak 7 with offsetTable[5] 120 become 48.
            ++streak;
            if (streak >= 5) {
                if (streak < 10) {
                    points = offsetTable[5] * points / 100;
                } else if (streak < 15) {
                    points = offsetTable[6] * points / 100;
                } else {
                    points = offsetTable[7] * points / 100;
                }
            }
            GameScreen.playSound(6, false);
            ++roundSteps;
            // The cost interpolates between costMin and costMax by value and is scaled by costPercent
            // percent; e.g. costMin 10, costMax 30, value 50, costPercent 100 adds 20.
            sumValue = sumValue + (costMin + (costMax - costMin) * value / 100) * costPercent / 100;
        } else {
            if (mode == 0) {
                if (value <= 33) {
                    points -= offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 0];
                } else if (value <= 66) {
                    points -= offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 1];
                } else {
                    points -= offsetTable[3 + offsetTable[1] + offsetTable[2] * (queue[queueHead] - 15) + 2];
                }
            } else {
                points -= tierValues[value / 34];
            }
            ++missCount;
            streak = 0;
            // A miss removes the unscaled cost at the current value, and sumValue never drops
            // below 0.
            sumValue = sumValue - (costMin + (costMax - costMin) * value / 100);
            if (sumValue < 0) {
                sumValue = 0;
            }
            GameScreen.playSound(5, false);
        }
        score += points;
        // value moves one step per answer through setValue and so stays within minValue and
        // maxValue; a hit at 99 or a miss at 0 skips the call.
        if (hit) {
            if (value < 99) {
                GameScreen.setValue(value + 1);
            }
        } else if (value > 0) {
            GameScreen.setValue(value - 1);
        }
        lowThreshold = minLow + value * (maxLow - minLow) / 100;
        highThreshold = minHigh + value * (maxHigh - minHigh) / 100;
        // Setting -1 stops updateHold's clock until it is started again.
        holdTime = -1;
        rank = GameScreen.getRank(sumValue);
    }

    /**
     * Buckets a total in steps of 200, best first: 1000 or more gives 0, 650 gives 2, and anything
     * under 200, negatives included, gives 5.
     */
    public static final int getRank(int total) {
        if (total >= 1000) {
            return 0;
        }
        if (total >= 800) {
            return 1;
        }
        if (total >= 600) {
            return 2;
        }
        if (total >= 400) {
            return 3;
        }
        if (total >= 200) {
            return 4;
        }
        return 5;
    }

    /**
     * Advances the answer clock, handles the cheat jump of the round timer, and pushes state 40 in
     * front when a bonus is active and mapKey bit 8192 is pressed.
     */
    public static final void updateHold() {
        if (holdTime >= 0) {
            holdTime = (int)(holdTime + frameDelta);
        }
        // The repeat bit 1 comes from mapKey code 48 and appears only after the key is held for
        // five frames. 90000 ms elapsed ends the timer in updateTimer when phaseLength is below
        // 90.
        if (GameScreen.cheat && (repeatKeyState & 1) != 0) {
            phaseElapsed = 90000;
        }
        if (bonusTimer > 0 && GameScreen.checkTouch() && touchState == 2) {
            GameScreen.queueKeyFront(40);
        }
    }

    /**
     * Prints value + 1, so the internal 0 to 99 shows as 1 to 100, under string 281 at the top
     * right.
     */
    public static final void drawValue() {
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        GameScreen.topSprites[1].setPalette(0);
        GameScreen.topSprites[1].drawText(graphics, new StringBuffer().append("").append(value + 1).toString(), 117, 9, 1);
        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 281), 117, 2, 1);
        // Touch hints are drawn only while ScreenStates.menuReady is false.
        if (!ScreenStates.menuReady) {
            GameScreen.drawTouchHints();
        }
    }

    /**
     * Banks the round: mode 0 adjusts the saved start value for the stage, other modes update the
     * play counters and their maxima. Both add to the answer totals and write every statistic back
     * into saveData.
     */
    public static final void finishRound() {
        if (mode == 0) {
            // Example: sumValue 600 gives 400 * 75 / 100 = 300, and (300 + 50) / 100 = 3 steps up.
            // sumValue 0 gives -150, doubled to -300, and -250 / 100 truncates toward zero to -2.
            int change = (sumValue - 200) * 75 / 100;
            if (change < 0) {
                change *= 2;
            }
            int steps = (change + 50) / 100;
            int newBase = baseValue + steps;
            if (newBase > 99) {
                newBase = 99;
            }
            if (newBase < 0) {
                newBase = 0;
            }
            // The new start value goes to byte 257 + stage, and the raw sumValue goes to
            // stageResults.
            GameScreen.saveData[257 + stage] = (byte)newBase;
            stageResults[GameScreen.stage] = sumValue;
            // Play time grows by a fixed 60 or 90 seconds per round, whatever the round actually
            // lasted.
            playSeconds = playSeconds + 60;
        } else {
            playSeconds = playSeconds + 90;
            // roundCounts keeps two slots per stage; subStage is expected to be 0 or 1 here.
            ++roundCounts[stage * 2 + subStage];
            ++categoryCounts[stage];
            // A strictly larger count is required, so on a tie the earlier best keeps its place.
            if (categoryCounts[stage] > bestCategoryCount) {
                bestCategoryCount = categoryCounts[stage];
                bestCategory = stage;
            }
            if (roundCounts[stage * 2 + subStage] > bestRoundCount) {
                bestRoundCount = roundCounts[stage * 2 + subStage];
                bestRound = stage * 2 + subStage;
            }
        }
        answerCount += roundAnswers;
        // A sum that wraps past the int range turns negative and is reset to 0.
        if (answerCount < 0) {
            answerCount = 0;
        }
        correctCount += roundCorrect;
        if (correctCount < 0) {
            correctCount = 0;
        }
        // saveStats only writes into saveData; saveRecordStore(true) is what persists it.
        GameScreen.saveStats();
    }

    /**
     * With cheat set, mapKey bit 1024 (code 35) scores a miss and moves nextStep past step, while
     * bit 2048 (code 42) scores a hit and keeps nextStep at step. If both appear in one frame, the
     * hit's nextStep is the one kept.
     */
    public static final void handleKeyStep(int step) {
        if (GameScreen.cheat) {
            if ((keyState & 1024) != 0) {
                GameScreen.updateRound(false);
                nextStep = step + 1;
            }
            if ((keyState & 2048) != 0) {
                GameScreen.updateRound(true);
                nextStep = step;
            }
        }
    }

    public static final void logDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.get(5);
        calendar.get(1);
        calendar.get(2);
        calendar.get(10);
        calendar.get(11);
        calendar.get(12);
        calendar.get(9);
    }

    /**
     * Stores the current time in whole seconds since the epoch at bytes 308 to 311, truncated to
     * an int.
     */
    public static final void saveTime() {
        GameScreen.setSaveInt(308, (int)(System.currentTimeMillis() / 1000L));
    }

    /**
     * Reads the statistics from their save layout: ints at 341, 345, 349, 459 and 463, bytes at
     * 357 and 358, eight round counters at 359 to 390 and four category counters at 439 to 454.
     */
    static final void loadStats() {
        playSeconds = GameScreen.getSaveInt(341);
        answerCount = GameScreen.getSaveInt(345);
        correctCount = GameScreen.getSaveInt(349);
        bestCategory = GameScreen.getSaveByte(357);
        bestRound = GameScreen.getSaveByte(358);
        bestRoundCount = GameScreen.getSaveInt(459);
        bestCategoryCount = GameScreen.getSaveInt(463);
        int i = 0;
        while (i < roundCounts.length) {
            roundCounts[i] = GameScreen.getSaveInt(359 + i * 4);
            ++i;
        }
        i = 0;
        while (i < categoryCounts.length) {
            categoryCounts[i] = GameScreen.getSaveInt(439 + i * 4);
            ++i;
        }
    }

    /**
     * Writes to the same offsets as loadStats; bestCategory and bestRound are cut to one byte
     * each.
     */
    static final void saveStats() {
        GameScreen.setSaveInt(341, playSeconds);
        GameScreen.setSaveInt(345, answerCount);
        GameScreen.setSaveInt(349, correctCount);
        GameScreen.setSaveByte(357, bestCategory);
        GameScreen.setSaveByte(358, bestRound);
        GameScreen.setSaveInt(463, bestCategoryCount);
        GameScreen.setSaveInt(459, bestRoundCount);
        int i = 0;
        while (i < roundCounts.length) {
            GameScreen.setSaveInt(359 + i * 4, roundCounts[i]);
            ++i;
        }
        i = 0;
        while (i < categoryCounts.length) {
            GameScreen.setSaveInt(439 + i * 4, categoryCounts[i]);
            ++i;
        }
    }

    /**
     * Draws glyph 3 + percent / 10 of topSprites[0] over its glyph 0, so 57% uses glyph 8. The
     * printed figure is one higher unless it is 0, so 57 reads 58%.
     */
    public static final void drawPrize(int x, int y, int percent) {
        GameScreen.topSprites[0].drawGlyphFrames(GameScreen.graphics, 0, x, y, 0, 0, 0);
        GameScreen.topSprites[0].drawGlyphFrames(GameScreen.graphics, 3 + percent / 10, x, y, 0, 0, 0);
        GameScreen.topSprites[1].setPalette(0);
        // The +1 matches drawValue's display of value.
        GameScreen.topSprites[1].drawText(GameScreen.graphics, new StringBuffer().append("").append(percent > 0 ? percent + 1 : 0).append("%").toString(), x, y, 17);
    }

    /**
     * Hint values -1 to -4 show glyph 0 to 3 of topSprites[5]; -5 or any non-negative value hides
     * that side. touchState is cleared so an earlier touch is not read again.
     */
    public static final void setTouch(int right, int left) {
        rightHint = right;
        leftHint = left;
        touchState = 0;
    }

    public static final int getTouchState() {
        return touchState;
    }

    /**
     * Only fresh presses count: bit 4096 (mapKey code 7) gives touchState 1 and bit 8192 (code 6)
     * gives 2, tested in that order. Anything else resets touchState to 0 and returns false.
     */
    public static final boolean checkTouch() {
        if ((keyState | repeatKeyState) != 0) {
            if ((keyState & 4096) != 0) {
                touchState = 1;
                return true;
            }
            if ((keyState & 8192) != 0) {
                touchState = 2;
                return true;
            }
        }
        touchState = 0;
        return false;
    }

    /**
     * The right hint is drawn at (120, 120) and the left at (0, 120); leftHint -1 draws glyph 0.
     */
    public static final void drawTouchHints() {
        if (rightHint < 0 && rightHint > -5) {
            GameScreen.topSprites[5].drawGlyphFrames(GameScreen.graphics, -rightHint - 1, 120, 120, 0, 0, 0);
        }
        if (leftHint >= 0) return;
        if (leftHint <= -5) return;
        GameScreen.topSprites[5].drawGlyphFrames(GameScreen.graphics, -leftHint - 1, 0, 120, 0, 0, 0);
    }

    /**
     * Moves selection among count items for this frame's keys and wraps it into range; it always
     * returns false, so callers read the result from selection. Stepping back from 0 with count 5
     * gives 4, and digit 7 with count 5 gives 2.
     */
    public static final boolean updateSelection(int keys, int count) {
        if (selection == -1) {
            // -1 asks for the middle item: count 5 starts at 2 and count 4 at 1.
            selection = (count - 1) / 2;
        }
        if ((keyState | repeatKeyState) != 0) {
            // keys picks the scheme: 0 steps with masks 32784 and 65600, 1 steps with 16388 and
            // 131328 as in updateMenu, and 2 jumps to the pressed digit. 1023 covers all ten digit
            // bits from mapKey.
            if (keys == 0 && (keyState & 32784) != 0 || keys == 1 && (keyState & 16388) != 0) {
                --selection;
            } else if (keys == 0 && (keyState & 65600) != 0 || keys == 1 && (keyState & 131328) != 0) {
                ++selection;
            } else if (keys == 2 && (keyState & 1023) != 0) {
                if ((keyState & 1) != 0) {
                    selection = 0;
                } else if ((keyState & 2) != 0) {
                    selection = 1;
                } else if ((keyState & 4) != 0) {
                    selection = 2;
                } else if ((keyState & 8) != 0) {
                    selection = 3;
                } else if ((keyState & 16) != 0) {
                    selection = 4;
                } else if ((keyState & 32) != 0) {
                    selection = 5;
                } else if ((keyState & 64) != 0) {
                    selection = 6;
                } else if ((keyState & 128) != 0) {
                    selection = 7;
                } else if ((keyState & 256) != 0) {
                    selection = 8;
                } else if ((keyState & 512) != 0) {
                    selection = 9;
                }
            }
            // Wraps the selection into 0..count-1, which assumes it never falls more than count below
            // zero.
            selection = (selection + count) % count;
            // Tick clip 12 needs more than 15 seconds left, and the key must not be a select,
            // touch, step or digit key of the current scheme, nor a cheat key when cheat is set.
            if (phaseLength - phaseElapsed / 1000 > 15 && (keyState & 262176) == 0 && GameScreen.getTouchState() == 0 && (keys == 0 && (keyState & 32784) == 0 && (keyState & 65600) == 0 || keys == 1 && (keyState & 16388) == 0 && (keyState & 131328) == 0 || keys == 2 && (keyState & 1023) == 0) && (!GameScreen.cheat || GameScreen.cheat && (keyState & 1024) == 0 && (keyState & 2048) == 0)) {
                GameScreen.playSound(12, false);
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the alt panel for the current stage between rows y and y + height.
     */
    public static final void drawStage(int x, int y, int width, int height) {
        GameScreen.drawButtonAlt(GameScreen.stage, y, y + height);
    }

    /**
     * Counts the pre-round countdown down by frameDelta and returns true when it reaches 0.
     */
    public static final boolean updateCountdown() {
        countdown = (int)(countdown - frameDelta);
        // From 3999 the first call plays clip 3, which plays again at 3000 and 2000, and clip 4
        // plays at 1000. countdownStage makes each play once, and only one branch runs per call.
        // Reaching 0 resets the stage, clears paused and returns true.
        if (countdown <= 4000 && countdownStage == 0) {
            GameScreen.playSound(3, false);
            countdownStage = 1;
        } else if (countdown <= 3000 && countdownStage == 1) {
            GameScreen.playSound(3, false);
            countdownStage = 2;
        } else if (countdown <= 2000 && countdownStage == 2) {
            GameScreen.playSound(3, false);
            countdownStage = 3;
        } else if (countdown <= 1000 && countdownStage == 3) {
            GameScreen.playSound(4, false);
            countdownStage = 4;
        } else if (countdown <= 0) {
            countdown = 0;
            countdownStage = 0;
            paused = false;
            return true;
        }
        return false;
    }

    /**
     * Returns true once a second has accumulated, then resets the timer; until then flashing stays
     * true, which holds drawSprite still.
     */
    public static final boolean updateFlash() {
        flashing = true;
        flashTimer = (int)(flashTimer + frameDelta);
        if (flashTimer >= 1000) {
            flashTimer = 0;
            flashing = false;
            return true;
        }
        return false;
    }

    /**
     * Shows a boxed result in the middle of the screen: a fixed string up to 1000, otherwise the
     * thousands.
     */
    public static final void drawResultNumber(int result) {
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        GameScreen.graphics.setColor(16777215);
        GameScreen.graphics.fillRect(35, 41, 58, 46);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.drawRect(35, 41, 57, 45);
        // Example: 2500 shows 2, while 1000 or less shows string 48.
        if (result <= 1000) {
            GameScreen.topSprites[2].setPalette(1);
            GameScreen.topSprites[2].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 48), 64, 64, 3);
            GameScreen.topSprites[2].setPalette(0);
        } else {
            GameScreen.topSprites[2].setPalette(0);
            GameScreen.topSprites[2].drawNumber(GameScreen.graphics, result / 1000, 64, 64, 3);
        }
    }

    /**
     * Stores next as nextStep and shows the left hint with glyph 0 while hiding the right one.
     */
    public static final void setRecord(int current, int next) {
        nextStep = next;
        GameScreen.setTouch(-5, -1);
    }

    /**
     * Clears the screen, draws a stage panel from 16 to 112, a title, a subtitle, blinking string
     * 81 at the bottom and a scrolling description.
     */
    public static final void drawResultScreen() {
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, 128, 128);
        GameScreen.drawButton(GameScreen.stage, 16, 112);
        // The title is string 55 followed by string 28 + stage. The subtitle is string stage * 2 +
        // subStage and the scrolling text string 56 + stage * 2 + subStage, so stage 1 with
        // subStage 1 uses 3 and 59.
        GameScreen.topSprites[1].drawText(GameScreen.graphics, new StringBuffer().append(GameScreen.readString(GameScreen.textBytes, 55)).append(GameScreen.readString(GameScreen.textBytes, 28 + GameScreen.stage)).toString(), 64, 20, 17);
        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, stage * 2 + subStage), 64, 34, 17);
        GameScreen.drawBlinkSprite(topSprites[1], 64, 125, 33);
        GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 56 + stage * 2 + subStage), 64, 82, 128, 50, false, 2);
    }

    /**
     * Example: randomInt(1, 6) takes the non-negative value modulo 6 and adds 1.
     */
    public static final int randomInt(int min, int max) {
        // Masking with MAX_VALUE drops the sign so the modulo is non-negative; the result is in
        // min..max inclusive, assuming max >= min.
        return (GameScreen.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1) + min;
    }

    /**
     * Zeroes bytes 7 to 470 of saveData and keeps the first seven.
     */
    public static final void clearSave() {
        for (int i = 7; i < 471; ++i) {
            saveData[i] = 0;
        }
    }

    /**
     * Keeps the low eight bits; getSaveByte returns them signed, so 200 reads back as -56.
     */
    public static final void setSaveByte(int offset, int number) {
        saveData[offset] = (byte)number;
    }

    public static final byte getSaveByte(int offset) {
        return saveData[offset];
    }

    // little-endian 32-bit value in the save buffer
    public static final void setSaveInt(int offset, int number) {
        GameScreen.saveData[offset] = (byte)(number & 255);
        GameScreen.saveData[offset + 1] = (byte)(number >> 8 & 255);
        GameScreen.saveData[offset + 2] = (byte)(number >> 16 & 255);
        GameScreen.saveData[offset + 3] = (byte)(number >> 24 & 255);
    }

    /**
     * Rebuilds the little-endian int written by setSaveInt: bytes 16, 39, 0, 0 give 16 + 39 * 256
     * = 10000. The & 255 stops each byte's sign from spreading.
     */
    public static final int getSaveInt(int offset) {
        return (saveData[offset] & 255) + ((saveData[offset + 1] & 255) << 8) + ((saveData[offset + 2] & 255) << 16) + ((saveData[offset + 3] & 255) << 24);
    }

    /**
     * With write true the buffer is written, added as record 1 if the store is empty; with write false
     * it is read. It returns false only when a read finds no record; exceptions are swallowed and
     * still report true.
     */
    public static final boolean saveRecordStore(boolean write) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("/brain.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (!write) {
                    recordStore.closeRecordStore();
                    return false;
                }
                // The first record added to a new store gets ID 1, which is the ID the setRecord
                // and getRecord calls below address.
                recordStore.addRecord(GameScreen.saveData, 0, 471);
            } else if (write) {
                // Each overwrite first stamps the time at 308; the very first write stores
                // whatever bytes 308 to 311 already hold.
                GameScreen.saveTime();
                recordStore.setRecord(1, GameScreen.saveData, 0, 471);
            } else {
                // getRecord copies the stored bytes into saveData from index 0.
                recordStore.getRecord(1, GameScreen.saveData, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        return true;
    }

    /**
     * Creates the single player once, from the first cached clip, when loading finishes; later
     * clips are swapped in by playSound through init. A failure leaves sound null and is ignored.
     */
    public static final void initSound() {
        try {
            if (cacheCount > 0 && sound == null) {
                sound = new Sound((byte[])GameScreen.soundBytes[0], 1);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * When the player reports state 0, a new sound may interrupt it only if it ranks higher (strict
     * true) or at least equal (strict false); soundTimer >= 2 spaces out successive starts by two
     * frames.
     */
    public static final void playSound(int id, boolean strict) {
        // Requires sound enabled, menuReady false and at least two frames since the last start;
        // renderFrame raises soundTimer each frame, and a start resets it. A null player or a bad
        // id throws inside the try and is ignored.
        if (soundEnabled && !ScreenStates.menuReady && soundTimer >= 2) {
            try {
                if (sound.getState() == 0) {
                    if (strict) {
                        if (currentSound >= 0 && soundPriority[id] <= soundPriority[currentSound]) {
                            return;
                        }
                    } else if (currentSound >= 0 && soundPriority[id] < soundPriority[currentSound]) {
                        return;
                    }
                    // The clip in state 0 is stopped before init replaces it.
                    sound.stop();
                }
                sound.init((byte[])GameScreen.soundBytes[id], 1);
                sound.play(1);
                currentSound = id;
                soundTimer = 0;
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Skips the call when no player was ever created.
     */
    public static final void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    public static final void pauseSound() {
        GameScreen.stopSound();
    }

    /**
     * Restarts the last clip from its beginning under the lenient priority rule; nothing plays
     * while currentSound is still -1.
     */
    public static final void resumeSound() {
        if (currentSound >= 0) {
            GameScreen.playSound(currentSound, false);
        }
    }

    /**
     * Resets the queue and session state, loads saveData from the record store and queues state 3
     * with loading, so slots 0 to 2 hold 1, 0 and 3.
     */
    public static final void startGame() {
        mode = -1;
        subStage = -1;
        level = -1;
        stage = 5;
        ScreenStates.lastLevel = 5;
        queueHead = 0;
        queueTail = 0;
        queueSize = 0;
        pendingRedraw = false;
        needsInit = true;
        // All 32 slots start at -1, which dispatchKey ignores.
        queue = new int[32];
        int i = 0;
        while (i < 32) {
            queue[i] = -1;
            ++i;
        }
        nowTick = System.currentTimeMillis();
        frame = 0;
        menuPos = 0;
        // When no record exists, the buffer is zeroed from byte 7 instead.
        if (!GameScreen.saveRecordStore(false)) {
            GameScreen.clearSave();
        }
        GameScreen.queueKey(3, true);
    }

    public static final void saveGame() {
        GameScreen.saveRecordStore(true);
    }

    /**
     * Runs once per frame with the keys pressed since the last frame.
     */
    public static final void onKeyState(int keys) {
        keyState = keys;
        if (heldKey != -1) {
            ++holdCount;
            // repeatKeyState takes the held key's bit from the fifth consecutive frame the key
            // stays down, which gives menus their auto-repeat.
            if (holdCount > 4) {
                repeatKeyState = heldKey;
            } else {
                repeatKeyState = 0;
            }
        } else {
            holdCount = 0;
            repeatKeyState = 0;
        }
        // A lone bit 4096 or 8192 is passed straight to keyReleased on GloftMBRC.gameCanvas. On a
        // GameScreen, mapKey turns those values into 0, so the call only clears heldKey, and these
        // bits never auto-repeat.
        if (keyState == 4096) {
            GloftMBRC.gameCanvas.keyReleased(4096);
            return;
        }
        if (keyState == 8192) {
            GloftMBRC.gameCanvas.keyReleased(8192);
            return;
        }
    }

    /**
     * Queuing any state other than 0 or 1 with withLoad true first queues states 1 and 0 ahead of it, so
     * a loading step and a scene step precede it.
     */
    public static final boolean queueKey(int state, boolean withLoad) {
        // The inner calls pass 1 and 0, which never recurse, so at most two extra entries are
        // added. If either does not fit, the call fails, but entries already added stay queued.
        if (state != 0 && state != 1 && withLoad) {
            if (!GameScreen.queueKey(1, true)) {
                return false;
            }
            if (!GameScreen.queueKey(0, true)) {
                return false;
            }
        }
        // circular queue of 32 entries
        if ((queueTail + 1 & 0x1f) == queueHead) {
            return false;
        }
        queue[queueTail] = state;
        queueTail = ++queueTail & 0x1f;
        ++queueSize;
        return true;
    }

    /**
     * Writes the state into the slot just before the head and sets pendingBack. renderFrame then
     * steps the head back onto it and sends it event 0, leaving the interrupted state next in
     * line.
     */
    public static final boolean queueKeyFront(int state) {
        if ((queueTail + 1 & 0x1f) == queueHead) {
            return false;
        }
        pendingBack = true;
        // Example: with head 0 the state goes into slot 31.
        queue[(queueHead + 32 - 1) % 32] = state;
        ++queueSize;
        return true;
    }

    /**
     * Finishes the current state at the end of this frame, as hasKey does, but pendingFlag makes
     * renderFrame blank the slot to -1 and skip event 0 for the next state.
     */
    public static final void requestRedraw() {
        pendingRedraw = true;
        pendingFlag = true;
    }

    /**
     * Drops everything queued after the current head, leaving the head as the only entry.
     */
    public static final void clearQueue() {
        queueTail = (queueHead + 1) % 32;
        queueSize = 1;
    }

    /**
     * Scans from the slot after the head up to the tail and returns the first state other than 0
     * or 1, or -1 when there is none.
     */
    public static final int peekKey() {
        if (queueHead != queueTail) {
            int index = queueHead + 1 & 0x1f;
            while (index != queueTail) {
                if (queue[index] != 0 && queue[index] != 1) {
                    return queue[index];
                }
                index = index + 1 & 0x1f;
            }
        }
        return -1;
    }

    /**
     * The range from head to tail includes the current head itself. While it is non-empty, this
     * sets pendingRedraw, so renderFrame finishes the current state at the end of this frame, and
     * it returns true.
     */
    public static final boolean hasKey() {
        if (queueHead != queueTail) {
            GameScreen.pendingRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Forwards the event code to the handler of the state at the head of the queue; unknown
     * states ignore it.
     */
    public static final void dispatchKey(int event) {
        // The event codes used in this class are 0 on entering a state, 1 and 2 on every frame, 3
        // when the state is finished, and 6 from showNotify.
        if (queue[queueHead] == 0) {
            ScreenStates.loadingState(event);
            return;
        }
        if (queue[queueHead] == 1) {
            ScreenStates.unloadState(event);
            return;
        }
        if (queue[queueHead] == 2) {
            ScreenStates.bootState(event);
            return;
        }
        if (queue[queueHead] == 3) {
            ScreenStates.splashState(event);
            return;
        }
        if (queue[queueHead] == 5) {
            ScreenStates.titleState(event);
            return;
        }
        if (queue[queueHead] == 6) {
            ScreenStates.mainMenuState(event);
            return;
        }
        if (queue[queueHead] == 40) {
            ScreenStates.pauseMenuState(event);
            return;
        }
        if (queue[queueHead] == 7) {
            ScreenStates.nextStageState(event);
            return;
        }
        if (queue[queueHead] == 1000) {
            ScreenStates.statsState(event);
            return;
        }
        if (queue[queueHead] == 8) {
            ScreenStates.historyChartState(event);
            return;
        }
        if (queue[queueHead] == 11) {
            ScreenStates.aboutState(event);
            return;
        }
        if (queue[queueHead] == 12) {
            ScreenStates.optionsState(event);
            return;
        }
        if (queue[queueHead] == 13) {
            ScreenStates.stageResultState(event);
            return;
        }
        if (queue[queueHead] == 14) {
            ScreenStates.scoreChartState(event);
            return;
        }
        if (queue[queueHead] == 15) {
            LevelScene.runGameStep(event);
            return;
        }
        if (queue[queueHead] == 16) {
            LevelScene.runLevelStep(event);
            return;
        }
        if (queue[queueHead] == 19) {
            LevelScene.runGridStep(event);
            return;
        }
        if (queue[queueHead] == 20) {
            LevelScene.runBoardStep(event);
            return;
        }
        if (queue[queueHead] == 17) {
            LevelScene.runDigitStep(event);
            return;
        }
        if (queue[queueHead] == 18) {
            LevelScene.runWordStep(event);
            return;
        }
        if (queue[queueHead] == 21) {
            LevelScene.runKeyStep(event);
            return;
        }
        if (queue[queueHead] == 22) {
            LevelScene.runPairStep(event);
            return;
        }
        if (queue[queueHead] == 10) {
            ScreenStates.stageInfoState(event);
            return;
        }
        if (queue[queueHead] == 9) {
            ScreenStates.recordsState(event);
            return;
        }
        if (queue[queueHead] == 41) {
            ScreenStates.dialogState(event);
            return;
        }
        if (queue[queueHead] == 55) {
            ScreenStates.soundPromptState(event);
            return;
        }
    }

    /**
     * Runs one frame inside paint. It latches this frame's keys, sends the head state its events,
     * then applies any pending queue change, so a switch requested during events 1 and 2 takes
     * effect on the next frame.
     */
    public static final void renderFrame(Graphics graphics) {
        if (menu == null) {
            menu = new ScreenStates();
        }
        if (panel == null) {
            panel = new LevelScene();
        }
        // While hidden (flags bit 2) it returns before touching input, the counters or the queue.
        if ((flags & 2) != 0) {
            return;
        }
        ++frameCount;
        GameScreen.graphics = graphics;
        GameScreen.graphics.setClip(0, 0, 128, 128);
        GameScreen.graphics.clipRect(0, 0, 128, 128);
        // pressedKeys becomes keyState and both accumulators are cleared, so a press between
        // frames is seen in exactly one frame.
        GameScreen.onKeyState(pressedKeys);
        releasedKeys = 0;
        pressedKeys = 0;
        // A state that has just become the head gets event 0 before its first events 1 and 2.
        if (needsInit) {
            GameScreen.dispatchKey(0);
            BitmapFont.measured = false;
            needsInit = false;
        }
        // Events 1 and 2 go to the head state on every frame, in that order.
        GameScreen.dispatchKey(1);
        GameScreen.dispatchKey(2);
        // A state written by queueKeyFront becomes the head here and gets event 0 on the next
        // frame.
        if (pendingBack) {
            pendingBack = false;
            queueHead = (queueHead + 32 - 1) % 32;
            needsInit = true;
        }
        // The finished state gets event 3 before the head advances. Without pendingFlag, the next
        // state gets event 0 on the following frame; with it, the slot is blanked to -1 and no
        // event 0 is sent.
        if (pendingRedraw) {
            GameScreen.dispatchKey(3);
            pendingRedraw = false;
            if (!pendingFlag) {
                needsInit = true;
            } else {
                queue[queueHead] = -1;
            }
            pendingFlag = false;
            if (queueHead != queueTail) {
                queueHead = (queueHead + 1) % 32;
                --queueSize;
            }
        }
        // soundTimer counts frames for playSound's two-frame spacing.
        ++soundTimer;
        ++frame;
    }

    /**
     * Draws string 81 only while the clock's milliseconds modulo 800 exceed 400, so it shows for
     * just under half of every 800 ms, whatever the frame rate.
     */
    public static final void drawBlinkSprite(BitmapFont font, int x, int y, int anchor) {
        if (System.currentTimeMillis() % 800L > 400L) {
            font.drawText(graphics, GameScreen.readString(GameScreen.textBytes, 81), x, y, anchor);
        }
    }

    /**
     * All state is static, so constructing the canvas resets the game through startGame.
     */
    public GameScreen() {
        GameScreen.startGame();
        BitmapFont.collectGarbage();
    }

    /**
     * The first call runs the frame loop. A call made while flags bit 1 is already set instead
     * runs the remaining tickLoad steps until loadStep reaches loadTotal, yielding between steps,
     * and then returns.
     */
    public final void run() {
        if ((flags & 1) != 0) {
            while (GameScreen.loadTotal >= 0 && GameScreen.loadStep < GameScreen.loadTotal) {
                GameScreen.tickLoad();
                Thread.yield();
            }
            return;
        }
        flags |= 1;
        while ((flags & 1) != 0) {
            lastTick = nowTick;
            nowTick = System.currentTimeMillis();
            frameDelta = nowTick - lastTick;
            // A delta over 300 ms, or a negative one, counts as 100 ms, so timers never jump by
            // more than that per frame.
            if (frameDelta > 300L || frameDelta < 0L) {
                frameDelta = 100L;
            }
            // While hidden, no repaint is requested, but timing continues.
            if ((flags & 2) == 0) {
                this.repaint();
                Thread.yield();
                this.serviceRepaints();
            }
            try {
                // Sleeps 80 - frameDelta ms when the last pass took under 80 ms, for example 30 ms
                // after a 50 ms pass.
                if (frameDelta < 80L && frameDelta >= 0L) {
                    Thread.sleep(80L - frameDelta);
                }
            }
            catch (Exception exception) {
                System.out.println("cGame: run: Thread Sleep Exception");
            }
        }
        // Once flags bit 1 is cleared the loop ends, the display is released and the application
        // is destroyed.
        Display.getDisplay(GloftMBRC.instance).setCurrent(null);
        GloftMBRC.instance.destroyApp(true);
    }

    /**
     * Each repaint runs one full frame of input, game logic and drawing.
     */
    public final void paint(Graphics graphics) {
        GameScreen.renderFrame(graphics);
    }

    /**
     * Clears the hidden bit so repaints and rendering resume, then sends event 6 to the head
     * state.
     */
    public final void showNotify() {
        flags &= -3;
        // Drops any input left from before the canvas was hidden, so no stale press or repeat
        // reaches the next frame.
        if ((pressedKeys | releasedKeys | heldKey | holdCount | keyState | repeatKeyState) != 0) {
            repeatKeyState = 0;
            keyState = 0;
            holdCount = 0;
            heldKey = 0;
            releasedKeys = 0;
            pressedKeys = 0;
        }
        // Sound resumes for states 5 to 12, or for state 41 when the next slot holds one of them;
        // other states stay silent.
        if (queue[queueHead] >= 5 && queue[queueHead] <= 12 || queue[queueHead] == 41 && queue[(queueHead + 1) % 32] >= 5 && queue[(queueHead + 1) % 32] <= 12) {
            GameScreen.resumeSound();
        }
        // Event 6 lets the head state react to the canvas showing again.
        GameScreen.dispatchKey(6);
    }

    /**
     * Sets flags bit 2 so rendering stops while the canvas is hidden, and pauses or stops sound
     * depending on the head state.
     */
    public final void hideNotify() {
        // In states 15 to 22 with bonusTimer above 1, state 40 is pushed in front, so it is the
        // head when the canvas returns.
        if (queue[queueHead] >= 15 && queue[queueHead] <= 22 && bonusTimer > 1) {
            GameScreen.queueKeyFront(40);
        }
        if (queue[queueHead] >= 5 && queue[queueHead] <= 12 || queue[queueHead] == 41 && queue[(queueHead + 1) % 32] >= 5 && queue[(queueHead + 1) % 32] <= 12) {
            GameScreen.pauseSound();
        } else {
            GameScreen.stopSound();
        }
        flags |= 2;
        // menuCursor is reset when the head is state 40, unless state 41 sits in the slot before
        // it.
        if (queue[queueHead] == 40 && queue[(queueHead + 32 - 1) % 32] != 41) {
            menuCursor = 0;
        }
        // For state 55, the first cached int is zeroed when that cache exists.
        if (queue[queueHead] == 55 && intCache != null) {
            GameScreen.intCache[0] = 0;
        }
    }

    /**
     * Presses accumulate as bits until the next frame. heldKey keeps only the latest press, and a
     * release clears it even if another key is still down.
     */
    protected final void keyPressed(int keyCode) {
        keyCode = this.mapKey(keyCode);
        pressedKeys |= keyCode;
        heldKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        keyCode = this.mapKey(keyCode);
        releasedKeys |= keyCode;
        heldKey = -1;
    }

    /**
     * Turns a key code into one bit of the masks tested elsewhere. MIDP's digit codes 48 to 57
     * give 1 to 512, and 35 and 42 (pound and star) give 1024 and 2048. Codes 1 to 7, 20, 23 and
     * 24 give the higher bits, and anything else gives 0. Negative codes are folded to positive
     * first, so -5 and 5 both give 262144.
     */
    protected final int mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 1: {
                return 16384;
            }
            case 2: {
                return 131072;
            }
            case 3: {
                return 32768;
            }
            case 4: {
                return 65536;
            }
            case 5: 
            case 20: {
                return 262144;
            }
            case 6: {
                return 8192;
            }
            case 7: {
                return 4096;
            }
            case 23: {
                return 524288;
            }
            case 24: {
                return 1048576;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
        }
        return 0;
    }

    /**
     * Close failures, including a null stream, are ignored; the stream and the position are reset
     * either way.
     */
    public static final void closeResource() {
        try {
            resourceStream.close();
        }
        catch (Exception exception) {
        }
        resourceStream = null;
        resourcePos = 0;
    }

    // string table: byte 0 is the index width, followed by the count and the per-string offsets
    public static final String readString(byte[] table, int index) {
        // With no table, the preloaded stringTable is used. Example with width 2 and count 100:
        // string 5's offset comes from bytes 13 and 14, and strings begin at byte 203, so an
        // offset of 40 starts the text at 243.
        if (table == null) {
            return stringTable[index];
        }
        byte width = table[0];
        int count = 0;
        int pos = 0;
        // The first big-endian number of 'width' bytes is the string count; the offset table starts
        // at byte 3, and strings start after it at count*width + 3.
        while (pos < width) {
            count = (count << 8) + (table[pos + 1] & 255);
            ++pos;
        }
        int offset = 0;
        pos = 0;
        while (pos < width) {
            offset = (offset << 8) + (table[pos + 3 + index * width] & 255);
            ++pos;
        }
        index = offset + (count * width + 3);
        pos = index;
        // Strings pos at a zero byte, and each byte becomes one char, so only single-byte text
        // decodes correctly. Text longer than charBuffer (2000) raises an exception that is
        // swallowed, and null is returned.
        while (table[pos] != 0) {
            ++pos;
        }
        String text = null;
        try {
            int i = 0;
            while (i < pos - index) {
                charBuffer[i] = (char)table[index + i];
                ++i;
            }
            text = new String(charBuffer, 0, pos - index);
        }
        catch (Exception exception) {
        }
        return text;
    }

    /**
     * Loads the byte slice for a resource id: groupOf picks the file, and getSpriteOffset and
     * getSpriteLength the range. It prints a message and returns null when the offset is negative
     * or the read throws.
     */
    public static final byte[] readResource(int id, boolean last) {
        int group = GameScreen.groupOf(id);
        int offset = GameScreen.getSpriteOffset(id);
        int length = GameScreen.getSpriteLength(id);
        // Only a change of file group forces a close here.
        if (resourceIndex != group) {
            if (resourceStream != null) {
                GameScreen.closeResource();
            }
            resourceIndex = group;
        }
        if (GameScreen.resourceStream == null) {
            // A missing stream is opened from the file named by getSpriteName, starting at
            // position 0.
            resourceStream = GloftMBRC.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameScreen.getSpriteName(id)).toString());
            resourceStream.mark(0);
            GameScreen.resourcePos = 0;
        }
        // With the stream at its start, offset is the slice's own start: id 3 skips 11413 bytes
        // and reads 4126. A negative result skips the read entirely.
        if ((offset -= GameScreen.resourcePos) >= 0) {
            try {
                DataInputStream input = new DataInputStream(resourceStream);
                input.skipBytes(offset);
                byte[] data = new byte[length];
                input.readFully(data, 0, length);
                // last marks the last read of a load; the stream is then closed and the position
                // reset.
                if (last) {
                    GameScreen.closeResource();
                } else {
                    GameScreen.resourcePos += offset + length;
                }
                // The stream is closed even when last is false, so the next call reopens the file
                // from its start, with resourcePos back at 0.
                GameScreen.closeResource();
                return data;
            }
            catch (Exception exception) {
            }
        }
        // Both a negative offset and a failed read end here.
        System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
        return null;
    }

    static {
        // The five-entry palettes match the 0 to 4 range that drawButton enforces. saveData's 471
        // bytes match the record length saveRecordStore reads and writes. The eight round counters
        // and four category counters match finishRound's stage * 2 + subStage and stage indexes.
        cheat = false;
        tierValues = new int[3];
        saveData = new byte[471];
        paletteA = new int[]{15557710, 12290841, 445573, 10575072, 3187197};
        paletteB = new int[]{15900563, 14202734, 6612145, 14259196, 7129341};
        paletteC = new int[]{16242387, 15982523, 12253913, 15323900, 11465726};
        paletteD = new int[]{14241374, 11824433, 1292120, 7942857, 435199};
        paletteE = new int[]{12331838, 8668439, 166461, 6098851, 418553};
        paletteF = new int[]{15967151, 15969657, 6091920, 13280255, 7328255};
        buttonColors = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978, 8489116};
        buttonHeights = new int[]{2, 9, 5, 5};
        buttonColorsAlt = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978, 8489116};
        buttonHeightsAlt = new int[]{1, 5, 3, 3};
        buttonColorsB = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978, 8489116};
        buttonHeightsB = new int[]{1, 5, 3, 3};
        labelColors = new int[]{16076146, 13468247, 4381027, 12023807, 9347757, 12059695, 8144434, 2586946, 8072641, 7765136};
        roundCounts = new int[8];
        categoryCounts = new int[4];
        stageResults = new int[4];
        currentSound = -1;
        random = new Random();
        frameCount = 0;
        soundEnabled = true;
        charBuffer = new char[2000];
    }
}
