/*
 * Plays level 0 through its two intro messages and its ten step messages, texts[39] to texts[48].
 * It then pulls back near the world's end for texts[49] and expects the level list and
 * bestScores[0] above 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void tutorialPointsAtEachStepAndPassesOnAPullBackNearTheGround() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.openLevel(0);
        GameScreen game = Phone.game;
        String[] texts = GameScreen.texts;
        assertEquals(texts[37], Phone.closeMessage());
        assertEquals(texts[38], Phone.closeMessage());
        Phone.jump();
        for (int step = 0; step < 10; step++) {
            // Each step's check waits for its message first, since the objects pointed at are
            // counted while that message is open.
            Phone.waitFor("step " + step, () -> game.messageActive, 60);
            // steps 1 to 8 point at objects of their kinds in view
            assertEquals("objects pointed at, step " + step, step >= 1 && step <= 8, game.pointedItems.size > 0);
            assertEquals(texts[39 + step], Phone.closeMessage());
        }
        Phone.pullBack();
        assertEquals(texts[49], Phone.closeMessage());
        Phone.waitFor("the level list", () -> game.mode == 2, 20);
        // A pass through level 0 must leave a best score above 0.
        assertTrue(GameScreen.bestScores[0] > 0);
    }
}
