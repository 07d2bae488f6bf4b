/*
 * Combines three roles in one Canvas subclass: the instance built with the Launcher is the game
 * canvas, every other instance wraps one Image, and the static members hold the engine's shared
 * tables and state. The canvas thread calls tick then paint every FRAME ms. tick reads the key
 * bits that keyPressed and keyReleased collect, and clears the per-frame ones when it ends. The
 * screen field moves MENU → LOADING → PLAY → RESULTS or ENDING, and GameScreen does the stage
 * work. loadSprites must run before any animation or module lookup, and loadSpriteGroup must run
 * before a set's module images are drawn. tick, paint and the key handlers are synchronized on the
 * canvas, so input never lands in the middle of a frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * 游戏画布、引擎的静态工具箱和图片包装三合一：
 * 一个实例是游戏画布，其他实例各包装一张图片，静态成员是引擎的共享状态
 */
public final class Sprite extends Canvas implements Runnable {

    // ======== 图片包装 ========

    private Image image;

    /**
     * Wraps one image. The game canvas is built by the other constructor and leaves image unset,
     * so the drawing and size methods here are for wrapper instances only.
     */
    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Gives the wrapped image's width. This is not Canvas.getWidth, which on the game canvas gives
     * the screen width.
     */
    public final int getWidth2() {
        return image.getWidth();
    }

    public final int getHeight2() {
        return image.getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // anchor in the low byte, the module's transform (see moduleAnchor) above it
    public final void drawAligned(Graphics g, int x, int y, int anchor) {
        // Unpacks the value: the low byte is the Graphics anchor and bits 8–10 are the transform.
        // For example moduleAnchor(2, 0) gives 0x214, which becomes anchor 0x14 (LEFT|TOP) and
        // transform 2.
        drawRegion(g, x, y, anchor & 0xff, anchor >> 8 & 7);
    }

    public final void drawRegion(Graphics g, int x, int y, int anchor, int transform) {
        // Draws the whole image as a region so that the transform can apply. The anchor is placed
        // on the transformed image.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // the sheet cut into w x h frames, row by row
    public static Sprite[] splitFrames(Sprite sheet, int w, int h) {
        // Integer division drops any leftover strip on the right or bottom. A 100x48 sheet cut
        // into 32x24 frames gives 3 columns, 2 rows and 6 frames, and frame 4 comes from (32, 24).
        int cols = sheet.getWidth2() / w;
        Sprite[] frames = new Sprite[cols * (sheet.getHeight2() / h)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Sprite(Image.createImage(sheet.image, i % cols * w, i / cols * h, w, h, 0));
        }
        return frames;
    }

    // ======== 资源：每个 id 一个文件，文件名为 8 位十六进制 id ========

    public static InputStream openStream(int id) {
        // Zero-pads the lowercase hex id to eight digits, so 0x210000a becomes "0210000a", and
        // looks it up at the jar root. A missing resource gives a null stream, which makes the
        // reads below throw into their catch.
        String name = Integer.toHexString(id);
        while (name.length() < 8) {
            name = "0" + name;
        }
        return Sprite.class.getResourceAsStream("/" + name);
    }

    public static Image loadImageData(int id) {
        // Any failure, a missing file included, gives null rather than an exception.
        try {
            InputStream in = openStream(id);
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // int count, then the ints
    public static int[] getIntArray(int id) {
        try {
            DataInputStream in = new DataInputStream(openStream(id));
            // The count is a big-endian 32-bit int, and each value follows in the same form. A
            // short or missing file gives null.
            int[] values = new int[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            in.close();
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    // one UTF string
    public static String getString(int id) {
        try {
            DataInputStream in = new DataInputStream(openStream(id));
            // readUTF expects a two-byte length and then modified UTF-8 bytes.
            String text = in.readUTF();
            in.close();
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    public static short toShort(byte[] bytes) {
        // Big-endian: the first byte stays signed as the high half, and the second is masked so
        // that its sign does not spread. {0x01, 0xff} gives 511 and {0xff, 0x00} gives -256.
        return (short) (bytes[0] << 8 | bytes[1] & 0xff);
    }

    /**
     * Holds the one sound that can play. A new sound closes the previous one first.
     */
    private static Player player;

    public static void playSound(int id, boolean loop) {
        if (!SplashCanvas.soundEnabled) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(openStream(id), "audio/x-wav");
            // A loop count of -1 repeats until the player is closed. Any failure in the try is
            // swallowed, so the only sign of a problem is silence.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    // ======== 动画表 ========

    public static short[][] sequenceIds;    // [set][anim] sequence id
    public static short[][][] frameLists;   // [set][anim][step] frame id
    public static int[][] partCounts;       // [set][frame]
    public static short[][][] partIds;      // [set][frame][part] module id
    /**
     * dx is the signed upper half and dy the lower 16 bits. Read them back as v >> 16 and (short)
     * v. dx -3, dy 5 is stored as 0xfffd0005.
     */
    public static int[][][] partOffsets;    // [set][frame][part] dx << 16 | dy & 0xffff
    public static byte[] partFlags;         // [module] the module's own transform
    /**
     * Indexed by module minus 1438, because box modules take ids from 1438 up.
     */
    public static int[] partColors;         // [module - 1438], -1 an invisible box
    /**
     * Image modules fill slots 0–1437 and boxes follow, so one lookup serves both kinds.
     */
    private static int[] moduleSizes;       // [module] w << 16 | h
    /**
     * Indexed by the global sequence number that sequenceIds holds, not by [set][anim].
     */
    private static short[][] stepTimes;     // [sequence][step] ms
    /**
     * Filled per set by loadSpriteGroup and cleared by unloadSpriteGroup. A slot is null until its
     * set is loaded.
     */
    private static Sprite[] moduleImages;

    /*
     * /anim: u16 image modules, each u16 module, u16 w, u16 h, u8 flags (image id 0x02100000 + module);
     * u16 boxes, each u16 w, u16 h, i32 color (module 1438 + index);
     * u8 sets, each u8 frames (u8 parts, each u16 module, i16 dx, i16 dy)
     * and u8 animations (u8 steps, each u8 frame, u16 ms)
     */
    public static void loadSprites() throws java.io.IOException {
        // Runs once: a later call returns at once because frameLists is already set.
        if (frameLists != null) {
            return;
        }
        DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream("/anim"));
        // Image module ids must be below 1438. A larger id overflows these arrays at the reads
        // below.
        partFlags = new byte[1438];
        moduleImages = new Sprite[1438];
        int count = in.readUnsignedShort();
        int[] sizes = new int[1438];
        for (int i = 0; i < count; i++) {
            int module = in.readUnsignedShort();
            // Packs width above height. A 40x30 module is stored as 0x0028001e.
            sizes[module] = in.readUnsignedShort() << 16 | in.readUnsignedShort();
            partFlags[module] = in.readByte();
        }
        count = in.readUnsignedShort();
        // Box i gets module id 1438 + i, so its size sits right after the image slots.
        moduleSizes = new int[1438 + count];
        System.arraycopy(sizes, 0, moduleSizes, 0, 1438);
        partColors = new int[count];
        for (int i = 0; i < count; i++) {
            moduleSizes[1438 + i] = in.readUnsignedShort() << 16 | in.readUnsignedShort();
            partColors[i] = in.readInt();
        }
        // Set, frame, part, animation and step counts are each one unsigned byte, so none can
        // exceed 255.
        int sets = in.read();
        sequenceIds = new short[sets][];
        frameLists = new short[sets][][];
        partCounts = new int[sets][];
        partIds = new short[sets][][];
        partOffsets = new int[sets][][];
        // Step times are collected in the global order of sequences. The array starts with room
        // for 1024 and doubles when full at the check below.
        short[][] times = new short[256 * 4][];
        int sequences = 0;
        for (int set = 0; set < sets; set++) {
            int frames = in.read();
            partCounts[set] = new int[frames];
            partIds[set] = new short[frames][];
            partOffsets[set] = new int[frames][];
            for (int frame = 0; frame < frames; frame++) {
                int parts = in.read();
                partCounts[set][frame] = parts;
                partIds[set][frame] = new short[parts];
                partOffsets[set][frame] = new int[parts];
                for (int part = 0; part < parts; part++) {
                    partIds[set][frame][part] = in.readShort();
                    // Java evaluates operands left to right, so dx is read before dy. The mask
                    // stops a negative dy from overwriting dx's bits.
                    partOffsets[set][frame][part] = in.readShort() << 16 | in.readShort() & 0xffff;
                }
            }
            int anims = in.read();
            sequenceIds[set] = new short[anims];
            frameLists[set] = new short[anims][];
            for (int anim = 0; anim < anims; anim++) {
                int steps = in.read();
                frameLists[set][anim] = new short[steps];
                if (sequences == times.length) {
                    short[][] grown = new short[sequences * 2][];
                    System.arraycopy(times, 0, grown, 0, sequences);
                    times = grown;
                }
                times[sequences] = new short[steps];
                for (int step = 0; step < steps; step++) {
                    frameLists[set][anim][step] = (short) in.read();
                    // Step durations are read as signed shorts, in ms.
                    times[sequences][step] = in.readShort();
                }
                // Sequence numbers run over every animation in file order. If set 0 has 3
                // animations they get 0, 1 and 2, and set 1's first animation gets 3.
                sequenceIds[set][anim] = (short) sequences++;
            }
        }
        in.close();
        stepTimes = times;
    }

    public static int getSpriteSize(int module) {
        // Returns the packed w << 16 | h. Read the width as v >>> 16 and the height as v & 0xffff.
        return moduleSizes[module];
    }

    public static Sprite getSprite(int module) {
        // Returns null for a box module, and for an image module whose set has not been loaded.
        return moduleImages[module];
    }

    // what drawAligned needs to draw the module mirrored with the actor
    public static int moduleAnchor(int transform, int flags) {
        // XORs the actor's transform with the module's own and keeps three bits. A mirrored actor
        // (2) drawing a mirrored module (2) gets 0, so the module appears unmirrored. LEFT|TOP
        // fills the anchor byte.
        return ((transform ^ flags) & 7) << 8 | Graphics.LEFT | Graphics.TOP;
    }

    /**
     * The second argument is ignored. Modules that are already loaded are kept, so loading a set
     * again only fills the gaps.
     */
    public static void loadSpriteGroup(int set, int unused) {
        groupImages(set, true);
    }

    /**
     * Modules that this set shares with another set are cleared too, and drawing them then needs
     * that set loaded again.
     */
    public static void unloadSpriteGroup(int set, int unused) {
        groupImages(set, false);
    }

    private static void groupImages(int set, boolean load) {
        // An out-of-range set is ignored without error.
        if (set < 0 || set >= partIds.length) {
            return;
        }
        for (int frame = 0; frame < partIds[set].length; frame++) {
            for (int part = 0; part < partIds[set][frame].length; part++) {
                int module = partIds[set][frame][part];
                // Box modules have no image file.
                if (module >= 1438) {
                    continue;
                }
                if (!load) {
                    moduleImages[module] = null;
                } else if (moduleImages[module] == null) {
                    // The image file id is 0x02100000 + module. A failed load still stores a
                    // wrapper, around a null image.
                    moduleImages[module] = new Sprite(loadImageData(0x02100000 + module));
                }
            }
        }
    }

    // a drawer's state: [0] sequence, [1] loop, [2] ms into the step, [3] done, [4]/[5] speed, [8] step
    public static int[][] newAnimationState() {
        // The single row sits inside an outer array so that holders share one mutable state. It
        // starts with speed 1/1 and the done flag set, so stepAnimation does nothing until
        // startSequence.
        return new int[][] { { 0, 0, 0, 1, 1, 1, 0, 0, 0, 0 } };
    }

    /**
     * Clears time, step and done. The speed is speedNum / speedDen, and speedDen must not be zero
     * because stepAnimation divides by it.
     */
    public static void startSequence(int[][] state, int sequence, int speedNum, int speedDen, boolean loop) {
        int[] s = state[0];
        s[0] = sequence;
        s[1] = loop ? 1 : 0;
        s[2] = 0;
        s[3] = 0;
        s[4] = speedNum;
        s[5] = speedDen;
        s[8] = 0;
    }

    // advance the animation by dt ms
    public static void stepAnimation(int[][] state, int dt) {
        int[] s = state[0];
        if (s[3] != 0) {
            return;
        }
        short[] times = stepTimes[s[0]];
        // Scales dt by the speed with integer division. At speed 1/3, 50 ms adds 16, so 2 ms are
        // lost each frame.
        s[2] += dt * s[4] / s[5];
        // The loop lets a large dt pass several steps in one call. With times {100, 100} and 250
        // ms: step 1 is reached with 150 left, and then a looping sequence returns to step 0 with
        // 50, while a non-looping one sets done and stays on step 1.
        while (s[2] >= times[s[8]]) {
            s[2] -= times[s[8]];
            if (s[8] + 1 < times.length) {
                s[8]++;
            } else if (s[1] != 0) {
                s[8] = 0;
            } else {
                s[3] = 1;
                return;
            }
        }
    }

    // a non-looping sequence has shown its last step
    public static boolean isAnimDone(int[][] state) {
        return state[0][3] != 0;
    }

    // ======== 输入 ========

    public static int keysDown;         // keys down now
    /**
     * Bits are ORed in by keyPressed and cleared at the end of each tick, so a press that is
     * released within one frame is still seen.
     */
    public static int keysPressed;      // pressed since the last frame
    public static int keysReleased;     // released since the last frame
    public static int keyPressCount;    // how many keys were pressed since the last frame
    /**
     * The last soft key code, kept apart from the key bits. tick takes it and clears it once per
     * frame.
     */
    private static int softKey;

    public static boolean isKeyPressed(int bits) {
        return (keysPressed & bits) != 0;
    }

    public static boolean isKeyDown(int bits) {
        return (keysDown & bits) != 0;
    }

    /**
     * keysDown is cleared too, so a key still held reads as up until it is pressed again. A
     * pending soft key is kept.
     */
    public static void clearInput() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        keyPressCount = 0;
    }

    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits are checked before game actions, so a digit key gives only its digit bit even
            // on handsets where it is also a direction. '0' gives 1 << 20 and '9' gives 1 << 11,
            // and '5' gives 0x8000.
            return 1 << 20 - (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 0x200;
        }
        if (keyCode == KEY_POUND) {
            return 0x400;
        }
        // getGameAction may throw for a code it does not know. That case, like any unmapped key,
        // gives 0 bits.
        try {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    return 0x10;
                case RIGHT:
                    return 0x20;
                case LEFT:
                    return 0x40;
                case DOWN:
                    return 0x80;
                case UP:
                    return 0x100;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        // Soft keys set no bits and do not count in keyPressCount. Their release maps through
        // keyBits and touches no direction bits.
        if (keyCode == -6 || keyCode == -7) {
            softKey = keyCode;
            return;
        }
        int bits = keyBits(keyCode);
        // A key stays down until its release, and its pressed bit lasts only until the end of the
        // next tick.
        keysDown |= bits;
        keysPressed |= bits;
        keyPressCount++;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        keysDown &= ~bits;
        keysReleased |= bits;
    }

    // ======== 游戏状态 ========

    public static int screenWidth;
    public static int screenHeight;
    public static GameScreen gameState;
    public static int stageIndex;
    public static int maxStage;
    public static boolean lastStage;
    public static boolean cheatEnabled;
    public static boolean rightAligned = false;
    /**
     * Given in ms. tick lowers it only while waiting is set, and in mode 512 a soft key sets it to
     * 0.
     */
    public static int countdown;
    /**
     * Set by a message-box script step. paint shows message only while this is true.
     */
    public static boolean waiting;
    public static String message;
    public static int actionTimer;
    private static int softkeys;
    private static Random random = new Random();

    // in [min, max)
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        // >>> 1 clears the sign, so the modulo cannot be negative. randomRange(-3, 4) gives one of
        // -3 to 3. Equal bounds return min before the modulo could divide by zero.
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    // 256: the soft key leaves the stage; 512: it skips the message or banner
    public static void setSoftkeys(int mode) {
        // tick only checks for 512. Any other mode, including 256, makes the soft key leave the
        // stage.
        softkeys = mode;
    }

    public static void repaintRegion(int x, int y, int w, int h) {
        // Needs the game canvas to exist, because the static canvas is set by its constructor.
        canvas.repaint(x, y, w, h);
    }

    /**
     * Read only by the RESULTS screen in paint.
     */
    private static long resultTime;
    private static int resultScore;
    private static int resultHearts;

    // keeps the stage result for the results screen
    public static void keepResult(long ms, int score, int hearts) {
        resultTime = ms;
        resultScore = score;
        resultHearts = hearts;
    }

    // ======== 画布 ========

    static final int MENU = 0;
    static final int LOADING = 1;
    static final int PLAY = 2;
    static final int RESULTS = 3;
    static final int ENDING = 4;
    static final int MORE_GAMES = 5;
    /**
     * Each tick is given this fixed 50 ms, whatever the frame really took.
     */
    static final int FRAME = 50;
    /**
     * The order matters: tick treats item 0 as start, 1 as sound, 2 as more games, and anything
     * else as exit.
     */
    private static final String[] MENU_ITEMS = { "Start", "Sound", "More games", "Exit" };

    static Sprite canvas;
    /**
     * Volatile because the loop thread reads it while other threads, such as destroyApp's caller,
     * clear it.
     */
    static volatile boolean running;
    static int screen = MENU;
    static int menuItem;
    static int loadProgress;
    private Launcher launcher;

    /**
     * Must run before resumeGame or repaintRegion, which use the static canvas. The cheat is on
     * only when the app property "cheat" is exactly "true".
     */
    public Sprite(Launcher launcher) {
        setFullScreenMode(true);
        canvas = this;
        this.launcher = launcher;
        screenWidth = getWidth();
        screenHeight = getHeight();
        cheatEnabled = "true".equals(launcher.getAppProperty("cheat"));
        CustomFont.defaultFont = new CustomFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                0xffffff);
    }

    // starts the canvas's loop
    public static void resumeGame() {
        // Starts a loop thread only when none runs. Once running is cleared, the loop ends after
        // its current frame, and a later call starts a new thread.
        if (!running) {
            running = true;
            new Thread(canvas).start();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick(FRAME);
            repaint();
            // Waits for this frame's paint before the timing, so the frame time includes painting.
            serviceRepaints();
            // Sleeps for what remains of the frame, and at least 1 ms. A 30 ms frame sleeps 20 ms;
            // a 70 ms frame sleeps 1 ms, and game time then runs slower than real time.
            long rest = FRAME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Each start builds a new GameScreen. Loading then goes one step per frame through LOADING.
     */
    private static void startStage() {
        gameState = new GameScreen();
        loadProgress = 0;
        screen = LOADING;
    }

    synchronized void tick(int dt) {
        // Takes the soft key and clears it, so each soft press acts only once.
        int soft = softKey;
        softKey = 0;
        boolean select = soft == -6 || isKeyPressed(0x10);
        switch (screen) {
            case MENU:
                if (isKeyPressed(0x100)) {
                    // Only one menu action runs per frame, in the order up, down, left, right,
                    // select. Up wraps from item 0 to (0 + 4 - 1) % 4 = 3.
                    menuItem = (menuItem + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
                } else if (isKeyPressed(0x80)) {
                    menuItem = (menuItem + 1) % MENU_ITEMS.length;
                } else if (menuItem == 0 && isKeyPressed(0x40)) {
                    // Stage choice wraps: left from 0 goes to maxStage, and right from maxStage
                    // goes to 0.
                    stageIndex = stageIndex > 0 ? stageIndex - 1 : maxStage;
                } else if (menuItem == 0 && isKeyPressed(0x20)) {
                    stageIndex = stageIndex < maxStage ? stageIndex + 1 : 0;
                } else if (select) {
                    if (menuItem == 0) {
                        startStage();
                    } else if (menuItem == 1) {
                        SplashCanvas.soundEnabled = !SplashCanvas.soundEnabled;
                    } else if (menuItem == 2) {
                        screen = MORE_GAMES;
                    } else {
                        // Cleared before exit so the loop stops after this tick.
                        running = false;
                        launcher.exit();
                    }
                }
                break;
            case LOADING:
                // loadStep returns the new progress. PLAY begins on the tick that reaches 100.
                loadProgress = gameState.loadStep(loadProgress);
                if (loadProgress >= 100) {
                    screen = PLAY;
                }
                break;
            case PLAY: {
                // In mode 512 a soft key only ends the countdown and play goes on. In any other
                // mode the stage is released and the break skips this frame's update.
                if (soft != 0) {
                    if (softkeys == 512) {
                        countdown = 0;
                    } else {
                        gameState.release();
                        gameState = null;
                        screen = MENU;
                        break;
                    }
                }
                if (waiting && countdown > 0) {
                    // Clamped at 0: 120 ms becomes 70, then 20, then 0 over three frames.
                    countdown = countdown > dt ? countdown - dt : 0;
                }
                int result = gameState.update(dt);
                Widget banner = GameScreen.lockWidget;
                // The lock banner is advanced here, not in the stage update, and is hidden once
                // its non-looping animation ends.
                if (banner != null && banner.isVisible()) {
                    banner.update(dt, false);
                    if (isAnimDone(banner.sprite.spriteData)) {
                        banner.setVisible(false);
                    }
                }
                // update's return value chooses the screen. 42 shows RESULTS, 47 shows the ENDING,
                // and any other value except 41 keeps playing.
                if (result == 41) {
                    // back to the last checkpoint
                    gameState.restoreState();
                    gameState.setState(0);
                } else if (result == 42) {
                    screen = RESULTS;
                } else if (result == 47) {
                    screen = ENDING;
                }
                break;
            }
            case RESULTS:
                if (select) {
                    // Starts a new GameScreen for whatever stageIndex holds now.
                    startStage();
                }
                break;
            default:
                // Covers ENDING and MORE_GAMES: any soft key or select goes back to the menu.
                if (soft != 0 || select) {
                    screen = MENU;
                }
                break;
        }
        // Edge bits are cleared only after every screen has run, so each press is seen by exactly
        // one tick. keysDown stays as it is.
        keysPressed = 0;
        keysReleased = 0;
        keyPressCount = 0;
    }

    private static void text(Graphics g, String s, int x, int y) {
        // Sets the shared current font each time because CustomFont draws with one static current
        // font.
        CustomFont.currentFont = CustomFont.defaultFont;
        CustomFont.drawString(g, s, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    protected synchronized void paint(Graphics g) {
        // Resets the clip and clears to black, so every frame is drawn from scratch.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int line = CustomFont.defaultFont.lineHeight + 4;
        int mid = screenWidth >> 1;
        switch (screen) {
            case MENU:
                for (int i = 0; i < MENU_ITEMS.length; i++) {
                    int y = screenHeight / 3 + i * line;
                    if (i == menuItem) {
                        g.setColor(0x5f9a20);
                        // The highlight bar is 120 px wide, centred, and starts 2 px above the
                        // text.
                        g.fillRect(mid - 60, y - 2, 120, line);
                    }
                    String item = MENU_ITEMS[i];
                    if (i == 0) {
                        // The stage number is shown counting from 1.
                        item += " < " + (stageIndex + 1) + " >";
                    } else if (i == 1) {
                        item += SplashCanvas.soundEnabled ? ": On" : ": Off";
                    }
                    text(g, item, mid, y);
                }
                break;
            case LOADING:
                g.setColor(0xffffff);
                g.drawRect(mid - 50, screenHeight >> 1, 100, 8);
                // The bar is 100 px wide, so progress 0–100 fills one pixel per percent.
                g.fillRect(mid - 50, screenHeight >> 1, loadProgress, 8);
                break;
            case PLAY: {
                GameScreen game = gameState;
                // The offset is random in [-shake, shake] each frame. A shake of 0 gives
                // randomRange(0, 1), which is 0.
                int shakeX = randomRange(-game.shakeX, game.shakeX + 1);
                int shakeY = randomRange(-game.shakeY, game.shakeY + 1);
                g.translate(shakeX, shakeY);
                game.paint(g);
                g.translate(-shakeX, -shakeY);
                Widget banner = GameScreen.lockWidget;
                if (banner != null && banner.isVisible()) {
                    // Drawn after the translation is undone, so the banner does not shake.
                    banner.paintAt(g, mid, screenHeight >> 1);
                }
                if (waiting && message != null) {
                    paintMessage(g, line);
                }
                break;
            }
            case RESULTS:
                text(g, "Stage clear", mid, screenHeight / 4);
                text(g, "Time " + GameScreen.formatTime(resultTime), mid, screenHeight / 4 + line * 2);
                text(g, "Coins " + resultScore + "/" + GameScreen.bossCount, mid, screenHeight / 4 + line * 3);
                text(g, "Hearts " + resultHearts, mid, screenHeight / 4 + line * 4);
                break;
            case ENDING:
                text(g, "The End", mid, screenHeight / 3);
                text(g, "Thank you for playing", mid, screenHeight / 3 + line * 2);
                break;
            default:
                SplashCanvas.drawMoreGame(g, screenWidth, screenHeight, true, false);
                break;
        }
    }

    // the message box of a script step 2, wrapped to the box's width
    private static void paintMessage(Graphics g, int line) {
        // Wraps greedily by character: a line ends when the next character would exceed the width.
        // With room for 4 characters, "abcdef" draws "abcd" and then "ef". An empty message draws
        // nothing.
        int boxWidth = screenWidth - 16;
        int top = screenHeight * 2 / 3;
        g.setColor(0x202040);
        g.fillRect(4, top, screenWidth - 8, screenHeight - top - 4);
        g.setColor(0xffffff);
        // The outline is one pixel smaller than the fill so that it lies on the fill's edge.
        g.drawRect(4, top, screenWidth - 9, screenHeight - top - 5);
        CustomFont.currentFont = CustomFont.defaultFont;
        int start = 0;
        int y = top + 4;
        for (int end = 1; end <= message.length(); end++) {
            if (end == message.length()
                    || CustomFont.stringWidth(message.substring(start, end + 1)) > boxWidth) {
                CustomFont.drawString(g, message.substring(start, end), 8, y, Graphics.LEFT | Graphics.TOP);
                start = end;
                y += line;
            }
        }
    }
}
