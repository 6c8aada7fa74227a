package app.merchant;

import app.entity.Item;
import app.entity.Sprite;
import app.entity.StaticEntity;
import app.scene.Layer;
import app.scene.SpriteLayer;
import app.scene.Stage;
import app.scene.TileLayer;
import app.ui.BattleScreen;
import app.ui.FontUtil;
import app.ui.MessageBox;
import app.ui.SkillSlot;
import app.ui.UiRenderer;
import app.ui.UiScreen;
import game.BaseScreen;
import game.data.GameDataTables;
import game.sprite.SpriteLoader;
import game.sprite.Tile;
import item.Entity;
import lib.script.engine.core.runtime.ScriptExecutor;
import main.CombatUnit;
import main.Combatant;
import main.Effects;
import main.EventLog;
import main.GameCanvas;
import main.Hero;
import main.Particles;
import main.Pickup;
import main.Projectile;
import main.SaveManager;
import main.SaveManager2;
import main.ShadowSprite;
import main.Trap;
import music.MusicManager;
import task.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	/**
	 * Set before onEnter. True loads save slot 0 and skips the opening; false starts a new game.
	 */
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

	// hit sparks for the enemies (CombatUnit.spawnEffect), on the hero's sheet 3 until a hit takes one
	private ShadowSprite[] pool;

	private SkillSlot[] slots;

	// the HUD's damage read-out: the last hit and its damage
	private EventLog eventLog;

	private MessageBox messageBox;

	// notices queued by showMessage(String), shown one after another
	private Vector messages = new Vector();

	/**
	 * The ms the first queued notice has been shown.
	 */
	private int messageTime;

	private int shakeX, shakeY;

	/**
	 * The ms left; stepWorld counts it down by the frame time.
	 */
	private int hitStop;

	private int cameraOffsetX, cameraOffsetY;

	private boolean frozen;

	private boolean smallMap = true;

	// the HUD draws the skill bar only while this is true
	private boolean overlayVisible = true;

	/**
	 * The number of pause() calls not yet matched by resume().
	 */
	private int pauseDepth;

	// fade: remaining time (with the delay), length, first colour, second colour
	private int fadeTime, fadeLength, fadeFrom, fadeTo;

	private int flashTime;

	private int shakeTime;

	private short cameraTargetX, cameraTargetY;

	/**
	 * The pixels the view moves per frame toward the camera target.
	 */
	private byte cameraPanX, cameraPanY;

	private boolean cameraMoving;

	// the NPC the hero talks to and its shop (set when a talk starts)
	private short npcId;

	private byte shopId;

	// characters placed by the scripts, by id
	private Hashtable characters = new Hashtable();

	// the blockers set by the scripts, by id, and the solid boxes of the set ones on this map
	private boolean[] blocks = new boolean[400];

	private Hashtable blockers = new Hashtable();

	private ScriptExecutor scripts;

	private ScriptInterpreter interpreter;

	private int comboTime;

	// the combo HUD
	private UiScreen comboHud;

	// the map's portals and, for each, { type, variant, dir, x, y } of where it leads
	private Vector portals = new Vector();

	private Vector portalTargets = new Vector();

	// a portal works only after the hero has stood outside every portal once (not on arrival)
	private boolean portalArmed;

	// the map's npc / enemy / boss / trap / zone records (words of the line), for the fights and talks
	private Vector placements = new Vector();

	// the map's sky colour, weather (-1 none, else the Particles mode), music track and start point
	private int sky;

	private int weather;

	private int music;

	private short startX, startY;

	private byte startDir;

	// the name of the stage just entered and how long it still shows
	private String placeName;

	private int placeTime;

	// how long the hero has been dead; the game ends after a while
	private int deathTime;

	// the keys of the four skill slots
	private static final String[] SLOT_KEYS = { "7", "9", "*", "#" };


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
		// each game starts from fresh tables: every task at state 0, with no progress and no time spent
		GameDataTables.getInstance().loadTables();
		player = (Hero) GameDataTables.getInstance().getCharacter((short) 0);
		// sets up the hero's bag, tasks and skills, with its 24x40 box; the map places it
		player.start((byte) 4, (short) 0, (short) 0, (short) 24, (short) 40);
		messageBox = new MessageBox(53, 47, 213, 106);
		eventLog = new EventLog();
		comboHud = new UiScreen(0, 0, player);
		// Four hit sparks. obtain hands out only hidden ones, so at most four show at once.
		pool = new ShadowSprite[4];
		for (int i = 0; i < pool.length; ++i) {
			pool[i] = new ShadowSprite(player, false, false);
			pool[i].setSheet(Effects.acquire((byte) 3, (byte) 0));
			pool[i].setVisible(false);
		}
		// the skill bar: four boxes at the bottom, tapped or keyed (7, 9, *, #)
		slots = new SkillSlot[4];
		for (int i = 0; i < slots.length; ++i) {
			// The slots are 26 px boxes 28 px apart, at x 150, 178, 206 and 234, all at y 210.
			slots[i] = new SkillSlot(150 + i * 28, 210, 26, 26);
			slots[i].bgColor = 0x404858;
		}
		// the game's script entries (the format is told at the top of the file)
		scripts = new ScriptExecutor(readText("/Script/script.txt"));
		interpreter = new ScriptInterpreter(scripts, this);
		// The save sets the map type, the variant and the hero's position, which the enterMap call
		// below uses.
		if (loadFromSave) {
			SaveManager2.loadGame(0);
		} else {
			// the level's stats, as Hero.load gives them to a loaded game (start leaves them to setFacing)
			player.setFacing(player.facing);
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
		// a save puts the hero where it was saved (Hero.load sets the map and the position); a new game at the map's start
		boolean placed = loadFromSave ? enterMap(mapType, mapVariant, player.getFlip(), player.getX(), player.getY())
				: enterMap(mapType, mapVariant, (byte) 0, (short) -1, (short) -1);
		// Without a map there is nothing to run, so the loop in update never starts.
		if (!placed) {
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
		// The map is null here when onEnter found no map data.
		if (map != null) {
			map.release();
			map = null;
		}
		player = null;
		Particles.reset();
		comboHud.release();
		for (int i = 0; i < slots.length; ++i) {
			slots[i].release();
		}
		messageBox.release();
		messageBox = null;
		interpreter.release();
		messages.removeAllElements();
		// The tables are unloaded after the screens and the map are gone.
		GameDataTables.getInstance().unloadTables();
		super.onExit();
	}

	public final void update() {
		// a New game starts with the opening scene
		if (!loadFromSave) {
			// The opening runs only for a new game. The scripts are stepped by the world loop.
			startScript("opening");
		}
		while (running) {
			frame(beginFrame());
			endFrame();
		}
	}

	// one frame of the world, dt ms after the last: input, the map, the HUD, portals, the game menu
	final void frame(int t) {
		app.updateInput();
		prepareFrame();
		renderFrame(t);
		checkPortals();
		checkSavePoints();
		// the hero fell: after a moment the game is over and the title comes back
		if (player.getHealth() <= 0) {
			// 1.5 s after the hero falls, the game-over screen takes over, once a frame for as
			// long as it stays dead.
			deathTime += t;
			if (deathTime > 1500) {
				gameOver.update();
			}
		} else {
			deathTime = 0;
		}
		// left soft key: the game menu; key 0: the big map
		if (inputEnabled && (GameCanvas.isKeyPressed(1) || isBottomLeftTapped())) {
			prepareView();
			// The game menu runs inside a pause bracket, so nothing thinks while it is open.
			pause();
			menuScreen.update();
			resume();
		} else if (inputEnabled && GameCanvas.isKeyPressed(16)) {
			prepareView();
			bigMapScreen.update();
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
		// Hit-stop counts down in ms and never goes below 0, so getHitStop() > 0 means it is still
		// on.
		hitStop = Math.max(0, hitStop - dt);
		// The offset takes the shake from before this frame's step, so a newly set shake is drawn
		// at full size first.
		screenOffsetX = shakeX + cameraOffsetX;
		screenOffsetY = shakeY + cameraOffsetY;
		// While the shake time lasts, the size stays and only the side swings, so the view jumps
		// between +x and -x every frame.
		if (shakeTime > 0) {
			shakeTime -= dt;
			shakeX = -shakeX;
			shakeY = -shakeY;
		} else {
			// After the shake time runs out, each frame flips the sign and takes one pixel off. A
			// shake of 3 goes 3, -2, 1, 0 and then stays at 0.
			shakeX = shakeX > 0 ? 1 - shakeX : (shakeX < 0 ? -shakeX - 1 : 0);
			shakeY = shakeY > 0 ? 1 - shakeY : (shakeY < 0 ? -shakeY - 1 : 0);
		}
		if (fadeTime > 0) fadeTime -= dt;
		if (flashTime > 0) flashTime -= dt;
		if (comboTime > 0) comboTime -= dt;
		if (placeTime > 0) placeTime -= dt;
		comboHud.update(dt);
		Particles.update(dt);
		if (!messages.isEmpty()) {
			messageTime += dt;
			// Each notice shows for 2 s. The timer runs only while something is queued and
			// restarts for the next notice.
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
			// The single & makes both clampX and clampY run every frame, so each axis keeps
			// panning even when the other is done. The pan stops only once both report done.
			if (cameraMoving && map.clampX(cameraTargetX, cameraPanX) & map.clampY(cameraTargetY, cameraPanY)) {
				cameraMoving = false;
				map.stopFollowing();
			}
		}
		// the tasks' timers tick in Hero.update
		scripts.update(dt);
	}

	private void paintWorld(Graphics g) {
		// The clip is set back to the whole 320x240 screen before each part, so a clip left by one
		// draw cannot cut the next.
		g.setClip(0, 0, 320, 240);
		g.setColor(sky);
		g.fillRect(0, 0, 320, 240);
		if (map != null) {
			map.paint(g);
			g.setClip(0, 0, 320, 240);
			Particles.draw(g);
			player.drawOverlay(g);
			g.setClip(0, 0, 320, 240);
			comboHud.paint(g);
			g.setClip(0, 0, 320, 240);
			if (overlayVisible) {
				paintSlots(g);
			}
			if (smallMap) {
				map.paintMinimap(g);
			}
		}
		// The flash covers the map and the HUD drawn above, but the damage read-out, combo,
		// notices and place name are drawn after it and stay visible.
		if (flashTime > 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 320, 240);
		}
		eventLog.paint(g, 160, 24);
		if (comboTime > 0 && player.hitCombo > 1) {
			FontUtil.drawOutlinedString(g, player.hitCombo + "连击", 0xffff00, 0, 310, 60, Graphics.TOP | Graphics.RIGHT);
		}
		if (!messages.isEmpty()) {
			String text = (String) messages.elementAt(0);
			int y = 40;
			int start = 0;
			// Splits at each '^': "a^b" draws "a" at y 40 and "b" one line height lower. A
			// trailing '^' adds an empty line.
			for (int end = text.indexOf('^'); ; end = text.indexOf('^', start)) {
				String line = end < 0 ? text.substring(start) : text.substring(start, end);
				FontUtil.drawOutlinedString(g, line, 0xffffff, 0, 160, y, Graphics.TOP | Graphics.HCENTER);
				y += FontUtil.lineHeight;
				if (end < 0) break;
				start = end + 1;
			}
		}
		if (placeTime > 0 && placeName != null) {
			FontUtil.drawOutlinedString(g, placeName, 0xffe080, 0x402000, 160, 90, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// the skill bar: each slot's box, its item's icon and its key
	private void paintSlots(Graphics g) {
		for (int i = 0; i < slots.length; ++i) {
			SkillSlot s = slots[i];
			s.paint(g);
			g.setClip(0, 0, 320, 240);
			g.setColor(0xb0b8c8);
			g.drawRect(s.x, s.y, s.width - 1, s.height - 1);
			Object r = player.getSkillSlot(i);
			if (r instanceof Entity) {
				((Entity) r).draw(g, s.x + s.width / 2, s.y + s.height / 2);
			}
			FontUtil.drawOutlinedString(g, SLOT_KEYS[i], 0xffffff, 0, s.x + 2, s.y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	// walking into a portal takes the hero to the stage it leads to
	private void checkPortals() {
		if (map == null || player.getHealth() <= 0) return;
		boolean touching = false;
		for (int i = 0; i < portals.size(); ++i) {
			if (BattleScreen.collides(player, (Item) portals.elementAt(i))) {
				touching = true;
				// Armed is cleared on every map entry, so arriving on top of a portal does not
				// send the hero straight back; it must walk off first.
				if (portalArmed) {
					short[] to = (short[]) portalTargets.elementAt(i);
					enterMap((byte) to[0], (byte) to[1], (byte) to[2], to[3], to[4]);
					// enterMap has replaced the portal lists, so the loop must not go on over
					// them.
					return;
				}
			}
		}
		// One frame touching no portal at all arms every portal.
		if (!touching) {
			portalArmed = true;
		}
	}

	/**
	 * Builds the map of (type, variant) and puts the hero on it at (x, y) facing dir, or at the map's start point when
	 * x is negative. The sprites of the map left behind are released; the hero and its effect sprites are kept.
	 * False when the map has no data.
	 */
	private boolean enterMap(byte type, byte variant, byte dir, short x, short y) {
		Vector oldPortals = portals;
		Vector oldTargets = portalTargets;
		// loadMap adds the new map's portals into these lists, so fresh lists go in first. On
		// failure the old lists are put back and the current map keeps its portals.
		portals = new Vector();
		portalTargets = new Vector();
		Stage next = loadMap(type, variant);
		if (next == null) {
			portals = oldPortals;
			portalTargets = oldTargets;
			return false;
		}
		// The hero and the effect sprites outlive the map, so they are taken off the old sprite
		// layer before it is released.
		if (map != null) {
			SpriteLayer old = map.getSpriteLayer();
			Sprite[] sprites = old.getSprites();
			for (int i = 0; i < sprites.length; ++i) {
				if (sprites[i] == player || sprites[i] instanceof ShadowSprite) {
					old.removeSprite(sprites[i]);
				}
			}
			map.release();
		}
		map = next;
		setMapType(type);
		setMapVariant(variant);
		// Script characters, NPCs and blocker boxes belong to the old map. The set or cleared
		// state in blocks stays, and placeBlocks rebuilds the set blockers from the new map's
		// records.
		characters.clear();
		npcs.clear();
		blockers.clear();
		// A negative x means the map's start point, just read by loadMap. A map file without a
		// start line keeps the previous map's start point.
		if (x < 0) {
			x = startX;
			y = startY;
			dir = startDir;
		}
		player.setFlip(dir);
		player.setPosition(x, y, player.getZ());
		player.counter = 0;
		player.setMapLayer(map.getSpriteLayer());
		// The hero is added before the spawns and before the camera setup, which follows and
		// centres on it.
		map.addSprite(player);
		spawnEnemies();
		spawnNpcs();
		spawnZones();
		placeBlocks();
		map.followTarget(player, (short) 140);
		map.centerOnTarget();
		map.updateCamera();
		if (weather >= 0) {
			Particles.start(40, weather);
		} else {
			Particles.reset();
		}
		// For type 0 the variant picks the name from 1 up to 6; variant 0 would index -1. Other
		// types add the variant to the name: type 2, variant 3 gives stageNames[2] + "3".
		placeName = type == 0 ? stageNames[variant - 1] : stageNames[type] + variant;
		placeTime = 2000;
		portalArmed = false;
		// The music restarts only when the new map's track differs from the one playing.
		if (music != MusicManager.currentTrack) {
			resumeMusic();
		}
		return true;
	}

	/**
	 * Puts the map's enemies, boss and traps on it, started and thinking. The other records (npc, zone) stay in
	 * placements for the talks.
	 */
	private void spawnEnemies() {
		for (int i = 0; i < placements.size(); ++i) {
			String[] w = (String[]) placements.elementAt(i);
			// combat: a trap's box is 40x20 on the floor; it fires on its own timer
			if (w[0].equals("trap")) {
				// The record is trap <id> <x> <y>.
				Trap t = GameDataTables.getInstance().getHobj(Short.parseShort(w[1]));
				t.setMapLayer(map.getSpriteLayer());
				t.initialize((byte) 0, Short.parseShort(w[2]), Short.parseShort(w[3]), (short) 40, (short) 20);
				map.addSprite(t);
			}
			if (w[0].equals("enemy") || w[0].equals("boss")) {
				// The record is enemy|boss <id> <dir> <x> <y>, with the same 24x40 box as the
				// hero.
				Combatant c = GameDataTables.getInstance().getCharacter(Short.parseShort(w[1]));
				c.setMapLayer(map.getSpriteLayer());
				c.start(Byte.parseByte(w[2]), Short.parseShort(w[3]), Short.parseShort(w[4]), (short) 24, (short) 40);
				map.addSprite(c);
			}
		}
	}

	// the words of a line, split at spaces
	private static String[] words(String line) {
		Vector v = new Vector();
		int i = 0;
		// Runs of spaces count as one break, and leading or trailing spaces make no empty words.
		// Only ' ' splits, so a tab stays inside a word. An empty or all-space line gives an empty
		// array.
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') ++i;
			int j = i;
			while (j < line.length() && line.charAt(j) != ' ') ++j;
			if (j > i) v.addElement(line.substring(i, j));
			i = j;
		}
		String[] w = new String[v.size()];
		v.copyInto(w);
		return w;
	}

	private static String readText(String path) {
		try {
			// The leading '/' makes the path absolute from the root of the resources.
			InputStream in = path.getClass().getResourceAsStream(path);
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			// read returns -1 at the end. The whole file is buffered before decoding, so a UTF-8
			// character split across two reads is still whole.
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// A missing resource or any read or decode error gives null, which callers treat as no
			// file.
			return null;
		}
	}

	// an invisible solid box (ground, platform or wall) with its top-left at (x, y)
	private static void addBlock(SpriteLayer layer, int x, int y, int w, int h) {
		// StaticEntity takes the centre. A box at x 80 that is 120 wide is centred at 140; an odd
		// size rounds the centre down.
		StaticEntity block = new StaticEntity((byte) 0, true, (short) (x + w / 2), (short) (y + h / 2), (short) 0, (short) w, (short) h, (short) 0);
		block.setEnabled(false);
		layer.addSprite(block);
	}

	/**
	 * Builds the stage of the given map type and variant from /Map/<type>_<variant>.txt (the format is told at the top
	 * of /Map/0_1.txt): the tile layer cut from /Map/tiles.png, a solid box for each run of solid tiles in a row and for
	 * each world edge, and the portals. Null when the map has no file.
	 */
	private Stage loadMap(byte type, byte variant) {
		String text = readText("/Map/" + type + "_" + variant + ".txt");
		if (text == null) return null;
		Vector rows = new Vector();
		// These are the defaults when the file leaves them out: 40x40 tiles, sky 0, no weather,
		// track 1 and no solid tiles.
		int cols = 0, tileW = 40, tileH = 40;
		String solidTiles = "";
		sky = 0;
		weather = -1;
		music = 1;
		placements.removeAllElements();
		SpriteLayer layer = new SpriteLayer();
		try {
			SpriteLoader portalSheet = SpriteLoader.loadSheet("/Map/portal.sprite", Image.createImage("/Map/portal.png"));
			for (int start = 0; start < text.length(); ) {
				int end = text.indexOf('\n', start);
				if (end < 0) end = text.length();
				String line = text.substring(start, end).trim();
				start = end + 1;
				// Lines are trimmed, and blank lines and lines starting with '#' are skipped, so
				// w[0] always exists below.
				if (line.length() == 0 || line.charAt(0) == '#') continue;
				String[] w = words(line);
				if (w[0].equals("size")) {
					// The record is size <cols> _ <tileW> <tileH>. The map's height comes from the
					// number of row lines, not from this record.
					cols = Integer.parseInt(w[1]);
					tileW = Integer.parseInt(w[3]);
					tileH = Integer.parseInt(w[4]);
				} else if (w[0].equals("solid")) {
					solidTiles = w[1];
				} else if (w[0].equals("sky")) {
					// The colour is hex without a 0x prefix. A prefix makes parseInt throw, and
					// the whole map fails to load.
					sky = Integer.parseInt(w[1], 16);
				} else if (w[0].equals("weather")) {
					weather = Integer.parseInt(w[1]);
				} else if (w[0].equals("music")) {
					music = Integer.parseInt(w[1]);
				} else if (w[0].equals("start")) {
					startX = Short.parseShort(w[1]);
					startY = Short.parseShort(w[2]);
					startDir = Byte.parseByte(w[3]);
				} else if (w[0].equals("row")) {
					rows.addElement(w[1]);
				} else if (w[0].equals("portal")) {
					// The record is portal <x> <y> <type> <variant> <dir> <toX> <toY> <label>, a
					// 40x80 box. The target is stored in enterMap's argument order.
					Item portal = new Item((byte) 0, false, Short.parseShort(w[1]), Short.parseShort(w[2]), (short) 0, (short) 40, (short) 80, (short) 0);
					portal.setSheet(portalSheet);
					portal.play(0, true);
					portal.setLabel(w[8]);
					portal.setLayer((byte) 1);
					layer.addSprite(portal);
					portals.addElement(portal);
					portalTargets.addElement(new short[] { Short.parseShort(w[3]), Short.parseShort(w[4]), Short.parseShort(w[5]), Short.parseShort(w[6]), Short.parseShort(w[7]) });
				} else {
					// Any other keyword (npc, enemy, boss, trap, zone, block, save) is kept for
					// the spawn steps.
					placements.addElement(w);
				}
			}
			Image set = Image.createImage("/Map/tiles.png");
			// tiles.png is one row of tiles. Its width divided by the tile width gives the count,
			// and any remainder is ignored.
			Tile[] tiles = new Tile[set.getWidth() / tileW];
			for (int i = 0; i < tiles.length; ++i) {
				tiles[i] = new Tile();
				tiles[i].setImage(Image.createImage(set, i * tileW, 0, tileW, tileH, 0));
			}
			short[][] tileMap = new short[rows.size()][];
			for (int r = 0; r < tileMap.length; ++r) {
				String row = (String) rows.elementAt(r);
				tileMap[r] = new short[row.length()];
				int run = -1;
				// The loop goes one column past the end with a '.', so a solid run reaching the
				// row's end is still closed. '.' must therefore not be in the solid list, or such
				// a run gets no box.
				for (int c = 0; c <= row.length(); ++c) {
					char ch = c < row.length() ? row.charAt(c) : '.';
					if (c < row.length()) {
						// '.' is empty (-1). Any other character is its offset from '0', so '3' is
						// tile 3.
						tileMap[r][c] = (short) (ch == '.' ? -1 : ch - '0');
					}
					// Each unbroken run of solid characters becomes one box. With solid "12" and
					// 40 px tiles, row "..112.1" gives a box over x 80..200 (cols 2-4) and one
					// over 240..280 (col 6).
					if (solidTiles.indexOf(ch) >= 0) {
						if (run < 0) run = c;
					} else if (run >= 0) {
						addBlock(layer, run * tileW, r * tileH, (c - run) * tileW, tileH);
						run = -1;
					}
				}
			}
			int width = cols * tileW;
			int height = tileMap.length * tileH;
			// These are walls one tile wide just outside the left and right edges. They reach from
			// two map heights above the top down to the bottom, so a high jump cannot pass them.
			// There is no floor or ceiling box.
			addBlock(layer, -tileW, -2 * height, tileW, 3 * height);
			addBlock(layer, width, -2 * height, tileW, 3 * height);
			TileLayer tileLayer = new TileLayer();
			tileLayer.setTileMap(tiles, tileMap, tileW, tileH);
			Stage stage = new Stage();
			stage.setViewport();
			stage.setWorldSize(width, height);
			stage.setMinimum((short) 0, (short) 0);
			stage.setLayers(new Layer[] { tileLayer, layer });
			stage.setSpriteLayer(layer);
			stage.setMinimap(Image.createImage("/Map/minimap.png"));
			return stage;
		} catch (Exception e) {
			// A bad number, a missing word or a missing image fails the whole map. The half-built
			// layer is dropped, and enterMap keeps the current stage.
			e.printStackTrace();
			return null;
		}
	}

	public final void setMapType(byte type) {
		mapType = type;
	}

	public final void setMapVariant(byte variant) {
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

	public final MerchantScene getMerchantScene() {
		return merchantScene;
	}

	public final MosaicScreen getMosaicScreen() {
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
	public final void setHitStop(int ms) {
		hitStop = ms;
	}

	public final int getHitStop() {
		return hitStop;
	}

	// hero super-skills freeze the rest of the world while the flag is set
	public final void freezeWorld() {
		frozen = true;
	}

	public final void unfreezeWorld() {
		frozen = false;
	}

	public final boolean isWorldFrozen() {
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
		// Edges that only touch the screen do not count, so a box ending at x 0 is out.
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
		// Returns null when all four sparks are shown, and callers must handle that.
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
			// Screen positions are centres, so a 24x40 enemy at (100, 120) is hit by taps in (88,
			// 100)-(112, 140).
			if (s instanceof CombatUnit && touchAInRect(s.getScreenX() - s.getWidth() / 2, s.getScreenY() - s.getHeight() / 2, s.getWidth(), s.getHeight())) {
				return true;
			}
		}
		return false;
	}

	// drops a pickup of that item on the map, on the floor under (x, y) (the centre of a 40 px high enemy)
	public final void dropItemAt(short itemId, int x, int y, boolean flipped, boolean drop) {
		Entity e = GameDataTables.getInstance().getItem(itemId);
		if (e != null) {
			register(new Pickup(e, (short) x, (short) (y + 12)));
		}
	}

	// the tutorial's shop step: the shop whose goods list is shown (the player chose to buy), else none
	public final Object getShownShop() {
		return merchantScene.mode == 1 ? merchantScene.getCategory() : null;
	}

	public final void clearInput() {
		GameCanvas.flushInput();
		GameCanvas.resetTouch();
	}

	/**
	 * The tutorial's walk steps: character id (0, the hero) takes command cmd (3 walk left, 4 walk right, as Hero.tick
	 * gives them for the keys) and keeps it for the given number of frames, the world paused as in a story scene (no
	 * one thinks, so no released key stops the walk), so a tap shows a walk.
	 */
	public final void changeState(int id, int cmd, int frames) {
		// Id 0 is always the hero. Any other id must have been placed by addCharacter on this map,
		// or c is null.
		Combatant c = id == 0 ? player : (Combatant) characters.get(new Short((short) id));
		// The pause keeps input and AI from replacing the command while the frames run. Each frame
		// steps and draws the world as paintLayer does.
		pause();
		c.onCommand(cmd);
		for (int i = 0; i < frames; ++i) {
			int t = beginFrame();
			paintLayer(graphics, t);
			endFrame();
		}
		resume();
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
			// A press while the text is still typing is ignored. Only a press after it has
			// finished closes the box.
			if ((GameCanvas.isKeyPressed(262657) || isScreenTapped()) && messageBox.isFinished()) {
				waiting = false;
			}
			owner.paint(graphics);
			messageBox.update(t);
			messageBox.paint(graphics);
			endFrame();
		}
		// The closing press is flushed so it does not also reach the screen underneath.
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
			// Yes wins when both are pressed in the same frame.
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

	// an item task reached its goal
	public final void onTaskDone(short targetId) {
		refreshPanel();
	}

	// starts the script entry of that event, if there is one
	public final void startScript(String name) {
		scripts.start(name);
	}

	public final void showBigMap() {
		bigMapScreen.update();
	}

	// after a load: the map of the loaded map type and variant, the hero where it was saved
	public final void resetWorld() {
		jumpMap(mapType, mapVariant, player.getFlip(), player.getX(), player.getY());
	}

	public final void resumeMusic() {
		MusicManager.playTrack(music);
	}

	// modal bracket: the world stops thinking while a modal screen runs over it
	public final void pause() {
		// Brackets nest, so the world is active again only when every pause has its resume. A
		// resume without a pause is ignored.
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

	public final void showTextInput(int textId) {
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
		// The pan stops in stepWorld once both clamp calls report the target reached.
		cameraMoving = true;
		map.panBy(panX, panY);
	}

	// the map goes black for the given number of frames
	public final void fadeOut(byte frames) {
		// A frame is 50 ms at 20 fps, so fadeOut(10) is 500 ms, black in both halves.
		setFade(frames * 50, 0, 0, 0);
	}

	public final void openShop() {
		merchantScene.open(shopId);
	}

	public final void openTaskScreen(byte mode) {
		taskScreen.open(GameDataTables.getInstance().getNpc(npcId), mode);
	}

	// places character id on the map
	public final void addCharacter(short id, byte dir, short x, short y, short w, short h) {
		Combatant c = GameDataTables.getInstance().getCharacter(id);
		c.start(dir, x, y, w, h);
		c.setMapLayer(map.getSpriteLayer());
		register(c);
		// Short keys compare by value, so later lookups with a new Short of the same id find this
		// entry.
		characters.put(new Short(id), c);
	}

	public final void deleteCharacter(short id) {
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

	// removes the pickups of that item from the map
	public final void deleteItemObject(short itemId) {
		if (map == null) return;
		Sprite[] sprites = map.getSpriteLayer().getSprites();
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] instanceof Pickup && ((Pickup) sprites[i]).getEntity().getId() == itemId) {
				map.getSpriteLayer().removeSprite(sprites[i]);
			}
		}
	}

	// blockers close a passage of the map while set
	public final void setBlock(short id, boolean on) {
		// Ids index a 400-entry table, so only 0 to 399 are valid. The state outlives map changes.
		blocks[id] = on;
		if (map != null) placeBlocks();
	}

	// each blocker record of the map ("block id x y w h", centred at x, y) stands as a solid box while its blocker is set
	private void placeBlocks() {
		// A box is added only for a set blocker that lacks one and removed only for a cleared
		// blocker that has one, so this can run after every change.
		for (int i = 0; i < placements.size(); ++i) {
			String[] w = (String[]) placements.elementAt(i);
			if (w[0].equals("block")) {
				Short id = new Short(Short.parseShort(w[1]));
				StaticEntity box = (StaticEntity) blockers.get(id);
				if (blocks[id.shortValue()] && box == null) {
					box = new StaticEntity((byte) 0, true, Short.parseShort(w[2]), Short.parseShort(w[3]), (short) 0, Short.parseShort(w[4]), Short.parseShort(w[5]), (short) 0);
					box.setEnabled(false);
					map.addSprite(box);
					blockers.put(id, box);
				} else if (!blocks[id.shortValue()] && box != null) {
					map.getSpriteLayer().removeSprite(box);
					blockers.remove(id);
				}
			}
		}
	}

	// a map without data leaves the hero where it is
	public final void jumpMap(byte type, byte variant, byte dir, short x, short y) {
		enterMap(type, variant, dir, x, y);
	}

	// the fight tutorial: its steps one after another, until one is skipped
	public final void toFightTeach() {
		teachKit();
		// There are twenty steps, one for each hint in TEACH_HINTS, and the two must stay the same
		// length.
		for (int step = 0; step < 20; ++step) {
			// each step runs over the screen it teaches: the world, the game menu, the inlay or the shop
			BaseScreen screen = this;
			// Steps 6 and 10 reopen the menu at its first tab.
			if (step == 6 || step == 10) {
				menuScreen.setMode((byte) -1);
				menuScreen.tab = 0;
				// as the menu's own loop does when it opens: the menu draws only while running, which closing it clears
				menuScreen.running = true;
			}
			// Steps 9 and 13 use a quick key in the world, so they run over this screen.
			if (step >= 6 && step <= 12 && step != 9) {
				screen = menuScreen;
			} else if (step >= 14 && step <= 16) {
				if (step == 14) {
					MosaicScreen.prepareStage();
					mosaicScreen.setState((byte) 0);
					// the taught inlay cannot fail (the inlay's own loop clears this when it starts)
					mosaicScreen.setAlwaysSucceeds(true);
				}
				screen = mosaicScreen;
			} else if (step >= 17) {
				if (step == 17) {
					menuScreen.reset();
					mosaicScreen.exit();
					merchantScene.prepareShop(GameDataTables.getInstance().getShop((short) 0));
				}
				screen = merchantScene;
			}
			// show returns false when the player skips, which ends the tutorial.
			if (!tutorialScreen.show(screen, step, TEACH_HINTS[step])) {
				break;
			}
		}
		// These resets run whether the tutorial ran through or was skipped.
		merchantScene.prepareShop(null);
		mosaicScreen.exit();
		menuScreen.setMode((byte) -1);
		clearInput();
	}

	// scripts: NPCs, talks and tasks

	// the NPCs on the map, by id
	private Hashtable npcs = new Hashtable();

	/**
	 * Puts the map's NPCs on it: passable sprites the hero talks to by touching one and pressing attack.
	 * Each wears /Npc/npc.sprite with /Npc/<image id of its npc row>.png.
	 */
	private void spawnNpcs() {
		for (int i = 0; i < placements.size(); ++i) {
			String[] w = (String[]) placements.elementAt(i);
			if (w[0].equals("npc")) {
				addNpc(Short.parseShort(w[1]), Byte.parseByte(w[2]), Short.parseShort(w[3]), Short.parseShort(w[4]), (short) 24, (short) 40);
			}
		}
	}

	// places NPC id (a row of the npc table) on the map, with a w x h box centred at (x, y)
	public final void addNpc(short id, byte dir, short x, short y, short w, short h) {
		Projectile npc = new Projectile(id, dir, x, y, w, h);
		try {
			npc.setSheet(SpriteLoader.loadSheet("/Npc/npc.sprite", Image.createImage("/Npc/" + GameDataTables.getInstance().getNpc(id).getImageId() + ".png")));
			npc.play(0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		npc.setLayer((byte) 1);
		map.addSprite(npc);
		npcs.put(new Short(id), npc);
	}

	public final void deleteNpc(short id) {
		Projectile npc = (Projectile) npcs.remove(new Short(id));
		if (npc != null && map != null) {
			map.getSpriteLayer().removeSprite(npc);
			// The hero's pending action must not keep pointing at a sprite taken off the map.
			if (player.getPendingAction() == npc) {
				player.setPendingAction(null);
			}
		}
	}

	/**
	 * The hero talks to NPC id: its tasks and shop become the ones the commands mean, and its script entry
	 * "npc<id>" runs.
	 */
	public final void talk(short id) {
		npcId = id;
		shopId = GameDataTables.getInstance().getNpc(id).getShopId();
		// The press that started the talk is dropped so it does not act in the script's first
		// screen.
		clearInput();
		scripts.start("npc" + id);
	}

	// whether a script entry is running or waiting to run
	public final boolean isScriptRunning() {
		return scripts.isRunning();
	}

	// the map comes back out of black over the given number of frames
	public final void fadeIn(byte frames) {
		// fadeIn(10) is 250 ms of black, then 250 ms of 0x303030.
		setFade(frames * 50, 0, 0, 0x303030);
	}

	// a main-line task becomes the hero's main task, another takes a side-task slot
	public final void acceptTask(short id) {
		if (GameDataTables.getInstance().getTask(id).isSpecial()) {
			player.acceptMainTask(id);
		} else {
			player.acceptSideTask(id);
		}
	}

	// hands in the hero's task id (the main task or a side task) with its rewards
	public final void submitTask(short id) {
		if (player.getMainTask() != null && player.getMainTask().getTaskId() == id) {
			player.completeSpecial();
		} else {
			player.removeTask(id);
		}
	}

	// save: trigger zones and save points

	// the map's save points; stepping on one asks whether to save, again only after the hero has stepped off
	private Vector savePoints = new Vector();

	private boolean saveArmed;

	/**
	 * Puts the map's trigger zones (main.SaveManager, stepped with the map's sprites) and save points on it. A zone
	 * record may end with conditions: a key (MiniLevel, MaxLevel, MiniMoney, MaxMoney: then the value; Skill+, Skill-,
	 * Item+, Item-, Mission+, Mission=, Mission-, Event+, Event-: then a count and that many ids).
	 */
	private void spawnZones() {
		savePoints.removeAllElements();
		// Not armed on arrival, so entering a map on a save point does not ask at once.
		saveArmed = false;
		for (int i = 0; i < placements.size(); ++i) {
			String[] w = (String[]) placements.elementAt(i);
			if (w[0].equals("zone")) {
				// The record is zone <id> <x> <y> <w> <h> <byte> <flag, "1" is true> <word>, then
				// the conditions.
				SaveManager zone = new SaveManager((byte) 0, Short.parseShort(w[2]), Short.parseShort(w[3]), (short) 0, Short.parseShort(w[4]), Short.parseShort(w[5]), (short) 0);
				zone.setup(Short.parseShort(w[1]), Byte.parseByte(w[6]), w[7].equals("1"), w[8]);
				// an Item of kind 0 would block the hero
				zone.kind = 1;
				// Conditions come as key-count pairs, and a lone key at the end without a count is
				// ignored.
				for (int k = 9; k + 1 < w.length; ) {
					String key = w[k];
					short count = Short.parseShort(w[k + 1]);
					k += 2;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream ids = new DataOutputStream(bytes);
					try {
						// Level and Money keys carry their value in the count and no ids.
						// "MiniLevel 5" passes 5 and an empty stream; "Item+ 2 6 54" passes 2 and
						// the shorts 6 and 54.
						for (int n = 0; !key.endsWith("Level") && !key.endsWith("Money") && n < count; ++n) {
							ids.writeShort(Short.parseShort(w[k++]));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					zone.readField(key, count, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
				}
				map.addSprite(zone);
			} else if (w[0].equals("save")) {
				Item point = new Item((byte) 0, false, Short.parseShort(w[1]), Short.parseShort(w[2]), (short) 0, (short) 40, (short) 80, (short) 0);
				try {
					point.setSheet(SpriteLoader.loadSheet("/Map/portal.sprite", Image.createImage("/Map/save.png")));
					point.play(0, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				point.setLabel("存档点");
				point.setLayer((byte) 1);
				// Passable like the zones, so the hero can stand on it.
				point.kind = 1;
				map.addSprite(point);
				savePoints.addElement(point);
			}
		}
	}

	// standing on a save point: yes saves the game (SaveManager2, record store "HD")
	private void checkSavePoints() {
		if (map == null || player.getHealth() <= 0) return;
		boolean touching = false;
		for (int i = 0; i < savePoints.size(); ++i) {
			if (BattleScreen.collides(player, (Item) savePoints.elementAt(i))) {
				touching = true;
			}
		}
		if (!touching) {
			saveArmed = true;
		} else if (saveArmed && inputEnabled) {
			saveArmed = false;
			if (confirm(this, "是否存档？")) {
				SaveManager2.saveGame(0);
				showMessage("存档成功！");
			}
		}
	}

	// the fight tutorial's hints, one a step
	private static final String[] TEACH_HINTS = { "按4键或左键向左走（0键跳过教学）", "按6键或右键向右走", "按2键或上键跳起",
			"跳起后再按2键，二段跳", "按5键攻击", "连按5键，打出五连击", "这是游戏菜单：按左右键选到背包，按5键进入",
			"在背包里选中霸刀油，按5键", "按5键选中霸刀油，再按7键把它设到7键上", "按7键使用霸刀油", "按左右键选到技能树，按5键进入",
			"选中第一个技能，按5键学会它", "把学会的技能设到*键上", "按*键施展技能", "镶嵌：选中布衣，按5键",
			"布衣上有宝石槽", "选一个槽和宝石，按5键镶嵌", "商店：选购买，按5键", "选中要买的宝石，按5键",
			"买一颗宝石试试" };

	// what the tutorial's steps use, handed to a hero who lacks it: a quick-key item, a gem, plain clothes, a skill point,
	// the money for the inlay (70) and a gem (100)
	private void teachKit() {
		GameDataTables data = GameDataTables.getInstance();
		// Each item is given only when missing, so repeating the tutorial does not pile up items.
		if (player.getInventory().getTotalCount(data.getItem((short) 6)) <= 0) {
			player.getInventory().addCount(data.getItem((short) 6), 1);
		}
		if (player.getInventory().getTotalCount(data.getItem((short) 54)) <= 0) {
			player.getInventory().addCount(data.getItem((short) 54), 1);
		}
		if (!player.getInventory().hasEquip(data.getEquip((short) 0))) {
			player.getInventory().add(data.getEquip((short) 0));
		}
		// A skill point is given only when the hero has none and item 0 is at level 0 or below, so
		// the skill steps have a point to spend.
		if (player.getSkillPoints() <= 0 && player.getItem(0).getLevel() <= 0) {
			player.addSkillPoints(1);
		}
		// Tops the money up to exactly 170 and never lowers it.
		if (player.getMoney() < 170) {
			player.addMoney(170 - player.getMoney());
		}
	}
}
