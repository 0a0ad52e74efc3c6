import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, through the running MIDlet, in a fixed order; each one after the
 * start begins and ends on the title menu, and exit comes last.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /** A job that ends in a level or its menus leaves it for the title, as the next one starts there. */
    @AfterEach
    void backToTheTitle() throws Exception {
        if (Phone.scene() == MM.game || Phone.scene() == MM.battle)
            Phone.toTitle();
    }

    @Test
    @Order(1)
    void startSplashGivesWayToTitleOnKey() throws Exception {
        Phone.canvas();
        assertSame(MM.splash, Phone.scene());
        Phone.waitUntil(() -> Phone.state(MM.splash) == 1);
        // The splash alone lasts about 21 frames of 125 ms; two keys skip it within a few frames.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        long pressed = System.currentTimeMillis();
        Phone.waitFor(MM.title);
        assertTrue(System.currentTimeMillis() - pressed < 1500);
    }

    /** Runs right after the start, so that the tune it finds is the one the splash started. */
    @Test
    @Order(2)
    void musicPlaysAfterTheSplashAndStopsWhenSoundGoesOff() throws Exception {
        Player player = (Player) Phone.get(MusicPlayer.class, MusicPlayer.getInstance(), "player");
        Sequencer tune = (Sequencer) Phone.get(player.getClass(), player, "sequencer");
        Phone.waitUntil(tune::isRunning);
        GameCanvas.setSoundPlaying(false);
        assertFalse(tune.isRunning());
        GameCanvas.setSoundPlaying(true);
        assertTrue(tune.isRunning());
    }

    @Test
    @Order(3)
    void titleMenuCyclesItsFiveOptions() throws Exception {
        Phone.waitUntil(() -> Phone.state(MM.title) == 0);
        Selector menu = Phone.menu(MM.title, "menu");
        int first = menu.getIndex();
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals((first + i) % 5, menu.getIndex());
        }
        Phone.press(Phone.LEFT);
        assertEquals((first + 4) % 5, menu.getIndex());
    }

    @Test
    @Order(4)
    void helpHasSevenPagesThatFlipAndGoesBack() throws Exception {
        Phone.choose(1);
        Selector pages = Phone.menu(MM.menu, "selector");
        assertEquals(0, pages.getIndex());
        for (int page = 1; page <= 7; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(page % 7, pages.getIndex());
        }
        Phone.press(Phone.LEFT);
        assertEquals(6, pages.getIndex());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state(MM.title));
    }

    @Test
    @Order(5)
    void settingsSoundOffIsSavedAndRestoredAtTheNextStart() throws Exception {
        Phone.choose(2);
        Phone.press(Phone.RIGHT);
        assertFalse(BaseScreen.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        // A new start has sound on until the canvas reads the option record.
        BaseScreen.soundOn = true;
        GameCanvas.loadRecords(0);
        assertFalse(BaseScreen.soundOn);
        Phone.choose(2);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    @Order(6)
    void aboutPageShowsAndGoesBack() throws Exception {
        Phone.choose(3);
        assertEquals(3, Phone.state(MM.title));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state(MM.title));
    }

    @Test
    @Order(7)
    void newGameLoadsLevelZeroWithTheHeroAndFourEnemies() throws Exception {
        LevelScene level = Phone.newGame();
        assertEquals(7, Phone.get(GameCanvas.class, null, "loadingStep"));
        assertEquals(0, level.level);
        assertTrue(level.hero.actor.loaded);
        EnemyBehavior[] enemies = Phone.enemies(level);
        assertEquals(4, enemies.length);
        for (EnemyBehavior enemy : enemies)
            assertTrue(enemy.actor.loaded);
    }

    @Test
    @Order(8)
    void moveWalksTheHeroUpToTheEdgeOfTheField() throws Exception {
        LevelScene level = Phone.calmGame();
        Rect at = level.hero.actor.position;
        Phone.press(Phone.LEFT);
        Phone.waitUntil(() -> level.hero.phase == 0 && at.x == at.width / 2);
        Phone.press('8');
        Phone.waitUntil(() -> level.hero.phase == 0 && at.y > 200);
        assertTrue(at.y < 208);
    }

    @Test
    @Order(9)
    void fightKillsAnEnemyForExpThatLevelsTheHeroUp() throws Exception {
        LevelScene level = Phone.newGame();
        Hero hero = level.hero;
        hero.exp = hero.expToNext - 10;
        Phone.strike(level, Phone.calm(level)[0]);
        assertTrue(level.hitFlag);
        Phone.waitUntil(() -> hero.level == 2);
        assertTrue(hero.unlocked[1]);
        assertEquals(3, hero.points);
        assertEquals(-1, level.lastHitIndex);
        // A dropped item is picked up where the hero stands.
        hero.hp[1] = 0;
        level.addItem(hero.actor.position.x, hero.actor.position.y + 10, 1);
        Phone.waitUntil(() -> hero.hp[1] == hero.maxHp[1]);
    }

    @Test
    @Order(10)
    void skillsAreChainedByThreeAndPaidInHpAndMp() throws Exception {
        LevelScene level = Phone.newGame();
        Hero hero = level.hero;
        EnemyBehavior[] enemies = Phone.calm(level);
        for (int i = 1; i < 5; i++)
            hero.unlocked[i] = true;
        hero.actor.setPosition(40, 140);
        Phone.freeze(enemies[0], 110, 140);
        Phone.press('3');
        Phone.press('7');
        Phone.waitUntil(() -> hero.phase == 7);
        assertEquals(120 - 12, hero.hp[0]);
        assertEquals(100 - 30, hero.hp[1]);
        // Skill 2's missile flies into the enemy in its way.
        Phone.waitUntil(() -> enemies[0].hp[0] < enemies[0].maxHp[0]);
        Phone.waitUntil(() -> hero.phase == 0 && !hero.listener.isActive());
        // Let go, far below the hero's line: none shoots, and none is still knocked back.
        for (int i = 0; i < 4; i++) {
            enemies[i].actor.setPosition(20 + 40 * i, 200);
            enemies[i].actor.loaded = true;
        }
        Phone.waitUntil(() -> !enemies[0].hurt && enemies[0].phase < 3);
        int left = (Integer) Phone.get(LevelScene.class, level, "remainingSpawns");
        Phone.press('3');
        Phone.press('9');
        Phone.waitUntil(() -> hero.phase == 9);
        assertEquals(100 - 30 - 60, hero.hp[1]);
        // Skill 4 drops an effect on every enemy, and each one falls.
        Phone.waitUntil(() -> (Integer) Phone.get(LevelScene.class, level, "remainingSpawns") == left - 4);
    }

    @Test
    @Order(11)
    void enemiesHitTheHeroWithMissilesAndBlows() throws Exception {
        LevelScene level = Phone.newGame();
        // A new enemy away from the edges and far from the hero walks its steps, then picks again.
        Sprite body = new Sprite(0, (Image[]) Phone.get(LevelScene.class, level, "monsterImages"),
                (byte[]) Phone.get(LevelScene.class, level, "frameTable"), 30, 200, 0);
        EnemyBehavior walker = new EnemyBehavior(level, body, 0, 0);
        for (int i = 0; i < 7; i++)
            walker.updateFrame();
        assertEquals(0, walker.phase);
        assertEquals(200 - 6 * 4, body.position.y);
        int full = level.hero.hp[0];
        Phone.lineUp(level, () -> level.hero.hp[0] < full);
        // The missiles still in flight pass above a hero moved off their line, and end.
        level.hero.actor.setY(200);
        for (EnemyBehavior enemy : Phone.calm(level))
            Phone.waitUntil(() -> !enemy.listener.isActive());
        // Level 1's enemies of kind 5, kept in its line, walk up to the hero at its start spot and strike.
        Phone.clearLevel(level);
        int before = level.hero.hp[0];
        Phone.lineUp(level, () -> level.hero.hp[0] < before);
    }

    @Test
    @Order(12)
    void pauseStopsTheLevelAndResumesIt() throws Exception {
        LevelScene level = Phone.calmGame();
        Rect at = level.hero.actor.position;
        at.x = 150;
        Phone.press(Phone.LEFT);
        // Left waits 300 ms for a second left (a dash) before another key counts alone.
        Thread.sleep(400);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(level.paused);
        int x = at.x;
        Thread.sleep(500);
        assertEquals(x, at.x);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> at.x < x);
    }

    @Test
    @Order(13)
    void inGameMenuOffersHelpSettingsContinueAndExit() throws Exception {
        Phone.calmGame();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(MM.battle);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(7, Phone.state(MM.battle));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.menu(MM.menu, "selector").getIndex());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(MM.battle);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(8, Phone.state(MM.battle));
        Phone.press(Phone.RIGHT);
        assertFalse(BaseScreen.soundOn);
        Phone.press(Phone.LEFT);
        assertTrue(BaseScreen.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(MM.battle);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor(MM.game);
        Phone.toTitle();
    }

    @Test
    @Order(14)
    void characterMenuSpendsPointsAndUpgradesSkills() throws Exception {
        LevelScene level = Phone.calmGame();
        Hero hero = level.hero;
        hero.points = 1;
        hero.skillPoints = 1;
        hero.unlocked[1] = true;
        Phone.press('0');
        Phone.waitFor(MM.battle);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(120 + 12, hero.maxHp[0]);
        assertEquals(0, hero.points);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.state(MM.battle));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The detail page plays the skill on a stand-in hero.
        Phone.waitUntil(() -> ((Hero) Phone.get(BattleScreen.class, MM.battle, "previewHero")).phase == 6);
        Phone.press(Phone.SELECT);
        assertEquals(2, hero.skillLevels[1]);
        assertEquals(0, hero.skillPoints);
        // Skill 4's demo plays without the rise, and leaves the stand-in hero where it started.
        hero.unlocked[4] = true;
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Hero stand = (Hero) Phone.get(BattleScreen.class, MM.battle, "previewHero");
        int y = (Short) Phone.get(BattleScreen.class, MM.battle, "panelY") + 55;
        Phone.waitUntil(() -> stand.phase == 9);
        Phone.waitUntil(() -> stand.phase == 0);
        assertEquals(y, stand.actor.position.y);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor(MM.game);
    }

    @Test
    @Order(15)
    void levelClearSavesAndGoesOnToTheNextLevel() throws Exception {
        LevelScene level = Phone.newGame();
        level.hero.exp = level.hero.expToNext - 10;
        Phone.clearLevel(level);
        assertEquals(2, level.hero.level);
        GameCanvas.setSaveSlot("survival");
        assertEquals(1, GameCanvas.loadRecords(1).chapter);
    }

    @Test
    @Order(16)
    void gameOverSavesAndAnyKeyGoesBackToTheTitle() throws Exception {
        LevelScene level = Phone.newGame();
        level.hero.hp[0] = 1;
        int gold = (Integer) Phone.get(LevelScene.class, level, "gold");
        Phone.lineUp(level, () -> level.hero.hp[0] <= 0);
        Phone.waitUntil(() -> Phone.scene() == MM.battle && Phone.state(MM.battle) == 4);
        GameSave saved = GameCanvas.loadRecords(1);
        assertEquals(0, saved.chapter);
        // Gold rises on each of the 21 updates of the exit phase, and is saved with the rest.
        assertEquals(gold + 21, saved.gold);
        Phone.press(Phone.SELECT);
        Phone.waitFor(MM.title);
    }

    @Test
    @Order(18)
    void hidingTheScreenOpensTheInGameMenuAndStopsTheMusic() throws Exception {
        Player player = (Player) Phone.get(MusicPlayer.class, MusicPlayer.getInstance(), "player");
        Sequencer tune = (Sequencer) Phone.get(player.getClass(), player, "sequencer");
        Phone.calmGame();
        Phone.canvas().hideNotify();
        assertSame(MM.battle, Phone.scene());
        assertFalse(tune.isRunning());
        Phone.canvas().showNotify();
        assertTrue(tune.isRunning());
    }

    @Test
    @Order(99)
    void exitDestroysTheMidlet() throws Exception {
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        Phone.choose(4);
        Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MM));
    }
}
