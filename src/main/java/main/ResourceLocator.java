/*
 * Runs the battle side of the game on top of a shared GameState world. It keeps the player's
 * derived stats, loads the current stage's enemy sprites and tables, and spawns enemies either
 * from the fixed waveTable or at random from mapEnemyInfo. Each frame it drives the player,
 * enemies, their AI queues, collisions, camera and a phase machine stored in game.difficulty. It
 * also draws the HUD, hit numbers, effects and the world map. A second constructor runs a splash
 * screen: it decrypts a bundled resource with RC4 keyed by a SHA-1-style digest, shows the image
 * for a fixed time, then raises licenseLevel, which gates the static helpers nowMillis,
 * openResource and currentDisplayable.
 */
package main;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLocator extends Canvas implements Runnable
{
  /**
   * Shared world state (stage, level, camera, host renderer, UI panels, inventory). Almost every
   * method here reads or writes it, so it must be set before any of them run.
   */
  GameState game;
  /**
   * The controlled character. It is built in the battle constructor and added last to actorQueue
   * by both spawn methods.
   */
  ActorScene player;
  /**
   * Enemy slots, sized by allocateActors or allocateWaveActors. Only the first activeActorCount
   * entries are updated and drawn; the rest are kept for reuse.
   */
  Enemy[] actors;

  /**
   * Row index into stageTable for the player's base stats. Starts at 10, the last row.
   */
  byte stage;

  int experience;

  /**
   * Eight derived stats written by recalcPlayerStats. Index 3 becomes maxHealth, index 5 lowers
   * the random encounter chance in update, and index 7 adds to the stamina gained per hit by kind
   * 18.
   */
  short[] playerStats;
  /**
   * Extra bonuses outside the percentage formula: index 2 adds to max health and index 3 adds to
   * max stamina.
   */
  int[] bonusStats;

  int[][] battleQueues;

  /**
   * Twelve bonus inputs: 0 to 3 are flat additions to the first four stats, 4 to 7 are copied
   * straight into playerStats, and 8 to 11 are percentage boosts applied after the flat part.
   */
  int[] statBonus;

  /**
   * Mastery level per entry, indexed by game.level - 25. It is capped at 15 in battle
   * phase 3 and adds attack and defense to spawned enemies of kind above 6.
   */
  byte[] comboLevels;

  // 各等級的主角屬性
  short[][] stageTable;

  // 敵人的行為權重表
  private short[][][] behaviorTable;

  /**
   * Indexed by enemy kind. The value is copied into recoverFrames at spawn.
   */
  private byte[] actorKind;

  /**
   * Indexed by enemy kind. The value is passed as the row count to readShortRows when the
   * kind's .mou table is read, so it must match that file.
   */
  private short[] hpTable;
  /**
   * Indexed by enemy kind. The value is the first argument to readPairedShortTable for the kind's
   * .fl/.frm pair, so it must match those files.
   */
  private short[] defTable;

  /**
   * Motion tables per enemy kind, read from actions.thumb. moveTable[state] has one entry per
   * frame, and update compares startIndex against its length to detect the end of an action.
   */
  private byte[][][][] actionFrames;
  /**
   * Per kind and state; entry [state][0] is the state entered when an action finishes with empty
   * queues.
   */
  private byte[][][] nextActions;
  /**
   * Rows of {kind, variant} for the loaded stage. Row k lines up with moveData[k], frameData[k],
   * actorImages[k] and headImages[k], and spawn code finds a kind's assets by scanning this array.
   */
  private byte[][] waveLayout;
  /**
   * The current level's enemy rows: [0] kind, [1] direction, [2] variant, [3] clone count, [4]
   * movement flag, [5] attack, [6] defense, [7] crit rate, [8] health.
   */
  private short[][] mapEnemyInfo;
  private short[][][] moveData;
  private short[][][][] frameData;
  private Image[][] actorImages;
  private Image[] headImages;

  /**
   * Set when the encounter roll in update succeeds. While true, update spawns an encounter as soon
   * as the player is in a valid spot.
   */
  boolean autoPlay;
  /**
   * Frames left before the next encounter roll. It only counts down while the player is in state
   * 1, 19 or 24.
   */
  byte nextAttackTimer;
  /**
   * Step of the mode 1 opening sequence in battle phase 0; -1 means it is still waiting out
   * stepDelay.
   */
  private byte turnStep;
  private byte stepDelay;
  /**
   * Frame counter for drawSkillIntro. It is set to 60 or 30 when a skill intro starts and counts
   * down to 0.
   */
  private byte countdown;
  // 0:種類，1:場景，2:出現順序，3:x，4:y，5:方向
  private short[][] waveTable;
  /**
   * Display-only enemies built by buildActorGallery, one per waveLayout row.
   */
  private Enemy[] allyActors;

  /**
   * Number of live entries in actors that update, drawing and the defeat check iterate over.
   */
  int activeActorCount;

  /**
   * With allyLevel and allyStartHp, these values are used as kind, direction and variant of the
   * single enemy spawned when skipSpawnRoll is set.
   */
  byte allyKind;
  byte allyLevel;
  byte allyStartHp;

  /**
   * Draw list holding the spawned enemies and then the player. It is rebuilt on each spawn and
   * reordered by priority at the end of update.
   */
  unnamed.ObjectList actorQueue;
  /**
   * One frame counter shared by all battle phases. Each phase resets it to 0 before switching, so
   * a phase always starts counting from zero.
   */
  private byte phaseCounter;
  /**
   * True while the versus-mode intro (portrait and skill banners) plays. Enemy AI is suppressed
   * during it.
   */
  boolean skillActive;
  private Image portraitImage;
  private Image skillImage;
  private int[][] shakePoints;
  /**
   * Horizontal position of the portrait banner; scrollY is the skill banner's. Both are animated
   * by battle phase 2 and reset to 0 and 176.
   */
  private int scrollX;
  private int scrollY;
  private int scrollStep;
  /**
   * Offset passed as the last draw argument for the player and versus panels; it starts at -59.
   */
  int hudX;
  /**
   * Offset of the map-battle enemy panel. It is 0 when an encounter starts and -23 once all
   * enemies are down.
   */
  int panelY;
  boolean strikeReady;
  /**
   * Index of the enemy shown in the HUD. It is taken from actors[0].timer, which
   * spawnRandomEncounter sets to the slot index 0.
   */
  byte focusIndex;
  /**
   * Head portrait per enemy slot, filled by spawnRandomEncounter from headImages.
   */
  private Image[] actorIcons;
  int strikeFrame;

  Entity ally;
  Entity bossActor;

  /**
   * Row counts of /ally/N.mou indexed by ally kind; entry 2 is used for bossActor.
   */
  private byte[] allyMouIndex;
  /**
   * Row counts for the /ally/N.fl and .frm pair, with the same indexing as allyMouIndex.
   */
  private byte[] allyFlIndex;
  /**
   * Motion tables for allies; each state is a list of one-element frame entries.
   */
  private byte[][][][] allyActionTable;
  private byte[][] allyNextActions;
  /**
   * True after createAlly builds an ally; update then ticks ally each frame.
   */
  boolean allyActive;

  private Image[] effectImages;
  private short[][] effectModules;
  private short[][][] effectFrames;
  private byte[][] effectSequence;
  // [0]:開關 [1]:種類 [2]:x [3]:y [4]:方向 [5]:次序
  private int[][] damageNumbers;

  // [0]:種類 [1]:x [2]:y [3]:步驟 [4]:數值
  private int[][] hitSparks;

  /**
   * Number strips and marks: 0 and 1 for the combo counter, 2 and 3 for damage digits, 4 and 5 for
   * critical-hit marks.
   */
  private Image[] numberImages;

  /**
   * Modules as {image index, x, y, width, height} into iconImages. They are used by drawBodyMoves
   * through drawFrame.
   */
  private short[][] spriteRects;
  /**
   * Frames for drawBodyMoves; each part is {module, transform, dx, dy}.
   */
  short[][][] bodyMoves;
  short[][][] specialMoves;

  private Image[] iconImages;
  /**
   * Cloud sprites; only index 1 is drawn, by drawClouds.
   */
  Image[] cloudImages;
  int[][] cloudPositions;

  // [0]:開關 [1]:種類 [2]:次序 [3]:循環 [4]:x [5]:y [6]:步驟 [7]:方向
  private int[][] phizEffects;
  /**
   * Per phiz type, image lists loaded by loadPhizResources.
   */
  private Image[][] phizImages;
  private short[][][] phizModules;
  /**
   * Per type, frames of parts {module, transform, dx, dy} for drawFrame.
   */
  private short[][][][] phizFrames;
  /**
   * Indexed [type][sequence][step][0] to give the frame id shown at each step.
   */
  private byte[][][][] phizSequences;

  /**
   * When set, spawnRandomEncounter spawns exactly one enemy from allyKind, allyLevel and
   * allyStartHp, and update skips map movement and the encounter countdown.
   */
  boolean skipSpawnRoll;
  /**
   * Frames left for the current grab, release or hide action. updateGrab and updateHide count it
   * down; updateRelease zeroes it.
   */
  byte grabTimer;
  byte grabPhase;
  /**
   * Index into script.entities of the entity moved by updateGrab, updateRelease and
   * updateHide.
   */
  byte grabTarget;
  short grabDx;
  short grabDy;
  boolean grabbing;
  boolean releasing;
  boolean shown;
  boolean hideActive;

  /**
   * Set elsewhere; when a one-shot phiz effect ends, advancePhizEffects clears it and resumes the
   * menu controller.
   */
  public boolean paused;

  /**
   * State per map node, indexed by findNodeIndex. Nodes with value above 0 draw in the active
   * colour; update turns 0, or -2 from chapter 56 on, into 1 when the player reaches an ally of
   * kind 0.
   */
  int[] cellStates;
  /**
   * Indexed by game.chapter; gives the node to mark with a blinking icon, or -1 for none.
   */
  private int[] targetSlots;
  /**
   * Number of map nodes shown, set from the chapter thresholds in updateUnlockedCount.
   */
  byte unlockedCount;
  byte selectedIndex;
  /**
   * Set by findMapNode when the selection falls in the 17 to 22 zone range; drawWorldMap then
   * places the cursor from zoneBounds.
   */
  private boolean inSpecialZone;
  /**
   * Indexed [chapter][field][zone]: fields 0 to 3 are left, top, right and bottom bounds, and 4
   * and 5 are the cursor position.
   */
  short[][][] zoneBounds;
  /**
   * Rows: 0 and 1 are node x and y, 2 is the node id matched against game.level, and 3 and
   * 4 are the start and end node of each connecting line.
   */
  short[][] mapNodes;
  Image[] mapIcons;

  /**
   * Twenty entries filled by loadImages with decimal strings. paint then transforms one per frame
   * with decodeString, and the verify methods hash them.
   */
  private static String[] strings;
  /**
   * Raw bytes of /_bb read in the static block. loadImages replaces them with the decrypted
   * payload and then drops them.
   */
  private static byte[] data;
  private int stringIndex = 0;
  /**
   * Frame period of the splash loop in milliseconds.
   */
  private int loadCounter;
  /**
   * Total splash time. With a 64 ms period, 2048 gives 32 shown frames before run leaves its loop.
   */
  private long frameBudgetMs;
  private static long elapsedMs;
  private static MIDlet midlet;
  private Image splashImage;
  /**
   * Required first byte of the blob given to decryptData.
   */
  private byte magicByte = 2;
  /**
   * RC4 permutation. It is filled by rc4Init, and rc4I and rc4J keep the stream position between
   * rc4Crypt calls.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * md5A to md5E are the five 32-bit chaining words of the SHA-1-style compression in
   * processBlock; md5Length counts processed bits.
   */
  private int md5A;
  private int md5B;
  private int md5C;
  private int md5D;
  private int md5E;
  private long md5Length;
  private int md5BufferLength;
  private byte[] md5Buffer;
  private int[] md5Words;
  /**
   * Stays 0 until run finishes its splash loop. Below 1, nowMillis returns 0, openResource returns
   * null, currentDisplayable returns null, and paint draws the splash.
   */
  private static int licenseLevel;
  /**
   * These constants are compared by the verify methods against hashString of the matching strings
   * entry minus elapsedMs; only entries 0, 1, 3 and 19 have such a method here.
   */
  private static int checkValue0 = -1724573912;
  private static long checkValue1 = 1402502940;
  private static int checkValue2 = 456141970;
  private static long checkValue3 = 466683098;
  private static int checkValue4 = 2000126592;
  private static long checkValue5 = -624049017;
  private static int checkValue6 = 163930757;
  private static long checkValue7 = -1464659359;
  private static int checkValue8 = 1294978629;
  private static long checkValue9 = -314904471;
  private static int checkValue10 = -675789054;
  private static long checkValue11 = 1331572579;
  private static int checkValue12 = 1779230842;
  private static long checkValue13 = 1333439271;
  private static int checkValue14 = -1065091951;
  private static long checkValue15 = -126577053;
  private static int checkValue16 = -1923128348;
  private static long checkValue17 = -353283240;
  private static int checkValue18 = -1757983097;
  private static long checkValue19 = 176564591;

  /**
   * Runs once when the class loads: sizes the string table and the 1925-byte data buffer, then
   * fills data from the /_bb resource. Any failure is swallowed, leaving the buffer as allocated.
   */
  static
  {
    strings = new String[20];
    data = new byte[1925];
    licenseLevel = 0;
    byte[] buffer = new byte[1925];
    try
    {
      InputStream in = "".getClass().getResourceAsStream("/_bb");
      in.read(data);
      in.close();
    }
    catch(Exception _ex) { }
  }

  /**
   * Battle constructor. It fills the static tables, loads the action tables, and builds the player
   * last, because ActorScene needs the world reference assigned just before it.
   */
  public ResourceLocator(GameState world) {
    stage = 10;
    playerStats = new short[8];
    bonusStats = new int[4];
    battleQueues = new int[7][];
    statBonus = new int[12];
    comboLevels = new byte[15];

    // Base stats per level row: column 3 feeds playerStats[0], 4 feeds [1], 5 feeds [2], 6 is the
    // base max health and 7 the base max stamina. The other columns are not read in this class.
    stageTable = new short[][]
    {
      {0,0,0,30,20,5,300,100,1,2,1,0,0},
      {1,0,0,40,25,6,310,110,1,2,1,0,0},
      {2,0,1,50,45,7,320,120,1,7,2,1,1},
      {3,0,2,75,70,9,340,140,3,7,3,1,2},
      {4,0,3,125,130,11,360,160,3,7,4,1,3},
      {5,1,4,200,195,13,380,180,15,8,4,2,4},
      {6,1,5,300,295,15,400,200,15,8,4,3,5},
      {6,2,6,450,420,15,420,220,15,8,4,3,5},
      {6,2,6,650,560,15,440,240,15,8,4,3,5},
      {6,2,6,850,720,15,460,260,15,8,4,3,5},
      {6,2,6,1000,820,15,480,280,15,8,4,3,5},
    };

    // Passed whole to Enemy.setBehavior for every spawned enemy. It has fifteen rows, and
    // buildActorGallery only calls setBehavior for kinds below 15. Some inner entries are empty
    // arrays.
    behaviorTable = new short[][][]
    {
      {{100, 0, 0, 2, 0 },{0, 0, 0, -1, 0}},
      {{100, 0, 0, 2, 0 },{0, 0, 0, -1, 0}},
      {{100, 0, 6, -1, 0}},
      {{100, 0, 6, -1, 1}},
      {{100, 0, 0, -1, 0}},
      {{80, 0, 0, -1, 1},{100, 2, 3, -1, 1}},
      {{80, 2, 3, -1, 0},{20, 1, 3, -1, 0},{120, 2, 0, -1, 0}},
      {{80, 0, 0, -1, 0},{100, 2, 0, -1, 0},new short[0],{100, 0, 3, -1, 0},{20, 13, 1, -1, 0},{80, 14, 1, -1, 0},{70, 15, 6, -1, 1}},
      {{80, 2, 6, -1, 0},{110, 0, 0, 8, 0},{80, 1, 0, 10, 0},{100, 0, 0, 9, 0},{60, 1, 1, 11, 0},{70, 1, 1, 12, 1},{100, 0, 0, 13, 1}},
      {{80, 0, 0, -1, 0},{120, 2, 3, -1, 0},new short[0],{100, 0, 0, -1, 0},{200, 16, 3, -1, 1},{100, 17, 6, -1, 0},{20, 14, 1, -1, 0}},
      {{60, 0, 0, -1, 0},{70, 0, 3, -1, 0},{100, 2, 3, -1, 0},{100, 0, 0, -1, 0},{70, 11, 1, -1, 1},{120, 12, 0, -1, 0}},
      {{70, 1, 0, 5, 1},{80, 1, 1, 6, 1},{120, 0, 3, 7, 1}},
      {{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}},
      {{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}},
      {{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}},
    };

    actorKind = new byte[]
    {
      0,0,0,0,0,
      1,2,1,2,1,
      2,2,0,0,0,
    };

    // Row counts for the per-kind .mou files; for example, kind 12 reads 9 rows of 5 shorts from
    // /datas/12.mou.
    hpTable = new short[]
    {
      114, 114, 74, 103, 53, 76, 61, 106, 202, 155, 119, 40, 9, 4, 7, 10, 1, 3,
    };
    defTable = new short[]
    {
      46, 46, 13, 44, 38, 22, 30, 60, 68, 46, 77, 46, 6, 4, 6, 9, 1, 6,
    };

    // Both action tables are read once here, so kinds used by any stage must exist in these files.
    actionFrames = unnamed.GameUtil.readByteTable4D("/datas/actions.thumb");
    nextActions = unnamed.GameUtil.readByteTable3D("/datas/nextActions.thumb");
    autoPlay = false;

    // allocateWaveActors and spawnWave select rows where column 1 equals the scene and column 2
    // the appearance order; for example, scene 0, order 4 selects seven rows of kind 12.
    waveTable = new short[][]{{12, 0, 4, 830, 280, 0}, {12, 0, 4, 780, 280, 1}, {12, 0, 4, 630, 280, 0},
        {12, 0, 4, 580, 280, 2}, {12, 0, 4, 430, 280, 1}, {12, 0, 4, 380, 280, 2}, {12, 0, 4, 330, 280, 1},
        {12, 1, 3, 200, 280, 0}, {12, 1, 3, 350, 280, 0}, {12, 1, 3, 500, 280, 2}, {12, 1, 3, 650, 280, 1},
        {13, 2, 3, 350, 280, 2}, {13, 2, 3, 450, 280, 0}, {13, 2, 3, 550, 280, 0}, {13, 2, 5, 400, 280, 0},
        {13, 2, 5, 550, 280, 1}, {13, 2, 5, 600, 280, 2}, {13, 2, 5, 650, 280, 1}, {14, 3, 2, 200, 280, 1},
        {14, 3, 2, 250, 280, 0}, {14, 3, 2, 500, 280, 2}, {14, 3, 2, 550, 280, 0}, {14, 3, 4, 250, 280, 2},
        {14, 3, 4, 300, 280, 1}, {14, 3, 4, 600, 280, 1}, {14, 3, 4, 650, 280, 2}, {12, 4, 3, 250, 280, 1},
        {12, 4, 3, 300, 280, 0}, {12, 4, 3, 500, 280, 0}, {12, 4, 3, 550, 280, 2}, {12, 4, 7, 200, 280, 1},
        {12, 4, 7, 250, 280, 0}, {12, 4, 7, 300, 280, 2}, {12, 4, 7, 650, 280, 1}, {12, 4, 7, 700, 280, 0},
        {12, 4, 7, 750, 280, 2}, {12, 5, 3, 200, 280, 1}, {12, 5, 3, 250, 280, 0}, {12, 5, 3, 300, 280, 2},
        {12, 5, 3, 500, 280, 2}, {12, 5, 3, 550, 280, 0}, {12, 5, 3, 600, 280, 1}, {12, 5, 6, 250, 280, 1},
        {12, 5, 6, 300, 280, 0}, {12, 5, 6, 350, 280, 2}, {12, 5, 6, 600, 280, 1}, {12, 5, 6, 650, 280, 2},
        {12, 5, 6, 700, 280, 2}, {14, 6, 2, 200, 280, 0}, {14, 6, 2, 300, 280, 0}, {14, 6, 2, 400, 280, 0},
        {14, 6, 2, 600, 280, 0}, {14, 6, 2, 700, 280, 0}, {14, 6, 2, 800, 280, 0}, {14, 6, 7, 350, 280, 2},
        {14, 6, 7, 400, 280, 0}, {14, 6, 7, 650, 280, 1}, {14, 6, 7, 700, 280, 2}, {14, 6, 7, 750, 280, 1},
        {13, 7, 3, 350, 280, 1}, {13, 7, 3, 400, 280, 2}, {13, 7, 3, 450, 280, 2}, {13, 7, 6, 250, 280, 1},
        {13, 7, 6, 300, 280, 1}, {13, 7, 6, 350, 280, 0}, {13, 7, 6, 500, 280, 0}, {13, 7, 6, 550, 280, 2},
        {13, 7, 6, 600, 280, 1}, {12, 8, 2, 200, 280, 1}, {12, 8, 2, 250, 280, 0}, {12, 8, 2, 300, 280, 2},
        {12, 8, 2, 500, 280, 2}, {12, 8, 2, 550, 280, 0}, {12, 8, 2, 600, 280, 1}, {12, 8, 5, 200, 280, 0},
        {12, 8, 5, 250, 280, 1}, {12, 8, 5, 300, 280, 2}, {12, 8, 5, 600, 280, 1}, {12, 8, 5, 650, 280, 2},
        {12, 8, 5, 700, 280, 1}, {13, 9, 4, 750, 280, 1}, {13, 9, 4, 700, 280, 0}, {13, 9, 4, 650, 280, 2},
        {13, 9, 4, 500, 280, 1}, {13, 9, 4, 450, 280, 2}, {13, 9, 4, 400, 280, 1}, {13, 9, 8, 700, 280, 1},
        {13, 9, 8, 650, 280, 2}, {13, 9, 8, 500, 280, 2}, {13, 9, 8, 450, 280, 1}, {14, 10, 3, 200, 280, 0},
        {14, 10, 3, 300, 280, 0}, {14, 10, 3, 400, 280, 0}, {14, 10, 3, 500, 280, 0}, {14, 10, 3, 600, 280, 0},
        {14, 10, 7, 250, 280, 2}, {14, 10, 7, 300, 280, 1}, {14, 10, 7, 350, 280, 1}, {14, 10, 7, 650, 280, 1},
        {14, 10, 7, 700, 280, 2}, {14, 10, 7, 750, 280, 1}, {12, 11, 5, 200, 280, 0}, {12, 11, 5, 250, 280, 0},
        {12, 11, 5, 300, 280, 1}, {12, 11, 5, 400, 280, 0}, {12, 11, 5, 450, 280, 0}, {12, 11, 9, 250, 280, 2},
        {12, 11, 9, 300, 280, 2}, {12, 11, 9, 350, 280, 0}, {12, 11, 9, 450, 280, 0}, {12, 11, 9, 500, 280, 1},
        {12, 11, 9, 550, 280, 1}, {14, 12, 4, 250, 280, 2}, {14, 12, 4, 300, 280, 1}, {14, 12, 4, 350, 280, 2},
        {14, 12, 4, 450, 280, 2}, {14, 12, 4, 500, 280, 1}, {14, 12, 5, 200, 280, 0}, {14, 12, 5, 250, 280, 1},
        {14, 12, 5, 350, 280, 1}, {14, 12, 5, 650, 280, 2}, {14, 12, 5, 700, 280, 2}, {14, 12, 5, 750, 280, 2},
        {12, 13, 4, 320, 280, 1}, {12, 13, 4, 270, 280, 1}, {12, 13, 4, 170, 280, 2}, {12, 13, 4, 120, 280, 0},
        {12, 13, 7, 150, 280, 0}, {12, 13, 7, 200, 280, 0}, {12, 13, 7, 250, 280, 1}, {12, 13, 7, 350, 280, 2},
        {12, 13, 7, 400, 280, 2}, {12, 13, 7, 450, 280, 0}, {13, 14, 4, 200, 280, 1}, {13, 14, 4, 250, 280, 2},
        {13, 14, 4, 300, 280, 1}, {13, 14, 4, 400, 280, 1}, {13, 14, 4, 450, 280, 1}, {13, 14, 4, 500, 280, 2},
        {13, 14, 4, 600, 280, 1}, {13, 14, 4, 650, 280, 1}, {12, 15, 3, 700, 280, 1}, {12, 15, 3, 650, 280, 2},
        {12, 15, 3, 600, 280, 1}, {12, 15, 3, 450, 280, 1}, {12, 15, 3, 400, 280, 1}, {12, 15, 3, 350, 280, 1},
        {12, 15, 2, 200, 280, 2}, {12, 15, 2, 250, 280, 2}, {12, 15, 2, 350, 280, 1}, {12, 15, 2, 400, 280, 1},
        {12, 15, 2, 600, 280, 2}, {12, 15, 2, 650, 280, 2}, {12, 15, 2, 700, 280, 2}, {12, 17, 4, 200, 280, 1},
        {12, 17, 4, 250, 280, 2}, {12, 17, 4, 300, 280, 1}, {12, 17, 4, 400, 280, 1}, {12, 17, 4, 450, 280, 2},
        {12, 17, 4, 500, 280, 1}, {12, 17, 7, 250, 280, 2}, {12, 17, 7, 300, 280, 2}, {12, 17, 7, 350, 280, 1},
        {12, 17, 7, 756, 280, 1}, {12, 17, 7, 806, 280, 1}, {12, 17, 7, 856, 280, 1}, {14, 18, 3, 250, 280, 1},
        {14, 18, 3, 300, 280, 2}, {14, 18, 3, 400, 280, 1}, {14, 18, 3, 450, 280, 1}, {14, 18, 8, 200, 280, 0},
        {14, 18, 8, 250, 280, 0}, {14, 18, 8, 350, 280, 1}, {14, 18, 8, 450, 280, 2}, {14, 18, 8, 500, 280, 1},
        {14, 18, 8, 550, 280, 2}, {13, 19, 5, 200, 280, 1}, {13, 19, 5, 250, 280, 2}, {13, 19, 5, 300, 280, 1},
        {13, 19, 5, 600, 280, 2}, {13, 19, 5, 650, 280, 1}, {13, 19, 5, 700, 280, 2}, {13, 19, 8, 200, 280, 1},
        {13, 19, 8, 250, 280, 1}, {13, 19, 8, 300, 280, 2}, {13, 19, 8, 600, 280, 2}, {13, 19, 8, 650, 280, 2},
        {13, 19, 8, 700, 280, 1}, {12, 20, 4, 200, 280, 1}, {12, 20, 4, 250, 280, 2}, {12, 20, 4, 300, 280, 1},
        {12, 20, 4, 400, 280, 1}, {12, 20, 4, 450, 280, 2}, {12, 20, 4, 500, 280, 1}, {12, 20, 8, 200, 280, 2},
        {12, 20, 8, 250, 280, 2}, {12, 20, 8, 300, 280, 1}, {12, 20, 8, 450, 280, 2}, {12, 20, 8, 500, 280, 1},
        {12, 20, 8, 550, 280, 1}};

    // These starting values match the reset in battle phase 2, so the intro always begins from the
    // same positions.
    scrollX = 0;
    scrollY = 176;
    hudX = -59;
    allyMouIndex = new byte[]{47, 4, 20};
    allyFlIndex = new byte[]{20, 6, 8};
    allyActionTable = new byte[][][][]{{{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15},
        {16}, {17}, {18}, {19}}}, {{{0}, {0}, {1}, {1}, {2}, {2}, {3}, {3}, {4}, {4}, {5}, {5}}},
        {{{0}, {0}, {1}, {1}, {2}, {2}, {6}, {6}, {3}, {3}, {4}, {4}, {5}, {5}, {7}, {7}}}};
    // A single row, so ally nextMoves[state][0] is only defined for state 0.
    allyNextActions = new byte[][]{{0, 0, 0}};
    // Frame ids per effect type. spawnEffect's first argument selects the row, and advanceEffects
    // steps through it once; for example, type 6 shows frames 12 to 16.
    effectSequence = new byte[][]{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13, 14, 15, 16}, {17, 18, 19, 20},
        {21, 22, 23, 24, 25}, {26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37}};
    // Ten damage-number slots of {type, x, y, step, value}; type 0 means free.
    hitSparks = new int[10][5];
    spriteRects = new short[][]{{0, 2, 2, 44, 19}, {0, 47, 3, 18, 8}, {0, 2, 21, 30, 25}, {0, 33, 21, 13, 13},
        {0, 33, 34, 4, 11}, {0, 37, 34, 7, 8}, {0, 37, 43, 5, 2}, {0, 44, 38, 4, 5}, {0, 48, 38, 4, 4},
        {0, 52, 40, 1, 2}, {0, 56, 42, 4, 2}, {0, 53, 37, 4, 4}, {0, 53, 30, 10, 7}, {0, 46, 31, 7, 7},
        {0, 46, 24, 14, 7}, {0, 1, 46, 22, 50}, {0, 42, 44, 24, 45}, {0, 69, 4, 67, 9}, {0, 124, 70, 22, 8},
        {0, 125, 78, 19, 9}, {0, 80, 69, 21, 18}, {0, 23, 54, 19, 44}, {0, 61, 34, 49, 10}, {0, 47, 13, 17, 11},
        {0, 80, 43, 93, 13}, {0, 161, 3, 40, 13}, {0, 202, 1, 32, 74}, {0, 101, 71, 21, 16},
        {0, 66, 48, 14, 39}, {0, 46, 87, 139, 17}, {0, 115, 104, 106, 21}, {0, 196, 75, 38, 30},
        {0, 173, 28, 29, 37}, {0, 160, 65, 16, 20}, {0, 80, 60, 68, 9}, {0, 65, 17, 134, 11},
        {0, 110, 28, 17, 14}, {0, 139, 4, 15, 13}, {0, 1, 104, 114, 21}, {0, 206, 22, 21, 38},
        {0, 202, 7, 30, 68}, {0, 69, 7, 46, 6}, {0, 70, 60, 10, 27}, {0, 176, 37, 19, 22}, {0, 4, 46, 19, 37},
        {0, 106, 60, 42, 7}, {0, 80, 62, 48, 7}, {0, 116, 28, 11, 7}, {0, 138, 11, 11, 7}, {0, 90, 17, 81, 11}};
    // Twelve frames that drawBodyMoves plays once for the player and for actors[0], one per call.
    bodyMoves = new short[][][]{{{35, 0, -67, -6}, {37, 0, 8, -19}, {36, 0, -20, 4}, {15, 6, 12, 27}, {15, 5, -13, -27},
        {28, 0, -17, -49}, {28, 3, 17, 48}, {17, 0, 78, -17}, {46, 0, -114, 7}},
        {{28, 0, -16, -45}, {28, 3, 16, 45}, {16, 0, -38, 43}, {38, 0, -81, 20}, {39, 0, 14, -83},
        {24, 0, 31, -15}, {29, 0, -37, 3}, {34, 0, -103, 4}, {49, 0, -42, -6}, {48, 0, 7, -13}, {47, 0, -16, 5}},
        {{25, 0, -22, -9}, {28, 0, -15, -41}, {28, 3, 14, 40}, {16, 0, -30, 23}, {40, 0, 9, -96},
        {30, 0, -45, 1}, {34, 3, 95, -2}, {34, 0, -90, 2}},
        {{42, 0, -13, -36}, {42, 3, 13, 35}, {26, 0, 4, -87}, {22, 0, -22, 1}, {32, 0, 43, -98},
        {33, 0, 30, -61}, {43, 3, -27, 65}, {15, 0, -25, 8}, {34, 0, -79, 1}, {34, 3, 82, -1}, {18, 0, -10, -5}},
        {{42, 0, -10, -28}, {42, 3, 11, 28}, {21, 0, 2, -49}, {31, 5, 50, -66}, {33, 3, -17, 45},
        {32, 3, -30, 82}, {44, 0, -21, 6}, {45, 0, -48, 0}, {45, 3, 49, -1}, {19, 0, -8, -4}},
        {{27, 0, -17, 0}, {20, 0, -5, -18}, {41, 7, 7, -5}, {41, 4, -6, 7}},
        {{13, 0, 0, 0}, {13, 5, 0, 0}, {13, 1, 0, 0}, {13, 3, 0, 0}},
        {{3, 0, -13, -13}, {3, 2, 13, -13}, {3, 3, 13, 13}, {3, 1, -13, 13}, {2, 0, -30, -43}, {2, 2, 30, -43},
        {2, 5, 43, -30}, {2, 4, -43, -30}, {2, 7, 43, 30}, {2, 1, -30, 43}, {2, 3, 30, 43}, {2, 6, -43, 30}},
        {{12, 2, -13, -17}, {12, 6, -18, -12}, {0, 5, 61, 0}, {23, 2, 0, -23}, {12, 4, 11, -30},
        {23, 0, 0, -23}, {23, 5, 23, 0}, {14, 0, 18, -8}, {23, 6, -23, 0}, {23, 7, 23, 0}, {5, 2, 10, 10},
        {23, 3, 0, 23}, {23, 1, 0, 23}, {23, 4, -23, 0}, {0, 0, 0, -61}, {0, 2, 0, -61}, {0, 1, 0, 61},
        {0, 3, 0, 61}, {0, 7, 61, 0}, {0, 4, -61, 0}, {0, 6, -61, 0}, {12, 3, 32, -13}, {4, 0, -3, 13},
        {12, 0, -18, 7}, {11, 0, 0, -4}, {10, 0, 2, 2}, {9, 0, -3, -1}, {6, 5, 1, -27}, {6, 0, -20, 1},
        {6, 0, 21, 2}, {8, 0, -9, 14}, {7, 0, -12, 13}, {8, 2, 12, 7}, {8, 1, 20, 14}, {7, 0, 9, -14},
        {7, 4, 12, -8}, {8, 0, 5, -17}, {14, 2, -11, -8}},
        {{1, 0, 2, -28}, {1, 2, -2, -28}, {1, 1, 2, 28}, {1, 5, 28, 2}, {1, 7, 28, -2}, {1, 4, -28, 2},
        {1, 6, -28, -2}, {1, 0, 12, -52}, {1, 2, -12, -51}, {1, 5, 52, 12}, {1, 7, 52, -12}, {1, 4, -52, 12},
        {1, 3, -12, 52}, {1, 1, 12, 52}, {1, 6, -52, -12}, {11, 0, 2, -6}, {9, 0, -4, -3}, {10, 0, 7, 6},
        {12, 2, -23, -16}, {5, 2, 12, 13}, {7, 2, -22, -25}, {8, 0, -18, 10}, {8, 0, 12, -22}, {8, 0, 13, -39},
        {8, 2, 20, 14}, {6, 5, -1, 22}, {6, 0, 20, -4}, {1, 3, -2, 28}},
        {{1, 0, 10, -43}, {1, 2, -10, -43}, {1, 5, 43, 10}, {1, 3, -10, 43}, {1, 4, -43, 10}, {1, 6, -43, -10},
        {1, 7, 43, -10}, {1, 1, 10, 43}, {12, 5, 20, 20}, {10, 0, -3, -11}, {6, 0, 24, -3}, {7, 6, -37, -16},
        {8, 2, -27, -32}, {9, 0, 14, -25}, {9, 0, -22, 17}, {9, 0, 19, -45}, {9, 0, 9, -7}, {9, 0, 24, 25},
        {6, 5, -5, 26}}, {{8, 6, -40, -19}, {7, 2, 20, 27}, {9, 0, -31, -33}, {9, 0, 16, -27}}};
    specialMoves = new short[][][]{{{15, -55}, {15, -55}, {20, -30}}, {{8, -31}, {-17, -27}},
        {{0, -24}, {0, -42}, {0, -31}}, {{6, -44}, {6, -44}}, new short[0][], new short[0][], new short[0][],
        new short[0][], new short[0][], new short[0][], new short[0][], {{-22, -36}, {-22, -36}, {15, -16}}};
    phizFrames = new short[][][][]{{{{12, 0, -5, -56}, {8, 0, 4, -53}}, {{12, 0, -5, -56}, {9, 0, 3, -54}},
        {{11, 0, -5, -56}, {1, 0, 19, -54}}, {{11, 0, -5, -56}, {1, 0, 19, -51}},
        {{11, 0, -5, -56}, {1, 0, 19, -48}}, {{10, 0, -5, -56}, {13, 0, -1, -46}, {4, 0, 15, -52}},
        {{10, 0, -5, -56}, {13, 0, -1, -46}, {2, 0, 13, -53}},
        {{10, 0, -5, -56}, {13, 0, -1, -46}, {3, 0, 13, -54}}, {{12, 0, -5, -56}, {5, 0, 4, -52}},
        {{12, 0, -5, -56}, {0, 0, 3, -52}}, {{12, 0, -5, -56}, {6, 0, 8, -52}},
        {{12, 0, -5, -56}, {7, 0, 8, -54}}, {{11, 0, -5, -56}}},
        {{{5, 0, 4, -24}, {1, 0, 12, -20}}, {{5, 0, 4, -24}, {3, 0, 12, -21}}, {{5, 0, 4, -24}},
        {{5, 0, 4, -24}, {2, 0, 13, -21}}, {{5, 0, 4, -24}, {0, 0, 16, -21}},
        {{5, 0, 4, -24}, {4, 0, 9, -17}, {4, 0, 14, -17}, {4, 0, 19, -17}, {4, 0, 24, -17}}},
        {{{0, 0, -22, -49}, {1, 0, -19, -47}}, {{1, 0, -19, -47}}}};
    phizSequences = new byte[][][][]{{{{0}, {0}, {1}, {1}}, {{2}, {2}, {2}, {2}, {2}, {3}, {3}, {4}, {4}, {12}, {12}, {12}},
        {{5}, {5}, {6}, {6}, {7}, {7}}, {{8}, {8}, {9}, {9}}, {{10}, {10}, {11}, {11}}},
        {{{0}, {0}, {1}, {1}, {0}, {0}, {1}, {1}}, {{3}, {3}, {2}, {2}, {3}, {3}, {3}, {3}},
        {{4}, {4}, {2}, {2}, {4}, {4}, {4}, {4}}, {{5}, {5}, {2}, {2}, {5}, {5}, {5}, {5}}},
        {{{0}, {1}, {0}, {1}, {0}, {1}}}};
    // -1 marks no grab or release in progress.
    grabTimer = -1;
    grabPhase = -1;
    grabDx = 0;
    grabDy = 0;
    paused = false;
    // Twenty-three node states, matching the map node ids that findNodeIndex returns.
    cellStates = new int[]{-2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1};
    // One entry per chapter; -1 hides the target marker.
    targetSlots = new int[]{-1, -1, -1, 2, 2, 1, 0, 0, 1, 1, 1, 3, 3, 3, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 6,
        6, 5, 5, 8, 5, 5, 7, 7, 5, 8, 8, 9, 10, 10, 11, 11, 10, 13, 13, 14, 15, 15, 15, 15, 15, 0, 0, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    this.game = world;
    player = new ActorScene(this.game);
  }

  // 載入所有敵人種類
  final void loadBattleResources()
  {
    // The stage number picks one of the 26 layout rows; a stage outside 0 to 25 throws here before
    // anything is loaded.
    byte stageNo = game.stage;
    waveLayout = (new byte[][][]
    {
     {{1,0},{2,0},{12,0},{15,0},{17,0},{7,0}},
     {{1,0},{2,0},{12,0},{16,0},{15,0}},
     {{4,0},{1,1},{7,0},{13,0}},
     {{4,1},{1,1},{2,1},{14,0}},
     {{2,0},{1,0},{3,0},{5,0},{8,0},{12,0},{15,0}},
     {{6,0},{0,0},{2,2},{12,0}},
     {{1,1},{4,1},{2,1},{5,1},{9,0},{14,0},{15,0}},
     {{1,1},{4,0},{3,0},{5,0},{13,0}},
     {{6,1},{0,0},{2,2},{12,0},{15,0}},
     {{4,0},{3,0},{1,1},{5,0},{7,0},{13,0}},
     {{2,1},{4,1},{5,1},{1,1},{14,0}},
     {{6,2},{0,0},{2,2},{10,0},{12,0},{15,0}},
     {{2,1},{4,1},{5,1},{1,1},{9,1},{14,0}},
     {{2,0},{1,0},{3,0},{5,0},{8,1},{12,0}},
     {{4,0},{3,0},{1,1},{5,0},{7,1},{13,0}},
     {{6,2},{0,0},{2,2},{10,1},{12,0}},
     {{0,0},{6,2},{4,2},{2,2},{5,2},{3,0},{15,0},{11,0},{17,0}},
     {{2,0},{1,0},{3,0},{5,0},{9,1},{12,0}},
     {{2,1},{4,1},{5,1},{1,1},{7,1},{14,0}},
     {{4,0},{3,0},{1,1},{5,0},{10,1},{13,0}},
     {{6,2},{0,0},{2,2},{8,1},{12,0}},
     {{2,1},{4,1},{5,1},{1,1},{9,1},{14,0}},
     {{2,0},{1,0},{3,0},{5,0},{8,1},{12,0}},
     {{4,0},{3,0},{1,1},{5,0},{7,1},{13,0}},
     {{6,2},{0,0},{2,2},{10,1},{12,0}},
     {{10,0},{11,0}},
    })[stageNo];

    // Passes game.stage and game.phase as the first two indices of the map enemy table.
    loadMapEnemyInfo(game.stage, game.phase);
    player.init();

    // Per-slot assets are indexed like waveLayout, so spawn code can take index k from a kind
    // match and reach all four arrays.
    moveData = new short[waveLayout.length][][];
    frameData = new short[waveLayout.length][][][];
    actorImages = new Image[waveLayout.length][];
    headImages = new Image[waveLayout.length];

    for(int i = 0 ; i < waveLayout.length; i++)
    {
      // Asset file names come from the kind; for example, kind 7 reads /datas/7.mou with
      // hpTable[7] = 106 rows and the /datas/7.fl and .frm pair with defTable[7] = 60 entries.
      moveData[i] = unnamed.GameUtil.readShortRows(hpTable[waveLayout[i][0]], 5, "/datas/" + waveLayout[i][0] + ".mou");
      frameData[i] = unnamed.GameUtil.readPairedShortTable(defTable[waveLayout[i][0]], 4, "/datas/" + waveLayout[i][0] + ".fl", "/datas/" + waveLayout[i][0] + ".frm");
    }

    for(int i = 0 ; i < waveLayout.length; i++)
    {
      // 載入頭像
      if(waveLayout[i][0] < 12)
        headImages[i] = unnamed.GameUtil.loadImage("/head/0/"+waveLayout[i][0]+".png");

      switch(waveLayout[i][0])
      {
        case 0: actorImages[i] = new Image[1];
          actorImages[i][0] = unnamed.GameUtil.loadSwappedImage("/actors/1/000.png","/actors/1/0.date",4496,176,(byte)(0x0));
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/000.png");
          break;
        // The variant column picks the sprite: variant 0 uses the palette-swapped image built from
        // 1.date, and any other variant uses the plain sheet.
        case 1:
          actorImages[i] = new Image[1];
          if(waveLayout[i][1] > 0)
          {
            actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/000.png");
          }
          else
            actorImages[i][0] = unnamed.GameUtil.loadSwappedImage("/actors/1/000.png","/actors/1/1.date",4496,176,(byte)(0x0));
          break;
        case 2:
          actorImages[i] = new Image[1];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/002.png");
          break;
        case 3:
          actorImages[i] = new Image[1];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/003.png");
          break;
        case 4:
          actorImages[i] = new Image[2];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/004.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/014.png");
          break;
        case 5:
          actorImages[i] = new Image[1];
          // Variants 1 and 2 apply different palette files to the same sheet; other variants use
          // it unchanged.
          if(waveLayout[i][1] == 1)
            actorImages[i][0] = unnamed.GameUtil.loadSwappedImage("/actors/1/005.png","/actors/1/15.date",9311,113,(byte)(0x0));
          else if(waveLayout[i][1] == 2)
          {
            actorImages[i][0] = unnamed.GameUtil.loadSwappedImage("/actors/1/005.png","/actors/1/25.date",9311,113,(byte)0);
          }
          else
            actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/005.png");
          break;
        case 6:
          actorImages[i] = new Image[3];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/006.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/016.png");
          actorImages[i][2] = unnamed.GameUtil.loadImage("/actors/1/106.png");
          break;
        case 7:
          actorImages[i] = new Image[2];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/007.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/017.png");
          break;
        case 8:
          actorImages[i] = new Image[2];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/008.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/018.png");
          break;
        case 9:
          actorImages[i] = new Image[3];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/009.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/109.png");
          actorImages[i][2] = unnamed.GameUtil.loadImage("/actors/1/019.png");
          break;
        case 10:
          actorImages[i] = new Image[2];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/0010.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/0110.png");
          break;
        case 11:
          actorImages[i] = new Image[4];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/0011.png");
          actorImages[i][1] = unnamed.GameUtil.loadImage("/actors/1/017.png");
          actorImages[i][2] = unnamed.GameUtil.loadImage("/actors/1/018.png");
          actorImages[i][3] = unnamed.GameUtil.loadImage("/actors/1/0110.png");
          break;
        // Kinds without a case, such as 12, load "/actors/1/00" + kind, so kind 12 reads
        // /actors/1/0012.png.
        default:
          actorImages[i] = new Image[1];
          actorImages[i][0] = unnamed.GameUtil.loadImage("/actors/1/00"+waveLayout[i][0]+".png");
          break;
      }
    }

    // Must come after the stage and level are known, since the slot count is derived from them.
    allocateActors();

    // 特效圖像
    effectModules = unnamed.GameUtil.readShortTable2D("/effect/effectModules.thumb");
    effectFrames = unnamed.GameUtil.readShortTable3D("/effect/effectFrames.thumb");
    effectImages = unnamed.GameUtil.loadImages("/effect",6);
    // Thirty effect slots used by spawnEffect, advanceEffects and drawEffects.
    damageNumbers = new int[30][6];

    // 數字
    numberImages = unnamed.GameUtil.loadImages("/number", 6);

    // 雲
    cloudImages = unnamed.GameUtil.loadImages("/cloud", 2);
    iconImages = new Image[1];
    iconImages[0] = unnamed.GameUtil.loadImage("/charge.png");
    cloudPositions = new int[20][3];
  }

  // 角色初始狀態，體力與集氣全滿
  final void refillPlayerGauges()
  {
    // Health is set to playerStats[3], the maximum that updatePlayerMaxima gives maxHealth.
    // Stamina is set to the same total that updatePlayerMaxima computes.
    player.health = playerStats[3];
    player.stamina = (short)(stageTable[stage][7] + bonusStats[3]);
  }

  // 只更新最大值
  private void updatePlayerMaxima()
  {
    // Copies the maxima only; current values are left alone, so callers clamp them afterwards.
    player.maxHealth = playerStats[3];
    player.maxStamina=(short)(stageTable[stage][7] + bonusStats[3]);
  }

  // 更新屬性
  final void refreshPlayerStats()
  {
    // recalcPlayerStats already refreshes the maxima. The clamps below keep current health and
    // stamina from staying above a maximum that dropped.
    recalcPlayerStats();
    updatePlayerMaxima();

    // 防止目前值超過新的最大值
    if(player.health >= player.maxHealth)
      player.health = player.maxHealth;

    if(player.stamina >= player.maxStamina)
      player.stamina = player.maxStamina;
  }

  // 計算增加及減少的屬性值
  final void recalcPlayerStats()
  {
    // Each stat is base plus flat bonus, plus that sum times a percentage, using integer division.
    // For example, a row base of 75 with flat bonus 5 and 20 percent gives 80 + 80 * 20 / 100 =
    // 96.
    playerStats[0] = (short)(stageTable[stage][3] + statBonus[0] + (stageTable[stage][3] + statBonus[0]) * statBonus[11] / 100);
    playerStats[1] = (short)(stageTable[stage][4] + statBonus[1] + (stageTable[stage][4] + statBonus[1]) * statBonus[9] / 100);
    playerStats[2] = (short)(stageTable[stage][5] + statBonus[2] + (stageTable[stage][5] + statBonus[2]) * statBonus[8] / 100);
    // For health, bonusStats[2] is added after the percentage is computed, so the percentage only
    // scales the row base and statBonus[3].
    playerStats[3] = (short)(stageTable[stage][6] + statBonus[3] + bonusStats[2] + (stageTable[stage][6] + statBonus[3]) * statBonus[10] / 100);

    playerStats[4] = (short)statBonus[4];
    playerStats[5] = (short)statBonus[5];
    playerStats[6] = (short)statBonus[6];
    playerStats[7] = (short)statBonus[7];

    updatePlayerMaxima();
  }

  // *** 受身處理 *** //
  static void applyHitReaction(Entity uke,int key)
  {
    // Targets with hasHitTarget set (spawned kind 5, for example) ignore this reaction. Otherwise
    // the push is added to the vertical velocity before the state and motion change.
    if(!uke.hasHitTarget)
    {
      uke.jumpVelocity += key;
      uke.changeState((byte)6,false,true);
      uke.startMove(18,5,-6);
    }
  }

  // *** 人物矯正 *** //
  final void placeAgainstEdge(Entity sprite1,Entity sprite2,int xPosition,int patternId2)
  {
    // 碰到畫面右邊界時固定位置
    if(sprite1.mirrored && sprite1.originX + 36 > game.canvas.cameraX + game.canvas.width - 15)
    {
      // sprite1 is pinned 36 px inside the right margin of 15 and sprite2 sits on the margin. The
      // left check uses a 30 px reach, but the placement still keeps the 36 px spacing.
      sprite2.originX = game.canvas.cameraX + game.canvas.width - 15;
      sprite1.originX = sprite2.originX - 36;
    }
    // 碰到畫面左邊界時固定位置
    else if(!sprite1.mirrored && sprite1.originX - 30 < game.canvas.cameraX + 15)
    {
      sprite2.originX = game.canvas.cameraX + 15;
      sprite1.originX = sprite2.originX + 36;
    }
    else
      sprite2.originX = sprite1.mirrored ? sprite1.originX + patternId2 : sprite1.originX - patternId2;
  }

  // 角色攻擊判定
  final void applyDamage(Entity attacker, Entity target)
  {
    // 2:會心一擊 1:一般
    int hitType = unnamed.GameUtil.randomBelow(100) < attacker.critRate ? 2 : 1;

    // Base damage is the attack-defense gap plus a small random amount, or a random 1 to 5 when
    // defense is not lower. Results above 1000 are compressed and results below 15 are replaced by
    // a ratio formula. For example, attack 50 against defense 46 gives 4 plus noise, which is
    // below 15, so 3 + 750 / 61 = 15 plus noise.
    int rnd;
    if(attacker.attackPower > target.defense)
      rnd = attacker.attackPower - target.defense + unnamed.GameUtil.randomRange(0,3);
    else
      rnd = unnamed.GameUtil.randomRange(1,5);

    if(rnd > 1000)
      rnd = 1000 + (attacker.attackPower - target.defense) / 5 + unnamed.GameUtil.randomRange(0,3);
    else if(rnd < 15)
      rnd = 3 + attacker.attackPower * 15 / (target.defense + 15) + unnamed.GameUtil.randomRange(0,3);

    // A critical hit scales damage by 4/3 with a shift; for example, 16 becomes 64 / 3 = 21.
    if(hitType == 2)
      rnd = (rnd << 2) / 3;

    // The attacker's current hitbox gives a percentage of the computed value; 100 keeps it
    // unchanged.
    int damage = rnd * attacker.hitboxes[attacker.subState][0] / 100;

    if(target.kind == 18 && game.chapter <= 2 || target.kind == 18 && game.difficulty == 3)
      damage = 0;

    target.health -= damage;

    // Outside phase 2, kind 18 never drops below 1 health, and the recorded number becomes 0. In
    // phase 2 health is clamped at 0 for every kind.
    if(game.difficulty != 2)
    {
      // 種類18的敵人不會被打倒
      if(target.kind == 18 && target.health <= 0)
      {
        target.health = 1;
        damage = 0;
      }
    }
    else if(target.health <= 0)
      target.health = 0;

    // 放進第一個空的傷害數字欄位
    for(int i = 0 ; i < hitSparks.length ; i++)
    {
      // The first free slot gets the hit. When all ten are busy the number is not shown, though
      // the damage was already applied.
      if(hitSparks[i][0] == 0)
      {
        hitSparks[i][0] = hitType;
        hitSparks[i][1] = target.originX;
        hitSparks[i][2] = target.secondTop;
        hitSparks[i][3] = 0;
        hitSparks[i][4] = damage;
        return;
      }
    }
  }

  // 連擊數加一
  static void countComboHit(Entity player1)
  {
    // Only kinds 7 to 11 and 18 keep a combo: rangeX is the hit count and jumpState the frames
    // since the last hit, which tickComboTimer advances.
    if(player1.kind > 6 && player1.kind < 12 || player1.kind == 18)
    {
      player1.rangeX++;
      player1.jumpState = 0;
    }
  }

  // *** 蓄力計算 *** //
  final void gainStamina(Entity player1)
  {
    // Hits made in sub-states 4 to 6 give no stamina. Kind 18 gains 5 plus playerStats[7] per hit,
    // other qualifying kinds gain 20, and both clamp at maxStamina.
    if((player1.subState < 4 || player1.subState > 6) && player1.kind > 6)
    {
      if(player1.kind != 18)
      {
        player1.stamina += 20;
        if(player1.stamina >= player1.maxStamina)
          player1.stamina = player1.maxStamina;
      }
      else
      {
        player1.stamina += 5 + playerStats[7];
        if(player1.stamina >= player1.maxStamina)
          player1.stamina = player1.maxStamina;
      }
    }
  }

  /**
   * The order matters: the combo counter and damage come first, then the effect is placed at the
   * overlap of the attack and body boxes, and stamina is granted last. hitEffect 0, 1 and 3 are
   * replaced by random choices (0 to 2, 0 to 5 and randomRange(3,5)); any other value is used as
   * the effect row.
   */
  final void resolveHit(Entity attacker, Entity target)
  {
    countComboHit(attacker);
    applyDamage(attacker,target);

    // 依攻擊者的設定決定命中特效
    byte effect = attacker.hitFrame;
    if(effect == 0)
      effect = (byte)unnamed.GameUtil.randomBelow(3);
    else if(effect == 1)
      effect = (byte)unnamed.GameUtil.randomBelow(6);
    else if(effect == 3)
      effect = (byte)unnamed.GameUtil.randomRange(3, 5);

    spawnHitEffect(attacker,target,effect);
    gainStamina(attacker);
  }

  // 連擊計時，超過20後連擊數歸零
  private static void tickComboTimer(Entity player1)
  {
      // After 20 frames without a hit the counter resets; countComboHit sets the timer back to 0
      // on every hit.
      if(player1.jumpState < 20)
        player1.jumpState++;
      else
      {
        player1.jumpState = 20;
        player1.rangeX = 0;
      }
  }

  // 顯示連擊數
  private void drawComboCount(Entity player1)
  {
      // Counts of 0 or 1 are not drawn. Kind 18's count is drawn on the left; others are
      // right-aligned so their digits end near x 144. For example, 12 hits (2 digits) start at 144
      // - 32 = 112.
      if(player1.rangeX > 1)
      {
        if(player1.kind == 18)
        {
          game.host.renderer.drawRotated(numberImages[1],10,55,0,20);
          drawDigits(player1.rangeX,numberImages[0],11,18,42,55,20);
        }
        else
        {
          drawDigits(player1.rangeX,numberImages[0],11,18,144 - (GameCanvas.digitCount(player1.rangeX)<<4),55,20);
          game.host.renderer.drawRotated(numberImages[1],166,55,0,24);
        }
      }
  }

  // *** 擊退中 *** //
  static void playHurtState(Entity player1)
  {
    // Alternating between states 3 and 4 lets a new hit restart the hurt animation even while one
    // is playing.
    if(!player1.hasHitTarget)
    {
      if(player1.state == 3)
        player1.changeState((byte)4,false,true);
      else
        player1.changeState((byte)3,false,true);
    }
  }

  // *** 互相推開 *** //
  final void pushApart(Entity player1,Entity player2,int speed)
  {
    // player1 is moved away from player2 by speed, unless player1 is already within 15 px of the
    // stage limit on that side; then player2 is moved the other way instead. For example, player1
    // at the right limit minus 15 pushes player2 left.
    if(player1.originX > player2.originX)
    {
      if(player1.originX >= game.canvas.limitLeft + game.canvas.limitWidth - 15)
        player2.originX -= speed;
      else
        player1.originX += speed;
    }
    else
    {
      if(player1.originX <= game.canvas.limitLeft + 15)
        player2.originX += speed;
      else
        player1.originX -= speed;
    }
  }

  // 取出這個關卡的敵人資料
  final void loadMapEnemyInfo(byte level, byte subLevel)
  {
    // The whole table file is loaded on every call and only the [level][subLevel] slice is kept.
    this.mapEnemyInfo = unnamed.GameUtil.readShortTable4D("/fightmap/mapEnemyInfo.thumb")[level][subLevel];
  }

  // 清除敵人資源
  final void releaseActorResources()
  {
    // Drops the per-slot sprite tables loaded by loadBattleResources, then asks for a collection
    // so the images can be freed.
    if(actorImages != null)
    {
      for(int i = 0; i < actorImages.length ; i++)
        actorImages[i] = null;

      actorImages = null;
      moveData = null;
      frameData = null;
    }
    unnamed.GameUtil.collectGarbage();
  }

  // 清除敵人
  final void releaseActors()
  {
    // Clone pools are released before each enemy slot is cleared. Resetting activeActorCount keeps
    // update from touching the nulled array.
    if(actors != null)
    {
      for(int i = 0 ; i< actors.length ; i++)
      {
        if(actors[i].physics != null)
        {
          actors[i].physics.releaseAll();
        }

        actors[i] = null;
      }

      actors = null;
      activeActorCount = 0;
    }

    if(allyActors != null)
    {
      for(int i = 0 ; i< allyActors.length ; i++)
        allyActors[i] = null;

      allyActors = null;
    }

    if(actorQueue != null)
    {
      actorQueue.clear();
      actorQueue = null;
    }

    unnamed.GameUtil.collectGarbage();
  }

  // 重建角色佇列
  private void resetActorQueue()
  {
    // Always ends with a fresh empty list, so earlier entries never leak into a new encounter.
    if(actorQueue != null)
    {
      actorQueue.clear();
      actorQueue = null;
    }

    if(actorQueue == null)
      actorQueue = new unnamed.ObjectList();
  }

  /**
   * Puts the player back into map roaming with a new countdown of 40 to 60 frames before the next
   * encounter roll.
   */
  final void resetEncounter()
  {
    autoPlay = false;
    player.roaming = true;
    nextAttackTimer = (byte)unnamed.GameUtil.randomRange(40,60);
    player.defeated = false;
  }

  // 技能圖示的入場動畫
  private void drawSkillIntro()
  {
    // With countdown 60, frames 60 to 41 draw nothing; 40 to 31 blink the icon at 78,94; 30 to 21
    // slide it toward its slot; 20 to 11 blink it there; and 10 to 1 show it with its button.
    // Phase 1 starts at 30 and skips the centred blink.
    if(game.bossFlag)
    {
      if(countdown > 0)
      {
        if(countdown <= 40)
        {
          if(countdown > 30)
          {
            if(countdown % 4 < 3)
              game.host.renderer.drawRotated(game.tipImages[game.stageLevel],78,94,0,0);
          }
          else if(countdown > 20)
          {
            // The offset grows as countdown nears 20. For example, countdown 30 gives r = -9 (y
            // 103), and countdown 21 gives r = -91 (y 185), the slot's final y.
            int r = -91 / (countdown - 20);
            if(game.stageLevel == 3)
            {
              int l = 53 / (countdown - 20);
              game.host.renderer.drawRotated(game.tipImages[game.stageLevel],78 - l,94 - r,0,0);
            }
            else
            {
              int l = 28 / (countdown - 20);
              game.host.renderer.drawRotated(game.tipImages[game.stageLevel],78 - l,94 - r,0,0);
            }
          }
          else if(countdown > 10)
          {
            if(countdown % 4 < 3)
              game.host.renderer.drawRotated(game.tipImages[game.stageLevel],game.stageLevel == 3 ? 25 : 50,185,0,0);
          }
          else
          {
            game.host.renderer.drawRotated(game.tipImages[game.stageLevel],game.stageLevel == 3 ? 25 : 50,185,0,0);
            game.host.renderer.drawRotated(game.stageLevel == 3 ? game.buttonImages[8] : game.buttonImages[9],game.stageLevel == 3 ? 39 : 64,197,0,0);
          }
        }

        countdown--;
      }
      else
      {
        // When the count reaches 0 the icon is drawn once more and the intro state is cleared,
        // which lets battle phases 0 and 1 move on.
        game.host.renderer.drawRotated(game.tipImages[game.stageLevel],game.stageLevel == 3 ? 25 : 50,185,0,0);
        game.host.renderer.drawRotated(game.stageLevel == 3 ? game.buttonImages[8] : game.buttonImages[9],game.stageLevel == 3 ? 39 : 64,194,0,0);
        game.bossFlag = false;
        game.stageLevel = 0;
        countdown = 0;
      }
    }
  }

  // 依關卡配置敵人陣列
  final void allocateActors()
  {
    // Slot count is stage - stage*9/10 + level/3 - level/9 + 2; for example, stage 5, level 4
    // gives 5 - 4 + 1 - 0 + 2 = 4. spawnRandomEncounter uses the same terms with +1 plus an
    // optional +1, so its count never exceeds this.
    int mark = (game.stage - (game.stage * 9 / 10 ) + ( game.phase / 3 ) - ( game.phase / 9) + 2) ;
    actors = new Enemy[mark];

    for(int i = 0 ; i < actors.length ; i++)
      actors[i] = new Enemy(game);

    actorIcons = new Image[mark];
  }

  // 攻略關卡用的記憶體配置
  final void allocateWaveActors(int level, int stageSeg)
  {
    // Counts rows of waveTable for this scene and order; spawnWave must be called with the same
    // arguments so the rows fit the array exactly.
    byte count = 0;
    for(int i = 0 ; i < waveTable.length ; i++)
    {
      if(waveTable[i][1] == level && waveTable[i][2] == stageSeg)
        count++;
    }

    activeActorCount = count;
    actors = new Enemy[activeActorCount];

    for(int i = 0 ; i < actors.length ; i++)
      actors[i] = new Enemy(game);
  }

  // 攻略關卡的敵人生成
  final void spawnWave(int level, int stageSeg)
  {
    // Fills the slots in waveTable order, then links each to the stage assets by the first
    // waveLayout row with the same kind, ignoring the variant.
    resetActorQueue();
    int j = 0;

    for(int i = 0 ; i < waveTable.length ; i++)
    {
      if(waveTable[i][1] == level && waveTable[i][2] == stageSeg)
      {
        actors[j].kind = (byte)waveTable[i][0];
        actors[j].direction = (byte)waveTable[i][5];
        actors[j].body.loadTables(actors[j].kind,actors[j].direction);
        actors[j].setOrigin(waveTable[i][3],waveTable[i][4]);
        j++;
      }
    }

    for(int i = 0 ; i < actors.length ; i++)
    {
      for(int k = 0 ; k < waveLayout.length ; k++)
      {
        if(actors[i].kind == waveLayout[k][0])
        {
          actors[i].cells = moveData[k];
          actors[i].frames = frameData[k];
          actors[i].images = actorImages[k];
          actors[i].frameTable = actionFrames[actors[i].kind];
          actors[i].stateParams = nextActions[actors[i].kind];
          actors[i].loadHitboxes(behaviorTable);
          break;
        }
      }

      // Stats come from the first mapEnemyInfo row with the same kind. If none matches, the enemy
      // keeps the Enemy defaults.
      for(int k = 0 ; k < mapEnemyInfo.length ; k++)
      {
        if(actors[i].kind == mapEnemyInfo[k][0])
        {
          actors[i].recoverFrames = actorKind[actors[i].kind];
          actors[i].attackPower = mapEnemyInfo[k][5];
          actors[i].defense = mapEnemyInfo[k][6];
          actors[i].critRate = mapEnemyInfo[k][7];
          actors[i].maxHealth = mapEnemyInfo[k][8];
          actors[i].health = actors[i].maxHealth;
          break;
        }
      }

      // Wave enemies start idle and are queued before the player, so the player always starts last
      // in the draw order.
      actors[i].changeState((byte)0,false,false);
      actors[i].enabled = true;
      actorQueue.add(actors[i]);
    }

    actorQueue.add(player);
  }

  // 建立本關所有敵人種類的展示角色
  final void buildActorGallery()
  {
    // The player and one showcase enemy per layout row go into the world list. The direction field
    // receives the layout's variant column.
    game.script.entities.add(player);

    allyActors = new Enemy[waveLayout.length];
    for(int i = 0 ; i < allyActors.length ; i++)
    {
      allyActors[i] = new Enemy(game);
      allyActors[i].kind = waveLayout[i][0];
      allyActors[i].direction = waveLayout[i][1];
      allyActors[i].cells = moveData[i];
      allyActors[i].frames = frameData[i];
      allyActors[i].images = actorImages[i];
      allyActors[i].frameTable = actionFrames[allyActors[i].kind];
      allyActors[i].stateParams = nextActions[allyActors[i].kind];
      if(allyActors[i].kind < 15)
        allyActors[i].loadHitboxes(behaviorTable);

      allyActors[i].enabled = false;
      game.script.entities.add(allyActors[i]);
    }
  }

  // 隨機遭遇戰的敵人生成
  final void spawnRandomEncounter()
  {
    resetActorQueue();
    // For map type 1 the count uses the allocateActors formula minus one, plus one with a 40
    // percent chance; any other map type, or a forced spawn, gives one enemy.
    if(!skipSpawnRoll)
      activeActorCount = game.enemies.frames[game.phase][1][0] == 1
                          ? game.stage - game.stage * 9 / 10 + game.phase / 3 - game.phase / 9 + 1 + (unnamed.GameUtil.randomBelow(100) < 40 ? 1 : 0)
                        : 1;
    else
      activeActorCount = 1;

    for(int i = 0 ; i < activeActorCount ; i++)
    {
      if(!skipSpawnRoll)
      {
        // Picks a random row of the level's enemy table, which sets kind, direction and variant
        // together.
        byte j = (byte) unnamed.GameUtil.randomBelow(mapEnemyInfo.length);
        actors[i].kind = (byte)mapEnemyInfo[j][0];
        actors[i].direction = (byte)mapEnemyInfo[j][1];
        actors[i].variant = (byte)mapEnemyInfo[j][2];
      }
      else
      {
        actors[i].kind = allyKind;
        actors[i].direction = allyLevel;
        actors[i].variant = allyStartHp;
      }
      actors[i].body.loadTables(actors[i].kind,actors[i].direction);

      for(int k = 0 ; k < waveLayout.length ; k++)
      {
        if(actors[i].kind == waveLayout[k][0])
        {
          actors[i].cells = moveData[k];
          actors[i].frames = frameData[k];
          // The sprite is only replaced when the direction matches the layout row's variant
          // column; otherwise the slot keeps the images it already had.
          if( actors[i].direction == waveLayout[k][1])
          {
            actors[i].images = actorImages[k];
          }

          actorIcons[i] = headImages[k];
          actors[i].frameTable = actionFrames[actors[i].kind];
          actors[i].stateParams = nextActions[actors[i].kind];
          actors[i].changeState((byte)0,true,true);
          actors[i].loadHitboxes(behaviorTable);

          // Spawned kind 5 has hasHitTarget set, so applyHitReaction and playHurtState leave it
          // alone.
          if(actors[i].kind == 5)
          {
            actors[i].hasHitTarget = true;
          }
          break;
        }
      }

      // Stats need kind, direction and variant all to match, so the row found here is the one the
      // roll picked.
      for(int k = 0 ; k < mapEnemyInfo.length ; k++)
      {
        if(actors[i].kind == mapEnemyInfo[k][0] && actors[i].direction == mapEnemyInfo[k][1] && actors[i].variant == mapEnemyInfo[k][2])
        {
          // A positive variant gives the enemy a movement helper and points its target links at
          // itself.
          if(mapEnemyInfo[k][2] > 0 )
          {
            actors[i].animator = new EnemyMovement();
            actors[i].handleEvent(actors[i]);
            actors[i].handleHit(actors[i]);
          }

          // 建立分身
          if(mapEnemyInfo[k][3] > 0 )
          {
            // Column 3 gives the clone count. Each clone shares the owner's images, cells and
            // frames, so the owner's sprite must be set first.
            actors[i].physics = new UnitPool();
            UnitPool pool = actors[i].physics;
            byte num = (byte)mapEnemyInfo[k][3];
            Image[] images = actors[i].images;
            short[][] cells = actors[i].cells;
            short[][][] frames = actors[i].frames;
            pool.game = actors[i].world;
            pool.units = new Entity[num];
            for(int z = 0 ; z < pool.units.length ; z++)
            {
              pool.units[z] = new Entity(pool.game);
              pool.units[z].images = images;
              pool.units[z].cells = cells;
              pool.units[z].frames = frames;
              pool.units[z].enabled = false;
            }
          }

          if(mapEnemyInfo[k][4] > 0 )
          {
            actors[i].animator = new EnemyMovement();
          }

          actors[i].recoverFrames = actorKind[actors[i].kind];
          // Kinds above 7 gain mastery bonuses, read at game.level - 25. With level 3,
          // attack rises by 30 and defense by 3*10/100 + 3*5 = 15.
          if(actors[i].kind > 6 && game.level < 40)
          {
            // 加上妙技精通的加成
            actors[i].attackPower = (short)(mapEnemyInfo[k][5] + comboLevels[game.level - 25] * 10);
            actors[i].defense = (short)(mapEnemyInfo[k][6] + comboLevels[game.level - 25] * 10 / 100 + comboLevels[game.level - 25] * 5);
          }
          else
          {
            actors[i].attackPower = mapEnemyInfo[k][5];
            actors[i].defense = mapEnemyInfo[k][6];
          }

          actors[i].critRate = mapEnemyInfo[k][7];
          // Health is 120 percent of the table value, capped at 32000 so it fits a short; for
          // example, 500 becomes 600, and 30000 would be 36000, so it is capped.
          actors[i].maxHealth = mapEnemyInfo[k][8] * 120 / 100 > 32000 ? (short)32000 : (short)(mapEnemyInfo[k][8] * 120 / 100);
          actors[i].health = actors[i].maxHealth;
          // Kinds 7 to 11 start with a full 200 stamina, which the versus HUD shows.
          if(actors[i].kind > 6 && actors[i].kind < 12)
          {
            actors[i].maxStamina = 200;
            actors[i].stamina = actors[i].maxStamina;
          }
          break;
        }
      }

      // 依主角位置決定敵人從哪一邊出現
      if(player.savedX > 480)
      {
        // Enemies come from the side away from the map centre at 480. The first three sit at 150,
        // 190 and 230 px from the player; later ones get a random extra of 0 to 89.
        actors[i].originX = player.originX - 150 - (i * 40 <= 80 ? i * 40 : unnamed.GameUtil.randomBelow(90));
      }
      else
        actors[i].originX = player.originX + 150 + (i * 40 <= 80 ? i * 40 : unnamed.GameUtil.randomBelow(90));
      // timer records the slot index, which update later copies into focusIndex.
      actors[i].timer = (byte)i;
      actors[i].originY = 175;
      actors[i].recoverFrames = actorKind[actors[i].kind];
      actors[i].mirrored = true;
      actors[i].enabled = true;
      actors[i].defeated = false;
      // Starts the 15-frame cycle that holdClash counts down.
      actors[i].spawnFlag = 15;
      actorQueue.add(actors[i]);
    }

    actorQueue.add(player);
  }

  // 繪製分身
  final void drawUnitPools()
  {
    // Only clones that are paused, active and have an action index are drawn.
    for(int i = 0 ; i < activeActorCount ;i++)
    {
      if(actors[i] != null && actors[i].physics != null)
      {
        UnitPool pool = actors[i].physics;
        for(int z = 0 ; z < pool.units.length ; z++)
        {
          if(pool.units[z].enabled && pool.units[z].isGrounded && pool.units[z].index > -1)
            pool.units[z].render(game.canvas);
        }
      }
    }
  }

  /**
   * In versus mode a character at a camera edge stays pinned there while the two are at least the
   * view width minus 30 apart, so both stay on screen. It then always applies the stage clamp.
   */
  private void clampInBattle(Entity source, Entity target)
  {
    // 對戰模式，把角色限制在畫面內
    if(game.mode == 2)
    {
      if(source.originX <= game.canvas.cameraX + 15 && Math.abs(target.originX - source.originX) >= game.canvas.width - 30)
        source.originX = game.canvas.cameraX + 15;
      else if(source.originX >= game.canvas.cameraX + game.canvas.width - 15 && Math.abs(target.originX - source.originX) >= game.canvas.width - 30)
        source.originX = game.canvas.cameraX + game.canvas.width - 15;
    }
    clampToStage(source);
  }

  /**
   * Keeps the origin at least 15 px inside the stage limits on both sides.
   */
  private void clampToStage(Entity sprite)
  {
    // 人物不在場景範圍內時強制拉回
    if(sprite.originX < game.canvas.limitLeft + 15)
      sprite.originX = game.canvas.limitLeft + 15;
    if(sprite.originX > game.canvas.limitLeft + game.canvas.limitWidth - 15)
      sprite.originX = game.canvas.limitLeft + game.canvas.limitWidth - 15;
  }

  // 戰鬥階段處理
  private void updateBattlePhase()
  {
    // game.difficulty is the battle phase: 0 and 1 open mode 1 and mode 2 battles, 2 is the fight,
    // 3 is the result, 4 is the reward sequence, and any other value means no battle.
    switch(game.difficulty)
    {
        case 0:
          if(game.mode == 1)
          {
            // Step -1 waits out the stepDelay set at the encounter (4 frames), then sets 5 frames
            // for step 1.
            if(turnStep == -1)
            {
              if(stepDelay > 0)
              {
                stepDelay--;
                return;
              }
              stepDelay = 5;
              turnStep = 0;
            }
            else if(turnStep == 0)
            {
              if(player.savedX > 480)
                player.mirrored = false;
              else
                player.mirrored = true;
              turnStep = 1;
            }
            else if(turnStep == 1)
            {
              if(stepDelay > 0)
              {
                stepDelay--;
                return;
              }
              turnStep = 2;
            }
            else if(turnStep == 2)
            {
              turnStep = 3;
              strikeReady = true;
              strikeFrame = 0;
              player.loadLayout(1);
              player.changeState((byte)2,false,false);
            }
            else if(turnStep == 3)
            {
              // With a skill slot set, a 60-frame intro starts and the step stays at 3 until
              // drawSkillIntro clears bossFlag and skillSlot. On the next frame the skill check
              // fails and the fight begins.
              if(game.stageLevel > 0 && !game.bossFlag)
              {
                game.bossFlag = true;
                countdown = 60;
              }
              else if(!game.bossFlag)
                game.difficulty = 2;
            }
          }

          break;

        case 1:
          // Waits 16 frames (counter 0 to 15) before the versus fight or its skill intro starts.
          if(phaseCounter < 15)
          {
            phaseCounter++;
            break;
          }
          phaseCounter = 0;

          if(game.mode == 2)
          {
            strikeReady = true;
            strikeFrame = 0;
          }
          if(game.stageLevel > 0 && !game.bossFlag)
          {
            game.bossFlag = true;
            countdown = 30;
          }
          else if(!game.bossFlag)
            game.difficulty = 2;
          break;

        case 2:
          if(this.skillActive)
          {
            // 對戰開場的捲動演出
            if(scrollStep < 28)
            {
              // Steps 0 to 5 hold still. Steps 6 to 9 move the banners by 30, 20, 10 and 5, and
              // steps 10 to 18 by 1 each (74 in total). Steps 19 to 24 hold, and steps 25 to 27
              // move 30 back each. At step 28 everything resets.
              if(scrollStep >= 6)
              {
                if(scrollStep == 6)
                {
                  scrollX += 30;
                  scrollY -= 30;
                }
                else if(scrollStep == 7)
                {
                  scrollX += 20;
                  scrollY -= 20;
                }
                else if(scrollStep == 8)
                {
                  scrollX += 10;
                  scrollY -= 10;
                }
                else if(scrollStep == 9)
                {
                  scrollX += 5;
                  scrollY -= 5;
                }
                else if(scrollStep < 19)
                {
                  scrollX ++;
                  scrollY --;
                }
                else if(scrollStep >= 25)
                {
                  scrollX -= 30;
                  scrollY += 30;
                }
              }
              scrollStep++;
            }
            else
            {// 數據清除
              // Once the intro ends its images are dropped; the next intro reloads them in
              // drawBattleOverlay.
              scrollStep = 0;
              scrollX = 0;
              scrollY = 176;
              skillActive = false;
              portraitImage = null;
              skillImage = null;
              shakePoints = null;
              unnamed.GameUtil.collectGarbage();
              return;
            }
          }
          else
          {
            // The loss check and the win check below share phaseCounter. Either one advances it
            // and moves to phase 3 after 6 frames.
            if(player.defeated)
            {
              if(phaseCounter < 5)
              {
                 phaseCounter++;
              }
              else
              {
                 phaseCounter = 0;
                 game.difficulty = 3;
              }
            }

            // 所有敵人都被打倒
            boolean flag = true;
            // With activeActorCount 0 the flag stays true, so an empty encounter counts as won.
            for(int i = 0 ; i < activeActorCount ; i++ )
            {
              flag &= actors[i].defeated;
            }

            if(flag)
            {
              if(phaseCounter < 5)
              {
                 phaseCounter++;
              }
              else
              {
                 phaseCounter = 0;
                 panelY = -23;
                 game.difficulty = 3;
              }
            }

            if(game.mode == 2)
              tickComboTimer(actors[0]);
          }

          break;

        case 3:
          player.rangeX = 0;
          // After a loss, 16 frames pass before the map selection is mapped back: 27 to 30 become
          // 5, 31 to 34 become 11, and all others become 0. Then screen 7 is shown.
          if(player.defeated)
          {
            if(phaseCounter < 15)
            {
              phaseCounter++;
            }
            else
            {
              if (game.level > 26)
              {
                if (game.level <= 30)
                  game.level = 5;
                else if(game.level <= 34)
                  game.level = 11;
                else
                  game.level = 0;
              }
              else
              {
                game.level = 0;
              }

              strikeReady = false;
              game.nextState = 8;
              phaseCounter = 0;
              player.defeated = false;
              game.setState((byte)7);
            }

            return;
          }
          // A win only proceeds once the player has landed; the idle state is set every frame
          // until then.
          if(player.jumpVelocity <= 0)
          {
            player.changeState((byte)0,false,false);
            if(phaseCounter < 1)
            {
              phaseCounter++;
            }
            else
            {
              phaseCounter = 0;
              // 提升妙技精通程度
              if(actors[0].kind > 6 && game.level < 40 && comboLevels[game.level - 25] < 15)
              {
                // Mastery only grows for kinds above 6 and stops at 15, the highest value the
                // spawn bonus uses.
                comboLevels[game.level - 25]++;
              }
              game.difficulty = 4;
            }
          }
          break;

        case 4:
          // Eleven frames of the reward sequence: drops are rolled at counter 5, compacted at 7
          // and copied at 8, and the battle ends at 11.
          if(phaseCounter < 11)
          {
            switch(phaseCounter)
            {
              case 5:
                game.rollDrops();
                break;

              case 7:
                // 把空欄位移到後面
                for(int i = game.dropResults.length - 1 ; i >= 0  ; i--)
                {
                  // Each pass swaps a null one place toward the end; for example, [null, A, B]
                  // becomes [A, null, B] and then [A, B, null], so the first dropCount entries
                  // hold the results.
                  for(int j = 0 ; j < i ; j++)
                    if(game.dropResults[j] == null)
                    {
                      short[] temp = game.dropResults[j];
                      game.dropResults[j] = game.dropResults[j + 1];
                      game.dropResults[j + 1] = temp;
                    }
                }
                break;

              case 8:
                // Copies only the first dropCount rows, relying on the compaction at step 7.
                game.eventList = new short[game.dropCount][2];
                for(int i = 0 ; i < game.eventList.length ; i++)
                {
                  game.eventList[i] = game.dropResults[i];
                }
                game.dropResults = null;
                game.helpUi = game.loadUi("HelpUi");
                break;

              default:
                break;
            }

            phaseCounter++;
          }
          else
          {
            // Returns to the map: enemies unpause, the player is restored at savedX, and the
            // camera is reset to the full 960 by 208 stage before the encounter countdown
            // restarts.
            game.enemies.frozen = false;

            for(int i = 0 ; i < activeActorCount ; i++ )
            {
              actors[i].enabled = false;
            }
            phaseCounter = 0;
            game.difficulty = -1;
            game.mode = 0;
            player.loadLayout(0);
            player.changeState((byte)0,false,true);
            player.setOrigin(player.savedX,185);
            player.updateCamera();
            game.canvas.setBounds(0, 0, 960, 208);
            resetEncounter();
            System.out.println(" logic.itemVector.residualSpace() =   " + game.inventory.remainingCapacity());
            System.out.println("logic.prizeNums = " + game.dropCount);
            // Both branches open screen 30. The check only decides whether the help labels are
            // shown, depending on whether the inventory can take the drops.
            if(game.inventory.remainingCapacity() >= game.dropCount - 1)
            {
              game.showHelp = false;
              GameState.clearUiImage(game.helpUi,"label30");
              GameState.clearUiImage(game.helpUi,"label29");
              game.cursor.push(game.screenState);
              game.setState((byte)30);
            }
            else
            {
              game.showHelp = true;
              GameState.setUiImage(game.helpUi,"label30",game.letterImages[1]);
              GameState.setUiImage(game.helpUi,"label26",game.letterImages[0]);
              game.cursor.push(game.screenState);
              game.setState((byte)30);
            }
          }
          break;

        default:
          strikeReady = false;
          break;
    }
  }

  /**
   * Phases 0 and 1 draw only the skill intro. Phase 2 draws combo counters and, during the versus
   * intro, two black bands with clouds and the sliding banners.
   */
  final void drawBattleOverlay()
  {
    switch(game.difficulty)
    {
        case 0:
          drawSkillIntro();
          break;

        case 1:
          drawSkillIntro();
          break;

        case 2:
          drawComboCount(player);
          if(game.mode == 2)
            drawComboCount(actors[0]);

          if(this.skillActive)
          {
            // Banner images load on the first intro frame; the skill banner is chosen by enemy
            // kind minus 6, so kind 7 uses /head/1/1.png.
            if(portraitImage == null)
            {
              portraitImage = unnamed.GameUtil.loadImage("/head/1/0.png");
              skillImage = unnamed.GameUtil.loadImage("/head/1/"+(actors[0].kind - 6)+".png");
            }

            game.host.graphics.setColor(0x000000);
            game.host.graphics.fillRect(0,40,176,50);

            drawClouds(null,0,40,176,50,1,10);

            game.host.renderer.drawRotated(portraitImage,scrollX,90,0,40);

            game.host.graphics.fillRect(0,100,176,50);

            drawClouds(null,0,100,176,50,0,10);

            game.host.renderer.drawRotated(skillImage,scrollY,150,0,36);
          }
          break;

        default:
          break;
    }
  }

  // 0:向左移動 1:向右移動
  private void drawClouds(int[][] points,int x,int y,int width,int height,int direction,int speed)
  {
    // Callers pass null, so a new set of ten random points is made on each call and cloud
    // positions do not persist between frames.
    if(points == null)
    {
      points = new int[10][2];
      for(int i = 0 ; i < points.length ; i++)
      {
        points[i][0] = unnamed.GameUtil.randomRange(0,176);
        points[i][1] = unnamed.GameUtil.randomRange(y,y + 50);
      }
    }
    for(int i = 0 ; i < points.length ; i++)
    {
      if(direction == 0)
      {
        game.host.renderer.drawRotated(cloudImages[1],points[i][0],points[i][1],5,20);
        points[i][0] -= 40;
      }
      else if(direction == 1)
      {
        game.host.renderer.drawRotated(cloudImages[1],points[i][0],points[i][1],5,20);
        points[i][0] += 40;
      }

      if(points[i][0] <= cloudImages[1].getWidth() && direction == 1 || points[i][0] >= 176 + cloudImages[1].getWidth() && direction == 0)
      {
        points[i][0] = unnamed.GameUtil.randomRange(0,176);
        points[i][1] = unnamed.GameUtil.randomRange(y,y + 50);
      }
    }
  }

  // 背包中是否有編號20或21的道具
  private static boolean hasItem(unnamed.ObjectList zones, short x, short y)
  {
    // Casts each inventory entry to Zone and returns at the first id 20 or 21; an empty list
    // returns false.
    for (int i = 0; i < zones.size; i++) {
      Zone zone = (Zone)zones.get(i);

      if (zone.left == 20 || zone.left == 21) {
        return true;
      }
    }

    return false;
  }

  /**
   * Each skill icon is always drawn, but its button overlay only appears when stamina covers its
   * cost: 60 for the first two, 100 for the third. The later icons also need the stage and chapter
   * thresholds, and the icon in the active skill slot is hidden.
   */
  private void drawSkillButtons()
  {
    game.host.renderer.drawRotated(game.tipImages[1],148,185,0,0);

    if(hasItem(game.inventory,(short)20,(short)21))
      game.host.renderer.drawRotated(game.buttonImages[11],162,197,0,0);

    game.host.renderer.drawRotated(game.tipImages[2],0,185,0,0);
    if(player.stamina >= 60)
      game.host.renderer.drawRotated(game.buttonImages[7],14,197,0,0);

    if(stage > 2 && game.stageLevel != 3)
    {
      game.host.renderer.drawRotated(game.tipImages[3],25,185,0,0);
      if(player.stamina >= 60)
        game.host.renderer.drawRotated(game.buttonImages[8],39,197,0,0);
    }

    if(stage > 4 && game.chapter > 2 && game.stageLevel != 4)
    {
      game.host.renderer.drawRotated(game.tipImages[4],50,185,0,0);
      if(player.stamina >= 100)
        game.host.renderer.drawRotated(game.buttonImages[9],64,197,0,0);
    }
  }

  // 面板管理
  final void drawHud(byte object)
  {
    switch(object)
    {
        case 0:
          drawPlayerPanel();
          game.host.renderer.drawRotated(game.tipImages[1],131,185,0,0);
          if(hasItem(game.inventory,(short)20,(short)21))
            game.host.renderer.drawRotated(game.buttonImages[11],145,197,0,0);

          game.host.renderer.drawRotated(game.tipImages[0],17,185,0,0);
          game.host.renderer.drawRotated(game.buttonImages[0],31,197,0,0);

          game.host.renderer.drawRotated(game.host.leftKeyImage,0,208,0,36);
          if(game.chapter > 2)
          {
            game.host.renderer.drawRotated(game.host.rightKeyImage,176,208,0,40);
          }
          break;

        case 1:
          drawPlayerPanel();
          game.efightUi.paint(game.host.graphics,0,panelY);
          // The enemy bar label moves right as health drops. With health 50 of 100, 50*27/100 =
          // 13, so the label sits at 130 + 14 = 144.
          GameState.setUiPosition(game.efightUi,"label2",130 + (27 - actors[focusIndex].health * 27 / actors[focusIndex].maxHealth),5);
          game.host.renderer.drawRotated(actorIcons[focusIndex],160,4 + panelY,0,20);

          drawSkillButtons();
          break;

        case 2:
          game.pefightUi.paint(game.host.graphics,0,hudX);
          // Both sides use the same scheme; the player's bars shift left and the enemy's shift
          // right by the missing fraction of 46 px (health) or 39 px (stamina).
          GameState.setUiPosition(game.pefightUi,"label2",-3 - (46 - player.health * 46 / player.maxHealth),5);
          GameState.setUiPosition(game.pefightUi,"label3",2 - (39 - player.stamina * 39 / player.maxStamina),13);

          GameState.setUiPosition(game.pefightUi,"label6",100 + (46 - actors[focusIndex].health * 46 / actors[focusIndex].maxHealth),5);
          GameState.setUiPosition(game.pefightUi,"label7",110 + (39 - actors[focusIndex].stamina * 39 / actors[focusIndex].maxStamina),13);
          GameState.setUiImage(game.pefightUi,"label12",actorIcons[focusIndex]);

          drawSkillButtons();
          break;

        default:
          break;
    }
  }

  /**
   * Draws the player panel and slides its bars: health over 79 px and stamina over 64 px (the
   * shift by 6 multiplies by 64). Full health keeps label1 at x 26 and zero moves it to -53.
   */
  private void drawPlayerPanel()
  {
      game.pfightUi.paint(game.host.graphics,0,hudX);
      GameState.setUiPosition(game.pfightUi,"label1",26 - (79 - player.health * 79 / player.maxHealth),4);
      GameState.setUiPosition(game.pfightUi,"label4",23 - (64 - (player.stamina << 6) / player.maxStamina),12);
  }

  /**
   * Runs one frame of a clash between player1 and player2. Every 15 frames player2 either changes
   * to state 31 or, for kind 4, has actor fire a type 5 projectile 20 px ahead and 36 px up.
   * player2 is pushed back 15 px every frame. The clash ends when player1 reaches its
   * recoverFrames sub-state; otherwise an effect is spawned at the hit overlap when flag is set,
   * or at a random point in the given ranges.
   */
  final void holdClash(Entity player1,Entity player2,boolean flag,int value,int maxValue,int num2,int maxNum2,Enemy actor)
  {
      player2.spawnFlag--;
      if(player2.spawnFlag <= 0)
      {
        if(player2.kind != 4)
          player2.changeState((byte)31,false,true);
        else
        {
          actor.handleEvent(actor);
          actor.handleHit(actor);
          actor.applyPhysics((byte)5,actor.mirrored,actor.originX + (actor.mirrored ? -20 : 20), actor.originY - 36,actor.jumpVelocity,false);
        }
        player2.spawnFlag = 15;
      }

      pushApart(player2,player1,15);

      if(player2.state == 15)
      {
        player2.changeState((byte)16,false,true);
      }

      if(player1.subState == player1.recoverFrames)
      {
        player1.changeState((byte)31,false,true);
        pushApart(player2,player1,10);
        spawnHitEffect(player1,player2,(byte)10);
        return;
      }

      if(flag)
      {
        spawnHitEffect(player1,player2,(byte)10);
        return;
      }

      spawnEffect((byte)10,unnamed.GameUtil.randomRange(value,maxValue),unnamed.GameUtil.randomRange(num2,maxNum2),player1.mirrored);
  }

  final void update()
  {
    ActorScene player = this.player;
    // In versus mode the enemy mirrors the player's hiding: it goes to state 15 when the player
    // hides and returns to idle 4 frames after the player reappears.
    if (player.world.mode == 2)
    {
      if (player.world.battle.actors[0].state == 18 && player.isMoving)
      {
        player.world.battle.actors[0].changeState((byte)15, false, true);
      }

      if(player.world.battle.actors[0].state == 15 && !player.isMoving)
      {
        if(player.elapsedTicks < 3)
        {
          player.elapsedTicks++;
        }
        else
        {
          player.elapsedTicks = 0;
          player.world.battle.actors[0].changeState((byte)0, false, true);
        }
      }
    }

    // The player updates first, so the enemy target links and facing below use this frame's
    // positions.
    player.update();
    for(int i = 0 ; i < player.world.battle.activeActorCount ; i++)
    {
      player.world.battle.actors[i].drawEntries(player);
      player.world.battle.actors[i].render(player);

      // 對戰模式時互相面對
      if (player.world.mode == 2)
      {
        Enemy enemy = player.world.battle.actors[i];
        ActorScene sprite = player;

        // Only idle or walking states (0, 1, 9, 18) turn to face the other fighter; attacks keep
        // their direction. Enemies of kind 12 and up never turn here.
        if(sprite.state == 0 || sprite.state == 9 || sprite.state == 1 || sprite.state == 18)
        {
          if(sprite.originX > enemy.originX)
            sprite.mirrored = false;
          else
            sprite.mirrored = true;
        }

        if(enemy.kind < 12 && (enemy.state == 0 || enemy.state == 9 || enemy.state == 1 || enemy.state == 18))
        {
          if(enemy.originX > sprite.originX)
            enemy.mirrored = false;
          else
            enemy.mirrored = true;
        }
      }
    }

    if (player.world.difficulty == 2)
    {
      player.handleDown();
    }

    // Map movement and the encounter roll only run for normal spawns; a forced encounter skips
    // them.
    if(!player.world.battle.skipSpawnRoll)
    {
      if(player.world.mode != 2)
      {
        if(player.world.mode == 0)
        {
          player.world.enemies.update();
        }

        if(player.world.difficulty != 0 || player.world.mode != 1)
        {
          player.updateCamera();
        }
      }

      // 在地圖上移動時倒數，決定是否觸發遭遇戰
      ResourceLocator r;
      if (player.world.mode == 0 && (r = player.world.battle).player.roaming)
      {
        // When the countdown reaches 0, a roll below 100 - playerStats[5] starts an encounter; for
        // example, playerStats[5] = 20 gives an 80 percent chance. A failed roll waits 30 to 40
        // more frames.
        if (r.nextAttackTimer > 0)
        {
          if(r.player.state == 1 || r.player.state == 24 || r.player.state == 19)
            r.nextAttackTimer--;
        }
        else
        {
          int key = unnamed.GameUtil.randomBelow(100);
          if(key < 100 - r.playerStats[5])
            r.autoPlay = true;
          else
            r.nextAttackTimer = (byte)unnamed.GameUtil.randomRange(30, 40);
        }

        if(r.autoPlay)
        {
          // The spawn waits until the player is out of states 19 and 24 and is more than 21 px
          // from either end of the 960 px stage.
          if(r.player.state != 19 && r.player.state != 24 && r.player.originX > 21 && r.player.originX < 939)
          {
            r.player.savedX = r.player.originX;

            r.player.changeState((byte)0,false,false);
            r.spawnRandomEncounter();
            r.addPhizEffect(2,0,0,r.player.originX,r.player.secondTop,r.player.mirrored,r.phizEffects.length);
            r.player.roaming = false;
          }

          if(!r.player.roaming)
          {
            // Map type 1 starts a mode 1 battle at phase 0. Type 2 starts a versus battle at phase
            // 1 with the intro banners. In both cases autoPlay is cleared so the spawn is not
            // repeated.
            if(r.game.enemies.frames[r.game.phase][1][0] == 1)
            {
              r.game.mode = 1;
              r.game.difficulty = 0;
              r.turnStep = -1;
              r.stepDelay = 4;
              r.focusIndex = r.actors[0].timer;
              r.panelY = 0;
              r.autoPlay = false;
            }
            else if(r.game.enemies.frames[r.game.phase][1][0] == 2)
            {
              r.game.mode = 2;
              r.game.difficulty = 1;
              r.skillActive = true;
              r.autoPlay = false;
              r.player.loadLayout(1);
              r.player.spawnFlag = 15;
              r.focusIndex = r.actors[0].timer;

              if(r.player.savedX > 480)
                r.player.mirrored = false;
              else
                r.player.mirrored = true;

              r.player.changeState((byte)2,false,false);
              // The versus camera is 480 wide, centred on savedX and clamped to the stage; for
              // example, savedX 500 gives a view from 260 to 740, and above 720 it is fixed at
              // 480.
              if(r.player.savedX > 720)
                r.game.canvas.setBounds(480,0,480,208);
              else if(r.player.savedX > 240)
                r.game.canvas.setBounds(r.player.savedX - 240,0,480,208);
              else
                r.game.canvas.setBounds(0,0,480,208);
            }
          }
        }
      }
    }

    // 主角靠近援軍時的處理
    if ( this.player.state == 0 || this.player.state == 1)
    {
      Entity enemy = this.ally;
      ActorScene u = this.player;
      if(enemy != null)
      {
        // The trigger box is 50 px wide and 70 px tall above the ally's origin, and it is only
        // checked while the player stands or walks.
        if(unnamed.GameUtil.intersects(u.secondLeft,u.secondTop,u.secondRight,u.secondBottom,enemy.originX - 25,enemy.originY - 70,enemy.originX + 25,enemy.originY))
        {
          // An ally of kind 0 joins once: its node goes from 0 to 1, or from -2 to 1 from chapter
          // 56 on. nearAlly is only set once the node is 1. Other ally kinds set nearAlly on any
          // overlap.
          if(enemy.kind == 0)
          {
            if(u.world.battle.cellStates[u.world.battle.findNodeIndex(u.world.level)] == 0)
            {
              u.world.battle.cellStates[u.world.battle.findNodeIndex(u.world.level)] = 1;
              u.world.popupType = 7;
              u.world.popupShown = true;
              u.changeState((byte)0,false,true);
            }
            else if(u.world.battle.cellStates[u.world.battle.findNodeIndex(u.world.level)] == -2 && u.world.chapter >= 56)
            {
              u.world.battle.cellStates[u.world.battle.findNodeIndex(u.world.level)] = 1;
              u.world.popupType = 7;
              u.world.popupShown = true;
              u.changeState((byte)0,false,true);
            }

            if(u.world.battle.cellStates[u.world.battle.findNodeIndex(u.world.level)] == 1)
            {
              u.nearAlly = true;
            }
          }
          else{
            u.nearAlly = true;
          }
        }
        else
        {
          u.nearAlly = false;
        }
      }
    }

    // The extra actor is only updated for the same selection and level that createAlly uses to
    // build it.
    if (allyActive)
    {
        this.ally.update();
        if(game.level == 23 && game.phase == 4)
          bossActor.update();
    }

    for(int i = 0 ; i < activeActorCount ; i++)
    {
      // The player's state 15 and state 18 follow enemy hiding. For an enemy with clones, the pool
      // lead must also be visible before the player returns to idle.
      if(this.player.state == 18 && actors[i].isMoving)
      {
        this.player.changeState((byte)15,false,true);
      }

      if(actors[i].physics != null)
      {
        if(this.player.state == 15 && !actors[i].isMoving && actors[i].physics != null && !actors[i].physics.getCurrent().isMoving)
          this.player.changeState((byte)0,false,true);
      }
      else if(this.player.state == 15 && !actors[i].isMoving)
      {
        this.player.changeState((byte)0,false,true);
      }

      try{
      // The current action has run past its last frame. A pending sub-step runs first; otherwise
      // the main queue moves forward; and with both empty the state's default follow-up is used.
      if(actors[i].startIndex >= actors[i].frameTable[actors[i].state].length && (actors[i].state != 15 && actors[i].state != 16 ))
      {// 目前的動作已播放完畢
        if(actors[i].body.currentAction[1] != -1)
        {
          actors[i].body.advanceAction(actors[i]);
        }
        else
        {
          actors[i].body.currentAction[0] = -1;

          if(actors[i].body.currentGroup[1] != -1 )
          {// 佇列往前移一格
            ActionRules rules = actors[i].body;
            Enemy actor = actors[i];
            // Shifts entries 1 to 6 down by one, so mainQueue needs at least seven entries; the
            // vacated last slot keeps its old value.
            for(int k = 0 ; k < 6 ; k++)
            {
              rules.currentGroup[k] = rules.currentGroup[k + 1];
            }
            // A failing routine start is ignored, so one bad queue entry does not stop the frame.
            try{
              rules.playAction(rules.actionSequences[rules.currentGroup[0]], actor);
            }catch(Exception e){
            }
          }
          else
          {// 佇列已空，回到下一個預設動作
            actors[i].body.currentGroup[0] = -1;
            actors[i].changeState(actors[i].stateParams[actors[i].state][0],false,true);
          }
        }
      }
      // Errors in the advance or the update are caught and logged with kind and state. Hit tests
      // and AI still run for this enemy.
      actors[i].update();
      }
      catch(Exception r)
      {
        System.out.println("錯誤人物的ID = "+actors[i].kind);
        System.out.println("錯誤的狀態 = "+actors[i].state);
      }

      this.player.onSpriteHit(actors[i]);
      this.player.onSpriteTick(actors[i]);

      if(game.difficulty == 2)
        actors[i].handleDown();

      if(actors[i].physics != null)
        actors[i].physics.update();

      // Lets the enemy's rules see the player every frame, before the idle AI decision below.
      actors[i].body.decideAction(this.player,actors[i]);

      if(actors[i].state == 0)
      {
        if(game.mode != 2 && actors[i].kind < 12)
        {
          if(actors[i].originX > this.player.originX)
            actors[i].mirrored = false;
          else
            actors[i].mirrored = true;
        }

        // 敵人AI
        if ((game.difficulty == 2 || actors[i].kind >= 12) && actors[i].kind < 15 && !this.skillActive)
        {
          ActionRules rules = actors[i].body;
          // AI only runs for idle enemies below kind 15: in the fight phase, or at any time for
          // kinds 12 to 14. After both queues empty, it waits 3 idle frames before rules.decide
          // gets the distances, the player state and a 0 to 100 roll.
          byte roll = (byte)unnamed.GameUtil.randomRange(0, 100);
          byte playerState = this.player.state;
          int dx = Math.abs(this.player.originX - actors[i].originX);
          int dy = Math.abs(this.player.originY - actors[i].originY);
          Enemy actor = actors[i];
          try
          {
            if(rules.currentAction[0] == -1 && rules.currentGroup[0] == -1)
            {
              if(rules.delay < 3)
                rules.delay++;
              else
                rules.applyRule(dx, dy, playerState, roll, actor);
            }
          }
          catch(Exception r)
          {
            System.out.println("敵人的ID = "+actor.kind);
            System.out.println("執行AI錯誤"+r.toString());
          }
        }
      }

      // Clamps both ways so each character is kept on screen relative to the other and inside the
      // stage.
      clampInBattle(this.player,actors[i]);
      clampInBattle(actors[i],this.player);

      if(game.screenState == 8)
      {
        // 對戰時角色重疊則互相推開
        if(game.mode == 2 && this.player.hasSecond && actors[i].hasSecond
           && unnamed.GameUtil.intersects(actors[i].secondLeft,actors[i].secondTop,actors[i].secondRight,actors[i].secondBottom,
                                          this.player.secondLeft,this.player.secondTop,this.player.secondRight,this.player.secondBottom))
        {
          // Each side moves by half the overlap; for example, a player right edge of 110 against
          // an enemy left edge of 100 gives 5 each, which separates them by 10 unless one is at a
          // limit.
          if(this.player.originX <= actors[i].originX)
          {
            pushApart(actors[i],this.player,(this.player.secondRight - actors[i].secondLeft)/2);
            pushApart(this.player,actors[i],(this.player.secondRight - actors[i].secondLeft)/2);
          }
          else
          {
            pushApart(this.player,actors[i],(actors[i].secondRight - this.player.secondLeft)/2);
            pushApart(actors[i],this.player,(actors[i].secondRight - this.player.secondLeft)/2);
          }
        }
      }
    }

    // The player's combo timer runs every frame; in versus mode battle phase 2 also ticks
    // actors[0].
    tickComboTimer(this.player);

    if(game.mode != 0)
      updateBattlePhase();
    else
      clampToStage(this.player);

    if(game.mode == 2)
    {// 鏡頭置於兩人中間
      // The camera centres on the two fighters' midpoint. An odd sum uses the facing to choose
      // between two adjacent pixels; for example, 301 + 400 = 701 gives midpoint 350, and the left
      // edge is 110 or 111 for a 480 px view.
      if((this.player.originX + actors[0].originX) % 2 == 0)
      {
        game.canvas.cameraX = (this.player.originX + actors[0].originX) / 2 - game.canvas.width / 2;
      }
      else if((this.player.originX + actors[0].originX) % 2 == 1)
      {
        if(this.player.mirrored)
          game.canvas.cameraX = (this.player.originX + actors[0].originX) / 2 - game.canvas.width / 2;
        else
          game.canvas.cameraX = (this.player.originX + actors[0].originX) / 2 - game.canvas.width / 2 + 1;
      }

      game.canvas.panCamera(0,0,game.canvas.limitWidth,game.canvas.limitHeight);
    }

    // Sorting last means drawing sees this frame's priorities.
    sortActorQueue();
  }

  // 人物與敵人的圖層排序
  private void sortActorQueue()
  {
    // A bubble sort by ascending priority. Only a strictly smaller priority swaps, so actors with
    // equal priority keep their order.
    byte pos2a = 0;
    byte pos2b = 0;

    for(int k = 0; k < actorQueue.size ; k++)
    {
      for(int j = 0 ; j < actorQueue.size - k - 1 ; j++)
      {
        Object obj1 = actorQueue.get(j);
        Object obj2 = actorQueue.get(j + 1);

        if(obj1 instanceof ActorScene)
          pos2a = ((ActorScene)actorQueue.get(j)).drawPriority;
        else if(obj1 instanceof Enemy)
          pos2a = ((Enemy)actorQueue.get(j)).drawPriority;

        if(obj2 instanceof ActorScene)
          pos2b = ((ActorScene)actorQueue.get(j + 1)).drawPriority;
        else if(obj2 instanceof Enemy)
          pos2b = ((Enemy)actorQueue.get(j + 1)).drawPriority;

        if(pos2b < pos2a)
        {
          actorQueue.set(obj1,j + 1);
          actorQueue.set(obj2,j);
        }
      }
    }
  }

  // 建立援軍
  final void createAlly()
  {
    // An ally exists if either ally flag in the level data is set; flag 1 gives kind 0 and flag 3
    // gives kind 1.
    if (game.enemies.frames[game.phase][1][1] != 0 || game.enemies.frames[game.phase][1][3] != 0)
    {
        allyActive = true;
        ally = new Entity(game);
        // For this selection and level a second actor is built from ally table row 2 and placed at
        // 60, 280.
        if(game.level == 23 && game.phase == 4)
        {
          bossActor = new Entity(game);
          Image[] img = new Image[1];
          bossActor.cells = unnamed.GameUtil.readShortRows(allyMouIndex[2],5,"/ally/2.mou");
          bossActor.frames = unnamed.GameUtil.readPairedShortTable(allyFlIndex[2],4,"/ally/2.fl","/ally/2.frm");
          bossActor.frameTable = allyActionTable[2];
          bossActor.stateParams = allyNextActions;
          img[0] = unnamed.GameUtil.loadImage("/ally/2.png");
          bossActor.images = img;
          bossActor.setOrigin(60, 280);
          bossActor.enabled = true;
        }

        Image[] img = new Image[1];

        if (game.enemies.frames[game.phase][1][1] != 0)
           ally.kind = 0;
        else if (game.enemies.frames[game.phase][1][3] != 0)
           ally.kind = 1;

        ally.cells = unnamed.GameUtil.readShortRows(allyMouIndex[ally.kind],5,"/ally/"+ally.kind+".mou");
        ally.frames = unnamed.GameUtil.readPairedShortTable(allyFlIndex[ally.kind],4,"/ally/"+ally.kind+".fl","/ally/"+ally.kind+".frm");
        ally.frameTable = allyActionTable[ally.kind];
        ally.stateParams = allyNextActions;
        img[0] = unnamed.GameUtil.loadImage("/ally/"+ally.kind+".png");
        ally.images = img;
        // The ally's x comes from the level entry at 2*kind + 2: index 2 for kind 0 and index 4
        // for kind 1.
        ally.setOrigin(game.enemies.frames[game.phase][1][2*ally.kind + 2], 280);
        ally.enabled = true;
        ally.mirrored = true;
      }
  }

  /**
   * Clearing allyActive stops update from touching ally, so it is safe to drop the reference
   * afterwards.
   */
  final void removeAlly()
  {
    allyActive = false;
    if(ally != null)
    {
      ally = null;
      unnamed.GameUtil.collectGarbage();
    }
  }

  // 在同一位置產生左右兩個特效
  final void spawnDoubleEffect(int x, int y)
  {
    // Spawns effect type 7 at the same spot facing both ways.
    spawnEffect((byte)7,x,y,false);
    spawnEffect((byte)7,x,y,true);
  }

  // 在攻擊範圍與身體範圍的重疊處產生特效
  final void spawnHitEffect(Entity sprite1,Entity sprite2,byte type)
  {
    // The effect point is random inside the intersection of sprite1's attack box and sprite2's
    // body box, so it appears where the hit landed.
    int left = sprite1.firstLeft > sprite2.secondLeft ? sprite1.firstLeft : sprite2.secondLeft;
    int right = sprite1.firstRight < sprite2.secondRight ? sprite1.firstRight : sprite2.secondRight;
    int top = sprite1.firstTop > sprite2.secondTop ? sprite1.firstTop : sprite2.secondTop;
    int bottom = sprite1.firstBottom < sprite2.secondBottom ? sprite1.firstBottom : sprite2.secondBottom;

    spawnEffect(type,unnamed.GameUtil.randomRange(left,right),unnamed.GameUtil.randomRange(top,bottom),sprite1.mirrored);
  }

  /**
   * The first argument is the effectSequence row. The effect takes the first free of the 30 slots
   * and is dropped when all are busy.
   */
  final void spawnEffect(byte damage,int x,int y,boolean direction)
  {
        for(int i = 0; i < damageNumbers.length ; i++)
          if(damageNumbers[i][0] == 0)
          {
            damageNumbers[i][0] = 1;
            damageNumbers[i][1] = damage;
            damageNumbers[i][2] = x;
            damageNumbers[i][3] = y;
            damageNumbers[i][4] = direction ? 0 : 1;
            // Step -1 means the first advanceEffects moves it to frame 0, so advanceEffects must
            // run before drawEffects for a new slot, or the -1 index throws.
            damageNumbers[i][5] = -1;
            break;
          }
  }

  /**
   * Steps each active effect through its sequence once, then frees the slot.
   */
  final void advanceEffects()
  {
    for(int i = 0 ; i < damageNumbers.length ; i++)
      {
        if(damageNumbers[i][0] == 1)
        {
          if(damageNumbers[i][5] < effectSequence[damageNumbers[i][1]].length - 1)
            damageNumbers[i][5]++;
          else
          {
            damageNumbers[i][0] = 0;
            damageNumbers[i][5] = 0;
          }
        }
    }
  }

  /**
   * Draws each active effect's current frame; slot field 4 equal to 0 selects the unmirrored
   * drawing.
   */
  final void drawEffects()
  {
      for(int i = 0 ; i < damageNumbers.length ; i++)
      {
        if(damageNumbers[i][0] == 1)
          drawFrame(effectImages,effectModules,effectFrames,damageNumbers[i][2],damageNumbers[i][3],effectSequence[damageNumbers[i][1]][damageNumbers[i][5]], damageNumbers[i][4] == 0);
      }
  }

  // 傷害數字
  public final void drawHitSparks()
  {
    // Steps 0 and 1 use the small digit strip and crit mark; later steps use the larger ones.
    // Digits are centred in a 104 px box around the hit x; for two digits the small style adds
    // (104 - 38) >> 1 = 33.
    for(int i = 0 ; i < hitSparks.length ; i++)
    {
      if(hitSparks[i][0] != 0)
      {
          if(hitSparks[i][3] < 2)
          {
            if(hitSparks[i][0] == 2)
              game.host.renderer.drawAligned(numberImages[4],hitSparks[i][1],hitSparks[i][2],0,33);

            drawDigits(hitSparks[i][4],numberImages[3],12,16,game.canvas.toScreenX(hitSparks[i][1] - 52) + (104 - 19 * GameCanvas.digitCount(hitSparks[i][4]) >> 1),game.canvas.toScreenY(hitSparks[i][2]) - 26,20);
          }
          else
          {
            if(hitSparks[i][0] == 2)
              game.host.renderer.drawAligned(numberImages[5],hitSparks[i][1],hitSparks[i][2],0,33);

            drawDigits(hitSparks[i][4],numberImages[2],14,18,game.canvas.toScreenX(hitSparks[i][1] - 52) + (104 - 22 * GameCanvas.digitCount(hitSparks[i][4]) >> 1),game.canvas.toScreenY(hitSparks[i][2]) - 21,20);
          }
      }
    }
  }

  /**
   * A number lives six updates. From step 2 to 5 it rises 4 px per update (16 px in all), and it
   * is freed once step 5 has been reached.
   */
  final void updateHitSparks()
  {
    for(int i = 0 ; i < hitSparks.length ; i++)
    {
      if(hitSparks[i][0] != 0)
      {
        if(hitSparks[i][3] < 5)
        {
            hitSparks[i][3]++;
            if(hitSparks[i][3] >= 2)
            {// 開始向上飄
              hitSparks[i][2] -= 4;
            }
        }
        else
          hitSparks[i][0] = 0;
      }
    }
  }

  // 以數字圖逐位繪製數值
  private void drawDigits(int value,Image img,int imgWidth,int imgHeight,int x,int yOffset,int z)
  {
    // Each decimal character is parsed as a digit, so the value must not be negative.
    String val = String.valueOf(value);
    int posA = 0,posB = 0,posC = 0;

    for(int i = 0 ; i < val.length() ; i++)
    {
      posA = Integer.valueOf(String.valueOf(val.charAt(i))).intValue();
      posB = yOffset;
      posC = x + (i * imgWidth);

      game.host.graphics.setClip(posC,posB,imgWidth,imgHeight);
      // The strip holds digits side by side; clipping to one cell and shifting left by digit*width
      // shows that digit. For example, 7 with width 12 shifts the image 84 px.
      game.host.graphics.drawImage(img,posC - (posA * imgWidth),posB,20);
      game.host.graphics.setClip(0,0,game.canvas.width,game.canvas.height);
    }
  }

  /**
   * Only after the effect tick passes 3, each call draws the next of the twelve frames for the
   * player and actors[0]. effectFrame keeps increasing past the end, so drawing stops until it is
   * reset.
   */
  final void drawBodyMoves()
  {
    if(game.effectTick > 3)
    {
      if(player.effectFrame < bodyMoves.length)
        drawFrame(iconImages,spriteRects,bodyMoves,player.effectX,player.effectY,player.effectFrame,player.mirrored);
      player.effectFrame++;

      if(actors[0].effectFrame < bodyMoves.length)
        drawFrame(iconImages,spriteRects,bodyMoves,actors[0].effectX,actors[0].effectY,actors[0].effectFrame,actors[0].mirrored);
      actors[0].effectFrame++;
    }
  }

  // 重新抽選座標，直到與其他項目的距離不小於5
  public static void spreadRows(int i,int treeNo, int height, int[][] yPos)
  {
    // Re-rolls yPos[i][treeNo] from 0 to 187 until it is at least 5 away from every other row's
    // value. The loop only ends if such a value exists.
    boolean flag = false;

    for(int j = 0 ; j < yPos.length ; j++)
    {
      if (i != j && Math.abs( yPos[i][treeNo] - yPos[j][treeNo]) < 5)
      {
        flag = true;
        break;
      }
    }

    while(flag)
    {
      yPos[i][treeNo] = unnamed.GameUtil.randomBelow(188);

      flag = false;
      for(int l = 0 ; l < yPos.length ; l++)
      {
          if (i != l && Math.abs( yPos[i][treeNo] - yPos[l][treeNo]) < 5)
          {
            flag = true;
            break;
          }
      }
    }
  }

  /**
   * Each active slot draws the frame given by its type, sequence and step; field 7 equal to 0
   * means unmirrored.
   */
  final void drawPhizEffects()
  {
      for(int i = 0 ; i < phizEffects.length ; i++)
      {
        if(phizEffects[i][0] == 1)
        {
          drawFrame(phizImages[phizEffects[i][1]],phizModules[phizEffects[i][1]],phizFrames[phizEffects[i][1]]
            ,phizEffects[i][4],phizEffects[i][5]
            ,phizSequences[phizEffects[i][1]][phizEffects[i][2]][phizEffects[i][6]][0]
            ,phizEffects[i][7] == 0);
        }
      }
  }

  // type:特效編號，s:次序編號，x,y:座標，direction:方向，limit:搜尋欄位數
  final void addPhizEffect(int type, int s, int mode, int x, int y, boolean direction, int limit)
  {
    // Only the first limit slots are searched; with all of them busy the effect is dropped. Field
    // 3 is set to 0, so effects added here play once.
    for(int a = 0 ; a < limit ; a++)
    {
        if(phizEffects[a][0] == 0)
        {
          phizEffects[a][0] = 1;
          phizEffects[a][1] = type;
          phizEffects[a][2] = s;
          phizEffects[a][3] = 0;
          phizEffects[a][4] = x;
          phizEffects[a][5] = y;
          phizEffects[a][6] = 0;
          phizEffects[a][7] = direction ? 0 : 1;
          return;
        }
    }
  }

  /**
   * At the end of a sequence, a slot whose field 3 is -1 loops from step 0. Any other slot is
   * freed, and a pending pause is lifted by resuming the menu controller.
   */
  final void advancePhizEffects()
  {
      for(int i = 0 ; i < phizEffects.length ; i++)
      {
        if(phizEffects[i][0] == 1)
        {
          if(phizEffects[i][6] < phizSequences[phizEffects[i][1]][phizEffects[i][2]].length - 1)
          {
            phizEffects[i][6]++;
          }
          else
          {
            if(phizEffects[i][3] != -1)
            {
              phizEffects[i][6] = 0;
              phizEffects[i][0] = 0;
              if(paused)
              {
               paused = false;
               game.script.advance();
              }
            }
            else
              phizEffects[i][6] = 0;
          }
        }
      }
  }

  /**
   * Must run before addPhizEffect or any draw, since it creates the five slots and the per-type
   * modules and images.
   */
  final void loadPhizResources()
  {
      phizEffects = new int[5][8];
      phizModules = new short[3][][];
      phizModules[0] = unnamed.GameUtil.readShortRows(14,5,"/phiz/0.mou");
      phizModules[1] = unnamed.GameUtil.readShortRows(6,5,"/phiz/1.mou");
      phizModules[2] = unnamed.GameUtil.readShortRows(2,5,"/phiz/2.mou");
      phizImages = new Image[3][1];
      phizImages[0][0] = unnamed.GameUtil.loadImage("/phiz/0.png");
      phizImages[1][0] = unnamed.GameUtil.loadImage("/phiz/1.png");
      phizImages[2][0] = unnamed.GameUtil.loadImage("/phiz/2.png");
  }

  // 依模組表繪製一個畫格，方向相反時以鏡像繪製
  final void drawFrame(Image[] imgs, short[][] modules, short[][][] frames, int x, int y, int id, boolean direction)
  {
      // With direction true the parts are drawn as stored. Otherwise each part's x offset is
      // negated and its transform is flipped: XOR 2 for codes below 4, XOR 1 for 4 and up.
      if(direction)
      {
          for(int c = 0 ; c < frames[id].length ; c++)
          {
            game.host.renderer.drawTransformedInViewport(imgs[modules[frames[id][c][0]][0]],modules[frames[id][c][0]][1],modules[frames[id][c][0]][2],
                                                         modules[frames[id][c][0]][3],modules[frames[id][c][0]][4],frames[id][c][1],frames[id][c][2] + x,frames[id][c][3] + y);
          }
          return;
      }

      for(int c = 0 ; c < frames[id].length ; c++)
      {
        unnamed.Renderer renderer = game.host.renderer;
        Image image = imgs[modules[frames[id][c][0]][0]];
        short short2 = modules[frames[id][c][0]][1];
        short short3 = modules[frames[id][c][0]][2];
        short short4 = modules[frames[id][c][0]][3];
        short short5 = modules[frames[id][c][0]][4];
        short short6 = frames[id][c][1];
        int n2 = x - frames[id][c][2];
        int n3 = frames[id][c][3] + y;
        if (short6 < 4) {
          renderer.drawTransformedInViewport(image, short2, short3, short4, short5, short6 ^ 2, n2, n3);
        }
        else {
          renderer.drawTransformedInViewport(image, short2, short3, short4, short5, short6 ^ 1, n2, n3);
        }
      }
  }

  /**
   * Moves the grabbed world entity by grabDx and grabDy each frame; in phase 0 the camera follows
   * it. When the timer runs out the motion state is cleared and the menu controller resumes.
   */
  final void updateGrab()
  {
    if(grabbing && grabTimer > 0)
    {
      Entity enemy = (Entity) game.script.entities.get(grabTarget);

      enemy.originX += grabDx;
      enemy.originY += grabDy;

      if(grabPhase == 0)
        game.canvas.moveTo(enemy.originX - 88,enemy.originY - 104);

      grabTimer--;
      if(grabTimer <= 0)
      {
        grabbing = false;
        grabDx = 0;
        grabDy = 0;
        grabPhase = -1;
        game.script.advance();
      }
    }
  }

  /**
   * Waits until the target reaches the last frame of its motion with a follow-up other than 30. It
   * then switches to that state and resumes the menu controller.
   */
  final void updateRelease()
  {
    if(releasing && grabTimer > 0)
    {
      Entity enemy = (Entity) game.script.entities.get(grabTarget);

      if(grabPhase == 0)
        game.canvas.moveTo(enemy.originX - 88,enemy.originY - 104);

      // The follow-up check keeps state 30 chains from ending the release early.
      if(enemy.startIndex >= enemy.frameTable[enemy.state].length - 1 && enemy.stateParams[enemy.state][0] != 30)
      {
        grabTimer = 0;
        enemy.changeState(enemy.stateParams[enemy.state][0],false,true);
        releasing = false;
        game.script.advance();
      }
    }
  }

  /**
   * Keeps forcing the target's enabled flag to shown each frame until the timer ends, then resumes
   * the script.
   */
  final void updateHide()
  {
    if(grabTimer > 0 && hideActive)
    {
      Entity enemy = (Entity) game.script.entities.get(grabTarget);
      enemy.enabled = shown;

      grabTimer--;
      if(grabTimer <= 0)
      {
        grabTimer = 0;
        hideActive = false;
        game.script.advance();
      }
    }
  }

  /**
   * Maps recoverMode to a state: 0 idle, 2 state 1, and 1 and 3 state 2 facing unmirrored or
   * mirrored. Other modes leave the actor unchanged.
   */
  static void applyRecovery(Entity u)
  {
    switch(u.groupIndex)
    {
        case 0:
          u.changeState((byte)0,false,true);
          break;

        case 1:
          u.mirrored = false;
          u.changeState((byte)2,false,true);
          break;

        case 2:
          u.changeState((byte)1,false,true);
          break;

        case 3:
          u.mirrored = true;
          u.changeState((byte)2,false,true);
          break;

        default:
          break;
    }
  }

  // 依章節進度決定地圖上開放的節點數
  final void updateUnlockedCount()
  {
     // Pairs of chapter threshold and node count in ascending order, so the last threshold reached
     // wins; for example, chapter 40 passes 39 but not 41 and gives 9. Below chapter 3 the count
     // is unchanged.
     byte[] store = new byte[]{3,3,10,4,15,6,29,7,36,8,39,9,41,10,42,11,44,13,47,14,49,15,50,16,55,23};

     for(int i = 0 ; i < store.length ; i+=2)
     {
       if(game.chapter >= store[i])
       {
         unlockedCount = store[i + 1];
       }
     }
  }

  // 地圖所選取的狀態
  final byte findMapNode(int chapter, int x, int y)
  {
    // Selections below 17 map to fixed values 1, 5 and 10. Selections 17 to 22 search zone
    // rectangles that exclude the left and top edge and include the right and bottom. Higher
    // selections search node ids. -1 means no match.
    inSpecialZone = false;

    if(game.level < 5)
    {
      return 1;
    }
    else if(game.level < 11)
    {
        return 5;
    }
    else if(game.level < 17)
    {
        return 10;
    }
    else if(game.level < 23)
    {
        inSpecialZone = true;

        for(byte i = 0 ; i < zoneBounds[chapter][0].length ; i++)
        {
          if(x > zoneBounds[chapter][0][i] && x <= zoneBounds[chapter][2][i] && y > zoneBounds[chapter][1][i] && y <= zoneBounds[chapter][3][i])
            return  i;
        }
    }
    else
    {
        for(byte i = 0 ; i < mapNodes[2].length ; i++)
        {
           if(game.level == mapNodes[2][i])
           {
             return  i;
           }
        }
    }

    return -1;
  }

  /**
   * Linear search of mapNodes row 2 for the id, returning -1 when none matches.
   */
  final byte findNodeIndex(byte i)
  {
       for(byte ii = 0 ; ii < mapNodes[2].length ; ii++)
        {
           if(i == mapNodes[2][ii])
           {
             return ii;
           }
        }
      return -1;
  }

  // 游標移到選取的節點，鏡頭跟著移動
  final void focusSelectedNode()
  {
    // Puts the cursor on the selected node and limits the camera to the 300 by 320 map, shifted so
    // the cursor sits 88 px from the left edge.
    game.cursorX = mapNodes[0][selectedIndex];
    game.cursorY = mapNodes[1][selectedIndex];

    game.canvas.setBounds(0,0,300,320);
    game.canvas.moveTo(game.cursorX - 88,0);
    game.canvas.panCamera(0,0,300,320);
  }

  // 繪製世界地圖
  final void drawWorldMap()
  {
    game.host.graphics.setColor(4535324);
    // A line is drawn only when its end node index is below unlockedCount.
    for(int i = 0 ; i < mapNodes[4].length ; i++)
      {
        if(mapNodes[4][i] < unlockedCount)
        game.host.graphics.drawLine(game.canvas.toScreenX(mapNodes[0][mapNodes[3][i]]),game.canvas.toScreenY(mapNodes[1][mapNodes[3][i]])
                                    , game.canvas.toScreenX(mapNodes[0][mapNodes[4][i]]),game.canvas.toScreenY(mapNodes[1][mapNodes[4][i]]));
      }

    // Node ids below 17 draw as 13 px squares coloured by cellStates; others use map icons 8 or 9.
    // Negative ids are skipped.
    for(int i = 0 ; i < unlockedCount ; i++)
    {
      if(mapNodes[2][i] >= 0)
      {
        if(mapNodes[2][i] < 17 )
        {
          if(cellStates[i] > 0)
            game.host.graphics.setColor(14791168);
          else
            game.host.graphics.setColor(7493163);

          game.host.graphics.fillRect(game.canvas.toScreenX(mapNodes[0][i] - 6),game.canvas.toScreenY(mapNodes[1][i] - 6) ,13,13);
        }
        else
        {
          if(cellStates[i] > 0)
          game.host.renderer.drawRotated(mapIcons[9],game.canvas.toScreenX(mapNodes[0][i]),game.canvas.toScreenY(mapNodes[1][i]),0,3);
          else
          game.host.renderer.drawRotated(mapIcons[8],game.canvas.toScreenX(mapNodes[0][i]),game.canvas.toScreenY(mapNodes[1][i]),0,3);
        }
      }
    }
    // The chapter target blinks every other frame, and the cursor shows two frames out of four.
    if(targetSlots[game.chapter] >= 0 && game.frameTick % 2 < 1)
    {
      game.host.renderer.drawRotated(mapIcons[7],game.canvas.toScreenX(mapNodes[0][targetSlots[game.chapter]]),game.canvas.toScreenY(mapNodes[1][targetSlots[game.chapter]]),0,3);
    }

    if(game.frameTick % 4 < 2)
    {
      if(inSpecialZone)
      {
        game.host.renderer.drawRotated(mapIcons[4],game.canvas.toScreenX(zoneBounds[game.level - 17][4][selectedIndex]),game.canvas.toScreenY(zoneBounds[game.level - 17][5][selectedIndex]),0,3);
      }
      else
        game.host.renderer.drawRotated(mapIcons[4],game.canvas.toScreenX(mapNodes[0][selectedIndex])
                                           ,game.canvas.toScreenY(mapNodes[1][selectedIndex]),0,3);
    }
  }

  /**
   * RC4 key setup. The key must be non-empty because of the modulo by its length.
   */
  private void rc4Init(byte[] key)
  {
    for(int i = 0; i < 256; i++)
    {
        rc4State[i] = (byte)i;
    }

    int j = 0;

    for(int i = 0; i < 256; i++)
    {
        // The table holds signed bytes, but masking with 255 makes j + s equal to the unsigned sum
        // mod 256, so the permutation matches the unsigned algorithm.
        j = j + rc4State[i] + key[i % key.length] & 255;
        byte byte1 = rc4State[i];
        rc4State[i] = rc4State[j];
        rc4State[j] = byte1;
    }

    rc4I = 0;
    rc4J = 0;
  }

  /**
   * Folds the string's bytes from last to first with i = i*147 ^ b, starting from 147; bytes are
   * signed.
   */
  private static final int hashString(String s) {
    byte abyte0[] = s.getBytes();
    int i = 147;
    try
    {
        int j = abyte0.length;
        while(j > 0)
        {
            j--;
            i = i * 147 ^ abyte0[j];
        }
        return i;
    }
    catch(Exception _ex)
    {
        return i;
    }
  }

  /**
   * Returns 0 until the splash finishes and licenseLevel reaches 1.
   */
  public static long nowMillis() {
    return licenseLevel < 1 ? 0L : System.currentTimeMillis();
  }

  /**
   * Returns null until licenseLevel reaches 1. Without a class, a leading slash is added, so
   * "a.png" is opened as "/a.png" through String's class.
   */
  public static InputStream openResource(Class class1, String s) {
    if(licenseLevel < 1) {
      return null;
    }
    if(class1 != null) {
      return class1.getResourceAsStream(s);
    }

    if(!s.startsWith("/")) {
      s = "/" + s;
    }

    return "".getClass().getResourceAsStream(s);
  }

  /**
   * Each character becomes (c - 1) XOR its index, so the result depends on position as well as
   * value.
   */
  private String decodeString(String s)
  {
    char ac[] = new char[s.length()];
    s.getChars(0, s.length(), ac, 0);
    int c = 0;

    for(int i = 0; i < ac.length; i++)
    {
        ac[i] = (char)(ac[i] - 1 ^ c++);
    }

    return new String(ac);
  }

  /**
   * RC4 keystream applied to k bytes from abyte0 at offset i into abyte1 at offset j. The saved
   * indices let successive calls continue the same stream.
   */
  private void rc4Crypt(byte abyte0[], int i, byte abyte1[], int j, int k)
  {
    int l = rc4I;

    int i1 = rc4J;

    for(int j1 = 0; j1 < k; j1++)
    {
        l = l + 1 & 255;
        i1 = i1 + rc4State[l] & 255;
        byte byte1 = rc4State[l];
        rc4State[l] = rc4State[i1];
        rc4State[i1] = byte1;
        abyte1[j + j1] = (byte)(abyte0[i + j1] ^ rc4State[rc4State[l] + rc4State[i1] & 255]);
    }

    rc4I = l;
    rc4J = i1;
  }

  /**
   * Loads the standard SHA-1 initial chaining values and resets the counters. It allocates a
   * 64-byte block buffer and an 80-word schedule, which finishDigest later drops.
   */
  private final void initMd5()
  {
    md5A = 0x67452301;
    md5B = 0xefcdab89;
    md5C = 0x98badcfe;
    md5D = 0x10325476;
    md5E = 0;
    md5Length = 0;
    md5BufferLength = 0;
    md5E = -1009589776;
    md5Buffer = new byte[64];
    md5Words = new int[80];
  }

  /**
   * Writes j big-endian into four bytes starting at i.
   */
  private static void writeInt(byte abyte0[], int i, int j) {
    abyte0[i] = (byte)(j >>> 24);
    abyte0[i + 1] = (byte)(j >>> 16);
    abyte0[i + 2] = (byte)(j >>> 8);
    abyte0[i + 3] = (byte)j;
  }

  /**
   * SHA-1 compression of one 64-byte block at offset i: sixteen big-endian words are expanded to
   * 80, mixed over four rounds of 20, and added to the chaining values. 512 bits are counted.
   */
  private void processBlock(byte abyte0[], int i) {
    int ai[] = md5Words;
    int j = 0;
    int k = i;
    while(j < 16) {
        ai[j] = abyte0[k] << 24 | (abyte0[k + 1] & 0xff) << 16 | (abyte0[k + 2] & 0xff) << 8 | abyte0[k + 3] & 0xff;
        j++;
        k += 4;
    }

    // Each new word is the rotate-left-by-one of the XOR of the words 3, 8, 14 and 16 places back.
    for(j = 16; j < 80; j++) {
        k = ai[j - 3] ^ ai[j - 8] ^ ai[j - 14] ^ ai[j - 16];
        ai[j] = k << 1 | k >>> 31;
    }

    int l = md5A;
    int i1 = md5B;
    int j1 = md5C;
    int k1 = md5D;
    int l1 = md5E;
    for(j = 0; j < 20; j++) {
        int i2 = (l << 5 | l >>> 27) + (i1 & j1 | ~i1 & k1) + l1 + ai[j] + 0x5a827999;
        l1 = k1;
        k1 = j1;
        j1 = i1 << 30 | i1 >>> 2;
        i1 = l;
        l = i2;
    }

    for(; j < 40; j++) {
        int j2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[j] + 0x6ed9eba1;
        l1 = k1;
        k1 = j1;
        j1 = i1 << 30 | i1 >>> 2;
        i1 = l;
        l = j2;
    }

    for(; j < 60; j++) {
        int k2 = (l << 5 | l >>> 27) + (i1 & j1 | i1 & k1 | j1 & k1) + l1 + ai[j] + 0x8f1bbcdc;
        l1 = k1;
        k1 = j1;
        j1 = i1 << 30 | i1 >>> 2;
        i1 = l;
        l = k2;
    }

    for(; j < 80; j++) {
        int l2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[j] + 0xca62c1d6;
        l1 = k1;
        k1 = j1;
        j1 = i1 << 30 | i1 >>> 2;
        i1 = l;
        l = l2;
    }

    md5A += l;
    md5B += i1;
    md5C += j1;
    md5D += k1;
    md5E += l1;
    md5Length += 512;
  }

  /**
   * Pads with 0x80 and zeros to byte 56, adding a block when the 0x80 lands past byte 56. It
   * appends the 64-bit bit length, compresses, and writes the five chaining words big-endian at
   * offset i. A second call skips the padding and returns the same digest.
   */
  private final void finishDigest(byte abyte0[], int i)
  {
    byte abyte1[] = md5Buffer;

    if(abyte1 != null)
    {
        int k = md5BufferLength;

        // Processed bits plus eight per buffered byte, captured before padding changes the buffer.
        long l = md5Length + (k << 3);

        abyte1[k++] = -128;

        if(k > 56)
        {
            while(k < 64)
            {
              abyte1[k++] = 0;
            }

            processBlock(abyte1, 0);

            k = 0;
        }

        while(k < 56)
        {
            abyte1[k++] = 0;
        }

        writeInt(abyte1, 56, (int)(l >> 32));
        writeInt(abyte1, 60, (int)l);
        processBlock(abyte1, 0);
        md5Buffer = null;
        md5Words = null;
    }

    writeInt(abyte0, i, md5A);
    writeInt(abyte0, i + 4, md5B);
    writeInt(abyte0, i + 8, md5C);
    writeInt(abyte0, i + 12, md5D);
    writeInt(abyte0, i + 16, md5E);
  }

  /**
   * Returns the 20-byte digest of everything fed in since the last initMd5.
   */
  private final byte[] digestBytes()
  {
    byte abyte0[] = new byte[20];
    finishDigest(abyte0, 0);
    return abyte0;
  }

  /**
   * Tops up a partly filled buffer first, then compresses whole 64-byte blocks straight from the
   * input and stores the remainder. The buffer therefore always holds fewer than 64 bytes between
   * calls.
   */
  private final void updateDigest(byte abyte0[], int i, int j) {
    if(md5BufferLength > 0) {
        int k = 64 - md5BufferLength;
        if(j >= k) {
            System.arraycopy(abyte0, i, md5Buffer, md5BufferLength, k);
            processBlock(md5Buffer, 0);
            md5BufferLength = 0;
            i += k;
            j -= k;
        }
    }

    for(; j >= 64; j -= 64) {
        processBlock(abyte0, i);
        i += 64;
    }

    System.arraycopy(abyte0, i, md5Buffer, md5BufferLength, j);
    md5BufferLength += j;
  }

  /**
   * Returns the display's current screen only after the splash; before that, or when nothing is
   * shown, it returns null.
   */
  public static Displayable currentDisplayable() {
    return Display.getDisplay(midlet).getCurrent() != null ? (licenseLevel < 1 ? null : Display.getDisplay(midlet).getCurrent()) : null;
  }

  /**
   * Called once by run after the splash loop; it lifts every licenseLevel gate.
   */
  private void incrementLoad() {
    licenseLevel++;
  }

  /**
   * Reads four bytes at i as an unsigned big-endian int.
   */
  private static int readInt(byte abyte0[], int i) {
    return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
  }

  /**
   * abyte1 is the blob, at least 36 bytes long, and its first byte must equal magicByte. The RC4
   * key is the digest of blob bytes 1 to 7 followed by abyte0. Everything after the 8-byte header
   * is decrypted, and the digest of the header plus all but the last 20 plain bytes must match
   * those 20 bytes. Any mismatch throws IllegalArgumentException.
   */
  private byte[] decryptData(byte abyte0[], byte abyte1[])
  {
    int i = abyte1.length;

    if(i < 36) {
        throw new IllegalArgumentException();
    }

    if(abyte1[0] != magicByte) {
        throw new IllegalArgumentException();
    }

    initMd5();
    updateDigest(abyte1, 1, 7);
    updateDigest(abyte0, 0, abyte0.length);
    rc4Init(digestBytes());

    byte abyte3[] = new byte[i - 8];

    rc4Crypt(abyte1, 8, abyte3, 0, i - 8);
    initMd5();
    updateDigest(abyte1, 0, 8);
    updateDigest(abyte3, 0, i - 28);

    byte abyte4[] = digestBytes();

    // 校驗資料尾端的摘要
    for(int j = 0; j < 20; j++) {
        if(abyte4[j] != abyte3[i - 28 + j]) {
            throw new IllegalArgumentException();
        }
    }

    // The plain text starts with the output length and a marker word that must be -1. The payload
    // lies between these 8 bytes and the 20-byte check, so it is i - 36 bytes: 1889 for a
    // 1925-byte blob. The stated length must be at least that, or the copy throws.
    int k = readInt(abyte3, 0);

    int todo = readInt(abyte3, 4);

    byte abyte5[] = new byte[k];

    if(todo == -1) {
        System.arraycopy(abyte3, 8, abyte5, 0, i - 36);
        return abyte5;
    }

    throw new IllegalArgumentException();
  }

  /**
   * Builds a 16-byte key from two transformed 8-character literals and decrypts the bytes read at
   * class load. Any failure returns null.
   */
  private byte[] loadKeyedData()
  {
    try
    {
        byte abyte1[] = new byte[16];

        System.arraycopy(decodeString("8e;gh81b").getBytes(), 0, abyte1, 0, 8);
        System.arraycopy(decodeString("f36;=>e8").getBytes(), 0, abyte1, 8, 8);
        return decryptData(abyte1, data);
    }
    catch(Exception _ex)
    {
        return null;
    }
  }

  /**
   * A failed decryption leaves data null, so the first read throws and the catch ends the MIDlet.
   */
  private void loadImages()
  {
    try
    {
        data = loadKeyedData();

        int j = 0;
        // The payload starts with twenty big-endian ints, stored as decimal strings.
        for(int i = 0; i < strings.length; i++)
        {
            strings[i] = "" + ((data[j] & 255) << 24 | (data[j + 1] & 255) << 16 | (data[j + 2] & 255) << 8 | data[j + 3] & 255);
            j += 4;
        }

        // Twenty ints take 80 bytes, so the image data starts at offset 80. After this the
        // decrypted buffer is released.
        splashImage = Image.createImage(data, 80, data.length - 80);

        data = null;

        if(splashImage == null) {
          midlet.notifyDestroyed();
        }
    }
    catch(Exception _ex)
    {
        data = null;
        midlet.notifyDestroyed();
    }
  }

  /**
   * Draws s in white over four black copies offset by one pixel, giving an outline. Anchor 20 is
   * TOP|LEFT in MIDP Graphics.
   */
  private static final void DrawEffect(Graphics g, String s, int i, int j)
  {
    g.setColor(0);
    g.drawString(s, i, j - 1, 20);
    g.drawString(s, i - 1, j, 20);
    g.drawString(s, i + 1, j, 20);
    g.drawString(s, i, j + 1, 20);
    g.setColor(0xffffff);
    g.drawString(s, i, j, 20);
  }

  /**
   * Hands control back to the MIDlet, which must be a GameMIDlet, once the splash ends.
   */
  public void startGame() throws Exception
  {
    ((GameMIDlet)midlet).restartGame();
    ((GameMIDlet)midlet).resumeApp();
  }

  private void tick() {
  }

  /**
   * Splash constructor: sets a 64 ms frame period and a 2048 ms budget, decrypts and loads the
   * splash before showing this canvas full screen. The loop only starts when start2 is called.
   */
  public ResourceLocator(MIDlet mIDlet, int i) {
    loadCounter = 64;
    frameBudgetMs = 2048L;
    elapsedMs = 0L;
    midlet = mIDlet;
    loadImages();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Adds the frame period to elapsedMs for each frame while the canvas is shown, however long the
   * frame took, so the splash lasts 2048 / 64 = 32 shown frames. It then lifts the gate and starts
   * the game, ignoring any exception.
   */
  public void run() {
    while(elapsedMs < frameBudgetMs)
    {
        if(isShown())
        {
            long l = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Frames that finish early sleep out the rest of the 64 ms period.
            int j = (int)(System.currentTimeMillis() - l);
            if(j < loadCounter)
            {
                try
                {
                    Thread.sleep(loadCounter - j);
                }
                catch(Exception _ex) { }
                elapsedMs += loadCounter;
                continue;
            }
            elapsedMs += loadCounter;
        }
    }

    incrementLoad();

    try
    {
        startGame();
    }
    catch(Exception _ex) { }
  }

  /**
   * Starts the splash loop on its own thread so painting can proceed while run waits.
   */
  public void start2() {
    (new Thread(this)).start();
  }

  /**
   * Only draws while licenseLevel is below 1: a black screen with the splash centred (anchor 3 is
   * HCENTER|VCENTER). Each paint transforms one more strings entry, so run's 32 forced repaints
   * cover all 20 entries.
   */
  public void paint(Graphics g)
  {
    if(licenseLevel < 1)
    {
        if(stringIndex < 20)
        {
          strings[stringIndex] = decodeString(strings[stringIndex]);
          stringIndex++;
        }

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);

        if(splashImage != null) {
          g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
        }
    }
  }

  /**
   * Returns true when checkValue19 differs from the hash of strings[19] minus elapsedMs, compared
   * as long values.
   */
  public static boolean verifyCheckValue19()
  {
    return checkValue19 != hashString(strings[19]) - elapsedMs;
  }

  /**
   * Same comparison for entry 0 with checkValue0.
   */
  public static boolean verifyCheckValue0()
  {
    return checkValue0 != hashString(strings[0]) - elapsedMs;
  }

  /**
   * Same comparison for entry 1 with checkValue1.
   */
  public static boolean verifyCheckValue1()
  {
    return checkValue1 != hashString(strings[1]) - elapsedMs;
  }

  /**
   * Same comparison for entry 3 with checkValue3.
   */
  public static boolean verifyCheckValue3()
  {
    return checkValue3 != hashString(strings[3]) - elapsedMs;
  }
}
