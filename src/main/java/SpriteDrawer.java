/*
 * Draws one frame of a part-based sprite animation from the static tables in Sprite, and reuses
 * the same walk over the frame's parts for hit testing, reading a part's size and accumulating a
 * bounding box. setAnimation chooses the animation and transform and starts its sequence in
 * spriteData, setPosition sets the origin, and paint supplies the Graphics only for the duration
 * of render(0). The Graphics, hitRect and boundsRect are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteDrawer {
   
   /**
    * An animId of -1 makes setAnimation and render do nothing.
    */
   int animId;
   int transform;
   int animation;
   int x;
   int y;
   int[][] spriteData;
   private static Graphics graphics;
   static int[] hitRect;
   static int[] boundsRect;
   private static short [][] tempCoords;

   /**
    * Creating any drawer replaces the shared hitRect, boundsRect and tempCoords arrays, discarding
    * values another instance left there.
    */
   public SpriteDrawer() {
      tempCoords = new short[1][3];
      hitRect = new int[4];
      boundsRect = new int[4];
      this.animation = -1;
      this.spriteData = Sprite.newAnimationState();
   }

    /**
     * animation and transform are stored before the range check, so an out-of-range animation is
     * kept, but render later skips it.
     */
    public final SpriteDrawer setAnimation(int animation, int transform, boolean loop) {
        if(this.animId == -1) {
            return this;
        } else {
            this.animation = animation;
            this.transform = transform;
            if(animation != -1) {
                if(this.animation >= Sprite.sequenceIds[this.animId].length) {
                    return this;
                }
                Sprite.startSequence(this.spriteData, Sprite.sequenceIds[this.animId][this.animation], 1, 1, loop);
            }

            return this;
        }
    }

    public final void paint(Graphics graphics) {
        SpriteDrawer.graphics = graphics;
        this.render(0);
        SpriteDrawer.graphics = null;
    }

    public final SpriteDrawer setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    final void render(int mode) {
        if (animId == -1) {
            return;
        }

        if (animation >= Sprite.frameLists[animId].length) {
            return;
        }

        if (animation != -1) {
            // Entry 8 of spriteData's first row selects which frame of the animation's frame list
            // is drawn.
            short spriteIndex = Sprite.frameLists[animId][animation][spriteData[0][8]];
            
            for(int i=0; i>= 0; --i) {
                int startIdx = i;

                // Parts are walked from the last index down to 0, so part 0 is painted last and
                // lies on top.
                for(int j=Sprite.partCounts[animId][spriteIndex]-1; j>=0; --j) {
                    short spriteId = Sprite.partIds[animId][spriteIndex][j];
                    
                    tempCoords[0][0] = spriteId;
                    tempCoords[0][1] = 0;
                    tempCoords[0][2] = 0;


                    for(int k = startIdx; k < tempCoords.length; ++k) {
                        short coordId = tempCoords[k][0];
                        
                        // Each offset packs signed x in the high 16 bits and y in the low 16: for
                        // 0x0003FFFE x is 3, and the short cast makes y -2.
                        int xOffset = (Sprite.partOffsets[animId][spriteIndex][j] >> 16) + tempCoords[k][1];
                        int yOffset = (short)(Sprite.partOffsets[animId][spriteIndex][j]) + tempCoords[k][2];
                        
                        int size = Sprite.getSpriteSize(coordId);
                        int width = size >>> 16;
                        int height = size & 0xffff;
                        // Transform flag 2 mirrors the part about the origin: x 3 with width 10
                        // becomes -13, so the part spans -13 to -3.
                        if((this.transform & 2) != 0) {
                            xOffset = -(xOffset + width);
                        }

                        if((this.transform & 1) != 0) {
                            yOffset = -(yOffset + height);
                        }

                        // Flag 4 swaps the axes after the mirrors, so the flips apply to the
                        // unswapped coordinates.
                        if((this.transform & 4) != 0) {
                            int temp = xOffset;
                            xOffset = yOffset;
                            yOffset = temp;
                            temp = width;
                            width = height;
                            height = temp;
                        }

                        // 0：绘制，1：点选检测，3：取尺寸，其他：计算包围盒
                        if(mode == 0) {
                            // Ids below 1438 are image modules; higher ids, minus 1438, index
                            // partColors and are drawn as filled rectangles, with color -1
                            // skipped.
                            if(coordId < 1438) {
                                byte flags = Sprite.partFlags[coordId];

                                int anchorFlag = Sprite.moduleAnchor(this.transform, flags);
                                Sprite sprite = Sprite.getSprite(coordId);
                                sprite.drawAligned(graphics, this.x + xOffset, this.y + yOffset, anchorFlag);
                            } else {
                                int color = Sprite.partColors[coordId - 1438];
                                if(color != -1) {
                                    graphics.setColor(color);
                                    graphics.fillRect(this.x + xOffset, this.y + yOffset, width, height);
                                }
                            }
                        } else if(mode == 1) {
                            // Callers put the point in hitRect[0..1] relative to x,y and the
                            // tolerance in hitRect[2]; the last overlapping part visited, which is
                            // the topmost one painted, is left in hitRect[3].
                            int radius = hitRect[2];
                            int pointX = hitRect[0];
                            int pointY = hitRect[1];
                            if(pointX + radius >= xOffset && pointX - radius < xOffset + width && pointY - radius < yOffset + height && pointY + radius >= yOffset) {
                                hitRect[3] = coordId;
                            }
                        } else if(mode == 3) {
                            // Each part overwrites these values, so after the loop they hold part
                            // 0's offset and size.
                            hitRect[0] = xOffset;
                            hitRect[1] = yOffset;
                            hitRect[2] = width;
                            hitRect[3] = height;
                        } else {
                            boundsRect[0] = this.x + (xOffset < boundsRect[0]?xOffset:boundsRect[0]);
                            boundsRect[2] = this.x + (xOffset + width < boundsRect[2]?boundsRect[2]:xOffset + width);
                            boundsRect[1] = this.y + (yOffset < boundsRect[1]?yOffset:boundsRect[1]);
                            boundsRect[3] = this.y + (yOffset + height < boundsRect[3]?boundsRect[3]:yOffset + height);
                        }
                    }
                }
            }

        }
    }
}
