import javax.microedition.lcdui.Graphics;

/**
 * The player in play. state 0: it hangs on the rope under the figure at the top while fuel swings;
 * 2: the fall, the camera scrolling down by speed (1/16 pixel a tick); 3: the rope pulls it back
 * up; 4: it reached the ground; 5: the clock ran out. Its own position is in screen terms
 * (screenX, screenY), without the intro slide's offset, and worldX across the 264-pixel layer.
 */
public final class Car extends AnimSprite {
    public static boolean engineOn = false;
    public static boolean engineSound = false;
    public static int soundMode = 0;
    /**
     * Fall speed in 1/16 pixel a tick, and while braking or in a snow cloud.
     */
    private static final int FALL_SPEED = 144;
    private static final int BRAKE_SPEED = 32;
    /**
     * Screen y while it hangs, and the one the fall settles at.
     */
    private static final int HANG_Y = 80;
    private static final int FALL_Y = 140;
    /**
     * Pixels a tick: the rope's pull in state 3, and a steering push.
     */
    private static final int PULL = 12;
    private static final int STEER = 6;
    private static final int EFFECT_TICKS = 20;
    public int state;
    public int speed;
    /**
     * Swings between 16 and 192 while it hangs. The farther from the middle it is at the jump,
     * the faster the fall starts.
     */
    public int fuel = 16;
    private int fuelStep = 8;
    public int points;
    /**
     * The lowest screen y it reached in the fall.
     */
    public int topOffset;
    /**
     * While above 0, bumps do not throw it; counts down in the fall.
     */
    public int shieldTicks;
    public boolean turbo;
    public boolean braking;
    public boolean reversing;
    public int screenX;
    public int screenY;
    /**
     * Where the rope meets it, in screen terms without the slide offset.
     */
    public int tipX;
    public int tipY;
    /**
     * Per layer: the screen position of the rope's anchor at the last lockTo.
     */
    public int[][] cameraOffsets = new int[4][2];
    private GameScreen game;
    private int worldX;
    private int steerX;
    private int anchorX;
    private int anchorY;
    private int effect;
    private int effectTicks;
    private int brakeTicks;
    private int bumpTicks;

    public Car(GameScreen game, Display image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
        this.game = game;
        setState(0);
    }

    /**
     * 0 puts it back on the rope with no points and no effect; 2 starts the fall.
     */
    public void setState(int state) {
        this.state = state;
        if (state == 0) {
            endEffect();
            points = 0;
            speed = 0;
            steerX = 0;
            shieldTicks = 0;
            braking = false;
            brakeTicks = 0;
            bumpTicks = 0;
            // This centres it in the 264-pixel layer. setState(0), called from the constructor,
            // also reads game.cameraPos, so that must exist by then.
            worldX = 132 - width / 2;
            screenX = worldX + game.cameraPos[1][0];
            screenY = HANG_Y;
            tipX = screenX + width / 2;
            tipY = screenY;
        } else if (state == 2) {
            // 104 is the middle of fuel's 16 to 192 swing. fuel 16 or 192 gives 88 + 40 = 128, and
            // fuel 104 gives 40. The start never reaches FALL_SPEED.
            speed = Math.abs(fuel - 104) + 40;
        }
    }

    /**
     * One tick: moves it by its state, runs its timers, and returns the camera's horizontal step
     * (1/16 pixel) that keeps it near the screen's centre within the layer.
     */
    public int advance() {
        switch (state) {
            case 0:
                fuel += fuelStep;
                // fuelStep flips at either end, so fuel stays within 16 to 192. fuelStep is not
                // reset by setState(0).
                if (fuel <= 16 || fuel >= 192) {
                    fuelStep = -fuelStep;
                }
                break;
            case 2:
                // Braking and the snow cloud's effect slow it at once; it speeds up again slowly.
                int target = braking || effect == 11 ? BRAKE_SPEED : FALL_SPEED;
                // While braking, the minimum drops 144 straight to 32. After that, speed climbs 8
                // a tick back to 144.
                speed = Math.min(speed + 8, target);
                if (screenY < FALL_Y) {
                    screenY += 2;
                }
                // Once the camera is held at the world's end, it falls on down the screen at half
                // speed.
                if (!GameScreen.multiplayer && game.cameraPos[1][1] + GameScreen.worldHeight <= GameScreen.screenHeight) {
                    // speed is in 1/16 pixel, so >> 5 is half of it in pixels: 144 >> 5 = 4 pixels
                    // a tick.
                    screenY += speed >> 5;
                }
                worldX += steerX;
                if (shieldTicks > 0) {
                    shieldTicks--;
                }
                break;
            case 3:
                screenY -= PULL;
                // It closes a quarter of the gap to the anchor each tick: a gap of 40 pixels moves
                // it 10.
                worldX += (anchorX - worldX - width / 2) / 4;
                break;
        }
        if (steerX != 0) {
            // A push fades by 1 each tick. In the fall, a push of 6 moves it 6 + 5 + 4 + 3 + 2 + 1
            // = 21 pixels.
            steerX -= steerX > 0 ? 1 : -1;
        }
        worldX = Math.max(0, Math.min(264 - width, worldX));
        // Braking ends on the 11th tick.
        if (braking && ++brakeTicks > 10) {
            braking = false;
            brakeTicks = 0;
        }
        if (bumpTicks > 0) {
            bumpTicks--;
        }
        // Effects last EFFECT_TICKS (20) ticks.
        if (effect != 0 && --effectTicks == 0) {
            endEffect();
        }
        // The camera is clamped so the layer's edges never show. On a 176-wide screen with worldX
        // 200 and width 16, 88 - 200 - 8 = -120 is clamped to 176 - 264 = -88, and screenX becomes
        // 112.
        int cameraX = Math.max(GameScreen.screenWidth - 264, Math.min(0, GameScreen.centerX - worldX - width / 2));
        int step = cameraX - game.cameraPos[1][0];
        screenX = worldX + cameraX;
        tipX = screenX + width / 2;
        tipY = screenY;
        // Converted to 1/16 pixel, as the caller expects.
        return step << 4;
    }

    /**
     * Handed its world position each tick: keeps the lowest point of the fall and, where the world
     * has an end, crashes on the ground.
     */
    public void moveBy(int x, int y) {
        if (state == 2) {
            topOffset = Math.max(topOffset, screenY);
            if (!GameScreen.multiplayer && y + height >= GameScreen.worldHeight) {
                setState(4);
            }
        }
    }

    public void turnLeft(boolean pressed) {
        steerX = pressed ? -STEER : 0;
    }

    public void turnRight(boolean pressed) {
        steerX = pressed ? STEER : 0;
    }

    /**
     * Anchors the rope at a point of layer 1's world.
     */
    public void lockTo(int x, int y) {
        anchorX = x;
        anchorY = y;
        for (int i = 0; i < cameraOffsets.length; i++) {
            cameraOffsets[i][0] = x + game.cameraPos[i][0];
            cameraOffsets[i][1] = y + game.cameraPos[i][1];
        }
    }

    public void collect(int kind) {
        // Kinds 8 to 10 pay nothing; every other kind not named here pays 50.
        if ((kind >= 22 && kind <= 27) || kind == 46) {
            points += 200;
        } else if (kind == 58) {
            points += 100;
        } else if (kind < 8 || kind > 10) {
            points += 50;
        }
    }

    /**
     * Thrown off a hazard, the mask as sideFlags makes it: 2 pushes it left, 1 right, 4 throws it
     * up, and 8 (kind 9) pushes twice as hard. A shield takes the bump, and the braking with it.
     */
    public void bump(int mask) {
        if (shieldTicks > 0) {
            braking = false;
            return;
        }
        if (bumpTicks > 0) {
            return;
        }
        // For 6 ticks after a bump, further bumps are ignored.
        bumpTicks = 6;
        int push = (mask & 8) != 0 ? 2 * STEER : STEER;
        // Bit 2 is tested first, so a mask with both side bits pushes left.
        if ((mask & 2) != 0) {
            steerX = -push;
        } else if ((mask & 1) != 0) {
            steerX = push;
        }
        if ((mask & 4) != 0) {
            screenY -= 10;
        }
    }

    /**
     * 11 snow cloud, 12 an enemy or shot caught, 13 turbo, 14 storm cloud (steering reversed).
     * It ends by itself, and with it fastFall.
     */
    public void startEffect(int effect) {
        this.effect = effect;
        effectTicks = EFFECT_TICKS;
        turbo = effect == 13;
        reversing = effect == 14;
    }

    private void endEffect() {
        effect = 0;
        turbo = false;
        reversing = false;
        GameScreen.fastFall = false;
    }

    /**
     * Frames 0 and 1 swing, 2 bumped, 3 to 6 effects 11 to 14, 7 crashed.
     */
    public void draw(Graphics graphics) {
        // With no other frame chosen, frames 0 and 1 alternate every 2 ticks.
        int frame = (int) (GameScreen.tick / 2 % 2);
        if (state == 4) {
            frame = 7;
        } else if (effect != 0) {
            // Effects 11 to 14 map to frames 3 to 6.
            frame = effect - 8;
        } else if (bumpTicks > 0) {
            frame = 2;
        }
        setFrame(frame);
        setSide(steerX > 0 ? 2 : 0);
        drawSprite(graphics);
    }

    /**
     * Draws the rope from its anchor to (x, y) once lockTo has set one.
     */
    public void drawAt(Graphics graphics, int x, int y) {
        if (state != 0) {
            graphics.setColor(0);
            graphics.drawLine(anchorX + game.cameraPos[1][0], anchorY + game.cameraPos[1][1], x, y);
        }
    }

    /**
     * Scaled by 100.
     */
    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 100);
    }

    public static int sin(int deg) {
        return (int) (Math.sin(Math.toRadians(deg)) * 100);
    }

    public static int[] pointOnCircle(int x, int y, int r, int deg) {
        // Truncated at each step: cos(60) is 50, so r = 20 gives x + 10. cos(45) is 70, not 71.
        return new int[]{x + r * cos(deg) / 100, y + r * sin(deg) / 100};
    }
}
