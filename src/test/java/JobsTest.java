import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    @Order(1)
    void startSplashGivesWayToTitleOnKey() throws Exception {
        Phone.canvas();
        assertSame(MM.dialog, Phone.scene());
        Phone.waitUntil(() -> (Byte) Phone.get(SplashScreen.class, MM.dialog, "state") == 1);
        // The splash alone lasts about 21 frames of 125 ms; two keys skip it within a few frames.
        Phone.press(SELECT);
        Phone.press(SELECT);
        long pressed = System.currentTimeMillis();
        Phone.waitFor(MM.stage);
        assertTrue(System.currentTimeMillis() - pressed < 1500);
    }
}
