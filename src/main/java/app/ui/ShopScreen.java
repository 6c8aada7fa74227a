/*
 * Merchant screen that draws and animates one of ten modes held in mode. Mode 0 is the
 * buy/sell/cancel menu, modes 1 to 5 are buy views over the category item list with a scrolling
 * side panel, and modes 6 to 9 are sell views drawn mainly by the menu screen. initialize must run
 * before painting, updating, switching modes or release, since it creates both lists, the side
 * panel, the label sprites and the coin display. setMode switches views and resets the selection
 * through moveSelection; paint and update then dispatch on the same mode.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.merchant.MerchantScene;
import item.Entity;

/**
 * 商人场景.
 * 
 */
public final class ShopScreen extends Sprite implements Ticker {
    
    /** 购买/出售/取消菜单 */
    private ItemList itemList;
    
    /** 物品列表 */
    private ItemList detailList;

    /** 状态 */
    private byte mode;
    
    private ScrollLabel sidePanel;
    
    /** 游戏场景 */
    private MerchantScene game;
    
    /** 确定选择. */
    private game.sprite.Sprite[] confirmLabels;
    
    /** 出售标签 */
    private game.sprite.Sprite[] sellLabels;

    /** 金币面板 */
    private DigitDisplay coinBox;
    
    /** 构造函数 */
    public ShopScreen(MerchantScene game) {
    	super(0, 0, 320, 240);
        this.game = game;
        this.kind = 72;
    }
    
    public final void initialize() {
        String[] startLabels = {"购买", "出售", "取消"};
        
        // The menu list is 30 pixels wide, centred on x 160, and three rows tall, centred on y
        // 120; with a line height of 20 it spans y 90 to 150.
        int itemHeight = FontUtil.lineHeight;
        
        game.sprite.Sprite[] labels = new game.sprite.Sprite[startLabels.length];
        // 创建标签
        for (int i = 0; i < startLabels.length; i++)
            labels[i] =
                UiRenderer.findLabelItem(startLabels[i]);
        
        // 商人系统
        itemList = new ItemList(
                160 - 15, 120 - itemHeight * startLabels.length / 2, 15 * 2,
                itemHeight * startLabels.length);
        itemList.setVisibleRows((byte) 3, 0xffffff);
        // No array is set yet, so this call returns without effect; the indices are set directly
        // once the icons are attached.
        itemList.setSelectedIndex((byte) 0);
        itemList.icons = labels;
        itemList.scrollOffset = 0;
        itemList.selectedIndex = 0;
        
        // 详细项目清单
        detailList = new ItemList(160 - 60, 20 + 18, 4 * 30, 5 * 30);
        // The item list is 120×150 at (100, 38), and six rows give each row a height of 25.
        detailList.setVisibleRows((byte) 6, 0xffffff);
        detailList.setSelectedIndex((byte) 0);
        // Paint mode 2 leaves out ItemList's own frame, because drawShopBackground draws a larger
        // frame around it.
        detailList.paintMode = 2;

        sidePanel = new ScrollLabel(160 - 8, itemHeight);
        sidePanel.setImage((Image) null);
        
        // Slots 2 and 3 hold the total-price and gold labels, which both confirm dialogs read for
        // the payment row and the price position.
        confirmLabels = new game.sprite.Sprite[4];
        confirmLabels[0] = UiRenderer.findLabelItem("确认彩色");
        confirmLabels[1] = UiRenderer.findLabelItem("取消彩色");
        confirmLabels[2] = UiRenderer.findLabelItem("总价");
        confirmLabels[3] = UiRenderer.findLabelItem("金币");
        
        sellLabels = new game.sprite.Sprite[6];
        sellLabels[0] = UiRenderer.findLabelItem("卖出");
        sellLabels[1] = UiRenderer.findLabelItem("取消");
        
        // The coin display starts with zero size and gets its position only when drawAt is called.
        coinBox = new DigitDisplay(0, 0, 0, 0);
        coinBox.setImage(UiRenderer.getNumImage(0), (byte) 5);
    }
    
    /**
     * 设置状态.
     * @param mode 状态.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        
        // 刷新选择状态
        moveSelection((byte) 0);
    }
    
    /**
     * 获取购买列表.
     */
    public final ItemList getDetailList() {
        return detailList;
    }
    
    public final void release() {
        super.release();
        
        // Each child is released before its reference is cleared.
        itemList.release();
        itemList = null;
        detailList.release();
        detailList = null;
        
        game = null;
        
        sidePanel.release();
        sidePanel = null;
        
        for (int i = 0; i < confirmLabels.length; i++)
            confirmLabels[i] = null;
        confirmLabels = null;
        for (int i = 0; i < sellLabels.length; i++)
        	sellLabels[i] = null;
        sellLabels = null;
        
        coinBox.release();
        coinBox = null;
    }
    
    public final void paint(Graphics g) {
        
        // Mode 0 draws only the menu list; every other mode starts from the shop or sell
        // background and adds its own dialog or message.
        switch (mode) {
            // 控件
            case 0:
                itemList.paint(g);
                break;
            
            case 1:
                drawShopBackground(g);
                break;
                
            // Modes 2 and 7 draw the same confirm dialog over their background: a bar, confirm
            // buttons, the item name, the quantity and the total-price row.
            case 2: {
                drawShopBackground(g);

                UiRenderer.drawHorizontalBar(g, 160 - 60, 60, 120);
                
                // 绘制确定按钮
                UiRenderer.drawConfirmButtons(g, 104, 162, 112, confirmLabels);
                
                // 绘制所选商品名称
                UiRenderer.drawCenteredText(g,
                        160 - 74, 120 - 3, 120 - 50,
                        false, game.getSelectedItem().getName(), 1, 0xffffff);
                
                // 绘制购买数量
                UiRenderer.drawQuantity(g, 120 - 3, 96, game.getQuantity());

                // 支付信息
                UiRenderer.drawPairLabel(g, (byte) 0, 120 - 3,
                        118, confirmLabels[2], confirmLabels[3]);

                // 价格的左侧位置
                int wLeft = 203 - confirmLabels[3].getBoundH() - 
                coinBox.getWidth() - 5;
                
                // 绘制价格 对齐左
                coinBox.drawAt(g, wLeft, 118 + (20 - coinBox.getHeight()) / 2);
                
                // The coin box above is placed left of x 203 by the gold label's getBoundH(), its
                // own width and a 5-pixel gap, and centred in a 20-pixel row at y 118; the clip is
                // then restored to the whole screen for the bottom buttons.
                g.setClip(0, 0, 320, 240);
                break;
            }
            
            case 3:
                drawShopBackground(g);
                // Modes 3 to 5 are result messages over the shop view: purchase done, not enough
                // gold and bag full.
                UiRenderer.drawMessage(g, "购买成功！");
                break;
            
            case 4:
                drawShopBackground(g);
                UiRenderer.drawMessage(g, "金钱不足！");
                break;
            
            case 5:
                drawShopBackground(g);
                UiRenderer.drawMessage(g, "背包容量不足！");
                break;
            
            case 6:
                drawSellBackground(g);
                break;
            
            case 7: {
                drawSellBackground(g);

                UiRenderer.drawHorizontalBar(g, 160 - 60, 60, 120);
                
                // 绘制确定按钮
                UiRenderer.drawConfirmButtons(g, 104, 162, 112, sellLabels);
                
                // 得到所选的商品
                Entity selected = game.app.context.getMenuScreen().getSelectedItem();
                // The sell dialog reads its item and quantity from the menu screen, the quantity
                // through getLevelIndex; a null item leaves the name blank.
                int quantity = game.app.context.getMenuScreen().getLevelIndex();

                // 绘制所选商品名称
                if (selected != null)
                    UiRenderer.drawCenteredText(g,
                        160 - 74, 120 - 3, 120 - 50,
                        false, selected.getName(), 1, 0xffffff);
                
                // 绘制出售数量
                UiRenderer.drawQuantity(g, 120 - 3, 95, quantity);

                // 支付信息
                UiRenderer.drawPairLabel(g, (byte) 0, 120 - 3,
                        118, confirmLabels[2], confirmLabels[3]);

                // 价格的左侧位置
                int wLeft = 203 - confirmLabels[3].getBoundH() - 
                coinBox.getWidth() - 5;
                
                // 绘制价格 对齐左
                coinBox.drawAt(g, wLeft, 118 + (20 - coinBox.getHeight()) / 2);

                // The price shown here uses the same coinBox value as the buy dialog, set through
                // setCoins.
                g.setClip(0, 0, 320, 240);
                break;
            }
            
            case 8:
                drawSellBackground(g);
                // Modes 8 and 9 report a sale, or an item that cannot be sold, over the sell view.
                UiRenderer.drawMessage(g, "卖出物品！");
                break;
            
            case 9:
                drawSellBackground(g);
                UiRenderer.drawMessage(g, "物品无法卖出！");
                break;
        }
        
        // 绘制底部按钮
        UiRenderer.drawConfirmButtons(g, 1, 240, 318, UiRenderer.colorButtonLabels);
    }
    
    /**
     * 更新状态.
     * @param frame 动画帧
     */
    public final void update(int frame) {
        // Buy modes animate the side panel; sell modes step the menu's avatar and hint.
        switch (mode) {
            // 控件
            case 0:
            	// The menu mode has nothing to animate.
            	break;
            
            case 1:
                sidePanel.update(frame);
                break;
                
            case 2:
                // 更新购买信息
                sidePanel.update(frame);
                break;
            
            case 3:
                sidePanel.update(frame);
                break;
            
            case 4:
                sidePanel.update(frame);
                break;
            
            case 5: 
                sidePanel.update(frame);
                break;
            
            case 6:
                // 更新选择
                updateSelection(frame);
                break;
            
            case 7:
                // 更新出售信息
                updateSelection(frame);
                break;
            
            case 8:
                // 更新选择
            	updateSelection(frame);
                break;
            
            case 9:
                // 更新选择
                updateSelection(frame);
                break;
        }
    }
    
    /**
     * 移动选择控件.
     * @param index 选择项目
     */
    public final void moveSelection(byte index) {
        // Only modes 0 and 1 move a list selection; other modes just reset the scrolling text.
        switch (mode) {
            case 0:
                itemList.setSelectedIndex(index);
                break;
            
            case 1:
                detailList.setSelectedIndex(index);
                // Requires cells to be set and index in range; the side panel shows the item's
                // hint.
                sidePanel.setText(detailList.cells[index].toString());
                break;
        }
        
        // 重置滚动文本控件
        UiRenderer.resetScroll();
    }
    
    /**
     * 设置物品.
     * @param items 物品数组
     */
    public final void setSellItems(Entity[] items) {
        // The category is stored beside the items because ItemList.paint reads each row's required
        // reputation from it, so this must run before mode 1 is painted.
        detailList.cells = items;
        detailList.detail = game.getCategory();
    }
    
    /**
     * 绘制商店界面.
     * @param g 绘图对象
     */
    private void drawShopBackground(Graphics g) {
        
        // 物品列表
        UiRenderer.drawFramedBox(g, 72, 16, 176, 208,
                (byte) 0);
        
        g.setClip(0, 0, 320, 240);
        
        // 绘制商店名称
        UiRenderer.drawCenteredText(g,
                80, 120, -6,
                true, game.getCategoryName(), 1, 0xffffff);
        
        // The item list is painted after the title, inside the 176×208 frame at (72, 16); the menu
        // screen's gold and the side panel are drawn after it.
        detailList.paint(g);
        
        game.app.context.getMenuScreen().drawGold(g);
        
        sidePanel.paint(g);
    }

    /**
     * 绘制出售界面.
     * @param g 绘图对象
     */
    private void drawSellBackground(Graphics g) {
        
        // The sell frame is 176×128 from y 96, and the hint, gold and item grid inside it come
        // from the menu screen.
        UiRenderer.drawFramedBox(g, 72, 96, 176, 128,
                (byte) 0);
        
        game.app.context.getMenuScreen().paintHint(g);
        
        game.app.context.getMenuScreen().drawGold(g);
        
        game.app.context.getMenuScreen().drawGrid(g, true, 1);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * 更新选择状态
     * @param index 更新对象
     */
    private void updateSelection(int index) {
        // The same frame number goes to the menu screen both as its frame and as its hint tick, so
        // the sell grid and hint advance with this screen's updates.
        game.app.context.getMenuScreen().setFrame(index);
        
        game.app.context.getMenuScreen().setHintTick(index);
    }
    
    /**
     * 更新金币显示.
     * @param coins 当前金币数量.
     */
    public final void setCoins(int coins) {
        // The new value appears in both confirm dialogs on the next paint.
        coinBox.setValue(coins);
    }
    
    /**
     * Returns the item list.
     */
    public final ItemList getItemList() {
        return itemList;
    }
}
