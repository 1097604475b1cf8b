package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text, vertically centred and inset by paddingX, over the widget's background and
 * icon. The text starts as the name.
 */
public class Label extends Widget
{
    public Label(String name, int x, int y, int width, int height)
    {
        this.name = name;
        this.text = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if(!visible)
        {
            return;
        }

        paintBackground(graphics, offsetX, offsetY);
        graphics.setColor(selectable && state > 0 ? highlightColor : foreground);
        graphics.setFont(font);
        graphics.drawString(text, x + offsetX + paddingX, y + offsetY + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        paintForeground(graphics, offsetX, offsetY);
    }
}
