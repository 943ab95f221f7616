import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts ChuChuMidlet headless in MicroEmulator inside the test JVM, on a 240 x 320 screen with an
 * empty record store and the suite jar's manifest as its attributes, and presses its keys.
 */
public final class Game {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * The one game started last; start() ends it before launching another, so only one runs in the
     * emulator at a time.
     */
    private static Game current;

    public final ChuChuMidlet midlet;
    public final PuzzleCanvas canvas;

    private Game(ChuChuMidlet midlet) {
        this.midlet = midlet;
        this.canvas = (PuzzleCanvas) midlet.display.getCurrent();
    }

    /** Starts the game afresh; a game still running from an earlier test is ended first. */
    public static Game start() throws Exception {
        if (current != null) current.stop();
        // "--rms memory" keeps record stores in memory, so each start() begins with empty ones.
        // The casts to ChuChuMidlet below only work if the MIDlet class comes from the test's own
        // class loader.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", manifest(),
            "--resizableDevice", "240", "320", "ChuChuMidlet"});
        return shown();
    }

    /** Closes the game and opens it again in the same emulator, which keeps its record stores. */
    public Game reopen() throws Exception {
        // Stop first: the old MIDlet is also a ChuChuMidlet, so shown() could otherwise pick it up
        // again.
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    private static Game shown() throws Exception {
        // Both parts are needed: the constructor casts display.getCurrent(), which is still null
        // just after the MIDlet starts.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof ChuChuMidlet
            && ((ChuChuMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null);
        current = new Game((ChuChuMidlet) MIDletBridge.getCurrentMIDlet());
        return current;
    }

    /** The suite jar's manifest, copied to a file for MicroEmulator's --propertiesjad. */
    private static String manifest() throws Exception {
        // JarFile needs a jar here, so this throws if the classes are loaded from a directory.
        File suite = new File(ChuChuMidlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        try (JarFile jar = new JarFile(suite); InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
        return file.getPath();
    }

    /** Ends the game the way its Exit does: the loop stops and the MIDlet quits. */
    public void stop() throws Exception {
        // Setting nextScreen lets the game loop make the switch on its own thread. The wait gives
        // up quietly after 100 x 50 ms = 5 s.
        canvas.nextScreen = 23;
        for (int wait = 0; MIDletBridge.getCurrentMIDlet() == midlet && wait < 100; wait++) Thread.sleep(50);
    }

    /** First start: ENGLISH, sound on or off, then through the splash and title screens to the main menu. */
    public void toMainMenu(boolean sound) throws Exception {
        waitFor(3);
        fire();
        waitFor(17);
        // DOWN moves from the first answer to the second, which turns sound on.
        if (sound) press(key(Canvas.DOWN));
        fire();
        // The splash screens before the title can take longer than the default 10 s.
        waitFor(12, 15000);
        fire();
        waitFor(2);
    }

    public void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** From the main menu: STAGE, the level at a column and row of the grid counted from A1, its intro, then play. */
    public void playStage(int column, int row) throws Exception {
        choose(1);
        waitFor(4);
        // The cursor starts at A1: each RIGHT moves it one column, each DOWN one row.
        for (int i = 0; i < column; i++) press(key(Canvas.RIGHT));
        for (int i = 0; i < row; i++) press(key(Canvas.DOWN));
        fire();
        waitFor(9);
        fire();
        waitFor(1);
    }

    /** Moves the current menu's selection down to the item and selects it. */
    public void choose(int item) throws Exception {
        while (((byte[]) get("optionValues"))[canvas.screen] != item) press(key(Canvas.DOWN));
        fire();
    }

    /** Presses and releases a key, then waits until the game loop has taken it in. */
    public void press(int keyCode) throws Exception {
        // The key is held for 70 ms, longer than one 60 ms frame, so the loop sees it down before
        // it is released.
        canvas.keyPressed(keyCode);
        Thread.sleep(70);
        canvas.keyReleased(keyCode);
        // keyBits back at 0 shows the loop has taken the press. The sleep after it gives a frame
        // to act before the next key.
        await(() -> canvas.keyBits == 0);
        Thread.sleep(70);
    }

    public void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) press(keyCode);
    }

    /** Key code of a game action, such as Canvas.FIRE. */
    public int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public void fire() throws Exception {
        press(key(Canvas.FIRE));
    }

    /** Waits for the screen, then until the loop keeps its 60 ms pace again (a screen's sound can take longer). */
    public void waitFor(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Both must match: screen can already equal the target while nextScreen still holds a
        // pending switch to another screen.
        while (canvas.screen != screen || canvas.nextScreen != screen) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + canvas.screen + " instead of " + screen);
            Thread.sleep(20);
        }
        Object loop = field(ChuChuMidlet.class, midlet, "gameLoop");
        long frame = (Long) field(GameLoop.class, loop, "lastFrameTime");
        // Needs three frame gaps in a row under 100 ms; a longer gap starts the count again.
        // Frames at 0, 60, 400, 460, 520, 580 pass only after 580.
        for (int steady = 0; steady < 3;) {
            // Polls every 10 ms so no frame is missed; readings with no new frame are ignored.
            // This loop has no timeout of its own.
            Thread.sleep(10);
            long next = (Long) field(GameLoop.class, loop, "lastFrameTime");
            if (next != frame) steady = next - frame < 100 ? steady + 1 : 0;
            frame = next;
        }
    }

    public void waitFor(int screen) throws Exception {
        waitFor(screen, 10000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 seconds for the condition: the game loop and the MIDI players work on their own threads. */
    public static void await(Condition condition) throws Exception {
        for (int wait = 0; !condition.holds(); wait++) {
            // 500 tries x 20 ms gives the 10 seconds.
            if (wait == 500) throw new AssertionError("condition not met");
            Thread.sleep(20);
        }
    }

    /** A private field of the canvas. */
    public Object get(String name) throws Exception {
        return field(PuzzleCanvas.class, canvas, name);
    }

    /** A private field of an object, or a static one of a class when the object is null. */
    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed to read private fields.
        field.setAccessible(true);
        return field.get(target);
    }

    /** The colour of a pixel the canvas painted last on the 240 x 320 screen. */
    public static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }
}
