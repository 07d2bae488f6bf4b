import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// stages 1 to 3: the mini-games and the second hero, played with the keys
public class MiniGameTest {

    // alternate left and right, from the first frame of a swing: keeps the balance bar steady
    static final String STEADY = ".L..R" + "LRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRL";

    /**
     * Every test starts the emulator anew, because Sprite and GameScreen keep their state in
     * static fields.
     */
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    // the first active actor of a kind, once the camera has brought it in
    static Actor find(GameScreen game, int kind) {
        // Checks before each frame, so an actor already present is returned without advancing the
        // game.
        for (int frame = 0; frame < 60; frame++) {
            for (int i = 0; i < game.bullets.size(); i++) {
                Actor actor = (Actor) game.bullets.elementAt(i);
                if (actor.kind == kind) {
                    return actor;
                }
            }
            Emulator.frames(1);
        }
        return null;
    }

    static GameScreen stage(int stage) {
        GameScreen game = Emulator.play(stage);
        Emulator.frames(20);
        return game;
    }

    // from the frame after the hero has stepped on (col, pixel x), play the balance keys
    static void swing(Actor hero, int x, String keys) {
        hero.direction = 1;
        // Tiles are 24 pixels, so 13 * 24 - 16 = 296 puts the hero above row 13.
        hero.setPositionAligned(x, 13 * 24 - 16, 0);
        // Waits at most 12 frames for params[8] to become 2, then plays the keys anyway.
        for (int i = 0; i < 12 && hero.params[8] != 2; i++) {
            Emulator.frames(1);
        }
        // STEADY must be at least 90 characters long, or the substring calls below throw.
        for (int i = 0; i < keys.length(); i++) {
            int action = keys.charAt(i) == 'L' ? Canvas.LEFT : keys.charAt(i) == 'R' ? Canvas.RIGHT : 0;
            if (action != 0) {
                Emulator.canvas().keyPressed(Emulator.canvas().getKeyCode(action));
            }
            Emulator.frames(1);
            if (action != 0) {
                Emulator.canvas().keyReleased(Emulator.canvas().getKeyCode(action));
            }
        }
    }

    @Test
    public void weaponSelect() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        Emulator.place(hero, 24, 13);
        Emulator.press(Canvas.RIGHT);
        Emulator.down(Canvas.FIRE);
        // FIRE is still held here; the release comes after these checks.
        assertEquals(1, hero.params[0]);
        assertTrue(hero.hasState(8));
        Emulator.up(Canvas.FIRE);
        Emulator.frames(2);
        // Once FIRE is up, two frames must be enough to empty the task list.
        assertEquals(0, game.tasks.size());
    }

    @Test
    public void theTubeLaunchesTheHeroOntoTheLedgeOverTheSpikes() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        Emulator.frames(40);
        Emulator.walkRightTo(hero, 15 * 24, 120); // walks into the tube
        // params[8] is 5 while the hero is inside the tube.
        assertEquals(5, hero.params[8]);
        Emulator.press(Canvas.UP);
        Emulator.frames(45);
        assertEquals(5 * 24, Emulator.feet(hero));
        Emulator.walkRightTo(hero, 24 * 24, 120); // off the ledge's end, past the spikes
        Emulator.frames(20);
        assertTrue(hero.grounded);
        assertEquals(hero.params[7], hero.params[6]);
        // Positions have 10 fractional bits, so >> 10 gives pixels: the hero must be past 22 * 24
        // = 528.
        assertTrue(hero.posX >> 10 > 22 * 24);
    }

    // from the checkpoint before it, onto the throw spot at col, and a good throw
    static Actor throwFromSpot(GameScreen game, int checkpoint, int col) {
        Actor hero = game.player;
        // Row 13 is the ground row; its top is at 13 * 24 = 312 pixels.
        Emulator.place(hero, checkpoint, 13);
        Emulator.walkRightTo(hero, col * 24 + 4, 80);
        Emulator.press(Canvas.FIRE); // onto the throw spot: aiming starts
        assertEquals(2, hero.params[8]);
        assertEquals(13 * 24, Emulator.feet(hero));
        // The 4-frame and 3-frame gaps set when the second and third presses land. Changing them
        // moves the throw off the middle and the mark.
        Emulator.frames(4);
        Emulator.press(Canvas.FIRE); // across, at the middle
        Emulator.frames(3);
        Emulator.press(Canvas.FIRE); // down, at the mark: thrown
        return hero;
    }

    @Test
    public void aGoodThrowGoesByTheHolderToTheElevatorThatLiftsTheHeroToTheLedge() {
        GameScreen game = stage(1);
        Actor hero = throwFromSpot(game, 30, 34);
        Actor elevator = find(game, 23);
        // Bounded at 150 frames, so a missed throw fails the assertion instead of hanging the
        // test.
        for (int i = 0; i < 150 && elevator.params[0] != 2; i++) {
            Emulator.frames(1);
        }
        assertEquals(2, elevator.params[0]); // down in its shaft
        assertEquals(0, hero.params[8]);
        Emulator.walkRightTo(hero, 40 * 24 + 12, 80); // onto it: it climbs
        Emulator.frames(60);
        assertEquals(0, elevator.params[0]);
        Emulator.walkRightTo(hero, 44 * 24, 60); // off, along the ledge
        assertEquals(8 * 24, Emulator.feet(hero));
    }

    @Test
    public void theThrowInStageTwoDropsTheElevatorAndFreesTheHero() {
        GameScreen game = stage(2);
        Actor hero = throwFromSpot(game, 40, 50);
        for (int i = 0; i < 60 && hero.params[8] != 0; i++) {
            Emulator.frames(1);
        }
        int x = hero.posX;
        Emulator.walkRightTo(hero, 58 * 24, 40);
        assertTrue(hero.posX > x);
    }

    @Test
    public void balanceIsCrossedWithTheKeysAndLostWithout() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        // 62 keys of STEADY are enough to cross; x 1284 lies 52 pixels past the start at 1232.
        swing(hero, 1232, STEADY.substring(0, 62));
        assertEquals(0, hero.params[8]);
        assertEquals(hero.params[7], hero.params[6]);
        assertTrue(hero.posX >> 10 > 1284);
        // The same swing with idle frames only: without keys the balance is lost, state 14 is set
        // and params[6] drops to 0.
        swing(hero, 1232, "..................................................");
        assertTrue(hero.hasState(14));
        assertEquals(0, hero.params[6]);
    }

    @Test
    public void cartRideEndsAtTheWall() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        Emulator.place(hero, 70, 13);
        Actor cart = find(game, 7);
        swing(hero, 74 * 24, STEADY.substring(0, 90));
        assertTrue(cart.hasState(2));
        assertEquals(0, hero.params[8]);
        assertTrue(hero.params[6] > 0);
    }

    @Test
    public void rhythmGameHitAndMissWithTheHeroStandingStill() {
        GameScreen game = stage(2);
        Actor hero = game.player;
        Emulator.place(hero, 26, 13);
        int code = Emulator.canvas().getKeyCode(Canvas.RIGHT);
        // The key stays down for the whole test. The unchanged posX at the end shows that the
        // mini-game holds the hero still.
        Emulator.canvas().keyPressed(code); // walks in, and keeps the key down
        for (int i = 0; i < 80 && hero.params[8] != 2; i++) {
            Emulator.frames(1);
        }
        int x = hero.posX;
        // 34 frames after params[8] becomes 2, the first note is on the mark; the timing is this
        // exact.
        Emulator.frames(34); // the first note comes to the mark: every number key hits it
        // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so the loop presses all ten at once.
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++) {
            Emulator.canvas().keyPressed(key);
        }
        Emulator.frames(1);
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++) {
            Emulator.canvas().keyReleased(key);
        }
        Emulator.frames(10);
        assertEquals(hero.params[7], hero.params[6]);
        Emulator.frames(50); // the second note passes unplayed
        // One unplayed note costs exactly one from params[6].
        assertEquals(hero.params[7] - 1, hero.params[6]);
        assertEquals(x, hero.posX);
        Emulator.canvas().keyReleased(code);
    }

    @Test
    public void targetBossFallsToThreeHits() {
        GameScreen game = stage(2);
        Actor hero = game.player;
        Emulator.place(hero, 30, 13); // the rhythm game first: its script step leads to the boss's
        // Up to 1500 frames, for as long as a task of kind 22 is at the head of the list.
        // params[6] is reset to params[7] every frame so losses do not end the run.
        for (int i = 0; i < 1500 && game.tasks.size() > 0 && ((Task) game.tasks.elementAt(0)).kind == 22; i++) {
            hero.params[6] = hero.params[7];
            Emulator.frames(1);
        }
        Emulator.place(hero, 79, 13);
        Actor boss = find(game, 26);
        Emulator.hold(Canvas.RIGHT, 30); // into the arena, onto the goal
        Actor goal = find(game, 27);
        // Each pass handles one input, in order of need: back onto the goal, then face right, then
        // FIRE. FIRE is pressed only when the marker is in state 6, params[19] is 0 and the hero
        // is grounded.
        for (int i = 0; i < 1200 && boss.params[0] != 4; i++) {
            hero.params[6] = hero.params[7];
            if (!hero.sprite.collidesWith(goal.sprite)) {
                Emulator.press(hero.posX < goal.posX ? Canvas.RIGHT : Canvas.LEFT); // back onto the goal
            } else if (hero.direction == 0) {
                Emulator.press(Canvas.RIGHT); // face the boss
            } else if (game.markerActor.hasState(6) && hero.params[19] == 0 && hero.grounded) {
                Emulator.press(Canvas.FIRE);
            } else {
                Emulator.frames(1);
            }
        }
        assertEquals(4, boss.params[0]);
        // Once the boss is in state 4, tileRight must reach the map's full width.
        assertEquals(game.mapWidth, game.tileRight);
    }

    @Test
    public void secondHeroWalksAndJumps() {
        GameScreen game = stage(3);
        Actor hero = game.player;
        assertEquals(30, hero.kind);
        Emulator.frames(60); // the scripted walk, then the keys are the player's
        int x = hero.posX;
        Emulator.hold(Canvas.RIGHT, 10);
        // 20 << 10 is 20 pixels in fixed point.
        assertTrue(hero.posX > x + (20 << 10));
        int y = hero.posY;
        Emulator.hold(Canvas.UP, 5);
        assertTrue(hero.posY < y - (20 << 10));
    }

    @Test
    public void theRolledObjectStopsAtTheStep() {
        GameScreen game = stage(2);
        Emulator.walkRightTo(game.player, 14 * 24, 120);
        Actor rolled = find(game, 12);
        Emulator.walkRightTo(game.player, 20 * 24 - 6, 40); // touches it: it rolls
        Emulator.frames(40);
        assertTrue(rolled.hasState(2));
        // Centre column 23 is 23 * 24 + 12 = 564 pixels, with 12 pixels of tolerance either side.
        assertEquals(23 * 24 + 12, rolled.posX >> 10, 12);
    }

    @Test
    public void theCannonWaitsForThePumpThenKnocksDownItsMark() {
        GameScreen game = stage(3);
        Actor hero = game.player;
        Emulator.frames(60);
        Emulator.place(hero, 70, 14);
        Actor cannon = find(game, 34);
        Emulator.walkRightTo(hero, 72 * 24 + 4, 20);
        // Before the pump has been worked, FIRE here leaves the cannon in state 0.
        Emulator.press(Canvas.FIRE); // nothing to aim yet
        assertEquals(0, cannon.params[0]);
        Emulator.place(hero, 62, 14);
        Emulator.walkRightTo(hero, 66 * 24 + 4, 60); // to the pump
        // Ten presses at the pump are what make the cannon visible.
        for (int i = 0; i < 10; i++) {
            Emulator.press(Canvas.FIRE);
        }
        assertTrue(cannon.sprite.isVisible());
        Emulator.frames(30); // it drops to the ground
        Emulator.walkRightTo(hero, 72 * 24 + 4, 60);
        Emulator.press(Canvas.FIRE); // aim
        assertEquals(2, cannon.params[0]);
        // UP held 8 frames sets the aim for this shot.
        Emulator.hold(Canvas.UP, 8); // to 45 degrees
        Emulator.press(Canvas.FIRE);
        Actor mark = find(game, 50);
        Emulator.frames(12);
        assertEquals(1, mark.params[1]);
        assertEquals(0, hero.params[8]);
    }
}
