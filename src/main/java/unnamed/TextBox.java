package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Label given its text at construction. The text is comma-separated like the other widgets'
 * lists ("hp:+50,3s,"), and each part is drawn on its own line from the top.
 */
public final class TextBox extends Label
{
    public TextBox(String name, String text, int x, int y, int width, int height)
    {
        super(name, x, y, width, height);
        setText(text);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if(!visible)
        {
            return;
        }

        paintBackground(graphics, offsetX, offsetY);
        graphics.setColor(selectable && state > 0 ? highlightColor : foreground);
        graphics.setFont(font);

        for(int start = 0, end, lineY = y + offsetY + paddingY; start < text.length(); start = end + 1, lineY += fontHeight)
        {
            if((end = text.indexOf(',', start)) < 0)
            {
                end = text.length();
            }

            graphics.drawString(text.substring(start, end), x + offsetX + paddingX, lineY, Graphics.TOP | Graphics.LEFT);
        }

        paintForeground(graphics, offsetX, offsetY);
    }
}
