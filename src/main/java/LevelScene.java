/*
 * Runs one combat level: it loads the level's images, builds sprites for the hero, up to four
 * enemies, their missiles, four pickups and one effect per enemy slot, then each update advances
 * the hero, enemies and effects while drawOverlay paints the scrolling background, depth-sorted
 * sprites, combo count and HUD bars. Hero and enemy attacks meet in the collision helpers, which
 * apply damage, set lastHitIndex for the enemy bar and feed the combo timer. Enemy slot i is
 * shared by monsterObjects[i], effects[i] and effectTicks[i]. start must run before onEnter, since
 * onEnter uses loader, level and monsterFrame and its createSprites call reads spawnPoints and
 * state. A level ends when remainingSpawns reaches zero, which starts a clear phase that saves the
 * next chapter, or through onHeroDeath, which starts an exit phase that saves the current chapter;
 * both then hand over to MM.battle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScene extends BaseScreen {
    /**
     * Deaths since the last cleared level: onHeroDeath adds one, startClearing zeroes it, and it
     * is copied from and back into GameSave.
     */
    private int lastTurn;
    /**
     * Tick at which an effect lands. dropEffects(0) sets it to 5, while spawnEffect and spawnAt
     * set it to 1. It is one value for all slots, so the most recent caller sets the timing for
     * every effect in flight.
     */
    public int actionDuration;
    public int level;
    /**
     * Enemies created so far this level, counting the initial active ones. updateMonsterSpawn
     * respawns only while this is below waveSize.
     */
    private int spawnedCount;
    /**
     * Next slot spawnEffect fills. It cycles 0 to 3 and is back at 0 whenever spawning ends.
     */
    private int effectSlot = 0;
    /**
     * Enemy slots in use, capped at four. Every waveSizes entry is at least 8, so in practice this
     * is always four.
     */
    private int activeMonsters;
    /**
     * Enemies still to be defeated. The call to updateMonsterSpawn that brings it to zero starts
     * the clear phase.
     */
    private int remainingSpawns;
    /**
     * Enemy graphics set for this level. It also picks the enemy image folder and face image in
     * onEnter.
     */
    private int monsterFrame;
    private int waveSize;
    /**
     * Set by dropEffects(0). While true, an effect reaching actionDuration knocks back the enemy
     * in its slot; it is cleared when an effect expires.
     */
    private boolean launchAll = false;
    /**
     * Set by a nonzero dropEffects signal. Each updateEffects then calls spawnEffect until two
     * full passes over the four slots are done.
     */
    private boolean spawning = false;
    private boolean altWave = false;
    /**
     * While true, update only advances introTimer and leaves the hero, enemies and effects frozen.
     * It turns itself off after 15 updates.
     */
    private boolean intro;
    public boolean paused;
    private boolean clearing;
    private boolean exiting;
    /**
     * When true, tryHitHero ignores attacks and a zero remainingSpawns does not start the clear
     * phase. The exit phase resets it to false.
     */
    public boolean finishing;
    /**
     * drawBackground covers the 176x208 play area in black while this is set; drawScreen clears it
     * before drawing.
     */
    public boolean blackout;
    public boolean repaintNeeded = true;
    /**
     * Together with lastHitIndex, selects the enemy whose HP bar drawOverlay shows. -1 means no
     * enemy has been hit yet.
     */
    public boolean hitFlag = false;
    public int lastHitIndex = -1;
    /**
     * Taken from GameSave in restore and written back on every save.
     */
    private boolean hasSave;
    /**
     * Hits landed with gaps of at most 1500 ms between them, shown above the hero while
     * comboVisible is set.
     */
    private int comboCount;
    private int comboAnimTick;
    private boolean comboVisible;
    private int killStartSec;
    private int killEndSec;
    /**
     * Accumulated wall-clock seconds, each pair of recordStartTime and recordEndTime calls adding
     * its difference.
     */
    public int killSeconds;
    /**
     * Landing-timer ticks for each effect slot. Four entries suffice because activeMonsters never
     * exceeds four.
     */
    private int[] effectTicks = {0, 0, 0, 0};
    private int introTimer;
    private int phaseTimer;
    /**
     * Counts drawBackground calls; it drives the background frame swap and the foreground bob.
     */
    private int scrollTick = 0;
    private int scrollX = 0;
    /**
     * Vertical bob for the foreground layer, from 0 out to ±3 and back. One entry advances every
     * third frame, so a full cycle takes 13 × 3 = 39 frames.
     */
    private int[] waveOffsets = new int[]{0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1, 0};
    private int waveIndex = 0;
    /**
     * One behaviour per enemy slot. Respawns reuse the same object and sprite through
     * updateMonsterSpawn.
     */
    private EnemyBehavior[] monsterObjects;
    private Sprite[] sprites;
    /**
     * One hit or drop effect sprite per enemy slot, indexed like monsterObjects.
     */
    public Sprite[] effects;
    /**
     * The four pickup sprites, which are the same objects as sprites[2..5]. itemIds holds each
     * one's id, and itemCount is how many have been handed out since the last restore.
     */
    private Sprite[] items;
    private int[] itemIds = new int[4];
    private int itemCount = 0;
    public Hero hero;
    /**
     * Only its y field is used, which drawOverlay keeps at 26 or more.
     */
    private Rect viewRect;
    /**
     * Static image sets loaded in onEnter and set to null in onExit; being static, they are shared
     * by every LevelScene.
     */
    private static Image[] smallImages;
    private static Image[] monsterImages;
    public static Image[] heroImages;
    public static Image[] missileImages;
    private static Image[] effectImages;
    private static Image[] faceImages;
    private static Image barImage;
    private GameCanvas loader;
    /**
     * Save snapshot. createSprites imports it into the hero, and finishLevel and saveProgress
     * rebuild it from the hero before writing.
     */
    private GameSave state;
    private int spriteCount;
    private int effectCount;
    /**
     * Time of the previous successful hit, used by updateComboCounter. startTimer sets it so that
     * the first gap is measured from level start.
     */
    private long lastTickMillis;
    /**
     * Four entry points: two at x 0 and two at x 171, each at y 148 or 178.
     */
    private int[][] spawnPoints;
    /**
     * Gold carried in the save. It rises by one on each update of the exit phase.
     */
    private int gold;
    public int[] statusFlags;
    /**
     * Passed with heroImages to the hero Sprite in createSprites.
     */
    public static final byte[][] heroOffsets = new byte[][]{
            {11, 30},
            {12, 29},
            {12, 28},
            {23, 33},
            {11, 31},
            {14, 13},
            {29, 25},
            {-4, 47},
            {-6, 44},
            {11, 30},
            {10, 29},
            {28, 28},
            {32, 33},
            {5, 31},
            {9, 13},
            {7, 25},
            {34, 47},
            {23, 44}
    };
    /**
     * Passed with missileImages to the hero's missile sprite and to each enemy's missile sprite.
     */
    public static final byte[][] missileOffsets = new byte[][]{
            {0, 26},
            {0, 26},
            {0, 13},
            {0, 13},
            {0, 19},
            {5, 16}
    };
    /**
     * Passed with effectImages to every effect sprite.
     */
    public static final byte[][] effectOffsets = new byte[][]{
            {18, 26},
            {8, 17}
    };
    // Number of monsters per level, indexed by level.
    private static final byte[] waveSizes = new byte[]{
            8, 8, 8, 8, 12, 12, 12, 12, 16, 16, 16, 16, 20, 20, 20, 20, 24, 24, 24, 24, 24,
            28, 28, 28, 28, 16
    };
    // Monster graphics set per level, indexed by level.
    private static final byte[] monsterFrames = new byte[]{
            6, 5, 6, 5, 0, 5, 1, 3, 0, 5, 6, 8, 1, 5, 8, 1, 3, 5, 0, 5, 3, 5, 8, 4
    };
    /**
     * Passed with monsterFrame and monsterImages to each enemy Sprite, both when it is created and
     * when it respawns.
     */
    private final byte[] frameTable = new byte[]{
            15, 30, 15, 29, 12, 25, 15, 27, 21, 13, 10, 16, 30, 14, 29, 33, 25, 7, 27, 9, 13, 10, -1, -1,
            15, 33, 12, 32, 20, 31, 15, 30, 23, 11, 16, 33, 15, 32, 32, 31, 5, 30, 8, 11, -1, -1,
            18, 36, 17, 36, 17, 35, 18, 34, 20, 16, 19, 36, 21, 36, 37, 35, 14, 34, 19, 16, -1, -1,
            9, 30, 13, 10, 30, 11, 27, 11, 24, 12, 9, 30, 9, 30, 13, 10, 27, 8, 4, 12, -1, -1,
            19, 36, 16, 35, 29, 42, 18, 33, 25, 14, 20, 36, 22, 35, 33, 42, 18, 33, 13, 10, 14, -1, -1,
            15, 31, 11, 30, 29, 34, 14, 29, 12, 15, 31, 16, 30, 34, 8, 29, 4, 12, -1, -1,
            13, 10, 31, 8, 30, 13, 10, 28, 11, 29, 23, 12, 13, 10, 31, 9, 30, 11, 28, 6, 29, 7, 12, -1, -1,
            18, 36, 19, 35, 33, 17, 33, 24, 16, 19, 36, 19, 35, 30, 33, 14, 33, 11, 16, -1, -1,
            12, 30, 7, 30, 15, 12, 28, 16, 11, 13, 10, 30, 13, 10, 30, 30, 8, 28, 13, 10, 11,
            7, 23, 18, 34, 18, 33, 27, 34, 18, 32, 27, 12, 18, 34, 17, 33, 30, 34, 13, 10, 32, 8, 12, -1, -1,
            13, 10, 28, 7, 27, 11, 25, 9, 27, 19, 11, 11, 28, 12, 27, 16, 25, 8, 27, 13, 10, 11, -1, -1,
            9, 35, 8, 33, 11, 29, 13, 10, 34, 22, 12, 9, 35, 14, 33, 27, 29, 7, 34, 13, 10, 12, -1, -1,
            12, 33, 6, 31, 14, 34, 12, 32, 21, 14, 13, 10, 33
    };

    /**
     * Exchange sort by bottom edge, so lower sprites are drawn later and appear in front. Only
     * loaded entries swap, so unloaded ones keep their positions. The sort permutes sprites in
     * place, so the layout set up by createSprites holds only until the first draw. Reach sprites
     * through hero, items or monsterObjects, not by index.
     */
    private void sortSpritesByY() {
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].loaded) {
                for (int other = index + 1; other < spriteCount; other++) {
                    if (sprites[other].loaded && sprites[index].getBottom() > sprites[other].getBottom()) {
                        Sprite sprite = sprites[index];
                        sprites[index] = sprites[other];
                        sprites[other] = sprite;
                    }
                }
            }
        }
    }

    /**
     * Four entries, matching the four-enemy cap. createSprites places enemy i at point i, and
     * respawns pick one at random.
     */
    private void initSpawnPoints() {
        spawnPoints = new int[][]{
                {0, 148},
                {0, 178},
                {171, 148},
                {171, 178}
        };
    }

    /**
     * Levels above 23 are folded back by 23 after bumping the GameCanvas lap count, so 25 becomes
     * 2. monsterFrames has 24 entries, so the level must be at most 46 for this single fold to
     * land in range.
     */
    public void setLevelIndex(int level) {
        if (level > 23) {
            GameCanvas.incrementLap();
            level -= 23;
        }
        this.level = level;
        monsterFrame = monsterFrames[this.level];
        waveSize = waveSizes[this.level];
        // Unlike start, this leaves the save data, timers and spawn points untouched.
        viewRect = new Rect();
    }

    public void start(GameCanvas loader, int level, GameSave save, Image[] smallImages) {
        // Same fold as setLevelIndex, so a level of 24 both bumps the lap count and plays index 1.
        if (level > 23) {
            GameCanvas.incrementLap();
            level -= 23;
        }
        this.loader = loader;
        LevelScene.smallImages = smallImages;
        this.level = level;
        monsterFrame = monsterFrames[this.level];
        waveSize = waveSizes[this.level];
        // With a null save, lastTurn and gold keep their previous values.
        if (save != null) {
            lastTurn = save.lastTurn;
            gold = save.gold;
        }
        state = save;
        // startTimer sets dirty to false, so the later dirty = true must come after it to take
        // effect.
        startTimer();
        hitFlag = false;
        dirty = true;
        viewRect = new Rect();
        killSeconds = 0;
        clearing = false;
        exiting = false;
        // Must run before onEnter, whose createSprites reads spawnPoints.
        initSpawnPoints();
        // Loading steps 2 to 7 follow in onEnter.
        this.loader.showLoadingStep(1);
    }

    /**
     * Switches input mode to 1 and restarts the combo clock. finishLevel switches back to mode 0.
     */
    public void startTimer() {
        try {
            GameCanvas.setInputMode(1);
            visible = false;
            repaintNeeded = true;
            dirty = false;
            lastTickMillis = System.currentTimeMillis();
        } catch (Exception ex) {
            System.out.println("Init exception..............");
        }
    }

    /**
     * Unlike start, this takes hasSave but not gold, keeps level and spawn points, and empties the
     * item slots by zeroing itemCount.
     */
    public void restore(GameSave save) {
        if (save != null) {
            lastTurn = save.lastTurn;
            hasSave = save.hasSave;
        }
        state = save;
        clearing = false;
        exiting = false;
        killSeconds = 0;
        introTimer = 0;
        itemCount = 0;
    }

    private void drawBackground(Graphics graphics) {
        GuiUtil.clearScreen();
        // Alternates between background frames 1 and 2 every three calls, since scrollTick % 6 < 3
        // is true for half of each six-call cycle.
        if (scrollTick % 6 < 3) {
            graphics.drawImage(smallImages[1], 0 + scrollX, 0, 0);
            // Two copies 176 pixels apart scroll left one pixel per call. For example, at scrollX
            // -100 they sit at -100 and 76, and the reset at -176 makes the loop seamless.
            graphics.drawImage(smallImages[1], 176 + scrollX, 0, 0);
        } else {
            graphics.drawImage(smallImages[2], 0 + scrollX, 0, 0);
            graphics.drawImage(smallImages[2], 176 + scrollX, 0, 0);
        }
        scrollX--;
        if (scrollX == -176) {
            scrollX = 0;
        }
        // The bob index advances on every third call and wraps after the last of the 13 offsets.
        if (scrollTick % 3 == 0) {
            waveIndex++;
            if (waveIndex == waveOffsets.length) {
                waveIndex = 0;
            }
        }
        // Anchor 36 is BOTTOM | LEFT, so the foreground's bottom edge sits at 211 plus the current
        // bob offset.
        graphics.drawImage(smallImages[0], 0, 211 + waveOffsets[waveIndex], 36);
        // Both drawScreen and drawOverlay call this method, so the scroll and bob speed follow the
        // number of draws, not the number of updates.
        scrollTick++;
        if (blackout) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    protected void drawScreen(Graphics graphics) {
        if (blackout) {
            // Clearing blackout first means the full repaint never draws the black cover.
            blackout = false;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0, 128, 0);
        graphics.fillRect(0, 0, 176, 208);
        drawBackground(graphics);
    }

    /**
     * Order matters: the exit and clear phases run first, then the intro, then the hero, enemies
     * and effects. The exit phase returns early once it hands over.
     */
    protected synchronized void update() {
        if (paused) {
            return;
        }
        // Exit phase. gold rises once per update, and on the 21st update progress is saved and the
        // battle screen is queued with its game-over view. The return stops all other updating from
        // then on.
        if (exiting) {
            // Once phaseTimer passes 20, which is the 21st exit update, the level ends.
            phaseTimer++;
            gold++;
            if (phaseTimer > 20) {
                state = null;
                System.gc();
                finishing = false;
                // saveProgress keeps chapter equal to the current level, so the same level is
                // offered again.
                saveProgress();
                MM.battle.startBattle(this, 1);
                MM.battle.showGameOver();
                GameCanvas.queueScene(MM.battle);
                return;
            }
        }
        // On the 21st update finishLevel runs, and because it sets clearing to false it runs once.
        // onKey after tick 5 or command 20 can shorten this wait.
        if (clearing) {
            phaseTimer++;
            if (phaseTimer > 20) {
                finishLevel();
            }
        }
        if (intro) {
            introTimer++;
            if (introTimer > 15) {
                intro = false;
            }
            // The kill timer runs from intro tick 2 to tick 15, so those 13 updates add their wall
            // time to killSeconds. At tick 16 the intro ends.
            switch (introTimer) {
                case 2:
                    recordStartTime();
                    break;
                case 15:
                    recordEndTime();
                    break;
            }
        }
        if (!intro) {
            hero.takeTurn();
        }
        for (int i = 0; i < activeMonsters; ++i) {
            if (!intro) {
                monsterObjects[i].updateFrame();
            }
        }
        if (!intro) {
            updateEffects();
        }
    }

    /**
     * Saves with chapter level + 1 and then advances level, so the battle screen bound next sees
     * the new level.
     */
    private void finishLevel() {
        // Input mode goes back to 0 before the hand-over.
        GameCanvas.setInputMode(0);
        state = null;
        System.gc();
        state = hero.exportState();
        state.chapter = level + 1;
        state.lastTurn = lastTurn;
        state.hasSave = hasSave;
        state.gold = gold;
        GameCanvas.saveRecords(1, state);
        level++;
        MM.battle.bindBattle(this);
        MM.battle.showStageTitle();
        GameCanvas.queueScene(MM.battle);
        clearing = false;
    }

    /**
     * Uses chapter = level rather than level + 1, unlike finishLevel.
     */
    private void saveProgress() {
        state = hero.exportState();
        state.chapter = level;
        state.lastTurn = lastTurn;
        state.hasSave = hasSave;
        state.gold = gold;
        GameCanvas.saveRecords(1, state);
    }

    private void recordStartTime() {
        killStartSec = (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Must follow a recordStartTime, since it adds the seconds elapsed since the last start mark.
     */
    public void recordEndTime() {
        killEndSec = (int) (System.currentTimeMillis() / 1000L);
        killSeconds += killEndSec - killStartSec;
    }

    /**
     * Effect state machine for each slot. Each time advanceTimer returns true, the slot's tick
     * rises. Below actionDuration the effect moves down, at actionDuration it switches to frame 0
     * and may strike, and past it the effect hides. With actionDuration 5, ticks 1 to 4 move the
     * effect, tick 5 strikes and tick 6 hides it.
     */
    public void updateEffects() {
        for (int i = 0; i < activeMonsters; i++) {
            if (effects[i].loaded && effects[i].advanceTimer()) {
                effectTicks[i]++;
                if (effectTicks[i] > actionDuration) {
                    effectTicks[i] = 0;
                    effects[i].loaded = false;
                    // Any effect expiring ends the launchAll strike mode for all slots.
                    if (launchAll) {
                        launchAll = false;
                    }
                } else if (effectTicks[i] == actionDuration) {
                    effects[i].setFrameAndMode(0, 0);
                    // The knock-back goes toward direction 1 when the enemy is left of the hero
                    // and 0 otherwise, using the hero's damage for argument 4. The strike also
                    // becomes the enemy shown on the HUD bar.
                    if (launchAll | spawning) {
                        int dir = 0;
                        if (monsterObjects[i].actor.position.x < hero.actor.position.x) {
                            dir = 1;
                        }
                        monsterObjects[i].knockBack(dir, hero.getDamage(4));
                        lastHitIndex = i;
                        hitFlag = true;
                    }
                } else if (effectTicks[i] < actionDuration) {
                    // Moves the effect down by setting its y to its current bottom plus 15.
                    effects[i].setY(effects[i].getBottom() + 15);
                }
            }
        }
        // Runs after the slot loop, so spawning adds one new effect per update.
        if (spawning) {
            spawnEffect();
        }
    }

    /**
     * Signal 0 drops an effect from 75 pixels above every loaded enemy with a five-tick fall. Any
     * other signal starts spawning effects at random spots instead.
     */
    public void dropEffects(int signal) {
        if (signal == 0) {
            launchAll = true;
            for (int i = 0; i < activeMonsters; ++i) {
                if (monsterObjects[i].actor.loaded) {
                    effects[i].setFrameAndMode(1, 0);
                    effects[i].setPosition(monsterObjects[i].actor.position.x, monsterObjects[i].actor.position.y - 75);
                    effects[i].loaded = true;
                    actionDuration = 5;
                }
            }
            return;
        }
        spawning = true;
        spawnEffect();
    }

    private void spawnEffect() {
        // Both coordinates come from this table, and y counts up from the bottom edge at 208.
        int[] offsets = new int[]{99, 10, 55, 25, 38, 100, 44, 63, 27};
        int xIndex = MM.randomRange(0, 9);
        int yIndex = MM.randomRange(0, 9);
        effects[effectSlot].setFrameAndMode(1, 0);
        effects[effectSlot].setPosition(offsets[xIndex], 208 - offsets[yIndex]);
        effects[effectSlot].loaded = true;
        actionDuration = 1;
        effectSlot++;
        // After slot 3 the slot index wraps. The first wrap sets altWave and the second ends
        // spawning, so one run places 8 effects: one from dropEffects and seven from the following
        // updates.
        if (effectSlot > 3) {
            if (!altWave) {
                altWave = true;
            } else if (altWave) {
                spawning = false;
                altWave = false;
            }
            effectSlot = 0;
        }
    }

    /**
     * Paint order: background, depth-sorted sprites, effects above them, combo number, hero bars,
     * enemy bar, bottom bar, cleared text, frame layer, paused text. The outer catch keeps one
     * failing draw from stopping the frame loop.
     */
    protected void drawOverlay(Graphics graphics) {
        try {
            drawBackground(graphics);
            sortSpritesByY();
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].loaded) {
                    sprites[i].draw(graphics);
                }
            }
            for (int i = 0; i < effectCount; i++) {
                if (effects[i].loaded) {
                    effects[i].draw(graphics);
                }
            }

            // The combo number shows for 5 draws and rises 4 pixels per draw. For comboCount 23, a
            // 2 is drawn at hero x - 14 and a 3 at x - 8; the tens digit is skipped below 10.
            if (comboVisible) {
                comboAnimTick++;
                if (comboAnimTick > 5) {
                    comboVisible = false;
                    comboAnimTick = 0;
                } else {
                    if (comboCount / 10 > 0) {
                        GameCanvas.drawNumber(graphics, hero.actor.position.x - 14, hero.actor.position.y - 42 - comboAnimTick * 4, 1, comboCount / 10);
                    }
                    GameCanvas.drawNumber(graphics, hero.actor.position.x - 8, hero.actor.position.y - 42 - comboAnimTick * 4, 1, comboCount % 10);
                }
            }

            if (viewRect.y < 26) {
                viewRect.y = 26;
            }
            try {
                int barX = 2;
                int barY = 2;
                graphics.drawImage(faceImages[0], 19, 192, 3);
                // Hero HP bar: three one-pixel rows (186 to 188) in light, mid and dark red,
                // starting at x 38, plus a vertical cap at the start.
                int hpWidth = hero.calcBarWidth(0, 46);
                if (hpWidth > 0) {
                    graphics.setColor(14920362);
                    graphics.drawLine(38, 186, 38 + hpWidth, 186);
                    graphics.setColor(255, 87, 87);
                    graphics.drawLine(38, 187, 38 + hpWidth, 187);
                    graphics.setColor(215, 19, 19);
                    graphics.drawLine(38, 188, 38 + hpWidth, 188);
                    graphics.drawLine(38, 186, 38, 188);
                } else if (hero.hp[0] > 0) {
                    graphics.setColor(215, 19, 19);
                    graphics.drawLine(barX + 27, barY + 3, barX + 27, barY + 5);
                }
                // MP bar: three blue rows from 197 to 199, laid out the same way as the HP bar.
                int mpWidth = hero.calcBarWidth(1, 46);
                if (mpWidth > 0) {
                    graphics.setColor(11843031);
                    graphics.drawLine(38, 197, 38 + mpWidth, 197);
                    graphics.setColor(81, 85, 255);
                    graphics.drawLine(38, 198, 38 + mpWidth, 198);
                    graphics.setColor(44, 52, 212);
                    graphics.drawLine(38, 199, 38 + mpWidth, 199);
                    graphics.drawLine(38, 197, 38, 199);
                }
                // Experience bar: two rows (192 and 193) from x 42, with its width requested for a
                // 90 argument.
                int expWidth = hero.calcExpBarWidth(90);
                if (expWidth > 0) {
                    graphics.setColor(255, 220, 130);
                    graphics.drawLine(42, 192, 42 + expWidth, 192);
                    graphics.setColor(228, 118, 0);
                    graphics.drawLine(42, 193, 42 + expWidth, 193);
                    graphics.drawLine(42, 192, 42, 193);
                }
                // Cleared only after the hero bars draw without error. Hits, missile hits and
                // rewardExp set it again.
                repaintNeeded = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("hero face....excepton");
            }
            int monsterBarX = 118;
            int monsterBarY = 2;
            // The enemy HP bar mirrors the hero's: it grows leftward from x 135, and it appears
            // only after some hit has set hitFlag and lastHitIndex.
            if (hitFlag) {
                try {
                    if (lastHitIndex != -1) {
                        graphics.drawImage(faceImages[1], 157, 192, 3);
                        int hpWidth = monsterObjects[lastHitIndex].calcBarWidth(0, 46);
                        if (hpWidth > 0) {
                            graphics.setColor(14920362);
                            graphics.drawLine(135, 186, 135 - hpWidth, 186);
                            graphics.setColor(255, 87, 87);
                            graphics.drawLine(135, 187, 135 - hpWidth, 187);
                            graphics.setColor(215, 19, 19);
                            graphics.drawLine(135, 188, 135 - hpWidth, 188);
                            graphics.drawLine(135, 186, 135, 188);
                        } else if (monsterObjects[lastHitIndex].hp[0] > 0) {
                            graphics.setColor(215, 19, 19);
                            graphics.drawLine(monsterBarX + 3, monsterBarY + 3, monsterBarX + 3, monsterBarY + 5);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("mon bar exception");
                }
            }
            drawBar(graphics);
            // The cleared caption shows during clear ticks 1 to 19.
            if (clearing && phaseTimer > 0 && phaseTimer < 20) {
                drawClearedText(graphics);
            }
            drawFrameLayer(graphics, 0, 0, 176, 208);
            if (paused) {
                drawPausedText(graphics);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawBar(Graphics graphics) {
        // Anchor 36 is BOTTOM | LEFT, so the bar image sits on the screen's bottom edge.
        graphics.drawImage(barImage, 0, 208, 36);
    }

    private void drawFrameLayer(Graphics graphics, int x, int y, int width, int height) {
        GameCanvas.drawBlank(graphics, 0, 2);
        GameCanvas.drawBlank(graphics, 0, 3);
    }

    /**
     * The paused caption is drawn twice, one pixel apart, for a shadow. Anchor 33 is BOTTOM |
     * HCENTER.
     */
    private void drawPausedText(Graphics g) {
        GameCanvas.drawButton(g, 48, 94, 80, 24, 1);
        g.setColor(4, 40, 197);
        g.drawString("暂 停 中", 89, 112, 33);
        g.setColor(207, 209, 228);
        g.drawString("暂 停 中", 88, 111, 33);
    }

    /**
     * Same shadow technique as the paused caption, but the light copy is drawn first and the dark
     * copy on top of it.
     */
    private void drawClearedText(Graphics g) {
        GameCanvas.drawButton(g, 48, 94, 80, 24, 1);
        g.setColor(227, 186, 122);
        g.drawString("敌 全 灭", 88, 111, 33);
        g.setColor(197, 77, 4);
        g.drawString("敌 全 灭", 89, 112, 33);
    }

    /**
     * Experience is added only when hero.canLevelUp allows it, and the level-up check runs after
     * it either way.
     */
    public void rewardExp(int exp) {
        if (hero.canLevelUp()) {
            hero.addExp(exp);
        }
        if (hero.hasEnoughExp()) {
            hero.levelUp();
        }
        repaintNeeded = true;
    }

    /**
     * Starts the 21-update clear phase and resets the death count and combo.
     */
    private void startClearing() {
        lastTurn = 0;
        clearing = true;
        phaseTimer = 0;
        comboCount = 0;
    }

    /**
     * Starts the 21-update exit phase handled at the top of update.
     */
    public void onHeroDeath() {
        exiting = true;
        phaseTimer = 0;
        comboCount = 0;
        lastTurn++;
    }

    /**
     * Called with an enemy to count it as defeated. While fewer than waveSize enemies have been
     * created, the enemy is reset at a random spawn point as a new one and true is returned;
     * otherwise it returns false. With waveSize 8, calls 1 to 4 respawn, calls 5 to 8 return
     * false, and call 8 brings remainingSpawns to zero.
     */
    public boolean updateMonsterSpawn(EnemyBehavior monster) {
        remainingSpawns--;
        // The clear phase is checked before the respawn decision, and it is skipped while
        // finishing is set.
        if (remainingSpawns == 0 && !finishing) {
            startClearing();
        }
        if (spawnedCount < waveSize) {
            int spawnKind = MM.randomRange(0, 4);
            monster.actor.setup(monsterFrame, monsterImages, frameTable, spawnPoints[spawnKind][0], spawnPoints[spawnKind][1], 100);
            // spawnedCount, taken before the increment, is passed as the new enemy's sequence
            // number.
            monster.applyType(monsterFrame, spawnedCount);
            spawnedCount++;
            return true;
        }
        return false;
    }

    /**
     * Returns the id of the last item touched by the hero's hit box and hides that item, or
     * returns -1. Picked-up slots are not reused; itemCount only returns to 0 in restore.
     */
    public int takeItemId() {
        int index = -1;
        Rect box = hero.hitRect();
        // Every item the hero touches is hidden, but only the last touched item's id is returned.
        for (int i = 0; i < itemCount; i++) {
            if (items[i].loaded && intersects(box, items[i].position)) {
                index = itemIds[i];
                items[i].loaded = false;
            }
        }
        return index;
    }

    /**
     * Checks the hero's attack box for attackId against each enemy not in phase 4 or 5. Mode 0
     * applies takeHit; any other mode marks the enemy hurt and knocks it back. Each hit also
     * places a spark in that enemy's effect slot.
     */
    public boolean tryHitMonster(int damageMode, int attackId, int power) {
        boolean hit = false;
        Rect box = hero.getAttackBox(attackId);

        for (int i = 0; i < activeMonsters; i++) {
            try {
                if (monsterObjects[i].phase != 4 && monsterObjects[i].phase != 5 && intersects(box, monsterObjects[i].getBodyBox())) {
                    if (damageMode == 0) {
                        monsterObjects[i].takeHit(hero.facing, attackId, power);
                    } else {
                        monsterObjects[i].hurt = true;
                        monsterObjects[i].knockBack(hero.facing, power);
                    }

                    spawnAt(monsterObjects[i].actor, i);
                    lastHitIndex = i;
                    hitFlag = true;
                    hit = true;
                }
            } catch (Exception ex) {
                System.out.println("hitChk exception");
            }
        }

        // The combo advances once per call, however many enemies were hit.
        if (hit) {
            updateComboCounter();
        }
        return hit;
    }

    /**
     * Attacks are ignored while the hero is in phase 5 or above, is flashing, or finishing is set.
     */
    public void tryHitHero(Creature attacker, int damageMode, int attackId, int power) {
        if (hero.phase >= 5 | hero.flashing | finishing) {
            return;
        }
        if (intersects(hero.hitRect(), attacker.getAttackBox(attackId))) {
            if (damageMode == 0) {
                hero.takeHit(attacker.facing, attackId, power);
            } else {
                hero.knockBack(attacker.facing, power);
            }
            repaintNeeded = true;
        }
    }

    /**
     * Unlike tryHitMonster, this uses attackId 0, places no spark, sets no hurt flag and does not
     * touch the combo.
     */
    public boolean tryHitWithMissile(CombatAction missile, int damageMode, int power) {
        boolean hit = false;
        Rect box = missile.getHitArea();
        for (int i = 0; i < activeMonsters; i++) {
            if (monsterObjects[i].phase != 4 && monsterObjects[i].phase != 5 && intersects(box, monsterObjects[i].getBodyBox())) {
                if (damageMode == 0) {
                    monsterObjects[i].takeHit(hero.facing, 0, power);
                } else {
                    monsterObjects[i].knockBack(hero.facing, power);
                }
                lastHitIndex = i;
                hitFlag = true;
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Checks only the hero's phase, not flashing or finishing, and takes the hit direction from
     * missile.side.
     */
    public boolean tryHitHeroWithMissile(CombatAction missile, int damageMode, int power) {
        boolean hit = false;
        if (hero.phase >= 5) {
            return false;
        }
        if (intersects(hero.hitRect(), missile.getHitArea())) {
            if (damageMode == 0) {
                hero.takeHit(missile.side, 0, power);
            } else {
                hero.knockBack(missile.side, power);
            }
            repaintNeeded = true;
            hit = true;
        }
        return hit;
    }

    /**
     * Moves each overlapping living enemy 15 pixels clear of the hero's body: to body.x - 15 for
     * direction 1, otherwise to 15 past the body's right edge.
     */
    public void pushMonsters(int direction) {
        Rect body = hero.bodyRect();
        for (int i = 0; i < activeMonsters; i++) {
            if (monsterObjects[i].phase != 4 && monsterObjects[i].phase != 5 && intersects(body, monsterObjects[i].getBodyBox())) {
                if (direction == 1) {
                    monsterObjects[i].actor.setX(body.x - 15);
                } else {
                    monsterObjects[i].actor.setX(body.x + body.width + 15);
                }
            }
        }
    }

    // Axis-aligned overlap test of two rectangles.
    private boolean intersects(Rect rect, Rect other) {
        // Strict comparisons mean touching edges do not count: a rect at x 0 with width 10 does
        // not overlap one starting at x 10.
        return other.x < rect.x + rect.width && other.x + other.width > rect.x && other.y < rect.y + rect.height && other.y + other.height > rect.y;
    }

    /**
     * Reuses the slot of the enemy at index, so a new hit replaces that slot's current effect.
     * Setting actionDuration to 1 also shortens every effect still in flight.
     */
    public void spawnAt(Sprite sprite, int index) {
        effects[index].setFrameAndMode(0, 0);
        effects[index].setPosition(sprite.position.x, sprite.position.y - 10);
        effects[index].loaded = true;
        actionDuration = 1;
    }

    /**
     * A gap of more than 1500 ms restarts the count at 1 without showing it; otherwise the count
     * rises and is shown. Hits at 0, 1000 and 2000 ms give 1, 2 and 3, and a hit at 4000 ms gives
     * 1 again.
     */
    private void updateComboCounter() {
        long previous = lastTickMillis;
        lastTickMillis = System.currentTimeMillis();
        if (lastTickMillis - previous > 1500L) {
            comboCount = 1;
        } else {
            comboCount++;
            comboVisible = true;
            // Past 99 the count drops to 9, keeping it within two digits. Every tenth combo (10,
            // 20 and so on) sets hero.repeatHit.
            if (comboCount > 99) {
                comboCount = 9;
            } else if (comboCount % 10 == 0) {
                hero.repeatHit = true;
            }
        }
    }

    /**
     * Up to four items per level; later calls are ignored. The id also picks the sprite frame.
     */
    public void addItem(int x, int y, int itemId) {
        if (itemCount < 4) {
            items[itemCount].loaded = true;
            items[itemCount].setPosition(x, y);
            itemIds[itemCount] = itemId;
            items[itemCount].setFrameAndMode(itemId, 0);
            itemCount++;
        }
    }

    public Hero getHero() {
        return hero;
    }

    public Rect getHeroRect() {
        // Returns the sprite's own position Rect, so a caller that changes it moves the hero.
        return hero.actor.position;
    }

    public byte getHeroStatus() {
        return hero.phase;
    }

    /**
     * Keys 0 to 3 walk in that direction. Key 4 starts a combo and keys 5 and 6 dash in direction
     * key - 5, both unless the hero is in phase 4. Keys 7 and 8 queue an attack, keys 9 to 12
     * start chain key - 9, and keys 20 to 22 open the battle screen or toggle pause.
     */
    protected void onCommand(int key) {
        try {
            switch (key) {
                case 0:
                case 1:
                case 2:
                case 3:
                    hero.startWalk(key);
                    break;
                case 4:
                    if (hero.phase != 4) {
                        hero.startCombo(0);
                    }
                    break;
                case 5:
                case 6:
                    if (hero.phase != 4) {
                        hero.startDash(key - 5);
                    }
                    break;
                case 7:
                case 8:
                    hero.queuedAttack = true;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    hero.startChain(key - 9, false);
                    break;
                case 20:
                    if (!clearing && !exiting && !paused) {
                        recordStartTime();
                        MM.battle.startBattle(this, 0);
                        GameCanvas.queueScene(MM.battle);
                    } else if (clearing) {
                        phaseTimer = 18;
                    }
                    break;
                case 21:
                    if (!clearing && !exiting && !paused) {
                        recordStartTime();
                        MM.battle.startBattle(this, 1);
                        GameCanvas.queueScene(MM.battle);
                    }
                    break;
                case 22:
                    // Pausing marks a start time and unpausing adds the elapsed time, so
                    // killSeconds also gains the time spent paused.
                    if (paused) {
                        recordEndTime();
                    } else {
                        recordStartTime();
                    }
                    paused = !paused;
                    break;
            }
        } catch (Exception ex) {
            System.out.println("main action excep");
        }
    }

    protected boolean canClose() {
        // Returns true in phases 0, 1 and 2, or in phase 5 while finishing is false.
        if (hero.phase != 0 && hero.phase != 1 && hero.phase != 2 && (hero.phase != 5 || finishing)) {
            return false;
        }
        return true;
    }

    protected boolean isFinished() {
        boolean finished;
        // Returns true only in phases 3, 4 and 13.
        if (hero.phase != 3 && hero.phase != 4 && hero.phase != 13) {
            finished = false;
        } else {
            finished = true;
        }
        return finished;
    }

    protected void onKey(byte key) {
        // In the clear phase, any key after tick 5 ends the level at once. finishLevel clears the
        // clearing flag, so update will not run it again.
        if (clearing && phaseTimer > 5) {
            finishLevel();
        }
    }

    protected void onEnter() {
        // Loading steps 2 to 7 report progress as each image group loads, with a collection pass
        // after each group.
        loader.showLoadingStep(2);
        try {
            smallImages = new Image[3];
            smallImages = GameCanvas.loadBackground(level);
            barImage = Image.createImage("/element/bar.png");
            heroImages = new Image[9];
            loader.showLoadingStep(3);
            for (int i = 0; i < 9; i++) {
                heroImages[i] = Image.createImage("/hero/hero_" + i + ".png");
            }
            System.gc();
            loader.showLoadingStep(4);
            try {
                // Five enemy frames come from the folder for monsterFrame. This inner catch lets
                // the effect, face and missile images still load if this group fails.
                monsterImages = new Image[5];
                for (int i = 0; i < monsterImages.length; i++) {
                    monsterImages[i] = Image.createImage("/enemy/e" + monsterFrame + "/" + "m" + monsterFrame + "_" + i + ".png");
                }
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Main 2268");
            }
            loader.showLoadingStep(5);
            effectImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                effectImages[i] = Image.createImage("/effect/eff_" + i + ".png");
            }
            System.gc();
            loader.showLoadingStep(6);
            faceImages = new Image[2];
            faceImages[0] = Image.createImage("/face/bt.png");
            // The enemy face loads only when monsterFrame is below 11; every monsterFrames entry
            // is 8 or less.
            for (int i = 0; i < 11; i++) {
                if (i == monsterFrame) {
                    faceImages[1] = Image.createImage("/face/bt_" + monsterFrame + ".png");
                    break;
                }
            }
            System.gc();
            missileImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                missileImages[i] = Image.createImage("/missile/missile_" + i + ".png");
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Main 2343");
        }
        loader.showLoadingStep(7);
        // Runs last, because the sprites need every image group loaded above.
        createSprites();
    }

    /**
     * At most four enemies are on screen at once, matching the four entries in effectTicks and
     * spawnPoints. spawnedCount starts at the active count because createSprites builds those
     * first enemies directly. For example, waveSize 12 gives 4 active enemies and 12 to defeat.
     */
    private void setupWaveSize() {
        activeMonsters = waveSize;
        remainingSpawns = waveSize;
        if (activeMonsters > 4) {
            activeMonsters = 4;
        }
        spawnedCount = activeMonsters;
    }

    /**
     * sprites layout is 0 hero, 1 missile, 2 to 5 the item sprites also held in items, then one
     * per active enemy, then each enemy's missile. spriteCount ends at 6 plus twice activeMonsters.
     * This needs the images from onEnter and spawnPoints from start.
     */
    private void createSprites() {
        setupWaveSize();

        try {
            // One effect per enemy slot, each starting hidden.
            effects = new Sprite[activeMonsters];
            effectCount = 0;
            for (int i = 0; i < activeMonsters; i++) {
                effects[i] = new Sprite(effectImages, effectOffsets, 0, 0, 0, 100);
                effects[i].loaded = false;
                effectCount++;
            }
        } catch (Exception ex) {
            System.out.println("loadData...exception....1");
        }

        try {
            sprites = new Sprite[6 + 2 * activeMonsters];
            sprites[0] = new Sprite(heroImages, heroOffsets, 2, 88, 118, 110);
            sprites[1] = new Sprite(missileImages, missileOffsets, 0, 0, 0, 50);
        } catch (Exception ex) {
            System.out.println("loadData...exception...2 s0s");
        }

        // The hero drives sprites[0], and its CombatAction owns the missile sprite sprites[1].
        hero = new Hero(this, sprites[0]);
        hero.listener = new CombatAction(this, sprites[1]);

        // The saved hero stats are applied once the hero exists.
        if (state != null) {
            hero.importState(state);
        }

        Frame[] frames = SpriteLoader.copySpriteRange(GameCanvas.sprites);
        // The item sprites use a copy of the shared frame set whose first four frames are replaced
        // by GameCanvas.sprites 12 to 15.
        for (int i = 12; i < 16; i++) {
            frames[i - 12] = GameCanvas.sprites[i];
        }

        items = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            sprites[2 + i] = new Sprite(frames, 0, 0, 0, 300);
            items[i] = sprites[2 + i];
            itemIds[i] = 0;
        }
        frames = null;
        System.gc();

        spriteCount = 6;

        monsterObjects = new EnemyBehavior[activeMonsters];
        for (int i = 0; i < activeMonsters; i++) {
            // Initial enemy i starts at spawnPoints[i], so each of the four points gets one enemy.
            sprites[spriteCount] = new Sprite(monsterFrame, monsterImages, frameTable,
                    spawnPoints[i][0], spawnPoints[i][1], 100);
            try {
                monsterObjects[i] = new EnemyBehavior(this, sprites[spriteCount], monsterFrame, i);
            } catch (Exception ex) {
                System.out.println("new MONSTER...excepton");
            }
            spriteCount++;
        }
        for (int i = 0; i < activeMonsters; i++) {
            sprites[spriteCount] = new Sprite(missileImages, missileOffsets, 0, 0, 0, 50);
            // Each enemy's missile sprite follows all enemy sprites, and its CombatAction is
            // created here.
            monsterObjects[i].listener = new CombatAction(this, sprites[spriteCount++]);
        }
    }

    /**
     * Drops every static image set, running a collection after each, and then releases the
     * sprites. onEnter must reload the images before another level.
     */
    protected void onExit() {
        try {
            if (smallImages != null) {
                for (int i = 0; i < smallImages.length; i++) {
                    if (smallImages[i] != null) {
                        smallImages[i] = null;
                    }
                }
                smallImages = null;
            }
            System.gc();

            if (heroImages != null) {
                for (int i = 0; i < 9; i++) {
                    if (heroImages[i] != null) {
                        heroImages[i] = null;
                    }
                }
                heroImages = null;
            }
            System.gc();

            if (monsterImages != null) {
                for (int i = 0; i < monsterImages.length; i++) {
                    if (monsterImages[i] != null) {
                        monsterImages[i] = null;
                    }
                }
                monsterImages = null;
            }
            System.gc();

            if (effectImages != null) {
                for (int i = 0; i < 2; i++) {
                    if (effectImages[i] != null) {
                        effectImages[i] = null;
                    }
                }
                effectImages = null;
            }
            System.gc();

            if (missileImages != null) {
                for (int i = 0; i < 6; i++) {
                    if (missileImages[i] != null) {
                        missileImages[i] = null;
                    }
                }
                missileImages = null;
            }
            System.gc();

            if (faceImages != null) {
                for (int i = 0; i < faceImages.length; i++) {
                    if (faceImages[i] != null) {
                        faceImages[i] = null;
                    }
                }
                faceImages = null;
            }
            System.gc();

            // The next setLevelIndex or start builds a fresh viewRect.
            viewRect = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("release ..exception");
        }

        releaseSprites();
    }

    /**
     * Each sprite group is released inside its own try, so a failure in one still lets the rest be
     * released.
     */
    private void releaseSprites() {
        try {
            if (effects != null) {
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null) {
                        effects[i] = null;
                    }
                }
                effects = null;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("ani_ns null exception");
        }

        try {
            if (sprites != null) {
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != null) {
                        sprites[i] = null;
                    }
                }
                sprites = null;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("ani release exception");
        }

        try {
            if (items != null) {
                for (int i = 0; i < 4; i++) {
                    if (items[i] != null) {
                        items[i] = null;
                    }
                }
                items = null;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("ani_item exception");
        }

        for (int i = 0; i < activeMonsters; i++) {
            if (monsterObjects[i].listener != null) {
                monsterObjects[i].listener = null;
            }
            if (monsterObjects[i] != null) {
                monsterObjects[i] = null;
            }
        }
        if (monsterObjects != null) {
            monsterObjects = null;
        }
        System.gc();

        if (hero.listener != null) {
            hero.listener = null;
        }
        System.gc();
    }

    protected void reset() {
    }
}
