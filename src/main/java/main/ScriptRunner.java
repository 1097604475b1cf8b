package main;

import java.io.DataInputStream;
import java.io.IOException;
import unnamed.GameUtil;
import unnamed.ObjectList;

/**
 * Runs a loaded script made of byte commands and a string table. Trigger methods point
 * commandIndex at a header command, and execute() runs the commands after it until one of them
 * stops.
 */
public final class ScriptRunner {
    private GameState game;
    private int stringCount;
    /**
     * Commands index this table with one signed byte, so only entries 0 to 127 are reachable.
     */
    private String[] strings;
    /** Text of the current dialogue line. */
    private String imagePath = "";
    /** Number of loaded script commands. */
    private int commandCount;
    /**
     * Row i holds command i. Byte 0 is the opcode and the rest are operands, with 16-bit values
     * split across two bytes for readShort().
     */
    private byte[][] commands;
    /** Index of the command being executed. */
    private int commandIndex;
    /** The dispatch loop in execute() runs while this is set. */
    private boolean running;
    /** Wait type of the last opcode-0 command. */
    private byte waitType = -1;
    /**
     * True from advance() until the next stop().
     */
    boolean stepped;
    /** Target {x, y, type} for the next scene change. */
    int[] moveTarget;

    /** Remaining frames of a camera move started by opcode 1. */
    private byte moveSteps = -1;

    /** Per-frame camera offset during a camera move. */
    private int moveDx = 0;
    private int moveDy = 0;

    /** Entities the script commands act on. */
    ObjectList entities;

    public ScriptRunner(final GameState game) {
        this.game = game;
    }

    /**
     * Moves to the next command and resumes execution.
     */
    public final void advance() {
        if(ResourceLocator.isLoading()){
            return;
        }
        // The index moves past the current command before running. Trigger methods therefore point
        // commandIndex at the trigger command itself, and execution starts with the command after
        // it.
        commandIndex++;
        stepped = true;
        running = true;
    }

    /**
     * Halts command execution.
     */
    public final void stop() {
        // The index is not moved, so the next advance() continues with the command after the
        // current one.
        running = false;
        stepped = false;
        GameUtil.collectGarbage();
    }

    /**
     * Starts the first opcode-3 trigger that matches the current area and stage.
     */
    public final void triggerEvent() {
        // A value of 1 means the last opcode-0 command scanned or run was a type-1 wait. After a
        // successful seek, seekNextCommand() leaves it at 1, so triggers are ignored until
        // execute() or a failed seek resets it to -1.
        if (this.waitType == 1) {
            return;
        }
        for (int i = 0; i < this.commandCount; ++i) {
            // A stage byte of -1 in the trigger matches every story stage.
            if (this.commands[i][0] == 3 && this.commands[i][1] == game.areaId && (this.commands[i][2] == game.storyStage || this.commands[i][2] == -1)) {
                commandIndex = i;
                // At least one map entity is needed here; the last entry of map.entities is the
                // one tracked.
                ResourceLocator.trackEntity(this.game.map.entities[this.game.map.entities.length - 1]);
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
        if (!game.canvas.branchActive) {
            for (int i = 0; i < this.commandCount; ++i) {
                // Opcode-22 layout: [1..2] key, [3] branch type, [4..5] target, [6..7] value. Only
                // the first command with a matching key is taken.
                if (this.commands[i][0] != 22 || ScriptRunner.this.readShort(this.commands[i][1], this.commands[i][2]) != idx) {
                    continue;
                }
                game.canvas.branchActive = true;
                game.canvas.branchType = this.commands[i][3];
                game.canvas.branchTarget = ScriptRunner.this.readShort(this.commands[i][4], this.commands[i][5]);
                game.canvas.branchValue = ScriptRunner.this.readShort(this.commands[i][6], this.commands[i][7]);
                return;
            }
        }
        else {
            // While a branch is active, a key used by any opcode-22 command leaves the current
            // branch untouched, even if the key belongs to a different command. Only a key that no
            // command uses clears the branch and resets branchStep.
            boolean bool = false;
            for (int i = 0; i < this.commandCount; ++i) {
                if (this.commands[i][0] == 22) {
                    bool |= (ScriptRunner.this.readShort(this.commands[i][1], this.commands[i][2]) == idx);
                }
            }
            if (!bool) {
                game.branchStep = 0;
                game.canvas.branchActive = false;
            }
        }
    }

    /**
     * Runs the opcode-8 command for a touch of the given type on the given target
     * (a target of -1 in the command matches any).
     */
    public final void handleEvent(final byte name, final int m) {
        int i = 0;
        while (i < this.commandCount) {
            // Opcode-8 layout as read here: [1] event type, [2] script id, [3] stage threshold,
            // [4..5] and [6..7] destination x and y, [8] destination type, [9..10] target, [11]
            // entrance. Only the first matching command is used.
            if (this.commands[i][0] == 8 && this.commands[i][1] == name && (ScriptRunner.this.readShort(this.commands[i][9], this.commands[i][10]) == m || ScriptRunner.this.readShort(this.commands[i][9], this.commands[i][10]) == -1)) {
                // The stage is reached: change the scene, else play the command.
                if (this.commands[i][3] <= game.storyStage) {
                    game.sceneChanging = true;
                    game.transitionStarted = true;
                    game.transitionTimer = 0;
                    game.scriptId = this.commands[i][2];
                    this.moveTarget = new int[3];
                    this.moveTarget[0] = ScriptRunner.this.readShort(this.commands[i][4], this.commands[i][5]);
                    this.moveTarget[1] = ScriptRunner.this.readShort(this.commands[i][6], this.commands[i][7]);
                    this.moveTarget[2] = this.commands[i][8];
                    game.entranceId = this.commands[i][11];
                    // The scene change takes the place of running the following commands, so the
                    // runner is halted rather than advanced.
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
        for (int i = 0; i < this.commandCount; ++i) {
            // The same opcode 8 is read with a different layout here: [1] is the entrance, [2]
            // must equal the stage exactly, and [3..6] give the camera x and y.
            if (this.commands[i][0] == 8 && this.commands[i][1] == game.entranceId && this.commands[i][2] == game.storyStage) {
                game.camera.moveTo(ScriptRunner.this.readShort(this.commands[i][3], this.commands[i][4]) - 88, ScriptRunner.this.readShort(this.commands[i][5], this.commands[i][6]));
                game.scene.scriptActive = true;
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
        for (int i = 0; i < this.commandCount; ++i) {
            // Only the first opcode-20 command for the entrance counts. If its stage does not
            // match, the runner stops instead of trying later commands.
            if (this.commands[i][0] == 20 && this.commands[i][1] == game.entranceId) {
                if (this.commands[i][2] == game.storyStage) {
                    game.camera.moveTo(ScriptRunner.this.readShort(this.commands[i][3], this.commands[i][4]) - 88, ScriptRunner.this.readShort(this.commands[i][5], this.commands[i][6]));
                    game.scene.scriptActive = true;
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
        // Each case either calls advance(), which keeps running set and moves on, or stop(), which
        // ends the loop at the while test. Cases that return leave running as it is, and the next
        // call resumes at commandIndex.
        while (this.running) {
            switch (this.commands[commandIndex][0]) {
                case 0: {
                    this.waitType = this.commands[commandIndex][1];
                    switch (this.waitType) {
                        // Type 0 ends the script when a trigger set scriptActive; otherwise the
                        // wait is passed over. In mode 3, the camera is first reset to the full
                        // 176 by 208 view at the origin.
                        case 0: {
                            if (this.game.scene.scriptActive) {
                                this.waitType = -1;
                                this.game.scene.scriptActive = false;
                                if (this.game.mode == 3) {
                                    this.game.camera.setBounds(0, 0, 176, 208);
                                    this.game.camera.moveTo(0, 0);
                                    this.game.camera.setClip(0, 0, 176, 208);
                                    this.game.setState((byte)5);
                                }
                                this.stop();
                                return;
                            }
                            this.advance();
                            return;
                        }
                        case 1: {
                            // A type-1 wait at the current stage recentres the camera and
                            // continues. At any other stage, execution jumps to the next matching
                            // type-1 wait.
                            if (this.commands[commandIndex][2] == this.game.storyStage) {
                                this.game.camera.moveTo(ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]) - 88, ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]) - 104);
                                this.advance();
                            }
                            else {
                                this.seekNextCommand();
                            }
                            return;
                        }
                        case 2: {
                            // A type-2 wait ends the script at its own stage and is skipped the
                            // same way at any other stage.
                            if (this.commands[commandIndex][2] == this.game.storyStage) {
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
                    // Subtracting 88 and 104, half of the 176 by 208 view, turns the point into
                    // the camera's top-left corner. A point at 300,200 gives 212,96 before
                    // clamping to the camera range.
                    final int x = ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]) - 88;
                    final int targetX = GameUtil.clamp(x, 0, this.game.camera.maxX);
                    final int y = ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]) - 104;
                    final int targetY = GameUtil.clamp(y, 0, this.game.camera.maxY);
                    final byte steps;
                    if ((steps = this.commands[commandIndex][5]) == 0) {
                        this.game.camera.moveTo(targetX, targetY);
                        this.advance();
                        continue;
                    }
                    // Integer division truncates, so a timed move can stop short. A distance of
                    // 100 over 3 steps moves 33 per frame and ends at 99.
                    this.moveDx = (targetX - this.game.camera.x) / steps;
                    this.moveDy = (targetY - this.game.camera.y) / steps;
                    // The step byte is signed; only values 1 to 127 give a move that
                    // stepMovement() later completes.
                    this.moveSteps = steps;
                    this.stop();// stepMovement() finishes the move
                    continue;
                }
                case 2: {// dialogue line with speaker portrait
                    // Speaker codes 7 to 11 and 18 load a portrait, except in mode 6. Code 15 and
                    // any other code keep the portrait already shown. The code is also passed to
                    // showText().
                    switch (this.commands[commandIndex][1]) {
                        case 7: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/1.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 8: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/2.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 9: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/3.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 10: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/4.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 11: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/5.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 15: {
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        case 18: {
                            if (this.game.mode != 6) {
                                game.canvas.portrait = GameUtil.loadImage("/head/1/0.png");
                            }
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                        default: {
                            this.imagePath = this.strings[this.commands[commandIndex][2]];
                            break;
                        }
                    }
                    this.game.canvas.showText(this.imagePath, this.commands[commandIndex][1]);
                    this.game.canvas.dialogueVisible = true;
                    this.stop();
                    break;
                }
                case 4: {// hide dialogue
                    this.game.canvas.dialogueVisible = false;
                    this.stop();
                    break;
                }
                case 5: {// move an entity along its facing axis
                    // Every entity with the id is updated, and the last one becomes the actor. The
                    // exception is a frame count of 0 or less, which places the first match and
                    // returns.
                    for (int n = 0; n < this.entities.size; n++) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.id == this.commands[commandIndex][1]) {
                            entity.direction = this.commands[commandIndex][3];
                            if (this.commands[commandIndex][2] >= 0) {
                                // Directions other than 1 and 3 keep the current flip. Opcodes 9,
                                // 10 and 19 instead clear the flip for every direction except 3.
                                if (entity.direction == 1) {
                                    entity.flipped = false;
                                }
                                else if (entity.direction == 3) {
                                    entity.flipped = true;
                                }
                                entity.setAction(this.commands[commandIndex][2], false, true);
                            }
                            this.game.scene.moveFrames = this.commands[commandIndex][4];
                            if (this.game.scene.moveFrames <= 0) {
                                // Coordinates in this command are single bytes scaled by 32, so a
                                // value of 3 places the entity at 96.
                                entity.setPosition(this.commands[commandIndex][5] << 5, this.commands[commandIndex][6] << 5);
                                entity.placed = true;
                                ResourceLocator.trackEntity(entity);
                                this.advance();
                                return;
                            }
                            // Only the axis of the facing direction gets a step: directions 0 and
                            // 2 move on y, 1 and 3 on x. The other step field keeps whatever value
                            // it had.
                            switch (entity.direction) {
                                case 0:
                                case 2: {
                                    // The per-frame step is truncated, so 100 pixels over 3 frames
                                    // gives 33.
                                    this.game.scene.stepY = (short)(((this.commands[commandIndex][6] << 5) - entity.y) / this.game.scene.moveFrames);
                                    break;
                                }
                                case 1:
                                case 3: {
                                    this.game.scene.stepX = (short)(((this.commands[commandIndex][5] << 5) - entity.x) / this.game.scene.moveFrames);
                                    break;
                                }
                            }
                            this.game.scene.actorIndex = (byte)n;
                            this.game.scene.moving = true;
                        }
                    }
                    this.stop();
                    break;
                }
                case 6: {// full-screen text effect
                    final GameCanvas canvas = this.game.canvas;
                    final String s = this.strings[this.commands[commandIndex][1]];
                    canvas.game.acceptInput = false;
                    canvas.effectVisible = true;
                    canvas.fading = true;
                    canvas.alpha = 255;
                    canvas.targetAlpha = 255;
                    canvas.effectText = s;
                    // A buffer of 256 × 143 = 36,608 ints is allocated each time this command
                    // runs.
                    canvas.pixelBuffer = new int[256 * 143];
                    if (canvas.game.mode == 3) {
                        canvas.showText(s, 180);
                    }
                    else {
                        canvas.showText(s, 40);
                    }
                    this.game.canvas.effectVisible = true;
                    this.stop();
                    break;
                }
                case 7: {// set story stage
                    this.game.storyStage = this.commands[commandIndex][1];
                    this.advance();
                    break;
                }
                case 9: {// play an entity action
                    int n = 0;
                    while (n < this.entities.size) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.id == this.commands[commandIndex][1]) {
                            entity.direction = this.commands[commandIndex][3];
                            if (entity.direction == 3) {
                                entity.flipped = true;
                            }
                            else {
                                entity.flipped = false;
                            }
                            if (this.commands[commandIndex][2] >= 0) {
                                entity.setAction(this.commands[commandIndex][2], true, true);
                            }
                            this.game.scene.followMode = this.commands[commandIndex][4];
                            entity.placed = true;
                            this.game.scene.actorIndex = (byte)n;
                            this.game.scene.moveFrames = 1;
                            this.game.scene.animating = true;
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
                    this.game.sceneChanging      = true;
                    this.game.transitionStarted  = true;
                    this.game.transitionTimer    = 0;
                    this.game.scriptId   = this.commands[commandIndex][1];
                    this.game.spawnPoint   = this.commands[commandIndex][2];
                    this.game.scriptedEntry     = true;

                    // Story stages 1, 2, 51 and 52 mark the entry as special. This code only ever
                    // sets the flag.
                    if (game.storyStage == 51 || game.storyStage == 52 || game.storyStage == 1 || game.storyStage == 2) {
                        game.specialEntry = true;
                    }

                    this.moveTarget     = new int[3];
                    this.moveTarget[0]  = ScriptRunner.this.readShort(this.commands[commandIndex][3], this.commands[commandIndex][4]);
                    this.moveTarget[1]  = ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]);
                    this.moveTarget[2]  = this.commands[commandIndex][7];

                    if (this.game.scene.scriptActive) {
                        this.game.scene.scriptActive = false;
                    }

                    this.waitType = -1;

                    this.stop();
                    break;
                }
                case 10: {// move an entity to a point
                    for (int n = 0; n < this.entities.size; n++) {
                        final Entity entity = (Entity)this.entities.get(n);
                        if (entity.id == this.commands[commandIndex][1]) {
                            entity.direction = this.commands[commandIndex][7];
                            if (entity.direction == 3) {
                                entity.flipped = true;
                            }
                            else {
                                entity.flipped = false;
                            }
                            if (this.commands[commandIndex][6] >= 0) {
                                entity.setAction(this.commands[commandIndex][6], false, true);
                            }
                            this.game.scene.moveFrames = this.commands[commandIndex][8];
                            this.game.scene.followMode = this.commands[commandIndex][9];
                            if (this.game.scene.moveFrames <= 0) {
                                // Unlike opcode 5, this command gives full 16-bit coordinates
                                // rather than values scaled by 32.
                                entity.setPosition(this.readShort(this.commands[commandIndex][2], this.commands[commandIndex][3]), this.readShort(this.commands[commandIndex][4], this.commands[commandIndex][5]));
                                // Follow mode 0 centres the camera on the entity at once.
                                if (this.game.scene.followMode == 0) {
                                    this.game.camera.moveTo(entity.x - 88, entity.y - 104);
                                }
                                entity.placed = true;
                                this.advance();
                                return;
                            }
                            this.game.scene.actorIndex = (byte)n;
                            this.game.scene.stepX = (short)((this.readShort(this.commands[commandIndex][2], this.commands[commandIndex][3]) - entity.x) / this.game.scene.moveFrames);
                            this.game.scene.stepY = (short)((this.readShort(this.commands[commandIndex][4], this.commands[commandIndex][5]) - entity.y) / this.game.scene.moveFrames);
                            this.game.scene.moving = true;
                        }
                    }
                    this.stop();
                    break;
                }
                case 12: {// nod or shake effect
                    int i = 0;
                    while (i < this.entities.size) {
                        if (((Entity)this.entities.get(i)).id == this.commands[commandIndex][1]) {
                            // Gesture type 0 nods; any other value shakes.
                            this.game.scene.nodding = (this.commands[commandIndex][2] == 0);
                            this.game.scene.moveFrames = this.commands[commandIndex][3];
                            this.game.scene.gesturing = true;
                            if (this.game.scene.moveFrames <= 0) {
                                this.advance();
                                return;
                            }
                            this.game.scene.actorIndex = (byte)i;
                            break;
                        }
                        ++i;
                    }
                    this.stop();
                    break;
                }
                case 19: {
                    int n = 0;

                    while (n < this.entities.size) {
                        final Entity npc;
                        if ((npc = (Entity)this.entities.get(n)).id != this.commands[commandIndex][1]) {
                        	n++;
                            continue;
                        }

                        npc.direction = this.commands[commandIndex][3];
                        if (npc.direction == 3) {
                            npc.flipped = true;
                        }
                        else {
                            npc.flipped = false;
                        }

                        if (this.commands[commandIndex][2] >= 0) {
                            npc.setAnimation(this.commands[commandIndex][2]);
                        }
                        this.game.scene.followMode = this.commands[commandIndex][4];
                        npc.placed = true;
                        this.game.scene.actorIndex = (byte)n;
                        this.game.scene.moveFrames = 1;
                        this.game.scene.animating = true;

                        break;
                    }

                    this.stop();
                    break;
                }
              case 17: {
                  int n = 0;
                  while (n < this.entities.size) {
                      final Entity linkedHerder = (Entity)this.entities.get(n);
                      if (linkedHerder.id == this.commands[commandIndex][1]) {
                         // Only entity id 18 carries the follower change. A match with any other
                         // id stops the runner without changing anything.
                         if (linkedHerder.id == 18) {
                            this.game.scene.player.setFollower(this.commands[commandIndex][3]);
                            linkedHerder.setAction(this.commands[commandIndex][2], false, true);
                            this.game.scene.actorIndex = (byte)n;
                            this.game.scene.moveFrames = 1;
                            this.game.scene.animating = true;
                         }
                         break;
                      }
                      n++;
                  }
                  this.stop();
                  return;
              }

                case 13: {// effect at an entity
                    for (int i = 0; i < this.entities.size; ++i) {
                        final Entity target = (Entity)this.entities.get(i);
                        if (target.id == this.commands[commandIndex][1]) {
                            this.game.scene.effectActive = true;
                            this.game.scene.startEffect(this.commands[commandIndex][2], this.commands[commandIndex][3], 0, target.x, target.height, true, 1);
                            return;
                        }
                    }
                    this.stop();
                    break;
                }

                case 21: {// score target
                    this.game.canvas.scoring = true;
                    this.game.canvas.targetScore = ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]);
                    this.game.canvas.scoreSet = this.commands[commandIndex][3];
                    this.stop();
                    break;
                }

                case 18:{// start a battle
                    this.game.scene.player.startX = this.game.scene.player.x;
                    // Battle bounds are 480 by 320, starting 240 to the left of the player and
                    // clamped at 0. A player at x 300 gives a left edge of 60.
                    this.game.camera.setBounds((this.game.scene.player.startX > 240) ? (this.game.scene.player.startX - 240) : 0, 0, 240 << 1, 160 << 1);
                    this.game.scene.battleType = this.commands[commandIndex][1];
                    this.game.scene.battleGroup = this.commands[commandIndex][2];
                    this.game.scene.battleStage = this.commands[commandIndex][3];
                    this.game.scene.initBattle();
                    // fighters[0] is written after initBattle(), and leaderLevel is read from it
                    // afterwards.
                    this.game.scene.fighters[0].x = ScriptRunner.this.readShort(this.commands[commandIndex][5], this.commands[commandIndex][6]);
                    this.game.battleMode = this.commands[commandIndex][4];
                    if (this.game.battleMode == 2) {
                        this.game.scene.bossBattle = true;
                    }
                    this.game.scene.leaderLevel = this.game.scene.fighters[0].level;
                    this.game.scene.battleTurn = 0;
                    this.game.scene.battleRound = 0;
                    this.game.scene.battleStarted = true;
                    this.game.screenState = 2;
                    this.waitType = -1;
                    this.game.scene.scriptActive = false;
                    this.stop();
                    break;
                }
                case 14: {
                    if (this.game.canvas.dialogueVisible) {
                        this.game.canvas.dialogueVisible = false;
                    }
                    this.game.soundPlayer.update(this.game.mode);
                    // The operand is both the state passed to setState() and a selector. Value 18
                    // skips the extra setup, 9 fills teamData, and 24 reloads the party and the
                    // player's images and frames.
                    if (this.commands[commandIndex][1] != 18) {
                        if (this.commands[commandIndex][1] == 9) {
                            this.game.fillValues(this.game.teamData, 0, 4);
                        }
                        else if (this.commands[commandIndex][1] == 24) {
                            // Before stage 3 the player switches to role type 6. From stage 3 on,
                            // lateGame is set and the role type is kept.
                            if (this.game.storyStage < 3) {
                                this.game.scene.roleType = 6;
                            }
                            else {
                                this.game.lateGame = true;
                            }
                            this.game.reloadParty();
                            this.game.scene.player.loadImages(this.game.scene.roleType);
                            this.game.scene.player.loadFrames(this.game.scene.roleType);
                            ((Sprite)this.game.scene.player).frames = this.game.scene.player.frameTable;
                            this.game.scene.resetPlayer();
                            this.game.scene.refresh();
                        }
                    }
                    this.game.setState(this.commands[commandIndex][1]);
                    if (this.game.scene.scriptActive) {
                        this.waitType = -1;
                        this.game.scene.scriptActive = false;
                    }
                    this.stop();
                    break;
                }
                case 15: {// end the full-screen text effect
                    this.game.canvas.effectVisible = false;
                    this.game.scene.refresh();
                    this.stop();
                    break;
                }
                case 16: {// pay money
                    // A shortfall leaves commandIndex on this command and raises message 16. The
                    // amount is a signed 16-bit value, so a negative amount adds money.
                    if (this.game.money - ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]) >= 0) {
                        this.game.money -= ScriptRunner.this.readShort(this.commands[commandIndex][1], this.commands[commandIndex][2]);
                        this.advance();
                    }
                    else {
                        this.game.messagePending = true;
                        this.game.messageId = 16;
                        this.stop();
                    }
                    break;
                }
                case 23:
                {// add a timed effect at the head of the effect list
                    // Both paths put the new effect at index 0, ahead of the existing effects;
                    // this one shifts the array directly when the list reports room. The
                    // coordinates are single signed bytes, from -128 to 127.
                    if (this.game.effects.remainingCapacity() >= 1) {
                        TimedEffect effect;
                        (effect = new TimedEffect()).x = (short)this.commands[commandIndex][1];
                        effect.y = (short)this.commands[commandIndex][2];
                        effect.life = 20;
                        effect.type = 5;
                        final ObjectList list = this.game.effects;
                        if (0 > list.size) {
                            throw new ArrayIndexOutOfBoundsException(0);
                        }
                        if (list.size >= list.items.length) {
                            list.ensureCapacity(list.size + 1);
                        }
                        System.arraycopy(list.items, 0, list.items, 1, list.size);
                        list.size++;
                        list.items[0] = effect;
                        this.advance();
                        break;
                    }
                    TimedEffect effect;
                    (effect = new TimedEffect()).x = (short)this.commands[commandIndex][1];
                    effect.y = (short)this.commands[commandIndex][2];
                    effect.life = 20;
                    effect.type = 5;
                    this.game.effects.insert(effect, 0);
                    this.advance();
                    break;
                }

                case 26: {// restore state
                    this.game.restoring = true;
                    this.game.restoreTimer = 5;
                    // An operand [2] of 0 or more sets the restorer level. Values -1, -2 and -3
                    // select the other restore actions, and lower values only change the state.
                    if (this.commands[commandIndex][2] >= 0) {
                        this.game.restorer.level = this.commands[commandIndex][2];
                    }
                    else if (this.commands[commandIndex][2] == -1) {
                        this.game.fillValues(this.game.heroData, 0, 20);
                    }
                    else if (this.commands[commandIndex][2] == -2) {
                        this.game.prepareRestore();
                        this.game.copyValues(this.game.scene.partyData, 0, this.game.heroData, 0);
                    }
                    else if (this.commands[commandIndex][2] == -3) {
                        this.game.effects.remove(0);
                        System.arraycopy(this.game.savedInventory, 0, this.game.scene.inventory, 0, this.game.savedInventory.length);
                        this.game.scene.refreshInventory();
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
        // Each call moves the camera by one offset, so 4 steps of 25 move it 100 pixels. advance()
        // runs on the call that brings moveSteps to zero, and between moves the counter rests at 0
        // or -1.
        if (this.moveSteps > 0) {
            this.game.camera.moveTo(this.game.camera.x + this.moveDx, this.game.camera.y + this.moveDy);
            --this.moveSteps;
            if (this.moveSteps <= 0) {
                this.advance();
            }
        }
    }

    /** Combines two bytes into a signed big-endian 16-bit value. */
    private int readShort(final byte high, final byte low) {
        // While a resource load is in progress, every operand reads as 0, so any position or key
        // decoded then is zero.
        if(ResourceLocator.isLoading()){
            return 0;
        }
        // The bytes are joined big-endian and cast to short, so the result is signed. For example,
        // 0x01,0x2C gives 300 and 0xFF,0xFF gives -1, the wildcard target that handleEvent()
        // accepts.
        return (short)(((short)(high & 0xFF) << 8) | (short)(low & 0xFF));
    }

    /**
     * Seeks forward from the cursor to the next opcode-0 wait of type 1 that
     * matches the current stage.
     */
    private void seekNextCommand() {
        int i;
        // The search starts after commandIndex, so load() relies on loadCommands() having set it
        // to -1 so that command 0 is included. A type-1 wait for another stage is skipped by
        // recursing from it. Any non-zero opcode moves the index on by one and restarts the
        // search, so the recursion depth is bounded by the command count, at most 255.
        for (i = 1 + this.commandIndex; i < this.commandCount; i++) {
            switch (this.commands[i][0]) {
                case 0: {
                    // waitType ends up as the type of the last opcode-0 command scanned, which is
                    // the value triggerEvent() checks.
                    this.waitType = this.commands[i][1];
                    switch (this.waitType) {
                        case 1: {
                            if (this.commands[i][2] == game.storyStage) {
                                this.game.camera.moveTo(this.readShort(this.commands[i][3], this.commands[i][4]) - 88, this.readShort(this.commands[i][5], this.commands[i][6]) - 104);
                                this.commandIndex = i;
                                this.game.scene.scriptActive = true;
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
        // With commandIndex at -1, a later advance() starts at command 0. Clearing waitType lets
        // triggerEvent() run again.
        this.waitType = -1;
    }

    /**
     * Releases the loaded script and its entity list.
     */
    public final void reset() {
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
        this.entities = new ObjectList();
        // Scripts 23 and up keep the new empty list created here and call spawnEntities() instead
        // of using the map's entities.
        if (game.scriptId < 23) {
            if (this.game.map.entities != null) {
                for (int i = 0; i < this.game.map.entities.length; i++) {
                    this.entities.add(this.game.map.entities[i]);
                }
            }
        }
        else{
            game.scene.spawnEntities();
        }
    }

    /**
     * Loads the strings and commands of the current script and starts it.
     */
    public final void load() {
        this.loadStrings("/script/d" + game.scriptId);
        this.loadCommands("/script/e" + game.scriptId);
        this.loadEntities();
        this.seekNextCommand();

        // This runs after the seek, so an opcode-8 command matching the entrance and stage
        // replaces the start point the seek chose.
        this.handleInteract();
    }

    /**
     * Reads the command table: a count byte, then for each command a length
     * byte followed by its bytes.
     */
    private void loadCommands(String s) {
        this.commandIndex = -1;
        this.waitType = -1;
        try {
            DataInputStream dataInputStream = new DataInputStream(ResourceLocator.openStream(s.getClass(), s + ".thumb"));

            // Counts and lengths are unsigned bytes, so a script holds at most 255 commands of at
            // most 255 bytes each. An IOException is swallowed, leaving whatever was read up to
            // that point.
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
            DataInputStream dataInputStream = new DataInputStream(ResourceLocator.openStream(s.getClass(), s + ".thumb"));

            this.stringCount = dataInputStream.readUnsignedByte();
            this.strings = new String[this.stringCount];
            for (int i = 0; i < this.stringCount; ++i) {
                // readUTF() expects each string in modified UTF-8, preceded by its 2-byte length.
                this.strings[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
        }
    }
}
