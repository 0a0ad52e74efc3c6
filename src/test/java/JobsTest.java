import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One test a job of the game, through the running MIDlet, in the order a player meets them; each
 * starts and ends on the title menu.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    @Test
    @Order(1)
    void startSplashGivesWayToTitleOnKey() throws Exception {
        Phone.canvas();
        assertSame(MM.dialog, Phone.scene());
        Phone.waitUntil(() -> (Byte) Phone.get(SplashScreen.class, MM.dialog, "state") == 1);
        // The splash alone lasts about 21 frames of 125 ms; two keys skip it within a few frames.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        long pressed = System.currentTimeMillis();
        Phone.waitFor(MM.stage);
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
    @Order(4)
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
    @Order(11)
    void enemiesOfKindSixHitTheHeroWithMissiles() throws Exception {
        LevelScene level = Phone.newGame();
        EnemyBehavior[] enemies = (EnemyBehavior[]) Phone.get(LevelScene.class, level, "monsterObjects");
        int full = level.hero.hp[0];
        // Kind 6 shoots from where it stands in line with the hero.
        Phone.waitUntil(() -> {
            for (EnemyBehavior enemy : enemies)
                enemy.actor.setY(level.hero.actor.position.y);
            return level.hero.hp[0] < full;
        });
        Phone.toTitle();
    }
}
