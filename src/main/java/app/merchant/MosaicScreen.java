/*
 * Runs the inlay screen: the player picks a piece of equipment, moves a cursor over its slots, and
 * picks a gem from the menu grid for an empty slot. enter prepares the menu, update runs a
 * blocking frame loop in which paintLayer handles input for the current state and then paints, and
 * exit resets the menu. State 0 picks equipment, 1 a slot and 2 a gem, and setState keeps the
 * shared MenuScreen's mode and grid focus in step. An inlay charges its cost first, then a roll
 * against the success rate decides whether the gem is set or just used up.
 */
package app.merchant;

import app.ui.UiRenderer;
import game.BaseScreen;
import item.ArmorItem;
import item.Entity;
import item.EquipInfo;
import game.sprite.Sprite;
import util.RandomUtil;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;

public final class MosaicScreen extends BaseScreen {
   /**
    * Changed through setState so that the menu mode follows it.
    */
   private byte state = 0;
   /**
    * Holds the equipment chosen in state 0 whose slots are shown and filled, not the player's
    * inventory.
    */
   private EquipInfo inventory;
   private Sprite mosaicSprites;
   /**
    * Index 0 is drawn for armor slots, index 1 for gem slots.
    */
   private Image[] slotImages;
   private Image swordImage;
   /**
    * One index across all slots, armor slots first and then gem slots, so with 2 armor slots the
    * first gem slot is index 2.
    */
   private byte cursorIndex;
   /**
    * Written by selectedItem as a side effect: 0 when the cursor is on an armor slot, 1 on a gem
    * slot.
    */
   private byte selectedGroup;
   // when set, an inlay always succeeds
   private boolean alwaysSucceeds = false;
   private boolean running = true;

   public MosaicScreen(GameCanvas canvas) {
      super(canvas);
   }

   public final void onEnter() {
      super.onEnter();
      this.mosaicSprites = UiRenderer.findLabelItem("镶嵌彩色");
      this.slotImages = new Image[2];
      int index = 0;

      try {
         for(; index < this.slotImages.length; ++index) {
            this.slotImages[index] = Image.createImage("/GameUIRes/mosaic/slot" + index + ".png");
         }

         this.swordImage = Image.createImage("/GameUIRes/mosaic/sword.png");
      } catch (IOException e) {
      }

      this.alwaysSucceeds = false;
   }

   public final void onExit() {
      super.onExit();
      if (this.inventory != null) {
         this.inventory = null;
      }

      this.mosaicSprites.release();
      this.mosaicSprites = null;

      for(int index = 0; index < this.slotImages.length; ++index) {
         this.slotImages[index] = null;
      }

      this.slotImages = null;
      this.swordImage = null;
   }

   public final void update() {
      // update clears the flag again, so setAlwaysSucceeds only takes effect when called while
      // this loop runs.
      this.alwaysSucceeds = false;
      app.context.pause();
      this.running = true;

      // The loop ends after the frame in which paintLayer clears running.
      while(this.running) {
         int tick = this.beginFrame();
         app.updateInput();
         this.paintLayer(this.graphics, tick);
         this.endFrame();
      }

      this.prepareView();
      app.context.resume();
   }

   public final void paintLayer(Graphics graphics, int tick) {
      int hintTick = tick;
      MosaicScreen screen = this;
      MenuScreen menu = app.context.getMenuScreen();
      boolean keepRunning = true;
      menu.setHintTick(hintTick);
      switch(screen.state) {
      case 0:
         // In state 0, key 262657 or a bottom-left tap takes the highlighted equipment, key 2 or a
         // bottom-right tap leaves the screen, and anything else moves the grid selection.
         if (!GameCanvas.isKeyPressed(262657) && !screen.isBottomLeftTapped()) {
            if (!GameCanvas.isKeyPressed(2) && !screen.isBottomRightTapped()) {
               menu.moveGridSelection();
            } else {
               keepRunning = false;
            }
         } else {
            screen.selectEquip();
         }
         break;
      case 1:
         if (!GameCanvas.isKeyPressed(262657) && !screen.isBottomLeftTapped()) {
            if (!GameCanvas.isKeyPressed(2) && !screen.isBottomRightTapped()) {
               // In state 1, keys 16448 and 36864 step the cursor back and forward, wrapping at
               // both ends; with 3 slots, stepping back from 0 gives 2.
               if (GameCanvas.isKeyPressed(16448)) {
                  screen.cursorIndex--;
                  if (screen.cursorIndex < 0) {
                     screen.cursorIndex = (byte)(screen.slotCount() - 1);
                  }
               } else if (GameCanvas.isKeyPressed(36864)) {
                  screen.cursorIndex++;
                  if (screen.cursorIndex >= screen.slotCount()) {
                     screen.cursorIndex = 0;
                  }
               }
            } else {
               // Cancel in state 1 returns to equipment choice, and in state 2 it returns to slot
               // choice.
               screen.setState((byte)0);
            }
         } else {
            screen.onSlotSelected();
         }
         break;
      case 2:
         if (!GameCanvas.isKeyPressed(262657) && !screen.isBottomLeftTapped()) {
            if (!GameCanvas.isKeyPressed(2) && !screen.isBottomRightTapped()) {
               menu.moveGridSelection();
            } else {
               screen.setState((byte)1);
            }
         } else {
            // In state 2, confirm tries to inlay the gem now highlighted in the grid into the slot
            // under the cursor.
            screen.tryInlay();
         }
      }

      // Only the state 0 cancel leaves keepRunning false, so it is the only input here that ends
      // the loop.
      this.running = keepRunning;
      this.setLayer(tick);
      this.paint(graphics);
   }

   /**
    * Blocks until the player leaves: the menu opens in mode 1, the loop runs, and exit resets the
    * menu and returns to state 0.
    */
   public final void enter() {
      prepareStage();
      this.update();
      this.exit();
   }

   public static void prepareStage() {
      WorldScreen.getInstance().getMenuScreen().openMode((byte)1);
      WorldScreen.getInstance().getMenuScreen().refreshHint();
   }

   public final void exit() {
      WorldScreen.getInstance().getMenuScreen().reset();
      this.setState((byte)0);
   }

   /**
    * The world scene and confirm buttons go under the panel; state 0 shows a prompt box over the
    * equipment grid, and states 1 and 2 show the slot panel.
    */
   public final void paint(Graphics graphics) {
      WorldScreen.getInstance().render();
      this.drawRenderer();
      UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
      switch(this.state) {
      case 0:
         Graphics boxGraphics = graphics;
         BaseScreen screen = this;
         UiRenderer.drawFramedBox(boxGraphics, 72, 76, 176, 148, (byte)0);
         UiRenderer.drawCenteredText(boxGraphics, 120, 100, 96, true, "请选择一个武器", 1, 16777215);
         screen.app.context.getMenuScreen().paintHint(boxGraphics);
         screen.app.context.getMenuScreen().drawGold(boxGraphics);
         screen.app.context.getMenuScreen().drawGrid(boxGraphics, false, 2);
         boxGraphics.setClip(0, 0, 320, 240);
         break;
      case 1:
      case 2:
         this.drawSlots(graphics);
      }

   }

   public final void selectEquip() {
      // Takes whatever the grid highlights; with nothing selected the state stays at 0.
      this.inventory = (EquipInfo)app.context.getMenuScreen().getSelectedItem();
      if (this.inventory != null) {
         this.setState((byte)1);
      }

   }

   /**
    * An empty slot moves on to gem choice, and an occupied one only shows a message.
    */
   private void onSlotSelected() {
      if (this.selectedItem() == null) {
         this.setState((byte)2);
      } else {
         WorldScreen.getInstance().showMessage(this, "已镶嵌宝石！");
      }

   }

   public final void tryInlay() {
      MenuScreen menu = app.context.getMenuScreen();
      Entity selected;
      if ((selected = menu.getSelectedItem()) != null) {
         if (selected instanceof ArmorItem) {
            ArmorItem gem = (ArmorItem)selected;
            // selectedItem runs first and sets selectedGroup, so the group test sees the slot
            // under the cursor; group 0 gems fit armor slots and group 1 gems fit gem slots.
            if (this.selectedItem() == null && this.selectedGroup == gem.group()) {
               String prompt = this.inventory.name() + "+" + this.selectedGem().name() + "，需金钱" + inlayCost(this.selectedGem(), this.inventory.level()) + "概率" + inlaySuccessRate(this.selectedGem(), this.inventory.level()) + "%,是否镶嵌？";
               if (WorldScreen.getInstance().confirm(this, prompt)) {
                  // Money is checked only after the player confirms and is spent before the roll,
                  // so a failed inlay still costs it.
                  long amount = inlayCost(this.selectedGem(), this.inventory.level());
                  if (app.context.getPlayer().getMoney() >= amount) {
                     app.context.getPlayer().spendMoney(amount);
                     boolean success;
                     if (this.alwaysSucceeds) {
                        success = true;
                     } else {
                        int roll;
                        boolean rolledSuccess;
                        // A roll of 1..100 succeeds if it is at most the rate, so a 90% rate
                        // succeeds 90 times in 100.
                        if ((roll = RandomUtil.randomRange(1, 100)) > 0 && roll <= inlaySuccessRate(this.selectedGem(), this.inventory.level())) {
                           rolledSuccess = true;
                        } else {
                           rolledSuccess = false;
                        }

                        success = rolledSuccess;
                     }

                     if (success) {
                        this.inlaySelected();
                        this.setState((byte)1);
                        WorldScreen.getInstance().showMessage(this, "镶嵌成功！");
                     } else {
                        // Failure removes one of the gem from the player's inventory and stays in
                        // gem choice; success goes through inlaySelected, which also removes one,
                        // and returns to slot choice.
                        app.context.getPlayer().getInventory().remove(this.selectedGem(), 1);
                        this.setState((byte)2);
                        WorldScreen.getInstance().showMessage(this, "镶嵌失败！");
                     }
                  } else {
                     WorldScreen.getInstance().showMessage(this, "金钱不足！");
                  }
               }
            } else {
               WorldScreen.getInstance().showMessage(this, this.selectedItem() != null ? "已镶嵌宝石！" : "宝石与槽类型不合！"); // an occupied slot is not a type mismatch
            }
         } else {
            WorldScreen.getInstance().showMessage(this, "此物品不可镶嵌！");
         }
      }

   }

   /**
    * Total slots on the chosen equipment; the cursor wraps within this count.
    */
   private int slotCount() {
      return this.inventory.armorSlots().length + this.inventory.gemSlots().length;
   }

   /**
    * Draws the slot panel and also handles taps on it. Slots run diagonally from (169, 78), each
    * one 14 px left of and 14 px below the last, so the third slot is at (141, 106).
    */
   private void drawSlots(Graphics graphics) {
      UiRenderer.drawFramedBox(graphics, 72, 16, 176, 208, (byte)0);
      UiRenderer.drawLabelBox(graphics, (byte)0, (byte)1, 80, 120, 26, false, this.mosaicSprites, 1);
      UiRenderer.drawPanelFrame(graphics, 114, 51);
      graphics.drawImage(this.swordImage, 160, 88, 3);
      int x = 169;
      int y = 78;
      int slot = 0;

      int index;
      for(index = 0; index < this.inventory.armorSlots().length; ++index) {
         graphics.drawImage(this.slotImages[0], x, y, 3);
         // On an armor slot the cursor is a diamond when the slot holds a group 1 item and a
         // circle otherwise; gem slots always get the diamond.
         if (slot == this.cursorIndex) {
            if (this.selectedItem() != null && this.selectedItem().group() == 1) {
               drawCursor(graphics, x, y);
            } else {
               graphics.setColor(16316584);
               graphics.drawArc(x - 10, y - 10, 18, 18, 0, 360);
            }
         }

         if (this.inventory.armorAt(index) != null) {
            this.inventory.armorAt(index).draw(graphics, x, y);
         }

         // Tapping any armor slot goes to state 1, and it also inlays straight away if the cursor
         // is already on that slot.
         if ((this.state == 1 || this.state == 2) && this.touchAInRect(x - 10, y - 10, 18, 18)) {
            this.setState((byte)1);
            if (this.cursorIndex == slot) {
               this.onSlotSelected();
            }
         }

         x -= 14;
         y += 14;
         ++slot;
      }

      for(index = 0; index < this.inventory.gemSlots().length; ++index) {
         graphics.drawImage(this.slotImages[1], x, y, 3);
         if (slot == this.cursorIndex) {
            drawCursor(graphics, x, y);
         }

         if (this.inventory.gemAt(index) != null) {
            this.inventory.gemAt(index).draw(graphics, x, y);
         }

         // A gem slot reacts to a tap only in state 1 and only when the cursor is already on it,
         // and taps never move the cursor.
         if (this.state == 1 && this.touchAInRect(x - 10, y - 10, 18, 18) && this.cursorIndex == slot) {
            this.onSlotSelected();
         }

         x -= 14;
         y += 14;
         ++slot;
      }

      app.context.getMenuScreen().paintHint(graphics);
      app.context.getMenuScreen().drawGold(graphics);
      app.context.getMenuScreen().drawGrid(graphics, false, 3);
   }

   /**
    * Draws a diamond whose corners lie 10 px from (x, y) in each direction.
    */
   private static void drawCursor(Graphics graphics, int x, int y) {
      graphics.setColor(16316584);
      graphics.drawLine(x - 10, y, x, y - 10);
      graphics.drawLine(x - 10, y, x, y + 10);
      graphics.drawLine(x, y - 10, x + 10, y);
      graphics.drawLine(x, y + 10, x + 10, y);
   }

   /**
    * Walks armor slots then gem slots with a running index and returns the item at cursorIndex, or
    * null when that slot is empty or no slot matches; when none matches, selectedGroup keeps its
    * earlier value.
    */
   public final ArmorItem selectedItem() {
      ArmorItem item = null;
      int slot = 0;

      int index;
      for(index = 0; index < this.inventory.armorSlots().length; ++index) {
         if (this.cursorIndex == slot) {
            item = this.inventory.armorAt(index);
            this.selectedGroup = 0;
         }

         ++slot;
      }

      for(index = 0; index < this.inventory.gemSlots().length; ++index) {
         if (this.cursorIndex == slot) {
            item = this.inventory.gemAt(index);
            this.selectedGroup = 1;
         }

         ++slot;
      }

      return item;
   }

   /**
    * Uses the same walk as selectedItem to put the highlighted gem into the slot under the cursor,
    * then removes one of that gem from the player's inventory.
    */
   private void inlaySelected() {
      int slot = 0;

      int index;
      for(index = 0; index < this.inventory.armorSlots().length; ++index) {
         if (this.cursorIndex == slot) {
            this.inventory.setArmorAt(index, this.selectedGem());
         }

         ++slot;
      }

      for(index = 0; index < this.inventory.gemSlots().length; ++index) {
         if (this.cursorIndex == slot) {
            this.inventory.setGemAt(index, this.selectedGem());
         }

         ++slot;
      }

      app.context.getPlayer().getInventory().remove(this.selectedGem(), 1);
   }

   /**
    * While set, inlays succeed without a roll; onEnter and update clear it.
    */
   public final void setAlwaysSucceeds(boolean alwaysSucceeds) {
      this.alwaysSucceeds = alwaysSucceeds;
   }

   public final byte getState() {
      return this.state;
   }

   /**
    * State 0 opens menu mode 1 with the grid focused, state 1 opens mode 0 unfocused while keys
    * move the slot cursor, and state 2 opens mode 0 focused for gem choice; other values leave the
    * menu alone.
    */
   public final void setState(byte state) {
      this.state = state;
      if (this.state == 0) {
         app.context.getMenuScreen().openMode((byte)1);
         app.context.getMenuScreen().setGridFocused(true);
      } else if (this.state == 1) {
         app.context.getMenuScreen().openMode((byte)0);
         app.context.getMenuScreen().setGridFocused(false);
      } else if (this.state == 2) {
         app.context.getMenuScreen().openMode((byte)0);
         app.context.getMenuScreen().setGridFocused(true);
      }

   }

   /**
    * Reads the grid's current selection on each call, so it gives the gem only while the grid
    * still highlights it; tryInlay checks the type before relying on the cast.
    */
   private ArmorItem selectedGem() {
      return (ArmorItem)app.context.getMenuScreen().getSelectedItem();
   }

   public final EquipInfo getInventory() {
      return this.inventory;
   }

   /**
    * The base cost is chosen by group, by kind 7 or 9 within group 1, and by tier = (code - 54) %
    * 3, then raised 40% per equipment level with integer division at each step. For a group 0 tier
    * 1 gem at level 2: 273 * 14 / 10 = 382, then 382 * 14 / 10 = 534. A tier outside 0 to 2 leaves
    * the cost at 0.
    */
   private static long inlayCost(ArmorItem gem, int level) {
      long cost = 0L;
      int tier = (gem.code() - 54) % 3;
      if (gem.group() == 0) {
         if (tier == 0) {
            cost = 70L;
         } else if (tier == 1) {
            cost = 273L;
         } else if (tier == 2) {
            cost = 1400L;
         }
      } else if (gem.kind() != 7 && gem.kind() != 9) {
         if (tier == 0) {
            cost = 100L;
         } else if (tier == 1) {
            cost = 1207L;
         } else if (tier == 2) {
            cost = 10966L;
         }
      } else if (tier == 0) {
         cost = 300L;
      } else if (tier == 1) {
         cost = 2000L;
      } else if (tier == 2) {
         cost = 5850L;
      }

      for(int step = 0; step < level; ++step) {
         cost *= 14L;
         cost /= 10L;
      }

      return cost;
   }

   /**
    * The base rate falls with tier and is lower for group 1 than group 0, then drops 5 points per
    * equipment level. A group 1 tier 2 gem starts at 30, so from level 6 the rate is 0 or below
    * and a roll never succeeds. A tier outside 0 to 2 keeps 100.
    */
   private static int inlaySuccessRate(ArmorItem gem, int level) {
      int rate = 100;
      int tier = (gem.code() - 54) % 3;
      if (gem.group() == 0) {
         if (tier == 0) {
            rate = 90;
         } else if (tier == 1) {
            rate = 70;
         } else if (tier == 2) {
            rate = 50;
         }
      } else if (tier == 0) {
         rate = 70;
      } else if (tier == 1) {
         rate = 50;
      } else if (tier == 2) {
         rate = 30;
      }

      for(int step = 0; step < level; ++step) {
         rate -= 5;
      }

      return rate;
   }

   static {
      long[] baseFees = new long[]{3900L, 10866L, 18000L, 46800L, 87733L};
   }
}
