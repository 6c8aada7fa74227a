package main;

import javax.microedition.midlet.MIDlet;

import music.MusicManager;

public class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   public MainMidlet() { instance = this; }
   public void startApp() { new GameEngine().resume(); }
   public void pauseApp() { GameEngine.pauseGame(); }
   public void destroyApp(boolean x) { notifyDestroyed(); MusicManager.release(); }
   /**
    * Clears the static reference, so nothing may use MainMidlet.instance after this call.
    */
   public static void exitGame() { instance.notifyDestroyed(); instance = null; }
}
