/*
 * Single-line text control that paints a background colour, then an image, then one string aligned
 * inside a separate text rectangle, with an optional outline colour. The text rectangle is given
 * in screen coordinates and starts as the control bounds.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends Sprite {
    
    /** 文本内容 */
    String text;
    
    /** 文字颜色 */
    int foreground;
    
    /** 高亮颜色 */
    int highlightColor = -1;
    
    /** 剪辑矩形 */
    int clipX, clipY, clipWidth, clipHeight;
    
    /** 水平对齐 */
    int alignX;
    
    /** 垂直对齐 */
    int alignY;
    
    /**
     * 构造函数
     * @param x 左侧位置
     * @param y 顶部位置
     * @param width 控件宽度
     * @param height 控件高度
     */
    public TextLabel(int x, int y, int width, int height) {
        
        super(x, y, width, height);
        this.kind = 1;
        
        // 默认文本区域为整个控件
        setTextArea(x, y, width, height);
        // Left/top alignment and white text are the defaults, and highlightColor starts at -1,
        // which means plain text.
        setAlignment(Graphics.LEFT, Graphics.TOP);
        text = null;
        foreground = 0xffffff;
    }
    
    /**
     * 设置文本区域
     * @param clipX 文本矩形左
     * @param clipY 文本矩形顶
     * @param clipWidth 文本矩形宽
     * @param clipHeight 文本矩形高
     */
    public final void setTextArea(int clipX, int clipY, int clipWidth,
            int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }
    
    /**
     * 设置控件文本
     * @param value 控制文本
     */
    public void setText(String value) {
        text = value;
    }
    
    /**
     * 设置默认文字颜色
     */
    public final void setDefaultColor() {
        foreground = 0xffffff;
    }
    
    /**
     * 设置高亮文字
     */
    public final void setHighlighted() {
        // Any non-negative highlight colour makes paint draw the text with an outline, here red;
        // nothing in this class clears it again.
        highlightColor = 0xff0000;
    }

    /**
     * 设置对齐文本
     * @param left 默认Graphics.LEFT，或Graphics.RIGHT，或Graphics.HCENTER
     * @param top 默认Graphics.TOP
     */
    public final void setAlignment(int left, int top) {
        alignX = left;
        alignY = top;
    }
    
    /**
     * 此控件的绘图方法
     * @param g 绘图对象
     */
    public void paint(Graphics g) {
        
    	g.setClip(x, y, width, height);
        
        // 画背景
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        
        // 画图像
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        
        // 绘制文本
        if (text == null)
            return;
        
        g.setColor(foreground);
        // The text is clipped to the text rectangle, not to the whole control.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        // 水平绘制方式
        int dx;
        // The x offset matches the anchor: in a 100-pixel area, RIGHT anchors at clipX + 100 and
        // HCENTER at clipX + 50.
        if (alignX == Graphics.RIGHT)
            dx = clipWidth;
        else if (alignX == Graphics.HCENTER)
            dx = clipWidth / 2;
            else
                dx = 0;
        
        // 垂直绘制方式
        int dy;
        int anchor = alignY;
        if (alignY == Graphics.BOTTOM)
            dy = clipHeight;
        else if (alignY == Graphics.VCENTER) {
            // MIDP drawString does not accept VCENTER for text, so centring is done by hand with a
            // TOP anchor; a 40-pixel area and a 16-pixel font give dy 12.
            anchor = Graphics.TOP;
            dy = (clipHeight - g.getFont().getHeight()) / 2;
        }
        else
            dy = 0;
        
        if (highlightColor >= 0) {
            FontUtil.drawOutlinedString(g, text,
                    foreground, highlightColor, clipX + dx, clipY + dy,
                    alignX | anchor);
        } else {
            g.drawString(text, clipX + dx, clipY + dy, alignX | anchor);
        }
    }
    
    public void release() {
        super.release();
        text = null;
    }
}
