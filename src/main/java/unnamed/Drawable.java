package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that ImageBank.update advances and ImageBank.paint draws on each frame.
 */
public interface Drawable {
    public void update();
    public void draw(Graphics g);
}
