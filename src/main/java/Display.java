import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's image, loaded by resource name from GameScreen.resourcePath(name) + ".png". Not
 * lcdui's Display.
 */
public final class Display {
    private static Hashtable cache = new Hashtable();
    public Image image;

    private Display(Image image) {
        this.image = image;
    }

    /**
     * Hands out the cached image where there is one, otherwise loads it without caching.
     */
    public static Display loadImage(String name) {
        // Only names put there by loadCached are shared; an uncached load creates a new Image on
        // each call.
        Display cached = (Display) cache.get(name);
        if (cached != null) {
            return cached;
        }
        try {
            return new Display(Image.createImage(GameScreen.resourcePath(name) + ".png"));
        } catch (IOException e) {
            // A missing or unreadable resource surfaces as an unchecked exception naming the
            // resource.
            throw new RuntimeException(name + ": " + e.toString());
        }
    }

    /**
     * Loads into the cache and counts one in GameScreen.progress for the loading bar.
     */
    public static Display loadCached(String name) {
        Display image = loadImage(name);
        cache.put(name, image);
        // Counted on every call, even when the name was already cached.
        GameScreen.progress++;
        return image;
    }

    public static void clearCache() {
        cache.clear();
    }
}
