/*
 * On a first start the language screen (3) comes up with its images loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartIT {
    @Test
    public void firstStartShowsTheLanguageScreenWithItsImages() throws Exception {
        Game game = Game.start();
        game.waitFor(3);
        // After a second, screen 3 must still hold and not move on by itself.
        Thread.sleep(1000);
        assertEquals(3, game.canvas.screen);
        assertEquals(3, game.canvas.nextScreen);
        assertNotNull(game.get("fontImage"));
        assertNotNull(game.get("fireImage"));
        assertNotNull(game.get("menuBackground"));
    }
}
