/*
 * Checks the Renderer helpers for anchor alignment, alpha-aware fills and styled text, all drawn
 * on off-screen images after the emulator boots once.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void alignsByTheAnchor() {
        // Each expected value is the start plus the spare room. HCENTER gives 10 + (200 - 50) / 2
        // = 85 and RIGHT gives 10 + 200 - 50 = 160; vertically the values are 5 + (60 - 20) / 2 =
        // 25 and 5 + 60 - 20 = 45.
        assertEquals(10, Renderer.alignX(50, 10, 200, Graphics.LEFT));
        assertEquals(85, Renderer.alignX(50, 10, 200, Graphics.HCENTER));
        assertEquals(160, Renderer.alignX(50, 10, 200, Graphics.RIGHT));
        assertEquals(5, Renderer.alignY(20, 5, 60, Graphics.TOP));
        assertEquals(25, Renderer.alignY(20, 5, 60, Graphics.HCENTER | Graphics.VCENTER));
        assertEquals(45, Renderer.alignY(20, 5, 60, Graphics.BOTTOM));
    }

    @Test
    public void aColourWithoutAlphaDrawsNothing() {
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        Renderer.fillRect(g, 0, 0, 4, 4, 0xFF00FF00);
        // Alpha byte 0 in the second colour leaves pixel 0 green. Pixel 3 lies outside that fill
        // and serves as the control.
        Renderer.fillRect(g, 0, 0, 2, 4, 0x000000FF);
        int[] pixels = new int[16];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        assertEquals(0x00FF00, pixels[0] & 0xFFFFFF);
        assertEquals(0x00FF00, pixels[3] & 0xFFFFFF);
    }

    @Test
    public void styleMaskDrawsTheHighlightAroundTheText() {
        Image image = Image.createImage(60, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 30);
        // On a black background, red text with a blue highlight under style 495 must put both
        // colours on the image.
        Renderer.drawText(g, "I", 0xFFFF0000, 0xFF0000FF, 10, 5, 60, 30, 495, 0);
        int[] pixels = new int[60 * 30];
        image.getRGB(pixels, 0, 60, 0, 0, 60, 30);
        boolean red = false, blue = false;
        for (int i = 0; i < pixels.length; i++) {
            red |= (pixels[i] & 0xFFFFFF) == 0xFF0000;
            blue |= (pixels[i] & 0xFFFFFF) == 0x0000FF;
        }
        assertTrue(red && blue);
    }
}
