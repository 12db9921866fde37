/*
 * Picks 2 players from the players item and plays two attempts. The first is pulled back at once
 * and scores 0. The second falls to at least 600 points and past the world's last screen before
 * pulling back, so attempt 2 wins and the game returns to the players list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiplayerTest {
    /**
     * Pulls back only once the car figure's bottom edge, y plus height, is at or above the
     * screen's top, then waits for state 3.
     */
    static void pullBackOnceAllowed(GameScreen game) throws Exception {
        Phone.waitFor("the figure above the top", () -> game.carSprite.y + game.carSprite.height <= 0, 20);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the pull back", () -> game.car.state == 3, 5);
    }

    @Test
    public void twoPlayersTakeTurnsAndTheBetterWins() throws Exception {
        Phone.start();
        Phone.toMenu();
        GameScreen game = Phone.game;
        String[] texts = GameScreen.texts;
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals("2 players", game.playersItem.getText());
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the course", () -> game.mode == 3, 30);
        assertEquals(texts[81], Phone.closeMessage());
        assertEquals("Attempt 1: get ready!", Phone.closeMessage());
        Phone.jump();
        pullBackOnceAllowed(game);
        assertEquals("Attempt 1 scored 0 points.", Phone.closeMessage());
        assertEquals("Attempt 2: get ready!", Phone.closeMessage());
        Phone.jump();
        // the world wraps: past its end there is no ground
        Phone.waitFor("three balloons, and past the end", () -> game.car.points >= 600
            && game.cameraPos[1][1] < -GameScreen.worldHeight + GameScreen.screenHeight - 30, 80);
        // At that depth the car is still falling in state 2.
        assertEquals(2, game.car.state);
        pullBackOnceAllowed(game);
        assertTrue(Phone.closeMessage().startsWith("Attempt 2 scored "));
        assertEquals("Attempt 2 wins!", Phone.closeMessage());
        Phone.waitFor("the players list", () -> game.mode == 2, 20);
        assertSame(game.playersItem, game.selectedItem);
    }
}
