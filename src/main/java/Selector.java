/**
 * Wrapping cursor over count items, driven by key codes through navigate. Mode 0 steps back on 1
 * or 50 and forward on 2 or 56; any other mode uses 3 or 52 and 4 or 54. A move wraps at either
 * end and returns 1. Codes 6, 53 and 5 return -1, 7 returns -2, and anything else returns -3. A
 * start index of -1 keeps the default index 0.
 */
public class Selector
{

    private Selector()
    {
    }

    public Selector(int startIndex, int itemCount)
    {
        if(startIndex != -1)
            index = (byte)startIndex;
        count = (byte)itemCount;
        mode = 0;
    }

    public Selector(int startIndex, int itemCount, int navMode)
    {
        if(startIndex != -1)
            index = (byte)startIndex;
        count = (byte)itemCount;
        mode = (byte)navMode;
    }

    public final byte getIndex()
    {
        return index;
    }

    public byte navigate(byte code)
    {
        if(mode == 0)
        {
            switch(code)
            {
            case 1: // '\001'
            case 50: // '2'
                // Wraps from the first item to the last, e.g. with 4 items index 0 becomes 3.
                if(index > 0)
                    index--;
                else
                    index = (byte)(count - 1);
                return 1;

            case 6: // '\006'
            case 53: // '5'
            case 5: // '\005'
                return -1;

            case 7: // '\007'
                return -2;

            case 2: // '\002'
            case 56: // '8'
                if(index < count - 1)
                    index++;
                else
                    index = 0;
                return 1;
            }
        } else
        {
            switch(code)
            {
            case 3: // '\003'
            case 52: // '4'
                if(index > 0)
                    index--;
                else
                    index = (byte)(count - 1);
                return 1;

            case 6: // '\006'
            case 53: // '5'
            case 5: // '\005'
                return -1;

            case 7: // '\007'
                return -2;

            case 4: // '\004'
            case 54: // '6'
                if(index < count - 1)
                    index++;
                else
                    index = 0;
                return 1;
            }
        }
        return -3;
    }

    private byte index;
    private byte count;
    private byte mode;
}
