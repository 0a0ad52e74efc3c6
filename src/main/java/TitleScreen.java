/*
 * Runs the title menu as a page state machine. enter or resume sets the dirty flag and rebuilds
 * the main menu; onKey sends keys to the main Selector, to the shared MM.menu on pages 1 and 2, or
 * handles the about page, and changes state from the result. drawOverlay repaints the main and
 * about pages only when needsRedraw is set, clipped to the panel unless redrawAll asks for the
 * whole screen, while MM.menu paints pages 1 and 2 on every call. The images are static and loaded
 * in onEnter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu with four page states: 0 main menu, 1 and 2 pages run by MM.menu, 3 about page.
 */
public class TitleScreen extends BaseScreen {
    public boolean redrawAll;            // whole-screen repaint flag
    private final short originX;
    private final short originY;
    private final short screenWidth;
    private final short screenHeight;
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    /**
     * Index of the last confirmed option, reused by layoutMenu so the menu reopens on it.
     */
    private byte selectedOption;

    private byte state;
    private Selector menu;
    private GameCanvas engine;
    private Image[] frames;
    /**
     * Set when the panel must be repainted; drawOverlay clears it after drawing the main or about
     * page.
     */
    private boolean needsRedraw;
    /**
     * Static, so every TitleScreen shares these images; onEnter fills them.
     */
    private static Image titleImage;
    private static Image[] optionImages = new Image[5];
    private static Image[] arrowImages = new Image[2];

    // Text of the about page, one entry per line
    private final String[] aboutLines = new String[]{
        "\u793a\u4f8b\u8f6f\u4ef6",
        "\u5de5\u4f5c\u5ba4",
        "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c ",
        "www.publisher.example ",
        "\u5ba2\u670d\u7535\u8bdd",
        "000-00000000",
        "\u5ba2\u670d\u4fe1\u7bb1",
        "service@publisher.example"
    };

    public TitleScreen() {
        this.originX = 0;
        this.originY = 0;
        this.screenWidth = 176;
        this.screenHeight = 208;
    }

    /**
     * enter stores the canvas used by reset and onExit; resume keeps the one from the last enter.
     */
    public void enter(final GameCanvas canvas, final boolean dirty) {
        this.engine = canvas;
        this.dirty = dirty;
        this.activate();
    }

    public void resume(final boolean dirty) {
        this.dirty = dirty;
        this.activate();
    }

    private void activate() {
        GameCanvas.setInputMode(0);
        this.layoutMenu();
    }

    private void layoutMenu() {
        this.state = 0;
        // Clearing the old selector before System.gc() lets it be reclaimed before the new one is
        // built.
        this.menu = null;
        System.gc();
        this.menu = new Selector(this.selectedOption, 5, 1);
        this.panelWidth = 56;
        this.panelHeight = 112;
        // Centring the 56x112 panel gives panelY (208-112)/2 = 48 and panelX (176-56)/2 = 60.
        this.panelY = (short)(this.originY + (208 - this.panelHeight) / 2);
        this.panelX = (short)(this.originX + (176 - this.panelWidth) / 2);
        this.redrawAll = true;
        this.needsRedraw = true;
    }

    private void showAbout() {
        this.state = 3;
        this.menu = null;
        this.menu = new Selector(0, 1);
        System.gc();
        this.panelWidth = 90;
        this.panelHeight = 80;
        // The 90x80 about panel lands at panelX 43, panelY 64.
        this.panelY = (short)(this.originY + (208 - this.panelHeight) / 2);
        this.panelX = (short)(this.originX + (176 - this.panelWidth) / 2);
        this.redrawAll = true;
        this.needsRedraw = true;
    }

    @Override
    protected void drawScreen(final Graphics graphics) {
        // Forces a full repaint of this screen and of MM.menu, so drawOverlay is not skipped by
        // the needsRedraw check.
        this.needsRedraw = true;
        MM.menu.visible = true;
        this.redrawAll = true;
        this.drawOverlay(graphics);
    }

    @Override
    protected void update() {
    }

    @Override
    protected void drawOverlay(final Graphics graphics) {
        // Pages 1 and 2 are drawn entirely by MM.menu, and the menu graphics are not drawn.
        if (this.state == 1 || this.state == 2) {
            MM.menu.paint(graphics);
            return;
        }
        // On the main and about pages nothing is drawn unless onKey, a layout change or drawScreen
        // set needsRedraw.
        if (!this.needsRedraw) {
            return;
        }
        // A full repaint clips to the whole screen; otherwise only the panel area is redrawn.
        if (this.redrawAll) {
            graphics.setClip(0, 0, 176, 208);
        } else {
            graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        }
        if (this.state != 1 || this.state != 2) {
            GameCanvas.drawSpriteGrid(graphics);
        }
        final byte selected = this.menu.getIndex();
        switch (this.state) {
            case 0: {
                // Draw title image at (0,0)
                graphics.drawImage(TitleScreen.titleImage, 0, 0, 0);
                // Highlight selected option
                for (int i = 0; i < TitleScreen.optionImages.length; ++i) {
                    if (selected == i) {
                        // Only the selected option's image is drawn, centred (anchor 3) on (88,
                        // 104) between the arrows at x 68 and 108.
                        graphics.drawImage(TitleScreen.optionImages[i], 88, 104, 3);
                    }
                }
                // Side arrows
                graphics.drawImage(TitleScreen.arrowImages[0], 68, 104, 3);
                graphics.drawImage(TitleScreen.arrowImages[1], 108, 104, 3);
                this.needsRedraw = false;
                break;
            }
            case 3: {
                graphics.setColor(16777215);
                for (int i = 0; i < this.aboutLines.length; ++i) {
                    // Anchor 17 is HCENTER|TOP; lines step 17 px from y 6, so the eight lines end
                    // at y 125.
                    graphics.drawString(this.aboutLines[i], 88, 6 + 17 * i, 17);
                }
                // Mode 1 fills only the right soft-key label.
                GuiUtil.drawSoftKeys(1);
                this.needsRedraw = false;
                break;
            }
        }
        // Clearing redrawAll makes later repaints clip to the panel until layoutMenu, showAbout or
        // drawScreen sets it again.
        if (this.redrawAll) {
            this.redrawAll = false;
        }
    }

    @Override
    protected void onEnter() {
        try {
            // All loads share one try block, so a failure stops the loading of every image after
            // it.
            TitleScreen.titleImage = Image.createImage("/title.png");
            for (int i = 0; i < TitleScreen.optionImages.length; ++i) {
                TitleScreen.optionImages[i] = Image.createImage("/option/" + i + ".png");
            }
            for (byte b = 0; b < TitleScreen.arrowImages.length; ++b) {
                TitleScreen.arrowImages[b] = Image.createImage("/option/arrow_" + b + ".png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onExit() {
        if (this.frames != null) {
            this.frames = null;
        }
        this.engine.showLoadingStep(0);
        this.menu = null;
        System.gc();
    }

    @Override
    protected void onKey(final byte key) {
        // result of the key handling of the active page
        byte result = 0;
        if (this.state == 1) {
            result = MM.menu.handleKey(key, false);
        } else if (this.state == 2) {
            result = MM.menu.handleKey(key, true);
        } else {
            result = this.menu.navigate(key);
        }
        switch (this.state) {
            case 0: {
                // -1 from navigate acts on the chosen option; 1 only requests a repaint.
                switch (result) {
                    case -1: {
                        this.selectedOption = this.menu.getIndex();
                        switch (this.selectedOption) {
                            case 0:
                                // Option 0 sets the save slot before setting reloadScene; options
                                // 1 and 2 open MM.menu pages, 3 the about page, and 4 exits.
                                GameCanvas.setSaveSlot("survival");
                                GameCanvas.reloadScene = true;
                                break;
                            case 1:
                                this.state = 1;
                                MM.menu.open(0);
                                break;
                            case 2:
                                this.state = 2;
                                MM.menu.open(1);
                                break;
                            case 3:
                                this.showAbout();
                                break;
                            case 4:
                                MM.exit();
                                break;
                        }
                        break;
                    }
                    case 1:
                        this.needsRedraw = true;
                        break;
                }
                break;
            }
            case 1: {
                switch (result) {
                    // -2 releases MM.menu and rebuilds the main menu on the remembered option.
                    case -2:
                        MM.menu.release();
                        this.layoutMenu();
                        break;
                }
                break;
            }
            case 2: {
                switch (result) {
                    case -2:
                        // Page 2 also calls saveRecords before release, unlike page 1.
                        GameCanvas.saveRecords(0, null);
                        MM.menu.release();
                        this.layoutMenu();
                        break;
                }
                break;
            }
            case 3: {
                switch (key) {
                    // Only key 7 returns to the main menu; navigate's result is ignored on this
                    // page.
                    case 7:
                        this.layoutMenu();
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void reset() {
        MM.game.start(this.engine, 0, null, this.frames);
        GameCanvas.setScene(MM.game);
    }
}
