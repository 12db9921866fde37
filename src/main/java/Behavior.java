import javax.microedition.lcdui.Graphics;

/**
 * A level object as GameScreen drives it: scenery (Collectible) and the moving kinds (Actor).
 */
public interface Behavior {
    void draw(Graphics graphics);

    void update();

    void reset();

    void triggerAction();

    /**
     * y applies until the object is reversed, and yReversed after that (see
     * Collectible.setPosition).
     */
    void setPosition(int x, int y, int yReversed);

    boolean collidesWith(AnimSprite target);

    int getKind();

    int getTriggerTick();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    int getStartY();

    boolean isActive();

    void setActive(boolean active);

    void setReversed(boolean reversed);
}
