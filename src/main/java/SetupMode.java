/*
 * Runs a game mode made of six screens chosen by phase: 1 level intro with a route map, 2 level
 * statistics, 3 the race, 4 victory, 5 defeat and 6 a closing screen. setupPhase loads each
 * screen's sprites and texts and resets frameCount. Each frame, update advances timers and, in
 * phase 3, calls updateRace to move up to eight racers; paint draws the current phase and
 * handleInput reads keys. Nearly all state is static and shared by these methods. Per-lane arrays
 * use index 0 for the player, and positions are fixed point with four fractional bits, so ">> 4"
 * turns them into pixels. onShow must run before the others, because it sets level and phase.
 */
import javax.microedition.lcdui.Graphics;

// ─── Mode ─────────────────────────────────────────────────────────────────────

public final class SetupMode extends Modo {

    // ── Flags de menú y estado de la fase ────────────────────────────────────
    public static byte skipCodeStep = 0;
    /**
     * Values 1 and 2 are stepped up once per frame by update in phase 3, so renderRace still draws
     * the race for two frames after the pause menu opens; from 3 on, renderRace draws only the
     * menu.
     */
    public static int subState;              // >0 cuando hay un menú superpuesto
    /**
     * Offset added to every index into Main.texts that this mode reads, so texts for this mode are
     * addressed relative to it.
     */
    public static final byte TEXT_BASE = Main.textOffset;
    /**
     * Set only at the end of setupPhase, after that phase's sprites and texts are loaded: 1 intro,
     * 2 level data, 3 race, 4 victory, 5 defeat, 6 final screen.
     */
    public static int phase;                 // qué fase se está ejecutando
    /**
     * Also acts as the script clock for each screen: text reveal, slide-ins and menu timing
     * compare against it. Victory and defeat jump it to 49999999 and 100000000 as step markers.
     */
    public static int frameCount;            // contador de frames de la fase actual
    /**
     * paint draws nothing while this is false and sets it true at its end, so clearing it
     * blanks exactly one frame, for example right before a mode or phase change.
     */
    public static boolean canDraw = false;
    /**
     * Opening curtain: setupPhase raises it from 0, update counts it up to 35 and then back to 0,
     * and paint draws black bands that shrink as it grows.
     */
    public static int flashTimer;
    /**
     * Closing curtain: once nonzero, update keeps raising it and holds it at 39. Phases 4, 5 and 6
     * leave as soon as it passes 34, and handleInput ignores keys while it runs.
     */
    public static int fadeTimer;

    // ── Etapa de la carrera ──────────────────────────────────────────────────
    public static int stage;
    /**
     * Frames since the last setStage call; updateRace increments it first thing, so it reads 1 on
     * the first frame of a stage.
     */
    public static int stageTimer;
    /**
     * Counts frames while the finish event is current on the last lap: below 10 the finish text
     * slides in from both sides, at 10 the screen flashes white, and after that the text shakes.
     */
    public static int finishTimer;

    /**
     * onShow returns without setting up any phase when this is neither 0 nor 2.
     */
    public static byte gameType = 0;         // 0 = carrera normal, 2 = tutorial
    /**
     * Also read while the class is being initialised, so laneStartY is computed with 8 lanes even
     * when the tutorial later sets it to 1.
     */
    public static byte laneCount = 8;

    // ── Estado por carril ────────────────────────────────────────────────────
    public static byte[] laneState = new byte[8];
    /**
     * Movement state of each lane, also the row index into runFrames, riderFrames and shadowFrames:
     * 0 standing, 1 running, 2 jumping, 3 falling after a hit, 4 getting up, 5 final fall, 6 out
     * of the race.
     */
    public static byte[] laneType = new byte[8];
    /**
     * State requested during a frame. It is copied into laneType only at the end of that lane's
     * update, which also resets laneFrame and the jump height, so a state change inside the frame
     * never leaves a frame index out of range for the new row.
     */
    public static byte[] nextLaneType = new byte[8];
    /**
     * Running-animation accumulator: each frame adds 8000 times speed divided by 344, and the
     * frame advances when it reaches 8000.
     */
    public static int[] laneAccum = new int[8];
    /**
     * Index into runFrames[laneType]; every state that changes it wraps or resets it before it
     * passes the row length.
     */
    public static byte[] laneFrame = new byte[8];
    /**
     * Forward speed in sixteenths of a pixel per frame, kept between 0 and laneLimits[1] during
     * stages 3 and 4.
     */
    public static short[] laneSpeed = new short[8];
    /**
     * Sideways speed added to laneY each frame; steering adds or subtracts 86 and damping moves it
     * 42 back toward zero per frame.
     */
    public static short[] laneVelocity = new short[8];
    /**
     * Starts at 3 for every lane. Only the player loses lives, for missing an event or for a hit
     * while running or jumping too low; at 0 the next fall ends in state 6.
     */
    public static byte[] laneLives = new byte[8];
    /**
     * Index of the last event that hit or penalised this lane, so each event costs at most one
     * missed-event life; the finish event resets it to 0 because event indices restart each lap.
     */
    public static byte[] laneHitIndex = new byte[8];
    /**
     * Forward position in fixed point; lanes start at 647. The victory and defeat screens reuse
     * lanePos[0] as the x of a sliding button sprite.
     */
    public static int[] lanePos = new int[8];
    /**
     * Position across the road in fixed point, clamped to 4736..6656; the road's middle, 5696,
     * splits events on the upper or lower half.
     */
    public static int[] laneY = new int[8];

    /**
     * The player's rank: 1 plus every lane still holding lives that is further ahead than lane 0.
     */
    public static byte racePlace;
    /**
     * Gap in pixels used for rubber-banding. When the player leads, it holds the gap to the
     * nearest rival behind, which is negative; when the player is last, it holds the gap to the
     * nearest rival ahead; otherwise it is 0.
     */
    public static int lanePosSpread;
    /**
     * Counts down from laneCount once per rival that has no lives left, recomputed together with
     * racePlace.
     */
    public byte activeLanes;
    /**
     * Incremented every update call and zeroed every frame the player holds the jump charge.
     */
    public int tickCount;
    /**
     * Scratch value for the running-animation step of the lane being updated; it is overwritten
     * for each lane.
     */
    public int speedIncrement;
    /**
     * Set to 30 when the player loses a life; renderRace counts it down once per drawn frame and,
     * while it is nonzero, blinks an extra heart and warning texts.
     */
    public static byte lifeLostTimer;

    /**
     * Row 1 is each rival's decision period in frames, kept between 4 and 12 by updateAi; row 0
     * only supplies its starting value of 10.
     */
    public static short[][] laneDecisionPeriod = new short[2][8];
    // [0] velocidad vertical, [1] altura del salto, [2] carga del salto
    public static int[][] laneForce = new int[3][8];
    // [0] Y para ordenar el dibujo, [1] carril correspondiente
    public static int[][] laneOrder = new int[2][8];

    /**
     * [0] is the normal speed cap and [1] the cap on the final stretch and the absolute maximum.
     * laneState picks between them, and the same value doubles as the half-width of the window in
     * which an event can hit a lane.
     */
    public static final short[] laneLimits = {302, 344};

    /**
     * 344 - 302 = 42, which scales to the width of the white marker on the speed bar.
     */
    public final int speedRange = laneLimits[1] - laneLimits[0];
    /**
     * Per-frame player acceleration: 344 * 48 / 100 = 165, then 165 / 15 = 11 fixed-point units.
     */
    public final int accelStep = (laneLimits[1] * 48/100) / 15;

    /**
     * One row per laneType holding sprite ids per frame; each row's length bounds laneFrame, so
     * row 4 makes getting up last six frames.
     */
    public final byte[][] runFrames = {
            { 30 }, { 31, 32, 33, 34 }, { 35, 36, 37, 38, 39, 40 }, { 39, 40 }, { 41, 41, 41, 41, 41, 42 }, { 39, 40 }, { 43 }
    };
    /**
     * Overlay sprites drawn at the same spot right after runFrames, frame for frame; the rows must
     * keep the same lengths as runFrames.
     */
    public final byte[][] riderFrames = {
            { 44 }, { 45, 46, 47, 48 }, { 49, 50, 51, 52, 53, 54 }, { 53, 54 }, { 55, 55, 55, 55, 55, 56 }, { 57, 57 }, { 58 }
    };
    /**
     * Drawn at the lane's ground position, without the jump height, before the front event
     * objects, so it stays on the road while the runner is in the air.
     */
    public final byte[][] shadowFrames = {
            { 60 }, { 61, 62, 63, 64 }, { 65, 66, 67, 68, 69, 70 }, { 69, 70 }, { 71, 71, 71, 71, 71, 72 }, { 69, 70 }, { 59 }
    };

    /**
     * True when the player lost a life by passing an event on the wrong half of the road and false
     * when hit by it; renderRace adds a second warning text only when true.
     */
    public static boolean missedEvent;

    // ── Cámara ───────────────────────────────────────────────────────────────
    public static int cameraX;
    /**
     * Running sum of the player's speed. cameraX trails it by the current frame's speed, so the
     * view follows the position the player had before this frame's move.
     */
    public static int cameraPrev;
    /**
     * cameraX at the moment a lap was wrapped. renderRace adds it to the scroll of background
     * layers so they keep moving instead of jumping back when positions are rewound.
     */
    public static int lapScroll;
    /**
     * Set each frame to minus a quarter of the player's jump height, so the scene shifts down as
     * the player rises.
     */
    public static int cameraY;

    public static byte lapIndex;
    /**
     * Laps per race; setupPhase case 1 sets it to 2 and the tutorial to 1. It divides the progress
     * bar and scales the level statistics.
     */
    public static byte lapCount = 2;

    /**
     * Width of sprite 95 (column 3 of spriteDrawTable is read as a width throughout), used as the
     * repeat step for ground tiles.
     */
    public static final int trackTile = SpriteRenderer.spriteDrawTable[95][3];

    // ── Tabla de sprites indexada por id de pista (0-2) ──────────────────────
    public final short[][] sprites = {
        { 95, 111, 106, 101, 116, 121, 121 },
        { 99, 111, 106, 101, 116, 121, 121 },
        {100, 136, 131, 126, 141, 146, 146 }
    };
    /**
     * Two sprite ids per trackIndex loaded for the race; the first is recoloured on levels whose
     * weather is 20.
     */
    public static final short[][] slotIcons = {{6, 15}, {21, 15}, {22, 24}};
    /**
     * Taken from levelThemes[level][1]; picks the row of themeSprites and decorationsByTheme and
     * the level name texts at TEXT_BASE + 65 and + 137.
     */
    public static byte themeIndex;
    // { clima, tema } por nivel
    public static final byte[][] levelThemes = {{18, 0}, {18, 5}, {17, 3}, {19, 2}, {17, 4}, {17, 1}, {19, 0},
            {17, 5}, {18, 3}, {18, 2}, {20, 4}, {17, 1}, {17, 0}, {17, 0}};
    /**
     * Sky colour indexed by weather minus 17, so weathers 17 to 20 map to the four entries.
     */
    public static final int[] skyColors = { 0xA2ABCA, 0xC3C4C4, 0x858D95, 0xFCCB12 };
    /**
     * 0 to 2, read from themeSprites[themeIndex][4]; selects the row of sprites and slotIcons.
     */
    public static byte trackIndex;
    /**
     * 0 by default, 1 for weather 18 and 2 for weather 19; the data screen shows text TEXT_BASE +
     * 106 + ruleType.
     */
    public static byte ruleType;

    /**
     * Per themeIndex: [0] and [2] are loaded for the race, [1] and [3] are the alternating
     * background strip, and [4] is the trackIndex.
     */
    public static final byte[][] themeSprites = {
        { 25, 85, 50, 1, 0 },
        { 26, 86, 51, 2, 0 },
        { 27, 87, 52, 3, 1 },
        { 28, 88, 53, 4, 0 },
        { 29, 89, 54, 5, 2 },
        { 30, 90, 55, 6, 0 }
    };
    /**
     * Per-level sprite loaded for the data screen. Its last index, 12, also marks the last level
     * for the victory and defeat texts.
     */
    public static final byte[] finishScreens = {
        37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Per-level picture on the data screen. Its last index, 12, decides whether a won race leads
     * to the final screen instead of the next intro.
     */
    public final short[] levelPictures = {159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 163, 164, 165};
    /**
     * One text index per level, revealed on the intro panel; handleInput also uses that text's
     * length to skip the reveal.
     */
    public final int[][] levelLabels = {{TEXT_BASE + 45}, {TEXT_BASE + 46}, {TEXT_BASE + 47}, {TEXT_BASE + 48},
            {TEXT_BASE + 49}, {TEXT_BASE + 50}, {TEXT_BASE + 51}, {TEXT_BASE + 52}, {TEXT_BASE + 53},
            {TEXT_BASE + 54}, {TEXT_BASE + 55}, {TEXT_BASE + 56}, {TEXT_BASE + 57}};
    /**
     * Text indices drawn as the title on the victory, defeat and final screens.
     */
    public final int[][] titleLabel = {{TEXT_BASE + 109, TEXT_BASE + 110, TEXT_BASE + 111}};

    /**
     * Starts at -1 because setupPhase case 1 increments it before use, so the first intro shows
     * level 0.
     */
    public static byte level = -1;
    /**
     * First event still in play for collisions and drawing; it advances once the event lies 1200
     * fixed-point units behind the camera.
     */
    public static short eventIndex;
    /**
     * Base sprite id handed to drawEventSprites through this field; the caller must set it just
     * before each call.
     */
    public static short eventSpriteBase;

    // ── Totales de distancia y eventos ──────────────────────────────────────
    public static int finalPos;
    /**
     * Shown on the data screen times lapCount. For level 0: (129438 >> 4) = 8089, * 178 = 1439842,
     * / 240 = 5999, / 870 = 6.
     */
    public static int totalDistance;
    /**
     * Number of events, except the finish, whose primary or secondary kind is 1, 2 or 3; the data
     * screen shows it times lapCount.
     */
    public static int obstacleCount;

    // { tipo, tipo secundario, lado } por evento de pista
    public static final byte[][][] trackEvents = {{{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {2, 0, 1},
            {6, 0, 1}},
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
            {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}};
    /**
     * Fixed-point position of each event in trackEvents, row for row and in ascending order. Every
     * row starts at 1078, the start line, and its last value is the finish, which setupPhase takes
     * as the lap length.
     */
    public static final int[][] eventPositions = {{1078, 32359, 47460, 75505, 88449, 92764, 103550, 129438},
            {1078, 30202, 45303, 60404, 64719, 86292, 103550, 107865, 140224},
            {1078, 32359, 38831, 47460, 64719, 75505, 86292, 92764, 107865, 125123, 155325},
            {1078, 28044, 36674, 53932, 73348, 75505, 97078, 101393, 114337, 125123, 131595, 135910, 161797},
            {1078, 25887, 47460, 60404, 77662, 81977, 103550, 110022, 116494, 133752, 142382, 151011, 181213},
            {1078, 37752, 43146, 60404, 71191, 75505, 107865, 112179, 125123, 135910, 146696, 151011, 170426, 202786},
            {1078, 25887, 43146, 53932, 64719, 69033, 86292, 103550, 114337, 125123, 142382, 153168, 163955, 183370,
            192000, 202786, 232988},
            {1078, 32359, 43146, 53932, 60404, 81977, 103550, 114337, 120808, 151011, 163955, 187685, 196314, 226516},
            {1078, 26966, 32359, 53932, 69033, 79820, 84134, 105707, 112179, 129438, 151011, 172584, 183370, 194157,
            198471, 209258, 220044, 250247},
            {1078, 21573, 43146, 53932, 64719, 71191, 86292, 97078, 129438, 151011, 155325, 163955, 168269, 200629,
            211415, 222202, 232988, 267505},
            {1078, 38831, 45303, 51775, 64719, 75505, 79820, 86292, 92764, 112179, 122966, 133752, 138067, 166112,
            176898, 187685, 209258, 220044, 230831, 243775, 254561, 263191, 293393},
            {1078, 21573, 43146, 64719, 71191, 86292, 97078, 107865, 116494, 133752, 138067, 161797, 167191, 194157,
            200629, 215730, 226516, 237303, 248089, 258876, 269662, 280449, 286921, 319280},
            {1078, 32359, 38831, 49617, 69033, 88449, 92764, 103550, 116494, 138067, 148853, 176898, 202786, 209258,
            224359, 230831, 256719, 267505, 278292, 289078, 308494, 319280, 332224, 340853},
            {1078, 161797, 183370, 204943, 226516, 269662}};

    /**
     * For each event side 0, 1 or 2, the sprite offsets from eventSpriteBase that drawEventSprites
     * stacks to build the object.
     */
    public final byte[][] trackFrames;

    // ── Barra de evento ──────────────────────────────────────────────────────
    public static final short barWidth = SpriteRenderer.spriteDrawTable[151][3];
    /**
     * Height of sprite 151, the event bar frame; barY places the bar so that its bottom sits at
     * 356.
     */
    public static final short barHeight = SpriteRenderer.spriteDrawTable[151][4];
    /**
     * Vertical offset of the shrinking black fill inside the event bar, 9 pixels above the frame's
     * bottom.
     */
    public static final short barOffset = (short) (barHeight - 9);
    /**
     * Icon sprite per event kind. Kinds 0, 6 and 7 map to 0, and the finish is never shown in the
     * bar.
     */
    public final short[] eventIcons;
    /**
     * Next event shown in the warning bar; it runs ahead of eventIndex and advances once its event
     * is within 5632 units, 352 pixels, of the camera.
     */
    public static byte eventCursor;

    /**
     * Starting laneY per lane; the shift applies to the whole sum. With laneCount 8: (296 + 8 +
     * 15k) << 4, so lane 0 starts at 304 * 16 = 4864 and lane 7 at 409 * 16 = 6544.
     */
    public static final int[] laneStartY = {296 + laneCount + 120 / laneCount * 0 << 4,
            296 + laneCount + 120 / laneCount * 1 << 4, 296 + laneCount + 120 / laneCount * 2 << 4,
            296 + laneCount + 120 / laneCount * 3 << 4, 296 + laneCount + 120 / laneCount * 4 << 4,
            296 + laneCount + 120 / laneCount * 5 << 4, 296 + laneCount + 120 / laneCount * 6 << 4,
            296 + laneCount + 120 / laneCount * 7 << 4, 296 + laneCount + 120 / laneCount * 8 << 4};

    /**
     * Pixel x of one background decoration scrolled at half camera speed. Java's % can return
     * negatives, so 352 plus the remainder lies in 1..703.
     */
    public static int decorationX = 352 + GameCanvas.random.nextInt() % 352;
    /**
     * 0 or 1, choosing which of the two decorationsByTheme entries the decoration draws.
     */
    public static int decorationChoice = GameCanvas.random.nextInt() % 2;
    /**
     * Per pair, [0] is the sprite loaded for the race and [1] the decoration drawn in the
     * background.
     */
    public static final short[][] decorationSprites = {{44, 166}, {45, 167}, {46, 168}, {47, 169}, {48, 170}, {49, 171}};
    /**
     * For each themeIndex, two indices into decorationSprites; decorationChoice picks which one.
     */
    public static final byte[][] decorationsByTheme = {{4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}};

    // ── Tutorial ─────────────────────────────────────────────────────────────
    public byte segmentIndex;
    /**
     * Tutorial script stage: 0 runs during the countdown with screen pointers and 1 runs during
     * the race, triggered by distance.
     */
    public byte segmentStage;
    /**
     * In stage 0 it counts frames of the countdown script; a message is due once it exceeds the
     * row's start value times 15.
     */
    public int segmentProgress;
    /**
     * Frames the current tutorial message has been drawn. renderRace increments it and the text
     * reveals two characters per frame; in race stage 1, any value above 0 freezes updateRace.
     */
    public int segmentTime;
    /**
     * Column index into segmentRects rows: 0 holds the start, frame based in stage 0 and camera
     * distance in stage 1.
     */
    public byte distanceField;
    /**
     * Column index 1 in segmentRects rows: the length, multiplied by 15.
     */
    public byte lengthField;
    /**
     * Column indices 2 to 5 hold the rectangle that stage-0 messages outline on screen; an x of 0
     * means no outline.
     */
    public byte rectXField;
    public byte rectYField;
    public byte rectWidthField;
    public byte rectHeightField;
    /**
     * Text indices of the tutorial messages, one row per segmentStage, parallel to segmentRects.
     */
    public final int[][][] segmentTexts;
    /**
     * Stage 0 rows are {start, length, x, y, width, height} and stage 1 rows are {camera distance,
     * length}.
     */
    public final int[][][] segmentRects;

    /**
     * Vertical start of wrapped text, recomputed from SpriteRenderer.lineCount right after a draw
     * with reveal 0, so that lineCount lines of 20 pixels sit centred in their panel.
     */
    public static int textY;
    /**
     * Text index and a second value passed with the result text on the victory and defeat panels.
     */
    public final int[] titleText;
    /**
     * Per level: [0] is loaded on the intro and [1] is drawn at y 44 as the map picture.
     */
    public static final short[][] mapSprites;
    /**
     * Per level: {start marker sprite, end marker sprite, x0, y0, x1, y1} for the route drawn on
     * the intro map.
     */
    public final short[][] trackSegments;
    /**
     * Palette values for the two rival colour slots, picked with MenuMode.columnSelections; entry 0 of
     * each row is -1.
     */
    public static final byte[][] laneChoices;
    /**
     * Jump height needed to clear event kinds 1, 2 and 3; checkEventHit crashes a jumping lane
     * whose height is above minus this value. Kinds 4 and 5 are handled before this test.
     */
    public static final int[] jumpClearance;
    /**
     * Top of the event bar and of the jump meter.
     */
    public static final int barY;
    /**
     * Pause menu items: resume, restart, four volume levels, vibration on/off and quit.
     */
    public static final byte[][] pauseItems;
    /**
     * One random draw per updateAi call, shared by all of that rival's decisions in the frame.
     */
    public int randomValue;
    /**
     * Extra distance added for kind-4 events when a rival decides whether to jump.
     */
    public int eventOffset;

    static {
        (new byte[1])[0] = 0;
        // Also selects the sprite id shown as the intro map, by level.
        mapSprites = new short[][]{{58, 180}, {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178},
                {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178}};
        laneChoices = new byte[][]{{-1, 6, 7, 8}, {-1, 9, 10, 11}};
        // Indexed by event kind 0 to 6.
        jumpClearance = new int[]{0, 64, 194, 323, 0, 0, 0};
        // Keeps the bar's bottom edge at y 356 whatever the frame sprite's height.
        barY = 356 - barHeight;
        pauseItems = new byte[][]{{(byte) (TEXT_BASE + 15)}, {(byte) (TEXT_BASE + 42)},
                {(byte) (TEXT_BASE + 21), (byte) (TEXT_BASE + 22), (byte) (TEXT_BASE + 23), (byte) (TEXT_BASE + 24)},
                {(byte) (TEXT_BASE + 8), (byte) (TEXT_BASE + 9)}, {(byte) (TEXT_BASE + 17)}};
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Constructor
    // ══════════════════════════════════════════════════════════════════════════

    public SetupMode() {
        (new int[1])[0] = TEXT_BASE + 135;
        // Side 0 stacks pieces 0, 1 and 4, side 1 all five, and side 2 pieces 0, 3 and 4, so
        // one-sided objects leave out their middle pieces.
        trackFrames = new byte[][] {
            { 0, 1, 4 }, { 0, 1, 2, 3, 4 }, { 0, 3, 4 }
        };
        eventIcons = new short[]{0, 157, 156, 155, 154, 154, 0, 0};
        segmentIndex = 0;
        segmentStage = 0;
        segmentProgress = 0;
        segmentTime = 0;
        distanceField = 0;
        // These column indices must match the layout of segmentRects rows.
        lengthField = 1;
        rectXField = 2;
        rectYField = 3;
        rectWidthField = 4;
        rectHeightField = 5;
        segmentTexts = new int[][][]{{{122 + TEXT_BASE}, {123 + TEXT_BASE}, {124 + TEXT_BASE}, {125 + TEXT_BASE},
                {126 + TEXT_BASE}, {127 + TEXT_BASE}, {128 + TEXT_BASE}, {129 + TEXT_BASE}, {130 + TEXT_BASE}},
                {{130 + TEXT_BASE}, {131 + TEXT_BASE}, {132 + TEXT_BASE}, {133 + TEXT_BASE}}};
        // Stage 0 rows are keyed by countdown frame counts over 15; stage 1 rows by camera
        // distance in fixed point, so each message fires as the player reaches it.
        segmentRects = new int[][][]{{{2, 6, 0, 0, 0, 0}, {7, 15, 15, 8, 257, 45}, {16, 24, 3, 50, 188, 22},
                {24, 32, 3, 50, 188, 22}, {33, 41, 212, 50, 117, 22}, {41, 49, 212, 50, 117, 22},
                {50, 58, 303, 14, 35, 34}, {59, 67, 0, 0, 0, 0}, {69, 77, 0, 0, 0, 0}},
                {{10786, 8}, {53932, 8}, {97078, 8}, {269662, 8}}};
        titleText = new int[]{TEXT_BASE + 44, 24};
        trackSegments = new short[][]{{181, 181, 162, 50, 162, 50}, {181, 184, 269, 75, 70, 76},
                {184, 182, 70, 76, 315, 95}, {182, 183, 223, 78, 186, 105}, {183, 185, 186, 105, 141, 151},
                {185, 186, 53, 130, 286, 115}, {186, 181, 286, 115, 85, 52}, {181, 184, 269, 75, 70, 76},
                {184, 182, 70, 76, 315, 95}, {182, 183, 223, 78, 186, 105}, {183, 185, 186, 105, 141, 151},
                {185, 186, 53, 130, 286, 115}, {186, 181, 286, 115, 85, 52}};
        int[][] offsets = {{GameCanvas.random.nextInt() % 704 - 352, GameCanvas.random.nextInt() % 69},
                {GameCanvas.random.nextInt() % 704 - 352, GameCanvas.random.nextInt() % 69},
                {GameCanvas.random.nextInt() % 704 - 352, GameCanvas.random.nextInt() % 69},
                {GameCanvas.random.nextInt() % 704 - 352, GameCanvas.random.nextInt() % 69},
                {GameCanvas.random.nextInt() % 704 - 352, GameCanvas.random.nextInt() % 69}};
        randomValue = 0;
        eventOffset = 0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Lógica principal — onShow()
    // ══════════════════════════════════════════════════════════════════════════

    public final void onShow() {
        // setupPhase case 1 increments this before use, so the intro shows the level after
        // MenuMode.startTrack.
        level = MenuMode.startTrack;
        canDraw = false;
        // The tutorial loads text set 2 and races load set 1; this replaces every text, so the
        // prefix loop below must run after each reload.
        Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuMode.languageIndex], gameType == 2 ? 2 : 1);
        // Agrega un prefijo a cuatro textos
        for (int i = 0; i < 4; i++) {
            // Texts 21 to 24 are the pause menu's volume items; each gets text 7 prepended so the
            // menu shows them as option values.
            String volumeText = Main.texts[TEXT_BASE + 21 + i];
            Main.texts[TEXT_BASE + 21 + i] = (new StringBuffer()).append(Main.texts[TEXT_BASE + 7]).append(volumeText).toString();
        }
        // Starts with no overlay menu; a value left from an earlier run would freeze phases 1 to
        // 3.
        subState = 0;
        int nextPhase;
        // The tutorial skips the intro and data screens and starts the race directly.
        if (gameType == 2) {
            nextPhase = 3;
        } else {
            if (gameType != 0) {
                return;
            }
            nextPhase = 1;
        }
        // Runs the setup for the first phase, which also sets phase.
        setupPhase(nextPhase);
    }

    /**
     * Prepares a phase: sets the softkey labels, loads the phase's sprite list and texts, and
     * resets race state for phase 3. Any exception inside is caught and ignored, so phase and
     * frameCount are always set at the end, and fadeTimer is always cleared first.
     */
    private static void setupPhase(int nextPhase) {
        try {
            fadeTimer = 0;
            switch (nextPhase) {
                // Level intro: advances to the next level and derives its theme values.
                case 1: // presentación del nivel
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(1, 99);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    level++;
                    // From -1 the increment gives 0. After the tutorial, level is set to -2, so
                    // the increment gives -1 and this clamp makes it 0.
                    if (level < 0) level = 0;
                    themeIndex = levelThemes[level][1];
                    trackIndex = themeSprites[themeIndex][4];
                    lapCount = 2;
                    ruleType = 0;
                    // Weather 18 gives rule type 1 and 19 gives rule type 2; any other weather
                    // keeps 0.
                    if (levelThemes[level][0] == 18) {
                        ruleType = 1;
                    } else if (levelThemes[level][0] == 19) {
                        ruleType = 2;
                    }
                    // The last entry is the per-level map picture drawn by paint case 1.
                    SpriteRenderer.setRequestedIds(new short[] { 62, 3, 5, 23, 35, 60, 61, mapSprites[level][0] });
                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(10);
                    textY = 0;
                    // Starts the opening curtain, which update then counts up.
                    flashTimer++;
                    break;
                // Level data: works out the totals shown by paint case 2.
                case 2: // datos del nivel
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    // The last event position is the finish, so it is also the lap length used by
                    // the progress bar.
                    finalPos = eventPositions[level][eventPositions[level].length - 1];
                    totalDistance = 0;
                    totalDistance = (finalPos >> 4) * 178 / 240 / 870;
                    obstacleCount = 0;
                    // Stops before the last entry, the finish; the start event's kind 7 never
                    // counts.
                    for (int i = 0; i < trackEvents[level].length - 1; i++) {
                        if (trackEvents[level][i][0] == 1 || trackEvents[level][i][0] == 2 || trackEvents[level][i][0] == 3
                                || trackEvents[level][i][1] == 1 || trackEvents[level][i][1] == 2
                                || trackEvents[level][i][1] == 3) {
                            obstacleCount++;
                        }
                    }
                    SpriteRenderer.setRequestedIds(new short[] { 62, 5, 23, 35, 65, finishScreens[level] });
                    SpriteRenderer.flushImageCache();
                    Main.setFrameDelay(10);
                    break;

                // Race: resets all lane and camera state and loads the race sprites.
                case 3: // carrera
                    GameCanvas.releasePlayer();
                    // Reseeds so every race gets different rival behaviour and decorations.
                    GameCanvas.random.setSeed(System.currentTimeMillis());
                    SpriteRenderer.showProgress = true;
                    laneCount = 8;
                    // The tutorial uses the last event row, one lane and one lap, whatever level
                    // was selected.
                    if (gameType == 2) {
                        laneCount = 1;
                        lapCount = 1;
                        level = (byte) (trackEvents.length - 1);
                        themeIndex = levelThemes[level][1];
                        trackIndex = themeSprites[themeIndex][4];
                        finalPos = eventPositions[level][eventPositions[level].length - 1];
                    }
                    GameCanvas.bottomEffectIndex = 0;
                    GameCanvas.rightEffectIndex = 4;

                    if (gameType == 0) {
                        SpriteRenderer.setRequestedIds(new short[] {
                            2, 5, 11, 12, 13, 14, 16, 23,
                            slotIcons[trackIndex][0], slotIcons[trackIndex][1], levelThemes[level][0], themeSprites[themeIndex][0], themeSprites[themeIndex][2],
                            31, 32, 33, 34, decorationSprites[decorationsByTheme[themeIndex][0]][0], decorationSprites[decorationsByTheme[themeIndex][1]][0]
                        });
                        byte c1a, c1b, c1c, c2a, c2b, c2c;
                        // Two three-colour palettes for the rivals. The first colour follows the
                        // menu choice, and the others are offset by 5 + level and 6 + level modulo
                        // 4. For MenuMode.columnSelections[1] = 1 and level 0 that is indices 1, 2
                        // and 3, giving 6, 7 and 8.
                        c1a = laneChoices[0][MenuMode.columnSelections[1]];
                        c1b = laneChoices[0][(MenuMode.columnSelections[1] + 4 + 1 + level) % laneChoices[0].length];
                        c1c = laneChoices[0][(MenuMode.columnSelections[1] + 4 + 2 + level) % laneChoices[0].length];
                        c2a = laneChoices[1][MenuMode.columnSelections[0]];
                        c2b = laneChoices[1][(MenuMode.columnSelections[0] + 4 + 1 + level) % laneChoices[1].length];
                        c2c = laneChoices[1][(MenuMode.columnSelections[0] + 4 + 2 + level) % laneChoices[1].length];
                        // evitar colores iguales en las paletas
                        if (c1b == c1a) {
                            // A repeated colour is replaced using offsets 7 and 6 without the
                            // level. For slot 1, level 3: index (1 + 5 + 3) % 4 = 1 repeats the
                            // first colour, so (1 + 7) % 4 = 0 is used; the second palette follows
                            // the first's choice.
                            c1b = laneChoices[0][(MenuMode.columnSelections[1] + 4 + 3) % laneChoices[0].length];
                            c2b = laneChoices[1][(MenuMode.columnSelections[0] + 4 + 3) % laneChoices[1].length];
                        }
                        if (c1c == c1a) {
                            c1c = laneChoices[0][(MenuMode.columnSelections[1] + 4 + 2) % laneChoices[0].length];
                            c2c = laneChoices[1][(MenuMode.columnSelections[0] + 4 + 2) % laneChoices[1].length];
                        }
                        SpriteRenderer.setPaletteBytes(12, new byte[] { c1a, c1b, c1c });
                        SpriteRenderer.setPaletteBytes(13, new byte[] { c2a, c2b, c2c });
                        // Weather 20 recolours the theme and slot sprites to palettes 14 and 15.
                        if (levelThemes[level][0] == 20) {
                            SpriteRenderer.setPaletteBytes(themeSprites[themeIndex][0], new byte[] { 14 });
                            SpriteRenderer.setPaletteBytes(themeSprites[themeIndex][2], new byte[] { 14 });
                            SpriteRenderer.setPaletteBytes(slotIcons[trackIndex][0], new byte[] { 15 });
                        }
                    } else if (gameType == 2) {
                        // The tutorial loads the extra sprites 60 and 61 and sets single-colour
                        // palettes instead.
                        GameCanvas.bottomEffectIndex = 3;
                        SpriteRenderer.setRequestedIds(new short[] {
                            2, 5, 12, 13, 14, 16, 23, 60, 61,
                            slotIcons[trackIndex][0], slotIcons[trackIndex][1], levelThemes[level][0], themeSprites[themeIndex][0], themeSprites[themeIndex][2],
                            31, 32, 33, 34, decorationSprites[decorationsByTheme[themeIndex][0]][0], decorationSprites[decorationsByTheme[themeIndex][1]][0]
                        });
                        SpriteRenderer.setPaletteBytes(12, new byte[] { laneChoices[0][MenuMode.columnSelections[1]] });
                        SpriteRenderer.setPaletteBytes(13, new byte[] { laneChoices[1][MenuMode.columnSelections[0]] });
                    }

                    SpriteRenderer.flushImageCache();
                    // Loading happens before any lane state is reset, and a pause follows.
                    Main.setFrameDelay(15);

                    decorationX = 352 + GameCanvas.random.nextInt() % 352;
                    decorationChoice = 0;
                    // Remainders of nextInt() % 6 can be negative, so every result below 2,
                    // negatives included, picks side 1.
                    if (GameCanvas.random.nextInt() % 6 < 2) {
                        decorationChoice = 1;
                    }

                    // Reinicia el estado de los carriles
                    for (int i = 0; i < laneCount; i++) {
                        // Lane i starts in laneStartY[i] and laneOrder[1] starts reversed, lane 7
                        // down to lane 0; renderRace refreshes and re-sorts it every frame anyway.
                        lanePos[i] = 647;
                        laneY[i] = laneStartY[i];
                        nextLaneType[i] = laneType[i] = 0;
                        laneSpeed[i] = 0;
                        laneFrame[i] = 0;
                        laneOrder[0][i] = laneY[i];
                        laneOrder[1][i] = laneCount - i - 1;
                        laneLives[i] = 3;
                        laneForce[0][i] = 0;
                        laneForce[1][i] = 0;
                        laneForce[2][i] = 0;
                        // Each rival starts deciding every 10 frames; updateAi later moves this
                        // between 4 and 12.
                        laneDecisionPeriod[0][i] = 10;
                        laneDecisionPeriod[1][i] = laneDecisionPeriod[0][i];
                        laneHitIndex[i] = 0;
                    }
                    eventIndex = 0;
                    eventCursor = 1;
                    lifeLostTimer = 0;
                    lapIndex = 0;
                    finishTimer = 0;
                    if (gameType == 2) {
                        // The tutorial's single lane starts below the road; the first updateRace
                        // clamps it back to 6656.
                        laneY[0] = 7852;
                    }
                    lapScroll = 0;
                    cameraY = 0;
                    cameraPrev = 0;
                    cameraX = 0;
                    // lluvia
                    if (levelThemes[level][0] == 19) {
                        // Rain is pre-filled in rows 8 pixels apart down the 416-pixel screen, two
                        // particles per row, so the rain is already on screen when the race
                        // begins.
                        for (int i = 0; i < 416; i += 8) {
                            SpriteRenderer.addParticle((lanePos[0] >> 4) + GameCanvas.random.nextInt() % 352, i,
                                    (byte) 0, (byte) 18, (byte) 0, (byte) 0, (byte) 1, (byte) 4, (byte) 12, 0xC5C6C6);
                            SpriteRenderer.addParticle((lanePos[0] >> 4) + GameCanvas.random.nextInt() % 352, i,
                                    (byte) 0, (byte) 16, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) 12, 0xC0C0FF);
                        }
                    }
                    // Begins with the countdown stage, which lasts 45 frames in a normal race.
                    setStage(2);
                    break;
                // Victory: builds the result text in Main.texts[24] and saves progress.
                case 4: // victoria
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(2, 1);
                    // The last level uses sprite 1 instead of 35.
                    SpriteRenderer.setRequestedIds(level == finishScreens.length - 1
                            ? new short[] { 2, 5, 23, 36, 1, 60, 61 }
                            : new short[] { 2, 5, 23, 35, 36, 60, 61 });
                    SpriteRenderer.flushImageCache();
                    // The message is the first name, text 98, the second name, then text 99, 100
                    // or 101 for 3, 2 or fewer remaining lives, then a level-specific ending.
                    Main.texts[24] = new StringBuffer().append(MenuMode.playerNames[0])
                            .append(Main.texts[TEXT_BASE + 98]).append(MenuMode.playerNames[1]).toString();
                    Main.texts[24] = new StringBuffer().append(Main.texts[24])
                            .append(Main.texts[TEXT_BASE + (laneLives[0] == 3 ? 99 : laneLives[0] == 2 ? 100 : 101)]).toString();
                    Main.texts[24] = new StringBuffer().append(Main.texts[24])
                            .append(level == finishScreens.length - 1 ? Main.texts[TEXT_BASE + 143] : Main.texts[TEXT_BASE + 137 + themeIndex]).toString();
                    // Second place replaces the whole message with text 136.
                    if (racePlace == 2) {
                        Main.texts[24] = Main.texts[TEXT_BASE + 136];
                    }
                    Main.setFrameDelay(10);
                    // Progress is saved for every level but the last.
                    if (level < finishScreens.length - 1) {
                        Main.saveData(0);
                    }
                    break;

                // Defeat: the same result text as victory, but with text 102 instead of the lives
                // text.
                case 5: // derrota
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    GameCanvas.releasePlayer();
                    GameCanvas.playSound(3, 1);
                    SpriteRenderer.setRequestedIds(new short[] {
                        2, 5, 23, 36, 60, 61
                    });
                    SpriteRenderer.flushImageCache();
                    Main.texts[24] = new StringBuffer().append(MenuMode.playerNames[0])
                            .append(Main.texts[TEXT_BASE + 98]).append(MenuMode.playerNames[1])
                            .append(Main.texts[TEXT_BASE + 102]).toString();
                    Main.texts[24] = new StringBuffer().append(Main.texts[24])
                            .append(level == finishScreens.length - 1 ? Main.texts[TEXT_BASE + 143] : Main.texts[TEXT_BASE + 137 + themeIndex]).toString();
                    Main.setFrameDelay(10);
                    break;

                // Final screen: fills the screen with confetti, one particle per 3 rows.
                case 6: // pantalla final
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 0;
                    SpriteRenderer.setRequestedIds(new short[] {
                        5, 23, 35, 59
                    });
                    SpriteRenderer.setPaletteBytes(59, new byte[] { (byte) 0xff, 0x11 });
                    SpriteRenderer.flushImageCache();
                    for (int i = 0; i < 416; i += 3) {
                        // Each colour channel is 100 + |r % 155|, so 100 to 254, which keeps the
                        // confetti light.
                        SpriteRenderer.addParticle(
                            176 + GameCanvas.random.nextInt() % 176,
                            i + (-5 + GameCanvas.random.nextInt() % 10),
                            (byte) (GameCanvas.random.nextInt() % 2),
                            (byte) 5,
                            (byte) 0,
                            (byte) 0,
                            (byte) 2,
                            (byte) 2,
                            (byte) 0x58,
                            (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155))
                        );
                    }
                    Main.setFrameDelay(10);
                    textY = 0;
                    flashTimer++;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Set here, after the loading above, so the other methods never see the new phase before
        // its resources exist.
        phase = nextPhase;
        frameCount = 0;
    }

    /**
     * Starts a race stage with its timer at 0; the first updateRace of the new stage raises it to
     * 1.
     */
    private static void setStage(int newStage) {
        stage = newStage;
        stageTimer = 0;
    }

    // ── Game loop ────────────────────────────────────────────────────────────
    public final void update() {
        // Incremented before any phase check, so each phase's first logic frame sees frameCount 1.
        frameCount++;
        tickCount++;

        switch (phase) {
            case 1:
            case 2:
                if (subState > 0) {
                    // While a menu covers the intro or data screen, the decrement undoes the
                    // increment, so text reveal and timing pause.
                    frameCount--;
                }
                // These phases leave only through handleInput, so any closing curtain is cancelled.
                fadeTimer = 0;
                break;

            case 3:
                // Only a race without an open menu simulates; with a menu open the race is paused.
                if (subState == 0) {
                    updateRace();
                    break;
                }
                if (subState != 1 && subState != 2) {
                    break;
                }
                // Steps 1 to 2 to 3 and then holds, which lets renderRace draw the race behind the
                // menu for two frames.
                subState++;
                break;

            case 4:
                // Once the closing curtain is nearly full, the last level goes to the final screen
                // and any other level to the next intro.
                if (fadeTimer > 34) {
                    setupPhase(level == levelPictures.length - 1 ? 6 : 1);
                    canDraw = false;
                }
                break;
            case 5:
                // Opens the retry menu when the frame clock reaches this marker.
                if (frameCount == 99999999) {
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[TEXT_BASE + 16], (short) 176, (short) 312, 0);
                }
                if (fadeTimer > 34) {
                    SpriteRenderer.showProgress = true;
                    // After the curtain, control passes to MenuMode with argument 4.
                    Main.StartMode(new MenuMode(4));
                }
                break;
            case 6:
                // Waits for 466 frames plus 52 per text line, plus one, before starting the fade.
                // With 3 lines that is frameCount above 674. paint case 6 also increments
                // frameCount, so this clock moves two per drawn frame.
                if (frameCount - 50 - 416 > 52 * (SpriteRenderer.lineCount + 1) && fadeTimer == 0) {
                    fadeTimer++;
                }
                if (fadeTimer > 34) {
                    SpriteRenderer.showProgress = true;
                    Main.StartMode(new MenuMode(4));
                }
                break;
            default:
                break;
        }

        // Counts 1..35 and then resets to 0, giving a 35-frame opening curtain.
        if (flashTimer > 0) {
            flashTimer++;
            if (flashTimer > 34) {
                flashTimer = 0;
            }
        }

        // The increment and the step back hold the curtain at 39, fully closed, until the next
        // phase clears it.
        if (fadeTimer > 0) {
            fadeTimer++;
            if (fadeTimer > 39) {
                fadeTimer--;
            }
        }
    }

    /**
     * One simulation step of the race: stage logic first, then camera, then every lane's movement,
     * state machine, control or AI, event collisions and speed rules, and finally the ranking. The
     * switch's breaks only end the stage part; the lane update below runs in every stage unless a
     * case returns.
     */
    private void updateRace() {
        stageTimer++;

        switch (stage) {
            case 2:
                // Tutorial stage 0 holds the countdown clock still and instead counts
                // segmentProgress. It moves on once progress passes the last message's length
                // times 15, for example 77 * 15 = 1155 frames, and segmentIndex is on the last
                // row.
                if (gameType == 2 && segmentStage == 0) {
                    stageTimer--;
                    segmentProgress++;
                    if (segmentProgress > segmentRects[segmentStage][segmentIndex][lengthField] * 15
                            && segmentIndex >= segmentRects[segmentStage].length - 1) {
                        segmentIndex = 0;
                        segmentTime = 0;
                        segmentProgress = 0;
                        segmentStage++;
                        GameCanvas.bottomEffectIndex = 0;
                    }
                    break;
                }
                // The countdown lasts 45 frames in a normal race.
                if (stageTimer > 45) {
                    setStage(3);
                }
                break;

            case 3:
                if (gameType == 2) {
                    // Moves to the next tutorial message once the camera passes its distance; the
                    // message then shows until dismissed.
                    if (segmentIndex < segmentRects[segmentStage].length - 1 && cameraX > segmentRects[segmentStage][segmentIndex + 1][distanceField]) {
                        segmentIndex++;
                        segmentTime = 0;
                        segmentProgress = 0;
                    }
                    // el juego se congela mientras se muestra el texto
                    if (segmentTime > 0) {
                        // While a message is showing, the return skips the camera and lane update,
                        // freezing the race.
                        GameCanvas.bottomEffectIndex = 1;
                        return;
                    }
                }

                // ── Cálculo de la anchura de carrera ─────────────────────────
                if (racePlace == 1) {
                    // Leading: keeps the largest of the negative gaps, the nearest rival behind,
                    // then converts it to pixels.
                    lanePosSpread = lanePos[1] - lanePos[0];
                    for (int i = 2; i < laneCount; i++) {
                        if (lanePos[i] - lanePos[0] > lanePosSpread) {
                            lanePosSpread = lanePos[i] - lanePos[0];
                        }
                    }
                    lanePosSpread = lanePosSpread >> 4;
                    break;
                }
                if (racePlace == laneCount) {
                    // Last: keeps the smallest positive gap, the nearest rival ahead.
                    lanePosSpread = lanePos[1] - lanePos[0];
                    for (int i = 2; i < laneCount; i++) {
                        if (lanePos[i] - lanePos[0] < lanePosSpread) {
                            lanePosSpread = lanePos[i] - lanePos[0];
                        }
                    }
                    lanePosSpread = lanePosSpread >> 4;
                    break;
                }
                lanePosSpread = 0;
                break;

            case 4: {
                // Finish: waits 45 frames, or 90 in the tutorial, before leaving the race.
                int extraWait = 0;
                if (gameType == 2) {
                    extraWait = 45;
                }
                if (stageTimer > 45 + extraWait) {
                    if (gameType == 2) { // tras el tutorial empieza la carrera normal
                        // After the tutorial, a normal race starts. level is set to -2 so
                        // setupPhase's increment and clamp land on level 0, and the race texts are
                        // reloaded and re-prefixed as in onShow.
                        gameType = 0;
                        level = -2;
                        Main.texts = Main.Load1DStringArray(Main.languageFiles[MenuMode.languageIndex], 1);
                        for (int i = 0; i < 4; i++) {
                            String volumeText = Main.texts[TEXT_BASE + 21 + i];
                            Main.texts[TEXT_BASE + 21 + i] = (new StringBuffer()).append(Main.texts[TEXT_BASE + 7]).append(volumeText).toString();
                        }
                        setupPhase(1);
                        break;
                    }
                    // On the last level only first place wins; on any other level first or second
                    // place wins and lower places lose.
                    setupPhase((level == levelPictures.length - 1) ? (racePlace == 1 ? 4 : 5) : (racePlace < 3) ? 4 : 5);
                }
                break;
            }

            case 5:
                // Player out: after 60 frames a normal race goes to the defeat screen; the
                // tutorial stays here.
                if (stageTimer > 60 && gameType == 0) {
                    setupPhase(5);
                }
                break;
            default:
                break;
        }

        // cameraPrev accumulates the player's speed, and cameraX stays one frame's speed behind
        // it.
        cameraX = cameraPrev;
        cameraX += laneSpeed[0];
        cameraPrev = cameraX;
        cameraX -= laneSpeed[0];

        // A jump raises laneForce[1] negatively, so cameraY grows and the scene is drawn lower as
        // the player rises.
        cameraY = -(laneForce[1][0] / 4);

        for (int lane = 0; lane < laneCount; lane++) {

            laneState[lane] = 0;
            // Once every event is behind, or the current event is the finish on the last lap,
            // state 1 selects the higher speed cap and hit window.
            if (eventIndex >= trackEvents[level].length || trackEvents[level][eventIndex][0] == 6 && lapIndex == lapCount - 1) {
                laneState[lane] = 1;
            }
            // ── Actualización de posición ────────────────────────────────────
            if (lane != 0 && lanePosSpread < -176 && laneSpeed[0] > laneSpeed[lane]) {
                // Rubber-banding: when the player leads by more than 176 pixels, a slower rival
                // moves at the player's speed; when the player trails the nearest rival by 369
                // pixels or more, rivals do not move at all.
                lanePos[lane] += laneSpeed[0];
            } else if (lane == 0 || lanePosSpread < 369) {
                lanePos[lane] += laneSpeed[lane];
            }
            laneY[lane] += laneVelocity[lane];
            // No salir de la carretera
            if (laneY[lane] > 6656) {
                // Both bounds are fixed; cameraY only shifts the drawing.
                laneY[lane] = 6656;
            }
            if (laneY[lane] < 4736) {
                laneY[lane] = 4736;
            }

            switch (laneType[lane]) {
                case 0:
                    // A standing lane starts running as soon as it has any speed, and has no jump
                    // velocity or charge.
                    if (laneSpeed[lane] > 0) {
                        nextLaneType[lane] = 1;
                    }
                    laneForce[0][lane] = 0;
                    laneForce[2][lane] = 0;
                    break;

                case 1:
                    // At full speed, 344, the step is 8000, so the frame advances every frame; at
                    // 172 it is 4000 and the frame advances every second frame.
                    speedIncrement = 8000 * laneSpeed[lane] / laneLimits[1];
                    laneAccum[lane] += speedIncrement;
                    if (laneAccum[lane] >= 8000) {
                        laneFrame[lane]++;
                        laneAccum[lane] = 0;
                        if (laneFrame[lane] > runFrames[laneType[lane]].length - 1) {
                            laneFrame[lane] = 0;
                        }
                    }
                    if (laneSpeed[lane] == 0) {
                        nextLaneType[lane] = 0;
                    }
                    break;

                case 2: // salto
                    // Gravity adds 20 per frame and height grows by twice the velocity. At the
                    // full launch of -107 the velocities run -87, -67 and so on, the height peaks
                    // at -470 after five frames and turns positive on the tenth, which ends the
                    // jump.
                    laneForce[0][lane] += 20;
                    laneForce[1][lane] += laneForce[0][lane] * 30 / 15;
                    if (laneForce[0][lane] < -60) {
                        laneFrame[lane] = 0;
                    } else if (laneForce[0][lane] < -40) {
                        laneFrame[lane] = 1;
                    } else if (laneForce[0][lane] < 20) {
                        laneFrame[lane] = 2;
                    } else if (laneForce[0][lane] <= 20) {
                        laneFrame[lane] = 3;
                    } else if (laneForce[0][lane] <= 60) {
                        laneFrame[lane] = 4;
                    } else if (laneForce[0][lane] > 60) {
                        laneFrame[lane] = 5;
                    }
                    // Landing: the lane goes back to running, and the frame and height are reset.
                    if (laneForce[1][lane] > 0) {
                        laneFrame[lane]++;
                        laneForce[1][lane] = 0;
                        nextLaneType[lane] = 1;
                    }
                    break;
                case 3: // caída tras un choque
                    // A crash launches at -86 with speed 172. In this state height is advanced
                    // twice per frame, so the arc lands sooner than a jump with the same launch.
                    laneForce[0][lane] += 20;
                    laneForce[1][lane] += laneForce[0][lane] * 30 / 15;
                    if (laneForce[0][lane] < 0) {
                        laneFrame[lane] = 0;
                    } else {
                        laneFrame[lane] = 1;
                    }
                    laneForce[1][lane] += laneForce[0][lane] * 30 / 15;
                    // Landing from a hit leaves the lane standing still and getting up, or out of
                    // the race with no lives; if the player is out, the race goes to stage 5.
                    if (laneForce[1][lane] > 0) {
                        laneForce[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        nextLaneType[lane] = 4;
                        if (laneLives[lane] < 1) {
                            nextLaneType[lane] = 6;
                            if (lane == 0) {
                                setStage(5);
                            }
                        }
                    }
                    break;
                case 4: // levantarse
                    // Plays the six getting-up frames, then stands again with speed 302 / 4 = 75
                    // and all jump values cleared.
                    laneFrame[lane]++;
                    if (laneFrame[lane] > runFrames[laneType[lane]].length - 1) {
                        nextLaneType[lane] = 0;
                        laneSpeed[lane] = (short) (laneLimits[0] / 4);
                        laneForce[2][lane] = 0;
                        laneForce[0][lane] = 0;
                        laneForce[1][lane] = 0;
                    }
                    break;
                case 5: // caída final
                    // The last fall always ends with the lane out; for the player it also starts
                    // stage 5.
                    laneForce[0][lane] += 20;
                    laneForce[1][lane] += laneForce[0][lane] * 30 / 15;
                    if (laneForce[0][lane] < 0) {
                        laneFrame[lane] = 0;
                    } else {
                        laneFrame[lane] = 1;
                    }
                    laneForce[1][lane] += laneForce[0][lane] * 30 / 15;
                    if (laneForce[1][lane] > 0) {
                        laneForce[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        nextLaneType[lane] = 6;
                        if (lane == 0) {
                            setStage(5);
                        }
                    }
                    break;
                default:
                    break;
            }

            if (lane == 0) {
                // Reads the player's keys before acceleration, so charging and braking this frame
                // reduce speed before the cap is applied.
                applyPlayerControls();
                if ((stage == 3 || stage == 4) && (laneType[0] == 0 || laneType[0] == 1)) {
                    // Standing or running, the player gains 11 per frame up to the current cap,
                    // 302 or 344 on the final stretch.
                    if (laneSpeed[0] <= laneLimits[laneState[0]]) {
                        laneSpeed[0] += accelStep;
                    }
                    if (laneSpeed[0] > laneLimits[laneState[0]]) {
                        laneSpeed[0] = laneLimits[laneState[0]];
                    }
                }
            } else {
                // Every lane except 0 is steered by updateAi.
                updateAi(lane);
            }

            // ── Lógica de eventos (obstáculos, meta) ─────────────────────────
            if (eventIndex < trackEvents[level].length) {
                // Tests every event from eventIndex up to 402 pixels past the camera's left edge:
                // the primary kind at its position and any secondary kind 409 units further on.
                for (int j = eventIndex; j < trackEvents[level].length; j++) {
                    if (eventPositions[level][j] >> 4 > (cameraX >> 4) + 352 + 50) {
                        break;
                    }
                    checkEventHit(lane, trackEvents[level][j][0], eventPositions[level][j],
                        trackEvents[level][j][2], j);
                    if (trackEvents[level][j][1] != 0) {
                        checkEventHit(lane, trackEvents[level][j][1], eventPositions[level][j] + 409, trackEvents[level][j][2], j);
                    }
                }
                // At most one event retires per lane per frame; because this runs inside the lane
                // loop, up to laneCount events can retire in one frame.
                if (eventPositions[level][eventIndex] < cameraX - 1200) {
                    eventIndex++;
                }
            }

            // ── Aceleración / desaceleración ─────────────────────────────────
            if (stage != 3 && stage != 4) {
                // Outside the race stages there is no friction, but after the player is out lanes
                // slow by 5 per frame down to a third of the top speed, 344 / 3 = 114.
                if (stage == 5 && laneSpeed[lane] > laneLimits[1] / 3) {
                    laneSpeed[lane] -= 5;
                }
            } else {
                if (laneSpeed[lane] < 0) {
                    laneSpeed[lane] = 0;
                }
                if (laneType[lane] == 1 && laneSpeed[lane] > 0) {
                    if (lane != 0) {
                        if (laneSpeed[lane] > laneLimits[0] && lanePos[lane] > lanePos[0]) {
                            // Rivals above the normal cap and ahead of the player brake harder: at
                            // 344 they lose 5 + 344 / 180 = 6 per frame.
                            laneSpeed[lane] -= 5 + laneSpeed[lane] / 180;
                        } else {
                            laneSpeed[lane] -= 5;
                        }
                    } else {
                        laneSpeed[lane] -= 5;
                    }
                }
            }

            // ── Amortiguación del vector Y ───────────────────────────────────
            if (laneVelocity[lane] > 0) {
                // Sideways speed decays by 42 per frame toward zero and never overshoots, so an 86
                // push fades in three frames.
                laneVelocity[lane] -= 42;
                if (laneVelocity[lane] < 0) {
                    laneVelocity[lane] = 0;
                }
            }
            if (laneVelocity[lane] < 0) {
                laneVelocity[lane] += 42;
                if (laneVelocity[lane] > 0) {
                    laneVelocity[lane] = 0;
                }
            }

            if (laneSpeed[lane] > laneLimits[1]) {
                // Hard top speed for every lane and stage, applied after all boosts.
                laneSpeed[lane] = laneLimits[1];
            }
            if (laneType[lane] != nextLaneType[lane]) {
                // The new state starts at frame 0 with no height. It is applied after every rule
                // that could pick another frame, so the index always fits the new row.
                laneType[lane] = nextLaneType[lane];
                laneFrame[lane] = 0;
                laneForce[1][lane] = 0;
            }
        }
        // ── Actualizar posición en la carrera ────────────────────────────────
        if (stage == 2 || stage == 3 || stage == 4
                && stageTimer == 0) {
            // Ranks during the countdown and the race, and during the finish only on the frame it
            // began, so the standing is frozen as the player crossed the line.
            for (int i = 0; i < laneCount; i++) {
                if (i == 0) {
                    // Counting restarts at lane 0's iteration: rank 1, with all lanes counted as
                    // present.
                    racePlace = 1;
                    activeLanes = laneCount;
                }
                // Only lanes with lives count as ahead; a lane level with the player does not.
                if (laneLives[i] > 0) {
                    if (lanePos[i] > lanePos[0]) {
                        racePlace++;
                    }
                } else if (i != 0) {
                    activeLanes--;
                }
            }
        }
    }

    /**
     * Tests one event part against one lane. The hit window, 302 or 344 units either side, is at
     * least half the largest step a lane can move in a frame, so no event can be jumped over
     * between frames.
     */
    private static void checkEventHit(int laneIdx, int eventKind, int eventX,
            int eventSide, int eventNum) {
        if (Math.abs(lanePos[laneIdx] - eventX) <= laneLimits[laneState[laneIdx]]) {

            if (eventKind == 6) {
                // Finishing a lap clears every lane's hit record, because event indices restart on
                // the next lap.
                laneHitIndex[laneIdx] = 0;
            }

            if (eventKind == 6 && laneIdx == 0) {
                // Another lap: the camera and every lane are moved back by the lap length, the
                // finish position minus the start at 1078. For level 0 that is 129438 - 1078 =
                // 128360 units, and events restart from index 0.
                if (lapIndex < lapCount - 1) { // otra vuelta
                    // Remembering the scroll keeps the background layers moving continuously after
                    // the rewind.
                    lapScroll = cameraX;
                    cameraX -= eventX - eventPositions[0][0];
                    // Keeps cameraPrev one frame's speed ahead of cameraX, as updateRace expects.
                    cameraX += laneSpeed[0];
                    cameraPrev = cameraX;
                    cameraX -= laneSpeed[0];
                    for (int i = 0; i < laneCount; i++) {
                        lanePos[i] -= eventX - eventPositions[0][0];
                    }
                    eventIndex = 0;
                    eventCursor = 1;
                    lapIndex++;
                } else {
                    // Last lap done: finish stage.
                    setStage(4);
                }
            }

            // The start and finish lines never cause collisions.
            if (eventKind == 7 || eventKind == 6) {
                return;
            }
            // Side 1 spans the whole road, side 0 only the upper half (laneY below 5696) and side
            // 2 only the lower half.
            boolean hit = eventSide == 1
                    || eventSide == 0 && laneY[laneIdx] < 5696
                    || eventSide == 2 && laneY[laneIdx] > 5696;
            if (!hit) {
                // A lane outside the event's half is only penalised once it passes the event. Only
                // the player loses a life here; rivals just record the event.
                if (laneHitIndex[laneIdx] < eventNum && lanePos[laneIdx] > eventX) {
                    laneHitIndex[laneIdx] = (byte) eventNum;
                    if (laneIdx == 0) {
                        laneLives[laneIdx]--;
                        lifeLostTimer = 30;
                        missedEvent = true;
                        if (laneLives[0] < 1) {
                            setStage(5);
                        }
                    }
                }
                return;
            }
            if (laneType[laneIdx] == 1) {
                // Kinds 4 and 5 only slow a running lane, by an eighth of its speed for each frame
                // in the window, for example 344 to 301.
                if (eventKind == 4 || eventKind == 5) {
                    laneSpeed[laneIdx] -= laneSpeed[laneIdx] / 8;
                    return;
                }
                // Lives, the warning blink, the sound and the vibration apply to the player only;
                // rivals never lose a life, here or when they hit while jumping below.
                if (laneIdx == 0) {
                    laneLives[laneIdx]--;
                    lifeLostTimer = 30;
                    missedEvent = false;
                    GameCanvas.playSound(4, 1);
                    GameCanvas.vibrate();
                }
                if (laneLives[laneIdx] <= 0) {
                    nextLaneType[laneIdx] = 5;
                } else {
                    nextLaneType[laneIdx] = 3;
                }
                laneForce[2][laneIdx] = 0;
                // Knocks the lane up at -86 and keeps it sliding forward at 172 while it falls.
                laneForce[0][laneIdx] = -86;
                laneSpeed[laneIdx] = 172;
                laneHitIndex[laneIdx] = (byte) eventNum;
                return;
            }
            if (laneType[laneIdx] == 2 && eventKind != 4 && eventKind != 5
                    && laneForce[1][laneIdx] > -jumpClearance[eventKind]) {
                if (laneIdx == 0) {
                    laneLives[laneIdx]--;
                    lifeLostTimer = 30;
                    missedEvent = false;
                    GameCanvas.playSound(4, 1);
                    GameCanvas.vibrate();
                }
                if (laneLives[laneIdx] <= 0) {
                    nextLaneType[laneIdx] = 5;
                } else {
                    nextLaneType[laneIdx] = 3;
                }
                laneForce[2][laneIdx] = 0;
                laneForce[0][laneIdx] = -86;
                laneSpeed[laneIdx] = 172;
                laneHitIndex[laneIdx] = (byte) eventNum;
            }
        }
    }

    // ── Render principal ──────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        // When canDraw is false, this frame draws nothing, so a just-changed phase is not drawn
        // before its logic has run once.
        if (canDraw) {
            int xp, yp;
            switch (phase) {
                // ── Presentación del nivel ────────────────────────────────────
                case 1:
                    // Intro screen: title, map picture, the route line and the level text panel.
                    if (subState == 0) {
                        SpriteRenderer.drawSprite(12, 0, 0, 0);
                        SpriteRenderer.drawText(g, 0,
                            (level == levelPictures.length - 1) ? Main.texts[TEXT_BASE + 104 + themeIndex] + Main.texts[TEXT_BASE + 74] + " - " + Main.texts[15] : Main.texts[TEXT_BASE + 74] + (level + 1) + " - " + Main.texts[TEXT_BASE + 65 + themeIndex],
                            176, 21, 0, 17);
                        SpriteRenderer.drawSprite(mapSprites[level][1], 0, 44, 0);

                        // Recorrido en el mapa
                        // Steps a line from (x0, y0) to (x1, y1) along its longer axis and carries
                        // an error term for the other axis, dotting every third pixel 44 pixels
                        // below the map origin.
                        short x0 = trackSegments[level][2];
                        short x1 = trackSegments[level][4];
                        short y0 = trackSegments[level][3];
                        short y1 = trackSegments[level][5];
                        int dx = x1 - x0;
                        int dy = y1 - y0;
                        int lineY = y0;
                        int lineX = x0;
                        int err = 0;
                        int sx = 1;
                        int sy = 1;
                        if (dx < 0) {
                            sx = -1;
                            dx = -dx;
                        }
                        if (y1 < y0) {
                            sy = -1;
                            dy = -dy;
                        }
                        if (dx > dy) {
                            for (int i = 0; i < dx; i++) {
                                // The colour runs along the line: (frameCount * 5 + dx - i) * 10 %
                                // 510. Values above 254 fade from red toward white and the rest
                                // stay pure red, so a white pulse travels toward the destination.
                                int hue = (frameCount * 5 + dx - i) * 10 % 510;
                                if (hue > 254) {
                                    g.setColor(255, 510 - hue, 510 - hue);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                // Level 0 shows no route dots, only the markers.
                                if (i % 3 == 0 && level != 0) {
                                    g.fillRect(x0 + i * sx, lineY + 44, 2, 2);
                                }
                                if ((err += dy) << 1 >= dx) {
                                    lineY += sy;
                                    err -= dx;
                                }
                            }
                        } else {
                            // The loop is inclusive here, so steep lines draw their last step too.
                            for (int i = 0; i <= dy; i++) {
                                int hue = (frameCount * 5 + dy - i) * 10 % 510;
                                if (hue > 254) {
                                    g.setColor(255, 510 - hue, 510 - hue);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                if (i % 3 == 0 && level != 0) {
                                    g.fillRect(lineX, y0 + i * sy + 44, 2, 2);
                                }
                                if ((err += dx) << 1 >= dy) {
                                    lineX += sx;
                                    err -= dy;
                                }
                            }
                        }

                        // Three overlapping rectangles form a rounded plus marker at the
                        // destination, in the colour of the last dot.
                        g.fillRect(trackSegments[level][4] - 2, trackSegments[level][5] + 44 - 2, 5, 5);
                        g.fillRect(trackSegments[level][4] - 1, trackSegments[level][5] + 44 - 3, 3, 7);
                        g.fillRect(trackSegments[level][4] - 3, trackSegments[level][5] + 44 - 1, 7, 3);

                        // The marker that is lower on screen is drawn last so it overlaps the
                        // higher one.
                        if (trackSegments[level][3] > trackSegments[level][5]) {
                            SpriteRenderer.drawSprite(trackSegments[level][1], trackSegments[level][4], trackSegments[level][5] + 44, 0);
                            SpriteRenderer.drawSprite(trackSegments[level][0], trackSegments[level][2], trackSegments[level][3] + 44, 0);
                        } else {
                            SpriteRenderer.drawSprite(trackSegments[level][0], trackSegments[level][2], trackSegments[level][3] + 44, 0);
                            SpriteRenderer.drawSprite(trackSegments[level][1], trackSegments[level][4], trackSegments[level][5] + 44, 0);
                        }

                        // The panel starts 11 pixels below the map picture and its height reaches
                        // 22 pixels above the bottom of the 416-pixel screen.
                        yp = 44 + (SpriteRenderer.spriteDrawTable[mapSprites[level][1]][4] + 11);
                        xp = 416 - (yp + 22);
                        Menu.drawPanel(g, yp, xp);
                        // Text starts revealing after 34 frames, when the opening curtain has
                        // finished, at two characters per frame.
                        if (frameCount - 34 > 0) {
                            SpriteRenderer.drawWrappedText(g, 1,
                                levelLabels[level], 11,
                                textY, 216, 20, 0, (frameCount - 34) * 2);
                        } else {
                            SpriteRenderer.drawWrappedText(g, 1,
                                levelLabels[level], 11,
                                textY, 216, 20, 0, 0);
                            // Centres the text vertically in the panel: panel top plus half its
                            // height minus half of lineCount lines of 20 pixels.
                            textY = yp + xp / 2 - SpriteRenderer.lineCount * 20 / 2;
                        }

                        yp = 416 - SpriteRenderer.spriteDrawTable[187][4];
                        xp = 352 - SpriteRenderer.spriteDrawTable[187][3];
                        SpriteRenderer.drawSprite(187, xp, yp, 0);
                        // The overlay sprite flashes 4 frames out of every 40.
                        if (frameCount % 40 < 4) {
                            SpriteRenderer.drawSprite(188, xp, yp, 0);
                        }
                        break;
                    }
                    // With a menu open, a black band framed by two green lines covers the middle
                    // of the screen behind the menu.
                    g.setColor(0x000000);
                    g.fillRect(0, 104, 352, 174);
                    g.setColor(0x8FC268);
                    g.fillRect(0, 104, 352, 1);
                    g.fillRect(0, 278, 352, 1);
                    Menu.draw(g);
                    break;

                // ── Datos del nivel ───────────────────────────────────────────
                case 2:
                    // Level data screen: the level picture, then the statistics rows appearing one
                    // per frame.
                    if (subState == 0) {
                        SpriteRenderer.drawSprite(12, 0, 0, 0);
                        if (frameCount > 2) {
                            SpriteRenderer.drawSprite(levelPictures[level], 176 - SpriteRenderer.spriteDrawTable[levelPictures[level]][3] / 2, 96, 0);
                        }
                        SpriteRenderer.drawText(g, 0,
                            (level == levelPictures.length - 1) ? Main.texts[TEXT_BASE + 104 + themeIndex] + Main.texts[TEXT_BASE + 74] + " - " + Main.texts[15] : Main.texts[TEXT_BASE + 74] + (level + 1) + " - " + Main.texts[TEXT_BASE + 65 + themeIndex],
                            176, 21, 0, 17);
                        yp = 96 + SpriteRenderer.spriteDrawTable[levelPictures[level]][4];

                        int tileX = 0;
                        // Tiles sprite 9 in two rows across the 352-pixel width as the table
                        // background.
                        while (tileX < 352) {
                            for (int row = 0; row < 2; row++) {
                                SpriteRenderer.drawSprite(9, tileX, yp + 32 - SpriteRenderer.spriteDrawTable[9][4] / 8 + SpriteRenderer.spriteDrawTable[9][4] * row, 0);
                            }
                            tileX += SpriteRenderer.spriteDrawTable[9][3];
                        }
                        for (int i = 0; i < 3; i++) {
                            // The labels used are texts 61, 63 and 64; text 62 is skipped.
                            if (i < 1) {
                                if (frameCount > 3 + i) {
                                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 61 + i], 44, yp + 32 * (i + 1), 0, 4);
                                }
                            } else {
                                if (frameCount > 3 + i) {
                                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 61 + i + 1], 44, yp + 32 * (i + 1), 0, 4);
                                }
                            }
                        }
                        if (frameCount > 3) {
                            yp += 32;
                            // Rule type, obstacle count times laps and distance times laps show on
                            // frames 4, 5 and 6, each 32 pixels lower.
                            SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 106 + ruleType], 308, yp, 0, 6);
                        }
                        if (frameCount > 4) {
                            yp += 32;
                            SpriteRenderer.drawText(g, 0,
                                String.valueOf(obstacleCount * lapCount), 308,
                                yp, 0, 6);
                        }
                        if (frameCount > 5) {
                            yp += 32;
                            SpriteRenderer.drawText(g, 0,
                                new StringBuffer().append(totalDistance * lapCount).append(Main.texts[5]).append(Main.texts[25]).toString(),
                                308, yp, 0, 6);
                        }
                        break;
                    }
                    g.setColor(0x000000);
                    g.fillRect(0, 104, 352, 174);
                    g.setColor(0x8FC268);
                    g.fillRect(0, 104, 352, 1);
                    g.fillRect(0, 278, 352, 1);
                    Menu.draw(g);
                    break;

                // ── Carrera ───────────────────────────────────────────────────
                case 3:
                    // The race has its own drawing routine.
                    renderRace(g);
                    break;

                case 4: // victoria
                case 5: // derrota
                    // On frame 10 both texts are drawn with reveal 0, which refreshes
                    // SpriteRenderer.lineCount, and textY is then centred around y 286.
                    if (frameCount == 10) {
                        SpriteRenderer.drawWrappedText(g, 0,
                            titleLabel[0],
                            0, 0, 352, 52, 0, 1);
                        SpriteRenderer.drawWrappedText(g, 1,
                            titleText, 17,
                            textY, 352 - SpriteRenderer.spriteDrawTable[187][3],
                            20, 16, 0);
                        textY = 286 - SpriteRenderer.lineCount * 20 / 2;
                    }

                    yp = 0;
                    if (frameCount < 10) {
                        // The result background drops in from the bottom, 41 pixels per frame, and
                        // reaches y 0 at frame 10.
                        yp = 416 - 41 * frameCount;
                    }
                    SpriteRenderer.drawSprite(23, 0, yp, 0);

                    if (phase == 4) {
                        SpriteRenderer.drawSprite(level == finishScreens.length - 1 ? 24 : 22, 2, yp + 20, 0);
                    }

                    if (frameCount < 10) {
                        break;
                    }
                    if (frameCount < 30) {
                        // Frames 10 to 29: a runner crosses at 35 pixels per frame, from x -176 to
                        // 489, drawing a green line with a dark middle behind it.
                        SpriteRenderer.drawSprite(174 + frameCount / 2 % 4, 35 * (frameCount - 10) - 176, 286, 0);
                        g.setColor(0x1F2516);
                        g.fillRect(0, 286, 35 * (frameCount - 10) - 176, 1);
                        g.setColor(0x8FC268);
                        g.fillRect(0, 285, 35 * (frameCount - 10) - 176, 1);
                        g.fillRect(0, 287, 35 * (frameCount - 10) - 176, 1);
                        break;
                    }
                    if (frameCount < 40) {
                        // Frames 30 to 39: the panel grows from height 1 toward 208, centred on y
                        // 286; at frame 39 it is 187 high.
                        Menu.drawPanel(g, 286 - 208 * (frameCount - 30) / 10 / 2, 1 + 208 * (frameCount - 30) / 10);
                        break;
                    }
                    // From frame 40, the panel is fully open and its text reveals at two
                    // characters per frame. handleInput's jump to 49999999 shows it all at once,
                    // and from 100000000 only the retry menu path below is left.
                    if (frameCount <= 99999999) {
                        Menu.drawPanel(g, 182, 208);
                        SpriteRenderer.drawWrappedText(g, 1,
                            titleText, 17,
                            textY, 352 - SpriteRenderer.spriteDrawTable[187][3],
                            20, 16, (frameCount - 40) * 2);
                        yp = 390 - SpriteRenderer.spriteDrawTable[187][4] - 1;
                        xp = 352 - SpriteRenderer.spriteDrawTable[187][3];
                        int startX = 352 + SpriteRenderer.spriteDrawTable[187][3];

                        if (frameCount == 40) lanePos[0] = startX;
                        // The button eases in from off-screen right, closing a third of the
                        // remaining gap per frame; handleInput can snap it to its place.
                        if (frameCount > 40) lanePos[0] = lanePos[0] + (xp - lanePos[0]) / 3;

                        SpriteRenderer.drawSprite(187, lanePos[0] - 2, yp, 0);
                        int icon;
                        // Defeat shows icon 192, and victory adds sprite 189 under icon 190.
                        if (phase == 5) {
                            icon = 192;
                        } else {
                            SpriteRenderer.drawSprite(189, lanePos[0] - 2, yp, 0);
                            icon = 190;
                        }
                        SpriteRenderer.drawSprite(icon, lanePos[0] - 2, yp, 0);
                        break;
                    }
                    if (phase == 5) {
                        Menu.draw(g);
                    }
                    break;

                // ── Pantalla final ────────────────────────────────────────────
                case 6:
                    g.setColor(0x82974C);
                    g.fillRect(0, 0, 352, 416);
                    // The picture switches to its second frame at frame 50.
                    SpriteRenderer.drawSprite(27, 0, 0, frameCount < 50 ? 0 : 1);
                    for (int i = 0; i < 2; i++) {
                        // Two new confetti particles start above the top edge every frame.
                        SpriteRenderer.addParticle(
                            176 + GameCanvas.random.nextInt() % 176,
                            -20 + GameCanvas.random.nextInt() % 15,
                            (byte) (GameCanvas.random.nextInt() % 2),
                            (byte) 5,
                            (byte) 0,
                            (byte) 0,
                            (byte) 2,
                            (byte) 2,
                            (byte) 0x58,
                            (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155))
                        );
                    }
                    SpriteRenderer.drawParticles(g, 1);

                    // The post-increment advances frameCount here too, so in this phase it grows
                    // by two per drawn frame. The title scrolls up from the bottom edge.
                    if (frameCount++ > 50) {
                        SpriteRenderer.drawWrappedText(g, 0, titleLabel[0], 35, 416 - (frameCount - 50), 282, 52, 0, -1);
                    }
                    break;
                default:
                    break;
            }
            // Cortinillas de entrada y salida
            if (flashTimer > 0) {
                // Six bands spaced 69 pixels apart; each is 69 - 3 * flashTimer + 4 * i tall, so
                // they shrink away as the opening curtain advances.
                g.setColor(0x000000);
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 69 * i, 352, 69 - flashTimer * 3 + i * 4);
                }
            }

            if (fadeTimer > 0) {
                g.setColor(0x000000);
                // Closing bands grow by 3 pixels per frame; at 39 every band is at least 117
                // pixels and the 69-pixel gaps are covered.
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 69 * i, 352, fadeTimer * 3 + i * 4);
                }
            }
        }
        canDraw = true;
    }

    /**
     * Draws the race back to front: sky and parallax layers, ground tiles, objects behind the
     * racers, lane shadows, objects in front, the racers sorted by depth, particles, then the HUD
     * (progress, lives, speed, rank, jump meter, next-event bar) and the stage's overlay texts.
     */
    private void renderRace(Graphics g) {
        // ── Desplazamiento de la pista ───────────────────────────────────────
        // The shift applies to the sum, so the lap rewind does not jump the scenery: lapScroll
        // restores the lost distance.
        final int rCameraX = cameraX + lapScroll >> 4;
        final int rCameraY = cameraY >> 4;
        int xp, yp;

        // With a menu open, its frame is drawn first; from subState 3 on, the race is no longer
        // drawn.
        if (subState > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 138, 352, 206);
            g.setColor(0x8FC268);
            g.fillRect(0, 138, 352, 1);
            g.fillRect(0, 344, 352, 1);
            Menu.draw(g);
            if (subState > 2) {
                return;
            }
        }
        // The sky colour is indexed by weather 17 to 20.
        g.setColor(skyColors[levelThemes[level][0] - 17]);
        g.fillRect(0, 138, 352, 104);
        int x = (rCameraX / 10) % 352;
        int y = (rCameraY * 2 / 3) - 6;
        // fondo
        SpriteRenderer.drawSprite(levelThemes[level][0] + 74, 0 - x, y, 0);
        // The far background scrolls at a tenth of camera speed, wrapping every 352 pixels, with a
        // second copy to cover the gap.
        SpriteRenderer.drawSprite(levelThemes[level][0] + 74, 0 - x + 352, y, 0);
        short floor = sprites[trackIndex][0];
        // The middle strip scrolls at a fifth of camera speed, wrapping every 480 pixels, with
        // four copies 240 pixels apart alternating two sprites.
        x = (rCameraX / 5) % 480;
        SpriteRenderer.drawSprite(themeSprites[themeIndex][3], 0 - x, 416 - SpriteRenderer.spriteDrawTable[floor][4] + rCameraY, 0);
        SpriteRenderer.drawSprite(themeSprites[themeIndex][1], 240 - x, 416 - SpriteRenderer.spriteDrawTable[floor][4] + rCameraY, 0);
        SpriteRenderer.drawSprite(themeSprites[themeIndex][3], 480 - x, 416 - SpriteRenderer.spriteDrawTable[floor][4] + rCameraY, 0);
        SpriteRenderer.drawSprite(themeSprites[themeIndex][1], 720 - x, 416 - SpriteRenderer.spriteDrawTable[floor][4] + rCameraY, 0);

        for (int i = 0; i < 5; i++) {
            // Five ground tiles scroll at full camera speed, wrapping every tile width.
            SpriteRenderer.drawSprite(floor, 0 - (rCameraX % trackTile) + i * trackTile, 416 + rCameraY, 0);
        }
        SpriteRenderer.drawSprite(decorationSprites[decorationsByTheme[themeIndex][decorationChoice]][1], decorationX - rCameraX / 2, 416 - SpriteRenderer.spriteDrawTable[floor][4] + rCameraY, 0);
        // Once the half-speed decoration is 150 pixels off the left edge, it respawns 704 to 1055
        // pixels ahead, with its side redrawn.
        if (decorationX - rCameraX / 2 < -150) {
            decorationX = (rCameraX / 2) + 352 + 352 + GameCanvas.random.nextInt() % 352;
            decorationChoice = 0;
            if (GameCanvas.random.nextInt() % 6 < 2) {
                decorationChoice = 1;
            }
        }

        // The track rail is drawn only in normal races.
        if (gameType == 0) for (int i = 0; i < 5; i++) {
            SpriteRenderer.drawSprite(97, 0 - ((cameraX >> 4) % trackTile) + i * trackTile, 200 + rCameraY, 0);
        }
        // Objetos detrás de los corredores
        if (eventIndex < trackEvents[level].length) {
            // Pass one covers objects behind the racers: secondary kind 5 at +409 and primary kind
            // 4. The loop stops at the first event beyond 402 pixels past the left edge, because
            // positions ascend.
            for (int j = eventIndex; j < trackEvents[level].length; j++) {
                if (eventPositions[level][j] >> 4 > (cameraX >> 4) + 352 + 50) {
                    break;
                }
                if (trackEvents[level][j][1] == 5) {
                    eventSpriteBase = sprites[trackIndex][trackEvents[level][j][1]];
                    drawEventSprites(j, eventPositions[level][j] - cameraX + 409 >> 4);
                }

                if (trackEvents[level][j][0] == 4) {
                    eventSpriteBase = sprites[trackIndex][trackEvents[level][j][0]];
                    drawEventSprites(j, eventPositions[level][j] - cameraX >> 4);
                } else if ((trackEvents[level][j][0] == 7 && lapIndex == 0) || (trackEvents[level][j][0] == 6 && lapIndex == (lapCount - 1))) {
                    // línea de salida / meta
                    g.setColor(0xFFFFFF);
                    // The start line shows only on the first lap and the finish line only on the
                    // last, as a white stripe one ground tile tall.
                    g.fillRect(eventPositions[level][j] - cameraX >> 4, 4736 + cameraY >> 4, 3, trackTile);
                    SpriteRenderer.drawSprite(20, eventPositions[level][j] - cameraX >> 4, 4736 + cameraY >> 4, 0);
                }
            }
        }

        for (int lane = 0; lane < laneCount; lane++) {
            // Ground shadows ignore jump height and stay on the road.
            SpriteRenderer.drawSprite(shadowFrames[laneType[lane]][laneFrame[lane]], lanePos[lane] - cameraX >> 4, laneY[lane] + cameraY >> 4, 0);
        }
        // Objetos delante de las sombras
        if (eventIndex < trackEvents[level].length) {
            // Pass two covers obstacles in front of the shadows: primary kinds below 4 and
            // secondary kinds other than 0 and 5.
            for (int j = eventIndex; j < trackEvents[level].length; j++) {
                if (eventPositions[level][j] >> 4 > (cameraX >> 4) + 352 + 50) {
                    break;
                }

                if (trackEvents[level][j][0] < 4) {
                    eventSpriteBase = sprites[trackIndex][trackEvents[level][j][0]];
                    drawEventSprites(j, eventPositions[level][j] - cameraX >> 4);
                }
                if (trackEvents[level][j][1] != 5 && trackEvents[level][j][1] != 0) {
                    eventSpriteBase = sprites[trackIndex][trackEvents[level][j][1]];
                    drawEventSprites(j, eventPositions[level][j] - cameraX + 409 >> 4);
                }
            }
        }
        for (int i = 0; i < laneCount; i++) {
            // laneOrder[1] holds lane numbers, so this refreshes each entry's Y before sorting.
            laneOrder[0][i] = laneY[laneOrder[1][i]];
        }
        // Ordena los carriles por Y
        for (int i = 0; i < laneCount - 1; i++) {
            // A bubble sort on Y, largest first, that swaps the lane numbers with the Y values.
            for (int j = 0; j + i < laneCount - 1; j++) {
                if (laneOrder[0][j + i] < laneOrder[0][j + i + 1]) {
                    final int tempY = laneOrder[0][j + i];
                    laneOrder[0][j + i] = laneOrder[0][j + i + 1];
                    laneOrder[0][j + i + 1] = tempY;

                    final int tempLane = laneOrder[1][j + i];
                    laneOrder[1][j + i] = laneOrder[1][j + i + 1];
                    laneOrder[1][j + i + 1] = tempLane;
                }
            }
        }
        // Drawn from the end of the sorted list, so lanes with smaller Y, higher on screen, come
        // first and nearer lanes overlap them.
        for (int i = laneCount - 1; i >= 0; i--) {
            int lane = laneOrder[1][i];
            if (lane == 0) { // jugador
                SpriteRenderer.drawSprite(runFrames[laneType[lane]][laneFrame[lane]],
                    lanePos[lane] - cameraX >> 4,
                    laneY[lane] + cameraY + laneForce[1][lane] >> 4, 0);

                SpriteRenderer.drawSprite(riderFrames[laneType[lane]][laneFrame[lane]],
                    lanePos[lane] - cameraX >> 4,
                    laneY[lane] + cameraY + laneForce[1][lane] >> 4, 0);

            } else { // rivales
                // Rivals use palette 1 or 2 alternately by lane number.
                SpriteRenderer.drawSprite(runFrames[laneType[lane]][laneFrame[lane]],
                    lanePos[lane] - cameraX >> 4,
                    laneY[lane] + cameraY + laneForce[1][lane] >> 4, 1 + lane % 2);

                SpriteRenderer.drawSprite(riderFrames[laneType[lane]][laneFrame[lane]],
                    lanePos[lane] - cameraX >> 4,
                    laneY[lane] + cameraY + laneForce[1][lane] >> 4, 1 + lane % 2);
            }
            // polvo según la velocidad
            int power = laneSpeed[lane] / (laneLimits[1] / 3);
            // Dust count is speed / (344 / 3), so 0 to 3 particles, added only on the first
            // running frame of each cycle.
            if (laneType[lane] == 1 && laneFrame[lane] == 0) {
                for (int j = 0; j < power; j++) {
                    SpriteRenderer.addParticle(
                        (lanePos[lane] >> 4) - 22 - 22,
                        (laneY[lane] >> 4) - 11,
                        (byte) -(GameCanvas.random.nextInt() % 2),
                        (byte) -(4 - GameCanvas.random.nextInt() % 2),
                        (byte) 1,
                        (byte) 1,
                        (byte) (power - GameCanvas.random.nextInt() % 2),
                        (byte) (power - GameCanvas.random.nextInt() % 2),
                        (byte) (2 + power),
                        0xBB9933
                    );
                }
            }
        }

        // lluvia
        if (levelThemes[level][0] == 19) {
            // Eight rain particles per frame enter just above the top edge, around the player's x.
            for (int i = 0; i < 4; i++) {
                SpriteRenderer.addParticle(
                    (lanePos[0] >> 4) + GameCanvas.random.nextInt() % 704,
                    -20 + GameCanvas.random.nextInt() % 15,
                    (byte) 0,
                    (byte) 18,
                    (byte) 0,
                    (byte) 0,
                    (byte) 1,
                    (byte) 4,
                    (byte) 16,
                    0xC5C6C6
                );
                SpriteRenderer.addParticle(
                    (lanePos[0] >> 4) + GameCanvas.random.nextInt() % 704,
                    -20 + GameCanvas.random.nextInt() % 15,
                    (byte) 0,
                    (byte) 16,
                    (byte) 0,
                    (byte) 0,
                    (byte) 1,
                    (byte) 3,
                    (byte) 16,
                    0xC0C0FF
                );
            }
        }

        SpriteRenderer.drawParticles(g, 2);

        // barra de progreso
        g.setColor(0x000000);
        // The progress bar is 240 pixels split evenly across laps: lane 0's share of the lap plus
        // completed laps. On lap 1 of 2 at half the lap: 120 / 2 + 120 = 180. The finish stage
        // shows it full.
        g.fillRect(23, 16, 240, 28);
        g.setColor(0xE6B418);
        g.fillRect(23, 16, stage == 4 ? 240 : (lanePos[0] * 240 / finalPos) / lapCount + 240 / lapCount * lapIndex, 28);

        SpriteRenderer.drawSprite(98, 4, 2, 0);
        SpriteRenderer.drawSprite(158, 4, 52, 0);
        int heart;
        // One heart per remaining life, 39 pixels apart; heart then holds the first empty slot.
        for (heart = 0; heart < laneLives[0]; heart++) {
            SpriteRenderer.drawSprite(84, 212 + 39 * heart, 48, 0);
        }
        if (lifeLostTimer > 0) {
            // While lifeLostTimer counts, the lost life's heart blinks, off for 3 frames of every
            // 10, with a warning text during the race but not at the finish.
            if (lifeLostTimer % 10 > 2) {
                SpriteRenderer.drawSprite(84, 212 + 39 * heart, 48, 0); // corazón que parpadea
                if (trackEvents[level][eventIndex][0] != 6 && stage == 3) {
                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 105], 176, 191, 0, 9);
                    if (missedEvent) {
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 114], 176, 191, 0, 5);
                    }
                }
            }
            lifeLostTimer--;
        }

        // barra de velocidad
        for (int i = 0; i < laneSpeed[0] * 184 / laneLimits[1] && 5 + i < 184; i += 7) {
            // Speed bar segments every 7 pixels, up to speed * 184 / 344, shading from green
            // toward red.
            g.setColor(200 + i / 6, 250 - i, 0);
            g.fillRect(5 + i + 1, 54, 6, 14);
        }

        if (stage != 4 && (lapIndex != lapCount - 1 || trackEvents[level][eventIndex][0] != 6)) {
            g.setColor(0xFFFFFF);
            // The white marker is 42 * 184 / 344 = 22 pixels wide and ends at x 189; it is hidden
            // at the finish and on the final stretch.
            g.fillRect(189 - speedRange * 184 / laneLimits[1] + 1 - 1, 53, speedRange * 184 / laneLimits[1], 16);
        }
        SpriteRenderer.drawText(g, 0, new StringBuffer().append(racePlace).append("/").append(laneCount).toString(), 320, 14, 0, 1);

        // Barra de carga del salto
        if (laneForce[2][0] > 10) {
            // The jump meter appears above charge 10, turns orange above 53 and red at the 107
            // maximum, and its fill height is proportional to charge / 107.
            g.setColor(0xFFEE00);
            if (laneForce[2][0] > 53) {
                g.setColor(0xFFAA00);
            }
            if (laneForce[2][0] == 107) {
                g.setColor(0xFF0000);
            }
            xp = 352 - barWidth - barWidth / 3 + 1 + SpriteRenderer.spriteDrawTable[152][3];
            yp = (SpriteRenderer.spriteDrawTable[152][4] - 1) * laneForce[2][0] / 107;
            g.fillRect(
                xp,
                barY + SpriteRenderer.spriteDrawTable[152][4] - 1 - yp,
                4, yp);
            g.setColor(0xFFFFFF);
            g.fillRect(xp - 1, barY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            g.fillRect(xp + 4, barY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            g.fillRect(xp, barY - 1, 4, 1);
            g.fillRect(xp, barY + SpriteRenderer.spriteDrawTable[152][4] - 1, 4, 1);
        }

        // Barra del próximo evento
        if (eventCursor < trackEvents[level].length && eventPositions[level][eventCursor] - cameraX - 5632 < 10786) {
            // The bar shows once the next event is within 5632 + 10786 units of the camera; the
            // finish event is not shown.
            if (trackEvents[level][eventCursor][0] != 6) {
                renderEventBar(g, trackEvents[level][eventCursor][0], trackEvents[level][eventCursor][1]);
            }
            // The cursor moves on once the event is within 352 pixels of the camera.
            if (eventPositions[level][eventCursor] < cameraX + 5632) eventCursor++;
        }

        switch (stage) {
            case 2:
                // Tutorial stage 0 replaces the countdown with scripted messages: once each
                // message is due, it gets an optional blinking pointer frame, a text box and a
                // reveal driven by segmentTime.
                if (gameType == 2 && segmentStage == 0) {
                    if (segmentProgress > segmentRects[segmentStage][segmentIndex][distanceField] * 15) {
                        if (segmentTime > 0) {
                            if (segmentRects[segmentStage][segmentIndex][rectXField] != 0) {
                                // marco que señala una zona de la pantalla
                                g.setColor(Main.ms_iFrame % 7 < 1 ? 0xFFFFFF : 0xFF0000);
                                // The frame flashes white one frame in seven and red otherwise,
                                // with tick marks on each side and a centre dot.
                                int rx = segmentRects[segmentStage][segmentIndex][rectXField];
                                int ry = segmentRects[segmentStage][segmentIndex][rectYField];
                                int rw = segmentRects[segmentStage][segmentIndex][rectWidthField];
                                int rh = segmentRects[segmentStage][segmentIndex][rectHeightField];
                                g.drawRect(rx, ry, rw, rh);
                                g.drawRect(rx - 1, ry - 1, rw + 2, rh + 2);
                                g.fillRect(rx - rw / 10, ry + rh / 2 - 1, rw / 5, 2);
                                g.fillRect(rx + rw - rw / 10, ry + rh / 2 - 1, rw / 5, 2);
                                g.fillRect(rx + rw / 2, ry - rh / 10, 2, rh / 5);
                                g.fillRect(rx + rw / 2, ry + rh - rh / 10, 2, rh / 5);
                                g.fillRect(rx + rw / 2 - 1, ry + rh / 2 - 1, 3, 3);
                            }
                            g.setColor(0x000000);
                            g.fillRect(18, 99, 313, SpriteRenderer.lineCount * 20);
                            g.setColor(0xCCCCCC);
                            g.drawRect(18, 99, 313, SpriteRenderer.lineCount * 20);
                        }
                        // Incremented here while drawing, so the text reveal and handleInput's skip
                        // test follow drawn frames.
                        segmentTime++;
                        SpriteRenderer.drawWrappedText(g, 1,
                            segmentTexts[segmentStage][segmentIndex],
                            22, 101, 308, 20, 0, segmentTime * 2);
                    }
                    SpriteRenderer.drawSprite(187, 352 - SpriteRenderer.spriteDrawTable[187][3], 416 - SpriteRenderer.spriteDrawTable[187][4], 0);
                    // Returns before the countdown texts, so only the script and the corner sprite
                    // show.
                    return;
                }
                if (gameType == 2 && segmentStage == 1) {
                    // In tutorial stage 1 the corner sprite slides off to the right during the
                    // countdown, 4 pixels per frame.
                    SpriteRenderer.drawSprite(187, 352 - SpriteRenderer.spriteDrawTable[187][3] + stageTimer * 4, 416 - SpriteRenderer.spriteDrawTable[187][4], 0);
                }
                g.setColor(0xFFFFFF);
                // Text 27 blinks until frame 35. Then two copies of text 28 slide in from both
                // sides, offset (45 - stageTimer) * 35: 350 pixels at frame 35 and 35 at frame 44.
                if (stageTimer < 35) {
                    if (stageTimer % 15 > 3) { // parpadea la palabra
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 27], 176, 191, 0, 9);
                    }
                } else {
                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 28], 176 - (45 - stageTimer) * 35, 191, 0, 9);
                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 28], 176 + (45 - stageTimer) * 35, 191, 0, 9);
                }
                // triángulo que señala al jugador
                xp = 117;
                // A small triangle points at the player, bobbing 7 pixels every 15 frames.
                if (Main.ms_iFrame % 15 < 7) {
                    xp -= 7;
                }

                for (int i = 0; i < 4; i++) {
                    g.fillRect(xp + i, (laneY[0] >> 4) - i - 4 - 34, 1, (i + 1) * 2);
                }
                SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 75], 134, (laneY[0] >> 4) - 34, 0, 8);
                break;

            case 3:
                // Tutorial stage 1 keeps the current message's box and text on screen after the
                // camera passes its distance, while segmentProgress is below its length.
                if (gameType == 2 && cameraX > segmentRects[segmentStage][segmentIndex][distanceField]
                        && segmentProgress < segmentRects[segmentStage][segmentIndex][lengthField] * 15) {
                    if (segmentTime > 0) {
                        g.setColor(0x000000);
                        g.fillRect(19, 100, 312, SpriteRenderer.lineCount * 20 + 2);
                        g.setColor(0xCCCCCC);
                        g.drawRect(19, 100, 312, SpriteRenderer.lineCount * 20 + 2);
                    }
                    segmentTime++;
                    SpriteRenderer.drawWrappedText(g, 1,
                        segmentTexts[segmentStage][segmentIndex],
                        22, 101, 308, 20, 0, segmentTime * 2);
                }
                // The race opens with a white flash on frame 1 and blinks text 28 for 45 frames.
                if (stageTimer < 45) {
                    if (stageTimer == 1) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 352, 416);
                    }
                    if (stageTimer % 7 < 5) {
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 28], 176, 191, 0, 9);
                    }
                }
                // Also fires as soon as the finish becomes the current event on the last lap.
                if (trackEvents[level][eventIndex][0] == 6 && lapIndex == lapCount - 1) {
                    finishTimer++;
                    if (finishTimer == 10) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 352, 416);
                    }
                    if (finishTimer < 10) {
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 76], 176 - (10 - finishTimer) * 35, 191, 0, 9);
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 76], 176 + (10 - finishTimer) * 35, 191, 0, 9);
                    } else {
                        // The shake is random, at most 10 pixels across and 12 down either way.
                        int shakeX = GameCanvas.random.nextInt() % 352 / 32;
                        int shakeY = GameCanvas.random.nextInt() % 416 / 32;
                        SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 76], 176 + shakeX, 191 + shakeY, 0, 9);
                    }
                }
                break;

            case 4:
                // The tutorial shows its last message when the race finishes.
                if (gameType == 2) {
                    if (stageTimer > 0) {
                        g.setColor(0x000000);
                        g.fillRect(19, 100, 312, SpriteRenderer.lineCount * 20 + 2);
                        g.setColor(0xCCCCCC);
                        g.drawRect(19, 100, 312, SpriteRenderer.lineCount * 20 + 2);
                    }

                    SpriteRenderer.drawWrappedText(g, 1,
                        segmentTexts[segmentStage][segmentTexts[segmentStage].length - 1],
                        22, 101, 308, 20, 0, stageTimer * 2);
                }
                if (stageTimer == 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 352, 416);
                }
                if (stageTimer < 45 && gameType != 2 && stageTimer % 7 < 5) {
                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 26], 176, 191, 0, 9);
                }
                break;

            case 5:
                // Once the player is out, text 25 blinks.
                if (stageTimer % 15 > 3) {
                    SpriteRenderer.drawText(g, 0, Main.texts[TEXT_BASE + 25], 176, 191, 0, 9);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the next-event warning: an arrow for one-sided events, a frame chosen by the most
     * dangerous kind and a black fill that shrinks as the event approaches. The distance comes
     * from eventCursor, so callers must pass that event's kinds.
     */
    private void renderEventBar(Graphics g, int partA, int partB) {
        int yp = barY;
        int xp = 352 - barWidth - barWidth / 3;
        switch (trackEvents[level][eventCursor][2]) {
            case 0:
                // The arrow for side 0 or side 2 bobs 2 pixels, switching every 5 frames.
                SpriteRenderer.drawSprite(172, xp - SpriteRenderer.spriteDrawTable[172][3] - 1, yp + frameCount % 10 / 5 * 2, 0);
                break;
            case 2:
                SpriteRenderer.drawSprite(173, xp - SpriteRenderer.spriteDrawTable[172][3] - 1, yp + frameCount % 10 / 5 * 2, 0);
                break;
            default:
                break;
        }
        // Frame 153 if either part is kind 3, else 152 if either is kind 2, else 151.
        SpriteRenderer.drawSprite(partA == 3 || partB == 3 ? 153 : partA == 2 || partB == 2 ? 152 : 151, xp, yp, 0);
        g.setColor(0x000000);
        // Fill width is (barWidth - 4) minus distance * (barWidth - 4) / 10786, so it is 0 when
        // the event first appears and full when it is 352 pixels from the camera.
        g.fillRect(xp + 1, yp + barOffset, barWidth - 4 - (eventPositions[level][eventCursor] - cameraX - 5632) * (barWidth - 4) / 10786, 6);
        // A single icon is centred; two icons sit side by side a third of the bar apart.
        int iconX = xp + ((partB == 0) ? barWidth / 2 : barWidth / 3 + 2);
        SpriteRenderer.drawSprite(eventIcons[partA], iconX, yp, 0);
        if (partB != 0) {
            SpriteRenderer.drawSprite(eventIcons[partB], iconX + barWidth / 3 - 2, yp, 0);
        }
    }

    /**
     * Stacks the pieces of event eventNum at screen x screenX, using the trackFrames row for the
     * event's side. Side-2 objects start lower by the heights of pieces 1 and 2 minus 4, and each
     * piece after that is offset by the height of sprite eventSpriteBase + i.
     */
    private void drawEventSprites(int eventNum, int screenX) {
        int height = 0;
        if (trackEvents[level][eventNum][2] == 2) {
            height = SpriteRenderer.spriteDrawTable[eventSpriteBase + 1][4] - 4 + SpriteRenderer.spriteDrawTable[eventSpriteBase + 2][4];
        }
        for (int i = 0; i < trackFrames[trackEvents[level][eventNum][2]].length; i++) {
            SpriteRenderer.drawSprite(eventSpriteBase + trackFrames[trackEvents[level][eventNum][2]][i], screenX,
                416 + (cameraY >> 4) + height, 0);
            height += SpriteRenderer.spriteDrawTable[eventSpriteBase + i][4];
        }
    }

    /**
     * Manejo de entrada de la pantalla Setup
     */
    public final void handleInput() {
        // No input is taken while a curtain is running.
        if (flashTimer > 0 || fadeTimer > 0) {
            return;
        }

        switch (phase) {
            case 1:
                // A fixed sequence of key indices 0, 0, 1, 1, 2, 3, 2, 3 steps skipCodeStep to 8,
                // which restarts the intro and so advances to the next level, unless this is the
                // last level. Checks for the next step run in the same call, but each key press is
                // read only once.
                if (subState == 0) {
                    // secuencia de teclas que salta al siguiente nivel
                    if (skipCodeStep < 2 && Main.isKeyPressed(0, true)) {
                        skipCodeStep++;
                    }
                    if (skipCodeStep >= 2 && skipCodeStep < 4 && Main.isKeyPressed(1, true)) {
                        skipCodeStep++;
                    }
                    if ((skipCodeStep == 4 || skipCodeStep == 6) && Main.isKeyPressed(2, true)) {
                        skipCodeStep++;
                    }
                    if ((skipCodeStep == 5 || skipCodeStep == 7) && Main.isKeyPressed(3, true)) {
                        skipCodeStep++;
                    }
                    if (skipCodeStep == 8) {
                        skipCodeStep = 0;
                        if (level < levelPictures.length - 1) {
                            setupPhase(1);
                        }
                    }
                }
                // While the menu is open, key 5 closes it, item 0 leaves for MenuMode(4) and item
                // 1 resumes; nothing else reaches the intro.
                if (subState > 0) {
                    Menu.update();
                    if (Main.isKeyPressed(5, true)) {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        subState = 0;
                        return;
                    }
                    if (Menu.selected) {
                        switch (Menu.selectedIndex) {
                            case 0:
                                GameCanvas.releasePlayer();
                                SpriteRenderer.showProgress = true;
                                Main.StartMode(new MenuMode(4));
                                canDraw = false;
                                break;
                            case 1:
                                GameCanvas.bottomEffectIndex = 1;
                                GameCanvas.rightEffectIndex = 4;
                                subState = 0;
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    // The text reveals at two characters per frame, so a first press during the
                    // reveal sets frameCount to the text length, ahead of the reveal, and a second
                    // press moves on to the data screen.
                    if (frameCount < Main.texts[levelLabels[level][0]].length() / 2) {
                        frameCount = Main.texts[levelLabels[level][0]].length();
                        return;
                    }
                    canDraw = false;
                    setupPhase(2);

                } else if (Main.isKeyPressed(5, true)) {
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[TEXT_BASE + 103], (short) 176, (short) 208, 1);
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
                    subState = 1;
                    return;
                }
                break;

            case 2:
                // Menu input waits until frame 6 of the data screen; key 4 starts the race and key
                // 5 opens the same menu as the intro, only after frame 5, because update holds
                // frameCount while it is open.
                if (subState > 0 && frameCount > 5) {
                    Menu.update();
                    if (Main.isKeyPressed(5, true)) {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        subState = 0;
                    }
                    if (Menu.selected) {
                        switch (Menu.selectedIndex) {
                            case 0:
                                GameCanvas.releasePlayer();
                                SpriteRenderer.showProgress = true;
                                Main.StartMode(new MenuMode(4));
                                canDraw = false;
                                break;
                            case 1:
                                GameCanvas.bottomEffectIndex = 1;
                                GameCanvas.rightEffectIndex = 4;
                                subState = 0;
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    setupPhase(3);
                } else {
                    if (frameCount > 5 && Main.isKeyPressed(5, true)) {
                        Menu.open(MenuMode.menuItemTable[7], Main.texts[TEXT_BASE + 103], (short) 176, (short) 208, 1);
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;
                        subState = 1;
                    }
                }
                break;

            case 3: // carrera
                if (gameType == 2 && subState == 0) {
                    if (segmentStage == 0 && Main.isKeyPressed(4, true)) {
                        // First press in tutorial stage 0: if the current message is not yet due,
                        // it is brought forward with segmentTime 100 so it shows in full. Later
                        // presses finish the reveal, then move to the next message.
                        if (segmentProgress < segmentRects[segmentStage][segmentIndex][distanceField] * 15) {
                            segmentProgress = segmentRects[segmentStage][segmentIndex][distanceField] * 15;
                            segmentTime = 100;
                        } else {
                            if (segmentIndex < segmentRects[segmentStage].length - 1) {
                                if (segmentTime < Main.texts[segmentTexts[segmentStage][segmentIndex][0]].length() / 2) {
                                    segmentTime = Main.texts[segmentTexts[segmentStage][segmentIndex][0]].length() / 2;
                                } else {
                                    segmentIndex++;
                                    segmentProgress = segmentRects[segmentStage][segmentIndex][distanceField] * 15;
                                    segmentTime = 0;
                                }
                            } else {
                                segmentTime = 0;
                                segmentProgress = 0;
                                segmentIndex = 0;
                                segmentStage++;
                                GameCanvas.bottomEffectIndex = 0;
                            }
                        }
                    }
                    // During the race, a press finishes the message's reveal or dismisses it;
                    // clearing segmentTime unfreezes updateRace.
                    if (segmentStage == 1 && segmentTime > 0 && Main.isKeyPressed(4, true)) {
                        if (segmentTime < Main.texts[segmentTexts[segmentStage][segmentIndex][0]].length() / 2) {
                            segmentTime = Main.texts[segmentTexts[segmentStage][segmentIndex][0]].length() / 2;
                        } else {
                            segmentProgress = 0;
                            segmentTime = 0;
                            segmentIndex++;
                            GameCanvas.bottomEffectIndex = 0;
                        }
                    }
                }
                if (Main.isKeyPressed(5, true)) { // menú de pausa
                    if (subState > 0) {
                        subState = 0;
                        GameCanvas.bottomEffectIndex = 0;
                        GameCanvas.rightEffectIndex = 4;
                    } else {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 2;

                        // Resume, restart and volume, plus vibration when supported, plus quit: 4
                        // or 5 items, with quit always last.
                        MenuMode.menuItemCount = 3;

                        MenuMode.menuItemCount++;
                        if (GameCanvas.feedbackEnabled) {
                            MenuMode.menuItemCount++;
                        }
                        byte[][] items = new byte[MenuMode.menuItemCount][];
                        items[0] = pauseItems[0];
                        items[1] = pauseItems[1];
                        items[2] = pauseItems[2];
                        if (GameCanvas.feedbackEnabled) {
                            items[MenuMode.menuItemCount - 2] = pauseItems[3];
                        }
                        items[MenuMode.menuItemCount - 1] = pauseItems[4];

                        Menu.open(items, Main.texts[TEXT_BASE + 14], (short) 176, (short) 246, 0);

                        // Volume option index is 3 - volume with sound on and 3 with sound off;
                        // volume 2 shows option 1.
                        Menu.setOption(2, GameCanvas.soundEnabled ? 3 - GameCanvas.volumeIndex : 3);

                        if (GameCanvas.feedbackEnabled) {
                            int vibrationOption = GameCanvas.vibrateEnabled ? 0 : 1;
                            Menu.setOption(MenuMode.menuItemCount - 2, vibrationOption);
                        }

                        subState = 1;
                    }
                }
                if (subState > 0) {
                    Menu.update();
                    if (Menu.confirmed) {
                        if (Menu.selectedIndex == 2) {
                            // Option v sets volume 3 - v and turns sound on, and option 3 turns
                            // sound off; the return stops a changed value from also counting as a
                            // selection.
                            if (Menu.optionValues[2] == 0) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 3 - 0;
                            } else if (Menu.optionValues[2] == 1) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 3 - 1;
                            } else if (Menu.optionValues[2] == 2) {
                                GameCanvas.soundEnabled = true;
                                GameCanvas.volumeIndex = 3 - 2;
                            } else if (Menu.optionValues[2] == 3) {
                                GameCanvas.soundEnabled = false;
                            }
                        }
                        if (GameCanvas.feedbackEnabled && Menu.selectedIndex == MenuMode.menuItemCount - 2) {
                            if (GameCanvas.vibrateEnabled) {
                                GameCanvas.vibrateEnabled = false;
                            } else {
                                // Turning vibration on vibrates once as feedback.
                                GameCanvas.vibrateEnabled = true;
                                GameCanvas.vibrate();
                            }
                        }
                        return;
                    }
                    if (Menu.selected) {
                        switch (Menu.selectedIndex) {
                            case 0:
                                subState = 0;
                                GameCanvas.bottomEffectIndex = 0;
                                GameCanvas.rightEffectIndex = 4;
                                break;
                            case 1:
                                // Restart clears the tutorial script and reruns race setup for the
                                // same level.
                                subState = 0;
                                segmentIndex = 0;
                                segmentStage = 0;
                                segmentProgress = 0;
                                segmentTime = 0;
                                frameCount = 0;
                                setupPhase(3);
                                break;
                            default:
                                // Only the last item quits; selecting the volume or vibration rows
                                // does nothing.
                                if (Menu.selectedIndex == MenuMode.menuItemCount - 1) {
                                    SpriteRenderer.showProgress = true;
                                    Main.StartMode(new MenuMode(4));

                                    canDraw = false;
                                }
                                break;
                        }
                    }
                }
                break;

            case 4: // victoria
                // Input waits until the result panel animation has begun.
                if (frameCount <= 10) {
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    // The first press jumps to the finished panel and snaps the button to its
                    // resting x; the second starts the closing curtain, after which update moves
                    // on.
                    if (frameCount < 49999999) {
                        if (frameCount > 10) {
                            frameCount = 49999999;
                            lanePos[0] = 352 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                        }
                        return;
                    }
                    fadeTimer++;
                }
                break;
            case 5: // derrota
                if (frameCount <= 10) {
                    return;
                }

                // No key is tested here: each call after frame 10 advances one step, first to the
                // finished panel, then to opening the retry menu with pending keys cleared.
                if (frameCount <= 99999999) {
                    if (frameCount < 49999999) {
                        frameCount = 49999999;
                        lanePos[0] = 352 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                        return;
                    }
                    frameCount = 100000000;
                    Menu.open(MenuMode.menuItemTable[7], Main.texts[TEXT_BASE + 16], (short) 176, (short) 312, 0);
                    GameCanvas.clearKeyStates();
                    Menu.selected = false;
                    return;
                }
                Menu.update();
                if (Menu.selected) {
                    // Item 0 retries the same level's race; any other choice fades out to the
                    // menu.
                    if (Menu.selectedIndex == 0) {
                        setupPhase(3);
                        return;
                    }
                    fadeTimer++;
                }
                break;
            case 6:
                if (Main.isKeyPressed(4, true)) {
                    fadeTimer++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Player input during the running stage only, and only while running: holding the action
     * charges a jump, releasing it jumps, and the other keys steer and brake.
     */
    private void applyPlayerControls() {
        if (stage != 3) {
            return;
        }
        if (laneType[0] == 1) {
            if (GameCanvas.consumeGameAction(8, false) || GameCanvas.consumeKey(53, false)) { // cargando el salto
                tickCount = 0;
                // Charge grows by 10 per frame up to 107, costing 5 speed per frame, or 10 on even
                // frames.
                laneForce[2][0] += 10;
                laneSpeed[0] -= 5;
                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0] -= 5;
                }
                if (laneForce[2][0] > 107)
                    laneForce[2][0] = 107;
            } else if (laneForce[2][0] > 0) { // suelta: salta
                nextLaneType[0] = 2;
                // Launch velocity is -(21 + charge), at most -107: a 3-frame charge of 30 gives
                // -51, and a charge of 86 or more gives the full -107.
                laneForce[0][0] = -Math.min(107, 21 + laneForce[2][0]);
                laneForce[2][0] = 0;
            }
            // A steering push of 86 applies only when the current sideways speed is not already
            // beyond 50 the same way.
            if (Main.isKeyPressed(0, false) && laneVelocity[0] >= -50) {
                laneVelocity[0] -= 86;
            }
            if (Main.isKeyPressed(1, false) && laneVelocity[0] <= 50) {
                laneVelocity[0] += 86;
            }

            if (Main.isKeyPressed(2, false)) { // freno
                laneSpeed[0] -= 5;
                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0] -= 5;
                }
            }
        }
    }

    /**
     * Steers one rival: it accelerates from standing, adjusts pace relative to the player every
     * few frames, jumps ahead of the current event and drifts across the road toward the side of
     * the next event or at random. All random choices in one call share randomValue.
     */
    private void updateAi(int lane) {
        randomValue = GameCanvas.random.nextInt();
        if (stage == 2) {
            return;
        }

        switch (laneType[lane]) {
            case 0:
                laneSpeed[lane] += 42;
                break;

            case 1:
                // Decisions come 2 frames out of every laneDecisionPeriod[1][lane]. A rival ahead
                // of the player slows its decisions up to every 12 frames, and one behind speeds
                // them up down to every 4.
                if (Main.ms_iFrame % laneDecisionPeriod[1][lane] < 2) {
                    if (lanePos[lane] > lanePos[0]) {
                        if (randomValue % 4 == 0) {
                            laneDecisionPeriod[1][lane]++;
                            if (laneDecisionPeriod[1][lane] > 12)
                                laneDecisionPeriod[1][lane] = 12;
                        }
                    } else if (lanePos[lane] < lanePos[0]) {
                        if (randomValue % 8 == 0) {
                            laneDecisionPeriod[1][lane]--;
                            if (laneDecisionPeriod[1][lane] < 4)
                                laneDecisionPeriod[1][lane] = 4;
                        }
                    }
                    // Each decision adds 42 speed up to the current cap.
                    if (laneSpeed[lane] < laneLimits[laneState[lane]]) {
                        laneSpeed[lane] += 42;
                    }

                    if (laneSpeed[lane] > laneLimits[laneState[lane]]) {
                        laneSpeed[lane] = laneLimits[laneState[lane]];
                    }
                }

                // salta ante el próximo obstáculo
                if (eventIndex < trackEvents[level].length && trackEvents[level][eventIndex][0] < 6) {
                    // Jumping looks only at eventIndex, the oldest live event, shared by all
                    // rivals, and never at the start or finish line.
                    eventOffset = 0;

                    if (trackEvents[level][eventIndex][0] == 4) {
                        eventOffset = 409;
                    }
                    // Predicts the position three frames ahead, and jumps once that is inside the
                    // hit window of the event and the rival is still before it. Kind-4 events are
                    // aimed 409 units further on.
                    if (Math.abs((lanePos[lane] + laneSpeed[lane] * 3)
                            - (eventPositions[level][eventIndex] + eventOffset)) < laneLimits[laneState[lane]]
                            && lanePos[lane] < eventPositions[level][eventIndex] + eventOffset) {
                        nextLaneType[lane] = 2;
                        laneSpeed[lane] -= 5;
                        laneForce[0][lane] = -71;
                        laneForce[2][lane] = 0;

                        // Kinds 2 and 3 need the full -107 launch; other kinds use -71.
                        if (trackEvents[level][eventIndex][0] == 2 || trackEvents[level][eventIndex][1] == 2
                                || trackEvents[level][eventIndex][0] == 3 || trackEvents[level][eventIndex][1] == 3) {
                            laneSpeed[lane] -= 5;
                            laneForce[0][lane] = -107;
                        }

                        // Jumping rivals are kept at least at 84 speed, which avoids near-stopped
                        // jumps.
                        if (laneSpeed[lane] < 84) {
                            laneSpeed[lane] += 84;
                        }
                    }
                }

                // Modulus for random steering; 4 of its remainders trigger nudges, and it grows
                // when the rival is more than a screen ahead of the camera.
                int steerModulus = 24;
                if (eventCursor < trackEvents[level].length) {
                    // For a side-0 event a rival moves up toward the upper half, and for side 2
                    // down toward the lower half; each step also adds 5 speed.
                    if (trackEvents[level][eventCursor][2] == 0) {
                        if (laneY[lane] > 5697) {
                            laneSpeed[lane] += 5;
                            if (laneVelocity[lane] >= -50) {
                                laneVelocity[lane] -= 86;
                            }
                        }
                    } else if (trackEvents[level][eventCursor][2] == 2) {
                        if (laneY[lane] < 5695) {
                            laneSpeed[lane] += 5;
                            if (laneVelocity[lane] <= 50) {
                                laneVelocity[lane] += 86;
                            }
                        }
                    } else {
                        // For a whole-road event, a remainder of 4 nudges the rival back toward
                        // its own starting line.
                        if (laneY[lane] < laneStartY[lane]) {
                            if (randomValue % steerModulus == 1 + 3) {
                                laneVelocity[lane] += 86;
                            }
                        } else {
                            if (randomValue % steerModulus == 1 + 3) {
                                laneVelocity[lane] -= 86;
                            }
                        }
                    }
                }

                // Adds one per screen width the rival is ahead of the camera, so distant rivals
                // get fewer random nudges.
                if (((lanePos[lane] - cameraX) >> 4) > 352) {
                    steerModulus += ((lanePos[lane] - cameraX) >> 4) / 352;
                }
                // Remainders 0 and 1 nudge upward and 2 and 3 downward, each adding 5 speed;
                // negative remainders never match.
                if (randomValue % steerModulus == 0) {
                    laneSpeed[lane] += 5;
                    if (laneVelocity[lane] >= -50) {
                        laneVelocity[lane] -= 86;
                    }
                } else if (randomValue % steerModulus == 1) {
                    laneSpeed[lane] += 5;
                    if (laneVelocity[lane] >= -50) {
                        laneVelocity[lane] -= 86;
                    }
                } else if (randomValue % steerModulus == 2) {
                    laneSpeed[lane] += 5;
                    if (laneVelocity[lane] <= 50) {
                        laneVelocity[lane] += 86;
                    }
                } else if (randomValue % steerModulus == 3) {
                    laneSpeed[lane] += 5;
                    if (laneVelocity[lane] <= 50) {
                        laneVelocity[lane] += 86;
                    }
                }
                break;

            default:
                break;
        }
    }

}
