import java.lang.reflect.Field;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host, presses its keys as the
 * host does and waits, with a time limit, for the game to reach a state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    static synchronized GameCanvas canvas() throws Exception {
        if (MM.splash == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MM"});
        }
        waitUntil(() -> scene() != null);
        return GameCanvas.getInstance(null);
    }

    static BaseScreen scene() throws Exception {
        return (BaseScreen) get(GameCanvas.class, null, "currentScene");
    }

    /** Waits for a scene, and for the end of the frame that brought it, as a player would. */
    static void waitFor(BaseScreen wanted) throws Exception {
        waitUntil(() -> scene() == wanted);
        Object frame = get(GameCanvas.class, canvas(), "lastTime");
        waitUntil(() -> !frame.equals(get(GameCanvas.class, canvas(), "lastTime")));
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there in time");
            Thread.sleep(20);
        }
    }

    /** Presses a key as MicroEmulator sends it, once the last one is taken, and waits until it is. */
    static void press(int key) throws Exception {
        GameCanvas canvas = canvas();
        Condition taken = () -> !(Boolean) get(GameCanvas.class, null, "keyPending")
                && (Byte) get(KeySequenceDecoder.class, canvas.inputHandler, "pendingKey") == -1;
        waitUntil(taken);
        canvas.keyPressed(key);
        waitUntil(taken);
    }

    /** Picks a title menu option with right and confirms it with select. */
    static void choose(int option) throws Exception {
        waitFor(MM.title);
        waitUntil(() -> state(MM.title) == 0);
        while (menu(MM.title, "menu").getIndex() != option)
            press(RIGHT);
        press(SELECT);
    }

    /** Starts a new game from the title menu and waits until level 0 is on the screen. */
    static LevelScene newGame() throws Exception {
        choose(0);
        waitUntil(() -> scene() == MM.game && MM.game.visible);
        return MM.game;
    }

    /** Leaves a level for the title through the in-game menu's last row. */
    static void toTitle() throws Exception {
        if (scene() != MM.battle)
            press(SOFT_LEFT);
        waitFor(MM.battle);
        press(UP);
        press(SELECT);
        waitFor(MM.title);
    }

    static EnemyBehavior[] enemies(LevelScene level) throws Exception {
        return (EnemyBehavior[]) get(LevelScene.class, level, "monsterObjects");
    }

    static byte state(BaseScreen screen) throws Exception {
        return (Byte) get(screen.getClass(), screen, "state");
    }

    static Selector menu(Object screen, String name) throws Exception {
        return (Selector) get(screen.getClass(), screen, name);
    }

    /** Stops every enemy of the level, so that none walks or shoots while a job is tried. */
    static EnemyBehavior[] calm(LevelScene level) throws Exception {
        EnemyBehavior[] enemies = enemies(level);
        for (EnemyBehavior enemy : enemies)
            enemy.actor.loaded = false;
        return enemies;
    }

    /** Keeps every enemy in line with the hero, where kind 6 shoots, until the condition holds. */
    static void lineUp(LevelScene level, Condition until) throws Exception {
        EnemyBehavior[] enemies = enemies(level);
        waitUntil(() -> {
            for (EnemyBehavior enemy : enemies)
                enemy.actor.setY(level.hero.actor.position.y);
            return until.holds();
        });
    }

    /** Starts a new game whose enemies stand still, for a job of the hero alone. */
    static LevelScene calmGame() throws Exception {
        LevelScene level = newGame();
        calm(level);
        return level;
    }

    /** Stops an enemy where it stands, in its resting frame, until it is let go again. */
    static void freeze(EnemyBehavior enemy, int x, int y) {
        enemy.actor.loaded = false;
        enemy.actor.setFrameAndMode(0, 0);
        enemy.actor.setPosition(x, y);
    }

    /** Kills a frozen enemy with one blow of 5, as in fight, and lets it fall. */
    static void strike(LevelScene level, EnemyBehavior enemy) throws Exception {
        // A blow starts only from rest, once a blow taken has pushed the hero back.
        waitUntil(() -> level.hero.phase == 0 && !level.hero.attacking);
        level.hero.actor.setPosition(88, 140);
        // A hit taken turns the hero toward its attacker; the blow goes the way it faces.
        level.hero.facing = 0;
        freeze(enemy, 98, 140);
        enemy.hp[0] = 1;
        press('5');
        waitUntil(() -> enemy.hp[0] < 1);
        enemy.actor.loaded = true;
    }

    /** Kills the last enemy of a level with one blow and waits until the next level is on the screen. */
    static void clearLevel(LevelScene level) throws Exception {
        int next = level.level + 1;
        Hero last = level.hero;
        set(LevelScene.class, level, "remainingSpawns", 1);
        set(LevelScene.class, level, "spawnedCount", 8);
        strike(level, calm(level)[0]);
        waitUntil(() -> (Boolean) get(LevelScene.class, level, "clearing"));
        waitUntil(() -> scene() == MM.battle && state(MM.battle) == 5);
        waitUntil(() -> scene() == MM.game && level.visible && level.level == next && level.hero != last);
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
