/*
 * Wraps an animated sprite as a positioned widget with a cached bounding box in screen-scaled
 * units. The constructor loads the animation group and measures the first frame by resetting
 * SpriteDrawer's shared static rectangles and then rendering in a measuring mode. update advances
 * the animation and, when asked, re-measures only after the frame or transform changes. The
 * collision tests add the offset x, y to the cached box.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget {

    /**
     * Resets boundsRect to inverted extremes so render(2) can widen it to the frame's extent.
     * Width is max minus min and the center is their midpoint. For example, 10,20,50,60 gives a
     * size of 40 by 40 and a center of 30,40. Left and top are then the scaled center minus half
     * the scaled size.
     */
    public Widget(int animationId) {
        Sprite.loadSpriteGroup(animationId, 0);
        sprite = new SpriteDrawer();
        sprite.animId = animationId;
        sprite.setAnimation(0, 0, false);
        looping = false;
        lastTransform = 0;
        lastFrame = -1;
        y = 0;
        x = 0;
        bounds = new int[4];
        sprite.setPosition(x, y);
        SpriteDrawer.boundsRect[0] = Integer.MAX_VALUE;
        SpriteDrawer.boundsRect[1] = Integer.MAX_VALUE;
        SpriteDrawer.boundsRect[2] = Integer.MIN_VALUE;
        SpriteDrawer.boundsRect[3] = Integer.MIN_VALUE;
        sprite.render(2);
        bounds[2] = SpriteDrawer.boundsRect[2] - SpriteDrawer.boundsRect[0];
        bounds[3] = SpriteDrawer.boundsRect[3] - SpriteDrawer.boundsRect[1];
        centerX = SpriteDrawer.boundsRect[2] + SpriteDrawer.boundsRect[0] >> 1;
        centerY = SpriteDrawer.boundsRect[3] + SpriteDrawer.boundsRect[1] >> 1;
        bounds[2] = GameScreen.scaleX(bounds[2]);
        bounds[3] = GameScreen.scaleY(bounds[3]);
        centerX = GameScreen.scaleX(centerX);
        centerY = GameScreen.scaleY(centerY);
        bounds[0] = centerX - (bounds[2] >> 1);
        bounds[1] = centerY - (bounds[3] >> 1);
    }

    public Widget(Widget widget) {
        // Copies only the animation id. Position, visibility and the current animation all start
        // fresh.
        this(widget.sprite.animId);
    }

    public final void update(int dt, boolean refreshBounds) {
        if (sprite.animation != -1) {
            // Advancing is skipped when the sprite has no animation, which is marked by -1.
            Sprite.stepAnimation(sprite.spriteData, dt);
        }
        if (refreshBounds) {
            int frame = 0;
            if (sprite.animId != -1 && sprite.animation != -1
                    && sprite.animation < Sprite.frameLists[sprite.animId].length) {
                // Reads the frame at the sprite's current position in the animation's frame list.
                // The frame stays 0 when the id or the animation is out of range.
                frame = Sprite.frameLists[sprite.animId][sprite.animation][sprite.spriteData[0][8]];
            }
            int transform = sprite.transform;
            // lastFrame starts at -1, so the first refresh always re-measures.
            if (lastFrame != frame || lastTransform != transform) {
                updateBounds();
                lastFrame = frame;
                lastTransform = transform;
            }
        }
    }

    public final void updateBounds() {
        // Fills hitRect with MAX_VALUE so that an unchanged hitRect[3] means render(3) reported no
        // box. Here slots 2 and 3 hold width and height, not right and bottom.
        SpriteDrawer.hitRect[0] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[1] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[2] = Integer.MAX_VALUE;
        SpriteDrawer.hitRect[3] = Integer.MAX_VALUE;
        sprite.render(3);
        // With no box reported, the previous bounds and center are kept.
        if (SpriteDrawer.hitRect[3] != Integer.MAX_VALUE) {
            bounds[0] = GameScreen.scaleX(SpriteDrawer.hitRect[0]);
            bounds[1] = GameScreen.scaleY(SpriteDrawer.hitRect[1]);
            bounds[2] = GameScreen.scaleX(SpriteDrawer.hitRect[2]);
            bounds[3] = GameScreen.scaleY(SpriteDrawer.hitRect[3]);
            centerX = bounds[0] + (bounds[2] >> 1);
            centerY = bounds[1] + (bounds[3] >> 1);
        }
    }

    public final void setAnimation(int animation, int transform, boolean loop, boolean restart) {
        // The sprite is reset only on a forced restart, a finished animation, or a change of
        // animation, transform or loop flag. Otherwise it keeps playing.
        if (restart || sprite.animation != animation || Sprite.isAnimDone(sprite.spriteData)
                || transform != sprite.transform || looping != loop) {
            // -1 never reaches the sprite, but the loop flag is still stored.
            if (animation != -1) {
                sprite.setAnimation(animation, transform, loop);
            }
        }
        looping = loop;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (visible) {
            // Draws at the given point, ignoring the stored offset.
            sprite.setPosition(x, y);
            sprite.paint(g);
        }
    }

    public final int getWidth() {
        return bounds[2];
    }

    public final int getHeight() {
        return bounds[3];
    }

    public final int getCenterX() {
        // The center is relative to the offset, so the offset is added here.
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
        return bounds[0];
    }

    public final int getTop() {
        return bounds[1];
    }

    public final int getBoundsWidth() {
        return bounds[2];
    }

    public final int getBoundsHeight() {
        return bounds[3];
    }

    public final boolean collidesWith(Widget other) {
        // Skip if either has zero size
        if ((bounds[2] <= 0) && (bounds[3] <= 0)) return false;
        if ((other.bounds[2] <= 0) && (other.bounds[3] <= 0)) return false;

        int left1 = x + bounds[0];
        int top1 = y + bounds[1];
        int right1 = left1 + bounds[2];
        int bottom1 = top1 + bounds[3];

        int left2 = other.x + other.bounds[0];
        int top2 = other.y + other.bounds[1];
        int right2 = left2 + other.bounds[2];
        int bottom2 = top2 + other.bounds[3];

        // The edges are inclusive, so boxes that only touch still count as colliding.
        if (left1 > right2 || right1 < left2) return false;
        if (top1 > bottom2 || bottom1 < top2) return false;
        return true;
    }

    public final boolean collidesWithRect(int x, int y, int width, int height) {
        // Returns true when the widget's box lies outside the view area, and returns true at once
        // for a box with no size.
        if (bounds[2] <= 0 && bounds[3] <= 0) return true;

        // Inflate rect by (width, height) on all sides
        viewRect[0] = -width;
        viewRect[1] = -height;
        viewRect[2] = Sprite.gameState.viewWidth + (width << 1);
        viewRect[3] = Sprite.gameState.viewHeight + (height << 1);

        if (viewRect[2] <= 0 && viewRect[3] <= 0) return true;

        int left1 = this.x + bounds[0];
        int top1 = this.y + bounds[1];
        int right1 = left1 + bounds[2];
        int bottom1 = top1 + bounds[3];

        int left2 = x + viewRect[0];
        int top2 = y + viewRect[1];
        int right2 = left2 + viewRect[2];
        int bottom2 = top2 + viewRect[3];

        if (left1 > right2 || right1 < left2) return true;
        if (top1 > bottom2 || bottom1 < top2) return true;
        return false;
    }

    public SpriteDrawer sprite;
    public int centerX;
    public int centerY;
    public int x;
    public int y;
    private boolean visible = true;
    private int lastTransform;
    private int lastFrame;
    /**
     * Holds left, top, width and height relative to the offset x, y.
     */
    private int[] bounds;
    /**
     * A scratch rectangle reused by collidesWithRect.
     */
    private int[] viewRect = new int[4];
    public boolean looping;

    /** The animation set of each widget a stage map names; -1 marks entries without one. */
    public static int[] animationSets = new int[]{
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
