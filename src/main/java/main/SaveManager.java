/*
 * A trigger zone in the world. When the player overlaps it and every loaded condition holds, it
 * sets its event flag, shows its message and starts the script named zone plus its id. setup
 * clears the four numeric bounds to -1, so it must run before readField, which fills the bounds
 * and condition lists. update then does the check. All triggers share one static array of 400
 * event flags, which both gates triggers through the Event lists and records which triggers have
 * fired.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.merchant.WorldScreen;
import app.entity.Item;
import game.data.GameDataTables;
import app.ui.BattleScreen;

public final class SaveManager extends Item {
   private short id;
   private byte triggerMode;
   private boolean repeatable;
   private String flagName;
   private short minLevel, maxLevel, minMoney, maxMoney;
   private short[] skillRequired, skillForbidden, itemRequired, itemForbidden, missionRequired, missionCompleted, missionForbidden, eventRequired, eventForbidden;
   /**
    * Shared by every instance and indexed by trigger ids and listed event ids; an index that is
    * negative or 400 or more throws ArrayIndexOutOfBoundsException.
    */
   private static boolean[] eventFlags = new boolean[400];
   public static short firstEventId = 200, secondEventId = 220, thirdEventId = 221;
   public static short[] initialFlagIds = { 0, 28, 139, 140, 141 };

   public SaveManager(byte mode, short x, short y, short w, short h, short offX, short offY) {
      super(mode, true, x, y, w, h, offX, offY);
      this.solid = true;
      setEnabled(false);
      setGrid((byte) -1, (byte) -1);
   }

   public final void setup(short id, byte triggerMode, boolean repeatable, String flagName) {
      this.id = id;
      this.triggerMode = triggerMode;
      this.repeatable = repeatable;
      this.flagName = flagName;
      // A value of -1 marks a bound as unset, and update skips any bound below zero.
      this.minLevel = -1;
      this.maxLevel = -1;
      this.minMoney = -1;
      this.maxMoney = -1;
   }

   /**
    * Clears every flag, including those set by markSpecialFlag or setFlag.
    */
   public static void resetFlags() {
      for (int i = 0; i < eventFlags.length; i++) {
         eventFlags[i] = false;
      }
   }

   /**
    * Keys are matched by suffix. For the four bounds, count is the value itself. For each list,
    * count is its length and that many shorts are read from the stream, so Item+ with count 2
    * reads two item ids. Unmatched keys read nothing. A negative count throws
    * NegativeArraySizeException, and an IOException leaves the current list with zeros in its
    * unread slots.
    */
   public final void readField(String key, short count, DataInputStream stream) {
      try {
         if (key.endsWith("MiniLevel")) {
            minLevel = count;
            return;
         }
         if (key.endsWith("MaxLevel")) {
            maxLevel = count;
            return;
         }
         if (key.endsWith("MiniMoney")) {
            minMoney = count;
            return;
         }
         if (key.endsWith("MaxMoney")) {
            maxMoney = count;
            return;
         }
         if (key.endsWith("Skill+")) {
            skillRequired = new short[count];
            for (int i = 0; i < count; i++) skillRequired[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Skill-")) {
            skillForbidden = new short[count];
            for (int i = 0; i < count; i++) skillForbidden[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Item+")) {
            itemRequired = new short[count];
            for (int i = 0; i < count; i++) itemRequired[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Item-")) {
            itemForbidden = new short[count];
            for (int i = 0; i < count; i++) itemForbidden[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Mission+")) {
            missionRequired = new short[count];
            for (int i = 0; i < count; i++) missionRequired[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Mission=")) {
            missionCompleted = new short[count];
            for (int i = 0; i < count; i++) missionCompleted[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Mission-")) {
            missionForbidden = new short[count];
            for (int i = 0; i < count; i++) missionForbidden[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Event+")) {
            eventRequired = new short[count];
            for (int i = 0; i < count; i++) eventRequired[i] = stream.readShort();
            return;
         }
         if (key.endsWith("Event-")) {
            eventForbidden = new short[count];
            for (int i = 0; i < count; i++) eventForbidden[i] = stream.readShort();
            return;
         }
      } catch (IOException ex) {
         return;
      }
   }

   public final short getId() { return id; }

   /**
    * Read directly from the shared array, so an id outside 0 to 399 throws.
    */
   public static boolean isFlagSet(short id) { return eventFlags[id]; }
   private boolean isOwnFlagSet() { return eventFlags[id]; }
   public static void markSpecialFlag() { eventFlags[198] = true; }

   public final boolean update(int dt) {
      // The trigger is considered only while triggering is allowed, it overlaps the player, and
      // the player state is 0, 1, 2, 3, 4 or 12. Mode2 1 also needs the key or something on
      // screen; triggerMode 0 needs nothing more; any other triggerMode never fires. A set flag blocks it
      // unless repeatable.
      if (WorldScreen.getInstance().canTrigger && BattleScreen.collides(this, WorldScreen.getInstance().getPlayer()) && (WorldScreen.getInstance().getPlayer().getState() == 0 || WorldScreen.getInstance().getPlayer().getState() == 2 || WorldScreen.getInstance().getPlayer().getState() == 3 || WorldScreen.getInstance().getPlayer().getState() == 1 || WorldScreen.getInstance().getPlayer().getState() == 4 || WorldScreen.getInstance().getPlayer().getState() == 12) && ((triggerMode == 1 && ((GameCanvas.isKeyPressed(262656) || isOnScreen() || WorldScreen.getInstance().getPlayer().isOnScreen()))) || triggerMode == 0) && ((isOwnFlagSet() && repeatable) || !isOwnFlagSet())) {
         // triggered becomes true only if every condition group below passes; the groups are
         // nested, so the first one to fail skips all later checks.
         boolean triggered = false;
         Hero hero = WorldScreen.getInstance().getPlayer();

         // A bound below zero is not checked, and set bounds are inclusive, so a minMoney of 100
         // admits exactly 100.
         if ((minLevel < 0 || hero.facing >= minLevel) && (maxLevel < 0 || hero.facing <= maxLevel) && (minMoney < 0 || hero.getMoney() >= minMoney) && (maxMoney < 0 || hero.getMoney() <= maxMoney)) {
            boolean ready = true;

            // Every listed skill of the skill tree must be learned.
            if (skillRequired != null) {
               for (int i = 0; i < skillRequired.length; i++) {
                  if (hero.getItem(skillRequired[i]).getLevel() <= 0) ready = false;
               }
            }
            // Any listed skill of the skill tree that is learned blocks the trigger.
            if (skillForbidden != null) {
               for (int i = 0; i < skillForbidden.length; i++) {
                  if (hero.getItem(skillForbidden[i]).getLevel() > 0) ready = false;
               }
            }
            if (ready) {
               ready = true;
               if (itemRequired != null) {
                  for (int i = 0; i < itemRequired.length; i++) {
                     // Every listed item must be in the bag.
                     if (hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem(itemRequired[i])) <= 0) ready = false;
                  }
               }
               if (ready) {
                  ready = true;
                  if (itemForbidden != null) {
                     for (int i = 0; i < itemForbidden.length; i++) {
                        // Any listed item in the bag blocks the trigger.
                        if (hero.getInventory().getTotalCount(GameDataTables.getInstance().getItem(itemForbidden[i])) > 0) ready = false;
                     }
                  }
                  if (ready) {
                     ready = true;
                     if (missionRequired != null) {
                        for (int i = 0; i < missionRequired.length; i++) {
                           if (GameDataTables.getInstance().getTask(missionRequired[i]).getState() != 3) ready = false;
                        }
                     }
                     if (ready) {
                        ready = true;
                        if (missionCompleted != null) {
                           for (int i = 0; i < missionCompleted.length; i++) {
                              // Every listed task must be held by the hero and not yet done.
                              if (!hero.hasOpenTask(missionCompleted[i])) ready = false;
                           }
                        }
                        if (ready) {
                           ready = true;
                           // Any listed task at state 3 blocks the trigger, the reverse of the
                           // required task list above.
                           if (missionForbidden != null) {
                              for (int i = 0; i < missionForbidden.length; i++) {
                                 if (GameDataTables.getInstance().getTask(missionForbidden[i]).getState() == 3) ready = false;
                              }
                           }
                           if (ready) {
                              ready = true;
                              if (eventRequired != null) {
                                 // Each listed flag must already be set, either by a trigger that
                                 // fired or through setFlag or markSpecialFlag.
                                 for (int i = 0; i < eventRequired.length; i++) {
                                    short ef = eventRequired[i];
                                    if (!eventFlags[ef]) ready = false;
                                 }
                              }
                              if (ready) {
                                 ready = true;
                                 if (eventForbidden != null) {
                                    for (int i = 0; i < eventForbidden.length; i++) {
                                       short ef = eventForbidden[i];
                                       if (eventFlags[ef]) ready = false;
                                    }
                                 }
                                 if (ready) triggered = true;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         if (triggered) {
            // A non-zero getFlip() value is given to the player as experience before the scene
            // starts.
            if (getFlip() != 0) {
               WorldScreen.getInstance().getPlayer().gainExp(getFlip());
            }
            // Enemies are cleared and the player is brought to rest: movable off, speed and
            // counter zero, and not airborne.
            WorldScreen.getInstance().clearEnemies();
            WorldScreen.getInstance().getPlayer().movable = false;
            WorldScreen.getInstance().getPlayer().speedX = 0;
            WorldScreen.getInstance().getPlayer().counter = 0;
            WorldScreen.getInstance().getPlayer().airborne = false;
            // Setting the trigger's own flag makes a non-repeatable trigger ignore later overlaps,
            // while a repeatable one fires again on each update that still passes. The script name
            // joins zone with the id, so id 12 runs zone12.
            eventFlags[id] = true;
            WorldScreen.getInstance().showMessage(flagName);
            WorldScreen.getInstance().startScript("zone" + id);
         }
      }

      // Returns false whether or not the trigger fired.
      return false;
   }

   public final void dispose() {
      super.dispose();
      // Drops every condition list but leaves the shared flags as they are.
      skillRequired = null;
      skillForbidden = null;
      itemRequired = null;
      itemForbidden = null;
      missionRequired = null;
      missionCompleted = null;
      missionForbidden = null;
      eventRequired = null;
      eventForbidden = null;
   }

   public final void draw(Graphics g, int x, int y) {
      super.draw(g, x, y);
   }

   public final void drawOnMinimap(Graphics g, int x, int y, int w, int h) {
      // Only ids 0 to 100 get a minimap mark. w and h divide the zone centre into map units, so a
      // centre at 400 with w 8 is drawn at x + 50.
      if (id >= 0 && id <= 100) {
         int cx = x + (getPosX() + getWidth() / 2) / w;
         int cy = y + (getPosY() + getHeight() / 2) / h;
         g.setColor(65280);
         g.fillArc(cx - 5, cy - 5, 5, 5, 0, 360);
      }
   }

   /**
    * Returns the shared array itself, so a write through it changes the flags every trigger reads.
    */
   public static boolean[] getFlags() { return eventFlags; }
   public static void setFlag(int id, boolean val) { eventFlags[id] = val; }
}
