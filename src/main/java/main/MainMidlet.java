package main;

import javax.microedition.midlet.MIDlet;

import music.MusicManager;

public class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   public MainMidlet() { instance = this; }
   public void startApp() { if (GameEngine.instance == null) new GameEngine(); GameEngine.instance.resume(); }
   public void pauseApp() { GameEngine.pauseGame(); }
   private static boolean ended;
   public void destroyApp(boolean x) { exitGame(); MusicManager.release(); }
   /**
    * Tells the phone once that the MIDlet has ended: MicroEmulator calls destroyApp and hideNotify
    * again from inside notifyDestroyed.
    */
   public static void exitGame() { if (!ended) { ended = true; instance.notifyDestroyed(); } }
   /** Ends the game loop; GameEngine.run then destroys the app. */
   public static void exit() { GameEngine.exitRequested = true; }
}
