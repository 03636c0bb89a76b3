/*
 * Drives a full-screen MIDP canvas that paints the current screen or a loading bar, records key
 * input and plays MIDI sounds. The constructor sets the shared instance, prepares sprites and
 * sound, then hands control to Main. Key events set bits and flags in static arrays, which the
 * consume methods read and optionally clear, and then pass to Main.screen.handleInput. playSound,
 * SoundThread and playerUpdate share playState, currentPlayer and loopsRemaining, so only one
 * sound runs at a time and a newer sound of equal or higher priority replaces the current one.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements PlayerListener {
    /**
     * Set by the constructor; loadSounds, SoundThread and startPlayer use it to load resources and
     * as the player listener, so a GameCanvas must exist before any sound is played.
     */
    public static GameCanvas instance = null;
  
    /**
     * Slot 0 tracks key 21 or -21, slot 1 key 22 or -22, and slot 2 key -8; the shown code sets no
     * other slot.
     */
    public static boolean keyPressedFlags[] = new boolean[5];
    /**
     * Indexed by bottomEffectIndex and rightEffectIndex; index 0 means no overlay is drawn.
     */
    public static final byte[] overlaySpriteIds = {0, 16, 17, 18, 19};
    public static byte bottomEffectIndex = 0;
    public static byte rightEffectIndex = 0;
    public static boolean soundEnabled = true;
    public static int volumeIndex = 3;
    public static boolean feedbackEnabled = true;
    public static boolean vibrateEnabled = true;
    public static int loopsRemaining;
    public static Random random = new Random(0L);
    /**
     * A 128-bit set of game action codes: code >> 6 picks the long and code % 64 the bit, so
     * action 8 is bit 8 of word 0.
     */
    public static final long gameActionBits[] = {0, 0};
    /**
     * A 256-bit set covering key codes 0 to 255; key 70 maps to word 1 (70 >> 6) and bit 6 (70 %
     * 64).
     */
    public static final long keyBits[] = {0, 0, 0, 0};

    static final int IDLE = 1;
    static final int LOADED = 2;
    static final int QUEUED = 3;
    static final int PLAYING = 4;

    /**
     * Starts at 0, which matches none of the four states, so the first playSound call passes every
     * check and moves to LOADED.
     */
    public static int playState;
    /**
     * Indexed by volumeIndex, so volumeIndex must stay in 0..3; the default of 3 gives level 100.
     */
    public static final int[] volumeLevels = {0, 30, 60, 100};
    static final byte SFX_FULL = 1;
    
    public static final String sounds[] = {
        "/MS_Menu.mid",
        "/MS_Preview.mid",
        "/MS_Win.mid",
        "/MS_Lose.mid",
        "/FX_Strike.mid"
    };

    /**
     * Column 1 must equal the resource's exact byte count, because readers loop until that many
     * bytes arrive; every row here has column 4 at 0, so no sound is preloaded and all share one
     * priority.
     */
    public static final short[][] soundTable = {
        // 0 type, 1 size in bytes, 4 priority (bit 0 set: preloaded)
        {3, 6755, 0, 90, 0, 0},
        {3, 5966, 0, 90, 0, 0},
        {3, 803, 0, 90, 0, 0},
        {3, 452, 0, 90, 0, 0},
        {3, 142, 0, 90, 0, 0}, // 4
    };
    
    public static byte[][] soundData;
    public static Player[] preloadedPlayers;
    public static InputStream[] soundStreams;
    public static VolumeControl volumeControl;
    public static Player currentPlayer;
    public static byte currentPriority;

    public GameCanvas() {
        // Must come before loadSounds, which reads resources through instance.
        instance = this;
        setFullScreenMode(true);
        System.gc();
        SpriteRenderer.initResources();
        System.gc();
        loadSounds();
                
        Main.setState(1);
    }

    public final void paint(Graphics g) {
        try {
            SpriteRenderer.setGraphics(g);

            try {
                if (Main.screen != null) {
                    // loading screen with a progress bar
                    if (SpriteRenderer.showProgress) {
                        Menu.drawPanel(g, 82, 40);
                        SpriteRenderer.drawText(g, 0, Main.texts[43 + Main.textOffset], 88, 100, 0, 9);

                        g.setColor(0xFFFFFF);
                        g.fillRect(42, 102, 92, 8);
                        g.setColor(0x000000);
                        g.fillRect(43, 103, 90, 6);
                        g.setColor(0x00FF1E);
                        if (SpriteRenderer.loadIndex > 0 && SpriteRenderer.loadTotal > 0) {
                            // Integer division runs first: with loadTotal 10 and loadIndex 5 the
                            // bar is (88 / 10) * 5 = 40 pixels wide.
                            g.fillRect(44, 104, (88 / SpriteRenderer.loadTotal) * SpriteRenderer.loadIndex, 4);
                        }
                        // Returning here skips the flag reset and border fill below while loading.
                        return;
                    } else {
                        Main.screen.paint(g);
                        
                        int bottomOverlay = bottomEffectIndex;
                        // Sprite column 4 is subtracted from 204 so the sprite's lower edge sits
                        // on the play area's bottom.
                        if (bottomOverlay != 0) {
                            // Placed at y 204 minus column 4 of its spriteDrawTable row; the right
                            // overlay is also placed at x 176 minus column 3.
                            SpriteRenderer.drawSprite(overlaySpriteIds[bottomOverlay], 0, 204 - SpriteRenderer.spriteDrawTable[overlaySpriteIds[bottomOverlay]][4], 0);
                        }
                        
                        int rightOverlay = rightEffectIndex;
                        if (rightOverlay != 0) {
                            SpriteRenderer.drawSprite(overlaySpriteIds[rightOverlay], 176 - SpriteRenderer.spriteDrawTable[overlaySpriteIds[rightOverlay]][3], 204 - SpriteRenderer.spriteDrawTable[overlaySpriteIds[rightOverlay]][4], 0);
                        }
                    }

                }
            } catch (Exception e) {
            }
            Main.ms_bUnpauseFirstFrame = false;

            // Fills the strips right of x 176 and below y 204 with black, framing a 176 by 204
            // play area.
            g.setClip(0, 0, 196, 224);
            g.setColor(0x000000);
            g.fillRect(0, 204, 181, 20);
            g.fillRect(176, 0, 20, 209);
            
        } catch (Exception e) {}
    }

    /**
     * Non-negative keys other than 21 and 22 go into keyBits and also set a game action; 21, -21
     * and -8 set only their flag, while 22 or -22 set flag 1, with -22 also setting a game action.
     */
    public final void keyPressed(int key) {
        super.keyPressed(key);
        
        boolean setsGameAction = true;
        
        if (key >= 0) {
            if (key == 21) {
                keyPressedFlags[0] = true;
                setsGameAction = false;
            } else if (key != 22) {
                keyBits[key >> 6] |= 1L << (key % 64);
            } else {
                keyPressedFlags[1] = true;
                setsGameAction = false;
            }
        } else {
            switch (key) {
                case -22:
                case 22:
                    keyPressedFlags[1] = true;
                    break;
                case -21:
                case 21:
                    keyPressedFlags[0] = true;
                    setsGameAction = false;
                    break;
                case -8:
                    keyPressedFlags[2] = true;
                    setsGameAction = false;
                    break;
            }
        }

        if (setsGameAction) {
            int action = getGameAction(key);
            gameActionBits[action >> 6] |= 1L << (action % 64);
        }

        try {
            // Input is forwarded only while unpaused, a screen exists and Main.inputReady is set;
            // any exception from the screen is swallowed.
            if (!Main.ms_bPausado && Main.screen != null && Main.inputReady) {
                Main.screen.handleInput();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors keyPressed, but the game action bit is cleared for every key, including those that
     * never set it.
     */
    public final void keyReleased(int key) {
        super.keyReleased(key);
        if (key >= 0) {
            if (key == 21) {
                keyPressedFlags[0] = false;
            } else if (key != 22) {
                keyBits[key >> 6] &= ~(1L << (key % 64));
            } else {
                keyPressedFlags[1] = false;
            }
        } else {
            switch (key) {
                case -22:
                case 22:
                    keyPressedFlags[1] = false;
                    break;
                case -21:
                case 21:
                    keyPressedFlags[0] = false;
                    break;
                case -8:
                    keyPressedFlags[2] = false;
                    break;
            }
        }

        int action = getGameAction(key);
        gameActionBits[action >> 6] &= ~(1L << (action % 64));
    }

    /**
     * Leaves keyPressedFlags untouched; only the bit sets are cleared.
     */
    public static void clearKeyStates() {
        for (int i = 0; i < gameActionBits.length; i++) {
            gameActionBits[i] = 0;
        }
        for (int i = 0; i < keyBits.length; i++) {
            keyBits[i] = 0;
        }
    }

    /**
     * Returns whether the flag was set and, when clear is true, resets it so the press is read
     * only once.
     */
    public static final boolean consumeKeyPress(int code, boolean clear) {
        boolean result = keyPressedFlags[code];
        if (clear) {
            keyPressedFlags[code] = false;
        }
        return result;
    }

    public static final boolean consumeGameAction(int code, boolean clear) {
        boolean result = (gameActionBits[code >> 6] & (1L << code % 64)) != 0;
        if (clear) {
            gameActionBits[code >> 6] &= ~(1L << (code % 64));
        }
        return result;
    }

    public static final boolean consumeKey(int code, boolean clear) {
        boolean result = (keyBits[code >> 6] & (1L << code % 64)) != 0;
        if (clear) {
            keyBits[code >> 6] &= ~(1L << (code % 64));
        }
        return result;
    }

    public final void hideNotify() {
        Main.pause();
    }

    public final void showNotify() {
        Main.resume();
    }

    /**
     * Only rows with bit 0 of column 4 set get a realized player built on an in-memory copy of
     * their data; type 1 uses tone-sequence format and every other type MIDI.
     */
    private static void loadSounds() {
        soundData = new byte[soundTable.length][];
        preloadedPlayers = new Player[soundTable.length];
        soundStreams = new InputStream[soundTable.length];

        for (int i = 0; i < soundData.length; i++) {
            if ((soundTable[i][4] & SFX_FULL) != 0) {
                try {
                    InputStream is = instance.getClass().getResourceAsStream(sounds[i]);
                    byte[] data = new byte[soundTable[i][1]];
                    int total = 0;
                    while (total < soundTable[i][1]) {
                        total += is.read(data, total, soundTable[i][1] - total);
                    }
                    is.close();

                    soundStreams[i] = new ByteArrayInputStream(data);
                    preloadedPlayers[i] = Manager.createPlayer(soundStreams[i], (soundTable[i][0] == 1) ? "audio/x-tone-seq" : "audio/midi");
                    preloadedPlayers[i].realize();

                } catch (Exception e) {
                }
            } 
            else {
                soundData[i] = null;
            }
        }
    }

    /**
     * loopsRemaining is set only when the sound is started, not when the call is dropped.
     * loopCount is narrowed to a byte, so it must fit in -128 to 127.
     */
    public static void playSound(int index, int loopCount) {
        // A request is dropped while another start is pending (LOADED or QUEUED) or while a sound
        // of higher priority plays; equal priority is accepted, so with both at 0 the check 0 > 0
        // fails and the new sound replaces the old.
        if (soundEnabled) {
            if (playState == PLAYING && currentPriority > soundTable[index][4]) {
                return;
            }
            if (playState == LOADED) {
                return;
            }
            if (playState == QUEUED) {
                return;
            }

            loopsRemaining = loopCount;
            // QUEUED tells the new SoundThread to release the playing sound and wait for IDLE
            // before starting.
            playState = (playState == PLAYING) ? QUEUED : LOADED;
            currentPriority = (byte) soundTable[index][4];

            // loopCount is narrowed to a byte here, so 200 would arrive as -56.
            SoundThread soundThread = new SoundThread((byte) index, (byte) loopCount);
            soundThread.start();
        }
    }

    public static void releasePlayer() {
        try {
            // Deallocating a started player stops it, and the resulting "stopped" event sets IDLE,
            // which a queued SoundThread waits for.
            if (currentPlayer != null && currentPlayer.getState() != Player.CLOSED) {
                currentPlayer.deallocate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the player's event thread and moves playState between PLAYING and IDLE, which both
     * playSound and a waiting SoundThread depend on.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Counts finished passes: with loopCount 2 the first END_OF_MEDIA leaves 1 and the second
        // leaves 0, which sets IDLE; with -1 the count never reaches 0, so only STOPPED or CLOSED
        // end it.
        if (event == END_OF_MEDIA && loopsRemaining > 0) {
            --loopsRemaining;
        }
        
        // Events from a player that has since been replaced do not change playState.
        if (player == currentPlayer) {
            if (event == END_OF_MEDIA && loopsRemaining == 0 
             || event == CLOSED
             || event == STOPPED) {
                
                playState = IDLE;
                
            } else if (event == STARTED) {
                playState = PLAYING;
            }
        }
    }

    /**
     * Vibrates for 200 ms only when both vibrateEnabled and feedbackEnabled are true; a failure is
     * ignored.
     */
    public static void vibrate() {
        try {
            if (vibrateEnabled && feedbackEnabled) {
                Main.display.vibrate(200);
            }
        } catch (Exception e) {
        }
    }
}
