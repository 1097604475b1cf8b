/*
 * Selectable text widget that hands text drawing to an inner Label and, while in state 1, draws a
 * blinking caret after the text. textWidth is recomputed on each setText so the caret follows the
 * end of the text. Activation reports action 2 to the listener before deactivating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameState;

public final class TextField extends Widget
{
    private Label label;
    private int textWidth;
    private int blinkCounter = 0;
    GameState display;

    public TextField(String name, String text, int x, int y, int width, int height)
    {
        this.name = name;
        this.text = text;
        textWidth = font.stringWidth(text);
        label = new Label(text, x, y, width, height);
        label.setVisible(true);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setSelectable(true);
    }

    public final void setMode(int mode)
    {
        this.mode = (byte)mode;
        label.setMode(mode);
    }

    /**
     * Besides storing the listener and entering state 2, this makes sure the WidgetLoader
     * singleton exists, creating it with display if there is none yet.
     */
    protected final void setListener(ActionListener actionListener)
    {
        listener = actionListener;
        setState(2);
        WidgetLoader.getInstance(display);
    }

    public final void setText(String text)
    {
        super.setText(text);
        this.text = text;
        textWidth = font.stringWidth(this.text);
        label.setText(text);
    }

    protected final void activate()
    {
        listener.onAction(2);
        deactivate();
    }

    public final void paint(Graphics graphics, int anchorX, int anchorY)
    {
        // The counter goes up by one on each paint; the caret shows while the count modulo 24 is
        // 13 to 23, which is 11 of every 24 frames.
        blinkCounter = blinkCounter + 1;
        super.paintBackground(graphics, anchorX, anchorY);

        switch(state)
        {
        case 1: // '\001'
            graphics.setColor(highlightColor);

            if(blinkCounter % 24 > 12)
            {
                // The caret is a vertical line fontHeight tall, placed paddingX to the right of
                // the text and centred in the field's height.
                graphics.drawLine(x + anchorX + textWidth + paddingX, y + anchorY + (height - fontHeight) / 2, x + anchorX + textWidth + paddingX, y + anchorY + (height - fontHeight) / 2 + fontHeight);
            }

            break;
        }

        label.setForeground(foreground);
        label.paint(graphics, anchorX, anchorY);
        super.paintForeground(graphics, anchorX, anchorY);
    }
}
