/*
 * Drives ModoMenu and RaceMode through Phone key presses and ticks, then checks the static state
 * kept across screens: menu state numbers, race stage and track index, player names and the
 * vibration flag. freshPhone resets the statics before each test, since they outlive a single
 * test. One test wins a race, continues to the next track, then starts a new game; the other quits
 * from the menu and restarts to see the vibration flag come back as it was when the game exited.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The three save slots, as the menu and the game write and read them. */
public class SaveTest {
    @Before
    public void freshPhone() throws Exception {
        Phone.start();
        ModoMenu.language = 0;
        ModoMenu.fadeInTimer = 0;
        ModoMenu.fadeOutTimer = 0;
        RaceMode.gameKind = 0;
    }

    @Test
    public void continueAfterAWonTrackPlaysTheNextOneAndNewGameStartsAgain() throws Exception {
        // Set to -1 so the assertion of 0 below shows the new game chose the first track.
        RaceMode.trackIndex = -1;
        Phone.show(new ModoMenu(5));
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(14, ModoMenu.state);
        pickNamesAndStartTheRace();
        assertEquals(0, RaceMode.trackIndex);
        String[] names = {ModoMenu.playerNames[0], ModoMenu.playerNames[1]};

        // At most 40 presses; the assertion after the loop fails if stage 3 never came.
        for (int i = 0; i < 40 && RaceMode.stage != 3; i++) {
            Phone.press(Phone.FIRE);
            Phone.tick();
        }
        assertEquals(3, RaceMode.stage);
        // Forces the finish step directly with rank 1; one tick then moves the race to stage 4.
        RaceMode.subStage = 4;
        RaceMode.subStageTick = 31;
        RaceMode.rank = 1;
        Phone.tick();
        assertEquals(4, RaceMode.stage);

        // Clears names and startLevel so the values seen in state 6 come from the save, not from
        // memory left by the race.
        ModoMenu.playerNames[0] = ModoMenu.playerNames[1] = null;
        ModoMenu.startLevel = -1;
        Phone.show(new ModoMenu(4));
        Phone.tick(25);
        assertEquals(5, ModoMenu.state);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(6, ModoMenu.state);
        assertEquals(names[0], ModoMenu.playerNames[0]);
        assertEquals(names[1], ModoMenu.playerNames[1]);
        // DOWN then FIRE in state 6 continues, opening track 1 after the won track 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertTrue(Main.screen instanceof RaceMode);
        assertEquals(1, RaceMode.stage);
        assertEquals(1, RaceMode.trackIndex);

        // Second pass: two FIREs reach state 7, then FIRE leads to name entry and a new game at
        // track 0.
        Phone.show(new ModoMenu(4));
        Phone.tick(25);
        Phone.press(Phone.FIRE);
        Phone.tick();
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(7, ModoMenu.state);
        Phone.tick();
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(14, ModoMenu.state);
        pickNamesAndStartTheRace();
        assertEquals(0, RaceMode.trackIndex);
    }

    private static void pickNamesAndStartTheRace() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(15, ModoMenu.state);
        Phone.tick(19);
        // Presses FIRE, up to 20 times, until page 3 is shown and frameCount - 40 exceeds the
        // length of text tb + 121.
        for (int i = 0; i < 20 && !(ModoMenu.page == 3
                && ModoMenu.frameCount - 40 > Main.texts[Main.textOffset + 121].length()); i++) {
            Phone.press(Phone.FIRE);
            Phone.tick();
        }
        Phone.press(Phone.FIRE);
        Phone.tick(18);
        assertTrue(Main.screen instanceof RaceMode);
        assertEquals(1, RaceMode.stage);
    }

    static int quits;

    @Test
    public void exitKeepsTheVibrationSettingForTheNextStart() throws Exception {
        Main real = Main.ms_Main;
        // Anonymous Main whose quit only counts, so the exit path can be followed without ending
        // the run; the real one is restored afterwards.
        Main.ms_Main = new Main() {
            public void quit() {
                quits++;
            }
        };
        GameCanvas.vibrateEnabled = false;
        Phone.show(new ModoMenu(5));
        Phone.press(Phone.BACK);
        Phone.tick();
        assertEquals(10, ModoMenu.state);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(5, ModoMenu.state);
        Phone.press(Phone.BACK);
        Phone.tick();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(13, ModoMenu.state);
        assertEquals(1, quits);
        Main.ms_Main = real;

        // Set true after the exit, yet false after the restart reaches state 4, so the value
        // written at exit was read back.
        GameCanvas.vibrateEnabled = true;
        Phone.show(new ModoMenu(3));
        Phone.tick(90);
        assertEquals(4, ModoMenu.state);
        assertFalse(GameCanvas.vibrateEnabled);
    }
}
