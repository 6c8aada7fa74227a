/*
 * Runs the in-game pause menu as a blocking loop with five header tabs: hero stats, a bag grid, a
 * skill tree, quests and a system menu. onEnter builds every image, label, bar and list, and
 * onExit releases them, so update() and every drawing method depend on onEnter having run.
 * update() resets the state, then each frame paintLayer reads input for the current mode and
 * render draws the world behind the panel and the active tab, until running turns false. The bag
 * grid (drawGrid, getItem, selectedIndex, gridMode) is public and is also driven by merchant and
 * mosaic scenes through WorldScreen, with a kind argument choosing what a tap on an already
 * selected cell does.
 */
package app.merchant;

import game.BaseScreen;
import app.screens.HelpScreen;
import app.entity.Item;
import game.sprite.Sprite;
import item.Entity;
import item.EquipInfo;
import item.Inventory;
import item.WeaponItem;
import main.GameCanvas;
import main.GameEngine;
import main.Hero;
import main.ItemFactory;
import main.SaveManager2;
import main.SkillUpgrade;
import music.MusicManager;
import task.Task;
import app.ui.DigitDisplay;
import app.ui.FontUtil;
import app.ui.ItemList;
import app.ui.MessageBox;
import app.ui.Panel;
import app.ui.ProgressBar;
import app.ui.ScrollLabel;
import app.ui.UiRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
	/**
	 * Header tab shown, 0 to 4; render picks the content block from it, and at mode -1 the keys
	 * only move it.
	 */
	public byte tab;
	/**
	 * -1 while keys move between headers; otherwise it holds the entered tab and routes input in
	 * paintLayer to that tab's handler.
	 */
	public byte mode = -1;
	// read and cleared by TutorialScreen's bind steps; true makes the tutorial show its hint again
	public boolean touched;
	private Item avatar;
	/**
	 * Health, mana and experience bars, filled by refreshSlots and drawn by drawStats.
	 */
	private ProgressBar[] bars;
	/**
	 * Caption image drawn beside the bar with the same index.
	 */
	private javax.microedition.lcdui.Image[] fontImages;
	/**
	 * Number displays indexed as refreshSlots fills them: 0 is drawn after the name in drawStats,
	 * 1 to 6 in the tab 0 stat grid (6 also on the skill tab), 7 on the gold line.
	 */
	private DigitDisplay[] slots;
	private ScrollLabel hintBox;
	private Panel textBox;
	private HelpScreen helpScreen;
	/**
	 * The first five are the header labels and the last five their selected forms; render adds 5
	 * to the index of the current tab, so both halves must keep the same order.
	 */
	private static String[] tabNames = new String[]{
			"属性",
			"背包",
			"技能树",
			"任务",
			"系统",
			"属性选中",
			"背包选中",
			"技能树选中",
			"任务选中",
			"系统选中"
	};
	private Sprite[] tabLabels;
	private Sprite nameLabel;
	/**
	 * Index 0 labels slots[0] beside the name, 1 to 6 label the stat grid and 7 the gold line, so
	 * the order must follow the slots array.
	 */
	private static String[] statNames = new String[]{
			"等级",
			"攻击力",
			"智力",
			"暴击伤害",
			"运气",
			"声望值",
			"剩余技能点",
			"金币彩色"
	};
	private Sprite[] statLabels;
	private Sprite[] bagTabLabels;
	private Sprite[] itemActions;
	private Sprite[] confirmActions;
	private Sprite[] questTabs;
	private Image gridImage;
	private DigitDisplay countSlot;
	private ItemList questList;
	private ItemList menuList;
	/**
	 * Entries 1 and 3 are rewritten by refreshMenuLabels; the order matches the cases of
	 * runMenuAction and the 0 to 5 wrap in handleMenuInput.
	 */
	private String[] menuItems = new String[]{
			"查看大地图",
			"小地图 开",
			"读取游戏",
			"音乐 开",
			"帮助",
			"返回主菜单"
	};
	/**
	 * Keeps the update loop going; cleared by mask 2 at header level, by a system menu action that
	 * ends the menu, or by close().
	 */
	boolean running = true;
	/**
	 * Cells per bag row; Inventory.CELLS is divided by it for the row count, and the row wrapping
	 * in moveGridSelection depends on it.
	 */
	private int gridColumns = 8;
	/**
	 * Bag category: 0 items, 1 equipment, any other value special items, as getItem and getLevel
	 * choose.
	 */
	private byte gridMode;
	/**
	 * Bag cell index, row * gridColumns + col.
	 */
	byte selectedIndex;
	boolean gridFocused = false;
	/**
	 * Use/destroy popup over the bag; while it is open, taps on grid cells and bag categories are
	 * ignored.
	 */
	public boolean actionMenuOpen = false;
	/**
	 * The destroy confirmation with its quantity picker is showing; bag input goes to it before
	 * anything else.
	 */
	private boolean confirming = false;
	/**
	 * 0 selects use and 1 destroy in the popup.
	 */
	private byte actionCursor = 0;
	/**
	 * Quantity chosen for destroying, from 0 to the cell's count; at 0 the confirm press does
	 * nothing.
	 */
	int levelIndex;
	private Image[] skillImages;
	private Image arrowImage;
	private Image lockImage;
	/**
	 * Skill cursor: getSkillAt matches cursorCol against a skill's getRow() and cursorRow against
	 * its getColumn(), so cursorCol moves vertically over 1 to 8 and cursorRow horizontally over 1
	 * to 7.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Extra vertical shift of the skill tree from dragging, kept between -100 and 0.
	 */
	private int scrollOffset = 0;
	/**
	 * 0 shows the main task, 1 the side task list.
	 */
	private byte questTab = 0;
	private byte questIndex = 0;
	/**
	 * A quest description is open; up and down then step questIndex instead of left and right
	 * switching quest tabs.
	 */
	private boolean detailOpen;
	/**
	 * Number of entries questIndex wraps over; set by countItems.
	 */
	private byte questCount = 0;
	/**
	 * Selected system menu row, 0 to 5.
	 */
	private byte menuIndex;
	private Panel skillInfoBox;
	private MessageBox messageBox;

	public MenuScreen(final GameCanvas canvas) {
		super(canvas);
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		// Avatar animation; drawPortrait also uses its current sequence and frame to pick the
		// hero's front sprite cell.
		avatar = new Item((byte) 3, false, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
		MenuScreen self = this;
		avatar.setSheet(main.Effects.acquire((byte) self.app.context.getPlayer().getAppearanceId(), (byte) 0));
		self.avatar.play(0, true);
		bars = new ProgressBar[3];
		fontImages = new Image[3];
		// If any image fails to load, the rest of this block is skipped and the later bars and
		// gridImage stay null.
		try {
			Image image = Image.createImage("/GameUIRes/pro/probg.png");
			for (int index = 0; index < 3; index++) {
				fontImages[index] = Image.createImage(new StringBuffer().append("/GameUIRes/pro/font").append(index).append(".png").toString());
				Image image1 = Image.createImage(new StringBuffer().append("/GameUIRes/pro/pro").append(index).append(".png").toString());
				// Bars step 10 px right and 15 px down per index: 0 at (160,48), 1 at (170,63), 2
				// at (180,78).
				bars[index] = new ProgressBar(160 + index * 10, 48 + index * 15, image.getWidth(), 15);
				bars[index].setImage(image);
				bars[index].setFillImage(image1);
			}
			gridImage = Image.createImage("/GameUIRes/grid.png");
		} catch (java.io.IOException ignored) {
		}
		slots = new DigitDisplay[10];
		for (int index = 0; index < slots.length; index++) {
			slots[index] = new DigitDisplay(0, 0, 0, 0);
			slots[index].setImage(UiRenderer.getNumImage(0), (byte) 5);
		}
		// Slots 0 and 7 switch to digit image 2 and slots 8 and 9 to image 1; the others keep
		// image 0 from the loop.
		slots[0].setImage(UiRenderer.getNumImage(2), (byte) 6);
		slots[7].setImage(UiRenderer.getNumImage(2), (byte) 6);
		slots[8].setImage(UiRenderer.getNumImage(1), (byte) 5);
		slots[9].setImage(UiRenderer.getNumImage(1), (byte) 5);
		hintBox = new ScrollLabel(151, FontUtil.lineHeight);
		hintBox.setImage((Image) null);
		tabLabels = new Sprite[tabNames.length];
		for (int index = 0; index < tabLabels.length; index++) {
			tabLabels[index] = UiRenderer.findLabelItem(tabNames[index]);
		}
		nameLabel = UiRenderer.findLabelItem("黄帝");
		statLabels = new Sprite[statNames.length];
		for (int index = 0; index < statLabels.length; index++) {
			statLabels[index] = UiRenderer.findLabelItem(statNames[index]);
		}
		bagTabLabels = new Sprite[3];
		bagTabLabels[0] = UiRenderer.findLabelItem("道具");
		bagTabLabels[1] = UiRenderer.findLabelItem("装备");
		bagTabLabels[2] = UiRenderer.findLabelItem("特殊");
		itemActions = new Sprite[2];
		itemActions[0] = UiRenderer.findLabelItem("使用");
		itemActions[1] = UiRenderer.findLabelItem("销毁");
		// showStatus and refreshSlots need hintBox, bars and slots, so they come after those are
		// built.
		showStatus();
		refreshSlots();
		confirmActions = new Sprite[2];
		confirmActions[0] = UiRenderer.findLabelItem("销毁");
		confirmActions[1] = UiRenderer.findLabelItem("取消");
		questTabs = new Sprite[2];
		questTabs[0] = UiRenderer.findLabelItem("主线任务");
		questTabs[1] = UiRenderer.findLabelItem("支线任务");
		countSlot = new DigitDisplay(0, 0, 0, 0);
		countSlot.setImage(UiRenderer.getNumImage(1), (byte) 5);
		textBox = new Panel(90, 162, 140, 35);
		textBox.setAlignment(4, 16);
		textBox.setText("");
		textBox.setLineMetrics((byte) (140 / FontUtil.charWidth), FontUtil.lineHeight);
		skillInfoBox = new Panel(50, 180, 140, FontUtil.lineHeight << 1);
		skillInfoBox.setAlignment(4, 16);
		skillInfoBox.setText("");
		skillInfoBox.setLineMetrics((byte) (140 / FontUtil.charWidth), FontUtil.lineHeight);
		questList = new ItemList(86, 76, 138, 82);
		questList.setPaintMode((byte) 3);
		questList.setVisibleRows((byte) 3, 16777215);
		questList.setSelectedIndex((byte) 0);
		// The side task array is handed over once here; countItems and the quest tap test read it
		// back through questList.
		questList.setEntries(app.context.getPlayer().getSideTasks());
		menuList = new ItemList(100, 72, 120, 140);
		menuList.setPaintMode((byte) 5);
		menuList.setVisibleRows((byte) 6, 16777215);
		menuList.setSelectedIndex((byte) 0);
		menuList.setLabels(menuItems);
		// Also puts the skill cursor at 1,1 with no scroll.
		loadSkillImages();
		messageBox = new MessageBox(53, 47, 213, 106);
		helpScreen = new HelpScreen(app);
		// The help screen is entered once here and only updated later from the system menu, so its
		// resources live as long as this screen's.
		helpScreen.onEnter();
	}

	@Override
	public final void onExit() {
		// Every field touched here was built in onEnter, so this must follow an onEnter.
		super.onExit();
		avatar.dispose();
		avatar = null;
		for (int index = 0; index < 3; index++) {
			fontImages[index] = null;
			bars[index].release();
			bars[index] = null;
		}
		fontImages = null;
		bars = null;
		for (int index = 0; index < slots.length; index++) {
			slots[index].release();
			slots[index] = null;
		}
		slots = null;
		hintBox.release();
		hintBox = null;
		for (int index = 0; index < tabLabels.length; index++) {
			tabLabels[index] = null;
		}
		tabLabels = null;
		for (int index = 0; index < statLabels.length; index++) {
			statLabels[index] = null;
		}
		statLabels = null;
		nameLabel = null;
		for (int index = 0; index < bagTabLabels.length; index++) {
			bagTabLabels[index] = null;
		}
		bagTabLabels = null;
		for (int index = 0; index < itemActions.length; index++) {
			itemActions[index] = null;
		}
		itemActions = null;
		for (int index = 0; index < confirmActions.length; index++) {
			confirmActions[index] = null;
		}
		confirmActions = null;
		for (int index = 0; index < questTabs.length; index++) {
			questTabs[index] = null;
		}
		questTabs = null;
		countSlot.release();
		countSlot = null;
		gridImage = null;
		textBox.release();
		textBox = null;
		questList.release();
		questList = null;
		menuList.release();
		menuList = null;
		skillInfoBox.release();
		skillInfoBox = null;
		MenuScreen self = this;
		for (int index = 0; index < self.skillImages.length; index++) {
			self.skillImages[index] = null;
		}
		self.skillImages = null;
		self.arrowImage = null;
		self.lockImage = null;
		messageBox.release();
		messageBox = null;
		helpScreen.onExit();
		helpScreen = null;
	}

	@Override
	public final void update() {
		// Each opening starts at header level on tab 0, with an unfocused bag and the first system
		// row selected.
		running = true;
		mode = -1;
		tab = 0;
		gridMode = 0;
		gridFocused = false;
		gridMode = 0;
		selectedIndex = 0;
		gridFocused = false;
		actionMenuOpen = false;
		actionCursor = 0;
		menuIndex = 0;
		refreshMenuLabels();
		menuList.setFocused(false);
		// The world's track is stopped for as long as the menu stays open.
		music.MusicManager.stopTrack();
		refreshSlots();
		hintBox.setText("");
		while (running) {
			// Per frame: beginFrame gives the frame value, input is polled, paintLayer handles
			// input and draws, endFrame presents.
			int frame = beginFrame();
			app.updateInput();
			paintLayer(graphics, frame);
			endFrame();
		}
		prepareView();
		// opening stopped the world's music: it goes on after the menu, unless the menu went back to the title
		if (app.context.running) {
			app.context.resumeMusic();
		}
	}

	@Override
	public final void paintLayer(final Graphics graphics, final int layer) {
		// Header taps are checked before the mode switch, so a tap switches tab and the new tab's
		// handler below runs in the same frame.
		MenuScreen self = this;
		// Tabs lie side by side from x 83, 26 px wide except the 46 px third one, with 1 px gaps;
		// render lays them out the same way, so both must change together. Example: tab 3 starts
		// at 83 + 27 + 27 + 47 = 184.
		int x = 83;
		for (int index = 0; index < self.tabLabels.length / 2; index++) {
			int rowHeight;
			if (index == 2) {
				rowHeight = 46;
			} else {
				rowHeight = 26;
			}
			if (self.touchAInRect(x, 24, rowHeight, 20)) {
				self.tab = (byte) index;
				self.enterCategory();
			}
			x += rowHeight + 1;
		}
		switch (mode) {
			case -1: {
				// Header level: mask 262657 or a bottom-left tap enters the tab, mask 2 or
				// bottom-right closes the menu, and 65792 and 132096 step the tab, wrapping
				// between 0 and 4.
				if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
					enterCategory();
				} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
					running = false;
				} else if (GameCanvas.isKeyPressed(65792)) {
					tab--;
					if (tab < 0) {
						tab = 4;
					}
					// The bag tab starts with an empty hint; every other tab shows the hero's
					// status text.
					if (tab == 1) {
						setHint("");
					} else {
						showStatus();
					}
				} else if (GameCanvas.isKeyPressed(132096)) {
					tab++;
					if (tab > 4) {
						tab = 0;
					}
					if (tab == 1) {
						setHint("");
					} else {
						showStatus();
					}
				}
				break;
			}
			case 1: {
				MenuScreen menu = this;
				// Bag input is a stack of states checked innermost first: quantity confirmation,
				// then the use/destroy popup, then the focused grid, then the category row.
				if (menu.gridFocused) {
					if (menu.actionMenuOpen) {
						if (menu.confirming) {
							if (GameCanvas.isKeyPressed(262657) || menu.isBottomLeftTapped() || menu.touchAInRect(104, 142, 40, 20)) {
								Entity entity = menu.getItem(menu.selectedIndex);
								// With a quantity of 0 the confirm press is ignored and the dialog
								// stays open.
								if (menu.levelIndex > 0) {
									// Either outcome closes the confirmation and the popup and
									// resets the quantity before the message loop runs.
									if (entity.canDestroy()) {
										menu.destroySelected();
										menu.confirming = false;
										menu.levelIndex = 0;
										menu.actionMenuOpen = false;
										menu.showMessage("销毁成功！");
									} else {
										menu.confirming = false;
										menu.levelIndex = 0;
										menu.actionMenuOpen = false;
										menu.showMessage("此物品无法销毁！");
									}
								}
							} else if (GameCanvas.isKeyPressed(2) || menu.isBottomRightTapped() || menu.touchAInRect(184, 142, 40, 20)) {
								menu.confirming = false;
								menu.levelIndex = 0;
							} else {
								// Neither confirm nor cancel: the arrow keys or the two small tap
								// boxes change levelIndex.
								menu.handleCountInput();
							}
						} else if (GameCanvas.isKeyPressed(262657) || menu.isBottomLeftTapped()) {
							if (menu.getItem(menu.selectedIndex) != null) {
								// Cursor 0 uses the item at once; 1 opens the quantity
								// confirmation, starting from levelIndex 0.
								if (menu.actionCursor == 0) {
									menu.useSelected();
								} else {
									menu.confirming = true;
								}
							}
						} else if (GameCanvas.isKeyPressed(2) || menu.isBottomRightTapped()) {
							menu.actionMenuOpen = false;
						} else if (GameCanvas.isKeyPressed(16448)) {
							// Two entries, so the cursor wraps between 0 and 1 in both directions.
							menu.actionCursor--;
							if (menu.actionCursor < 0) {
								menu.actionCursor = 1;
							}
						} else if (GameCanvas.isKeyPressed(36864)) {
							menu.actionCursor++;
							if (menu.actionCursor > 1) {
								menu.actionCursor = 0;
							}
						}
					} else if (GameCanvas.isKeyPressed(262657) || menu.isBottomLeftTapped()) {
						if (menu.getItem(menu.selectedIndex) != null) {
							menu.actionMenuOpen = true;
						}
					} else {
						Entity itemEntity;
						// Mask 2048 or hero slot 0, and mask 8192 or slot 1, bind the selected
						// weapon to equip slot 0 or 1 after a yes in the confirm dialog; other
						// entity kinds are ignored.
						if (GameCanvas.isKeyPressed(2048) || Hero.isSlotTriggered(0)) {
							if ((itemEntity = menu.getItem(menu.selectedIndex)) != null && itemEntity instanceof WeaponItem) {
								WeaponItem weapon = (WeaponItem) itemEntity;
								if (menu.confirm(new StringBuffer().append("是否将").append(itemEntity.getName()).append("的快捷键设定为7键？").toString())) {
									menu.app.context.getPlayer().equipItem(weapon, 0);
								}
							}
						} else if (GameCanvas.isKeyPressed(8192) || Hero.isSlotTriggered(1)) {
							if ((itemEntity = menu.getItem(menu.selectedIndex)) != null && itemEntity instanceof WeaponItem) {
								WeaponItem weapon = (WeaponItem) itemEntity;
								if (menu.confirm(new StringBuffer().append("是否将").append(itemEntity.getName()).append("的快捷键设定为9键？").toString())) {
									menu.app.context.getPlayer().equipItem(weapon, 1);
								}
							}
						} else if (GameCanvas.isKeyPressed(2) || menu.isBottomRightTapped()) {
							menu.gridFocused = false;
							menu.setHint("");
							// Leaving the grid on the equipment category puts the current
							// equipment back in the hint.
							menu.showEquipped();
						} else {
							menu.moveGridSelection();
						}
					}
				} else if (GameCanvas.isKeyPressed(262657) || menu.isBottomLeftTapped()) {
					menu.gridFocused = true;
					// Focusing always starts at cell 0, whatever was selected before.
					menu.selectedIndex = 0;
					menu.refreshHint();
				} else if (GameCanvas.isKeyPressed(2) || menu.isBottomRightTapped()) {
					menu.mode = -1;
					menu.setHint("");
				} else {
					// With the grid unfocused, left and right change the bag category.
					menu.switchBagTab();
				}
				break;
			}
			case 2: {
				handleSkillInput();
				break;
			}
			case 3: {
				handleTabInput();
				break;
			}
			case 4: {
				// handleMenuInput returns false when an action ends the menu, which stops the
				// loop.
				running = handleMenuInput();
				break;
			}
			default: {
				break;
			}
		}
		// Once input has ended the loop, this frame isn't drawn.
		if (running) {
			render(graphics, layer);
		}
	}

	/**
	 * Tab 0 has no focus mode, so entering it puts mode back to -1, also when a tap on its header
	 * comes from another tab's content; the other tabs reset the bag and menu state through setMode.
	 */
	private void enterCategory() {
		if (tab != 0) {
			mode = tab;
			setMode(tab);
			countItems();
		} else {
			mode = -1;
		}
		if (mode == 2) {
			updateSkillInfo();
		}
		if (mode == 4) {
			refreshMenuLabels();
			menuList.setFocused(true);
		}
	}

	@Override
	public final void paint(final Graphics graphics) {
		render(graphics, 0);
	}

	private void render(final Graphics graphics, final int layer) {
		// The world is drawn first as the backdrop, then the panel over it.
		app.context.prepareFrame();
		app.context.renderFrame(layer);
		UiRenderer.drawFramedBox(graphics, 72, 16, 176, 208, (byte) 0);
		int unusedX = 0;
		// Despite its name, y becomes the running x of the header tabs, starting at 83 like the
		// hit test in paintLayer.
		int y = 72;

		Graphics graphics1 = graphics;
		MenuScreen self = this;

		y += 11;
		graphics1.setColor(133913);
		graphics1.fillRect(80, 23, 160, 20);

		for (int index = 0; index < self.tabLabels.length / 2; index++) {
			boolean selected = false;
			if (index == self.tab) {
				selected = true;
			}
			int rowHeight;
			if (index == 2) {
				rowHeight = 46;
			} else {
				rowHeight = 26;
			}
			// index + 5 picks the selected label form for the current tab.
			UiRenderer.drawLabelBox(graphics1, (byte) 1, (byte) 1, rowHeight, y, 24, selected, self.tabLabels[index + (selected ? 5 : 0)], 1);
			y += rowHeight + 1;
		}

		switch (tab) {
			case 0: {
				setFrame(layer);
				drawPortrait(graphics);
				drawStats(graphics);

				Graphics graphics2 = graphics;
				MenuScreen self1 = this;

				graphics2.setClip(0, 0, 320, 240);
				// Three rows by two columns of stat boxes, 82 px apart across and 23 down; the
				// slot is (row << 1) + col + 1, so row 1, col 0 shows statLabels[3] and slots[3].
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 2; col++) {
						int boxX = 83 + col * 82;
						int boxY = 118 + row * 23;
						UiRenderer.drawLabelBox(graphics2, (byte) 0, (byte) 0, 72, boxX, boxY, false, self1.statLabels[(row << 1) + col + 1], 4);
						// The value is right-aligned 3 px inside the 72 px box.
						int valueX = boxX + 72 - self1.slots[(row << 1) + col + 1].getWidth() - 3;
						self1.slots[(row << 1) + col + 1].drawAt(graphics2, valueX, boxY + 3);
						graphics2.setClip(0, 0, 320, 240);
					}
				}

				setHintTick(layer);
				paintHint(graphics);
				drawGold(graphics);
				break;
			}
			case 1: {
				setFrame(layer);
				drawPortrait(graphics);
				drawStats(graphics);
				setHintTick(layer);
				paintHint(graphics);
				drawGold(graphics);
				drawGrid(graphics, true, 0);
				break;
			}
			case 2: {

				Graphics graphics2 = graphics;
				MenuScreen self1 = this;

				// Keeps the cursor visible: once cursorCol passes 5, each further step lifts the
				// tree 30 px, so cursorCol 7 gives -60, on top of the drag offset.
				int scrollY = 0;
				if (self1.cursorCol > 5) {
					scrollY = -(self1.cursorCol - 5) * 30;
				}
				graphics2.setClip(92, 51, 156, 143);
				SkillUpgrade[] skills = self1.app.context.getPlayer().getItems();

				for (int index = 0; index < skills.length; index++) {
					int skillX = 92 + (skills[index].getColumn() - 1) * 20;
					int skillY;
					// Only skills whose top lies from 51 to 193, inside the clip set above, are
					// drawn; skillY is assigned in the condition, so the tap test below uses this
					// frame's position even for skills not drawn.
					if ((skillY = 51 + (skills[index].getRow() - 1) * 30 + scrollY + self1.scrollOffset) >= 51 && skillY < 194) {
						graphics2.drawImage(self1.skillImages[index], skillX, skillY, 0);
						// Skills whose prerequisites aren't met get the lock image over their
						// icon.
						if (!skills[index].hasPrerequisites()) {
							graphics2.drawImage(self1.lockImage, skillX + 1, skillY + 1, 0);
						}
						UiRenderer.drawNumber(graphics2, skillX + 12, skillY + 10, skills[index].getLevel());
						graphics2.setClip(92, 51, 156, 143);
						graphics2.setColor(13161148);
						self1.drawSkillLinks(graphics2, skills[index], 92, 51, 20, 30, scrollY + self1.scrollOffset);
					}
					// A tap counts only with the cell's top-left inside the tree area. A tap on
					// the skill already under the cursor in skill mode learns it; any tap moves
					// the cursor there and enters skill mode, so the first tap on a skill only
					// selects it.
					if (skillX <= 248 && skillY <= 194 && skillX >= 92 && skillY >= 51 && self1.touchAInRect(skillX, skillY, 20, 30)) {
						if (self1.mode == 2) {
							SkillUpgrade skill;
							if ((skill = self1.getSkillAt(self1.cursorCol, self1.cursorRow)) == skills[index]) {
								self1.learnSkill();
							}
						}
						self1.mode = 2;
						// cursorCol takes the skill's row and cursorRow its column, the pairing
						// getSkillAt expects.
						self1.cursorCol = skills[index].getRow();
						self1.cursorRow = skills[index].getColumn();
						self1.updateSkillInfo();
					}
				}

				if (self1.mode == 2) {
					graphics2.setColor(7011071);
					// Two outlines, 17 and 19 px, frame the cursor, and its links are drawn again
					// in the cursor colour over the others.
					graphics2.drawRect(92 + (self1.cursorRow - 1) * 20, 51 + (self1.cursorCol - 1) * 30 + scrollY + self1.scrollOffset, 17, 17);
					graphics2.drawRect(92 + (self1.cursorRow - 1) * 20 - 1, 51 + (self1.cursorCol - 1) * 30 + scrollY - 1 + self1.scrollOffset, 19, 19);
					self1.drawSkillLinks(graphics2, self1.getSkillAt(self1.cursorCol, self1.cursorRow), 92, 51, 20, 30, scrollY + self1.scrollOffset);
				}

				graphics2.setClip(0, 0, 320, 240);
				UiRenderer.drawLabelBox(graphics2, (byte) 0, (byte) 0, 72, 166, 199, false, self1.statLabels[6], 4);
				// Skill points, right-aligned in the box that ends at x 238.
				self1.slots[6].drawAt(graphics2, 238 - self1.slots[6].getWidth() - 3, 202);

				// updateSkillInfo has already placed the info box next to the cursor; it only
				// shows while in skill mode.
				if (self1.mode == 2) {
					UiRenderer.drawFramedBox(graphics, skillInfoBox.getX() - 10, skillInfoBox.getY() - 10, skillInfoBox.getWidth() + 20, skillInfoBox.getHeight() + 20, (byte) 1);
					skillInfoBox.update();
					skillInfoBox.paint(graphics);
				}
				break;
			}
			case 3: {
				Graphics graphics2 = graphics;
				MenuScreen self1 = this;

				UiRenderer.drawDialogFrame(graphics2);
				for (int index = 0; index < 2; index++) {
					int focusedFlag = 0;
					// The outline marks the quest tab only when quest mode is active, not while
					// browsing headers.
					if (self1.questTab == index && self1.mode == 3) {
						focusedFlag = 1;
					}
					UiRenderer.drawLabelBox(graphics2, (byte) 1, (byte) 0, 58, 101 + index * 60, 52, false, self1.questTabs[index], 1);
					if (focusedFlag != 0) {
						UiRenderer.drawBevelOutline(graphics2, 101 + index * 60, 52, 57, 14);
					}
					// Tapping a quest tab enters quest mode directly, recounts entries and resets
					// the shared scroll.
					if (self1.touchAInRect(101 + index * 60, 52, 57, 14)) {
						self1.questTab = (byte) index;
						self1.mode = 3;
						countItems();
						UiRenderer.resetScroll();
					}
				}
				UiRenderer.drawScrollBar(graphics2, 224, 72, 82, self1.questIndex, self1.questCount);

				String statusText = "";
				if (self1.questTab == 0) {
					Task weapon;
					String titleText;
					if ((weapon = self1.app.context.getPlayer().getMainTask()) != null) {
						titleText = weapon.getTitle();
						// States 1 and 2 each get their own status text; any other state shows
						// none.
						if (weapon.getState() == 1) {
							statusText = "进行中";
						} else if (weapon.getState() == 2) {
							statusText = "已完成";
						}
					} else {
						titleText = "";
					}
					UiRenderer.drawScrollingPair(graphics2, (byte) 1, (byte) 0, 137, 86, 76, self1.detailOpen, titleText, statusText, 16777215);
				} else {
					// The list shows focus, on questIndex, only while a description is open.
					if (self1.detailOpen) {
						self1.questList.setSelectedIndex(self1.questIndex);
						self1.questList.setFocused(true);
					} else {
						self1.questList.setFocused(false);
					}
					self1.questList.paint(graphics2);
				}

				if (self1.detailOpen) {
					self1.textBox.paint(graphics2);
				}

				graphics2.setClip(0, 0, 320, 240);
				drawGold(graphics);
				break;
			}
			case 4: {
				menuList.paint(graphics);
				break;
			}
			default: {
				break;
			}
		}

		// Soft key labels are drawn last, over every tab.
		UiRenderer.drawConfirmButtons(graphics, 1, 240, 318, UiRenderer.colorButtonLabels);
	}

	public final void refreshSlots() {
		// Copies the hero's current values into the bars and number slots; called after anything
		// that changes them, such as using an item, learning a skill or loading a save.
		Hero hero = app.context.getPlayer();
		bars[0].setMaximum(hero.getMaxHealth());
		bars[0].setValue(hero.getHealth());
		bars[1].setMaximum(hero.getMaxMana());
		bars[1].setValue(hero.getMana());
		bars[2].setMaximum(hero.getExpNeeded());
		bars[2].setValue(hero.getExperience());
		slots[0].setValue(hero.facing);
		slots[1].setValue(hero.getAttack());
		slots[2].setValue(hero.getDefense());
		slots[3].setValue(hero.getAgility());
		slots[4].setValue(hero.getSpeed());
		slots[5].setValue(hero.getReputation());
		slots[6].setValue(hero.getSkillPoints());
		slots[7].setValue(hero.getMoney());
		slots[8].setValue(hero.getHealth());
		slots[9].setValue(hero.getMaxMana());
	}

	private void drawPortrait(final Graphics graphics) {
		// The front sprite cell for the avatar's current sequence and frame is painted first, then
		// the avatar at the same point, so both stay in step as setFrame advances it.
		app.context.getPlayer().getFrontSprite().getCell(avatar.getSequence(), avatar.getFrameIndex()).paint(graphics, 104, 104, (byte) 2);
		avatar.draw(graphics, 104, 104);
	}

	public final void setFrame(final int frame) {
		avatar.update(frame);
	}

	private void showStatus() {
		setHint(app.context.getPlayer().toString());
	}

	private void drawStats(final Graphics graphics) {
		for (int index = 0; index < 3; index++) {
			bars[index].paint(graphics);
			// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so each caption's right edge sits at its
			// bar's x + 2.
			graphics.drawImage(fontImages[index], bars[index].getX() + 2, bars[index].getY(), 24);
		}
		nameLabel.paint(graphics, 170, 92, (byte) 0);
		// Name, label and value run left to right, each advancing x by the previous label's
		// getBoundH() plus 1.
		int x = 170 + nameLabel.getBoundH() + 1;
		statLabels[0].paint(graphics, x, 92, (byte) 0);
		int x1 = x + statLabels[0].getBoundH() + 1;
		slots[0].drawAt(graphics, x1 + 1, 95);
	}

	public final void setHint(final String text) {
		hintBox.setText(text);
	}

	public final void paintHint(final Graphics graphics) {
		// The clip is reset first because earlier drawing narrows it.
		graphics.setClip(0, 0, 320, 240);
		hintBox.paint(graphics);
	}

	public final void setHintTick(final int tick) {
		// Advances the hint scroll by the frame value.
		hintBox.update(tick);
	}

	public final void drawGold(final Graphics graphics) {
		// Gold is read from WorldScreen's player on every draw, so the amount stays current in
		// scenes that never call refreshSlots.
		slots[7].setValue(WorldScreen.getInstance().getPlayer().getMoney());
		graphics.setClip(0, 0, 320, 240);
		statLabels[7].paint(graphics, 155 - statLabels[7].getBoundH(), 204, (byte) 0);
		slots[7].drawAt(graphics, 160, 207);
	}

	public final void drawGrid(final Graphics graphics, final boolean showTabs, final int kind) {
		// Kind 0 is this menu; on a second tap of the selected cell, kind 1 calls the merchant
		// scene's beginSell, kind 2 the mosaic screen's selectEquip and kind 3 its tryInlay, the
		// last only while that screen's state is 2.
		graphics.setClip(0, 0, 320, 240);
		// listY is the x of each category tab, starting at 109 and stepping 34 px.
		int listY = 109;
		if (showTabs) {
			for (int index = 0; index < 3; index++) {
				boolean focusedFlag = false;
				if (gridMode == index && mode == 1) {
					focusedFlag = true;
				}
				UiRenderer.drawLabelBox(graphics, (byte) 1, (byte) 0, 33, listY, 112, focusedFlag, bagTabLabels[index], 1);
				// Category taps are taken only with the popup closed and, for the merchant, only
				// while its mode is 6.
				if (!actionMenuOpen && (kind == 0 || kind == 1 && WorldScreen.getInstance().getMerchantScene().mode == 6) && touchAInRect(listY, 112, 33, 18)) {
					gridMode = (byte) index;
				}
				listY += 34;
			}
		}
		int rows = Inventory.CELLS / gridColumns;
		int cellW = this.gridImage.getWidth() + 1;
		int cellH = this.gridImage.getHeight() + 1;
		// The grid is centred on the 320 px screen, each cell being the grid image plus a 1 px
		// gap. Example: a 30 px image gives cellW 31 and startX (320 - 248) / 2 = 36.
		int startX = (320 - cellW * gridColumns) / 2;
		// Half the image size plus 1 is the offset to the cell centre, where entities are drawn.
		int halfW = this.gridImage.getWidth() / 2 + 1;
		int halfH = this.gridImage.getHeight() / 2 + 1;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				graphics.drawImage(this.gridImage, startX + col * cellW, 132 + row * cellH, 20);
				int cellIndex = row * gridColumns + col;
				graphics.setClip(0, 0, 320, 240);
				if (gridFocused && selectedIndex == cellIndex && (kind == 3 && WorldScreen.getInstance().getMosaicScreen().getState() == 2 || kind != 3)) {
					graphics.setColor(16777215);
					graphics.drawRect(startX + col * cellW, 132 + row * cellH, cellW - 2, cellH - 2);
				}
				Entity entity;
				if ((entity = getItem(cellIndex)) != null) {
					graphics.setClip(0, 0, 320, 240);
					entity.draw(graphics, startX + col * cellW + halfW, 132 + row * cellH + halfH);
					// The count in the cell's bottom-right comes from getLevel, so equipment
					// always shows 1.
					int level = getLevel(cellIndex);
					countSlot.setValue(level);
					countSlot.drawAt(graphics, startX + col * cellW + cellW - countSlot.getWidth() - 2, 132 + row * cellH + cellH - countSlot.getHeight() - 2);
				}
				// A first tap only selects a cell; a second tap on the selected cell runs the
				// caller's action.
				if (!actionMenuOpen && touchAInRect(startX + col * cellW, 132 + row * cellH, cellW - 2, cellH - 2)) {
					if (kind == 0) {
						if (gridFocused) {
							if (selectedIndex == cellIndex) {
								if (getItem(selectedIndex) != null) {
									actionMenuOpen = true;
								}
							} else {
								actionMenuOpen = false;
							}
						}
						gridFocused = true;
						selectedIndex = (byte) cellIndex;
					} else if (kind == 1) {
						if (gridFocused && selectedIndex == cellIndex) {
							WorldScreen.getInstance().getMerchantScene().beginSell();
						}
						gridFocused = true;
						selectedIndex = (byte) cellIndex;
					} else if (kind == 2) {
						if (gridFocused && selectedIndex == cellIndex) {
							WorldScreen.getInstance().getMosaicScreen().selectEquip();
						}
						gridFocused = true;
						selectedIndex = (byte) cellIndex;
					} else if (kind == 3 && WorldScreen.getInstance().getMosaicScreen().getState() == 2) {
						if (gridFocused && selectedIndex == cellIndex) {
							WorldScreen.getInstance().getMosaicScreen().tryInlay();
						}
						gridFocused = true;
						selectedIndex = (byte) cellIndex;
					}
				}
			}
		}
		if (actionMenuOpen) {
			Graphics graphics1 = graphics;
			MenuScreen self = this;
			// Popup with the two actions: a tap on use acts at once, a tap on destroy opens the
			// quantity confirmation.
			UiRenderer.drawFramedBox(graphics1, 133, 120, 54, 50, (byte) 1);
			for (int index = 0; index < self.itemActions.length; index++) {
				UiRenderer.drawLabelBox(graphics1, (byte) 1, (byte) 1, 46, 137, 127 + index * 18, self.actionCursor == index, self.itemActions[index], 1);
				if (!self.confirming && self.touchAInRect(137, 127 + index * 18, 46, 18)) {
					if (index == 0) {
						self.actionCursor = (byte) index;
						self.useSelected();
					} else {
						self.actionCursor = (byte) index;
						self.confirming = true;
					}
				}
			}
		}
		if (confirming) {
			Graphics graphics1 = graphics;
			MenuScreen self = this;
			graphics1.setClip(0, 0, 320, 240);
			UiRenderer.drawHorizontalBar(graphics1, 100, 60, 120);
			UiRenderer.drawConfirmButtons(graphics1, 104, 162, 112, self.confirmActions);
			// Shows the selected entity's name and the chosen quantity.
			UiRenderer.drawCenteredText(graphics1, 86, 117, 75, false, self.getItem(self.selectedIndex).getName(), 1, 16777215);
			UiRenderer.drawQuantity(graphics1, 117, 105, self.levelIndex);
		}
	}

	public final void setGridFocused(final boolean focused) {
		gridFocused = focused;
	}

	public final void moveGridSelection() {
		// Left and right wrap within the row, up and down over the whole grid, and each move
		// refreshes the hint. With 8 columns, left from 8 goes to 15 and right from 15 goes back
		// to 8; up from 3 goes to 3 - 8 + CELLS.
		if (GameCanvas.isKeyPressed(65792)) {
			// At column 0 the index is first pushed one row ahead so the decrement lands on the
			// row's last column.
			if (selectedIndex % gridColumns == 0) {
				selectedIndex += gridColumns;
			}
			selectedIndex--;
		} else if (GameCanvas.isKeyPressed(132096)) {
			selectedIndex++;
			if (selectedIndex % gridColumns == 0) {
				selectedIndex -= gridColumns;
			}
			refreshHint();
			return;
		} else if (GameCanvas.isKeyPressed(16448)) {
			selectedIndex -= gridColumns;
			if (selectedIndex < 0) {
				selectedIndex += Inventory.CELLS;
			}
			refreshHint();
			return;
		} else if (!GameCanvas.isKeyPressed(36864)) {
			return;
		} else {
			selectedIndex += gridColumns;
			if (selectedIndex >= Inventory.CELLS) {
				selectedIndex -= Inventory.CELLS;
			}
		}
		refreshHint();
	}

	public final void destroySelected() {
		// Removes levelIndex items from an item cell or the whole piece from an equipment cell; in
		// gridMode 2 neither branch runs. The hint is refreshed since the cell may now be empty.
		if (gridMode == 0) {
			app.context.getPlayer().getInventory().removeItems(selectedIndex, levelIndex);
		}
		if (gridMode == 1) {
			app.context.getPlayer().getInventory().removeEquipment(selectedIndex);
		}
		refreshHint();
		actionCursor = 0;
	}

	public final boolean handleCountInput() {
		// Mask 65792 or a tap on the box at (167,107) lowers the quantity, mask 132096 or a tap at
		// (187,107) raises it; returns true only when one of them happened.
		if (!GameCanvas.isKeyPressed(65792) && !touchAInRect(167, 107, 10, 10)) {
			if (GameCanvas.isKeyPressed(132096) || touchAInRect(187, 107, 10, 10)) {
				nextLevel();
				return true;
			}
		} else {
			prevLevel();
			return true;
		}
		return false;
	}

	public final void nextLevel() {
		// Raises the quantity, wrapping past the cell's count to 0: with 3 items, 3 becomes 0.
		levelIndex++;
		if (levelIndex > getLevel(selectedIndex)) {
			levelIndex = 0;
		}
	}

	public final void prevLevel() {
		// Lowers the quantity, wrapping below 0 to the full count: with 3 items, 0 becomes 3.
		levelIndex--;
		if (levelIndex < 0) {
			levelIndex = getLevel(selectedIndex);
		}
	}

	private void useSelected() {
		// The hero's equipment is read before use() runs; on success in the equipment category
		// that earlier piece takes the used item's cell, or the cell is cleared if there was none.
		// A failed use only shows a message and leaves the popup open.
		Entity entity = getItem(selectedIndex);
		EquipInfo equip = app.context.getPlayer().getEquipment();
		if (entity.use(app.context.getPlayer())) {
			if (gridMode == 1) {
				if (equip != null) {
					app.context.getPlayer().getInventory().replaceEquipment(equip, selectedIndex);
				} else {
					app.context.getPlayer().getInventory().removeEquipment(selectedIndex);
				}
			}
			refreshSlots();
			actionMenuOpen = false;
			refreshHint();
		} else {
			showMessage("此物品无法使用！");
		}
	}

	public final void switchBagTab() {
		// Steps gridMode through 0, 1 and 2, wrapping in both directions.
		if (GameCanvas.isKeyPressed(65792)) {
			gridMode--;
			if (gridMode < 0) {
				gridMode = 2;
			}
			showEquipped();
		} else if (GameCanvas.isKeyPressed(132096)) {
			gridMode++;
			if (gridMode > 2) {
				gridMode = 0;
			}
			showEquipped();
		}
	}

	private void showEquipped() {
		// Only the equipment category with something equipped changes the hint; otherwise it keeps
		// its text.
		if (gridMode == 1 && app.context.getPlayer().getEquipment() != null) {
			setHint(new StringBuffer().append("当前装备:").append(app.context.getPlayer().getEquipment().toString()).toString());
		}
	}

	public final void refreshHint() {
		Entity entity;
		// The hint follows the entity at selectedIndex and is empty for an empty cell.
		if ((entity = getItem(selectedIndex)) != null) {
			setHint(entity.toString());
		} else {
			setHint("");
		}
	}

	private int getLevel(final int index) {
		// Per-cell count for the current category: the item count, 1 for equipment, or the special
		// count.
		Inventory inventory = app.context.getPlayer().getInventory();
		byte level;
		if (gridMode == 0) {
			level = inventory.getItemCount(index);
		} else if (gridMode == 1) {
			level = 1;
		} else {
			level = inventory.getSpecialCount(index);
		}
		return level;
	}

	public final Entity getItem(final int index) {
		// Looks the cell up in the inventory list chosen by gridMode; callers treat null as an
		// empty cell.
		Inventory inventory = app.context.getPlayer().getInventory();
		Entity entity;
		if (gridMode == 0) {
			entity = inventory.getItem(index);
		} else if (gridMode == 1) {
			entity = inventory.getEquipment(index);
		} else {
			entity = inventory.getSpecialItem(index);
		}
		return entity;
	}

	public final Entity getSelectedItem() {
		// Same lookup as getItem, for selectedIndex, used by other scenes.
		Inventory inventory = app.context.getPlayer().getInventory();
		Entity entity;
		if (gridMode == 0) {
			entity = inventory.getItem(selectedIndex);
		} else if (gridMode == 1) {
			entity = inventory.getEquipment(selectedIndex);
		} else {
			entity = inventory.getSpecialItem(selectedIndex);
		}
		return entity;
	}

	public final int getLevelIndex() {
		return levelIndex;
	}

	public final void reset() {
		// Clears only bag state; tab, mode and the skill, quest and menu cursors are kept.
		gridMode = 0;
		selectedIndex = 0;
		gridFocused = false;
		actionMenuOpen = false;
		confirming = false;
		actionCursor = 0;
		levelIndex = 0;
	}

	public final void openMode(final byte newMode) {
		// Opens straight into the focused bag on the given category, skipping header navigation.
		reset();
		gridMode = newMode;
		mode = 1;
		gridFocused = true;
		tab = 1;
	}

	private void loadSkillImages() {
		// render indexes this array by each skill's position in getItems(), so that array must not
		// hold more than 20 skills.
		skillImages = new Image[20];

		try {
			int index = 0;
			while (index < skillImages.length) {
				skillImages[index] = Image.createImage(new StringBuffer().append("/GameUIRes/skill/skillimg").append(index).append(".png").toString());
				++index;
			}
			arrowImage = Image.createImage("/GameUIRes/skill/skillArrow.png");
			lockImage = Image.createImage("/GameUIRes/skill/skillNoOpen.png");
		} catch (IOException ignored) {
		}

		// The cursor starts on row 1, column 1.
		cursorCol = 1;
		cursorRow = 1;
		scrollOffset = 0;
	}

	public final int getCursorCol() {
		return cursorCol;
	}

	public final int getCursorRow() {
		return cursorRow;
	}

	public final boolean isSlotHit(final int x) {
		// Tests whether the touch lands on the first skill's cell, using the same position and
		// scroll maths as the skill tab.
		int scrollY = 0;
		if (cursorCol > 5) {
			scrollY = -(cursorCol - 5) * 30;
		}
		SkillUpgrade[] skills = app.context.getPlayer().getItems();
		int skillX = 92 + (skills[0].getColumn() - 1) * 20;
		int skillY = 51 + (skills[0].getRow() - 1) * 30 + scrollY + scrollOffset;
		if (skillX <= 248 && skillY <= 194 && skillX >= 92 && skillY >= 51 && touchAInRect(skillX, skillY, 20, 30)) {
			return true;
		}
		return false;
	}

	private void updateSkillInfo() {
		// Places the info box beside the cursor's skill: 19 px below its top, moved 102 px left
		// from column 5 on and 169 px up from row 5 on. Example: a skill at column 1, row 1 with
		// no scroll gives (92, 70), so the text starts at (102, 80).
		int scrollY = 0;
		if (cursorCol > 5) {
			scrollY = -(cursorCol - 5) * 30;
		}
		SkillUpgrade skill = getSkillAt(cursorCol, cursorRow);
		int skillX = 92 + (skill.getColumn() - 1) * 20;
		int skillY = 51 + (skill.getRow() - 1) * 30 + scrollY + 19;
		if (cursorRow >= 5) {
			skillX = skillX - 120 + 18;
		}
		if (cursorCol >= 5) {
			skillY = skillY - 150 - 19;
		}
		// Sets clip and colour on the screen's shared graphics as a side effect.
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(16777215);
		String skillText = skill.toString();
		// Skills with a type index can be bound to a key, so their text adds the binding hint.
		if (skill.getTypeIndex() != -1) {
			skillText = new StringBuffer().append(skillText).append("按*或#键可设置技能快捷键！").toString();
		}
		int rowY = skillY;
		int colX = skillX;
		MenuScreen self = this;
		skillInfoBox.reset();
		self.skillInfoBox.setPosition(colX + 10, rowY + 10);
		self.skillInfoBox.setSize(100, 130);
		self.skillInfoBox.setTextArea(colX + 10, rowY + 10, 100, 130);
		self.skillInfoBox.setText(skillText);
		self.skillInfoBox.setLineMetrics((byte) (100 / FontUtil.charWidth), FontUtil.lineHeight);
	}

	private void drawSkillLinks(final Graphics graphics, final SkillUpgrade skill, final int x, final int y, final int w, final int h, final int offsetY) {
		// Draws from the bottom centre of each linked skill (x + 9, y + 18) to the top centre of
		// this one, straight when both share a column, otherwise as an elbow 5 px down, across,
		// then down; -1 entries are skipped.
		SkillUpgrade[] skills = app.context.getPlayer().getItems();
		int[] links = skill.getLinkedSkills();
		for (int index = 0; index < links.length; index++) {
			if (links[index] != -1) {
				int destX = 92 + (skills[links[index]].getColumn() - 1) * 20 + 9;
				int destY = 51 + (skills[links[index]].getRow() - 1) * 30 + 18 + offsetY;
				int targetX = 92 + (skill.getColumn() - 1) * 20 + 9;
				int targetY = 51 + (skill.getRow() - 1) * 30 + offsetY;
				if (skills[links[index]].getColumn() == skill.getColumn()) {
					graphics.drawLine(destX, destY, targetX, targetY);
				} else {
					graphics.drawLine(destX, destY, destX, destY + 5);
					graphics.drawLine(destX, destY + 5, targetX, destY + 5);
					graphics.drawLine(targetX, destY + 5, targetX, targetY);
				}
				// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the arrow image's bottom
				// centre sits on this skill's top centre.
				graphics.drawImage(arrowImage, targetX, targetY, 33);
			}
		}
	}

	private void learnSkill() {
		SkillUpgrade skill;
		// Spends a point only when the hero has one and the skill allows an upgrade, then
		// refreshes the points display and the info text.
		if (app.context.getPlayer().getSkillPoints() > 0 && (skill = getSkillAt(cursorCol, cursorRow)).canUpgrade()) {
			skill.levelUp();
			app.context.getPlayer().decrementSkillPoints();
			refreshSlots();
			updateSkillInfo();
		}
	}

	private void handleSkillInput() {
		if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
			learnSkill();
		} else if (GameCanvas.isKeyPressed(4) || Hero.isSlotTriggered(2)) {
			SkillUpgrade skill;
			if ((skill = getSkillAt(cursorCol, cursorRow)).getTypeIndex() != -1 && skill.getLevel() > 0 && confirm(new StringBuffer().append("是否将").append(skill.getName()).append("的快捷键设定为*键？").toString())) {
				app.context.getPlayer().equipSkill(skill.getTypeIndex(), 2);
			}
		} else if (GameCanvas.isKeyPressed(8) || Hero.isSlotTriggered(3)) {
			SkillUpgrade skill;
			if ((skill = getSkillAt(cursorCol, cursorRow)).getTypeIndex() != -1 && skill.getLevel() > 0 && confirm(new StringBuffer().append("是否将").append(skill.getName()).append("的快捷键设定为#键？").toString())) {
				app.context.getPlayer().equipSkill(skill.getTypeIndex(), 3);
			}
		} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
			// Back leaves skill mode and returns the cursor and scroll to the start.
			mode = -1;
			cursorCol = 1;
			cursorRow = 1;
			scrollOffset = 0;
		} else if (GameCanvas.isKeyPressed(65792)) {
			// Left and right skip empty columns to the nearest skill in the same row; with none in
			// that direction the cursor stays.
			for (int step = 1; cursorRow - step > 0; step++) {
				if (getSkillAt(cursorCol, cursorRow - step) != null) {
					cursorRow -= step;
					break;
				}
			}
			updateSkillInfo();
		} else if (GameCanvas.isKeyPressed(132096)) {
			for (int step = 1; cursorRow + step <= 7; step++) {
				if (getSkillAt(cursorCol, cursorRow + step) != null) {
					cursorRow += step;
					break;
				}
			}
			updateSkillInfo();
		} else if (GameCanvas.isKeyPressed(16448)) {
			// Up and down move one row within 1 to 8, then snapCursor finds a skill in the new
			// row.
			if (cursorCol > 1) {
				cursorCol--;
				snapCursor();
				updateSkillInfo();
			}
		} else if (GameCanvas.isKeyPressed(36864)) {
			if (cursorCol < 8) {
				cursorCol++;
				snapCursor();
			}
			updateSkillInfo();
		} else if (dragDownAmount(92, 51, 156, 143) != 0) {
			int delta = dragDownAmount(92, 51, 156, 143);
			if (scrollOffset > -100) {
				scrollOffset -= delta;
				if (scrollOffset < -100) {
					scrollOffset = -100;
				}
			}
		} else if (dragUpAmount(92, 51, 156, 143) != 0) {
			int delta = dragUpAmount(92, 51, 156, 143);
			if (scrollOffset < 0) {
				scrollOffset += delta;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
		}
	}

	private void snapCursor() {
		// When the new row has no skill at the cursor's column, tries 1 left, 1 right, 2 left and
		// 2 right, then scans from column 1 to 7; if all fail, cursorRow is left at 1.
		if (getSkillAt(cursorCol, cursorRow) == null) {
			if (getSkillAt(cursorCol, cursorRow - 1) != null) {
				cursorRow--;
				return;
			}
			if (getSkillAt(cursorCol, cursorRow + 1) != null) {
				cursorRow++;
				return;
			}
			if (getSkillAt(cursorCol, cursorRow - 2) != null) {
				cursorRow -= 2;
				return;
			}
			if (getSkillAt(cursorCol, cursorRow + 2) != null) {
				cursorRow += 2;
				return;
			}
			cursorRow = 1;
			for (int index = 0; cursorRow + index <= 7; index++) {
				if (getSkillAt(cursorCol, cursorRow + index) != null) {
					cursorRow += index;
					return;
				}
			}
		}
	}

	private SkillUpgrade getSkillAt(final int col, final int row) {
		// Returns the first skill whose getColumn() equals row and whose getRow() equals col, or
		// null; the arguments are matched crosswise and the rest of the class follows that.
		SkillUpgrade found = null;
		SkillUpgrade[] skills = app.context.getPlayer().getItems();
		for (int index = 0; index < skills.length; index++) {
			if (skills[index].getColumn() == row && skills[index].getRow() == col) {
				found = skills[index];
				break;
			}
		}
		return found;
	}

	private void handleTabInput() {
		// Each row's tap box is raised by half the gap between row height and font height to line
		// up with the drawn text; a tap on a filled row selects it and opens its description when
		// there are entries.
		for (int index = 0; index < questList.getItemCount(); index++) {
			if (touchAInRect(questList.getX(), questList.getY() + index * questList.getRowHeight() - (questList.getRowHeight() - graphics.getFont().getHeight()) / 2, questList.getWidth(), questList.getRowHeight()) && questList.getEntry(index) != null) {
				questIndex = (byte) index;
				if (questCount > 0) {
					detailOpen = true;
					refreshTabText();
				}
			}
		}
		if (!detailOpen) {
			// With no description open, confirm opens one, back returns to the header, and left
			// and right switch between main and side tasks with a recount.
			if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
				if (questCount > 0) {
					detailOpen = true;
					refreshTabText();
				}
			} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
				mode = -1;
				setHint("");
				refreshTabText();
			} else if (GameCanvas.isKeyPressed(65792)) {
				questTab--;
				if (questTab < 0) {
					questTab = 1;
				}
				countItems();
				UiRenderer.resetScroll();
			} else if (GameCanvas.isKeyPressed(132096)) {
				questTab++;
				if (questTab > 1) {
					questTab = 0;
				}
				countItems();
				UiRenderer.resetScroll();
			}
		} else {
			// The open description box is updated every frame; confirm does nothing here, back
			// closes it, and up and down cycle questIndex with wrap: with 3 entries, 0 goes to 2
			// and 2 back to 0.
			textBox.update();
			if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
			} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
				detailOpen = false;
				refreshTabText();
			} else if (GameCanvas.isKeyPressed(16448)) {
				questIndex--;
				if (questIndex < 0) {
					questIndex = (byte) (questCount - 1);
				}
				refreshTabText();
				UiRenderer.resetScroll();
			} else if (GameCanvas.isKeyPressed(36864)) {
				questIndex++;
				if (questIndex > questCount - 1) {
					questIndex = 0;
				}
				refreshTabText();
				UiRenderer.resetScroll();
			}
		}
	}

	private void countItems() {
		// The main tab always counts one entry; the side tab counts leading non-null entries and
		// stops at the first gap, so a, b, null, c counts as 2.
		if (questTab == 0) {
			questCount = 1;
			return;
		}
		byte count = 0;
		for (int index = 0; index < questList.getItemCount() && questList.getEntry(index) != null; index++) {
			count++;
		}
		questCount = count;
	}

	private void refreshTabText() {
		// While a description is open, loads the text of the main task or of side task questIndex,
		// otherwise empty text, then rewinds the box and the shared scroll.
		String text = "";
		if (detailOpen) {
			if (questTab == 0) {
				Task weapon;
				if ((weapon = app.context.getPlayer().getMainTask()) != null) {
					text = weapon.describe();
				} else {
					text = "";
				}
			} else {
				Task[] sideTasks;
				if ((sideTasks = app.context.getPlayer().getSideTasks())[questIndex] != null) {
					text = sideTasks[questIndex].describe();
				} else {
					text = "";
				}
			}
		}
		textBox.setText(text);
		textBox.reset();
		UiRenderer.resetScroll();
	}

	private boolean handleMenuInput() {
		// The returned value becomes the update loop's running flag.
		boolean keepOpen = true;
		for (int index = 0; index < menuList.getItemCount(); index++) {
			if (touchAInRect(menuList.getX(), menuList.getY() + index * menuList.getRowHeight() - (menuList.getRowHeight() - graphics.getFont().getHeight()) / 2, menuList.getWidth(), menuList.getRowHeight())) {
				// menuIndex still holds the earlier selection here, so the first tap on a row only
				// selects it and a second tap runs it.
				if (menuIndex == index) {
					keepOpen = runMenuAction();
				}
				mode = 4;
				menuIndex = (byte) index;
				menuList.setSelectedIndex(menuIndex);
			}
		}
		if (GameCanvas.isKeyPressed(262657) || isBottomLeftTapped()) {
			keepOpen = runMenuAction();
		} else if (GameCanvas.isKeyPressed(2) || isBottomRightTapped()) {
			mode = -1;
			menuList.setFocused(false);
			menuIndex = 0;
			menuList.setSelectedIndex(menuIndex);
			setHint("");
		} else if (GameCanvas.isKeyPressed(16448)) {
			// Up and down wrap over the six rows.
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 5;
			}
			menuList.setSelectedIndex(menuIndex);
		} else if (GameCanvas.isKeyPressed(36864)) {
			menuIndex++;
			if (menuIndex > 5) {
				menuIndex = 0;
			}
			menuList.setSelectedIndex(menuIndex);
		}
		return keepOpen;
	}

	private boolean runMenuAction() {
		// Returns false for actions that end the menu: loading a save and returning to the main
		// menu.
		boolean keepOpen = true;
		switch (menuIndex) {
			case 0: {
				WorldScreen.getInstance().showBigMap();
				break;
			}
			case 1: {
				if (WorldScreen.getInstance().isSmallMapOn()) {
					WorldScreen.getInstance().setSmallMap(false);
				} else {
					WorldScreen.getInstance().setSmallMap(true);
				}
				refreshMenuLabels();
				break;
			}
			case 2: {
				if (main.SaveManager2.isSaveEmpty()) {
					showMessage("游戏没有存档！");
				} else if (confirm("是否读取存档？")) {
					// Loads slot 0, resets the world and closes the menu.
					main.SaveManager2.loadGame(0);
					WorldScreen.getInstance().resetWorld();
					refreshSlots();
					keepOpen = false;
				}
				break;
			}
			case 3: {
				if (music.MusicManager.enabled) {
					music.MusicManager.enabled = false;
					// Turning music off releases the player; turning it on asks the world screen
					// to resume its track.
					music.MusicManager.release();
				} else {
					music.MusicManager.enabled = true;
					WorldScreen.getInstance().resumeMusic();
				}
				refreshMenuLabels();
				break;
			}
			case 4: {
				// Hands control to the help screen's update().
				helpScreen.update();
				break;
			}
			case 5: {
				if (confirm("是否返回主菜单？")) {
					keepOpen = false;
					// Also stops the world screen's loop, not only this menu.
					WorldScreen.getInstance().running = false;
				}
				break;
			}
			default: {
				break;
			}
		}
		return keepOpen;
	}

	private void refreshMenuLabels() {
		// Rewrites the map and music rows from the current settings and keeps the selection.
		if (WorldScreen.getInstance().isSmallMapOn()) {
			menuItems[1] = "小地图 开";
		} else {
			menuItems[1] = "小地图 关";
		}
		if (music.MusicManager.enabled) {
			menuItems[3] = "音乐 开";
		} else {
			menuItems[3] = "音乐 关";
		}
		menuList.setLabels(menuItems);
		menuList.setSelectedIndex(menuIndex);
	}

	private boolean confirm(final String text) {
		// Shows the world screen's confirm dialog over this screen and returns its answer.
		return WorldScreen.getInstance().confirm(this, text);
	}

	private void showMessage(final String text) {
		// Runs its own frame loop, drawing the menu with the message box on top, until the box has
		// finished and mask 262657 or a tap arrives; presses before the box finishes are ignored.
		messageBox.setText(text);
		int frames = 1;
		while (frames != 0) {
			app.updateInput();
			int input = beginFrame();
			int unusedMask = 262657;
			if ((GameCanvas.isKeyPressed(262657) || isScreenTapped()) && messageBox.isFinished()) {
				frames = 0;
			}
			render(graphics, input);
			messageBox.update(input);
			messageBox.paint(graphics);
			endFrame();
		}
		// Input is flushed so the closing press isn't seen again by the menu loop.
		GameCanvas.flushInput();
		prepareView();
	}

	public final void setMode(final byte newMode) {
		// Sets the focus mode, clears bag state, the system row, list focus and hint, and reloads
		// the hero values.
		mode = newMode;
		reset();
		menuIndex = 0;
		refreshMenuLabels();
		menuList.setFocused(false);
		refreshSlots();
		hintBox.setText("");
	}

	public final void close() {
		// Lets another scene end update's loop; it stops at the loop's next check of running.
		running = false;
	}
}
