/*
 * Runs the game's screen state machine. update() turns key input into actions for the current
 * screenState, updateFrame() advances per-frame timers, animations and staged loaders, and
 * setState() switches screens while preparing widgets and music for the new one. Loading happens
 * in screen 7: nextState picks a sequence that does one slice of work for each subState value from
 * 0 to 19 and then enters its destination screen. A screen that opens a sub-screen pushes its own
 * state onto cursor and returns by popping it, so pushes and pops must stay paired. Inventory,
 * shop, drop and equipment lists all hold Zone entries built by addItem, with left as item type,
 * top as level, right as stat bonus, bottom as buy price and flags as sell value.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Camera;
import unnamed.GameUtil;
import unnamed.IntStack;
import unnamed.KeyState;
import unnamed.MidiPlayer;
import unnamed.ObjectList;
import unnamed.Widget;
import unnamed.WidgetLoader;

public final class GameState {
    /**
     * Owning canvas. Shared state such as paused, loading, loaded, text layout, overlay fade
     * values and the menu text arrays is read and written on it from here.
     */
    GameCanvas host;

    /**
     * Camera for the visible area. The constructor fixes it at 176 by 208, the map screen resizes
     * its bounds and viewport, and loader sequence 6 restores 176 by 208.
     */
    Camera canvas;
    /**
     * Town map, used while level is below 23. The loader sequences load, step and release it, and
     * screen 6 ticks it every frame.
     */
    CityMap map;
    /**
     * Dungeon area manager, used when level is 23 or more. Its frames table, indexed by phase,
     * supplies the area type, the entrance flag, the exits and the player spawn positions.
     */
    EnemyManager enemies;
    /**
     * Holds battle and world data: the player, stats, equipment slots (battleQueues), map nodes
     * and cell states. It is created in boot sequence 0 at tick 2, so nothing that touches it can
     * run before that sequence has reached that tick.
     */
    ResourceLocator battle;
    /**
     * Music player. playTrack starts tracks, screen 14 and the volume prompt switch it on or off,
     * and updateFrame pauses or resumes it together with host.paused.
     */
    MidiPlayer sound = new MidiPlayer();

    /**
     * While true, screen 8 skips the player refresh step in update.
     */
    boolean busy;
    int selectedIndex;
    boolean inputLocked;

    int volume = 100;
    /**
     * Counts from 0 to 60 at the end of every unpaused updateFrame call, then wraps back to 0.
     */
    byte frameTick;
    /**
     * Current screen; update and updateFrame both switch on it. Change it only through setState,
     * so that subState is reset and the widgets and music for the screen are prepared.
     */
    byte screenState = 0;
    /**
     * Battle mode for screen 8 (0 roaming, 1 brawl, 2 versus) and difficulty, the battle phase
     * (-1 none, up to 4). While mode is 0 the player is refreshed on each update. endDeal resets
     * mode to 0 and difficulty to -1 before every battle scene.
     */
    byte mode = 0;
    byte difficulty = -1;
    /**
     * Special-move effect tick: Entity sets 16 as a special starts; drawBodyMoves needs > 3.
     */
    int effectTick;
    /** Set to -1 by Entity as a special move starts. */
    byte lockedIndex;
    /**
     * Per-screen tick counter, zeroed by setState. Loader sequences use values 0 to 19 as slice
     * numbers, the logo screens use it as a frame count, and runDealAnimation, updateDialog and
     * updateLevelUp use values 0 to 9.
     */
    byte subState;
    /**
     * Chooses the sequence that loader screen 7 runs: 0 first boot, 1 new game, 2 load save, 3
     * town reload, 4 dungeon entry, 5 area change, 6 return to title, 7 travel to a map node, 8
     * town reload with an energy reset. Set it before calling setState(7).
     */
    byte nextState;
    /**
     * Town floor, copied from level when level is below 23. It selects the town music in
     * refreshState, the stock put into dropItems (floors 2, 8 and 14) and the autosave floors (0,
     * 5 and 11).
     */
    byte floor = 0;
    /**
     * Dungeon stage, always derived as level minus 23 when a dungeon is entered; for example,
     * level 25 gives stage 2. Together with phase it indexes area data and the odds table.
     */
    byte stage = 0;
    /**
     * Area index within the current stage. It selects enemies.frames[phase] and the dropTable
     * rows, and is saved as record 20.
     */
    byte phase = 0;

    /**
     * Script runner driven from this class: advance, handleAction, update, updateTriggers, load,
     * reload, release and stop are all called at fixed points in the screen flow.
     */
    ScriptRunner script;
    /**
     * Story chapter, saved as record 4. Town reload resets progress in chapter 2. Chapters 2 and
     * 10 advance the script on entering screen 22. Chapters up to 10 refuse paid level-ups on
     * screen 9.
     */
    byte chapter;
    /**
     * Current location id, saved as record 5. Below 23 it is a town floor; from 23 up it is a
     * dungeon whose stage is level minus 23. resetNewGame starts it at 22.
     */
    byte level;
    byte rank;

    /**
     * Stack of screens to return to, with capacity 20. Every push made before opening a sub-screen
     * must be matched by one pop on leaving it. Sequence 6 empties it by setting top to -1.
     */
    IntStack cursor;

    /**
     * Player inventory with capacity 40. Buying and unequipping check remainingCapacity before
     * adding.
     */
    ObjectList inventory = new ObjectList(40);
    /**
     * Player gold, saved as record 17. Purchases, paid level-ups and travel reduce it; sales and
     * event rewards increase it.
     */
    int gold;
    /**
     * True while a fade runs after a scene loads or before a reload. It blocks input and world
     * updates on screens 6 and 8 and sends those frames to updateFadeIn instead.
     */
    boolean transition;
    /**
     * True while a popup of kind popupType is showing. update ignores all screen input while it is
     * set, and updateFade clears it by itself after ten frames.
     */
    boolean popupShown;
    /**
     * Frame count for the current popup, used only by updateFade.
     */
    private int frameCounter;
    /**
     * Kind of popup to show. Each popupShown = true sets it, for example 16 when gold is short or
     * 2 when the inventory is full.
     */
    int popupType;
    /**
     * Buffer of 12960 pixels, all set to the same ARGB value by loadUis.
     */
    int[] overlayPixels;

    /**
     * Item types the shop stocks in a new game, each added at level 0.
     */
    private byte[] slotIds = {20, 21, 22, 23};

    /**
     * Three fixed stock lists of {type, level} pairs. Loader sequence 3 copies row 0, 1 or 2 into
     * dropItems when floor is 2, 8 or 14.
     */
    private byte[][][] slotPositions = {
        {{0, 7}, {1, 7}, {2, 7}, {3, 7}, {18, 0}, {12, 0}},
        {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {16, 0}, {14, 0}, {13, 0}, {8, 0}, {4, 0}, {6, 0}, {10, 0}},
        {{0, 20}, {1, 20}, {2, 20}, {3, 20}, {19, 0}, {17, 0}, {15, 0}, {9, 0}, {5, 0}, {7, 0}, {11, 0}}
    };

    /**
     * Shop stock for screen 10, with capacity 10. It is saved as record 19 and filled from slotIds
     * in a new game.
     */
    ObjectList shopItems = new ObjectList(10);
    /**
     * Floor shop stock for screen 18, refilled from slotPositions in loader sequence 3.
     */
    ObjectList dropItems = new ObjectList(15);
    /**
     * Inventory items of types 0 to 3, filled by fillItems for screen 9. Its entries are the same
     * objects as in inventory.
     */
    ObjectList enemyList = new ObjectList();
    /**
     * Inventory items of types 0 to 19, offered for the selected equipment slot in picker screen
     * 16.
     */
    ObjectList bagItems = new ObjectList();
    /**
     * Last music track started. playTrack will not restart it, and screen 14 replays it when sound
     * is switched back on.
     */
    private int lastSelected;
    /**
     * Display names indexed by item type (Zone.left), for types 0 to 28.
     */
    String[] itemNames = {"攻擊寶石", "防禦寶石", "敏捷寶石", "生命寶石", "精靈神石", "真精靈神石", "巨人神石", "真巨人神石", "聖女神石", "真聖女神石", "武神神石", "真武神神石", "幸運神石", "激運神石", "隱秘神石", "絕影神石", "招財神石", "萬財神石", "怒之神石", "激怒神石", "生命藥水", "生命精華", "生命之源", "激怒之源", "精靈之弓", "赤炎神石", "巨人之斧", "聖女之槍", "武神之戟"};

    Image[] mixedImages;
    Image[] frameImages;

    Image[] letterImages;
    Image[] buttonImages;
    Image[] fightImages;
    Image[] itemImages;
    Image[] tipImages;
    Image loadingImage;

    /**
     * Widgets loaded from /UiData by loadUi. loadUis fills most of them and unloadUis drops them;
     * helpUi and neatenUi are loaded only when needed.
     */
    Widget rsoftUi;
    Widget lsoftUi;

    Widget helpUi;
    Widget inlayUi;
    Widget neatenUi;
    Widget bottomBorderUi;
    Widget middleBorderUi;
    Widget itemIntroUi;
    Widget ceasisUi;
    Widget dealUi;
    Widget pitchOnUi1;
    Widget pitchOnUi2;
    Widget middleCueUi;
    Widget pfightUi;
    Widget efightUi;
    Widget pefightUi;

    /**
     * Single loader bound to this object. loadUi sets its static handler and default size again
     * before every load.
     */
    private WidgetLoader uiLoader = WidgetLoader.getInstance(this);

    Image[] cartoonImages;
    /**
     * Rows of five shorts. Boot sequence 0 replaces them with the contents of /menucartoon/0.mou,
     * and unloadMenuImages sets them to null.
     */
    short[][] cartoonAnim = {{0, 246, 0, 70, 85}, {0, 203, 0, 43, 85}, {0, 194, 0, 9, 85}, {0, 151, 0, 43, 85},
            {0, 82, 0, 69, 85}, {0, 0, 0, 82, 85}, {1, 181, 0, 33, 70}, {1, 131, 0, 50, 70}, {1, 68, 0, 63, 70},
            {1, 0, 0, 68, 70}};
    /**
     * Steps through animOrder in screen 4 and wraps to 0 after the last entry.
     */
    int animIndex;

    /**
     * Rows of four shorts for each cartoon pose, built in boot sequence 0.
     */
    short[][][] cartoonPoses;
    /**
     * Shows each of the six frames for two steps, making a 12-step cycle.
     */
    byte[] animOrder = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
    /**
     * Intro page 0 to 3 in screen 4. The pages run for 75, 90, 75 and 80 frames. A key press first
     * moves the counter close to the end, and a second press moves on at once.
     */
    byte pitchStage;

    Image[] menuImages;
    short[][] menuFrames;

    /**
     * Index into introSeq, advanced once per frame on the title screen until the last entry, when
     * introDone is set and menu input starts being accepted.
     */
    int introTick;
    boolean introDone;
    /**
     * 26 steps, so the title intro finishes after 25 frames.
     */
    byte[] introSeq = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 15, 16, 15, 17, 18, 19, 18, 19, 18};

    /**
     * Placement lists for the title menu art, rows of four shorts, built by loadMenuAssets.
     */
    short[][][] menuSprites;
    Image arrowImage;

    /**
     * Main menu cursor. It starts at 6 when a save exists and at 0 otherwise; without a save it
     * wraps over every entry except the last.
     */
    public byte menuIndex;

    /**
     * Set when New Game is chosen while a save exists. The next confirm starts the new game;
     * cancel clears the flag.
     */
    public boolean confirmPending;
    /**
     * 1 when record 1 says a save exists. Read in the constructor, written as 0 by resetNewGame
     * and set to 1 by saveMidGame.
     */
    byte hasSave;
    /**
     * Direction of the last main menu move; true after a move to a lower index.
     */
    boolean scrollDown;
    /**
     * True while scrollDelay is still counting up; main menu moves are ignored until it clears.
     */
    boolean scrollBusy;
    /**
     * Reset to -1 on every main menu move and counted up to host.menuDelay, one step per update.
     */
    public int scrollDelay = 10;
    /**
     * Scratch array holding {index, row, offset} from the last moveToPrev or moveToNext call.
     */
    private int[] positionState = new int[3];
    /**
     * Visible row of the highlighted grid item. With gridCol as the item index and gridDepth as
     * the scroll offset, the movers keep gridRow == gridCol + gridDepth.
     */
    int gridRow;
    /**
     * Index of the highlighted item in the list the current screen shows. Code that removes items
     * resets the grid when this index falls past the end.
     */
    int gridCol;
    /**
     * Scroll offset, zero or negative; see gridRow.
     */
    int gridDepth;

    /**
     * True while the action submenu for the selected inventory item is open; subIndex picks
     * between its two choices.
     */
    boolean inSubMenu;

    /**
     * Equipment slot index into battle.battleQueues. Slots 0 to 3 take item types below 4; higher
     * slots take types 4 to 19.
     */
    int selectedSlot;
    /**
     * Position within the current slotRows row. It is wrapped on every update, so selectedSlot is
     * always one of the listed slots.
     */
    private int slotCursor;
    /**
     * Slot lists chosen by battle.stageTable[stage][12]. For example, value 2 allows slots 0, 1,
     * 2 and 4, and later values unlock more slots.
     */
    int[][] slotRows = {{0}, {0, 1, 4}, {0, 1, 2, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 5, 4}, {0, 1, 2, 3, 6, 5, 4}};
    /**
     * Set when an equip is confirmed in screen 20. runDealAnimation then performs the swap over
     * ten frames and clears it.
     */
    boolean fightOver;
    /**
     * Result of updateBagDirection: -1 means the picked item fits the slot, 0 means a type below 4
     * aimed at a higher slot, 1 means a type 4 to 19 aimed at a lower slot, 2 means a type from 20
     * up, and 3 means the list is empty.
     */
    byte bagDirection;
    /**
     * Preview of the eight battle stats if the picked item were equipped, filled by
     * recomputeStats.
     */
    short[] battleStats = new short[8];

    /**
     * Working copy of battle.statBonus with the picked item applied. runDealAnimation copies it
     * back at tick 5.
     */
    int[] statBonus = new int[12];

    /**
     * Maps item types 0 to 19 to the statBonus index they raise: types 0 to 3 map to themselves, 4
     * to 11 map in pairs to 8, 9, 10 and 11, and 12 to 19 map in pairs to 4, 5, 6 and 7.
     */
    private byte[] slotGroup = {0, 1, 2, 3, 8, 8, 9, 9, 10, 10, 11, 11, 4, 4, 5, 5, 6, 6, 7, 7};

    /**
     * 1 for item types above 19, which get a use-or-discard choice; 0 for the rest, which can only
     * be discarded from the submenu.
     */
    byte slotKind;

    /**
     * Submenu choice, kept at 0 or 1. It only moves when slotKind is 1.
     */
    int subIndex;

    /**
     * Pause menu cursor, wrapped over host.pauseMenuItems.
     */
    int menuCursor2;

    /**
     * Help page index into host.helpTexts.
     */
    private byte selectedTab;

    /**
     * Sound option set by screen 14 and the volume prompt: 0 means on, 1 means off. playTrack
     * plays nothing while it is 1.
     */
    byte soundOff;

    /**
     * Saved as record 27. The first reward screen sets it to 1, and every save clears it.
     */
    private byte menuRow;
    /**
     * Set when a reward gives more items than the inventory has room for. The reward screen then
     * sends the player to sorting screen 17.
     */
    boolean showHelp;

    /**
     * True while a gem use runs on screen 9; updateLevelUp plays it out over ten frames.
     */
    boolean moveAnim;

    /**
     * True while screen 9 is asking whether to pay gold to reach the next level.
     */
    boolean attackPending;
    /**
     * Set when a gem use crosses the level threshold; cleared when screen 22 is dismissed.
     */
    private boolean levelUpFlag;
    /**
     * Set when a record write fails, so that saveMidGame reports the failed save (popup 20).
     */
    private boolean writeFailed;
    /**
     * Becomes 3 on reaching stage 3 and 4 on reaching stage 6; saved as record 24.
     */
    byte stageLevel;
    boolean bossFlag;

    /**
     * True while a sale awaits confirmation. update hands every key to updateUse until the prompt
     * is answered.
     */
    boolean sellPending;
    /**
     * Gold received for the last sale.
     */
    short lastSaleGold;
    /**
     * Map cursor on screen 21, moved 10 per press. cursorX is clamped to 0..286 and cursorY to
     * 0..306.
     */
    short cursorX;
    short cursorY;

    /**
     * Index of the map node under the cursor, or -1. hoverHit is true when a node was found.
     */
    int hoverIndex;
    boolean hoverHit;

    /**
     * True while the travel confirmation is showing on screen 21.
     */
    boolean confirmBusy;

    /**
     * Choice 0 or 1 on dialog screen 23: 0 opens gem use, 1 saves the game.
     */
    int dialogCursor;

    /**
     * True while the save chosen on screen 23 runs; updateDialog plays it out over ten frames.
     */
    boolean saving;
    /**
     * Choice 0 or 1 for the two-way script prompt handled in handlePrompt.
     */
    byte dealCursor;
    /**
     * Counts up from -1 and stops at 3 while host.loading is set on screen 6.
     */
    byte dealState = -1;

    /**
     * Frame counter for the current intro page in screen 4.
     */
    byte pitchAnimFrame;

    /**
     * Set once the current intro page has been fast-forwarded by a key press.
     */
    private boolean pitchAnimUp;
    /**
     * Images, layout rows and placement lists for the level-up effect. loadBattleImages loads them
     * and unloadBattleImages drops them.
     */
    private Image[] weaponImages;
    short[][] weaponMap;
    short[][][] weaponTable;

    /**
     * Index into shakeSeq for screen 24.
     */
    int shakeTick;

    /**
     * Frame sequence of 50 steps for screen 24. When shakeTick reaches the last entry the effect
     * ends and screen 22 opens.
     */
    byte[] shakeSeq = {8, 9, 10, 11, 12, 13, 12, 11, 10, 9, 8, 9, 10, 11, 12, 13, 12, 11, 10, 9, 8, 0, 1, 2, 3, 4, 5, 6, 7,
            14, 15, 16, 17, 18, 19, 18, 17, 16, 15, 14, 15, 16, 17, 18, 19, 18, 17, 16, 15, 14};
    /**
     * Three images for the level-up display: index 0 is weapon image 7; indexes 1 and 2 are chosen
     * from the stage data.
     */
    Image[] minimapImages = new Image[3];

    /**
     * Makes the next loadBattleImages show the current stage's image followed by stage 2's, and
     * set the stage to 2.
     */
    boolean reverseMap;
    /**
     * When set, the next area change or dungeon entry takes savedIndex as phase instead of the
     * area exit. Cleared after use and at the end of every fade-out.
     */
    boolean useSwap;
    byte savedIndex;

    /**
     * Fade direction. True raises fadeLevel to 255 and then starts a loader; false lowers it from
     * 255 to 0 and then ends the transition.
     */
    boolean fadeIn = true;

    int fadeLevel = 255;
    /**
     * Fade change per frame; at 51 a full fade takes five frames (255 / 51).
     */
    private int fadeStep = 51;

    int shakeOffset = 0;

    int[] shakeX = {0, 176, 176, 0};
    int[] shakeY = {0, 0, 208, 208};

    /**
     * Makes updateFadeIn choose dungeon entry (sequence 4) instead of an area change when leaving
     * screen 8; cleared once used.
     */
    boolean attackFlag;

    /**
     * Ensures the script advances only once when the screen 6 overlay finishes fading out.
     */
    boolean endFlag = false;

    /**
     * Countdown in frames. updateTimer advances the script once when timerLeft reaches 0.
     */
    boolean timerActive;
    int timerLeft;

    /**
     * Town position values, records 25 and 26; loaded only for town levels.
     */
    int bonusA;
    int bonusB;
    /**
     * Open store shared by every record helper. openStore sets it and closeStore closes it, so
     * reads and writes belong between those two calls.
     */
    private RecordStore recordStore;
    /**
     * Reader over the last record fetched by readRecord. Each read replaces it, so values must be
     * taken before the next record is read.
     */
    private ByteArrayInputStream recordInput;
    private DataInputStream recordReader;

    /**
     * Bytes of the last record read or the last ints encoded. readByteRecord and readIntsRecord
     * index it directly, and loader sequence 2 takes comboLevels from it.
     */
    private byte[] recordBuffer;

    /**
     * Coefficients for item types 0 to 3 in addItem's bonus formula; skillBaseB adds a flat amount
     * per level.
     */
    private byte[] skillBaseA = {3, 2, 1, 0};

    private byte[] skillBaseB = {0, 8, 2, 20};

    /**
     * Bonus values for item types 4 to 19, indexed by type minus 4.
     */
    private byte[] itemBonus = {10, 20, 10, 20, 10, 20, 10, 20, 5, 10, 20, 30, 20, 30, 1, 2};
    /**
     * Number of odds rows that produced a drop in the last rollDrops call.
     */
    byte dropCount;
    /**
     * Reward event data: row 0 column 1 is the gold, and rows from 1 on are {type, level} items.
     * Screen 30 grants them.
     */
    short[][] eventList;
    /**
     * Results of rollDrops: one {type, amount} per odds row, or null where the row gave nothing.
     */
    short[][] dropResults;

    /**
     * Odds rows for the current stage and phase, each a run of {chance, type, amount} triples,
     * loaded by loadOddsTable.
     */
    private short[][] dropTable;

    /**
     * Sets up the camera, then reads record 1 to learn whether a save exists, which decides the
     * menu entry the title screen starts on. The two logo images placed on host are released once
     * screen 1 ends.
     */
    public GameState(GameCanvas host, Camera canvas) {
        this.host = host;
        this.canvas = canvas;
        cursor = new IntStack(20);
        Camera view = this.canvas;
        view.width = 176;
        view.height = 208;
        this.canvas.moveTo(0, 0);
        this.canvas.setOffset(0, 0);
        // Creates the store with zeroed records the first time, so a fresh install reads 0 here.
        loadSaveFlag();
        hasSave = readByteRecord(1);
        if (hasSave == 1) {
            menuIndex = 6;
        } else {
            menuIndex = 0;
        }
        // Closed straight away; every later save or load opens the store again through
        // loadSaveFlag.
        closeStore();
        loadingImage = GameUtil.loadImage("/loading.png");
        GameCanvas screen = this.host;
        screen.imageB = GameUtil.loadImage("/logo/0.png");
        screen.imageA = GameUtil.loadImage("/logo/cwa.png");
    }

    /**
     * Switches screens. subState restarts at 0, and some targets get extra setup first: story text
     * layout for 11, a random tip for 7, a script advance for 22 in chapters 2 and 10, and fight
     * or border widgets for 8 and 6. refreshState then starts the right music, and garbage is
     * collected because most switches leave large objects behind.
     */
    public final void setState(byte screenState) {
        subState = 0;
        this.screenState = screenState;
        if (this.screenState == 11) {
            host.layoutText(host.storyTexts[chapter], 132);
        }
        if (this.screenState == 7) {
            host.loaderTip = (byte) GameUtil.randomBelow(host.tips.length);
        }
        if ((chapter == 2 || chapter == 10) && this.screenState == 22) {
            script.advance();
        }
        if (this.screenState == 8) {
            pfightUi = loadUi("PfightUi");
            efightUi = loadUi("EfightUi");
            pefightUi = loadUi("PEfightUi");
        } else if (this.screenState == 6) {
            bottomBorderUi = loadUi("BottomBorderUi");
            middleBorderUi = loadUi("MiddleBorderUi");
            middleCueUi = loadUi("MiddleCueUi");
        }
        refreshState();
        GameUtil.collectGarbage();
    }

    /**
     * Chooses music per screen. Screen 5 plays track 0. Town screen 6 picks by floor: 0 to 4 give
     * track 1, 5 to 10 track 2, 11 to 16 track 3, and higher floors track 0, so floor 7 gives 2.
     * Battle screen 8 plays enemies.selectedIndex + 4, screen 14 replays lastSelected, and loader
     * screen 7 stops the music.
     */
    private void refreshState() {
        switch (screenState) {
            case 5:
                playTrack(0);
                return;
            case 6:
                if (floor < 5) {
                    playTrack(1);
                    return;
                }
                if (floor < 11) {
                    playTrack(2);
                    return;
                }
                if (floor < 17) {
                    playTrack(3);
                    return;
                }
                playTrack(0);
                return;
            case 7:
                sound.close();
                break;
            case 8:
                playTrack(enemies.selectedIndex + 4);
                return;
            case 14:
                playTrack(lastSelected);
                return;
            default:
                break;
        }
    }

    /**
     * Starts /datas/<track>.mid. The same track as lastSelected is played again only when the
     * player has no source loaded. Nothing plays while volume is 0 or soundOff is 1, and
     * lastSelected changes only when a track actually starts, so switching sound back on replays
     * the last track that really played.
     */
    private void playTrack(int track) {
        if ((track != lastSelected || track == lastSelected && sound.sourceName == null) && sound.volume > 0 && soundOff == 0) {
            lastSelected = track;
            sound.play(new StringBuffer().append("/datas/").append(track).append(".mid").toString());
        }
    }

    /**
     * Handles one update of key input. KeyState advances only while enabled; otherwise it is
     * cleared so that stale presses do not carry over. While paused, only mask 131072 is checked.
     * Otherwise, unless a popup is open, input goes to the case for screenState, and cases that
     * leave with break input simply end the switch.
     */
    public final void update() {
        if (KeyState.enabled) {
            KeyState.advanceState();
        } else {
            KeyState.resetState();
        }
        if (host.paused) {
            // Resuming reloads every widget, because unloadUis may have dropped them during a
            // reload, and restarts the music.
            if (KeyState.isHeld(131072)) {
                loadUis();
                host.paused = false;
                sound.restart();
                return;
            }
        } else if (!popupShown) {
            input:
            switch (screenState) {
                case 0:
                    return;
                case 1:
                    return;
                case 2:
                    // Volume prompt. Mask 65536 turns sound on at volume 2. Mask 131072 sets
                    // volume 0 and soundOff 1, so playTrack stays silent. Both then run boot
                    // sequence 0.
                    if (KeyState.isHeld(65536)) {
                        sound.volume = 2;
                        sound.applyVolume();
                        nextState = 0;
                        setState((byte) 7);
                        return;
                    }
                    if (KeyState.isHeld(131072)) {
                        sound.volume = 0;
                        sound.applyVolume();
                        nextState = 0;
                        soundOff = 1;
                        setState((byte) 7);
                        return;
                    }
                    break;
                case 4:
                    // Intro pages. The first press sets the counter 20 frames before the page's
                    // end (30 for the last page: 80 minus 50); a second press skips to the next
                    // page. After page 3 the title screen opens.
                    if (KeyState.isHeld(1)) {
                        switch (pitchStage) {
                            case 0:
                                if (!pitchAnimUp) {
                                    pitchAnimFrame = 55;
                                    pitchAnimUp = true;
                                    break input;
                                }
                                pitchStage = 1;
                                pitchAnimFrame = 0;
                                pitchAnimUp = false;
                                break input;
                            case 1:
                                if (!pitchAnimUp) {
                                    pitchAnimFrame = 70;
                                    pitchAnimUp = true;
                                    break input;
                                }
                                pitchStage = 2;
                                pitchAnimFrame = 0;
                                pitchAnimUp = false;
                                break input;
                            case 2:
                                if (!pitchAnimUp) {
                                    pitchAnimFrame = 55;
                                    pitchAnimUp = true;
                                    break input;
                                }
                                pitchStage = 3;
                                pitchAnimFrame = 0;
                                pitchAnimUp = false;
                                break input;
                            case 3:
                                if (!pitchAnimUp) {
                                    pitchAnimFrame = 50;
                                    pitchAnimUp = true;
                                    break input;
                                }
                                pitchAnimFrame = 0;
                                pitchAnimUp = false;
                                setState((byte) 5);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 5:
                    // Menu input waits until the intro sequence has finished.
                    if (introDone) {
                        if (confirmPending) {
                            // Overwrite confirmation: confirm starts new-game sequence 1, and mask
                            // 131072 backs out.
                            if (KeyState.isHeld(327712)) {
                                nextState = 1;
                                confirmPending = false;
                                setState((byte) 7);
                            } else if (KeyState.isHeld(131072)) {
                                confirmPending = false;
                            }
                        } else {
                            // Moves are throttled. Each move resets scrollDelay to -1, and the
                            // counter below keeps scrollBusy set while it climbs, so with
                            // host.menuDelay at 3 the next move is accepted four updates later.
                            if (KeyState.isHeld(16400) && !scrollBusy) {
                                menuIndex--;
                                scrollDelay = -1;
                                scrollDown = true;
                            }
                            if (KeyState.isHeld(32832) && !scrollBusy) {
                                menuIndex++;
                                scrollDelay = -1;
                                scrollDown = false;
                            }
                            if (scrollDelay < host.menuDelay) {
                                scrollDelay++;
                                scrollBusy = true;
                            } else {
                                scrollBusy = false;
                            }
                            if (KeyState.isHeld(327712)) {
                                // Menu entries: 0 new game (asking first when a save exists), 1
                                // sound settings, 2 help, 3 screen 15, 4 quit, 5 a platform
                                // request followed by quitting, 6 continue from the save.
                                switch (menuIndex) {
                                    case 0:
                                        if (hasSave == 0) {
                                            nextState = 1;
                                            setState((byte) 7);
                                            break;
                                        }
                                        confirmPending = true;
                                        break;
                                    case 1:
                                        cursor.push(screenState);
                                        setState((byte) 14);
                                        break;
                                    case 2:
                                        selectedTab = 0;
                                        host.layoutText(host.helpTexts[selectedTab], 136);
                                        cursor.push(screenState);
                                        setState((byte) 13);
                                        break;
                                    case 3:
                                        cursor.push(screenState);
                                        setState((byte) 15);
                                        break;
                                    case 4:
                                        sound.close();
                                        host.stop();
                                        break;
                                    case 5:
                                        // If the platform request throws, the game stays on the
                                        // menu.
                                        try {
                                            host.midlet.platformRequest("http://wap.portal.example");
                                            sound.close();
                                            host.stop();
                                            break;
                                        } catch (Exception e) {
                                            break;
                                        }
                                    case 6:
                                        nextState = 2;
                                        setState((byte) 7);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // With a save, the cursor wraps over every entry. Without one it wraps
                        // over all but the last, so continue (6) cannot be reached. For example,
                        // with 7 entries and no save, moving up from 0 gives (-1 + 7 - 1) % 6 = 5.
                        if (hasSave == 1) {
                            menuIndex = (byte) ((menuIndex + host.mainMenuItems.length) % host.mainMenuItems.length);
                            break;
                        }
                        menuIndex = (byte) ((menuIndex + host.mainMenuItems.length - 1) % (host.mainMenuItems.length - 1));
                        return;
                    }
                    break;
                case 6:
                    // Town keys reach the map only when no fade is running.
                    if (!transition) {
                        map.handleInput();
                        return;
                    }
                    break;
                case 8:
                    // Battle input. With no fade, no busy flag and the player not moving, the
                    // player reads input when mode is 0, or when difficulty is 2 and the
                    // skill has ended. While the player is moving, commit is called instead.
                    if (!transition && !busy && !battle.player.dialogOpen) {
                        if (mode == 0) {
                            battle.player.handleInput();
                            return;
                        }
                        if (difficulty == 2 && !battle.skillActive) {
                            battle.player.handleInput();
                            return;
                        }
                        break;
                    }
                    if (battle.player.dialogOpen) {
                        battle.player.handleCursor();
                        return;
                    }
                    break;
                case 9:
                    // Gem use screen: the movers browse enemyList, confirm uses the highlighted
                    // gem, and mask 131072 resets the grid and returns.
                    if (!moveAnim && !attackPending) {
                        if (KeyState.isHeld(4100)) {
                            positionState = moveToPrev(gridCol, enemyList.size, gridRow, 2, gridDepth);
                            gridCol = positionState[0];
                            gridRow = positionState[1];
                            gridDepth = positionState[2];
                            host.messageIndex = 0;
                            break;
                        }
                        if (KeyState.isHeld(8448)) {
                            positionState = moveToNext(gridCol, enemyList.size, gridRow, 2, gridDepth);
                            gridCol = positionState[0];
                            gridRow = positionState[1];
                            gridDepth = positionState[2];
                            host.messageIndex = 0;
                            break;
                        }
                        if (KeyState.isHeld(327712)) {
                            // Only allowed below stage 10. If the gem's experience leaves
                            // experience under the current threshold, it is used at once. Crossing
                            // the threshold needs a level-up: chapters up to 10 refuse it with
                            // popup 19 once stage is above 0, and otherwise the player is asked to
                            // pay.
                            if (battle.stage < 10 && enemyList.size > 0) {
                                Zone enemy = (Zone) enemyList.get(gridCol);
                                if (battle.experience + gemExp(battle.stage, enemy.top) < expForLevel(battle.stage)) {
                                    moveAnim = true;
                                    break;
                                }
                                if (chapter <= 10 && battle.stage > 0) {
                                    popupShown = true;
                                    popupType = 19;
                                } else {
                                    attackPending = true;
                                }
                            }
                        } else if (KeyState.isHeld(131072)) {
                            resetGrid();
                            host.messageIndex = 0;
                            setState((byte) cursor.pop());
                        }
                        return;
                    }
                    // The paid level-up costs stage squared times 30 gold, for example 270 at
                    // stage 3. Without enough gold, popup 16 shows and the gem is not used.
                    if (attackPending) {
                        if (KeyState.isHeld(65536)) {
                            attackPending = false;
                            if (gold >= battle.stage * battle.stage * 30) {
                                gold -= battle.stage * battle.stage * 30;
                                moveAnim = true;
                                break;
                            }
                            popupShown = true;
                            popupType = 16;
                            break;
                        }
                        if (KeyState.isHeld(131072)) {
                            attackPending = false;
                        }
                        return;
                    }
                    break;
                case 10:
                    // Shop screen. dealUi tab 0 lists shopItems to buy; tab 1 lists the
                    // inventory to sell. A vertical key passes 4 or 8 to dealUi.onKey and resets
                    // the grid, because the list on show changes.
                    if (!sellPending) {
                        int scroll = 0;
                        if (KeyState.isHeld(16400)) {
                            resetGrid();
                            scroll = 4;
                        } else if (KeyState.isHeld(32832)) {
                            resetGrid();
                            scroll = 8;
                        }
                        if (dealUi.selectedIndex == 0) {
                            if (KeyState.isHeld(4100)) {
                                positionState = moveToPrev(gridCol, shopItems.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(8448)) {
                                positionState = moveToNext(gridCol, shopItems.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(327712)) {
                                buyItem(shopItems);
                            } else if (KeyState.isHeld(131072)) {
                                resetGrid();
                                dealUi.selectedIndex = 0;
                                setState((byte) cursor.pop());
                            }
                        } else if (dealUi.selectedIndex == 1) {
                            if (KeyState.isHeld(4100)) {
                                positionState = moveToPrev(gridCol, inventory.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(8448)) {
                                positionState = moveToNext(gridCol, inventory.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(327712)) {
                                // Selling needs a non-empty inventory; confirmation then goes
                                // through updateUse.
                                if (inventory.size > 0) {
                                    sellPending = true;
                                }
                            } else if (KeyState.isHeld(131072)) {
                                resetGrid();
                                dealUi.selectedIndex = 0;
                                setState((byte) cursor.pop());
                            }
                        }
                        dealUi.onKey(scroll);
                        return;
                    }
                    // While a sale awaits confirmation, every key goes to updateUse.
                    updateUse();
                    return;
                case 11:
                    // Equipment screen, active unless battle.skipSpawnRoll is set. When it is set
                    // and the host is loaded, keys go to the script prompt in handlePrompt instead.
                    if (!battle.skipSpawnRoll) {
                        int scroll = 0;
                        // State 1 browses equipment slots: masks 4100 and 8448 move slotCursor,
                        // mask 128 unequips, and mask 1 opens help page 2.
                        if (rsoftUi.selectedIndex == 1) {
                            if (KeyState.isHeld(4100)) {
                                slotCursor++;
                            } else if (KeyState.isHeld(8448)) {
                                slotCursor--;
                            } else if (KeyState.isHeld(128)) {
                                // Unequipping returns the item to the inventory at its level,
                                // subtracts its bonus from the stat it raised, and empties the
                                // slot. The stat is the type for gems and slotGroup for others, so
                                // type 6 lowers statBonus[9]. With a full inventory, popup 11
                                // shows and the slot is kept.
                                if (battle.battleQueues[selectedSlot][0] != -1) {
                                    if (inventory.remainingCapacity() >= 1) {
                                        Zone removed = new Zone();
                                        removed.left = (short) battle.battleQueues[selectedSlot][0];
                                        removed.top = (short) battle.battleQueues[selectedSlot][1];
                                        removed.right = (short) battle.battleQueues[selectedSlot][2];
                                        addItem(inventory, removed.left, removed.top);
                                        if (battle.battleQueues[selectedSlot][0] < 4) {
                                            battle.statBonus[battle.battleQueues[selectedSlot][0]] -= battle.battleQueues[selectedSlot][2];
                                        } else {
                                            battle.statBonus[slotGroup[battle.battleQueues[selectedSlot][0]]] -= battle.battleQueues[selectedSlot][2];
                                        }
                                        battle.recalcPlayerStats();
                                        battle.battleQueues[selectedSlot] = new int[]{-1, -1, -1};
                                    } else {
                                        popupShown = true;
                                        popupType = 11;
                                    }
                                }
                                battle.refreshPlayerStats();
                            } else if (KeyState.isHeld(1)) {
                                selectedTab = 2;
                                host.layoutText(host.helpTexts[selectedTab], 136);
                                cursor.push(screenState);
                                setState((byte) 13);
                            }
                            // Wraps slotCursor within the slot list allowed at this stage, then
                            // maps it to a real slot. For example, with the row {0, 1, 4}, moving
                            // back from position 0 wraps to position 2, which selects slot 4.
                            slotCursor = (slotCursor + slotRows[battle.stageTable[battle.stage][12]].length)
                                    % slotRows[battle.stageTable[battle.stage][12]].length;
                            selectedSlot = slotRows[battle.stageTable[battle.stage][12]][slotCursor];
                        } else if (rsoftUi.selectedIndex == 2 && !inSubMenu) {
                            if (!KeyState.isHeld(4100) && !KeyState.checkRepeat(4100, 5)) {
                                if (KeyState.isHeld(8448) || KeyState.checkRepeat(8448, 5)) {
                                    positionState = moveToNext(gridCol, inventory.size, gridRow, 4, gridDepth);
                                    gridCol = positionState[0];
                                    gridRow = positionState[1];
                                    gridDepth = positionState[2];
                                }
                            } else {
                                positionState = moveToPrev(gridCol, inventory.size, gridRow, 4, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            }
                        }
                        // Vertical keys switch the widget tab outside the submenu; inside it they
                        // toggle the choice, but only for slotKind 1.
                        if (KeyState.isHeld(16400)) {
                            if (!inSubMenu) {
                                scroll = 4;
                                resetGrid();
                            } else {
                                if (slotKind == 1) {
                                    subIndex--;
                                }
                                subIndex = (subIndex + 2) % 2;
                            }
                        } else if (KeyState.isHeld(32832)) {
                            if (!inSubMenu) {
                                scroll = 8;
                                resetGrid();
                            } else {
                                if (slotKind == 1) {
                                    subIndex++;
                                }
                                subIndex = (subIndex + 2) % 2;
                            }
                        } else if (KeyState.isHeld(327712)) {
                            // Confirming on a slot lists inventory items of types 0 to 19 in
                            // bagItems and opens picker screen 16 for that slot.
                            if (rsoftUi.selectedIndex == 1) {
                                fillItems(bagItems, 0, 20);
                                cursor.push(screenState);
                                setState((byte) 16);
                            } else if (rsoftUi.selectedIndex == 2) {
                                if (!inSubMenu) {
                                    updateMenuKeys();
                                } else {
                                    confirmDeal();
                                    subIndex = 0;
                                    inSubMenu = false;
                                }
                            }
                        } else if (KeyState.isHeld(131072)) {
                            if (!inSubMenu) {
                                resetGrid();
                                rsoftUi.selectedIndex = 0;
                                selectedSlot = 0;
                                slotCursor = 0;
                                setState((byte) cursor.pop());
                            } else {
                                subIndex = 0;
                                inSubMenu = false;
                            }
                        }
                        rsoftUi.onKey(scroll);
                        return;
                    }
                    if (host.loaded) {
                        handlePrompt();
                        return;
                    }
                    break;
                case 12:
                    // Pause menu: 0 resumes, 1 opens help, 2 opens sound settings, and 3 returns
                    // to the title through sequence 6, which also empties the screen stack.
                    if (KeyState.isHeld(4100)) {
                        menuCursor2--;
                    } else if (KeyState.isHeld(8448)) {
                        menuCursor2++;
                    }
                    menuCursor2 = (menuCursor2 + host.pauseMenuItems.length) % host.pauseMenuItems.length;
                    if (KeyState.isHeld(327712)) {
                        switch (menuCursor2) {
                            case 0:
                                setState((byte) cursor.pop());
                                break;
                            case 1:
                                selectedTab = 0;
                                host.layoutText(host.helpTexts[selectedTab], 136);
                                cursor.push(screenState);
                                setState((byte) 13);
                                break;
                            case 2:
                                cursor.push(screenState);
                                setState((byte) 14);
                                break;
                            case 3:
                                nextState = 6;
                                setState((byte) 7);
                                break input;
                            default:
                                break input;
                        }
                    } else if (KeyState.isHeld(131072)) {
                        setState((byte) cursor.pop());
                    }
                    return;
                case 13:
                    // Help screen. Seven text rows fit, so scrolling stops at rowCount - 7.
                    // Horizontal keys page through helpTexts, wrapping at both ends.
                    if (KeyState.isHeld(4100)) {
                        if (host.scrollOffset > 0) {
                            host.scrollOffset--;
                            break;
                        }
                    } else if (KeyState.isHeld(8448)) {
                        if (host.scrollOffset < host.rowCount - 7) {
                            host.scrollOffset++;
                            break;
                        }
                    } else {
                        if (KeyState.isHeld(16400)) {
                            selectedTab--;
                            selectedTab = (byte) ((selectedTab + host.helpTexts.length) % host.helpTexts.length);
                            host.layoutText(host.helpTexts[selectedTab], 136);
                            break;
                        }
                        if (KeyState.isHeld(32832)) {
                            selectedTab++;
                            selectedTab = (byte) ((selectedTab + host.helpTexts.length) % host.helpTexts.length);
                            host.layoutText(host.helpTexts[selectedTab], 136);
                            break;
                        }
                        if (KeyState.isHeld(458784)) {
                            setState((byte) cursor.pop());
                        }
                    }
                    return;
                case 14:
                    // Sound settings keep soundOff at 0 or 1. At 0, volume 2 is set and
                    // refreshState replays lastSelected on every update; playTrack does not
                    // restart a track already loaded. At 1, the player is closed.
                    if (KeyState.isHeld(16400)) {
                        soundOff--;
                    } else if (KeyState.isHeld(32832)) {
                        soundOff++;
                    } else if (KeyState.isHeld(458784)) {
                        setState((byte) cursor.pop());
                    }
                    soundOff = (byte) ((soundOff + 2) % 2);
                    if (soundOff == 0) {
                        sound.volume = 2;
                        refreshState();
                        break;
                    }
                    sound.close();
                    return;
                case 15:
                    if (KeyState.isHeld(458784)) {
                        setState((byte) cursor.pop());
                    }
                    return;
                case 16:
                    // Item picker for an equipment slot. Confirm checks the item against the slot,
                    // and only a fitting item moves on to preview screen 20 with recomputed stats;
                    // otherwise the picker stays open.
                    if (!fightOver && !battle.skipSpawnRoll) {
                        if (!KeyState.isHeld(4100) && !KeyState.checkRepeat(4100, 5)) {
                            if (!KeyState.isHeld(8448) && !KeyState.checkRepeat(8448, 5)) {
                                if (KeyState.isHeld(327712)) {
                                    updateBagDirection();
                                    if (bagDirection == -1) {
                                        recomputeStats();
                                        cursor.push(screenState);
                                        setState((byte) 20);
                                        break;
                                    }
                                } else if (KeyState.isHeld(131072)) {
                                    resetGrid();
                                    setState((byte) cursor.pop());
                                }
                                return;
                            }
                            positionState = moveToNext(gridCol, bagItems.size, gridRow, 3, gridDepth);
                            gridCol = positionState[0];
                            gridRow = positionState[1];
                            gridDepth = positionState[2];
                            break;
                        }
                        positionState = moveToPrev(gridCol, bagItems.size, gridRow, 3, gridDepth);
                        gridCol = positionState[0];
                        gridRow = positionState[1];
                        gridDepth = positionState[2];
                        break;
                    }
                    if (host.loaded) {
                        handlePrompt();
                        return;
                    }
                    break;
                case 17:
                    // Sorting screen, used when rewards exceed inventory room. Horizontal keys,
                    // with repeat, browse the inventory; vertical keys change the submenu choice;
                    // confirm opens the submenu or applies the choice.
                    if (!KeyState.isHeld(4100) && !KeyState.checkRepeat(4100, 5)) {
                        if (!KeyState.isHeld(8448) && !KeyState.checkRepeat(8448, 5)) {
                            if (!KeyState.isHeld(16400) && !KeyState.checkRepeat(16400, 5)) {
                                if (!KeyState.isHeld(32832) && !KeyState.checkRepeat(32832, 5)) {
                                    if (KeyState.isHeld(327712)) {
                                        if (!inSubMenu) {
                                            updateMenuKeys();
                                            break;
                                        }
                                        confirmDeal();
                                    } else {
                                        // Leaving re-checks room. If the inventory can now hold
                                        // dropCount - 1 more items, the warning labels on the
                                        // reload of helpUi are cleared and showHelp is reset;
                                        // otherwise they are shown again.
                                        if (!KeyState.isHeld(131072)) {
                                            return;
                                        }
                                        if (!inSubMenu) {
                                            resetGrid();
                                            helpUi = loadUi("HelpUi");
                                            if (inventory.remainingCapacity() >= dropCount - 1) {
                                                showHelp = false;
                                                clearUiImage(helpUi, "label30");
                                                clearUiImage(helpUi, "label29");
                                            } else {
                                                showHelp = true;
                                                setUiImage(helpUi, "label30", letterImages[1]);
                                                setUiImage(helpUi, "label26", letterImages[0]);
                                            }
                                            neatenUi = null;
                                            setState((byte) cursor.pop());
                                            break;
                                        }
                                    }
                                    subIndex = 0;
                                    inSubMenu = false;
                                } else if (inSubMenu) {
                                    if (slotKind == 1) {
                                        subIndex++;
                                    }
                                    subIndex = (subIndex + 2) % 2;
                                    break;
                                }
                            } else if (inSubMenu) {
                                if (slotKind == 1) {
                                    subIndex--;
                                }
                                subIndex = (subIndex + 2) % 2;
                                break;
                            }
                        } else if (!inSubMenu) {
                            positionState = moveToNext(gridCol, inventory.size, gridRow, 4, gridDepth);
                            gridCol = positionState[0];
                            gridRow = positionState[1];
                            gridDepth = positionState[2];
                            break;
                        }
                    } else if (!inSubMenu) {
                        positionState = moveToPrev(gridCol, inventory.size, gridRow, 4, gridDepth);
                        gridCol = positionState[0];
                        gridRow = positionState[1];
                        gridDepth = positionState[2];
                        break;
                    }
                    return;
                case 18:
                    // Floor shop: behaves like the shop screen but buys from dropItems.
                    if (!sellPending) {
                        int scroll = 0;
                        if (KeyState.isHeld(16400)) {
                            resetGrid();
                            scroll = 4;
                        } else if (KeyState.isHeld(32832)) {
                            resetGrid();
                            scroll = 8;
                        }
                        if (dealUi.selectedIndex == 0) {
                            if (KeyState.isHeld(4100)) {
                                positionState = moveToPrev(gridCol, dropItems.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(8448)) {
                                positionState = moveToNext(gridCol, dropItems.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(327712)) {
                                buyItem(dropItems);
                            } else if (KeyState.isHeld(131072)) {
                                resetGrid();
                                setState((byte) cursor.pop());
                            }
                        } else if (dealUi.selectedIndex == 1) {
                            if (KeyState.isHeld(4100)) {
                                positionState = moveToPrev(gridCol, inventory.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(8448)) {
                                positionState = moveToNext(gridCol, inventory.size, gridRow, 3, gridDepth);
                                gridCol = positionState[0];
                                gridRow = positionState[1];
                                gridDepth = positionState[2];
                            } else if (KeyState.isHeld(327712)) {
                                if (inventory.size > 0) {
                                    sellPending = true;
                                }
                            } else if (KeyState.isHeld(131072)) {
                                resetGrid();
                                dealUi.selectedIndex = 0;
                                setState((byte) cursor.pop());
                            }
                        }
                        dealUi.onKey(scroll);
                        return;
                    }
                    updateUse();
                    return;
                case 20:
                    // Equip preview: confirm starts the ten-frame swap in runDealAnimation, and
                    // cancel returns to the picker.
                    if (!fightOver && !battle.skipSpawnRoll) {
                        if (KeyState.isHeld(327712)) {
                            fightOver = true;
                            return;
                        }
                        if (KeyState.isHeld(131072)) {
                            setState((byte) cursor.pop());
                            return;
                        }
                        break;
                    }
                    if (host.loaded) {
                        handlePrompt();
                        return;
                    }
                    break;
                case 21:
                    // Map screen. The cursor moves 10 per press and is clamped at the edges, so
                    // cursorY 300 plus 10 stops at 306.
                    if (!confirmBusy) {
                        if (KeyState.wasHeld(4100)) {
                            cursorY -= 10;
                            if (cursorY <= 0) {
                                cursorY = 0;
                                break;
                            }
                        } else if (KeyState.wasHeld(8448)) {
                            cursorY += 10;
                            if (cursorY >= 306) {
                                cursorY = 306;
                                break;
                            }
                        } else if (KeyState.wasHeld(16400)) {
                            cursorX -= 10;
                            if (cursorX <= 0) {
                                cursorX = 0;
                                break;
                            }
                        } else if (KeyState.wasHeld(32832)) {
                            cursorX += 10;
                            if (cursorX >= 286) {
                                cursorX = 286;
                                break;
                            }
                        } else if (KeyState.wasHeld(327712)) {
                            // Confirming on a node maps its level id through findNodeIndex to a
                            // cellStates entry. State 1 means the node can be chosen, but the node
                            // already at battle.selectedIndex shows popup 10. Any other state
                            // shows popup 9.
                            if (hoverHit) {
                                if (battle.cellStates[battle.findNodeIndex((byte) battle.mapNodes[2][hoverIndex])] == 1) {
                                    if (hoverIndex == battle.selectedIndex) {
                                        popupType = 10;
                                        popupShown = true;
                                        break;
                                    }
                                    confirmBusy = true;
                                    break;
                                }
                                popupType = 9;
                                popupShown = true;
                                break;
                            }
                        } else if (KeyState.isHeld(131072) || KeyState.isHeld(1)) {
                            // Back returns to the screen that opened the map. Town screen 6
                            // restores the map view; any other opener gets the bounds reset to 960
                            // by 208 and goes to battle screen 8.
                            if (cursor.pop() == 6) {
                                map.clipCamera();
                                setState((byte) 6);
                                break;
                            }
                            canvas.setBounds(0, 0, 960, 208);
                            setState((byte) 8);
                        }
                        return;
                    }
                    // Travel confirmation pays GameCanvas.travelCost from the current level to the
                    // node's level id, then runs sequence 7. Without enough gold, popup 16 shows.
                    // Either way the confirmation closes.
                    if (KeyState.isHeld(65536)) {
                        if (gold >= GameCanvas.travelCost(level, battle.mapNodes[2][hoverIndex])) {
                            gold -= GameCanvas.travelCost(level, battle.mapNodes[2][hoverIndex]);
                            level = (byte) battle.mapNodes[2][hoverIndex];
                            nextState = 7;
                            setState((byte) 7);
                        } else {
                            popupShown = true;
                            popupType = 16;
                        }
                        confirmBusy = false;
                        break;
                    }
                    if (KeyState.isHeld(131072)) {
                        confirmBusy = false;
                    }
                    return;
                case 22:
                    // Closing screen 22 clears the level-up flag and returns.
                    if (KeyState.isHeld(65536) || KeyState.isHeld(131072)) {
                        levelUpFlag = false;
                        setState((byte) cursor.pop());
                    }
                    return;
                case 23:
                    // Two-choice dialog: 0 fills enemyList with types 0 to 3 and opens gem use, 1
                    // starts the save in updateDialog. dialogCursor wraps at 2.
                    if (!saving) {
                        if (KeyState.isHeld(4100)) {
                            dialogCursor--;
                        } else if (KeyState.isHeld(8448)) {
                            dialogCursor++;
                        } else if (KeyState.isHeld(327712)) {
                            switch (dialogCursor) {
                                case 0:
                                    fillItems(enemyList, 0, 4);
                                    cursor.push(screenState);
                                    setState((byte) 9);
                                    break;
                                case 1:
                                    saving = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (KeyState.isHeld(131072)) {
                            setState((byte) cursor.pop());
                        }
                        dialogCursor = (dialogCursor + 2) % 2;
                    }
                    break;
                case 24:
                    return;
                case 30:
                    // Reward screen. If the items would not fit, confirm first sends the player to
                    // sorting screen 17. Otherwise, from chapter 3 on, the gold and items in
                    // eventList are granted, and the script continues before the screen returns.
                    if (KeyState.isHeld(327712)) {
                        if (showHelp) {
                            neatenUi = loadUi("NeatenUi");
                            cursor.push(screenState);
                            setState((byte) 17);
                            break;
                        }
                        if (menuRow == 0) {
                            menuRow = 1;
                        }
                        if (!showHelp && chapter > 2) {
                            gold += eventList[0][1];
                            for (int n = 1; n < eventList.length; n++) {
                                addItem(inventory, eventList[n][0], eventList[n][1]);
                            }
                        }
                        showHelp = false;
                        helpUi = null;
                        script.handleAction();
                        setState((byte) cursor.pop());
                        break;
                    }
                    // Backing out while space is short grants only the gold.
                    if (KeyState.isHeld(131072) && showHelp) {
                        gold += eventList[0][1];
                        showHelp = false;
                        helpUi = null;
                        script.handleAction();
                        setState((byte) cursor.pop());
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Loads every widget used during play and rebuilds the overlay pixel buffer. Called on first
     * boot, on resuming from pause, and at the start of the town and dungeon reload sequences.
     */
    private void loadUis() {
        rsoftUi = loadUi("RsoftUi");
        lsoftUi = loadUi("LsoftUi");
        itemIntroUi = loadUi("ItemIntroUi");
        pitchOnUi1 = loadUi("PitchOnUi1");
        pitchOnUi2 = loadUi("PitchOnUi2");
        bottomBorderUi = loadUi("BottomBorderUi");
        middleBorderUi = loadUi("MiddleBorderUi");
        middleCueUi = loadUi("MiddleCueUi");
        overlayPixels = new int[12960];
        for (int n = 0; n < overlayPixels.length; n++) {
            overlayPixels[n] = -1291845632;
        }
        ceasisUi = loadUi("CeasisUi");
        dealUi = loadUi("DealUi");
        inlayUi = loadUi("InlayUi");
        pfightUi = loadUi("PfightUi");
        efightUi = loadUi("EfightUi");
        pefightUi = loadUi("PEfightUi");
    }

    /**
     * Drops the play widgets so a reload sequence can rebuild them on its next slice with loadUis.
     */
    private void unloadUis() {
        if (ResourceLocator.verifyCheckValue1()) {
            return;
        }
        rsoftUi = null;
        lsoftUi = null;
        itemIntroUi = null;
        pitchOnUi1 = null;
        pitchOnUi2 = null;
        bottomBorderUi = null;
        middleBorderUi = null;
        middleCueUi = null;
        ceasisUi = null;
        dealUi = null;
        inlayUi = null;
        pfightUi = null;
        efightUi = null;
        pefightUi = null;
        GameUtil.collectGarbage();
    }

    /**
     * Loads /UiData/<name>.uid. The handler and the 176 by 208 default size are set before each
     * load because they are static on WidgetLoader. The returned widget starts in state 0.
     */
    public final Widget loadUi(String name) {
        WidgetLoader.setImageSource(new ImageSource(this));
        WidgetLoader.setDefaultSize(176, 208);
        Widget ui = uiLoader.load(new StringBuffer().append("/UiData/").append(name).append(".uid").toString());
        ui.selectedIndex = 0;
        return ui;
    }

    /**
     * Unlike setUiPosition, this does not check the child for null, so the label must exist in the
     * widget.
     */
    public static void clearUiImage(Widget ui, String label) {
        Widget child = ui.getChild(label);
        child.setIcon((Image) null);
    }

    public static void setUiImage(Widget ui, String label, Image image) {
        Widget child = ui.getChild(label);
        child.setIcon(image);
    }

    /**
     * Does nothing when the label is not found.
     */
    public static void setUiPosition(Widget ui, String label, int x, int y) {
        Widget child;
        if ((child = ui.getChild(label)) != null) {
            child.x = x;
            child.y = y;
        }
    }

    /**
     * Releases the title cartoon data; called when a new game starts or a save loads.
     */
    private void unloadMenuImages() {
        if (cartoonImages != null) {
            cartoonImages = null;
            cartoonAnim = null;
            cartoonPoses = null;
        }
        GameUtil.collectGarbage();
    }

    /**
     * Releases the title menu art; called at the same points as unloadMenuImages.
     */
    private void unloadMenuSprites() {
        if (menuImages != null) {
            menuImages = null;
            menuFrames = null;
            menuSprites = null;
            arrowImage = null;
        }
        GameUtil.collectGarbage();
    }

    /**
     * Loads the title menu art: 13 rows of five shorts from /menu/0.mou, three images, the
     * placement lists and the arrow image.
     */
    private void loadMenuAssets() {
        if (ResourceLocator.verifyCheckValue0()) {
            return;
        }
        menuFrames = GameUtil.readShortRows(13, 5, "/menu/0.mou");
        menuImages = GameUtil.loadImages("/menu", 3);
        // One placement list per title frame, each row four shorts; entry 5 is empty.
        menuSprites = new short[][][]{{{6, 0, 18, -104}, {6, 3, 68, 73}, {6, 7, 89, 126}, {6, 4, -88, 70}, {6, 0, -74, -104},
                {6, 3, -23, 72}},
                {{6, 0, -20, -105}, {6, 3, 28, 72}, {6, 2, 109, -60}, {6, 0, -51, -60}, {6, 0, -31, -64},
                {6, 3, 10, 136}, {6, 1, 31, 48}, {6, 1, -109, 71}, {6, 0, -127, -69}},
                {{6, 0, -20, -105}, {6, 3, 28, 72}, {6, 2, 109, -60}, {6, 0, 3, -33}, {6, 0, -44, -20}, {6, 3, 6, 150},
                {6, 1, 30, 49}, {6, 1, -109, 71}, {6, 0, -127, -69}},
                {{6, 0, 6, -105}, {6, 3, 5, 70}, {6, 2, 136, -121}, {6, 0, 38, -63}, {6, 0, -19, -16}, {6, 3, -5, 106},
                {6, 1, -127, 69}, {6, 0, -138, -50}},
                {{6, 0, 20, -105}, {6, 3, -6, 61}, {6, 0, -4, -21}, {6, 3, -19, 106}, {6, 1, -140, 65}, {6, 0, 40, -25}},
                new short[0][], {{6, 5, 89, -171}, {6, 7, 88, 167}}, {{6, 5, 89, -164}, {6, 7, 88, 155}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}, {4, 0, -91, -92}, {4, 0, -1, -92},
                {4, 0, -1, -32}, {4, 0, -91, -32}, {4, 0, -91, 22}, {4, 0, -1, 22}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}, {8, 0, -58, 92}, {7, 0, -42, -179}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}, {8, 0, -67, -95}, {7, 0, -25, -5}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}, {8, 0, -71, -82}, {7, 0, -21, -34}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {6, 7, 88, 155}, {8, 0, -78, -59}, {7, 0, -14, -59}},
                {{5, 0, -88, -93}, {12, 0, -81, -110}, {6, 5, 89, -164}, {6, 7, 88, 155}, {8, 0, -78, -59},
                {7, 0, -14, -59}},
                {{5, 0, -88, -93}, {12, 0, -81, -91}, {6, 5, 89, -164}, {6, 7, 88, 155}, {8, 0, -78, -59},
                {7, 0, -14, -59}},
                {{6, 5, 89, -161}, {5, 0, -88, -90}, {12, 0, -81, -88}, {6, 7, 88, 158}, {8, 0, -78, -56},
                {7, 0, -14, -56}},
                {{5, 0, -88, -93}, {11, 0, -33, -112}, {6, 5, 89, -164}, {12, 0, -81, -91}, {6, 7, 88, 155},
                {8, 0, -78, -59}, {7, 0, -14, -59}},
                {{6, 5, 89, -164}, {5, 0, -88, -93}, {12, 0, -81, -91}, {6, 7, 88, 155}, {11, 0, -35, -93},
                {8, 0, -78, -59}, {7, 0, -14, -59}},
                {{6, 5, 89, -161}, {5, 0, -88, -90}, {11, 0, -35, -90}, {12, 0, -81, -88}, {6, 7, 88, 158},
                {8, 0, -78, -56}, {7, 0, -14, -56}}};
        arrowImage = GameUtil.loadImage("/arrow.png");
    }

    /**
     * Moves the grid cursor back one item and returns {index, row, offset}. Within the list, the
     * row moves up, or the view scrolls when already on the top row. From item 0 it wraps to the
     * last item: with count 10 and rows 3 this gives index 9, row 2, offset -7, keeping row ==
     * index + offset. An empty list gives all zeros.
     */
    private static int[] moveToPrev(int index, int count, int row, int rows, int offset) {
        int[] result = {index, row, offset};
        if (index > 0) {
            index--;
            if (row > 0) {
                row--;
            } else {
                offset++;
            }
        } else {
            if ((index = count - 1) < 0) {
                index = 0;
            }
            if (count > rows) {
                offset = (row = rows - 1) - index;
            } else {
                row = index;
                offset = 0;
            }
        }
        result[0] = index;
        result[1] = row;
        result[2] = offset;
        return result;
    }

    /**
     * Moves forward one item, moving the row down or scrolling when already on the last visible
     * row. Past the last item, or on an empty list, it wraps to {0, 0, 0}.
     */
    private static int[] moveToNext(int index, int count, int row, int rows, int offset) {
        int[] result = {index, row, offset};
        if (index < count - 1) {
            index++;
            if (row < rows - 1) {
                row++;
            } else {
                offset--;
            }
        } else {
            index = 0;
            row = 0;
            offset = 0;
        }
        result[0] = index;
        result[1] = row;
        result[2] = offset;
        return result;
    }

    /**
     * Puts the grid cursor on the first item. Used whenever the shown list changes or the cursor
     * may have passed the end.
     */
    private void resetGrid() {
        if (ResourceLocator.verifyCheckValue1()) {
            return;
        }
        gridRow = 0;
        gridCol = 0;
        gridDepth = 0;
    }

    /**
     * Plays out an equip over ten frames after confirmation in screen 20. Tick 1 moves the picked
     * item into the slot. Tick 5 commits the previewed statBonus and refreshes the player's stage.
     */
    private void runDealAnimation() {
        if (fightOver) {
            if (subState < 10) {
                if (subState == 1) {
                    swapSlot(battle.battleQueues, selectedSlot, bagItems, gridCol);
                    resetGrid();
                } else if (subState == 5) {
                    // The preview was built by recomputeStats when the item was picked.
                    System.arraycopy(statBonus, 0, battle.statBonus, 0, statBonus.length);
                    battle.refreshPlayerStats();
                    if (battle.player != null) {
                        battle.player.loadFrameStats(battle.stage);
                    }
                }
                subState++;
                return;
            }
            fightOver = false;
            subState = 0;
            // drop one entry from the screen stack before returning to the previous screen
            IntStack stack = cursor;
            for (int n = 0; n < 1; n++) {
                stack.data[stack.top] = 0;
                stack.top--;
            }
            // The stack held 11, pushed before opening 16, under 16, pushed before opening 20.
            // After the drop above, this pop returns to equipment screen 11.
            setState((byte) cursor.pop());
        }
    }

    /**
     * Runs every frame on the map. It converts the cursor to screen coordinates, finds the first
     * unlocked node within 13 pixels on both axes (skipping nodes whose level id is -1), and
     * places the camera 88 and 70 pixels before the cursor values.
     */
    private void updateHoverCursor() {
        int screenX = canvas.toScreenX(cursorX);
        int screenY = canvas.toScreenY(cursorY);
        hoverHit = false;
        int hit;
        int n = 0;
        while (true) {
            if (n >= battle.unlockedCount) {
                hit = -1;
                break;
            }
            if (battle.mapNodes[2][n] != -1 && screenX >= battle.mapNodes[0][n] - 13 - canvas.cameraX
                    && screenX <= battle.mapNodes[0][n] + 13 - canvas.cameraX
                    && screenY >= battle.mapNodes[1][n] - 13 - canvas.cameraY
                    && screenY <= battle.mapNodes[1][n] + 13 - canvas.cameraY) {
                hoverHit = true;
                hit = n;
                break;
            }
            n++;
        }
        hoverIndex = hit;
        // Keeps the camera following the cursor, so the cursor stays near a fixed screen spot
        // while the map moves under it.
        canvas.moveTo(cursorX - 88, cursorY - 70);
        canvas.panCamera(0, 0, 300, 320);
    }

    /**
     * Runs the save chosen on dialog screen 23 over ten frames, saving when subState is 8, and
     * then closes the dialog.
     */
    private void updateDialog() {
        if (ResourceLocator.verifyCheckValue1()) {
            return;
        }
        if (saving) {
            if (subState < 10) {
                if (subState == 8) {
                    saveMidGame();
                }
                subState++;
                return;
            }
            subState = 0;
            saving = false;
        }
    }

    /**
     * Classifies the picked bag item against selectedSlot; see bagDirection. For example, a type 2
     * gem for slot 1 gives -1, a type 6 item for slot 1 gives 1, and a type 20 item gives 2.
     */
    final void updateBagDirection() {
        if (bagItems.size > 0) {
            Zone item;
            if ((item = (Zone) bagItems.get(gridCol)).left < 4) {
                if (selectedSlot < 4) {
                    bagDirection = -1;
                } else {
                    bagDirection = 0;
                }
            } else {
                if (item.left >= 20) {
                    bagDirection = 2;
                    return;
                }
                if (selectedSlot > 3) {
                    bagDirection = -1;
                } else {
                    bagDirection = 1;
                }
            }
        } else {
            bagDirection = 3;
        }
    }

    /**
     * Builds the stat preview for equipping the picked bag item into selectedSlot. It copies the
     * current bonuses, rebuilds the affected stat as the sum of matching items in the other slots
     * of the same range plus the candidate, and removes the outgoing item's bonus if that item
     * raised a different stat. Each shown stat is then the stage base plus bonus, plus a
     * percentage of that sum taken from statBonus 8 to 11.
     */
    final void recomputeStats() {
        if (bagItems.size > 0) {
            System.arraycopy(battle.statBonus, 0, statBonus, 0, battle.statBonus.length);
            Zone item;
            if ((item = (Zone) bagItems.get(gridCol)).left < 4) {
                // Worked example: slots 0 and 1 hold type 0 items worth 5 and 7, slot 1 is
                // selected, and the candidate is a type 0 item worth 9. The total counts only slot
                // 0, giving 5, so statBonus[0] becomes 5 + 9 = 14.
                int total = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (slot != selectedSlot && battle.battleQueues[slot][0] != -1 && item.left == battle.battleQueues[slot][0]) {
                        total += battle.battleQueues[slot][2];
                    }
                }
                statBonus[item.left] = (short) total;
                if (battle.battleQueues[selectedSlot][0] != -1 && item.left != battle.battleQueues[selectedSlot][0]) {
                    statBonus[battle.battleQueues[selectedSlot][0]] -= battle.battleQueues[selectedSlot][2];
                }
                statBonus[item.left] += item.right;
            } else {
                // Higher slots compare stat groups, not types, so two types from the same
                // slotGroup pair add up; for example, types 4 and 5 both feed statBonus[8].
                int total = 0;
                for (int slot = 4; slot < battle.battleQueues.length; slot++) {
                    if (slot != selectedSlot && battle.battleQueues[slot][0] != -1
                            && slotGroup[item.left] == slotGroup[battle.battleQueues[slot][0]]) {
                        total += battle.battleQueues[slot][2];
                    }
                }
                statBonus[slotGroup[item.left]] = (short) total;
                if (battle.battleQueues[selectedSlot][0] != -1
                        && slotGroup[item.left] != slotGroup[battle.battleQueues[selectedSlot][0]]) {
                    statBonus[slotGroup[battle.battleQueues[selectedSlot][0]]] -= battle.battleQueues[selectedSlot][2];
                }
                statBonus[slotGroup[item.left]] += item.right;
            }
        }
        // Percent pairs: stat 0 uses statBonus[11], stat 1 uses 9, stat 2 uses 8, and stat 3 uses
        // 10, with bonusStats[2] added unscaled. For example, base 40, bonus 10 and 20 percent
        // give 50 + 10 = 60.
        battleStats[0] = (short) (battle.stageTable[battle.stage][3] + statBonus[0]
                + (battle.stageTable[battle.stage][3] + statBonus[0]) * statBonus[11] / 100);
        battleStats[1] = (short) (battle.stageTable[battle.stage][4] + statBonus[1]
                + (battle.stageTable[battle.stage][4] + statBonus[1]) * statBonus[9] / 100);
        battleStats[2] = (short) (battle.stageTable[battle.stage][5] + statBonus[2]
                + (battle.stageTable[battle.stage][5] + statBonus[2]) * statBonus[8] / 100);
        battleStats[3] = (short) (battle.stageTable[battle.stage][6] + statBonus[3] + battle.bonusStats[2]
                + (battle.stageTable[battle.stage][6] + statBonus[3]) * statBonus[10] / 100);
        // Stats 4 to 7 are the bonuses themselves, with no base.
        battleStats[4] = (short) statBonus[4];
        battleStats[5] = (short) statBonus[5];
        battleStats[6] = (short) statBonus[6];
        battleStats[7] = (short) statBonus[7];
    }

    /**
     * Moves list[index] into slots[slot], removing it from both the list and the inventory. An
     * item already in the slot goes back to the inventory through addItem, which recomputes its
     * price and sell value, and back into the list so the picker still shows it.
     */
    final void swapSlot(int[][] slots, int slot, ObjectList list, int index) {
        Zone replaced = new Zone();
        Zone chosen = (Zone) list.get(index);
        removeItem(list, index);
        if (slots[slot][0] != -1) {
            replaced.left = (short) slots[slot][0];
            replaced.top = (short) slots[slot][1];
            replaced.right = (short) slots[slot][2];
            addItem(inventory, replaced.left, replaced.top);
            list.add(replaced);
        }
        slots[slot] = new int[]{chosen.left, chosen.top, chosen.right};
    }

    /**
     * Opens the action submenu for the highlighted inventory item; types above 19 get the
     * use-or-discard choice. Does nothing on an empty inventory.
     */
    private void updateMenuKeys() {
        if (inventory.size > 0) {
            Zone item;
            if ((item = (Zone) inventory.get(gridCol)).left > 19) {
                slotKind = 1;
            } else {
                slotKind = 0;
            }
            inSubMenu = true;
        }
    }

    /**
     * Applies the submenu choice to inventory[gridCol]. Using type 20 restores 20% and type 21
     * restores 50% of playerStats[3] as energy, capped at that value, and is refused with popup 15
     * when energy is already full. Types 22 and 23 add 50 to bonusStats 2 or 3. Discarding just
     * removes the item.
     */
    private void confirmDeal() {
        if (slotKind == 1) {
            switch (subIndex) {
                case 0: {
                    Zone item = (Zone) inventory.get(gridCol);
                    switch (item.left) {
                        case 20:
                            if (battle.player.health < battle.playerStats[3]) {
                                // Example: with playerStats[3] at 300 and energy at 250, 250 + 60
                                // = 310, which is capped to 300.
                                battle.player.health += battle.playerStats[3] * 20 / 100;
                                if (battle.player.health >= battle.playerStats[3]) {
                                    battle.player.health = battle.playerStats[3];
                                }
                                popupShown = true;
                                popupType = -2;
                                inventory.remove(gridCol);
                                break;
                            }
                            popupShown = true;
                            popupType = 15;
                            break;
                        case 21:
                            if (battle.player.health < battle.playerStats[3]) {
                                battle.player.health += battle.playerStats[3] * 50 / 100;
                                if (battle.player.health >= battle.playerStats[3]) {
                                    battle.player.health = battle.playerStats[3];
                                }
                                popupShown = true;
                                popupType = -3;
                                inventory.remove(gridCol);
                                break;
                            }
                            popupShown = true;
                            popupType = 15;
                            break;
                        case 22:
                            battle.bonusStats[2] += 50;
                            battle.recalcPlayerStats();
                            popupShown = true;
                            popupType = 13;
                            inventory.remove(gridCol);
                            break;
                        case 23:
                            battle.bonusStats[3] += 50;
                            battle.recalcPlayerStats();
                            popupShown = true;
                            popupType = 14;
                            inventory.remove(gridCol);
                            break;
                        default:
                            break;
                    }
                    battle.refreshPlayerStats();
                    break;
                }
                case 1:
                    inventory.remove(gridCol);
                    popupShown = true;
                    popupType = 12;
                    break;
                default:
                    break;
            }
        } else {
            slotKind = 0;
            inventory.remove(gridCol);
        }
        // Keeps the cursor valid after a removal at the end of the list.
        if (gridCol >= inventory.size) {
            resetGrid();
        }
    }

    /**
     * Rebuilds list from inventory items whose type is in 0..limit-1. The same Zone objects are
     * shared with the inventory, not copied.
     */
    final void fillItems(ObjectList list, int first, int limit) {
        list.clear();
        for (int n = 0; n < inventory.size; n++) {
            Zone item;
            if ((item = (Zone) inventory.get(n)).left >= 0 && item.left < limit) {
                list.add(item);
            }
        }
    }

    /**
     * Removes list[index] together with the first inventory entry of the same type and level,
     * keeping a filtered list and the inventory in step.
     */
    private void removeItem(ObjectList list, int index) {
        Zone target = (Zone) list.get(index);
        for (int n = 0; n < inventory.size; n++) {
            Zone item;
            if ((item = (Zone) inventory.get(n)).left == target.left && item.top == target.top) {
                inventory.remove(n);
                break;
            }
        }
        list.remove(index);
    }

    /**
     * Experience needed to leave a level: 50 for levels 0 and 1, then level squared times 100
     * minus 50, which gives 350 at level 2 and 850 at level 3.
     */
    static int expForLevel(int heroLevel) {
        if (heroLevel == 0) {
            return 50;
        }
        return heroLevel * 100 * heroLevel - 50;
    }

    /**
     * Experience gained from a gem of level enemyLevel at hero level heroLevel, shrinking as
     * experience nears the threshold. tier is heroLevel - 1, at least 1. Example: heroLevel 2, gem
     * level 1, experience 0 gives tier 1, then (12 - 2 - (3 - 1) * 3) = 4, times 350 / 350 = 4,
     * times 5 / 4 = 5. A result of zero or less is replaced by enemyLevel.
     */
    public final int gemExp(int heroLevel, int enemyLevel) {
        if (ResourceLocator.verifyCheckValue0()) {
            return 0;
        }
        int tier;
        if ((tier = heroLevel - 1) <= 1) {
            tier = 1;
        }
        if (tier <= 6) {
            if ((12 - (tier << 1) + tier / 5 + (tier / 6 << 1) - ((tier << 1) + 1 - enemyLevel) * 3) * tier * tier * expForLevel(heroLevel)
                    / (battle.experience + expForLevel(heroLevel)) * 5 / 4 <= 0) {
                return enemyLevel;
            }
            return (12 - (tier << 1) + tier / 5 + (tier / 6 << 1) - ((tier << 1) + 1 - enemyLevel) * 3) * tier * tier * expForLevel(heroLevel)
                    / (battle.experience + expForLevel(heroLevel)) * 5 / 4;
        }
        if ((2 - (15 - enemyLevel)) * tier * tier * expForLevel(heroLevel) / (battle.experience + expForLevel(heroLevel)) * 5 / 4 <= 0) {
            return enemyLevel;
        }
        return (2 - (15 - enemyLevel)) * tier * tier * expForLevel(heroLevel) / (battle.experience + expForLevel(heroLevel)) * 5 / 4;
    }

    /**
     * Answers the sale prompt. Mask 65536 sells inventory[gridCol] for its flags value if its type
     * is 23 or below (popup 4); other types show popup 5 and are kept. Mask 131072 cancels. Either
     * answer closes the prompt. For example, a level 2 gem sells for 10 gold.
     */
    private void updateUse() {
        if (KeyState.isHeld(65536)) {
            sellPending = false;
            Zone item;
            if ((item = (Zone) inventory.get(gridCol)).left <= 23) {
                gold += item.flags;
                lastSaleGold = item.flags;
                inventory.remove(gridCol);
                if (gridCol >= inventory.size) {
                    resetGrid();
                }
                popupShown = true;
                popupType = 4;
                return;
            }
            popupShown = true;
            popupType = 5;
        } else if (KeyState.isHeld(131072)) {
            sellPending = false;
        }
    }

    /**
     * Buys list[gridCol] at its bottom price: popup 3 without enough gold, popup 2 with a full
     * inventory, otherwise popup 1.
     */
    private void buyItem(ObjectList list) {
        Zone item = (Zone) list.get(gridCol);
        if (gold < item.bottom) {
            popupShown = true;
            popupType = 3;
            return;
        }
        if (inventory.remainingCapacity() <= 0) {
            popupShown = true;
            popupType = 2;
            return;
        }
        gold -= item.bottom;
        // Types 22 and 23 stay in the shop and gain a level with every purchase. Their price
        // becomes 500 or 550 times GameCanvas.power(2, level), and is fixed at 16000 from level
        // 5. The copy added to the inventory has the new level.
        if (item.left > 21) {
            item.top++;
            if (item.top < 5) {
                item.bottom = (short) ((500 + (item.left - 22) * 50) * GameCanvas.power(2, item.top));
            } else {
                item.bottom = 16000;
            }
        }
        addItem(inventory, item.left, item.top);
        popupShown = true;
        popupType = 1;
    }

    /**
     * Handles keys for script prompts raised by the host. With nextAction -10, mask 262176
     * continues. With -9, a two-way choice: confirm runs advance for choice 0 or stop for choice
     * 1, once, guarded by host.loaded; mask 131072 stops. Any other value continues on mask
     * 262176.
     */
    final void handlePrompt() {
        if (ResourceLocator.verifyCheckValue0()) {
            return;
        }
        if (host.nextAction == -10) {
            if (KeyState.isHeld(262176)) {
                host.updateTransition();
                return;
            }
        } else {
            if (host.nextAction == -9) {
                if (KeyState.isHeld(16400)) {
                    dealCursor--;
                } else if (KeyState.isHeld(32832)) {
                    dealCursor++;
                } else if (KeyState.isHeld(262176)) {
                    host.resetTransition();
                    switch (dealCursor) {
                        case 0:
                            if (host.loaded) {
                                host.loaded = false;
                                script.advance();
                            }
                            break;
                        case 1:
                            if (host.loaded) {
                                host.loaded = false;
                                script.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    dealCursor = 0;
                } else if (KeyState.isHeld(131072)) {
                    host.resetTransition();
                    if (host.loaded) {
                        host.loaded = false;
                        dealCursor = 0;
                        script.stop();
                    }
                }
                dealCursor = (byte) ((dealCursor + 2) % 2);
                return;
            }
            if (KeyState.isHeld(262176)) {
                host.updateTransition();
            }
        }
    }

    /**
     * Closes the popup on the eleventh frame after it opened: frameCounter counts from 0 to 10,
     * then resets.
     */
    private void updateFade() {
        if (popupShown) {
            if (frameCounter < 10) {
                frameCounter++;
                return;
            }
            frameCounter = 0;
            popupShown = false;
        }
    }

    /**
     * Per-frame logic. Music pauses with the host and is otherwise resumed and serviced every
     * frame. When not paused, the case for screenState advances timers, animations or loader
     * slices; popups then age unless a fade or loader is running, and frameTick cycles.
     */
    public final void updateFrame() {
        if (host.paused) {
            sound.stop();
        } else {
            sound.restart();
            sound.start();
        }
        if (!host.paused) {
            switch (screenState) {
                case 0:
                    // Logo screens: state 0 moves on once subState reaches 35; state 1 drops both
                    // logo images once it reaches 20 and opens the volume prompt.
                    if (subState >= 35) {
                        setState((byte) 1);
                    }
                    subState++;
                    break;
                case 1:
                    subState++;
                    if (subState >= 20) {
                        GameCanvas screen = host;
                        if (screen.imageA != null) {
                            screen.imageA = null;
                        }
                        if (screen.imageB != null) {
                            screen.imageB = null;
                        }
                        GameUtil.collectGarbage();
                        setState((byte) 2);
                    }
                    break;
                case 4:
                    // Intro: cycles the cartoon animation and times each page; see pitchStage.
                    if (animIndex < animOrder.length - 1) {
                        animIndex++;
                    } else {
                        animIndex = 0;
                    }
                    switch (pitchStage) {
                        case 0:
                            if (pitchAnimFrame < 75) {
                                pitchAnimFrame++;
                                break;
                            }
                            pitchStage = 1;
                            pitchAnimFrame = 0;
                            pitchAnimUp = false;
                            break;
                        case 1:
                            if (pitchAnimFrame < 90) {
                                pitchAnimFrame++;
                                break;
                            }
                            pitchStage = 2;
                            pitchAnimFrame = 0;
                            pitchAnimUp = false;
                            break;
                        case 2:
                            if (pitchAnimFrame < 75) {
                                pitchAnimFrame++;
                                break;
                            }
                            pitchStage = 3;
                            pitchAnimFrame = 0;
                            pitchAnimUp = false;
                            break;
                        case 3:
                            if (pitchAnimFrame < 80) {
                                pitchAnimFrame++;
                                break;
                            }
                            setState((byte) 5);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (!introDone) {
                        if (introTick < introSeq.length - 1) {
                            introTick++;
                            break;
                        }
                        introDone = true;
                    }
                    break;
                case 6:
                    // Town frame: the map, actors, script, effects, drops, HUD and script triggers
                    // update in this order while no fade runs.
                    if (!transition) {
                        map.update();
                        battle.updateGrab();
                        script.execute();
                        battle.advancePhizEffects();
                        battle.updateRelease();
                        battle.updateHide();
                        script.stepMovement();
                        // Overlay picture fade. Fading out drops alpha 15 per frame and, at 0,
                        // advances the script once (endFlag). Fading in raises it 15 per frame to
                        // 255, then fades picture and text together by fadeStep; at 0 the picture
                        // is released and the script advances. From 255 at 51 per frame, that last
                        // stage takes five frames.
                        if (host.overlayImage != null) {
                            if (host.fadingOut) {
                                if (host.overlayAlpha > 0) {
                                    host.overlayAlpha -= 15;
                                } else if (!endFlag) {
                                    script.advance();
                                    endFlag = true;
                                }
                            } else if (host.overlayAlpha < 255 && host.fadingIn) {
                                host.overlayAlpha += 15;
                            } else {
                                host.fadingIn = false;
                                if (host.overlayAlpha > 0) {
                                    host.overlayAlpha -= fadeStep;
                                    host.textAlpha -= fadeStep;
                                } else {
                                    host.overlayData = null;
                                    host.overlayImage = null;
                                    GameUtil.collectGarbage();
                                    script.advance();
                                }
                            }
                        }
                        if (host.loading) {
                            if (dealState < 3) {
                                dealState++;
                                break;
                            }
                            dealState = 3;
                        }
                        break;
                    }
                    updateFadeIn();
                    break;
                case 7:
                    // Loader screen. Each sequence does one slice per frame at fixed subState
                    // values and ends after 20 frames, so heavy loading is spread out and the
                    // screen redraws between slices. Later slices depend on earlier ones, so keep
                    // their order when adding work.
                    switch (nextState) {
                        case 0:
                            if (subState < 20) {
                                switch (subState) {
                                    case 2:
                                        // The rest of the boot sequence relies on these objects,
                                        // and every equipment slot starts empty as {-1, -1, -1}.
                                        battle = new ResourceLocator(this);
                                        for (int n = 0; n < battle.battleQueues.length; n++) {
                                            battle.battleQueues[n] = new int[]{-1, -1, -1};
                                        }
                                        map = new CityMap(this);
                                        enemies = new EnemyManager(this);
                                        script = new ScriptRunner(this);
                                        break;
                                    case 3:
                                        mixedImages = GameUtil.loadImages("/mixed", 27);
                                        frameImages = GameUtil.loadImages("/frame", 13);
                                        letterImages = GameUtil.loadImages("/letter", 13);
                                        fightImages = GameUtil.loadImages("/fightinterface", 10);
                                        buttonImages = GameUtil.loadImages("/button", 12);
                                        itemImages = GameUtil.loadImages("/item", 24);
                                        tipImages = GameUtil.loadImages("/downtips", 5);
                                        break;
                                    case 4:
                                        loadUis();
                                        break;
                                    case 5:
                                        battle.loadPhizResources();
                                        break;
                                    case 6: {
                                        // Per-map layout rows and node data are set here once and
                                        // kept on battle for the whole run.
                                        battle.mapIcons = GameUtil.loadImages("/minimap", 10);
                                        battle.zoneBounds = new short[][][]{{{93, 60, 0, 66, 188, 256, 349, 417, 541,
                                                311, 285}, {0, 94, 157, 157, 189, 189, 221, 221, 317, 0, 94},
                                                {226, 132, 65, 131, 255, 322, 416, 483, 640, 420, 482},
                                                {93, 156, 257, 322, 322, 322, 354, 354, 418, 93, 194},
                                                {56, 57, 53, 73, 102, 112, 138, 148, 165, 90, 95},
                                                {156, 177, 173, 187, 196, 194, 199, 205, 194, 132, 143}},
                                                {{0, 62, 160, 289, 288, 288, 288, 447, 480, 511, 383, 383, 126,
                                                93, 93},
                                                {415, 253, 160, 125, 184, 267, 362, 128, 159, 93, 0, 34, 0, 31,
                                                112},
                                                {131, 193, 288, 384, 450, 450, 451, 512, 576, 576, 512, 512,
                                                226, 256, 192},
                                                {514, 416, 254, 160, 266, 361, 448, 192, 295, 160, 33, 128, 31,
                                                112, 192},
                                                {165, 168, 171, 192, 214, 215, 216, 226, 241, 244, 210, 211,
                                                155, 152, 148},
                                                {194, 185, 174, 159, 173, 187, 201, 162, 168, 137, 135, 143,
                                                133, 142, 151}},
                                                {{320, 256, 127, 0, 127, 0, 0, 97, 224, 333, 417},
                                                {288, 224, 288, 160, 224, 352, 32, 32, 96, 96, 96},
                                                {456, 383, 256, 127, 256, 160, 96, 256, 332, 416, 544},
                                                {416, 352, 352, 352, 288, 416, 128, 160, 224, 224, 237},
                                                {209, 195, 175, 162, 179, 169, 128, 146, 186, 205, 222},
                                                {124, 108, 105, 102, 94, 115, 40, 37, 38, 46, 54}},
                                                {{480, 544, 416, 256, 256, 160, 0, 192, 128, 128, 256, 384, 544},
                                                {192, 288, 288, 352, 416, 352, 352, 224, 128, 64, 0, 32, 0},
                                                {640, 640, 512, 416, 416, 256, 128, 416, 320, 320, 384, 544,
                                                640},
                                                {288, 384, 352, 416, 480, 416, 480, 288, 244, 128, 96, 128, 128},
                                                {157, 157, 123, 81, 86, 70, 53, 94, 87, 81, 96, 114, 125},
                                                {102, 102, 100, 115, 125, 118, 143, 81, 72, 63, 45, 43, 41}}};
                                        battle.mapNodes = new short[][]{{42, 88, 125, 162, 174, 213, 217, 257, 208,
                                                143, 103, 54, 57, 77, 170, 236, 102, 143, 187, 258, 226, 165,
                                                79},
                                                {166, 197, 192, 211, 162, 159, 220, 174, 109, 99, 99, 120, 177,
                                                47, 37, 57, 156, 163, 63, 119, 163, 103, 110},
                                                {23, 0, 24, 25, 26, 5, 27, 28, 29, 30, 11, 31, -1, 32, 33, 34,
                                                40, 43, 41, 42, -1, -1, -1},
                                                {0, 0, 1, 2, 3, 4, 5, 5, 5, 8, 9, 10, 11, 10, 13, 14, 16, 17,
                                                18, 19},
                                                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22, 21,
                                                21, 20}};
                                        break;
                                    }
                                    case 7:
                                        loadMenuAssets();
                                        break;
                                    case 10:
                                        cartoonAnim = GameUtil.readShortRows(6, 5, "/menucartoon/0.mou");
                                        cartoonImages = new Image[1];
                                        cartoonImages[0] = GameUtil.loadImage("/menucartoon/0.png");
                                        cartoonPoses = new short[][][]{{{5, 0, -30, -34}}, {{4, 0, -29, -34}},
                                                {{3, 0, -19, -34}}, {{2, 0, -3, -34}}, {{0, 0, -14, -34}},
                                                {{1, 0, -22, -34}}};
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            // Boot ends in the intro pages (screen 4).
                            setState((byte) 4);
                            break;
                        case 1:
                            if (subState < 20) {
                                switch (subState) {
                                    case 2:
                                        // New game: drops the title art, writes a fresh save, and
                                        // starts on the town level set by resetNewGame (22).
                                        unloadMenuSprites();
                                        unloadMenuImages();
                                        resetNewGame();
                                        floor = level;
                                        phase = 0;
                                        break;
                                    case 5:
                                        map.init();
                                        battle.recalcPlayerStats();
                                        battle.refillPlayerGauges();
                                        break;
                                    case 13:
                                        map.centerCamera();
                                        break;
                                    case 15:
                                        script.load();
                                        break;
                                    case 17:
                                        for (int n = 0; n < 20; n++) {
                                            map.sortObjects();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            setState((byte) 6);
                            break;
                        case 2:
                            if (subState < 20) {
                                switch (subState) {
                                    // Load save: shop and inventory are cleared first because
                                    // readItems appends. Records follow the numbering saveMidGame
                                    // writes: 2 inventory, 3 stat bonuses, 4 chapter, 5 level, 6
                                    // stage, 7 experience, 8 to 14 slots, 16 bonus stats, 17 gold,
                                    // 18 cell states, 19 shop, 20 phase, 21 combo levels, 24
                                    // stageLevel, 25 and 26 town position, 27 menuRow.
                                    case 5: {
                                        unloadMenuSprites();
                                        unloadMenuImages();
                                        if (shopItems.size != 0) {
                                            shopItems.clear();
                                        }
                                        if (inventory.size != 0) {
                                            inventory.clear();
                                        }
                                        loadSaveFlag();
                                        readItems(inventory, 2);
                                        battle.statBonus = readIntsRecord(3, battle.statBonus.length);
                                        chapter = readByteRecord(4);
                                        level = readByteRecord(5);
                                        battle.stage = readByteRecord(6);
                                        battle.experience = readIntRecord(7);
                                        for (int record = 8; record < 15; record++) {
                                            battle.battleQueues[record - 8] = readIntsRecord(record, battle.battleQueues[record - 8].length);
                                        }
                                        battle.bonusStats = readIntsRecord(16, battle.bonusStats.length);
                                        gold = readIntRecord(17);
                                        battle.cellStates = readIntsRecord(18, battle.cellStates.length);
                                        readItems(shopItems, 19);
                                        phase = readByteRecord(20);
                                        readRecord(21);
                                        // comboLevels takes the raw bytes of record 21.
                                        battle.comboLevels = recordBuffer;
                                        stageLevel = readByteRecord(24);
                                        if (level < 23) {
                                            bonusA = readIntRecord(25);
                                            bonusB = readIntRecord(26);
                                        }
                                        menuRow = readByteRecord(27);
                                        closeStore();
                                        // saveMidGame stored energy and stamina in bonusStats[0]
                                        // and [1].
                                        battle.player.health = (short) battle.bonusStats[0];
                                        battle.player.stamina = (short) battle.bonusStats[1];
                                        closeStore();
                                        // Towns load their map at slice 7. Dungeons derive the
                                        // stage, load and build the area at slices 9 to 15, and
                                        // place the player at the area's spawn x with y 280.
                                        if (level < 23) {
                                            floor = level;
                                            break;
                                        }
                                        stage = (byte) (level - 23);
                                        break;
                                    }
                                    case 7:
                                        if (level < 23) {
                                            map.init();
                                            break;
                                        }
                                        enemies.load();
                                        break;
                                    case 9:
                                        if (level > 22) {
                                            battle.loadBattleResources();
                                            applySlot();
                                        }
                                        break;
                                    case 13:
                                        if (level > 22) {
                                            battle.player.originX = enemies.frames[phase][1][4];
                                            battle.player.originY = 280;
                                            battle.player.mirrored = true;
                                            battle.player.changeState((byte) 0, false, true);
                                        }
                                        break;
                                    case 15:
                                        if (level > 22) {
                                            battle.createAlly();
                                        }
                                        break;
                                    case 17:
                                        script.load();
                                        break;
                                    case 18:
                                        if (level < 23) {
                                            for (int n = 0; n < 20; n++) {
                                                map.sortObjects();
                                            }
                                        }
                                        break;
                                    case 19:
                                        battle.recalcPlayerStats();
                                        if (level < 23) {
                                            map.centerCamera();
                                            break;
                                        }
                                        battle.player.updateCamera();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            // A town load ends directly in screen 6; a dungeon load goes through
                            // endDeal into battle screen 8.
                            if (level < 23) {
                                setState((byte) 6);
                                break;
                            }
                            endDeal();
                            break;
                        case 3:
                            if (subState < 20) {
                                switch (subState) {
                                    // Town reload: releases every scene object and the widgets,
                                    // then reloads the widgets on the next slice.
                                    case 2:
                                        script.reset();
                                        map.release();
                                        battle.removeAlly();
                                        enemies.release();
                                        battle.releaseActorResources();
                                        battle.releaseActors();
                                        battle.player.unload();
                                        floor = level;
                                        unloadUis();
                                        break;
                                    case 3:
                                        loadUis();
                                        break;
                                    case 5:
                                        // Chapter 2 restarts progress: stage 0, 300 gold and three
                                        // level 0 items of type 20.
                                        if (chapter == 2) {
                                            battle.stage = 0;
                                            gold = 300;
                                            inventory.clear();
                                            addItem(inventory, (short) 20, (short) 0);
                                            addItem(inventory, (short) 20, (short) 0);
                                            addItem(inventory, (short) 20, (short) 0);
                                            battle.recalcPlayerStats();
                                            battle.refillPlayerGauges();
                                        }
                                        break;
                                    case 7:
                                        // Floors 2, 8 and 14 restock the floor shop from
                                        // slotPositions rows 0, 1 and 2.
                                        if (floor == 2) {
                                            dropItems.clear();
                                            for (int n = 0; n < slotPositions[0].length; n++) {
                                                addItem(dropItems, (short) slotPositions[0][n][0], (short) slotPositions[0][n][1]);
                                            }
                                            break;
                                        }
                                        if (floor == 8) {
                                            dropItems.clear();
                                            for (int n = 0; n < slotPositions[1].length; n++) {
                                                addItem(dropItems, (short) slotPositions[1][n][0], (short) slotPositions[1][n][1]);
                                            }
                                            break;
                                        }
                                        if (floor == 14) {
                                            dropItems.clear();
                                            for (int n = 0; n < slotPositions[2].length; n++) {
                                                addItem(dropItems, (short) slotPositions[2][n][0], (short) slotPositions[2][n][1]);
                                            }
                                        }
                                        break;
                                    case 10:
                                        map.init();
                                        break;
                                    case 16:
                                        // Restores the last town actor's position and direction
                                        // saved by the script, then clears it so it is used once.
                                        if (script.moveTarget != null) {
                                            map.npcs[map.npcs.length - 1].originX = script.moveTarget[0];
                                            map.npcs[map.npcs.length - 1].originY = script.moveTarget[1];
                                            map.npcs[map.npcs.length - 1].groupIndex = (byte) script.moveTarget[2];
                                            ResourceLocator.applyRecovery(map.npcs[map.npcs.length - 1]);
                                            script.moveTarget = null;
                                        }
                                        map.centerCamera();
                                        break;
                                    case 17:
                                        script.load();
                                        break;
                                    case 18:
                                        for (int n = 0; n < 20; n++) {
                                            map.sortObjects();
                                        }
                                        break;
                                    case 19:
                                        // Floors 0, 5 and 11 autosave.
                                        host.loading = false;
                                        if (floor != 0 && floor != 5 && floor != 11) {
                                            break;
                                        }
                                        saveMidGame();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            // Starts the fade from 255 down over the town. Outside the autosave
                            // floors, and unless battle.skipSpawnRoll is set, popup -1 is queued.
                            transition = true;
                            fadeIn = false;
                            fadeLevel = 255;
                            if (floor != 0 && floor != 5 && floor != 11 && !battle.skipSpawnRoll) {
                                popupShown = true;
                                popupType = -1;
                            }
                            setState((byte) 6);
                            break;
                        case 4:
                            if (subState < 20) {
                                switch (subState) {
                                    // Dungeon entry: releases the previous scene, derives the
                                    // stage from level, takes savedIndex as phase when useSwap is
                                    // set, and rebuilds the widgets and the area on later slices.
                                    case 2:
                                        enemies.release();
                                        battle.releaseActorResources();
                                        battle.releaseActors();
                                        battle.player.unload();
                                        script.reset();
                                        map.release();
                                        battle.removeAlly();
                                        stage = (byte) (level - 23);
                                        if (useSwap) {
                                            phase = savedIndex;
                                            useSwap = false;
                                        }
                                        unloadUis();
                                        enemies.active = false;
                                        break;
                                    case 3:
                                        loadUis();
                                        break;
                                    case 5:
                                        battle.player.nearAlly = false;
                                        enemies.load();
                                        break;
                                    case 7:
                                        battle.loadBattleResources();
                                        break;
                                    case 10:
                                        applySlot();
                                        break;
                                    case 15:
                                        battle.createAlly();
                                        break;
                                    case 16:
                                        applyItemSelect();
                                        battle.player.updateCamera();
                                        break;
                                    case 17:
                                        script.load();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            host.loading = false;
                            popupShown = true;
                            popupType = -1;
                            endDeal();
                            break;
                        case 5:
                            if (subState < 20) {
                                switch (subState) {
                                    // Area change within a stage: phase follows exit exitIndex of
                                    // the current area unless useSwap supplies savedIndex.
                                    case 1:
                                        battle.removeAlly();
                                        break;
                                    case 6:
                                        battle.player.nearAlly = false;
                                        if (!useSwap) {
                                            phase = (byte) enemies.frames[phase][0][enemies.exitIndex];
                                            break;
                                        }
                                        phase = savedIndex;
                                        useSwap = false;
                                        break;
                                    case 11:
                                        enemies.prepare();
                                        break;
                                    case 12:
                                        battle.releaseActors();
                                        battle.loadMapEnemyInfo(stage, phase);
                                        // Area type 3 starts a boss area. Other areas spawn
                                        // actors, create the actor list with the player on first
                                        // use, and load the odds table for the new phase.
                                        if (enemies.frames[phase][1][0] == 3) {
                                            battle.player.roaming = false;
                                            battle.allocateWaveActors(stage, phase);
                                            battle.spawnWave(stage, phase);
                                            break;
                                        }
                                        if (battle.actorQueue == null) {
                                            battle.actorQueue = new ObjectList();
                                            battle.actorQueue.add(battle.player);
                                        }
                                        battle.allocateActors();
                                        battle.autoPlay = false;
                                        battle.player.roaming = true;
                                        battle.player.defeated = false;
                                        loadOddsTable();
                                        break;
                                    case 14:
                                        battle.createAlly();
                                        break;
                                    case 16:
                                        applyItemSelect();
                                        battle.player.updateCamera();
                                        break;
                                    case 17:
                                        script.handleInteract();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            endDeal();
                            break;
                        case 6:
                            if (subState < 20) {
                                switch (subState) {
                                    case 2: {
                                        // Return to title: empties the screen stack, releases the
                                        // scene, resets the intro and menu cursor, restores the
                                        // 176 by 208 camera, and reloads the title art.
                                        IntStack stack = cursor;
                                        stack.top = -1;
                                        script.reset();
                                        map.release();
                                        battle.removeAlly();
                                        enemies.release();
                                        battle.releaseActors();
                                        break;
                                    }
                                    case 5:
                                        introDone = false;
                                        introTick = 0;
                                        if (hasSave == 1) {
                                            menuIndex = 6;
                                            break;
                                        }
                                        menuIndex = 0;
                                        break;
                                    case 9: {
                                        IntStack stack = cursor;
                                        stack.top = -1;
                                        canvas.setBounds(0, 0, 176, 208);
                                        canvas.moveTo(0, 0);
                                        canvas.panCamera(0, 0, 176, 208);
                                        break;
                                    }
                                    case 15:
                                        loadMenuAssets();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            host.loading = false;
                            setState((byte) 5);
                            break;
                        case 7:
                            if (subState < 20) {
                                switch (subState) {
                                    // Travel from the map. Towns load their map for the new level.
                                    // Dungeons start at the first area flagged as an entrance
                                    // (frames[n][1][1] == 1), or -1 if none is flagged.
                                    case 5:
                                        script.reset();
                                        map.release();
                                        battle.removeAlly();
                                        enemies.release();
                                        battle.releaseActors();
                                        battle.releaseActorResources();
                                        break;
                                    case 10: {
                                        if (level < 23) {
                                            floor = level;
                                            map.init();
                                            break;
                                        }
                                        stage = (byte) (level - 23);
                                        phase = 0;
                                        enemies.load();
                                        EnemyManager manager = enemies;
                                        int n = 0;
                                        int entrance;
                                        while (true) {
                                            if (n >= manager.frames.length) {
                                                entrance = -1;
                                                break;
                                            }
                                            if (manager.frames[n][1][1] == 1) {
                                                entrance = n;
                                                break;
                                            }
                                            n++;
                                        }
                                        phase = (byte) entrance;
                                        break;
                                    }
                                    case 12:
                                        if (level >= 23) {
                                            enemies.prepare();
                                        }
                                        break;
                                    case 15:
                                        if (level < 23) {
                                            for (int n = 0; n < 20; n++) {
                                                map.sortObjects();
                                            }
                                            map.centerCamera();
                                            break;
                                        }
                                        // The dungeon player is placed at the entrance area's
                                        // spawn point from enemies.frames[phase][1][2] and [3].
                                        battle.loadBattleResources();
                                        battle.createAlly();
                                        applySlot();
                                        battle.player.originX = enemies.frames[phase][1][2];
                                        battle.player.originY = enemies.frames[phase][1][3];
                                        battle.player.mirrored = true;
                                        battle.player.changeState((byte) 0, false, true);
                                        battle.player.updateCamera();
                                        break;
                                    case 17:
                                        script.load();
                                        break;
                                    case 19:
                                        // Autosaves at levels 0, 5 and 11 unless
                                        // battle.skipSpawnRoll is set.
                                        if (level != 0 && level != 5 && level != 11 || battle.skipSpawnRoll) {
                                            break;
                                        }
                                        saveMidGame();
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            map.browsing = false;
                            if (level < 23) {
                                transition = true;
                                fadeIn = false;
                                fadeLevel = 255;
                                setState((byte) 6);
                                break;
                            }
                            endDeal();
                            break;
                        case 8:
                            if (subState < 20) {
                                switch (subState) {
                                    // Town reload that also sets health to 30% of maxHealth and
                                    // stamina to the stage base plus bonusStats[3]; for example,
                                    // maxHealth 200 gives health 60.
                                    case 2:
                                        script.reset();
                                        map.release();
                                        battle.removeAlly();
                                        enemies.release();
                                        battle.releaseActorResources();
                                        battle.releaseActors();
                                        floor = level;
                                        break;
                                    case 5:
                                        battle.player.health = (short) (battle.player.maxHealth * 30 / 100);
                                        battle.player.stamina = (short) (battle.stageTable[battle.stage][7] + battle.bonusStats[3]);
                                        break;
                                    case 10:
                                        map.init();
                                        break;
                                    case 16:
                                        map.centerCamera();
                                        break;
                                    case 17:
                                        script.load();
                                        break;
                                    case 18:
                                        for (int n = 0; n < 20; n++) {
                                            map.sortObjects();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                subState++;
                                break;
                            }
                            host.loading = false;
                            transition = true;
                            fadeIn = false;
                            fadeLevel = 255;
                            setState((byte) 6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // Battle frame: runs the dungeon updates and the script timer unless enemies
                    // are frozen.
                    if (!transition) {
                        if (!enemies.frozen) {
                            enemies.update();
                            battle.updateGrab();
                            script.execute();
                            battle.advancePhizEffects();
                            battle.updateRelease();
                            battle.updateHide();
                            script.stepMovement();
                            updateTimer();
                        }
                        break;
                    }
                    updateFadeIn();
                    break;
                case 9:
                    updateLevelUp();
                    break;
                case 11:
                case 16:
                    updateTimer();
                    script.execute();
                    break;
                case 20:
                    runDealAnimation();
                    updateTimer();
                    script.execute();
                    break;
                case 21:
                    updateHoverCursor();
                    break;
                case 23:
                    updateDialog();
                    break;
                case 24:
                    // Plays the shake sequence, then releases the level-up images and opens screen
                    // 22.
                    if (shakeTick < shakeSeq.length - 1) {
                        shakeTick++;
                        break;
                    }
                    unloadBattleImages();
                    setState((byte) 22);
                    break;
                default:
                    break;
            }
            // Popups do not age during fades or loading, so a popup queued by a loader is shown in
            // full after its fade.
            if (!transition && screenState != 7) {
                updateFade();
            }
            if (frameTick < 60) {
                frameTick++;
                return;
            }
            frameTick = 0;
        }
    }

    /**
     * Loads the eight weapon images and placement data for the level-up display and picks the
     * images to show. Normally it uses the previous and the current stage's entries, so stage must
     * be at least 1 here. With reverseMap, it uses the current stage and stage 2, then sets the
     * stage to 2.
     */
    final void loadBattleImages() {
        weaponImages = GameUtil.loadImages("/weapon", 8);
        weaponMap = GameUtil.readShortRows(12, 5, "/weapon/7.mou");
        // Placement lists, four shorts per row, for each frame of the level-up effect.
        weaponTable = new short[][][]{{{10, 0, -18, -48}, {8, 0, 0, 0}, {8, 2, 0, 0}, {8, 1, 0, 0}, {8, 3, 0, 0}},
                {{9, 5, 0, 0}, {9, 3, 0, 0}, {9, 0, 0, 0}, {9, 1, 0, 0}},
                {{4, 0, -46, 0}, {4, 2, 46, 0}, {4, 7, 0, 45}, {4, 1, -46, -1}, {4, 3, 46, -1}, {4, 6, 0, 45},
                {4, 4, 1, -47}, {4, 5, -1, -47}},
                {{11, 0, -18, -48}, {6, 0, 16, -62}, {6, 3, -10, 66}, {2, 0, 25, -51}, {2, 3, -20, 53},
                {2, 5, -43, -35}, {2, 6, 35, 36}, {5, 0, -29, -27}, {5, 3, 30, 27}, {3, 0, -40, -79}, {3, 0, -22, -71},
                {3, 0, -42, -48}, {3, 0, 9, -66}, {3, 0, 27, -37}, {3, 0, 20, -5}, {3, 0, 5, 13}, {3, 0, -26, 14},
                {3, 0, -46, 0}, {3, 0, 17, 20}, {3, 0, 2, -54}, {3, 0, -36, -61}, {3, 0, 37, -9}, {3, 0, -53, -46},
                {1, 0, -42, -56}, {1, 0, 31, -51}, {1, 0, 38, -20}, {1, 0, 33, 14}, {1, 0, -57, -2}, {1, 0, -40, -9},
                {1, 0, -6, -50}, {1, 0, -26, 1}, {1, 0, -34, -3}, {1, 0, 25, -12}, {1, 0, 0, 25}, {1, 0, -55, 27},
                {1, 0, 13, 43}, {1, 0, 54, -34}, {1, 0, -60, -51}, {0, 0, -63, 10}, {0, 0, -57, -36}, {0, 0, -70, -38},
                {0, 0, 20, -75}, {0, 0, 46, 21}, {0, 0, 46, 32}, {0, 0, -43, 53}, {0, 0, 24, 60}, {0, 0, 52, -47},
                {0, 0, 60, -45}, {1, 0, -4, 33}, {0, 0, -76, -18}, {0, 0, 62, 14}, {0, 0, -11, -89}, {3, 0, -1, -83},
                {3, 0, -63, -72}, {3, 0, 43, -49}, {1, 0, 53, 23}, {3, 0, 34, 44}, {3, 0, -10, 54}, {3, 0, -79, 25},
                {3, 0, -72, -14}, {3, 0, -40, 29}, {3, 0, -56, -28}, {3, 0, -94, -24}, {1, 0, -88, 3}, {1, 0, 60, -11},
                {1, 0, 72, 20}, {3, 0, 52, -10}, {1, 0, -16, 48}, {3, 0, -41, 48}},
                {{6, 0, 24, -81}, {6, 3, -16, 82}, {2, 0, 33, -67}, {2, 3, -36, 83}, {2, 5, -61, -44}, {3, 0, -24, -71},
                {3, 0, -49, -37}, {3, 0, 38, -29}, {3, 0, 28, 0}, {3, 0, 11, 18}, {3, 0, -33, 22}, {3, 0, 6, -49},
                {3, 0, -43, -51}, {3, 0, 46, -9}, {1, 0, -49, -52}, {1, 0, 39, -45}, {1, 0, 47, -11}, {1, 0, -69, -2},
                {1, 0, -50, -10}, {1, 0, -36, 5}, {1, 0, -46, 2}, {1, 0, 35, -14}, {1, 0, 1, 35}, {0, 0, -79, 11},
                {0, 0, -66, -28}, {0, 0, -83, -28}, {0, 0, 22, -73}, {0, 0, 59, 27}, {0, 0, 57, 41}, {0, 0, -50, 63},
                {0, 0, 29, 69}, {0, 0, 59, -40}, {0, 0, 72, -38}, {7, 0, -102, 15}, {7, 3, 91, -4}, {7, 6, 12, 89},
                {7, 5, -5, -96}, {1, 0, 19, -53}, {0, 0, -63, 43}, {0, 0, 20, 52}, {0, 0, 47, 22}, {0, 0, 68, -23},
                {0, 0, -64, -44}, {0, 0, -38, -69}, {1, 0, -61, 10}, {1, 0, 32, 34}, {1, 0, -60, -28}, {0, 0, 1, -47},
                {0, 0, 40, -26}, {0, 0, 38, -21}, {0, 0, 35, -31}, {1, 0, 28, 24}, {1, 0, 44, 26}, {0, 0, -47, 9},
                {0, 0, -39, -2}, {11, 0, -18, -48}},
                {{1, 0, -57, -60}, {1, 0, 65, -10}, {1, 0, -85, -1}, {1, 0, -66, -9}, {1, 0, -48, 6}, {1, 0, 46, -14},
                {1, 0, 3, 49}, {0, 0, -92, 14}, {0, 0, -75, -32}, {0, 0, -97, -32}, {0, 0, 28, -80}, {0, 0, 69, 33},
                {0, 0, 70, 47}, {0, 0, -57, 72}, {0, 0, 34, 79}, {0, 0, 66, -47}, {0, 0, 83, -43}, {1, 0, 24, -62},
                {0, 0, -72, 55}, {0, 0, 23, 64}, {0, 0, 52, 28}, {0, 0, 83, -26}, {0, 0, -73, -50}, {0, 0, -44, -82},
                {1, 0, -78, 20}, {1, 0, 46, 48}, {0, 0, 3, -63}, {0, 0, 47, -29}, {0, 0, 44, -22}, {0, 0, 44, -36},
                {1, 0, 35, 35}, {1, 0, 56, 35}, {0, 0, -61, 8}, {0, 0, -48, -4}, {1, 0, -23, -79}, {1, 0, 16, -54},
                {1, 0, 56, -28}, {1, 0, 68, 2}, {1, 0, -33, 41}, {1, 0, -55, -35}, {0, 0, 50, -50}, {0, 0, 55, 18},
                {0, 0, -53, 7}, {0, 0, 27, 45}, {0, 0, -42, -47}, {0, 0, -67, -31}, {11, 0, -18, -48}},
                {{1, 0, -86, -10}, {1, 0, -73, 13}, {1, 0, 62, -16}, {0, 0, -92, -41}, {0, 0, 34, -88}, {0, 0, 84, 36},
                {0, 0, 77, -56}, {0, 0, -87, 68}, {0, 0, 28, 77}, {0, 0, 63, 34}, {0, 0, -91, -62}, {0, 0, 8, -77},
                {0, 0, 56, -36}, {0, 0, 57, -31}, {0, 0, 49, -42}, {1, 0, 45, 46}, {0, 0, -79, 9}, {0, 0, -66, -6},
                {1, 0, 21, -63}, {1, 0, -45, 58}, {1, 0, -73, -47}, {0, 0, 59, -60}, {0, 0, 64, 26}, {0, 0, -71, 9},
                {0, 0, 34, 60}, {0, 0, -53, -58}, {0, 0, -83, -37}, {0, 0, 34, -68}, {0, 0, 84, -10}, {0, 0, 89, 7},
                {0, 0, 74, -33}, {0, 0, 73, 48}, {0, 0, 62, 63}, {0, 0, -97, 32}, {0, 0, -98, 3}, {0, 0, -27, -97},
                {0, 0, -67, -72}, {11, 0, -18, -48}},
                {{0, 0, -94, -42}, {0, 0, 37, -93}, {0, 0, 90, 38}, {0, 0, 84, -58}, {0, 0, -92, 71}, {0, 0, -82, 11},
                {0, 0, -70, -5}, {0, 0, 71, 29}, {0, 0, -75, 10}, {0, 0, -55, -60}, {0, 0, -83, -40}, {0, 0, 80, -35},
                {0, 0, -71, -73}, {0, 0, -43, 67}, {0, 0, -82, -5}, {0, 0, -71, -46}, {11, 0, -18, -48}},
                {{10, 0, -18, -48}}, {{10, 0, -18, -47}}, {{10, 0, -18, -45}}, {{10, 0, -18, -42}}, {{10, 0, -18, -40}},
                {{10, 0, -18, -39}}, {{11, 0, -18, -48}}, {{11, 0, -18, -47}}, {{11, 0, -18, -45}}, {{11, 0, -18, -42}},
                {{11, 0, -18, -40}}, {{11, 0, -18, -39}}};
        minimapImages = new Image[3];
        shakeTick = 0;
        minimapImages[0] = weaponImages[7];
        if (reverseMap) {
            minimapImages[1] = weaponImages[battle.stageTable[battle.stage][0]];
            minimapImages[2] = weaponImages[battle.stageTable[2][0]];
            battle.stage = 2;
            reverseMap = false;
            return;
        }
        minimapImages[1] = weaponImages[battle.stageTable[battle.stage - 1][0]];
        minimapImages[2] = weaponImages[battle.stageTable[battle.stage][0]];
    }

    /**
     * Drops everything loadBattleImages created; runs when screen 24 ends.
     */
    private void unloadBattleImages() {
        for (int n = 0; n < weaponImages.length; n++) {
            weaponImages[n] = null;
        }
        weaponImages = null;
        weaponMap = null;
        weaponTable = null;
        for (int n = 0; n < minimapImages.length; n++) {
            minimapImages[n] = null;
        }
        minimapImages = null;
        GameUtil.collectGarbage();
    }

    /**
     * Plays out a gem use over ten frames. At tick 3 it adds the gem's experience; on reaching the
     * threshold it subtracts it, raises the stage, loads the level-up images and rebuilds the
     * player for the new stage. The gem is then removed, and tick 5 refills the list.
     */
    private void updateLevelUp() {
        if (moveAnim) {
            if (subState < 10) {
                if (subState == 3) {
                    Zone enemy = (Zone) enemyList.get(gridCol);
                    // Example: at stage 2 with experience 300, a gain of 60 gives 360, which
                    // reaches 350. That leaves stage 3 with experience 10 and stageLevel 3.
                    battle.experience += gemExp(battle.stage, enemy.top);
                    if (battle.experience >= expForLevel(battle.stage)) {
                        levelUpFlag = true;
                        battle.experience -= expForLevel(battle.stage);
                        battle.stage++;
                        loadBattleImages();
                        if (battle.stage == 3) {
                            stageLevel = 3;
                        } else if (battle.stage == 6) {
                            stageLevel = 4;
                        }
                        battle.player.loadImages();
                        battle.player.loadHitboxes(battle.stage);
                        battle.player.loadFrameStats(battle.stage);
                        battle.player.hitboxes = battle.player.hitboxFrames;
                        battle.recalcPlayerStats();
                        battle.refillPlayerGauges();
                    }
                    removeItem(enemyList, gridCol);
                    if (gridCol >= enemyList.size) {
                        resetGrid();
                    }
                } else if (subState == 5) {
                    fillItems(enemyList, 0, 4);
                }
                subState++;
                return;
            }
            moveAnim = false;
            subState = 0;
            // Only a level-up moves on to the shake display in screen 24; otherwise screen 9 stays
            // open.
            if (levelUpFlag) {
                setState((byte) 24);
            }
        }
    }

    /**
     * Builds the current area. Area type 3 (enemies.frames[phase][1][0]) is a boss area with
     * nextAttackTimer 40. Other areas spawn actors, start waves and load the odds table for this stage
     * and phase.
     */
    private void applySlot() {
        battle.releaseActors();
        battle.loadMapEnemyInfo(stage, phase);
        if (enemies.frames[phase][1][0] == 3) {
            battle.player.roaming = false;
            battle.nextAttackTimer = 40;
            battle.allocateWaveActors(stage, phase);
            battle.spawnWave(stage, phase);
            return;
        }
        if (battle.actorQueue == null) {
            battle.actorQueue = new ObjectList();
            battle.actorQueue.add(battle.player);
        }
        battle.allocateActors();
        battle.resetEncounter();
        loadOddsTable();
    }

    /**
     * Places the player at the script's saved {x, y, direction}, facing right unless direction is
     * 1, then clears it so it is used once.
     */
    private void applyItemSelect() {
        if (script.moveTarget != null) {
            battle.player.originX = script.moveTarget[0];
            battle.player.originY = script.moveTarget[1];
            battle.player.mirrored = script.moveTarget[2] != 1;
            battle.player.changeState((byte) 0, false, true);
            script.moveTarget = null;
        }
    }

    /**
     * Starts the fade from 255 and opens battle screen 8, with combo state and the player's state
     * reset.
     */
    private void endDeal() {
        transition = true;
        fadeIn = false;
        fadeLevel = 255;
        mode = 0;
        difficulty = -1;
        battle.player.changeState((byte) 0, false, true);
        setState((byte) 8);
    }

    /**
     * Runs the fade while transition is set, clearing input every frame. Fading in adds fadeStep
     * until 255 and then starts a loader: area change (5) from battle screen 8, dungeon entry (4)
     * from other screens or when attackFlag is set, and town reload (3) for town levels. Fading
     * out subtracts fadeStep until 0, then ends the transition.
     */
    private void updateFadeIn() {
        if (ResourceLocator.verifyCheckValue0()) {
            return;
        }
        KeyState.resetState();
        if (fadeIn) {
            if (fadeLevel < 255) {
                fadeLevel += fadeStep;
                return;
            }
            transition = false;
            if (level > 22) {
                if (screenState == 8 && !attackFlag) {
                    nextState = 5;
                } else {
                    nextState = 4;
                    if (attackFlag) {
                        attackFlag = false;
                    }
                }
            } else {
                nextState = 3;
            }
            setState((byte) 7);
            return;
        }
        if (fadeLevel > 0) {
            fadeLevel -= fadeStep;
            return;
        }
        transition = false;
        useSwap = false;
        GameUtil.collectGarbage();
    }

    /**
     * Counts timerLeft down once per frame while active; on reaching 0 it stops and advances the
     * script once.
     */
    private void updateTimer() {
        if (timerActive) {
            if (timerLeft > 0) {
                timerLeft--;
                return;
            }
            timerActive = false;
            script.advance();
        }
    }

    /**
     * Opens the save store. If the store had to be created, record 1 is written as 0 so the game
     * reads as having no save. The store stays open for the caller's reads or writes.
     */
    private void loadSaveFlag() {
        if (openStore("daohun2_qq", 30) == 1) {
            writeByteRecord((byte) 0, 1);
        }
    }

    /**
     * Writes a fresh save over every record and sets matching values in memory. The empty
     * inventory goes to disk, but three type 20 items are added in memory. Also written: the four
     * starting shop items, level 22, stage 10, no gold, zeroed stat bonuses, the initial cell
     * states and zeroed combo levels. hasSave becomes 0, so continue stays hidden until the first
     * save.
     */
    private void resetNewGame() {
        if (ResourceLocator.verifyCheckValue0()) {
            return;
        }
        if (shopItems.size != 0) {
            shopItems.clear();
        }
        if (inventory.size != 0) {
            inventory.clear();
        }
        for (int n = 0; n < slotIds.length; n++) {
            addItem(shopItems, (short) slotIds[n], (short) 0);
        }
        // Initial state per map cell; only index 1 holds 1, the value screen 21 accepts as
        // selectable.
        battle.cellStates = new int[]{-2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1};
        loadSaveFlag();
        hasSave = 0;
        writeByteRecord((byte) 0, 1);
        writeItems(inventory, 2);
        writeIntsRecord(battle.statBonus = new int[12], 3, battle.statBonus.length);
        if (inventory.size > 0) {
            inventory.clear();
        }
        addItem(inventory, (short) 20, (short) 0);
        addItem(inventory, (short) 20, (short) 0);
        addItem(inventory, (short) 20, (short) 0);
        chapter = 0;
        writeByteRecord((byte) 0, 4);
        level = 22;
        writeByteRecord((byte) 22, 5);
        battle.stage = 10;
        writeByteRecord((byte) 10, 6);
        battle.experience = 0;
        writeIntRecord(0, 7);
        for (int record = 8; record < 15; record++) {
            writeIntsRecord(battle.battleQueues[record - 8], record, battle.battleQueues[record - 8].length);
        }
        writeIntsRecord(battle.bonusStats, 16, battle.bonusStats.length);
        gold = 0;
        writeIntRecord(0, 17);
        writeIntsRecord(battle.cellStates, 18, battle.cellStates.length);
        writeItems(shopItems, 19);
        phase = 0;
        writeByteRecord((byte) 0, 20);
        writeBytesRecord(battle.comboLevels = new byte[15], 21);
        writeByteRecord((byte) 0, 24);
        writeIntRecord(0, 25);
        writeIntRecord(0, 26);
        menuRow = 0;
        writeByteRecord((byte) 0, 27);
        closeStore();
    }

    /**
     * Saves the game under the record numbers that loader sequence 2 reads, and marks record 1 so
     * continue appears. Energy and stamina are copied into bonusStats first; for town levels, the
     * last town actor's position goes into records 25 and 26. Reloads MiddleCueUi, shows popup 6
     * (popup 20 when a write failed), and closes the store.
     */
    private void saveMidGame() {
        middleCueUi = loadUi("MiddleCueUi");
        writeFailed = false;
        loadSaveFlag();
        if (hasSave == 0) {
            hasSave = 1;
        }
        battle.bonusStats[0] = battle.player.health;
        battle.bonusStats[1] = battle.player.stamina;
        writeByteRecord(hasSave, 1);
        writeItems(inventory, 2);
        writeIntsRecord(battle.statBonus, 3, battle.statBonus.length);
        writeByteRecord(chapter, 4);
        writeByteRecord(level, 5);
        writeByteRecord(battle.stage, 6);
        writeIntRecord(battle.experience, 7);
        for (int record = 8; record < 15; record++) {
            writeIntsRecord(battle.battleQueues[record - 8], record, battle.battleQueues[record - 8].length);
        }
        writeIntsRecord(battle.bonusStats, 16, battle.bonusStats.length);
        writeIntRecord(gold, 17);
        writeIntsRecord(battle.cellStates, 18, battle.cellStates.length);
        writeItems(shopItems, 19);
        writeByteRecord(phase, 20);
        writeBytesRecord(battle.comboLevels, 21);
        writeByteRecord(stageLevel, 24);
        if (level < 23) {
            writeIntRecord(map.npcs[map.npcs.length - 1].originX, 25);
            writeIntRecord(map.npcs[map.npcs.length - 1].originY, 26);
        }
        menuRow = 0;
        writeByteRecord((byte) 0, 27);
        popupShown = true;
        popupType = writeFailed ? 20 : 6;
        closeStore();
    }

    /**
     * Returns 0 when the store already existed, 1 when it was created and filled with 30 one-byte
     * zero records, and 2 when creation failed. In a new store MIDP numbers the first added record
     * 1, so records 1 to 30 then exist for setRecord.
     */
    private byte openStore(String name, int records) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return 0;
        } catch (RecordStoreException e) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                recordBuffer = new byte[1];
                recordBuffer[0] = 0;
                for (int n = 0; n < 30; n++) {
                    recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                }
                return 1;
            } catch (Exception ex) {
                System.out.println("Creat new store error");
                return 2;
            }
        }
    }

    private void closeStore() {
        if (ResourceLocator.verifyCheckValue1()) {
            return;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stores a count followed by five shorts per item (type, level, bonus, price, sell value), so
     * n items take 4 + 10n bytes; three items take 34 bytes.
     */
    private void writeItems(ObjectList list, int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(list.size);
            for (int n = 0; n < list.size; n++) {
                Zone item = (Zone) list.get(n);
                out.writeShort(item.left);
                out.writeShort(item.top);
                out.writeShort(item.right);
                out.writeShort(item.bottom);
                out.writeShort(item.flags);
            }
            recordStore.setRecord(record, bytes.toByteArray(), 0, bytes.toByteArray().length);
            out.flush();
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Appends the items of a record written by writeItems; callers clear the list first. If a read
     * fails, the items added so far remain.
     */
    private void readItems(ObjectList list, int record) {
        readRecord(record);
        try {
            int count = recordReader.readInt();
            for (int n = 0; n < count; n++) {
                Zone item = new Zone();
                item.left = recordReader.readShort();
                item.top = recordReader.readShort();
                item.right = recordReader.readShort();
                item.bottom = recordReader.readShort();
                item.flags = recordReader.readShort();
                list.add(item);
            }
            recordReader.close();
            recordInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a record into recordBuffer and opens recordReader over it. On failure recordBuffer
     * stays null.
     */
    private void readRecord(int record) {
        try {
            recordBuffer = null;
            recordBuffer = recordStore.getRecord(record);
            recordInput = new ByteArrayInputStream(recordBuffer);
            recordReader = new DataInputStream(recordInput);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first four bytes as a big-endian int, or returns 0 if that fails.
     */
    private int readIntRecord(int record) {
        readRecord(record);
        try {
            return recordReader.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes count ints from recordBuffer; for example, the bytes 0, 0, 1, 44 give 300. Returns
     * null when the record is shorter than count ints.
     */
    private int[] readIntsRecord(int record, int count) {
        readRecord(record);
        int[] values = new int[count];
        try {
            // each value is stored as four big-endian bytes
            for (int n = 0; n < count; n++) {
                values[n] = (0xff & recordBuffer[n << 2]) << 24 | (0xff & recordBuffer[(n << 2) + 1]) << 16
                        | (0xff & recordBuffer[(n << 2) + 2]) << 8 | 0xff & recordBuffer[(n << 2) + 3];
            }
            return values;
        } catch (Exception e) {
            System.out.println("get ints data error");
            return null;
        }
    }

    /**
     * Returns the first byte of the record.
     */
    private byte readByteRecord(int record) {
        readRecord(record);
        return recordBuffer[0];
    }

    /**
     * Writes the value as four big-endian bytes through DataOutputStream, the layout readIntRecord
     * expects.
     */
    private void writeIntRecord(int value, int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(value);
            out.flush();
            recordStore.setRecord(record, bytes.toByteArray(), 0, bytes.toByteArray().length);
        } catch (Exception e) {
            System.out.println("write int error");
            writeFailed = true;
        }
    }

    /**
     * Encodes count ints big-endian into recordBuffer, the layout readIntsRecord decodes (300
     * becomes 0, 0, 1, 44), and stores them.
     */
    private void writeIntsRecord(int[] values, int record, int count) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes);
        recordBuffer = new byte[count << 2];
        try {
            for (int n = 0; n < count; n++) {
                recordBuffer[n << 2] = (byte) (values[n] >> 24);
                recordBuffer[(n << 2) + 1] = (byte) (values[n] >>> 16);
                recordBuffer[(n << 2) + 2] = (byte) (values[n] >>> 8);
                recordBuffer[(n << 2) + 3] = (byte) values[n];
            }
            writeBytesRecord(recordBuffer, record);
        } catch (Exception e) {
            System.out.println("write ints error");
        }
    }

    private void writeByteRecord(byte value, int record) {
        byte[] data = new byte[1];
        data[0] = value;
        try {
            recordStore.setRecord(record, data, 0, 1);
        } catch (Exception e) {
            System.out.println("write byte error");
            writeFailed = true;
        }
    }

    private void writeBytesRecord(byte[] data, int record) {
        try {
            recordStore.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("write bytes error");
            writeFailed = true;
        }
    }

    /**
     * Creates an item of the given type and level and appends it. The bonus (right), price
     * (bottom) and sell value (flags) are derived from the type: types 0 to 3 use a level formula,
     * 4 to 19 fixed values, 20 and 21 fixed values, and 22 and 23 prices that grow with level up
     * to 16000. Types from 24 on keep zeros.
     */
    private void addItem(ObjectList list, short type, short itemLevel) {
        Zone item = new Zone();
        item.left = type;
        item.top = itemLevel;
        if (item.left < 4) {
            byte scale = skillBaseA[item.left];
            byte base = skillBaseB[item.left];
            short lvl = item.top;
            // Example: type 0 at level 2 gives 3/3 * (2 - 0 - 0 + 5) + 2 * 0 = 7, and type 3 at
            // level 1 gives 0 + 1 * 20 = 20. Levels from 11 and from 14 each subtract an extra
            // amount. Price is level squared times 10; sell value is level times 5.
            item.right = (short) (scale / 3 * ((lvl - 1) * lvl - lvl / 11 * 5 - lvl / 14 * 15 + 5) + lvl * base);
            item.bottom = (short) (item.top * item.top * 10);
            item.flags = (short) (item.top * 5);
        } else if (item.left < 20) {
            item.right = (short) itemBonus[item.left - 4];
            // Types 4 to 11 cost 2800 when even and 4200 when odd; types 12 to 19 cost 1000 or
            // 2500.
            if (item.left < 12) {
                if (item.left % 2 == 0) {
                    item.bottom = 2800;
                } else {
                    item.bottom = 4200;
                }
            } else if (item.left % 2 == 0) {
                item.bottom = 1000;
            } else {
                item.bottom = 2500;
            }
            item.flags = 100;
        } else if (item.left < 21) {
            item.right = 20;
            item.bottom = 80;
            item.flags = 8;
        } else if (item.left < 22) {
            item.right = 50;
            item.bottom = 160;
            item.flags = 16;
        } else if (item.left < 23) {
            item.right = 50;
            int price;
            if ((price = 500 * GameCanvas.power(2, item.top)) >= 16000) {
                price = 16000;
            }
            item.bottom = (short) price;
            item.flags = 1;
        } else if (item.left < 24) {
            item.right = 50;
            int price;
            if ((price = 550 * GameCanvas.power(2, item.top)) >= 16000) {
                price = 16000;
            }
            item.bottom = (short) price;
            item.flags = 1;
        }
        list.add(item);
    }

    /**
     * Rolls 0 to 99 once per odds row and takes the first entry whose running chance total exceeds
     * the roll, or gives no drop. For example, with chances 30 and 20, a roll of 35 picks entry 1
     * and a roll of 60 gives nothing. From row 2 on, playerStats[4] divided by the number of
     * entries is added to each threshold.
     */
    final void rollDrops() {
        dropResults = new short[4][2];
        dropCount = 0;
        for (byte row = 0; row < dropTable.length; row++) {
            int roll = GameUtil.randomBelow(100);
            short[] drop = new short[2];
            byte entry = 0;
            short[] result;
            while (true) {
                if (entry >= dropTable[row].length / 3) {
                    result = null;
                    break;
                }
                if (row < 2) {
                    if (roll < sumRow(row, entry)) {
                        drop[0] = (byte) dropTable[row][entry * 3 + 1];
                        // Type 24 amounts are random between 3/5 of the table amount and the full
                        // amount, then raised by playerStats[6] percent; 80 with 25 percent gives
                        // 100.
                        if (drop[0] == 24) {
                            drop[1] = (short) GameUtil.randomRange(dropTable[row][entry * 3 + 2] * 3 / 5, dropTable[row][entry * 3 + 2]);
                            drop[1] += drop[1] * battle.playerStats[6] / 100;
                        } else {
                            drop[1] = dropTable[row][entry * 3 + 2];
                        }
                        dropCount++;
                        result = drop;
                        break;
                    }
                } else if (roll < sumRow(row, entry) + battle.playerStats[4] / (dropTable[row].length / 3)) {
                    drop[0] = dropTable[row][entry * 3 + 1];
                    drop[1] = dropTable[row][entry * 3 + 2];
                    dropCount++;
                    result = drop;
                    break;
                }
                entry++;
            }
            dropResults[row] = result;
        }
        // On levels 25 to 39, in areas of type 2, if comboLevels for that level is 1, the last
        // odds row always yields its first entry.
        if (level > 24 && level < 40 && battle.comboLevels[level - 25] == 1 && enemies.frames[phase][1][0] == 2) {
            short[] bonus = new short[2];
            bonus[0] = dropTable[dropTable.length - 1][1];
            bonus[1] = dropTable[dropTable.length - 1][2];
            if (dropResults[dropTable.length - 1] == null) {
                dropCount++;
            }
            dropResults[dropTable.length - 1] = bonus;
        }
    }

    /**
     * Running total of the chance column (every third value) for entries 0 through entry.
     */
    private short sumRow(byte row, byte entry) {
        short total = 0;
        for (int n = 0; n < entry + 1; n++) {
            total += dropTable[row][n * 3];
        }
        return total;
    }

    /**
     * Reads /odds.thumb and keeps the rows for the current stage and phase, so both must be set
     * before this is called.
     */
    private void loadOddsTable() {
        dropTable = GameUtil.readShortTable4D("/odds.thumb")[stage][phase];
    }
}
