/*
 * Opens level 7 and lets the first fall run until the car reaches state 5, which shows texts[71]
 * and restarts the level with texts[69] and 35 on the clock. The second attempt is steered left,
 * stepped right and pulled back near the world's end, which shows texts[70] and unlocks level 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
    @Test
    public void snowCloudsRunTheClockOutUnlessSteeredRound() throws Exception {
        Phone.start();
        Phone.toMenu();
        // Level 7 must be unlocked first, or the level list shows the locked banner instead of
        // starting it.
        GameScreen.unlockedFlags[7] = true;
        Phone.openLevel(7);
        GameScreen game = Phone.game;
        Car car = game.car;
        String[] texts = GameScreen.texts;
        assertEquals(texts[69], Phone.closeMessage());
        Phone.jump();
        Phone.waitFor("the clock to run out", () -> car.state == 5, 60);
        assertEquals(texts[71], Phone.closeMessage());
        // the level restarts
        assertEquals(texts[69], Phone.closeMessage());
        assertEquals(35, game.timeLeft);
        Phone.jump();
        int x = car.screenX;
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.LEFT);
            Thread.sleep(150);
        }
        // Five left taps, 150 ms apart, must carry the car more than 40 pixels left of where it
        // started falling.
        assertTrue(car.screenX < x - 40);
        Phone.tap(Phone.RIGHT);
        int left = car.screenX;
        Phone.waitFor("a step right", () -> car.screenX > left, 5);
        Phone.pullBack();
        assertEquals(texts[70], Phone.closeMessage());
        assertTrue(GameScreen.unlockedFlags[8]);
    }
}
