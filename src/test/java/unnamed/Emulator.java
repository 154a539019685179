package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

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

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    // A press and release, seen by the next frame
    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        screen.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int frameCount) throws InterruptedException {
        screen.keyPressed(key);
        frames(frameCount);
        screen.keyReleased(key);
        frames(1);
    }

    static boolean waitState(int state, int frameCount) throws InterruptedException {
        for (int i = 0; i < frameCount * 7 && ImageBank.gameState != state; i++) Thread.sleep(10);
        return ImageBank.gameState == state;
    }

    // Presses the key every few frames until the game is in the state
    static boolean pressUntil(int key, int state, int frameCount) throws InterruptedException {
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

    /** Loads the stage through the game's own loading state and waits for play or a script. */
    static void loadStage(int stage) throws Exception {
        set("stageNumber", new Integer(stage));
        set("scriptNum", new Integer(99));
        GameWorld.paused = false;
        call("changeState", new Class[] { int.class }, new Object[] { new Integer(12) });
        waitState(6, 60);
    }

    private static Field field(String name) throws Exception {
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
