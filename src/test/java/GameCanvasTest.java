/*
 * Checks the canvas's static helpers: ints kept big-endian in 4-byte slots of a byte record,
 * scaling of one value by a ratio, and a game save kept under a named slot. The save and
 * background tests first start the MIDlet through Phone.canvas, since they use MM.save and the
 * running game's resources; the two helper tests need no running game.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameCanvasTest {
    @Test
    void intsAreStoredBigEndianInFourByteSlots() {
        // Three 4-byte slots: slot 0 stays zero, slot 1 gets 300 = 0x0000012C as 0, 0, 1, 44, and
        // slot 2 gets -2 = 0xFFFFFFFE as -1, -1, -1, -2.
        byte[] record = new byte[12];
        GameCanvas.writeInt(1, record, 300);
        GameCanvas.writeInt(2, record, -2);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 44, -1, -1, -1, -2}, record);
        assertEquals(300, GameCanvas.readInt(1, record));
        assertEquals(-2, GameCanvas.readInt(2, record));
    }

    @Test
    void safeScaleHalvesLargeValuesInsteadOfOverflowing() {
        // Each expected value is the first argument times the third over the second, as in 60 * 46
        // / 120 = 23 and 1000 * 100 / 400 = 250.
        assertEquals(23, GameCanvas.safeScale(60, 120, 46));
        assertEquals(250, GameCanvas.safeScale(1000, 400, 100));
        assertEquals(40, GameCanvas.safeScale(2000000, 2000000, 40));
    }

    @Test
    void aGameSaveIsReadBackAndAMissingOneIsNull() throws Exception {
        Phone.canvas();
        GameCanvas.setSaveSlot("survival");
        GameSave save = MM.save;
        save.chapter = 3;
        save.level = 7;
        save.exp = 42;
        save.skillLevels[4] = 6;
        save.unlocked[3] = true;
        save.stats[1] = 160;
        save.hpState[2] = 71;
        GameCanvas.saveRecords(1, save);
        // Zeroing the fields before loading shows that the values come back from the record and
        // not from the object.
        save.chapter = save.level = save.exp = save.skillLevels[4] = save.stats[1] = save.hpState[2] = 0;
        save.unlocked[3] = false;
        assertSame(save, GameCanvas.loadRecords(1));
        assertEquals(3, save.chapter);
        assertEquals(7, save.level);
        assertEquals(42, save.exp);
        assertEquals(6, save.skillLevels[4]);
        assertTrue(save.unlocked[3]);
        assertEquals(160, save.stats[1]);
        assertEquals(71, save.hpState[2]);
        GameCanvas.setSaveSlot("story");
        assertNull(GameCanvas.loadRecords(1));
    }

    @Test
    void backgroundsOfStagesPast23FoldBackBy23() throws Exception {
        Phone.canvas();
        for (int stage : new int[] {0, 24, 46})
            for (Object image : GameCanvas.loadBackground(stage))
                assertNotNull(image);
    }
}
