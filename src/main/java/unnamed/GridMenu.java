/*
 * Lays out a fixed grid of empty label cells above a footer text box and draws them in the grid's
 * own style. The constructor and setText both pass rows, columns and footer height to layoutItems,
 * which rebuilds every cell and the footer, so text put into cells earlier is lost. paint copies
 * the grid's style onto the cells and the footer on every call. activate reports state 2, so a
 * listener must be set first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameState;

public final class GridMenu extends Widget
{

private TextBox footer;
private GameState screen;
private int footerHeight;
private int cellWidth;
private int cellHeight;

public GridMenu(final String name, final int x, final int y, final int width, final int height, final int rows, final int columns, final int footerHeight)
{
  this.name = name;
  // The layout string is built as "<rows>,<columns>,<footerHeight>,"; setText parses this same
  // comma-terminated format.
  this.text = new StringBuffer().append(rows).append(",").append(columns).append(",").append(footerHeight).append(",").toString();
  this.x = x;
  this.y = y;
  this.width = width;
  this.height = height;
  setVisible(true);
  layoutItems(rows, columns, footerHeight);
}

private void layoutItems(final int rows, final int columns, final int footerHeight)
{
  //1. row, 2. column, 3. footer height
  this.columns = (byte)columns;
  this.rows = (byte)rows;
  // Cells split the area above the footer by integer division: width 120, height 100, 2 rows, 3
  // columns and footer 20 give 40 by 40 cells. Zero rows or columns make this throw.
  cellWidth = width / this.columns;
  this.footerHeight = footerHeight;
  cellHeight = (height - this.footerHeight) / this.rows;
  items = new Widget[128];
  itemCount = 0;
  selectableCount = 0;

  for (int i = 0; i < rows * columns; i++)
  {
    final String itemName = new StringBuffer().append("item").append(i).toString();
    // Cells past maxItems are skipped with a message, so the grid may hold fewer than rows times
    // columns.
    if (this.itemCount > this.maxItems - 1)
      System.out.println("Item index too large.");
    else
    {
      // The array grows by one slot per cell and replaces the 128-slot array on the first pass.
      if (this.itemCount == 0)this.items = new Widget[this.itemCount + 1];
      else {
        final Widget[] hs = new Widget[this.itemCount + 1];
        System.arraycopy(this.items, 0, hs, 0, this.itemCount);

        this.items = new Widget[this.itemCount + 1];
        System.arraycopy(hs, 0, this.items, 0, this.itemCount);
      }
      // Cells fill row by row, with cell i at column i % columns and row i / columns; with 3
      // columns, cell 4 sits at x + cellWidth, y + cellHeight.
      this.items[this.itemCount] = new LabelItem(itemName, this.x + this.cellWidth * (this.itemCount % this.columns), this.y + this.cellHeight * (this.itemCount / this.columns), this.cellWidth, this.cellHeight);
      this.items[this.itemCount].setExpanded(false);
      this.items[this.itemCount].setText("");
      this.items[this.itemCount].setSelectable(true);
      if (this.items[this.itemCount].isSelectable())
      {
        this.items[this.itemCount].selectIndex = this.selectableCount++;
     }


      this.itemCount++;
    }
  }

  footer = new TextBox("tb", new String("hp:+50,3s,"), x, y + height - this.footerHeight, width, this.footerHeight);
  footer.setExpanded(false);
  footer.setHighlightColor(0xFFFFFF);
  footer.setSelectable(true);
}

public final void setText(final String layout)
{
  //1. row, 2. column, 3. footer height
  int start = 0;
  int end = 0;
  int field = 0;
  // Each field ends at a comma: "3,4,16," gives 3 rows, 4 columns and footer 16. Text after the
  // last comma is ignored, and any extra field overwrites the footer height.
  for (int i = 0; i < layout.length(); i++)
    if (layout.charAt(i) == ',')
    {
    end = i;
    if (field == 0)rows = (byte)Integer.parseInt(layout.substring(start, end));
    else if (field == 1)columns = (byte)Integer.parseInt(layout.substring(start, end));
    else footerHeight = Integer.parseInt(layout.substring(start, end));
    start = end + 1;
    field++;
    }
  layoutItems(rows, columns, footerHeight);
}

protected final void setListener(final ActionListener listener)
{
  this.listener = listener;
  setState(2);
}

public final void setScreen(final GameState screen)
{
  this.screen = screen;
}

protected final void activate()
{listener.onAction(2);

new StringBuffer().append(description).append(items[selectedIndex].description).toString();
deactivate();
}

public final void paint(final Graphics graphics, final int offsetX, final int offsetY)
{
super.paintBackground(graphics, offsetX, offsetY);

for (int i = 0; i < itemCount; i++)
{
        items[i].setExpanded(expanded);
        items[i].setSelectable(selectable);
        items[i].setForeground(foreground);
        items[i].setPaddingX(paddingX);
        items[i].setPaddingY(paddingY);
        items[i].setBackground(background);
        items[i].setHighlightColor(highlightColor);
        items[i].paint(graphics, offsetX, offsetY);
}
 footer.setExpanded(expanded);
 footer.setSelectable(selectable);
 footer.setForeground(foreground);
 footer.setPaddingX(paddingX);
  footer.setPaddingY(paddingY);
 footer.setBackground(background);
 footer.setHighlightColor(highlightColor);
// The selected cell is redrawn with the grid's state so it shows over its neighbours; the footer
// and foreground are drawn after it.
items[selectedIndex].setState(state);
items[selectedIndex].paint(graphics, offsetX, offsetY);

footer.paint(graphics, offsetX, offsetY);

super.paintForeground(graphics, offsetX, offsetY);
}

}
