/*
 * Shows an ImageBank canvas and runs its update on a separate thread until Exit is set; startApp
 * and pauseApp forward to the canvas's show and hide notifications.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageBank;
import unnamed.Renderer;

// 游戏MIDlet的入口类
public class GameMIDlet
        extends MIDlet
        implements Runnable {


    ImageBank curGameScreen;
    public static boolean Exit = false;

    public GameMIDlet() {
        Renderer.midlet = this;
        curGameScreen = new ImageBank();
        Display display = Display.getDisplay(this);
        display.setCurrent(curGameScreen);

        new Thread(this).start();
    }

    public void startApp() {

        curGameScreen.showNotify();
    }

    public void pauseApp() {
        curGameScreen.hideNotify();
    }

    public void destroyApp(boolean b) {
        Exit = true;
        notifyDestroyed();
    }

    /**
     * No delay is needed here because each ImageBank.update sleeps out its own frame time.
     */
    public void run() {
        while (!Exit) {
            curGameScreen.update();
        }
        notifyDestroyed();
    }
}
