import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas and hands it to the splash screen.
public final class Launcher extends MIDlet {

    private Sprite canvas;
    private static int[] fillRow = new int[0];

    protected void startApp() {
        if (canvas == null) {
            canvas = new Sprite(this);
            new SplashCanvas(this, canvas, canvas.getWidth(), canvas.getHeight(), true);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Sprite.running = false;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // fill with the alpha in the top byte of argb, only inside the clip
    public static void fillColor(Graphics g, int argb, int x, int y, int w, int h) {
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        if (fillRow.length < w) {
            fillRow = new int[w];
        }
        for (int i = 0; i < w; i++) {
            fillRow[i] = argb;
        }
        for (int row = 0; row < h; row++) {
            g.drawRGB(fillRow, 0, w, x, y + row, w, 1, true);
        }
    }
}
