/*
 * Runs the front-end menus as a state machine of sixteen numbered states, with all state kept in
 * static fields. The constructor loads the language strings and base images, then enters its
 * starting state. Each frame, update() first applies any state change that setNextState() has
 * requested, then runs that state's timers. handleInput() reads keys and Menu results and
 * requests the next state. paint() draws the current state and then the fade-in and fade-out
 * overlays, and input is ignored while either overlay runs. enterState() must run before a state
 * is drawn, because it loads that state's images and opens its Menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A subclass of Modo; Main.StartMode(new GameScene()) is how control leaves this screen for
 * gameplay.
 */
public final class MenuScreen extends Modo {

    // ===== Screen States =====
    static final byte STATE_INTRO = 0;
    /**
     * The state values double as indexes into stateTextIds, stateMenuItems and backStates, which
     * each have sixteen entries, and backStates holds state numbers, so renumbering a state means
     * changing these tables together.
     */
    static final byte STATE_LANGUAGE_SELECT = 1;
    static final byte STATE_SOUND_SELECT = 2;
    static final byte STATE_TRANSITION = 3;
    static final byte STATE_MAIN_MENU_ENTRY = 4;
    static final byte STATE_MAIN_MENU = 5;
    static final byte STATE_PLAY_MENU = 6;
    static final byte STATE_NEW_GAME_CONFIRM = 7;
    static final byte STATE_OPTIONS = 8;
    static final byte STATE_OPTIONS_LANGUAGE = 9;
    static final byte STATE_QUIT_CONFIRM = 10;
    static final byte STATE_HELP = 11;
    static final byte STATE_CREDITS = 12;
    static final byte STATE_QUIT = 13;
    static final byte STATE_NAME_ENTRY = 14;
    static final byte STATE_STORY = 15;

    // Menu state variables
    public static int currentState;
    /**
     * enterState() sets this equal to currentState, and update() calls enterState() only when the
     * two differ, so writing a new value here takes effect at the start of the next update.
     */
    public static int nextState;
    /**
     * Adds Main.ms_iFrameTicks on every update and is cleared by enterState().
     */
    public static int frameTicks;
    /**
     * Counts update calls since the last enterState(). It drives the timed steps: the fade-out at
     * 60 and the change at 80 in STATE_TRANSITION, the growing frame from 20 to 40 in STATE_STORY,
     * and the text reveal that starts at 40.
     */
    public static int stateTimer;
    /**
     * When non-zero it climbs by one per update until it passes 14, then drops to 0. paint()
     * draws shrinking black bands while it is non-zero, and handleInput() ignores keys until then.
     */
    public static int fadeInTimer;      // Fade-in transition timer
    /**
     * Once started it climbs by one per update and then holds at 18, because update() steps it
     * back when it passes 18. It never clears on its own, so only enterState() ends it.
     */
    public static int fadeOutTimer;     // Fade-out transition timer

    // Frames left before the menu music starts
    public static int musicStartDelay;

    // Set once the cheat code has been entered
    public static byte unlocked = 0;

    // Intro animation
    public static int introStage;
    /**
     * The wall-clock time of the last intro image change; update() moves to the next image once
     * more than 2500 ms have passed since this time.
     */
    public static long lastStepMillis;
    public static long nowMillis;
    /**
     * Only used to measure: the half width and half height of introImages[introIndex] centre the
     * sprite that paint() draws from introSprites.
     */
    public static final byte[] introImages = {9, 10, 11};   // Intro logo sprites
    public static final byte[] introSprites = {13, 14, 15};
    /**
     * The colour filled over the black background behind the intro sprite with the same index.
     */
    public static final int[] introColors = {-1, 0, 0};
    /**
     * Steps from 0 to 2 during the intro; it is never reset here, so a later return to STATE_INTRO
     * resumes at the last index.
     */
    public static int introIndex;
    public static int introOffsetX;
    public static int introOffsetY;

    // Index of the selected language
    public static int languageIndex;

    // Offset of the menu strings in the string table
    public static final byte textBase = Main.textOffset;

    // Title string ID for each state's menu
    public static final byte[] stateTextIds = {
        5, 5, (byte)(textBase + 78), 5, 5, 5, 5, 5, 5, 5,
        (byte)(textBase + 13), 5, 5, 5, 5, 5
    };

    // Menu item string IDs for each state
    public static final byte[][][] stateMenuItems = {
        null,
        {{0}, {1}, {2}, {3}, {4}},
        {{(byte)(textBase + 21)}, {(byte)(textBase + 22)}, {(byte)(textBase + 23)}, {(byte)(textBase + 24)}},
        null,
        {{(byte)(textBase + 2)}, {(byte)(textBase + 3)}, {(byte)(textBase + 10)}, {(byte)(textBase + 11)}, {(byte)(textBase + 5)}},
        {{(byte)(textBase + 2)}, {(byte)(textBase + 3)}, {(byte)(textBase + 10)}, {(byte)(textBase + 11)}, {(byte)(textBase + 5)}},
        {{(byte)(textBase + 18)}, {(byte)(textBase + 19)}, {(byte)(textBase + 58)}, {(byte)(textBase + 17)}},
        {{(byte)(textBase + 0)}, {(byte)(textBase + 1)}},
        {{(byte)(textBase + 21), (byte)(textBase + 22), (byte)(textBase + 23), (byte)(textBase + 24)},
            {(byte)(textBase + 8), (byte)(textBase + 9)}, {(byte)(textBase + 12)}, {(byte)(textBase + 17)}},
        {{0}, {1}, {2}, {3}, {4}},
        {{(byte)(textBase + 0)}, {(byte)(textBase + 1)}},
        null, null, null, null, null
    };

    // Credits pages
    public final byte[][] pageTextIds = {
        {26, 27, 28},
        {(byte)(textBase + 32), 13, 5, (byte)(textBase + 33),
            14, 5, 29, 13},
        {13, 6, 5, 14, 7},
        {(byte)(textBase + 35), 5, (byte)(textBase + 36), 8},
        {(byte)(textBase + 37), 5, (byte)(textBase + 38), 9, 5,
            (byte)(textBase + 39), 10, 5, (byte)(textBase + 40), 11, 5,
            (byte)(textBase + 41), 12}
    };

    // Text layout offset
    public static int slideOffset;

    // String IDs for the help pages and dialogs
    public final int helpTextBase = textBase + 81;
    /**
     * The single string id shown as a centred text block in STATE_NEW_GAME_CONFIRM.
     */
    public final int[] confirmTextIds = {textBase + 6};
    /**
     * One row per page of STATE_HELP. Each row is a list of string ids drawn as one text
     * block. The number of rows is both the page limit and the total in the "n/14" counter.
     */
    public final int[][] helpPageTextIds = {
        {helpTextBase - 2, 5, helpTextBase + 0}, {helpTextBase - 2, 5, helpTextBase + 1},
        {helpTextBase - 2, 5, helpTextBase + 2}, {helpTextBase - 2, 5, helpTextBase + 3},
        {helpTextBase - 2, 5, helpTextBase + 4}, {helpTextBase - 2, 5, helpTextBase + 5},
        {helpTextBase - 2, 5, helpTextBase + 6}, {helpTextBase - 2, 5, helpTextBase + 7},
        {helpTextBase - 1, 5, helpTextBase + 8, 5, helpTextBase + 9},
        {helpTextBase - 1, 5, helpTextBase + 10}, {helpTextBase - 1, 5, helpTextBase + 12},
        {helpTextBase - 1, 5, helpTextBase + 13}, {helpTextBase - 1, 5, helpTextBase + 14},
        {helpTextBase - 1, 5, helpTextBase + 11}
    };

    // Name entry
    public static byte column;
    /**
     * For each of the two columns, the chosen row in nameTextIds and savedNames; the value stays
     * in 0..nameCount-1 through modulo wrapping.
     */
    public static byte[] selections = {0, 0};      // Current name selections
    /**
     * Row index is the name-entry column (0 or 1). Each column offers four string ids, and an
     * edited name overwrites the string table entry at the chosen id.
     */
    public static final byte[][] nameTextIds = {
        {16, 17, 18, 19},
        {20, 21, 22, 23}
    };
    /**
     * Four, the modulus used to wrap selections both ways.
     */
    public static final int nameCount = nameTextIds[1].length;

    /**
     * Gives the animation frame for the selected entry. Row 1 is used with selections[1] for image
     * 7, and row 0 with selections[0] for image 8.
     */
    public final byte[][] spriteMap = {
        {-1, 3, 4, 5},
        {-1, 0, 1, 2}
    };

    // Name editing
    public static boolean editing;   // True when editing a name
    /**
     * Used as the vertical gap between the character row and the lower cursor triangle in the name
     * editor.
     */
    public static final byte lineOffset = SpriteRenderer.glyphHeight[0];
    public static final byte cursorWidth = SpriteRenderer.defaultBaseline;
    public static int charCursor;    // Character cursor in name editing
    public static int scrollDelta;
    /**
     * The editor places each character at a fixed pitch of this width, measured once from a single
     * glyph.
     */
    public static final int charWidth = SpriteRenderer.measureText(0, String.valueOf("W"), 1);
    /**
     * Centres fourteen character cells in the 128-pixel-wide screen. For example, a charWidth of 8
     * gives (128 - 112) / 2 = 8.
     */
    public static final int charStartX = (128 - charWidth * 14) / 2;

    // Name entry
    public static char[] alphabet = new char[53];
    /**
     * The x position of image 187 in STATE_STORY, eased toward its resting place by paint() and
     * snapped there by handleInput().
     */
    public int portraitX;
    /**
     * Editable name buffers indexed by [column][selection][character]. Each holds fifteen indexes
     * into alphabet. Entering edit mode copies one into nameChars, and confirming the edit writes
     * nameChars back, so edits last for the run.
     */
    public static byte[][][] savedNames = {
        {
            {19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 29, 37, 0, 0, 0},
            {10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 31, 40, 0, 0, 0},
            {4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 49, 27, 46, 31, 44},
            {6, 44, 40, 37, 35, 31, 0, 5, 40, 33, 38, 27, 40, 30, 0}
        },
        {
            {2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 38, 38, 51, 0, 0},
            {1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 33, 31, 44, 0, 0},
            {13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 42, 44, 35, 40, 46},
            {8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 0, 0, 0, 0, 0}
        }
    };
    /**
     * The name being edited: fifteen alphabet indexes, each kept within 0..52 by the modulo in
     * update().
     */
    public static byte[] nameChars = new byte[15];
    /**
     * The two chosen names. They are filled when name entry finishes or an edit is confirmed, and
     * the cheat sets fixed values.
     */
    public static String[] names = new String[nameCount];

    static {
        new Random();
        // Index 0 is a space, then 'A'..'Z', then 'a'..'z'
        alphabet[0] = ' ';
        // j = 1 gives 65 + 0 = 'A' and j = 26 gives 65 + 25 = 'Z'.
        for (int j = 1; j < 27; j++) {
            alphabet[j] = (char) (65 + (j - 1));
        }
        // j = 27 gives 65 + 32 = 'a' and j = 52 gives 65 + 57 = 'z', so the table ends exactly at
        // index 52.
        for (int j = 27; j < 53; j++) {
            alphabet[j] = (char) (65 + (j + 5));
        }
    }

    // Text pages shown before a game starts
    public final int[][] storyPageTextIds = {
        {textBase + 112},
        {textBase + 115},
        {textBase + 113},
        {textBase + 121}
    };

    // Current page index
    public static byte itemIndex;
    /**
     * Set to -1 each time STATE_NAME_ENTRY is entered. STATE_MAIN_MENU checks it against -2 when
     * choosing where its first item leads.
     */
    public static byte saveState;

    /**
     * The state reached by the back action (Main.isKeyPressed(5, true)) in each state, and the exit
     * state of the help and credits pages. An entry of -1 marks a state with no back target;
     * handleInput never uses those entries with the back action.
     */
    public final byte[] backStates = {
        -1, -1, -1, -1, -1, 10, 5, 6, 5, 8, 5, 5, 5, -1, 5, 5
    };

    // Cheat code
    public static byte cheatStep;

    // Menu item count
    public static int buttonCount;
    public static byte startLevel = -1;

    /** Creates the menu starting in the given state. */
    public MenuScreen(int state) {
        // musicStartDelay of 3 makes the menu music start two updates after the first state
        // numbered 3 or higher.
        System.out.println("New ModoMenu !!");
        Main.ms_bPausado = false;
        musicStartDelay = 3;
        Main.setFrameDelay(15);
        // Counts one row, plus one more when GameCanvas.feedbackEnabled is set. STATE_PLAY_MENU and
        // STATE_OPTIONS recompute this before use.
        buttonCount = 0;
        buttonCount++;

        if (GameCanvas.feedbackEnabled) {
            buttonCount++;
        }

        // Loads the strings of the language chosen by languageIndex before any state needs them for
        // Menu titles.
        Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);

        // Each image batch follows the same order: setRequestedIds, then optional
        // setPaletteBytes, then flushImageCache; the new images are drawable only after that.
        SpriteRenderer.setRequestedIds(new short[]{5, 23});
        SpriteRenderer.setPaletteBytes(23, new byte[]{12});
        SpriteRenderer.flushImageCache();
        enterState(state);
    }

    public final void onShow() {
    }

    // ===== Transition Helpers =====
    private static void setNextState(int next) {
        // Only records the request; the change, including enterState(), happens at the start of
        // the next update().
        nextState = next;
    }

    // ===== State Initialization =====
    private static void enterState(int state) {
        // Every state starts with its timers and both soft keys cleared; each case below sets the
        // soft keys it shows.
        stateTimer = 0;
        frameTicks = 0;
        fadeOutTimer = 0;
        GameCanvas.bottomEffectIndex = 0;
        GameCanvas.rightEffectIndex = 0;

        switch (state) {
            case STATE_INTRO:
                SpriteRenderer.setRequestedIds(new short[]{5, 9, 10, 23});
                SpriteRenderer.setPaletteBytes(23, new byte[]{12});
                SpriteRenderer.flushImageCache();
                // Strings are reloaded here because STATE_MAIN_MENU_ENTRY may have prefixed some
                // entries; a fresh load restores them.
                Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                lastStepMillis = System.currentTimeMillis();
                introStage = 0;
                // Centres the current intro image using half its size, computed once here and
                // again each time the image changes.
                introOffsetX = ((Image) SpriteRenderer.imageCache[introImages[introIndex]][0]).getWidth() / 2;
                introOffsetY = ((Image) SpriteRenderer.imageCache[introImages[introIndex]][0]).getHeight() / 2;
                GameCanvas.feedbackEnabled = false;
                break;

            case STATE_LANGUAGE_SELECT:
            case STATE_SOUND_SELECT:
                GameCanvas.bottomEffectIndex = 1;
                SpriteRenderer.setRequestedIds(new short[]{62, 5, 23, 66});
                SpriteRenderer.setPaletteBytes(23, new byte[]{12});
                SpriteRenderer.flushImageCache();
                // Shows the state's rows from stateMenuItems with its title from stateTextIds,
                // centred at x 64 and y 112.
                Menu.open(stateMenuItems[state], Main.texts[stateTextIds[state]], (short) 64, (short) 112, 0);
                break;

            case STATE_TRANSITION:
                SpriteRenderer.setRequestedIds(new short[]{4, 5, 23});
                SpriteRenderer.flushImageCache();
                // Starting fadeInTimer at 1 makes the screen open from black.
                fadeInTimer = 1;
                break;

            case STATE_MAIN_MENU_ENTRY:
                fadeInTimer = 1;
                // Puts the string at textBase + 7 in front of the four strings at textBase +
                // 21..24, which are the rows of STATE_SOUND_SELECT and the first row of
                // STATE_OPTIONS. STATE_OPTIONS_LANGUAGE repeats this after reloading a language,
                // because the reload loses the prefix.
                for (int j = 0; j < 4; j++) {
                    String text = Main.texts[textBase + 21 + j];
                    Main.texts[textBase + 21 + j] = new StringBuffer().append(Main.texts[textBase + 7]).append(text).toString();
                }
                // falls through
            case STATE_MAIN_MENU:
            case STATE_NEW_GAME_CONFIRM:
            case STATE_OPTIONS_LANGUAGE:
                // STATE_MAIN_MENU_ENTRY shares the loading below but keeps both soft keys cleared,
                // since it only passes on to STATE_MAIN_MENU.
                if (state != STATE_MAIN_MENU_ENTRY) {
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
                }
                SpriteRenderer.setRequestedIds(new short[]{0, 2, 5, 62, 63, 23});
                SpriteRenderer.setPaletteBytes(23, new byte[]{12});
                SpriteRenderer.flushImageCache();
                GameScene.gameType = 0;
                Menu.open(stateMenuItems[state], Main.texts[stateTextIds[state]], (short) 64, (short) 112, 0);
                if (state == STATE_NEW_GAME_CONFIRM) {
                    // A zero slideOffset makes paint() measure the text on its next frame before
                    // drawing it.
                    MenuScreen.slideOffset = 0;
                }
                break;

            case STATE_PLAY_MENU:
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                // Four rows when the cheat is set, otherwise three.
                buttonCount = stateMenuItems[state].length;
                if (0 == unlocked) {
                    buttonCount--;
                }
                byte[][] options = new byte[buttonCount][];
                // Row stateMenuItems[6][2] is copied only when the cheat has set unlocked; the row
                // from stateMenuItems[6][3] is always last.
                options[0] = stateMenuItems[STATE_PLAY_MENU][0];
                options[1] = stateMenuItems[STATE_PLAY_MENU][1];
                if (0 != unlocked) options[2] = stateMenuItems[STATE_PLAY_MENU][2];
                options[buttonCount - 1] = stateMenuItems[STATE_PLAY_MENU][3];
                Menu.open(options, Main.texts[stateTextIds[state]], (short) 64, (short) 112, 0);
                break;

            case STATE_OPTIONS:
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                // Two rows, or three with GameCanvas.feedbackEnabled. Sound is always first and the row from
                // stateMenuItems[8][2] is always last. The vibration row sits just before the last,
                // so with three rows it is index 1.
                buttonCount = 1;
                buttonCount++;
                if (GameCanvas.feedbackEnabled) {
                    buttonCount++;
                }
                byte[][] slots = new byte[buttonCount][];
                slots[0] = stateMenuItems[state][0];
                if (GameCanvas.feedbackEnabled) {
                    slots[buttonCount - 2] = stateMenuItems[state][1];
                }
                slots[buttonCount - 1] = stateMenuItems[state][2];
                Menu.open(slots, Main.texts[stateTextIds[state]], (short) 64, (short) 112, 0);
                // Menu option 0 is the inverse of the volume mapping in handleInput: volume 3
                // gives 0, volume 1 gives 2, and sound off gives 3.
                Menu.setOption(0, GameCanvas.soundEnabled ? 3 - GameCanvas.volumeIndex : 3);
                if (GameCanvas.feedbackEnabled) {
                    if (GameCanvas.vibrateEnabled) {
                        // Value 0 marks vibration on and value 1 marks it off.
                        Menu.setOption(buttonCount - 2, 0);
                    } else {
                        Menu.setOption(buttonCount - 2, 1);
                    }
                }
                break;

            case STATE_QUIT_CONFIRM:
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                Menu.open(stateMenuItems[state], Main.texts[stateTextIds[state]], (short) 64, (short) 112, 1);
                break;

            case STATE_HELP:
            case STATE_CREDITS:
                SpriteRenderer.setRequestedIds(new short[]{62, 5, 23, 61});
                SpriteRenderer.flushImageCache();
                GameCanvas.bottomEffectIndex = 3;
                GameCanvas.rightEffectIndex = 2;
                // Both the help and the credits start on their first page, and any partial
                // cheat sequence is cleared.
                itemIndex = 0;
                cheatStep = 0;
                break;

            case STATE_QUIT:
                // Choosing this state saves record 2 and asks Main to quit, so the menu ends here.
                Main.saveData(2);
                Main.ms_Main.quit();
                break;

            case STATE_NAME_ENTRY:
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                editing = false;
                // Both column choices return to 0.
                selections[0] = 0;
                selections[1] = 0;
                column = 0;
                saveState = -1;
                SpriteRenderer.setRequestedIds(new short[]{62, 5, 7, 8, 23});
                SpriteRenderer.flushImageCache();
                break;

            case STATE_STORY:
                GameCanvas.bottomEffectIndex = 3;
                GameCanvas.rightEffectIndex = 2;
                SpriteRenderer.setRequestedIds(new short[]{62, 5, 23, 60, 61});
                SpriteRenderer.flushImageCache();
                itemIndex = 0;
                MenuScreen.slideOffset = 0;
                // fadeInTimer is 0 on the way in, so this starts the fade-in over the first page.
                fadeInTimer++;
                Main.saveData(0);
                break;

            default:
                break;
        }

        // Set current state
        currentState = nextState = state;
    }

    // ===== Main Update Loop =====
    public final void update() {

        // State change handling
        if (nextState != currentState) {
            // Running the pending change before the switch means this update already runs the
            // logic of the new state.
            enterState(nextState);
        }

        // State-specific updates
        switch (currentState) {
            case STATE_INTRO:
                // Calls enterState() directly rather than setNextState(), so language selection
                // starts in this same update.
                if (introStage == 2) {
                    enterState(STATE_LANGUAGE_SELECT);
                    return;
                }

                nowMillis = System.currentTimeMillis();
                // Each intro image stays for 2500 ms: index 0, then 1, then 2, and after a third
                // interval stage 2. The intro thus lasts about 7.5 seconds.
                if (nowMillis - lastStepMillis > 2500L) {
                    if (introIndex == 2) {
                        introStage = 2;
                    } else {
                        lastStepMillis = System.currentTimeMillis();
                        introIndex = Math.min(2, introIndex + 1);
                        introOffsetX = ((Image) SpriteRenderer.imageCache[introImages[introIndex]][0]).getWidth() / 2;
                        introOffsetY = ((Image) SpriteRenderer.imageCache[introImages[introIndex]][0]).getHeight() / 2;
                    }
                }
                break;

            case STATE_TRANSITION:
                // Changes state after 81 updates; paint() starts the fade-out at 60, so the screen
                // is covered before STATE_MAIN_MENU_ENTRY is entered.
                if (stateTimer > 80) {
                    Main.loadData(2);
                    setNextState(STATE_MAIN_MENU_ENTRY);
                }
                break;

            case STATE_MAIN_MENU_ENTRY:
                // STATE_MAIN_MENU_ENTRY only lasts until the fade set on entry has finished, then
                // hands over to STATE_MAIN_MENU.
                if (fadeInTimer == 0) {
                    setNextState(STATE_MAIN_MENU);
                }
                break;

            case STATE_NAME_ENTRY:
                // Counts how many updates a direction has been held: up while action 1 is held,
                // down while action 6 is held, and back to 0 when neither is held.
                scrollDelta = GameCanvas.consumeGameAction(1, false) ? scrollDelta + 1
                        : (GameCanvas.consumeGameAction(6, false) ? scrollDelta - 1 : 0);
                // One step on the first update of a press, then after 15 held updates one step
                // every third update. Adding alphabet.length - 1 is a wrapping minus one.
                if (scrollDelta == 1 || (scrollDelta > 15 && stateTimer % 3 == 0)) {
                    // For example, index 0 becomes (0 + 52) % 53 = 52, the last letter.
                    nameChars[charCursor] = (byte) ((nameChars[charCursor] + (alphabet.length - 1)) % alphabet.length);
                } else if (scrollDelta == -1 || (scrollDelta < -15 && stateTimer % 3 == 0)) {
                    // For example, index 52 becomes 53 % 53 = 0, the space.
                    nameChars[charCursor] = (byte) ((nameChars[charCursor] + 1) % alphabet.length);
                }
                break;

            case STATE_STORY:
                if (stateTimer == 990000040 && itemIndex < storyPageTextIds.length - 1) {
                    stateTimer = 40;
                    MenuScreen.slideOffset = 0;
                    itemIndex++;
                }
                // On the last page, once stateTimer - 40 equals the length of the page's first
                // string, the choice menu opens. It uses the rows of stateMenuItems[10] and is
                // placed just below the text using slideOffset.
                if (itemIndex == storyPageTextIds.length - 1
                        && stateTimer - 40 == Main.texts[storyPageTextIds[itemIndex][0]].length()) {
                    Menu.open(stateMenuItems[10], Main.texts[stateTextIds[11]], (short) 64,
                            (short) (20 + slideOffset), 1);
                }
                // The choice in handleInput starts fadeOutTimer; once it passes 13 the sound stops
                // and gameplay begins.
                if (fadeOutTimer > 13) {
                    GameCanvas.releasePlayer();
                    Main.StartMode(new GameScene());
                }
                break;

            default:
                break;
        }

        // Fade-in transition
        if (fadeInTimer > 0) {
            // Counts 2..14 and then clears, so a fade lasts about fourteen updates.
            fadeInTimer++;
            if (fadeInTimer > 14) fadeInTimer = 0;
        }

        // Fade-out transition
        if (fadeOutTimer > 0) {
            // Stops at 18 rather than clearing, leaving the screen covered until the next state
            // change.
            fadeOutTimer++;
            if (fadeOutTimer > 18) fadeOutTimer--;
        }

        // Start the music once the delay has run out
        if (currentState >= STATE_TRANSITION && musicStartDelay > 0) {
            musicStartDelay--;
            if (musicStartDelay == 1) {
                GameCanvas.releasePlayer();
                GameCanvas.playSound(0, 99);
            }
        }

        // Frame timing
        frameTicks += Main.ms_iFrameTicks;
        stateTimer++;
    }

    // ===== Frame rendering =====
    public final void paint(Graphics g) {

        switch (currentState) {
            case STATE_INTRO:
                // Clears to black first, so once introIndex reaches 2 the screen stays black until
                // the intro ends.
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 160);
                if (introStage < 2 && introIndex < 2) {
                    g.setColor(introColors[introIndex]);
                    g.fillRect(0, 0, 128, 160);
                    // Centres on (64, 80) using the half size of introImages[introIndex], which
                    // may differ from the sprite being drawn.
                    SpriteRenderer.drawSprite(
                            introSprites[introIndex],
                            64 - introOffsetX,
                            80 - introOffsetY,
                            0
                    );
                }
                break;

            case STATE_LANGUAGE_SELECT:
            case STATE_SOUND_SELECT:
                drawBackground(g, 1);
                Menu.draw(g);
                break;

            case STATE_TRANSITION:
                SpriteRenderer.drawSprite(15, 0, 0, 0);
                // The fade-out is started from paint() rather than update(), so it depends on a
                // frame being drawn while stateTimer is exactly 60.
                if (stateTimer == 60) {
                    fadeOutTimer = 1;
                }
                break;

            case STATE_MAIN_MENU_ENTRY:
            case STATE_MAIN_MENU:
            case STATE_PLAY_MENU:
            case STATE_OPTIONS:
            case STATE_OPTIONS_LANGUAGE:
            case STATE_QUIT_CONFIRM:
                drawBackground(g, 0);
                Menu.draw(g);
                // STATE_OPTIONS_LANGUAGE also draws the text block of storyPageTextIds[2] over its
                // menu.
                if (currentState == STATE_OPTIONS_LANGUAGE) {
                    SpriteRenderer.drawWrappedText(g, 0, storyPageTextIds[2], 0, 0, 116, 9, 0, 0);
                }
                break;

            case STATE_NEW_GAME_CONFIRM: {
                // Layout takes two passes. With slideOffset 0, the text is drawn once with last
                // argument 0 to fill SpriteRenderer.lineCount, then placed so it centres on y 50. For
                // example, 4 lines give 50 - 16 = 34. Later frames draw the frame, text and
                // dialog.
                if (MenuScreen.slideOffset != 0) {
                    drawBackground(g, 0);
                    Menu.drawPanel(g, 28, 108);
                    SpriteRenderer.drawWrappedText(g, 0, confirmTextIds, 6, MenuScreen.slideOffset, 116, 9, 0, -1);
                    Menu.draw(g);
                } else {
                    SpriteRenderer.drawWrappedText(g, 0, confirmTextIds, 6, MenuScreen.slideOffset, 116, 9, 0, 0);
                    MenuScreen.slideOffset = 50 - (SpriteRenderer.lineCount * 8) / 2;
                }
            }
            break;

            case STATE_HELP:
                drawBackground(g, 2);
                // Draws one help page, with a counter such as "3/14" below it.
                SpriteRenderer.drawWrappedText(g, 1, helpPageTextIds[itemIndex], 12, 16, 103, 10, 0, -1);
                SpriteRenderer.drawText(g, 1,
                        new StringBuffer().append(itemIndex + 1).append("/").append(helpPageTextIds.length).toString(),
                        64, 155, 0, 9);
                break;

            case STATE_CREDITS: {
                // Spreads the lines evenly. Page 0 has 3 lines, so the spacing is 160 / 6 = 26,
                // and the lines are drawn at 21, 47 and 73.
                MenuScreen.slideOffset = 160 / (pageTextIds[itemIndex].length + 3);
                int yOffset = 0;
                drawBackground(g, 2);
                for (int j = 0; j < pageTextIds[itemIndex].length; j++) {
                    yOffset += MenuScreen.slideOffset;
                    SpriteRenderer.drawText(g, 1, Main.texts[pageTextIds[itemIndex][j]], 64,
                            yOffset - 5, 0, 1);
                }
                // Once the cheat is complete, the notice shows on 15 of every 20 frames.
                if (cheatStep == 8 && Main.ms_iFrame % 20 < 15) {
                    SpriteRenderer.drawText(g, 1, "CHEAT ON", 64, 158, 0, 9);
                }
                break;
            }

            case STATE_NAME_ENTRY:
                drawBackground(g, 2);
                SpriteRenderer.drawSprite(7, 64, 80, 0);
                SpriteRenderer.drawSprite(8, 64, 80, 0);
                if (editing) {
                    // A 48-pixel editing panel from y 96, edged by one-pixel lines at its top and
                    // bottom.
                    g.setColor(31, 37, 22);
                    g.fillRect(0, 96, 128, 48);
                    g.setColor(143, 194, 104);
                    g.fillRect(0, 96, 128, 1);
                    g.fillRect(0, 96 + 48, 128, 1);
                    g.setColor(0xFFFFFF);
                    // Hidden on one frame in six to blink. Each triangle is drawn as rows that
                    // narrow by two pixels, centred on the cursor's character cell; the first
                    // points down above the row and the second points up below it.
                    if (Main.ms_iFrame % 6 != 1) {
                        for (int j = 0; j < cursorWidth / 2; j++) {
                            g.fillRect(charStartX + charWidth * charCursor + j - cursorWidth / 2,
                                    96 + 11 - j, cursorWidth - j * 2, 1);
                        }
                    }
                    if (Main.ms_iFrame % 6 != 1) {
                        for (int j = 0; j < cursorWidth / 2; j++) {
                            g.fillRect(charStartX + charWidth * charCursor + j - cursorWidth / 2,
                                    96 + 16 + lineOffset + 5 + j, cursorWidth - j * 2, 1);
                        }
                    }
                    // Draws all fifteen characters at a fixed pitch, looking each one up in
                    // alphabet by its index.
                    for (int j = 0; j < 15; j++) {
                        SpriteRenderer.drawText(g, 0, String.valueOf(MenuScreen.alphabet[MenuScreen.nameChars[j]]),
                                charStartX + 1 + charWidth * j, 96 + 16, 0, 1);
                    }
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 97], 64, 80, 0, 1);
                } else {
                    // Shows both columns: the frames at y 97 and 129 hold the current choices,
                    // with their labels drawn at 81 and 113 above them.
                    Menu.drawPanel(g, 97, Menu.itemHeight);
                    Menu.drawPanel(g, 129, Menu.itemHeight);
                    SpriteRenderer.drawText(g, 0, Main.texts[nameTextIds[0][selections[0]]], 64, 95, 0, 1);
                    SpriteRenderer.drawText(g, 0, Main.texts[nameTextIds[1][selections[1]]], 64, 127, 0, 1);
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 60], 64, 81, 0, 1);
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 59], 64, 113, 0, 1);
                    // The arrows sit three pixels beyond half the width of the active column's
                    // text. yPos puts them mid-frame, and column 1 is 32 pixels lower than column
                    // 0.
                    int arrowOffset =
                            SpriteRenderer.measureText(0, Main.texts[nameTextIds[column][selections[column]]], 0) / 2 + 3;
                    int yPos = 80 + (16 + 16 * (column * 2)) + Menu.itemHeight / 2 - 1;
                    g.setColor(255, 255, 255);
                    // stateTimer % 16 / 4 moves the arrows 0..3 pixels outward in a repeating
                    // cycle.
                    g.fillRect(64 - arrowOffset - stateTimer % 16 / 4 - 6, yPos, 6, 3);
                    g.fillRect(64 - arrowOffset - stateTimer % 16 / 4 - 7, yPos + 1, 1, 1);
                    g.fillRect(64 - arrowOffset - stateTimer % 16 / 4 - 5, yPos - 1, 1, 5);
                    g.fillRect(64 + arrowOffset + stateTimer % 16 / 4, yPos, 6, 3);
                    g.fillRect(64 + arrowOffset + stateTimer % 16 / 4 + 6, yPos + 1, 1, 1);
                    g.fillRect(64 + arrowOffset + stateTimer % 16 / 4 + 4, yPos - 1, 1, 5);
                    // The prompt shows on 12 of every 20 frames.
                    if (stateTimer % 20 < 12) {
                        SpriteRenderer.drawText(g, 0,
                                new StringBuffer().append(Main.texts[textBase + 96]).append(Main.texts[textBase + 97]).toString(),
                                64, 157, 0, 9);
                    }
                }
                break;

            case STATE_STORY:
                drawBackground(g, 2);
                // Between 20 and 40 the frame grows around y 60. At stateTimer 30 the height is 80
                // * 10 / 20 = 40 and the top is 60 - 20 = 40; from 40 on it stays at y 20 with
                // height 80.
                if (stateTimer > 20 && stateTimer < 40) {
                    Menu.drawPanel(g, 60 - 80 * (stateTimer - 20) / 20 / 2, 80 * (stateTimer - 20) / 20);
                } else if (stateTimer >= 40) {
                    Menu.drawPanel(g, 20, 80);
                }
                // Same two-pass layout as the confirmation: a zero offset triggers a measuring draw
                // and then centres the text on y 60. The last argument, stateTimer - 40, grows by
                // one each update, and the page counts as finished when it reaches the length of
                // the page's first string. The last page is drawn 20 pixels higher to leave room
                // for the menu.
                if (MenuScreen.slideOffset != 0) {
                    if (stateTimer > 40) {
                        if (itemIndex < storyPageTextIds.length - 1) {
                            SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[itemIndex], 6, MenuScreen.slideOffset - 8, 116, 9, 0, stateTimer - 40);
                        } else {
                            SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[itemIndex], 6, MenuScreen.slideOffset - 20 - 8, 116, 9, 0, stateTimer - 40);
                        }
                    }
                } else {
                    SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[itemIndex], 8, MenuScreen.slideOffset, 116, 9, 0, 0);
                    MenuScreen.slideOffset = 60 - (SpriteRenderer.lineCount * 8) / 2;
                }
                // The portrait starts at 128 + W and eases toward 128 - W, where W is
                // spriteDrawTable[187][3], moving a third of the remaining distance each update.
                // With W = 30, the first step goes from 158 to 158 + (-60 / 3) = 138. Integer
                // division stops it once it is within 2 pixels, which is why the guard and
                // handleInput use 128 - W + 2 as its resting place.
                int portraitHeight = SpriteRenderer.spriteDrawTable[187][4];
                int targetX = 128 - SpriteRenderer.spriteDrawTable[187][3];
                int startX = 128 + SpriteRenderer.spriteDrawTable[187][3];
                if (portraitX != 128 - SpriteRenderer.spriteDrawTable[187][3] + 2) {
                    if (stateTimer == 40) {
                        portraitX = startX;
                    }
                    if (stateTimer > 40 && stateTimer < 990000040) {
                        portraitX += (targetX - portraitX) / 3;
                    }
                }
                if (stateTimer >= 40) {
                    // Drawn on the bottom edge, with image 188 over it on 4 of every 40 updates.
                    SpriteRenderer.drawSprite(187, portraitX - 2, 160 - portraitHeight, 0);
                    if (stateTimer % 40 < 4) {
                        SpriteRenderer.drawSprite(188, portraitX - 2, 160 - portraitHeight, 0);
                    }
                }
                // Matches the test in handleInput, so the menu is drawn only when it also takes
                // input.
                if (itemIndex == storyPageTextIds.length - 1
                        && stateTimer - 40 > Main.texts[storyPageTextIds[itemIndex][0]].length()) {
                    Menu.draw(g);
                }
                break;

            default:
                break;
        }

        // Fade-in effect
        if (fadeInTimer > 0) {
            // Six bands start every 26 pixels, and each is 26 - (fadeInTimer - 1) * 3 + 4 * j tall.
            // At fadeInTimer 1 every band overlaps the next, covering the screen. As the timer
            // grows they shrink, and upper bands vanish first since MIDP fillRect draws nothing for
            // a height of zero or less.
            g.setColor(0x000000);
            for (int j = 0; j < 6; j++) {
                g.fillRect(0, 26 * j, 128, 26 - (fadeInTimer - 1) * 3 + j * 4);
            }
        }

        // Fade-out effect
        if (fadeOutTimer > 0) {
            // The reverse of the fade-in: bands grow by three pixels per step. At 18 each is at
            // least 54 pixels tall, so the whole screen stays black.
            g.setColor(0x000000);
            for (int j = 0; j < 6; j++) {
                g.fillRect(0, 26 * j, 128, fadeOutTimer * 3 + j * 4);
            }
        }
    }

    private void drawBackground(Graphics g, int backdrop) {
        // Backdrop 0 is the moving stripes behind image 0. Backdrops 1 and 2 draw the same
        // gradient of eight 11-pixel bands, mirrored above and below y 80. Each step outward is 16
        // darker per channel, from (188, 188, 128) to (76, 76, 16).
        if (backdrop == 0) {
            drawStripes(g, 16, 13, 96, 67);
            SpriteRenderer.drawSprite(0, 0, 0, 0);
        } else if (backdrop == 1) {
            for (int i = 0; i < 8; i++) {
                g.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                g.fillRect(0, 80 - 11 * (i + 1), 128, 11);
                g.fillRect(0, 80 + 11 * i, 128, 11);
            }
        } else if (backdrop == 2) {
            for (int i = 0; i < 8; i++) {
                g.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                g.fillRect(0, 80 - 11 * (i + 1), 128, 11);
                g.fillRect(0, 80 + 11 * i, 128,  11);
            }
        }
    }

    /**
     * Draws vertical stripes that brighten toward the middle of the area and darken after it,
     * scrolling sideways with the frame count.
     */
    private static void drawStripes(Graphics g, int x, int y, int width, int height) {
        int red = 145;
        int green = 160;
        int blue = 85;
        // For the width of 96 used here, stripes are 4 pixels wide. Outside STATE_TRANSITION the
        // per-stripe steps are 110/4/4 = 6, 95/4/4 = 5 and 170/4/4 = 10.
        int stripeWidth = width / 20;
        int redDelta = 110 / stripeWidth / 2;
        int greenDelta = 95 / stripeWidth / 2;
        int blueDelta = 170 / stripeWidth / 2;
        if (currentState != STATE_TRANSITION) {
            redDelta = 110 / stripeWidth / 4;
            greenDelta = 95 / stripeWidth / 4;
            blueDelta = 170 / stripeWidth / 4;
        }
        // The shift advances every second frame. Each stripe is placed at (offset * stripeWidth +
        // i) modulo width, so stripes that pass the right edge reappear at the left.
        int offset = Main.ms_iFrame / 2 % 200;
        int i = 0;
        while (i < width) {
            if (i < width / 2) {
                red += redDelta;
                green += greenDelta;
                blue += blueDelta;
            } else {
                red -= redDelta;
                green -= greenDelta;
                blue -= blueDelta;
            }
            // Clamps each channel to 0..255, the range setColor takes.
            if (red > 255) red = 255;
            if (red < 0) red = 0;
            if (green > 255) green = 255;
            if (green < 0) green = 0;
            if (blue > 255) blue = 255;
            if (blue < 0) blue = 0;
            g.setColor(red, green, blue);
            int stripeX = (offset * stripeWidth + (i + width)) % width;
            g.fillRect(x + stripeX, y, stripeWidth, height);
            i += stripeWidth;
        }
    }

    // ===== Input Handling =====
    public final void handleInput() {
        // Skip input during transitions
        if (fadeInTimer > 0 || fadeOutTimer > 0) {
            // Keys are ignored while either overlay runs, so a press cannot start a second
            // transition on top of one in progress.
            return;
        }

        // Back action handling
        if ((currentState == STATE_MAIN_MENU || currentState == STATE_PLAY_MENU
                || currentState == STATE_NEW_GAME_CONFIRM || currentState == STATE_NAME_ENTRY
                || currentState == STATE_STORY || currentState == STATE_OPTIONS
                || currentState == STATE_OPTIONS_LANGUAGE || currentState == STATE_QUIT_CONFIRM
                || currentState == STATE_HELP || currentState == STATE_CREDITS)
                && Main.isKeyPressed(5, true)) {
            // The switch below still runs for the old state in this same call, because the change
            // only applies on the next update.
            setNextState(backStates[currentState]);
        }

        // State-specific input handling
        switch (currentState) {
            case STATE_LANGUAGE_SELECT:
                Menu.update();
                if (Menu.selected) {
                    // The chosen row is a language index; its strings load at once so the sound
                    // dialog that follows is in that language.
                    languageIndex = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                    setNextState(STATE_SOUND_SELECT);
                    return;
                }
                break;

            case STATE_SOUND_SELECT:
                Menu.update();
                if (Menu.selected) {
                    // Row 0 gives volume 3, row 1 volume 2, row 2 volume 1, and row 3 turns sound
                    // off while leaving the volume as it was.
                    if (Menu.selectedIndex == 0) {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 3;
                    } else if (Menu.selectedIndex == 1) {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 2;
                    } else if (Menu.selectedIndex == 2) {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 1;
                    } else if (Menu.selectedIndex == 3) {
                        GameCanvas.soundEnabled = false;
                    }
                    setNextState(STATE_TRANSITION);
                    return;
                }
                break;

            case STATE_MAIN_MENU:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // The first row goes to STATE_PLAY_MENU when Main.loadData(0)
                        // succeeds and saveState is not -2; otherwise it goes to name entry.
                        setNextState(Main.loadData(0) && saveState != -2 ? STATE_PLAY_MENU : STATE_NAME_ENTRY);
                    }
                    if (Menu.selectedIndex == 1) {
                        setNextState(STATE_OPTIONS);
                    }
                    if (Menu.selectedIndex == 2) {
                        setNextState(STATE_HELP);
                    }
                    if (Menu.selectedIndex == 3) {
                        setNextState(STATE_CREDITS);
                    }
                    if (Menu.selectedIndex == 4) {
                        setNextState(STATE_QUIT_CONFIRM);
                        return;
                    }
                }
                break;

            case STATE_PLAY_MENU:
                Menu.update();
                if (Menu.selected) {
                    // Row 0 opens the new game confirmation and row 1 starts gameplay at difficulty
                    // 0 at once. The last row, index 2 without the cheat or 3 with it, returns to
                    // STATE_MAIN_MENU.
                    if (Menu.selectedIndex == 0) {
                        setNextState(STATE_NEW_GAME_CONFIRM);
                    }
                    if (Menu.selectedIndex == 1) {
                        GameScene.gameType = 0;
                        GameCanvas.releasePlayer();
                        Main.StartMode(new GameScene());
                    }
                    if (Menu.selectedIndex == buttonCount - 1) {
                        setNextState(STATE_MAIN_MENU);
                        return;
                    }
                }
                break;

            case STATE_NEW_GAME_CONFIRM:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // Starting anew sets currentLevel to -1 and reloads record 0 before name
                        // entry.
                        GameScene.currentLevel = -1;
                        Main.loadData(0);
                        setNextState(STATE_NAME_ENTRY);
                    }
                    if (Menu.selectedIndex == 1) {
                        setNextState(STATE_PLAY_MENU);
                        return;
                    }
                }
                break;

            case STATE_OPTIONS:
                Menu.update();
                // Row values change on Menu.confirmed, while leaving through the last row needs
                // Menu.selected.
                if (Menu.confirmed) {
                    if (Menu.selectedIndex == 0) {
                        GameCanvas.releasePlayer();
                        GameCanvas.soundEnabled = true;
                        // A new volume restarts the music after musicStartDelay; choosing off
                        // sets musicStartDelay to 0 so it does not restart.
                        musicStartDelay = 15;
                        if (Menu.optionValues[0] == 0) {
                            GameCanvas.volumeIndex = 3;
                        } else if (Menu.optionValues[0] == 1) {
                            GameCanvas.volumeIndex = 2;
                        } else if (Menu.optionValues[0] == 2) {
                            GameCanvas.volumeIndex = 1;
                        } else if (Menu.optionValues[0] == 3) {
                            GameCanvas.soundEnabled = false;
                            GameCanvas.volumeIndex = 0;
                            musicStartDelay = 0;
                        }
                    }
                    // Toggles vibration; switching it on gives a 100 ms buzz as feedback.
                    if (GameCanvas.feedbackEnabled && Menu.selectedIndex == buttonCount - 2) {
                        if (GameCanvas.vibrateEnabled) {
                            GameCanvas.vibrateEnabled = false;
                        } else {
                            GameCanvas.vibrateEnabled = true;
                            GameCanvas.vibrate();
                        }
                    }
                }
                if (Menu.selected) {
                    if (Menu.selectedIndex == buttonCount - 1) {
                        setNextState(STATE_OPTIONS_LANGUAGE);
                        return;
                    }
                }
                break;

            case STATE_OPTIONS_LANGUAGE:
                Menu.update();
                if (Menu.selected) {
                    // Reloading the language loses the prefix added in STATE_MAIN_MENU_ENTRY, so it
                    // is applied again before returning to STATE_OPTIONS.
                    languageIndex = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                    for (int j = 0; j < 4; j++) {
                        String text = Main.texts[textBase + 21 + j];
                        Main.texts[textBase + 21 + j] = new StringBuffer().append(Main.texts[textBase + 7]).append(text).toString();
                    }
                    setNextState(STATE_OPTIONS);
                    return;
                }
                break;

            case STATE_QUIT_CONFIRM:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // STATE_QUIT saves record 2 and quits, so this row ends the program.
                        setNextState(STATE_QUIT);
                    }
                    if (Menu.selectedIndex == 1) {
                        setNextState(STATE_MAIN_MENU);
                        return;
                    }
                }
                break;

            case STATE_NAME_ENTRY:
                if (!editing) {
                    // Key code 35 opens the editor on the active column's current entry, copying
                    // its stored characters and putting the cursor on the first one.
                    if (GameCanvas.consumeKey(35, true)) {
                        editing = true;
                        charCursor = 0;
                        for (int i = 0; i < 15; i++) {
                            nameChars[i] = savedNames[column][selections[column]][i];
                        }
                    } else if (Main.isKeyPressed(0, true)) {
                        if (column > 0) {
                            column--;
                        }
                    } else if (Main.isKeyPressed(1, true)) {
                        if (column < 1) {
                            column++;
                        }
                    } else if (Main.isKeyPressed(2, true)) {
                        // Wraps both ways. For example, 0 goes to (0 + 3) % 4 = 3 when moving
                        // back, and 3 goes to (3 + 5) % 4 = 0 when moving forward.
                        selections[column] = (byte) ((selections[column] + nameCount - 1) % nameCount);
                        // Reloads images 7 and 8 so their frames follow the new choices in both
                        // columns.
                        SpriteRenderer.setRequestedIds(new short[]{62, 5, 7, 8, 23});
                        SpriteRenderer.setPaletteBytes(7, new byte[]{spriteMap[1][selections[1]]});
                        SpriteRenderer.setPaletteBytes(8, new byte[]{spriteMap[0][selections[0]]});
                        SpriteRenderer.flushImageCache();
                    } else if (Main.isKeyPressed(3, true)) {
                        selections[column] = (byte) ((selections[column] + nameCount + 1) % nameCount);
                        SpriteRenderer.setRequestedIds(new short[]{62, 5, 7, 8, 23});
                        SpriteRenderer.setPaletteBytes(7, new byte[]{spriteMap[1][selections[1]]});
                        SpriteRenderer.setPaletteBytes(8, new byte[]{spriteMap[0][selections[0]]});
                        SpriteRenderer.flushImageCache();
                    } else if (Main.isKeyPressed(4, true)) {
                        // Action 4 moves from column 0 to column 1. Pressing it in column 1 stores
                        // both chosen strings in names and, at difficulty 0, moves on to
                        // STATE_STORY.
                        column++;
                        if (column > 1) {
                            names[0] = Main.texts[nameTextIds[0][selections[0]]];
                            names[1] = Main.texts[nameTextIds[1][selections[1]]];
                            if (GameScene.gameType == 0) {
                                setNextState(STATE_STORY);
                            }
                        }
                    }
                } else if (editing) {
                    // Leaving with back or key code 35 drops the edit, and the stored name stays
                    // as it was.
                    if (Main.isKeyPressed(5, true) || GameCanvas.consumeKey(35, true)) {
                        editing = false;
                    } else if (GameCanvas.consumeGameAction(2, true) && charCursor > 0) {
                        charCursor--;
                    } else if (GameCanvas.consumeGameAction(5, true) && charCursor < 14) {
                        charCursor++;
                    } else if (Main.isKeyPressed(4, true)) {
                        // Saves the edit into savedNames and puts the trimmed text into the string
                        // table entry, so the list shows the new name.
                        char[] chars = new char[15];
                        for (int i = 0; i < 15; i++) {
                            chars[i] = alphabet[nameChars[i]];
                            savedNames[column][selections[column]][i] = nameChars[i];
                        }
                        names[column] = new String(chars).trim();
                        Main.texts[nameTextIds[column][selections[column]]] = names[column];
                        editing = false;
                    }
                }
                break;

            case STATE_STORY:
                // Once the last page's text has passed its length, input goes only to the choice
                // menu. Row 0 sets difficulty 2 and row 1 sets 0, and each starts the fade-out that
                // update() turns into gameplay.
                if (itemIndex == storyPageTextIds.length - 1
                        && stateTimer - 40 > Main.texts[storyPageTextIds[itemIndex][0]].length()) {
                    Menu.update();
                    if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            GameScene.gameType = 2;
                            fadeOutTimer++;
                        }
                        if (Menu.selectedIndex == 1) {
                            GameScene.gameType = 0;
                            fadeOutTimer++;
                            return;
                        }
                    }
                    break;
                }
                // The first press finishes the current page at once, setting stateTimer past the
                // text and placing the portrait at rest. A later press turns to the next page,
                // resetting the timer and layout.
                if (Main.isKeyPressed(4, true)) {
                    if (stateTimer - 40 < Main.texts[storyPageTextIds[itemIndex][0]].length()) {
                        stateTimer = 40 + Main.texts[storyPageTextIds[itemIndex][0]].length();
                        if (portraitX != 128 - SpriteRenderer.spriteDrawTable[187][3] + 2) {
                            portraitX = 128 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                        }
                    } else if (itemIndex < storyPageTextIds.length - 1) {
                        stateTimer = 40;
                        MenuScreen.slideOffset = 0;
                        itemIndex++;
                    }
                }
                break;

            case STATE_HELP:
                // Action 2 goes back a page if one exists. Action 3 or 4 goes forward, and on the
                // last page returns to backStates[11], STATE_MAIN_MENU.
                if (!Main.isKeyPressed(2, true) || itemIndex <= 0) {
                    if (!Main.isKeyPressed(3, true) && !Main.isKeyPressed(4, true)) {
                        break;
                    }
                    if (itemIndex < helpPageTextIds.length - 1) {
                        itemIndex++;
                        break;
                    }
                    setNextState(backStates[currentState]);
                } else {
                    itemIndex--;
                }
                break;

            // Each page turn also checks the cheat. It takes action 0 twice (cheatStep 0 to 2),
            // action 1 twice (to 4), action 2 twice (to 6), then two forward presses (to 8). A
            // press out of order adds nothing but does not reset the count.
            case STATE_CREDITS: // Credits, which also take the cheat code
                if (!Main.isKeyPressed(2, true)) {
                    if (!Main.isKeyPressed(3, true) && !Main.isKeyPressed(4, true)) {
                        if (Main.isKeyPressed(0, true)) {
                            if (cheatStep < 2) {
                                cheatStep++;
                            }
                        } else if (Main.isKeyPressed(1, true) && cheatStep > 1) {
                            if (cheatStep < 4) {
                                cheatStep++;
                            }
                        }
                    } else {
                        if (itemIndex < pageTextIds.length - 1) {
                            itemIndex++;
                        } else {
                            setNextState(backStates[currentState]);
                        }

                        // Forward presses count only while unlocked is 0, so the cheat completes
                        // once. These presses also turn pages, and past the last page the credits
                        // close.
                        if (cheatStep > 5 && cheatStep < 8 && unlocked == 0) {
                            cheatStep++;
                            if (cheatStep == 8) {
                                // Completing the cheat picks the level at endFlags.length - 3, sets
                                // unlocked, resets both column choices, sets two fixed names and
                                // saves records 0 and 1.
                                GameScene.currentLevel = (byte) (GameScene.statsCardSprites.length - 3);
                                unlocked = 1;
                                selections[0] = 0;
                                selections[1] = 0;
                                names[0] = "Player One";
                                names[1] = "Typhon";
                                Main.saveData(0);
                                Main.saveData(1);
                            }
                        }
                    }
                } else {
                    if (itemIndex > 0) {
                        itemIndex--;
                    }
                    // Action 2 turns back a page and, between steps 4 and 5, also advances the
                    // cheat.
                    if (cheatStep > 3 && cheatStep < 6) {
                        cheatStep++;
                    }
                }
                break;
        }
    }
}
