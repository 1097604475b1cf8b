package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameUtil;
import unnamed.ObjectList;

/** New game, the town floors, their people and doors, the pause menu and the status menu. */
@RunWith(MidletRunner.class)
public class TownTest {
    private Play play;
    private GameState game;

    @Test
    public void newGameWritesAFreshSaveAndLoadsTheStartFloor() throws Exception {
        play = new Play().toTitle(true);
        game = play.game;
        play.press(Play.FIRE);
        assertEquals(7, game.screenState);
        assertEquals(1, game.nextState);
        assertNull("the loader stops the title music", game.sound.sourceName);
        play.until(6, 40);
        assertEquals(6, game.screenState);
        assertEquals(22, game.level);
        assertEquals(22, game.floor);
        assertEquals(0, game.chapter);
        assertEquals(0, game.gold);
        assertEquals(10, game.battle.stage);
        assertEquals(3, game.inventory.size);
        assertEquals(20, ((Zone) game.inventory.get(0)).left);
        assertEquals(4, game.shopItems.size);
        // The fresh save closes the store behind it.
        Field store = GameState.class.getDeclaredField("recordStore");
        store.setAccessible(true);
        try {
            ((RecordStore) store.get(game)).getName();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException e) {
        }
        assertEquals(0, Play.record(1).readByte());
        assertEquals(0, Play.record(4).readByte());
        assertEquals(22, Play.record(5).readByte());
        assertEquals(10, Play.record(6).readByte());
        assertEquals(0, Play.record(17).readInt());
        assertEquals("empty inventory on disk", 0, Play.record(2).readInt());
        assertEquals("shop stock on disk", 4, Play.record(19).readInt());
        // The floor: the elder and the player, the map bounds, the floor's track.
        assertEquals(2, game.map.npcs.length);
        assertEquals(1, game.map.npcs[0].kind);
        assertEquals(112, play.hero().originX);
        assertEquals(216, play.hero().originY);
        assertEquals(256 - 176, game.canvas.maxX);
        assertEquals(288 - 208, game.canvas.maxY);
        assertEquals("/datas/0.mid", game.sound.sourceName);
        // The entry script: the cut-scene holds the player and shows the elder's first line.
        assertTrue(game.battle.skipSpawnRoll);
        for (int i = 0; i < 60 && !play.canvas.loaded; i++) {
            play.frames(1);
        }
        assertTrue(play.canvas.loaded);
        assertEquals("長老：孩子，你終於醒了。", play.canvas.textRows[0]);
    }

    @Test
    public void clampKeepsAValueWithinBothBounds() {
        assertEquals(5, GameUtil.clamp(3, 5, 10));
        assertEquals(10, GameUtil.clamp(12, 5, 10));
        assertEquals(7, GameUtil.clamp(7, 5, 10));
    }

    @Test
    public void theArrowsWalkThePlayerAndTheCameraFollowsWithinTheMap() throws Exception {
        start();
        play.story();
        play.frames(1);
        Entity hero = play.hero();
        assertEquals(112, hero.originX);
        assertEquals(24, game.canvas.cameraX);
        assertEquals("clamped to the map's foot", 80, game.canvas.cameraY);
        // Floors from 17 on step 8 across and 6 up and down.
        play.press(Play.LEFT);
        assertEquals(104, hero.originX);
        assertEquals(1, hero.groupIndex);
        assertFalse(hero.mirrored);
        assertEquals(6, hero.state);
        play.frames(1);
        assertEquals(16, game.canvas.cameraX);
        play.press(Play.UP);
        assertEquals(210, hero.originY);
        assertEquals(0, hero.groupIndex);
        play.frames(1);
        assertEquals(0, hero.state);
        play.hold(Play.UP, 10);
        assertEquals(150, hero.originY);
        assertEquals("the camera follows", 150 - 104, game.canvas.cameraY);
        play.hold(Play.RIGHT, 20);
        assertEquals(3, hero.groupIndex);
        assertTrue(hero.mirrored);
        assertEquals("clamped to the map's right edge", 80, game.canvas.cameraX);
        assertNotNull(game.bottomBorderUi);
        assertNotNull(game.middleBorderUi);
        assertNotNull(game.middleCueUi);
        play.paint("town-walk");
    }

    @Test
    public void wallsALockedDoorAndPeopleStopThePlayer() throws Exception {
        start();
        play.story();
        Entity hero = play.hero();
        play.hold(Play.RIGHT, 20);
        assertEquals("flush with the wall column 7", 223, hero.secondRight);
        play.press(Play.RIGHT);
        assertEquals(223, hero.secondRight);
        // The north door (5,0) opens from chapter 2; before that its block only says so.
        play.hold(Play.LEFT, 7);
        play.hold(Play.UP, 30);
        assertEquals(5, hero.originX >> 5);
        assertTrue(play.canvas.loaded);
        assertEquals("北門還關著，先去和長老說話。", play.canvas.textRows[0]);
        assertFalse(game.transition);
        play.press(Play.FIRE);
        assertFalse(play.canvas.loaded);
        assertEquals(22, game.level);
        // Beside the door the top wall stops the player without a word.
        play.hold(Play.LEFT, 4);
        play.hold(Play.UP, 10);
        assertEquals(4, hero.originX >> 5);
        assertEquals("one pixel inside row 1", 33, hero.secondTop);
        assertFalse(play.canvas.loaded);
        assertFalse(game.transition);
        // The elder stops the player at his box.
        play.hold(Play.LEFT, 3);
        play.hold(Play.DOWN, 20);
        assertTrue(game.map.collided);
        assertEquals(game.map.npcs[0].secondTop, hero.secondBottom);
    }

    @Test
    public void talkingToTheElderRunsHisBlockAndTakesTheChoice() throws Exception {
        start();
        Entity elder = game.map.npcs[0];
        assertEquals(88, elder.originY);
        // The cut-scene: the elder walks down (opcode 5), hides and shows (12), then chapter 1 (7).
        boolean hidden = false;
        for (int i = 0; i < 160 && game.battle.skipSpawnRoll; i++) {
            hidden |= !elder.enabled;
            if (play.canvas.loaded) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        assertFalse(game.battle.skipSpawnRoll);
        assertTrue(hidden);
        assertTrue(elder.enabled);
        assertEquals(128, elder.originY);
        assertEquals(1, game.chapter);
        play.hold(Play.UP, 20);
        assertTrue(game.map.collided);
        assertEquals(1, game.rank);
        play.press(Play.FIRE);
        assertTrue(play.canvas.loaded);
        assertEquals(-9, play.canvas.nextAction);
        play.paint("town-dialogue");
        // No: the block stops, nothing changes.
        play.press(Play.RIGHT);
        assertEquals(1, game.dealCursor);
        play.press(Play.FIRE);
        assertFalse(play.canvas.loaded);
        assertEquals(1, game.chapter);
        assertEquals(0, game.gold);
        // Asked again, yes: gold (opcode 16), chapter 2 (7), a closing line.
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(100, game.gold);
        assertEquals(2, game.chapter);
        assertTrue(play.canvas.loaded);
        play.press(Play.FIRE);
        assertFalse(play.canvas.loaded);
        assertFalse(game.script.stepped);
    }

    @Test
    public void theChiefTakesFiftyGoldOnlyWhenThePlayerHasThem() throws Exception {
        toChapter3();
        play.toFloor2();
        play.hold(Play.LEFT, 10);
        assertEquals(9, game.rank);
        // Before the cave's fight he sends the player there.
        play.press(Play.FIRE);
        assertTrue(play.canvas.loaded);
        play.press(Play.FIRE);
        assertFalse(play.canvas.loaded);
        assertEquals(3, game.chapter);
        // Stands for the fight in the cave (level 23), which the route test plays.
        game.chapter = 4;
        Entity chief = game.map.npcs[1];
        // Gold spent in the dungeon: too little for his price (opcode 16 refuses).
        game.gold = 20;
        play.press(Play.FIRE);
        assertEquals(-9, play.canvas.nextAction);
        play.press(Play.FIRE);
        assertTrue(game.popupShown);
        assertEquals(16, game.popupType);
        assertEquals(20, game.gold);
        assertEquals(4, game.chapter);
        assertFalse(play.canvas.loaded);
        play.frames(11);
        // Gold earned in the dungeon: asked again, he takes 50 and walks off (opcode 10).
        game.gold = 70;
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(20, game.gold);
        assertEquals(12, game.chapter);
        play.story();
        // Ten steps toward (48,248), each truncated.
        assertEquals(112 + 10 * ((48 - 112) / 10), chief.originX);
        assertEquals(152 + 10 * ((248 - 152) / 10), chief.originY);
    }

    @Test
    public void doorsLoadTheNextFloorsWithTheChapterResetRestockAndAutosave() throws Exception {
        toChapter2();
        assertEquals(100, game.gold);
        play.hold(Play.RIGHT, 6);
        play.hold(Play.UP, 20);
        assertTrue(game.transition);
        assertEquals(21, game.level);
        play.until(7, 40);
        assertEquals(3, game.nextState);
        play.until(6, 40);
        assertEquals(21, game.floor);
        assertEquals(3, game.map.npcs.length);
        assertEquals(112, play.hero().originX);
        assertEquals(248, play.hero().originY);
        assertEquals(0, play.hero().groupIndex);
        assertEquals("chapter 2 starts over: stage 0", 0, game.battle.stage);
        assertEquals(300, game.gold);
        assertEquals(3, game.inventory.size);
        assertTrue("floor 21's cut-scene is armed", game.battle.skipSpawnRoll);
        play.story();
        assertEquals(3, game.chapter);
        // North through (5,0) to floor 0, a hub: its step of 10 and the autosave.
        play.toFloor0();
        assertEquals(1, Play.record(1).readByte());
        assertEquals(0, Play.record(5).readByte());
        assertEquals(3, Play.record(4).readByte());
        assertEquals(300, Play.record(17).readInt());
        assertEquals(176, Play.record(25).readInt());
        assertEquals(248, Play.record(26).readInt());
        play.hold(Play.UP, 10);
        assertEquals(148, play.hero().originY);
        // West to floor 2: its floor shop is restocked, its name shown, no save is made, and
        // its track plays (sound on for this last leg: headless, a track slows every frame).
        assertEquals(0, game.dropItems.size);
        toggleSound();
        play.hold(Play.LEFT, 20);
        play.until(7, 40);
        play.until(6, 40);
        assertEquals(2, game.floor);
        assertEquals(6, game.dropItems.size);
        assertEquals(7, ((Zone) game.dropItems.get(0)).top);
        assertTrue(game.popupShown);
        assertEquals(-1, game.popupType);
        assertEquals("the save still says floor 0", 0, Play.record(5).readByte());
        assertEquals(208, play.hero().originX);
        assertEquals(1, play.hero().groupIndex);
        // Walking up between the floor-shop keeper and the chief re-sorts the drawing by y.
        play.frames(20);
        play.hold(Play.UP, 5);
        Object[] order = drawOrder();
        assertSame(game.map.npcs[0], order[0]);
        assertSame(play.hero(), order[1]);
        assertSame(game.map.npcs[1], order[2]);
        assertEquals("/datas/1.mid", game.sound.sourceName);
    }

    @Test
    public void thePauseMenuOpensHelpAndSoundResumesAndReturnsToTheTitle() throws Exception {
        start();
        play.story();
        play.press(Play.LEFT_SOFT);
        assertEquals(12, game.screenState);
        play.paint("town-pause");
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(13, game.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(12, game.screenState);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(14, game.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(12, game.screenState);
        play.press(Play.UP);
        play.press(Play.UP);
        play.press(Play.FIRE);
        assertEquals(6, game.screenState);
        int y = play.hero().originY;
        play.press(Play.UP);
        assertEquals("the town takes keys again", y - 6, play.hero().originY);
        play.press(Play.LEFT_SOFT);
        play.press(Play.UP);
        assertEquals(3, game.menuCursor2);
        play.press(Play.FIRE);
        assertEquals(7, game.screenState);
        assertEquals(6, game.nextState);
        play.until(5, 40);
        assertEquals(5, game.screenState);
        assertNull("the town is released", game.map.npcs);
        assertEquals(-1, game.cursor.top);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void theTutorialEquipsAGemAndTheStatusMenuShowsTheStoryAndSwapsGear() throws Exception {
        toChapter2();
        play.throughTheNorthDoor();
        // Floor 21's cut-scene: gems given (opcode 23) and the equipment tutorial (26).
        boolean portrait = false;
        for (int i = 0; i < 400 && (game.battle.skipSpawnRoll || game.screenState != 6); i++) {
            if (play.canvas.loaded && game.screenState == 16) {
                portrait = play.canvas.portrait != null;
                play.paint("tutorial-dialogue");
            }
            if (play.canvas.loaded) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        assertTrue("the hero's portrait outside the town", portrait);
        // The gem carries the +20 the item rule gives a life gem of level 1.
        int[] slot = game.battle.battleQueues[0];
        assertEquals(3, slot[0]);
        assertEquals(1, slot[1]);
        assertEquals(20, slot[2]);
        assertEquals(20, game.battle.statBonus[3]);
        int health = game.battle.stageTable[0][6];
        assertEquals(health + 20, game.battle.playerStats[3]);
        // Nothing the player had is taken: the three potions and the second gem.
        assertEquals(4, game.inventory.size);
        assertEquals(3, ((Zone) game.inventory.get(0)).left);
        for (int i = 1; i < 4; i++) {
            assertEquals(20, ((Zone) game.inventory.get(i)).left);
        }
        // The status menu: the chapter's text on the story tab.
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, game.screenState);
        play.press(Play.LEFT);
        assertEquals(0, game.rsoftUi.selectedIndex);
        assertEquals(play.canvas.storyTexts[3], play.canvas.textRows[0]);
        play.paint("status-story");
        // The equipment tab: '7' unequips the gem back into the bag.
        play.press(Play.RIGHT);
        assertEquals(1, game.rsoftUi.selectedIndex);
        play.press('7');
        assertEquals(-1, game.battle.battleQueues[0][0]);
        assertEquals(0, game.battle.statBonus[3]);
        assertEquals(health, game.battle.playerStats[3]);
        assertEquals(5, game.inventory.size);
        // The picker lists both gems; one goes back in after the 10-frame swap, as strong as before.
        play.press(Play.FIRE);
        assertEquals(16, game.screenState);
        assertEquals(2, game.bagItems.size);
        play.press(Play.FIRE);
        assertEquals(20, game.screenState);
        assertEquals("the preview", health + 20, game.battleStats[3]);
        play.paint("status-equip-preview");
        play.press(Play.FIRE);
        play.frames(9);
        assertEquals(20, game.screenState);
        play.frames(1);
        assertEquals(11, game.screenState);
        slot = game.battle.battleQueues[0];
        assertEquals(3, slot[0]);
        assertEquals(20, slot[2]);
        assertEquals(20, game.battle.statBonus[3]);
        assertEquals(health + 20, game.battle.playerStats[3]);
        assertEquals(4, game.inventory.size);
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
    }

    @Test
    public void theItemsTabDiscardsAndUsesAPotionAndAMaxHealthItem() throws Exception {
        toChapter3();
        // Gold and a wounded hero stand for what the dungeon gives and takes.
        game.gold = 1000;
        game.battle.player.health = 100;
        play.talkTo(Play.LEFT, 10);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(22, ((Zone) game.inventory.get(game.inventory.size - 1)).left);
        play.frames(11);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT);
        assertEquals(11, game.screenState);
        assertEquals(2, game.rsoftUi.selectedIndex);
        // [life gem, three potions, max-health item]: the gem can only be discarded.
        play.press(Play.FIRE);
        assertTrue(game.inSubMenu);
        assertEquals(0, game.slotKind);
        play.paint("status-items");
        play.press(Play.FIRE);
        assertEquals(4, game.inventory.size);
        assertEquals(20, ((Zone) game.inventory.get(0)).left);
        // A potion gives back 20% of the 320 health (300 and the life gem).
        play.press(Play.FIRE);
        assertEquals(1, game.slotKind);
        play.press(Play.FIRE);
        assertEquals(164, game.battle.player.health);
        assertEquals(3, game.inventory.size);
        play.frames(11);
        // The max-health item adds 50 for good.
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        assertEquals(22, ((Zone) game.inventory.get(game.gridCol)).left);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(50, game.battle.bonusStats[2]);
        assertEquals(370, game.battle.playerStats[3]);
        assertEquals(370, game.battle.player.maxHealth);
        assertEquals(2, game.inventory.size);
    }

    @Test
    public void aFullBagKeepsTheGearOnAndAPotionWaitsForLostHealth() throws Exception {
        toChapter3();
        // Gold stands for the dungeon's rewards; the merchant's potions fill the bag.
        game.gold = 10000;
        play.talkTo(Play.LEFT, 10);
        for (int i = 0; i < 40 && game.inventory.remainingCapacity() > 0; i++) {
            play.press(Play.FIRE);
            play.frames(11);
        }
        assertEquals(40, game.inventory.size);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        assertEquals(1, game.rsoftUi.selectedIndex);
        play.press('7');
        assertTrue(game.popupShown);
        assertEquals(11, game.popupType);
        assertEquals(3, game.battle.battleQueues[0][0]);
        assertEquals(20, game.battle.statBonus[3]);
        play.frames(11);
        play.press(Play.RIGHT);
        play.press(Play.DOWN);
        // The gem raised the maximum to 320: a potion fills the health up, the next one waits.
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(game.battle.player.maxHealth, game.battle.player.health);
        assertEquals(39, game.inventory.size);
        play.frames(11);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(15, game.popupType);
        assertEquals(39, game.inventory.size);
    }

    @Test
    public void theOverwritePromptCancelsOrStartsAfreshOverTheAutosave() throws Exception {
        toChapter3();
        play.toFloor0();
        assertEquals(1, Play.record(1).readByte());
        play = new Play(false).toTitle(false);
        game = play.game;
        assertEquals(6, game.menuIndex);
        play.press(Play.RIGHT);
        assertEquals(0, game.menuIndex);
        play.press(Play.FIRE);
        assertTrue(game.confirmPending);
        play.paint("title-overwrite");
        play.press(Play.RIGHT_SOFT);
        assertFalse(game.confirmPending);
        assertEquals(5, game.screenState);
        assertEquals(1, Play.record(1).readByte());
        assertEquals(0, Play.record(5).readByte());
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(7, game.screenState);
        assertEquals(1, game.nextState);
        play.until(6, 40);
        assertEquals(0, Play.record(1).readByte());
        assertEquals(22, Play.record(5).readByte());
        assertEquals(0, game.hasSave);
    }

    private void start() throws Exception {
        play = new Play().toTitle(false).newGame();
        game = play.game;
    }

    /** New game, the floor-22 cut-scene, and yes to the elder: chapter 2, the north door open. */
    private void toChapter2() throws Exception {
        play = new Play().toTitle(false).toChapter2();
        game = play.game;
    }

    /** On to floor 21 and through its cut-scene with the equipment tutorial: chapter 3. */
    private void toChapter3() throws Exception {
        play = new Play().toTitle(false).toCamp();
        game = play.game;
    }

    /** Sound on or off in the pause menu's settings. */
    private void toggleSound() {
        play.press(Play.LEFT_SOFT);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.LEFT);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
    }

    /** CityMap's draw list, in the order paint draws it. */
    private Object[] drawOrder() throws Exception {
        Field field = CityMap.class.getDeclaredField("objectList");
        field.setAccessible(true);
        ObjectList list = (ObjectList) field.get(game.map);
        Object[] order = new Object[list.size];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
        return order;
    }
}
