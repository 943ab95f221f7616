/*
 * Runs each main menu entry through the headless Game harness, and every test starts a fresh game
 * and goes on to the main menu. Game.start ends any game left from an earlier test first. Key
 * presses alternate with waits on screen numbers because the game loop runs on its own thread.
 * State is read by reflection from private canvas fields and static SoundPlayer fields. The
 * vibration test also swaps a proxy into DeviceFactory's shared device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MenuIT {
    /**
     * The zero-based page that the text screen shows, read right after a press, which has already
     * waited for the loop to take the key.
     */
    private static int page(Game game) throws Exception {
        return (Integer) game.get("pageIndex");
    }

    @Test
    public void helpPagesTurnStepBackAndReturnToTheMenu() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(3);
        game.waitFor(16);
        // pageCount holds the last page index, so 2 means three pages, 0 to 2.
        int pages = (Integer) game.get("pageCount") + 1;
        assertTrue(pages > 1);
        game.fire();
        // FIRE turns forward one page and SOFT_RIGHT steps back one.
        assertEquals(1, page(game));
        game.press(Game.SOFT_RIGHT);
        assertEquals(0, page(game));
        // On page 0, SOFT_RIGHT leaves for the main menu (screen 2) instead of stepping back.
        game.press(Game.SOFT_RIGHT);
        game.waitFor(2);
        game.fire();
        game.waitFor(16);
        // SOFT_LEFT also turns forward, so with three pages two presses go 0, 1, 2.
        for (int i = 1; i < pages; i++) game.press(Game.SOFT_LEFT);
        assertEquals(pages - 1, page(game));
        // On the last page FIRE returns to the menu instead of turning further.
        game.fire();
        game.waitFor(2);
    }

    @Test
    public void howToPlayDrawsItsDiagramsOnItsFirstThreePages() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(5);
        game.waitFor(16);
        // the arrow line of each diagram, drawn in dark blue under the page's text
        int[] lineY = {264, 254, 254};
        for (int p = 0; p < 3; p++) {
            assertEquals(p, page(game));
            int y = lineY[p];
            // The check is awaited because pixel reads the image the canvas painted last, which
            // may still show the previous page. x = 120 is the middle column of the 240-wide
            // screen.
            Game.await(() -> Game.pixel(120, y) == 0x000080);
            game.fire();
        }
        assertEquals(3, page(game));
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(4);
        game.waitFor(16);
        // toString joins all of the Vector's lines, so the text is found on any line.
        assertTrue(((Vector) game.get("lines")).toString().contains("VERSION 1.0.0"));
        game.fire();
        game.waitFor(2);
    }

    @Test
    public void soundOptionStartsAndStopsTheMenuMusic() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(2);
        game.waitFor(15);
        // The field is static, hence the null target, and sound was left off by toMainMenu(), so
        // no music player exists yet.
        assertNull(Game.field(SoundPlayer.class, null, "currentPlayer"));
        game.fire();
        // The MIDI player starts on its own thread, so this waits until it reaches STARTED.
        Game.await(() -> {
            Player music = (Player) Game.field(SoundPlayer.class, null, "currentPlayer");
            return music != null && music.getState() == Player.STARTED;
        });
        // saveData[0] keeps the sound setting: 1 after switching it on here, 0 after switching it
        // off.
        assertEquals(1, ((byte[]) game.get("saveData"))[0]);
        game.fire();
        // Switching off clears currentPlayer to null rather than leaving a stopped player there.
        Game.await(() -> Game.field(SoundPlayer.class, null, "currentPlayer") == null);
        assertEquals(0, ((byte[]) game.get("saveData"))[0]);
    }

    @Test
    public void vibrationOptionVibratesOnlyWhileOn() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.choose(2);
        game.waitFor(15);
        game.press(game.key(Canvas.DOWN));
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new ArrayList<Object>();
        // Records the argument of each vibrate call and forwards every call to the real device, so
        // the game behaves as before.
        InvocationHandler spy = (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) vibrations.add(args[0]);
            return method.invoke(device, args);
        };
        // The proxy goes in after navigating, so only the two FIREs below are counted. The finally
        // block restores the real device because DeviceFactory is static and later tests in the
        // JVM share it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, spy));
        try {
            game.fire();
            assertEquals(1, ((byte[]) game.get("saveData"))[1]);
            // Switching vibration on vibrates once.
            assertEquals(1, vibrations.size());
            game.fire();
            assertEquals(0, ((byte[]) game.get("saveData"))[1]);
            // Switching it off adds no vibration, so the count stays at 1.
            assertEquals(1, vibrations.size());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void progressShowsTheRecordAndResetClearsItOnlyOnYes() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        // Reflection returns the canvas's own array, so writing into it changes the game's record
        // in memory.
        byte[] saveData = (byte[]) game.get("saveData");
        // Byte 10 holds the first stage level's time, 5 seconds here, and byte 35 the first
        // puzzle's solved flag.
        saveData[10] = 5;
        saveData[35] = 1;
        game.choose(2);
        game.waitFor(15);
        game.choose(3);
        game.waitFor(20);
        String progress = ((Vector) game.get("lines")).toString();
        // The puzzle count shows as "1 PUZZLE", and the 5 seconds as "00e05".
        assertTrue(progress, progress.contains("1 PUZZLE") && progress.contains("00e05"));
        game.choose(1);
        game.waitFor(21);
        // The confirmation opens on NO, so FIRE without moving returns to progress with the record
        // untouched.
        game.fire(); // NO
        game.waitFor(20);
        assertEquals(5, saveData[10]);
        game.choose(1);
        game.waitFor(21);
        // choose(1) moves down to YES, and both bytes are zeroed in the same array.
        game.choose(1); // YES
        game.waitFor(20);
        assertEquals(0, saveData[10]);
        assertEquals(0, saveData[35]);
    }

    @Test
    public void exitAsksThenStopsTheMusicAndEndsTheMidlet() throws Exception {
        Game game = Game.start();
        // Sound is on here, so music is playing when Exit is reached.
        game.toMainMenu(true);
        game.choose(6);
        game.waitFor(8);
        game.fire(); // NO
        game.waitFor(2);
        assertNotNull(Game.field(SoundPlayer.class, null, "currentPlayer"));
        game.fire();
        game.waitFor(8);
        game.choose(1); // YES
        // Polls like Game.stop does, up to 100 times 50 ms, for the bridge to drop this MIDlet.
        for (int wait = 0; MIDletBridge.getCurrentMIDlet() == game.midlet && wait < 100; wait++) Thread.sleep(50);
        assertNotEquals(game.midlet, MIDletBridge.getCurrentMIDlet());
        // Exiting leaves mode 0 and no player at all.
        assertEquals(0, SoundPlayer.getMode());
        assertNull(Game.field(SoundPlayer.class, null, "currentPlayer"));
    }

    @Test
    public void cheatCodeOpensCheatsForTimerPresetsLanguageAndSkip() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        // A sequence of number keys typed on the main menu, which adds CHEATS as item 7.
        game.press(49, 50, 51, 54, 57, 56, 55, 52, 49, 50, 51, 49, 50, 51);
        game.choose(7); // CHEATS
        game.waitFor(18);
        // The timer is switched off here, and secondsLeft later confirms it.
        game.fire(); // timer off
        game.choose(1);
        game.fire(); // the second preset: 24 stage levels done
        byte[] saveData = (byte[]) game.get("saveData");
        // The preset marks 24 stage levels: byte 10 + 23 = 33 is the 24th and is set, while byte
        // 34 stays 0.
        assertEquals(1, saveData[10 + 23]);
        assertEquals(0, saveData[10 + 24]);
        game.choose(2); // * cycles the language
        // 42 is Canvas.KEY_STAR, and it moves English to French, so texts[9] becomes "QUITTER".
        game.press(42);
        assertEquals("QUITTER", game.canvas.texts[9]);
        game.choose(3); // # clears a stage level
        game.press(Game.SOFT_RIGHT);
        game.waitFor(2);
        game.playStage(0, 1); // A2: its mice run round their rows
        Thread.sleep(3000);
        // With the timer off, three seconds of play leave the count at 30.
        assertEquals(30, game.get("secondsLeft"));
        // 35 is Canvas.KEY_POUND, and it clears the level, giving screen 14.
        game.press(35);
        game.waitFor(14);
    }
}
