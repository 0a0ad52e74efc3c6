/**
 * Plain holder for one hero snapshot: Hero.exportState fills it and importState reads it back, so
 * the array sizes match the copies Hero makes.
 */
public class GameSave
{
    public int level;

    public int exp;

    public int expToNext;

    public int points;

    public int skillLevels[];

    public int skillPoints;

    public boolean unlocked[];

    public int gold;

    public boolean hasSave;

    public int stats[];

    public int hpState[];

    public int chapter;

    public int lastTurn;

    public GameSave()
    {
        skillLevels = new int[5];
        unlocked = new boolean[5];
        stats = new int[2];
        hpState = new int[4];
    }
}
