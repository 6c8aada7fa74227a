package main;

import javax.microedition.midlet.MIDlet;

import music.MusicManager;

public class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   public MainMidlet() { instance = this; }
   public void startApp() { if (GameEngine.instance == null) new GameEngine(); GameEngine.instance.resume(); }
   public void pauseApp() { GameEngine.pauseGame(); }
   public void destroyApp(boolean x) { notifyDestroyed(); MusicManager.release(); }
   public static void exitGame() { instance.notifyDestroyed(); }
   /** Ends the game loop; GameEngine.run then destroys the app. */
   public static void exit() { GameEngine.exitRequested = true; }
}
