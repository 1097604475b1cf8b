/*
 * Builds a MenuContainer tree from a binary layout resource and scales every position and size
 * from the file's reference resolution to a design resolution. The stream holds a comma-separated
 * image list, a header, and then widget records until an empty type name. Each record creates a
 * widget, applies the shared attributes, and adds the widget to the current Form container. Images
 * come from an external ImageLoader when one is set, or otherwise from a table filled while the
 * list is read. Most state is static, so the design size, image count and root persist across
 * loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

import main.GameState;
import main.ResourceLocator;

public final class WidgetLoader
{
    /**
     * Singleton; getInstance records display only on the first call and ignores later arguments.
     */
    private static WidgetLoader instance;
    private String[] names;
    private Image[] images;
    /**
     * Static, while the name and image arrays belong to the instance; it counts entries across all
     * loads.
     */
    private static int count;
    private static ImageLoader imageSource;
    private static GameState display;
    private static int version;
    private static int designWidth;
    private static int designHeight;
    private static Widget rootWidget;

    public static synchronized WidgetLoader getInstance(GameState displayLink)
    {
        if(instance == null)
        {
            display = displayLink;
            instance = new WidgetLoader(display);
        }

        return instance;
    }

    private WidgetLoader(GameState displayLink)
    {
        // Holds up to 1024 preloaded images, paired by index with their names.
        names = new String[1024];
        images = new Image[1024];
        display = displayLink;
    }

    public static void setImageSource(ImageLoader imageLoader)
    {
        imageSource = imageLoader;
    }

    /**
     * Returns null for an empty name. With an imageSource set, that loader gets the name with
     * backslashes turned into slashes. Otherwise the name must exactly match an entry of the
     * preloaded list, as written before that replacement, or null is returned.
     */
    private Image getImage(String fileName)
    {
        if(fileName.length() < 1)
        {
            return null;
        }

        if(null != imageSource)
        {
            return imageSource.loadImage(fileName.replace('\\', '/'));
        }

        int imageIndex = -1;

        for(int index = 0; index < count;)
        {
            if(fileName.equals(names[index]))
            {
                imageIndex = index;
                break;
            }

            index++;
        }

        if(imageIndex == -1)
        {
            return null;
        }
        else
        {
            return images[imageIndex];
        }
    }

    private static Image loadImage(String fileName)
    {
        try
        {
            // Names of four characters or fewer give no image, and any creation failure is printed
            // and also gives null.
            if(fileName.length() <= 4)
            {
                return null;
            }
            else
            {
                return Image.createImage(fileName);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the design size to 176 by 208, which readWidgets then keeps instead of the size read
     * from a file.
     */
    public static void setDefaultSize(int width, int height)
    {
        designWidth = 176;
        designHeight = 208;
    }

    public final Widget load(String fileName)
    {
        Widget widget;

        try
        {
            // Any failure while opening or parsing gives a null result rather than an exception.
            DataInputStream dataStream = new DataInputStream(ResourceLocator.openResource(fileName.getClass(), fileName));
            widget = readWidgets(dataStream);
            dataStream.close();
        }
        catch(Exception exception)
        {
            widget = null;
        }

        return widget;
    }

    private Widget readWidgets(DataInputStream stream)
    {
        try
        {
            String imageList = stream.readUTF();
            int startIndex = 0;

            // An entry is taken only when a comma ends it, so text after the last comma is
            // skipped. Empty entries, entries past 1024, and every entry while imageSource is set
            // are also skipped.
            for(int index = 0; index < imageList.length(); index++)
            {
                if(imageList.charAt(index) == ',')
                {
                    int endIndex = index;
                    String imagePath = imageList.substring(startIndex, endIndex);

                    if(imagePath.length() >= 1 && count < names.length && null == imageSource)
                    {
                        names[count] = imagePath;
                        images[count] = loadImage(imagePath.replace('\\', '/'));
                        count++;
                    }

                    startIndex = endIndex + 1;
                }
            }

            // The header is a version byte, one ignored byte, then the reference width and height
            // as shorts.
            version = stream.readByte();
            stream.readByte();
            short referenceWidth = stream.readShort();

            // The design size comes from the first file read only while it is still zero, so later
            // files scale to it as well.
            if(designWidth == 0)
            {
                designWidth = referenceWidth;
            }

            short referenceHeight = stream.readShort();

            if(designHeight == 0)
            {
                designHeight = referenceHeight;
            }

            if(version == 1)
            {
                // For version 1 the root spans the whole design area, since the scale formula
                // reduces to the design size.
                rootWidget = new MenuContainer("", 0, 0, (referenceWidth << 12) * designWidth / referenceWidth >> 12, (referenceHeight << 12) * designHeight / referenceHeight >> 12);
            }

            MenuContainer menu = null;
            Widget widget = null;
            String widgetType = "";

            do
            {
                widgetType = stream.readUTF();

                if(widgetType.equals(""))
                {
                    break;
                }

                // Fixed-point scaling with 12 fractional bits: x 88 with reference width 176 and
                // design width 352 gives (88 << 12) * 352 / 176 >> 12 = 176. The intermediate
                // product must fit in an int: 32767 << 12 times a design size of 17 or more
                // exceeds it.
                int widgetX = (stream.readShort() << 12) * designWidth / referenceWidth >> 12;
                int widgetY = (stream.readShort() << 12) * designHeight / referenceHeight >> 12;
                int widgetWidth = (stream.readShort() << 12) * designWidth / referenceWidth >> 12;
                int widgetHeight = (stream.readShort() << 12) * designHeight / referenceHeight >> 12;
                String widgetName = stream.readUTF();
                String widgetTextValue = stream.readUTF();
                String widgetHint = stream.readUTF();
                // Record fields follow in this fixed order; reading one out of order would
                // misalign every later record.
                int widgetId = stream.readInt();
                boolean isVisible = stream.readBoolean();
                boolean isEnabled = stream.readBoolean();
                int widgetPadding = stream.readInt();
                int widgetColor = stream.readInt();
                int minWidth = stream.readInt();
                int minHeight = stream.readInt();
                // Navigation targets are stored as shorts or bytes and applied below as chars.
                short navUp = stream.readShort();
                String iconPath = stream.readUTF();
                String backgroundPath = stream.readUTF();
                short navDown = stream.readShort();
                short navLeft = stream.readShort();
                byte navRight = stream.readByte();
                byte navFire = stream.readByte();

                if(widgetType.equals("Label"))
                {
                    widget = new Label(widgetName, widgetX, widgetY, widgetWidth, widgetHeight);
                }
                else
                if(widgetType.equals("Button"))
                {
                    widget = new LabelItem(widgetName, widgetX, widgetY, widgetWidth, widgetHeight);
                    ((LabelItem)widget).setScreen(display);
                }
                else
                if(widgetType.equals("ComboBox"))
                {
                    // ComboBox widgets get the current Form container as their parent, which is
                    // null if no Form record came first.
                    widget = new OptionList(menu, widgetName, widgetX, widgetY, widgetWidth, widgetHeight);
                    ((OptionList)widget).setScreen(display);
                }
                else
                if(widgetType.equals("TextField"))
                {
                    widget = new TextField(widgetName, widgetTextValue, widgetX, widgetY, widgetWidth, widgetHeight);
                    ((TextField)widget).display = display;
                }
                else
                if(widgetType.equals("TextBox"))
                {
                    widget = new TextBox(widgetName, widgetTextValue, widgetX, widgetY, widgetWidth, widgetHeight);
                }
                else
                if(widgetType.equals("Grid"))
                {
                    // Grid widgets use 3, 3 and half the height as fixed constructor values rather
                    // than data from the file.
                    widget = new GridMenu(widgetName, widgetX, widgetY, widgetWidth, widgetHeight, 3, 3, widgetHeight / 2);
                    ((GridMenu)widget).setScreen(display);
                }
                else
                if(widgetType.equals("Progress"))
                {
                    widget = new ProgressBar(widgetName, widgetX, widgetY, widgetWidth, widgetHeight);
                }
                else
                if(widgetType.equals("Form"))
                {
                    // In version 0 files each Form becomes a new root container; version 1 reuses
                    // the root built from the header and only sets its text to the name.
                    if(version == 0)
                    {
                        rootWidget = new MenuContainer(widgetName, widgetX, widgetY, widgetWidth, widgetHeight);
                    }
                    else
                    {
                        rootWidget.setText(widgetName);
                    }

                    // The Form becomes the container for the records that follow and takes the
                    // record's scaled bounds.
                    menu = (MenuContainer)rootWidget;
                    menu.setScreen(display);
                    menu.x = widgetX;
                    menu.y = widgetY;
                    menu.width = widgetWidth;
                    menu.height = widgetHeight;
                    widget = menu;
                }

                widget.setHint(widgetHint);
                widget.setId(widgetId);
                widget.setVisible(isVisible);
                widget.setSelectable(isEnabled);
                widget.setPadding(widgetPadding);
                widget.setForeground(widgetColor);
                widget.setMinWidth(minWidth);
                widget.setMinHeight(minHeight);

                // Every other record is added to the current container; if no Form has been read
                // yet, menu is null, the call throws, and the general catch returns null.
                if(!widgetType.equals("Form"))
                {
                    menu.addItem(widget);
                }

                widget.setNavUp((char)navUp);
                widget.setIcon(getImage(iconPath));
                widget.setBackgroundImage(getImage(backgroundPath));
                widget.setNavDown((char)navDown);
                widget.setNavLeft((char)navLeft);
                widget.setNavRight((char)navRight);
                widget.setNavFire((char)navFire);
                // Text is applied last; for a ProgressBar this sets the percentage from the
                // record's text value.
                widget.setText(widgetTextValue);
            }
            while(true);

            if(version == 1)
            {
                rootWidget.selectedIndex = 0;
                rootWidget.layout();
            }
        }
        catch(EOFException eof)
        {
            // A stream that ends without the empty type terminator is finished the same way as a
            // normal end.
            if(version == 1)
            {
                rootWidget.selectedIndex = 0;
                rootWidget.layout();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }

        // Returns the static root, which in version 0 is the last Form read.
        return rootWidget;
    }

}
