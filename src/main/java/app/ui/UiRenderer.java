/*
 * Draws the game's menu chrome onto a 320×240 MIDP Graphics: tiled panels, framed boxes, labelled
 * boxes, bevelled text rows, number readouts and a scroll bar. loadResources must run first,
 * because it fills the static image arrays, the six DigitDisplay instances and the label sprites
 * that every draw method reads. Label sprites are found by text through findLabelItem, which maps
 * a position in labelTexts to the same position in the sprite array built by ItemFactory. Several
 * methods draw at fixed screen coordinates, and many reset the clip to the full 320×240 screen
 * when done. Text rows share one scroll offset that moves one pixel per draw call while
 * overflowing text is selected, until resetScroll clears it.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.sprite.Sprite;
import main.ItemFactory;
import main.TimedState;

/**
 * All members are static, so one set of images, one set of displays and one scroll offset serve
 * every caller.
 */
public final class UiRenderer {
    /**
     * Twelve background pieces, bg0 to bg11, whose roles are fixed by index in the draw methods: 1
     * is the fill tile, 2 and 3 are the horizontal and vertical edges, and 0 and 4 are the corners
     * for framed-box styles 0 and 1.
     */
    private static Image[] panelImages;
    /**
     * Six box styles, addressed as row * 3 + col by drawLabelBox. Slot 0 holds the end piece and
     * slot 1 the repeating middle; slot 2 is loaded only for styles 3 to 5.
     */
    private static Image[][] boxImages;
    private static Image[] numImages;
    private static Sprite[] menuItems;
    private static Image addImage;
    /**
     * One digit renderer per num image. drawNumber and drawQuantity reuse entries 1 and 0, so each
     * call overwrites the value set before.
     */
    private static DigitDisplay[] numberDisplays;
    private static Sprite quantityLabel;
    private static Image[] rollBoxImages;
    private static Image plusImage;
    private static Image plusHighlightImage;
    private static Image minusImage;
    public static Sprite[] colorButtonLabels;
    /**
     * Index i names the sprite at menuItems[i]. The same text appears at indexes 23 and 32.
     */
    private static String[] labelTexts = new String[]{"\u5c5e\u6027", "\u80cc\u5305", "\u6280\u80fd\u6811", "\u4efb\u52a1", "\u7cfb\u7edf", "\u4e3b\u7ebf\u4efb\u52a1", "\u652f\u7ebf\u4efb\u52a1", "\u653b\u51fb\u529b", "\u667a\u529b", "\u66b4\u51fb\u4f24\u5bb3", "\u8fd0\u6c14", "\u58f0\u671b\u503c", "\u5269\u4f59\u6280\u80fd\u70b9", "\u91d1\u5e01", "\u7269\u54c1", "\u5356\u51fa", "\u8d2d\u4e70", "\u8d2d\u4e70\u6210\u529f", "\u51fa\u552e\u6210\u529f", "\u603b\u4ef7", "\u9576\u5d4c", "\u53d6\u6d88", "\u786e\u8ba4\u5f69\u8272", "\u8fd4\u56de", "\u53d6\u6d88\u5f69\u8272", "\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a", "\u8bfb\u53d6\u6e38\u620f", "\u5b58\u50a8\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de", "\u4e3b\u83dc\u5355", "\u9576\u5d4c\u5f69\u8272", "\u5546\u5e97", "\u91d1\u5e01\u5f69\u8272", "\u5546\u57ce", "\u9ec4\u5e1d", "\u7b49\u7ea7", "\u83dc\u5355", "\u4f7f\u7528", "\u9500\u6bc1", "\u6570\u91cf", "\u51fa\u552e", "\u5c5e\u6027\u9009\u4e2d", "\u80cc\u5305\u9009\u4e2d", "\u6280\u80fd\u6811\u9009\u4e2d", "\u4efb\u52a1\u9009\u4e2d", "\u7cfb\u7edf\u9009\u4e2d"};
    /**
     * Only changes while a selected row's text overflows, and resetScroll returns it to 0.
     */
    private static int scrollOffset = 0;

    /**
     * An IOException stops image loading at the failing file and is swallowed, so every image
     * after it keeps its previous value, which is null on a first call. The plus, highlighted-plus
     * and minus images are loaded only while null, so repeated calls keep the first copies while
     * the other arrays are rebuilt.
     */
    public static void loadResources() {
        boxImages = new Image[6][3];
        try {
            for (int i = 0; i < 6; ++i) {
                UiRenderer.boxImages[i][0] = Image.createImage("/GameUIRes/Box/box" + i + "0.png");
                UiRenderer.boxImages[i][1] = Image.createImage("/GameUIRes/Box/box" + i + "1.png");
                if (i > 2) {
                    UiRenderer.boxImages[i][2] = Image.createImage("/GameUIRes/Box/box" + i + "2.png");
                }
            }
            UiRenderer.panelImages = new Image[12];
            for (int i = 0; i < UiRenderer.panelImages.length; ++i) {
                UiRenderer.panelImages[i] = Image.createImage("/GameUIRes/bg/bg" + i + ".png");
            }
            Image.createImage("/GameUIRes/Box/box43.png");
            UiRenderer.numImages = new Image[6];
            for (int i = 0; i < UiRenderer.numImages.length; ++i) {
                UiRenderer.numImages[i] = Image.createImage("/GameUIRes/num/num" + i + ".png");
            }
            UiRenderer.addImage = Image.createImage("/GameUIRes/add.png");
            UiRenderer.rollBoxImages = new Image[2];
            for (int i = 0; i < UiRenderer.rollBoxImages.length; ++i) {
                UiRenderer.rollBoxImages[i] = Image.createImage("/GameUIRes/Box/rollbox" + i + ".png");
            }
            if (UiRenderer.plusImage == null) {
                UiRenderer.plusImage = Image.createImage("/GameUIRes/num/add.png");
            }
            if (UiRenderer.plusHighlightImage == null) {
                UiRenderer.plusHighlightImage = Image.createImage("/GameUIRes/num/add2.png");
            }
            if (UiRenderer.minusImage == null) {
                UiRenderer.minusImage = Image.createImage("/GameUIRes/num/sub.png");
            }
        }
        catch (IOException ignored) {
            // ignored
        }
        // The sprites must exist before the findLabelItem calls below, because that method indexes
        // menuItems.
        UiRenderer.menuItems = ItemFactory.createMenuItems();
        UiRenderer.quantityLabel = UiRenderer.findLabelItem("\u6570\u91cf");
        (UiRenderer.numberDisplays = new DigitDisplay[6])[0] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[0].setImage(UiRenderer.numImages[0], (byte) 5);
        UiRenderer.numberDisplays[1] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[1].setImage(UiRenderer.numImages[1], (byte) 5);
        UiRenderer.numberDisplays[2] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[2].setImage(UiRenderer.numImages[2], (byte) 5);
        UiRenderer.numberDisplays[3] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[3].setImage(UiRenderer.numImages[3], (byte) 8);
        UiRenderer.numberDisplays[4] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[4].setImage(UiRenderer.numImages[4], (byte) 8);
        UiRenderer.numberDisplays[5] = new DigitDisplay(0, 0, 0, 0);
        UiRenderer.numberDisplays[5].setImage(UiRenderer.numImages[5], (byte) 8);
        (UiRenderer.colorButtonLabels = new Sprite[2])[0] = UiRenderer.findLabelItem("\u786e\u8ba4\u5f69\u8272");
        UiRenderer.colorButtonLabels[1] = UiRenderer.findLabelItem("\u53d6\u6d88\u5f69\u8272");
    }

    /**
     * index must be 0 to 5, the size of numImages.
     */
    public static Image getNumImage(int index) {
        return UiRenderer.numImages[index];
    }

    /**
     * The bar is fixed at (100, 60) and is 120 pixels wide: cap image 5 on the left, image 6 tiled
     * between, and a second cap drawn through TimedState.drawRegion on the right. With a 10-pixel
     * cap, middleWidth is 120 - 20 = 100 and the right cap starts at 110 + 100 = 210, ending at
     * 220. The clip stays set to the bar on return.
     */
    public static void drawHorizontalBar(Graphics g, int x, int y, int value) {
        int tileX = 100 + UiRenderer.panelImages[5].getWidth();
        int middleWidth = 120 - (UiRenderer.panelImages[5].getWidth() << 1);
        int height = UiRenderer.panelImages[5].getHeight();
        // The extra tile covers the remainder of the integer division, and the clip trims the
        // overshoot.
        int tileCount = middleWidth / UiRenderer.panelImages[6].getWidth() + 1;
        g.setClip(100, 60, 120, height);

        for (int i = 0; i < tileCount; ++i) {
            g.drawImage(UiRenderer.panelImages[6], tileX + i * UiRenderer.panelImages[6].getWidth(), 60, 20);
        }

        g.drawImage(UiRenderer.panelImages[5], 100, 60, 20);
        TimedState.drawRegion(g, UiRenderer.panelImages[5], UiRenderer.panelImages[5].getWidth(), UiRenderer.panelImages[5].getHeight(), 2, tileX + middleWidth, 60, 20);
    }

    /**
     * Tiles image 11 across a fixed 92×74 clip at (114, 51), then places image 10 at both ends.
     * The right copy starts at 206 minus its width, so it ends flush with the clip.
     */
    public static void drawPanelFrame(Graphics g, int x, int y) {
        g.setClip(114, 51, 92, 74);
        int tileCount = 92 / UiRenderer.panelImages[11].getWidth() + 1;

        for (int i = 0; i < tileCount; ++i) {
            g.drawImage(UiRenderer.panelImages[11], 114 + i * UiRenderer.panelImages[11].getWidth(), 51, 20);
        }

        g.drawImage(UiRenderer.panelImages[10], 114, 51, 20);
        g.drawImage(UiRenderer.panelImages[10], 114 + 92 - UiRenderer.panelImages[10].getWidth(), 51, 20);
    }

    /**
     * Style 0 insets the edges by 2 horizontally and 4 vertically and uses corner image 0. Style 1
     * has no inset and uses corner image 4. Any other style has no inset and no corners. For style
     * 0 with width 100 and height 50, the inner rectangle is at (x + 2, y + 4) and is 96×42.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, byte style) {
        int insetX = 0;
        int insetY = 0;
        Image corner = null;
        if (style == 0) {
            insetX = 2;
            insetY = 4;
            corner = UiRenderer.panelImages[0];
        } else if (style == 1) {
            insetX = 0;
            insetY = 0;
            corner = UiRenderer.panelImages[4];
        }

        int innerX = x + insetX;
        int innerY = y + insetY;
        int innerWidth = width - (insetX << 1);
        int innerHeight = height - (insetY << 1);
        g.setClip(innerX, innerY, innerWidth, innerHeight);
        // The fill tiles start at the outer x, y, but the clip limits them to the inner rectangle.
        // The +1 covers a partial last tile.
        int columns = innerWidth / UiRenderer.panelImages[1].getWidth() + 1;
        int rows = innerHeight / UiRenderer.panelImages[1].getHeight() + 1;

        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                g.drawImage(UiRenderer.panelImages[1], x + col * UiRenderer.panelImages[1].getWidth(), y + row * UiRenderer.panelImages[1].getHeight(), 20);
            }
        }

        int horizontalCount = innerWidth / UiRenderer.panelImages[2].getWidth() + 1;
        int verticalCount = innerHeight / UiRenderer.panelImages[3].getHeight() + 1;

        // The bottom edge is raised by its own height so it stays inside the inner rectangle.
        for (int i = 0; i < horizontalCount; ++i) {
            g.drawImage(UiRenderer.panelImages[2], innerX + i * UiRenderer.panelImages[2].getWidth(), innerY, 20);
            g.drawImage(UiRenderer.panelImages[2], innerX + i * UiRenderer.panelImages[2].getWidth(), innerY + innerHeight - UiRenderer.panelImages[2].getHeight(), 20);
        }

        for (int i = 0; i < verticalCount; ++i) {
            g.drawImage(UiRenderer.panelImages[3], innerX, innerY + i * UiRenderer.panelImages[3].getHeight(), 20);
            g.drawImage(UiRenderer.panelImages[3], innerX + innerWidth - UiRenderer.panelImages[3].getWidth(), innerY + i * UiRenderer.panelImages[3].getHeight(), 20);
        }

        // Corners sit on the outer rectangle, outside the inner clip, hence the reset. Anchors 20,
        // 24, 40 and 36 are TOP|LEFT, TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT, which pin each
        // corner to x or x + width and to y or y + height.
        if (corner != null) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(corner, x, y, 20);
            TimedState.drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 2, x + width, y, 24);
            TimedState.drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 3, x + width, y + height, 40);
            TimedState.drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 1, x, y + height, 36);
        }

    }

    /**
     * The row is lineHeight + 2 high, with text at x + 4 and valueText right-aligned 4 pixels from
     * the right edge. Text counts as overflowing when wider than width - valueWidth - 4; it is
     * then clipped to width - valueWidth - 14 pixels and scrolls while selected.
     */
    public static void drawScrollingPair(Graphics g, byte row, byte col, int width, int x, int y, boolean selected, String text, String valueText, int color) {
        int valueWidth = FontUtil.font.stringWidth(valueText);
        int textWidth = FontUtil.font.stringWidth(text);
        int boxHeight = FontUtil.lineHeight + 2;
        drawBevelRect(g, x, y, width, boxHeight, selected);
        if (textWidth > width - valueWidth - 4) {
            g.setClip(x, y, width - valueWidth - 14, boxHeight);
        }

        int textX = x + 4;
        int textY = y + 1;
        g.setColor(color);
        if (textWidth > width - valueWidth - 4) {
            // text too long for the box scrolls left while selected and wraps around
            if (selected) {
                // Once the text has fully left (offset below -textWidth), it restarts at the
                // visible area's right edge. Example: width 100, value 20 wide, text 90 wide gives
                // a visible width of 66, so the offset runs 0, -1 … -91 and then jumps to 66.
                if (--scrollOffset < -textWidth) {
                    scrollOffset = width - valueWidth - 14;
                }

                g.drawString(text, textX + scrollOffset, textY, 20);
            } else {
                g.drawString(text, textX, textY, 20);
            }
        } else {
            g.drawString(text, textX, textY, 20);
        }

        // Reset before drawing the value so the text clip does not cut it.
        g.setClip(0, 0, 320, 240);
        int valueX = x + (width - 4 - FontUtil.font.stringWidth(valueText));
        g.drawString(valueText, valueX, y + 1, 20);
    }

    /**
     * Uses fixed coordinates: a box of style row 0, col 1, 86 wide at (117, 118), with the label
     * left-aligned. value is placed at x 117 + 82 - value.getBoundH() and centred vertically using
     * value.getBoundY().
     */
    public static void drawPairLabel(Graphics g, byte style, int x, int y, Sprite label, Sprite value) {
        int height = boxImages[1][1].getHeight();
        drawLabelBox(g, (byte) 0, (byte) 1, 86, 117, 118, false, label, 4);
        value.paint(g, 117 + (82 - value.getBoundH()), 118 + (height - value.getBoundY()) / 2, (byte) 0);
    }

    /**
     * The next overflowing selected row then starts from its unscrolled position.
     */
    public static void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Text wider than width - 4 is clipped to that width and scrolls like drawScrollingPair,
     * restarting at width - 4. Centring gives the odd pixel to the left margin: width 50 and text
     * 31 give space 19 and textX = x + 9 + 1. When text overflows, space is negative and Java
     * truncates toward zero, so space -21 gives textX = x - 10 - 1.
     */
    public static void drawCenteredText(Graphics g, int width, int x, int y, boolean selected, String text, int align, int color) {
        int textWidth = FontUtil.font.stringWidth(text);
        int boxHeight = FontUtil.lineHeight + 2;
        drawBevelRect(g, x, y, width, boxHeight, selected);
        if (textWidth > width - 4) {
            g.setClip(x, y, width - 4, boxHeight);
        }

        int space = width - FontUtil.font.stringWidth(text);
        int textX = x + (space / 2 + space % 2);
        // Places the text one pixel below the bevel's top line.
        ++y;
        g.setColor(color);
        if (textWidth > width - 4) {
            if (selected) {
                if (--scrollOffset < -textWidth) {
                    scrollOffset = width - 4;
                }

                g.drawString(text, textX + scrollOffset, y, 20);
            } else {
                g.drawString(text, textX, y, 20);
            }
        } else {
            g.drawString(text, textX, y, 20);
        }

    }

    /**
     * boxIndex must be below 6. The right end piece is drawn through drawRegion with code 2. Align
     * 4 puts the label 4 pixels from the left, and 8 puts it so its getBoundH() width ends 4
     * pixels from the right. Any other value centres it. Vertical centring uses getBoundY() as the
     * label's height.
     */
    public static void drawLabelBox(Graphics g, byte row, byte col, int width, int x, int y, boolean selected, Sprite label, int align) {
        int boxIndex = row * 3 + col;
        Image edge = boxImages[boxIndex][0];
        Image tile = boxImages[boxIndex][1];
        int height = tile.getHeight();
        int tileWidth = tile.getWidth();
        // The +1 tile fills the remainder, and the clip keeps tiles off both end pieces.
        int tileCount = width / tileWidth + 1;
        int edgeWidth = edge.getWidth();
        g.drawImage(edge, x, y, 20);
        g.setClip(x + edgeWidth, y, width - (edgeWidth << 1), height);

        for (int i = 0; i < tileCount; ++i) {
            g.drawImage(tile, x + edgeWidth + i * tileWidth, y, 20);
        }

        g.setClip(0, 0, 320, 240);
        TimedState.drawRegion(g, edge, edge.getWidth(), edge.getHeight(), 2, x + width - edgeWidth, y, 20);
        if (selected) {
            // The outline is 1 pixel narrower and 2 shorter than the box.
            drawBevelOutline(g, x, y, width - 1, height - 2);
        }

        int boxHeight = boxImages[row * 3 + col][1].getHeight();
        if (align == 4) {
            x += 4;
        } else if (align == 8) {
            x += width - 4 - label.getBoundH();
        } else {
            int space = width - label.getBoundH();
            x += space / 2 + space % 2;
        }

        label.paint(g, x, y + (boxHeight - label.getBoundY()) / 2, (byte) 0);
    }

    /**
     * Returns the first match, so the text held at both 23 and 32 always yields menuItems[23].
     * Returns null when nothing matches. text must not be null, since equals is called on it.
     */
    public static Sprite findLabelItem(String text) {
        // label sprites are stored in the same order as their texts
        for (int i = 0; i < labelTexts.length; ++i) {
            if (text.equals(labelTexts[i])) {
                return menuItems[i];
            }
        }

        return null;
    }

    public static void drawNumber(Graphics g, int x, int y, int value) {
        UiRenderer.numberDisplays[1].setValue(value);
        UiRenderer.numberDisplays[1].drawAt(g, x, y);
    }

    /**
     * Centres the number on x by shifting x left by half the display width. The sign icon is
     * anchored TOP|RIGHT at that x, so it ends where the digits begin. Sign 0 draws minus, 1 plus
     * and 2 the highlighted plus; any other value draws no icon. displayIndex must be 0 to 5.
     */
    public static void drawNumberWithIcon(Graphics g, int x, int y, int value, int displayIndex, int sign) {
        UiRenderer.numberDisplays[displayIndex].setValue(value);
        x -= UiRenderer.numberDisplays[displayIndex].getWidth() / 2;
        if (sign == 0) {
            g.drawImage(UiRenderer.minusImage, x, y, 24);
        } else if (sign == 1) {
            g.drawImage(UiRenderer.plusImage, x, y, 24);
        } else if (sign == 2) {
            g.drawImage(UiRenderer.plusHighlightImage, x, y, 24);
        }

        UiRenderer.numberDisplays[displayIndex].drawAt(g, x, y);
    }

    /**
     * numberX puts the number's right edge at 167 + add width + 2 + two digit widths,
     * right-aligning it in a two-digit slot. With a 10-pixel add image and 6-pixel digits, that
     * edge is at 191. The second add image, drawn through drawRegion with code 2, starts 2 pixels
     * after that edge.
     */
    public static void drawQuantity(Graphics g, int x, int y, int value) {
        drawLabelBox(g, (byte) 0, (byte) 0, 42, 117, y, false, UiRenderer.quantityLabel, 1);
        y += 2;
        g.drawImage(UiRenderer.addImage, 167, y, 20);
        UiRenderer.numberDisplays[0].setValue(value);
        int numberX = 167 + UiRenderer.addImage.getWidth() + 2 + (UiRenderer.numberDisplays[0].getDigitWidth() << 1) - UiRenderer.numberDisplays[0].getWidth();
        UiRenderer.numberDisplays[0].drawAt(g, numberX, y);
        g.setClip(0, 0, 320, 240);
        int mirrorX = numberX + UiRenderer.numberDisplays[0].getWidth() + 2;
        TimedState.drawRegion(g, UiRenderer.addImage, UiRenderer.addImage.getWidth(), UiRenderer.addImage.getHeight(), 2, mirrorX, y, 20);
    }

    /**
     * Both boxes are 38 wide and sit 18 pixels above y: one starts at x and one ends at x + width.
     * labels needs at least two entries.
     */
    public static void drawConfirmButtons(Graphics g, int x, int y, int width, Sprite[] labels) {
        g.setClip(0, 0, 320, 240);
        drawLabelBox(g, (byte) 0, (byte) 0, 38, x, y - 18, false, labels[0], 1);
        drawLabelBox(g, (byte) 0, (byte) 0, 38, x + width - 38, y - 18, false, labels[1], 1);
    }

    public static void drawMessage(Graphics g, String message) {
        drawFramedBox(g, 80, 60, 160, 60, (byte) 1);
        // A message wider than 160 gets a negative offset and starts left of the box.
        int textX = ((160 - FontUtil.font.stringWidth(message)) / 2);
        textX = 80 + textX;
        int textY = ((60 - FontUtil.lineHeight) / 2);
        textY = 60 + textY;
        g.setColor(16777215);
        g.drawString(message, textX, textY, 20);
    }

    /**
     * Draws three cornerless style-2 boxes, where the lower one overlaps the body from y 156. Then
     * end pieces 7 go at the top and 8 at the bottom, with the right copies ending at 238 and 240.
     */
    public static void drawDialogFrame(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawFramedBox(g, 96, 48, 128, 23, (byte) 2);
        drawFramedBox(g, 82, 68, 156, 136, (byte) 2);
        drawFramedBox(g, 82, 156, 156, 46, (byte) 2);
        g.setClip(0, 0, 320, 240);
        g.drawImage(UiRenderer.panelImages[7], 82, 48, 20);
        TimedState.drawRegion(g, UiRenderer.panelImages[7], UiRenderer.panelImages[7].getWidth(), UiRenderer.panelImages[7].getHeight(), 2, 238 - UiRenderer.panelImages[7].getWidth(), 48, 20);
        int bottomY = 206 - UiRenderer.panelImages[8].getHeight();
        g.drawImage(UiRenderer.panelImages[8], 80, bottomY, 20);
        TimedState.drawRegion(g, UiRenderer.panelImages[8], UiRenderer.panelImages[8].getWidth(), UiRenderer.panelImages[8].getHeight(), 2, 236 - UiRenderer.panelImages[8].getWidth() + 4, bottomY, 20);
    }

    /**
     * Height shrinks by 2 before drawing. The clip of width + 1 by height + 1 keeps the right and
     * bottom border lines at x + width and y + height. Example: height 14 becomes 12 with half 6.
     * The upper fill covers rows y + 1 to y + 5, the divider then repaints y + 5, and the lower
     * fill covers y + 6 to y + 11, above the border at y + 12.
     */
    public static void drawBevelRect(Graphics g, int x, int y, int width, int height, boolean selected) {
        height -= 2;
        g.setClip(x, y, width + 1, height + 1);
        int topColor;
        int bottomColor;
        int middleColor;
        if (selected) {
            topColor = 16316584;
            bottomColor = 16298024;
            middleColor = 16298024;
        } else {
            topColor = 13161148;
            bottomColor = 5924441;
            middleColor = 10068380;
        }

        int half = height / 2;
        g.setColor(topColor);
        g.drawLine(x + 1, y, x + width - 1, y);
        g.drawLine(x, y + 1, x, y + half);
        g.drawLine(x + width, y + 1, x + width, y + half);
        g.setColor(bottomColor);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x, y + 1 + half, x, y + height - 1);
        g.drawLine(x + width, y + 1 + half, x + width, y + height - 1);
        g.setColor(middleColor);
        g.drawLine(x, y + half - 1, x, y + half);
        g.drawLine(x + width, y + half - 1, x + width, y + half);
        g.setColor(3426420);
        g.fillRect(x + 1, y + 1, width - 1, half - 1);
        g.setColor(3095401);
        g.fillRect(x + 1, y + half - 1, width - 1, 1);
        g.setColor(2305627);
        g.fillRect(x + 1, y + half, width - 1, height - half);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the same border as a selected drawBevelRect, but with no fill, no height change and no
     * clip change.
     */
    public static void drawBevelOutline(Graphics g, int x, int y, int width, int height) {
        int half = height / 2;
        g.setColor(16316584);
        g.drawLine(x + 1, y, x + width - 1, y);
        g.drawLine(x, y + 1, x, y + half);
        g.drawLine(x + width, y + 1, x + width, y + half);
        g.setColor(16298024);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x, y + 1 + half, x, y + height - 1);
        g.drawLine(x + width, y + 1 + half, x + width, y + height - 1);
    }

    /**
     * The bar is fixed at (224, 72) with an 82-pixel track. The bottom cap, drawn with code 3,
     * ends at 154, and the edges are tiled only between the caps.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int height, int position, int total) {
        g.drawImage(rollBoxImages[0], 224, 72, 20);
        TimedState.drawRegion(g, rollBoxImages[0], rollBoxImages[0].getWidth(), rollBoxImages[0].getHeight(), 3, 224, 154 - rollBoxImages[0].getHeight(), 20);
        int width = rollBoxImages[0].getWidth();
        int tileHeight = panelImages[3].getHeight();
        int tileCount = 82 / tileHeight + 1;
        g.setClip(224, 72 + rollBoxImages[0].getHeight(), width, 82 - (rollBoxImages[0].getHeight() << 1));

        for (int i = 0; i < tileCount; ++i) {
            g.drawImage(panelImages[3], 224, 72 + tileHeight * i, 20);
            // Anchor 24 (TOP|RIGHT) lines the right edge up against the track's right side.
            g.drawImage(panelImages[3], width + 224, 72 + tileHeight * i, 24);
        }

        g.setClip(0, 0, 320, 240);
        int thumbY;
        // Multiplies before dividing to keep integer precision. With 8-pixel caps, position 5 and
        // total 10: 8 + 5 × 66 / 10 = 41, so the thumb is drawn at y 113. A total of 0 or less
        // pins the thumb under the top cap.
        if (total > 0) {
            thumbY = rollBoxImages[0].getHeight() + position * (82 - (rollBoxImages[0].getHeight() << 1)) / total;
        } else {
            thumbY = rollBoxImages[0].getHeight();
        }

        g.drawImage(rollBoxImages[1], 227, thumbY + 72, 20);
    }
}
