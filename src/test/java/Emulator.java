import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real Launcher once in MicroEmulator's headless host (system class loader, so that the
// tests see the game's statics) and drives it with key events.
final class Emulator {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/game.jad", "Launcher" });
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof SplashCanvas;
            }
        }, 5000);
        Thread.sleep(1700);
        key(-6); // sound question: yes
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof Sprite;
            }
        }, 10000);
        // Records whether the canvas's own loop reached the menu before the tests take over.
        loopRanAfterSplash = Sprite.running && Sprite.screen == Sprite.MENU;
        SplashCanvas.soundEnabled = false;
        // the tests drive the canvas's frames themselves from here on
        Sprite.running = false;
        // The loop checks running once per frame, so 200 ms lets a 50 ms frame already under way
        // finish before the tests tick by hand.
        Thread.sleep(200);
    }

    static boolean loopRanAfterSplash;

    static Sprite canvas() {
        return (Sprite) current();
    }

    // press a game action (Canvas.FIRE, UP...) or a key code for one frame
    static void press(int gameAction) {
        pressKey(canvas().getKeyCode(gameAction));
    }

    // a game action goes down (or up) and one frame runs
    static void down(int gameAction) {
        canvas().keyPressed(canvas().getKeyCode(gameAction));
        frame();
    }

    static void up(int gameAction) {
        canvas().keyReleased(canvas().getKeyCode(gameAction));
        frame();
    }

    // put the hero on a tile column, standing on row `row`
    static void place(Actor hero, int col, int row) {
        // Tiles are 24 px, so column 5 puts x at 132, the centre of the tile.
        hero.setPositionAligned(col * 24 + 12, row * 24 - 16, 0);
        frames(3);
    }

    /**
     * The press is seen in the first tick and the release in the second, so each call costs two
     * frames.
     */
    static void pressKey(int code) {
        canvas().keyPressed(code);
        frame();
        canvas().keyReleased(code);
        frame();
    }

    // hold a game action down for n frames
    static void hold(int gameAction, int n) {
        int code = canvas().getKeyCode(gameAction);
        canvas().keyPressed(code);
        frames(n);
        canvas().keyReleased(code);
        frame();
    }

    // the y of an actor's feet, in pixels
    static int feet(Actor actor) {
        // Positions are in 1/1024 pixel: top + height is shifted up before it is added, and the
        // sum is shifted back. posY 102400 (100 px) with top 0 and height 20 gives 120.
        return actor.posY + (actor.sprite.getTop() + actor.sprite.getBoundsHeight() << 10) >> 10;
    }

    // hold RIGHT until the hero passes pixel x (at most n frames), then let go
    static void walkRightTo(Actor hero, int x, int n) {
        int code = canvas().getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        canvas().keyPressed(code);
        for (int i = 0; i < n && hero.posX >> 10 < x; i++) {
            frame();
        }
        canvas().keyReleased(code);
        frame();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    private static Image screen;

    // one frame ticked, then painted offscreen as the window would show it
    static void frame() {
        if (screen == null) {
            screen = Image.createImage(Sprite.screenWidth, Sprite.screenHeight);
        }
        // Ticks with the fixed FRAME time, as the loop does, then paints into an offscreen image
        // made once at screen size.
        canvas().tick(Sprite.FRAME);
        canvas().paint(screen.getGraphics());
    }

    // from the menu: load a stage and play until its script's first step has run
    static GameScreen play(int stage) {
        Sprite.screen = Sprite.MENU;
        Sprite.menuItem = 0;
        Sprite.stageIndex = stage;
        press(javax.microedition.lcdui.Canvas.FIRE);
        // Loading ends once screen leaves LOADING, after at most 200 frames.
        for (int i = 0; i < 200 && Sprite.screen == Sprite.LOADING; i++) {
            frame();
        }
        return Sprite.gameState;
    }

    interface Check {
        boolean ok();
    }

    static boolean waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static Displayable current() {
        // Returns null until a MIDlet is running.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }
}
