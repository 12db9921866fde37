import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts. It sizes the screen, loads the texts and the saved records, makes
 * the GameScreen and starts the canvas' loop.
 */
public final class Main extends MIDlet {
    /**
     * lcdui's Display; the game's own image class is also named Display.
     */
    public static javax.microedition.lcdui.Display display;
    public static MainCanvas mc;
    /**
     * Set by pauseGame; the next key press restarts the last track.
     */
    public static boolean canvasWasHide = false;
    /**
     * Set to show the name form; the loop shows it and clears the flag.
     */
    public static boolean showNameForm = false;
    private boolean started = false;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause; a later call only shows the canvas again.
        if (started) {
            display.setCurrent(mc);
            return;
        }
        started = true;
        display = javax.microedition.lcdui.Display.getDisplay(this);
        mc = new MainCanvas(this);
        mc.setFullScreenMode(true);
        // GameScreen's field initialisers read the screen size.
        GameScreen.screenWidth = mc.getWidth();
        GameScreen.screenHeight = mc.getHeight();
        GameScreen.centerX = GameScreen.screenWidth / 2;
        GameScreen.centerY = GameScreen.screenHeight / 2;
        try {
            GameScreen.texts = loadTexts("/texts.txt");
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        // saveRecord appends a slot past the count, so a first run writes slots 0 to 7 in order.
        if (GameScreen.isFirstRun()) {
            GameScreen.saveRecord("1", 0);
            GameScreen.saveRecord("0", 1);
            GameScreen.resetUnlocks();
            GameScreen.saveRecord("0", 3);
            GameScreen.saveRecord(String.valueOf(GameScreen.score), 4);
            GameScreen.saveRecord(GameScreen.playerName, 5);
            GameScreen.saveHighscores();
            GameScreen.saveScores();
        } else {
            GameScreen.loadUnlocks();
            GameScreen.loadScores();
            GameScreen.loadHighscores();
            GameScreen.playerName = GameScreen.loadRecord(5);
            // Slot 4 must hold a decimal number, or parseInt throws NumberFormatException.
            GameScreen.score = Integer.parseInt(GameScreen.loadRecord(4));
        }
        new GameScreen(0);
        GameScreen.loadMusic();
        // The first mode is the music prompt.
        GameScreen.instance.requestState(0);
        display.setCurrent(mc);
        // The loop runs on its own thread so that startApp returns.
        new Thread(mc).start();
    }

    protected void pauseApp() {
        GameScreen.instance.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopSound(true);
    }

    /**
     * One entry a line, UTF-8.
     */
    private String[] loadTexts(String name) throws IOException {
        InputStream input = getClass().getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = input.read(); b != -1; b = input.read()) {
            bytes.write(b);
        }
        input.close();
        String all = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        // Only lines ended by '\n' are kept, and a '\r' before it stays in the entry. "a\nb" gives
        // just "a", so the file must end with a newline.
        for (int start = 0, end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(all.substring(start, end));
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    /**
     * Ends the MIDlet once the game asks to exit.
     */
    void exit() {
        // stopSound runs before the MIDlet reports itself destroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
