/*
 * Checks how keys, given as folded codes or as digit characters, decode to action numbers alone,
 * in pairs and in triples, and how a pause starts a new sequence.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeySequenceDecoderTest {
    /** Feeds keys as folded key codes, quickly one after the other, and takes what they decode to. */
    private static byte decode(int... keys) {
        KeySequenceDecoder decoder = new KeySequenceDecoder();
        // The keys are added with no pause between them, so they fall in one sequence; takePending
        // gives -1 when nothing decoded, as for '9'.
        for (int key : keys)
            decoder.addKey((byte) key);
        return decoder.takePending();
    }

    @Test
    void singleKeysDecodeToTheirActions() {
        assertEquals(0, decode(1));
        assertEquals(3, decode('8'));
        assertEquals(1, decode('4'));
        assertEquals(2, decode(4));
        assertEquals(4, decode('5'));
        assertEquals(20, decode(6));
        assertEquals(22, decode(7));
        assertEquals(21, decode('0'));
        assertEquals(-1, decode('9'));
    }

    @Test
    void pairsAndTriplesDecodeToDashesAttacksAndSkills() {
        assertEquals(6, decode(3, 3));
        assertEquals(5, decode('6', 4));
        assertEquals(4, decode(3, 5));
        assertEquals(8, decode(3, 3, 5));
        assertEquals(7, decode(4, 4, '5'));
        assertEquals(9, decode('3', '1'));
        assertEquals(10, decode('3', '7'));
        assertEquals(11, decode('3', '3'));
        assertEquals(12, decode('3', '9'));
    }

    @Test
    void aKeyAfterMoreThan300MillisecondsStartsANewSequence() {
        KeySequenceDecoder decoder = new KeySequenceDecoder();
        decoder.addKey((byte) 3);
        assertEquals(1, decoder.takePending());
        // Moving lastTime 301 ms back makes the second 3 start a new sequence, so it gives 1 alone
        // rather than the 6 of the pair 3, 3; once that is taken, nothing is pending.
        decoder.lastTime -= 301;
        decoder.addKey((byte) 3);
        assertEquals(1, decoder.takePending());
        assertEquals(-1, decoder.takePending());
    }
}
