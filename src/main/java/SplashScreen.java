/*
 * Shows two logos in turn on a white 176x208 screen, then asks the canvas for a scene change.
 * update steps a three-state sequence once per frame: state 0 loads net.png, state 1 shows it
 * until ticks passes 10 and then loads sp.png, and state 2 shows that until ticks passes 8 and
 * then sets GameCanvas.reloadScene. A key press skips ahead one state, and reset hands over to the
 * title screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen {
    private final short screenWidth;
    private final short screenHeight;
    private final byte stateStart;     // 0 = loading net image
    private final byte stateNet;       // 1 = waiting, showing net
    private final byte stateSplash;    // 2 = waiting, showing sp
    private byte state;
    private byte ticks;                // frames since the last state change
    private Image image;               // logo being shown
    private GameCanvas engine;

    public SplashScreen() {
        this.screenWidth = 176;
        this.screenHeight = 208;
        this.stateStart = 0;
        this.stateNet = 1;
        this.stateSplash = 2;
        this.state = 0;
    }

    public void setEngine(final GameCanvas canvas) {
        this.engine = canvas;
    }

    @Override
    protected void drawScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
    }

    @Override
    protected void update() {
        // Counting before the switch means state 1 moves on at the 11th update after entering it,
        // since entering sets ticks to 0.
        ++this.ticks;
        switch (this.state) {
            case 0: {
                if (this.image == null) {
                    this.loadNetImage();
                }
                // The state advances even if the load failed.
                this.state = 1;
                this.ticks = 0;
                break;
            }
            case 1: {
                if (this.ticks > 10) {
                    this.state = 2;
                    this.loadSplashImage();
                    this.ticks = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (this.ticks > 8) {
                    // Resetting ticks means the flag is set again every 9 updates while this
                    // screen stays in state 2.
                    GameCanvas.reloadScene = true;
                    this.ticks = 0;
                    break;
                }
                break;
            }
        }
    }

    private void loadNetImage() {
        try {
            this.image = Image.createImage("/net.png");
        } catch (Exception e) {
            System.out.println("load net.png error");
        }
    }

    private void loadSplashImage() {
        try {
            this.image = Image.createImage("/sp.png");
        } catch (Exception e) {
            System.out.println("load sp.png error");
        }
    }

    @Override
    protected void drawOverlay(final Graphics graphics) {
        switch (this.state) {
            case 1:
            case 2: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                // Anchor 3 is HCENTER|VCENTER, centring the logo on (88, 104).
                graphics.drawImage(this.image, 88, 104, 3);
                break;
            }
        }
    }

    @Override
    protected void onEnter() {
    }

    @Override
    protected void onExit() {
        // Dropping the reference before System.gc() lets the logo's memory be reclaimed.
        this.image = null;
        System.gc();
    }

    @Override
    protected void onKey(final byte key) {
        // Every key takes the default branch: in state 1 it switches to sp.png at once, in state 2
        // it requests the scene change, and in state 0 it does nothing.
        switch (key) {
            default: {
                switch (this.state) {
                    case 1: {
                        this.state = 2;
                        this.loadSplashImage();
                        this.ticks = 0;
                        break;
                    }
                    case 2: {
                        GameCanvas.reloadScene = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void reset() {
        // Enters MM.title with the dirty flag set, then switches scene and starts the music when
        // sound is on.
        MM.title.enter(this.engine, true);
        GameCanvas.setScene(MM.title);
        GameCanvas.setSoundPlaying(soundOn);
    }
}
