/*
 * Runs one step per frame for each placed object in a fixed-point world where one pixel is 1024
 * units. update() first moves the object: it steers acceleration toward target speeds, integrates
 * position and resolves collisions against other actors and map tiles. It then branches on kind to
 * run that object's state machine, which mostly reads and writes the hero, attack box, cursor and
 * marker held by the static game. paint() draws the sprite plus kind-specific bars and lines.
 * saveState()/restoreState() snapshot and rewind an actor, and release() removes it from the game
 * and marks its pool slot. The static game must be assigned before any actor is constructed.
 */
import javax.microedition.lcdui.Graphics;

// Game entity: the hero, enemies, projectiles and interactive objects.
// Each actor has a kind, a fixed-point position (<< 10), velocity, acceleration and a sprite;
// update() runs the physics step and then the behaviour for the actor's kind.
public final class Actor {

    /**
     * Shared by every actor. The constructor and update() read game.player, game.attackBox,
     * game.cursor and other members without null checks, and the hero constructors write icons
     * into it, so it must be set before the first Actor is built.
     */
    public static GameScreen game;

    // Index into game.actorStates when the actor was spawned from the slot pool, -1 otherwise
    public int slot = -1;

    /**
     * Selects the constructor setup, the update() branch, the reactToHit() and finishAction()
     * behaviour and the paramCounts entry. Kind -1 is a decorative actor: it gets no params or
     * savedState, and saveState()/restoreState() return at once for it.
     */
    public int   kind;
    public Widget sprite;
    public int   direction;                 // 0 = left, 1 = right
    private int defaultSpeed = 1;
    /**
     * Field initialisers run in textual order, so speed starts at 1 because defaultSpeed is
     * declared and set just above it.
     */
    public int   speed = defaultSpeed;
    /**
     * Assigned per kind in the constructor (values such as -10, -1, 1, 2 and 3) and not read
     * anywhere in this class.
     */
    public int   mode;
    /**
     * Set by the floor pass to the tile's slope value (+1 or -1) and cleared when the actor stands
     * on flat ground. The next step divides stepX by it to lift the actor before moving, and kinds
     * 31 and 62 read its sign to choose their downhill direction.
     */
    private int  slope = 0;                 // slope direction of the tile the actor stands on
    /**
     * Set when another actor carried this one during the step. It is saved and restored with the
     * rest of the state but not otherwise read here.
     */
    private boolean moved;                  // carried along by a platform this frame
    /**
     * Only set to 1 by the constructor when the actor is created visible.
     */
    public int   flags;
    /**
     * Starts true but is cleared at every physics step and set again only by the collision passes.
     * An actor with collisionMask 0 therefore never counts as grounded.
     */
    public boolean grounded = true;
    /**
     * The sprite's pixel offset is posX >> 10. For example 5 px is 5120, and setPosition() keeps
     * the two in step.
     */
    public int   posX, posY;                // world coords (fixed-point << 10)
    /**
     * Captured in update() after the slope lift and before the move. Platforms use posX - prevX to
     * carry the hero by their own motion, and several kinds test prevY < posY to tell that the
     * hero is falling onto them.
     */
    private int  prevX, prevY;              // position before the last move
    /**
     * Fixed-point units per 1000 dt units: position advances by velX * dt / 1000. With dt 50, a
     * velX of 10240 moves 512 units, which is half a pixel.
     */
    public int   velX;
    public int   velY;
    /**
     * When nonzero it overwrites accelY at the start of every update(). Any accelY written by
     * behaviour code on a gravity actor therefore lasts only until the next step. Kind 44 zeroes
     * the hero's gravity while it holds him.
     */
    private int gravity = 0;
    /**
     * Callers set the magnitude; update() flips the sign each step so the acceleration points from
     * the current velocity toward the target speed.
     */
    public int accelX, accelY;
    /**
     * Once acceleration carries velX past this value in its own direction, velX is clamped to it.
     * When accelX is 0, velX is left alone, which is how launches keep their speed.
     */
    private int maxSpeedX;                  // target X speed the acceleration works toward
    /**
     * Default 262144 is 256 px per 1000 dt units. Gravity actors replace it with the fixedY-scaled
     * value in the constructor.
     */
    private int maxFallSpeed = 262144;      // target Y speed the acceleration works toward

    /**
     * Bit 1 also switches on the floor pass (checkStand). A mask of 0 skips every collision, so
     * the actor falls through tiles and platforms, as the hero does when he dies.
     */
    public int collisionMask;               // bit0 = walls, bit1 = platforms, bit2 = floor
    /**
     * Animation ids for the hero's three combo hits, indexed by params[3]. The constructor stores
     * the length (3) in params[2] as the combo cap.
     */
    private static int[] comboStates = { 5, 6, 7 };
    /**
     * Attack-box animation for each combo hit, at the same index as comboStates, so the hitbox
     * matches the swing.
     */
    private static int[] comboBoxStates = { 2, 3, 4 };

    /**
     * Allocated only when paramCounts[kind] is positive, so kinds with a count of 0 keep it null.
     * Each branch indexes params for its own kind without bounds checks.
     */
    public int[] params;                    // kind-specific state
    /**
     * Indexed by kind, with 70 entries for kinds 0 to 69; a larger kind throws in the constructor.
     * Each entry gives the length of params and, plus 12, the length of savedState.
     */
    private int[] paramCounts = { 21, 0, 1, 3, 0, 0, 0, 1, 1, 0, 0, 3, 0, 2, 0, 1, 2, 2, 2, 2, 0, 0, 1, 2, 1, 4, 11, 1, 0, 2, 21, 2, 4, 1, 4, 1, 1, 0, 14, 0, 1, 1, 3, 1, 1, 4, 1, 7, 0, 1, 2, 3, 0, 0, 0, 1, 2, 0, 0, 1, 6, 3, 1, 3, 0, 0, 0, 1, 1, 1 };
    /**
     * Four x,y pixel pairs inside the hero's sprite. paint() picks a pair with step << 1 for the
     * catapult lines, so the step value must be 0 to 3.
     */
    private static int[] handOffsets = { 17, 37, 16, 39, 16, 37, 17, 39 };
    /**
     * Slots 0 to 11 hold the core fields written by saveState(); the slots from 12 on hold a copy
     * of params.
     */
    private int[] savedState;

    /**
     * Builds the sprite from the template, positions it by anchor flags and then initialises state
     * for its kind. The data bytes are level arguments read by index; only kind -1 checks their
     * length.
     */
    public Actor(Widget template, int kind, boolean visible, byte[] data, int x, int y, int anchor)
    {
        // Each actor gets its own Widget built from the template. With a null template, sprite
        // stays null, and any later sprite access fails.
        if (template != null) {
            sprite = new Widget(template);
        }
        this.kind = kind;
        if (visible) {
            flags = 1;
        }
        // Runs before the per-kind setup, so kinds that record posX/posY as an origin (38, 45, 59,
        // 61) see the aligned spawn point.
        setPositionAligned(x, y, anchor);
        direction = 1;

        // Decorative actors take their first animation from data[0] when it exists and choose a
        // mode from the template's animation id. They return early, so params and savedState stay
        // null.
        if (kind == -1) {
            if (data != null && data.length >= 1) {
                playAnimation(data[0], true);
            } else {
                playAnimation(0, true);
            }
            mode = -1;
            // Reads template.sprite.animId, so a kind -1 actor needs a template. For id 20 the
            // mode depends on game.player, which must already exist.
            if (template.sprite.animId == 20) {
                if (game.player.kind == 0) {
                    mode = 3;
                    return;
                }
                mode = 1;
                return;
            }
            if (template.sprite.animId == 17) {
                mode = 1;
                return;
            }
            if (template.sprite.animId == 64) {
                mode = 1;
            }
            return;
        }
        // Sizes params from the table; the branches below then fill only the indices their kind
        // uses.
        if (paramCounts[kind] > 0) {
            params = new int[paramCounts[kind]];
        }
        // Room for the 12 fixed fields plus every param, so saveState() can copy params with a
        // single arraycopy.
        savedState = new int[12 + paramCounts[kind]];
        // Hero
        if (this.kind == 0) {
            // The hero replaces the game's status and score icons; the numbers are resource ids
            // passed straight to Sprite.loadImageData.
            game.statusIcon = new Sprite(Sprite.loadImageData(33554774));
            game.scoreIcon = new Sprite(Sprite.loadImageData(33554821));
            // Both values pass through GameScreen.fixedY, so the actual fall physics depend on
            // that scaling.
            gravity = GameScreen.fixedY(393216);
            maxFallSpeed = GameScreen.fixedY(262144);
            // All three collision bits: walls, platforms and floor.
            collisionMask = 7;
            mode = 2;
            // params[7] is the full value and params[6] the current one. Each hit decrements
            // params[6], update() treats params[6] <= 0 as death, and restoreState() and kind 37
            // refill it from params[7].
            params[7] = 4;
            params[6] = params[7];
            // params[9] is the invulnerability countdown, reloaded from params[10] (30) on each
            // hit. params[11] marks the state: 0 normal, 1 recently hit, -1 immune or dead.
            params[9] = -1;
            params[10] = 30;
            params[11] = 0;
            startAnimation(0, false);
            // params[2] caps the combo index. params[3] = -1 means no hit has started, so the
            // first attack release raises it to 0.
            params[2] = comboStates.length;
            params[3] = -1;
            // params[0] is the attack-hold timer in dt units, -1 while not charging. When it
            // reaches params[4] (500), the charged attack starts (params[8] = 4).
            params[0] = -1;
            params[4] = 500;
            // params[12] and params[13] are scripted target column and row for the hero to walk or
            // fall to; -1 disables each.
            params[12] = -1;
            params[13] = -1;
            // -100 means no bounce is pending. Bouncers set params[18] to 1, and the next grounded
            // step plays the landing animation and blocks input.
            params[18] = -100;
            params[19] = 0;
            // params[20] counts down after the spike animation, before game.setState(3).
            // params[15] counts down after a death or fall, before game.setState(2).
            params[20] = -1;
            params[15] = -1;
        }
        // Alternate hero
        else if (this.kind == 30) {
            game.statusIcon = new Sprite(Sprite.loadImageData(33554852));
            game.scoreIcon = new Sprite(Sprite.loadImageData(33554899));
            params[7] = 4;
            params[6] = params[7];
            params[9] = -1;
            params[10] = 30;
            params[11] = 0;
            gravity = GameScreen.fixedY(393216);
            maxFallSpeed = GameScreen.fixedY(262144);
            collisionMask = 7;
            mode = 2;
            startAnimation(36, false);
            params[12] = -1;
            params[13] = -1;
            params[18] = -100;
            params[20] = -1;
            params[15] = -1;
        }
        else if (this.kind == 1) {
            direction = 0;
            playAnimation(0, true);
        }
        else if (this.kind == 2) {
            // params[0] is an animation base: the idle state plays params[0] and a bounce plays 2
            // + params[0].
            params[0] = data[0];
            playAnimation(data[0], false);
        }
        else if (this.kind == 3) {
            playAnimation(data[0], true);
            params[0] = 0;
            params[1] = 0;
            params[2] = data[0];
        }
        else if (this.kind == 5) {
            playAnimation(0, false);
        }
        else if (this.kind == 11) {
            // params[0] is the pump gauge, params[1] the slot of the actor it triggers, and
            // params[2] the base of its own animations.
            params[0] = 0;
            params[1] = data[0];
            params[2] = data[1];
            playAnimation(data[1], false);
        }
        else if (this.kind == 6) {
            playAnimation(0, false);
            mode = 1;
        }
        else if (this.kind == 9) {
            if (game.player.kind == 0) {
                playAnimation(0, true);
            } else {
                playAnimation(3, true);
            }
        }
        else if (this.kind == 12) {
            playAnimation(0, true);
        }
        else if (this.kind == 13) {
            // Registers itself as game.companion, which kinds 8 and 68 read; they branch on this
            // actor's params[0].
            game.companion = this;
            direction = 0;
            playAnimation(0, true);
            params[0] = 0;
        }
        else if (this.kind == 15) {
            params[0] = 0;
        }
        else if (this.kind == 16) {
            // params[1] picks the exit side: 0 means the hero leaves to the left on the left key,
            // any other value to the right on the right key.
            params[0] = 0;
            params[1] = data[0];
        }
        else if (this.kind == 17) {
            // params[0] is the linked slot. params[1] is 0 or 1 and selects between the two
            // animation pairs; update() sets it to 2 once the link has fired.
            params[0] = data[0];
            if (data[1] == 0) {
                playAnimation(0, false);
                params[1] = 0;
            } else {
                playAnimation(2, false);
                params[1] = 1;
            }
        }
        else if (this.kind == 20) {
            // data[0] of 0 faces right (direction 1); any other value faces left.
            if (data[0] == 0) {
                direction = 1;
            } else {
                direction = 0;
            }
        }
        else if (this.kind == 18) {
            // params[0] is the linked slot. params[1] becomes 1 when it hits a wall, after which
            // update() ignores it.
            params[0] = data[0];
            params[1] = 0;
            mode = 1;
        }
        else if (this.kind == 8) {
            // params[0] is the slot of the actor this one passes a trigger to in reactToHit().
            direction = 0;
            playAnimation(0, false);
            params[0] = data[0];
        }
        else if (this.kind == 24) {
            // params[0] moves from 0 (waiting for the hero) to 1 (confirmed) to 2 (done);
            // direction comes from the level data.
            params[0] = 0;
            direction = data[0];
        }
        else if (this.kind == 25) {
            params[0] = 0;
        }
        else if (this.kind == 22) {
            mode = 1;
            params[0] = 0;
        }
        else if (this.kind == 26) {
            // params[0] is the phase (-1 idle until hit), [1] hits taken, [2] action count with
            // cap [3], [4]/[5] rest timer and rest length, [6]/[7]/[8] action timer, length and
            // offset, [9] linked slot and [10] hits needed.
            params[0] = -1;
            params[1] = 0;
            params[2] = 0;
            params[3] = 2;
            params[4] = 0;
            params[5] = 80;
            params[6] = 0;
            params[7] = 30;
            params[8] = 0;
            params[9] = data[0];
            params[10] = 3;
            playAnimation(4, true);
        }
        else if (this.kind == 27) {
            playAnimation(0, true);
        }
        else if (this.kind == 29) {
            // params[0] later holds the x where each walk starts, and params[1] the patrol range
            // in 24-pixel units.
            playAnimation(0, false);
            params[0] = -1;
            params[1] = 5;
            direction = data[0];
            mode = 3;
        }
        else if (this.kind == 28) {
            playAnimation(2, true);
        }
        else if (this.kind == 32) {
            direction = 1;
            params[0] = 0;
            params[1] = 1;
            params[2] = -1;
            params[3] = 0;
            playAnimation(2, true);
        }
        else if (this.kind == 31) {
            // params[0] is the linked slot that must exist when the hero mounts, and params[1] the
            // ride phase from 0 to 4.
            gravity = GameScreen.fixedY(393216);
            maxFallSpeed = GameScreen.fixedY(262144);
            collisionMask = 7;
            params[0] = data[0];
            params[1] = 0;
            mode = 3;
        }
        // params[2]/params[3] keep the spawn point for finishAction()
        else if (this.kind == 34) {
            playAnimation(data[0], true);
            params[0] = 0;
            params[1] = 0;
            // Starts hidden. reactToHit() shows it and turns on gravity and collision so it drops
            // into place.
            sprite.setVisible(false);
            // Kept in pixels, not fixed point, because finishAction() passes them back to
            // setPositionAligned.
            params[2] = x;
            params[3] = y;
        }
        else if (this.kind == 35) {
            // params[0] is 1 while the hero is balancing on it.
            params[0] = 0;
            mode = -10;
        }
        else if (this.kind == 37) {
            playAnimation(4, true);
        }
        else if (this.kind == 36) {
            direction = 0;
            playAnimation(34, true);
            params[0] = 0;
        }
        else if (this.kind == 38) {
            // params[0] is the phase (-1 until reactToHit sets 0), [1] health with maximum [13]
            // for the bar, [2]/[4] hover timer and length, [3]/[8] shot count and limit, [6]/[7]
            // stun timer and length, and [9]-[12] return and line-anchor points.
            params[0] = -1;
            params[13] = 15;
            params[1] = params[13];
            params[2] = 0;
            params[4] = 50;
            params[3] = 0;
            params[5] = 0;
            params[6] = 0;
            params[7] = 60;
            params[8] = 3;
            params[11] = posX;
            // The line anchor sits one pixel below the template's top edge. For example, posY
            // 102400 with a top of 4 gives 102400 + 5120.
            params[12] = posY + (template.getTop() + 1 << 10);
            playAnimation(1, true);
        }
        else if (this.kind == 33) {
            params[0] = data[0];
            playAnimation(params[0], true);
        }
        else if (this.kind == 39) {
            playAnimation(0, false);
        }
        else if (this.kind == 40) {
            params[0] = data[0];
            playAnimation(0, true);
        }
        else if (this.kind == 41) {
            params[0] = -1;
        }
        else if (this.kind == 42) {
            // params[1] is the hidden delay in update steps, drawn from Sprite.randomRange(40,
            // 60). params[2] chooses animation 0 or 1 when it reappears.
            params[1] = Sprite.randomRange(40, 60);
            params[2] = data[0];
            if (params[2] == 0) {
                playAnimation(0, false);
            } else if (params[2] == 1) {
                playAnimation(1, false);
            }
            mode = -1;
        }
        else if (this.kind == 43) {
            // params[0] selects the blocking rule in update(): 1 and 2 block horizontal crossing,
            // 3 and 4 block upward movement.
            params[0] = data[0];
            switch (params[0]) {
                case 1:
                    playAnimation(-1, true);
                    return;
                case 2:
                    playAnimation(2, true);
                    break;
                default:
                    break;
            }
        }
        else if (this.kind == 44) {
            // params[0] is 0 while waiting for the hero and 1 while holding him.
            params[0] = 0;
            direction = data[0];
            playAnimation(0, true);
        }
        else if (this.kind == 45) {
            // params[0]/[1] remember the spawn position. params[2] becomes 1 once it starts
            // moving, and params[3] once the hero has crossed its middle.
            params[0] = posX;
            params[1] = posY;
            params[2] = 0;
            params[3] = 0;
            playAnimation(0, true);
            mode = -10;
        }
        else if (this.kind == 46) {
            // params[0] is the number of hits left before it breaks.
            params[0] = 7;
        }
        else if (this.kind == 47) {
            gravity = GameScreen.fixedY(393216);
            maxFallSpeed = GameScreen.fixedY(262144);
            collisionMask = 7;
            // params[0] is hits left (4). params[1] is the behaviour type, with 0 mapped to 2.
            // Only type 1 gets the attack counter params[3] and threshold params[4]; it starts at
            // 35 of 40, so the first attack needs 6 counted steps.
            params[0] = 4;
            params[1] = data[0];
            if (params[1] == 0) {
                params[1] = 2;
            }
            direction = data[1];
            params[5] = -1;
            params[6] = 3;
            if (params[1] == 1) {
                params[4] = 40;
                params[3] = params[4] - 5;
                return;
            }
        }
        else if (this.kind == 23) {
            // params[0] is the phase. params[1] decides whether, after descending, it waits for
            // the hero (0) or goes straight back to idle.
            params[0] = 0;
            params[1] = data[0];
        }
        else if (kind == 50) {
            // params[0] is the linked slot; params[1] stays 0 until the cursor hits it.
            params[1] = 0;
            params[0] = data[0];
            playAnimation(2, false);
        }
        else if (kind == 49) {
            params[0] = 0;
            playAnimation(0, true);
        }
        else if (this.kind == 56) {
            // params[0] starts at 1; reactToHit() sets it to 4 to open the lane choice.
            params[0] = 1;
            params[1] = data[0];
            playAnimation(9, true);
        }
        else if (kind == 57) {
            playAnimation(6, true);
            mode = 1;
        }
        else if (this.kind == 59) {
            playAnimation(0, false);
            // params[0] is the patrol centre; the guard turns once it is more than three tiles
            // from it.
            params[0] = posX;
            mode = 3;
        }
        else if (this.kind == 60) {
            // params[0] is the phase, [1] the timer, [2] the delay before firing, [3] the stun
            // length, [4] the linked slot, and [5] the action index passed to applyAction, cycling
            // 0, 1, 2.
            playAnimation(0, true);
            params[0] = -1;
            params[1] = 50;
            params[2] = 50;
            params[3] = 150;
            params[5] = 0;
            params[4] = data[0];
            mode = 1;
        }
        else if (this.kind == 61) {
            playAnimation(0, true);
            // params[1]/[2] are the start corner that the loop returns to exactly.
            params[0] = 0;
            params[1] = posX;
            params[2] = posY;
        }
        else if (this.kind == 63) {
            // params[0] is the watched slot, params[2] the slot finished on the third contact, and
            // params[1] a latch so each contact counts once.
            params[0] = data[0];
            params[2] = data[1];
            params[1] = 0;
        }
        else if (kind == 62) {
            gravity = GameScreen.fixedY(393216);
            maxFallSpeed = GameScreen.fixedY(262144);
            collisionMask = 7;
            params[0] = 0;
            mode = 3;
            playAnimation(1, true);
        }
        else if (this.kind == 64) {
            playAnimation(data[0], false);
        }
        else if (this.kind == 65) {
            direction = 0;
            playAnimation(0, true);
        }
        else if (this.kind == 66) {
            playAnimation(10, true);
        }
        else if (this.kind == 67) {
            // Data values 0, 1 and 2 map to animations 3, 2 and 1. Other values leave params[0] at
            // 0 and start no animation.
            if (data[0] == 0) {
                params[0] = 0;
                playAnimation(3, true);
            } else if (data[0] == 1) {
                params[0] = 1;
                playAnimation(2, true);
            } else if (data[0] == 2) {
                params[0] = 2;
                playAnimation(1, true);
            }
        }
        else if (this.kind == 68) {
            params[0] = data[0];
            direction = 1;
            playAnimation(0, false);
        }
        else if (this.kind == 7) {
            params[0] = data[0];
        }
        else if (kind == 69) {
            params[0] = 0;
            playAnimation(0, true);
        }
    }

    // ======== Position helpers ========

    // Set fixed-point position and move the sprite to the pixel position
    public final void setPosition(int x, int y) {
        // Callers that change posX directly, such as platforms carrying the hero, rely on this
        // call or the next update() to move the sprite.
        posX = x;
        posY = y;
        if (sprite != null) {
            // The arithmetic shift floors toward negative infinity, so a position of -1 unit maps
            // to pixel -1, not 0.
            sprite.setOffset(posX >> 10, posY >> 10);
        }
    }

    // Set pixel position, shifted according to the anchor flags
    public final void setPositionAligned(int x, int y, int anchorFlags) {
        // Anchor bit 1 aligns on centerX. Bits 8 and 4 shift by half the width one way or the
        // other, and bits 2, 32 and 16 do the same vertically. For example, centerX 10, width 20
        // and anchor 8 subtract 20. sprite is read without a null check whenever any anchor bit is
        // set.
        if ((anchorFlags & 1) != 0) {
            x -= sprite.centerX;
        } else if ((anchorFlags & 8) != 0) {
            x -= sprite.centerX + (sprite.getWidth() >> 1);
        } else if ((anchorFlags & 4) != 0) {
            x -= sprite.centerX - (sprite.getWidth() >> 1);
        }
        if ((anchorFlags & 2) != 0) {
            y -= sprite.centerY;
        } else if ((anchorFlags & 32) != 0) {
            y -= sprite.centerY + (sprite.getHeight() >> 1);
        } else if ((anchorFlags & 16) != 0) {
            y -= sprite.centerY - (sprite.getHeight() >> 1);
        }
        if (sprite != null) {
            this.sprite.setOffset(x, y);
        }
        // Pixel inputs become fixed point last; for example, x = 30 gives posX = 30720.
        this.posX = x << 10;
        this.posY = y << 10;
    }

    // True once the current animation has finished
    public final boolean isStanding() {
        return Sprite.isAnimDone(sprite.sprite.spriteData);
    }

    /**
     * Compares the animation currently set on the inner sprite, so "state" throughout update()
     * means the animation being played.
     */
    public final boolean hasState(int stateId) {
        if (sprite.sprite.animation == stateId) {
            return true;
        }
        return false;
    }

    // Restart an animation and refresh the collision bounds
    public final void startAnimation(int frameId, boolean loop) {
        // Facing left passes flag 2, the same value update() writes into sprite.transform. Unlike
        // playAnimation, the final argument is true and the bounds are refreshed afterward.
        int flags = 0;
        if (this.direction == 0) flags = 2;
        sprite.setAnimation(frameId, flags, loop, true);
        sprite.updateBounds();
    }

    /**
     * Like startAnimation, but passes false as the last argument and skips updateBounds().
     */
    public final void playAnimation(int frameId, boolean loop) {
        int flags = 0;
        if (this.direction == 0) flags = 2;
        sprite.setAnimation(frameId, flags, loop, false);
    }

    /**
     * One step of length dt. The order is fixed: animation, editor shortcut, steering, position
     * integration, actor then tile collision, velocity integration, then the kind's behaviour.
     * Behaviour therefore sees positions already resolved for this step, and the velocity it sets
     * takes effect on the next one.
     */
    public final void update(int dt) {
        // Re-applied every step, so a direction change made by behaviour shows from the next
        // frame.
        sprite.sprite.transform = this.direction == 0 ? 2 : 0;
        if (this == game.player) {
            // The attack box takes the hero's facing so its swing animations line up with him.
            game.attackBox.direction = this.direction;
        }
        sprite.update(dt, this.kind != -1);
        // Editor mode: move the hero freely with the direction keys
        if (GameScreen.invincible) {
            // Each step moves the hero 10 px (10240) in one direction, with key priority left,
            // right, up, down, and no physics or collision. Every actor returns here while the
            // flag is set, so nothing else moves.
            if (kind == 0 || kind == 30) {
                if (Sprite.isKeyDown(64)) {
                    posX -= 10240;
                } else if (Sprite.isKeyDown(32)) {
                    posX += 10240;
                } else if (Sprite.isKeyDown(256)) {
                    posY -= 10240;
                } else if (Sprite.isKeyDown(128)) {
                    posY += 10240;
                }
                setPosition(posX, posY);
            }
            return;
        }
        // The attack-box kind skips physics and only waits for its animation to end, then hides
        // itself and leaves the game.
        if (kind == 4) {
            if (isStanding()) {
                game.attackBox.sprite.setVisible(false);
                game.removeActor(game.attackBox);
            }
            return;
        }
        // Checkpoint: on first contact with the hero it saves the game state and releases itself
        // permanently, so it fires once.
        if (kind == 21) {
            if (sprite.collidesWith(game.player.sprite)) {
                game.saveState();
                this.release(true);
            }
            return;
        }
        // Gravity replaces any accelY written during the previous step.
        if (gravity != 0) {
            accelY = gravity;
        }

        // Point the accelerations toward the target speeds
        if (velX > maxSpeedX) {
            // Only the sign changes; the magnitude stays. For example, velX 20000 with target 0
            // and accelX 614 becomes -614, so velX decays toward 0 and is clamped there.
            if (accelX > 0) {
                accelX = -accelX;
            }
        } else if (velX < maxSpeedX && accelX < 0) {
            accelX = -accelX;
        }
        if (velY > maxFallSpeed) {
            if (accelY > 0) {
                accelY = -accelY;
            }
        } else if (velY < maxFallSpeed && accelY < 0) {
            accelY = -accelY;
        }

        int stepX;
        // Midpoint integration: the velocity is averaged over the step. With velX 10240, accelX
        // 20480 and dt 50, the term 20480*50/2000 is 512 and (10240+512)*50/1000 is 537 units.
        // Once velX sits at its target the plain product is used.
        if (accelX != 0 && velX != maxSpeedX) {
            stepX = (velX + accelX * dt / 2000) * dt / 1000;
        } else {
            stepX = velX * dt / 1000;
        }
        int slopeAdj;
        // On a slope, moving in the direction that gives a negative quotient lifts the actor by
        // that amount plus one pixel. For example, slope 1 and stepX -2048 raise posY by 3072, so
        // it climbs instead of sinking into the slope.
        if (slope != 0 && (slopeAdj = stepX / slope) < 0) {
            posY += slopeAdj - 1024;
        }

        // The previous position is taken after the lift, so the lift does not count as movement
        // for the row checks.
        prevY = posY;
        prevX = posX;
        posX += stepX;

        if (accelY != 0 && velY != maxFallSpeed) {
            posY += (velY + accelY * dt / 2000) * dt / 1000;
        } else {
            posY += velY * dt / 1000;
        }

        // Both flags are rebuilt from scratch by the collision passes below.
        grounded = false;
        moved = false;

        if (collisionMask != 0) {
            boolean checkHoriz = (collisionMask & 1) != 0;
            boolean checkVert = (collisionMask & 2) != 0;
            boolean checkStand = (collisionMask & 4) != 0 || checkVert;

            // The sprite must sit at the tentative position so the collidesWith tests below use
            // the moved bounds.
            setPosition(posX, posY);

            // The hero can stand on other actors
            if (checkStand && this == game.player) {
                // The hero's bounds bottom before the move, in fixed point. It decides whether he
                // was above another actor's top edge.
                int bottomY = prevY + (this.sprite.getTop() + this.sprite.getBoundsHeight() << 10);
                // Cleared every step. Only the kind 6 branch for animations other than 1 sets it,
                // and the hero behaviour then forces the walk animation facing right.
                params[5] = 0;
                // Walks visible actors from last to first. The first flat actor landed on ends the
                // scan with break, while kind 6 contacts let the scan continue.
                int i = game.visibleActors.size() - 1;
                while (i >= 0) {
                    Actor actor = (Actor) game.visibleActors.elementAt(i);
                    if (checkVert) {
                        if (actor != this && actor.kind == 6) {
                            // Sloped platform
                            if (!this.sprite.collidesWith(actor.sprite)) {
                                i--;
                                continue;
                            }
                            // Animation 1 is a surface that descends to the right: sweep shrinks
                            // as the hero moves right. For example, with left edge 0, width 40 px
                            // and height 20 px (20480), at 10 px in the sweep is 20480 - 5120 =
                            // 15360.
                            if (actor.hasState(1)) {
                                int slopeLeft = actor.posX + (actor.sprite.getLeft() << 10);
                                int slopeWidth = actor.sprite.getBoundsWidth();
                                int slopeHeight = actor.sprite.getBoundsHeight() << 10;
                                // The long cast avoids int overflow: a 100 px offset (102400)
                                // times a 64 px height (65536) is already 6710886400 before
                                // scaling.
                                int sweep = (int) (slopeHeight - ((long) (posX - slopeLeft) * slopeHeight / slopeWidth >> 10));
                                // This Y puts the hero's bounds bottom on the line, raised by 5 px
                                // (0x1400).
                                int slopeY = actor.posY + sweep - 0x1400 + (actor.sprite.getTop() - (this.sprite.getTop() + this.sprite.getBoundsHeight()) << 10);
                                // Snaps only within 10 px (0x2800) either way; Math.max keeps posY
                                // no smaller than the platform's top-edge coordinate.
                                if (Math.abs(posY - slopeY) < 0x2800) {
                                    posY = Math.max(slopeY, actor.posY + (actor.sprite.getTop() << 10));
                                    // Carries the hero by the platform's own movement this step.
                                    posX += actor.posX - actor.prevX;
                                    velY = 0;
                                    grounded = true;
                                    moved = true;
                                }
                            } else {
                                // In any other animation the surface rises to the right. The hero
                                // snaps only if his old bottom was above the line and the line is
                                // under 10 px below him. He then gets a rightward drive, and any
                                // leftward speed is cancelled.
                                int slopeLeft = actor.posX + (actor.sprite.getLeft() << 10);
                                int slopeWidth = actor.sprite.getBoundsWidth();
                                int slopeHeight = actor.sprite.getBoundsHeight() << 10;
                                int sweep = (int) ((long) (posX - slopeLeft) * slopeHeight / slopeWidth >> 10);
                                int slopeY = actor.posY + sweep - 0x1400 + (actor.sprite.getTop() - (this.sprite.getTop() + this.sprite.getBoundsHeight()) << 10);
                                if (bottomY < slopeY && slopeY - posY < 0x2800) {
                                    posY = slopeY;
                                    posX += actor.posX - actor.prevX;
                                    velY = 0;
                                    grounded = true;
                                    moved = true;
                                    accelX = GameScreen.fixedX(614400);
                                    maxSpeedX = GameScreen.fixedX(204800);
                                    params[5] = 1;
                                    if (velX < 0) velX = 0;
                                }
                            }
                        } else if (actor != this && bottomY <= actor.prevY + (actor.sprite.getTop() << 10))
                        {
                            // A flat actor counts only when the hero's old bottom was at or above
                            // its old top, so walking into its side does not lift him onto it.
                            if (!this.sprite.collidesWith(actor.sprite))
                            {
                                i--;
                                continue;
                            }

                            // posY is the sprite origin, so the hero's top offset and bounds
                            // height are subtracted from the other actor's top edge.
                            posY = actor.posY + (actor.sprite.getTop() - (this.sprite.getTop() + this.sprite.getBoundsHeight()) << 10);
                            velY = 0;
                            posX += actor.posX - actor.prevX;
                            grounded = true;
                            moved = true;
                            break;
                        }
                    }
                    i--;
                }
            }

            // Tile collision
            int heightPx = this.sprite.getTop() + this.sprite.getBoundsHeight();
            // The -1 before shifting makes a bottom edge lying exactly on a tile boundary belong
            // to the row above. With tileHeight 16 and a bounds bottom at 32 px, the pixel is 31,
            // row 1, so resting on row 2 is not a penetration.
            int prevBottomRow = (prevY - 1 >> 10) + heightPx;
            prevBottomRow /= game.tileHeight;
            int bottomY = (posY - 1 >> 10) + heightPx;
            int bottomRow = bottomY / game.tileHeight;
            int topPrev = ((prevY >> 10) + this.sprite.getTop()) / game.tileHeight;
            int topCurrent = ((posY >> 10) + this.sprite.getTop()) / game.tileHeight;
            int left = this.sprite.getLeft();
            int width = this.sprite.getBoundsWidth();
            int leftX = (posX >> 10) + left;
            int rightX = leftX + width;
            int leftTile = leftX / game.tileWidth;
            // Integer division truncates toward zero, so a left edge at -5 px would give column 0;
            // subtracting one puts it in column -1.
            if (leftX < 0) {
                leftTile -= 1;
            }
            int rightTile = rightX / game.tileWidth;

            checkHorizontalCollision:
            {
                // Only the rows spanned before the vertical move are scanned, so the horizontal
                // check uses the old height band.
                if (checkHoriz) {
                    if (posX > prevX) {
                        for (int row = topPrev; row <= prevBottomRow; row++) {
                            if (!game.isWalkable(game.tileAt(rightTile, row), 0)) {
                                // Clamps the right bounds edge to one pixel left of the blocking
                                // tile. With tileWidth 16, rightTile 5, width 20 and left 2:
                                // rightX is 79 and posX is (58 << 10) - 1 = 59391. Zeroing
                                // maxSpeedX stops acceleration pushing into the wall, and
                                // rightTile is updated for the floor pass.
                                rightX = rightTile * game.tileWidth - 1;
                                rightTile--;
                                posX = (rightX - width - left + 1 << 10) - 1;
                                velX = 0;
                                maxSpeedX = 0;
                                break checkHorizontalCollision;
                            }
                        }
                    }
                    else if (posX < prevX) {
                        for (int row = topPrev; row <= prevBottomRow; row++) {
                            if (!game.isWalkable(game.tileAt(leftTile, row), 0)) {
                                // Puts the left edge at the start of the column after the wall.
                                // For example, leftTile 3 with tileWidth 16 gives leftX 64 and
                                // posX (64 - left) << 10.
                                leftX = (leftTile + 1) * game.tileWidth;
                                leftTile++;
                                posX = leftX - left << 10;
                                velX = 0;
                                maxSpeedX = 0;
                                break checkHorizontalCollision;
                            }
                        }
                    }
                }
            }
            // Floor / slope collision
            if (checkStand && bottomY < game.mapPixelHeight) {
                // Skipped once the bottom is below the map's pixel height, so an actor falling off
                // the map stops colliding.
                int standSlopeSlope = 0;
                int standSlopeTileX = 0;
                int standSlopeTileY = 0;
                int standSlopeEdgeX = 0;
                int standSlopeHeight = 1;
                int leftNow = game.tileAt(leftTile, bottomRow);
                int rightNow = game.tileAt(rightTile, bottomRow);
                int leftPrev = game.tileAt(leftTile, prevBottomRow);
                int rightPrev = game.tileAt(rightTile, prevBottomRow);
                // A slope is recognised by tile value 2: 1 under the left foot or -1 under the
                // right foot, with the previous row tested before the current one. Value 3 divides
                // the horizontal distance, so larger values give flatter slopes.
                if (game.tileValue(leftPrev, 2) == 1) {
                    standSlopeTileX = leftTile + 1;
                    standSlopeTileY = prevBottomRow + 1;
                    standSlopeSlope = game.tileValue(leftPrev, 2);
                    standSlopeHeight = game.tileValue(leftPrev, 3);
                    standSlopeEdgeX = leftX;
                } else if (game.tileValue(leftNow, 2) == 1) {
                    standSlopeTileX = leftTile + 1;
                    standSlopeTileY = bottomRow + 1;
                    standSlopeSlope = game.tileValue(leftNow, 2);
                    standSlopeHeight = game.tileValue(leftNow, 3);
                    standSlopeEdgeX = leftX;
                } else if (game.tileValue(rightPrev, 2) == -1) {
                    standSlopeTileX = rightTile;
                    standSlopeTileY = prevBottomRow + 1;
                    standSlopeSlope = game.tileValue(rightPrev, 2);
                    standSlopeHeight = game.tileValue(rightPrev, 3);
                    standSlopeEdgeX = rightX;
                } else if (game.tileValue(rightNow, 2) == -1) {
                    standSlopeTileX = rightTile;
                    standSlopeTileY = bottomRow + 1;
                    standSlopeSlope = game.tileValue(rightNow, 2);
                    standSlopeHeight = game.tileValue(rightNow, 3);
                    standSlopeEdgeX = rightX;
                }
                if (standSlopeSlope != 0) {
                    slope = 0;
                    int tileEdgeX = standSlopeTileX * game.tileWidth;
                    // The surface line is y = edgeX / (slope*height) + relativeY. With tileWidth
                    // and tileHeight 16, slope 1, height 1, leftTile 3, bottomRow 5 and leftX 52:
                    // tileEdgeX is 64, relativeY is 96 - 64 = 32, and the line sits at 84, which
                    // is 12 px above the tile's bottom.
                    int relativeY = standSlopeTileY * game.tileHeight - tileEdgeX / (standSlopeSlope * standSlopeHeight);
                    int slopeLinearFnY = standSlopeEdgeX / (standSlopeSlope * standSlopeHeight) + relativeY;

                    // Snaps only when the bottom has reached or passed the line, so an actor
                    // jumping up through a slope is not pulled down.
                    if (bottomY >= slopeLinearFnY) {
                        posY = slopeLinearFnY - heightPx << 10;
                        grounded = true;
                        velY = 0;
                        slope = standSlopeSlope;
                    }
                } else {
                    // The bottom crossed into a new row while falling. Landing puts the bounds
                    // bottom on that row's top: with tileHeight 16, bottomRow 6 and heightPx 30,
                    // posY is (96 - 30) << 10 = 67584.
                    if (prevBottomRow < bottomRow) {
                        // Actors with platform collision only land on one-way platform tiles
                        if (checkVert) {
                            if (game.isWalkable(leftNow, 1)) {
                                posY = bottomRow * game.tileHeight - heightPx << 10;
                                velY = 0;
                                grounded = true;
                            } else if (game.isWalkable(rightNow, 1)) {
                                posY = bottomRow * game.tileHeight - heightPx << 10;
                                velY = 0;
                                grounded = true;
                            }
                        } else if (!game.isWalkable(leftNow, 0)) {
                            // Without the platform bit, any non-walkable tile under either foot is
                            // floor.
                            posY = bottomRow * game.tileHeight - heightPx << 10;
                            velY = 0;
                            grounded = true;
                        } else if (!game.isWalkable(rightNow, 0)) {
                            posY = bottomRow * game.tileHeight - heightPx << 10;
                            velY = 0;
                            grounded = true;
                        }
                    } else if (topPrev > topCurrent) {
                        // Head hits the ceiling
                        if (!game.isWalkable(game.tileAt(leftTile, topCurrent), 0)) {
                            // Moves the bounds top to the row below the ceiling tile and stops
                            // upward motion.
                            posY = (topCurrent + 1) * game.tileHeight - this.sprite.getTop() << 10;
                            velY = 0;
                        } else if (!game.isWalkable(game.tileAt(rightTile, topCurrent), 0)) {
                            posY = (topCurrent + 1) * game.tileHeight - this.sprite.getTop() << 10;
                            velY = 0;
                        }
                    }
                    // Leaving flat ground clears slope, so the next step applies no lift.
                    slope = 0;
                }
            }
        }

        // Places the sprite after all corrections.
        setPosition(posX, posY);

        // Velocity is updated after the move and clamped once it passes the target in the
        // acceleration's direction. This step's displacement used the old velocity plus the
        // midpoint term.
        if (accelY != 0) {
            velY += accelY * dt / 1000;
            if (accelY > 0 && velY >= maxFallSpeed || accelY < 0 && velY <= maxFallSpeed) {
                velY = maxFallSpeed;
            }
        }
        if (accelX != 0) {
            velX += accelX * dt / 1000;
            if (accelX > 0 && velX >= maxSpeedX || accelX < 0 && velX <= maxSpeedX) {
                velX = maxSpeedX;
            }
        }

        // Hero
        if (kind == 0) {
            // Fell out of the map
            if ((posY >> 10) > game.cameraMinY + game.cameraRangeY) {
                // Below the camera range, params[15] counts down to setState(2). If no death
                // countdown is running, it is still at -1 from the constructor, so the first
                // decrement already ends play.
                if (--params[15] <= 0) {
                    game.setState(2);
                    game.attackBox.sprite.setVisible(false);
                    game.attackBox.release(false);
                }
                return;
            }
            // Animation 28 is the hurt sequence that spikes and the kind 38 boss start. The hero
            // is held still, and params[20] counts down only after the animation has ended.
            if (hasState(28)) {
                velX = 0;
                accelX = 0;
                if (isStanding() && --params[20] <= 0) {
                    game.setState(3);
                }
                return;
            }
            // Animations 14 and 33 are the death plays. While either runs, all input handling is
            // skipped and the freeze-and-countdown code at the end of this branch runs instead.
            if (!hasState(14) && !hasState(33)) {
                // Out of health: drop through everything
                if (params[6] <= 0) {
                    // collisionMask 0 lets him fall through everything. params[11] = -1 stops
                    // further hits and the blink, and params[15] gives 20 steps after the
                    // animation before setState(2).
                    collisionMask = 0;
                    velY = 40960;
                    playAnimation(14, false);
                    params[11] = -1;
                    params[15] = 20;
                    Sprite.playSound(184549810, false);
                    return;
                }
                // Deadly tile under the feet
                int bottomTileRow = ((posY >> 10) + this.sprite.getTop() + this.sprite.getBoundsHeight()) / game.tileHeight;
                // A tile of walkable type 4 under the front foot sets health to 0, so the death
                // branch above runs on the next step.
                int frontTileCol = ((posX >> 10) + this.sprite.getLeft() + this.sprite.getBoundsWidth()) / game.tileHeight;
                if (game.isWalkable(game.tileAt(frontTileCol, bottomTileRow), 4)) {
                    params[6] = 0;
                    velY = 40960;
                    return;
                }
                // Invulnerability countdown after a hit
                if (params[11] != 0 && params[11] != -1 && --params[9] < 0) {
                    params[11] = 0;
                }
                // While the landing animation 26 plays, all input waits until it has finished.
                if (!hasState(26) || isStanding()) {
                    if (hasState(25) && isStanding()) {
                        params[8] = 0;
                    } else if (hasState(30) && isStanding()) {
                        playAnimation(1, false);
                    } else if (hasState(1) && isStanding()) {
                        playAnimation(15, false);
                    }

                    // Standing on a rising kind 6 platform overrides input: he faces right in the
                    // looping animation 4.
                    if (params[5] != 0) {
                        direction = 1;
                        playAnimation(4, true);
                        return;
                    }
                    if (hasState(4)) {
                        playAnimation(42, false);
                    } else if (hasState(21) && !grounded) {
                        if (isStanding()) {
                            playAnimation(15, false);
                        }
                        return;
                    }

                    // params[8] 2 means another actor holds the hero. In that state only two
                    // things happen: animation 22 returns to idle when it ends, and holding attack
                    // in animation 24 counts params[16] until it passes params[17]. He then plays
                    // 25 and fireWeapon(0, 0, -1) is called.
                    if (params[8] == 2) {
                        if (hasState(22) && isStanding()) {
                            playAnimation(0, false);
                            return;
                        }
                        if (hasState(24) && testBits(Sprite.keysDown, 0x8010)) {
                            params[16]++;
                            if (params[16] > params[17]) {
                                playAnimation(25, false);
                                game.fireWeapon(0, 0, -1);
                            }
                        }
                        return;
                    }

                    // Scripted input overrides the keys
                    int effectiveInput = 0;
                    // Input priority: raw bits in params[14], then walking to column params[12],
                    // then falling to row params[13], then the live keys if input is allowed. For
                    // example, target column 10 with the centre at 150 px and tileWidth 16 gives
                    // 10 - 9 = 1, which becomes the right bit 0x20.
                    if (params[14] != 0) {
                        effectiveInput = params[14];
                    } else if (params[12] >= 0) {
                        int diff = params[12] - sprite.getCenterX() / game.tileWidth;
                        if (diff > 0) {
                            effectiveInput = 0x20;
                        } else if (diff < 0) {
                            effectiveInput = 0x40;
                        } else {
                            params[12] = -1;
                        }
                    } else if (params[13] >= 0) {
                        // The row target yields the up bit only while falling and still above the
                        // target row. Once at or below it, the target clears.
                        int dy = params[13] - sprite.getCenterY() / game.tileHeight;
                        if (dy < 0 && velY > 0) {
                            effectiveInput = 0x100;
                        } else if (dy >= 0) {
                            params[13] = -1;
                        }
                    } else if (game.inputAllowed) {
                        // Held keys plus the single-press bits of four keys, so a tap of those
                        // registers for one step even if already released.
                        effectiveInput = Sprite.keysDown | Sprite.keysPressed & 0x10 | Sprite.keysPressed & 0x100 | Sprite.keysPressed & 0x80000 | Sprite.keysPressed & 0x20000;
                    }
                    // Animation 42 masks out both walk bits.
                    if (hasState(42)) {
                        effectiveInput &= ~0x60;
                    }
                    // Horizontal drive is rebuilt from input every step; with no direction key on
                    // the ground, the hero stops dead.
                    accelX = 0;
                    maxSpeedX = 0;

                    // Walking works only in free mode (params[8] 0). Reversing on the ground
                    // zeroes the opposing speed, so the turn is instant.
                    if (testBits(effectiveInput, 0x40)) {
                        if (params[8] == 0) {
                            accelX = -GameScreen.fixedX(614400);
                            maxSpeedX = -GameScreen.fixedX(81920);
                            if (grounded && velX > 0) velX = 0;
                            direction = 0;
                        }
                    } else if (testBits(effectiveInput, 0x20)) {
                        if (params[8] == 0) {
                            accelX = GameScreen.fixedX(614400);
                            maxSpeedX = GameScreen.fixedX(81920);
                            if (grounded && velX < 0) velX = 0;
                            direction = 1;
                        }
                    } else if (grounded) {
                        velX = 0;
                        accelX = 0;
                        maxSpeedX = 0;
                    }
                    // Platform collision is switched back on every step; the drop-through below
                    // clears it again, only for the next physics pass.
                    collisionMask |= 2;

                    // 655616 is 0x100 | 0x20000 | 0x80000: the plain jump bit plus two bits that
                    // also steer left (0x80000) or right (0x20000) while airborne.
                    if (testBits(effectiveInput, 655616)) {
                        // Jump, or steer in the air
                        if (params[8] == 0) {
                            if (grounded) {
                                grounded = false;
                                // grounded is cleared at once, so the checks later in this step
                                // treat the hero as airborne.
                                velY = -GameScreen.fixedY(215040);
                                playAnimation(1, false);
                            } else if (testBits(effectiveInput, 0x80000)) {
                                accelX = -GameScreen.fixedX(614400);
                                maxSpeedX = -GameScreen.fixedX(81920);
                                direction = 0;
                            } else if (testBits(effectiveInput, 0x20000)) {
                                accelX = GameScreen.fixedX(614400);
                                maxSpeedX = GameScreen.fixedX(81920);
                                direction = 1;
                            }
                        }
                    } else if (testBits(effectiveInput, 0x8010) && velX == 0) {
                        // Holding attack charges a strong attack; pressing again during a combo chains it
                        if (params[8] == 0 && grounded) {
                            // The timer starts only on a fresh press and then runs while the key
                            // is held. With dt 50, it goes from -1 and reaches 500 on the eleventh
                            // step, which switches to charge animation 8.
                            if (testBits(Sprite.keysPressed, 0x8010) || params[0] != -1) {
                                params[0] += dt;
                            }
                            if (params[0] >= params[4]) {
                                params[8] = 4;
                                playAnimation(8, false);
                            }
                        }
                        // A new press during a combo hit queues the next hit, provided the current
                        // animation is still comboStates[params[3]] and the next index stays under
                        // params[2]. For example, params[3] 0 while animation 5 plays becomes 1,
                        // and the end-of-hit code then plays animation 6.
                        if ((testBits(Sprite.keysPressed, 16) | testBits(Sprite.keysPressed, 32768)) && params[8] == 3 && !hasState(10)) {
                            int comboState = params[3] + 1;
                            if (comboState < params[2] && hasState(comboStates[comboState - 1])) {
                                params[3] = comboState;
                            }
                        }
                    } else if (matchBits(Sprite.keysReleased, 0x8010) && game.inputAllowed) {
                        // Attack key released: start a combo hit or the charged attack
                        if (grounded && !GameScreen.suppressInput) {
                            // A tap (timer running, not charged) starts combo hit params[3] + 1
                            // and places the attack box at the hero's sprite. A release after
                            // charging plays the swing 10 with box animation 5 instead. With the
                            // timer at -1, nothing starts.
                            if (params[8] == 0 && params[0] != -1) {
                                params[0] = -1;
                                params[8] = 3;
                                params[3]++;
                                playAnimation(comboStates[params[3]], false);
                                game.attackBox.setPositionAligned(sprite.x, sprite.y, 0);
                                game.attackBox.startAnimation(comboBoxStates[params[3]], false);
                                game.attackBox.sprite.setVisible(true);
                                game.addActor(game.attackBox);
                            } else if (params[8] == 4) {
                                params[0] = -1;
                                params[8] = 3;
                                playAnimation(10, false);
                                game.attackBox.setPositionAligned(sprite.x, sprite.y, 0);
                                game.attackBox.startAnimation(5, false);
                                game.attackBox.sprite.setVisible(true);
                                game.addActor(game.attackBox);
                            }
                        }
                    } else if (game.mapLocked && testBits(effectiveInput, 0x80)) {
                        // clearInput() consumes the key, and the platform bit is cleared only when
                        // idle on the ground, so the next physics pass ignores platforms.
                        Sprite.clearInput();
                        if (params[8] == 0 && grounded) {
                            // Drop through platforms
                            collisionMask &= ~2;
                            grounded = false;
                            playAnimation(15, false);
                        }
                    }

                    // Mode 1 loops the hanging animation 12, mode 4 moves from charge-up 8 to the
                    // held charge 9, and mode 3 advances the combo as each hit ends.
                    if (params[8] != 0) {
                        if (params[8] == 1) {
                            playAnimation(12, false);
                            return;
                        }
                        if (params[8] == 4) {
                            if (isStanding() && hasState(8)) {
                                playAnimation(9, true);
                                return;
                            }
                        } else if (params[8] == 3 && isStanding()) {
                            // The charged swing (10) ends the whole attack: the timers reset, free
                            // mode returns and the box is removed.
                            if (hasState(10)) {
                                params[0] = -1;
                                params[3] = -1;
                                params[8] = 0;
                                game.attackBox.sprite.setVisible(false);
                                game.attackBox.release(false);
                                return;
                            }
                            if (hasState(8)) {
                                playAnimation(9, false);
                                return;
                            }
                            // If the finished animation is still the current combo entry, no
                            // follow-up was queued, so the combo ends. Otherwise the queued hit
                            // starts here with a fresh box animation.
                            if (hasState(comboStates[params[3]])) {
                                params[3] = -1;
                                params[8] = 0;
                                game.attackBox.sprite.setVisible(false);
                                game.attackBox.release(false);
                                return;
                            }
                            playAnimation(comboStates[params[3]], false);
                            game.attackBox.setPositionAligned(sprite.x, sprite.y, 0);
                            game.attackBox.startAnimation(comboBoxStates[params[3]], false);
                            game.attackBox.sprite.setVisible(true);
                            game.addActor(game.attackBox);
                            return;
                        }
                    } else {
                        if (grounded) {
                            // Landing after a bounce
                            if (params[18] != -100) {
                                // Resets the flag, freezes all motion and disables input. Input
                                // returns when animation 26 ends, a few lines below.
                                params[18] = -100;
                                startAnimation(26, false);
                                accelX = 0;
                                accelY = 0;
                                velX = 0;
                                velY = 0;
                                game.inputAllowed = false;
                                return;
                            }
                            // Airborne poses (1, 15, 42) turn into landing animation 2 with
                            // refreshed bounds. Other states pick walk 3 or idle 0 from accelX.
                            if (!hasState(1) && !hasState(15) && !hasState(42)) {
                                if (hasState(26)) {
                                    if (!isStanding()) {
                                        return;
                                    }
                                    game.inputAllowed = true;
                                }
                                // The landing animation pins the hero in place until it finishes.
                                if (hasState(2) && !isStanding()) {
                                    accelX = 0;
                                    velX = 0;
                                    return;
                                }
                                if (accelX != 0) {
                                    playAnimation(3, true);
                                    return;
                                }
                                playAnimation(0, true);
                                return;
                            }
                            startAnimation(2, false);
                            return;
                        }
                        // Animation 20, the launch out of kind 15, keeps no horizontal drive while
                        // airborne.
                        if (hasState(20)) {
                            accelX = 0;
                        }
                    }
                }
                return;
            }
            // Reached only during death animations 14 and 33. The hero is frozen, and after the
            // animation params[15] counts down to setState(2), which also releases the attack box.
            velX = 0;
            accelX = 0;
            if (isStanding() && --params[15] <= 0) {
                game.setState(2);
                game.attackBox.sprite.setVisible(false);
                game.attackBox.release(false);
            }
            return;
        }
        // Alternate hero
        if (kind == 30) {
            // Same structure as kind 0 with its own animation ids: 38 for spikes, 29 and 33 for
            // death and 36 for the intro walk. This hero has no attacks, so mode 2 only waits for
            // animation 7.
            if ((posY >> 10) > game.cameraMinY + game.cameraRangeY) {
                if (--params[15] <= 0) {
                    game.setState(2);
                    game.attackBox.sprite.setVisible(false);
                    game.attackBox.release(false);
                }
                return;
            }
            if (!hasState(33) && !hasState(29)) {
                if (hasState(38)) {
                    velX = 0;
                    accelX = 0;
                    if (isStanding() && --params[20] <= 0) {
                        game.setState(3);
                    }
                    return;
                }
                if (params[6] <= 0) {
                    params[11] = -1;
                    playAnimation(33, false);
                    params[15] = 20;
                    Sprite.playSound(184549810, false);
                    return;
                }
                // The intro walk drives the hero right until animation 36 ends, then stops him.
                if (hasState(36)) {
                    if (!isStanding()) {
                        accelX = GameScreen.fixedX(614400);
                        maxSpeedX = GameScreen.fixedX(81920);
                        return;
                    }
                    velX = 0;
                    accelX = 0;
                }
                int bottomTileRow = ((posY >> 10) + this.sprite.getTop() + this.sprite.getBoundsHeight()) / game.tileHeight;
                int frontTileCol = ((posX >> 10) + this.sprite.getLeft() + this.sprite.getBoundsWidth()) / game.tileHeight;
                if (game.isWalkable(game.tileAt(frontTileCol, bottomTileRow), 4)) {
                    playAnimation(29, false);
                    params[15] = 20;
                    Sprite.playSound(184549810, false);
                    params[6] = 0;
                    velY = 40960;
                    return;
                }
                if (params[11] != 0 && params[11] != -1 && --params[9] < 0) {
                    params[11] = 0;
                }
                // Held by another actor: when animation 7 ends he returns to idle in free mode.
                if (params[8] == 2) {
                    if (hasState(7) && isStanding()) {
                        playAnimation(1, false);
                        params[8] = 0;
                    }
                    return;
                }
                int effectiveInput = 0;
                if (params[14] != 0) {
                    effectiveInput = params[14];
                } else if (params[12] >= 0) {
                    int diff = params[12] - sprite.getCenterX() / game.tileWidth;
                    if (diff > 0) {
                        effectiveInput = 0x20;
                    } else if (diff < 0) {
                        effectiveInput = 0x40;
                    } else {
                        params[12] = -1;
                    }
                } else if (params[13] >= 0) {
                    int dy = params[13] - sprite.getCenterY() / game.tileHeight;
                    if (dy < 0 && velY > 0) {
                        effectiveInput = 0x100;
                    } else if (dy >= 0) {
                        params[13] = -1;
                    }
                } else if (game.inputAllowed) {
                    effectiveInput = Sprite.keysDown | Sprite.keysPressed & 0x10 | Sprite.keysPressed & 0x100 | Sprite.keysPressed & 0x80000 | Sprite.keysPressed & 0x20000;
                }
                accelX = 0;
                maxSpeedX = 0;
                if (testBits(effectiveInput, 0x40)) {
                    if (params[8] == 0) {
                        accelX = -GameScreen.fixedX(614400);
                        maxSpeedX = -GameScreen.fixedX(81920);
                        direction = 0;
                    }
                } else if (testBits(effectiveInput, 0x20)) {
                    if (params[8] == 0) {
                        accelX = GameScreen.fixedX(614400);
                        maxSpeedX = GameScreen.fixedX(81920);
                        direction = 1;
                    }
                } else if (grounded) {
                    velX = 0;
                    accelX = 0;
                    maxSpeedX = 0;
                }
                collisionMask |= 2;

                // Jump and air steering use the same combined mask as kind 0 but only in free
                // mode.
                if (testBits(effectiveInput, 655616) && params[8] == 0) {
                    if (grounded) {
                        grounded = false;
                        velY = -GameScreen.fixedY(215040);
                        playAnimation(2, false);
                    } else if (testBits(effectiveInput, 0x80000)) {
                        accelX = -GameScreen.fixedX(614400);
                        maxSpeedX = -GameScreen.fixedX(81920);
                        direction = 0;
                    } else if (testBits(effectiveInput, 0x20000)) {
                        accelX = GameScreen.fixedX(614400);
                        maxSpeedX = GameScreen.fixedX(81920);
                        direction = 1;
                    }
                }

                // Grounded: landing 10 restores input and idles, and jump 2 becomes landing 3,
                // which pins him until it ends. Otherwise walk 0 or idle 1 follows from accelX.
                if (params[8] == 0) {
                    if (grounded) {
                        if (hasState(10)) {
                            game.inputAllowed = true;
                            playAnimation(1, true);
                            return;
                        }
                        if (hasState(2)) {
                            startAnimation(3, false);
                            return;
                        }
                        if (hasState(3) && !isStanding()) {
                            accelX = 0;
                            velX = 0;
                            return;
                        }
                        if (accelX != 0) {
                            playAnimation(0, true);
                            return;
                        }
                        playAnimation(1, true);
                        return;
                    }
                    // Falling animation 9 changes to the loop 10 once it ends.
                    if (isStanding() && hasState(9)) {
                        playAnimation(10, true);
                    }
                }
                return;
            }
            velX = 0;
            accelX = 0;
            if (isStanding() && --params[15] <= 0) {
                game.setState(2);
                game.attackBox.sprite.setVisible(false);
                game.attackBox.release(false);
            }
            return;
        }
        // Bouncing platform
        if (kind == 1) {
            Actor player = game.player;
            // Triggers only on a falling hero while its own animation is 0. He is set on its top,
            // carried by its motion and launched up and to the right, and params[18] = 1 schedules
            // the landing sequence.
            if (player.prevY < player.posY && sprite.collidesWith(player.sprite) && hasState(0)) {
                player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                player.posX += posX - prevX;
                player.velY = -GameScreen.fixedY(307200);
                player.velX = GameScreen.fixedX(81920);
                player.direction = 1;
                player.playAnimation(1, false);
                playAnimation(1, false);
                player.params[18] = 1;
                return;
            }
            if (isStanding()) {
                playAnimation(0, true);
            }
            return;
        }
        // Spring
        if (kind == 2) {
            Actor player = game.player;
            // Unlike kind 1 it works in any animation and launches straight up with more speed;
            // input is also re-enabled.
            if (player.prevY < player.posY && sprite.collidesWith(player.sprite)) {
                player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                player.posX += posX - prevX;
                player.velY = -GameScreen.fixedY(368640);
                player.playAnimation(30, false);
                playAnimation(2 + params[0], false);
                player.params[18] = 1;
                game.inputAllowed = true;
                Sprite.playSound(218104230, false);
                return;
            }
            if (isStanding()) {
                playAnimation(params[0], false);
            }
            return;
        }
        // Hanging grip: the hero hangs on it until a direction key is pressed
        if (kind == 3) {
            Actor player = game.player;
            // params[1] 1 means the hero hangs. Each step he is pinned centred under it, one pixel
            // higher than at the grab, with zero velocity.
            if (params[2] == 0) {
                if (params[1] == 1) {
                    player.posX = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) - (player.sprite.getLeft() + (player.sprite.getBoundsWidth() >> 1)) << 10);
                    player.posY = posY + (sprite.getTop() + sprite.getBoundsHeight() - player.sprite.getTop() - 1 << 10);
                    player.velX = 0;
                    player.velY = 0;
                    // The two left keys are checked first. A press of either side lets go with a
                    // diagonal leap that way, returns him to free mode and clears the camera
                    // target.
                    if (!Sprite.isKeyPressed(64) && !Sprite.isKeyPressed(524288)) {
                        if (Sprite.isKeyPressed(32) || Sprite.isKeyPressed(131072)) {
                            params[1] = 0;
                            player.params[8] = 0;
                            player.direction = 1;
                            player.playAnimation(30, false);
                            player.velX = GameScreen.fixedX(204800);
                            player.velY = -GameScreen.fixedY(204800);
                            game.targetX = -1;
                        }
                    } else {
                        params[1] = 0;
                        player.params[8] = 0;
                        player.direction = 0;
                        player.playAnimation(30, false);
                        player.velX = -GameScreen.fixedX(204800);
                        player.velY = -GameScreen.fixedY(204800);
                        game.targetX = -1;
                    }
                    prevX = player.posX;
                    player.params[18] = 1;
                    return;
                }
                // params[0] latches after a grab, so the grip does not catch him again until he
                // lands or enters mode 5.
                if (params[0] == 0 && sprite.collidesWith(player.sprite)) {
                    params[1] = 1;
                    params[0] = 1;
                    player.params[8] = 1;
                    player.playAnimation(12, false);
                    player.posX = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) - (player.sprite.getLeft() + (player.sprite.getBoundsWidth() >> 1)) << 10);
                    player.posY = posY + (sprite.getTop() + sprite.getBoundsHeight() - player.sprite.getTop() << 10);
                    player.velX = 0;
                    player.velY = 0;
                    player.accelX = 0;
                    player.accelY = 0;
                    // The camera targets the grip while he hangs.
                    game.targetX = posX >> 10;
                    game.targetY = posY >> 10;
                    return;
                }
                if (player.grounded || player.params[8] == 5) {
                    params[0] = 0;
                    return;
                }
            } else if (hasState(2) && isStanding()) {
                // Once the animation 2 started by reactToHit() ends, the grip becomes active.
                params[2] = 0;
                playAnimation(0, true);
            }
            return;
        }
        // Breakable block
        if (kind == 5) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            // Breaks only from the charged swing (animation 10) during an attack with the box
            // visible, or when the hero touches it in animation 21, the kind 16 launch.
            if (player.params[8] == 3 && sprite.collidesWith(attackBox.sprite) && attackBox.sprite.isVisible() && hasState(0)) {
                if (player.hasState(10)) {
                    playAnimation(1, false);
                    return;
                }
            } else {
                if (player.hasState(21) && sprite.collidesWith(player.sprite) && hasState(0)) {
                    playAnimation(1, false);
                    return;
                }
                // An intact block otherwise acts as a wall: the hero is pushed out on the side he
                // came from and loses horizontal drive.
                if (hasState(0) && sprite.collidesWith(player.sprite)) {
                    if (player.posX < posX) {
                        player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10);
                    } else {
                        player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() << 10);
                    }
                    player.velX = 0;
                    player.accelX = 0;
                    return;
                }
                // Released permanently once the break animation has finished.
                if (hasState(1) && isStanding()) {
                    release(true);
                }
            }
            return;
        }
        // Pump: the hero fills a gauge by tapping the action key
        if (kind == 11) {
            Actor player = game.player;
            Actor linked;
            // Active only while the linked actor exists and is not yet done: for kind 0 it must
            // not be in animation 1, and for kind 30 it must be hidden.
            if ((linked = game.findBulletBySlot(params[1])) != null && (player.kind != 0 || !linked.hasState(1)) && (player.kind != 30 || !linked.sprite.isVisible())) {
                if (sprite.collidesWith(player.sprite) && player.grounded) {
                    // Shows the marker 80 px above the hero while he stands on it in free mode.
                    if (linked != null && player.params[8] == 0 && !game.markerActor.sprite.isVisible()) {
                        game.markerActor.setPositionAligned(game.player.posX >> 10, (game.player.posY >> 10) - 80, 0);
                        game.markerActor.playAnimation(0, true);
                        game.markerActor.sprite.setVisible(true);
                        game.addActor(game.markerActor);
                    } else if (player.params[8] != 0) {
                        game.markerActor.sprite.setVisible(false);
                    }
                    if (player.params[8] == 0) {
                        boolean idle = player.hasState(0) || player.hasState(1);
                        // Holding attack while idle starts pumping: the marker and attack are
                        // cleared, fireWeapon is called with mode 1 just left of the hero, and the
                        // hero is locked (params[8] 2) at the pump's x facing right.
                        if (idle && testBits(Sprite.keysDown, 0x8010)) {
                            game.markerActor.sprite.setVisible(false);
                            game.markerActor.release(false);
                            resetHeroMode();
                            game.fireWeapon(player.posX - (player.sprite.getBoundsWidth() << 10), player.posY + (player.sprite.getTop() << 10), 1);
                            player.posX = sprite.x << 10;
                            player.direction = 1;
                            player.params[8] = 2;
                            player.velX = 0;
                            player.accelX = 0;
                        }
                        return;
                    }
                    // Keeps the hero beside the pump on the side he faces.
                    if (player.params[8] == 2) {
                        if (player.direction == 1) {
                            player.posX = posX + (sprite.getLeft() - player.sprite.getLeft() - player.sprite.getBoundsWidth() / 2 << 10);
                        } else {
                            player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() + player.sprite.getLeft() + player.sprite.getBoundsWidth() / 2 << 10);
                        }
                        // Each press adds 4 while the gauge is under 10 and 2 after that. From 0
                        // the values go 4, 8, 12, 14, 16, 18, 20, 22, so the eighth press passes
                        // 20, triggers the linked actor and frees the hero. Without presses the
                        // gauge drops by 1 per step.
                        if (Sprite.isKeyPressed(16)) {
                            if (player.kind == 0) {
                                player.playAnimation(11, false);
                            } else {
                                player.playAnimation(12, false);
                            }
                            playAnimation(2 + params[2], false);
                            if (params[0] < 10) {
                                params[0] += 4;
                            } else {
                                params[0] += 2;
                            }
                            if (params[0] > 20) {
                                linked.reactToHit();
                                params[0] = 0;
                                player.params[8] = 0;
                                Sprite.clearInput();
                                game.fireWeapon(0, 0, -1);
                                player.playAnimation(26, false);
                                return;
                            }
                        } else if (player.kind == 0) {
                            if (!player.hasState(11) || player.isStanding()) {
                                player.playAnimation(13, true);
                                playAnimation(params[2], false);
                                if (params[0] > 0) {
                                    params[0]--;
                                    return;
                                }
                            }
                        } else if (!player.hasState(12) || player.isStanding()) {
                            player.playAnimation(13, true);
                            playAnimation(params[2], false);
                            if (params[0] > 0) {
                                params[0]--;
                                return;
                            }
                        }
                    }
                } else if (game.markerActor.kind == -1) {
                    // Away from the pump, the marker is removed only when it is a kind -1 actor.
                    game.markerActor.sprite.setVisible(false);
                    game.markerActor.release(false);
                }
            }
            return;
        }
        if (kind == 12) {
            // Touching it in animation 0 starts it rolling right. While it rolls, a solid tile at
            // its front foot stops it for good with animation 2 and returns the hero to free mode.
            if (!hasState(2)) {
                Actor player = game.player;
                if (hasState(0)) {
                    if (sprite.collidesWith(player.sprite)) {
                        playAnimation(1, true);
                        velX = GameScreen.fixedX(81920);
                        maxSpeedX = GameScreen.fixedX(81920);
                        return;
                    }
                } else {
                    int rowY = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                    int frontX = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                    if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                        velX = 0;
                        maxSpeedX = 0;
                        startAnimation(2, false);
                        player.params[8] = 0;
                    }
                }
            }
            return;
        }
        // Coin
        if (kind == 9) {
            Actor player = game.player;
            // Animations 0 and 3 are two collectable looks. Contact adds one to the score and
            // switches to a non-collectable animation, so it scores once, and the end of that
            // animation releases it.
            if (hasState(0)) {
                if (sprite.collidesWith(player.sprite)) {
                    playAnimation(2, false);
                    GameScreen.score++;
                    return;
                }
            } else if (hasState(3)) {
                if (sprite.collidesWith(player.sprite)) {
                    playAnimation(1, false);
                    GameScreen.score++;
                    return;
                }
            } else if (isStanding()) {
                this.release(true);
            }
            return;
        }
        // Spikes
        if (kind == 20) {
            Actor player = game.player;
            // Hurts only a grounded hero, once per hurt animation: 28 for kind 0 or 38 for kind
            // 30, with a 40-step countdown to setState(3) run by the hero's own branch.
            if (player.grounded) {
                if (player.kind == 0) {
                    if (sprite.collidesWith(player.sprite) && !player.hasState(28)) {
                        player.startAnimation(28, false);
                        player.params[20] = 40;
                        Sprite.playSound(184549774, false);
                        return;
                    }
                } else if (sprite.collidesWith(player.sprite) && !player.hasState(38)) {
                    player.startAnimation(38, false);
                    player.params[20] = 40;
                    Sprite.playSound(184549774, false);
                }
                return;
            }
            return;
        }
        // Holds the hero centred inside it (params[8] 5) until up is pressed. params[0] = 1 blocks
        // recapture until he has left its bounds.
        if (kind == 15) {
            Actor player = game.player;
            if (sprite.collidesWith(player.sprite)) {
                if (params[0] != 1) {
                    if (player.params[8] == 0) {
                        player.startAnimation(16, true);
                        player.params[8] = 5;
                    }
                    player.posX = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) - (player.sprite.getLeft() + (player.sprite.getBoundsWidth() >> 1)) << 10);
                    player.posY = posY + (sprite.getTop() + (sprite.getBoundsHeight() >> 1) - (player.sprite.getTop() + (player.sprite.getBoundsHeight() >> 1)) << 10);
                    player.velX = 0;
                    player.velY = 0;
                    // Up launches the hero out
                    if (player.params[8] == 5 && testBits(Sprite.keysPressed, 0x100)) {
                        params[0] = 1;
                        player.params[8] = 0;
                        // The launch uses animation 20, which makes the hero's airborne code drop
                        // horizontal drive.
                        player.velY = -GameScreen.fixedY(430080);
                        player.startAnimation(20, true);
                        player.posY = posY + (sprite.getTop() + (sprite.getBoundsHeight() >> 1) - (player.sprite.getTop() + (player.sprite.getBoundsHeight() >> 1)) << 10);
                        player.posX = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) - (player.sprite.getLeft() + (player.sprite.getBoundsWidth() >> 1)) << 10);
                        return;
                    }
                }
            } else {
                params[0] = 0;
            }
            return;
        }
        // A sideways hold: params[0] 1 blocks recapture until the hero lands. While held, velX is
        // set to plus or minus one unit, which sets his side without visibly moving him, and the
        // matching arrow launches him in animation 21.
        if (kind == 16) {
            Actor player = game.player;
            if (params[0] == 1) {
                if (player.grounded) {
                    params[0] = 0;
                }
                return;
            }
            if (sprite.collidesWith(player.sprite)) {
                player.posX = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) - (player.sprite.getLeft() + (player.sprite.getBoundsWidth() >> 1)) << 10);
                player.posY = posY + (sprite.getTop() + (sprite.getBoundsHeight() >> 1) - (player.sprite.getTop() + (player.sprite.getBoundsHeight() >> 1)) << 10);
                player.velX = 0;
                player.velY = 0;
                if (player.params[8] == 0) {
                    player.playAnimation(17, true);
                    player.params[8] = 6;
                    return;
                }
                if (params[1] == 0) {
                    player.velX = -1;
                    if (testBits(Sprite.keysPressed, 64)) {
                        params[0] = 1;
                        player.params[8] = 0;
                        player.velX = -GameScreen.fixedX(307200);
                        player.velY = -GameScreen.fixedY(61440);
                        player.direction = 0;
                        player.playAnimation(21, false);
                        return;
                    }
                } else {
                    player.velX = 1;
                    if (testBits(Sprite.keysPressed, 32)) {
                        params[0] = 1;
                        player.params[8] = 0;
                        player.velX = GameScreen.fixedX(307200);
                        player.velY = -GameScreen.fixedY(61440);
                        player.direction = 1;
                        player.playAnimation(21, false);
                    }
                }
            }
            return;
        }
        if (kind == 18) {
            // Rolls away from the hero on contact: right if he is to its left and not launching,
            // otherwise left, with an opposing acceleration toward 0 so it coasts to a stop. A
            // wall ends it for good; touching the linked actor in animation 0 triggers that actor.
            if (params[1] != 1) {
                Actor player = game.player;
                Actor linked = game.findBulletBySlot(params[0]);
                if (hasState(1) && isStanding()) {
                    playAnimation(0, false);
                }
                if (sprite.collidesWith(player.sprite) && velX == 0) {
                    if (player.posX < posX && !player.hasState(21)) {
                        velX = GameScreen.fixedX(122880);
                    } else {
                        velX = -GameScreen.fixedX(122880);
                        accelX = GameScreen.fixedX(153600);
                    }
                    playAnimation(1, false);
                }
                if (linked != null && sprite.collidesWith(linked.sprite) && linked.hasState(0)) {
                    linked.reactToHit();
                }
                int rowY = ((posY >> 10) + sprite.getTop() + (sprite.getBoundsHeight() >> 1)) / game.tileHeight;
                int frontX = ((posX >> 10) + sprite.getLeft() + (velX > 0 ? sprite.getBoundsWidth() : 0)) / game.tileWidth;
                if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                    velX = 0;
                    params[1] = 1;
                }
            }
            return;
        }
        // When its reactToHit() animation (1 or 3) ends, it triggers the linked actor, runs
        // finishAction() and sets params[1] to 2, so this happens once.
        if (kind == 17) {
            if (params[1] != 2 && isStanding() && (hasState(1) || hasState(3))) {
                Actor linked;
                if ((linked = game.findBulletBySlot(params[0])) != null) {
                    linked.reactToHit();
                }
                finishAction();
                params[1] = 2;
                return;
            }
            return;
        }
        // Cart: carries the hero until it hits a wall
        if (kind == 7) {
            Actor player = game.player;
            // Inactive once the hero's health is gone. At rest it starts only on contact, moving
            // the way params[0] says and setting game mode 5.
            if (!hasState(2) && player.params[6] > 0) {
                if (hasState(0)) {
                    if (sprite.collidesWith(player.sprite)) {
                        playAnimation(1, true);
                        if (params[0] == 0) {
                            velX = GameScreen.fixedX(20480);
                        } else {
                            velX = -GameScreen.fixedX(20480);
                        }
                        game.setMode(5);
                        return;
                    }
                } else if (hasState(1)) {
                    // The front foot depends on travel direction: the right bounds edge for
                    // params[0] 0, the left edge otherwise.
                    int rowY = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                    int frontX;
                    if (params[0] == 0) {
                        frontX = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                    } else {
                        frontX = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                    }
                    if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                        velX = 0;
                        startAnimation(2, false);
                        player.params[8] = 0;
                        game.setMode(GameScreen.MODE_IDLE);
                        return;
                    }
                    // While moving, it locks the hero onto its x in animation 18.
                    player.params[8] = 2;
                    player.velX = 0;
                    player.accelX = 0;
                    player.posX = posX;
                    player.playAnimation(18, false);
                }
                return;
            }
            velX = 0;
            return;
        }
        // Solid block
        if (kind == 14) {
            Actor player = game.player;
            // Pushes the hero out like kind 5 but leaves an extra unit on the left or an extra
            // pixel on the right.
            if (hasState(0) && sprite.collidesWith(player.sprite)) {
                if (player.posX < posX) {
                    player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10) - 1;
                } else {
                    player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                }
                player.velX = 0;
                player.accelX = 0;
            }
            return;
        }
        if (kind == 8) {
            // Animation 9 loops as 5 when done. Otherwise, when animation 3 ends it makes a kind
            // 13 companion play 3 and returns to idle.
            Actor companion = game.companion;
            if (hasState(9)) {
                if (isStanding()) {
                    playAnimation(5, true);
                }
                return;
            }
            if (companion.kind == 13 && hasState(3) && isStanding()) {
                companion.playAnimation(3, false);
                playAnimation(0, true);
            }
            return;
        }
        if (kind == 24) {
            // The marker shows while the grounded hero touches it; the action key confirms. On the
            // next step the hero is placed on it with its facing, and the game enters MODE_THROW.
            Actor player = game.player;
            if (params[0] == 0) {
                if (!sprite.collidesWith(player.sprite) || !player.grounded) {
                    game.markerActor.sprite.setVisible(false);
                    game.markerActor.release(false);
                    return;
                }
                if (!game.markerActor.sprite.isVisible()) {
                    game.markerActor.setPositionAligned(game.player.posX >> 10, (game.player.posY >> 10) - 80, 0);
                    game.markerActor.playAnimation(0, true);
                    game.markerActor.sprite.setVisible(true);
                    game.addActor(game.markerActor);
                }
                if (Sprite.isKeyPressed(16)) {
                    params[0] = 1;
                    game.markerActor.sprite.setVisible(false);
                    game.markerActor.release(false);
                    return;
                }
            } else if (params[0] == 1) {
                player.posX = posX;
                player.posY = posY;
                player.direction = direction;
                game.setMode(GameScreen.MODE_THROW);
                params[0] = 2;
            }
            return;
        }
        // Projectiles
        if (kind == 25) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            // Animation 1 ending launches it from above the hero along an arc; params[0] picks the
            // stronger (0) or weaker variant.
            if (hasState(1) && isStanding()) {
                playAnimation(2, false);
                setPosition(player.posX, player.posY - (-player.sprite.getLeft() + player.sprite.getBoundsHeight() << 10));
                if (params[0] == 0) {
                    velX = -GameScreen.fixedX(122880);
                    velY = -GameScreen.fixedY(61440);
                    accelY = GameScreen.fixedY(307200);
                } else {
                    velX = -GameScreen.fixedX(81920);
                    velY = -GameScreen.fixedY(30720);
                    accelY = GameScreen.fixedY(307200);
                }
                // Speeds are written for facing left and negated when facing right.
                if (direction == 1) {
                    velX = -velX;
                }
            } else if (hasState(2)) {
                // Only variant 1 stops on a wall; it then rests in animation 0 and the game
                // returns to MODE_THROW.
                if (params[0] != 0) {
                    int rowY = ((posY >> 10) + sprite.getTop() + (sprite.getBoundsHeight() >> 1)) / game.tileHeight;
                    int frontX = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                    if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        game.setMode(GameScreen.MODE_THROW);
                        playAnimation(0, false);
                    }
                }
            } else if (hasState(8) && isStanding()) {
                // Aim at the hero
                setPosition(posX + params[2], posY + params[3]);
                // angleBetween is mirrored through 180 and turned into a velocity with cos and
                // sin; the >> 10 undoes their 1024 scale. velY is negated so positive angles move
                // up the screen.
                int angle = 180 - GameScreen.angleBetween(posX, posY, player.posX, player.posY);
                int speed = GameScreen.fixedX(81920);
                velX = GameScreen.cos(angle) * speed >> 10;
                velY = -(GameScreen.sin(angle) * speed) >> 10;
                playAnimation(9, true);
            } else if (hasState(9)) {
                // A hit costs one health, knocks the hero back against his facing, starts
                // invulnerability for params[10] steps and cancels his attack. Contact is ignored
                // while his params[11] is not 0.
                if (sprite.collidesWith(player.sprite) && player.params[11] == 0) {
                    player.playAnimation(27, true);
                    player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                    player.velY = -GameScreen.fixedY(81920);
                    release(true);
                    resetHeroMode();
                    player.params[6]--;
                    player.params[11] = 1;
                    player.params[9] = player.params[10];
                }
            } else if (hasState(11) && isStanding()) {
                // Only the game's cursor actor launches here; copies just switch to the flying
                // animation. The << 1 doubles the base speed before fixedX scaling.
                if (this == game.cursor) {
                    game.player.params[8] = 0;
                    setPosition(posX + params[2], posY + params[3]);
                    int dir = direction == 0 ? -1 : 1;
                    if (params[0] == 0) {
                        velX = GameScreen.fixedX(dir * 81920 << 1);
                        velY = -GameScreen.fixedY(204800);
                    } else if (params[0] == 1) {
                        velX = GameScreen.fixedX(dir * 122880 << 1);
                        velY = -GameScreen.fixedY(133120);
                    }
                    accelY = GameScreen.fixedY(204800);
                }
                playAnimation(12, true);
            } else if (hasState(5) && isStanding()) {
                if (this == game.cursor) {
                    game.player.params[8] = 0;
                    setPosition(posX + params[2], posY + params[3]);
                    int dir = direction == 0 ? -1 : 1;
                    if (params[0] == 0) {
                        velX = GameScreen.fixedX(dir * 81920 << 1);
                        velY = -GameScreen.fixedY(204800);
                    } else if (params[0] == 1) {
                        velX = GameScreen.fixedX(dir * 122880 << 1);
                        velY = -GameScreen.fixedY(133120);
                    }
                    accelY = GameScreen.fixedY(204800);
                }
                playAnimation(6, true);
            } else if (hasState(17) && isStanding()) {
                if (this == game.cursor) {
                    game.player.params[8] = 0;
                    setPosition(posX + params[2], posY + params[3]);
                    int dir = direction == 0 ? -1 : 1;
                    if (params[0] == 0) {
                        velX = GameScreen.fixedX(dir * 81920 << 1);
                        velY = -GameScreen.fixedY(204800);
                    } else if (params[0] == 1) {
                        velX = GameScreen.fixedX(dir * 122880 << 1);
                        velY = -GameScreen.fixedY(133120);
                    }
                    accelY = GameScreen.fixedY(204800);
                }
                playAnimation(18, true);
            } else if (hasState(20) && isStanding()) {
                if (this == game.cursor) {
                    game.player.params[8] = 0;
                    setPosition(posX + params[2], posY + params[3]);
                    int dir = direction == 0 ? -1 : 1;
                    if (params[0] == 0) {
                        velX = GameScreen.fixedX(dir * 81920 << 1);
                        velY = -GameScreen.fixedY(204800);
                    } else if (params[0] == 1) {
                        velX = GameScreen.fixedX(dir * 122880 << 1);
                        velY = -GameScreen.fixedY(133120);
                    }
                    accelY = GameScreen.fixedY(204800);
                }
                playAnimation(21, true);
            } else if (hasState(13)) {
                // Grabs the hero
                int frontYTile = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontXTile = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                // The front column is clamped to the last map column so tileAt stays in range at
                // the right edge.
                if (!game.isWalkable(game.tileAt(frontXTile >= game.mapWidth ? game.mapWidth - 1 : frontXTile, frontYTile), 0)) {
                    release(true);
                    return;
                }
                // The grab locks the hero in animation 24 with params[16] 0 and params[17] 7.
                // Holding attack for eight steps then frees him through the mode 2 code in the
                // kind 0 branch.
                if (sprite.collidesWith(player.sprite)) {
                    resetHeroMode();
                    game.fireWeapon(player.posX + (player.sprite.getLeft() + player.sprite.getBoundsWidth() << 10), player.posY + (player.sprite.getTop() << 10), 1);
                    posX = player.posX;
                    posY = player.posY;
                    velX = 0;
                    velY = 0;
                    accelX = 0;
                    accelY = 0;
                    player.playAnimation(24, true);
                    player.params[8] = 2;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    Sprite.keysDown = 0;
                    player.params[16] = 0;
                    player.params[17] = 7;
                    release(true);
                }
            } else if (hasState(14)) {
                int frontYTile = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontXTile = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                if (!game.isWalkable(game.tileAt(frontXTile >= game.mapWidth ? game.mapWidth - 1 : frontXTile, frontYTile), 0)) {
                    release(true);
                    return;
                }
                if (sprite.collidesWith(player.sprite)) {
                    if (sprite.collidesWith(player.sprite) && player.params[11] == 0) {
                        player.startAnimation(27, false);
                        player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                        player.velY = -GameScreen.fixedY(81920);
                        release(true);
                        player.params[6]--;
                        player.params[11] = 1;
                        player.params[9] = player.params[10];
                    }
                    player.accelX = 0;
                    Sprite.keysDown = 0;
                    resetHeroMode();
                    sprite.setVisible(false);
                    release(true);
                }
            } else if (hasState(22)) {
                // Can be deflected by the hero's attack
                if (attackBox.sprite.isVisible() && sprite.collidesWith(attackBox.sprite) && direction == 1) {
                    velX = -velX;
                    direction = 0;
                } else if (sprite.collidesWith(player.sprite) && direction == 1) {
                    // Only while it travels right: an attacking hero facing right reflects it;
                    // otherwise contact hurts him if he is vulnerable, and the projectile leaves
                    // with release(false).
                    if (player.params[8] == 3 && player.direction == 1) {
                        velX = -velX;
                        direction = 0;
                    } else if (player.params[11] == 0) {
                        player.playAnimation(27, true);
                        player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                        player.velY = -GameScreen.fixedY(81920);
                        direction = 1;
                        release(false);
                        resetHeroMode();
                        player.params[6]--;
                        player.params[11] = 1;
                        player.params[9] = player.params[10];
                    }
                }
            } else if (hasState(23) && sprite.collidesWith(player.sprite) && player.params[11] == 0) {
                player.playAnimation(27, true);
                player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                player.velY = -GameScreen.fixedY(81920);
                direction = 1;
                release(false);
                resetHeroMode();
                player.params[6]--;
                player.params[11] = 1;
                player.params[9] = player.params[10];
            }
            // Released when collidesWithTarget() is true, except while in grab animation 13, or
            // when animation 3 has ended. The cursor instance is also hidden and parked at -100
            // px.
            if (collidesWithTarget() && !hasState(13) || hasState(3) && isStanding()) {
                release(true);
                if (this == game.cursor) {
                    game.cursor.resetMotion();
                }
            }
            return;
        }
        if (kind == 22) {
            // Catches the cursor and holds it for 15 steps, then throws it with raw, unscaled
            // velocities and plays animation 1. params[0] stays -1 afterward, so it catches only
            // once.
            Actor cursor = game.cursor;
            if (params[0] > 0) {
                params[0]--;
                if (params[0] == 0) {
                    params[0] = -1;
                    cursor.velX = 81920;
                    cursor.velY = -204800;
                    cursor.accelY = 0;
                    playAnimation(1, false);
                }
            } else if (params[0] == 0 && sprite.collidesWith(cursor.sprite) && hasState(0)) {
                // Holds the projectile for a while
                params[0] = 15;
                cursor.velX = 0;
                cursor.velY = 0;
                cursor.accelY = 0;
            }
            if (hasState(1) && isStanding()) {
                playAnimation(0, false);
            }
            return;
        }
        // Elevator
        if (kind == 23) {
            Actor player = game.player;
            Actor cursor = game.cursor;
            // Phases: 0 waits for the visible cursor and plays 1, then becomes phase 1; 1 descends
            // until a solid tile; 2 waits for the hero; 3 carries him up; 4 descends after
            // reactToHit().
            if (params[0] == 0) {
                if (hasState(1)) {
                    if (isStanding()) {
                        playAnimation(0, false);
                        params[0] = 1;
                    }
                    return;
                }
                if (sprite.collidesWith(cursor.sprite) && cursor.sprite.isVisible()) {
                    cursor.playAnimation(3, false);
                    cursor.velX = 0;
                    cursor.velY = 0;
                    player.params[8] = 0;
                    game.setMode(GameScreen.MODE_IDLE);
                    game.inputAllowed = false;
                    Sprite.playSound(184549805, false);
                    playAnimation(1, false);
                    return;
                }
            } else if (params[0] == 1) {
                velY = GameScreen.fixedX(81920);
                int rowY = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontX = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                    velY = 0;
                    game.inputAllowed = true;
                    if (params[1] == 0) {
                        params[0] = 2;
                        return;
                    }
                    params[0] = 0;
                    // Snaps to the tile grid: the integer division floors to a row start, then the
                    // top offset is removed. With tileHeight 16, 70 px and a top of 2, the result
                    // is 62 px.
                    posY = (posY >> 10) / game.tileHeight * game.tileHeight - sprite.getTop() << 10;
                }
                return;
            } else if (params[0] == 2) {
                if (sprite.collidesWith(player.sprite)) {
                    velY = -GameScreen.fixedX(81920);
                    params[0] = 3;
                    return;
                }
            } else if (params[0] == 3) {
                int rowY = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontX = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                    posY = (posY >> 10) / game.tileHeight * game.tileHeight - sprite.getTop() << 10;
                    velY = 0;
                    params[0] = 0;
                    player.params[8] = 0;
                    return;
                }
                player.params[8] = 2;
                player.velX = 0;
                player.accelX = 0;
                player.posX = posX;
                if (player.kind == 0) {
                    player.playAnimation(0, false);
                    return;
                }
                player.playAnimation(1, false);
                return;
            } else if (params[0] == 4) {
                velY = GameScreen.fixedX(81920);
                int rowY = ((posY >> 10) + sprite.getTop()) / game.tileHeight;
                int frontX = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                if (!game.isWalkable(game.tileAt(frontX, rowY), 0)) {
                    posY = (posY >> 10) / game.tileHeight * game.tileHeight - sprite.getTop() << 10;
                    velY = 0;
                    params[0] = 0;
                }
            }
            return;
        }
        // Boss with orb health
        if (kind == 26) {
            // Phases: -1 idle until first hit, 0 resting for params[5] steps, 2 running actions, 1
            // just took a counted hit, 3 had one hit removed, 4 defeated. The linked actor must
            // exist, because defeat calls it without a check.
            Actor linked = game.findBulletBySlot(params[9]);
            Actor cursor = game.cursor;
            if (params[0] != 4) {
                if (cursor.sprite.isVisible() && sprite.collidesWith(cursor.sprite)) {
                    cursor.release(false);
                    cursor.resetMotion();
                    // Cursor animations 12 and 18 count as hits (phase 1). Animations 6 and 21
                    // send it to phase 3 instead, which takes one counted hit back, never below 0.
                    if (!cursor.hasState(12) && !cursor.hasState(18)) {
                        if (cursor.hasState(6) || cursor.hasState(21)) {
                            params[0] = 3;
                            playAnimation(3, false);
                            params[8] = -3;
                        }
                    } else {
                        params[0] = 1;
                        playAnimation(1, false);
                    }
                }
                switch (params[0]) {
                    case 0:
                        if (++params[4] > params[5] - 1) {
                            params[0] = 2;
                            params[4] = 0;
                            playAnimation(0, false);
                            params[2]++;
                            return;
                        }
                        break;
                    case 1:
                        if (isStanding()) {
                            // After params[10] (3) counted hits: the linked actor fires, the hero
                            // is freed, bounds reset to the whole map, the marker goes and the
                            // game returns to idle.
                            if (++params[1] >= params[10]) {
                                // Defeated
                                linked.reactToHit();
                                game.player.params[8] = 0;
                                game.setBounds(0, 0, game.mapWidth, game.mapHeight);
                                game.markerActor.release(true);
                                game.markerActor.sprite.setVisible(false);
                                game.setMode(GameScreen.MODE_IDLE);
                                playAnimation(2, true);
                                params[0] = 4;
                                return;
                            }
                            // Otherwise it goes straight back to acting with params[8] -2, which
                            // makes each action two steps shorter.
                            params[0] = 0;
                            params[8] = 0;
                            params[4] = 0;
                            params[6] = 0;
                            params[2] = 0;
                            params[0] = 2;
                            params[4] = 0;
                            params[8] = -2;
                            params[6] = 0;
                            params[2] = 0;
                            playAnimation(4, false);
                        }
                        break;
                    case 2:
                        if (isStanding()) {
                            if (hasState(0)) {
                                // Each time animation 0 ends, applyAction(this, -1) runs and
                                // animation 4 follows.
                                game.applyAction(this, -1);
                                playAnimation(4, false);
                            }
                            // An action lasts params[7] + params[8] + 1 steps. Entering from rest
                            // with params[2] already 1 gives two actions before resting (2, then 3
                            // > params[3]); entering from phase 1 or 3 with params[2] 0 gives
                            // three.
                            if (++params[6] > params[7] + params[8]) {
                                params[6] = 0;
                                params[2]++;
                                if (params[2] > params[3]) {
                                    params[2] = 0;
                                    params[0] = 0;
                                    params[8] = 0;
                                    playAnimation(4, true);
                                    return;
                                }
                                playAnimation(0, false);
                                return;
                            }
                        }
                        break;
                    case 3:
                        if (isStanding()) {
                            params[1] = params[1] - 1 < 0 ? 0 : params[1] - 1;
                            params[0] = 2;
                            params[4] = 0;
                            params[8] = -2;
                            params[6] = 0;
                            params[2] = 0;
                            playAnimation(4, false);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Rideable vehicle
        if (kind == 31) {
            Actor player = game.player;
            Actor linked = game.findBulletBySlot(params[0]);
            // Phases: 0 parked, where landing on it mounts and side contact blocks; 1 mounted,
            // waiting for the linked actor; 2 rolling right; 3 following slopes; 4 stopped and
            // solid again.
            if (params[1] == 0) {
                if (sprite.collidesWith(player.sprite)) {
                    if (player.prevY < player.posY) {
                        player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                        player.posX = posX;
                        player.playAnimation(1, true);
                        player.params[8] = 2;
                        params[1] = 1;
                        player.velX = 0;
                        player.velY = 0;
                        linked.reactToHit();
                        return;
                    }
                    if (player.posX < posX) {
                        player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10) - 1;
                    } else {
                        player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                    }
                    player.velX = 0;
                    player.accelX = 0;
                    return;
                }
            } else if (params[1] == 1) {
                player.posY = posY + (sprite.getTop() + sprite.getBoundsHeight() / 2 - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                player.posX = posX;
                player.velX = 0;
                player.velY = 0;
                if (sprite.collidesWith(linked.sprite)) {
                    velX = GameScreen.fixedX(122880);
                    params[1] = 2;
                    player.direction = 1;
                    player.playAnimation(4, true);
                    return;
                }
            } else if (params[1] == 2) {
                player.setPosition(posX, posY + (sprite.getTop() + sprite.getBoundsHeight() / 2 - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10));
                player.velX = 0;
                player.velY = 0;
                // prevY < posY means it dropped this step, having rolled off an edge, so it
                // switches to slope-following.
                if (prevY < posY) {
                    velX = GameScreen.fixedX(204800);
                    velY = GameScreen.fixedX(204800);
                    params[1] = 3;
                    return;
                }
            } else if (params[1] == 3) {
                player.setPosition(posX, posY + (sprite.getTop() + sprite.getBoundsHeight() / 2 - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10));
                player.velX = 0;
                player.velY = 0;
                // Follows the slope it stands on: negative goes left, positive goes right, and the
                // hero faces the same way.
                if (slope < 0) {
                    velX = -GameScreen.fixedX(204800);
                    velY = GameScreen.fixedX(204800);
                    player.direction = 0;
                } else if (slope > 0) {
                    velX = GameScreen.fixedX(204800);
                    velY = GameScreen.fixedX(204800);
                    player.direction = 1;
                }
                int frontYTile = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontXTile = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                // Stops once it is no longer descending and the tile at its bottom-left is
                // platform-walkable. The hero is set down just right of it in free mode.
                if (prevY >= posY && game.isWalkable(game.tileAt(frontXTile, frontYTile), 1)) {
                    velX = 0;
                    velY = 0;
                    params[1] = 4;
                    player.params[8] = 0;
                    player.playAnimation(1, true);
                    player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                }
                return;
            } else if (params[1] == 4 && sprite.collidesWith(player.sprite)) {
                if (player.posX < posX) {
                    player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10) - 1;
                } else {
                    player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                }
                player.velX = 0;
                player.accelX = 0;
            }
            return;
        }
        if (kind == 28) {
            // Returns to its loop 2 after the animation 3 started by reactToHit() ends.
            if (hasState(3) && isStanding()) {
                playAnimation(2, true);
                return;
            }
            return;
        }
        // Patrolling enemy
        if (kind == 29) {
            Actor player = game.player;
            // After the pause animation 0 ends, it records its x and walks in its facing
            // direction.
            if (hasState(0) && isStanding()) {
                playAnimation(1, true);
                params[0] = posX;
                velX = GameScreen.fixedX((direction == 0 ? -1 : 1) * 40960);
                maxSpeedX = GameScreen.fixedX(81920);
            }
            // Turns after moving more than params[1] * 24 px from the walk start; for example,
            // params[1] 5 gives 120 px.
            if (hasState(1) && Math.abs(posX - params[0]) > params[1] * 24 << 10) {
                playAnimation(0, false);
                direction = direction == 0 ? 1 : 0;
                velX = 0;
                accelX = 0;
            }
            // Contact with a vulnerable hero knocks him back, cancels his attack, drops held keys
            // and costs one health.
            if (sprite.collidesWith(player.sprite) && player.params[11] == 0) {
                player.playAnimation(14, true);
                player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                player.velY = -GameScreen.fixedY(122880);
                resetHeroMode();
                player.grounded = false;
                Sprite.keysDown = 0;
                player.params[6]--;
                player.params[11] = 1;
                player.params[9] = player.params[10];
            }
            return;
        }
        if (kind == 33) {
            Actor player = game.player;
            // Does nothing while the hero is dying. While he stands on it holding up, he is locked
            // in a pose chosen by params[0] and hero kind, with params[11] -1 so hits pass him by;
            // releasing up gives control back.
            if (player.kind == 0 && player.hasState(33) || player.kind == 30 && player.hasState(33)) {
                return;
            }
            if (sprite.collidesWith(player.sprite) && player.grounded) {
                if (testBits(Sprite.keysDown, 0x100)) {
                    player.params[8] = 2;
                    if (params[0] == 0) {
                        if (player.kind == 0) {
                            player.playAnimation(32, true);
                        } else {
                            player.playAnimation(6, true);
                        }
                    } else {
                        player.direction = 1;
                        player.playAnimation(30, true);
                    }
                    player.params[11] = -1;
                    player.velX = 0;
                    player.accelX = 0;
                    player.posX = posX;
                    return;
                }
                if (matchBits(Sprite.keysReleased, 0x100)) {
                    player.params[8] = 0;
                    if (player.kind == 0) {
                        player.playAnimation(0, true);
                    } else {
                        player.playAnimation(1, true);
                    }
                    player.params[11] = 0;
                }
            }
            return;
        }
        // Catapult: the hero pulls back and is launched on release
        if (kind == 32) {
            Actor player = game.player;
            switch (params[0]) {
                case 0:
                    // Phase 0: a grounded hero touching it is locked at its left edge facing its
                    // direction. Only bits 0x10040 stay held, fireWeapon runs with mode 3, and the
                    // start x (params[2]) and its offset from the camera (params[3]) are stored.
                    if (sprite.collidesWith(player.sprite) && player.grounded) {
                        playAnimation(0, true);
                        player.velX = 0;
                        player.accelX = 0;
                        player.params[8] = 2;
                        player.posX = posX + (sprite.getLeft() << 10);
                        player.playAnimation(11, true);
                        params[2] = player.posX;
                        params[0] = 1;
                        player.direction = direction;
                        Sprite.keysDown &= 0x10040;
                        game.fireWeapon(player.posX + (player.sprite.getLeft() + player.sprite.getBoundsWidth() << 10), player.posY + (player.sprite.getTop() << 10), 3);
                        params[3] = (params[2] >> 10) - game.cameraX;
                        game.targetY = player.sprite.getCenterY() - (game.viewWidth >> 2);
                        return;
                    }
                    break;
                case 1: {
                    // The pull compares distance travelled with 24 * params[1] px. For example,
                    // with params[1] 1 and 12 px pulled, the speed before fixedX is 46080 -
                    // 12*40960/24 = 25600, so the pull slows as the stretch grows.
                    int travelledDistance = Math.abs(player.posX - params[2]) >> 10;
                    int totalDistance = 24 * params[1];
                    if (player.direction == 1) {
                        // The camera follows so the hero stays at the screen offset he had when he
                        // grabbed it.
                        game.targetX = (player.posX >> 10) + params[3] - (player.sprite.getBoundsWidth() >> 1);
                    } else {
                        game.targetX = (player.posX >> 10) - params[3] + (player.sprite.getBoundsWidth() >> 1);
                    }
                    if (Math.abs(player.posX - params[2]) > 24 * params[1] << 10) {
                        player.velX = 0;
                    } else if (testBits(Sprite.keysDown, 0x10040)) {
                        player.velX = -GameScreen.fixedX(46080 - travelledDistance * 40960 / totalDistance);
                    }
                    if (testBits(Sprite.keysDown, 0x10040)) {
                        player.playAnimation(5, true);
                        return;
                    }
                    // A release beyond full stretch gives the top launch speed with a large
                    // accelX. With maxSpeedX 0 and velX positive, the next update turns that
                    // acceleration into braking. Otherwise speed scales with stretch: at 12 of 24
                    // px, velX before scaling is 122880 + 61440 = 184320.
                    if (matchBits(Sprite.keysReleased, 0x10040)) {
                        player.params[8] = 0;
                        player.grounded = false;
                        if (Math.abs(player.posX - params[2]) > 24 * params[1] << 10) {
                            player.velX = GameScreen.fixedX(368640);
                            player.maxSpeedX = 0;
                            player.accelX = GameScreen.fixedX(2457600);
                            player.velY = -GameScreen.fixedY(245760);
                        } else {
                            player.velX = GameScreen.fixedX(122880 + travelledDistance * 122880 / totalDistance);
                            player.velY = -GameScreen.fixedY(204800);
                            player.velY = -GameScreen.fixedY(153600 + travelledDistance * 92160 / totalDistance);
                        }
                        params[0] = 2;
                        player.playAnimation(9, false);
                        game.inputAllowed = false;
                        game.fireWeapon(0, 0, -1);
                        params[3] = 0;
                        game.targetX = -1;
                        game.targetY = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Cannon: the hero aims with up/down and fires with the action key
        if (kind == 34) {
            // Released whenever collidesWithRect against the half-size view rectangle is true.
            if (sprite.collidesWithRect(game.cameraX, game.cameraY, game.viewWidth >> 1, game.viewHeight >> 1)) {
                release(false);
                return;
            }
            Actor player = game.player;
            // Phases: 0 drops (after reactToHit) until a solid tile, then stays fixed with
            // collision off; 1 waits for the hero and the action key; 2 aims and fires.
            if (params[0] == 0) {
                int frontYTile = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                int frontXTile = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                if (!game.isWalkable(game.tileAt(frontXTile, frontYTile), 0)) {
                    accelY = 0;
                    velY = 0;
                    collisionMask = 0;
                    params[0] = 1;
                }
                return;
            }
            if (params[0] == 1) {
                if (!sprite.collidesWith(player.sprite) || !player.grounded) {
                    game.markerActor.sprite.setVisible(false);
                    game.markerActor.release(false);
                    return;
                }
                if (!game.markerActor.sprite.isVisible()) {
                    game.markerActor.setPositionAligned(player.posX >> 10, (player.posY >> 10) - 80, 0);
                    game.markerActor.playAnimation(0, true);
                    game.markerActor.sprite.setVisible(true);
                    game.addActor(game.markerActor);
                }
                if (testBits(Sprite.keysDown, 0x10)) {
                    params[0] = 2;
                    params[1] = 5;
                    player.velX = 0;
                    player.accelX = 0;
                    player.params[8] = 2;
                    player.playAnimation(8, true);
                    Sprite.keysDown = 0;
                    game.markerActor.sprite.setVisible(false);
                    game.markerActor.release(false);
                    return;
                }
            } else if (params[0] == 2) {
                // When the hero's swing box overlaps it, the cursor launches from its position at
                // angle params[1], mirrored by the hero's facing. finishAction() then hides the
                // cannon at its spawn point and the box is removed.
                if (game.attackBox.sprite.isVisible() && sprite.collidesWith(game.attackBox.sprite)) {
                    game.cursor.velX = GameScreen.fixedX((player.direction == 0 ? -307200 : 307200) * GameScreen.cos(params[1]) >> 10);
                    game.cursor.velY = GameScreen.fixedY(-307200 * GameScreen.sin(params[1]) >> 10);
                    game.cursor.setPositionAligned(sprite.x, sprite.y, 0);
                    game.cursor.startAnimation(2, false);
                    game.cursor.sprite.setVisible(true);
                    game.addActor(game.cursor);
                    params[0] = 0;
                    finishAction();
                    game.attackBox.sprite.setVisible(false);
                    game.attackBox.release(false);
                }
                // Action starts the swing only once the hero is in animation 8; clearInput() makes
                // each swing need a new press.
                if (testBits(Sprite.keysDown, 0x10)) {
                    if (player.hasState(8)) {
                        player.velX = 0;
                        player.velY = 0;
                        player.playAnimation(7, false);
                        game.attackBox.setPositionAligned(player.sprite.x, player.sprite.y, 0);
                        game.attackBox.startAnimation(1, false);
                        game.attackBox.sprite.setVisible(true);
                        game.addActor(game.attackBox);
                    }
                    Sprite.clearInput();
                    return;
                }
                // Up raises the angle by 5 up to 60, and down lowers it by 5 down to 5.
                if (testBits(Sprite.keysDown, 0x100)) {
                    if (params[1] < 60) {
                        params[1] += 5;
                        return;
                    }
                } else if (testBits(Sprite.keysDown, 0x80) && params[1] > 5) {
                    params[1] -= 5;
                }
            }
            return;
        }
        if (kind == 35) {
            Actor player = game.player;
            // Default animation ids are for kind 30 and are replaced for kind 0.
            int tipAnim = 16;
            int fallAnim = 29;
            int balanceAnim = 15;
            int leaveAnim = 1;
            if (player.kind == 0) {
                tipAnim = 41;
                fallAnim = 14;
                balanceAnim = 18;
                leaveAnim = 0;
            }
            if (!player.hasState(fallAnim)) {
                // When the hero's tip animation ends he falls through the map with health 0 and a
                // 20-step death countdown.
                if (player.hasState(tipAnim) && player.isStanding()) {
                    player.collisionMask = 0;
                    player.playAnimation(fallAnim, true);
                    player.params[6] = 0;
                    player.params[15] = 20;
                    Sprite.playSound(184549810, false);
                    return;
                }
                // First contact locks the hero on its top, drifting slowly in his facing direction
                // with input cleared, and sets game mode 4.
                if (params[0] == 0 && sprite.collidesWith(player.sprite)) {
                    player.params[8] = 2;
                    Sprite.clearInput();
                    params[0] = 1;
                    player.posY = posY + (sprite.getTop() - player.sprite.getTop() - player.sprite.getBoundsHeight() << 10);
                    player.velX = GameScreen.fixedX((player.direction == 0 ? -1 : 1) * 20480);
                    player.accelX = 0;
                    player.velY = 0;
                    game.setMode(4);
                    player.playAnimation(balanceAnim, true);
                    return;
                }
                if (params[0] == 1 && !sprite.collidesWith(player.sprite) && !player.hasState(tipAnim)) {
                    if (player.hasState(tipAnim)) {
                        params[0] = 0;
                        player.playAnimation(leaveAnim, true);
                        player.params[8] = 0;
                        game.setMode(GameScreen.MODE_IDLE);
                    }
                    if (params[0] == 0 && sprite.collidesWith(player.sprite)) {
                        player.params[8] = 2;
                        Sprite.clearInput();
                        params[0] = 1;
                        player.posY = posY + (sprite.getTop() - player.sprite.getTop() - player.sprite.getBoundsHeight() << 10);
                        player.velX = GameScreen.fixedX((player.direction == 0 ? -1 : 1) * 20480);
                        player.accelX = 0;
                        player.velY = 0;
                        player.playAnimation(balanceAnim, true);
                        game.setMode(4);
                        return;
                    }
                    if (params[0] == 1 && !sprite.collidesWith(player.sprite) && !player.hasState(tipAnim)) {
                        params[0] = 0;
                        player.playAnimation(leaveAnim, true);
                        player.params[8] = 0;
                        game.setMode(GameScreen.MODE_IDLE);
                    }
                }
            }
            return;
        }
        // Health refill
        if (kind == 37) {
            Actor player = game.player;
            if (hasState(4)) {
                if (sprite.collidesWith(player.sprite)) {
                    playAnimation(1, false);
                    // Refills health to params[7] and switches to animation 1, so it works once;
                    // it is released when that animation ends.
                    player.params[6] = player.params[7];
                    Sprite.playSound(184549731, false);
                    return;
                }
            } else if (isStanding()) {
                this.release(true);
            }
            return;
        }
        if (kind == 36) {
            // Alternates animations 23 and 24 each time one ends, until finishAction() plays 35,
            // which ends the cycle.
            if (isStanding() && !hasState(35)) {
                playAnimation(23 + params[0], false);
                params[0] = (params[0] + 1) % 2;
                return;
            }
            return;
        }
        // Boss with a health bar
        if (kind == 38) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            // Phases: 0 hovers and counts, 1 fires through applyAction, 2 dives and returns;
            // reactToHit() moves it from -1 to 0.
            switch (params[0]) {
                case 0:
                    // While the hero is held in animation 24, the boss heads straight for his x.
                    if (player.hasState(24)) {
                        params[2] = 0;
                        params[3] = 0;
                        params[9] = player.posX;
                        velX = GameScreen.fixedX(posX > params[9] ? -122880 : 122880);
                        playAnimation(0, true);
                        params[0] = 2;
                        return;
                    }
                    // Every params[4] + 1 steps it fires once more, until params[8] shots, then
                    // dives. With params[4] 50 and params[8] 3, shots come after 51 and 102 steps
                    // and the dive after 153.
                    if (++params[2] > params[4]) {
                        params[3]++;
                        params[2] = 0;
                        if (params[3] < params[8]) {
                            params[0] = 1;
                            playAnimation(5, false);
                            return;
                        }
                        playAnimation(3, false);
                        params[0] = 2;
                        return;
                    }
                    break;
                case 1:
                    if (isStanding() && hasState(5)) {
                        game.applyAction(this, 0);
                        params[0] = 0;
                        playAnimation(1, true);
                        return;
                    }
                    break;
                case 2: {
                    int rowY = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                    int frontX = ((posX >> 10) + sprite.getLeft() + sprite.getBoundsWidth()) / game.tileHeight;
                    // During shot cycles it stops once it reaches the remembered x in params[9].
                    if (params[3] < params[8]) {
                        if (velX > 0 && posX > params[9]) {
                            velX = 0;
                        } else if (velX < 0 && posX < params[9]) {
                            velX = 0;
                        }
                    }
                    // Back at the anchor height
                    if (velY < 0 && posY + (sprite.getTop() << 10) < params[10]) {
                        velX = 0;
                        velY = 0;
                        posY = params[10] - (sprite.getTop() << 10);
                        params[3] = 0;
                        params[2] = 0;
                        params[0] = 0;
                        playAnimation(1, true);
                        return;
                    }
                    // Animation 7 is the end of its health. When it ends, controls are disabled,
                    // the boss is released and the hero goes through animation 28, with
                    // setState(3) 40 steps after it.
                    if (hasState(7)) {
                        if (isStanding()) {
                            GameScreen.controlsEnabled = false;
                            release(true);
                            player.startAnimation(28, false);
                            player.params[20] = 40;
                            Sprite.playSound(184549774, false);
                        }
                        return;
                    }
                    if (hasState(3) && isStanding()) {
                        // After all shots it dives at the hero, saving its current spot as the
                        // return point ([9]/[10]) and the line anchor ([11]/[12]). Otherwise it
                        // falls under acceleration from the same spot.
                        if (params[3] >= params[8]) {
                            int angle = 180 - GameScreen.angleBetween(posX, posY, player.posX, player.posY);
                            int speed = GameScreen.fixedX(122880);
                            velX = GameScreen.cos(angle) * speed >> 10;
                            velY = -(GameScreen.sin(angle) * speed) >> 10;
                            params[9] = posX + (sprite.getLeft() << 10);
                            params[10] = posY + (sprite.getTop() << 10);
                            params[11] = posX;
                            params[12] = posY + (sprite.getTop() + 1 << 10);
                        } else {
                            params[11] = posX;
                            params[12] = posY + (sprite.getTop() + 1 << 10);
                            params[10] = posY + (sprite.getTop() << 10);
                            velY = GameScreen.fixedY(81920);
                            accelY = GameScreen.fixedY(204800);
                        }
                        playAnimation(2, true);
                    } else if (velX == 0 && velY == 0 && hasState(0)) {
                        playAnimation(3, false);
                    } else if (hasState(4)) {
                        // While grounded in animation 4, each step the visible attack box overlaps
                        // costs one health and shows animation 8; below zero it plays 7. After
                        // params[7] steps it lifts off with 6.
                        if (sprite.collidesWith(attackBox.sprite) && attackBox.sprite.isVisible()) {
                            if (!hasState(8)) {
                                playAnimation(8, false);
                            }
                            if (--params[1] < 0) {
                                playAnimation(7, false);
                                return;
                            }
                        }
                        if (++params[6] > params[7]) {
                            params[6] = 0;
                            playAnimation(6, false);
                        }
                    } else if (hasState(6) && isStanding()) {
                        // Lifting off after a dive flies back to the anchor; otherwise it rises
                        // straight up. The anchor-height check above then stops it.
                        if (params[3] >= params[8]) {
                            int angle = 180 - GameScreen.angleBetween(posX, posY, params[11], params[12]);
                            int speed = GameScreen.fixedX(163840);
                            velX = GameScreen.cos(angle) * speed >> 10;
                            velY = -(GameScreen.sin(angle) * speed) >> 10;
                        } else {
                            velY = -GameScreen.fixedY(122880);
                        }
                    } else if (hasState(8)) {
                        if (++params[6] > params[7]) {
                            params[6] = 0;
                            playAnimation(6, false);
                        } else if (isStanding()) {
                            playAnimation(4, true);
                        }
                    }
                    // Touching a vulnerable hero in flight pops it up if still, or reverses it and
                    // retargets the line anchor to the return point. The shot count resets, and
                    // the hero is knocked back and loses one health.
                    if (hasState(2) && sprite.collidesWith(player.sprite)) {
                        if (player.params[11] == 0) {
                            if (velX == 0) {
                                velY = -GameScreen.fixedY(122880);
                                accelY = 0;
                            } else {
                                velX = -velX;
                                velY = -velY;
                                accelY = 0;
                                params[11] = params[9];
                                params[12] = params[10];
                            }
                            params[3] = 0;
                            resetHeroMode();
                            player.startAnimation(27, false);
                            player.params[8] = 0;
                            player.velX = (player.direction == 0 ? 1 : -1) * GameScreen.fixedX(40960);
                            player.velY = -GameScreen.fixedY(122880);
                            player.grounded = false;
                            Sprite.keysDown = 0;
                            player.params[6]--;
                            player.params[11] = 1;
                            player.params[9] = player.params[10];
                            game.fireWeapon(0, 0, -1);
                            return;
                        }
                        break;
                    }
                    // Landing on a solid tile puts its bottom one pixel above that row and enters
                    // the vulnerable animation 4.
                    if (!game.isWalkable(game.tileAt(frontX >= game.mapWidth ? game.mapWidth - 1 : frontX, rowY), 0)) {
                        posY = rowY * game.tileHeight - sprite.getTop() - sprite.getBoundsHeight() - 1 << 10;
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        playAnimation(4, true);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Trampoline
        if (kind == 39) {
            Actor player = game.player;
            // Bounces a falling hero who is not dying; any contact also restores input.
            if (!player.hasState(33) && sprite.collidesWith(player.sprite)) {
                game.inputAllowed = true;
                if (player.prevY < player.posY) {
                    player.posX += posX - prevX;
                    player.velY = -GameScreen.fixedY(286720);
                    if (player.kind == 0) {
                        player.playAnimation(1, false);
                    } else {
                        player.playAnimation(2, false);
                    }
                    playAnimation(1, false);
                    Sprite.playSound(218104230, false);
                    return;
                }
            } else if (isStanding()) {
                playAnimation(0, false);
            }
            return;
        }
        if (kind == 40) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            Actor linked = game.findBulletBySlot(params[0]);
            // Struck by the box during an attack, it flies toward the linked actor's centre with
            // velocity equal to 4 times the offset, about 250 dt units of travel, or is released
            // if the link is gone. Touching the linked actor triggers it and releases this one.
            if (player.params[8] == 3 && sprite.collidesWith(attackBox.sprite) && attackBox.sprite.isVisible()) {
                if (linked != null) {
                    int targetX = linked.sprite.getCenterX() << 10;
                    int targetY = linked.sprite.getCenterY() << 10;
                    velX = targetX - posX << 2;
                    velY = targetY - posY << 2;
                    return;
                }
                release(true);
                return;
            }
            if (linked != null && sprite.collidesWith(linked.sprite)) {
                linked.reactToHit();
                release(true);
            }
            return;
        }
        // Appears again after a random delay
        if (kind == 42) {
            // While hidden it counts to params[1] and reappears; each time its animation ends it
            // hides again, so it blinks in and out.
            if (!sprite.isVisible() && ++params[0] >= params[1]) {
                if (params[2] == 0) {
                    playAnimation(0, false);
                    sprite.setVisible(true);
                } else if (params[2] == 1) {
                    playAnimation(1, false);
                    sprite.setVisible(true);
                }
                params[0] = 0;
            }
            if (isStanding()) {
                sprite.setVisible(false);
            }
            return;
        }
        if (kind == 13) {
            // When the animation 3 started by kind 8 or 68 ends, the game moves to state 2.
            if (hasState(3) && isStanding()) {
                game.setState(2);
                return;
            }
            return;
        }
        // One-way barrier
        if (kind == 43) {
            Actor player = game.player;
            if (sprite.collidesWith(player.sprite)) {
                switch (params[0]) {
                    case 1:
                    case 2:
                        // Types 1 and 2: a hero moving left from at or right of its origin is kept
                        // on its right side, and one moving right from the left is kept on its
                        // left.
                        if (player.velX < 0 && player.posX >= posX) {
                            player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                            return;
                        }
                        if (player.velX > 0 && player.posX <= posX) {
                            player.posX = posX + (sprite.getLeft() - player.sprite.getLeft() - player.sprite.getBoundsWidth() << 10) - 1;
                            return;
                        }
                        break;
                    case 3:
                    case 4:
                        // Types 3 and 4: a rising hero is kept below its bottom edge.
                        if (player.velY < 0) {
                            player.posY = posY + (sprite.getTop() + sprite.getBoundsHeight() - player.sprite.getTop() << 10);
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Launcher platform
        if (kind == 44) {
            Actor player = game.player;
            switch (params[0]) {
                case 0:
                    if (isStanding() && hasState(2)) {
                        playAnimation(0, true);
                    }
                    // Catches a falling hero and holds him with gravity off. When its animation 1
                    // ends, it throws him in its facing direction and restores his gravity.
                    if (player.prevY < player.posY && sprite.collidesWith(player.sprite)) {
                        player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                        player.posX += posX - prevX;
                        player.accelX = 0;
                        player.velX = 0;
                        player.accelY = 0;
                        player.velY = 0;
                        player.params[8] = 2;
                        params[0] = 1;
                        playAnimation(1, false);
                        player.playAnimation(29, true);
                        player.gravity = 0;
                        return;
                    }
                    break;
                case 1:
                    if (isStanding()) {
                        player.gravity = GameScreen.fixedY(393216);
                        player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                        player.posX = posX;
                        int dir = direction == 0 ? -1 : 1;
                        player.direction = direction;
                        player.velX = dir * GameScreen.fixedX(122880);
                        player.velY = -GameScreen.fixedY(245760);
                        player.params[8] = 0;
                        params[0] = 0;
                        playAnimation(2, false);
                        player.playAnimation(1, false);
                        player.params[18] = 1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (kind == 45) {
            Actor player = game.player;
            int actorMiddle = posX + (sprite.getLeft() + (sprite.getBoundsWidth() >> 1) << 10);
            int originLeft = params[0] + (sprite.getLeft() << 10);
            int currentLeft = posX + (sprite.getLeft() << 10);
            if (params[2] == 0) {
                // Starts moving once the hero has passed its middle and touches it
                if (player.posX > actorMiddle && player.prevX < actorMiddle) {
                    params[3] = 1;
                }
                if (params[3] == 1 && sprite.collidesWith(player.sprite)) {
                    params[2] = 1;
                    velX = GameScreen.fixedX(40960);
                    return;
                }
            } else if (params[2] == 1 && Math.abs(originLeft - currentLeft) > sprite.getBoundsWidth() + 15 << 10) {
                // Stops after travelling its bounds width plus 15 px from the spawn; a width of 30
                // gives 45 px.
                velX = 0;
            }
            return;
        }
        // Wall that breaks after several hits
        if (kind == 46) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            if (!hasState(3) && sprite.collidesWith(player.sprite)) {
                if (player.posX < posX) {
                    player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10);
                } else {
                    player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() << 10);
                }
                player.velX = 0;
                player.accelX = 0;
            }
            if (hasState(3)) {
                if (isStanding()) {
                    release(true);
                    return;
                }
            } else if (sprite.collidesWith(attackBox.sprite) && attackBox.sprite.isVisible()) {
                // One hit is counted for every step the visible attack box overlaps it.
                params[0]--;
                int damage;
                if ((damage = params[0] / 2) == 1) {
                    playAnimation(2, true);
                } else if (damage == 2) {
                    playAnimation(1, true);
                }
                if (params[0] <= 0) {
                    playAnimation(3, false);
                }
            }
            return;
        }
        if (kind == 47) {
            Actor player = game.player;
            Actor attackBox = game.attackBox;
            // Animation 8 is the flight after a knockout, ended when collidesWithTarget() is true.
            if (hasState(8)) {
                if (collidesWithTarget()) {
                    release(true);
                }
                return;
            }
            // Knocked out: fly away
            if (hasState(4)) {
                if (isStanding()) {
                    if (direction == 0) {
                        accelX = 102400;
                        velX = 40960;
                    } else {
                        accelX = -102400;
                        velX = -40960;
                    }
                    gravity = GameScreen.fixedY(393216);
                    velY = 245760;
                    playAnimation(8, true);
                    return;
                }
                return;
            }
            // A visible box turns it toward the hero and costs one of params[0], flashing
            // animation 2 or 1 in turn; further contact during 1 or 2 is ignored. From 4 the
            // flashes go 2, 1, 2, and the fourth hit switches off physics and plays 4.
            if (attackBox.sprite.isVisible() && sprite.collidesWith(attackBox.sprite)) {
                velX = 0;
                accelX = 0;
                if (hasState(1) || hasState(2)) {
                    return;
                }
                direction = player.direction == 0 ? 1 : 0;
                params[0]--;
                if (params[0] <= 0) {
                    collisionMask = 0;
                    accelY = 0;
                    velY = 0;
                    gravity = 0;
                    playAnimation(4, false);
                } else {
                    startAnimation(params[0] % 2 + 1, false);
                }
            } else if (sprite.collidesWith(player.sprite) && !hasState(4)) {
                // A hero in animation 42 facing the same way knocks it out at once; other contact
                // hurts him if he is vulnerable.
                if (player.hasState(42) && (player.direction ^ direction) == 0) {
                    params[0] = 0;
                    direction = direction == 0 ? 1 : 0;
                    collisionMask = 0;
                    accelY = 0;
                    velY = 0;
                    gravity = 0;
                    playAnimation(4, false);
                } else {
                    resetHeroMode();
                    if (player.params[11] == 0) {
                        player.playAnimation(27, true);
                        player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                        player.velY = -GameScreen.fixedY(122880);
                        player.grounded = false;
                        Sprite.keysDown = 0;
                        player.params[6]--;
                        player.params[11] = 1;
                        player.params[9] = player.params[10];
                    }
                }
            }
            // Type 2 only recovers from the flash. Type 1 also counts steps while facing the hero
            // within 120 px, and past params[4] plays 6, which calls applyAction when it ends.
            if (params[1] == 2) {
                if (!hasState(1) && !hasState(2)) {
                    if (hasState(0)) {
                        return;
                    }
                } else if (isStanding()) {
                    playAnimation(0, true);
                    return;
                }
            } else if (params[1] == 1) {
                if (!hasState(1) && !hasState(2)) {
                    if (hasState(6) && isStanding()) {
                        playAnimation(7, false);
                        game.applyAction(this, 0);
                        return;
                    }
                    if (hasState(7) && isStanding()) {
                        playAnimation(0, true);
                        params[3] = 0;
                        return;
                    }
                    if (hasState(0)) {
                        boolean facesPlayer = false;
                        if (direction == 0 && player.posX <= posX) {
                            facesPlayer = true;
                        } else if (direction == 1 && player.posX > posX) {
                            facesPlayer = true;
                        }
                        if (facesPlayer && Math.abs(posX - player.posX) >> 10 < 120) {
                            params[3]++;
                        }
                        if (params[3] > params[4]) {
                            params[3] = 0;
                            playAnimation(6, false);
                        }
                    }
                } else if (isStanding()) {
                    playAnimation(0, true);
                    return;
                }
            }
            return;
        }
        // Pushable object
        if (kind == 48) {
            Actor player = game.player;
            // Active only within one screen width of the hero. Holding down while touching it
            // moves him slowly in his facing direction, locked in animation 31; letting go or
            // losing contact restores idle.
            if (Math.abs(player.posX - posX) >> 10 <= game.screenWidth) {
                int idleAnim = 1;
                if (player.kind == 0) {
                    idleAnim = 0;
                }
                if (!player.hasState(33)) {
                    if (sprite.collidesWith(player.sprite)) {
                        if (testBits(Sprite.keysDown, 0x80)) {
                            if (player.direction == 1) {
                                player.velX = 40960;
                                player.playAnimation(31, true);
                                player.params[8] = 2;
                                return;
                            }
                            player.velX = -40960;
                            player.playAnimation(31, true);
                            player.params[8] = 2;
                            return;
                        }
                        if (matchBits(Sprite.keysReleased, 0x80)) {
                            player.velX = 0;
                            player.playAnimation(idleAnim, true);
                            player.params[8] = 0;
                            return;
                        }
                    } else if (player.hasState(31)) {
                        player.velX = 0;
                        player.startAnimation(idleAnim, true);
                        player.params[8] = 0;
                    }
                }
            }
            return;
        }
        if (kind == 50) {
            Actor cursor = game.cursor;
            Actor linked = game.findBulletBySlot(params[0]);
            // Hit by the cursor, it stops it and falls with raw acceleration, making the linked
            // actor fall too with its params[0] set to 1. Once falling, it is released when
            // collidesWithTarget() is true.
            if (params[1] == 0) {
                if (sprite.collidesWith(cursor.sprite)) {
                    cursor.playAnimation(3, false);
                    cursor.velX = 0;
                    cursor.velY = 0;
                    params[1] = 1;
                    accelY = 307200;
                    Sprite.playSound(184549805, false);
                    if (linked != null) {
                        linked.accelY = 307200;
                        linked.params[0] = 1;
                        return;
                    }
                }
            } else if (params[1] == 1 && collidesWithTarget()) {
                release(true);
                velY = 0;
                accelY = 0;
            }
            return;
        }
        // Homing enemy
        if (kind == 49) {
            Actor player = game.player;
            // Phase 0 waits for contact, then phase 2 chases with velocity 4 times the offset to
            // the hero's top edge. A hit costs one health and switches to phase 3, which flies up
            // and to the right. Phase 1 only waits to be released.
            if (params[0] == 0) {
                if (sprite.collidesWith(player.sprite)) {
                    playAnimation(1, true);
                    params[0] = 2;
                    return;
                }
            } else if (params[0] == 1) {
                if (collidesWithTarget()) {
                    release(true);
                    velY = 0;
                    accelY = 0;
                    return;
                }
            } else if (params[0] == 2) {
                velX = player.posX - posX << 2;
                velY = player.posY - posY + (player.sprite.getTop() << 10) << 2;
                if (sprite.collidesWith(player.sprite)) {
                    params[0] = 3;
                    player.params[6]--;
                    player.params[11] = 1;
                    player.params[9] = player.params[10];
                }
                if (collidesWithTarget()) {
                    release(true);
                    return;
                }
            } else if (params[0] == 3) {
                velY = -81920;
                velX = 81920;
                if (collidesWithTarget()) {
                    release(true);
                }
            }
            return;
        }
        if (kind == 56) {
            Actor player = game.player;
            Actor linked = game.findBulletBySlot(params[1]);
            // When time runs out, animation 9 switches to 7, and at its end the hero dies and the
            // flag clears.
            if (game.timeUp) {
                if (hasState(9)) {
                    playAnimation(7, false);
                    return;
                }
                if (isStanding()) {
                    player.startAnimation(33, false);
                    player.params[15] = 20;
                    Sprite.playSound(184549810, false);
                    game.timeUp = false;
                    return;
                }
            } else if (params[0] == 4 && game.selectedLane != -1 && game.sliderHit && game.sliderY == game.sliderMaxY) {
                if (game.selectedLane == 0) {
                    player.params[8] = 0;
                    game.setMode(GameScreen.MODE_IDLE);
                    game.selectedLane = -1;
                    game.sliderHit = false;
                    params[0] = 3;
                    linked.playAnimation(1, false);
                    return;
                }
                game.selectedLane = -1;
            }
            return;
        }
        if (kind == 57) {
            Actor player = game.player;
            // Contact with a hero not in animation 31 kills him and switches this actor to
            // animation 8, so it triggers only once.
            if (!hasState(8)) {
                if (sprite.collidesWith(player.sprite)) {
                    if (player.kind == 0) {
                        if (!player.hasState(31)) {
                            playAnimation(8, true);
                            player.playAnimation(33, false);
                            player.params[15] = 20;
                            Sprite.playSound(184549810, false);
                            return;
                        }
                    } else if (!player.hasState(31)) {
                        playAnimation(8, true);
                        player.playAnimation(33, false);
                        player.params[15] = 20;
                        Sprite.playSound(184549810, false);
                    }
                }
                return;
            }
            return;
        }
        // Guard: catches the hero when it sees him
        if (kind == 59) {
            Actor player = game.player;
            if (!hasState(2)) {
                boolean caught;
                // No catch while this guard or the hero satisfies collidesWithRect against the
                // zero-size camera origin. Otherwise overlap catches, and at range the hero must
                // be within one tile height and on the side the guard faces.
                if (sprite.collidesWithRect(game.cameraX, game.cameraY, 0, 0)) {
                    caught = false;
                } else if (player.sprite.collidesWithRect(game.cameraX, game.cameraY, 0, 0)) {
                    caught = false;
                } else if (!sprite.collidesWith(player.sprite)) {
                    if (Math.abs(player.posY - posY) > game.tileHeight << 10) {
                        caught = false;
                    } else if (direction == 0 && player.posX - posX > 0) {
                        caught = false;
                    } else if (direction == 1 && player.posX - posX < 0) {
                        caught = false;
                    } else {
                        caught = true;
                    }
                } else {
                    caught = true;
                }
                // A hero with params[11] -1, hiding or dying, is immune.
                if (caught && player.params[11] != -1) {
                    velX = 0;
                    playAnimation(2, true);
                    player.playAnimation(33, false);
                    player.params[15] = 20;
                    Sprite.playSound(184549810, false);
                    return;
                }
                // Pauses in 0 until the animation ends, then turns and walks; while walking, it
                // stops more than three tiles from params[0].
                if (hasState(0)) {
                    if (isStanding()) {
                        if (direction == 0) {
                            direction = 1;
                            velX = 40960;
                        } else {
                            direction = 0;
                            velX = -40960;
                        }
                        playAnimation(1, true);
                        return;
                    }
                } else if (hasState(1) && Math.abs(posX - params[0]) > game.tileWidth * 3 << 10) {
                    velX = 0;
                    playAnimation(0, false);
                }
            }
            return;
        }
        // Turret
        if (kind == 60) {
            Actor linked = game.findBulletBySlot(params[4]);
            Actor cursor = game.cursor;
            // A cursor travelling left that hits it triggers the linked actor and stuns it for
            // params[3] steps. The cursor is released with direction 1 so it cannot hit again.
            if (cursor.direction == 0 && sprite.collidesWith(cursor.sprite)) {
                linked.reactToHit();
                params[0] = 2;
                playAnimation(2, true);
                params[1] = 0;
                cursor.release(false);
                cursor.direction = 1;
                return;
            }
            // Waits params[2] + 1 steps, plays 1, and at its end calls applyAction with 0, 1, 2 in
            // turn; the post-increment passes the old index before the modulo.
            if (params[0] == 0) {
                if (++params[1] > params[2]) {
                    params[0] = 1;
                    playAnimation(1, false);
                    return;
                }
            } else if (params[0] == 1) {
                if (isStanding()) {
                    game.applyAction(this, params[5]++);
                    playAnimation(0, true);
                    params[0] = 0;
                    params[1] = 0;
                    params[5] %= 3;
                    return;
                }
            } else if (params[0] == 2 && ++params[1] > params[3]) {
                playAnimation(0, true);
                params[0] = 0;
                params[1] = 0;
            }
            return;
        }
        // Moves one loop down, right, up and left once triggered
        if (kind == 61) {
            // 40960 is 40 px. It moves one whole pixel per step regardless of dt, which lets the
            // return legs land exactly on params[1]/[2].
            int range = 40960;
            if (params[0] == 1) {
                posY += 1024;
                if (posY - params[2] > range) {
                    params[0] = 2;
                }
            } else if (params[0] == 2) {
                posX += 1024;
                if (posX - params[1] > range) {
                    params[0] = 3;
                }
            } else if (params[0] == 3) {
                posY -= 1024;
                if (posY - params[2] == 0) {
                    params[0] = 4;
                }
            } else if (params[0] == 4) {
                posX -= 1024;
                if (posX - params[1] == 0) {
                    params[0] = 0;
                }
            }
            Actor attackBox = game.attackBox;
            // In animation 0 contact with the attack box plays 1, and when that ends it returns to
            // 0.
            if (hasState(0)) {
                if (sprite.collidesWith(attackBox.sprite)) {
                    playAnimation(1, false);
                    return;
                }
            } else if (isStanding()) {
                playAnimation(0, true);
            }
            return;
        }
        // Rideable vehicle
        if (kind == 62) {
            Actor player = game.player;
            // Same ride as kind 31, except mounting starts it rolling at once without a linked
            // actor.
            if (params[0] == 0) {
                if (sprite.collidesWith(player.sprite)) {
                    if (player.prevY < player.posY) {
                        player.posY = posY + (sprite.getTop() - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10);
                        player.posX = posX;
                        player.direction = 1;
                        player.playAnimation(1, true);
                        player.params[8] = 2;
                        player.velY = 0;
                        velX = GameScreen.fixedX(122880);
                        params[0] = 2;
                        player.playAnimation(4, true);
                        return;
                    }
                    if (player.posX < posX) {
                        player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10) - 1;
                    } else {
                        player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                    }
                    player.velX = 0;
                    player.accelX = 0;
                    return;
                }
            } else if (params[0] != 1) {
                if (params[0] == 2) {
                    player.setPosition(posX, posY + (sprite.getTop() + sprite.getBoundsHeight() / 2 - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10));
                    player.velX = 0;
                    player.velY = 0;
                    if (prevY < posY) {
                        velX = GameScreen.fixedX(204800);
                        velY = GameScreen.fixedX(204800);
                        params[0] = 3;
                        return;
                    }
                } else if (params[0] == 3) {
                    player.setPosition(posX, posY + (sprite.getTop() + sprite.getBoundsHeight() / 2 - (player.sprite.getTop() + player.sprite.getBoundsHeight()) << 10));
                    player.velX = 0;
                    player.velY = 0;
                    if (slope < 0) {
                        velX = -GameScreen.fixedX(204800);
                        velY = GameScreen.fixedX(204800);
                        player.direction = 0;
                    } else if (slope > 0) {
                        velX = GameScreen.fixedX(204800);
                        velY = GameScreen.fixedX(204800);
                        player.direction = 1;
                    }
                    int frontYTile = ((posY >> 10) + sprite.getTop() + sprite.getBoundsHeight()) / game.tileHeight;
                    int frontXTile = ((posX >> 10) + sprite.getLeft()) / game.tileHeight;
                    if (prevY >= posY && game.isWalkable(game.tileAt(frontXTile, frontYTile), 1)) {
                        velX = 0;
                        velY = 0;
                        params[0] = 4;
                        player.params[8] = 0;
                        player.playAnimation(1, true);
                        player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                    }
                    return;
                } else if (params[0] == 4 && sprite.collidesWith(player.sprite)) {
                    if (player.posX < posX) {
                        player.posX = posX + (sprite.getLeft() - (player.sprite.getLeft() + player.sprite.getBoundsWidth()) << 10) - 1;
                    } else {
                        player.posX = posX + (sprite.getLeft() + sprite.getBoundsWidth() - player.sprite.getLeft() + 1 << 10);
                    }
                    player.velX = 0;
                    player.accelX = 0;
                }
            }
            return;
        }
        if (kind == 63) {
            Actor linked;
            // Counts contacts with the linked actor by stepping animations 0, 1, 2, 3. The third
            // contact finishes the actor in slot params[2] and returns the game to idle. params[1]
            // re-arms only after contact ends while the linked actor is in animation 0.
            if ((linked = game.findBulletBySlot(params[0])) != null) {
                if (sprite.collidesWith(linked.sprite)) {
                    if (params[1] == 0) {
                        if (hasState(0)) {
                            playAnimation(1, true);
                        } else if (hasState(1)) {
                            playAnimation(2, true);
                        } else if (hasState(2)) {
                            playAnimation(3, true);
                            Actor next;
                            if ((next = game.findBulletBySlot(params[2])) != null) {
                                next.finishAction();
                                game.setMode(GameScreen.MODE_IDLE);
                            }
                        }
                        params[1] = 1;
                        return;
                    }
                } else if (linked.hasState(0)) {
                    params[1] = 0;
                }
            }
            return;
        }
        if (kind == 68) {
            // Mirrors kind 8 with different ids: animation 3 loops as 1, and when animation 2 ends
            // the companion plays 3.
            Actor companion = game.companion;
            if (hasState(3)) {
                if (isStanding()) {
                    playAnimation(1, true);
                }
                return;
            }
            if (companion.kind == 13 && hasState(2) && isStanding()) {
                companion.playAnimation(3, false);
                playAnimation(0, true);
            }
            return;
        }
        // Knocked away by the hero's attack
        if (kind == 69) {
            if (params[0] == 0) {
                Actor player = game.player;
                Actor attackBox = game.attackBox;
                if (sprite.collidesWith(attackBox.sprite) && attackBox.sprite.isVisible()) {
                    // The bounds corner is saved before the animation change and the origin
                    // recomputed after, so the hitbox does not jump when the new frame's offsets
                    // differ.
                    int boundsX = posX + (sprite.getLeft() << 10);
                    int boundsY = posY + (sprite.getTop() << 10);
                    int dir = player.direction == 0 ? -1 : 1;
                    startAnimation(1, false);
                    setPosition(boundsX - (sprite.getLeft() << 10), boundsY - (sprite.getTop() << 10));
                    // Flies in the hero's facing direction, accelerating toward twice its start
                    // speed.
                    accelX = GameScreen.fixedX(dir * 307200);
                    velX = GameScreen.fixedX(dir * 122880);
                    velY = -GameScreen.fixedY(40960);
                    maxSpeedX = GameScreen.fixedX(dir * 245760);
                    params[0] = 1;
                    return;
                }
                if (player.params[11] == 0 && sprite.collidesWith(player.sprite)) {
                    player.playAnimation(27, true);
                    player.velX = GameScreen.fixedX((player.direction == 0 ? 1 : -1) * 40960);
                    player.velY = -GameScreen.fixedY(122880);
                    resetHeroMode();
                    player.grounded = false;
                    Sprite.keysDown = 0;
                    player.params[6]--;
                    player.params[11] = 1;
                    player.params[9] = player.params[10];
                }
                return;
            }
            if (collidesWithTarget()) {
                release(true);
            }
        }
    }

    // ======== Painting ========

    public final void paint(Graphics g, int baseX, int baseY) {
        // Overlays drawn before the sprite (boss bars, cannon aim) end up under it; the meters
        // after it are drawn over it.
        int screenX = GameScreen.toScreenX(sprite.x) + baseX;
        int screenY = GameScreen.toScreenY(sprite.y) + baseY;
        if (kind == 38) {
            // Health bar
            int hbarX = Sprite.screenWidth >> 4;
            int hbarW = Sprite.screenWidth - (Sprite.screenWidth >> 3);
            int hbarH = Sprite.screenHeight >> 5;
            int hbarY = Sprite.screenHeight - (hbarH << 2);
            g.setColor(0);
            g.fillRect(hbarX - 2, hbarY - 2, hbarW + 4, hbarH + 4);
            g.setColor(8421504);
            g.fillRect(hbarX, hbarY, hbarW, hbarH);
            g.setColor(65280);
            // The fill is params[1]/params[13] of the width; 9 of 15 on 210 px fills 126 px.
            g.fillRect(hbarX, hbarY, params[1] * hbarW / params[13], hbarH);
            // While moving, grounded or stunned, a line runs from the anchor in params[11]/[12] to
            // the sprite's top.
            if (velY != 0 || hasState(4) || hasState(6) || hasState(8)) {
                g.setColor(16777215);
                g.drawLine(GameScreen.toScreenX(params[11] >> 10) + baseX,
                        GameScreen.toScreenY(params[12] >> 10) + baseY,
                        screenX,
                        screenY + GameScreen.toScreenY(sprite.getTop()));
            }
        } else if (kind == 26) {
            // Remaining hits
            int containerX = Sprite.screenWidth - (Sprite.screenWidth >> 4) - 10;
            // One box per required hit, starting two boxes left of containerX and spaced by the
            // icon width plus 3. Taken hits and remaining hits get different fills, and the icon
            // is drawn over each box.
            int hpWidth = game.decorIcon.getWidth2();
            int hpHeight = game.decorIcon.getHeight2();
            int hpY = hpHeight << 1;
            g.setColor(16711680);
            if (params[0] != -1 && params[1] <= params[10]) {
                for (int index = 0; index < params[10]; index++) {
                    if (params[1] > index) {
                        g.setColor(16727069);
                        g.fillRect(containerX + (index - 2) * (hpWidth + 3), hpY, hpWidth, hpHeight);
                    } else {
                        g.setColor(4426495);
                        g.fillRect(containerX + (index - 2) * (hpWidth + 3), hpY, hpWidth, hpHeight);
                    }
                    game.decorIcon.draw(g, containerX + (index - 2) * (hpWidth + 3), hpY);
                }
            }
        } else if (kind == 34 && params[0] == 2) {
            // Aiming line of the cannon
            int length = GameScreen.toScreenX(42);
            int dir = game.player.direction == 0 ? -1 : 1;
            int endX = screenX + (dir * length * GameScreen.cos(params[1]) >> 10);
            int endY = screenY - (length * GameScreen.sin(params[1]) >> 10);
            g.setColor(10813418);
            g.drawLine(screenX, screenY, endX, endY);
            g.setColor(35779);
            g.drawLine(screenX, screenY - 1, endX, endY - 1);
            if (dir == -1) {
                game.rightIcon.drawRegion(g, screenX, screenY, 40, 2);
            } else {
                game.rightIcon.drawAligned(g, screenX, screenY, 36);
            }
            game.reticleIcon.drawAligned(g, endX, endY, 3);
        }
        // Meter on the shot actor's bounds, filled from the bottom by params[16]/params[17] while
        // the hero is held in animation 24.
        if (kind == 41 && game.player.hasState(24) && game.player.params[16] > 0) {
            Actor barActor = game.shotActor;
            int barX = GameScreen.toScreenX(barActor.sprite.x + barActor.sprite.getLeft()) + baseX;
            int barY = GameScreen.toScreenY(barActor.sprite.y + barActor.sprite.getTop()) + baseY;
            int barHeight = GameScreen.toScreenY(barActor.sprite.getBoundsHeight());
            GameScreen.drawBar(g, barX,
                    barY + barHeight - barHeight * game.player.params[16] / game.player.params[17],
                    GameScreen.toScreenY(barActor.sprite.getBoundsWidth()),
                    barHeight * game.player.params[16] / game.player.params[17] + 1,
                    GameScreen.barColor,
                    barHeight + 1,
                    2);
        }

        if (kind == 0 || kind == 30) {
            // During invulnerability the hero is drawn only when params[9] % 4 is 0 or 1, so two
            // steps on and two off.
            if (params[11] == 0 || params[11] == -1) {
                sprite.paintAt(g, screenX, screenY);
            } else if (params[9] % 4 < 2) {
                // Blink while invulnerable
                sprite.paintAt(g, screenX, screenY);
            }
        } else {
            sprite.paintAt(g, screenX, screenY);
        }

        if (kind == 11) {
            // Pump gauge scaled by params[0]/20; 10 on a 40 px bar fills 20 px.
            if (params[0] > 0) {
                Actor barActor = game.shotActor;
                int barX = GameScreen.toScreenX(barActor.sprite.x + barActor.sprite.getLeft()) + baseX;
                int barY = GameScreen.toScreenY(barActor.sprite.y + barActor.sprite.getTop()) + baseY;
                int barHeight = GameScreen.toScreenY(barActor.sprite.getBoundsHeight());
                GameScreen.drawBar(g, barX,
                        barY + barHeight - barHeight * params[0] / 20,
                        GameScreen.toScreenY(barActor.sprite.getBoundsWidth()),
                        barHeight * params[0] / 20 + 1,
                        GameScreen.barColor,
                        barHeight + 1, 2);
            }
        } else if (kind == 32 && params[0] == 1) {
            Actor player = game.player;
            // Same stretch ratio as the launch speed, both distances in fixed point here.
            int travelledDistance = Math.abs(player.posX - params[2]);
            int totalDistance = 24 * params[1] << 10;
            Actor barActor = game.shotActor;
            int barX = GameScreen.toScreenX(barActor.sprite.x + barActor.sprite.getLeft()) + baseX;
            int barY = GameScreen.toScreenY(barActor.sprite.y + barActor.sprite.getTop()) + baseY;
            int barHeight = GameScreen.toScreenY(barActor.sprite.getBoundsHeight());
            int barBottom = barY + barHeight;
            g.setColor(16711680);
            GameScreen.drawBar(g, barX,
                    barBottom - barHeight * travelledDistance / totalDistance,
                    GameScreen.toScreenY(barActor.sprite.getBoundsWidth()),
                    barHeight * travelledDistance / totalDistance + 1,
                    GameScreen.barColor,
                    barHeight + 1, 2);

            // Two lines from the hero's hands to the catapult
            g.setColor(64000);
            // Element [0][8] of the hero's sprite data selects a handOffsets pair. The two lines
            // run from his hands to the catapult's top-left and bottom-right corners.
            int step = player.sprite.sprite.spriteData[0][8];
            g.drawLine(GameScreen.toScreenX(player.sprite.x + player.sprite.getLeft() + handOffsets[step << 1] - 15) + baseX,
                    GameScreen.toScreenY(player.sprite.y + player.sprite.getTop() + handOffsets[(step << 1) + 1]) + baseY,
                    GameScreen.toScreenX(sprite.x + sprite.getLeft()) + baseX,
                    GameScreen.toScreenY(sprite.y + sprite.getTop()) + baseY);
            g.drawLine(GameScreen.toScreenX(player.sprite.x + player.sprite.getLeft() + handOffsets[step << 1]) + baseX,
                    GameScreen.toScreenY(player.sprite.y + player.sprite.getTop() + handOffsets[(step << 1) + 1]) + baseY,
                    GameScreen.toScreenX(sprite.x + sprite.getLeft() + sprite.getBoundsWidth()) + baseX,
                    GameScreen.toScreenY(sprite.y + sprite.getTop() + sprite.getBoundsHeight()) + baseY);
        }
        // When GameScreen.unlimitedAmmo is set, every actor also outlines its collision bounds and
        // marks its origin with a 2×2 square.
        if (GameScreen.unlimitedAmmo) {
            int boundsX = GameScreen.toScreenX(sprite.getLeft() + sprite.x) + baseX;
            int boundsY = GameScreen.toScreenY(sprite.getTop() + sprite.y) + baseY;
            int boundsWidth = GameScreen.toScreenX(sprite.getBoundsWidth());
            int boundsHeight = GameScreen.toScreenY(sprite.getBoundsHeight());
            g.setColor(16711680);
            g.drawRect(boundsX, boundsY, boundsWidth, boundsHeight);
            // Actor origin
            g.setColor(65280);
            g.fillRect(screenX - 1, screenY - 1, 2, 2);
        }
    }

    // Test whether this actor overlaps the camera view
    public final boolean collidesWithTarget() {
        return sprite.collidesWithRect(game.cameraX, game.cameraY, game.viewWidth, game.viewHeight);
    }

    /**
     * True when any of the bits are set, not all; 0x8010 matches either of its two bits.
     */
    private static boolean testBits(int value, int bits) {
        return (value & bits) != 0;
    }
    /**
     * The same any-bit test, used on released-key bits.
     */
    private static boolean matchBits(int value, int bits) {
        return (value & bits) != 0;
    }

    // ======== Triggers ========

    // Reaction when another actor triggers this one
    public final void reactToHit() {
        // Kinds without a branch ignore the call. Most branches only start an animation, which the
        // kind's update() then waits on.
        if (this.kind == 6) {
            playAnimation(1, false);
            return;
        }
        if (this.kind == 13) {
            direction = 1;
            playAnimation(1, false);
            return;
        }
        if (this.kind == 17) {
            // The animation follows the pair chosen at spawn; at 2 (already fired) nothing
            // happens.
            if (this.params[1] == 0) {
                playAnimation(1, false);
                return;
            }
            if (this.params[1] == 1) {
                playAnimation(3, false);
                return;
            }
            return;
        }
        if (this.kind == 14) {
            playAnimation(1, false);
            return;
        }
        if (this.kind == 8) {
            // If the companion's params[0] is 1, it plays 9 and passes the trigger to its own
            // linked actor. Otherwise it plays 3, whose end makes the companion react in update().
            // Kind 68 below does the same on params[0] 0.
            Actor companion = game.companion;
            if (companion.kind == 13) {
                if (companion.params[0] == 1) {
                    playAnimation(9, false);
                    Actor linked = game.findBulletBySlot(params[0]);
                    if (linked != null) {
                        linked.reactToHit();
                    }
                    return;
                }
                playAnimation(3, false);
            }
            return;
        }
        if (this.kind == 68) {
            Actor companion = game.companion;
            if (companion.kind == 13) {
                if (companion.params[0] == 0) {
                    playAnimation(3, false);
                    Actor linked = game.findBulletBySlot(params[0]);
                    if (linked != null) {
                        linked.reactToHit();
                    }
                    return;
                }
                playAnimation(2, false);
            }
            return;
        }
        if (this.kind == 28) {
            playAnimation(3, false);
            return;
        }
        if (this.kind == 34) {
            // The hidden cannon appears and falls with full collision; phase 0 in update() then
            // fixes it where it lands.
            sprite.setVisible(true);
            accelY = GameScreen.fixedY(307200);
            collisionMask = 7;
            return;
        }
        if (this.kind == 3) {
            playAnimation(2, false);
            return;
        }
        if (this.kind == 23) {
            // Starts the descent: phase 4 when params[1] is 1, phase 1 otherwise.
            if (params[1] == 1) {
                params[0] = 4;
                return;
            }
            params[0] = 1;
            return;
        }
        if (this.kind == 26) {
            game.setMode(GameScreen.MODE_TARGET);
            return;
        }
        if (this.kind == 61) {
            params[0] = 1;
            return;
        }
        if (this.kind == 60) {
            params[0] = 0;
            return;
        }
        if (this.kind == 36) {
            playAnimation(23, false);
            return;
        }
        if (this.kind == 56) {
            // Opens the lane choice that update() checks, locks the hero and game mode, and drops
            // held keys.
            params[0] = 4;
            game.player.params[8] = 2;
            game.setMode(GameScreen.MODE_LOCK);
            Sprite.keysDown = 0;
            return;
        }
        if (this.kind == 38) {
            params[0] = 0;
        }
    }

    // Finalise this actor after its attached action ends
    public final void finishAction() {
        // Kind 34 hides and returns to its spawn pixels, kind 60 goes to phase 3 and is released
        // for good, and kind 36 ends its two-animation cycle.
        if (this.kind == 34) {
            sprite.setVisible(false);
            setPositionAligned(params[2], params[3], 0);
            return;
        }
        if (this.kind == 60) {
            params[0] = 3;
            release(true);
            return;
        }
        if (this.kind == 36) {
            playAnimation(35, false);
        }
    }

    // Hide this actor off-screen and stop its movement
    private void resetMotion() {
        sprite.setVisible(false);
        // -102400 is -100 px on both axes; accelX is left unchanged.
        setPosition(-102400, -102400);
        velX = 0;
        velY = 0;
        accelY = 0;
    }

    // Queue this actor for removal; a pooled slot is marked killed (2) or free (0)
    public final void release(boolean permanentKill) {
        // Actors outside the pool (slot -1) are only removed.
        game.removeActor(this);
        if (slot >= 0) {
            if (permanentKill) {
                game.actorStates[slot] = 2;
                return;
            }
            game.actorStates[slot] = 0;
        }
    }

    // ======== Save / restore ========

    public final void saveState() {
        // Stores direction, flags, positions, collision mask, animation, looping and visibility
        // flags and velX, then params from slot 12. Kind -1 has no savedState, so it returns at
        // once.
        if (this.kind == -1) return;
        savedState[0] = direction;
        savedState[1] = grounded ? 1 : 0;
        savedState[2] = moved ? 1 : 0;
        savedState[3] = posX;
        savedState[4] = posY;
        savedState[5] = prevX;
        savedState[6] = prevY;
        savedState[7] = collisionMask;
        savedState[8] = sprite.sprite.animation;
        savedState[9] = sprite.looping ? 1 : 0;
        savedState[10] = sprite.isVisible() ? 1 : 0;
        savedState[11] = velX;

        if (paramCounts[this.kind] > 0) {
            System.arraycopy(params, 0, savedState, 12, paramCounts[this.kind]);
        }
    }

    public final void restoreState() {
        if (this.kind == -1) return;
        // velY and both accelerations are not saved and come back as 0. startAnimation restarts
        // the saved animation from its start and refreshes bounds, then setPosition moves the
        // sprite.
        direction = savedState[0];
        grounded = savedState[1] != 0;
        moved = savedState[2] != 0;
        posX = savedState[3];
        posY = savedState[4];
        prevX = savedState[5];
        prevY = savedState[6];
        collisionMask = savedState[7];
        velX = savedState[11];
        velY = 0;
        accelX = 0;
        accelY = 0;
        startAnimation(savedState[8], savedState[9] != 0);
        sprite.setVisible(savedState[10] != 0);
        setPosition(posX, posY);
        if (paramCounts[this.kind] > 0) {
            System.arraycopy(savedState, 12, params, 0, paramCounts[this.kind]);
        }
        // Both heroes come back at full health with no horizontal speed, idling, which replaces
        // the saved animation.
        if (kind == 0) {
            params[6] = params[7];
            velX = 0;
            playAnimation(0, true);
            return;
        }
        if (kind == 30) {
            params[6] = params[7];
            velX = 0;
            playAnimation(1, true);
        }
    }

    // Cancel the hero's attack state
    public static void resetHeroMode() {
        // Acts only on a kind 0 hero: it clears the charge timer and combo index, hides and
        // releases the attack box and returns to free mode. Kind 30 heroes are left untouched.
        if (game.player.kind == 0) {
            game.player.params[0] = -1;
            game.player.params[3] = -1;
            game.attackBox.sprite.setVisible(false);
            game.attackBox.release(false);
            game.player.params[8] = 0;
        }
    }
}
