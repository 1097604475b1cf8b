/*
 * Chooses enemy fight actions from data tables. loadTables keeps one condition table and one
 * result table. applyRule matches position and attack type against the conditions, picks a group
 * from the matched result row using roll, and requests the group's first action on the enemy.
 * currentAction and currentGroup hold the queued sequence, and advanceAction shifts it forward.
 * decideAction adds random reactions while active is set, and reset empties both arrays and clears
 * active.
 */
package main;

import unnamed.GameUtil;

/**
 * 戰鬥用的動作規則 Class
 */
public final class ActionRules {
    /**
     * 規則套用後重設為 0
     */
    short delay;
    /**
     * 條件表　結構為：X 上限, Y 上限, 攻擊類型..., 結果索引
     */
    short[][] conditions;
    /**
     * 結果表　結構為：門檻, 分組 ID, 門檻, 分組 ID...
     */
    short[][] results;
    /**
     * 每個分組對應的動作序列索引
     */
    private short[][] groupIds = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16},
            {17}, {18}, {7, 8}, {6, 7}, {1, 6}, {3, 6}, {1, 13}, {2, 12}, {1, 14}, {3, 13}, {4, 12}, {3, 14},
            {6, 7, 14}, {15, 6}, {1, 6, 7}, {6, 6}, {6, 7, 8}, {3, 6, 7, 8}, {7, 0, 15}, {15, 0, 7}, {7, 6, 15},
            {15, 6, 7}, {22}};


    /**
     * 發動招數的分組 ID 陣列
     */
    short[] currentGroup = {-1, -1, -1, -1, -1, -1, -1};
    /**
     * 目前待執行的動作序列
     */
    public int[] currentAction = {-1, -1, -1, -1, -1, -1, -1};
    /**
     * 各種動作ID
     */
    public int[][] actionSequences = {
            {0},  //中斷動作 0
            {1},  //站立 1
            {18}, //前進 2
            {22}, //防守 3
            {23}, //空中防守 4
            {19}, //跳躍 5
            {13}, //攻擊 A   6
            {14}, //攻擊 S   7
            {17}, //攻擊D     8
            {32}, //弱一:ABC 9
            {33}, //弱二::A   10
            {34}, //弱三:B    11
            {27}, //強一:AB   12
            {28}, //強二            13
            {29}, //強三 	    14
            {15}, //下攻            15
            {31}, //下攻走近         16
            {35}, //投               17
            {36}, //追身AA           18
            {20}, //蓄力              19
            {24}, //地面剽防           20
            {25}, //空中防守            21
            {16}, //音波球             22

    };

    /**
     * Set by applyRule and cleared by reset; decideAction's state reactions run only while it is
     * true.
     */
    private boolean active;

    /**
     * applyRule reads conditions and results directly, so this must run first; each call keeps
     * only the [conditionRow][stageRow] slice of each table.
     */
    public final void loadTables(byte conditionRow, byte stageRow) {
        conditions = GameUtil.readShortTable4D("/condition.thumb")[conditionRow][stageRow];
        results = GameUtil.readShortTable4D("/result.thumb")[conditionRow][stageRow];
    }

    /**
     * 根據攻擊資訊決定是否發動混合攻勢。
     * <p>
     * 此方法會依據傳入的 x/y 位置與攻擊類型，比對條件表（conditions），
     * 找出符合條件的結果分組，進而由 roll 決定實際要執行的組合招式，
     * 並更新目前動作組別與自動動作序列。
     *
     * @param posX       攻擊者 X 座標（比較條件時使用）
     * @param posY       攻擊者 Y 座標（比較條件時使用）
     * @param attackType 攻擊類型
     * @param roll       用來從結果表的門檻中選出分組的數值
     * @param enemy      敵人物件（用來處理攻擊後的動畫與狀態）
     */
    public final void applyRule(int posX, int posY, int attackType, int roll, Enemy enemy) {
        short resultIndex = -1;

        // Rows are checked in order and the labelled break stops at the first match, so an earlier
        // matching row shadows later ones; resultIndex stays -1 when none matches and the method
        // returns.
        search:
        for (int i = 0; i < this.conditions.length; i++) {
            // The X and Y limits are inclusive upper bounds with no lower bound: row {120, 80, 6,
            // 7, 3} matches posX 100, posY 80 and attack type 7, giving result index 3.
            if (posY <= this.conditions[i][1] && posX <= this.conditions[i][0]) {
                for (int j = 2; j <= this.conditions[i].length - 2; j++) {
                    if (this.conditions[i][j] == attackType) {
                        resultIndex = this.conditions[i][this.conditions[i].length - 1];
                        break search;
                    }
                }
            }
        }
        if (-1 == resultIndex)
            return;

        short groupIndex = -1;
        // Each results row is a list of threshold/group pairs, and the extra i++ steps to the next
        // pair. For {30, 5, 70, 19, 100, 2} and roll 50, 70 is the first threshold at or above the
        // roll, giving group 19; a roll above every threshold selects nothing and the method
        // returns.
        for (int i = 0; i < this.results[resultIndex].length; i++) {
            if (this.results[resultIndex][i] >= roll) {
                groupIndex = this.results[resultIndex][i + 1];
                break;
            }
            i++;
        }

        if (-1 == groupIndex)
            return;

        // Only as many slots as the group has are copied, so later currentGroup slots keep earlier
        // values unless reset ran.
        for (int i = 0; i < this.groupIds[groupIndex].length; i++) {
            this.currentGroup[i] = this.groupIds[groupIndex][i];
        }

        try {
            // Only the first group entry is acted on: its one-element actionSequences row
            // overwrites currentAction[0] alone. Exceptions are swallowed, so delay and active are
            // still set if this fails.
            executeAction(this.actionSequences[this.currentGroup[0]], enemy);
        } catch (Exception e) {
        }

        this.delay = 0;
        this.active = true;
    }

    /**
     * 推進一階段攻擊鏈的動作。
     * <p>
     * 每次呼叫會將目前的 currentAction 往前移一格，
     * 並呼叫 executeAction() 執行下一階段的動作。
     *
     * @param enemy 敵人物件（實際執行動作時會用到）
     */
    public final void advanceAction(Enemy enemy) {
        // Slot 0 is dropped and the rest move down; the last slot keeps its value, so a sequence
        // padded with -1 ends in repeated state-0 requests.
        for (int i = 0; i < this.currentAction.length - 1; i++) {
            this.currentAction[i] = this.currentAction[i + 1];
        }
        try {
            // currentAction is copied onto itself, so the only effect is the state request for the
            // new slot 0.
            executeAction(this.currentAction, enemy);
        } catch (Exception e) {
        }
    }

    /**
     * 執行指定動作組並驅動敵人動作。
     *
     * @param actionIds 要執行的動作 ID 陣列
     * @param enemy     敵人物件（實際播放動畫與行為）
     */
    public final void playAction(int[] actionIds, Enemy enemy) {
        executeAction(actionIds, enemy);
    }

    /**
     * 執行指定的動作組合，依照動作內容設置敵人下一個狀態。
     *
     * <p>此方法會將傳入的動作陣列填入 currentAction，
     * 並根據第一個動作編號決定敵人的下一個狀態。</p>
     *
     * <p>特別處理：當敵人 kind 為 7~11 且發動下列動作時，
     * 若體力足夠可進行該招式，否則改為其他招式：</p>
     * <ul>
     *   <li>27：需 stamina 60</li>
     *   <li>28：需 stamina 60</li>
     *   <li>29：需 stamina 100</li>
     * </ul>
     *
     * <p>若體力不足，kind == 8 改為 14，其他改為 13。
     * 若動作編號小於 0，則切換為狀態 0。</p>
     *
     * @param actions 要執行的動作編號陣列，第一個為主動作
     * @param enemy   敵人物件，負責處理動畫與狀態轉換
     */
    private void executeAction(int[] actions, Enemy enemy) {
        // Only actions.length slots are written from the start; an array longer than seven makes
        // arraycopy throw.
        System.arraycopy(actions, 0, this.currentAction, 0, actions.length);
        // 有待執行的動作
        if (this.currentAction[0] > -1) {
            // For example, kind 9 with 80 stamina is sent to 13 when asking for 29, but keeps 27
            // when asking for 27; other IDs, and kinds outside 7 to 11, pass straight through.
            if (enemy.kind > 6 && enemy.kind < 12) {
                if (this.currentAction[0] == 27 && enemy.stamina >= 60 ||
                        this.currentAction[0] == 28 && enemy.stamina >= 60 ||
                        this.currentAction[0] == 29 && enemy.stamina >= 100) {
                    enemy.setPendingState((byte) this.currentAction[0]);
                } else if (this.currentAction[0] == 27 && enemy.stamina < 60 ||
                        this.currentAction[0] == 28 && enemy.stamina < 60 ||
                        this.currentAction[0] == 29 && enemy.stamina < 100) {
                    if (enemy.kind == 8)
                        enemy.setPendingState((byte) 14);
                    else
                        enemy.setPendingState((byte) 13);
                } else
                    enemy.setPendingState((byte) this.currentAction[0]);
            } else
                enemy.setPendingState((byte) this.currentAction[0]);
        } else
            // 沒有動作
            enemy.setPendingState((byte) 0);
    }

    final void decideAction(ActorScene p, Enemy enemy) {
        // This reaction runs whether or not a rule is active, for kinds above 6 except 11 within
        // 150 pixels after a state-9 frame; its 27 and 28 requests skip the stamina check that
        // executeAction does.
        if (enemy.previousState == 9 && enemy.kind > 6
                && enemy.kind != 11 && Math.abs(p.originX - enemy.originX) < 150) {
            // 70機率
            if (GameUtil.randomBelow(100) < 70) {
                if (GameUtil.randomBelow(100) < 50)
                    enemy.setPendingState((byte) 27);
                else
                    enemy.setPendingState((byte) 28);
            } else
                enemy.setPendingState((byte) 15);
        }

        // Each reaction calls reset first, clearing active and the queued sequence before a single
        // new action is requested.
        if (this.active) {
            switch (enemy.state) {
                case 1:
                    if (Math.abs(p.originX - enemy.originX) < 100 && enemy.kind >= 7) {
                        this.reset();
                        this.executeAction(new int[]{0, -1, -1, -1, -1, -1, -1}, enemy);
                    }
                    break;
                case 19: {
                    // A first draw below 50 triggers a reaction. The second draw chooses 24 up to
                    // 30, 25 up to 60, and otherwise 20; kind 9 always gets 20 because both
                    // earlier branches exclude it.
                    if (GameUtil.randomBelow(100) < 50) {
                        this.reset();
                        int action;
                        if ((action = GameUtil.randomBelow(100)) <= 30 && enemy.kind != 9) {
                            // 30機率
                            this.executeAction(new int[]{24, -1, -1, -1, -1, -1, -1}, enemy);
                        } else if (action <= 60 && enemy.kind != 9) {
                            // 30機率
                            this.executeAction(new int[]{25, -1, -1, -1, -1, -1, -1}, enemy);
                        } else
                            // 其餘機率
                            this.executeAction(new int[]{20, -1, -1, -1, -1, -1, -1}, enemy);
                    }
                }
                break;
            }
        }
    }

    /**
     * -1 marks an empty slot; executeAction turns a negative first slot into state 0.
     */
    final void reset() {
        this.active = false;

        for (int i = 0; i < this.currentAction.length; i++) {
            this.currentAction[i] = -1;
        }

        for (int i = 0; i < this.currentGroup.length; i++) {
            this.currentGroup[i] = -1;
        }
    }
}
