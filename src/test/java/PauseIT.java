import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseIT {
    @Test
    public void pauseMenuContinuesRetriesSwitchesSoundAndLeavesAfterItsDialog() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.playStage(0, 1); // A2: its mice run round their rows until arrows turn them
        // SOFT_RIGHT during play opens the pause menu.
        game.press(Game.SOFT_RIGHT);
        game.waitFor(13);
        game.fire(); // CONTINUE
        game.waitFor(1);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(13);
        game.choose(1); // RETRY: the level's intro anew
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(13);
        game.choose(2); // SOUND ON
        // Here SOUND ON sets mode 2 and stores 2 in byte 0.
        assertEquals(2, SoundPlayer.getMode());
        assertEquals(2, ((byte[]) game.get("saveData"))[0]);
        game.fire(); // SOUND OFF
        assertEquals(0, SoundPlayer.getMode());
        game.choose(3); // QUIT LEVEL
        game.waitFor(22);
        game.fire(); // NO
        game.waitFor(13);
        game.choose(3);
        game.waitFor(22);
        game.choose(1); // YES
        game.waitFor(4);
        game.fire();
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(13);
        game.choose(4); // MAIN MENU
        game.waitFor(22);
        game.choose(1);
        game.waitFor(2);
    }

    @Test
    public void hostPauseAndHiddenCanvasStopTheSoundAndShowPausedUntilContinue() throws Exception {
        Game game = Game.start();
        game.waitFor(3);
        game.fire();
        game.waitFor(17);
        game.press(game.key(Canvas.DOWN));
        game.fire(); // sound on
        game.waitFor(10);
        // Called directly, as the host would call it.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp(); // on a splash screen: only the sound goes off
        assertEquals(0, SoundPlayer.getMode());
        game.waitFor(12, 15000);
        game.fire();
        game.waitFor(2);
        game.choose(2);
        game.waitFor(15);
        game.fire(); // SOUND ON: the menu music plays
        Game.await(() -> Game.field(SoundPlayer.class, null, "currentPlayer") != null);
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        // In the menus, a host pause shows the paused screen and closes the music player.
        game.waitFor(7);
        assertNull(Game.field(SoundPlayer.class, null, "currentPlayer"));
        game.fire(); // CONTINUE
        // CONTINUE returns to the screen that was paused.
        game.waitFor(15);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(2);
        game.playStage(0, 1); // A2: its mice run round their rows until arrows turn them
        // Showing another Displayable hides the canvas, which pauses the game like pauseApp.
        game.midlet.display.setCurrent(new Form("call"));
        game.waitFor(7);
        // Shown again, the canvas stays paused until FIRE.
        game.midlet.display.setCurrent(game.canvas);
        game.fire();
        game.waitFor(1);
    }
}
