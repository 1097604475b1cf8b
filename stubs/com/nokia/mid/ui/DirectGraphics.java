package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone vendor's DirectGraphics, served by no registry: only the two drawing
 * calls the game makes. DirectUtils hands out an implementation over MIDP Graphics.
 */
public interface DirectGraphics
{
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
