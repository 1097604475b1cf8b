/*
 * Maps image resource paths to images already held in GameState's arrays.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;

/**
 * 依資源路徑從 GameState 的影像陣列中取出對應影像。
 */
final class ImageSource implements ImageLoader {
    private final GameState display;

    ImageSource(GameState display) {
        this.display = display;
    }

    /**
     * 根據資源路徑（/類別/索引.副檔名）回傳對應的影像。
     */
    public final Image loadImage(String name) {
        // For "/frame/3.png", the text between the first and last slash, "frame", selects
        // frameImages, and the number before the last dot, 3, is the index. An unknown category
        // gives null, and a bad number or an out-of-range index throws and is caught, which also
        // gives null.
        try {
            // 判斷 name 是否合法
            if (name.length() <= 0) {
                return null;
            } else {
                // 取出類別名稱與索引位置
                String category = name.substring(name.indexOf(47) + 1, name.lastIndexOf(47));
                int index = Integer.valueOf(name.substring(name.lastIndexOf(47) + 1, name.lastIndexOf(46))).intValue();

                // 根據類別取得對應影像陣列
                if (category.equals("mixed"))  return display.mixedImages[index];
                if (category.equals("frame")) return display.frameImages[index];
                if (category.equals("letter")) return display.letterImages[index];
                if (category.equals("button")) return display.buttonImages[index];
                if (category.equals("fightinterface")) return display.fightImages[index];

                // 若類別無法辨識，回傳 null
                return null;
            }
        } catch (Exception ignored) {
            // 發生例外時回傳 null
            return null;
        }
    }
}
