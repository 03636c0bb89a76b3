/*
 * Runs a lane-based foot race as a chain of phases. begin(index) loads sprites, sets display and
 * input modes and resets state for phase 1 (track intro with a map route), 2 (track summary), 3
 * (the race), 4 and 5 (result screens) and 6 (closing scroll); update, paint and handleInput each
 * switch on the shared static phase. In phase 3, update calls updateRace, which moves every racer
 * one tick, takes steering from handlePlayerInput for racer 0 or updateRival for the others, and
 * tests nearby track events through checkEvent; paintRace then draws that state. Positions, speeds
 * and distances are in sixteenths of a pixel, shifted right by 4 for the 208-pixel screen. The
 * fadeIn and fadeOut counters run black-band wipes in and out, and handleInput ignores keys
 * while either runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Highscores extends Modo
{
    /**
     * Counts progress through the key sequence checked in phase 1 of handleInput. A key out of
     * order leaves it unchanged; reaching 8 resets it and starts the next track.
     */
    public static byte skipKeyStep = 0;
    /**
     * Zero while the phase runs normally and above zero while a menu overlays it. In phase 3,
     * update steps the values 1 and 2 up to 3, and from 3 on paintRace draws only the menu panel.
     */
    public static int subState;
    public static final byte stringBase = Main.textOffset;
    /**
     * Index last passed to begin; it selects the branch taken in update, paint and handleInput.
     */
    public static int phase;
    /**
     * Frames since begin last ran, advanced once per update. The result screens jump it to
     * 49999999 to finish their reveal at once, and phase 5 jumps it to 100000000 to hand control
     * to its menu.
     */
    public static int timer;
    /**
     * Cleared before a phase change and set at the end of every paint, so the first paint after
     * clearing draws nothing and only marks the screen as painted.
     */
    public static boolean painted = false;
    /**
     * Fade-in counter. begin raises it from 0 to 1, update then increments it each frame and drops
     * it back to 0 after 17, and paint draws six black bands 34 - 3 * fadeIn + 4 * i tall, which
     * shrink away as it grows.
     */
    public static int fadeIn;
    /**
     * Fade-out counter. Once raised above 0, update increments it each frame and holds it at 22.
     * Paint draws bands 3 * fadeOut + 4 * i tall, so at 17 every band already exceeds its
     * 34-pixel slot, and phases 4 to 6 leave once it passes 17. Phases 1 and 2 zero it every
     * update.
     */
    public static int fadeOut;
    /**
     * Race sub-stage, set through setStage: 2 countdown, 3 racing, 4 player reached the finish, 5
     * player out of lives. stageTimer counts updateRace ticks since the last setStage.
     */
    public static int stage;
    public static int stageTimer;
    /**
     * Counts paint frames while the finish event is current on the final lap. The finish text
     * slides together over the first 10 and jitters after that.
     */
    public static int endTimer;
    /**
     * 0 for the normal eight-racer game, 2 for the single-racer tutorial run; the tutorial sets it
     * back to 0 when it ends.
     */
    public static byte mode = 0;
    /**
     * Number of racers moved and drawn; begin sets 8, or 1 for the tutorial, and per-racer entries
     * at or above it are left alone.
     */
    public static byte playerCount = 8;
    /**
     * Per racer 0 or 1, used as an index into trackLimits for the speed cap and the event hit
     * window. updateRace sets it to 1 once the shared eventIndex has run off the track or sits on
     * the finish event of the final lap, so every racer gets the same value.
     */
    public static byte[] finished = new byte[8];
    /**
     * Movement state per racer: 0 standing, 1 running, 2 jumping, 3 thrown up by a hit, 4
     * replaying its frames before restarting, 5 thrown up with no lives left, 6 out. It also picks
     * the row in kindSprites and its two companion tables.
     */
    public static byte[] laneKind = new byte[8];
    /**
     * State requested during a tick. updateRace copies it into laneKind only after the racer's
     * whole step, resetting frameIndex and laneMotion[1] at that point, so a kind's handling never
     * sees a switch halfway through.
     */
    public static byte[] nextKind = new byte[8];
    /**
     * Running-animation accumulator. Each tick adds 8000 * speed / 252 and steps the frame on
     * reaching 8000, so a racer at 252 changes frame every tick and one at 126 every second tick.
     * The remainder is dropped on each step.
     */
    public static int[] laneAccum = new int[8];
    public static byte[] frameIndex = new byte[8];
    /**
     * Forward speed in sixteenth-pixels per tick, added to laneX. updateRace keeps it at most
     * trackLimits[1] and, while racing, not below 0.
     */
    public static short[] laneSpeed = new short[8];
    /**
     * Vertical speed added to laneY each tick and pulled 30 toward zero afterwards. Steering adds
     * ±62 only while the value is within ±36, which keeps it within ±98.
     */
    public static short[] laneDrift = new short[8];
    public static byte[] lives = new byte[8];
    /**
     * Index of the last event that hit or penalised this racer. The wrong-side test in checkEvent
     * skips events at or below it, and the finish event resets it to 0 for the new lap.
     */
    public static byte[] lastHit = new byte[8];
    /**
     * Track position of each racer in sixteenth-pixels. begin starts everyone at 474, and a lap
     * wrap shifts all racers back together.
     */
    public static int[] laneX = new int[8];
    /**
     * Vertical position in sixteenth-pixels, kept between 2080 and 3328 (screen rows 130 to 208).
     * The value 2704 (row 169) is the line that checkEvent and updateRival use to split upper and
     * lower sides.
     */
    public static int[] laneY = new int[8];
    /**
     * Player's place: 1 plus the number of racers with lives left whose laneX is ahead of the
     * player's, recounted at the end of updateRace.
     */
    public static byte rank;
    /**
     * Pixel distance that decides how rivals move this tick. With the player first it is the
     * largest laneX[i] - laneX[0]; with the player last it is the smallest; otherwise it is 0.
     */
    public static int gap;
    public byte trailingCount;
    public int ticks;
    public int accel;
    /**
     * Frames left of the hit feedback. checkEvent sets it to 30, and paintRace counts it down
     * while blinking a life icon and the hit text.
     */
    public static byte hitFlash;
    /**
     * Row 0 holds each racer's starting period of 10; row 1 is the rival's current period.
     * updateRival accelerates only on frames where Main.ms_iFrame % period < 2, so a period of 10
     * allows 2 frames in 10 and a period of 4 allows half of them.
     */
    public static short[][] accelPeriods = new short[2][8];
    /**
     * Row 0 is the vertical velocity of a jump or knockback arc. Row 1 is the resulting height
     * offset (negative is up), added to the drawn y. Row 2 is the player's jump charge, 0 to 79.
     */
    public static int[][] laneMotion = new int[3][8];
    /**
     * Row 1 is the draw order of racer indices and row 0 their laneY values; paintRace refills row
     * 0 from row 1 before sorting. begin starts the order reversed.
     */
    public static int[][] drawOrder = new int[2][8];
    /**
     * Speed caps: index 0 while racing, index 1 after finishing and as the absolute cap.
     * checkEvent uses the same value as its half-width, so the window is at least 441 units wide
     * and a racer moving at most 252 per tick cannot step across it between two checks.
     */
    public static final short[] trackLimits =
    {
        220, 252
    };
    /**
     * Width of the band between the two caps, 32, drawn as the white mark on the speed bar.
     */
    public final int capMargin = trackLimits[1] - trackLimits[0];
    /**
     * Player acceleration per tick: 48 * 252 = 12096, / 100 = 120, / 15 = 8.
     */
    public final int accelStep = 48 * trackLimits[1] / 100 / 15;
    /**
     * Body frames per laneKind; a row's length is also the frame count that updateRace wraps or
     * stops on. kindSpritesAlt is drawn over it at the same spot, and kindSpritesBase is drawn at
     * ground level without the jump height.
     */
    public final byte[][] kindSprites =
    {
        {30}, {31, 32, 33, 34}, {35, 36, 37, 38, 39, 40}, {39, 40}, {41, 41, 41, 41, 41, 42}, {39, 40}, {43}
    };
    public final byte[][] kindSpritesAlt =
    {
        {44}, {45, 46, 47, 48}, {49, 50, 51, 52, 53, 54}, {53, 54}, {55, 55, 55, 55, 55, 56}, {57, 57}, {58}
    };
    public final byte[][] kindSpritesBase =
    {
        {60}, {61, 62, 63, 64}, {65, 66, 67, 68, 69, 70}, {69, 70}, {71, 71, 71, 71, 71, 72}, {69, 70}, {59}
    };
    /**
     * Chooses the extra hit text in paintRace: true after a wrong-side pass penalty, false after a
     * collision.
     */
    public static boolean hitMessage;
    /**
     * Camera x in sixteenth-pixels, the left screen edge for drawing events and racers. updateRace
     * adds the player's speed to nextDistance and gives distance nextDistance's previous value,
     * so distance trails by one tick: nextDistance 5000 at speed 200 becomes 5200, with distance
     * 5000.
     */
    public static int distance;
    public static int nextDistance;
    /**
     * Value of distance at the last lap wrap. paintRace adds it to distance for the background
     * scroll, so the parallax layers keep going instead of jumping back with the wrap.
     */
    public static int prevDistance;
    /**
     * Vertical camera shift, minus a quarter of the player's jump height, so the scene moves down
     * by a quarter of how far the player rises.
     */
    public static int cameraY;
    public static byte lap;
    public static byte lapCount = 2;
    /**
     * Width of ground sprite 95, the repeat step for the ground and track strips in paintRace.
     */
    public static final int groundWidth = SpriteRenderer.spriteDrawTable[95][3];
    /**
     * Obstacle sprite bases, one row per themeIndex and one column per event type; drawObstacle
     * adds frameOffsets to the base to stack the pieces. Column 0 of the chosen row also serves as
     * the ground sprite.
     */
    public final short[][] obstacleSprites =
    {
        {95, 111, 106, 101, 116, 121, 121},
        {99, 111, 106, 101, 116, 121, 121},
        {100, 136, 131, 126, 141, 146, 146}
    };
    /**
     * Two sprite ids per themeIndex loaded for the race; on backdrop 20 the first one also gets
     * frame 15.
     */
    public static final short[][] themeSprites =
    {
        {6, 15}, {21, 15}, {22, 24}
    };
    public static byte variant;
    /**
     * Per track: [0] is the backdrop sprite id, 17 to 20, which also picks skyColors, typeFlag and
     * the particle layer for 19; [1] is the variant. Row 13 is the one the tutorial selects.
     */
    public static final byte[][] trackInfo =
    {
        {18, 0}, {18, 5}, {17, 3}, {19, 2}, {17, 4}, {17, 1}, {19, 0}, {17, 5}, {18, 3}, {18, 2}, {20, 4}, {17, 1},
        {17, 0}, {17, 0}
    };
    /**
     * Colour of the band behind the sky sprite, indexed by trackInfo[..][0] - 17.
     */
    public static final int[] skyColors =
    {
        10660810, 12829892, 8752533, 16567058
    };
    public static byte themeIndex;
    /**
     * 1 for backdrop 18, 2 for 19, otherwise 0; phase 2 shows string 106 + typeFlag.
     */
    public static byte typeFlag;
    /**
     * Per variant: [0] and [2] are sprites loaded for the race, [1] and [3] are hill sprites drawn
     * alternately, and [4] is the themeIndex.
     */
    public static final byte[][] variantData =
    {
        {25, 85, 50, 1, 0},
        {26, 86, 51, 2, 0},
        {27, 87, 52, 3, 1},
        {28, 88, 53, 4, 0},
        {29, 89, 54, 5, 2},
        {30, 90, 55, 6, 0}
    };
    /**
     * Per-track sprite loaded in phase 2. Its length of 13 also marks trackIndex 12 as the final
     * track in the result logic.
     */
    public static final byte[] trackIds =
    {
        37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Per-track image drawn in phase 2; summaryImages.length - 1 is compared with trackIndex to
     * detect the final track.
     */
    public final short[] summaryImages =
    {
        159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 163, 164, 165
    };
    /**
     * Per-track string ids for the phase 1 description; the string's length also sets how far
     * handleInput skips the reveal.
     */
    public final int[][] descriptionIds =
    {
        {stringBase + 45}, {stringBase + 46}, {stringBase + 47}, {stringBase + 48}, {stringBase + 49},
        {stringBase + 50}, {stringBase + 51}, {stringBase + 52}, {stringBase + 53}, {stringBase + 54},
        {stringBase + 55}, {stringBase + 56}, {stringBase + 57}
    };
    public final int[][] titleIds =
    {
        {stringBase + 109, stringBase + 110, stringBase + 111}
    };
    /**
     * Current track, -1 before the first begin(1), which increments it. 12 is the final track; 13
     * is the tutorial row.
     */
    public static byte trackIndex = -1;
    /**
     * First event still checked and drawn. It is shared by all racers and advanced once an event
     * lies more than 1200 units (75 pixels) behind distance, so events the camera has left are no
     * longer tested for anyone.
     */
    public static short eventIndex;
    /**
     * Sprite base handed to drawObstacle through this field; paintRace sets it just before each
     * call.
     */
    public static short eventSprite;
    /**
     * Position of the track's last event, used to scale the progress bar.
     */
    public static int trackLength;
    /**
     * Number shown in the phase 2 summary, derived from the track length in begin case 2.
     */
    public static int trackScore;
    /**
     * Number of events, the last one excluded, with a type or second type of 1, 2 or 3; phase 2
     * shows it multiplied by lapCount.
     */
    public static int hazardCount;
    // per event: type, second type, side
    public static final byte[][][] trackEvents =
    {
        {{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {2, 0, 1}, {6, 0, 1}},
        {{7, 0, 1}, {4, 1, 1}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {1, 5, 1}, {2, 0, 1}, {4, 5, 1}, {6, 0, 1}},
        {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {2, 0, 1}, {1, 5, 1}, {2, 5, 1}, {4, 5, 1}, {1, 0, 0},
            {1, 0, 2}, {6, 0, 1}},
        {{7, 0, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 0, 1},
            {1, 0, 1}, {4, 5, 1}, {4, 5, 1}, {6, 0, 1}},
        {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 5, 1}, {2, 5, 1}, {4, 5, 1}, {4, 5, 1},
            {4, 1, 2}, {4, 2, 2}, {4, 3, 2}, {6, 0, 1}},
        {{7, 0, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {1, 5, 0}, {4, 5, 1}, {4, 2, 2}, {4, 5, 1}, {4, 1, 2},
            {1, 2, 2}, {2, 5, 1}, {4, 5, 1}, {2, 5, 1}, {6, 0, 1}},
        {{7, 0, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 0}, {4, 2, 2}, {4, 5, 1},
            {4, 1, 0}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 2, 0}, {4, 3, 0}, {6, 0, 1}},
        {{7, 0, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1},
            {4, 2, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
        {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {4, 2, 2}, {4, 3, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 3, 1}, {4, 3, 1}, {6, 0, 1}},
        {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2},
            {4, 1, 2}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
        {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 3, 1}, {4, 5, 1}, {4, 2, 1}, {4, 2, 0}, {4, 5, 1},
            {4, 2, 2}, {4, 1, 2}, {4, 1, 2}, {4, 1, 2}, {6, 0, 1}},
        {{7, 0, 1}, {4, 1, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 1, 1}, {4, 5, 1}, {1, 5, 2}, {2, 5, 1},
            {3, 5, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2},
            {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {3, 5, 1}, {4, 5, 1}, {6, 0, 1}},
        {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {1, 3, 2}, {4, 2, 1}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2},
            {4, 2, 1}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 3, 0}, {6, 0, 1}},
        {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}
    };
    /**
     * Track positions in sixteenth-pixels, matching trackEvents entry by entry. Every row starts
     * at 791, the start line, and ends at the finish; an event's second type sits 300 units after
     * it.
     */
    public static final int[][] eventPositions =
    {
        {791, 23730, 34804, 55370, 64862, 68026, 75937, 94921},
        {791, 22148, 33222, 44296, 47460, 63280, 75937, 79101, 102831},
        {791, 23730, 28476, 34804, 47460, 55370, 63280, 68026, 79101, 91757, 113905},
        {791, 20566, 26894, 39550, 53788, 55370, 71191, 74355, 83847, 91757, 96503, 99667, 118651},
        {791, 18984, 34804, 44296, 56952, 60116, 75937, 80683, 85429, 98085, 104413, 110741, 132889},
        {791, 27685, 31640, 44296, 52206, 55370, 79101, 82265, 91757, 99667, 107577, 110741, 124979, 148710},
        {791, 18984, 31640, 39550, 47460, 50624, 63280, 75937, 83847, 91757, 104413, 112323, 120233, 134471, 140800,
            148710, 170858},
        {791, 23730, 31640, 39550, 44296, 60116, 75937, 83847, 88593, 110741, 120233, 137635, 143964, 166112},
        {791, 19775, 23730, 39550, 50624, 58534, 61698, 77519, 82265, 94921, 110741, 126561, 134471, 142382, 145546,
            153456, 161366, 183514},
        {791, 15820, 31640, 39550, 47460, 52206, 63280, 71191, 94921, 110741, 113905, 120233, 123397, 147128,
            155038, 162948, 170858, 196170},
        {791, 28476, 33222, 37968, 47460, 55370, 58534, 63280, 68026, 82265, 90175, 98085, 101249, 121815, 129725,
            137635, 153456, 161366, 169276, 178768, 186678, 193006, 215155},
        {791, 15820, 31640, 47460, 52206, 63280, 71191, 79101, 85429, 98085, 101249, 118651, 122606, 142382, 147128,
            158202, 166112, 174022, 181932, 189842, 197752, 205662, 210408, 234139},
        {791, 23730, 28476, 36386, 50624, 64862, 68026, 75937, 85429, 101249, 109159, 129725, 148710, 153456,
            164530, 169276, 188260, 196170, 204080, 211991, 226229, 234139, 243631, 249959},
        {791, 118651, 134471, 150292, 166112, 197752}
    };
    /**
     * Sprite offsets from eventSprite that drawObstacle stacks, chosen by the event's side value
     * 0, 1 or 2.
     */
    public final byte[][] frameOffsets =
    {
        {0, 1, 4}, {0, 1, 2, 3, 4}, {0, 3, 4}
    };
    /**
     * Size of marker sprite 151, which positions the upcoming-event marker, its fill bar and the
     * jump meter.
     */
    public static final short markerWidth = SpriteRenderer.spriteDrawTable[151][3];
    public static final short markerHeight = SpriteRenderer.spriteDrawTable[151][4];
    /**
     * Row of the marker's fill bar, 7 pixels above the marker's bottom.
     */
    public static final short markerY = (short) (markerHeight - 7);
    /**
     * Icon sprite per event type for drawMarker; types 0, 6 and 7 have none.
     */
    public final short[] markerIcons =
    {
        0, 157, 156, 155, 154, 154, 0, 0
    };
    /**
     * Next event for the upcoming-event marker, starting at 1 to skip the start line; updateRival
     * also reads its side to steer.
     */
    public static byte nextDrawEvent;
    /**
     * Starting laneY per racer. + binds tighter than << and 78 / 8 is 9, so entry i is (138 + 9 *
     * i) << 4: 2208 for racer 0 up to 3216 for racer 7. playerCount is already 8 here because
     * static fields initialise in textual order.
     */
    public static final int[] laneStartY =
    {
        130 + playerCount + 78 / playerCount * 0 << 4,
        130 + playerCount + 78 / playerCount * 1 << 4,
        130 + playerCount + 78 / playerCount * 2 << 4,
        130 + playerCount + 78 / playerCount * 3 << 4,
        130 + playerCount + 78 / playerCount * 4 << 4,
        130 + playerCount + 78 / playerCount * 5 << 4,
        130 + playerCount + 78 / playerCount * 6 << 4,
        130 + playerCount + 78 / playerCount * 7 << 4,
        130 + playerCount + 78 / playerCount * 8 << 4
    };
    /**
     * x of a background figure that scrolls at half the camera speed. Java's % keeps the sign of
     * the dividend, so the start lies anywhere from 1 to 415.
     */
    public static int figureX = 208 + GameCanvas.random.nextInt() % 208;
    public static int figureChoice = GameCanvas.random.nextInt() % 2;
    /**
     * Background figure sprites: [0] is loaded for the race and [1] is drawn. figurePairs picks two
     * of them per variant, and figureChoice chooses between those two.
     */
    public static final short[][] figureSprites =
    {
        {44, 166}, {45, 167}, {46, 168}, {47, 169}, {48, 170}, {49, 171}
    };
    public static final byte[][] figurePairs =
    {
        {4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}
    };
    /**
     * Tutorial progress: sectionIndex picks the block in sectionTexts and sectionRects, and
     * segmentIndex the message within it.
     */
    public byte segmentIndex = 0;
    public byte sectionIndex = 0;
    /**
     * Frames counted during tutorial section 0, compared with sectionRects times multiplied by 15.
     */
    public int tutorialTimer = 0;
    /**
     * Reveal counter for the current tutorial message, passed to SpriteRenderer.drawWrappedText as
     * currentTextRenderPos * 2, which handleInput compares with the string length. While it is
     * above 0 in section 1, updateRace holds the race still.
     */
    public int currentTextRenderPos = 0;
    /**
     * Column indices into a sectionRects row: start time (or trigger distance in section 1),
     * duration, then the highlight rectangle's x, y, width and height.
     */
    public byte timeIndex = 0;
    public byte durationIndex = 1;
    public byte rectX = 2;
    public byte rectY = 3;
    public byte rectW = 4;
    public byte rectH = 5;
    /**
     * String ids of the tutorial messages: nine for section 0 and four for section 1. A section's
     * last entry is shown when the run finishes.
     */
    public final int[][][] sectionTexts =
    {
        {{122 + stringBase}, {123 + stringBase}, {124 + stringBase}, {125 + stringBase}, {126 + stringBase},
            {127 + stringBase}, {128 + stringBase}, {129 + stringBase}, {130 + stringBase}},
        {{130 + stringBase}, {131 + stringBase}, {132 + stringBase}, {133 + stringBase}}
    };
    /**
     * Section 0 rows hold a start and an end time in units of 15 frames, then a highlight
     * rectangle whose x of 0 means none. Section 1 rows hold the distance that triggers the
     * message, then a duration.
     */
    public final int[][][] sectionRects =
    {
        {{2, 6, 0, 0, 0, 0}, {7, 15, 9, 5, 129, 23}, {16, 24, 3, 27, 95, 13}, {24, 32, 3, 27, 95, 13},
            {33, 41, 139, 27, 69, 13}, {41, 49, 139, 27, 69, 13}, {50, 58, 180, 7, 20, 17}, {59, 67, 0, 0, 0, 0},
            {69, 77, 0, 0, 0, 0}},
        {{7910, 8}, {39550, 8}, {71191, 8}, {197752, 8}}
    };
    /**
     * Top y of the revealed text block, computed in paint and reused on later frames.
     */
    public static int textY;
    public final int[] resultTextIds =
    {
        stringBase + 44, 24
    };
    /**
     * Per track: [0] is the sprite loaded in phase 1, [1] the map sprite drawn under the route.
     */
    public static final short[][] mapSprites =
    {
        {58, 180}, {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178}, {57, 179}, {57, 179},
        {58, 180}, {58, 180}, {56, 178}, {56, 178}
    };
    /**
     * Per-track map route: sprites for the start and end points, then start x, y and end x, y, all
     * drawn 13 pixels lower on screen.
     */
    public final short[][] trackPath =
    {
        {181, 181, 97, 28, 97, 28},
        {181, 184, 158, 38, 40, 39},
        {184, 182, 40, 39, 186, 51},
        {182, 183, 132, 38, 110, 55},
        {183, 185, 110, 55, 85, 83},
        {185, 186, 31, 71, 169, 64},
        {186, 181, 169, 64, 72, 68},
        {181, 184, 158, 38, 40, 39},
        {184, 182, 40, 39, 186, 51},
        {182, 183, 132, 38, 110, 55},
        {183, 185, 110, 55, 85, 83},
        {185, 186, 31, 71, 169, 64},
        {186, 181, 169, 64, 72, 68}
    };
    /**
     * Frame ids for sprites 12 and 13, picked through MenuMode.columnSelections; entry 0 is -1.
     */
    public static final byte[][] paletteChoices =
    {
        {-1, 6, 7, 8}, {-1, 9, 10, 11}
    };
    /**
     * Height a jumper must be above, in laneMotion[1] units, when meeting event types 1, 2 and 3.
     * A launch at -52 peaks at 144 and so clears types 1 and 2 near its top; a launch at -79 peaks
     * at 370 and clears all three.
     */
    public static final int[] clearHeights =
    {
        0, 47, 142, 237, 0, 0, 0
    };
    /**
     * Top of the marker and the jump meter, placed so the marker ends at row 169.
     */
    public static final int markerTop = 169 - markerHeight;
    /**
     * Label string ids for the phase 3 pause menu, in entry order: resume, restart, the four-state
     * volume choice, the optional two-state entry, and quit.
     */
    public static final byte[][] pauseMenuLabels =
    {
        {(byte) (stringBase + 15)},
        {(byte) (stringBase + 42)},
        {(byte) (stringBase + 21), (byte) (stringBase + 22), (byte) (stringBase + 23), (byte) (stringBase + 24)},
        {(byte) (stringBase + 8), (byte) (stringBase + 9)},
        {(byte) (stringBase + 17)}
    };
    /**
     * Random value drawn at the start of each updateRival call and tested against several
     * remainders in it.
     */
    public int randomValue = 0;
    /**
     * Extra distance past the event position at which a rival aims its jump: 300 for type 4
     * events, else 0.
     */
    public int targetOffset = 0;

    public Highscores()
    {
        // draws from the shared generator; the values themselves are not used
        int[][] scatter =
        {
            {GameCanvas.random.nextInt() % 416 - 208, GameCanvas.random.nextInt() % 34},
            {GameCanvas.random.nextInt() % 416 - 208, GameCanvas.random.nextInt() % 34},
            {GameCanvas.random.nextInt() % 416 - 208, GameCanvas.random.nextInt() % 34},
            {GameCanvas.random.nextInt() % 416 - 208, GameCanvas.random.nextInt() % 34},
            {GameCanvas.random.nextInt() % 416 - 208, GameCanvas.random.nextInt() % 34}
        };
    }

    /**
     * Loads the string table for the mode, prefixes the four volume labels, and then starts either
     * the tutorial race directly (mode 2) or the track intro (mode 0); other mode values start
     * nothing.
     */
    public final void onShow()
    {
        trackIndex = MenuMode.startTrack;
        painted = false;

        // Table 2 for the tutorial, table 1 otherwise, in the chosen language.
        if (mode == 2)
        { Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuMode.languageIndex], 2); }
        else { Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuMode.languageIndex], 1); }

        // Prefixes strings 21 to 24 with string 7. It always follows a fresh load, so the prefix
        // never stacks; the same step repeats where the tutorial reloads table 1.
        for (int i = 0; i < 4; i++)
        {
            String volumeLabel = Main.texts[21 + i + stringBase];
            Main.texts[21 + i + stringBase] = Main.texts[7 + stringBase] + volumeLabel;
        }

        subState = 0;

        if (mode == 2) { begin(3); }
        else if (mode == 0) { begin(1); }
    }

    /**
     * Sets up a phase: each case loads the sprites it needs and resets its own state. Any
     * exception is swallowed, and phase and timer are set afterwards in every case, so the switch
     * happens even if setup fails.
     */
    private static void begin(int index)
    {
        try
        {
            // Cancels any fade-out still running.
            fadeOut = 0;

            switch (index)
            {
                case 1:

                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(1, 99);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;

                    // Moves to the next track; the clamp sends the -2 left by the tutorial to
                    // track 0, as -1 would go.
                    trackIndex++;
                    if (trackIndex < 0) trackIndex = 0;

                    MenuMode.musicStartDelay = 0;
                    // The variant picks the theme, names and hill sprites; typeFlag follows the
                    // backdrop id.
                    variant = trackInfo[trackIndex][1];
                    themeIndex = variantData[variant][4];

                    lapCount = 2;
                    typeFlag = 0;

                    if (trackInfo[trackIndex][0] == 18) { typeFlag = 1; }
                    else if (trackInfo[trackIndex][0] == 19) { typeFlag = 2; }

                    SpriteRenderer.setRequestedIds(new short[]
                            {
                                62, 3, 5, 23, 35, 60, 61,
                                mapSprites[trackIndex][0]
                            });

                    SpriteRenderer.flushImageCache();

                    Main.setFrameDelay(10);

                    textY = 0;
                    // Starts the fade-in going from 0 to 1; update carries it on from there.
                    fadeIn++;

                    break;

                case 2:

                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;

                    // The last event position is the finish, for example 94921 on track 0.
                    trackLength = eventPositions[trackIndex][eventPositions[trackIndex].length - 1];

                    trackScore = 0;
                    // On track 0: 94921 >> 4 = 5932, * 178 = 1055896, / 176 = 5999, / 870 = 6.
                    trackScore = (trackLength >> 4) * 178 / 176 / 870;

                    hazardCount = 0;

                    // Stops before the last entry, the finish line.
                    for (int i = 0; i < trackEvents[trackIndex].length - 1; i++)
                    {
                        if (trackEvents[trackIndex][i][0] == 1 || trackEvents[trackIndex][i][0] == 2 || trackEvents[trackIndex][i][0] == 3 || trackEvents[trackIndex][i][1] == 1 || trackEvents[trackIndex][i][1] == 2 || trackEvents[trackIndex][i][1] == 3) { hazardCount++; }
                    }

                    SpriteRenderer.setRequestedIds(new short[]
                            {
                                62, 5, 23, 35, 65, trackIds[trackIndex]
                            });

                    SpriteRenderer.flushImageCache();

                    Main.setFrameDelay(10);

                    break;

                case 3:

                    GameCanvas.releasePlayer();

                    // Reseeds from the clock before the race draws its random values.
                    GameCanvas.random.setSeed(System.currentTimeMillis());

                    SpriteRenderer.showProgress = true;

                    playerCount = 8;

                    // The tutorial races alone for one lap on row 13 of the track tables.
                    if (mode == 2)
                    {
                        playerCount = 1;
                        lapCount = 1;
                        trackIndex = (byte) (trackEvents.length - 1);
                        variant = trackInfo[trackIndex][1];
                        themeIndex = variantData[variant][4];
                        trackLength = eventPositions[trackIndex][eventPositions[trackIndex].length - 1];
                    }

                    GameCanvas.bottomEffectIndex = 0;
                    GameCanvas.rightEffectIndex = 4;

                    if (mode == 0)
                    {
                        SpriteRenderer.setRequestedIds(new short[]
                                {
                                    2, 5, 11, 12, 13, 14, 16,
                                    23,
                                    themeSprites[themeIndex][0], themeSprites[themeIndex][1], trackInfo[trackIndex][0],
                                    variantData[variant][0], variantData[variant][2],
                                    31, 32, 33, 34,
                                    figureSprites[figurePairs[variant][0]][0], figureSprites[figurePairs[variant][1]][0]
                                });

                        // The player's own frame comes from the menu selection; the two others
                        // rotate from it by 1 + trackIndex and 2 + trackIndex, modulo 4. With
                        // selection 1 on track 0, the frames are 6, 7 and 8.
                        byte playerPick = paletteChoices[0][MenuMode.columnSelections[1]];
                        byte rivalPick1 = paletteChoices[0][(MenuMode.columnSelections[1] + 4 + 1 + trackIndex) % 4];
                        byte rivalPick2 = paletteChoices[0][(MenuMode.columnSelections[1] + 4 + 2 + trackIndex) % 4];

                        byte playerPickB = paletteChoices[1][MenuMode.columnSelections[0]];
                        byte rivalPick1B = paletteChoices[1][(MenuMode.columnSelections[0] + 4 + 1 + trackIndex) % 4];
                        byte rivalPick2B = paletteChoices[1][(MenuMode.columnSelections[0] + 4 + 2 + trackIndex) % 4];

                        // A rotated pick equal to the player's falls back to offset 3 or 2 without
                        // the track term. For example, selection 1 on track 2 first gives 6 for
                        // rivalPick2, which falls back to 8.
                        if (rivalPick1 == playerPick)
                        {
                            rivalPick1 = paletteChoices[0][(MenuMode.columnSelections[1] + 4 + 3) % 4];
                            rivalPick1B = paletteChoices[1][(MenuMode.columnSelections[0] + 4 + 3) % 4];
                        }

                        if (rivalPick2 == playerPick)
                        {
                            rivalPick2 = paletteChoices[0][(MenuMode.columnSelections[1] + 4 + 2) % 4];
                            rivalPick2B = paletteChoices[1][(MenuMode.columnSelections[0] + 4 + 2) % 4];
                        }

                        SpriteRenderer.setPaletteBytes(12, new byte[]
                                {
                                    playerPick, rivalPick1, rivalPick2
                                });

                        SpriteRenderer.setPaletteBytes(13, new byte[]
                                {
                                    playerPickB, rivalPick1B, rivalPick2B
                                });

                        // Backdrop 20 switches three sprites to alternate frames.
                        if (trackInfo[trackIndex][0] == 20)
                        {
                            SpriteRenderer.setPaletteBytes(variantData[variant][0], new byte[]
                                    {
                                        14
                                    });

                            SpriteRenderer.setPaletteBytes(variantData[variant][2], new byte[]
                                    {
                                        14
                                    });

                            SpriteRenderer.setPaletteBytes(themeSprites[themeIndex][0], new byte[]
                                    {
                                        15
                                    });
                        }
                    }
                    else if (mode == 2)
                    {
                        GameCanvas.bottomEffectIndex = 3;

                        SpriteRenderer.setRequestedIds(new short[]
                                {
                                    2, 5, 12, 13, 14, 16,
                                    23,
                                    60, 61,
                                    themeSprites[themeIndex][0], themeSprites[themeIndex][1], trackInfo[trackIndex][0],
                                    variantData[variant][0], variantData[variant][2],
                                    31, 32, 33, 34,
                                    figureSprites[figurePairs[variant][0]][0], figureSprites[figurePairs[variant][1]][0]
                                });

                        SpriteRenderer.setPaletteBytes(12, new byte[]
                                {
                                    paletteChoices[0][MenuMode.columnSelections[1]]
                                });

                        SpriteRenderer.setPaletteBytes(13, new byte[]
                                {
                                    paletteChoices[1][MenuMode.columnSelections[0]]
                                });
                    }

                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(15);

                    // Places the background figure 1 to 415 pixels in and picks one of this
                    // variant's two figures.
                    figureX = 208 + GameCanvas.random.nextInt() % 208;
                    figureChoice = 0;
                    if (GameCanvas.random.nextInt() % 6 < 2) figureChoice = 1;

                    // Resets every racer: standing at x 474 on its own start row, with 3 lives, no
                    // motion and a rival period of 10.
                    for (int i = 0; i < playerCount; i++)
                    {
                        laneX[i] = 474;
                        laneY[i] = laneStartY[i];

                        nextKind[i] = 0;
                        laneKind[i] = 0;
                        laneSpeed[i] = 0;
                        frameIndex[i] = 0;
                        drawOrder[0][i] = laneY[i];
                        // The initial draw order is the racer indices reversed; paintRace's
                        // sorting takes it from here.
                        drawOrder[1][i] = playerCount - i - 1;
                        lives[i] = 3;
                        laneMotion[0][i] = 0;
                        laneMotion[1][i] = 0;
                        laneMotion[2][i] = 0;
                        accelPeriods[0][i] = 10;
                        accelPeriods[1][i] = accelPeriods[0][i];

                        lastHit[i] = 0;
                    }

                    eventIndex = 0;
                    nextDrawEvent = 1;

                    hitFlash = 0;
                    endTimer = 0;

                    lap = 0;

                    // The tutorial runner starts on row 172 (2752 / 16).
                    if (mode == 2) laneY[0] = 2752;

                    prevDistance = 0;
                    cameraY = 0;
                    nextDistance = 0;
                    distance = 0;

                    // For backdrop 19, fills the screen with particles in 8-pixel rows before the
                    // first frame; paintRace keeps adding more from the top.
                    if (trackInfo[trackIndex][0] == 19)
                    {
                        for (int i = 0; i < 208; i += 8)
                        {
                            SpriteRenderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 208, i, (byte) 0, (byte) 18, (byte) 0, (byte) 0, (byte) 1, (byte) 4, (byte) 12, 12961478);
                            SpriteRenderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 208, i, (byte) 0, (byte) 16, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) 12, 12632319);
                        }
                    }

                    // Countdown first; phase becomes 3 when begin finishes.
                    setStage(2);

                    break;

                case 4:

                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;

                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(2, 1);
                    // The final track's result screen loads sprite 1 where the others load 35.
                    SpriteRenderer.setRequestedIds(trackIndex == trackIds.length - 1
                            ? new short[] {2, 5, 23, 36, 1, 60, 61}
                            : new short[] {2, 5, 23, 35, 36, 60, 61});

                    SpriteRenderer.flushImageCache();

                    try
                    {
                        // Builds the result text in Main.texts[24] from the two player names, a
                        // phrase chosen by lives left (3, 2, or fewer), and the variant or
                        // final-track phrase. Second place replaces it all with string 136, and
                        // exceptions here are ignored.
                        Main.texts[24] = (new StringBuffer()).append(MenuMode.playerNames[0]).append(Main.texts[stringBase + 98]).append(MenuMode.playerNames[1]).toString();
                        Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(lives[0] == 3 ? Main.texts[stringBase + 99] : lives[0] == 2 ? Main.texts[stringBase + 100] : Main.texts[stringBase + 101]).toString();
                        Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(trackIndex == trackIds.length - 1 ? Main.texts[143 + stringBase] : Main.texts[137 + stringBase + variant]).toString();

                        if (rank == 2) { Main.texts[24] = Main.texts[136 + stringBase]; }
                    }
                    catch (Exception e) { }

                    Main.setFrameDelay(10);

                    if (trackIndex < trackIds.length - 1) { Main.saveData(0); }

                    break;

                case 5:

                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;

                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(3, 1);
                    SpriteRenderer.setRequestedIds(new short[]
                            {
                                2, 5,
                                23, 36,
                                60, 61
                            });

                    SpriteRenderer.flushImageCache();

                    try
                    {
                        Main.texts[24] = (new StringBuffer()).append(MenuMode.playerNames[0]).append(Main.texts[stringBase + 98]).append(MenuMode.playerNames[1]).append(Main.texts[stringBase + 102]).toString();
                        Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(trackIndex == trackIds.length - 1 ? Main.texts[143 + stringBase] : Main.texts[137 + stringBase + variant]).toString();
                    }
                    catch (Exception e) { }

                    Main.setFrameDelay(10);

                    break;

                case 6:

                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;

                    SpriteRenderer.setRequestedIds(new short[]
                            {
                                5,
                                23, 35, 59
                            });

                    SpriteRenderer.setPaletteBytes(59, new byte[]
                            {
                                -1, 17
                            });

                    SpriteRenderer.flushImageCache();

                    // Scatters particles down the whole screen, each colour channel set to 100 to
                    // 254.
                    for (int j = 0; j < 208; j += 3)
                    {
                        SpriteRenderer.addParticle(104 + GameCanvas.random.nextInt() % 104, j + (-5 + GameCanvas.random.nextInt() % 10), (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 46, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }

                    Main.setFrameDelay(10);

                    textY = 0;
                    fadeIn++;

                    break;

                default:
                    break;
            }
        }
        catch (Exception e) { }

        phase = index;
        timer = 0;
    }

    /**
     * Switches the race stage and restarts stageTimer at 0.
     */
    private static void setStage(int newStage)
    {
        stage = newStage;
        stageTimer = 0;
    }

    /**
     * Per-frame logic: advances timer, runs the phase's step, then moves the two fade counters.
     */
    public final void update()
    {
        timer++;

        ticks++;

        switch (phase)
        {
            case 1:
            case 2:

                // Holds timer still while a menu overlays the intro screens, so their staged
                // reveals pause.
                if (subState > 0) { timer--; }
                fadeOut = 0;

                if (MenuMode.musicStartDelay > 0)
                {
                    MenuMode.musicStartDelay--;

                    if (MenuMode.musicStartDelay == 1)
                    {
                        GameCanvas.releasePlayer();
                        GameCanvas.playSound(1, 99);
                    }
                }

                break;

            case 3:

                // The race ticks only while no menu is open. Menu values 1 and 2 step to 3, so
                // paintRace still draws the race after the menu panel for two frames and from then
                // on draws the panel and menu alone.
                if (subState == 0) updateRace();
                else if (subState == 1 || subState == 2)
                    subState++;

                break;

            case 4:

                // After the fade-out, the final track goes to the closing phase 6 and any other
                // track to the next intro; begin(1) increments trackIndex.
                if (fadeOut > 17)
                {
                    begin(trackIndex == summaryImages.length - 1 ? 6 : 1);
                    painted = false;
                }

                break;

            case 5:

                if (timer == 99999999)
                {
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[16 + stringBase], (short) 104, (short) 156, 0);
                }

                // After the fade-out, returns to MenuMode(4).
                if (fadeOut > 17)
                {
                    SpriteRenderer.showProgress = true;
                    Main.StartMode(new MenuMode(4));
                }

                break;

            case 6:

                // In paint the scrolling block's top is 208 - (timer - 50) = 258 - timer, so this
                // starts the fade-out once all 26 * (SpriteRenderer.lineCount + 1) pixels of it
                // have passed above row 0. The fadeOut test starts it only once.
                if (timer - 50 - 208 > 26 * (SpriteRenderer.lineCount + 1) && fadeOut == 0)
                {
                    fadeOut++;
                }

                if (fadeOut > 17)
                {
                    SpriteRenderer.showProgress = true;
                    Main.StartMode(new MenuMode(4));
                }

                break;

            default:

                break;
        }

        // fadeIn runs 1 to 17, then rests at 0.
        if (fadeIn > 0)
        {
            fadeIn++;
            if (fadeIn > 17) fadeIn = 0;
        }

        // fadeOut climbs to 22 and stays there; the phase code waiting for a value above 17 then
        // leaves.
        if (fadeOut > 0)
        {
            fadeOut++;
            if (fadeOut > 22) fadeOut--;
        }
    }

    /**
     * One race tick: stage logic first, then the camera, then each racer in index order (movement,
     * state animation, input or AI, event checks, friction), then the player's rank. Racer 0 is
     * handled first, so rivals act on the player's position from this tick.
     */
    private void updateRace()
    {
        stageTimer++;

        switch (stage)
        {
            case 2:

                // Tutorial section 0 freezes the countdown by undoing the stageTimer step and
                // counts tutorialTimer instead; the break skips only the countdown test, not the
                // rest of the tick.
                if (mode == 2 && sectionIndex == 0)
                {
                    stageTimer--;
                    tutorialTimer++;

                    // Section 0 ends only after the last message's end time has passed; section 1
                    // then starts with the normal countdown.
                    if (tutorialTimer > sectionRects[sectionIndex][segmentIndex][durationIndex] * 15 && segmentIndex >= sectionRects[sectionIndex].length - 1)
                    {
                        segmentIndex = 0;
                        currentTextRenderPos = 0;
                        tutorialTimer = 0;

                        sectionIndex++;

                        GameCanvas.bottomEffectIndex = 0;
                    }

                    break;
                }

                // 45 ticks of countdown.
                if (stageTimer > 45) setStage(3);

                break;

            case 3:

                if (mode == 2)
                {
                    // Section 1 messages trigger by distance: once the camera passes the next
                    // row's trigger, the message index moves on and its reveal restarts.
                    if (segmentIndex < sectionRects[sectionIndex].length - 1 && distance > sectionRects[sectionIndex][segmentIndex + 1][timeIndex])
                    {
                        segmentIndex++;
                        currentTextRenderPos = 0;
                        tutorialTimer = 0;
                    }

                    // While a section 1 message shows, the whole tick stops here, so nothing moves
                    // until handleInput clears currentTextRenderPos.
                    if (currentTextRenderPos > 0)
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        return;
                    }
                }

                // With the player first, gap is the largest laneX[i] - laneX[0], which is minus
                // the distance to the nearest rival when all are behind. With the player last, it
                // is the smallest difference, the nearest rival ahead. Both are converted to
                // pixels by >> 4.
                if (rank == 1)
                {
                    gap = laneX[1] - laneX[0];

                    for (int i = 2; i < playerCount; i++) if (laneX[i] - laneX[0] > gap) gap = laneX[i] - laneX[0];

                    gap = gap >> 4;
                }
                else if (rank == playerCount)
                {
                    gap = laneX[1] - laneX[0];

                    for (int i = 2; i < playerCount; i++) if (laneX[i] - laneX[0] < gap) gap = laneX[i] - laneX[0];

                    gap = gap >> 4;
                }
                else gap = 0;

                break;

            case 4:

                // The finish waits 45 ticks, or 90 in the tutorial.
                int extraWait = 0;
                if (mode == 2) extraWait = 45;

                if (stageTimer > 45 + extraWait)
                {
                    // Ending the tutorial: switches to the normal mode, reloads its strings with
                    // the volume prefix, and sets trackIndex to -2 so begin(1) clamps it to the
                    // first track.
                    if (mode == 2)
                    {
                        mode = 0;
                        trackIndex = -2;
                        Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuMode.languageIndex], 1);

                        for (int i = 0; i < 4; i++)
                        {
                            String volumeLabel = Main.texts[21 + i + stringBase];
                            Main.texts[21 + i + stringBase] = Main.texts[7 + stringBase] + volumeLabel;
                        }

                        begin(1);
                        break;
                    }

                    // On the final track only first place wins (phase 4); on other tracks first or
                    // second does. Anything else goes to phase 5.
                    begin(trackIndex == summaryImages.length - 1 ? (rank == 1 ? 4 : 5) : (rank < 3 ? 4 : 5));
                }

                break;

            case 5:

                // After running out of lives, the loss screen opens after 60 ticks in the normal
                // mode. The tutorial stays in this stage, where the pause menu still works.
                if (stageTimer > 60 && mode == 0) begin(5);

                break;

            default:
                break;
        }

        // Net effect: nextDistance += laneSpeed[0], and distance takes nextDistance's previous
        // value.
        distance = nextDistance;
        distance += laneSpeed[0];
        nextDistance = distance;
        distance -= laneSpeed[0];

        // laneMotion[1][0] is negative while the player is up, so cameraY becomes positive and the
        // scene shifts down.
        cameraY = -(laneMotion[1][0] / 4);

        for (int i = 0; i < playerCount; i++)
        {
            finished[i] = 0;
            // Gives every racer the same value, since it depends only on the shared eventIndex and
            // lap. The length test comes first, so the event row is never read past the end.
            if (eventIndex >= trackEvents[trackIndex].length || trackEvents[trackIndex][eventIndex][0] == 6 && lap == lapCount - 1) finished[i] = 1;

            // rivals far behind are carried at the player's speed, rivals far ahead wait
            if (i == 0)
            {
                laneX[i] += laneSpeed[i];
            }
            else if (gap < -104)
            {
                // gap is below -104 when the player leads and the nearest rival trails by more
                // than 104 pixels; rivals then move at least as fast as the player. With gap at
                // 218 or more, rival laneX does not change this tick.
                if (laneSpeed[0] > laneSpeed[i]) laneX[i] += laneSpeed[0];
                else laneX[i] += laneSpeed[i];
            }
            else if (gap < 218)
            {
                laneX[i] += laneSpeed[i];
            }

            laneY[i] += laneDrift[i];

            if (laneY[i] > 3328) { laneY[i] = 3328; }
            if (laneY[i] < 2080) { laneY[i] = 2080; }

            switch (laneKind[i])
            {
                case 0:

                    // Standing: any forward speed switches to running on the next tick.
                    if (laneSpeed[i] > 0) nextKind[i] = 1;

                    laneMotion[0][i] = 0;

                    laneMotion[2][i] = 0;

                    break;

                case 1:

                    accel = 8000 * laneSpeed[i] / trackLimits[1];

                    laneAccum[i] += accel;
                    if (laneAccum[i] >= 8000)
                    {
                        frameIndex[i]++;
                        laneAccum[i] = 0;

                        if (frameIndex[i] > kindSprites[laneKind[i]].length - 1) frameIndex[i] = 0;
                    }

                    if (laneSpeed[i] == 0) nextKind[i] = 0;

                    break;

                case 2:

                    // Jump arc: velocity rises by 14 per tick and height moves by twice the
                    // velocity. A -22 launch reaches heights -16, then -4, then lands at +36.
                    laneMotion[0][i] += 14;

                    laneMotion[1][i] += laneMotion[0][i] * 30 / 15;

                    // Frame follows the velocity: below -42 frame 0, below -28 frame 1, below 14
                    // frame 2, 14 frame 3, up to 42 frame 4, above that frame 5.
                    if (laneMotion[0][i] < -42) frameIndex[i] = 0;
                    else if (laneMotion[0][i] < -28) frameIndex[i] = 1;
                    else if (laneMotion[0][i] < 14) frameIndex[i] = 2;
                    else if (laneMotion[0][i] <= 14) frameIndex[i] = 3;
                    else if (laneMotion[0][i] <= 42) frameIndex[i] = 4;
                    else if (laneMotion[0][i] > 42) frameIndex[i] = 5;

                    // Height above 0 means landed, so the racer goes back to running.
                    if (laneMotion[1][i] > 0) { frameIndex[i]++; laneMotion[1][i] = 0; nextKind[i] = 1; }

                    break;

                case 3:

                    laneMotion[0][i] += 14;

                    // Knockback arc: the height step is applied twice per tick, so the arc rises
                    // and falls at twice the jump rate. From -63 it peaks at 448 and lands on the
                    // ninth tick.
                    laneMotion[1][i] += laneMotion[0][i] * 30 / 15;

                    if (laneMotion[0][i] < 0) frameIndex[i] = 0;
                    else frameIndex[i] = 1;

                    laneMotion[1][i] += laneMotion[0][i] * 30 / 15;

                    // On landing the racer stops. With lives left it goes to kind 4; otherwise it
                    // is out, and for the player that ends the race. Only the player's lives ever
                    // drop, so rivals always take the kind 4 path.
                    if (laneMotion[1][i] > 0)
                    {
                        laneMotion[1][i] = 0;
                        laneSpeed[i] = 0;
                        nextKind[i] = 4;
                        if (lives[i] < 1)
                        {
                            nextKind[i] = 6;
                            if (i == 0) setStage(5);
                        }
                    }

                    break;

                case 4:

                    // Shows each kind 4 frame for one tick. After the last frame the racer
                    // restarts standing at speed 55 (220 / 4), which becomes running on the next
                    // tick.
                    frameIndex[i]++;

                    if (frameIndex[i] > kindSprites[laneKind[i]].length - 1)
                    {
                        nextKind[i] = 0;
                        laneSpeed[i] = (short) (trackLimits[0] / 4);
                        laneMotion[2][i] = 0;
                        laneMotion[0][i] = 0;
                        laneMotion[1][i] = 0;
                    }

                    break;

                case 5:

                    // The same doubled arc as kind 3, but it always ends in kind 6.
                    laneMotion[0][i] += 14;

                    laneMotion[1][i] += laneMotion[0][i] * 30 / 15;

                    if (laneMotion[0][i] < 0) frameIndex[i] = 0;
                    else frameIndex[i] = 1;

                    laneMotion[1][i] += laneMotion[0][i] * 30 / 15;

                    if (laneMotion[1][i] > 0)
                    {
                        laneMotion[1][i] = 0;
                        laneSpeed[i] = 0;
                        nextKind[i] = 6;
                        if (i == 0) setStage(5);
                    }

                    break;

                default:

                    break;
            }

            if (i == 0)
            {
                handlePlayerInput();

                if ((stage == 3 || stage == 4) && (laneKind[0] == 0 || laneKind[0] == 1))
                {
                    // Player acceleration is +8 per tick up to trackLimits[finished[0]]. With the
                    // running friction of 4 applied later, a running player with no input settles
                    // at 216 by the end of each tick under the 220 cap: 216 + 8 = 224, clamped to
                    // 220, then - 4.
                    if (laneSpeed[0] <= trackLimits[finished[0]]) laneSpeed[0] += accelStep;
                    if (laneSpeed[0] > trackLimits[finished[0]])
                    {
                        laneSpeed[0] = trackLimits[finished[0]];
                    }
                }
            }
            else updateRival(i);

            if (eventIndex < trackEvents[trackIndex].length)
            {
                // Checks this racer against every event from eventIndex whose pixel position is at
                // most 258 pixels (a screen plus 50) past the camera.
                for (int e = eventIndex; e < trackEvents[trackIndex].length && eventPositions[trackIndex][e] >> 4 <= (distance >> 4) + 208 + 50; e++)
                {
                    checkEvent(i, trackEvents[trackIndex][e][0], eventPositions[trackIndex][e], trackEvents[trackIndex][e][2], e);

                    // A second type is a further obstacle 300 units after the first, checked with
                    // the same index and side.
                    if (trackEvents[trackIndex][e][1] != 0) checkEvent(i, trackEvents[trackIndex][e][1], eventPositions[trackIndex][e] + 300, trackEvents[trackIndex][e][2], e);
                }

                // Moves on by at most one event per racer, so with eight racers it can pass up to
                // eight events in one tick.
                if (eventPositions[trackIndex][eventIndex] < distance - 1200) eventIndex++;
            }

            if (stage == 3 || stage == 4)
            {
                // While racing, speed cannot go negative and a running racer loses 4 per tick. A
                // rival above 220 that is ahead of the player also loses laneSpeed / 180, so at
                // 240 it loses 5 in all.
                if (laneSpeed[i] < 0) laneSpeed[i] = 0;

                if (laneKind[i] == 1 && laneSpeed[i] > 0)
                {
                    if (i != 0 && laneSpeed[i] > trackLimits[0] && laneX[i] > laneX[0]) laneSpeed[i] -= 4 + laneSpeed[i] / 180;
                    else laneSpeed[i] -= 4;
                }
            }
            else if (stage == 5)
            {
                // After the player runs out of lives, every racer slows by 4 per tick down to 84
                // (252 / 3).
                if (laneSpeed[i] > trackLimits[1] / 3) { laneSpeed[i] -= 4; }
            }

            // Drift decays by 30 per tick toward 0 without crossing it: a fresh 62 push becomes 32
            // at the end of its tick and 2 at the end of the next.
            if (laneDrift[i] > 0)
            {
                laneDrift[i] -= 30;

                if (laneDrift[i] < 0) laneDrift[i] = 0;
            }

            if (laneDrift[i] < 0)
            {
                laneDrift[i] += 30;

                if (laneDrift[i] > 0) laneDrift[i] = 0;
            }

            // Final cap of 252 for everyone.
            if (laneSpeed[i] > trackLimits[1]) { laneSpeed[i] = trackLimits[1]; }

            if (laneKind[i] != nextKind[i])
            {
                laneKind[i] = nextKind[i];
                frameIndex[i] = 0;
                laneMotion[1][i] = 0;
            }
        }

        // Rank is recounted while counting down or racing, and on the tick the finish is reached,
        // when setStage(4) has just left stageTimer at 0; after that it stays frozen.
        if (stage == 2 || stage == 3 || (stage == 4 && stageTimer == 0))
        {
            for (int i = 0; i < playerCount; i++)
            {
                if (i == 0)
                {
                    rank = 1;
                    trailingCount = playerCount;
                }

                if (lives[i] > 0)
                {
                    // Racers out of lives are never counted ahead of the player, and the player
                    // never counts itself, since laneX[0] > laneX[0] is false.
                    if (laneX[i] > laneX[0]) rank++;
                }
                else if (i != 0) trailingCount--;
            }
        }
    }

    /**
     * Tests one event against one racer while the racer is inside the event's window. It handles
     * the start and finish lines, lap wraps, pass penalties and collisions.
     */
    private static void checkEvent(int racer, int type, int position, int side, int index)
    {
        // The window half-width is 220, or 252 after finishing. A racer stays inside for several
        // ticks, so everything below can run more than once for one event.
        if (Math.abs(laneX[racer] - position) <= trackLimits[finished[racer]])
        {
            // Crossing the finish resets lastHit, so the wrong-side test can count the next lap's
            // events again.
            if (type == 6) lastHit[racer] = 0;

            if (type == 6 && racer == 0)
            {
                if (lap < lapCount - 1)
                {
                    // wrap back to the start of the track for the next lap
                    prevDistance = distance;
                    // Shifts back by the lap length measured from the start line at 791. On track
                    // 0 the finish at 94921 moves the camera and every racer back 94130, so a
                    // player at 94800 lands at 670, just before the start line.
                    distance -= position - eventPositions[0][0];

                    // Rebuilds nextDistance so distance still trails it by one tick's speed.
                    distance += laneSpeed[0];
                    nextDistance = distance;
                    distance -= laneSpeed[0];

                    // Only the player triggers the wrap and every racer shifts with it, so the
                    // rivals' gaps stay unchanged.
                    for (int i = 0; i < playerCount; i++)
                    {
                        laneX[i] -= position - eventPositions[0][0];
                    }

                    eventIndex = 0;
                    nextDrawEvent = 1;

                    lap++;
                }
                else setStage(4);
            }

            // Start and finish lines never collide.
            if (type == 7 || type == 6) return;

            // Side 1 always takes the collision branch. Side 0 takes it only with laneY below
            // 2704, and side 2 only with laneY above 2704; in every other case the pass-penalty
            // branch runs.
            if (side != 1 && (side != 0 || laneY[racer] >= 2704) && (side != 2 || laneY[racer] <= 2704))
            {
                // the obstacle was passed on the wrong side
                if (lastHit[racer] < index && laneX[racer] > position)
                {
                    // Counted once per event, and only after the racer's x has passed it.
                    lastHit[racer] = (byte) index;

                    // Only the player loses a life here, and without knockback; rivals just record
                    // the index.
                    if (racer == 0)
                    {
                        lives[racer]--;
                        hitFlash = 30;
                        hitMessage = true;

                        if (lives[0] < 1) setStage(5);
                    }
                }
            }
            else
            {
                // A running racer that meets type 1, 2 or 3 is thrown up (velocity -63, speed 126)
                // into kind 3, or kind 5 if that took its last life. Only the player loses a life
                // and triggers the sound and the Device call.
                if (laneKind[racer] == 1)
                {
                    if (type != 4 && type != 5)
                    {
                        if (racer == 0)
                        {
                            lives[racer]--;
                            hitFlash = 30;
                            hitMessage = false;

                            GameCanvas.playSound(4, 1);

                            GameCanvas.vibrate();
                        }

                        nextKind[racer] = (byte) (lives[racer] <= 0 ? 5 : 3);
                        laneMotion[2][racer] = 0;
                        laneMotion[0][racer] = -63;
                        laneSpeed[racer] = 126;

                        lastHit[racer] = (byte) index;

                        return;
                    }

                    // Types 4 and 5 only slow a running racer by an eighth, once on every tick
                    // inside the window: 200 becomes 175, then 154.
                    laneSpeed[racer] -= laneSpeed[racer] / 8;

                    return;
                }

                // A jumper is hit by types 1 to 3 only if its height is not above clearHeights for
                // the type. Types 4 and 5, and racers in other kinds, are not affected.
                if (laneKind[racer] == 2 && type != 4 && type != 5 && laneMotion[1][racer] > -clearHeights[type])
                {
                    if (racer == 0)
                    {
                        lives[racer]--;
                        hitFlash = 30;
                        hitMessage = false;

                        GameCanvas.playSound(4, 1);

                        GameCanvas.vibrate();
                    }

                    nextKind[racer] = (byte) (lives[racer] <= 0 ? 5 : 3);
                    laneMotion[2][racer] = 0;
                    laneMotion[0][racer] = -63;
                    laneSpeed[racer] = 126;

                    lastHit[racer] = (byte) index;

                    return;
                }
            }
        }
    }

    /**
     * Draws the current phase, then the fade bands on top.
     */
    public final void paint(Graphics g)
    {
        if (painted)
        {
            switch (phase)
            {
                case 1:

                    if (subState == 0)
                    {
                        SpriteRenderer.drawSprite(12, 0, 0, 0);
                        SpriteRenderer.drawText(g, 0, trackIndex == summaryImages.length - 1 ? (new StringBuffer()).append(Main.texts[104 + variant + stringBase]).append(Main.texts[74 + stringBase]).append(" - ").append(Main.texts[15]).toString() : (new StringBuffer()).append(Main.texts[74 + stringBase]).append(trackIndex + 1).append(" - ").append(Main.texts[65 + variant + stringBase]).toString(), 104, 5, 0, 17);

                        SpriteRenderer.drawSprite(mapSprites[trackIndex][1], 0, 13, 0);

                        // The route runs from the start point to the end point as a Bresenham walk
                        // along the longer axis, with a dot every third step. The error term adds
                        // the shorter side and steps the other axis once twice its value reaches
                        // the longer side.
                        short x1 = trackPath[trackIndex][2];
                        short x2 = trackPath[trackIndex][4];

                        short y1 = trackPath[trackIndex][3];
                        short y2 = trackPath[trackIndex][5];

                        int w = x2 - x1;
                        int h = y2 - y1;
                        int y = y1;
                        int x = x1;
                        int error = 0;
                        int stepX = 1;
                        int stepY = 1;

                        if (w < 0) { stepX = -1; w = -w; }
                        if (y2 < y1) { stepY = -1; h = -h; }

                        // dotted route between the two map points, with a travelling highlight
                        if (w > h)
                        {
                            for (int i = 0; i < w; i++)
                            {
                                // Moving highlight: the shade advances 50 per frame along the
                                // route, modulo 510. Values up to 254 draw plain red, and higher
                                // values pale toward white; 300 gives (255, 210, 210).
                                int shade = (timer * 5 + w - i) * 10 % 510;

                                if (shade > 254) g.setColor(255, 510 - shade, 510 - shade);
                                else g.setColor(255, 0, 0);

                                // Track 0 draws no dots, only the end marker and the point
                                // sprites.
                                if (i % 3 == 0 && trackIndex != 0) g.fillRect(x1 + i * stepX, y + 13, 2, 2);

                                if ((error += h) << 1 >= w) { y += stepY; error -= w; }
                            }
                        }
                        else
                        {
                            for (int i = 0; i <= h; i++)
                            {
                                int shade = (timer * 5 + h - i) * 10 % 510;

                                if (shade > 254) g.setColor(255, 510 - shade, 510 - shade);
                                else g.setColor(255, 0, 0);

                                if (i % 3 == 0 && trackIndex != 0) g.fillRect(x, y1 + i * stepY + 13, 2, 2);

                                if ((error += w) << 1 >= h) { x += stepX; error -= h; }
                            }
                        }

                        // Three overlapping rectangles form the end-point marker.
                        g.fillRect(trackPath[trackIndex][4] - 2, trackPath[trackIndex][5] + 13 - 2, 5, 5);
                        g.fillRect(trackPath[trackIndex][4] - 1, trackPath[trackIndex][5] + 13 - 3, 3, 7);
                        g.fillRect(trackPath[trackIndex][4] - 3, trackPath[trackIndex][5] + 13 - 1, 7, 3);

                        // The point lower on the screen is drawn second, so it overlaps the other.
                        if (trackPath[trackIndex][3] > trackPath[trackIndex][5])
                        {
                            SpriteRenderer.drawSprite(trackPath[trackIndex][1], trackPath[trackIndex][4], trackPath[trackIndex][5] + 13, 0);
                            SpriteRenderer.drawSprite(trackPath[trackIndex][0], trackPath[trackIndex][2], trackPath[trackIndex][3] + 13, 0);
                        }
                        else
                        {
                            SpriteRenderer.drawSprite(trackPath[trackIndex][0], trackPath[trackIndex][2], trackPath[trackIndex][3] + 13, 0);
                            SpriteRenderer.drawSprite(trackPath[trackIndex][1], trackPath[trackIndex][4], trackPath[trackIndex][5] + 13, 0);
                        }

                        // The panel top is the map's bottom (13 + its height) plus 6, less 26; the
                        // height makes the panel end at row 195.
                        int top = 13 + (SpriteRenderer.spriteDrawTable[mapSprites[trackIndex][1]][4] + 6);

                        top = top - 26;
                        int height = 208 - (top + 13);
                        Menu.drawPanel(g, top, height);

                        // The description reveals 2 units per frame after the 17 fade-in frames.
                        // Before that it is drawn with 0, and textY is then set from
                        // SpriteRenderer.lineCount to centre the block in the panel.
                        if (timer - 17 > 0) SpriteRenderer.drawWrappedText(g, 1, descriptionIds[trackIndex], 6, textY, 128, 10, 0, (timer - 17) * 2);
                        else
                        {
                            SpriteRenderer.drawWrappedText(g, 1, descriptionIds[trackIndex], 6, textY, 128, 10, 0, 0);
                            textY = top + height / 2 - SpriteRenderer.lineCount * 10 / 2;
                        }

                        int iconY = 208 - SpriteRenderer.spriteDrawTable[187][4];
                        int iconX = 208 - SpriteRenderer.spriteDrawTable[187][3];
                        SpriteRenderer.drawSprite(187, iconX, iconY, 0);

                        // Overlay 188 flashes for 4 frames in every 40.
                        if (timer % 40 < 4) SpriteRenderer.drawSprite(188, iconX, iconY, 0);
                    }
                    else
                    {
                        // Pause view: a black band from row 52 to 138 with lines at 52 and 139,
                        // then the menu.
                        g.setColor(0);
                        g.fillRect(0, 52, 208, 87);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 52, 208, 1);
                        g.fillRect(0, 139, 208, 1);

                        Menu.draw(g);
                    }

                    break;

                case 2:

                    if (subState == 0)
                    {
                        SpriteRenderer.drawSprite(12, 0, 0, 0);

                        // Items appear one frame apart: the image from frame 3, labels and values
                        // from frames 4, 5 and 6.
                        if (timer > 2) SpriteRenderer.drawSprite(summaryImages[trackIndex], 104 - SpriteRenderer.spriteDrawTable[summaryImages[trackIndex]][3] / 2, 48, 0);
                        SpriteRenderer.drawText(g, 0, trackIndex == summaryImages.length - 1 ? (new StringBuffer()).append(Main.texts[104 + variant + stringBase]).append(Main.texts[74 + stringBase]).append(" - ").append(Main.texts[15]).toString() : (new StringBuffer()).append(Main.texts[74 + stringBase]).append(trackIndex + 1).append(" - ").append(Main.texts[65 + variant + stringBase]).toString(), 104, 6, 0, 17);

                        int rowY = 48 + SpriteRenderer.spriteDrawTable[summaryImages[trackIndex]][4];

                        for (int x = 0; x < 208; x += SpriteRenderer.spriteDrawTable[9][3])
                        {
                            for (int k = 0; k < 2; k++) { SpriteRenderer.drawSprite(9, x, rowY + 16 - SpriteRenderer.spriteDrawTable[9][4] / 8 + SpriteRenderer.spriteDrawTable[9][4] * k, 0); }
                        }

                        for (int i = 0; i < 3; i++)
                        {
                            if (timer > 3 + i)
                            {
                                // Label strings 61, 63 and 64.
                                SpriteRenderer.drawText(g, 0, Main.texts[stringBase + 61 + (i < 1 ? i : i + 1)], 26, rowY + 16 * (i + 1), 0, 4);
                            }
                        }

                        if (timer > 3)
                        {
                            rowY += 16;
                            SpriteRenderer.drawText(g, 0, Main.texts[106 + typeFlag + stringBase], 182, rowY, 0, 6);
                        }

                        if (timer > 4)
                        {
                            rowY += 16;
                            // Hazard count and score are stored per lap, so both are multiplied by
                            // lapCount.
                            SpriteRenderer.drawText(g, 0, String.valueOf(hazardCount * lapCount), 182, rowY, 0, 6);
                        }

                        if (timer > 5)
                        {
                            rowY += 16;
                            SpriteRenderer.drawText(g, 0, (new StringBuffer()).append(trackScore * lapCount).append(Main.texts[5]).append(Main.texts[25]).toString(), 182, rowY, 0, 6);
                        }
                    }
                    else
                    {
                        g.setColor(0);
                        g.fillRect(0, 52, 208, 87);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 52, 208, 1);
                        g.fillRect(0, 139, 208, 1);

                        Menu.draw(g);
                    }

                    break;

                case 3:

                    paintRace(g);

                    break;

                case 4:
                case 5:

                    // On frame 10 both texts are drawn once with no reveal, and textY is set from
                    // SpriteRenderer.lineCount to centre the block on row 140.
                    if (timer == 10)
                    {
                        SpriteRenderer.drawWrappedText(g, 0, titleIds[0], 0, 0, 208, 26, 0, 1);
                        SpriteRenderer.drawWrappedText(g, 1, resultTextIds, 10, textY, 208 - SpriteRenderer.spriteDrawTable[187][3], 10, 16, 0);
                        textY = 140 - SpriteRenderer.lineCount * 10 / 2;
                    }

                    int slide = 0;
                    // The panel slides up from the bottom at 20 pixels per frame; on frame 5 it
                    // sits at 108.
                    if (timer < 10) slide = 208 - 20 * timer;

                    SpriteRenderer.drawSprite(23, 0, slide, 0);
                    if (phase == 4) SpriteRenderer.drawSprite(trackIndex == trackIds.length - 1 ? 24 : 22, 2, slide + 20, 0);

                    if (timer < 10) break;

                    // Frames 10 to 29 move sprites 174 to 177 across at 20 pixels per frame from x
                    // -104, trailing a line. Frames 30 to 39 open the menu panel evenly around row
                    // 140 until it spans 88 to 192 at frame 40.
                    if (timer < 30)
                    {
                        SpriteRenderer.drawSprite(174 + timer / 2 % 4, 20 * (timer - 10) - 104, 140, 0);
                        g.setColor(31, 37, 22);
                        g.fillRect(0, 140, 20 * (timer - 10) - 104, 1);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 139, 20 * (timer - 10) - 104, 1);
                        g.fillRect(0, 141, 20 * (timer - 10) - 104, 1);
                    }
                    else if (timer < 40) Menu.drawPanel(g, 140 - 104 * (timer - 30) / 10 / 2, 1 + 104 * (timer - 30) / 10);

                    else if (timer <= 99999999)
                    {
                        // From frame 40 the text reveals at 2 per frame and the icon eases in;
                        // handleInput's jump to 49999999 makes the reveal complete at once.
                        Menu.drawPanel(g, 88, 104);

                        SpriteRenderer.drawWrappedText(g, 1, resultTextIds, 10, textY, 208 - SpriteRenderer.spriteDrawTable[187][3], 10, 16, (timer - 40) * 2);

                        int iconY = 192 - SpriteRenderer.spriteDrawTable[187][4] - 1;
                        int restX = 208 - SpriteRenderer.spriteDrawTable[187][3];
                        int startX = 208 + SpriteRenderer.spriteDrawTable[187][3];

                        // laneX[0] is borrowed as the icon's x. It starts one icon width past the
                        // right edge and moves a third of the remaining distance each frame,
                        // truncated. For a 20-pixel icon it goes 228, 215, 206 and so on, stopping
                        // at restX + 2, which the -2 in the draw offsets; handleInput sets the
                        // same value when skipping.
                        if (timer == 40) laneX[0] = startX;
                        if (timer > 40) laneX[0] += (restX - laneX[0]) / 3;

                        SpriteRenderer.drawSprite(187, laneX[0] - 2, iconY, 0);

                        // The loss screen draws overlay 192; the win screen draws 189 and 190.
                        if (phase == 5)
                        {
                            SpriteRenderer.drawSprite(192, laneX[0] - 2, iconY, 0);
                        }
                        else
                        {
                            SpriteRenderer.drawSprite(189, laneX[0] - 2, iconY, 0);
                            SpriteRenderer.drawSprite(190, laneX[0] - 2, iconY, 0);
                        }
                    }

                    else
                    {
                        if (phase == 5) Menu.draw(g);
                    }

                    break;

                case 6:

                    g.setColor(130, 151, 76);
                    g.fillRect(0, 0, 208, 208);

                    if (timer < 50) SpriteRenderer.drawSprite(27, 0, 0, 0);
                    else SpriteRenderer.drawSprite(27, 0, 0, 1);

                    for (int i = 0; i < 2; i++) SpriteRenderer.addParticle(104 + GameCanvas.random.nextInt() % 104, -20 + GameCanvas.random.nextInt() % 15, (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 46, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));

                    SpriteRenderer.drawParticles(g, 1);

                    // timer is also incremented here, on top of update's increment. After frame 50
                    // the title block scrolls up from y = 258 - timer.
                    if (timer++ > 50) SpriteRenderer.drawWrappedText(g, 0, titleIds[0], 20, 208 - (timer - 50), 167, 26, 0, -1);

                    break;

                default:
                    break;
            }

            if (fadeIn > 0)
            {
                g.setColor(0);

                for (int i = 0; i < 6; i++) g.fillRect(0, 34 * i, 208, 34 - fadeIn * 3 + i * 4);
            }

            if (fadeOut > 0)
            {
                g.setColor(0);

                for (int i = 0; i < 6; i++) g.fillRect(0, 34 * i, 208, fadeOut * 3 + i * 4);
            }
        }

        painted = true;
    }

    /**
     * Draws the race back to front: sky and parallax layers, ground, background figure, back
     * obstacles and lines, racer ground sprites, front obstacles, racers in depth order,
     * particles, then the HUD and the stage texts.
     */
    private void paintRace(Graphics g)
    {
        // + binds before >>, so this is (distance + prevDistance) >> 4, in pixels.
        int scroll = distance + prevDistance >> 4;
        int offsetY = cameraY >> 4;

        // With a menu open, the panel and menu are drawn first. From subState 3 on, the race is
        // not drawn at all.
        if (subState > 0)
        {
            g.setColor(0);
            g.fillRect(0, 52, 208, 121);
            g.setColor(143, 194, 104);
            g.fillRect(0, 52, 208, 1);
            g.fillRect(0, 173, 208, 1);

            Menu.draw(g);

            if (subState > 2) return;
        }

        g.setColor(skyColors[trackInfo[trackIndex][0] - 17]);
        g.fillRect(0, 69, 208, 52);

        // The sky sprite repeats every 176 pixels at a tenth of the scroll, with three copies to
        // cover 208 pixels, and moves by two thirds of the camera shift.
        int skyX = scroll / 10 % 176;
        int skyY = offsetY * 2 / 3 - 4;

        SpriteRenderer.drawSprite(trackInfo[trackIndex][0] + 74, -skyX, skyY, 0);
        SpriteRenderer.drawSprite(trackInfo[trackIndex][0] + 74, -skyX + 176, skyY, 0);
        SpriteRenderer.drawSprite(trackInfo[trackIndex][0] + 74, -skyX + 176 + 176, skyY, 0);

        short ground = obstacleSprites[themeIndex][0];

        // Hills scroll at a fifth of the speed with a 352-pixel period, two sprites alternating
        // 176 apart.
        int hillX = scroll / 5 % 352;

        SpriteRenderer.drawSprite(variantData[variant][3], 0 - hillX, 208 - SpriteRenderer.spriteDrawTable[ground][4] + offsetY, 0);
        SpriteRenderer.drawSprite(variantData[variant][1], 176 - hillX, 208 - SpriteRenderer.spriteDrawTable[ground][4] + offsetY, 0);
        SpriteRenderer.drawSprite(variantData[variant][3], 352 - hillX, 208 - SpriteRenderer.spriteDrawTable[ground][4] + offsetY, 0);
        SpriteRenderer.drawSprite(variantData[variant][1], 528 - hillX, 208 - SpriteRenderer.spriteDrawTable[ground][4] + offsetY, 0);

        // Ground tiles move at the full scroll speed.
        for (int k = 0; k < 4; k++) SpriteRenderer.drawSprite(ground, 0 - scroll % groundWidth + k * groundWidth, 208 + offsetY, 0);

        SpriteRenderer.drawSprite(figureSprites[figurePairs[variant][figureChoice]][1], figureX - scroll / 2, 208 - SpriteRenderer.spriteDrawTable[ground][4] + offsetY, 0);

        // Once the figure is 150 pixels past the left edge, it reappears 209 to 623 pixels right
        // of the screen's left edge, possibly as the other figure.
        if (figureX - scroll / 2 < -150)
        {
            figureX = scroll / 2 + 208 + 208 + GameCanvas.random.nextInt() % 208;
            figureChoice = 0;
            if (GameCanvas.random.nextInt() % 6 < 2) figureChoice = 1;
        }

        if (mode == 0)
        {
            // Track strip at row 100 in the normal mode, tiled at full speed.
            for (int k = 0; k < 4; k++) SpriteRenderer.drawSprite(97, -((distance >> 4) % groundWidth) + k * groundWidth, 100 + offsetY, 0);
        }

        if (eventIndex < trackEvents[trackIndex].length)
        {
            for (int e = eventIndex; e < trackEvents[trackIndex].length && eventPositions[trackIndex][e] >> 4 <= (distance >> 4) + 208 + 50; e++)
            {
                // Back pass, drawn before the racers: second-type 5 pieces at +300, type 4
                // obstacles, the start line on the first lap and the finish line on the last.
                if (trackEvents[trackIndex][e][1] == 5) { eventSprite = obstacleSprites[themeIndex][trackEvents[trackIndex][e][1]]; drawObstacle(e, eventPositions[trackIndex][e] - distance + 300 >> 4); }

                if (trackEvents[trackIndex][e][0] == 4) { eventSprite = obstacleSprites[themeIndex][trackEvents[trackIndex][e][0]]; drawObstacle(e, eventPositions[trackIndex][e] - distance >> 4); }
                else if (trackEvents[trackIndex][e][0] == 7 && lap == 0 || trackEvents[trackIndex][e][0] == 6 && lap == lapCount - 1)
                {
                    g.setColor(16777215);
                    g.fillRect(eventPositions[trackIndex][e] - distance >> 4, 2080 + cameraY >> 4, 3, groundWidth);

                    SpriteRenderer.drawSprite(20, eventPositions[trackIndex][e] - distance >> 4, 2080 + cameraY >> 4, 0);
                }
            }
        }

        // Ground-level body sprites for all racers, without the jump height.
        for (int i = 0; i < playerCount; i++) SpriteRenderer.drawSprite(kindSpritesBase[laneKind[i]][frameIndex[i]], laneX[i] - distance >> 4, laneY[i] + cameraY >> 4, 0);

        if (eventIndex < trackEvents[trackIndex].length)
        {
            // Front pass: types 1 to 3 and second types other than 0 and 5, drawn after the ground
            // sprites but before the racers' bodies.
            for (int e = eventIndex; e < trackEvents[trackIndex].length && eventPositions[trackIndex][e] >> 4 <= (distance >> 4) + 208 + 50; e++)
            {
                if (trackEvents[trackIndex][e][0] < 4)
                {
                    eventSprite = obstacleSprites[themeIndex][trackEvents[trackIndex][e][0]];
                    drawObstacle(e, eventPositions[trackIndex][e] - distance >> 4);
                }

                if (trackEvents[trackIndex][e][1] != 5 && trackEvents[trackIndex][e][1] != 0)
                {
                    eventSprite = obstacleSprites[themeIndex][trackEvents[trackIndex][e][1]];
                    drawObstacle(e, eventPositions[trackIndex][e] - distance + 300 >> 4);
                }
            }
        }

        // draw order by lane depth
        for (int i = 0; i < playerCount; i++) { drawOrder[0][i] = laneY[drawOrder[1][i]]; }

        // Adjacent swaps move larger laneY values toward index 0, and the index list is kept
        // between frames. The loop below draws from the last index down, so racers lower on screen
        // are drawn later and overlap those above.
        for (int i = 0; i < playerCount - 1; i++)
        {
            for (int j = 0; j + i < playerCount - 1; j++)
            {
                if (drawOrder[0][j + i] < drawOrder[0][j + i + 1])
                {
                    int temp = drawOrder[0][j + i];
                    drawOrder[0][j + i] = drawOrder[0][j + i + 1];
                    drawOrder[0][j + i + 1] = temp;

                    temp = drawOrder[1][j + i];
                    drawOrder[1][j + i] = drawOrder[1][j + i + 1];
                    drawOrder[1][j + i + 1] = temp;
                }
            }
        }

        for (int i = playerCount - 1; i >= 0; i--)
        {
            int racer = drawOrder[1][i];

            // The player uses draw flag 0; rivals alternate between flags 1 and 2 by index parity.
            if (racer == 0)
            {
                SpriteRenderer.drawSprite(kindSprites[laneKind[racer]][frameIndex[racer]], laneX[racer] - distance >> 4, laneY[racer] + cameraY + laneMotion[1][racer] >> 4, 0);
                SpriteRenderer.drawSprite(kindSpritesAlt[laneKind[racer]][frameIndex[racer]], laneX[racer] - distance >> 4, laneY[racer] + cameraY + laneMotion[1][racer] >> 4, 0);
            }
            else
            {
                SpriteRenderer.drawSprite(kindSprites[laneKind[racer]][frameIndex[racer]], laneX[racer] - distance >> 4, laneY[racer] + cameraY + laneMotion[1][racer] >> 4, 1 + racer % 2);
                SpriteRenderer.drawSprite(kindSpritesAlt[laneKind[racer]][frameIndex[racer]], laneX[racer] - distance >> 4, laneY[racer] + cameraY + laneMotion[1][racer] >> 4, 1 + racer % 2);
            }

            // Dust count is speed / 84, giving 2 at 200 and 3 at 252. It is spawned only on
            // running frame 0, behind the racer.
            int dustCount = laneSpeed[racer] / (trackLimits[1] / 3);

            if (laneKind[racer] == 1 && frameIndex[racer] == 0)
            {
                for (int k = 0; k < dustCount; k++) { SpriteRenderer.addParticle((laneX[racer] >> 4) - 13 - 13, (laneY[racer] >> 4) - 6, (byte) -(GameCanvas.random.nextInt() % 2), (byte) -(4 - GameCanvas.random.nextInt() % 2), (byte) 1, (byte) 1, (byte) (dustCount - GameCanvas.random.nextInt() % 2), (byte) (dustCount - GameCanvas.random.nextInt() % 2), (byte) (2 + dustCount), 12294451); }
            }
        }

        // Backdrop 19 adds eight particles per frame just above the top edge.
        if (trackInfo[trackIndex][0] == 19)
        {
            for (int i = 0; i < 4; i++)
            {
                SpriteRenderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 416, -20 + GameCanvas.random.nextInt() % 15, (byte) 0, (byte) 18, (byte) 0, (byte) 0, (byte) 1, (byte) 4, (byte) 11, 12961478);
                SpriteRenderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 416, -20 + GameCanvas.random.nextInt() % 15, (byte) 0, (byte) 16, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) 11, 12632319);
            }
        }

        SpriteRenderer.drawParticles(g, 2);

        g.setColor(0);
        g.fillRect(14, 10, 119, 13);
        g.setColor(230, 180, 24);
        // The progress bar is 119 pixels split evenly across laps. On the second of 2 laps at half
        // the track, it fills 119 * 0.5 / 2 = 29, plus 59, for 88. It shows full once finished.
        if (stage == 4) g.fillRect(14, 10, 119, 13);
        else g.fillRect(14, 10, laneX[0] * 119 / trackLength / lapCount + 119 / lapCount * lap, 13);

        SpriteRenderer.drawSprite(98, 4, 2, 0);
        SpriteRenderer.drawSprite(158, 4, 29, 0);

        int lifeSlot;
        // One icon per remaining life. lifeSlot ends equal to lives[0], the slot of the life just
        // lost, where the blinking icon goes.
        for (lifeSlot = 0; lifeSlot < lives[0]; lifeSlot++) SpriteRenderer.drawSprite(84, 139 + 23 * lifeSlot, 27, 0);

        if (hitFlash > 0)
        {
            if (hitFlash % 10 > 2)
            {
                SpriteRenderer.drawSprite(84, 139 + 23 * lifeSlot, 27, 0);

                // The hit text is left out on the finish approach and outside racing.
                if (trackEvents[trackIndex][eventIndex][0] != 6 && stage == 3)
                {
                    SpriteRenderer.drawText(g, 0, Main.texts[105 + stringBase], 104, 94, 0, 9);

                    if (hitMessage) SpriteRenderer.drawText(g, 0, Main.texts[114 + stringBase], 104, 94, 0, 5);
                }
            }

            hitFlash--;
        }

        // Speed bar: a 4-pixel segment every 5 pixels up to laneSpeed * 91 / 252, with colour
        // shifting along the bar. The usual running speed of 216 fills 78 pixels, 16 segments.
        for (int q = 0; q < laneSpeed[0] * 91 / trackLimits[1] && 5 + q < 91; q += 5) { g.setColor(210 + q / 3, 225 - q * 2, 0); g.fillRect(5 + q + 1, 31, 4, 5); }

        // White mark starting at x 86, 11 pixels wide (32 * 91 / 252), over the top of the speed
        // range. It is hidden once finished and on the final lap's finish approach.
        if (stage != 4 && (lap != lapCount - 1 || trackEvents[trackIndex][eventIndex][0] != 6)) { g.setColor(255, 255, 255); g.fillRect(96 - capMargin * 91 / trackLimits[1] + 1, 30, capMargin * 91 / trackLimits[1], 7); }

        SpriteRenderer.drawText(g, 0, (new StringBuffer()).append(rank).append("/").append(playerCount).toString(), 190, 7, 0, 1);

        // The jump meter shows from charge 14 (two ticks held) and changes colour above 39 and at
        // the full 79. Its fill is (sprite height - 1) * charge / 79.
        if (laneMotion[2][0] > 7)
        {
            g.setColor(16772608);

            if (laneMotion[2][0] > 39) g.setColor(16755200);
            if (laneMotion[2][0] == 79) g.setColor(16711680);

            int meterX = 208 - markerWidth - markerWidth / 3 + 1 + SpriteRenderer.spriteDrawTable[152][3];
            int fill = (SpriteRenderer.spriteDrawTable[152][4] - 1) * laneMotion[2][0] / 79;

            g.fillRect(meterX, markerTop + SpriteRenderer.spriteDrawTable[152][4] - 1 - fill, 4, fill);

            g.setColor(16777215);

            g.fillRect(meterX - 1, markerTop, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            g.fillRect(meterX + 4, markerTop, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);

            g.fillRect(meterX, markerTop - 1, 4, 1);
            g.fillRect(meterX, markerTop + SpriteRenderer.spriteDrawTable[152][4] - 1, 4, 1);
        }

        // The upcoming-event marker shows while the next event lies less than 7910 units beyond
        // the right screen edge (distance + 3328, 208 pixels in). Once the event reaches that
        // edge, the marker moves on to the following event. Finish events draw no marker.
        if (nextDrawEvent < trackEvents[trackIndex].length && eventPositions[trackIndex][nextDrawEvent] - distance - 3328 < 7910)
        {
            if (trackEvents[trackIndex][nextDrawEvent][0] != 6) drawMarker(g, trackEvents[trackIndex][nextDrawEvent][0], trackEvents[trackIndex][nextDrawEvent][1]);

            if (eventPositions[trackIndex][nextDrawEvent] < distance + 3328) nextDrawEvent++;
        }

        switch (stage)
        {
            case 2: //race start

                // Tutorial section 0: a message appears once its start time has passed.
                // currentTextRenderPos is 0 on the first frame, so the box and the flashing
                // highlight are drawn from the second frame on.
                if (mode == 2 && sectionIndex == 0)
                {
                    if (tutorialTimer > sectionRects[sectionIndex][segmentIndex][timeIndex] * 15)
                    {
                        if (currentTextRenderPos > 0)
                        {
                            if (sectionRects[sectionIndex][segmentIndex][rectX] != 0)
                            {
                                g.setColor(Main.ms_iFrame % 7 < 1 ? 16777215 : 16711680);

                                int left = sectionRects[sectionIndex][segmentIndex][rectX];
                                int topY = sectionRects[sectionIndex][segmentIndex][rectY];
                                int width = sectionRects[sectionIndex][segmentIndex][rectW];
                                int height = sectionRects[sectionIndex][segmentIndex][rectH];

                                g.drawRect(left, topY, width, height);
                                g.drawRect(left - 1, topY - 1, width + 2, height + 2);

                                g.fillRect(left - width / 10, topY + height / 2 - 1, width / 5, 2);
                                g.fillRect(left + width - width / 10, topY + height / 2 - 1, width / 5, 2);

                                g.fillRect(left + width / 2, topY - height / 10, 2, height / 5);
                                g.fillRect(left + width / 2, topY + height - height / 10, 2, height / 5);

                                g.fillRect(left + width / 2 - 1, topY + height / 2 - 1, 3, 3);
                            }

                            g.setColor(0);
                            g.fillRect(9, 49, 187, SpriteRenderer.lineCount * 10 + 4);
                            g.setColor(13421772);
                            g.drawRect(9, 49, 187, SpriteRenderer.lineCount * 10 + 4);
                        }

                        currentTextRenderPos++;
                        SpriteRenderer.drawWrappedText(g, 1, sectionTexts[sectionIndex][segmentIndex], 13, 51, 182, 10, 0, currentTextRenderPos * 2);
                    }

                    int iconY = 208 - SpriteRenderer.spriteDrawTable[187][4];
                    SpriteRenderer.drawSprite(187, 208 - SpriteRenderer.spriteDrawTable[187][3], iconY, 0);

                    return;
                }

                if (mode == 2 && sectionIndex == 1)
                {
                    int iconY = 208 - SpriteRenderer.spriteDrawTable[187][4];
                    SpriteRenderer.drawSprite(187, 208 - SpriteRenderer.spriteDrawTable[187][3] + stageTimer * 4, iconY, 0);
                }

                g.setColor(16777215);
                // Countdown: string 27 blinks until tick 35, then two copies of string 28 close in
                // from ±200 pixels and meet at the centre on tick 45.
                if (stageTimer < 35) { if (stageTimer % 15 > 3) { SpriteRenderer.drawText(g, 0, Main.texts[27 + stringBase], 104, 94, 0, 9); } }
                else
                {
                    SpriteRenderer.drawText(g, 0, Main.texts[28 + stringBase], 104 - (45 - stageTimer) * 20, 94, 0, 9);
                    SpriteRenderer.drawText(g, 0, Main.texts[28 + stringBase], 104 + (45 - stageTimer) * 20, 94, 0, 9);
                }

                int arrowX = 69;

                // The start arrow beside the player's row bobs 4 pixels on a 15-frame cycle.
                if (Main.ms_iFrame % 15 < 7) arrowX -= 4;

                for (int i = 0; i < 4; i++) g.fillRect(arrowX + i, (laneY[0] >> 4) - i - 4 - 17, 1, (i + 1) * 2);

                SpriteRenderer.drawText(g, 0, Main.texts[75 + stringBase], 79, (laneY[0] >> 4) - 17, 0, 8);

                break;

            case 3: //race

                // Shows the tutorial section 1 message while the camera is past its trigger.
                if (mode == 2 && distance > sectionRects[sectionIndex][segmentIndex][timeIndex] && tutorialTimer < sectionRects[sectionIndex][segmentIndex][durationIndex] * 15)
                {
                    if (currentTextRenderPos > 0)
                    {
                        g.setColor(0);
                        g.fillRect(10, 50, 186, SpriteRenderer.lineCount * 10 + 2);
                        g.setColor(13421772);
                        g.drawRect(10, 50, 186, SpriteRenderer.lineCount * 10 + 2);
                    }

                    currentTextRenderPos++;
                    SpriteRenderer.drawWrappedText(g, 1, sectionTexts[sectionIndex][segmentIndex], 13, 51, 182, 10, 0, currentTextRenderPos * 2);
                }

                // First 45 race ticks: one flash frame, then string 28 blinking.
                if (stageTimer < 45)
                {
                    if (stageTimer == 1) { g.setColor(16777215); g.fillRect(0, 0, 208, 208); }

                    if (stageTimer % 7 < 5) SpriteRenderer.drawText(g, 0, Main.texts[28 + stringBase], 104, 94, 0, 9);
                }

                // Finish approach on the final lap: copies of string 76 slide together over 10
                // frames, then a flash, then the text jitters by up to ±6 pixels (207 / 32).
                if (trackEvents[trackIndex][eventIndex][0] == 6 && lap == lapCount - 1)
                {
                    endTimer++;

                    if (endTimer == 10) { g.setColor(16777215); g.fillRect(0, 0, 208, 208); }

                    if (endTimer < 10)
                    {
                        SpriteRenderer.drawText(g, 0, Main.texts[76 + stringBase], 104 - (10 - endTimer) * 20, 94, 0, 9);
                        SpriteRenderer.drawText(g, 0, Main.texts[76 + stringBase], 104 + (10 - endTimer) * 20, 94, 0, 9);
                    }
                    else
                    {
                        int shakeX = GameCanvas.random.nextInt() % 208 / 32;
                        int shakeY = GameCanvas.random.nextInt() % 208 / 32;

                        SpriteRenderer.drawText(g, 0, Main.texts[76 + stringBase], 104 + shakeX, 94 + shakeY, 0, 9);
                    }
                }

                break;

            case 4: //finish

                if (mode == 2)
                {
                    if (stageTimer > 0)
                    {
                        g.setColor(0);
                        g.fillRect(10, 50, 186, SpriteRenderer.lineCount * 10 + 2);
                        g.setColor(13421772);
                        g.drawRect(10, 50, 186, SpriteRenderer.lineCount * 10 + 2);
                    }

                    // The tutorial shows its section's last message during the finish.
                    SpriteRenderer.drawWrappedText(g, 1, sectionTexts[sectionIndex][sectionTexts[sectionIndex].length - 1], 13, 51, 182, 10, 0, stageTimer * 2);
                }

                if (stageTimer == 1)
                {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 208, 208);
                }

                if (stageTimer < 45 && mode != 2 && stageTimer % 7 < 5) SpriteRenderer.drawText(g, 0, Main.texts[26 + stringBase], 104, 94, 0, 9);

                break;

            case 5: //game over

                if (stageTimer % 15 > 3) SpriteRenderer.drawText(g, 0, Main.texts[25 + stringBase], 104, 94, 0, 9);

                break;

            default:
                break;
        }
    }

    /**
     * Key handling per phase, ignored while either fade runs.
     */
    public final void handleInput()
    {
        if (fadeIn > 0 || fadeOut > 0) return;

        switch (phase)
        {
            case 1:

                if (subState == 0)
                {
                    // hidden key sequence that skips to the next track
                    if (skipKeyStep < 2 && Main.isKeyPressed(0, true)) skipKeyStep++;
                    if (skipKeyStep >= 2 && skipKeyStep < 4 && Main.isKeyPressed(1, true)) skipKeyStep++;
                    if ((skipKeyStep == 4 || skipKeyStep == 6) && Main.isKeyPressed(2, true)) skipKeyStep++;
                    if ((skipKeyStep == 5 || skipKeyStep == 7) && Main.isKeyPressed(3, true)) skipKeyStep++;

                    // Full sequence: key 0 twice, key 1 twice, then keys 2, 3, 2, 3; the final
                    // track has no next track to skip to.
                    if (skipKeyStep == 8)
                    {
                        skipKeyStep = 0;
                        if (trackIndex < trackIds.length - 1) begin(1);
                    }
                }

                if (subState > 0)
                {
                    Menu.update();
                    // Key 5 closes the pause menu; entry 0 leaves to MenuMode(4), and entry 1
                    // resumes.
                    if (Main.isKeyPressed(5, true))
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        subState = 0;
                        return;
                    }

                    if (Menu.selected)
                    {
                        if (Menu.selectedIndex == 0)
                        {
                            GameCanvas.releasePlayer();
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuMode(4));
                            painted = false;
                            return;
                        }

                        if (Menu.selectedIndex == 1)
                        {
                            GameCanvas.bottomEffectIndex = 1;
                            GameCanvas.rightEffectIndex = 4;
                            subState = 0;
                            return;
                        }
                    }

                    return;
                }

                // Key 4 first completes the description reveal by moving timer to the text length;
                // only once timer has reached half that length does it open the summary.
                if (Main.isKeyPressed(4, true))
                {
                    if (timer < Main.texts[descriptionIds[trackIndex][0]].length() / 2)
                    {
                        timer = Main.texts[descriptionIds[trackIndex][0]].length();
                        return;
                    }

                    painted = false;
                    begin(2);
                }
                else if (Main.isKeyPressed(5, true))
                {
                    // Key 5 opens the pause menu; with subState above 0, update freezes timer.
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[103 + stringBase], (short) 104, (short) 104, 1);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
                    subState = 1;
                }

                break;

            case 2:

                // The menu reacts only once the phase's timer has passed 5.
                if (subState > 0 && timer > 5)
                {
                    Menu.update();
                    if (Main.isKeyPressed(5, true))
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        subState = 0;
                    }

                    if (Menu.selected)
                    {
                        if (Menu.selectedIndex == 0)
                        {
                            GameCanvas.releasePlayer();
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuMode(4));
                            painted = false;
                            return;
                        }

                        if (Menu.selectedIndex == 1)
                        {
                            GameCanvas.bottomEffectIndex = 1;
                            GameCanvas.rightEffectIndex = 4;
                            subState = 0;
                            return;
                        }
                    }

                    return;
                }

                // Key 4 starts the race; key 5 opens the menu only once timer has passed 5, as
                // timer stays frozen while it is open.
                if (Main.isKeyPressed(4, true))
                {
                    begin(3);
                }
                else if (timer > 5 && Main.isKeyPressed(5, true))
                {
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[103 + stringBase], (short) 104, (short) 104, 1);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
                    subState = 1;
                }

                break;

            case 3:

                // Tutorial keys in section 0: key 4 first shows a pending message at once, then
                // completes a partial reveal (length / 2, because the reveal amount is doubled),
                // then moves to the next message, with tutorialTimer set to that message's start
                // time so it appears on the next frame.
                if (mode == 2 && subState == 0)
                {
                    if (sectionIndex == 0 && Main.isKeyPressed(4, true))
                    {
                        if (tutorialTimer < sectionRects[sectionIndex][segmentIndex][timeIndex] * 15)
                        {
                            tutorialTimer = sectionRects[sectionIndex][segmentIndex][timeIndex] * 15;
                            currentTextRenderPos = 100;
                        }
                        else if (segmentIndex < sectionRects[sectionIndex].length - 1)
                        {
                            if (currentTextRenderPos < Main.texts[sectionTexts[sectionIndex][segmentIndex][0]].length() / 2)
                            {
                                currentTextRenderPos = Main.texts[sectionTexts[sectionIndex][segmentIndex][0]].length() / 2;
                            }
                            else
                            {
                                segmentIndex++;
                                tutorialTimer = sectionRects[sectionIndex][segmentIndex][timeIndex] * 15;
                                currentTextRenderPos = 0;
                            }
                        }
                        else
                        {
                            currentTextRenderPos = 0;
                            tutorialTimer = 0;
                            segmentIndex = 0;
                            sectionIndex++;

                            GameCanvas.bottomEffectIndex = 0;
                        }
                    }

                    // In section 1, key 4 first completes a message's reveal, then dismisses it,
                    // which lets updateRace continue.
                    if (sectionIndex == 1 && currentTextRenderPos > 0 && Main.isKeyPressed(4, true))
                    {
                        if (currentTextRenderPos < Main.texts[sectionTexts[sectionIndex][segmentIndex][0]].length() / 2)
                        {
                            currentTextRenderPos = Main.texts[sectionTexts[sectionIndex][segmentIndex][0]].length() / 2;
                        }
                        else
                        {
                            tutorialTimer = 0;
                            currentTextRenderPos = 0;
                            segmentIndex++;
                            GameCanvas.bottomEffectIndex = 0;
                        }
                    }
                }

                // Key 5 toggles the pause menu; the tutorial keys above are handled first.
                if (Main.isKeyPressed(5, true))
                {
                    if (subState > 0)
                    {
                        subState = 0;
                        GameCanvas.bottomEffectIndex = 0;
                        GameCanvas.rightEffectIndex = 4;
                    }
                    else
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;

                        // The menu has 4 entries plus the optional one: resume, restart, volume,
                        // the optional entry, quit. The last two indexes therefore shift with
                        // GameCanvas.feedbackEnabled.
                        MenuMode.menuItemCount = 3;
                        MenuMode.menuItemCount++;
                        if (GameCanvas.feedbackEnabled) MenuMode.menuItemCount++;

                        byte[][] items = new byte[MenuMode.menuItemCount][];
                        items[0] = pauseMenuLabels[0];
                        items[1] = pauseMenuLabels[1];
                        items[2] = pauseMenuLabels[2];

                        if (GameCanvas.feedbackEnabled) items[MenuMode.menuItemCount - 2] = pauseMenuLabels[3];

                        items[MenuMode.menuItemCount - 1] = pauseMenuLabels[4];

                        Menu.open(items, Main.texts[14 + stringBase], (short) 104, (short) 120, 0);

                        // The volume entry's state is 3 - GameCanvas.volumeIndex, or 3 when sound
                        // is off; the handler below maps it back.
                        if (GameCanvas.soundEnabled) Menu.setOption(2, 3 - GameCanvas.volumeIndex);
                        else Menu.setOption(2, 3);

                        if (GameCanvas.feedbackEnabled) Menu.setOption(MenuMode.menuItemCount - 2, GameCanvas.vibrateEnabled ? 0 : 1);

                        subState = 1;
                    }
                }

                if (subState > 0)
                {
                    Menu.update();

                    if (Menu.confirmed)
                    {
                        if (Menu.selectedIndex == 2)
                        {
                            // States 0 to 2 give volume 3 to 1; state 3 turns sound off.
                            if (Menu.optionValues[2] == 0)
                            {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 3;
                            }
                            else if (Menu.optionValues[2] == 1)
                            {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 2;
                            }
                            else if (Menu.optionValues[2] == 2)
                            {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 1;
                            }
                            else if (Menu.optionValues[2] == 3) { GameCanvas.soundEnabled = false; }
                        }

                        if (GameCanvas.feedbackEnabled && Menu.selectedIndex == MenuMode.menuItemCount - 2)
                        {
                            if (GameCanvas.vibrateEnabled)
                            {
                                GameCanvas.vibrateEnabled = false;
                                return;
                            }

                            GameCanvas.vibrateEnabled = true;
                            GameCanvas.vibrate();
                            return;
                        }

                        return;
                    }

                    if (Menu.selected)
                    {
                        if (Menu.selectedIndex == 0)
                        {
                            subState = 0;
                            GameCanvas.bottomEffectIndex = 0;
                            GameCanvas.rightEffectIndex = 4;
                        }

                        // Restart clears the tutorial progress and timer, then rebuilds the race
                        // on the same track.
                        if (Menu.selectedIndex == 1)
                        {
                            subState = 0;
                            segmentIndex = 0;
                            sectionIndex = 0;
                            tutorialTimer = 0;
                            currentTextRenderPos = 0;

                            timer = 0;

                            begin(3);
                        }

                        if (Menu.selectedIndex == MenuMode.menuItemCount - 1)
                        {
                            SpriteRenderer.showProgress = true;
                            Main.StartMode(new MenuMode(4));
                            painted = false;
                            return;
                        }
                    }
                }

                break;

            case 4:

                // The first 10 frames ignore keys while the panel slides in.
                if (timer <= 10) break;

                if (Main.isKeyPressed(4, true))
                {
                    // The first key 4 completes the reveal and parks the icon at rest; the next
                    // starts the fade-out, which update turns into the next phase.
                    if (timer < 49999999)
                    {
                        if (timer > 10)
                        {
                            timer = 49999999;
                            laneX[0] = 208 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                        }

                        break;
                    }

                    fadeOut++;
                }

                break;

            case 5:

                if (timer <= 10) break;

                // The first key skips the reveal. The second opens the retry menu and sets timer
                // to 100000000, above the 99999999 limit used here and in paint, so later keys go
                // to the menu.
                if (timer <= 99999999)
                {
                    if (timer < 49999999)
                    {
                        timer = 49999999;
                        laneX[0] = 208 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                    }
                    else
                    {
                        timer = 100000000;

                        Menu.open(MenuMode.menuItemTable[7], Main.texts[16 + stringBase], (short) 104, (short) 156, 0);

                        GameCanvas.clearKeyStates();
                        Menu.selected = false;
                    }
                }
                else
                {
                    Menu.update();

                    if (Menu.selected)
                    {
                        // Entry 0 retries the same track, because begin(3) keeps trackIndex; any
                        // other entry fades out to MenuMode(4).
                        if (Menu.selectedIndex == 0)
                        {
                            begin(3);
                            break;
                        }

                        fadeOut++;
                    }
                }

                break;

            case 6:

                if (Main.isKeyPressed(4, true)) fadeOut++;

                break;

            default:
                break;
        }
    }

    /**
     * Player control, active only while racing and running, so charging or steering mid-jump or
     * after a hit does nothing.
     */
    private void handlePlayerInput()
    {
        if (stage != 3) return;

        if (laneKind[0] == 1)
        {
            // Holding key 8 charges the jump by 7 per tick, up to 79, and brakes by 4, plus 4 more
            // on even frames.
            if (GameCanvas.consumeGameAction(8, false))
            {
                ticks = 0;
                laneMotion[2][0] += 7;
                laneSpeed[0] -= 4;

                if (Main.ms_iFrame % 2 == 0) laneSpeed[0] -= 4;

                if (laneMotion[2][0] > 79) laneMotion[2][0] = 79;
            }
            else if (laneMotion[2][0] > 0)
            {
                // release the charged jump
                nextKind[0] = 2;
                // Releasing launches with velocity -min(79, 15 + charge): one tick held gives -22,
                // three give -36, and ten or more reach the -79 cap.
                laneMotion[0][0] = -Math.min(79, 15 + laneMotion[2][0]);
                laneMotion[2][0] = 0;
            }

            // Keys 0 and 1 push drift up or down by 62, but only while it is within ±36, which
            // keeps drift within ±98.
            if (Main.isKeyPressed(0, false) && laneDrift[0] >= -36)
            {
                laneDrift[0] -= 62;
            }

            if (Main.isKeyPressed(1, false) && laneDrift[0] <= 36)
            {
                laneDrift[0] += 62;
            }

            // Key 2 brakes the same way charging does.
            if (Main.isKeyPressed(2, false))
            {
                laneSpeed[0] -= 4;
                if (Main.ms_iFrame % 2 == 0) laneSpeed[0] -= 4;
            }
        }
    }

    /**
     * Rival AI for one racer: accelerate on its periodic frames, jump at the current obstacle,
     * steer toward the side the upcoming event needs, and add random bursts of speed and steering.
     */
    private void updateRival(int i)
    {
        randomValue = GameCanvas.random.nextInt();

        // Rivals wait through the countdown; randomValue is still drawn first.
        if (stage == 2) return;

        switch (laneKind[i])
        {
            case 0:

                // A standing rival gets 30 of speed, which makes it running on the next tick.
                laneSpeed[i] += 30;
                break;

            case 1:

                if (Main.ms_iFrame % accelPeriods[1][i] < 2)
                {
                    // A rival ahead of the player lengthens its period, up to 12, when randomValue
                    // % 4 == 0; one behind shortens it, down to 4, when randomValue % 8 == 0.
                    // Leaders therefore accelerate less often and stragglers more often.
                    if (laneX[i] > laneX[0])
                    {
                        if (randomValue % 4 == 0)
                        {
                            accelPeriods[1][i]++;
                            if (accelPeriods[1][i] > 12) accelPeriods[1][i] = 12;
                        }
                    }
                    else if (laneX[i] < laneX[0] && randomValue % 8 == 0)
                    {
                        accelPeriods[1][i]--;

                        if (accelPeriods[1][i] < 4) accelPeriods[1][i] = 4;
                    }

                    // +30 per active frame, up to the cap.
                    if (laneSpeed[i] < trackLimits[finished[i]]) laneSpeed[i] += 30;

                    if (laneSpeed[i] > trackLimits[finished[i]]) laneSpeed[i] = trackLimits[finished[i]];
                }

                // jump over the coming obstacle
                if (eventIndex < trackEvents[trackIndex].length && trackEvents[trackIndex][eventIndex][0] < 6)
                {
                    targetOffset = 0;
                    if (trackEvents[trackIndex][eventIndex][0] == 4) targetOffset = 300;

                    // Jumps when its x three ticks ahead falls within the window around the target
                    // and it has not yet passed the target. At speed 200 with a target of 10000,
                    // that is laneX from 9181 to 9619.
                    if (Math.abs(laneX[i] + laneSpeed[i] * 3 - (eventPositions[trackIndex][eventIndex] + targetOffset)) < trackLimits[finished[i]] && laneX[i] < eventPositions[trackIndex][eventIndex] + targetOffset)
                    {
                        nextKind[i] = 2;
                        laneSpeed[i] -= 4;
                        laneMotion[0][i] = -52;
                        laneMotion[2][i] = 0;

                        // Types 2 and 3 need the higher -79 launch and cost another 4 of speed.
                        if (trackEvents[trackIndex][eventIndex][0] == 2 || trackEvents[trackIndex][eventIndex][1] == 2 || trackEvents[trackIndex][eventIndex][0] == 3 || trackEvents[trackIndex][eventIndex][1] == 3)
                        {
                            laneSpeed[i] -= 4;
                            laneMotion[0][i] = -79;
                        }

                        // A rival slowed below 60 gets 60 added.
                        if (laneSpeed[i] < 60) laneSpeed[i] += 60;
                    }
                }

                int burstModulus = 24;
                if (nextDrawEvent < trackEvents[trackIndex].length)
                {
                    // Steers by the marker event's side. Side 0 moves the rival above laneY 2705
                    // and side 2 below 2703, each with a speed boost of 4. Side 1 drifts it back
                    // toward its start row when randomValue % 24 == 4.
                    if (trackEvents[trackIndex][nextDrawEvent][2] == 0) { if (laneY[i] > 2705) { laneSpeed[i] += 4; if (laneDrift[i] >= -36) { laneDrift[i] -= 62; } } }
                    else if (trackEvents[trackIndex][nextDrawEvent][2] == 2) { if (laneY[i] < 2703) { laneSpeed[i] += 4; if (laneDrift[i] <= 36) { laneDrift[i] += 62; } } }
                    else if (laneY[i] < laneStartY[i]) { if (randomValue % 24 == 4) { laneDrift[i] += 62; } }
                    else { if (randomValue % 24 == 4) { laneDrift[i] -= 62; } }
                }

                // Rivals more than a screen ahead of the camera get a larger modulus, so the
                // random bursts below come less often; 416 pixels ahead gives 26.
                if (laneX[i] - distance >> 4 > 208) burstModulus = 24 + (laneX[i] - distance >> 4) / 208;

                // Remainders 0 and 1 add 4 of speed and steer up; remainders 2 and 3 add 4 and
                // steer down.
                if (randomValue % burstModulus == 0 || randomValue % burstModulus == 1)
                {
                    laneSpeed[i] += 4;

                    if (laneDrift[i] >= -36) { laneDrift[i] -= 62; }
                }
                else if (randomValue % burstModulus == 2 || randomValue % burstModulus == 3)
                {
                    laneSpeed[i] += 4;
                    if (laneDrift[i] <= 36) { laneDrift[i] += 62; }
                }
                break;

            default:

                break;
        }
    }

    /**
     * Draws the upcoming-event marker: a side arrow, a frame chosen by the harder type, a fill bar
     * and the type icons. type and secondType are the event's type and second type.
     */
    private void drawMarker(Graphics g, int type, int secondType)
    {
        int left = 208 - markerWidth - markerWidth / 3;
        int top = markerTop;

        // Arrow 172 for side 0 and 173 for side 2, bobbing 2 pixels every 5 frames.
        if (trackEvents[trackIndex][nextDrawEvent][2] == 0)
        {
            SpriteRenderer.drawSprite(172, left - SpriteRenderer.spriteDrawTable[172][3] - 1, top + timer % 10 / 5 * 2, 0);
        }
        else if (trackEvents[trackIndex][nextDrawEvent][2] == 2)
        {
            SpriteRenderer.drawSprite(173, left - SpriteRenderer.spriteDrawTable[172][3] - 1, top + timer % 10 / 5 * 2, 0);
        }

        // Frame 153 when either type is 3, else 152 when either is 2, else 151.
        SpriteRenderer.drawSprite(type != 3 && secondType != 3 ? (type != 2 && secondType != 2 ? 151 : 152) : 153, left, top, 0);

        g.setColor(0);
        // The fill grows as the event nears: (markerWidth - 4) minus remaining * (markerWidth - 4)
        // / 7910, where remaining = position - distance - 3328. With markerWidth at 44 and 3955
        // remaining, it is 40 - 20 = 20.
        g.fillRect(left + 1, top + markerY, markerWidth - 4 - (eventPositions[trackIndex][nextDrawEvent] - distance - 3328) * (markerWidth - 4) / 7910, 4);

        // One icon centred, or two at a third and two thirds of the width when a second type
        // exists.
        int iconX = left + markerWidth / (secondType == 0 ? 2 : 3);
        SpriteRenderer.drawSprite(markerIcons[type], iconX, top, 0);
        if (secondType != 0) SpriteRenderer.drawSprite(markerIcons[secondType], iconX + markerWidth / 3, top, 0);
    }

    /**
     * Stacks an obstacle's pieces at x position. frameOffsets for the event's side picks the
     * pieces, and each later piece's y grows by the height of sprite eventSprite + i.
     */
    private void drawObstacle(int event, int position)
    {
        int extra = 0;

        // Side 2 starts lower by the heights of pieces +1 and +2, less 4.
        if (trackEvents[trackIndex][event][2] == 2) extra = SpriteRenderer.spriteDrawTable[eventSprite + 1][4] - 4 + SpriteRenderer.spriteDrawTable[eventSprite + 2][4];

        for (int i = 0; i < frameOffsets[trackEvents[trackIndex][event][2]].length; i++)
        {
            SpriteRenderer.drawSprite(eventSprite + frameOffsets[trackEvents[trackIndex][event][2]][i], position, 208 + (cameraY >> 4) + extra, 0);
            extra += SpriteRenderer.spriteDrawTable[eventSprite + i][4];
        }
    }
}
