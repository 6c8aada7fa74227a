/*
 * Lets the player turn music on or off from a two-item list. onEnter builds the list and resets
 * the selection, and onExit releases the list. update runs a frame loop in which keys or taps move
 * the highlight. Confirm applies the choice through MusicManager and leaves, while a back key or
 * the right soft-key leaves with no change. The selected field mirrors the list's highlighted row
 * and is passed to setSelected on every change.
 */
package app.screens;

import game.BaseScreen;
import app.ui.FontUtil;
import app.ui.ListMenu;
import app.ui.UiRenderer;

import main.GameCanvas;
import music.MusicManager;

public final class SoundScreen extends BaseScreen {
    
    /** 选择列表 */
    private ListMenu soundMenu;
    
    /** 当前选择的索引位置 */
    private byte selected = 0;

    public SoundScreen(GameCanvas canvas) {
        super(canvas);
    }

    public final void onEnter() {
        super.onEnter();
        
        // 获取最大行高
        int rowHeight = FontUtil.lineHeight + 10;
        
        // 选项文字
        String[] items = {"开启音乐", "关闭音乐"};
        
        // 创建选择项列表
        soundMenu = new ListMenu(0, 120 - rowHeight, 240, rowHeight << 1);
        // The list spans two rows centred on y = 120. With a line height of 16 each row is 26
        // pixels tall, so the list covers y 94 to 146. Every entry starts again on the first row.
        selected = 0;
        soundMenu.setSelected((byte)0);
        soundMenu.setItems(items);
        soundMenu.layout();
    }

    public final void onExit() {
        super.onExit();
        
        soundMenu.release();
        soundMenu = null;
    }

    public final void update() {
        boolean running = true;
        
        // Highlight colour and visibility are set per update, not in onEnter, so each run of the
        // screen sets them again.
        soundMenu.showHighlight();
        soundMenu.highlightColor = 0xffffff;
        
        // 渲染选择项列表
        renderer.add(soundMenu);
        
        // 获取最大行高
        int rowHeight = FontUtil.lineHeight + 10;
        
        // 选中项的字体宽度
        int textWidth = FontUtil.font.stringWidth("开启音乐");
        
        // Input branches form one else-if chain, so at most one action runs per frame and confirm
        // takes priority over navigation and taps.
        while (running) {
            int dirty = beginFrame();
            
            // 获取输入事件
            app.updateInput();
            
            // 按下确认
            if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
                // 启用音乐
                if (selected == 0) {
                    // Music is switched only when its state differs, so confirming the setting
                    // already in force neither restarts nor stops the track.
                    if (!MusicManager.enabled) {
                        MusicManager.enabled = true;
                        MusicManager.playTrack(MusicManager.currentTrack);
                    }
                }
                // 关闭音乐
                else {
                    if (MusicManager.enabled) {
                        MusicManager.enabled = false;
                        MusicManager.stopTrack();
                    }
                }
                
                // 退出
                running = false;
            }
            else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
                // 退出
                running = false;
            }
            // 按下向下键
            else if (GameCanvas.isKeyPressed(16448)) {
                // 更新选择索引
                selected++;
                // The index wraps within the two rows: moving past 1 returns to 0.
                if (selected >= 2) {
                    selected = 0;
                }
                
                // 高亮显示选中项
                soundMenu.setSelected(selected);
            }
            // 按下向上键
            else if (GameCanvas.isKeyPressed(36864)) {
                // 更新选择索引
                selected--;
                // Moving above 0 wraps to the last row, 1.
                if (selected < 0) {
                    selected = 1;
                }
                
                // 高亮显示选中项
                soundMenu.setSelected(selected);
            }
            // 检测是否用触屏点击了第1项
            else if (touchAInRect(160 - textWidth / 2, 120 - rowHeight,
                    textWidth, rowHeight)) {
                // Tap areas are as wide as the first label and centred on x = 160. The first spans
                // y from 120 - rowHeight to 120, and the second from 120 to 120 + rowHeight.
                selected = 0;
                
                // 高亮显示选中项
                soundMenu.setSelected(selected);
            }
            // 检测是否用触屏点击了第2项
            else if (touchAInRect(160 - textWidth / 2, 120,
                    textWidth, rowHeight)) {
                selected = 1;
                
                // 高亮显示选中项
                soundMenu.setSelected(selected);
            }
            
            // 渲染场景
            setLayer(dirty);
            clearScreen();
            drawRenderer();
            
            UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
            
            endFrame();
        }
        
        prepareView();
        
        // 释放选择项列表
        renderer.remove(soundMenu);
    }
}
