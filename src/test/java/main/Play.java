package main;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.KeyState;

/**
 * Starts the game behind the protection check the way the passed splash hands it over, then drives
 * it on the test's thread: the canvas's own loop thread is stopped, and each frame runs the loop's
 * frame step.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final GameMIDlet midlet;
    final GameCanvas canvas;
    final Display2 game;

    /** A fresh install: no record store. */
    Play() throws Exception {
        this(true);
    }

    Play(boolean freshStore) throws Exception {
        if (freshStore) {
            try {
                RecordStore.deleteRecordStore("daohun2_qq");
            } catch (Exception e) {
            }
        }
        KeyState.resetState();
        KeyState.clearState();
        midlet = new GameMIDlet();
        Field field = ResourceLocator.class.getDeclaredField("midlet");
        field.setAccessible(true);
        field.set(null, midlet);
        canvas = new GameCanvas(midlet);
        canvas.running = false;
        // What showGame does, without making the canvas current, so its own thread stays idle.
        field = GameMIDlet.class.getDeclaredField("game");
        field.setAccessible(true);
        field.set(midlet, canvas);
        game = canvas.game;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame();
        }
    }

    /** Presses a key (raw key code) for one frame. */
    void press(int key) {
        KeyState.onKeyPressed(key);
        frames(1);
        KeyState.onKeyReleased(key);
    }

    /** Runs frames until the screen is shown, at most limit frames. */
    void until(int screen, int limit) {
        for (int i = 0; i < limit && game.screenState != screen; i++) {
            frames(1);
        }
    }

    /** Logos, sound prompt (sound on or off), boot loader and intro, up to the title menu. */
    Play toTitle(boolean sound) {
        until(2, 100);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        until(4, 40);
        for (int i = 0; i < 8 && game.screenState == 4; i++) {
            press('0');
        }
        until(5, 10);
        frames(30);
        return this;
    }

    /** Paints a frame; with -Dframes=<dir> it is also saved there as <name>.png. */
    Image paint(String name) throws Exception {
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        String dir = System.getProperty("frames");
        if (dir != null) {
            int[] argb = new int[176 * 208];
            image.getRGB(argb, 0, 176, 0, 0, 176, 208);
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(176, 208, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, 176, 208, argb, 0, 176);
            new File(dir).mkdirs();
            ImageIO.write(out, "png", new File(dir, name + ".png"));
        }
        return image;
    }
}
