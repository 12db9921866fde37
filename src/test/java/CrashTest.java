/*
 * Opens level 2, which starts with 25 shield ticks, and checks that the first points scored under
 * the shield leave the car's screen x unchanged. The fall then ends at state 4 with texts[56], and
 * the level restarts at state 0 with no points and texts[54]. Level 3 stays locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashTest {
    @Test
    public void theShieldTakesTheFirstCloudAndTheGroundFailsTheLevel() throws Exception {
        Phone.start();
        Phone.toMenu();
        GameScreen.unlockedFlags[2] = true;
        Phone.openLevel(2);
        GameScreen game = Phone.game;
        Car car = game.car;
        String[] texts = GameScreen.texts;
        assertEquals(25, car.shieldTicks);
        assertEquals(texts[54], Phone.closeMessage());
        int x = car.screenX;
        Phone.jump();
        // the first cloud lies across the path while the shield holds
        Phone.waitFor("the first cloud", () -> car.points > 0, 20);
        Thread.sleep(500);
        assertEquals("not thrown aside", x, car.screenX);
        Phone.waitFor("the ground", () -> car.state == 4, 60);
        assertEquals(texts[56], Phone.closeMessage());
        Phone.waitFor("the restart", () -> car.state == 0 && car.points == 0, 5);
        assertEquals(texts[54], Phone.closeMessage());
        assertTrue(!GameScreen.unlockedFlags[3]);
    }
}
