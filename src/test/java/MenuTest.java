/*
 * Runs its tests in name order on one game started once, so each begins where the previous one
 * left off. Test a moves through the main menu, the play item and the level list, then backs out
 * to the main menu on Play. Test b opens the highscore and help panels from there, and c drives a
 * message box built apart from the menus.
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
 * The menus, the info panels and the message box.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMenu();
        game = Phone.game;
    }

    @Test
    public void a_mainMenuStopsAtItsEndsAndTheLevelListWraps() throws Exception {
        Phone.tap(Phone.UP);
        // Up on the first item keeps index 0 rather than wrapping.
        assertEquals(0, game.mainMenu.selected);
        Phone.tap(Phone.DOWN);
        assertEquals("Highscores", game.mainMenu.getText());
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertSame(game.playItem, game.selectedItem);
        Phone.tap(Phone.FIRE);
        assertSame(game.levelList, game.selectedItem);
        Phone.tap(Phone.UP);
        // Up from the first level wraps to the last entry, whose text is texts[28].
        assertEquals(GameScreen.texts[28], game.levelList.getText());
        // a locked level shows the banner with its number and does not start
        Phone.tap(Phone.FIRE);
        assertEquals(10, game.lockedLevel);
        Thread.sleep(300);
        // Mode 2 after the wait shows the locked level did not start, which would have switched to
        // mode 3.
        assertEquals(2, game.mode);
        // The right soft key backs out one step at a time: first to the play item, then to the
        // main menu.
        Phone.tap(Phone.RIGHT_SOFT);
        assertSame(game.playItem, game.selectedItem);
        Phone.tap(Phone.RIGHT_SOFT);
        assertSame(game.mainMenu, game.selectedItem);
    }

    @Test
    public void b_panelsShowTheirTextAndComeBackOnConfirm() throws Exception {
        Phone.tap(Phone.DOWN);
        // the ten highscores stand on one page, so a confirm is at its end, the second time too
        for (int i = 0; i < 2; i++) {
            Phone.tap(Phone.FIRE);
            assertSame(game.highscoreItem, game.selectedItem);
            Phone.tap(Phone.FIRE);
            assertTrue(game.highscoreItem.activated);
            assertSame(game.mainMenu, game.selectedItem);
        }
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertSame(game.helpItem, game.selectedItem);
        Phone.tap(Phone.RIGHT_SOFT);
        assertSame(game.mainMenu, game.selectedItem);
    }

    @Test
    public void c_aLongMessageTurnsItsPagesBeforeItCloses() {
        MenuItem box = new MenuItem(182, 56, 0, 2, "", false, game, 1, 4);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("word ");
        }
        // Forty words make 200 characters, more than one page, so the first key 21 turns the page
        // and only the second one sets activated.
        box.setMessage(new String[]{text.toString()}, 2);
        box.handleKey(21);
        assertFalse(box.activated);
        box.handleKey(21);
        assertTrue(box.activated);
        box.open();
        assertFalse(box.activated);
    }
}
