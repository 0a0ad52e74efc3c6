/*
 * Draws and drives the in-game overlay screens on a fixed 176 by 208 display, on top of a
 * LevelScene. mode picks the family of screens: the four-row pause menu, whose help and settings
 * pages are handed to MM.menu, or the battle menus (main menu, attributes, skill tree, animated
 * skill detail and game over). Within a mode, state picks the single screen. Each open or show
 * method sets state, rebuilds the Selector where needed, centres the panel rectangle, and sets
 * fullClip and repaintNeeded. drawOverlay then clips and draws the panel, onKey turns Selector
 * results into transitions, and update animates the skill demo or counts down the stage title.
 * bindBattle or startBattle must run first, and only battle mode creates the previewHero that the
 * attribute, skill detail and game over screens use.
 */
import javax.microedition.lcdui.Graphics;

public class BattleScreen extends BaseScreen {
    public static final byte MODE_PAUSE = 0;
    public static final byte MODE_BATTLE = 1;
    public static final byte MODE_INIT = 2;

    /**
     * States are also read together with mode. In pause mode the top menu is STATE_PAUSE_MENU, and
     * STATE_HELP and STATE_SETTINGS hand input and drawing to MM.menu.
     */
    private static final byte STATE_ATTRIBUTES = 1;
    /**
     * The state values are all distinct. Values 7 and 8 are only entered from the pause menu.
     */
    private static final byte STATE_MAIN_MENU = 0;
    private static final byte STATE_SKILL_TREE = 2;
    private static final byte STATE_SKILL_DETAIL = 3;
    private static final byte STATE_GAME_OVER = 4;
    private static final byte STATE_STAGE_TITLE = 5;
    private static final byte STATE_PAUSE_MENU = 6;
    private static final byte STATE_HELP = 7;
    private static final byte STATE_SETTINGS = 8;

    /**
     * The origin and the area and screen sizes are fixed in the constructor. Panel centring
     * measures against area plus origin, while clipping and centred text use the screen sizes.
     */
    private final byte originX;
    private final byte originY;
    private final short areaWidth;
    private final short areaHeight;
    private final short screenWidth;
    private final short screenHeight;
    /**
     * The panel rectangle is recomputed by every open and show method. drawOverlay clips to it
     * whenever fullClip is false.
     */
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private byte state;
    private byte mode;
    /**
     * Set by each open and show method and cleared after one drawOverlay pass. The first frame of
     * a new screen therefore clears the whole screen, and later frames clip to the panel.
     */
    private boolean fullClip;
    private final byte defaultPhase = 0;
    private final byte altPhase = 1;
    private LevelScene battle;
    private Hero previewHero;
    private Selector menu;
    /**
     * When false, drawOverlay draws nothing outside the help and settings pages. Key moves (action
     * 1) and screen changes set it to true again.
     */
    private boolean repaintNeeded;
    /**
     * The skill shown in the detail view. It is also the row preselected when the skill tree is
     * reopened from the main menu or from the detail view.
     */
    private byte skillIndex;
    private int animDuration;
    private int animElapsed;
    /**
     * Counts frames on the stage title screen. It is reset after each switch to the next stage.
     */
    private int tickCounter;
    /**
     * Step counter of the skill demo in update. It rises by one each time isAnimDone reports a
     * finished step, and wraps at 25.
     */
    private byte animStep;

    /**
     * Three entries, matching the three-row Selector that openMenu builds outside pause mode.
     */
    private static final String[] mainMenuItems = {"属　　性", "技　　能", "继续游戏"};
    /**
     * Four entries, matching the four-row pause Selector. paintPauseMenu draws exactly four rows.
     */
    private static final String[] pauseMenuItems = {"继　　续", "帮　　助", "设　　置", "退　　出"};
    /**
     * One label per attribute row. The row index is also the index given to hp[i] and to
     * spendPoint.
     */
    private static final String[] statLabels = {"体力:", "魔力:", "攻击:", "防御:"};
    /**
     * Indexed by skill number 0 to 4, the same index used for unlocked, skillLevels, getStat and
     * levelTable.
     */
    private static final String[] skillNames = {"电光石火", "天升裂破", "天之惩", "决战之型", "神之罚"};
    /**
     * Index 0 labels the level value, 1 the experience, 2 the expToNext value, 3 the attribute
     * points and 4 the skill points.
     */
    private static final String[] levelLabels = {"等级:", "经验:", "升级:", "属性点:", "技能点:"};

    /**
     * A copy of menu.getIndex(), refreshed by each paint routine just before it draws the
     * highlight.
     */
    private byte selectedRow;

    /**
     * Both sizes are 176 by 208, so area and screen coincide and every centring calculation below
     * uses these numbers.
     */
    public BattleScreen() {
        originX = 0;
        originY = 0;
        areaWidth = 176;
        areaHeight = 208;
        screenWidth = 176;
        screenHeight = 208;
    }

    /**
     * Hides effects[0] so the skill demo only draws it after step 20 of skill 4 sets it loaded
     * again. Mode stays MODE_INIT until startBattle replaces it.
     */
    public void bindBattle(LevelScene scene) {
        GameCanvas.setInputMode(0);
        battle = scene;
        battle.effects[0].loaded = false;
        mode = MODE_INIT;
    }

    /**
     * type becomes the mode directly, so it must be MODE_PAUSE or MODE_BATTLE. Only battle mode
     * builds previewHero, a separate Hero used just for preview drawing. Every path that touches
     * previewHero therefore needs type 1 first.
     */
    public void startBattle(LevelScene scene, int type) {
        bindBattle(scene);
        mode = (byte) type;
        if (mode == MODE_BATTLE) {
            this.previewHero = new Hero(scene, new Sprite(LevelScene.heroImages, LevelScene.heroOffsets,
                    0, 0, 0, 100));
            this.previewHero.listener = new CombatAction(scene, new Sprite(LevelScene.missileImages,
                    LevelScene.missileOffsets, 0, 0, 0, 70));
        }
        openMenu(0);
    }

    /**
     * With a full-screen panel, panelY becomes (208 - 208) / 2 - 10 = -10 and panelX becomes 0.
     * Only state changes here, so update counts ticks toward enterNextStage only while mode is not
     * MODE_BATTLE.
     */
    public void showStageTitle() {
        state = STATE_STAGE_TITLE;
        panelWidth = screenWidth;
        panelHeight = screenHeight;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2 - 10);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        fullClip = true;
        repaintNeeded = true;
    }

    /**
     * For example, the panel is 84 by 80, at x (176 - 84) / 2 = 46 and y (208 - 80) / 2 - 10 = 54.
     * The hero is placed at (89, 109) with frame 5. This dereferences previewHero, so it needs
     * battle mode.
     */
    public void showGameOver() {
        state = STATE_GAME_OVER;
        panelWidth = 84;
        panelHeight = 80;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2 - 10);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        previewHero.actor.setPosition(panelX + 43, panelY + 55);
        previewHero.actor.setFrameAndMode(5, 0);
        previewHero.listener.deactivate();
        fullClip = true;
        repaintNeeded = true;
    }

    /**
     * The resulting state depends on mode. startRow is the row to preselect, as in openSkillMenu.
     */
    private void openMenu(int startRow) {
        if (mode == MODE_PAUSE) {
            state = STATE_PAUSE_MENU;
        } else {
            state = STATE_MAIN_MENU;
        }
        // The old Selector is dropped and the garbage collector is asked to run before the new one
        // is made. That keeps just one Selector alive on a small heap.
        menu = null;
        System.gc();
        if (mode == MODE_PAUSE) {
            menu = new Selector(startRow, 4);
        } else {
            menu = new Selector(startRow, 3);
        }
        panelWidth = 65;
        panelHeight = 46;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        fullClip = true;
        repaintNeeded = true;
    }

    /**
     * The 140 by 140 panel sits at (18, 34), so the preview hero is placed at (44, 79). endTurn
     * and deactivate stop any running demo, so no leftover missile is drawn.
     */
    private void openAttributeMenu() {
        state = STATE_ATTRIBUTES;
        menu = null;
        System.gc();
        // Four rows, one for each stat label. Confirming a row spends a point on that stat.
        menu = new Selector(0, 4);
        panelWidth = 140;
        panelHeight = 140;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        previewHero.endTurn();
        previewHero.actor.setPosition(panelX + 26, panelY + 45);
        previewHero.listener.deactivate();
        fullClip = true;
        repaintNeeded = true;
    }

    /**
     * defaultSel must be 0 to 4, because the Selector has five rows, one per skill name.
     */
    private void openSkillMenu(byte defaultSel) {
        state = STATE_SKILL_TREE;
        menu = null;
        System.gc();
        menu = new Selector(defaultSel, 5);
        panelWidth = 140;
        panelHeight = 140;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        fullClip = true;
        repaintNeeded = true;
    }

    /**
     * The menu is not rebuilt here, so the skill tree Selector keeps taking keys while the detail
     * view is open. For example, the 190-pixel-high panel sits at (18, 9) and the hero at (44,
     * 64).
     */
    private void openSkillDetail(byte idx) {
        state = STATE_SKILL_DETAIL;
        panelWidth = 140;
        panelHeight = 190;
        panelY = (short) (originY + (areaHeight - panelHeight) / 2);
        panelX = (short) (originX + (areaWidth - panelWidth) / 2);
        previewHero.endTurn();
        previewHero.actor.setPosition(panelX + 26, panelY + 55);
        previewHero.listener.deactivate();
        animStep = 0;
        // A demo step completes about every 100 units of GameCanvas.frameTime, as measured by
        // isAnimDone.
        animDuration = 100;
        skillIndex = idx;
        fullClip = true;
        repaintNeeded = true;
    }

    protected void drawScreen(Graphics g) {
        // In pause mode the game scene is painted first so the menu frame appears over it. The
        // help and settings pages only flag MM.menu visible.
        if (mode == MODE_PAUSE) {
            if (state == STATE_HELP) {
                MM.menu.visible = true;
            } else if (state == STATE_SETTINGS) {
                MM.menu.visible = true;
            } else {
                MM.game.drawScreen(g);
                MM.game.drawOverlay(g);
            }
        }
        // Forced to true, so each drawScreen call redraws the overlay even when the skill tree has
        // cleared the flag.
        repaintNeeded = true;
        drawOverlay(g);
    }

    // Accumulates frame time until the animation step duration has elapsed.
    private boolean isAnimDone() {
        if (animDuration != 0) {
            if (GameCanvas.frameTime > animDuration || animElapsed >= animDuration) {
                animElapsed = 0;
                return true;
            } else {
                animElapsed = (int)(animElapsed + GameCanvas.frameTime);
                return false;
            }
        }
        return true;
    }

    protected void update() {
        // In battle mode, only the attribute and skill detail screens run previewHero.takeTurn.
        // Every other state returns first, so the preview hero stays frozen there.
        if (mode == MODE_BATTLE) {
            switch (state) {
                case STATE_ATTRIBUTES:
                    break;
                case STATE_SKILL_DETAIL:
                    if (isAnimDone()) {
                        // Step 4 starts the demo move. Skill 0 queues a plain attack with skipCost
                        // set, and skills 1 to 4 start chain skillIndex - 1.
                        if (animStep == 4) {
                            if (skillIndex == 0) {
                                previewHero.queueAttack(0, 0);
                                previewHero.skipCost = true;
                            } else if (skillIndex - 1 >= 0) {
                                previewHero.startChain(skillIndex - 1, true);
                            }
                        } else if (animStep == 20 && skillIndex == 4) {
                            battle.effects[0].setFrameAndMode(1, 0);
                            battle.effects[0].setPosition(previewHero.actor.position.x + 50,
                                    previewHero.actor.position.y - 50);
                            battle.effects[0].loaded = true;
                            battle.actionDuration = 4;
                        } else if (animStep == 25) {
                            previewHero.actor.setPosition(panelX + 26, panelY + 55);
                            previewHero.facing = 0;
                            animStep = 0;
                        }
                        animStep++;
                    }
                    // Effects update every frame, not only when a step completes.
                    battle.updateEffects();
                    break;
                default:
                    return;
            }
            previewHero.takeTurn();
        } else if (state == STATE_STAGE_TITLE) {
            // The stage title is left on the update call where tickCounter first exceeds 10.
            tickCounter++;
            if (tickCounter > 10) {
                enterNextStage();
                tickCounter = 0;
            }
        }
    }

    /**
     * The help and settings pages are painted by MM.menu on every call, whatever repaintNeeded
     * holds.
     */
    protected void drawOverlay(Graphics g) {
        if (state == STATE_HELP) {
            MM.menu.paint(g);
        } else if (state == STATE_SETTINGS) {
            MM.menu.paint(g);
        } else {
            if (!repaintNeeded) {
                return;
            }
            if (fullClip) {
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
            }
            if (state == STATE_GAME_OVER) {
                g.setColor(0, 0, 0);
                g.fillRect(originX, originY, areaWidth, areaHeight);
            } else if (state == STATE_STAGE_TITLE) {
                // tickCounter is also advanced here, adding to the same count that update uses to
                // leave the title.
                tickCounter++;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFDC);
                g.drawString("关 卡", 55, 89, 0);
                // The stage number is lapCount * 23 + level + 1. For example, lap 1 and level 2
                // show 26.
                g.drawString(Integer.toString(GameCanvas.getLapCount() * 23 + battle.level + 1),
                        110, 89, 0);
            }
            if (mode == MODE_PAUSE) {
                paintPauseMenu(g);
            } else if (mode == MODE_BATTLE) {
                paintStateView(g);
            }
            // After the first full-screen pass, later passes clip to the panel rectangle.
            if (fullClip) {
                fullClip = false;
            }
        }
    }

    /**
     * The pause frame ignores the panel fields. It is centred at (48, 58) with size 80 by 92, and
     * rows are 19 pixels apart. Anchor 17 is HCENTER | TOP, so each label is centred on x = 88.
     */
    private final void paintPauseMenu(Graphics g) {
        short frameX = (short)(screenWidth / 2 - 40);
        short frameY = (short)(screenHeight / 2 - 46);
        GuiUtil.clipScreen();
        GameCanvas.drawFrame(g, frameX, frameY, 80, 92, 1);
        selectedRow = menu.getIndex();
        short textX = (short)(frameX + 40);
        short textY = (short)(frameY + 7);
        short highlightX = (short)(frameX + 6);
        short highlightY = (short)(textY + 1);
        g.setColor(0xFFFF80);
        // The highlight starts at y 66 for row 0 and moves down 19 pixels per row.
        g.fillRect(highlightX, highlightY + selectedRow * 19, 68, 19);

        for (int i = 0; i < 4; i++) {
            if (selectedRow == i) {
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(pauseMenuItems[i], textX, textY + i * 19, 17);
        }
    }

    private void paintStateView(Graphics g) {
        GameCanvas.drawSpriteGrid(g);
        switch (state) {
            case STATE_MAIN_MENU:
                selectedRow = menu.getIndex();
                g.setColor(255, 255, 128);
                // The highlight spans the full panel width, and each row is 19 pixels high.
                g.fillRect(panelX, panelY + 1 + selectedRow * 19, panelWidth, 19);

                for (int i = 0; i < 3; i++) {
                    if (selectedRow == i) {
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    // x 88 is the screen centre. With anchor 17 each label is centred on it.
                    g.drawString(mainMenuItems[i], 88, panelY + i * 19, 17);
                }
                GuiUtil.drawSoftKeys(2);
                break;

            case STATE_ATTRIBUTES:
                // Label columns start at the screen centre, x 88, and values are drawn 35 pixels
                // to their right.
                GameCanvas.drawButton(g, panelX, panelY, panelWidth, 58, 0);
                g.setColor(89, 200, 201);
                g.drawString(levelLabels[0], areaWidth / 2, panelY + 2, 0);
                g.setColor(191, 150, 61);
                g.drawString(levelLabels[1], areaWidth / 2, panelY + 19, 0);
                g.setColor(252, 127, 4);
                g.drawString(levelLabels[2], areaWidth / 2, panelY + 36, 0);
                g.setColor(0xFFFFFF);
                g.drawString(Integer.toString(getBattleData().level), areaWidth / 2 + 35,
                        panelY + 2, 0);
                g.drawString(Integer.toString(getBattleData().exp), areaWidth / 2 + 35,
                        panelY + 19, 0);
                g.drawString(Integer.toString(getBattleData().expToNext), areaWidth / 2 + 35,
                        panelY + 36, 0);
                // The preview hero is drawn from previewHero, while all figures come from
                // getBattleData().
                previewHero.actor.draw(g);
                selectedRow = menu.getIndex();
                g.setColor(0xFCF9B2);
                // Stat rows are 17 pixels apart from panelY + 57. The 33-pixel highlight starts 3
                // pixels lower, so for example row 2 with panelY 34 is highlighted from y 128.
                g.fillRect(panelX - 1, panelY + 60 + selectedRow * 17, 33, 17);
                paintHpBar(g);
                paintMpBar(g);

                for (int i = 0; i < 4; i++) {
                    if (selectedRow == i) {
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(statLabels[i], panelX, panelY + 57 + i * 17, 0);
                    g.setColor(0xFFFFFF);
                    g.drawString(Integer.toString(getBattleData().hp[i]), panelX + 35,
                            panelY + 57 + i * 17, 0);
                }
                g.drawString(levelLabels[3], panelX, panelY + 130, 0);
                g.drawString(Integer.toString(getBattleData().points), panelX + 60,
                        panelY + 130, 0);
                GuiUtil.drawSoftKeys(3);
                break;

            case STATE_SKILL_TREE:
                // The frame is 5 pixels shorter than the panel. The two arrows mark the top and
                // the bottom of the list.
                GameCanvas.drawFrame(g, panelX, panelY, panelWidth, panelHeight - 5, 1);
                GuiUtil.drawArrow(screenWidth / 2, panelY + 6, 0);
                GuiUtil.drawArrow(screenWidth / 2, panelY + 110, 1);
                selectedRow = menu.getIndex();
                g.setColor(58, 105, 152);
                g.fillRect(panelX + 6, panelY + 14 + selectedRow * 18, 70, 18);
                int row = 0;

                // Colour shows the row state: white for the selected row, cyan for an unlocked
                // skill, grey for a locked one. The row counter always equals i.
                for (int i = 0; i < 5; i++) {
                    if (selectedRow == i) {
                        g.setColor(0xFFFFFF);
                    } else if (getBattleData().unlocked[i]) {
                        g.setColor(0x00FFFF);
                    } else {
                        g.setColor(150, 150, 150);
                    }
                    g.drawString(skillNames[i], panelX + 10, panelY + 13 + row * 18, 0);
                    g.setColor(89, 136, 201);
                    g.drawString(levelLabels[0], panelX + 80, panelY + 13 + row * 18, 0);
                    g.setColor(0xFFFFFF);
                    g.drawString(Integer.toString(getBattleData().skillLevels[i]),
                            panelX + 120, panelY + 13 + row * 18, 0);
                    row++;
                }
                g.drawString(levelLabels[4], panelX + 10, panelY + 112, 0);
                g.drawString(Integer.toString(getBattleData().skillPoints),
                        panelX + 60, panelY + 112, 0);
                GuiUtil.drawSoftKeys(3);
                // Cleared after drawing, so the tree is not drawn again until a key press or a
                // screen change sets the flag.
                repaintNeeded = false;
                break;

            case STATE_SKILL_DETAIL:
                // The demo parts are drawn before the info box: the hero, its missile while
                // active, and effects[0] once update has loaded it.
                previewHero.actor.draw(g);
                if (previewHero.listener.isActive()) {
                    previewHero.listener.sprite.draw(g);
                }
                if (battle.effects[0].loaded) {
                    battle.effects[0].draw(g);
                }
                GameCanvas.drawButton(g, panelX, panelY, panelWidth, 83, 0);
                g.setColor(166, 149, 244);
                g.drawString(skillNames[skillIndex], panelX + 5, panelY + 7, 20);
                g.setColor(91, 155, 253);
                g.drawString(levelLabels[0], panelX + 90, panelY + 7, 0);
                g.setColor(0xFFFFFF);
                g.drawString(Integer.toString(getBattleData().skillLevels[skillIndex]),
                        panelX + 124, panelY + 7, 0);

                // Skill levels above 4 choose the first of the two type labels.
                if (getBattleData().skillLevels[skillIndex] > 4) {
                    g.setColor(200, 104, 57);
                    g.drawString("终级技能", originX + areaWidth - 85, panelY + 60, 0);
                } else {
                    g.setColor(176, 164, 149);
                    g.drawString("普通技能", originX + areaWidth - 85, panelY + 60, 0);
                }
                g.setColor(0xFFFFFF);
                g.drawString("体力消耗:", panelX, panelY + 91, 0);
                // getStat with 0 and 1 gives the two cost values printed on the next two rows.
                g.drawString(Integer.toString(getBattleData().getStat(skillIndex, 0)),
                        panelX + 78, panelY + 91, 0);
                g.drawString("精力消耗:", panelX, panelY + 108, 0);
                g.drawString(Integer.toString(getBattleData().getStat(skillIndex, 1)),
                        panelX + 78, panelY + 108, 0);
                g.drawString("操作方法:", panelX, panelY + 125, 0);
                // Skill 0 shows two arrows and a fixed digit as its input hint. The other skills
                // print columns 2 and 3 of their levelTable row.
                if (skillIndex == 0) {
                    GuiUtil.drawArrow(panelX + 78, panelY + 133, 3);
                    GuiUtil.drawArrow(panelX + 85, panelY + 133, 3);
                    g.drawString("5", panelX + 92, panelY + 125, 0);
                } else {
                    g.drawString(Integer.toString(getBattleData().levelTable[skillIndex][2]) + " ,",
                            panelX + 78, panelY + 125, 0);
                    g.drawString(Integer.toString(getBattleData().levelTable[skillIndex][3]),
                            panelX + 97, panelY + 125, 0);
                }
                g.drawString(levelLabels[4], panelX + 20, panelY + 145, 0);
                g.drawString(Integer.toString(getBattleData().skillPoints),
                        panelX + 78, panelY + 146, 0);
                GuiUtil.drawSoftKeys(3);
                break;

            case STATE_GAME_OVER:
                // The same text is drawn three times, each one pixel up and to the left of the
                // previous one. The last, orange pass lies on top of a black and a red offset
                // copy.
                g.setColor(227, 37, 22);
                g.drawString("游戏结束", screenWidth / 2, panelY + 10, 17);
                g.setColor(0, 0, 0);
                g.drawString("游戏结束", screenWidth / 2 - 1, panelY + 9, 17);
                g.setColor(255, 105, 33);
                g.drawString("游戏结束", screenWidth / 2 - 2, panelY + 8, 17);
                previewHero.actor.draw(g);
                break;
        }
    }

    /**
     * calcBarWidth(0, 40) gives the filled width on a 40-pixel bar. A barWidth of 40 ends the line
     * at panelX + 105, the right edge of the white inner fill.
     */
    private void paintHpBar(Graphics g) {
        // For example, a barWidth of 20 ends both lines at panelX + 85, halfway across. The box is
        // three nested rectangles of 44 by 9, 42 by 5 and 40 by 3, and two coloured lines are
        // drawn inside.
        int barWidth = getBattleData().calcBarWidth(0, 40);
        g.setColor(13158600);
        g.fillRect(panelX + 64, panelY + 63, 44, 9);
        g.setColor(0);
        g.fillRect(panelX + 65, panelY + 65, 42, 5);
        g.setColor(0xFFFFFF);
        g.fillRect(panelX + 66, panelY + 66, 40, 3);
        g.setColor(14095123);
        g.drawLine(panelX + 66, panelY + 68, panelX + 65 + barWidth, panelY + 68);
        g.setColor(16734039);
        g.drawLine(panelX + 66, panelY + 67, panelX + 65 + barWidth, panelY + 67);
        g.setColor(0xFFFF00);
        g.drawString(Integer.toString(getBattleData().maxHp[0]), panelX + 110, panelY + 57, 0);
    }

    /**
     * Same layout as paintHpBar, 17 pixels lower, using bar index 1 and maxHp[1].
     */
    private void paintMpBar(Graphics g) {
        int barWidth = getBattleData().calcBarWidth(1, 40);
        g.setColor(13158600);
        g.fillRect(panelX + 64, panelY + 80, 44, 9);
        g.setColor(0);
        g.fillRect(panelX + 65, panelY + 82, 42, 5);
        g.setColor(0xFFFFFF);
        g.fillRect(panelX + 66, panelY + 83, 40, 3);
        g.setColor(2897108);
        g.drawLine(panelX + 66, panelY + 85, panelX + 65 + barWidth, panelY + 85);
        g.setColor(5330431);
        g.drawLine(panelX + 66, panelY + 84, panelX + 65 + barWidth, panelY + 84);
        g.setColor(0xFFFF00);
        g.drawString(Integer.toString(getBattleData().maxHp[1]), panelX + 110, panelY + 74, 0);
    }

    /**
     * Stats and points always come from the scene's hero, not from previewHero.
     */
    private Hero getBattleData() {
        return battle.hero;
    }

    protected void onEnter() {
    }

    /**
     * previewHero only exists in battle mode, hence the mode checks. menu is always dropped and
     * collection is requested.
     */
    protected void onExit() {
        if (mode == MODE_BATTLE && previewHero.listener != null) {
            previewHero.listener = null;
        }
        if (mode == MODE_BATTLE && previewHero != null) {
            previewHero = null;
        }
        menu = null;
        System.gc();
    }

    protected void onKey(byte key) {
        // -3 is a starting value. It matches no case, so unhandled keys do nothing.
        byte action = -3;
        if (mode == MODE_BATTLE) {
            // The Selector result drives the switches below. -2 leaves the screen, -1 acts on
            // menu.getIndex(), and 1 only asks for a repaint.
            action = menu.navigate(key);
            switch (state) {
                case STATE_MAIN_MENU:
                    switch (action) {
                        // Leaving and choosing the third row both record the end time and restore
                        // the scene.
                        case -2:
                            battle.recordEndTime();
                            GameCanvas.restoreScene();
                            break;

                        case -1:
                            switch (menu.getIndex()) {
                                case 0:
                                    openAttributeMenu();
                                    break;
                                case 1:
                                    openSkillMenu(skillIndex);
                                    break;
                                case 2:
                                    battle.recordEndTime();
                                    GameCanvas.restoreScene();
                                    break;
                            }
                            break;
                        case 1:
                            repaintNeeded = true;
                            break;
                    }
                    break;
                case STATE_ATTRIBUTES:
                    switch (action) {
                        case -2:
                            openMenu(0);
                            break;
                        case -1:
                            // The points go to battle.hero, the stat of the selected row.
                            getBattleData().spendPoint(menu.getIndex());
                            break;
                        case 1:
                            repaintNeeded = true;
                            break;
                    }
                    break;
                case STATE_SKILL_TREE:
                    switch (action) {
                        case -2:
                            // Preselects row 1, the skill row of mainMenuItems.
                            openMenu(1);
                            break;
                        case -1:
                            // Locked skills cannot be confirmed, so the detail view only opens for
                            // unlocked ones.
                            if (getBattleData().unlocked[menu.getIndex()]) {
                                openSkillDetail(menu.getIndex());
                            }
                            break;
                        case 1:
                            repaintNeeded = true;
                            break;
                    }
                    break;
                case STATE_SKILL_DETAIL:
                    switch (action) {
                        case -2:
                            openSkillMenu(skillIndex);
                            break;
                        case -1:
                            getBattleData().upgradeSkill(skillIndex);
                            break;
                    }
                    break;
                // Any key on the game over screen restores and releases the scene and returns to
                // the resumed title scene.
                case STATE_GAME_OVER:
                    GameCanvas.restoreScene();
                    GameCanvas.releaseScene();
                    MM.title.resume(true);
                    GameCanvas.setScene(MM.title);
                    break;
            }
        } else if (mode == MODE_PAUSE) {
            // The help and settings pages take keys through MM.menu. Its result is handled
            // like a Selector result below.
            if (state == STATE_HELP) {
                action = MM.menu.handleKey(key, false);
            } else if (state == STATE_SETTINGS) {
                action = MM.menu.handleKey(key, false);
            } else {
                // The pause Selector is moved only on the pause menu itself, never while help or
                // settings is open.
                action = menu.navigate(key);
            }
            switch (state) {
                case STATE_PAUSE_MENU:
                    switch (action) {
                        case -2:
                            battle.recordEndTime();
                            GameCanvas.restoreScene();
                            break;
                        case -1:
                            switch (menu.getIndex()) {
                                case 0:
                                    battle.recordEndTime();
                                    GameCanvas.restoreScene();
                                    break;
                                case 1:
                                    state = STATE_HELP;
                                    MM.menu.open(0);
                                    break;
                                case 2:
                                    state = STATE_SETTINGS;
                                    MM.menu.open(1);
                                    break;
                                // The fourth row quits to the title in the same order as the game
                                // over screen.
                                case 3:
                                    GameCanvas.restoreScene();
                                    GameCanvas.releaseScene();
                                    MM.title.resume(true);
                                    GameCanvas.setScene(MM.title);
                                    break;
                            }
                            break;
                        case 1:
                            repaintNeeded = true;
                            break;
                    }
                    break;
                case STATE_HELP:
                    switch (action) {
                        case -2:
                            // MM.menu is released and MM.game is set as the scene before the state
                            // returns to the pause menu, with a repaint requested.
                            MM.menu.release();
                            GameCanvas.setSceneWithFlag(MM.game, true);
                            state = STATE_PAUSE_MENU;
                            repaintNeeded = true;
                            break;
                    }
                    break;
                case STATE_SETTINGS:
                    switch (action) {
                        case -2:
                            // Leaving the settings page writes record slot 0 before returning to
                            // the game.
                            GameCanvas.saveRecords(0, null);
                            MM.menu.release();
                            GameCanvas.setSceneWithFlag(MM.game, true);
                            state = STATE_PAUSE_MENU;
                            repaintNeeded = true;
                            break;
                        case -1:
                        // Both -1 and 1 toggle sound, and the new value goes straight to
                        // GameCanvas.
                        case 1:
                            soundOn = !soundOn;
                            GameCanvas.setSoundPlaying(soundOn);
                            break;
                    }
                    break;
            }
        }
    }

    private void enterNextStage() {
        // Record slot 1 is read before the current scene is restored and released. The level index
        // and state then come from the save before the game scene is shown.
        GameSave save = GameCanvas.loadRecords(1);
        GameCanvas.restoreScene();
        GameCanvas.releaseScene();
        battle.setLevelIndex(save.chapter);
        battle.restore(save);
        GameCanvas.setScene(MM.game);
    }

    /**
     * Returns straight to the title scene after resuming it.
     */
    protected void reset() {
        MM.title.resume(true);
        GameCanvas.setScene(MM.title);
    }
}
