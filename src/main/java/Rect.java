/**
 * Mutable rectangle; the hero's box helpers overwrite the bounds they get through set.
 */
public class Rect
{

    public Rect()
    {
    }

    public void set(int newX, int newY, int newWidth, int newHeight)
    {
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
    }

    public int x;
    public int y;
    public int width;
    public int height;
}
