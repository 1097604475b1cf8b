/*
 * Keeps a fixed array of Entity slots and drives each one through a per-state frame table, once
 * per tick, checking it against the battle player's box. spawn claims the first slot whose enabled
 * flag is false, fills it with position, facing and hit data, and records it as current. update
 * then advances every slot whose isGrounded flag is set, applying either table offsets or jump
 * physics, and retires the slot when its state's row runs out. Hits on the player are settled
 * through the battle object reached via game. units must hold non-null entities before spawn or
 * update runs.
 */
package main;

import unnamed.GameUtil;

//單位池類：管理遊戲中所有Player單位
public final class UnitPool
{
	// 遊戲中的所有遊戲單位陣列	
	Entity[] units;

	// 每個狀態的逐格資料：{ 畫格, 水平位移, 垂直位移 }，-1 表示不顯示
	private byte[][][] attackTable =
	{
		// 0
		{ { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 22 },
		{ 23, 20, 39 }, { 24, 5, 0 }, { 25, 5, 0 },
		{ 26, 5, 0 }, { 27, 5, 0 }, { 28, 5, 0 }, { 29, 5, 0 },
		{ 24, 5, 0 }, { 25, 5, 0 }, { 32, 5, 0 }, { 27, 5, 0 },
		{ 28, 5, 0 }, { 29, 5, 0 }, { 24, 5, 0 }, { 25, 5, 0 },
		{ 32, 5, 0 }, { 27, 5, 0 }, { 28, 5, 0 }, { 29, 5, 0 },
		{ 24, 5, 0 }, { 31, 5, 0 }, { 26, 5, 0 }, { 33, 5, 0 },
		{ 34, 5, 0 }, { 35 }, { 36 }, { 37 }, { 38 },
		{ 39 }, { 40 } },
		// 1
		{ { 22, 0, 16 }, { 22, 0, 25 }, { 22, 0, 35 },
		{ 35 }, { 36 }, { 37 }, { 38 }, { 39 }, { 40 } },
		// 2
		{ { 35 }, { 36 }, { 37 }, { 38 }, { 39 }, { 40 } },
		// 3 
		{ { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
		{ -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
		{ -1 }, { 44, 20, 0 }, { 44, 20, 0 },
		{ 44, 20, 0 }, { 44, 20, 0 }, { 44, 20, 0 },
		{ 44, 20, 0 }, { 44, 20, 0 }, { 44, 20, 0 },
		{ 44, 20, 0 }, { 44, 20, 0 }, { 44, 20, 0 },
		{ 44, 20, 0 }, { 44, 20, 0 } },
		// 4
		{ { 63, 54, -22 }, { 63, 54, -22 }, { 63, 54, -22 },
		{ 63, 54, -22 }, { 63, 54, -22 } },
		// 5 循環播放，落地後轉為 6
		{ { 33 }, { 33 }, { 34 }, { 34 }, { 35 }, { 35 } },
		// 6
		{ { 37, -3, 3 }, { 37, 0, -3 }, { 37, -2, 1 },
		{ 37, 0, -1 }, { 37 }, { 37 }, { 37 }, { 37 }, { 37 },
		{ 37 }, { 37 }, { 37 }, { 37 }, { 37 } },
		// 7
		{ { -1 }, { -1 }, { 14 }, { 15, 30, 0 }, { 16, 30, 0 }, { 15,
		30, 0 }, { 16, 30, 0 }, { 15, 30, 0 }, { 16, 30, 0 },
		{ 15, 30, 0 }, { 16, 30, 0 } },
		// 8
		{ { -1 }, { -1 }, { -1 }, { -1 }, { 10 }, { 6 },
		{ 7 }, { 8 }, { 11, 20, 20 }, { 12, 20, 20 },
		{ 13, 20, 20 }, { 11, 20, 20 }, { 12, 20, 20 },
		{ 13, 20, 20 }, { 11, 20, 20 }, { 12, 20, 20 },
		{ 13, 20, 20 } },
		// 9
		{ { -1 }, { 17 }, { 18 }, { 19 }, { 20 }, { 21 },
		{ 22 } },
		// 10
		{ { -1 }, { 63, 20, 0 }, { 63, 20, 0 }, { 63, 20, 0 },
		{ 63, 20, 0 }, { 63, 20, 0 }, { 63, 20, 0 },
		{ 63, 20, 0 }, { 63, 20, 0 }, { 63, 20, 0 },
		{ 63, 20, 0 }, { 63, 20, 0 }, { 63, 20, 0 } },
		// 11
		{ { -1 }, { -1 }, { 67, 15, 15 }, { 67, 15, 15 },
		{ 67, 15, 15 }, { 67, 15, 15 }, { 67, 15, 15 },
		{ 67, 15, 15 }, { 67, 15, 15 }, { 67, 15, 15 },
		{ 67, 15, 15 }, { 67, 15, 15 } },
		// 12
		{ { -1 }, { 64, 20, 0 }, { 64, 20, 0 }, { 64, 20, 0 },
		{ 64, 20, 0 }, { 64, 20, 0 }, { 64, 20, 0 },
		{ 64, 20, 0 }, { 64, 20, 0 }, { 64, 20, 0 },
		{ 64, 20, 0 }, { 64, 20, 0 }, { 64, 20, 0 } },
		// 13
		{ { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
		{ 65, 20, 0 }, { 66, 20, 0 }, { 65, 20, 0 }, { 66, 20, 0 },
		{ 65, 20, 0 }, { 66, 20, 0 }, { 65, 20, 0 },
		{ 66, 20, 0 }, { 65, 20, 0 }, { 66, 20, 0 },
		{ 65, 20, 0 }, { 66, 20, 0 } },
		// 14
		{ { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
		{ -1 }, { -1, -30, -120 }, { 0, 20, 20 }, { 1, 20, 20 },
		{ 2, 20, 20 }, { 0, 20, 20 }, { 1, 20, 20 },
		{ 2, 20, 20 }, { 0, 20, 20 }, { 1, 20, 20 },
		{ 2, 20, 20 } },
		{}
	};

	/**
	 * Rows are picked by statID, not by the first column: row 2 holds 3, so getEffectId(2) returns
	 * 3. A statID above 12 or below 0 throws ArrayIndexOutOfBoundsException.
	 */
	private short[][] statTable =
	{
           //EffectId, delayFrame, Range
		
           {0, 92, -36},
           {1, 0, -76},
           {3, 8, -43},
           {4, 31, -73},
           {5, -20, -36},
           {7, 0, -48},
           {8, 12, -168},
           {9, 22, -20},
           {10, 21, -43},
           {11, 13, -24},
           {12, 21, -43},
           {13, 42, -42},
           {14, 20, -17}
	};

	/**
	 * Used only through game.battle.player in update, so it must be set before the first update
	 * call.
	 */
	GameState game;

	// 目前使用中的單位索引
	private int currentIndex;

	public final short getEffectId(byte statID)
	{
		return statTable[statID][0];
	}

	public final int getEffectDelay(byte statID)
	{
		return statTable[statID][1];
	}

	public final int getEffectRange(byte statID)
	{
		return statTable[statID][2];
	}

	//釋放所有 Player 單位資源，設為 null
	public final void releaseAll()
	{
		// A second call finds the array already gone and does nothing; spawn and update both need
		// the array and would fail after this.
		if (units != null)
		{
			for (int i = 0; i < units.length; i++)
			{
				units[i] = null;
			}
			units = null;
			GameUtil.collectGarbage();
		}
	}

	//取得目前使用中的 Player 單位
	public final Entity getCurrent()
	{
		Entity player = null;
		// This returns null when the check fails, so callers must check the result before
		// using it.
		if (ResourceLocator.verifyCheckValue3())
		{
			// Returns null whenever ResourceLocator.verifyCheckValue3() returns true, whatever the
			// slots hold.
			return null;
		}
		// Gives the slot of the latest successful spawn, or slot 0 if none has happened yet;
		// update may already have finished and disabled that entity.
		return units[currentIndex];
	}

	//產生新的 Player 單位並設定狀態、位置、動作等屬性
	public final void spawn(byte heros, boolean mirrored, short[][] hitboxes,
			int x, int y, int jumpVelocity, boolean state, short moveSpeed,
			byte attackType)
	{
		// Takes the first slot whose enabled flag is false; if every slot is enabled, nothing
		// spawns and currentIndex keeps its old value. startIndex is not reset here, so this
		// relies on update having set it to 0 when the slot's last run ended. A state 6 unit that
		// update disabled at steps 6, 10 or 12 also counts as free.
		for (int i = 0; i < units.length; i++)
		{
			if (!units[i].enabled)
			{
				// update tests isGrounded to decide whether a slot is live, so it must be set for
				// the new unit to animate.
				units[i].isGrounded = true;
				units[i].enabled = true;
				units[i].state = heros;
				units[i].mirrored = mirrored;
				units[i].originX = x;
				units[i].originY = y;
				units[i].jumpVelocity = jumpVelocity;
				units[i].hasFirst = state;
				// One flag both marks the unit for the hit test (hasFirst) and arms the one-hit
				// latch (isBlocking) that update clears on contact.
				units[i].isBlocking = state;
				if (units[i].hasFirst)//更換動作hitbox 資訊
				{
					units[i].hitboxes = hitboxes;
					try
					{
						// Column 1 of the chosen hitbox row becomes hitStun, which update later
						// uses to pick the player's reaction; column 2 becomes hitFrame.
						units[i].hitStun = (byte) units[i].hitboxes[attackType][1];
						units[i].hitFrame = (byte) units[i].hitboxes[attackType][2];
						units[i].isMoving = true;
					}
					catch (Exception e)
					{
						// A bad attackType index is only logged. The unit still spawns, keeps the
						// slot's previous hitStun and hitFrame, and isMoving is not set.
						System.out.println(e.toString());
						System.out.println("off的狀態 = " + units[i].state);
						System.out.println("attackIndex = " + attackType);
					}
					units[i].attackPower = moveSpeed;
				}
				if (units[i].state == 5)
				{
					// Only state 5 gets a startMove at spawn. Its row loops in update until
					// landing switches it to state 6.
					units[i].startMove(40, 11, -10);
				}

				currentIndex = i;
				break;
			}
		}
	}

	//更新所有 Player 單位的狀態、動作、碰撞與移動
	public final void update()
	{
		// Every slot is walked each tick, but only slots with isGrounded set are stepped. A slot
		// retired at the end of its row stays idle until spawn claims it again.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i].isGrounded)
			{
				// While the player is in state 18, any live unit with isMoving set moves the
				// player to state 15. The end-of-row branch below moves state 15 back to 0.
				if (game.battle.player.state == 18)
				{
					if (units[i].isMoving)
					{
						game.battle.player.changeState((byte) 15, false, true);
					}
				}
				// A startIndex past the end of the state's row means the run is over, and the else
				// branch retires the unit.
				if (units[i].startIndex < attackTable[units[i].state].length)
				{
					// Entries with offsets move the unit by the table. Example: state 0 step 7 is
					// {23, 20, 39}, so a mirrored unit gains 20 in originX (a non-mirrored one
					// loses 20), gains 39 in originY and shows image 23. An entry can also move a
					// hidden unit, as state 14 step 7 does.
					if (attackTable[units[i].state][units[i].startIndex].length > 1)
					{
						if (units[i].mirrored)
						{
							units[i].originX += attackTable[units[i].state][units[i].startIndex][1];
						}
						else
						{
							units[i].originX -= attackTable[units[i].state][units[i].startIndex][1];
						}
						units[i].originY += attackTable[units[i].state][units[i].startIndex][2];
					}
					else if (units[i].isJumping)
					{
						// jumpVelocity acts as height above the ground line at 185. Example: with
						// height 30, verticalSpeed 5 and gravityAccel 2, height becomes 35,
						// verticalSpeed drops to 3 and originY becomes 150.
						units[i].jumpVelocity += units[i].verticalSpeed;
						units[i].verticalSpeed -= units[i].gravityAccel;
						if (units[i].mirrored)
						{
							units[i].originX += units[i].horizontalStep;
						}
						else
						{
							units[i].originX -= units[i].horizontalStep;
						}
						// Landing zeroes all motion and pins originY at 185. A state 5 unit
						// becomes state 6 with startIndex 0; the lines below at once show row 6
						// entry 0 (image 37) and move startIndex to 1, so that entry's offsets are
						// not applied on this tick.
						if (units[i].jumpVelocity <= 0)
						{
							units[i].horizontalStep = 0;
							units[i].gravityAccel = 0;
							units[i].verticalSpeed = 0;
							units[i].isScripted = false;
							units[i].jumpVelocity = 0;
							units[i].isJumping = false;
							if (units[i].state == 5)
							{
								units[i].state = 6;
								units[i].startIndex = 0;
							}
						}
						units[i].originY = 185 - units[i].jumpVelocity;
					}
					// index takes the entry's image number, and startIndex then advances, so the
					// checks below see the next step number.
					units[i].index = attackTable[units[i].state][units[i].startIndex][0];
					units[i].startIndex++;
					if (units[i].state == 5)
					{
						// State 5 wraps back to its first entry and so never reaches the
						// end-of-row branch; only landing ends it.
						if (units[i].startIndex == attackTable[units[i].state].length)
						{
							units[i].startIndex = 0;
						}
					}
					else if (units[i].state == 6)
					{
						// These steps are checked after the increment, so the unit is disabled
						// just after showing entries 5, 9 and 11 and re-enabled on the following
						// step. isGrounded stays set throughout, so the unit keeps animating.
						if (units[i].startIndex == 6 || units[i].startIndex == 10
								|| units[i].startIndex == 12)
						{
							units[i].enabled = false;
						}
						else
						{
							units[i].enabled = true;
						}
					}
				}
				else
				{
					// 意思為消除的遊戲單位
					units[i].isGrounded = false;
					units[i].isMoving = false;
					// A retiring unit hands the player back from state 15 to state 0, pairing with
					// the switch from 18 to 15 above.
					if (game.battle.player.state == 15)
					{
						game.battle.player.changeState((byte) 0, false, true);
					}
					units[i].enabled = false;
					// Resetting startIndex here is what lets spawn reuse the slot without touching
					// startIndex itself.
					units[i].startIndex = 0;
				}
				units[i].updateFirst();
				units[i].updateSecond();

				ActorScene actScene = game.battle.player;

				// The hit test scans every slot with hasFirst set, live or not. It runs once for
				// each live slot in the outer loop.
				for (int viewIndex = 0; viewIndex < units.length; viewIndex++)
				{
					if (units[viewIndex].hasFirst)
					{
						// The player can only be hit while its second box is active and airTime is
						// at least 6.
						if (actScene.hasSecond && actScene.airTime >= 6)
						{
							if (GameUtil.intersects(units[viewIndex].firstLeft,
									units[viewIndex].firstTop, units[viewIndex].firstRight,
									units[viewIndex].firstBottom, actScene.secondLeft,
									actScene.secondTop, actScene.secondRight,
									actScene.secondBottom))
							{

								// isBlocking is a one-hit latch: it is cleared after the first
								// contact so later overlaps are ignored, except that reaction 1
								// sets it again.
								if (units[viewIndex].isBlocking)
								{

									// The player is turned to face the opposite way from the unit.
									if (units[viewIndex].mirrored)
									{
										actScene.mirrored = false;
									}
									else
									{
										actScene.mirrored = true;
									}

									// A state 0 unit that connects restarts on row 2.
									if (units[viewIndex].state == 0)
									{
										units[viewIndex].state = 2;
										units[viewIndex].startIndex = 0;
									}
									units[viewIndex].isBlocking = false;

									if (actScene.state == 15
											|| actScene.state == 16)
									{
										// Passes the overlap rectangle of the two boxes: the
										// larger left and top, and the smaller right and bottom.
										// Example: a unit box spanning 10..50 across and a player
										// box spanning 30..70 give 30..50.
										game.battle.holdClash(
												units[viewIndex],
												actScene,
												false,
												(units[viewIndex].firstLeft > actScene.secondLeft ? units[viewIndex].firstLeft
														: actScene.secondLeft),
												(units[viewIndex].firstRight < actScene.secondRight ? units[viewIndex].firstRight
														: actScene.secondRight),
												(units[viewIndex].firstTop > actScene.secondTop ? units[viewIndex].firstTop
														: actScene.secondTop),
												(units[viewIndex].firstBottom < actScene.secondBottom ? units[viewIndex].firstBottom
														: actScene.secondBottom),
												null);
									}
									else
									{
										actScene.isCharging = true;
										actScene.targetIndex = units[viewIndex].hitStun;
										// hitStun from spawn picks the reaction. Any value other
										// than 0, 1 or 2 only sets isCharging and targetIndex.
										switch (actScene.targetIndex)
										{
										case 0:
											game.battle.resolveHit(
													units[viewIndex],
													actScene);
											actScene.changeState((byte) 6, false, true);
											actScene.startMove(18, 5, -10);
											break;
										case 1:
											// Reaction 1 re-arms the latch, so the same unit can
											// hit again on a later overlap; it also pushes the two
											// apart.
											units[viewIndex].isBlocking = true;
											game.battle.resolveHit(
													units[viewIndex],
													actScene);

											actScene.changeState((byte) 6, false, true);
											actScene.startMove(12, 5, -1);
											game.battle
													.pushApart(
															actScene,
															units[viewIndex], 2);

											break;
										case 2:
											game.battle.resolveHit(
													units[viewIndex],
													actScene);
											actScene.changeState((byte) 6, false, true);
											actScene.startMove(18, 5, -10);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
