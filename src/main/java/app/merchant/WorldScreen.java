package app.merchant;

import app.entity.Sprite;
import app.scene.Stage;
import app.ui.FontUtil;
import app.ui.MessageBox;
import app.ui.SkillSlot;
import app.ui.UiRenderer;
import game.BaseScreen;
import game.data.GameDataTables;
import lib.script.engine.core.runtime.ScriptExecutor;
import main.CombatUnit;
import main.Combatant;
import main.EventLog;
import main.GameCanvas;
import main.Hero;
import main.SaveManager2;
import main.ShadowSprite;
import music.MusicManager;
import task.Task;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game session screen: runs the world loop at 20 fps and owns the hero, the map and the in-game screens.
 */
public final class WorldScreen extends BaseScreen {

	// [0] names the town, [1..5] the five map types (also the town's portal stages).
	public static String[] stageNames = { "主城", "绿之深林", "雪宜山", "诡异涿鹿", "岩之域", "迷雾岭" };

	private static WorldScreen instance;

	// the world loop runs while this is true; GameOverScreen, the menu and the scripts clear it
	public boolean running;

	// actors think (input, AI) only while the world is active
	public boolean active;

	// trigger zones fire only while this is true
	public boolean canTrigger;

	// the hero takes damage only while a battle is on
	public boolean battleActive;

	// the hero reads input only while this is true
	public boolean inputEnabled;

	public boolean loadFromSave;

	// current shake offset, added to everything the map draws
	public int screenOffsetX, screenOffsetY;

	public GameOverScreen gameOver;

	private Hero player;

	private Stage map;

	private byte mapType;

	private byte mapVariant;

	private MenuScreen menuScreen;

	private MerchantScene merchantScene;

	private MosaicScreen mosaicScreen;

	private TaskScreen taskScreen;

	private BigMapScreen bigMapScreen;

	private DialogScreen dialogScreen;

	private ChoiceScreen choiceScreen;

	private TextInputScreen textInputScreen;

	private TutorialScreen tutorialScreen;

	// hit sparks for the enemies, filled with the map (a later issue's)
	private ShadowSprite[] pool;

	private SkillSlot[] slots;

	// the HUD's damage read-out: the last hit and its damage
	private EventLog eventLog;

	private MessageBox messageBox;

	// notices queued by showMessage(String), shown one after another
	private Vector messages = new Vector();

	private int messageTime;

	private int shakeX, shakeY;

	private int hitStop;

	private int cameraOffsetX, cameraOffsetY;

	private boolean frozen;

	private boolean smallMap = true;

	// the HUD (a later issue's) draws the skill bar only while this is true
	private boolean overlayVisible = true;

	private int pauseDepth;

	// fade: remaining time (with the delay), length, first colour, second colour
	private int fadeTime, fadeLength, fadeFrom, fadeTo;

	private int flashTime;

	private int shakeTime;

	private short cameraTargetX, cameraTargetY;

	private byte cameraPanX, cameraPanY;

	private boolean cameraMoving;

	// the NPC the hero talks to and its shop (set when a talk starts: a later issue's)
	private short npcId;

	private byte shopId;

	// characters placed by the scripts, by id
	private Hashtable characters = new Hashtable();

	private boolean[] blocks = new boolean[400];

	private ScriptExecutor scripts;

	private ScriptInterpreter interpreter;

	private int comboTime;


	public WorldScreen(GameCanvas display) {
		super(display);
		instance = this;
	}

	public static WorldScreen getInstance() {
		return instance;
	}

	public final void onEnter() {
		super.onEnter();
		running = true;
		active = true;
		canTrigger = true;
		battleActive = true;
		inputEnabled = true;
		player = (Hero) GameDataTables.getInstance().getCharacter((short) 0);
		// sets up the hero's bag, tasks and skills; the map places it
		player.start((byte) 0, (short) 0, (short) 0, (short) 0, (short) 0);
		messageBox = new MessageBox(53, 47, 213, 106);
		eventLog = new EventLog();
		// the HUD lays the skill bar out (a later issue's); until then no slot can be tapped
		slots = new SkillSlot[4];
		// the script files are a later issue's; until then there are no entries
		scripts = new ScriptExecutor(new String[0], new int[0][][], new String[0]);
		interpreter = new ScriptInterpreter(scripts, this);
		if (loadFromSave) {
			SaveManager2.loadGame(0);
		}
		menuScreen = new MenuScreen(app);
		merchantScene = new MerchantScene(app);
		mosaicScreen = new MosaicScreen(app);
		taskScreen = new TaskScreen(app);
		bigMapScreen = new BigMapScreen(app);
		dialogScreen = new DialogScreen(app);
		choiceScreen = new ChoiceScreen(app);
		textInputScreen = new TextInputScreen(app);
		tutorialScreen = new TutorialScreen(app);
		gameOver = new GameOverScreen(app);
		menuScreen.onEnter();
		merchantScene.onEnter();
		mosaicScreen.onEnter();
		taskScreen.onEnter();
		bigMapScreen.onEnter();
		dialogScreen.onEnter();
		choiceScreen.onEnter();
		textInputScreen.onEnter();
		tutorialScreen.onEnter();
		gameOver.onEnter();
		// the maps are not loaded yet (a later issue), so without one the world ends at once
		map = loadMap(mapType, mapVariant);
		if (map == null) {
			running = false;
		}
	}

	public final void onExit() {
		menuScreen.onExit();
		merchantScene.onExit();
		mosaicScreen.onExit();
		taskScreen.onExit();
		bigMapScreen.onExit();
		dialogScreen.onExit();
		choiceScreen.onExit();
		textInputScreen.onExit();
		tutorialScreen.onExit();
		gameOver.onExit();
		if (map != null) {
			map.release();
			map = null;
		}
		player = null;
		messageBox.release();
		messageBox = null;
		interpreter.release();
		messages.removeAllElements();
		super.onExit();
	}

	public final void update() {
		while (running) {
			int t = beginFrame();
			app.updateInput();
			prepareFrame();
			renderFrame(t);
			// left soft key: the game menu; key 0: the big map
			if (inputEnabled && (GameCanvas.isKeyPressed(1) || isBottomLeftTapped())) {
				prepareView();
				pause();
				menuScreen.update();
				resume();
			} else if (inputEnabled && GameCanvas.isKeyPressed(16)) {
				prepareView();
				bigMapScreen.update();
			}
			endFrame();
		}
	}

	public final void paint(Graphics g) {
		paintWorld(g);
	}

	// the world goes on under a screen that draws over it (the tutorial)
	public final void paintLayer(Graphics g, int dt) {
		stepWorld(dt);
		paintWorld(g);
	}

	private void stepWorld(int dt) {
		hitStop = Math.max(0, hitStop - dt);
		screenOffsetX = shakeX + cameraOffsetX;
		screenOffsetY = shakeY + cameraOffsetY;
		if (shakeTime > 0) {
			shakeTime -= dt;
			shakeX = -shakeX;
			shakeY = -shakeY;
		} else {
			shakeX = shakeX > 0 ? 1 - shakeX : (shakeX < 0 ? -shakeX - 1 : 0);
			shakeY = shakeY > 0 ? 1 - shakeY : (shakeY < 0 ? -shakeY - 1 : 0);
		}
		if (fadeTime > 0) fadeTime -= dt;
		if (flashTime > 0) flashTime -= dt;
		if (comboTime > 0) comboTime -= dt;
		if (!messages.isEmpty()) {
			messageTime += dt;
			if (messageTime > 2000) {
				messages.removeElementAt(0);
				messageTime = 0;
			}
		}
		if (map != null) {
			map.updateLayers(dt);
			player.releaseBullets();
			player.updatePets(dt);
			map.updateCamera();
			if (cameraMoving && map.clampX(cameraTargetX, cameraPanX) & map.clampY(cameraTargetY, cameraPanY)) {
				cameraMoving = false;
				map.stopFollowing();
			}
		}
		if (player.getWeapon() != null) {
			player.getWeapon().tickTimer(dt);
		}
		Task[] tasks = player.getAccessories();
		for (int i = 0; i < tasks.length; ++i) {
			if (tasks[i] != null) tasks[i].tickTimer(dt);
		}
		scripts.update(dt);
	}

	private void paintWorld(Graphics g) {
		if (map != null) {
			map.paint(g);
			player.drawOverlay(g);
			if (smallMap) {
				map.paintMinimap(g);
			}
		}
		if (flashTime > 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 320, 240);
		}
		eventLog.paint(g, 160, 24);
		if (comboTime > 0 && player.comboCount2 > 1) {
			FontUtil.drawOutlinedString(g, player.comboCount2 + "连击", 0xffff00, 0, 310, 60, Graphics.TOP | Graphics.RIGHT);
		}
		if (!messages.isEmpty()) {
			String text = (String) messages.elementAt(0);
			int y = 40;
			int start = 0;
			for (int end = text.indexOf('^'); ; end = text.indexOf('^', start)) {
				String line = end < 0 ? text.substring(start) : text.substring(start, end);
				FontUtil.drawOutlinedString(g, line, 0xffffff, 0, 160, y, Graphics.TOP | Graphics.HCENTER);
				y += FontUtil.lineHeight;
				if (end < 0) break;
				start = end + 1;
			}
		}
	}

	// Builds the stage of the given map type and variant; no map data exists yet.
	private Stage loadMap(byte type, byte variant) {
		return null;
	}

	public final void setStage(byte type) {
		mapType = type;
	}

	public final void setMode(byte variant) {
		mapVariant = variant;
	}

	public final byte getMapType() {
		return mapType;
	}

	public final byte getMapVariant() {
		return mapVariant;
	}

	public final Stage getMap() {
		return map;
	}

	public final Hero getPlayer() {
		return player;
	}

	public final MenuScreen getMenuScreen() {
		return menuScreen;
	}

	public final MerchantScene getStatusPanel() {
		return merchantScene;
	}

	public final MosaicScreen getStoragePanel() {
		return mosaicScreen;
	}

	/**
	 * Starts a shake of the given size per axis; it swings to the other side and dies down by one
	 * pixel every frame.
	 */
	public final void shake(int x, int y) {
		shakeX = x;
		shakeY = y;
	}

	// hit-stop: enemies and effects freeze while it is above 0
	public final void setShake(int ms) {
		hitStop = ms;
	}

	public final int getShake() {
		return hitStop;
	}

	// hero super-skills freeze the rest of the world while the flag is set
	public final void enableFlag() {
		frozen = true;
	}

	public final void disableFlag() {
		frozen = false;
	}

	public final boolean isFlagSet() {
		return frozen;
	}

	public final void setFade(int time, int delay, int fromColor, int toColor) {
		fadeLength = time;
		fadeTime = time + delay;
		fadeFrom = fromColor;
		fadeTo = toColor;
	}

	public final void flashScreen() {
		flashTime = 100;
	}

	// moves the drawn view by (x,y), like the shake
	public final void setCameraOffset(int x, int y) {
		cameraOffsetX = x;
		cameraOffsetY = y;
	}

	public final void showCombo() {
		comboTime = 1500;
	}

	// the backdrop of the hero's full-screen skill picture
	public static void setOverlayColor(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
	}

	// the fade, which Stage.paint lays over the map under the sprites: the first colour, then the second
	public final void paintOverlay(Graphics g) {
		if (fadeTime > 0 && fadeTime <= fadeLength) {
			g.setColor(fadeTime * 2 > fadeLength ? fadeFrom : fadeTo);
			g.fillRect(0, 0, 320, 240);
		}
	}

	public final boolean isInView(int x, int y, int w, int h) {
		return x + w > 0 && x < 320 && y + h > 0 && y < 240;
	}

	public final boolean isSmallMapOn() {
		return smallMap;
	}

	public final void setSmallMap(boolean on) {
		smallMap = on;
	}

	// the skill bar of the HUD
	public final WorldScreen getOverlay() {
		return this;
	}

	public final SkillSlot[] getSlots() {
		return slots;
	}

	// the skill bar draws the hero's slots as they are; nothing is cached to reload
	public final void refresh() {
	}

	public final void hideOverlay() {
		overlayVisible = false;
	}

	public final void refreshOverlay() {
		overlayVisible = true;
	}

	public final WorldScreen getHud() {
		return this;
	}

	public final EventLog getEventLog() {
		return eventLog;
	}

	public final WorldScreen getPool() {
		return this;
	}

	// a free effect sprite of the pool, or null
	public final ShadowSprite obtain() {
		if (pool != null) {
			for (int i = 0; i < pool.length; ++i) {
				if (pool[i] != null && pool[i].isHidden()) {
					return pool[i];
				}
			}
		}
		return null;
	}

	public final void register(Sprite sprite) {
		if (map != null) {
			map.addSprite(sprite);
		}
	}

	public final void clearEnemies() {
		if (map == null) return;
		Sprite[] sprites = map.getSpriteLayer().getSprites();
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] instanceof CombatUnit) {
				map.getSpriteLayer().removeSprite(sprites[i]);
			}
		}
	}

	// a tap on an enemy counts as an attack
	public final boolean hitTestMonster() {
		if (map == null) return false;
		Sprite[] sprites = map.getSpriteLayer().getSprites();
		for (int i = 0; i < sprites.length; ++i) {
			Sprite s = sprites[i];
			if (s instanceof CombatUnit && touchAInRect(s.getScreenX() - s.getWidth() / 2, s.getScreenY() - s.getHeight() / 2, s.getWidth(), s.getHeight())) {
				return true;
			}
		}
		return false;
	}

	// drops a pickup of that item on the map (no pickup sprite exists yet: a later issue's)
	public final void addEffectAt(short itemId, int x, int y, boolean flipped, boolean drop) {
	}

	// what the tutorial's shop step wants chosen; undeterminable yet
	public final Object getCurrentUnit() {
		return null;
	}

	public final void clearInput() {
		GameCanvas.flushInput();
		GameCanvas.resetTouch();
	}

	// called by the tutorial after its first two steps; what it changes is undeterminable, so it has no effect
	public final void changeState(int a, int b, int c) {
	}

	// a notice; '^' breaks the line
	public final void showMessage(String text) {
		messages.addElement(text);
	}

	// a modal message drawn over the owner screen, until it is typed out and confirmed
	public final void showMessage(BaseScreen owner, String text) {
		messageBox.setText(text);
		boolean waiting = true;
		while (waiting) {
			app.updateInput();
			int t = beginFrame();
			if ((GameCanvas.isKeyPressed(262657) || isScreenTapped()) && messageBox.isFinished()) {
				waiting = false;
			}
			owner.paint(graphics);
			messageBox.update(t);
			messageBox.paint(graphics);
			endFrame();
		}
		GameCanvas.flushInput();
		prepareView();
	}

	// yes (confirm key or the left button) or no (right soft key or the right button), drawn over the owner screen
	public final boolean confirm(BaseScreen owner, String text) {
		boolean accepted = false;
		boolean waiting = true;
		while (waiting) {
			beginFrame();
			app.updateInput();
			if (GameCanvas.isKeyPressed(262657) || touchAInRect(104, 142, 40, 20)) {
				waiting = false;
				accepted = true;
			} else if (GameCanvas.isKeyPressed(2) || touchAInRect(184, 142, 40, 20)) {
				waiting = false;
			}
			owner.paint(graphics);
			UiRenderer.drawHorizontalBar(graphics, 100, 60, 120);
			UiRenderer.drawConfirmButtons(graphics, 104, 162, 112, UiRenderer.colorButtonLabels);
			graphics.setColor(0xffffff);
			GameCanvas.drawWrappedText(graphics, text, 105, 80, 110, FontUtil.lineHeight, 1, true);
			endFrame();
		}
		prepareView();
		return accepted;
	}

	// the task panel draws the hero's tasks as they are; nothing is cached to reload
	public final void refreshPanel() {
	}

	// a collect task reached its goal
	public final void onTaskDone(short targetId) {
		refreshPanel();
	}

	// starts the script entry of that event, if there is one
	public final void logEvent(String name) {
		scripts.start(name);
	}

	public final void updatePanel() {
		bigMapScreen.update();
	}

	// after a load: the map of the loaded map type and variant
	public final void resetWorld() {
		jumpMap(mapType, mapVariant, (byte) 0, (short) 0, (short) 0);
	}

	public final void resumeMusic() {
		MusicManager.playTrack(mapType == 0 ? 1 : 2);
	}

	// modal bracket: the world stops thinking while a modal screen runs over it
	public final void pause() {
		pauseDepth++;
		active = false;
	}

	public final void resume() {
		if (pauseDepth > 0) pauseDepth--;
		if (pauseDepth == 0) active = true;
	}

	// starts a frame of the world under a screen that keeps it going (dialogs, the menu)
	public final void prepareFrame() {
		clearScreen();
	}

	// steps the world by dt and draws it, with the widgets shown on it (dialogs)
	public final void renderFrame(int dt) {
		stepWorld(dt);
		paintWorld(graphics);
		setLayer(dt);
		drawRenderer();
	}

	// draws the world under a modal screen, without stepping it
	public final void render() {
		clearScreen();
		paintWorld(graphics);
	}

	// the NPC the hero is talking to; its tasks are the ones the task commands mean
	public final short getNpcId() {
		return npcId;
	}

	public final String getText(int id) {
		return scripts.getText(id);
	}

	// a message box with a script text
	public final void showMessageBox(int textId) {
		showMessage(this, getText(textId));
	}

	// a line of the NPC being talked to
	public final void showSpeech(int textId) {
		dialogScreen.showMessage(GameDataTables.getInstance().getNpcName(npcId), getText(textId));
	}

	// a line with the speaker's name as a script text
	public final void say(int nameId, int textId) {
		dialogScreen.showMessage(getText(nameId), getText(textId));
	}

	// a narration page without a speaker
	public final void showDrama(int textId) {
		dialogScreen.showMessage("", getText(textId));
	}

	// up to five options as script texts (a negative id leaves the option out); 100 = cancelled
	public final int choose(int a, int b, int c, int d, int e) {
		return choiceScreen.show(optionText(a), optionText(b), optionText(c), optionText(d), optionText(e));
	}

	private String optionText(int id) {
		return id < 0 ? null : getText(id);
	}

	public final void inputKey(int textId) {
		textInputScreen.showInput(getText(textId));
	}

	public final void shakeScreen(int x, int y, int ms) {
		shake(x, y);
		shakeTime = ms;
	}

	// scrolls the view by (panX,panY) a frame until it reaches (x,y)
	public final void moveCamera(short x, short y, byte panX, byte panY) {
		cameraTargetX = x;
		cameraTargetY = y;
		cameraPanX = panX;
		cameraPanY = panY;
		cameraMoving = true;
		map.panBy(panX, panY);
	}

	// the map goes black for the given number of frames
	public final void fadeOut(byte frames) {
		setFade(frames * 50, 0, 0, 0);
	}

	public final void openShop() {
		merchantScene.open(shopId);
	}

	public final void openTaskScreen(byte mode) {
		taskScreen.open(GameDataTables.getInstance().getNpc(npcId), mode);
	}

	// places character id on the map
	public final void addNpc(short id, byte dir, short x, short y, short w, short h) {
		Combatant c = GameDataTables.getInstance().getCharacter(id);
		c.start(dir, x, y, w, h);
		c.setScene(map.getSpriteLayer());
		register(c);
		characters.put(new Short(id), c);
	}

	public final void deleteNpc(short id) {
		Combatant c = (Combatant) characters.remove(new Short(id));
		if (c != null && map != null) {
			map.getSpriteLayer().removeSprite(c);
		}
	}

	public final void moveCharacter(short id, int x) {
		Combatant c = (Combatant) characters.get(new Short(id));
		if (c != null) {
			c.setX((short) x);
		}
	}

	public final void moveCharacterBy(short id, short dx, short dy) {
		Combatant c = (Combatant) characters.get(new Short(id));
		if (c != null) {
			c.setX((short) (c.getX() + dx));
			c.setY((short) (c.getY() + dy));
		}
	}

	public final void playCharacterAction(short id, short action) {
		Combatant c = (Combatant) characters.get(new Short(id));
		if (c != null) {
			c.play(action, false);
		}
	}

	public final void refreshCharacter(short id) {
		Combatant c = (Combatant) characters.get(new Short(id));
		if (c != null) {
			c.restart();
		}
	}

	// removes the pickups of that item from the map (no pickup sprite exists yet: a later issue's)
	public final void deleteItemObject(short itemId) {
	}

	// blockers close a passage of the map while set
	public final void setBlock(short id, boolean on) {
		blocks[id] = on;
	}

	public final void jumpMap(byte type, byte variant, byte dir, short x, short y) {
		setStage(type);
		setMode(variant);
		if (map != null) {
			map.release();
		}
		map = loadMap(type, variant);
		if (map == null) {
			running = false;
			return;
		}
		player.setDirection(dir);
		player.setPosition(x, y, player.getZ());
		register(player);
	}

	// the fight tutorial: its steps one after another, until one is skipped
	public final void toFightTeach() {
		for (int step = 0; step < 20; ++step) {
			if (!tutorialScreen.show(this, step, "")) {
				break;
			}
		}
	}
}
