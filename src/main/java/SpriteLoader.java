/*
 * Builds arrays of Frame objects from numbered PNG images and copies a fixed range of a loaded
 * set.
 */
import javax.microedition.lcdui.Image;

public class SpriteLoader
{
  private static final short[] spriteCounts = {16, 4, 4, 4, 4};

  private SpriteLoader() { }

  /**
   * Only type 0 loads images, g_0 to g_15. Types 1 to 4 return arrays of their counted size with
   * every entry null. A missing image or unknown type returns null.
   */
  public static Frame[] loadSprites(int type)
  {
    try
    { int count = spriteCounts[type];
      Image[] imgs = new Image[count];
      Frame[] frms = new Frame[count];
      switch(type)
      { default: break;
        case 0:
          for (int i = 0; i < count; i++)
          { imgs[i] = Image.createImage("/element/g_" + i + ".png");
            frms[i] = new Frame(imgs[i], null);
          }
          break;
      }
      System.gc();
      return frms;
    } catch(Exception ex)
    { ex.printStackTrace();
      System.err.println("SpriteMan 49");
      return null;
    }
  }

  /**
   * Copies frames 12 to 15 into a new four-element array; if that fails, the remaining entries
   * stay null.
   */
  public static Frame[] copySpriteRange(Frame[] src)
  {
    Frame[] dest = new Frame[4];
    try
    { for (int i = 12; i < 16; i++)
        dest[i - 12] = src[i];
    } catch(Exception ex)
    { System.out.println("getSpriteItem exception");
    }
    return dest;
  }
}
