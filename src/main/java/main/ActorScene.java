/*
 * Drives the player's actor. Each input frame, handleInput turns key states into pending animation
 * states, screen switches, map scrolling, item heals and a gold-paid restore dialog, and
 * handleCursor drives that dialog. onSpriteHit and onSpriteTick apply the current attack kind to
 * an enemy whose box overlaps the actor's box. init must run before play: it reads the motion and
 * effect tables, loads the images, selects the layout, hitboxes and stats for the current stage,
 * places the actor and puts it alone in a new actor queue. handleInput, handleCursor and
 * drawRestoreDialog share dialogOpen and cursorIndex, and holdFrames with heldKey carries
 * double-tap detection from one frame to the next.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.KeyState;
import unnamed.ObjectList;

/**
 * Player actor: input handling, attacks on enemies and resource loading.
 */
public final class ActorScene
    extends Entity {

    /**
     * Actor images.
     */
    private Image[] actorImages;
    /**
     * Elapsed tick count.
     */
    int elapsedTicks;
    /**
     * Active flag.
     */
    boolean roaming;

    /**
     * Animation table.
     */
    private byte[][][][] animationTable = new byte[][][][] {
        new byte[][][] {
            new byte[][] { new byte[] { 0 }, new byte[] { 0 }, new byte[] { 0 }, new byte[] { 0 }, new byte[] { 0 }, new byte[] { 1 }, new byte[] { 1 }, new byte[] { 1 }, new byte[] { 1 }, new byte[] { 1 } },
            new byte[][] { new byte[] { 2, 12, 0 }, new byte[] { 3, 12, 0 }, new byte[] { 4, 12, 0 }, new byte[] { 5, 12, 0 }, new byte[] { 6, 12, 0 }, new byte[] { 7, 12, 0 } },
            new byte[0][],
            new byte[][] { new byte[] { 8, -3, 0 }, new byte[] { 8, 2, 0 }, new byte[] { 8, -1, 0 }, new byte[] { 8 }, new byte[] { 8 } },
            new byte[][] { new byte[] { 9, -3, 0 }, new byte[] { 9, 2, 0 }, new byte[] { 9, -1, 0 }, new byte[] { 9 }, new byte[] { 9 } },
            new byte[0][],
            new byte[][] { new byte[] { 10 } },
            new byte[][] { new byte[] { 11 } },
            new byte[][] { new byte[] { 12 }, new byte[] { 12, -3, 0 }, new byte[] { 12, -2, 0 }, new byte[] { 12 }, new byte[] { 12 }, new byte[] { 12 }, new byte[] { 12 } },
            new byte[][] { new byte[] { 1 } },
            new byte[][] { new byte[] { 10 } },
            new byte[][] { new byte[] { 11 } },
            new byte[][] { new byte[] { 12 } },
            new byte[0][],
            new byte[0][],
            new byte[0][],
            new byte[0][],
            new byte[0][],
            new byte[0][],
            new byte[][] { new byte[] { 16 }, new byte[] { 16 }, new byte[] { 16 }, new byte[] { 16 }, new byte[] { 17 }, new byte[] { 18 }, new byte[] { 19 }, new byte[] { 20 }, new byte[] { 20 }, new byte[] { 20 }, new byte[] { 21 } },
            new byte[0][],
            new byte[0][],
            new byte[][] { new byte[] { 13, 20, 0 }, new byte[] { 14, 20, 0 }, new byte[] { 15, 20, 0 }, new byte[] { 13, 20, 0 }, new byte[] { 14, 20, 0 }, new byte[] { 15, 20, 0 } },
            new byte[0][],
            new byte[][] { new byte[] { 13, 20, 0 }, new byte[] { 14, 20, 0 }, new byte[] { 15, 20, 0 }, new byte[] { 13, 20, 0 }, new byte[] { 14, 20, 0 }, new byte[] { 15, 20, 0 } } },
        new byte[][][] {
            new byte[][] { new byte[] { 2 }, new byte[] { 2 }, new byte[] { 2 }, new byte[] { 2 }, new byte[] { 2 }, new byte[] { 3 }, new byte[] { 3 }, new byte[] { 3 }, new byte[] { 3 }, new byte[] { 3 } },
            new byte[][] { new byte[] { 0, 6, 0 }, new byte[] { 0, 6, 0 }, new byte[] { 0, 6, 0 }, new byte[] { 1, 6, 0 }, new byte[] { 1, 6, 0 }, new byte[] { 2, 6, 0 }, new byte[] { 2, 6, 0 }, new byte[] { 2, 6, 0 }, new byte[] { 1, 6, 0 }, new byte[] { 1, 6, 0 } },
            new byte[][] { new byte[] { 24 }, new byte[] { 25 }, new byte[] { 26 }, new byte[] { 27 }, new byte[] { 27 }, new byte[] { 27 }, new byte[] { 27 } },
            new byte[][] { new byte[] { 4, -3, 0 }, new byte[] { 4, 2, 0 }, new byte[] { 4, -1, 0 }, new byte[] { 4 }, new byte[] { 4 } },
            new byte[][] { new byte[] { 5, -3, 0 }, new byte[] { 5, 2, 0 }, new byte[] { 5, -1, 0 }, new byte[] { 5 }, new byte[] { 5 } },
            new byte[][] { new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 4 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 } },
            new byte[][] { new byte[] { 6 } },
            new byte[][] { new byte[] { 7 } },
            new byte[][] { new byte[] { 8 }, new byte[] { 8, -3, 0 }, new byte[] { 8, -2, 0 }, new byte[] { 8 }, new byte[] { 8 }, new byte[] { 8 }, new byte[] { 8 } },
            new byte[][] { new byte[] { 67 } },
            new byte[][] { new byte[] { 6 } },
            new byte[][] { new byte[] { 7 } },
            new byte[][] { new byte[] { 8 } },
            new byte[][] { new byte[] { 24 }, new byte[] { 25, 5, 0 }, new byte[] { 27 } },
            new byte[][] { new byte[] { 28 }, new byte[] { 29, 5, 0 }, new byte[] { 30 }, new byte[] { 32 } },
            new byte[][] { new byte[] { 15 } },
            new byte[][] { new byte[] { 15, -2, 0 }, new byte[] { 15, -2, 0 } },
            new byte[][] { new byte[] { 34 }, new byte[] { 34 }, new byte[] { 35, 10, 0 }, new byte[] { 36 }, new byte[] { 37 }, new byte[] { 37 }, new byte[] { 37 } },
            new byte[][] { new byte[] { 0, -5, 0 }, new byte[] { 0, -5, 0 }, new byte[] { 0, -5, 0 }, new byte[] { 1, -5, 0 }, new byte[] { 1, -5, 0 }, new byte[] { 2, -5, 0 }, new byte[] { 2, -5, 0 }, new byte[] { 2, -5, 0 }, new byte[] { 1, -5, 0 }, new byte[] { 1, -5, 0 } },
            new byte[][] { new byte[] { 16 }, new byte[] { 18 }, new byte[] { 18 }, new byte[] { 18 }, new byte[] { 18 }, new byte[] { 18 }, new byte[] { 18 }, new byte[] { 17 }, new byte[] { 17 }, new byte[] { 17 }, new byte[] { 17 }, new byte[] { 17 } },
            new byte[][] { new byte[] { 18 }, new byte[] { 19 }, new byte[] { 20 }, new byte[] { 21 }, new byte[] { 22 }, new byte[] { 23 } },
            new byte[][] { new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 15 } },
            new byte[][] { new byte[] { 9, 20, 0 }, new byte[] { 10, 20, 0 }, new byte[] { 11, 20, 0 }, new byte[] { 9, 20, 0 }, new byte[] { 10, 20, 0 }, new byte[] { 11, 20, 0 } },
            new byte[][] { new byte[] { 12, -18, 0 }, new byte[] { 13, -18, 0 }, new byte[] { 14, -18, 0 }, new byte[] { 12, -18, 0 }, new byte[] { 13, -18, 0 }, new byte[] { 14, -18, 0 } },
            new byte[][] { new byte[] { 9, 20, 0 }, new byte[] { 10, 20, 0 }, new byte[] { 11, 20, 0 }, new byte[] { 9, 20, 0 }, new byte[] { 10, 20, 0 }, new byte[] { 11, 20, 0 } },
            new byte[][] { new byte[] { 12, -18, 0 }, new byte[] { 13, -18, 0 }, new byte[] { 14, -18, 0 }, new byte[] { 12, -18, 0 }, new byte[] { 13, -18, 0 }, new byte[] { 14, -18, 0 } },
            new byte[][] { new byte[] { 83 }, new byte[] { 82 }, new byte[] { 81 }, new byte[] { 80 }, new byte[] { 79 }, new byte[] { 78 }, new byte[] { 76 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 }, new byte[] { 75 } },
            new byte[][] { new byte[] { 54 }, new byte[] { 55 }, new byte[] { 56 }, new byte[] { 57 }, new byte[] { 58 }, new byte[] { 59 }, new byte[] { 61 }, new byte[] { 60 }, new byte[] { 62 }, new byte[] { 63 }, new byte[] { 64 }, new byte[] { 65 }, new byte[] { 66 }, new byte[] { 67 } },
            new byte[][] { new byte[] { 54 }, new byte[] { 68 }, new byte[] { 70, 40, 0 }, new byte[] { 70, 40, 0 }, new byte[] { 70, 30, 0 }, new byte[] { 70, 30, 0 }, new byte[] { 71, 18, 0 }, new byte[] { 69, 10, 0 }, new byte[] { 72, 5, 0 }, new byte[] { 73, 2, 0 }, new byte[] { 74, 1, 0 } },
            new byte[][] { new byte[] { 68 }, new byte[] { 69, 20, 0 }, new byte[] { 69, 20, 0 }, new byte[] { 69, 20, 0 }, new byte[] { 69, 20, 0 }, new byte[] { 69, 20, 0 }, new byte[] { 72, 5, 0 }, new byte[] { 73, 3, 0 }, new byte[] { 74 } },
            new byte[][] { new byte[] { 29 }, new byte[] { 30 }, new byte[] { 24 }, new byte[] { 25, 2, 0 }, new byte[] { 26 }, new byte[] { 29 }, new byte[] { 30, 3, 0 }, new byte[] { 35 }, new byte[] { 36, 2, 0 }, new byte[] { 39, 15, 0 }, new byte[] { 40 }, new byte[] { 29 }, new byte[] { 30, 3, 0 }, new byte[] { 51 }, new byte[] { 47, 3, 0 }, new byte[] { 48 }, new byte[] { 24 }, new byte[] { 25, 2, 0 }, new byte[] { 26 }, new byte[] { 39, 15, 0 }, new byte[] { 40 }, new byte[] { 29 }, new byte[] { 30, 2, 0 }, new byte[] { 24 }, new byte[] { 25, 2, 0 }, new byte[] { 26 }, new byte[] { 35 }, new byte[] { 36, 2, 0 }, new byte[] { 39, 15, 0 }, new byte[] { 40 }, new byte[] { 51 }, new byte[] { 47, 2, 0 }, new byte[] { 48 }, new byte[] { 42 }, new byte[] { 43, 2, 0 }, new byte[] { 44, 5, 0 }, new byte[] { 45, 5, 0 }, new byte[] { 46, 5, 0 }, new byte[] { 47 }, new byte[] { 48 }, new byte[] { 49 }, new byte[] { 50 } },
            new byte[][] { new byte[] { 5, -3, 0 }, new byte[] { 5, 2, 0 }, new byte[] { 5, -2, 0 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 }, new byte[] { 5 } },
            new byte[][] { new byte[] { 39, 20, 0 }, new byte[] { 40 }, new byte[] { 38 } },
            new byte[][] { new byte[] { 41 }, new byte[] { 42 }, new byte[] { 43, 10, 0 }, new byte[] { 44, 10, 0 }, new byte[] { 45, 10, 0 }, new byte[] { 47 }, new byte[] { 48 }, new byte[] { 49 }, new byte[] { 50 }, new byte[] { 50 }, new byte[] { 50 } },
            new byte[][] { new byte[] { 51 }, new byte[] { 47, 5, 0 }, new byte[] { 48 }, new byte[] { 49 }, new byte[] { 50 }, new byte[] { 50 }, new byte[] { 50 } },
            new byte[][] { new byte[] { 84, 12, 0 }, new byte[] { 85, 12, 0 }, new byte[] { 86, 12, 0 }, new byte[] { 87, 12, 0 }, new byte[] { 88, 12, 0 }, new byte[] { 89, 12, 0 } } }
    };

    /**
     * Frame table.
     */
    private byte[][][] frameIndexTable = new byte[][][] {
        new byte[][] { new byte[] { 0, 0, 1 }, new byte[] { 1, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[0], new byte[] { 7, 0, 1 }, new byte[] { 8, 0, 0 }, new byte[] { 9, 0, 0 }, new byte[] { 0, 0, 1 }, new byte[] { 11, 0, 0 }, new byte[] { 12, 0, 0 }, new byte[] { 12, 0, 0 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 15, 0, 1 }, new byte[] { 15, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 18, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 19, 0, 1 }, new byte[0], new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 19, 0, 1 } },
        new byte[][] { new byte[] { 0, 0, 1 }, new byte[] { 1, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[0], new byte[] { 7, 0, 1 }, new byte[] { 8, 0, 0 }, new byte[] { 9, 0, 0 }, new byte[] { 0, 0, 1 }, new byte[] { 11, 0, 0 }, new byte[] { 12, 0, 0 }, new byte[] { 12, 0, 0 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 15, 0, 1 }, new byte[] { 15, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 18, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 19, 0, 1 }, new byte[0], new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 19, 0, 1 }, new byte[] { 19, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }, new byte[] { 35, 0, 1 } }
    };

    /**
     * Frames since the last direction key press, counting up to 5.
     */
    private byte holdFrames;
    /**
     * Last pressed direction key.
     */
    private int heldKey;
    /**
     * Dialog open.
     */
    boolean dialogOpen;
    /**
     * Cursor index.
     */
    private byte cursorIndex;
    /**
     * Awaiting action.
     */
    boolean nearAlly;
    /**
     * Transition pending.
     */
    int savedX;

    /**
     * Hitbox frames.
     */
    short[][] hitboxFrames;
    /**
     * Step sequences.
     */
    byte[][] stepSequences;

    /**
     * Motion data A.
     */
    private short[][] motionDataA;
    /**
     * Motion data B.
     */
    private short[][] motionDataB;
    /**
     * Effect data A.
     */
    private short[][][] effectDataA;
    /**
     * Effect data B.
     */
    private short[][][] effectDataB;

    /**
     * Creates a new instance.
     */
    public ActorScene(GameState display) {
        super(display);

        // Seven step lists. loadFrameStats picks one by stageTable[level][2] and sets comboCount
        // to its length minus one, so row 0 {13, 14, 17} gives comboCount 2. Within this class
        // only the lengths of these rows are read.
        this.stepSequences = new byte[][] { new byte[] { 13, 14, 17 }, new byte[] { 13, 14, 13, 17 }, new byte[] { 13, 14, 17, 34 }, new byte[] { 14, 17, 32, 34 }, new byte[] { 13, 14, 13, 32, 17 }, new byte[] { 13, 14, 17, 32, 34 }, new byte[] { 13, 14, 17, 32, 33 } };
    }

    /**
     * Returns whether the key was pressed again within five frames.
     *
     * @param key key
     * @return {@code true} if pressed twice in quick succession
     */
    private boolean isKeyHeld(int key) {
        
        // A repeat counts only when the same key was the last one recorded by setHeldKey and
        // holdFrames is still below 5. handleInput raises holdFrames once per frame, so a first
        // tap at frame 0 and a second at frame 3 count as a double tap, while a second tap at
        // frame 5 does not.
        if (this.holdFrames < 5 && this.heldKey == key) {
            return true;
        }

        // This is also false when a different key was recorded last, however quick the second
        // press was.
        return false;
    }

    /**
     * Updates the held key.
     *
     * @param key key
     */
    private void setHeldKey(int key) {
        
        // Restarting the count at zero opens a fresh five-frame window for this key; the previous
        // key is forgotten.
        this.holdFrames = 0;
        this.heldKey = key;
    }

    /**
     * Draws the pay-to-restore dialog.
     */
    final void drawRestoreDialog() {
        
        // The dialog shows only while dialogOpen is set. handleInput sets it when the player
        // interacts with an ally of non-zero kind while below full health, and handleCursor clears
        // it on either choice.
        if (this.dialogOpen) {
            this.world.middleCueUi.paint(this.world.host.graphics, 0, 32);
            this.world.host.graphics.setColor(this.world.host.colors[4]);
            // The shown price is level * 10, so level 23 reads 230.
            this.world.host.graphics.drawString(new StringBuffer().append("花費").append(this.world.level * 10).append("金補滿體力和怒氣").toString(), 88, 94, 17);
            this.world.host.graphics.setColor(this.world.host.colors[0]);
            // The two choices sit 88 px apart at x 44 and 132, which matches the cursor step
            // below.
            this.world.host.graphics.drawString("是", 44, 114, 0);
            this.world.host.graphics.drawString("否", 132, 114, 0);
            // The cursor x is 60 + cursorIndex * 88, so index 0 draws at 60 under the first choice
            // and index 1 at 148 under the second.
            this.world.host.renderer.drawRotated(this.world.mixedImages[25], 60 + this.cursorIndex * 88, 126, 0, 0);
        }
    }

    /**
     * Handles input.
     */
    public final void handleInput() {
        
        GameCanvas canvas;

        // When the host waits for one particular key, pressing it clears the wait and resumes the
        // game through the midlet. The assignment inside the condition only caches the host in
        // canvas for the three lines that follow.
        if (this.world.host.waitingForKey && KeyState.isHeld((canvas = this.world.host).awaitedKey)) {
            canvas.waitingForKey = false;
            canvas.awaitedKey = 0;
            canvas.midlet.resumeGame();
        }

        // While a script dialogue waits, only its key handler runs; other keys are ignored this frame.
        if (this.world.host.loaded) {
            // The early return also skips the holdFrames increment, the menu keys and the map, so
            // none of these advance while the prompt is up.
            this.world.handlePrompt();
            return;
        }

        // No player input is read during a cutscene, a script grab or while a popup is shown.
        if (!this.world.battle.skipSpawnRoll && !this.world.battle.grabbing && !this.world.popupShown) {
            
            // While the map is closed, keys move and command the actor. While it is open, the else
            // branch further down uses the same direction keys to scroll the map instead.
            if (!this.world.enemies.mapOpen) {
                // New moves can be queued only in states 0, 1, 18, 22 and 35. Other states get
                // only the state 19 checks and the shared handling that follows this block.
                if (this.state == 0 || this.state == 1 || this.state == 18 || this.state == 22 || this.state == 35) {
                    
                    // handleConfirm can itself enter states 22 and 23 through changeState. It is
                    // not called in state 22, so a further double tap does nothing while that
                    // state runs.
                    if (this.state != 22) {
                        handleConfirm(false);
                    }

                    // Both wasHeld and isHeld are tested, so a key still down from before keeps
                    // the actor moving, just as a new press does. handleKeyPress acts only in
                    // states 0, 1, 18 and 35.
                    if (KeyState.wasHeld(16400) || KeyState.isHeld(16400)) {
                        if (this.state != 19) {
                            handleKeyPress(16400);
                        }
                    }

                    if (KeyState.wasHeld(32832) || KeyState.isHeld(32832)) {
                        if (this.state != 19) {
                            handleKeyPress(32832);
                        }
                    }

                    // Key 2, or key 16400 held from before together with a fresh 4100, queues a
                    // move. Outside mode 2 it first sets mirrored to false and queues 35. In mode
                    // 2 the facing is kept: state 35 is queued when the actor is already
                    // unmirrored and state 36 when it is mirrored.
                    if (KeyState.isHeld(2) || KeyState.wasHeld(16400) && KeyState.isHeld(4100)) {
                        
                        if (this.world.mode != 2) {
                            this.mirrored = false;
                            setPendingState((byte) 35);
                        } else if (!this.mirrored) {
                            setPendingState((byte) 35);
                        } else {
                            setPendingState((byte) 36);
                        }
                    }

                    // This mirrors the branch above. Outside mode 2 it sets mirrored to true and
                    // queues 35. In mode 2 it queues 35 when the actor is already mirrored and 36
                    // when it is not.
                    if (KeyState.isHeld(8) || KeyState.wasHeld(32832) && KeyState.isHeld(4100)) {
                        
                        if (this.world.mode != 2) {
                            this.mirrored = true;
                            setPendingState((byte) 35);
                        } else if (this.mirrored) {
                            setPendingState((byte) 35);
                        } else {
                            setPendingState((byte) 36);
                        }
                    }

                    // Order matters when several setPendingState calls happen in one frame. This
                    // request for 19 comes after the 35/36 requests above and before the
                    // mode-gated moves below.
                    if (KeyState.isHeld(4100)) {
                        setPendingState((byte) 19);
                    }

                    // Only mode 0 lacks attacks; there key 262176 instead uses an exit or an ally.
                    // In every other mode that key queues state 13, and three further keys queue
                    // special moves gated by stamina and progress.
                    if (this.world.mode != 0) {
                        
                        if (KeyState.isHeld(262176) || KeyState.wasHeld(262176)) {
                            setPendingState((byte) 13);
                        }
                        
                        // The thresholds are as follows: 28 needs stamina 60; 27 needs stamina 60
                        // and battle stage above 2; 29 needs stamina 100, stage above 5 and
                        // chapter above 2. With stamina 80 at stage 4, for example, 28 and 27 can
                        // be queued but 29 cannot.
                        if (KeyState.isHeld(128) && this.stamina >= 60) {
                            setPendingState((byte) 28);
                        }
                        
                        if (KeyState.isHeld(256) && this.world.battle.stage > 2 && this.stamina >= 60) {
                            setPendingState((byte) 27);
                        }
                        
                        if (KeyState.isHeld(512) && this.world.battle.stage > 5 && this.world.chapter > 2 && this.stamina >= 100) {
                            setPendingState((byte) 29);
                        }
                    } else if (KeyState.isHeld(262176)) {
                        
                        // At an exit, level 24 in phase 1 up to chapter 9 shows popup 18 and
                        // leaves exitReady set. Any other place clears exitReady and starts the
                        // fade and transition with fadeLevel at 0.
                        if (this.world.enemies.exitReady) {
                            if (this.world.level == 24 && this.world.phase == 1 && this.world.chapter <= 9) {
                                this.world.popupShown = true;
                                this.world.popupType = 18;
                            } else {
                                this.world.enemies.exitReady = false;
                                this.world.fadeIn = true;
                                this.world.transition = true;
                                this.world.fadeLevel = 0;
                            }
                        } else if (this.nearAlly) {
                            // An ally of kind 0 opens screen 21, focused on the node found for
                            // level - 17 and the actor's origin; level 20, for example, passes 3.
                            // On level 23 it instead sets level 21 and goes to state 7 with
                            // nextState 3.
                            if (this.world.battle.ally.kind == 0) {
                                
                                if (this.world.level != 23) {
                                    this.world.battle.updateUnlockedCount();
                                    this.world.battle.selectedIndex = this.world.battle.findMapNode(this.world.level - 17, this.originX, this.originY);
                                    this.world.battle.focusSelectedNode();
                                    // The current screenState is pushed before every screen switch
                                    // in this method, and setState follows.
                                    this.world.cursor.push(this.world.screenState);
                                    this.world.setState((byte) 21);
                                } else {
                                    this.world.level = 21;
                                    this.world.nextState = 3;
                                    this.world.setState((byte) 7);
                                }
                            } else if (this.health >= this.maxHealth) {
                                this.world.cursor.push(this.world.screenState);
                                this.world.setState((byte) 23);
                            } else {
                                this.cursorIndex = 1;
                                this.dialogOpen = true;
                                changeState((byte) 0, false, false);
                            }

                            // The flag is cleared after every ally branch, so another interaction
                            // needs nearAlly to be set again.
                            this.nearAlly = false;
                        }
                    }
                } else if (this.state == 19 && this.world.mode != 0 && KeyState.isHeld(262176)) {
                    // In state 19, key 262176 queues state 20, except in mode 0.
                    setPendingState((byte) 20);
                }

                if (this.state == 19) {
                    // In state 19 a double tap only queues 24 or 25 instead of changing state at
                    // once, because back is true.
                    handleConfirm(true);
                }

                // holdFrames stops at 5. That keeps the byte in range and leaves isKeyHeld false
                // until setHeldKey restarts the window.
                if (this.holdFrames < 5) {
                    this.holdFrames++;
                }

                // Walking and moving states fall back to 0 once neither 16400 nor 32832 shows in
                // wasHeld. Only wasHeld is tested here.
                if (this.state == 1 || this.state == 18 || this.state == 15 || this.state == 35) {
                    if (!KeyState.wasHeld(16400) && !KeyState.wasHeld(32832)) {
                        setPendingState((byte) 0);
                    }
                }

                // This chain is else-if, so at most one runs per frame. Key 65536 loads LsoftUi
                // and opens screen 12. Key 131072 loads RsoftUi and opens screen 11, but only from
                // chapter 3 on. Key 1024 uses an item only while player health is below
                // playerStats[3].
                if (KeyState.isHeld(65536)) {
                    this.world.lsoftUi = this.world.loadUi("LsoftUi");
                    this.world.cursor.push(this.world.screenState);
                    this.world.setState((byte) 12);
                } else if (KeyState.isHeld(131072) && this.world.chapter > 2) {
                    this.world.rsoftUi = this.world.loadUi("RsoftUi");
                    this.world.cursor.push(this.world.screenState);
                    this.world.setState((byte) 11);
                } else if (KeyState.isHeld(1024) && world.battle.player.health < world.battle.playerStats[3]) {
                    
                    // use the first restorative item found: type 20 restores 20%, type 21 restores 50%
                    for (int index = 0; index < world.inventory.size; index++) {
                        Zone zone;

                        // Worked example with playerStats[3] = 200 and health 150: type 20 adds 40
                        // for 190, while type 21 adds 100, giving 250, which the clamp lowers to
                        // 200. If the inventory holds neither type, nothing is consumed.
                        if ((zone = (Zone) world.inventory.get(index)).left == 20) {
                            world.battle.player.health += world.battle.playerStats[3] * 20 / 100;

                            if (world.battle.player.health >= world.battle.playerStats[3]) {
                                world.battle.player.health = world.battle.playerStats[3];
                            }

                            // The loop breaks right after the removal, so it never reads an index
                            // that the removal has shifted. Only one item is used per press.
                            world.inventory.remove(index);
                            world.battle.strikeReady = true;
                            world.battle.strikeFrame = 0;

                            break;
                        } else if (zone.left == 21) {
                            world.battle.player.health += world.battle.playerStats[3] * 50 / 100;

                            if (world.battle.player.health >= world.battle.playerStats[3]) {
                                world.battle.player.health = world.battle.playerStats[3];
                            }

                            world.inventory.remove(index);
                            world.battle.strikeReady = true;
                            world.battle.strikeFrame = 0;

                            break;
                        }
                    }
                }

                // The map opens only in mode 0. mapOpen is set before openMap runs, and from the
                // next frame on, input goes to the scrolling branch.
                if (KeyState.isHeld(1) && this.world.mode == 0) {
                    this.world.enemies.mapOpen = true;
                    this.world.enemies.openMap();
                }
            } else {
                
                ActorScene self = this;

                // Key 16400 adds 10 to scrollX, up to 88 - columns * cellWidth + marginX.
                // Otherwise key 32832 subtracts 10, down to 88 - columns * cellWidth - marginX.
                // With 10 columns of width 20 and marginX 8, the values are -104 and -120.
                if (!KeyState.wasHeld(16400) && !KeyState.isHeld(16400)) {
                    if (KeyState.wasHeld(32832) || KeyState.isHeld(32832)) {
                        self.world.enemies.scrollX -= 10;

                        if (self.world.enemies.scrollX + self.world.enemies.marginX < 88 - self.world.enemies.columns * self.world.enemies.cellWidth) {
                            self.world.enemies.scrollX = (short) (88 - self.world.enemies.columns * self.world.enemies.cellWidth - self.world.enemies.marginX);
                        }
                    }
                } else {
                    self.world.enemies.scrollX += 10;

                    if (self.world.enemies.scrollX - self.world.enemies.marginX > 88 - self.world.enemies.columns * self.world.enemies.cellWidth) {
                        self.world.enemies.scrollX = (short) (88 - self.world.enemies.columns * self.world.enemies.cellWidth + self.world.enemies.marginX);
                    }
                }

                // Key 4100 adds 10 to scrollY, up to 104 - rows * cellHeight with no margin.
                // Otherwise key 8448 subtracts 10, down to that value minus marginY. With 8 rows
                // of height 20 and marginY 6, the values are -56 and -62.
                if (!KeyState.wasHeld(4100) && !KeyState.isHeld(4100)) {
                    if (KeyState.wasHeld(8448) || KeyState.isHeld(8448)) {
                        self.world.enemies.scrollY -= 10;

                        if (self.world.enemies.scrollY + self.world.enemies.marginY < 104 - self.world.enemies.rows * self.world.enemies.cellHeight) {
                            self.world.enemies.scrollY = (short) (104 - self.world.enemies.rows * self.world.enemies.cellHeight - self.world.enemies.marginY);
                        }
                    }
                } else {
                    self.world.enemies.scrollY += 10;

                    if (self.world.enemies.scrollY > 104 - self.world.enemies.rows * self.world.enemies.cellHeight) {
                        self.world.enemies.scrollY = (short) (104 - self.world.enemies.rows * self.world.enemies.cellHeight);
                    }
                }

                if (KeyState.isHeld(131073)) {
                    // Key 131073 closes the map, and the next frame reads actor input again.
                    self.world.enemies.mapOpen = false;
                }
            }
        }
    }

    /**
     * Handles dialog cursor navigation.
     */
    final void handleCursor() {
        
        // Runs only while the restore dialog is open and the map is closed. The index moves by one
        // per key press, and the final line wraps it into 0..1.
        if (!this.world.enemies.mapOpen && this.dialogOpen) {
            if (KeyState.isHeld(16400)) {
                this.cursorIndex--;
            } else if (KeyState.isHeld(32832)) {
                this.cursorIndex++;
            } else if (KeyState.isHeld(327712) && this.cursorIndex == 0) {
                // The charge is stage * 10 taken from gold, so stage 4 costs 40. On success
                // health and stamina are set to their maximums; when too little is left,
                // message 16 is shown instead.
                if (this.world.gold >= this.world.level * 10) {
                    // The amount taken is world.level * 10, the same figure drawRestoreDialog
                    // prints. Level 12 with 100 gold needs 120, so that case shows popup 16 and
                    // charges nothing.
                    this.world.gold -= this.world.level * 10;
                    this.world.battle.player.health = this.world.battle.player.maxHealth;
                    this.world.battle.player.stamina = this.world.battle.player.maxStamina;
                    this.world.popupShown = true;
                    this.world.popupType = 17;
                    this.dialogOpen = false;
                } else {
                    this.dialogOpen = false;
                    this.world.popupShown = true;
                    this.world.popupType = 16;
                }

                // Both outcomes close the dialog and switch to screen 23, after the result popup
                // has been flagged.
                this.dialogOpen = false;
                this.world.cursor.push(this.world.screenState);
                this.world.setState((byte) 23);
            } else if (KeyState.isHeld(131072) || KeyState.isHeld(327712)) {
                this.dialogOpen = false;
                this.world.cursor.push(this.world.screenState);
                this.world.setState((byte) 23);
            }

            // Adding 2 before the modulo keeps the result non-negative. Index 0 minus 1 becomes
            // (-1 + 2) % 2 = 1, and index 1 plus 1 becomes (2 + 2) % 2 = 0.
            this.cursorIndex = (byte) ((this.cursorIndex + 2) % 2);
        }
    }

    /**
     * Handles double-tapped direction keys.
     *
     * @param back {@code true} while in state 19
     */
    private void handleConfirm(boolean back) {
        
        // A first press only records the key. A second press within five frames acts, and
        // holdFrames is not reset, so a third tap inside the same window acts again.
        if (KeyState.isHeld(16400)) {
            if (isKeyHeld(16400)) {
                // In mode 2 the facing decides the result. Tapping 16400 while unmirrored, or
                // 32832 while mirrored, gives 22, or 24 when back is true. Tapping the other way
                // gives 23, or 25 when back is true.
                if (this.world.mode == 2) {
                    if (this.mirrored) {
                        if (!back) {
                            changeState((byte) 23, false, true);
                        } else {
                            setPendingState((byte) 25);
                        }
                    } else if (!back) {
                        changeState((byte) 22, false, true);
                    } else {
                        setPendingState((byte) 24);
                    }
                } else {
                    // Outside mode 2 the tap turns the actor toward the key's side. Mode 1 then
                    // enters 22 when back is false. Any mode queues 24 when back is true. Mode 0
                    // without back does only the turn.
                    this.mirrored = false;

                    if (this.world.mode == 1 && !back) {
                        changeState((byte) 22, false, true);
                    }

                    if (back) {
                        setPendingState((byte) 24);
                    }
                }
            } else {
                setHeldKey(16400);
            }
        }

        if (KeyState.isHeld(32832)) {
            if (isKeyHeld(32832)) {
                if (this.world.mode == 2) {
                    if (this.mirrored) {
                        if (!back) {
                            changeState((byte) 22, false, true);
                        } else {
                            setPendingState((byte) 24);
                        }
                    } else if (!back) {
                        changeState((byte) 23, false, true);
                    } else {
                        setPendingState((byte) 25);
                    }
                } else {
                    this.mirrored = true;

                    if (this.world.mode == 1 && !back) {
                        changeState((byte) 22, false, true);
                    }

                    if (back) {
                        setPendingState((byte) 24);
                    }
                }
            } else {
                setHeldKey(32832);
            }
        }
    }

    /**
     * Handles direction key press.
     *
     * @param key key
     */
    private void handleKeyPress(int key) {
        
        // Key 16400 matches the unmirrored facing and 32832 the mirrored one. A key that matches
        // the facing requests walking. The opposite key in mode 2 keeps the facing and requests
        // 18; in other modes it flips the facing and then walks.
        if (this.state == 0 || this.state == 1 || this.state == 18 || this.state == 35) {
            
            if (key == 16400 && !this.mirrored) {
                requestIdleState();
            }

            if (key == 16400 && this.mirrored) {
                if (this.world.mode == 2) {
                    requestAction18();
                } else {
                    this.mirrored = false;
                    requestIdleState();
                }
            }

            if (key == 32832 && !this.mirrored) {
                if (this.world.mode == 2) {
                    requestAction18();
                } else {
                    this.mirrored = true;
                    requestIdleState();
                }
            }

            if (key == 32832 && this.mirrored) {
                requestIdleState();
            }
        }
    }

    /**
     * Requests the walking state for the current mode.
     */
    private void requestIdleState() {
        
        // The guard keeps an already running state from being requested again every frame. Mode 1
        // asks for 37 unless the state is 35; other modes ask for 1 unless already in 1.
        if (this.world.mode != 1) {
            if (this.state != 1) {
                setPendingState((byte) 1);
            }
        } else if (this.state != 35) {
            setPendingState((byte) 37);
        }
    }

    /**
     * Requests animation state 18.
     */
    private void requestAction18() {
        
        if (this.state != 18) {
            setPendingState((byte) 18);
        }
    }

    /**
     * Advances ongoing attack effects against the given enemy.
     *
     * @param sprite sprite
     */
    public final void onSpriteTick(Enemy sprite) {
        
        // Only attack 20, which the case 19 hit in onSpriteHit sets, runs a frame-timed sequence
        // here. Frames 1 and 2 flash the enemy layer, frame 3 stops the flash, and the third- and
        // second-last frames flash again. The last frame releases the enemy. With 11 frames, for
        // example, the flashes come at 1, 2, 8 and 9, and the release at 10.
        switch (this.hitStun) {
        case 20:
            if (this.startIndex == 1) {
                // 16711680 is the same value as 0xFF0000, so frame 1 and the third-last frame
                // flash alike. With a short animation the else-if order lets the earlier frame
                // numbers win: with 5 frames, frame 2 takes the 0xFFFFFF branch.
                this.world.enemies.flash(16711680);
            } else if (this.startIndex == 2) {
                this.world.enemies.flash(0xFFFFFF);
            } else if (this.startIndex == 3) {
                this.world.enemies.flashing = false;
            } else if (this.startIndex == this.frameTable[this.state].length - 3) {
                this.world.enemies.flash(0xFF0000);
            } else if (this.startIndex == this.frameTable[this.state].length - 2) {
                this.world.enemies.flash(0xFFFFFF);
            } else if (this.startIndex >= this.frameTable[this.state].length - 1) {
                // The release applies hit reaction 4, pushes the enemy 10 away and clears its
                // target and charging, but only if the enemy still has its second box. The flash
                // stops either way.
                if (sprite.hasSecond) {
                    ResourceLocator.applyHitReaction(sprite, 4);
                    this.world.battle.pushApart(sprite, this, 10);
                    sprite.targetIndex = -1;
                    sprite.isCharging = false;
                }

                this.world.enemies.flashing = false;
            }

            break;
        }

        // An enemy hit by attack 18 gets targetIndex 18 in onSpriteHit. It is held until the
        // actor's animation reaches its last frame, then knocked back as in the release above.
        if (sprite.isCharging) {
            switch (sprite.targetIndex) {
            case 18:
                if (this.startIndex >= this.frameTable[this.state].length - 1) {
                    ResourceLocator.applyHitReaction(sprite, 4);
                    this.world.battle.pushApart(sprite, this, 10);
                    sprite.targetIndex = -1;
                    sprite.isCharging = false;
                }
                break;
            }
        }

    }

    /**
     * Resolves a hit of the current attack against the given enemy.
     *
     * @param sprite sprite
     */
    public final void onSpriteHit(Enemy sprite) {
        
        // While isBlocking is set, the enemy's hitRegistered is cleared first, so continued
        // overlap can count as a new hit. Attacks 1, 14, 18, 20 and 21 set isBlocking again after
        // each hit, which keeps them hitting.
        if (this.isBlocking) {
            sprite.hitRegistered = false;
        }

        // A hit needs the actor's first box, the enemy's second box, enemy airTime of at least 6,
        // the two rectangles intersecting, and no hit already registered on that enemy.
        if (this.hasFirst && sprite.hasSecond && sprite.airTime >= 6 && GameUtil.intersects(this.firstLeft, this.firstTop, this.firstRight, this.firstBottom, sprite.secondLeft, sprite.secondTop, sprite.secondRight, sprite.secondBottom) && !sprite.hitRegistered) {
            if (sprite.kind == 4 && sprite.variant == 0) {
                sprite.changeState((byte) 15, false, true);
            }

            // The actor is drawn above the enemy, the battle focuses on the enemy's timer value,
            // and the enemy's body is reset.
            this.drawPriority = 1;
            sprite.drawPriority = 0;
            this.world.battle.focusIndex = sprite.timer;
            sprite.body.reset();

            // Only the first registered hit of a move advances the combo. comboStep rises while it
            // is below comboCount and sets isLooping. At comboCount it returns to 0 and chaining
            // stops. With comboCount 2, hits take the step 0 to 1 to 2, and the next one resets
            // it.
            if (!this.hitLanded) {
                
                if (this.canChain) {
                    if (this.comboStep < this.comboCount) {
                        this.comboStep++;
                        this.isLooping = true;
                    } else {
                        this.comboStep = 0;
                        this.canChain = false;
                    }
                }

                this.hitLanded = true;
            }
            
            // Attacks other than 1, 18 and 21 drop isBlocking here. Cases 14 and 20 below set it
            // again.
            if (this.hitStun != 1 && this.hitStun != 18 && this.hitStun != 21) {
                this.isBlocking = false;
            }

            sprite.hitRegistered = true;

            // An enemy in state 15 or 16 that is kind 7 or above, or kind 4 variant 0, clashes
            // through holdClash instead of taking the hit, unless the attack is 19. A kind 4 enemy
            // is turned opposite to the actor, and attack 14 keeps hitting it and clears its
            // spawnFlag.
            if ((sprite.state == 15 || sprite.state == 16) && this.hitStun != 19 && (sprite.kind >= 7 || sprite.kind == 4 && sprite.variant == 0)) {
                if (sprite.kind == 4) {
                    sprite.mirrored = !this.mirrored;

                    if (this.hitStun == 14) {
                        this.isBlocking = true;
                        sprite.hitRegistered = false;
                        sprite.spawnFlag = 0;
                    }
                }

                this.world.battle.holdClash(this, sprite, true, 0, 0, 0, 0, sprite);
            } else {
                // The enemy is turned to face the actor. It is marked charging with targetIndex
                // set to the attack kind, which onSpriteTick reads later.
                if (this.mirrored) {
                    sprite.mirrored = false;
                } else {
                    sprite.mirrored = true;
                }

                sprite.isCharging = true;
                sprite.targetIndex = this.hitStun;

                // A grounded kind 4 enemy at or below half energy drops item 5. With energy 100
                // that means health <= 50. The drop appears 20 px behind its facing and 36 px
                // above it.
                if (sprite.kind == 4 && sprite.variant == 0 && sprite.health <= sprite.maxHealth / 2) {
                    sprite.handleEvent(sprite);
                    sprite.handleHit(sprite);
                    sprite.applyPhysics((byte) 5, sprite.mirrored, sprite.originX + (sprite.mirrored ? -20 : 20), sprite.originY - 36, sprite.jumpVelocity, false);
                }

                if (sprite.physics != null) {
                    UnitPool middleware = sprite.physics;

                    // Each unit in the enemy's pool with a non-zero state and index -1 is stopped,
                    // disabled and rewound to frame 0.
                    for (int index = 0; index < middleware.units.length; index++) {
                        if (middleware.units[index].state != 0 && middleware.units[index].index == -1) {
                            middleware.units[index].isGrounded = false;
                            middleware.units[index].enabled = false;
                            middleware.units[index].startIndex = 0;
                        }
                    }
                }

                switch (sprite.targetIndex) {
                // Attack 0: an enemy that is jumping or has positive jumpVelocity goes to state 6
                // with startMove(18, 5, -6). A grounded enemy plays its hurt state and is pushed 5
                // away.
                case 0:
                    this.world.battle.resolveHit(this, sprite);

                    if (sprite.isJumping || sprite.jumpVelocity > 0) {
                        sprite.changeState((byte) 6, false, true);
                        sprite.startMove(18, 5, -6);
                    } else {
                        ResourceLocator.playHurtState(sprite);
                        this.world.battle.pushApart(sprite, this, 5);
                    }

                    break;
                // Attack 1 follows the same split as attack 0 with a shorter move, 6 instead of
                // 18, and a push of 3. It adds shake 1 and keeps hitting through isBlocking.
                case 1:
                    this.world.enemies.shakeStrength = 1;
                    this.isBlocking = true;
                    sprite.hitRegistered = false;
                    this.world.battle.resolveHit(this, sprite);

                    if (sprite.isJumping || sprite.jumpVelocity > 0) {
                        sprite.changeState((byte) 6, false, true);
                        sprite.startMove(6, 5, -6);
                    } else {
                        ResourceLocator.playHurtState(sprite);
                        this.world.battle.pushApart(sprite, this, 3);
                    }

                    break;
                // Attack 2 uses the stronger shake 2, then hit reaction 4 and a push of 14, the
                // longest in this switch.
                case 2:
                    this.world.enemies.shakeStrength = 2;
                    this.world.battle.resolveHit(this, sprite);
                    ResourceLocator.applyHitReaction(sprite, 4);
                    this.world.battle.pushApart(sprite, this, 14);
                    break;
                // Attack 14 keeps hitting and plays the hurt state without pushing the enemy.
                case 14:
                    this.world.enemies.shakeStrength = 1;
                    this.isBlocking = true;
                    sprite.hitRegistered = false;
                    this.world.battle.resolveHit(this, sprite);
                    ResourceLocator.playHurtState(sprite);
                    break;
                // Attack 18 has the same effects as attack 1 except for shake 2. The enemy stays
                // charging with target 18, so onSpriteTick knocks it back when the animation ends.
                case 18:
                    this.world.enemies.shakeStrength = 2;
                    this.isBlocking = true;
                    sprite.hitRegistered = false;
                    this.world.battle.resolveHit(this, sprite);

                    if (sprite.isJumping || sprite.jumpVelocity > 0) {
                        sprite.changeState((byte) 6, false, true);
                        sprite.startMove(6, 5, -6);
                    } else {
                        ResourceLocator.playHurtState(sprite);
                        this.world.battle.pushApart(sprite, this, 3);
                    }
                    break;
                // Attack 19 clears the actor's boxes and stun, then sets hitStun to 20, which
                // starts the flash sequence in onSpriteTick. It places the enemy against the edge
                // with 36 and 30, and the actor enters state 30.
                case 19:
                    this.world.enemies.shakeStrength = 2;
                    this.hasSecond = false;
                    this.hasFirst = false;
                    this.isStunned = false;
                    this.hitStun = 20;
                    this.world.battle.placeAgainstEdge(this, sprite, 36, 30);
                    changeState((byte) 30, true, false);
                    this.world.battle.resolveHit(this, sprite);
                    ResourceLocator.playHurtState(sprite);
                    break;
                // Attack 20 clears the actor's second box, keeps hitting and pushes the enemy 3
                // away.
                case 20:
                    this.world.enemies.shakeStrength = 1;
                    this.hasSecond = false;
                    this.isBlocking = true;
                    sprite.hitRegistered = false;
                    this.world.battle.resolveHit(this, sprite);
                    ResourceLocator.playHurtState(sprite);
                    this.world.battle.pushApart(sprite, this, 3);
                    break;
                // Attack 21 clears the stun on both sides and keeps hitting. It launches the enemy
                // with startMove(20, 5, -1) unless the enemy has hit its target, and always pushes
                // it 2 away.
                case 21:
                    this.world.enemies.shakeStrength = 1;
                    this.hasSecond = false;
                    sprite.isStunned = false;
                    this.isStunned = false;
                    this.isBlocking = true;
                    sprite.hitRegistered = false;
                    this.world.battle.resolveHit(this, sprite);

                    if (!sprite.hasHitTarget) {
                        sprite.changeState((byte) 6, false, true);
                        sprite.startMove(20, 5, -1);
                    }

                    this.world.battle.pushApart(sprite, this, 2);
                    break;
                }
            }
        }
    }

    /**
     * Updates the camera origin.
     */
    final void updateCamera() {
        
        // The view's x is set 88 px left of the actor, and y is always 0. With originX 50, for
        // example, it moves to -38.
        this.world.canvas.moveTo(this.originX - 88, 0);
    }

    /**
     * Loads move and effect data profiles.
     *
     * @param profile layout index
     */
    final void loadLayout(int profile) {
        
        // Profile 0 uses the A tables with animationTable[0] and frameIndexTable[0], which both
        // have 25 rows for states 0 to 24. Any other value uses the B tables and the 36-row second
        // entries for states 0 to 35.
        if (profile == 0) {
            this.cells = this.motionDataA;
            this.frames = this.effectDataA;
            this.frameTable = this.animationTable[0];
            this.stateParams = this.frameIndexTable[0];
        } else {
            this.cells = this.motionDataB;
            this.frames = this.effectDataB;
            this.frameTable = this.animationTable[1];
            this.stateParams = this.frameIndexTable[1];
        }
    }

    /**
     * Loads hitbox frames.
     *
     * @param level stage level
     */
    final void loadHitboxes(int level) {
        
        // There are eight profiles, one per stage, and stages 7 and above share the last. Profiles
        // 0 and 1 have 6 rows, profiles 2 to 4 have 8 and profiles 5 to 7 have 9, each row holding
        // five values or none. The second values used are 0, 1, 2, 14, 18, 19 and 21, the same
        // numbers onSpriteHit switches on. A negative level throws ArrayIndexOutOfBoundsException.
        short[][][] profileTable = new short[][][] { new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 140, 2, 3, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[0], new short[] { 100, 14, 0, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 140, 2, 3, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[0], new short[] { 100, 14, 0, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 70, 0, 0, -1, 0 }, new short[] { 130, 0, 0, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[0], new short[] { 100, 14, 0, -1, 0 }, new short[0], new short[] { 140, 2, 3, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 70, 0, 0, -1, 0 }, new short[] { 100, 1, 3, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 120, 21, 3, -1, 1 }, new short[] { 100, 14, 0, -1, 0 }, new short[0], new short[] { 140, 18, 3, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 60, 1, 3, -1, 0 }, new short[] { 130, 2, 6, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 120, 21, 3, -1, 1 }, new short[] { 100, 14, 0, -1, 0 }, new short[] { 70, 19, 1, -1, 1 }, new short[] { 140, 18, 3, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 70, 0, 0, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 120, 21, 3, -1, 1 }, new short[] { 100, 14, 0, -1, 0 }, new short[] { 70, 19, 1, -1, 1 }, new short[] { 130, 2, 6, -1, 0 }, new short[] { 140, 2, 3, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 70, 0, 0, -1, 0 }, new short[] { 100, 1, 3, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 120, 21, 3, -1, 1 }, new short[] { 100, 14, 0, -1, 0 }, new short[] { 70, 19, 1, -1, 1 }, new short[] { 130, 2, 6, -1, 0 }, new short[] { 100, 18, 3, -1, 0 } }, new short[][] { new short[] { 60, 0, 0, -1, 0 }, new short[] { 70, 0, 0, -1, 0 }, new short[] { 100, 1, 3, -1, 0 }, new short[] { 100, 0, 0, -1, 0 }, new short[] { 120, 21, 3, -1, 1 }, new short[] { 100, 14, 0, -1, 0 }, new short[] { 70, 19, 1, -1, 1 }, new short[] { 130, 2, 6, -1, 0 }, new short[] { 80, 18, 6, -1, 0 } } };
        if (level < 7) {
            this.hitboxFrames = profileTable[level];
        } else {
            this.hitboxFrames = profileTable[7];
        }
    }

    /**
     * Loads actor images.
     */
    final void loadImages() {
        
        // Nothing happens until init has allocated the array. Slots 1 and 2 are swapped out for
        // the current chapter and stage, and because init shares this array as images, the entity
        // sees the new pictures.
        if (this.actorImages != null) {
            
            // The old references are dropped before the new images load.
            if (this.actorImages[1] != null) {
                this.actorImages[1] = null;
                this.actorImages[2] = null;
            }

            // Chapter 2 loads 06.png and chapters below 2 load 05.png. From chapter 3 on, the name
            // is "/actors/0/0" plus stageTable[stage][0], so the value 7 gives "/actors/0/07.png".
            if (this.world.chapter < 3) {
                if (this.world.chapter == 2) {
                    this.actorImages[1] = GameUtil.loadImage("/actors/0/06.png");
                } else {
                    this.actorImages[1] = GameUtil.loadImage("/actors/0/05.png");
                }
            } else {
                this.actorImages[1] = GameUtil.loadImage(new StringBuffer().append("/actors/0/0").append(this.world.battle.stageTable[this.world.battle.stage][0]).append(".png").toString());
            }

            // Column 1 of the stage row chooses slot 2. Value 0 loads the plain image, and 1 or 2
            // load it through loadSwappedImage with the matching .date file. Any other value
            // leaves slot 2 null.
            switch (this.world.battle.stageTable[this.world.battle.stage][1]) {
            case 0:
                this.actorImages[2] = GameUtil.loadImage("/actors/0/2.png");
                break;
            case 1:
                this.actorImages[2] = GameUtil.loadSwappedImage("/actors/0/2.png", "/actors/0/1.date", 2164, 32, (byte) 0);
                break;
            case 2:
                this.actorImages[2] = GameUtil.loadSwappedImage("/actors/0/2.png", "/actors/0/2.date", 2164, 32, (byte) 0);
                break;
            }
        }
    }

    /**
     * Loads frame stats.
     *
     * @param level stage level
     */
    final void loadFrameStats(int level) {
        
        // The stats are recalculated first, so the four copies below read fresh values. Indexes 0
        // to 3 of playerStats feed attack, defense, crit rate and max health.
        this.world.battle.recalcPlayerStats();
        ActorScene self = this;
        self.attackPower = this.world.battle.playerStats[0];
        self = this;
        self.defense = this.world.battle.playerStats[1];
        self = this;
        self.critRate = this.world.battle.playerStats[2];
        self = this;
        self.maxHealth = this.world.battle.playerStats[3];
        self = this;
        // maxStamina is the table base plus bonus[3]; it is also the refill value the restore
        // dialog uses for stamina.
        self.maxStamina = (short) (this.world.battle.stageTable[level][7] + this.world.battle.bonusStats[3]);
        self = this;
        // The stage row's column 2 must be 0 to 6. Value 4 picks {13, 14, 13, 32, 17}, which has
        // length 5, so comboCount is 4.
        self.comboCount = (byte) (this.stepSequences[this.world.battle.stageTable[level][2]].length - 1);
        self = this;
        self.recoverFrames = (byte) this.world.battle.stageTable[level][9];
    }

    /**
     * Unloads actor resources.
     */
    final void unload() {
        
        // The loaded images and the four data tables are released only if init has run, and rangeX
        // is cleared with them. collectGarbage is requested in both cases.
        if (this.actorImages != null) {
            for (int index = 0; index < this.actorImages.length; index++) {
                this.actorImages[index] = null;
            }

            this.actorImages = null;
            this.motionDataA = null;
            this.motionDataB = null;
            this.effectDataA = null;
            this.effectDataB = null;
            this.rangeX = 0;
        }

        GameUtil.collectGarbage();
    }

    /**
     * Initializes the scene.
     */
    public final void init() {
        
        // The array must exist before loadImages, which skips when it is null. Init fills slots 0,
        // 3 and 4 itself, and loadImages fills slots 1 and 2.
        this.actorImages = new Image[5];
        // Motion tables are read as 188 or 272 rows of 5 shorts, and effect tables as 22 or 90
        // entries of 4 from paired files. They must be read before loadLayout, which copies these
        // references.
        this.motionDataA = GameUtil.readShortRows(188, 5, "/datas/180.mou");
        this.effectDataA = GameUtil.readPairedShortTable(22, 4, "/datas/180.fl", "/datas/180.frm");
        this.motionDataB = GameUtil.readShortRows(272, 5, "/datas/18.mou");
        this.effectDataB = GameUtil.readPairedShortTable(90, 4, "/datas/18.fl", "/datas/18.frm");
        this.actorImages[0] = GameUtil.loadImage("/actors/0/0.png");
        this.actorImages[3] = GameUtil.loadImage("/actors/0/3.png");
        this.actorImages[4] = GameUtil.loadImage("/actors/0/4.png");
        loadImages();
        Image[] actorImages = this.actorImages;
        ActorScene self = this;
        // images holds the same array object, so later loadImages calls take effect without
        // reassigning it.
        self.images = actorImages;
        loadLayout(this.variant);
        this.enabled = true;
        this.mirrored = true;
        this.kind = 18;
        // The hitbox rows are chosen by the current battle stage, and the entity's hitboxes share
        // the chosen array.
        loadHitboxes(this.world.battle.stage);
        short[][] hitboxes = this.hitboxFrames;
        self = this;
        self.hitboxes = hitboxes;
        loadFrameStats(this.world.battle.stage);
        this.originX = 50;
        // The actor starts at x 50, and its y is 185 less jumpVelocity, so 185 when jumpVelocity
        // is 0.
        this.originY = 185 - this.jumpVelocity;
        GameUtil.collectGarbage();
        // The battle's actor queue is replaced by a new ObjectList(10) holding only this actor,
        // which drops any previous entries.
        this.world.battle.actorQueue = new ObjectList(10);
        this.world.battle.actorQueue.add(this);
    }
}
