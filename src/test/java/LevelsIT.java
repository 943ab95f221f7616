import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsIT {
    /**
     * Key codes of the number keys 1 and 3, their ASCII digits.
     */
    private static final int KEY_1 = 49;
    private static final int KEY_3 = 51;

    @Test
    public void stageLevelIsLostRetriedLeftAndClearedWithAnArrow() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.playStage(0, 0); // A1: a mouse walks right along row 4 towards a hole; the rocket is above the cursor
        // With no arrow placed the mouse reaches the hole and the level is lost.
        game.waitFor(6);
        game.fire(); // RETRY
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        // Lost again. DOWN then moves to the result screen's second item.
        game.waitFor(6);
        game.press(game.key(Canvas.DOWN));
        game.fire(); // back to the level select
        game.waitFor(4);
        game.fire();
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        game.fire();
        game.press(game.key(Canvas.UP)); // an up arrow under the cursor, in the mouse's way
        game.waitFor(14);
        // Stage records start at byte 10 of saveData, A1 first. A clear must record a time between
        // 0 and the level's 30 seconds.
        byte seconds = ((byte[]) game.get("saveData"))[10];
        assertTrue(seconds > 0 && seconds < 30);
    }

    @Test
    public void puzzleIsSolvedOnlyWithItsArrowAndRestartKeepsIt() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.fire(); // PUZZLE
        game.waitFor(5);
        game.fire(); // puzzle 1: one up arrow on hand
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        game.press(KEY_1); // no arrow: the mouse walks into the hole
        game.waitFor(6);
        game.fire(); // RETRY
        game.waitFor(9);
        game.fire();
        game.waitFor(1);
        int right = game.key(Canvas.RIGHT);
        // From the cursor's starting cell, five RIGHT and one DOWN reach column 11, row 5.
        game.press(right, right, right, right, right, game.key(Canvas.DOWN));
        game.fire();
        game.press(game.key(Canvas.UP)); // the up arrow at column 11, row 5
        game.press(KEY_1, KEY_3);
        // After 1 and 3 the puzzle is back at its first step and the arrow is still on the board.
        assertEquals(0, game.get("challengeStep"));
        // The board is 13 cells wide, so column 11 of row 5 is index 76.
        assertEquals(6, ((byte[]) game.get("board"))[5 * 13 + 11]);
        game.press(KEY_1);
        game.waitFor(14);
        // Byte 35 marks puzzle 1 solved.
        assertEquals(1, ((byte[]) game.get("saveData"))[35]);
    }

    @Test
    public void rivalPlacesArrowsAndScoresMoveUntilOneSideWins() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.playStage(4, 0); // E1
        int right = game.key(Canvas.RIGHT), left = game.key(Canvas.LEFT), fire = game.key(Canvas.FIRE);
        boolean rivalArrows = false;
        // keep right arrows at columns 6, 5 and 4 of row 5: cats going down turn towards the rival's rocket
        int[] keys = {fire, right, left, fire, right, left, fire, right, right, right};
        game.press(game.key(Canvas.DOWN));
        long end = System.currentTimeMillis() + 100000;
        // Ends when phase leaves 0, or after 100 s.
        for (int i = 0; game.get("phase").equals(0) && System.currentTimeMillis() < end; i++) {
            game.press(keys[i % keys.length]);
            // Checked after every press; a count above 0 at any point is enough.
            rivalArrows |= ((int[]) game.get("arrowCount"))[1] > 0;
        }
        // Either result screen may follow.
        Game.await(() -> game.canvas.screen == 14 || game.canvas.screen == 6);
        int player = (Integer) game.get("playerScore"), rival = (Integer) game.get("rivalScore");
        assertTrue(rivalArrows);
        assertTrue(player != 20 || rival != 20);
        // Screen 14 is the one a cleared level leads to in the other tests; it needs the player
        // ahead or the rival at 0.
        if (game.canvas.screen == 14) assertTrue(rival == 0 || player > rival);
        else assertTrue(player == 0 || player <= rival);
    }
}
