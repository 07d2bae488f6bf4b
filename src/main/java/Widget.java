import javax.microedition.lcdui.Graphics;

public final class Widget {

    public Widget(int animationId) {
        Sprite.loadSpriteGroup(animationId, 0);
        sprite = new SpriteDrawer();
        sprite.animId = animationId;
        sprite.setFrame(0, 0, false);
        _changed = false;
        _lastStamp = 0;
        _lastFrame = -1;
        y = 0;
        x = 0;
        _loadRect = new int[4];
        sprite.setPosition(x, y);
        SpriteDrawer.boundsRect[0] = Integer.MAX_VALUE;
        SpriteDrawer.boundsRect[1] = Integer.MAX_VALUE;
        SpriteDrawer.boundsRect[2] = Integer.MIN_VALUE;
        SpriteDrawer.boundsRect[3] = Integer.MIN_VALUE;
        sprite.render(2);
        _loadRect[2] = SpriteDrawer.boundsRect[2] - SpriteDrawer.boundsRect[0];
        _loadRect[3] = SpriteDrawer.boundsRect[3] - SpriteDrawer.boundsRect[1];
        centerX = SpriteDrawer.boundsRect[2] + SpriteDrawer.boundsRect[0] >> 1;
        centerY = SpriteDrawer.boundsRect[3] + SpriteDrawer.boundsRect[1] >> 1;
        _loadRect[2] = GameScreen.scaleX(_loadRect[2]);
        _loadRect[3] = GameScreen.scaleY(_loadRect[3]);
        centerX = GameScreen.scaleX(centerX);
        centerY = GameScreen.scaleY(centerY);
        _loadRect[0] = centerX - (_loadRect[2] >> 1);
        _loadRect[1] = centerY - (_loadRect[3] >> 1);
    }

    public Widget(Widget widget) {
        this(widget.sprite.animId);
    }

    public final void update(int i, boolean flag) {
        if (sprite.frameIndex != -1) {
            Sprite.stepAnimation(sprite.spriteData, i);
        }
        if (flag) {
            int j = 0;
            if (sprite.animId != -1 && sprite.frameIndex != -1
                    && sprite.frameIndex < Sprite.frameLists[sprite.animId].length) {
                j = Sprite.frameLists[sprite.animId][sprite.frameIndex][sprite.spriteData[0][8]];
            }
            int k = sprite.transform;
            if (_lastFrame != j || _lastStamp != k) {
                updateBounds();
                _lastFrame = j;
                _lastStamp = k;
            }
        }
    }

    public final void updateBounds() {
        SpriteDrawer.hitRect[0] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[1] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[2] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[3] = Integer.MAX_VALUE;
        sprite.render(3);
        boolean flag = SpriteDrawer.hitRect[3] != 0x7fffffff;
        if (flag) {
            _loadRect[0] = GameScreen.scaleX(SpriteDrawer.hitRect[0]);
            _loadRect[1] = GameScreen.scaleY(SpriteDrawer.hitRect[1]);
            _loadRect[2] = GameScreen.scaleX(SpriteDrawer.hitRect[2]);
            _loadRect[3] = GameScreen.scaleY(SpriteDrawer.hitRect[3]);
            centerX = _loadRect[0] + (_loadRect[2] >> 1);
            centerY = _loadRect[1] + (_loadRect[3] >> 1);
        }
    }

    public final void moveTo(int l, int i1, boolean flag, boolean flag1) {
        if (flag1 || sprite.frameIndex != l || Sprite.isAnimDone(sprite.spriteData)
                || i1 != sprite.transform || _changed != flag) {
            if (l != -1) {
                sprite.setFrame(l, i1, flag);
            }
        }
        _changed = flag;
    }

    public final boolean isVisible() {
        return _visible;
    }

    public final void setVisible(boolean flag) {
        _visible = flag;
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (_visible) {
            sprite.setPosition(x, y);
            sprite.paint(g);
        }
    }

    public final int getWidth() {
        return _loadRect[2];
    }

    public final int getHeight() {
        return _loadRect[3];
    }

    public final int getCenterX() {
        return x + centerX;
    }

    public final int getCenterY() {
        return y + centerY;
    }

    public final void setOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getLeft() {
        return _loadRect[0];
    }

    public final int getTop() {
        return _loadRect[1];
    }

    public final int getBoundsWidth() {
        return _loadRect[2];
    }

    public final int getBoundsHeight() {
        return _loadRect[3];
    }

    public final boolean collidesWith(Widget other) {
        // Skip if either has zero size
        if ((_loadRect[2] <= 0) && (_loadRect[3] <= 0)) return false;
        if ((other._loadRect[2] <= 0) && (other._loadRect[3] <= 0)) return false;

        int left1 = x + _loadRect[0];
        int top1 = y + _loadRect[1];
        int right1 = left1 + _loadRect[2];
        int bottom1 = top1 + _loadRect[3];

        int left2 = other.x + other._loadRect[0];
        int top2 = other.y + other._loadRect[1];
        int right2 = left2 + other._loadRect[2];
        int bottom2 = top2 + other._loadRect[3];

        if (left1 > right2 || right1 < left2) return false;
        if (top1 > bottom2 || bottom1 < top2) return false;
        return true;
    }

    public final boolean collidesWithRect(int x, int y, int width, int height) {
        if (_loadRect[2] <= 0 && _loadRect[3] <= 0) return true;

        // Inflate rect by (width, height) on all sides
        _tmp[0] = -width;
        _tmp[1] = -height;
        _tmp[2] = Sprite.gameState.viewWidth + (width << 1);
        _tmp[3] = Sprite.gameState.viewHeight + (height << 1);

        if (_tmp[2] <= 0 && _tmp[3] <= 0) return true;

        int left1 = this.x + _loadRect[0];
        int top1 = this.y + _loadRect[1];
        int right1 = left1 + _loadRect[2];
        int bottom1 = top1 + _loadRect[3];

        int left2 = x + _tmp[0];
        int top2 = y + _tmp[1];
        int right2 = left2 + _tmp[2];
        int bottom2 = top2 + _tmp[3];

        if (left1 > right2 || right1 < left2) return true;
        if (top1 > bottom2 || bottom1 < top2) return true;
        return false;
    }

    public SpriteDrawer sprite;
    public int centerX;
    public int centerY;
    public int x;
    public int y;
    private boolean _visible = true;
    private int _lastStamp;
    private int _lastFrame;
    private int[] _loadRect;
    private int[] _tmp = new int[4];
    public boolean _changed;

    /** Lookup table of sprite indices; -1 marks entries without one. */
    public static int[] indexTable = new int[]{
            3, 5, 4, 6, 9, 10, 11, 14, 7, 8,
            16, 18, 17, 12, 19, 22, 21, 23, 24, 25,
            13, -1, 20, 26, 27, 28, 2, 30, 32, 3,
            33, 34, 35, 36, 37, 38, 31, 39, 40, 41,
            43, 45, 46, 47, 48, 49, 15, 50, -1, -1,
            51, -1, 54, -1, -1, -1, -1, 62, 61, -1,
            63, 64, 65, 66, 67, 68, -1, -1, 75, -1,
            69, 70, 71, 72, 73, 74
    };
}
