/*
 * Runs a splash sequence on its own thread: a title screen with a logo and a five-star rating, an
 * optional sound prompt, then an animated logo sequence, before switching the display to the next
 * screen. The constructor reads application properties, loads images, prepares an audio player and
 * starts the thread. run advances through the phases by clearing the static flags showingLogo,
 * askingSound and showingSlides in that order, and paint picks what to draw from the same flags.
 * Key or touch input only matters while askingSound is set. On large screens the slides follow
 * animationScript, on small ones they cycle through logos, and drawMoreGame is a separate static
 * painter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable{
   
    /**
     * Source of application properties, resources and the Display used to show this canvas and, at
     * the end, nextDisplayable.
     */
    private MIDlet midlet;
    private Displayable nextDisplayable;

    private Image background; // 背景图
    private static Image moreGameImage;
    /**
     * loadImages may overwrite these defaults for 320-, 240- and 208-high large screens.
     */
    private int[] logoXs = new int[] { 35, 88, 140 }; // 三个 logo 位置的 X 坐标
    /**
     * Y offsets for slots not in mode 5, added to 100 plus bottomOffset, so 16 places a logo's
     * centre at 116 before bottomOffset.
     */
    private int[] offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    private Image smallLogo;  // 小屏 logo
    private Image[] logos;  // 多个 logo
    /**
     * Top-left corner of the logo on the title screen; the star row continues to its right.
     */
    private int logosX, logosY;
    private Image gameLogo;
    private Image soundAsk;
    /**
     * 声音格式：0 mid，1 wav，2 mp3
     */
    private int soundFormat = 2;
    private Player player;
    private Image starImage;
    /**
     * Set by keyPressed and read by run to decide whether to start the player on the first
     * large-screen frame.
     */
    public static boolean soundEnabled = false;
    /**
     * -1 hides the stars; otherwise stars with an index below this value show the star image's
     * left half and the rest its right half.
     */
    private int starRating; // 星级
    private int starSpacing; // 星间隔
    /**
     * These phase flags are static, so they keep their values from an earlier instance; the
     * constructor resets only askingSound.
     */
    private static boolean showingSlides = true;
    private static boolean showingLogo = true;
    private static boolean askingSound = false;
 
    public static boolean gameActive = true;
    private volatile Thread thread;

    /**
     * Minimum gap in milliseconds between large-screen frames, and the hold time of most script
     * rows.
     */
    private static int frameDelay = 40;
    /**
     * Static index into animationScript on large screens or into logos on small ones; run advances
     * it once per frame.
     */
    private static int frameIndex = 0;
    private boolean largeScreen; // 大屏
    
    // 上下出现的位置各自偏移
    private Image bannerLeft;
    private Image bannerRight;
    private int bottomOffset;
    private int topOffset;
    // 模式 5 下的取值：依次对应 logo51、中间 logo、logo52，最后一个不绘制
    private int[] markers = { 18, 15, -2, 0 };

    /**
     * Time at which the previous large-screen frame finished; 0 means no frame has finished yet.
     */
    private long lastFrameTime = 0;
    // 每行依次为左、中、右三个位置的 {模式, Y 偏移}，第 7 项为该帧停留毫秒数；
    // 模式 -1 不绘制，0~4 为 logo 图片序号（3、4 分别使用左、右位置），5 见 markers
    private int[][] animationScript = {
        { 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
        { 2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay },
        { 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay },
        { 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2 },
        { -1, markers[0], -1, markers[0], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[0], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[1], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[2], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[3], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[0], -1, markers[0], frameDelay },
        { -1, markers[0], 5, markers[1], 5, markers[0], frameDelay, 1 },
        { -1, markers[0], 5, markers[2], 5, markers[1], frameDelay },
        { 5, markers[0], 5, markers[3], 5, markers[2], frameDelay },
        { 5, markers[1], 5, markers[0], 5, markers[3], frameDelay },
        { 5, markers[2], 5, markers[1], 5, markers[0], frameDelay },
        { 5, markers[3], 5, markers[2], 5, markers[1], frameDelay },
        { 5, markers[0], 5, markers[3], 5, markers[2], frameDelay },
        { 5, markers[1], 5, markers[0], 5, markers[3], frameDelay },
        { 5, markers[2], 2, offsets[0], 5, markers[0], frameDelay },
        { 5, markers[3], 2, offsets[1], 5, markers[1], frameDelay },
        { 5, markers[0], 2, offsets[2], 5, markers[2], frameDelay },
        { 5, markers[1], 2, offsets[3], 5, markers[3], frameDelay },
        { 5, markers[2], 2, offsets[4], 5, markers[0], frameDelay },
        { 5, markers[3], 2, offsets[5], 5, markers[1], frameDelay },
        { 3, offsets[0], 2, offsets[6], 5, markers[2], frameDelay },
        { 3, offsets[1], 2, offsets[6], 5, markers[3], frameDelay },
        { 3, offsets[2], 2, offsets[6], 5, markers[0], frameDelay },
        { 3, offsets[3], 2, offsets[6], 5, markers[1], frameDelay },
        { 3, offsets[4], 2, offsets[6], 5, markers[2], frameDelay },
        { 3, offsets[5], 2, offsets[6], 5, markers[3], frameDelay },
        { 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 }, };

    /**
     * Reads properties and screen size, loads images and audio, makes this canvas current and
     * starts the thread whose run method drives every phase.
     */
    public SplashCanvas(MIDlet m, Displayable nextDisplayable, int screenWidth, int screenHeight,
            boolean sound) {
        this.setFullScreenMode(true);
        gameActive = true;
        // 切换下个目标
        midlet = m;
        this.nextDisplayable = nextDisplayable;

        // 是否关闭声音
        String s = midlet.getAppProperty("nosound");
        // A nosound property of exactly true overrides the sound argument and skips the sound
        // prompt.
        if (s != null && !s.equals("")) {
            if (s.equals("true"))
                sound = false;
        }
        askingSound = sound;

        // 星级设置
        s = midlet.getAppProperty("star");
        // The star and sound properties must be integer text when present, or parseInt throws out
        // of the constructor.
        starRating = (s != null) ? Integer.parseInt(s.trim()) : -1;

        // 设置声音格式
        s = midlet.getAppProperty("sound");
        soundFormat = (s != null) ? Integer.parseInt(s.trim()) : soundFormat;

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Heights of 208 and more count as large; loadImages reads this, so it must be set before
        // that call.
        largeScreen = (this.screenHeight > 207);

        loadImages();
        // 音频初始化
        if (askingSound && largeScreen ) {
            try {
                switch (soundFormat) {
                case 0:
                    player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
                            "/soundgplus.mid"), "audio/midi");
                    break;
                case 1:
                    player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
                            "/soundgplus.wav"), "audio/x-wav");
                    break;
                case 2:
                    player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
                            "/soundgplus.mp3"), "audio/mpeg");
                    break;
                // With any other format player stays null, realize then throws, and the catch
                // leaves the splash silent.
                default:
                    break;
                }
                player.realize();
                player.prefetch();
            } catch (Exception e) {
            }
        }
        
        Display.getDisplay(midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * While the prompt shows, a release in the bottom-left 23 by 33 corner acts as key -6 and one
     * in the bottom-right corner as key -7.
     */
    protected final void pointerReleased(int x, int y) {
        if (askingSound) {
            if (x < 23 && y > screenHeight - 33)
                keyPressed(-6);
            else if (x > screenWidth - 23 && y > screenHeight - 33)
                keyPressed(-7);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!askingSound)
            return;

        // On a large screen the first key group turns sound on and the second turns it off; on a
        // small screen this is reversed, so soundEnabled becomes true only after the second group.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            soundEnabled = largeScreen;
            showingSlides = true;
            // Clearing askingSound releases run's polling loop, which then enters the slide phase.
            askingSound = false;
        } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            soundEnabled = !largeScreen;
            showingSlides = true;
            askingSound = false;
        }

    }

    /**
     * Chooses the screen from the phase flags in the order run clears them; once all are clear it
     * only blanks the clip area.
     */
    public final void paint(Graphics g) {
        if (showingLogo) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Centred horizontally and within the top half vertically: on a 320-high screen a
            // 60-high logo gets y = (160 - 60) >> 1 = 50.
            g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth()) >> 1, (screenHeight / 2 - gameLogo.getHeight()) >> 1,
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(
                    largeScreen ? logos[2] : smallLogo,
                    logosX, logosY,
                    Graphics.LEFT | Graphics.TOP);
            if (starRating != -1) {
                // Stars are centred vertically on the logo's height.
                int starsY = logosY
                        + (((largeScreen ? logos[2].getHeight() : smallLogo.getHeight()) - starImage
                                .getHeight()) >> 1);
                int i;
                for (i = 0; i < 5; i++) {
                    int starsX = logosX
                            + (largeScreen ? logos[2].getWidth() : smallLogo.getWidth())
                            + starSpacing
                            + (i * (starSpacing + (starImage.getWidth() >> 1)));
                    // The star image holds two halves; stars at or past starRating are drawn
                    // shifted left by half a width so the clip shows the right half. With
                    // starRating 3, stars 0 to 2 show the left half and stars 3 and 4 the right
                    // half.
                    int transCompensation = ((i >= starRating) ? (starImage.getWidth() >> 1) : 0);
                    // The clip limits each star to half the image width and is reset to the full
                    // screen after the draw.
                    g.setClip(starsX, starsY, starImage.getWidth() >> 1, starImage.getHeight());
                    g.drawImage(starImage, starsX - transCompensation, starsY,
                            Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        } else if (askingSound) {
            // The prompt image is anchored to the bottom-left corner of the screen.
            g.drawImage(soundAsk, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        } else if (showingSlides) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (largeScreen) {
                // 大屏幕渲染
                renderBigScreen(g);
            } else {
                // Small screens show one logo centred per slide.
                g.drawImage(logos[frameIndex], (screenWidth - logos[frameIndex].getWidth()) >> 1,
                        (screenHeight - logos[frameIndex].getHeight()) >> 1, Graphics.LEFT
                                | Graphics.TOP);
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /**
     * Each of the three slots reads a mode and a Y value from the current script row; mode -1
     * draws nothing, modes 3 and 4 move a logo to the left and right X, and mode 5 uses the Y
     * value only to pick an image.
     */
    private void renderBigScreen(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 3; i++) {
                if (animationScript[frameIndex][i * 2] != -1) { // 渲染
                    int x = logoXs[i];
                    // 3 使用左侧位置，4 使用右侧位置
                    if (animationScript[frameIndex][i * 2] == 3) {
                        x = logoXs[0];
                    } else if (animationScript[frameIndex][i * 2] == 4) {
                        x = logoXs[2];
                    }

                    // In mode 5 the Y value is matched against markers: markers[0] draws
                    // bannerLeft, markers[1] draws logos[5] at the usual height, markers[2] draws
                    // bannerRight, and markers[3] draws nothing.
                    if (animationScript[frameIndex][i * 2] == 5) {
                        // Moves the banners one pixel left in the middle and right slots.
                        int[] compensationX = new int[]{0, -1, -1};
                        if (animationScript[frameIndex][i * 2 + 1] == markers[0]) { // logo51
                            g.drawImage(bannerLeft, x + compensationX[i], 73 + this.topOffset,
                                    Graphics.HCENTER | Graphics.TOP);
                        } else if (animationScript[frameIndex][i * 2 + 1] == markers[1]) { // 中logo
                            g.drawImage(logos[animationScript[frameIndex][i * 2]], x,
                                    100 + this.bottomOffset, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (animationScript[frameIndex][i * 2 + 1] == markers[2]) { // logo52
                            g.drawImage(bannerRight, x + compensationX[i], 72 + this.topOffset,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // Example: a row starting { 2, 16 } draws logos[2] centred at logoXs[0]
                        // and y 116 + bottomOffset.
                        g.drawImage(logos[animationScript[frameIndex][i * 2]],
                                x, animationScript[frameIndex][i * 2+1] + 100 + this.bottomOffset,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
    }

    private synchronized void stopThread() {
        if (thread != null)
            thread = null;
    }

    /**
     * Three phases run in sequence on this thread, each looping until its flag clears; the finally
     * block runs even if a phase throws.
     */
    public final void run() {
        try {
            int i = 0;
            while (showingLogo) {
                refresh(-1);
                Thread.sleep(500L);
                i++;
                // Three passes of 500 ms keep the title screen up for about 1.5 seconds.
                showingLogo = (i < 3);
            }
            // Polls every 200 ms until keyPressed clears askingSound; without input the loop keeps
            // waiting.
            while (askingSound) {
                refresh(-1);
                Thread.sleep(200L);
            }
            while (showingSlides) {
                if (largeScreen) {
                    // Sound starts only on the first script row, at full volume when a
                    // VolumeControl is available.
                    if (frameIndex == 0) {
                        if (soundEnabled && largeScreen) {
                            try {
                                if (null != player) {
                                    VolumeControl vc = (VolumeControl) ((Controllable) player)
                                            .getControl("VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(100);
                                    }
                                    player.start();
                                    Thread.yield(); // let player play

                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    refresh(-1);
                    // Column 6 of the row is its hold time, for example 500 ms for row 0 and 1000
                    // ms for the last row.
                    Thread.sleep(animationScript[frameIndex][6]);
                    // The flag clears while the last row is processed, and frameIndex is still
                    // incremented to the row count.
                    if (frameIndex + 1 >= animationScript.length) {
                        showingSlides = false;
                    }
                    frameIndex++;
                    long dt;
                    // Pads so that frame ends are at least frameDelay (40 ms) apart; dt is
                    // measured from the end of the previous frame.
                    if (lastFrameTime != 0 && (dt = (System.currentTimeMillis() - lastFrameTime)) < frameDelay) {
                        Thread.sleep(frameDelay - dt);
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    refresh(-1);
                    Thread.sleep(1000);
                    // Each small-screen logo shows for one second, and the loop ends after
                    // logos.length slides.
                    showingSlides = (frameIndex + 1 < logos.length);
                    frameIndex++;
                }
            }
        } catch (Exception ex) {
        }
        finally {
            stopThread();
            Sprite.resumeGame();
            // The display switch and the resource release happen only when a next screen was
            // given.
            if (nextDisplayable != null) {
                gameActive = false;
                Display.getDisplay(midlet).setCurrent(nextDisplayable);
                releaseResources();
            }
        }
    }
 
    private int screenWidth, screenHeight;

    /**
     * Requires screenWidth, screenHeight and largeScreen to be set; large screens load six logos,
     * the background and both banners, small screens three logos and logoo.png.
     */
    private void loadImages() {
        try {
            starImage = Image.createImage("/star.png");
            gameLogo= Image.createImage("/gameLogo.png");
            soundAsk = Image.createImage("/soundAsk.png");

            // 加载logo
            logos = new Image[largeScreen ? 6 : 3];
            int i;
            for (i = 0; i < logos.length; i++) {
                logos[i] = Image.createImage("/logo" + i + ".png");
            }
            if (largeScreen) {
                background = Image.createImage("/bg.png");
                bannerLeft = Image.createImage("/logo51.png");
                bannerRight = Image.createImage("/logo52.png");

                // Screen height picks the slot X positions and vertical offsets; other heights
                // keep the defaults and zero offsets.
                switch (screenHeight) {
                case 320:
                    // 重新定义logo的坐标
                    logoXs[0] = 49;
                    logoXs[1] = 120;
                    logoXs[2] = 190;
                    this.bottomOffset = 58;
                    this.topOffset = 38;
                    break;
                case 240:
                    // 重新定义logo的坐标
                    logoXs[0] = 64;
                    logoXs[1] = 159;
                    logoXs[2] = 254;
                    this.bottomOffset = 10;
                    this.topOffset = 6;
                    break;
                case 208:
                    if (screenWidth == 208) {
                        logoXs[0] = 51;
                        logoXs[1] = 102;
                        logoXs[2] = 154;
                    }
                    break;
                default:
                }
            } else {
                smallLogo = Image.createImage("/logoo.png");
            }
            this.starSpacing = 2;
            // Centres the logo plus five half-width stars with their spacing, using the width of
            // logos[2]: for a 240-wide screen, a 20-wide star and a 100-wide logo this gives (240
            // - 60 - 100 - 2) >> 1 = 39.
            this.logosX = (screenWidth - (5 * (this.starSpacing + (starImage
                    .getWidth() / 2))) - logos[2].getWidth() - this.starSpacing) >> 1;
            this.logosY = screenHeight >> 1;
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the image references, then stops and closes the player, after the display has switched
     * away.
     */
    private void releaseResources() {
        gameLogo = null;
        soundAsk = null;
        starImage = null;
        background = null;
        
        for (int i = 0; i < logos.length; i++) {
            logos[i] = null;
        }
        logos = null;
        bannerLeft = null;
        bannerRight = null;
        smallLogo = null;
     
        if(player!=null)
        {
            try {
				player.stop();
				player.close();
				player=null;
			} catch (Exception e) {
			}
        }
    }

    /**
     * serviceRepaints blocks until paint finishes, so the sleep that follows in run measures the
     * time the frame is on screen.
     */
    private void refresh(int mode) {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }
    
    /**
     * 绘制更多游戏画面
     * @param g 画笔
     * @param canvasWidth 画布宽
     * @param canvasHeight 画布高
     * @param moreGameEnable 未使用
     * @param doNetRequest 未使用
     */
    public static void drawMoreGame(Graphics g, int canvasWidth, int canvasHeight,
            boolean moreGameEnable, boolean doNetRequest) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // The image is loaded on the first call and kept in the static field for later calls.
        if (moreGameImage == null) {
            try {
                moreGameImage = Image.createImage("/moreGame.png");
            } catch (Exception re) {
            }
        }

        //画居中图片
        g.drawImage(moreGameImage, (canvasWidth - moreGameImage.getWidth()) >> 1,
                (canvasHeight
                 - 32
                 - moreGameImage.getHeight()) >> 1, Graphics.LEFT
                | Graphics.TOP);

            //画渐变线
            int textLineHeight=Font.getDefaultFont().getHeight();
            
            // Draws a 2-pixel line from both edges toward the centre, raising each channel by the
            // same step from 4,4,4; once red passes 255 the remaining middle is filled white and
            // the loop stops.
            int r=4,g2=4,b=4;
            for (int i = 4; i <= (canvasWidth>>1) - 4; i++) {
            	g.setColor((r<<16)+(g2<<8)+b);            	
            	g.fillRect(i, (canvasHeight-(textLineHeight)-4-2)-6-6, 1, 2);
            	g.fillRect(canvasWidth-i-1, (canvasHeight-(textLineHeight)-4-2)-6-6, 1, 2);

            	// Example: width 240 gives a step of 255 / 116 + 1 = 3, so red exceeds 255 at i =
            	// 87 and the white run covers 66 pixels from x 87.
            	if((r+=((0xff/((canvasWidth>>1) - 4))+1))>0xff){
            		g.setColor(0xffffff);            	
            		g.fillRect(i, (canvasHeight-(textLineHeight)-4-2)-6-6, ((canvasWidth>>1) - i)<<1, 2);
            		break;
            	}
            	g2+=((0xff/((canvasWidth>>1) - 4))+1);
            	b+=((0xff/((canvasWidth>>1) - 4))+1);
            }
            
                // Button size comes from the default font's width of one wide character; each
                // button is three such widths wide, and its two-character label starts half a
                // width in, which centres it.
                int cw = Font.getDefaultFont().charWidth('退');
                g.setColor(0x5f9a20);
                g.fillRoundRect(4, canvasHeight - cw - 6-4, cw * 3, cw+4, 8, 8);
                g.fillRoundRect(canvasWidth-4-cw*3, canvasHeight - cw-4 - 6, cw * 3, cw+4, 8, 8);
                g.setColor(0xffffff);
                g.drawString("确定", 4+cw/2, canvasHeight - cw -6-2, Graphics.LEFT | Graphics.TOP);
                g.drawString("退出", canvasWidth - (4+(cw<<1)+cw/2), canvasHeight - cw-6-2,
                        Graphics.LEFT | Graphics.TOP);
    }

}
