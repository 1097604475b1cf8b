package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ObjectList;

/**
 * Shop (screen 10), floor shop (18), gem use and level-up (9, 24, 22) and Continue, reached from a
 * new game by play.
 */
@RunWith(MidletRunner.class)
public class ShopTest {
    private Play play;
    private GameState game;

    @Test
    public void shopBuysSellsAndLeaves() throws Exception {
        toCamp();
        play.talkTo(Play.LEFT, 10);
        assertEquals(4, game.shopItems.size);
        int bag = game.inventory.size;
        play.press(Play.FIRE);
        assertEquals(1, game.popupType);
        assertEquals(300 - 80, game.gold);
        assertEquals(bag + 1, game.inventory.size);
        assertEquals(20, item(game.inventory, bag).left);
        play.waitPopup();
        // The gold the dungeon's fights would bring.
        game.gold = 1720;
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        Zone gem = item(game.shopItems, 2);
        assertEquals(22, gem.left);
        assertEquals(500, gem.bottom);
        play.press(Play.FIRE);
        play.waitPopup();
        play.press(Play.FIRE);
        assertEquals(1720 - 500 - 1000, game.gold);
        assertEquals(2, gem.top);
        assertEquals(2000, gem.bottom);
        assertEquals(22, item(game.inventory, bag + 2).left);
        assertEquals(2, item(game.inventory, bag + 2).top);
        play.paint("10-shop");
        play.waitPopup();
        play.press(Play.RIGHT);
        assertEquals(1, game.dealUi.selectedIndex);
        Zone sold = item(game.inventory, 0);
        play.press(Play.FIRE);
        play.press(Play.LEFT_SOFT);
        assertEquals(4, game.popupType);
        assertEquals(220 + sold.flags, game.gold);
        assertEquals(bag + 2, game.inventory.size);
        assertTrue(item(game.inventory, 0) != sold);
        play.waitPopup();
        play.paint("10-shop-sell");
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
    }

    @Test
    public void shopRefusesWithoutGoldOrWithAFullBag() throws Exception {
        toCamp();
        play.talkTo(Play.LEFT, 10);
        // The gold the dungeon's fights would bring: 36 potions at 80 fill the bag to 40.
        game.gold = 36 * 80 + 80;
        for (int i = 0; i < 36; i++) {
            play.press(Play.FIRE);
            play.waitPopup();
        }
        assertEquals(40, game.inventory.size);
        play.press(Play.FIRE);
        assertEquals("bag full", 2, game.popupType);
        assertEquals(80, game.gold);
        play.waitPopup();
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals("not enough gold for the 160 item", 3, game.popupType);
        assertEquals(80, game.gold);
        assertEquals(40, game.inventory.size);
        play.waitPopup();
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        play.press(Play.RIGHT_SOFT);
        assertEquals("no to the prompt stays in the shop", 10, game.screenState);
        assertFalse(game.popupShown);
        assertEquals(40, game.inventory.size);
        assertEquals(80, game.gold);
    }

    @Test
    public void floorShopSellsTheFloorsStock() throws Exception {
        toCamp();
        play.toFloor2();
        play.talkTo(Play.UP, 18);
        assertEquals(6, game.dropItems.size);
        assertEquals(0, item(game.dropItems, 0).left);
        assertEquals(7, item(game.dropItems, 0).top);
        assertEquals(12, item(game.dropItems, 5).left);
        // The gold the dungeon's fights would bring.
        game.gold = 1000;
        int bag = game.inventory.size;
        play.press(Play.FIRE);
        assertEquals(1, game.popupType);
        assertEquals(1000 - 490, game.gold);
        assertEquals(bag + 1, game.inventory.size);
        assertEquals(7, item(game.inventory, bag).top);
        assertEquals(6, game.dropItems.size);
        play.paint("18-floor-shop");
        play.waitPopup();
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
        // Floor 8 is far along the road; its door runs the same loader.
        play.town(8);
        assertEquals(11, game.dropItems.size);
        assertEquals(12, item(game.dropItems, 0).top);
    }

    @Test
    public void gemUseAddsExperienceAndTheFirstLevelUpIsFree() throws Exception {
        toCamp();
        unequipLifeGem();
        play.talkTo(Play.RIGHT, 9);
        assertEquals(2, game.enemyList.size);
        int bag = game.inventory.size;
        play.press(Play.FIRE);
        play.frames(12);
        assertEquals(5, game.battle.experience);
        assertEquals(1, game.enemyList.size);
        assertEquals(bag - 1, game.inventory.size);
        assertEquals(9, game.screenState);
        // Experience of eight more gem uses.
        game.battle.experience = 48;
        play.press(Play.FIRE);
        play.press(Play.LEFT_SOFT);
        assertEquals("0 squared times 30 gold", 300, game.gold);
        play.until(24, 20);
        assertEquals(24, game.screenState);
        assertNotNull(game.minimapImages[1]);
        assertNotNull(game.minimapImages[2]);
        play.frames(3);
        play.paint("24-level-up");
        play.until(22, 60);
        assertEquals(22, game.screenState);
        assertNull("the weapon images are dropped", game.minimapImages);
        play.paint("22-level-up");
        assertEquals(1, game.battle.stage);
        assertEquals(0, game.battle.experience);
        assertEquals(0, game.enemyList.size);
        assertEquals(bag - 2, game.inventory.size);
        short[] row = game.battle.stageTable[1];
        assertEquals(row[3], game.battle.playerStats[0]);
        assertEquals(row[6] + game.battle.bonusStats[2], game.battle.player.maxHealth);
        assertEquals(game.battle.player.maxHealth, game.battle.player.health);
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
    }

    @Test
    public void levelUpIsRefusedBeforeChapter11AndPaidAfter() throws Exception {
        toCamp();
        unequipLifeGem();
        play.talkTo(Play.RIGHT, 9);
        // A first level-up and the gems toward the next (as in the test above).
        game.battle.stage = 1;
        game.battle.experience = 49;
        play.press(Play.FIRE);
        assertEquals(19, game.popupType);
        play.frames(12);
        assertEquals(1, game.battle.stage);
        assertEquals(49, game.battle.experience);
        assertEquals(2, game.enemyList.size);
        // The chief's yes on floor 2 sets chapter 12; four level-ups: 4 squared times 30 = 480.
        game.chapter = 12;
        game.battle.stage = 4;
        game.battle.experience = GameState.expForLevel(4) - 1;
        play.press(Play.FIRE);
        play.press(Play.LEFT_SOFT);
        assertEquals(16, game.popupType);
        play.frames(12);
        assertEquals(300, game.gold);
        assertEquals(4, game.battle.stage);
        assertEquals(2, game.enemyList.size);
        // At stage 3 the 270 gold are there.
        game.battle.stage = 3;
        game.battle.experience = GameState.expForLevel(3) - 1;
        play.press(Play.FIRE);
        play.press(Play.RIGHT_SOFT);
        assertEquals("cancelled", 2, game.enemyList.size);
        play.press(Play.FIRE);
        play.press(Play.LEFT_SOFT);
        assertEquals(30, game.gold);
        play.until(22, 80);
        assertEquals(4, game.battle.stage);
        assertEquals(1, game.enemyList.size);
    }

    @Test
    public void continueReadsTheAutosaveBack() throws Exception {
        toCamp();
        play.talkTo(Play.LEFT, 10);
        // The gold the dungeon's fights would bring; the gem of type 22 goes up to level 1.
        game.gold = 800;
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.waitPopup();
        play.press(Play.RIGHT_SOFT);
        // The hero level the first level-up gives (see the gem test), so no record reads as 0.
        game.battle.stage = 1;
        play.talkTo(Play.RIGHT, 9);
        play.press(Play.FIRE);
        play.frames(12);
        play.press(Play.RIGHT_SOFT);
        play.toFloor0();
        assertEquals(1, game.hasSave);
        Entity me = play.hero();
        int x = me.originX, y = me.originY;
        int[] slot = game.battle.battleQueues[0];
        int[] cells = game.battle.cellStates;
        int bag = game.inventory.size;
        int energy = game.battle.player.health;

        play = new Play(false).toTitle(false);
        game = play.game;
        assertEquals(6, game.menuIndex);
        play.press(Play.FIRE);
        play.until(6, 60);
        assertEquals(6, game.screenState);
        assertEquals(0, game.level);
        assertEquals(0, game.floor);
        assertEquals(0, game.phase);
        assertEquals(3, game.chapter);
        assertEquals(800 - 500, game.gold);
        assertEquals(1, game.battle.stage);
        assertEquals(5, game.battle.experience);
        assertEquals(20, game.battle.statBonus[3]);
        assertArrayEquals(slot, game.battle.battleQueues[0]);
        assertArrayEquals(cells, game.battle.cellStates);
        assertEquals(15, game.battle.comboLevels.length);
        assertEquals(energy, game.battle.player.health);
        assertEquals(bag, game.inventory.size);
        assertEquals(22, item(game.inventory, bag - 1).left);
        assertEquals(1, item(game.inventory, bag - 1).top);
        assertEquals(4, game.shopItems.size);
        assertEquals(1, item(game.shopItems, 2).top);
        assertEquals(1000, item(game.shopItems, 2).bottom);
        assertEquals(176, x);
        assertEquals(248, y);
        assertEquals(x, play.hero().originX);
        assertEquals(y, play.hero().originY);
    }

    /** Status menu, equipment tab: the tutorial's life gem goes back to the bag. */
    private void unequipLifeGem() {
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, game.screenState);
        int bag = game.inventory.size;
        play.press('7');
        assertEquals(0, game.battle.statBonus[3]);
        assertEquals(bag + 1, game.inventory.size);
        assertEquals(3, item(game.inventory, bag).left);
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, game.screenState);
    }

    private static Zone item(ObjectList list, int index) {
        return (Zone) list.get(index);
    }

    /** New game to the prologue camp, floor 21, after its tutorial. */
    private void toCamp() throws Exception {
        play = new Play().toTitle(false).toCamp();
        game = play.game;
    }
}
