/*
 * Loads a tile map and its script entries from a binary resource, then serves the level each
 * frame. moveSprite clips a sprite's velocity pixel by pixel against the tile flags (flag 0 is
 * solid) and against platforms. updateCamera eases the shared view position toward a target, and
 * render draws tiles, an optional fade rectangle and then sprites. cameraX, cameraY and
 * spriteTypes are static, so constructing a Camera resets or replaces them for every user. Sprites
 * are taken from SpriteManager.layers and regrouped by drawLayer on each render, so they must be
 * registered there to appear.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
    public static int cameraX = 0, cameraY = 0;
    public int pixelHeight;  
    private int tileWidth, tileHeight; 
    private int colCount, rowCount;
    /**
     * Per cell: a negative id is empty, the low 8 bits index tileImages, and bits 256 and 512
     * select a flip or rotation.
     */
    private int[][] tileIds;
    /**
     * Collision flags per cell: 0 blocks on both axes, and a flag 1 cell directly below a flag -1
     * cell also stops a falling sprite at its top edge.
     */
    private byte[][] tileFlags;
    public Image[] tileImages; 
    public static ScriptEntry[] spriteTypes; 
    /**
     * Set only by enableFollow; until then updateCamera computes a step but leaves cameraX and
     * cameraY unchanged.
     */
    private boolean followX, followY;
    private boolean ready;
    private int currentTile;
    private int currentFlag;
    private int startRow, startCol;
    private int visibleRows, visibleCols;
    public static ScrollText messageBox;
    public static boolean showMessage;
    private AnimatedSprite[][] spriteLayers;
    private int fadeColor;
    /**
     * Counts down in tickFade; the fade rectangle is drawn only while it is above 0.
     */
    private int fadeFrames;
    private int fadeX, fadeY, fadeWidth, fadeHeight;
    private int[] fadeColors;
    
    /**
     * mapType indexes MapFileNames.mapNames, so it must be 0 to 33; the static camera position is
     * reset to the map origin first.
     */
    public Camera(int mapType) {
        cameraX = cameraY = 0;
        ready = true;
        loadMap(MapFileNames.mapNames[mapType]);
        AnimatedSprite.loadResources(mapType);
    }
    
    public static Camera current() {
        return GameWorld.getInstance().level;
    }

    /**
     * Reads big-endian: a short pixel height, a skipped short, a byte tile height then a byte tile
     * width, short row and column counts, rows*cols short tile ids in row order, as many flag
     * bytes, and finally a short entry count with one record per entry. The resource path is '/' +
     * name + '.bin'.
     */
    private void loadMap(String m) {
        try {
            DataInputStream input =
                    new DataInputStream(
                            Camera.class.getResourceAsStream("/"+m+".bin"));
            pixelHeight = input.readShort();
            // Read only to advance the stream; map width comes from colCount * tileWidth instead.
            input.readShort();
            tileHeight = input.readByte();
            tileWidth = input.readByte();
            rowCount = input.readShort();
            colCount = input.readShort();
            tileIds = new int[rowCount][colCount];

            tileFlags = new byte[rowCount][colCount];

            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++)
                    tileIds[row][col] = input.readShort();
            }
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++)
                    tileFlags[row][col] = input.readByte();
            }
            short typeCount = input.readShort();
            if(spriteTypes != null) {
                spriteTypes = new ScriptEntry[0];
            }
            spriteTypes = new ScriptEntry[typeCount];
            for (int i = 0; i < typeCount; i++) {
                String type = input.readUTF();
                byte action = input.readByte();
                byte group = input.readByte();
                short posX = input.readShort();
                short posY = input.readShort();
                short collisionOffsetX = input.readShort();
                short collisionOffsetY = input.readShort();
                short collisionWidth = input.readShort();
                short collisionHeight = input.readShort();
                byte kind = input.readByte();
                byte variant = input.readByte();
                byte scriptSize = input.readByte();
                spriteTypes[i] = new ScriptEntry(this, type, action, group,
                        posX, posY, collisionOffsetX, collisionOffsetY,
                        collisionWidth, collisionHeight, kind,
                        variant, scriptSize);
            }
            input.close();
        } catch (Exception e) {
            // A read failure is only printed; fields read before it keep their new values and the
            // rest keep their old ones.
            e.printStackTrace();
        }
    }
    
    /**
     * Probes each pixel offset from 0 toward velocityX. At the first blocked offset, velocityX is
     * cut to one pixel short of it, e.g. velocityX 5 blocked at 3 moves 2. A block at offset 0
     * gives -1 and moves one pixel back.
     */
    public final void moveSprite(AnimatedSprite a) {
        if (a.velocityX != 0) { 
            if (a.velocityX > 0) {
                for (int i = 0; i <= a.velocityX; i++) {
                    if (isBlockedHorizontally(a, i)) {
                        a.velocityX = (i - 1);
                        break;
                    }
                }
            } else {
                // Mirrors the positive case: velocityX -5 blocked at -3 moves -2, and a block at
                // offset 0 gives +1.
                for (int i = 0; i >= a.velocityX; i--) {
                    if (isBlockedHorizontally(a, i)) {
                        a.velocityX = (i + 1);
                        break;
                    }
                }                
            }
            // Horizontal movement is applied before the vertical probe, so that probe uses the new
            // x.
            a.move(a.velocityX, 0);
        } 
        if (a.velocityY != 0) {
            // moveVertically moves the sprite itself when unblocked. A true result means the
            // clipped velocityY is applied here.
            if (moveVertically(a)) {
                a.move(0, a.velocityY);
            }
        } 
    }

    /**
     * Returns false after moving the sprite by its full velocityY when no offset is blocked.
     * Returns true after cutting velocityY to one pixel short of the first block, leaving the move
     * to the caller; for example, velocityY 6 blocked at 4 becomes 3.
     */
    public final boolean moveVertically(AnimatedSprite a) {
        // A velocityY of 0 takes the else branch and probes offset 0 only.
        if (a.velocityY > 0) {
            for (int i = 0; i <= a.velocityY; i++) {
                if (isBlockedVertically(a, i)) {
                    a.velocityY = (i - 1);
                    return true;
                }
            }
        } else {
            for (int i = 0; i >= a.velocityY; i--) {
                if (isBlockedVertically(a, i)) {
                    a.velocityY = (i + 1);
                    return true;
                }
            }
        }

        a.move(0, a.velocityY);
        return false;
    }

    /**
     * The box is boxWidth wide, centred on x, and boxHeight high, reaching up from
     * y. Cells outside the map count as not blocked.
     */
    public final boolean isBlockedHorizontally(AnimatedSprite a, int addStepX) {  

        // With x 50, boxWidth 16 and addStepX 2, left is 60 and right is 44.
        int left = addStepX + a.x + (a.boxWidth >> 1);
        int right = addStepX + a.x - (a.boxWidth >> 1);

        // Probes boxHeight + 1 pixel rows, from y - boxHeight down to y inclusive.
        for (int i = a.y - (a.boxHeight); i <= a.y; i++) {
        	// Integer division truncates toward zero, so pixels -1 to -(tileHeight-1) map to row 0
        	// and are tested rather than skipped.
        	if (i / (tileHeight) > rowCount - 1
                    || left / (tileWidth) > colCount - 1
                    || i / (tileHeight) < 0 || right / (tileWidth) < 0) {
              			continue;
                } else if (tileFlags[i / (tileHeight)]
                     [left / (tileWidth)] == 0 || tileFlags[i / (tileHeight)]
                     [right / (tileWidth)] == 0) {
                   return true;
                }
        }
        return false;  
   }

    public final boolean isBlockedVertically(AnimatedSprite a, int addStepY) {
        int bottom = addStepY + a.y;
        int top = addStepY + (a.y - (a.boxHeight));
        // 站在平台上时随平台一起移动
        if (a != null && a.onPlatform){
        	int platformHeight = a.platform.getBoundsHeight(2);
        	if (bottom >= a.platform.y - platformHeight
        			&& bottom - 1 < a.platform.y - platformHeight) {
        		a.move(0, a.platform.velocityY);
				if(!isBlockedHorizontally(a, a.platform.velocityX)) {
        			a.move(a.platform.velocityX, 0);
        		}
        		return true;
        	}
        }
        // Tests every pixel column of the box, boxWidth/2 either side of x.
        for (int i = a.x - (a.boxWidth / 2); i <= a.x
                + (a.boxWidth / 2); i++) {

			// When moving down, a solid cell at the bottom or top row blocks. So does a flag 1
			// cell at the bottom row with a flag -1 cell in the row of bottom - 1, so falling
			// sprites land on flag 1 tiles that lie under flag -1 tiles.
			if (addStepY > 0) {
				if (bottom / (tileHeight) > rowCount - 1
						|| i / (tileWidth) > colCount - 1
						|| top / (tileHeight) < 0 || i / (tileWidth) < 0) {
					// Any pixel outside the map ends the whole probe as not blocked.
					return false;
				} else if ((tileFlags[bottom / (tileHeight)][i / (tileWidth)] == 0 
						|| tileFlags[top / (tileHeight)][i / (tileWidth)] == 0) 
						|| ((tileFlags[(top + (a.boxHeight)) / (tileHeight)][i / (tileWidth)] == 1)
        				&& (tileFlags[(top + -1 + (a.boxHeight)) / (tileHeight)][i / (tileWidth)] == -1)
        				)
        				) {
					return true;
				}
			}
			else {
				if (bottom / (tileHeight) > rowCount - 1
						|| i / (tileWidth) > colCount - 1
						|| top / (tileHeight) < 0 || i / (tileWidth) < 0) {
					return false;
				} else if ((tileFlags[bottom / (tileHeight)][i / (tileWidth)] == 0) 
						|| (tileFlags[top / (tileHeight)][i / (tileWidth)] == 0)
						) {
					return true;
				}
			} 
        }
        return false;
    }
    
    /**
     * Attaches a sprite that rides nothing, is not moving up and stands above parent. Otherwise,
     * if the sprite has a platform it no longer stands above, it is detached. A sprite already
     * riding ignores other parents.
     */
    public final void attachPlatform(AnimatedSprite a, AnimatedSprite parent) {
    	if (!a.onPlatform && a.velocityY >= 0 && isAbovePlatform(a, parent)) {
    			a.onPlatform = true;
    			a.platform = parent;
    			return;
    		}
    if (a.platform != null) {
    			if (!isAbovePlatform(a, a.platform)) {
    				a.platform = null;
    				a.onPlatform = false;
    			}
    		}
    	
    }
    
    /**
     * The centre must lie strictly inside the platform's half-span less a 5 px margin, and above
     * y. For a span of 40 at x 100, that is 85 < x < 115.
     */
    public static boolean isAbovePlatform(AnimatedSprite a,
            AnimatedSprite parent) {
        int halfWidth = parent.getBoundsWidth(2) >> 1;
        if (a.x > (parent.x-halfWidth)+(5)&& a.x < (parent.x+halfWidth)-(5)&& a.y < parent.y) {
            return true;
        }
        return false;
    }

     
    /**
     * Turns on following for both axes, which updateCamera needs before it changes the camera
     * position.
     */
    public final void enableFollow(int x, int y, int width, int height) {
        followX = true;
        followY = true;
    }
        
    public final void updateCamera(
            int px, int py,
            int dx, int dy) {
        // Shifts the target by half the 240x320 screen so the view centres on it.
        px -= 120;
        py -= 160;
        int cdx = 0, cdy = 0;
        if (px != cameraX) {
            // dx and dy give the share of the distance covered per call, in hundredths: distance
            // 100 at dx 25 steps 25. When that rounds to 0, as distance 3 at dx 25 does, the step
            // is 1 toward the target.
            cdx = ((px - cameraX) * dx) / 100;
            if (Math.abs(cdx) <= 0)
                cdx = (px < cameraX) ? -1 : 1;
        }
        if (py != cameraY) {
            cdy = ((py - cameraY) * dy) / 100;
            if (Math.abs(cdy) <= 0)
                cdy = (py < cameraY) ? -1 : 1;
        }
        int newX = cameraX + cdx;
        int newY = cameraY + cdy;
        // Clamps against the map's right edge first and then at 0, so a map narrower than the
        // screen stays at 0. With 20 columns of 16 px (320 wide), newX 100 becomes 80.
        if (followX) {
        	cameraX =
                    newX + (240) > colCount
                        * tileWidth
                        ? colCount * tileWidth
                            - (240)
                        : newX;
        	cameraX = cameraX > 0 ? cameraX : 0;
        }
        // Applies the same clamp against pixelHeight from the header and the 320 screen rows.
        if (followY) {
        	cameraY =
                    newY + (320) > pixelHeight
                        ? pixelHeight
                            - (320)
                        : newY;
        	cameraY = cameraY > 0 ? cameraY : 0;
        }
    }

    /**
     * Covers the whole screen in black and paints messageBox while showMessage is set, so
     * messageBox must be assigned before showMessage is turned on.
     */
    public static void drawMessage(Graphics g) {
        if (showMessage) {
            g.setColor(0);
            g.fillRect(0,0, 240, 320);
            messageBox.setSize(200, 320);
            messageBox.paint(g, 20, 75, 200, 320, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Starts a 20-frame fade over the full 240x320 screen, whose colour tickFade takes from
     * colors[0].
     */
    public final void startFade(int color, int x, int y, int width,
                                     int height, int[] colors) {
        fadeFrames = 20;
        fadeX = 0;
        fadeY = 0;
        fadeWidth = 240;
        fadeHeight = 320;
        fadeColors = colors;
    }
    
    /**
     * Counts down on every call, so render draws the rectangle only while frames remain. Calling
     * this before render makes the first fade frame use colors[0] instead of the previous colour.
     */
    public final void tickFade() {
        if (fadeFrames > 0) fadeColor = fadeColors[0];
        fadeFrames--;
    }
        
   public final void render(final Graphics g) {
        // Tile
        if (ready) {
            // 计算行列
            if (cameraY < 0) startRow = 0;
            else startRow = cameraY / tileHeight;
            if (cameraX < 0) startCol = 0;
            else startCol = cameraX / tileWidth;
            // One extra row and column cover partially visible tiles, and the loops below run to
            // start + visible inclusive; with 16 px tiles that is rows startRow to startRow + 21.
            visibleRows = 320 / tileHeight + 1;
            visibleCols = 240 / tileWidth + 1;
            // 安全性处理
            if ((startRow + visibleRows) >= tileIds.length) visibleRows =
                               tileIds.length - 1 - startRow;
            // Like the row clamp, this keeps the last index at length - 1: with 30 columns,
            // startCol 15 and 16 visible, visibleCols becomes 14 and columns 15 to 29 are drawn.
            if ((startCol + visibleCols) >= tileIds[0].length) visibleCols =
                    tileIds[0].length - 1 - startCol;
            // 渲染
            for (int row = startRow; row <= (startRow + visibleRows); row++) {
                for (int col = startCol; col <= (startCol + visibleCols); col++) {
                    // Any exception while drawing one cell is dropped, and the loop moves on to
                    // the next cell.
                    try {
                        if (tileIds[row][col] < 0) continue;
                        currentTile = tileIds[row][col] & 255;
                        int x = col * tileWidth - cameraX;
                        int y = row * tileHeight - cameraY;
                        // 计算图块翻转方式
                        final int tileId = tileIds[row][col];
                        // Ids below 255 never carry flip bits. Otherwise bit 256 maps to
                        // DirectGraphics.FLIP_VERTICAL (16384), bit 512 to FLIP_HORIZONTAL (8192)
                        // and both to ROTATE_180; id 773 (512 + 256 + 5) draws image 5 rotated 180
                        // degrees.
                        if (tileIds[row][col] < 255) {
                            currentFlag = 0;
                        } else {
                            if ((tileId & (256 | 512)) == (256 | 512)) {
                                currentFlag = 3;
                            } else if (Renderer.hasBits(tileId, 256)) {
                                currentFlag = 1;
                            } else if (Renderer.hasBits(tileId, 512)) {
                                currentFlag = 2;
                            } else {
                                currentFlag = 0;
                            }
                            switch (currentFlag) {
                                case 0:
                                    currentFlag = 0;
                                    break;
                                case 1:
                                    currentFlag = 16384;
                                    break;
                                case 2:
                                    currentFlag = 8192;
                                    break;
                                case 3:
                                    currentFlag = 180;
                                    break;
                            }
                        }
                        // 渲染图块
                        if (currentFlag == 0)
                            g.drawImage(tileImages[currentTile],
                                    x, y,
                                    Graphics.TOP | Graphics.LEFT);
                        else
                            DirectUtils.getDirectGraphics(g).drawImage(tileImages[currentTile],
                                    x, y,
                                    Graphics.TOP | Graphics.LEFT, currentFlag);
                    } catch (Exception e) {
                    }
                }
            }
                
        }
        
        // Fade
        if (fadeFrames > 0) {
            // Drawn after the tiles and before the sprites, so sprites stay visible over the fade.
            Renderer.fillRect(g, fadeX, fadeY, fadeWidth, fadeHeight, 
                                    fadeColor);
        }
        
        // Sprite
        spriteLayers = new AnimatedSprite[5][0];
        // s.drawLayer indexes the five buckets, so it must be 0 to 4.
        for (int i = 0; i < SpriteManager.layers.length; i++) {
            AnimatedSprite[] layer = SpriteManager.layers[i];
            for (int j = 0; j < layer.length; j++) {
                AnimatedSprite s = layer[j];
                int insertAt = spriteLayers[s.drawLayer].length;
                        for (int k = 0; k < spriteLayers[s.drawLayer].length; k++) {
                            // Every sprite already in the bucket shares s.drawLayer, so this
                            // always continues and insertAt stays at the end; sprites are appended
                            // in SpriteManager order.
                            if (s.drawLayer <= spriteLayers[s.drawLayer][k].drawLayer) continue;
                            insertAt = k;
                            break;
                        } // for
                       spriteLayers[s.drawLayer] = AnimatedSprite.resizeArray(
                                spriteLayers[s.drawLayer], insertAt, 1);
                        spriteLayers[s.drawLayer][insertAt] = s;
            }
        }
        // 冒泡排序
        for (int i=0; i<spriteLayers.length; i++) {
            // Sorts by ascending y, so sprites lower on the screen draw later and overlap those
            // above; sprites with equal y keep their appended order.
            AnimatedSprite[] layer = spriteLayers[i];
            for (int j=layer.length-1; j>=0; j--) {
                for (int k=0; k<j; k++) {
                    if (layer[k].y > layer[k+1].y) {
                        AnimatedSprite temp = layer[k];
                        layer[k] = layer[k+1];
                        layer[k+1] = temp;
                    }
                }
            }
        }
        // 渲染
        for (int i = 0; i < spriteLayers.length; i++) {
            // Buckets are drawn from drawLayer 0 up, so higher layers cover lower ones whatever
            // their y.
            AnimatedSprite[] layer = spriteLayers[i];
            for (int j = 0; j < layer.length; j++) {
                AnimatedSprite s = layer[j];
                s.draw(g);
            }
        }
    }
    
    /**
     * Returns a new array one element shorter, without the element at startIdx; for example,
     * length 4 with startIdx 1 keeps elements 0, 2 and 3. startIdx must lie within the array, and
     * an empty array gives a negative size and throws.
     */
    public static ScriptEntry[] removeSpriteType(ScriptEntry[] original, int startIdx, int cnt) {
        int len = original.length;
        ScriptEntry[] result = new ScriptEntry[len - 1];
        System.arraycopy(original, 0, result, 0, startIdx);
        System.arraycopy(original, startIdx + (1), result, startIdx, len - (1) - startIdx);
        return result;
    }

    public static int getEntryAction(int index) {
        return spriteTypes[index].action;
    }
        
}
