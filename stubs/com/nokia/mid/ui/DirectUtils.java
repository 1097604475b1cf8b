package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone vendor's UI extension, which no registry serves. It draws through plain
 * MIDP 2.0 Graphics and holds only the members the game calls.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;
                switch (manipulation)
                {
                case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
                case 8192: transform = Sprite.TRANS_MIRROR; break;
                case 180: transform = Sprite.TRANS_ROT180; break;
                case 8462: transform = Sprite.TRANS_MIRROR_ROT270; break;
                case 270: transform = Sprite.TRANS_ROT90; break;
                case 90: transform = Sprite.TRANS_ROT270; break;
                case 8282: transform = Sprite.TRANS_MIRROR_ROT90; break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
            {
                int color = g.getColor();
                // MIDP setColor ignores the top byte, so the alpha of argbColor is dropped and the
                // triangle is drawn opaque, unlike the vendor class, which blends by it.
                g.setColor(argbColor);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }
}
