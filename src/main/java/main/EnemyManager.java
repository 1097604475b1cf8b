package main;

/**
 * The dungeon area manager: the area table of the current stage (exits, area type, allies), the
 * player leaving an area, the area map overlay, and the screen flash and shake of a fight.
 */
final class EnemyManager {
    Display2 game;
    /**
     * Per area of the stage: [area][0] the area each exit leads to; [area][1] {type (1 random
     * encounters, 2 versus, 3 waves), waypoint flag, its x, rest flag, its x}.
     */
    short[][][] frames;
    /** The exit the player stands on or took. */
    byte exitIndex;
    boolean exitReady;
    /** Area set up for the current phase. */
    boolean active;
    /** Area logic stopped, as during a fight. */
    boolean frozen;
    /** Music variant of the stage. */
    int selectedIndex;
    boolean mapOpen;
    short scrollX;
    short scrollY;
    int marginX;
    int marginY;
    int columns;
    int rows;
    int cellWidth;
    int cellHeight;
    int shakeStrength;
    boolean flashing;
    int flashColor;

    EnemyManager(Display2 game) {
        this.game = game;
    }

    void load() {
    }

    void release() {
        frames = null;
    }

    void prepare() {
    }

    void update() {
    }

    void openMap() {
    }

    void flash(int rgb) {
        flashColor = rgb;
        flashing = true;
    }
}
