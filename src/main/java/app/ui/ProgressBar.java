/*
 * Progress bar that draws its background, then reveals part of a fill image by clipping it to
 * value/maximum of the bar's length. The fill runs left-to-right, right-to-left or bottom-to-top
 * depending on direction.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar extends Sprite {
	
	/**当前值*/
	long value;
	/**最大值*/
	long maximum;
	
	/**完成的进度图像*/
    Image fillImage;
    
    /**填充方向*/
    byte direction;
    
    /** 构造函数 */
    public ProgressBar(int x, int y, int width, int height) {
    	super(x, y, width, height);
        this.kind = 12;
    }
    
    public void release() {
    	super.release();
    	fillImage = null;
    }
    
    public final void setValue (long v)
    {
    	value = v;
    }
    
    public final void setMaximum(long m)
    {
    	maximum = m;
    }
    
    public final void setFillImage (Image img)
    {
    	fillImage = img;
    }
    
    /** 此控件的绘图方法 */
    public void paint(Graphics g) {
        
        g.setClip(x, y, width, height);
        
        // 绘制背景
        drawBackground(g);
        
        // 绘制填充矩形
        g.setClip(0, 0, 320, 240);
        
        // direction defaults to 0, which fills from the left; any value other than 0 or 1 fills
        // upwards.
        if (direction == 0) {
            // 左到右
            int fillWidth = (int) (value * width / maximum);
            // The fill width is value·width/maximum, computed in long before narrowing; e.g. value
            // 30, maximum 120 and width 80 give 20 pixels.
            g.setClip(x, y, fillWidth, height);
        }
        else if (direction == 1) {
            // 右到左
            int fillWidth = (int) (value * width / maximum);
            g.setClip(x + width - fillWidth, y, fillWidth, height);
        } else {
            // 下到上
            int fillHeight = (int) (value * height / maximum);
            // The clip runs from the fill's top to the bar's bottom edge.
            g.setClip(x, y + height - fillHeight, width, fillHeight);
        }
        
        // The image is always placed at the bar's top-left, and the clip alone decides how much of
        // it shows.
        if (fillImage != null)
            g.drawImage(fillImage, x, y, Graphics.TOP | Graphics.LEFT);
        
        // The clip is reset to the full 320×240 screen so later drawing is not limited to the fill
        // region.
        g.setClip(0, 0, 320, 240);
    }
}
