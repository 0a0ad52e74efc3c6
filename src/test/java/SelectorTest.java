/*
 * Checks Selector.navigate, whose arguments are start index, item count and mode (0 by default, up
 * and down; 1, left and right): a move returns 1 and wraps, an off-axis key returns -3, codes 5,
 * '5' and 6 give -1, and 7 gives -2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelectorTest {
    private static void move(Selector selector, int code, int result, int index) {
        assertEquals(result, selector.navigate((byte) code));
        assertEquals(index, selector.getIndex());
    }

    @Test
    void upAndDownModeWrapsAroundAndIgnoresLeftAndRight() {
        Selector selector = new Selector(0, 4);
        // Up from index 0 of 4 wraps to 3, and down from 3 wraps back to 0.
        move(selector, 1, 1, 3);
        move(selector, '8', 1, 0);
        move(selector, '2', 1, 3);
        move(selector, 2, 1, 0);
        move(selector, 4, -3, 0);
        move(selector, '6', -3, 0);
    }

    @Test
    void leftAndRightModeWrapsAroundAndIgnoresUpAndDown() {
        Selector selector = new Selector(4, 5, 1);
        move(selector, 4, 1, 0);
        move(selector, 3, 1, 4);
        move(selector, '4', 1, 3);
        move(selector, '6', 1, 4);
        move(selector, 1, -3, 4);
        move(selector, '8', -3, 4);
    }

    @Test
    void selectAndBackCodesAnswerInBothModesWithoutMoving() {
        for (int mode = 0; mode < 2; mode++) {
            Selector selector = new Selector(2, 3, mode);
            move(selector, 5, -1, 2);
            move(selector, '5', -1, 2);
            move(selector, 6, -1, 2);
            move(selector, 7, -2, 2);
        }
    }
}
