import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet in MicroEmulator's headless host and works it through the canvas' raw keys,
 * as a player does.
 */
final class Phone {
    /**
     * Negative raw key codes, passed straight to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen game;

    static void start() throws Exception {
        // A 240 by 320 device; the system class loader makes the MIDlet's statics the ones the
        // tests read.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        // Mode 0 is the music prompt.
        waitFor("the music prompt", () -> GameScreen.instance != null && GameScreen.instance.mode == 0, 20);
        game = GameScreen.instance;
    }

    static void tap(int key) throws Exception {
        Main.mc.keyPressed(key);
        // Held 30 ms, then 120 ms for the game loop to handle the key before the next tap.
        Thread.sleep(30);
        Main.mc.keyReleased(key);
        Thread.sleep(120);
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) throws Exception {
        // Multiplied as long so large second counts cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so a condition already true never fails, even at the
            // deadline.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Music off, past the splash, the main menu settled.
     */
    static void toMenu() throws Exception {
        // Right soft at the prompt turns music off.
        tap(RIGHT_SOFT);
        waitFor("the splash", () -> game.mode == 1, 20);
        tap(FIRE);
        // scrollY 0 means the menu has finished moving in.
        waitFor("the main menu", () -> game.mode == 2 && game.scrollY == 0, 20);
    }

    static void openLevel(int level) throws Exception {
        // FIRE on Play, then FIRE again opens the level list at its first entry; the level must be
        // unlocked.
        tap(FIRE);
        tap(FIRE);
        for (int i = 0; i < level; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        waitFor("level " + level, () -> game.mode == 3, 30);
    }

    static String closeMessage() throws Exception {
        waitFor("a message", () -> game.messageActive, 30);
        // Read before closing, because the next message may replace the text.
        String text = game.messageItem.getText();
        tap(FIRE);
        // the next message may open on the tick after
        waitFor("the message to close", () -> !game.messageActive || !text.equals(game.messageItem.getText()), 10);
        return text;
    }

    static void jump() throws Exception {
        waitFor("the car on the rope", () -> game.car.state == 0 && !game.messageActive, 20);
        // a confirm while the intro slide runs ends the slide instead
        for (int i = 0; i < 3 && game.car.state == 0; i++) {
            // Up to three tries 300 ms apart.
            tap(FIRE);
            Thread.sleep(300);
        }
        waitFor("the fall", () -> game.car.state == 2, 5);
    }

    /**
     * Pulls back once the lowest point is within two car heights of the world's end.
     */
    static void pullBack() throws Exception {
        Car car = game.car;
        waitFor("the end of the world", () -> Math.abs(game.cameraPos[1][1]) + car.topOffset + car.height
            >= GameScreen.worldHeight - 2 * car.height + 4, 60);
        tap(FIRE);
        waitFor("the pull back", () -> car.state == 3, 5);
    }
}
