/*
 * Draws one of two fixed overlays on a 176x208 area: a seven-page help text paged by a Selector,
 * or a sound setting. open builds the layout and icons, and paint clears visible after a
 * successful draw. handleKey moves the selector, may toggle the shared sound flag, and sets
 * visible again so the next paint redraws. release drops the references, so open must run again
 * before paint or handleKey.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

	public boolean visible;

	private int menuType;
	private Rect controller;
	private Rect window;
	private Selector selector;
	private int width;
	private int height;
	private Frame[] itemIcons;

	private static final String[] title = new String[] { "[ 游戏说明 ]", "[ 操作方法 ]",
			"[ 操作方法 ]", "[ 角色成长 ]", "[ 技能说明 ]", "[ 强化技能 ]", "[ 道具说明 ]" };
	private static final String[][] pageLines = new String[][] {
			{ "圣剑是一款动作", "角色扮演类游戏", "。主人公为了夺", "回被偷窃的圣剑", "‘艾克斯卡利巴", "’，打败敌人，",
					"粉碎阴谋诡计。" },
			{ "游戏中：", "呼出菜单：左软键", "暂停游戏：右软键", "角色菜单： 0 键", "", "" },
			{ "上移：2键/上键", "下移：8键/下键", "左移：4键/左键", "右移：6键/右键", "攻击：5键/中键", "" },
			{ "经验值满后，等", "级上升，每升一", "级分配属性值 3 ",
					"点，技能值 1 点", "在角色菜单中分", "配此点使角色成", "长，一经分配就", "不能修改。" },
			{ "在技能的菜单中", "可以看到角色的", "全部技能与等级", "，灰色名字的技", "能需要角色到一", "定级别之后才可",
					"以使用。" },
			{ "如果一个技能升", "级到 5 级以上将", "，成为强化技能", "，此时的技能，",
					"将会得到提升。", "" },
			{ "：体力回复    ", "：精力回复    ", "：完全回复", "：攻击力提升", " ", "" }
	};

	public void open(int type) {
		menuType = type;
		// menuType 0 selects the help panel; any other value selects the settings panel.
		controller = new Rect();
		window = new Rect();
		this.width = 176;
		this.height = 208;
		controller.set(0, 0, width, height);
		if (menuType == 0) {
			initHelpPanel((byte) 0);
		} else {
			initSettingsPanel((byte) 0);
		}

		this.itemIcons = SpriteLoader.copySpriteRange(GameCanvas.sprites);
	}

	private void initHelpPanel(byte index) {
		selector = null;
		// The 7 pages match the lengths of title and pageLines.
		selector = new Selector(index, 7, 1);
		int w = 130;
		int h = 150;
		// Centers the 130x150 window: x = (176 - 130) / 2 = 23 and y = (208 - 150) / 2 = 29.
		int y = controller.y + (controller.height - h) / 2;
		int x = controller.x + (controller.width - w) / 2;
		window.set(x, y, w, h);
		this.visible = true;
	}

	private void initSettingsPanel(byte index) {
		selector = null;
		selector = new Selector(index, 2, 1);
		int w = 110;
		int h = 45;
		// Centers the 110x45 window: x = (176 - 110) / 2 = 33 and y = (208 - 45) / 2 = 81.
		int y = controller.y + (controller.height - h) / 2;
		int x = controller.x + (controller.width - w) / 2;
		window.set(x, y, w, h);
		this.visible = true;
	}

	protected void paint(Graphics g) {
		if(!this.visible) return;
		g.setClip(controller.x, controller.y, controller.width, controller.height);
		GameCanvas.drawSpriteGrid(g);

		// choice indexes title and pageLines, so it must stay in 0..6.
		byte choice = selector.getIndex();
		switch (menuType) {
		case 0:// help panel
			try {
				g.setColor(0xFFFFFF);
				// The page counter is drawn at 208 - window.y, which is 179 for the help window:
				// the current page, then sprite 11, then the total of 7.
				GameCanvas.drawNumber(g, 78, 208 - window.y, 1, choice + 1);//绘制主题编号
				GameCanvas.sprites[11].draw(g, 87, 208 - window.y, 0);
				GameCanvas.drawNumber(g, 92, 208 - window.y, 1, 7);

				GuiUtil.drawArrow(window.x + 2, window.y - 15, 2);
				GuiUtil.drawArrow(window.x + window.width - 5, window.y - 15, 3);

				// Anchor 33 is HCENTER|BOTTOM, so the title sits just above the window top.
				g.drawString(this.title[choice], width / 2, window.y, 33);

				int sx = 0, sy = 0;
				// Page 6 lists items: four icons run down the left, and sx and sy shift the text
				// 20 px right and spread the rows to 19 px, so each line sits beside an icon.
				if (choice == 6) {
					sx = 20;
					sy = 2;
					for (int a = 0; a < 4; a++) {
						this.itemIcons[a].draw(g, window.x + 10, window.y + 10
								+ (a * (17 + sy)), 0);
					}
				}
				for (int i = 0; i < pageLines[choice].length; i++) {
					g.drawString(pageLines[choice][i], window.x + 10 + sx,
							window.y + 5 + (i * (17 + sy)), 0);
				}
				GuiUtil.drawSoftKeys(1);
				// Cleared after one draw; handleKey sets it again, so the panel is redrawn only
				// after input.
				visible = false;
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("staticmenu.draw.help..excep");
				break;
			}
		case 1:// settings

			GameCanvas.drawFrame(g, window.x, window.y, window.width, window.height + 15,
					1);

			g.setColor(0xffffff);

			g.drawString("设置", width / 2, window.y + 5, 17);

			g.drawString("声 音", window.x + 7, window.y + 34,
					20);
			GuiUtil.drawArrow(width / 2, window.y + 40, 2);
			GuiUtil
					.drawArrow((width + window.width) / 2 - 12,
							window.y + 40, 3);

			// Reads the static flag shared through BaseScreen, so the label follows the toggles
			// made in handleKey.
			if (BaseScreen.soundOn) {
				g.drawString("开", window.x + window.width * 3 / 4 - 2,
						window.y + 34, 17);
			} else {
				g.drawString("关", window.x + window.width * 3 / 4 - 2,
						window.y + 34, 17);
			}
			GuiUtil.drawSoftKeys(1);
			visible = false;
			break;
		}

	}

	/**
	 * 处理按键；左右切换时若 togglesSound 为真则切换声音开关
	 * 
	 * @param key
	 * @param togglesSound
	 * @return
	 */
	public byte handleKey(byte key, boolean togglesSound) {
		byte result = selector.navigate(key);
		// Only -1 and 1 toggle the sound, and only when togglesSound is true.
		if (result == -1 || result == 1) {
			if (togglesSound) {
				BaseScreen.soundOn = !BaseScreen.soundOn;
				GameCanvas.setSoundPlaying(BaseScreen.soundOn);
			}
		}
		this.visible = true;
		return result;
	}

	protected void release() {
		this.selector = null;
		this.controller = null;
		this.window = null;
		this.itemIcons = null;
	}
}
