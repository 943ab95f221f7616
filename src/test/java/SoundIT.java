/*
 * Checks SoundPlayer's static fields through reflection under sound on and off. currentPlayer
 * holds the menu music, players the four effect players and activeSlot the effect last started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundIT {
    /**
     * The fields are static, so the target is null.
     */
    private static Object sound(String name) throws Exception {
        return Game.field(SoundPlayer.class, null, name);
    }

    @Test
    public void withSoundOnTheMenuMusicLoopsAndEffectsStartInPlay() throws Exception {
        Game game = Game.start();
        game.toMainMenu(true);
        Game.await(() -> sound("currentPlayer") != null && ((Player) sound("currentPlayer")).getState() == Player.STARTED);
        game.playStage(0, 0); // FIRE on the intro requests the select effect
        // Entering play with sound on drops the menu music and keeps effects, mode 2.
        assertNull(sound("currentPlayer"));
        assertEquals(2, SoundPlayer.getMode());
        // The select effect from FIRE starts on another thread, so the test waits for slot 0.
        Game.await(() -> sound("activeSlot").equals(0));
        assertEquals(4, ((Player[]) sound("players")).length);
        // MMAPI state constants rise from UNREALIZED to STARTED, so >= PREFETCHED accepts
        // prefetched or playing.
        for (Player effect : (Player[]) sound("players")) assertEquals(true, effect.getState() >= Player.PREFETCHED);
    }

    @Test
    public void menuMusicIsClosedBeforeItPlaysAgainAndStopsWhenOnlyEffectsStayOn() throws Exception {
        Game game = Game.start();
        game.toMainMenu(true);
        Game.await(() -> sound("currentPlayer") != null && ((Player) sound("currentPlayer")).getState() == Player.STARTED);
        Player stopped = (Player) sound("currentPlayer");
        stopped.stop();
        SoundPlayer.playTrack(0); // as the main menu does each time it is entered
        // Playing the track again closes the old player rather than only leaving it stopped.
        assertEquals(Player.CLOSED, stopped.getState());
        assertEquals(Player.STARTED, ((Player) sound("currentPlayer")).getState());
        SoundPlayer.setMode(3); // music and effects
        SoundPlayer.setMode(2); // effects only
        // Going from music and effects to effects only closes the music.
        assertNull(sound("currentPlayer"));
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Exception {
        Game game = Game.start();
        game.toMainMenu(false);
        game.playStage(0, 0); // FIRE on the intro requests the select effect
        assertNull(sound("currentPlayer"));
        // -1 means no effect has started, and no effect player is created with sound off.
        assertEquals(-1, sound("activeSlot"));
        for (Player effect : (Player[]) sound("players")) assertNull(effect);
    }
}
