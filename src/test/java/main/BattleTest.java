/*
 * Plays the game through a Play driver and checks battles against the game's own data tables:
 * random encounters, the arena duel, wave areas with traps, the script-started fight, rewards,
 * special moves, defeat and the quick potion. Most tests build a game with newGame, move it to a
 * level with Play, then step frames and press keys while reading the shared fields play, game and
 * battle. Before each test GameUtil's static random is swapped for a seeded Dice and put back
 * after, so every run sees the same throws; setting dice.roll pins throws during reward rolls.
 * fightFrame and release share the held key, so each fight loop ends with release and no key stays
 * down into the next step. Private fields are read and written by reflection through field and
 * setField.
 */
package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameUtil;
import unnamed.KeyState;
import unnamed.Widget;

@RunWith(MidletRunner.class)
public class BattleTest {
    /** The game's dice, seeded so a run is repeatable; roll >= 0 fixes every throw to that value. */
    static class Dice extends Random {
        /**
         * -1 means no fixed value, so nextInt falls through to the seeded sequence.
         */
        int roll = -1;

        Dice() {
            // A Random built with a constant seed gives the same sequence on every run.
            super(8);
        }

        /**
         * Only the no-argument nextInt is overridden; the other Random methods still draw from the
         * seeded sequence whatever roll holds.
         */
        public int nextInt() {
            return roll >= 0 ? roll : super.nextInt();
        }
    }

    private Play play;
    private GameState game;
    private ResourceLocator battle;
    private Dice dice = new Dice();
    /**
     * The generator GameUtil held before the test, kept so restoreDice can put it back.
     */
    private Object clockDice;
    /**
     * Key code that fightFrame is holding down, or 0 when no key is held.
     */
    private int held;

    @Before
    public void fixDice() throws Exception {
        // A null owner reads the static field.
        clockDice = field(null, GameUtil.class, "random");
        setField(GameUtil.class, "random", dice);
    }

    @After
    public void restoreDice() throws Exception {
        // Runs after every test, even one that fails, so later tests see the original generator
        // again.
        setField(GameUtil.class, "random", clockDice);
    }

    @Test
    public void randomEncounterIsFoughtWithMovesJumpsAndCombos() throws Exception {
        newGame();
        play.travel(23);
        // The area's enemy setting checked here matches the fight that follows: 1 before this mode
        // 1 encounter, 2 before the arena duel, 3 in a wave area.
        assertEquals(1, game.enemies.frames[game.phase][1][0]);
        encounter();
        assertEquals(1, game.mode);
        assertEquals(0, game.difficulty);
        int count = battle.activeActorCount;
        // A random encounter spawns one or two enemies.
        assertTrue(count == 1 || count == 2);
        // rowOf picks the row matching each enemy's kind, direction and variant. Columns 5 and 6
        // are copied as is, while health is column 8 scaled by 120 percent with integer division:
        // a base of 55 gives 55 * 120 / 100 = 66.
        short[][] rows = GameUtil.readShortTable4D("/fightmap/mapEnemyInfo.thumb")[0][0];
        for (int i = 0; i < count; i++) {
            Enemy e = battle.actors[i];
            short[] row = rowOf(rows, e);
            assertEquals(row[5], e.attackPower);
            assertEquals(row[6], e.defense);
            assertEquals(row[8] * 120 / 100, e.maxHealth);
            assertEquals(e.maxHealth, e.health);
            // Every enemy spawns to the right of the player.
            assertTrue(e.originX > battle.player.originX);
        }
        untilFight();
        assertTrue("the opening turns the player to the enemies", battle.player.mirrored);
        assertTrue(game.enemies.frozen);
        // The enemies act by their rules before the player does anything.
        int x = battle.actors[0].originX;
        boolean acted = false;
        for (int i = 0; i < 20; i++) {
            play.frames(1);
            acted |= battle.actors[0].state != 0 || battle.actors[0].originX != x;
        }
        assertTrue(acted);
        // A move, then a jump that lands.
        x = battle.player.originX;
        play.hold(Play.RIGHT, 4);
        assertTrue(battle.player.originX > x);
        untilIdle();
        play.press(Play.UP);
        // State 19 is the jump, entered on the press itself.
        assertEquals(19, battle.player.state);
        untilIdle();
        // Landing brings the player back to y 185, the same ground line the clone test spawns on.
        assertEquals(185, battle.player.originY);
        // Fire combos follow the hero level's step sequence; hits show numbers and sparks, and
        // the enemies are hurt, knocked up and fall.
        byte[] steps = battle.player.stepSequences[battle.stageTable[battle.stage][2]];
        StringBuffer attacks = new StringBuffer();
        boolean[] seen = new boolean[40];
        boolean numbers = false, sparks = false, hud = false;
        // Runs while difficulty is 2, the fight phase, capped at 900 frames so a stuck fight ends
        // the loop rather than hanging.
        for (int i = 0, last = 0; i < 900 && game.difficulty == 2; i++) {
            fightFrame(i);
            int state = battle.player.state;
            // Each attack state is recorded once, when it is entered, as a char; the attacks then
            // form a string that indexOf can search for a run of steps.
            if (state != last && (state == 13 || state == 14 || state == 17 || state >= 32 && state <= 34)) {
                attacks.append((char) state);
            }
            last = state;
            numbers |= active((int[][]) field(battle, ResourceLocator.class, "hitSparks"));
            sparks |= active((int[][]) field(battle, ResourceLocator.class, "damageNumbers"));
            for (int k = 0; k < count; k++) {
                // seen has 40 slots, so every enemy state must be below 40 or this throws.
                seen[battle.actors[k].state] = true;
            }
            // The HUD is painted and checked once only, on the first frame the focused enemy has
            // lost health.
            if (!hud && battle.actors[battle.focusIndex].health < battle.actors[battle.focusIndex].maxHealth) {
                play.paint("08-brawl");
                assertHud();
                hud = true;
            }
        }
        release();
        // Builds the three-step run as a string to look for among the recorded attacks.
        assertTrue(attacks.toString().indexOf(new String(new char[] {(char) steps[0], (char) steps[1], (char) steps[2]})) >= 0);
        assertTrue(numbers);
        assertTrue(sparks);
        assertTrue(hud);
        assertTrue("hurt", seen[3] || seen[4] || seen[5]);
        assertTrue("knocked up and falling", seen[6] && seen[7]);
        assertTrue("knocked out", seen[10] && seen[11]);
        for (int i = 0; i < count; i++) {
            assertTrue(battle.actors[i].defeated);
            assertEquals(0, battle.actors[i].health);
        }
        // Waits for screen state 30, the reward screen, allowing up to 40 frames.
        play.until(30, 40);
        assertEquals(30, game.screenState);
        assertFalse(game.enemies.frozen);
    }

    @Test
    public void versusDuelInTheArenaGrowsTheMastery() throws Exception {
        newGame();
        heroLevel(6);
        play.enterArea(25, 2);
        assertEquals(2, game.enemies.frames[game.phase][1][0]);
        encounter();
        assertEquals(2, game.mode);
        assertEquals(1, game.difficulty);
        assertEquals(1, battle.activeActorCount);
        Enemy enemy = battle.actors[0];
        assertEquals(GameUtil.readShortTable4D("/fightmap/mapEnemyInfo.thumb")[2][2][0][0], enemy.kind);
        assertEquals(200, enemy.stamina);
        // The duel narrows the camera bounds to 480 wide; the script-started fight's test shows
        // them back at 960 after returning.
        assertEquals(480, game.canvas.limitWidth);
        assertTrue(battle.skillActive);
        // The banners run at the start of the fight phase, the portrait loaded by the painter.
        for (int i = 0; i < 30 && game.difficulty != 2; i++) {
            play.frames(1);
        }
        play.frames(8);
        play.paint("08-versus-banners");
        assertNotNull(field(battle, ResourceLocator.class, "portraitImage"));
        // The banners end within 40 frames, and the portrait image is dropped with them.
        for (int i = 0; i < 40 && battle.skillActive; i++) {
            play.frames(1);
        }
        assertFalse(battle.skillActive);
        assertNull(field(battle, ResourceLocator.class, "portraitImage"));
        assertEquals(0, battle.comboLevels[0]);
        boolean hudShown = false;
        for (int i = 0; i < 900 && game.difficulty == 2; i++) {
            fightFrame(i);
            if (!hudShown && enemy.health < enemy.maxHealth) {
                hudShown = true;
                play.paint("08-versus");
                Widget hud = game.pefightUi;
                // Each bar is a label shifted left or right by its missing part. Player at 50 of
                // 100 health: 46 - 50 * 46 / 100 = 23, so label2 sits at -3 - 23 = -26.
                assertEquals(-3 - (46 - battle.player.health * 46 / battle.player.maxHealth), hud.getChild("label2").x);
                assertEquals(100 + (46 - enemy.health * 46 / enemy.maxHealth), hud.getChild("label6").x);
                // The stamina bar is 39 wide and starts from 110.
                assertEquals(110 + (39 - enemy.stamina * 39 / enemy.maxStamina), hud.getChild("label7").x);
                assertNotNull(field(hud.getChild("label12"), Widget.class, "icon"));
            }
        }
        release();
        assertTrue(hudShown);
        assertTrue(enemy.defeated);
        // Only the sure gold row rolls a drop; the first win's mastery bonus (the odds' last row) comes too.
        dice.roll = 99;
        play.until(30, 40);
        // The pin is lifted at once, so the rest of the test draws from the seeded sequence again.
        dice.roll = -1;
        assertEquals("a kind above 6 grows the mastery of the level", 1, battle.comboLevels[0]);
        short[][] odds = GameUtil.readShortTable4D("/odds.thumb")[2][2];
        assertEquals(2, game.eventList.length);
        // Two events: the gold, then the item from the last odds row.
        assertEquals(odds[odds.length - 1][1], game.eventList[1][0]);
    }

    @Test
    public void waveAreaHoldsItsFixedEnemiesAndTheBoss() throws Exception {
        newGame();
        play.enterArea(23, 4);
        assertEquals(3, game.enemies.frames[game.phase][1][0]);
        // Rows whose column 1 is 0 and column 2 is 4 belong to this area. They fill actors in
        // table order, each with its kind and start x.
        short[][] waves = (short[][]) field(battle, ResourceLocator.class, "waveTable");
        int n = 0;
        for (int i = 0; i < waves.length; i++) {
            if (waves[i][1] == 0 && waves[i][2] == 4) {
                Enemy e = battle.actors[n++];
                assertEquals(waves[i][0], e.kind);
                assertEquals(waves[i][3], e.originX);
                assertTrue(e.enabled);
            }
        }
        assertEquals(n, battle.activeActorCount);
        assertEquals(7, n);
        // Wave enemies keep column 8 as their health unscaled, unlike the 120 percent of a random
        // encounter.
        assertEquals(GameUtil.readShortTable4D("/fightmap/mapEnemyInfo.thumb")[0][4][0][8], battle.actors[0].maxHealth);
        assertNotNull("the boss of level 23 area 4", battle.bossActor);
        assertEquals(60, battle.bossActor.originX);
        // No encounter here; walking through, the traps strike by their rules.
        int hp = battle.player.health;
        // Cutting the countdown would start an encounter at once, so a mode that stays 0 for all
        // 80 frames shows the area has none.
        battle.nextAttackTimer = 0;
        KeyState.onKeyPressed(Play.RIGHT);
        for (int i = 0; i < 80; i++) {
            play.frames(1);
            assertEquals(0, game.mode);
        }
        KeyState.onKeyReleased(Play.RIGHT);
        // Only the traps hurt the player here, and the walk carried the player past x 800.
        assertTrue(battle.player.health < hp);
        assertTrue(battle.player.originX > 800);
    }

    /**
     * Level 25: through the traps of its wave area to the boss room, where the duel starts on
     * arrival; the win's reward runs the area's opcode-20 block, which moves the story on and
     * leads back to floor 0.
     */
    @Test
    public void behindTheWaveAreaTheBossDuelEndsTheLevel() throws Exception {
        newGame();
        heroLevel(6);
        // Stands for level 24's way out and floor 0's next door, the way the story test walks
        // level 23's and the first door.
        game.chapter = 13;
        play.enterArea(25, 3);
        assertEquals(3, game.enemies.frames[game.phase][1][0]);
        // Up to three walks to x 920, since trap hits can stop a walk short.
        for (int i = 0; i < 3 && battle.player.originX < 920; i++) {
            play.walk(Play.RIGHT, 920);
        }
        play.takeExit();
        assertEquals(4, game.phase);
        // Presses fire whenever the canvas reports loaded, and otherwise steps a frame, until the
        // duel starts (mode leaves 0) or 60 rounds pass.
        for (int i = 0; i < 60 && game.mode == 0; i++) {
            if (play.canvas.loaded) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        assertEquals(2, game.mode);
        assertEquals(7, battle.actors[0].kind);
        // The duel's start moves the chapter from 13 to 14.
        assertEquals(14, game.chapter);
        fightUntilWon();
        play.until(30, 40);
        play.press(Play.FIRE);
        play.frames(2);
        assertTrue(play.canvas.loaded);
        play.story();
        // The reward block and the story that follows take the chapter to 16 and the hero to floor
        // 0.
        assertEquals(16, game.chapter);
        assertEquals(0, game.floor);
    }

    @Test
    public void scriptOpcode18StartsTheBattleItNames() throws Exception {
        newGame();
        play.enterArea(23, 1);
        // The script's opcode 18 starts the battle within 30 frames of entering the area.
        for (int i = 0; i < 30 && game.mode == 0; i++) {
            play.frames(1);
        }
        // e23 area 1: [18, kind 2, dir 0, variant 0, mode 1, x 300]
        assertEquals(1, game.mode);
        assertEquals(2, game.difficulty);
        assertEquals(1, battle.activeActorCount);
        assertEquals(2, battle.actors[0].kind);
        assertEquals(300, battle.actors[0].originX);
        assertEquals(480, game.canvas.limitWidth);
        assertFalse(battle.skipSpawnRoll);
        assertEquals("the fight moves the story on, so it runs once", 4, game.chapter);
        fightUntilWon();
        play.until(30, 40);
        play.press(Play.FIRE);
        // Fire on the reward screen leads to screen state 8; two frames later the map is back,
        // with mode 0 and the 960-wide bounds.
        assertEquals(8, game.screenState);
        play.frames(2);
        assertEquals(0, game.mode);
        assertEquals(960, game.canvas.limitWidth);
    }

    /**
     * The story by play from the camp: the cave of level 23 with its fight and its way out, the
     * chief on floor 2, then floor 0's east door into level 24, whose waypoint opens its node.
     */
    @Test
    public void theStoryLeadsFromLevel23IntoLevel24() throws Exception {
        newGame();
        play.throughTheCampsEastDoor();
        play.settleArea();
        play.waitPopup();
        play.walk(Play.RIGHT, 920);
        play.takeExit();
        for (int i = 0; i < 30 && game.mode == 0; i++) {
            play.frames(1);
        }
        fightUntilWon();
        play.until(30, 40);
        play.press(Play.FIRE);
        assertEquals(4, game.chapter);
        // Each exit moves the phase on by one, so area 2 through area 5 are reached in turn.
        for (int area = 2; area <= 5; area++) {
            // Area 4's traps strike on the way and slow the walk.
            for (int i = 0; i < 3 && battle.player.originX < 920; i++) {
                play.walk(Play.RIGHT, 920);
            }
            play.takeExit();
            assertEquals(area, game.phase);
        }
        // The way out: a line, then the camp.
        play.frames(1);
        assertTrue(play.canvas.loaded);
        play.story();
        play.frames(20);
        // The way out leads to floor 21 before the walk to the camp.
        assertEquals(21, game.floor);
        play.hold(Play.LEFT, 4);
        play.hold(Play.UP, 20);
        play.settle();
        assertEquals(0, game.floor);
        // Floor 0's east door (7,2) stays shut until the chief has spoken.
        play.hold(Play.UP, 16);
        play.hold(Play.RIGHT, 5);
        // The canvas reports loaded and no transition starts after walking into the door, which
        // shows the door stays shut before the chief's talk.
        assertTrue(play.canvas.loaded);
        assertFalse(game.transition);
        play.press(Play.FIRE);
        play.hold(Play.DOWN, 6);
        play.hold(Play.LEFT, 25);
        play.settle();
        assertEquals(2, game.floor);
        play.hold(Play.LEFT, 10);
        // Rank 9 is checked on floor 2, before the two fire presses that start the chief's story.
        assertEquals(9, game.rank);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.story();
        assertEquals(12, game.chapter);
        play.hold(Play.RIGHT, 20);
        play.settle();
        assertEquals(0, game.floor);
        play.hold(Play.UP, 6);
        play.hold(Play.RIGHT, 20);
        play.settleArea();
        assertEquals(24, game.level);
        assertEquals(0, game.phase);
        assertEquals(120, battle.player.originX);
        play.frames(2);
        assertEquals(7, game.popupType);
        // Arriving at level 24 marks its node's cell with state 1.
        assertEquals(1, battle.cellStates[battle.findNodeIndex((byte) 24)]);
    }

    @Test
    public void rewardsAreRolledFromTheOddsAndFireTakesThemAll() throws Exception {
        newGame();
        play.travel(23);
        // Every roll 0: the odds rows give gold, a potion and a gem.
        winWithEveryRollZero();
        short[][] odds = GameUtil.readShortTable4D("/odds.thumb")[0][0];
        assertEquals(3, game.eventList.length);
        assertEquals(24, odds[0][1]);
        // Gold is 3/5 of the row's amount, plus playerStats[6] percent of that. With an amount of
        // 100 and a stat of 10: 60 + 60 * 10 / 100 = 66.
        assertEquals(odds[0][2] * 3 / 5 + odds[0][2] * 3 / 5 * battle.playerStats[6] / 100, game.eventList[0][1]);
        assertEquals(odds[1][1], game.eventList[1][0]);
        assertEquals(odds[2][1], game.eventList[2][0]);
        assertFalse(game.showHelp);
        play.paint("30-rewards");
        int gold = game.gold;
        int items = game.inventory.size;
        play.press(Play.RIGHT_SOFT);
        // With room left in the bag, the right soft key does nothing and the reward screen stays.
        assertEquals("the gold-only key needs a full bag", 30, game.screenState);
        play.press(Play.FIRE);
        assertEquals(8, game.screenState);
        assertEquals(gold + game.eventList[0][1], game.gold);
        // Fire takes everything: the gold is added and the two items are appended in odds-row
        // order, each Zone's left holding the rolled id.
        assertEquals(items + 2, game.inventory.size);
        assertEquals(odds[1][1], ((Zone) game.inventory.get(items)).left);
        assertEquals(odds[2][1], ((Zone) game.inventory.get(items + 1)).left);
        assertEquals(0, game.mode);
        assertEquals("kinds up to 6 leave the mastery", 0, battle.comboLevels[0]);
    }

    @Test
    public void aFullBagSendsFireToSortingAndTheRightSoftKeyTakesOnlyTheGold() throws Exception {
        newGame();
        play.travel(23);
        // Stands for buying potions until the bag is full.
        while (game.inventory.remainingCapacity() > 0) {
            Zone potion = new Zone();
            potion.left = 20;
            game.inventory.add(potion);
        }
        winWithEveryRollZero();
        assertEquals(3, game.dropCount);
        assertTrue(game.showHelp);
        // The full bag turns on the help panel, whose label29 gets an icon.
        assertNotNull(field(game.helpUi.getChild("label29"), Widget.class, "icon"));
        play.press(Play.FIRE);
        // With a full bag, fire opens the sorting screen (state 17) instead of taking the items.
        assertEquals(17, game.screenState);
        play.paint("17-sorting");
        // Discarding the first item (the life gem) leaves room for one item, not the two rolled.
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(39, game.inventory.size);
        play.waitPopup();
        play.press(Play.RIGHT_SOFT);
        assertEquals(30, game.screenState);
        assertTrue(game.showHelp);
        int gold = game.gold;
        play.press(Play.RIGHT_SOFT);
        assertEquals(8, game.screenState);
        // The right soft key adds only the gold; the bag keeps its size.
        assertEquals(gold + game.eventList[0][1], game.gold);
        assertEquals(39, game.inventory.size);
    }

    @Test
    public void specialMovesNeedStaminaAndHeroLevel() throws Exception {
        newGame();
        heroLevel(2);
        play.travel(26);
        encounter();
        untilFight();
        special('7', 59);
        // 59 stamina is one short of the 60 that '7' costs.
        assertFalse(battle.player.state == 28);
        special('8', 60);
        assertFalse("'8' needs hero level 3", battle.player.state == 27);
        special('7', 60);
        assertEquals(28, battle.player.state);
        // From dungeon stage 3 the move costs all 60, leaving 0.
        assertEquals("stamina cost from dungeon stage 3 on", 0, battle.player.stamina);
        heroLevel(3);
        special('8', 60);
        assertEquals(27, battle.player.state);
        assertEquals(0, battle.player.stamina);
        heroLevel(5);
        special('9', 100);
        assertFalse("'9' needs hero level 6", battle.player.state == 29);
        heroLevel(6);
        special('9', 99);
        assertFalse(battle.player.state == 29);
        special('9', 100);
        assertEquals(29, battle.player.state);
        assertEquals(0, battle.player.stamina);
        // The specials are tried during the fight, and the fight phase is still running after all
        // of them.
        assertEquals(2, game.difficulty);
    }

    @Test
    public void defeatReturnsToTheTownOfTheDungeon() throws Exception {
        newGame();
        play.travel(23);
        encounter();
        untilFight();
        // Stands for the hits of a losing fight: the next one ends it.
        battle.player.health = 1;
        for (int i = 0; i < 400 && !battle.player.defeated; i++) {
            play.frames(1);
        }
        assertTrue(battle.player.defeated);
        // Defeat passes through screen state 7, whose next state is 8, then on to state 6.
        play.until(7, 40);
        assertEquals(8, game.nextState);
        play.until(6, 40);
        assertEquals(0, game.level);
        assertEquals(0, game.floor);
        // Defeat brings the player back at 30 percent health, 60 of a 200 maximum, and refills
        // stamina.
        assertEquals(battle.player.maxHealth * 30 / 100, battle.player.health);
        assertEquals(battle.player.maxStamina, battle.player.stamina);
        assertFalse(game.enemies.frozen);
    }

    @Test
    public void quickPotionHealsOnlyBelowFullHealth() throws Exception {
        newGame();
        play.travel(23);
        encounter();
        untilFight();
        // playerStats[3] is the full health that the potion is measured against.
        int max = battle.playerStats[3];
        play.press('#');
        assertEquals("full health keeps the potions", 3, game.inventory.size);
        // Stands for the hits taken.
        battle.player.health = (short) (max / 2);
        play.press('#');
        // A potion heals 20 percent of the maximum: at 100 max, 50 becomes 70.
        assertEquals(max / 2 + max * 20 / 100, battle.player.health);
        assertEquals(2, game.inventory.size);
        assertEquals("the gem before the potions stays", 3, ((Zone) game.inventory.get(0)).left);
        battle.player.health = (short) (max - 1);
        play.press('#');
        // From one below full the heal stops at the maximum.
        assertEquals(max, battle.player.health);
        assertEquals(1, game.inventory.size);
    }

    @Test
    public void enemyChainsRunToTheirLastActionAndHitsWithoutASequenceLetGo() throws Exception {
        // A game taken only to the title, with no camp story, is enough for these unit checks.
        game = new Play().toTitle(false).game;
        Enemy enemy = new Enemy(game);
        // Seven actions are queued; six advances bring the last, 27, to the front.
        enemy.body.playAction(new int[]{13, 14, 17, 32, 33, 34, 27}, enemy);
        for (int i = 1; i < 7; i++) {
            enemy.body.advanceAction(enemy);
        }
        assertEquals("the last queued action comes to the front", 27, enemy.body.currentAction[0]);
        // A plain hit (hitStun 0) has no grab sequence, so the next frame lets the target go.
        ActorScene target = game.battle.player;
        enemy.hitStun = 0;
        target.isCharging = true;
        target.targetIndex = 0;
        // With hitStun 0, rendering the enemy clears the target's charging flag and sets its
        // target index to -1.
        enemy.render(target);
        assertFalse(target.isCharging);
        assertEquals(-1, target.targetIndex);
    }

    @Test
    public void clonesAndWavesKeepTheirOwnUnits() throws Exception {
        game = new Play().toTitle(false).game;
        UnitPool pool = new UnitPool();
        pool.game = game;
        pool.units = new Entity[2];
        for (int i = 0; i < 2; i++) {
            pool.units[i] = new Entity(game);
            // Frames sized 41 by 2 by 4, all zero, are enough for spawn and update to run.
            pool.units[i].frames = new short[41][2][4];
        }
        short[][] hitboxes = {{0, 0, 0}};
        pool.spawn((byte) 9, false, hitboxes, 100, 185, 0, true, (short) 0, (byte) 0);
        for (int i = 0; i < 3; i++) {
            pool.update();
        }
        // The second clone is spawned three updates after the first; five more updates end the
        // first while the second still moves.
        pool.spawn((byte) 9, false, hitboxes, 200, 185, 0, true, (short) 0, (byte) 0);
        for (int i = 0; i < 5; i++) {
            pool.update();
        }
        assertFalse("the older clone has ended", pool.units[0].isGrounded);
        assertFalse(pool.units[0].isMoving);
        assertTrue("the newer one still moves", pool.units[1].isMoving);
        // Scene 12's fourth area holds five fixed enemies, each once.
        game.battle.allocateWaveActors(12, 4);
        assertEquals(5, game.battle.activeActorCount);
    }

    /**
     * New game from the title through the town story to chapter 3: the elder's
     * yes, the door to floor 21 that resets the hero to level 0, and floor 21's opening scene.
     */
    private void newGame() throws Exception {
        play = new Play().toTitle(false).toCamp();
        game = play.game;
        battle = game.battle;
    }

    /** Walks right until the encounter starts; the countdown is cut to shorten the walk. */
    private void encounter() {
        // Zeroing the countdown and holding right starts the encounter within 30 frames; the key
        // is released whatever the outcome.
        battle.nextAttackTimer = 0;
        KeyState.onKeyPressed(Play.RIGHT);
        for (int i = 0; i < 30 && game.mode == 0; i++) {
            play.frames(1);
        }
        KeyState.onKeyReleased(Play.RIGHT);
    }

    private void untilFight() {
        // Waits up to 60 frames for the fight phase, then for the player to stand idle.
        for (int i = 0; i < 60 && game.difficulty != 2; i++) {
            play.frames(1);
        }
        assertEquals(2, game.difficulty);
        untilIdle();
    }

    private void untilIdle() {
        // Always steps one frame, then up to 60 more until the player's state is 0.
        play.frames(1);
        for (int i = 0; i < 60 && battle.player.state != 0; i++) {
            play.frames(1);
        }
    }

    /** A brawl fought and won, its rewards rolled with every throw 0, up to the reward screen. */
    private void winWithEveryRollZero() {
        encounter();
        untilFight();
        fightUntilWon();
        // The zero pin covers only the frames up to the reward screen, where the rewards are
        // rolled.
        dice.roll = 0;
        play.until(30, 40);
        dice.roll = -1;
    }

    private void fightUntilWon() {
        // Shares the 900-frame cap and fightFrame driving with the brawl test, then checks for a
        // win, difficulty 3.
        for (int i = 0; i < 900 && game.difficulty == 2; i++) {
            fightFrame(i);
        }
        release();
        assertFalse(battle.player.defeated);
        assertEquals(3, game.difficulty);
    }

    /** One frame of play: walk to the nearest standing enemy, then fire at it every other frame. */
    private void fightFrame(int i) {
        // 9999 stays when every enemy is defeated, which makes the key right. Within 45 pixels the
        // key is fire: player at 250 with an enemy at 300 gives dx 50 and right; at 280, dx 30 and
        // fire.
        int dx = 9999;
        for (int k = 0; k < battle.activeActorCount; k++) {
            int d = battle.actors[k].originX - battle.player.originX;
            if (!battle.actors[k].defeated && Math.abs(d) < Math.abs(dx)) {
                dx = d;
            }
        }
        int key = Math.abs(dx) <= 45 ? Play.FIRE : dx > 0 ? Play.RIGHT : Play.LEFT;
        // The held key is released whenever the wanted key changes, so at most one direction is
        // down and none while firing.
        if (held != 0 && key != held) {
            KeyState.onKeyReleased(held);
            held = 0;
        }
        if (key != Play.FIRE) {
            if (held == 0) {
                KeyState.onKeyPressed(key);
                held = key;
            }
            play.frames(1);
        } else if (i % 2 == 0) {
            play.press(Play.FIRE);
        } else {
            play.frames(1);
        }
    }

    private void release() {
        if (held != 0) {
            KeyState.onKeyReleased(held);
            held = 0;
        }
    }

    /**
     * What a level-up with the trainer's gems does to the hero (GameState.updateLevelUp); shortens
     * the levelling.
     */
    private void heroLevel(int level) {
        // The stage is set first, so the loads and the stat recalculation that follow see the new
        // level.
        battle.stage = (byte) level;
        battle.player.loadImages();
        battle.player.loadHitboxes(level);
        battle.player.loadFrameStats(level);
        // The freshly loaded hitbox frames become the player's current hitboxes.
        battle.player.hitboxes = battle.player.hitboxFrames;
        battle.recalcPlayerStats();
        battle.refillPlayerGauges();
    }

    /**
     * Presses a special key from idle, turned away from the enemies so the fight goes on, with the
     * stamina given (set to shorten the hits that fill it).
     */
    private void special(int key, int stamina) {
        // Pressing left turns the player away from the enemies, then waits for idle so the special
        // starts from state 0.
        play.press(Play.LEFT);
        untilIdle();
        battle.player.stamina = (short) stamina;
        play.press(key);
    }

    /** The HUD's bars follow the player's health and stamina and the focused enemy's health. */
    private void assertHud() {
        ActorScene p = battle.player;
        Enemy e = battle.actors[battle.focusIndex];
        // The player's health bar is 79 wide from 26. Stamina uses << 6, i.e. times 64: 30 of 60
        // gives 32, so x = 23 - (64 - 32) = -9. The enemy's bar is 27 wide from 130.
        assertEquals(26 - (79 - p.health * 79 / p.maxHealth), game.pfightUi.getChild("label1").x);
        assertEquals(23 - (64 - (p.stamina << 6) / p.maxStamina), game.pfightUi.getChild("label4").x);
        assertEquals(130 + (27 - e.health * 27 / e.maxHealth), game.efightUi.getChild("label2").x);
    }

    private static short[] rowOf(short[][] rows, Enemy e) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == e.kind && rows[i][1] == e.direction && rows[i][2] == e.variant) {
                return rows[i];
            }
        }
        // fail throws, so the null return after it is never reached.
        fail("no mapEnemyInfo row for kind " + e.kind);
        return null;
    }

    /**
     * A slot counts as in use when its first entry is not 0; an empty array gives false.
     */
    private static boolean active(int[][] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] != 0) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // setAccessible lets reflection read private fields; a null owner reads a static one.
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The null owner means only static fields can be set this way.
        f.set(null, value);
    }
}
