package main;

import javax.microedition.lcdui.Image;

import unnamed.GameUtil;

/**
 * The dungeon area manager: the area table of the current stage (exits, area type, allies), the
 * player leaving an area, the area map overlay, and the screen flash and shake of a fight. The
 * table is /fightmap/mapAreaInfo.thumb, indexed by stage (level - 23) like mapEnemyInfo.thumb, and
 * every area is one 960 by 208 stage.
 */
final class EnemyManager {
    GameState game;
    /**
     * Per area of the stage: [area][0] the area each exit leads to; [area][1] {type (1 random
     * encounters, 2 versus, 3 waves), waypoint flag, its x, rest flag, its x, style}; [area][2] the
     * x range {from, to} of each exit; [area][3] the area's {column, row} on the area map. A
     * waypoint flag of 1 also marks the area travel starts in; other nonzero values are waypoints
     * only. The style picks the music and the background.
     */
    short[][][] frames;
    /** The exit the player stands on or took. */
    byte exitIndex;
    /** The player stands inside the range of exit exitIndex, so fire leaves the area. */
    boolean exitReady;
    /** Area set up for the current phase. */
    boolean active;
    /** Area logic stopped: set once a fight reaches its fight phase, cleared when it ends. */
    boolean frozen;
    /** Music variant of the area (style 0 to 3), played as /datas/(4 + selectedIndex).mid. */
    int selectedIndex;
    /** Background of the area, /fightmap/<style>.png, repeated across the 960 px stage. */
    Image background;
    boolean mapOpen;
    /**
     * Area map overlay: the cell of area a is drawn at scrollX + marginX + column * cellWidth,
     * scrollY + marginY + row * cellHeight, with {column, row} = frames[a][3].
     */
    short scrollX;
    short scrollY;
    int marginX;
    int marginY;
    int columns;
    int rows;
    int cellWidth;
    int cellHeight;
    /** Shake of the next painted frame, 1 or 2; the painter applies it and sets it back to 0. */
    int shakeStrength;
    boolean flashing;
    int flashColor;
    /** Area built by the last prepare, or -1; arriving from it places the player at the exit back. */
    private byte area = -1;

    EnemyManager(GameState game) {
        this.game = game;
    }

    /**
     * Reads the area table of game.stage and builds the current phase when it is one of its areas,
     * so the music is known before screen 8 opens.
     */
    void load() {
        frames = GameUtil.readShortTable4D("/fightmap/mapAreaInfo.thumb")[game.stage];
        background = null;
        area = -1;
        frozen = false;
        shakeStrength = 0;
        flashing = false;
        if (game.phase >= 0 && game.phase < frames.length) {
            prepare();
        }
    }

    void release() {
        frames = null;
        background = null;
        area = -1;
        active = false;
        frozen = false;
        mapOpen = false;
        exitReady = false;
    }

    /**
     * Builds area game.phase: its music and background, the 960 by 208 camera bounds, and, when the
     * player came through an exit, the player 30 px inside the exit that leads back, facing away
     * from it.
     */
    void prepare() {
        short[][] info = frames[game.phase];
        if (background == null || selectedIndex != info[1][5]) {
            selectedIndex = info[1][5];
            background = null;
            GameUtil.collectGarbage();
            background = GameUtil.loadImage("/fightmap/" + selectedIndex + ".png");
        }
        game.canvas.setBounds(0, 0, 960, 208);
        if (area >= 0 && area != game.phase) {
            for (int k = 0; k < info[0].length; k++) {
                if (info[0][k] == area) {
                    ActorScene player = game.battle.player;
                    // 出口在左半邊就站在它右側面向右，否則站在左側面向左
                    player.mirrored = info[2][k * 2] + info[2][k * 2 + 1] < 960;
                    player.originX = player.mirrored ? info[2][k * 2 + 1] + 30 : info[2][k * 2] - 30;
                    break;
                }
            }
        }
        area = game.phase;
        exitReady = false;
        mapOpen = false;
        active = true;
    }

    /**
     * Area logic of one frame, safe to run more than once a frame: builds the area if it is not
     * built yet, freezes once a fight reaches phase 2, and otherwise finds the exit the player
     * stands in.
     */
    void update() {
        if (!active) {
            prepare();
        }
        if (game.mode != 0) {
            exitReady = false;
            if (game.difficulty >= 2) {
                frozen = true;
            }
            return;
        }
        short[][] info = frames[game.phase];
        int x = game.battle.player.originX;
        exitReady = false;
        for (byte k = 0; k < info[0].length; k++) {
            if (x >= info[2][k * 2] && x <= info[2][k * 2 + 1]) {
                exitIndex = k;
                exitReady = true;
                return;
            }
        }
    }

    /**
     * Sizes the area map to the cells of the stage's areas and scrolls it so the current area sits
     * at the screen centre, as far as the scroll limits ActorScene keeps allow.
     */
    void openMap() {
        cellWidth = 24;
        cellHeight = 16;
        columns = 0;
        rows = 0;
        for (int a = 0; a < frames.length; a++) {
            columns = Math.max(columns, frames[a][3][0] + 1);
            rows = Math.max(rows, frames[a][3][1] + 1);
        }
        marginX = columns * cellWidth / 2;
        marginY = rows * cellHeight / 2;
        int x = 88 - marginX - frames[game.phase][3][0] * cellWidth - cellWidth / 2;
        int y = 104 - marginY - frames[game.phase][3][1] * cellHeight - cellHeight / 2;
        scrollX = (short) Math.max(88 - columns * cellWidth - marginX, Math.min(x, 88 - columns * cellWidth + marginX));
        scrollY = (short) Math.max(104 - rows * cellHeight - marginY, Math.min(y, 104 - rows * cellHeight));
    }

    void flash(int rgb) {
        flashColor = rgb;
        flashing = true;
    }
}
