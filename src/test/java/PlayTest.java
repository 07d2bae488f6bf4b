/*
 * Drives stage 0 through the emulated canvas. Each test starts the emulator, loads stage 0, runs
 * ten frames, then feeds key presses and frame steps and checks the static screen state and the
 * hero actor. Positions sit on a 24-pixel tile grid, and posX and posY are fixed point with ten
 * fraction bits, so a distance of d pixels is compared as d << 10. Some tests write fields
 * directly (params[6], maxStage, positions) to reach a situation faster than by playing to it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// stage 0 through the canvas: loading, walking, jumping, attacking, collecting, dying, the exit
public class PlayTest {

    /**
     * The GameScreen returned by Emulator.play, replaced before each test.
     */
    private GameScreen game;

    @Before
    public void load() throws Exception {
        Emulator.start();
        game = Emulator.play(0);
        Emulator.frames(10);
    }

    @Test
    public void theSoftKeySkipsTheMessageThenLeavesForTheMenu() {
        // Ten frames in, a message is still waiting: the first press of key code -7 only dismisses
        // it, and a second one, a frame later, leaves play for the menu and drops the game state.
        assertTrue(Sprite.waiting);
        Emulator.pressKey(-7);
        assertFalse(Sprite.waiting);
        assertEquals(Sprite.PLAY, Sprite.screen);
        Emulator.frames(1);
        Emulator.pressKey(-7);
        assertEquals(Sprite.MENU, Sprite.screen);
        assertNull(Sprite.gameState);
    }

    @Test
    public void stageZeroLoadsAndTheHeroStandsOnTheGround() {
        assertEquals(100, Sprite.loadProgress);
        assertEquals(Sprite.PLAY, Sprite.screen);
        Actor hero = game.player;
        assertTrue(hero.grounded);
        // The bottom of the sprite's bounds (y, plus top offset, plus height) is the ground line:
        // row 13 times 24 gives pixel 312.
        assertEquals(13 * 24, hero.sprite.y + hero.sprite.getTop() + hero.sprite.getBoundsHeight());
        assertNotNull(game.scoreIcon);
    }

    @Test
    public void keysWalkJumpAttackAndCollect() {
        Actor hero = game.player;
        int x = hero.posX;
        Emulator.hold(Canvas.RIGHT, 45);
        // 100 << 10 is 102400, so the hero gained more than 100 pixels over the 45 frames, picking
        // up three score items on the way.
        assertTrue(hero.posX > x + (100 << 10));
        assertEquals(3, GameScreen.score);
        int y = hero.posY;
        Emulator.hold(Canvas.UP, 6);
        assertTrue(hero.posY < y - (20 << 10));
        Emulator.frames(30);
        Emulator.hold(Canvas.FIRE, 2);
        assertTrue(hero.hasState(5));
        assertTrue(game.attackBox.sprite.isVisible());
    }

    @Test
    public void deathPutsTheHeroBackAtItsCheckpoint() {
        Actor hero = game.player;
        Emulator.frames(50); // the opening message ends and clears the keys
        Emulator.hold(Canvas.RIGHT, 70); // past the checkpoint (column 14), up to the breakable block
        // params[6] is set to 1 and the loop waits for it to climb back to params[7]; that is
        // taken as the respawn, which the checks below then locate.
        hero.params[6] = 1;
        // 28 * 24 + 12 = 684 is the centre of column 28; y is 296, 16 pixels above the row-13
        // ground line.
        hero.setPositionAligned(28 * 24 + 12, 13 * 24 - 16, 0); // onto the deadly tiles
        for (int i = 0; i < 80 && hero.params[6] < hero.params[7]; i++) {
            Emulator.frames(1);
        }
        assertEquals(hero.params[7], hero.params[6]);
        // Within one tile of pixel 336, the left edge of column 14.
        assertEquals(14 * 24, hero.sprite.getCenterX(), 24);
        assertEquals(Sprite.PLAY, Sprite.screen);
    }

    @Test
    public void theExitShowsTheResultsAndLoadsTheNextStage() {
        // Zeroed first, so a rise to 1 can only come from finishing stage 0.
        Sprite.maxStage = 0;
        game.player.setPositionAligned(86 * 24 + 12, 13 * 24 - 16, 0);
        // Up to 200 frames for the screen to leave PLAY once the hero stands at pixel 2076, the
        // centre of column 86.
        for (int i = 0; i < 200 && Sprite.screen == Sprite.PLAY; i++) {
            Emulator.frames(1);
        }
        assertEquals(Sprite.RESULTS, Sprite.screen);
        assertEquals(1, Sprite.maxStage);
        // FIRE on the results screen, then 120 frames of loading, bring up a new GameScreen for
        // stage 1.
        Emulator.press(Canvas.FIRE);
        Emulator.frames(120);
        assertEquals(Sprite.PLAY, Sprite.screen);
        assertNotSame(game, Sprite.gameState);
        assertEquals(1, Sprite.stageIndex);
    }

    @Test
    public void cheatCodes() {
        // After the digits 9, 1, 1, STAR flips invincibility and POUND flips unlimited ammo; each
        // is checked against its value before, so the test holds from either start.
        Emulator.pressKey(Canvas.KEY_NUM9);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM1);
        boolean free = GameScreen.invincible;
        Emulator.pressKey(Canvas.KEY_STAR);
        assertTrue(GameScreen.invincible != free);
        if (GameScreen.invincible) {
            int y = game.player.posY;
            Emulator.hold(Canvas.UP, 3);
            assertTrue(game.player.posY < y);
            // A second STAR turns invincibility back off.
            Emulator.pressKey(Canvas.KEY_STAR);
        }
        boolean bounds = GameScreen.unlimitedAmmo;
        Emulator.pressKey(Canvas.KEY_POUND);
        assertTrue(GameScreen.unlimitedAmmo != bounds);
        // The digits 1, 1, 9 then raise maxStage from 0 to 7.
        Sprite.maxStage = 0;
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM9);
        assertEquals(7, Sprite.maxStage);
    }

    @Test
    public void downDropsThroughThePlatform() {
        Actor hero = game.player;
        Emulator.frames(150); // the opening messages
        Emulator.place(hero, 35, 13); // on the bouncer
        Emulator.press(Canvas.UP);
        Emulator.frames(13);
        Emulator.walkRightTo(hero, 38 * 24, 30); // bounced up onto the platform
        Emulator.frames(20);
        // 10 * 24 = 240 is the platform's top, three rows above the ground at 312; DOWN brings the
        // feet back there within 12 frames.
        assertEquals(10 * 24, Emulator.feet(hero));
        Emulator.press(Canvas.DOWN);
        Emulator.frames(12);
        assertEquals(13 * 24, Emulator.feet(hero));
    }
}
