/**
 * Still scenery of the kinds in GameScreen.collectibleKinds: the whole image is the object.
 */
public final class Collectible extends AnimSprite implements Behavior {
    /**
     * The fields keep the placement given at construction; x and y are recomputed from them on
     * every setPosition call.
     */
    private int kind;
    private int logicX;
    private int logicY;
    private int triggerTick = 0;
    private boolean reversed = false;

    public Collectible(Display image, int x, int y, int kind, int section) {
        // The frame is the whole image, so setFrames(null) counts (w/w)*(h/h) = 1 frame and
        // installs the sequence {0}.
        super(image, image.image.getWidth(), image.image.getHeight());
        this.kind = kind;
        this.logicX = GameScreen.scale(x);
        this.logicY = GameScreen.scale(y);
    }

    public void update() {
    }

    public void reset() {
        reversed = false;
        active = true;
        triggerTick = 0;
    }

    /**
     * Records the trigger tick once.
     */
    public void triggerAction() {
        // 0 stands for not yet triggered, so later calls keep the first tick until reset clears
        // it.
        if (triggerTick == 0) {
            triggerTick = (int) GameScreen.tick;
        }
    }

    /**
     * Placed as Actor places itself: far above the screen it switches to the reversed offset.
     */
    public void setPosition(int x, int y, int yReversed) {
        // Each call adds the given offsets to the scaled start, so the object follows them without
        // storing them.
        this.x = logicX + x;
        this.y = logicY + (reversed ? yReversed : y);
        // The switch only takes effect on the next call. For example, with logicY 20 and y -1030,
        // this.y is -1010, reversed is set, and the next call uses yReversed.
        if (this.y <= -1000 && !reversed) {
            reversed = true;
        }
    }

    public boolean collidesWith(AnimSprite target) {
        return collidesWith(target, false);
    }

    public int getKind() {
        return kind;
    }

    public int getTriggerTick() {
        return triggerTick;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStartY() {
        return logicY;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
