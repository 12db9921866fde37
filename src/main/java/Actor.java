/*
 * Drives every kind of placed actor from one sprite class. placeAt scales the spawn point, stores
 * the kind, creates the helper sprites that kind uses and calls playKindAnimation. After that,
 * update is written to run once per GameScreen.tick, setPosition turns the logical position plus a
 * scroll offset into screen x and y, and draw paints the body and its helpers. Sideways movement
 * stays inside a band from logicX 0 to 264. triggerAction stamps triggerTick and switches a kind
 * into its hit or fly-off behaviour, which update and draw then read, while reset restores the
 * start position and replays playKindAnimation. The shooter kind 0x18 creates projectile actors
 * and adds them to the shared enemy list.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends AnimSprite implements Behavior {
   // ── ID 24 shooting state ────────────────────────────────────────────
   public int phase = 0;         // 0=wander, 1=shooting (ID 24)
   /**
    * Stays 0 until the projectile is fired at counter 8, then is 1 until the shoot sequence ends
    * at counter 13.
    */
   public int subState = 0;      // sub-state for shoot sequence
   /**
    * Cleared only when phase returns to 0 and by playKindAnimation, so reset also aborts a shot in
    * progress.
    */
   public int counter = 0;       // ticks spent in the shoot sequence

    // ── Frame sequences ─────────────────────────────────────────────────
    public static int[] ID9_IDLE_FRAMES = {0, 1};
    /**
     * The walk-left and walk-right arrays hold the same frames; direction is applied separately
     * through setSide with 0 for left and 2 for right.
     */
    public static int[] ID9_HIT_FRAMES = {2, 3};
    public static int[] ID25_WALK_LEFT_FRAMES = {0, 1, 2};
    public static int[] ID25_WALK_RIGHT_FRAMES = {0, 1, 2};
    /**
     * Set by triggerAction for kind 0x19 right after it installs the four-frame sequence {0, 1, 2,
     * 3}.
     */
    public static int ID25_FALL_FRAME = 3;
    public static int[] ID22_WALK_LEFT_FRAMES = {0, 1};
    public static int[] ID22_WALK_RIGHT_FRAMES = {0, 1};
    public static int[] ID24_WALK_LEFT_FRAMES = {0, 1};
    public static int[] ID24_SHOOT_LEFT_FRAMES = {2, 3};
    public static int[] ID24_WALK_RIGHT_FRAMES = {0, 1};
    public static int[] ID24_SHOOT_RIGHT_FRAMES = {2, 3};
    public static int[] ID23_OPEN_FRAMES = {0, 1};
    public static int[] ID23_CLOSE_FRAMES = {2, 3};
    public static int[] ROPE_FRAMES = {0, 1};
    /**
     * Shared by two kinds: 0x1b jumps to it on trigger and then stops jittering and drawing its
     * string, while 0x1a and 0x2e show their overlay on this frame.
     */
    public static int ID27_BURST_FRAME = 3;
    public static int[] ID58_FLY_FRAMES = {0, 1};

    // ── Vertical offset of the ID 8 sparkle sprite ──────────────────────
    public static int ID8_SPARKLE_OFFSET_Y = 22;

    // ── ID 10 sub-sprite offsets: (x, y) pairs per animation frame ─────
    public static int[][] ID10_OFFSET = {
        {14, 26, 34, 23, -333, -333},
        {11, 21, 22, 17,  35,  26},
        {11, 23, 25, 26,  33,  19}
    };

    // ── ID 22 rope offset ───────────────────────────────────────────────
    public static int[] ID22_ROPE_OFFSET = {2, -10};

    // ── ID 24 rope offset + projectile spawn offset ─────────────────────
    public static int[] ID24_ROPE_OFFSET = {3, -10};
    /**
     * Left-facing spawn point is (logicX - 5, logicY + 25); right-facing mirrors the x term as
     * logicX + width + 5 - projectile width.
     */
    public static int[] ID24_PROJ_OFFSET  = {-5, 25};

    // ── ID 25 rope offset ───────────────────────────────────────────────
    public static int[] ID25_ROPE_OFFSET = {8, -11};

    // ── ID 27 and ID 23 sub-sprite offsets ──────────────────────────────
    public static int[]   ID27_OFFSET = {10, 30};   // {x, y} added to actor x, y
    /**
     * Index 0 places imgBody and index 1 places imgSnore, both relative to the actor's own x and
     * y.
     */
    public static int[][] ID23_OFFSETS = {{13, 18}, {-11, 5}};

    // ── State ───────────────────────────────────────────────────────────
    public int frameIndex = 0;           // ID 10 animation frame (0-2)
    /**
     * Runs -1, then 0 on a random start, then 1 and 2 on the following even ticks, with 2 reset
     * straight to -1, so the sparkle only ever shows frames 0 and 1.
     */
    public int flashTimer = -1;          // sparkle frame counter (-1=off)
    public int offsetX = 0;              // horizontal offset of the sparkle
    /**
     * Flipped before each use, so starting from -1 the first jitter step is positive.
     */
    public int jitterDirectionY = -1;       // vertical jitter direction
    public int jitterDirectionX = -1;        // horizontal jitter direction

    // ── Enemy state (physics + rendering) ──────────────────────────────
    public int moveDirection = 0;   // per-frame Y step
    /**
     * Also used as a speed: walker kinds multiply it by 2 to 4 each tick, and after a trigger it
     * becomes ±6 and is added as is.
     */
    public int facing = 0;          // X direction: negative=left, positive=right
    /**
     * Set from startY parity in playKindAnimation for the walker kinds; when false, x holds while
     * y still bobs.
     */
    public boolean canMove = true;     // false = hold horizontal position
    /**
     * Nonzero means triggered; each guarded trigger branch runs only while it is 0, so repeated
     * triggers keep the first tick. Only kind 0x09 and reset clear it again.
     */
    public int triggerTick = 0;         // tick when triggered (0 = not triggered)

    // ── Spawn data ──────────────────────────────────────────────────────
    public int side;
    /**
     * Given by the constructor, then overwritten by placeAt for the walker kinds; 0 yields facing
     * -1 and any other value +1.
     */
    public int variant;
    public int kind;
    /**
     * Scaled position inside the band; setPosition adds the scroll offset to it to get x and y.
     */
    public int logicX;
    /**
     * Spawn position after the parity correction; reset copies it back into logicX and logicY.
     */
    public int startX;
    public int logicY;
    public int startY;
    public boolean reversed = false;

    // Sub-sprites drawn alongside the body
    public AnimSprite imgFlake;
    /**
     * placeAt creates only the helpers that the kind uses and leaves the rest null, so each is
     * touched only in the branches for its own kind.
     */
    public AnimSprite imgSparkle;
    public AnimSprite imgRope;
    public AnimSprite imgFalling;
    public AnimSprite imgBody;
    public AnimSprite imgString;
    public AnimSprite imgSnore;
    public AnimSprite imgOverlay;

    /**
     * Copy of state taken at the start of every shooting tick.
     */
    public int shootFrame;

    /**
     * The origin goes to the sprite's centre; kind and position stay unset until placeAt runs.
     */
    public Actor(Display context, int width, int height, int variant, String name) {
        super(context, width, height);
        setOrigin(this.width / 2, this.height / 2);
        this.variant = variant;
    }

    // ── Sets kind and start position, creates the sub-sprites the kind
    // needs and starts its animation.
    public final void placeAt(int section, int kind, int spawnX, int spawnY) {
        // scale converts spawn coordinates to screen units; the parity of the raw values is then
        // carried over, because it is read as spawn flags.
        this.kind = kind;
        this.logicX = GameScreen.scale(spawnX);
        this.logicY = GameScreen.scale(spawnY);

        // keep the parity of the unscaled coordinates
        if ((spawnX % 2) != (logicX % 2)) {
            logicX++;
        }
        if ((spawnY % 2) != (logicY % 2)) {
            logicY++;
        }

        startX = this.logicX;
        startY = this.logicY;

        // ID 22, 24, 25, 26, 46: side follows the parity of X
        if (kind == 0x16 || kind == 0x18 || kind == 0x19 || kind == 0x1a || kind == 0x2e) {
            // Example: an odd logicX of 11 gives variant 0 and facing -1 (left), while 12 gives
            // variant 2 and facing 1 (right).
            variant = ((this.logicX % 2) == 0) ? 2 : 0;
            facing = (variant == 0) ? -1 : 1;
        }
        // The projectile kind takes its facing from the variant given to the constructor.
        if (kind == 0x3a) facing = (variant == 0) ? -1 : 1;

        // ── Create sub-sprites ───────────────────────────────────────────
        switch (kind) {
            case 0x08:  // ID 8 — uses sprite 64
                imgSparkle = GameScreen.createSprite(64);
                break;
            case 0x0a:  // ID 10 — uses sprite 70
                imgFlake = GameScreen.createSprite(70);
                break;
            case 0x16:  // ID 22 — uses sprite 11 + sprite 46
                imgRope = GameScreen.createSprite(11);
                imgFalling = GameScreen.createSprite(46);
                break;
            case 0x17:  // ID 23 — uses sprite 60 + sprite 63
                imgBody  = GameScreen.createSprite(60);
                imgSnore = GameScreen.createSprite(63);
                break;
            case 0x18:  // ID 24 — uses sprite 11 + sprite 46
                imgRope = GameScreen.createSprite(11);
                imgFalling = GameScreen.createSprite(46);
                break;
            case 0x19:  // ID 25 — uses sprite 11
                imgRope = GameScreen.createSprite(11);
                break;
            case 0x1a:  // ID 26
            case 0x2e:  // ID 46
                imgOverlay = GameScreen.createSprite(36);
                break;
            case 0x1b:  // ID 27 — uses sprite 68
                imgString = GameScreen.createSprite(68);
                break;
            default:
                break;
        }

        // This must run after the sub-sprites above are created, because the 0x16, 0x18, 0x19,
        // 0x1a and 0x2e branches dereference imgFalling, imgRope or imgOverlay.
        playKindAnimation();
    }

    /**
     * Also called by reset, so it resets per-kind state: canMove from startY parity, the frame
     * sequences, and for 0x18 the shooting state.
     */
    public final void playKindAnimation() {
        if (kind == 0x16 || kind == 0x18 || kind == 0x19 || kind == 0x1a || kind == 0x2e) {
            // An even startY lets the walker move sideways; an odd one keeps its x while the
            // vertical step still applies.
            canMove = ((startY % 2) == 0);
        }

        switch (kind) {
            case 0x08:
                break;
            case 0x09:
                setFrames(ID9_IDLE_FRAMES);
                break;
            case 0x0a:
                break;
            case 0x16:
                // Body and rope both end up on the side matching facing, 0 for left and 2 for
                // right, which draw uses to mirror the rope offset.
                setSide(0);
                // Re-enabled because the fly-off branch of update switches it off once it leaves
                // the band, so a revived actor needs it back.
                imgFalling.active = true;
                setFrames(ID22_WALK_LEFT_FRAMES);
                setSide(facing == -1 ? 0 : 2);
                imgRope.setFrames(ROPE_FRAMES);
                imgRope.setSide(facing == -1 ? 0 : 2);
                break;
            case 0x17:
                setFrames(ID23_OPEN_FRAMES);
                break;
            case 0x18:
                setSide(0);
                imgFalling.active = true;
                setFrames(ID24_WALK_LEFT_FRAMES);
                setSide(facing == -1 ? 0 : 2);
                this.subState = 0;
                this.counter = 0;
                this.phase = 0;
                imgRope.setFrames(ROPE_FRAMES);
                imgRope.setSide(facing == -1 ? 0 : 2);
                break;
            case 0x19:
                setSide(0);
                setFrames(ID25_WALK_LEFT_FRAMES);
                setSide(facing == -1 ? 0 : 2);
                imgRope.setFrames(ROPE_FRAMES);
                imgRope.setSide(facing == -1 ? 0 : 2);
                break;
            case 0x1a:
            case 0x2e:
                // Re-enabled because draw switches it off right after drawing it for an inactive
                // actor.
                imgOverlay.active = true;
                imgOverlay.setFrame(ID27_BURST_FRAME);
                break;
            case 0x1b:  // ID 27 — random start frame 0-2
                // Each actor starts on one of frames 0 to 2, below the burst frame 3 that ends it
                // in draw.
                setFrame(GameScreen.randomRange(0, 2));
                break;
            case 0x3a:  // ID 58 — projectile
                break;
            default:
                // Kinds without their own branch take their side straight from variant.
                setSide(variant);
                break;
        }
    }

    // ── Revive ──────────────────────────────────────────────────────────
    // Restores position, reactivates, reinitialises the animation.
    public final void reset() {
        // Clearing reversed makes setPosition use the normal y offset again until y next drops to
        // -1000.
        this.reversed = false;
        active = true;
        this.logicX = this.startX;
        this.logicY = this.startY;
        // Facing is rebuilt from variant, which placeAt set from X parity for walker kinds, so a
        // revived walker faces its spawn direction.
        this.facing = (variant == 0) ? -1 : 1;
        this.triggerTick = 0;
        playKindAnimation();
    }

    // ── Screen position from a scroll offset ────────────────────────────
    public final void setPosition(int x, int y, int yReversed) {
        // x always uses the same offset; only y switches between the normal and the reversed
        // scroll value.
        if (reversed) {
            this.x = this.logicX + x;
            this.y = this.logicY + yReversed;
        } else {
            this.x = this.logicX + x;
            this.y = this.logicY + y;
        }
        // once far above the screen, switch to the reversed offset
        if (this.y <= -1000 && !reversed) {
            // The switch is one-way until reset or setReversed, and because it is tested after y
            // is set, the reversed offset applies from the next call. Example: logicY 20 with y
            // offset -1030 gives y -1010, which sets reversed.
            reversed = true;
        }
    }

    // ── Stores side for collision/rendering ─────────────────────────────
    public final void setSide(int side) {
        // A local copy is kept because draw and update branch on the current side.
        super.setSide(side);
        this.side = side;
    }

    // ── Draw body and sub-sprites per kind ──────────────────────────────
    public final void draw(Graphics screen) {
        // Which helper sprites appear depends on the kind and, for several kinds, on triggerTick
        // or active.
        switch (kind) {
            case 0x08:
                super.drawSprite(screen);
                // The sparkle is drawn only while flashTimer runs, shifted by the random offsetX
                // and 22 pixels down.
                if (flashTimer != -1) {
                    imgSparkle.moveTo(this.x + this.offsetX, this.y + ID8_SPARKLE_OFFSET_Y);
                    imgSparkle.drawSprite(screen);
                }

                break;
            case 0x0a:
                super.drawSprite(screen);
                // Row frameIndex holds three (x, y) pairs. Example: for frameIndex 1, flakes go to
                // (x+11, y+21), (x+22, y+17) and (x+35, y+26); frame 0 skips the third pair.
                imgFlake.moveTo(this.x + ID10_OFFSET[frameIndex][0], this.y + ID10_OFFSET[frameIndex][1]);
                imgFlake.drawSprite(screen);
                imgFlake.moveTo(this.x + ID10_OFFSET[frameIndex][2], this.y + ID10_OFFSET[frameIndex][3]);
                imgFlake.drawSprite(screen);
                if (frameIndex != 0) {
                    imgFlake.moveTo(this.x + ID10_OFFSET[frameIndex][4], this.y + ID10_OFFSET[frameIndex][5]);
                    imgFlake.drawSprite(screen);
                }
                break;
            case 0x16:
                // Before a trigger the body and rope are drawn; after it only the falling sprite
                // is drawn, at the body position.
                if (triggerTick == 0) {
                    super.drawSprite(screen);
                    // On the right side the rope offset is mirrored against the body width.
                    // Example: with width 40 and rope width 6, the left rope sits at x+2 and the
                    // right rope at x+40-2-6 = x+32.
                    if (side == 0) imgRope.moveTo(this.x + ID22_ROPE_OFFSET[0], this.y + ID22_ROPE_OFFSET[1]);
                    else if (side == 2) imgRope.moveTo(this.x + this.width - ID22_ROPE_OFFSET[0] - imgRope.width, this.y + ID22_ROPE_OFFSET[1]);
                    imgRope.drawSprite(screen);
                } else {
                    imgFalling.moveTo(this.x, this.y);
                    imgFalling.drawSprite(screen);
                }
                break;
            case 0x17:  // body (sprite 60) + snore (sprite 63), then self
                // The body helper is drawn before the actor so the actor appears on top; the snore
                // is hidden once triggered.
                imgBody.moveTo(this.x + ID23_OFFSETS[0][0], this.y + ID23_OFFSETS[0][1]);
                imgBody.drawSprite(screen);

                if (triggerTick == 0) {
                    imgSnore.moveTo(this.x + ID23_OFFSETS[1][0], this.y + ID23_OFFSETS[1][1]);
                    imgSnore.drawSprite(screen);
                }
                drawSprite(screen);
                break;
            case 0x18:
                if (triggerTick == 0) {
                    super.drawSprite(screen);
                    if (side == 0) imgRope.moveTo(this.x + ID24_ROPE_OFFSET[0], this.y + ID24_ROPE_OFFSET[1]);
                    else if (side == 2) imgRope.moveTo(this.x + this.width - ID24_ROPE_OFFSET[0] - imgRope.width, this.y + ID24_ROPE_OFFSET[1]);
                    imgRope.drawSprite(screen);
                } else {
                    imgFalling.moveTo(this.x, this.y);
                    imgFalling.drawSprite(screen);
                }
                break;
            case 0x19:  // body + rope sprite
                super.drawSprite(screen);
                // The rope is positioned even after a trigger, but it is drawn only before one.
                if (side == 0) imgRope.moveTo(this.x + ID25_ROPE_OFFSET[0], this.y + ID25_ROPE_OFFSET[1]);
                else if (side == 2) imgRope.moveTo(this.x + this.width - ID25_ROPE_OFFSET[0] - imgRope.width, this.y + ID25_ROPE_OFFSET[1]);
                if (triggerTick == 0) imgRope.drawSprite(screen);
                break;
            case 0x1a:
            case 0x2e:  // body + centered overlay once inactive
                super.drawSprite(screen);
                if (!active) {
                    // Centring example: with width 40 and overlay width 20, the overlay x is x +
                    // 20 - 10 = x + 10.
                    imgOverlay.moveTo(this.x + this.width / 2 - imgOverlay.width / 2, this.y + this.height / 2 - imgOverlay.height / 2);
                    imgOverlay.drawSprite(screen);
                    // The overlay is drawn once per draw after deactivation and then switched off.
                    // Nothing sets it active again except playKindAnimation.
                    imgOverlay.active = false;
                }
                break;
            case 0x1b:  // body + sprite 68 at offset (10, 30)
                super.drawSprite(screen);
                imgString.moveTo(this.x + ID27_OFFSET[0], this.y + ID27_OFFSET[1]);
                // Reaching frame 3, set by triggerAction, deactivates the actor on that draw. It
                // also stops both the jitter in update and the imgString draw.
                if (state == ID27_BURST_FRAME) {
                    super.active = false;  // last frame reached: deactivate
                } else if (active) {
                    imgString.drawSprite(screen);
                }
                break;
            case 0x3a:
                drawSprite(screen);
                break;
            default:
                drawSprite(screen);
                break;
        }
    }

    // ── Per-tick movement and animation by kind ─────────────────────────
    public final void update() {
        switch (kind) {
        case 0x08:
            // While idle, a result of 10 from randomInt(20) starts the sparkle at 0 and the body
            // shows frame 0; while the sparkle runs, the body shows frame 1.
            setFrame(flashTimer == -1 ? ((GameScreen.randomInt(20) == 10) ? (flashTimer = 0) : 0) : 1);
            if (flashTimer != -1) {
                imgSparkle.setFrame(this.flashTimer);
                // The timer and sparkle position change on even ticks only, so each sparkle frame
                // stays up for as long as two ticks.
                if ((GameScreen.tick % 2) == 0) {
                    flashTimer++;
                    offsetX = GameScreen.randomRange(4, this.width - 4);    // change position
                }
                if (flashTimer == 2) flashTimer = -1;   // done -> off
            }
            break;

        // ═══ 0x09: restores idle frames once the hit animation is at frame 1 ═══
        case 0x09:
            // Animates on odd ticks only, while the check below runs on every tick.
            if (GameScreen.tick % 2 != 0) {
                advance();
            }
            // Once the hit sequence reaches state 1, the idle frames return and triggerTick is
            // cleared, so this kind can be triggered again.
            if (triggerTick != 0 && state == 1) {
                setFrames(ID9_IDLE_FRAMES);
                triggerTick = 0;
            }
            break;

        case 0x0a:
            if (GameScreen.tick % 2 == 0) {
                frameIndex = (frameIndex + 1) % 3;   // 0→1→2→0
            }
            break;

        // ═══ 0x16: walk between edges, fly off once triggered ═══════════
        case 0x16:
            // Walks between logicX 0 and 264, turning at each end, with the rope animated more
            // slowly than the body.
            if (triggerTick == 0) {
                advance();
                if ((GameScreen.tick % 8) == 0)
                    imgRope.advance();  // rope animates at 1/8 rate
                if (this.logicX >= 264) {
                    facing = -1;
                    setSide(0);
                    imgRope.setSide(0);
                    side = 0;
                    setFrames(ID22_WALK_LEFT_FRAMES);
                }
                if (this.logicX <= 0) {
                    facing = 1;
                    setSide(2);
                    imgRope.setSide(2);
                    side = 2;
                    setFrames(ID22_WALK_RIGHT_FRAMES);
                }
                // moveDirection alternates 1 and -1 each tick, so y goes +2 then -2 and returns to
                // its value every two ticks.
                moveDirection = ((GameScreen.tick % 2) == 0) ? 1 : -1;
                if (canMove) {
                    this.logicX += (facing * 3);
                }
                this.logicY += (moveDirection * 2);
            } else {
                // After a trigger, facing and moveDirection are ±6 and 6, so the actor flies
                // sideways and down by 6 per tick. Only imgFalling stays drawn, until it leaves the
                // band.
                this.active = false;
                this.logicX += facing;
                this.logicY += moveDirection;
                if (this.logicX >= 264 || this.logicX + this.width < 0) {
                    imgFalling.active = false;
                }
            }
            break;

        case 0x17:
            if ((GameScreen.tick % 3) == 0)
                advance();  // body at 1/3 rate
            if ((GameScreen.tick % 2) == 0)
                imgSnore.advance(); // snore at 1/2 rate
            break;

            // ═══ 0x18: walk / shoot state machine ════════════════════════
        case 0x18:
            if (triggerTick == 0) {
                // In phase 0 the actor walks and its rope animates; in phase 1 it stays in place
                // while the shoot sequence runs.
                if (phase == 0) {
                    advance();
                    if ((GameScreen.tick % 8) == 0)
                        imgRope.advance();
                    if (this.logicX >= 264) {
                        facing = -1;
                        setSide(0);
                        imgRope.setSide(0);
                        side = 0;
                        setFrames(ID24_WALK_LEFT_FRAMES);
                    }
                    if (this.logicX <= 0) {
                        facing = 1;
                        setSide(2);
                        imgRope.setSide(2);
                        side = 2;
                        setFrames(ID24_WALK_RIGHT_FRAMES);
                    }
                    moveDirection = ((GameScreen.tick % 2) == 0) ? 1 : -1;
                    if (canMove) {
                        this.logicX += (facing * 3);
                    }
                    // Unlike kind 0x16, y is set from startY rather than accumulated, so it
                    // alternates between startY+2 and startY-2.
                    this.logicY = this.startY + (moveDirection * 2);
                }
                if (phase == 1) {
                    // counter rises by one on every phase-1 tick: at 3 with state 0 the frame
                    // advances, at 8 with state 1 the projectile is fired, and at 13 with state 0
                    // and subState 1 the actor walks again with counter and subState cleared.
                    shootFrame = this.state;
                    if (this.shootFrame == 0) {
                        if (subState == 0 && counter == 3) {
                            advance();
                        } else if (subState == 1 && counter == 13) {
                            phase = 0;
                            if (side == 0) {
                                setFrames(ID24_WALK_LEFT_FRAMES);
                            } else {
                                setFrames(ID24_WALK_RIGHT_FRAMES);
                            }
                            subState = 0;
                            this.counter = 0;
                        }
                    } else if (this.shootFrame == 1 && counter == 8) {
                        // The projectile is a new Actor on resource 65 with variant equal to this
                        // side. It is set up directly rather than through placeAt, so it has no
                        // helper sprites; playKindAnimation does nothing for kind 0x3a, and facing
                        // is set after it.
                        Actor proj = new Actor(
                                Display.loadImage(GameScreen.resourceNames[65]),
                                GameScreen.resourceSizes[65][0],
                                GameScreen.resourceSizes[65][1],
                                this.side, GameScreen.resourceNames[65]);
                        if (side == 0) {
                            proj.kind = 0x3a; // projectile
                            proj.logicX = this.logicX + ID24_PROJ_OFFSET[0];
                            proj.logicY = this.logicY + ID24_PROJ_OFFSET[1];
                            proj.startX = proj.logicX;
                            proj.startY = proj.logicY;
                            proj.playKindAnimation();
                            proj.facing = -1;
                            proj.setFrames(ID58_FLY_FRAMES);
                            proj.setSide(0);
                        } else if (side == 2) {
                            proj.kind = 0x3a;
                            // Mirror of the left-side spawn: x + width + 5 - projectile width.
                            proj.logicX = this.logicX + this.width - ID24_PROJ_OFFSET[0] - proj.width;
                            proj.logicY = this.logicY + ID24_PROJ_OFFSET[1];
                            proj.startX = proj.logicX;
                            proj.startY = proj.logicY;
                            proj.playKindAnimation();
                            proj.facing = 1;
                            proj.setFrames(ID58_FLY_FRAMES);
                            proj.setSide(2);
                        }
                        // Added to the shared enemy list, where its own 0x3a update moves it and
                        // later removes it.
                        GameScreen.instance.enemies.add(proj);
                        advance();
                        subState = 1;
                    }
                    counter++;
                }
                // The shoot roll comes after the phase-1 block, so a shot started here begins
                // counting on the next tick.
                if (phase == 0) {
                    boolean shouldShoot;
                    // Firing odds depend on GameScreen.unlockedLevel: a result of 1 from
                    // randomInt(3) on level 5, from randomInt(24) on level 9, and from
                    // randomInt(10) otherwise.
                    if (GameScreen.unlockedLevel == 5) {
                        shouldShoot = (GameScreen.randomInt(3) == 1);
                    } else if (GameScreen.unlockedLevel == 9) {
                        shouldShoot = (GameScreen.randomInt(24) == 1);
                    } else {
                        shouldShoot = (GameScreen.randomInt(10) == 1);
                    }
                    // An inactive shooter never starts a shot.
                    if (shouldShoot && active) {
                        if (side == 0) {
                            setFrames(ID24_SHOOT_LEFT_FRAMES);
                        } else {
                            setFrames(ID24_SHOOT_RIGHT_FRAMES);
                        }
                        phase = 1;
                    }
                }
            } else {
                this.active = false;
                this.logicX += facing;
                this.logicY += moveDirection;
                if (this.logicX >= 264 || this.logicX + this.width < 0) {
                    imgFalling.active = false;
                }
            }
            break;

        // ═══ 0x19: Walker — walk/edge-flip ═══════════════════════════
        case 0x19:
            // Once inactive this kind does nothing more, including the fly-off below, which sets
            // active false when it leaves the band.
            if (!active)
                break;
            if (triggerTick == 0) {
                advance();
                if ((GameScreen.tick % 5) == 0)
                    imgRope.advance();
                if (this.logicX >= 264) {
                    facing = -1;
                    setSide(0);
                    imgRope.setSide(0);
                    side = 0;
                    setFrames(ID25_WALK_LEFT_FRAMES);
                }
                if (this.logicX <= 0) {
                    facing = 1;
                    setSide(2);
                    imgRope.setSide(2);
                    side = 2;
                    setFrames(ID25_WALK_RIGHT_FRAMES);
                }
                moveDirection = (GameScreen.tick % 2 == 0) ? 1 : -1;
                if (canMove) {
                    this.logicX += (facing * 2);
                }
                // It bobs faster than 0x16, ±4 each tick, while x moves by only 2.
                this.logicY += (moveDirection * 4);
            } else {
                // After the trigger it keeps the fall frame set in triggerAction (there is no
                // advance here) and flies ±6 sideways and 6 down per tick until it leaves the
                // band.
                this.logicX += facing;
                this.logicY += moveDirection;
                if (this.logicX >= 264 || this.logicX + this.width < 0) {
                    active = false;
                }
            }
            break;

        case 0x1a:
        case 0x2e:
            // Bounces between 0 and 264 at 4 per tick with no vertical movement, and keeps moving
            // even after a trigger makes it inactive.
            advance();
            if (this.logicX >= 264) {
                facing = -1;
            }
            if (this.logicX <= 0) {
                facing = 1;
            }
            moveDirection = (GameScreen.tick % 2 == 0) ? 1 : -1;
            if (canMove) {
                this.logicX += (facing * 4);
            }
            this.logicY += (moveDirection * 0);
            break;

        case 0x1b: // 0x1b: jitters until the last frame is reached
            // Example: jitterDirectionY starts at -1, so even ticks add +2, -2, +2…, and logicY
            // swings between its start and start+2; odd ticks do the same on x with a step of 1.
            if (state != ID27_BURST_FRAME) {
                if ((GameScreen.tick % 2) == 0) {
                    jitterDirectionY *= -1;    // flip direction
                    this.logicY += (jitterDirectionY * 2);
                    imgString.advance();  // animates every 2 ticks
                } else {
                    jitterDirectionX *= -1;
                    this.logicX += (jitterDirectionX * 1);
                }
            }
            break;

        case 0x1d: // 0x1d: moves diagonally up-right
            this.logicX++;
            this.logicY--;
            break;

        case 0x1f: // 0x1f: walks left, bobbing up and down
            if ((GameScreen.tick % 2) == 0) {
                advance();
            }
            this.logicX--;
            moveDirection = ((GameScreen.tick % 2) == 0) ? 1 : -1;
            this.logicY += (moveDirection * 1);
            break;

        case 0x27: // 0x27: same movement as 0x1f
            if ((GameScreen.tick % 2) == 0)
                advance();
            this.logicX--;
            moveDirection = ((GameScreen.tick % 2) == 0) ? 1 : -1;
            this.logicY += (moveDirection * 1);
            break;

        case 0x2b: // ID 43: animate, remove once back at frame 0
        case 0x2c: // ID 44: same as ID 43
            if ((GameScreen.tick % 2) == 0)
                advance();
            // The check runs on every tick, not only after an advance.
            if (state == 0)
                GameScreen.instance.effects.remove(this);
            break;

        // ═══ 0x3a: Projectiles ═══════════════════════════════════════
        case 0x3a:
            if (!active)
                break;
            // Flies 4 per tick in its facing direction. Leaving the band both deactivates and
            // removes it, and it is also removed once its screen y goes above -10.
            advance();
            this.logicX += (facing * 4);
            if (this.logicX >= 264 || this.logicX + this.width < 0) {
                this.active = false;
                GameScreen.instance.enemies.remove(this);
            }
            if (this.y < -10)
                GameScreen.instance.enemies.remove(this);
            break;
        }
    }

    // ── Trigger by kind ─────────────────────────────────────────────────
    public final void triggerAction() {
        // Every branch except 0x1b runs only while triggerTick is 0; kinds without a branch ignore
        // the trigger.
        switch (kind) {
        case 0x08:
        case 0x0a:
        {
            if (triggerTick == 0) {
                // For kinds 0x08 and 0x0a only the tick is recorded; their update and draw never
                // read it.
                triggerTick = (int) GameScreen.tick;
            }
        }
            break;

        case 0x16:  // ID 22: fly away from the nearer edge
        {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                // Example: logicX 200, in the right half of the 264 band, gives facing 6 and
                // moveDirection 6, so update moves it 6 right and 6 down per tick until x reaches
                // 264; logicX 100 gives facing -6.
                facing = (this.logicX >= 132) ?  (132 - 126) : -(132 - 126);
                moveDirection = (132 - 126);
            }
        }
            break;

        case 0x09:  // ID 9: switch to hit frames
        {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                setFrames(ID9_HIT_FRAMES);
            }
        }
            break;
        case 0x19:  // ID 25: frames 0-3 from frame 3, then fly away
        {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                setFrames(new int[]{0, 1, 2, 3});
                // Frame 3 of the new four-frame sequence shows at once, and update no longer
                // advances it after the trigger.
                setFrame(ID25_FALL_FRAME);
                facing = (this.logicX >= 132) ?  (132 - 126) : -(132 - 126);
                moveDirection = (132 - 126);
            }
        }
            break;
        case 0x18:  // ID 24: fly away from the nearer edge
        {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                facing = (this.logicX >= 132) ?  (132 - 126) : -(132 - 126);
                moveDirection = (132 - 126);
            }
        }
            break;
        case 0x17:  // 0x17: switch to frames 2-3
        {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                setFrames(ID23_CLOSE_FRAMES);
            }
        }
            break;

        case 0x1a:
        case 0x2e: {
            if (triggerTick == 0) {
                triggerTick = (int) GameScreen.tick;
                // Deactivating here is what makes draw show the centred overlay once.
                active = false;
            }
        }
            break;

        case 0x1b: {
            // There is no triggerTick guard: each trigger sets the burst frame, and draw
            // deactivates the actor when it finds it.
            setFrame(ID27_BURST_FRAME);
        }
            break;
        }
    }

    // ── Collision test ──────────────────────────────────────────────────
    public final boolean collidesWith(AnimSprite target) {
        // Uses the inherited two-argument test with false as its flag.
        return collidesWith(target, false);
    }

    // ── Accessors ───────────────────────────────────────────────────────
    public final int getKind() {
        return this.kind;
    }

    public final int getTriggerTick() {
        return this.triggerTick;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setReversed(boolean v) {
        // Lets callers set or clear the flag that setPosition otherwise only ever sets.
        this.reversed = v;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean a) {
        active = a;
    }

    public final int getStartY() {
        return this.startY;
    }
}
