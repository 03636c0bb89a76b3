/*
 * Starts one sound on its own thread and waits for it to end. When GameCanvas has marked the
 * request QUEUED, run first releases the current player and yields until playerUpdate reports
 * IDLE. playEntry then reads the resource into memory unless it is preloaded, and startPlayer
 * builds or reuses a player, applies volume and loop count, and starts it. The thread then polls
 * until playback leaves STARTED and frees the player and stream it owns.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundThread extends Thread {

    public byte soundId;
    public byte loopCount;

    public ByteArrayInputStream midiStream;
    // The player this thread started; GameCanvas.currentPlayer may already be a newer one.
    public Player player;
    /**
     * Counts running sound threads across all instances; it is updated only under the class lock.
     */
    public static int activeThreads = 0;

    public SoundThread(byte soundId, byte loopCount) {
        this.soundId = soundId;
        this.loopCount = loopCount;
    }

    public final void run() {
        synchronized (SoundThread.class) {
            activeThreads++;
        }

        // Waits for playerUpdate to set IDLE after releasePlayer deallocates the old sound, so two
        // players never start at once.
        if (GameCanvas.playState == GameCanvas.QUEUED) {
            GameCanvas.releasePlayer();
            while (GameCanvas.playState != GameCanvas.IDLE) {
                Thread.yield();
            }
        }

        // After this call, player is set if a player was started and still null if the type was
        // not 1 to 3.
        playEntry(soundId, loopCount);

        try {
            if (player != null) {
                // Polls every 50 ms until playback stops.
                while (player.getState() == Player.STARTED) {
                    Thread.sleep(50);
                }
            }

            // Preloaded players stay open to be started again.
            if ((GameCanvas.soundTable[soundId][4] & GameCanvas.SFX_FULL) == 0) {
                player.close();
            }

            if (midiStream != null) {
                midiStream.close();
            }
        } catch (Exception e) {
        }

        synchronized (SoundThread.class) {
            activeThreads--;
        }
    }

    /**
     * The type in column 0 picks the MIME type: 1 is tone sequence, 2 WAV and 3 MIDI; other types
     * load and start nothing. Exceptions are swallowed.
     */
    private void playEntry(byte soundId, byte loopCount) {
        if (GameCanvas.soundEnabled) {
            try {
                switch (GameCanvas.soundTable[soundId][0]) {
                    case 1:
                        loadStream(soundId);
                        break;
                    case 2:
                        loadStream(soundId);
                        break;
                    case 3:
                        loadStream(soundId);
                        break;
                }

                switch (GameCanvas.soundTable[soundId][0]) {
                    case 1:
                        startPlayer(soundId, loopCount, "audio/x-tone-seq");
                        break;
                    case 2:
                        startPlayer(soundId, loopCount, "audio/x-wav");
                        break;
                    case 3:
                        startPlayer(soundId, loopCount, "audio/midi");
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only non-preloaded sounds are read, filling exactly column 1's byte count into midiStream;
     * preloaded sounds leave it null. Returns false if reading throws.
     */
    private boolean loadStream(int soundId) {
        boolean result = true;

        try {
            if ((GameCanvas.soundTable[soundId][4] & GameCanvas.SFX_FULL) == 0) {
                byte[] data = new byte[GameCanvas.soundTable[soundId][1]];
                InputStream is = GameCanvas.instance.getClass().getResourceAsStream(GameCanvas.sounds[soundId]);
                int total = 0;

                while (total < GameCanvas.soundTable[soundId][1]) {
                    total += is.read(data, total, GameCanvas.soundTable[soundId][1] - total);
                }

                is.close();
                midiStream = new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Either reuses the preloaded player or wraps midiStream in a new one, then realizes it, sets
     * its volume from volumeLevels[volumeIndex], sets the loop count, registers the canvas as
     * listener and starts it.
     */
    private boolean startPlayer(int soundId, int loopCount, String mediaType) {
        boolean result = true;
        try {
            if ((GameCanvas.soundTable[soundId][4] & GameCanvas.SFX_FULL) != 0) {
                GameCanvas.currentPlayer = GameCanvas.preloadedPlayers[soundId];
            } else {
                GameCanvas.currentPlayer = Manager.createPlayer(midiStream, mediaType);
            }
            player = GameCanvas.currentPlayer;

            GameCanvas.currentPlayer.realize();
            GameCanvas.volumeControl = (VolumeControl) ((Controllable) GameCanvas.currentPlayer).getControl("VolumeControl");
            GameCanvas.volumeControl.setLevel(GameCanvas.volumeLevels[GameCanvas.volumeIndex]);
            GameCanvas.currentPlayer.setLoopCount(loopCount);
            GameCanvas.currentPlayer.addPlayerListener(GameCanvas.instance);
            GameCanvas.currentPlayer.start();
            // Set here as well as by the STARTED event, so playSound sees PLAYING as soon as start
            // returns.
            GameCanvas.playState = GameCanvas.PLAYING;
        } catch (Exception e) {
            result = false;
            // Resetting to IDLE on failure keeps a LOADED or QUEUED state from blocking every
            // later playSound call.
            GameCanvas.playState = GameCanvas.IDLE;
        }
        return result;
    }
}
