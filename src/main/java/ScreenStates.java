/*
 * Screen handlers for a game drawn into a 128-by-128 area, plus colour-gradient and
 * resource-reading helpers. Each public ...State(int event) method takes 0 to set its screen up, 1
 * to update it, 2 to paint it and 3 to clean up. Handlers move between screens by putting screen
 * ids in GameScreen's 32-slot queue with queueKey or queueKeyFront and then calling
 * GameScreen.hasKey. They share scratch data through GameScreen.intCache, stringCache and
 * nextStep, and most updates copy nextStep into bonusTimer so that paint draws the step the last
 * update ran. A confirmation screen takes its message id from nextScreenId and leaves the answer
 * in pendingAction for the screen that queued it. Saved data sits in GameScreen.saveData: best
 * scores as 4-byte ints from 161, up to eight 5-byte history entries from 257 with their count at
 * 302, and rank bytes from 312.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so each screen's state stays in these fields between handler calls and
 * between visits, unless an event-0 branch resets it.
 */
public final class ScreenStates
{
    // ========== Scene being loaded ==========
    public static int sceneType;

    // ========== Stage whose resources were loaded last ==========
    public static int lastLevel;
    /**
     * Read in pairs by loadingState: entry stage*2 becomes GameScreen.highlightColor and entry
     * stage*2+1 becomes boxColor, so stage 2 uses entries 4 and 5.
     */
    public static int[] colorPalette =
    {
        14572386, 16433861, 8815639, 15855131,
        2126140,  6879386,  10642074, 16556272,
    };

    /**
     * Update counter for unloadState only; its event 0 resets it and its event 1 advances after a
     * few updates.
     */
    public static int frameCounter;

    // ========== Cheat key sequence ==========
    static int keyState;
    /**
     * keyState value once all four steps of the main-menu key sequence have matched; it equals
     * keyPatterns[4].
     */
    static int keyMask = 15;
    /**
     * Key bit each step of the sequence must see; the matching loop runs steps 1 to 4, so entry 0
     * is never read.
     */
    static int[] keyBits =
    {
        2, 2, 8, 64, 512
    };
    /**
     * Progress value after each matched step: step n is accepted only when keyState masked with
     * keyPatterns[n] equals keyPatterns[n-1], and then keyState becomes keyPatterns[n].
     */
    static int[] keyPatterns =
    {
        0, 1, 3, 7, 15
    };
    /**
     * Paints left to show the cheat on/off text; set to 10 when the cheat toggles and counted down
     * by each main-menu paint.
     */
    static int cheatTimer = 0;

    // ========== Pause menu state ==========
    public static boolean menuReady;
    /**
     * The six pause-menu row labels; built on the pause screen's event 0 and set to null on its
     * event 3.
     */
    public static String[] menuLabels;

    // ========== Version info ==========
    public static final String versionTag = new StringBuffer().append(GloftMBRC.instance.getAppProperty("MIDlet-Version")).append("|").toString();

    // ========== Level palette ==========
    public static int[] levelColors =
    {
        44530, 11067896, 15539236, 16754572,
        16750848, 16776405, 3979384, 12448438,
        8323199, 16711935, 0
    };

    // ========== Shared state ==========
    public static int savedChoice;
    /**
     * Time spent on the first page of the sound prompt, added up from GameScreen.frameDelta; the
     * page turns once it passes 3000.
     */
    public static int elapsedMs;
    /**
     * Written by the sound prompt's paint from drawScrollingText's result and read by its next
     * update to end the first page early.
     */
    public static boolean pageDone;
    /**
     * Sound prompt page: 0 while the scrolling text shows, 1 while the two-way choice shows.
     */
    public static int pageState;
    /**
     * Choice left by the sound prompt; titleState turns GameScreen.soundEnabled off when it is 1.
     */
    public static int exitFlag;
    /**
     * Text ids of the prompt question and its two answers; bootState sets them to 74, 75 and 76,
     * and a question id of 74 makes the prompt preselect option 1.
     */
    public static int messageIndex;
    public static int messageIndex2;
    public static int messageIndex3;
    /**
     * Stage-info screen state: [0] stage 0–3, [1] sub-stage 0–1, [2] cleared on each change, [3]
     * active row (0 stage, 1 sub-stage), [4] measured width of the active text.
     */
    public static int[] menuSelection;
    public static String[] menuTexts;
    /**
     * Records screen state in the same layout as menuSelection, except that [4] holds the text
     * width plus 14.
     */
    public static int[] menuSelectionRow;
    public static String[] screenTexts;
    /**
     * Answer from the confirmation screen: 0 none, 1 for touch state 1, 2 for touch state 2.
     * Screens that queue it test this on return and set it back to 0.
     */
    public static int pendingAction;
    /**
     * Text id the confirmation screen shows: 125 and 126, 127 from the menus, 128 from options.
     */
    public static int nextScreenId;

    // ========== Per-stage tints ==========
    static int frameTicks;
    /**
     * Set by the title paint after more than five paints; the title update ignores input until
     * then.
     */
    static boolean introDone;
    /**
     * Top gradient colour for stages 0–3, with index 4 as the fallback; levelTintsB holds the
     * matching bottom colours. The same values also appear in loadingState's stage switch.
     */
    static int[] levelTintsA =
    {
        16376288, 16377803, 13434850, 15523580, 12254207
    };
    static int[] levelTintsB =
    {
        15557710, 12290841,  445573, 13392636, 3187197
    };

    /**
     * Main-menu step that back returns to from the level list: 8 for the sub-stage list, or 2
     * after a random pick.
     */
    static int pendingScreen;
    /**
     * Horizontal pixel shift of the carousel icons; set to ±29 on a move and halved back toward 0
     * on each update without a move.
     */
    static int scrollOffset;
    /**
     * Carousel position 0–4; 0–3 pick a stage and 4 picks a random stage and sub-stage.
     */
    static int selectedMode = 1;
    /**
     * Level id built as 15 + stage*2 + subStage, so 15–22; queued when a game starts and used to
     * pick the level-list title.
     */
    static int selectedStageId;
    /**
     * Set when the pause update handles a dialog answer, so the next pause paint draws nothing
     * once and clears it.
     */
    static boolean needsRedraw;
    /**
     * Statistics labels and values, filled in index pairs by statsState's event 0 and drawn row by
     * row on the stats page.
     */
    static String[] statLabels;
    static String[] statValues;
    /**
     * Incremented on every statistics update.
     */
    static int levelCount;
    /**
     * Rating row from the newest history average, computed as (average + 1) / 5 - 1; negative when
     * the average is below 4.
     */
    static int maxSlot;
    /**
     * Average byte of the newest history entry, read when the statistics screen opens.
     */
    static int latestScore;
    /**
     * Statistics step as of the last update; its paint switches on this rather than on bonusTimer.
     */
    static int currentSubState;
    /**
     * Best score stored for the level just played, read before the new score is compared with it.
     */
    static int requiredScore;
    /**
     * True from the score chart's event 0 until its paint plays the rating sound once at step 4.
     */
    static boolean chartPending;
    /**
     * Lowest and highest of the four stage results, found on the score chart's event 0.
     */
    static int minScore;
    static int maxScore;
    /**
     * Rating rows from the current and previous averages, (value + 1) / 5 - 1, recomputed on each
     * score chart paint.
     */
    static int maxRow;
    static int scoreRow;
    static int scratchIndex;
    /**
     * Rating text offset 0–19 stepped by left/right on score chart step 4 while the cheat is on.
     */
    static int cheatCursor;

    // ========== Gradient state ==========
    static int startR;
    static int startG;
    static int startB;
    /**
     * Colour channels here are stored multiplied by 256, so a red of 200 is kept as 51200 and each
     * band's delta keeps eight fractional bits.
     */
    static int endR;
    static int endG;
    static int endB;
    /**
     * Band height in pixels; a flag of 0 becomes 1.
     */
    static int stepSize;
    /**
     * Horizontal span of every band, from clipLeft up to but not including clipRight.
     */
    static int clipLeft;
    static int clipRight;
    static int fromY;
    static int toY;
    /**
     * Number of bands the colour change is spread over, (toY - fromY) / stepSize; it is used as a
     * divisor, so the span must be at least one band tall.
     */
    static int stepCount;
    /**
     * Per-band change of each scaled channel, (start - end) / stepCount; fillGradient subtracts
     * it, so the colour moves from the start toward the end colour.
     */
    static int deltaR;
    static int deltaG;
    static int deltaB;


    // ==== Loading screen ====

    public static final void loadingState(int event)
    {
        // Event 0 prepares the scene at the front of the screen queue. The middle layer and
        // colours are rebuilt only for scenes 6 and 8–12 or when the stage differs from lastLevel.
        // lastLevel changes only on event 3, so that test and this one see the same old value.
        if(event == 0)
        {
            // Read the scene being loaded
            sceneType = GameScreen.peekKey();

            if(sceneType == 6 || lastLevel != GameScreen.stage || (sceneType >= 8 && sceneType <= 12))
            {
                // Scenes 6 and 8–12 share one middle-layer entry and a fixed boxColor; only scene
                // 8 gets its own highlightColor.
                if(sceneType == 6 || (sceneType >= 8 && sceneType <= 12))
                {
                    if(sceneType == 8)
                    {
                        GameScreen.midCount = 1;
                        // midData holds midCount pairs of ints, hence the shift: one entry needs
                        // two slots.
                        GameScreen.midData = new int[GameScreen.midCount << 1];
                        GameScreen.midData[0] = 8;
                        GameScreen.midData[1] = 1;

                        GameScreen.highlightColor = 5328205;
                        GameScreen.boxColor = 6858447;
                    }
                    else
                    {
                        GameScreen.midCount = 1;
                        GameScreen.midData = new int[GameScreen.midCount << 1];
                        GameScreen.midData[0] = 8;
                        GameScreen.midData[1] = 1;

                        GameScreen.highlightColor = 16089387;
                        GameScreen.boxColor = 6858447;
                    }
                }
                else if(GameScreen.stage < 5)
                {
                    // Other scenes on stages 0–4 get the same middle-layer entry plus that stage's
                    // gradient pair from the switch below.
                    GameScreen.midCount = 1;
                    GameScreen.midData = new int[GameScreen.midCount << 1];
                    GameScreen.midData[0] = 8;
                    GameScreen.midData[1] = 1;

                    switch(GameScreen.stage)
                    {
                        case 0:
                            GameScreen.backgroundTop = 16376288;
                            GameScreen.backgroundBottom = 15557710;
                            break;
                        case 1:
                            GameScreen.backgroundTop = 16377803;
                            GameScreen.backgroundBottom = 12290841;
                            break;
                        case 2:
                            GameScreen.backgroundTop = 13434850;
                            GameScreen.backgroundBottom = 445573;
                            break;
                        case 3:
                            GameScreen.backgroundTop = 15523580;
                            GameScreen.backgroundBottom = 13392636;
                            break;
                        case 4:
                            GameScreen.backgroundTop = 12254207;
                            GameScreen.backgroundBottom = 3187197;
                            break;
                    }

                    // Stage 1, for example, reads colorPalette entries 2 and 3.
                    GameScreen.highlightColor = colorPalette[GameScreen.stage << 1];
                    GameScreen.boxColor = colorPalette[(GameScreen.stage << 1) + 1];
                }
            }

            // Load resources for this screen
            switch(sceneType)
            {
                case 2:
                    // Scene 2 is the only case that fills topData and soundData; topData holds six
                    // pairs (twelve ints) and soundData one pair.
                    GameScreen.topCount = 6;
                    GameScreen.topData =
                        new int[] {
                        1, 1, 2, 7, 3,
                        3, 4, 1, 5, 1, 6, 1
                    };
                    GameScreen.soundCount = 2;
                    GameScreen.soundData =
                        new int[] {
                        17, 7
                    };
                    break;
                case 3:
                    // stageData holds stageCount pairs as well. Scene 3 and several other cases
                    // also clear GameScreen.loaded.
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        0, 1
                    };
                    GameScreen.loaded = false;
                    break;
                case 5:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        18, 1
                    };

                    // objTable and soundPriority are parallel arrays of length cacheCount. Java
                    // zero-fills new int arrays, so any slot not assigned here holds 0 in both.
                    GameScreen.cacheCount = 1;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 10;
                    GameScreen.soundPriority[0] = 0;
                    GameScreen.loaded = false;
                    break;
                case 6:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        9, 1
                    };

                    // Scene 6 allocates four slots and assigns 0, 1 and 3, so slot 2 stays 0.
                    GameScreen.cacheCount = 4;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 10;
                    GameScreen.soundPriority[0] = 3;
                    GameScreen.objTable[1] = 28;
                    GameScreen.soundPriority[1] = 0;
                    GameScreen.objTable[3] = 29;
                    GameScreen.soundPriority[3] = 2;
                    break;

                case 8:
                    // Scenes 8, 9 and 10 load identical tables: one stage pair and a two-slot
                    // cache with only slot 0 set.
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        9, 1
                    };

                    GameScreen.cacheCount = 2;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 28;
                    GameScreen.soundPriority[0] = 0;
                    break;
                case 9:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        9, 1
                    };

                    GameScreen.cacheCount = 2;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 28;
                    GameScreen.soundPriority[0] = 0;
                    break;
                case 10:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        9, 1
                    };

                    GameScreen.cacheCount = 2;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 28;
                    GameScreen.soundPriority[0] = 0;
                    break;
                case 13:
                    // Scene 13 loads two stage pairs and leaves the cache tables as they were.
                    GameScreen.stageCount = 2;
                    GameScreen.stageData =
                        new int[] {
                        19, 1, 20, 3
                    };
                    break;

                case 14:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        9, 1, -1, 1
                    };

                    GameScreen.cacheCount = 8;
                    GameScreen.objTable = new int[GameScreen.cacheCount];
                    GameScreen.soundPriority = new int[GameScreen.cacheCount];
                    GameScreen.objTable[0] = 28;
                    GameScreen.soundPriority[0] = 0;
                    break;
                case 15:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        16, 1
                    };
                    break;
                case 16:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        11, 1
                    };
                    break;
                case 17:
                    // Scene 17 loads two stage pairs; the cache table is replaced below because 17
                    // is in 15–22.
                    GameScreen.stageCount = 2;
                    GameScreen.stageData =
                        new int[] {
                        13, 31, 14, 1
                    };
                    break;
                case 18:
                case 22:
                    // Scenes 18 and 22 load no stage resources, but since they fall in 15–22 they
                    // still get the 15-slot cache table below.
                    GameScreen.stageCount = 0;
                    GameScreen.stageData = new int[0];
                    break;
                case 19:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        15, 15
                    };
                    break;
                case 20:
                    GameScreen.stageCount = 1;
                    GameScreen.stageData =
                        new int[] {
                        12, 1
                    };
                    break;
                case 21:
                    GameScreen.stageCount = 0;
                    GameScreen.stageData = new int[0];
                    break;
                case 55:
                    GameScreen.loaded = false;
                    break;
                // Scene 55 and any scene without a case only clear loaded and keep the tables from
                // the previous load.
                default:
                    GameScreen.loaded = false;
                    break;
            }

            // Scenes 15–22 are the level ids the menus build as 15 + stage*2 + subStage. They
            // replace whatever cache table the switch set with a 15-slot one; slots 7–10, 12 and
            // 14 stay 0. Any playing sound is stopped.
            if(sceneType >= 15 && sceneType <= 22)
            {
                GameScreen.cacheCount = 15;
                GameScreen.objTable = new int[GameScreen.cacheCount];
                GameScreen.soundPriority = new int[GameScreen.cacheCount];
                GameScreen.objTable[0] = 21;
                GameScreen.soundPriority[0] = 13;
                GameScreen.objTable[1] = 22;
                GameScreen.soundPriority[1] = 12;
                GameScreen.objTable[2] = 23;
                GameScreen.soundPriority[2] = 14;
                GameScreen.objTable[3] = 24;
                GameScreen.soundPriority[3] = 3;
                GameScreen.objTable[4] = 25;
                GameScreen.soundPriority[4] = 4;
                GameScreen.objTable[5] = 26;
                GameScreen.soundPriority[5] = 11;
                GameScreen.objTable[6] = 27;
                GameScreen.soundPriority[6] = 11;
                GameScreen.objTable[11] = 28;
                GameScreen.soundPriority[11] = 10;
                GameScreen.objTable[13] = 29;
                GameScreen.soundPriority[13] = 9;
                GameScreen.stopSound();
            }
        }

        if(event == 1)
        {

            // tickLoad is polled once per update, and hasKey moves to the next queued screen only
            // on the update where it returns true.
            if(GameScreen.tickLoad())
            {
                // Loading finished: move to the next scene
                GameScreen.hasKey();
            }
        }

        if(event == 2)
        {
            // Reset touch state and draw the loading screen
            GameScreen.setTouch( -5,  -5);
            GameScreen.drawLoadingBar(GameScreen.graphics);
        }

        if(event == 3)
        {
            // Remember the stage whose resources are loaded
            if(sceneType == 6 || lastLevel != GameScreen.stage || (sceneType >= 8 && sceneType <= 12))
            {
                // lastLevel is updated on exit, not on entry, so the event-0 test and this one
                // agree. After this, unloadState sees a changed stage only if GameScreen.stage
                // moves again.
                lastLevel = GameScreen.stage;
            }

            BitmapFont.collectGarbage();
        }
    }

    // ==== Resource release ====

    public static final void unloadState(int event)
    {
        // Event 0 frees the shared resources. The middle-layer sprites and midData are dropped
        // only for scene 6 or after the stage has moved away from lastLevel. These are the cases
        // in which loadingState rebuilds midData, so a reload for the same stage keeps the layer.
        if(event == 0)
        {
            // Clear resources on exit
            GameScreen.clearResources();

            if(sceneType == 6 || lastLevel != GameScreen.stage)
            {
                // Clear cached image data
                for(int i = 0; GameScreen.midSprites != null && i < GameScreen.midSprites.length; i++)
                    if(GameScreen.midSprites[i] != null)
                        GameScreen.midSprites[i].cachedPixels = null;

                // Each sprite's cachedPixels is cleared before the array reference is dropped. The
                // null test in the loop condition lets this run when no sprites were ever created.
                GameScreen.midSprites = null;
                GameScreen.midData = null;
            }
            BitmapFont.collectGarbage();

            // Reset on every entry, so the update wait below always counts from zero.
            frameCounter = 0;
        }

        if(event == 1)
        {
            // The post-increment compares the old value: updates that see 0 to 4 wait, and the
            // sixth update, seeing 5, calls hasKey. Any later update while this screen is still
            // current calls it again.
            if(frameCounter++ >= 5)
                // Move to the next scene after a few frames
                GameScreen.hasKey();
        }
    }

    // ==== Boot ====

    public static final void bootState(int event)
    {
        if(event == 0)
        {
            // Text ids for the sound prompt
            messageIndex = 74;
            messageIndex2 = 75;
            messageIndex3 = 76;
            // Screens 55 and 5 are queued behind the current one and hasKey moves on; the 74
            // stored above makes soundPromptState preselect its option 1.
            GameScreen.queueKey(55, true);

            GameScreen.queueKey(5, true);

            GameScreen.hasKey();
        }
    }

    // ==== Splash ====

    public static final void splashState(int event)
    {
        if(event == 0) // Enter: initialize splash timing
        {
            // Track splash timer
            GameScreen.intCache = new int[1];
            // A new one-slot array, so the splash timer starts at 0 on every visit.
            GameScreen.intCache[0] = 0;
            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            // clipRect intersects the clip just set with the same rectangle, leaving exactly the
            // full 128-by-128 area.
            GameScreen.graphics.clipRect(0, 0, 128, 128);
        }

        if(event == 1) // Update: auto-advance after delay
        {
            // Accumulate elapsed frame time

            GameScreen.intCache[0] += GameScreen.frameDelta;

            // Advance to next screen after delay

            if(GameScreen.intCache[0] > 0xfa0)
            {
                // 0xfa0 is 4000 in frameDelta units. Once the total passes it, the time is added
                // again and the inner test also holds, so screen 2 is queued and hasKey advances
                // on that same update.
                GameScreen.intCache[0] += GameScreen.frameDelta;

                if(GameScreen.intCache[0] > 0xfa0)
                {
                    // Queue next screen
                    GameScreen.queueKey(2, true);

                    // Switch to queued screen

                    GameScreen.hasKey();
                }
            }
        }

        if(event == 2) // Paint: draw splash background
        {
            // Fill background with black
            GameScreen.graphics.setColor(0);
            // The splash is a black fill with frame 0 of stageSprites[0] centred at (64, 64).
            GameScreen.graphics.fillRect(0, 0, 128, 128);
            // Draw splash image
            GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, 64, 64, 0, 0, 0);
        }
    }

    // ==== Title ====

    public static final void titleState(int event)
    {
        if(event == 0) // Enter: start title sound
        {
            // Sound was declined at the prompt
            if(exitFlag == 1)

                GameScreen.soundEnabled = false;

            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);

            // Sound 0 starts on entry; the update handler stops it when a key ends the title.
            GameScreen.playSound(0, false);

            if(GameScreen.soundEnabled)
                System.currentTimeMillis();
        }

        if(event == 1) // Update: wait for input to skip
        {
            // Skip title on input
            if(introDone && ((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
            {
                GameScreen.stopSound();
                // Advance to next screen

                GameScreen.queueKey(6, true);

                GameScreen.hasKey();
            }
        }

        if(event == 2) // Paint: draw title screen
        {
            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);
            // Draw title background
            GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 0, 64, 64, 0, 0, 0);
            // Allow skipping after short delay
            if(frameTicks > 5)
                introDone = true;
            GameScreen.topSprites[1].setPalette(0);

            GameScreen.drawBlinkSprite(GameScreen.topSprites[1], 64, 111, 17);

            frameTicks++;
        }
    }

    // ==== Helper: apply stage color set ====

    static final void applyStageColors()
    {
        // Default to last palette entry
        GameScreen.backgroundTop = levelTintsA[4];
        // Index 4 is the fallback for stage 4, for 5 (the menus) and for -1; stages 0–3 overwrite
        // it with their own pair. Stage 2, for example, gives 13434850 on top and 445573 at the
        // bottom.
        GameScreen.backgroundBottom = levelTintsB[4];
        // Update palette from current stage id
        if(GameScreen.stage >= 0 && GameScreen.stage < 4)
        {
            GameScreen.backgroundTop = levelTintsA[GameScreen.stage];
            GameScreen.backgroundBottom = levelTintsB[GameScreen.stage];
        }
    }

    // ==== Helper: level-to-stage index ====

    static final int levelToIndex(int levelId)
    {
        // Inverts the level id formula 15 + stage*2 + subStage used by the menus: ids 15–22 pair
        // off to stages 0–3, so 19 and 20 both give 2. Any other id gives 5, the stage index the
        // menus use for their backgrounds.
        switch(levelId)
        {
            case 15:
            case 16:
                return 0;
            case 17:
            case 18:
                return 1;
            case 19:
            case 20:
                return 2;
            case 21:
            case 22:
                return 3;
            default:
                return 5;
        }
    }

    // ==== Main menu ====

    public static final void mainMenuState(int event)
    {
        if(event == 0) // Enter: reset menu state
        {
            // New caches for the menu: intCache[0] will hold the first row of the two-row
            // scrolling window, and stringCache[3] to [9] the seven item labels.
            GameScreen.intCache = new int[3];
            GameScreen.stringCache = new String[12];
            // Reset to main menu step
            GameScreen.nextStep = 0;
            // Select all-stages for background
            GameScreen.stage = 5;
            // Both become 5, the index whose background and colours the menus use. Setting
            // lastLevel as well means the next loadingState sees a change for any real stage 0–4
            // and rebuilds that stage's layer.
            lastLevel = 5;
            GameScreen.setTouch( -5,  -3);
            GameScreen.logDate();

            GameScreen.playSound(0, false);

            if(GameScreen.soundEnabled)
                System.currentTimeMillis();
            // Free sprite cache between screens
            BitmapFont.collectGarbage();
        }

        if(event == 1) // Update: handle menu navigation
        {
            // Dispatch to current menu sub-screen

            GameScreen.bonusTimer = GameScreen.nextStep;

            // Touch input is sampled once per update before the switch, so every step reads the
            // same touchState.
            GameScreen.checkTouch();

            switch(GameScreen.bonusTimer)
            {
                // Step 0 rebuilds the seven-item menu on entry and whenever back returns here from
                // the carousel. It then moves to step 1 so the labels are read only once.
                case 0: // Main menu: build item list
                    GameScreen.setTouch( -5,  -3);
                    // History entries are five bytes starting at 257 and saveData[302] counts
                    // them, so this is byte 4 (the average) of the newest entry. With a count of 0
                    // it reads byte 261. Paint shows it beside the first item.
                    GameScreen.cursor = GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4];
                    GameScreen.setMenu(7, 0);
                    GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, 8);
                    GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, 9);
                    GameScreen.stringCache[5] = GameScreen.readString(GameScreen.textBytes, 10);
                    GameScreen.stringCache[6] = GameScreen.readString(GameScreen.textBytes, 12);
                    GameScreen.stringCache[7] = GameScreen.readString(GameScreen.textBytes, 13);
                    GameScreen.stringCache[8] = GameScreen.readString(GameScreen.textBytes, 17);
                    GameScreen.stringCache[9] = GameScreen.readString(GameScreen.textBytes, 124);
                    // The scroll window for items 2–6 starts at item 2, the first small row.
                    GameScreen.intCache[0] = 2;

                    GameScreen.nextStep = 1;
                    break;

                case 1: // Main menu: handle input
                    // Cheat key sequence
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                        for(int step = 1; step <= 4; step++)
                            if((((GameScreen.keyState | GameScreen.repeatKeyState) & keyBits[step]) != 0) && (keyState & keyPatterns[step]) == keyPatterns[step - 1])
                            {
                                // Trace: starting from 0, a key with bit 2 matches step 1 because
                                // (0 & 1) == 0, and keyState becomes 1. A key with bit 8 then
                                // matches step 2 because (1 & 3) == 1, giving 3; bit 64 gives 7
                                // and bit 512 gives 15. A key that fits no step leaves the
                                // progress as it was.
                                keyState = keyPatterns[step];
                                if(keyState == keyMask)
                                {
                                    // At 15 the cheat flips, the progress restarts from 0, and
                                    // cheatTimer shows the new state for ten paints.
                                    GameScreen.cheat = !GameScreen.cheat;
                                    keyState = 0;
                                    cheatTimer = 10;
                                }
                            }

                    // A positive pendingAction means the confirmation screen has just returned. An
                    // answer of 2 with the cursor on item 6 (question 125) clears bit 0 of
                    // GameScreen.flags. Any answer is consumed here, so it acts only once.
                    if(pendingAction > 0)
                    {
                        if(pendingAction == 2 && GameScreen.menuCursor == 6)
                            GameScreen.flags &= 0xfffffffe;
                        pendingAction = 0;
                        GameScreen.setTouch( -5,  -3);
                    }
                    else
                    {
                        // A confirm from updateMenu or a touch state of 2 both select the
                        // highlighted item, with the same click sound.
                        if(GameScreen.updateMenu() || GameScreen.touchState == 2)
                        {
                            GameScreen.playSound(3, false);
                            if(GameScreen.menuCursor == 0)
                            {
                                // Item 0 sets mode 0 and stage -1, sets timer 1 to 60, queues
                                // screen 7 and moves to it.
                                GameScreen.mode = 0;

                                GameScreen.stage = -1;
                                GameScreen.setTimer(1, 60);
                                GameScreen.queueKey(7, false);

                                GameScreen.hasKey();
                            }
                            else if(GameScreen.menuCursor == 1)
                            {
                                // Item 1 sets mode 1 and goes to the carousel through step 2,
                                // starting the carousel on stage 1.
                                GameScreen.mode = 1;
                                GameScreen.nextStep = 2;
                                selectedMode = 1;
                            }
                            else if(GameScreen.menuCursor == 2)
                            {
                                // Item 2 pushes screen 1000 to the front of the queue;
                                // historyChartState recognises 1000 at the front as a visit from
                                // this menu. savedChoice is reset so the statistics menu starts at
                                // row 0.
                                GameScreen.stage = -1;
                                GameScreen.queueKeyFront(1000);

                                savedChoice = 0;
                            }
                            else if(GameScreen.menuCursor == 3)
                                GameScreen.queueKeyFront(12);
                            else if(GameScreen.menuCursor == 4)
                                GameScreen.queueKeyFront(11);
                            else if(GameScreen.menuCursor == 5)
                                GameScreen.queueKeyFront(10);
                            else if(GameScreen.menuCursor == 6)
                            {
                                // Ask for confirmation before quitting
                                GameScreen.stage = 5;
                                // Quitting first shows confirmation text 125; the answer is
                                // handled by the pendingAction branch above on return.
                                nextScreenId = 125;
                                GameScreen.queueKeyFront(41);
                            }
                        }
                    }
                    break;
                case 2: // Start from the first stage
                    // Step 2 resets the carousel background to stage 0, sets its colours and touch
                    // mode, then hands over to step 3.
                    GameScreen.stage = 0;

                    applyStageColors();

                    GameScreen.setTouch( -2,  -3);

                    GameScreen.nextStep = 3;
                    break;
                case 3: // Stage carousel
                {
                    // Touch state 1 is back and returns to the item list without reading keys.
                    if(GameScreen.touchState == 1)
                    {
                        GameScreen.nextStep = 0;
                        break;
                    }
                    // Navigate right
                    if((GameScreen.keyState & 65600) != 0)
                    {
                        // A key in the 65600 mask moves 0→1→…→4→0 and starts the icons 29 pixels
                        // right of their rest position; the 32784 mask does the reverse.
                        if(++selectedMode > 4)
                            selectedMode = 0;
                        scrollOffset = 29;
                    }
                    else if((GameScreen.keyState & 32784) != 0)
                    {
                        scrollOffset = -29;
                        if(--selectedMode < 0)
                            selectedMode = 4;
                    }
                    else
                    {
                        // With no move the offset decays: 29 → 14 → 7 → 3 → 1 → 0. For negatives,
                        // >> rounds toward minus infinity, so the ++ is needed to reach 0: -29 →
                        // -14 → -6 → -2 → 0. Without it, -1 >> 1 would stay -1.
                        scrollOffset = scrollOffset >> 1;
                        if(scrollOffset < 0)
                            scrollOffset++;
                    }

                    // Only a key in the 0x40020 mask or touch state 2 confirms; otherwise this
                    // update ends here.
                    if((GameScreen.keyState & 0x40020) == 0 && GameScreen.touchState != 2)
                        break;
                    // Confirm: enter next screen
                    GameScreen.playSound(3, false);

                    int choice;
                    // Position 4 picks a random stage and sub-stage and skips the sub-stage list.
                    // Back from the level list then returns to step 2, which resets the carousel.
                    if((choice = selectedMode) == 4)
                    {
                        // Random stage and sub-stage
                        pendingScreen = 2;
                        // Masking with 65535 makes the random int non-negative before the
                        // remainder, so stage is 0–3 and subStage 0–1. Stage 2 with sub-stage 1,
                        // for example, gives level id 20.
                        GameScreen.stage = (GameScreen.random.nextInt() & 65535) % 4;
                        GameScreen.subStage = (GameScreen.random.nextInt() & 65535) % 2;

                        GameScreen.stringCache[1] = GameScreen.readString(GameScreen.textBytes, 35);
                        GameScreen.intCache[2] = 1;
                        selectedStageId =  (15 + GameScreen.stage * 2 + GameScreen.subStage);
                        GameScreen.nextStep = 10;
                    }
                    else
                    {
                        // A chosen stage goes to the sub-stage list, and back from the level list
                        // returns there.
                        pendingScreen = 8;
                        GameScreen.stage = choice;
                        GameScreen.intCache[2] = 0;
                        GameScreen.nextStep = 8;
                    }
                    applyStageColors();
                    break;
                }
                case 8: // Sub-stage list setup
                    // Two rows named by text ids stage*2 and stage*2+1, so stage 3 uses texts 6
                    // and 7. These are the same ids 0–7 that other screens get by subtracting 15
                    // from a level id.
                    GameScreen.setMenu(2, 0);
                    GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, GameScreen.stage * 2 + 0);
                    GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, GameScreen.stage * 2 + 0 + 1);
                    GameScreen.setTouch( -2,  -3);
                    GameScreen.nextStep = 9;
                    break;
                case 9: // Sub-stage list input

                    if(GameScreen.updateMenu() || GameScreen.touchState == 2)
                    {
                        GameScreen.playSound(3, false);

                        GameScreen.subStage = GameScreen.menuCursor;

                        // stringCache[1] keeps the chosen sub-stage's name; the random path stores
                        // text 35 there instead.
                        GameScreen.stringCache[1] = GameScreen.stringCache[3 + GameScreen.subStage];

                        // Worked example: stage 1 with sub-stage 0 gives level id 17.
                        selectedStageId = (15 + GameScreen.stage * 2 + GameScreen.subStage);

                        GameScreen.nextStep = 10;
                    }
                    else if(GameScreen.touchState == 1)

                        GameScreen.nextStep = 2;
                    break;
                case 10: // Level list setup
                    // Three level rows named by texts 36–38; back from this list returns to
                    // pendingScreen.
                    GameScreen.setMenu(3, 0);
                    GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, 36);
                    GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, 37);
                    GameScreen.stringCache[5] = GameScreen.readString(GameScreen.textBytes, 38);
                    GameScreen.setTouch( -2,  -3);
                    GameScreen.nextStep = 11;
                    break;
                case 11: // Level list input

                    if(GameScreen.updateMenu() || GameScreen.touchState == 2)
                    {
                        // Start new game at selected level
                        GameScreen.setTimer(1, 90);

                        // level is the row 0–2. Together with stage and subStage it selects record
                        // slot stage*6 + subStage*3 + level, which stageResultState updates.
                        GameScreen.level = GameScreen.menuCursor;

                        // Three screens are queued in order (the level id, then 13, then 6), and
                        // hasKey starts the first of them.
                        GameScreen.queueKey(selectedStageId, true);

                        GameScreen.queueKey(13, true);

                        GameScreen.queueKey(6, true);

                        GameScreen.hasKey();
                    }
                    else if(GameScreen.touchState == 1)

                        GameScreen.nextStep = pendingScreen;
                    break;
            }
        }

        if(event == 2) // Paint: draw menu screen
        {
            // Colours are reapplied on every paint because stage changes while the carousel moves.
            applyStageColors();
            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);

            // Steps 8–11 draw the chosen stage's background; every other step uses background 5.
            if(GameScreen.bonusTimer == 8 || GameScreen.bonusTimer == 9 || GameScreen.bonusTimer == 10 || GameScreen.bonusTimer == 11)
                GameScreen.drawButton(GameScreen.stage, 0, 128);
            else
                // Draw menu frame background

                GameScreen.drawButton(5, 0, 128);
            switch(GameScreen.bonusTimer)
            {
                case 0:
                case 1: // Main menu items
                {
                    GameScreen.topSprites[4].setPalette(0);
                    int y = 16;
                    // Row 0 uses the large bar at y 16 with the average drawn by drawPrize at (18,
                    // 24); row 1 uses the bar at y 47.
                    if(GameScreen.menuCursor == 0)
                        GameScreen.drawSelectBar(64, 16, 0, true);
                    else
                        GameScreen.drawSelectBar(64,  16, 5, false);
                    GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.stringCache[3], 78, 27, 128, 128, false, 2);
                    GameScreen.drawPrize(18, 24, GameScreen.cursor);

                    y += 31;

                    if(GameScreen.menuCursor == 1)
                        GameScreen.drawSelectBar(64,  47, 0, true);
                    else
                        GameScreen.drawSelectBar(64,  47, 5, false);
                    GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.stringCache[4], 46, 58, 128, 128, false, 2);

                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 11, 85, 42, 0, 0, 0);
                    // Adjust visible menu window to keep cursor in view
                    if(GameScreen.menuCursor >= 2)
                    {
                        // Window example: first row 2 with the cursor moving to 5 gives 5 >= 4, so
                        // the window starts at 4 and shows items 4 and 5. Moving back to 3 gives 3
                        // < 4, so it starts at 3.
                        if(GameScreen.menuCursor >= GameScreen.intCache[0] + 2)
                            GameScreen.intCache[0] = GameScreen.menuCursor - 2 + 1;
                        else if(GameScreen.menuCursor < GameScreen.intCache[0])
                            GameScreen.intCache[0] = GameScreen.menuCursor;
                    }
                    y += 37;

                    // y runs 16, 47, 84, then 83 for the first small row; small rows are 19 pixels
                    // apart.
                    y--;
                    // Draw visible item rows in scroll window
                    for(int item = GameScreen.intCache[0]; item < GameScreen.intCache[0] + 2; item++)
                    {
                        // Small rows are highlighted only when the cursor is past the two large
                        // rows.
                        if(GameScreen.menuCursor >= 2 && item == GameScreen.menuCursor)
                            GameScreen.drawSelectBarSmall(64, y, 0, true);
                        else
                            GameScreen.drawSelectBarSmall(64, y, 5, false);

                        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[3 + item], 64, y + 2, 17);

                        y += 19;
                    }
                    // Draw scroll indicators
                    if(GameScreen.menuCursor >= GameScreen.intCache[0])
                    {

                        // Arrows appear while the cursor is inside the scrolling window. The down
                        // arrow is drawn only if the cursor is not on the last item, and it sits 5
                        // pixels above where a third row would start.
                        GameScreen.drawSprite(GameScreen.topSprites[4], 0, 64, 79, 0, -1, 8);

                        if(GameScreen.menuCursor < GameScreen.menuSize - 1)

                            GameScreen.drawSprite(GameScreen.topSprites[4], 1, 64, y - 5, 0, 1, 8);
                    }
                    break;
                }
                case 3: // Stage carousel
                {
                    // Fill center with background color
                    GameScreen.graphics.setColor(9283295);
                    // The carousel draws a band from y 24 with lines at 22 and 39, then text 264
                    // as its heading.
                    GameScreen.graphics.fillRect(0, 24, 128, 14);
                    // Draw top and bottom border lines
                    GameScreen.graphics.drawLine(0, 22,  128,  22);
                    GameScreen.graphics.drawLine(0, 39,  128,  39);
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 264), 64, 27, 17);

                    // Draw 3 stage icons with scrolling animation
                    for(int slot = -1; slot < 2; slot++)
                    {
                        // Adding 5 keeps the frame index non-negative: at position 0 the left slot
                        // shows (0 - 1 + 5) % 5 = 4, i.e. frame 10. The x positions are 28, 53 and
                        // 78 plus scrollOffset.
                        GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 6 + (selectedMode + slot + 5) % 5, 51 + 25 * slot + 2 + scrollOffset, 43, 0, 0, 0);
                    }
                    // Draw left/right navigation arrows
                    GameScreen.drawSprite(GameScreen.topSprites[4], 3, 20, 50, 1, 0, 8);

                    GameScreen.drawSprite(GameScreen.topSprites[4], 2, 108, 50, -1, 0, 8);
                    // Draw blinking selection cursor
                    if(GameScreen.frameCount % 24 < 12)
                        GameScreen.drawFrame(52, 43, 22, 15, 1, 15658734);
                    // Draw current selection name
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 28 + selectedMode), 64, 64, 17);
                    break;
                }
                case 8:
                case 9: // Sub-stage list
                {
                    int y = 56;
                    // The sub-stage list shows the stage icon (frame 6 + stage) and stage name
                    // (text 28 + stage) above two rows starting at y 56.
                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 6 + GameScreen.stage, 53, 21, 0, 0, 0);

                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 28 + GameScreen.stage), 64, 39, 17);

                    GameScreen.topSprites[1].setPalette(0);
                    for(int item = 0; item < GameScreen.menuSize; item++)
                    {
                        if(item == GameScreen.menuCursor)

                            GameScreen.drawSelectBarSmall(64,  y + 1, GameScreen.stage, true);
                        else
                            GameScreen.drawSelectBarSmall(64, y + 1, 5, false);
                        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[3 + item], 64, y + 3, 17);

                        y += 19;
                    }
                    break;
                }
                case 10:
                case 11: // Level list with best scores
                {
                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 6 + GameScreen.stage, 53, 21, 0, 0, 0);

                    // Level ids start at 15, so subtracting 15 gives the sub-stage name's text id,
                    // 0–7.
                    int nameIndex = selectedStageId - 15;

                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 0 + nameIndex), 64, 39, 17);

                    int y = 48;

                    GameScreen.topSprites[1].setPalette(0);
                    // Draw level scores
                    for(int item = 0; item < GameScreen.menuSize; item++)
                    {
                        if(item == GameScreen.menuCursor)
                            GameScreen.drawSelectBarMini(64, y + 1 + 1, GameScreen.stage, true);
                        else
                            GameScreen.drawSelectBarMini(64, y + 1 + 1, 5, false);

                        int textY = y + 3 + 1;

                        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[3 + item], 27, textY, 20);
                        // Best scores are 4-byte ints from 161, one per stage, sub-stage and
                        // level. Stage 1, sub-stage 0, level 2 is slot 8, so the value is read at
                        // 161 + 32 = 193.
                        int code = GameScreen.getSaveInt(161 + (GameScreen.stage * 2 * 3 + GameScreen.subStage * 3 + item) * 4);

                        GameScreen.topSprites[1].drawNumber(GameScreen.graphics, code, 101, textY, 24);

                        y += 16;
                    }
                    break;
                }
            }
            // The message moves up as the counter runs down: y is 128 when cheatTimer is 10 and
            // 119 when it is 1.
            if(cheatTimer > 0)
            {
                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.cheat ? "cheat is on" : "cheat is off", 64, 128 - (10 - cheatTimer), 3);
                cheatTimer--;
            }
            // Draw touch hints
            GameScreen.drawTouchHints();
        }
    }

    // ==== Pause menu ====

    public static final void pauseMenuState(int event)
    {
        if(event == 0) // Enter: initialize pause menu overlay
        {
            // Stop gameplay audio
            GameScreen.stopSound();

            // Six rows with the cursor on row 0; menuLabels is filled in display order, and row 3
            // gets the sound state appended at paint time.
            GameScreen.setMenu(6, 0);
            menuLabels = new String[6];
            menuLabels[0] = GameScreen.readString(GameScreen.textBytes, 14);
            menuLabels[1] = GameScreen.readString(GameScreen.textBytes, 16);
            menuLabels[2] = GameScreen.readString(GameScreen.textBytes, 15);
            menuLabels[3] = GameScreen.readString(GameScreen.textBytes, 23);
            menuLabels[4] = GameScreen.readString(GameScreen.textBytes, 17);
            menuLabels[5] = GameScreen.readString(GameScreen.textBytes, 124);
            // menuReady marks the pause menu as open; stageInfoState and recordsState read it to
            // draw over the game instead of their own backgrounds.
            menuReady = true;
        }

        if(event == 1) // Update: handle pause menu navigation
        {
            GameScreen.setTouch( -2,  -3);
            // The touch mode is set again on every update because the dialog and other screens
            // change it.
            GameScreen.checkTouch();

            boolean closeMenu = false;

            if(GameScreen.touchState == 1)
                closeMenu = true;
            // The cursor is read before updateMenu runs, so the actions below use the row
            // highlighted before this update's menu input.
            int i = GameScreen.menuCursor;

            needsRedraw = false;

            // A returning confirmation answer is handled instead of menu input. Only an answer of
            // 2 acts, according to the row that asked. pendingAction is cleared afterwards in all
            // cases.
            if(pendingAction > 0)
            {
                if(pendingAction == 2)
                {
                    if(i == 1)
                    {
                        // Row 1 (question 127) answered with 2 moves to the next queued screen.
                        GameScreen.hasKey();

                        GameScreen.setTouch( -5,  -1);
                    }
                    else if(i == 5)
                    {
                        // Clear the lowest flag bit

                        GameScreen.flags &= 0xfffffffe;

                        GameScreen.setTouch( -5,  -5);
                    }
                    else if(i == 2)
                    {
                        // Restart current stage

                        GameScreen.clearQueue();

                        // Row 2 (question 126) empties the queue first, so screen 6 is the only
                        // pending screen when hasKey runs.
                        GameScreen.queueKey(6, true);

                        GameScreen.hasKey();

                        GameScreen.setTouch( -5,  -5);
                    }

                    // The next paint then draws nothing once.
                    needsRedraw = true;
                }

                pendingAction = 0;
            }
            else if(GameScreen.updateMenu() || GameScreen.touchState == 2)
            {
                if(i == 0)
                {
                    // The sound plays only when more than 15 of phaseLength remains, with
                    // phaseElapsed divided by 1000. A length of 60 with 50000 elapsed gives 10, so
                    // it stays silent.
                    if(GameScreen.phaseLength - GameScreen.phaseElapsed / 1000 > 15)
                    {
                        menuReady = false;

                        GameScreen.playSound(13, false);
                    }
                    closeMenu = true;
                }
                else if(i == 2)
                {
                    // Rows 1, 2, 4 and 5 clear menuReady only while playSound(13) runs and set it
                    // again before the next screen is pushed. Rows 1, 2 and 5 ask with questions
                    // 127, 126 and 125.
                    menuReady = false;

                    GameScreen.playSound(13, false);

                    menuReady = true;
                    nextScreenId = 126;
                    GameScreen.queueKeyFront(41);
                }
                else if(i == 1)
                {
                    menuReady = false;

                    GameScreen.playSound(13, false);

                    menuReady = true;
                    nextScreenId = 127;
                    GameScreen.queueKeyFront(41);
                }
                else if(i == 3)
                {
                    // Toggle sound on/off
                    GameScreen.soundEnabled = !GameScreen.soundEnabled;

                    // Turning sound off stops playback; turning it on stops any current sound and
                    // plays sound 13 with menuReady cleared around the call, as the other rows do.
                    if(!GameScreen.soundEnabled)
                    {
                        GameScreen.stopSound();
                    }
                    else
                    {
                        // Play a sound to confirm

                        menuReady = false;

                        GameScreen.stopSound();

                        GameScreen.playSound(13, false);

                        menuReady = true;
                    }
                }
                else if(i == 4)
                {
                    menuReady = false;

                    GameScreen.playSound(13, false);

                    menuReady = true;

                    // Row 4 pushes screen 10 directly, without a confirmation.
                    GameScreen.queueKeyFront(10);
                }
                else if(i == 5)
                {
                    menuReady = false;

                    GameScreen.playSound(13, false);

                    menuReady = true;
                    nextScreenId = 125;
                    GameScreen.queueKeyFront(41);
                }
            }

            if(closeMenu)
            {
                // Back or row 0 resets the touch mode and asks for a repaint.
                GameScreen.setTouch( -5,  -1);
                GameScreen.requestRedraw();
            }
        }

        if(event == 2) // Paint: draw pause menu overlay
        {
            if(needsRedraw)
            {
                // Skips a single paint after a dialog answer was handled.
                needsRedraw = false;
                return;
            }

            // When screen 6 is next in the queue, nothing is drawn.
            if(GameScreen.peekKey() == 6)
                return;

            // queue is a 32-slot ring. The entry after the head is a level id 15–22, and
            // subtracting 15 gives the text id 0–7 of that sub-stage's name for the title.
            GameScreen.drawMessage(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 0 + GameScreen.queue[(GameScreen.queueHead + 1) % 32] - 15));
            GameScreen.drawGradientLines();
            GameScreen.drawValue();
            GameScreen.drawStage(0, 25, 128, 80);

            if(!GameScreen.pendingFlag)
                GameScreen.drawTouchHints();
            // Draw menu buttons
            int i = GameScreen.menuCursor;

            GameScreen.topSprites[1].setPalette(0);
            // Rows are 13 pixels apart: the highlight band starts at 25 + 13*row and the text at
            // 29 + 13*row.
            for(int row = 0; row < 6; row++)
            {
                // Highlight focused button
                if(row == i)
                {
                    // The focused row is filled with the current stage's entry in paletteF.
                    GameScreen.graphics.setColor(GameScreen.paletteF[GameScreen.stage]);
                    GameScreen.graphics.fillRect(0, 13 * row + 23 + 2, 128, 13);
                }
                if(row == 3)
                {
                    // Row 3 is the sound row: its label gets text 24 or 25 appended, depending on
                    // soundEnabled.
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, new StringBuffer().append(menuLabels[0 + row]).append(GameScreen.readString(GameScreen.textBytes, GameScreen.soundEnabled ? 24 :  25)).toString(), 64,
                                      13 * row + 29 - 0, 17);
                }
                else
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, menuLabels[0 + row], 64, 13 * row + 29 - 0, 17);
            }
        }

        if(event == 3) // Clean up pause menu resources
        {
            // Clearing menuReady on exit tells the stage-info and records screens that later
            // visits come from the menus, not from pause.
            menuLabels = null;

            menuReady = false;
        }
    }

    // ==== Advance to next stage ====

    public static final void nextStageState(int event)
    {
        if(event == 0)
        {
            // Advance to the next stage
            GameScreen.stage++;

            GameScreen.subStage = GameScreen.saveData[303 + GameScreen.stage]++ % 2;

            // The level id 15 + stage*2 + subStage is queued, then screen 14 after it for stage 3
            // and screen 7 for other stages.
            GameScreen.queueKey( (15 + GameScreen.stage * 2 + GameScreen.subStage), true);

            if(GameScreen.stage == 3)
                GameScreen.queueKey(14, true);
            else
                GameScreen.queueKey(7, true);
        }

        // The update only moves on, so this screen lasts a single update.
        if(event == 1)
            GameScreen.hasKey();
    }

    // ==== Score history chart ====

    public static final void historyChartState(int event)
    {
        if(event == 0)
        {

            // Screen 1000 at the queue front means the chart was opened from main-menu item 2;
            // that sets a different colour and touch mode than other entries.
            if(GameScreen.peekKey() == 1000)
            {
                GameScreen.highlightColor = 5328205;
                GameScreen.setTouch( -2,  -5);
            }
            else
            {
                GameScreen.highlightColor = 1079149;
                GameScreen.setTouch( -5,  -3);
            }

            GameScreen.boxColor = 6858447;
            // Initialize selection state
            GameScreen.intCache = new int[8];
            GameScreen.stringCache = new String[12];
            // The chart starts on page 6, and bonusTimer is set here so the first paint already
            // has a page.
            GameScreen.bonusTimer = 6;
            // Load menu items
            GameScreen.nextStep = 6;
            // Page titles: 0–3 are the stage names (texts 28–31), 4 and 5 are texts 131 and 132,
            // and 6 is text 153.
            GameScreen.stringCache[0] = GameScreen.readString(GameScreen.textBytes, 28);
            GameScreen.stringCache[1] = GameScreen.readString(GameScreen.textBytes, 29);
            GameScreen.stringCache[2] = GameScreen.readString(GameScreen.textBytes, 30);
            GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, 31);
            GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, 131);
            GameScreen.stringCache[5] = GameScreen.readString(GameScreen.textBytes, 132);
            GameScreen.stringCache[6] = GameScreen.readString(GameScreen.textBytes, 153);
            GameScreen.topSprites[1].setPalette(0);
            // Measure text width for centering

            GameScreen.topSprites[1].measureText(GameScreen.stringCache[0 + GameScreen.bonusTimer]);
            // Store measured text width
            GameScreen.intCache[4] = BitmapFont.textWidth;

            // intCache[7] gates the paint; back from the main-menu entry sets it to 0 so nothing
            // more is drawn.
            GameScreen.intCache[7] = 1;
        }

        if(event == 1)
        {
            // Dispatch to current sub-screen

            GameScreen.bonusTimer = GameScreen.nextStep;

            if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
            {
                byte dir = -1;

                // Held keys in repeatKeyState leave dir at -1, so holding a direction neither
                // turns pages nor clicks. A fresh press is needed for each page.
                if(((GameScreen.repeatKeyState & 32784) != 0) || (GameScreen.repeatKeyState & 65600) != 0)
                {
                    dir = -1;
                }
                else
                {
                    if((GameScreen.keyState & 32784) != 0)
                    {
                        dir = 1;
                        // Pages wrap in both directions: left from 0 gives (0 - 1 + 7) % 7 = 6,
                        // and right from 6 gives 0.
                        GameScreen.nextStep = (GameScreen.bonusTimer - 1 + 7) %  7;
                    }
                    else if((GameScreen.keyState & 65600) != 0)
                    {
                        dir = 1;
                        GameScreen.nextStep = (GameScreen.bonusTimer + 1) % 7;
                    }
                    else if(GameScreen.checkTouch())
                    {
                        dir = -1;

                        if(GameScreen.peekKey() == 1000)
                        {
                            // From the main menu, touch state 1 stops painting and sends the menu
                            // back to its step 0.
                            if(GameScreen.touchState == 1)
                            {

                                GameScreen.intCache[7] = 0;
                                GameScreen.nextStep = 0;
                                GameScreen.requestRedraw();
                            }
                        }
                        else if(GameScreen.touchState == 2)
                        {
                            // Otherwise touch state 2 leaves the chart. The entry two slots before
                            // the tail in the ring is checked: unless it is 1000, screen 6 is
                            // queued first, then hasKey moves on.
                            if(GameScreen.queue[(GameScreen.queueTail - 2 + 32) % 32] != 1000)
                                GameScreen.queueKey(6, true);

                            GameScreen.hasKey();
                        }
                    }
                }
                // Play menu click sound when navigating
                if(dir != -1)
                    if(GameScreen.peekKey() == 1000)
                        GameScreen.playSound(dir, false);
                    else
                        GameScreen.playSound(0, false);

                // Rating row of the newest average, recomputed after each input.
                maxSlot = ((GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4]) + 1) / 5 - 1;

                GameScreen.topSprites[1].setPalette(0);

                // The title width is measured again so the arrows stay beside the new title.
                GameScreen.topSprites[1].measureText(GameScreen.stringCache[0 + GameScreen.nextStep]);

                GameScreen.intCache[4] = BitmapFont.textWidth;
            }
        }

        if(event == 2 && GameScreen.intCache[7] == 1)
        {
            GameScreen.drawMessage(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 11));
            GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 11), 64, 10, 3);

            GameScreen.topSprites[1].setPalette(0);
            GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[0 + GameScreen.nextStep], 64, 18, 17);

            GameScreen.topSprites[4].setPalette(0);
            // The arrows sit just outside the measured title: with a width of 40, the left one is
            // at 64 - 20 - 2 = 42 and the right one at 64 - 20 + 40 + 1 = 85.
            GameScreen.drawSprite(GameScreen.topSprites[4], 3, 64 - GameScreen.intCache[4] / 2 - 2, 21, -1, 0, 8);

            GameScreen.drawSprite(GameScreen.topSprites[4], 2, 64 - GameScreen.intCache[4] / 2 + GameScreen.intCache[4] + 1, 21, 1, 0, 8);
            GameScreen.drawScorePanel(25, 83, 84, 41, true, true, 7,  5, 10, 10, true, 0, 2, GameScreen.labelMode == 2 ? "Z" : "T", "%");
            // Range of stages whose lines are drawn
            GameScreen.intCache[6] = GameScreen.intCache[5] = GameScreen.bonusTimer;

            // intCache[5] and [6] give the column range drawn. Pages 0–3 draw one stage, page 4
            // draws column 4 (the average byte), and page 5 draws columns 0–3 together.
            if(GameScreen.bonusTimer == 5)
            {
                GameScreen.intCache[5] = 0;
                GameScreen.intCache[6] = 3;
            }
            // Draw per-stage history lines
            if(GameScreen.bonusTimer < 6)
            {
                for(int column = GameScreen.intCache[5]; column <= GameScreen.intCache[6]; column++)
                {
                    // Each column uses an even entry of levelColors: column 0 uses entry 0 and
                    // column 4 uses entry 8.
                    GameScreen.graphics.setColor(levelColors[column << 1]);

                    int skip = 0;
                    // History is full: start from the second entry
                    if(GameScreen.saveData[302] >= 8)
                    {
                        // Values map to y = 80 - (v + 2)*103*128/320/100, with integer division
                        // from left to right: 0 gives 80, 50 gives 59 and 100 gives 38. A full
                        // history starts at entry 1's value and skips it in the loop.
                        GameScreen.intCache[1] = 80 - ((GameScreen.saveData[262 + column]) + 2) * 103 * 128 / 320 / 100;
                        skip = 1;
                    }
                    else
                    {

                        // With fewer than eight entries, the line starts from a dot on the y = 80
                        // baseline at x 23.
                        GameScreen.intCache[1] = 80;
                    }

                    GameScreen.graphics.fillArc(23,  GameScreen.intCache[1], 6, 6, 0, 360);

                    GameScreen.intCache[2] = 23;
                    GameScreen.intCache[3] = GameScreen.intCache[1];
                    // Each later point is 12 pixels further right, at 23 + (point - skip)*12. A
                    // full history ends at entry 8 at x 107.
                    for(int point = 1 + skip; point <= GameScreen.saveData[302]; point++)
                    {
                        GameScreen.intCache[1] = 80 - ( (GameScreen.saveData[257 + 5 * point + column]) + 2) * 103 * 128 / 320 / 100;
                        GameScreen.intCache[0] = 23 + (point - skip) * 12;

                        // Both ends get +3 so the line joins the centres of the 6-pixel dots drawn
                        // at the stored corners.
                        GameScreen.graphics.drawLine(GameScreen.intCache[0], GameScreen.intCache[1] + 3, GameScreen.intCache[2], GameScreen.intCache[3] + 3);

                        GameScreen.graphics.fillArc(GameScreen.intCache[0], GameScreen.intCache[1], 6, 6, 0, 360);

                        // The current point becomes the start of the next segment.
                        GameScreen.intCache[2] = GameScreen.intCache[0];

                        GameScreen.intCache[3] = GameScreen.intCache[1];
                    }
                }
            } // Draw the average line
            else
            {
                // Page 6 draws the average column alone in 16711680, from the same byte 4 of each
                // entry as page 4, but three pixels thick.
                GameScreen.graphics.setColor(16711680);

                int skip = 0;

                if(GameScreen.saveData[302] >= 8)
                {

                    GameScreen.intCache[1] = 80 - ( (GameScreen.saveData[266]) + 2) * 103 * 128 / 320 / 100;
                    skip = 1;
                }
                else
                {

                    GameScreen.intCache[1] = 80;
                }

                GameScreen.graphics.fillArc(23, GameScreen.intCache[1], 6, 6, 0, 360);

                GameScreen.intCache[2] = 23;
                GameScreen.intCache[3] = GameScreen.intCache[1];

                for(int point = 1 + skip; point <= GameScreen.saveData[302]; point++)
                {

                    // Byte 4 of entry point, with the same y mapping as the thin lines.
                    GameScreen.intCache[1] = 80 - ( (GameScreen.saveData[257 + 5 * point + 4] ) + 2) * 103 * 128 / 320 / 100;
                    GameScreen.intCache[0] = 23 + (point - skip) * 12;
                    // Thick line: three parallel strokes
                    for(int line = -1; line < 2; line++)

                        GameScreen.graphics.drawLine(GameScreen.intCache[0], GameScreen.intCache[1] + 3 + line, GameScreen.intCache[2], GameScreen.intCache[3] + 3 + line);

                    GameScreen.graphics.fillArc(GameScreen.intCache[0], GameScreen.intCache[1], 6, 6, 0, 360);

                    GameScreen.intCache[2] = GameScreen.intCache[0];

                    GameScreen.intCache[3] = GameScreen.intCache[1];
                }

                // The clip is reset to the full area after the thick line.
                GameScreen.graphics.setClip(0, 0, 128, 128);

                GameScreen.graphics.clipRect(0, 0, 128, 128);
            }

            if(GameScreen.bonusTimer != 6)
            {
                // Draw stage icon
                if(GameScreen.bonusTimer < 5)
                {
                    // Pages 0–3 show that stage's icon (frame 6 + page), page 5 shows frame 12 at
                    // the left, and pages 4 and 6 show no icon.
                    if(GameScreen.bonusTimer < 4)
                        GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 6 + GameScreen.bonusTimer, 54, 101, 0, 0, 0);
                }
                else
                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 12, 22, 101, 0, 0, 0);
            }

            GameScreen.drawTouchHints();
        }

        if(event == 3)
        {
            // Restore default colors
            GameScreen.highlightColor = 16089387;
            GameScreen.boxColor = 6858447;
        }
    }

    // ==== About / version text ====

    public static final void aboutState(int event)
    {
        if(event == 0)
        {

            GameScreen.setTouch( -2,  -5);
            // Insert the version into the text
            GameScreen.stringCache[0] = GameScreen.readString(GameScreen.textBytes, 73);
            // Text 73 contains the placeholder "x.x.x". The five characters after index i are
            // replaced by versionTag, the MIDlet-Version property with "|" appended.
            int i = GameScreen.stringCache[0].indexOf("x.x.x");
            GameScreen.stringCache[0] = (new StringBuffer().append((GameScreen.stringCache[0].substring(0, i))).append(versionTag)
                             .append(GameScreen.stringCache[0].substring(i + 5, GameScreen.stringCache[0].length()))).toString();
            BitmapFont.resetScroll();

            // After the scroll is reset, the text's wrapped height at 128 pixels is stored in
            // measuredWidth with measured set; event 3 clears measured again.
            BitmapFont.measuredWidth = GameScreen.topSprites[1].wrappedHeight(GameScreen.stringCache[0], 128);
            BitmapFont.measured = true;
        }

        if(event == 1)
        {
            GameScreen.checkTouch();
            // Back leaves the screen
            if(GameScreen.touchState == 1)
            {
                // Back sets nextStep to 0 and repaints.
                GameScreen.nextStep = 0;
                // Trigger repaint
                GameScreen.requestRedraw();
            }
        }

        if(event == 2)
        {
            GameScreen.drawButton(5, 0, 128);
            // Draw scrolling text
            GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.stringCache[0], 64, 72, 128, 96, true, 2);

            GameScreen.drawTouchHints();
        }

        if(event == 3)
        {
            // Clear text scroll state
            BitmapFont.measured = false;
        }
    }

    // ==== Options ====

    public static final void optionsState(int event)
    {
        if(event == 0)
        {
            // The options screen starts on step 0 with new caches, so its labels are rebuilt on
            // every visit.
            GameScreen.intCache = new int[3];
            GameScreen.stringCache = new String[12];
            GameScreen.nextStep = 0;
        }

        if(event == 1)
        {
            // Dispatch to current sub-screen
            GameScreen.bonusTimer = GameScreen.nextStep;

            GameScreen.checkTouch();

            switch(GameScreen.bonusTimer)
            {
                case 0:
                    // Two rows: the sound row (text 23 plus 24 or 25) and text 26; stringCache[0]
                    // keeps title text 12.
                    GameScreen.setMenu(2, 0);
                    GameScreen.stringCache[3] = (new StringBuffer().append(GameScreen.readString(GameScreen.textBytes, 23))
                                 .append(GameScreen.readString(GameScreen.textBytes, GameScreen.soundEnabled ?  24 :  25))).toString();

                    GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, 26);
                    GameScreen.stringCache[0] = GameScreen.readString(GameScreen.textBytes, 12);
                    GameScreen.setTouch( -2,  -3);
                    GameScreen.nextStep = 1;
                    break;
                case 1:

                    // Back sets step 0, but the rest of this update still runs, so the menu is
                    // rebuilt on the next update.
                    if(GameScreen.touchState == 1)
                    {
                        GameScreen.nextStep = 0;
                        GameScreen.requestRedraw();
                    }
                    int i = GameScreen.menuCursor;

                    // When the confirmation returns, the game is saved only for answer 2 with the
                    // cursor on row 1, the row that asked question 128.
                    if(pendingAction > 0)
                    {
                        GameScreen.setTouch( -2,  -3);
                        if(pendingAction == 2)
                            if(i == 1)
                                GameScreen.saveGame();
                        pendingAction = 0;
                    }

                    if(GameScreen.updateMenu() || GameScreen.touchState == 2)
                    {
                        // The sound row toggles at once without confirmation, plays sound 0 when
                        // switched on, and rebuilds its label.
                        if(i == 0)
                        {
                            // Toggle sound
                            GameScreen.soundEnabled = !GameScreen.soundEnabled;

                            if(GameScreen.soundEnabled)
                                GameScreen.playSound(0, false);
                            else
                                GameScreen.stopSound();

                            GameScreen.stringCache[3] = (new StringBuffer().append(GameScreen.readString(GameScreen.textBytes, 23))
                                         .append(GameScreen.readString(GameScreen.textBytes, GameScreen.soundEnabled ?  24 :  25))).toString();
                        }
                        else if(i == 1)
                        {
                            GameScreen.playSound(3, false);
                            nextScreenId = 128;
                            // Ask for confirmation
                            GameScreen.queueKeyFront(41);
                        }
                    }
                    break;
            }
        }

        if(event == 2)
        {
            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);

            // The background is a vertical gradient in 6-pixel bands over the whole height; see
            // fillGradient.
            fillGradient(GameScreen.graphics, 12254207,  3187197,  0, 128, 6);
            GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 12), 64, 10, 3);

            GameScreen.topSprites[1].setPalette(0);
            // Center the item list vertically
            int i = 64 - 15 * GameScreen.menuSize / 2;
            GameScreen.topSprites[1].setPalette(0);
            // Rows start at 64 - 15*menuSize/2, which is 49 for two rows, and are 19 pixels apart.
            for(int row = 0; row < GameScreen.menuSize; row++)
            {
                // Highlight focused option
                if(row == GameScreen.menuCursor)
                    GameScreen.drawSelectBarSmall(64, i + 1 + 1, 0, true);
                else
                    GameScreen.drawSelectBarSmall(64, i + 1 + 1, 5, false);
                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[3 + row], 64, i + 3 + 2, 17);

                i += 15 + 4;
            }
            GameScreen.drawTouchHints();
        }
    }

    // ==== Statistics ====

    public static final void statsState(int event)
    {
        if(event == 0)
        {
            // latestScore is byte 4 of the newest history entry.
            latestScore = GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4];
            // An average of 57 gives 58 / 5 - 1 = 10, which selects rating text 143 on the rating
            // page. An average below 4 gives -1, and that page then shows text 275 instead.
            maxSlot = ((latestScore + 1) / 5 - 1);
            GameScreen.logDate();
            GameScreen.loadStats();
            // Appending to "" turns answerCount into its decimal text.
            GameScreen.answersText = new StringBuffer().append("").append(GameScreen.answerCount).toString();
            // 3725 seconds become 01:02:05.
            int hours = GameScreen.playSeconds / 3600;
            int minutes = GameScreen.playSeconds % 3600 / 60;
            int seconds = GameScreen.playSeconds % 3600 % 60;

            GameScreen.playTimeText = (new StringBuffer().append(hours < 10 ? "0" : "").append((hours)).append(":")
                             .append(minutes < 10 ? "0" : "").append((minutes)).append(":").append(seconds < 10 ? "0" : "")
                             .append((seconds)).toString());

            // With no answers the text is "0%", which avoids dividing by zero; 18 correct out of
            // 24 gives 75%.
            GameScreen.correctText = GameScreen.answerCount == 0 ? "0%" : (new StringBuffer().append((GameScreen.correctCount * 100 / GameScreen.answerCount))
                                 .append("%")).toString();

            // Text 275 replaces the category and round names when their counts are 0; otherwise
            // the names come from texts 28 + bestCategory and bestRound.
            GameScreen.categoryText = GameScreen.bestRoundCount == 0 ? GameScreen.readString(GameScreen.textBytes, 275 ) : GameScreen.readString(GameScreen.textBytes, 28 + GameScreen.bestCategory);

            GameScreen.roundText = GameScreen.bestCategoryCount == 0 ? GameScreen.readString(GameScreen.textBytes, 275 ) : GameScreen.readString(GameScreen.textBytes, 0 + GameScreen.bestRound);

            // The arrays are filled out of order, but each label and value share an index, so row
            // 0 is play time, rows 1 and 2 category and round, and rows 3 and 4 answers and
            // percent.
            statLabels = new String[5];
            statLabels[0] = GameScreen.readString(GameScreen.textBytes, 267);
            statLabels[3] = GameScreen.readString(GameScreen.textBytes, 268);
            statLabels[4] = GameScreen.readString(GameScreen.textBytes, 269);
            statLabels[1] = GameScreen.readString(GameScreen.textBytes, 271);
            statLabels[2] = GameScreen.readString(GameScreen.textBytes, 272);
            // Values matching label order above
            statValues = new String[5];
            statValues[0] = GameScreen.playTimeText;
            statValues[3] = GameScreen.answersText;
            statValues[4] = GameScreen.correctText;
            statValues[1] = GameScreen.categoryText;
            statValues[2] = GameScreen.roundText;
            // Reset state

            GameScreen.intCache = new int[3];
            GameScreen.stringCache = new String[12];
            GameScreen.setTouch( -2,  -3);

            GameScreen.nextStep = 0;
        }

        if(event == 1)
        {
            levelCount++;
            GameScreen.logDate();

            GameScreen.bonusTimer = GameScreen.nextStep;
            GameScreen.checkTouch();

            // The step is also kept in currentSubState because this screen's paint switches on it.
            currentSubState = GameScreen.nextStep;

            switch(currentSubState)
            {
                case 0:
                    // Step 0: build the menu
                    GameScreen.setMenu(4, savedChoice);

                    GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, 277);
                    GameScreen.stringCache[4] = GameScreen.readString(GameScreen.textBytes, 278);
                    GameScreen.stringCache[5] = GameScreen.readString(GameScreen.textBytes, 11);
                    GameScreen.stringCache[6] = GameScreen.readString(GameScreen.textBytes, 19);

                    GameScreen.setTouch( -2,  -3);
                    GameScreen.nextStep = 1;
                    break;
                case 1:
                    // Step 1: handle menu input

                    savedChoice = GameScreen.menuCursor;

                    // savedChoice is taken before updateMenu, so the choice acts on the row that
                    // was highlighted before this update's input.
                    if(GameScreen.updateMenu() || GameScreen.touchState == 2)
                    {
                        if(savedChoice == 2)
                            GameScreen.queueKeyFront(8);
                        else if(savedChoice == 3)
                            GameScreen.queueKeyFront(9);
                        else if(savedChoice == 1)
                        {
                            // Row 1 opens the stats page (step 2) and row 0 the rating page (step
                            // 3); rows 2 and 3 push screens 8 and 9.
                            GameScreen.nextStep = 2;

                            GameScreen.setTouch( -2,  -5);
                        }
                        else if(savedChoice == 0)
                        {
                            GameScreen.nextStep = 3;

                            GameScreen.setTouch( -2,  -5);
                        }
                    }
                    else if(GameScreen.touchState == 1)
                    {

                        // Back from the menu repaints and rebuilds it from step 0.
                        GameScreen.nextStep = 0;

                        GameScreen.requestRedraw();
                    }
                    break;
                case 2:
                    // Step 2: stats page, back returns to menu

                    if(GameScreen.touchState == 1)

                        GameScreen.nextStep = 0;
                    break;
                case 3:
                    // Step 3: rating page, back returns to menu

                    if(GameScreen.touchState == 1)

                        GameScreen.nextStep = 0;
                    break;
            }
        }

        if(event == 2)
        {
            // Reset clip to full screen
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);
            // Draw panel background
            fillGradient(GameScreen.graphics, 12254207,  3187197,  0, 128, 6);

            switch(currentSubState)
            {
                case 1:
                {
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 10), 64, 10, 3);

                    // The menu has four rows from y 35, 19 pixels apart, with text 10 as the
                    // title.
                    int y = 35;
                    for(int row = 0; row < 4; row++)
                    {
                        // Highlight focused button

                        if(row == savedChoice)
                            GameScreen.drawSelectBarSmall(64, y, 0, true);
                        else
                            GameScreen.drawSelectBarSmall(64, y, 5, false);

                        GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.stringCache[3 + row], 64, y + 2, 17);

                        y += 19;
                    }
                    break;
                }
                case 2:
                {
                    GameScreen.topSprites[1].setPalette(0);

                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 278), 64, 10, 3);

                    int y = 0;
                    // Draw stat labels
                    for(int row = 0; row < 5; row++)
                    {
                        if(row == 1 || row == 3)
                            y += 5;

                        // Labels are at x 6 and values at x 18, one text line plus 3 pixels lower.
                        // Rows are textHeight + 13 apart, with 5 extra pixels before rows 1 and 3.
                        GameScreen.topSprites[1].drawText(GameScreen.graphics, statLabels[row], 6, y + 16 + 4 + row * (BitmapFont.textHeight + 6 + 7), 20);
                    }

                    GameScreen.topSprites[1].setPalette(1);

                    y = BitmapFont.textHeight + 3;
                    for(int row = 0; row < 5; row++)
                    {
                        if(row == 1 || row == 3)
                            y += 5;

                        GameScreen.topSprites[1].drawText(GameScreen.graphics, statValues[row], 18, y + 16 + 4 + row * (BitmapFont.textHeight + 6 + 7), 20);
                    }

                    GameScreen.topSprites[1].setPalette(0);
                    break;
                }
                case 3:
                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 277), 64, 10, 3);
                    // Draw message text
                    if(maxSlot < 0)
                        GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, (new StringBuffer().append((GameScreen.readString(GameScreen.textBytes, 276))).append("|").append((GameScreen.readString(GameScreen.textBytes, 275)))).toString(),
                                    64, 63, 122, 128, false, 2);
                    else
                        GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, (new StringBuffer().append((GameScreen.readString(GameScreen.textBytes, 276))).append("|").append((GameScreen.readString(GameScreen.textBytes, maxSlot + 133)))).toString(),
                                    64, 63, 122, 128, false, 2);
                    break;
            }
            GameScreen.drawTouchHints();
        }
    }

    // ==== Stage result ====

    public static final void stageResultState(int event)
    {
        if(event == 0)
        {
            // Slots: [0] step timer, [1] hit percent, [2] shown score, [3] count-up increment, [4]
            // caption width, [5] rank-sound state, [6] time before the rank sound.
            GameScreen.intCache = new int[7];
            GameScreen.intCache[0] = 0;
            GameScreen.intCache[2] = 0;
            GameScreen.intCache[3] = 1;
            // Cap display value to 0 minimum
            if(GameScreen.sumValue < 0)
                GameScreen.sumValue = 0;
            // Hit percentage
            GameScreen.intCache[1] = 0;

            // Hit percent is 100*roundSteps / (roundSteps + missCount): 7 hits and 3 misses give
            // 70. With neither, it stays 0 rather than dividing by zero.
            if((GameScreen.roundSteps + GameScreen.missCount) > 0)
                GameScreen.intCache[1] = 100 * GameScreen.roundSteps / (GameScreen.roundSteps + GameScreen.missCount);
            // Measure the score caption
            GameScreen.topSprites[2].measureText(GameScreen.readString(GameScreen.textBytes, 43));
            // Store measured text width
            GameScreen.intCache[4] = BitmapFont.textWidth;
            GameScreen.nextStep = 0;

            GameScreen.intCache[5] = 0;
            GameScreen.intCache[6] = 0;
            // Store a new record

            requiredScore = GameScreen.getSaveInt(161 + 4 * (GameScreen.stage * 2 * 3 + GameScreen.subStage * 3 + GameScreen.level));

            // The record slot is stage*6 + subStage*3 + level. Stage 2, sub-stage 1, level 0 is
            // slot 15, at byte 161 + 60 = 221. A score equal to the stored best also counts, so
            // ties rewrite the slot and its rank.
            if(GameScreen.sumValue >= requiredScore)
            {
                GameScreen.setSaveInt(161 + 4 * (GameScreen.stage * 2 * 3 + GameScreen.subStage * 3 + GameScreen.level),
                                   GameScreen.sumValue);

                // Rank bytes follow the score ints, one per slot, from 312.
                GameScreen.setSaveByte(312 + (GameScreen.stage * 2 * 3 + GameScreen.subStage * 3 + GameScreen.level),
                                   GameScreen.rank);

                // The record store is written only when a record was stored.
                GameScreen.saveRecordStore(true);
            }
        }

        if(event == 1)
        {
            GameScreen.bonusTimer = GameScreen.nextStep;

            switch(GameScreen.bonusTimer)
            {
                case 0: // Step 0: short pause
                    // Step 0 waits until more than 2000 frameDelta units have passed.
                    GameScreen.intCache[0] += GameScreen.frameDelta;

                    if(GameScreen.intCache[0] > 2000)
                    {
                        GameScreen.intCache[0] = 0;
                        GameScreen.nextStep = 1;
                    }
                    break;
                case 1:
                    // Step 1: count the score up
                    GameScreen.intCache[2] += GameScreen.intCache[3];

                    // The step grows by one each update, so the shown score rises as 1, 3, 6, 10
                    // and so on. For a score of 100, the 14th update reaches 105, which is clamped
                    // to 100.
                    GameScreen.intCache[3]++;

                    // Any key jumps straight to the final score.
                    if(GameScreen.intCache[2] >= GameScreen.sumValue || ((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {
                        GameScreen.intCache[2] = GameScreen.sumValue;

                        GameScreen.nextStep = 2;

                        GameScreen.playSound(0, false);
                    }
                    break;
                case 2:
                    // Step 2: show rank with sound
                    if(GameScreen.intCache[5] == 0)
                    {
                        // Step 2 plays sound 1 once; after at least 1000 more units it plays a
                        // sound by rank: 4 for ranks 0–1, 3 for 2–3, 2 for 4–5.
                        GameScreen.playSound(1, false);
                        GameScreen.intCache[5] = 1;
                    }
                    else if(GameScreen.intCache[5] == 1)
                    {
                        GameScreen.intCache[6] += GameScreen.frameDelta;

                        if(GameScreen.intCache[6] >= 1000 && GameScreen.intCache[5] == 1)
                        {
                            GameScreen.intCache[5] = 2;

                            switch(GameScreen.rank)
                            {
                                case 0:
                                case 1:
                                    GameScreen.playSound(4, false);
                                    break;
                                case 2:
                                case 3:
                                    GameScreen.playSound(3, false);
                                    break;
                                case 4:
                                case 5:
                                    GameScreen.playSound(2, false);
                                    break;
                            }
                        }
                    }

                    // Step 2 also runs its own 2000-unit timer and then moves to step 4, whether
                    // or not the rank sound has played.
                    GameScreen.intCache[0] += GameScreen.frameDelta;

                    if(GameScreen.intCache[0] > 2000)
                    {
                        GameScreen.intCache[0] = 0;
                        GameScreen.nextStep = 4;
                    }
                    break;
                // Step 4 waits for any key and then moves on.
                case 4:
                    // Step 4: any key continues
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                        if(GameScreen.saveData[307] == 1)
                            GameScreen.hasKey();

                        else if((GameScreen.keyState | GameScreen.repeatKeyState) != 0)

                            GameScreen.hasKey();
                    break;
            }
        }

        if(event == 2)
        {
            // The panel shows hits, misses and the hit percent, with the rows labelled by texts
            // 40–42 at x 12 and the numbers ending at x 96.
            if(GameScreen.bonusTimer <= 4)
            {
                // Draw message popup
                GameScreen.drawMessage(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 21));
                // Draw dialog background
                GameScreen.graphics.setColor(GameScreen.boxColor);

                GameScreen.graphics.fillRect(0, 18, 128, 49);

                GameScreen.graphics.setColor(16777215);

                GameScreen.graphics.fillRect(0, 19, 128, 1);

                GameScreen.graphics.fillRect(0, 65, 128, 1);

                GameScreen.topSprites[1].setPalette(0);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 40), 12, 25, 0);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 41), 12, 39, 0);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 42), 12, 53, 0);

                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.roundSteps, 96, 25, 24);

                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.missCount, 96, 39, 24);

                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.intCache[1], 96, 53, 24);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, "%", 97, 53, 0);

                // From step 1, the counting score is shown under caption 43 at x 32, underlined by
                // a one-pixel line as wide as the caption, centred at x 32.
                if(GameScreen.bonusTimer >= 1)
                {

                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 43), 32, 74, 17);

                    GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.intCache[2], 32, 86, 17);

                    GameScreen.graphics.setColor(GameScreen.highlightColor);

                    GameScreen.graphics.fillRect(32 - ((GameScreen.intCache[4]) >> 1), 82, GameScreen.intCache[4], 1);
                }

                if(GameScreen.bonusTimer >= 2)
                {
                    // Rank 0 draws frame 1 of stageSprites[1] in palette 1. Other ranks draw frame
                    // 0 in palette 0, with stageSprites[0] frame rank - 1 on top.
                    if(GameScreen.rank == 0)
                    {
                        GameScreen.stageSprites[1].setPalette(1);
                        GameScreen.stageSprites[1].drawGlyphFrames(GameScreen.graphics, 1, 96, 82, 0, 0, 0);
                    }
                    else
                    {
                        GameScreen.stageSprites[1].setPalette(0);
                        GameScreen.stageSprites[1].drawGlyphFrames(GameScreen.graphics, 0, 96, 82, 0, 0, 0);

                        GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, GameScreen.rank - 1, 96, 82, 0, 0, 0);
                    }
                }
            }

            // The blinking hint appears from step 3, which in practice means step 4.
            if(GameScreen.bonusTimer != 5 && GameScreen.bonusTimer >= 3)
            {
                // Draw blinking continue hint
                GameScreen.topSprites[1].setPalette(0);

                GameScreen.drawBlinkSprite(GameScreen.topSprites[1], 64, 120, 17);
            }
        }

        if(event == 3)
        {
            // Clear the current selection
            GameScreen.mode = -1;
            GameScreen.stage = -1;
            GameScreen.subStage = -1;
            GameScreen.level = -1;
        }
    }

    static final void drawScoreChange(boolean keyPressed, boolean touched)
    {
        // The first flag draws the previous average (intCache[14]) on the left at x 32.
        if(keyPressed)
            // Draw previous score
            GameScreen.drawPrize(32, 43, GameScreen.intCache[14]);

        if(touched)
        {
            // The second flag draws the animated value (previous plus delta intCache[15]) on the
            // right at x 96. It is capped at 100 only when the average rose: previous 40 with
            // delta 20 shows 60.
            if(GameScreen.intCache[14] >= GameScreen.intCache[13])
                GameScreen.drawPrize(96, 43, GameScreen.intCache[14] + GameScreen.intCache[15]);
            else
            {
                int i;

                if((i = GameScreen.intCache[14] + GameScreen.intCache[15]) > 100)
                    i = 100;

                GameScreen.drawPrize(96, 43, i);
            }
        }

        // On step 3 the marker between the two values appears on every third paint, counted by
        // intCache[10].
        if(GameScreen.bonusTimer == 3 &&  (GameScreen.intCache[10] % 3 == 0) )

        {

            GameScreen.topSprites[4].setPalette(0);

            GameScreen.topSprites[4].drawGlyphFrames(GameScreen.graphics, 2, 64, 43, 0, 0, 0);
        }
    }

    // ==== Score chart ====

    public static final void scoreChartState(int event)
    {
        if(event == 0)
        {

            // chartPending lets the paint play the rating sound once when step 4 first shows.
            chartPending = true;
            if(GameScreen.midSprites == null)
                GameScreen.midSprites = new BitmapFont[1];
            GameScreen.backgroundTop = 12254207;
            GameScreen.backgroundBottom = 3187197;
            // Slots: [0] bar height, [1] growth step, [4] axis top, [9] score per pixel, [10]
            // frame counter, [13] and [14] new and previous average, [15] animated delta, [16]
            // animated total, [17] total of the results, [18] sum of the saved stage values.
            GameScreen.intCache = new int[41];
            GameScreen.stringCache = new String[4];
            // Initialize animation state

            GameScreen.intCache[0] = 0;
            GameScreen.intCache[1] = 1;
            // The chart starts at step 3, the average animation, before the bars.
            GameScreen.nextStep = 3;
            GameScreen.phaseElapsed = 0;

            GameScreen.intCache[10] = 0;

            GameScreen.intCache[2] = 0;
            GameScreen.intCache[3] = 0;

            GameScreen.intCache[4] = 0;

            for(int i = 0; i < 4; i++)
                // Track highest stage result
                if(GameScreen.intCache[4] < GameScreen.stageResults[i])

                    GameScreen.intCache[4] = GameScreen.stageResults[i];
            // Scale Y axis with score range
            if(GameScreen.intCache[4] > 1000)
            {
                // Above 1000 the axis top is the highest result and each pixel stands for a 55th
                // of it: 2200 gives 40 per pixel. Otherwise the axis is 1000 at 18 per pixel;
                // either way a full bar is about 55 pixels.
                GameScreen.intCache[9] = GameScreen.intCache[4] / 55;
            }
            else
            {
                GameScreen.intCache[4] = 1000;
                GameScreen.intCache[9] = 18;
            }

            GameScreen.stringCache[0] = GameScreen.readString(GameScreen.textBytes, 28);
            GameScreen.stringCache[1] = GameScreen.readString(GameScreen.textBytes, 29);
            GameScreen.stringCache[2] = GameScreen.readString(GameScreen.textBytes, 30);
            GameScreen.stringCache[3] = GameScreen.readString(GameScreen.textBytes, 31);
            // Grow the history, or drop the oldest entry when full
            if(GameScreen.saveData[302] < 8)

                GameScreen.saveData[302]++;
            else
                System.arraycopy(GameScreen.saveData, 267, GameScreen.saveData, 262, 35);
            // Append current game result to history

            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 0] = GameScreen.saveData[257];

            // The new entry goes at index saveData[302]. With seven entries the count becomes 8
            // and bytes 297–301 are written. At eight, the arraycopy has moved entries 2–8 (bytes
            // 267–301, 35 bytes) down to 1–7, so entry 8 is overwritten.
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 0] = GameScreen.saveData[257];
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 1] = GameScreen.saveData[258];
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 2] = GameScreen.saveData[259];
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 3] = GameScreen.saveData[260];
            // The average byte is written as 0 here and replaced below once the four stage values
            // are summed.
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4] = 0;

            GameScreen.intCache[17] = 0;
            GameScreen.intCache[18] = 0;

            for(int i = 0; i < 4; i++)
            {

                // intCache[18] sums the per-stage values copied into the entry, and intCache[17]
                // sums the four stage results.
                GameScreen.intCache[18] += GameScreen.saveData[257 + i];

                GameScreen.intCache[17] += GameScreen.stageResults[i];

            }
            // Starting at Integer.MAX_VALUE and 0 lets the first result set both.
            minScore = Integer.MAX_VALUE;
            maxScore = 0;
            // Find min/max scores in current run

            for(int i = 0; i < 4; i++)
            {

                if(GameScreen.stageResults[i] < minScore)
                    minScore = GameScreen.stageResults[i];

                if(GameScreen.stageResults[i] > maxScore)
                    maxScore = GameScreen.stageResults[i];
            }
            // The results total is saved as an int at 336, right after the 24 rank bytes that end
            // at 335.
            GameScreen.setSaveInt(336, GameScreen.intCache[17]);

            GameScreen.intCache[16] = 0;

            // Average of the four stage values
            GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4] = (byte)(GameScreen.intCache[18] / 4);

            GameScreen.intCache[10] = 0;

            // The new average comes from the sum: values 40, 55, 70 and 35 give 200 / 4 = 50. The
            // previous entry's average is the starting point of the animation, or 0 when this is
            // the only entry.
            GameScreen.intCache[14] = GameScreen.intCache[13] = GameScreen.saveData[257 + GameScreen.saveData[302] * 5 + 4];
            // Previous average, if any
            if(GameScreen.saveData[302] > 1)
                GameScreen.intCache[14] = GameScreen.saveData[257 + (GameScreen.saveData[302] - 1) * 5 + 4];
            else
                GameScreen.intCache[14] = 0;

            // Index reset to 0 on every chart entry.
            scratchIndex = 0;
        }

        if(event == 1)
        {

            GameScreen.bonusTimer = GameScreen.nextStep;

            switch(GameScreen.bonusTimer)
            {
                // Step 0 grows the bars with an increment that rises by one per update. The top
                // value passes 1000 after 45 updates, when 45*46/2 = 1035.
                case 0:
                    // Grow the bars
                    GameScreen.intCache[0] += GameScreen.intCache[1];

                    GameScreen.intCache[1]++;

                    // The shown total grows in step with the bars: a total of 2000 on a 1000 axis
                    // adds 2000*2/1000 = 4 on the first update and 6 on the second.
                    GameScreen.intCache[16] += GameScreen.intCache[17] * GameScreen.intCache[1] / GameScreen.intCache[4];

                    // The growth ends when the total or the bar height reaches its target, or a
                    // key is pressed. Both are then set to their final values.
                    if(GameScreen.intCache[16] >= GameScreen.intCache[17] || GameScreen.intCache[0] >= GameScreen.intCache[4] || ((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {

                        GameScreen.intCache[16] = GameScreen.intCache[17];

                        GameScreen.intCache[0] = GameScreen.intCache[4];

                        GameScreen.nextStep = 1;
                    }

                    // All key fields are cleared so the same press does not also act in the next
                    // step.
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {
                        GameScreen.nextStep = 1;
                        GameScreen.repeatKeyState = 0;
                        GameScreen.keyState = 0;
                        GameScreen.holdCount = 0;
                        GameScreen.heldKey = 0;
                        GameScreen.releasedKeys = 0;
                        GameScreen.pressedKeys = 0;
                    }
                    break;
                // Step 1 waits for a key and then shows the two-row prompt (step 7) with row 0
                // selected.
                case 1:
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {

                        GameScreen.nextStep = 7;

                        GameScreen.setTouch( -5,  -3);
                        savedChoice = 0;
                        GameScreen.repeatKeyState = 0;
                        GameScreen.keyState = 0;
                        GameScreen.holdCount = 0;
                        GameScreen.heldKey = 0;
                        GameScreen.releasedKeys = 0;
                        GameScreen.pressedKeys = 0;
                    }
                    break;
                case 2:
                    // Step 2 waits for a key, counting frames, and then moves to step 6 with the
                    // timers cleared.
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {
                        GameScreen.nextStep = 6;
                        GameScreen.phaseElapsed = 0;

                        GameScreen.intCache[10] = 0;
                        GameScreen.repeatKeyState = 0;
                        GameScreen.keyState = 0;
                        GameScreen.holdCount = 0;
                        GameScreen.heldKey = 0;
                        GameScreen.releasedKeys = 0;
                        GameScreen.pressedKeys = 0;
                    }
                    else

                        GameScreen.intCache[10]++;
                    break;
                case 3:
                    // Animate from previous to current average (3 sec)
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {
                        // A key while the delta is still animating completes it at once, and the
                        // step stays 3. A key once it is complete (or whenever the average did not
                        // rise) moves on to the rating text, or to the bars when the rating row
                        // would be negative.
                        if(GameScreen.intCache[15] >= GameScreen.intCache[13] - GameScreen.intCache[14])
                        {
                            if((GameScreen.intCache[13] + 1) / 5 - 1 >= 0)
                                GameScreen.nextStep = 4;
                            else
                                GameScreen.nextStep = 0;
                        }
                        GameScreen.intCache[15] = GameScreen.intCache[13] - GameScreen.intCache[14];

                        GameScreen.repeatKeyState = 0;
                        GameScreen.keyState = 0;
                        GameScreen.holdCount = 0;
                        GameScreen.heldKey = 0;
                        GameScreen.releasedKeys = 0;
                        GameScreen.pressedKeys = 0;
                    }
                    else if(GameScreen.intCache[14] + GameScreen.intCache[15] == GameScreen.intCache[13] && GameScreen.intCache[10] == 50)
                    {

                        // Once the value has reached the target, the frame counter restarts every
                        // 50 frames; the +1 at the end of the step brings -1 back to 0.
                        GameScreen.intCache[15] = GameScreen.intCache[13] - GameScreen.intCache[14];

                        GameScreen.intCache[10] = -1;
                    }
                    else if(GameScreen.intCache[14] + GameScreen.intCache[15] != GameScreen.intCache[13])
                    {

                        // The delta moves linearly over 3000 units of phaseElapsed: from 40 to 70,
                        // 1500 units in, it is 30*1500/3000 = 15, so 55 shows. Time is added after
                        // the delta, so each frame uses the previous total.
                        GameScreen.intCache[15] = (GameScreen.intCache[13] - GameScreen.intCache[14]) * GameScreen.phaseElapsed / 3000;
                        GameScreen.phaseElapsed = (int)(GameScreen.phaseElapsed + GameScreen.frameDelta);

                        if(GameScreen.phaseElapsed > 3000)

                            GameScreen.phaseElapsed = 3000;
                        if(GameScreen.intCache[14] + GameScreen.intCache[15] == GameScreen.intCache[13])
                            GameScreen.intCache[10] = 0;
                    }
                    GameScreen.intCache[10]++;
                    break;
                // Step 4 shows the rating text. Any key goes to the bars, except left/right while
                // the cheat is on, which cycle cheatCursor through 0–19 instead.
                case 4:
                    // Rating text; with the cheat on, left/right cycle through all texts
                    if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
                    {
                        if(((GameScreen.keyState & 65600) != 0) || (GameScreen.keyState & 32784) != 0)
                        {
                            if(GameScreen.cheat)
                            {
                                cheatCursor = (cheatCursor + 1) % 20;
                                break;
                            }
                            else
                            {
                                GameScreen.nextStep = 0;
                                GameScreen.repeatKeyState = 0;
                                GameScreen.keyState = 0;
                                GameScreen.holdCount = 0;
                                GameScreen.heldKey = 0;
                                GameScreen.releasedKeys = 0;
                                GameScreen.pressedKeys = 0;
                            }
                        }
                        else
                        {
                            GameScreen.nextStep = 0;
                            GameScreen.repeatKeyState = 0;
                            GameScreen.keyState = 0;
                            GameScreen.holdCount = 0;
                            GameScreen.heldKey = 0;
                            GameScreen.releasedKeys = 0;
                            GameScreen.pressedKeys = 0;
                        }
                    }
                    break;
                // Step 7 saves the record store on confirm, then queues screen 8 for row 0 or
                // screen 6 for row 1 and moves on. Keys in the 0x4004 and 0x20100 masks switch
                // between the two rows.
                case 7:
                    // Two-choice prompt
                    GameScreen.checkTouch();
                    if((GameScreen.keyState & 0x40020) != 0 || GameScreen.touchState == 2)
                    {

                        GameScreen.saveRecordStore(true);
                        if(savedChoice == 0)
                            GameScreen.queueKey(8, false);
                        else

                            GameScreen.queueKey(6, true);

                        GameScreen.hasKey();
                    }
                    else if(((GameScreen.keyState & 0x4004) != 0) || (GameScreen.keyState & 0x20100) != 0)

                        savedChoice = (savedChoice + 1) % 2;
                    break;
            }
        }

        if(event == 2)
        {
            // Steps 0–2 use title text 45 and later steps text 47.
            GameScreen.drawMessage(GameScreen.graphics, GameScreen.bonusTimer < 3 ? GameScreen.readString(GameScreen.textBytes, 45) : GameScreen.readString(GameScreen.textBytes, 47));

            // The sound tier is (average - 1) / 20, clamped to 0–4. Java division truncates toward
            // zero, so an average of 0 gives 0, and 57 gives 56 / 20 = 2, so sound 5 plays.
            int i;
            // Sound tier from the current average

            if((i = (GameScreen.intCache[13] - 1) / 20) < 0)
                i = 0;
            else if(i > 4)
                i = 4;

            if(GameScreen.bonusTimer == 4)

                if(chartPending)
                {

                    GameScreen.playSound(3 + i, false);
                    chartPending = false;
                }

            // scoreRow and maxRow use the same (value + 1) / 5 - 1 mapping as the statistics
            // rating.
            scoreRow = (GameScreen.intCache[14] + 1) / 5 - 1;
            maxRow = (GameScreen.intCache[13] + 1) / 5 - 1;

            // With a rating row, step 4 shows both averages, heading text 154 and the rating text
            // (133 + maxRow), or 133 + cheatCursor while the cheat is on.
            if(GameScreen.bonusTimer == 4 && maxRow >= 0)
            {

                drawScoreChange(true, true);

                GameScreen.topSprites[1].setPalette(1);

                GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 154), 64, 70, 121, 128, false, 16);

                GameScreen.topSprites[1].setPalette(0);
                if(GameScreen.cheat)
                    GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 133 + cheatCursor), 64, 102, 113, 48, false, 2);
                else
                    GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 133 + maxRow), 64, 102, 121, 24, false, 2);

                GameScreen.topSprites[1].setPalette(0);

                GameScreen.drawBlinkSprite(GameScreen.topSprites[1], 64, 127, 33);
            }

            // Steps 0 and 1 draw the four bars, each capped at its own stage result while
            // intCache[0] grows, with the animated total under text 20.
            if(GameScreen.bonusTimer <= 1)
            {
                GameScreen.drawScorePanel(13,  99,  100, 1000 / GameScreen.intCache[9], false, true, 0,  5,  10,  20, false, -1,  1, "", "");

                for(int bar = 0; bar < 4; bar++)
                {
                    // Current bar value, capped by the stage result
                    GameScreen.intCache[5] = GameScreen.intCache[0] > GameScreen.stageResults[bar] ? GameScreen.stageResults[bar] : GameScreen.intCache[0];
                    GameScreen.graphics.setColor(levelColors[bar << 1]);

                    // Bar height is the value divided by the score per pixel, standing on y 100 at
                    // x 17 + 24*bar. A result of 550 at 18 per pixel is 30 pixels tall, from y 70,
                    // and bar 2 is at x 65.
                    GameScreen.intCache[8] = GameScreen.intCache[5] / GameScreen.intCache[9];
                    GameScreen.intCache[6] = 17 + 24 * bar;
                    GameScreen.intCache[7] = 100 - GameScreen.intCache[8];

                    GameScreen.graphics.fillRect(GameScreen.intCache[6], GameScreen.intCache[7], 20, GameScreen.intCache[8]);
                    // Outline the bar
                    GameScreen.graphics.setColor(0);

                    GameScreen.graphics.drawRect(GameScreen.intCache[6], GameScreen.intCache[7], 20, GameScreen.intCache[8]);
                    // Stage icon under the bar
                    GameScreen.stageSprites[0].drawGlyphFrames(GameScreen.graphics, 6 + bar, GameScreen.intCache[6] + 10 - 10, 103, 0, 0, 0);
                }

                GameScreen.drawBlinkSprite(GameScreen.topSprites[1], 64, 126, 33);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 20), 64, 17, 17);

                GameScreen.topSprites[1].setPalette(1);

                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.intCache[16], 64, 27, 17);
            }
            else if((GameScreen.bonusTimer >= 2 && GameScreen.bonusTimer <= 3) || (GameScreen.bonusTimer == 4 && maxRow < 0))
            {
                // Steps 2–3, and step 4 without a rating row, show only the two averages. The left
                // value is drawn for steps 2–3 and the right value only on step 3.
                GameScreen.topSprites[1].setPalette(0);

                GameScreen.graphics.setClip(0, 0, 128, 128);

                GameScreen.graphics.clipRect(0, 0, 128, 128);

                drawScoreChange(GameScreen.bonusTimer >=  2 && GameScreen.bonusTimer <  4, GameScreen.bonusTimer ==  3 );

                if(GameScreen.bonusTimer !=  7 )
                {
                    // Draw blinking next hint

                    GameScreen.topSprites[1].setPalette(0);
                    GameScreen.drawBlinkSprite(GameScreen.topSprites[1], 64, 126, 33);
                }
            }

            if(GameScreen.bonusTimer == 7)

            {
                // The two prompt rows (texts 155 and 156) sit at y 32 and 51.
                int y = 40 - 8;

                GameScreen.topSprites[1].setPalette(0);

                for(int row = 0; row < 2; row++)
                {

                    if((savedChoice == row))
                        GameScreen.drawSelectBarSmall(64, y, 0, true);
                    else
                        GameScreen.drawSelectBarSmall(64,  y, 5, false);

                    GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 155 + row), 64, y + 2, 17);

                    y += 15 + 4;
                }

                GameScreen.drawTouchHints();
            }
        }

        if(event == 3)
        {
            // The same reset as after the stage result, so the next level load rebuilds its stage
            // layer.
            GameScreen.mode = -1;
            GameScreen.stage = -1;
            GameScreen.subStage = -1;
            GameScreen.level = -1;
        }
    }

    static final void setupGradient(int color1, int color2, int y1, int y2, int flag)
    {
        // Always the full 128-pixel width.
        setupGradientArea(color1,  color2,  0,  128,  y1,  y2,  flag);
    }

    static final void setupGradientArea(int color1, int color2, int x1, int x2, int y1, int y2, int flag)
    {
        // When y1 equals y2 nothing is computed, and the values from the previous call stay in the
        // fields.
        if(y1 != y2)
        {
            // Each channel is moved so it is scaled by 256: masking red and shifting right by 8
            // equals red << 8, masked green is already green << 8, and blue is shifted left by 8.
            startR = (color1 & 0xff0000) >> 8;

            startG = (color1 & 0xff00);

            startB = (color1 & 0xff) << 8;

            endR = (color2 & 0xff0000) >> 8;

            endG = (color2 & 0xff00);

            endB = (color2 & 0xff) << 8;

            stepSize = (flag == 0 ? 1 : flag);

            clipLeft = x1;

            clipRight = x2;

            fromY = y1;

            toY = y2;

            // Spanning 0 to 128 in 6-pixel bands gives 128 / 6 = 21 steps.
            stepCount = (toY - fromY) / stepSize;

            stepCount = (toY - fromY) / stepSize;

            deltaR = (startR - endR) / stepCount;

            deltaG = (startG - endG) / stepCount;

            deltaB = (startB - endB) / stepCount;
        }
    }

    static final void fillGradient(Graphics g, int color1, int color2, int y1, int y2, int flag)
    {
        // The fields set up above are read as the running colour, so any call to setupGradient
        // between two fills changes the next fill.
        setupGradient(color1,  color2,  y1,  y2,  flag);

        int red = startR;

        int green = startG;

        int blue = startB;

        int y = fromY;

        while(y < toY)
        {

            // Shifting right by 8 drops the fractional bits and gives the 0–255 value for
            // setColor.
            g.setColor(red >> 8, green >> 8, blue >> 8);

            // With 6-pixel bands over 0–128, bands start at 0, 6, …, 126, which is 22 bands. The
            // last one reaches 131 and relies on the clip, and it has moved 21 deltas, ending at
            // the second colour.
            g.fillRect(clipLeft, y, clipRight - clipLeft, stepSize);

            y += stepSize;

            red -= deltaR;

            green -= deltaG;

            blue -= deltaB;
        }
    }

    // ==== Sound prompt ====

    public static final void soundPromptState(int event)
    {
        if(event == 0)
        {
            // A one-slot array for the choice: 1 when the question is text 74, else 0.
            GameScreen.intCache = new int[1];

            exitFlag = 0;

            GameScreen.intCache[0] = 0;

            if(messageIndex == 74)
                GameScreen.intCache[0] = 1;

            elapsedMs = 0;

            pageDone = false;

            // Every visit starts on the scrolling-text page.
            pageState = 0;
        }

        if(event == 1)
        {
            if(pageState == 0)
            {
                // Page 1: shown for a limited time
                elapsedMs = (int)(elapsedMs + GameScreen.frameDelta);

                // The text page ends after more than 3000 frameDelta units, or once paint reports
                // the scrolling text finished.
                if(elapsedMs > 3000 || pageDone)
                {

                    pageState = 1;

                    // Clearing measured makes the question text be measured again on the next
                    // page.
                    BitmapFont.measured = false;
                    GameScreen.setTouch( -5,  -3);
                }
            }
            else
            {
                GameScreen.checkTouch();
                // Confirm the choice
                if(GameScreen.touchState == 2 || (GameScreen.keyState & 0x40020) != 0)
                {
                    // The confirmed row becomes exitFlag, which titleState reads.
                    if(GameScreen.intCache[0] == 1)

                        exitFlag = 1;
                    else

                        exitFlag = 0;

                    GameScreen.hasKey();
                }
                else if(((GameScreen.keyState & 0x20100) != 0) || (GameScreen.keyState & 0x4004) != 0)
                    GameScreen.intCache[0] = (GameScreen.intCache[0] + 1) % 2;
            }
        }

        if(event == 2)
        {
            GameScreen.graphics.setClip(0, 0, 128, 128);

            GameScreen.graphics.clipRect(0, 0, 128, 128);

            GameScreen.graphics.setColor(0);

            GameScreen.graphics.fillRect(0, 0, 128, 128);

            if(pageState == 0)
            {
                GameScreen.drawButton(GameScreen.stage, 12, 116);

                GameScreen.topSprites[1].setPalette(0);

                // drawScrollingText's result is kept so the next update can end the page early.
                pageDone = GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 72), 64, 64, 128, 102, false, 2);
            }
            else
            {
                GameScreen.drawButton(GameScreen.stage, 36, 92);

                GameScreen.topSprites[1].setPalette(0);

                GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, messageIndex), 64, 50, 128, 50, false, 2);

                // Highlight the selected answer
                GameScreen.graphics.setColor(11250603);

                // The highlight covers y 63–71 for option 0 and y 73–81 for option 1, behind the
                // answers drawn at 64 and 74.
                int barOffset =  -1;
                if(GameScreen.intCache[0] == 1)
                    barOffset = 9;

                GameScreen.graphics.fillRect(0, 64 + barOffset, 128, 9);

                GameScreen.topSprites[1].setPalette(0);
                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, messageIndex2), 64, 64, 17);
                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, messageIndex3), 64, 74, 17);
                GameScreen.drawTouchHints();
            }
        }

        if(event == 3)
            GameScreen.setTouch( -5,  -5);
    }

    // ==== Stage info ====

    public static final void stageInfoState(int event)
    {
        if(event == 0)
        {
            // Text layout: [0–3] stage names, [4–11] sub-stage names at 4 + 2*stage + sub, [12–19]
            // descriptions at the same offset plus 8.
            menuTexts = new String[20];

            menuSelection = new int[5];

            GameScreen.setTouch( -2,  -5);

            // From the menus the screen starts on stage 0, sub-stage 0. From pause it shows the
            // stage being played and ignores navigation keys.
            if(!menuReady)
            {

                menuSelection[1] = 0;

                menuSelection[0] = menuSelection[1];
            }
            else
            {
                // Opened from the pause menu: show the current stage
                menuSelection[0] = GameScreen.stage;

                menuSelection[1] = GameScreen.subStage;
            }
            menuTexts[0] = GameScreen.readString(GameScreen.textBytes, 28);
            menuTexts[1] = GameScreen.readString(GameScreen.textBytes, 29);
            menuTexts[2] = GameScreen.readString(GameScreen.textBytes, 30);
            menuTexts[3] = GameScreen.readString(GameScreen.textBytes, 31);
            for(int i = 0; i < 8; i++)
            {
                // Sub-stage names and descriptions

                menuTexts[4 + i] = GameScreen.readString(GameScreen.textBytes, 0 + i);

                // Each description joins texts 56 + i and 64 + i with "||" between them.
                menuTexts[12 + i] = (new StringBuffer().append(GameScreen.readString(GameScreen.textBytes, 56 + i)).append("||")
                             .append(GameScreen.readString(GameScreen.textBytes, 64 + i))).toString();
            }

            GameScreen.topSprites[1].setPalette(0);
            // Measure text width for centering

            GameScreen.topSprites[1].measureText(menuTexts[0 + menuSelection[0]]);
            // Store measured text width
            menuSelection[4] = BitmapFont.textWidth;

            BitmapFont.resetScroll();
        }

        if(event == 1)
        {
            GameScreen.checkTouch();

            // Clearing measured on any key makes the scrolling description be measured again after
            // a change.
            if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0) && !menuReady)
            {

                BitmapFont.measured = false;

                byte dir = -1;

                if((GameScreen.keyState & 32784) != 0)
                {

                    dir = 1;

                    // Left/right change the active row's value. A stage change wraps 0–3 (left
                    // from 0 gives 3) and returns the sub-stage to 0; a sub-stage change wraps
                    // 0–1.
                    if(menuSelection[3] == 0)
                    {

                        menuSelection[1] = 0;
                        if(--menuSelection[0] < 0)

                            menuSelection[0] = 3;
                    }
                    else if(--menuSelection[1] < 0)
                        menuSelection[1] = 1;

                    menuSelection[2] = 0;
                    BitmapFont.resetScroll();
                }
                else if((GameScreen.keyState & 65600) != 0)
                {

                    dir = 1;

                    if(menuSelection[3] == 0)
                    {

                        menuSelection[1] = 0;
                        if(++menuSelection[0] >= 4)

                            menuSelection[0] = 0;
                    }
                    else if(++menuSelection[1] >= 2)
                        menuSelection[1] = 0;

                    menuSelection[2] = 0;
                    BitmapFont.resetScroll();
                }
                else if((GameScreen.keyState & 0x4004) != 0)
                {

                    // Up/down keys switch between the stage row and the sub-stage row.
                    dir = 1;
                    if(--menuSelection[3] < 0)
                        menuSelection[3] = 1;
                }
                else if((GameScreen.keyState & 0x20100) != 0)
                {

                    dir = 1;
                    if(++menuSelection[3] >= 2)
                        menuSelection[3] = 0;
                }

                // The click plays only for key input, not while a touch is active.
                if(GameScreen.touchState ==  0)
                    // Play menu click sound when navigating
                    GameScreen.playSound(dir, false);

                GameScreen.topSprites[1].setPalette(0);

                // The width of the active row's text is stored so the arrows can be placed around
                // it.
                if(menuSelection[3] == 0)
                    GameScreen.topSprites[1].measureText(menuTexts[0 + menuSelection[0]]);
                else
                    GameScreen.topSprites[1].measureText(menuTexts[4 + 2 * menuSelection[0] + menuSelection[1]]);

                menuSelection[4] = BitmapFont.textWidth;
            }
            if(GameScreen.touchState == 1)
            {
                // Back repaints and resets the touch mode; only a visit from the menus also
                // returns the menu to its step 0.
                if(!menuReady)
                    GameScreen.nextStep = 0;
                // Trigger repaint
                GameScreen.requestRedraw();
                GameScreen.setTouch( -5,  -3);
            }
        }

        if(event == 2)
        {
            int offset = 0;

            if(menuReady)
            {
                // Over the pause menu the title comes from two slots after the queue head, with
                // the level id minus 15 as the sub-stage name's text id.
                GameScreen.drawMessage(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 0 + GameScreen.queue[(GameScreen.queueHead + 2) % 32] - 15));
                GameScreen.drawGradientLines();
                GameScreen.drawValue();
                GameScreen.drawStage(0, 25, 128, 80);
            }
            else
            {
                GameScreen.drawButton(menuSelection[0], 0, 128);
            }
            if(!menuReady)
            {

                GameScreen.topSprites[1].setPalette(0);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, menuTexts[0 + menuSelection[0]], 64, 19, 17);
                // Draw scroll arrows around text
                GameScreen.topSprites[4].setPalette(0);

                if(menuSelection[3] == 0)
                {

                    // Arrows flank the active row's text, using the width stored in
                    // menuSelection[4].
                    GameScreen.drawSprite(GameScreen.topSprites[4], 3, 64 - menuSelection[4] / 2 - 2, 22, -1, 0, 8);

                    GameScreen.drawSprite(GameScreen.topSprites[4], 2, 64 - menuSelection[4] / 2 + menuSelection[4] + 1, 22, 1, 0, 8);
                }

                GameScreen.topSprites[1].setPalette(0);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, menuTexts[4 + 2 * menuSelection[0] + menuSelection[1]], 64, 29, 17);

                if(menuSelection[3] == 1)
                {

                    GameScreen.drawSprite(GameScreen.topSprites[4], 3, 64 - menuSelection[4] / 2 - 2, 32, -1, 0, 8);

                    GameScreen.drawSprite(GameScreen.topSprites[4], 2, 64 - menuSelection[4] / 2 + menuSelection[4] + 1, 32, 1, 0, 8);
                }

                offset = 14;
                // The colours are set back to their defaults, which historyChartState also
                // restores when it exits.
                GameScreen.highlightColor = 16089387;
                GameScreen.boxColor = 6858447;
            }

            GameScreen.topSprites[1].setPalette(0);

            // The description sits at y 66 in a 96-by-62 box over the pause menu. Otherwise it
            // sits at 64 + (39 - 14) / 2 = 76 in a 115-by-75 box.
            GameScreen.topSprites[1].setPalette(0);
            // Draw description text
            GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, menuTexts[12 + 2 * menuSelection[0] + menuSelection[1]], 64, 64 + (menuReady ? 2 : (39 - offset) / 2), menuReady ? 96 : 115,
                                menuReady ? 62 : 128 - offset - 39, false, 2);
            GameScreen.drawTouchHints();
        }

        if(event == 3)
        {
            // Both arrays are dropped on exit, so every visit rebuilds them.
            menuTexts = null;

            menuSelection = null;
        }
    }

    // ==== Records ====

    public static final void recordsState(int event)
    {
        if(event == 0)
        {
            screenTexts = new String[12];

            // Only slots 0, 1, 3 and 4 are read, in the same roles as in stageInfoState.
            menuSelectionRow = new int[12];

            GameScreen.setTouch( -2,  -5);

            menuSelectionRow[1] = 0;

            menuSelectionRow[0] = menuSelectionRow[1];

            screenTexts[0] = GameScreen.readString(GameScreen.textBytes, 28);
            screenTexts[1] = GameScreen.readString(GameScreen.textBytes, 29);
            screenTexts[2] = GameScreen.readString(GameScreen.textBytes, 30);
            screenTexts[3] = GameScreen.readString(GameScreen.textBytes, 31);
            for(int i = 0; i < 8; i++)
                // Sub-stage names

                screenTexts[4 + i] = GameScreen.readString(GameScreen.textBytes, 0 + i);

            // The 14 extra pixels are padding for the arrows; they are placed at 64 ± (width / 2 +
            // 2).
            GameScreen.topSprites[1].measureText(screenTexts[0 + menuSelectionRow[0]]);
            // Arrow width (including padding)
            menuSelectionRow[4] = BitmapFont.textWidth + 14;
        }

        if(event == 1)
        {
            GameScreen.checkTouch();
            // Back sets step 0 and repaints, but key navigation below still runs in the same
            // update.
            if(GameScreen.touchState == 1)
            {

                GameScreen.nextStep = 0;
                GameScreen.requestRedraw();
            }

            if(((GameScreen.keyState | GameScreen.repeatKeyState) != 0))
            {
                byte dir = -1;
                // Left/right and up/down work as on the stage-info screen, but regardless of
                // menuReady, and the width is measured again after any key.
                if((GameScreen.keyState & 32784) != 0)
                {

                    dir = 1;

                    if(menuSelectionRow[3] == 0)
                    {

                        menuSelectionRow[1] = 0;
                        if(--menuSelectionRow[0] < 0)

                            menuSelectionRow[0] = 3;
                    }
                    else if(--menuSelectionRow[1] < 0)
                        menuSelectionRow[1] = 1;
                }
                else if((GameScreen.keyState & 65600) != 0)
                {

                    dir = 1;

                    if(menuSelectionRow[3] == 0)
                    {

                        menuSelectionRow[1] = 0;
                        if(++menuSelectionRow[0] >= 4)

                            menuSelectionRow[0] = 0;
                    }
                    else if(++menuSelectionRow[1] >= 2)
                        menuSelectionRow[1] = 0;
                }
                else if((GameScreen.keyState & 0x4004) != 0)
                {

                    dir = 1;
                    if(--menuSelectionRow[3] < 0)
                        menuSelectionRow[3] = 1;
                }
                else if((GameScreen.keyState & 0x20100) != 0)
                {

                    dir = 1;
                    if(++menuSelectionRow[3] >= 2)
                        menuSelectionRow[3] = 0;
                }

                // The click plays only for a navigation key without an active touch.
                if(dir != -1)

                    if(GameScreen.touchState ==  0)
                        GameScreen.playSound(dir, false);

                if(menuSelectionRow[3] == 0)
                    GameScreen.topSprites[1].measureText(screenTexts[0 + menuSelectionRow[0]]);
                else
                    GameScreen.topSprites[1].measureText(screenTexts[4 + 2 * menuSelectionRow[0] + menuSelectionRow[1]]);

                menuSelectionRow[4] = BitmapFont.textWidth + 14;
            }
        }

        if(event == 2)
        {
            // Over the pause menu it draws the game stage in a narrower area; otherwise it draws
            // the chosen stage's background and heading text 19.
            if(menuReady)
                GameScreen.drawStage(37, 25, 108, 80);
            else
            {

                GameScreen.drawButton(menuSelectionRow[0], 0, 128);

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 19), 64, 10, 3);
            }
            // Stage name, highlighted when its row is active

            if(menuSelectionRow[3] == 0)
                GameScreen.topSprites[1].setPalette(1);
            else
                GameScreen.topSprites[1].setPalette(0);

            GameScreen.topSprites[1].drawText(GameScreen.graphics, screenTexts[0 + menuSelectionRow[0]], 64, 23, 17);

            GameScreen.topSprites[4].setPalette(0);
            if(menuSelectionRow[3] == 0)
            {

                // With a padded width of 54, the arrows are at 64 - 27 - 2 = 35 and 64 + 27 + 2 =
                // 93.
                GameScreen.drawSprite(GameScreen.topSprites[4], 3, 64 - menuSelectionRow[4] / 2 - 2, 26, -1, 0, 8);

                GameScreen.drawSprite(GameScreen.topSprites[4], 2, 64 + menuSelectionRow[4] / 2 + 2, 26, 1, 0, 8);
            }
            // Sub-stage name, highlighted when its row is active

            if(menuSelectionRow[3] == 1)
                GameScreen.topSprites[1].setPalette(1);
            else
                GameScreen.topSprites[1].setPalette(0);
            GameScreen.topSprites[1].drawText(GameScreen.graphics, screenTexts[4 + 2 * menuSelectionRow[0] + menuSelectionRow[1]], 64, 33, 17);
            if(menuSelectionRow[3] == 1)
            {

                GameScreen.drawSprite(GameScreen.topSprites[4], 3, 64 - menuSelectionRow[4] / 2 - 2, 36, -1, 0, 8);

                GameScreen.drawSprite(GameScreen.topSprites[4], 2, 64 + menuSelectionRow[4] / 2 + 2, 36, 1, 0, 8);
            }
            GameScreen.topSprites[1].setPalette(0);

            GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 19), 64, 47, 17);

            GameScreen.topSprites[1].setPalette(0);

            for(int row = 0; row < 3; row++)
                // Level names

                GameScreen.topSprites[1].drawText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, 36 + row), 21, 61 + row * 7 * 3 / 2, 20);

            // Rows are at 61, 71 and 82 because row*7*3/2 is worked left to right in integers.
            // Scores are read at 161 + ((stage*2 + sub)*3 + row)*4, the same slots
            // stageResultState writes.
            GameScreen.topSprites[1].setPalette(0);

            for(int row = 0; row < 3; row++)
                // Best score for each level

                GameScreen.topSprites[1].drawNumber(GameScreen.graphics, GameScreen.getSaveInt(161 + ((menuSelectionRow[0] * 2 + menuSelectionRow[1]) * 3 + row) * 4), 107, 61 + row * 7 * 3 / 2, 24);

            GameScreen.drawTouchHints();
        }

        if(event == 3)
        {

            // The touch mode the calling menus use is restored on exit.
            GameScreen.setTouch( -2,  -3);

            screenTexts = null;
            menuSelectionRow = null;
        }
    }

    // ==== Confirmation dialog ====

    public static final void dialogState(int event)
    {
        if(event == 0)
        {
            // Every dialog starts with no answer, so the screen that asked sees 0 unless the
            // player responded.
            pendingAction = 0;

            GameScreen.setTouch( -2,  -3);
        }

        if(event == 1)
        {

            GameScreen.setTouch( -2,  -3);

            GameScreen.checkTouch();

            // Any touch answers: state 1 gives 1 and state 2 gives 2, and a repaint is requested.
            if(GameScreen.touchState != 0)

            {

                pendingAction = 1;
                if(GameScreen.touchState ==  2)

                    pendingAction = 2;

                GameScreen.requestRedraw();
            }
        }

        if(event == 2)
        {
            // Paint the underlying screen first

            int head = GameScreen.queueHead;
            // To draw the screen under the dialog, the head is moved one slot forward in the
            // 32-slot ring (31 wraps to 0), paint event 2 is dispatched, and the head is restored
            // so the queue is unchanged.
            GameScreen.queueHead = (GameScreen.queueHead + 1) % 32;

            GameScreen.dispatchKey(2);

            GameScreen.queueHead = head;

            // The question is drawn from nextScreenId inside a 94-by-70 box centred at (64, 64).
            GameScreen.drawStage(0, 25, 128, 80);
            GameScreen.topSprites[1].setPalette(0);
            // Draw dialog text
            GameScreen.topSprites[1].drawScrollingText(GameScreen.graphics, GameScreen.readString(GameScreen.textBytes, nextScreenId), 64, 64, 94, 70, false, 2);

            GameScreen.drawTouchHints();
        }
    }

    // ==========================================================
    // Resource loading utility
    // Reads raw binary data from a resource at a given offset
    // and converts it to different data types (bytes/shorts/ints)
    // ==========================================================
    static final byte[] readResourceBytes(String name, int index, int length) throws IOException
    {
        // The stream is closed in the finally block whether or not the read succeeds; readFully
        // throws EOFException if fewer than length bytes remain after the skip.
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(name));
        byte[] data = new byte[length];
        try
        {
            // index is a byte offset into the resource and length is a count of bytes.
            is.skipBytes(index);
            is.readFully(data, 0, length);
        }
        finally
        {
            is.close();
        }
        return data;
    }

    // Read 'length' shorts (2 bytes each) starting from byte 'index'
    // Each pair of bytes is combined into one short value
    static final short[] readResourceShorts(String name, int index, int length) throws IOException
    {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(name));
        // length counts shorts, so twice as many bytes are read.
        byte[] buffer = new byte[length * 2];  // 2 bytes per short
        try
        {
            is.skipBytes(index);
            is.readFully(buffer, 0, buffer.length);
        }
        finally
        {
            is.close();
        }
        short[] values = new short[length];
        for (int i = 0; i < length; i++)
        {
            // Combine high byte (shifted left 8) and low byte
            values[i] = (short)((buffer[(i << 1)] & 0xFF) << 8);
            // The += narrows back to short, so bytes 0x12, 0x34 give 4660 and bytes 0xFF, 0x01
            // give -255.
            values[i] += buffer[(i << 1) + 1] & 0xFF;
            // & 0xFF converts signed byte to unsigned (0-255 range)
        }
        return values;
    }

    // Read 'length' ints (4 bytes each) starting from byte 'index'
    // Each group of 4 bytes is combined into one integer (big-endian byte order)
    static final int[] readResourceInts(String name, int index, int length) throws IOException
    {
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(name));
        // length counts ints, so four bytes are read for each.
        byte[] buffer = new byte[length * 4];  // 4 bytes per int
        try
        {
            is.skipBytes(index);
            is.readFully(buffer, 0, buffer.length);
        }
        finally
        {
            is.close();
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++)
        {
            // Big-endian: shift bytes from most significant to least significant
            values[i] = ((buffer[(i << 2)] & 0xFF) << 24);
            // Bytes 0x00, 0x00, 0x01, 0x02 give 258; a first byte of 0x80 or more gives a negative
            // int.
            values[i] |= ((buffer[(i << 2) + 1] & 0xFF) << 16);
            values[i] |= ((buffer[(i << 2) + 2] & 0xFF) << 8);
            values[i] |= (buffer[(i << 2) + 3] & 0xFF);
        }
        return values;
    }
}
