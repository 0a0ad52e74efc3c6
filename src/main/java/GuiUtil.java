/*
 * Static drawing helpers for a fixed 176x208 screen; each paints through the shared graphics
 * field, which must be set first. They clip or clear the screen, draw soft-key labels chosen by a
 * mode number, and draw small arrow glyphs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GuiUtil {
    public static Graphics graphics;

    /**
     * Arguments are MIDP face, style and size codes: system face, plain style and size 8
     * (SIZE_SMALL); below, size 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, 16);

    public static final Font font = smallFont;

    // fontHeight = font.getHeight()
    public static final byte fontHeight = (byte) smallFont.getHeight();

    // cjkCharWidth = font.charWidth('国')
    public static final byte cjkCharWidth = (byte) smallFont.charWidth('国');

    private GuiUtil() {}

    public static void clipScreen() {
        graphics.setClip(0, 0, 176, 208);
    }

    public static void clearScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * A mode outside 0 to 3 leaves both labels empty.
     */
    public static void drawSoftKeys(int mode) {
        String leftText = "";
        String rightText = "";
        graphics.setColor(0xFFFFFF);
        switch (mode) {
            case 0: leftText = "\u786E\u5B9A"; break; // 确定
            case 1: rightText = "\u8FD4\u56DE"; break; // 返回
            case 2: leftText = "\u786E\u5B9A"; rightText = "\u8FD4\u56DE"; break; // 确定 / 返回
            case 3: leftText = "\u5347\u7EA7"; rightText = "\u8FD4\u56DE"; break; // 升级 / 返回
        }
        graphics.drawString(leftText, 2, 206, 36);  // anchor=36 = LEFT|BOTTOM
        graphics.drawString(rightText, 174, 206, 40); // anchor=40 = RIGHT|BOTTOM
    }

    // arrowDirection: 0=UP, 1=DOWN, 2=LEFT, other=RIGHT
    public static void drawArrow(int x, int y, int arrowDirection) {
        graphics.setColor(0xF0F0F0);
        if ((arrowDirection == 0) | (arrowDirection == 2)) {
            // UP (0) or LEFT (2)
            for (int i = 3; i > 0; --i) {
                // i runs 3, 2, 1 down rows y to y+2, so the up arrow grows from a one-pixel tip at
                // (x+3, y) to a line from x+1 to x+5.
                if (arrowDirection == 0) {
                    // Up arrow: horizontal lines widening downwards
                    graphics.drawLine(x + i, y + 3 - i, x + 6 - i, y + 3 - i);
                } else {
                    // Left arrow: vertical lines widening to the right
                    graphics.drawLine(x + 3 - i, y + i, x + 3 - i, y + 6 - i);
                }
            }
            return;
        }
        // DOWN (1) or RIGHT (other)
        for (int i = 1; i < 4; ++i) {
            // i runs 1 to 3 down rows y+1 to y+3, so the down arrow narrows from a line x+1..x+5
            // to its tip at (x+3, y+3).
            if (arrowDirection == 1) {
                // Down arrow
                graphics.drawLine(x + i, y + i, x + 6 - i, y + i);
                continue;
            }
            // Right arrow
            graphics.drawLine(x + i, y + i, x + i, y + 6 - i);
        }
    }
}
