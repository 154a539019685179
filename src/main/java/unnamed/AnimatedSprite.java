/*
 * Loads each resource's animation tables from binary files into static arrays, then animates and
 * draws sprite instances that read from those arrays. loadResources must have loaded a resource's
 * group before create is called with that id, because the constructor and every drawing and
 * animation call index the static tables directly. Each sprite holds a current action, expanded
 * into the frames array, plus a position in it, frameIndex. playOnce or playLoop advances
 * frameIndex on a tick count, then updateBounds copies that frame's two collision boxes, mirrored
 * by flipX and flipY. draw and drawNokia place the current frame's parts the same way relative to
 * the camera and differ only in how each transformed image is drawn.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
implements ResourceIndex {
    private byte status = 0;
    /**
     * Position within frames, not a frame number; frames[frameIndex] is the frame number used to
     * look up parts and bounds.
     */
    public int frameIndex;
    /**
     * Counts calls to tick since the last frame step; setAction does not reset it.
     */
    private int tickCounter;
    public byte layerIndex;
    public byte drawLayer;
    public int x;
    public int y;
    public int boxWidth;
    public int boxHeight;
    public int homeX;
    public int homeY;
    /**
     * When false, playOnce and playLoop keep the current frame but still refresh bounds.
     */
    private boolean animating;
    /**
     * When false, draw and drawNokia skip every part of the frame.
     */
    public boolean visible;
    public int cooldown;
    public int resourceId;
    public byte phase;
    public byte subPhase;
    public int action;
    public boolean flipX;
    public boolean flipY;
    public byte facing;
    /**
     * Frame numbers of the current action, taken from the even bytes of its actionFrames entry.
     */
    public int[] frames;
    /**
     * Zero at construction, so the constructor always expands action 0.
     */
    private int startFrame;
    public boolean onPlatform = false;
    public short[] data;
    public int[] stats;
    public boolean hurt = false;
    public AnimatedSprite platform;
    // Collision boxes of the current frame: {x1, y1, x2, y2} for box 1, then for box 2
    private short[] bounds = new short[8];
    /**
     * Indexed [resource][frame], each a run of four shorts per part.
     */
    public static short[][][] frameParts;
    /**
     * Indexed [resource], eight bytes per frame, so frame f's boxes start at f * 8.
     */
    private static byte[][] frameBounds;
    /**
     * Indexed [resource][action], holding (frame number, delay) byte pairs.
     */
    private static byte[][][] actionFrames;
    /**
     * Number of (frame, delay) pairs in each action, indexed [resource][action].
     */
    private static short[][] actionLengths;
    public boolean patrolLeft = true;
    public int velocityX;
    public int velocityY;

    /**
     * Loads every id listed in resourceGroups[group], in list order, each from its own ".bin"
     * stream.
     */
    public static void loadResources(int group) {
        // All tables are reallocated, so data loaded for an earlier group is dropped and ids
        // outside this group are left null.
        AnimatedSprite.frameParts = new short[57][][];
        AnimatedSprite.frameBounds = new byte[57][];
        AnimatedSprite.actionFrames = new byte[57][][];
        AnimatedSprite.actionLengths = new short[57][];
        DataInputStream stream = null;

        try {
            for(int i = 0; i < ResourceIndex.resourceGroups[group].length; ++i) {
                stream = new DataInputStream(AnimatedSprite.class.getResourceAsStream("/" + ResourceIndex.resourceNames[ResourceIndex.resourceGroups[group][i]] + ".bin"));
                loadResource(stream, ResourceIndex.resourceGroups[group][i]);
                stream.close();
            }
        } catch (Exception e) {
            // One failing resource stops the loop, so the ids after it in the group stay unloaded.
            e.printStackTrace();
        }
    }

    /**
     * Expands action 0 into frames, places the sprite, and computes its first collision boxes from
     * frame index 0.
     */
    private AnimatedSprite(int resourceId, int x, int y, byte drawLayer) {
        this.frames = new int[actionLengths[resourceId][0]];
        fillFrames(resourceId, this.startFrame, this.frames);
        this.animating = true;
        this.visible = true;
        this.resourceId = resourceId;
        this.drawLayer = drawLayer;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.setPosition(x, y);
        this.setBoxSize(2, 2);
        this.updateBounds(this.resourceId, this.flipX, this.flipY);
    }

    public final void setBoxSize(int boxWidth, int boxHeight) {
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    /**
     * Swaps in place and returns the same array, so reassigning bounds in updateBounds keeps the
     * same object.
     */
    private static short[] swap(short[] values, int first, int second) {
        short s = values[first];
        values[first] = values[second];
        values[second] = s;
        return values;
    }

    /**
     * Box 1 selects the first box and any other value the second; the result is relative to the
     * sprite position, since x is never added.
     */
    public final int getBoundsX(int box) {
        return this.bounds[box == 1 ? 0 : 4];
    }

    /**
     * Width is the absolute difference of the box's two x edges, so it is unaffected by mirroring
     * order.
     */
    public final int getBoundsWidth(int box) {
        return Math.abs(this.bounds[box == 1 ? 2 : 6] - this.bounds[box == 1 ? 0 : 4]);
    }

    public final int getBoundsY(int box) {
        return this.bounds[box == 1 ? 1 : 5];
    }

    public final int getBoundsHeight(int box) {
        return Math.abs(this.bounds[box == 1 ? 3 : 7] - this.bounds[box == 1 ? 1 : 5]);
    }

    /**
     * Format: frame count byte, then per frame a part count byte, four shorts per part and eight
     * bound bytes; then an action count byte, and per action a pair count byte followed by two
     * bytes per pair.
     */
    private static void loadResource(DataInputStream dataInputStream, int resource) {
        try {
            int frameCount = dataInputStream.readByte();
            frameBounds[resource] = new byte[frameCount << 3];
            frameParts[resource] = new short[frameCount][];

            for(int i = 0; i < frameCount; ++i) {
                // An exception inside one frame is swallowed and reading continues with the next
                // frame.
                try {
                    int partCount = dataInputStream.readByte();
                    int partLength = partCount << 2;
                    // Frame 3 writes its bounds into bytes 24..31 of the resource's flat bounds
                    // array.
                    int boundsOffset = i << 3;
                    frameParts[resource][i] = new short[partLength];
                    readShorts(dataInputStream, frameParts[resource][i], 0, partLength);
                    readBytes(dataInputStream, frameBounds[resource], boundsOffset, 8);
                } catch (Exception e) {
                }
            }

            // Action tables follow all frame data in the same stream, so the frame loop must
            // consume exactly its bytes.
            int actionCount = dataInputStream.readByte();
            actionFrames[resource] = new byte[actionCount][];
            actionLengths[resource] = new short[actionCount];

            for(int i = 0; i < actionCount; ++i) {
                int length = dataInputStream.readByte();
                // Each entry is a pair: frame number and delay
                int byteLength = length << 1;
                actionLengths[resource][i] = (short)length;
                actionFrames[resource][i] = new byte[byteLength];
                readBytes(dataInputStream, actionFrames[resource][i], 0, byteLength);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the frame numbers (even bytes) of the action; target must hold at least
     * actionLengths[resource][action] entries.
     */
    private void fillFrames(int resource, int action, int[] target) {
        for(int i = 0; i < actionLengths[resource][action]; ++i) {
            target[i] = actionFrames[resource][action][i << 1];
        }

    }

    /**
     * Returns count, or -1 if a read throws; loadResource does not check the result.
     */
    private static int readShorts(DataInputStream dataInputStream, short[] target, int offset, int count) {
        try {
            for(int i = 0; i < count; ++i) {
                target[i] = dataInputStream.readShort();
            }
        } catch (Exception e) {
            return -1;
        }

        return count;
    }

    /**
     * Writes count bytes starting at target[offset], returning count or -1 on a read failure.
     */
    private static int readBytes(DataInputStream dataInputStream, byte[] target, int offset, int count) {
        try {
            for(int i = 0; i < count; ++i) {
                target[offset + i] = dataInputStream.readByte();
            }
        } catch (Exception e) {
            return -1;
        }

        return count;
    }

    /**
     * Copies the current frame's eight bound bytes, then mirrors them: with box 1 x edges -4 and
     * 10, mirrorX negates them to 4 and -10 and the swap restores order as -10..4, width still 14.
     */
    private final void updateBounds(int resource, boolean mirrorX, boolean mirrorY) {
        for(int i = 0; i < 8; ++i) {
            this.bounds[i] = frameBounds[resource][(this.frames[this.frameIndex] << 3) + i];
        }

        // Negating alone would put the larger edge first; the swaps keep x1 as the left edge for
        // getBoundsX.
        if(mirrorX) {
            for(int i = 0; i < 8; i += 2) {
                this.bounds[i] = (short)(-this.bounds[i]);
            }

            this.bounds = swap(this.bounds, 0, 2);
            this.bounds = swap(this.bounds, 4, 6);
        }

        if(mirrorY) {
            for(int i = 1; i < 8; i += 2) {
                this.bounds[i] = (short)(-this.bounds[i]);
            }

            this.bounds = swap(this.bounds, 1, 3);
            this.bounds = swap(this.bounds, 5, 7);
        }

    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Steps towards the target; returns true once within 10 pixels on both axes
    public final boolean moveTowards(int stepX, int stepY, int targetX, int targetY) {
        if(Math.abs(this.y - targetY) < 10 && Math.abs(this.x - targetX) < 10) {
            return true;
        } else {
            // Math.abs makes the caller's sign irrelevant; direction comes only from the
            // comparison, and an equal x counts as moving right.
            int dx;
            if(this.x > targetX) {
                dx = -Math.abs(stepX);
                // Moving left sets facing 1 with flipX false; moving right sets facing 0 with
                // flipX true.
                this.facing = 1;
                this.flipX = false;
            } else {
                dx = Math.abs(stepX);
                this.facing = 0;
                this.flipX = true;
            }

            int dy;
            if(this.y > targetY) {
                dy = -Math.abs(stepY);
            } else {
                dy = Math.abs(stepY);
            }

            this.move(dx, dy);
            return false;
        }
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void applyVelocity() {
        this.x += this.velocityX;
        this.y += this.velocityY;
    }

    /**
     * The parameter is not read; facing becomes 1 when flipX ends up true and 0 otherwise.
     */
    public final void turn(int unused) {
        this.flipX = !this.flipX;
        this.facing = (byte)(this.flipX?1:0);
    }

    /**
     * Each part is four shorts: image index, transform bits, x offset and y offset. Bit 1 mirrors
     * horizontally, bit 2 flips vertically, and bit 4 rotates by 90, which swaps width and height
     * in the anchor correction. For a mirror, the part's far edge becomes the anchor. A part at
     * offset 5 with width 12 spans 5..17, so flipped it spans -17..-5 and drawX is screenX - 5 -
     * 12. Any exception stops the rest of this frame's parts.
     */
    public final void draw(Graphics g) {
        try {
            // Parts of the frame currently shown, looked up through frames so the action's frame
            // number is used.
            short[] parts = frameParts[this.resourceId][this.frames[this.frameIndex]];

            for(int p = 0; p < parts.length; p += 4) {
                int transform = parts[p + 1];
                if(this.visible) {
                    // World position minus camera gives the screen origin that part offsets are
                    // added to or subtracted from.
                    int screenX = this.x - Camera.cameraX;
                    int screenY = this.y - Camera.cameraY;
                    int width = ImageBank.images[this.resourceId][parts[p]].getWidth();
                    int height = ImageBank.images[this.resourceId][parts[p]].getHeight();
                    int drawX;
                    if(this.flipX) {
                        drawX = screenX - (parts[p + 2]);
                        transform ^= 1;
                    } else {
                        drawX = screenX + (parts[p + 2]);
                    }

                    int drawY;
                    if(this.flipY) {
                        drawY = screenY - (parts[p + 3]);
                        transform ^= 2;
                    } else {
                        drawY = screenY + (parts[p + 3]);
                    }

                    if((transform & 4) != 0) {
                        if((transform & 1) == 0) {
                            drawX -= height;
                        }

                        if((transform & 2) != 0) {
                            drawY -= width;
                        }
                    } else {
                        if((transform & 1) != 0) {
                            drawX -= width;
                        }

                        if((transform & 2) != 0) {
                            drawY -= height;
                        }
                    }

                    // Map the stored flip/rotate bits to MIDP Sprite transforms
                    switch(transform) {
                        case 0:
                            transform = Sprite.TRANS_NONE;
                            break;
                        case 1:
                            transform = Sprite.TRANS_MIRROR;
                            break;
                        case 2:
                            // A vertical flip alone is a mirror combined with a 180 rotation, and
                            // both flips together (3) are a plain 180 rotation.
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            break;
                        case 3:
                            transform = Sprite.TRANS_ROT180;
                            break;
                        case 4:
                            transform = Sprite.TRANS_ROT90;
                            break;
                        case 5:
                            transform = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        case 6:
                            transform = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        case 7:
                            transform = Sprite.TRANS_ROT270;
                            break;
                    }

                    // Draws the whole image with the mapped transform, placed by its top-left
                    // corner at the corrected position.
                    g.drawRegion(ImageBank.images[this.resourceId][parts[p]], 0, 0, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same placement maths as draw, but draws through the Nokia DirectGraphics extension
     * instead of drawRegion.
     */
    public final void drawNokia(Graphics g) {
        try {
            short[] parts = frameParts[this.resourceId][this.frames[this.frameIndex]];

            for(int p = 0; p < parts.length; p += 4) {
                int transform = parts[p + 1];
                if(this.visible) {
                    int screenX = this.x - Camera.cameraX;
                    int screenY = this.y - Camera.cameraY;
                    int width = ImageBank.images[this.resourceId][parts[p]].getWidth();
                    int height = ImageBank.images[this.resourceId][parts[p]].getHeight();
                    int drawX;
                    if(this.flipX) {
                        drawX = screenX - parts[p + 2];
                        transform ^= 1;
                    } else {
                        drawX = screenX + parts[p + 2];
                    }

                    int drawY;
                    if(this.flipY) {
                        drawY = screenY - parts[p + 3];
                        transform ^= 2;
                    } else {
                        drawY = screenY + parts[p + 3];
                    }

                    if((transform & 4) != 0) {
                        if((transform & 1) == 0) {
                            drawX -= height;
                        }

                        if((transform & 2) != 0) {
                            drawY -= width;
                        }
                    } else {
                        if((transform & 1) != 0) {
                            drawX -= width;
                        }

                        if((transform & 2) != 0) {
                            drawY -= height;
                        }
                    }

                    // Map the stored flip/rotate bits to Nokia DirectGraphics manipulations
                    switch(transform) {
                        case 0:
                            transform = 0;
                            break;
                        case 1:
                            transform = 8192;
                            break;
                        case 2:
                            transform = 16384;
                            break;
                        case 3:
                            transform = 180;
                            break;
                        case 4:
                            transform = 270;
                            break;
                        case 5:
                            transform = 8462;
                            break;
                        case 6:
                            transform = 16654;
                            break;
                        case 7:
                            transform = 90;
                            break;
                    }

                    // An untransformed part uses the standard drawImage; any other value goes
                    // through DirectGraphics with the mapped manipulation.
                    if(transform == 0) {
                        g.drawImage(ImageBank.images[this.resourceId][parts[p]], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        DirectUtils.getDirectGraphics(g).drawImage(ImageBank.images[this.resourceId][parts[p]], drawX, drawY, 20, transform);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once every delay + 1 calls: with delay 2, calls 1 and 2 return false and call 3
     * returns true and resets the counter.
     */
    private boolean tick(int delay) {
        ++this.tickCounter;
        if(this.tickCounter > delay) {
            this.tickCounter = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * startFrame must be below the new action's length; bounds are refreshed at once so collisions
     * match the new frame before the next tick.
     */
    public final void setAction(int action, int startFrame) {
        this.frames = new int[actionLengths[this.resourceId][action]];
        fillFrames(this.resourceId, action, this.frames);
        this.startFrame = startFrame;
        this.action = action;
        this.frameIndex = startFrame;
        this.updateBounds(this.resourceId, this.flipX, this.flipY);
    }

    // Advances without looping; returns true when the last frame is reached
    public final boolean playOnce() {
        boolean reachedEnd = false;
        if(this.animating && this.tick(this.getFrameDelay(this.action, this.frameIndex))) {
            // With 3 frames at index 1, a firing tick moves to index 2 and returns false; the next
            // firing tick finds the end and returns true, and every later firing tick returns true
            // again.
            if(this.frameIndex >= this.frames.length - 1) {
                this.frameIndex = this.frames.length - 1;
                reachedEnd = true;
            } else {
                ++this.frameIndex;
                reachedEnd = false;
            }
        }

        this.updateBounds(this.resourceId, this.flipX, this.flipY);
        return reachedEnd;
    }

    public final void playLoop() {
        if(this.animating && this.tick(this.getFrameDelay(this.action, this.frameIndex))) {
            ++this.frameIndex;
            // Wraps to frame 0, not to startFrame.
            if(this.frameIndex >= this.frames.length) {
                this.frameIndex = 0;
            }
        }

        this.updateBounds(this.resourceId, this.flipX, this.flipY);
    }

    /**
     * Delays sit at the odd bytes of the action's pair array, so frame 2's delay is byte 5.
     */
    private int getFrameDelay(int action, int frame) {
        return actionFrames[this.resourceId][action][(frame << 1) + 1];
    }

    // Inserts (count > 0) or removes (count < 0) slots at the given index
    public static final AnimatedSprite[] resizeArray(AnimatedSprite[] sprites, int index, int count) {
        int length = sprites.length;
        AnimatedSprite[] result = new AnimatedSprite[length + count];
        System.arraycopy(sprites, 0, result, 0, index);
        // Insert: length 5, index 2, count 3 gives length 8, keeps 0..1, moves 2..4 to 5..7 and
        // leaves slots 2..4 null.
        if(count > 0) {
            System.arraycopy(sprites, index, result, index + count, length - index);
        } else {
            // Remove: length 5, index 1, count -2 gives length 3, keeping elements 0, 3 and 4.
            System.arraycopy(sprites, index - count, result, index, length + count - index);
        }

        return result;
    }

    /**
     * The resource id must belong to the loaded group, since the constructor reads actionLengths
     * and frameBounds for it.
     */
    public static final AnimatedSprite create(int resourceId, int x, int y, byte drawLayer) {
        return new AnimatedSprite(resourceId, x, y, drawLayer);
    }
}
