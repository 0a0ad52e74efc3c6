import java.lang.reflect.Field;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host, presses its keys as the
 * host does and waits, with a time limit, for the game to reach a state.
 */
final class Phone {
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

    /** Presses a key as MicroEmulator sends it, and waits until a single-key scene has taken it. */
    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        waitUntil(() -> !(Boolean) get(GameCanvas.class, null, "keyPending"));
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
