package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way MicroEmulator's Headless does (records in memory),
 * drives it through the screen's own key handlers and reads the game's fields.
 */
final class Emulator {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static ImageBank screen;

    static synchronized ImageBank start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "main.GameMIDlet" });
            for (int i = 0; i < 500 && screen == null; i++) {
                Thread.sleep(10);
                if (Renderer.midlet != null) screen = (ImageBank) Display.getDisplay(Renderer.midlet).getCurrent();
            }
        }
        return screen;
    }

    static final Vector platformRequests = new Vector();
    static volatile boolean destroyed;

    // Records the MIDlet's platform requests (opening none) and its end
    static void watchPlatform() {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.addElement(args[0]);
                        return Boolean.FALSE;
                    }
                    if (method.getName().equals("notifyDestroyed")) destroyed = true;
                    return method.invoke(real, args);
                }));
    }

    // From the cover, as the game returns to it, to the title menu
    static void toTitle() throws Exception {
        call("changeState", new Class[] { int.class }, new Object[] { new Integer(9) });
        pressUntil(FIRE, 2, 30);
    }

    // Steps the title menu to the item with the keys
    static void selectTitleItem(int item) throws Exception {
        for (int i = 0; i < 12 && getInt("menuState") != item; i++) press(RIGHT);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    // A press and release, and the frame that sees it
    static void press(int key) throws Exception {
        screen.keyPressed(key);
        screen.keyReleased(key);
        sync();
        sync();
    }

    static void hold(int key, int frameCount) throws Exception {
        screen.keyPressed(key);
        frames(frameCount);
        screen.keyReleased(key);
        sync();
    }

    // Waits until a frame has taken the input so far: an unknown key's bit is cleared then
    static void sync() throws Exception {
        Field pressed = ImageBank.class.getDeclaredField("keysPressed");
        pressed.setAccessible(true);
        screen.keyPressed(9999);
        screen.keyReleased(9999);
        for (int i = 0; i < 300 && pressed.getInt(null) != 0; i++) Thread.sleep(5);
    }

    static boolean waitState(int state, int frameCount) throws InterruptedException {
        for (int i = 0; i < frameCount * 7 && ImageBank.gameState != state; i++) Thread.sleep(10);
        return ImageBank.gameState == state;
    }

    // Presses the key every few frames until the game is in the state
    static boolean pressUntil(int key, int state, int frameCount) throws Exception {
        for (int i = 0; i < frameCount / 3 && ImageBank.gameState != state; i++) {
            screen.keyPressed(key);
            screen.keyReleased(key);
            frames(3);
        }
        return ImageBank.gameState == state;
    }

    static GameWorld world() {
        return GameWorld.getInstance();
    }

    static Object get(String name) throws Exception {
        return field(name).get(world());
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(world(), value);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameWorld.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(world(), args);
    }

    static AnimatedSprite player() throws Exception {
        return (AnimatedSprite) get("player");
    }

    /** Loads the stage through the game's own loading state, with no script due, and waits for play. */
    static void loadStage(int stage) throws Exception {
        arrive(stage, 99);
        waitState(6, 60);
    }

    /** Enters the stage through the game's loading state with the script number given. */
    static void arrive(int stage, int script) throws Exception {
        set("stageNumber", new Integer(stage));
        set("scriptNum", new Integer(script));
        set("hp", new Integer(200));
        set("mp", new Integer(200));
        GameWorld.scriptRunning = false;
        call("changeState", new Class[] { int.class }, new Object[] { new Integer(12) });
        for (int i = 0; i < 100 && ImageBank.gameState == 12; i++) frames(1);
    }

    /** Enters the stage the way its door with this id does: loading places the player at that door. */
    static void arriveThrough(int stage, int door, int script) throws Exception {
        set("tempDoor", new Integer(door));
        arrive(stage, script);
        set("tempDoor", new Integer(0));
    }

    static AnimatedSprite find(int layer, int bank) {
        for (int i = 0; i < SpriteManager.layers[layer].length; i++)
            if (SpriteManager.layers[layer][i].resourceId == bank) return SpriteManager.layers[layer][i];
        return null;
    }

    private static Field field(String name) throws Exception {
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
