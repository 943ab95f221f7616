/*
 * Sets everything up at construction: the sound player gets this MIDlet, the loop is attached to
 * the canvas, and assets load before the loop thread is created. startApp shows the canvas and
 * starts that thread. pauseApp stops vibration and pauses the canvas. quit silences sound and
 * destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet for Chu-Chu Rocket.
 * @see GameLoop
 */
public class ChuChuMidlet extends MIDlet {
    
    public Display display; // Contains display object.
    private Thread gameThread;

    private GameLoop gameLoop;
    private final PuzzleCanvas canvas;

    public int started = 0;

    public ChuChuMidlet() {
        SoundPlayer.setMidlet(this);
        gameLoop = new GameLoop(this);
        display = Display.getDisplay(this);
        canvas = new PuzzleCanvas(getAppProperty("MIDlet-Version"));
        gameLoop.attach(canvas);
        canvas.loadAssets();
        gameThread = new Thread(gameLoop);
    }
    
    public void startApp() throws MIDletStateChangeException {
        // The started flag makes a resume after pauseApp return early here, since calling start a
        // second time on the same Thread throws.
        if (started != 0) return;
        started = 1;
        display.setCurrent(canvas);
        gameThread.start();
    }
    
    public void pauseApp() {
        gameLoop.stopVibration();
        canvas.pauseGame();
    }
    
    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
        gameThread = null;
        notifyDestroyed();
    }
    
    // Turns off music and exit the game app.
    public final void quit() {
        try {
            SoundPlayer.setMode(0);
            destroyApp(true);
        } catch (MIDletStateChangeException ignored) {
        }
    }
}
