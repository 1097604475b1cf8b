/*
 * Selectable item that wraps a Label, keeping the item's text and the label's text in step and
 * copying its highlight colour to the label on each paint. Name, text and description all start as
 * the given name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameState;

public final class LabelItem extends Widget
{

private Label label;

private GameState screen;

public LabelItem(final String name, final int x, final int y, final int width, final int height)
{
this.name = name;
this.text = name;
this.description = name;

label = new Label(text, x, y, width, height);
label.setSelectable(true);
label.setText(text);

this.x = x;
this.y = y;
this.width = width;
this.height = height;

setVisible(true);
}

public final void setText(final String text)
{
this.text = text;
super.setText(this.text);
label.setText(this.text);
}

public final void setMode(final int m) {
    this.mode = (byte)m;
    label.setMode(m);
  }

public final void setScreen(final GameState screen){this.screen=screen;}

/**
 * Setting a listener activates the item at once, so the listener receives state 2 during this
 * call.
 */
protected final void setListener(final ActionListener listener)
{
  this.listener = listener;
  setState(2);
  activate();
}

protected final void activate()
{
listener.onAction(2);
deactivate();
}

public final void paint(final Graphics graphics, final int offsetX, final int offsetY)
{

super.paintBackground(graphics,offsetX,offsetY);
label.setHighlightColor(highlightColor);
label.paint(graphics, offsetX, offsetY);
super.paintForeground(graphics, offsetX, offsetY);
}

}
