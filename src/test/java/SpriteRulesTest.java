/*
 * Starts the emulator once so that images load and the tick counter runs. Each test then calls the
 * objects directly, with no keys pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level objects rest on: frame sequences, rectangle collisions, the object list,
 * the image cache and scenery's one-time trigger.
 */
public class SpriteRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void framesFollowTheSequenceAndWrap() {
        AnimSprite angel = GameScreen.createSprite(21);
        angel.setFrames(new int[]{2, 3});
        // With a two-entry sequence, state counts positions in it: 0 goes to 1, then wraps back to
        // 0.
        angel.advance();
        assertEquals(1, angel.state);
        angel.advance();
        assertEquals(0, angel.state);
        // null installs every frame of the image, four here
        angel.setFrames(null);
        for (int i = 0; i < 3; i++) {
            angel.nextFrame();
        }
        // Three steps from frame 0 reach 3, and the fourth wraps to 0.
        assertEquals(3, angel.getFrame());
        angel.nextFrame();
        assertEquals(0, angel.getFrame());
    }

    @Test
    public void rectanglesCollideOnlyWhileBothAreActive() {
        AnimSprite a = GameScreen.createSprite(70);
        AnimSprite b = GameScreen.createSprite(70);
        a.setPosition(0, 0);
        b.setPosition(4, 4);
        // The second sprite, offset by 4,4, overlaps the first; moved to x 5, the two only touch
        // and do not collide.
        assertTrue(a.collidesWith(b, false));
        b.setPosition(5, 0);
        assertFalse("touching edges", a.collidesWith(b, false));
        b.setPosition(4, 4);
        // An overlapping pair stops colliding once the second sprite is inactive.
        b.active = false;
        assertFalse(a.collidesWith(b, false));
    }

    @Test
    public void sceneryTriggersOnceUntilReset() throws Exception {
        Collectible palm = new Collectible(Display.loadImage("g_pal2_30x50_14"), 10, 20, 14, 1);
        // Waits for a tick above 0 so the recorded trigger tick can be told apart from the 0 that
        // reset gives.
        Phone.waitFor("a tick", () -> GameScreen.tick > 0, 5);
        palm.triggerAction();
        int first = palm.getTriggerTick();
        Phone.waitFor("another tick", () -> GameScreen.tick > first, 5);
        palm.triggerAction();
        // A trigger in a later tick keeps the first tick.
        assertEquals(first, palm.getTriggerTick());
        palm.reset();
        assertEquals(0, palm.getTriggerTick());
        // far above the screen it takes the reversed offset, one world height lower
        palm.setPosition(0, -1100, -1100 + GameScreen.worldHeight);
        palm.setPosition(0, -1100, -1100 + GameScreen.worldHeight);
        // The expected y is the object's offset of 20 added to the lower of the two positions.
        assertEquals(20 - 1100 + GameScreen.worldHeight, palm.getY());
    }

    @Test
    public void theListKeepsOrderThroughRemovalAndGrowth() {
        Listener list = new Listener(1);
        Collectible[] items = new Collectible[3];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Collectible(Display.loadImage("g_sn1_5x5"), i, 0, 0, 1);
            list.add(items[i]);
        }
        list.remove(items[1]);
        assertEquals(2, list.size);
        // Removing the middle item shifts the last one down to index 1.
        assertSame(items[2], list.get(1));
        list.clear();
        assertEquals(0, list.size);
    }

    @Test
    public void cachedImagesCountForTheLoadingBar() {
        int before = GameScreen.progress;
        Display cached = Display.loadCached("g_bal_17x25_29");
        // Loading into the cache raises progress by exactly one. loadImage then returns the same
        // object until clearCache empties the cache.
        assertEquals(before + 1, GameScreen.progress);
        assertSame(cached, Display.loadImage("g_bal_17x25_29"));
        Display.clearCache();
        assertFalse(cached == Display.loadImage("g_bal_17x25_29"));
    }
}
