package app.ui;

/**
 * A widget stepped once a frame; SceneRenderer.setLayer passes the frame time in ms.
 */
public interface Ticker {
    /**
     * InputBox and ScrollLabel ignore dt and advance one step per call.
     */
    void update(int dt);
}
