/*
 * Runs one fighter's per-frame logic. Other code requests a state with setPendingState, and update
 * accepts the first such request per call, turning it into changeState or startState. It then
 * calls updateFrame to advance animation frames, scripted jumps and position. Afterwards it places
 * originY and spawns landing and guard effects. changeState resets shared flags and picks the
 * first frame from frameTable; when an animation or jump ends, stateParams names the next state.
 * handleDown starts the knockdown once health is used up, and render draws a ground shadow before
 * the entries.
 */
package main;

import javax.microedition.lcdui.Graphics;

import unnamed.Camera;
import unnamed.KeyState;
import unnamed.TileMap;

public class Entity extends TileMap {

    // ---------- 基本角色資訊 ----------
    boolean isGrounded;
    boolean hasHitTarget;             // 是否已攻擊到敵人
    private byte pendingState = -1;   // 下一個待切換的狀態
    private boolean statePending = false; // 本幀是否仍可接受待切換的狀態

    // ---------- 狀態與屬性 ----------
    byte[][][] frameTable;            // 動畫影格表
    /**
     * Each row is read as {next state, first flag, second flag}, with 1 meaning true, and is
     * passed to changeState when that state's animation or jump ends.
     */
    byte[][] stateParams;             // 狀態結束後切換的下一狀態參數
    /**
     * Rows are indexed by subState. startState reads [1] as hitStun, [2] as hitFrame, [3] as
     * effect index (-1 for none) and [4] as the hit-target flag, and applyPhysics passes the whole
     * table on.
     */
    short[][] hitboxes;               // 招式資料
    byte state;                       // 當前角色狀態
    byte previousState;              // 上一幀的狀態
    byte subState;                    // 招式資料索引
    byte groupIndex;
    byte kind;                        // 角色種類
    byte variant;
    short defense;
    short attackPower;
    short maxHealth;
    short critRate;

    // ---------- 控制與狀態 ----------
    short health;
    short maxStamina;
    short stamina;                    // 體力值（影響強攻）
    byte hitStun;
    byte hitFrame;
    private boolean pendingLand;     // 是否剛落地（控制落地特效）
    byte targetIndex;
    boolean hitLanded;
    boolean isCharging;
    boolean hitRegistered;
    byte comboStep;                   // 連段階段
    byte comboCount;
    boolean canChain;                 // 是否可繼續接招
    /**
     * Counts idle updates up to 5 after a combo attack; update ends the combo on the first idle
     * update after it has reached 5.
     */
    private byte idleTicks;           // 待機幀計數

    // ---------- 攻擊與動作 ----------
    boolean isLooping;
    short rangeX;
    byte jumpState;
    byte spawnFlag;
    byte recoverFrames = 10;
    boolean isStunned;
    byte airTime;
    /**
     * Only the first state-20 request starts the charge; later requests just count until
     * changeState to state 0 zeroes this again.
     */
    private byte chargeTicks;        // 狀態 20 觸發次數
    private byte guardTicks;          // 狀態 24/25 觸發次數
    boolean isBlocking;

    boolean isTurning;
    boolean isAirborne;

    int effectX;
    int effectY;
    int effectFrame = 100;

    byte drawPriority;

    // ---------- 游標與狀態控制 ----------
    boolean isMoving;
    boolean defeated;

    GameState world;               // 遊戲主體（管理狀態、場景）
    UnitPool physics;
    EnemyMovement animator;

    int jumpVelocity;   // 離地高度
    int verticalSpeed;  // 垂直速度（正值往上）
    int gravityAccel;   // 每幀垂直速度的減少量
    int horizontalStep; // 每幀的水平位移
    boolean isJumping;
    boolean isScripted;

    /**
     * physics and animator are not set here; applyPhysics, handleEvent and handleHit need them
     * assigned first.
     */
    public Entity(GameState g) {
        world = g;
    }

    public final void applyPhysics(byte kind, boolean origin, int impactDelay, int impactRange, int dir, boolean mirror) {
        // The current subState and attackPower are passed along, so startState must set subState
        // before calling this.
        physics.spawn(kind, origin, hitboxes, impactDelay, impactRange, dir, mirror, attackPower, subState);
    }

    /**
     * 依角色種類載入招式資料（驗證失敗時不載入）。
     *
     * @param hit 各角色種類的招式資料表
     */
    public final void loadHitboxes(short[][][] hit) {
        // While the check fails the previous table is kept, so a kind change made then uses stale
        // hitbox data.
        if (!ResourceLocator.verifyCheckValue3()) {
            // Indexed by kind, so kind has to be set before loading.
            hitboxes = hit[kind];
        }
    }

    public final void handleEvent(Enemy e) {
        this.animator.startAction(e);
    }

    public final void handleHit(Enemy p) {
        this.animator.loadMoveData(p);
    }

    /**
     * update reopens this window once per call, so the first request after that wins and later
     * ones are dropped until the next update. A request made during updateFrame, such as kind 18's
     * combo follow-up, is stored and acted on in the following update, because pendingState was
     * already cleared.
     */
    final void setPendingState(byte next) {
        if (this.statePending) {
            this.pendingState = next;
            this.statePending = false;
        }
    }

    /**
     * 角色狀態切換器。
     * <p>
     * 根據傳入的狀態 ID 進行動畫狀態轉換，並依據該狀態設定對應的旗標與跳躍資料。
     *
     * @param stateId    要切換的角色狀態 ID
     * @param mirrored   寫入 hasFirst 與 isMoving 的旗標
     * @param flag       寫入 hasSecond 的旗標
     */
    final void changeState(byte stateId, boolean mirrored, boolean flag) {
        // Every call first marks the character blocking, applies both flags, clears hitLanded and
        // restarts the animation at frame 0; the cases below adjust this.
        this.isBlocking = true;
        this.hasFirst = mirrored;
        this.isMoving = mirrored;
        this.hasSecond = flag;
        this.hitLanded = false;
        this.startIndex = 0;
        // A looping move keeps its combo step across the state change.
        if (!this.isLooping)
            this.comboStep = 0;
        switch (stateId) {
            case 0:

                // A turn uses up isTurning once and keeps the charge and target; otherwise both
                // are cleared.
                if (!this.isTurning) {
                    this.isCharging = false;
                    this.targetIndex = -1;
                } else
                    this.isTurning = false;

                if (this.kind != 5) {
                    this.hasHitTarget = false;
                }
                this.hitStun = -1;

                this.isJumping = false;
                this.isScripted = false;
                this.jumpVelocity = 0;

                // Zeroing the counters lets update accept the next 20, 24 or 25 request again.
                this.chargeTicks = 0;
                this.guardTicks = 0;
                this.isStunned = true;
                this.state = stateId;
                break;
            case 12: {
                // State 12 overrides the common flags just set, turning all four off, and stops
                // any jump.
                this.isBlocking = false;
                this.hasFirst = false;
                this.isMoving = false;
                this.hasSecond = false;
                this.jumpVelocity = 0;
                this.isJumping = false;
                this.state = stateId;
            }
            break;
            case 26:
                this.isJumping = false;
                this.isScripted = false;
                this.jumpVelocity = 0;
                this.state = stateId;
                break;
            case 19: //開始往上飛的時候
                this.isJumping = true;
                // 上一狀態為 20 時從第 1 幀開始
                if (this.previousState == 20) {
                    this.startIndex = 1;
                    // 上一狀態為 24/25 時垂直速度歸零，並從第 1 幀開始
                } else if (this.previousState == 25 ||
                        this.previousState == 24) {
                    this.verticalSpeed = 0;//垂直速度歸零
                    this.startIndex = 1;
                }
                this.state = stateId;
                break;
            case 25:
            case 24:
                this.state = stateId;
                this.isJumping = false;
                break;
            default:
                this.state = stateId;
                break;
        }
        // frameTable rows are {image index, dx, dy}. A bad state or start index is caught and
        // printed with the kind, state and start index, and index keeps its old value.
        try {
            // 取得該狀態目前的影格
            this.index = this.frameTable[this.state][this.startIndex][0];
        } catch (Exception e) {
            System.out.println(e.toString());
            System.out.println("動作錯誤的精靈ID = " + this.kind);
            System.out.println("錯誤的狀態 = " + this.state);
            System.out.println("loop = " + this.startIndex);
            System.out.println("該動作的長度 = " + this.frameTable[this.state].length);
        }
    }

    /**
     * 角色招式啟動器。
     * <p>
     * 切換到指定狀態，並依招式資料設定命中旗標與參數；
     * 若招式資料指定了特效則產生特效，招式索引 4~6 時另外設定目標座標。
     *
     * @param stateId    要切換的角色狀態 ID
     * @param subStateId 招式資料索引
     */
    private void startState(byte stateId, int subStateId) {
        // 設定主要狀態與動畫資訊
        changeState(stateId, true, true);
        // subState must be set before the hitbox reads below and before applyPhysics, which passes
        // it on.
        this.subState = (byte) subStateId;
        this.hasHitTarget = this.hitboxes[this.subState][4] != 0;
        this.hitStun = (byte) this.hitboxes[this.subState][1];
        this.hitFrame = (byte) this.hitboxes[this.subState][2];
        this.isMoving = true;
        byte shakeIndex;
        // 招式資料指定的特效
        if ((shakeIndex = (byte) this.hitboxes[this.subState][3]) > -1) {
            // The effect's X offset is added when mirrored and subtracted otherwise, and its Y
            // offset is always added; the current height goes in as the dir argument.
            applyPhysics((byte) this.physics.getEffectId(shakeIndex), this.mirrored, this.originX + (this.mirrored ? this.physics.getEffectDelay(shakeIndex) : -this.physics.getEffectDelay(shakeIndex)), this.originY + this.physics.getEffectRange(shakeIndex), this.jumpVelocity, true);
        }
        // 招式索引 4~6
        if (this.subState > 3 && this.subState < 7) {

            // Sub-states 4 to 6 are the ones update uses for states 27, 28 and 29. specialMoves is
            // indexed by kind - 7, so these moves expect kind 7 or higher; each entry gives the X
            // and Y offset of the effect point, with X mirrored as above.
            this.airTime = 0;
            this.world.effectTick = 16;
            this.effectFrame = 0;
            this.world.lockedIndex = -1;

            this.isAirborne = true;
            // 依據資料更新目標座標
            int offsetX1 = (int) this.world.battle.specialMoves[this.kind - 7][this.subState - 4][0];
            this.effectX = this.originX + (this.mirrored ? offsetX1 : -offsetX1);
            int offsetY1 = (int) this.world.battle.specialMoves[this.kind - 7][this.subState - 4][1];
            this.effectY = this.originY + offsetY1;
        }
    }

    /**
     * Each frame updateFrame adds verticalSpeed to the height, then lowers verticalSpeed by
     * gravityAccel, and moves originX by horizontalStep. With (28, 6, 0) the heights run 28, 50,
     * 66, 76, 80, 78, 70, 56, 36, 10, and the eleventh frame reaches -22 and lands.
     */
    final void startMove(int jumpStepX, int momentum, int direction) {
        this.isJumping = true;
        this.isScripted = true;
        this.verticalSpeed = jumpStepX;     // 起跳初始垂直速度
        this.gravityAccel = momentum;   // 每幀垂直速度減少量
        this.horizontalStep = direction;// 每幀水平位移（負值為反方向）
    }

    /**
     * 更新動畫幀資訊與跳躍狀態。
     * <p>
     * 若為跳躍狀態則更新垂直速度與位置；否則依據當前動作長度決定播放進度與後續狀態切換。
     */
    private void updateFrame() {
        // Recorded before any change so that changeState can see the earlier state. A finished
        // non-jump animation switches state and recurses, so the next state shows its first frame
        // in the same tick.
        this.previousState = this.state;
        // --- 若角色正在跳躍狀態，則計算跳躍邏輯 ---
        if (this.isJumping) {
            // 若為單幀動作，則直接設定唯一幀
            if (this.frameTable[this.state].length == 1) {
                // A one-frame state holds that frame for the whole jump instead of ending.
                this.index = this.frameTable[this.state][0][0];
            }
            // 多幀動作播放中
            else if (this.startIndex < this.frameTable[this.state].length) {
                this.index = this.frameTable[this.state][this.startIndex][0];
                this.startIndex++;
            }
            // 動作播放完成後，切換到下一狀態
            else {
                // A finished multi-frame jump animation moves on to the next state, but the jump
                // physics below keep running.
                this.isScripted = false;
                changeState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
            }
            // 更新高度與垂直速度
            this.jumpVelocity += this.verticalSpeed;
            this.verticalSpeed -= this.gravityAccel;
            // 依據朝向進行水平移動
            if (this.mirrored) {
                this.originX += this.horizontalStep;
            } else {
                this.originX -= this.horizontalStep;
            }
            // 若已開始下落，則退出 scripted 狀態
            if (this.verticalSpeed <= -this.gravityAccel && this.isScripted && this.state != 21 && this.state != 19 && this.state != 20 || this.isScripted && this.state == 7) {
                this.isScripted = false;
                changeState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
            }
            // 抵達地面，停止跳躍狀態
            if (this.jumpVelocity <= 0) {
                this.pendingLand = true;
                this.isScripted = false;
                this.jumpVelocity = 0;
                this.isJumping = false;
                changeState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
                return;
            }
        }
        // --- 若非跳躍狀態，則依當前動畫長度進行幀更新 ---
        else if (this.startIndex < this.frameTable[this.state].length) {
            // 若本幀有移動資訊（水平位移與高度變化）
            if (this.frameTable[this.state][this.startIndex].length > 1) {
                // 根據朝向對 X 軸進行位移更新
                if (!this.world.battle.grabbing) {
                    // Frame entries longer than one value carry a move: dx is added when mirrored
                    // and subtracted otherwise, and it is skipped while the battle is grabbing.
                    if (this.mirrored) {
                        this.originX += this.frameTable[this.state][this.startIndex][1];
                    } else {
                        this.originX -= this.frameTable[this.state][this.startIndex][1];
                    }
                }
                // dy changes the height directly, so ground animations can lift or lower the
                // sprite.
                this.jumpVelocity += this.frameTable[this.state][this.startIndex][2];
            }
            // 設定當前顯示幀
            this.index = this.frameTable[this.state][this.startIndex][0];
            // startIndex points at the next frame to show, so startIndex 1 means the first frame
            // was just shown; update's state 22 and 23 effects rely on this.
            this.startIndex++;
        }

        // kind 18 在動畫播放結束時按住特定鍵，可接續下一招
        else if (this.kind == 18) {
            // When kind 18 finishes combo state 13, 14, 17 or 32 with that key held now or before,
            // it queues state 13 for the next update.
            if (KeyState.wasHeld(262176) || KeyState.isHeld(262176)) {
                switch (this.state) {
                    case 13:
                    case 14:
                    case 17:
                    case 32:
                        this.setPendingState((byte) 13);
                        break;
                }
            }
            // 動畫播放完畢，依據狀態參數切換下一狀態
            changeState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
            // 再次呼叫 updateFrame() 實現狀態即時反應
            updateFrame();
        } else {
            // 動畫播放完畢，依據狀態參數切換下一狀態
            changeState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
            // 再次呼叫 updateFrame() 實現狀態即時反應
            updateFrame();
        }
    }

    /**
     * 角色狀態更新方法。
     * <p>
     * 每幀處理待切換的狀態、連段計數、動畫幀、位置與特效。
     */
    public final void update() {
        if (ResourceLocator.verifyCheckValue3()) return; // 驗證失敗則不更新

        // Kinds above 6 get airTime -2 after a state-8 frame, and the increment below turns it
        // into -1 this frame.
        if (this.kind > 6 && this.previousState == 8) {
            this.airTime = -2;
        }

        // 判斷是否連段待機狀態（每招之間若停留過久，連段會中斷）
        if (this.state == 0 || this.state == 1 || this.state == 18 || this.state == 35) {
            // 若尚未達到連段重置條件，則持續推進 idleTicks
            if (this.idleTicks < 5) this.idleTicks++;
                // 超過門檻則重置連段狀態
            else {
                // Example: after a combo attack sets idleTicks to 0, five idle updates raise it to
                // 5 and the sixth clears comboStep and canChain, so a state-13 request handled
                // within those five still continues the combo.
                this.comboStep = 0;
                this.canChain = false;
            }
        }
        // 非連段攻擊狀態時，重置連段狀態
        else if (this.state != 13 && this.state != 14 && this.state != 17 && this.state != 32 && this.state != 33) {
            // Any state other than an idle state or a combo attack ends the combo at once and sets
            // idleTicks to the limit.
            this.idleTicks = 5;
            this.comboStep = 0;
            this.canChain = false;
        }

        // 允許本幀接受一次待切換狀態
        this.statePending = true;

        // 根據 pendingState 執行對應動作邏輯
        switch (this.pendingState) {
            case 0: // 中斷動作
                if (this.state != 0) this.changeState((byte) 0, false, true);
                break;
            case 1: // 待機動作
                if (this.state != 1) this.changeState((byte) 1, false, true);
                break;
            case 18: // 前進
                if (this.state != 18) this.changeState((byte) 18, false, true);
                break;
            case 13: { // 攻擊連動
                // comboStep picks the stage. Kind 18 takes its first three states from the
                // player's stepSequences row for the current stage, and stages 3 and 4 use that
                // row for every kind, with sub-states 7 and 8. Whatever the step, idleTicks,
                // canChain and isLooping are reset afterwards.
                switch (this.comboStep) {
                    case 0:
                        if (this.kind != 18)
                            this.startState((byte) 13, 0);
                            // kind 18 讀取技能設定對應動作
                        else
                            this.startState(this.world.battle.player.stepSequences[this.world.battle.stageTable[this.world.battle.stage][2]][0], 0);
                        break;
                    case 1:
                        if (this.kind != 18)
                            this.startState((byte) 14, 1);
                        else
                            this.startState(this.world.battle.player.stepSequences[this.world.battle.stageTable[this.world.battle.stage][2]][1], 1);
                        break;
                    case 2:
                        if (this.kind != 18)
                            this.startState((byte) 17, 2);
                        else
                            this.startState(this.world.battle.player.stepSequences[this.world.battle.stageTable[this.world.battle.stage][2]][2], 2);
                        break;
                    case 3:
                        this.startState(this.world.battle.player.stepSequences[this.world.battle.stageTable[this.world.battle.stage][2]][3], 7);
                        break;
                    case 4:
                        this.startState(this.world.battle.player.stepSequences[this.world.battle.stageTable[this.world.battle.stage][2]][4], 8);
                        break;
                }
                // 重設連段待機計數器與狀態
                this.idleTicks = 0;
                this.canChain = true;
                this.isLooping = false;
            }
            break;
            case 14:
                // Kind 3 enters state 14 without hitbox data; other kinds start it with sub-state
                // 1.
                if (this.kind == 3) {
                    this.changeState((byte) 14, false, true);
                } else {
                    this.startState((byte) 14, 1);
                }
                break;
            case 15: // 下攻
                // Kinds 0 and 1 enter state 15 with the second flag off.
                if (this.kind == 0 || this.kind == 1) {
                    this.changeState((byte) 15, false, false);
                } else {
                    this.changeState((byte) 15, false, true);
                }
                break;
            case 17:
                this.startState((byte) 17, 2);
                break;
            case 19: // 起跳
                // startMove comes first, so changeState(19) keeps this speed unless the previous
                // state was 24 or 25, which zeroes it. The effect spawns at ground level 185.
                this.startMove(28, 6, 0);
                this.changeState((byte) 19, false, true);
                this.world.battle.spawnEffect((byte) 8, this.originX, 185, this.mirrored);
                break;
            case 20:
                // 使用 chargeTicks 避免重複觸發
                if (this.chargeTicks < 1) {
                    this.startState((byte) 20, 3);
                }
                this.chargeTicks++;
                break;
            case 22: // 地面防禦
                this.changeState((byte) 22, false, true);
                break;
            case 23: // 空中防禦
                this.changeState((byte) 23, false, true);
                break;
            case 24:
                // 24 and 25 share guardTicks, so once either has started, neither restarts until
                // state 0 clears the counter.
                if (this.guardTicks < 1) {
                    this.changeState((byte) 24, false, true);
                }
                this.guardTicks++;
                break;
            case 25:
                if (this.guardTicks < 1) {
                    this.changeState((byte) 25, false, true);
                }
                this.guardTicks++;
                break;
            case 27: // 強力攻擊 1
                // 關卡大於 2 時消耗體力
                if (this.world.stage > 2) {
                    // This cost applies only when world.stage is above 2, and no balance check
                    // happens here; ActionRules.executeAction checks stamina for kinds 7 to 11
                    // before asking for 27 to 29.
                    this.stamina -= 60;
                }
                this.startState((byte) 27, 4);
                break;
            case 28: // 強力攻擊 2
                // 關卡大於 2 時消耗體力
                if (this.world.stage > 2) {
                    this.stamina -= 60;
                }
                this.startState((byte) 28, 5);
                break;
            case 29: // 範圍攻擊
                // 消耗體力
                this.stamina -= 100;

                this.startState((byte) 29, 6);

                break;
            case 35: // 向前起跳
                // This is the same jump as 19 with a step of 8 per frame. updateFrame adds the
                // step when mirrored and subtracts it otherwise, so 36's -8 goes the opposite way.
                this.startMove(28, 6, 8);
                this.changeState((byte) 19, false, true);
                this.world.battle.spawnEffect((byte) 8, this.originX, 185, this.mirrored);
                break;
            case 36: // 向後起跳
                this.startMove(28, 6, -8);
                this.changeState((byte) 19, false, true);
                this.world.battle.spawnEffect((byte) 8, this.originX, 185, this.mirrored);
                break;
            case 37:
                // Request 37 maps to state 35, which counts as idle for combo timing.
                if (this.state != 35)
                    this.changeState((byte) 35, false, true);
                break;
        }
        // Clearing here consumes the request; anything queued later in this update waits for the
        // next one.
        this.pendingState = -1;

        // airTime counts up and stops at 6.
        if (this.airTime < 6) this.airTime++;

        // The animation and position step runs before the height becomes originY and before the
        // landing and guard effects, so those use this frame's values.
        updateFrame();   // 更新幀與動畫播放

        updateFirst();
        updateSecond();

        if (this.world.screenState == 8 ||this.world.screenState == 3) {
            // Ground level is Y = 185; the height above it is subtracted only on screens 3 and 8.
            this.originY = 185 - this.jumpVelocity;
        }

        // 若剛落地，則生成落塵特效
        if (this.pendingLand && this.kind != 3) {
            // pendingLand comes from updateFrame's landing branch; kind 3 never spawns this dust.
            this.world.battle.spawnDoubleEffect(this.originX, this.originY + 4);
            this.pendingLand = false;
        }

        ResourceLocator locator = this.world.battle;
        // kind 3 不產生以下特效
        if (this.kind != 3) {
            // 狀態 22 第 1 幀時產生特效（面向前方）
            if (this.kind != 3 && this.state == 22 && this.startIndex == 1 ) {
                // Since startIndex 1 means the first guard frame was just shown, each effect fires
                // once on entry: for 22 at -25 when mirrored and +25 otherwise, and for 23 on the
                // other side and flipped.
                locator.spawnEffect((byte) 8, this.originX + (this.mirrored ? -25 : 25), this.originY, this.mirrored);
            }
            // 狀態 23 第 1 幀時產生特效（面向後方）
            if (this.kind != 3 && this.state == 23 && this.startIndex == 1) {
                locator.spawnEffect((byte) 8, this.originX + (this.mirrored ? 25 : -25), this.originY, !this.mirrored);
            }
            // kind 9 的狀態 22/23 播放到最後一幀時產生落塵
            if (this.kind == 9 && this.startIndex == this.frameTable[this.state].length - 1 && (this.state == 22 || this.state == 23)) {
                // For kind 9 the dust fires when the next-to-last frame has just been shown.
                locator.spawnDoubleEffect(this.originX, this.originY);
            }
        }
    }

    /**
     * 當 health 歸零且不在狀態 10、11、12、5 時，
     * 切換為狀態 10 並以負水平位移起跳，重置多項戰鬥旗標。
     */
    final void handleDown() {
        // The checks against 10, 11, 12 and 5 stop a downed or knocked-back character from being
        // knocked again, and health must be used up.
        if (this.health <= 0 && this.state != 10 && this.state != 11 && this.state != 12 && this.state != 5) {
            // 切換為狀態 10
            this.changeState((byte) 10, false, false);
            // Knockback jump: with (18, 5, -8) the height goes 18, 31, 39, 42, 40, 33, 21, 4 and
            // lands on the ninth frame, while X moves 8 per frame against the mirrored sign.
            this.startMove(18, 5, -8);
            this.hasFirst = false;
            this.hasSecond = false;
            this.hasHitTarget = false;
            this.hitLanded = true;
            this.targetIndex = -1;
            this.hitStun = -1;
            this.defeated = true;
        }
    }

    public final void render(Camera camera) {
        if (this.enabled) {
            if (this.world.screenState == 8 ||this.world.screenState == 3) {
                // 繪製腳下陰影
                if (this.secondVisible) {
                    Graphics g = camera.renderer.graphics;
                    g.setColor(0);
                    int shadowWidth;
                    // The shadow half-width is half the second box's width, less one for every 6
                    // units of height, plus 5, never below 5. A 40-wide box at height 60 gives 20
                    // - 10 + 5 = 15, an ellipse 30 wide and 10 tall at Y 179.
                    if ((shadowWidth = Math.abs(this.secondRight - this.secondLeft) / 2 - (this.jumpVelocity) / 6 + 5) < 5) {
                        shadowWidth = 5;
                    }
                    g.fillArc(camera.toScreenX(this.originX - shadowWidth), camera.toScreenY(179), shadowWidth << 1, 10, 0, 360);
                }
            }
            // drawEntries runs after the shadow, and on every screen while enabled.
            drawEntries(camera);
        }
    }
}
