/*
 * Checks start-up, the menu and animation timing through the emulator: the splash gives way to a
 * Sprite screen with the default font loaded, FIRE toggles sound or opens more games, and a
 * widget's animation ends unless it loops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTheMenu() throws Exception {
        Emulator.start();
        assertTrue(Emulator.current() instanceof Sprite);
        assertTrue(Emulator.loopRanAfterSplash);
        assertNotNull(CustomFont.defaultFont);
    }

    @Test
    public void menuTogglesSoundAndShowsMoreGames() throws Exception {
        Emulator.start();
        Sprite.screen = Sprite.MENU;
        Sprite.menuItem = 0;
        // From item 0, one DOWN reaches the item that FIRE toggles sound with; pressing it twice
        // restores the starting value.
        Emulator.press(Canvas.DOWN);
        boolean sound = SplashCanvas.soundEnabled;
        Emulator.press(Canvas.FIRE);
        assertTrue(SplashCanvas.soundEnabled != sound);
        Emulator.press(Canvas.FIRE);
        assertEquals(sound, SplashCanvas.soundEnabled);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(Sprite.MORE_GAMES, Sprite.screen);
        Emulator.pressKey(-7);
        assertEquals(Sprite.MENU, Sprite.screen);
    }

    @Test
    public void animationsEndUnlessTheyLoop() throws Exception {
        Emulator.start();
        Sprite.loadSprites();
        Widget widget = new Widget(0);
        widget.setAnimation(1, 0, false, true); // two steps of 100 ms
        // 150 ms falls short of the two steps' 200 ms; 60 more makes 210, so the animation is
        // done.
        widget.update(150, true);
        assertFalse(Sprite.isAnimDone(widget.sprite.spriteData));
        widget.update(60, true);
        assertTrue(Sprite.isAnimDone(widget.sprite.spriteData));
        // With true as the third argument, the test expects animation 3 to loop, so even 5000 ms
        // leaves it unfinished.
        widget.setAnimation(3, 0, true, true);
        widget.update(5000, true);
        assertFalse(Sprite.isAnimDone(widget.sprite.spriteData));
    }
}
