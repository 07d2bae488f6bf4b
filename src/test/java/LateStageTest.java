/*
 * Tests the later stages end to end by stepping the emulator-hosted game one frame at a time
 * through Emulator. Each test loads a stage, places or moves the hero, and runs frames in a loop
 * with a cap until some condition holds. It then asserts on actor states, the camera or the
 * screen. All tests share one emulator and the game's static state, and Emulator.start sets that
 * up only on the first call. hitObject and freeMove are the shared input sequences.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// stages 4 to 7: the lock game, the health-bar boss, the companion, the ending
public class LateStageTest {

    @Before
    public void start() throws Exception {
        // Starts the emulator on the first test only; later calls return at once.
        Emulator.start();
    }

    // the hero hits the object that flies to (and starts) the actor beyond it
    static void hitObject(GameScreen game, int col) {
        // Passing column 12 first sets the checkpoint, which later tests expect the hero to return
        // to at 12 * 24 px.
        Emulator.place(game.player, 12, 13); // through the checkpoint
        Emulator.place(game.player, col - 3, 13);
        MiniGameTest.find(game, 40);
        Emulator.place(game.player, col - 1, 13);
        // The 30 frames let the camera catch up before the hit.
        Emulator.frames(30); // the camera catches up, and brings in what lies beyond
        // RIGHT and then FIRE, each a press and release over two frames, so the hero faces the
        // object and hits it.
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(6);
    }

    @Test
    public void everyStageLoadsAndIsCrossedOnScreen() {
        for (int stage = 0; stage < 8; stage++) {
            GameScreen game = Emulator.play(stage);
            assertEquals(100, Sprite.loadProgress);
            Emulator.frames(5);
            assertEquals(Sprite.PLAY, Sprite.screen);
            // Stage 3 starts the hero as kind 30, and every other stage as kind 0.
            assertEquals(stage == 3 ? 30 : 0, game.player.kind);
            Emulator.frames(100); // the opening script, with stage 3's fades
            Emulator.hold(Canvas.RIGHT, 10); // the view leads the hero
            freeMove();
            int code = Emulator.canvas().getKeyCode(Canvas.RIGHT);
            Emulator.canvas().keyPressed(code);
            // Holds RIGHT for up to 400 frames, until the view's right edge is within one tile of
            // tileRight * 24.
            for (int i = 0; i < 400 && game.cameraX + game.viewWidth < game.tileRight * 24 - 24; i++) {
                game.player.params[6] = game.player.params[7]; // the mini-games on the way cost no life
                Emulator.frames(1);
            }
            Emulator.canvas().keyReleased(code);
            freeMove();
            // The view must end at the map's right edge, within one 24 px tile.
            assertEquals(game.mapWidth * 24, game.cameraX + game.viewWidth, 24);
        }
    }

    // the cheat keys 9 1 1, then * toggles the hero's free move
    static void freeMove() {
        // Each key is a full press and release over two frames.
        Emulator.pressKey(Canvas.KEY_NUM9);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_STAR);
    }

    @Test
    public void lockRightPickOpensTheBlock() {
        GameScreen game = MiniGameTest.stage(6);
        hitObject(game, 36);
        assertEquals(2, game.player.params[8]);
        Actor block = MiniGameTest.find(game, 14);
        for (int i = 0; i < 300 && !block.hasState(1); i++) {
            // Presses 5 only when the slider sits at sliderMaxY with no lane chosen. Otherwise it
            // waits a frame, for up to 300 rounds.
            if (game.sliderY == game.sliderMaxY && game.selectedLane == -1) {
                Emulator.pressKey(Canvas.KEY_NUM5);
            } else {
                Emulator.frames(1);
            }
        }
        assertTrue(block.hasState(1));
        assertEquals(0, game.player.params[8]);
        assertFalse(game.timeUp);
    }

    @Test
    public void lockTimeRunningOutSpringsTheTrap() {
        GameScreen game = MiniGameTest.stage(6);
        hitObject(game, 36);
        Actor hero = game.player;
        // Gives no input for up to 320 frames. The test passes if time ran out or the trap state
        // 33 began.
        for (int i = 0; i < 320 && !hero.hasState(33); i++) {
            Emulator.frames(1);
        }
        assertTrue(game.timeUp || hero.hasState(33));
        // Waits up to 60 frames for state 33 to end before checking the position.
        for (int i = 0; i < 60 && hero.hasState(33); i++) {
            Emulator.frames(1);
        }
        assertEquals(12 * 24, hero.sprite.getCenterX(), 24); // back at the checkpoint
    }

    @Test
    public void healthBarBossDefeatEndsTheStage() {
        GameScreen game = MiniGameTest.stage(4);
        hitObject(game, 80); // the object wakes the boss
        Actor boss = MiniGameTest.find(game, 38);
        assertEquals(0, boss.params[0]);
        Actor hero = game.player;
        // worn down and stuck on the ground beside the hero, as after a swoop
        boss.params[0] = 2;
        boss.params[1] = 1;
        boss.setPosition(hero.posX + (26 << 10), 13 * 24 - 21 << 10);
        boss.playAnimation(4, true);
        // Up to 40 FIRE presses, stopping as soon as the screen leaves PLAY.
        for (int i = 0; i < 40 && Sprite.screen == Sprite.PLAY; i++) {
            Emulator.press(Canvas.FIRE);
        }
        assertEquals(Sprite.RESULTS, Sprite.screen);
    }

    @Test
    public void companionLostWhenTheWrongWatcherIsHit() {
        GameScreen game = MiniGameTest.stage(5);
        Actor hero = game.player;
        hitObject(game, 42);
        assertNotNull(game.companion);
        // Runs until the hero loses health or the companion reaches state 3, for at most 60
        // frames.
        for (int i = 0; i < 60 && hero.params[6] == hero.params[7] && !game.companion.hasState(3); i++) {
            Emulator.frames(1);
        }
        assertTrue(game.companion.hasState(3));
        Emulator.frames(10);
        assertEquals(12 * 24, hero.sprite.getCenterX(), 24); // the stage goes back to its checkpoint
    }

    @Test
    public void theLastExitShowsTheEnding() {
        GameScreen game = MiniGameTest.stage(7);
        Emulator.place(game.player, 106, 13);
        for (int i = 0; i < 200 && Sprite.screen == Sprite.PLAY; i++) {
            Emulator.frames(1);
        }
        assertEquals(Sprite.ENDING, Sprite.screen);
        assertTrue(Sprite.lastStage);
        // From the ending, FIRE goes straight back to the menu.
        Emulator.press(Canvas.FIRE);
        assertEquals(Sprite.MENU, Sprite.screen);
    }

    @Test
    public void hitObjectsSetOffThePlatformTheLauncherAndTheCompanion() {
        GameScreen game = MiniGameTest.stage(4);
        hitObject(game, 15);
        Emulator.frames(10);
        assertTrue(MiniGameTest.find(game, 6).hasState(1)); // tilts
        hitObject(game, 53);
        Emulator.frames(10);
        Actor launcher = MiniGameTest.find(game, 36);
        assertTrue(launcher.hasState(23) || launcher.hasState(24)); // its loop runs
        game = MiniGameTest.stage(5);
        hitObject(game, 35);
        Emulator.frames(10);
        assertEquals(1, game.companion.direction); // turns
    }

    @Test
    public void theBoulderOpensTheBlockAndStopsAtTheStep() {
        GameScreen game = MiniGameTest.stage(4);
        Emulator.place(game.player, 20, 13);
        Actor boulder = MiniGameTest.find(game, 18);
        Actor block = MiniGameTest.find(game, 14);
        // Walks to 24 * 24 - 6 = 570 px, for at most 40 frames.
        Emulator.walkRightTo(game.player, 24 * 24 - 6, 40); // pushes it
        Emulator.frames(40);
        assertTrue(block.hasState(1));
        assertEquals(1, boulder.params[1]);
        // The boulder must stop within 12 px of tile 32's centre, 780 px.
        assertEquals(32 * 24 + 12, boulder.posX >> 10, 12);
    }

    @Test
    public void hidingInTheGuardsBeatLetsItGoBy() {
        GameScreen game = MiniGameTest.stage(5);
        Actor hero = game.player;
        Emulator.place(hero, 12, 13);
        Emulator.place(hero, 53, 13); // out of its sight
        Actor guard = MiniGameTest.find(game, 59);
        // Waits until the guard faces direction 1 and moves right.
        for (int i = 0; i < 300 && !(guard.direction == 1 && guard.velX > 0); i++) {
            Emulator.frames(1);
        }
        Emulator.walkRightTo(hero, 63 * 24, 60); // behind it, to the hide spot
        int code = Emulator.canvas().getKeyCode(Canvas.UP);
        Emulator.canvas().keyPressed(code); // hides
        // Keeps UP held until the guard faces back and is more than 20 px left of the hero.
        for (int i = 0; i < 200 && !(guard.direction == 0 && guard.posX < hero.posX - (20 << 10)); i++) {
            Emulator.frames(1);
        }
        Emulator.canvas().keyReleased(code);
        Emulator.walkRightTo(hero, 75 * 24, 100);
        Emulator.frames(40);
        assertFalse(hero.hasState(33));
        // The hero must be past 74 * 24 = 1776 px.
        assertTrue(hero.posX >> 10 > 74 * 24);
    }
}
