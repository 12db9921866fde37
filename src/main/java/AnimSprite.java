import javax.microedition.lcdui.Graphics;

/**
 * A framed sprite over a Display. Frames are cut from the image row by row. state is the position
 * in the installed frame sequence.
 */
public class AnimSprite {
    public Display image;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean active = true;
    public int state = 0;
    public int originX;
    public int originY;
    private int[] sequence;
    private int transform = 0;

    public AnimSprite(Display image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
        setFrames(null);
    }

    /**
     * Places the top-left corner.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void setOrigin(int ox, int oy) {
        originX = ox;
        originY = oy;
    }

    /**
     * Installs a frame sequence and restarts it; null installs every frame in order.
     */
    public void setFrames(int[] frames) {
        if (frames == null) {
            // Whole frames only: a 64x32 image cut into 16x16 frames gives 4 * 2 = 8 frames, and a
            // partial column or row is dropped. An image smaller than one frame still gets the
            // single frame 0, so nextFrame never takes a modulo by zero.
            int count = (image.image.getWidth() / width) * (image.image.getHeight() / height);
            frames = new int[count > 0 ? count : 1];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = i;
            }
        }
        sequence = frames;
        state = 0;
    }

    public void setFrame(int index) {
        // Not range-checked; drawSprite reads sequence[state], so the index must be below the
        // sequence's length.
        state = index;
    }

    public int getFrame() {
        return state;
    }

    public void nextFrame() {
        state = (state + 1) % sequence.length;
    }

    /**
     * Steps to the next position in the sequence and returns it.
     */
    public int advance() {
        nextFrame();
        return state;
    }

    /**
     * 0 draws the frame as it is, 2 mirrored (Sprite.TRANS_MIRROR).
     */
    public void setSide(int side) {
        transform = side;
    }

    public void drawSprite(Graphics graphics) {
        if (!active) {
            return;
        }
        // Frames count across, then down: frame 5 with 4 columns is column 1, row 1.
        int frame = sequence[state];
        int columns = image.image.getWidth() / width;
        graphics.drawRegion(image.image, (frame % columns) * width, (frame / columns) * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics graphics) {
        drawSprite(graphics);
    }

    /**
     * The rectangles of two active sprites overlap; pixelLevel is not used.
     */
    public boolean collidesWith(AnimSprite other, boolean pixelLevel) {
        // The comparisons are strict, so rectangles that only share an edge do not collide.
        return active && other.active && x < other.x + other.width && other.x < x + width
            && y < other.y + other.height && other.y < y + height;
    }
}
