/*
 * Plays the MIDI resource /1.mid through one shared Player, created when getInstance is first
 * called. play loops it without end and stop halts it. Every failure, including a player that was
 * never created, is caught and only printed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private Player player;
    private InputStream midiStream;
    private static MusicPlayer instance;

    private MusicPlayer() {
        loadMidi();
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    private void loadMidi() {
        try {
            midiStream = getClass().getResourceAsStream("/1.mid");
            player = Manager.createPlayer(midiStream, "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            // A loop count of -1 repeats forever. It is set before start, because MMAPI rejects
            // setLoopCount on a started player.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
