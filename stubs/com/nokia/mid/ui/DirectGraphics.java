// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves. drawImage takes
// Nokia's manipulation values (flips 8192 and 16384, counter-clockwise rotations 90, 180 and 270,
// and their sums) and draws them with MIDP's drawRegion, whose rotations run clockwise.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192 + 270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            case 16384 + 270:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
