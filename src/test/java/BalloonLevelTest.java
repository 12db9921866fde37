/*
 * Plays level 1 through Phone from the menu to its end: closes the opening message, jumps, toggles
 * music in the pause menu, resumes, and waits for the car to reach the ground. It then checks
 * kills, points, the closing message, the return to the level list, and the saved records for
 * unlocks, score and highscores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BalloonLevelTest {
    @Test
    public void balloonsAndTheHouseWinLevelOneAndUnlockTheNext() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.openLevel(1);
        GameScreen game = Phone.game;
        String[] texts = GameScreen.texts;
        assertEquals(texts[51], Phone.closeMessage());
        Phone.jump();
        // the pause menu's music toggle
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(GameScreen.paused);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals("Music off", game.pauseMenu.getText());
        Phone.tap(Phone.FIRE);
        assertEquals("Music on", game.pauseMenu.getText());
        assertTrue(GameScreen.musicOn);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertFalse(GameScreen.paused);
        // straight down: every balloon, then the house, then the ground, which level 1 allows
        Phone.waitFor("the ground", () -> game.car.state == 4, 60);
        assertEquals(12, game.stageKills);
        // 12 pickups at 200 each make 2400, the value later expected in record 4 and the first
        // highscore.
        assertEquals("each balloon pays once", 12 * 200, game.car.points);
        assertEquals(texts[52], Phone.closeMessage());
        Phone.waitFor("the level list", () -> game.mode == 2, 20);
        assertTrue(GameScreen.unlockedFlags[2]);
        // Record 2 holds the unlock flags joined by "|", with level 2 now true.
        assertTrue(GameScreen.loadRecord(2).startsWith("true|true|true|false|"));
        assertEquals("2400", GameScreen.loadRecord(4));
        assertTrue(GameScreen.loadRecord(7).startsWith("0|2400|0|"));
        assertEquals(2400, GameScreen.highscoreValues[0]);
        assertEquals("amigo", GameScreen.highscoreNames[0]);
    }
}
