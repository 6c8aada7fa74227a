/*
 * Runs an ordinary enemy through the same states as the boss, but its far attack and its counter
 * after a hit are leaps. performAction sets airborne, movable, a negative counter and a speedX,
 * then enters state 14, which ends when airborne clears. think runs the aiState movement on each
 * call and picks an action once thinkTimer reaches 1000; updateState advances states on last
 * frames. tryRelease clears the airborne fields, except that kind 14 with counter above 2 negates
 * counter with a shake and returns true.
 */
package main;

import app.merchant.WorldScreen;
import util.RandomUtil;

public final class MonsterCharacter extends Enemy {
   public MonsterCharacter(short id, String name, String desc, long hp, short mana, short attack, short defense, short agility, short speed, byte level, byte sheetId, byte sheetVariant, short walkSpeed, long exp, byte effectType, short effectChance, byte unused, short money, short[] dropItems, short[] dropWeights) {
      super(id, name, desc, hp, mana, attack, defense, agility, speed, level, sheetId, sheetVariant, walkSpeed, exp, effectType, effectChance, unused, money, dropItems, dropWeights);
   }

   public final void start(byte stateId2, short animId, short speed, short rangeX, short rangeY) {
      super.start(stateId2, animId, speed, rangeX, rangeY);
      // The same as the boss table except for state 14, whose second value is 1 here.
      this.stateAnimations = new byte[][] {{0, 1}, {1, 1}, {0, 0}, {0, 1}, {0, 1}, {3, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {5, 1}, {0, 0}, {0, 0}, {2, 0}, {8, 1}};
      setRanges((short) 50, (short) 100, (short) 400, (short) 200);
      setChances(50, 70, 10);
      setAiState((byte) 0);
   }

   public final void dispose() {
      super.dispose();
   }

   /**
    * Action 1 is the close attack, state 13. Action 2 leaps forward with speedX 6 and action 3
    * leaps in place with speedX 0, both into state 14. While getLongEffectState() is 5, neither
    * leap happens, and a roll of 1 to 49 picks strikeRanged while anything else picks
    * reverseIfBlocked.
    */
   private void performAction(int action) {
      if (action == 1) {
         setState((byte) 13);
      } else if (action == 2) {
         if (getLongEffectState() != 5) {
            freeze();
            airborne = true;
            movable = true;
            // Counter starts at -14; once it turns positive with airborne set, states 0 and 1
            // are switched to 4.
            counter = -14;
            speedX = 6;
            setState((byte) 14);
         } else {
            int roll = RandomUtil.randomRange(0, 100);
            if (roll > 0 && roll < 50) {
               strikeRanged();
            } else {
               reverseIfBlocked();
            }
         }
      } else if (action == 3) {
         if (getLongEffectState() != 5) {
            freeze();
            airborne = true;
            movable = true;
            counter = -14;
            speedX = 0;
            setState((byte) 14);
         } else {
            int roll = RandomUtil.randomRange(0, 100);
            if (roll > 0 && roll < 50) {
               strikeRanged();
            } else {
               reverseIfBlocked();
            }
         }
      }
      faceTarget();
   }

   public final void setState(byte value) {
      if (target == null) target = WorldScreen.getInstance().getPlayer();
      super.setState(value);
      // A return to idle clears aiState and calls unfreeze, which ends the freeze set when a leap
      // or a hit began.
      if (value == 0) {
         aiState = 0;
         unfreeze();
      }
   }

   public final void updateState(int tickDelta) {
      switch (getState()) {
         case 1:
            if (getFrameIndex() == 1 || getFrameIndex() == 3) {
               if (!timerStarted) {
                  GameCanvas.getInstance().context.shake(0, 1);
               }
            }
            break;
         case 4:
            if (!airborne) setState((byte) 12);
            break;
         case 5:
            movable = false;
            speedX = 0;
            // State 5 restores getResumeState on its last frame; a restored 7 launches the enemy
            // backward at speedX -4 until it lands, and any other state falls through to 0.
            if (isLastFrame()) {
               setState(getResumeState());
               if (getState() == 7) {
                  movable = true;
                  speedX = -4;
                  counter = 0;
                  airborne = true;
                  break;
               }
               setState((byte) 0);
            }
            break;
         case 6:
            if (isLastFrame()) setState((byte) 7);
            break;
         case 7:
            if (!airborne) setState((byte) 8);
            break;
         case 8:
            // Speed moves 2 per tick toward zero and is clamped there: 6 goes to 4, 2, then 0, and
            // from 0 the next tick clears movable.
            if (speedX > 0) {
               speedX -= 2;
               if (speedX < 0) { speedX = 0; movable = false; }
            } else if (speedX < 0) {
               speedX += 2;
               if (speedX > 0) { speedX = 0; movable = false; }
            } else {
               movable = false; speedX = 0;
            }
            if (isLastFrame()) {
               speedX = 0;
               movable = false;
               if (getHealth() <= 0L) {
                  setState((byte) 10);
                  onDeath();
               } else {
                  setState((byte) 9);
                  freeze();
               }
            }
            break;
         case 9:
            // After a hit that did not kill, the frozen enemy counters with the leap in place.
            if (isLastFrame()) { freeze(); performAction(3); }
            break;
         case 10:
            blinkTicks += tickDelta;
            fadeTicks += tickDelta;
            if (blinkTicks >= 100) { blinkTicks = 0; visible = !visible; }
            if (fadeTicks > 1000) { visible = false; setState((byte) 11); }
            break;
         case 12:
            if (isLastFrame()) setState((byte) 0);
            break;
         case 13:
            // State 13 has no shake frame here and returns to idle as soon as its animation ends.
            if (isLastFrame()) { setState((byte) 0); thinkTimer = 0; }
            break;
         case 14:
            // The leap lasts as long as airborne stays set, however many frames that takes, and
            // stops all horizontal motion on landing.
            if (!airborne) { setState((byte) 0); speedX = 0; movable = false; thinkTimer = 0; }
            break;
         default:
            break;
      }
      // A positive counter while airborne turns idle or state 1 into state 4, which waits for the
      // landing and then plays state 12.
      if (airborne && counter > 0) {
         if (getState() == 0 || getState() == 1) setState((byte) 4);
      }
      // Outside states 10 and 11, a short effect state of 2 blinks the sprite every 100 ms; any
      // other value shows it and resets the blink.
      if (getState() != 10 && getState() != 11) {
         if (getShortEffectState() == 2) {
            blinkTicks += tickDelta;
            if (blinkTicks >= 100) {
               blinkTicks = 0;
               visible = !visible;
            }
         } else {
            blinkTicks = 0;
            visible = true;
         }
      }
   }

   public final void think(int tickDelta) {
      switch (aiState) {
         case 1:
            walkTowardTarget();
            break;
         case 2:
            reverseIfBlocked();
            break;
         case 3:
            pause();
            break;
         case 4:
            patrol();
            break;
         default:
            break;
      }
      // Decides once per 1000 ms of thinkTimer, by distance 50, 100 or 180. Within 100, rolls 1 to
      // 49 attack, 51 to 74 retreat, and the rest, including 0 and 50, chase.
      if (thinkTimer >= 1000) {
         thinkTimer = 0;
         // Bands are tested nearest first. At 50 or closer, rolls 1 to 49 attack and all other
         // rolls retreat; beyond 180 the enemy always chases. thinkTimer is not advanced in this
         // method.
         if (isWithin(target, 50)) {
            int roll = RandomUtil.randomRange(0, 100);
            if (roll > 0 && roll < 50) {
               performAction(1);
            } else {
               retreat();
            }
         } else if (isWithin(target, 100)) {
            int roll = RandomUtil.randomRange(0, 100);
            if (roll > 0 && roll < 50) {
               performAction(1);
            } else if (roll > 50 && roll < 75) {
               retreat();
            } else {
               startChase();
            }
         } else if (isWithin(target, 180)) {
            int roll = RandomUtil.randomRange(0, 100);
            if (roll > 0 && roll < 50) {
               performAction(2);
            } else {
               startChase();
            }
         } else {
            startChase();
         }
      }
   }

   /**
    * Returns true only for kind 14 with counter above 2: the screen shakes and counter becomes 4
    * minus counter, so 10 turns into -6 and must climb past 2 again. Otherwise, kinds 7 and 14
    * clear airborne, idleTicks and counter but keep horizontal motion, and any other kind also
    * stops that motion.
    */
   public final boolean tryRelease() {
      if (kind == 7) {
         airborne = false;
         idleTicks = 0;
         counter = 0;
         return false;
      }
      if (kind == 14) {
         if (counter > 2) {
            GameCanvas.getInstance().context.shake(0, 3);
            counter = (short) (-counter + 4);
            return true;
         }
         airborne = false;
         idleTicks = 0;
         counter = 0;
         return false;
      }
      airborne = false;
      idleTicks = 0;
      counter = 0;
      movable = false;
      speedX = 0;
      return false;
   }
}
