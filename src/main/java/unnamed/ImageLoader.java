package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 图片资源加载接口。
 */
public interface ImageLoader
{
    /** 根据路径加载图片资源 */
    Image loadImage(final String path);
}
