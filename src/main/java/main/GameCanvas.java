package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtil;
import unnamed.KeyState;
import unnamed.Renderer;

/**
 * The game screen: runs the frame loop on its own thread, forwards keys to KeyState, paints the
 * current screen, and holds the texts and the script dialogue state the world reads.
 */
public class GameCanvas extends Canvas implements Runnable {
    GameMIDlet midlet;
    Display2 game;
    Camera camera;
    public Renderer renderer;
    /** Graphics of the frame being painted. */
    public Graphics graphics;
    /** System pause: only the right soft key resumes. */
    boolean paused;
    boolean running;
    /** A script dialogue is shown and waits for a key. */
    boolean loaded;
    /** Prompt kind of the shown text: -10 continue, -9 yes/no choice, other values continue. */
    int nextAction;
    /** Rows of the last laid-out text, and the first one shown. */
    String[] textRows = new String[0];
    int rowCount;
    int scrollOffset;
    boolean loading;
    Image overlayImage;
    int[] overlayData;
    int overlayAlpha;
    int textAlpha;
    boolean fadingIn;
    boolean fadingOut;
    boolean effectVisible;
    String effectText;
    Image portrait;
    boolean scoring;
    int targetScore;
    byte scoreSet;
    boolean branchActive;
    byte branchType;
    int branchTarget;
    int branchValue;
    boolean waitingForKey;
    int awaitedKey;
    int screenMode;
    /** Logos shown on screens 0 and 1. */
    Image imageA;
    Image imageB;
    /** Soft-key labels in the bottom corners. */
    Image leftKeyImage;
    Image rightKeyImage;
    /** Index of the loader tip shown on screen 7. */
    byte state;
    int messageIndex;
    /** Updates between two title menu moves. */
    int gold = 3;
    /** Text colours: 0 plain, 1 panel, 2 highlight, 3 frame, 4 prompt. */
    int[] colors = {0xffffff, 0x202040, 0xffcc33, 0x8080a0, 0xffff99};
    String[] tips = {"按#鍵可以立刻喝下生命藥水。", "休息點可以補充體力，也可以存檔。", "寶石能增加經驗，也能鑲在裝備上。", "按0鍵可以打開地圖。"};
    String[] storyTexts = {"第零章：醒來", "第一章：村長的話", "第二章：失去的力量", "第三章：出發", "第四章：商店", "第五章：地下",
            "第六章：寶石", "第七章：試煉", "第八章：同伴", "第九章：地圖", "第十章：升級", "第十一章：遠行", "第十二章：傳送點"};
    String[] helpTexts = {
            "方向鍵：移動、選擇\n5鍵或中鍵：確認、交談、攻擊\n左軟鍵：選單\n右軟鍵：狀態（第三章起）\n0鍵：地圖\n#鍵：使用生命藥水",
            "戰鬥：5鍵連續攻擊，上鍵跳躍。\n7、8、9鍵施放技能，需要怒氣。\n打倒所有敵人即可獲得金錢與物品。",
            "裝備：上下鍵選擇欄位，確認選擇要裝上的物品。\n7鍵卸下裝備。\n左右鍵切換頁面，右軟鍵返回。"};
    String[] mainMenuItems = {"新遊戲", "音效設定", "遊戲說明", "關於", "離開遊戲", "更多遊戲", "繼續遊戲"};
    String[] pauseMenuItems = {"繼續遊戲", "遊戲說明", "音效設定", "回主選單"};
    /** Popup texts by popupType + 3; type -1 names the place instead. */
    String[] popupTexts = {"生命恢復一半", "生命恢復20點", "", "", "購買成功", "背包已滿", "金錢不足", "出售成功", "這件物品不能出售",
            "存檔完成", "地圖上的新地點已開啟", "這裡不能打開地圖", "那裡還不能去", "你已經在這裡了", "背包已滿，無法卸下", "已丟棄",
            "生命上限增加50", "怒氣上限增加50", "生命已經是滿的", "金錢不足", "體力和怒氣已補滿", "現在還不能離開", "目前還不能升級"};
    String[] introTexts = {"很久以前，魔物佔據了地下迷宮。", "村子裡的年輕人拿起了武器。", "他要找回失去的力量。", "冒險開始了。"};
    String aboutText = "動作角色扮演遊戲。在城鎮交談、購物，在迷宮中戰鬥、升級。";
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int[] shadeBand = new int[176 * 16];
    private static final int FRAME_MS = 70;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        leftKeyImage = GameUtil.loadImage("/button/1.png");
        rightKeyImage = GameUtil.loadImage("/button/2.png");
        camera = new Camera();
        renderer = new Renderer();
        renderer.viewport = camera;
        camera.viewport = renderer;
        game = new Display2(this, camera);
        running = true;
        new Thread(this).start();
    }

    /**
     * One frame per pass while the canvas is the shown screen: input, then per-frame logic, then a
     * paint. Frames that finish early sleep out the rest of the period.
     */
    public void run() {
        while (running) {
            long start = ResourceLocator.nowMillis();
            if (ResourceLocator.currentDisplayable() == this) {
                frame();
                // A frame that quit the game paints nothing more.
                if (running) {
                    repaint();
                    serviceRepaints();
                }
            }
            long spent = ResourceLocator.nowMillis() - start;
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** The logic of one frame: input, then the world's per-frame updates. */
    void frame() {
        game.update();
        game.updateFrame2();
    }

    /** Draws the current screen from the world's state, then the overlays any screen can show. */
    public void paint(Graphics g) {
        graphics = g;
        renderer.setGraphics(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        Display2 w = game;
        switch (w.screenState) {
            case 0:
                drawCentered(imageB);
                break;
            case 1:
                drawCentered(imageA);
                break;
            case 2:
                drawText("開啟音效？", 88, 90, Graphics.TOP | Graphics.HCENTER, colors[0]);
                drawSoftKeys("是", "否");
                break;
            case 4:
                paintIntro(w);
                break;
            case 5:
                paintTitle(w);
                break;
            case 7:
                drawCentered(w.loadingImage);
                g.setColor(colors[3]);
                g.fillRect(28, 170, 120, 6);
                g.setColor(colors[2]);
                g.fillRect(28, 170, 120 * w.subState / 20, 6);
                drawRows(new String[] {tips[state]}, 0, 1, 8, 186, 160);
                break;
            case 13:
                drawTitle("遊戲說明");
                drawRows(textRows, scrollOffset, 7, 20, 36, 136);
                drawSoftKeys(null, "返回");
                break;
            case 14:
                drawTitle("音效設定");
                drawText(w.tipIndex == 0 ? "< 開 >" : "< 關 >", 88, 96, Graphics.TOP | Graphics.HCENTER, colors[2]);
                drawSoftKeys(null, "返回");
                break;
            case 15:
                drawTitle("關於");
                drawRows(new String[] {aboutText}, 0, 7, 20, 36, 136);
                drawSoftKeys(null, "返回");
                break;
            default:
                break;
        }
        paintOverlays(w);
    }

    private void paintIntro(Display2 w) {
        if (w.cartoonPoses != null && w.cartoonImages != null) {
            short[][] pose = w.cartoonPoses[w.animOrder[w.animIndex]];
            for (int i = 0; i < pose.length; i++) {
                short[] m = w.cartoonAnim[pose[i][0]];
                renderer.drawTransformed(w.cartoonImages[m[0]], m[1], m[2], m[3], m[4], pose[i][1], 88 + pose[i][2], 120 + pose[i][3]);
            }
        }
        drawRows(new String[] {introTexts[w.pitchStage]}, 0, 1, 8, 140, 160);
    }

    private void paintTitle(Display2 w) {
        if (w.menuSprites != null) {
            short[][] frame = w.menuSprites[w.introSeq[w.introTick]];
            for (int i = 0; i < frame.length; i++) {
                short[] m = w.menuFrames[frame[i][0]];
                renderer.drawTransformed(w.menuImages[m[0]], m[1], m[2], m[3], m[4], frame[i][1], 88 + frame[i][2], 104 + frame[i][3]);
            }
        }
        if (w.introDone) {
            if (w.confirmPending) {
                drawText("覆蓋舊的存檔？", 88, 150, Graphics.TOP | Graphics.HCENTER, colors[0]);
                drawSoftKeys("是", "否");
                return;
            }
            drawText(mainMenuItems[w.menuIndex], 88, 160, Graphics.TOP | Graphics.HCENTER, colors[2]);
            if (w.arrowImage != null) {
                renderer.drawRotated(w.arrowImage, 40 - (w.scrollDown ? 2 : 0), 168, 0, Graphics.VCENTER | Graphics.RIGHT);
                renderer.drawRotated(w.arrowImage, 136 + (w.scrollDown ? 0 : 2), 168, 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    /** Popup, fade and pause drawn over whatever screen is shown. */
    private void paintOverlays(Display2 w) {
        if (w.popupShown) {
            graphics.drawImage(Image.createRGBImage(w.overlayPixels, 144, 90, true), 16, 59, Graphics.TOP | Graphics.LEFT);
            String text = w.popupType == -1 ? (w.level < 23 ? "第" + w.floor + "層" : "迷宮 " + (w.stage + 1) + "-" + (w.phase + 1))
                    : popupTexts[w.popupType + 3];
            drawRows(new String[] {text}, 0, 3, 24, 90, 128);
        }
        if (w.transition) {
            shade(w.fadeLevel);
        }
        if (paused) {
            shade(160);
            drawText("暫停", 88, 90, Graphics.TOP | Graphics.HCENTER, colors[0]);
            drawSoftKeys(null, "繼續");
        }
    }

    /** Darkens the whole screen; alpha 255 is black. */
    private void shade(int alpha) {
        int argb = Math.max(0, Math.min(255, alpha)) << 24;
        for (int i = 0; i < shadeBand.length; i++) {
            shadeBand[i] = argb;
        }
        // Drawn as an image, which blends, where drawRGB may just overwrite the pixels.
        Image band = Image.createRGBImage(shadeBand, 176, 16, true);
        for (int y = 0; y < 208; y += 16) {
            graphics.drawImage(band, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCentered(Image image) {
        if (image != null) {
            graphics.drawImage(image, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawText(String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private void drawTitle(String title) {
        drawText(title, 88, 8, Graphics.TOP | Graphics.HCENTER, colors[2]);
    }

    /** Rows first..first+count-1 of a wrapped text, one font height apart, wrapped again to width. */
    private void drawRows(String[] rows, int first, int count, int x, int y, int width) {
        int line = 0;
        for (int i = first; i < rows.length && i < first + count; i++) {
            String row = rows[i];
            while (row.length() > 0 && line < count) {
                int n = row.length();
                while (n > 1 && font.substringWidth(row, 0, n) > width) {
                    n--;
                }
                drawText(row.substring(0, n), x, y + line * font.getHeight(), Graphics.TOP | Graphics.LEFT, colors[0]);
                row = row.substring(n);
                line++;
            }
        }
    }

    private void drawSoftKeys(String left, String right) {
        if (left != null) {
            drawText(left, 2, 206, Graphics.BOTTOM | Graphics.LEFT, colors[0]);
        }
        if (right != null) {
            drawText(right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT, colors[0]);
        }
    }

    private void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(colors[1]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colors[3]);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    protected void keyPressed(int keyCode) {
        KeyState.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyState.onKeyReleased(keyCode);
    }

    /** Ends the loop and the MIDlet; destroyApp calls this too, so it must not call destroyApp. */
    void stop() {
        running = false;
        midlet.notifyDestroyed();
    }

    void setScreenMode(int mode) {
        screenMode = mode;
    }

    /** Wraps text into rows no wider than width pixels and shows it from the first row. */
    void layoutText(String text, int width) {
        String[] rows = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || font.substringWidth(text, start, i + 1 - start) > width) {
                rows[count++] = text.substring(start, i);
                start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        textRows = new String[count];
        System.arraycopy(rows, 0, textRows, 0, count);
        rowCount = count;
        scrollOffset = 0;
    }

    /** Shows a script text; the code decides how it is answered (nextAction). */
    void showText(String text, int code) {
        nextAction = code;
        layoutText(text, 132);
    }

    /** Pages the shown text on; after the last page the dialogue closes and the script goes on. */
    void updateTransition() {
        if (scrollOffset + 3 < rowCount) {
            scrollOffset += 3;
        } else {
            loaded = false;
            game.menuController.advance();
        }
    }

    void resetTransition() {
        scrollOffset = 0;
    }

    static int digitCount(int value) {
        return String.valueOf(value).length();
    }

    /** base to the power exp. */
    static int statCost(int base, int exp) {
        int value = 1;
        for (int i = 0; i < exp; i++) {
            value *= base;
        }
        return value;
    }

    /** Gold paid on the world map to travel from one location to another. */
    static int travelCost(int fromLevel, int toLevel) {
        return Math.abs(toLevel - fromLevel) * 10;
    }
}
