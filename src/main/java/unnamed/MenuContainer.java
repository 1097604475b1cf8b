/*
 * Container that owns child widgets and passes focus between itself and them. addItem appends
 * children and numbers the selectable ones; handleKey routes keys by state, to the selected child
 * in state 1 or to the container in state 2. activate hands focus to the selected child by making
 * the container its listener. The child later reports back through onAction, which sets the
 * container's state and reports 2 to the container's own listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameState;

public final class MenuContainer extends Widget implements ActionListener
{

private GameState screen;

public MenuContainer(final String name, final int x, final int y, final int width, final int height)
{
this.name = name;
text = name;
this.x = x;
this.y = y;
this.width = width;
this.height = height;

items = new Widget[maxItems];

setVisible(true);
setState(2);
}

public final boolean addItem(final Widget item)
{
if (this.itemCount > maxItems - 1)
{
  System.out.println("Item index too large.");
  return false;
}
else
{
 if (itemCount == 0)items = new Widget[itemCount + 1];
else {
        final Widget[] oldArrays = new Widget[this.itemCount+1];
        System.arraycopy(items, 0, oldArrays, 0, this.itemCount);
      items = new Widget[this.itemCount+1];
      System.arraycopy(oldArrays, 0, items, 0, this.itemCount);
      }

(this.items[this.itemCount] = item)
.order = this.order++;

 // Only children that report themselves selectable get a selection number, counted from 0 in
 // insertion order.
 if (this.items[this.itemCount].isSelectable())
  { this.items[this.itemCount].selectIndex = selectableCount;
    this.selectableCount++;
  }

this.itemCount++;
return true;
}
}

protected final void setListener(final ActionListener listener)
{
this.listener = listener;
setState(2);
}

public final void onAction(final int state)
{
this.setState(state);
if (this.listener != null)this.listener.onAction(2);
}

public final void setScreen(final GameState screen){this.screen=screen;}

public final void handleKey(final int code)
{
  int index;

  // Codes 32 and 64 stop here and never reach a child or the container's own key handling.
  if (code == 32){new StringBuffer().append(description).append("LSOFT").toString();}

  else
  {
if (code == 64){new StringBuffer().append(description).append("RSOFT").toString();}
else
  {
switch (state)
{
  case 0:
        break;
  case 1:
        if ((index = findSelectable(selectedIndex)) > -1)items[index].onKey(code);
        break;
  case 2:
        this.onKey(code);
}
}
}
}

protected final void activate()
{

  if (selectableCount < 1){if (listener != null)listener.onAction(2);}
  else
  {
    int index;
    if ((index = findSelectable(selectedIndex)) != -1)
    {
      if (listener != null)listener.onAction(1);
      this.deactivate();
      items[index].setListener(this);
    }
  }

}

public final void paint(final Graphics graphics, final int offsetX, final int offsetY)
{
super.paintBackground(graphics, offsetX, offsetY);
// Children are drawn relative to the container's position, and the selected child is drawn again
// last so it sits on top.
for (int i = 0; i < this.itemCount; i++)items[i].paint(graphics,this.x + offsetX,this.y + offsetY);
int index;
if ((index = this.findSelectable(selectedIndex)) != -1) this.items[index].paint(graphics,this.x + offsetX,this.y + offsetY);
super.paintForeground(graphics, offsetX, offsetY);
}

}
