package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing helpers shared by the screens, and the running MIDlet. Colours are 0xAARRGGBB: a colour
 * whose top byte is 0 draws nothing, any other top byte draws opaque.
 */
public final class Renderer {
    public static MIDlet midlet;
    // The current font; setFontSize replaces it.
    public static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();

    private Renderer() {
    }

    // size is a Font size: 0 medium, 8 small, 16 large
    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int measureText(String text) {
        return font.stringWidth(text);
    }

    // Left edge of content this wide inside the area, by the anchor's HCENTER or RIGHT bit
    public static int alignX(int contentWidth, int x, int areaWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) return x + (areaWidth - contentWidth) / 2;
        if ((anchor & Graphics.RIGHT) != 0) return x + areaWidth - contentWidth;
        return x;
    }

    // Top edge of content this high inside the area, by the anchor's VCENTER or BOTTOM bit
    public static int alignY(int contentHeight, int y, int areaHeight, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) return y + (areaHeight - contentHeight) / 2;
        if ((anchor & Graphics.BOTTOM) != 0) return y + areaHeight - contentHeight;
        return y;
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        if ((color >>> 24) == 0) return;
        g.setColor(color & 0xFFFFFF);
        g.fillRect(x, y, width, height);
    }

    // The outline of the box, border pixels thick
    public static void fillBox(Graphics g, int x, int y, int width, int height, int border, int color) {
        fillRect(g, x, y, width, border, color);
        fillRect(g, x, y + height - border, width, border, color);
        fillRect(g, x, y + border, border, height - 2 * border, color);
        fillRect(g, x + width - border, y + border, border, height - 2 * border, color);
    }

    public static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public static boolean hasBits(int value, int bits) {
        return (value & bits) == bits;
    }

    // Text in color with a shadow in shadowColor, placed by the anchor
    public static void drawText(Graphics g, String text, int x, int y, int color, int shadowColor, int anchor) {
        drawStyled(g, text, x, y, anchor, 256, shadowColor, color);
    }

    /**
     * Text at its top-left corner in textColor. style is a 3 x 3 bit mask of the offsets, bit 4
     * being the text's own place, where the text is drawn first in highlightColor: 495 outlines,
     * 170 draws a cross, 256 a shadow, 0 nothing.
     */
    public static void drawText(Graphics g, String text, int highlightColor, int textColor, int x, int y, int width, int height, int style, int spacing) {
        drawStyled(g, text, x, y, Graphics.TOP | Graphics.LEFT, style, highlightColor, textColor);
    }

    private static void drawStyled(Graphics g, String text, int x, int y, int anchor, int style, int highlightColor, int textColor) {
        g.setFont(font);
        if ((highlightColor >>> 24) != 0) {
            g.setColor(highlightColor & 0xFFFFFF);
            for (int bit = 0; bit < 9; bit++) {
                if (bit != 4 && (style & (1 << bit)) != 0) g.drawString(text, x + bit % 3 - 1, y + bit / 3 - 1, anchor);
            }
        }
        if ((textColor >>> 24) != 0) {
            g.setColor(textColor & 0xFFFFFF);
            g.drawString(text, x, y, anchor);
        }
    }
}
