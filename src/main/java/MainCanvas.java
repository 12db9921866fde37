import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its loop: ten ticks a second, each one updating and repainting the game.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private Main midlet;

    public MainCanvas(Main midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (!GameFlags.exitRequested) {
            long start = System.currentTimeMillis();
            GameScreen.tick++;
            GameScreen.instance.updateState();
            repaint();
            // Waits for paint to finish, so a frame is never drawn while the next tick updates the
            // game.
            serviceRepaints();
            if (Main.showNameForm) {
                Main.showNameForm = false;
                // The form is shown from the loop thread, after the tick's repaint.
                Main.display.setCurrent(GameScreen.instance.form);
            }
            // This keeps ticks 100 ms apart. Work taking 30 ms sleeps 70; work over 100 ms does
            // not sleep at all.
            long wait = 100 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        midlet.exit();
    }

    protected void paint(Graphics graphics) {
        GameScreen.instance.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        GameScreen.instance.keyPressed(gameKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameScreen.instance.keyReleased(gameKey(keyCode));
    }

    protected void hideNotify() {
        GameScreen.instance.pauseGame();
    }

    /**
     * The phone's raw codes as the game reads them: up 15, right 16, down 17, left 18, left soft
     * 19, right soft 20, fire 21. Digit keys keep their codes.
     */
    static int gameKey(int keyCode) {
        // The negative codes map to 15 to 21, which stay clear of the digit keys' character codes
        // (48 to 57).
        switch (keyCode) {
            case -1:
                return 15;
            case -2:
                return 17;
            case -3:
                return 18;
            case -4:
                return 16;
            case -5:
                return 21;
            case -6:
                return 19;
            case -7:
                return 20;
            default:
                return keyCode;
        }
    }
}
