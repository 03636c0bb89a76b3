/*
 * Drives one level of a side-scrolling race against up to seven computer rivals, from the intro
 * map and stats card through the race to the win, loss or ending screens. All game state lives in
 * static fields. startState switches the top-level mode and loads its sprites, update advances
 * timers and calls updateRace while racing, handleInput reacts to keys, and paint draws whichever
 * mode is current. Each race tick moves every lane, lets the player's keys or updateRival steer it,
 * tests it against nearby scripted obstacles through checkHit, and only then applies any queued
 * action change. Track and depth positions are fixed point with 16 units per pixel, and
 * levelScript is paired index by index with the track positions in timeline.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every update and drawing path indexes the level tables by currentLevel, which starts at -1 and
 * only becomes valid once onShow and startState have run.
 */
public final class GameScene extends Modo {
    // progress through the secret key sequence on the level intro screen
    public static byte skipKeyStep = 0;
    /**
     * Dialog overlay state: 0 means no dialog. handleInput sets 1 when a quit or pause dialog
     * opens; in race mode update then steps it to 3, after which drawRace paints only the dialog
     * box.
     */
    public static int phase;
    public static final byte textBase = Main.textOffset;
    /**
     * Top-level screen set by startState: 1 intro map, 2 pre-race stats card, 3 race, 4 result
     * after a qualifying finish, 5 result after failing, 6 the screen after the last level. update,
     * paint and handleInput all switch on it.
     */
    public static int mode;
    /**
     * Ticks since the current mode started. startState resets it, and the result screens push it
     * to 49999999 or 100000000 to skip their animations.
     */
    public static int frameCounter;
    /**
     * Cleared whenever a new screen begins; the next paint call only sets it back without drawing,
     * so the first frame after a switch is blank.
     */
    public static boolean drawn = false;
    /**
     * Fade-in counter: startState raises it from 0 to 1, update adds one per tick and clears it
     * after 13, and paint shrinks black bands as it grows. All input is ignored while it is
     * non-zero.
     */
    public static int fadeTimer;
    /**
     * Fade-out counter started by a key press or a timer. update keeps increasing it and holds it
     * at 18, and modes 4 to 6 leave their screen once it passes 13.
     */
    public static int endTimer;
    /**
     * Race sub-state within mode 3: 2 countdown, 3 running, 4 finished, 5 player out of lives.
     * setState always resets stateTicks with it.
     */
    public static int state;
    public static int stateTicks;
    /**
     * Frames painted while the last lap's finish line is the current script entry; drives the
     * sliding and then shaking finish text.
     */
    public static int finishFrames;
    /**
     * 0 is the normal eight-lane race; 2 runs a single racer on the last levelScript entry with
     * the messages from tutorialSteps and tutorialTexts.
     */
    public static byte gameType = 0;
    /**
     * Number of racers, lane 0 being the player. The per-lane arrays below are sized once from the
     * initial 8, so this must never exceed 8; startState(3) sets it to 8 or 1.
     */
    public static byte laneCount = 8;
    /**
     * Per lane 0 or 1, used as an index into speedCaps. It becomes 1 only once the script is used
     * up or the last lap's finish is the current entry, raising both the speed cap and the hit
     * window from 160 to 184.
     */
    public static byte[] speedCapIndex = new byte[laneCount];
    /**
     * Current action per lane, also the row index into the sprite frame tables: 0 stop, 1 walk, 2
     * jump, 3 fall, 4 get up, 5 death, 6 down.
     */
    public static byte[] moves = new byte[laneCount];
    /**
     * Action requested during a tick; updateRace copies it into moves only at the end of that
     * lane's update.
     */
    public static byte[] nextMove = new byte[laneCount];
    /**
     * Walk animation accumulator; the frame advances each time it reaches 8000.
     */
    public static int[] walkAccum = new int[laneCount];
    public static byte[] frameIndex = new byte[laneCount];
    /**
     * Forward speed per lane in position units per tick, clamped to 0..speedCaps[1] while racing.
     */
    public static short[] laneSpeed = new short[laneCount];
    /**
     * Per-lane depth velocity added to yPositions each tick and decayed toward zero by 22 per
     * tick.
     */
    public static short[] sideSpeed = new short[laneCount];
    /**
     * Lives per lane, all starting at 3. Only the player's count is ever decremented, and at zero
     * the race moves to state 5.
     */
    public static byte[] livesArray = new byte[laneCount];
    /**
     * Reset to 0 for every lane whenever it crosses a finish line, so the next lap's entry indices
     * count again.
     */
    public static byte[] lastEvent = new byte[laneCount]; // last event index
    /**
     * Track position in sixteenths of a pixel, compared directly with timeline values; screen x is
     * (x - scrollX) >> 4.
     */
    public static int[] xPositions = new int[laneCount];
    /**
     * Depth on screen in sixteenths of a pixel, clamped to 1600..2560 (100..160 px). 2080 splits
     * the upper row 0 from the lower row 2.
     */
    public static int[] yPositions = new int[laneCount];
    /**
     * Player's rank: 1 plus the number of racers with lives who are ahead of lane 0.
     */
    public static byte playerRank;
    /**
     * Pixel gap to the nearest rival, computed only when the player is first (negative) or last
     * (positive) and 0 otherwise; updateRace uses it to decide how rivals move.
     */
    public static int spread;
    /**
     * Racers that still have lives, counted in the same loop as the rank.
     */
    public byte activeLanes;
    public int idleTicks;
    public int animStep;
    /**
     * Set to 30 when the player loses a life; drawRace blinks the lost heart and counts it down
     * once per frame.
     */
    public static byte flashTimer;
    /**
     * Row 1 is each rival's acceleration period in frames, kept between 4 and 12 by updateRival.
     * Both rows start at 10.
     */
    public static short[][] accelPeriods = new short[2][laneCount];
    /**
     * Per lane: row 0 is vertical velocity (negative means upward), row 1 the height offset added
     * to the drawn y, and row 2 the jump charge from 0 to 57.
     */
    public static int[][] laneMotion = new int[3][laneCount];
    /**
     * Row 0 holds depth values used as sort keys and row 1 the lane indices in draw order. The
     * permutation in row 1 is kept from frame to frame.
     */
    public static int[][] drawOrder = new int[2][laneCount];
    /**
     * Speed caps in position units per tick: index 0 normally and index 1 near the finish.
     * checkHit also uses them as the distance within which an obstacle is tested.
     */
    public static final short[] speedCaps = {80 * 2, 92 * 2};
    /**
     * 24, the gap between the two speed caps. drawRace marks this band on the speed meter.
     */
    public final int capMargin = speedCaps[1] - speedCaps[0];
    /**
     * Player acceleration per tick: 48 * 184 = 8832, / 100 = 88, / 15 = 5, * 178 = 890, / 128 = 6,
     * + 1 gives 7.
     */
    public final int stepSize = 48 * speedCaps[1] / 100 / 15 * 178 / 128 + 1;
    /**
     * Body sprite ids indexed by moves and frameIndex. Row lengths set how long walk cycles run
     * and how many ticks getting up takes (6).
     */
    public final byte[][] walkFrames = {{30}, {31, 32, 33, 34}, {35, 36, 37, 38, 39, 40}, {39, 40}, {41, 41, 41, 41, 41, 42},
            {39, 40}, {43}};
    /**
     * Second sprite layer drawn at the same spot as walkFrames; every row has the same length, so
     * one frameIndex is valid for both.
     */
    public final byte[][] riderFrames = {{44}, {45, 46, 47, 48}, {49, 50, 51, 52, 53, 54}, {53, 54}, {55, 55, 55, 55, 55, 56},
            {57, 57}, {58}};
    /**
     * Sprite drawn for each racer before the front obstacles, with rows shaped like walkFrames.
     */
    public final byte[][] shadowFrames = {{60}, {61, 62, 63, 64}, {65, 66, 67, 68, 69, 70}, {69, 70}, {71, 71, 71, 71, 71, 72},
            {69, 70}, {59}};
    /**
     * Picks the extra message shown while a lost life blinks: true when the life was lost by
     * passing an obstacle in another row, false after a collision.
     */
    public static boolean missedEvent;
    /**
     * Camera position in track units. updateRace leaves it equal to prevScroll from before the
     * current advance, so it trails the player's speed by one tick.
     */
    public static int scrollX;
    public static int prevScroll;
    /**
     * scrollX at the moment a lap wrapped back to the start; drawRace adds it to the camera x used
     * for ground and backdrop scrolling.
     */
    public static int scrollOffset;
    /**
     * Vertical camera offset equal to minus a quarter of the player's jump height, so the view
     * follows a jump upward.
     */
    public static int scrollY;
    /**
     * Current lap, from 0 to rounds - 1.
     */
    public static byte round;
    /**
     * Laps per race: 2 normally, 1 when gameType is 2.
     */
    public static byte rounds = 2;
    /**
     * Width of ground sprite 95. Throughout this class column 3 of spriteDrawTable serves as a
     * sprite's width and column 4 as its height.
     */
    public static final int tileWidth = SpriteRenderer.spriteDrawTable[95][3];
    /**
     * Per spriteSet, the base sprite for each obstacle type index. Column 0 is the ground strip.
     * drawEvent adds stepTable offsets to these.
     */
    public final short[][] obstacleSprites = {
        {95, 111, 106, 101, 116, 121, 121},
        {99, 111, 106, 101, 116, 121, 121},
        {100, 136, 131, 126, 141, 146, 146}
    };
    /**
     * Two sprites per spriteSet, queued when the race screen loads.
     */
    public static final short[][] accentRows = {{6, 15}, {21, 15}, {22, 24}};
    public static byte trackIndex;
    /**
     * Per level: column 0 lies in 17..20 and picks the sky colours (minus 17), themeIndex and a
     * queued sprite; column 1 is trackIndex.
     */
    public static final byte[][] levelThemes = {
        {18, 0}, {18, 5}, {17, 3}, {19, 2}, {17, 4},
        {17, 1}, {19, 0}, {17, 5}, {18, 3}, {18, 2},
        {20, 4}, {17, 1}, {17, 0}, {17, 0}
    };
    /**
     * Four band colours per sky row, packed as 0xRRGGBB ints for Graphics.setColor(int).
     */
    public static final int[][] skyColors = {{5931198, 6983886, 8036574, 9089262},
    {10401472, 11454160, 12506848, 13559536}, {9081243, 10133931, 11186619, 12239307},
    {10053222, 12681031, 15374121, 16497939}};
    /**
     * Copied from trackSprites column 4; selects the obstacleSprites and accentRows row.
     */
    public static byte spriteSet;
    /**
     * 0, 1 or 2 derived from levelThemes column 0 (18 gives 1, 19 gives 2, anything else 0);
     * picks a text on the stats card.
     */
    public static byte themeIndex;
    /**
     * Per track: columns 0 and 2 are queued for the race, column 1 is the scrolling backdrop and
     * column 4 becomes spriteSet.
     */
    public static final byte[][] trackSprites = {{25, 85, 50, 1, 0}, {26, 86, 51, 2, 0}, {27, 87, 52, 3, 1}, {28, 88, 53, 4, 0}, {29, 89, 54, 5, 2}, {30, 90, 55, 6, 0}};
    /**
     * Sprite queued for each level's stats card. Its length minus one (12) is the index of the
     * last regular level.
     */
    public static final byte[] statsCardSprites = {37, 38, 39, 37, 38, 39, 37, 38, 39, 37, 38, 39, 43};
    /**
     * Per-level sprite shown centred on the stats card; its length minus one (12) also marks the
     * last regular level.
     */
    public final short[] levelPictures = {159, 160, 161, 159, 160, 161, 159, 160, 161, 159, 160, 161, 165};
    /**
     * Text id of each level's intro description, typed out two characters per tick.
     */
    public final int[][] labelIds = {
        {textBase + 45}, {textBase + 46}, {textBase + 47},
        {textBase + 48}, {textBase + 49}, {textBase + 50},
        {textBase + 51}, {textBase + 52}, {textBase + 53},
        {textBase + 54}, {textBase + 55}, {textBase + 56},
        {textBase + 57}
    };
    public final int[][] panelIds = {
        {textBase + 109, textBase + 110, textBase + 111}
    };
    /**
     * Starts at -1 and is raised by startState(1) before use, so MenuScreen.startLevel holds one
     * less than the level that is played.
     */
    public static byte currentLevel = -1;
    /**
     * First levelScript entry not yet left behind; an entry is dropped once the camera is 1200
     * units past it.
     */
    public static short firstEvent;
    /**
     * Base sprite for the obstacle drawEvent is about to draw; drawRace sets it right before each
     * call.
     */
    public static short eventSpriteBase;
    /**
     * Track position of the last timeline entry, which is the finish line; used by the progress
     * bar and lapDistance.
     */
    public static int trackLength;
    /**
     * Distance figure for the stats card: (trackLength >> 4) * 178 / 128 / 870. Level 0 gives
     * 69033 >> 4 = 4314, * 178 / 128 = 5999, / 870 = 6.
     */
    public static int lapDistance;
    /**
     * Script entries, excluding the last, that hold a type 1, 2 or 3 obstacle in either slot.
     * Level 0 has 5.
     */
    public static int obstacleCount;
    // per level: {obstacle type, second obstacle type, row}
    public static final byte[][][] levelScript = {
            {{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {2, 0, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 1}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {1, 5, 1}, {2, 0, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {2, 0, 1}, {1, 5, 1}, {2, 5, 1}, {4, 5, 1}, {1, 0, 0}, {1, 0, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 0, 1}, {1, 0, 1}, {4, 5, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 5, 1}, {2, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {1, 5, 0}, {4, 5, 1}, {4, 2, 2}, {4, 5, 1}, {4, 1, 2}, {1, 2, 2}, {2, 5, 1}, {4, 5, 1}, {2, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 0}, {4, 2, 2}, {4, 5, 1}, {4, 1, 0}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 2, 0}, {4, 3, 0}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 3, 1}, {4, 3, 1}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 3, 1}, {4, 5, 1}, {4, 2, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 1, 2}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 1, 1}, {4, 5, 1}, {1, 5, 2}, {2, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {3, 5, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 3, 2}, {4, 2, 1}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 2, 1}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 3, 0}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}};
    // per level: track position of each levelScript entry
    public static final int[][] timeline = {
        {575, 17258, 25312, 40269, 47173, 49474, 55226, 69033},
        {575, 16107, 24161, 32215, 34516, 46022, 55226, 57528, 74786},
        {575, 17258, 20710, 25312, 34516, 40269, 46022, 49474, 57528, 66732, 82840},
        {575, 14957, 19559, 28764, 39119, 40269, 51775, 54076, 60979, 66732, 70184, 72485, 86292},
        {575, 13806, 25312, 32215, 41420, 43721, 55226, 58678, 62130, 71334, 75937, 80539, 96647},
        {575, 20134, 23011, 32215, 37968, 40269, 57528, 59829, 66732, 72485, 78238, 80539, 90894, 108152},
        {575, 13806, 23011, 28764, 34516, 36817, 46022, 55226, 60979, 66732, 75937, 81689, 87442, 97797, 102400, 108152, 124260},
        {575, 17258, 23011, 28764, 32215, 43721, 55226, 60979, 64431, 80539, 87442, 100098, 104701, 120808},
        {575, 14382, 17258, 28764, 36817, 42570, 44871, 56377, 59829, 69033, 80539, 92044, 97797, 103550, 105851, 111604, 117357, 133465},
        {575, 11505, 23011, 28764, 34516, 37968, 46022, 51775, 69033, 80539, 82840, 87442, 89743, 107002, 112755, 118507, 124260, 142669},
        {575, 20710, 24161, 27613, 34516, 40269, 42570, 46022, 49474, 59829, 65582, 71334, 73635, 88593, 94346, 100098, 111604, 117357, 123110, 130013, 135766, 140368, 156476},
        {575, 11505, 23011, 34516, 37968, 46022, 51775, 57528, 62130, 71334, 73635, 86292, 89168, 103550, 107002, 115056, 120808, 126561, 132314, 138067, 143820, 149573, 153024, 170283},
        {575, 17258, 20710, 26462, 36817, 47173, 49474, 55226, 62130, 73635, 79388, 94346, 108152, 111604, 119658, 123110, 136916, 142669, 148422, 154175, 164530, 170283, 177186, 181788},
        {575, 86292, 97797, 109303, 120808, 143820}
    };
    /**
     * Sprite offsets that drawEvent stacks for an obstacle in row 0, 1 or 2.
     */
    public final byte[][] stepTable =
    {{0, 1, 4}, {0, 1, 2, 3, 4}, {0, 3, 4}};
    public static final short frameWidth = SpriteRenderer.spriteDrawTable[151][3];
    public static final short frameHeight = SpriteRenderer.spriteDrawTable[151][4];
    /**
     * Vertical offset of the countdown fill inside the preview frame.
     */
    public static final short barOffset = (short) (frameHeight - 5);
    /**
     * Icon sprite per obstacle type for the next-obstacle preview; 0 for types that have none.
     */
    public final short[] markerIds = {0, 157, 156, 155, 154, 154, 0, 0};
    /**
     * Script entry shown in the preview. It starts at 1 to skip the start line and advances once
     * the entry is within 2048 units (128 px) of the camera.
     */
    public static byte nextEvent;
    /**
     * Starting depth per lane: 60 / 8 = 7, so lane k starts at (108 + 7k) << 4, e.g. 1728 for lane
     * 0 and 2512 for lane 7. Rivals drift back toward these rows.
     */
    public static final int [] laneStarts = {
        (100 + laneCount + (60 / laneCount) * 0) << 4, 
        (100 + laneCount + (60 / laneCount) * 1) << 4, 
        (100 + laneCount + (60 / laneCount) * 2) << 4, 
        (100 + laneCount + (60 / laneCount) * 3) << 4, 
        (100 + laneCount + (60 / laneCount) * 4) << 4, 
        (100 + laneCount + (60 / laneCount) * 5) << 4, 
        (100 + laneCount + (60 / laneCount) * 6) << 4, 
        (100 + laneCount + (60 / laneCount) * 7) << 4,
        (100 + laneCount + (60 / laneCount) * 8) << 4};
    /**
     * Only column 0 is queued here, chosen per track through colorIndices.
     */
    public static final short[][] colorPairs = {
        {44, 44 + 122}, {45, 45 + 122}, {46, 46 + 122}, {47, 47 + 122}, {48, 48 + 122}, {49, 49 + 122}
    };
    public static final byte[][] colorIndices = {{4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}};
    /**
     * Current message row within stageIndex.
     */
    public byte segmentIndex = 0;
    /**
     * 0 is the timed introduction shown during the countdown; 1 holds messages triggered by track
     * position.
     */
    public byte stageIndex = 0;
    /**
     * Ticks spent in the current stage 0 segment, compared against start and duration times 15.
     */
    public int segmentTimer = 0;
    /**
     * Message progress: paint increments it while a message is showing, and the race freezes while
     * it is above zero.
     */
    public int messageProgress = 0;
    // column indices into tutorialSteps rows
    public byte fieldStart = 0;
    /**
     * Together with the fields below, column positions in tutorialSteps rows: start, duration,
     * then the highlight box x, y, width and height.
     */
    public byte fieldDuration = 1;
    public byte fieldX = 2;
    public byte fieldY = 3;
    public byte fieldW = 4;
    public byte fieldH = 5;
    /**
     * Message text ids per stage and segment; the last entry of a stage is also shown after
     * finishing.
     */
    public final int[][][] tutorialTexts = {
        {{122 + textBase}, {123 + textBase}, {124 + textBase}, {125 + textBase}, {126 + textBase}, {127 + textBase}, {128 + textBase}, {129 + textBase}, {130 + textBase}},
        {{130 + textBase}, {131 + textBase}, {132 + textBase}, {133 + textBase}}
    };
    /**
     * Stage 0 rows are {start, duration, box x, y, w, h}, with start and duration counted in units
     * of 15 ticks and a box drawn only when x is non-zero. Stage 1 rows are {track position,
     * duration}.
     */
    public final int[][][] tutorialSteps = {
        {{2, 6, 0, 0, 0, 0}, {7, 15, 11, 6, 94, 15}, {16, 24, 3, 27, 70, 10},
        {24, 32, 3, 27, 70, 10}, {33, 41, 79, 27, 42, 10}, {41, 49, 79, 27, 42, 10}, {50, 58, 111, 5, 12, 13},
        {59, 67, 0, 0, 0, 0}, {69, 77, 0, 0, 0, 0}},
        {{5752, 8}, {28764, 8}, {51775, 8}, {143820, 8}}
    };
    /**
     * Vertical start for the typed text sheets, recomputed by paint before each text starts
     * typing.
     */
    public static int textY;
    public final int[] resultTextIds = {textBase + 44, 24};
    /**
     * Per level: column 0 is queued for the intro and column 1 is the map sprite drawn on it.
     */
    public static final short[][] mapSprites = {
        {58, 180}, {57, 179}, {57, 179}, {58, 180},
        {58, 180}, {56, 178}, {56, 178}, {57, 179},
        {57, 179}, {58, 180}, {58, 180}, {56, 178},
        {56, 178}
    };
    // {start sprite, end sprite, start x, start y, end x, end y}
    public final short[][] trackPoints = {
        {181, 181, 59, 20, 59, 20},
        {181, 184, 98, 23, 26, 35},
        {184, 182, 26, 35, 114, 33},
        {182, 183, 79, 30, 64, 39},
        {183, 185, 64, 39, 44, 54},
        {185, 186, 21, 45, 101, 40},
        {186, 181, 101, 40, 31, 19},
        {181, 184, 98, 23, 26, 35},
        {184, 182, 26, 35, 114, 33},
        {182, 183, 79, 30, 64, 39},
        {183, 185, 64, 39, 44, 54},
        {185, 186, 21, 45, 101, 40},
        {186, 181, 101, 40, 31, 19}
    };
    /**
     * Two rows of appearance ids picked by MenuScreen.selections; index 0 holds -1.
     */
    public static final byte[][] pickIds = {
        {-1, 6, 7, 8},
        {-1, 9, 10, 11}
    };
    /**
     * Per obstacle type, the height a jumping racer must reach: checkHit reports a hit unless
     * laneMotion[1] <= -limit, e.g. type 2 needs a height of -103 or lower.
     */
    public static final int[] clearHeights = {0, 34, 103, 172, 0, 0, 0};
    /**
     * Top of the preview frame and jump gauge, so the frame ends at y 130.
     */
    public static final int barBaseY = 130 - frameHeight;
    /**
     * Pause dialog entries. Entry 2 has four choices and entry 3 two, matched to Menu.optionValues in
     * handleInput.
     */
    public static final byte[][] menuIds = {
        {(byte) (textBase + 15)}, {(byte) (textBase + 42)}, {(byte) (textBase + 21), (byte) (textBase + 22), (byte) (textBase + 23), (byte) (textBase + 24)},
        {(byte) (textBase + 8), (byte) (textBase + 9)}, {(byte) (textBase + 17)}
    };
    /**
     * Random draw taken once per updateRival call and shared by all of its chance checks.
     */
    public int randSample;
    /**
     * Extra distance added to the current entry's position when a rival decides whether to jump.
     */
    public int lookAheadOffset;

    static {
        GameCanvas.random.nextInt();
        GameCanvas.random.nextInt();
        (new byte[1])[0] = 0;
    }

    public GameScene() {
        (new int[1])[0] = textBase + 135;
        int[][] jitter = {{GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 26},
                {GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 26},
                {GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 26},
                {GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 26},
                {GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 26}};
    }

    /**
     * Prepares a new game from the menu: takes the start level, loads text variant 2 when
     * gameType is 2 and variant 1 otherwise, then opens the race directly (gameType 2) or the
     * intro map (gameType 0).
     */
    public final void onShow() {
        currentLevel = MenuScreen.startLevel;
        drawn = false;
        String textFile = Main.languageFiles[MenuScreen.languageIndex];
        if (gameType == 2) {
            Main.texts = Main.Load1DStringArray(textFile, 2);
        } else {
            Main.texts = Main.Load1DStringArray(textFile, 1);
        }
        // Prefixes texts 21..24 with text 7; these are the pause dialog's four-choice entry.
        // updateRace repeats this after reloading the texts when gameType switches from 2 to 0.
        for (int j = 0; j < 4; j++) {
            Main.texts[textBase + 21 + j] = new StringBuffer().append(
                    Main.texts[textBase + 7]).append(Main.texts[textBase + 21 + j]).toString();
        }
        phase = 0;
        if (gameType == 2) {
            startState(3);
        } else if (gameType == 0) {
            startState(1);
        }
    }

    private static void setState(int newState) {
        state = newState;
        stateTicks = 0;
    }

    /**
     * One game tick. paint and handleInput run separately, so the timers that gate input and
     * screen changes advance here.
     */
    public final void update() {
        frameCounter++;
        idleTicks++;
        // Intro and stats screens: while a dialog is open the counter is held, which pauses the
        // text reveal. These screens leave through startState rather than endTimer.
        if ((mode == 1) || (mode == 2)) {
            if (phase > 0) {
                frameCounter--;
            }
            endTimer = 0;
        } else if (mode == 3) {
            // Race: updates only with no dialog open; phases 1 and 2 step on to 3 so drawRace
            // stops painting the race under the dialog.
            if (phase == 0) {
                updateRace();
            } else if (phase == 1 || phase == 2) {
                phase++;
            }
        } else if (mode == 4) {
            // Once the fade passes 13, the last level leads to mode 6 and any other level to the
            // next intro; startState(1) raises currentLevel.
            if (endTimer > 13) {
                if (currentLevel == levelPictures.length - 1) {
                    startState(6);
                } else {
                    startState(1);
                }

                drawn = false;
            }
        } else if (mode == 5) {
            if (frameCounter == 99999999) {
                Menu.open(MenuScreen.stateMenuItems[7], Main.texts[textBase + 16], (short) 64, (short) 120, 0);
            }
            if (endTimer > 13) {
                SpriteRenderer.showProgress = true;
                Main.StartMode(new MenuScreen(4));
            }
        } else if (mode == 6) {
            // Mode 6 starts fading on its own once frameCounter - 210 exceeds 20 * (lineCount +
            // 1), e.g. past 250 for lineCount 1. paint also increments frameCounter in this mode.
            if ((frameCounter - 50 - 160) > (20 * (SpriteRenderer.lineCount + 1)) && endTimer == 0) {
                endTimer++;
            }
            if (endTimer > 13) {
                SpriteRenderer.showProgress = true;
                Main.StartMode(new MenuScreen(4));
            }
        }

        // Fade-in runs from 1 to 13, then clears.
        if (fadeTimer > 0) {
            fadeTimer++;
            if (fadeTimer > 13) {
                fadeTimer = 0;
            }
        }
        // Fade-out keeps rising to 18 and stays there, so the screen stays covered until the next
        // mode resets it.
        if (endTimer > 0) {
            endTimer++;
            if (endTimer > 18) {
                endTimer--;
            }
        }
    }

    /**
     * Enters mode newMode: each case sets screen and sound modes and loads its sprite set, then
     * mode and frameCounter are assigned after the switch even if a case threw, because the catch
     * discards the exception.
     */
    private static void startState(int newMode) {
        try {
            endTimer = 0;
            switch (newMode) {
                case 1:
                    // Intro: moves on to the next level. Both -1 (fresh start) and -2 (after
                    // gameType 2) end up at 0 through the clamp below.
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(1, 99);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    currentLevel++;
                    if (currentLevel < 0) {
                        currentLevel = 0;
                    }

                    MenuScreen.musicStartDelay = 0;
                    // Per-level theme lookups that the stats card and race screen reuse.
                    trackIndex = levelThemes[currentLevel][1];
                    spriteSet = trackSprites[trackIndex][4];
                    rounds = 2;
                    themeIndex = 0;
                    if (levelThemes[currentLevel][0] == 18) {
                        themeIndex = 1;
                    } else if (levelThemes[currentLevel][0] == 19) {
                        themeIndex = 2;
                    }
                    // This level's map sprite is queued together with the shared intro sprites
                    // before flush.
                    SpriteRenderer.setRequestedIds(new short[]{62, 3, 5, 23, 35, 60, 61, mapSprites[currentLevel][0]});
                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(10);
                    textY = 0;
                    // Raising fadeTimer from 0 starts the fade-in.
                    fadeTimer++;
                    break;
                // Stats card: computes the figures paint shows for this level.
                case 2:
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    trackLength = timeline[currentLevel][timeline[currentLevel].length - 1];
                    lapDistance = 0;
                    lapDistance = (trackLength >> 4) * 178 / 128 / 870;
                    obstacleCount = 0;
                    // Stops before the last entry, which is the finish line.
                    for (int j = 0; j < levelScript[currentLevel].length - 1; j++) {
                        if (levelScript[currentLevel][j][0] == 1 || levelScript[currentLevel][j][0] == 2 || levelScript[currentLevel][j][0] == 3
                                || levelScript[currentLevel][j][1] == 1 || levelScript[currentLevel][j][1] == 2 || levelScript[currentLevel][j][1] == 3) {
                            obstacleCount++;
                        }
                    }
                    SpriteRenderer.setRequestedIds(new short[]{62, 5, 23, 35, 65, 61, statsCardSprites[currentLevel]});
                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(10);
                    break;
                // Race start; restart and retry also come here, so every per-lane value is reset.
                case 3:
                    GameCanvas.releasePlayer();
                    // Reseeds from the clock so rival behaviour differs between runs.
                    GameCanvas.random.setSeed(System.currentTimeMillis());
                    SpriteRenderer.showProgress = true;
                    laneCount = 8;
                    // Difficulty 2: one racer and one lap on the last script entry.
                    if (gameType == 2) {
                        laneCount = 1;
                        rounds = 1;
                        currentLevel = (byte) (levelScript.length - 1);
                        trackIndex = levelThemes[currentLevel][1];
                        spriteSet = trackSprites[trackIndex][4];
                        trackLength = timeline[currentLevel][timeline[currentLevel].length - 1];
                    }
                    GameCanvas.bottomEffectIndex = 0;
                    GameCanvas.rightEffectIndex = 4;
                    if (gameType == 0) {
                        SpriteRenderer.setRequestedIds(new short[]{2, 5, 11, 12, 13, 14, 16, 23, accentRows[spriteSet][0], accentRows[spriteSet][1], levelThemes[currentLevel][0], trackSprites[trackIndex][0], trackSprites[trackIndex][2], 31, 32, 33, 34, colorPairs[colorIndices[trackIndex][0]][0], colorPairs[colorIndices[trackIndex][1]][0]});
                        // Rival looks are taken by rotating the player's selection by 1 and 2 plus
                        // the level. Example: selection 1 on level 0 gives the player 6 and rivals
                        // (1+5)%4 = 2 → 7 and (1+6)%4 = 3 → 8.
                        byte playerPick0 = pickIds[0][MenuScreen.selections[1]];
                        byte rivalPick0a = pickIds[0][(MenuScreen.selections[1] + 4 + 1 + currentLevel) % 4];
                        byte rivalPick0b = pickIds[0][(MenuScreen.selections[1] + 4 + 2 + currentLevel) % 4];
                        byte playerPick1 = pickIds[1][MenuScreen.selections[0]];
                        byte rivalPick1a = pickIds[1][(MenuScreen.selections[0] + 4 + 1 + currentLevel) % 4];
                        byte rivalPick1b = pickIds[1][(MenuScreen.selections[0] + 4 + 2 + currentLevel) % 4];
                        // rivals must not look like the player
                        if (rivalPick0a == playerPick0) {
                            // On level 3 with selection 1, rival a lands on index 1, the player's
                            // own, and is moved to (1+7)%4 = 0. Only row 0 is compared, but the
                            // row 1 pick moves with it.
                            rivalPick0a = pickIds[0][(MenuScreen.selections[1] + 4 + 3) % 4];
                            rivalPick1a = pickIds[1][(MenuScreen.selections[0] + 4 + 3) % 4];
                        }
                        if (rivalPick0b == playerPick0) {
                            rivalPick0b = pickIds[0][(MenuScreen.selections[1] + 4 + 2) % 4];
                            rivalPick1b = pickIds[1][(MenuScreen.selections[0] + 4 + 2) % 4];
                        }
                        SpriteRenderer.setPaletteBytes(12, new byte[]{playerPick0, rivalPick0a, rivalPick0b});
                        SpriteRenderer.setPaletteBytes(13, new byte[]{playerPick1, rivalPick1a, rivalPick1b});
                    } else if (gameType == 2) {
                        GameCanvas.bottomEffectIndex = 3;
                        SpriteRenderer.setRequestedIds(new short[]{2, 5, 12, 13, 14, 16, 23, 60, 61, accentRows[spriteSet][0], accentRows[spriteSet][1], levelThemes[currentLevel][0], trackSprites[trackIndex][0], trackSprites[trackIndex][2], 31, 32, 33, 34, colorPairs[colorIndices[trackIndex][0]][0], colorPairs[colorIndices[trackIndex][1]][0]});
                        SpriteRenderer.setPaletteBytes(12, new byte[]{pickIds[0][MenuScreen.selections[1]]});
                        SpriteRenderer.setPaletteBytes(13, new byte[]{pickIds[1][MenuScreen.selections[0]]});
                    }
                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(15);
                    GameCanvas.random.nextInt();
                    GameCanvas.random.nextInt();
                    // Every lane restarts at x 345 in its own depth row, standing with 3 lives, no
                    // height or charge, and a rival acceleration period of 10 frames.
                    for (int j = 0; j < laneCount; j++) {
                        xPositions[j] = 345;
                        yPositions[j] = laneStarts[j];
                        nextMove[j] = moves[j] = 0;
                        laneSpeed[j] = 0;
                        frameIndex[j] = 0;
                        drawOrder[0][j] = yPositions[j];
                        // Initial draw order lists lanes from last to first: 7, 6, ..., 0.
                        drawOrder[1][j] = (laneCount - j - 1);
                        livesArray[j] = 3;

                        laneMotion[0][j] = laneMotion[1][j] = laneMotion[2][j] = 0;
                        accelPeriods[0][j] = 10;
                        accelPeriods[1][j] = accelPeriods[0][j];
                        lastEvent[j] = 0;
                    }
                    firstEvent = 0;
                    // Preview starts at entry 1, past the start line.
                    nextEvent = 1;
                    flashTimer = 0;
                    finishFrames = 0;
                    round = 0;
                    if (gameType == 2) {
                        yPositions[0] = 1564;
                    }
                    scrollOffset = scrollY = prevScroll = scrollX = 0;
                    // Countdown begins; mode 3 is assigned after the switch.
                    setState(2);
                    break;
                // Win screen: builds text 24 from a grade for the lives left plus the track name,
                // or a text for the final level.
                case 4:
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(2, 1);
                    SpriteRenderer.setRequestedIds(new short[]{2, 5, 23, currentLevel == statsCardSprites.length - 1 ? (short) 36 : (short) 35, currentLevel == statsCardSprites.length - 1 ? (short) 1 : (short) 36, 60, 61});
                    SpriteRenderer.flushImageCache();
                    Main.texts[24] = new StringBuffer().append(MenuScreen.names[0]).append(Main.texts[textBase + 98]).append(MenuScreen.names[1]).toString();
                    if (livesArray[0] == 3) {
                        Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 99]).toString();
                    } else {
                        if (livesArray[0] == 2) {
                            Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 100]).toString();
                        } else {
                            Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 101]).toString();
                        }
                    }
                    if (currentLevel == statsCardSprites.length - 1) {
                        Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 143]).toString();
                    } else {
                        Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 137 + trackIndex]).toString();
                    }
                    // Finishing second replaces the whole message with a fixed text.
                    if (playerRank == 2) {
                        Main.texts[24] = Main.texts[textBase + 136];
                    }

                    Main.setFrameDelay(10);
                    // Progress is saved for every regular level but not for the last.
                    if (currentLevel < statsCardSprites.length - 1) {
                        Main.saveData(0);
                    }
                    break;
                // Loss screen: the same message layout with the failure text in place of the lives
                // grade.
                case 5:
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(3, 1);

                    SpriteRenderer.setRequestedIds(new short[]{2, 5, 23, 36, 60, 61});
                    SpriteRenderer.flushImageCache();
                    Main.texts[24] = new StringBuffer().append(MenuScreen.names[0]).append(Main.texts[textBase + 98]).append(MenuScreen.names[1]).append(Main.texts[textBase + 102]).toString();
                    if (currentLevel == statsCardSprites.length - 1) {
                        Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 143]).toString();
                    } else {
                        Main.texts[24] = new StringBuffer().append(Main.texts[24]).append(Main.texts[textBase + 137 + trackIndex]).toString();
                    }
                    Main.setFrameDelay(10);
                    break;
                // Seeds a column of particles every 3 pixels down the screen.
                case 6:
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    SpriteRenderer.setRequestedIds(new short[]{5, 23, 35, 59});
                    SpriteRenderer.setPaletteBytes(59, new byte[]{-1, 17});
                    SpriteRenderer.flushImageCache();
                    for (int k = 0; k < 160; k += 3) {
                        // x is 64 plus a value in -63..63, since % keeps the sign. Each colour
                        // channel is 100 + (0..154), packed as red << 16, green << 8, blue.
                        SpriteRenderer.addParticle(64 + GameCanvas.random.nextInt() % 64, k + (-5 + GameCanvas.random.nextInt() % 10), (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 37, ((100 + Math.abs(GameCanvas.random.nextInt() % 155)) << 16) + ((100 + Math.abs(GameCanvas.random.nextInt() % 155)) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }
                    Main.setFrameDelay(10);
                    textY = 0;
                    fadeTimer++;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        mode = newMode;
        frameCounter = 0;
    }

    /**
     * Reads the player's keys. It acts only while the race is running and the player is walking,
     * so input is ignored during jumps, falls and the countdown.
     */
    private void updatePlayerInput() {
        int playerIndex = 0;
        if (state != 3) {
            return;
        }

        if (moves[playerIndex] == 1) {
            // holding the key charges a jump
            if (GameCanvas.consumeGameAction(8, false)) {
                // Each held tick adds 5 charge, capped at 57, and costs 4 speed (8 on even
                // frames), so a full charge takes 12 ticks: 55 after 11, then 60 clamped to 57.
                idleTicks = 0;
                laneMotion[2][0] += 5;
                laneSpeed[0] -= 4;
                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0] -= 4;
                }
                if (laneMotion[2][0] > 57) {
                    laneMotion[2][playerIndex] = 57;
                }
            } else if (laneMotion[2][0] > 0) {
                // Releasing with charge launches the jump: velocity -(11 + charge) capped at 57,
                // e.g. charge 20 gives -31. The switch to action 2 happens at the end of the lane
                // update.
                nextMove[0] = 2;
                laneMotion[0][0] = -Math.min(57, 11 + laneMotion[2][0]);
                laneMotion[2][0] = 0;
            }

            // Up and down keys push depth velocity by 46, but only while it is within 26 of zero:
            // after one push, one tick of decay leaves 24, so another push is allowed.
            if (Main.isKeyPressed(0, false)) {
                if (sideSpeed[0] >= -26) {
                    sideSpeed[0] -= 46;
                }
            }
            if (Main.isKeyPressed(1, false)) {
                if (sideSpeed[0] <= 26) {
                    sideSpeed[0] += 46;
                }
            }

            // Brake key: the same speed loss as charging a jump.
            if (Main.isKeyPressed(2, false)) {
                laneSpeed[0] -= 4;
                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0] -= 4;
                }
            }

        }
    }

    /**
     * One race tick: advances the race sub-state and camera, then for each lane integrates
     * movement, runs its action, steers it, checks nearby script entries, applies friction and any
     * pending action change, and finally recomputes the player's rank.
     */
    private void updateRace() {
        int extraDelay;
        int rank;

        stateTicks++;
        switch (state) {

            case 2:
                // With gameType 2 in stage 0 the countdown is held (stateTicks is undone) while
                // segmentTimer runs; after the last segment's duration * 15 ticks it moves to
                // stage 1.
                if ((gameType == 2) && (stageIndex == 0)) {
                    stateTicks--;
                    segmentTimer++;
                    if ((segmentTimer > tutorialSteps[stageIndex][segmentIndex][fieldDuration] * 15) && segmentIndex >= tutorialSteps[stageIndex].length - 1) {
                        segmentIndex = 0;
                        messageProgress = 0;
                        segmentTimer = 0;
                        stageIndex++;
                        GameCanvas.bottomEffectIndex = 0;
                    }
                } else if (stateTicks > 45) {
                    setState(3);
                    break;
                }
                break;
            case 3:
                if (gameType == 2) {
                    // Stage 1 messages begin when the camera passes the next row's track position.
                    // paint then raises messageProgress, which freezes the race here until a key
                    // clears it.
                    if ((segmentIndex < tutorialSteps[stageIndex].length - 1) && scrollX > tutorialSteps[stageIndex][segmentIndex + 1][fieldStart]) {
                        segmentIndex++;
                        messageProgress = 0;
                        segmentTimer = 0;
                    }
                    if (messageProgress > 0) {
                        GameCanvas.bottomEffectIndex = 1;
                        return;
                    }
                }

                // Player leading: the nearest rival behind, as a negative gap in pixels.
                if (playerRank == 1) {
                    spread = xPositions[1] - xPositions[0];
                    for (int k = 2; k < laneCount; k++) {
                        if (xPositions[k] - xPositions[0] > spread) {
                            spread = xPositions[k] - xPositions[0];
                        }
                    }
                    spread >>= 4;
                } else if (playerRank == laneCount) {
                    spread = xPositions[1] - xPositions[0];
                    for (int k = 2; k < laneCount; k++) {
                        if (xPositions[k] - xPositions[0] < spread) {
                            spread = xPositions[k] - xPositions[0];
                        }

                    }
                    spread >>= 4;
                } else {
                    spread = 0;
                }
                break;

            // After the finish: 45 ticks (90 when gameType is 2) before leaving.
            case 4:
                extraDelay = 0;
                if (gameType == 2) {
                    extraDelay = 45;
                }
                if (stateTicks > 45 + extraDelay) {
                    // After the single-racer race the game switches to gameType 0 at level -2,
                    // which startState(1) raises to -1 and clamps to 0; the normal texts are
                    // reloaded first.
                    if (gameType == 2) {
                        gameType = 0;
                        currentLevel = -2;
                        Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuScreen.languageIndex], 1);
                        for (int j = 0; j < 4; j++) {
                            Main.texts[textBase + 21 + j] = new StringBuffer().append(
                                    Main.texts[textBase + 7]).append(Main.texts[textBase + 21 + j]).toString();
                        }
                        startState(1);
                    } else {
                        // Regular levels pass with rank 1 or 2, the last level only with rank 1;
                        // mode 4 is the win screen and mode 5 the loss screen.
                        int nextMode = (currentLevel != levelPictures.length - 1) ? playerRank < 3 ? 4 : 5 : playerRank == 1 ? 4 : 5;
                        startState(nextMode);
                    }

                }
                break;
            case 5:
                // Player out of lives: after 60 ticks show the loss screen, with gameType 0
                // only.
                if (stateTicks > 60) {
                    if (gameType == 0) {
                        startState(5);
                    }
                }
                break;
            default:
                break;
        }
        // prevScroll gains the player's speed while scrollX keeps the old value: prevScroll 1000
        // and speed 160 leave scrollX at 1000 and prevScroll at 1160.
        scrollX = prevScroll;
        scrollX += laneSpeed[0];
        prevScroll = scrollX;
        scrollX -= laneSpeed[0];
        scrollY = -(laneMotion[1][0] / 4);
        for (int lane = 0; lane < laneCount; lane++) {
            speedCapIndex[lane] = 0;
            // Raises the cap to speedCaps[1] once the script is used up or the last lap's finish
            // is the current entry.
            if (firstEvent >= levelScript[currentLevel].length || ((levelScript[currentLevel][firstEvent][0] == 6) && (round == rounds - 1))) {
                speedCapIndex[lane] = (byte) 1;
            }
            // The player always moves. Rivals move at their own speed unless the player trails the
            // nearest rival ahead by 134 px or more, which freezes them; when the player leads by
            // more than 64 px they keep at least the player's pace.
            if (lane == 0) {
                xPositions[lane] += laneSpeed[lane];
            } else if (spread < -64) {
                if (laneSpeed[0] > laneSpeed[lane]) {
                    xPositions[lane] += laneSpeed[0];
                } else {
                    xPositions[lane] += laneSpeed[lane];
                }
            } else if (spread < 134) {
                xPositions[lane] += laneSpeed[lane];
            }

            yPositions[lane] += sideSpeed[lane];

            // Clamps depth to the track band of 1600..2560 units.
            if (yPositions[lane] > (160 * 16)) {
                yPositions[lane] = (160 * 16);
            }
            if (yPositions[lane] < (100 * 16)) {
                yPositions[lane] = (100 * 16);
            }

            switch (moves[lane]) {
                case 0// stop
                        :
                    if (laneSpeed[lane] > 0) {
                        nextMove[lane] = 1;
                    }
                    laneMotion[0][lane] = laneMotion[2][lane] = 0;
                    break;
                case 1// walk
                        :
                    animStep = 8000 * laneSpeed[lane] / speedCaps[1];
                    // Walk animation rate scales with speed: 8000 * speed / 184 per tick, so at
                    // 184 the frame changes every tick and at 92 every second tick.
                    walkAccum[lane] += animStep;

                    if (walkAccum[lane] >= 8000) {
                        frameIndex[lane]++;
                        walkAccum[lane] = 0;
                        if (frameIndex[lane] > walkFrames[moves[lane]].length - 1) {
                            frameIndex[lane] = 0;

                        }
                    }

                    // A walker that has lost all speed goes back to standing.
                    if (laneSpeed[lane] == 0) {
                        nextMove[lane] = 0;
                    }
                    break;
                case 2// jump
                        :
                    laneMotion[0][lane] += 10;
                    // Jump physics: gravity adds 10 per tick and height grows by twice the
                    // velocity. From -57, the first tick gives velocity -47 and height -94.
                    laneMotion[1][lane] += (laneMotion[0][lane] * 30) / 15;
                    if (laneMotion[0][lane] < -30) {
                        frameIndex[lane] = 0;
                    } else if (laneMotion[0][lane] < -20) {
                        frameIndex[lane] = 1;
                    } else if (laneMotion[0][lane] < 10) {
                        frameIndex[lane] = 2;
                    } else if (laneMotion[0][lane] <= 10) {
                        frameIndex[lane] = 3;
                    } else if (laneMotion[0][lane] <= 30) {
                        frameIndex[lane] = 4;
                    } else if (laneMotion[0][lane] > 30) {
                        frameIndex[lane] = 5;
                    }
                    // Landing once height passes zero: back to walking.
                    if (laneMotion[1][lane] > 0) {
                        frameIndex[lane]++;
                        laneMotion[1][lane] = 0;
                        nextMove[lane] = 1;
                    }
                    break;
                case 3// fall
                        :
                    laneMotion[0][lane] += 10;
                    laneMotion[1][lane] += (laneMotion[0][lane] * 30) / 15;
                    if (laneMotion[0][lane] < 0) {
                        frameIndex[lane] = 0;
                    } else {
                        frameIndex[lane] = 1;
                    }
                    laneMotion[1][lane] += (laneMotion[0][lane] * 30) / 15;
                    // Touching down after a hit: stop, then get up; with no lives left go down for
                    // good, and for the player the race moves to state 5.
                    if (laneMotion[1][lane] > 0) {
                        laneMotion[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        nextMove[lane] = 4;
                        if (livesArray[lane] < 1) {
                            nextMove[lane] = 6;
                            if (lane == 0) {
                                setState(5);
                            }
                        }
                    }
                    break;
                case 4// get up
                        :
                    frameIndex[lane]++;
                    // Getting up lasts the 6 frames of its row, then restarts standing with speed
                    // speedCaps[0] / 4 = 40.
                    if (frameIndex[lane] > walkFrames[moves[lane]].length - 1) {
                        nextMove[lane] = 0;
                        laneSpeed[lane] = (short) (speedCaps[0] / 4);
                        laneMotion[2][lane] = laneMotion[0][lane] = laneMotion[1][lane] = 0;
                    }
                    break;
                case 5// death
                        :
                    laneMotion[0][lane] += 10;
                    laneMotion[1][lane] += (laneMotion[0][lane] * 30) / 15;
                    if (laneMotion[0][lane] < 0) {
                        frameIndex[lane] = 0;
                    } else {
                        frameIndex[lane] = 1;
                    }
                    laneMotion[1][lane] += (laneMotion[0][lane] * 30) / 15;
                    // Death ends in action 6; for the player it also switches the race to state 5.
                    if (laneMotion[1][lane] > 0) {
                        laneMotion[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        nextMove[lane] = 6;
                        if (lane == 0) {
                            setState(5);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Player: read input, then in states 3 and 4 accelerate by stepSize up to the cap
            // while standing or walking. With friction of 4 later in the tick, speed settles
            // between 156 and 160: 156 + 7 = 163, clamped to 160, minus 4.
            if (lane == 0) {
                updatePlayerInput();
                if (state == 3 || state == 4) {
                    if ((moves[0] == 0 || moves[0] == 1)) {
                        if (laneSpeed[0] <= speedCaps[speedCapIndex[0]]) {
                            laneSpeed[0] += stepSize;
                        }
                        if (laneSpeed[0] > speedCaps[speedCapIndex[0]]) {
                            laneSpeed[0] = speedCaps[speedCapIndex[0]];
                        }
                    }
                }
            } else {
                updateRival(lane);
            }
            // Tests every entry within 178 px ahead of the camera (screen width 128 plus 50); an
            // entry's second obstacle sits 218 units after its first.
            if (firstEvent < levelScript[currentLevel].length) {
                for (int event = firstEvent; (event < levelScript[currentLevel].length) && ((timeline[currentLevel][event] >> 4) <= (scrollX >> 4) + 128 + 50); event++) {
                    checkHit(lane, levelScript[currentLevel][event][0], timeline[currentLevel][event], levelScript[currentLevel][event][2], event);
                    if (levelScript[currentLevel][event][1] != 0) {
                        checkHit(lane, levelScript[currentLevel][event][1], timeline[currentLevel][event] + 218, levelScript[currentLevel][event][2], event);
                    }
                }
                // This runs inside the lane loop, so firstEvent may advance once per lane in a
                // single tick.
                if (timeline[currentLevel][firstEvent] < scrollX - 1200) {
                    firstEvent++;
                }
            }
            // Friction while walking is 4 per tick; a rival ahead of the player and faster than
            // 160 loses 4 + speed / 180 instead, which is 5 at 180 or more.
            if (state == 3 || state == 4) {
                if (laneSpeed[lane] < 0) {
                    laneSpeed[lane] = 0;
                }
                if (moves[lane] == 1 && laneSpeed[lane] > 0) {
                    int friction = 4 + laneSpeed[lane] / 180;
                    if (lane == 0) {
                        friction = 4;
                    } else if (laneSpeed[lane] <= speedCaps[0] || xPositions[lane] <= xPositions[0]) {
                        friction = 4;
                    }
                    laneSpeed[lane] -= friction;
                }
            } else if (state == 5) {
                if (laneSpeed[lane] > speedCaps[1] / 3) {
                    laneSpeed[lane] -= 4;
                }
            }
            // Depth velocity decays by 22 toward zero without crossing it.
            if (sideSpeed[lane] > 0) {
                sideSpeed[lane] -= 22;
                if (sideSpeed[lane] < 0) {
                    sideSpeed[lane] = 0;
                }
            }
            if (sideSpeed[lane] < 0) {
                sideSpeed[lane] += 22;
                if (sideSpeed[lane] > 0) {
                    sideSpeed[lane] = 0;
                }
            }
            if (laneSpeed[lane] > speedCaps[1]) {
                laneSpeed[lane] = speedCaps[1];
            }
            // Applies the requested action. A change restarts the frame and zeroes the height, but
            // keeps the vertical velocity set at launch.
            if (moves[lane] != nextMove[lane]) {
                moves[lane] = nextMove[lane];
                frameIndex[lane] = 0;
                laneMotion[1][lane] = 0;
            }
        }
        // player's rank and number of racers still in the race
        rank = 0;
        // Rank is recomputed while racing and on the tick the finish is crossed (setState(4)
        // zeroes stateTicks during that tick), then stays frozen for the result.
        if (state == 2 || state == 3 || (state == 4 && stateTicks == 0)) {
            for (int lane = 0; lane < laneCount; lane++) {
                if (lane == 0) {
                    rank = 1;
                    activeLanes = laneCount;
                }
                // Living racers ahead raise the rank; rivals without lives are subtracted from
                // activeLanes.
                if (livesArray[lane] > 0) {
                    if (xPositions[lane] > xPositions[0]) {
                        rank++;
                    }
                } else if (lane != 0) {
                    activeLanes--;
                }
            }
            playerRank = (byte) rank;
        }

    }

    /**
     * Resolves one lane against one script obstacle at eventX: finish handling, collisions in the
     * lane's own row, and the penalty for passing it in another row. Nothing happens unless the
     * lane is within its speedCaps window of eventX.
     */
    private static void checkHit(int lane, int type, int eventX, int row, int eventIndex) {
        if (Math.abs(xPositions[lane] - eventX) > speedCaps[speedCapIndex[lane]]) {
            return;
        }
        // Crossing a finish clears each lane's last-event marker so the next lap's entry indices
        // count again.
        if (type == 6) {
            lastEvent[lane] = 0;
        }
        // Player at a finish: on an earlier lap the camera and every lane are shifted back by
        // eventX - 575 (timeline[0][0], the start position every level shares) and the script
        // restarts; on the last lap the race finishes.
        if (type == 6 && lane == 0) {
            if (round < rounds - 1) {
                scrollOffset = scrollX;
                // The camera shift repeats the prevScroll step so scrollX still trails by one
                // tick.
                scrollX -= eventX - timeline[0][0];
                scrollX += laneSpeed[0];
                prevScroll = scrollX;
                scrollX -= laneSpeed[0];
                for (int k = 0; k < laneCount; k++) {
                    xPositions[k] -= eventX - timeline[0][0];
                }
                firstEvent = 0;
                nextEvent = 1;
                round++;
            } else {
                setState(4);
            }
        }

        if (type == 7 || type == 6) {
            return;
        }
        // The obstacle blocks this lane when its row is 1 (the whole track), 0 with the lane above
        // 2080, or 2 with the lane below it.
        if (row == 1 || (row == 0 && yPositions[lane] < 2080) || (row == 2 && yPositions[lane] > 2080)) {
            // A walker collides with types 1 to 3; types 4 and 5 only cost an eighth of its speed,
            // e.g. 160 drops to 140.
            if (moves[lane] == 1) {
                if (type != 4 && type != 5) {
                    // Only the player loses a life, blinks the heart and triggers the device
                    // feedback.
                    if (lane == 0) {
                        livesArray[lane]--;
                        flashTimer = 30;
                        missedEvent = false;
                        GameCanvas.playSound(4, 1);
                        GameCanvas.vibrate();
                    }
                    if (livesArray[lane] <= 0) {
                        nextMove[lane] = 5;
                    } else {
                        nextMove[lane] = 3;
                    }
                    // Knock-back: upward velocity 46 and speed 92, after which the fall or death
                    // action plays out.
                    laneMotion[2][lane] = 0;
                    laneMotion[0][lane] = -46;
                    laneSpeed[lane] = 92;
                    lastEvent[lane] = (byte) eventIndex;
                    return;
                }
                laneSpeed[lane] -= laneSpeed[lane] / 8;
                return;
            }
            // A jumping racer still hits unless it is high enough for clearHeights, e.g. a type 1
            // obstacle needs a height of -34 or lower.
            if (moves[lane] == 2 && type != 4 && type != 5 && laneMotion[1][lane] > -clearHeights[type]) {
                if (lane == 0) {
                    livesArray[lane]--;
                    flashTimer = 30;
                    missedEvent = false;
                    GameCanvas.playSound(4, 1);
                    GameCanvas.vibrate();
                }
                if (livesArray[lane] <= 0) {
                    nextMove[lane] = 5;
                } else {
                    nextMove[lane] = 3;
                }
                laneMotion[2][lane] = 0;
                laneMotion[0][lane] = -46;
                laneSpeed[lane] = 92;
                lastEvent[lane] = (byte) eventIndex;
                return;
            }
            return;
        }

        // passed an obstacle in another row
        if (lastEvent[lane] < eventIndex && xPositions[lane] > eventX) {
            // Counted once per entry by recording its index in lastEvent; the lane must already be
            // past eventX while in another row. Only the player is penalised, and at zero lives
            // the race moves to state 5.
            lastEvent[lane] = (byte) eventIndex;
            if (lane == 0) {
                livesArray[lane]--;
                flashTimer = 30;
                missedEvent = true;
                if (livesArray[0] < 1) {
                    setState(5);
                }
            }
        }
    }

    /**
     * Draws the current mode, then overlays the fade bands; the first call after drawn is cleared
     * draws nothing.
     */
    public final void paint(Graphics g) {
        if (drawn) {

            switch (mode) {
                case 1:
                    // Intro map: gradient bands mirrored around y 80, the title, the map, the
                    // route to this level's destination and the description text.
                    if (phase == 0) {
                        int band = 0;
                        while (band < 8) {
                            // Each 11-px band is 16 levels darker than the one closer to the
                            // centre.
                            g.setColor(188 - band * 16, 188 - band * 16, 128 - band * 16);
                            g.fillRect(0, 80 - 11 * (band + 1), 128, 11);
                            g.fillRect(0, 80 + 11 * band, 128, 11);
                            band++;
                        }
                        // The last level uses a title built from different texts, without a level
                        // number.
                        if (currentLevel == levelPictures.length - 1) {
                            SpriteRenderer.drawText(g, 1, new StringBuffer().append(Main.texts[textBase + 104 + trackIndex]).append(Main.texts[textBase + 74]).append(" - ").append(Main.texts[15]).toString(), 64, 7, 0, 17);
                        } else {
                            SpriteRenderer.drawText(g, 1, new StringBuffer().append(Main.texts[textBase + 74]).append(currentLevel + 1).append(" - ").append(Main.texts[textBase + 65 + trackIndex]).toString(), 64, 7, 0, 17);

                        }
                        SpriteRenderer.drawSprite(mapSprites[currentLevel][1], 0, 16, 0);
                        short fromX = trackPoints[currentLevel][2];
                        short toX = trackPoints[currentLevel][4];
                        short fromY = trackPoints[currentLevel][3];
                        short toY = trackPoints[currentLevel][5];

                        // dotted route on the map, drawn with Bresenham steps
                        int dx = toX - fromX;
                        int dy = toY - fromY;
                        int posY = fromY;
                        int posX = fromX;
                        int error = 0;
                        int stepX = 1;
                        int stepY = 1;
                        // Steps run along the longer axis with an error term, and a dot is drawn
                        // every third step. Level 0's route starts and ends at the same point, and
                        // its dots are skipped.
                        if (dx < 0) {
                            stepX = -1;
                            dx = -dx;
                        }
                        if (toY < fromY) {
                            stepY = -1;
                            dy = -dy;
                        }
                        if (dx > dy) {
                            for (int i = 0; i < dx; i++) {
                                // Colour cycles along the route: c = ((5 * frameCounter + d - i) *
                                // 10) % 510. Values 255..509 fade from (255, 255, 255) to (255, 1,
                                // 1), lower values stay (255, 0, 0), so bright pulses travel
                                // toward the destination.
                                int color = ((frameCounter * 5 + dx - i) * 10) % 510;
                                if (color > 254) {
                                    g.setColor(255, 510 - color, 510 - color);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                if ((i % 3) == 0 && currentLevel != 0) {
                                    g.fillRect(fromX + i * stepX, posY + 16, 2, 2);
                                }
                                if (((error += dy) << 1) >= dx) {
                                    posY += stepY;
                                    error -= dx;
                                }
                            }
                        } else {
                            for (int i = 0; i <= dy; i++) {
                                int color = ((frameCounter * 5 + dy - i) * 10) % 510;
                                if (color > 254) {
                                    g.setColor(255, 510 - color, 510 - color);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                if ((i % 3) == 0 && currentLevel != 0) {
                                    g.fillRect(posX, fromY + i * stepY + 16, 2, 2);
                                }
                                if (((error += dx) << 1) >= dy) {
                                    posX += stepX;
                                    error -= dy;
                                }
                            }
                        }
                        // Three overlapping rectangles form the destination marker in the last
                        // route colour.
                        g.fillRect(trackPoints[currentLevel][4] - 2, (trackPoints[currentLevel][5]) + 16 - 2, 5, 5);
                        g.fillRect(trackPoints[currentLevel][4] - 1, (trackPoints[currentLevel][5]) + 16 - 3, 3, 7);
                        g.fillRect(trackPoints[currentLevel][4] - 3, (trackPoints[currentLevel][5]) + 16 - 1, 7, 3);
                        // The endpoint with the larger y is drawn last so it overlaps the other.
                        if (trackPoints[currentLevel][3] > trackPoints[currentLevel][5]) {
                            SpriteRenderer.drawSprite(trackPoints[currentLevel][1], trackPoints[currentLevel][4], trackPoints[currentLevel][5] + 16, 0);
                            SpriteRenderer.drawSprite(trackPoints[currentLevel][0], trackPoints[currentLevel][2], trackPoints[currentLevel][3] + 16, 0);
                        } else {
                            SpriteRenderer.drawSprite(trackPoints[currentLevel][0], trackPoints[currentLevel][2], trackPoints[currentLevel][3] + 16, 0);
                            SpriteRenderer.drawSprite(trackPoints[currentLevel][1], trackPoints[currentLevel][4], trackPoints[currentLevel][5] + 16, 0);
                        }
                        int textTop = 16 + (SpriteRenderer.spriteDrawTable[mapSprites[currentLevel][1]][4] + 4);
                        int range = 160 - (textTop + 8);
                        // The description starts typing after 13 ticks at two characters per tick;
                        // until then textY is recomputed to centre it.
                        if (frameCounter - 13 > 0) {
                            SpriteRenderer.drawWrappedText(g, 1, labelIds[currentLevel], 4, textY, 120, 9, 0, ((frameCounter - 13) * 2));
                        } else {
                            SpriteRenderer.drawWrappedText(g, 1, labelIds[currentLevel], 4, textY, 120, 9, 0, 0);
                            textY = textTop + range / 2 - (SpriteRenderer.lineCount * 9) / 2;
                        }
                    } else {
                        // Dialog open: a framed black box replaces the screen.
                        g.setColor(0);
                        g.fillRect(0, 26, 128, 80);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 26, 128, 1);
                        g.fillRect(0, 106, 128, 1);
                        Menu.draw(g);
                    }
                    break;
                case 2:
                    // Stats card: its rows appear one tick apart, starting after tick 3.
                    if (phase == 0) {
                        for (int i = 0; i < 8; i++) {
                            g.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                            g.fillRect(0, 80 - 11 * (i + 1), 128, 11);
                            g.fillRect(0, 80 + 11 * i, 128, 11);
                        }
                        if (frameCounter > 2) {
                            SpriteRenderer.drawSprite(levelPictures[currentLevel], 64 - SpriteRenderer.spriteDrawTable[levelPictures[currentLevel]][3] / 2, 36, 0);
                        }
                        int statRow = 0;
                        if (currentLevel == levelPictures.length - 1) {
                            SpriteRenderer.drawText(g, 1, new StringBuffer().append(Main.texts[textBase + 104 + trackIndex]).append(Main.texts[textBase + 74]).append(" - ").append(Main.texts[15]).toString(), 64, 7, 0, 17);
                        } else {
                            SpriteRenderer.drawText(g, 1, new StringBuffer().append(Main.texts[textBase + 74]).append(currentLevel + 1).append(" - ").append(Main.texts[textBase + 65 + trackIndex]).toString(), 64, 7, 0, 17);
                        }
                        int statsTop = 36 + (SpriteRenderer.spriteDrawTable[levelPictures[currentLevel]][4]);
                        for (int i = 0; i < 128; i += SpriteRenderer.spriteDrawTable[9][3]) {
                            for (int tileRow = 0; tileRow < 2; tileRow++) {
                                SpriteRenderer.drawSprite(9, i, (statsTop + 12) - SpriteRenderer.spriteDrawTable[9][4] / 8 + SpriteRenderer.spriteDrawTable[9][4] * tileRow + 4, 0);
                            }
                        }

                        // Label ids skip textBase + 62: row 0 uses 61, rows 1 and 2 use 63 and 64.
                        for (int i = 0; i < 3; i++) {
                            if (i < 1 && frameCounter > 3 + i) {
                                SpriteRenderer.drawText(g, 1, Main.texts[(textBase + 61) + i], 16, statsTop + 12 * (i + 1), 0, 4);
                            } else if (i >= 1 && frameCounter > 3 + i) {
                                SpriteRenderer.drawText(g, 1, Main.texts[(textBase + 61 + i) + 1], 16, statsTop + 12 * (i + 1), 0, 4);
                            }
                        }
                        if (frameCounter > 3) {
                            SpriteRenderer.drawText(g, 1, Main.texts[textBase + 106 + themeIndex], 112, statsTop + 12 * (statRow + 1), 0, 6);
                        }
                        statRow++;
                        if (frameCounter > 4) {
                            // Obstacle count and distance cover all laps, e.g. level 0 shows 5 * 2
                            // = 10 and 6 * 2 = 12.
                            SpriteRenderer.drawText(g, 1, String.valueOf(obstacleCount * rounds), 112, statsTop + 12 * (statRow + 1), 0, 6);
                        }
                        statRow++;
                        if (frameCounter > 5) {
                            SpriteRenderer.drawText(g, 1, new StringBuffer().append(lapDistance * rounds).append(Main.texts[5]).append(Main.texts[25]).toString(), 112, statsTop + 12 * (statRow + 1), 0, 6);
                        }
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 26, 128, 80);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 26, 128, 1);
                        g.fillRect(0, 106, 128, 1);
                        Menu.draw(g);
                    }
                    break;
                case 3:
                    drawRace(g);
                    break;
                case 4:
                case 5:

                    // Win and loss screens share this animation, timed by frameCounter: the panel
                    // slides up over ticks 0..9, a runner crosses until tick 29, the dialog grows
                    // until 39, then the title types out and a character slides in.
                    int spriteY = 0;
                    if (frameCounter == 10) {
                        SpriteRenderer.drawWrappedText(g, 0, panelIds[0], 0, 0, 128, 20, 0, 1);
                        SpriteRenderer.drawWrappedText(g, 1, resultTextIds, 6, textY, 128 - SpriteRenderer.spriteDrawTable[187][3], 9, 16, 0);
                        textY = 80 - (SpriteRenderer.lineCount * 9) / 2;
                    }
                    if (frameCounter < 10) {
                        // 160 - 16 * frameCounter moves the panel from y 160 up to 16 at tick 9;
                        // from tick 10 it sits at 0.
                        spriteY = (160 - (16 * frameCounter));
                    }
                    SpriteRenderer.drawSprite(23, 0, spriteY, 0);
                    if (mode == 4) {
                        SpriteRenderer.drawSprite(currentLevel == statsCardSprites.length - 1 ? 24 : 22, 2, spriteY + 20, 0);
                    }
                    if (frameCounter < 10) {
                    } else if (frameCounter < 30) {
                        // Runner x = 12 * (frameCounter - 10) - 64, from -64 at tick 10 to 164 at
                        // tick 29, with its four-frame cycle stepping every 2 ticks.
                        SpriteRenderer.drawSprite(174 + ((frameCounter / 2) % 4), (12 * (frameCounter - 10)) - 64, 80, 0);
                        g.setColor(31, 37, 22);
                        g.fillRect(0, 80, (12 * (frameCounter - 10)) - 64, 1);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 79, (12 * (frameCounter - 10)) - 64, 1);
                        g.fillRect(0, 80 + 1, (12 * (frameCounter - 10)) - 64, 1);
                    } else if (frameCounter < 40) {
                        // Height 10 * (frameCounter - 30) grows to 90 by tick 39, centred on y 80.
                        Menu.drawPanel(g, 80 - (((100 * (frameCounter - 30)) / 10) / 2), 1 + ((100 * (frameCounter - 30)) / 10));
                    } else if (frameCounter <= 99999999) {
                        Menu.drawPanel(g, 30, 100);

                        SpriteRenderer.drawWrappedText(g, 1, resultTextIds, 6, textY, 128 - SpriteRenderer.spriteDrawTable[187][3], 9, 16, (frameCounter - 40) * 2);

                        spriteY = (130
                                - SpriteRenderer.spriteDrawTable[187][4] - 1);

                        int left = 128 - SpriteRenderer.spriteDrawTable[187][3];
                        int right = 128 + SpriteRenderer.spriteDrawTable[187][3];
                        // xPositions[0] is reused here as the character's screen x; startState(3)
                        // resets it before any race. Each tick closes a third of the remaining gap
                        // to the resting x.
                        if (frameCounter == 40) {
                            xPositions[0] = right;
                        }
                        if (frameCounter > 40) {
                            xPositions[0] += (left - xPositions[0]) / 3;
                        }

                        SpriteRenderer.drawSprite(187, xPositions[0] - 2, spriteY, 0);
                        if (mode == 5) {
                            SpriteRenderer.drawSprite(192, xPositions[0] - 2, spriteY, 0);
                        } else {

                            SpriteRenderer.drawSprite(189, xPositions[0] - 2, spriteY, 0);
                            SpriteRenderer.drawSprite(190, xPositions[0] - 2, spriteY, 0);
                        }
                    } else if (mode == 5) {
                        Menu.draw(g);
                    }
                    break;
                case 6:
                    // Keeps adding two particles above the top edge every frame.
                    g.setColor(130, 151, 76);
                    g.fillRect(0, 0, 128, 160);

                    if (frameCounter < 50) {
                        SpriteRenderer.drawSprite(27, 0, 0, 0);
                    } else {
                        SpriteRenderer.drawSprite(27, 0, 0, 1);
                    }
                    for (int j = 0; j < 2; j++) {
                        SpriteRenderer.addParticle(64 + GameCanvas.random.nextInt() % 64, -20 + GameCanvas.random.nextInt() % 15, (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 37, ((100 + Math.abs(GameCanvas.random.nextInt() % 155)) << 16) + ((100 + Math.abs(GameCanvas.random.nextInt() % 155)) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }
                    SpriteRenderer.drawParticles(g, 1);
                    // frameCounter also advances here, so the panel's scroll speed depends on both
                    // ticks and frames.
                    if (frameCounter++ > 50) {
                        SpriteRenderer.drawWrappedText(g, 0, panelIds[0], 12, 160 - (frameCounter - 50), 103, 20, 0, -1);
                    }
                    break;
                default:
                    break;
            }
            // Six 26-px bands, each 26 - 3 * fadeTimer + 4i rows tall, shrink as fadeTimer grows;
            // the fade-out bands below grow with endTimer instead.
            if (fadeTimer > 0) {
                g.setColor(0);
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 26 * i, 128, 26 - fadeTimer * 3 + i * 4);
                }
            }
            if (endTimer > 0) {
                g.setColor(0);
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 26 * i, 128, endTimer * 3 + i * 4);
                }
            }
        }
        drawn = true;
    }

    /**
     * Paints the race in layers: sky, backdrop, ground, rear obstacles and lines, racer base
     * sprites, front obstacles, racers sorted by depth, the HUD, the next-obstacle preview, then
     * overlays for the race sub-state. Screen x of anything on the track is (trackX - scrollX) >>
     * 4.
     */
    private void drawRace(Graphics g) {
        int camX = (scrollX + scrollOffset) >> 4;
        int camY = scrollY >> 4;
        if (phase > 0) {
            g.setColor(0);
            g.fillRect(0, 26, 128, 108);
            g.setColor(143, 194, 104);
            g.fillRect(0, 26, 128, 1);
            g.fillRect(0, 134, 128, 1);
            Menu.draw(g);
            // In phases 1 and 2 the race is still painted after the box; from phase 3 only the box
            // is drawn.
            if (phase > 2) {
                return;
            }
        }

        int backdropX = 0;
        // Sky: six 13-px bands in the level's four colours (the last two keep colour 3), shifted
        // by half the camera's vertical offset.
        int skyShift = camY / 2;
        for (int i = 0; i < 6; i++) {
            if (i < 4) {
                g.setColor(skyColors[levelThemes[currentLevel][0] - 17][i]);
            }
            if (i == 0) {
                g.fillRect(0, 0, 128, 13 + skyShift);
            } else {
                g.fillRect(0, (i * 13) + skyShift, 128, 13);
            }
        }

        short groundSprite = obstacleSprites[spriteSet][0];
        // The backdrop scrolls at a fifth of camera speed and is drawn twice, 128 px apart, to
        // cover the wrap.
        backdropX = (camX / 5) % 128;
        SpriteRenderer.drawSprite(trackSprites[trackIndex][1], -backdropX, 160 - SpriteRenderer.spriteDrawTable[groundSprite][4] + camY, 0);
        SpriteRenderer.drawSprite(trackSprites[trackIndex][1], -backdropX + 128, 160 - SpriteRenderer.spriteDrawTable[groundSprite][4] + camY, 0);

        // Four ground tiles, shifted by camX modulo the tile width, span the screen.
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.drawSprite(groundSprite, 0 - (camX % tileWidth) + (i * tileWidth), 160 + camY, 0);
        }
        if (gameType == 0) {
            for (int i = 0; i < 4; i++) {
                SpriteRenderer.drawSprite(97, -((scrollX >> 4) % tileWidth) + (i * tileWidth), 77 + camY, 0);
            }
        }

        // obstacles behind the racers, start and finish lines
        if (firstEvent < levelScript[currentLevel].length) {
            // Rear layer: type 4 obstacles and type 5 second obstacles (218 units on), plus the
            // start line on lap 0 and the finish line on the last lap.
            for (int i = firstEvent; i < levelScript[currentLevel].length && (timeline[currentLevel][i] >> 4) <= (scrollX >> 4) + 128 + 50; i++) {
                if (levelScript[currentLevel][i][1] == 5) {
                    eventSpriteBase = obstacleSprites[spriteSet][levelScript[currentLevel][i][1]];
                    drawEvent(i, (timeline[currentLevel][i] - scrollX + 218) >> 4);
                }
                if (levelScript[currentLevel][i][0] == 4) {
                    eventSpriteBase = obstacleSprites[spriteSet][levelScript[currentLevel][i][0]];
                    drawEvent(i, (timeline[currentLevel][i] - scrollX) >> 4);
                } else if (levelScript[currentLevel][i][0] == 7 && round == 0 || levelScript[currentLevel][i][0] == 6 && round == rounds - 1) {
                    g.setColor(16777215);
                    g.fillRect(timeline[currentLevel][i] - scrollX >> 4, (1600 + scrollY >> 4), 3, tileWidth);
                    SpriteRenderer.drawSprite(20, timeline[currentLevel][i] - scrollX >> 4, 1600 + scrollY >> 4, 0);
                }
            }
        }
        // Each racer's shadowFrames sprite goes under the front obstacles, unlike the body sprites
        // drawn later.
        for (int i = 0; i < laneCount; i++) {
            SpriteRenderer.drawSprite(shadowFrames[moves[i]][frameIndex[i]], (xPositions[i] - scrollX) >> 4, (yPositions[i] + scrollY) >> 4, 0);
        }

        if (firstEvent < levelScript[currentLevel].length) {
            // Front layer: first obstacles of types below 4, and second obstacles other than 0 and
            // 5.
            for (int event = firstEvent; event < levelScript[currentLevel].length && (timeline[currentLevel][event] >> 4) <= (scrollX >> 4) + 128 + 50; event++) {
                if (levelScript[currentLevel][event][0] < 4) {

                    eventSpriteBase = obstacleSprites[spriteSet][levelScript[currentLevel][event][0]];
                    drawEvent(event, (timeline[currentLevel][event] - scrollX) >> 4);
                }

                if (levelScript[currentLevel][event][1] == 5 || levelScript[currentLevel][event][1] == 0) {
                    continue;
                }
                eventSpriteBase = obstacleSprites[spriteSet][levelScript[currentLevel][event][1]];

                drawEvent(event, (timeline[currentLevel][event] - scrollX + 218) >> 4);

            }
        }

        // sort racers by y so the nearer ones are drawn last
        for (int i = 0; i < laneCount; i++) {
            drawOrder[0][i] = yPositions[drawOrder[1][i]];
        }
        // Adjacent swaps order the lanes by decreasing y. The keys are refreshed from current
        // depths each frame, and the lane permutation carries over to the next frame.
        for (int pass = 0; pass < laneCount - 1; pass++) {
            for (int i = 0; i + pass < laneCount - 1; i++) {
                if (drawOrder[0][i + pass] < drawOrder[0][i + pass + 1]) {
                    int tmpY = drawOrder[0][i + pass];
                    drawOrder[0][i + pass] = drawOrder[0][i + pass + 1];
                    drawOrder[0][i + pass + 1] = tmpY;
                    int tmpIndex = drawOrder[1][i + pass];
                    drawOrder[1][i + pass] = drawOrder[1][i + pass + 1];
                    drawOrder[1][i + pass + 1] = tmpIndex;
                }
            }
        }

        // Drawing runs from the smallest y to the largest, so racers lower on screen overlap those
        // above; rivals use sprite variant 1 or 2 by lane parity.
        for (int i = laneCount - 1; i >= 0; i--) {
            int laneIndex = drawOrder[1][i];
            if (laneIndex == 0) {
                SpriteRenderer.drawSprite(walkFrames[moves[laneIndex]][frameIndex[laneIndex]], (xPositions[laneIndex] - scrollX) >> 4, (yPositions[laneIndex] + scrollY + laneMotion[1][laneIndex]) >> 4, 0);
                SpriteRenderer.drawSprite(riderFrames[moves[laneIndex]][frameIndex[laneIndex]], (xPositions[laneIndex] - scrollX) >> 4, (yPositions[laneIndex] + scrollY + laneMotion[1][laneIndex]) >> 4, 0);
            } else {
                SpriteRenderer.drawSprite(walkFrames[moves[laneIndex]][frameIndex[laneIndex]], (xPositions[laneIndex] - scrollX) >> 4, (yPositions[laneIndex] + scrollY + laneMotion[1][laneIndex]) >> 4, 1 + (laneIndex % 2));
                SpriteRenderer.drawSprite(riderFrames[moves[laneIndex]][frameIndex[laneIndex]], (xPositions[laneIndex] - scrollX) >> 4, (yPositions[laneIndex] + scrollY + laneMotion[1][laneIndex]) >> 4, 1 + (laneIndex % 2));
            }
        }

        g.setColor(0);
        // Progress bar 88 px wide, each lap filling 88 / rounds. Example: two laps, lap 0,
        // position 34516 of 69033 gives 34516 * 88 / 69033 = 44, / 2 = 22 px.
        g.fillRect(5 + 9, 9, 88, 9);
        g.setColor(230, 180, 24);
        if (state == 4) {
            g.fillRect(5 + 9, 9, 88, 9);
        } else {
            g.fillRect(5 + 9, 9, xPositions[0] * 88 / trackLength / rounds + (88 / rounds) * round, 9);
        }
        SpriteRenderer.drawSprite(98, 4, 2, 0);
        SpriteRenderer.drawSprite(158, 4, 29, 0);
        int lifeSlot = 0;
        for (int i = 0; i < livesArray[0]; i++) {
            SpriteRenderer.drawSprite(84, 79 + (lifeSlot++ * 14), 22, 0);
        }
        // blinking heart for the life just lost
        if (flashTimer > 0) {
            // Visible 7 of every 10 frames. The message is hidden while the finish is the current
            // entry and outside the running state.
            if (flashTimer % 10 > 2) {
                SpriteRenderer.drawSprite(84, 79 + (lifeSlot * 14), 22, 0);
                if (levelScript[currentLevel][firstEvent][0] != 6 && state == 3) {
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 105], 64, 74, 0, 9);
                    if (missedEvent) {
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 114], 64, 74, 0, 5);
                    }
                }
            }
            flashTimer--;

        }
        // Speed meter: a 4-px segment every 5 px up to speed * 66 / 184, e.g. 57 px at 160; red
        // rises and green falls along it.
        for (int i = 0; i < laneSpeed[0] * 66 / speedCaps[1] && 5 + i < 66; i += 5) {
            g.setColor(210 + i / 3, 225 - i * 2, 0);
            g.fillRect(5 + i + 1, 31, 4, 2);
        }
        // A frame marks the range between the two speed caps: 24 * 66 / 184 = 8, so it sits at x
        // 61, 11 px wide. It is hidden after finishing and while the last lap's finish is the
        // current entry.
        if (state != 4 && (round != rounds - 1 || levelScript[currentLevel][firstEvent][0] != 6)) {
            g.setColor(255, 255, 255);
            g.fillRect((66 + 5) - (capMargin * 66 / speedCaps[1]) + 1 - 3, 30, capMargin * 66 / speedCaps[1] + 3, 4);
        }
        SpriteRenderer.drawText(g, 0, new StringBuffer().append(playerRank).append("/").append(laneCount).toString(), 117, 5, 0, 1);
        // jump charge gauge
        if (laneMotion[2][0] > 5) {
            g.setColor(16772608);
            if (laneMotion[2][0] > 28) {
                g.setColor(16755200);
            }
            if (laneMotion[2][0] == 57) {
                g.setColor(16711680);
            }

            int barX = 128 - frameWidth - frameWidth / 3 + 1 + SpriteRenderer.spriteDrawTable[152][3];
            int barHeight = (SpriteRenderer.spriteDrawTable[152][4] - 1) * laneMotion[2][0] / 57;
            g.fillRect(barX, barBaseY + SpriteRenderer.spriteDrawTable[152][4] - 1 - barHeight, 4, barHeight);

            g.setColor(16777215);
            g.fillRect(barX - 1, barBaseY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            g.fillRect(barX + 4, barBaseY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            g.fillRect(barX, barBaseY - 1, 4, 1);
            g.fillRect(barX, barBaseY + SpriteRenderer.spriteDrawTable[152][4] - 1, 4, 1);
        }

        // The preview shows when the entry is less than 2048 + 5752 units ahead of the camera, and
        // moves on once the entry is within 2048 units.
        if(nextEvent < levelScript[currentLevel].length && (timeline[currentLevel][nextEvent] - scrollX - 2048 < 5752)) {
            if(levelScript[currentLevel][nextEvent][0] != 6) {
                drawNextEvent(g, levelScript[currentLevel][nextEvent][0], levelScript[currentLevel][nextEvent][1]);
            }
            
            if(timeline[currentLevel][nextEvent] < (scrollX + 2048)) {
                nextEvent++;
            }
            
        }
     
        switch (state) {
            case 2: {
                // Stage 0 during the countdown: after a segment's start time its message types
                // out, and a non-zero box is outlined with ticks on each side and a centre dot.
                if ((gameType == 2) && (stageIndex == 0)) {
                    if (segmentTimer > tutorialSteps[stageIndex][segmentIndex][fieldStart] * 15) {
                        if (messageProgress > 0) {
                            if (tutorialSteps[stageIndex][segmentIndex][fieldX] != 0) {
                                g.setColor(((Main.ms_iFrame % 7) < 1) ? 16777215 : 16711680);
                                int boxX = tutorialSteps[stageIndex][segmentIndex][fieldX];
                                int boxY = tutorialSteps[stageIndex][segmentIndex][fieldY];
                                int boxW = tutorialSteps[stageIndex][segmentIndex][fieldW];
                                int boxH = tutorialSteps[stageIndex][segmentIndex][fieldH];
                                g.drawRect(boxX, boxY, boxW, boxH);
                                g.drawRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
                                g.fillRect(boxX - boxW / 10, (boxY + (boxH / 2) - 1), boxW / 5, 2);
                                g.fillRect(boxX + boxW - boxW / 10, ((boxY + (boxH / 2)) - 1), boxW / 5, 2);
                                g.fillRect(boxX + (boxW / 2), (boxY - boxH / 10), 2, boxH / 5);
                                g.fillRect(boxX + (boxW / 2), (boxY + boxH - boxH / 10), 2, boxH / 5);
                                g.fillRect((boxX + (boxW / 2)) - 1, ((boxY + (boxH / 2)) - 1), 3, 3);
                            }

                            g.setColor(0);
                            g.fillRect(4, 40, 117, (SpriteRenderer.lineCount * 9) + 4);
                            g.setColor(13421772);
                            g.drawRect(4, 40, 117, (SpriteRenderer.lineCount * 9) + 4);
                        }
                        // Message progress advances here in paint, two characters per frame.
                        messageProgress++;
                        SpriteRenderer.drawWrappedText(g, 1, tutorialTexts[stageIndex][segmentIndex], 8, 39, 109, 9, 0, (messageProgress * 2));
                    }
                    int guideY = 160 - SpriteRenderer.spriteDrawTable[187][4];
                    SpriteRenderer.drawSprite(187, 128 - SpriteRenderer.spriteDrawTable[187][3], guideY, 0);
                    return;
                }
                if (gameType == 2 && stageIndex == 1) {
                    int guideY = 160 - SpriteRenderer.spriteDrawTable[187][4];
                    SpriteRenderer.drawSprite(187, 128 - SpriteRenderer.spriteDrawTable[187][3] + stateTicks * 4, guideY, 0);
                }

                g.setColor(16777215);
                // Countdown text blinks until tick 35, then two copies slide in from ±120 px and
                // meet at tick 45.
                if (stateTicks < 35) {
                    if (stateTicks % 15 > 3) {
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 27], 64, 74, 0, 9);
                    }
                } else {
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 28], 64 - ((45 - stateTicks) * 12), 74, 0, 9);
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 28], 64 + ((45 - stateTicks) * 12), 74, 0, 9);
                }
                // arrow pointing at the player
                int arrowX = 42;

                if ((Main.ms_iFrame % 15) < 7) {
                    arrowX -= 2;
                }
                // An arrow of four widening columns beside the player's row, bouncing 2 px.
                for (int i = 0; i < 4; i++) {
                    g.fillRect(arrowX + i, ((yPositions[0] >> 4) - i) - 4 - 13, 1, (i + 1) * 2);
                }
                SpriteRenderer.drawText(g, 0, Main.texts[textBase + 75], 48, (yPositions[0] >> 4) - 13, 0, 8);
                return;
            }
            case 3:
                if (gameType == 2) {
                    // A stage 1 message is shown once the camera is past the current segment's
                    // position.
                    if ((scrollX > tutorialSteps[stageIndex][segmentIndex][fieldStart])
                            && (segmentTimer < tutorialSteps[stageIndex][segmentIndex][fieldDuration] * 15)) {
                        if (messageProgress > 0) {
                            g.setColor(0);
                            g.fillRect(5, 41, 116, (SpriteRenderer.lineCount * 9) + 2);
                            g.setColor(13421772);
                            g.drawRect(5, 41, 116, (SpriteRenderer.lineCount * 9) + 2);
                        }
                        messageProgress++;
                        SpriteRenderer.drawWrappedText(g, 1, tutorialTexts[stageIndex][segmentIndex], 8, 39, 109, 9, 0, (messageProgress * 2));
                    }
                }
                if (stateTicks < 45) {
                    if (stateTicks == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 128, 160);
                    }
                    if (stateTicks % 7 < 5) {
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 28], 64, 74, 0, 9);
                    }
                }
                // Last lap's finish ahead: the text converges over 10 frames, the screen flashes
                // at frame 10, then the text jitters by -3..3 px horizontally and -4..4 px
                // vertically.
                if ((levelScript[currentLevel][firstEvent][0] == 6) && (round == rounds - 1)) {
                    finishFrames++;
                    if (finishFrames == 10) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 128, 160);
                    }
                    if (finishFrames < 10) {
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 76], 64 - ((10 - finishFrames) * 12), 74, 0, 9);
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 76], 64 + ((10 - finishFrames) * 12), 74, 0, 9);
                    } else {
                        int shakeX = GameCanvas.random.nextInt() % 128 / 32;
                        int shakeY = GameCanvas.random.nextInt() % 160 / 32;
                        SpriteRenderer.drawText(g, 0, Main.texts[textBase + 76], 64 + shakeX, 74 + shakeY, 0, 9);
                    }
                }
                return;
            case 4:
                if (gameType == 2) {
                    if (stateTicks > 0) {
                        g.setColor(0);
                        g.fillRect(5, 41, 116, (SpriteRenderer.lineCount * 9) + 2);
                        g.setColor(13421772);
                        g.drawRect(5, 41, 116, (SpriteRenderer.lineCount * 9) + 2);
                    }
                    SpriteRenderer.drawWrappedText(g, 1, tutorialTexts[stageIndex][tutorialTexts[stageIndex].length - 1], 8, 39, 109, 9, 0, (stateTicks * 2));
                }
                // One-frame full-screen flash when the finish is reached.
                if (stateTicks == 1) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 160);
                }
                if ((stateTicks < 45) && (gameType != 2) && (stateTicks % 7) < 5) {
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 26], 64, 74, 0, 9);
                }
                return;
            case 5:
                // The out-of-lives text blinks on a 15-tick cycle.
                if (stateTicks % 15 > 3) {
                    SpriteRenderer.drawText(g, 0, Main.texts[textBase + 25], 64, 74, 0, 9);
                }
                return;
            default:
                return;
        }
    }

    // preview of the next obstacle with a countdown bar
    private void drawNextEvent(Graphics g, int firstType, int secondType) {
        // Preview sits left of the right edge by a frame and a third, on the same baseline as the
        // jump gauge.
        int x = 128 - frameWidth - frameWidth / 3;
        int y = barBaseY;
        
        // An arrow sprite flags a row 0 or row 2 entry, bobbing 2 px every 5 frames.
        if(levelScript[currentLevel][nextEvent][2] == 0) {
            SpriteRenderer.drawSprite(172, x - SpriteRenderer.spriteDrawTable[172][3] - 1, y + ((frameCounter % 10) / 5) * 2, 0);
        } else if(levelScript[currentLevel][nextEvent][2] == 2) {
            SpriteRenderer.drawSprite(173, x - SpriteRenderer.spriteDrawTable[172][3] - 1, y + ((frameCounter % 10) / 5) * 2, 0);
        }
        
        // Frame sprite by the hardest type present: 153 when either slot is 3, else 152 for a 2,
        // else 151.
        int barFrame = (firstType == 3 || secondType == 3) ? 153 : (firstType == 2 || secondType == 2) ? 152 : 151;
        
        SpriteRenderer.drawSprite(barFrame, x, y, 0);
        g.setColor(0);
        // The fill grows as the entry nears: width (w - 4) - d * (w - 4) / 5752 with d = distance
        // - 2048, so it is empty at d = 5752 and half full at d = 2876.
        g.fillRect(x + 1, y + barOffset, frameWidth - 4 - (timeline[currentLevel][nextEvent] - scrollX - 2048) * (frameWidth - 4) / 5752, 3);
        
        // A single icon is centred; two icons sit side by side starting a third of the frame in.
        int markerX = x + ((secondType == 0) ? frameWidth / 2 : (frameWidth / 3 + 2));
        SpriteRenderer.drawSprite(markerIds[firstType], markerX, y, 0);
        
        if(secondType != 0) {
            SpriteRenderer.drawSprite(markerIds[secondType], markerX + frameWidth / 3 - 2, y, 0);
        }
    
    }
 
    private void drawEvent(int eventIndex, int screenX) {
        int currentY = 0;
        if (levelScript[currentLevel][eventIndex][2] == 2) {
            currentY = SpriteRenderer.spriteDrawTable[eventSpriteBase + 1][4] - 4 + SpriteRenderer.spriteDrawTable[eventSpriteBase + 2][4];
        }

        for (int i = 0; i < stepTable[levelScript[currentLevel][eventIndex][2]].length; i++) {
            SpriteRenderer.drawSprite(eventSpriteBase + stepTable[levelScript[currentLevel][eventIndex][2]][i], screenX, 160 + (scrollY >> 4) + currentY, 0);
            currentY += SpriteRenderer.spriteDrawTable[eventSpriteBase + i][4];
        }
    }

    /**
     * Handles keys for the current mode; everything is ignored during either fade.
     */
    public final void handleInput() {
        if (fadeTimer > 0 || endTimer > 0) {
            return;
        }

        switch (mode) {
            case 1:
                if (phase == 0) {
                    // Key sequence on the intro: key 0 twice, key 1 twice, then 2, 3, 2, 3. The
                    // eighth step re-enters the intro, which advances currentLevel by one, except
                    // on the last level.
                    if (skipKeyStep < 2 && Main.isKeyPressed(0, true)) {
                        skipKeyStep++;
                    }
                    if (skipKeyStep >= 2 && skipKeyStep < 4 && Main.isKeyPressed(1, true)) {
                        skipKeyStep++;
                    }
                    if ((skipKeyStep == 4 || skipKeyStep == 6) && Main.isKeyPressed(2, true)) {
                        skipKeyStep++;
                    }
                    if ((skipKeyStep == 5 || skipKeyStep == 7) && Main.isKeyPressed(3, true)) {
                        skipKeyStep++;
                    }
                    if (skipKeyStep == 8) {
                        skipKeyStep = 0;
                        if (currentLevel < statsCardSprites.length - 1) startState(1);
                    }
                }
                if (phase <= 0) {
                    // Key 4 starts the stats card once frameCounter has reached half the
                    // description length; earlier it jumps frameCounter to the full length
                    // instead.
                    if (Main.isKeyPressed(4, true)) {
                        if (frameCounter >= Main.texts[labelIds[currentLevel][0]].length() / 2) {
                            drawn = false;

                            startState(2);

                        } else {
                            frameCounter = Main.texts[labelIds[currentLevel][0]].length();
                        }
                        return;
                    }
                    // Key 5 opens the quit dialog; phase 1 also holds frameCounter in update.
                    if (Main.isKeyPressed(5, true)) {
                        Menu.open(MenuScreen.stateMenuItems[7], Main.texts[textBase + 103], (short) 64, (short) 80, 1);
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;
                        phase = 1;
                    }
                } else {
                    Menu.update();
                    if (Main.isKeyPressed(5, true)) {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        phase = 0;
                        return;
                    }
                    // Choice 0 returns to the menu, choice 1 closes the dialog.
                    if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            GameCanvas.releasePlayer();
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuScreen(4));
                            drawn = false;
                            return;
                        } else if (Menu.selectedIndex == 1) {
                            GameCanvas.bottomEffectIndex = 1;
                            GameCanvas.rightEffectIndex = 4;
                            phase = 0;
                            return;
                        }
                    }
                    return;
                }
                break;
            case 2:
                // Key 4 starts the race. Keys are routed to the dialog only when one is open and
                // frameCounter is past 5, so key 5 opens it only after tick 5, because update holds
                // frameCounter while it is open.
                if (phase <= 0 || frameCounter <= 5) {
                    if (Main.isKeyPressed(4, true)) {
                        startState(3);
                        return;
                    } else if (frameCounter > 5 && Main.isKeyPressed(5, true)) {
                        Menu.open(MenuScreen.stateMenuItems[7], Main.texts[textBase + 103], (short) 64, (short) 80, 1);
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;
                        phase = 1;
                    }
                } else {
                    Menu.update();
                    if (Main.isKeyPressed(5, true)) {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        phase = 0;
                    }
                    if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            GameCanvas.releasePlayer();
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuScreen(4));
                            drawn = false;
                            return;
                        } else if (Menu.selectedIndex == 1) {
                            GameCanvas.bottomEffectIndex = 1;
                            GameCanvas.rightEffectIndex = 4;
                            phase = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                break;
            case 3:
                // Difficulty 2, stage 0: key 4 first skips the wait before a message
                // (messageProgress 100 reveals it at once), then completes the typing, then moves
                // to the next segment.
                if (gameType == 2) {
                    if (phase == 0) {
                        if ((stageIndex == 0) && Main.isKeyPressed(4, true)) {
                            if (segmentTimer < (tutorialSteps[stageIndex][segmentIndex][fieldStart] * 15)) {
                                segmentTimer = (tutorialSteps[stageIndex][segmentIndex][fieldStart] * 15);
                                messageProgress = 100;
                            } else if (segmentIndex < tutorialSteps[stageIndex].length - 1) {
                                if (messageProgress < Main.texts[tutorialTexts[stageIndex][segmentIndex][0]].length() / 2) {
                                    messageProgress = Main.texts[tutorialTexts[stageIndex][segmentIndex][0]].length() / 2;
                                } else {
                                    segmentIndex++;
                                    segmentTimer = tutorialSteps[stageIndex][segmentIndex][fieldStart] * 15;
                                    messageProgress = 0;
                                }
                            } else {
                                messageProgress = 0;
                                segmentTimer = 0;
                                segmentIndex = 0;
                                stageIndex++;
                                GameCanvas.bottomEffectIndex = 0;
                            }
                        }
                        // Stage 1: a showing message is completed on the first press and dismissed
                        // on the second, which unfreezes the race.
                        if ((stageIndex == 1) && messageProgress > 0 && Main.isKeyPressed(4, true)) {
                            if (messageProgress < Main.texts[tutorialTexts[stageIndex][segmentIndex][0]].length() / 2) {
                                messageProgress = Main.texts[tutorialTexts[stageIndex][segmentIndex][0]].length() / 2;
                            } else {
                                segmentTimer = 0;
                                messageProgress = 0;
                                segmentIndex++;
                                GameCanvas.bottomEffectIndex = 0;
                            }
                        }
                    }
                }
                // Key 5 toggles the pause dialog. Its entries are resume, restart, the four-choice
                // setting, the two-choice setting when GameCanvas.feedbackEnabled, and quit last.
                if (Main.isKeyPressed(5, true)) {
                    if (phase > 0) {
                        phase = 0;
                        GameCanvas.bottomEffectIndex = 0;
                        GameCanvas.rightEffectIndex = 4;
                    } else {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;
                        MenuScreen.buttonCount = 3;
                        MenuScreen.buttonCount++;
                        if (GameCanvas.feedbackEnabled) {
                            MenuScreen.buttonCount++;
                        }
                        byte[][] dialogOptions = new byte[MenuScreen.buttonCount][];
                        dialogOptions[0] = menuIds[0];
                        dialogOptions[1] = menuIds[1];
                        dialogOptions[2] = menuIds[2];
                        if (GameCanvas.feedbackEnabled) {
                            dialogOptions[MenuScreen.buttonCount - 2] = menuIds[3];
                        }
                        dialogOptions[MenuScreen.buttonCount - 1] = menuIds[4];
                        Menu.open(dialogOptions, Main.texts[textBase + 14], (short) 64, (short) 96, 0);
                        // Preselects the current setting: volumeIndex 3, 2 and 1 map to choices 0,
                        // 1 and 2, and choice 3 means soundEnabled is off.
                        if (GameCanvas.soundEnabled) {
                            Menu.setOption(2, 3 - GameCanvas.volumeIndex);
                        } else {
                            Menu.setOption(2, 3);
                        }
                        if (GameCanvas.feedbackEnabled) {
                            if (GameCanvas.vibrateEnabled) {
                                Menu.setOption(MenuScreen.buttonCount - 2, 0);
                            } else {
                                Menu.setOption(MenuScreen.buttonCount - 2, 1);
                            }
                        }
                        phase = 1;
                    }
                }
                if (phase > 0) {
                    Menu.update();

                    // A confirmed choice stores the setting back; a pressed entry acts on it.
                    if (Menu.confirmed) {
                        if (Menu.selectedIndex == 2) {
                            if (Menu.optionValues[2] == 0) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 3;
                            } else if (Menu.optionValues[2] == 1) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 2;
                            } else if (Menu.optionValues[2] == 2) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 1;
                            } else if (Menu.optionValues[2] == 3) {
                                GameCanvas.soundEnabled = false;
                            }
                        }
                        if (GameCanvas.feedbackEnabled && Menu.selectedIndex == MenuScreen.buttonCount - 2) {
                            if (GameCanvas.vibrateEnabled) {
                                GameCanvas.vibrateEnabled = false;
                            } else {
                                GameCanvas.vibrateEnabled = true;
                                GameCanvas.vibrate();
                            }
                        }
                    } else if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            phase = 0;
                            GameCanvas.bottomEffectIndex = 0;
                            GameCanvas.rightEffectIndex = 4;
                        }
                        // Restart clears the message progress before rebuilding the race.
                        if (Menu.selectedIndex == 1) {
                            phase = 0;
                            segmentIndex = 0;
                            stageIndex = 0;
                            segmentTimer = 0;
                            messageProgress = 0;
                            frameCounter = 0;
                            startState(3);
                        }
                        if (Menu.selectedIndex == MenuScreen.buttonCount - 1) {
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuScreen(4));
                            drawn = false;
                        }
                    }
                }
                break;

            case 4:
                // Result screens ignore keys for the first 10 ticks while the panel slides in.
                if (frameCounter <= 10) {
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    // The first press skips to the final pose by jumping frameCounter to 49999999
                    // and placing the character 2 px right of its resting x; the next press starts
                    // the fade-out.
                    if (frameCounter < 49999999) {
                        if (frameCounter > 10) {
                            frameCounter = 49999999;
                            xPositions[0] = 128 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                        }
                        return;
                    }
                    endTimer++;
                    return;
                }
                return;
            case 5:
                if (frameCounter <= 10) {
                    return;
                }
                // Loss screen: the first press skips the animation, the second sets frameCounter
                // past 99999999 so paint shows only the retry dialog. Choice 0 retries the race;
                // any other choice fades back to the menu.
                if (frameCounter <= 99999999) {
                    if (frameCounter < 49999999) {
                        frameCounter = 49999999;
                        xPositions[0] = 128 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                    } else {
                        frameCounter = 100000000;
                        Menu.open(MenuScreen.stateMenuItems[7], Main.texts[textBase + 16], (short) 64, (short) 120, 0);
                        GameCanvas.clearKeyStates();
                        Menu.selected = false;
                    }

                } else {
                    Menu.update();
                    if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            startState(3);
                        } else {
                            endTimer++;
                        }
                    }

                }
                return;
            case 6:
                // Key 4 starts the fade back to the menu.
                if (Main.isKeyPressed(4, true)) {
                    endTimer++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steers rival lane for one tick: speed changes, automatic jumps over the current entry, and
     * drifting between rows. randSample is drawn even during the countdown, where nothing else
     * happens.
     */
    private void updateRival(int lane) {
        randSample = GameCanvas.random.nextInt();
        if (state == 2) {
            return;
        }
        switch (moves[lane]) {
            case 0:
                // A standing rival gains 22 speed, which makes updateRace switch it to walking.
                laneSpeed[lane] += 22;
                break;
            case 1: {
                // rivals speed up when ahead and slow down when behind
                if (Main.ms_iFrame % accelPeriods[1][lane] < 2) {
                    // For 2 frames in each accelPeriods[1]-frame period the rival gains 22 speed up
                    // to its cap. The period lengthens (roughly 1 in 4 chance) when ahead and
                    // shortens (roughly 1 in 8) when behind, so a rival dropping from 10 to 9 gets
                    // boosts more often.
                    if (xPositions[lane] > xPositions[0]) {
                        if (randSample % 4 == 0) {
                            accelPeriods[1][lane]++;
                            if (accelPeriods[1][lane] > 12) {
                                accelPeriods[1][lane] = 12;
                            }
                        }
                    } else if (xPositions[lane] < xPositions[0] && randSample % 8 == 0) {
                        accelPeriods[1][lane]--;
                        if (accelPeriods[1][lane] < 4) {
                            accelPeriods[1][lane] = 4;
                        }
                    }
                    if (laneSpeed[lane] < speedCaps[speedCapIndex[lane]]) {
                        laneSpeed[lane] += 22;
                    }
                    if (laneSpeed[lane] > speedCaps[speedCapIndex[lane]]) {
                        laneSpeed[lane] = speedCaps[speedCapIndex[lane]];
                    }
                }
                // jump over the obstacle ahead
                if (firstEvent < levelScript[currentLevel].length && levelScript[currentLevel][firstEvent][0] < 6) {
                    // For type 4 entries the rival aims 218 units later, where the second obstacle
                    // sits.
                    lookAheadOffset = 0;
                    if (levelScript[currentLevel][firstEvent][0] == 4) {
                        lookAheadOffset = 218;
                    }
                    // Jumps when the position three ticks ahead is within the lane's window of the
                    // obstacle and the obstacle is not yet passed, e.g. x 1000 at speed 160 gives
                    // 1480, within 160 of an obstacle at 1550.
                    if (Math.abs(xPositions[lane] + laneSpeed[lane] * 3 - (timeline[currentLevel][firstEvent] + lookAheadOffset)) < speedCaps[speedCapIndex[lane]]
                            && xPositions[lane] < timeline[currentLevel][firstEvent] + lookAheadOffset) {
                        nextMove[lane] = 2;
                        laneSpeed[lane] -= 4;
                        laneMotion[0][lane] = -38;
                        laneMotion[2][lane] = 0;
                        // Types 2 and 3 in either slot get the full -57 launch and 4 more speed
                        // off; a rival then below 44 speed gets 44 added.
                        if (levelScript[currentLevel][firstEvent][0] == 2 || levelScript[currentLevel][firstEvent][1] == 2 || levelScript[currentLevel][firstEvent][0] == 3
                                || levelScript[currentLevel][firstEvent][1] == 3) {
                            laneSpeed[lane] -= 4;
                            laneMotion[0][lane] = -57;
                        }
                        if (laneSpeed[lane] < 44) {
                            laneSpeed[lane] += 44;
                        }
                    }
                }
                // steer toward the free row of the next obstacle
                int wanderRange = 24;
                // A row 0 or row 2 preview entry pulls the rival across 2080 with a small speed
                // boost; a row 1 entry lets it drift back toward its start row with a 1 in 24
                // chance.
                if (nextEvent < levelScript[currentLevel].length) {
                    if (levelScript[currentLevel][nextEvent][2] == 0) {
                        if (yPositions[lane] > 2081) {
                            laneSpeed[lane] += 4;
                            if (sideSpeed[lane] >= -26) {
                                sideSpeed[lane] -= 46;
                            }
                        }
                    } else if (levelScript[currentLevel][nextEvent][2] == 2) {
                        if (yPositions[lane] < 2079) {
                            laneSpeed[lane] += 4;
                            if (sideSpeed[lane] <= 26) {
                                sideSpeed[lane] += 46;
                            }
                        }
                    } else if (yPositions[lane] < laneStarts[lane]) {
                        if (randSample % 24 == 4) {
                            sideSpeed[lane] += 46;
                        }
                    } else if (randSample % 24 == 4) {
                        sideSpeed[lane] -= 46;
                    }
                }
                // Beyond the right edge random steering thins out: wanderRange = 24 + screenX /
                // 128, e.g. 26 at screen x 300.
                if ((xPositions[lane] - scrollX >> 4) > 128) {
                    wanderRange = 24 + (xPositions[lane] - scrollX >> 4) / 128;
                }
                // Random nudges: remainder 0 or 1 steers up and 2 or 3 steers down, each adding 4
                // speed.
                if (randSample % wanderRange == 0 || randSample % wanderRange == 1) {
                    laneSpeed[lane] += 4;
                    if (sideSpeed[lane] >= -26) {
                        sideSpeed[lane] -= 46;
                    }
                    return;
                }
                if (randSample % wanderRange == 2 || randSample % wanderRange == 3) {
                    laneSpeed[lane] += 4;
                    if (sideSpeed[lane] <= 26) {
                        sideSpeed[lane] += 46;
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
