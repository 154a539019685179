/*
 * Full-screen canvas that runs each frame and collects input. Key and pointer callbacks set bits
 * in keysDown, keysPressed and keysReleased under the canvas lock. update copies these into last*
 * snapshots, which isPressed and isHeld read, then runs the current screen, repaints synchronously
 * and sleeps to keep frames near 66 ms. Touches in the screen corners stand in for keys, and
 * hiding the canvas in game state 6 pauses the game until a press.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank extends FullCanvas implements Drawable {
    /**
     * Set to 1 by the constructor; hideNotify pauses only when it is 6.
     */
    static int gameState;
    private static Drawable currentScreen = null;

    public static Image[][] images;

    private static int frameDelay = 66; // 每帧延迟时间

    /**
     * keysDown tracks held bits, while keysPressed and keysReleased latch edges until the next
     * snapshot in update.
     */
    private static int keysDown = 0, keysPressed = 0, keysReleased = 0;
    private static boolean pointerDragging = false;
    private static int pointerX, pointerY,
            lastKeysDown = 0, lastKeysPressed = 0,
            lastPointerX;
    public static int lastPointerY;

    private static boolean paused;

    public ImageBank() {
        initImages();
        currentScreen = new GameWorld();
        gameState=1;
    }
    /**
     * Each code maps to one bit, except -8, which sets two bits, one shared with -31. Unmapped
     * codes give Integer.MIN_VALUE, so all of them set the sign bit.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -50:
                return 0x400000;
            case -31:
                return 0x4000000;
            case -30:
            case -9:
                return 0x2000000;
            case -23:
            case 23:
                return 0x800000;
            case -22:
            case -7:
            case 22:
                return 0x20000;
            case -21:
            case -6:
            case 21:
                return 0x10000;
            case -20:
            case -5:
            case 20:
                return 0x40000;
            case -12:
                return 0x1000000;
            case -11:
                return 0x100000;
            case -10:
            case 10:
                return 0x80000;
            case -8:
                return 0x4200000;
            case -4:
            case 5:
                return 0x8000;
            case -3:
            case 2:
                return 0x4000;
            case -2:
            case 6:
                return 0x2000;
            case -1:
            case 1:
                return 0x1000;
            case KEY_POUND:
                return 0x400;
            case KEY_STAR:
                return 0x800;
            case KEY_NUM0:
                return 0x1;
            case KEY_NUM1:
                return 0x2;
            case KEY_NUM2:
                return 0x4;
            case KEY_NUM3:
                return 0x8;
            case KEY_NUM4:
                return 0x10;
            case KEY_NUM5:
                return 0x20;
            case KEY_NUM6:
                return 0x40;
            case KEY_NUM7:
                return 0x80;
            case KEY_NUM8:
                return 0x100;
            case KEY_NUM9:
                return 0x200;
        }
        return Integer.MIN_VALUE;
    }
    protected final synchronized void keyPressed(final int keyCode) {
        final int mask = keyToMask(keyCode);
        keysDown |= mask;
        keysPressed |= mask;
    }

    protected final synchronized void keyReleased(final int keyCode) {
        final int mask = keyToMask(keyCode);
        keysDown &= ~mask;
        keysReleased |= mask;
    }

    protected final synchronized void pointerPressed(int x, int y) {
        // Bit 0x8000000 stands for the pointer, which is tracked like a key.
        keysDown |= (0x8000000);
        keysPressed |= (0x8000000);
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    protected final synchronized void pointerReleased(int x, int y) {
        keysDown &= (~0x8000000);
        keysReleased |= (0x8000000);
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        pointerDragging = true;
        pointerX = x;
        pointerY = y;
    }

    public static final void clearInputState() {
        keysDown = keysPressed = keysReleased = lastKeysDown = lastKeysPressed = 0;
        pointerDragging = false;
    }

    public static final boolean isPressed(final int state) {
        return (lastKeysPressed & state) != 0;
    }

    public static final boolean isHeld(final int state) {
        return (lastKeysDown & state) != 0;
    }

    public static final boolean isHeldOrPressed(final int state) {
        return ((lastKeysPressed | lastKeysDown) & state) != 0;
    }

    // 触摸区域固定为50x50
    private static boolean isPointerInArea(int rectX, int rectY, int rectW, int rectH) {
        // The pointer must have been newly pressed in the last snapshot, and it is tested at
        // lastPointerX and lastPointerY.
        if (!isPressed(0x8000000)) {
            return false;
        }
        if (!Renderer.isPointInRect(lastPointerX, lastPointerY, rectX, rectY, 50, 50)) {
            return false;
        }
        return true;
    }
	public static void initImages() {
		// Allocates 57 slots whose inner arrays start as null.
		images = new Image[57][];
	}
    public final void update() {
		// 屏幕四角的触摸区域模拟按键
		if(isPointerInArea(0, 270, 50, 50)){
			// The corner tests read the previous frame's snapshot because they run before the copy
			// below. Each assignment replaces the latched presses rather than adding to them. The
			// bits match keyToMask: bottom-left 0x10000, bottom-right 0x20000, top-left KEY_NUM1,
			// top-right KEY_NUM3.
			keysPressed = (65536);
		} else if(isPointerInArea(190, 270, 50, 50)){
			keysPressed = (131072);
		} else if(isPointerInArea(0, 0, 50, 50)){
			keysPressed = (2);
		} else if(isPointerInArea(190, 0, 50, 50)){
			keysPressed = (8);
		} else if(isPressed(-1) && paused) {
			// isPressed(-1) tests every bit, so any press in the last snapshot ends the pause.
			paused = false;
		}

        // Take the snapshot and clear the latched edges before currentScreen.update, so the game
        // sees this frame's input. Events arriving later count for the next frame: the key and
        // pointer handlers share this lock, so none lands between the copy and the clear.
        synchronized (this) {
            lastKeysDown = keysDown;
            lastKeysPressed = keysPressed;
            lastPointerX = pointerX;
            lastPointerY = pointerY;

            keysPressed = keysReleased = 0;
        }

        // 运行
        final long startTime = System.currentTimeMillis();
        // While paused, the screen is not updated but is still repainted, and paint shows the
        // resume prompt.
        if (!paused)
            currentScreen.update();
        repaint();
        serviceRepaints();
        // 帧率控制
        long elapsedTime = 0;
        // Sleeps out the rest of the 66 ms frame: a frame that took 20 ms sleeps 46, and a slower
        // one only yields.
        if ((elapsedTime = System.currentTimeMillis() - startTime) < frameDelay) {
            try {
                Thread.sleep(frameDelay - elapsedTime);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            Thread.yield();
        }
    }

    public final void draw(final Graphics g) {
    }

    public final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (currentScreen == null || paused) {
            g.setColor(-1);
            g.drawString("按任意键继续游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
        } else {
            currentScreen.draw(g);
        }
    }

    public final void hideNotify() {
        // Only game state 6 pauses, but input is cleared either way so no key stays held across
        // the hide.
        if (gameState == 6) {
            paused = true;
        }
        clearInputState();
    }

    public final void showNotify() {
        super.showNotify();
        clearInputState();
    }
}
