package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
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
    int[] colors;
    String[] tips;
    String[] storyTexts;
    String[] helpTexts;
    String[] mainMenuItems;
    String[] pauseMenuItems;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        camera = new Camera();
        renderer = new Renderer();
        renderer.viewport = camera;
        camera.viewport = renderer;
        game = new Display2(this, camera);
        running = true;
        new Thread(this).start();
    }

    public void run() {
    }

    public void paint(Graphics g) {
        graphics = g;
        renderer.setGraphics(g);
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
        Font font = Font.getDefaultFont();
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
