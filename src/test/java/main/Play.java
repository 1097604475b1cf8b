package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
    final GameState game;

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

    /** Holds a key (raw key code) for count frames, then runs one frame with it released. */
    void hold(int key, int count) {
        KeyState.onKeyPressed(key);
        frames(count);
        KeyState.onKeyReleased(key);
        frames(1);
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

    /** The title's new game: loader sequence 1 to the start floor 22 with its cut-scene armed. */
    Play newGame() {
        press(FIRE);
        until(6, 40);
        return this;
    }

    /** New game, the floor-22 cut-scene, and yes to the elder: chapter 2, the north door open. */
    Play toChapter2() {
        newGame();
        story();
        hold(UP, 20);
        press(FIRE);
        press(FIRE);
        story();
        return this;
    }

    /** Through the north door (5,0) of floor 22: the fade, then loader sequence 3 to floor 21. */
    void throughTheNorthDoor() {
        hold(RIGHT, 6);
        hold(UP, 20);
        settle();
    }

    /** New game to the prologue camp, floor 21, after its tutorial: chapter 3. */
    Play toCamp() {
        toChapter2();
        throughTheNorthDoor();
        story();
        assertEquals(21, game.floor);
        assertEquals(3, game.chapter);
        assertEquals(6, game.screenState);
        assertEquals(0, game.battle.stage);
        assertEquals("the tutorial equipped the life gem", 3, game.battle.battleQueues[0][0]);
        return this;
    }

    /** From the camp: the north door (5,0) to floor 0, a hub, with its autosave. */
    void toFloor0() {
        hold(RIGHT, 6);
        hold(UP, 40);
        settle();
        assertEquals(0, game.floor);
    }

    /** From the camp: floor 0, then its west door to floor 2 (main replay 18-19). */
    void toFloor2() {
        toFloor0();
        hold(UP, 10);
        hold(LEFT, 20);
        settle();
        assertEquals(2, game.floor);
    }

    /** On floor 21: up to the row of the east door (7,3), then right into it, up to its fade. */
    void throughTheCampsEastDoor() {
        Entity hero = hero();
        KeyState.onKeyPressed(UP);
        for (int i = 0; i < 30 && (hero.originY >> 5 != 3 || hero.originY - 8 >> 5 != 3); i++) {
            frames(1);
        }
        KeyState.onKeyReleased(UP);
        frames(1);
        KeyState.onKeyPressed(RIGHT);
        for (int i = 0; i < 30 && !game.transition; i++) {
            frames(1);
        }
        KeyState.onKeyReleased(RIGHT);
    }

    /**
     * Holds the key until the dungeon player passes x. The encounter countdown is held off, so the
     * random fights that belong to the battle tests stay out of the walk.
     */
    void walk(int key, int x) {
        ActorScene player = game.battle.player;
        KeyState.onKeyPressed(key);
        for (int i = 0; i < 120 && (key == RIGHT ? player.originX < x : player.originX > x); i++) {
            game.battle.nextAttackTimer = 100;
            frames(1);
        }
        KeyState.onKeyReleased(key);
        frames(1);
    }

    /** Fire in an exit: the fade, then loader sequence 5 builds the area the exit leads to. */
    void takeExit() {
        press(FIRE);
        assertTrue(game.transition);
        until(7, 40);
        assertEquals(5, game.nextState);
        settleArea();
    }

    /** The town player: the last of the floor's people. */
    Entity hero() {
        return game.map.npcs[game.map.npcs.length - 1];
    }

    /** Runs frames, closing each dialogue line with FIRE, until the story lets the player walk again. */
    void story() {
        for (int i = 0; i < 400 && (game.battle.skipSpawnRoll || game.screenState != 6 || canvas.loaded || game.battle.grabbing); i++) {
            if (canvas.loaded) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** Walks toward an NPC until touching it, talks and pages until the script opens the screen. */
    void talkTo(int key, int screen) {
        KeyState.onKeyPressed(key);
        for (int i = 0; i < 60 && (i < 4 || !game.map.collided); i++) {
            frames(1);
        }
        KeyState.onKeyReleased(key);
        frames(1);
        press(FIRE);
        for (int i = 0; i < 60 && game.screenState != screen; i++) {
            if (canvas.loaded) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        assertEquals(screen, game.screenState);
    }

    /** After a town door's fade: the loader, then 20 frames on the new floor. */
    void settle() {
        until(7, 40);
        until(6, 40);
        frames(20);
    }

    /** Town floor load as a door's fade starts it (loader sequence 3), shortening the walk. */
    void town(int level) {
        game.level = (byte) level;
        game.nextState = 3;
        game.setState((byte) 7);
        until(6, 60);
        for (int i = 0; i < 60 && (game.transition || game.popupShown); i++) {
            frames(1);
        }
    }

    /**
     * What the world map's left soft key does after paying (loader sequence 7), shortening the walk;
     * two frames more put the player on the entrance's waypoint.
     */
    void travel(int level) {
        game.level = (byte) level;
        game.nextState = 7;
        game.setState((byte) 7);
        settleArea();
        frames(2);
    }

    /** Dungeon entry as a door naming an area starts it (loader sequence 4), shortening the walk through the areas before. */
    void enterArea(int level, int area) {
        game.level = (byte) level;
        game.phase = (byte) area;
        game.nextState = 4;
        game.setState((byte) 7);
        settleArea();
        waitPopup();
    }

    /** Until screen 8 shows with its fade done. */
    void settleArea() {
        until(8, 60);
        for (int i = 0; i < 60 && game.transition; i++) {
            frames(1);
        }
        assertEquals(8, game.screenState);
        assertFalse(game.transition);
    }

    /** Runs frames while a popup shows, at most 30, and checks that it has closed. */
    void waitPopup() {
        for (int i = 0; i < 30 && game.popupShown; i++) {
            frames(1);
        }
        assertFalse(game.popupShown);
    }

    /** A record of the game's record store, to read. */
    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("daohun2_qq", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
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
