/*
 * Animated image drawn relative to a reference point, with each frame's top-left found by
 * subtracting that frame's x,y offset from position. The offsets come from one of three sources
 * chosen by the constructor: a flat byte table indexed by animation and frame, a per-frame offset
 * array, or Frame objects copied into that array. Callers pick the frame and mirroring with
 * setFrameAndMode, and move the sprite with the two clamped move methods. advanceTimer reports
 * when period has elapsed, and getBounds and getBottom report where draw puts the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private Image[] frames;
    private byte[][] frameOffsets;       // per-frame offsets
    private byte[] offsets;              // flat offset table
    private int animIndex;               // animation index
    private boolean flatOffsets;         // true when using the flat offsets[] constructor
    /**
     * Current frame; setFrameAndMode sets it without a range check, so it must index frames and,
     * with the flat table, stay below 11 or the next animation's offsets are read.
     */
    private int frameIndex;
    /**
     * Interval for advanceTimer, in the units of GameCanvas.frameTime; 0 makes every call return
     * true.
     */
    private int period;
    /**
     * Time accumulated toward period since advanceTimer last returned true.
     */
    private int elapsed;
    public boolean loaded;               // set true after setup
    /**
     * x,y is the reference point that offsets are subtracted from; width and height are frame 0's
     * size, taken at setup.
     */
    public Rect position;
    private final byte modeImage;        // unused at runtime
    private final byte centerAnchor;     // unused constant
    private final byte modeRegion;       // unused at runtime
    private final byte transformNone;    // unused at runtime
    private byte drawMode;               // 0 = plain, 1 = mirrored

    /**
     * Flat-table sprite: frameOffsets stays null, so draw uses offsets with animIndex.
     */
    public Sprite(int animIndex, Image[] frames, byte[] offsets, int x, int y, int period) {
        this.modeImage = 0;
        this.centerAnchor = 3;
        this.modeRegion = 1;
        this.transformNone = 2;
        this.drawMode = 0;
        this.flatOffsets = true;
        this.position = new Rect();
        this.setup(animIndex, frames, offsets, x, y, period);
    }

    /**
     * Per-frame sprite: frameOffsets[i] holds the x,y offset of frames[i].
     */
    public Sprite(Image[] frames, byte[][] offsets, int index, int x, int y, int period) {
        this.modeImage = 0;
        this.centerAnchor = 3;
        this.modeRegion = 1;
        this.transformNone = 2;
        this.drawMode = 0;
        this.flatOffsets = false;
        this.position = new Rect();
        this.setupMatrix(frames, offsets, index, x, y, period);
    }

    /**
     * Copies each Frame's image and offset reference into parallel arrays; flatOffsets stays false
     * and loaded is false here, unlike the other constructors. frames must not be empty, since
     * frame 0 sizes position.
     */
    public Sprite(Frame[] frames, int index, int x, int y, int period) {
        this.modeImage = 0;
        this.centerAnchor = 3;
        this.modeRegion = 1;
        this.transformNone = 2;
        this.drawMode = 0;
        this.position = new Rect();
        this.frames = new Image[frames.length];
        this.frameOffsets = new byte[frames.length][];
        for (int i = 0; i < frames.length; ++i) {
            this.frames[i] = frames[i].image;
            this.frameOffsets[i] = frames[i].offset;
        }
        this.frameIndex = 0;
        this.period = period;
        this.elapsed = 0;
        this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
        this.loaded = false;
    }

    /**
     * Can be called again to re-point the sprite; offsets holds 22 bytes per animation, an x,y
     * pair for each of 11 frames.
     */
    public void setup(int animIndex, Image[] frames, byte[] offsets, int x, int y, int period) {
        this.frames = frames;
        this.offsets = offsets;
        this.animIndex = animIndex;
        this.frameIndex = 0;
        this.period = period;
        this.elapsed = 0;
        this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
        this.loaded = true;
    }

    private void setupMatrix(Image[] frames, byte[][] frameOffsets, int index, int x, int y, int period) {
        this.frames = frames;
        this.frameOffsets = frameOffsets;
        this.frameIndex = 0;
        this.period = period;
        this.elapsed = 0;
        this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
        this.loaded = true;
    }

    public void draw(Graphics graphics) {
        // The full image size is the source region for the mirrored drawRegion calls.
        int imgW = this.frames[this.frameIndex].getWidth();
        int imgH = this.frames[this.frameIndex].getHeight();
        try {
            // The per-frame table is used whenever present, even if flatOffsets is also true; the
            // last branch draws at position with no offset.
            if (this.frameOffsets != null) {
                // frameOffsets path
                switch (this.drawMode) {
                    case 0:
                        // drawImage shifted by frameOffsets[frameIndex][0], [1]
                        graphics.drawImage(
                                this.frames[this.frameIndex],
                                this.position.x - this.frameOffsets[this.frameIndex][0],
                                this.position.y - this.frameOffsets[this.frameIndex][1],
                                0);
                        break;
                    case 1:
                        // mirrored drawRegion
                        graphics.drawRegion(
                                this.frames[this.frameIndex],
                                0, 0, imgW, imgH,
                                2, // mirror transform
                                this.position.x - this.frameOffsets[this.frameIndex][0],
                                this.position.y - this.frameOffsets[this.frameIndex][1],
                                0);
                        break;
                }
            } else if (this.flatOffsets) {
                switch (this.drawMode) {
                    case 0:
                        // Each animation owns 22 bytes; e.g. animIndex 1, frameIndex 3 reads x
                        // from byte 28 and y from byte 29.
                        graphics.drawImage(
                                this.frames[this.frameIndex],
                                this.position.x - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2],
                                this.position.y - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2 + 1],
                                0);
                        break;
                    case 1:
                        graphics.drawRegion(
                                this.frames[this.frameIndex],
                                0, 0, imgW, imgH,
                                2,
                                this.position.x - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2],
                                this.position.y - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2 + 1],
                                0);
                        break;
                }
            } else {
                switch (this.drawMode) {
                    case 0:
                        graphics.drawImage(
                                this.frames[this.frameIndex],
                                this.position.x,
                                this.position.y,
                                0);
                        break;
                    case 1:
                        graphics.drawRegion(
                                this.frames[this.frameIndex],
                                0, 0, imgW, imgH,
                                2,
                                this.position.x,
                                this.position.y,
                                0);
                        break;
                }
            }
        } catch (Exception e) {
            // The failure is logged and the frame skipped, so the caller's paint goes on.
            e.printStackTrace();
            System.out.println("ani..draw()..exception");
        }
    }

    public int getBottom() {
        // Bottom edge of the drawn frame: e.g. y 100, y offset 20 and height 30 give 110.
        if (this.flatOffsets) {
            // position.y - offsets[11 * animIndex * 2 + frameIndex * 2 + 1] + frames[frameIndex].getHeight()
            return this.position.y
                    - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2 + 1]
                    + this.frames[this.frameIndex].getHeight();
        }
        // Reached for both per-frame constructors, whose flatOffsets is false.
        return this.position.y - this.frameOffsets[this.frameIndex][1] + this.frames[this.frameIndex].getHeight();
    }

    public Rect getBounds() {
        // A new Rect per call, covering where draw puts the current frame; mirroring does not move
        // it, since drawRegion uses the same top-left.
        Rect rect = new Rect();
        if (this.flatOffsets) {
            rect.set(
                    this.position.x - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2],
                    this.position.y - this.offsets[11 * this.animIndex * 2 + this.frameIndex * 2 + 1],
                    this.frames[this.frameIndex].getWidth(),
                    this.frames[this.frameIndex].getHeight());
        } else {
            rect.set(
                    this.position.x - this.frameOffsets[this.frameIndex][0],
                    this.position.y - this.frameOffsets[this.frameIndex][1],
                    this.frames[this.frameIndex].getWidth(),
                    this.frames[this.frameIndex].getHeight());
        }
        return rect;
    }

    /**
     * dir is 0 up, 1 left, 2 right, 3 down; x is treated as the horizontal centre, y may not go
     * above 118 and the sides stay within the 176 px width. Returns 1 after a full step, 0 when
     * the step was cut short or, moving down, skipped, and -1 when already at the limit.
     */
    public int moveWithinScreen(int dir, int distance) {
        int value = 0;
        switch (dir) {
            case 0:
                // E.g. y 120, distance 5: 115 is not above 118, so y clamps to 118 and 0 is
                // returned; the next call returns -1.
                if (this.position.y - distance > 118) {
                    this.position.y -= distance;
                    value = 1;
                } else if (this.position.y > 118) {
                    this.position.y = 118;
                } else {
                    value = -1;
                }
                break;
            case 1:
                if (this.position.x - this.position.width / 2 - distance > 0) {
                    this.position.x -= distance;
                    value = 1;
                } else if (this.position.x - this.position.width / 2 > 0) {
                    this.position.x = 0 + this.position.width / 2;
                } else {
                    value = -1;
                }
                break;
            case 2:
                if (this.position.x + this.position.width / 2 + distance < 176) {
                    this.position.x += distance;
                    value = 1;
                } else if (this.position.x + this.position.width / 2 < 176) {
                    this.position.x = 176 - this.position.width / 2;
                } else {
                    value = -1;
                }
                break;
            case 3:
                // Downward moves are not clamped: a step that would reach 208 leaves y unchanged
                // and returns 0.
                if (this.position.y + distance < 208) {
                    this.position.y += distance;
                    value = 1;
                } else if (this.position.y < 208) {
                    // still above the bottom edge; position is left unchanged
                    this.position.y = this.position.y;
                } else {
                    value = -1;
                }
                break;
        }
        return value;
    }

    /**
     * Like moveWithinScreen, but the sides allow 5 px past each edge, a clamped step returns 1 and
     * a downward step clamps y to 208, so -1 only comes when already at the limit.
     */
    public int moveWithMargin(int dir, int distance) {
        int value = 0;
        switch (dir) {
            case 0:
                if (this.position.y - distance > 118) {
                    this.position.y -= distance;
                    value = 1;
                } else if (this.position.y > 118) {
                    this.position.y = 118;
                    value = 1;
                } else {
                    value = -1;
                }
                break;
            case 1:
                if (this.position.x - this.position.width / 2 - distance > -5) {
                    this.position.x -= distance;
                    value = 1;
                } else if (this.position.x - this.position.width / 2 > -5) {
                    this.position.x = -5 + this.position.width / 2;
                    value = 1;
                } else {
                    value = -1;
                }
                break;
            case 2:
                if (this.position.x + this.position.width / 2 + distance < 181) {
                    this.position.x += distance;
                    value = 1;
                } else if (this.position.x + this.position.width / 2 < 181) {
                    this.position.x = 181 - this.position.width / 2;
                    value = 1;
                } else {
                    value = -1;
                }
                break;
            case 3:
                if (this.position.y + distance < 208) {
                    this.position.y += distance;
                    value = 1;
                } else if (this.position.y < 208) {
                    this.position.y = 208;
                    value = 1;
                } else {
                    value = -1;
                }
                break;
        }
        return value;
    }

    public boolean advanceTimer() {
        if (this.period != 0) {
            // A frame longer than period, or enough accumulated time, fires at once and drops any
            // overshoot; e.g. period 100 with frameTime 40 brings elapsed to 40, 80, 120 and
            // returns true on the fourth call.
            if (GameCanvas.frameTime > this.period || this.elapsed >= this.period) {
                this.elapsed = 0;
                return true;
            }
            this.elapsed += (int)GameCanvas.frameTime;
            return false;
        }
        return true;
    }

    public void setFrameAndMode(int frame, int mode) {
        this.frameIndex = frame;
        // Mode 1 selects the mirrored drawRegion path in draw; any value other than 0 or 1 makes
        // draw skip the frame.
        this.drawMode = (byte)mode;
    }

    public void setPosition(int x, int y) {
        this.position.x = x;
        this.position.y = y;
    }

    public void setY(int y) {
        this.position.y = y;
    }

    public void setX(int x) {
        this.position.x = x;
    }
}
