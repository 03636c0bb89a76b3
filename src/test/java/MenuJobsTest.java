/*
 * Drives ModoMenu through Phone, which runs Main inside the JVM. Each test shows the menu in a
 * numbered state, sends keys and frames, and asserts the state it moves to and what it leaves in
 * the shared statics of Main, ModoMenu, Menu and GameCanvas. Phone.press hands a key to the canvas
 * at once, outside any frame, while Phone.tick runs exactly one Main.frame, so a test decides
 * whether a key is handled before or after an update. All of this state is static and the emulator
 * starts once per JVM, so setup resets stores and settings before each test.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menu's jobs, from the state the program reaches them in, with the keys a player uses. */
public class MenuJobsTest {
    /**
     * Mode text ids are written tb + n, past the entries every table shares.
     */
    static final int tb = Main.textOffset;

    /**
     * After its first call Phone.start returns at once, so nothing an earlier test left is undone
     * by a restart; this method undoes it instead.
     */
    @Before
    public void freshPhone() throws Exception {
        Phone.start();
        // listRecordStores gives null when no store exists, hence the guard. With every store
        // gone, loadData fails until a test saves, which the new-game test relies on.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        // This baseline is what the expected values assume, e.g. the first RIGHT on the volume row
        // turning index 3 into 2.
        ModoMenu.language = 0;
        GameCanvas.soundEnabled = true;
        GameCanvas.volumeIndex = 3;
        GameCanvas.feedbackEnabled = true;
        GameCanvas.vibrateEnabled = true;
        GameCanvas.clearKeyStates();
        // A paused Main.frame skips the mode's update, so a leftover pause would freeze the next
        // test.
        Main.ms_bPausado = false;
        // Starting at zero makes the story test's fadeOutTimer > 0 a result of the press it makes.
        ModoMenu.fadeInTimer = 0;
        ModoMenu.fadeOutTimer = 0;
    }

    /**
     * State 1 is the first-start language list: DOWN then FIRE picks language 1, and one frame
     * later the menu is in state 2.
     */
    @Test
    public void languageAtFirstStartLoadsTheChosenFile() throws Exception {
        Phone.show(new ModoMenu(1));
        // Load1DStringArray builds a new array on every call, so a reload always shows as a
        // different reference.
        String[] before = Main.texts;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(2, ModoMenu.state);
        assertEquals(1, ModoMenu.language);
        assertNotSame(before, Main.texts);
        // An independent load of the chosen file's table 0 gives the expected text.
        assertEquals(Main.Load1DStringArray("/lang1.txt", 0)[tb + 78], Main.texts[tb + 78]);
    }

    /**
     * In state 2 the second row keeps sound on at volume index 2; both runs end in state 3.
     */
    @Test
    public void soundAtFirstStartSetsTheVolumeOrTurnsSoundOff() throws Exception {
        Phone.show(new ModoMenu(2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(3, ModoMenu.state);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(2, GameCanvas.volumeIndex);

        Phone.show(new ModoMenu(2));
        // The second run waits nineteen frames, then goes three rows down to the row that turns
        // sound off.
        Phone.tick(19);
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(3, ModoMenu.state);
        assertFalse(GameCanvas.soundEnabled);
    }

    @Test
    public void titleStartsTheMusicAndFadesIntoTheMainMenu() throws Exception {
        // Cleared first so that 99 loops after one frame can only come from the title.
        GameCanvas.loopsRemaining = 0;
        GameCanvas.playState = GameCanvas.IDLE;
        Phone.show(new ModoMenu(3));
        Phone.tick();
        assertEquals(99, GameCanvas.loopsRemaining);
        for (int i = 0; i < 150 && ModoMenu.state != 5; i++)
            Phone.tick();
        assertEquals(5, ModoMenu.state);
        // Text tb + 21 becomes text tb + 7 followed by the file's own tb + 21.
        assertEquals(Main.texts[tb + 7] + Main.Load1DStringArray("/lang0.txt", 0)[tb + 21], Main.texts[tb + 21]);
    }

    /**
     * On the main menu the second row opens state 8, the options tested below, and BACK leads to
     * state 10.
     */
    @Test
    public void mainMenuRowsAndBack() throws Exception {
        Phone.show(new ModoMenu(5));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(8, ModoMenu.state);

        Phone.show(new ModoMenu(5));
        Phone.press(Phone.BACK);
        Phone.tick();
        assertEquals(10, ModoMenu.state);
    }

    /**
     * Setup emptied the stores, so FIRE on the first row asks for names: state 14 with
     * nameEntryFlag -1.
     */
    @Test
    public void newGameWithoutASaveAsksForNamesThenTellsTheStory() throws Exception {
        Phone.show(new ModoMenu(5));
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(14, ModoMenu.state);
        assertEquals(-1, ModoMenu.nameEntryFlag);
        // No frame is needed between keys: RIGHT sets the first name choice, FIRE moves to the
        // second row, the next FIRE commits, and one frame later the story, state 15, starts.
        Phone.press(Phone.RIGHT);
        assertEquals(1, ModoMenu.nameChoice[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, ModoMenu.selectedRow);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(15, ModoMenu.state);
        assertEquals(Main.texts[17], ModoMenu.playerNames[0]);
        assertEquals(Main.texts[20], ModoMenu.playerNames[1]);
        assertTrue(Main.loadData(0));
    }

    @Test
    public void nameEditingChangesALetterAndCommitsTheName() throws Exception {
        // For every language file, both rows and every choice, nameChars mapped through alphabet
        // must spell the text nameIds points to; trim drops blank letters at the ends of the
        // fifteen.
        for (int k = 0; k < Main.languageFiles.length; k++) {
            String[] texts = Main.Load1DStringArray(Main.languageFiles[k], 0);
            for (int row = 0; row < 2; row++)
                for (int choice = 0; choice < ModoMenu.nameCount; choice++) {
                    char[] letters = new char[15];
                    for (int i = 0; i < 15; i++)
                        letters[i] = ModoMenu.alphabet[ModoMenu.nameChars[row][choice][i]];
                    assertEquals(new String(letters).trim(), texts[ModoMenu.nameIds[row][choice]]);
                }
        }
        Phone.show(new ModoMenu(14));
        String shown = Main.texts[16];
        // HASH then FIRE leaves no edit open and changes nothing shown; a second HASH opens the
        // editor.
        Phone.press(Phone.HASH);
        Phone.press(Phone.FIRE);
        assertFalse(ModoMenu.editing);
        assertEquals(shown, Main.texts[16]);
        Phone.press(Phone.HASH);
        assertTrue(ModoMenu.editing);
        Phone.press(Phone.RIGHT);
        assertEquals(1, ModoMenu.cursor);
        byte letter = ModoMenu.editBuffer[1];
        // The letter moves while DOWN is held through a frame, not on the press: one held frame
        // gives (letter + 1) % 53, so code 52 would wrap to 0.
        Phone.hold(Phone.DOWN);
        Phone.tick();
        Phone.release(Phone.DOWN);
        assertEquals((letter + 1) % 53, ModoMenu.editBuffer[1]);
        // FIRE commits: text 16 and the first player's name both carry the new letter at position
        // 1.
        Phone.press(Phone.FIRE);
        assertFalse(ModoMenu.editing);
        assertEquals(ModoMenu.playerNames[0], Main.texts[16]);
        assertEquals(ModoMenu.alphabet[(letter + 1) % 53], ModoMenu.playerNames[0].charAt(1));
    }

    @Test
    public void storyEndsInTheQuestionAndStartsTheRaceOrTheGuidedRun() throws Exception {
        ModoMenu.startLevel = -1;
        readStory();
        // The closing question opens on its second row, a normal game (gameKind 0): FIRE starts
        // the fade, and eighteen frames later RaceMode shows the track 0 briefing, stage 1.
        assertEquals(1, Menu.selectedIndex);
        Phone.press(Phone.FIRE);
        assertTrue(ModoMenu.fadeOutTimer > 0);
        assertEquals(0, RaceMode.gameKind);
        Phone.tick(18);
        assertTrue(Main.screen instanceof RaceMode);
        assertEquals(1, RaceMode.stage);
        assertEquals(0, RaceMode.trackIndex);

        readStory();
        // The first row starts gameKind 2 instead, whose race opens at stage 3.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2, RaceMode.gameKind);
        Phone.tick(18);
        assertTrue(Main.screen instanceof RaceMode);
        assertEquals(3, RaceMode.stage);
        // This class never resets gameKind, so it is put back for later tests.
        RaceMode.gameKind = 0;
    }

    /**
     * Shows the story, waits nineteen frames, then alternates FIRE and a frame, at most twenty
     * times, until page 3 is up and frameCount is more than forty past the length of text tb +
     * 121.
     */
    private static void readStory() throws Exception {
        RaceMode.trackIndex = -1;
        Phone.show(new ModoMenu(15));
        Phone.tick(19);
        for (int i = 0; i < 20 && !(ModoMenu.page == 3
                && ModoMenu.frameCount - 40 > Main.texts[tb + 121].length()); i++) {
            Phone.press(Phone.FIRE);
            Phone.tick();
        }
        assertEquals(3, ModoMenu.page);
    }

    /**
     * Row 0 of the options is the volume: RIGHT from index 3 gives 2 and sets soundDelay to 15.
     */
    @Test
    public void soundOptionChangesTheVolumeAndRestartsTheMusic() throws Exception {
        Phone.show(new ModoMenu(8));
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.volumeIndex);
        assertEquals(15, ModoMenu.soundDelay);
        // With the counters cleared, the 99 loops after fourteen frames come from the restart that
        // soundDelay scheduled.
        GameCanvas.loopsRemaining = 0;
        GameCanvas.playState = GameCanvas.IDLE;
        Phone.tick(14);
        assertEquals(99, GameCanvas.loopsRemaining);
        // Two more steps reach index 0, which turns sound off and leaves no restart pending.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.volumeIndex);
        assertEquals(0, ModoMenu.soundDelay);
    }

    /**
     * With feedback enabled the options have three rows and row 1 flips vibration on each RIGHT;
     * with feedback off only two rows are built.
     */
    @Test
    public void vibrationOptionTogglesOnEveryChange() throws Exception {
        Phone.show(new ModoMenu(8));
        assertEquals(3, ModoMenu.itemCount);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(GameCanvas.vibrateEnabled);
        Phone.press(Phone.RIGHT);
        assertTrue(GameCanvas.vibrateEnabled);

        GameCanvas.feedbackEnabled = false;
        Phone.show(new ModoMenu(8));
        assertEquals(2, ModoMenu.itemCount);
    }

    @Test
    public void languageFromOptionsReloadsTheTextsAndPrefixesOnce() throws Exception {
        // UP from row 0 wraps to the language row, whose FIRE opens state 9; its second entry
        // returns to state 8 in language 1.
        Phone.show(new ModoMenu(8));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(9, ModoMenu.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(8, ModoMenu.state);
        assertEquals(1, ModoMenu.language);
        String[] spanish = Main.Load1DStringArray("/lang1.txt", 0);
        // The prefix is added once to the newly loaded text, not to the old language's already
        // prefixed one.
        assertEquals(spanish[tb + 7] + spanish[tb + 21], Main.texts[tb + 21]);
    }

    @Test
    public void helpPagesGoForwardAndBackThenLeave() throws Exception {
        // Thirteen RIGHTs reach page 13 and LEFT goes back one; two FIREs and a frame return to
        // state 5.
        Phone.show(new ModoMenu(11));
        for (int i = 0; i < 13; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(13, ModoMenu.page);
        Phone.press(Phone.LEFT);
        assertEquals(12, ModoMenu.page);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(5, ModoMenu.state);
    }

    @Test
    public void creditsPagesThenLeave() throws Exception {
        // With the code already active the arrows only turn credit pages: four reach page 4, a
        // fifth leaves to state 5.
        ModoMenu.cheatActive = 1;
        Phone.show(new ModoMenu(12));
        for (int i = 0; i < 4; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(4, ModoMenu.page);
        Phone.press(Phone.RIGHT);
        Phone.tick();
        assertEquals(5, ModoMenu.state);
    }

    @Test
    public void creditsCodeSetsTheStartLevelAndNamesAndSaves() throws Exception {
        // With cheatActive 0 the eight arrows count cheatStep up to 8, turn the code on, set track
        // and start level to 10 and move to page 2.
        ModoMenu.cheatActive = 0;
        Phone.show(new ModoMenu(12));
        int[] code = {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT};
        for (int i = 0; i < code.length; i++)
            Phone.press(code[i]);
        assertEquals(8, ModoMenu.cheatStep);
        assertEquals(1, ModoMenu.cheatActive);
        assertEquals(10, RaceMode.trackIndex);
        assertEquals(10, ModoMenu.startLevel);
        assertEquals(2, ModoMenu.page);
        // Clearing and reloading proves both slots were written; saveData(0) stores
        // RaceMode.trackIndex as the level, hence 10.
        ModoMenu.startLevel = -1;
        ModoMenu.cheatActive = 0;
        String[] names = {ModoMenu.playerNames[0], ModoMenu.playerNames[1]};
        ModoMenu.playerNames[0] = ModoMenu.playerNames[1] = null;
        assertTrue(Main.loadData(0));
        assertEquals(10, ModoMenu.startLevel);
        assertEquals(names[0], ModoMenu.playerNames[0]);
        assertEquals(names[1], ModoMenu.playerNames[1]);
        assertTrue(Main.loadData(1));
        assertEquals(1, ModoMenu.cheatActive);

        // The play menu then has four rows, the last one drawn as a panel at y 143..160.
        Phone.show(new ModoMenu(6));
        assertEquals(4, ModoMenu.itemCount);
        int[] pixel = new int[1];
        // In Menu.draw a fourth row's panel starts 3 × 17 = 51 px below rowsTop; (2, 150) lies in
        // its fill, drawPanel's (31, 37, 22), which is 0x1F2516.
        Phone.paint().getRGB(pixel, 0, 1, 2, 150, 1, 1);
        assertEquals(0x1F2516, pixel[0] & 0xFFFFFF);
        ModoMenu.cheatActive = 0;
    }

    @Test
    public void loadingBarIsDrawnWhileImagesLoad() throws Exception {
        Phone.show(new ModoMenu(5));
        // With five of ten images loaded the bar's fill colour is expected at x 44 + 39 and black
        // at 44 + 41.
        SpriteRenderer.showProgress = true;
        SpriteRenderer.loadIndex = 5;
        SpriteRenderer.loadTotal = 10;
        int[] pixel = new int[1];
        Phone.paint().getRGB(pixel, 0, 1, 44 + 39, 105, 1, 1);
        assertEquals(0x00FF1E, pixel[0] & 0xFFFFFF);
        Phone.paint().getRGB(pixel, 0, 1, 44 + 41, 105, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        SpriteRenderer.showProgress = false;
    }

    @Test
    public void hiddenCanvasPausesUpdatesAndInput() throws Exception {
        // hideNotify pauses Main: a DOWN press then moves no cursor and a frame runs no update, so
        // frameCount stays.
        Phone.show(new ModoMenu(5));
        int frames = ModoMenu.frameCount;
        GameCanvas.instance.hideNotify();
        assertTrue(Main.ms_bPausado);
        Phone.press(Phone.DOWN);
        Phone.tick();
        assertEquals(0, Menu.selectedIndex);
        assertEquals(frames, ModoMenu.frameCount);
        // showNotify resumes and raises ms_bUnpauseFirstFrame; the next frame clears it and counts
        // again.
        GameCanvas.instance.showNotify();
        assertFalse(Main.ms_bPausado);
        assertTrue(Main.ms_bUnpauseFirstFrame);
        Phone.tick();
        assertFalse(Main.ms_bUnpauseFirstFrame);
        assertEquals(frames + 1, ModoMenu.frameCount);
    }

    @Test
    public void backWhereAStateHasNoBackEntryDoesNothing() throws Exception {
        // State 1 has no back entry, so BACK leaves it unchanged.
        Phone.show(new ModoMenu(1));
        Phone.press(Phone.BACK);
        Phone.tick();
        assertEquals(1, ModoMenu.state);
    }

    @Test
    public void dialogMovesTheCursorChangesValuesAndRaisesAFlagForOneKeyOnly() throws Exception {
        // Three rows: UP from 0 wraps to (0 + 3 − 1) % 3 = 2 and DOWN from 2 to (2 + 1) % 3 = 0,
        // raising no flag.
        Phone.show(new ModoMenu(8));
        Phone.press(Phone.UP);
        assertEquals(2, Menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, Menu.selectedIndex);
        assertFalse(Menu.confirmed || Menu.selected);
        // LEFT on the multi-value row 0 raises confirmed; the next key clears it, since
        // Menu.update resets both flags before reading keys.
        Phone.press(Phone.LEFT);
        assertTrue(Menu.confirmed);
        assertEquals(3, Menu.optionValues[0]);
        assertEquals(0, Menu.selectedIndex);
        Phone.press(Phone.UP);
        assertFalse(Menu.confirmed);
        // Row 2 holds one id, so RIGHT there changes and raises nothing.
        Phone.press(Phone.RIGHT);
        assertFalse(Menu.confirmed || Menu.selected);
        // Source 2 is a back key for isKeyPressed(5); Menu.update never reads key 5, so the press
        // survives for the caller.
        GameCanvas.keyPressedFlags[2] = true;
        Menu.update();
        assertTrue(Main.isKeyPressed(5, true));
        Phone.press(Phone.FIRE);
        assertTrue(Menu.selected);
        assertEquals(2, Menu.selectedIndex);
    }

    @Test
    public void selectAndBackComeFromEveryKeyThatMeansThemAndAreConsumedTogether() throws Exception {
        Phone.start();
        Main.ms_bPausado = true;
        // Codes 21 and FIRE both mean select. Clear false only looks; with clear true the |
        // operator, unlike ||, calls both consumers, so one call takes the press from both sources
        // and the next finds none.
        GameCanvas.instance.keyPressed(21);
        GameCanvas.instance.keyPressed(Phone.FIRE);
        assertTrue(Main.isKeyPressed(4, false));
        assertTrue(Main.isKeyPressed(4, true));
        assertFalse(Main.isKeyPressed(4, true));
        // Codes 22 and BACK both read as back, consumed together the same way.
        GameCanvas.instance.keyPressed(22);
        assertTrue(Main.isKeyPressed(5, true));
        GameCanvas.instance.keyPressed(Phone.BACK);
        assertTrue(Main.isKeyPressed(5, true));
        assertFalse(Main.isKeyPressed(5, true));
        GameCanvas.instance.keyPressed(Phone.LEFT);
        assertTrue(Main.isKeyPressed(2, true));
        assertFalse(Main.isKeyPressed(3, true));
        // Key 48, MIDP's code for the 0 digit, sets bit 48 of keyBits[0]; consumeKey with clear
        // removes it.
        GameCanvas.instance.keyPressed(48);
        assertEquals(1L << 48, GameCanvas.keyBits[0]);
        assertTrue(GameCanvas.consumeKey(48, true));
        assertEquals(0, GameCanvas.keyBits[0]);
        Main.ms_bPausado = false;
    }
}
