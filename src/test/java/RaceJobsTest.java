/*
 * Drives RaceMode through Phone. Some helpers walk a new game with real keys and frames, from
 * briefing through statistics and countdown to riding; others write RaceMode statics directly to
 * put the player just before a track event or into the finishing substage, after which one frame
 * shows the reaction. The asserted stages run 1 briefing, 2 statistics, 3 race, 4 after a win, 5
 * after a loss and 6 after the final track. All of it is static and shared with the menu tests in
 * one emulator, so setup deletes every store and resets names, sound, keys, dialog flags and race
 * timers.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The race's jobs and the rules they rest on, from the state the program reaches them in. */
public class RaceJobsTest {
    static final int tb = Main.textOffset;

    @Before
    public void freshPhone() throws Exception {
        Phone.start();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        ModoMenu.language = 0;
        // startLevel -1 gives a track 0 briefing; Ann and Bob let the win text be checked with
        // literal names.
        ModoMenu.startLevel = -1;
        ModoMenu.playerNames = new String[] {"Ann", "Bob"};
        ModoMenu.nameChoice[0] = ModoMenu.nameChoice[1] = 0;
        GameCanvas.soundEnabled = true;
        GameCanvas.volumeIndex = 3;
        GameCanvas.feedbackEnabled = true;
        GameCanvas.vibrateEnabled = true;
        GameCanvas.playState = GameCanvas.IDLE;
        GameCanvas.clearKeyStates();
        // The menu tests set one of these flags by hand; left on, it would read as a back key
        // here.
        for (int i = 0; i < GameCanvas.keyPressedFlags.length; i++)
            GameCanvas.keyPressedFlags[i] = false;
        SpriteRenderer.showProgress = false;
        Main.ms_bPausado = false;
        // Dialog flags and cursor are static, so values left by a menu test would act as a choice
        // here.
        Menu.selected = false;
        Menu.confirmed = false;
        Menu.selectedIndex = 0;
        RaceMode.gameKind = 0;
        RaceMode.flashTimer = 0;
        RaceMode.fadeTimer = 0;
        RaceMode.panelState = 0;
        RaceMode.skipCodeStep = 0;
    }

    /**
     * Valid only once a RaceMode is the current screen.
     */
    private static RaceMode race() {
        return (RaceMode) Main.screen;
    }

    /** A new game: track 0's briefing, its shutter still running. */
    private static void briefing() throws Exception {
        Phone.show(new RaceMode());
    }

    private static void statistics() throws Exception {
        briefing();
        // Sixteen frames end the briefing's flash; the first FIRE completes the briefing, the
        // second opens the statistics.
        Phone.tick(16);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    private static void countdown() throws Exception {
        statistics();
        // FIRE on the statistics starts the race in its countdown, substage 2.
        Phone.press(Phone.FIRE);
    }

    private static void riding() throws Exception {
        countdown();
        // The countdown ends on its thirty-first frame; three more let the rider gather speed.
        Phone.tick(31 + 3);
    }

    /** Places the player so that this frame's step brings it onto an event of track 0. */
    private static void approach(int camX, int pos, int speed, int event) {
        // One frame adds the speed to the position, so pos + speed carries the player past the
        // event; the lap test shows 94821 + 200 landing beyond the line.
        RaceMode.prevCamX = camX;
        RaceMode.lanePos[0] = pos;
        RaceMode.laneSpeed[0] = (short) speed;
        RaceMode.nextEvent = (short) event;
    }

    /**
     * A frame at subStageTick 31 of substage 4 ends the finish; the tests expect stage 4 for ranks
     * 1 and 2 on track 0, 5 for rank 3, and on track 12 stage 5 for rank 2 but 4 for rank 1.
     */
    private static int finishWith(int track, int rank) {
        RaceMode.stage = 3;
        RaceMode.panelState = 0;
        RaceMode.trackIndex = (byte) track;
        RaceMode.subStage = 4;
        RaceMode.subStageTick = 31;
        RaceMode.rank = (byte) rank;
        GameCanvas.playState = GameCanvas.IDLE;
        Phone.tick();
        return RaceMode.stage;
    }

    private static void jumpAtFence(int height) {
        // The player is airborne (state 2) at the given height, and the step from 23630 by 100
        // reaches event 1.
        RaceMode.laneState[0] = RaceMode.nextLaneState[0] = 2;
        RaceMode.lanePhysics[0][0] = -21;
        RaceMode.lanePhysics[1][0] = height;
        approach(23230, 23630, 100, 1);
        Phone.tick();
    }

    private static void openResult() {
        // Eleven frames, then FIRE sets stageTick to 49999999 and a second FIRE acts on the
        // result.
        Phone.tick(11);
        Phone.press(Phone.FIRE);
        assertEquals(49999999, RaceMode.stageTick);
        Phone.press(Phone.FIRE);
    }

    private static void lose() {
        // With no lives, a frame at subStageTick 40 of substage 5 opens stage 5.
        RaceMode.lives[0] = 0;
        RaceMode.subStage = 5;
        RaceMode.subStageTick = 40;
        GameCanvas.playState = GameCanvas.IDLE;
        Phone.tick();
        assertEquals(5, RaceMode.stage);
    }

    /**
     * Track 0 of a new game: country 0, ground 1, two laps, a flash of 2 and looping music.
     */
    @Test
    public void briefingShowsTheFirstTrackAndItsQuitPanelLeavesOrStays() throws Exception {
        briefing();
        assertEquals(1, RaceMode.stage);
        assertEquals(0, RaceMode.trackIndex);
        assertEquals(0, RaceMode.countryIndex);
        assertEquals(1, RaceMode.groundType);
        assertEquals(2, RaceMode.nLaps);
        assertEquals(2, RaceMode.flashTimer);
        assertEquals(99, GameCanvas.loopsRemaining);
        Phone.tick(16);
        assertEquals(0, RaceMode.flashTimer);

        // BACK toggles the quit panel and both effect indices; BACK then FIRE, from where its
        // cursor opens, keeps the game.
        Phone.press(Phone.BACK);
        assertEquals(1, RaceMode.panelState);
        assertEquals(1, GameCanvas.bottomEffectIndex);
        assertEquals(2, GameCanvas.rightEffectIndex);
        Phone.press(Phone.BACK);
        assertEquals(0, RaceMode.panelState);
        assertEquals(4, GameCanvas.rightEffectIndex);
        Phone.press(Phone.BACK);
        Phone.press(Phone.FIRE);
        assertEquals(0, RaceMode.panelState);

        // UP then FIRE choose the other row, which after a frame returns to menu state 4.
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertTrue(Main.screen instanceof ModoMenu);
        assertEquals(4, ModoMenu.state);
    }

    @Test
    public void skipCodeOnTheBriefingShowsTheNextTrack() throws Exception {
        briefing();
        Phone.tick(16);
        // This code differs from the credits code in its second half. It moves the briefing on one
        // track, resets its step count, restarts the flash at 1 and takes the country from
        // trackData.
        int[] code = {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT};
        for (int i = 0; i < code.length; i++)
            Phone.press(code[i]);
        assertEquals(1, RaceMode.trackIndex);
        assertEquals(1, RaceMode.stage);
        assertEquals(0, RaceMode.skipCodeStep);
        assertEquals(1, RaceMode.flashTimer);
        assertEquals(RaceMode.trackData[1][1], RaceMode.countryIndex);

        // With startLevel 11 the same code leads to track 12.
        ModoMenu.startLevel = 11;
        briefing();
        Phone.tick(16);
        for (int i = 0; i < code.length; i++)
            Phone.press(code[i]);
        assertEquals(12, RaceMode.trackIndex);
        assertEquals(0, RaceMode.skipCodeStep);
    }

    @Test
    public void fireCompletesTheBriefingThenShowsTheStatisticsThenStartsTheRace() throws Exception {
        briefing();
        Phone.tick(16);
        // The first FIRE sets stageTick to the length of text tb + 45; the second opens track 0's
        // statistics: length 94921, distance 6, five jumps.
        Phone.press(Phone.FIRE);
        assertEquals(1, RaceMode.stage);
        assertEquals(Main.texts[tb + 45].length(), RaceMode.stageTick);
        Phone.press(Phone.FIRE);
        assertEquals(2, RaceMode.stage);
        assertEquals(94921, RaceMode.trackLength);
        assertEquals(6, RaceMode.raceDistance);
        assertEquals(5, RaceMode.jumpCount);

        // On the statistics BACK opens and closes the panel; FIRE then starts the race.
        Phone.tick(6);
        Phone.press(Phone.BACK);
        assertEquals(1, RaceMode.panelState);
        Phone.press(Phone.BACK);
        assertEquals(0, RaceMode.panelState);
        Phone.press(Phone.FIRE);
        assertEquals(3, RaceMode.stage);
    }

    @Test
    public void raceStartsEightLanesOnTheLineAndCountsDownThirtyTicks() throws Exception {
        // Eight lanes start at position 474 with three lives each; the countdown still runs after
        // thirty frames and ends on the thirty-first.
        statistics();
        Phone.press(Phone.FIRE);
        assertEquals(3, RaceMode.stage);
        assertEquals(2, RaceMode.subStage);
        assertEquals(8, RaceMode.laneCount);
        for (int i = 0; i < 8; i++) {
            assertEquals(3, RaceMode.lives[i]);
            assertEquals(474, RaceMode.lanePos[i]);
        }
        assertEquals(0, GameCanvas.bottomEffectIndex);
        assertEquals(4, GameCanvas.rightEffectIndex);
        assertFalse(SpriteRenderer.showProgress);
        Phone.tick(30);
        assertEquals(2, RaceMode.subStage);
        Phone.tick();
        assertEquals(3, RaceMode.subStage);
    }

    @Test
    public void riderSpeedsUpSteersChargesAndJumps() throws Exception {
        riding();
        assertEquals(1, RaceMode.laneState[0]);
        assertTrue(RaceMode.laneSpeed[0] > 0);

        // One frame holding UP sets steer to −48, and the next frame moves laneY up.
        Phone.hold(Phone.UP);
        Phone.tick();
        Phone.release(Phone.UP);
        assertEquals(-48, RaceMode.laneSteer[0]);
        int y = RaceMode.laneY[0];
        Phone.tick();
        assertTrue(RaceMode.laneY[0] < y);

        // Three frames of FIRE charge 33, and one frame of key 53, the digit 5, charges 11 below;
        // releasing FIRE jumps, state 2 with lanePhysics[0][0] at −48.
        Phone.hold(Phone.FIRE);
        Phone.tick(3);
        assertEquals(33, RaceMode.lanePhysics[2][0]);
        Phone.release(Phone.FIRE);
        Phone.tick();
        assertEquals(2, RaceMode.laneState[0]);
        assertEquals(-48, RaceMode.lanePhysics[0][0]);

        for (int i = 0; i < 10 && RaceMode.laneState[0] != 1; i++)
            Phone.tick();
        Phone.hold(53);
        Phone.tick();
        Phone.release(53);
        assertEquals(11, RaceMode.lanePhysics[2][0]);
    }

    @Test
    public void crashCostsALifeAndRecoversThenTheLastLifeEndsInTheLossScreen() throws Exception {
        riding();
        // Reaching event 3 at speed 200 costs a life: lives 2, lifeLostTimer 29, crash state 3 and
        // a sound played once. Within thirty frames the rider is back in state 1.
        approach(54770, 55270, 200, 3);
        GameCanvas.playState = GameCanvas.IDLE;
        Phone.tick();
        assertEquals(2, RaceMode.lives[0]);
        assertEquals(29, RaceMode.lifeLostTimer);
        assertEquals(3, RaceMode.laneState[0]);
        assertEquals(1, GameCanvas.loopsRemaining);
        for (int i = 0; i < 30 && RaceMode.laneState[0] != 1; i++)
            Phone.tick();
        assertEquals(1, RaceMode.laneState[0]);
        assertEquals(3, RaceMode.subStage);

        // On the last life the crash gives state 5, then substage 5 with state 6; forty frames
        // later the stage is still 3, and the next frame opens stage 5.
        RaceMode.lives[0] = 1;
        approach(54770, 55270, 200, 3);
        Phone.tick();
        assertEquals(0, RaceMode.lives[0]);
        assertEquals(5, RaceMode.laneState[0]);
        for (int i = 0; i < 10 && RaceMode.subStage != 5; i++)
            Phone.tick();
        assertEquals(5, RaceMode.subStage);
        assertEquals(6, RaceMode.laneState[0]);
        Phone.tick(40);
        assertEquals(3, RaceMode.stage);
        Phone.tick();
        assertEquals(5, RaceMode.stage);
    }

    @Test
    public void finishOnTheFirstLapWrapsAndTheFinalRankDecidesWinOrLoss() throws Exception {
        riding();
        RaceMode.lapIndex = 0;
        // On lap 0 the line counts a lap: the position wraps to 94821 + 200 − 94130 = 891, events
        // restart at 0 and the race stays in substage 3.
        approach(94321, 94821, 200, 7);
        Phone.tick();
        assertEquals(1, RaceMode.lapIndex);
        assertEquals(94821 + 200 - 94130, RaceMode.lanePos[0]);
        assertEquals(0, RaceMode.nextEvent);
        assertEquals(3, RaceMode.subStage);

        assertEquals(4, finishWith(0, 2));
        // Text 24 holds the result; for second place it is text tb + 136.
        assertEquals(Main.texts[tb + 136], Main.texts[24]);
        assertEquals(5, finishWith(0, 3));
        assertEquals(5, finishWith(12, 2));
    }

    @Test
    public void pausePanelFreezesTheRaceResumesRestartsAndQuits() throws Exception {
        riding();
        // The pause panel has five rows; over three frames panelState reaches 3 while subStageTick
        // and position stay put. FIRE from the opening row resumes.
        Phone.press(Phone.BACK);
        assertEquals(1, RaceMode.panelState);
        assertEquals(5, ModoMenu.itemCount);
        assertEquals(1, GameCanvas.bottomEffectIndex);
        assertEquals(2, GameCanvas.rightEffectIndex);
        int ticks = RaceMode.subStageTick, pos = RaceMode.lanePos[0];
        Phone.tick(3);
        assertEquals(3, RaceMode.panelState);
        assertEquals(ticks, RaceMode.subStageTick);
        assertEquals(pos, RaceMode.lanePos[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, RaceMode.panelState);

        // DOWN then FIRE restarts the track: countdown again and three lives.
        RaceMode.lives[0] = 1;
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, RaceMode.subStage);
        assertEquals(3, RaceMode.lives[0]);

        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertTrue(Main.screen instanceof ModoMenu);
        assertEquals(4, ModoMenu.state);
    }

    @Test
    public void winSavesTellsTheResultAndLeadsToTheNextBriefing() throws Exception {
        riding();
        assertEquals(4, finishWith(0, 1));
        // The win text joins both names with texts tb + 98, tb + 99 and tb + 137, and the win is
        // saved with level 0, the track just won.
        assertEquals("Ann" + Main.texts[tb + 98] + "Bob" + Main.texts[tb + 99] + Main.texts[tb + 137], Main.texts[24]);
        assertEquals(1, GameCanvas.loopsRemaining);
        ModoMenu.startLevel = -1;
        assertTrue(Main.loadData(0));
        assertEquals(0, ModoMenu.startLevel);

        openResult();
        // The fade holds stage 4 through seventeen frames; the eighteenth opens track 1's
        // briefing.
        assertEquals(1, RaceMode.fadeTimer);
        Phone.tick(17);
        assertEquals(4, RaceMode.stage);
        Phone.tick();
        assertEquals(1, RaceMode.stage);
        assertEquals(1, RaceMode.trackIndex);
    }

    @Test
    public void lossOffersARetryOfTheSameTrackOrTheWayToTheMenu() throws Exception {
        riding();
        lose();
        // A loss plays once, puts text tb + 102 after the start of text 24 and saves nothing.
        assertEquals(1, GameCanvas.loopsRemaining);
        assertTrue(Main.texts[24].indexOf(Main.texts[tb + 102]) > 0);
        assertFalse(Main.loadData(0));
        openResult();
        assertEquals(100000000, RaceMode.stageTick);
        // FIRE from the opening row retries track 0 from its countdown; DOWN then FIRE fades back
        // to menu state 4.
        Phone.press(Phone.FIRE);
        assertEquals(3, RaceMode.stage);
        assertEquals(2, RaceMode.subStage);
        assertEquals(0, RaceMode.trackIndex);

        lose();
        openResult();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, RaceMode.fadeTimer);
        Phone.tick(18);
        assertTrue(Main.screen instanceof ModoMenu);
        assertEquals(4, ModoMenu.state);
    }

    @Test
    public void winningTheFinalTrackShowsTheEndingThenTheMenu() throws Exception {
        riding();
        // First place on track 12 ends with text tb + 143, saves nothing and after the fade shows
        // ending stage 6; once its flash is over, FIRE returns to menu state 4.
        assertEquals(4, finishWith(12, 1));
        assertTrue(Main.texts[24].endsWith(Main.texts[tb + 143]));
        assertFalse(Main.loadData(0));
        openResult();
        Phone.tick(18);
        assertEquals(6, RaceMode.stage);
        for (int i = 0; i < 20 && RaceMode.flashTimer != 0; i++)
            Phone.tick();
        assertEquals(0, RaceMode.flashTimer);
        Phone.press(Phone.FIRE);
        Phone.tick(18);
        assertTrue(Main.screen instanceof ModoMenu);
        assertEquals(4, ModoMenu.state);
    }

    @Test
    public void guidedRunTeachesThenRacesOneLapAndEndsAtTheFirstBriefing() throws Exception {
        // The guided run skips the briefing: stage 3, one lane, one lap, track 13, its countdown
        // and bottom effect 3.
        RaceMode.gameKind = 2;
        Phone.show(new RaceMode());
        assertEquals(3, RaceMode.stage);
        assertEquals(1, RaceMode.laneCount);
        assertEquals(1, RaceMode.nLaps);
        assertEquals(13, RaceMode.trackIndex);
        assertEquals(2, RaceMode.subStage);
        assertEquals(0, race().phaseIndex);
        assertEquals(3, GameCanvas.bottomEffectIndex);
        // After thirty-nine frames the substage tick is back at 0 with segmentTimer at 40.
        Phone.tick(39);
        assertEquals(0, RaceMode.subStageTick);
        assertEquals(40, race().segmentTimer);

        int lastSegment = 0;
        // FIRE with a frame, at most sixty times, walks phase 0's segments; 8 is the last seen
        // before phase 1, which clears the bottom effect, and thirty frames later the race runs.
        for (int i = 0; i < 60 && race().phaseIndex == 0; i++) {
            lastSegment = race().segmentIndex;
            Phone.press(Phone.FIRE);
            Phone.tick();
        }
        assertEquals(8, lastSegment);
        assertEquals(1, race().phaseIndex);
        assertEquals(0, GameCanvas.bottomEffectIndex);
        Phone.tick(30);
        assertEquals(3, RaceMode.subStage);

        // Ending substage 4 at tick 61 turns the run into a normal game at track 0's briefing.
        RaceMode.subStage = 4;
        RaceMode.subStageTick = 61;
        Phone.tick();
        assertEquals(0, RaceMode.gameKind);
        assertEquals(1, RaceMode.stage);
        assertEquals(0, RaceMode.trackIndex);
    }

    @Test
    public void aJumpClearsATypeOneFenceFromHeight47AndCrashesLower() throws Exception {
        riding();
        // From height −47 event 1 is cleared; at −46 the rider crashes, lives drop from 3 to 2 and
        // speed falls to 189.
        jumpAtFence(-47);
        assertEquals(3, RaceMode.lives[0]);
        assertEquals(2, RaceMode.laneState[0]);
        jumpAtFence(-46);
        assertEquals(2, RaceMode.lives[0]);
        assertEquals(3, RaceMode.laneState[0]);
        assertEquals(189, RaceMode.laneSpeed[0]);
    }

    @Test
    public void passingBesideAHalfWidthObstacleCostsOneLifeAndTheLastStopsTheRace() throws Exception {
        riding();
        // On the last life, passing event 2 takes it without a crash: missedJump is set, substage
        // 5 begins and the rider stays in state 1.
        RaceMode.lives[0] = 1;
        approach(34400, 34700, 200, 2);
        Phone.tick();
        assertEquals(0, RaceMode.lives[0]);
        assertTrue(RaceMode.missedJump);
        assertEquals(5, RaceMode.subStage);
        assertEquals(1, RaceMode.laneState[0]);
        Phone.tick();
        assertEquals(0, RaceMode.lives[0]);
        // Within twenty more frames speed is down to a third of speedCaps[1] or less; forty frames
        // after the miss the stage is still 3, the next opens stage 5.
        Phone.tick(20);
        assertTrue(RaceMode.laneSpeed[0] <= RaceMode.speedCaps[1] / 3);
        Phone.tick(19);
        assertEquals(3, RaceMode.stage);
        Phone.tick();
        assertEquals(5, RaceMode.stage);
    }

    @Test
    public void rankCountsTheLanesAheadThatStillHaveLives() throws Exception {
        countdown();
        // Lanes 1 and 2 ahead with lives make rank 1 + 2 = 3; lane 3 is ahead with none and
        // uncounted, leaving seven active lanes, already during the countdown.
        RaceMode.lanePos[0] = 5000;
        RaceMode.lanePos[1] = RaceMode.lanePos[2] = RaceMode.lanePos[3] = 9000;
        RaceMode.lives[3] = 0;
        Phone.tick();
        assertEquals(3, RaceMode.rank);
        assertEquals(7, race().activeLanes);
    }

    @Test
    public void finishLineOnTheLastLapEndsTheRaceAndTheRankFreezesOncePastIt() throws Exception {
        riding();
        RaceMode.lapIndex = 1;
        // On the last lap the line ends the race: substage 4, no new lap, laneFlags[0] at 1 and
        // rank 1.
        approach(94321, 94821, 200, 7);
        Phone.tick();
        assertEquals(4, RaceMode.subStage);
        assertEquals(1, RaceMode.lapIndex);
        assertEquals(1, RaceMode.laneFlags[0]);
        assertEquals(1, RaceMode.rank);
        for (int i = 0; i < 5 && RaceMode.subStageTick == 0; i++)
            Phone.tick();
        assertEquals(1, RaceMode.subStageTick);
        // Past the line the rank is frozen: a lane moved 50000 ahead leaves it at 1.
        RaceMode.lanePos[1] = RaceMode.lanePos[0] + 50000;
        Phone.tick();
        assertEquals(1, RaceMode.rank);
        // Twenty-nine frames after subStageTick 1 the stage is still 3; the next opens win stage
        // 4.
        Phone.tick(28);
        assertEquals(3, RaceMode.stage);
        Phone.tick();
        assertEquals(4, RaceMode.stage);
    }
}
