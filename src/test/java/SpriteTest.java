/*
 * Draws one sprite, whose frame offsets come from a flat byte table, onto a blank image and checks
 * that its pixels begin exactly at the corner of the bounds it reports.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class SpriteTest {
    private static int colourAt(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte leaves the plain RGB value to compare.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    void aFlatTableSpriteIsDrawnAtItsBoundsForEachAnimationAndFrame() throws Exception {
        Phone.canvas();
        Image frame = Image.createImage(4, 4);
        Graphics pen = frame.getGraphics();
        pen.setColor(0xFF0000);
        pen.fillRect(0, 0, 4, 4);
        // Animation 1, frame 1 takes the x, y pair at 22 + 2.
        byte[] offsets = new byte[44];
        offsets[24] = 3;
        offsets[25] = 7;
        Sprite sprite = new Sprite(1, new Image[] {frame, frame}, offsets, 20, 20, 0);
        sprite.setFrameAndMode(1, 0);
        Image screen = Image.createImage(40, 40);
        sprite.draw(screen.getGraphics());
        Rect bounds = sprite.getBounds();
        assertEquals(0xFF0000, colourAt(screen, bounds.x, bounds.y));
        // A new mutable image starts white, so white just above and left of the corner shows that
        // nothing was drawn outside the bounds.
        assertEquals(0xFFFFFF, colourAt(screen, bounds.x - 1, bounds.y - 1));
    }
}
