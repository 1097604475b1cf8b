/*
 * Tests the world map, dungeon areas, rest points and saving by driving the game through Play,
 * pressing keys and stepping frames, then checking GameState fields and the records the game
 * writes. Each test first calls newGame, which sets the play and game fields that every later step
 * reads, and fixes the chapter and gold at the values the test needs. Saved values are read back
 * in order with Play.record(n), one record per field. The pointAt and closeWithRightSoftAndZero
 * helpers repeat key sequences that several tests share.
 */
package main;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.KeyState;

/** World map travel, dungeon areas (EnemyManager), rest points and saving. */
@RunWith(MidletRunner.class)
public class DungeonTest {
    /**
     * Set only by newGame, so each test must call it before using play.
     */
    Play play;
    GameState game;

    @Test
    public void townWaypointOpensTheWorldMapAndTravelPaysAndAutosaves() throws Exception {
        // The trip below leaves 200 of these 250 gold, so this travel costs 50.
        newGame(false, 12, 250);
        play.town(5);
        // '0' only browses the map: the town view widens to the map and the arrows move the camera.
        play.press('0');
        assertTrue(game.map.browsing);
        // While the map is browsed the camera limit is 300 wide; inside an area it is 960.
        assertEquals(300, game.canvas.limitWidth);
        assertEquals(5, game.battle.selectedIndex);
        int cameraX = game.canvas.cameraX;
        play.press(Play.LEFT);
        // One LEFT press moves the camera 10 pixels left.
        assertEquals(cameraX - 10, game.canvas.cameraX);
        closeWithRightSoftAndZero();
        assertFalse(game.map.browsing);
        assertEquals(6, game.screenState);

        // Node 5 is still unvisited until its waypoint is touched below.
        assertEquals(0, game.battle.cellStates[5]);
        KeyState.onKeyPressed(Play.UP);
        // Up is held for at most 30 frames and stops on the first collision, so the hero does not
        // walk past the waypoint.
        for (int i = 0; i < 30 && !game.map.collided; i++) {
            play.frames(1);
        }
        KeyState.onKeyReleased(Play.UP);
        assertEquals(22, game.rank);
        // Touching the waypoint marks node 5 visited and raises popup 7; fire after the popup
        // opens the map (state 21) with the cursor at node 5's position, 213,159.
        assertEquals(1, game.battle.cellStates[5]);
        assertEquals(7, game.popupType);
        play.waitPopup();
        play.press(Play.FIRE);
        assertEquals(21, game.screenState);
        assertEquals(5, game.battle.selectedIndex);
        assertEquals(213, game.cursorX);
        assertEquals(159, game.cursorY);
        // Node 1 asks for confirmation, and the left soft key accepts it.
        pointAt(1);
        play.press(Play.FIRE);
        assertTrue(game.confirmBusy);
        play.paint("dungeon-world-map");
        play.press(Play.LEFT_SOFT);
        // 250 - 50 = 200 gold, and level 0 is loaded through transition state 7.
        assertEquals(200, game.gold);
        assertEquals(0, game.level);
        assertEquals(7, game.screenState);
        assertEquals(7, game.nextState);
        play.until(6, 40);
        assertEquals(0, game.floor);
        Entity hero = play.hero();
        assertEquals(176, hero.originX);
        assertEquals(184, hero.originY);
        // Travel autosaves: record 5 holds the level, 17 the gold, 18 the node states and 25 the
        // hero's x.
        assertEquals(1, game.hasSave);
        assertEquals(1, Play.record(1).readByte());
        assertEquals(0, Play.record(5).readByte());
        assertEquals(200, Play.record(17).readInt());
        DataInputStream cells = Play.record(18);
        // Node states are stored as 4-byte ints, so skipping 5 * 4 bytes reaches node 5.
        cells.skipBytes(5 * 4);
        assertEquals(1, cells.readInt());
        assertEquals(176, Play.record(25).readInt());
    }

    @Test
    public void worldMapRefusesTheNodeStoodOnLockedNodesAndTravelWithoutGold() throws Exception {
        // With no gold, the later trip to node 1 is refused.
        newGame(false, 12, 0);
        assertEquals(0, game.battle.cellStates[2]);
        play.travel(24);
        // Plain travel, unlike the waypoint route, has written no save.
        assertEquals(0, game.hasSave);
        // Travel puts the player on the entrance waypoint; touching it opens node 2 (level 24).
        for (int i = 0; i < 10 && !game.popupShown; i++) {
            play.frames(1);
        }
        assertEquals(7, game.popupType);
        assertEquals(1, game.battle.cellStates[2]);
        play.waitPopup();
        play.press(Play.FIRE);
        assertEquals(21, game.screenState);
        assertEquals(2, game.battle.selectedIndex);
        play.frames(1);
        // The cursor starts on node 2, where the player stands; choosing it gives popup 10 with no
        // confirmation.
        assertEquals(2, game.hoverIndex);
        play.press(Play.FIRE);
        assertEquals(10, game.popupType);
        assertFalse(game.confirmBusy);
        play.waitPopup();
        // Node 0 gives popup 9 and also asks nothing.
        pointAt(0);
        play.press(Play.FIRE);
        assertEquals(9, game.popupType);
        assertFalse(game.confirmBusy);
        play.waitPopup();
        pointAt(1);
        play.press(Play.FIRE);
        assertTrue(game.confirmBusy);
        play.press(Play.LEFT_SOFT);
        // The confirmed trip with 0 gold ends in popup 16 and leaves gold, level and the map
        // screen as they were.
        assertEquals(16, game.popupType);
        assertEquals(0, game.gold);
        assertEquals(24, game.level);
        assertEquals(21, game.screenState);
        assertFalse(game.confirmBusy);
        play.waitPopup();
        // Leaving the map with the right soft key returns to the area screen at width 960.
        play.press(Play.RIGHT_SOFT);
        assertEquals(8, game.screenState);
        assertEquals(960, game.canvas.limitWidth);
    }

    @Test
    public void doorEntersTheDungeonWhereThePlayerWalksJumpsAndTakesTheExit() throws Exception {
        newGame(false, 3, 300);
        play.town(21);
        play.throughTheCampsEastDoor();
        assertEquals(23, game.level);
        // Transition state 7 leads on to state 4 before settleArea.
        play.until(7, 40);
        assertEquals(4, game.nextState);
        play.settleArea();
        ActorScene player = game.battle.player;
        assertEquals(8, game.screenState);
        assertEquals(0, game.mode);
        assertEquals(0, game.stage);
        assertEquals(0, game.phase);
        // Stage 0 has 6 area frames.
        assertEquals(6, game.enemies.frames.length);
        // The door's script places the player at its target x.
        assertEquals(208, player.originX);
        assertEquals(185, player.originY);
        assertEquals(0, game.battle.ally.kind);
        assertEquals(120, game.battle.ally.originX);
        assertEquals(960, game.canvas.limitWidth);
        // The camera keeps the player 88 pixels from its left edge: 208 - 88 = 120.
        assertEquals(208 - 88, game.canvas.cameraX);
        play.waitPopup();
        play.paint("dungeon-area");

        play.walk(Play.RIGHT, 328);
        assertEquals(328 - 88, game.canvas.cameraX);
        play.press(Play.UP);
        int top = 185;
        // A jump is seen as the lowest y over 20 frames; it must rise above 145 and be back on the
        // ground at 185.
        for (int i = 0; i < 20; i++) {
            play.frames(1);
            top = Math.min(top, player.originY);
        }
        assertTrue(top < 185 - 40);
        assertEquals(185, player.originY);
        play.press('0');
        assertTrue(game.enemies.mapOpen);
        closeWithRightSoftAndZero();
        assertFalse(game.enemies.mapOpen);
        // The left soft key opens state 12, which fire closes; the right soft key opens state 11
        // and closes it again.
        play.press(Play.LEFT_SOFT);
        assertEquals(12, game.screenState);
        play.press(Play.FIRE);
        assertEquals(8, game.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, game.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(8, game.screenState);

        // Near x 920 exit 0 is ready; taking it moves to phase 1, with the player at x 70 and
        // mirrored.
        play.walk(Play.RIGHT, 920);
        assertTrue(game.enemies.exitReady);
        assertEquals(0, game.enemies.exitIndex);
        play.takeExit();
        assertEquals(1, game.phase);
        assertEquals(70, player.originX);
        assertTrue(player.mirrored);
    }

    @Test
    public void exitsLeadBothWaysAlongTheAreaTableAndTheGuardedExitWaitsForTheChapter() throws Exception {
        newGame(false, 3, 300);
        // Travel starts the player at x 120 in phase 0.
        play.travel(24);
        ActorScene player = game.battle.player;
        assertEquals(120, player.originX);
        play.waitPopup();
        play.walk(Play.RIGHT, 920);
        play.takeExit();
        assertEquals(1, game.phase);
        assertEquals(70, player.originX);
        assertTrue(player.mirrored);

        // At x 40 in phase 1 the exit back is ready, but while chapter is 3 fire only shows popup
        // 18 and starts no transition.
        play.walk(Play.LEFT, 40);
        assertTrue(game.enemies.exitReady);
        assertEquals(0, game.enemies.exitIndex);
        play.press(Play.FIRE);
        assertEquals(18, game.popupType);
        assertFalse(game.transition);
        play.waitPopup();
        // The chief's yes on floor 2 raises the chapter to 12.
        game.chapter = 12;
        // A frame passes so the raised chapter is seen before the exit is taken.
        play.frames(1);
        play.takeExit();
        assertEquals(0, game.phase);
        // Going back lands at x 890 in phase 0, facing unmirrored.
        assertEquals(890, player.originX);
        assertFalse(player.mirrored);
    }

    @Test
    public void restPointSavesTheGameAndContinueReturnsToIt() throws Exception {
        newGame(false, 3, 300);
        // Phase 2 of level 23 has the ally of kind 1, which the rest point uses.
        play.enterArea(23, 2);
        ActorScene player = game.battle.player;
        assertEquals(1, game.battle.ally.kind);
        play.walk(Play.RIGHT, 470);
        play.frames(1);
        assertTrue(player.nearAlly);
        // Fire beside the ally opens state 23 without the dialog flag; fire again opens state 9,
        // and the right soft key returns to 23.
        play.press(Play.FIRE);
        assertFalse(player.dialogOpen);
        assertEquals(23, game.screenState);
        play.press(Play.FIRE);
        assertEquals(9, game.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(23, game.screenState);
        // The second choice saves; 10 frames let the save finish before the records are read.
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.paint("dungeon-rest-dialog");
        play.frames(10);
        assertEquals(1, game.hasSave);
        assertEquals(6, game.popupType);
        // Record 5 holds level 23, record 20 phase 2, record 17 the gold and record 16 the
        // player's max health.
        assertEquals(23, Play.record(5).readByte());
        assertEquals(2, Play.record(20).readByte());
        assertEquals(300, Play.record(17).readInt());
        assertEquals(player.maxHealth, Play.record(16).readInt());
        play.waitPopup();
        play.press(Play.RIGHT_SOFT);
        assertEquals(8, game.screenState);

        // The left soft menu's fourth item goes back to title state 5; once the intro is done the
        // title menu sits on index 6, and fire there continues.
        play.press(Play.LEFT_SOFT);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.until(5, 60);
        for (int i = 0; i < 100 && !game.introDone; i++) {
            play.frames(1);
        }
        assertEquals(6, game.menuIndex);
        play.press(Play.FIRE);
        play.settleArea();
        assertEquals(8, game.screenState);
        assertEquals(23, game.level);
        assertEquals(2, game.phase);
        // Continuing places the player at x 480, not at 470 where the save was made.
        assertEquals(480, player.originX);
        assertEquals(1, game.battle.ally.kind);
    }

    @Test
    public void aRestPointSaveThatCannotWriteSaysSo() throws Exception {
        newGame(false, 3, 300);
        play.enterArea(23, 2);
        play.walk(Play.RIGHT, 470);
        play.frames(1);
        // A store whose gold record is gone: its write fails.
        RecordStore store = RecordStore.openRecordStore("daohun2_qq", false);
        store.deleteRecord(17);
        store.closeRecordStore();
        play.press(Play.FIRE);
        assertEquals(23, game.screenState);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.frames(10);
        assertEquals(20, game.popupType);
        // The popup text for a type is kept 3 slots further on in popupTexts.
        assertEquals("存檔失敗", play.canvas.popupTexts[game.popupType + 3]);
    }

    @Test
    public void restHealIsPaidWithGoldWhileRefusingOrTooLittleGoldLeavesHealthAsItWas() throws Exception {
        // 300 gold pays one heal of level 23 (230, the price the dialog shows) but not a second.
        newGame(false, 3, 300);
        play.enterArea(23, 2);
        ActorScene player = game.battle.player;
        play.walk(Play.RIGHT, 470);
        // Stands for the damage of the area's fights.
        player.health = 100;
        player.stamina = 0;
        play.frames(1);

        // The right soft key declines, and so does fire with the cursor on "no", where it opens.
        int[] declines = {Play.RIGHT_SOFT, Play.FIRE};
        // Each pass opens the prompt, declines with one key, checks that nothing was paid or
        // healed, then closes to state 8; the frame lets the next fire open the prompt again.
        for (int key : declines) {
            play.press(Play.FIRE);
            assertTrue(player.dialogOpen);
            play.paint("dungeon-rest-prompt");
            play.press(key);
            assertFalse(player.dialogOpen);
            assertEquals(23, game.screenState);
            assertEquals(300, game.gold);
            assertEquals(100, player.health);
            play.press(Play.RIGHT_SOFT);
            assertEquals(8, game.screenState);
            play.frames(1);
        }

        play.press(Play.FIRE);
        // LEFT moves the cursor from "no" onto "yes".
        play.press(Play.LEFT);
        play.press(Play.FIRE);
        // 300 - 230 = 70 gold, and health and stamina are full; popup 17 confirms.
        assertEquals(70, game.gold);
        assertEquals(player.maxHealth, player.health);
        assertEquals(player.maxStamina, player.stamina);
        assertEquals(17, game.popupType);
        assertEquals(23, game.screenState);
        play.waitPopup();
        play.press(Play.RIGHT_SOFT);
        assertEquals(8, game.screenState);

        // With 70 gold below the 230 price the second heal gives popup 16 and leaves gold and
        // health unchanged.
        player.health = 100;
        play.frames(1);
        play.press(Play.FIRE);
        play.press(Play.LEFT);
        play.press(Play.FIRE);
        assertEquals(16, game.popupType);
        assertEquals(70, game.gold);
        assertEquals(100, player.health);
        assertEquals(23, game.screenState);
    }

    @Test
    public void areaManagerFollowsTheStageTableAndFreezesTheAreaDuringAFight() throws Exception {
        newGame(true, 12, 250);
        play.travel(27);
        EnemyManager areas = game.enemies;
        ActorScene player = game.battle.player;
        // Level 27 uses stage 4, whose table has 4 frames; frame 0's entry at [1][2] is where the
        // player starts.
        assertEquals(4, game.stage);
        assertEquals(4, areas.frames.length);
        assertEquals(3, areas.frames[3][1][0]);
        assertEquals(480, areas.frames[1][1][4]);
        assertEquals(0, game.phase);
        assertEquals(areas.frames[0][1][2], player.originX);
        assertEquals(1, areas.selectedIndex);
        // The stage brings its own music and a 320-pixel-wide background.
        assertEquals("/datas/5.mid", game.sound.sourceName);
        assertEquals(320, areas.background.getWidth());
        assertTrue(areas.active);
        play.waitPopup();

        play.press('0');
        assertTrue(areas.mapOpen);
        // The area map lays the 4 frames out as 4 columns in 1 row, starting from scroll 28,88.
        assertEquals(4, areas.columns);
        assertEquals(1, areas.rows);
        assertEquals(28, areas.scrollX);
        assertEquals(88, areas.scrollY);
        play.press(Play.LEFT);
        play.press(Play.LEFT);
        assertEquals(40, areas.scrollX);
        for (int i = 0; i < 12; i++) {
            play.press(Play.RIGHT);
        }
        assertEquals(-56, areas.scrollX);
        play.paint("dungeon-area-map");
        closeWithRightSoftAndZero();
        assertFalse(areas.mapOpen);

        // The encounter roll is made due now instead of after 40 to 60 walking frames.
        KeyState.onKeyPressed(Play.RIGHT);
        // The attack timer is reset every frame while walking right, so the fight starts within 40
        // frames.
        for (int i = 0; i < 40 && game.mode == 0; i++) {
            game.battle.nextAttackTimer = 0;
            play.frames(1);
        }
        KeyState.onKeyReleased(Play.RIGHT);
        assertEquals(1, game.mode);
        // Once difficulty reaches 2 and one more frame passes, the area is frozen and no exit can
        // be taken.
        for (int i = 0; i < 40 && game.difficulty < 2; i++) {
            play.frames(1);
        }
        play.frames(1);
        assertTrue(areas.frozen);
        assertFalse(areas.exitReady);
        KeyState.onKeyPressed(Play.FIRE);
        // Fire is held for up to 400 frames until the fight leaves state 8; state 30 unfreezes the
        // area, and fire returns to state 8 in mode 0.
        for (int i = 0; i < 400 && game.screenState == 8; i++) {
            play.frames(1);
        }
        KeyState.onKeyReleased(Play.FIRE);
        assertEquals(30, game.screenState);
        assertFalse(areas.frozen);
        play.press(Play.FIRE);
        assertEquals(8, game.screenState);
        assertEquals(0, game.mode);

        // Going back to the title releases the area's frames and background and makes it inactive.
        play.press(Play.LEFT_SOFT);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.until(5, 60);
        assertNull(areas.frames);
        assertNull(areas.background);
        assertFalse(areas.active);
    }

    /**
     * Title, new game, and the floor-22 opening paged through. The chapter and gold stand for the
     * story walk that leads there: chapter 3 and 300 gold at the dungeon door, chapter 12 from the
     * chief's talk.
     */
    private void newGame(boolean sound, int chapter, int gold) throws Exception {
        play = new Play().toTitle(sound).newGame();
        game = play.game;
        // The chapter and gold are set after the opening has run, so nothing in it overwrites
        // them.
        play.story();
        game.chapter = (byte) chapter;
        game.gold = gold;
    }

    /** Moves the world map cursor onto the node. */
    private void pointAt(int node) {
        // At most 60 presses: the cursor moves across while it is more than 5 pixels off in x, and
        // only then up or down; from 213,159 toward a node at x 150, dx is -63, so LEFT is
        // pressed.
        for (int i = 0; i < 60 && game.hoverIndex != node; i++) {
            int dx = game.battle.mapNodes[0][node] - game.cursorX;
            int dy = game.battle.mapNodes[1][node] - game.cursorY;
            play.press(Math.abs(dx) > 5 ? (dx < 0 ? Play.LEFT : Play.RIGHT) : (dy < 0 ? Play.UP : Play.DOWN));
        }
        assertEquals(node, game.hoverIndex);
    }

    private void closeWithRightSoftAndZero() {
        // Both keys are held in the same frame, then released with one more frame so the release
        // is seen before the next press.
        KeyState.onKeyPressed(Play.RIGHT_SOFT);
        KeyState.onKeyPressed('0');
        play.frames(1);
        KeyState.onKeyReleased(Play.RIGHT_SOFT);
        KeyState.onKeyReleased('0');
        play.frames(1);
    }
}
