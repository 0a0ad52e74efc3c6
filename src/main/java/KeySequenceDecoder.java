/**
 * Turns key presses into command codes, joining presses at most 300 ms apart into two- or
 * three-key sequences. addKey remaps some digit key codes, records the press time and calls
 * decodeSequence, which either consumes the buffered keys or keeps them as a prefix for a longer
 * sequence. The result waits in pendingKey until takePending returns and clears it; elapsedMillis
 * is static, so every instance shares it.
 */
public class KeySequenceDecoder {
    // Buffer of recently pressed (mapped) keys
    private byte[] recentKeys;
    // Number of keys in the buffer
    private byte keyCount;
    // Decoded key waiting to be taken (-1 = none)
    private byte pendingKey;
    // Time of the last key press
    public long lastTime;
    // Time between the last two key presses
    public static long elapsedMillis;
    // Time of the last key press plus 300 ms
    public long deadline;

    public boolean enabled;

    public KeySequenceDecoder() {
        this.enabled = true;
        this.recentKeys = new byte[6];
        this.keyCount = 0;
        this.pendingKey = -1;
        this.lastTime = System.currentTimeMillis();
        KeySequenceDecoder.elapsedMillis = 0L;
    }

    private void decodeSequence() {
        // A gap over 300 ms keeps only the newest key: with two buffered keys, dropKeys(1) moves
        // the second into slot 0.
        if (KeySequenceDecoder.elapsedMillis > 300L && this.keyCount > 1) {
            this.dropKeys((byte)(this.keyCount - 1));
        }
        if (KeySequenceDecoder.elapsedMillis <= 300L && this.keyCount == 3) {
            // Only reachable when the two-key branch kept a prefix, e.g. mapped 3, 3 then 5 gives
            // 8; the buffer is emptied whether or not the triple matched.
            if (this.recentKeys[0] == 3 && this.recentKeys[1] == 3 && this.recentKeys[2] == 5) {
                this.pendingKey = 8;
            } else if (this.recentKeys[0] == 4 && this.recentKeys[1] == 4 && this.recentKeys[2] == 5) {
                this.pendingKey = 7;
            }
            this.setPending(this.pendingKey);
            this.dropKeys(this.keyCount);
        } else if (KeySequenceDecoder.elapsedMillis <= 300L && this.keyCount == 2) {
            // Pairs 3,3 and 4,4 stay buffered so a third key can extend them, while 3,5 and 4,5
            // are cleared; when nothing matches, pendingKey keeps its previous value.
            if (this.recentKeys[0] == 3) {
                if (this.recentKeys[1] == 3) {
                    this.pendingKey = 6;
                } else if (this.recentKeys[1] == 5) {
                    this.pendingKey = 4;
                    this.dropKeys(this.keyCount);
                }
            } else if (this.recentKeys[0] == 4) {
                if (this.recentKeys[1] == 4) {
                    this.pendingKey = 5;
                } else if (this.recentKeys[1] == 5) {
                    this.pendingKey = 4;
                    this.dropKeys(this.keyCount);
                }
            } else if (this.recentKeys[0] == 51) {
                // These raw codes (MIDP digit keys 3, 1, 7 and 9) pass through mapKey unchanged.
                switch (this.recentKeys[1]) {
                    case 49: this.pendingKey = 9; break;
                    case 51: this.pendingKey = 11; break;
                    case 55: this.pendingKey = 10; break;
                    case 57: this.pendingKey = 12; break;
                }
            }
            this.setPending(this.pendingKey);
        } else if (this.keyCount == 1) {
            switch (this.recentKeys[0]) {
                // Cases that decrement keyCount consume the key at once; mapped 3 and 4, and any
                // other code such as 51, stay buffered as a possible prefix.
                case 1: this.pendingKey = 0; --this.keyCount; break;
                case 2: this.pendingKey = 3; --this.keyCount; break;
                case 3: this.pendingKey = 1; break;
                case 4: this.pendingKey = 2; break;
                case 5: this.pendingKey = 4; --this.keyCount; break;
                case 6: this.pendingKey = 20; --this.keyCount; break;
                case 7: this.pendingKey = 22; --this.keyCount; break;
                case 48: this.pendingKey = 21; --this.keyCount; break;
            }
            this.setPending(this.pendingKey);
        }
    }

    public void addKey(final byte key) {
        this.recentKeys[this.keyCount++] = this.mapKey(key);
        final long previous = this.lastTime;
        this.lastTime = System.currentTimeMillis();
        KeySequenceDecoder.elapsedMillis = this.lastTime - previous;
        this.deadline = this.lastTime + 300L;
        this.decodeSequence();
    }

    private void dropKeys(final byte n) {
        System.arraycopy(this.recentKeys, n, this.recentKeys, 0, n);
        this.keyCount -= n;
    }

    private byte mapKey(final byte key) {
        // MIDP digit codes 2, 8, 4, 6 and 5 become 1, 2, 3, 4 and 5.
        switch (key) {
            case 50: return 1;
            case 52: return 3;
            case 53: return 5;
            case 54: return 4;
            case 56: return 2;
            default:  return key;
        }
    }

    private void setPending(final byte key) {
        this.pendingKey = key;
    }

    public byte takePending() {
        if (this.pendingKey == -1) {
            return -1;
        }
        final byte pendingKey = this.pendingKey;
        this.pendingKey = -1;
        return pendingKey;
    }
}
