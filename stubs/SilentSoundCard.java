/*
 * Provides one mixer whose output lines accept any write, count its whole frames and sleep until
 * those frames would have played at the format's frame rate, then drop the bytes.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: one mixer whose output line takes the
 * sound that Java's MIDI synthesizer writes and discards it, at the pace a real card plays it.
 * It is on the classpath of the tests and of the README's start command, never in the game.
 */
public class SilentSoundCard extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "stubs", "Discards all sound", "1") { };
    private static final Mixer CARD = new Card();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO)
            throw new IllegalArgumentException("not this card's mixer: " + info);
        return CARD;
    }

    /** The card's one mixer: any number of output lines, and nothing else. */
    static class Card extends Part implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {new Line.Info(SourceDataLine.class)}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public boolean isLineSupported(Line.Info info) { return SourceDataLine.class.isAssignableFrom(info.getLineClass()); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("no such line: " + info);
            return new Output();
        }
    }

    /** An output line: each write waits until its frames would have been played, then drops them. */
    static class Output extends Part implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize;
        private boolean running;
        private long frames;
        private long startFrames;
        private long startNanos;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
            open = true;
        }

        public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
        public void open() { open(format); }
        public Line.Info getLineInfo() { return new Line.Info(SourceDataLine.class); }

        public synchronized void start() {
            running = true;
            startFrames = frames;
            startNanos = System.nanoTime();
        }

        public synchronized void stop() { running = false; }

        public int write(byte[] data, int offset, int length) {
            int written = length - length % format.getFrameSize();
            long wait;
            synchronized (this) {
                frames += written / format.getFrameSize();
                wait = startNanos + (long) ((frames - startFrames) * 1e9 / format.getFrameRate()) - System.nanoTime();
            }
            try {
                if (wait > 0)
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return written;
        }

        /**
         * drain and flush return at once; a real line's drain blocks until its buffered data has
         * played, but here nothing is buffered because write has already waited.
         */
        public void drain() { }
        public void flush() { }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * available always reports the whole buffer, unlike a real line, which reports only its
         * free space, so the wait happens inside write.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }

    /** What a mixer and a line share: open or closed, and no controls. */
    abstract static class Part implements Line {
        boolean open;

        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped, so open, start and stop send no line events, unlike a real line.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
