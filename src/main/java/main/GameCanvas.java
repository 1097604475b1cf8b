package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtil;
import unnamed.KeyState;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.Widget;

/**
 * The game screen: runs the frame loop on its own thread, forwards keys to KeyState, paints the
 * current screen, and holds the texts and the script dialogue state the world reads.
 */
public class GameCanvas extends Canvas implements Runnable {
    GameMIDlet midlet;
    GameState game;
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
    byte loaderTip;
    int messageIndex;
    /** Updates between two title menu moves. */
    int menuDelay = 3;
    /** Text colours: 0 plain, 1 panel, 2 highlight, 3 frame, 4 prompt. */
    int[] colors = {0xffffff, 0x202040, 0xffcc33, 0x8080a0, 0xffff99};
    String[] tips = {"按#鍵可以立刻喝下生命藥水。", "休息點可以補充體力，也可以存檔。", "寶石能增加經驗，也能鑲在裝備上。", "按0鍵可以打開地圖。"};
    /** Story tab titles by chapter; chapters the story data never sets stay empty. */
    String[] storyTexts = {"第零章：醒來", "第一章：村長的話", "第二章：失去的力量", "第三章：出發", "第四章：回報村長", "", "", "", "", "", "", "",
            "第五章：妖魔的洞窟", "第六章：山谷", "第七章：魔將", "", "第八章：北方的洞窟", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "第九章：第五層", "", "", "", "", "", "", "第十章：深處", "", "", "第十一章：南邊的路", "", "第十二章：往第十一層", "", "", "第十三章：第十一層",
            "", "", "第十四章：地底", "", "第十五章：黑暗", "第十六章：巢穴之前", "", "", "", "第十七章：北方", "第十八章：第十八層", "第十九章：第十九層",
            "第二十章：第二十層", "終章：和平"};
    String[] helpTexts = {
            "方向鍵：移動、選擇\n5鍵或中鍵：確認、交談、攻擊\n左軟鍵：選單\n右軟鍵：狀態（第三章起）\n0鍵：地圖\n#鍵：使用生命藥水",
            "戰鬥：5鍵連續攻擊，上鍵跳躍。\n7、8、9鍵施放技能，需要怒氣。\n打倒所有敵人即可獲得金錢與物品。",
            "裝備：上下鍵選擇欄位，確認選擇要裝上的物品。\n7鍵卸下裝備。\n左右鍵切換頁面，右軟鍵返回。"};
    String[] mainMenuItems = {"新遊戲", "音效設定", "遊戲說明", "關於", "離開遊戲", "更多遊戲", "繼續遊戲"};
    String[] pauseMenuItems = {"繼續遊戲", "遊戲說明", "音效設定", "回主選單"};
    /** Popup texts by popupType + 3; type -1 names the place instead. */
    String[] popupTexts = {"生命恢復一半", "生命恢復兩成", "", "", "購買成功", "背包已滿", "金錢不足", "出售成功", "這件物品不能出售",
            "存檔完成", "地圖上的新地點已開啟", "這裡不能打開地圖", "那裡還不能去", "你已經在這裡了", "背包已滿，無法卸下", "已丟棄",
            "生命上限增加50", "怒氣上限增加50", "生命已經是滿的", "金錢不足", "體力和怒氣已補滿", "現在還不能離開", "目前還不能升級", "存檔失敗"};
    String[] introTexts = {"很久以前，魔物佔據了地下迷宮。", "村子裡的年輕人拿起了武器。", "他要找回失去的力量。", "冒險開始了。"};
    String aboutText = "動作角色扮演遊戲。在城鎮交談、購物，在迷宮中戰鬥、升級。";
    /** Stats by statBonus index 0 to 7; indexes 8 to 11 raise stats 2, 1, 3 and 0 by percent. */
    String[] statNames = {"攻擊", "防禦", "爆擊", "生命", "幸運", "隱密", "招財", "怒氣"};
    /** What item types 20 to 23 do when used. */
    String[] useTexts = {"恢復兩成生命", "恢復一半生命", "生命上限增加50", "怒氣上限增加50"};
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int[] shadeBand = new int[176 * 16];
    /** The camera carries a hit shake that must be taken off again. */
    private boolean shaking;
    private static final int FRAME_MS = 70;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        leftKeyImage = GameUtil.loadImage("/button/1.png");
        rightKeyImage = GameUtil.loadImage("/button/2.png");
        camera = new Camera();
        renderer = new Renderer();
        renderer.camera = camera;
        camera.renderer = renderer;
        game = new GameState(this, camera);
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
        game.updateFrame();
        GameState w = game;
        // The battle's own step runs on the dungeon screen while no fade runs; then the special
        // move's effect tick and the hit shake, which nothing else counts down.
        boolean battleFrame = w.screenState == 8 && !w.transition && !paused;
        if (battleFrame) {
            w.battle.update();
            w.battle.advanceEffects();
            w.battle.updateHitSparks();
            if (w.effectTick > 0) {
                w.effectTick--;
            }
        }
        if (battleFrame && w.enemies.shakeStrength > 0) {
            // Strength 2 moves the view 4 px down, then 2 px up, then back.
            w.canvas.setOffset(0, w.enemies.shakeStrength % 2 == 0 ? 2 * w.enemies.shakeStrength : -2 * w.enemies.shakeStrength);
            w.enemies.shakeStrength--;
            shaking = true;
        } else if (shaking) {
            w.canvas.setOffset(0, 0);
            shaking = false;
        }
    }

    /** Draws the current screen from the world's state, then the overlays any screen can show. */
    public void paint(Graphics g) {
        graphics = g;
        renderer.setGraphics(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        GameState w = game;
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
                drawRows(new String[] {tips[loaderTip]}, 0, 1, 8, 186, 160);
                break;
            case 6:
                paintTown(w);
                break;
            case 8:
                paintDungeon(w);
                break;
            case 9:
            case 22:
            case 24:
                paintStatus(w);
                break;
            case 10:
            case 18:
                paintShop(w);
                break;
            case 11:
            case 16:
            case 17:
            case 20:
                paintItems(w);
                break;
            case 12:
                paintUi(w.lsoftUi);
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    drawOption(pauseMenuItems[i], 36, 66 + 20 * i, 104, 18, i == w.menuCursor2);
                }
                break;
            case 13:
                drawTitle("遊戲說明");
                drawRows(textRows, scrollOffset, 7, 20, 36, 136);
                drawSoftKeys(null, "返回");
                break;
            case 14:
                drawTitle("音效設定");
                drawText(w.soundOff == 0 ? "< 開 >" : "< 關 >", 88, 96, Graphics.TOP | Graphics.HCENTER, colors[2]);
                drawSoftKeys(null, "返回");
                break;
            case 15:
                drawTitle("關於");
                drawRows(new String[] {aboutText}, 0, 7, 20, 36, 136);
                drawSoftKeys(null, "返回");
                break;
            case 21:
                paintWorldMap(w);
                break;
            case 23:
                paintUi(w.pitchOnUi2);
                drawOption("使用寶石", 36, 80, 104, 22, w.dialogCursor == 0);
                drawOption(w.saving ? "存檔中" : "存檔", 36, 104, 104, 22, w.dialogCursor == 1);
                drawSoftKeys(null, "返回");
                break;
            case 30:
                paintReward(w);
                break;
            default:
                break;
        }
        paintOverlays(w);
    }

    private void paintIntro(GameState w) {
        if (w.cartoonPoses != null && w.cartoonImages != null) {
            short[][] pose = w.cartoonPoses[w.animOrder[w.animIndex]];
            for (int i = 0; i < pose.length; i++) {
                short[] m = w.cartoonAnim[pose[i][0]];
                renderer.drawTransformed(w.cartoonImages[m[0]], m[1], m[2], m[3], m[4], pose[i][1], 88 + pose[i][2], 120 + pose[i][3]);
            }
        }
        drawRows(new String[] {introTexts[w.pitchStage]}, 0, 1, 8, 140, 160);
    }

    private void paintTitle(GameState w) {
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

    /** Town: the map with its people and soft keys, or the world map while the player browses it. */
    private void paintTown(GameState w) {
        if (w.map.browsing) {
            drawMapBackdrop(w);
        }
        w.map.paint();
        graphics.setClip(0, 0, 176, 208);
        if (w.map.browsing) {
            drawSoftKeys(null, "返回");
        }
    }

    /**
     * Dungeon roaming and battle: the area, clones, effects, damage numbers, special moves and
     * emotes in the world; then the battle overlay, the HUD of the mode, the heal prompt and the
     * area map.
     */
    private void paintDungeon(GameState w) {
        ResourceLocator b = w.battle;
        paintStage(w);
        b.drawUnitPools();
        b.drawEffects();
        b.drawHitSparks();
        if (w.effectTick > 3 && b.actors != null && b.actors.length > 0 && b.actors[0] != null) {
            b.drawBodyMoves();
        }
        b.drawPhizEffects();
        // Fire leaves through the exit, or talks to the waypoint or rest point the player stands at.
        if (w.mode == 0 && (w.enemies.exitReady || b.player.nearAlly)) {
            renderer.drawRotated(w.buttonImages[5], w.canvas.toScreenX(b.player.originX), w.canvas.toScreenY(b.player.originY - 70), 0,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        b.drawBattleOverlay();
        b.drawHud(w.mode);
        graphics.setClip(0, 0, 176, 208);
        b.player.drawRestoreDialog();
        if (w.enemies.mapOpen) {
            paintAreaMap(w.enemies, w.phase);
        }
    }

    /** The area's background along the stage (the flash colour while a hit flashes), allies, then the actors in draw order. */
    private void paintStage(GameState w) {
        EnemyManager e = w.enemies;
        Camera c = w.canvas;
        if (e.flashing) {
            graphics.setColor(e.flashColor);
            graphics.fillRect(0, 0, 176, 208);
        } else if (e.background != null) {
            int width = e.background.getWidth();
            for (int x = c.cameraX / width * width; x < c.cameraX + c.width; x += width) {
                graphics.drawImage(e.background, c.toScreenX(x), c.toScreenY(0), Graphics.TOP | Graphics.LEFT);
            }
        }
        ResourceLocator b = w.battle;
        if (b.allyActive) {
            b.ally.render(c);
            if (w.level == 23 && w.phase == 4) {
                b.bossActor.render(c);
            }
        }
        for (int i = 0; b.actorQueue != null && i < b.actorQueue.size; i++) {
            ((Entity) b.actorQueue.get(i)).render(c);
        }
    }

    /** The stage's areas as cells, lines from each to the areas its exits lead to, the current one lit. */
    private void paintAreaMap(EnemyManager e, int phase) {
        shade(180);
        int left = e.scrollX + e.marginX;
        int top = e.scrollY + e.marginY;
        graphics.setColor(colors[3]);
        for (int a = 0; a < e.frames.length; a++) {
            for (int k = 0; k < e.frames[a][0].length; k++) {
                short[] to = e.frames[e.frames[a][0][k]][3];
                graphics.drawLine(left + e.frames[a][3][0] * e.cellWidth + e.cellWidth / 2, top + e.frames[a][3][1] * e.cellHeight + e.cellHeight / 2,
                        left + to[0] * e.cellWidth + e.cellWidth / 2, top + to[1] * e.cellHeight + e.cellHeight / 2);
            }
        }
        for (int a = 0; a < e.frames.length; a++) {
            short[] info = e.frames[a][1];
            int x = left + e.frames[a][3][0] * e.cellWidth;
            int y = top + e.frames[a][3][1] * e.cellHeight;
            graphics.setColor(a == phase ? colors[2] : colors[1]);
            graphics.fillRect(x + 2, y + 1, e.cellWidth - 4, e.cellHeight - 2);
            graphics.setColor(colors[3]);
            graphics.drawRect(x + 2, y + 1, e.cellWidth - 5, e.cellHeight - 3);
            // Waypoint, rest point, versus fight or waves.
            String mark = info[1] != 0 ? "傳" : info[3] != 0 ? "休" : info[0] == 2 ? "鬥" : info[0] == 3 ? "陣" : "";
            drawText(mark, x + e.cellWidth / 2, y + (e.cellHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, a == phase ? colors[1] : colors[0]);
        }
        drawTitle("區域地圖");
        drawSoftKeys(null, "返回");
    }

    /** Gem use (9), level-up result (22) and the level-up animation (24). */
    private void paintStatus(GameState w) {
        ResourceLocator b = w.battle;
        if (w.screenState == 24) {
            if (w.minimapImages != null && w.weaponTable != null) {
                short[][] frame = w.weaponTable[w.shakeSeq[w.shakeTick]];
                for (int i = 0; i < frame.length; i++) {
                    short[] m = w.weaponMap[frame[i][0]];
                    renderer.drawTransformed(w.minimapImages[m[0]], m[1], m[2], m[3], m[4], frame[i][1], 88 + frame[i][2], 104 + frame[i][3]);
                }
            }
            drawTitle("等級提升");
            return;
        }
        paintUi(w.ceasisUi);
        drawStat(w, -1, 10, 26, "等級 " + b.stage);
        drawStat(w, 8, 10, 44, b.experience + "/" + GameState.expForLevel(b.stage));
        drawStat(w, 3, 10, 62, b.player.health + "/" + b.player.maxHealth);
        drawStat(w, 4, 90, 62, b.player.stamina + "/" + b.player.maxStamina);
        drawStat(w, 2, 10, 80, String.valueOf(w.gold));
        if (w.screenState == 22) {
            drawRows(new String[] {"等級提升！", statNames[0] + " " + b.playerStats[0] + "  " + statNames[1] + " " + b.playerStats[1],
                    statNames[2] + " " + b.playerStats[2] + "  " + statNames[3] + " " + b.playerStats[3]}, 0, 3, 10, 102, 156);
            return;
        }
        drawItemList(w, w.enemyList, 8, 104, 2);
        if (w.attackPending) {
            drawChoice(w, "花費" + b.stage * b.stage * 30 + "金升級？", "是", "否", -1);
        }
    }

    /** Shop (10) and floor shop (18): tab, gold, the list of the tab, the price of the picked item. */
    private void paintShop(GameState w) {
        paintUi(w.dealUi);
        markTab(w.dealUi);
        drawText(String.valueOf(w.gold), 24, 22 + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, colors[0]);
        boolean buying = w.dealUi.selectedIndex == 0;
        ObjectList list = !buying ? w.inventory : w.screenState == 10 ? w.shopItems : w.dropItems;
        drawItemList(w, list, 8, 46, 3);
        if (w.gridCol < list.size) {
            Zone item = (Zone) list.get(w.gridCol);
            drawText(buying ? "價格 " + item.bottom : "售價 " + item.flags, 10, 124 + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, colors[0]);
            drawItemIntro(w, item.left, item.top, item.right);
            if (w.sellPending) {
                drawChoice(w, "出售" + w.itemNames[item.left] + "？", "是", "否", -1);
            }
        }
    }

    /** Status menu tabs (11), equipment picker (16), inventory sorting (17) and equip preview (20). */
    private void paintItems(GameState w) {
        ResourceLocator b = w.battle;
        if (w.screenState == 11) {
            paintUi(w.rsoftUi);
            markTab(w.rsoftUi);
            if (w.rsoftUi.selectedIndex == 0) {
                drawRows(textRows, scrollOffset, 7, 22, 26, 132);
                return;
            }
            if (w.rsoftUi.selectedIndex == 1) {
                int[] open = w.slotRows[b.stageTable[b.stage][12]];
                for (int i = 0; i < b.battleQueues.length; i++) {
                    int x = 8 + 80 * (i % 2);
                    int y = 26 + 30 * (i / 2);
                    int[] slot = b.battleQueues[i];
                    boolean usable = false;
                    for (int k = 0; k < open.length; k++) {
                        usable |= open[k] == i;
                    }
                    graphics.drawImage(w.mixedImages[14 + i], x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
                    if (slot[0] != -1) {
                        graphics.drawImage(w.itemImages[slot[0]], x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    drawOption(slot[0] != -1 ? "Lv" + slot[1] : usable ? "空" : "未開", x + 28, y + 3, 48, 22, i == w.selectedSlot);
                }
                int[] slot = b.battleQueues[w.selectedSlot];
                if (slot[0] != -1) {
                    drawItemIntro(w, slot[0], slot[1], slot[2]);
                }
                return;
            }
            drawItemList(w, w.inventory, 8, 28, 4);
        } else if (w.screenState == 17) {
            paintUi(w.neatenUi);
            drawItemList(w, w.inventory, 8, 28, 4);
            int room = w.dropCount - 1 - w.inventory.remainingCapacity();
            if (room > 0) {
                drawText("還需空出" + room + "格", 88, 128, Graphics.TOP | Graphics.HCENTER, colors[2]);
            }
        } else {
            paintUi(w.inlayUi);
            drawItemList(w, w.bagItems, 8, 28, 3);
            // Each stat now, and on the preview with the picked item.
            int[] icons = {5, 6, 7, 3};
            for (int k = 0; k < 4; k++) {
                drawStat(w, icons[k], 10, 110 + 18 * k, statNames[k] + " " + b.playerStats[k] + (w.screenState == 20 ? " → " + w.battleStats[k] : ""));
            }
            return;
        }
        if (w.gridCol < w.inventory.size) {
            Zone item = (Zone) w.inventory.get(w.gridCol);
            drawItemIntro(w, item.left, item.top, item.right);
            if (w.inSubMenu) {
                drawChoice(w, w.itemNames[item.left], w.slotKind == 1 ? "使用" : "丟棄", w.slotKind == 1 ? "丟棄" : null, w.subIndex);
            }
        }
    }

    /** Battle rewards over the dimmed area: row 0 the gold, the others items {type, level}, as the screen grants them. */
    private void paintReward(GameState w) {
        paintStage(w);
        shade(128);
        paintUi(w.helpUi);
        for (int r = 0; w.eventList != null && r < w.eventList.length && r < 4; r++) {
            if (r == 0) {
                graphics.drawImage(w.mixedImages[2], 12, 57, Graphics.TOP | Graphics.LEFT);
                drawText("金錢 " + w.eventList[0][1], 32, 52 + (22 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, colors[0]);
            } else {
                drawItemRow(w, 8, 52 + 24 * r, w.eventList[r][0], w.eventList[r][1], false);
            }
        }
    }

    /** The world map of the map nodes, the cursor, the place under it and the travel confirmation. */
    private void paintWorldMap(GameState w) {
        drawMapBackdrop(w);
        w.battle.drawWorldMap();
        int x = w.canvas.toScreenX(w.cursorX);
        int y = w.canvas.toScreenY(w.cursorY);
        graphics.setColor(colors[1]);
        graphics.drawLine(x - 7, y, x + 7, y);
        graphics.drawLine(x, y - 7, x, y + 7);
        if (w.hoverIndex >= 0) {
            int node = w.battle.mapNodes[2][w.hoverIndex];
            String place = (node < 23 ? "第" + node + "層" : "迷宮 " + (node - 22)) + "  " + travelCost(w.level, node) + "金";
            drawTitle(place);
            if (w.confirmBusy) {
                drawChoice(w, "前往" + place + "？", "是", "否", -1);
            }
        }
        drawSoftKeys(null, "返回");
    }

    /** The ground the world map's nodes stand on, 300 by 320. */
    private void drawMapBackdrop(GameState w) {
        graphics.setColor(0xd8c8a0);
        graphics.fillRect(w.canvas.toScreenX(0), w.canvas.toScreenY(0), 300, 320);
    }

    /** A layout at its own place; layouts are dropped while a reload runs. */
    private void paintUi(Widget ui) {
        if (ui != null) {
            ui.paint(graphics, 0, 0);
        }
    }

    /** Frames the selected tab button (button1, button2, ...) of a layout. */
    private void markTab(Widget ui) {
        Widget tab = ui.getChild("button" + (ui.selectedIndex + 1));
        if (tab != null) {
            graphics.setColor(colors[2]);
            graphics.drawRect(ui.x + tab.x, ui.y + tab.y, tab.width - 1, tab.height - 1);
        }
    }

    /** Rows of an item list from the grid's scroll offset; the row of the grid cursor is marked. */
    private void drawItemList(GameState w, ObjectList list, int x, int y, int rows) {
        for (int r = 0; r < rows; r++) {
            int i = r - w.gridDepth;
            if (i >= 0 && i < list.size) {
                Zone item = (Zone) list.get(i);
                drawItemRow(w, x, y + 24 * r, item.left, item.top, r == w.gridRow);
            }
        }
    }

    private void drawItemRow(GameState w, int x, int y, int type, int level, boolean selected) {
        if (selected) {
            graphics.drawImage(w.mixedImages[26], x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (type < w.itemImages.length) {
            graphics.drawImage(w.itemImages[type], x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        drawText(w.itemNames[type] + (level > 0 ? " Lv" + level : ""), x + 24, y + (22 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT,
                selected ? colors[2] : colors[0]);
    }

    /** The description box: name and level, then the stat the item raises or what using it does. */
    private void drawItemIntro(GameState w, int type, int level, int bonus) {
        paintUi(w.itemIntroUi);
        String effect = type < 4 ? statNames[type] + " +" + bonus
                : type < 12 ? statNames["2130".charAt((type - 4) / 2) - '0'] + " +" + bonus + "%"
                : type < 20 ? statNames[4 + (type - 12) / 2] + " +" + bonus
                : type < 24 ? useTexts[type - 20] : "";
        int pad = (18 - font.getHeight()) / 2;
        drawText(w.itemNames[type] + (level > 0 ? " Lv" + level : ""), 10, 153 + pad, Graphics.TOP | Graphics.LEFT, colors[2]);
        drawText(effect, 10, 171 + pad, Graphics.TOP | Graphics.LEFT, colors[0]);
    }

    /** A stats row 18 px high from y: an icon (a mixed image, or none when -1), then its text. */
    private void drawStat(GameState w, int icon, int x, int y, String text) {
        if (icon >= 0) {
            graphics.drawImage(w.mixedImages[icon], x, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        drawText(text, x + 16, y + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, colors[0]);
    }

    /** A menu entry centred in its box; the chosen one is framed and lit. */
    private void drawOption(String text, int x, int y, int width, int height, boolean chosen) {
        if (chosen) {
            graphics.setColor(colors[2]);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        drawText(text, x + width / 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, chosen ? colors[2] : colors[0]);
    }

    /** The two-way choice box: a prompt, the options left and right, the cursor on option cursor (none when -1). */
    private void drawChoice(GameState w, String prompt, String left, String right, int cursor) {
        paintUi(w.pitchOnUi1);
        if (prompt != null) {
            drawText(prompt, 88, 87, Graphics.TOP | Graphics.HCENTER, colors[0]);
        }
        if (cursor >= 0) {
            graphics.drawImage(w.mixedImages[24], 24 + 68 * cursor, 104, Graphics.TOP | Graphics.LEFT);
        }
        drawText(left, 54, 104 + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, colors[0]);
        if (right != null) {
            drawText(right, 122, 104 + (18 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, colors[0]);
        }
    }

    /**
     * What a script shows over the screen: the full-screen text of opcode 6, a picture, and the
     * dialogue box with the speaker's portrait and, for a yes/no question, the choice.
     */
    private void paintScript(GameState w) {
        if (effectVisible) {
            shade(overlayAlpha);
            if (textAlpha > 0 && effectText != null) {
                drawRows(new String[] {effectText}, 0, 10, 22, 40, 132);
            }
        }
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (loaded) {
            if (portrait != null && (nextAction >= 7 && nextAction <= 11 || nextAction == 18)) {
                paintUi(w.middleBorderUi);
                graphics.drawImage(portrait, 8, 98, Graphics.TOP | Graphics.LEFT);
            }
            paintUi(w.bottomBorderUi);
            drawRows(textRows, scrollOffset, 3, 22, 156, 132);
            if (nextAction == -9) {
                drawChoice(w, null, "是", "否", w.dealCursor);
            }
        }
    }

    /** Popup, fade and pause drawn over whatever screen is shown. */
    private void paintOverlays(GameState w) {
        paintScript(w);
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

    /** Text with a dark shadow, readable on any panel. */
    private void drawText(String text, int x, int y, int anchor, int color) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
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
            game.script.advance();
        }
    }

    void resetTransition() {
        scrollOffset = 0;
    }

    static int digitCount(int value) {
        return String.valueOf(value).length();
    }

    /** base to the power exp. */
    static int power(int base, int exp) {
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
