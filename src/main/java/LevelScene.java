/*
 * Implements eight timed puzzle games for a 128-pixel-square screen, each driven by one public
 * runXStep(event) method: event 0 loads the game's per-level tables from /levels.dat and allocates
 * its arrays, 1 updates, 2 draws and 3 drops the references. Every game runs a small step machine
 * in which setNextScene writes GameScreen.nextStep and the next update copies it into
 * GameScreen.bonusTimer. updateScene and advanceScene cover the shared steps (waiting, help,
 * countdown, time-out and the result flashes 7 and 8), step 3 builds a round and step 9 takes the
 * answer. Rounds are rated through GameScreen.updateRound and then return to step 3. All state
 * lives in static fields, so values such as frameTick, sceneTimer and GameScreen.intCache are
 * shared between the games. Shared helpers cover level-table interpolation, four-digit values
 * packed one per nibble, and 16.16 fixed-point arithmetic.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelScene {

	/**
	 * Per-frame counter for the games that increment it at the start of each update. setNextScene
	 * sets it to -1, so the increment that follows makes it 0 on the first update of the new step;
	 * step 9 of runDigitStep and the frame timers in drawWordRound and drawKeyRound rely on that.
	 */
	static int frameTick = 0;

	/**
	 * Milliseconds spent in step 1. advanceScene zeroes it on entering that step, and updateScene
	 * acts once it reaches 1500 or a key is pressed.
	 */
	static int sceneTimer = 0;

	/**
	 * Level keys for the runDigitStep lookups; each digit table below gives the value at the
	 * matching key.
	 */
	static byte[] digitTable;

	/**
	 * Correct answer of the digit game: items spawned over all waves minus those that passed the
	 * middle, which is the number that vanished there.
	 */
	static int scoreValue = 0;

	static String inputText = "";

	/**
	 * Time of the last typed digit; runDigitStep judges the answer once 500 ms pass without
	 * another digit.
	 */
	static long lastKeyTime = 0L;

	/**
	 * Per-level tables of the slot game, indexed by GameScreen.value: chain length, whether one
	 * position is hidden (1), digits per tile, and the lowest and highest digit drawn.
	 */
	static byte[] levelSteps;

	static byte[] levelHasCenter;

	static byte[] levelRange;

	static byte[] levelMinValue;

	static byte[] levelMaxValue;

	static int levelIndex;

	/**
	 * Relation between neighbouring board positions in the codes of compareDigitSums (0 greater, 1
	 * less, 2 equal); entry k links positions k and k + 1.
	 */
	static int[] slotOps;

	/**
	 * For each board position, the tray index of the tile placed there, or -1 while empty. A
	 * hidden position instead points at slotCount, where loadLevel keeps its true value.
	 */
	static int[] slotOrder;

	/**
	 * Nibble-packed tiles. Index slotCount holds the spare tile drawn by loadLevel or, when a
	 * position is hidden, that position's true value, so the tray shows slotCount + 1 tiles
	 * without a hidden position and slotCount with one. Because index slotCount is written,
	 * slotCount may be at most 3 with four entries.
	 */
	static int[] slotValues;

	/**
	 * True for each tray tile not yet placed; updateSlots moves the cursor past false entries.
	 */
	static boolean[] slotFree;

	/**
	 * Copy of the generated chain in board order, taken before the hidden swap and the tray
	 * shuffle.
	 */
	static int[] solutionValues;

	/**
	 * Board position shown only as the digit sum of its true value, or -1 when the level has none.
	 */
	static int hiddenSlot;

	static int slotCount;

	static boolean hasHiddenSlot;

	/**
	 * Digits per tile; drawSlotTile has layouts for 1, 3 and 4 and uses its default layout for any
	 * other value. It is also the digit count passed to randomDigitPattern.
	 */
	static int levelMode;

	/**
	 * Tiles placed so far; once it equals the number of open positions, input ends.
	 */
	static int filledSlots;

	/**
	 * Horizontal centre used by drawSlots for both the board row and the tray; loadLevel sets it
	 * to 64, the middle of the screen.
	 */
	static int stateCounter;

	/**
	 * Board position chosen for the current placement; reset to -1 right after.
	 */
	static int hiddenSlotIndex;

	/**
	 * Tray index under the cursor, or -1 after a placement.
	 */
	static int selectedSlot;

	/**
	 * Direction in which updateSlots moves past placed tiles: forward after a key in mask 0x10040,
	 * backward after any other key.
	 */
	static boolean scrollForward;

	/**
	 * Result of the last checkSlotAnswer.
	 */
	static boolean allCorrect;

	/**
	 * Running x coordinate while drawSlots lays out the board from left to right.
	 */
	static int boardTop;

	/**
	 * Per-level tables of the card game, indexed by GameScreen.value: the range of card results
	 * (opMinTable, opMaxTable), the layout rule for generateEquation, opStep, opGap, and the four
	 * operation kinds dealt to the cards.
	 */
	static byte[] opMinTable;

	static short[] opMaxTable;

	static byte[] opRuleTable;

	static byte[] opScaleTable;

	static byte[] opStepTable;

	static byte[] opTable1;

	static byte[] opTable2;

	static byte[] opTable3;

	static byte[] opTable4;

	/**
	 * Instruction banner of the card game; its text index follows addMode.
	 */
	static String hintText = "";

	/**
	 * When true the cards must be picked from the largest result down, otherwise from the smallest
	 * up.
	 */
	static boolean addMode;

	/**
	 * Card motion: cardX and cardY are positions, cardDx and cardEx the x and y velocities, and
	 * cardDy and cardEy the x and y accelerations. These apply each frame once a card is hit, so
	 * card 0 flies off left, card 1 up, card 2 right and card 3 down.
	 */
	static int[] cardX;

	static int[] cardY;

	static int[] cardDx;

	static int[] cardDy;

	static int[] cardEx;

	static int[] cardEy;

	/**
	 * 1 once a card has been picked in the right order; only hit cards move, and a hit card
	 * ignores further presses.
	 */
	static int[] cardHit;

	static String[] cardLabels;

	/**
	 * Expression of one card: entries 0, 2 and 4 are operands and 1 and 3 operator codes (0 +, 1
	 * -, 2 *, 3 /), with -1 marking unused entries.
	 */
	static int[] opSlots;

	/**
	 * Glyph offset for the press highlight: 4 while a card's timer in GameScreen.intCache runs,
	 * else 0.
	 */
	static int cardFrame;

	/**
	 * Largest distance between the two values of a close pair, used by setSlotPairStrict.
	 */
	static int opStep;

	/**
	 * Smallest distance kept between values that must differ clearly, used by setSlotPair.
	 */
	static int opGap;

	/**
	 * Target result of each card; applyOperation may replace a value with the one its expression
	 * really yields.
	 */
	static int[] cardValues;

	/**
	 * Upper bound for products and dividends in applyOperation, taken from opMaxTable for the
	 * level.
	 */
	static int randomBase;

	/**
	 * Primes up to 199; applyOperation moves a product target off these so the target has factors
	 * other than 1 and itself.
	 */
	static final short[] primeTable = {
		2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 
		73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 
		179, 181, 191, 193, 197, 199
	};

	static Random random = new Random();

	/**
	 * Glyph frame for each of the 16 symbol ids of the grid game.
	 */
	static final int[] symbolMap = { 9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0 };

	/**
	 * Symbol ids available per kind in the grid game: kind 0 uses ids 0 to 8 and kind 1 ids 9 to
	 * 15, so together they cover the 16 counters of opCountPerArity.
	 */
	static final int[][] pairOptions = { { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, { 9, 10, 11, 12, 13, 14, 15 } };

	/**
	 * Palette for each colour group 0 to 3, mapped one to one.
	 */
	static final int[] symbolIndex = { 0, 1, 2, 3 };

	/**
	 * Question category of the grid round: 0 counts a kind, 1 a symbol id, 2 a colour group and 3
	 * a motion type.
	 */
	static int expectedAnswer;

	/**
	 * Number of symbols placed, from cellMinTable; at most 16, the cells of the 4 by 4 grid.
	 */
	static int opCount;

	/**
	 * Counts per kind, symbol id, colour group and motion type; setupGridPuzzle fills them and
	 * picks a question with a non-zero count.
	 */
	static int[] opCountPerKind;

	static int[] opCountPerArity;

	static int[] opCountPerSlot;

	static int[] opCountPerType;

	/**
	 * Per-symbol data for up to 16 symbols: id, kind, colour group, motion type, position, blink
	 * visibility and current direction.
	 */
	static int[] opSymbol;

	static int[] opKind;

	static int[] opSlotIndex;

	static int[] opType;

	static int[] opX;

	static int[] opY;

	static boolean[] opVisible;

	static boolean[] opDirection;

	/**
	 * Per-level tables of the grid game: symbol count, number of colour groups, question category
	 * plus one, and flags enabling kind 0 (A), kind 1 (B) and motion types 1 (C), 2 (D), 3 (E), 5
	 * (F) and 4 (G).
	 */
	static byte[] cellMinTable;

	static byte[] cellMaxTable;

	static byte[] cellTargetTable;

	static byte[] cellFlagA;

	static byte[] cellFlagB;

	static byte[] cellFlagC;

	static byte[] cellFlagD;

	static byte[] cellFlagE;

	static byte[] cellFlagF;

	static byte[] cellFlagG;

	/**
	 * Advanced every third drawn frame of the grid game.
	 */
	static int animTick = 0;

	/**
	 * Correct count in the grid game, checked by checkKeyInput.
	 */
	static int answerValue = 0;

	static String promptText;

	/**
	 * Per grid row, a bitmask of the columns already taken, so setupGridPuzzle never puts two
	 * symbols in one cell.
	 */
	static int[] opUsage;

	static String inputDigits;

	/**
	 * Bobbing offset for motion type 3: drawGridPuzzle counts it up to cursorMax and back to 0,
	 * reversing at each end.
	 */
	static int cursorIndex = 0;

	static int cursorMax = 20;

	static boolean cursorDirection = false;

	/**
	 * Per-level tables of the board game: patterns flashed, columns, rows, and frames each pattern
	 * stays lit.
	 */
	static byte[] gridSizeTable;

	static byte[] gridColsTable;

	static byte[] gridRowsTable;

	static short[] gridStepTable;

	/**
	 * Top-left pixel of the board, centred by buildBoardGrid.
	 */
	static int gridX;

	static int gridY;

	/**
	 * Number of patterns flashed in one round.
	 */
	static int gridCount;

	/**
	 * Cells per pattern, gridCols * gridRows.
	 */
	static int gridCells;

	static int gridCols;

	static int gridRows;

	/**
	 * Frames each pattern stays lit before a 5-frame dark gap.
	 */
	static int gridStep;

	/**
	 * Total lit cells over all patterns, the number the player must type.
	 */
	static int gridAnswer;

	/**
	 * Pattern being shown; reaching gridCount ends the display.
	 */
	static int gridIndex;

	/**
	 * gridTime values at which the current pattern and the initial pause began.
	 */
	static long gridLastTime;

	static long gridStartTime;

	/**
	 * gridBoard[pattern][cell] is 1 when that cell lights up in that pattern; cells run row by
	 * row, gridCols per row.
	 */
	static int[][] gridBoard;

	static String gridInput = "";

	static String gridPrompt = "";

	/**
	 * True while the current pattern's cells blink.
	 */
	static boolean gridFlashing;

	/**
	 * True during the pause before the first pattern.
	 */
	static boolean gridRunning;

	/**
	 * Updates counted since the round was built; the display timing counts these rather than
	 * milliseconds.
	 */
	static int gridTime;

	/**
	 * Defaults of the digit game, replaced per level in its step 3: the range of waves, the range
	 * of items per wave, the highest colour index used, hold time in milliseconds and speed in
	 * pixels per update.
	 */
	static int minDigits = 2;

	static int maxDigits = 3;

	static int minSteps = 3;

	static int maxSteps = 4;

	static int minPos = 2;

	static int timeLimit = 500;

	static int speedScale = 8;

	/**
	 * Per-level digit-game values at the keys in digitTable, read through lookupByteLevel and
	 * lookupShortLevel.
	 */
	static byte[] digitMinTable;

	static byte[] digitMaxTable;

	static byte[] digitMinTable2;

	static byte[] digitMaxTable2;

	static byte[] digitMaxTable3;

	static short[] digitShortTable;

	static short[] digitShortTable2;

	static byte[] digitByteTable;

	/**
	 * Per-level tables of the word game: codeMinTable holds level keys, codeCountTable the words
	 * shown, codeLengthTable the options listed, codeFlagTable the decoy flag, codeTimeTable the
	 * display time in tenths of a second, and codeNeedTable and codeHintTable the shortest and
	 * longest word length.
	 */
	static byte[] codeMinTable;

	static byte[] codeCountTable;

	static byte[] codeLengthTable;

	static byte[] codeFlagTable;

	static byte[] codeTimeTable;

	static byte[] codeNeedTable;

	static byte[] codeHintTable;

	/**
	 * Level words grouped by length: wordBuckets[n] holds the words of n letters, or null when
	 * there are none.
	 */
	static String[][] wordBuckets;

	/**
	 * Words shown for the player to memorise, all distinct.
	 */
	static String[] wordChoices;

	static int[] wordX;

	static int[] wordY;

	/**
	 * Words listed after the display; one of them is the answer.
	 */
	static String[] wordOptions;

	static int wordAnswerIndex;

	/**
	 * With decoys, every option but the answer is a word that was not shown and the answer is a
	 * shown word; without them, every option but the answer was shown and the answer is the one
	 * new word.
	 */
	static boolean wordHasDecoys;

	/**
	 * False while the words are on screen; drawWordRound sets it when it switches to the option
	 * list.
	 */
	static boolean wordRevealed;

	/**
	 * Display time of the words in milliseconds; frame counts divide it by 80.
	 */
	static int wordTimeLimit = 2000;

	/**
	 * Frames the words stay shown, wordTimeLimit / 80: 25 for the initial 2000 ms, then set again
	 * by setupWordRound.
	 */
	static int wordFrameLimit = wordTimeLimit / 80;

	/**
	 * Reveal handshake: checkWordChoice sets 1 when time runs out, drawWordRound then reveals the
	 * options and sets -128, and each drawn frame halves it toward 0. Answers are only accepted
	 * once it is back at 0.
	 */
	static int wordShake;

	/**
	 * Per-level tables of the key game, 12 entries each: level keys, code length, display time in
	 * milliseconds, and the percent chance that one digit becomes * or #.
	 */
	static byte[] keyCountTable;

	static byte[] keyCountTable2;

	static int[] keyTable;

	static byte[] keyFlagTable;

	/**
	 * Set to 6 by readKeyName on a key and decreased by one on each call without one.
	 */
	static int keyRepeatCount;

	/**
	 * Characters in the code; must not exceed 8, the size of keyEntered.
	 */
	static int keyLength;

	/**
	 * Code to repeat: keyLength digits with no leading zero, possibly with one of them replaced by
	 * * or #.
	 */
	static String keyAnswer;

	/**
	 * Keys entered so far; unused slots hold the placeholder "-", which joinKeyEntries skips.
	 */
	static String[] keyEntered;

	/**
	 * Milliseconds the code stays visible after its intro.
	 */
	static int keyLimit;

	static int keyPos;

	/**
	 * Per-level tables of the colour-bar game: level keys, number of bars, bar size in percent of
	 * the screen, and the period of one full pass in hundreds of milliseconds.
	 */
	static byte[] pairMinTable;

	static byte[] pairMaxTable;

	static byte[] pairTable;

	static byte[] pairTable2;

	/**
	 * Number of bars; must not exceed the four colours of pairFillColors, since setupPairRound
	 * gives each bar its own colour.
	 */
	static int pairCount;

	/**
	 * Pixel centre of each bar, recomputed on every update by updatePairRound.
	 */
	static int[][] pairPos;

	/**
	 * Width and height of each bar as 16.16 fractions of the 128-pixel screen.
	 */
	static int[][] pairSizes;

	static int[] pairColorIdx;

	static int[] pairFillColors = { 0xff8080, 0x80ff80, 0x8080ff, 0xffff80 };

	static int[] pairEdgeColors = { 0x8f0000, 0x008f00, 0x00008f, 0x8f8f00 };

	/**
	 * Colour indices of the answer swatches in shuffled order.
	 */
	static int[] pairOrder;

	/**
	 * Bar the player must name: the first one created, or the last when pairFlip is set.
	 */
	static int pairSelected;

	/**
	 * Phase of each bar along its moving axis at pairOffset 0, as a 16.16 fraction of the screen.
	 */
	static int[] pairStart;

	/**
	 * Fixed coordinate of each bar on the axis it does not move along.
	 */
	static int[] pairEnd;

	/**
	 * +1 or -1, the direction of travel.
	 */
	static int[] pairSpeed;

	/**
	 * 0 for a bar that moves horizontally at a fixed y, 1 for one that moves vertically at a fixed
	 * x.
	 */
	static int[] pairAxis;

	/**
	 * Elapsed fraction of a full pass in 16.16, kept at or below fullTurn.
	 */
	static int pairOffset;

	static boolean pairFlip;

	/**
	 * Milliseconds for one full pass across the screen.
	 */
	static int pairPeriod;

	/**
	 * 16.16 fractions of the screen: centerMin 0 and centerMax 1.0 bound the fixed x of vertical
	 * movers, barMin 0.15 and barMax 0.64 bound the band drawn for horizontal movers, and
	 * barMargin 0.05 keeps fixed coordinates away from those edges.
	 */
	static final int centerMin = makeFixed(0, 100);

	static final int centerMax = makeFixed(100, 100);

	static final int barMin = makeFixed(15, 100);

	static final int barMax = makeFixed(64, 100);

	static final int barMargin = makeFixed(5, 100);

	/**
	 * Maps value from the range [fromLow, fromHigh] onto [toLow, toHigh] with integer division, so
	 * the result truncates toward zero. For example, value = 5 in [0, 10] mapped to [0, 100] gives
	 * 50. The bounds may be given in either order; value must lie inside them and they must differ,
	 * otherwise a RuntimeException is thrown.
	 */
	static final long linearInterp(long value, long fromLow, long fromHigh, long toLow, long toHigh) {
		long low = fromLow;
		long high = fromHigh;

		// Sort the bounds only for the range check; the formula below still uses fromLow and
		// fromHigh in their given order, so a reversed source range also maps correctly.
		if (low > high) {
			long swap = low;
			low = high;
			high = swap;
		}

		// Rejecting low == high keeps the division below from dividing by zero. Reversed bounds
		// work too: 3 in [10, 0] mapped to [0, 100] gives 0 + (3 - 10) * 100 / (0 - 10) = 70.
		if (value >= low && value <= high && low != high) {
			return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
		} else {
			throw new RuntimeException("Invalid Arguments: Value " + value + " in [" + fromLow + "," + fromHigh + "], to [" + toLow + "," + toHigh + "]");
		}
	}

	/**
	 * Looks up a level-dependent value. keys holds ascending level keys and values the value at
	 * each key. A level between two keys is interpolated linearly, and a level at or past the last
	 * key returns the last value. For example, keys {1, 11} with values {2, 6} at level 6 give 2 +
	 * 5 * 4 / 10 = 4.
	 */
	static final byte lookupByteLevel(byte level, byte[] keys, byte[] values) {
		if (keys.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < keys[0]) {
			throw new RuntimeException("First Level lower than specified level: " + keys[0] + " < " + level);
		}

		int i;
		// Leaves i at the first key above the level. i is at least 1 here, because the check above
		// guarantees keys[0] <= level.
		for (i = 0; i < keys.length && keys[i] <= level; i++);

		if (i == keys.length) {
			return values[i - 1];
		} else {
			return (byte) linearInterp(level, keys[i - 1], keys[i], values[i - 1], values[i]);
		}
	}

	/**
	 * Same lookup as lookupByteLevel over short values; keys {1, 51} with values {500, 1000} at
	 * level 26 give 500 + 25 * 500 / 50 = 750.
	 */
	static final short lookupShortLevel(byte level, byte[] keys, short[] values) {
		if (keys.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < keys[0]) {
			throw new RuntimeException("First Level lower than specified level: " + keys[0] + " < " + level);
		}

		int i;
		for (i = 0; i < keys.length && keys[i] <= level; i++);

		if (i == keys.length) {
			return values[i - 1];
		} else {
			return (short) linearInterp(level, keys[i - 1], keys[i], values[i - 1], values[i]);
		}
	}

	/**
	 * Same lookup with int values; the long arithmetic in linearInterp keeps the product of level
	 * offset and value span from overflowing before the division.
	 */
	static final int lookupIntLevel(byte level, byte[] keys, int[] values) {
		if (keys.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < keys[0]) {
			throw new RuntimeException("First Level lower than specified level: " + keys[0] + " < " + level);
		}

		int i;
		for (i = 0; i < keys.length && keys[i] <= level; i++);

		if (i == keys.length) {
			return values[i - 1];
		} else {
			return (int) linearInterp(level, keys[i - 1], keys[i], values[i - 1], values[i]);
		}
	}

	/**
	 * One full pass, 1.0 in 16.16 (65536); phases wrap at this value.
	 */
	public static int fullTurn = intToFixed(1);

	/**
	 * Fills a 15-pixel-high bar: grey when disabled, otherwise the stage colour from
	 * GameScreen.labelColors, six entries further on for the alternate shade, with an optional
	 * frame.
	 */
	public static final void drawSlotBar(int x, int y, int width, boolean alternate, boolean disabled, boolean framed) {
		GameScreen.graphics.setColor(disabled ? 0x767c90 : GameScreen.labelColors[alternate ? GameScreen.stage + 6 : GameScreen.stage]);
		GameScreen.graphics.fillRect(x, y, width, 15);
		if (framed) {
			GameScreen.drawFrame(x, y, width, 15, 1, 15658734);
		}
	}

	/**
	 * Returns count distinct values from [from, to) in random order, or null when the range holds
	 * fewer than count values. It sorts the range by random keys from 0 to 999.
	 */
	static final int[] shuffleRange(int from, int to, int count) {
		int l = to - from;
		if (l < count) {
			return null;
		}

		int ai[] = new int[l];
		int ai1[] = new int[l];
		int i1 = 0;
		for (int j1 = from; j1 < to; j1++) {
			ai[i1] = j1;
			ai1[i1] = (GameScreen.random.nextInt() & 0x7fffffff) % 1000;
			i1++;
		}

		// Each pass swaps only the first out-of-order neighbours and rescans from the start,
		// ending when a pass finds none; equal keys keep their order. shuffleRange(0, 5, 5), for
		// instance, returns the values 0 to 4 in random order.
		do {
			boolean flag = false;
			for (int k1 = 0; k1 < l - 1; k1++) {
				if (ai1[k1] > ai1[k1 + 1]) {
					int l1 = ai[k1];
					ai[k1] = ai[k1 + 1];
					ai[k1 + 1] = l1;
					int i2 = ai1[k1];
					ai1[k1] = ai1[k1 + 1];
					ai1[k1 + 1] = i2;
					flag = true;
					break;
				}
			}

			if (!flag) {
				break;
			}
		} while (true);

		int ai2[] = new int[count];
		for (int l2 = 0; l2 < count; l2++) {
			ai2[l2] = ai[l2];
		}

		return ai2;
	}

	/**
	 * Draws with g but saves and restores the colour of GameScreen.graphics, so callers passing
	 * that context keep their current colour.
	 */
	static final void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
		int oldColor = GameScreen.graphics.getColor();
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setColor(oldColor);
	}

	static final void drawCenteredBanner(String text, int centerY, int j) {
		// The band is as tall as the text wrapped to 124 pixels, spans the full width centred on
		// centerY, and the text is centred at x 64.
		int height = GameScreen.topSprites[1].wrappedHeight(text, 124);
		int color = GameScreen.paletteA[GameScreen.stage];
		fillColorRect(GameScreen.graphics, color, 0, centerY - height / 2, 128, height);
		if (text != null) {
			GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, text, 64, centerY + 1, 124, 128, false, 2);
		}
	}

	static final void drawBanner(String text, int centerY) {
		drawCenteredBanner(text, centerY, 24);
	}

	/**
	 * The run methods copy nextStep into bonusTimer at the start of event 1, so a step set here
	 * takes effect on the next update, never in the middle of the current one.
	 */
	static final void setNextScene(int step) {
		GameScreen.nextStep = step;
		frameTick = -1;
	}

	/**
	 * Handles the steps shared by most games and returns true when it did, so callers run their
	 * own switch only otherwise. Step 0 waits for any key and requests 2; 1 adds frameDelta to
	 * sceneTimer and, after 1500 ms or a key, calls GameScreen.stopSound and GameScreen.hasKey; 2
	 * runs the countdown into 3; the result flashes 7 and 8 return to 3 for a new round.
	 */
	static final boolean updateScene() {
		switch (GameScreen.bonusTimer) {
			case 0:
				if ((GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
					GameScreen.nextStep = 2;
				}
				return true;

			case 1:
				sceneTimer += GameScreen.frameDelta;
				if (sceneTimer >= 1500 || (GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
					GameScreen.stopSound();
					GameScreen.hasKey();
				}
				return true;

			case 2:
				if (GameScreen.updateCountdown()) {
					setNextScene(3);
				}
				return true;

			case 7:
			case 8:
				if (GameScreen.updateFlash()) {
					setNextScene(3);
				}
				return true;
		}
		return false;
	}

	/**
	 * Draws the title text at index i and the timer, plus the result screen in step 0.
	 */
	static final void drawHeader(int i) {
		GameScreen.drawMessage(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, i));
		GameScreen.drawTimer();

		if (GameScreen.bonusTimer == 0) {
			GameScreen.drawResultScreen();
		}
	}

	/**
	 * Overlay for the current step: help in 1, the countdown number in 2, and the status for a
	 * right (7) or wrong (8) answer; GameScreen.drawValue is drawn in every step after 0.
	 */
	static final void runSceneFrame() {
		if (GameScreen.bonusTimer == 1) {
			GameScreen.drawHelpPanel();
		} else if (GameScreen.bonusTimer == 2) {
			GameScreen.drawResultNumber(GameScreen.countdown);
		} else if (GameScreen.bonusTimer == 7) {
			GameScreen.drawStatus(true);
		} else if (GameScreen.bonusTimer == 8) {
			GameScreen.drawStatus(false);
		}

		if (GameScreen.bonusTimer > 0) {
			GameScreen.drawValue();
		}
	}

	/**
	 * Outside step 1, ends the phase when GameScreen.updateTimer returns true. bonusTimer is set
	 * as well as nextStep, so the switch that follows in the same update already sees step 1, and
	 * sceneTimer restarts its 1500 ms count.
	 */
	static final void advanceScene() {
		if (GameScreen.bonusTimer != 1) {
			if (GameScreen.updateTimer()) {
				GameScreen.nextStep = 1;
				GameScreen.bonusTimer = 1;
				sceneTimer = 0;
				GameScreen.setTouch(-5, -5);
				GameScreen.finishRound();
			}
			GameScreen.updateHold();
		}
	}

	/**
	 * The three digit-sum comparisons compare nibble sums; 0x0352 and 0x0163 both sum to 10, so
	 * digitSumEquals is true for them.
	 */
	static final boolean digitSumEquals(int a, int b) {
		if (digitSum(a) == digitSum(b)) {
			return true;
		}
		return false;
	}

	static final boolean digitSumGreater(int a, int b) {
		if (digitSum(a) > digitSum(b)) {
			return true;
		}
		return false;
	}

	static final boolean digitSumLess(int a, int b) {
		if (digitSum(a) < digitSum(b)) {
			return true;
		}
		return false;
	}

	// Values pack one digit per 4-bit nibble.
	static final int getDigitAt(int digits, int position) {
		// Position 0 is the lowest nibble; getDigitAt(0x123, 2) is 1.
		return digits >> 4 * position & 0xf;
	}

	/**
	 * Replaces nibble position of digits with digit. digit must be 0 to 15, or it spills into the
	 * next nibble. For example, setDigitAt(0x123, 1, 5) gives 0x153.
	 */
	static final int setDigitAt(int digits, int position, int digit) {
		int result = digits & ~(0xf << 4 * position);
		result |= digit << 4 * position;
		return result;
	}

	/**
	 * Sums the lowest four nibbles only; 0x0352 gives 2 + 5 + 3 + 0 = 10.
	 */
	static final int digitSum(int digits) {
		int sum = 0;
		for (int position = 0; position < 4; position++) {
			sum += getDigitAt(digits, position);
		}
		return sum;
	}

	// True when both values hold the same digits in any order.
	static final boolean sameDigitSet(int i, int j) {
		if (digitSum(i) != digitSum(j)) {
			return false;
		}
		// Bubble-sorts the four nibbles of each copy ascending from position 0 and compares the
		// results, so unused high positions count as zero digits on both sides. 0x0123 and 0x0312
		// both sort to 0x3210 and match.
		int k = i;
		int l = j;
		int i1 = 1;
		for (int j1 = 3; j1 != 0 && i1 != 0; j1--) {
			i1 = 0;
			for (int k1 = 0; k1 < j1; k1++) {
				if (getDigitAt(k, k1) > getDigitAt(k, k1 + 1)) {
					int l1 = getDigitAt(k, k1);
					k = setDigitAt(setDigitAt(k, k1, getDigitAt(k, k1 + 1)), k1 + 1, l1);
					i1++;
				}
			}
		}

		int i2 = 1;
		for (int j2 = 3; j2 != 0 && i2 != 0; j2--) {
			i2 = 0;
			for (int k2 = 0; k2 < j2; k2++) {
				if (getDigitAt(l, k2) > getDigitAt(l, k2 + 1)) {
					int l2 = getDigitAt(l, k2);
					l = setDigitAt(setDigitAt(l, k2, getDigitAt(l, k2 + 1)), k2 + 1, l2);
					i2++;
				}
			}
		}

		if (k == l) {
			return true;
		}
		return false;
	}

	/**
	 * relation selects the relation between digit sums: 0 means first greater, 1 means first less, 2
	 * means equal. Any other relation returns false.
	 */
	static final boolean compareDigitSums(int a, int b, int relation) {
		boolean result = false;
		switch (relation) {
			case 0:
				result = digitSumGreater(a, b);
				break;

			case 1:
				result = digitSumLess(a, b);
				break;

			case 2:
				result = digitSumEquals(a, b);
				break;

			default:
				break;
		}
		return result;
	}

	/**
	 * Packs count random digits from [min, max] into nibbles. At most count - 1 of them may be
	 * "high", meaning at least max - 1, or at least max - 2 when count is 2. A draw that would
	 * exceed that limit is repeated at the same position.
	 */
	static final int randomDigitPattern(int count, int min, int max) {
		int l = 0;
		int i1 = 0;
		// Threshold for a high digit: count 3, min 1 and max 9 give 8, so at most two of the three
		// digits may be 8 or 9.
		int j1 = max - (count != 2 ? 1 : 2);

		do {
			i1 = setDigitAt(i1, l, (GameScreen.random.nextInt() & 0x7fffffff) % (max - min + 1) + min);
			if (getDigitAt(i1, l) >= j1) {
				int l1 = 1;
				for (int i2 = 0; i2 < l; i2++) {
					if (getDigitAt(i1, i2) >= j1) {
						l1++;
					}
				}

				// Too many high digits: step back so the l++ below redraws the same position.
				if (l1 > count - 1) {
					l--;
				}
			}
			l++;
		} while (l < count);
		return i1;
	}

	static final void updateSlots() {
		// The tray holds one more tile than there are open board positions: slotCount + 1 without
		// a hidden position, and slotCount with one, since loadLevel moved the hidden value out of
		// the tray.
		GameScreen.updateSelection(0, slotCount + (hasHiddenSlot ? 0 : 1));
		if ((GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
			scrollForward = (GameScreen.keyState & 0x10040) != 0;
			if (GameScreen.cheat) {
				GameScreen.handleKeyStep(7);
				return;
			}
		}
		// Moves the cursor off placed tiles in the last key direction, wrapping around the tray.
		// The loop ends because the tray keeps one tile more than the open positions, so at least
		// one tile stays free.
		while (!slotFree[GameScreen.selection]) {
			GameScreen.selection += scrollForward ? 1 : -1;
			GameScreen.selection = (GameScreen.selection + (slotCount + (hasHiddenSlot ? 0 : 1))) % (slotCount + (hasHiddenSlot ? 0 : 1));
			selectedSlot = GameScreen.selection;
		}
		selectedSlot = GameScreen.selection;
		// A select key (mask 0x40020) puts the tile into the first empty position from the left;
		// placements cannot be undone.
		if ((GameScreen.keyState & 0x40020) != 0) {
			hiddenSlotIndex = findFreeSlot();
			if (hiddenSlotIndex != -1) {
				slotOrder[hiddenSlotIndex] = selectedSlot;
				slotFree[selectedSlot] = false;
				filledSlots++;
			}
			selectedSlot = -1;
			hiddenSlotIndex = -1;
			// All open positions filled: step 4 checks the chain.
			if (slotCount - (hasHiddenSlot ? 1 : 0) == filledSlots) {
				setNextScene(4);
			}
		}
	}

	/**
	 * Sets the three relations to 0 and empties the board order and tile values before a new level
	 * is built.
	 */
	static final void clearOpCounters() {
		for (int i = 0; i < 3; i++) {
			slotOps[i] = 0;
		}

		for (int j = 0; j < 4; j++) {
			slotOrder[j] = -1;
			slotValues[j] = -1;
		}
	}

	static final void loadLevel() {
		GameScreen.holdTime = 0;
		clearOpCounters();
		clearOpCounters();
		// GameScreen.value indexes the five level tables, so it must stay within their 100
		// entries.
		levelIndex = GameScreen.value;
		hiddenSlot = -1;
		slotCount = 0;
		hasHiddenSlot = false;
		levelMode = 0;
		slotCount = levelSteps[levelIndex];
		hasHiddenSlot = levelHasCenter[levelIndex] == 1 ? true : false;
		levelMode = levelRange[levelIndex];
		byte byte0 = levelMinValue[levelIndex];
		byte byte1 = levelMaxValue[levelIndex];
		for (int k = 0; k < slotCount - 1; k++) {
			// Random relation code 0 to 2 for each neighbouring pair.
			slotOps[k] = ((GameScreen.random.nextInt() & 0x7fffffff) % (255 - 0 + 1) + 0) % 3;
		}

		if (hasHiddenSlot) {
			// Picks the hidden position among all slotCount positions.
			hiddenSlot = (GameScreen.random.nextInt() & 0x7fffffff) % (slotCount - 1 - 0 + 1) + 0;
		}
		byte byte2 = 0;
		// the whole chain is regenerated when one slot needs too many attempts
		generate:
		while (true) {
			// Builds the chain left to right: each tile is redrawn until its digit sum stands in
			// the required relation to its left neighbour. For an equal relation with more than
			// one digit per tile, a tile holding the same digits as any earlier tile is also
			// rejected.
			slotValues[0] = randomDigitPattern(levelMode, byte0, byte1);
			for (int l = 1; l < slotCount; l++) {
				int k1 = 0;
				do {
					byte2 = 0;
					slotValues[l] = randomDigitPattern(levelMode, byte0, byte1);
					if (k1++ > 200) {
						continue generate;
					}
					if (!compareDigitSums(slotValues[l - 1], slotValues[l], slotOps[l - 1])) {
						byte2 = 1;
					} else if (slotOps[l - 1] == 2 && levelMode != 1) {
						for (int k2 = 0; k2 < l; k2++) {
							if (sameDigitSet(slotValues[k2], slotValues[l])) {
								byte2 = 1;
								break;
							}
						}

					}
				} while (byte2 != 0);
			}
			break;
		}
		for (int i1 = 0; i1 < slotCount; i1++) {
			solutionValues[i1] = slotValues[i1];
		}

		// The spare tile is checked so the board has no second solution. With two positions and
		// one hidden, it must not share the visible tile's digits and must break the relation in
		// the open position; this search gives up after about 200 draws and keeps the last one.
		// Otherwise it must share digits with no chain tile.
		if (slotCount == 2 && hasHiddenSlot) {
			int l1 = 0;
			int i2 = 0;
			int j2 = 0;
			do {
				byte2 = 0;
				slotValues[slotCount] = randomDigitPattern(levelMode, byte0, byte1);
				if (j2++ > 200) {
					break;
				}
				if (sameDigitSet(slotValues[slotCount], slotValues[hiddenSlot == 0 ? 1 : 0])) {
					byte2 = 1;
				} else {
					if (hiddenSlot == 0) {
						l1 = slotValues[0];
						i2 = slotValues[slotCount];
					} else if (hiddenSlot == 1) {
						l1 = slotValues[slotCount];
						i2 = slotValues[1];
					}
					if (compareDigitSums(l1, i2, slotOps[0])) {
						byte2 = 1;
					}
				}
			} while (byte2 != 0);
		} else {
			do {
				byte2 = 0;
				slotValues[slotCount] = randomDigitPattern(levelMode, byte0, byte1);
				for (int j1 = 0; j1 < slotCount; j1++) {
					if (sameDigitSet(slotValues[slotCount], slotValues[j1])) {
						byte2 = 1;
						break;
					}
				}

			} while (byte2 != 0);
		}
		// Swaps the hidden position's true value into index slotCount, out of the tray, and puts
		// the spare in its place; slotOrder then points the hidden position at slotCount.
		if (hasHiddenSlot) {
			int k2 = slotValues[hiddenSlot];
			slotValues[hiddenSlot] = slotValues[slotCount];
			slotValues[slotCount] = k2;
			slotOrder[hiddenSlot] = slotCount;
		}
		// Random swaps within tray indices 0 to slotCount - 1; index slotCount is not touched,
		// which keeps the hidden value out of reach.
		for (int k1 = 0; k1 < slotCount - 1; k1++) {
			int l2 = (GameScreen.random.nextInt() & 0x7fffffff) % (slotCount - 1 - 0 + 1) + 0;
			int i3 = slotValues[k1];
			slotValues[k1] = slotValues[l2];
			slotValues[l2] = i3;
		}
		stateCounter = 64;
		filledSlots = 0;
		hiddenSlotIndex = -1;
		selectedSlot = -1;
		for (int l3 = 0; l3 < slotFree.length; l3++) {
			slotFree[l3] = true;
		}
	}

	static final void checkSlotAnswer() {
		// Accepts any arrangement in which every neighbouring pair satisfies its relation, not
		// only the generated one; a hidden position is read from index slotCount.
		allCorrect = true;

		for (int i = 1; i < slotCount; i++) {
			int j = hiddenSlot == i - 1 ? slotValues[slotCount] : slotValues[slotOrder[i - 1]];
			int k = hiddenSlot == i ? slotValues[slotCount] : slotValues[slotOrder[i]];
			if (!compareDigitSums(j, k, slotOps[i - 1])) {
				allCorrect = false;
			}
		}

		if (allCorrect) {
			GameScreen.updateRound(true);
			setNextScene(7);
		} else {
			GameScreen.updateRound(false);
			setNextScene(8);
		}
	}

	/**
	 * First empty board position from the left, skipping the hidden one; -1 once all are filled.
	 */
	static final int findFreeSlot() {
		for (int i = 0; i < slotCount; i++) {
			if (i != hiddenSlot && slotOrder[i] == -1) {
				return i;
			}
		}

		return -1;
	}

	static final void drawSlots() {

		// The board row starts left of centre by half its width, and each position and each
		// relation sign take 23 pixels; three positions start at 64 - (3 * 32 - 3) / 2 = 18.
		boardTop = stateCounter - (slotCount * 32 - 3) / 2;
		int j = findFreeSlot();

		GameScreen.topSprites[1].setPalette(0);
		drawCenteredBanner(GameScreen.readString(GameScreen.textBytes, 96), 32, 22);
		// A hidden position shows the digit sum of its true value as a number. An empty position
		// shows the placeholder, blinking 12 frames in every 24 when it is the next to be filled.
		if (0 == hiddenSlot) {
			GameScreen.topSprites[2].drawNumber(GameScreen.graphics, digitSum(slotValues[slotOrder[hiddenSlot]]), boardTop, 62, 17);
		} else if (slotOrder[0] == -1) {
			if (j != 0 || j == 0 && GameScreen.frameCount % 24 < 12) {
				GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 13, boardTop - 13, 54, 0, 0, 0);
			}
		} else {
			drawSlotTile(slotValues[slotOrder[0]], boardTop, 67, false);
		}
		boardTop += 23;
		for (int i1 = 1; i1 < slotCount; i1++) {
			GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 14 + slotOps[i1 - 1], boardTop, 67, 0, 0, 0);
			boardTop += 23;
			if (i1 == hiddenSlot) {
				GameScreen.topSprites[2].setPalette(1);
				GameScreen.topSprites[2].drawNumber(GameScreen.graphics, digitSum(slotValues[slotOrder[hiddenSlot]]), boardTop, 62, 17);
			} else if (slotOrder[i1] == -1) {
				if (j != i1 || j == i1 && GameScreen.frameCount % 24 < 12) {
					GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 13, boardTop - 13, 54, 0, 0, 0);
				}
			} else {
				drawSlotTile(slotValues[slotOrder[i1]], boardTop, 67, false);
			}
			boardTop += 23;
		}

		// The tray is centred the same way with 34-pixel spacing at y 107; four tiles start at 64
		// - 3 * 34 / 2 = 13.
		int k = stateCounter - (slotCount - 1 + (hasHiddenSlot ? 0 : 1)) * 34 / 2;
		int j1 = 0;
		for (int j2 = 0; j2 < slotCount + (hasHiddenSlot ? 0 : 1); j2++) {
			drawSlotTile(slotValues[j1], k, 107, selectedSlot == j2);
			k += 34;
			j1++;
		}
	}

	/**
	 * Draws a tile centred on (j, k), highlighted when flag is set. levelMode chooses the layout
	 * as rows by columns of digits: 1 is one digit, the default two rows, 3 three rows and 4 two
	 * rows of two. k1 is the tile frame, l1 its height, and i2 the highlight frame, which
	 * alternates with i2 + 1 every 12 frames.
	 */
	static final void drawSlotTile(int i, int j, int k, boolean flag) {
		int l = 0;
		int i1 = 2;
		int j1 = 1;
		int k1 = 10;
		int l1 = 25;
		int i2 = 19;
		if (levelMode == 1) {
			i1 = 1;
			j1 = 1;
			k1 = 9;
			l1 = 14;
			i2 = 17;
		} else if (levelMode != 2) {
			if (levelMode == 3) {
				i1 = 3;
				k1 = 11;
				l1 = 36;
				i2 = 21;
			} else if (levelMode == 4) {
				j1 = 2;
				i1 = 2;
				k1 = 12;
				l1 = 25;
				i2 = 23;
			}
		}
		int j2 = j1 * 14 >> 1;
		int k2 = l1 >> 1;
		if (flag) {
			GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, GameScreen.frameCount % 24 < 12 ? i2 : i2 + 1, j - j2 - 1, k - k2, 0, 0, 0);
		}
		GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, k1, j - j2 - 1, k - k2, 0, 0, 0);

		for (int l2 = 0; l2 < i1; l2++) {
			for (int i3 = 0; i3 < j1; i3++) {
				// Digits are read from nibble 0 upward, row by row; glyph frame digit - 1 shows
				// digit 1 as frame 0.
				GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, -1 + getDigitAt(i, l++), j + i3 * 12 + 2 - j2 - 1, k + l2 * 11 + 2 - k2, 0, 0, 0);
			}
		}
	}

	/**
	 * event selects the phase: 0 loads tables and arrays, 1 updates, 2 draws, 3 drops references.
	 */
	public static final void runGameStep(int event) {
		if (event == 0) {
			GameScreen.intCache = new int[2];
			GameScreen.startRound();
			try {
				ScreenStates.readResourceBytes("/levels.dat", 1600, 100);
				levelSteps = ScreenStates.readResourceBytes("/levels.dat", 1700, 100);
				levelHasCenter = ScreenStates.readResourceBytes("/levels.dat", 1800, 100);
				levelRange = ScreenStates.readResourceBytes("/levels.dat", 1900, 100);
				levelMinValue = ScreenStates.readResourceBytes("/levels.dat", 2000, 100);
				levelMaxValue = ScreenStates.readResourceBytes("/levels.dat", 2100, 100);
				slotOps = new int[3];
				slotOrder = new int[4];
				slotValues = new int[4];
				solutionValues = new int[4];
				slotFree = new boolean[4];
			} catch (Exception exception2) {
			}
			GameScreen.intCache[0] = 0;
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			// Adopts the step requested during the last update before anything else, so
			// advanceScene and updateScene see the current one.
			GameScreen.bonusTimer = GameScreen.nextStep;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				// Slot game flow: 3 builds a level, 5 passes straight on to 9 for input, and 4
				// judges the filled board, leading to 7 or 8.
				switch (GameScreen.bonusTimer) {
					case 3:
						// Level scaled to 0 to 8; value 50 gives 450 / 100 = 4.
						GameScreen.intCache[1] = GameScreen.value * 9 / 100;
						loadLevel();
						setNextScene(5);
						break;

					case 4:
						checkSlotAnswer();
						break;

					case 5:
						setNextScene(9);
						break;

					case 9:
						updateSlots();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(0);
			// The board is drawn only from step 3 on, after help and countdown.
			if (GameScreen.bonusTimer > 2) {
				drawSlots();
			}
			runSceneFrame();
		}
		if (event == 3) {
			levelMaxValue = null;
			levelMinValue = null;
			levelRange = null;
			levelHasCenter = null;
			levelSteps = null;
			slotOps = null;
			slotOrder = null;
			slotValues = null;
			solutionValues = null;
			slotFree = null;
		}
	}

	/**
	 * Draws from [i, j] with both ends included; masking the sign bit makes the remainder
	 * non-negative. With j = i - 1 the modulus is 0 and the call throws ArithmeticException, so j
	 * must be at least i.
	 */
	static final int randomInRange(int i, int j) {
		return (random.nextInt() & 0x7fffffff) % (j - i + 1) + i;
	}

	/**
	 * Sets cardValues[k] at random in [i, j] and cardValues[l] at least opGap away from it, above
	 * when there is room up to j and below otherwise. [0, 20] with opGap 5 and a first value of 18
	 * leaves only 2 above, so the second value comes from [0, 13].
	 */
	static final void setSlotPair(int i, int j, int k, int l) {
		cardValues[k] = randomInRange(i, j);
		if (cardValues[k] == j) {
			cardValues[l] = randomInRange(i, cardValues[k] - opGap);
			return;
		}
		if (cardValues[k] == i) {
			cardValues[l] = randomInRange(cardValues[k] + opGap, j);
			return;
		}
		if (j - cardValues[k] >= opGap) {
			cardValues[l] = randomInRange(cardValues[k] + opGap, j);
		} else {
			cardValues[l] = randomInRange(i, cardValues[k] - opGap);
		}
	}

	/**
	 * Like setSlotPair, but the second value lies within opStep of the first and differs from it:
	 * above it and capped at j, unless the first is j. A first value of 10 with opStep 3 and j 20
	 * gives the second from [11, 13].
	 */
	static final void setSlotPairStrict(int i, int j, int k, int l) {
		cardValues[k] = randomInRange(i, j);
		if (cardValues[k] == j) {
			cardValues[l] = randomInRange(j - opStep, j - 1);
			return;
		}
		if (cardValues[k] == i) {
			cardValues[l] = randomInRange(i + 1, i + opStep);
			return;
		} else {
			cardValues[l] = randomInRange(cardValues[k] + 1, Math.min(j, cardValues[k] + opStep));
			return;
		}
	}

	/**
	 * Swaps each card with a random one of the four; it assumes exactly four cards.
	 */
	static final void shuffleSlotValues() {
		for (int i = 0; i < cardValues.length; i++) {
			int j = cardValues[i];
			int k = randomInRange(0, 3);
			cardValues[i] = cardValues[k];
			cardValues[k] = j;
		}
	}

	/**
	 * Builds in opSlots an expression whose value is i, using operation kind j: 0 the number
	 * alone, 1 a + b, 2 a - b, 3 a * b, 4 a / b, 5 a + b + c, 6 a + b - c, 7 a - b - c, 8 a - b +
	 * c, 9 a * b * c. It returns the value the expression really has, which differs from i only
	 * where the product and division kinds adjust it.
	 */
	static final int applyOperation(int i, int j) {
		int i1 = 0;
		int j1 = 0;
		for (int k1 = 0; k1 < opSlots.length; k1++) {
			opSlots[k1] = -1;
		}
		switch (j) {
			case 0:
				opSlots[0] = i;
				break;

			case 1:
				// Splits i into two non-negative parts; 7 may become 3 + 4.
				opSlots[0] = randomInRange(0, i);
				opSlots[1] = 0;
				opSlots[2] = i - opSlots[0];
				break;

			case 2:
				// Subtrahend from [0, i] and minuend i + b; i 5 with b 3 shows 8 - 3.
				opSlots[2] = randomInRange(0, i);
				opSlots[1] = 1;
				opSlots[0] = i + opSlots[2];
				break;

			case 3: {
				opSlots[1] = 2;
				// A prime target moves to a neighbour: 2 to 4, others up by one, or down by one
				// when that would pass randomBase. i itself changes, and the return value reports
				// the new target.
				for (int l1 = 0; l1 < primeTable.length; l1++) {
					if (i == primeTable[l1]) {
						if (i == 2) {
							i = 4;
						} else if (i + 1 > randomBase) {
							i--;
						} else {
							i++;
						}
					}
				}

				// Zero is shown as a random factor times 0.
				if (i == 0) {
					opSlots[0] = randomInRange(1, randomBase);
					opSlots[2] = 0;
					break;
				}
				int k2;
				// From a random start, scans upward for a divisor of i; since i divides itself,
				// the scan stops by i. For 12 starting at 5 it stops at 6 and shows 6 * 2.
				int i2 = k2 = randomInRange(1, i);
				while (i % k2 != 0 && ++k2 <= i) {
					;
				}
				if (k2 > i) {
					for (k2 = i2; i % k2 != 0; k2--) {
						;
					}
				}
				opSlots[0] = k2;
				opSlots[2] = i / k2;
				break;
			}

			case 4: {
				if (i == 0) {
					i = 1;
				}
				// With divisor k2 up to randomBase / i, the dividend k2 * i stays within
				// randomBase; i 4 with randomBase 20 allows k2 1 to 5, so k2 3 shows 12 / 3. A
				// zero target becomes 1 first, so nothing is divided by zero.
				int k2 = randomInRange(1, randomBase / i);
				opSlots[0] = k2 * i;
				opSlots[1] = 3;
				opSlots[2] = k2;
				break;
			}

			case 5: {
				opSlots[1] = 0;
				opSlots[3] = 0;
				// Splits i into j2 and l2, then j2 into the first two operands, so a + b + c = i.
				int j2 = randomInRange(0, i);
				int l2 = i - j2;
				opSlots[0] = randomInRange(0, j2);
				opSlots[2] = j2 - opSlots[0];
				opSlots[4] = l2;
				break;
			}

			case 6: {
				opSlots[3] = 1;
				opSlots[1] = 0;
				// Picks the subtracted c, then splits i + c into a and b, so a + b - c = i; i 5, c
				// 2 and a 4 show 4 + 3 - 2.
				int k3 = randomInRange(0, i);
				int i4 = randomInRange(0, i + k3);
				int k4 = i + k3 - i4;
				opSlots[0] = i4;
				opSlots[2] = k4;
				opSlots[4] = k3;
				break;
			}

			case 7: {
				opSlots[1] = 1;
				opSlots[3] = 1;
				// c from [0, i] and b from [0, i + c], with a = i + c + b, so a - b - c = i.
				int l3 = randomInRange(0, i);
				int j4 = i + l3;
				opSlots[2] = randomInRange(0, j4);
				opSlots[0] = j4 + opSlots[2];
				opSlots[4] = l3;
				break;
			}

			case 8: {
				opSlots[1] = 1;
				opSlots[3] = 0;
				// c from [0, i] and b from [0, i - c], with a = i - c + b, so a - b + c = i.
				int i3 = randomInRange(0, i);
				int k1 = randomInRange(0, i - i3);
				opSlots[0] = i - i3 + k1;
				opSlots[2] = k1;
				opSlots[4] = i3;
				break;
			}

			case 9: {
				opSlots[1] = 2;
				opSlots[3] = 2;
				// Moves i off a prime as in kind 3, splits it into a divisor i1 and a cofactor j1,
				// then splits i1 the same way into the first two operands, with j1 as the third.
				// The returned value is recomputed as the product of the three shown factors, so
				// it matches the text.
				for (int k2 = 0; k2 < primeTable.length; k2++) {
					if (i == primeTable[k2]) {
						if (i == 2) {
							i = 4;
						} else if (i + 1 > randomBase) {
							i--;
						} else {
							i++;
						}
					}
				}

				if (i == 0) {
					i1 = randomInRange(1, randomBase);
					j1 = 0;
				} else {
					int i5;
					int j3 = i5 = randomInRange(1, i);
					while (i % i5 != 0 && ++j3 <= i) {
						;
					}
					if (j3 > i) {
						for (; i % i5 != 0; i5--) {
							;
						}
					}
					i1 = i5;
					j1 = i / i5;
				}
				for (int k5 = 0; k5 < primeTable.length; k5++) {
					if (i1 == primeTable[k5]) {
						if (i1 == 2) {
							i1 = 4;
						} else if (i1 + 1 > randomBase) {
							i1--;
						} else {
							i1++;
						}
					}
				}

				if (i1 == 0) {
					opSlots[0] = randomInRange(1, randomBase);
					opSlots[2] = 0;
				} else {
					int j5;
					int k3 = j5 = randomInRange(1, i1);
					while (i1 % j5 != 0 && ++j5 <= i1) {
						;
					}
					if (j5 > i1) {
						for (j5 = k3; i1 % j5 != 0; j5--) {
							;
						}
					}
					opSlots[0] = j5;
					opSlots[2] = i1 / j5;
				}
				opSlots[4] = j1;
				i = opSlots[0] * opSlots[2] * opSlots[4];
				break;
			}

			default:
				break;
		}
		return i;
	}

	/**
	 * Fills the four card targets in [i, j] by layout rule k and then shuffles them. Rule 0
	 * spreads values at least opGap apart, rule 1 puts one close pair (within opStep) among spread
	 * values, rule 2 gives two close pairs kept opGap apart, and rule 3 two close pairs next to
	 * each other.
	 */
	static final void generateEquation(int i, int j, int k) {
		switch (k) {
			default:
				break;

			case 0:
				setSlotPair(i, j, 0, 1);
				int i1;
				int k1;
				if (cardValues[0] < cardValues[1]) {
					i1 = cardValues[0];
					k1 = cardValues[1];
				} else {
					i1 = cardValues[1];
					k1 = cardValues[0];
				}
				// Rule 0 picks one of six placements of the second pair relative to the first and
				// falls through to the next when the range is too tight. After six failed tries
				// the upper bound grows by one and the first pair is redrawn, so the range widens
				// until a placement fits.
				int l1 = randomInRange(0, 5);
				boolean flag1 = false;
				int l2 = 0;
				while (!flag1) {
					if (++l2 > 6) {
						j++;
						l2 = 1;
						setSlotPair(i, j, 0, 1);
						i1 = Math.min(cardValues[0], cardValues[1]);
						k1 = Math.max(cardValues[0], cardValues[1]);
					}
					switch (l1) {
						case 0:
							// Placement 0: one value below the lower of the first pair and one
							// between them, each opGap clear; opGap 5 with [0, 40] and a first
							// pair of 10 and 30 gives [0, 5] and [15, 25].
							if (i1 - i >= opGap && k1 - i1 >= 2 * opGap) {
								cardValues[2] = randomInRange(i, i1 - opGap);
								cardValues[3] = randomInRange(i1 + opGap, k1 - opGap);
								flag1 = true;
							} else {
								l1 = 1;
							}
							break;

						case 1:
							if (i1 - i >= opGap && j - k1 >= opGap) {
								cardValues[2] = randomInRange(i, i1 - opGap);
								cardValues[3] = randomInRange(k1 + opGap, j);
								flag1 = true;
							} else {
								l1 = 2;
							}
							break;

						case 2:
							if (i1 - opGap - i >= 2 * opGap - 1) {
								setSlotPair(i, i1 - opGap, 2, 3);
								flag1 = true;
							} else {
								l1 = 3;
							}
							break;

						case 3:
							if (k1 - i1 >= 2 * opGap && j - k1 >= opGap) {
								cardValues[2] = randomInRange(i1 + opGap, k1 - opGap);
								cardValues[3] = randomInRange(k1 + opGap, j);
								flag1 = true;
							} else {
								l1 = 4;
							}
							break;

						case 4:
							if (k1 - opGap - i1 - opGap >= 2 * opGap - 1) {
								setSlotPair(i1 + opGap, k1 - opGap, 2, 3);
								flag1 = true;
							} else {
								l1 = 5;
							}
							break;

						case 5:
							if (j - k1 - opGap >= 2 * opGap - 1) {
								setSlotPair(k1 + opGap, j, 2, 3);
								flag1 = true;
							} else {
								l1 = 0;
							}
							break;
					}
				}
				break;

			case 1:
				// Rule 1: the first two cards form a close pair within opStep, and the other two
				// are kept opGap clear of it; at either end of the range the close partner lies
				// inward.
				cardValues[0] = randomInRange(i, j);
				if (cardValues[0] == j) {
					cardValues[1] = randomInRange(j - opStep, j - 1);
					setSlotPair(i, cardValues[1] - opGap, 2, 3);
					break;
				}
				if (cardValues[0] == i) {
					cardValues[1] = randomInRange(i + 1, i + opStep);
					setSlotPair(cardValues[1] + opGap, j, 2, 3);
					break;
				}
				int j3;
				int i4;
				if (randomInRange(0, 1) == 1) {
					cardValues[1] = Math.min(randomInRange(cardValues[0] + 1, cardValues[0] + opStep), j);
					j3 = cardValues[1];
					i4 = cardValues[0];
				} else {
					cardValues[1] = Math.max(randomInRange(cardValues[0] - opStep, cardValues[0] - 1), i);
					j3 = cardValues[0];
					i4 = cardValues[1];
				}
				// Places the other pair one below and one above, both below, or both above the
				// close pair, moving on to the next placement when room runs short.
				int l3 = randomInRange(0, 2);
				boolean flag2 = false;
				while (!flag2) {
					switch (l3) {
						case 0:
							if (j - j3 >= opGap && i4 - i >= opGap) {
								cardValues[2] = randomInRange(i, i4 - opGap);
								cardValues[3] = randomInRange(j3 + opGap, j);
								flag2 = true;
							} else {
								l3 = 1;
							}
							// falls through into case 1

						case 1:
							if (i4 - i >= 3 * opGap) {
								setSlotPair(i, i4 - opGap, 2, 3);
								flag2 = true;
							} else {
								l3 = 2;
							}
							break;

						case 2:
							if (j - j3 >= 3 * opGap) {
								setSlotPair(j3 + opGap, j, 2, 3);
								flag2 = true;
							} else {
								l3 = 0;
							}
							break;
					}
				}
				break;

			case 2:
				// Rule 2: as rule 1, but the second pair is also a close pair, placed below or
				// above the first with opGap clear.
				cardValues[0] = randomInRange(i, j);
				if (cardValues[0] == j) {
					cardValues[1] = randomInRange(j - opStep, j - 1);
					setSlotPairStrict(i, cardValues[1] - opGap, 2, 3);
					break;
				}
				if (cardValues[0] == i) {
					cardValues[1] = randomInRange(i + 1, i + opStep);
					setSlotPairStrict(cardValues[1] + opGap, j, 2, 3);
					break;
				}
				int k4;
				int l4;
				if (randomInRange(0, 1) == 1) {
					cardValues[1] = Math.min(randomInRange(cardValues[0] + 1, cardValues[0] + opStep), j);
					k4 = cardValues[1];
					l4 = cardValues[0];
				} else {
					cardValues[1] = Math.max(randomInRange(cardValues[0] - opStep, cardValues[0] - 1), i);
					k4 = cardValues[0];
					l4 = cardValues[1];
				}
				int i3 = randomInRange(0, 1);
				boolean flag3 = false;
				while (!flag3) {
					switch (i3) {
						case 0:
							if (l4 - opGap - i >= 2) {
								setSlotPairStrict(i, l4 - opGap, 2, 3);
								flag3 = true;
							} else {
								i3 = 1;
							}
							// falls through into case 1

						case 1:
							if (j - k4 - opGap >= 2) {
								setSlotPairStrict(k4 + opGap, j, 2, 3);
								flag3 = true;
							} else {
								i3 = 0;
							}
							break;
					}
				}
				break;

			case 3:
				// Rule 3: a close pair, then a second close pair just below the first card or,
				// near the lower bound, just above the second card. An opStep of 1 is widened to 2
				// there so the new range holds two values.
				setSlotPairStrict(i, j, 0, 1);
				if (cardValues[0] - i >= 2) {
					setSlotPairStrict(cardValues[0] - (opStep != 1 ? opStep : 2), cardValues[0] - 1, 2, 3);
				} else {
					setSlotPairStrict(cardValues[1] + 1, cardValues[1] + (opStep != 1 ? opStep : 2), 2, 3);
				}
				break;
		}
		shuffleSlotValues();
	}

	/**
	 * Renders opSlots as text without spaces, skipping entries of -1; operands 8 and 3 with
	 * operator code 1 give 8-3.
	 */
	static final void buildEquationText(int i) {
		cardLabels[i] = "";
		for (int j = 0; j < opSlots.length; j++) {
			if (opSlots[j] == -1) {
				continue;
			}
			if (j == 0 || j == 2 || j == 4) {
				StringBuffer stringbuffer = new StringBuffer();
				String as[] = cardLabels;
				as[i] = stringbuffer.append(as[i]).append(opSlots[j]).toString();
				continue;
			}
			switch (opSlots[j]) {
				case 0:
					StringBuffer stringbuffer4 = new StringBuffer();
					String as4[] = cardLabels;
					as4[i] = stringbuffer4.append(as4[i]).append("+").toString();
					break;

				case 1:
					StringBuffer stringbuffer1 = new StringBuffer();
					String as1[] = cardLabels;
					as1[i] = stringbuffer1.append(as1[i]).append("-").toString();
					break;

				case 2:
					StringBuffer stringbuffer2 = new StringBuffer();
					String as2[] = cardLabels;
					as2[i] = stringbuffer2.append(as2[i]).append("*").toString();
					break;

				case 3:
					StringBuffer stringbuffer3 = new StringBuffer();
					String as3[] = cardLabels;
					as3[i] = stringbuffer3.append(as3[i]).append("/").toString();
					break;

				default:
					break;
			}
		}
	}

	static final void setupLevelPuzzle() {
		GameScreen.holdTime = 0;
		byte byte0;
		// Levels below 34 always use the ascending order; later levels choose by coin flip, and
		// the banner text follows the choice.
		if ((byte0 = GameScreen.value) < 34) {
			addMode = false;
			GameScreen.readString(GameScreen.textBytes, 84);
			GameScreen.readString(GameScreen.textBytes, 85);
			hintText = GameScreen.readString(GameScreen.textBytes, 88);
		} else if ((GameScreen.random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
			addMode = false;
			GameScreen.readString(GameScreen.textBytes, 84);
			GameScreen.readString(GameScreen.textBytes, 85);
			hintText = GameScreen.readString(GameScreen.textBytes, 88);
		} else {
			addMode = true;
			GameScreen.readString(GameScreen.textBytes, 86);
			GameScreen.readString(GameScreen.textBytes, 87);
			hintText = GameScreen.readString(GameScreen.textBytes, 89);
		}
		// Cards start off-screen along the centre lines; step 9 of runLevelStep then sets their
		// places around the centre.
		cardX[0] = 178;
		cardX[1] = GameScreen.intCache[2];
		cardX[2] = -50;
		cardX[3] = GameScreen.intCache[2];
		cardY[0] = GameScreen.intCache[3];
		cardY[1] = 178;
		cardY[2] = GameScreen.intCache[3];
		cardY[3] = -50;
		cardDx[0] = -10;
		cardDx[1] = 0;
		cardDx[2] = 10;
		cardDx[3] = 0;
		cardDy[0] = -10;
		cardDy[1] = 0;
		cardDy[2] = 10;
		cardDy[3] = 0;
		cardEx[0] = 0;
		cardEx[1] = -10;
		cardEx[2] = 0;
		cardEx[3] = 10;
		cardEy[0] = 0;
		cardEy[1] = -10;
		cardEy[2] = 0;
		cardEy[3] = 10;
		// byte0 selects opStep, opGap and the four operation kinds, which are then shuffled among
		// the cards.
		opStep = opScaleTable[byte0];
		opGap = opStepTable[byte0];
		int ai[] =
		{
			-1, -1, -1, -1
		};
		ai[0] = opTable1[byte0];
		ai[1] = opTable2[byte0];
		ai[2] = opTable3[byte0];
		ai[3] = opTable4[byte0];
		for (int j1 = 0; j1 < 4; j1++) {
			int i2 = ai[j1];
			int l2 = randomInRange(0, 3);
			ai[j1] = ai[l2];
			ai[l2] = i2;
		}

		randomBase = opMaxTable[byte0];
		boolean flag2;
		// Regenerates everything until the four results differ pairwise, since equal results would
		// make the required order ambiguous.
		do {
			flag2 = true;
			generateEquation(opMinTable[byte0], opMaxTable[byte0], opRuleTable[byte0]);
			for (int j3 = 0; j3 < 4; j3++) {
				cardValues[j3] = applyOperation(cardValues[j3], ai[j3]);
				buildEquationText(j3);
			}

			for (int k3 = 0; k3 < 4; k3++) {
				for (int i4 = k3 + 1; i4 < 4; i4++) {
					if (cardValues[k3] != cardValues[i4]) {
						continue;
					}
					flag2 = false;
					break;
				}

			}

		} while (!flag2);
	}

	public static final void runLevelStep(int event) {
		if (event == 0) {
			// intCache layout: [0] top of the play area (16), [1] 112, [2] and [3] the centre
			// point the cards surround, [4] cards picked correctly, [6..9] card indices in the
			// required order, [10..13] press highlight timers in milliseconds. longCache holds the
			// previous time, the current time and their difference.
			GameScreen.intCache = new int[14];
			GameScreen.longCache = new long[3];
			cardHit = new int[4];
			cardX = new int[4];
			cardY = new int[4];
			cardDx = new int[4];
			cardDy = new int[4];
			cardEx = new int[4];
			cardEy = new int[4];
			cardValues = new int[4];
			opSlots = new int[5];
			cardLabels = new String[4];
			GameScreen.startRound();
			try {
				opMinTable = ScreenStates.readResourceBytes("/levels.dat", 100, 100);
				opMaxTable = ScreenStates.readResourceShorts("/levels.dat", 200, 100);
				opRuleTable = ScreenStates.readResourceBytes("/levels.dat", 400, 100);
				opScaleTable = ScreenStates.readResourceBytes("/levels.dat", 500, 100);
				opStepTable = ScreenStates.readResourceBytes("/levels.dat", 600, 100);
				opTable1 = ScreenStates.readResourceBytes("/levels.dat", 700, 100);
				opTable2 = ScreenStates.readResourceBytes("/levels.dat", 800, 100);
				opTable3 = ScreenStates.readResourceBytes("/levels.dat", 900, 100);
				opTable4 = ScreenStates.readResourceBytes("/levels.dat", 1000, 100);
				ScreenStates.readResourceBytes("/levels.dat", 1100, 100);
			} catch (Exception exception2) {
			}
			GameScreen.intCache[0] = 16;
			GameScreen.intCache[2] = 64;
			GameScreen.intCache[1] = 128 - GameScreen.intCache[0];
			// Centre y: 16 + (128 - 16 - 46) / 2 = 49.
			GameScreen.intCache[3] = GameScreen.intCache[0] + (128 - GameScreen.intCache[0] - 46) / 2;
			GameScreen.longCache[1] = System.currentTimeMillis();
			for (int l2 = 0; l2 < 4; l2++) {
				GameScreen.intCache[10 + l2] = 0;
			}

			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			GameScreen.bonusTimer = GameScreen.nextStep;
			advanceScene();
			// Frame duration in milliseconds, used to run down the press highlights while drawing.
			GameScreen.longCache[0] = GameScreen.longCache[1];
			GameScreen.longCache[1] = System.currentTimeMillis();
			GameScreen.longCache[2] = GameScreen.longCache[1] - GameScreen.longCache[0];
			// This game handles every step itself instead of calling updateScene; after a result
			// flash it passes through step 10 back to 3.
			switch (GameScreen.bonusTimer) {
				default:
					break;

				case 0:
					if ((GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
						GameScreen.nextStep = 2;
					}
					break;

				case 1:
					sceneTimer += GameScreen.frameDelta;
					if (sceneTimer < 1500 && (GameScreen.keyState | GameScreen.repeatKeyState) == 0) {
						break;
					}
					GameScreen.hasKey();
					break;

				case 2:
					if (GameScreen.updateCountdown()) {
						GameScreen.nextStep = 3;
					}
					break;

				case 3:
					setupLevelPuzzle();
					GameScreen.intCache[4] = 0;
					for (int i3 = 0; i3 < 4; i3++) {
						cardHit[i3] = 0;
					}

					for (int j3 = 0; j3 < 4; j3++) {
						GameScreen.intCache[6 + j3] = j3;
					}

					// Bubble-sorts card indices in intCache[6..9] by result, descending in addMode
					// and ascending otherwise; the skip keeps each comparison within those four
					// entries.
					for (int k3 = 0; k3 < 4; k3++) {
						for (int j4 = 0; j4 < 4 - k3; j4++) {
							if (j4 + 1 == 4) {
								continue;
							}
							if (addMode) {
								if (cardValues[GameScreen.intCache[6 + j4]] < cardValues[GameScreen.intCache[6 + j4 + 1]]) {
									int l4 = GameScreen.intCache[6 + j4];
									GameScreen.intCache[6 + j4] = GameScreen.intCache[6 + j4 + 1];
									GameScreen.intCache[6 + j4 + 1] = l4;
								}
								continue;
							}
							if (cardValues[GameScreen.intCache[6 + j4]] > cardValues[GameScreen.intCache[6 + j4 + 1]]) {
								int i5 = GameScreen.intCache[6 + j4];
								GameScreen.intCache[6 + j4] = GameScreen.intCache[6 + j4 + 1];
								GameScreen.intCache[6 + j4 + 1] = i5;
							}
						}

					}

					GameScreen.holdTime = 0;
					GameScreen.nextStep = 9;
					break;

				case 4:
					if ((GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
						int i4 = -1;
						int j5 = -1;
						// Keys 2, 6, 8 and 4, by the digit bits digitKeyName uses, pick the card
						// above, right of, below and left of the centre.
						if ((GameScreen.keyState & 0x4004) != 0) {
							j5 = 11;
							i4 = 1;
						} else if ((GameScreen.keyState & 0x10040) != 0) {
							j5 = 11;
							i4 = 2;
						} else if ((GameScreen.keyState & 0x20100) != 0) {
							j5 = 11;
							i4 = 3;
						} else if ((GameScreen.keyState & 0x8010) != 0) {
							j5 = 11;
							i4 = 0;
						}
						// Only unpicked cards react, and each press lights the card for 250 ms.
						// The expected card advances intCache[4]; any other ends the round at
						// once.
						if (i4 != -1 && cardHit[i4] == 0) {
							GameScreen.intCache[10 + i4] = 250;
							if (GameScreen.intCache[6 + GameScreen.intCache[4]] == i4) {
								cardHit[i4] = 1;
								GameScreen.intCache[4]++;
							} else {
								GameScreen.updateRound(false);
								GameScreen.nextStep = 8;
							}
						}
						if (GameScreen.intCache[4] >= 4) {
							GameScreen.updateRound(true);
							GameScreen.nextStep = 7;
						}
						if (GameScreen.cheat) {
							GameScreen.handleKeyStep(7);
						}
						// The press sound plays only while phaseLength minus the elapsed seconds
						// exceeds 15 and touchState is 0.
						if (GameScreen.phaseLength - GameScreen.phaseElapsed / 1000 > 15 && j5 != -1 && GameScreen.touchState == 0) {
							GameScreen.playSound(j5, false);
						}
					}
					break;

				case 7:
					if (GameScreen.updateFlash()) {
						GameScreen.nextStep = 10;
					}
					break;

				case 8:
					if (GameScreen.updateFlash()) {
						GameScreen.nextStep = 10;
					}
					break;

				case 9:
					// Places the cards around the centre: 12 pixels left and right, 14 above and
					// below.
					cardX[0] = GameScreen.intCache[2] - 12;
					cardX[2] = GameScreen.intCache[2] + 12;
					cardY[1] = GameScreen.intCache[3] - 14;
					cardY[3] = GameScreen.intCache[3] + 14;
					GameScreen.nextStep = 4;
					break;

				case 10:
					GameScreen.nextStep = 3;
					break;
			}
		}
		if (event == 2) {
			// The header is drawn with the full clip, then the clip starts at y 14 so flying cards
			// never cover it.
			GameScreen.graphics.setClip(0, 0, 128, 128);
			GameScreen.graphics.clipRect(0, 0, 128, 128);
			drawHeader(1);
			GameScreen.graphics.setClip(0, 14, 128, 128);
			GameScreen.graphics.clipRect(0, 14, 128, 128);
			if (GameScreen.bonusTimer > 2) {
				if (GameScreen.bonusTimer != 3) {
					for (int l3 = 0; l3 < 4; l3++) {
						// A hit card moves by its velocity and the velocity grows by the
						// acceleration, so it speeds off the screen.
						if (cardHit[l3] == 1) {
							cardX[l3] += cardDx[l3];
							cardY[l3] += cardEx[l3];
							cardDx[l3] += cardDy[l3];
							cardEx[l3] += cardEy[l3];
						}
						GameScreen.topSprites[1].setPalette(0);
						switch (l3) {
							case 0:
								GameScreen.topSprites[1].drawText(GameScreen.graphics, cardLabels[l3], cardX[l3], cardY[l3], 10);
								break;

							case 1:
								GameScreen.topSprites[1].drawText(GameScreen.graphics, cardLabels[l3], cardX[l3], cardY[l3], 3);
								break;

							case 2:
								GameScreen.topSprites[1].drawText(GameScreen.graphics, cardLabels[l3], cardX[l3], cardY[l3], 6);
								break;

							case 3:
								GameScreen.topSprites[1].drawText(GameScreen.graphics, cardLabels[l3], cardX[l3], cardY[l3], 3);
								break;
						}
					}

				}
				for (int i4 = 0; i4 < 4; i4++) {
					// Runs the press timer down by the last frame's duration; while it is positive
					// the glyph uses frames 4 to 7 instead of 0 to 3.
					if (GameScreen.intCache[10 + i4] > 0) {
						int[] w0 = GameScreen.intCache;
						int i1 = 10 + i4;
						w0[i1] -= GameScreen.longCache[2];
						cardFrame = 4;
					} else {
						cardFrame = 0;
					}
					GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, i4 + cardFrame, GameScreen.intCache[2], GameScreen.intCache[3], 0, 0, 0);
				}

				GameScreen.topSprites[1].setPalette(0);
				drawCenteredBanner(hintText, 105, 40);
			}
			runSceneFrame();
		}
		if (event == 3) {
			cardX = null;
			cardY = null;
			cardDx = null;
			cardDy = null;
			cardEx = null;
			cardEy = null;
			cardHit = null;
			cardLabels = null;
			opSlots = null;
			cardValues = null;
			hintText = "";
		}
	}

	/**
	 * Name of the lowest digit key set in keyState, where bit n is digit n, or an empty string
	 * when none is set.
	 */
	static final String digitKeyName() {
		if ((GameScreen.keyState & 1) != 0) {
			return "0";
		}
		if ((GameScreen.keyState & 2) != 0) {
			return "1";
		}
		if ((GameScreen.keyState & 4) != 0) {
			return "2";
		}
		if ((GameScreen.keyState & 8) != 0) {
			return "3";
		}
		if ((GameScreen.keyState & 0x10) != 0) {
			return "4";
		}
		if ((GameScreen.keyState & 0x20) != 0) {
			return "5";
		}
		if ((GameScreen.keyState & 0x40) != 0) {
			return "6";
		}
		if ((GameScreen.keyState & 0x80) != 0) {
			return "7";
		}
		if ((GameScreen.keyState & 0x100) != 0) {
			return "8";
		}
		if ((GameScreen.keyState & 0x200) != 0) {
			return "9";
		} else {
			return "";
		}
	}

	/**
	 * Appends the pressed digit and judges the number so far. An exact match wins. A wrong single
	 * digit for a one-digit answer, a first digit that is not the tens of a two-digit answer, or
	 * any two-digit input loses; otherwise it waits for a second digit. For answer 12, typing 1
	 * waits, and 3 then gives 13, a loss.
	 */
	static final void checkKeyInput() {
		if ((GameScreen.keyState & 0x3ff) != 0) {
			inputDigits = new StringBuffer().append(inputDigits).append(digitKeyName()).toString();
			int i = Integer.parseInt(inputDigits);
			if (i == answerValue) {
				GameScreen.updateRound(true);
				setNextScene(7);
			} else if (i < 10 && answerValue < 10 || i < 10 && answerValue >= 10 && answerValue / 10 != i || i >= 10 && answerValue >= 10) {
				GameScreen.updateRound(false);
				setNextScene(8);
			}
		}
		if (GameScreen.cheat) {
			GameScreen.handleKeyStep(7);
		}
	}

	/**
	 * Clears all counters and symbols for a new grid round; -1 marks an empty symbol slot.
	 */
	static final void resetGridState() {
		for (int i = 0; i < 2; i++) {
			opCountPerKind[i] = 0;
		}

		for (int j = 0; j < 16; j++) {
			opCountPerArity[j] = 0;
		}

		for (int k = 0; k < 4; k++) {
			opCountPerSlot[k] = 0;
		}

		for (int l = 0; l < 6; l++) {
			opCountPerType[l] = 0;
		}

		for (int i1 = 0; i1 < 16; i1++) {
			opSymbol[i1] = -1;
			opKind[i1] = -1;
			opSlotIndex[i1] = -1;
			opType[i1] = -1;
			opX[i1] = -1;
			opY[i1] = -1;
			opVisible[i1] = false;
			opDirection[i1] = true;
		}

		for (int j1 = 0; j1 < 4; j1++) {
			opUsage[j1] = 0;
		}

		expectedAnswer = -1;
		opCount = 0;
		promptText = "";
		inputDigits = "";
	}

	static final void setupGridPuzzle() {
		GameScreen.holdTime = 0;
		resetGridState();

		// cellTargetTable stores the category plus one.
		expectedAnswer = cellTargetTable[GameScreen.value] - 1;
		opCount = cellMinTable[GameScreen.value];

		for (int j = 0; j < opCount; j++) {
			int l;
			int k1;
			// Draws a random free cell (column l, row k1) of the 4 by 4 grid, so opCount must not
			// exceed 16 or this loop cannot end.
			do {
				l = (GameScreen.random.nextInt() & 0x7fffffff) % (3 - 0 + 1) + 0;
				k1 = (GameScreen.random.nextInt() & 0x7fffffff) % (3 - 0 + 1) + 0;
			} while ((opUsage[k1] & 1 << l) != 0);

			opUsage[k1] |= 1 << l;

			// The kind is redrawn until the level's flag allows it, so at least one of cellFlagA
			// and cellFlagB must be set.
			do {
				opKind[j] = (GameScreen.random.nextInt() & 0x7fffffff) % (1 - 0 + 1) + 0;
			} while (opKind[j] == 0 && cellFlagA[GameScreen.value] == 0 || opKind[j] == 1 && cellFlagB[GameScreen.value] == 0);

			opSymbol[j] = pairOptions[opKind[j]][(GameScreen.random.nextInt() & 0x7fffffff) % (pairOptions[opKind[j]].length - 1 - 0 + 1) + 0];
			// Colour group in [0, cellMaxTable - 1].
			opSlotIndex[j] = (GameScreen.random.nextInt() & 0x7fffffff) % (cellMaxTable[GameScreen.value] - 1 - 0 + 1) + 0;

			// The motion type is redrawn until allowed. Type 3 bobs downward, so it is refused in
			// the bottom row; types 1 to 5 need their level flag, and type 0 is always allowed,
			// which ends the loop.
			do {
				opType[j] = (GameScreen.random.nextInt() & 0x7fffffff) % (5 - 0 + 1) + 0;
			} while (opType[j] == 3 && k1 == 3 || opType[j] == 1 && cellFlagC[GameScreen.value] == 0 || opType[j] == 2 && cellFlagD[GameScreen.value] == 0 || opType[j] == 3 && cellFlagE[GameScreen.value] == 0 || opType[j] == 4 && cellFlagG[GameScreen.value] == 0 || opType[j] == 5 && cellFlagF[GameScreen.value] == 0);

			// Cell to pixels: 18-pixel columns from x 28 and 16-pixel rows from y 20.
			opX[j] = 28 + 18 * l;
			opY[j] = 20 + 16 * k1;
			opVisible[j] = true;
			opDirection[j] = true;
			opCountPerKind[opKind[j]]++;
			opCountPerArity[opSymbol[j]]++;
			// Type 5 symbols are drawn in palette 3 rather than their group's, so they do not
			// count toward a colour group; types 4 and 5 also count as type 0.
			if (opType[j] != 5) {
				opCountPerSlot[opSlotIndex[j]]++;
			}
			opCountPerType[opType[j]]++;
			if (opType[j] == 4 || opType[j] == 5) {
				opCountPerType[0]++;
			}
		}

		// Picks a value of the category with a non-zero count, so the answer is at least 1; the
		// prompt's text index is the category's base plus that value.
		switch (expectedAnswer) {
			case 0:
				int k;
				do {
					k = (GameScreen.random.nextInt() & 0x7fffffff) % (1 - 0 + 1) + 0;
				} while (opCountPerKind[k] <= 0);
				promptText = GameScreen.readString(GameScreen.textBytes, 116 + k);
				answerValue = opCountPerKind[k];
				break;

			case 1:
				int l1;
				do {
					l1 = (GameScreen.random.nextInt() & 0x7fffffff) % (15 - 0 + 1) + 0;
				} while (opCountPerArity[l1] <= 0);
				promptText = GameScreen.readString(GameScreen.textBytes, 97 + l1);
				answerValue = opCountPerArity[l1];
				break;

			case 2:
				int i2;
				do {
					i2 = (GameScreen.random.nextInt() & 0x7fffffff) % (3 - 0 + 1) + 0;
				} while (opCountPerSlot[i2] <= 0);
				promptText = GameScreen.readString(GameScreen.textBytes, 113 + i2);
				answerValue = opCountPerSlot[i2];
				break;

			case 3:
				int j2;
				do {
					j2 = (GameScreen.random.nextInt() & 0x7fffffff) % (5 - 0 + 1) + 0;
				} while (opCountPerType[j2] <= 0);
				promptText = GameScreen.readString(GameScreen.textBytes, 118 + j2);
				answerValue = opCountPerType[j2];
				break;

			default:
				break;
		}
	}

	static final void drawGridPuzzle() {
		int i = 0;
		int j = 0;
		int k = 0;
		// The bobbing offset runs from 0 to cursorMax and back, one pixel per drawn frame.
		if (!cursorDirection) {
			if (cursorIndex < cursorMax) {
				cursorIndex++;
			} else {
				cursorDirection = !cursorDirection;
			}
		} else if (cursorIndex > 0) {
			cursorIndex--;
		} else {
			cursorDirection = !cursorDirection;
		}
		for (int l = 0; l < opCount; l++) {
			if (opDirection[l]) {
				i = 1;
				j = 1;
			} else {
				i = -1;
				j = -1;
			}
			// Type 4 toggles visibility every third frame; types 1 and 3 slide sideways, bouncing
			// inside the 128-pixel width for an 18-pixel cell; type 2 slides vertically between y
			// 20 and 91.
			if (opType[l] == 4 && frameTick % 3 == 0) {
				opVisible[l] = !opVisible[l] ? true : false;
			} else if (opType[l] == 1 || opType[l] == 3) {
				opX[l] = opX[l] + i;
				if (opX[l] < 0 || opX[l] + 18 > 128) {
					opDirection[l] = !opDirection[l];
				}
			} else if (opType[l] == 2) {
				opY[l] = opY[l] + j;
				if (opY[l] + 16 > 91 || opY[l] < 20) {
					opDirection[l] = !opDirection[l];
				}
			}
			k = opType[l] == 3 ? cursorIndex : 0;
			if (opVisible[l]) {
				if (opType[l] == 5) {
					GameScreen.stageSprites[0].setPalette(3);
				} else {
					GameScreen.stageSprites[0].setPalette(symbolIndex[opSlotIndex[l]]);
				}
				// The glyph is centred in its 18 by 16 cell and, for type 3, shifted down by the
				// bob.
				GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, symbolMap[opSymbol[l]], opX[l] + 9, opY[l] + 8 + k, 0, 0, 0);
			}
		}

		drawSlotBar(0, 112, 128, false, false, false);
		GameScreen.topSprites[1].setPalette(0);
		drawCenteredBanner(promptText, 98, 26);
		GameScreen.graphics.setColor(0);
		GameScreen.graphics.fillRect(45, 113, 39, 14);
		GameScreen.topSprites[2].setPalette(1);
		GameScreen.topSprites[2].drawText(GameScreen.graphics, inputDigits, 64, 114, 17);
		// The caret blinks two frames in four, and only while fewer than two digits are typed. It
		// starts at the centred text's left edge and moves 10 pixels past a 1 and 14 past any
		// other digit, or sits 3 pixels further left when nothing is typed.
		if ((frameTick & 3) < 2) {
			if (inputDigits.length() < 2) {
				GameScreen.topSprites[2].measureText(inputDigits);
				int i2 = 64 - BitmapFont.textWidth / 2;
				if (inputDigits.length() == 0) {
					i2 -= 3;
				} else {
					for (int i1 = 0; i1 < inputDigits.length(); i1++) {
						if (inputDigits.substring(i1, 1).compareTo("1") == 0) {
							i2 += 10;
						} else {
							i2 += 14;
						}
					}

				}
				GameScreen.graphics.setColor(0xffffff);
				GameScreen.graphics.drawLine(i2, 126, i2 + 7, 126);
			}
		}
	}

	public static final void runGridStep(int event) {
		if (event == 0) {
			GameScreen.intCache = new int[2];
			GameScreen.startRound();
			try {
				cellMinTable = ScreenStates.readResourceBytes("/levels.dat", 3584, 100);
				cellMaxTable = ScreenStates.readResourceBytes("/levels.dat", 3684, 100);
				cellTargetTable = ScreenStates.readResourceBytes("/levels.dat", 3784, 100);
				cellFlagA = ScreenStates.readResourceBytes("/levels.dat", 3884, 100);
				cellFlagB = ScreenStates.readResourceBytes("/levels.dat", 3984, 100);
				cellFlagC = ScreenStates.readResourceBytes("/levels.dat", 4484, 100);
				cellFlagD = ScreenStates.readResourceBytes("/levels.dat", 4584, 100);
				cellFlagE = ScreenStates.readResourceBytes("/levels.dat", 4684, 100);
				cellFlagF = ScreenStates.readResourceBytes("/levels.dat", 4784, 100);
				cellFlagG = ScreenStates.readResourceBytes("/levels.dat", 4984, 100);
			} catch (Exception exception2) {
			}
			GameScreen.intCache[0] = 0;
			opCountPerKind = new int[2];
			opCountPerArity = new int[16];
			opCountPerSlot = new int[4];
			opCountPerType = new int[6];
			opSymbol = new int[16];
			opKind = new int[16];
			opSlotIndex = new int[16];
			opType = new int[16];
			opX = new int[16];
			opY = new int[16];
			opVisible = new boolean[16];
			opDirection = new boolean[16];
			opUsage = new int[4];
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			// Grid flow: 3 places symbols and picks the question, 4 moves on to 9, and 9 reads
			// digits until a result.
			GameScreen.bonusTimer = GameScreen.nextStep;
			frameTick++;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				switch (GameScreen.bonusTimer) {
					case 2:
						if (GameScreen.updateCountdown()) {
							setNextScene(3);
						}
						break;

					case 3:
						GameScreen.intCache[1] = GameScreen.value * 9 / 100;
						setupGridPuzzle();
						setNextScene(4);
						break;

					case 4:
						setNextScene(9);
						break;

					case 9:
						checkKeyInput();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(4);
			if (GameScreen.bonusTimer > 2) {
				if (frameTick % 3 == 0) {
					animTick++;
				}
				drawGridPuzzle();
			}
			runSceneFrame();
		}
		if (event == 3) {
			opCountPerKind = null;
			opCountPerArity = null;
			opCountPerSlot = null;
			opCountPerType = null;
			opSymbol = null;
			opKind = null;
			opSlotIndex = null;
			opType = null;
			opX = null;
			opY = null;
			opVisible = null;
			opDirection = null;
			cellMinTable = null;
			cellMaxTable = null;
			cellTargetTable = null;
			cellFlagA = null;
			cellFlagB = null;
			cellFlagC = null;
			cellFlagD = null;
			cellFlagE = null;
			cellFlagF = null;
			cellFlagG = null;
			opUsage = null;
			BitmapFont.collectGarbage();
		}
	}

	static final String digitKeyNameAlt() {
		if ((GameScreen.keyState & 1) != 0) {
			return "0";
		}
		if ((GameScreen.keyState & 2) != 0) {
			return "1";
		}
		if ((GameScreen.keyState & 4) != 0) {
			return "2";
		}
		if ((GameScreen.keyState & 8) != 0) {
			return "3";
		}
		if ((GameScreen.keyState & 0x10) != 0) {
			return "4";
		}
		if ((GameScreen.keyState & 0x20) != 0) {
			return "5";
		}
		if ((GameScreen.keyState & 0x40) != 0) {
			return "6";
		}
		if ((GameScreen.keyState & 0x80) != 0) {
			return "7";
		}
		if ((GameScreen.keyState & 0x100) != 0) {
			return "8";
		}
		if ((GameScreen.keyState & 0x200) != 0) {
			return "9";
		} else {
			return "";
		}
	}

	/**
	 * Same judging rules as checkKeyInput, checked against gridAnswer; in cheat mode the cheat
	 * step replaces reading digits.
	 */
	static final void checkDigitInput() {
		if (GameScreen.cheat) {
			GameScreen.handleKeyStep(7);
		} else if ((GameScreen.keyState & 0x3ff) != 0) {
			gridInput = new StringBuffer().append(gridInput).append(digitKeyNameAlt()).toString();
			int i = Integer.parseInt(gridInput);
			if (i == gridAnswer) {
				GameScreen.updateRound(true);
				setNextScene(7);
			} else if (i < 10 && gridAnswer < 10 || i < 10 && gridAnswer >= 10 && gridAnswer / 10 != i || i >= 10 && gridAnswer >= 10) {
				GameScreen.updateRound(false);
				setNextScene(8);
			}
		}
	}

	/**
	 * Clears typed input and the frame count; gridBoard is still null before the first round.
	 */
	static final void resetBoardState() {
		frameTick = 0;
		gridInput = "";
		if (gridBoard == null) {
			return;
		}
		for (int i = 0; i < gridCount; i++) {
			gridBoard[i][0] = 0;
		}
	}

	static final void buildBoardGrid() {
		resetBoardState();
		gridCols = gridColsTable[GameScreen.value];
		gridRows = gridRowsTable[GameScreen.value];
		gridStep = gridStepTable[GameScreen.value];
		gridCount = gridSizeTable[GameScreen.value];
		gridCells = gridCols * gridRows;
		gridBoard = new int[gridCount][gridCells];
		// Target total of lit cells, from gridCount to 9; gridCount above 9 would make the modulus
		// zero or negative.
		int i = (GameScreen.random.nextInt() & 0x7fffffff) % (9 - gridCount + 1) + gridCount;
		gridAnswer = 0;
		// Every pattern first gets cell 0 lit, so each shows at least one cell.
		for (int j = 0; j < gridCount; j++) {
			gridBoard[j][0] = 1;
			gridAnswer++;
		}

		// Then lights random cells pattern by pattern until the total reaches the target; if the
		// cells run out first, gridAnswer keeps the smaller number actually lit.
		for (int k = 0; k < gridCount; k++) {
			for (int l = 1; l < gridCells && gridAnswer != i; l++) {
				if ((GameScreen.random.nextInt() & 0x7fffffff) % (1 - 0 + 1) + 0 == 1) {
					gridBoard[k][l] = 1;
					gridAnswer++;
				}
			}

			if (gridAnswer == i) {
				break;
			}
		}

		// Shuffles the cells inside each pattern, so the first lit cell moves, then swaps the
		// pattern with a random one; the total does not change.
		for (int i1 = 0; i1 < gridCount; i1++) {
			for (int j1 = 0; j1 < gridCells; j1++) {
				int k1 = gridBoard[i1][j1];
				int l1 = (GameScreen.random.nextInt() & 0x7fffffff) % (gridCells - 1 - 0 + 1) + 0;
				gridBoard[i1][j1] = gridBoard[i1][l1];
				gridBoard[i1][l1] = k1;
			}

			int ai[] = gridBoard[i1];
			int i2 = (GameScreen.random.nextInt() & 0x7fffffff) % (gridCount - 1 - 0 + 1) + 0;
			gridBoard[i1] = gridBoard[i2];
			gridBoard[i2] = ai;
		}

		// Cells are 16 pixels with 2-pixel gaps, an 18-pixel pitch; three columns span 52 pixels,
		// giving gridX 64 - 26 = 38, and the board centres on y 76.
		int j2 = gridCols * 16 + (gridCols - 1) * 2;
		int k2 = gridRows * 16 + (gridRows - 1) * 2;
		gridX = 64 - j2 / 2;
		gridY = 76 - k2 / 2;
	}

	static final void drawBoardGrid() {
		// While the patterns play (steps other than 7, 8 and 9), lit cells of the current pattern
		// alternate frames 0 and 1 every four frames and the rest stay dark; the answer and result
		// steps show a dark board with the input bar.
		if (GameScreen.bonusTimer != 9 && GameScreen.bonusTimer != 8 && GameScreen.bonusTimer != 7) {
			if (gridFlashing) {
				for (int i = 0; i < gridCells; i++) {
					int i1 = i % gridCols;
					int l1 = i / gridCols;
					int i2 = gridX + 18 * i1;
					int j2 = gridY + 18 * l1;
					if (gridBoard[gridIndex][i] == 1) {
						GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, frameTick % 8 < 4 ? 0 : 1, i2, j2, 0, 0, 0);
					} else {
						GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, i2, j2, 0, 0, 0);
					}
				}

			} else {
				for (int j = 0; j < gridCells; j++) {
					int j1 = j % gridCols;
					int k1 = j / gridCols;
					int k2 = gridX + 18 * j1;
					int l2 = gridY + 18 * k1;
					GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, k2, l2, 0, 0, 0);
				}

			}
			if (GameScreen.bonusTimer != 7 && GameScreen.bonusTimer != 8) {
				GameScreen.topSprites[1].setPalette(0);
				drawCenteredBanner(GameScreen.readString(GameScreen.textBytes, 261), 28, 24);
			}
		} else {
			for (int k = 0; k < gridCells; k++) {
				int l = k % gridCols;
				int i1 = k / gridCols;
				int l2 = gridX + 18 * l;
				int i3 = gridY + 18 * i1;
				GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, l2, i3, 0, 0, 0);
			}

			drawSlotBar(0, 113, 128, false, false, false);
			GameScreen.topSprites[1].setPalette(0);
			drawCenteredBanner(gridPrompt, 28, 36);
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(45, 114, 39, 14);
			GameScreen.topSprites[2].setPalette(1);
			GameScreen.topSprites[2].drawText(GameScreen.graphics, gridInput, 64, 115, 17);
			// Same caret as drawGridPuzzle, one pixel lower.
			if ((frameTick & 3) < 2) {
				if (gridInput.length() < 2) {
					GameScreen.topSprites[2].measureText(gridInput);
					int k2 = 64 - BitmapFont.textWidth / 2;
					if (gridInput.length() == 0) {
						k2 -= 3;
					} else {
						for (int j2 = 0; j2 < gridInput.length(); j2++) {
							if (gridInput.substring(j2, 1).compareTo("1") == 0) {
								k2 += 10;
							} else {
								k2 += 14;
							}
						}

					}
					GameScreen.graphics.setColor(0xffffff);
					GameScreen.graphics.drawLine(k2, 127, k2 + 7, 127);
				}
			}
		}
	}

	public static final void runBoardStep(int event) {
		if (event == 0) {
			GameScreen.startRound();
			try {
				gridSizeTable = ScreenStates.readResourceBytes("/levels.dat", 2200, 100);
				gridColsTable = ScreenStates.readResourceBytes("/levels.dat", 2300, 100);
				gridRowsTable = ScreenStates.readResourceBytes("/levels.dat", 2400, 100);
				gridStepTable = ScreenStates.readResourceShorts("/levels.dat", 2500, 100);
			} catch (Exception exception2) {
			}
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
			frameTick = 0;
			gridFlashing = false;
			gridIndex = 0;
		}
		if (event == 1) {
			GameScreen.bonusTimer = GameScreen.nextStep;
			// gridTime counts updates and drives the display timing below.
			frameTick++;
			gridTime++;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				switch (GameScreen.bonusTimer) {
					case 3:
						buildBoardGrid();
						gridRunning = true;
						gridFlashing = false;
						gridStartTime = 0L;
						setNextScene(4);
						gridTime = 0;
						break;

					case 4:
						// After a pause of five updates the first pattern lights.
						if (gridRunning) {
							if (gridTime - gridStartTime > 5L) {
								gridFlashing = true;
								frameTick = 0;
								gridRunning = false;
								gridLastTime = gridTime;
							}
							break;
						}
						// A pattern stays lit until more than gridStep updates have passed and is
						// dark for five more; the next one lights after more than gridStep + 5, so
						// with gridStep 10 that is 16 updates after the previous start.
						if (gridTime - gridLastTime > gridStep) {
							gridFlashing = false;
						}
						if (gridTime - gridLastTime > gridStep + 5) {
							gridFlashing = true;
							frameTick = 0;
							gridIndex++;
							gridLastTime = gridTime;
						}
						// Checked in the same update as the increment, so flashing is already off
						// before drawBoardGrid could index gridBoard at gridCount.
						if (gridIndex == gridCount) {
							gridFlashing = false;
							GameScreen.holdTime = 0;
							setNextScene(9);
							gridPrompt = GameScreen.readString(GameScreen.textBytes, 260);
							gridIndex = 0;
						}
						break;

					case 9:
						checkDigitInput();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(5);
			if (GameScreen.bonusTimer > 2) {
				drawBoardGrid();
			}
			runSceneFrame();
		}
		if (event == 3) {
			gridBoard = null;
		}
	}

	public static final void runDigitStep(int event) {
		if (event == 0) {
			// intCache layout: [2] waves in the round, [3] current wave, [4 + w] items in wave w,
			// [10 + w] items of wave w that passed the middle, [20 + n] x of item n, [30 + n] its
			// colour or -1 once it vanished, [40 + n] its row 0 to 3, [50..54] items per colour
			// (-1 for none), [60 + n] its phase (0 approaching, 1 held, 2 leaving), [70 + n] its
			// hold time, and [80] items held this update. The layout leaves room for six waves and
			// ten items per wave.
			GameScreen.intCache = new int[81];
			GameScreen.startRound();
			try {
				digitTable = ScreenStates.readResourceBytes("/levels.dat", 5084, 99);
				digitMinTable = ScreenStates.readResourceBytes("/levels.dat", 5183, 99);
				digitMaxTable = ScreenStates.readResourceBytes("/levels.dat", 5282, 99);
				digitMinTable2 = ScreenStates.readResourceBytes("/levels.dat", 5381, 99);
				digitMaxTable2 = ScreenStates.readResourceBytes("/levels.dat", 5480, 99);
				digitMaxTable3 = ScreenStates.readResourceBytes("/levels.dat", 5579, 99);
				digitShortTable = ScreenStates.readResourceShorts("/levels.dat", 5678, 99);
				ScreenStates.readResourceBytes("/levels.dat", 5876, 99);
				digitShortTable2 = ScreenStates.readResourceShorts("/levels.dat", 5975, 99);
				digitByteTable = ScreenStates.readResourceBytes("/levels.dat", 6173, 99);
			} catch (Exception exception2) {
			}
			GameScreen.intCache[0] = 0;
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			GameScreen.bonusTimer = GameScreen.nextStep;
			frameTick++;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				switch (GameScreen.bonusTimer) {
					case 3: {
						// Level key counted from 1: value 50 gives 50 * 99 / 100 + 1 = 50.
						byte byte0 = (byte) (GameScreen.value * digitMinTable.length / 100 + 1);
						minDigits = lookupByteLevel(byte0, digitTable, digitMinTable);
						maxDigits = lookupByteLevel(byte0, digitTable, digitMaxTable);
						minSteps = lookupByteLevel(byte0, digitTable, digitMinTable2);
						maxSteps = lookupByteLevel(byte0, digitTable, digitMaxTable2);
						minPos = lookupByteLevel(byte0, digitTable, digitMaxTable3);
						lookupShortLevel(byte0, digitTable, digitShortTable);
						timeLimit = lookupShortLevel(byte0, digitTable, digitShortTable2);
						speedScale = lookupByteLevel(byte0, digitTable, digitByteTable);
						// The wave count and each wave's item count are drawn from their level
						// ranges.
						if (maxDigits > minDigits) {
							GameScreen.intCache[2] = (GameScreen.random.nextInt() & 0x7fffffff) % (maxDigits + 1 - minDigits) + minDigits;
						} else {
							GameScreen.intCache[2] = minDigits;
						}
						for (int i1 = 0; i1 < GameScreen.intCache[2]; i1++) {
							if (maxSteps > minSteps) {
								GameScreen.intCache[4 + i1] = (GameScreen.random.nextInt() & 0x7fffffff) % (maxSteps + 1 - minSteps) + minSteps;
							} else {
								GameScreen.intCache[4 + i1] = minSteps;
							}
						}

						GameScreen.intCache[3] = 0;
						setNextScene(10);
						for (int i2 = 0; i2 < 5; i2++) {
							GameScreen.intCache[50 + i2] = -1;
						}

						inputText = "";
						break;
					}

					case 4: {
						int i1 = 0;
						// Each update, moving items advance speedScale pixels. At x 64 an item
						// vanishes or counts as passed; a passed item then holds in place in 16 ms
						// steps until timeLimit is exceeded and leaves. With timeLimit 500 the
						// hold lasts 32 updates.
						GameScreen.intCache[80] = 0;
						for (int j3 = 0; j3 < GameScreen.intCache[4 + GameScreen.intCache[3]]; j3++) {
							if (GameScreen.intCache[30 + j3] == -1) {
								i1++;
								continue;
							}
							if (GameScreen.intCache[60 + j3] == 1) {
								GameScreen.intCache[70 + j3] += 16;
								if (GameScreen.intCache[70 + j3] > timeLimit) {
									GameScreen.intCache[60 + j3] = 2;
								} else {
									GameScreen.intCache[80]++;
								}
								continue;
							}
							GameScreen.intCache[20 + j3] += speedScale;
							if (GameScreen.intCache[60 + j3] == 0 && GameScreen.intCache[20 + j3] >= 64) {
								GameScreen.intCache[20 + j3] = 64;
								// Random 0 to 99 above 25 covers 74 of the 100 values, so about
								// three items in four vanish.
								boolean flag1 = (GameScreen.random.nextInt() & 0x7fffffff) % 100 > 25;
								if (flag1) {
									GameScreen.intCache[30 + j3] = -1;
								} else {
									GameScreen.intCache[10 + GameScreen.intCache[3]]++;
									int j1 = GameScreen.intCache[30 + j3];
									GameScreen.intCache[50 + j1]--;
								}
								GameScreen.intCache[60 + j3] = 1;
							} else if (GameScreen.intCache[60 + j3] == 2 && GameScreen.intCache[20 + j3] > 160) {
								i1++;
							}
						}

						// The wave ends when every item has vanished or passed x 160; the last
						// wave leads to step 9, the others to step 10 for the next wave.
						if (i1 == GameScreen.intCache[4 + GameScreen.intCache[3]]) {
							GameScreen.intCache[3]++;
							if (GameScreen.intCache[3] >= GameScreen.intCache[2]) {
								GameScreen.holdTime = 0;
								setNextScene(9);
								break;
							}
							setNextScene(10);
						}
						break;
					}

					case 10: {
						// Spawns the current wave: item n starts at x -32 - 36n, so items enter 36
						// pixels apart, each with a colour from the first minPos + 1 entries of a
						// shuffled 0..4 and a random row.
						int k3 = GameScreen.intCache[4 + GameScreen.intCache[3]];
						int ai[] = shuffleRange(0, 5, 5);
						for (int l3 = 0; l3 < k3; l3++) {
							GameScreen.intCache[20 + l3] = (-l3) * 36 - 32;
							int k2 = ai[(GameScreen.random.nextInt() & 0x7fffffff) % (minPos + 1 - 0) + 0];
							GameScreen.intCache[30 + l3] = k2;
							GameScreen.intCache[40 + l3] = (GameScreen.random.nextInt() & 0x7fffffff) % 4 + 0;
							GameScreen.intCache[60 + l3] = 0;
							GameScreen.intCache[70 + l3] = 0;
							if (k2 != -1) {
								if (GameScreen.intCache[50 + k2] == -1) {
									GameScreen.intCache[50 + k2] = 0;
								}
								GameScreen.intCache[50 + k2]++;
							}
						}

						GameScreen.intCache[10 + GameScreen.intCache[3]] = 0;
						setNextScene(4);
						break;
					}

					case 9: {
						// On the first update of step 9 (frameTick is 0 after setNextScene) the
						// answer is computed and input cleared.
						if (frameTick == 0) {
							int i2 = 0;
							for (int k1 = 0; k1 < GameScreen.intCache[2]; k1++) {
								i2 += GameScreen.intCache[4 + k1];
								i2 -= GameScreen.intCache[10 + k1];
							}

							scoreValue = i2;
							inputText = "";
							lastKeyTime = 0L;
							break;
						}
						// Accepts up to two digits; bit n of keyState is digit n.
						for (int j2 = 0; j2 <= 9; j2++) {
							if ((GameScreen.keyState & 1 << j2) != 0 && inputText.length() < 2) {
								GameScreen.pressedKeys = 0;
								inputText = new StringBuffer().append(inputText).append((char) (48 + j2)).toString();
								lastKeyTime = System.currentTimeMillis();
							}
						}

						// The answer is judged 500 ms after the last digit.
						if (System.currentTimeMillis() - lastKeyTime > 500L) {
							if (inputText != "") {
								int i3 = Integer.parseInt(inputText);
								if (i3 == scoreValue) {
									setNextScene(7);
									GameScreen.updateRound(true);
								} else {
									setNextScene(8);
									GameScreen.updateRound(false);
								}
							}
							if (GameScreen.cheat) {
								GameScreen.handleKeyStep(7);
							}
						}
						break;
					}
				}
			}
		}
		if (event == 2) {
			drawHeader(2);
			if (GameScreen.bonusTimer != 2 && GameScreen.bonusTimer != 0) {
				// Draw order: the base of the middle glyph, the moving items at y 31 + 15 * row,
				// then the middle glyph on top, animated while any item is held.
				GameScreen.stageSprites[1].drawGlyphFrames(GameScreen.graphics, 0, 64, 25, 0, 0, 0);
			}
			if (GameScreen.bonusTimer == 4 && frameTick > 0) {
				for (int i3 = 0; i3 < GameScreen.intCache[4 + GameScreen.intCache[3]]; i3++) {
					if (GameScreen.intCache[30 + i3] >= 0) {
						GameScreen.stageSprites[0].setPalette(0 + GameScreen.intCache[30 + i3]);
						GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, GameScreen.intCache[20 + i3], 31 + GameScreen.intCache[40 + i3] * 15, 0, 0, 0);
					}
				}

			}
			if (GameScreen.bonusTimer != 2 && GameScreen.bonusTimer != 0) {
				if (GameScreen.intCache[80] == 0) {
					GameScreen.stageSprites[1].drawGlyph(GameScreen.graphics, 0, 0, 64, 25);
				} else {
					GameScreen.stageSprites[1].drawGlyph(GameScreen.graphics, 1, frameTick % 7, 64, 25);
				}
			}
			if (GameScreen.bonusTimer >= 3) {
				drawSlotBar(0, 112, 128, false, false, false);
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(45, 113, 39, 14);
				GameScreen.topSprites[2].setPalette(1);
				GameScreen.topSprites[2].drawText(GameScreen.graphics, inputText, 64, 114, 17);
			}
			if (GameScreen.bonusTimer == 9) {
				drawCenteredBanner(GameScreen.readString(GameScreen.textBytes, 91), 100, 35);
				// Same caret as drawGridPuzzle.
				if ((frameTick & 3) < 2) {
					if (inputText.length() < 2) {
						GameScreen.topSprites[2].measureText(inputText);
						int k3 = 64 - BitmapFont.textWidth / 2;
						if (inputText.length() == 0) {
							k3 -= 3;
						} else {
							for (int l2 = 0; l2 < inputText.length(); l2++) {
								if (inputText.substring(l2, 1).compareTo("1") == 0) {
									k3 += 10;
								} else {
									k3 += 14;
								}
							}

						}
						GameScreen.graphics.setColor(0xffffff);
						GameScreen.graphics.drawLine(k3, 126, k3 + 7, 126);
					}
				}
			}
			runSceneFrame();
		}
		if (event == 3) {
			digitMinTable = null;
			digitMaxTable = null;
			digitMinTable2 = null;
			digitMaxTable2 = null;
			digitMaxTable3 = null;
			digitShortTable = null;
			digitShortTable2 = null;
			digitByteTable = null;
			inputText = "";
			BitmapFont.collectGarbage();
		}
	}

	public static final void runWordStep(int event) {
		if (event == 0) {
			GameScreen.intCache = new int[2];
			GameScreen.startRound();
			try {
				codeMinTable = ScreenStates.readResourceBytes("/levels.dat", 2784, 100);
				codeCountTable = ScreenStates.readResourceBytes("/levels.dat", 2884, 100);
				codeLengthTable = ScreenStates.readResourceBytes("/levels.dat", 2984, 100);
				codeFlagTable = ScreenStates.readResourceBytes("/levels.dat", 3084, 100);
				codeTimeTable = ScreenStates.readResourceBytes("/levels.dat", 3184, 100);
				codeNeedTable = ScreenStates.readResourceBytes("/levels.dat", 3284, 100);
				codeHintTable = ScreenStates.readResourceBytes("/levels.dat", 3384, 100);
			} catch (Exception exception2) {
			}
			GameScreen.intCache[0] = 0;
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			// Word flow: 3 picks the words, 4 moves on to 9, and 9 shows the words, reveals the
			// options and takes the choice.
			GameScreen.bonusTimer = GameScreen.nextStep;
			frameTick++;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				switch (GameScreen.bonusTimer) {
					case 3:
						GameScreen.intCache[1] = GameScreen.value * 9 / 100;
						startWordRound();
						setNextScene(4);
						break;

					case 4:
						setNextScene(9);
						break;

					case 9:
						checkWordChoice();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(3);
			if (GameScreen.bonusTimer > 2) {
				drawWordRound();
			}
			runSceneFrame();
		}
		if (event == 3) {
			codeMinTable = null;
			codeCountTable = null;
			codeLengthTable = null;
			codeFlagTable = null;
			codeTimeTable = null;
			codeNeedTable = null;
			codeHintTable = null;
			wordBuckets = null;
			wordChoices = null;
			wordX = null;
			wordY = null;
			wordOptions = null;
			BitmapFont.collectGarbage();
		}
	}

	/**
	 * Confirm (mask 0x40020) is accepted only after the reveal and once wordShake has settled to
	 * 0; when the frame count passes wordFrameLimit it starts the reveal by setting wordShake to
	 * 1.
	 */
	static final void checkWordChoice() {
		GameScreen.updateSelection(1, wordOptions.length);
		if (GameScreen.cheat) {
			GameScreen.handleKeyStep(7);
			return;
		}
		if ((GameScreen.keyState & 0x40020) != 0 && wordShake == 0 && wordRevealed) {
			if (GameScreen.selection == wordAnswerIndex) {
				GameScreen.updateRound(true);
				setNextScene(7);
			} else {
				GameScreen.updateRound(false);
				setNextScene(8);
			}
		}
		if (frameTick > wordFrameLimit && wordShake == 0 && !wordRevealed) {
			wordShake = 1;
		}
	}

	/**
	 * Parses the integer before the first '.' of text 259 as the number of level words; returns 0
	 * when parsing fails.
	 */
	static final int readLevelCount() {
		int i = 0;
		try {
			String s = GameScreen.readString(GameScreen.textBytes, 259);
			int j;
			if ((j = s.indexOf(".")) != -1) {
				s = s.substring(0, j);
			}
			i = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Level word i is text 160 + i, upper-cased.
	 */
	static final String getLevelWord(int i) {
		return GameScreen.readString(GameScreen.textBytes, 160 + i).toUpperCase();
	}

	/**
	 * Draws a word length between the level's shortest and longest, capped by the longest bucket,
	 * then a word of that length, retrying lengths with no words. At least one word must exist in
	 * that range or the loop never ends.
	 */
	static final String pickWordAnswer() {
		String s = null;
		byte byte0 = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeNeedTable);
		byte byte1 = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeHintTable);
		int i = Math.min(wordBuckets.length - 1, byte1);
		do {
			int j = GameScreen.randomInt(byte0, i);
			if (wordBuckets[j] != null) {
				int k = GameScreen.randomInt(0, wordBuckets[j].length - 1);
				s = wordBuckets[j][k];
			}
		} while (s == null || s.length() == 0);
		return s;
	}

	/**
	 * Linear search with equals. Null entries of as never match, so partly filled arrays work; s
	 * must not be null.
	 */
	static final boolean containsString(String s, String as[]) {
		for (int i = 0; i < as.length; i++) {
			if (s.equals(as[i])) {
				return true;
			}
		}

		return false;
	}

	// Groups the level words by their length.
	static final void buildWordBuckets() {
		// The first pass finds the longest word, at least 1, to size the buckets; the second files
		// each word by length, and buckets left empty stay null.
		int i = readLevelCount();
		int j = 1;
		for (int k = 0; k < i; k++) {
			int l;
			if ((l = getLevelWord(k).length()) > j) {
				j = l;
			}
		}

		Vector avector[] = new Vector[j + 1];
		for (int l1 = 0; l1 < avector.length; l1++) {
			avector[l1] = new Vector();
		}

		for (int i2 = 0; i2 < i; i2++) {
			String s1 = getLevelWord(i2);
			avector[s1.length()].addElement(s1);
		}

		wordBuckets = new String[avector.length][];
		for (int j2 = 0; j2 < avector.length; j2++) {
			int k2;
			if ((k2 = avector[j2].size()) == 0) {
				continue;
			}
			wordBuckets[j2] = new String[k2];
			avector[j2].copyInto(wordBuckets[j2]);
		}
	}

	static final void setupWordRound() {
		if (wordBuckets == null) {
			buildWordBuckets();
		}
		int i = GameScreen.randomInt(3, 6);
		// byte0 words are shown and byte1 options listed, both from the level tables.
		byte byte0 = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeCountTable);
		int j = GameScreen.randomInt(3, byte0);
		byte byte1 = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeLengthTable);
		wordHasDecoys = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeFlagTable) != 0;
		// Display time from a table value in tenths of a second: 25 gives 2500 ms and a frame
		// limit of 31.
		wordTimeLimit = lookupByteLevel((byte) (GameScreen.value + 1), codeMinTable, codeTimeTable) * 100;
		wordFrameLimit = wordTimeLimit / 80;
		wordRevealed = false;
		wordChoices = new String[byte0];
		wordOptions = new String[byte1];
		// Draws distinct words to show; the level needs at least byte0 different words in its
		// length range.
		for (int k = 0; k < wordChoices.length; k++) {
			String s;
			do {
				s = pickWordAnswer();
			} while (containsString(s, wordChoices));

			wordChoices[k] = s;
		}

		// Decoy mode: the options are distinct words that were not shown, then one random option
		// is replaced by a random shown word, which becomes the answer.
		if (wordHasDecoys) {
			for (int k1 = 0; k1 < wordOptions.length; k1++) {
				String s1;
				do {
					s1 = pickWordAnswer();
				} while (containsString(s1, wordChoices) || containsString(s1, wordOptions));

				wordOptions[k1] = s1;
			}

			int l1 = GameScreen.randomInt(0, wordChoices.length - 1);
			wordAnswerIndex = GameScreen.randomInt(0, wordOptions.length - 1);
			wordOptions[wordAnswerIndex] = wordChoices[l1];
		} else {
			// Otherwise the options are the shown words, shuffled by 4n random swaps and cut to
			// byte1, then one is replaced by a word that was not shown, which becomes the answer.
			wordOptions = new String[wordChoices.length];
			for (int l2 = 0; l2 < wordChoices.length; l2++) {
				wordOptions[l2] = wordChoices[l2];
			}

			for (int i3 = 0; i3 < wordOptions.length * 4; i3++) {
				int j3 = GameScreen.randomInt(0, wordOptions.length - 1);
				int j2 = GameScreen.randomInt(0, wordOptions.length - 1);
				if (j3 != j2) {
					String s2 = wordOptions[j3];
					wordOptions[j3] = wordOptions[j2];
					wordOptions[j2] = s2;
				}
			}

			int k3 = Math.min(wordChoices.length, byte1);
			String as[] = wordOptions;
			wordOptions = new String[k3];
			for (int k2 = 0; k2 < k3; k2++) {
				wordOptions[k2] = as[k2];
			}

			String s3;
			while (containsString(s3 = pickWordAnswer(), wordChoices))
				;
			wordAnswerIndex = GameScreen.randomInt(0, wordOptions.length - 1);
			wordOptions[wordAnswerIndex] = s3;
		}
		wordX = new int[byte0];
		wordY = new int[byte0];
		// Rows start at y 53 with a pitch of min(12, 63 / count) + 1: five words give rows 13
		// apart, seven give 10.
		int l2 = Math.min(12, 63 / wordChoices.length);
		int k4 = GameScreen.randomInt(0, 1);
		// words alternate between the left and the right half
		for (int i5 = 0; i5 < byte0; i5++) {
			if (k4 == 0) {
				wordX[i5] = GameScreen.randomInt(20, 63);
				k4 = 1;
			} else {
				wordX[i5] = GameScreen.randomInt(65, 108);
				k4 = 0;
			}
			wordY[i5] = 53 + i5 * (l2 + 1);
		}

		wordShake = 0;
	}

	static final void startWordRound() {
		GameScreen.holdTime = 0;
		setupWordRound();
	}

	static final void drawWordRound() {
		if (!wordRevealed) {
			if (frameTick <= wordFrameLimit) {
				// The countdown bar shrinks from 128 pixels as frames pass; with 2000 ms, frame 10
				// gives 128 - 128 * 800 / 2000 = 77.
				int i = 128 - 128 * frameTick * 80 / wordTimeLimit;
				GameScreen.setGradient(GameScreen.paletteA[1], GameScreen.paletteC[1], 0, i, 16, 20, 1);
				GameScreen.drawGradientLines();
			}
			GameScreen.topSprites[1].setPalette(0);
			drawBanner(GameScreen.readString(GameScreen.textBytes, 157), 33);
			for (int j = 0; j < wordChoices.length; j++) {
				int k = wordX[j];
				int l = wordY[j];
				GameScreen.topSprites[1].measureText(wordChoices[j]);
				int i1 = BitmapFont.textWidth;
				// Clamps each word's centre so the word stays between x 20 and 108.
				int l1 = Math.min(Math.max(20 + i1 / 2, k), 108 - i1 / 2) + wordShake * 0;
				GameScreen.topSprites[1].setPalette(0);
				GameScreen.topSprites[1].drawText(GameScreen.graphics, wordChoices[j], l1, l, 3);
			}

		} else {
			String s;
			if (wordHasDecoys) {
				s = GameScreen.readString(GameScreen.textBytes, 158);
			} else {
				s = GameScreen.readString(GameScreen.textBytes, 159);
			}
			GameScreen.topSprites[1].setPalette(0);
			drawBanner(s, 33);
			int j1 = 30 + wordShake * 0;
			int i2 = 53;
			int j2 = Math.min(20, 63 / wordChoices.length);
			for (int k2 = 0; k2 < wordOptions.length; k2++) {
				// After a wrong choice (step 8) the correct option is drawn in palette 1.
				if (GameScreen.bonusTimer == 8 && k2 == wordAnswerIndex) {
					GameScreen.topSprites[1].setPalette(1);
				} else {
					GameScreen.topSprites[1].setPalette(0);
				}
				GameScreen.topSprites[1].drawText(GameScreen.graphics, wordOptions[k2], j1, i2, 6);
				if (GameScreen.selection == k2) {
					// The selection marker cycles through three offsets, one per 100 ms of
					// phaseElapsed.
					int k1 = GameScreen.phaseElapsed % 300 / 100;
					int j4 = 20 + wordShake * 0;
					GameScreen.topSprites[4].drawGlyphFrames(GameScreen.graphics, 2, j4 + k1, i2, 0, 0, 0);
				}
				i2 = i2 + j2 + 1;
			}

		}
		// Java division truncates toward zero, so halving from -128 reaches 0 after eight frames
		// (-64, -32, -16, -8, -4, -2, -1, 0).
		if (wordShake < 0) {
			wordShake /= 2;
		} else if (wordShake > 0) {
			wordShake *= 2;
			wordRevealed = true;
			wordShake = -128;
			GameScreen.holdTime = 0;
		}
	}

	/**
	 * Concatenates the entered keys, leaving out the placeholders.
	 */
	static final String joinKeyEntries() {
		String s = "";
		for (int i = 0; i < keyLength; i++) {
			if (keyEntered[i] != "-") {
				s = new StringBuffer().append(s).append(keyEntered[i]).toString();
			}
		}

		return s;
	}

	static final void checkKeySequence() {
		if ((GameScreen.keyState | GameScreen.repeatKeyState) != 0) {
			String s;
			// A named key is stored while there is room.
			if (!(s = readKeyName()).equals("") && keyPos < keyLength) {
				keyEntered[keyPos++] = s;
			}
			if (GameScreen.cheat) {
				GameScreen.handleKeyStep(7);
				return;
			}
			String s1 = joinKeyEntries();
			// Each partial entry must be a prefix of the code: a mismatch ends the round at once,
			// and a match plays sound 11. A full-length entry is compared whole.
			if (keyPos > 0 && keyPos < keyAnswer.length()) {
				if (!keyAnswer.substring(0, keyPos).equals(s1)) {
					GameScreen.updateRound(false);
					setNextScene(8);
				} else {
					GameScreen.playSound(11, false);
				}
			} else if (keyPos == keyAnswer.length()) {
				if (keyAnswer.equals(s1)) {
					GameScreen.updateRound(true);
					setNextScene(7);
				} else {
					GameScreen.updateRound(false);
					setNextScene(8);
				}
			}
		}
	}

	/**
	 * Fills all eight slots with the placeholder.
	 */
	static final void clearKeyEntries() {
		for (int i = 0; i < 8; i++) {
			keyEntered[i] = "-";
		}
	}

	// Returns i raised to the power j.
	static final int factorialOf(int i, int j) {
		if (j < 1) {
			return 1;
		}
		return i * factorialOf(i, j - 1);
	}

	static final void setupKeyRound() {
		clearKeyEntries();
		keyLength = lookupByteLevel((byte) (GameScreen.value + 1), keyCountTable, keyCountTable2);
		// Random number with exactly keyLength digits, from 10^(keyLength - 1) to 10^keyLength -
		// 1; four digits give 1000 to 9999.
		keyAnswer = new StringBuffer().append("").append((GameScreen.random.nextInt() & 0x7fffffff) % (factorialOf(10, keyLength) - 1 - factorialOf(10, keyLength - 1) + 1) + factorialOf(10, keyLength - 1)).toString();
		byte byte0 = lookupByteLevel((byte) (GameScreen.value + 1), keyCountTable, keyFlagTable);
		// With chance (byte0 + 1) in 101, one random position becomes * (51 in 101) or #; the code
		// keeps its length.
		if ((GameScreen.random.nextInt() & 0x7fffffff) % (100 - 0 + 1) + 0 <= byte0) {
			int i = (GameScreen.random.nextInt() & 0x7fffffff) % (keyAnswer.length() - 1 - 0 + 1) + 0;
			String s = (GameScreen.random.nextInt() & 0x7fffffff) % (100 - 0 + 1) + 0 <= 50 ? "*" : "#";
			keyAnswer = new StringBuffer().append(keyAnswer.substring(0, i)).append(s).append(keyAnswer.substring(i + 1, keyAnswer.length())).toString();
		}
		// Display time in milliseconds.
		keyLimit = lookupIntLevel((byte) (GameScreen.value + 1), keyCountTable, keyTable);
		keyPos = 0;
		keyRepeatCount = 0;
	}

	/**
	 * Colour j1 fills the whole rectangle and colour k1 fills it inset by i1 on every side; (0,
	 * 40, 128, 24) with border 2 leaves the inner area (2, 42, 124, 20).
	 */
	static final void drawBorderedRect(int i, int j, int k, int l, int i1, int j1, int k1) {
		GameScreen.graphics.setColor(j1);
		GameScreen.graphics.fillRect(i, j, k, l);
		GameScreen.graphics.setColor(k1);
		GameScreen.graphics.fillRect(i + i1, j + i1, k - (i1 << 1), l - (i1 << 1));
	}

	/**
	 * Like digitKeyName, plus * (0x800) and # (0x400).
	 */
	static final String readKeyName() {
		String s = "";
		if ((GameScreen.keyState & 1) != 0) {
			s = "0";
		} else if ((GameScreen.keyState & 2) != 0) {
			s = "1";
		} else if ((GameScreen.keyState & 4) != 0) {
			s = "2";
		} else if ((GameScreen.keyState & 8) != 0) {
			s = "3";
		} else if ((GameScreen.keyState & 0x10) != 0) {
			s = "4";
		} else if ((GameScreen.keyState & 0x20) != 0) {
			s = "5";
		} else if ((GameScreen.keyState & 0x40) != 0) {
			s = "6";
		} else if ((GameScreen.keyState & 0x80) != 0) {
			s = "7";
		} else if ((GameScreen.keyState & 0x100) != 0) {
			s = "8";
		} else if ((GameScreen.keyState & 0x200) != 0) {
			s = "9";
		} else if ((GameScreen.keyState & 0x800) != 0) {
			s = "*";
		} else if ((GameScreen.keyState & 0x400) != 0) {
			s = "#";
		}
		if (s.equals("") && keyRepeatCount > 0) {
			keyRepeatCount--;
		} else if (!s.equals("")) {
			keyRepeatCount = 6;
		}
		return s;
	}

	/**
	 * Shows the keys entered, with a caret blinking two frames in four.
	 */
	static final void drawKeyEntry() {
		String s = joinKeyEntries();
		GameScreen.topSprites[2].setPalette(0);
		GameScreen.topSprites[2].drawText(GameScreen.graphics, s, 116, 46, 24);
		if ((frameTick & 3) < 2) {
			GameScreen.graphics.setColor(0xffffff);
			GameScreen.graphics.drawLine(114, 59, 121, 59);
		}
	}

	/**
	 * Drawing also advances the key game. Step 4 shows the code with a shrinking bar for 12 frames
	 * and then requests step 5, which keeps the code visible until frameTick passes keyLimit / 80
	 * and then requests step 9, where the code is hidden and the entry shown. These steps
	 * therefore only advance while frames are drawn.
	 */
	static final void drawKeyRound() {
		String s = "";
		drawBorderedRect(0, 40, 128, 24, 2, 0xa49b9b, 0x282828);
		if (GameScreen.bonusTimer == 5 || GameScreen.bonusTimer == 4) {
			GameScreen.topSprites[2].setPalette(0);
			GameScreen.topSprites[2].drawText(GameScreen.graphics, keyAnswer, 66, 46, 1);
		}
		switch (GameScreen.bonusTimer) {
			case 4:
				s = GameScreen.readString(GameScreen.textBytes, 279);
				if (frameTick <= 12) {
					// Bar width over the 12 intro frames; frame 6 gives 128 - 128 * 480 / 1000 =
					// 67.
					int i = 128 - 128 * frameTick * 80 / 1000;
					GameScreen.setGradient(GameScreen.paletteA[3], GameScreen.paletteC[3], 0, i, 17, 21, 1);
					GameScreen.drawGradientLines();
				} else {
					setNextScene(5);
				}
				break;

			case 5:
				s = GameScreen.readString(GameScreen.textBytes, 279);
				if (frameTick <= keyLimit / 80) {
					break;
				}
				GameScreen.holdTime = 0;
				setNextScene(9);
				break;

			case 7:
			case 8:
			case 9:
				GameScreen.topSprites[2].setPalette(1);
				drawKeyEntry();
				s = GameScreen.readString(GameScreen.textBytes, 280);
				break;
		}
		drawCenteredBanner(s, 98, 26);
	}

	public static final void runKeyStep(int event) {
		if (event == 0) {
			GameScreen.intCache = new int[2];
			GameScreen.startRound();
			try {
				keyEntered = new String[8];
				keyCountTable = ScreenStates.readResourceBytes("/levels.dat", 2700, 12);
				keyCountTable2 = ScreenStates.readResourceBytes("/levels.dat", 2712, 12);
				keyTable = ScreenStates.readResourceInts("/levels.dat", 2724, 12);
				keyFlagTable = ScreenStates.readResourceBytes("/levels.dat", 2772, 12);
			} catch (Exception exception2) {
				System.out.println("levels.dat not found");
			}
			GameScreen.intCache[0] = 0;
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			GameScreen.bonusTimer = GameScreen.nextStep;
			frameTick++;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				// Step 3 builds the code, drawKeyRound advances steps 4 and 5, and 9 reads keys.
				switch (GameScreen.bonusTimer) {
					case 3:
						GameScreen.intCache[1] = GameScreen.value * 9 / 100;
						setupKeyRound();
						setNextScene(4);
						break;

					case 9:
						checkKeySequence();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(6);
			if (GameScreen.bonusTimer > 2) {
				drawKeyRound();
			}
			runSceneFrame();
		}
		if (event == 3) {
			keyEntered = null;
			keyCountTable = null;
			keyCountTable2 = null;
			keyTable = null;
			keyFlagTable = null;
		}
	}

	static final void updatePairRound() {
		GameScreen.updateSelection(0, pairOrder.length);
		if (GameScreen.cheat) {
			GameScreen.handleKeyStep(7);
		}
		if ((GameScreen.keyState & 0x40020) != 0) {
			// Correct when the chosen swatch has the colour of the asked-for bar.
			if (pairOrder[GameScreen.selection] == pairColorIdx[pairSelected]) {
				GameScreen.updateRound(true);
				setNextScene(7);
			} else {
				GameScreen.updateRound(false);
				setNextScene(8);
			}
		}
		// The phase advances by the frame's share of a pass: 50 ms of a 2000 ms period adds
		// makeFixed(50, 2000) = 1638, a fortieth of a turn.
		pairOffset += makeFixed((int) GameScreen.frameDelta, pairPeriod);
		while (pairOffset > fullTurn) {
			pairOffset -= fullTurn;
		}
		int i = intToFixed(128);
		int j = intToFixed(128);
		for (int k = 0; k < pairCount; k++) {
			// Each bar's phase is its start plus the offset in its direction, wrapped into [0,
			// fullTurn); scaling by 128 gives pixels, so start 0.5, offset 0.25 and speed -1 give
			// 0.25, x 32.
			int l = pairStart[k] + pairOffset * pairSpeed[k];
			for (; l >= fullTurn; l -= fullTurn)
				;
			for (; l < 0; l += fullTurn)
				;
			int l1 = pairEnd[k];
			if (pairAxis[k] == 0) {
				pairPos[k][0] = fixedToInt(fixedMultiply(i, l));
				pairPos[k][1] = fixedToInt(fixedMultiply(j, l1));
			} else {
				pairPos[k][0] = fixedToInt(fixedMultiply(i, l1));
				pairPos[k][1] = fixedToInt(fixedMultiply(j, l));
			}
		}

	}

	static final void setupPairRound() {
		GameScreen.holdTime = 0;
		pairCount = GameScreen.randomInt(2, pairFillColors.length);
		pairCount = lookupByteLevel((byte) (GameScreen.value + 1), pairMinTable, pairMaxTable);
		pairFlip = GameScreen.randomInt(0, 1) == 0;
		pairPos = new int[pairCount][2];
		pairSizes = new int[pairCount][2];
		pairColorIdx = new int[pairCount];
		pairOrder = new int[pairCount];
		pairStart = new int[pairCount];
		pairEnd = new int[pairCount];
		pairAxis = new int[pairCount];
		pairSpeed = new int[pairCount];
		// byte0 is the bar size in percent; sizes are drawn within 2 points either side, so 20
		// gives 18 to 22 percent.
		byte byte0 = lookupByteLevel((byte) (GameScreen.value + 1), pairMinTable, pairTable);
		pairPeriod = 100 * lookupByteLevel((byte) (GameScreen.value + 1), pairMinTable, pairTable2);
		int ai[][] =
		{
			{
				makeFixed(byte0 - 2, 100), makeFixed(byte0 + 2, 100)
			}, {
				makeFixed(byte0 - 2, 100), makeFixed(byte0 + 2, 100)
			}
		};

		int l = fixedDivide(intToFixed(128), intToFixed(128));
		ai[0][0] = fixedMultiply(ai[0][0], l);
		ai[0][1] = fixedMultiply(ai[0][1], l);
		for (int i1 = 0; i1 < pairCount; i1++) {
			pairSizes[i1][0] = GameScreen.randomInt(ai[0][0], ai[0][1]);
			pairSizes[i1][1] = GameScreen.randomInt(ai[1][0], ai[1][1]);
			// The first bar gets a random phase, axis, fixed coordinate and direction.
			if (i1 == 0) {
				pairStart[i1] = GameScreen.randomInt(0, fullTurn);
				pairAxis[i1] = GameScreen.randomInt(0, 1);
				pairEnd[i1] = pickPairPosition(pairAxis[i1]);
				pairSpeed[i1] = GameScreen.randomInt(0, 1) == 0 ? 1 : -1;
			} else {
				// Later bars start as a copy of the previous one on the other axis, sometimes
				// running the other way round from the same point.
				pairEnd[i1] = pairEnd[i1 - 1];
				pairAxis[i1] = (pairAxis[i1 - 1] + 1) % 2;
				pairStart[i1] = pairStart[i1 - 1];
				pairSpeed[i1] = pairSpeed[i1 - 1];
				if (GameScreen.randomInt(0, 1) == 0) {
					int j1 = fullTurn - (pairEnd[i1] - pairStart[i1]);
					pairStart[i1] = pairEnd[i1] - j1;
					pairSpeed[i1] *= -1;
				}
				boolean flag1 = true;
				int j2 = 0;
				int l2 = 0;
				// Up to 100 tries for a fixed coordinate that keeps clear of bars on the same axis
				// by their combined sizes across the motion; after that the last try is kept.
				while (flag1 && ++l2 <= 100) {
					flag1 = false;
					j2 = pickPairPosition(pairAxis[i1]);
					for (int j3 = 0; j3 < i1; j3++) {
						if (pairAxis[i1] != pairAxis[j3]) {
							continue;
						}
						int k3 = Math.abs(j2 - pairEnd[j3]);
						int i4 = (pairAxis[i1] + 1) % 2;
						if (k3 < pairSizes[i1][i4] + pairSizes[j3][i4]) {
							flag1 = true;
							break;
						}
					}

				}
				// Moving the fixed coordinate by k2 and the start by k2 with the sign set by both
				// directions keeps this bar and the previous one arriving at the point where their
				// paths cross at the same phase. With equal directions the start drops by k2 while
				// the coordinate rises by k2, and both arrival phases become end - start + k2.
				int k2 = j2 - pairEnd[i1];
				pairEnd[i1] += k2;
				pairStart[i1] -= k2 * pairSpeed[i1] * pairSpeed[i1 - 1];
				// Both values are wrapped into [0, fullTurn).
				pairStart[i1] = pairStart[i1] % fullTurn;
				for (; pairStart[i1] < 0; pairStart[i1] += fullTurn)
					;
				pairEnd[i1] = pairEnd[i1] % fullTurn;
				for (; pairEnd[i1] < 0; pairEnd[i1] += fullTurn)
					;
			}
			// Redraws the colour until it differs from every earlier bar.
			boolean flag2 = true;
			while (flag2) {
				pairColorIdx[i1] = GameScreen.randomInt(0, pairFillColors.length - 1);
				flag2 = false;
				for (int l3 = 0; l3 < i1; l3++) {
					if (pairColorIdx[i1] == pairColorIdx[l3]) {
						flag2 = true;
						break;
					}
				}
			}

			pairOrder[i1] = pairColorIdx[i1];
		}

		// Twenty random swaps shuffle the swatch order.
		for (int k1 = 0; k1 < 20; k1++) {
			int i2 = GameScreen.randomInt(0, pairCount - 1);
			int i3 = GameScreen.randomInt(0, pairCount - 1);
			int j4 = pairOrder[i2];
			pairOrder[i2] = pairOrder[i3];
			pairOrder[i3] = j4;
		}

		pairSelected = !pairFlip ? 0 : pairCount - 1;
		pairOffset = 0;
		// The cursor starts on the middle swatch.
		GameScreen.selection = pairOrder.length / 2;
	}

	/**
	 * Fixed coordinate for a new bar: horizontal movers (axis 0) keep y between 0.20 and about
	 * 0.59 of the screen, vertical movers keep x between 0.05 and 0.95.
	 */
	static final int pickPairPosition(int i) {
		if (i == 0) {
			return GameScreen.randomInt(barMin + barMargin, barMax - barMargin);
		} else {
			return GameScreen.randomInt(centerMin + barMargin, centerMax - barMargin);
		}
	}

	static final void drawPairRound() {
		// Band for horizontal movers: y from 19 to 81 (0.15 and 0.64 of 128), outlined and clipped
		// so bars stay inside it.
		int l = fixedToInt(fixedMultiply(barMin, intToFixed(128)));
		int i1 = fixedToInt(fixedMultiply(barMax, intToFixed(128)));
		GameScreen.graphics.setColor(0xffffff);
		GameScreen.graphics.drawRect(0, l, 127, i1 - l - 1);
		GameScreen.graphics.setClip(0, l, 128, i1 - l);
		GameScreen.graphics.clipRect(0, l, 128, i1 - l);
		for (int j1 = 0; j1 < pairCount; j1++) {
			int k1 = pairPos[j1][0];
			int l1 = pairPos[j1][1];
			int i2 = fixedToInt(fixedMultiply(pairSizes[j1][0], intToFixed(128)));
			int j2 = fixedToInt(fixedMultiply(pairSizes[j1][1], intToFixed(128)));
			// Bars are at least 10 pixels tall; the gradient step is a tenth of the height.
			if (j2 < 10) {
				j2 = 10;
			}
			GameScreen.setGradient(pairFillColors[pairColorIdx[j1]], pairEdgeColors[pairColorIdx[j1]], k1 - i2 / 2, k1 + i2 / 2, l1 - j2 / 2, l1 + j2 / 2, j2 / 10);
			GameScreen.drawGradientLines();
		}
		GameScreen.graphics.setClip(0, 0, 128, 128);
		GameScreen.graphics.clipRect(0, 0, 128, 128);
		String s;
		if (pairFlip) {
			s = GameScreen.readString(GameScreen.textBytes, 262);
		} else {
			s = GameScreen.readString(GameScreen.textBytes, 263);
		}
		drawBanner(s, 93);
		// Swatches are spaced 85 / count apart, each min(spacing - 10, 12) in size, centred on x
		// 64 around y 114; three bars give spacing 28, size 12 and left edges 30, 58 and 86.
		int k2 = 85 / pairCount;
		int l2;
		int i4 = l2 = Math.min(k2 - 10, 12);
		int k3 = 64 - k2 * (pairCount - 1) / 2 - l2 / 2;
		int j3 = 114 - i4 / 2;
		for (int l3 = 0; l3 < pairCount; l3++) {
			GameScreen.setGradient(pairFillColors[pairOrder[l3]], pairEdgeColors[pairOrder[l3]], k3, k3 + l2, j3, j3 + i4, i4 / 10);
			GameScreen.drawGradientLines();
			if (GameScreen.selection == l3) {
				GameScreen.graphics.setColor(0xffffff);
				GameScreen.graphics.drawRect(k3 - 3, j3 - 3, l2 + 6 - 1, i4 + 6 - 1);
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.drawRect(k3 - 3 + 1, j3 - 3 + 1, l2 + 6 - 3, i4 + 6 - 3);
			}
			k3 += k2;
		}

	}

	public static final void runPairStep(int event) {
		if (event == 0) {
			GameScreen.intCache = new int[2];
			GameScreen.startRound();
			try {
				pairMinTable = ScreenStates.readResourceBytes("/levels.dat", 1200, 100);
				pairMaxTable = ScreenStates.readResourceBytes("/levels.dat", 1300, 100);
				pairTable = ScreenStates.readResourceBytes("/levels.dat", 1400, 100);
				pairTable2 = ScreenStates.readResourceBytes("/levels.dat", 1500, 100);
			} catch (Exception exception2) {
				// A failed table read is rethrown here, while the other games catch it and go on.
				throw new RuntimeException("levels.dat not found");
			}
			GameScreen.intCache[0] = 0;
			GameScreen.setRecord(2, 0);
			sceneTimer = 3999;
		}
		if (event == 1) {
			// Pair flow: 3 builds the bars, 5 moves on to 9, and 9 runs the motion and takes the
			// choice.
			GameScreen.bonusTimer = GameScreen.nextStep;
			advanceScene();
			boolean flag = updateScene();

			if (!flag) {
				switch (GameScreen.bonusTimer) {
					case 3:
						GameScreen.intCache[1] = GameScreen.value * 9 / 100;
						setupPairRound();
						setNextScene(5);
						break;

					case 5:
						setNextScene(9);
						break;

					case 9:
						updatePairRound();
						break;
				}
			}
		}
		if (event == 2) {
			drawHeader(7);
			if (GameScreen.bonusTimer > 2) {
				drawPairRound();
			}
			runSceneFrame();
		}
		if (event == 3) {
			pairMinTable = null;
			pairMaxTable = null;
			pairTable = null;
			pairTable2 = null;
			pairPos = null;
			pairSizes = null;
			pairColorIdx = null;
			pairOrder = null;
			pairStart = null;
			pairEnd = null;
			pairSpeed = null;
			pairAxis = null;
			BitmapFont.collectGarbage();
		}
	}

	// 16.16 fixed-point helpers
	public static final int fixedToInt(int fixed) {
		// Arithmetic shift floors, so negative values round down: -1.5 (-98304) gives -2.
		return fixed >> 16;
	}

	/**
	 * Only whole numbers from -32768 to 32767 fit in 16.16 without overflow.
	 */
	public static final int intToFixed(int whole) {
		return whole << 16;
	}

	/**
	 * Builds the fraction numerator/denominator in 16.16. For example, makeFixed(64, 100) gives
	 * 41943, which is about 0.64.
	 */
	public static final int makeFixed(int numerator, int denominator) {
		return fixedDivide(intToFixed(numerator), intToFixed(denominator));
	}

	/**
	 * The 64-bit product holds the intermediate 32.32 value: 0.5 * 0.5 is 32768 * 32768 >> 16 =
	 * 16384, that is 0.25.
	 */
	public static final int fixedMultiply(int a, int b) {
		long product = (long) a * b;
		return (int) (product >> 16);
	}

	/**
	 * Shifting the dividend up 32 bits before dividing and 16 back afterwards keeps the fraction,
	 * giving a / b in 16.16; a zero b throws ArithmeticException.
	 */
	public static final int fixedDivide(int a, int b) {
		return (int) (((long) a << 32) / b >> 16);
	}
}
