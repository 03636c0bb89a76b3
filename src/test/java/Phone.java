import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test's JVM. start() launches Main the way the phone
 * does and then stops its frame loop, so that each tick() is exactly one of Main's frames
 * (pending mode switch, update, paint) and a test decides when time passes.
 */
public final class Phone {
    static boolean started;

    static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (Main.screen == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        if (Main.screen == null)
            throw new IllegalStateException("Main showed no mode");
        // The loop ends at its next frame; frames are then run by tick() alone.
        Main.running = false;
        Thread.sleep(300);
        Main.running = true;
    }

    /** Shows a mode as the program does: StartMode, then the next frame switches to it. */
    static void show(Modo mode) throws Exception {
        start();
        Main.StartMode(mode);
        tick();
    }

    static void tick() {
        Main.frame();
    }

    static void tick(int frames) {
        for (int i = 0; i < frames; i++)
            Main.frame();
    }

    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }

    static void hold(int key) {
        GameCanvas.instance.keyPressed(key);
    }

    static void release(int key) {
        GameCanvas.instance.keyReleased(key);
    }

    /** A paint into an image the size of the screen, outside the frame loop. */
    static Image paint() {
        Image image = Image.createImage(176, 208);
        GameCanvas.instance.paint(image.getGraphics());
        return image;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8, HASH = 35;
}
