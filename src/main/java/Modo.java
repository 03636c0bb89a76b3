import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. Main.StartMode shows it: onShow runs once before the mode gets any
 * update, paint or input. Main's loop calls update once a frame, GameCanvas.paint calls paint and
 * GameCanvas.keyPressed calls handleInput once per key press.
 */
public abstract class Modo
{
    public abstract void onShow();

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void handleInput();
}
