/*
 * Shows a scrolling panel of control help and waits until the player leaves. onEnter builds the
 * panel and onExit releases it. update adds the panel to the renderer and runs a frame loop that
 * polls input, scrolls the panel on two keys and redraws. A confirm key or a tap on either bottom
 * soft-key ends the loop, after which the panel is removed from the renderer.
 */
package app.screens;

import game.BaseScreen;
import app.ui.FontUtil;
import app.ui.Panel;
import app.ui.UiRenderer;

import main.GameCanvas;

public final class HelpScreen extends BaseScreen {
    
    /** 帮助文本 */
    private String helpText = "方向键上/数字键2 ：跳跃(二段跳)^方向键下 / 数字键8 ：下跳^方向键左 / 数字键4 ：角色向左移动^方向键右 / 数字键6 ：角色向右移动^数字键1 ：向左跳跃(向左二段跳)^数字键3 ：向右跳跃(向右二段跳)^导航中间键 / 数字键5 ：选定方块^* #79：使用技能和道具^0：查看大地图^左软键 ：游戏菜单 / 确定^右软键 ：商城 / 返回";

    /** 面板 */
    private Panel panel;
    
    public HelpScreen(GameCanvas canvas) {
        super(canvas);
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        
        // The panel is rebuilt on each entry and dropped in onExit, so update must run only
        // between onEnter and onExit.
        panel = new Panel(10, 30, 300, 180);
        panel.setAlignment(4, 16);
        panel.setText(helpText);
        // Characters per line are the panel width divided by the font's character width, so a
        // 12-pixel character gives 300 / 12 = 25 characters.
        panel.setLineMetrics((byte)(300 / FontUtil.charWidth), FontUtil.lineHeight);
    }

    public final void onExit() {
        super.onExit();
        
        panel.release();
        panel = null;
    }

    public final void update() {
        boolean running = true;
        
        // 渲染面板
        renderer.add(panel);
        
        while (running) {
            // Each frame opens with beginFrame, whose returned value is handed to setLayer before
            // the screen is cleared and redrawn, and closes with endFrame.
            int dirty = beginFrame();
            
            // 获取输入事件
            app.updateInput();
            
            // 按下确认或点击底部软键则退出
            if (GameCanvas.isKeyPressed(262659) || isBottomLeftTapped() || isBottomRightTapped()) {
                running = false;
            }
            
            if (GameCanvas.isKeyPressed(16448)) {
                // 上翻一行
                panel.scrollUp();
            }
            else if (GameCanvas.isKeyPressed(36864)) {
                // 下翻一行
                panel.scrollDown();
            }
            
            // 渲染场景
            setLayer(dirty);
            clearScreen();
            drawRenderer();
            
            UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
            
            endFrame();
        }
        
        prepareView();
        
        // 释放面板
        renderer.remove(panel);
    }
}
