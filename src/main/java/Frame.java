/*
 * Pairs an image with a two-byte x,y offset and draws the image shifted by that offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {
    public Image image;
    public byte[] offset;

    public Frame(Image image, byte[] offset) {
        this.image = image;
        this.offset = offset;
        // A null offset becomes {0, 0} so draw can index both bytes.
        if (this.offset == null) {
            this.offset = new byte[2];
            this.offset[0] = 0;
            this.offset[1] = 0;
        }
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.image, x + this.offset[0], y + this.offset[1], 0);
    }
}
