/*
 * Runs a merchant: a three-entry menu that leads to a buy flow (goods list, then a quantity page)
 * and to a sell flow that uses the world's menu screen as the bag grid. open loads a shop's goods
 * and calls update, which blocks in its own frame loop until running turns false. Each frame,
 * paintLayer reads input for the current mode, acts on it, then redraws the world and the shop
 * layer. In this class, modes change through setMode, which resets the cursor and quantity each
 * time. Results are shown through showMessage, a modal loop that returns only after the box is
 * dismissed. onEnter must run before open or prepareShop, because both use the ShopScreen it
 * creates.
 */
package app.merchant;

import app.ui.MessageBox;
import app.ui.ShopScreen;
import game.BaseScreen;
import game.data.GameDataTables;
import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.GameEngine;
import item.Entity;
import item.MerchantCategory;

public final class MerchantScene extends BaseScreen {
   // current page: 0 = menu, 1 = goods list, 2 = buy quantity, 6 = sell list, 7 = sell quantity
   byte mode;
   /**
    * Created in onEnter and set to null in onExit; open, prepareShop and setMode all dereference
    * it.
    */
   private ShopScreen shopScreen;
   private MerchantCategory category;
   private Entity[] items;
   private byte selectedIndex;
   Entity selectedItem;
   /**
    * Buy quantity, kept in 1..99 by the wrap-around in mode 2 and reset to 1 by every setMode.
    */
   int quantity;
   private byte menuCount;
   /**
    * Milliseconds accumulated by the timed modes 3–5 and 8–9; reset to 0 when it reaches 1000.
    */
   private int timer;
   /**
    * Ends update's frame loop when set to false; also written every frame in mode 6.
    */
   private boolean running;
   private MessageBox messageBox;

   public MerchantScene(GameCanvas canvas) {
      super(canvas);
      this.selectedIndex = 0;
      this.quantity = 1;
      // Three entries, matching the three branches of handleMenuSelect; the menu cursor wraps
      // within 0..menuCount-1.
      this.menuCount = 3;
      this.timer = 0;
      this.running = true;
   }

   /**
    * Builds the per-visit UI objects; the message box sits at 53,47 and is 213 by 106.
    */
   public final void onEnter() {
      super.onEnter();
      this.shopScreen = new ShopScreen(this);
      this.shopScreen.initialize();
      this.messageBox = new MessageBox(53, 47, 213, 106);
   }

   /**
    * Releases what onEnter built, so onEnter has to run again before the next open.
    */
   public final void onExit() {
      super.onExit();
      this.shopScreen.release();
      this.shopScreen = null;
      this.selectedItem = null;
      this.messageBox.release();
      this.messageBox = null;
   }

   /**
    * Acts on the menu entry under selectedIndex: 0 opens the goods list, 1 opens selling, and 2
    * closes the shop.
    */
   private void handleMenuSelect() {
      if (this.selectedIndex == 0) {
         this.setMode((byte)1);
      } else if (this.selectedIndex == 1) {
         // The world's menu screen is switched to tab 1, reset and put in mode 1 before this scene
         // moves to mode 6, where it reads that screen's grid.
         WorldScreen.getInstance().getMenuScreen().tab = 1;
         WorldScreen.getInstance().getMenuScreen().reset();
         WorldScreen.getInstance().getMenuScreen().mode = 1;
         this.setMode((byte)6);
      } else if (this.selectedIndex == 2) {
         // Clearing running makes update leave its loop after this frame.
         this.running = false;
         this.prepareView();
      }

   }

   /**
    * A purchase is allowed only when the player's reputation is at least the category's
    * requirement for the highlighted slot; otherwise a message names the required amount.
    */
   private void handleBuySelect() {
      if (WorldScreen.getInstance().getPlayer().getReputation() >= this.category.getRequiredReputation(this.selectedIndex)) {
         // selectedItem has to be set before setMode(2), because setMode reads its price for that
         // mode.
         this.selectedItem = this.items[this.selectedIndex];
         this.setMode((byte)2);
         this.shopScreen.setCoins(this.selectedItem.getPrice() * this.quantity);
      } else {
         this.showMessage("声望不足！需" + this.category.getRequiredReputation(this.selectedIndex) + "声望开启。");
      }

   }

   /**
    * Handles one frame of input for the current mode, then draws. Input is tested in a fixed order
    * within each mode, so when several inputs arrive in the same frame, only the first match takes
    * effect.
    */
   public final void paintLayer(Graphics g, int elapsed) {
      switch(this.mode) {
      case 0:
         // Touch selection works in two taps: the first tap on a row only moves the highlight, and
         // a second tap on the row that is already highlighted activates it.
         for(int row = 0; row < this.shopScreen.getItemList().getItemCount(); ++row) {
            // Each row's hit box is moved up by half of the gap between row height and font
            // height, so it is centred on the text; for example, with rowHeight 20 and a 14-pixel
            // font, row 2 starts at y + 40 - 3.
            if(this.touchAInRect(this.shopScreen.getItemList().getX(), this.shopScreen.getItemList().getY() + row * this.shopScreen.getItemList().getRowHeight() - (this.shopScreen.getItemList().getRowHeight() - g.getFont().getHeight()) / 2, this.shopScreen.getItemList().getWidth(), this.shopScreen.getItemList().getRowHeight())) {
               if(this.selectedIndex == row) {
                  this.handleMenuSelect();
               }

               this.selectedIndex = (byte)row;
               this.shopScreen.moveSelection(this.selectedIndex);
            }
         }

         // In this mode, the confirm inputs take priority over cancel, and cancel takes priority
         // over the two step keys.
         if(!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped()) {
            if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
               // The menu cursor wraps: stepping back from 0 gives menuCount - 1 (2), and stepping
               // forward from 2 gives 0.
               if(GameCanvas.isKeyPressed(16448)) {
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = (byte)(this.menuCount - 1);
                  }

                  this.shopScreen.moveSelection(this.selectedIndex);
               } else if(GameCanvas.isKeyPressed(36864)) {
                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.menuCount) {
                     this.selectedIndex = 0;
                  }

                  this.shopScreen.moveSelection(this.selectedIndex);
               }
            } else {
               this.running = false;
               this.prepareView();
            }
         } else {
            this.handleMenuSelect();
         }
         break;
      case 1:
         // A drag inside the 72,16,176,208 area scrolls the goods list by one row per frame and
         // skips tap handling for that frame.
         if(this.dragDownAmount(72, 16, 176, 208) != 0) {
            this.shopScreen.getDetailList().setScrollOffset(this.shopScreen.getDetailList().getScrollOffset() - 1);
         } else if(this.dragUpAmount(72, 16, 176, 208) != 0) {
            this.shopScreen.getDetailList().setScrollOffset(this.shopScreen.getDetailList().getScrollOffset() + 1);
         } else {
            // Only rows on screen are hit-tested, so this is the smaller of the item count and the
            // visible row count.
            int visibleRows;
            if(this.shopScreen.getDetailList().getItemCount() > this.shopScreen.getDetailList().getVisibleRows()) {
               visibleRows = this.shopScreen.getDetailList().getVisibleRows();
            } else {
               visibleRows = this.shopScreen.getDetailList().getItemCount();
            }

            for(int row = 0; row < visibleRows; ++row) {
               if(this.touchAInRect(this.shopScreen.getDetailList().getX(), this.shopScreen.getDetailList().getY() + row * this.shopScreen.getDetailList().getRowHeight() - (this.shopScreen.getDetailList().getRowHeight() - g.getFont().getHeight()) / 2, this.shopScreen.getDetailList().getWidth(), this.shopScreen.getDetailList().getRowHeight())) {
                  // The tapped row's index in the full list is the scroll offset plus its
                  // on-screen row.
                  if(this.selectedIndex == this.shopScreen.getDetailList().getScrollOffset() + row) {
                     this.handleBuySelect();
                  }

                  this.selectedIndex = (byte)(this.shopScreen.getDetailList().getScrollOffset() + row);
                  this.shopScreen.moveSelection(this.selectedIndex);
               }
            }
         }

         // Confirm is checked after the touch pass, so a tap can choose an item and a confirm in
         // the same frame can buy it.
         if(GameCanvas.isKeyPressed(262657) || this.isBottomLeftTapped()) {
            this.handleBuySelect();
         } else {
            if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
               // Unlike the menu, the goods cursor stops at 0 and at items.length - 1 instead of
               // wrapping.
               if(GameCanvas.isKeyPressed(16448)) {
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = 0;
                  }

                  this.shopScreen.moveSelection(this.selectedIndex);
               } else {
                  if(GameCanvas.isKeyPressed(36864)) {
                     ++this.selectedIndex;
                     if(this.selectedIndex >= this.items.length) {
                        this.selectedIndex = (byte)(this.items.length - 1);
                     }

                     this.shopScreen.moveSelection(this.selectedIndex);
                  }
               }
            } else {
               this.running = false;
               this.prepareView();
            }
         }
         break;
      case 2:
         // The quantity page has both confirm/cancel buttons and two step arrows; each one can be
         // triggered by a key or by tapping its rectangle.
         if(!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped() && !this.touchAInRect(104, 142, 40, 20)) {
            if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped() && !this.touchAInRect(184, 142, 40, 20)) {
               // Stepping down from 1 wraps to 99, and stepping up from 99 wraps to 1; the
               // displayed cost is recomputed after every step.
               if(!GameCanvas.isKeyPressed(65792) && !this.touchAInRect(167, 102, 10, 10)) {
                  if(GameCanvas.isKeyPressed(132096) || this.touchAInRect(187, 102, 10, 10)) {
                     if(this.quantity < 99) {
                        ++this.quantity;
                     } else {
                        this.quantity = 1;
                     }

                     this.shopScreen.setCoins(this.selectedItem.getPrice() * this.quantity);
                  }
               } else {
                  if(this.quantity > 1) {
                     --this.quantity;
                  } else {
                     this.quantity = 99;
                  }

                  this.shopScreen.setCoins(this.selectedItem.getPrice() * this.quantity);
               }
            } else {
               this.setMode((byte)1);
            }
         } else if(this.app.context.getPlayer().getMoney() >= this.selectedItem.getPrice() * this.quantity) {
            boolean added = false;
            // Money is spent only when the inventory accepts all of the items; when addEntityCount
            // reports failure, the player keeps the money and sees the bag-full message.
            if(this.app.context.getPlayer().addEntityCount(this.selectedItem, this.quantity)) {
               added = true;
               this.app.context.getPlayer().spendMoney((long)(this.selectedItem.getPrice() * this.quantity));
            }

            // Both outcomes show their message first and then return to the goods list, so the
            // list reappears only after the box is dismissed.
            if(added) {
               this.app.context.getMenuScreen().refreshSlots();
               this.showMessage("购买成功！");
               this.setMode((byte)1);
            } else {
               this.showMessage("背包已满！");
               this.setMode((byte)1);
            }
         } else {
            this.showMessage("金钱不足！");
            this.setMode((byte)1);
         }
         break;
      case 3:
      case 4:
      case 5:
         // Modes 3–5 hold for 1000 ms of accumulated elapsed time and then return to the goods
         // list.
         this.timer += elapsed;
         if(this.timer >= 1000) {
            this.timer = 0;
            this.setMode((byte)1);
         }
         break;
      case 6:
         // running is set from stayOpen at the end of this case, so every path except cancel keeps
         // the shop open.
         boolean stayOpen = true;
         MenuScreen sellMenu = WorldScreen.getInstance().getMenuScreen();
         if(!sellMenu.gridFocused) {
            // With the grid unfocused, confirm focuses the grid at slot 0, cancel closes the whole
            // shop and clears the hint, and any other input goes to switchBagTab.
            if(!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped()) {
               if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
                  sellMenu.switchBagTab();
               } else {
                  stayOpen = false;
                  sellMenu.setHint("");
               }
            } else {
               sellMenu.gridFocused = true;
               sellMenu.selectedIndex = 0;
               sellMenu.refreshHint();
            }
         } else {
            // With the grid focused, confirm starts a sale of the selected slot, cancel returns
            // focus to the tabs, and other input moves the grid cursor.
            if(!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped()) {
               if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped()) {
                  sellMenu.moveGridSelection();
               } else {
                  sellMenu.gridFocused = false;
               }
            } else {
               this.beginSell();
            }
         }

         this.running = stayOpen;
         break;
      case 7:
         // On the sell page, the menu screen's levelIndex multiplies the half price; for example,
         // a price of 25 with levelIndex 3 shows 12 * 3 = 36, because the halving uses integer
         // division.
         MenuScreen menu = WorldScreen.getInstance().getMenuScreen();
         if(!GameCanvas.isKeyPressed(262657) && !this.isBottomLeftTapped() && !this.touchAInRect(104, 142, 40, 20)) {
            if(!GameCanvas.isKeyPressed(2) && !this.isBottomRightTapped() && !this.touchAInRect(184, 142, 40, 20)) {
               if(this.touchAInRect(167, 92, 10, 10)) {
                  menu.prevLevel();
                  this.shopScreen.setCoins(menu.getSelectedItem().getPrice() / 2 * menu.levelIndex);
               } else if(this.touchAInRect(187, 92, 10, 10)) {
                  menu.nextLevel();
                  this.shopScreen.setCoins(menu.getSelectedItem().getPrice() / 2 * menu.levelIndex);
               } else {
                  // Any other input goes to the menu screen; the shown amount is refreshed only
                  // when handleCountInput reports a change.
                  boolean changed = menu.handleCountInput();
                  if(changed) {
                     this.shopScreen.setCoins(menu.getSelectedItem().getPrice() / 2 * menu.levelIndex);
                  }
               }
            } else {
               // Cancel returns to the grid and resets levelIndex, so the next sale starts again
               // from 0.
               this.setMode((byte)6);
               menu.levelIndex = 0;
            }
         } else {
            MenuScreen sellList = WorldScreen.getInstance().getMenuScreen();
            Entity item = sellList.getItem(sellList.selectedIndex);
            // Confirm does nothing while levelIndex is 0, and the page stays open.
            if(sellList.levelIndex > 0) {
               // Items that cannot be sold leave the bag and the money unchanged, and the page
               // returns to the grid after the message.
               if(item.isSellable()) {
                  sellList.destroySelected();
                  // Money is added from the item captured before destroySelected, because afterwards the
                  // selected slot may be empty or hold a different item.
                  this.app.context.getPlayer().addMoney((long)(item.getPrice() / 2 * sellList.levelIndex));
                  sellList.refreshSlots();
                  this.showMessage("卖出成功！");
                  if(sellList.getSelectedItem() != null) {
                     this.shopScreen.setCoins(sellList.getSelectedItem().getPrice() / 2 * sellList.levelIndex);
                  } else {
                     this.shopScreen.setCoins(0);
                  }

                  this.setMode((byte)6);
               } else {
                  this.showMessage("物品无法卖出！");
                  this.setMode((byte)6);
               }

               // levelIndex is reset after the sale attempt, whatever its outcome.
               sellList.levelIndex = 0;
            }
         }
         break;
      case 8:
      case 9:
         // Modes 8 and 9 are the sell-side timed pauses: after 1000 ms they return to the grid
         // instead of the goods list.
         this.timer += elapsed;
         if(this.timer >= 1000) {
            this.timer = 0;
            this.setMode((byte)6);
         }
      }

      // Drawing happens after the input for every mode: first the world, then the renderer layers
      // that include shopScreen.
      WorldScreen.getInstance().render();
      this.setLayer(elapsed);
      this.drawRenderer();
   }

   // the world with the shop over it, as paintLayer draws it (the tutorial's hints are drawn over this)
   public final void paint(Graphics g) {
      WorldScreen.getInstance().render();
      this.drawRenderer();
   }

   /**
    * Blocking shop loop. It pauses the world context for the duration of the visit, then resumes
    * it after the shop layer has been removed.
    */
   public final void update() {
      this.app.context.pause();
      this.renderer.add(this.shopScreen);
      // Reset to true here because the previous visit ended with running false.
      this.running = true;

      // The order within each frame is: start the frame, poll input, handle and draw, then end the
      // frame.
      while(this.running) {
         int elapsed = this.beginFrame();
         this.app.updateInput();
         this.paintLayer(this.graphics, elapsed);
         this.endFrame();
      }

      this.renderer.remove(this.shopScreen);
      this.prepareView();
      this.app.context.resume();
   }

   /**
    * Shop ids are widened from byte to short for the table lookup; the shop's item names are
    * printed to standard output before the visit starts.
    */
   public final void open(byte shopId) {
      this.category = GameDataTables.getInstance().getShop((short)shopId);
      this.items = this.category.getItems();
      this.shopScreen.setSellItems(this.items);
      this.setMode((byte)0);

      for(int index = 0; index < this.items.length; ++index) {
         System.out.println(this.items[index].getName());
      }

      // update blocks until the player leaves, so the references below are cleared only after the
      // visit has ended.
      this.update();

      for(int index = 0; index < this.items.length; ++index) {
         this.items[index] = null;
      }

      this.items = null;
      this.category = null;
   }

   /**
    * Every mode change returns the cursor to row 0 and the quantity to 1, and passes the mode on
    * to shopScreen.
    */
   public final void setMode(byte newMode) {
      this.mode = newMode;
      this.selectedIndex = 0;
      this.quantity = 1;
      this.shopScreen.setMode(this.mode);
      // In mode 2, selectedItem must already be set, or the price lookup fails.
      if(this.mode == 2) {
         this.shopScreen.setCoins(this.selectedItem.getPrice() * this.quantity);
      }

   }

   public final String getCategoryName() {
      return this.category.getName();
   }

   public final Entity getSelectedItem() {
      return this.selectedItem;
   }

   public final int getQuantity() {
      return this.quantity;
   }

   /**
    * Enters the sell page only when the menu screen's selected slot holds an item; on an empty
    * slot the grid stays active.
    */
   public final void beginSell() {
      MenuScreen menu = WorldScreen.getInstance().getMenuScreen();
      if(menu.getItem(menu.selectedIndex) != null) {
         this.setMode((byte)7);
         this.shopScreen.setCoins(menu.getSelectedItem().getPrice() / 2 * menu.levelIndex);
      }

   }

   /**
    * Modal message loop with its own frames. It keeps drawing the world, the shop and the box
    * until the player confirms or taps, and only once the box reports that it is finished.
    */
   private void showMessage(String text) {
      this.messageBox.setText(text);
      boolean waiting = true;

      while(waiting) {
         this.app.updateInput();
         int elapsed = this.beginFrame();
         // Input is polled before the frame starts here, which is the reverse of the order used in
         // update.
         if((GameCanvas.isKeyPressed(262657) || this.isScreenTapped()) && this.messageBox.isFinished()) {
            waiting = false;
         }

         WorldScreen.getInstance().render();
         this.setLayer(elapsed);
         this.drawRenderer();
         this.messageBox.update(elapsed);
         this.messageBox.paint(this.graphics);
         this.endFrame();
      }

      // Flushing input prevents the press that dismissed the box from also acting on the caller's
      // next frame.
      GameCanvas.flushInput();
      this.prepareView();
   }

   public final MerchantCategory getCategory() {
      return this.category;
   }

   // members used by save

   /**
    * The tutorial's shop steps: the shop's goods shown at the menu (mode 0) without the shop's own frame loop; null
    * closes it again.
    */
   final void prepareShop(MerchantCategory shop) {
      // The shop layer is added to the renderer directly, so it is drawn by whatever loop calls
      // drawRenderer.
      if(shop != null) {
         this.category = shop;
         this.items = shop.getItems();
         this.shopScreen.setSellItems(this.items);
         this.setMode((byte)0);
         this.renderer.add(this.shopScreen);
      } else if(this.category != null) {
         this.renderer.remove(this.shopScreen);
         this.items = null;
         this.category = null;
         this.selectedItem = null;
      }
   }
}
