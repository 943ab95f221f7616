/*
 * Checks that language, sound, vibration and a stage time set on the first run are read back after
 * Game.reopen restarts the MIDlet in the same emulator, which keeps its in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordIT {
    @Test
    public void languageSoundVibrationAndProgressAreReadAtTheNextStart() throws Exception {
        Game game = Game.start();
        int down = game.key(Canvas.DOWN);
        game.waitFor(3);
        game.press(down);
        // One DOWN on the language screen picks FRANCAIS.
        game.fire(); // FRANCAIS
        game.waitFor(17);
        game.press(down);
        game.fire(); // sound on
        game.waitFor(12, 15000);
        game.fire();
        game.waitFor(2);
        game.playStage(0, 0);
        game.fire();
        game.press(game.key(Canvas.UP)); // clears A1
        game.waitFor(14);
        byte seconds = ((byte[]) game.get("saveData"))[10];
        game.choose(1);
        game.waitFor(4);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(2);
        game.choose(2);
        game.waitFor(15);
        game.choose(1); // vibration on

        game = game.reopen();
        // With language and sound already stored, start goes straight to screen 10, skipping
        // screens 3 and 17.
        game.waitFor(10); // no language or sound question
        assertEquals("QUITTER", game.canvas.texts[9]);
        assertEquals(1, SoundPlayer.getMode());
        assertTrue(game.canvas.vibrationOn);
        game.waitFor(12, 15000);
        game.fire();
        game.waitFor(2);
        game.choose(2);
        game.waitFor(15);
        game.choose(3); // PROGRES
        game.waitFor(20);
        // The A1 time comes back formatted, so 7 seconds must show as "00e07".
        assertTrue(((Vector) game.get("lines")).contains(String.format("00e%02d", seconds)));
    }
}
