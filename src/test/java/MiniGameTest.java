import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// stages 1 to 3: the mini-games and the second hero, played with the keys
public class MiniGameTest {

    // alternate left and right, from the first frame of a swing: keeps the balance bar steady
    static final String STEADY = ".L..R" + "LRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRLRL";

    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    // the first active actor of a kind, once the camera has brought it in
    static Actor find(GameScreen game, int kind) {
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
        hero.setPositionAligned(x, 13 * 24 - 16, 0);
        for (int i = 0; i < 12 && hero.params[8] != 2; i++) {
            Emulator.frames(1);
        }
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
        assertEquals(1, hero.params[0]);
        assertTrue(hero.hasState(8));
        Emulator.up(Canvas.FIRE);
        Emulator.frames(2);
        assertEquals(0, game.tasks.size());
    }

    @Test
    public void aimAndThrowDropsTheElevator() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        Emulator.place(hero, 34, 13);
        Actor elevator = find(game, 23);
        int y = elevator.posY;
        Emulator.press(Canvas.FIRE); // onto the throw spot: aiming starts
        assertEquals(2, hero.params[8]);
        Emulator.frames(4);
        Emulator.press(Canvas.FIRE); // across, at the middle
        Emulator.frames(3);
        Emulator.press(Canvas.FIRE); // down, at the mark: thrown
        Emulator.frames(40);
        assertEquals(0, hero.params[8]);
        assertTrue(elevator.posY > y);
    }

    @Test
    public void balanceIsCrossedWithTheKeysAndLostWithout() {
        GameScreen game = stage(1);
        Actor hero = game.player;
        swing(hero, 1232, STEADY.substring(0, 62));
        assertEquals(0, hero.params[8]);
        assertEquals(hero.params[7], hero.params[6]);
        assertTrue(hero.posX >> 10 > 1284);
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
    public void rhythmGameHitAndMiss() {
        GameScreen game = stage(2);
        Actor hero = game.player;
        Emulator.place(hero, 30, 13);
        int frame = 0;
        while (hero.params[8] != 2 && frame++ < 10) {
            Emulator.frames(1);
        }
        Emulator.frames(34); // the first note comes to the mark: every number key hits it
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
        assertEquals(hero.params[7] - 1, hero.params[6]);
    }

    @Test
    public void targetBossFallsToThreeHits() {
        GameScreen game = stage(2);
        Actor hero = game.player;
        Emulator.place(hero, 30, 13); // the rhythm game first: its script step leads to the boss's
        for (int i = 0; i < 1500 && game.tasks.size() > 0 && ((Task) game.tasks.elementAt(0)).kind == 22; i++) {
            hero.params[6] = hero.params[7];
            Emulator.frames(1);
        }
        Emulator.place(hero, 79, 13);
        Actor boss = find(game, 26);
        Emulator.hold(Canvas.RIGHT, 30); // into the arena, onto the goal
        Actor goal = find(game, 27);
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
        assertTrue(hero.posX > x + (20 << 10));
        int y = hero.posY;
        Emulator.hold(Canvas.UP, 5);
        assertTrue(hero.posY < y - (20 << 10));
    }
}
