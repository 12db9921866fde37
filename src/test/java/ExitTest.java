/*
 * Walks five steps down to the main menu's last item, Exit, and confirms it. exitRequested is set
 * and the game loop's tick counter stops advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMenu();
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals("Exit", Phone.game.mainMenu.getText());
        Phone.tap(Phone.FIRE);
        assertTrue(GameFlags.exitRequested);
        Thread.sleep(300);
        long tick = GameScreen.tick;
        Thread.sleep(500);
        assertEquals("the loop has stopped", tick, GameScreen.tick);
    }
}
