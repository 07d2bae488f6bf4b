/*
 * Wraps a MIDP Font with a draw color and keeps the most recently constructed instance in the
 * static currentFont; every static measuring and drawing method works through that instance, so
 * one must be constructed before any of them is called.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * 自定义的底层字库
 */
public final class CustomFont {
    /*
     * 其他字体定义-----------------------
     */
    public static CustomFont defaultFont;
    public static CustomFont altFont;

    // 基本配置
    static CustomFont currentFont;
    Font font;
    private int color;
    int lineHeight;

    public CustomFont(Font font, int color) {
        this.font = font;
        this.color = color;
        this.lineHeight = font.getHeight();

        // Constructing a second instance replaces the first as the font all static methods use.
        currentFont = this;
    }

    public static int stringWidth(String text) {
        if (currentFont.font != null) {
            return currentFont.font.substringWidth(text, 0, text.length());
        }
        return 0;
    }

    public static int charWidth(char ch) {
        if (currentFont.font != null) {
            return currentFont.font.charWidth(ch);
        }
        return 0;
    }

    /**
     * Sums per-character widths for indices offset to offset+length-1, so the range must lie
     * inside str; for example offset 2 and length 3 add the widths of str[2], str[3] and str[4].
     */
    public static int charsWidth(char[] str, int offset, int length) {
        int count = 0;
        int up = offset + length;
        for (int i = offset; i < up; i++) {
            count += charWidth(str[i]);
        }

        return count;
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawCharsInFont(g, text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    public static void drawChars(Graphics g, char[] data, int x, int y, int anchor) {
        drawCharsInFont(g, data, 0, data.length, x, y, anchor);
    }

    /**
     * 用当前字体和颜色绘制字符
     * @param g
     * @param data
     *            字符
     * @param offset
     *            开始索引
     * @param dataLen
     *            要绘制的字符长度
     * @param x
     * @param y
     * @param anchor
     */
    public static void drawCharsInFont(Graphics g, char[] data, int offset, int dataLen, int x,
            int y, int anchor) {
        try {
            if (currentFont.font != null) {
                // Font and color are set on g on every call, so g keeps them after this method
                // returns.
                g.setFont(currentFont.font);
                g.setColor(currentFont.color);
                g.drawChars(data, offset, dataLen, x, y, anchor);
            }
        } catch (Exception e) {

        }
    }
}
