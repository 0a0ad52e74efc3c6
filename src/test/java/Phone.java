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
        if (MM.dialog == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MM"});
        }
        waitUntil(() -> scene() != null);
        return GameCanvas.getInstance(null);
    }

    static BaseScreen scene() throws Exception {
        return (BaseScreen) get(GameCanvas.class, null, "currentScene");
    }

    static void waitFor(BaseScreen wanted) throws Exception {
        waitUntil(() -> scene() == wanted);
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there in time");
            Thread.sleep(20);
        }
    }

    /** Presses a key as MicroEmulator sends it, and waits until the scene has taken it. */
    static void press(int key) throws Exception {
        GameCanvas canvas = canvas();
        canvas.keyPressed(key);
        waitUntil(() -> !(Boolean) get(GameCanvas.class, null, "keyPending")
                && (Byte) get(KeySequenceDecoder.class, canvas.inputHandler, "pendingKey") == -1);
    }

    /** Picks a title menu option with right and confirms it with select. */
    static void choose(int option) throws Exception {
        waitFor(MM.stage);
        waitUntil(() -> (Byte) get(TitleScreen.class, MM.stage, "state") == 0);
        while (((Selector) get(TitleScreen.class, MM.stage, "menu")).getIndex() != option)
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
        press(SOFT_LEFT);
        waitFor(MM.shop);
        press(UP);
        press(SELECT);
        waitFor(MM.stage);
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
