import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the state the modes share: the current mode, the loaded texts, the frame loop,
 * key polling and the save slots.
 */
public class Main extends MIDlet implements Runnable
{
    public static Main ms_Main;
    public static Display display;
    public static Modo screen;
    public static String texts[];
    // Texts below this index are shared by every table; the modes number theirs from it.
    public static final byte textOffset = 30;
    public static final String languageFiles[] = {
        "/lang0.txt", "/lang1.txt", "/lang2.txt", "/lang3.txt", "/lang4.txt"
    };
    public static int ms_iFrame;
    // Length of the last frame in milliseconds.
    public static int ms_iFrameTicks;
    public static boolean ms_bPausado;
    // False until the current mode's onShow has run.
    public static boolean inputReady;
    // Set on resume until the first frame after it is painted.
    public static boolean ms_bUnpauseFirstFrame;
    // 1 once the canvas, its images and its sounds are ready.
    public static int state;
    // Milliseconds a frame lasts, from setFrameDelay.
    public static int frameDelay = 1000 / 15;
    // The mode StartMode asked for, shown at the next frame boundary.
    public static Modo nextScreen;
    public static boolean running;

    public void startApp()
    {
        if(ms_Main != null)
        {
            resume();
            return;
        }
        ms_Main = this;
        display = Display.getDisplay(this);
        new GameCanvas();
        display.setCurrent(GameCanvas.instance);
        running = true;
        new Thread(this).start();
    }

    public void pauseApp()
    {
        pause();
    }

    public void destroyApp(boolean unconditional)
    {
        running = false;
    }

    public void quit()
    {
        running = false;
        GameCanvas.releasePlayer();
        notifyDestroyed();
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            frame();
            long length = System.currentTimeMillis() - start;
            if(length < frameDelay)
            {
                try
                {
                    Thread.sleep(frameDelay - length);
                }
                catch(InterruptedException e)
                {
                }
            }
            ms_iFrameTicks = (int)(System.currentTimeMillis() - start);
        }
    }

    /** One frame: the first mode once the canvas is ready, a pending switch, update, paint. */
    public static void frame()
    {
        if(state == 1 && screen == null && nextScreen == null)
            StartMode(new ModoMenu(0));
        showNextScreen();
        if(!ms_bPausado && screen != null)
        {
            try
            {
                screen.update();
            }
            catch(Exception e)
            {
            }
            ms_iFrame++;
        }
        // After quit the display is gone and can paint no more.
        if(!running)
            return;
        showNextScreen();
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    private static void showNextScreen()
    {
        Modo m = nextScreen;
        if(m == null)
            return;
        nextScreen = null;
        try
        {
            m.onShow();
        }
        catch(Exception e)
        {
        }
        screen = m;
        inputReady = true;
    }

    /** Shows a fully built mode from the next frame boundary on, after its onShow. */
    public static void StartMode(Modo m)
    {
        inputReady = false;
        nextScreen = m;
    }

    public static void setState(int s)
    {
        state = s;
    }

    /** n frames a second. */
    public static void setFrameDelay(int n)
    {
        frameDelay = 1000 / n;
    }

    public static void pause()
    {
        ms_bPausado = true;
    }

    public static void resume()
    {
        ms_bPausado = false;
        ms_bUnpauseFirstFrame = true;
        GameCanvas.clearKeyStates();
    }

    /**
     * k: 0 up, 1 down, 2 left, 3 right, 4 select (fire or the left soft key), 5 back (the right
     * soft key or clear). With clear the press is consumed from every source.
     */
    public static boolean isKeyPressed(int k, boolean clear)
    {
        switch(k)
        {
        case 0:
            return GameCanvas.consumeGameAction(Canvas.UP, clear);
        case 1:
            return GameCanvas.consumeGameAction(Canvas.DOWN, clear);
        case 2:
            return GameCanvas.consumeGameAction(Canvas.LEFT, clear);
        case 3:
            return GameCanvas.consumeGameAction(Canvas.RIGHT, clear);
        case 4:
            return GameCanvas.consumeGameAction(Canvas.FIRE, clear) | GameCanvas.consumeKeyPress(0, clear);
        case 5:
            return GameCanvas.consumeKeyPress(1, clear) | GameCanvas.consumeKeyPress(2, clear);
        }
        return false;
    }

    /**
     * Reads one table of a language file. Lines "@<tables>" start a section and name the tables
     * it belongs to, lines "<index> <text>" give a text, lines "#..." are comments. Every call
     * returns a fresh array; indices the table lacks read "".
     */
    public static String[] Load1DStringArray(String file, int table)
    {
        String result[] = new String[textOffset + 144];
        for(int i = 0; i < result.length; i++)
            result[i] = "";
        try
        {
            InputStream is = GameCanvas.instance.getClass().getResourceAsStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;
            while((n = is.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            is.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            boolean inTable = false;
            int start = 0;
            while(start < text.length())
            {
                int end = text.indexOf('\n', start);
                if(end < 0)
                    end = text.length();
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                start = end + 1;
                if(line.startsWith("@"))
                    inTable = line.indexOf((char)('0' + table)) > 0;
                else
                if(inTable && line.length() > 0 && line.charAt(0) >= '0' && line.charAt(0) <= '9')
                {
                    int space = line.indexOf(' ');
                    if(space < 0)
                        space = line.length();
                    int index = Integer.parseInt(line.substring(0, space));
                    result[index] = space < line.length() ? line.substring(space + 1) : "";
                }
            }
        }
        catch(Exception e)
        {
        }
        return result;
    }

    /**
     * Slot 0: the game's level, both names and both name choices; the level also becomes the
     * menu's start level. Slot 1: the credits code. Slot 2: the vibration setting.
     */
    public static void saveData(int slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if(slot == 0)
            {
                ModoMenu.startLevel = RaceMode.trackIndex;
                out.writeByte(RaceMode.trackIndex);
                out.writeUTF(ModoMenu.playerNames[0]);
                out.writeUTF(ModoMenu.playerNames[1]);
                out.writeByte(ModoMenu.nameChoice[0]);
                out.writeByte(ModoMenu.nameChoice[1]);
            } else
            if(slot == 1)
                out.writeByte(ModoMenu.cheatActive);
            else
                out.writeBoolean(GameCanvas.vibrateEnabled);
            byte record[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /** Restores a slot saved by saveData; false when it has no record or cannot be read. */
    public static boolean loadData(int slot)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
            byte record[];
            try
            {
                record = store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            if(slot == 0)
            {
                ModoMenu.startLevel = in.readByte();
                ModoMenu.playerNames[0] = in.readUTF();
                ModoMenu.playerNames[1] = in.readUTF();
                ModoMenu.nameChoice[0] = in.readByte();
                ModoMenu.nameChoice[1] = in.readByte();
            } else
            if(slot == 1)
                ModoMenu.cheatActive = in.readByte();
            else
                GameCanvas.vibrateEnabled = in.readBoolean();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
