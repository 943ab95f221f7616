/*
 * Checks that the language chosen on first start loads its texts and is saved in byte 3, and that
 * choosing FRANCAIS in options swaps to French.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextsIT {
    @Test
    public void chosenLanguageIsLoadedKeptAndSwappedInOptions() throws Exception {
        Game game = Game.start();
        game.waitFor(3);
        game.fire(); // ENGLISH
        game.waitFor(17);
        assertEquals("EXIT", game.canvas.texts[9]);
        assertEquals("NOW LOADING...", game.canvas.texts[82]);
        assertEquals(1, ((byte[]) game.get("saveData"))[3]);
        game.fire(); // no sound
        game.waitFor(12, 15000);
        // Later entries are checked only once title screen 12 shows.
        assertNotNull(game.canvas.texts[83]);
        assertNotNull(game.canvas.texts[182]);
        game.fire();
        game.waitFor(2);
        int down = game.key(Canvas.DOWN);
        game.press(down, down);
        game.fire();
        game.waitFor(15);
        // Two DOWNs on options reach the language item, which reopens screen 3.
        game.press(down, down);
        game.fire();
        game.waitFor(3);
        game.press(down);
        game.fire(); // FRANCAIS
        game.waitFor(15);
        assertEquals("QUITTER", game.canvas.texts[9]);
        assertEquals(2, ((byte[]) game.get("saveData"))[3]);
    }
}
