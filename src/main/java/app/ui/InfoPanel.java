/*
 * Draws a fixed 320×60 panel at y 90 as a filled rectangle with a one-pixel outline; a negative
 * colour in either field skips that layer.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 资讯面板.
 */
public final class InfoPanel extends Sprite {
	
    /** 背景颜色 */
    private int fillColor;
    
    /** 边缘颜色 */
    private int borderColor;   
    
    public InfoPanel() {
    	super(0, 90, 320, 60);
        this.kind = 14;
        borderColor = 0x8B743C;
        fillColor = 0;
    }
    
    public final void paint(Graphics g) {
        
        g.setClip(x, y, width, height);
        
        // 填充背景
        if (this.fillColor >= 0) {
            g.setColor(this.fillColor);
            g.fillRect(x, y, width, height);
        }
        
        // 绘制边界
        if (this.borderColor >= 0) {
            g.setColor(this.borderColor);
            // Width and height are reduced by one because drawRect covers width+1 by height+1
            // pixels, which keeps the outline inside the clip.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
