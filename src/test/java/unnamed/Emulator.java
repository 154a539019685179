package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way MicroEmulator's Headless does (records in memory),
 * and drives it through the screen's own key handlers.
 */
final class Emulator {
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
}
