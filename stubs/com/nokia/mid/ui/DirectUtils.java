// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: hands out the
// DirectGraphics view of a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
