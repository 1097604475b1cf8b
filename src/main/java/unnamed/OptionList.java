/*
 * Drop-down choice built from comma-terminated labels, with one label item per option placed at
 * the list's own position. paint draws the selected option in place on every call. In state 2 it
 * also draws all options in a column beside or below the list, moved up when the column would pass
 * the bottom of the parent container. activate reports state 2 to the listener and closes the
 * list; onAction closes it for any state.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import main.GameState;

public final class OptionList extends Widget implements ActionListener
{

private MenuContainer parent;
private GameState screen;
/**
 * The arrow strip at the right is three cells wide, and option labels are narrowed to leave it
 * free.
 */
private int arrowWidth = 3 * cellSize;

public OptionList(final MenuContainer parent, final String name, final int x, final int y, final int width, final int  height)
{
this.parent = parent;
this.name = name;

this.x = x;
this.y = y;
this.width = width;
this.height = height;

setVisible(true);
setText("是,否,");
}

public final void setText( final String str)
{
 itemCount = 0;
 selectableCount = 0;
 super.setText(str);
 this.text = str;
 int start=0;
 int end = 0;
 // Each comma ends one option, and text after the last comma is dropped. Options copy the list's
 // style at this moment, so later style changes reach them only through setMode.
 for (int i = 0; i <this. text.length(); i++)
 {
  if (this.text.charAt(i) == ',')
  {
   end = i;
   final String text = this.text.substring(start, end);

     if (this.itemCount > this.maxItems - 1)
       System.out.println("Item index too big.");
     else {
       if (this.itemCount == 0) this.items = new Widget[this.itemCount + 1];
      else
       {
        final Widget[] hs = new Widget[this.itemCount + 1];
        System.arraycopy(this.items, 0, hs, 0, this.itemCount);

         this.items = new Widget[this.itemCount + 1];
         System.arraycopy(hs, 0, this.items, 0, this.itemCount);

       }

     this.items[this.itemCount] = new LabelItem(text, this.x, this.y, this.width - this.arrowWidth, this.height);
     this.items[this.itemCount].setExpanded(this.expanded);
     this.items[this.itemCount].setSelectable(false);
     this.items[this.itemCount].setText(text);
    this.items[this.itemCount].setMode(this.mode);
    this.items[this.itemCount].setForeground(this.foreground);
    this.items[this.itemCount].setPaddingX(this.paddingX);
    this.items[this.itemCount].setPaddingY(this.paddingY);
    this.items[this.itemCount].setBackground(this.background);
    this.items[this.itemCount].setHighlightColor(this.highlightColor);
     if (this.items[this.itemCount].isSelectable())
     {
       this.items[this.itemCount].selectIndex = this.selectableCount++;
     }

     this.itemCount++;
     }


   start = end + 1;

  }
 }



}

public final void setMode(final int m) {
    this.mode = (byte)m;
    for (int i = 0; i < itemCount; i++) items[i].setMode(this.mode);

  }

public final void setScreen(final GameState screen){this.screen=screen;}

protected final void setListener(final ActionListener listener)
{
  this.listener = listener;
  setState(2);
}

public final void onAction(final int state)
{
deactivate();
}

protected final void activate()
{
items[selectedIndex].deactivate();

new StringBuffer().append(description).append(items[selectedIndex].name).toString();

listener.onAction(2);
deactivate();
}

public final void paint(final Graphics graphics, final int offsetX, final int offsetY)
{
super.paintBackground(graphics, offsetX, offsetY);

 items[selectedIndex].setState(state);
 items[selectedIndex].setSelectable(selectable);
 items[selectedIndex].paint(graphics,offsetX,offsetY);


  switch (state)
  {
    case 2:
        items[selectedIndex].setSelectable(selectable);
     items[selectedIndex].paint(graphics,offsetX,offsetY);
     for (int i = 0; i < itemCount; i++)
        {
         items[i].setSelectable(false);

         int drawX = offsetX;
         int drawY = offsetY;
         // With x at 0 the column opens to the right of the list, starting level with it;
         // otherwise it opens below, one row down.
         if (x == 0)
          {
           drawX = (offsetX + this.width);
           if (y + itemCount*height > this.parent.height) drawY = offsetY + i*height+1 - (itemCount-1)*height;
           else drawY = offsetY + i * height + 1;
         }
         else
         {
           // If the column would pass the parent's height it is shifted up. With height 20, 2
           // options, y 90 and parent height 100, 90 + 40 > 100, so rows land at offsetY - 39 and
           // offsetY - 19 instead of offsetY + 21 and offsetY + 41.
           if (y + itemCount*height > this.parent.height) drawY = offsetY + (i+1)*height+1 - (itemCount+1)*height;
           else drawY = offsetY + (i+1) * height + 1;
          }

          items[i].paint(graphics, drawX, drawY);
         }
        break;

}

super.paintForeground(graphics, offsetX, offsetY);
graphics.setColor(foreground);
// The downward arrow is two cells wide and one cell tall inside the strip, with its tip at the
// strip's centre.
if (expanded)   DirectUtils.getDirectGraphics(graphics).fillTriangle(x+offsetX+width- arrowWidth+cellSize/2,y+offsetY+cellSize+cellSize/2, x+offsetX+width-cellSize/2,y+offsetY+cellSize+cellSize/2,x+offsetX+width-arrowWidth/2,y+offsetY+2*cellSize+cellSize/2,foreground);
}

}
