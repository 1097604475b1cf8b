/*
 * Progress bar widget that fills a share of its inner area, as a percentage parsed from its text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget
{
    private int percent;

    public ProgressBar(String name, int x, int y, int width, int height)
    {
        percent = 0;
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setText("10");
    }

    public final void setText(String text)
    {
        try
        {
            percent = Integer.parseInt(text);
        }
        catch(Exception exception)
        {
            // Text that is not an integer falls back to 10 percent.
            percent = 10;
        }
    }

    public final void paint(Graphics graphics, int anchorX, int anchorY)
    {
        super.paintBackground(graphics, anchorX, anchorY);
        graphics.setColor(foreground);
        // The fill is inset by half of paddingX on both axes; with width 50, paddingX 4 and 50
        // percent it is 47 * 50 / 100 = 23 pixels wide.
        graphics.fillRect(x + anchorX + (paddingX >> 1), y + anchorY + (paddingX >> 1), (1 + (width - paddingX)) * percent / 100, 1 + (height - paddingX));
        super.paintForeground(graphics, anchorX, anchorY);
    }
}
