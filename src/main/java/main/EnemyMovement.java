/*
 * Supplies per-kind animation and decision data to Enemy objects. startAction installs a frame
 * table and, for kind 2, a single hitbox row, then marks the enemy as turning and moves it into
 * its next state. loadMoveData points the enemy's body at condition and result rows, using fixed
 * slots for kind 2 and direction for other kinds. Tables are handed over by reference, so enemies
 * given the same slot share one array, and a write through one changes it for all.
 */
package main;

public final class EnemyMovement
{

  // Frame tables per enemy kind: index 0 is used for kind 2, index 1 for kind 4.
  private byte[][][][] actionTable =
  {
    {
      {
        { 2 },
        { 2 },
        { 2 },
        { 2 },
        { 2 },
        { 3 },
        { 3 },
        { 3 },
        { 3 }
      },
      {
        { 7, 3, 0 },
        { 7, 3, 0 },
        { 7, 3, 0 },
        { 8, 3, 0 },
        { 8, 3, 0 },
        { 9, 3, 0 },
        { 9, 3, 0 },
        { 9, 3, 0 },
        { 8, 3, 0 },
        { 8, 3, 0 }
      },
      new byte[0][],
      {
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 }
      },
      {
        { 11 },
        { 11 },
        { 11 },
        { 11 },
        { 11 }
      },
      {
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 11 },
        { 11 },
        { 11 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 10 },
        { 11 },
        { 11 },
        { 11 },
        { 11 }
      },
      {
        { 11 }
      },
      {
        { 12 }
      },
      {
        { 13 },
        { 13, -3, -2 },
        { 13, 0, 2 },
        { 13, -2, -1 },
        { 13, 0, 1 },
        { 13 }
      },
      {
        { 14 }
      },
      {
        { 11 }
      },
      {
        { 12 }
      },
      {
        { 13 }
      },
      {
        { 15 },
        { 15 },
        { 15 },
        { 15 },
        { 15 },
        { 15 },
        { 15 },
        { 16 },
        { 17 },
        { 18 },
        { 18 },
        { 18 },
        { 18 }
      }
    },
    {
      {
        { 17 },
        { 17 },
        { 17 },
        { 18 },
        { 18 },
        { 18 },
        { 19 },
        { 19 },
        { 19 },
        { 20 },
        { 20 },
        { 20 }
      },
      {
        { 21, 8, 0 },
        { 21, 8, 0 },
        { 22, 8, 0 },
        { 22, 8, 0 },
        { 22, 8, 0 },
        { 23, 8, 0 },
        { 23, 8, 0 },
        { 24, 8, 0 },
        { 24, 8, 0 },
        { 24, 8, 0 }
      },
      new byte[0][],
      {
        { 25 },
        { 25 },
        { 25 },
        { 25 },
        { 25 }
      },
      {
        { 26 },
        { 26 },
        { 26 },
        { 26 },
        { 26 }
      },
      new byte[0][],
      {
        { 26 }
      },
      {
        { 27 }
      },
      {
        { 28, -3, 3 },
        { 28, 0, -3 },
        { 28, -2, 1 },
        { 28, 0, -1 },
        { 28 },
        { 28 },
        { 28 }
      },
      {
        { 20 }
      },
      {
        { 26 }
      },
      {
        { 27 }
      },
      {
        { 28 }
      },
      {
        { 29 },
        { 29 },
        { 29 },
        { 29 },
        { 30 },
        { 31 },
        { 32 },
        { 32 }
      },
      new byte[0][],
      {
        { 26 }
      },
      {
        { 26 }
      }
    }
  };
  // Condition tables, chosen by enemy kind and direction in loadMoveData.
  private short[][][][] spriteOffsets =
  {
    {
      {
        { 130, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 13, 14, 17, 27, 28, 29, 32, 33, 34, 15,
          16, 18, 19, 21, 22, 23, 24, 25, 30, 35, 36, 1 },
        { 130, 300, 31, 2 },
        {
          500, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15, 16, 17, 18, 19, 20, 21,
          22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 0 },
        { 500, 300, 27, 28, 29, 1 }
      }
    },
    {
      {
        { 130, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 15, 16, 18, 19, 21, 22, 23, 24, 25,
          30, 35, 36, 1 },
        { 130, 300, 31, 2 },
        { 130, 300, 13, 14, 17, 27, 28, 29, 32, 33, 34, 3 },
        {
          500, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15, 16, 17, 18, 19, 20, 21,
          22, 23, 24, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 0 }
      },
      {
        { 130, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 15, 16, 18, 19, 21, 22, 23, 24, 25,
          30, 35, 36, 1 },
        { 130, 300, 31, 2 },
        { 130, 300, 13, 14, 17, 27, 28, 29, 32, 33, 34, 3 },
        {
          500, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15, 16, 17, 18, 19, 20, 21,
          22, 23, 24, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 0 }
      },
      {
        { 130, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 15, 16, 18, 19, 21, 22, 23, 24, 25,
          30, 35, 36, 1 },
        { 130, 300, 31, 2 },
        { 130, 300, 13, 14, 17, 27, 28, 29, 32, 33, 34, 3 },
        {
          500, 300, 0, 1, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15, 16, 17, 18, 19, 20, 21,
          22, 23, 24, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 0 }
      }
    }
  };
  /**
   * Result rows for body.results, indexed like spriteOffsets: slot 0 for kind 2, slot 1 by
   * direction. Each row is a flat list of pairs whose first values rise, so { 30, 0, 80, 6 } holds
   * (30, 0) and (80, 6).
   */
  private short[][][][] moveTable =
  {
    {
      {
        { 10, 1, 20, 21, 30, 1, 40, 0, 50, 1, 60, 21, 70, 1, 80, 0, 100, 1 },
        { 10, 0, 20, 1, 30, 0, 40, 21, 50, 0, 60, 1, 70, 21, 80, 6, 90, 21, 100, 6 },
        { 30, 0, 80, 6 }
      }
    },
    {
      {
        { 60, 1, 90, 21, 100, 0 },
        { 40, 0, 70, 6, 80, 21, 100, 1 },
        { 30, 0, 70, 6, 100, 21 },
        { 50, 0, 75, 6, 100, 32 }
      },
      {
        { 60, 1, 90, 21, 100, 0 },
        { 30, 0, 50, 6, 70, 32, 80, 21, 100, 1 },
        { 20, 0, 45, 6, 70, 32, 100, 21 },
        { 50, 0, 75, 6, 100, 32 }
      },
      {
        { 60, 1, 90, 21, 100, 0 },
        { 20, 0, 40, 6, 65, 32, 80, 21, 100, 1 },
        { 20, 0, 45, 6, 70, 32, 100, 21 },
        { 40, 0, 70, 6, 100, 32 }
      }
    }
  };

  public final void loadMoveData(Enemy enemy)
  {
    // Kind 2 ignores direction and always gets slot 0. Any other kind indexes slot 1 by direction,
    // including kinds without a frame table here, so a direction outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    if (enemy.kind == 2)
    {
      enemy.body.conditions = spriteOffsets[0][0];
      enemy.body.results = moveTable[0][0];
      return;
    }
    enemy.body.conditions = spriteOffsets[1][enemy.direction];
    enemy.body.results = moveTable[1][enemy.direction];
  }

  public final void startAction(Enemy enemy)
  {
    enemy.variant = 1;
    // Kind 2 takes actionTable[0], which has 14 states, and kind 4 takes actionTable[1], which has
    // 17. Any other kind keeps whatever frameTable it already had, and kind 4 keeps its existing
    // hitboxes too.
    if (enemy.kind == 2)
    {
      byte[][][] frames = actionTable[0];
      enemy.frameTable = frames;
      // The array literal is built anew on each call, so each kind-2 enemy owns its hitbox row
      // instead of sharing it.
      short[][] hitboxes =
      {
        { 100, 2, 6, -1, 0 }
      };
      enemy.hitboxes = hitboxes;
    }
    else if (enemy.kind == 4)
    {
      byte[][][] frames = actionTable[1];
      enemy.frameTable = frames;
    }
    enemy.isTurning = true;
    // States 15 and 16 go straight to state 0. Any other state follows its stateParams row, read
    // as the next state and two flags, where 1 means true.
    if ((enemy.state != 15) && (enemy.state != 16))
    {
      // An exception from this call, such as a state with no stateParams row, is caught and
      // printed along with the enemy, its kind and state, rather than passed to the caller.
      try
      {
        enemy.changeState(enemy.stateParams[enemy.state][0], enemy.stateParams[enemy.state][1] == 1,
            enemy.stateParams[enemy.state][2] == 1);
      }
      catch (Exception ex)
      {
        System.out.println(ex.toString());
        System.out.println(new StringBuffer().append("enemy = ").append(enemy).toString());
        System.out.println(
            new StringBuffer().append("下一動作數組 = ").append(enemy.stateParams[0][0]).toString());
        System.out.println(
            new StringBuffer().append("敵人報錯的ID = ").append(enemy.kind).append("報錯的狀態 = ")
                .append(enemy.state).toString());
      }
    }
    else
    {
      enemy.changeState((byte) 0, false, true);
    }
  }
}
