/*
 * Starts the game once and runs its tests in name order on it. Test a checks the records a first
 * run writes and reaches the main menu with music off. Test b saves the name entered in the form.
 * Test c writes records and calls startApp again to see them read back, including the name that b
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: loading, the music prompt, the splash, the main menu, the records, the name form and
 * exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_firstRunWritesRecordsAndOpensTheMenu() throws Exception {
        assertEquals("1", GameScreen.loadRecord(0));
        // Record 2 holds eleven unlock flags joined by bars, with only the first two true.
        assertEquals("true|true|false|false|false|false|false|false|false|false|false|", GameScreen.loadRecord(2));
        assertEquals("0", GameScreen.loadRecord(4));
        assertEquals("amigo", GameScreen.loadRecord(5));
        // Record 6 is a table of lines, each a name, a tab and a score.
        assertTrue(GameScreen.loadRecord(6).startsWith("ace\t2154\nbolt\t1932\n"));
        assertEquals("0|0|0|0|0|0|0|0|0|0|0|", GameScreen.loadRecord(7));
        Phone.toMenu();
        // toMenu answers the music prompt with the right soft key, which leaves music off.
        assertFalse(GameScreen.musicOn);
        assertEquals("Play", Phone.game.mainMenu.getText());
    }

    @Test
    public void b_newGameFormComesBackOnCancelAndOk() throws Exception {
        GameScreen game = Phone.game;
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the name form", () -> Main.display.getCurrent() == game.form, 5);
        // Cancel goes back to the canvas with the play item still selected, so one FIRE reopens
        // the form.
        game.commandAction(game.cancelCommand, game.form);
        Phone.waitFor("the game after Cancel", () -> Main.display.getCurrent() == Main.mc, 5);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the name form", () -> Main.display.getCurrent() == game.form, 5);
        game.nameField.setString("zed");
        game.commandAction(game.okCommand, game.form);
        Phone.waitFor("the game after OK", () -> Main.display.getCurrent() == Main.mc, 5);
        assertSame(game.levelList, game.selectedItem);
        assertEquals("zed", GameScreen.loadRecord(5));
    }

    @Test
    public void c_secondStartReadsTheRecordsBack() throws Exception {
        GameScreen.saveRecord("true|true|true|false|false|false|false|false|false|false|false|", 2);
        GameScreen.saveRecord("150", 4);
        // Cleared first so that the asserts below can pass only if startApp reads the records
        // back.
        GameScreen.playerName = "";
        GameScreen.score = 0;
        new Main().startApp();
        assertEquals("zed", GameScreen.playerName);
        assertEquals(150, GameScreen.score);
        assertTrue(GameScreen.unlockedFlags[2]);
        assertFalse(GameScreen.unlockedFlags[3]);
    }
}
