package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The ordered list of widgets on screen behind every BaseScreen: draws them in order and steps
 * the Tickers among them.
 */
public final class SceneRenderer {

    private Vector widgets = new Vector();

    public SceneRenderer() {
    }

    public final void add(Sprite widget) {
        widgets.addElement(widget);
    }

    public final void remove(Sprite widget) {
        widgets.removeElement(widget);
    }

    public final void draw(Graphics g) {
        // List order is paint order: later widgets draw over earlier ones.
        for (int i = 0; i < widgets.size(); i++)
            ((Sprite) widgets.elementAt(i)).paint(g);
        // Widgets leave their own clip set; this restores the full screen.
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Steps every Ticker widget by the frame time.
     */
    public final void setLayer(int dt) {
        // Only Tickers are stepped; other widgets are only drawn.
        for (int i = 0; i < widgets.size(); i++)
            if (widgets.elementAt(i) instanceof Ticker)
                ((Ticker) widgets.elementAt(i)).update(dt);
    }
}
