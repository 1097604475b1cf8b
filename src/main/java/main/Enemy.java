/*
 * Drives an enemy's grab attacks against an ActorScene target. drawEntries checks box overlap and
 * the readiness flags, then picks a reaction by this enemy's hitStun. Unless it hands off to
 * holdClash, it marks the target with isCharging and a targetIndex equal to hitStun. render then
 * shakes the camera for hitStun 16 and, while the target is held, plays the timed steps for
 * targetIndex 11, 12, 14 or 17, keyed by this enemy's startIndex. It clears isCharging and
 * targetIndex when a sequence ends, and releases any other held targetIndex on its first call.
 */
package main;

import unnamed.GameUtil;

public final class Enemy extends Entity
{

  /**
   * Decision tables for this enemy: EnemyMovement.loadMoveData points its conditions and results
   * at shared rows chosen by kind and direction.
   */
  ActionRules body = new ActionRules();
  /**
   * Row selector that loadMoveData uses for every kind but 2; only 0, 1 and 2 exist in those
   * tables.
   */
  byte direction;
  byte timer;

  public Enemy(GameState display)
  {
    super(display);
  }

  /**
   * Runs the per-frame effects of an active grab, then releases the target when a sequence ends.
   * For hitStun 16, frames 16 to 22 shake the camera vertically with shrinking amplitude: 4,
   * -3, 3, -2, 2, -1, then 0.
   */
  public final void render(ActorScene target)
  {
    switch (hitStun)
    {
      case 16: 
        if (startIndex == 16)
        {
          world.canvas.setOffset(0, 4);
          break;
        }
        if (startIndex == 17)
        {
          world.canvas.setOffset(0, -3);
          break;
        }
        if (startIndex == 18)
        {
          world.canvas.setOffset(0, 3);
          break;
        }
        if (startIndex == 19)
        {
          world.canvas.setOffset(0, -2);
          break;
        }
        if (startIndex == 20)
        {
          world.canvas.setOffset(0, 2);
          break;
        }
        if (startIndex == 21)
        {
          world.canvas.setOffset(0, -1);
          break;
        }
        // Frame 22 sets the offset back to 0, which ends the shake; later frames of hitStun 16
        // make no further offset calls.
        if (startIndex == 22) {
          world.canvas.setOffset(0, 0);
        }
        break;
    }
    // Only a target that drawEntries marked as held gets the steps below; targetIndex holds the
    // hitStun value copied there, not an attack of the target's own.
    if (target.isCharging) {
      switch (target.targetIndex)
      {
        case 11: 
          // Ends three frames before the last frame of this enemy's current state, so a 10-frame
          // list triggers at startIndex 7. This case returns, so it clears the hold itself instead
          // of reaching the shared release at the bottom.
          if (startIndex >= frameTable[state].length - 3)
          {
            ResourceLocator.applyHitReaction(target, 4);
            world.battle.pushApart(target, this, 10);
            target.targetIndex = -1;
            target.isCharging = false;
            world.enemies.shakeStrength = 2;
            return;
          }
          return;
        case 12: 
          // A three-hit sequence: frame 1 starts a flash and frames 6 to 8 carry the target.
          // Frames 13, 17 and 27 each spawn an effect, and the frame after each deals damage.
          // Frame 29 or later throws the target and releases it.
          if (startIndex == 1)
          {
            world.enemies.flash(16711680);
            return;
          }
          if (startIndex == 6)
          {
            // Over frames 6, 7 and 8 the target moves 15 per frame along its own facing, 45 in
            // all, and its jumpVelocity rises by 40 + 20 + 20 = 80.
            target.originX += (target.mirrored ? -15 : 15);
            target.jumpVelocity += 40;
            return;
          }
          if (startIndex == 7)
          {
            target.originX += (target.mirrored ? -15 : 15);
            target.jumpVelocity += 20;
            return;
          }
          if (startIndex == 8)
          {
            target.originX += (target.mirrored ? -15 : 15);
            target.jumpVelocity += 20;
            return;
          }
          if ((startIndex == 13) || (startIndex == 17) || (startIndex == 27))
          {
            // Effect 3 is placed relative to this enemy: the delay value is added to originX when
            // mirrored and subtracted otherwise, and the range value is added to originY.
            applyPhysics((byte) physics.getEffectId((byte) 3), mirrored,
              originX + (mirrored ? physics.getEffectDelay((byte) 3)
              : -physics.getEffectDelay((byte) 3)), originY + physics.getEffectRange((byte) 3),
              jumpVelocity, false);
            return;
          }
          if ((startIndex == 14) || (startIndex == 18) || (startIndex == 28))
          {
            world.battle.applyDamage(this, target);
            world.battle.spawnHitEffect(physics.getCurrent(), target, (byte) 0);
            world.enemies.shakeStrength = 2;
            return;
          }
          // Uses >= so that a startIndex that skips past 29 still releases; flashing is turned off
          // to end the flash begun at frame 1.
          if (startIndex >= 29)
          {
            target.changeState((byte) 6, false, true);
            target.startMove(10, 5, -8);
            target.targetIndex = -1;
            target.isCharging = false;
            world.enemies.flashing = false;
          }
          return;
        case 14: 
          // Unlike case 11, this breaks to the shared release code below, on the last frame of the
          // current state's list.
          if (startIndex >= frameTable[state].length - 1)
          {
            ResourceLocator.applyHitReaction(target, 4);
            world.battle.pushApart(target, this, 10);
            break;
          }
          return;
        case 17: 
          switch (startIndex)
          {
            // Frames 1, 4, 5, 9, 10 and 17 move enemy and target by the same amount, so they stay
            // together. Counting frame 18 as well, the target's net shift from these steps is 0
            // and the enemy's is +2 in the (mirrored ? -2 : 2) sense.
            case 1: 
            case 4: 
            case 9: 
            case 17: 
              originX += (mirrored ? -2 : 2);
              target.originX += (mirrored ? -2 : 2);
              return;
            case 2: 
              // Frame 2 moves the target by its own facing, not this enemy's, and by unequal
              // sizes: +20 when mirrored, -22 otherwise. Its jumpVelocity is set here, not added
              // to.
              target.originX += (target.mirrored ? 20 : -22);
              target.jumpVelocity = 45;
              return;
            case 5: 
            case 10: 
              originX += (mirrored ? 2 : -2);
              target.originX += (mirrored ? 2 : -2);
              world.battle.gainStamina(this);
              // resolveHit without its hit effect: stamina, combo count and damage, one by one.
              ResourceLocator.countComboHit(this);
              world.battle.applyDamage(this, target);
              return;
            case 18: 
              world.enemies.flash(16711680);
              originX += (mirrored ? 4 : -4);
              target.originX += (mirrored ? 4 : -4);
              world.battle.gainStamina(this);
              ResourceLocator.countComboHit(this);
              world.battle.applyDamage(this, target);
              if (startIndex == 18)
              {
                originX += (mirrored ? -2 : 2);
                // The last hit launches the target and clears hasFirst and hasSecond, both of
                // which drawEntries requires, so the pair cannot be grabbed again at once.
                target.changeState((byte) 6, false, true);
                target.startMove(10, 4, -15);
                hasFirst = false;
                target.hasSecond = false;
                return;
              }
              return;
            case 19: 
              world.battle.gainStamina(this);
              ResourceLocator.countComboHit(this);
              world.battle.applyDamage(this, target);
              // Frame 19 lands the last hit with a second flash, and frame 20 ends the flashing.
              world.enemies.flash(16777215);
              return;
            case 20: 
              world.enemies.flashing = false;
              return;
            case 21: 
              // Frame 21 falls through to the release below; any frame not listed returns and
              // keeps the hold.
              break;
            default: 
              return;
          }
          break;
        default: 
          break;
      }
      // The sequence has finished, or hitStun has no sequence here: release the target.
      target.targetIndex = -1;
      target.isCharging = false;
    }
  }

    /**
     * Starts a grab when this enemy's box overlaps the target's second box. The target must be in
     * hasSecond with airTime of at least 6, and this enemy must have hasFirst and be blocking.
     */
    public final void drawEntries(ActorScene target) {
        if (( this.hasFirst)
                && (target.hasSecond) && (target.airTime >= 6)
                && (GameUtil.intersects(this.firstLeft, this.firstTop, this.firstRight, this.firstBottom,
                        target.secondLeft, target.secondTop, target.secondRight, target.secondBottom))
                && (this.isBlocking))
        {
            // Kinds below 12 draw this enemy in front of the target. Higher kinds
            // only reset and turn on the effect system.
            if (kind < 12)
            {
                this.drawPriority = 1;
                target.drawPriority = 0;
            }
            else
            {
                this.world.battle.strikeFrame = 0;
                this.world.battle.strikeReady = true;
            }
            if (!this.hitLanded)
            {
                // The first contact moves one combo step, and hitLanded keeps later contacts from
                // moving it again. At comboCount the combo wraps to step 0 and chaining is
                // switched off.
                if (this.canChain)
                {
                    if (this.comboStep < this.comboCount)
                    {
                        // With comboCount 2, three grabs leave comboStep at 1, then 2, then 0 with
                        // canChain false.
                        this.comboStep++;
                        this.isLooping = true;
                    }
                    else
                    {
                        this.comboStep = 0;
                        this.canChain = false;
                    }
                }
                this.hitLanded = true;
            }
            // Clearing isBlocking stops a repeat grab on later frames, since the entry test
            // requires it. hitStun 1, 11, 14 and 15 skip this, and their cases below set it true
            // again anyway.
            if ((this.hitStun != 1) && (this.hitStun != 11) && (this.hitStun != 14)
                    && (this.hitStun != 15))
            {
                this.isBlocking = false;
            }
            // A target in state 15 or 16 is met with holdClash instead. Returning here skips
            // setting isCharging, so render does nothing to that target.
            if (((target.state == 15) || (target.state == 16))
                    && (this.hitStun != 12) && (this.hitStun != 16) && (this.hitStun != 17))
            {
                this.world.battle.holdClash(this, target, true, 0, 0, 0, 0, null);
                return;
            }
            if (this.kind < 12)
            {
                // Turns the target to the opposite facing from this enemy, the same as
                // target.mirrored = !mirrored.
                if (this.mirrored) {
                    target.mirrored = false;
                } else {
                    target.mirrored = true;
                }
            }
            // These two fields are the hand-off to render, which reads targetIndex to pick its
            // sequence.
            target.isCharging = true;
            target.targetIndex = this.hitStun;
            // hitStun values 0, 1, 2, 13, 15, 16 and 30 have no case in render's target switch, so
            // they are released on its next call; only 11, 12, 14 and 17 stay held.
            switch (target.targetIndex)
            {
                case 0:
                this.world.battle.resolveHit(this, target);
                // Grounded here means not jumping with jumpVelocity <= 0. Such a target takes the
                // hurt state and a push of 3, while an airborne one is knocked into state 6.
                if ((!target.isJumping) && (target.jumpVelocity <= 0))
                {
                    ResourceLocator.playHurtState(target);
                    this.world.battle.pushApart(target, this, 3);
                }
                else
                {
                    target.changeState((byte) 6, false, true);
                    target.startMove(18, 5, -6);
                }
                break;
                case 1:
                this.isBlocking = true;
                this.world.battle.resolveHit(this, target);
                ResourceLocator.playHurtState(target);
                this.world.battle.pushApart(target, this, 3);
                break;
                case 2:
                this.world.battle.resolveHit(this, target);
                ResourceLocator.applyHitReaction(target, 4);
                this.world.battle.pushApart(target, this, 14);
                break;
                case 11:
                this.isBlocking = true;
                this.world.battle.resolveHit(this, target);
                ResourceLocator.playHurtState(target);
                this.world.battle.pushApart(target, this, 3);
                break;
                case 12:
                // No resolveHit here: the damage for hitStun 12 is dealt later by render on frames
                // 14, 18 and 28.
                this.hasFirst = false;
                this.world.battle.placeAgainstEdge(this, target, 36, 90);
                changeState((byte) 29, false, false);
                target.isJumping = false;
                target.changeState((byte) 5, false, false);
                break;
                case 13:
                this.isStunned = false;
                target.isStunned = false;
                ResourceLocator.applyHitReaction(target, 44);
                this.world.battle.resolveHit(this, target);
                ResourceLocator.playHurtState(target);
                break;
                case 14:
                this.isBlocking = true;
                this.world.battle.resolveHit(this, target);
                ResourceLocator.playHurtState(target);
                break;
                case 15:
                this.isBlocking = true;
                target.isStunned = false;
                this.isStunned = false;
                this.world.battle.resolveHit(this, target);
                target.changeState((byte) 6, false, true);
                target.startMove(12, 5, -1);
                this.world.battle.pushApart(target, this, 2);
                break;
                case 16:
                this.world.battle.resolveHit(this, target);
                ResourceLocator.applyHitReaction(target, 44);
                this.world.battle.pushApart(target, this, 14);
                break;
                case 17:
                this.isStunned = false;
                // As with case 12, the hits come from render; clearing hasFirst and
                // target.hasSecond stops a new grab during the sequence.
                this.hasFirst = false;
                changeState((byte) 30, false, false);
                target.isJumping = false;
                target.jumpVelocity = 0;
                target.hasSecond = false;
                this.world.battle.placeAgainstEdge(this, target, 36, 48);
                target.changeState((byte) 21, false, false);
                break;
                case 30:
                this.world.battle.resolveHit(this, target);
                ResourceLocator.applyHitReaction(target, 4);
                this.world.battle.pushApart(target, this, 14);
            }
        }
    }
}
