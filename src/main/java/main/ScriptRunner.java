/*
 * Interprets a per-level script of byte-array commands, where element 0 of each row is an opcode
 * and the rest are operands, together with a table of dialogue strings. load() reads both tables
 * from resources, gathers the entities that commands act on, and places the cursor through
 * seekNextCommand() and then handleInteract(). Entry points such as triggerEvent(), handleEvent(),
 * handleInteract() and handleAction() pick a command by opcode and game state, set commandIndex
 * and call advance(). advance() moves the cursor and sets running, and execute() then dispatches
 * commands until one calls stop(). Waiting commands halt the loop and later move on through
 * advance(), for example stepMovement() after a timed camera move.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import unnamed.GameUtil;
import unnamed.ObjectList;

public final class ScriptRunner {
    /**
     * Shared game object that every command reads and writes; it supplies rank, chapter, phase,
     * level, gold, the canvas, the host and the battle object.
     */
    private GameState game;
    /**
     * Number of entries in strings, read as an unsigned byte so it ranges from 0 to 255; reset()
     * sets it back to 0.
     */
    private int stringCount;
    /**
     * Dialogue strings indexed by a single command byte; loadStrings() fills them and reset()
     * drops them.
     */
    private String[] strings;
    /** Text of the current dialogue line. */
    private String dialogueText = "";
    /** Number of loaded script commands. */
    private int commandCount;
    /**
     * Loaded command rows of varying length, as read by loadCommands(); each entry point and
     * opcode reads its own operand layout from these bytes, and the array is null after reset().
     */
    private byte[][] commands;
    /** Index of the command being executed. */
    private int commandIndex;
    /** The dispatch loop in execute() runs while this is set. */
    private boolean running;
    /** Wait type of the last opcode-0 command. */
    private byte waitType = -1;
    /**
     * Set by advance() and cleared by stop(), so it shows whether the cursor has moved since the
     * last halt.
     */
    boolean stepped;
    /** Target {x, y, type} for the next scene change. */
    int[] moveTarget;

    /** Remaining frames of a camera move started by opcode 1. */
    private byte moveSteps = -1;

    /** Per-frame camera offset during a camera move. */
    private int moveDx = 0;
    /**
     * Vertical counterpart of moveDx; both are integer quotients, so a distance of 100 over 3
     * steps moves 33 per frame and 99 in total.
     */
    private int moveDy = 0;

    /** Entities the script commands act on. */
    ObjectList entities;

    /**
     * Only the game reference is kept here; commands, strings and entities stay null until load()
     * runs.
     */
    public ScriptRunner(final GameState game) {
        this.game = game;
    }

    /**
     * Moves to the next command and resumes execution.
     */
    public final void advance() {
        // When this check reports true, commandIndex, stepped and running are left as they are, so
        // this call does not start execution.
        if(ResourceLocator.verifyCheckValue3()){
            return;
        }
        // The cursor moves past the command that selected it: entry points set commandIndex to a
        // matching header command, so execution begins with the row after it. Example:
        // triggerEvent() matches index 4, and execute() then dispatches command 5.
        commandIndex++;
        stepped = true;
        // advance() itself runs nothing; execute() still has to be called, and it keeps looping
        // only while this flag stays set.
        running = true;
    }

    /**
     * Halts command execution.
     */
    public final void stop() {
        running = false;
        stepped = false;
        // Every halting command passes through here, so the GameUtil collection call runs once per
        // stop.
        GameUtil.collectGarbage();
    }

    /**
     * Starts the first opcode-3 trigger that matches the current area and stage.
     */
    public final void triggerEvent() {
        // While the last recorded opcode-0 wait is of type 1, no trigger starts;
        // seekNextCommand(), execute() and opcodes 11, 14 and 18 change this value.
        if (this.waitType == 1) {
            return;
        }
        for (int i = 0; i < this.commandCount; ++i) {
            // Opcode-3 layout: [1] must equal game.rank and [2] must equal game.chapter, with -1
            // in [2] matching any chapter; only the first match in table order starts.
            if (this.commands[i][0] == 3 && this.commands[i][1] == game.rank && (this.commands[i][2] == game.chapter || this.commands[i][2] == -1)) {
                commandIndex = i;
                // Passes the last map NPC to ResourceLocator.applyRecovery before starting, so
                // game.map.npcs must hold at least one entry when a trigger matches.
                ResourceLocator.applyRecovery(this.game.map.npcs[this.game.map.npcs.length - 1]);
                this.advance();
                return;
            }
        }
    }

    /**
     * Activates the opcode-22 branch bound to the given key, or clears the
     * active branch when no opcode-22 command uses the key.
     */
    public final void updateFlagSet(final int idx) {
        // Opcode-22 layout: [1..2] key as a short, [3] branch type, [4..5] target, [6..7] value.
        // With no branch active, the first command with this key fills the host branch fields; if
        // none matches, nothing changes.
        if (!game.host.branchActive) {
            for (int i = 0; i < this.commandCount; ++i) {
                if (this.commands[i][0] != 22 || ScriptRunner.this.readShort(this.commands[i][1], this.commands[i][2]) != idx) {
                    continue;
                }
                game.host.branchActive = true;
                game.host.branchType = this.commands[i][3];
                game.host.branchTarget = ScriptRunner.this.readShort(this.commands[i][4], this.commands[i][5]);
                game.host.branchValue = ScriptRunner.this.readShort(this.commands[i][6], this.commands[i][7]);
                return;
            }
        }
        else {
            // With a branch already active, every opcode-22 command is checked; the branch is
            // cleared and shakeOffset zeroed only when no command uses this key, so any key found
            // in the table leaves the active branch in place.
            boolean keyUsed = false;
            for (int i = 0; i < this.commandCount; ++i) {
                if (this.commands[i][0] == 22) {
                    keyUsed |= (ScriptRunner.this.readShort(this.commands[i][1], this.commands[i][2]) == idx);
                }
            }
            if (!keyUsed) {
                game.shakeOffset = 0;
                game.host.branchActive = false;
            }
        }
    }

    /**
     * Runs the opcode-8 command for a touch of the given type on the given target
     * (a target of -1 in the command matches any).
     */
    public final void handleEvent(final byte type, final int cell) {
        // Opcode-8 layout read here: [1] touch type, [2] level, [3] required chapter, [4..5] x,
        // [6..7] y, [8] third target value, [9..10] target as a short, [11] phase.
        // handleInteract() reads the same opcode with a different layout.
        int i = 0;
        while (i < this.commandCount) {
            // Only the first opcode-8 command whose type matches and whose target equals cell or
            // is -1 is handled; the loop returns after it.
            if (this.commands[i][0] == 8 && this.commands[i][1] == type && (ScriptRunner.this.readShort(this.commands[i][9], this.commands[i][10]) == cell || ScriptRunner.this.readShort(this.commands[i][9], this.commands[i][10]) == -1)) {
                // The stage is reached: change the scene, else play the command.
                if (this.commands[i][3] <= game.chapter) {
                    // Once game.chapter has reached [3], the command acts as a scene change: fade
                    // flags reset, the level comes from [2], and moveTarget receives {x, y, [8]}.
                    // Example: with [3] = 2, chapter 5 changes the scene, while chapter 1 runs the
                    // script from i + 1 instead.
                    game.transition = true;
                    game.fadeIn = true;
                    game.fadeLevel = 0;
                    game.level = this.commands[i][2];
                    this.moveTarget = new int[3];
                    this.moveTarget[0] = ScriptRunner.this.readShort(this.commands[i][4], this.commands[i][5]);
                    this.moveTarget[1] = ScriptRunner.this.readShort(this.commands[i][6], this.commands[i][7]);
                    this.moveTarget[2] = this.commands[i][8];
                    // [11] becomes game.phase, the value that handleInteract() and handleAction()
                    // compare against their [1] byte.
                    game.phase = this.commands[i][11];
                    this.stop();
                }
                else {
                    commandIndex = i;
                    advance();
                }
                return;
            }
            ++i;
        }
    }

    /**
     * Starts the opcode-8 command for the current entrance and stage.
     */
    public final void handleInteract() {
        // Called by load(): the first opcode-8 command whose [1] equals game.phase and whose [2]
        // equals game.chapter moves the camera to the x at [3..4] minus 88 and the y at [5..6],
        // then runs from the next row. Example: x bytes 0x01, 0x00 give 256, so the camera goes to
        // x 168.
        for (int i = 0; i < this.commandCount; ++i) {
            if (this.commands[i][0] == 8 && this.commands[i][1] == game.phase && this.commands[i][2] == game.chapter) {
                game.canvas.moveTo(ScriptRunner.this.readShort(this.commands[i][3], this.commands[i][4]) - 88, ScriptRunner.this.readShort(this.commands[i][5], this.commands[i][6]));
                // skipSpawnRoll makes the next opcode-0 wait of type 0 in execute() halt the
                // script instead of passing over it.
                game.battle.skipSpawnRoll = true;
                commandIndex = i;
                advance();
                return;
            }
        }
    }

    /**
     * Starts the opcode-20 command for the current entrance, or stops when its
     * stage does not match.
     */
    public final void handleAction() {
        // Only the first opcode-20 command whose [1] equals game.phase is considered; a chapter
        // mismatch in [2] halts the script rather than searching further, and a match behaves like
        // handleInteract().
        for (int i = 0; i < this.commandCount; ++i) {
            if (this.commands[i][0] == 20 && this.commands[i][1] == game.phase) {
                if (this.commands[i][2] == game.chapter) {
                    game.canvas.moveTo(ScriptRunner.this.readShort(this.commands[i][3], this.commands[i][4]) - 88, ScriptRunner.this.readShort(this.commands[i][5], this.commands[i][6]));
                    game.battle.skipSpawnRoll = true;
                    commandIndex = i;
                    this.advance();
                }
                else {
                    this.stop();
                }
                return;
            }
        }
    }

    /**
     * Executes commands until one of them stops the script.
     */
    public final void execute() {
        // Each pass reads the opcode at commandIndex. A command either calls advance(), which
        // moves the cursor and keeps running set, or stop(), which ends the loop. commandIndex
        // must index a loaded row while running is set.
        while (this.running) {
            switch (this.commands[commandIndex][0]) {
                case 0: {
                    // The wait type is stored before branching, and triggerEvent() reads it later
                    // to decide whether triggers may start.
                    this.waitType = this.commands[commandIndex][1];
                    switch (this.waitType) {
                        case 0: {
                            // Type 0: if an entry point armed skipSpawnRoll, the wait consumes it
                            // and halts; on screen state 3 it first resets the canvas bounds and
                            // camera to the origin and switches to state 5. Without the flag the
                            // wait is passed over.
                            if (this.game.battle.skipSpawnRoll) {
                                this.waitType = -1;
                                this.game.battle.skipSpawnRoll = false;
                                if (this.game.screenState == 3) {
                                    this.game.canvas.setBounds(0, 0, 176, 208);
                                    this.game.canvas.moveTo(0, 0);
                                    this.game.canvas.panCamera(0, 0, 176, 208);
                                    this.game.setState((byte)5);
                                }
                                this.stop();
                                return;
                            }
                            this.advance();
                            return;
                        }
                        case 1: {
                            // Type 1 with a matching chapter in [2] moves the camera to x minus 88
                            // and y minus 104 and continues; otherwise seekNextCommand() looks
                            // ahead for a type-1 wait that matches. Example: x 200 and y 300 place
                            // the camera at 112, 196.
                            if (this.commands[commandIndex][2] == this.game.chapter) {
                                this.game.canvas.moveTo(ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]) - 88, ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]) - 104);
                                this.advance();
                            }
                            else {
                                this.seekNextCommand();
                            }
                            return;
                        }
                        case 2: {
                            // Type 2 halts the script when [2] matches the chapter, and otherwise
                            // seeks forward the same way as type 1.
                            if (this.commands[commandIndex][2] == this.game.chapter) {
                                this.stop();
                            }
                            else {
                                this.seekNextCommand();
                            }
                            return;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                case 1: {// camera move
                    // Opcode-1 layout: [1..2] x, [3..4] y, [5] step count. The target is offset by
                    // 88 and 104 and passed through GameUtil.clamp with 0 and the canvas maxX or
                    // maxY.
                    final int x = ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]) - 88;
                    final int targetX = GameUtil.clamp(x, 0, this.game.canvas.maxX);
                    final int y = ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]) - 104;
                    final int targetY = GameUtil.clamp(y, 0, this.game.canvas.maxY);
                    final byte steps;
                    // A step count of 0 jumps the camera at once and keeps executing; any other
                    // count halts the loop and leaves the move to stepMovement().
                    if ((steps = this.commands[commandIndex][5]) == 0) {
                        this.game.canvas.moveTo(targetX, targetY);
                        this.advance();
                        continue;
                    }
                    // A negative [5] gives a negative moveSteps, which stepMovement() does not act
                    // on, so the script stays halted with the camera where it was.
                    this.moveDx = (targetX - this.game.canvas.cameraX) / steps;
                    this.moveDy = (targetY - this.game.canvas.cameraY) / steps;
                    this.moveSteps = steps;
                    this.stop();// stepMovement() finishes the move
                    continue;
                }
                case 2: {// dialogue line with speaker portrait
                    // Opcode-2 layout: [1] speaker code, which picks the portrait and is passed on
                    // to showText(), and [2] string index. Portraits load only when screenState is
                    // not 6; code 15 and any unlisted code keep the current portrait.
                    switch (this.commands[commandIndex][1]) {
                        case 7: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/1.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 8: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/2.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 9: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/3.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 10: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/4.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 11: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/5.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 15: {
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 18: {
                            if (this.game.screenState != 6) {
                                game.host.portrait = GameUtil.loadImage("/head/1/0.png");
                            }
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        default: {
                            this.dialogueText = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                    }
                    // loaded marks the dialogue as shown; opcode 4 clears it, and opcode 14 clears
                    // it before changing state. Every dialogue line halts the script until
                    // advance() is called.
                    this.game.host.showText(this.dialogueText, this.commands[commandIndex][1]);
                    this.game.host.loaded = true;
                    this.stop();
                    break;
                }
                case 4: {// hide dialogue
                    this.game.host.loaded = false;
                    this.stop();
                    break;
                }
                case 5: {// move an entity along its facing axis
                    // Opcode-5 layout: [1] entity kind, [2] state or a negative value to keep it,
                    // [3] facing group, [4] frame count, [5] and [6] tile x and y. Every entity of
                    // the kind is visited, but an immediate placement returns at the first one.
                    for (int n = 0; n < this.entities.size; n++) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.kind == this.commands[commandIndex][1]) {
                            entity.groupIndex = this.commands[commandIndex][3];
                            // Groups 1 and 3 set the mirror flag for the two horizontal
                            // directions; groups 0 and 2 leave it as it was.
                            if (this.commands[commandIndex][2] >= 0) {
                                if (entity.groupIndex == 1) {
                                    entity.mirrored = false;
                                }
                                else if (entity.groupIndex == 3) {
                                    entity.mirrored = true;
                                }
                                entity.changeState(this.commands[commandIndex][2], false, true);
                            }
                            this.game.battle.grabTimer = this.commands[commandIndex][4];
                            // With a frame count of 0 or less the entity is placed at once; tile
                            // coordinates are shifted left by 5, so tile 3 becomes 96.
                            if (this.game.battle.grabTimer <= 0) {
                                entity.setOrigin(this.commands[commandIndex][5] << 5, this.commands[commandIndex][6] << 5);
                                entity.enabled = true;
                                ResourceLocator.applyRecovery(entity);
                                this.advance();
                                return;
                            }
                            // Groups 0 and 2 move only vertically and groups 1 and 3 only
                            // horizontally; the per-frame delta is the distance divided by the
                            // frame count and cast to short. Example: from originY 64 to tile 5
                            // (160) over 4 frames gives 24 per frame.
                            switch (entity.groupIndex) {
                                case 0:
                                case 2: {
                                    this.game.battle.grabDy = (short)(((this.commands[commandIndex][6] << 5) - entity.originY) / this.game.battle.grabTimer);
                                    break;
                                }
                                case 1:
                                case 3: {
                                    this.game.battle.grabDx = (short)(((this.commands[commandIndex][5] << 5) - entity.originX) / this.game.battle.grabTimer);
                                    break;
                                }
                            }
                            // When several entities share the kind, each overwrites grabTarget, so
                            // the last one in the list is the one recorded; the script halts even
                            // when no entity matches.
                            this.game.battle.grabTarget = (byte)n;
                            this.game.battle.grabbing = true;
                        }
                    }
                    this.stop();
                    break;
                }
                case 6: {// full-screen text effect
                    final GameCanvas host = this.game.host;
                    // Opcode-6 layout: [1] string index. The host overlay starts fully opaque with
                    // a fresh int buffer of 256 * 143 entries before the text is shown.
                    final String s = this.strings[this.commands[commandIndex][1]];
                    host.game.inputLocked = false;
                    host.effectVisible = true;
                    host.fadingIn = true;
                    host.overlayAlpha = 255;
                    host.textAlpha = 255;
                    host.effectText = s;
                    host.overlayData = new int[256 * 143];
                    // The second showText argument is 180 on screen state 3 and 40 otherwise;
                    // opcode 2 passes its speaker code in the same position.
                    if (host.game.screenState == 3) {
                        host.showText(s, 180);
                    }
                    else {
                        host.showText(s, 40);
                    }
                    this.game.host.effectVisible = true;
                    this.stop();
                    break;
                }
                case 7: {// set story stage
                    // Opcode-7 layout: [1] new chapter. Later chapter checks in triggers, waits
                    // and opcode 8 compare against this value, and execution continues without
                    // halting.
                    this.game.chapter = this.commands[commandIndex][1];
                    this.advance();
                    break;
                }
                case 9: {// play an entity action
                    int n = 0;
                    // Opcode-9 layout: [1] kind, [2] state or negative, [3] facing group, [4]
                    // phase. Only the first entity of the kind is used; group 3 mirrors it and any
                    // other group clears the mirror. The battle object gets a one-frame timer with
                    // releasing set, and the script halts even when nothing matches.
                    while (n < this.entities.size) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.kind == this.commands[commandIndex][1]) {
                            entity.groupIndex = this.commands[commandIndex][3];
                            if (entity.groupIndex == 3) {
                                entity.mirrored = true;
                            }
                            else {
                                entity.mirrored = false;
                            }
                            // Unlike opcodes 5 and 10, the state change here passes true as the
                            // second argument.
                            if (this.commands[commandIndex][2] >= 0) {
                                entity.changeState(this.commands[commandIndex][2], true, true);
                            }
                            this.game.battle.grabPhase = this.commands[commandIndex][4];
                            entity.enabled = true;
                            this.game.battle.grabTarget = (byte)n;
                            this.game.battle.grabTimer = 1;
                            this.game.battle.releasing = true;
                            break;
                        }
                        else {
                            ++n;
                        }
                    }
                    this.stop();
                    break;
                }
                case 11: {// change scene
                    // Opcode-11 layout: [1] level, [2] saved index, [3..4] x, [5..6] y, [7] third
                    // target value stored in moveTarget.
                    this.game.transition      = true;
                    this.game.fadeIn  = true;
                    this.game.fadeLevel    = 0;
                    this.game.level   = this.commands[commandIndex][1];
                    this.game.savedIndex   = this.commands[commandIndex][2];
                    this.game.useSwap     = true;

                    // Chapters 1, 2, 51 and 52 also raise attackFlag; other chapters leave it
                    // unchanged.
                    if (game.chapter == 51 || game.chapter == 52 || game.chapter == 1 || game.chapter == 2) {
                        game.attackFlag = true;
                    }

                    this.moveTarget     = new int[3];
                    this.moveTarget[0]  = ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]);
                    this.moveTarget[1]  = ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]);
                    this.moveTarget[2]  = this.commands[commandIndex][7];

                    if (this.game.battle.skipSpawnRoll) {
                        this.game.battle.skipSpawnRoll = false;
                    }

                    // Clearing waitType means a type-1 wait no longer blocks triggerEvent() after
                    // the scene change.
                    this.waitType = -1;

                    this.stop();
                    break;
                }
                case 10: {// move an entity to a point
                    // Opcode-10 layout: [1] kind, [2..3] x, [4..5] y as shorts, [6] state or
                    // negative, [7] facing group, [8] frame count, [9] phase. Unlike opcode 5, the
                    // target is not shifted and both axes move.
                    for (int n = 0; n < this.entities.size; n++) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.kind == this.commands[commandIndex][1]) {
                            entity.groupIndex = this.commands[commandIndex][7];
                            if (entity.groupIndex == 3) {
                                entity.mirrored = true;
                            }
                            else {
                                entity.mirrored = false;
                            }
                            if (this.commands[commandIndex][6] >= 0) {
                                entity.changeState(this.commands[commandIndex][6], false, true);
                            }
                            this.game.battle.grabTimer = this.commands[commandIndex][8];
                            this.game.battle.grabPhase = this.commands[commandIndex][9];
                            // An immediate placement with phase 0 also moves the camera to the
                            // entity origin offset by 88 and 104; other phases leave the camera
                            // where it is.
                            if (this.game.battle.grabTimer <= 0) {
                                entity.setOrigin(this.readShort(this.commands[commandIndex][2], this.commands[commandIndex][3]), this.readShort(this.commands[commandIndex][4], this.commands[commandIndex][5]));
                                if (this.game.battle.grabPhase == 0) {
                                    this.game.canvas.moveTo(entity.originX - 88, entity.originY - 104);
                                }
                                entity.enabled = true;
                                this.advance();
                                return;
                            }
                            this.game.battle.grabTarget = (byte)n;
                            // Example: from (100, 50) to (160, 20) over 6 frames gives grabDx 10
                            // and grabDy -5.
                            this.game.battle.grabDx = (short)((this.readShort(this.commands[commandIndex][2], this.commands[commandIndex][3]) - entity.originX) / this.game.battle.grabTimer);
                            this.game.battle.grabDy = (short)((this.readShort(this.commands[commandIndex][4], this.commands[commandIndex][5]) - entity.originY) / this.game.battle.grabTimer);
                            this.game.battle.grabbing = true;
                        }
                    }
                    this.stop();
                    break;
                }
                case 12: {// show or hide an entity
                    // Opcode-12 layout: [1] kind, [2] type, [3] frame count. Only the first
                    // matching entity is used; a frame count of 0 or less continues at once and
                    // leaves hideActive set.
                    int i = 0;
                    while (i < this.entities.size) {
                        if (((Entity)this.entities.get(i)).kind == this.commands[commandIndex][1]) {
                            // Type 0 shows the entity for [3] frames; any other value hides it.
                            this.game.battle.shown = (this.commands[commandIndex][2] == 0);
                            this.game.battle.grabTimer = this.commands[commandIndex][3];
                            this.game.battle.hideActive = true;
                            if (this.game.battle.grabTimer <= 0) {
                                this.advance();
                                return;
                            }
                            this.game.battle.grabTarget = (byte)i;
                            break;
                        }
                        ++i;
                    }
                    this.stop();
                    break;
                }
                case 19: {
                    // Opcode 19 follows opcode 9, except that the state in [2] is queued with
                    // setPendingState rather than applied through changeState.
                    int n = 0;

                    while (n < this.entities.size) {
                        final Entity npc;
                        if ((npc = (Entity)this.entities.get(n)).kind != this.commands[commandIndex][1]) {
                        	n++;
                            continue;
                        }

                        npc.groupIndex = this.commands[commandIndex][3];
                        if (npc.groupIndex == 3) {
                            npc.mirrored = true;
                        }
                        else {
                            npc.mirrored = false;
                        }

                        if (this.commands[commandIndex][2] >= 0) {
                            npc.setPendingState(this.commands[commandIndex][2]);
                        }
                        this.game.battle.grabPhase = this.commands[commandIndex][4];
                        npc.enabled = true;
                        this.game.battle.grabTarget = (byte)n;
                        this.game.battle.grabTimer = 1;
                        this.game.battle.releasing = true;

                        break;
                    }

                    this.stop();
                    break;
                }
              case 17: {
                  // Opcode-17 layout: [1] kind, [2] state, [3] player layout. Only kind 18 acts;
                  // the first entity of any other listed kind ends the search with no change. The
                  // script halts and execute() returns in every case.
                  int n = 0;
                  while (n < this.entities.size) {
                      final Entity entity = (Entity)this.entities.get(n);
                      if (entity.kind == this.commands[commandIndex][1]) {
                         if (entity.kind == 18) {
                            this.game.battle.player.loadLayout(this.commands[commandIndex][3]);
                            entity.changeState(this.commands[commandIndex][2], false, true);
                            this.game.battle.grabTarget = (byte)n;
                            this.game.battle.grabTimer = 1;
                            this.game.battle.releasing = true;
                         }
                         break;
                      }
                      n++;
                  }
                  this.stop();
                  return;
              }

                case 13: {// effect at an entity
                    // Opcode-13 layout: [1] kind, [2] and [3] effect arguments. On a match it
                    // pauses the battle, adds the effect at the entity's originX and secondTop,
                    // and returns without calling stop(), so running stays set; with no match the
                    // script halts.
                    for (int i = 0; i < this.entities.size; ++i) {
                        final Entity target = (Entity)this.entities.get(i);
                        if (target.kind == this.commands[commandIndex][1]) {
                            this.game.battle.paused = true;
                            this.game.battle.addPhizEffect(this.commands[commandIndex][2], this.commands[commandIndex][3], 0, target.originX, target.secondTop, true, 1);
                            return;
                        }
                    }
                    this.stop();
                    break;
                }

                case 21: {// score target
                    this.game.host.scoring = true;
                    // Opcode-21 layout: [1..2] target score as a short, [3] score set; the script
                    // halts afterwards.
                    this.game.host.targetScore = ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]);
                    this.game.host.scoreSet = this.commands[commandIndex][3];
                    this.stop();
                    break;
                }

                case 18:{// start a battle
                    // Opcode-18 layout: [1] ally kind, [2] ally level, [3] ally start HP, [4]
                    // mode, [5..6] x of actors[0]. The canvas bounds start 240 left of the player
                    // when savedX exceeds 240, and at 0 otherwise, and span 480 by 320. Example:
                    // savedX 600 gives a left edge of 360.
                    this.game.battle.player.savedX = this.game.battle.player.originX;
                    this.game.canvas.setBounds((this.game.battle.player.savedX > 240) ? (this.game.battle.player.savedX - 240) : 0, 0, 240 << 1, 160 << 1);
                    this.game.battle.allyKind = this.commands[commandIndex][1];
                    this.game.battle.allyLevel = this.commands[commandIndex][2];
                    this.game.battle.allyStartHp = this.commands[commandIndex][3];
                    // spawnRandomEncounter() runs before actors[0] is repositioned, so actors[0]
                    // must exist once it returns.
                    this.game.battle.spawnRandomEncounter();
                    this.game.battle.actors[0].originX = ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]);
                    this.game.mode = this.commands[commandIndex][4];
                    if (this.game.mode == 2) {
                        this.game.battle.skillActive = true;
                    }
                    // focusIndex takes actors[0].timer, mode 2 also turns on skillActive, and
                    // difficulty is set to 2 in every case.
                    this.game.battle.focusIndex = this.game.battle.actors[0].timer;
                    this.game.battle.strikeFrame = 0;
                    this.game.battle.panelY = 0;
                    this.game.battle.strikeReady = true;
                    this.game.difficulty = 2;
                    this.waitType = -1;
                    this.game.battle.skipSpawnRoll = false;
                    this.stop();
                    break;
                }
                case 14: {
                    if (this.game.host.loaded) {
                        this.game.host.loaded = false;
                    }
                    // Opcode-14 layout: [1] target screen state. The current state is pushed on
                    // game.cursor before switching; only states 9 and 24 prepare data first, and
                    // 18 is handled like any other value.
                    this.game.cursor.push(this.game.screenState);
                    if (this.commands[commandIndex][1] != 18) {
                        if (this.commands[commandIndex][1] == 9) {
                            this.game.fillItems(this.game.enemyList, 0, 4);
                        }
                        else if (this.commands[commandIndex][1] == 24) {
                            // For state 24, chapters below 3 select battle stage 6 and later
                            // chapters set reverseMap; images, hitboxes and frame stats then load
                            // for the stage, and player stats and gauges are rebuilt in that
                            // order.
                            if (this.game.chapter < 3) {
                                this.game.battle.stage = 6;
                            }
                            else {
                                this.game.reverseMap = true;
                            }
                            this.game.loadBattleImages();
                            this.game.battle.player.loadHitboxes(this.game.battle.stage);
                            this.game.battle.player.loadFrameStats(this.game.battle.stage);
                            ((Entity)this.game.battle.player).hitboxes = this.game.battle.player.hitboxFrames;
                            this.game.battle.recalcPlayerStats();
                            this.game.battle.refillPlayerGauges();
                        }
                    }
                    this.game.setState(this.commands[commandIndex][1]);
                    // When an entry point armed skipSpawnRoll, the state change consumes it and
                    // clears waitType.
                    if (this.game.battle.skipSpawnRoll) {
                        this.waitType = -1;
                        this.game.battle.skipSpawnRoll = false;
                    }
                    this.stop();
                    break;
                }
                case 15: {// end the full-screen text effect
                    this.game.host.effectVisible = false;
                    // Ending the effect also refills the player gauges, as opcode 14 does when it
                    // enters state 24.
                    this.game.battle.refillPlayerGauges();
                    this.stop();
                    break;
                }
                case 16: {// pay money
                    // Opcode-16 layout: [1..2] price as a short. The purchase goes through only
                    // when gold would stay at 0 or above; otherwise popup 16 is shown and the
                    // script halts. Example: gold 50 and price 80 give -30, so the popup path
                    // runs; a negative price adds gold.
                    if (this.game.gold - ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]) >= 0) {
                        this.game.gold -= ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]);
                        this.advance();
                    }
                    else {
                        this.game.popupShown = true;
                        this.game.popupType = 16;
                        this.stop();
                    }
                    break;
                }
                case 23:
                {// add an item at the head of the inventory
                    // Both paths put the new item at index 0, ahead of the existing items;
                    // this one shifts the array directly when the list reports room. The type
                    // and level are single signed bytes, from -128 to 127.
                    if (this.game.inventory.remainingCapacity() >= 1) {
                        Zone item;
                        (item = new Zone()).left = this.commands[commandIndex][1];
                        item.top = this.commands[commandIndex][2];
                        // Each added item gets right 20 and flags 5, with left and top taken from
                        // [1] and [2].
                        item.right = 20;
                        item.flags = 5;
                        final ObjectList list = this.game.inventory;
                        if (0 > list.size) {
                            throw new ArrayIndexOutOfBoundsException(0);
                        }
                        // The backing array grows when it is full, so the arraycopy always has
                        // room for the shifted items.
                        if (list.size >= list.elements.length) {
                            list.grow(list.size + 1);
                        }
                        System.arraycopy(list.elements, 0, list.elements, 1, list.size);
                        list.size++;
                        list.elements[0] = item;
                        this.advance();
                        break;
                    }
                    Zone item;
                    (item = new Zone()).left = this.commands[commandIndex][1];
                    item.top = this.commands[commandIndex][2];
                    item.right = 20;
                    item.flags = 5;
                    // When remainingCapacity() reports no room, ObjectList.insert places the item
                    // at index 0 instead.
                    this.game.inventory.insert(item, 0);
                    this.advance();
                    break;
                }

                case 26: {// restore state
                    // Opcode-26 layout: [1] screen state to enter, [2] selector. A timer of 5
                    // starts in every case; [2] of 0 or more selects that entry in rsoftUi, -1, -2
                    // and -3 run their restores, and other negative values change only the state.
                    this.game.timerActive = true;
                    this.game.timerLeft = 5;
                    if (this.commands[commandIndex][2] >= 0) {
                        this.game.rsoftUi.selectedIndex = this.commands[commandIndex][2];
                    }
                    else if (this.commands[commandIndex][2] == -1) {
                        this.game.fillItems(this.game.bagItems, 0, 20);
                    }
                    else if (this.commands[commandIndex][2] == -2) {
                        this.game.recomputeStats();
                        this.game.swapSlot(this.game.battle.battleQueues, 0, this.game.bagItems, 0);
                    }
                    else if (this.commands[commandIndex][2] == -3) {
                        // -3 removes the head of the inventory, where opcode 23 inserts items, and
                        // copies game.statBonus into the battle copy, so the battle array must be
                        // at least as long.
                        this.game.inventory.remove(0);
                        System.arraycopy(this.game.statBonus, 0, this.game.battle.statBonus, 0, this.game.statBonus.length);
                        this.game.battle.refreshPlayerStats();
                    }
                    this.game.setState(this.commands[commandIndex][1]);
                    this.stop();
                    break;
                }

            }
        }
    }

    /**
     * Advances a pending camera move by one frame and resumes the script when it ends.
     */
    public final void stepMovement() {
        // Called once per frame while a timed camera move is pending, adding moveDx and moveDy
        // each time. Example: moveSteps 3 takes three calls, and the third one moves the cursor on
        // through advance(). At 0 or below, further calls do nothing until opcode 1 sets the count
        // again.
        if (this.moveSteps > 0) {
            this.game.canvas.moveTo(this.game.canvas.cameraX + this.moveDx, this.game.canvas.cameraY + this.moveDy);
            --this.moveSteps;
            if (this.moveSteps <= 0) {
                this.advance();
            }
        }
    }

    /** Combines two bytes into a signed big-endian 16-bit value. */
    private int readShort(final byte high, final byte low) {
        // When this check reports true, every operand reads as 0.
        if(ResourceLocator.verifyCheckValue3()){
            return 0;
        }
        // Both bytes are masked to 0..255 before combining, and the final cast to short restores
        // the sign. Example: 0x01, 0x2C gives 300, and 0xFF, 0xFE gives -2.
        return (short)(((short)(high & 0xFF) << 8) | (short)(low & 0xFF));
    }

    /**
     * Seeks forward from the cursor to the next opcode-0 wait of type 1 that
     * matches the current stage.
     */
    private void seekNextCommand() {
        int i;
        // Scanning starts after commandIndex. A non-zero opcode moves commandIndex up by one and
        // restarts the scan through recursion, so each skipped command adds one nested call;
        // opcode-0 rows of other wait types are passed over in the loop but still overwrite
        // waitType.
        for (i = 1 + this.commandIndex; i < this.commandCount; i++) {
            switch (this.commands[i][0]) {
                case 0: {
                    this.waitType = this.commands[i][1];
                    switch (this.waitType) {
                        case 1: {
                            // A type-1 wait for the current chapter moves the camera as execute()
                            // does, arms skipSpawnRoll and runs from the row after it; a wait for
                            // another chapter becomes the new cursor and the search continues past
                            // it.
                            if (this.commands[i][2] == game.chapter) {
                                this.game.canvas.moveTo(this.readShort(this.commands[i][3], this.commands[i][4]) - 88, this.readShort(this.commands[i][5], this.commands[i][6]) - 104);
                                this.commandIndex = i;
                                this.game.battle.skipSpawnRoll = true;
                                this.advance();
                            }
                            else {
                                this.commandIndex = i;
                                this.seekNextCommand();
                            }
                            return;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                default: {
                    commandIndex++;
                    seekNextCommand();
                    return;
                }
            }
        }

        // Nothing found.
        this.commandIndex = -1;
        // With no match the cursor is left at -1 and waitType is cleared, so triggerEvent() is not
        // blocked.
        this.waitType = -1;
    }

    /**
     * Releases the loaded script and its entity list.
     */
    public final void reset() {
        // Both tables are dropped and the cursor is set to -1, so execute() must not run until
        // load() fills them again.
        commandIndex = -1;
        this.stringCount = 0;
        this.strings = null;
        this.commandCount = 0;
        this.commands = null;
        if (this.entities != null) {
            this.entities.clear();
        }
        this.entities = null;
    }

    /**
     * Collects the map entities for scripts below 23; later scripts spawn
     * their entities through the scene instead.
     */
    private void loadEntities() {
        // Levels below 23 take every map NPC in array order, so an entity's list index, later
        // stored in grabTarget, equals its index in game.map.npcs. From 23 up the list stays empty
        // here and buildActorGallery() runs instead.
        this.entities = new ObjectList();
        if (game.level < 23) {
            if (this.game.map.npcs != null) {
                for (int i = 0; i < this.game.map.npcs.length; i++) {
                    this.entities.add(this.game.map.npcs[i]);
                }
            }
        }
        else{
            game.battle.buildActorGallery();
        }
    }

    /**
     * Loads the strings and commands of the current script and starts it.
     */
    public final void load() {
        // Resources are named by level, so level 4 reads /script/d4 and /script/e4 with the .thumb
        // suffix. Strings and commands must be in place before the entity list, the seek and the
        // entrance lookup run.
        this.loadStrings("/script/d" + game.level);
        this.loadCommands("/script/e" + game.level);
        this.loadEntities();
        this.seekNextCommand();

        // handleInteract() runs after seekNextCommand(), so a matching opcode-8 entrance replaces
        // the cursor the seek chose.
        this.handleInteract();
    }

    /**
     * Reads the command table: a count byte, then for each command a length
     * byte followed by its bytes.
     */
    private void loadCommands(String s) {
        // The cursor and wait type are reset before reading, even when the read then fails.
        this.commandIndex = -1;
        this.waitType = -1;
        try {
            // s.getClass() is String's class, so the resource is resolved against String.
            DataInputStream dataInputStream = new DataInputStream(ResourceLocator.openResource(s.getClass(), s + ".thumb"));

            // Counts and lengths are unsigned bytes, allowing up to 255 commands of up to 255
            // bytes each.
            this.commandCount = dataInputStream.readUnsignedByte();
            this.commands = new byte[this.commandCount][];
            for (int i = 0; i < this.commandCount; ++i) {
                this.commands[i] = new byte[dataInputStream.readUnsignedByte()];
                for (int j = 0; j < this.commands[i].length; ++j) {
                    this.commands[i][j] = dataInputStream.readByte();
                }
            }

            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
        }
    }

    /**
     * Reads the string table: a count byte followed by UTF strings.
     */
    private void loadStrings(String s) {
        try {
            DataInputStream dataInputStream = new DataInputStream(ResourceLocator.openResource(s.getClass(), s + ".thumb"));

            // The count is an unsigned byte, so at most 255 strings; readUTF reads a two-byte
            // length followed by modified UTF-8 for each one.
            this.stringCount = dataInputStream.readUnsignedByte();
            this.strings = new String[this.stringCount];
            for (int i = 0; i < this.stringCount; ++i) {
                this.strings[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
        }
    }
}
