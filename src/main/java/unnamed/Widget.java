package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the layout widgets that WidgetLoader builds. A widget keeps its bounds relative to its
 * parent's offset, its style, its children and a state: 0 idle, 1 focused (a container passes keys
 * to its selected child), 2 active (it handles keys itself). Key codes are 1 up, 2 down, 4 left,
 * 8 right and 16 fire.
 */
public abstract class Widget
{
    public int x;
    public int y;
    public int width;
    public int height;
    public String name = "";
    public String text = "";
    /** The focused child, counted among the selectable children (or all children when none is). */
    public int selectedIndex;
    public int state;
    protected String description = "";
    protected Widget[] items = new Widget[0];
    protected int itemCount;
    protected int maxItems = 128;
    protected int selectableCount;
    /** This widget's place among its parent's selectable children. */
    protected int selectIndex;
    protected int order;
    protected ActionListener listener;
    protected boolean visible = true;
    protected boolean expanded;
    protected boolean selectable;
    protected int foreground;
    /** -1 leaves the background unfilled. */
    protected int background = -1;
    protected int highlightColor = 0xFFFFFF;
    protected int paddingX;
    protected int paddingY;
    /** Unit of the drop-down arrow. */
    protected int cellSize = 4;
    protected byte mode;
    protected byte rows;
    protected byte columns;
    protected Font font = Font.getDefaultFont();
    protected int fontHeight = font.getHeight();
    protected Image icon;
    protected Image backgroundImage;

    public abstract void paint(Graphics graphics, int offsetX, int offsetY);

    public void setVisible(boolean visible) {this.visible = visible;}
    public void setState(int state) {this.state = state;}
    public boolean isSelectable() {return selectable;}
    public void setSelectable(boolean selectable) {this.selectable = selectable;}
    public void setExpanded(boolean expanded) {this.expanded = expanded;}
    public void setText(String text) {this.text = text;}
    public void setMode(int mode) {this.mode = (byte)mode;}
    public void setForeground(int color) {foreground = color;}
    public void setBackground(int color) {background = color;}
    public void setHighlightColor(int color) {highlightColor = color;}
    public void setPaddingX(int padding) {paddingX = padding;}
    public void setPaddingY(int padding) {paddingY = padding;}
    public void setPadding(int padding) {paddingX = padding; paddingY = padding;}
    public void setHint(String hint) {description = hint;}
    public void setIcon(Image image) {icon = image;}
    public void setBackgroundImage(Image image) {backgroundImage = image;}

    // The layout records carry an id, a minimum size and navigation keys; nothing reads them.
    public void setId(int id) {}
    public void setMinWidth(int minWidth) {}
    public void setMinHeight(int minHeight) {}
    public void setNavUp(char key) {}
    public void setNavDown(char key) {}
    public void setNavLeft(char key) {}
    public void setNavRight(char key) {}
    public void setNavFire(char key) {}

    /** Children keep the positions their records give. */
    public void layout() {}

    protected void setListener(ActionListener listener)
    {
        this.listener = listener;
        setState(2);
    }

    protected void activate()
    {
        if(listener != null)
        {
            listener.onAction(2);
        }

        deactivate();
    }

    protected void deactivate() {setState(1);}

    /**
     * Up and left move the focus to the previous child, down and right to the next, wrapping; fire
     * activates. 0 does nothing.
     */
    public void onKey(int code)
    {
        int count = selectableCount > 0 ? selectableCount : itemCount;

        if(code == 16)
        {
            activate();
        }
        else if(count > 0 && (code == 1 || code == 4))
        {
            selectedIndex = (selectedIndex + count - 1) % count;
        }
        else if(count > 0 && (code == 2 || code == 8))
        {
            selectedIndex = (selectedIndex + 1) % count;
        }
    }

    /** Index in items of the selectable child whose selectIndex is index, or -1. */
    protected int findSelectable(int index)
    {
        for(int i = 0; i < itemCount; i++)
        {
            if(items[i].isSelectable() && items[i].selectIndex == index)
            {
                return i;
            }
        }

        return -1;
    }

    /** Depth-first search of the children by name; null when there is none. */
    public Widget getChild(String name)
    {
        for(int i = 0; i < itemCount; i++)
        {
            Widget child = name.equals(items[i].name) ? items[i] : items[i].getChild(name);

            if(child != null)
            {
                return child;
            }
        }

        return null;
    }

    /** Background colour, background image and icon, from the top-left corner. */
    protected void paintBackground(Graphics graphics, int offsetX, int offsetY)
    {
        if(!visible)
        {
            return;
        }

        if(background != -1)
        {
            graphics.setColor(background);
            graphics.fillRect(x + offsetX, y + offsetY, width, height);
        }

        if(backgroundImage != null)
        {
            graphics.drawImage(backgroundImage, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }

        if(icon != null)
        {
            graphics.drawImage(icon, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A focused selectable widget gets a frame in the highlight colour. */
    protected void paintForeground(Graphics graphics, int offsetX, int offsetY)
    {
        if(visible && selectable && state > 0)
        {
            graphics.setColor(highlightColor);
            graphics.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
        }
    }
}
